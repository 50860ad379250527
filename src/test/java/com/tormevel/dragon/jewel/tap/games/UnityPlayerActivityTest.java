/*
 * Checks UnityPlayerActivity under Robolectric, with UnityPlayer, WAMS and PlayBillingStandIn
 * recording what reaches them in the log. Each test calls start to pick the SIM country and
 * whether Play billing exists, then acts on the activity and asserts on messages logged under
 * Unity, WAMS and PlayBilling, on the banner container and on the saved InAPP preferences. Some
 * tests call the activity's billing listeners directly with OK to act out purchases that
 * PlayBillingStandIn never completes.
 */
package com.tormevel.dragon.jewel.tap.games;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.vending.billing.PlayBillingStandIn;
import com.tormevel.dragon.jewel.tap.games.inappbilling.util.IabResult;
import com.tormevel.dragon.jewel.tap.games.inappbilling.util.Inventory;
import com.tormevel.dragon.jewel.tap.games.inappbilling.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Response 0, so isSuccess holds; the message is never checked.
     */
    static final IabResult OK = new IabResult(0, "bought");
    /**
     * JUnit makes a new instance per test, so each test starts with nothing owned.
     */
    PlayBillingStandIn play = new PlayBillingStandIn();
    ActivityController<UnityPlayerActivity> controller;
    UnityPlayerActivity activity;

    // Launches the app on a device with this SIM country, with or without Play's billing service
    void start(String simCountry, boolean withPlay) throws InterruptedException {
        // Set before launch; an empty string counts as no SIM country in CountryInAppParser, which
        // then uses the default locale's country.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(simCountry);
        // Without this no service answers Play's billing intent, so IabHelper.startSetup fails
        // with code 3.
        if (withPlay) GameRun.installPlay(play);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        // Lets the ad ready callbacks and any billing work finish before the test acts.
        GameRun.settle();
    }

    static List<String> log(String tag) {
        // Messages in the order logged, without tags or levels.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    // What the game received, and what the Unity player was handed
    static List<String> game() {
        // UnityPlayer logs both what the activity hands it, such as "pause", and game messages as
        // Object.Method(value).
        return log("Unity");
    }

    int bannerViews() {
        // Children of the first child of mUnityPlayer, the view these tests treat as the banner
        // container.
        return ((ViewGroup) activity.mUnityPlayer.getChildAt(0)).getChildCount();
    }

    boolean adsSavedOn() {
        // An absent ADS key reads as true, so ads count as on until false is saved.
        return activity.getSharedPreferences("InAPP", 0).getBoolean("ADS", true);
    }

    @Test
    public void launchHostsUnityAndHandsItTheLifecycle() throws Exception {
        start("", true);
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Together with start's setup(), this resumes twice, matching the two
        // TurnOnUserInteraction messages expected below.
        controller.pause().resume().windowFocusChanged(false);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // This and the critical trim are expected to give the two lowMemory entries checked below.
        activity.onLowMemory();
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_CRITICAL);
        Intent intent = new Intent("again");
        controller.newIntent(intent);
        assertSame(intent, activity.getIntent());
        controller.pause().stop().destroy();
        assertTrue(game().containsAll(Arrays.asList("pause", "resume", "windowFocusChanged", "configurationChanged", "quit")));
        assertEquals(2, Collections.frequency(game(), "WebelinxCMS.TurnOnUserInteraction()"));
        assertEquals(2, Collections.frequency(game(), "lowMemory"));
        // Destroying is expected to unbind exactly one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void inputGoesToUnity() throws Exception {
        start("", true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // This constructor builds an ACTION_MULTIPLE event carrying the characters "ab".
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 10, 10, 0);
        scroll.setSource(InputDevice.SOURCE_MOUSE);
        // A mouse source makes the scroll a pointer event; with key down, characters and touch,
        // four injectEvent calls are expected.
        activity.dispatchGenericMotionEvent(scroll);
        assertEquals(4, Collections.frequency(game(), "injectEvent"));
    }

    @Test
    public void readyAdsTellTheGameAndTheAppStartAdIsShown() throws Exception {
        start("", true);
        assertTrue(game().contains("WebelinxCMS.OnCMSReady(true)"));
        // WAMS logs only ads it shows, so only the app-start ad is expected.
        assertEquals(Arrays.asList("showInterstitialAtStart"), log("WAMS"));
    }

    @Test
    public void bannerShowsWhileAdsAreOnAndHides() throws Exception {
        start("", true);
        activity.ShowBanner("Banner");
        assertEquals(1, bannerViews());
        activity.HideBanner();
        // Setting the field directly saves nothing; ShowBanner is then expected to add no view.
        activity.adsOn = false;
        activity.ShowBanner("Banner");
        assertEquals(0, bannerViews());
    }

    @Test
    public void interstitialsMapTheGamesIdsAndExitFinishes() throws Exception {
        start("", true);
        activity.ShowInterstitial("old_back");
        activity.ShowInterstitial("old_end_level");
        assertFalse(activity.isFinishing());
        activity.ShowInterstitial("old_app_exit");
        // The game's old_ ids are expected to become the Back, LevelEnd and Exit placements.
        assertEquals(Arrays.asList("showInterstitialAtStart", "showInterstitial Back", "showInterstitial LevelEnd", "showInterstitial Exit"), log("WAMS"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitWithAdsOffFinishesWithNoAd() throws Exception {
        start("", true);
        activity.adsOn = false;
        activity.ShowInterstitial("old_app_exit");
        // No Exit ad is logged, yet the activity still finishes.
        assertEquals(Arrays.asList("showInterstitialAtStart"), log("WAMS"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateResultThatBillingDoesNotHandleClosesTheRateDialog() throws Exception {
        start("", true);
        // Request code 5000 with null data is expected to go unclaimed by billing and reach the
        // rate dialog.
        activity.onActivityResult(5000, Activity.RESULT_OK, null);
        assertTrue(game().contains("RateScript.CloseRateDialog()"));
    }

    @Test
    public void unlistedSimCountryCantBuy() throws Exception {
        // "kp" is expected to be off the country list; an empty PlayBilling log shows no buy
        // request reached Play.
        start("kp", true);
        assertTrue(game().contains("InAppManager.SetCanBuy(no)"));
        activity.PorukaOdUnity("inapp_small");
        assertTrue(game().contains("CantBuyManager.OpenCantBuy()"));
        assertTrue(log("PlayBilling").isEmpty());
    }

    @Test
    public void installedCrackingToolStopsBuying() throws Exception {
        PackageInfo tool = new PackageInfo();
        tool.packageName = "cc.madkite.freedom";
        // An installed package with this name is expected to block buying even in a listed
        // country.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tool);
        start("us", true);
        assertTrue(game().contains("InAppManager.SetCanBuy(no)"));
    }

    @Test
    public void savedRemoveAdsKeepsAdsOff() throws Exception {
        // Committed before launch, so ads are off from startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("InAPP", 0).edit().putBoolean("ADS", false).commit();
        start("", true);
        assertTrue(game().contains("InAppManager.SetAdsOn(no)"));
    }

    @Test
    public void billingSetupFailureIsLogged() throws Exception {
        start("", false);
        assertTrue(log("INCA_INAPP_TEST").get(0).startsWith("InApp Billing setup failed"));
        // Without setup, the buy permission is never sent to the game.
        assertFalse(game().toString().contains("SetCanBuy"));
    }

    @Test
    public void firstRunRestoresOwnedRemoveAds() throws Exception {
        // No Play, so no inventory query can race the direct listener call below.
        start("", false);
        Inventory inventory = new Inventory();
        // The JSON has no purchaseToken, so the token is empty.
        inventory.addPurchase(new Purchase("{\"productId\":\"remove_ads\"}", ""));
        activity.mGotInventoryListener.onQueryInventoryFinished(OK, inventory);
        assertTrue(game().contains("InAppManager.InAppKupljen(removeAds)"));
        // FirstTime defaults to true here, so it must have been saved false along with ADS.
        assertFalse(activity.adsOn || adsSavedOn() || activity.getSharedPreferences("InAPP", 0).getBoolean("FirstTime", true));
    }

    @Test
    public void ownedPurchaseWithoutAVerifiedSignatureIsNotRestored() throws Exception {
        // Owned with an empty signature, which IabHelper.verify rejects, so the inventory query
        // leaves remove_ads out and ads stay on.
        play.own("remove_ads");
        start("", true);
        assertTrue(activity.adsOn);
        assertFalse(game().toString().contains("InAppKupljen"));
    }

    @Test
    public void setupInTheLocalesListedCountryLetsPurchaseRequestsReachPlay() throws Exception {
        start("", true);
        assertTrue(game().containsAll(Arrays.asList("InAppManager.SetAdsOn(yes)", "InAppManager.SetCanBuy(yes)")));
        // PlayBillingStandIn answers each buy request with code 1, so each ends unpaid; the log
        // shows the game's names mapped to Play item ids.
        for (String item : new String[] {"removeAds", "inapp_small", "inapp_medium", "inapp_large"}) activity.PorukaOdUnity(item);
        assertEquals(Arrays.asList("buy remove_ads: cancelled, unpaid", "buy small_pack: cancelled, unpaid",
                "buy medium_pack: cancelled, unpaid", "buy large_pack: cancelled, unpaid"), log("PlayBilling"));
        assertFalse(game().toString().contains("InAppKupljen"));
    }

    @Test
    public void boughtItemsAreGrantedPacksOnceConsumed() throws Exception {
        start("", true);
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(OK, new Purchase("{\"productId\":\"remove_ads\"}", ""));
        assertTrue(game().contains("InAppManager.InAppKupljen(removeAds)"));
        // own gives small_pack a purchase token, so its consume returns 0; large_pack has none and
        // isn't owned, so its consume gets 8 and no pack is expected.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(OK, new Purchase(play.own("small_pack"), ""));
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(OK, new Purchase("{\"productId\":\"large_pack\"}", ""));
        // Waits for the consume threads and their posted results.
        GameRun.settle();
        assertTrue(game().contains("InAppManager.InAppKupljen(small)"));
        assertFalse(game().contains("InAppManager.InAppKupljen(large)"));
        assertFalse(activity.adsOn || adsSavedOn());
    }
}
