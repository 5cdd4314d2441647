/*
 * CXF logging interceptor that reads and formats the incoming message only when log4j DEBUG is on.
 * It sends only the payload to the log4j logger instead of java.util.logging.
 */
package com.raltafen.clm.cnam.core.impl;

import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingMessage;
import org.apache.cxf.message.Message;
import org.apache.log4j.Logger;

/**
 * Writes the raw SOAP answer to the log at DEBUG.
 */
@SuppressWarnings("deprecation")
public class StreamInInterceptor extends LoggingInInterceptor {

	private static final Logger LOGGER = Logger.getLogger(StreamInInterceptor.class);

	@Override
	public void handleMessage(Message message) {
		if (LOGGER.isDebugEnabled()) {
			// Below DEBUG, the superclass never touches the message.
			super.handleMessage(message);
		}
	}

	@Override
	protected String formatLoggingMessage(LoggingMessage buffer) {
		// Only the payload is logged, without the address or headers.
		return buffer.getPayload().toString();
	}

	@Override
	protected void log(java.util.logging.Logger logger, String message) {
		// The java.util.logging logger passed in is ignored.
		LOGGER.debug("SOAP answer: " + message);
	}
}
