package imageUP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LaunchTest {

    @Test
    public void launchReportsConfigCountsTheAdShowsLogoAndAdvertAndExitEnds() throws Exception {
        MidletRun run = new MidletRun("sequence");

        String config = new String(Files.readAllBytes(new File(run.server, "users/demo/mydevice_config.txt").toPath()), "UTF-8");
        assertEquals("aptype:sequence\nusername:demo\ndevice:mydevice\ninterval:5\nnumimages:1\n"
                + "resolution:640x480\nimgquality:75\nmotion:90\n", config);
        assertTrue(run.log().get(0).startsWith("/users/demo/reportconfig.php"));
        // The ad request is expected at a path with an empty segment after users, not under the
        // demo user.
        assertTrue(run.log().get(1).startsWith("/users//adimpression.php"));
        assertTrue(run.log().get(1).contains("aptype=sequence"));

        Form menu = run.midlet.getForm();
        assertEquals("Welcome to mEyesSequence.\n", ((StringItem) menu.get(0)).getText());
        List<Integer> imageWidths = new ArrayList<>();
        // Only image items are collected, in form order, so the assertion checks both which images
        // appear and their order.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.get(i) instanceof ImageItem) {
                imageWidths.add(((ImageItem) menu.get(i)).getImage().getWidth());
            }
        }
        assertEquals("logo, then the advert fetched from the server", List.of(96, 160), imageWidths);
        assertEquals(List.of("Start", "Settings", "Exit"), MidletRun.labels(menu));

        run.press("Exit");
        // Exit counts as done once the bridge no longer reports this MIDlet as the current one.
        MidletRun.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != run.midlet);
    }
}
