package io.dcloud.uniplugin_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import support.Page;

/** The gas card jobs as the host calls them, on the reader and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GasJobsTest {
    /**
     * The mistakes test edits this string: an empty catoNo and a token other than T1001 each draw
     * their own refusal.
     */
    private static final String READ = "{\"itemCode\":\"M1001\",\"cusNo\":\"C1001\",\"token\":\"T1001\","
            + "\"phoneNumber\":\"13800000000\",\"catoNo\":\"G01\"}";
    private static final String WRITE = "{\"itemCode\":\"M1001\",\"houseNo\":\"H01\",\"userId\":\"U01\","
            + "\"cusNo\":\"C1001\",\"token\":\"T1001\",\"orderNo\":\"O2001\",\"catoNo\":\"G01\"}";

    private final Page page = new Page();
    /**
     * Declared after page, since field initialisers run in order and the module is bound to page's
     * activity.
     */
    private final RichAlertWXModule module = page.module(new RichAlertWXModule());

    /**
     * getMethod needs the exact (JSONObject, UniJSCallback) signature. callback() clears done
     * first, so await stops at this call's final invoke and returns the last reply.
     */
    private Map<String, Object> call(String method, String options) throws Exception {
        RichAlertWXModule.class.getMethod(method, JSONObject.class, io.dcloud.feature.uniapp.bridge.UniJSCallback.class)
                .invoke(module, JSON.parseObject(options), page.callback());
        return page.await();
    }

    private void connect() throws Exception {
        call("onGasConnect", "{\"mac_address\":\"00:11:22:33:44:01\"}");
    }

    @Test
    public void gasScanStreamsFilteredReadersThenEnds() throws Exception {
        assertEquals("0", call("onGasScan", "{}").get("code"));
        // Keep-alive replies come first in page.replies, each with code 1 and a BlueAddress for
        // one reader, before the final code 0.
        Map<String, Object> found = page.replies.get(0);
        assertEquals("1", found.get("code"));
        assertEquals("2836900-A01", ((BlueAddress) found.get("result")).getName());
        assertTrue(page.replies.stream().noneMatch(r -> r.toString().contains("CIVIL-R02")));
    }

    @Test
    public void gasConnectReportsTheReader() throws Exception {
        call("onGasScan", "{}");
        assertEquals("2836900-A01", call("onGasConnect", "{\"mac_address\":\"00:11:22:33:44:01\"}").get("catoNo"));
    }

    @Test
    public void gasReadAndWriteChangeTheCard() throws Exception {
        call("onGasScan", "{}");
        connect();
        Map<String, Object> before = call("readGasCard", READ);
        assertEquals("0", before.get("code"));
        assertEquals("0000000012345678", before.get("cardNo"));

        Map<String, Object> written = call("writeGasCard", WRITE);
        assertEquals("写卡成功", written.get("msg"));
        assertTrue(new File(page.activity.getFilesDir(), "card_record.txt").length() > 0);

        Map<String, Object> after = call("readGasCard", READ);
        assertNotEquals(before.get("data"), after.get("data"));
        // Chars 16 to 24 are eight hex digits read in base 16. If they are 00000064 before, that
        // gives 100, so 150 is expected after the write adds 50.
        int balance = Integer.parseInt(((String) after.get("data")).substring(16, 24), 16);
        assertEquals(Integer.parseInt(((String) before.get("data")).substring(16, 24), 16) + 50, balance);
    }

    @Test
    public void gasMistakesReplyAsTheCodeSays() throws Exception {
        assertEquals("参数不能为空", call("readGasCard", "{}").get("result"));
        // With no scan yet, read, write and connect each reply with code 9.
        assertEquals("9", call("readGasCard", READ).get("code"));
        assertEquals("9", call("writeGasCard", WRITE).get("code"));
        assertEquals("9", call("onGasConnect", "{\"mac_address\":\"00:11:22:33:44:01\"}").get("code"));
        assertEquals("断开连接", call("onGasDisconnect", "{}").get("result"));
        call("onGasScan", "{}");
        assertEquals("设备未连接", call("readGasCard", READ).get("msg"));
        connect();
        assertEquals("气表编码为空", call("readGasCard", READ.replace("G01", "")).get("msg"));
        assertEquals("用户信息不正确", call("readGasCard", READ.replace("T1001", "bad")).get("msg"));
        // Connected but not yet read, so the write is refused.
        assertEquals("写卡失败, 请先读卡", call("writeGasCard", WRITE).get("msg"));
        // Turned off last, because every later call in this test would see Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("请打开蓝牙", call("onGasScan", "{}").get("msg"));
    }

    @Test
    public void gasDisconnectAndDestroyReply() throws Exception {
        call("onGasScan", "{}");
        connect();
        assertEquals("断开连接", call("onGasDisconnect", "{}").get("result"));
        assertEquals("断开连接", call("onGasDestroy", "{}").get("result"));
    }
}
