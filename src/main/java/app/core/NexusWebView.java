/*
 * Hosts a web app inside a WebViewActivity and connects the page to the device. The constructor
 * picks a start link from the launching intent, configures the WebView, and installs a chrome
 * client for dialogs, permissions and file choosing, plus a page client that tracks load state,
 * shows errors and sorts in-app links from outside links. Every loadUrl call goes through
 * prepareLoad, whose first call to initDialogs registers the activity listeners and builds the
 * dialogs. The load then runs at once or, while offline, waits in pendingUrl until
 * onNetworkChanged reports a connection. Downloads, uploads, contact picks and push messages all
 * end in dialogs, intents or JavaScript callbacks evaluated in the page. Methods that touch the
 * loading, timeout or pause dialogs need initDialogs to have run first.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.nexusromania.nexusapp.NexusApp;
import com.nexusromania.nexusapp.PushNotificationReceiver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the activity lifecycle, back-press, result, state, push, network and settings
 * listener interfaces, but joins the activity's listener lists only in initDialogs and leaves them
 * in destroy.
 */
public class NexusWebView extends WebView implements app.listeners.BackPressHandler, app.listeners.ActivityResultListener, app.listeners.SaveStateListener, app.listeners.RestoreStateListener, app.listeners.DestroyListener, app.listeners.ForegroundListener, app.listeners.BackgroundListener, PushMessageListener, NetworkStateListener, SettingsListener {
    /**
     * Static, so it is filled once for the whole process from the "web_langs" metadata and shared
     * by every instance; "en" is always added.
     */
    private static HashSet supportedLangs;
    /**
     * Whether the network counts as connected. Loads of non-file URLs are deferred while it is
     * false; initDialogs and onNetworkChanged set it.
     */
    private boolean active;
    private AlertDialog loadingDialog;
    private AlertDialog pauseDialog;
    private AlertDialog timeoutDialog;
    /**
     * Set by getLastError, or when the error page finishes loading; it stops the error page reload
     * loop in showError.
     */
    private boolean lastErrorRead;
    private boolean backPressEnabled;
    private Uri cameraUri;
    private String errorPageUrl;
    private String lastErrorHtml;
    private JSONArray contactsJson;
    /**
     * Milliseconds to wait after onPageFinished before pageLoaded becomes true and queued
     * JavaScript runs.
     */
    private long pageLoadedDelay;
    /**
     * Milliseconds the app must spend in the background before onForeground reloads the page; 0
     * turns this off.
     */
    private long reloadOnStartInterval;
    private boolean useDialogs;
    /**
     * The last page that finished loading without error, kept only while a resume key is set, and
     * written to the cache by saveResumeUrl.
     */
    private String resumeUrlValue;
    private ValueCallback singleFileCallback;
    /**
     * Each request code is 0 until first needed and is then taken once from
     * activity.nextRequestId, so later requests of the same kind reuse it.
     */
    private volatile int fileRequestCode;
    private volatile int cameraRequestCode;
    /**
     * Held in milliseconds; setLogFlushDelay takes seconds.
     */
    private long logFlushDelay;
    private boolean initialized;
    private ValueCallback fileCallback;
    private File uploadImageFile;
    public String contactCallback;
    private volatile int emailRequestCode;
    private volatile int phoneRequestCode;
    private volatile int contactRequestCode;
    /**
     * URL and headers kept by loadDeferred while offline, and loaded by loadPendingUrl once the
     * network returns.
     */
    private String pendingUrl;
    private Map pendingHeaders;
    /**
     * True once setInternalHost has matched a host; until then prepareLoad tries each loaded URL
     * as the internal host.
     */
    private boolean internalHostSet;
    /**
     * Cleared only in showError before the error page loads, so that onPageStarted can tell the
     * error page apart from a real navigation and keep the retry task.
     */
    private boolean loadPending;
    /**
     * The registrable host whose own name and subdomains count as in-app; setInternalHost replaces
     * this default.
     */
    private String internalHost;
    /**
     * While true, onNetworkChanged records the new state but leaves the dialogs and pending loads
     * alone.
     */
    private boolean suspendNetworkHandling;
    private boolean previouslyActive;
    /**
     * Time the app went to the background, or 0 when there is no pending reload check.
     */
    private long pausedAt;
    private boolean pushEnabled;
    public boolean pauseDialogEnabled;
    private UrlResolver urlResolver;
    private boolean resumeKeyChecked;
    /**
     * Volatile because runJsWhenReady reads it to choose between running a script at once and
     * queuing it.
     */
    public volatile boolean pageLoaded;
    private ArrayList pageStartListeners;
    private ArrayList pageFinishListeners;
    /**
     * Scripts joined with ";" while no page is ready; markPageLoaded runs them all in one call and
     * clears the queue.
     */
    private String pendingJs;
    public boolean hasError;
    private ArrayList urlInterceptors;
    /**
     * Set when an error page is shown; when the connection returns, onNetworkChanged goes back and
     * reloads so the failed page is left.
     */
    private boolean pendingGoBack;
    private final PermissionHelper permissions;
    private final File uploadDir;
    private ArrayList navListeners;
    /**
     * Starts true so the upload folder is emptied once; set again after a camera photo is handed
     * to the page, so the next page finish deletes that photo.
     */
    private boolean cacheClearPending;
    /**
     * A link from the launching intent that replaces the first URL passed to loadUrl when it is
     * internal; it is used once and then cleared.
     */
    private String startLink;
    private boolean startLinkIsScheme;
    private String startHost;
    private boolean linksEnabled;
    private boolean destroyed;
    private String phoneLang;
    private RetryTask retryTask;
    private String lastPageUrl;
    public String emailCallback;
    public String phoneCallback;
    /**
     * URL that onReceivedHttpError loads once if the saved resume page fails; every later
     * navigation clears it.
     */
    private String fallbackUrl;
    /**
     * Asks the next onPageFinished to clear history, so the error page can't be reached with the
     * back button.
     */
    private boolean clearHistoryPending;
    /**
     * Cache key for the resume URL; restoreResume sets it once and rejects any other key
     * afterwards.
     */
    private String resumeKey;
    public String currentUrl;
    public GeolocationPlugin jsBridge;
    public final WebViewActivity activity;

    /**
     * The user agent is a fixed prefix followed by the app's version name.
     */
    public NexusWebView(WebViewActivity activity, GeolocationPlugin jsBridge) {
        this(activity, "SampleAnd " + NexusApp.getVersionName(activity), jsBridge);
    }

    /**
     * Fields are set before the intent is read, because the URL resolver and the host checks used
     * later in the constructor rely on them.
     */
    public NexusWebView(WebViewActivity activity, String userAgent, GeolocationPlugin jsBridge) {
        super(activity);
        this.emailCallback = null;
        this.phoneCallback = null;
        this.contactCallback = null;
        this.currentUrl = null;
        this.pageLoaded = false;
        this.hasError = false;
        this.jsBridge = null;
        this.navListeners = new ArrayList();
        this.pageStartListeners = new ArrayList();
        this.pageFinishListeners = new ArrayList();
        this.urlInterceptors = new ArrayList();
        this.cacheClearPending = true;
        this.initialized = false;
        this.internalHostSet = false;
        this.fileRequestCode = 0;
        this.cameraRequestCode = 0;
        this.emailRequestCode = 0;
        this.phoneRequestCode = 0;
        this.contactRequestCode = 0;
        this.pendingGoBack = false;
        this.pendingJs = null;
        this.pendingUrl = null;
        this.pendingHeaders = null;
        this.active = true;
        this.previouslyActive = true;
        this.internalHost = "example.net";
        this.backPressEnabled = true;
        this.suspendNetworkHandling = false;
        this.useDialogs = true;
        this.pushEnabled = true;
        this.resumeKey = null;
        this.resumeUrlValue = null;
        this.fallbackUrl = null;
        this.lastPageUrl = null;
        this.destroyed = false;
        this.resumeKeyChecked = false;
        this.logFlushDelay = 0;
        this.pageLoadedDelay = 300;
        this.clearHistoryPending = false;
        this.errorPageUrl = null;
        this.lastErrorHtml = "";
        this.startLink = null;
        this.startLinkIsScheme = false;
        this.startHost = null;
        this.linksEnabled = true;
        this.reloadOnStartInterval = 0;
        this.pausedAt = 0;
        this.retryTask = null;
        this.loadPending = true;
        this.phoneLang = null;
        this.pauseDialogEnabled = true;
        // Keeps one base URL and resolves relative links against its directory; absolute http,
        // https and file links pass through unchanged.
        this.urlResolver = new UrlResolver() {
            String base = null;
            @Override
            public String resolve(String url) {
                return (this.base != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) ? resolveAgainst(this.base, url) : url;
            }

            @Override
            public String resolveAgainst(String referencingUrl, String link) {
                if (!link.startsWith("http://") && !link.startsWith("https://") && !link.startsWith("file://")) {
                    URL uri;
                    try {
                        // A referencing URL that can't be parsed yields null, and callers skip the
                        // load.
                        uri = new URL(referencingUrl);
                    } catch (MalformedURLException ignored) {
                        return null;
                    }
                    String path = uri.getPath();
                    if (path == null) {
                        path = "/";
                    }
                    return uri.getProtocol() + "://" + uri.getAuthority() + (link.startsWith("/") ? "" : path.replaceFirst("/[^/]*$", "/")) + link;
                }
                return link;
            }

            @Override
            public void setBase(String url) {
                this.base = url;
            }
        };
        this.permissions = new PermissionHelper(activity);
        this.activity = activity;
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // Only the launching intent's data or its "link" extra can supply the start link; it is
        // applied later in loadWithRouting.
        Intent intent = activity.getIntent();
        Uri data = intent.getData();
        String urlScheme = NexusApp.getMetaString("web_scheme_prefix");
        if (urlScheme != null && data != null && data.getScheme() != null) {
            if (data.getScheme().equals(urlScheme + "http") || data.getScheme().equals(urlScheme + "https")) {
                this.startLink = data.toString().substring(urlScheme.length());
                this.startLinkIsScheme = true;
            }
            // Plain web links also record their host, so loadWithRouting uses them only when that
            // host is internal.
            if (data.getScheme().equals("http") || data.getScheme().equals("https")) {
                this.startLink = data.toString();
                this.startHost = data.getHost();
            }
        } else {
            // This branch runs only when there is no scheme prefix, no data, or data without a
            // scheme.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.startLink = extras.getString("link");
            }
        }

