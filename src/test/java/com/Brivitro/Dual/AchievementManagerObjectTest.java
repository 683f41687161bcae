/*
 * Checks how AchievementManagerObject links the game to Google Play Games. Progress and scores
 * reach the Games statics only while connected. Screens asked for before connecting or while
 * suspended open once a connection arrives. A cancelled sign-in or a reconnect demand is counted
 * in the activity's preferences, after which reported progress no longer reaches the Games
 * statics. Each test builds a fresh Dual and first empties the static Games collections, which
 * would otherwise carry entries from earlier tests.
 */
package com.Brivitro.Dual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AchievementManagerObjectTest {
    private Dual dual;
    private AchievementManagerObject achievements;

    @Before
    public void setUp() {
        Games.Achievements.steps.clear();
        Games.Achievements.unlocked.clear();
        Games.Leaderboards.scores.clear();
        dual = Robolectric.buildActivity(Dual.class).setup().get();
        achievements = new AchievementManagerObject(3);
    }

    /**
     * Signing in completes only after the main looper runs the posted connection work, so every
     * connected test goes through here.
     */
    private void connect() {
        achievements.authenticatePlayer();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the counter the manager keeps in the activity's private preferences; it is 0 when it
     * was never written.
     */
    private int storedCancelCount() {
        return dual.getPreferences(Context.MODE_PRIVATE).getInt(dual.getString(R.string.play_cancelled_sign_in), 0);
    }

    @Test
    public void progressIsClampedAndUnlocksAtOneHundred() {
        // Sent before any connection, so nothing is recorded.
        achievements.setAchievementProgress("early", 10f, false);
        assertTrue(Games.Achievements.steps.isEmpty());

        connect();
        // 42.7 is stored as 42 and 150 is clamped to 100; only "done" ends up unlocked.
        achievements.setAchievementProgress("half", 42.7f, false);
        achievements.setAchievementProgress("done", 150f, true);
        achievements.setLeaderboardValue("wins", 12);

        assertEquals(Integer.valueOf(42), Games.Achievements.steps.get("half"));
        assertEquals(Integer.valueOf(100), Games.Achievements.steps.get("done"));
        assertEquals(1, Games.Achievements.unlocked.size());
        assertTrue(Games.Achievements.unlocked.contains("done"));
        assertEquals(Long.valueOf(12), Games.Leaderboards.scores.get("wins"));
    }

    @Test
    public void leaderboardAskedForBeforeConnectingOpensOnConnect() {
        // Not connected yet, so the screen is held back; idling the main looper lets the
        // connection finish and the held request start the leaderboard activity with its id.
        achievements.showLeaderboardScreen("board1");
        ShadowActivity shadow = shadowOf(dual);
        assertEquals(null, shadow.getNextStartedActivityForResult());

        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(AchievementManagerObject.REQUEST_LEADERBOARD, started.requestCode);
        assertEquals("board1", started.intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void cancelledSignInResolutionStopsLaterSignIns() {
        achievements.onConnectionFailed(new ConnectionResult(4, new Intent("resolve.sign.in")));
        ShadowActivity.IntentForResult resolution = shadowOf(dual).getNextStartedActivityForResult();
        assertEquals("resolve.sign.in", resolution.intent.getAction());

        // Cancelling the sign-in resolution raises the stored counter to 1, and from then on even
        // a successful connect does not report progress.
        dual.onActivityResult(resolution.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, storedCancelCount());

        connect();
        achievements.setAchievementProgress("half", 50f, false);
        assertTrue(Games.Achievements.steps.isEmpty());
    }

    @Test
    public void reconnectRequiredFromTheAchievementsScreenDisconnects() {
        connect();
        achievements.showAchievementsScreen();
        ShadowActivity.IntentForResult screen = shadowOf(dual).getNextStartedActivityForResult();
        assertEquals(AchievementManagerObject.REQUEST_ACHIEVEMENTS, screen.requestCode);

        // A reconnect-required result from the achievements screen drops the connection and is
        // counted as a cancelled sign-in as well.
        dual.onActivityResult(screen.requestCode, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        achievements.setAchievementProgress("half", 50f, false);
        assertFalse(Games.Achievements.steps.containsKey("half"));
        assertEquals(1, storedCancelCount());
    }

    @Test
    public void screensAskedForWhileSuspendedOpenOnReconnect() {
        connect();
        achievements.onConnectionSuspended(2); // network lost
        achievements.showAchievementsScreen();
        assertEquals(null, shadowOf(dual).getNextStartedActivityForResult());

        // onConnected replays the screen request that was held while suspended.
        achievements.onConnected(null);
        assertEquals(AchievementManagerObject.REQUEST_ACHIEVEMENTS, shadowOf(dual).getNextStartedActivityForResult().requestCode);
    }
}
