/*
 * Puts a MoPub banner and a MoPub interstitial into an activity's lifecycle. onCreate reads the
 * two ad unit ids and the banner position from manifest metadata, then creates the banner view,
 * the interstitial and a full-screen overlay layout, each only while its static field is still
 * null, so later activities reuse them. onStart moves that overlay onto the current activity's
 * content. onPause and onResume gate interstitials behind a one-minute countdown: the can-show
 * flag and the remaining milliseconds survive a pause, and each resume tries to show one. A failed
 * interstitial load is retried after 10 seconds on the main thread, and dismissing one starts
 * loading the next.
 */
package com.daltedex.HiddenObjectsAtYourHome;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.Timer;
import java.util.TimerTask;

public class MopubIntegrationUtils {

    /**
     * These are static, so they outlive any single activity; onCreate fills them only while they
     * are null.
     */
    public static MoPubView mopubView;
    public static MoPubInterstitial mopubInterstitial;

    public static CustomLayout customLayout;

    public static final String TAG = "_MOPUB_";

    //settings
    public static final int MOPUB_AD_UNIT_ID_LENGTH = 32;
    public static final String MOPUB_BANNER_AD_UNIT_ID_METADATA_NAME = "com.daltedex.HiddenObjectsAtYourHome.standartAdUnitId";
    public static final String MOPUB_INTERSTITIAL_AD_UNIT_METADATA_NAME = "com.daltedex.HiddenObjectsAtYourHome.interstitialAdUnitId";
    public static final String V_POSITION = "com.daltedex.HiddenObjectsAtYourHome.vPosition";
    public static final String H_POSITION = "com.daltedex.HiddenObjectsAtYourHome.hPosition";
    /**
     * 60 * 1000 * 1 = 60000 ms between interstitial shows.
     */
    private static final int INTERSTITIAL_COOLDOWN = 60 * 1000 * 1; //1 minute
    private static final int MOPUB_INTERSTITIAL_FAILLOAD_REFRESH_RATE = 10 * 1000; //10 seconds

    //interstitial control

    private static boolean interstitialCanShow;
    /**
     * Holds the can-show flag while paused; it starts false, so the first onResume starts a full
     * 60000 ms countdown before any interstitial can show.
     */
    private static boolean interstitialCanShowMemory;
    /**
     * Updated on every tick and reset to the full cooldown when the countdown finishes, so a
     * countdown paused with 35000 ms left restarts from 35000 ms on the next resume rather than
     * from 60000.
     */
    private static long interstitialCanShowTimerMillisUntilFinished = INTERSTITIAL_COOLDOWN;
    private static CountDownTimer interstitialCanShowTimer;

    public static void onCreate(Activity activity) {

        if (mopubView == null) {
            String mopubBannerAdUnitId = getRequiredStringMetaDataFromManifest(activity, MOPUB_BANNER_AD_UNIT_ID_METADATA_NAME, MOPUB_AD_UNIT_ID_LENGTH);
            Log.i(TAG, "Mopub Banner AdUnitId: " + mopubBannerAdUnitId);

            mopubView = new MoPubView(activity);
            // The size is 320x50 dp converted to pixels, e.g. 640x100 at density 2.0; these
            // RelativeLayout params are what CustomLayout.addView later casts and adds rules to.
            mopubView.setLayoutParams(new RelativeLayout.LayoutParams(dipsToIntPixels(320, activity), dipsToIntPixels(50, activity)));
            mopubView.setAdUnitId(mopubBannerAdUnitId);
            mopubView.setBannerAdListener(bannerAdListener);
            // Loading starts at once, before the view is attached to any activity.
            loadMopubAd();
        }

        if (mopubInterstitial == null) {
            String mopubInterstitialAdUnitId = getRequiredStringMetaDataFromManifest(activity, MOPUB_INTERSTITIAL_AD_UNIT_METADATA_NAME, MOPUB_AD_UNIT_ID_LENGTH);
            Log.i(TAG, "Mopub Interstitial AdUnitId: " + mopubInterstitialAdUnitId);

            mopubInterstitial = new MoPubInterstitial(activity, mopubInterstitialAdUnitId);
            mopubInterstitial.setInterstitialAdListener(interstitialAdListener);
            loadMopubInterstitialAd();
        }

        if (customLayout == null) {


            customLayout = new CustomLayout(activity);
            // With the default 1, VPosition.detectPosition falls to BOTTOM; with the default 0,
            // HPosition.detectPosition gives CENTER.
            CustomLayout.VPosition vPosition = CustomLayout.VPosition.detectPosition(getIntMetaDataFromManifest(activity, V_POSITION, 1));
            CustomLayout.HPosition hPosition = CustomLayout.HPosition.detectPosition(getIntMetaDataFromManifest(activity, H_POSITION, 0));
            // This runs only when the overlay is first made; if an earlier call already built it,
            // the banner keeps the position rules it has.
            customLayout.addView(mopubView, hPosition, vPosition);


        }
    }


