package com.raltafen.clm.cnam.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Error of the CNAM services: a message, and the error codes that the server or the client give.
 */
public class CNAMException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Code of the error. */
	private String errorCode;
	/** Code of the error detail. */
	private String detailCode;
	/** Label of the error detail. */
	private String detailLabel;

	/**
	 * Exception with a message.
	 *
	 * @param message
	 */
	public CNAMException(String message) {
		super(message);
	}

	/**
	 * Exception with a message and its cause.
	 *
	 * @param message
	 * @param cause
	 */
	public CNAMException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Label of an error code: the bundle's text for the code, its {0}, {1}... filled with the
	 * arguments; the code itself when the bundle has no such key.
	 *
	 * @param bundle
	 * @param code
	 * @param args
	 * @return String
	 */
	public static String getErrorLabel(ResourceBundle bundle, String code, String... args) {
		if (code == null || !bundle.containsKey(code)) {
			return code;
		}
		return MessageFormat.format(bundle.getString(code), (Object[]) args);
	}

	/** @return the error code */
	public String getErrorCode() {
		return errorCode;
	}

	/** @param errorCode the error code */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/** @return the code of the error detail */
	public String getDetailCode() {
		return detailCode;
	}

	/** @param detailCode the code of the error detail */
	public void setDetailCode(String detailCode) {
		this.detailCode = detailCode;
	}

	/** @return the label of the error detail */
	public String getDetailLabel() {
		return detailLabel;
	}

	/** @param detailLabel the label of the error detail */
	public void setDetailLabel(String detailLabel) {
		this.detailLabel = detailLabel;
	}
}
