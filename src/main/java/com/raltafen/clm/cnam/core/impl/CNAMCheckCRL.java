package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CNAMParameters;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Checks a server's certificates against the certificate revocation list.
 */
public final class CNAMCheckCRL {

	private CNAMCheckCRL() {
	}

	/**
	 * Connects to the https URL with the TLS context and fails when a certificate of the server's
	 * chain is listed in the CRL whose location (a file or a URL) is the parameter
	 * cnam.crl.location of the current context, or when the CRL or the server can't be read.
	 *
	 * @param sslContext
	 * @param url
	 * @throws CNAMException
	 */
	public static void checkServerCertificate(SSLContext sslContext, String url) throws CNAMException {
		String location = CNAMContextHolder.currentContext().getParameters().get(CNAMParameters.CRL_LOCATION);
		X509CRL crl;
		try (InputStream in = location.contains("://") ? new URL(location).openStream()
				: new FileInputStream(location)) {
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			throw CPSListenerAndTLSManagerImpl.error("CNAM_CORE_006", e, location, e.getMessage());
		}
		Certificate[] chain;
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			connection.connect();
			chain = connection.getServerCertificates();
			connection.disconnect();
		} catch (IOException | RuntimeException e) {
			throw CPSListenerAndTLSManagerImpl.error("CNAM_CORE_007", e, url, e.getMessage());
		}
		for (Certificate certificate : chain) {
			if (crl.isRevoked(certificate)) {
				throw CPSListenerAndTLSManagerImpl.error("CNAM_CORE_008", null, url,
						((X509Certificate) certificate).getSubjectX500Principal().getName());
			}
		}
	}
}
