package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ea.eadp.garena.Garena;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.ea.eadp.garena.IGarena;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.webview.InternalWebView;
import com.ixtefen.sdk.android.webview.jsInterface.GameJsInterface;
import com.ixtefen.sdk.android.webview.ui.WebViewActivity;
import com.ixtefen.shadows.ShadowGarenaImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/** Each IGarena job, called on Garena's instance as the native game calls it. */
public class GarenaJobsTest extends GameTest {
    /**
     * Taken in nativeInit and used until nativeCleanup; every test works on this one instance.
     */
    private IGarena garena;

    /** A fresh process: the native game has not taken Garena's instance yet. */
    @Override
    protected void beforeLaunch() {
        // Writing null into the static field makes getInstance in nativeInit build a new instance,
        // so nothing set up by an earlier test carries over.
        try {
            Field instance = Garena.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the setup at once instead of leaving the old instance in
            // place.
            throw new AssertionError(e);
        }
    }

    @Before
    public void nativeInit() {
        garena = Garena.getInstance();
        garena.init();
        // Lets the work init posted to the main looper run before the test body starts.
        idle();
    }

    @After
    public void nativeCleanup() {
        // JUnit runs this subclass @After before GameTest's endGame, so cleanup happens while the
        // game activity still exists.
        garena.cleanup();
    }

    private static boolean logged(String start) {
        // Prefix match against every message logged under the eadp.garena tag so far in this test.
        return ShadowLog.getLogsForTag("eadp.garena").stream().anyMatch(l -> l.msg.startsWith(start));
    }

