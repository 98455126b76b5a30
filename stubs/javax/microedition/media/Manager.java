/*
 * Stand-in for the phone's camera (a device), put ahead of MicroEmulator's Manager, whose
 * createPlayer returns null. createPlayer("capture://video") gives a player that is also its
 * VideoControl: each snapshot is the next image file, in name order and cycling, of the folder
 * named by the system property "camera.folder", scaled and encoded as the snapshot asks.
 */
package javax.microedition.media;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("no player for " + locator);
        }
        final int[] next = {0};
        return (Player) Proxy.newProxyInstance(Manager.class.getClassLoader(),
                new Class[] {Player.class, VideoControl.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getControl":
                            // Every control type gives back this same proxy. In JSR-135,
                            // getControl returns null for a control the player does not support.
                            return proxy;
                        case "getState":
                            return Player.PREFETCHED;
                        case "initDisplayMode":
                            return new StringItem("Camera", "viewfinder");
                        case "getSnapshot":
                            return snapshot((String) args[0], next[0]++);
                        default:
                            return null;
                    }
                });
    }

    private static byte[] snapshot(String imageType, int index) throws MediaException {
        File[] frames = new File(System.getProperty("camera.folder", "camera")).listFiles(File::isFile);
        if (frames == null || frames.length == 0) {
            throw new MediaException("no camera frames");
        }
        Arrays.sort(frames);
        Map<String, String> type = new HashMap<>();
        for (String pair : imageType.split("&")) {
            String[] kv = pair.split("=", 2);
            type.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        try {
            BufferedImage frame = ImageIO.read(frames[index % frames.length]);
            // Width and height must both be present, or a MediaException is thrown. JSR-135 lets
            // them default to the size of the source.
            BufferedImage scaled = new BufferedImage(Integer.parseInt(type.get("width")),
                    Integer.parseInt(type.get("height")), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(frame, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(scaled, type.get("encoding"), out)) {
                throw new MediaException("unsupported encoding " + type.get("encoding"));
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            throw new MediaException(e.toString());
        }
    }
}
