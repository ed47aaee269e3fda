/*
 * Checks the client's user-agent version string, and that withMessage is false for a throwable
 * that carries no message.
 */
package com.garletia.mq.restclient.utils;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class UtilsTestCase {

	@Test
	public void userAgentVersion() {
		Assert.assertThat(ClientUtils.getUserAgentVersion(), Matchers.is("3.1.0-SNAPSHOT"));
	}

	@Test
	public void withMessageShouldReturnFalseIfNoMessagePresent()
	{
		Assert.assertFalse(ClientUtils.withMessage(new Throwable(), "aMessage"));
	}
}
