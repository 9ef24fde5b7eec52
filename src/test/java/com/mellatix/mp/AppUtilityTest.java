package com.mellatix.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.os.Build;

import com.android.vending.billing.StandInStore;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.games.Games;
import com.mellatix.mp.testing.ShadowBillingManager;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest
{
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void launch()
    {
        // The recorded callbacks are static, so they are cleared for each test to see only its
        // own.
        ShadowBillingManager.calls.clear();
        StandInStore.install();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startJoinsUtilityAndBillingAndDestroyDisposes()
    {
        assertEquals(activity.getCacheDir().getPath(), AppUtility.getAndroidCacheDir());
        // answers only once setup has reached the store and its inventory came back
        BillingManager.resendPendingPurchases();
        // With an empty store the resend reports one completion with empty fields and false.
        assertEquals(List.of("onPurchaseCompleted(,,,false)"), ShadowBillingManager.calls);
        controller.destroy();
        // Destroying the activity disposes of the helper, after which BillingManager holds none.
        assertNull(BillingManager.getIabHelper());
    }

    @Test
    public void platformValues()
    {
        assertEquals("1.1.1", AppUtility.getPlatformValue("version"));
        assertEquals(Build.MODEL, AppUtility.getPlatformValue("model"));
        assertEquals(Build.VERSION.RELEASE, AppUtility.getPlatformValue("os_version"));
        assertEquals("", AppUtility.getPlatformValue("locale"));
    }

    @Test
    public void isAppInstalled()
    {
        assertTrue(AppUtility.isAppInstalled(activity.getPackageName()));
        // A package that is not installed gives false.
        assertFalse(AppUtility.isAppInstalled("com.example.missing"));
    }

    @Test
    public void copyToClipboard()
    {
        AppUtility.copyToClipboard("share me");
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        assertEquals("share me", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void freeDiskSpaceCountsAvailableBlocks()
    {
        // Registers 100 blocks, 30 free and 20 available; the expected 20 blocks show that
        // available blocks are counted, not free ones.
        ShadowStatFs.registerStats("/data", 100, 30, 20);
        assertEquals(20L * ShadowStatFs.BLOCK_SIZE, AppUtility.getFreeDiskSpace("/data"));
    }

    @Test
    public void futureNotificationFiresAndIsPosted()
    {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Seconds since the epoch, the unit the notification times are given in here.
        int now = (int) (System.currentTimeMillis() / 1000);
        // A time that is not in the future schedules no alarm at all.
        AppUtility.setLocalNotification("too late", now, 1, 4);
        assertNull(alarms.peekNextScheduledAlarm());

        AppUtility.setLocalNotification("lives refill soon", now + 30, 2, 5);
        AppUtility.setLocalNotification("lives are full", now + 60, 2, 7);
        // The assertions below expect this alarm to post notification 7, the message set last.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Lets the fired broadcast run and post its notification.
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Puzzle", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("lives are full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Puzzle", notification.tickerText.toString());
    }

    @Test
    public void cancelAllNotificationCancelsAlarmsAndShown()
    {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        int now = (int) (System.currentTimeMillis() / 1000);
        AppUtility.setLocalNotification("one", now + 60, 1, 1);
        // One notification is shown and the other still pending, so cancelling must clear both
        // kinds; id 3 was never set and must not cause a failure.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppUtility.setLocalNotification("two", now + 120, 2, 2);
        ShadowLooper.idleMainLooper();
        AppUtility.cancelAllNotification(new int[] {1, 2, 3});
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void finishApp()
    {
        AppUtility.finishApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getCSBFilesWalksSubfolders()
    {
        // Paths are relative and include subfolders; comparing sets ignores their order.
        assertEquals(Set.of("scenes/title.csb", "scenes/ui/menu.csb"), Set.of(AppUtility.getCSBFiles(".csb")));
    }

    @Test
    public void attributionEventsReachTheSdk()
    {
        AppsFlyerLib sdk = AppsFlyerLib.getInstance();
        // The SDK stub is one shared instance, so its recorded events are cleared first.
        sdk.eventNames.clear();
        sdk.eventValues.clear();
        AppUtility.appsFlyerTrackEventTutorialComplete();
        AppUtility.appsFlyerTrackEventPurchase(0.99f, "coins", "coins_100", "USD", 1);
        AppUtility.appsFlyerTrackEventAchieveLevel(12);
        // Names come in call order; the level number becomes part of the name, so level 12 gives
        // "level_achieved_12".
        assertEquals(List.of("af_tutorial_completion", "af_purchase", "level_achieved_12"), sdk.eventNames);
        assertEquals(Map.of("af_success", true, "af_content_id", "first_tutorial"), sdk.eventValues.get(0));
        // Each purchase argument lands under its own key: 0.99 revenue, "coins" type, "coins_100"
        // id, "USD" and quantity 1.
        assertEquals(Map.of("af_revenue", 0.99f, "af_content_type", "coins", "af_content_id", "coins_100",
                "af_currency", "USD", "af_quantity", 1), sdk.eventValues.get(1));
    }

    @Test
    public void signInThenSignOut()
    {
        // The stub client connects at once, so the player counts as signed in right away.
        AppUtility.signInGoogleApiClient();
        assertTrue(AppUtility.isGoogleApiClientConnected());
        AppUtility.signOutGoogleApiClient();
        assertFalse(AppUtility.isGoogleApiClientConnected());
    }

    @Test
    public void unlockAchievementOnlyWhenSignedIn()
    {
        // Before sign-in nothing is unlocked and false is returned.
        assertFalse(AppUtility.unlockAchievement("first_clear"));
        AppUtility.signInGoogleApiClient();
        assertTrue(AppUtility.unlockAchievement("first_clear"));
        assertEquals(List.of("first_clear"), Games.Achievements.unlocked);
    }

    @Test
    public void viewAchievementsStartsTheScreen()
    {
        AppUtility.signInGoogleApiClient();
        AppUtility.viewAchievements();
        // The screen is started only when signed in; the stub's intent carries this action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
