package com.raltafen.clm.atmp;

import com.raltafen.clm.cnam.core.CNAMException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * ATMP Exception.
 */

public class ATMPException extends CNAMException {

	/** BUNDLE Properties file de traduction des erreurs. */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.clm.atmp.i18n.exception",
			Locale.FRENCH);

	/**
	 * Holders for the logged exchanges. Nothing in this class fills them.
	 */
	private String logIn;
	private String logOut;
	/**
	 * Constructeur par message detaille.
	 * 
	 * @param code
	 * @param args
	 *            rempli le code erreurs avec les arguments
	 */
	public ATMPException(String code, String... args) {
		// The code is a key in the French exception bundle, and args fill its placeholders.
		super(getErrorLabel(BUNDLE, code, args));
	}

	/**
	 * Constructeur par message detaille.
	 * 
	 * @param code
	 * @param ex
	 * @param args
	 *            remplit le code erreur avec les arguments
	 */
	public ATMPException(String code, Throwable ex, String... args) {
		super(getErrorLabel(BUNDLE, code, args), ex);
	}

	/**
	 * Constructeur par message.
	 * 
	 * @param msg
	 */
	public ATMPException(String msg) {
		// The message is used as is, without any bundle lookup.
		super(msg);
	}

	/**
	 * Libellé de l'erreur pour le code et les arguments.
	 * 
	 * @param code
	 * @param args
	 * @return String
	 */
	public static String getError(String code, String... args) {
		return getErrorLabel(BUNDLE, code, args);
	}

	public String getLogIn() {
		return logIn;
	}
	public void setLogIn(String logIn) {
		this.logIn = logIn;
	}
	public String getLogOut() {
		return logOut;
	}
	public void setLogOut(String logOut) {
		this.logOut = logOut;
	}


}
