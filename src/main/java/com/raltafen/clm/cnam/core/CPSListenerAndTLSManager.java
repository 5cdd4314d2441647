package com.raltafen.clm.cnam.core;

import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.ws.BindingProvider;

/**
 * Reads the practitioner's CPS card and makes the TLS connection to the CNAM services with it.
 */
public interface CPSListenerAndTLSManager {

	/**
	 * Keeps the parameters and opens the card.
	 *
	 * @param parameters
	 * @throws CNAMException
	 *             when the card can't be opened
	 */
	void init(Map<String, String> parameters) throws CNAMException;

	/**
	 * @return a TLS context from the card's key and the trust store
	 * @throws CNAMException
	 */
	SSLContext createSSLContext() throws CNAMException;

	/**
	 * Puts the TLS context on the proxy's connection.
	 *
	 * @param provider
	 * @param sslContext
	 * @throws CNAMException
	 */
	void setTLS(BindingProvider provider, SSLContext sslContext) throws CNAMException;

	/**
	 * @throws CNAMException
	 *             when the card has no certificate or it is out of its validity dates
	 */
	void check() throws CNAMException;

	/**
	 * @throws CNAMException
	 *             when the connected practitioner (cnam.client.ps) is not the card holder
	 */
	void checkPS() throws CNAMException;

	/**
	 * Puts the card holder's national identifier into the context parameters.
	 *
	 * @throws CNAMException
	 */
	void initPSParams() throws CNAMException;
}
