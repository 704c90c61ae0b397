/*
 * Checks the rules the card code applies: which missing Entity field each check reports first, how
 * a factory code maps to a CardType, how CardProcessor, SmitResponseHandler and the gas beans
 * react to given input, and what GasManager.uploadWriteFlag sends. Tests that reach the card
 * service start a FakeEndpoint, point the card.service.url property at it and put the old value
 * back in finally. Members with a $akssmartcityapp suffix are Kotlin internal members, which Java
 * reaches under those module-mangled names.
 */
package com.solrelia.mixing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import android.os.Looper;

import app.card.api.CardEventListener;
import app.card.codec.CardProcessor;
import app.card.codec.SmitResponseHandler;
import app.cardreader.command.CardErrorCode;

import com.google.gson.Gson;
import com.solrelia.mixing.bean.CardType;
import com.solrelia.mixing.bean.ConnectBean;
import com.solrelia.mixing.bean.DeviceInfoBean;
import com.solrelia.mixing.bean.Entity;
import com.solrelia.mixing.bean.EntityError;
import com.solrelia.mixing.bean.GasRead;
import com.solrelia.mixing.bean.GasWriteParam;
import com.solrelia.mixing.bean.ReadDataBean;
import com.solrelia.mixing.bean.WriteDataBean;
import com.solrelia.mixing.interfaces.ResultCallback;
import com.solrelia.mixing.interfaces.SmitAksCallback;
import com.solrelia.mixing.bean.ProcessState;
import com.solrelia.mixing.bean.ReadCardInfoFlagBean;

import com.eslink.smitlibrary.entity.ReadWriteParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import support.FakeEndpoint;
import support.Page;

