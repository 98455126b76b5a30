package imageUP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class SequenceTest {

    /**
     * Group 3, the 14-digit file name, must equal the 8-digit date followed by the 6-digit time.
     */
    private static final Pattern UPLOAD = Pattern.compile(
            "date=(\\d{8}) .*time=(\\d{6}) .*upload_field=users/demo/(\\d{14})\\.jpg");

    @Test
    public void startUploadsAtOnceThenEachMinuteAndStopEndsTheThread() throws Exception {
        MidletRun run = new MidletRun("sequence");
        IntervalSettingsForm form = run.sequenceSettings();
        form.setResolution(0);
        form.setInterval(0);
        form.setMotionSensitivity(0);
        // Index 1 gives batches of two. SettingsTest shows index 7 stored as numimages=8.
        form.setImageCount(1);
        run.save();
        // Start early enough in a minute that its batch and the check below stay in that minute.
        MidletRun.waitFor("the first part of a minute", () -> Calendar.getInstance().get(Calendar.SECOND) < 40);

        run.press("Start");
        // A second press that reaches the listener before the thread takes Start away does nothing.
        run.midlet.commandAction(run.midlet.getStartCommand(), run.midlet.getForm());
        // Start's first picture is uploaded before commandAction returns, so this count needs no
        // wait.
        assertEquals("one picture at once", 1, run.pictures().size());
        // With motion detection off, changing frames add nothing to the interval batch of two.
        run.frame(100);
        // 1 from Start plus the minute's batch of 2.
        assertEquals(3, run.settled());
        assertEquals(List.of("Stop"), MidletRun.labels(run.midlet.getForm()));
        for (String upload : run.pictures()) {
            Matcher fields = UPLOAD.matcher(upload);
            assertTrue(upload, fields.find() && fields.group(3).equals(fields.group(1) + fields.group(2)));
        }
        // 5 is these 3 plus the next minute's batch of 2. Starting before second 40 keeps that
        // batch inside waitFor's 90 seconds.
        MidletRun.waitFor("the next minute's batch", () -> run.pictures().size() == 5);

        run.press("Stop");
        // The join is bounded at 10 s, and the assert below then checks that the thread ended.
        run.midlet.captureThread.join(10000);
        assertFalse(run.midlet.captureThread.isAlive());
        StringItem last = (StringItem) run.midlet.getForm().get(run.midlet.getForm().size() - 1);
        assertEquals("Stopped! Exiting...\n", last.getText());
    }
}
