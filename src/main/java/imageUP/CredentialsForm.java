/*
 * Builds a form titled "Add setting" with username and password text fields, each preset to "demo"
 * and capped at 30 characters, plus Save and Back commands exposed through getters. Subclasses
 * append their own items after these two fields.
 */
package imageUP;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class CredentialsForm extends Form {

	private TextField usernameField;

	private TextField passwordField;

	private Command saveCommand;

	private Command backCommand;

	public CredentialsForm() {
		super("Add setting");
		usernameField = new TextField("username", "demo", 30, TextField.ANY);
		append(usernameField);
		passwordField = new TextField("password", "demo", 30, TextField.ANY);
		append(passwordField);
		saveCommand = new Command("Save", Command.SCREEN, 0);
		addCommand(saveCommand);
		backCommand = new Command("Back", Command.BACK, 0);
		addCommand(backCommand);
	}

	/**
	 * Passing null to setString leaves each field empty instead of restoring the "demo" default.
	 */
	public void clearFields() {
		usernameField.setString(null);
		passwordField.setString(null);
	}

	public final String getUsername() {
		return (usernameField.getString());
	}

	public final String getPassword() {
		return (passwordField.getString());
	}

	public final Command getSaveCommand() {
		return (saveCommand);
	}

	public final Command getBackCommand() {
		return (backCommand);
	}

	/**
	 * The setters always return 0, so the result carries no status.
	 */
	public final int setUsername(final String username) {
		usernameField.setString(username);
		return (0);
	}

	public final int setPassword(final String password) {
		passwordField.setString(password);
		return (0);
	}
}
