package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import io.dcloud.akssmartcityapp.AppContext;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin_test.RichAlertWXModule;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import uni.pp.ppplugin_baiduocr.PPBaiduOCRProxy;
import uni.pp.ppplugin_gesture.GTProxy;
import support.Page;

/**
 * The uni-app host's part, with Robolectric as the phone: starts AppContext, the plug-ins' hooks
 * and a page, turns Bluetooth on and grants the permissions as the user would, then runs script
 * calls from standard input, one a line: "module method {json}", or "@screen draw 0,1,2,5",
 * "@screen forget", "@screen back" for the screen a module opened. Each reply is one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class UniHost {
    private static final long REPLY_TIMEOUT_MS = 30_000;

    public static void main(String[] args) throws Exception {
        LocalServer server = new LocalServer(System.getProperty("server.file", "example/server.json"));
        server.applySettings();
        Result result = JUnitCore.runClasses(UniHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Map<String, WXModule> modules = new HashMap<>();
    private Activity page;
    private WXModule lastModule;
    private boolean pending;
    private Activity screen;
    private int screenRequest;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new GTProxy().onCreate(app);
        new PPBaiduOCRProxy().onCreate(app);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        runLooper(2_000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            pending = true;
            if (parts[0].equals("@screen")) {
                screen(parts[1], parts.length > 2 ? parts[2] : "");
            } else {
                call(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            }
            runLooper(REPLY_TIMEOUT_MS);
        }
    }

    private void call(String name, String method, String options) throws Exception {
        WXModule module = modules.get(name);
        if (module == null) {
            Class<? extends WXModule> type = name.equals("RichAlertWXModule")
                    ? RichAlertWXModule.class : WXSDKEngine.getModule(name);
            module = type.getDeclaredConstructor().newInstance();
            module.bind(new WXSDKInstance(page));
            modules.put(name, module);
        }
        lastModule = module;
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(method)) continue;
            if (m.getParameterCount() == 1) {
                m.invoke(module, (Object) JSON.parseArray(options, String.class).toArray(new String[0]));
                pending = false;
            } else {
                m.invoke(module, JSON.parseObject(options), new Reply());
            }
            return;
        }
        print(new JSONObject().fluentPut("host", "no such method: " + name + "." + method));
        pending = false;
    }

    /** The user's hand on the screen a module opened; its result goes back to that module. */
    private void screen(String action, String arg) {
        if (screen == null) {
            ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
            screenRequest = started.requestCode;
            screen = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
        }
        if (action.equals("draw")) {
            Page.draw(screen, java.util.Arrays.stream(arg.split(",")).mapToInt(c -> Integer.parseInt(c.trim())).toArray());
        } else if (action.equals("forget")) {
            screen.findViewById(uni.pp.ppplugin_gesture.R.id.gesture_forget).performClick();
        } else {
            screen.onBackPressed();
        }
        if (screen.isFinishing()) {
            ShadowActivity shadow = shadowOf(screen);
            screen = null;
            lastModule.onActivityResult(screenRequest, shadow.getResultCode(), shadow.getResultIntent());
        } else {
            TextView tip = screen.findViewById(uni.pp.ppplugin_gesture.R.id.gesture_tip);
            print(new JSONObject().fluentPut("screen", tip.getText().toString()));
        }
        pending = false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void runLooper(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (RuntimeException e) {
                print(new JSONObject().fluentPut("host", "uncaught in the app: " + e));
                pending = false;
            }
            if (!pending || shadowOf(page).peekNextStartedActivityForResult() != null) {
                pending = false;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
            Thread.sleep(10);
        }
        if (pending) print(new JSONObject().fluentPut("host", "no reply"));
        pending = false;
    }

    static void print(Object data) {
        System.out.println(JSON.toJSONString(data));
        System.out.flush();
    }

    private class Reply implements UniJSCallback {
        @Override
        public void invoke(Object data) {
            print(data);
            pending = false;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            print(data);
        }
    }
}
