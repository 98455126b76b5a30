package imageUP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class SnapTest {

    @Test
    public void captureUploadsThePictureAndAFailedSnapshotOrUploadShowsAnAlert() throws Exception {
        MidletRun run = new MidletRun("snap");
        run.press("Start");
        MidletRun.waitFor("the camera form", () -> "Camera".equals(run.current().getTitle()));
        Displayable camera = run.current();

        run.press("Capture");
        // The count is checked right after the press with no wait, so the upload must finish
        // inside commandAction.
        assertEquals(1, run.pictures().size());
        assertTrue(run.pictures().get(0), run.pictures().get(0).startsWith("/users/demo/UploadScript.php"));
        assertEquals(List.of("Capture", "Back to Menu"), MidletRun.labels(camera));

        // A failed snapshot shows an alert and leaves the camera form its commands.
        new File(run.camera, "frame.png").delete();
        run.press("Capture");
        MidletRun.waitFor("an alert", () -> run.current() instanceof Alert);
        assertEquals(List.of("Capture", "Back to Menu"), MidletRun.labels(camera));
        run.frame(0);
        // press acts on the screen being shown, so the alert is replaced by hand to put the camera
        // form back before the next Capture.
        Display.getDisplay(run.midlet).setCurrent(camera);
        MidletRun.waitFor("the camera form", () -> run.current() == camera);

        // Once the server stops, nothing answers on the proxy port, so the upload's connection
        // fails.
        run.uploads.stop();
        run.press("Capture");
        MidletRun.waitFor("an alert", () -> run.current() instanceof Alert);
        assertEquals("Error", run.current().getTitle());
    }
}
