/*
 * Communication exception carrying only a message; catchable as MotoscanComunicacaoException or
 * IOException.
 */
package galrotro.bt.exceptions;

public class MotoscanEnviarProgramacaoException extends MotoscanComunicacaoException {

	public MotoscanEnviarProgramacaoException(String message) {
		super(message);
	}

}
