// Stand-in for the health insurance's ATMP SOAP service (creerFluxATMP, SOAP 1.2 over mutual TLS),
// which cannot be reached from tests and the example.
package com.raltafen.clm.atmp.stub;

import cmatmp.domaine_certifmedicalatmp.ArretDeTravailSECertificatMedicalATMP;
import cmatmp.domaine_certifmedicalatmp.AssureSECertificatMedicalATMP;
import cmatmp.domaine_certifmedicalatmp.CertificatMedicalATMPSECertificatMedicalATMP;

import fr.cnamts.certificatmedical.ATMPService;
import fr.cnamts.yt.service.CreerFluxATMP;
import fr.cnamts.yt.service.CreerFluxATMPResponse;

import ir.si_accusedepotatmp.AccuseDepotATMP;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.XMLConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingType;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.helpers.DOMUtils;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import siram.bam.ctxbam.ContexteBAM;
import siram.lps.ctxlps.ContexteLPS;

/**
 * Stand-in ATMP service: answers creerFluxATMP with a deposit acknowledgement computed from the
 * request, over HTTPS on loopback with a required client certificate signed by the stand-in CA.
 */
@WebService(endpointInterface = "fr.cnamts.certificatmedical.ATMPService",
		targetNamespace = "http://certificatmedical.cnamts.fr", serviceName = "ATMPServiceService",
		portName = "ATMPServicePort")
@BindingType(SOAPBinding.SOAP12HTTP_BINDING)
public class ATMPServiceStub implements ATMPService {

	/** Namespace of the fault subcode and of the fault detail. */
	public static final String ERROR_NAMESPACE = "urn:service.yt.cnamts.fr";
	/** Error code: the fault subcode's local name when the ContexteBAM names no caisse. */
	public static final String ERROR_CODE = "ATMP_SRV_CTXBAM";
	/** Fault reason when the ContexteBAM names no caisse. */
	public static final String ERROR_LABEL = "Contexte BAM invalide";
	/** Code in the fault detail when the ContexteBAM names no caisse. */
	public static final String DETAIL_CODE = "ORGANISME_ABSENT";
	/** Label in the fault detail when the ContexteBAM names no caisse. */
	public static final String DETAIL_LABEL = "Aucun organisme de rattachement dans le contexte BAM";

	/** LOGGER for class. */
	private static final Logger LOGGER = Logger.getLogger(ATMPServiceStub.class);

	/** Counter making each deposit reference unique. */
	private final AtomicLong depositCounter = new AtomicLong();
	/** Port the stub listens on. */
	private int port;
	/** The published CXF endpoint. */
	private Server server;

	/**
	 * Starts the stub at https://localhost:PORT/atmp.
	 *
	 * @param port
	 *            local port
	 * @param serverKeyStore
	 *            PKCS12 key store holding the server key and certificate
	 * @param password
	 *            password of the server key store and its key
	 * @param trustStore
	 *            PKCS12 trust store holding the CA that signs client certificates
	 * @param trustStorePassword
	 *            password of the trust store
	 * @return the running stub
	 * @throws GeneralSecurityException
	 *             if a store cannot be read
	 * @throws IOException
	 *             if a store cannot be read
	 */
	public static ATMPServiceStub start(int port, String serverKeyStore, String password, String trustStore,
			String trustStorePassword) throws GeneralSecurityException, IOException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(loadKeyStore(serverKeyStore, password), password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(loadKeyStore(trustStore, trustStorePassword));

		TLSServerParameters tls = new TLSServerParameters();
		tls.setKeyManagers(kmf.getKeyManagers());
		tls.setTrustManagers(tmf.getTrustManagers());
		ClientAuthentication clientAuthentication = new ClientAuthentication();
		clientAuthentication.setWant(Boolean.TRUE);
		clientAuthentication.setRequired(Boolean.TRUE);
		tls.setClientAuthentication(clientAuthentication);

		// The engine is bound to localhost only.
		JettyHTTPServerEngineFactory engineFactory = new JettyHTTPServerEngineFactory(BusFactory.getDefaultBus());
		engineFactory.setTLSServerParametersForPort("localhost", port, tls);

		ATMPServiceStub stub = new ATMPServiceStub();
		stub.port = port;
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setBus(BusFactory.getDefaultBus());
		factory.setServiceClass(ATMPServiceStub.class);
		factory.setServiceBean(stub);
		factory.setAddress(stub.getUrl());
		factory.getFeatures().add(new WSAddressingFeature());
		stub.server = factory.create();
		LOGGER.info("ATMP stub started at " + stub.getUrl());
		return stub;
	}

	/**
	 * Stops the stub and frees its port.
	 */
	public void stop() {
		server.destroy();
		JettyHTTPServerEngineFactory.destroyForPort(port);
		LOGGER.info("ATMP stub stopped at " + getUrl());
	}

