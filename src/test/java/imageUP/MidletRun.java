package imageUP;

import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import uploadserver.UploadServer;

/**
 * Launches ImageUPMidlet in one mode in MicroEmulator's Headless host, with the upload stand-in
 * on a free loopback port (reached through the proxy settings) and a camera folder of frames.
 */
final class MidletRun {

    final File root;
    final File server;
    final File camera;
    final UploadServer uploads;
    final ImageUPMidlet midlet;
    /**
     * Copy-on-write, because the message listener and the polling test may run on different
     * threads.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();

    MidletRun(String mode) throws Exception {
        root = Files.createTempDirectory("imageUP").toFile();
        server = new File(root, "server");
        camera = new File(root, "camera");
        new File(server, "users").mkdirs();
        camera.mkdirs();
        // These relative paths require the project folder as the working directory.
        Files.copy(new File("stubs/www/users/advert.png").toPath(), new File(server, "users/advert.png").toPath());
        // A frame must exist before launch, since the camera stub fails on an empty folder.
        frame(0);
        uploads = new UploadServer(server);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(uploads.start(0)));
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        System.setProperty("camera.folder", camera.getPath());
        File jad = new File(root, "imageUP.jad");
        String attributes = new String(Files.readAllBytes(new File("imageUP.jad").toPath()), "UTF-8");
        // Only the exact text "imageUP-Mode: sequence" is replaced. If the jad words it otherwise,
        // every run stays in sequence mode.
        Files.write(jad.toPath(), attributes.replace("imageUP-Mode: sequence", "imageUP-Mode: " + mode).getBytes("UTF-8"));
        // The listener is added before main, so messages shown during launch are caught too.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "imageUP.ImageUPMidlet"});
        // This holds only because Headless.main has started the MIDlet by the time it returns.
        midlet = (ImageUPMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the first screen", () -> current() != null); // the host shows it after main returns
    }

    /** Makes the camera's only frame 80x60 pixels, black with the first whitePercent of columns white. */
    void frame(int whitePercent) throws Exception {
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        // Integer division: 20 gives 16 white columns of 80, and 80 gives 64.
        g.fillRect(0, 0, 80 * whitePercent / 100, 60);
        // The frame is written beside the camera folder, then moved atomically, so the camera stub
        // never reads a half-written file.
        File written = new File(root, "frame.png");
        ImageIO.write(image, "png", written);
        Files.move(written.toPath(), new File(camera, "frame.png").toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** The lines of the stand-in's log, one a request. */
    List<String> log() {
        File log = new File(server, "uploads.log");
        try {
            // No log yet means no requests have arrived.
            return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The picture uploads received so far. */
    List<String> pictures() {
        List<String> pictures = new ArrayList<>();
        for (String line : log()) {
            if (line.contains("/UploadScript.php")) {
                pictures.add(line);
            }
        }
        return pictures;
    }

    /** Waits until the number of picture uploads stays the same for four seconds and returns it. */
    int settled() throws Exception {
        int count;
        do {
            count = pictures().size();
            // Every call takes at least four seconds, and longer while uploads keep arriving.
            Thread.sleep(4000);
        } while (pictures().size() != count);
        return count;
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Opens the sequence mode's Settings form from the main menu. */
    IntervalSettingsForm sequenceSettings() throws Exception {
        press("Settings");
        waitFor("the sequence settings form", () -> current() instanceof IntervalSettingsForm);
        return (IntervalSettingsForm) current();
    }

    /** Presses Save on a settings form and waits for the main menu it returns to. */
    void save() throws Exception {
        press("Save");
        waitFor("the main menu", () -> current() == midlet.getForm());
    }

    /** Presses the command labelled label on the screen shown. */
    void press(String label) throws Exception {
        Displayable screen = current();
        for (Object command : commands(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                midlet.commandAction((Command) command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle() + ", only " + labels(screen));
    }

    static List<String> labels(Displayable screen) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object command : commands(screen)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    private static Vector<?> commands(Displayable screen) throws Exception {
        // getCommands is read by reflection and made accessible, as it may not be public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(screen);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 100 ms for up to 90 seconds. A condition already true returns without
        // sleeping.
        for (long end = System.currentTimeMillis() + 90000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }
}
