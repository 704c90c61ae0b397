/*
 * Result passed to PPResultListener: a status code, a message and a string payload.
 */
package uni.pp.ppplugin_gesture.util;

public class PPResultModel {
    public int code;
    public String msg;
    public String data;
}
