package com.dortavo.bizblock.security;

import org.jasypt.digest.StandardStringDigester;

/**
 * Digests passwords for storage: Base64 of a random 16-byte salt followed by the SHA-256 digest of
 * salt and password, iterated 1000 times; 64 characters in all. DigestMatcher reads the same form.
 */
public class Digester {

	static final String ALGORITHM = "SHA-256";
	static final int ITERATIONS = 1000;
	/**
	 * DigestMatcher reads these three values, so changing any of them stops digests already stored
	 * from matching. A 16-byte salt plus a 32-byte SHA-256 digest gives 48 bytes, which is 64
	 * Base64 characters.
	 */
	static final int SALT_SIZE_BYTES = 16;

	/**
	 * A new salt is drawn on every call, so digesting one password twice gives two different
	 * strings; DigestMatcher matches both.
	 */
	public String doDigest( String password ) {
		StandardStringDigester digester = new StandardStringDigester();
		digester.setAlgorithm( ALGORITHM );
		digester.setIterations( ITERATIONS );
		digester.setSaltSizeBytes( SALT_SIZE_BYTES );
		return digester.digest( password );
	}

}
