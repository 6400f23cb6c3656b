/*
 * Keeps two string-valued JSON maps in one eagerly built instance: settings, saved to the private
 * file setup.json, and a cache, saved to setup-cache.json in the cache directory. Both are loaded
 * once, with a missing or unreadable file giving an empty map, and each real change rewrites the
 * whole file under that map's own lock. Setting changes are then reported to registered listeners
 * outside the lock, while cache changes notify no one.
 */
package app.core;

import android.content.Context;
import android.os.Handler;

import com.nexusromania.nexusapp.NexusApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * Built during class initialization, so the first use of the class reads both files on the
	 * calling thread.
	 */
	private static final JsonUtil instance = new JsonUtil();

	private final Object setupLock = new Object();
	private final JSONObject setup;

	private final File cacheDir;
	private final File cacheFile;
	private final Object cacheLock = new Object();
	private final JSONObject cache;

	private final Object listenerLock = new Object();
	private final ArrayList listeners = new ArrayList();

	/**
	 * Overwrites the whole file; a failure is only printed, so the caller cannot tell whether the
	 * write landed.
	 */
	public static void writeJsonFile(Context context, String fileName, JSONObject obj) {
		try (FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			final String data = obj.toString();

			outputStream.write(data.getBytes(StandardCharsets.UTF_8));
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file yields an empty object; other failures are handled by readJsonStream.
	 */
	public static JSONObject readJsonFile(Context context, String fileName) {
		final FileInputStream inputStream;

		try {
			inputStream = context.openFileInput(fileName);
		} catch (FileNotFoundException e) {
			return new JSONObject();
		}

		return readJsonStream(inputStream, fileName);
	}

	/**
	 * Closes the stream in all cases; any failure, including an empty file, which is not valid
	 * JSON, is logged and yields an empty object.
	 */
	public static JSONObject readJsonStream(FileInputStream stream, String fileType) {
		try (stream) {
			byte[] inputBuffer = new byte[(int) stream.getChannel().size()];
			int length = stream.read(inputBuffer);

			return new JSONObject(new String(inputBuffer, 0, length, StandardCharsets.UTF_8));
		} catch (Exception e) {
			RemoteLogger.getInstance().debug("Could not read " + fileType + ": " + e);
			return new JSONObject();
		}
	}

	private JsonUtil() {
		final Context context = NexusApp.getAppContext();
		setup = readJsonFile(context, "setup.json");

		cacheDir = context.getCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		cacheFile = new File(cacheDir, "setup-cache.json");
		final JSONObject fileCache;

		try {
			fileCache = readJsonStream(new FileInputStream(cacheFile), "cache");
		} catch (FileNotFoundException e) {
			cache = new JSONObject();
			return;
		}

		cache = fileCache;
	}

	private void addListener(SettingsListener listener) {
		synchronized (listenerLock) {
			listeners.add(listener);
		}
	}

	/**
	 * The list keeps duplicates, so a listener registered twice is notified twice.
	 */
	public static void addSettingsListener(SettingsListener listener) {
		JsonUtil.getInstance().addListener(listener);
	}

	private void removeListener(SettingsListener listener) {
		synchronized (listenerLock) {
			listeners.remove(listener);
		}
	}

	public static void removeSettingsListener(SettingsListener listener) {
		getInstance().removeListener(listener);
	}

	private void notifyListeners(JSONObject changed, SettingsListener modifier) {
		// The listener that made the change is skipped, so it is not told about its own write. A copy
		// taken under the lock is walked, so a listener may join or leave meanwhile, even from its callback.
		final ArrayList<SettingsListener> current;
		synchronized (listenerLock) {
			current = new ArrayList<SettingsListener>(listeners);
		}
		for (final SettingsListener listener : current) {
			if (listener == modifier) {
				continue;
			}

			// With no Handler the callback runs at once on the thread that made the change;
			// otherwise it is posted and runs later on the Handler's thread.
			Handler handler = listener.getMainThread();

			if (handler == null) {
				listener.onSettingChanged(changed);
				continue;
			}

			handler.post(() -> notifyListener(listener, changed));
		}
	}

	private static void notifyListener(SettingsListener listener, JSONObject changed) {
		listener.onSettingChanged(changed);
	}

	private void saveSetup() {
		writeJsonFile(NexusApp.getAppContext(), "setup.json", setup);
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean areEqual(String a, String b) {
		return (a == null && b == null) || (a != null && a.equals(b));
	}

	public static boolean differs(String a, String b) {
		return !areEqual(a, b);
	}

	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * isNull is true for a missing key and for JSON null alike; any other value is turned into its
	 * string form, so 5 becomes "5".
	 */
	public static String optStringOrNull(JSONObject obj, String key) {
		return obj.isNull(key) ? null : obj.optString(key);
	}

	public static void putNullable(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static JsonUtil getInstance() {
		return instance;
	}

	/**
	 * A null value removes the key rather than storing JSON null; readers see null either way.
	 */
	private void setSetupValue(String key, String value) {
		if (value == null) {
			setup.remove(key);
		} else {
			putNullable(setup, key, value);
		}
	}

	public String getSetting(String key) {
		synchronized (setupLock) {
			return optStringOrNull(setup, key);
		}
	}

	/**
	 * Keys absent or null in setup are left out; if reading a key throws, the keys gathered so far
	 * are returned.
	 */
	public JSONObject getSettings(JSONArray keys) {
		final JSONObject settings = new JSONObject();

		synchronized (setupLock) {
			try {
				for (int i = 0; i < keys.length(); ++i) {
					final String key = keys.getString(i);
					final String value = optStringOrNull(setup, key);

					if (value == null) {
						continue;
					}

					settings.put(key, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return settings;
	}

	/**
	 * Returns null if setup cannot be formatted.
	 */
	public String formatSetup(int indentSpace) {
		String formatted = null;
		synchronized (setupLock) {
			try {
				formatted = setup.toString(indentSpace);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return formatted;
	}

	public String getCacheValue(String key) {
		synchronized (cacheLock) {
			return optStringOrNull(cache, key);
		}
	}

	public void setSetting(String key, String value) {
		setSettingAndNotify(key, value, null);
	}

	/**
	 * A value equal to the current one, including null over an absent key, causes no write and no
	 * notification. Otherwise every listener but the given one gets a one-key object, such as
	 * {"mode":null} after a removal.
	 */
	public void setSettingAndNotify(String key, String value, SettingsListener listener) {
		synchronized (setupLock) {
			if (areEqual(value, optStringOrNull(setup, key))) {
				return;
			}

			setSetupValue(key, value);

			saveSetup();
		}

		// Built after the lock is released, so direct callbacks do not run while setupLock is
		// held.
		final JSONObject changed = new JSONObject();
		putNullable(changed, key, value);
		notifyListeners(changed, listener);
	}

	public void updateSettings(JSONObject changes) {
		updateSettings(changes, null);
	}

	/**
	 * Values pass through optStringOrNull, so JSON null removes a key. Only keys that really
	 * change are saved, once, and reported together: changes {"a":"1","b":null} against setup
	 * {"a":"1","b":"x"} remove b and report just {"b":null}.
	 */
	public void updateSettings(JSONObject changes, SettingsListener listener) {
		final Iterator<String> keys = changes.keys();
		boolean modified = false;
		final JSONObject applied = new JSONObject();

		synchronized (setupLock) {
			while (keys.hasNext()) {
				final String key = keys.next();
				final String value = optStringOrNull(changes, key);

				if (areEqual(value, optStringOrNull(setup, key))) {
					continue;
				}

				setSetupValue(key, value);
				modified = true;

				putNullable(applied, key, value);
			}

			if (modified) {
				saveSetup();
			}
		}

		if (modified) {
			notifyListeners(applied, listener);
		}
	}

	/**
	 * Follows the same skip-if-equal rule as settings but tells no listener; the file write stays
	 * under cacheLock so concurrent writes reach it one at a time.
	 */
	public void setCacheValue(String key, String value) {
		synchronized (cacheLock) {
			if (areEqual(value, optStringOrNull(cache, key))) {
				return;
			}

			if (value == null) {
				cache.remove(key);
			} else {
				putNullable(cache, key, value);
			}

			try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
				final String data = cache.toString();

				outputStream.write(data.getBytes(StandardCharsets.UTF_8));
				outputStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
