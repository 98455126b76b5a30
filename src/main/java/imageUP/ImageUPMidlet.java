/*
 * Runs a camera uploader as a MIDlet whose behavior is picked by the "imageUP-Mode" application
 * property: snap, sequence, stream or connect, with sequence as the default. Setup builds the main
 * menu, the camera view and the one settings form for the mode, reads key/value records from a
 * per-mode record store into that form, then copies the form's values into plain fields that the
 * capture and upload code read. It also posts a config report and an ad impression and fetches an
 * advert image before the menu commands appear. Start either opens the camera form for manual
 * captures, takes one capture and launches a CaptureThread, or opens the user's web page, and each
 * capture is posted as a multipart upload named after the current date and time. The
 * package-private accessors at the end expose this shared state to CaptureThread.
 */
package imageUP;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance listens for the commands of every screen it creates and for additions to its record
 * store, so all UI and storage events arrive in commandAction and recordAdded.
 */
public class ImageUPMidlet extends MIDlet implements CommandListener, RecordListener {

    // App specific variables
    String storeName;
    /**
     * Opened by openRecordStore, swapped for a fresh empty store by resetRecordStore, and closed
     * in destroyApp.
     */
    RecordStore recordStore;
    /**
     * Rebuilt from scratch by loadSettings on each call; records whose bytes StringPair.fromBytes
     * turns into null are left out, so this can hold fewer entries than the store.
     */
    Vector /* of StringPair */ storedSettings;
    /**
     * captureImage clears this before each snapshot, so it stays null when getSnapshot fails;
     * uploadImage also stores the bytes it sends here, which getImageData then returns.
     */
    byte[] snapshotBytes = null;       // buffer for captured screen shot
    /**
     * Allocated in init and again on every Start, after settings are applied, so its length tracks
     * the chosen resolution: 640x480 gives 307200 ints.
     */
    int[] pixels = null;                 // width * height buffer for motion capture
    int[] motionBuffer = null;       // width * height buffer for motion capture
    int captureCount = 0;
    int captureLimit = 0;
    /**
     * Null until the first Start in sequence or stream mode; commandAction ignores Start while it
     * is non-null, and nothing here sets it back, so at most one thread is created.
     */
    CaptureThread captureThread;

    /**
     * Holds "jpeg", "png" or "gif" as chosen in init and stays null in connect mode; it goes into
     * the snapshot query and picks the file extension and MIME type in uploadImage.
     */
    private String imageFormat;

    private Display display;
    private Form cameraForm;
    private Command captureCommand;
    private Command backToMenuCommand;
    private Command backCommand;

    /**
     * Created only outside connect mode; if camera setup throws, this and videoControl can stay
     * null.
     */
    private Player player;
    private VideoControl videoControl;
    private Form capturedForm;
    private Image snapshot;
    /**
     * Only the most recent alert is kept, and commandAction compares against it, so just that
     * alert's commands lead to the exit branch.
     */
    private Alert alert;

    // Menu state

    private int mainItemIndex = 0;
    /**
     * Item 0 is the welcome text; deleting an item moves every later item down by one, which
     * changes what the stored indexes below point to.
     */
    private Form mainMenu;
    private Command settingsCommand;
    private Command startCommand;
    private Command exitCommand;
    /**
     * An EXIT-type command handled only when it arrives from mainMenu; the handler removes it from
     * the menu before exiting.
     */
    private Command stopCommand;

    // Settings list state
    private Command exitListCommand;
    private Command addSettingCommand;
    private Command deleteAllCommand;
    /**
     * Lists each stored setting as "key:value"; refreshList rebuilds it from storedSettings.
     */
    private List settingsList;

    // User and capture settings

    String username;
    String password;
    String device;
    int interval;
    int imageCount;
    String width;
    String height;
    String quality;
    /**
     * getMotionThreshold derives 100 minus this value, so the stream default 85 gives 15.
     */
    int motionSensitivity;


    /**
     * Replaced by the "imageUP-Mode" property when present; with a value other than the four known
     * ones, none of the per-mode branches in init run.
     */
    private String mode = "sequence";
    private String appPrefix;
    /**
     * All server requests start from this; per-user endpoints append the username and a script
     * path.
     */
    private String baseUrl = "http://www.uploads.example/users/";

    /**
     * Recomputed whenever the username may have changed: after stored settings load and again at
     * each Start; connect mode opens it with platformRequest.
     */
    private String userUrl;
    /**
     * Index of a temporary status line in mainMenu, deleted again right after the first automatic
     * capture.
     */
    private int startIndex;
    /**
     * Index of the "Uploading..." line in cameraForm, removed once the upload call returns.
     */
    private int uploadIndex;
    private int sentCount = 0;
    private int statusIndex;   // status line that CaptureThread appends and deletes
    private int logIndex;      // log line of the last capture
    private int motionPercent; // percent of pixels changed since the last frame


    // Forms
    private CredentialsForm connectForm;
    /**
     * Only the form matching the mode is created; the other three stay null.
     */
    private CaptureSettingsForm snapForm;
    private IntervalSettingsForm sequenceForm;
    private MotionSettingsForm streamForm;


    /**
     * All setup, including camera, storage and network calls, runs here in the constructor, before
     * the platform calls startApp.
     */
    public ImageUPMidlet() {
        init();
    }