    public static void onStart(Activity activity) {
        // A View can have only one parent, so the overlay is detached from the previous activity's
        // content first; otherwise addContentView would throw.
        removeFromParent(customLayout);
        activity.addContentView(customLayout, customLayout.generateDefaultLayoutParams());
    }

    public static void onResume(Activity activity) {
        // Restores the flag saved in onPause.
        interstitialCanShow = interstitialCanShowMemory;
        if (!interstitialCanShow) {
            // Continues the countdown from the remaining time saved by the last tick, or the full
            // minute if it had finished.
            startInterstitialCanShowTimer(interstitialCanShowTimerMillisUntilFinished);
        }
        showInterstitial();
    }

    public static void onPause(Activity activity) {
        stopInterstitialCanShowTimer();

        //save state interstitial can show for onResume
        interstitialCanShowMemory = interstitialCanShow;
        // Cleared together with the cancelled timer so nothing can show while paused.
        interstitialCanShow = false;


    }

    public static void loadMopubAd() {
        Log.d(TAG, "loadMopubAd");
        mopubView.loadAd();
    }

    public static void loadMopubInterstitialAd() {
        Log.d(TAG, "loadMopubInterstitialAd");
        mopubInterstitial.load();
    }

    public static void showInterstitial() {
        Log.d(TAG, "Attempt to show interstitial");
        // Showing needs both the cooldown to have passed and a loaded ad; a not-ready ad leaves
        // the flag true, so the next attempt may show.
        if (interstitialCanShow) {
            if (!mopubInterstitial.isReady()) {
                Log.d(TAG, "Interstitial isn't ready");
            } else {
                // The cooldown is not restarted here; with the flag false, the next onResume
                // starts a new countdown from the stored remaining time, which onFinish reset to
                // the full minute.
                interstitialCanShow = false;
                Log.d(TAG, "Show interstitial");
                mopubInterstitial.show();
            }
        } else {
            // The remaining time comes from the last one-second tick, e.g. 42500 ms prints as 42.
            Log.d(TAG, "Can't show interstitial, try after " + interstitialCanShowTimerMillisUntilFinished / 1000 + " seconds");
        }
    }

