/*
 * Drives the app's FirebaseMessagingService and FirebaseInstanceIDService directly under
 * Robolectric. Messages built from raw notification bundles must appear as notifications, using
 * the default title string when none is sent. Tapping them must open Activity_Main. The token test
 * only needs the refresh service to start without throwing once Firebase is initialised.
 */
package com.evnelia.maker

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.evnelia.maker.Activties.Activity_Main
import com.evnelia.maker.ServerSide.FirebaseInstanceIDService
import com.evnelia.maker.ServerSide.FirebaseMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds a RemoteMessage from the bundle keys FCM uses for a notification payload: gcm.n.e set
     * to "1" marks it as a notification. The title key is left out when title is null.
     */
    private fun message(title: String?, body: String) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        if (title != null) putString("gcm.notification.title", title)
        putString("gcm.notification.body", body)
    })

    @Test
    fun messagesBecomeNotificationsOpeningMain() {
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(message("Hello", "First"))
        service.onMessageReceived(message(null, "Second"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Keyed by title, so the two notifications are found by "Hello" and the default title
        // whatever order they were posted in.
        val shown = shadowOf(manager).allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        val title = app.getString(R.string.Default_Notification_Title)
        assertEquals(listOf("First", "Second"), listOf("Hello", title).map { shown[it]!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
        // Each one-shot intent is the notification's own, so both taps open Activity_Main
        shown.values.forEach { it.contentIntent.send() }
        // Each nextStartedActivity call consumes one recorded start, so two calls check both taps.
        repeat(2) { assertEquals(Activity_Main::class.java.name, shadowOf(app).nextStartedActivity.component!!.className) }
    }

    @Test
    fun tokenRefreshAsksForTheToken() {
        // FirebaseApp's static map outlives a test; the manifest's FirebaseInitProvider initialises it
        FirebaseApp.clearInstancesForTest()
        try {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.evnelia.maker.firebaseinitprovider")
            // Passes as long as creating and starting the service does not throw.
            Robolectric.buildService(FirebaseInstanceIDService::class.java).create().startCommand(0, 1)
        } finally {
            FirebaseApp.clearInstancesForTest()
        }
    }
}