    /**
     * Order matters: refreshList must push stored values into the form before
     * populate_settings_from_recordstore reads them back, the pixel buffers are sized after that
     * because width and height can change, and sendConfig follows so the server sees the effective
     * settings. Most steps catch their own errors and raise an alert, so later steps still run.
     */
    private void init() {
        // getAppProperty reads the value from the application descriptor or manifest; null means
        // the property is absent.
        String modeAttribute = getAppProperty("imageUP-Mode");
        if (modeAttribute != null) {
            mode = modeAttribute;
        }
        username="demo";
        password="demo123";
        device="mycam";

        // Built from the default username here; rebuilt further down once stored settings are
        // loaded.
        userUrl = baseUrl + username;

        // Mode strings are compared with compareTo, where 0 means equal; each branch sets the
        // defaults that stand until stored settings override them.
        if (mode.compareTo("snap") == 0) {
            // SNAP DEFAULTS
            interval = 0;
            imageCount = 1;
            width = "640";
            height = "480";
            quality = "75";
            motionSensitivity = 0;

        } else if (mode.compareTo("sequence") == 0) {
            // SEQ DEFAULTS
            interval = 5;
            imageCount = 1;
            width = "640";
            height = "480";
            quality = "90";
            motionSensitivity = 0;
        } else if (mode.compareTo("stream") == 0) {
            // STREAM DEFAULTS
            interval = 999;
            imageCount = 1;
            width = "160";
            height = "120";
            quality = "50";
            motionSensitivity = 85;
        } else if (mode.compareTo("connect") == 0) {
            // CONNECT DEFAULTS
            interval = 0;
            // Connect mode takes no pictures, so the image count is zero.
            imageCount = 0;
            width = "160";
            height = "120";
            quality = "40";
            motionSensitivity = 0;
        }

        display = Display.getDisplay(this);

        // Encoding falls back in the order jpeg, png, gif, based on substring tests of the
        // "video.snapshot.encodings" system property. For a property listing png and gif but not
        // jpeg, the result is "png". When the property is null or lists none of them, the alert is
        // raised and imageFormat is left as "gif".
        if (mode.compareTo("connect") != 0) {
            imageFormat = "jpeg";
            String enc = System.getProperty("video.snapshot.encodings");
            if (enc == null || enc.indexOf("jpeg") == -1) {
                imageFormat = "png";
                if(!supportsPng()) {
                    imageFormat = "gif";
                    if(!supportsGif()) {
                        showAlert("Error", "Jpg nor Png nor Gif encoding supported!", null);
                    }
                }
            }

        }

        // Main menu form
        mainMenu = new Form("MainMenu");

        if (this.mode.compareTo("snap") == 0) {
            appPrefix = "mEyesSnap.";
        } else if (this.mode.compareTo("sequence") == 0) {
            appPrefix = "mEyesSequence.";
        } else if (this.mode.compareTo("stream") == 0) {
            appPrefix = "mEyesStream.";
        } else if (this.mode.compareTo("connect") == 0) {
            appPrefix = "mEyesConnect.";
        }
        // Appended first, so it sits at index 0; the index > 0 checks before deleting
        // mainItemIndex keep it in place.
        mainMenu.append("Welcome to " + appPrefix + "\n");
        // Kept so the loading line can later be replaced by the advert or removed at Start.
        mainItemIndex = mainMenu.append("loading... Please wait.\n");
        startCommand = new Command("Start", Command.SCREEN, 1);
        settingsCommand = new Command("Settings", Command.SCREEN, 2);
        exitCommand = new Command("Exit", Command.SCREEN, 3);

        // Created here but not added to any screen in this class; commandAction handles it only on
        // mainMenu.
        stopCommand = new Command("Stop", Command.EXIT, 0);

        // Shown before the slow camera, storage and network steps so the loading line is visible
        // while they run.
        display.setCurrent(mainMenu);
        // Connect mode skips the camera, leaving cameraForm, player, videoControl and capturedForm
        // null.
        if (this.mode.compareTo("connect") != 0) {
            try {
            // Camera form
            cameraForm = new Form("Camera");
            captureCommand = new Command("Capture", Command.OK, 0);
            backToMenuCommand = new Command("Back to Menu", Command.EXIT, 0);
            cameraForm.addCommand(captureCommand);
            cameraForm.addCommand(backToMenuCommand);
            cameraForm.setCommandListener(this);
            player = Manager.createPlayer("capture://video");
            player.realize();

            // Grab the video control and set it to the current display.
            player.prefetch();
            // getControl needs at least a realized player, which is why realize and prefetch come
            // first.
            videoControl = (VideoControl) player.getControl("VideoControl");

            // With USE_GUI_PRIMITIVE and a null class name, initDisplayMode returns an LCDUI Item
            // that shows the live viewfinder, hence the cast.
            cameraForm.append((Item) videoControl.initDisplayMode(
                    VideoControl.USE_GUI_PRIMITIVE, null));
            // The player is started only if prefetch actually brought it to PREFETCHED.
            if (player.getState() == Player.PREFETCHED) {
                player.start();
            }
            } catch (IOException ex) {
                // Alerts without a next screen route their commands to commandAction, which exits
                // the app.
                showAlert("IO error", ex.getMessage(), null);
            } catch (MediaException ex) {
                showAlert("Media error", ex.getMessage(), null);
            } catch (SecurityException ex) {
                showAlert("Security error", ex.getMessage(), null);
            }
            // for the captured image display
            capturedForm = new Form("Captured image");
            backCommand = new Command("Back", Command.BACK, 0);
            capturedForm.addCommand(backCommand);
            capturedForm.setCommandListener(this);
        }

        // Settings list
        settingsList = new List("App settings", List.IMPLICIT);
        addSettingCommand = new Command("Add setting", Command.OK, 0);
        settingsList.addCommand(addSettingCommand);
        deleteAllCommand = new Command("Delete all settings", Command.OK, 0);
        settingsList.addCommand(deleteAllCommand);
        exitListCommand = new Command("Exit", Command.EXIT, 0);
        settingsList.addCommand(exitListCommand);

        settingsList.setCommandListener(this);

        // Each mode uses its own store name, so settings saved in one mode are not seen by
        // another.
        if (this.mode.compareTo("snap") == 0) {
            storeName = "MeyesSnap";
            snapForm = new CaptureSettingsForm();
            snapForm.setCommandListener(this);
        } else if (this.mode.compareTo("sequence") == 0) {
            storeName = "MeyesSequence";
            sequenceForm = new IntervalSettingsForm();
            sequenceForm.setCommandListener(this);

        } else if (this.mode.compareTo("stream") == 0) {
            storeName = "MeyesStream";
            streamForm = new MotionSettingsForm();
            streamForm.setCommandListener(this);

        } else if (this.mode.compareTo("connect") == 0) {
            storeName = "MeyesConnect";
            connectForm = new CredentialsForm();
            connectForm.setCommandListener(this);
        }

        // Open the record store
        storedSettings = new Vector();
        // storedSettings must exist before this block, since loadSettings empties it first.
        try {
            // Opening with create set to true means a first run gets an empty store, and the forms
            // keep their own initial values.
            openRecordStore();
            loadSettings();
            // refreshList copies each stored value into the mode's form controls.
            refreshList();
        } catch (RecordStoreException ex) {
            showAlert("Record store error", ex.getMessage(), null);
        } catch (SecurityException ex) {
            showAlert("Security error", ex.getMessage(), null);
        }

        // Reads values back out of the form into the fields; if the store could not be read, the
        // form's own initial values are used.
        populate_settings_from_recordstore(); // derive username, password etc for context



        // Rebuilt because the line above may have replaced username.
        userUrl = baseUrl + username;

        // Sized from the effective resolution: the sequence default 640x480 gives 307200 ints per
        // buffer, the stream size 160x120 gives 19200.
        pixels = new int[Integer.parseInt(width) * Integer.parseInt(height)];
        motionBuffer = new int[Integer.parseInt(width) * Integer.parseInt(height)];

        for (int i = 0; i < pixels.length; i++) {
            motionBuffer[i] = 0;
        }
        for (int i = 0; i < pixels.length; i++) {
            motionBuffer[i] = 0;
        }

        try {
            // sendConfig catches upload errors itself; this catch covers its declared IOException.
            sendConfig(); // report to server
        } catch (java.io.IOException ex) {

            showAlert("IO error", ex.getMessage(), null);
        }

        // The logo comes from the application's own resources; if "./logo.png" is absent the
        // stream is null, createImage throws, and the general catch raises an alert that returns
        // to mainMenu.
        Class cl = getClass();
        String logoPath = "./" + "logo" + ".png";
        InputStream topStream = cl.getResourceAsStream(logoPath);
        try {
                    Image topImage = Image.createImage(topStream);
                    mainMenu.append(new ImageItem(null, topImage, ImageItem.LAYOUT_CENTER, null));
        } catch (IOException ioe) {
        showAlert("IO Error", ioe.getMessage(), mainMenu);
        } catch (Exception e) {
            showAlert("Error", e.getMessage(), mainMenu);
        }

        mainMenu.append("\n");

        // Sent after settings are loaded, so username and device are the stored ones.
        sendAdImpression();



            // The advert is fetched over HTTP from baseUrl; only on success is the loading line
            // deleted, so a failure leaves it in place.
            Image advert = null;
        try {
            advert = loadImage("advert.png");
            if (mainItemIndex > 0) {
                mainMenu.delete(mainItemIndex);
            }
            // With the logo present the menu is welcome 0, loading 1, logo 2, blank 3; deleting 1
            // moves the others down, so the advert is appended at 3 and that becomes
            // mainItemIndex.
            mainItemIndex = mainMenu.append(new ImageItem(null, advert, ImageItem.LAYOUT_CENTER, null));
        } catch (IOException ioe) {
        showAlert("IO Error", ioe.getMessage(), mainMenu);
        } catch (Exception e) {
            showAlert("Error", e.getMessage(), mainMenu);
        }

        // The menu commands and listener are attached only now, so Start, Settings and Exit are
        // not on screen while init is still running.
        mainMenu.addCommand(settingsCommand);
        mainMenu.addCommand(startCommand);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);





    }

    /**
     * Copies the mode's form values into the fields used by capture and upload; it runs in init
     * and at each Start, so saved settings take effect only then. A resolution string other than
     * the four listed leaves width and height unchanged. Stream mode keeps its fixed size,
     * interval and image count, and connect mode reads only the credentials.
     */
    public void populate_settings_from_recordstore() {

        if (this.mode.compareTo("snap") == 0) {
            username = snapForm.getUsername();
            password = snapForm.getPassword();
            device = snapForm.getDeviceName();

            if (snapForm.getResolution().compareTo("80x60") == 0) {
                width = "80";
                height = "60";
            } else if (snapForm.getResolution().compareTo("160x120") == 0) {
                width = "160";
                height = "120";
            } else if (snapForm.getResolution().compareTo("320x240") == 0) {
                width = "320";
                height = "240";
            } else if (snapForm.getResolution().compareTo("640x480") == 0) {
                width = "640";
                height = "480";
            }
            // The integer quality becomes a string by concatenation with "".
            quality = (snapForm.getQuality()) + "";

        } else if (this.mode.compareTo("sequence") == 0) {
            username = sequenceForm.getUsername();
            password = sequenceForm.getPassword();
            device = sequenceForm.getDeviceName();

            interval = sequenceForm.getInterval();


            if (sequenceForm.getResolution().compareTo("80x60") == 0) {
                width = "80";
                height = "60";
            } else if (sequenceForm.getResolution().compareTo("160x120") == 0) {
                width = "160";
                height = "120";
            } else if (sequenceForm.getResolution().compareTo("320x240") == 0) {
                width = "320";
                height = "240";
            } else if (sequenceForm.getResolution().compareTo("640x480") == 0) {
                width = "640";
                height = "480";
            }



            quality = (sequenceForm.getQuality()) + "";

            motionSensitivity = sequenceForm.getMotionSensitivity();
            imageCount = sequenceForm.getImageCount();

        } else if (this.mode.compareTo("stream") == 0) {
            username = streamForm.getUsername();
            password = streamForm.getPassword();
            device = streamForm.getDeviceName();

            quality = (streamForm.getQuality()) + "";

            motionSensitivity = streamForm.getMotionSensitivity();
        } else if (this.mode.compareTo("connect") == 0) {
            username = connectForm.getUsername();
            password = connectForm.getPassword();

        }

    }

   /**
    * Copies a width-by-height region of argImage into dst one row at a time: each getRGB call
    * reads a single row, then offset advances by scanlength, so dst rows may be wider than the
    * region. Since each call reads only one row, the scanlength passed to getRGB has no effect.
    * For a 160x120 region with scanlength 160, rows land at offsets 0, 160, ..., 19040; dst needs
    * offset + (height - 1) * scanlength + width entries.
    */
   public void getRGBFromImage(Image argImage,int[] dst, int offset, int scanlength, int x, int y, int width, int height)
    {
                for (int row=0;row<height;row++){
                                argImage.getRGB(dst,offset,width,x,y+row,width,1);
                                offset=offset+scanlength;
                }
    }

