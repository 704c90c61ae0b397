/*
 * Empty marker type for the listener held by the USB channel.
 */
package device.transport;

public interface UsbListener<T> {
}
