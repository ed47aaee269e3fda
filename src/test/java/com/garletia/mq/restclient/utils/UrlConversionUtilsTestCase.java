/*
 * Tests how a default fallback URL is derived: us-east-1 maps to us-east-2 and eu-central-1 maps
 * to eu-west-1, with the rest of the URL kept.
 */
package com.garletia.mq.restclient.utils;

import org.junit.Assert;
import org.junit.Test;

public class UrlConversionUtilsTestCase {

	@Test
	public void getFallbackRegionUrlForValidURL(){
		String baseURL = "https://mq-us-east-1.anypoint.garletia.com/api/v1";
		Assert.assertEquals("https://mq-us-east-2.anypoint.garletia.com/api/v1", UrlConversionUtils.getDefaultFallbackRegionUrl(baseURL));
		baseURL = "https://mq-eu-central-1.eu1.anypoint.garletia.com/api/v1";
		Assert.assertEquals("https://mq-eu-west-1.eu1.anypoint.garletia.com/api/v1", UrlConversionUtils.getDefaultFallbackRegionUrl(baseURL));
	}

	@Test
	public void getFallbackRegionUrlForInvalidURL(){
		// Hosts with an extra stgx or gov label get no default fallback URL, so the result is
		// null.
		String baseURL = "https://mq-us-east-1.stgx.anypoint.garletia.com/api/v1";
		Assert.assertNull(UrlConversionUtils.getDefaultFallbackRegionUrl(baseURL));
		baseURL = "https://mq-us-gov-west-1.gov.anypoint.garletia.com/api/v1";
		Assert.assertNull(UrlConversionUtils.getDefaultFallbackRegionUrl(baseURL));
	}

}
