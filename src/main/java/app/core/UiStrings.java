/*
 * Gathers the app's user-facing texts as resource ids, so callers pass one of these constants to
 * Context.getString instead of naming R.string entries themselves.
 */
package app.core;

import com.nexusromania.nexusapp.R;

/**
 * String ids of the texts that the web view and the plugin show; the texts are in
 * res/values/strings.xml.
 */
public abstract class UiStrings {
   /**
    * Each value is an int resource id, not the text; resolve it with getString on a context, as
    * ProgressTask does for loadTimeout.
    */
   public static final int chooseFile = R.string.choose_file;
   public static final int close = R.string.close;
   public static final int downloadFinished = R.string.download_finished;
   public static final int downloadProgress = R.string.download_progress;
   public static final int downloading = R.string.downloading;
   public static final int downloadingUpdate = R.string.downloading_update;
   public static final int goBack = R.string.go_back;
   public static final int leavePage = R.string.leave_page;
   public static final int loadError = R.string.load_error;
   /**
    * ProgressTask's timeout builds the message of the Exception it hands to onFailure from this
    * string.
    */
   public static final int loadTimeout = R.string.load_timeout;
   public static final int noAppForLink = R.string.no_app_for_link;
   public static final int noFileManager = R.string.no_file_manager;
   public static final int offline = R.string.offline;
   public static final int openFolder = R.string.open_folder;
   public static final int openMapWith = R.string.open_map_with;
   public static final int permissionDenied = R.string.permission_denied;
   /**
    * ContactsTest expects this text in a dialog when a picker result comes back for a request code
    * that was already answered.
    */
   public static final int resultLost = R.string.result_lost;
   public static final int retry = R.string.retry;
   public static final int share = R.string.share;
   public static final int shareChooserTitle = R.string.share_chooser_title;
   public static final int shareWith = R.string.share_with;
   public static final int updateTitle = R.string.update_title;
}
