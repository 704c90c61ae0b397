/*
 * Runnable that encodes a byte payload with ByteEncoder and sends it to the web page through the
 * bridge's "MsgFromJava" handler, with a JsInterface tied to the same bridge for the reply.
 */
package ble.bridge;

import app.jsbridge.JsBridge;
import app.jsbridge.JsInterface;
import app.sdk.ByteEncoder;

public class MessageSender implements Runnable {
    public final byte[] payload;
    public final PosBridge.DeviceListener owner;

    public MessageSender(final PosBridge.DeviceListener owner, final byte[] payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        final String encode = ByteEncoder.encode(this.payload);
        final JsBridge webChannel = this.owner.outer.webChannel;
        webChannel.webView.callHandler("MsgFromJava", encode, new JsInterface(webChannel));
    }
}
