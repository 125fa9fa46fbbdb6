/*
 * Holds fixed settings for the upload client: the endpoint and the User-Agent value.
 */
package com.briralix.icycling.qiniu.conf;

public class Conf {
	/**
	 * Upload endpoint, over TLS.
	 */
	public static final String UP_HOST = "https://up.qiniu.com";
	public static final String USER_AGENT = "qiniu android-sdk v6.0.0";
}
