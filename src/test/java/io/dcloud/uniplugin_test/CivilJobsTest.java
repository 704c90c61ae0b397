/*
 * Calls RichAlertWXModule's host methods by name, as the uni-app bridge does, and checks the
 * replies they send back through the page callback. Each call blocks in page.await for the reply,
 * while streamed replies collect in page.replies. connect scans and then connects to one reader,
 * and most tests compare a job's answer before and after that connection.
 */
package io.dcloud.uniplugin_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonSyntaxException;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import support.Page;

/** The civil card jobs as the host calls them; they run as far as CardReaderController lets them. */
@RunWith(RobolectricTestRunner.class)
public class CivilJobsTest {
    private final Page page = new Page();
    /**
     * The module comes from page.module, and its replies are read from the same page.
     */
    private final RichAlertWXModule module = page.module(new RichAlertWXModule());

    /**
     * Finds the public method taking a JSONObject and a UniJSCallback, passes the parsed options
     * and the page's callback, and returns the reply map from page.await.
     */
    private Map<String, Object> call(String method, String options) throws Exception {
        RichAlertWXModule.class.getMethod(method, JSONObject.class, UniJSCallback.class)
                .invoke(module, JSON.parseObject(options), page.callback());
        return page.await();
    }

    private void connect() throws Exception {
        // The scan comes first so the reader's address is known when onConnect asks for it.
        call("onScan", "{}");
        call("onConnect", "{\"mac_address\":\"00:11:22:33:44:02\"}");
    }

    @Test
    public void testReplies() throws Exception {
        assertEquals("backCancel", call("onTest", "{}").get("type"));
    }

    @Test
    public void scanStreamsReadersThenEnds() throws Exception {
        // A scan answers more than once: three replies reach the page, the final one carrying the
        // done message.
        assertEquals("扫描完成", call("onScan", "{}").get("msg"));
        assertEquals(3, page.replies.size());
        assertEquals("1", page.replies.get(1).get("code"));
    }

    @Test
    public void scanPermissionAnswersGiveTheirCodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Denials accumulate: the next two calls run with the scan, location and connect
        // permissions all denied, and only the location rationale answer moves the code from 202
        // to 401.
        assertEquals(201, call("onScan", "{}").get("code"));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals(202, call("onScan", "{}").get("code"));
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals(401, call("onScan", "{}").get("code"));
        // setPermission with the location permission opens the app's details page in the system
        // settings.
        module.setPermission(new String[] {Manifest.permission.ACCESS_FINE_LOCATION});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void connectByAddress() throws Exception {
        // Code "9" answers a job asked for before any connection, here and in the tests below.
        assertEquals("9", call("onConnect", "{\"mac_address\":\"00:11:22:33:44:02\"}").get("code"));
        call("onScan", "{}");
        // After a scan, a missing or incomplete mac_address gives "-1", while the reader's full
        // address connects and reports its catoNo.
        assertEquals("-1", call("onConnect", "{}").get("code"));
        assertEquals("-1", call("onConnect", "{\"mac_address\":\"00:11:22\"}").get("code"));
        assertEquals("CIVIL-R02", call("onConnect", "{\"mac_address\":\"00:11:22:33:44:02\"}").get("catoNo"));
    }

    @Test
    public void deviceInfoStopsWhereTheBlankedRepliesCannotBeParsed() throws Exception {
        assertEquals("9", call("getDeviceInfo", "{}").get("code"));
        connect();
        // Once connected, the device-info answer fails to parse and the JsonSyntaxException comes
        // out of the call instead of a reply.
        assertThrows(JsonSyntaxException.class, () -> call("getDeviceInfo", "{}"));
    }

    @Test
    public void readCardChecksTheEntityThenTheServerGrant() throws Exception {
        assertEquals("9", call("readCard", "{\"itemCode\":\"M1001\"}").get("code"));
        connect();
        // With only itemCode given, the Entity check stops at the missing cusNo; with all fields
        // given, the job gets past that check and fails on the user check instead.
        assertEquals("用户号为空", call("readCard", "{\"itemCode\":\"M1001\"}").get("msg"));
        assertEquals("用户信息不正确", call("readCard", "{\"itemCode\":\"M1001\",\"cusNo\":\"C1001\",\"token\":\"x\","
                + "\"phoneNumber\":\"1\",\"catoNo\":\"G\"}").get("msg"));
    }

    @Test
    public void writeCardNeedsARead() throws Exception {
        assertEquals("9", call("writeCard", "{\"itemCode\":\"M1001\"}").get("code"));
        connect();
        // Without a read first, the write is refused with a message asking for one.
        assertEquals("写卡失败, 请先读卡", call("writeCard", "{\"itemCode\":\"M1001\"}").get("msg"));
    }

    @Test
    public void disconnectAndDestroyReply() throws Exception {
        // onDisconnect answers the same whether or not a reader is connected, and onDestroy
        // answers the same way.
        assertEquals("断开连接", call("onDisconnect", "{}").get("result"));
        connect();
        assertEquals("断开连接", call("onDisconnect", "{}").get("result"));
        assertEquals("断开连接", call("onDestroy", "{}").get("result"));
        assertNotNull(page.last());
        assertTrue(page.replies.stream().anyMatch(r -> "断开连接".equals(r.get("result"))));
    }
}
