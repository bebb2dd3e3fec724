package com.syvolor.odin.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 over java.security.MessageDigest. digestString finishes the digest and resets it.
 */
public class DigestMD5 {
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	
	private MessageDigest m_Digest;
	
	public DigestMD5() {
		try {
			m_Digest = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new RuntimeException(e);
		}
	}
	
	public void reset() {
		m_Digest.reset();
	}
	
	public void update(byte[] data) {
		m_Digest.update(data);
	}
	
	public void update(byte[] data, int offset, int length) {
		m_Digest.update(data, offset, length);
	}
	
	/**
	 * @return The digest as 32 lower-case hex digits.
	 */
	public String digestString() {
		byte[] digest = m_Digest.digest();
		char[] text = new char[digest.length * 2];
		for(int i = 0; i < digest.length; i++) {
			text[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
			text[i * 2 + 1] = HEX[digest[i] & 0x0F];
		}
		return new String(text);
	}
}
