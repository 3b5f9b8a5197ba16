/*
 * Checked exception carrying only a message; unlike the Motoscan exceptions, it is not an
 * IOException.
 */
package galrotro.bt.exceptions;

public class RecursoInvalidoException extends Exception {
    public RecursoInvalidoException(String msg) {
        super(msg);
    }
}
