/*
 * Posts an app notification that reopens the app at SplashActivity with a rebuilt back stack, and
 * also shows the same text as a toast. On Android O and later, notify first creates or updates the
 * channel, since notifications there need one.
 */
package com.galbetra.babynursing.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.galbetra.babynursing.R
import com.galbetra.babynursing.setup.SplashActivity

class NotificationMgr {
    companion object {
        fun getPendingIntent(context: Context): PendingIntent {
            val notificationIntent = Intent(context, SplashActivity::class.java)
            val stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(notificationIntent);

            // Gets a PendingIntent containing the entire back stack
            return stackBuilder.getPendingIntent(12345, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)!!
        }

        fun notify(context: Context, appName: String, alertBody: String) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "baby_nursing"
            val channelName = appName

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                mChannel.description = "Baby Nursing Channel"
                mChannel.enableLights(true)
                // On O and later, the channel's vibration pattern applies. The builder's
                // setVibrate pattern takes effect only on older versions.
                mChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                mChannel.enableVibration(true)
                notificationManager.createNotificationChannel(mChannel)
            }
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                    .setVibrate(longArrayOf(0, 100, 100, 100, 100, 100))
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(appName)
                    .setContentText(alertBody)
                    .setTicker(alertBody)
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setContentIntent(getPendingIntent(context))


            // The id comes from the new builder object, so successive notifications usually stack
            // instead of replacing one another.
            notificationManager.notify(notificationBuilder.hashCode(), notificationBuilder.build())
            Toast.makeText(context, alertBody, Toast.LENGTH_LONG).show()
        }
    }
}
