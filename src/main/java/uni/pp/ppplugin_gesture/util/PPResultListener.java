/*
 * Callback that receives a PPResultModel when PPUtil.setPPResult delivers a result.
 */
package uni.pp.ppplugin_gesture.util;

public interface PPResultListener {
    void onCallBack(PPResultModel model);
}