/** The rules the card jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    static {
        // Runs once when the class loads, before any test.
        Page.init();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void entityChecksReportTheFirstMissingFieldInTheirOwnOrder() {
        // Each check has its own field order: on an empty Entity checkRead stops at the item code
        // while checkGasWrite stops at the house number.
        Entity entity = new Entity();
        assertEquals(EntityError.ITEM_CODE, entity.checkRead$akssmartcityapp());
        assertEquals(EntityError.HOUSE_NO, entity.checkGasWrite$akssmartcityapp());
        entity.setItemCode("M");
        entity.setCusNo("C");
        entity.setToken("T");
        // With item code, cusNo and token set, the three checks still stop at different fields, so
        // each walks its own list.
        assertEquals(EntityError.PHONE_NUMBER, entity.checkRead$akssmartcityapp());
        assertEquals(EntityError.HOUSE_NO, entity.checkWrite$akssmartcityapp());
        assertEquals(EntityError.USER_ID, entity.checkUploadWriteFlag$akssmartcityapp());
        entity.setUserId("U");
        entity.setOrderNo("O");
        assertEquals(EntityError.NONE, entity.checkUploadWriteFlag$akssmartcityapp());
        // getErrorMsg turns an EntityError into its message text; for ITEM_CODE it is the same
        // message uploadWriteFlag reports further down.
        assertEquals("表身号为空", new Entity().getErrorMsg$akssmartcityapp(context, EntityError.ITEM_CODE));
    }

    @Test
    public void factoryCodeGivesTheCardType() {
        // Codes map exactly, not by prefix: "100" and "101" give two types while "109" gives NONE,
        // and the one-digit "2" and "3" have types of their own while "9" has none.
        assertEquals(CardType.JQ_E, read("100").getFactory$akssmartcityapp());
        assertEquals(CardType.JQ_W, read("101").getFactory$akssmartcityapp());
        assertEquals(CardType.NONE, read("109").getFactory$akssmartcityapp());
        assertEquals(CardType.SYJR_E, read("2").getFactory$akssmartcityapp());
        assertEquals(CardType.HX_W, read("3").getFactory$akssmartcityapp());
        assertEquals(CardType.NONE, read("9").getFactory$akssmartcityapp());
        // read("1") and the bean below differ only in the fifth argument, "10" against "01", and
        // only the first asks for the upload decrypt.
        assertTrue(read("1").getUploadDecrypt());
        assertFalse(new ReadDataBean("ReadCardEx", "00", "", "AA", "01", "1", "").getUploadDecrypt());
    }

    /**
     * Builds a ReadCardEx answer with status "00" and fifth argument "10", varying only the
     * factory code.
     */
    private static ReadDataBean read(String facCode) {
        return new ReadDataBean("ReadCardEx", "00", "", "AA", "10", facCode, "");
    }

    @Test
    public void processorFailsAFactoryItHasNoBranchFor() throws Exception {
        // The callback records every answer, so a success would show up as "succeed" and break the
        // list comparison.
        List<String> failures = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            public void onSucceed(String msg) { failures.add("succeed"); }
            public void onFailed(String msg) { failures.add(msg); }
        };
        CardProcessor processor = CardProcessor.Companion.getInstance();
        // JQ_W, read without the server's decryption
        processor.processResponse(context, "{}", new ReadDataBean("ReadCardEx", "00", "", "AA", "01", "101", ""),
                "M1001", "H01", "C1001", "T1001", "", "G01", callback);
        // Code "101" is JQ_W by the table above, yet the processor answers at once that the
        // factory is unknown.
        assertEquals(List.of("卡厂家未知"), failures);

        // JQ_E, decrypted by the server
        String saved = System.getProperty("card.service.url");
        // A JQ_E read with fifth argument "11" goes through the card service, which this fake
        // answers with retCode 1 and an empty cardInfo object.
        try (FakeEndpoint service = new FakeEndpoint("{\"retCode\":1,\"retMsg\":\"ok\",\"cardInfo\":\"{}\"}")) {
            System.setProperty("card.service.url", service.url("/service/"));
            processor.processResponse(context, "", new ReadDataBean("ReadCardEx", "00", "", "AA", "11", "100", ""),
                    "M1001", "H01", "C1001", "T1001", "", "G01", callback);
            // The answer comes later, so the main looper is pumped in up to 200 rounds of 50 ms
            // plus a 10 ms sleep until a second failure is recorded.
            for (int i = 0; i < 200 && failures.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } finally {
            System.setProperty("card.service.url", saved);
        }
        // Even with the service's answer in hand, JQ_E ends the same way as JQ_W.
        assertEquals(List.of("卡厂家未知", "卡厂家未知"), failures);
    }

    @Test
    public void flagCardAmountsAreAddedAsNumbers() {
        // The test expects left_power plus totaluseamount to be compared with totalpayamount as
        // numbers: 5 + 10 = 15 matches, while 105 does not.
        assertTrue(new Gson().fromJson("{\"left_power\":\"5\",\"totaluseamount\":\"10\",\"totalpayamount\":\"15\"}",
                ReadCardInfoFlagBean.class).isAmount());
        assertFalse(new Gson().fromJson("{\"left_power\":\"5\",\"totaluseamount\":\"10\",\"totalpayamount\":\"105\"}",
                ReadCardInfoFlagBean.class).isAmount());
    }

    @Test
    public void responseHandlerDispatchesByTag() {
        List<String> seen = new ArrayList<>();
        SmitResponseHandler.Companion.getInstance().setCallback(new CardEventListener() {
            public void onConnected(ConnectBean bean) { seen.add("connected"); }
            public void onDeviceAuth(DeviceInfoBean info) { seen.add("deviceAuth"); }
            public void onDataRead(ReadDataBean data, String content) { seen.add("read"); }
            public void onDataWritten(WriteDataBean bean) { seen.add("written"); }
            public void onTsk(DeviceInfoBean info) { seen.add("tsk"); }
            public void onExternalAuth(DeviceInfoBean info) { seen.add("externalAuth"); }
            public void onDeviceInfo(DeviceInfoBean info) { seen.add("deviceInfo"); }
            public void onRandom(DeviceInfoBean info) { seen.add("rand"); }
        });
        // Each answer carries status "00"; the "Unknown" tag reaches no listener method, so nine
        // tags give eight entries, in dispatch order.
        for (String tag : new String[] {"GetDeviceInfo", "ExternalAuth", "GetRand", "GetTSK", "DeviceAuth",
                "Connect", "ReadCardEx", "WriteCardEx", "Unknown"}) {
            SmitResponseHandler.Companion.getInstance().dispatch("{\"do_tag\":\"" + tag + "\",\"status\":\"00\"}");
        }
        assertEquals(List.of("deviceInfo", "externalAuth", "rand", "tsk", "deviceAuth", "connected", "read", "written"), seen);
    }

    @Test
    public void gasBeansReadAndConvert() {
        // insertFlag must be exactly "1": the leading space in " 1" is not trimmed, so that bean
        // is not an insert.
        assertTrue(new Gson().fromJson("{\"insertFlag\":\"1\"}", GasRead.class).isInsert());
        assertFalse(new Gson().fromJson("{\"insertFlag\":\" 1\"}", GasRead.class).isInsert());
        // The fourth argument becomes the card number and the fifth and sixth the price and
        // meterNumber inside priceInfo; checkCardNoFlag comes out set.
        ReadWriteParams params = new GasWriteParam("50", "2", "150", "C1", "3.2", "M<1>").toReadWriteParams();
        assertTrue(params.isCheckCardNoFlag());
        assertEquals("C1", params.getCardNo());
        // The angle brackets of "M<1>" stay as they are, so priceInfo is written without HTML
        // escaping.
        assertEquals("{\"price\":\"3.2\",\"meterNumber\":\"M<1>\"}", params.getPriceInfo());
    }

    @Test
    public void readerErrorCodesHaveMessages() {
        assertEquals("未检测到卡", CardErrorCode.findMessage("59"));
        // A code missing from the table gives null, not a fallback message.
        assertNull(CardErrorCode.findMessage("5a"));
    }

    @Test
    public void uploadWriteFlagReportsAFailedCheckElseSendsTheResult() throws Exception {
        List<String> failures = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            public void onSucceed(String msg) { }
            public void onFailed(String msg) { failures.add(msg); }
        };
        // NoCallback ignores every device event, so only the ResultCallback answers are observed.
        GasManager manager = new GasManager(context, new NoCallback(), "2836900");
        // An empty Entity fails the upload check before anything is sent, with the item-code
        // message.
        manager.uploadWriteFlag(context, new Entity(), callback);
        assertEquals(List.of("表身号为空"), failures);

        String saved = System.getProperty("card.service.url");
        try (FakeEndpoint service = new FakeEndpoint("{\"retCode\":1,\"retMsg\":\"ok\"}")) {
            System.setProperty("card.service.url", service.url("/service/"));
            Entity entity = new Entity("M1001", "", "C1001", "T1001", "U01", "", "", "", "", "O2001", "");
            entity.setSuccess(true);
            manager.uploadWriteFlag(context, entity, callback);
            // Only real time passes here, up to 200 sleeps of 10 ms, until the fake endpoint has
            // seen a request.
            for (int i = 0; i < 200 && service.lastRequest == null; i++) Thread.sleep(10);
            // setSuccess(true) must reach the request as cardWriteFlag=1, next to the order number
            // sent as orderSeqNo.
            assertTrue(service.lastRequest.contains("orderSeqNo=O2001"));
            assertTrue(service.lastRequest.contains("cardWriteFlag=1"));
        } finally {
            System.setProperty("card.service.url", saved);
        }
    }

    /**
     * Empty SmitAksCallback for GasManager's constructor; every event is dropped.
     */
    private static class NoCallback implements SmitAksCallback {
        public void onSuccess(ProcessState task) { }
        public void onFailed(ProcessState task, String msg) { }
        public void onFoundDevice(android.bluetooth.BluetoothDevice device) { }
        public void onDeviceConnected(android.bluetooth.BluetoothDevice device) { }
        public void onDisDeviceConnected(android.bluetooth.BluetoothDevice device) { }
        public void onScanFinished(List<android.bluetooth.BluetoothDevice> devices) { }
    }
}
