/*
 * Sends an ATMP medical certificate, given as JSON, to a SOAP 1.2 web service and turns the reply
 * into an acknowledgement document and two printable forms. acquerirLesDroits parses and checks
 * the certificate, strips the time zones from its dates and loads the parameters into the shared
 * CNAM context. On its first successful setup it builds a CXF proxy with TLS, addressing, logging
 * and a server certificate check, and caches that proxy. It then checks the CPS card and calls
 * creerFluxATMP with a freshly built BAM context. Checker failures, setup CNAMExceptions and send
 * or rendering failures come back as an ATMPResponse with error fields, while whatever the JSON
 * parse or the CPS checks throw propagates. Other entry points build the paper-circuit form alone,
 * render an acknowledgement, or read a saved response from a file, and Factory hands out one
 * Spring-managed instance.
 */
package com.raltafen.clm.atmp;

import cmatmp.domaine_certifmedicalatmp.ArretDeTravailSECertificatMedicalATMP;
import cmatmp.domaine_certifmedicalatmp.CertificatMedicalATMPSECertificatMedicalATMP;

import com.raltafen.clm.atmp.cerfa.CreateAccuseDepot;
import com.raltafen.clm.atmp.cerfa.CreateCerfa;
import com.raltafen.clm.atmp.checker.ATMPCertificateChecker;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CNAMObjectFactory;
import com.raltafen.clm.cnam.core.CPSListenerAndTLSManager;
import com.raltafen.clm.cnam.core.ErrorHelper;
import com.raltafen.clm.cnam.core.impl.CNAMCheckCRL;
import com.raltafen.clm.cnam.core.impl.CNAMFactoryImpl;
import com.raltafen.clm.cnam.core.impl.CPSListenerAndTLSManagerImpl;
import com.raltafen.clm.cnam.core.impl.ErrorHandler;
import com.raltafen.clm.cnam.core.impl.SAMLMessageHandler;
import com.raltafen.clm.cnam.core.impl.StreamInInterceptor;
import com.raltafen.clm.cnam.core.impl.StreamOutInterceptor;
import com.raltafen.clm.cnam.core.impl.TLSActions;
import com.raltafen.clm.cnam.core.util.DateUtils;
import com.raltafen.clm.security.CLMSecurityContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.cnamts.certificatmedical.ATMPService;
import fr.cnamts.yt.service.CreerFluxATMP;
import fr.cnamts.yt.service.CreerFluxATMPResponse;
import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;

import ir.si_accusedepotatmp.AccuseDepotATMP;
import ir.si_certificatmedicalatmp.SICertificatMedicalATMPSECertificatMedicalATMP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.addressing.MAPAggregator;
import org.apache.cxf.ws.addressing.soap.MAPCodec;
import org.apache.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;
import org.springframework.context.ApplicationContext;

import siram.bam.ctxbam.ContexteBAM;
import siram.bam.ctxbam.Couverture;

/**
 * ATMPClient : client ATMP
 */
public class ATMPClient {

	/** LOGGER for class. */
	private static final Logger LOGGER = Logger.getLogger(ATMPClient.class);

	/**
	 * One request object shared by all calls; acquerirLesDroits overwrites its input on each send,
	 * and because that method is synchronized two sends never interleave on it.
	 */
	private CreerFluxATMP creerFluxATMP = new CreerFluxATMP();
	/**
	 * Null until the first call whose proxy setup, TLS setup and CRL check all succeed; from then
	 * on every call reuses this proxy and skips the setup block.
	 */
	private ATMPService atmpService;

	/**
	 * When the container injects the named bean, this default is replaced; an instance built with
	 * new keeps the CPSListenerAndTLSManagerImpl created here.
	 */
	@Resource(name = "cnam-core.cpsTlsManager")
	private CPSListenerAndTLSManager cpsListenerAndTLSManager = new CPSListenerAndTLSManagerImpl();

