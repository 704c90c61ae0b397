/*
 * Starts an activity and keeps its listener in a static field, so a later setPPResult call reaches
 * the most recently registered listener; results sent before any registration are dropped.
 */
package uni.pp.ppplugin_gesture.util;

import android.content.Context;
import android.content.Intent;

public class PPUtil {

    private static PPResultListener PPResultListener;

    public void openCamear(Context context, Intent intent,PPResultListener ppResultListener) {
        context.startActivity(intent);
        this.PPResultListener = ppResultListener;
    }

    public static void setPPResult(PPResultModel model) {
        if (PPResultListener != null) {
            PPResultListener.onCallBack(model);
        }
    }
}
