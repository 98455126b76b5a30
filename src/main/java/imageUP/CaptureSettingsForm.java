/*
 * Extends the credentials form with a device name field, a resolution popup and a quality gauge,
 * appended after username and password so they show in that order. Getters read the live widget
 * values, and each setter writes one widget and returns 0.
 */
package imageUP;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public class CaptureSettingsForm extends CredentialsForm {

	private TextField deviceField;

	private ChoiceGroup resolutionChoice;

	private Gauge qualityGauge;

	public CaptureSettingsForm() {
		deviceField = new TextField("devicename", "mydevice", 30, TextField.ANY);
		append(deviceField);
		// Resolutions are kept as "WxH" strings, and getResolution returns the selected one; index
		// 3, chosen next as the default, gives "640x480".
		resolutionChoice = new ChoiceGroup("image resolution", ChoiceGroup.POPUP, new String[] { "80x60", "160x120", "320x240", "640x480" }, null);
		resolutionChoice.setSelectedIndex(3, true);
		append(resolutionChoice);
		qualityGauge = new Gauge("image quality", true, 100, 75);
		append(qualityGauge);
	}

	public final String getDeviceName() {
		return (deviceField.getString());
	}
	public final String getResolution() {
		return (resolutionChoice.getString(resolutionChoice.getSelectedIndex()));
	}
	public final int getQuality() {
		return (qualityGauge.getValue());
	}

	public final int setDeviceName(final String name) {
		deviceField.setString(name);
		return (0);
	}

	public final int setResolution(final int index) {
		resolutionChoice.setSelectedIndex(index, true);
		return (0);
	}
	public final int setQuality(final int value) {
		qualityGauge.setValue(value);
		return (0);
	}
}
