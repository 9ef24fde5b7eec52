/*
 * Hosts the game: on creation it registers itself with AppUtility, has BillingManager create the
 * billing helper and builds the Play Games client, and on destruction it disposes of the helper.
 * Every activity result goes first to the billing helper, and only results the helper does not
 * claim reach the base activity and the sign-in check. The sign-in, sign-out and achievement
 * methods all act on the one client, and unlocking or showing achievements is done only while it
 * is connected.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.mellatix.mp.AppUtility;
import com.mellatix.mp.BillingManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENTS = 9002;
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtility.setAppActivity(this);
        BillingManager.createIabHelper(this);
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Games.API).build();
    }

    @Override
    protected void onDestroy()
    {
        // Disposed before the base class tears down the activity.
        BillingManager.disposeOfIabHelper();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Depends on the helper that onCreate created; a claimed purchase result stops here.
        if (BillingManager.getIabHelper().handleActivityResult(requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
        // a resolved sign-in
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK)
            mGoogleApiClient.connect();
    }

    public boolean isGoogleApiClientConnected()
    {
        return mGoogleApiClient.isConnected();
    }

    public void signInGoogleApiClient()
    {
        mGoogleApiClient.connect();
    }

    public void signOutGoogleApiClient()
    {
        mGoogleApiClient.disconnect();
    }

    public boolean unlockAchievement(String achievementId)
    {
        // False tells the caller the unlock was not sent because no player is signed in.
        if (!isGoogleApiClientConnected())
            return false;
        Games.Achievements.unlock(mGoogleApiClient, achievementId);
        return true;
    }

    public void viewAchievements()
    {
        if (isGoogleApiClientConnected())
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENTS);
    }
}
