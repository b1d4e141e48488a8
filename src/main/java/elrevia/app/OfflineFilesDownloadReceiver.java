/*
 * Reacts to a finished DownloadManager download. It queries the download by the id from the
 * broadcast, and when the title starts with OfflineFilesHelper's title prefix, it hands the rest
 * of the title to OfflineFilesHelper.fileDownloaded. Other downloads, and ids that the query
 * doesn't return, are left alone.
 */
package elrevia.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Moves a finished offline file download into place (see OfflineFilesHelper.downloadFiles).
 */
public class OfflineFilesDownloadReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    String titlePrefix = OfflineFilesHelper.getTitlePrefix(context);
    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    // Try-with-resources closes the cursor whether or not a row came back.
    try (Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
      if (c.moveToFirst()) {
        String title = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));

        if (title.startsWith(titlePrefix)) {
          OfflineFilesHelper.fileDownloaded(context, title.substring(titlePrefix.length()));
        }
      }
    }
  }
}
