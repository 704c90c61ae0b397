package app.smit.callback;

/**
 * 断开连接结果回调接口
 */
public interface DisconnectCallback {

    /**
     * 操作结果回调
     *
     * @param isSuccess 是否成功
     * @param message   附带信息
     */
    void onResultReceived(boolean isSuccess, String message);
}
