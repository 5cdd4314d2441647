package com.raltafen.clm.cnam.core;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Turns any exception into a {@link CNAMException} of the caller's type.
 */
public final class ErrorHelper {

	private ErrorHelper() {
	}

	/**
	 * A new exception of the given type with e's message. Its codes are those of the first
	 * {@link CNAMException} found in e or its causes (such as a server fault raised by the
	 * ErrorHandler); when there is none, its error code is the given code.
	 *
	 * @param e
	 * @param code
	 * @param type
	 *            a CNAMException type with a constructor taking the message
	 * @return T
	 */
	public static <T extends CNAMException> T handleException(Exception e, String code, Class<T> type) {
		T exception;
		try {
			exception = type.getConstructor(String.class).newInstance(e.getMessage());
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException(type + " has no constructor taking a message", ex);
		}
		exception.initCause(e);
		int index = ExceptionUtils.indexOfType(e, CNAMException.class);
		if (index < 0) {
			exception.setErrorCode(code);
		} else {
			CNAMException cause = (CNAMException) ExceptionUtils.getThrowables(e)[index];
			exception.setErrorCode(cause.getErrorCode());
			exception.setDetailCode(cause.getDetailCode());
			exception.setDetailLabel(cause.getDetailLabel());
		}
		return exception;
	}
}
