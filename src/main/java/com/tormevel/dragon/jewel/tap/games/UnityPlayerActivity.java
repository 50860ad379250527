/*
 * Hosts the Unity player in a full-screen Android activity and bridges it to Google Play in-app
 * billing and the WAMS ad manager. Lifecycle, focus, memory and input events are forwarded to
 * mUnityPlayer, and results go back to Unity as UnitySendMessage calls. onCreate starts billing
 * through initializePurchase, which loads the product ids, restores the persisted ad state and
 * gates purchases on a country check and a package scan. Unity then drives purchases through
 * PorukaOdUnity and ads through ShowBanner, HideBanner and ShowInterstitial. The shared adsOn
 * flag, persisted under "ADS" in the "InAPP" preferences, decides whether banners and
 * interstitials appear.
 */
package com.tormevel.dragon.jewel.tap.games;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.tormevel.dragon.jewel.tap.games.inappbilling.util.IabHelper;
import com.tormevel.dragon.jewel.tap.games.inappbilling.util.IabResult;
import com.tormevel.dragon.jewel.tap.games.inappbilling.util.Inventory;
import com.tormevel.dragon.jewel.tap.games.inappbilling.util.Purchase;
import com.facebook.ads.AdSettings;
import com.unity3d.player.UnityPlayer;
import com.wamslib.WAMS;
import com.wamslib.WAMSActivity;
import com.wamslib.manager.ProviderManager;

import inapp.util.CountryInAppParser;

import java.util.ArrayList;
import java.util.HashMap;

public class UnityPlayerActivity extends WAMSActivity {
    /**
     * Created in onCreate and used by every forwarding override, so no lifecycle or input callback
     * may run before onCreate.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * Request code that onActivityResult matches to close the Unity rate dialog, once the billing
     * helper has declined the result.
     */
    public final int RATE_ACTIVITY_REQUEST = 5000;

    SharedPreferences userSharedPreferences;

    boolean TEST_BUY = false;
    /**
     * Set only in the setup callback; stays false until billing setup succeeds and the checks
     * pass, so earlier purchase requests get the cannot-buy dialog.
     */
    boolean CanBuyInApp;
    String ITEM_REMOVE_ADS = "";
    String ITEM_SMALL_PACK = "";
    String ITEM_MEDIUM_PACK = "";
    String ITEM_LARGE_PACK = "";

    String CanNotBuy = "This in-app purchase is not available in your country. Thank you for understanding.";

    /**
     * Loaded from the "FirstTime" preference; it is written as false on disk only when a
     * remove-ads purchase is found, so otherwise the inventory check runs again on each launch.
     */
    boolean FirstTime;
    SharedPreferences sharedInAppPreferences;
    /**
     * Request code for every purchase flow; handleActivityResult uses it to recognise the billing
     * result in onActivityResult.
     */
    private int INT_ID_INAPP = 1001;

    /**
     * Read by ShowBanner and ShowInterstitial; cleared by remove-ads and by every consumed pack,
     * and written back to "ADS" each time.
     */
    public boolean adsOn;

    /**
     * Created once by ShowBanner and reused on later calls.
     */
    View banner;
    private FrameLayout layout;

    CountryInAppParser CountryList;

    private static final String TAG = "INCA_INAPP_TEST";

    // The helper object
    IabHelper mHelper;

