/*
 * Runs an application self-update on a background thread as a fixed sequence of stages. It clears
 * a temporary work area under java.io.tmpdir, asks the server for the build time of the running
 * version and the list of newer files, downloads those files plus an update batch script, copies
 * the current copies of those files to a backup folder, and finally starts the script through
 * cmd.exe. updateStage records the stage in progress, and setCancel raises a flag that is checked
 * between stages and inside loops; a cancelled run deletes the work area. The dialog's
 * updateCallback runs last in every case, even after an IOException.
 */
package processing.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class UpdateThread extends Thread {

	private final UpdateProgressDialog dialog;
	private int updateStage;
	private Boolean isSuccess = false;
	/**
	 * Written by setCancel, possibly from another thread while run is polling it; volatile makes
	 * that write visible to the checks in run and in the loops.
	 */
	private volatile Boolean cancelRequest = false;
	private Exception exception;

	public int getUpdateStage() {
		return updateStage;
	}

	public Boolean getSuccess() {
		return isSuccess;
	}

	public Boolean getCancelRequest() {
		return cancelRequest;
	}

	public Exception getException() {
		return exception;
	}

	public UpdateThread(UpdateProgressDialog dialog) {
		this.dialog = dialog;
		updateStage = UpdateUtility.UPDATE_STAGE_1;
		isSuccess = false;
		cancelRequest = false;
	}

	/**
	 * Also raises the utility's static flag, so a read or download already in progress stops at
	 * its next buffer or line.
	 */
	public void setCancel() {
		this.cancelRequest = true;
		UpdateUtility.setCancel();
	}

	@Override
	public void run() {
		try {
			// Step 1.
			this.updateStage = UpdateUtility.UPDATE_STAGE_1;
			preparationUpdate();
			if (!cancelRequest) {

				// Step 2.
				this.updateStage = UpdateUtility.UPDATE_STAGE_2;
				confirmUpdateInfo();
			}
			if (!cancelRequest) {

				// Step 3.
				this.updateStage = UpdateUtility.UPDATE_STAGE_3;
				downloadUpdateFile();
				// The script is saved in the parent work folder, beside the downloaded tree and
				// the backup folder, not inside the tree.
				UpdateUtility.downloadUpdateBat(Paths.get(tempParentdirectory, "update.bat").toString());
			}
			if (!cancelRequest) {

				// Step 4.
				this.updateStage = UpdateUtility.UPDATE_STAGE_4;
				backupFile();

				// Success
				this.isSuccess = true;
			}
			if (!cancelRequest) {

				// Step 5.
				this.updateStage = UpdateUtility.UPDATE_STAGE_5;

				// Launch update batch
				ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", "start",
						Paths.get(tempParentdirectory, "update.bat").toString(),
						ManagementFactory.getRuntimeMXBean().getName().split("@")[0], tempDirectory,
						current.toString(), backupDirectory, tempParentdirectory);
				// The script receives the text before "@" in the runtime name (for "1234@host",
				// "1234"; on common JVMs this is the process id), then the download tree, the
				// install folder, the backup folder and the work folder. The thread does not wait
				// for the script to finish.
				builder.start();

			} else {

				// Step 6.
				this.updateStage = UpdateUtility.UPDATE_STAGE_6;
				this.isSuccess = false;
				// Removes partial downloads and any backup made before the cancel.
				delete(new File(tempParentdirectory));
			}

		} catch (IOException e) {
			this.exception = e;
			// updateStage is left at the stage that failed, so the caller can tell where the
			// IOException happened.
			delete(new File(tempParentdirectory));

		} finally {
			dialog.updateCallback();
		}
	}

	private Path current;
	private String currentName;
	private String tempDirectory;
	private String tempParentdirectory;
	private String backupDirectory;

	private void preparationUpdate() {
		// The working directory is treated as the installed application folder that gets updated
		// and backed up.
		current = Paths.get(System.getProperty("user.dir"));
		currentName = new File(current.toString()).getName();

		// Example: with tmpdir C:\Temp and install folder C:\Apps\ide, the work folder is a fixed
		// folder under C:\Temp, downloads go to its "ide" subfolder and backups to "ide_Backup".
		tempParentdirectory = Paths.get(System.getProperty("java.io.tmpdir"), "AcmeTools").toString();
		tempDirectory = Paths.get(System.getProperty("java.io.tmpdir"), "AcmeTools", currentName).toString();
		backupDirectory = Paths.get(System.getProperty("java.io.tmpdir"), "AcmeTools", currentName + "_Backup")
				.toString();

		// Clearing first means the work area holds only files from this run.
		delete(new File(tempParentdirectory));
	}

	/**
	 * Deletes depth-first, because File.delete does not remove a directory that still has
	 * children; failed deletes are ignored.
	 */
	private void delete(File delete) {
		if (delete.exists()) {
			if (delete.isFile()) {
				delete.delete();

			} else if (delete.isDirectory()) {
				File fileList[] = delete.listFiles();

				for (File file : fileList) {
					delete(file);
				}
				delete.delete();
			}
		}
	}

	private LocalDateTime localTime;
	private HashMap<String, String> updateFileMap;

	private void confirmUpdateInfo() throws FileNotFoundException, IOException {
		// If the running version is not in the server list, localTime is null and the file list
		// then includes every file.
		localTime = UpdateUtility.getVersionInfo(Base.getVersionName());
		updateFileMap = UpdateUtility.getUpdateFileInfo(localTime);
	}

	private void downloadUpdateFile() throws IOException {
		// Keys are server paths beginning with "/", joined under tempDirectory. HashMap order is
		// unspecified, so a file can come before its directory entry; that is why each file
		// creates its own parent folders.
		for (Map.Entry<String, String> entry : updateFileMap.entrySet()) {
			File download = Paths.get(tempDirectory, entry.getKey()).toFile();

			if (entry.getValue().equals(UpdateUtility.FILE_TYPE_DIRECTORY)) {
				download.mkdirs();
			} else {
				download.getParentFile().mkdirs();
				UpdateUtility.downloadFile(download.getPath(), entry.getKey());
			}
			if (cancelRequest) {
				break;
			}
		}
	}

	private void backupFile() throws IOException {
		for (Map.Entry<String, String> entry : updateFileMap.entrySet()) {
			// This local variable shadows the field of the same name, which is reached through
			// this.current.
			File current = Paths.get(this.current.toString(), entry.getKey()).toFile();
			// Files that do not yet exist locally are new and need no backup; directory entries
			// only create folders in the backup.
			if (current.exists()) {
				File backup = Paths.get(backupDirectory, entry.getKey()).toFile();
				if (!backup.getParentFile().exists()) {
					backup.getParentFile().mkdirs();
				}
				if (current.isFile()) {
					try (FileChannel inputChannel = new FileInputStream(current.getPath()).getChannel();
							FileChannel outputChannel = new FileOutputStream(backup.getPath()).getChannel()) {
						// Copies the whole file in one channel transfer, overwriting any earlier
						// backup at that path.
						inputChannel.transferTo(0, inputChannel.size(), outputChannel);
					}
				}
			}
			if (cancelRequest) {
				break;
			}
		}
	}
}
