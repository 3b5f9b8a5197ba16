/*
 * IOException subtype with a message; base type for the device programming and monitoring
 * exceptions.
 */
package galrotro.bt.exceptions;

import java.io.IOException;

public class MotoscanComunicacaoException extends IOException{

	public MotoscanComunicacaoException(String mensagem) {
		super(mensagem);
	}
	
}