//------------------------------------------------------------------------------

    private void sendAdImpression() {
        String adInfo = "";

        adInfo += "aptype" + ":" + mode + "\n";

        byte[] configData = adInfo.getBytes();
         // setup the upload params
    Hashtable params = new Hashtable();
    params.put("username", username);
    params.put("device", device);
    params.put("aptype", mode);

    try {
        MultipartUpload upload = new MultipartUpload(
            baseUrl + "/adimpression.php", // the url
            params,
            "upload_field", // this is the webserver field name
            username + "_gotad.txt",
            "text/plain", configData);
        upload.send();

    } catch (Exception ex) {
        showAlert("Error", ex.getMessage(), mainMenu);

    }
    }

//------------------------------------------------------------------------------

    private static boolean supportsPng() {
        String enc = System.getProperty("video.snapshot.encodings");
        return (enc != null && enc.indexOf("png") != -1);
    }

    private static boolean supportsGif() {
        String enc = System.getProperty("video.snapshot.encodings");
        return (enc != null && enc.indexOf("gif") != -1);
    }

    /**
     * Takes the Capture and Back commands off cameraForm for the duration; the camera command
     * handler adds them back afterwards, while the automatic start path in commandAction does not.
     * Returns false when the snapshot or its decoding fails, and true once an image is decoded
     * whether or not the upload succeeds, since uploadImage catches its own errors.
     */
    boolean captureImage() {
        // Capture an image from the video source.
        // Create an immutable image (snapshot)
        snapshotBytes = null;
        cameraForm.removeCommand(captureCommand);
        cameraForm.removeCommand(backToMenuCommand);

        try {
            // With the sequence defaults the request string is
            // "encoding=jpeg&quality=90&width=640&height=480".
            snapshotBytes = videoControl.getSnapshot(
                    "encoding=" + imageFormat +
                    "&quality=" + quality +
                    "&width=" + width +
                    "&height=" + height );
            // The decoded image is kept in snapshot for getCurrentImage; a decode failure falls
            // into the general catch.
            snapshot = Image.createImage(snapshotBytes, 0, snapshotBytes.length);
        } catch (MediaException ex) {
            showAlert("Error", ex.getMessage(), cameraForm);
            return false;
        } catch (SecurityException ex) {
            showAlert("Security error", ex.getMessage(), cameraForm);
             return false;
        } catch (Exception ex) {
            showAlert("Error", ex.getMessage(), cameraForm);
            return false;
        }
        // The upload runs on the calling thread, so the status line stays visible until send
        // returns.
        uploadIndex = cameraForm.append("Uploading...");
        uploadImage(snapshotBytes);
        cameraForm.delete(uploadIndex);
        return true;
        }

    /**
     * Stamps the upload with the device's local date and time, formatted as yyyyMMdd and HHmmss,
     * and posts the bytes to the per-user upload script with credentials, device name, date and
     * time as form fields. Returns the server's response bytes, or null when the upload throws or
     * imageFormat matches none of the three encodings.
     */
    private byte[] uploadImage(byte[] snapshotBytes) {
        byte[] responseBytes = null;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0, so month index 2 becomes 3 and is later padded to "03".
        int month = calendar.get(Calendar.MONTH) + 1; // January is zero
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        String yearS = Integer.toString(year);
        String monthS = "";
        String dayS = "";
        String hourS = "";
        String minuteS = "";
        String secondS = "";

        // Each part below 10 gets a leading zero so every field has two digits: hour 14, minute 5,
        // second 9 become "140509".
        if (month < 10) {
            monthS = "0" + Integer.toString(month);
        } else {
            monthS = Integer.toString(month);
        }
        if (day < 10) {
            dayS = "0" + Integer.toString(day);
        } else {
            dayS = Integer.toString(day);
        }
        if (hour < 10) {
            hourS = "0" + Integer.toString(hour);
        } else {
            hourS = Integer.toString(hour);
        }
        if (minute < 10) {
            minuteS = "0" + Integer.toString(minute);
        } else {
            minuteS = Integer.toString(minute);
        }
        if (second < 10) {
            secondS = "0" + Integer.toString(second);
        } else {
            secondS = Integer.toString(second);
        }

        // For a four-digit year the file name is 14 digits plus the extension, so uploads within
        // the same second share a name.
        String dateS = yearS + monthS + dayS;
        String timeS = hourS + minuteS + secondS;

        try {
            // Keeps the bytes being sent in the field, so getImageData returns the last uploaded
            // image.
            this.snapshotBytes = snapshotBytes;

            // setup the upload params
            Hashtable params = new Hashtable();


             params.put("username", username);
             params.put("password", password);
             params.put("device", device);
             params.put("date", dateS);
             params.put("time", timeS);

            // The three branches differ only in file extension and MIME type.
            if (imageFormat.compareTo("jpeg") == 0) {
                MultipartUpload upload = new MultipartUpload(
                        baseUrl + username + "/UploadScript.php", // the url
                        params,
                        "upload_field", // this is the webserver field name
                        dateS.concat(timeS.concat(".jpg")),
                        "image/jpeg", this.snapshotBytes);
                responseBytes = upload.send();
            } else if (imageFormat.compareTo("png") == 0) {
                MultipartUpload upload = new MultipartUpload(
                        baseUrl + username + "/UploadScript.php", // the url
                        params,
                        "upload_field", // this is the webserver field name
                        dateS.concat(timeS.concat(".png")),
                        "image/png", this.snapshotBytes);
                responseBytes = upload.send();
            } else if (imageFormat.compareTo("gif") == 0) {
                MultipartUpload upload = new MultipartUpload(
                        baseUrl + username + "/UploadScript.php", // the url
                        params,
                        "upload_field", // this is the webserver field name
                        dateS.concat(timeS.concat(".gif")),
                        "image/gif", this.snapshotBytes);
                responseBytes = upload.send();
            }



        } catch (Exception ex) {
            // The alert returns to cameraForm, and responseBytes stays null.
            showAlert("Error", ex.getMessage(), cameraForm);
        }
        return responseBytes;
    }

