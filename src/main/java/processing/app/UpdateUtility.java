/*
 * Static helpers that talk to an update server over HTTP and keep shared state in static fields.
 * checkUpdate reads the IDE version list, decides whether a newer version exists and records the
 * server root folder. getVersionInfo, getUpdateFileInfo, downloadUpdateBat and downloadFile build
 * their URLs from that root, so checkUpdate must run first. getUpdateFileInfo resets the byte
 * counters that download advances and getProgress reports. Each public operation clears the shared
 * cancel flag before starting, and setCancel raises it; loops poll it and stop early, leaving
 * partial results.
 */
package processing.app;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class UpdateUtility {

	private final static String JSON_KEY_WIN = "win";
	private final static String JSON_KEY_VER = "ver";
	private final static String JSON_KEY_ROOT = "root";
	private final static String JSON_KEY_STRUCTURE = "structure";
	private final static String JSON_KEY_PATH = "path";
	private final static String JSON_KEY_NAME = "name";
	private final static String JSON_KEY_TYPE = "type";
	private final static String JSON_KEY_TIME = "time";
	private final static String JSON_KEY_SIZE = "size";

	/**
	 * Values of the "type" field in the file list; UpdateThread compares map values against
	 * FILE_TYPE_DIRECTORY.
	 */
	public static final String FILE_TYPE_DIRECTORY = "1";
	public static final String FILE_TYPE_FILE = "2";

	/**
	 * URLs are built as base + root + one of the paths below; file downloads also insert
	 * PATH_BASE_DIRECTORY before the file path.
	 */
	private final static String PATH_BASE = "https://updates.example/ide4gr";
	private final static String PATH_BASE_DIRECTORY = "/ide4gr";
	private final static String PATH_IDE_VERSION_INFO = "/ide_version.json";
	private final static String PATH_VERSION_INFO = "/ver_info.json";
	private final static String PATH_FILE_INFO = "/file_info.json";
	private final static String PATH_UPDATE_BAT = "/update.bat";

	/**
	 * Milliseconds, used for both connect and read timeouts.
	 */
	private final static int CONNECTION_TIMEOUT = 10000;

	/**
	 * Stage codes 0 to 5, stored by UpdateThread.run as it moves through its steps.
	 */
	public final static int UPDATE_STAGE_1 = 0;
	public final static int UPDATE_STAGE_2 = 1;
	public final static int UPDATE_STAGE_3 = 2;
	public final static int UPDATE_STAGE_4 = 3;
	public final static int UPDATE_STAGE_5 = 4;
	public final static int UPDATE_STAGE_6 = 5;

	public static int getProgress() {
		// Percentage of the selected files' total bytes received so far; for example 512 of 2048
		// bytes gives 25.
		return (int) Math.round((downloadSize / totalSize) * 100.);
	}

	public static String getDownloadFileName() {
		return downloadFileName;
	}

	/**
	 * Server folder for the newest version, set only by checkUpdate.
	 */
	private static String root;
	private static double totalSize;
	private static double downloadSize;
	private static String downloadFileName;
	private static volatile Boolean cancelRequest = false;

	private static int[] getVersion(String currentVer) {
		int[] currentInt = { 0, 0, 0 };
		String[] currentStr = currentVer.split("\\.", 0);

		for (int index = 0; index < currentInt.length && index < currentStr.length; index++) {
			currentInt[index] = Integer.parseInt(currentStr[index]);
		}
		return currentInt;
	}

	/**
	 * True only when toVer is strictly newer, comparing major, then minor, then patch: {1,2,3}
	 * against {1,3,0} is true; equal versions give false.
	 */
	private static Boolean compareVersion(int[] currentVer, int[] toVer) {
		Boolean isUpdate = false;

		if ((currentVer[0] < toVer[0]) || ((currentVer[0] == toVer[0]) && (currentVer[1] < toVer[1]))
				|| ((currentVer[0] == toVer[0]) && (currentVer[1] == toVer[1]) && (currentVer[2] < toVer[2]))) {
			isUpdate = true;
		}
		return isUpdate;
	}

	/**
	 * Joins the response lines without line breaks; a response that is not a stream yields an
	 * empty string, and a cancel returns whatever was read so far.
	 */
	private static String getString(String urlStr) throws IOException {
		StringBuilder responseData = new StringBuilder();

		URL url = new URL(urlStr);
		URLConnection connection = url.openConnection();
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		connection.setConnectTimeout(CONNECTION_TIMEOUT);

		Object content = connection.getContent();

		if (content instanceof InputStream) {
			String line = "";

			try (BufferedReader br = new BufferedReader(new InputStreamReader((InputStream) content))) {
				while ((line = br.readLine()) != null) {
					if (cancelRequest) {
						break;
					}
					responseData.append(line);
				}
			}
		}
		return responseData.toString();
	}

	/**
	 * Returns the "win" array of the first structure entry that has one, or null if none is found
	 * or a cancel interrupts the search.
	 */
	private static JSONArray getWinVersionInfo(String rawJson) {
		JSONArray winInformation = null;

		JSONObject jsonObject = JSONObject.fromObject(rawJson);

		if (jsonObject.containsKey(JSON_KEY_STRUCTURE)) {
			JSONArray jsonArray = jsonObject.getJSONArray(JSON_KEY_STRUCTURE);

			for (Object object : jsonArray) {
				if (cancelRequest) {
					break;
				}
				JSONObject jsonVersionObject = (JSONObject) object;

				if (jsonVersionObject.containsKey(JSON_KEY_WIN)) {
					winInformation = jsonVersionObject.getJSONArray(JSON_KEY_WIN);
					break;
				}
			}
		}
		return winInformation;
	}

	/**
	 * Copies the response to fos in 2048-byte chunks and adds each chunk's size to downloadSize; a
	 * cancel leaves a truncated file.
	 */
	private static void download(URL url, FileOutputStream fos) throws IOException {
		byte[] buffer = new byte[2048];
		int readByte = 0;

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setRequestMethod("GET");

		try (BufferedInputStream bis = new BufferedInputStream(connection.getInputStream())) {
			while ((readByte = bis.read(buffer)) != -1) {
				if (cancelRequest) {
					break;
				}
				fos.write(buffer, 0, readByte);
				downloadSize += readByte;
			}
		}
	}

	public static void setCancel() {
		cancelRequest = true;
	}

	public static Boolean checkUpdate() throws IOException {
		Boolean isUpdate = false;
		cancelRequest = false;

		String rawJson = getString(PATH_BASE + PATH_IDE_VERSION_INFO);

		if (rawJson != null && 0 < rawJson.length()) {
			JSONArray winInformation = getWinVersionInfo(rawJson);

			if (winInformation != null) {
				// Entries are taken in order: each newer "ver" entry sets isUpdate, and the first
				// entry that is not newer ends the loop. A "root" entry is therefore recorded only
				// if it comes before that point.
				for (Object object : winInformation) {
					if (cancelRequest) {
						break;
					}
					JSONObject jsonVersionObject = (JSONObject) object;

					if (jsonVersionObject.containsKey(JSON_KEY_VER)) {
						int[] currentVer = getVersion(Base.getVersionName());
						int[] toVer = getVersion(jsonVersionObject.getString(JSON_KEY_VER));

						if (compareVersion(currentVer, toVer)) {
							isUpdate = true;
						} else {
							break;
						}

					} else if (jsonVersionObject.containsKey(JSON_KEY_ROOT)) {
						root = jsonVersionObject.getString(JSON_KEY_ROOT);
					}
				}
			}
		}
		return isUpdate;
	}

	public static LocalDateTime getVersionInfo(String currentVer) throws FileNotFoundException, IOException {
		LocalDateTime localTime = null;
		cancelRequest = false;

		// Uses the root recorded by checkUpdate; without it the URL contains the text "null".
		String rawJson = getString(PATH_BASE + root + PATH_VERSION_INFO);

		if (rawJson != null && 0 < rawJson.length()) {
			JSONObject jsonObject = JSONObject.fromObject(rawJson);

			if (jsonObject.containsKey(JSON_KEY_STRUCTURE)) {
				JSONArray jsonArray = jsonObject.getJSONArray(JSON_KEY_STRUCTURE);

				for (Object object : jsonArray) {
					if (cancelRequest) {
						break;
					}
					JSONObject jsonVersionObject = (JSONObject) object;

					if (jsonVersionObject.containsKey(JSON_KEY_VER)) {
						int[] currentInt = getVersion(currentVer);
						int[] jsonInt = getVersion(jsonVersionObject.getString(JSON_KEY_VER));

						// Versions match on all three parts, so "1.2" matches "1.2.0".
						if (Arrays.equals(currentInt, jsonInt)) {
							localTime = LocalDateTime.parse(jsonVersionObject.getString(JSON_KEY_TIME),
									DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
							break;
						}
					}
				}
			}
		}
		// Null when the response is empty, no entry matches, or the search was cancelled.
		return localTime;
	}

	public static HashMap<String, String> getUpdateFileInfo(LocalDateTime localTime)
			throws FileNotFoundException, IOException {
		HashMap<String, String> updateFileMap = new HashMap<String, String>();
		// Resetting here starts a new progress count for the download stage.
		totalSize = 0;
		downloadSize = 0;
		downloadFileName = "";
		cancelRequest = false;

		String rawJson = getString(PATH_BASE + root + PATH_FILE_INFO);

		if (rawJson != null && 0 < rawJson.length()) {
			DateTimeFormatter parser = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
			JSONObject jsonObject = JSONObject.fromObject(rawJson);

			if (jsonObject.containsKey(JSON_KEY_STRUCTURE)) {
				JSONArray jsonArray = jsonObject.getJSONArray(JSON_KEY_STRUCTURE);

				for (Object object : jsonArray) {
					if (cancelRequest) {
						break;
					}
					JSONObject jsonVersionObject = (JSONObject) object;

					// Directory entries are always included, whatever their time.
					if (jsonVersionObject.getString(JSON_KEY_TYPE).equals(FILE_TYPE_DIRECTORY)) {
						// Joins path and name with exactly one slash: path "/" with name "lib"
						// gives "/lib", and path "/lib" with name "a.jar" gives "/lib/a.jar".
						String filePath = jsonVersionObject.getString(JSON_KEY_PATH).equals("/")
								? jsonVersionObject.getString(JSON_KEY_PATH) + jsonVersionObject.getString(JSON_KEY_NAME)
								: jsonVersionObject.getString(JSON_KEY_PATH) + "/"
										+ jsonVersionObject.getString(JSON_KEY_NAME);

						updateFileMap.put(filePath, FILE_TYPE_DIRECTORY);

					} else if (jsonVersionObject.getString(JSON_KEY_TYPE).equals(FILE_TYPE_FILE)) {
						LocalDateTime fileTime = LocalDateTime.parse(jsonVersionObject.getString(JSON_KEY_TIME),
								parser);

						// A file is chosen only when it is strictly newer than the running build's
						// time, or when that time is unknown; an equal time excludes it.
						if (localTime == null || fileTime.isAfter(localTime)) {
							String filePath = jsonVersionObject.getString(JSON_KEY_PATH).equals("/")
									? jsonVersionObject.getString(JSON_KEY_PATH)
											+ jsonVersionObject.getString(JSON_KEY_NAME)
									: jsonVersionObject.getString(JSON_KEY_PATH) + "/"
											+ jsonVersionObject.getString(JSON_KEY_NAME);

							updateFileMap.put(filePath, FILE_TYPE_FILE);
							// Only chosen files count toward the total, so progress measures the
							// update set rather than the whole server tree.
							totalSize += Long.parseLong(jsonVersionObject.getString(JSON_KEY_SIZE));
						}
					}
				}
			}
		}
		return updateFileMap;
	}

	public static void downloadUpdateBat(String downloadPath) throws IOException {
		cancelRequest = false;
		// The target file is created or emptied before connecting, so a failed connection leaves
		// an empty file.
		try (FileOutputStream fos = new FileOutputStream(new File(downloadPath))) {
			URL url = new URL(PATH_BASE + root + PATH_UPDATE_BAT);
			download(url, fos);
		}
	}

	public static void downloadFile(String downloadPath, String updatePath) throws IOException {
		cancelRequest = false;
		try (FileOutputStream fos = new FileOutputStream(new File(downloadPath))) {
			// Exposed through getDownloadFileName so progress can show the current file.
			downloadFileName = new File(downloadPath).getName();
			// Only spaces are escaped: "/lib/my file.jar" becomes "/lib/my%20file.jar" after the
			// base, root and directory prefix.
			URL url = new URL((PATH_BASE + root + PATH_BASE_DIRECTORY + updatePath).replace(" ", "%20"));
			download(url, fos);
		}
	}

	public static String getSeparator() {
		// Platform line separator taken from the system property, for callers building multi-line
		// text.
		return System.getProperty("line.separator");
	}
}
