/*
 * Shows a SuggestionAlertDialog built from the received intent. From Android 6.0 the app must
 * first hold the overlay permission and then the write-settings permission. When either is
 * missing, the user is sent to that system settings screen and no dialog appears for this
 * broadcast. Before the dialog opens, the notification posted under Constants.NOTIFICATION_ID is
 * cancelled.
 */
package com.evnelia.maker.Receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.evnelia.maker.Dialogs.SuggestionAlertDialog
import com.evnelia.maker.Utils.Constants

class DialogReceiver : BroadcastReceiver() {

    /**
     * Set at the start of onReceive so openAndroidPermissionsMenu can use it; because it is
     * lateinit, reading it before then throws.
     */
    internal lateinit var context: Context
    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        // Below API 23 neither permission is checked and the dialog opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                val permissionintent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.packageName))
                // Needed because a receiver's context is not an activity.
                permissionintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(permissionintent)
            } else {
                if (Settings.System.canWrite(context)) {
                    val mNotificationManager = context.getSystemService(
                            Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.cancel(Constants.NOTIFICATION_ID)
                    SuggestionAlertDialog(context).InitAlertDialog(context, intent)
                } else {
                    openAndroidPermissionsMenu()
                }
            }
        } else
            SuggestionAlertDialog(context).InitAlertDialog(context, intent)
    }

    private fun openAndroidPermissionsMenu() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        intent.data = Uri.parse("package:" + context.getPackageName())
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
