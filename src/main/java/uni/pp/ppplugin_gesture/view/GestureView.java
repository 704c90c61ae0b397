/*
 * Turns a touch path over a 3x3 grid of dots into a string of cell digits. Each down or move adds
 * the cell under the finger once. ACTION_UP joins the cells in order, clears them and passes the
 * string to the listener. onDraw paints all nine dots, highlights the picked ones and links them
 * in order.
 */
package uni.pp.ppplugin_gesture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势格: 手指划过的格子按顺序连成手势, 抬起时回调, 格子编号 0 到 8
 */
public class GestureView extends View {
    public interface OnGestureListener {
        void onGesture(String gesture);
    }

    private final Paint idle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint picked = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> cells = new ArrayList<>();
    private OnGestureListener listener;

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        idle.setColor(Color.parseColor("#9E9E9E"));
        picked.setColor(Color.parseColor("#1976D2"));
        picked.setStrokeWidth(8);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    /** 格子 cell 的中心, 在视图坐标中 */
    public float centerX(int cell) {
        // Cell n sits in column n % 3 and row n / 3, centred at odd sixths of the size. For
        // example, cell 5 in a view 600 wide has x = 600 * 5 / 6 = 500.
        return getWidth() * (cell % 3 * 2 + 1) / 6f;
    }

    public float centerY(int cell) {
        return getHeight() * (cell / 3 * 2 + 1) / 6f;
    }

    private int cellAt(float x, float y) {
        // The hit radius is an eighth of the shorter side, larger than the drawn dot's twelfth, so
        // a touch just outside a dot still picks it. A point between dots gives -1.
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        for (int cell = 0; cell < 9; cell++) {
            if (Math.hypot(x - centerX(cell), y - centerY(cell)) <= radius) {
                return cell;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cells.clear();
            // ACTION_DOWN falls through to here, so the first touch point also registers a cell.
            case MotionEvent.ACTION_MOVE:
                int cell = cellAt(event.getX(), event.getY());
                // Each cell is recorded at most once, so a gesture has at most nine digits and
                // crossing back over a cell adds nothing.
                if (cell >= 0 && !cells.contains(cell)) {
                    cells.add(cell);
                }
                break;
            case MotionEvent.ACTION_UP:
                StringBuilder gesture = new StringBuilder();
                for (int c : cells) {
                    gesture.append(c);
                }
                cells.clear();
                if (listener != null) {
                    listener.onGesture(gesture.toString());
                }
                break;
        }
        // Every event redraws, including ACTION_UP after the cells are cleared, so the path
        // disappears when the finger lifts.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 12f;
        for (int cell = 0; cell < 9; cell++) {
            canvas.drawCircle(centerX(cell), centerY(cell), radius, cells.contains(cell) ? picked : idle);
        }
        for (int i = 1; i < cells.size(); i++) {
            canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                    centerX(cells.get(i)), centerY(cells.get(i)), picked);
        }
    }
}
