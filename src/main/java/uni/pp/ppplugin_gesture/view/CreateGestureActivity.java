/*
 * Registers a gesture password by asking for it twice on the GestureView grid. The first gesture
 * that is long enough is held in first. A matching second one is stored in private preferences
 * under PREFS and KEY_GESTURE, which GestureLoginActivity reads back. A mismatch starts over.
 */
package uni.pp.ppplugin_gesture.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import uni.pp.ppplugin_gesture.R;

/**
 * 创建手势密码: 绘制两次, 一致时保存并返回 RESULT_OK, type 为 "reg"
 */
public class CreateGestureActivity extends Activity {
    /** 手势至少连接的点数 */
    public static final int MIN_POINTS = 4;
    static final String PREFS = "pp_gesture";
    static final String KEY_GESTURE = "gesture";

    private String first;
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_gesture);
        tip = findViewById(R.id.gesture_tip);
        GestureView grid = findViewById(R.id.gesture_grid);
        grid.setOnGestureListener(this::onGesture);
    }

    private void onGesture(String gesture) {
        // Length counts cells, because GestureView emits one digit per cell. For example "0124"
        // passes and "012" is rejected without touching first.
        if (gesture.length() < MIN_POINTS) {
            tip.setText(R.string.gesture_too_short);
        } else if (first == null) {
            first = gesture;
            tip.setText(R.string.gesture_again);
        } else if (first.equals(gesture)) {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_GESTURE, gesture).apply();
            setResult(RESULT_OK, new Intent().putExtra("type", "reg"));
            finish();
        } else {
            first = null;
            tip.setText(R.string.gesture_mismatch);
        }
    }
}