	/**
	 * acquerirLesDroits : envoie le certificat médical ATMP et construit les
	 * documents de réponse.
	 * 
	 * @param parameters
	 * @param sCertificatMedicalATMPSECertificatMedicalATMP
	 *            certificat au format JSON
	 * @return ATMPResponse
	 * @throws CNAMException
	 * @throws IOException
	 * @throws ParseException
	 */
	public synchronized ATMPResponse acquerirLesDroits(Map<String, String> parameters,
			String sCertificatMedicalATMPSECertificatMedicalATMP) throws CNAMException, IOException, ParseException {
		LOGGER.info("acquerirLesDroits parameters : " + parameters);
		LOGGER.info("acquerirLesDroits sCertificatMedicalATMPSECertificatMedicalATMP : "
				+ sCertificatMedicalATMPSECertificatMedicalATMP);
		// Start time for the duration logged in the last finally block; the early error returns
		// before that block log no duration.
		long startTime = System.currentTimeMillis();

		// Jackson maps the JSON text onto the generated certificate type; malformed or unmatched
		// input throws an IOException subclass here, which leaves the method before any check.
		CertificatMedicalATMPSECertificatMedicalATMP certificatMedicalATMPSECertificatMedicalATMP = new ObjectMapper()
				.readValue(sCertificatMedicalATMPSECertificatMedicalATMP, CertificatMedicalATMPSECertificatMedicalATMP.class);
		
		ATMPCertificateChecker atmpCertificateChecker = new ATMPCertificateChecker(
				certificatMedicalATMPSECertificatMedicalATMP);
		String errorMessage = null;
		// Any exception from the checker, checked or runtime, becomes an error response holding
		// only its message; nothing has been put in the context or sent yet.
		try {
			atmpCertificateChecker.checkCertificate();
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
		if (errorMessage != null) {
			return buildATMPResponseWithError(errorMessage);
		}
		// Strips the time zones in place before the send, once the check has passed.
		formatCertificateDates(certificatMedicalATMPSECertificatMedicalATMP);

		// Instanciation du proxy
		SSLContext sslContext = null;
		try {
			// Découpage de l'identifiant de facturation en valeur et clé
			if (parameters.containsKey("identifiant.facturation")) {
				// The billing identifier is split into its first 8 characters as value and its
				// last character as key, e.g. 123456789 gives value 12345678 and key 9; a shorter
				// string overlaps, so 1234 gives 1234 and 4. Both new keys are written into the
				// caller's map, so that map must accept put.
				String identifiantFacturation = parameters.get("identifiant.facturation");
				parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value",
						StringUtils.left(identifiantFacturation, 8));
				parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle",
						StringUtils.right(identifiantFacturation, 1));
			}

			// The shared context is emptied first so parameters from an earlier call do not carry
			// over, then refilled with this call's map, including the derived billing keys.
			CNAMContextHolder.currentContext().clear();
			CNAMContextHolder.currentContext().getParameters().putAll(parameters);

			// init receives the parameters before the SSL context is created; a new SSL context is
			// made on every call, but it is applied to the proxy only in the first-setup block
			// below.
			cpsListenerAndTLSManager.init(parameters);
			sslContext = cpsListenerAndTLSManager.createSSLContext();

			// Proxy setup, setTLS and the CRL check happen until a proxy has passed them; only
			// then is it kept for the next calls.
			if (atmpService == null) {

				if (parameters.get(ATMPParameters.ATMP_SERVER_URL) == null) {
					// Without a server URL no proxy can be built; the label for ATMP_CLIENT_000
					// comes from the exception resource bundle, and atmpService stays null.
					return buildATMPResponseWithError(ATMPException.getError("ATMP_CLIENT_000"));
				}
				JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
				// Selects the SOAP 1.2 binding by its WSDL binding namespace.
				factory.setBindingId("http://schemas.xmlsoap.org/wsdl/soap12/");
				factory.setServiceClass(ATMPService.class);
				factory.setAddress(parameters.get(ATMPParameters.ATMP_SERVER_URL));
				ATMPService service = (ATMPService) factory.create();

				BindingProvider provider = (BindingProvider) service;
				// use addressing for all ports
				provider.getRequestContext().put("org.apache.cxf.ws.addressing.using", Boolean.TRUE);
				// Schema validation is off for this proxy; the same two request-context entries
				// are set again before every send further down.
				provider.getRequestContext().put("schema-validation-enabled", Boolean.FALSE);
				// setHandlerChain replaces any existing chain with this single JAX-WS handler,
				// which then runs on each message of the proxy.
				provider.getBinding().setHandlerChain(Collections.singletonList(new SAMLMessageHandler()));
				Client cxfClient = ClientProxy.getClient(service);

				// activate addressing, with activation of MAPCodec
				cxfClient.getOutInterceptors().add(new MAPAggregator());
				// MAPCodec encodes the addressing maps assembled by MAPAggregator as SOAP headers,
				// so the two are added together.
				cxfClient.getOutInterceptors().add(new MAPCodec());

				// Logging of outgoing messages
				cxfClient.getOutInterceptors().add(new LoggingOutInterceptor());
				// Logging of incoming messages
				cxfClient.getInInterceptors().add(new LoggingInInterceptor());
				// ERROR handler
				cxfClient.getInInterceptors().add(new ErrorHandler());
				// Interceptors are only added in this block, so each one is registered once per
				// cached proxy, however many calls follow.
				cxfClient.getInInterceptors().add(new StreamInInterceptor());
				cxfClient.getOutInterceptors().add(new StreamOutInterceptor());

				HashMap<String, String> namespacePrefixes = new HashMap<String, String>();
				namespacePrefixes.put("ctxlps", "urn:siram:lps:ctxlps");
				namespacePrefixes.put("ctxbam", "urn:siram:bam:ctxbam");
				namespacePrefixes.put("ns3", "urn:cmatmp:domaine_certifmedicalatmp");
				namespacePrefixes.put("ns4", "urn:ir:si_certificatmedicalatmp");
				namespacePrefixes.put("ns5", "urn:service.yt.cnamts.fr");
				// CXF applies these prefixes to the namespaces on the SOAP envelope through the
				// soap.env.ns.map request-context entry.
				provider.getRequestContext().put("soap.env.ns.map", namespacePrefixes);

				// TLS manager
				cpsListenerAndTLSManager.setTLS(provider, sslContext);

				// Checks the server certificate against revocation lists; if this throws a
				// CNAMException, the catch below returns an error and atmpService is left null, so
				// the whole setup is redone on the next call.
				CNAMCheckCRL.checkServerCertificate(sslContext, parameters.get(ATMPParameters.ATMP_SERVER_URL));
				atmpService = service;
			}

		} catch (CNAMException e) {
			// Only CNAMException is turned into a response here; any other exception from init,
			// SSL context creation or proxy setup leaves the method.
			return buildATMPResponseWithError(e.getMessage());
		}

