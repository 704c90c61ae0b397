package app.smit.callback;

/**
 * 数据结果回调接口
 */
public interface DataCallback {

    /**
     * 数据结果回调
     *
     * @param isSuccess 是否成功
     * @param data      返回的数据
     * @param message   附带信息
     */
    void onDataResult(boolean isSuccess, String data, String message);

    /**
     * 数据错误回调
     *
     * @param isSuccess 是否成功
     * @param errorCode 错误代码
     * @param message   附带信息
     */
    void onDataError(boolean isSuccess, String errorCode, String message);
}
