/*
 * Runs when a scheduled alarm fires and posts one notification from the extras that
 * NotificationHelper packed. The notification uses the app name as its title and the sent text as
 * its body. Tapping it opens AppActivity.
 */
package com.mellatix.mp.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.mellatix.mp.R;

import org.cocos2dx.cpp.AppActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String contentString = bundle.getString("Content");
        String tickerText = bundle.getString("Ticker");
        // groupID becomes the notification id below, so a later alarm with the same group replaces
        // the one on screen. A missing value falls back to 0.
        int groupID = bundle.getInt("GroupID", 0);

        Intent intentNoti = new Intent(context, AppActivity.class);
        // Request code 0 and no flags give every notification the same PendingIntent, which only
        // opens AppActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentNoti, 0);

        NotificationCompat.Builder bBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setTicker(tickerText)
                .setContentText(contentString)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.notification_icon)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentIntent(pIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(groupID, bBuilder.build());
    }
}
