/* Stand-in for the reader SDK (not served): the base of a reader controller. */
package ble.sdk.core;

public abstract class ReaderBase {
}
