/*
 * Declares the parameter-map keys of the ATMP client on top of those inherited from
 * CNAMParameters; ATMP_SERVER_URL names the key whose value is the address the proxy is built for.
 */
package com.raltafen.clm.atmp;

import com.raltafen.clm.cnam.core.CNAMParameters;

public class ATMPParameters extends CNAMParameters {

	// Services url
	public static final String ATMP_SERVER_URL = "atmp.client.prefixUrl";

	public static final String CONTEXTE_LPS_IDAM_VALUE = "contexteLPS.lps.idam.value";
	public static final String CONTEXTE_LPS_INSTANCE = "contexteLPS.lps.instance";
	public static final String CONTEXTE_LPS_ID = "contexteLPS.lps.id";
	public static final String CONTEXTE_LPS_VERSION = "contexteLPS.lps.version";
	public static final String CONTEXTE_LPS_NOM = "contexteLPS.lps.nom";


}