    private static void startInterstitialCanShowTimer(long delayInMilliseconds) {
        Log.d(TAG, "Interstitial can show after " + delayInMilliseconds / 1000 + " seconds");

        //start new timer
        stopInterstitialCanShowTimer();
        // Ticks every 1000 ms, so the stored remaining time is accurate to about a second.
        interstitialCanShowTimer = new CountDownTimer(delayInMilliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                interstitialCanShowTimerMillisUntilFinished = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Interstitial can show");
                interstitialCanShow = true;
                interstitialCanShowTimerMillisUntilFinished = INTERSTITIAL_COOLDOWN;
                // Dropping the reference lets stopInterstitialCanShowTimer skip a finished timer.
                interstitialCanShowTimer = null;
            }
        };
        interstitialCanShowTimer.start();
    }

    private static void stopInterstitialCanShowTimer() {
        //stop old timer
        if (interstitialCanShowTimer != null) {
            // Cancelling leaves interstitialCanShowTimerMillisUntilFinished at its last tick
            // value, which onResume uses to continue.
            interstitialCanShowTimer.cancel();
        }
    }

    /**
     * The banner callbacks only log; a failed banner is not reloaded from here.
     */
    public static MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {
        @Override
        public void onBannerLoaded(MoPubView moPubView) {
            Log.d(TAG, "onBannerLoaded");
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
            Log.w(TAG, "onBannerFailed");
        }

        @Override
        public void onBannerClicked(MoPubView moPubView) {
            Log.d(TAG, "onBannerClicked");
        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {
            Log.d(TAG, "onBannerExpanded");
        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {
            Log.d(TAG, "onBannerCollapsed");
        }
    };

    public static MoPubInterstitial.InterstitialAdListener interstitialAdListener = new MoPubInterstitial.InterstitialAdListener() {

        // At most one retry is pending at a time; null means none is scheduled.
        private Timer interstitialReloadTimer;

        @Override
        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
            Log.d(TAG, "onInterstitialLoaded");
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
            Log.w(TAG, "onInterstitialFailed");
            // A failure reported while a retry is already pending schedules nothing new.
            if (interstitialReloadTimer == null) {
                interstitialReloadTimer = new Timer("interstitialReloadTimer");
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's background thread, so the load is posted
                        // to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadMopubInterstitialAd();
                            }
                        });
                        // Cancelling ends the timer's thread once this single task is done.
                        interstitialReloadTimer.cancel();
                        // Clearing the field lets a later failure schedule a fresh retry.
                        interstitialReloadTimer = null;
                    }
                };
                // Runs once after 10000 ms.
                interstitialReloadTimer.schedule(timerTask, MOPUB_INTERSTITIAL_FAILLOAD_REFRESH_RATE);
            }
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
            Log.d(TAG, "onInterstitialShown");
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
            Log.d(TAG, "onInterstitialClicked");
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
            Log.d(TAG, "onInterstitialDismissed");
            // Starts loading the next interstitial so one may be ready when the cooldown ends.
            loadMopubInterstitialAd();
        }
    };

    public static float dipsToFloatPixels(float dips, Context context) {
        return dips * getDensity(context);
    }

    public static int dipsToIntPixels(float dips, Context context) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 320 dp at density 1.333 gives
        // 426.56 + 0.5, which truncates to 427.
        return (int) (dipsToFloatPixels(dips, context) + 0.5f);
    }

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns defaultValue when there is no PackageManager, no metadata bundle, no such key, or
     * any exception while reading.
     */
    public static int getIntMetaDataFromManifest(Context context, String metaName, int defaultValue) {
        int result = defaultValue;

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    // Bundle.getInt gives defaultValue when the key is absent or holds a non-int
                    // value.
                    result = ai.metaData.getInt(metaName, defaultValue);
                }
            } catch (Exception ignored) {

            }
        }
        return result;
    }

    /**
     * Returns the metadata string only if it is present, non-empty and exactly requiredValueLength
     * characters long; every other case logs an error and throws, so onCreate fails early on a bad
     * manifest.
     */
    public static String getRequiredStringMetaDataFromManifest(Context context, String metaName, int requiredValueLength) {
        String data;
        // warn to user if applicationId is not valid
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            data = ai.metaData.getString(metaName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Metadata doesn't exist. Check your manifest for contains metadata with name = " + metaName);
            throw new IllegalStateException("Check your manifest for contains metadata with name = " + metaName);
        }
        if (data == null) {
            Log.e(TAG, "Metadata = null!!! Check your manifest for contains metadata with name = " + metaName);
            throw new NullPointerException("Metadata = null!!! Check your manifest for contains metadata with name = " + metaName);
        } else if (data.equals("")) {
            Log.e(TAG, "metadata value with name " + metaName + " is empty, check your android manifest");
            throw new IllegalArgumentException("metadata value with name " + metaName + " is empty, check your android manifest");
        } else {
            // Both callers pass MOPUB_AD_UNIT_ID_LENGTH, so each ad unit id must be exactly 32
            // characters.
            if (data.length() != requiredValueLength) {
                Log.e(TAG, "metadata value with name " + metaName + " has incorrect length, check your android manifest");
                throw new IllegalArgumentException("metadata value with name " + metaName + " has incorrect length, check your android manifest");
            }
        }


        return data;
    }

    public static void removeFromParent(View view) {
        // A null view, a detached view, or a parent that is not a ViewGroup is left as is.
        if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }


    /**
     * Full-screen RelativeLayout overlay that places a child by alignment rules taken from an
     * HPosition and a VPosition.
     */
    public static class CustomLayout extends RelativeLayout {

        public CustomLayout(Activity activity) {
            super(activity);
        }

        public void addView(View view, HPosition hPosition, VPosition vPosition) {
            // The child must already hold RelativeLayout.LayoutParams or the cast throws; the
            // rules are added to the view's own params object.
            RelativeLayout.LayoutParams rootParams = (LayoutParams) view.getLayoutParams();

            switch (hPosition) {
                case LEFT:
                    rootParams.addRule(ALIGN_PARENT_LEFT);
                    break;
                case CENTER:
                    rootParams.addRule(CENTER_HORIZONTAL);
                    break;
                case RIGHT:
                    rootParams.addRule(ALIGN_PARENT_RIGHT);
                    break;
            }
            switch (vPosition) {
                case TOP:
                    rootParams.addRule(ALIGN_PARENT_TOP);
                    break;
                case CENTER:
                    rootParams.addRule(CENTER_VERTICAL);
                    break;
                case BOTTOM:
                    rootParams.addRule(ALIGN_PARENT_BOTTOM);
                    break;
            }
            // Calls the superclass two-argument addView, which avoids looping back into the
            // one-argument override.
            super.addView(view, rootParams);
        }


        /**
         * A plain addView(view) goes through the rule-based overload, placing the view at
         * center-bottom.
         */
        @Override
        public void addView(View view) {
            //default alignment
            addView(view, HPosition.CENTER, VPosition.BOTTOM);
        }

        @Override
        public ViewGroup.LayoutParams generateDefaultLayoutParams() {
            // The overlay fills its parent in both directions; onStart passes these params to
            // addContentView.
            return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }


        public enum HPosition {
            LEFT("left"),
            CENTER("center"),
            RIGHT("right");

            private String value;

            HPosition(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return value;
            }

            /**
             * Matches the strings returned by toString; an unknown string gives CENTER, and a null
             * string throws NullPointerException from the string switch.
             */
            public static HPosition detectPosition(String hPosition) {
                switch (hPosition) {
                    case "left":
                        return LEFT;
                    case "right":
                        return RIGHT;
                    case "center":
                        return CENTER;
                    default:
                        return CENTER;
                }
            }

            /**
             * Only -1 and 1 are special; 0, the onCreate default, and every other value give
             * CENTER.
             */
            public static HPosition detectPosition(int hPosition) {
                switch (hPosition) {
                    case -1:
                        return LEFT;
                    case 1:
                        return RIGHT;
                    default:
                        return CENTER;
                }
            }
        }

        /**
         * Allow you to choose vertical position of ad, while add your view to custom layout
         */
        public enum VPosition {
            TOP("top"),
            CENTER("center"),
            BOTTOM("bottom");

            private String value;

            VPosition(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return value;
            }

            /**
             * An unknown string gives BOTTOM; a null string throws NullPointerException.
             */
            public static VPosition detectPosition(String vPosition) {
                switch (vPosition) {
                    case "top":
                        return TOP;
                    case "center":
                        return CENTER;
                    case "bottom":
                        return BOTTOM;
                    default:
                        return BOTTOM;
                }
            }

            /**
             * -1 gives TOP and 0 gives CENTER; any other value, including the onCreate default of
             * 1, gives BOTTOM.
             */
            public static VPosition detectPosition(int vPosition) {
                switch (vPosition) {
                    case -1:
                        return TOP;
                    case 0:
                        return CENTER;
                    default:
                        return BOTTOM;
                }
            }
        }
    }
}
