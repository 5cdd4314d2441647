/*
 * Opens the CPS card as a key store and serves the TLS and identity checks from it. init must run
 * first: it keeps the caller's parameter map (not a copy) and takes the certificate of the card's
 * first key entry, and every other method reads those fields. Each failure goes through error,
 * which CNAMCheckCRL also uses and which labels the code from the French bundle. The holder's
 * national identifier is the CN of that certificate. checkPS compares it with cnam.client.ps, and
 * initPSParams copies it into the thread's context parameters.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CNAMParameters;
import com.raltafen.clm.cnam.core.CPSListenerAndTLSManager;
import com.raltafen.clm.security.CLMSecurityContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.log4j.Logger;

/**
 * Reads the CPS card as a Java key store (type, file and PIN from the parameters: PKCS11 on a
 * practice's workstation, a PKCS12 file otherwise) and makes the TLS context with its key.
 */
public class CPSListenerAndTLSManagerImpl implements CPSListenerAndTLSManager {

	private static final Logger LOGGER = Logger.getLogger(CPSListenerAndTLSManagerImpl.class);

	/** Labels of the core errors. */
	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle("com.raltafen.clm.cnam.core.i18n.exception", Locale.FRENCH);

	private Map<String, String> parameters = new HashMap<String, String>();
	private KeyStore card;
	private X509Certificate certificate;

	/**
	 * A core error with its label.
	 *
	 * @param code
	 * @param cause
	 *            or null
	 * @param args
	 * @return CNAMException
	 */
	static CNAMException error(String code, Throwable cause, String... args) {
		// The message is the bundle's label with args filled in, or the bare code when the bundle
		// has no such key. The code is also set as errorCode, so ErrorHelper can carry it on.
		CNAMException exception = new CNAMException(CNAMException.getErrorLabel(BUNDLE, code, args), cause);
		exception.setErrorCode(code);
		return exception;
	}

	@Override
	public void init(Map<String, String> parameters) throws CNAMException {
		this.parameters = parameters;
		String file = parameters.get(CNAMParameters.CPS_KEYSTORE_FILE);
		// A missing PIN becomes "", so toCharArray here and in createSSLContext gets no null.
		String pin = StringUtils.defaultString(parameters.get(CNAMParameters.CPS_PIN));
		try {
			card = load(parameters.get(CNAMParameters.CPS_KEYSTORE_TYPE), file, pin);
			// Reset before the search, so a card with no key entry leaves null rather than a
			// previous card's certificate, and check then fails with CNAM_CORE_002.
			certificate = null;
			// The first key entry in the store's alias order wins, and later ones are ignored.
			for (String alias : Collections.list(card.aliases())) {
				if (card.isKeyEntry(alias)) {
					certificate = (X509Certificate) card.getCertificate(alias);
					break;
				}
			}
		} catch (GeneralSecurityException | IOException e) {
			throw error("CNAM_CORE_001", e, e.getMessage());
		}
		LOGGER.info("CPS card opened: " + (certificate == null ? null : certificate.getSubjectX500Principal()));
	}

	/**
	 * Loads a key store; without a type, the default one.
	 */
	private static KeyStore load(String type, String file, String password)
			throws GeneralSecurityException, IOException {
		// A null or empty type falls back to KeyStore.getDefaultType(). The trust store always
		// uses the default type, since createSSLContext passes null.
		KeyStore keyStore = KeyStore.getInstance(StringUtils.defaultIfEmpty(type, KeyStore.getDefaultType()));
		// With no file, the store is loaded from no stream, and only the password is given.
		if (file == null) {
			keyStore.load(null, password.toCharArray());
		} else {
			try (InputStream in = new FileInputStream(file)) {
				keyStore.load(in, password.toCharArray());
			}
		}
		return keyStore;
	}

	@Override
	public SSLContext createSSLContext() throws CNAMException {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The card's private key is read with the same PIN that opened the store.
			kmf.init(card, StringUtils.defaultString(parameters.get(CNAMParameters.CPS_PIN)).toCharArray());
			KeyStore trustStore = load(null, parameters.get(CNAMParameters.TRUSTSTORE_FILE),
					StringUtils.defaultString(parameters.get(CNAMParameters.TRUSTSTORE_PASSWORD)));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// Stores the subject DN in CLMSecurityContext. SAMLMessageHandler writes it as the
			// assertion's Issuer and NameID, so it must be stored before a request is sent.
			if (certificate != null) {
				CLMSecurityContext.get().setKeyStoreInfo(
						new CLMSecurityContext.KeyStoreInfo(certificate.getSubjectX500Principal().getName()));
			}
			return sslContext;
		} catch (GeneralSecurityException | IOException e) {
			throw error("CNAM_CORE_005", e, e.getMessage());
		}
	}

	@Override
	public void setTLS(BindingProvider provider, SSLContext sslContext) {
		// The conduit's TLS parameters are replaced by ones that hold only this socket factory.
		TLSClientParameters tls = new TLSClientParameters();
		tls.setSSLSocketFactory(sslContext.getSocketFactory());
		((HTTPConduit) ClientProxy.getClient(provider).getConduit()).setTlsClientParameters(tls);
	}

	@Override
	public void check() throws CNAMException {
		if (certificate == null) {
			throw error("CNAM_CORE_002", null);
		}
		try {
			// Checks against the current time: an expired or not-yet-valid certificate gives
			// CNAM_CORE_003.
			certificate.checkValidity();
		} catch (GeneralSecurityException e) {
			throw error("CNAM_CORE_003", e, e.getMessage());
		}
	}

	@Override
	public void checkPS() throws CNAMException {
		String ps = parameters.get(CNAMParameters.CLIENT_PS);
		String holder = getIdentifiantNational();
		// The error label gets the connected practitioner first, then the card holder.
		if (!StringUtils.equals(ps, holder)) {
			throw error("CNAM_CORE_004", null, ps, holder);
		}
	}

	@Override
	public void initPSParams() throws CNAMException {
		// Written under the porteur.* key, so a later CNAMContext.createDonneesCPS sets it as the
		// CPS identifiantNational value that the SAML assertion sends.
		CNAMContextHolder.currentContext().getParameters().put(CNAMParameters.PS_IDENTIFIANT_NATIONAL,
				getIdentifiantNational());
	}

	/**
	 * @return the card holder's national identifier: the CN of the card's certificate
	 */
	private String getIdentifiantNational() throws CNAMException {
		if (certificate == null) {
			throw error("CNAM_CORE_002", null);
		}
		try {
			// LdapName lists RDNs from the right end of the DN, so with several CN the rightmost
			// one wins. For example, "CN=123,O=x" gives "123".
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			throw error("CNAM_CORE_001", e, e.getMessage());
		}
		// A subject without CN gives null.
		return null;
	}
}
