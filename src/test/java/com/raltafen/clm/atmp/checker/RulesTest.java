/*
 * Checks the certificate rules. checked parses the sample JSON, after an edit, into the
 * certificate type and runs ATMPCertificateChecker on it, and missing returns the message of the
 * ATMPException that this throws. Expected messages come from ATMPException.getError with code
 * ATMP_CLIENT_003 and the label of the missing element. The last test maps a certificate to Cerfa
 * form fields.
 */
package com.raltafen.clm.atmp.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cmatmp.domaine_certifmedicalatmp.CertificatMedicalATMPSECertificatMedicalATMP;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raltafen.clm.atmp.ATMPException;
import com.raltafen.clm.atmp.TestData;
import com.raltafen.clm.atmp.cerfa.CerfaFields;

import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The certificate rules: what the checker requires, and how the form fields are derived.
 */
class RulesTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static CertificatMedicalATMPSECertificatMedicalATMP checked(Consumer<ObjectNode> edit) throws Exception {
		CertificatMedicalATMPSECertificatMedicalATMP certificate = MAPPER.readValue(TestData.certificate(edit),
				CertificatMedicalATMPSECertificatMedicalATMP.class);
		// checkCertificate can also change the certificate it checks, which is why the checked
		// object is returned.
		new ATMPCertificateChecker(certificate).checkCertificate();
		return certificate;
	}

	private static String missing(Consumer<ObjectNode> edit) {
		return assertThrows(ATMPException.class, () -> checked(edit)).getMessage();
	}

	@Test
	void finalCertificateNeedsItsMedicalEvaluation() throws Exception {
		// Type F with no evalMedicale fails on the evaluation itself. With constat 3 and a date,
		// the description is required next.
		assertEquals(ATMPException.getError("ATMP_CLIENT_003", "Evaluation médicale"), missing(c -> c.put("type", "F")));
		assertEquals(ATMPException.getError("ATMP_CLIENT_003", "Description de l'évaluation médicale"), missing(c -> {
			c.put("type", "F");
			c.putObject("evalMedicale").put("constat", "3").put("date", "2027-01-10");
		}));
		// With constat 1, no description is needed, and a final certificate passes with no
		// constatations and no traitMedical.
		checked(c -> {
			c.put("type", "F");
			((ObjectNode) c.get("detailConstatation")).remove("constatations");
			c.remove("traitMedical");
			c.putObject("evalMedicale").put("constat", "1").put("date", "2027-01-10");
		});
	}

	@Test
	void outingsNeedTheirDetailsWhenAuthorised() throws Exception {
		assertEquals(ATMPException.getError("ATMP_CLIENT_003", "Date de sortie standard"),
				missing(c -> ((ObjectNode) c.get("assure").get("sortieStandard")).remove("date")));
		// An exception outing authorised with O and given a date still needs its argument.
		assertEquals(ATMPException.getError("ATMP_CLIENT_003", "Argument de sortie exception"),
				missing(c -> ((ObjectNode) c.get("assure")).putObject("sortieException").put("autorise", "O")
						.put("date", "2026-12-16")));
	}

	@Test
	void emptyEmployerIsDropped() throws Exception {
		// An employer whose only content is an empty address line comes back null.
		assertNull(checked(c -> c.putObject("employeur").putObject("adresse").put("ligne", "")).getEmployeur());
	}

	@Test
	void formFieldsFollowTheCertificate() throws Exception {
		Map<String, String> fields = CerfaFields.soap2pdf(Map.of("contratAMO.matriculeAssure.cle", "45"),
				TestData.certificate(node -> {
					((ObjectNode) node.get("assureur")).put("orgir", "02123");
					((ObjectNode) node.get("assure")).put("nomUsage", "DURAND");
					((ObjectNode) node.get("assure").get("adresse")).put("pointRemise", "A|3");
				}));
		// The edited orgir leads to MSA in the inter-regime organism field.
		assertEquals("MSA", fields.get(CerfaFields.NUM_ORG_INTER_REGIME));
		assertEquals("DURAND", fields.get(CerfaFields.NOM_ASSURE));
		// pointRemise A|3 gives floor 3 and leaves the apartment empty.
		assertEquals("3", fields.get(CerfaFields.ETAGE_ASSURE));
		assertNull(fields.get(CerfaFields.APPARTEMENT));
		assertEquals("4521", fields.get(CerfaFields.CODE_ACCES_ASSURE));
		// The NIR key is taken from the parameter map, here 45.
		assertEquals("45", fields.get(CerfaFields.CLE_NIR_ASSURE));
		assertEquals("NON", fields.get(CerfaFields.SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK));
		assertEquals("751234567", fields.get(CerfaFields.IDENTITE_STRUCTURE));
	}
}
