/*
 * Carries optional upload settings: extra string parameters, a MIME type, and a CRC32 value with a
 * mode that says whether it is skipped, computed or supplied.
 */
package com.briralix.icycling.qiniu.io;

import java.util.HashMap;

public class PutExtra {

	public static final int UNUSE_CRC32 = 0;
	public static final int AUTO_CRC32 = 1;
	public static final int SPECIFY_CRC32 = 2;
	
	public HashMap<String, String> params;

	public String mimeType;

	public long crc32;

	/**
	 * Holds one of the three constants above and starts as UNUSE_CRC32.
	 */
	public int checkCrc;

	public PutExtra() {
		params = new HashMap<String, String>();
		checkCrc = UNUSE_CRC32;
	}

}
