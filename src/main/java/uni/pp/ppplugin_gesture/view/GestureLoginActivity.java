/*
 * Checks a drawn gesture against the one CreateGestureActivity saved, with an optional head image.
 * A match, the forget link or too many wrong tries each finish the activity with a result type for
 * the caller. The wrong count is an instance field, so it starts again at zero whenever the
 * activity is recreated.
 */
package uni.pp.ppplugin_gesture.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uni.pp.ppplugin_gesture.R;
import uni.pp.ppplugin_gesture.util.BitmapUtil;

/**
 * 验证手势密码: 正确时返回 RESULT_OK, type 为 "auth" (带 reset 时为 "reset");
 * 忘记密码返回 RESULT_CANCELED, type 为 "forget"; 错误过多返回 RESULT_CANCELED, type 为 "moreerr"
 */
public class GestureLoginActivity extends Activity {
    /** 允许的错误次数 */
    public static final int MAX_WRONG = 5;
    private static final int HEAD_SIZE = 160;

    private int wrong;
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_login);
        tip = findViewById(R.id.gesture_tip);
        ImageView head = findViewById(R.id.gesture_head);
        // The head image is decoded from the path in headpath and scaled to 160x160. A missing or
        // unreadable file leaves bitmap null.
        Bitmap bitmap = getIntent().hasExtra("headpath")
                ? BitmapFactory.decodeFile(getIntent().getStringExtra("headpath")) : null;
        if (bitmap != null) {
            head.setImageBitmap(BitmapUtil.resizeBitmap(HEAD_SIZE, HEAD_SIZE, bitmap));
        }
        // The view shows when hashead is true or a bitmap loaded, so hashead alone shows whatever
        // the layout holds.
        head.setVisibility(getIntent().getBooleanExtra("hashead", false) || bitmap != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.gesture_forget).setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent().putExtra("type", "forget"));
            finish();
        });
        GestureView grid = findViewById(R.id.gesture_grid);
        grid.setOnGestureListener(this::onGesture);
    }

    private void onGesture(String gesture) {
        // With nothing saved, saved is null and nothing can match, so every valid attempt counts
        // as wrong.
        String saved = getSharedPreferences(CreateGestureActivity.PREFS, Context.MODE_PRIVATE)
                .getString(CreateGestureActivity.KEY_GESTURE, null);
        // A gesture that is too short does not count toward wrong.
        if (gesture.length() < CreateGestureActivity.MIN_POINTS) {
            tip.setText(R.string.gesture_too_short);
        } else if (gesture.equals(saved)) {
            String type = getIntent().getBooleanExtra("reset", false) ? "reset" : "auth";
            setResult(RESULT_OK, new Intent().putExtra("type", type));
            finish();
        } else if (++wrong >= MAX_WRONG) {
            setResult(RESULT_CANCELED, new Intent().putExtra("type", "moreerr"));
            finish();
        } else {
            tip.setText(getString(R.string.gesture_wrong, MAX_WRONG - wrong));
        }
    }
}
