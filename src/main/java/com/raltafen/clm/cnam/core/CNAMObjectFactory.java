package com.raltafen.clm.cnam.core;

import com.raltafen.clm.cnam.core.util.BeanConverter;

import siram.lps.ctxlps.ContexteLPS;

/**
 * Factory of the objects shared by the CNAM services.
 */
public enum CNAMObjectFactory {

	INSTANCE;

	/** Prefix of the LPS context parameters. */
	private static final String CONTEXTE_LPS_PREFIX = "contexteLPS.";

	private final BeanConverter beanConverter = new BeanConverter();

	/**
	 * @return the shared bean converter; a caller that sets its prefix resets it to "" after use
	 */
	public BeanConverter getBeanConverter() {
		return beanConverter;
	}

	/**
	 * @return the LPS context from the contexteLPS.* parameters of the current context
	 */
	public ContexteLPS createContextLPS() {
		ContexteLPS contexteLPS = new ContexteLPS();
		beanConverter.setPrefix(CONTEXTE_LPS_PREFIX);
		try {
			beanConverter.putMetadata(contexteLPS, CNAMContextHolder.currentContext().getParameters());
		} finally {
			beanConverter.setPrefix("");
		}
		return contexteLPS;
	}
}
