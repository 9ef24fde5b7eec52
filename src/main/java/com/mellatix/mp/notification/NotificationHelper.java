/*
 * Schedules and cancels local notifications. registerLocalNotification sets an alarm that, at a
 * given Unix time in seconds, broadcasts the text, group id and app-name ticker to
 * NotificationReceiver. cancelAllNotification finds those alarms by the same request codes and
 * removes them, then clears the app's shown notifications.
 */
package com.mellatix.mp.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.mellatix.mp.R;

import java.util.Calendar;

import org.cocos2dx.cpp.AppActivity;

public class NotificationHelper {

    public static void registerLocalNotification(AppActivity activity, String contentString, int startTimeStamp, int requestCode, int groupID){
        // Seconds from now until the target time; e.g. a target of 1000 at a current time of 940
        // gives 60. A zero or negative delay means the time has passed, and nothing is scheduled.
        int delay = startTimeStamp - (int)(System.currentTimeMillis()/1000);
        if(delay>0) {
            String tickerText = activity.getResources().getString(R.string.app_name);
            Intent intent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString("Content", contentString);
            bundle.putInt("GroupID", groupID);
            bundle.putString("Ticker", tickerText);
            intent.putExtras(bundle);
            // requestCode keeps alarms apart. A code already in use gets its existing
            // PendingIntent with these extras, and the alarm set below replaces its earlier one.
            PendingIntent pIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // now plus the delay lands back on startTimeStamp, now in milliseconds, which is what
            // AlarmManager expects.
            c.add(Calendar.SECOND, delay);
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // From Android M, setAndAllowWhileIdle lets the alarm fire during Doze. RTC does not
            // wake a sleeping device, so delivery may wait until it wakes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(AlarmManager.RTC, c.getTimeInMillis(), pIntent);
            } else {
                am.set(AlarmManager.RTC, c.getTimeInMillis(), pIntent);
            }
        }
    }

    public static void cancelAllNotification(AppActivity activity, int[] requestCodes) {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // This must match the scheduling intent. Extras play no part in PendingIntent matching, so
        // one bare intent finds every code.
        Intent intent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
        for(int i = 0 ; i < requestCodes.length ; i++) {
            // FLAG_NO_CREATE returns null for codes with no existing PendingIntent, so unknown
            // codes are skipped.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCodes[i], intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                pendingIntent.cancel();
                am.cancel(pendingIntent);
            }
        }
        NotificationManager nmManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears every notification the app has posted, not just those tied to the given
        // codes.
        nmManager.cancelAll();
    }
}
