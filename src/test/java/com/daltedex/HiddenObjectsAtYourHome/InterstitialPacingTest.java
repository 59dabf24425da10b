/*
 * Drives one launched UnityPlayerActivity through pauses and resumes and counts
 * MopubIntegrationUtils' log lines. It checks that a resume shows the interstitial only after 60 s
 * of resumed time and only when the interstitial is ready, and that a show restarts the count.
 */
package com.daltedex.HiddenObjectsAtYourHome;

import static com.daltedex.HiddenObjectsAtYourHome.MopubIntegrationUtilsTest.logged;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Alone in its class, so in a JVM of its own: the cooldown lives in MopubIntegrationUtils' private
 * statics.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialPacingTest {

    /**
     * Moves the main looper's clock forward and runs what falls due, which is the play time the
     * cooldown measures.
     */
    private static void play(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void interstitialShowsAfter60sOfResumedTimeWhenReady() {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        play(30);
        game.pause();
        play(60);
        game.resume();
        // Resumed time is 30 + 29 = 59 s, since the 60 s spent paused don't count, so this resume
        // is refused.
        play(29);
        game.pause().resume();
        assertEquals(0, logged("Show interstitial"));

        MoPubInterstitial loaded = MopubIntegrationUtils.mopubInterstitial;
        // Load is never called on this one, so it stays not ready, and the resume at 61 s logs
        // that instead of showing.
        MopubIntegrationUtils.mopubInterstitial = new MoPubInterstitial(game.get(), "not loaded");
        play(2);
        game.pause().resume();
        assertEquals(1, logged("Interstitial isn't ready"));

        MopubIntegrationUtils.mopubInterstitial = loaded;
        game.pause().resume();
        assertEquals(1, logged("Show interstitial"));
        assertEquals(1, logged("onInterstitialShown"));

        // The cooldown starts again in full after a show, as after the first resume.
        game.pause().resume();
        assertEquals(1, logged("Show interstitial"));
        assertEquals(2, logged("Can't show interstitial, try after 60 seconds"));
    }
}
