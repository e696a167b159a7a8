/*
 * Loads the app's native shared libraries at startup and keeps the context it was given. The
 * loader checks the API level and NEON support through VersionManager before loading. A second
 * helper copies a single library out of the installed APK into the app's data directory and loads
 * it by absolute path.
 */
package com.jalvatra.jni;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.jalvatra.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import unique.packagename.VippieApplication;
import unique.packagename.util.VersionManager;

/**
 * Class responsible for loading of the required native shared libraries.
 * 
 */

public class NativeLibrariesLoader {

	private static final String WEBRTC_LIB_NAME = "libjingle_peerconnection_so";
	private static final String PJSIP_LIB_NAME = "pjsip";
	private static final String STL_LIB_NAME = "stlport_shared";
	private static final String ARM_v7_ABI = "armeabi-v7a";
	private static final String ARM_5TE_ABI = "armeabi";

	/**
	 * Set by loadLibraries; getApplicationContext returns null until that call.
	 */
	static Context sContext;

	/**
	 * Entry-point.
	 * 
	 * @param context {@link Context} kept as the application context
	 */
	public static void loadLibraries(Context context) {
		sContext = context;
		Log.d("NativeLibrariesLoader: loadLibraries()");
		// Only API level 9 or higher with NEON takes the armeabi-v7a branch; an exception there
		// retries with armeabi.
		if (VersionManager.getApiLevel() >= 9 && VersionManager.getCpuInfo().neon) {
			try {
				loadSharedLibraries(ARM_v7_ABI);
				Log.d("NativeLibrariesLoader: arm-v7a libraries loaded, NEON supported.");
			} catch (Exception e) {
				Log.d("NativeLibrariesLoader: arm-v7a library was unable to load. Forced loading arm-v5te libraries");
				loadSharedLibraries(ARM_5TE_ABI);
			}
		} else {
			loadSharedLibraries(ARM_5TE_ABI);
			Log.d("NativeLibrariesLoader: API level < 9 or NEON not supported! arm-v5te libraries loaded");
		}
	}

	static void loadSharedLibraries(String requestedDirectory) {
		try {
		// order by other lib dependencies
		System.loadLibrary(STL_LIB_NAME);
		System.loadLibrary("jni_helpers");
		System.loadLibrary(PJSIP_LIB_NAME);
		} catch (UnsatisfiedLinkError e) {
			// A missing library is logged as a warning instead of thrown, and the loads after the
			// failing one in this block are skipped.
			Log.w("NativeLibrariesLoader: native libraries absent: " + e);
		}
	}

	public static Object getApplicationContext() {
		return sContext;
	}

	public static void loadSharedLibrary(String libName, String baseDir) {
		try {
			Context cnx = VippieApplication.getContext();
			PackageInfo pi = cnx.getPackageManager().getPackageInfo(cnx.getPackageName(),
					0);
			// Copies the APK entry lib/<baseDir>/<libName> into the data directory, because
			// System.load needs a file path.
			String targetPath = pi.applicationInfo.dataDir + "/" + libName;
			ZipFile myZipFile;
			try {
				myZipFile = new ZipFile(pi.applicationInfo.sourceDir);
			} catch (Exception e) {
				Log.e(e);
				// If the APK cannot be opened as a zip, nothing is copied or loaded.
				return;
			}
			InputStream zipStream = myZipFile.getInputStream(myZipFile
					.getEntry("lib/" + baseDir + "/" + libName));
			OutputStream out = new FileOutputStream(targetPath);
			byte[] buf = new byte[8092];
			int len;
			// Copies in 8092-byte chunks until read returns 0 or -1.
			while ((len = zipStream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			zipStream.close();
			myZipFile.close();
			System.load(targetPath);
		} catch (Exception e) {
			// Exceptions from the package lookup, the copy or the load are logged, not rethrown.
			Log.e(e);
		}
	}
}