        JsonUtil.addSettingsListener(this);
        final JsonUtil settings = JsonUtil.getInstance();

        // Any debug level above 0 makes the page's contents open to remote debugging;
        // onSettingChanged updates this later.
        int level = RemoteLogger.parseLevel(settings.getSetting("debug"));
        setupInspectable(level);

        if (supportedLangs == null) {
            String langsMeta = NexusApp.getMetaString("web_langs");
            if (JsonUtil.isNullOrEmpty(langsMeta)) {
                langsMeta = "ro";
            }
            // The list is split on commas with optional spaces, so "ro, de" gives {"ro", "de"} and
            // then "en" is added.
            supportedLangs = new HashSet(Arrays.asList(langsMeta.split(",\\s*")));
            supportedLangs.add("en");
        }

        String urlMeta = NexusApp.getMetaString("web_internal_host");
        if (!JsonUtil.isNullOrEmpty(urlMeta)) {
            // A host set here marks internalHostSet, so the first loaded URL no longer decides the
            // internal host.
            setInternalHost(urlMeta);
        }

        if (jsBridge != null) {
            this.jsBridge = jsBridge;
            jsBridge.setBridge(this);
            // The bridge is exposed to page scripts under the plugin's own name and gets a
            // reference back to this view.
            addJavascriptInterface(jsBridge, jsBridge.getPluginName());
        }

        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(userAgent);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                boolean logged = false;
                if (message.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    logged = true;
                    RemoteLogger.getInstance().debug(message.sourceId() + "(" + message.lineNumber() + ") " + message.messageLevel().name() + ": " + message.message());
                }
                if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    logged = true;
                    RemoteLogger.getInstance().info(message.sourceId() + "(" + message.lineNumber() + ") " + message.messageLevel().name() + ": " + message.message());
                }
                // Each logged message moves the flush back, so logs are flushed once,
                // logFlushDelay after the last message of a burst.
                if (logged && NexusWebView.this.logFlushDelay > 0) {
                    activity.uiHandler.removeCallbacks(flushTask);
                    activity.uiHandler.postDelayed(flushTask, NexusWebView.this.logFlushDelay);
                }
                return logged;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Location is granted to the origin only if the runtime permission is held or
                // granted now; the last argument false means the choice is not remembered.
                new PermissionHelper(activity).withPermissionOrElse(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        () -> callback.invoke(origin, true, false),
                        () -> callback.invoke(origin, false, false));
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An earlier chooser callback is answered with null before it is replaced, so the
                // page's previous request ends as cancelled instead of hanging.
                if (fileRequestCode == 0) {
                    fileRequestCode = activity.nextRequestId();
                }
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                launchCameraChooser(fileRequestCode);
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // These dialogs can't be cancelled, so every JavaScript alert, confirm, unload and
                // prompt result is settled by one of its buttons.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (di,  which) ->  result.confirm())
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (di,  which) ->  result.confirm())
                        .setNegativeButton(android.R.string.cancel, (di,  which) ->  result.cancel())
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(UiStrings.leavePage, (di,  which) ->  result.confirm())
                        .setNegativeButton(android.R.string.cancel, (di,  which) ->  result.cancel())
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                Context context = view.getContext();
                TextView label = new TextView(context);
                label.setText(message);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins and text size are plain pixel and sp values for the label above the
                // prompt's text field.
                lp.setMargins(30, 20, 30, 0);
                label.setLayoutParams(lp);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(label);
                layout.addView(input);

                new AlertDialog.Builder(view.getContext())
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, (di,  which) ->  result.confirm(input.getText().toString()))
                        .setNegativeButton(android.R.string.cancel, (di,  which) ->  result.cancel())
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only video capture is mapped to the camera permission; other resources are left
                // out of the grant, and a request with none of them is denied.
                List perms = new ArrayList();
                final List selected = new ArrayList();
                for (String res : request.getResources()) {
                    if (res.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        perms.add(Manifest.permission.CAMERA);
                        selected.add(res);
                    }
                }
                if (perms.size() > 0) {
                    new PermissionHelper(activity).withPermissions(
                            (String[]) perms.toArray(new String[0]),
                            () -> request.grant((String[]) selected.toArray(new String[0])),
                            () -> request.deny());
                } else {
                    request.deny();
                }
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page may show the pause dialog again, even if an earlier step turned it
                // off.
                pauseDialogEnabled = true;
                // If loadPending is false, this start is the error page loaded by showError, so
                // the retry task is kept and the flag is reset; any other start cancels a pending
                // retry.
                if (NexusWebView.this.loadPending) {
                    if (retryTask != null) {
                        retryTask.cancel();
                        retryTask = null;
                    }
                } else {
                    NexusWebView.this.loadPending = true;
                }
                currentUrl = url;
                pageLoaded = false;
                hasError = false;
                // Page start listeners run after currentUrl, pageLoaded and hasError are reset, so
                // they see the new page's state.
                for (Object pageListener : pageStartListeners) {
                    ((listeners.PageStartListener) pageListener).onPageStarted(url, NexusWebView.this);
                }
            }

            // Builds the HTML that the error page reads through getLastError. A host-lookup
            // failure with dialogs off shows the offline text and sets up a retry of the failing
            // URL; every other case lists the message with "go back" and "retry" links. The HTML
            // is escaped so the message and URLs can't break the markup.
            private void showError(String message, final String url, int errorCode) {
                dismissLoadingDialogs();
                pendingGoBack = true;
                hasError = true;
                if (errorCode != WebViewClient.ERROR_HOST_LOOKUP || useDialogs) {
                    lastErrorHtml = activity.getString(UiStrings.loadError) + "<br><span class=block>" + escapeHtml(message) + "</span><br><span class=action>" +
                            (lastPageUrl != null ? "<a href='" + escapeHtml(lastPageUrl) + "'>" + activity.getString(UiStrings.goBack) + "</a> &nbsp; " : "") +
                            "<a href='" + escapeHtml(url) + "'>" + activity.getString(UiStrings.retry) + "</a></span>";
                } else {
                    lastErrorHtml = activity.getString(UiStrings.offline);
                    retryTask = new RetryTask(url, activity.uiHandler, () -> loadErrorUrl(url));
                }
                lastErrorRead = false;
                // Runs at once and then every 100 ms, reloading the error page until the page
                // reads the error, the error page finishes loading, the view is destroyed, or no
                // error page is set.
                new Runnable() {
                    public void run() {
                        if (lastErrorRead || destroyed || errorPageUrl == null) {
                            return;
                        }
                        if (retryTask != null) {
                            loadPending = false;
                        }
                        loadPlain(errorPageUrl);
                        activity.uiHandler.postDelayed(this, 100);
                    }
                }.run();
            }

            private void loadErrorUrl(String url) {
                loadUrl(url);
            }

            // Receives the page's content type and title joined by "~", as the JSON-quoted result
            // of evaluateJavascript. HTML pages are left alone. For the value
            // "\"application/pdf~file.pdf (1)\"", the type is "application/pdf" and the name
            // "file.pdf"; with no type found, "application/octet-stream" is used. After the
            // download starts, the view goes back, or reloads the page shown before this one.
            private void handleDownloadResponse(String originalUrl, String previousUrl, String contentTypeAndName) {
                if (!contentTypeAndName.contains("text/html")) {
                    Matcher mimeType = Pattern.compile("[\\w\\-.+]+/[\\w\\-.+]+").matcher(contentTypeAndName);
                    String mime = mimeType.find() ? mimeType.group() : "application/octet-stream";

                    String contentDisposition = "attachment";
                    Matcher filename = Pattern.compile("~(.+?) \\(").matcher(contentTypeAndName);
                    if (filename.find()) {
                        contentDisposition = "attachment; filename=\"" + filename.group(1) + "\"";
                    }

                    downloadFile(originalUrl, contentDisposition, mime);
                    if (canGoBack()) {
                        goBack();
                    } else if (previousUrl != null) {
                        loadUrl(previousUrl);
                    }
                }
            }

            // Runs pageLoadedDelay ms after a page finishes; scripts queued by runJsWhenReady in
            // the meantime run here together.
            private void markPageLoaded() {
                pageLoaded = true;
                if (pendingJs != null) {
                    evaluateJavascript(pendingJs, null);
                    pendingJs = null;
                }
            }

            @Override
            public void onPageFinished(final WebView view, String rawUrl) {
                dismissLoadingDialogs();
                clearCachedFiles();
                // lastPageUrl is captured before it is updated below, so the download check can
                // return to the page shown before this one.
                final String previousUrl = lastPageUrl;
                final String decodedUrl = view.getUrl();

                String contentTypeScript = "window.document.contentType + \"~\" + window.document.title";
                // Asks the page for its content type so that non-HTML content shown in the view,
                // such as a PDF, is turned into a download.
                evaluateJavascript(contentTypeScript, contentTypeAndName ->
                        handleDownloadResponse(decodedUrl, previousUrl, contentTypeAndName));

                // Only pages that finish without error and are not the error page become
                // lastPageUrl and the resume URL.
                if (!hasError && JsonUtil.differs(decodedUrl, errorPageUrl)) {
                    lastPageUrl = decodedUrl;
                    if (resumeKey != null) {
                        resumeUrlValue = decodedUrl;
                    }
                }

                // A clear requested by the error page's finish happens on the next finished page,
                // removing the error page from history.
                if (clearHistoryPending) {
                    clearHistory();
                    clearHistoryPending = false;
                }

                // The history is cleared now and again on the next finish, so neither the page
                // before the error nor the error page stays reachable with back.
                if (JsonUtil.areEqual(rawUrl, errorPageUrl)) {
                    clearHistory();
                    clearHistoryPending = true;
                    // the error page is shown: showError stops reloading it
                    lastErrorRead = true;
                }

                for (Object pageListener : pageFinishListeners) {
                    ((listeners.PageFinishListener) pageListener).onPageFinished(rawUrl, NexusWebView.this);
                }

                // mark the page as loaded and run queued scripts after a short delay
                activity.getHandler().postDelayed(() -> markPageLoaded(), pageLoadedDelay);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showError(description, failingUrl, errorCode);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Subresource failures are ignored; only the main document counts.
                if (!request.isForMainFrame()) {
                    return;
                }
                RemoteLogger.getInstance().info("HTTP Error in " + request.getUrl() + " : " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase());

                String previousUrl = fallbackUrl;
                // fallbackUrl is cleared before loading, so a failing fallback can't start a loop.
                if (fallbackUrl != null) {
                    fallbackUrl = null;
                    loadUrl(previousUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Unknown errors and errors in subframes are not shown.
                if (error.getErrorCode() != WebViewClient.ERROR_UNKNOWN && request.isForMainFrame()) {
                    showError(error.getDescription().toString(), request.getUrl().toString(), error.getErrorCode());
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String maybeUrl) {
                // Any navigation decision drops the resume fallback, so it only covers the resume
                // load itself.
                fallbackUrl = null;

                // interceptors are never registered, so this list stays empty
                Iterator iterator = urlInterceptors.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }

                if (maybeUrl.startsWith("dlhttp:") || maybeUrl.startsWith("dlhttps:")) {
                    FileDownloadTask discoverTask = new FileDownloadTask(maybeUrl.substring(2));
                    withStoragePermission(discoverTask::launch, null);
                    return true;
                } else {
                    boolean insideAppUrl = false;
                    try {
                        insideAppUrl = isInternalUrl(maybeUrl);
                    } catch (URISyntaxException e) {
                        RemoteLogger.getInstance().info("URI syntax exception: " + e);
                        String[] parts = maybeUrl.split("\\?", 2);
                        try {
                            insideAppUrl = isInternalUrl(parts[0]);
                        } catch (URISyntaxException e2) {
                            RemoteLogger.getInstance().info("Additional URI syntax exception: " + e2);
                        }
                    }

                    // Returning false lets the WebView load the internal link in place; the
                    // loading dialog is scheduled and navigation listeners hear about it first.
                    if (insideAppUrl) {
                        showLoadingDelayed();
                        for (Object listener : navListeners) {
                            ((listeners.NavigationListener) listener).onNavigate(maybeUrl, NexusWebView.this);
                        }
                        return false;
                    } else {
                        // Outside links go to whatever app handles ACTION_VIEW; if none does, a
                        // dialog says so and the WebView does not load them.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(maybeUrl));
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            new AlertDialog.Builder(activity).setMessage(UiStrings.noAppForLink).setPositiveButton(android.R.string.ok, null).show();
                        }
                        return true;
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();// do not ignore errors
                // The SSL error's primary error code is passed to showError as the error code.
                showError(error.toString(), error.getUrl(), error.getPrimaryError());
            }
        });

        // WebView downloads go through the same path as page-started downloads, after the loading
        // dialogs close.
        setDownloadListener((String url, String agent, String contentDisposition, String mimeType, long contentLength) -> {
            onDownloadStart(url, agent, contentDisposition, mimeType, contentLength);
        });

        // App-specific Pictures/upload folder that holds camera photos for uploads;
        // clearCachedFiles empties it.
        uploadDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "upload");
        if (!uploadDir.exists()) {
            if (!uploadDir.mkdirs()) {
                RemoteLogger.getInstance().debug("Failed to create directory: " + uploadDir);
            }
        }
        clearCachedFiles();
    }

    /**
     * Null stays null; other text is HTML-encoded for the error page markup.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        dismissLoadingDialogs();
        // A null URL is dropped, but the loading dialogs are still dismissed.
        if (url == null) {
            return;
        }
        downloadFile(url, contentDisposition, mimeType);
    }

    /**
     * Hands the file to the system DownloadManager, saving it in the public Downloads folder under
     * the guessed name. The task starts only once storage access is available; if it is denied,
     * nothing happens.
     */
    public void downloadFile(String url, String contentDisposition, String mimeType) {
        final String filename = guessDownloadName(url, contentDisposition, mimeType);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setMimeType(mimeType);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);
        request.setAllowedOverMetered(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        final File finalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
        DownloadTask downloadTask = new DownloadTask(request, mimeType, finalFile);
        withStoragePermission(downloadTask, null);
    }

    // From Android 11 on a download needs no storage permission, which is never granted there.
    private void withStoragePermission(Runnable task, Runnable denied) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            task.run();
        } else {
            permissions.withPermissionOrElse(Manifest.permission.WRITE_EXTERNAL_STORAGE, task, denied);
        }
    }

    /**
     * Each call makes a new timestamped camera file name in the upload folder, so two calls in the
     * same second share one file. The FileProvider URI is what camera apps write to, and
     * onActivityResult checks that file.
     */
    public void launchCameraChooser(int requestCode) {
        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        uploadImageFile = new File(uploadDir.getPath() + File.separator + imageFileName);
        cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", uploadImageFile);

        // When this check passes, camera apps are offered only if the camera permission is
        // granted; otherwise the chooser offers file picking only.
        if (NexusApp.hasPermission(Manifest.permission.CAMERA)) {
            permissions.withPermissions(
                    new String[] { Manifest.permission.CAMERA },
                    new FileChooserTask(requestCode, true),
                    new FileChooserTask(requestCode, false));
        } else {
            new FileChooserTask(requestCode, false).run();
        }
    }

    // helper class to start various file Intents
    private class FileChooserTask implements Runnable {
        private final int requestCode;
        private final boolean allowCamera;

        public FileChooserTask(int requestCode, boolean allowCamera) {
            this.requestCode = requestCode;
            this.allowCamera = allowCamera;
        }

        @Override
        public void run() {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List extraIntents = new ArrayList();
            // One explicit intent is made per activity that can take pictures, each writing to
            // cameraUri, so they show up next to the file pickers.
            if (allowCamera) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                List resolves = activity.getPackageManager().queryIntentActivities(takePictureIntent, 0);
                for (Object resolve1 : resolves) {
                    String packageName = ((ResolveInfo) resolve1).activityInfo.packageName;
                    Intent intent = new Intent(takePictureIntent);
                    final ComponentName name = new ComponentName(((ResolveInfo) resolve1).activityInfo.packageName, ((ResolveInfo) resolve1).activityInfo.name);
                    intent.setComponent(name);
                    intent.setPackage(packageName);
                    extraIntents.add(intent);
                }
            }
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted; only openable content is offered.
            getContentIntent.setType("*/*");

            Intent chooserIntent = Intent.createChooser(getContentIntent, activity.getString(UiStrings.chooseFile));
            if (allowCamera) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) extraIntents.toArray(new Parcelable[] {}));
            }
            activity.startActivityForResult(chooserIntent, requestCode);
        }
    }

    // downloads a dlhttp(s) link itself and shows its progress
    private class FileDownloadTask extends ProgressTask {
        String errorMessage = "Unknown error";
        /**
         * A total of 0 means the server gave no usable content length, so progress is shown in
         * megabytes.
         */
        volatile long totalBytes = 0;
        volatile long downloadedBytes = 0;

        volatile File mDownloadedFile;
        /**
         * Set only after a full download, so onDownloadComplete uses a non-null value to mean
         * success.
         */
        volatile String mMimeType;

        String mUrl;
        /**
         * Null means the user cancelled; runDownload and onDownloadComplete check it to stop and
         * delete the partial file.
         */
        volatile AlertDialog mProgressDlg;

        public FileDownloadTask(String url) {
            super(activity.getHandler(), 300000);
            mUrl = url;
        }

        @Override
        public void onFailure(Exception e) {
            errorMessage = e.getMessage();
        }

        private void deleteFile() {
            if (mDownloadedFile != null && mDownloadedFile.exists()) {
                mDownloadedFile.delete();
            }
        }

        @Override
        public void onStart() {
            mProgressDlg = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(UiStrings.downloading)
                    .setPositiveButton(android.R.string.cancel, (di,  which) ->  onCancelClicked(di, which))
                    .create();
            mProgressDlg.show();
        }

        private void onCancelClicked(DialogInterface dlg, int which) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }

        /**
         * With no total, 5242880 bytes show " 5.00 Mb"; with a total of 10485760, the same count
         * shows " 50.0%".
         */
        private void updateProgressText() {
            mProgressDlg.setMessage(activity.getString(UiStrings.downloadProgress) + (totalBytes == 0 ?
                    String.format(Locale.US, " %.2f Mb", (((double) downloadedBytes) / (1024 * 1024))) :
                    String.format(Locale.US, " %.1f%%", (double) downloadedBytes * 100 / (double) totalBytes)));
        }

        private void postProgress() {
            // Progress text changes are posted to the UI handler because they touch the dialog.
            activity.uiHandler.post(() -> updateProgressText());
        }

        @Override
        public void runDownload() throws Exception {
            final URL url = new URL(mUrl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.connect();
            // A cancel during the connect ends the task here; the file is not yet created.
            if (mProgressDlg == null) {
                return;
            }
            final int rc = conn.getResponseCode();
            // getResponseCode returns -1 when the reply isn't valid HTTP.
            if (rc == -1) {
                throw new Exception("Invalid HTTP response");
            }
            // the server sends this code with a readable error message in the body
            if (rc == 567) {
                final StringBuilder sb = new StringBuilder();
                // The error body is read line by line without line breaks and becomes the message
                // shown to the user.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                while (true) {
                    final String ln = reader.readLine();
                    if (ln == null) {
                        break;
                    }
                    sb.append(ln);
                }
                throw new Exception(sb.toString());
            }
            if (rc != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + rc + " " + conn.getResponseMessage());
            }
            postProgress();

            // A missing header makes parseLong throw NumberFormatException too, so totalBytes
            // stays 0.
            try {
                totalBytes = Long.parseLong(conn.getHeaderField("content-length"));
            } catch (NumberFormatException e) {
                // size stays unknown, progress is shown in megabytes
            }
            final String contentDisposition = conn.getHeaderField("content-disposition");
            final String contentType = conn.getHeaderField("content-type");

            final String filename = guessDownloadName(mUrl, contentDisposition, contentType);

            final DataInputStream stream = new DataInputStream(conn.getInputStream());

            // The name comes from the URL and the response headers; any file of that name in
            // Downloads is deleted first.
            mDownloadedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
            deleteFile();

            final FileOutputStream fos = new FileOutputStream(mDownloadedFile);

            final byte[] buffer = new byte[1024 * 8];
            int len;
            long reportTime = 0;
            long now;
            try {
                // A cancel during the copy returns at once; the finally block still closes the
                // streams and the connection, and onDownloadComplete deletes the partial file.
                while ((len = stream.read(buffer)) > 0) {
                    if (mProgressDlg == null) {
                        return;
                    }
                    downloadedBytes += len;
                    fos.write(buffer, 0, len);
                    now = System.currentTimeMillis();
                    // Progress is posted at most about once every 200 ms, so the UI queue is not
                    // flooded.
                    if ((now - reportTime) > 200) {
                        reportTime = now;
                        postProgress();
                    }
                }
            } finally {
                fos.close();
                stream.close();
                conn.disconnect();
            }
            // A last update shows the final count before the MIME type marks success and the file
            // is handed to the media scanner.
            postProgress();
            mMimeType = contentType;
            scanMediaFile(Uri.fromFile(mDownloadedFile));
        }

        @Override
        public void onDownloadComplete() {
            // On cancel the dialog is already gone; only the partial file is removed.
            if (mProgressDlg == null) {
                deleteFile();
                return;
            }
            mProgressDlg.dismiss();
            // Failure removes the file and shows the message kept by onFailure, or "Unknown error"
            // if none was kept.
            if (mMimeType == null) {
                deleteFile();
                final AlertDialog info = new AlertDialog.Builder(activity)
                        .setMessage(errorMessage).setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false).create();
                info.show();
            } else {
                showDownloadedFileDialog(mDownloadedFile, mMimeType);
            }
        }
    }

    // hands a download to the system DownloadManager
    private class DownloadTask implements Runnable {
        private final DownloadManager.Request request;
        private final String mimeType;
        private final File targetFile;
        private long downloadId;
        private BroadcastReceiver receiver;

        public DownloadTask(DownloadManager.Request req, String mimeType, File targetFile) {
            this.request = req;
            this.mimeType = mimeType;
            this.targetFile = targetFile;
        }

        @Override
        public void run() {
            // An older file with the target name is deleted, so the new download is not saved
            // under a different name and the finish dialog points at the right file.
            if (targetFile.exists()) { // delete an older copy before downloading again
                targetFile.delete();
            }
            // start download
            Toast.makeText(activity, UiStrings.downloading, Toast.LENGTH_SHORT).show();
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = dm.enqueue(request);

            // register receiver for when the download completes
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The completion broadcast fires for every download in the system, so only the
                    // matching id is handled; the receiver then unregisters itself.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id != downloadId) {
                        return;
                    }
                    activity.unregisterReceiver(receiver);
                    showDownloadedFileDialog(targetFile, mimeType);
                }
            };

            activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Asks the media scanner to index the given file.
     */
    public void scanMediaFile(Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        activity.sendBroadcast(mediaScanIntent);
    }

    // From Android 7 on a file URI may not leave the app: other apps get the file through the FileProvider.
    private Uri shareableUri(File file) {
        // Before Android 7, a plain file URI is passed on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
    }

    /**
     * Offers to share the file, open the Downloads folder, or close; the dialog can be cancelled.
     */
    private void showDownloadedFileDialog(final File file, final String mime) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(UiStrings.downloadFinished, file.getName()))
                .setNeutralButton(UiStrings.share, (di,  which) ->  shareFile(file, mime, di, which))
                .setPositiveButton(UiStrings.openFolder, (di,  which) ->  openDownloadsFolder(di, which))
                .setNegativeButton(UiStrings.close, null)
                .setCancelable(true)
                .create().show();
    }

    /**
     * Sends the file with read permission granted through a shareable URI.
     */
    private void shareFile(final File file, final String mime, DialogInterface dialogInterface, int i) {
        final Uri uri = shareableUri(file);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, mime);
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareIntent = Intent.createChooser(intent, activity.getString(UiStrings.shareWith));

        // Before Android 11, apps that can open the file are also added to the chooser, each as an
        // explicit intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // also offer the apps that can open the file
            List targetedIntents = new ArrayList();
            List resInfo = activity.getPackageManager().queryIntentActivities(openIntent, 0);
            for (Object resInfo1 : resInfo) {
                Intent targeted = new Intent(openIntent);
                targeted.setComponent(new ComponentName(((ResolveInfo) resInfo1).activityInfo.packageName, ((ResolveInfo) resInfo1).activityInfo.name));
                targeted.setPackage(((ResolveInfo) resInfo1).activityInfo.packageName);
                targetedIntents.add(targeted);
            }
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) targetedIntents.toArray(new Parcelable[0]));
        }

        activity.startActivity(shareIntent);
    }

    private void openDownloadsFolder(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Asks for a folder viewer through the "resource/folder" type; if no app handles it, a
        // dialog says so.
        intent.setDataAndType(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)), "resource/folder");
        try {
            activity.startActivity(intent);
        } catch (Exception ignored){
            new AlertDialog.Builder(activity).setMessage(UiStrings.noFileManager).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * The text is stashed in the bridge and the page gets only its number. For example, with the
     * template "app.receive(%SB%)" and stash number 3, the script is "app.receive(3)", run once
     * the page is ready.
     */
    public void injectStringBuffer(String template, String text) {
        String javascript = template.replaceAll("%SB%", Integer.toString(jsBridge.stashString(text)));
        runJsWhenReady(javascript);
    }

    public void queueContactsLoad(final String callback) {
        // Posting makes the contact read run later on the UI handler, not inside the caller.
        activity.uiHandler.post(() -> loadContacts(callback));
    }

    private void loadContacts(String callback) {
        fetchContacts(ContactsContract.Contacts.CONTENT_URI, callback, false);
    }

    /**
     * Gives each repeated label a counter, so "Home", "Home" gives "Home" then "Home 2". An empty
     * label shows as "Unknown", while the key uses the raw label, and each id prefix counts on its
     * own.
     */
    static class UniqueNameGenerator {
        final HashMap counts = new HashMap();
        public String uniqueLabel(String id, String label) {
            String shown = label;
            if (JsonUtil.isNullOrEmpty(label)) {
                shown = "Unknown";
            }
            String key = id + label;
            Integer c = (Integer) counts.get(key);
            if (c == null) {
                counts.put(key, 1);
                return shown;
            }
            counts.put(key, ++c);
            return shown + " " + c;
        }
    }

    public void clearContactsCache() {
        contactsJson = null;
    }

    /**
     * Reads contacts and passes them as JSON to a JavaScript callback expression. In list mode,
     * each contact's full object goes into contactsJson, with its photo as a URI for
     * getContactJson, and a name-and-company summary goes into the array passed to the callback.
     * In single mode, only the first contact is read, its photo is inlined, and its full object is
     * passed. The callback "cb" becomes "cb([...])" or "cb({...})".
     */
    public void fetchContacts(Uri contactListUri, String callback, final boolean singleMode) {
        // List mode replaces the cache each time, so the positions used by getContactJson match
        // the latest list.
        if (!singleMode) {
            contactsJson = new JSONArray();
        }

        final ContentResolver cr = activity.getContentResolver();
        Cursor c = cr.query(contactListUri, null, null, null, null);
        // If the query fails, the callback is never called.
        if (c == null) {
            return;
        }

        String name, contactId;
        String phoneNumber, companyTitle, photoUri, webType, webUri;

        int typeColumn, labelColumn;
        JSONObject photo, phones, obj, webs, sobj;
        JSONObject addresses, address, emails;
        JSONArray all = new JSONArray();
        // addrColumns and addrMap go together by index; each non-empty column is stored under the
        // matching short key.
        final String[] addrColumns = {
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
        };
        final String[] addrMap = {
                "city", "country", "zip", "state", "street", "pobox", "formatted"
        };
        // Website types not in this map get a null label, which uniqueLabel shows as "Unknown".
        final HashMap webTypeLabels = new HashMap();
        webTypeLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE, "Homepage");
        webTypeLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_BLOG, "Blog");
        webTypeLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_PROFILE, "Profile");
        webTypeLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_HOME, "Home");
        webTypeLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_WORK, "Work");
        webTypeLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_FTP, "FTP");
        webTypeLabels.put(ContactsContract.CommonDataKinds.Website.TYPE_OTHER, "Other");

        UniqueNameGenerator addrLabels, phoneLabels, emailLabels;
        String singleResult = null;

        while (c.moveToNext()) {
            contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            obj = new JSONObject();
            sobj = new JSONObject();

            typeColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            if (typeColumn != -1) {
                name = c.getString(typeColumn);
                JsonUtil.putNullable(obj, "name", name);
                JsonUtil.putNullable(sobj, "name", name);
            }
            // "company" and "title" are looked up by literal column name; if the provider has no
            // such column, the lookup gives -1 and the field is skipped.
            typeColumn = c.getColumnIndex("company");
            if (typeColumn != -1) {
                companyTitle = c.getString(typeColumn);
                if (companyTitle != null) {
                    JsonUtil.putNullable(obj, "company", companyTitle);
                    JsonUtil.putNullable(sobj, "company", companyTitle);
                }
            }
            typeColumn = c.getColumnIndex("title");
            if (typeColumn != -1) {
                companyTitle = c.getString(typeColumn);
                if (companyTitle != null) {
                    JsonUtil.putNullable(obj, "title", companyTitle);
                }
            }
            final String PHOTO_URI = ContactsContract.CommonDataKinds.Photo.PHOTO_URI;
            typeColumn = c.getColumnIndex(PHOTO_URI);
            if (typeColumn != -1) {
                photoUri = c.getString(typeColumn);
                if (photoUri != null) {
                    try {
                        // Only single mode reads the photo bytes here; list mode keeps the URI
                        // under the key that getContactJson later replaces with inlined photo
                        // data.
                        if (singleMode) {
                            photo = readPhotoAsJson(cr, photoUri);
                            obj.put("photo", photo);
                        } else {
                            obj.put(PHOTO_URI, photoUri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            addresses = new JSONObject();
            emails = new JSONObject();
            phones = new JSONObject();
            webs = new JSONObject();

            // Label counters are per contact, so numbering starts again for each contact.
            addrLabels = new UniqueNameGenerator();
            phoneLabels = new UniqueNameGenerator();
            emailLabels = new UniqueNameGenerator();

            // Fetches every data row of this contact, whatever its type, and dispatches on the
            // row's MIME type below.
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + contactId, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    typeColumn = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                    if (typeColumn == -1) {
                        continue;
                    }
                    final String mimetype = cursor.getString(typeColumn);

                    if (mimetype.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                        typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE);
                        if (typeColumn != -1 && cursor.getInt(typeColumn) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                            labelColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
                            if (labelColumn != -1) {
                                JsonUtil.putNullable(obj, "birthday", cursor.getString(labelColumn));
                            }
                        }
                    }
                    if (mimetype.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                        typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
                        if (typeColumn != -1) {
                            JsonUtil.putNullable(obj, "note", cursor.getString(typeColumn));
                        }
                    }

                    if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                        address = new JSONObject();

                        typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
                        labelColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
                        // Without both type and label columns the row can't be named, so it is
                        // skipped.
                        if (typeColumn == -1 || labelColumn == -1) {
                            continue;
                        }
                        // The type label is localised by the system; a custom type uses the row's
                        // own label.
                        final String label2 = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(activity.getResources(), cursor.getInt(typeColumn), cursor.getString(labelColumn)).toString();

                        for (int i = 0; i < addrColumns.length; ++i) {
                            typeColumn = cursor.getColumnIndex(addrColumns[i]);
                            if (typeColumn == -1) {
                                continue;
                            }
                            String d = cursor.getString(typeColumn);
                            if (JsonUtil.isNullOrEmpty(d)) {
                                continue;
                            }
                            JsonUtil.putNullable(address, addrMap[i], d);
                        }

                        // Two home addresses end up under "Home" and "Home 2" in the "addr"
                        // object.
                        JsonUtil.putNullable(addresses, addrLabels.uniqueLabel("addr", label2), address);
                    }

                    if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                        labelColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
                        if (typeColumn == -1 || labelColumn == -1) {
                            continue;
                        }
                        String label2 = ContactsContract.CommonDataKinds.Email.getTypeLabel(activity.getResources(), cursor.getInt(typeColumn), cursor.getString(labelColumn)).toString();

                        typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                        if (typeColumn != -1) {
                            JsonUtil.putNullable(emails, emailLabels.uniqueLabel("eml", label2), cursor.getString(typeColumn));
                        }
                    }
                    if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                        labelColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                        if (typeColumn == -1 || labelColumn == -1) {
                            continue;
                        }
                        String label2 = ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), cursor.getInt(typeColumn), cursor.getString(labelColumn)).toString();

                        // The normalised number is preferred; otherwise "+40 (21) 123-45" becomes
                        // "+402112345".
                        typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
                        phoneNumber = typeColumn == -1 ? null : cursor.getString(typeColumn);
                        if (JsonUtil.isNullOrEmpty(phoneNumber)) { // fall back to the raw number, keeping only digits and '+'
                            typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            phoneNumber = typeColumn == -1 ? null : cursor.getString(typeColumn).replaceAll("[^+\\d]+", "");
                        }
                        if (!JsonUtil.isNullOrEmpty(phoneNumber)) {
                            JsonUtil.putNullable(phones, phoneLabels.uniqueLabel("ph", label2), phoneNumber);
                        }
                    }
                    if (mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                        typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE);
                        labelColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL);
                        if (typeColumn == -1 || labelColumn == -1) {
                            continue;
                        }
                        webType = (String) webTypeLabels.get(cursor.getInt(typeColumn));
                        webUri = cursor.getString(labelColumn);
                        JsonUtil.putNullable(webs, emailLabels.uniqueLabel("web", webType), webUri);
                    }
                }
                cursor.close();

                // Empty groups are left out, so the page sees no "addr", "email", "phone" or "web"
                // key for a contact that has none.
                if (addresses.length() > 0) {
                    JsonUtil.putNullable(obj, "addr", addresses);
                }
                if (emails.length() > 0) {
                    JsonUtil.putNullable(obj, "email", emails);
                }
                if (phones.length() > 0) {
                    JsonUtil.putNullable(obj, "phone", phones);
                }
                if (webs.length() > 0) {
                    JsonUtil.putNullable(obj, "web", webs);
                }
                // In single mode the loop ends after the first contact whose data query succeeds,
                // and its full object is passed to the callback.
                if (singleMode) {
                    singleResult = "(" + obj + ")";
                    break;
                }
                contactsJson.put(obj);
                all.put(sobj);
            }
        }

        c.close();

        if (singleResult != null) {
            callback += singleResult;
        } else {
            callback += "(" + all + ")";
        }

        // The callback is built from the page's own expression plus the JSON argument, then run in
        // the page.
        evaluateJavascript(callback, null);
    }

    /**
     * Reads the photo in 3000-byte chunks and Base64-encodes each one without line wraps,
     * returning {"type": MIME type, "datab64": data}. Reading stops at the first read that returns
     * no bytes, and a stream that can't be opened raises an exception.
     */
    public JSONObject readPhotoAsJson(ContentResolver cr, String photoUri) throws Exception {
        Uri uri = Uri.parse(photoUri);
        InputStream photoStream = cr.openInputStream(uri);
        if (photoStream == null) {
            throw new Exception("cr.openInputStream() returned null");
        }
        StringBuilder sb = new StringBuilder();
        byte[] chunk = new byte[3000];
        int lastChunk;
        do {
            lastChunk = photoStream.read(chunk);
            if (lastChunk > 0) {
                sb.append(new String(Base64.encode(chunk, 0, lastChunk, Base64.NO_WRAP)));
            }
        } while (lastChunk > 0);
        photoStream.close();

        JSONObject photo = new JSONObject();
        photo.put("type", cr.getType(uri));
        photo.put("datab64", sb.toString());
        return photo;
    }

    /**
     * Returns one cached contact as JSON, replacing its photo URI with the inlined photo the first
     * time it is asked for; the cached entry keeps the inlined form for later calls. No cache, a
     * bad position, or a failed photo read gives null.
     */
    public String getContactJson(int pos) {
        if (contactsJson == null) {
            return null;
        }
        try {
            JSONObject contact = contactsJson.getJSONObject(pos);
            if (contact.has("photo_uri")) {
                String uri = contact.getString("photo_uri");
                contact.remove("photo_uri");
                contact.put("photo", readPhotoAsJson(activity.getContentResolver(), uri));
            }
            return contact.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each pick method saves the page callback and starts the system picker; onActivityResult
     * answers the callback and clears it.
     */
    public void pickContact(String callback) {
        if (contactRequestCode == 0) {
            contactRequestCode = activity.nextRequestId();
        }

        contactCallback = callback;
        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(contactIntent, contactRequestCode);
    }

    public void pickEmail(String callback) {
        if (emailRequestCode == 0) {
            emailRequestCode = activity.nextRequestId();
        }

        emailCallback = callback;
        Intent emailIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        activity.startActivityForResult(emailIntent, emailRequestCode);
    }

    public void pickPhone(String callback) {
        if (phoneRequestCode == 0) {
            phoneRequestCode = activity.nextRequestId();
        }

        phoneCallback = callback;
        Intent phoneIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activity.startActivityForResult(phoneIntent, phoneRequestCode);
    }

    public void openMap(double lat, double lon, String title) {
        // Locale.ENGLISH keeps a dot as the decimal sign. Latitude 44.4268, longitude 26.1025 and
        // title "Office" give "geo:44.426800,26.102500?q=44.426800,26.102500(Office)".
        final Uri mapsUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)", lat, lon, lat, lon, title));
        Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, mapsUri), activity.getString(UiStrings.openMapWith));
        activity.startActivity(intent);
    }

    /**
     * When the page is ready, the script is posted to the UI handler; otherwise it is queued, so
     * "a()" then "b()" wait as "a();b()" until markPageLoaded.
     */
    public void runJsWhenReady(final String javascript) {
        if (pageLoaded) {
            activity.uiHandler.post(() -> runJs(javascript));
        } else {
            pendingJs = (pendingJs != null ? pendingJs + ";" : "") + javascript;
        }
    }

    private void runJs(String javascript) {
        evaluateJavascript(javascript, null);
    }

    public String injectLanguage(String url) {
        return url.replaceAll("%LNG%", getPhoneLang());
    }

    public void addNavigationListener(listeners.NavigationListener l) {
        navListeners.add(l);
    }

    public void removeNavigationListener(listeners.NavigationListener l) {
        navListeners.remove(l);
    }

    public void addPageStartListener(listeners.PageStartListener l) {
        pageStartListeners.add(l);
    }

    public void addPageFinishListener(listeners.PageFinishListener l) {
        pageFinishListeners.add(l);
    }

    @Override
    public void onSettingChanged(JSONObject settings) {
        // Only the "debug" key matters here; the new level turns content debugging on or off.
        if (settings.has("debug")) {
            setupInspectable(RemoteLogger.parseLevel(settings.optString("debug")));
        }
    }

    /**
     * While online with history, goes back and consumes the press. Otherwise it closes a showing
     * pause dialog, restarts timers, and returns false so other handlers can act. The pause dialog
     * must have been built by initDialogs with dialogs enabled.
     */
    @Override
    public boolean handleBackPress() {
        if (active && this.canGoBack()) {
            goBack();
            return true;
        }
        if (pauseDialog.isShowing()) {
            pauseDialog.dismiss();
            resumeTimers();
        }
        return false;
    }

    /**
     * Content debugging is global to all WebViews in the process, so this is static.
     */
    private static void setupInspectable(int level) {
        final boolean inspectDebug = level > 0;
        WebView.setWebContentsDebuggingEnabled(inspectDebug);
    }

    /**
     * file: URLs always count as in-app; others count when their host is the internal host or one
     * of its subdomains.
     */
    private boolean isInternalUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        if (uri.getScheme().equals("file")) {
            return true;
        }
        String host = uri.getHost();
        return isInternalHost(host);
    }

    private boolean isInternalHost(String host) {
        return host != null && (host.equals(internalHost) || host.endsWith("." + internalHost));
    }

    public void downloadAndInstall(String url) {
        // If storage permission is refused, a dialog says so, unlike plain file downloads.
        withStoragePermission(new UpdateDownloadTask(url), () -> showPermissionDenied());
    }

    private void showPermissionDenied() {
        new AlertDialog.Builder(activity).setMessage(UiStrings.permissionDenied).setPositiveButton(android.R.string.ok, null).setCancelable(false).create().show();
    }

    // downloads an APK update and opens the installer when it is done
    private class UpdateDownloadTask implements Runnable {
        private final String url;
        private long downloadId;
        private BroadcastReceiver receiver;

        public UpdateDownloadTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            String[] parts = url.split("/");
            // The display file is the last path segment with "%20" turned into spaces, while the
            // DownloadManager destination keeps the raw segment.
            final String filename = parts[parts.length - 1].replaceAll("%20", " ");

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(true);
            request.setAllowedOverMetered(true);
            request.setTitle(activity.getString(UiStrings.updateTitle));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The DownloadManager destination is the raw last path segment.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, parts[parts.length - 1]);

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + filename);
            // delete an older copy before downloading again
            if (file.exists()) {
                file.delete();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(UiStrings.downloadingUpdate);
            builder.setCancelable(false);

            final AlertDialog progressDialog = builder.create();
            progressDialog.show();

            // start download
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = dm.enqueue(request);

            // register receiver for when the download completes
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Broadcasts for other downloads are ignored; this receiver handles one
                    // completion and then unregisters itself.
                    if (id != downloadId) {
                        return;
                    }
                    activity.unregisterReceiver(receiver);

                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setDataAndType(shareableUri(file), "application/vnd.android.package-archive");
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent2);

                    progressDialog.dismiss();
                    // finishAffinity closes the app's activities once the installer has been
                    // started.
                    activity.finishAffinity();
                }
            };
            activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Reading the error ends showError's reload loop.
     */
    public String getLastError() {
        lastErrorRead = true;
        return lastErrorHtml;
    }

    public void setLogFlushDelay(int value) {
        // Seconds become milliseconds, so 5 becomes 5000.
        logFlushDelay = value * 1000L;
    }

    /**
     * Runs only when the flag is set, which is at construction and after a camera photo was sent
     * to the page. A missing folder makes listFiles return null, and the resulting exception is
     * logged.
     */
    private void clearCachedFiles() {
        if (!cacheClearPending) {
            return;
        }
        cacheClearPending = false;
        try {
            for (File tmp : uploadDir.listFiles()) {
                tmp.delete();
            }
        } catch (NullPointerException e) {
            RemoteLogger.getInstance().debug("NullPointerException: listFiles: " + uploadDir);
        }
    }

    public void setReloadOnStart(long interval) {
        reloadOnStartInterval = interval;
        // An interval of 0 also drops any recorded pause time, so no stale reload check remains.
        if (interval == 0) {
            pausedAt = 0;
        }
    }

    /**
     * Same two-step parse as in shouldOverrideUrlLoading: the whole URL first, then the URL
     * without its query. Null means neither could be parsed, or there is no host.
     */
    private String extractHost(String url) {
        try {
            URI uri = new URI(url);
            return uri.getHost();
        } catch (URISyntaxException e) {
            RemoteLogger.getInstance().info("getHost(): URI syntax exception: " + e);
            String[] parts = url.split("\\?", 2);
            try {
                URI uri = new URI(parts[0]);
                return uri.getHost();
            } catch (URISyntaxException e2) {
                RemoteLogger.getInstance().info("getHost(): Additional URI syntax exception: " + e2);
                return null;
            }
        }
    }

    /**
     * The loading dialog appears after 2 s and the timeout dialog after 30 s, unless
     * dismissLoadingDialogs cancels both first. Dismissing first keeps repeated calls from
     * stacking callbacks.
     */
    private void showLoadingDelayed() {
        dismissLoadingDialogs();
        activity.uiHandler.postDelayed(showLoadingTask, 2000);
        activity.uiHandler.postDelayed(showTimeoutTask, 30000);
    }

    private final Runnable showLoadingTask = new Runnable() {
        public void run() {
            loadingDialog.show();
        }
    };

    private final Runnable showTimeoutTask = new Runnable() {
        public void run() {
            loadingDialog.dismiss();
            timeoutDialog.show();
        }
    };

    /**
     * One shared instance, so removeCallbacks can cancel the pending flush that onConsoleMessage
     * posted.
     */
    private final Runnable flushTask = () -> flushLog();

    private static void flushLog() {
        RemoteLogger.getInstance().flushLogs();
    }

    /**
     * Worked out once per instance from the default locale, falling back to "en" when the language
     * is not supported; later locale changes are not picked up.
     */
    public String getPhoneLang() {
        if (phoneLang == null) {
            phoneLang = Locale.getDefault().getLanguage();
            if (!supportedLangs.contains(phoneLang)) {
                phoneLang = "en";
            }
        }
        return phoneLang;
    }

    /**
     * Loads a URL directly, bypassing the routing done in loadUrl().
     */
    private void loadPlain(String url) {
        // Skips start-link handling, dialog setup and the offline check, and still adds the
        // language and notifies navigation listeners.
        loadAndNotify(url, null);
    }

    @Override
    public void loadUrl(String url) {
        loadWithRouting(url, null);
    }

    @Override
    public void loadUrl(String url, Map map) {
        loadWithRouting(url, map);
    }

    /**
     * Initialises dialogs first, so that active holds the real network state. On the first call,
     * an internal start link replaces url. The load then runs now, or is deferred while offline,
     * except for file URLs.
     */
    private void loadWithRouting(String url, Map headers) {
        prepareLoad(url);

        // A web link from the intent is used only if its host is internal; either way it is
        // cleared so it applies once.
        if (startLink != null && startHost != null) {
            if (isInternalHost(startHost)) {
                url = startLink;
            }
            startLink = null;
        }

        if (startLink != null) {
            String link = startLinkIsScheme ? startLink : urlResolver.resolve(startLink);
            if (isInternalHost(Uri.parse(link).getHost())) {
                url = link;
            }
            startLink = null;
        }

        // Local files load even offline.
        if (url.startsWith("file://") || active) {
            showLoadingDelayed();
            loadAndNotify(injectLanguage(url), headers);
            return;
        }
        loadDeferred(url, headers);
    }

    /**
     * Keeps the load for later and makes currentUrl point at it. With no error page,
     * onNetworkChanged(false) shows the pause dialog. Otherwise the error page shows the offline
     * text, and onNetworkChanged loads the pending URL once the error page is current and the
     * connection returns.
     */
    private void loadDeferred(String url, Map headers) {
        pendingUrl = injectLanguage(url);
        pendingHeaders = headers;
        currentUrl = pendingUrl;
        if (errorPageUrl == null) {
            onNetworkChanged(false);
            return;
        }
        lastErrorHtml = activity.getString(UiStrings.offline);
        loadPlain(errorPageUrl);
    }

    /**
     * Until an internal host is known, each loaded URL is tried as one. A new explicit load closes
     * the pause dialog and drops any pending URL or go-back, since it replaces them.
     */
    private void prepareLoad(String url) {
        if (!internalHostSet) {
            setInternalHost(url);
        }
        initDialogs();
        if (useDialogs && pauseDialog.isShowing()) {
            resumeTimers();
            pauseDialog.dismiss();
            pendingUrl = null;
            pendingHeaders = null;
            pendingGoBack = false;
        }
    }

    /**
     * Adding the language again is harmless, because "%LNG%" is already gone after the first
     * replacement.
     */
    private void loadAndNotify(String url, Map headers) {
        if (headers == null) {
            super.loadUrl(injectLanguage(url));
        } else {
            super.loadUrl(injectLanguage(url), headers);
        }
        for (Object nl : navListeners) {
            ((listeners.NavigationListener) nl).onNavigate(url, this);
        }
    }

    /**
     * "inline;" becomes "attachment;" so the system takes the file name from the header; "inline;
     * filename=a.pdf" becomes "attachment; filename=a.pdf". Script-style names take the MIME
     * subtype: "get.php" with "application/pdf" becomes "get.pdf", and "report" with "image/png"
     * becomes "report.png".
     */
    public String guessDownloadName(String url, String contentDisposition, String mimeType) {
        if (contentDisposition != null && contentDisposition.toLowerCase().startsWith("inline;")) {
            contentDisposition = "attachment;" + contentDisposition.substring(7);
        }
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        if (fileName.endsWith(".php") || fileName.endsWith(".pl")) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.') + 1) + mimeType.substring(mimeType.indexOf('/') + 1);
        }
        if (fileName.indexOf('.') == -1) {
            fileName = fileName + "." + mimeType.substring(mimeType.indexOf('/') + 1);
        }
        return fileName;
    }

    @Override
    public String getFullClassName() {
        return getClass().getName();
    }

    public void setUserAgent(String ua) {
        getSettings().setUserAgentString(ua);
    }

    /**
     * The resume URL is saved every time; the pause time is recorded only when reloading on start
     * is enabled.
     */
    @Override
    public void onBackground() {
        saveResumeUrl();
        if (reloadOnStartInterval <= 0) {
            return;
        }
        pausedAt = System.currentTimeMillis();
    }

    /**
     * With an interval of 600000 ms and eleven minutes spent in the background, the page reloads.
     * The pause time is cleared either way, so one background period leads to at most one check.
     */
    @Override
    public void onForeground() {
        if (reloadOnStartInterval == 0) {
            return;
        }
        if (pausedAt == 0) {
            return;
        }
        long delta = System.currentTimeMillis() - pausedAt;
        if (delta >= reloadOnStartInterval) {
            reload();
        }
        pausedAt = 0;
    }

    /**
     * The new state is always stored, even while handling is suspended, so
     * setSuspendNetworkHandling can compare it later.
     */
    @Override
    public void onNetworkChanged(boolean connected) {
        active = connected;
        if (suspendNetworkHandling) {
            return;
        }
        // A load deferred behind the error page is started as soon as any network change is
        // reported.
        if (pendingUrl != null && errorPageUrl != null && JsonUtil.areEqual(currentUrl, errorPageUrl)) {
            loadPendingUrl();
        }
        // Dialogs are handled only while the current URL has a host, so asset file pages never
        // show the pause dialog.
        if (currentUrl != null && extractHost(currentUrl) != null) {
            if (connected) {
                if (pauseDialog.isShowing()) {
                    pauseDialog.dismiss();
                    resumeTimers();
                    if (pendingUrl != null) {
                        loadPendingUrl();
                    }
                    // After an error, going back and reloading leaves the failed page and fetches
                    // the previous one again.
                    if (pendingGoBack) {
                        pendingGoBack = false;
                        goBack();
                        reload();
                    }
                }
            } else {
                // Pausing timers stops the page's JavaScript timers while the offline dialog is
                // shown.
                if (pauseDialogEnabled && !pauseDialog.isShowing()) {
                    pauseTimers();
                    pauseDialog.show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    /**
     * Calling it again does nothing. The activity listeners are removed only if initDialogs added
     * them. The listener lists are replaced, so callbacks after destroy reach no one, and the
     * resume URL is saved before the view goes.
     */
    @Override
    public void destroy() {
        if (destroyed) {
            return;
        }
        if (loadingDialog != null) {
            dismissLoadingDialogs();
        }
        pauseDialog = null;
        loadingDialog = null;
        timeoutDialog = null;
        JsonUtil.removeSettingsListener(this);

        destroyed = true;
        if (jsBridge != null) {
            jsBridge.release();
            jsBridge = null;
        }

        if (resumeKey != null) {
            saveResumeUrl();
        }

        if (initialized) {
            if (pushEnabled) {
                PushNotificationReceiver.unregisterReceiver(this);
            }
            if (backPressEnabled) {
                activity.removeBackPressHandler(this);
            }
            activity.removeActivityResultListener(this);
            activity.removeSaveStateListener(this);
            activity.removeRestoreStateListener(this);
            activity.removeDestroyListener(this);
            activity.removeStartListener(this);
            activity.removeStopListener(this);
            if (useDialogs) {
                NetworkMonitor.removeListener(this);
            }
        }
        pageStartListeners = new ArrayList();
        pageFinishListeners = new ArrayList();
        urlInterceptors = new ArrayList();
        navListeners = new ArrayList();

        if (logFlushDelay > 0) {
            activity.uiHandler.removeCallbacks(flushTask);
        }

        super.destroy();
    }

    /**
     * Cancels the delayed loading and timeout tasks and hides any dialog already showing;
     * initDialogs must have created the dialogs.
     */
    public void dismissLoadingDialogs() {
        activity.uiHandler.removeCallbacks(showLoadingTask);
        activity.uiHandler.removeCallbacks(showTimeoutTask);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    /**
     * 0 means network monitoring is off, 1 means online, -1 means offline.
     */
    public int getNetworkState() {
        if (!useDialogs) {
            return 0;
        }
        return active ? 1 : -1;
    }

    @Override
    public Handler getMainThread() {
        return activity.getHandler();
    }

    @Override
    public void onSaveState(Bundle outState) {
        saveState(outState);
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }

    /**
     * Handles the data keys in order: "forceRefresh" clears all cookies and reloads, "forceLink"
     * loads an absolute http, https or file URL, and "link", if enabled, is resolved against the
     * page's original URL. One message can trigger more than one load.
     */
    @Override
    public void onMessage(final RemoteMessage msg) {
        Map data = msg.getData();
        if (data.containsKey("forceRefresh")) {
            CookieManager.getInstance().removeAllCookie();
            reload();
        }
        if (data.containsKey("forceLink")) {
            String forceLink = (String) data.get("forceLink");
            if (forceLink != null && (forceLink.startsWith("http://") || forceLink.startsWith("https://") || forceLink.startsWith("file://"))) {
                loadUrl(forceLink);
            }
        }
        if (linksEnabled && data.containsKey("link")) {
            String base = getOriginalUrl();
            if (base != null) {
                String resolved = urlResolver.resolveAgainst(base, (String) data.get("link"));
                if (resolved != null) {
                    loadUrl(resolved);
                }
            }
        }
    }

    @Override
    public int getBackPressPrio() {
        return 100;
    }

    public void saveResumeUrl() {
        if (resumeKey == null) {
            return;
        }
        // The value written can be null, which leaves no saved page to resume.
        JsonUtil.getInstance().setCacheValue(resumeKey, resumeUrlValue);
    }

    public void setResumeUrl(String url) {
        restoreResume("resumeUrl", url);
    }

    /**
     * On the first call per instance, a change of device language since the last run clears the
     * saved URL. Only one key is accepted per instance. With a saved page, that page loads, and
     * url becomes the fallback if the load fails with an HTTP error.
     */
    public void restoreResume(String key, String url) {
        final JsonUtil settings = JsonUtil.getInstance();
        // forget the saved URL when the device language has changed
        if (!resumeKeyChecked) {
            resumeKeyChecked = true;
            String lang = Locale.getDefault().getLanguage();
            if (JsonUtil.differs(lang, settings.getCacheValue(key + "PrevLang"))) {
                settings.setCacheValue(key + "PrevLang", lang);
                settings.setCacheValue(key, null);
            }
        }
        if (resumeKey == null) {
            resumeKey = key;
        }
        if (!key.equals(resumeKey)) {
            throw new RuntimeException("A NexusWebView can only work with one resume key");
        }
        String resume = settings.getCacheValue(resumeKey);
        if (resume == null) {
            loadUrl(url);
        } else {
            fallbackUrl = url;
            loadUrl(resume);
        }
    }

    public void setErrorPage(String page) {
        // The language is added when the page is set, so later locale changes do not alter the
        // error page path.
        errorPageUrl = injectLanguage("file:///android_asset/" + page);
    }

    public void showErrorPage() {
        setErrorPage("error.html");
    }

    /**
     * Each request code is checked on its own. A result whose callback has already been answered
     * or cleared only shows a "result lost" dialog. Photo results without data come from the
     * camera file, which is then copied to public Pictures once permission allows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // a result arrived for a request whose callback is gone
        if ((requestCode == cameraRequestCode && singleFileCallback == null) ||
                (requestCode == fileRequestCode && fileCallback == null) ||
                (requestCode == emailRequestCode && emailCallback == null) ||
                (requestCode == phoneRequestCode && phoneCallback == null) ||
                (requestCode == contactRequestCode && contactCallback == null)) {
            final AlertDialog info = new AlertDialog.Builder(activity)
                    .setMessage(UiStrings.resultLost).setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false).create();
            info.show();
            return;
        }

        // no "else" below, each request code is checked on its own
        if (requestCode == cameraRequestCode) {
            Uri result = null;
            // The camera branch needs both a URI with a path and a waiting callback; a result
            // without data counts as a photo only if the file exists.
            if (cameraUri != null && cameraUri.getPath() != null) {
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        result = intent.getData();
                    } else if (new File(cameraUri.getPath()).exists()) {
                        result = cameraUri;
                        scanMediaFile(result);
                    }
                }
                singleFileCallback.onReceiveValue(result);
                singleFileCallback = null;
            }
        }

        if (requestCode == fileRequestCode && cameraUri != null) {
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                // Camera apps writing to EXTRA_OUTPUT return no data, so the existence of the
                // upload file decides whether a photo was taken.
                if (intent == null || intent.getDataString() == null) {
                    // if there is not data, then we may have taken a photo
                    if (uploadImageFile.exists()) {
                        results = new Uri[]{cameraUri};
                        // The upload copy is deleted at the next clearCachedFiles, so the public
                        // copy made by copyCameraImage is the one that stays.
                        cacheClearPending = true;
                        PermissionHelper permissionHelper = new PermissionHelper(activity);
                        final String permissionString = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.ACCESS_MEDIA_LOCATION;
                        permissionHelper.withPermission(permissionString, () -> copyCameraImage());
                    }
                } else {
                    String dataString = intent.getDataString();
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // A cancelled or empty pick still answers the callback with null.
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }

        if (requestCode == emailRequestCode) {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                String[] proj = {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS};
                Cursor addr = activity.getContentResolver().query(intent.getData(), proj, null, null, null);
                if (addr != null && addr.moveToFirst()) {
                    String name = addr.getString(0);
                    // A display name that is really an address or a phone number is dropped, so
                    // the result is just the address.
                    if (name != null && (name.contains("@") || name.matches("^[0-9 +\\-*#]+$"))) {
                        name = null;
                    }
                    name = (name == null ? "" : name).replace('"', ' ').replace('\'', ' ');

                    String email = addr.getString(1);
                    if (!JsonUtil.isNullOrEmpty(email)) {
                        email = (name.equals("") ? email : "\"" + name + "\" <" + email + ">");
                        evaluateJavascript(emailCallback + "(" + JSONObject.quote(email) + ")", null);
                    }
                }
                if (addr != null) {
                    addr.close();
                }
            }
            emailCallback = null;
        }

        if (requestCode == phoneRequestCode) {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                String[] proj = {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
                };
                Cursor phone = activity.getContentResolver().query(intent.getData(), proj, null, null, null);

                if (phone != null && phone.moveToFirst()) {
                    String number = phone.getString(2);
                    // The normalised number is preferred, with the raw number cut to digits and
                    // '+' as the fallback.
                    if (JsonUtil.isNullOrEmpty(number)) { // fall back to the raw number, keeping only digits and '+'
                        number = phone.getString(0).replaceAll("[^+\\d]+", "");
                    }
                    if (!JsonUtil.isNullOrEmpty(number)) {
                        final JSONObject resObj = new JSONObject();
                        JsonUtil.putNullable(resObj, "name", phone.getString(1));
                        JsonUtil.putNullable(resObj, "phone", number);
                        evaluateJavascript(phoneCallback + "(" + resObj + ")", null);
                    }
                }
                if (phone != null) {
                    phone.close();
                }
            }
            phoneCallback = null;
        }

        if (requestCode == contactRequestCode) {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                // Single mode passes one contact with its photo inlined to the saved callback.
                fetchContacts(intent.getData(), contactCallback, true);
            }
            contactCallback = null;
        }
    }

    public void setInternalHost(String host) {
        urlResolver.setBase(urlResolver.resolveAgainst(host, ""));
        host = injectLanguage(host);
        host = extractHost(host);
        if (host == null) {
            return;
        }
        Pattern re = Pattern.compile("([\\w\\-]+\\.\\w+)$");
        final Matcher m = re.matcher(host);
        if (m.find()) {
            internalHostSet = true;
            internalHost = m.toMatchResult().group(1);
        }
    }

    /**
     * Suspending records the current state; resuming replays onNetworkChanged only if the state
     * changed in between.
     */
    public void setSuspendNetworkHandling(boolean suspend) {
        if (suspend == suspendNetworkHandling) {
            return;
        }
        suspendNetworkHandling = suspend;
        if (suspend) {
            previouslyActive = active;
        } else if (previouslyActive != active) {
            onNetworkChanged(active);
        }
    }

    /**
     * Runs once, on the first load. It registers this view with the activity and the push
     * receiver, builds the dialogs, and takes the starting network state from the network monitor,
     * or assumes online when dialogs are off.
     */
    public void initDialogs() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (pushEnabled) {
            PushNotificationReceiver.registerReceiver(this);
        }
        if (backPressEnabled) {
            activity.addBackPressHandler(this);
        }
        activity.addActivityResultListener(this);
        activity.addSaveStateListener(this);
        activity.addRestoreStateListener(this);
        activity.addDestroyListener(this);
        activity.addStartListener(this);
        activity.addStopListener(this);

        if (useDialogs) {
            pauseDialog = new AlertDialog.Builder(activity).setCancelable(false)
                    .setView(activity.getLayoutInflater().inflate(LayoutIds.noNetworkLayout, null))
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        long lastBackPress = 0;

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // One back press is swallowed; a second press between 200 ms and 2 s
                            // later passes back to the activity, so a quick double press leaves
                            // the app.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                long now = System.currentTimeMillis();
                                long delta = now - lastBackPress;
                                if (delta > 200 && delta < 2000) {
                                    activity.onBackPressed();
                                }
                                lastBackPress = now;
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }).create();
            Window window = pauseDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Subscribing returns the current connection state, which becomes the starting value
            // of active.
            active = NetworkMonitor.addListener(this);
        } else {
            active = true;
        }

        loadingDialog = new AlertDialog.Builder(activity).setCancelable(false)
                .setView(activity.getLayoutInflater().inflate(LayoutIds.loadingLayout, null))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    long lastBackPress = 0;

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            long now = System.currentTimeMillis();
                            long delta = now - lastBackPress;
                            if (delta > 200 && delta < 2000) {
                                activity.onBackPressed();
                            }
                            lastBackPress = now;
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();
        Window window = loadingDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        timeoutDialog = new AlertDialog.Builder(activity).setMessage(UiStrings.loadTimeout)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Shows the loading dialog as for a new navigation and clears the pending state, so it runs
     * once.
     */
    private void loadPendingUrl() {
        showLoadingDelayed();
        loadAndNotify(pendingUrl, pendingHeaders);
        pendingUrl = null;
        pendingHeaders = null;
    }

    /**
     * Copies the uploaded camera photo to a Pictures subfolder named after the app label and has
     * the media scanner index it; any failure is only logged.
     */
    private void copyCameraImage() {
        try {
            File pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + NexusApp.getAppLabel());
            if (!pictureDir.exists()) {
                if (!pictureDir.mkdirs()) {
                    RemoteLogger.getInstance().debug("Could not create: " + pictureDir);
                }
            }

            File scrDst = new File(pictureDir + File.separator + uploadImageFile.getName());

            try (InputStream in = new FileInputStream(uploadImageFile); OutputStream out = new FileOutputStream(scrDst)) {
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }

            scanMediaFile(Uri.fromFile(scrDst));
        } catch (Exception e) {
            RemoteLogger.getInstance().debug("Could not copy camera file: " + e.getMessage());
        }
    }

    public File getUploadImageFile() {
        return uploadImageFile;
    }

    public String getAppVersion() {
        return NexusApp.getVersionName(activity);
    }

    /**
     * Turns links into absolute URLs against a stored base or a given page URL; the constructor's
     * anonymous class is the one in use.
     */
    public static abstract class UrlResolver {
        public abstract void setBase(String base);
        public abstract String resolve(String url);
        public abstract String resolveAgainst(String referencingUrl, String link);
    }
}
