/*
 * Replays a script of plug-in calls against the app's uni-app modules inside Robolectric and
 * prints each answer as one JSON line. run sets up the app and a page, then for each script line
 * marks a reply as pending, dispatches it to call, uploadWriteFlag or screen, and lets runLooper
 * pump the main looper until a callback, an opened screen, an app exception or the timeout clears
 * pending. Module instances are kept by name across lines, and a screen a module opened is carried
 * over the following @screen lines until it finishes and its result goes back. main wraps the run
 * with the LocalServer the app talks to.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.solrelia.mixing.GasManager;
import com.solrelia.mixing.bean.Entity;
import com.solrelia.mixing.interfaces.ResultCallback;
import com.solrelia.mixing.interfaces.SmitAksCallback;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.pp.ppplugin_baiduocr.PPBaiduOCRProxy;
import uni.pp.ppplugin_gesture.GTProxy;
import support.Page;

/**
 * The uni-app host's part, with Robolectric as the phone: starts AppContext, the plug-ins' hooks
 * and a page, turns Bluetooth on and grants the permissions as the user would, shows the update
 * dialog if the app opened one, then runs the script calls of the file that calls.file names, one
 * a line: "module method {json}", "GasManager uploadWriteFlag {entity}" for the card SDK, or
 * "@screen draw 0,1,2,5", "@screen forget", "@screen back" for the screen a module opened.
 * Each reply is one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class UniHost {
    /**
     * Upper bound for a module call's reply; runLooper measures it in wall-clock time, not looper
     * time.
     */
    private static final long REPLY_TIMEOUT_MS = 30_000;
    /** How long the host waits for what may not come: the update dialog, the answer of an SDK call
     * (it answers at once when its check fails; else it only uploads). */
    private static final long SHORT_WAIT_MS = 3_000;

    /**
     * Starts LocalServer from the server.file property before JUnit runs the host, so its settings
     * hold for the whole run; the exit status is 0 only when every test passed.
     */
    public static void main(String[] args) throws Exception {
        LocalServer server = new LocalServer(System.getProperty("server.file", "example/server.json"));
        server.applySettings();
        Result result = JUnitCore.runClasses(UniHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Module instances by their script name, so state one call leaves in a module is seen by the
     * next call to it.
     */
    private final Map<String, WXModule> modules = new HashMap<>();
    private Activity page;
    /**
     * The module of the latest module call line; a finished screen's result is delivered to it.
     */
    private WXModule lastModule;
    /**
     * True from the start of a script line until its reply is printed; runLooper waits on it.
     */
    private boolean pending;
    private Activity screen;
    private int screenRequest;
    /**
     * Created on the first GasManager line and reused after.
     */
    private GasManager sdkManager;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new GTProxy().onCreate(app);
        new PPBaiduOCRProxy().onCreate(app);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // Bluetooth on and the location and Bluetooth permissions granted up front, so the
        // modules' checks pass as they would after the user agreed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The update dialog is looked for before any script line, so its line comes first in the
        // output.
        showUpdateDialog();
        BufferedReader in = Files.newBufferedReader(
                Paths.get(System.getProperty("calls.file", "example/calls.txt")), StandardCharsets.UTF_8);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // At most three parts, so a JSON argument containing spaces stays whole in parts[2];
            // @screen and module lines need at least two tokens, while a GasManager line's second
            // token is never read and always calls uploadWriteFlag.
            String[] parts = line.split("\\s+", 3);
            pending = true;
            if (parts[0].equals("@screen")) {
                screen(parts[1], parts.length > 2 ? parts[2] : "");
            } else if (parts[0].equals("GasManager")) {
                uploadWriteFlag(parts.length > 2 ? parts[2] : "{}");
            } else {
                call(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            }
            // GasManager lines get only SHORT_WAIT_MS because an upload that passes its check
            // never calls back; such a line ends with "no reply" after about three seconds.
            runLooper(parts[0].equals("GasManager") ? SHORT_WAIT_MS : REPLY_TIMEOUT_MS);
        }
    }

    /** The update check runs at the app's start; a dialog it opens is shown as one line of its texts. */
    private void showUpdateDialog() throws InterruptedException {
        // Polls for up to SHORT_WAIT_MS, since the update check answers asynchronously and may
        // open nothing.
        long end = System.currentTimeMillis() + SHORT_WAIT_MS;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prints {"dialog": [...]} with every text in the dialog's view tree, parents before
        // children.
        if (dialog != null) print(new JSONObject().fluentPut("dialog", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
    }

    /**
     * Depth-first walk that appends the text of each TextView, Buttons included since they extend
     * TextView, in child index order.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** The card SDK's call, as an app that uses it makes it: an Entity from the JSON, the callback's answer printed. */
    private void uploadWriteFlag(String options) {
        Application app = RuntimeEnvironment.getApplication();
        // The SmitAksCallback is a dynamic proxy whose every method returns null, so device events
        // are dropped and only the ResultCallback answer is printed.
        if (sdkManager == null) {
            sdkManager = new GasManager(app, (SmitAksCallback) Proxy.newProxyInstance(SmitAksCallback.class.getClassLoader(),
                    new Class<?>[]{SmitAksCallback.class}, (proxy, method, args) -> null), "2836900");
        }
        // Gson maps the options JSON onto Entity by field name; either answer clears pending so
        // runLooper stops waiting.
        sdkManager.uploadWriteFlag(app, new Gson().fromJson(options, Entity.class), new ResultCallback() {
            @Override
            public void onSucceed(String msg) {
                print(new JSONObject().fluentPut("onSucceed", msg));
                pending = false;
            }

            @Override
            public void onFailed(String msg) {
                print(new JSONObject().fluentPut("onFailed", msg));
                pending = false;
            }
        });
    }

    private void call(String name, String method, String options) throws Exception {
        WXModule module = modules.get(name);
        if (module == null) {
            // RichAlertWXModule is built from its class directly; other names come from
            // WXSDKEngine's module registry, where PPBaiduOCRProxy's onCreate puts PP-BaiduOCR.
            Class<? extends WXModule> type = name.equals("RichAlertWXModule")
                    ? RichAlertWXModule.class : WXSDKEngine.getModule(name);
            module = type.getDeclaredConstructor().newInstance();
            // Each module is bound to a WXSDKInstance over the same page activity, so anything it
            // starts for result is queued on page.
            module.bind(new WXSDKInstance(page));
            modules.put(name, module);
        }
        lastModule = module;
        // The first public method with a matching name is used, whatever its parameters; its
        // parameter count picks how the options are passed.
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(method)) continue;
            if (m.getParameterCount() == 1) {
                // One-parameter methods take a String array parsed from options as a JSON array;
                // the cast to Object makes reflection pass the array as that single argument
                // instead of spreading it as varargs.
                m.invoke(module, (Object) JSON.parseArray(options, String.class).toArray(new String[0]));
                ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
                // Such a method gives no callback, so its effect is read off the page: an activity
                // started for result is printed by action and data, and the reply counts as given
                // at once.
                if (opened != null) {
                    print(new JSONObject().fluentPut("page", opened.intent.getAction())
                            .fluentPut("data", String.valueOf(opened.intent.getData())));
                }
                pending = false;
            } else {
                // Two-parameter methods get the options as a JSONObject plus a Reply and answer
                // through it later, while runLooper waits.
                m.invoke(module, JSON.parseObject(options), new Reply());
            }
            return;
        }
        print(new JSONObject().fluentPut("host", "no such method: " + name + "." + method));
        pending = false;
    }

    /** The user's hand on the screen a module opened; its result goes back to that module. */
    private void screen(String action, String arg) {
        // On the first action for a screen, the next activity page started for result is built
        // with its own intent, and its request code is kept for the result.
        if (screen == null) {
            ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
            screenRequest = started.requestCode;
            screen = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
        }
        if (action.equals("draw")) {
            // The draw argument is a comma-separated list of integers, spaces allowed around each,
            // passed to Page.draw.
            Page.draw(screen, java.util.Arrays.stream(arg.split(",")).mapToInt(c -> Integer.parseInt(c.trim())).toArray());
        } else if (action.equals("forget")) {
            screen.findViewById(uni.pp.ppplugin_gesture.R.id.gesture_forget).performClick();
        } else {
            // Any action other than draw or forget, such as back, presses back.
            screen.onBackPressed();
        }
        // A finished screen is cleared before its result goes to lastModule, so the next @screen
        // line opens whichever activity is started next.
        if (screen.isFinishing()) {
            ShadowActivity shadow = shadowOf(screen);
            screen = null;
            lastModule.onActivityResult(screenRequest, shadow.getResultCode(), shadow.getResultIntent());
        } else {
            // A screen still open prints its current tip text as the line's reply.
            TextView tip = screen.findViewById(uni.pp.ppplugin_gesture.R.id.gesture_tip);
            print(new JSONObject().fluentPut("screen", tip.getText().toString()));
        }
        pending = false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent's component names the activity class; a class that cannot be loaded stops
            // the run with IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void runLooper(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Pumps 50 ms of looper time per round until a wall-clock deadline, sleeping 10 ms between
        // rounds so threads off the main looper can progress.
        while (System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (RuntimeException e) {
                print(new JSONObject().fluentPut("host", "uncaught in the app: " + e));
                pending = false;
            }
            // A queued activity for result also ends the wait, since that module answers only
            // after later @screen lines drive the screen; peek leaves the intent queued for
            // screen.
            if (!pending || shadowOf(page).peekNextStartedActivityForResult() != null) {
                pending = false;
                // A further 200 ms lets work posted with the reply run before the next line
                // starts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
            Thread.sleep(10);
        }
        if (pending) print(new JSONObject().fluentPut("host", "no reply"));
        pending = false;
    }

    static void print(Object data) {
        // Flushes after every line so a process reading the output gets each reply as soon as it
        // is printed.
        System.out.println(JSON.toJSONString(data));
        System.out.flush();
    }

    /**
     * Callback handed to two-parameter module methods.
     */
    private class Reply implements UniJSCallback {
        @Override
        public void invoke(Object data) {
            // invoke is a final reply and ends the wait.
            print(data);
            pending = false;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Intermediate replies are printed but keep pending set, so a streamed answer such as
            // a scan's goes on until its final invoke.
            print(data);
        }
    }
}
