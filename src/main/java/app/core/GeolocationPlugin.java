/*
 * Exposes native device features to page JavaScript through a WebView bridge: location fixes and
 * watches, contact and phone picking, sharing, cached variables and settings, screen orientation
 * and wake level, and lifecycle event callbacks. Methods marked @JavascriptInterface either return
 * a value directly or act on the activity and bridge, and asynchronous results reach the page by
 * evaluating script such as cb({...}). setBridge must run before anything else, because it creates
 * the callback maps and subscribes to navigation and settings changes, and release undoes that.
 * Pending location requests and both callback maps feed syncEventFlags, which keeps the activity's
 * start, stop, back-press and keyboard subscriptions matched to what is currently needed. A page
 * navigation drops page-registered callbacks, location requests and screen and orientation
 * overrides, while callbacks that come from settings survive it.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import badge.BadgeHelper;

import com.nexusromania.nexusapp.NexusApp;

import app.listeners.BackPressHandler;
import app.listeners.BackgroundListener;
import app.listeners.ForegroundListener;
import app.listeners.KeyboardListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import listeners.NavigationListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin is added to the activity as a start, stop, back-press or keyboard listener only while
 * an activeFlags bit calls for it (see setEventFlag), so these interface methods are not always
 * wired.
 */
public class GeolocationPlugin implements KeyboardListener, ForegroundListener,
        NavigationListener, SettingsListener, BackPressHandler, BackgroundListener {

    /**
     * Accepted names for registerEvent and unregisterEvent, and also the settings keys read in
     * setBridge and onSettingChanged; the same name is passed back as the callback's first
     * argument, e.g. fgEventCB('fgEventCB').
     */
    public static final String[] EVENT_NAMES = new String[] {
            "fgEventCB", "bgEventCB", "backEventCB", "kbShowEventCB", "kbHideEventCB"
    };

    /**
     * Bits of activeFlags, one per reason to stay subscribed to an activity event; FLAG_GPS stands
     * for a pending singleRequest or watchRequest.
     */
    private static final int FLAG_GPS = 1;
    private static final int FLAG_EVT_OPEN = 2;
    private static final int FLAG_EVT_BG = 4;
    private static final int FLAG_EVT_CLOSE = 8;
    private static final int FLAG_EVT_KB = 16;

    /**
     * One page request for a position; accuracy 0 means any accuracy is accepted, and maximumAge 0
     * means a cached fix of any age is accepted.
     */
    private static class PositionRequest {
        public static final int CLEAR_ALL = -1;
        public static final int GET_CURRENT_POSITION = 1;
        public static final int WATCH_POSITION = 2;

        public String callback;
        public double accuracy = 0.0;
        public long maximumAge = 0;
        public long timeout = 30 * 1000;
        // a getCurrentPosition request that was still waiting when this one came; it gets the same answer
        public PositionRequest earlier;

        /**
         * Accepts either a JSON object or a bare callback name, e.g.
         * {"callback":"onPos","age":5,"timeout":10} gives maximumAge 5000 and timeout 10000, while
         * "onPos" keeps the defaults of 0, 0 and 30000.
         */
        public PositionRequest(String jsonOrJustCallback) {
            try {
                JSONObject params = new JSONObject(jsonOrJustCallback);

                // Valid JSON without a "callback" key also throws here, so the whole JSON text
                // ends up as the callback name.
                callback = params.getString("callback");
                accuracy = params.optDouble("accuracy", 0.0);
                // The page passes age and timeout in seconds; they are stored in milliseconds to
                // compare with Location.getTime and to schedule the handler.
                maximumAge = params.optLong("age", 0) * 1000;
                timeout = params.optLong("timeout", 30) * 1000;

            } catch (JSONException e) {
                // only callback is provided.

                callback = jsonOrJustCallback;
            }
        }
    }

    protected final String pluginName;

    protected NexusWebView bridge;
    /**
     * Bitmask of FLAG_* values that mirrors which activity subscriptions are currently held; it
     * changes only through setEventFlag.
     */
    private int activeFlags = 0;
    /**
     * Callbacks set by the page through registerEvent; they are cleared on every navigation and
     * win over configCallbacks for the back event.
     */
    private HashMap registeredCallbacks;
    /**
     * Callbacks taken from settings, seeded in setBridge and kept up to date by onSettingChanged;
     * navigation leaves them in place.
     */
    private HashMap configCallbacks;
    /**
     * Time of the last back press handed to JavaScript, used to let only one press per second
     * through.
     */
    private long lastBackPressTime = 0;
    private int bufferCounter = 0;
    /**
     * Strings stashed by index for the page to fetch once through getStringBuffer; both accessors
     * synchronize on this object.
     */
    private final SparseArray stringBuffer = new SparseArray();

    private LocationManager locationManager;
    private PositionRequest singleRequest;
    private PositionRequest watchRequest;
    /**
     * Most recent fix, shared by tryLastKnownLocation, the location listener and deliverPosition,
     * which reads it when its posted task runs.
     */
    private Location lastLocation;
    /**
     * Set only after the permission helper reports a grant, so the first location request of an
     * instance always passes through PermissionHelper.
     */
    private boolean permissionGranted = false;

    /**
     * -1 until keepScreenOn first captures the activity's wake state, which restoreScreenTimeout
     * later reapplies.
     */
    private int originalScreenTimeout = -1;
    /**
     * Level last asked for by keepScreenOn; 0 means no override, which onNavigate checks before
     * restoring.
     */
    private int requestedScreenTimeout = 0;
    /**
     * Null until setOrientation first captures the activity's orientation; onNavigate restores it
     * and resets this to null so the next page captures again.
     */
    private Integer originalOrientation = null;

    public GeolocationPlugin() {
        this("android");
    }

    public GeolocationPlugin(String pluginName) {
        this.pluginName = pluginName;
    }

    /**
     * The contacts load is queued on the bridge only after READ_CONTACTS is granted, so
     * propertiesList is used as the callback passed to queueContactsLoad.
     */
    @JavascriptInterface
    public void exportContacts(String propertiesList) {
        // request the permission if needed, and load them
        new PermissionHelper(this.bridge.activity).withPermission(
                Manifest.permission.READ_CONTACTS,
                () -> deliverExport(propertiesList));
    }

    @JavascriptInterface
    public void shareText(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        Intent chooser = Intent.createChooser(sendIntent, bridge.activity.getString(UiStrings.shareChooserTitle));
        bridge.activity.startActivity(chooser);
    }

    @JavascriptInterface
    public void openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // Any failure to start the activity, such as no app handling the URI scheme, is logged
            // rather than thrown back into the calling script.
            bridge.activity.startActivity(intent);
        } catch (Exception e) {
            RemoteLogger.getInstance().info("Failed to open: " + url);
        }
    }

    @JavascriptInterface
    public void watchPosition(String callback) {
        this.requestLocation(PositionRequest.WATCH_POSITION, callback);
    }

    @JavascriptInterface
    public void getCurrentPosition(String callback) {
        this.requestLocation(PositionRequest.GET_CURRENT_POSITION, callback);
    }

    @JavascriptInterface
    public void clearWatch() {
        // Stops only the watch; a pending getCurrentPosition keeps running, and location updates
        // are removed only if nothing is left pending.
        this.stopLocationUpdates(PositionRequest.WATCH_POSITION);
    }

    @JavascriptInterface
    public String getPhoneLang() {
        return bridge.getPhoneLang();
    }

    /**
     * Takes a JSON array of keys and returns a JSON object of their cached values, e.g. ["a","b"]
     * gives {"a":...,"b":...}; malformed input returns null instead of an object.
     */
    @JavascriptInterface
    public String getVars(String jsonArr) {
        JSONArray keys;
        String currentKey;
        String value;
        JSONObject result = new JSONObject();

        try {
            keys = new JSONArray(jsonArr);

        } catch (JSONException e) {
            return null;
        }

        for (int i = 0; i < keys.length(); i++) {
            currentKey = keys.optString(i);
            // A key with no cached value is still passed to putNullable, with a null value.
            value = JsonUtil.getInstance().getCacheValue(currentKey);
            JsonUtil.putNullable(result, currentKey, value);
        }

        return result.toString();
    }

    @JavascriptInterface
    public boolean setVars(String jsonObj) {
        JSONObject vars;
        try {
            vars = new JSONObject(jsonObj);

        } catch (JSONException e) {
            return false;
        }

        String k;
        Iterator<String> iterator = vars.keys();

        while (iterator.hasNext()) {
            k = iterator.next();
            JsonUtil.getInstance().setCacheValue(k, JsonUtil.optStringOrNull(vars, k));
        }

        return true;
    }

    @JavascriptInterface
    public void setBadge(int badgeCount) {
        BadgeHelper.setCount(bridge.activity, badgeCount);
    }

    @JavascriptInterface
    public void startAppUpdate(String url) {
        bridge.downloadAndInstall(url);
    }

    @JavascriptInterface
    public void emulateBackPressed() {
        // JavaScript interface calls arrive off the UI thread, so the back press is posted to the
        // activity's UI handler.
        bridge.activity.uiHandler.post(bridge.activity::onBackPressed);
    }

    @JavascriptInterface
    public void enableNoNetDialog(boolean activate) {
        bridge.pauseDialogEnabled = activate;
    }

    @JavascriptInterface
    public void setOrientation(int type) {
        // The orientation in force before the first change is kept so type 0 or any unknown type
        // can return to it.
        if (originalOrientation == null)
            originalOrientation = bridge.activity.getRequestedOrientation();

        int target;
        switch (type) {
            case 1:
                target = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            case 2:
                target = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            default:
                // Unboxes the saved Integer, which the check above guarantees is non-null here.
                target = originalOrientation;
                break;
        }

        bridge.activity.setRequestedOrientation(target);
    }

    @JavascriptInterface
    public String getAll() {
        return JsonUtil.getInstance().formatSetup(4);
    }

    /**
     * Takes a JSON array of property names, starts from the stored settings for them, then
     * overlays "ver" with the app version and any other key for which resolveVar returns a value.
     */
    @JavascriptInterface
    public String get(String propsJson) {
        try {
            String key;
            String target;
            JSONArray staticProperties = new JSONArray(propsJson);
            JSONObject props = JsonUtil.getInstance().getSettings(staticProperties);

            for (int i = 0; i < staticProperties.length(); i++) {
                key = staticProperties.getString(i);

                if (key.equals("ver"))
                    target = bridge.getAppVersion();
                else {
                    target = resolveVar(key);
                    // A null from resolveVar leaves the value from getSettings in place.
                    if (target == null)
                        continue;
                }

                props.put(key, target);
            }

            return props.toString();

        } catch (JSONException err) {
            err.printStackTrace();
            return null;
        }
    }

    // extra values for get(); subclasses may override it.
    protected String resolveVar(String key) {
        return null;
    }

    @JavascriptInterface
    public boolean set(String propsJson) {
        try {
            JSONObject changes = new JSONObject(propsJson);

            // Returns true once the text parses as a JSON object; what updateSettings does with
            // the keys is up to JsonUtil.
            JsonUtil.getInstance().updateSettings(changes);
            return true;

        } catch (JSONException err) {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Must run before any other member is used: it creates both callback maps, which the event
     * methods dereference without null checks.
     */
    public void setBridge(NexusWebView host) {
        this.bridge = host;
        registeredCallbacks = new HashMap();
        configCallbacks = new HashMap();
        host.addNavigationListener(this);

        JsonUtil jsonUtil = JsonUtil.getInstance();
        for (String key : EVENT_NAMES) {
            String cb = jsonUtil.getSetting(key);
            // Null or empty stored values are skipped so that an unset key never counts as a
            // registered callback.
            if (!JsonUtil.isNullOrEmpty(cb))
                configCallbacks.put(key, cb);
        }

        JsonUtil.addSettingsListener(this);
        // Subscribes to the activity events needed by the seeded configCallbacks.
        syncEventFlags();
    }

    @Override
    public void onSettingChanged(JSONObject changes) {
        for (String key: EVENT_NAMES) {
            String item = null;

            if (changes.has(key)) {
                if (!changes.isNull(key))
                    item = changes.optString(key);

                if (JsonUtil.isNullOrEmpty(item))
                    configCallbacks.remove(key);
                else
                    configCallbacks.put(key, item);
            }
        }
        syncEventFlags();
    }

    @JavascriptInterface
    public void registerEvent(String eventName, String callbackName) {
        // Unknown event names are ignored silently; a second registration for the same event
        // replaces the earlier callback.
        if (!Arrays.asList(EVENT_NAMES).contains(eventName))
            return;

        registeredCallbacks.put(eventName, callbackName);
        syncEventFlags();
    }

    @JavascriptInterface
    public void unregisterEvent(String eventName) {
        if (!Arrays.asList(EVENT_NAMES).contains(eventName))
            return;

        registeredCallbacks.remove(eventName);
        syncEventFlags();
    }

    @Override
    public boolean handleBackPress() {
        if (registeredCallbacks.containsKey("backEventCB") || configCallbacks.containsKey("backEventCB")) {
            long now = System.currentTimeMillis();

            if (now - lastBackPressTime > 1000) {
                lastBackPressTime = now;

                // A page-registered callback takes precedence over the one from settings; only one
                // of them runs per press.
                if (registeredCallbacks.containsKey("backEventCB"))
                    bridge.runJsWhenReady(registeredCallbacks.get("backEventCB") + "('backEventCB',1)");
                else
                    bridge.runJsWhenReady(configCallbacks.get("backEventCB") + "('backEventCB',1)");

                return true;
            }
        }

        return false;
    }

    @Override
    public int getBackPressPrio() {
        return 200;
    }

    // pick a contact and send it to the JS callback
    @JavascriptInterface
    public void pickContact(String callback) {
        // request the permission if needed, and load them
        new PermissionHelper(this.bridge.activity).withPermission(
                Manifest.permission.READ_CONTACTS,
                () -> deliverContact(callback));
    }

    /**
     * Detaches from navigation and settings, cancels any location work and clears both maps;
     * syncEventFlags after each clear removes the activity subscriptions that depended on them.
     */
    public void release() {
        bridge.removeNavigationListener(this);
        JsonUtil.removeSettingsListener(this);

        if ((activeFlags & FLAG_GPS) == FLAG_GPS)
            stopLocationUpdates(PositionRequest.CLEAR_ALL);

        if (!registeredCallbacks.isEmpty()) {
            registeredCallbacks.clear();
            syncEventFlags();
        }
        if (!configCallbacks.isEmpty()) {
            configCallbacks.clear();
            syncEventFlags();
        }
    }

    /**
     * Configuration callbacks are kept, but everything the previous page set up through this
     * interface is undone before the new page loads.
     */
    @Override
    public void onNavigate(String url, NexusWebView host) {
        // here we can reset all client variables and hooks that come from
        // the previous page.

        clearRegisteredEvents();
        host.clearContactsCache();

        // requestedScreenTimeout is reset first so the restore runs only when the previous page
        // actually asked for a level.
        if (requestedScreenTimeout > 0) {
            requestedScreenTimeout = 0;
            restoreScreenTimeout();
        }

        if (this.originalOrientation != null) {
            host.activity.setRequestedOrientation(this.originalOrientation);
            this.originalOrientation = null;
        }
    }

    @Override
    public void onForeground() {
        // Mode 0 re-registers the location providers for requests that onBackground paused,
        // without creating a new request.
        if ((activeFlags & FLAG_GPS) == FLAG_GPS)
            requestLocation(0, null);

        // Both callbacks run when both exist, the one from settings first.
        if (configCallbacks.containsKey("fgEventCB"))
            bridge.runJsWhenReady(configCallbacks.get("fgEventCB") + "('fgEventCB')");

        if (registeredCallbacks.containsKey("fgEventCB"))
            bridge.runJsWhenReady(registeredCallbacks.get("fgEventCB") + "('fgEventCB')");
    }

    @JavascriptInterface
    public void keepScreenOn(final int level) {
        if (originalScreenTimeout == -1)
            originalScreenTimeout = bridge.activity.getWakeState();

        if (level > 0 && level <= originalScreenTimeout)
            return;

        requestedScreenTimeout = level;
        // The wake state must be changed on the main thread, so the change is posted while the
        // requested level is recorded right away.
        this.bridge.getMainThread().post(() -> applyScreenTimeout(level));
    }

    @Override
    public void onBackground() {
        // Mode 0 only removes provider updates and keeps singleRequest and watchRequest, so
        // FLAG_GPS stays set and onForeground resumes them.
        if ((activeFlags & FLAG_GPS) == FLAG_GPS)
            stopLocationUpdates(0);

        if (configCallbacks.containsKey("bgEventCB"))
            bridge.runJsWhenReady(configCallbacks.get("bgEventCB") + "('bgEventCB')");

        if (registeredCallbacks.containsKey("bgEventCB"))
            bridge.runJsWhenReady(registeredCallbacks.get("bgEventCB") + "('bgEventCB')");
    }

    @Override
    public void onKeyboardVisibility(boolean visible) {
        String key = visible ? "kbShowEventCB" : "kbHideEventCB";

        if (registeredCallbacks.containsKey(key))
            bridge.runJsWhenReady(
                    registeredCallbacks.get(key) + "('" + key + "')");

        if (configCallbacks.containsKey(key))
            bridge.runJsWhenReady(
                    configCallbacks.get(key) + "('" + key + "')");
    }

    @JavascriptInterface
    public void showBatteryOptimizationDialog() {
        String errorString = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

            try {
                bridge.activity.startActivity(i);
            } catch (Exception e) {
                errorString = e.getMessage();
            }

        } else
            errorString = "No battery optimization in old android versions.";

        if (errorString != null)
            bridge.runJsWhenReady("alert(\"" + errorString + "\")");
    }

    /**
     * True when none of the bits in flag were set in originalFlags and at least one is set now,
     * i.e. the first of a group just turned on.
     */
    private boolean isFlagSet(int originalFlags, int flag) {
        return (originalFlags & flag) == 0 && (activeFlags & flag) != 0;
    }

    /**
     * True when some bit in flag was set in originalFlags and none is set now, i.e. the last of a
     * group just turned off.
     */
    private boolean isFlagCleared(int originalFlags, int flag) {
        return (originalFlags & flag) != 0 && (activeFlags & flag) == 0;
    }

    /**
     * Recomputes every flag from the current requests and both callback maps; setEventFlag acts
     * only on transitions, so calling this repeatedly is harmless.
     */
    private void syncEventFlags() {
        setEventFlag(
                FLAG_GPS,
                singleRequest != null || watchRequest != null);

        setEventFlag(
                FLAG_EVT_OPEN,
                configCallbacks.containsKey("fgEventCB") || registeredCallbacks.containsKey("fgEventCB"));

        setEventFlag(
                FLAG_EVT_BG,
                configCallbacks.containsKey("bgEventCB") || registeredCallbacks.containsKey("bgEventCB"));

        setEventFlag(
                FLAG_EVT_CLOSE,
                configCallbacks.containsKey("backEventCB") || registeredCallbacks.containsKey("backEventCB"));

        setEventFlag(
                FLAG_EVT_KB,
                configCallbacks.containsKey("kbShowEventCB") || registeredCallbacks.containsKey("kbShowEventCB") ||
                        configCallbacks.containsKey("kbHideEventCB") || registeredCallbacks.containsKey("kbHideEventCB"));
    }

    /**
     * Start and stop listeners are shared between location and events, e.g. with FLAG_GPS already
     * set, enabling FLAG_EVT_OPEN adds nothing because the group FLAG_GPS|FLAG_EVT_OPEN was
     * already on.
     */
    private void setEventFlag(int flag, boolean enable) {
        int oldFlags = activeFlags;

        if (enable) {
            activeFlags = activeFlags | flag;

            if (isFlagSet(oldFlags, FLAG_GPS | FLAG_EVT_OPEN))
                bridge.activity.addStartListener(this);
            if (isFlagSet(oldFlags, FLAG_GPS | FLAG_EVT_BG))
                bridge.activity.addStopListener(this);
            if (isFlagSet(oldFlags, FLAG_EVT_CLOSE))
                bridge.activity.addBackPressHandler(this);
            if (isFlagSet(oldFlags, FLAG_EVT_KB))
                bridge.activity.addKeyboardListener(this);

        } else {
            // Removal mirrors adding: the start listener goes only when neither FLAG_GPS nor
            // FLAG_EVT_OPEN remains.
            activeFlags = activeFlags & ~flag;

            if (isFlagCleared(oldFlags, FLAG_GPS | FLAG_EVT_OPEN))
                bridge.activity.removeStartListener(this);
            if (isFlagCleared(oldFlags, FLAG_GPS | FLAG_EVT_BG))
                bridge.activity.removeStopListener(this);
            if (isFlagCleared(oldFlags, FLAG_EVT_CLOSE))
                bridge.activity.removeBackPressHandler(this);
            if (isFlagCleared(oldFlags, FLAG_EVT_KB))
                bridge.activity.removeKeyboardListener(this);
        }
    }

    /**
     * Stops every location request and forgets page-registered callbacks, leaving configCallbacks
     * untouched.
     */
    private void clearRegisteredEvents() {
        if ((activeFlags & FLAG_GPS) == FLAG_GPS)
            stopLocationUpdates(PositionRequest.CLEAR_ALL);

        if (!registeredCallbacks.isEmpty()) {
            registeredCallbacks.clear();
            syncEventFlags();
        }
    }

    @JavascriptInterface
    public int hasNet() {
        return bridge.getNetworkState();
    }

    @JavascriptInterface
    public void openLocation(double lat, double lon, String whatToOpen) {
        bridge.openMap(lat, lon, whatToOpen);
    }

    @JavascriptInterface
    public void pickPhone(String callback) {
        bridge.pickPhone(callback);
    }

    @JavascriptInterface
    public void pickEmail(String callback) {
        bridge.pickEmail(callback);
    }

    @JavascriptInterface
    public synchronized String getStringBuffer(int index) {
        String out = (String) stringBuffer.get(index);
        stringBuffer.delete(index);
        return out;
    }

    /**
     * The counter is pre-incremented, so the first index handed out is 1 and indices are not
     * reused.
     */
    public synchronized int stashString(String str) {
        stringBuffer.put(++bufferCounter, str);
        return bufferCounter;
    }

    @JavascriptInterface
    public void cancelLoadingDialog() {
        bridge.dismissLoadingDialogs();
    }

    /**
     * Builds {"type":"android","device":...,"model":...,"version":...,"api":...} from the Build
     * constants.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        JSONObject info = new JSONObject();
        JsonUtil.putNullable(info, "type", "android");
        JsonUtil.putNullable(info, "device", Build.MANUFACTURER);
        JsonUtil.putNullable(info, "model", Build.MODEL);
        JsonUtil.putNullable(info, "version", Build.VERSION.RELEASE);
        JsonUtil.putNullable(info, "api", Build.VERSION.SDK_INT);
        return info.toString();
    }

    @JavascriptInterface
    public String getLastError() {
        return bridge.getLastError();
    }

    // retrieve a contact's data by its Android contact id.
    @JavascriptInterface
    public String getContactDetails(int id) {
        return bridge.getContactJson(id);
    }

    @JavascriptInterface
    public String ver() {
        return this.bridge.getAppVersion();
    }

    public String getPluginName() {
        return pluginName;
    }

    @Override
    public Handler getMainThread() {
        return bridge.activity.getHandler();
    }

    // mode 0 resumes updates for the pending requests, 1 gets the current
    // position once, 2 watches the position.
    @SuppressLint("MissingPermission")
    private void requestLocation(final int mode, final String callback) {
        // Mode 0 with nothing pending has nothing to resume.
        if (mode == 0 && (watchRequest == null && singleRequest == null))
            return;

        // Without a recorded grant the request is retried from onPermissionGranted, or reported as
        // PERMISSION_DENIED, after the permission prompt.
        if (!permissionGranted) {
            new PermissionHelper(this.bridge.activity).withPermissions(
                    new String[]
                            {
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            },
                    () -> onPermissionGranted(mode, callback),
                    () -> onPermissionDenied(callback)
            );
            return;
        }

        PositionRequest request = null;

        // The location service is fetched lazily on the first permitted request and reused
        // afterwards.
        if (locationManager == null)
            locationManager = (LocationManager) bridge.activity.getSystemService(
                    Context.LOCATION_SERVICE);

        if (mode == PositionRequest.GET_CURRENT_POSITION) {
            request = new PositionRequest(callback);

            // A recent enough and accurate enough cached fix answers at once and no request stays
            // pending.
            if (tryLastKnownLocation(request))
                return;

            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off no fix can arrive, so the page gets SERVICE_DISABLED instead
            // of waiting for the timeout.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // No location service is enabled
                deliverError(request.callback, "SERVICE_DISABLED");
                return;
            }
        }

        // Providers are already delivering to locationListener while any request is pending; only
        // mode 0, resuming after a pause, or the first request registers them.
        if ((singleRequest != null || watchRequest != null) && mode != 0)
            // we already started the location...
            ;
        else {
            // GPS and network are registered separately so a failure on one still lets the other
            // deliver; minimum time and distance 0 ask for every update.
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        0, 0, locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0, 0, locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mode == PositionRequest.WATCH_POSITION) {
            request = new PositionRequest(callback);
            watchRequest = request;
            // A watch keeps running after an immediate cached answer; the call also replaces any
            // earlier watch, whose callback gets no further updates.
            tryLastKnownLocation(request);
        }

        if (mode == PositionRequest.GET_CURRENT_POSITION) {
            // Waiting getCurrentPosition calls are chained, so one acceptable fix or one timeout
            // answers all of them.
            request.earlier = singleRequest;
            singleRequest = request;
            // Only the newest request's timeout counts for the whole chain; a timeout of 0
            // schedules nothing, so the chain waits for an acceptable fix.
            bridge.activity.uiHandler.removeCallbacks(timeoutRunnable);
            if (request.timeout > 0)
                bridge.activity.uiHandler.postDelayed(timeoutRunnable, request.timeout);
        }

        syncEventFlags();
    }

    /**
     * Mode 0 pauses updates, 1 drops the getCurrentPosition chain and its timer, 2 drops the
     * watch, and -1 drops both.
     */
    @SuppressLint("MissingPermission")
    private void stopLocationUpdates(int mode) {
        boolean allStopped = false;

        // mode 0 pauses the updates but keeps the pending requests
        if (mode == 0 && (singleRequest != null || watchRequest != null)) {
            // Returns before syncEventFlags, so flags and activity subscriptions stay as they are
            // during the pause.
            locationManager.removeUpdates(locationListener);
            return;
        }

        // Clearing singleRequest drops the whole chain, since earlier requests are reachable only
        // through it.
        if (
                (mode == PositionRequest.GET_CURRENT_POSITION || mode == PositionRequest.CLEAR_ALL) &&
                        singleRequest != null) {
            singleRequest = null;
            allStopped = true;
            bridge.activity.uiHandler.removeCallbacks(timeoutRunnable);
        }

        if ((mode == PositionRequest.WATCH_POSITION || mode == PositionRequest.CLEAR_ALL) &&
                watchRequest != null) {
            watchRequest = null;
            allStopped = true;
        }

        // Providers are removed only when something was just cleared and nothing remains, so
        // clearing one kind keeps updates flowing to the other.
        if (singleRequest == null && watchRequest == null && allStopped)
            locationManager.removeUpdates(locationListener);

        syncEventFlags();
    }

    /**
     * Returns true after scheduling a success when a stored or last-known fix meets the request's
     * age and accuracy limits.
     */
    private boolean tryLastKnownLocation(PositionRequest request) {
        // Oldest acceptable fix time, e.g. maximumAge 5000 at now 100000 gives 95000, so a fix
        // from 94000 is refused; 0 accepts any age.
        long ageLimit = request.maximumAge != 0 ? (
                System.currentTimeMillis() - request.maximumAge) : 0;

        // The stored fix is reused when it passes; otherwise the providers' last-known fixes are
        // read.
        if (
                lastLocation == null ||
                        lastLocation.getTime() < ageLimit ||
                        (request.accuracy > 0 && lastLocation.getAccuracy() > request.accuracy))
        {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            Location lastNetLocation = locationManager.getLastKnownLocation(
                    LocationManager.NETWORK_PROVIDER);

            // Of the GPS and network fixes, the newer one is kept, with GPS winning ties or when
            // network has none.
            if (lastLocation == null)
                lastLocation = lastNetLocation;
            else if (lastNetLocation != null && lastNetLocation.getTime() > lastLocation.getTime())
                lastLocation = lastNetLocation;
        }

        // Accuracy is Location's radius in meters, so with a request of 50, a fix of 30 passes and
        // one of 80 does not.
        if (
                lastLocation != null &&
                        lastLocation.getTime() >= ageLimit &&
                        (request.accuracy == 0 || lastLocation.getAccuracy() <= request.accuracy)
        ) {
            deliverSuccess(request.callback);
            return true;
        }

        return false;
    }

    /**
     * Fires on the UI handler after the newest getCurrentPosition timeout; the watch is not
     * affected.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (singleRequest == null)
                return;

            // Every chained request gets TIMEOUT, newest first.
            for (PositionRequest request = singleRequest; request != null; request = request.earlier)
                deliverError(request.callback, "TIMEOUT");
            stopLocationUpdates(PositionRequest.GET_CURRENT_POSITION);
        }
    };

    private void onPermissionGranted(int mode, String callback) {
        this.permissionGranted = true;
        requestLocation(mode, callback);
    }

    private void onPermissionDenied(String callback) {
        // Parsing again extracts the callback name when the page passed a JSON object.
        PositionRequest request = new PositionRequest(callback);
        deliverError(request.callback, "PERMISSION_DENIED");
    }

    private void deliverPosition(final String callback) {
        // Builds a JavaScript object literal rather than strict JSON, e.g.
        // cb({latitude:44.4,longitude:26.1,accuracy:12.0,altitude:null,heading:null,speed:null,error:null});
        // missing altitude, bearing or speed become null.
        final String payload = "{latitude:" + lastLocation.getLatitude() +
                ",longitude:" + lastLocation.getLongitude() +
                ",accuracy:" + lastLocation.getAccuracy() +
                ",altitude:" + (lastLocation.hasAltitude() ? lastLocation.getAltitude() : "null") +
                ",heading:" + (lastLocation.hasBearing() ? lastLocation.getBearing() : "null") +
                ",speed:" + (lastLocation.hasSpeed() ? lastLocation.getSpeed() : "null") + ",error:null}";

        bridge.runJsWhenReady(callback + "(" + payload + ")");
    }

    private void deliverPositionError(final String callback, final String errorMessage) {
        // Same shape as a success so page code can check error alone; coordinates are zeros.
        final String payload = "{latitude:0,longitude:0,accuracy:0,altitude:null,heading:null,speed:null," +
                "error:\"" + errorMessage + "\"}";

        bridge.runJsWhenReady(callback + "(" + payload + ")");
    }

    private void deliverSuccess(final String callback) {
        // The payload is built when the posted task runs, from lastLocation at that moment.
        bridge.activity.uiHandler.post(() -> deliverPosition(callback));
    }

    private void deliverError(final String callback, final String errorMessage) {
        bridge.activity.uiHandler.post(() -> deliverPositionError(callback, errorMessage));
    }

    /**
     * A positive level passes level > 1 as the first argument of setScreenOnWithLock; zero or less
     * restores the captured state.
     */
    private void applyScreenTimeout(int level) {
        if (level > 0)
            bridge.activity.setScreenOnWithLock(level > 1, true);
        else
            restoreScreenTimeout();
    }

    /**
     * The lock is released first, then a positive captured state is reapplied the same way
     * applyScreenTimeout would.
     */
    private void restoreScreenTimeout() {
        bridge.activity.releaseWakeLock();
        if (originalScreenTimeout > 0)
            bridge.activity.setScreenOnWithLock(originalScreenTimeout > 1, true);
    }

    private void deliverExport(String callback) {
        bridge.queueContactsLoad(callback);
    }

    private void deliverContact(String callback) {
        bridge.pickContact(callback);
    }

    /**
     * Receives fixes from both providers; every fix replaces lastLocation before the pending
     * requests are checked.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            boolean accuracyMet;

            if (singleRequest != null) {
                // A fix that misses the accuracy limit leaves the chain waiting for a better one
                // or for its timeout.
                accuracyMet = singleRequest.accuracy == 0 || (lastLocation.getAccuracy() <= singleRequest.accuracy);

                if (accuracyMet) {
                    for (PositionRequest request = singleRequest; request != null; request = request.earlier)
                        deliverSuccess(request.callback);
                    // After a success the chain and its timer are dropped, and providers stay
                    // registered only if a watch remains.
                    stopLocationUpdates(PositionRequest.GET_CURRENT_POSITION);
                }
            }

            if (watchRequest != null) {
                accuracyMet = watchRequest.accuracy == 0 || (lastLocation.getAccuracy() <= watchRequest.accuracy);
                // A watch gets every fix that meets its accuracy, with no age check.
                if (accuracyMet)
                    deliverSuccess(watchRequest.callback);
            }
        }

        // Provider on and off changes are not reported to the page; a disabled provider just stops
        // delivering fixes.
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

}
