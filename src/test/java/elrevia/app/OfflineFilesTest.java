/*
 * Tests offline files through NativeUtils: background downloads via DownloadManager, the receiver
 * moving a finished file into place, lookups of stored files, cropped image variants, and opening
 * a file through the FileProvider. Files sit where OfflineFilesHelper's getTmpDir and
 * getTargetFile put them. Answers are compared with url, which turns a file path into the bridge's
 * _capacitor_file_ URL. The system's side of a download is played by hand: the test writes the
 * file and sends the completion broadcast itself.
 */
package elrevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

/** Offline files through NativeUtils. */
public class OfflineFilesTest extends AppTestCase {
  /**
   * files appends each name to this base to make the download URLs.
   */
  private static final String SERVER = "https://files.example/";

  @Test
  public void downloadedFileBecomesAnOfflineFile() throws Exception {
    call("NativeUtils", "downloadOfflineFilesInBackground", files("a.pdf"));
    DownloadManager.Request request = downloads().getRequest(0);
    // The title is the helper's prefix plus the file name, the same prefix that
    // OfflineFilesDownloadReceiver strips off again.
    assertEquals(OfflineFilesHelper.getTitlePrefix(activity) + "a.pdf", shadowOf(request).getTitle());
    File downloaded = new File(OfflineFilesHelper.getTmpDir(activity), "a.pdf");
    // The download first lands in the temporary directory.
    assertEquals(Uri.fromFile(downloaded), shadowOf(request).getDestination());

    // the system's DownloadManager writes the file, then tells the app
    downloaded.getParentFile().mkdirs();
    Files.write(downloaded.toPath(), new byte[] {1, 2, 3});
    // Id 0 is the first request recorded by ShadowDownloadManager. setPackage delivers the
    // broadcast to this app's receiver.
    activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L).setPackage(activity.getPackageName()));
    // Lets the receiver run on the main looper.
    shadowOf(Looper.getMainLooper()).idle();

    File offline = OfflineFilesHelper.getTargetFile(activity, "a.pdf");
    // The file is moved, not copied: the temporary copy no longer exists.
    assertFalse(downloaded.exists());
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(offline.toPath()));
    JSONObject found = call("NativeUtils", "offlineFile", "{\"id\":\"a\",\"extension\":\"pdf\"}");
    assertEquals(url(offline), found.getJSONObject("data").getString("url"));
  }

  @Test
  public void downloadsSkipNamesInProgressAndFilesPresent() throws Exception {
    File present = OfflineFilesHelper.getTargetFile(activity, "present.pdf");
    present.getParentFile().mkdirs();
    present.createNewFile();
    // An old modification time lets the test see the present file being touched instead of
    // downloaded again.
    present.setLastModified(1000);

    call("NativeUtils", "downloadOfflineFilesInBackground", files("a.pdf", "a.pdf", "present.pdf"));
    // Five names give two requests. The second a.pdf in the first call and present.pdf are
    // skipped, and so is a.pdf in this call, while it is still downloading. That leaves a.pdf and
    // dir%2Fb.pdf, whose title keeps only b.pdf.
    call("NativeUtils", "downloadOfflineFilesInBackground", files("a.pdf", "dir%2Fb.pdf"));

    assertEquals(2, downloads().getRequestCount());
    assertEquals(OfflineFilesHelper.getTitlePrefix(activity) + "b.pdf", shadowOf(downloads().getRequest(1)).getTitle());
    // The skipped file that was already present gets a newer modification time.
    assertTrue(present.lastModified() > 1000);
  }

  @Test
  public void offlineFileRejectsMissingAndEscapingNames() throws Exception {
    assertEquals("Offline file none.pdf not exists", error(call("NativeUtils", "offlineFile", "{\"id\":\"none\",\"extension\":\"pdf\"}")));
    // A name containing .. gets its own message rather than being reported as missing.
    assertEquals("Invalid offline file name ../x.pdf", error(call("NativeUtils", "offlineFile", "{\"id\":\"../x\",\"extension\":\"pdf\"}")));
  }

  @Test
  public void offlineImageCropsOnce() throws Exception {
    File origin = OfflineFilesHelper.getTargetFile(activity, "img.png");
    origin.getParentFile().mkdirs();
    // A 4 by 3 PNG serves as the origin image.
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", origin);

    // The 2 by 1 result fits reading the crop as x 1, y 1, width 2, height 1. The variant name
    // carries the crop as c1x1x2x1, between the id and the extension.
    String options = "{\"id\":\"img\",\"extension\":\"png\",\"crop\":[1,1,2,1]}";
    File variant = OfflineFilesHelper.getTargetFile(activity, "img.variant_c1x1x2x1.png");
    assertEquals(url(variant), call("NativeUtils", "offlineImage", options).getJSONObject("data").getString("url"));
    BufferedImage cropped = ImageIO.read(variant);
    assertEquals(List.of(2, 1), List.of(cropped.getWidth(), cropped.getHeight()));
    try (ImageInputStream in = ImageIO.createImageInputStream(variant)) {
      // The variant keeps the origin's PNG format.
      assertEquals("png", ImageIO.getImageReaders(in).next().getFormatName());
    }

    // With the origin deleted, the second call can only succeed by reusing the variant it already
    // wrote.
    origin.delete();
    assertEquals(url(variant), call("NativeUtils", "offlineImage", options).getJSONObject("data").getString("url"));
  }

  @Test
  public void offlineImageFallsBackToTheOriginOrRejects() throws Exception {
    File origin = OfflineFilesHelper.getTargetFile(activity, "img.bmp");
    origin.getParentFile().mkdirs();
    origin.createNewFile();
    // The empty .bmp gives no image to crop, so the call answers with the origin's own URL.
    JSONObject unknownFormat = call("NativeUtils", "offlineImage", "{\"id\":\"img\",\"extension\":\"bmp\",\"crop\":[0,0,1,1]}");
    assertEquals(url(origin), unknownFormat.getJSONObject("data").getString("url"));

    // A missing origin, with no variant, rejects with the generic message.
    assertEquals("Unknown error", error(call("NativeUtils", "offlineImage", "{\"id\":\"none\",\"extension\":\"png\",\"crop\":[0,0,1,1]}")));
  }

  @Test
  public void openLocalFileViewsItThroughTheFileProvider() throws Exception {
    File file = OfflineFilesHelper.getTargetFile(activity, "a.pdf");
    // The file is never created here; the content URI is built from its path alone.
    post("NativeUtils", "openLocalFile", new JSONObject().put("uri", "file://" + file.getAbsolutePath()).toString());

    Intent view = startedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The offline directory maps to the offline-files path under the elrevia.app.fileprovider
    // authority.
    assertEquals(Uri.parse("content://elrevia.app.fileprovider/offline-files/a.pdf"), view.getData());
    assertEquals("application/pdf", view.getType());
    // The viewing app gets read access to the content URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  private static String files(String... names) throws Exception {
    JSONArray files = new JSONArray();
    for (String name : names) {
      files.put(SERVER + name);
    }
    return new JSONObject().put("files", files).toString();
  }

  private ShadowDownloadManager downloads() {
    return shadowOf(activity.getSystemService(DownloadManager.class));
  }

  private String url(File file) {
    // Mirrors how the bridge serves a local file: its app URL, then _capacitor_file_, then the
    // absolute path.
    return activity.getBridge().getAppUrl() + "/_capacitor_file_" + file.getAbsolutePath();
  }
}
