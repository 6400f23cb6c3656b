/*
 * Hands out handles that pair a partial CPU wake lock with a full Wi-Fi lock, each under a tag no
 * other open handle may share. One instance, built at class initialization, tracks the tags in
 * use: acquire claims a tag and close on the handle frees it. Between those calls a handle can
 * take and drop its locks repeatedly.
 */
package app.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.nexusromania.nexusapp.NexusApp;

import java.util.HashSet;

public class WakeLockManager {
	private static final WakeLockManager instance = new WakeLockManager();

	private final PowerManager powerManager;
	private final WifiManager wifiManager;
	private final HashSet tags;
	private final String processTag;

	private static WakeLockManager getInstance() {
		return instance;
	}

	public static WakeLockHandle acquire(String tag) {
		return getInstance().newHandle(tag);
	}

	private WakeLockManager() {
		tags = new HashSet();
		powerManager = (PowerManager) NexusApp.getAppContext().getSystemService(Context.POWER_SERVICE);
		wifiManager  = (WifiManager)  NexusApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		processTag = NexusApp.getAppLabel();
	}

	/**
	 * Synchronized with releaseTag so the check and the add happen as one step; a duplicate tag
	 * throws before any lock is created. Only the wake lock's tag gets the app label as prefix.
	 */
	private synchronized WakeLockHandle newHandle(String tag) {
		if (tags.contains(tag)) {
			throw new RuntimeException("Conflicting tag: " + tag);
		}

		WakeLockHandle handle = new WakeLockHandle(
				tag,
				powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, processTag + ":" + tag),
				wifiManager .createWifiLock(WifiManager.WIFI_MODE_FULL    , tag)
		);

		tags.add(tag);

		return handle;
	}

	private synchronized void releaseTag(String tag) {
		tags.remove(tag);
	}

	public class WakeLockHandle {
		private PowerManager.WakeLock wakeLock;
		private WifiManager.WifiLock wifiLock;
		private String tag;

		private WakeLockHandle(String tag, PowerManager.WakeLock wakeLock, WifiManager.WifiLock wifiLock) {
			this.tag = tag;
			this.wakeLock = wakeLock;
			this.wifiLock = wifiLock;
			// Not reference counted, so releasing a wake lock that has timed out does not throw.
			this.wakeLock.setReferenceCounted(false);
		}

		public void acquireLocks() {
			// The wake lock drops itself after four minutes; the Wi-Fi lock has no timeout and
			// stays held until released.
			wakeLock.acquire(4 * DateUtils.MINUTE_IN_MILLIS);
			wifiLock.acquire();
		}

		/**
		 * Frees the tag for reuse and clears the fields, so any later call on this handle throws
		 * NullPointerException.
		 */
		public void close() {
			if (isHeld()) {
				releaseLocks();
			}

			getInstance().releaseTag(tag);

			tag = null;
			wifiLock = null;
			wakeLock = null;
		}

		public boolean isHeld() {
			// The Wi-Fi lock counts too: it stays held after the wake lock has timed out.
			return wakeLock.isHeld() || wifiLock.isHeld();
		}

		public void releaseLocks() {
			wakeLock.release();
			wifiLock.release();
		}
	}
}
