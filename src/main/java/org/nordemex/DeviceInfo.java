package org.nordemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.UUID;

/**
 * Facts about the device and the app that the portal and metrics services send.
 */
class DeviceInfo {
	static final String PLATFORM_PREFIX = "AND-";
	static final String DEVICE_TYPE_PREFIX = Build.MANUFACTURER;
	static final String DEVICE_TYPE_MODEL = Build.MODEL;
	static final String DEVICE_TYPE_SUFFIX = Build.PRODUCT;
	static final String OS_VERSION = Build.VERSION.RELEASE;

	/**
	 * The folder under which the services keep their files.
	 */
	static String getCacheRootPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	static boolean createDirectory(String path) {
		File folder = new File(path);
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * The app's version name, or "" when it cannot be read.
	 */
	static String getProductVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * An id made once for this installation and kept in the app's preferences.
	 */
	static String getUniqueDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("NmgDeviceInfo", Context.MODE_PRIVATE);
		String id = prefs.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String mac = wifi != null ? wifi.getConnectionInfo().getMacAddress() : null;
		return mac != null ? mac : "";
	}

	static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	static int getScreenHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}
}
