/*
 * Adds interval, motion sensitivity and image count controls after the capture settings. The full
 * form reads username, password, device name, resolution, quality, interval, sensitivity and image
 * count. Interval and count are stored as numeric strings and parsed to int on read, so the
 * default interval index 2 makes getInterval return 5.
 */
package imageUP;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

public final class IntervalSettingsForm extends CaptureSettingsForm {

	private ChoiceGroup intervalChoice;

	private Gauge motionGauge;

	private ChoiceGroup imageCountChoice;

	public IntervalSettingsForm() {
		intervalChoice = new ChoiceGroup("interval", ChoiceGroup.POPUP, new String[] { "1", "2", "5", "10", "15", "30", "60" }, null);
		intervalChoice.setSelectedIndex(2, true);
		append(intervalChoice);
		motionGauge = new Gauge("motiondetect sensitivity", true, 100, 90);
		append(motionGauge);
		// No index is set here, so the popup starts on its first entry and getImageCount returns
		// 1.
		imageCountChoice = new ChoiceGroup("number of images", ChoiceGroup.POPUP, new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" }, null);
		append(imageCountChoice);
	}

	/**
	 * Replaces the inherited clear without calling it, so credentials and capture fields keep
	 * their values; only interval (index 3, which is 10) and sensitivity (65) are reset.
	 */
	public final void clearFields() {
		intervalChoice.setSelectedIndex(3,true);
		motionGauge.setValue(65);
	}

	public final int getInterval() {
		return (Integer.parseInt(intervalChoice.getString(intervalChoice.getSelectedIndex())));
	}

	public final int getMotionSensitivity() {
		return (motionGauge.getValue());
	}
	public final int getImageCount() {
		return (Integer.parseInt(imageCountChoice.getString(imageCountChoice.getSelectedIndex())));
	}

	public final int setInterval(final int index) {
		intervalChoice.setSelectedIndex(index, true);
		return (0);
	}

	public final int setMotionSensitivity(final int value) {
		motionGauge.setValue(value);
		return (0);
	}

	public final int setImageCount(final int index) {
		imageCountChoice.setSelectedIndex(index, true);
		return (0);
	}
}
