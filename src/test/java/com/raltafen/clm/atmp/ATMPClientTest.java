/*
 * Runs the ATMP client end to end against an ATMPServiceStub on a free local port over mutual TLS.
 * One stub is started before all tests and stopped after them, and the ordered tests share one
 * client. The first test captures the outgoing request through the StreamOutInterceptor logger to
 * check the SAML assertion and the contexts, then checks the acknowledgement and the PDFs
 * returned. Other tests cover a server fault, card checks, certificate gaps, a missing URL and
 * server revocation.
 */
package com.raltafen.clm.atmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raltafen.clm.atmp.stub.ATMPServiceStub;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CNAMParameters;
import com.raltafen.clm.cnam.core.impl.StreamOutInterceptor;

import ir.si_accusedepotatmp.AccuseDepotATMP;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Sends to the ATMP service stand-in over mutual TLS with the CPS card stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ATMPClientTest {

	/**
	 * Set once in start() and read by every test for its URL.
	 */
	private static ATMPServiceStub stub;
	/** Shares its proxy across the tests, as the practice program's client does. */
	private static final ATMPClient CLIENT = new ATMPClient();

	@BeforeAll
	static void start() throws Exception {
		stub = startStub("stubs/keys/server.p12");
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	/**
	 * Binding port 0 makes the system pick a free port. The socket is closed before the stub
	 * starts on that port, so the stub can bind it.
	 */
	static ATMPServiceStub startStub(String serverKeyStore) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Both stores are PKCS12 files with the same password. The trust store holds the CA that
		// the stub checks client certificates against.
		return ATMPServiceStub.start(port, serverKeyStore, "changeit", "stubs/keys/ca-truststore.p12", "changeit");
	}

	@Test
	@Order(1)
	void sendsTheCertificateAndBuildsTheDocuments() throws Exception {
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger(StreamOutInterceptor.class);
		// DEBUG must be enabled on this logger so that the message text reaches the StringWriter
		// appender, which is searched further down.
		logger.setLevel(Level.DEBUG);
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));

		// The edit does nothing, so the sample certificate is sent unchanged.
		ATMPResponse response = CLIENT.acquerirLesDroits(TestData.parameters(stub.getUrl()),
				TestData.certificate(c -> {
				}));

		assertNull(response.getErreurMessage());
		// The stub copies the NIR, the nature and the dates of the first work stop into the
		// acknowledgement.
		AccuseDepotATMP accuse = response.getCreerFluxATMPResponse().getCreerZipCertificatMedicalATMPReturn();
		assertEquals("1850775123456", accuse.getNir());
		assertEquals("AT", accuse.getNature());
		assertEquals("2026-12-15", accuse.getDateDebut());
		assertEquals("2026-12-31", accuse.getDateFin());
		// The stub generates a new identification on each call, so the expected REFERENCE is read
		// from the answer itself.
		assertEquals(accuse.getIdentification(), TestData.field(response.getAccuseDepot(), "REFERENCE"));
		assertEquals(3, TestData.pages(response.getDonneesTeletransmises()));
		assertEquals(1, TestData.pages(response.getFormulairePS()));
		assertEquals("DURAND MARTIN", TestData.field(response.getFormulairePS(), "NOM_ASSURE"));

		String request = log.toString();
		// Each fragment must appear in the logged request: the SAML assertion with its NameID and
		// attribute values, the addressing MessageID, the BAM organisme and emitter, the LPS name
		// and idam, and the patient's name.
		for (String part : new String[] { "saml2:Assertion", "<saml2:NameID>CN=810001234567<",
				"<saml2:AttributeValue>8<", "<saml2:AttributeValue>10001234567<", "MessageID", "organisme>751<",
				"emetteur>CN=810001234567<", "nom>Logiciel du cabinet<", "idam>AM0001<", "DURAND" }) {
			assertTrue(request.contains(part), part);
		}
		// (?s) lets .* cross line breaks. The BAM temps value must end in Z, which means it is
		// written in UTC.
		assertTrue(request.matches("(?s).*temps>[-0-9T:.]+Z<.*"), "BAM time in UTC");

		// Dates left out of a care block, a light work entry and a return to work.
		response = CLIENT.acquerirLesDroits(TestData.parameters(stub.getUrl()), TestData.certificate(c -> {
			((ObjectNode) c.get("traitMedical")).remove("dateDebutSoins");
			((ArrayNode) c.get("assure").get("arretDeTravail")).addObject().put("type", "L").put("dateFin", "2027-01-10");
			((ObjectNode) c.get("assure")).putObject("repriseActivite");
		}));
		// The send still succeeds with no care start date, an extra light-work entry and an empty
		// return-to-work block.
		assertNull(response.getErreurMessage());
		// The light-work end date is written to the form as dd/MM/yyyy, so 2027-01-10 becomes
		// 10/01/2027.
		assertEquals("10/01/2027", TestData.field(response.getFormulairePS(), "DATE_FIN_TRAVAIL_LEGER"));
	}

	@Test
	@Order(2)
	void serverFaultGivesTheServerCodes() throws Exception {
		Map<String, String> parameters = TestData.parameters(stub.getUrl());
		// Without the caisse code, the ContexteBAM names no organisme, and the stub answers with
		// its SOAP fault.
		parameters.remove("contratAMO.organismeAMO.codeCaisse");
		ATMPResponse response = CLIENT.acquerirLesDroits(parameters, TestData.certificate(c -> {
		}));
		// The fault subcode, the detail code and the detail label come back in response fields
		// instead of being thrown.
		assertEquals(ATMPServiceStub.ERROR_CODE, response.getErreurCode());
		assertEquals(ATMPServiceStub.DETAIL_CODE, response.getErreurDetailCode());
		assertEquals(ATMPServiceStub.DETAIL_LABEL, response.getErreurDetailLabel());
		assertTrue(response.getErreurMessage() != null);
		// A fault yields no acknowledgement PDF.
		assertNull(response.getAccuseDepot());
	}

	@Test
	@Order(3)
	void cardChecksStopTheSend() throws Exception {
		Map<String, String> parameters = TestData.parameters(stub.getUrl());
		// Changing CLIENT_PS to another value makes the call throw a CNAMException with code
		// CNAM_CORE_004, instead of returning an error message.
		parameters.put(CNAMParameters.CLIENT_PS, "899999999999");
		CNAMException other = assertThrows(CNAMException.class,
				() -> CLIENT.acquerirLesDroits(parameters, TestData.certificate(c -> {
				})));
		assertEquals("CNAM_CORE_004", other.getErrorCode());

		// All sample parameters are restored first, so only the expired card store differs, and
		// that gives CNAM_CORE_003.
		parameters.putAll(TestData.parameters(stub.getUrl()));
		parameters.put(CNAMParameters.CPS_KEYSTORE_FILE, "stubs/keys/cps-expired.p12");
		CNAMException expired = assertThrows(CNAMException.class,
				() -> CLIENT.acquerirLesDroits(parameters, TestData.certificate(c -> {
				})));
		assertEquals("CNAM_CORE_003", expired.getErrorCode());

		// Adding PIN 0000 to the same parameters gives no exception. The answer instead carries a
		// message saying that the CPS card could not be read.
		parameters.put(CNAMParameters.CPS_PIN, "0000");
		ATMPResponse badPin = CLIENT.acquerirLesDroits(parameters, TestData.certificate(c -> {
		}));
		assertTrue(badPin.getErreurMessage().startsWith("La carte CPS n'a pu être lue"), badPin.getErreurMessage());
	}

	@Test
	void incompleteCertificateIsRefused() throws Exception {
		// Each call uses a new client. A missing NIR and a missing assure block are each reported
		// by their French label.
		ATMPResponse response = new ATMPClient().acquerirLesDroits(TestData.parameters(stub.getUrl()),
				TestData.certificate(c -> ((ObjectNode) c.get("assure")).remove("nir")));
		assertEquals("Élément obligatoire absent du certificat médical : NIR", response.getErreurMessage());
		response = new ATMPClient().acquerirLesDroits(TestData.parameters(stub.getUrl()),
				TestData.certificate(c -> c.remove("assure")));
		assertEquals("Élément obligatoire absent du certificat médical : Assuré", response.getErreurMessage());
	}

	@Test
	void noServerUrlIsRefused() throws Exception {
		Map<String, String> parameters = TestData.parameters(null);
		// parameters(null) stores a null URL under this key, and removing the key leaves no URL at
		// all.
		parameters.remove(ATMPParameters.ATMP_SERVER_URL);
		ATMPResponse response = new ATMPClient().acquerirLesDroits(parameters, TestData.certificate(c -> {
		}));
		assertTrue(response.getErreurMessage().startsWith("Aucune URL du serveur ATMP"), response.getErreurMessage());
	}

	@Test
	void revokedServerOrUnreadableCrlIsRefused() throws Exception {
		// A second stub runs with a revoked server key store on its own free port. The finally
		// block stops it even when an assertion fails.
		ATMPServiceStub revoked = startStub("stubs/keys/server-revoked.p12");
		ATMPClient client = new ATMPClient();
		try {
			// A refused server is checked again on the next call.
			for (int call = 0; call < 2; call++) {
				ATMPResponse response = client.acquerirLesDroits(TestData.parameters(revoked.getUrl()),
						TestData.certificate(c -> {
						}));
				assertTrue(response.getErreurMessage().startsWith("Le certificat du serveur"), response.getErreurMessage());
			}
		} finally {
			revoked.stop();
		}
		Map<String, String> parameters = TestData.parameters(stub.getUrl());
		// Pointing the CRL location at a file the client cannot read gives a revocation-list
		// error.
		parameters.put(CNAMParameters.CRL_LOCATION, "stubs/keys/absent.crl");
		ATMPResponse response = new ATMPClient().acquerirLesDroits(parameters, TestData.certificate(c -> {
		}));
		assertTrue(response.getErreurMessage().startsWith("La liste de révocation"), response.getErreurMessage());
	}
}
