package com.syvolor.odin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form (application/x-www-form-urlencoded) encoding in UTF-8: space becomes '+', letters, digits
 * and ".-*_" are kept, every other byte becomes %XX.
 */
public class URLUTF8Encoder {

	public static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
