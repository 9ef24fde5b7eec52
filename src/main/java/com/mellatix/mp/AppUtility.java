/*
 * Static bridge that lets the native game side reach Android services: platform values, package
 * checks, clipboard, free disk space, asset listing, local notifications, analytics events and
 * Google API sign-in and achievements. Most methods dereference sAppActivity, so setAppActivity
 * must run before them. finishApp does nothing while it is null, and isAppInstalled's catch turns
 * that failure into false. Clipboard writes and finishing the activity are posted with
 * runOnUiThread, so those calls return before the work happens.
 */
package com.mellatix.mp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.StatFs;

import com.appsflyer.AppsFlyerLib;
import com.mellatix.mp.notification.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

public class AppUtility
{
    /**
     * Activity shared by most methods as Context and UI-thread handle; set through setAppActivity.
     */
    static AppActivity sAppActivity;

    public static void setAppActivity(AppActivity aActivity)
    {
        sAppActivity = aActivity;
    }

    /**
     * A null name throws on equals; any unknown name yields an empty string rather than null, e.g.
     * "os_version" returns Build.VERSION.RELEASE.
     */
    public static String getPlatformValue(String aValueName)
    {
        if (aValueName.equals("version"))
        {
            // Fixed literal, not read from the installed package info.
            return "1.1.1";
        }
        else if (aValueName.equals("model"))
        {
            return Build.MODEL;
        }
        else if (aValueName.equals("os_version"))
        {
            return Build.VERSION.RELEASE;
        }
        else
        {
            return "";
        }
    }

    /**
     * getApplicationInfo throws when the package is absent; any exception, including one from an
     * unset activity, leaves installed false.
     */
    public static boolean isAppInstalled(String aAppPackageName)
    {
        boolean installed = false;

        try
        {
            sAppActivity.getPackageManager().getApplicationInfo(aAppPackageName,0);
            installed = true;
        }
        catch (Exception e)
        {

        }

        return installed;
    }

    public static void copyToClipboard(final String aText)
    {
        sAppActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ClipboardManager cm = (ClipboardManager)sAppActivity.getSystemService(sAppActivity.CLIPBOARD_SERVICE);
                // First argument is the clip's label; the text is stored as plain text.
                ClipData cd = ClipData.newPlainText("moomin_puzzle",aText);
                cm.setPrimaryClip(cd);
            }
        });
    }

    /**
     * Bytes available to the app at aPath, computed as block size times available blocks.
     */
    public static long getFreeDiskSpace(String aPath)
    {
        StatFs stat = new StatFs(aPath);
        long freeSize;
        // The long getters exist from API 18; older versions use the int getters, with a cast
        // before multiplying so the product cannot overflow int, e.g. 4096 × 1,000,000 =
        // 4,096,000,000, above 2,147,483,647.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            freeSize = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        else
        {
            freeSize = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        }

        return freeSize;
    }
    public static String getAndroidCacheDir()
    {
        return  sAppActivity.getCacheDir().getPath();
    }

    /**
     * Schedules a local notification
     */
    public static void setLocalNotification(String message, int fireDate, int requestCode, int groupID)
    {
        NotificationHelper.registerLocalNotification(sAppActivity, message, fireDate, requestCode, groupID);
    }

    public static void cancelAllNotification(int[] requestCodes)
    {
        NotificationHelper.cancelAllNotification(sAppActivity, requestCodes);
    }
    

    /**
    * Finish app
    */ 
    public static void finishApp()
    {
        if (sAppActivity != null)
        {
            sAppActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // finishAndRemoveTask (API 21+) also drops the task from recents; older
                    // versions only finish the activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        sAppActivity.finishAndRemoveTask();
                    else
                        sAppActivity.finish();
                }
            });
        }
    }

    public static String[] getCSBFiles(String aExtension)
    {
        ArrayList<String> csbs = new ArrayList<>();
        // Starts at the asset root "", so returned paths are relative to it, like "dir/file.ext".
        walk("", csbs, aExtension);
        return csbs.toArray(new String[0]);
    }

    // Returns true if aPath is a non-empty asset directory; collects files ending with aExtension
    public static boolean walk(String aPath, ArrayList<String> aFiles, String aExtension)
    {
        boolean ret = false;
        String[] list;
        try {
            AssetManager am = sAppActivity.getAssets();
            // list returns a directory's children as bare names; a file yields an empty array,
            // which is how files are told apart from directories.
            list = am.list(aPath);
            if(list != null && list.length != 0)
            {
                for (String f : list)
                {
                    // At the root aPath is empty, so no leading slash is added.
                    if (!aPath.isEmpty()) f = aPath + "/" + f;
                    // Recursing first means a non-empty directory collects its own matching files
                    // and is not added itself.
                    if (!walk(f, aFiles, aExtension) && f.endsWith(aExtension))
                    {
                        aFiles.add(f);
                    }
                }
                ret = true;
            }
        } catch (IOException e)
        {
        }

        // An IOException from list also yields false.
        return ret;
    }

    public static void appsFlyerTrackEventTutorialComplete()
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_success", true);
        eventValue.put("af_content_id", "first_tutorial");
        // Sent with the application context rather than the activity.
        AppsFlyerLib.getInstance().trackEvent(sAppActivity.getApplicationContext(), "af_tutorial_completion", eventValue);
    }

    public static void appsFlyerTrackEventPurchase(float aRevenue, String aContentType, String aContentID, String aCurrency, int aQuantity)
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", aRevenue);
        eventValue.put("af_content_type", aContentType);
        eventValue.put("af_content_id", aContentID);
        eventValue.put("af_currency", aCurrency);
        eventValue.put("af_quantity", aQuantity);
        AppsFlyerLib.getInstance().trackEvent(sAppActivity.getApplicationContext(), "af_purchase", eventValue);
    }

    public static void appsFlyerTrackEventAchieveLevel(int aLevel)
    {
        // The level is part of the event name, e.g. 5 gives "level_achieved_5"; no value map is
        // sent.
        AppsFlyerLib.getInstance().trackEvent(sAppActivity.getApplicationContext(), String.format("level_achieved_%d", aLevel), null);
    }

    public static boolean isGoogleApiClientConnected()
    {
        // This and the methods below delegate straight to the activity.
        return  sAppActivity.isGoogleApiClientConnected();
    }

    public static void signInGoogleApiClient()
    {
        sAppActivity.signInGoogleApiClient();
    }
    public static void signOutGoogleApiClient()
    {
        sAppActivity.signOutGoogleApiClient();
    }
    public static boolean unlockAchievement(String achievementId)
    {
        return sAppActivity.unlockAchievement(achievementId);
    }
    public static void viewAchievements()
    {
        sAppActivity.viewAchievements();
    }
}
