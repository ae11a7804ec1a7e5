package com.evnelia.maker.ServerSide

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage
import com.evnelia.maker.Activties.Activity_Main
import com.evnelia.maker.R

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        this.generateNotification(remoteMessage)
    }

    private fun generateNotification(remoteMessage: RemoteMessage) {
        val notificationIntent = Intent(this, Activity_Main::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; the notification's ID as request
        // code gives each stacked notification its own. CLEAR_TOP brings an existing
        // Activity_Main forward and closes the activities above it.
        val intent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT)
        // The payload's title is shown, or the fixed resource string when the payload has none.
        val r_title = remoteMessage.notification?.title ?: resources
                .getString(R.string.Default_Notification_Title)

        val defaultSoundUri = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION)
        val mNotifyBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(r_title)
                .setContentText(remoteMessage.notification?.body).setAutoCancel(true)
                .setSound(defaultSoundUri).setContentIntent(intent)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // IDs increase per message, so notifications stack. Past 2^30 (1,073,741,824) they restart
        // at 0, well before Int overflow.
        if (NOTIFICATION_ID > 1024 * 1024 * 1024) {
            NOTIFICATION_ID = 0
        }
        manager.notify(NOTIFICATION_ID++, mNotifyBuilder.build())

    }

    companion object {
        var NOTIFICATION_ID = 1
    }

}
