package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK: records each event's name and values, so that a run can read them back.
 */
public class AppsFlyerLib
{
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();
    public final List<String> eventNames = new ArrayList<>();
    public final List<Map<String, Object>> eventValues = new ArrayList<>();

    public static AppsFlyerLib getInstance()
    {
        return sInstance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValue)
    {
        eventNames.add(eventName);
        eventValues.add(eventValue);
    }
}
