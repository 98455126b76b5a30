/*
 * Extends the credentials form with a device name field and two 0 to 100 gauges: quality starting
 * at 50 and motion sensitivity starting at 85. It has no resolution choice, and clearFields is
 * inherited, so clearing resets only username and password.
 */
package imageUP;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class MotionSettingsForm extends CredentialsForm {

	private TextField deviceField;

	private Gauge qualityGauge;

	private Gauge motionGauge;

	public MotionSettingsForm() {
		deviceField = new TextField("devicename", "mydevice", 30, TextField.ANY);
		append(deviceField);
		qualityGauge = new Gauge("image quality", true, 100, 50);
		append(qualityGauge);
		motionGauge = new Gauge("motiondetect sensitivity", true, 100, 85);
		append(motionGauge);
	}

	public final String getDeviceName() {
		return (deviceField.getString());
	}
	public final int getQuality() {
		return (qualityGauge.getValue());
	}
	public final int getMotionSensitivity() {
		return (motionGauge.getValue());
	}

	public final int setDeviceName(final String name) {
		deviceField.setString(name);
		return (0);
	}

	public final int setQuality(final int value) {
		qualityGauge.setValue(value);
		return (0);
	}
	public final int setMotionSensitivity(final int value) {
		motionGauge.setValue(value);
		return (0);
	}
}
