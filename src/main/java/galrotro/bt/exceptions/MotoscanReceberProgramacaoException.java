/*
 * Communication exception carrying only a message; catchable as MotoscanComunicacaoException or
 * IOException.
 */
package galrotro.bt.exceptions;

public class MotoscanReceberProgramacaoException extends MotoscanComunicacaoException{

	public MotoscanReceberProgramacaoException(String message) {
		super(message);
	}

}
