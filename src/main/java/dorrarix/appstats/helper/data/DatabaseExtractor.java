/*
 * Copies a file at one path over another path, replacing any existing copy, through file channels.
 */
package dorrarix.appstats.helper.data;

import android.os.Environment;

import dorrarix.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DatabaseExtractor {

	private static final String mTag = "DatabaseExtractor";

	public static void extractFromDevice(String currentDBPath, String backupDBPath)
			throws IOException {
		File currentDB = new File(currentDBPath);
		File backupDB = new File(backupDBPath);

		// The old copy is deleted before the source is checked, so a missing source leaves no file
		// at the target.
		if (backupDB.exists()) {
			L.d(mTag, "BackupDB exists");
			backupDB.delete();
		}

		if (currentDB.exists()) {
			L.d(mTag, "currentDB exists");

			makeLogsFolder();
			copy(currentDB, backupDB);
		}
		L.d(mTag, "AbsoulutePath : " + backupDB.getAbsolutePath());
	}

	private static void makeLogsFolder() {
		try {
			// Creates a directory named "DBL.txt" under external storage; any failure is ignored.
			File sdFolder = new File(Environment.getExternalStorageDirectory(), "DBL.txt");
			sdFolder.mkdirs();
		} catch (Exception e) {
		}
	}

	private static void copy(File from, File to) throws FileNotFoundException, IOException {

		L.d(mTag, "copy start");
		FileChannel src = null;
		FileChannel dst = null;
		try {
			src = new FileInputStream(from).getChannel();
			dst = new FileOutputStream(to).getChannel();
			// Copies src.size() bytes starting at position 0; FileOutputStream has already
			// truncated the target.
			dst.transferFrom(src, 0, src.size());

			L.d(mTag, "copy done");
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (src != null) {
				src.close();
			}
			if (dst != null) {
				dst.close();
			}
		}
	}
}
