// Stand-in for the WAMS ad mediation SDK's base activity: the callbacks through which the SDK reports to the app.
package com.wamslib;

import android.app.Activity;

import com.wamslib.manager.ProviderManager;

public abstract class WAMSActivity extends Activity {
    public abstract void onWAMSReady(boolean ready);

    public abstract void onWAMSBannerReady(String bannerId);

    public abstract void onInterstitialShow(String interstitialId);

    public abstract void onInterstitialClose(String interstitialId);

    public abstract void onAppStartLoaded(int index, ProviderManager providerManager);

    public abstract void onAppStartAllFailed();

    public abstract void onRewardForVideo(String placement);

    public abstract void onAppStartReady(boolean ready);
}
