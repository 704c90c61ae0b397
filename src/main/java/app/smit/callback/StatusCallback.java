package app.smit.callback;

/**
 * 状态回调接口
 */
public interface StatusCallback {

    /**
     * 状态回调
     *
     * @param isSuccess 是否成功
     * @param message   附带信息
     */
    void onStatusChanged(boolean isSuccess, String message);
}
