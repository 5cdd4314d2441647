package com.raltafen.clm.cnam.core;

/**
 * Keys of the parameters that the CNAM core reads.
 */
public class CNAMParameters {

	/** Type of the key store that reads the CPS card (PKCS11 on a workstation, PKCS12 for a file). */
	public static final String CPS_KEYSTORE_TYPE = "cnam.cps.keystore.type";
	/** File of the CPS card key store (the PKCS11 configuration, or the PKCS12 file). */
	public static final String CPS_KEYSTORE_FILE = "cnam.cps.keystore.file";
	/** PIN of the CPS card. */
	public static final String CPS_PIN = "cnam.cps.pin";
	/** Trust store of the CNAM servers' certificates. */
	public static final String TRUSTSTORE_FILE = "cnam.truststore.file";
	/** Password of the trust store. */
	public static final String TRUSTSTORE_PASSWORD = "cnam.truststore.password";
	/** Location of the certificate revocation list: a file or a URL. */
	public static final String CRL_LOCATION = "cnam.crl.location";
	/** National identifier of the practitioner connected to the practice program. */
	public static final String CLIENT_PS = "cnam.client.ps";
	/** Context parameter that holds the card holder's national identifier. */
	public static final String PS_IDENTIFIANT_NATIONAL = "porteur.caracteristiquesNationales.identifiantNational.value";
}
