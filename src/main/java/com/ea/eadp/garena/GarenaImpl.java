/*
 * Connects a native game layer to the Garena mobile SDK, AppsFlyer, Firebase and a set of AnoSDK
 * native hooks on Android. It covers login and guest binding, catalog and purchase, analytics
 * events, push deep links, and fullscreen WebViews with a WebMatch JavaScript bridge. Native
 * callers pass an opaque callback holder; each flow stores it in a field, hops to the UI thread,
 * calls the SDK and reports back through a native callback with a status code and message. Startup
 * must run before init and the instance methods, because it fills the static activity and managers
 * they dereference. WebMatch state lives in a map from WebView id to WebMatchPage, driven by
 * activity lifecycle callbacks, WebView lifecycle callbacks and bridge messages.
 */
package com.ea.eadp.garena;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.api.LoginError;
import com.ixtefen.sdk.android.login.listener.OnLoginListener;
import com.ixtefen.sdk.android.login.model.LoginParams;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.model.PlatformType;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;
import com.ixtefen.sdk.android.payment.model.ScanResult;
import com.ixtefen.sdk.android.payment.model.TransactionInfo;
import com.ixtefen.sdk.android.push.LocalNotificationManager;
import com.ixtefen.sdk.android.push.PushManager;
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback;
import com.ixtefen.sdk.android.registration.form.RegistrationFormManager;
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult;
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationParams;
import com.ixtefen.sdk.android.webview.jsInterface.WebViewJsInterfaceCallback;
import com.ixtefen.sdk.android.webview.jsInterface.WebViewJsMessage;
import com.ixtefen.sdk.android.webview.manager.WebViewLifecycleCallback;
import com.ixtefen.sdk.android.webview.manager.WebViewManager;
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the IGarena implementation, as the OnLoginListener handed to AccountManager.login (so
 * onSessionStatusChanged receives login results), and as the activity event handler that init
 * registers.
 */
class GarenaImpl extends ApplicationLifecycle.ActivityEventHandler implements IGarena, OnLoginListener {
    private static final String LOGTAG = "eadp.garena";

    /**
     * Status codes sent to the native login and guest-binding callbacks; success is 1, not 0, so
     * native code must compare against ERROR_OK rather than zero.
     */
    private final int ERROR_OK = 1;
    private final int NOT_INITIALIZED = 108;
    private final int UNEXPECTED_RESPONSE = 110;
    private final int IDENTITY_LOGIN_CANCELED = 4001;
    private final int IDENTITY_INVALID_TOKEN_FAILURE = 4004;

    /**
     * Only one login is tracked at a time: a later login call replaces this holder, and any result
     * still pending is reported to the newest holder.
     */
    private long mCallbackPtrHolderForLogin = 0;
    /**
     * Locale and region are fixed; they drive localized catalog prices, the purchase region and
     * the registration form region.
     */
    final private Locale mLocale = new Locale("vi", "VN");
    final private String mRegion = "VN";
    /**
     * Static state is set by Startup and shared by every instance, so all instance methods depend
     * on Startup having run first.
     */
    private static Activity mActivity;
    private static AccountManager mGarenaAccountManager;
    private static RegistrationFormManager mRegistrationFormManager;
    /**
     * Guards the registration form so that the form result and the dialog closing together produce
     * a single login completion.
     */
    private static boolean mIsRegistrationFormCallbackHandled;
    private static LocalNotificationManager mLocalNotificationManager;
    private static WebViewManager mWebViewManager;
    /**
     * When true, a successful login reports straight to native code and skips the registration
     * form.
     */
    private boolean mIsAutomationLogin = false;

    /**
     * Starts empty so the catalog getters return their defaults before refreshCatalog succeeds; it
     * is replaced wholesale, never merged.
     */
    private List<Denomination> mProducts = Collections.emptyList();
    private long mCallbackPtrHolderForRefreshCatalog = 0;
    private long mCallbackPtrHolderForPurchase = 0;

    private long mCallbackPtrHolderForGetGuestBindingToken = 0;
    /**
     * Filled by a successful login or guest binding, whichever finished last; the token is
     * appended to WebView URLs.
     */
    private String mOpenID;
    private String mToken;

    GarenaImpl() {
    }

    public String getOpenID() { return mOpenID; }
    public String getToken() { return mToken; }

    public int getNumCatalogItems() {
        return mProducts.size();
    }

