/*
 * Writes a set of files into one zip archive, and turns plain image paths into file URIs.
 */
package unique.packagename.util;

import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	final static int BUFFER = 2048;

	/**
	 * Zips a set of files and saves it under zipPath.
	 * Note: all included files are based on their absolute path on phone.
	 */
	public static void zipfiles(Set<File> files, String zipPath) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipPath);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			// Each entry is named by the file's absolute path, so extracting the archive recreates
			// the device directory layout. Files are copied in 2048-byte chunks through one shared
			// buffer.
			for (File file : files) {
				Log.d(String.format("FileUtils Zipping file: %s into: %s",
						file.getAbsoluteFile(), zipPath));
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(file.getAbsolutePath());
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			out.close();
			Log.d("FileUtils Zipping finished");
		} catch (Exception e) {
			Log.e("FileUtils exception during zipping files", e);
		}

	}
	
	public static String fixImagePath(String path) {
        return !path.startsWith("file://") ? "file://" + path : path;
    }
}
