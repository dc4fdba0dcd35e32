/*
 * Entry point that asks UpdateUtility whether a newer version is offered and, if so, opens the
 * progress dialog on the Swing event thread.
 */
package processing.app;

import java.io.IOException;

import javax.swing.SwingUtilities;

public class Base {

	private final static String VERSION_NAME = "1.0.0";

	public static String getVersionName() {
		return VERSION_NAME;
	}

	public static void main(String[] args) throws IOException {
		if (UpdateUtility.checkUpdate()) {
			SwingUtilities.invokeLater(() -> new UpdateProgressDialog().setVisible(true));
		} else {
			System.out.println("No update is available.");
		}
	}
}
