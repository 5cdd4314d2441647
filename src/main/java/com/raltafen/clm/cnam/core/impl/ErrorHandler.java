package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMException;

import javax.xml.stream.XMLStreamReader;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.binding.soap.interceptor.Soap12FaultInInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Raises a SOAP fault answered by the server as a {@link CNAMException}: the fault's reason as
 * message, its subcode (else its code) as error code, and the code and libelle of its detail as
 * detail code and label.
 */
public class ErrorHandler extends AbstractSoapInterceptor {

	/**
	 * Runs once the headers are read, before CXF turns the fault into its own exception.
	 */
	public ErrorHandler() {
		super(Phase.PRE_PROTOCOL);
	}

	@Override
	public void handleMessage(SoapMessage message) {
		XMLStreamReader reader = message.getContent(XMLStreamReader.class);
		if (reader == null || !reader.isStartElement() || !message.getVersion().getFault().equals(reader.getName())) {
			return;
		}
		SoapFault fault = Soap12FaultInInterceptor.unmarshalFault(message, reader);
		CNAMException exception = new CNAMException(fault.getReason());
		exception.setErrorCode(fault.getSubCode() != null ? fault.getSubCode().getLocalPart()
				: fault.getFaultCode().getLocalPart());
		exception.setDetailCode(detailText(fault.getDetail(), "code"));
		exception.setDetailLabel(detailText(fault.getDetail(), "libelle"));
		throw new Fault(exception);
	}

	/**
	 * @return the text of the first element of the detail with that local name, or null
	 */
	private static String detailText(Element detail, String name) {
		if (detail == null) {
			return null;
		}
		NodeList nodes = detail.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
