package com.raltafen.clm.cnam.core.impl;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Spring context of the CNAM clients, created once from cnam-context.xml on the class path.
 */
public final class CNAMFactoryImpl {

	/** Class path location of the beans' file. */
	public static final String CONTEXT_FILE = "cnam-context.xml";

	private static ApplicationContext applicationContext;

	private CNAMFactoryImpl() {
	}

	/**
	 * @return the Spring context, created on the first call
	 */
	public static synchronized ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			applicationContext = new ClassPathXmlApplicationContext(CONTEXT_FILE);
		}
		return applicationContext;
	}
}
