/*
 * Stand-in for the phone's camera (a device): the JSR-135 VideoControl interface, which
 * MicroEmulator lacks, with only the members the MIDlet calls. Manager beside it implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    byte[] getSnapshot(String imageType) throws MediaException;
}