    public ArrayList<String> moreSkus = new ArrayList<String>();

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after queryInventoryAsync, which initializePurchase calls only when purchases are
        // allowed; it restores a remove-ads purchase that the store already holds.
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }
            // The check runs once per process, because FirstTime is set false below whether or not
            // a purchase was found.
            if (FirstTime) {
                // check for the remove-ads purchase
                Purchase premiumPurchase = inv.getPurchase(ITEM_REMOVE_ADS);
                if (premiumPurchase != null) {
                    UnityPlayer.UnitySendMessage("InAppManager", "InAppKupljen", "removeAds");
                    adsOn = false;

                    // Saving "FirstTime" false here means later launches skip this restore, since
                    // "ADS" false is already stored.
                    SharedPreferences.Editor edit_InAppPreferences = sharedInAppPreferences.edit();
                    edit_InAppPreferences.putBoolean("FirstTime", false);
                    edit_InAppPreferences.putBoolean("ADS", false);
                    edit_InAppPreferences.commit();
                    edit_InAppPreferences.apply();
                }

                FirstTime = false;
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the outcome of launchPurchaseFlow; a failed or cancelled flow returns before
        // the purchase object is used.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                return;
            }

            // Remove-ads is granted at once and never consumed, so the store keeps it for the
            // inventory restore; packs below are consumed first and granted in
            // mConsumeFinishedListener.
            if (purchase.getSku().equals(ITEM_REMOVE_ADS)) {
                UnityPlayer.UnitySendMessage("InAppManager", "InAppKupljen", "removeAds");
                adsOn = false;
                SharedPreferences.Editor edit_InAppPreferences = sharedInAppPreferences.edit();
                edit_InAppPreferences.putBoolean("ADS", false);
                edit_InAppPreferences.commit();
                edit_InAppPreferences.apply();
                // Called after the Unity message and the preference write, so the game has the
                // grant before this runs.
                InAppBought("removeAds");

            } else if (purchase.getSku().equals(ITEM_SMALL_PACK)) {
                // Consumable: consume it, the reward is granted once consumption succeeds
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

            } else if (purchase.getSku().equals(ITEM_MEDIUM_PACK)) {
                // Consumable: consume it, the reward is granted once consumption succeeds
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

            } else if (purchase.getSku().equals(ITEM_LARGE_PACK)) {
                // Consumable: consume it, the reward is granted once consumption succeeds
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Grants a pack only if consumption succeeded; a failed consume grants nothing here.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
                // successfully consumed, so grant the pack in the game

                if (purchase.getSku().equals(ITEM_SMALL_PACK)) {
                    // For example, a consumed small pack sends "small" to
                    // InAppManager.InAppKupljen, then turns ads off and stores "ADS" false, as
                    // every pack does.
                    UnityPlayer.UnitySendMessage("InAppManager", "InAppKupljen", "small");
                    adsOn = false;
                    SharedPreferences.Editor edit_InAppPreferences = sharedInAppPreferences.edit();
                    edit_InAppPreferences.putBoolean("ADS", false);
                    edit_InAppPreferences.commit();
                    edit_InAppPreferences.apply();
                    InAppBought("small");

                } else if (purchase.getSku().equals(ITEM_MEDIUM_PACK)) {
                    UnityPlayer.UnitySendMessage("InAppManager", "InAppKupljen", "medium");
                    adsOn = false;
                    SharedPreferences.Editor edit_InAppPreferences = sharedInAppPreferences.edit();
                    edit_InAppPreferences.putBoolean("ADS", false);
                    edit_InAppPreferences.commit();
                    edit_InAppPreferences.apply();
                    InAppBought("medium");

                } else if (purchase.getSku().equals(ITEM_LARGE_PACK)) {
                    UnityPlayer.UnitySendMessage("InAppManager", "InAppKupljen", "large");
                    adsOn = false;
                    SharedPreferences.Editor edit_InAppPreferences = sharedInAppPreferences.edit();
                    edit_InAppPreferences.putBoolean("ADS", false);
                    edit_InAppPreferences.commit();
                    edit_InAppPreferences.apply();
                    InAppBought("large");
                }
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before content is added, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);

        // Registers this activity with WAMS, which later calls back onWAMSReady, onAppStartLoaded
        // and the interstitial methods below.
        WAMS.getInstance().init(UnityPlayerActivity.this, UnityPlayerActivity.this, this);

        AdSettings.addTestDevice("35bf8e56f311a4f08cf7fe0b7768b3e2");

        // Container for the banner ad
        layout = new FrameLayout(UnityPlayer.currentActivity);
        // The banner container is a top-centred wrap-content frame placed over the Unity view;
        // ShowBanner and HideBanner fill and empty it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER;
        layout.setLayoutParams(params);
        mUnityPlayer.addView(layout);

        // The Unity view becomes the whole content and takes focus so that key input reaches it.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Billing starts last, after mUnityPlayer exists, because initializePurchase sends
        // messages to Unity.
        initializePurchase();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keep the latest intent available through getIntent()
        setIntent(intent);
    }

    // Quit Unity
    @Override
    public void onDestroy() {
        // mHelper is null if the country list failed to load, so the check prevents a crash on
        // destroy.
        if (mHelper != null)
            mHelper.dispose();

        // The billing helper is disposed before Unity quits, while the activity is still alive.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();

        // Sent on every resume so that Unity reenables input after an interstitial or another
        // activity covered the game.
        UnityPlayer.UnitySendMessage("WebelinxCMS", "TurnOnUserInteraction", "");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level triggers Unity's low-memory handling; milder trim levels
        // are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Multiple-key events go straight to Unity
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Multiple-key events do not reach onKeyDown or onKeyUp, so they are injected here; other
        // actions follow the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key events no view consumed reach these overrides and are passed to Unity, which returns
        // whether it used them.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onWAMSReady(boolean ready) {
        // Only a ready state is reported; a false value sends nothing, so Unity keeps waiting.
        if (ready) {
            UnityPlayer.UnitySendMessage("WebelinxCMS", "OnCMSReady", "true");
        }
    }

    @Override
    public void onWAMSBannerReady(String bannerId) {

    }

    @Override
    public void onInterstitialShow(String interstitialId) {
    }

    @Override
    public void onInterstitialClose(String interstitialId) {
        // Closing the exit interstitial ends the activity; ShowInterstitial finishes directly
        // instead when no exit interstitial is shown.
        if (interstitialId.equalsIgnoreCase(getString(R.string.Exit))) {
            finish();
        }
    }

    @Override
    public void onAppStartLoaded(int index, ProviderManager providerManager) {
        // Shows the start interstitial as soon as WAMS reports it loaded.
        WAMS.getInstance().showInterstitialAtStart(UnityPlayerActivity.this, UnityPlayerActivity.this, providerManager);
    }

    @Override
    public void onAppStartAllFailed() {

    }

    @Override
    public void onRewardForVideo(String placement) {

    }

    @Override
    public void onAppStartReady(boolean ready) {

    }

    /**
     * Order here matters: product ids must be loaded before the setup callback builds the list and
     * before any listener compares SKUs.
     */
    public void initializePurchase() {
        ITEM_SMALL_PACK = getString(R.string.in_app_small);
        ITEM_MEDIUM_PACK = getString(R.string.in_app_medium);
        ITEM_LARGE_PACK = getString(R.string.in_app_large);
        ITEM_REMOVE_ADS = getString(R.string.in_app_remove_ads);

        userSharedPreferences = getSharedPreferences("ActivePlayer", MODE_PRIVATE);
        userSharedPreferences.getString("userID", null);

        // IN APP Preferences Ref
        sharedInAppPreferences = getSharedPreferences("InAPP", 0);

        // Both preferences default to true, so a fresh install checks the inventory once and
        // starts with ads on.
        FirstTime = sharedInAppPreferences.getBoolean("FirstTime", true);
        adsOn = sharedInAppPreferences.getBoolean("ADS", true);

        // creating new object to get country list
        CountryList = new CountryInAppParser(getApplicationContext());

        // if CountryList is not null
        if (CountryList != null) {
            // If the country list fails to load, the method returns before creating mHelper, so
            // billing never starts, CanBuyInApp stays false and SetAdsOn is never sent.
            try {
                // here we are loading country list
                CountryList.loadInAppCountries();

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // license key is stored in resources
        mHelper = new IabHelper(this, getString(R.string.licence_id));

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            // Runs asynchronously after startSetup; a failed setup only logs, so Unity receives no
            // SetCanBuy message.
            public void onIabSetupFinished(IabResult result) {

                if (result.isSuccess()) {

                    // Packages of known purchase-cracking and cheat tools
                    ArrayList<String> fApps = new ArrayList<String>();
                    fApps.add("com.cih.game_cih");
                    fApps.add("cc.madkite.freedom");
                    fApps.add("cc.cz.madkite.freedom");
                    fApps.add("net.d2dynoaqua.gg");
                    fApps.add("cn.mc1.sq");
                    fApps.add("com.dimonvideo.luckypatcher");
                    fApps.add("com.chelpus.lackypatch");
                    fApps.add("com.android.xxx");
                    fApps.add("org.sbtools.gamehack");
                    fApps.add("com.aqua.gameguardian");
                    fApps.add("it.evilsocket.dsploit");
                    fApps.add("com.forpda.lp");
                    fApps.add("com.dv.marketmod.installer");
                    fApps.add("cn.mc.sq");
                    fApps.add("org.creeplays.hack");
                    fApps.add("com.v_ware.anonhacks");

                    boolean frAppInstalled = false;
                    PackageManager packageManager = getPackageManager();
                    // getPackageInfo throws NameNotFoundException when a package is absent, so
                    // each absent entry is logged and skipped; the first installed entry ends the
                    // scan.
                    for (int f = 0; f < fApps.size(); f++) {
                        try {
                            PackageInfo frApp = packageManager.getPackageInfo(fApps.get(f), PackageManager.GET_ACTIVITIES);
                            if (frApp != null) {
                                frAppInstalled = true;
                                break;

                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            Log.v(TAG, e.toString());
                        }
                    }

                    // Appended on each successful setup, in the order small, medium, large,
                    // remove-ads.
                    moreSkus.add(ITEM_SMALL_PACK);
                    moreSkus.add(ITEM_MEDIUM_PACK);
                    moreSkus.add(ITEM_LARGE_PACK);
                    moreSkus.add(ITEM_REMOVE_ADS);

                    // purchases are allowed only in supported countries and when no cracking tool is installed
                    if (CountryList != null && CountryList.checkInAppCountry() && !frAppInstalled) {
                        Log.e("IN_APP", "CAN_BUY_TRUE");
                        Log.e("IN_APP", ">>------");
                        Log.e("IN_APP", String.valueOf(CountryList.checkInAppCountry()));
                        Log.e("IN_APP", String.valueOf(frAppInstalled));
                        Log.e("IN_APP", "------<<");
                        // Purchases open only when the country check passes and no listed package
                        // is installed; the inventory restore also runs only in this case.
                        CanBuyInApp = true;
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                        UnityPlayer.UnitySendMessage("InAppManager", "SetCanBuy", "yes");

                    } else {
                        // Unity is told purchases are blocked, and PorukaOdUnity will show the
                        // cannot-buy dialog for any request.
                        Log.e("IN_APP", "CAB_BUY_FALSE");
                        CanBuyInApp = false;
                        UnityPlayer.UnitySendMessage("InAppManager", "SetCanBuy", "no");

                    }
                } else {
                    // Oh noes, there was a problem.
                    Log.v(TAG, "InApp Billing setup failed " + result);
                }

            }
        });

        // Sent right after startSetup returns, without waiting for setup, so it reflects the
        // stored "ADS" value, not the inventory restore.
        if (adsOn) {
            UnityPlayer.UnitySendMessage("InAppManager", "SetAdsOn", "yes");
        } else {
            UnityPlayer.UnitySendMessage("InAppManager", "SetAdsOn", "no");

        }

    }


    // Purchase requests sent from Unity
    public void PorukaOdUnity(String poruka) {
        // Each message maps case-insensitively to one product id; any other text is ignored, and a
        // blocked state opens the cannot-buy dialog.
        if (poruka.equalsIgnoreCase("removeAds")) {
            if (CanBuyInApp) {
                mHelper.launchPurchaseFlow(this, ITEM_REMOVE_ADS, INT_ID_INAPP, mPurchaseFinishedListener, "mypurchasetoken");
            } else {
                UnityPlayer.UnitySendMessage("CantBuyManager", "OpenCantBuy", "");
            }

        } else if (poruka.equalsIgnoreCase("inapp_small")) {
            if (CanBuyInApp) {
                mHelper.launchPurchaseFlow(this, ITEM_SMALL_PACK, INT_ID_INAPP, mPurchaseFinishedListener, "mypurchasetoken");
            } else {
                UnityPlayer.UnitySendMessage("CantBuyManager", "OpenCantBuy", "");
            }

        } else if (poruka.equalsIgnoreCase("inapp_medium")) {
            if (CanBuyInApp) {
                mHelper.launchPurchaseFlow(this, ITEM_MEDIUM_PACK, INT_ID_INAPP, mPurchaseFinishedListener, "mypurchasetoken");
            } else {
                UnityPlayer.UnitySendMessage("CantBuyManager", "OpenCantBuy", "");
            }

        } else if (poruka.equalsIgnoreCase("inapp_large")) {
            if (CanBuyInApp) {
                mHelper.launchPurchaseFlow(this, ITEM_LARGE_PACK, INT_ID_INAPP, mPurchaseFinishedListener, "mypurchasetoken");
            } else {
                UnityPlayer.UnitySendMessage("CantBuyManager", "OpenCantBuy", "");
            }

        }

    }

    /**
     * Wraps the given id ("removeAds", "small", "medium" or "large") in a map under the key
     * "InApp_ID".
     */
    public void InAppBought(String inApp_id) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("InApp_ID", inApp_id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            Log.v("RATE_TEST", "!mHelper");
            // Reached when the helper is null or did not claim the request code, so non-billing
            // results such as the rate dialog are handled here.
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == RATE_ACTIVITY_REQUEST) {
                Log.v("RATE_TEST", "RATE_ACTIVITY_REQ");
                UnityPlayer.UnitySendMessage("RateScript", "CloseRateDialog", "");

            }
        } else {
            // The helper recognised INT_ID_INAPP and dispatched the result to
            // mPurchaseFinishedListener.
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }

    }

    /**
     * Posts to the UI thread because Unity calls this from its own thread; with ads off it does
     * nothing.
     */
    public void ShowBanner(String bannerID) {
        Log.v("CMS_TEST", "show banner");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Log.v("CMS_TEST", "show banner, in run");
                if (adsOn) {
                    // The banner is requested only once; if WAMS returns null, the next call tries
                    // again.
                    if (banner == null) {
                        Log.v("BANNER_TEST", "banner == null");
                        banner = WAMS.getInstance().addBanner(UnityPlayerActivity.this, getString(R.string.Banner));
                    }
                    if (banner != null) {
                        layout.setVisibility(View.VISIBLE);
                        // A second post queues the view swap after the current run; removeAllViews
                        // first keeps only one banner in the container.
                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.removeAllViews();
                                layout.addView(banner);
                                layout.requestFocus();
                                layout.invalidate();

                            }
                        });
                        Log.v("BANNER_TEST", "banner != null");

                    } else {
                        Log.v("BANNER_TEST", "banner else");
                    }
                }
            }
        });
    }

    /**
     * Empties the container on the UI thread without changing its visibility; a later ShowBanner
     * reattaches the cached banner.
     */
    public void HideBanner()

    {
        Log.v("CMS_TEST", "hide banner");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The banner view itself is kept in the field, so it is not recreated.
                layout.removeAllViews();
            }
        });

    }

    /**
     * Maps each id Unity sends to a WAMS placement; for back and level end it returns once WAMS
     * shows an interstitial, and when ads are off nothing is shown.
     */
    public void ShowInterstitial(String interstitialID) {
        Log.v("CMS_TEST", "show interstitial za id " + interstitialID);
        // With ads off, the && short-circuits and showInterstitial is never called.
        if (adsOn && interstitialID.equalsIgnoreCase(getString(R.string.old_back)) &&
                WAMS.getInstance().showInterstitial(UnityPlayerActivity.this, getString(R.string.Back), this)) {
            return;
        } else if (adsOn && interstitialID.equalsIgnoreCase(getString(R.string.old_end_level)) &&
                WAMS.getInstance().showInterstitial(UnityPlayerActivity.this, getString(R.string.LevelEnd), this)) {
            // An exit request shows the exit interstitial when ads are on; if it shows,
            // onInterstitialClose finishes later.
            return;
        } else if (interstitialID.equalsIgnoreCase(getString(R.string.old_app_exit))
                && (!adsOn || !WAMS.getInstance().showInterstitial(UnityPlayerActivity.this, getString(R.string.Exit), this))) {
            // exit requested but ads are off or no interstitial could be shown, so close right away
            Log.v("EXIT_TEST", "" + adsOn);
            Log.v("EXIT_TEST", "" + interstitialID.equalsIgnoreCase(getString(R.string.old_app_exit)));
            Log.v("EXIT_TEST", "no interstitial shown");
            // Reached when an exit is requested and either ads are off or WAMS showed nothing, so
            // the activity closes at once.
            finish();
        }
    }
}
