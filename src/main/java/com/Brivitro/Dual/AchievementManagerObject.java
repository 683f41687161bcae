/*
 * Connects the native game code to Google Play Games for achievements and leaderboards. It
 * registers itself with the Dual activity, builds one GoogleApiClient with the Games API on
 * demand, and connects it. Progress and scores are sent only while connected; achievement and
 * leaderboard screens requested while disconnected are queued and replayed by onConnected.
 * Connection failures open a resolution or error dialog, and its result must be passed back
 * through handleActivityResult, which reconnects or records a cancellation. The cancellation is
 * kept in the activity's private SharedPreferences, and unforced sign-in attempts skip while it is
 * set.
 */
package com.Brivitro.Dual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AchievementManagerObject implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * These codes are passed to startActivityForResult. handleActivityResult acts only on
     * REQUEST_RESOLVE_ERROR, so results arriving under these codes return false there.
     */
    public static int REQUEST_ACHIEVEMENTS = 95555;
    public static int REQUEST_LEADERBOARD = 95555;

    /**
     * True while a resolution activity or error dialog is outstanding; onConnectionFailed ignores
     * further failures until handleActivityResult clears it.
     */
    private boolean mResolvingError = false;
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    private GoogleApiClient mGoogleApiClient = null;
    private boolean _signInCancelled = false;
    /**
     * Starts at 0, the value of ConnectionResult.SUCCESS; if the availability check throws, the
     * value from the previous check is reused.
     */
    private int lastGooglePlayServiceStatus = 0;

    private final long _cppPointer;
    /**
     * Holds the leaderboard that onConnected opens when _showLeaderboardsAfterConnecting is set; a
     * later disconnected request overwrites it.
     */
    private String _leaderboardID = "";
    private boolean _showAchievementsAfterConnecting = false;
    private boolean _showLeaderboardsAfterConnecting = false;
    /**
     * Set and cleared by the connection callbacks and disconnect(); isConnected() also requires a
     * non-null client.
     */
    private boolean _isConnected = false;

    public AchievementManagerObject(long cppPointer)
    {
        _cppPointer = cppPointer;

        // The cast assumes the Cocos2dx context is the Dual activity; cleanup() reverses this
        // registration.
        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        if (ctx != null) {
            ctx.setAchievementManagerObject(this);
        }
        Log.d("SEBA","ACHIEVEMENT MANAGER INIT 1");
    }

    public void cleanup()
    {
        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        if (ctx != null) {
            ctx.setAchievementManagerObject(null);
        }
    }

    /**
     * When howSeriousAreYou is false, the persisted cancellation count makes this return early.
     * The screen methods pass true, so an explicit request always tries to sign in again.
     */
    private void authenticatePlayerImp(boolean howSeriousAreYou) {
        // Unless forced, don't ask again once the player has cancelled the sign-in.
        if (!howSeriousAreYou && getCancelledSignInCount() > 0) {
            return;
        }
        try {
            // The client is built once and reused on later calls; connect() is skipped if it is
            // already connected.
            lastGooglePlayServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Cocos2dxActivity.getContext());
        } catch (Exception e) {
            Log.d("SEBA","GOOGLE PLAY SERVICES ARE NOT AVAILABLE " + e);
        }
        Log.d("SEBA","ACHIEVEMENT MANAGER INIT 2 STATUS:" + lastGooglePlayServiceStatus);
        if (lastGooglePlayServiceStatus == ConnectionResult.SUCCESS) {
            Log.d("SEBA","ACHIEVEMENT MANAGER HAS GOOGLE PLAY SERVICES 1");
            // Create the Google Api Client with access to Games
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder ( Cocos2dxActivity.getContext ())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                        .build();
            }
            Log.d("SEBA","ACHIEVEMENT MANAGER HAS GOOGLE PLAY SERVICES 2");
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
            Log.d("SEBA","ACHIEVEMENT MANAGER HAS GOOGLE PLAY SERVICES 3");
        } else {
            // Dropping the client makes isConnected() false, so later progress and score
            // submissions return without calling the service.
            mGoogleApiClient = null;
            ((Activity) Cocos2dxActivity.getContext ()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d ("SEBA", "FUCK IT!");
                    // The request code here is 1, not REQUEST_RESOLVE_ERROR, so
                    // handleActivityResult reports this dialog's result as unhandled.
                    GooglePlayServicesUtil.getErrorDialog(lastGooglePlayServiceStatus, (Activity) Cocos2dxActivity.getContext(), 1).show ();
                    Log.d ("SEBA", "ACHIEVEMENT MANAGER INIT DOES NOT HAVE GOOLE PLAY SERVICES");
                }
            });
        }
    }

    public void authenticatePlayer() {
        authenticatePlayerImp(false);
    }

    /**
     * Besides disconnecting, this stores a cancellation, so later authenticatePlayer() calls do
     * nothing until a successful resolution resets the count to 0.
     */
    public void disconnect()
    {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        _isConnected = false;
        cancelledSignInJava();
    }

    /**
     * At most one queued screen is replayed per connection, and achievements take precedence. If
     * both were requested, the leaderboard flag stays set and is replayed on a later onConnected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        _isConnected = true;
        Log.d("SEBA","CONNECTED GOOGLE PLAY");
        if (_showAchievementsAfterConnecting) {
            _showAchievementsAfterConnecting = false;
            showAchievementsScreen();
        }
        else if (_showLeaderboardsAfterConnecting) {
            _showLeaderboardsAfterConnecting = false;
            showLeaderboardScreen(_leaderboardID);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("SEBA","CONNECTION SUSPENDED GOOGLE PLAY");
        // Screens asked for until the client reconnects are queued for onConnected.
        _isConnected = false;
    }

    /**
     * A resolvable failure launches the resolution activity with REQUEST_RESOLVE_ERROR. If that
     * launch throws, connecting is simply retried.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Already attempting to resolve an error.
        if (mResolvingError) {
            return;
        }
        if (result.hasResolution()) {
            try {
                mResolvingError = true;
                result.startResolutionForResult((Activity)Cocos2dxActivity.getContext(), REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
            }
        } else {
            // The dialog's result comes back as REQUEST_RESOLVE_ERROR, which clears mResolvingError.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode (), (Activity)Cocos2dxActivity.getContext(), REQUEST_RESOLVE_ERROR).show ();
            mResolvingError = true;
        }
    }

    /**
     * Returns true only for REQUEST_RESOLVE_ERROR, and that code always clears mResolvingError.
     * RESULT_OK reconnects unless the client is already connecting or connected, and resets the
     * cancellation count to 0. RESULT_CANCELED drops both queued screens and stores the
     * cancellation. Any other response code only clears the flag.
     */
    public boolean handleActivityResult(int requestCode,
                                           int responseCode, Intent intent) {
        boolean didHandle = false;
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            didHandle = true;
            mResolvingError = false;
            if (responseCode == Activity.RESULT_OK) {
                if ( mGoogleApiClient != null ) {
                    if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                }
                completedSignInJava ();
            } else if (responseCode == Activity.RESULT_CANCELED) {
                _signInCancelled = true;
                _showAchievementsAfterConnecting = false;
                _showLeaderboardsAfterConnecting = false;
                cancelledSignInJava ();
            }
        }
        return didHandle;
    }

    public void setAchievementProgress(String achievementID, float progress, boolean reveal)
    {
        Log.d("SEBA","setAchievementProgress 1 achievementKey:" + achievementID + " progres:" + progress);
        if (!isConnected()) {
            return;
        }
        // Progress is clamped to 0..100 and truncated toward zero. For example, 57.9 sends 57
        // steps, -3 sends 0, and 130 sends 100.
        int rounded_int = (int)Math.max(progress, 0);
        int rounded = Math.min(rounded_int, 100);
        try {
            Games.Achievements.setSteps(mGoogleApiClient, achievementID, rounded);
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
        // The unlock uses the unclamped value, so 130 both sets 100 steps and unlocks the
        // achievement. Failures of either call are printed and otherwise ignored.
        if (progress >= 100) {
            try {
                Games.Achievements.unlock(mGoogleApiClient, achievementID);
            }
            catch (Exception e) {
                e.printStackTrace ();
            }
        }
        Log.d("SEBA","setAchievementProgress 6");
    }

    /**
     * When not connected, this forces a sign-in attempt and queues the screen for onConnected
     * instead of opening it now.
     */
    public void showAchievementsScreen() {
        if (!isConnected()) {
            authenticatePlayerImp(true);
            _showAchievementsAfterConnecting = true;
            return;
        }
        if (mGoogleApiClient != null) {
            Dual ctx = (Dual)Cocos2dxActivity.getContext();
            if (ctx != null) {
                ctx.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
            }
        }
    }

    /**
     * Works like showAchievementsScreen, but also stores the leaderboard ID so onConnected can
     * open the same board.
     */
    public void showLeaderboardScreen(String leaderboardID) {
        Log.d("SEBA","showLeaderboardScreen 1:" + leaderboardID);
        if (!isConnected()) {
            Log.d("SEBA","showLeaderboardScreen 2");
            authenticatePlayerImp(true);
            _showLeaderboardsAfterConnecting = true;
            _leaderboardID = leaderboardID;
            Log.d("SEBA","showLeaderboardScreen 3");
            return;
        }
        if (mGoogleApiClient != null) {
            Log.d("SEBA","showLeaderboardScreen 4");
            Dual ctx = (Dual)Cocos2dxActivity.getContext();
            if (ctx != null) {
                Log.d("SEBA","showLeaderboardScreen 5");
                ctx.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardID), REQUEST_LEADERBOARD);
                Log.d("SEBA","showLeaderboardScreen 7");
            }
        }
        Log.d("SEBA","showLeaderboardScreen 8");
    }

    /**
     * Scores sent while disconnected are dropped, not queued for later.
     */
    public void setLeaderboardValue(String leaderboardID, int value) {
        Log.d("SEBA","setLeaderboardValue 1 leaderboardID:" + leaderboardID + " value:" + value);
        if (!isConnected()) { return; }
        Log.d("SEBA","setLeaderboardValue 2");
        try {
            Log.d("SEBA","setLeaderboardValue 3");
            Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, value);
            Log.d("SEBA","setLeaderboardValue 4");
        }
        catch (Exception e) {
            Log.d("SEBA","setLeaderboardValue 5");
            e.printStackTrace();
            Log.d("SEBA","setLeaderboardValue 6");
        }
    }

    private boolean isConnected() {
        return _isConnected && mGoogleApiClient != null;
    }

    /**
     * The count is stored under a key taken from a string resource, in the activity's private
     * preferences. The code only ever stores 0 or 1.
     */
    private void setCancelledSignInCount(int tries) {
        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        if (ctx != null) {
            SharedPreferences sharedPref = ctx.getPreferences (Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit ();
            editor.putInt (ctx.getString (R.string.play_cancelled_sign_in), tries);
            editor.commit ();
        }
    }

    /**
     * Returns 0 when nothing is stored or when there is no activity context.
     */
    private int getCancelledSignInCount() {
        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        if (ctx != null) {
            SharedPreferences sharedPref = ctx.getPreferences (Context.MODE_PRIVATE);
            return sharedPref.getInt (ctx.getString (R.string.play_cancelled_sign_in), 0);
        }
        return 0;
    }

    private void cancelledSignInJava() {
        setCancelledSignInCount(1);
    }

    private void completedSignInJava() {
        setCancelledSignInCount(0);
    }

    public void resetAchievements() {
    }

    /**
     * Returns 0 for every ID; progress is not read back from the service.
     */
    public float getAchievementProgress(String achievementID)
    {
        return 0.0f;
    }
}