//------------------------------------------------------------------------------
    private Image loadImage(String imagePath) throws IOException {
        ContentConnection cc=(ContentConnection)Connector.open(baseUrl + imagePath);
        DataInputStream dataIS = null;
        ByteArrayOutputStream baos=null;
        Image image;
          // fetch the contents
          try {
            dataIS = cc.openDataInputStream();
            byte [] data;
            // getLength gives -1 when the server sends no length, which selects the byte-by-byte
            // read.
            int length = (int)cc.getLength();
            if(length!=-1){
              data=new byte[length];
              // Read in one shot
              dataIS.readFully(data);
            }else{
              // Read in chunks
              baos=new ByteArrayOutputStream();
              int ch;
              while((ch=dataIS.read())!=-1){
                  baos.write(ch);
              }
              data=baos.toByteArray();
              baos.close();
            }
            image = Image.createImage(data,0,data.length);

          }finally{
          if(dataIS!=null) dataIS.close();
          if(cc!=null) cc.close();
          if(baos!=null) baos.close();
          }

        return image;
    }

//------------------------------------------------------------------------------

    private byte[] sendConfig() throws IOException {
        byte[] responseBytes = null;
        String configString = "";


            configString += "aptype" + ":" + mode + "\n";
            configString += "username" + ":" + username + "\n";

            configString += "device" + ":" + device + "\n";
            configString += "interval" + ":" + interval + "\n";
            configString += "numimages" + ":" + imageCount + "\n";
            configString += "resolution" + ":" + width + "x" + height + "\n";
            configString += "imgquality" + ":" + quality + "\n";
            configString += "motion" + ":" + motionSensitivity + "\n";


        byte[] configData = configString.getBytes();


        // setup the upload params
    Hashtable params = new Hashtable();
    params.put("username", username);
    params.put("device", device);

    try {
        MultipartUpload upload = new MultipartUpload(
            baseUrl + username + "/reportconfig.php", // the url
            params,
            "upload_field", // this is the webserver field name
            device + "_config.txt",
            "text/plain", configData);
            responseBytes = upload.send();
    } catch (Exception ex) {
        showAlert("Error", ex.getMessage(), mainMenu);
    }
        return responseBytes;
    }

