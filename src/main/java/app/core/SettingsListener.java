/*
 * Receives setting changes; a non-null Handler makes them arrive on its thread.
 */
package app.core;

import android.os.Handler;

import org.json.JSONObject;

public interface SettingsListener {
    void onSettingChanged(JSONObject changed);

    Handler getMainThread();
}
