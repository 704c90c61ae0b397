/*
 * Drives CardReaderManager through a reader connection and whole gas reads, recording each step
 * name the DataCallback reports and the final ok:message outcome. The read helper connects, starts
 * one or two reads, pumps the main looper until the first read answers, then releases the manager.
 * The write-info test skips the connection and feeds an answer straight into WriteCardCallback.
 * Tests compare step order and the result messages.
 */
package app.soldario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.card.WriteCardCallback;
import app.cardreader.command.CardCommand;
import app.smit.callback.DataCallback;

import com.solrelia.mixing.bean.GasReadParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import support.Page;

/** The reader steps of a gas read, their order and their failure messages. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderManagerTest {
    private final Page page = new Page();
    private final List<String> steps = new ArrayList<>();
    private String outcome;
    private String refused;

    /**
     * extAuthKey is static, so the wrong key one test sets would otherwise carry into every later
     * test in the run.
     */
    @After
    public void restoreKey() {
        CardReaderManager.extAuthKey = "YOUR_EXTERNAL_AUTH_KEY";
    }

    private void read() throws Exception {
        read(false);
    }

    /**
     * When twice is true a second read starts right after the first, before the looper runs, and
     * its answer goes to refused so outcome stays the first read's.
     */
    private void read(boolean twice) throws Exception {
        CardReaderManager manager = CardReaderManager.getInstance(RuntimeEnvironment.getApplication(), "2836900");
        manager.connectDevice(5000, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01"),
                (ok, msg) -> { });
        // Half a second of looper time lets the connection settle before the read begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        manager.readCard(new GasReadParam().toReadWriteParams(), new DataCallback() {
            public void onStepResult(boolean ok, String tip, String step) { steps.add(step); }
            public void onDataResult(boolean ok, String msg, String data) { outcome = ok + ":" + msg; }
        });
        if (twice) {
            manager.readCard(new GasReadParam().toReadWriteParams(), new DataCallback() {
                public void onStepResult(boolean ok, String tip, String step) { }
                public void onDataResult(boolean ok, String msg, String data) { refused = ok + ":" + msg; }
            });
        }
        // At most 400 rounds of 50 ms looper time, about 20 s; the short real sleep gives
        // background threads a turn to answer.
        for (int i = 0; i < 400 && outcome == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        manager.release();
    }

    @Test
    public void readRunsTheStepsInOrder() throws Exception {
        read();
        assertEquals("true:操作成功", outcome);
        // Only the first nine steps are pinned; any that follow are not checked.
        assertEquals(List.of("GET_DEVICE_INFO", "GET_RANDOM", "EXTERNAL_AUTH", "DEVICE_AUTH", "GET_TSK", "OPEN",
                "VERIFY_CARD", "READ_CARD", "GET_CARDINFO"), steps.subList(0, 9));
    }

    @Test
    public void aReadWhileOneRunsIsRefusedAndTheFirstEnds() throws Exception {
        read(true);
        assertEquals("false:正在读卡，请勿重复操作", refused);
        assertEquals("true:操作成功", outcome);
        // The second read's step callback drops its steps, so indexes 0 and 8 show the first read
        // kept its own order.
        assertEquals("GET_DEVICE_INFO", steps.get(0));
        assertEquals("GET_CARDINFO", steps.get(8));
    }

    @Test
    public void anEmptyWriteInfoAnswerFailsTheStep() throws Exception {
        CardReaderManager manager = CardReaderManager.getInstance(RuntimeEnvironment.getApplication(), "2836900");
        // Setting steps and opCallback directly puts the manager at the write-info step without a
        // reader.
        manager.steps = new ArrayList<>(List.of(CardCommand.GET_WRITEINFO));
        manager.opCallback = new DataCallback() {
            public void onStepResult(boolean ok, String tip, String step) { steps.add(step); }
            public void onDataResult(boolean ok, String msg, String data) { outcome = ok + ":" + msg; }
        };
        // A 200 answer whose body is empty must still end the job as a failure; idle then runs
        // whatever the callback posted to the main thread.
        new WriteCardCallback(manager).onResponse(null, new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(null, "")).build());
        shadowOf(Looper.getMainLooper()).idle();
        manager.release();
        assertEquals("false:获取写卡数据失败", outcome);
    }

    @Test
    public void aRefusedStepEndsWithItsMessage() throws Exception {
        CardReaderManager.extAuthKey = "WRONG_KEY";
        read();
        assertEquals("false:外部认证失败", outcome);
        // The job stops at the refused step, so EXTERNAL_AUTH is the last step recorded.
        assertEquals("EXTERNAL_AUTH", steps.get(steps.size() - 1));
    }
}
