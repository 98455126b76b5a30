/*
 * Fills the sequence settings form and saves it. It then reads every record in the MIDlet's record
 * store back as a StringPair to check the stored keys and values. Finally it checks that the form
 * reloads those values and that Start's first upload uses the saved user and device.
 */
package imageUP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import javax.microedition.rms.RecordEnumeration;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void saveStoresTheKeysReloadsTheFormAndStartUsesThem() throws Exception {
        MidletRun run = new MidletRun("sequence");
        IntervalSettingsForm form = run.sequenceSettings();
        form.setUsername("alice");
        form.setDeviceName("garden");
        form.setResolution(1);
        form.setInterval(6);
        form.setMotionSensitivity(0);
        form.setImageCount(7);
        run.save();

        // A TreeMap sorts by key, so toString gives a fixed order whatever order the records come
        // back in.
        Map<String, String> stored = new TreeMap<>();
        RecordEnumeration records = run.midlet.recordStore.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            StringPair pair = StringPair.fromBytes(records.nextRecord());
            stored.put(pair.getFirst(), pair.getSecond());
        }
        // The stored values differ from the values passed to the form: 6 becomes interval 60,
        // resolution 1 becomes 160x120, and image count 7 becomes 8.
        assertEquals("{devicename=garden, imgquality=75, imgresolution=160x120, interval=60, motionsensitivity=0, "
                + "numimages=8, password=demo, username=alice}", stored.toString());
        assertEquals("the reload keeps 8 images", 8, form.getImageCount());
        assertEquals(60, form.getInterval());

        run.press("Start");
        MidletRun.waitFor("an upload", () -> !run.pictures().isEmpty());
        String upload = run.pictures().get(0);
        // The user name chooses the upload path, while the device name is sent as a form field.
        assertTrue(upload, upload.startsWith("/users/alice/UploadScript.php") && upload.contains("device=garden"));
    }
}
