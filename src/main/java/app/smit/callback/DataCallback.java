package app.smit.callback;

/**
 * 数据结果回调接口
 */
public interface DataCallback {

    /**
     * 步骤结果回调
     *
     * @param isSuccess 是否成功
     * @param message   附带信息
     * @param step      步骤名称
     */
    void onStepResult(boolean isSuccess, String message, String step);

    /**
     * 数据结果回调
     *
     * @param isSuccess 是否成功
     * @param message   附带信息
     * @param data      返回的数据
     */
    void onDataResult(boolean isSuccess, String message, String data);
}
