/*
 * Posts a notification for a track, and tapping it sends a broadcast with action DialogReceiver
 * carrying the same four extras received here. The title line greets the saved user name. The
 * collapsed message shortens the track title, while the expanded text keeps it whole. Because it
 * uses Constants.NOTIFICATION_ID, each post replaces the previous one, and DialogReceiver cancels
 * that same ID when the dialog is shown.
 */
package com.evnelia.maker.Receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.evnelia.maker.Activties.Activity_Settings
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.R
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref

class NotificationReciever : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val Cachepath = intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)
        // Must be present, because its length is read below.
        var title = intent.getStringExtra(DBHelper.MUSIC_COLUMN_title)
        val orignalpath = intent.getStringExtra(DBHelper.MUSIC_COLUMN_path)
        // This is 0 when the extra is missing.
        val toneduration = intent.getIntExtra(Constants.KEY_TONE_DURATION, 0)

        val alertintent = Intent("DialogReceiver")
        val icon = BitmapFactory.decodeResource(context.resources,
                R.mipmap.ic_launcher)
        val Msgtype = context.getString(R.string.settings_RingTone_Title)
        val lengthlimit = 16
        alertintent.putExtra(DBHelper.MUSIC_COLUMN_title, title)
        alertintent.putExtra(DBHelper.MUSIC_COLUMN_path, orignalpath)
        alertintent.putExtra(Constants.KEY_SAVED_RINGTONE_PATH, Cachepath)
        alertintent.putExtra(Constants.KEY_TONE_DURATION, toneduration)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap delivers the newest track.
        val pendingalertintent = PendingIntent.getBroadcast(context, 0,
                alertintent, PendingIntent.FLAG_UPDATE_CURRENT)

        val sp_username = SharedPref(context).LoadString(Activity_Settings.KEY_PREF_User_Name, "")
        val strtitle = context.getString(R.string.notification_alert_title1) + sp_username + "!"

        // Built before truncation so the expanded view shows the full title.
        val Bigmessage = (context.getString(R.string.notification_alert_title2)
                + " " + title + " "
                + context.getString(R.string.notification_alert_title3)
                + " " + Msgtype)
        // A 20-character title becomes its first 16 characters plus ".."; titles of 16 or fewer
        // characters stay as they are.
        if (title.length > lengthlimit)
            title = title.substring(0, lengthlimit) + ".."
        val message = (context.getString(R.string.notification_alert_title2)
                + " " + title + " "
                + context.getString(R.string.notification_alert_title3)
                + " " + Msgtype)


        val builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setTicker(
                        message)
                .setContentTitle(
                        strtitle)
                .setContentText(
                        message).setStyle(
                        NotificationCompat.BigTextStyle().bigText(
                                Bigmessage)).setContentIntent(
                        pendingalertintent)
        // From API 23 a tap leaves the notification in place, since DialogReceiver cancels it only
        // once both permissions are granted; earlier versions dismiss it on tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setAutoCancel(false)
            builder.setOngoing(false)
        } else {
            builder.setAutoCancel(true)
        }
        val notificationmanager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationmanager.notify(Constants.NOTIFICATION_ID,
                builder.build())

    }
}
