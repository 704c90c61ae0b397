/*
 * Dialog with a given theme and layout that stays open when the user taps outside it.
 */
package io.dcloud.akssmartcityapp;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {
    private int res;

    public BaseDialog(Context context, int theme, int viewId) {
        super(context, theme);
        setContentView(viewId);
        res = viewId;
        setCanceledOnTouchOutside(false);
    }

}
