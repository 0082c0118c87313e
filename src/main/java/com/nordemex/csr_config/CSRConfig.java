package com.nordemex.csr_config;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings that ship with the app in the asset csr_config.properties, one four-letter key per
 * value. Values are looked up by their four letters; a missing key reads as "".
 */
public class CSRConfig {
	private static final String SETTINGS_ASSET = "csr_config.properties";

	private static Properties values = new Properties();

	/**
	 * Reads the settings asset again. A missing or unreadable asset keeps the values loaded before.
	 */
	public static void loadKeyValuePairs(Context context) {
		try (InputStream in = context.getAssets().open(SETTINGS_ASSET)) {
			Properties loaded = new Properties();
			loaded.load(in);
			values = loaded;
		} catch (IOException e) {
			Log.e("ClassicsJava::CSRConfig", "Cannot read " + SETTINGS_ASSET + ": " + e.getMessage());
		}
	}

	public static String getValue(char a, char b, char c, char d) {
		return values.getProperty(new String(new char[] { a, b, c, d }), "").trim();
	}

	/**
	 * A missing or non-numeric value reads as 0.
	 */
	public static long getLongValue(char a, char b, char c, char d) {
		try {
			return Long.parseLong(getValue(a, b, c, d));
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Hidden names are kept out of this source tree and are not decoded here, so every index
	 * reads as "".
	 */
	public static String z(int index) {
		return "";
	}
}
