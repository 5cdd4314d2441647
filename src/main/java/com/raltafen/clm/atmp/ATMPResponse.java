/*
 * Carries the result of an ATMP request back to the caller: the CreerFluxATMPResponse from the
 * service, four generated documents as byte arrays, and four error strings. Each setter stores the
 * value as given and each getter returns that same reference, with no checks, copies or links
 * between fields.
 */
package com.raltafen.clm.atmp;

import fr.cnamts.yt.service.CreerFluxATMPResponse;

/**
 * Réponse ATMP : réponse du flux CNAM, documents PDF générés et erreur éventuelle.
 */
public class ATMPResponse {
	/**
	 * Generated documents as raw bytes. A field stays null until its setter is called, so callers
	 * must read null as not produced.
	 */
	private byte[] accuseDepot;
	private byte[] donneesTeletransmises;
	private byte[] cerfaCircuitPapier;
	private byte[] formulairePS;
    private CreerFluxATMPResponse creerFluxATMPResponse;

	public byte[] getAccuseDepot() {
		return this.accuseDepot;
	}

	public void setAccuseDepot(byte[] accuseDepot) {
		this.accuseDepot = accuseDepot;
	}

	public byte[] getDonneesTeletransmises() {
		return this.donneesTeletransmises;
	}

	public void setDonneesTeletransmises(byte[] donneesTeletransmises) {
		this.donneesTeletransmises = donneesTeletransmises;
	}

	public byte[] getCerfaCircuitPapier() {
        return this.cerfaCircuitPapier;
    }

    public void setCerfaCircuitPapier(byte[] cerfaCircuitPapier) {
        this.cerfaCircuitPapier = cerfaCircuitPapier;
    }

    public byte[] getFormulairePS() {
        return this.formulairePS;
    }

    public void setFormulairePS(byte[] formulairePS) {
        this.formulairePS = formulairePS;
    }

    public CreerFluxATMPResponse getCreerFluxATMPResponse() {
        return this.creerFluxATMPResponse;
    }

    public void setCreerFluxATMPResponse(CreerFluxATMPResponse creerFluxATMPResponse) {
        this.creerFluxATMPResponse = creerFluxATMPResponse;
    }

    /**
     * Error details sit beside the document fields. Setting them clears nothing else, so one
     * response can hold both documents and an error.
     */
    private String erreurCode;
    private String erreurMessage;
    private String erreurDetailCode;
    private String erreurDetailLabel;

    public String getErreurCode() {
        return this.erreurCode;
    }

    public void setErreurCode(String erreurCode) {
        this.erreurCode = erreurCode;
    }

    public String getErreurMessage() {
        return this.erreurMessage;
    }

    public void setErreurMessage(String erreurMessage) {
        this.erreurMessage = erreurMessage;
    }

    public String getErreurDetailCode() {
        return this.erreurDetailCode;
    }

    public void setErreurDetailCode(String erreurDetailCode) {
        this.erreurDetailCode = erreurDetailCode;
    }

    public String getErreurDetailLabel() {
        return this.erreurDetailLabel;
    }

    public void setErreurDetailLabel(String erreurDetailLabel) {
        this.erreurDetailLabel = erreurDetailLabel;
    }
}