    /**
     * An index outside the catalog, including any index before the catalog has loaded, yields an
     * empty string instead of throwing.
     */
    public String getItemSku(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= mProducts.size()) {
            return "";
        }
        return mProducts.get(itemIndex).getItemId();
    }

    public String getItemName(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= mProducts.size()) {
            return "";
        }
        return mProducts.get(itemIndex).getName();
    }

    /**
     * Out-of-range indexes return 0.0f, which native code cannot tell apart from a free item.
     */
    public float getItemPrice(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= mProducts.size()) {
            return 0.0f;
        }
        // The SDK price is in micro-units, so for example a micro price of 25000000000 becomes
        // 25000.0f and 1990000 becomes 1.99f; a float keeps only about seven significant digits.
        return mProducts.get(itemIndex).getMicroPrice() / 1000000.0f;
    }

    /**
     * Returns the SDK's formatted price text, localized because refreshCatalogImp requests
     * localized prices.
     */
    public String getItemPriceWithCurrency(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= mProducts.size()) {
            return "";
        }
        return mProducts.get(itemIndex).getPrice();
    }

    /**
     * Returns the same text for every index, including out-of-range ones.
     */
    public String getItemDescription(int itemIndex) { return "No description available"; }
    /**
     * Reads the AppsFlyer id using the activity stored by Startup, so calling it earlier
     * dereferences a null activity.
     */
    public String getAppsFlyerID() { return AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity); }

    /**
     * Runs in a fixed order: AnoSDK setup, storing the activity, creating the account and form
     * managers on the UI thread, AppsFlyer setup, turning Firebase off, the notification
     * permission, the topic subscription and finally the WebView manager. If it is called off the
     * UI thread, the account managers may not exist yet when it returns.
     */
    public static void Startup(final Activity activity) {
        // The AnoSDK native calls come before any SDK object is created.
        onAnoSDKIoctl(AnoSdkRequestCmdID.AnoSDKCmd_CommQuery.getValue(), "EnableGameReport");
        onAnoSDKInitEx(24272, "YOUR_ANOSDK_SECRET_KEY");

        mActivity = activity;
        // The managers are created on the UI thread; restoreLogin tries to resume an earlier
        // session and only logs the outcome, so native code gets no login callback from it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGarenaAccountManager = new AccountManager(activity);
                mRegistrationFormManager = new RegistrationFormManager(activity);
                mGarenaAccountManager.restoreLogin(result ->
                        Log.v(LOGTAG, "GarenaImpl.Startup() restoreLogin result: " + result.isSuccess())
                );
            }
        });

        // AppsFlyer is configured before init and start, and start needs the activity stored just
        // above.
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerLib.getInstance().setCollectIMEI(true);
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, mActivity);
        AppsFlyerLib.getInstance().start(mActivity);

        // Disable Firebase by default.
        setFirebaseInAppMessagingActive(false);

        // Permission is requested only when not already granted, and the outcome is only logged.
        mLocalNotificationManager = new LocalNotificationManager(mActivity);
        if (!mLocalNotificationManager.isNotificationPermissionGranted()) {
            mLocalNotificationManager.requestNotificationPermission(result -> {
                if (result.isSuccess()) {
                    Log.v(LOGTAG, "GarenaImpl.Startup() requestNotificationPermission success");
                } else {
                    Log.e(LOGTAG, "GarenaImpl.Startup() requestNotificationPermission failed");
                }
            });
        }

        // Subscribes to one fixed topic; success and failure are only logged.
        PushManager.subscribeTopic("IntegrationTest", new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                if (result.isSuccess()) {
                    Log.v(LOGTAG, "GarenaImpl.Startup() subscribeTopic success: IntegrationTest");
                } else {
                    Log.e(LOGTAG, "GarenaImpl.Startup() subscribeTopic failed: IntegrationTest");
                }
            }
        });

        // Created last; openWebViewWithUrl and webMatchInstallLifecycle return early while this is
        // still null.
        mWebViewManager = new WebViewManager(mActivity);
    }

    /**
     * Toggles three Firebase switches together: false disables messaging auto-init and data
     * collection and suppresses in-app messages, and true reverses all three.
     */
    public static void setFirebaseInAppMessagingActive(boolean isActive) {
        Log.v(LOGTAG, "GarenaImpl.setFirebaseInAppMessagingActive() isActive: " + isActive);
        FirebaseMessaging.getInstance().setAutoInitEnabled(isActive);
        FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(isActive);
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(!isActive);
    }

    @Override
    public void logEvent(int eventType, String eventName, String eventParamsJsonString) {
        Log.v(LOGTAG, "GarenaImpl.logEvent() eventType: " + eventType + " eventName: " + eventName + " eventParamsJsonString: " + eventParamsJsonString);
        Map<String, Object> jsonMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(eventParamsJsonString);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                jsonMap.put(key, value);
            }
        } catch (JSONException e) {
            Log.e("JsonToMap", "Failed to parse JSON string: " + e.getMessage());
        }
        if (eventType == 0) {
            Log.v(LOGTAG, "GarenaImpl.logEvent() AppsFlyer event");
            AppsFlyerLib.getInstance().logEvent(mActivity.getApplicationContext(), eventName, jsonMap, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Log.d(LOGTAG, "Event sent successfully");
                }

                @Override
                public void onError(int errorCode, String errorDesc) {
                    Log.d(LOGTAG, "Event failed to be sent:\nError code: " + errorCode + "\nError description: " + errorDesc);
                }
            });
        } else if (eventType == 1) {
            Log.v(LOGTAG, "GarenaImpl.logEvent() Firebase event:" + eventName);
            Bundle bundle = new Bundle();

            // A Bundle entry is made only for String and Integer values. For example
            // {"level":3,"mode":"ranked","score":1.5} keeps level and mode but drops score,
            // because JSON decimals parse as Double; large integers parsing as Long and nested
            // objects are dropped too.
            for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else {
                    Log.e(LOGTAG, "Unsupported value type for key: " + key);
                }
            }
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity.getApplicationContext());
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    @Override
    public void init() {
        Log.v(LOGTAG, "GarenaImpl.init() Using Garena SDK");

        ApplicationLifecycle.getInstance().registerActivityEventObserver(this);

        if (isProdBuild()) {
            Log.v(LOGTAG, "GarenaImpl.init() Setting environment to PRODUCTION");
            setEnvironment(MSDK.Environment.PRODUCTION);
        } else {
            Log.v(LOGTAG, "GarenaImpl.init() Setting environment to TEST");
            setEnvironment(MSDK.Environment.TEST);
        }

        // Posting defers the install until the main thread runs it, so bridged WebViews opened
        // before that point are refused by openWebViewWithUrl.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webMatchInstallLifecycle();
            }
        });
    }

    @Override
    public void cleanup() {
        Log.v(LOGTAG, "GarenaImpl.cleanup()");

        ApplicationLifecycle.getInstance().unregisterActivityEventObserver(this);
    }

    /**
     * Maps a platform name to the SDK platform code, with 0 for any unknown name, which both
     * callers treat as unsupported; a null name throws NullPointerException from the string
     * switch.
     */
    private int getPlatformType(String platform) {
        switch (platform) {
            case "Guest":
                return PlatformType.GUEST;
            case "Garena":
                return PlatformType.GARENA;
            case "Facebook":
                return PlatformType.FACEBOOK;
            case "Google":
                return PlatformType.GOOGLE;
            case "GooglePlay":
                return PlatformType.GOOGLE_PLAY_GAMES;
            default:
                return PlatformType.UNKNOWN;
        }
    }


    @Override
    public void login(String platform, long callbackPtrHolder, boolean isAutomationLogin) {
        Log.v(LOGTAG, "GarenaImpl.login() SDK environemnt: " + MSDK.getConfigs().getEnvironment());
        Log.v(LOGTAG, "GarenaImpl.login(): platform - " + platform + " ptr holder - " + callbackPtrHolder);
        this.mIsAutomationLogin = isAutomationLogin;
        mCallbackPtrHolderForLogin = callbackPtrHolder;
        // Captured because this inside the anonymous Runnable would refer to the Runnable, not to
        // the listener.
        OnLoginListener inst = this;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int platformType = getPlatformType(platform);
                if (platformType == PlatformType.UNKNOWN) {
                    Log.e(LOGTAG, "Unsupported platform: " + platform);
                    // Goes through the wrapper, which reports to the stored login holder set just
                    // above.
                    onLoginCallbackWrapper(callbackPtrHolder, UNEXPECTED_RESPONSE,"Unsupported platform: " + platform);
                    return;
                }

                mGarenaAccountManager.login(new LoginParams(platformType), inst);
            }
        });
    }

    @Override
    public void getGuestBindingToken(String platform, long callbackPtrHolder) {
        Log.v(LOGTAG, "GarenaImpl.getGuestBindingToken() platform: " + platform + " ptr holder - " + callbackPtrHolder);
        mCallbackPtrHolderForGetGuestBindingToken = callbackPtrHolder;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int platformType = getPlatformType(platform);
                if (platformType == PlatformType.UNKNOWN) {
                    Log.e(LOGTAG, "Unsupported platform: " + platform);
                    onGetGuestBindingTokenCallback(callbackPtrHolder,UNEXPECTED_RESPONSE, "Unsupported platform: " + platform);
                    return;
                }

                // The asynchronous result reports to the holder field, so a later call before this
                // one completes redirects this result to the newer holder.
                mGarenaAccountManager.getGuestBindingTokenV2(platformType, result -> {
                    if (!result.isFailed()) {
                        Log.v(LOGTAG, "GarenaImpl.getGuestBindingToken() success");
                        LoginToken loginRecord = result.unwrap();
                        if (loginRecord != null && loginRecord.getOpenId() != null && loginRecord.getAccessToken() != null) {
                            mOpenID = loginRecord.getOpenId();
                            mToken = loginRecord.getAccessToken();
                            Log.v(LOGTAG, "OpenID: " + mOpenID);
                            onGetGuestBindingTokenCallback(mCallbackPtrHolderForGetGuestBindingToken, ERROR_OK,"None");
                        } else {
                            Log.e(LOGTAG, "GarenaImpl.getGuestBindingToken() loginRecord is null");
                            onGetGuestBindingTokenCallback(mCallbackPtrHolderForGetGuestBindingToken, UNEXPECTED_RESPONSE,"Failed to get guest binding token");
                        }
                    } else {
                        int errorCode = result.getErrorInfo().getCode();
                        String errorMsg = result.getErrorInfo().getMessage();
                        Log.e(LOGTAG, "GarenaImpl.getGuestBindingToken() failed with error code -" + UNEXPECTED_RESPONSE + ", error msg - " + errorCode + " - " + errorMsg);
                        // On failure the SDK is told the guest binding failed before native code
                        // hears about it.
                        mGarenaAccountManager.onBindGuestFailure();
                        onGetGuestBindingTokenCallback(mCallbackPtrHolderForGetGuestBindingToken, UNEXPECTED_RESPONSE,errorCode + " - " + errorMsg);
                    }
                });
            }
        });
    }

    @Override
    public void resetGuestAfterBinding(boolean isSuccess) {
        Log.v(LOGTAG, "GarenaImpl.resetGuestAfterBinding() isSuccess: " + isSuccess);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    mGarenaAccountManager.onBindGuestSuccess(new OnLoginListener() {
                        @Override
                        public void onSessionStatusChanged(LoginSessionStatus status, MSDKError error) {
                            Log.v(LOGTAG, "GarenaImpl.resetGuestAfterBinding() onSessionStatusChanged() status: " + status.name());
                        }
                    });
                } else {
                    mGarenaAccountManager.onBindGuestFailure();
                }
            }
        });
    }

    @Override
    public void logout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGarenaAccountManager.logoutDirectly();
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.v(LOGTAG, "GarenaImpl.onActivityCreated() activity: " + activity.getLocalClassName());
        Log.v(LOGTAG, "GarenaImpl.onActivityCreated() SDK environemnt: " + MSDK.getConfigs().getEnvironment());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.v(LOGTAG, "GarenaImpl.onActivityCreated() activity: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onAnoSDKPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onAnoSDKResume();
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        handleFirebaseInAppMessagingLink(intent);
    }

    /**
     * A link needs both a host and a navlink query parameter. For example a URI with host open and
     * query navlink=shop posts onFirebasePushNotificationCallback("PushNavigation", "shop"); an
     * intent with no data does nothing. An opaque URI makes getQueryParameter throw
     * UnsupportedOperationException.
     */
    private void handleFirebaseInAppMessagingLink(Intent intent) {
        Log.d(LOGTAG, "handleFirebaseInAppMessagingLink called");
        Uri data = intent.getData();
        if (data != null) {
            String host = data.getHost();
            String navlink = data.getQueryParameter("navlink");
            Log.d(LOGTAG, "Deep link host: " + host);
            Log.d(LOGTAG, "navigate: " + navlink);
            if (host == null || navlink == null) {
                Log.e(LOGTAG, "Invalid deep link format");
                return;
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFirebasePushNotificationCallback("PushNavigation", navlink);
                }
            });
        }
    }

    @Override
    public void onSessionStatusChanged(LoginSessionStatus status, MSDKError error) {
        Log.v(LOGTAG, "GarenaImpl.onSessionStatusChanged() status: " + status.name());
        if (error != null) {
            Log.v(LOGTAG, "onSessionStatusChanged() error: code - " + error.getCode());
            Log.v(LOGTAG, "onSessionStatusChanged() error: message - " + error.getMessage());
            Log.v(LOGTAG, "onSessionStatusChanged() error: cause - " + (error.getCause() == null ? null : error.getCause().getMessage()));
        }

        // Nothing to report while the session is still opening.
        if (status == LoginSessionStatus.OPENING) {
            return;
        }

        // Initialize default error information for login callback status
        int errorCode = ERROR_OK;
        String errorMessage = "Unexpected error!";
        // Map the SDK error to a login callback status
        if (LoginError.INVALID_TOKEN.equals(error)) {
            errorCode = IDENTITY_INVALID_TOKEN_FAILURE;
            errorMessage = "Invalid Token";
        } else if (LoginError.ACCESS_TOKEN_EXCHANGE_FAILED.equals(error)) {
            errorCode = UNEXPECTED_RESPONSE;
            errorMessage = "ACCESS_TOKEN_EXCHANGE_FAILED";
        } else if (LoginError.ACCESS_TOKEN_EXPIRED.equals(error)) {
            errorCode = IDENTITY_INVALID_TOKEN_FAILURE;
            errorMessage = "ACCESS_TOKEN_EXPIRED";
        }
        else if (LoginError.ACCESS_TOKEN_INVALID_GRANT.equals(error)) {
            errorCode = IDENTITY_INVALID_TOKEN_FAILURE;
            errorMessage = "ACCESS_TOKEN_INVALID_GRANT";
        }
        else if (LoginError.ACCOUNT_SWAPPED.equals(error)) {
            errorCode = UNEXPECTED_RESPONSE;
            errorMessage = "ACCOUNT_SWAPPED";
        }
        else if (LoginError.GUEST_LOGIN_FAILED.equals(error)) {
            errorCode = UNEXPECTED_RESPONSE;
            errorMessage = "GUEST_LOGIN_FAILED";
        }
        else if (LoginError.INVALID_LOGIN_STATUS.equals(error)) {
            errorCode = UNEXPECTED_RESPONSE;
            errorMessage = "INVALID_LOGIN_STATUS";
        }
        else if (LoginError.LOGIN_FAILED.equals(error)) {
            errorCode = UNEXPECTED_RESPONSE;
            errorMessage = "LOGIN_FAILED";
        }
        else if (LoginError.REFRESH_TOKEN_FAILED.equals(error)) {
            errorCode = IDENTITY_INVALID_TOKEN_FAILURE;
            errorMessage = "REFRESH_TOKEN_FAILED";
        }
        else if (LoginError.USER_BANNED.equals(error)) {
            errorCode = UNEXPECTED_RESPONSE;
            errorMessage = "USER_BANNED";
        }
        else if (error == null) {
            errorCode = ERROR_OK;
            errorMessage = "None";
        }
        else {
            // If GSDK provides an error message, include both the message and the error code
            errorCode = UNEXPECTED_RESPONSE;
            if (error.getMessage() != null) {
                errorMessage = error.getMessage() + " (Code: " + error.getCode() + ")";
            }
        }

        // Being logged in takes precedence over any mapped error. For example ACCESS_TOKEN_EXPIRED
        // while logged in with a record still reports ERROR_OK, while logged in without a record
        // reports UNEXPECTED_RESPONSE.
        if (AccountManager.isLoggedIn()) {
            LoginToken loginRecord = AccountManager.getLastLoginRecord();

            if (loginRecord != null) {
                mOpenID = loginRecord.getOpenId();
                mToken = loginRecord.getAccessToken();
                Log.v(LOGTAG, "Login successfully!");
                // A successful login also passes the open id to AnoSDK and uses it as the
                // AppsFlyer customer id.
                onAnoSDKSetUserInfo(ENTRYID.ENTRY_ID_GARENA, mOpenID);
                onAnoSDKIoctl(AnoSdkRequestCmdID.AnoSDKCmd_CommQuery.getValue(), "AllowAPKCollect");
                AppsFlyerLib.getInstance().setCustomerUserId(mOpenID);
                errorCode = ERROR_OK;
                errorMessage = "None";
            } else {
                errorCode = UNEXPECTED_RESPONSE;
                errorMessage = "Unexpected error!";
            }
        }
        Log.v(LOGTAG, "GarenaImpl.onSessionStatusChanged() login failed with error code -" + errorCode + ", error msg - " + errorMessage);
        onLoginCallbackWrapper(mCallbackPtrHolderForLogin, errorCode, errorMessage);
    }

    private void onLoginCallbackWrapper(long callbackPtrHolder, int errorCode, String errorMessage)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == ERROR_OK) {
                    if(mIsAutomationLogin){
                        onLoginCallback(mCallbackPtrHolderForLogin, errorCode, errorMessage);
                    }else{
                        openIDRegistrationForm();
                    }
                    scanInventory();
                }
                else
                {
                    onLoginCallback(mCallbackPtrHolderForLogin, errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Opens the identification form for the fixed region and reports login success when it ends. A
     * form that fails or is skipped still completes the login with ERROR_OK, because the session
     * is already open.
     */
    private void openIDRegistrationForm() {
        Log.v(LOGTAG, "GarenaImpl.openIDRegistrationForm() login openForm with region: " + mRegion + ", locale: " + mLocale.getLanguage() + "-" + mLocale.getCountry());

        // Reset for each form so the first of onResult or onDialogClosed reports; for example
        // onResult followed by onDialogClosed sends one native callback, not two.
        mIsRegistrationFormCallbackHandled = false;
        UserIdentificationParams userIdentificationParams = new UserIdentificationParams(mRegion, "", false);
        mRegistrationFormManager.openForm(userIdentificationParams, new RegistrationFormCallback() {
            @Override
            public void onResult(Result<RegistrationFormResult> result) {
                if (result.isSuccess()) {
                    RegistrationFormResult registrationData = result.unwrap();
                    Log.v(LOGTAG, "GarenaImpl.openIDRegistrationForm() login openForm with skipped: " + registrationData.getHasUserSkipped() + ", identified: " + registrationData.getHasUserIdentified());
                } else {
                    int errorCode = result.getErrorInfo().getCode();
                    String errorMsg = result.getErrorInfo().getMessage();
                    String errorCause = result.getErrorInfo().getCause() == null ? null : result.getErrorInfo().getCause().getMessage();
                    Log.v(LOGTAG, "GarenaImpl.openIDRegistrationForm() openForm failed with error code -" + errorCode + ", error msg - " + errorMsg + ", error cause - " + errorCause);
                }
                // Confirm callback is only handled once
                if (!mIsRegistrationFormCallbackHandled) {
                    mIsRegistrationFormCallbackHandled = true;
                    onLoginCallback(mCallbackPtrHolderForLogin, ERROR_OK,"None");
                }
            }

            @Override
            public void onDialogShown() {
                Log.v(LOGTAG, "GarenaImpl.openIDRegistrationForm() openForm onDialogShown");
            }

            @Override
            public void onDialogClosed() {
                Log.v(LOGTAG, "GarenaImpl.openIDRegistrationForm() openForm onDialogClosed");
                // Confirm callback is only handled once
                if (!mIsRegistrationFormCallbackHandled) {
                    mIsRegistrationFormCallbackHandled = true;
                    onLoginCallback(mCallbackPtrHolderForLogin, ERROR_OK,"None");
                }
            }
        });
    }

    /**
     * Copies the current global SDK configuration with only the environment changed and installs
     * it as the new global configuration.
     */
    private void setEnvironment(MSDK.Environment environment) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setEnvironment(environment).build());
    }

    /**
     * Starts a purchase inventory scan after every successful login; the outcome is only logged
     * and never reaches native code.
     */
    private void scanInventory() {
        Callback<ScanResult> callback = result -> {
            if (result.isSuccess()) {
                Log.v(LOGTAG, "Inventory scanned successfully");

            } else {
                Log.e(LOGTAG, "Failed to scan inventory");
            }
        };
        PaymentManager.scanPurchaseInventory(mActivity, 0L, 0L, callback);
    }

    @Override
    public void refreshCatalog(long callbackPtrHolder) {
        Log.v(LOGTAG, "GarenaImpl.refreshCatalog()");
        mCallbackPtrHolderForRefreshCatalog = callbackPtrHolder;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshCatalogImp();
            }
        });
    }

    /**
     * Requests the payment channel list with localized prices for the fixed region and locale.
     * Success with no channels reports BILLING_NOT_AVAILABLE and leaves mProducts unchanged.
     * Otherwise only the first channel's items become the catalog and later channels are ignored;
     * a failed request reports INTERNAL_STATE.
     */
    private void refreshCatalogImp() {
        Log.v(LOGTAG, "GarenaImpl.refreshCatalogImp()");
        Callback<PaymentChannelInfo> callback = new Callback<PaymentChannelInfo>() {
            @Override
            public void onResult(Result<PaymentChannelInfo> result) {
                Log.v(LOGTAG, "GarenaImpl.refreshCatalogImp() callback");
                if (result.isSuccess()) {
                    PaymentChannelInfo paymentChannelInfo = result.unwrap();
                    List<PaymentChannel> channels = paymentChannelInfo.getChannels();
                    if (channels.isEmpty()) {
                        Log.e(LOGTAG, "No payment channel found");
                        onRefreshCatalogCallback(mCallbackPtrHolderForRefreshCatalog, MTXError.BILLING_NOT_AVAILABLE.getCode(), "No payment channel found");
                        return;
                    }
                    mProducts = channels.get(0).getItems();
                    onRefreshCatalogCallback(mCallbackPtrHolderForRefreshCatalog, MTXError.MTXErrorNoError.getCode(), "None");
                } else {
                    Log.e(LOGTAG, "Failed to get payment channel info");
                    onRefreshCatalogCallback(mCallbackPtrHolderForRefreshCatalog, MTXError.INTERNAL_STATE.getCode(), "Failed to get payment channel info");
                }
            }
        };
        PaymentInfoRequestParams.Builder paramsBuilder = new PaymentInfoRequestParams.Builder();
        paramsBuilder.setLocalizeProductPrice(true);
        paramsBuilder.setLocale(mLocale);
        paramsBuilder.setRegion(mRegion);

        PaymentInfoRequestParams params = paramsBuilder.build();
        PaymentManager.getChannelList(mActivity, params, callback);
    }

    @Override
    public void purchaseSku(int serverId, String sku, long callbackPtrHolder) {
        Log.v(LOGTAG, "GarenaImpl.purchaseSku(): sku - " + sku + " ptr holder - " + callbackPtrHolder);
        mCallbackPtrHolderForPurchase = callbackPtrHolder;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchaseSkuImp(serverId, sku);
            }
        });
    }

    /**
     * Looks the SKU up by linear search in the current catalog, so refreshCatalog must succeed
     * first. An unknown or null SKU reports INVALID_SKU without calling the SDK. A user cancel
     * maps to USER_CANCELED and any other failure to INTERNAL_STATE.
     */
    private void purchaseSkuImp(int serverId, String sku) {
        Log.v(LOGTAG, "GarenaImpl.purchaseSkuImp(): sku - " + sku + " serverId - " + serverId);
        Denomination denomination = null;
        for (Denomination d : mProducts) {
            if (d.getItemId().equals(sku)) {
                denomination = d;
                break;
            }
        }
        if (denomination == null) {
            Log.e(LOGTAG, "GarenaImpl.purchaseSkuImp(): Denomination not found for sku - " + sku);
            onPurchaseCallback(mCallbackPtrHolderForPurchase,  MTXError.INVALID_SKU.getCode(), "Denomination not found for sku: " + sku);
            return;
        }
        PurchaseRequestParams.Builder builder = new PurchaseRequestParams.Builder(denomination.getItemId());
        builder.setRegion(mRegion);
        builder.setServerId(serverId);
        PurchaseRequestParams params = builder.build();

        PaymentManager.purchase(mActivity, params, (result, info) -> {
            if (result.isSuccess()) {
                TransactionInfo transactionInfo = result.unwrap();
                Log.v(LOGTAG, "GarenaImpl.purchaseSkuImp(): Purchase successful for sku - " + sku + " transaction id - " + transactionInfo.getTransactionId());
                onPurchaseCallback(mCallbackPtrHolderForPurchase, MTXError.MTXErrorNoError.getCode(), "None");
            } else {
                Log.e(LOGTAG, "GarenaImpl.purchaseSkuImp(): Failed to purchase sku - " + sku);
                MSDKError error = result.getErrorInfo();
                if (CommonError.USER_CANCELLED.equals(error)) {
                    onPurchaseCallback(mCallbackPtrHolderForPurchase,  MTXError.USER_CANCELED.getCode(), "User canceled the purchase");
                } else {
                    onPurchaseCallback(mCallbackPtrHolderForPurchase, MTXError.INTERNAL_STATE.getCode(), "Failed to purchase sku: " + sku);
                }
            }
        });
    }

    // Holds per-container lifecycle state for WebMatch pages.
    private static final class WebMatchPage {
        /**
         * Taken from the uid query parameter only when exactly one is present; for example uid=42
         * gives "42", while uid=1&uid=2 or no uid gives an empty string.
         */
        final String launchUid;
        /**
         * Rewritten on each finished page load with garena_token removed; forwardWebMatchMessage
         * sends it as activityUrl.
         */
        String url;
        /**
         * Keeps the JavaScript interface from being attached twice when both the open path and the
         * activity callback register the page.
         */
        boolean bridgeRegistered;
        /**
         * False until a load finishes and again after each page start or configuration change;
         * while false, scripts are queued.
         */
        boolean loaded;
        /**
         * Set by closeWebView; stops further messages and scripts, and finishes a WebView activity
         * that is created later.
         */
        boolean closing;
        /**
         * Set when a match start hands control to the game; from then on the page ignores
         * messages, scripts and close requests, and its destruction sends no closed event.
         */
        boolean handedOff;
        /**
         * Set once openWebViewWithUrl's posted runnable has registered the page; the page leaves
         * the map only after both this and destroyed are true, removed by whichever side comes
         * last.
         */
        boolean openRegistered;
        boolean destroyed;
        /**
         * The live WebView activity; it is null before creation and across a configuration change.
         */
        Activity activity;
        /**
         * Scripts queued while the page is not loaded; they are flushed in order on page finish
         * and dropped on close, handoff or destroy.
         */
        final List<String> pendingJavascript = new ArrayList<>();

        WebMatchPage(String url) {
            this.url = url;
            List<String> uidValues = Uri.parse(url).getQueryParameters("uid");
            launchUid = uidValues.size() == 1 ? uidValues.get(0) : "";
        }
    }

    /**
     * Keyed by SDK WebView id; only WebViews opened with an interface name, or recovered from
     * activity extras, are tracked, so the script and close methods ignore plain WebViews.
     */
    private final Map<Integer, WebMatchPage> mWebMatchPages = new HashMap<>();

    /**
     * Set only after both lifecycle callbacks are installed; bridged WebViews are refused until
     * then.
     */
    private boolean mWebMatchLifecycleInstalled;
    /**
     * Holds at most one serialized match-start envelope waiting for the game activity to resume; a
     * second start is refused while this is set.
     */
    private String mWebMatchPendingLaunch;
    /**
     * True while a dispatch runnable is posted, so repeated resumes do not post twice.
     */
    private boolean mWebMatchDispatchScheduled;
    /**
     * True between the game activity's resume and pause, as seen by the application lifecycle
     * callbacks.
     */
    private boolean mWebMatchGameResumed;

    /**
     * Builds the fixed fullscreen settings, passing a one-element interface list when a name is
     * given and an empty list otherwise.
     */
    private WebViewFullscreenParams buildParams(String jsInterfaceName) {
        WebViewFullscreenParams.SystemBarConfig systemBarConfig = new WebViewFullscreenParams.SystemBarConfig(true, true, getSystemBarBehavior());
        WebViewFullscreenParams.NavigationBarConfig navigationBarConfig = new WebViewFullscreenParams.NavigationBarConfig(true, false, false, true, true, true, true);
        List<String> jsInterfaceNames = jsInterfaceName != null
                ? Collections.singletonList(jsInterfaceName)
                : Collections.emptyList();
        return new WebViewFullscreenParams(systemBarConfig, navigationBarConfig, true, true, true, jsInterfaceNames);
    }

    private WebViewFullscreenParams.SystemBarBehavior getSystemBarBehavior() {
        return WebViewFullscreenParams.SystemBarBehavior.SHOW_BARS_BY_TOUCH;
    }

    /**
     * A null or empty URL gives null, which makes openWebViewWithUrl return 0; without a token the
     * URL is returned unchanged. Otherwise garena_token is added after any existing query: query
     * a=1 becomes a=1&garena_token=TOKEN, and no query becomes garena_token=TOKEN. The token is
     * placed in the encoded query without further escaping.
     */
    private String appendGarenaToken(String url) {
        String token = mToken;
        if (url == null || url.isEmpty()) {
            return null;
        }
        if (token == null || token.isEmpty()) {
            Log.w(LOGTAG, "GarenaImpl.appendGarenaToken() token is null or empty; using original URL");
            return url;
        }
        // Append query param preserving existing query string
        Uri uri = Uri.parse(url);
        String existing = uri.getEncodedQuery();
        String base = (existing == null || existing.isEmpty()) ? "" : existing + "&";
        return uri.buildUpon().encodedQuery(base + "garena_token=" + token).build().toString();
    }

    @Override
    public int openWebViewWithUrl(String url, String jsInterfaceName) {
        Log.v(LOGTAG, "GarenaImpl.openWebViewWithUrl()");
        if (jsInterfaceName != null && jsInterfaceName.isEmpty()) {
            return 0;
        }
        if (jsInterfaceName != null && !mWebMatchLifecycleInstalled) {
            Log.e(LOGTAG, "GarenaImpl.openWebViewWithUrl() WebMatch lifecycle is not initialized");
            return 0;
        }
        WebViewManager wvm = mWebViewManager;
        if (wvm == null) {
            Log.e(LOGTAG, "GarenaImpl.openWebViewWithUrl() WebView manager is not initialized");
            return 0;
        }

        String fullUrl = appendGarenaToken(url);
        if (fullUrl == null) {
            return 0;
        }

        WebViewFullscreenParams params = buildParams(jsInterfaceName);
        final int webViewId = wvm.openFullscreen(fullUrl, params);
        if (webViewId > 0 && jsInterfaceName != null) {
            final String matchUrl = fullUrl;
            // The activity callback may already have registered this id from intent extras, so
            // registration reuses that page. If its activity was already destroyed, the entry is
            // removed here, since openRegistered is what lets removal happen.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebMatchPage page = webMatchRegisterPage(webViewId, matchUrl, jsInterfaceName);
                    page.openRegistered = true;
                    if (page.destroyed) {
                        mWebMatchPages.remove(webViewId);
                    }
                }
            });
        }
        return webViewId;
    }

    // WebMatch helpers.
    private WebMatchPage webMatchRegisterPage(int id, String url, String jsInterfaceName) {
        WebMatchPage page = mWebMatchPages.get(id);
        if (page == null) {
            page = new WebMatchPage(url);
            mWebMatchPages.put(id, page);
        }
        if (!page.bridgeRegistered && !page.closing && !page.destroyed) {
            mWebViewManager.addJavascriptInterfaceCallback(id, jsInterfaceName, new WebMatchJsCallback(id));
            page.bridgeRegistered = true;
        }
        return page;
    }

    // Returns the WebView id of a Garena WebView activity, or 0 otherwise.
    private int webMatchActivityId(Activity activity) {
        if (!"com.ixtefen.sdk.android.webview.ui.WebViewActivity".equals(activity.getClass().getName())) {
            return 0;
        }
        Intent intent = activity.getIntent();
        // A missing intent or extra also yields 0, which no tracked page uses because only
        // positive ids are registered.
        return intent != null ? intent.getIntExtra("extra_webview_id", 0) : 0;
    }

    // Removes only the garena_token query parameter from the URL.
    private String webMatchReturnUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if ("garena_token".equals(name)) {
                continue;
            }
            for (String value : uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build().toString();
    }

    /**
     * Posts at most one delivery attempt. When it runs, it needs the game resumed and a payload
     * still pending; the payload is cleared before the native call so later resumes cannot resend
     * it. If the game is not resumed by then, the payload stays for the next resume.
     */
    private void webMatchDispatchPendingLaunch() {
        if (mWebMatchPendingLaunch == null || mWebMatchDispatchScheduled) {
            return;
        }
        mWebMatchDispatchScheduled = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mWebMatchDispatchScheduled = false;
                if (!mWebMatchGameResumed || mWebMatchPendingLaunch == null) {
                    return;
                }
                String payload = mWebMatchPendingLaunch;
                mWebMatchPendingLaunch = null;
                onGarenaWebMatchMessage(payload);
            }
        });
    }

    /**
     * Installs once, after Startup has set the activity and WebView manager. It registers
     * application-wide activity callbacks that track WebView activities and the game's resume
     * state, and the WebView lifecycle callback that tracks page loading. The installed flag is
     * set only after both succeed.
     */
    private void webMatchInstallLifecycle() {
        if (mWebMatchLifecycleInstalled) {
            return;
        }

        Activity activity = mActivity;
        WebViewManager wvm = mWebViewManager;
        if (activity == null || wvm == null) {
            Log.e(LOGTAG, "GarenaImpl.webMatchInstallLifecycle() WebView manager is not initialized");
            return;
        }

        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                int id = webMatchActivityId(activity);
                if (id <= 0) {
                    return;
                }

                WebMatchPage page = mWebMatchPages.get(id);
                if (page == null) {
                    Intent intent = activity.getIntent();
                    WebViewFullscreenParams params =
                            intent.getParcelableExtra("extra_params");
                    if (params == null
                            || params.getJsInterfaceNames() == null
                            || params.getJsInterfaceNames().isEmpty()) {
                        return;
                    }
                    String bridgeName = params.getJsInterfaceNames().get(0);
                    String url = intent.getStringExtra("extra_target_url");
                    if (bridgeName == null || bridgeName.isEmpty()
                            || url == null || url.isEmpty()) {
                        return;
                    }
                    page = webMatchRegisterPage(id, url, bridgeName);
                }

                page.activity = activity;
                if (page.closing) {
                    activity.finish();
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Non-WebView activities get id 0, find no page and return here.
                int id = webMatchActivityId(activity);
                WebMatchPage page = mWebMatchPages.get(id);
                // Only the page's current activity counts, so the destruction of an older instance
                // after recreation is ignored.
                if (page == null || page.activity != activity) {
                    return;
                }
                // On a configuration change the page survives; clearing loaded queues scripts
                // until the new instance finishes loading.
                if (activity.isChangingConfigurations()) {
                    page.activity = null;
                    page.loaded = false;
                    return;
                }
                // On a real destroy, queued scripts are dropped and native code is told the
                // WebView closed, unless closeWebView already said so or the page was handed off.
                page.destroyed = true;
                if (page.openRegistered) {
                    mWebMatchPages.remove(id);
                }
                page.pendingJavascript.clear();
                if (!page.handedOff && !page.closing) {
                    onGarenaWebViewClosed(id);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the game activity's resume counts, and it retries any pending match-start
                // delivery.
                if (activity == mActivity) {
                    mWebMatchGameResumed = true;
                    webMatchDispatchPendingLaunch();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == mActivity) {
                    mWebMatchGameResumed = false;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

        });

        wvm.setLifecycleCallback(new WebViewLifecycleCallback() {
            @Override
            public void onPageFinished(int id, String url) {
                // Ignores pages that are no longer active; otherwise it records the URL without
                // the token and marks the page loaded. It copies the queue before clearing it and
                // runs the scripts in their original order.
                WebMatchPage page = mWebMatchPages.get(id);
                if (page == null || page.closing || page.handedOff
                        || page.destroyed) {
                    return;
                }

                page.url = webMatchReturnUrl(url);
                page.loaded = true;
                List<String> pending = new ArrayList<>(page.pendingJavascript);
                page.pendingJavascript.clear();
                for (String script : pending) {
                    webMatchRunJavascript(id, script);
                }
            }

            @Override
            public void onPageError(int id, int errorCode, String description,
                    String failingUrl) {
                // Errors are logged only for tracked pages.
                if (mWebMatchPages.containsKey(id)) {
                    Log.e(LOGTAG, "Garena WebMatch page load failed id=" + id
                            + " code=" + errorCode);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(int id, String url) {
                // Returning false lets the WebView load every URL itself.
                return false;
            }

            @Override
            public void onPageStarted(int id, String url) {
                WebMatchPage page = mWebMatchPages.get(id);
                if (page != null) {
                    page.loaded = false;
                }
            }

            @Override
            public void onProgressChanged(int id, int progress) {
            }
        });
        mWebMatchLifecycleInstalled = true;
    }

    /**
     * Wraps a bridge message in a JSON envelope; type and messageId both come from the message id,
     * and an absent id becomes an empty string. MatchBridgeClose closes the WebView, and
     * MatchBridgeStartMatch either hands off to the game or returns a failure event to the page.
     * All other types go straight to native code, and messages for inactive pages are dropped.
     */
    private void forwardWebMatchMessage(int id, WebViewJsMessage message) {
        try {
            WebMatchPage page = mWebMatchPages.get(id);
            if (page == null || page.closing || page.handedOff
                    || page.destroyed) {
                return;
            }

            JSONObject envelope = new JSONObject();
            envelope.put("type", message.getMessageId() != null
                    ? message.getMessageId() : "");
            envelope.put("webViewId", id);
            envelope.put("messageId", message.getMessageId() != null
                    ? message.getMessageId() : "");

            String params = message.getParams();
            if (params != null) {
                try {
                    // Params holding JSON text become a JSON value, so an object text becomes a
                    // nested object; empty text throws and is forwarded as the empty string.
                    envelope.put("payload", new JSONTokener(params).nextValue());
                } catch (Exception parseFailure) {
                    // Params that are not valid JSON are forwarded as a plain string.
                    envelope.put("payload", params);
                }
            }

            String callbackFunctionName = message.getCallbackFunctionName();
            if (callbackFunctionName != null) {
                envelope.put("callbackFunctionName", callbackFunctionName);
            }

            String eventType = envelope.optString("type");
            if ("MatchBridgeClose".equals(eventType)) {
                closeWebView(id);
                return;
            }
            if ("MatchBridgeStartMatch".equals(eventType)) {
                // A start needs an object payload with a non-empty parameter, a live WebView
                // activity and no other launch pending or posted. For example a payload of
                // {"parameter":""} fails, while {"parameter":"abc"} passes if the other conditions
                // hold.
                JSONObject payload = envelope.optJSONObject("payload");
                if (payload == null
                        || payload.optString("parameter").isEmpty()
                        || page.activity == null
                        || page.activity.isFinishing()
                        || mWebMatchPendingLaunch != null
                        || mWebMatchDispatchScheduled) {
                    JSONObject result = new JSONObject();
                    result.put("type", "MatchBridgeStartResult");
                    result.put("success", false);
                    result.put("code", "MATCH_FAILED");
                    result.put("message", "The match could not be started.");
                    // The failure event goes through runJavascriptOnWebView, so it is queued if
                    // the page is mid-load.
                    runJavascriptOnWebView(id,
                            "onGarenaWebMatchEvent(" + result.toString() + ");");
                    return;
                }

                // The handoff envelope carries the token-free page URL and the launch uid so the
                // game can reopen or identify the page.
                envelope.put("handoff", true);
                envelope.put("activityUrl", webMatchReturnUrl(page.url));
                envelope.put("launchUid", page.launchUid);
                page.handedOff = true;
                page.pendingJavascript.clear();
                Log.i(LOGTAG, "Garena WebMatch transfer id=" + id);
                // Delivered to the game once its activity is resumed again.
                mWebMatchPendingLaunch = envelope.toString();
                // Finishing the WebView activity returns control to the game activity, whose
                // resume delivers the stored envelope; because handedOff is set, the destroy
                // callback sends no closed event.
                page.activity.finish();
                return;
            }

            Log.i(LOGTAG, "GarenaImpl.forwardWebMatchMessage() id=" + id
                    + " type=" + envelope.optString("type"));
            onGarenaWebMatchMessage(envelope.toString());
        } catch (JSONException e) {
            // A failure while building the envelope is only logged; the page gets no reply.
            Log.e(LOGTAG, "GarenaImpl.forwardWebMatchMessage() failed: " + e.getMessage());
        }
    }

    // WebViewJsInterfaceCallback adapter
    private final class WebMatchJsCallback implements WebViewJsInterfaceCallback {
        private final int webViewId;

        WebMatchJsCallback(int webViewId) {
            this.webViewId = webViewId;
        }

        @Override
        public void onCall(WebViewJsMessage message) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    forwardWebMatchMessage(webViewId, message);
                }
            });
        }
    }

    @Override
    public void runJavascriptOnWebView(int webViewId, String javascript) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebMatchPage page = mWebMatchPages.get(webViewId);
                if (page == null || page.closing || page.handedOff
                        || page.destroyed) {
                    return;
                }
                if (!page.loaded) {
                    page.pendingJavascript.add(javascript);
                    return;
                }
                webMatchRunJavascript(webViewId, javascript);
            }
        });
    }

    /**
     * The script's result value is ignored; only a null or failed result is logged.
     */
    private void webMatchRunJavascript(int webViewId, String javascript) {
        mWebViewManager.runJavascript(webViewId, javascript, new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                if (result != null && result.isSuccess()) {
                    return;
                }
                Log.e(LOGTAG, "GarenaImpl.runJavascriptOnWebView() failed for id=" + webViewId);
            }
        });
    }

    @Override
    public void hideWebView(int webViewId) {
        mWebViewManager.hide(webViewId);
    }

    @Override
    public void showWebView(int webViewId) {
        mWebViewManager.show(webViewId);
    }

    @Override
    public void closeWebView(int webViewId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebMatchPage page = mWebMatchPages.get(webViewId);
                if (page == null || page.closing || page.handedOff
                        || page.destroyed) {
                    return;
                }
                page.closing = true;
                page.pendingJavascript.clear();
                if (page.activity != null) {
                    page.activity.finish();
                } else {
                    mWebViewManager.close(webViewId);
                }
                onGarenaWebViewClosed(webViewId);
            }
        });
    }

    @Override
    public boolean isWebViewShowing(int webViewId) {
        // On the main thread the manager is queried directly, because waiting for a UI-thread task
        // from the main thread could never complete.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return mWebViewManager.isShowing(webViewId);
        }

        // From other threads the query runs on the UI thread and the caller waits up to 5 seconds.
        // A timeout, an interrupt or a failed query returns false, and an interrupt is restored on
        // the calling thread.
        FutureTask<Boolean> request = new FutureTask<>(() ->
                mWebViewManager.isShowing(webViewId));
        mActivity.runOnUiThread(request);

        try {
            return request.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // cancel(false) keeps a task that has not started from running later after the caller
            // has given up.
            request.cancel(false);
            Thread.currentThread().interrupt();
            Log.e(LOGTAG, "GarenaImpl.isWebViewShowing() interrupted waiting for the UI thread", e);
        } catch (TimeoutException e) {
            request.cancel(false);
            Log.e(LOGTAG, "GarenaImpl.isWebViewShowing() timed out waiting for the UI thread");
        } catch (ExecutionException e) {
            Log.e(LOGTAG, "GarenaImpl.isWebViewShowing() failed for id=" + webViewId, e.getCause());
        }
        return false;
    }

    /**
     * Native entry points; the callback methods receive the stored holder with the status codes
     * and messages described above.
     */
    private static native boolean isProdBuild();
    private static native void onAnoSDKSetUserInfo(int entryId, String openId);
    private static native void onAnoSDKInitEx(int game_id, String secret);
    private static native void onAnoSDKIoctl(int cmd_id, String cmd_str);
    private static native void onAnoSDKPause();
    private static native void onAnoSDKResume();
    private native void onLoginCallback(long callbackPtrHolder, int status, String errorMsg);
    private native void onPurchaseCallback(long callbackPtrHolder, int status, String errorMsg);
    private native void onRefreshCatalogCallback(long callbackPtrHolder, int status, String errorMsg);
    private static native void onGetGuestBindingTokenCallback(long callbackPtrHolder, int status, String errorMsg);
    private static native void onGarenaWebViewClosed(int webViewId);
    private static native void onFirebasePushNotificationCallback(String eventName, String navlink);
    private static native void onGarenaWebMatchMessage(String messageJson);

    /**
     * Entry identifiers for onAnoSDKSetUserInfo; this class passes only ENTRY_ID_GARENA.
     */
    class ENTRYID {
        public static final int ENTRY_ID_FACEBOOK = 3;
        public static final int ENTRY_ID_WHATSAPP = 6;
        public static final int ENTRY_ID_LINE = 5;
        public static final int ENTRY_ID_TWITTER = 4;
        public static final int ENTRY_ID_OTHERS = 99;
        public static final int ENTRY_ID_QZONE = 1;
        public static final int ENTRY_ID_MM = 2;
        public static final int ENTRY_ID_GAMECENTER = 7;
        public static final int ENTRY_ID_GOOGLEPLAY = 8;
        public static final int ENTRY_ID_VK = 9;
        public static final int ENTRY_ID_KUAISHOU = 10;
        public static final int ENTRY_ID_GARENA = 14;
        public static final int ENTRY_ID_APPLE = 11;
    }
}
