/*
 * Tests MopubIntegrationUtils mostly through full launches of UnityPlayerActivity under
 * Robolectric. It reads what happened from the statics left set and from how often each message
 * was logged under its tag. Changing manifest meta-data in the package manager before a launch
 * steers what the start reads.
 */
package com.daltedex.HiddenObjectsAtYourHome;

import static com.daltedex.HiddenObjectsAtYourHome.MopubIntegrationUtils.CustomLayout.HPosition;
import static com.daltedex.HiddenObjectsAtYourHome.MopubIntegrationUtils.CustomLayout.VPosition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MopubIntegrationUtilsTest {

    /**
     * Meta-data name of the banner ad unit id, the key the start requires in the manifest.
     */
    private static final String BANNER = MopubIntegrationUtils.MOPUB_BANNER_AD_UNIT_ID_METADATA_NAME;

    /**
     * Resets the shared statics to how a new process would have them, since an earlier test's
     * banner, interstitial and layout would otherwise be reused, as the second-launch test shows
     * they are.
     */
    @Before
    public void newProcess() {
        MopubIntegrationUtils.mopubView = null;
        MopubIntegrationUtils.mopubInterstitial = null;
        MopubIntegrationUtils.customLayout = null;
    }

    /**
     * Counts the log entries under MopubIntegrationUtils' tag whose message equals the text
     * exactly, over everything logged so far in the test; the pacing test uses it too.
     */
    static long logged(String message) {
        return ShadowLog.getLogsForTag(MopubIntegrationUtils.TAG).stream().filter(l -> l.msg.equals(message)).count();
    }

    /**
     * Returns the package manager's live meta-data bundle for this app, so a put or remove here
     * changes what the next launch reads from the manifest.
     */
    private static Bundle manifestMetaData() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).applicationInfo.metaData;
    }

    /**
     * setup() runs create, start and resume, and the ad loads posted to the main looper have run
     * by the time it returns.
     */
    private static UnityPlayerActivity launch() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * RelativeLayout's rule array is indexed by verb and holds TRUE where a rule is set and 0
     * where it isn't.
     */
    private static int[] rules(View view) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
    }

    @Test
    public void startReadsIdsLoadsBothAdsAndLaysTheOverlayOverThePlayer() {
        ViewGroup content = launch().findViewById(android.R.id.content);

        // The player stays the first child, so the overlay added after it draws on top.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(content, MopubIntegrationUtils.customLayout.getParent());
        assertSame(MopubIntegrationUtils.customLayout, MopubIntegrationUtils.mopubView.getParent());
        assertEquals(1, logged("Mopub Banner AdUnitId: banner_ad_unit_id_placeholder_01"));
        assertEquals(1, logged("Mopub Interstitial AdUnitId: interstitial_ad_unit_placeholder"));
        assertEquals(1, logged("onBannerLoaded"));
        assertTrue(MopubIntegrationUtils.mopubInterstitial.isReady());
        // No position in the manifest: bottom center.
        assertEquals(RelativeLayout.TRUE, rules(MopubIntegrationUtils.mopubView)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules(MopubIntegrationUtils.mopubView)[RelativeLayout.CENTER_HORIZONTAL]);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerIs320x50DpAtThePlaceTheManifestGives() {
        // At xhdpi a dp is 2 px, so 320 x 50 dp becomes 640 x 100 px; vertical -1 gives top and
        // horizontal 1 gives right.
        manifestMetaData().putInt(MopubIntegrationUtils.V_POSITION, -1);
        manifestMetaData().putInt(MopubIntegrationUtils.H_POSITION, 1);
        launch();

        MoPubView banner = MopubIntegrationUtils.mopubView;
        assertEquals(640, banner.getLayoutParams().width);
        assertEquals(100, banner.getLayoutParams().height);
        assertEquals(RelativeLayout.TRUE, rules(banner)[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules(banner)[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(0, rules(banner)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void secondActivityTakesTheOverlayAndReusesTheAds() {
        launch();
        MoPubView banner = MopubIntegrationUtils.mopubView;
        MoPubInterstitial interstitial = MopubIntegrationUtils.mopubInterstitial;
        MopubIntegrationUtils.CustomLayout layout = MopubIntegrationUtils.customLayout;

        // The second launch reuses all three objects and moves the overlay into its own content
        // view. It loads nothing again: loadMopubAd is logged once over both launches.
        UnityPlayerActivity second = launch();

        assertSame(banner, MopubIntegrationUtils.mopubView);
        assertSame(interstitial, MopubIntegrationUtils.mopubInterstitial);
        assertSame(layout, MopubIntegrationUtils.customLayout);
        assertSame(second.findViewById(android.R.id.content), layout.getParent());
        assertEquals(1, logged("loadMopubAd"));
    }

    @Test
    public void failedLoadIsRetriedOnceAfter10sOnTheMainThreadAndDismissalPreloads() throws Exception {
        launch();
        MoPubInterstitial interstitial = MopubIntegrationUtils.mopubInterstitial;
        // A dismissal preloads the next interstitial, the second load after the one at launch.
        MopubIntegrationUtils.interstitialAdListener.onInterstitialDismissed(interstitial);
        assertEquals(2, logged("loadMopubInterstitialAd"));

        // Times here are real. The failure at 0 s schedules one retry 10 s later, while the
        // failure at 5 s, with that retry pending, schedules none.
        MopubIntegrationUtils.interstitialAdListener.onInterstitialFailed(interstitial, MoPubErrorCode.NO_FILL);
        Thread.sleep(5000);
        MopubIntegrationUtils.interstitialAdListener.onInterstitialFailed(interstitial, MoPubErrorCode.NO_FILL);
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, logged("loadMopubInterstitialAd"));
        // At 11 s the retry is due, but its load runs only once the main looper is idled, so it is
        // handed to the main thread.
        Thread.sleep(2000);
        assertEquals(2, logged("loadMopubInterstitialAd"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, logged("loadMopubInterstitialAd"));

        // The retry is over, so a new failure schedules a new one.
        MopubIntegrationUtils.interstitialAdListener.onInterstitialFailed(interstitial, MoPubErrorCode.NO_FILL);
        // At 21.5 s only this failure's retry has loaded, which confirms the failure at 5 s added
        // none.
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, logged("loadMopubInterstitialAd"));
    }

    @Test
    public void badAdUnitIdStopsTheStartAndMissingIntGivesItsDefault() {
        // With no banner entry the start throws NullPointerException. With an empty value it
        // throws IllegalArgumentException, and a value one character shorter than the manifest's
        // 32 throws another.
        manifestMetaData().remove(BANNER);
        assertEquals("Metadata = null!!! Check your manifest for contains metadata with name = " + BANNER,
                assertThrows(NullPointerException.class, MopubIntegrationUtilsTest::launch).getMessage());
        manifestMetaData().putString(BANNER, "");
        assertEquals("metadata value with name " + BANNER + " is empty, check your android manifest",
                assertThrows(IllegalArgumentException.class, MopubIntegrationUtilsTest::launch).getMessage());
        manifestMetaData().putString(BANNER, "banner_ad_unit_id_placeholder_1");
        assertEquals("metadata value with name " + BANNER + " has incorrect length, check your android manifest",
                assertThrows(IllegalArgumentException.class, MopubIntegrationUtilsTest::launch).getMessage());
        // Each failed start stopped before any banner was made.
        assertNull(MopubIntegrationUtils.mopubView);

        // A context naming a package the package manager doesn't know makes the required lookup
        // throw IllegalStateException, while the int lookup falls back to its default.
        ContextWrapper unknownPackage = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.daltedex.unknown";
            }
        };
        assertEquals("Check your manifest for contains metadata with name = " + BANNER, assertThrows(IllegalStateException.class,
                () -> MopubIntegrationUtils.getRequiredStringMetaDataFromManifest(unknownPackage, BANNER, 32)).getMessage());
        assertEquals(7, MopubIntegrationUtils.getIntMetaDataFromManifest(unknownPackage, MopubIntegrationUtils.V_POSITION, 7));
        // V_POSITION is absent from this app's manifest, so the default comes back here as well.
        assertEquals(7, MopubIntegrationUtils.getIntMetaDataFromManifest(RuntimeEnvironment.getApplication(), MopubIntegrationUtils.V_POSITION, 7));
    }

    @Test
    public void layoutAlignsViewsAndRemovesThemFromTheirParent() {
        Activity activity = launch();
        MopubIntegrationUtils.CustomLayout layout = new MopubIntegrationUtils.CustomLayout(activity);
        View left = new View(activity);
        left.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
        View plain = new View(activity);
        plain.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));

        // Explicit positions set the matching rules; the one-argument addView places the view at
        // bottom center.
        layout.addView(left, HPosition.LEFT, VPosition.CENTER);
        layout.addView(plain);

        assertEquals(RelativeLayout.TRUE, rules(left)[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(RelativeLayout.TRUE, rules(left)[RelativeLayout.CENTER_VERTICAL]);
        assertEquals(RelativeLayout.TRUE, rules(plain)[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(RelativeLayout.TRUE, rules(plain)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertSame(layout, plain.getParent());
        // removeFromParent detaches the view and accepts null without throwing.
        MopubIntegrationUtils.removeFromParent(plain);
        MopubIntegrationUtils.removeFromParent(null);
        assertNull(plain.getParent());
        assertEquals(1, layout.getChildCount());
        // At the default density of 1, 10.6 dp gives 11 px, so the conversion rounds rather than
        // truncates.
        assertEquals(11, MopubIntegrationUtils.dipsToIntPixels(10.6f, activity));
    }

    @Test
    public void positionsAreDetectedFromStringsAndInts() {
        // The manifest tests above take the other int cases.
        assertEquals(HPosition.LEFT, HPosition.detectPosition("left"));
        assertEquals(HPosition.RIGHT, HPosition.detectPosition("right"));
        // Unknown strings fall back to a default: center horizontally, bottom vertically.
        assertEquals(HPosition.CENTER, HPosition.detectPosition("top"));
        assertEquals(VPosition.TOP, VPosition.detectPosition("top"));
        assertEquals(VPosition.CENTER, VPosition.detectPosition("center"));
        assertEquals(VPosition.BOTTOM, VPosition.detectPosition("left"));
        assertEquals(HPosition.LEFT, HPosition.detectPosition(-1));
        assertEquals(VPosition.CENTER, VPosition.detectPosition(0));
    }
}
