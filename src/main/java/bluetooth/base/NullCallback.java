/*
 * An implementation of BluetoothService.Callback that declares no members of its own.
 */
package bluetooth.base;

public final class NullCallback implements BluetoothService.Callback {
}