		// Check CPS
		cpsListenerAndTLSManager.check();

		// If one prat is connected
		if (StringUtils.isNotEmpty(CNAMContextHolder.currentContext().getParameters().get("cnam.client.ps"))) {
			// checkPS runs only when cnam.client.ps is non-empty, as read back from the context
			// filled above.
			cpsListenerAndTLSManager.checkPS();
		}
		// Lecture de la carte facturation
		CNAMContextHolder.currentContext().setReadFacturation(true);
		// Initialise les éléments CPS PS après check
		cpsListenerAndTLSManager.initPSParams();

		// **********************
		// Preparation a l'envoi
		// **********************
		TypeDonneesVitale donneesVitaleBody = CNAMContextHolder.currentContext().createDonneesVitale();
		// Vitale data go out at level 01.00 with the card block and the beneficiary's holder
		// removed, and the CPS holder's practice situation is dropped as well.
		donneesVitaleBody.setNiveau("01.00");
		TypeDonneesCPS donneesCPS = CNAMContextHolder.currentContext().createDonneesCPS();
		// Vider certaines données
		donneesCPS.getPorteur().setSituationExercice(null);
		donneesVitaleBody.setCarte(null);
		donneesVitaleBody.getBeneficiaire().setPorteur(null);
		// Séparer le type (premier caractère) de la valeur de l'identifiant national
		if (donneesCPS.getPorteur().getCaracteristiquesNationales() != null) {
			donneesCPS.getPorteur().getCaracteristiquesNationales().setNomExercice(null);

			donneesCPS.getPorteur().getCaracteristiquesNationales().setTypeCarte(null);

			// The national identifier arrives as one string whose first character is the type,
			// e.g. 812345 becomes type 8 and value 12345; a null or one-character value is left
			// unchanged.
			String idNat = donneesCPS.getPorteur().getCaracteristiquesNationales().getIdentifiantNational().getValue();
			if (idNat != null && idNat.length() > 1) {
				String type = idNat.substring(0, 1);
				String value = idNat.substring(1);
				donneesCPS.getPorteur().getCaracteristiquesNationales().getIdentifiantNational().setType(type);
				donneesCPS.getPorteur().getCaracteristiquesNationales().getIdentifiantNational().setValue(value);
			}
		}

