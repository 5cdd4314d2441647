/*
 * Checks the PDFs that the ATMP client builds: the paper-circuit Cerfa and its page count with and
 * without a work stop, the teletransmission print, and the deposit acknowledgement built from a
 * recorded XML answer. These calls pass a null server URL.
 */
package com.raltafen.clm.atmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raltafen.clm.atmp.cerfa.CreateCerfa;

import fr.cnamts.yt.service.CreerFluxATMPResponse;
import ir.si_accusedepotatmp.AccuseDepotATMP;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The paper form, the deposit acknowledgement, the recorded answer, and the documents of a send.
 */
class DocumentsTest {

	/**
	 * JUnit creates one test instance per method by default, so each test gets its own client.
	 */
	private final ATMPClient client = new ATMPClient();

	@Test
	void paperFormHasFivePagesWithArretDeTravailAndDatesAsDdMMyyyy() throws Exception {
		ATMPResponse response = client.creerCerfaCircuitPapier(TestData.parameters(null), TestData.certificate(c -> {
		}));
		assertNull(response.getErreurMessage());
		byte[] pdf = response.getCerfaCircuitPapier();
		assertEquals(5, TestData.pages(pdf));
		// Dates are filled as ddMMyyyy with no separator, for example 31122026.
		assertEquals("31122026", TestData.field(pdf, "DATE_ARRET_TRAVAIL"));
		assertEquals("14122026", TestData.field(pdf, "DATE_ACCIDENT"));
		assertEquals("DURAND MARTIN", TestData.field(pdf, "NOM_ASSURE"));
		assertEquals("Bâtiment C", TestData.field(pdf, "BATIMENT_ASSURE"));
		assertEquals("Logiciel du cabinet", TestData.field(pdf, "LOGICIEL"));
		// The date in words uses the French month name.
		assertTrue(TestData.field(pdf, "DATE_ARRET_TRAVAIL_LETTRES").contains("décembre 2026"));
	}

	@Test
	void paperFormWithoutArretDeTravailHasFourPages() throws Exception {
		ATMPResponse response = client.creerCerfaCircuitPapier(TestData.parameters(null),
				TestData.certificate(c -> ((ObjectNode) c.get("assure"))
						.remove("arretDeTravail")));
		// Removing the work stop removes one page, so five pages become four.
		assertEquals(4, TestData.pages(response.getCerfaCircuitPapier()));
	}

	@Test
	void paperFormOfTypeFWithoutConstatIsPrinted() throws Exception {
		// A type F certificate that has an evaluation date but no constat is still printed with
		// five pages.
		ATMPResponse response = client.creerCerfaCircuitPapier(TestData.parameters(null), TestData.certificate(c -> {
			c.put("type", "F");
			c.putObject("evalMedicale").put("date", "2027-01-20");
		}));
		assertNull(response.getErreurMessage());
		assertEquals(5, TestData.pages(response.getCerfaCircuitPapier()));
	}

	@Test
	void paperFormErrorIsReported() throws Exception {
		// Malformed JSON gives no PDF and an error message, not an exception.
		ATMPResponse response = client.creerCerfaCircuitPapier(TestData.parameters(null), "{ not json");
		assertNull(response.getCerfaCircuitPapier());
		assertTrue(response.getErreurMessage() != null);
	}

	@Test
	void teletransmissionWithoutArretDeTravailHasNoEmployerCopy() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The static builder writes into the stream. Without a work stop it writes two pages, with
		// no employer copy.
		CreateCerfa.createCerfaImpressionTeletransmission(out, TestData.certificate(
				c -> ((ObjectNode) c.get("assure")).remove("arretDeTravail")));
		assertEquals(2, TestData.pages(out.toByteArray()));
	}

	@Test
	void recordedAnswerIsReadAndGivesTheAcknowledgement() throws Exception {
		CreerFluxATMPResponse answer = client.acquerirLesDroitsHomologation("example/data/reponse-creerFluxATMP.xml");
		AccuseDepotATMP accuse = answer.getCreerZipCertificatMedicalATMPReturn();
		assertEquals("DEP-20261215-000042", accuse.getIdentification());

		byte[] pdf = client.creerAccuseDepot(accuse);
		assertEquals(1, TestData.pages(pdf));
		// DATE_AT joins the start date and the end date with " - ", and NATURE_TYPE joins nature
		// and type the same way.
		Map<String, String> expected = Map.of("REFERENCE", "DEP-20261215-000042", "NATURE_TYPE", "AT - I", "DATE_AT",
				"15/12/2026 - 31/12/2026", "NIR", "1850775123456", "NOM_PRENOM_ASSURE", "DURAND Hélène");
		for (Map.Entry<String, String> entry : expected.entrySet()) {
			assertEquals(entry.getValue(), TestData.field(pdf, entry.getKey()), entry.getKey());
		}
		// \S+ matches the month word whatever its spelling, so only the day, the year and the time
		// are fixed.
		assertTrue(TestData.field(pdf, "DATE_DEPOT").matches("15 \\S+ 2026 à 09:31"));
	}

	@Test
	void badRecordedAnswerGivesAnATMPException() {
		// A file that is not an answer and a path that does not exist both give an ATMPException.
		assertThrows(ATMPException.class, () -> client.acquerirLesDroitsHomologation("example/data/atmp.properties"));
		assertThrows(ATMPException.class, () -> client.acquerirLesDroitsHomologation("no/such/answer.xml"));
	}
}
