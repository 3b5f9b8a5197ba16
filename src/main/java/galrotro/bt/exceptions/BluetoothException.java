/*
 * Checked exception that carries only a message string, with no cause.
 */
package galrotro.bt.exceptions;

public class BluetoothException extends Exception {
    public BluetoothException(String msg) {
        super(msg);
    }
}
