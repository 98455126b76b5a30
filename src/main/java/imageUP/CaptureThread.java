package imageUP;

import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * Background loop that uploads images on a minute interval, on motion, or continuously when the
 * interval is 999, until stopCapture clears running.
 */
public final class CaptureThread extends Thread {

	private volatile boolean running;

	private double bytesSent;

	private int countdown;

	private boolean uploaded;

	private int uploadMinute;

	private final ImageUPMidlet midlet;

	/**
	 * The value argument is not used; the countdown always starts at 10.
	 */
	CaptureThread(final ImageUPMidlet midlet, final int value) {
		super();
		this.midlet = midlet;
		running = true;
		bytesSent = 0.0;
		countdown = 10;
		uploaded = false;
	}

	public final void run() {
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		String sYear;
		String sMonth;
		String sDay;
		String sHour;
		String sMinute;
		String sSecond;
		int i;
		Calendar c;
		// Leaves only the stop command on the main form while capture runs.
		midlet.getForm().removeCommand(midlet.getStartCommand());
		midlet.getForm().removeCommand(midlet.getSettingsCommand());
		midlet.getForm().removeCommand(midlet.getExitCommand());
		midlet.getForm().addCommand(midlet.getStopCommand());
		midlet.getDisplay().setCurrent(midlet.getForm());
		while (running) {
			c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			// Calendar months count from 0, so 1 is added; January gives 1, then "01".
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			second = c.get(Calendar.SECOND);
			sHour = null;
			sMinute = null;
			// fix formats
			try {
				sYear = Integer.toString(year);
				if (month < 10) {
					sMonth = ("0" + Integer.toString(month));
				} else {
					sMonth = Integer.toString(month);
				}
				if (day < 10) {
					sDay = ("0" + Integer.toString(day));
				} else {
					sDay = Integer.toString(day);
				}
				if (hour < 10) {
					sHour = ("0" + Integer.toString(hour));
				} else {
					sHour = Integer.toString(hour);
				}
				if (minute < 10) {
					sMinute = ("0" + Integer.toString(minute));
				} else {
					sMinute = Integer.toString(minute);
				}
				if (second < 10) {
					sSecond = ("0" + Integer.toString(second));
				} else {
					sSecond = Integer.toString(second);
				}
			} catch (SecurityException e) {
				midlet.showAlert("Security Error", e.getMessage(), midlet.getForm());
			} catch (Exception e) {
				midlet.showAlert("General Calendar Error", e.getMessage(), midlet.getForm());
			}
			// Interval 999 means streaming: capture continues in the inner loop until running is
			// cleared, then the thread ends.
			if (midlet.getInterval() == 999) {
				// keep streaming until stopped
				while (running) {
					// Counts 9 down to 0; at 0 captureAndDetect uploads even without motion, so
					// there is at least one upload every ten captures.
					countdown -= 1;
					captureAndDetect(countdown);
					if (countdown == 0) {
						countdown = 10;
					}
				}
				// break free if running != true
				midlet.setStatusIndex(midlet.getForm().append("Break in transmission..."));
				return;
			}
			
			// if the interval is triggered and uploaded is not true
			try {
				// The interval is in minutes; with 5, minutes 0, 5, 10 and so on trigger. The
				// uploaded flag limits this to one batch per matching minute.
				if ((minute % midlet.getInterval()) == 0 && uploaded == false && midlet.getInterval() != 999) {
					for (i = 1; i <= midlet.getImageCount(); i += 1) {
						midlet.setStatusIndex(midlet.getForm().append(
								"Interval trigger. Uploading image_" + i + " of " + midlet.getImageCount() + ".\nPlease wait...\nBytes transferred:"
										+ bytesSent + "\n"));

						midlet.captureImage();

						bytesSent += midlet.getImageData().length;
						if (midlet.getStatusIndex() > 0) {
							midlet.getForm().delete(midlet.getStatusIndex());
						}
					} // end for
					uploaded = true;
					uploadMinute = minute;
				}
			} catch(SecurityException e) {
				midlet.showAlert("Security Error at interval",e.getMessage(),midlet.getForm());
			} catch(Exception e) {
				midlet.showAlert("General Error at interval",e.getMessage(),midlet.getForm());
			}
			
			// if motion detect is set
			try {
				if (midlet.getMotionSensitivity() != 0 && midlet.getInterval() != 999) {
					captureAndDetect(countdown);
				}
			} catch (SecurityException e) {
				midlet.showAlert("Security Error at motion",e.getMessage(),midlet.getForm());
			} catch (Exception e) {
				midlet.showAlert("General Error at motion",e.getMessage(),midlet.getForm());
			}
			// Clears the flag once the minute of the last batch has passed, so the next matching
			// minute triggers again (with interval 1, every minute).
			if (minute != uploadMinute && midlet.getInterval() != 999) {
				uploaded = false;
			}

			if (midlet.getMotionSensitivity() == 0) {
				// Without motion detection, shows the time as "HH:MM" and waits 3 seconds before the
				// next check.
				midlet.setStatusIndex(midlet.getForm().append(sHour + ":" + sMinute + "\n"));
				try {
					Thread.sleep(3000); // sleep for 3 seconds
				} catch (InterruptedException ex) {
					midlet.showAlert("Interrupt exception", ex.getMessage(), midlet.getForm());
				}
				if (midlet.getStatusIndex() > 0) {
					midlet.getForm().delete(midlet.getStatusIndex());
				}
			}
		}
	}