    /** Builds the activity the app started last, as the system would. */
    private static Activity startedActivity() {
        // A one-element array lets the lambda keep the intent it polled, since a captured local
        // must be effectively final.
        Intent[] intent = new Intent[1];
        // Each getNextStartedActivity call consumes one started intent, so two startedActivity
        // calls in a row build the first and then the second activity the app started.
        waitUntil("an activity to start", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent[0].getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible on the class named by the
            // intent's component.
            return Robolectric.buildActivity(type, intent[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void loginAsGuest(long holder) {
        // The holder value passed here comes back as the first field of onLoginCallback, which is
        // how the test matches the callback to this login.
        garena.login("Guest", holder, false);
        idle();
        // Builds the activity the guest login starts; result 1 with None is what these tests treat
        // as a successful login.
        startedActivity();
        waitForNativeCall("onLoginCallback(" + holder + ", 1, None)");
    }

    @Test
    public void initTakesTheEnvironmentFromTheBuildKind() {
        // GameTest sets ShadowGarenaImpl.prodBuild to false before launch, so the first init
        // picked TEST; flipping the flag and calling init again switches to PRODUCTION.
        assertEquals(MSDK.Environment.TEST, MSDK.getConfigs().getEnvironment());
        ShadowGarenaImpl.prodBuild = true;
        garena.init();
        assertEquals(MSDK.Environment.PRODUCTION, MSDK.getConfigs().getEnvironment());
    }

    @Test
    public void guestLoginReportsOkAfterTheRegistrationFormAndScansTheInventory() {
        loginAsGuest(42);
        assertTrue(logged("GarenaImpl.openIDRegistrationForm() openForm"));
        // The scan may succeed or fail against the stub server; only that it finished is checked.
        waitUntil("the inventory scan", () -> logged("Inventory scanned successfully") || logged("Failed to scan inventory"));
        assertEquals(AccountManager.getLastLoginRecord().getOpenId(), garena.getOpenID());
        assertEquals(AccountManager.getLastLoginRecord().getAccessToken(), garena.getToken());
        // The same open id also reaches native code through onAnoSDKSetUserInfo with 14 as the
        // first argument.
        assertTrue(nativeCalls().contains("onAnoSDKSetUserInfo(14, " + garena.getOpenID() + ")"));
    }

    @Test
    public void unsupportedPlatformIsReportedAsUnexpected() {
        garena.login("Twitter", 7, false);
        // A platform name the login does not handle ends with result 110 and a message naming that
        // platform.
        waitForNativeCall("onLoginCallback(7, 110, Unsupported platform: Twitter)");
    }

    /** Offline, the login ends with an error that has no cause, which still reaches native code. */
    @Test
    public void loginWithoutNetworkIsReported() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities without NET_CAPABILITY_INTERNET make the active network look offline,
        // undoing what Launcher set.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        garena.login("Guest", 9, false);
        // Only the holder and result code 110 are matched; the message text is left open.
        waitUntil("the login callback", () -> nativeCalls().stream().anyMatch(c -> c.startsWith("onLoginCallback(9, 110, ")));
    }

    /** A registration form that fails with an error without a cause still completes the login. */
    @Test
    public void formFailingWithoutACauseStillCompletesTheLogin() {
        loginAsGuest(42);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The first login ran online; going offline afterwards makes the registration form of the
        // second login fail.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        garena.login("Guest", 43, false);
        // Despite the failed form, holder 43 still gets result 1 with None.
        waitForNativeCall("onLoginCallback(43, 1, None)");
        assertTrue(logged("GarenaImpl.openIDRegistrationForm() openForm failed"));
    }

    /** A cancelled sign-in ends the login with an error, which reaches native code. */
    @Test
    public void cancelledSignInIsReportedAsUnexpected() {
        // outcome is a static switch on the sign-in screen, so the finally block puts success back
        // for later tests.
        SignInHubActivity.outcome = "cancel";
        try {
            garena.login("Google", 11, false);
            idle();
            Activity proxy = startedActivity();
            // Google sign-in starts a proxy activity and then the sign-in screen, taken here in
            // that order.
            Activity signIn = startedActivity();
            waitUntil("the sign-in screen to finish", signIn::isFinishing);
            // Robolectric does not pass results between activities by itself, so the sign-in
            // screen's result code and data are handed to the proxy here.
            shadowOf(proxy).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            waitUntil("the login callback", () -> nativeCalls().stream().anyMatch(c -> c.startsWith("onLoginCallback(11, 110, ")));
        } finally {
            SignInHubActivity.outcome = "success";
        }
    }

    @Test
    public void catalogRefreshFillsTheItemGettersAndAnUnpaidPurchaseFails() {
        loginAsGuest(1);
        garena.refreshCatalog(5);
        // The catalog callback reports success as 0 with None, unlike the login callback's 1.
        waitForNativeCall("onRefreshCatalogCallback(5, 0, None)");
        assertEquals(1, garena.getNumCatalogItems());
        assertEquals(Launcher.CATALOG_ITEM, garena.getItemSku(0));
        assertEquals("100 FC Points", garena.getItemName(0));
        // Launcher registers the item with the amount 20_000_000_000L in VND, and getItemPrice
        // reports 20000, one millionth of it.
        assertEquals(20000f, garena.getItemPrice(0), 0f);
        assertFalse(garena.getItemPriceWithCurrency(0).isEmpty());
        // An index past the single item gives an empty string rather than an exception.
        assertEquals("", garena.getItemSku(1));

        // No payment is completed in the test, so buying the listed sku fails with code 2, while a
        // sku the catalog lacks fails with code 3 and a denomination message.
        garena.purchaseSku(1, Launcher.CATALOG_ITEM, 6);
        waitForNativeCall("onPurchaseCallback(6, 2, Failed to purchase sku: " + Launcher.CATALOG_ITEM + ")");
        garena.purchaseSku(1, "no.such.item", 8);
        waitForNativeCall("onPurchaseCallback(8, 3, Denomination not found for sku: no.such.item)");
    }

    @Test
    public void guestBindingTokenThenBindingDone() {
        loginAsGuest(1);
        garena.getGuestBindingToken("Facebook", 9);
        idle();
        Activity proxy = startedActivity();
        Activity facebook = startedActivity();
        waitUntil("the Facebook screen to finish", facebook::isFinishing);
        // Binding follows the same proxy-then-screen pattern as the Google sign-in test, with the
        // Facebook screen's result relayed by hand.
        shadowOf(proxy).receiveResult(facebook.getIntent(), shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        waitForNativeCall("onGetGuestBindingTokenCallback(9, 1, None)");

        garena.resetGuestAfterBinding(true);
        // Only the log of the session status change is awaited; the status itself is not checked.
        waitUntil("the bound session", () -> logged("GarenaImpl.resetGuestAfterBinding() onSessionStatusChanged() status:"));
    }

    @Test
    public void logoutEndsTheSession() {
        loginAsGuest(1);
        garena.logout();
        // Logout completes asynchronously, so the test polls AccountManager.isLoggedIn until it
        // turns false.
        waitUntil("the logout", () -> !AccountManager.isLoggedIn());
    }

    @Test
    public void eventsGoToAppsFlyerAndFirebase() {
        // Event type 0 goes to AppsFlyer, seen in its log; type 1 goes to Firebase, whose logged
        // parameters keep the integer and string fields but not the fractional rating.
        garena.logEvent(0, "af_level_achieved", "{\"level\":3}");
        assertTrue(logged("Event sent successfully"));
        garena.logEvent(1, "match_end", "{\"goals\":2,\"mode\":\"ranked\",\"rating\":7.5}");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("goals=2") && l.msg.contains("mode=ranked") && !l.msg.contains("rating")));

        String id = garena.getAppsFlyerID();
        assertFalse(id.isEmpty());
        // A second call returns the same non-empty id.
        assertEquals(id, garena.getAppsFlyerID());
    }

    /** Opens a bridged web view as the native game does and lets the system start its screen. */
    private ActivityController<WebViewActivity> openBridgedWebView(int[] id) {
        // The second argument names the JavaScript interface the page gets; a positive id means
        // the web view was opened.
        id[0] = garena.openWebViewWithUrl("https://match.example/lobby?uid=42", "GameBridge");
        assertTrue(id[0] > 0);
        idle();
        // The activity openWebViewWithUrl started is read from the game activity's started intents
        // and built by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static ShadowWebView webView(ActivityController<WebViewActivity> page) {
        // Returns the shadow of the SDK's web view, which records the loaded URL, evaluated
        // JavaScript and registered interfaces.
        InternalWebView view = page.get().findViewById(com.ixtefen.sdk.android.webview.ui.R.id.web_view);
        return shadowOf(view);
    }

    @Test
    public void webViewIsShownHiddenRunsJavascriptAndClosesWithTheClosedCallback() {
        loginAsGuest(1);
        int[] id = new int[1];
        ActivityController<WebViewActivity> page = openBridgedWebView(id);
        // The loaded URL keeps the original query and appends garena_token with the logged-in
        // token, which is why this test logs in first.
        assertTrue(webView(page).getLastLoadedUrl().endsWith("uid=42&garena_token=" + garena.getToken()));
        assertTrue(garena.isWebViewShowing(id[0]));
        garena.hideWebView(id[0]);
        // Hide and show flip what isWebViewShowing reports for the same id.
        assertFalse(garena.isWebViewShowing(id[0]));
        garena.showWebView(id[0]);
        assertTrue(garena.isWebViewShowing(id[0]));

        garena.runJavascriptOnWebView(id[0], "onGameEvent(1);");
        idle();
        InternalWebView view = page.get().findViewById(com.ixtefen.sdk.android.webview.ui.R.id.web_view);
        // Robolectric loads no page, so the test fires onPageFinished itself before checking that
        // the script sent earlier was evaluated.
        webView(page).getWebViewClient().onPageFinished(view, "https://match.example/lobby");
        idle();
        assertEquals("onGameEvent(1);", webView(page).getLastEvaluatedJavascript());

        garena.closeWebView(id[0]);
        idle();
        assertTrue(page.get().isFinishing());
        // Closing from native code finishes the page and reports onGarenaWebViewClosed with the
        // same id.
        assertTrue(nativeCalls().contains("onGarenaWebViewClosed(" + id[0] + ")"));
    }

    @Test
    public void webMatchMessageFromThePageReachesNative() {
        int[] id = new int[1];
        ActivityController<WebViewActivity> page = openBridgedWebView(id);
        ((GameJsInterface) webView(page).getJavascriptInterface("GameBridge")).call("MatchBridgeReady", "{\"team\":\"A\"}", "onReply");
        idle();
        // The page's call through GameBridge reaches native code as one JSON message carrying the
        // type, the web view id, the type again as messageId, the payload object and the callback
        // name.
        waitForNativeCall("onGarenaWebMatchMessage({\"type\":\"MatchBridgeReady\",\"webViewId\":" + id[0]
                + ",\"messageId\":\"MatchBridgeReady\",\"payload\":{\"team\":\"A\"},\"callbackFunctionName\":\"onReply\"})");
    }

    @Test
    public void matchStartHandsThePageOffToTheGameOnItsNextResume() {
        int[] id = new int[1];
        ActivityController<WebViewActivity> page = openBridgedWebView(id);
        ((GameJsInterface) webView(page).getJavascriptInterface("GameBridge")).call("MatchBridgeStartMatch", "{\"parameter\":\"m-7\"}", "");
        idle();
        // Starting a match finishes the page at once.
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        // The hand-off is delivered when the game activity resumes again; the message carries
        // handoff true, the uid 42 from the opened URL and the match parameter m-7.
        controller.pause().resume();
        waitUntil("the hand-off", () -> nativeCalls().stream().anyMatch(c -> c.startsWith("onGarenaWebMatchMessage(")
                && c.contains("\"handoff\":true") && c.contains("\"launchUid\":\"42\"") && c.contains("\"parameter\":\"m-7\"")));
        // A hand-off does not report the web view as closed.
        assertFalse(nativeCalls().contains("onGarenaWebViewClosed(" + id[0] + ")"));
    }

    @Test
    public void matchStartWithoutParameterIsRefusedToThePage() {
        int[] id = new int[1];
        ActivityController<WebViewActivity> page = openBridgedWebView(id);
        InternalWebView view = page.get().findViewById(com.ixtefen.sdk.android.webview.ui.R.id.web_view);
        webView(page).getWebViewClient().onPageFinished(view, "https://match.example/lobby");
        ((GameJsInterface) webView(page).getJavascriptInterface("GameBridge")).call("MatchBridgeStartMatch", "{\"parameter\":\"\"}", "");
        idle();
        // An empty parameter is refused back to the page as an onGarenaWebMatchEvent call with
        // success false and code MATCH_FAILED, and the page stays open.
        assertTrue(webView(page).getLastEvaluatedJavascript().startsWith("onGarenaWebMatchEvent({\"type\":\"MatchBridgeStartResult\",\"success\":false,\"code\":\"MATCH_FAILED\""));
        assertFalse(page.get().isFinishing());
    }

    @Test
    public void closeMessageFromThePageClosesTheWebView() {
        int[] id = new int[1];
        ActivityController<WebViewActivity> page = openBridgedWebView(id);
        ((GameJsInterface) webView(page).getJavascriptInterface("GameBridge")).call("MatchBridgeClose", "", "");
        idle();
        // MatchBridgeClose needs no payload or callback and closes the page as closeWebView from
        // native code does.
        assertTrue(page.get().isFinishing());
        assertTrue(nativeCalls().contains("onGarenaWebViewClosed(" + id[0] + ")"));
    }

    @Test
    public void isWebViewShowingAnswersNativeThreadsThroughTheUiThread() throws Exception {
        int[] id = new int[1];
        openBridgedWebView(id);
        // The query runs on another thread, as native code would call it; the test thread keeps
        // idling the main looper meanwhile so the answer coming through the UI thread can
        // complete.
        java.util.concurrent.FutureTask<Boolean> query = new java.util.concurrent.FutureTask<>(() -> garena.isWebViewShowing(id[0]));
        new Thread(query).start();
        waitUntil("the answer", query::isDone);
        assertTrue(query.get());
    }

    @Test
    public void pushDeepLinkInANewIntentReachesNative() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fcmobilevn://push?navlink=store")));
        // A push deep link with a navlink parameter reaches native code with that value.
        waitForNativeCall("onFirebasePushNotificationCallback(PushNavigation, store)");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fcmobilevn://push")));
        idle();
        // The second link has no navlink and sends nothing, so exactly one push callback is
        // recorded.
        assertEquals(1, nativeCalls().stream().filter(c -> c.startsWith("onFirebasePushNotificationCallback")).count());
    }

    @Test
    public void anoSdkPausesAndResumesWithTheGame() {
        controller.pause();
        // The AnoSDK calls follow the game's pause and resume directly, checked without idling.
        assertTrue(nativeCalls().contains("onAnoSDKPause()"));
        controller.resume();
        assertTrue(nativeCalls().contains("onAnoSDKResume()"));
    }
}
