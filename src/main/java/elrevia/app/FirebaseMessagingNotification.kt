/*
 * Builds and posts a Firebase Cloud Messaging notification itself, using the Firebase SDK's
 * CommonNotificationBuilder, so that the message's data map can be attached to the notification's
 * extras. handleNotification starts the optional image download on the supplied executor, builds
 * the notification while that download runs, then waits up to five seconds for the bitmap before
 * posting through NotificationManager. A failed or late image only drops the picture; the
 * notification is still shown. The class never shuts the executor down, so the caller has to do
 * that after handleNotification returns.
 */
package elrevia.app

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.CommonNotificationBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.ImageDownload
import com.google.firebase.messaging.NotificationParams

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FirebaseMessagingNotification (
    private val service: FirebaseMessagingService,
    private val params: NotificationParams,
    private val data: Map<String, String>,
    private val executor: ExecutorService
) {
    /** Create and show the notification.
     *
     * @return `true` if notification is shown.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun handleNotification(): Boolean {
        // Started before the notification is built so the download overlaps with that work; null
        // when the message carries no "gcm.n.image" value or ImageDownload.create yields nothing,
        // in which case no wait happens later.
        val imageDownload = startImageDownloadInBackground()

        // Reading manifestMetadata here is what can throw PackageManager.NameNotFoundException,
        // which is why handleNotification declares it.
        val notificationInfo = CommonNotificationBuilder.createNotificationInfo(
            service.baseContext,
            service.applicationContext,
            params,
            "fcm_fallback_notification_channel",
            manifestMetadata
        )
        // Expose the message data to the notification through its extras.
        notificationInfo.notificationBuilder.extras.putBundle("data", bundleOf(*data.toList().toTypedArray()))

        // Must run after the builder exists and before showNotification, because build() captures
        // whatever icon and style are set at that moment.
        waitForAndApplyImageDownload(notificationInfo.notificationBuilder, imageDownload)
        showNotification(notificationInfo)
        // Image failures are logged and swallowed, so the result is true whenever no exception
        // escapes.
        return true
    }

    private fun startImageDownloadInBackground(): ImageDownload? =
        ImageDownload.create(params.getString("gcm.n.image"))?.apply {
            start(executor)
        }

    private fun waitForAndApplyImageDownload(
        builder: NotificationCompat.Builder,
        imageDownload: ImageDownload?
    ) {
        try {
            imageDownload?.let {
                // Blocks the calling thread for at most IMAGE_DOWNLOAD_TIMEOUT_SECONDS (5 s); on
                // success the bitmap becomes both the large icon and the big picture, and
                // bigLargeIcon is cleared so the expanded view does not show it twice.
                val bitmap = Tasks.await(it.task, IMAGE_DOWNLOAD_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
                builder.setLargeIcon(bitmap)
                builder
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?))
            }
        } catch (e: ExecutionException) {
            // ExecutionException wraps the download's own failure, so its cause is what gets
            // logged.
            Log.w(TAG, "Failed to download image: ${e.cause}")
        } catch (e: InterruptedException) {
            // If we have been interrupted, re-set the interrupt status
            Log.w(TAG, "Interrupted while downloading image, showing notification without it")
            imageDownload?.close()
            Thread.currentThread().interrupt()
        } catch (e: TimeoutException) {
            Log.w(TAG, "Failed to download image in time, showing notification without it")
            // Closes the unfinished download rather than leaving it pending on the executor.
            imageDownload?.close()
        }
    }

    private fun showNotification(notificationInfo: CommonNotificationBuilder.DisplayNotificationInfo) {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Showing notification")
        val notificationManager = service.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The tag and id come from the built notification info, so a later message producing the
        // same pair replaces this notification instead of adding another.
        notificationManager.notify(
            notificationInfo.tag,
            notificationInfo.id,
            notificationInfo.notificationBuilder.build()
        )
    }

    /**
     * Looked up again on every access; an app with no manifest meta-data yields Bundle.EMPTY
     * instead of null.
     */
    private val manifestMetadata: Bundle
        get() {
            val applicationInfo = service.packageManager.getApplicationInfo(
                service.applicationInfo.packageName, PackageManager.GET_META_DATA
            )
            return applicationInfo.metaData ?: Bundle.EMPTY
        }

    companion object {
        private const val IMAGE_DOWNLOAD_TIMEOUT_SECONDS = 5

        private const val TAG = "FirebaseMessaging"
    }
}
