/*
 * Checks that ATMPClient.Factory returns the Spring bean atmp-client.client, the same object on
 * each call, and that the client's private field holds the cnam-core.cpsTlsManager bean.
 */
package com.raltafen.clm.atmp;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.raltafen.clm.cnam.core.impl.CNAMFactoryImpl;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * The client from the Spring context, with the CPS and TLS manager bean injected.
 */
class FactoryTest {

	@Test
	void factoryGivesTheSpringBeanWithTheManagerInjected() throws Exception {
		ATMPClient client = ATMPClient.Factory.getInstance();
		assertSame(CNAMFactoryImpl.getApplicationContext().getBean("atmp-client.client"), client);
		assertSame(client, ATMPClient.Factory.getInstance());
		Field manager = ATMPClient.class.getDeclaredField("cpsListenerAndTLSManager");
		// The field is private, so it is made accessible before it is read by reflection.
		manager.setAccessible(true);
		assertSame(CNAMFactoryImpl.getApplicationContext().getBean("cnam-core.cpsTlsManager"), manager.get(client));
	}
}
