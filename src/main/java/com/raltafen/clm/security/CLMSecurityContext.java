package com.raltafen.clm.security;

/**
 * Security context of the practice program: the key store (CPS card) in use.
 */
public final class CLMSecurityContext {

	private static final CLMSecurityContext INSTANCE = new CLMSecurityContext();

	private volatile KeyStoreInfo keyStoreInfo;

	private CLMSecurityContext() {
	}

	/**
	 * @return the security context
	 */
	public static CLMSecurityContext get() {
		return INSTANCE;
	}

	/** @return what is known of the key store last opened, or null */
	public KeyStoreInfo getKeyStoreInfo() {
		return keyStoreInfo;
	}

	/** @param keyStoreInfo the key store opened */
	public void setKeyStoreInfo(KeyStoreInfo keyStoreInfo) {
		this.keyStoreInfo = keyStoreInfo;
	}

	/**
	 * What is known of a key store.
	 */
	public static class KeyStoreInfo {

		private final String nameId;

		/**
		 * @param nameId
		 *            the subject name of the key store's certificate
		 */
		public KeyStoreInfo(String nameId) {
			this.nameId = nameId;
		}

		/** @return the subject name of the key store's certificate */
		public String getNameId() {
			return nameId;
		}
	}
}
