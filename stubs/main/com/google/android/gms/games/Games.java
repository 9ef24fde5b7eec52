package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Games: unlocking records the achievement id, and the achievements intent names a screen.
 */
public final class Games
{
    public static final Object API = "games";
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static final class AchievementsApi
    {
        public final List<String> unlocked = new ArrayList<>();

        public void unlock(GoogleApiClient client, String id)
        {
            unlocked.add(id);
        }

        public Intent getAchievementsIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }
}