		// Options
		BindingProvider provider = (BindingProvider) atmpService;
		// The SOAP action and the two flags below are set before each send, whether the proxy was
		// built in this call or reused.
		provider.getRequestContext().put("javax.xml.ws.soap.http.soapaction.uri",
				TLSActions.CREER_FLUX_ATMP.getUrn());
		// use addressing for all ports
		provider.getRequestContext().put("org.apache.cxf.ws.addressing.using", Boolean.TRUE);
		provider.getRequestContext().put("schema-validation-enabled", Boolean.FALSE);
		try {

			// creerFluxATMP parameters
			SICertificatMedicalATMPSECertificatMedicalATMP siCertificatMedicalATMPSECertificatMedicalATMP = new SICertificatMedicalATMPSECertificatMedicalATMP();
			siCertificatMedicalATMPSECertificatMedicalATMP
					.setCertificatMedicalATMP(certificatMedicalATMPSECertificatMedicalATMP);
			// The certificate object, with its dates already stripped, is wrapped and placed in
			// the shared request; the JSON string itself is kept for the documents built after the
			// reply.
			creerFluxATMP.setIn0(siCertificatMedicalATMPSECertificatMedicalATMP);

			// Appel ATMP
			CreerFluxATMPResponse creerFluxATMPResponse = atmpService.creerFluxATMP(creerFluxATMP, null,
					CNAMObjectFactory.INSTANCE.createContextLPS(), null, createContexteBAM(parameters));

			// if ok, create accuse reception, certification
			ATMPResponse response = new ATMPResponse();

			// The acknowledgement is rendered from the zip return of the reply; a failure here or
			// in either form lands in the catch below, so the caller gets an error response even
			// though the send itself succeeded.
			response.setCreerFluxATMPResponse(creerFluxATMPResponse);

			// Accuse de reception
			byte[] accuseDepot = creerAccuseDepot(
					response.getCreerFluxATMPResponse().getCreerZipCertificatMedicalATMPReturn());
			response.setAccuseDepot(accuseDepot);

			// Formulaire de télétransmission
			byte[] donneesTeletransmises = creerFormulaireTeletransmission(parameters,
					sCertificatMedicalATMPSECertificatMedicalATMP);
			response.setDonneesTeletransmises(donneesTeletransmises);

			// Formulaire PS
			byte[] formulairePS = creerFormulairePS(parameters, sCertificatMedicalATMPSECertificatMedicalATMP);
			response.setFormulairePS(formulairePS);

			return response;
		} catch (Exception e) {
			// ErrorHelper maps any exception to an ATMPException that supplies the code and detail
			// fields, while the message placed in the response is the original exception's.
			ATMPException exc = ErrorHelper.handleException(e, "", ATMPException.class);
			return buildATMPResponseWithError(e.getMessage(), exc.getErrorCode(), exc.getDetailLabel(),
					exc.getDetailCode());
		} finally {
			LOGGER.debug("atmp took " + (System.currentTimeMillis() - startTime));
		}
	}

	/**
	 * Removes the timezone from the certificate dates.
	 * 
	 * @param certificatMedicalATMPSECertificatMedicalATMP
	 */
	private void formatCertificateDates(
			CertificatMedicalATMPSECertificatMedicalATMP certificatMedicalATMPSECertificatMedicalATMP) {
		// detailConstatation
		if (certificatMedicalATMPSECertificatMedicalATMP.getDetailConstatation().getDate() != null) {
			// Each date loses its offset in place; setDate stores back the same object that
			// formatXmlGregorianDate returns. getDetailConstatation() is read without a check, so
			// that block must be present; only its date is optional.
			XMLGregorianCalendar dateConstatation = formatXmlGregorianDate(
					certificatMedicalATMPSECertificatMedicalATMP.getDetailConstatation().getDate());
			certificatMedicalATMPSECertificatMedicalATMP.getDetailConstatation().setDate(dateConstatation);
		}
		// When traitMedical is present, both care dates are handled, and either may be null
		// because formatXmlGregorianDate passes null through.
		if (certificatMedicalATMPSECertificatMedicalATMP.getTraitMedical() != null) {
			// traitMedical
			XMLGregorianCalendar dateDebut = formatXmlGregorianDate(
					certificatMedicalATMPSECertificatMedicalATMP.getTraitMedical().getDateDebutSoins());
			certificatMedicalATMPSECertificatMedicalATMP.getTraitMedical().setDateDebutSoins(dateDebut);
			XMLGregorianCalendar dateFin = formatXmlGregorianDate(
					certificatMedicalATMPSECertificatMedicalATMP.getTraitMedical().getDateFinSoins());
			certificatMedicalATMPSECertificatMedicalATMP.getTraitMedical().setDateFinSoins(dateFin);
		}
		// ArretDeTravail only if there is at least one ArretDeTravail
		if (certificatMedicalATMPSECertificatMedicalATMP.getAssure().getArretDeTravail().size() >= 1) {
			// arretDeTravail
			for (ArretDeTravailSECertificatMedicalATMP at : certificatMedicalATMPSECertificatMedicalATMP.getAssure()
					.getArretDeTravail()) {
				// Each work-stoppage entry has its start and end dates stripped; getAssure() is
				// read without a check here and below, so the insured block must be present.
				XMLGregorianCalendar dateDebut = formatXmlGregorianDate(at.getDateDebut());
				XMLGregorianCalendar dateFin = formatXmlGregorianDate(at.getDateFin());
				at.setDateDebut(dateDebut);
				at.setDateFin(dateFin);
			}
			// sortieStandard that is associated with ArretDeTravail
			if (certificatMedicalATMPSECertificatMedicalATMP.getAssure().getSortieStandard() != null
					&& certificatMedicalATMPSECertificatMedicalATMP.getAssure().getSortieStandard().getDate() != null) {

				// sortieStandard is only handled inside the stoppage branch, so with an empty
				// stoppage list its date keeps its time zone.
				XMLGregorianCalendar dateSortieStandard = formatXmlGregorianDate(
						certificatMedicalATMPSECertificatMedicalATMP.getAssure().getSortieStandard().getDate());
				certificatMedicalATMPSECertificatMedicalATMP.getAssure().getSortieStandard()
						.setDate(dateSortieStandard);
			}
		}
		// sortieException
		if (certificatMedicalATMPSECertificatMedicalATMP.getAssure().getSortieException() != null
				&& certificatMedicalATMPSECertificatMedicalATMP.getAssure().getSortieException().getDate() != null) {
			// sortieException, repriseActivite and evalMedicale are handled whether or not there
			// are stoppages, each only when both the block and its date are present.
			XMLGregorianCalendar dateSortieException = formatXmlGregorianDate(
					certificatMedicalATMPSECertificatMedicalATMP.getAssure().getSortieException().getDate());
			certificatMedicalATMPSECertificatMedicalATMP.getAssure().getSortieException().setDate(dateSortieException);
		}
		// repriseActivité
		if (certificatMedicalATMPSECertificatMedicalATMP.getAssure().getRepriseActivite() != null
				&& certificatMedicalATMPSECertificatMedicalATMP.getAssure().getRepriseActivite().getDate() != null) {
			XMLGregorianCalendar date = formatXmlGregorianDate(
					certificatMedicalATMPSECertificatMedicalATMP.getAssure().getRepriseActivite().getDate());
			certificatMedicalATMPSECertificatMedicalATMP.getAssure().getRepriseActivite().setDate(date);
		}
		// evalMedicale
		if (certificatMedicalATMPSECertificatMedicalATMP.getEvalMedicale() != null
				&& certificatMedicalATMPSECertificatMedicalATMP.getEvalMedicale().getDate() != null) {
			XMLGregorianCalendar date = formatXmlGregorianDate(
					certificatMedicalATMPSECertificatMedicalATMP.getEvalMedicale().getDate());
			certificatMedicalATMPSECertificatMedicalATMP.getEvalMedicale().setDate(date);
		}
	}

	/**
	 * Error response carrying only the message; the code and detail fields are not set here. It
	 * serves checker failures, a missing URL and setup CNAMExceptions.
	 */
	private ATMPResponse buildATMPResponseWithError(String errorMessage) {
		ATMPResponse atmpResponse = new ATMPResponse();
		atmpResponse.setErreurMessage(errorMessage);
		return atmpResponse;
	}

	/**
	 * Full error form used after a failed send, with code, label and detail code taken from the
	 * ATMPException built by ErrorHelper.
	 */
	private ATMPResponse buildATMPResponseWithError(String errorMessage, String errorCode, String erreurDetailMessage,
			String erreurDetailCode) {
		ATMPResponse atmpResponse = new ATMPResponse();
		atmpResponse.setErreurCode(errorCode);
		atmpResponse.setErreurMessage(errorMessage);
		atmpResponse.setErreurDetailCode(erreurDetailCode);
		atmpResponse.setErreurDetailLabel(erreurDetailMessage);
		return atmpResponse;
	}

	/**
	 * Builds the BAM context from the parameters.
	 * 
	 * @param parameters
	 * @return ContexteBAM
	 */
	private ContexteBAM createContexteBAM(Map<String, String> parameters) {
		ContexteBAM contexteBAM = new ContexteBAM();
		// The bean converter is shared through CNAMObjectFactory.INSTANCE, so the contexteBAM.
		// prefix is set only around putMetadata and reset to empty afterwards for other users of
		// the converter.
		CNAMObjectFactory.INSTANCE.getBeanConverter().setPrefix("contexteBAM.");
		// Bulk populate
		CNAMObjectFactory.INSTANCE.getBeanConverter().putMetadata(contexteBAM, parameters);
		// Reset prefix
		CNAMObjectFactory.INSTANCE.getBeanConverter().setPrefix("");
		// Id, nature, version, emitter and time are assigned after the bulk populate, so they take
		// precedence over any values it set; the id is a new random UUID on each call.
		contexteBAM.setId(UUID.randomUUID().toString());
		contexteBAM.setNature("CTXBAM");
		contexteBAM.setVersion("01_02");
		// The emitter is the name id of the key store held by the current CLM security context.
		contexteBAM.setEmetteur(CLMSecurityContext.get().getKeyStoreInfo().getNameId());
		// Date au format UTC
		contexteBAM.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());
		// BEAN COUVERTURE
		contexteBAM.setCouverture(new Couverture());
		contexteBAM.getCouverture().setGrandRegime(parameters.get("contratAMO.organismeAMO.codeRegime"));
		contexteBAM.getCouverture().setOrganisme(parameters.get("contratAMO.organismeAMO.codeCaisse"));
		contexteBAM.getCouverture().setCodeCentre(parameters.get("contratAMO.organismeAMO.codeCentre"));

		return contexteBAM;
	}


	/**
	 * Builds only the paper-circuit form, with no send; the parameters are added to the context
	 * without clearing it first, and any failure is reported in the response message instead of
	 * being thrown.
	 */
	public ATMPResponse creerCerfaCircuitPapier(Map<String, String> parameters,
												String sCertificatMedicalATMPSECertificatMedicalATMP) {
		ATMPResponse atmpResponse = new ATMPResponse();
		try {
			// S'assurer que les parameters sont dans le contexte
			CNAMContextHolder.currentContext().getParameters().putAll(parameters);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			CreateCerfa.createCerfaImpressionCircuitPapier(baos, sCertificatMedicalATMPSECertificatMedicalATMP);
			atmpResponse.setCerfaCircuitPapier(baos.toByteArray());

		} catch (Exception e) {
			atmpResponse.setErreurMessage(e.getMessage());
			e.printStackTrace();
		}

		return atmpResponse;
	}

	/**
	 * creerFormulaireTeletransmission
	 *
	 * @param parameters
	 * @param sCertificatMedicalATMPSECertificatMedicalATMP
	 * @return byte[]
	 * @throws IOException
	 * @throws ATMPException
	 */
	private byte[] creerFormulaireTeletransmission(Map<String, String> parameters,
			String sCertificatMedicalATMPSECertificatMedicalATMP) throws IOException, ATMPException {
		// S'assurer que les parameters sont dans le contexte
		CNAMContextHolder.currentContext().getParameters().putAll(parameters);

		// CreateCerfa gets only the buffer and the JSON text; the bytes are returned whole once it
		// has written them, and any IOException or ATMPException propagates to acquerirLesDroits.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CreateCerfa.createCerfaImpressionTeletransmission(baos, sCertificatMedicalATMPSECertificatMedicalATMP);
		return baos.toByteArray();
	}

	/**
	 * creerFormulairePS
	 *
	 * @param parameters
	 * @param sCertificatMedicalATMPSECertificatMedicalATMP
	 * @return byte[]
	 * @throws IOException
	 * @throws ATMPException
	 */
	private byte[] creerFormulairePS(Map<String, String> parameters,
			String sCertificatMedicalATMPSECertificatMedicalATMP) throws IOException, ATMPException {
		// S'assurer que les parameters sont dans le contexte
		CNAMContextHolder.currentContext().getParameters().putAll(parameters);
		// Same pattern as the teletransmission form, using the PS form renderer.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CreateCerfa.createCerfaPS(baos, sCertificatMedicalATMPSECertificatMedicalATMP);

		return baos.toByteArray();
	}

	/**
	 * creerAccuseDepot
	 *
	 * @param accuseDepotATMP
	 * @return byte[]
	 */
	public byte[] creerAccuseDepot(AccuseDepotATMP accuseDepotATMP) throws ParseException {
		// Being public, it can also render a reply read by acquerirLesDroitsHomologation; a
		// ParseException from the renderer propagates to the caller.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		CreateAccuseDepot createAccuseDepot = new CreateAccuseDepot();
		createAccuseDepot.createAccuseDepot(baos, accuseDepotATMP);

		return baos.toByteArray();
	}

	/**
	 * acquerirLesDroitsHomologation : lit une réponse creerFluxATMP depuis un
	 * fichier.
	 *
	 * @param responseFile
	 * @return CreerFluxATMPResponse
	 * @throws CNAMException
	 */
	public CreerFluxATMPResponse acquerirLesDroitsHomologation(String responseFile) throws CNAMException {

		InputStream stream = null;
		try {
			// The name is tried as a classpath resource first and only then as a file path; a
			// missing file makes FileInputStream throw, and the catch below wraps that.
			stream = this.getClass().getClassLoader().getResourceAsStream(responseFile);
			if (stream == null) {
				stream = new FileInputStream(new File(responseFile));
			}
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// DTDs and external entities are disabled, so parsing cannot pull in outside content.
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader xsr = xif.createXMLStreamReader(stream);
			// Advance to the response element
			xsr.nextTag();
			xsr.nextTag();
			xsr.nextTag();

			JAXBContext jc = JAXBContext.newInstance(CreerFluxATMPResponse.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			// Unmarshalling with a declared type binds the current element to
			// CreerFluxATMPResponse whatever its name.
			JAXBElement<CreerFluxATMPResponse> je = unmarshaller.unmarshal(xsr, CreerFluxATMPResponse.class);
			return je.getValue();
		} catch (Exception e) {
			// Any failure, whether I/O, parsing or binding, is rethrown as an ATMPException that
			// keeps the original cause.
			throw new ATMPException(e.getMessage(), e);
		} finally {
			// The resource or file opened above is closed, whether it was read or not.
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * formatXmlGregorianDate Removes the timezone (Z suffix) from the date
	 * 
	 * @param xmlDate
	 * @return XMLGregorianCalendar
	 */
	private XMLGregorianCalendar formatXmlGregorianDate(XMLGregorianCalendar xmlDate) {
		// Changes the argument in place and returns it; a missing date is returned as null. An
		// offset such as Z or +01:00 is dropped without shifting the other fields.
		if (xmlDate != null) {
			xmlDate.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
		}
		return xmlDate;
	}

	/**
	 * ATMPClient Factory.
	 */
	public static class Factory {
		/** Static INSTANCE of client. */
		private static ATMPClient ATMP_CLIENT = null;

		/**
		 * Get a reference to an instance of client.
		 * 
		 * @return Client ATMPClient
		 */
		public static ATMPClient getInstance() {
			// The client is looked up once from the Spring context under atmp-client.client and
			// cached in the static field; later calls return that same instance.
			if (ATMP_CLIENT == null) {
				ApplicationContext springContext = CNAMFactoryImpl.getApplicationContext();
				ATMP_CLIENT = (ATMPClient) springContext.getBean("atmp-client.client");
			}
			return ATMP_CLIENT;
		}
	}
}