	/**
	 * Takes a snapshot, compares its pixels with the previous frame, and uploads when motion
	 * passes the threshold or remaining is 0. Returns false when the snapshot fails.
	 */
	private boolean captureAndDetect(final int remaining) {
		String username;
		int rgbCount;
		int w;
		int h;
		int offset;
		int scanLength;
		username = midlet.getUsername();
		String sDevicename = midlet.getDeviceName();
		String sPassword = midlet.getPassword();
		int changedPixels = 0;
		midlet.setMotionPercent(0);
		int motionDetected = 0;
		Hashtable params;

		rgbCount = 0;
		// Width and height come from the resolution strings; a non-numeric value throws
		// NumberFormatException here.
		w = Integer.parseInt(midlet.getWidthString());
		h = Integer.parseInt(midlet.getHeightString());
		scanLength = Integer.parseInt(midlet.getWidthString());
		offset = 0;
		String sCurrenttime;
		String sCurrentdate;

		// calendar!
		Calendar c = Calendar.getInstance();
		// current year
		int year = c.get(Calendar.YEAR);
		// month as int, add 1 for mysql time format
		// because Calendar uses (0-11) and we need (1-12)
		int month = c.get(Calendar.MONTH) + 1;
		// current day (of the month)
		int day = c.get(Calendar.DAY_OF_MONTH);
		// hour as int in 24 hour format (for example:
		// 14:34 returns 14)
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// minute as int (for example: 14:34 returns 34)
		int minute = c.get(Calendar.MINUTE);
		// second as int
		int second = c.get(Calendar.SECOND);
		String sYear = Integer.toString(year);
		// if necessary, append 0 to the month, day, hour,
		// minute, second
		String sMonth;
		if (month < 10) {
			sMonth = ("0" + Integer.toString(month));
		} else {
			sMonth = Integer.toString(month);
		}
		String sDay;
		if (day < 10) {
			sDay = ("0" + Integer.toString(day));
		} else {
			sDay = Integer.toString(day);
		}
		String sHour;
		if (hour < 10) {
			sHour = ("0" + Integer.toString(hour));
		} else {
			sHour = Integer.toString(hour);
		}
		String sMinute;
		if (minute < 10) {
			sMinute = ("0" + Integer.toString(minute));
		} else {
			sMinute = Integer.toString(minute);
		}
		String sSecond;
		if (second < 10) {
			sSecond = ("0" + Integer.toString(second));
		} else {
			sSecond = Integer.toString(second);
		}
		// time in MySQL format
		sCurrentdate = sYear + sMonth + sDay;
		sCurrenttime = sHour + sMinute + sSecond;

		// take a snapshot via getSnapshot() into imageData
		// byte array
		// then convert the byte array to a javax.microedition.lcdui.Image
		// and save it in currentImage
		try {
			// Snapshot parameters are joined as "encoding=jpeg&quality=75&width=640&height=480".
			// If capture fails, nothing is compared or uploaded.
			midlet.setImageData(midlet.getVideoControl().getSnapshot("encoding=" + midlet.getEncoding() + "&quality=" + midlet.getQuality() + "&width="
					+ midlet.getWidthString() + "&height=" + midlet.getHeightString()));
			midlet.setCurrentImage(Image.createImage(midlet.getImageData(), 0, midlet.getImageData().length));
		} catch (MediaException e) {
			midlet.showAlert("Media Error",e.getMessage(),midlet.getForm());
			return false;
		} catch (SecurityException e) {
			midlet.showAlert("Security Error",e.getMessage(),midlet.getForm());
			return false;
		} catch (Exception e) {
			midlet.showAlert("General Capture Error",e.getMessage(),midlet.getForm());
			return false;
		}


		// copy rgbBuffer array to prevBuffer array
		for (rgbCount = 0; rgbCount < midlet.getRgbBuffer().length; rgbCount++) {
			midlet.getPreviousRgb()[rgbCount] = midlet.getRgbBuffer()[rgbCount];
		}
		// capture current image to the rgbBuffer array of
		// ints (pixels)
		try {
			// The scan length equals the width, so rows are packed tightly; the buffer must hold
			// at least w*h ints.
			midlet.getCurrentImage().getRGB(midlet.getRgbBuffer(), offset, scanLength, 0, 0, w, h);
		} catch (IndexOutOfBoundsException e) {
			midlet.showAlert("Index out of bounds",e.getMessage(),midlet.getForm());
		} catch (IllegalArgumentException e) {
			midlet.showAlert("Illegal argument",e.getMessage(),midlet.getForm());
		} catch (NullPointerException e) {
			midlet.showAlert("Null pointer",e.getMessage(),midlet.getForm());
		} catch (Exception e) {
			midlet.showAlert("General RGB Error",e.getMessage(),midlet.getForm());
		}
		// loop for motion detect
		int i = 0;
		try {
			for (i = 0; i < midlet.getRgbBuffer().length; i++) {
				// Counts every pixel that changed at all, with no tolerance.
				if ((midlet.getRgbBuffer()[i] - midlet.getPreviousRgb()[i]) != 0) {
					changedPixels += 1;
				}
				// Progress is the percentage of changed pixels; 1200 changed out of 4800 gives 25.
				midlet.setMotionPercent((changedPixels * 100) / (midlet.getRgbBuffer().length));
				// if current movement > sensitivity:
				if (midlet.getMotionPercent() > midlet.getMotionThreshold()) {
					// then mark picture for
					// upload
					motionDetected = 1;
				}
			}
		} catch (Exception e) {
			midlet.showAlert("Motion Detect Error",e.getMessage(),midlet.getForm());
		}

		// update lastUpdate/Status text
		if (midlet.getLogIndex() > 0) {
			midlet.getForm().delete(midlet.getLogIndex());
		}
		if(midlet.getInterval() == 999) {
			midlet.setLogIndex(midlet.getForm().append(
					"Streaming...\n" + sYear + "-" + sMonth + "-" + sDay + "  " + sHour + ":" + sMinute + "\n" + 
					"motion:" + midlet.getMotionPercent() + "% vs " + midlet.getMotionThreshold() + "%"+"\n\n"));
		} else {
			midlet.setLogIndex(midlet.getForm().append(
					"Autocapture mode.\n" + sYear + "-" + sMonth + "-" + sDay + "  " + sHour + ":" + sMinute + "\n" + 
					"motion:" + midlet.getMotionPercent() + "% vs " + midlet.getMotionThreshold() + "%"+"\n\n"));
		}
		
		int motionLogIndex = 0;
		// add bytes to bytes sent count
		// if motion detected
		if (motionDetected == 1 || remaining == 0) {
			bytesSent += midlet.getImageData().length;
			motionLogIndex = midlet.getForm().append(">>>motion triggered.\n" + "Bytes count:" + bytesSent + "\n\n");
			try {
				params = new Hashtable();

				params.put("username", username);
				params.put("password", sPassword);
				params.put("device", sDevicename);
				// Date and time are zero-padded, e.g. "20240105" and "093007"; the file name joins
				// them, e.g. "20240105093007.jpg".
				params.put("date", sYear + sMonth + sDay);
				params.put("time", sHour + sMinute + sSecond);
				// upload file
				if (midlet.getEncoding().compareTo("jpeg") == 0) {
					// The URL is the server URL followed by the username and "/UploadScript.php",
					// so the server URL should end with a slash.
					MultipartUpload upload = new MultipartUpload(midlet.getServerUrl() + username + "/UploadScript.php", params, "upload_field", (sYear + sMonth
							+ sDay + sHour + sMinute + sSecond + ".jpg"), "image/jpeg", midlet.getImageData());
					upload.send();
				} else if (midlet.getEncoding().compareTo("png") == 0) {
					MultipartUpload upload = new MultipartUpload(midlet.getServerUrl() + username + "/UploadScript.php", params, "upload_field", sYear + sMonth
							+ sDay + sHour + sMinute + sSecond + ".png", "image/png", midlet.getImageData());
					upload.send();
				} else if (midlet.getEncoding().compareTo("gif") == 0) {
					MultipartUpload upload = new MultipartUpload(midlet.getServerUrl() + username + "/UploadScript.php", params, "upload_field", sYear + sMonth
							+ sDay + sHour + sMinute + sSecond + ".gif", "image/gif", midlet.getImageData());
					upload.send();
				}
			} catch (Exception e) {
				midlet.showAlert("Upload Error",e.getMessage(),midlet.getForm());
			}
		}
		if (motionLogIndex > 0) {
			midlet.getForm().delete(motionLogIndex);
		}
		return true;
	}

	/**
	 * Only clears the flag; the loop stops at its next check, not right away.
	 */
	static void stopCapture(final CaptureThread thread) {
		thread.running = false;
	}
}