	/**
	 * Gives the address of the service.
	 *
	 * @return https://localhost:PORT/atmp
	 */
	public String getUrl() {
		return "https://localhost:" + port + "/atmp";
	}

	/**
	 * Answers with a deposit acknowledgement built from the certificate, or a SOAP fault when the
	 * ContexteBAM names no caisse.
	 *
	 * @param parameters
	 *            the certificate
	 * @param security
	 *            the wsse:Security header (SAML assertion), accepted as is
	 * @param contexteLPS
	 *            the LPS context
	 * @param contexteExtension
	 *            the extension context
	 * @param contexteBAM
	 *            the BAM context, naming the caisse
	 * @return the deposit acknowledgement
	 */
	@Override
	public CreerFluxATMPResponse creerFluxATMP(CreerFluxATMP parameters, Object security, ContexteLPS contexteLPS,
			Object contexteExtension, ContexteBAM contexteBAM) {
		LOGGER.debug("creerFluxATMP security header: " + security);
		if (contexteBAM == null || contexteBAM.getCouverture() == null
				|| contexteBAM.getCouverture().getOrganisme() == null
				|| contexteBAM.getCouverture().getOrganisme().isEmpty()) {
			LOGGER.info("creerFluxATMP refused: no organisme in the ContexteBAM");
			throw createFault();
		}

		CertificatMedicalATMPSECertificatMedicalATMP certificat = parameters.getIn0().getCertificatMedicalATMP();
		AssureSECertificatMedicalATMP assure = certificat.getAssure();
		LocalDateTime now = LocalDateTime.now();

		AccuseDepotATMP accuse = new AccuseDepotATMP();
		accuse.setIdentification(String.format("ATMP%s%06d", now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")),
				depositCounter.incrementAndGet()));
		accuse.setNature(certificat.getNature());
		accuse.setType(certificat.getType());
		accuse.setDateDepot(now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
		if (!assure.getArretDeTravail().isEmpty()) {
			ArretDeTravailSECertificatMedicalATMP arret = assure.getArretDeTravail().get(0);
			accuse.setDateDebut(formatDate(arret.getDateDebut()));
			accuse.setDateFin(formatDate(arret.getDateFin()));
		}
		accuse.setNir(assure.getNIR());
		accuse.setNomFamille(assure.getNomFamille());
		accuse.setPrenom(assure.getPrenom());
		LOGGER.info("creerFluxATMP deposit " + accuse.getIdentification() + " for caisse "
				+ contexteBAM.getCouverture().getOrganisme());

		CreerFluxATMPResponse response = new CreerFluxATMPResponse();
		response.setCreerZipCertificatMedicalATMPReturn(accuse);
		return response;
	}

	/**
	 * Starts the stub and waits until killed. Arguments: port, server key store (password changeit),
	 * then optionally the trust store (default stubs/keys/ca-truststore.p12) and its password
	 * (default changeit).
	 *
	 * @param args
	 *            port, server key store [, trust store [, trust store password]]
	 * @throws Exception
	 *             if the stub cannot start
	 */
	public static void main(String[] args) throws Exception {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		String trustStore = args.length > 2 ? args[2] : "stubs/keys/ca-truststore.p12";
		String trustStorePassword = args.length > 3 ? args[3] : "changeit";
		start(Integer.parseInt(args[0]), args[1], "changeit", trustStore, trustStorePassword);
		Thread.currentThread().join();
	}

	/**
	 * Builds the SOAP 1.2 fault sent when the ContexteBAM names no caisse.
	 */
	private static SoapFault createFault() {
		SoapFault fault = new SoapFault(ERROR_LABEL, Soap12.getInstance().getSender());
		fault.addSubCode(new QName(ERROR_NAMESPACE, ERROR_CODE));
		Document document = DOMUtils.createDocument();
		Element detail = document.createElement("detail");
		Element erreur = document.createElementNS(ERROR_NAMESPACE, "erreur");
		erreur.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", ERROR_NAMESPACE);
		Element code = document.createElementNS(ERROR_NAMESPACE, "code");
		code.setTextContent(DETAIL_CODE);
		Element libelle = document.createElementNS(ERROR_NAMESPACE, "libelle");
		libelle.setTextContent(DETAIL_LABEL);
		erreur.appendChild(code);
		erreur.appendChild(libelle);
		detail.appendChild(erreur);
		fault.setDetail(detail);
		return fault;
	}

	/**
	 * Formats a date as yyyy-MM-dd from its fields, leaving out any time zone.
	 */
	private static String formatDate(XMLGregorianCalendar date) {
		if (date == null) {
			return null;
		}
		return String.format("%04d-%02d-%02d", date.getYear(), date.getMonth(), date.getDay());
	}

	/**
	 * Loads a PKCS12 store from a file.
	 */
	private static KeyStore loadKeyStore(String path, String password) throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}
}
