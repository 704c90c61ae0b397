package support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uni.pp.ppplugin_gesture.view.GestureView;

/** A page as the host makes it: server settings, Bluetooth on, permissions granted, replies kept. */
public class Page {
    static {
        if (System.getProperty("card.service.url") == null) {
            try {
                new LocalServer(Page.class.getResource("/server.json").getPath()).applySettings();
                // Each test's app starts an update check that may answer after the test has ended;
                // AppStartTest sets its own address, the other pages have it refused at once.
                System.setProperty("update.url", "http://127.0.0.1:1/");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("reader.file", Page.class.getResource("/readers.json").getPath());
        }
    }

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<Map<String, Object>> replies = new ArrayList<>();
    public boolean done;

    public Page() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static void init() {
    }

    public void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public <T extends WXModule> T module(T module) {
        module.bind(new WXSDKInstance(activity));
        return module;
    }

    /** A callback that keeps each reply; the last one given by invoke ends the call. */
    public UniJSCallback callback() {
        done = false;
        return new UniJSCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void invoke(Object data) {
                replies.add((Map<String, Object>) data);
                done = true;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void invokeAndKeepAlive(Object data) {
                replies.add((Map<String, Object>) data);
            }
        };
    }

    /** Runs the main looper until the final reply, as the host does. */
    public Map<String, Object> await() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return last();
    }

    /** A finger drawn over the grid's cells in order, as on a 600 x 600 screen. */
    public static void draw(Activity screen, int... cells) {
        GestureView grid = screen.findViewById(uni.pp.ppplugin_gesture.R.id.gesture_grid);
        grid.layout(0, 0, 600, 600);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    grid.centerX(cells[i]), grid.centerY(cells[i]), 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    public Map<String, Object> last() {
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }
}
