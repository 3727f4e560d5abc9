/*
 * Checked exception for transfer failures, built from either a message or a cause.
 */
package com.brirador.fileserver.exception;

public class IndigoFileTransferException extends Exception {
	private static final long serialVersionUID = 1L;

	public IndigoFileTransferException(String message) {
		super(message);
	}

	public IndigoFileTransferException(Throwable cause) {
		super(cause);
	}
}
