package com.ixtefen.game.fcmobilevn;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.payment.PlayServicesAvailable;
import com.ixtefen.sdk.stub.server.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * Starts the program as a device would: the host's part (the publisher's server stand-in with the
 * SDK's hosts pointed at it and the game's item on sale, an online ARM64 device with Google Play
 * services, the package's signing certificate, the game view's surface) and FifaMainActivity,
 * printing the log.
 * Run: mvn -B -ntp -o -q verify -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesAvailable.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public class Launcher {
    /** The publisher's server stand-in, started once per run; the SDK's hosts point at it. */
    static PublisherServer server;
    /** The game's item in the server's Google Play channel, sold in the game's region. */
    static final String CATALOG_ITEM = "fcm.points.100";

    static ActivityController<FifaMainActivity> launch() {
        if (server == null) {
            try {
                server = new PublisherServer().start();
                server.addItem("201069", CATALOG_ITEM, "100 FC Points", "VND", 20_000_000_000L);
                server.allowPaymentRegion("VN");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideHost(server.getBaseUrl()).overrideOAuthHost(server.getBaseUrl()).build());
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
        Signature certificate = new Signature(("3082" + pkg.hashCode()).getBytes());
        info.signatures = new Signature[] {certificate};
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(info.signatures);
        ActivityController<FifaMainActivity> controller = Robolectric.buildActivity(FifaMainActivity.class).create();
        // The system gives the game view its surface (Robolectric creates none by itself).
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(controller.get().getSurfaceView())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<FifaMainActivity> controller = launch();
        System.out.println("FifaMainActivity: " + controller.get().getLifecycle().getCurrentState());
        controller.pause().stop().destroy();
    }
}
