package com.raltafen.clm.cnam.core.impl;

/**
 * SOAP actions of the CNAM operations.
 */
public enum TLSActions {

	/** ATMP service, creerFluxATMP. */
	CREER_FLUX_ATMP("urn:creerFluxATMP");

	private final String urn;

	TLSActions(String urn) {
		this.urn = urn;
	}

	/**
	 * @return the SOAP action of the operation
	 */
	public String getUrn() {
		return urn;
	}
}
