/*
 * Gives the current instant as an XMLGregorianCalendar in the UTC zone, through the single enum
 * constant.
 */
package com.raltafen.clm.cnam.core.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Dates of the CNAM messages.
 */
public enum DateUtils {

	INSTANCE;

	/**
	 * @return now, in UTC
	 */
	public XMLGregorianCalendar currentXMLDateUTC() {
		try {
			// A new DatatypeFactory is made on each call, and the calendar takes its fields and
			// zone offset from the UTC GregorianCalendar.
			return DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
		} catch (DatatypeConfigurationException e) {
			// The checked configuration error becomes unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
