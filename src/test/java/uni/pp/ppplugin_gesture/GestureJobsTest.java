/*
 * Runs GTModule's reg, auth and reset as the host would. Each call starts a screen for a result
 * from the page's activity. open builds that screen from the recorded intent, and draw touches
 * grid cells through Page.draw. Once the screen is finishing, its result goes back through
 * module.onActivityResult, which gives the reply to the page's callback. The int codes seen are
 * 200 on registering, 201 on forget, 202 on back and 203 after too many wrong gestures.
 */
package uni.pp.ppplugin_gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import support.Page;
import uni.pp.ppplugin_gesture.view.GestureLoginActivity;

/** The gesture jobs through GTModule, with gestures drawn on the grid by touch. */
@RunWith(RobolectricTestRunner.class)
public class GestureJobsTest {
    /**
     * Five cells and four cells. The two-cell draw below is too short, while four cells are
     * accepted as a new gesture in reset.
     */
    private static final int[] RIGHT = {0, 1, 2, 5, 8};
    private static final int[] WRONG = {6, 7, 8, 5};

    private final Page page = new Page();
    private GTModule module;
    private Activity screen;
    private int request;

    /**
     * A new instance of the class the registry holds under PP-Gesture, created after the app
     * proxy's onCreate and bound to the page.
     */
    private GTModule module() throws Exception {
        new GTProxy().onCreate(RuntimeEnvironment.getApplication());
        return page.module((GTModule) WXSDKEngine.getModule("PP-Gesture").getDeclaredConstructor().newInstance());
    }

    /**
     * Takes the next screen started for result and keeps its request code for onActivityResult. A
     * class name that does not end in GestureLoginActivity is built as CreateGestureActivity.
     */
    private void open() {
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        request = started.requestCode;
        Class<? extends Activity> type = started.intent.getComponent().getClassName().endsWith("GestureLoginActivity")
                ? GestureLoginActivity.class : uni.pp.ppplugin_gesture.view.CreateGestureActivity.class;
        screen = Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private void draw(int... cells) {
        Page.draw(screen, cells);
        finishIfDone();
    }

    /**
     * Tests read page.last() right after this step with no await, so they rely on the reply being
     * sent inside onActivityResult.
     */
    private void finishIfDone() {
        if (screen.isFinishing()) {
            module.onActivityResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    private void register() throws Exception {
        module.reg(new JSONObject(), page.callback());
        open();
        draw(RIGHT);
        draw(RIGHT);
    }

    @Test
    public void regSavesAGestureDrawnTwice() throws Exception {
        module = module();
        module.reg(new JSONObject(), page.callback());
        open();
        // Two cells give the too-short tip and leave the screen open.
        draw(0, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gesture_too_short),
                ((TextView) screen.findViewById(R.id.gesture_tip)).getText().toString());
        draw(RIGHT);
        draw(WRONG);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gesture_mismatch),
                ((TextView) screen.findViewById(R.id.gesture_tip)).getText().toString());
        draw(RIGHT);
        draw(RIGHT);
        assertEquals(200, page.last().get("code"));
        assertEquals("注册成功", page.last().get("msg"));
    }

    @Test
    public void authAcceptsTheSavedGestureAndAnswersForgetAndBack() throws Exception {
        module = module();
        register();
        module.auth(new JSONObject(), page.callback());
        open();
        // One wrong try, short of MAX_WRONG, leaves the screen open for the right one.
        draw(WRONG);
        draw(RIGHT);
        assertEquals("认证成功", page.last().get("msg"));

        module.auth(new JSONObject(), page.callback());
        open();
        screen.findViewById(R.id.gesture_forget).performClick();
        finishIfDone();
        assertEquals(201, page.last().get("code"));

        module.auth(new JSONObject(), page.callback());
        open();
        screen.onBackPressed();
        finishIfDone();
        assertEquals(202, page.last().get("code"));
    }

    @Test
    public void authGivesUpAfterTooManyWrongGestures() throws Exception {
        module = module();
        register();
        module.auth(new JSONObject(), page.callback());
        open();
        for (int i = 0; i < GestureLoginActivity.MAX_WRONG; i++) {
            draw(WRONG);
        }
        assertEquals(203, page.last().get("code"));
    }

    @Test
    public void resetChecksThenCreatesANewGesture() throws Exception {
        module = module();
        register();
        module.reset(new JSONObject(), page.callback());
        open();
        // The first screen checks the saved gesture. Once its result is handed back, the module
        // starts a create screen, which the second open picks up.
        draw(RIGHT);
        open();
        draw(WRONG);
        draw(WRONG);
        assertEquals("重置成功", page.last().get("msg"));
        module.auth(new JSONObject(), page.callback());
        open();
        // WRONG alone now passes, so reset replaced the saved gesture.
        draw(WRONG);
        assertEquals("认证成功", page.last().get("msg"));
    }
}
