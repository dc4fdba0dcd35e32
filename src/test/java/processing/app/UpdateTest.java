/*
 * JUnit tests that run the whole update against a local HTTPS server, set as the HTTPS proxy,
 * which serves a temporary site folder. Each test writes the version list, version info and file
 * list JSON into that folder. It points user.dir and java.io.tmpdir at temporary folders, then
 * runs checkUpdate and the dialog. It then checks the final message and what is left in the
 * download, backup and temp folders.
 */
package processing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.UpdateServer;

public class UpdateTest {

	/**
	 * Later than the time that ver_info gives the installed version, so files stamped with it
	 * count as newer.
	 */
	private final static String NEW_TIME = "2026/12/01 10:00:00";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ServerSocket server;
	private UpdateProgressDialog dialog;
	private Path site;
	private Path program;
	private Path tempParent;

	@Before
	public void setUp() throws Exception {
		site = temp.newFolder("site").toPath();
		program = temp.newFolder("myide").toPath();
		// Not created here; setUp points java.io.tmpdir at its parent, and the tests expect the
		// update to work inside it.
		tempParent = temp.newFolder("tmp").toPath().resolve("AcmeTools");
		// Created on the first run if missing and reused after that, and also serves as the trust
		// store below.
		Path keyStore = Path.of("target", "update-server.p12");
		// Port 0 lets the system pick a free port, which is read back through getLocalPort.
		server = UpdateServer.start(site, 0, keyStore);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
		System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", UpdateServer.PASSWORD);
		// The program folder's name, myide, reappears as the download folder's name under
		// tempParent.
		System.setProperty("user.dir", program.toString());
		System.setProperty("java.io.tmpdir", tempParent.getParent().toString());
		// 1.1.0 is newer than Base's 1.0.0, so checkUpdate is true unless a test rewrites this
		// list.
		versions("{\"root\": \"/r\"}, {\"ver\": \"1.1.0\"}, {\"ver\": \"1.0.0\"}");
		write("ide4gr/r/ver_info.json", "{\"structure\": [{\"ver\": \"1.0.0\", \"time\": \"2026/08/01 00:00:00\"}]}");
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		if (dialog != null) {
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}

	private void write(String path, String text) throws Exception {
		Files.createDirectories(site.resolve(path).getParent());
		Files.writeString(site.resolve(path), text);
	}

	private void versions(String win) throws Exception {
		write("ide4gr/ide_version.json", "{\"structure\": [{\"win\": [" + win + "]}]}");
	}

	private void files(String... entries) throws Exception {
		write("ide4gr/r/file_info.json", "{\"structure\": [" + String.join(", ", entries) + "]}");
	}

	/**
	 * Type "2" marks a file entry. With null text nothing is written, so fetching it returns 404,
	 * and the size is given as 1. For example, ("/lib", "core.txt", ..., "new core") writes under
	 * ide4gr/r/ide4gr/lib and gives a size of 8.
	 */
	private String file(String path, String name, String time, String text) throws Exception {
		if (text != null) {
			write("ide4gr/r/ide4gr" + path + "/" + name, text);
		}
		return "{\"type\": \"2\", \"path\": \"" + path + "\", \"name\": \"" + name + "\", \"time\": \"" + time
				+ "\", \"size\": \"" + (text == null ? 1 : text.length()) + "\"}";
	}

	private String runUpdate(boolean cancel) throws Exception {
		assertTrue(UpdateUtility.checkUpdate());
		SwingUtilities.invokeAndWait(() -> {
			dialog = new UpdateProgressDialog();
			dialog.setVisible(true);
			// The dialog is not modal, so the click lands before the windowOpened event starts the
			// thread.
			if (cancel) {
				dialog.button.doClick();
			}
		});
		// Waits at most 300 × 100 ms, that is 30 s, for the update thread to end.
		for (int wait = 0; dialog.updateThread.getState() != Thread.State.TERMINATED && wait < 300; wait++) {
			Thread.sleep(100);
		}
		// A one-element array lets the lambda hand the text back.
		String[] message = new String[1];
		SwingUtilities.invokeAndWait(() -> message[0] = dialog.message.getText());
		return message[0];
	}

	@Test
	public void checkUpdateFindsOnlyNewerWindowsVersions() throws Exception {
		assertTrue(UpdateUtility.checkUpdate());
		versions("{\"root\": \"/r\"}, {\"ver\": \"1.0.0\"}, {\"ver\": \"0.9.0\"}");
		assertFalse(UpdateUtility.checkUpdate());
		write("ide4gr/ide_version.json", "{\"structure\": [{\"mac\": [{\"ver\": \"2.0.0\"}]}]}");
		assertFalse(UpdateUtility.checkUpdate());
	}

	@Test
	public void updateDownloadsNewerFilesBacksUpAndLaunchesUpdateBat() throws Exception {
		Path args = temp.getRoot().toPath().resolve("args.txt");
		// The launched script writes each argument on its own line into args.txt.
		write("ide4gr/r/update.bat", "printf '%s\\n' \"$@\" > " + args + "\n");
		// The type "1" entry should become a folder, and old.txt is older than the installed
		// version, so it is skipped.
		files("{\"type\": \"1\", \"path\": \"/\", \"name\": \"tools\"}", file("/", "top.txt", NEW_TIME, "new top"),
				file("/lib", "core.txt", NEW_TIME, "new core"), file("/", "old.txt", "2026/07/01 00:00:00", "old"));
		Files.writeString(program.resolve("top.txt"), "old top");

		assertEquals("The update is applied once the program closes.", runUpdate(false));
		Path download = tempParent.resolve("myide");
		assertEquals("new top", Files.readString(download.resolve("top.txt")));
		assertEquals("new core", Files.readString(download.resolve("lib/core.txt")));
		assertTrue(Files.isDirectory(download.resolve("tools")));
		assertFalse(Files.exists(download.resolve("old.txt")));
		assertEquals("old top", Files.readString(tempParent.resolve("myide_Backup/top.txt")));
		// The script runs on its own, so the test waits up to 10 s for all five argument lines.
		for (int wait = 0; !(Files.exists(args) && Files.readAllLines(args).size() == 5) && wait < 100; wait++) {
			Thread.sleep(100);
		}
		// The expected arguments are this process's id, then the download, program, backup and
		// temp folders.
		assertEquals(List.of(String.valueOf(ProcessHandle.current().pid()), download.toString(), program.toString(),
				tempParent.resolve("myide_Backup").toString(), tempParent.toString()), Files.readAllLines(args));
	}

	@Test
	public void updateOfAVersionMissingFromTheVersionInfoDownloadsEveryFile() throws Exception {
		// Without a 1.0.0 entry there is no install time to compare against, so even old.txt is
		// fetched.
		write("ide4gr/r/ver_info.json", "{\"structure\": [{\"ver\": \"1.1.0\", \"time\": \"" + NEW_TIME + "\"}]}");
		write("ide4gr/r/update.bat", "");
		files(file("/", "old.txt", "2026/07/01 00:00:00", "old"));

		assertEquals("The update is applied once the program closes.", runUpdate(false));
		assertEquals("old", Files.readString(tempParent.resolve("myide/old.txt")));
	}

	@Test
	public void cancelRemovesTheTempFolder() throws Exception {
		files(file("/", "top.txt", NEW_TIME, "new top"));
		Files.createDirectories(tempParent.resolve("myide"));

		assertEquals("The update was canceled.", runUpdate(true));
		// The cancel stage matches the last of the dialog's stage messages.
		assertEquals(UpdateUtility.UPDATE_STAGE_6, dialog.updateThread.getUpdateStage());
		assertFalse(Files.exists(tempParent));
	}

	@Test
	public void failedDownloadIsReportedAndTheTempFolderRemoved() throws Exception {
		// A missing file returns 404, so the failure message names the URL that could not be
		// fetched.
		files(file("/", "top.txt", NEW_TIME, "new top"), file("/", "missing.txt", NEW_TIME, null));

		assertEquals("The update failed." + UpdateUtility.getSeparator()
				+ "https://updates.example/ide4gr/r/ide4gr/missing.txt", runUpdate(false));
		assertFalse(Files.exists(tempParent));
	}
}
