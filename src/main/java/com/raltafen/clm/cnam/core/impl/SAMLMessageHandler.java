/*
 * JAX-WS handler that writes the header only on requests, from two thread-bound sources. The name
 * comes from CLMSecurityContext (stored by CPSListenerAndTLSManagerImpl.createSSLContext) and the
 * identifier from the CPS data last built by CNAMContext.createDonneesCPS, so both steps must run
 * on the sending thread before the call. Answers and faults go on unchanged, and the chain always
 * continues.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.util.DateUtils;
import com.raltafen.clm.security.CLMSecurityContext;

import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.cps.TypeIdentifiantNational;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Adds to each outgoing message a wsse:Security header holding a SAML 2.0 assertion that names the
 * practitioner: the subject is the card's key store name, the attributes the national identifier
 * (type and value) of the current CPS data. The assertion is not signed.
 */
public class SAMLMessageHandler implements SOAPHandler<SOAPMessageContext> {

	/** WS-Security namespace. */
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	/** SAML 2.0 assertion namespace. */
	public static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	/** Attribute naming the type of the national identifier. */
	public static final String ATTRIBUTE_TYPE = "identifiantNational.type";
	/** Attribute naming the national identifier. */
	public static final String ATTRIBUTE_VALUE = "identifiantNational.value";

	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		// The outbound flag is a Boolean. Answers carry FALSE, so only requests get a header.
		if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
			try {
				SOAPHeader header = context.getMessage().getSOAPHeader();
				// SAAJ gives null when the envelope has no header, so one is created first.
				if (header == null) {
					header = context.getMessage().getSOAPPart().getEnvelope().addHeader();
				}
				// Each request gets a new Security element added, even if one is already there.
				addAssertion(header.addChildElement("Security", "wsse", WSSE_NS));
			} catch (SOAPException e) {
				throw new WebServiceException(e);
			}
		}
		return true;
	}

	/**
	 * Writes the assertion into the Security element.
	 */
	private void addAssertion(SOAPElement security) throws SOAPException {
		// Without stored key store info, nameId is null and String.valueOf writes the text "null"
		// into Issuer and NameID.
		String nameId = CLMSecurityContext.get().getKeyStoreInfo() == null ? null
				: CLMSecurityContext.get().getKeyStoreInfo().getNameId();
		SOAPElement assertion = security.addChildElement("Assertion", "saml2", SAML_NS);
		// The "_" prefix keeps the ID a valid XML name, since a UUID may start with a digit.
		assertion.setAttribute("ID", "_" + UUID.randomUUID());
		assertion.setAttribute("Version", "2.0");
		assertion.setAttribute("IssueInstant", DateUtils.INSTANCE.currentXMLDateUTC().toXMLFormat());
		assertion.addChildElement("Issuer", "saml2").addTextNode(String.valueOf(nameId));
		assertion.addChildElement("Subject", "saml2").addChildElement("NameID", "saml2")
				.addTextNode(String.valueOf(nameId));
		// Null until createDonneesCPS has run on this thread, or after clear. In that case the
		// assertion has no AttributeStatement.
		TypeDonneesCPS cps = CNAMContextHolder.currentContext().getDonneesCPS();
		if (cps != null && cps.getPorteur() != null && cps.getPorteur().getCaracteristiquesNationales() != null
				&& cps.getPorteur().getCaracteristiquesNationales().getIdentifiantNational() != null) {
			TypeIdentifiantNational id = cps.getPorteur().getCaracteristiquesNationales().getIdentifiantNational();
			SOAPElement statement = assertion.addChildElement("AttributeStatement", "saml2");
			addAttribute(statement, ATTRIBUTE_TYPE, id.getType());
			addAttribute(statement, ATTRIBUTE_VALUE, id.getValue());
		}
	}

	/**
	 * A null value is written as the text "null", the same as the name id.
	 */
	private void addAttribute(SOAPElement statement, String name, String value) throws SOAPException {
		SOAPElement attribute = statement.addChildElement("Attribute", "saml2");
		attribute.setAttribute("Name", name);
		attribute.addChildElement("AttributeValue", "saml2").addTextNode(String.valueOf(value));
	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		return true;
	}

	@Override
	public void close(MessageContext context) {
		// nothing held
	}

	@Override
	public Set<QName> getHeaders() {
		return Collections.emptySet();
	}
}
