/*
 * Checks motion-triggered uploads in sequence mode with sensitivity 70, where more than 30% of the
 * pixels must change. Going from black to 20% white columns adds no upload. Going from 20% to 80%
 * white changes 60% of the pixels and adds exactly one upload.
 */
package imageUP;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class MotionTest {

    @Test
    public void uploadsWhenChangedPixelsPassOneHundredLessTheSensitivity() throws Exception {
        MidletRun run = new MidletRun("sequence");
        IntervalSettingsForm form = run.sequenceSettings();
        form.setResolution(0);
        form.setInterval(6);
        form.setMotionSensitivity(70);
        run.save();
        // Keeps the hourly interval trigger (minute 0) out of the frames compared below.
        MidletRun.waitFor("a minute other than 59", () -> Calendar.getInstance().get(Calendar.MINUTE) != 59);

        run.press("Start");
        int uploads = run.settled(); // the last frames, identical, uploaded nothing
        run.frame(20);
        // Each settled() call waits through at least four seconds with no new upload, so the
        // compared counts are stable.
        assertEquals("20% of the pixels changed, threshold 30%", uploads, run.settled());
        run.frame(80);
        assertEquals("60% of the pixels changed", uploads + 1, run.settled());
    }
}
