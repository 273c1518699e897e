/*
 * Unchecked exception whose message starts with a four-digit code and a colon, which
 * EDSAExceptionMapper reads to choose the HTTP status.
 */
package com.telnelio.edsa.exception;

/**
 * Unchecked exception of every EDSA layer. Its message reads "NNNN: category : detail"; the REST
 * layer maps the leading code to an HTTP status.
 */
public class EDSAException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EDSAException(final String message) {
		super(message);
	}

	public EDSAException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message the coded message
	 * @param detail appended to the message
	 */
	public EDSAException(final String message, final String detail) {
		// The detail is joined with no separator, so ("1008: x : ", "abc") gives "1008: x : abc".
		super(message + detail);
	}
}
