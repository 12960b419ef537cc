/*
 * Gives storage facts for the app: whether external storage is mounted, the private files
 * directory, and free space under a directory.
 */
package com.evsanor.pressreader.android.core;

import android.os.Environment;
import android.os.StatFs;

import com.evsanor.pressreader.android.AppContext;

import java.io.File;

public final class StorageUtils {
	private StorageUtils() {}

	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getInternalStorage() {
		return AppContext.instance.getFilesDir();
	}

	public static long getAvailableBytes(File dir) {
		// StatFs counts the blocks available to the app times the block size. DeviceTest's 12,900
		// blocks of 4,096 bytes give 52,838,400 bytes.
		return new StatFs(dir.getPath()).getAvailableBytes();
	}
}
