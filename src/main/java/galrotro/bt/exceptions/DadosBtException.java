/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package galrotro.bt.exceptions;

public class DadosBtException extends RuntimeException {

	public DadosBtException(String message) {
		super(message);
	}
	
}
