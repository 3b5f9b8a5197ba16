/*
 * Communication exception carrying a message plus a fatal flag, which isFatal returns exactly as
 * the constructor received it.
 */
package galrotro.bt.exceptions;

public class MotoscanMonitorException extends MotoscanComunicacaoException{
	private Boolean fatal = false;
	public MotoscanMonitorException(String message,Boolean _fatal) {
		super(message);
		fatal = _fatal;
	}
	public Boolean isFatal() {
		return fatal;
	}
}