//------------------------------------------------------------------------------

    public void startApp() {
        // Show the capture start/exit menu
        display.setCurrent(mainMenu);
    }

    /**
     * Does nothing: the player and any capture thread are left as they are while paused.
     */
    public void pauseApp() {
    }

    /**
     * Cleanup runs before notifyDestroyed because the platform does not call destroyApp for a
     * MIDlet that destroys itself.
     */
    public void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Ignores unconditional; releases the camera player and closes the record store, swallowing
     * close errors since the app is ending.
     */
    public void destroyApp(boolean unconditional) {
        if (player != null) {
            player.deallocate();
            player.close();
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException ex) {
        }
    }

    /**
     * Every alert waits for the user and replaces the stored alert field. With a next screen the
     * display moves there on dismissal; without one, this MIDlet becomes the alert's listener, so
     * dismissing it reaches commandAction's alert branch and exits the app.
     */
    public void showAlert(String title, String message, Displayable nextDisplayable) {
        alert = new Alert(title);
        alert.setString(message);
        alert.setTimeout(Alert.FOREVER);
        if (nextDisplayable != null) {
            display.setCurrent(alert, nextDisplayable);
        } else {
            display.setCurrent(alert);
            alert.setCommandListener(this);
        }
    }

    /**
     * Dispatches on screen identity, then on command reference; the blocks are separate ifs, so
     * each screen's block is tested in turn.
     */
    public void commandAction(Command command, Displayable displayable) {

        if (displayable == mainMenu) {
            if (command == settingsCommand) {
                if (mode.compareTo("snap") == 0) {
                    display.setCurrent(snapForm);
                } else if (mode.compareTo("sequence") == 0) {
                    display.setCurrent(sequenceForm);
                } else if (mode.compareTo("stream") == 0) {
                     display.setCurrent(streamForm);
                 } else if (mode.compareTo("connect") == 0) {
                      display.setCurrent(connectForm);
                    }
            }
             // Start is ignored while a capture thread exists.
             if (command == startCommand && captureThread == null) {
                 // In the automatic modes the advert or loading line is removed to make room for
                 // status lines.
                 if (( (mode.compareTo("sequence") == 0) || (mode.compareTo("stream") == 0) )  ) {
                     if (mainItemIndex > 0) {
                mainMenu.delete(mainItemIndex);
            }
                 }
                // Re-reads settings so values saved since launch take effect, then resizes the
                // buffers and rebuilds userUrl to match.
                populate_settings_from_recordstore(); // derive username, password etc for context

                    pixels = new int[Integer.parseInt(width) * Integer.parseInt(height)];
                    motionBuffer = new int[Integer.parseInt(width) * Integer.parseInt(height)];

                    for (int i = 0; i < pixels.length; i++) {
                        motionBuffer[i] = 0;
                    }
                    for (int i = 0; i < pixels.length; i++) {
                        motionBuffer[i] = 0;
                    }

                    userUrl = baseUrl + username; // derive

                  if ((mode.compareTo("sequence") == 0) || (mode.compareTo("stream") == 0)  ) {

                        display.setCurrent(mainMenu);
                        startIndex = mainMenu.append("Started autocapture mode.\n");
                        // One capture runs immediately on this thread before the capture thread
                        // starts; its result is not checked.
                        captureImage();
                        if( startIndex > 0 )
                        {
                            mainMenu.delete( startIndex );
                        }
                        // The thread gets this MIDlet so it can use the accessors at the end of
                        // the class.
                        captureThread = new CaptureThread(this, 10);
                        AutoThreadStart();
                    }
                    else if (mode.compareTo("connect") == 0){
                        display.setCurrent(mainMenu);
                        connectForm.getPassword();
                        try {
                           // Connect mode hands the user's page to the platform; any exception
                           // here is ignored.
                           this.platformRequest(userUrl);
                        } catch (Exception e) {
                        }

                 } else {
                        // Snap mode captures only on demand from the camera form.
                        display.setCurrent(cameraForm);
                    }
                }
                if (command == exitCommand) {
                    exitMIDlet();
            }
                // Stops the thread through CaptureThread's static method, removes Stop so it
                // cannot be pressed twice, waits 3000 ms on this callback thread, then exits.
                if (command == stopCommand) {
                    mainMenu.append("Stopped! Exiting...\n");
                    CaptureThread.stopCapture(captureThread);

                    mainMenu.removeCommand(stopCommand);
                    try {
                         Thread.sleep(3000);
                }     catch (InterruptedException ex) {}
                    exitMIDlet();
                }

        }

            if (displayable == cameraForm) {
            if (command == captureCommand) {
                // captureImage takes the commands away while it works; they come back either way
                captureImage();
                cameraForm.addCommand(captureCommand);
                cameraForm.addCommand(backToMenuCommand);
        }
            if (command == backToMenuCommand) {
                display.setCurrent(mainMenu);
            }
        }

                if (displayable == capturedForm) {
            if (command == backCommand) {
                display.setCurrent(cameraForm);
            }

                }

     if (displayable == settingsList) {
            if (command == this.addSettingCommand) {
                connectForm.clearFields();
                display.setCurrent(connectForm);
            }
            if (command == deleteAllCommand) {
                // Deletes and recreates the store, then empties the in-memory copy, so refreshList
                // clears the visible list.
                resetRecordStore();
                storedSettings.removeAllElements();
                refreshList();
            }
            if (command == exitListCommand) {
                display.setCurrent(mainMenu);
        }
     }

        //Begin Connect Form
             if (displayable == connectForm) {
            // Saving first wipes the store, so each save replaces all earlier settings instead of
            // adding duplicates. Every saveSetting adds a record and notifies recordAdded, which
            // reloads the list; the explicit reload afterwards repeats that once more. The new
            // values reach the fields only at the next Start.
            if (command == connectForm.getSaveCommand()) {

                // Set profile for username and password
                resetRecordStore();
                saveSetting("username", connectForm.getUsername());
                saveSetting("password", connectForm.getPassword());


                try {
                    loadSettings();
                    refreshList();
                } catch (RecordStoreException ex) {
                    showAlert("Record store error", ex.getMessage(), null);
                } catch (SecurityException ex) {
                    showAlert("Security error", ex.getMessage(), null);
                }

                 display.setCurrent(mainMenu); // Back
            }

            if (command == connectForm.getBackCommand()) {
                display.setCurrent(mainMenu);
            }
             }
        // End Connect Form

             // Begin Snap Form
                 if (displayable == snapForm) {
            // Keys written here must match the names refreshList looks for, or the form will not
            // be restored on the next launch.
            if (command == snapForm.getSaveCommand()) {

                // Set profile for username and password
                resetRecordStore();
                saveSetting("username", snapForm.getUsername());
                saveSetting("password", snapForm.getPassword());

                saveSetting("devicename", snapForm.getDeviceName());
                saveSetting("imgresolution", snapForm.getResolution());
                saveSetting("imgquality", Integer.toString(snapForm.getQuality()));


                try {
                    loadSettings();
                    refreshList();
                } catch (RecordStoreException ex) {
                    showAlert("Record store error", ex.getMessage(), null);
                } catch (SecurityException ex) {
                    showAlert("Security error", ex.getMessage(), null);
                }

                 display.setCurrent(mainMenu); // Back
            }

            if (command == snapForm.getBackCommand()) {
                display.setCurrent(mainMenu);
            }
                 }
        // End Snap Form

             // Begin Sequence Form
                 if (displayable == sequenceForm) {
            // Interval and image count are saved as plain numbers; refreshList maps them back to
            // choice positions.
            if (command == sequenceForm.getSaveCommand()) {

                // Set profile for username and password
                resetRecordStore();
                saveSetting("username", sequenceForm.getUsername());
                saveSetting("password", sequenceForm.getPassword());

                saveSetting("devicename", sequenceForm.getDeviceName());
                saveSetting("imgresolution", sequenceForm.getResolution());
                saveSetting("imgquality", Integer.toString(sequenceForm.getQuality()));
                saveSetting("interval", Integer.toString(sequenceForm.getInterval()));
                saveSetting("motionsensitivity", Integer.toString(sequenceForm.getMotionSensitivity()));
                saveSetting("numimages", Integer.toString(sequenceForm.getImageCount()));

                try {
                    loadSettings();
                    refreshList();
                } catch (RecordStoreException ex) {
                    showAlert("Record store error", ex.getMessage(), null);
                } catch (SecurityException ex) {
                    showAlert("Security error", ex.getMessage(), null);
                }

                 display.setCurrent(mainMenu); // Back
            }

            if (command == sequenceForm.getBackCommand()) {
                display.setCurrent(mainMenu);
            }
                 }
        // End Sequence Form

              // Begin Stream Form
                 if (displayable == streamForm) {
            // Stream mode stores no resolution, interval or image count, so those keep the stream
            // defaults.
            if (command == streamForm.getSaveCommand()) {

                // Set profile for username and password
                resetRecordStore();
                saveSetting("username", streamForm.getUsername());
                saveSetting("password", streamForm.getPassword());

                saveSetting("devicename", streamForm.getDeviceName());
                saveSetting("imgquality", Integer.toString(streamForm.getQuality()));
                saveSetting("motionsensitivity", Integer.toString(streamForm.getMotionSensitivity()));


                try {
                    loadSettings();
                    refreshList();
                } catch (RecordStoreException ex) {
                    showAlert("Record store error", ex.getMessage(), null);
                } catch (SecurityException ex) {
                    showAlert("Security error", ex.getMessage(), null);
                }

                 display.setCurrent(mainMenu); // Back
            }

            if (command == streamForm.getBackCommand()) {
                display.setCurrent(mainMenu);
            }
                 }
        // End Stream Form

        if (displayable == alert) {
            // Reached from any command on an alert shown without a follow-up screen.
            exitMIDlet();
        }
    }

    /**
     * Starts the thread created in commandAction; captureThread must be assigned first.
     */
    public void AutoThreadStart() {
        captureThread.start();
    }

    /**
     * A listener is registered on each newly opened store, including the one resetRecordStore
     * recreates, so additions keep triggering recordAdded.
     */
    private void openRecordStore() throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(storeName, true);
        recordStore.addRecordListener(this);
    }

    /**
     * Enumerates every record with no filter or comparator, so pairs arrive in an order
     * RecordStore does not define; the enumeration is destroyed afterwards to release its
     * resources.
     */
    private void loadSettings() throws RecordStoreException {
        storedSettings.removeAllElements();
        RecordEnumeration data = recordStore.enumerateRecords(null, null, false);

        while (data.hasNextElement()) {
            int id = data.nextRecordId();
            byte[] storeData = recordStore.getRecord(id);
            StringPair pair;
            if ((pair = StringPair.fromBytes(storeData)) != null) {
                storedSettings.addElement(pair);
            }
        }

        data.destroy();
    }

    /**
     * Clears and refills the list, and for the current mode copies each known key into the
     * matching form control. Pairs apply in list order, so a later duplicate key overrides an
     * earlier one. Values outside a mapping, such as an interval of "3", leave that control
     * unchanged.
     */
    private void refreshList() {
        settingsList.deleteAll();
        for (int j = 0; j < storedSettings.size(); j++) {
            StringPair pair = (StringPair) storedSettings.elementAt(j);
            settingsList.append(pair.getFirst() + ":" + pair.getSecond(), null);
            if (mode.compareTo("snap") == 0) {
                if ("username".compareTo(pair.getFirst()) == 0) {
                    snapForm.setUsername(pair.getSecond());
                }
                if ("password".compareTo(pair.getFirst()) == 0) {
                    snapForm.setPassword(pair.getSecond());
                }
                if ("devicename".compareTo(pair.getFirst()) == 0) {
                    snapForm.setDeviceName(pair.getSecond());
                }

                if ("imgresolution".compareTo(pair.getFirst()) == 0) {
                    // Resolution strings map to positions 0 to 3 in the order 80x60, 160x120,
                    // 320x240, 640x480.
                    if (pair.getSecond().compareTo("80x60")==0)
                        snapForm.setResolution(0);
                    if (pair.getSecond().compareTo("160x120")==0)
                        snapForm.setResolution(1);
                    if (pair.getSecond().compareTo("320x240")==0)
                        snapForm.setResolution(2);
                    if (pair.getSecond().compareTo("640x480")==0)
                        snapForm.setResolution(3);
                }


                if ("imgquality".compareTo(pair.getFirst()) == 0) {
                    // parseInt expects decimal digits, which the save handlers write with
                    // Integer.toString.
                    snapForm.setQuality(Integer.parseInt(pair.getSecond()));
                }
            } else if (mode.compareTo("sequence") == 0) {
                 if ("username".compareTo(pair.getFirst()) == 0) {
                    sequenceForm.setUsername(pair.getSecond());
                }
                if ("password".compareTo(pair.getFirst()) == 0) {
                    sequenceForm.setPassword(pair.getSecond());
                }
                if ("devicename".compareTo(pair.getFirst()) == 0) {
                    sequenceForm.setDeviceName(pair.getSecond());
                }

                if ("imgresolution".compareTo(pair.getFirst()) == 0) {
                    if (pair.getSecond().compareTo("80x60")==0)
                        sequenceForm.setResolution(0);
                    if (pair.getSecond().compareTo("160x120")==0)
                        sequenceForm.setResolution(1);
                    if (pair.getSecond().compareTo("320x240")==0)
                        sequenceForm.setResolution(2);
                    if (pair.getSecond().compareTo("640x480")==0)
                        sequenceForm.setResolution(3);
                }
                if ("imgquality".compareTo(pair.getFirst()) == 0) {
                    sequenceForm.setQuality(Integer.parseInt(pair.getSecond()));
                }
                 if ("interval".compareTo(pair.getFirst()) == 0) {
                   // Only the listed minute values map to a choice: "15" selects position 4, and
                   // any other value is skipped.
                   if (pair.getSecond().compareTo("1")==0)
                        sequenceForm.setInterval(0);
                    else if (pair.getSecond().compareTo("2")==0)
                        sequenceForm.setInterval(1);
                    else if (pair.getSecond().compareTo("5")==0)
                        sequenceForm.setInterval(2);
                    else if (pair.getSecond().compareTo("10")==0)
                        sequenceForm.setInterval(3);
                    else if (pair.getSecond().compareTo("15")==0)
                        sequenceForm.setInterval(4);
                    else if (pair.getSecond().compareTo("30")==0)
                        sequenceForm.setInterval(5);
                    else if (pair.getSecond().compareTo("60")==0)
                        sequenceForm.setInterval(6);
                }
                 if ("motionsensitivity".compareTo(pair.getFirst()) == 0) {
                     sequenceForm.setMotionSensitivity(Integer.parseInt(pair.getSecond()));
                }


                if ("numimages".compareTo(pair.getFirst()) == 0) {
                    // Each count maps to its value minus one, so "7" selects position 6.
                    if (pair.getSecond().compareTo("1")==0)
                       sequenceForm.setImageCount(0);
                    else if (pair.getSecond().compareTo("2")==0)
                       sequenceForm.setImageCount(1);
                    else if (pair.getSecond().compareTo("3")==0)
                       sequenceForm.setImageCount(2);
                    else if (pair.getSecond().compareTo("4")==0)
                       sequenceForm.setImageCount(3);
                    else if (pair.getSecond().compareTo("5")==0)
                       sequenceForm.setImageCount(4);
                    else if (pair.getSecond().compareTo("6")==0)
                       sequenceForm.setImageCount(5);
                    else if (pair.getSecond().compareTo("7")==0)
                       sequenceForm.setImageCount(6);
                    else if (pair.getSecond().compareTo("8")==0)
                       sequenceForm.setImageCount(7);
                     else if (pair.getSecond().compareTo("9")==0)
                       sequenceForm.setImageCount(8);
                    else if (pair.getSecond().compareTo("10")==0)
                       sequenceForm.setImageCount(9);


                }

            } else if (mode.compareTo("stream") == 0) {
                 if ("username".compareTo(pair.getFirst()) == 0) {
                    streamForm.setUsername(pair.getSecond());
                }
                if ("password".compareTo(pair.getFirst()) == 0) {
                    streamForm.setPassword(pair.getSecond());
                }
                if ("devicename".compareTo(pair.getFirst()) == 0) {
                    streamForm.setDeviceName(pair.getSecond());
                }


                if ("imgquality".compareTo(pair.getFirst()) == 0) {
                    streamForm.setQuality(Integer.parseInt(pair.getSecond()));
                }

                if ("motionsensitivity".compareTo(pair.getFirst()) == 0) {
                     streamForm.setMotionSensitivity(Integer.parseInt(pair.getSecond()));
                }
            }

            else if (mode.compareTo("connect") == 0) {
                if ("username".compareTo(pair.getFirst()) == 0) {
                    connectForm.setUsername(pair.getSecond());
                }
                if ("password".compareTo(pair.getFirst()) == 0) {
                    connectForm.setPassword(pair.getSecond());
                }

            }
        }
    }

    /**
     * Each call adds a new record rather than updating one; errors show an alert that returns to
     * the settings list.
     */
    private void saveSetting(String key, String value) {
        try {
            StringPair pair = new StringPair(key, value);
            byte[] data = pair.toBytes();
            recordStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException ex) {
            showAlert("Record store error", ex.getMessage(), settingsList);
        }
    }

    /**
     * RecordStore.deleteRecordStore needs the store closed, hence the close first; reopening
     * creates it empty and registers the listener again.
     */
    private void resetRecordStore() {
        try {
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            openRecordStore();
        } catch (RecordStoreException ex) {
            showAlert("Record store error", ex.getMessage(), settingsList);
        }
    }

    /**
     * Reloads and redraws everything for each added record, so a sequence save of eight records
     * triggers eight reloads.
     */
    public void recordAdded(RecordStore recordStore, int param) {
        try {
            loadSettings();
            refreshList();
        } catch (RecordStoreException ex) {
            showAlert("Record store error", ex.getMessage(), settingsList);
        }
    }

    /**
     * Only addRecord is used on the store, so there is nothing to react to here.
     */
    public void recordChanged(RecordStore recordStore, int param) {
    }

    /**
     * Settings are removed by deleting the whole store, not single records.
     */
    public void recordDeleted(RecordStore recordStore, int param) {
    }

