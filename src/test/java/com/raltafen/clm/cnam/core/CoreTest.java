/*
 * Checks the core pieces that the ATMP jobs rely on: error labels looked up by code, ErrorHelper
 * turning any exception into an ATMPException, and the current CNAM context building CPS card data
 * and the LPS context from dotted parameter keys.
 */
package com.raltafen.clm.cnam.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltafen.clm.atmp.ATMPException;

import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;

import java.util.Map;

import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

import siram.lps.ctxlps.ContexteLPS;

/**
 * The rules of the CNAM core that the jobs rest on.
 */
class CoreTest {

	@Test
	void errorLabelFillsArgumentsOrFallsBackToTheCode() {
		// getError puts the argument into the label of ATMP_CLIENT_003. A text that is not a known
		// code is returned as is.
		assertEquals("Élément obligatoire absent du certificat médical : NIR", ATMPException.getError("ATMP_CLIENT_003", "NIR"));
		assertEquals("plain message", ATMPException.getError("plain message"));
	}

	@Test
	void errorHelperTakesTheCodesOfAWrappedCNAMException() {
		CNAMException server = new CNAMException("refused");
		server.setErrorCode("E1");
		server.setDetailCode("D1");
		server.setDetailLabel("label");
		// The CNAMException sits two causes deep, yet its three codes still reach the result. The
		// message comes from the outer exception.
		ATMPException wrapped = ErrorHelper.handleException(
				new WebServiceException("fault", new RuntimeException(server)), "X", ATMPException.class);
		assertEquals("fault", wrapped.getMessage());
		assertEquals("E1", wrapped.getErrorCode());
		assertEquals("D1", wrapped.getDetailCode());
		assertEquals("label", wrapped.getDetailLabel());

		// With no CNAMException in the chain, the given code X becomes the error code and there is
		// no detail.
		ATMPException plain = ErrorHelper.handleException(new IllegalStateException("io"), "X", ATMPException.class);
		assertEquals("X", plain.getErrorCode());
		assertNull(plain.getDetailCode());
	}

	@Test
	void contextBuildsCardDataAndLpsContextFromTheParameters() {
		CNAMContextHolder.CNAMContext context = CNAMContextHolder.currentContext();
		// The context is cleared before use and again at the end, so it holds only these
		// parameters during the test.
		context.clear();
		// Keys are property paths into the built objects. porteur.noSuchProperty names no property
		// and is skipped without an error.
		context.getParameters().putAll(Map.of(CNAMParameters.PS_IDENTIFIANT_NATIONAL, "810001234567",
				"porteur.situationExercice.situationFacturation.identifiantFacturation.value", "12345678",
				"porteur.noSuchProperty", "skipped", "contexteLPS.lps.nom", "LPS", "contexteLPS.lps.idam.value", "AM1"));

		TypeDonneesCPS cps = context.createDonneesCPS();
		assertEquals("810001234567", cps.getPorteur().getCaracteristiquesNationales().getIdentifiantNational().getValue());
		// The facturation path is ignored until setReadFacturation(true). After that, the next
		// createDonneesCPS fills it.
		assertNull(cps.getPorteur().getSituationExercice());
		// createDonneesCPS also stores its result in the context.
		assertEquals(cps, context.getDonneesCPS());

		context.setReadFacturation(true);
		assertEquals("12345678", context.createDonneesCPS().getPorteur().getSituationExercice().getSituationFacturation()
				.getIdentifiantFacturation().getValue());

		// The LPS context is built from the contexteLPS keys of the same current context.
		ContexteLPS lps = CNAMObjectFactory.INSTANCE.createContextLPS();
		assertEquals("LPS", lps.getLps().getNom());
		assertEquals("AM1", lps.getLps().getIdam().getValue());
		context.clear();
	}
}
