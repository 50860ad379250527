// Stand-in for the WAMS ad mediation SDK (no ad network is reached here): it reports ready and an
// app-start ad, "shows" interstitials by logging them under the tag "WAMS" and closing them, and
// hands out a placeholder banner.
package com.wamslib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.wamslib.manager.ProviderManager;

public class WAMS {
    static final String TAG = "WAMS";
    private static WAMS instance;
    private WAMSActivity listener;

    public static WAMS getInstance() {
        if (instance == null) instance = new WAMS();
        return instance;
    }

    public void init(Context context, Activity activity, WAMSActivity listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onWAMSReady(true);
            listener.onAppStartLoaded(0, new ProviderManager());
        });
    }

    public void showInterstitialAtStart(Context context, Activity activity, ProviderManager providerManager) {
        Log.i(TAG, "showInterstitialAtStart");
    }

    public boolean showInterstitial(Activity activity, String placement, WAMSActivity listener) {
        if (this.listener == null) return false;
        Log.i(TAG, "showInterstitial " + placement);
        listener.onInterstitialShow(placement);
        listener.onInterstitialClose(placement);
        return true;
    }

    // A 320x50 dp block of one colour in place of the ad
    public View addBanner(Activity activity, String placement) {
        float density = activity.getResources().getDisplayMetrics().density;
        View banner = new View(activity);
        banner.setLayoutParams(new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density)));
        banner.setBackgroundColor(Color.rgb(255, 160, 0));
        return banner;
    }
}
