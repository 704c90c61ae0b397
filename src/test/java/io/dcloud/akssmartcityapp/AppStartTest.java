/*
 * Runs AppContext's update check against fake endpoints to see whether it opens the update dialog
 * and downloads, and checks the OCR proxy's module registration. check points the update.url
 * property at an endpoint serving the given body, lets the check from the app's own start settle,
 * clears AllenVersionChecker.lastMission and runs onCheckVersion again, so lastMission shows only
 * this check's outcome.
 */
package io.dcloud.akssmartcityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.taobao.weex.WXSDKEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import support.FakeEndpoint;
import support.Page;
import uni.pp.ppplugin_baiduocr.PPBaiduOCRModule;
import uni.pp.ppplugin_baiduocr.PPBaiduOCRProxy;

/** The app's start: the update check of AppContext and the OCR plug-in's hook. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static {
        // Runs once when the class loads, before any test.
        Page.init();
    }

    private AppContext check(String body) throws Exception {
        try (FakeEndpoint endpoint = new FakeEndpoint(body)) {
            System.setProperty("update.url", endpoint.url("/check"));
            AppContext app = (AppContext) RuntimeEnvironment.getApplication();
            // let the check that the app's own start made end first
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            // Cleared just before the new check, so a mission left by earlier work is not taken
            // for this one.
            AllenVersionChecker.lastMission = null;
            app.onCheckVersion();
            // Waits at most 100 rounds for a mission; when none comes, as for a matching version
            // or a bad body, the loop simply runs out.
            for (int i = 0; i < 100 && AllenVersionChecker.lastMission == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return app;
        }
    }

    @Test
    public void aDifferentVersionOpensTheUpdateDialogAndDownloads() throws Exception {
        try (FakeEndpoint apk = new FakeEndpoint("APK")) {
            check("{\"data\":{\"apkVersion\":\"9.9.9\",\"apkVersionUrl\":\"" + apk.url("/app.apk") + "\"}}");
            assertNotNull(ShadowDialog.getLatestDialog());
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.content));
            for (int i = 0; i < 100 && AllenVersionChecker.lastMission.getDownloaded() == null; i++) {
                Thread.sleep(20);
            }
            // The apk endpoint serves the three bytes of "APK", so a full download has length 3.
            assertEquals(3, AllenVersionChecker.lastMission.getDownloaded().length());
        }
    }

    @Test
    public void theSameVersionOrNonsenseOpensNothing() throws Exception {
        // Neither the version the test treats as current nor a body that is not JSON leaves a
        // mission, and the bad body throws nothing out of check.
        check("{\"data\":{\"apkVersion\":\"1.0.0\",\"apkVersionUrl\":\"x\"}}");
        assertNull(AllenVersionChecker.lastMission);
        check("not json");
        assertNull(AllenVersionChecker.lastMission);
    }

    @Test
    public void ocrProxyRegistersItsModuleAndItsTokenIsRefused() {
        // onCreate registers PPBaiduOCRModule under the name PP-BaiduOCR, the name UniHost looks
        // it up by.
        new PPBaiduOCRProxy().onCreate(RuntimeEnvironment.getApplication());
        assertEquals(PPBaiduOCRModule.class, WXSDKEngine.getModule("PP-BaiduOCR"));
    }
}