//------------------------------------------------------------------------------
// State shared with CaptureThread

    Form getForm() {
        // The form handed out is the main menu, where the status and log lines are kept.
        return mainMenu;
    }

    Display getDisplay() {
        return display;
    }

    Command getStartCommand() {
        return startCommand;
    }

    Command getStopCommand() {
        return stopCommand;
    }

    Command getSettingsCommand() {
        return settingsCommand;
    }

    Command getExitCommand() {
        return exitCommand;
    }

    // interval in minutes; 999 is stream
    int getInterval() {
        return interval;
    }

    int getImageCount() {
        // 1 by default and 0 in connect mode; only sequence mode reads it from its form.
        return imageCount;
    }

    byte[] getImageData() {
        // The same field captureImage and uploadImage write.
        return snapshotBytes;
    }

    void setImageData(byte[] data) {
        snapshotBytes = data;
    }

    Image getCurrentImage() {
        return snapshot;
    }

    void setCurrentImage(Image image) {
        snapshot = image;
    }

    int[] getRgbBuffer() {
        // Start replaces this array, so a reference taken earlier still points to the old buffer.
        return pixels;
    }

    int[] getPreviousRgb() {
        return motionBuffer;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    String getDeviceName() {
        return device;
    }

    String getWidthString() {
        return width;
    }

    String getHeightString() {
        return height;
    }

    String getQuality() {
        return quality;
    }

    String getEncoding() {
        return imageFormat;
    }

    String getServerUrl() {
        // Returned without the username path segment.
        return baseUrl;
    }

    VideoControl getVideoControl() {
        // Null in connect mode or when camera setup failed.
        return videoControl;
    }

    void setStatusIndex(int index) {
        statusIndex = index;
    }

    int getStatusIndex() {
        return statusIndex;
    }

    void setLogIndex(int index) {
        logIndex = index;
    }

    int getLogIndex() {
        return logIndex;
    }

    void setMotionPercent(int percent) {
        motionPercent = percent;
    }

    int getMotionPercent() {
        return motionPercent;
    }

    // 0: motion detection off
    int getMotionSensitivity() {
        return motionSensitivity;
    }

    // percent of changed pixels
    int getMotionThreshold() {
        // With sensitivity 85 the threshold is 15; with 0 it is 100.
        return 100 - motionSensitivity;
    }

//------------------------------------------------------------------------------
}
