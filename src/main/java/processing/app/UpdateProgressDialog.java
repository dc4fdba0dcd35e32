/*
 * Swing dialog that runs an update on an UpdateThread and shows how far it has got. When the
 * window opens, it starts a 100 ms timer and the thread. On each tick the timer reads the thread's
 * stage and UpdateUtility's current file name and percentage. updateCallback stops the timer and
 * shows the outcome. The one button cancels while the update runs and closes the dialog once
 * finished is set.
 */
package processing.app;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class UpdateProgressDialog extends JDialog {

	/**
	 * Indexed by UpdateUtility's stage constants, with UPDATE_STAGE_1 giving the first text, so
	 * the order of entries has to follow those constants.
	 */
	private final static String[] STAGE_MESSAGES = { "Preparing the update...",
			"Checking the update information...", "Downloading the update files...", "Backing up the current files...",
			"Launching the update...", "Canceling the update..." };

	/**
	 * These three fields are package-private so tests can wait on the thread, read the final
	 * message and click the button.
	 */
	final UpdateThread updateThread = new UpdateThread(this);
	final JTextArea message = new JTextArea(STAGE_MESSAGES[UpdateUtility.UPDATE_STAGE_1], 2, 36);
	final JButton button = new JButton("Cancel");
	private final JLabel fileName = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	/**
	 * Swing timers fire on the event thread, so showProgress may touch the components directly.
	 */
	private final Timer timer = new Timer(100, e -> showProgress());
	/**
	 * Written in updateCallback's event-thread task and read by the button listener, so both
	 * accesses stay on the event thread.
	 */
	private boolean finished = false;

	public UpdateProgressDialog() {
		setTitle("Update");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		message.setEditable(false);
		message.setOpaque(false);
		message.setFocusable(false);

		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(message, BorderLayout.NORTH);
		panel.add(fileName, BorderLayout.CENTER);
		panel.add(progressBar, BorderLayout.SOUTH);
		JPanel buttons = new JPanel();
		buttons.add(button);
		add(panel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);

		button.addActionListener(e -> {
			if (finished) {
				dispose();
			} else {
				updateThread.setCancel();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				timer.start();
				updateThread.start();
			}
		});
	}

	private void showProgress() {
		message.setText(STAGE_MESSAGES[updateThread.getUpdateStage()]);
		// A null file name shows as blank, and the trailing space keeps the label from being
		// empty.
		fileName.setText(Objects.toString(UpdateUtility.getDownloadFileName(), "") + " ");
		progressBar.setValue(UpdateUtility.getProgress());
	}

	public void updateCallback() {
		// Hands the work to the event thread because the caller may be the update thread.
		SwingUtilities.invokeLater(() -> {
			timer.stop();
			// An exception takes precedence over success, and success over a cancel request; any
			// other ending is reported as a plain failure.
			if (updateThread.getException() != null) {
				message.setText("The update failed." + UpdateUtility.getSeparator()
						+ updateThread.getException().getMessage());
			} else if (updateThread.getSuccess()) {
				message.setText("The update is applied once the program closes.");
			} else if (updateThread.getCancelRequest()) {
				message.setText("The update was canceled.");
			} else {
				message.setText("The update failed.");
			}
			finished = true;
			button.setText("Close");
		});
	}
}
