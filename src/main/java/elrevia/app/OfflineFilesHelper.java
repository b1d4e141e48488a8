/*
 * Manages offline copies of files for the web layer. downloadFiles queues missing files with the
 * system DownloadManager into an external app directory, tagging each title with a package-based
 * prefix so later calls can spot ones still running. fileDownloaded then moves a finished file
 * into the internal "offline-files" directory. offlineFile and offlineImage look there and return
 * a Capacitor file URL. offlineImage also builds and caches cropped or re-encoded image variants
 * with Spectrum. Every name built from caller input goes through resolveInDir, which keeps it
 * inside its directory.
 */
package elrevia.app;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.facebook.spectrum.DefaultPlugins;
import com.facebook.spectrum.EncodedImageSink;
import com.facebook.spectrum.EncodedImageSource;
import com.facebook.spectrum.Spectrum;
import com.facebook.spectrum.image.EncodedImageFormat;
import com.facebook.spectrum.logging.SpectrumLogcatLogger;
import com.facebook.spectrum.options.TranscodeOptions;
import com.facebook.spectrum.requirements.EncodeRequirement;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class OfflineFilesHelper {
  private static final String TAG = "OfflineFilesHelper";
  /**
   * The same subdirectory name is used for the internal target directory, the external temporary
   * directory and the download destination, so fileDownloaded finds the file where DownloadManager
   * wrote it.
   */
  private static final String offlineFilesDirectoryName = "offline-files";

  public static File getTargetDir(Context context) {
    return new File(context.getFilesDir(), offlineFilesDirectoryName);
  }

  public static File getTargetFile(Context context, String filename) {
    return resolveInDir(getTargetDir(context), filename);
  }

  public static File getTmpFile(Context context, String filename) {
    return resolveInDir(getTmpDir(context), filename);
  }

  /**
   * Canonicalizes both paths and rejects any name that resolves outside dir. For example, "../x"
   * under ".../offline-files" becomes ".../x" and throws IllegalArgumentException.
   */
  private static File resolveInDir(File dir, String filename) {
    File file = new File(dir, filename);

    try {
      // The trailing separator stops a sibling such as ".../offline-files-old/a" from passing the
      // prefix test.
      String basePath = new File(dir.getPath()).getCanonicalPath() + File.separator;

      if (!file.getCanonicalPath().startsWith(basePath)) {
        throw new IllegalArgumentException("Invalid offline file name " + filename);
      }
    } catch (IOException e) {
      // Wrapping the IOException lets callers catch the single IllegalArgumentException type for
      // every bad name.
      throw new IllegalArgumentException("Invalid offline file name " + filename, e);
    }

    return file;
  }

  public static File getTmpDir(Context context) {
    return new File(context.getExternalFilesDir(null), offlineFilesDirectoryName);
  }

  public static String getTitlePrefix(Context context) {
    // Prefixing DownloadManager titles this way lets downloadFiles tell this app's offline
    // downloads apart from other entries.
    return context.getApplicationContext().getPackageName() + ":offline-file:";
  }

  public static void offlineFile(Plugin plugin, PluginCall call) {
    String id = call.getString("id");
    String extension = call.getString("extension");

    File file;

    try {
      // The file name is id plus extension, e.g. id "42" and extension "pdf" give "42.pdf".
      file = getTargetFile(plugin.getContext(), id + "." + extension);
    } catch (IllegalArgumentException e) {
      call.reject(e.getMessage());

      return;
    }

    // quick check if file is available
    if (!file.exists()) {
      call.reject("Offline file " + file.getName() + " not exists");

      return;
    }

    // Prefixes the absolute path with the bridge's "_capacitor_file_" route, so the web view loads
    // the file through the Capacitor bridge.
    call.resolve(new JSObject().put("url", plugin.getBridge().getAppUrl() + "/_capacitor_file_" + file.getAbsolutePath()));
  }

  public static void offlineImage(Plugin plugin, PluginCall call) {
    File file;

    try {
      Context context = plugin.getContext();
      String id = call.getString("id");
      String extension = call.getString("extension");
      JSArray crop = call.getArray("crop");
      // With a four-number crop the variant name adds it, e.g. id "42", "jpg", crop
      // [10,20,300,200] gives "42.variant_c10x20x300x200.jpg". Once written, such a variant is
      // served straight away on later calls without transcoding again.
      String originFilename = id + "." + extension;

      // cropped variant when crop is requested, otherwise the origin file
      file = getTargetFile(context, crop != null && crop.length() == 4
        ? id + ".variant" + "_c" + crop.join("x") + "." + extension
        : originFilename);

      // quick check if file is available
      if (!file.exists()) {
        // missing origin is unexpected
        File originFile = getTargetFile(context, originFilename);

        // Reached only when the requested file is missing; the exception ends in the catch below,
        // which rejects with "Unknown error".
        if (!originFile.exists()) {
          throw new Exception("Origin offline file not exists " + originFilename);
        }

        // map extension to a known image format
        EncodedImageFormat requestedFormat = null;
        // Extensions are matched without regard to case; an extension not listed here leaves the
        // format null.
        if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
          requestedFormat = EncodedImageFormat.JPEG;
        } else {
          if (extension.equalsIgnoreCase("png")) {
            requestedFormat = EncodedImageFormat.PNG;
          } else if (extension.equalsIgnoreCase("webp")) {
            requestedFormat = EncodedImageFormat.WEBP;
          } else if (extension.equalsIgnoreCase("avif")) {
            requestedFormat = EncodedImageFormat.AVIF;
          } else if (extension.equalsIgnoreCase("gif")) {
            requestedFormat = EncodedImageFormat.GIF;
          } else if (extension.equalsIgnoreCase("heif")) {
            requestedFormat = EncodedImageFormat.HEIF;
          }
        }

        // PNG and WebP are re-encoded in their own format and every other known format is encoded
        // as JPEG, at quality 100. The variant file still carries the requested extension.
        if (requestedFormat != null) {
          // transcode logic, Spectrum encodes JPEG, PNG and WebP, other formats get a JPEG variant
          TranscodeOptions.Builder transcodeOptionsBuilder = TranscodeOptions.Builder(
            new EncodeRequirement(requestedFormat == EncodedImageFormat.PNG || requestedFormat == EncodedImageFormat.WEBP ? requestedFormat : EncodedImageFormat.JPEG, 100)
          );

          // The crop array is x, y, width, height, turned here into left, top, right, bottom; e.g.
          // [10,20,300,200] becomes (10, 20, 310, 220).
          transcodeOptionsBuilder.cropAbsoluteToOrigin(
            crop.getInt(0), crop.getInt(1), crop.getInt(0) + crop.getInt(2), crop.getInt(1) + crop.getInt(3), true
          );

          Spectrum spectrum = Spectrum.make(new SpectrumLogcatLogger(Log.DEBUG), DefaultPlugins.get());

          // Writes the variant next to the origin, so the existence check above finds it on the
          // next request.
          spectrum.transcode(EncodedImageSource.from(originFile), EncodedImageSink.from(file), transcodeOptionsBuilder.build(), context);
        } else {
          // unknown image format, use original file directly
          file = originFile;
        }
      }

      call.resolve(new JSObject().put("url", plugin.getBridge().getAppUrl() + "/_capacitor_file_" + file.getAbsolutePath()));
    } catch (Exception e) {
      call.reject("Unknown error", e);
    }
  }

  /**
   * Collects this app's unfinished downloads, then for each requested URL either skips it,
   * refreshes an existing file's time, or enqueues a new download. A failure on one entry is
   * logged and does not stop the rest.
   */
  public static void downloadFiles(Plugin plugin, PluginCall call) {
    Context context = plugin.getContext();
    String titlePrefix = getTitlePrefix(context);

    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Query q;
    Cursor c;

    // collect active downloads
    HashSet<String> downloadsInProgress = new HashSet<String>();

    q = new DownloadManager.Query();

    // The status flags are ORed, so the query matches downloads that are pending, running or
    // paused.
    c = downloadManager.query(q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));
    while (c.moveToNext()) {
      String title = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));

      if (title.startsWith(titlePrefix)) {
        // Stripping the prefix leaves the bare file name, e.g. "<package>:offline-file:42.pdf"
        // gives "42.pdf", the same form as baseFilename below.
        downloadsInProgress.add(title.replace(titlePrefix, ""));
      }
    }
    c.close();

    // check and filter new requested downloads
    JSArray files = call.getArray("files");
    // Each entry is handled in its own try, so one bad URL or unsafe name is logged and skipped.
    for (int idx = 0; idx < files.length(); idx++) {
      try {
        String fileUrl = files.getString(idx);

        // decode encoded path separators "%2F" to get the file name
        Uri fileUrlParsed = Uri.parse(fileUrl.replace("%2F", "/"));
        // Encoded slashes are turned back into real ones first, so the last path segment is the
        // final file name, e.g. ".../a%2F42.pdf" gives "42.pdf".
        String baseFilename = fileUrlParsed.getLastPathSegment();
        File baseFile = getTargetFile(context, baseFilename);

        // A download that is already queued or running is not enqueued a second time.
        if (downloadsInProgress.contains(baseFilename)) {
          continue;
        }

        // An existing file is not downloaded again; its modification time is set to now to record
        // the latest request.
        if (baseFile.exists()) {
          // set "last modified date" timestamp of the file
          baseFile.setLastModified(System.currentTimeMillis());

          continue;
        }

        // Adding the name here also stops the same file from being queued twice when it appears
        // more than once in one request.
        downloadsInProgress.add(baseFilename);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));

        // Downloads run over mobile data or Wi-Fi but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);

        // This destination is the same path getTmpFile gives, in the external files directory,
        // which is where fileDownloaded reads from.
        request.setDestinationInExternalFilesDir(context, null, offlineFilesDirectoryName + "/" + baseFilename);
        // The prefixed title is what the next downloadFiles call uses to see this download as in
        // progress.
        request.setTitle(titlePrefix + baseFilename);
        request.setVisibleInDownloadsUi(true);

        downloadManager.enqueue(request);

        Log.d(TAG, "Downloading offline file " + baseFilename);
      } catch (Exception e) {
        Log.d(TAG, "Preparing file download error", e);
      }
    }

    // The call resolves as soon as requests are queued, without waiting for downloads to finish or
    // for any skipped entries.
    call.resolve();
  }

  /**
   * Moves a finished download from the external temporary directory into the internal target
   * directory. Any error, including an unsafe name, is only logged.
   */
  public static void fileDownloaded(Context context, String filename) {
    Log.d(TAG, "File " + filename + " downloaded");

    try {
      File tmpFile = getTmpFile(context, filename);
      File targetFile = getTargetFile(context, filename);

      // move downloaded file to other path
      moveFile(tmpFile, targetFile);
    } catch (Exception e) {
      Log.d(TAG, "File completion error", e);
    }
  }

  /**
   * Move downloaded file
   */
  private static void moveFile(File sourceFile, File destFile) throws FileNotFoundException, IOException {
    // make sure the target directory will exist
    File destDir = destFile.getParentFile();
    // Creates the internal offline-files directory on the first move.
    if (!destDir.exists()) {
      destDir.mkdirs();
    }

    // Copies through streams rather than renaming, which works between the external and internal
    // storage locations.
    InputStream in = new FileInputStream(sourceFile);
    OutputStream out = new FileOutputStream(destFile);

    // Copy the bits from input stream to output stream
    byte[] buf = new byte[1024];
    int len;

    // read returns -1 at end of stream, and only the len bytes actually read are written.
    while ((len = in.read(buf)) != -1) {
      out.write(buf, 0, len);
    }

    in.close();
    out.flush();
    // The source file is deleted only after the copy has been written and closed.
    out.close();

    // cleanup
    sourceFile.delete();
  }
}
