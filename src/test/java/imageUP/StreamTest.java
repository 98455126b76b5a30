package imageUP;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StreamTest {

    @Test
    public void unchangedFramesStillUploadEveryTenthFrameUntilStop() throws Exception {
        MidletRun run = new MidletRun("stream");
        run.press("Start");
        // Start's picture, the first frame (compared with an empty buffer), then frames 10 and 20.
        MidletRun.waitFor("uploads without motion", () -> run.pictures().size() >= 4);

        run.press("Stop");
        // Stop must end the capture thread within ten seconds.
        run.midlet.captureThread.join(10000);
        assertFalse(run.midlet.captureThread.isAlive());
    }
}
