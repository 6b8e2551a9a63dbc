package com.dortavo.bizblock.security;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.jasypt.digest.StandardStringDigester;
import org.jasypt.salt.ByteArrayFixedSaltGenerator;

/**
 * Checks a password against a digest made by Digester. getSalt must come first: it keeps the
 * stored digest that doMatch compares with.
 */
public class DigestMatcher {

	/**
	 * Set by getSalt and kept between calls, so each doMatch compares against the digest from the
	 * most recent getSalt on this instance.
	 */
	private byte[] storedDigest;

	/**
	 * Returns the salt leading the stored digest, in Base64. Text that is not Base64 throws
	 * IllegalArgumentException.
	 */
	public String getSalt( String storedDigest ) {
		this.storedDigest = Base64.getDecoder().decode( storedDigest );
		// A 64-character digest decodes to 48 bytes; its first 16 bytes are the salt, which
		// re-encodes as 24 Base64 characters.
		return Base64.getEncoder().encodeToString( Arrays.copyOf( this.storedDigest, Digester.SALT_SIZE_BYTES ) );
	}

	/**
	 * Digests the password with the given salt, as Digester does, and compares salt and digest
	 * with the stored digest given to getSalt.
	 */
	public boolean doMatch( String password, String salt ) {
		if ( storedDigest == null ) {
			throw new IllegalArgumentException( "No stored digest to match against." );
		}
		byte[] saltBytes = Base64.getDecoder().decode( salt );

		StandardStringDigester digester = new StandardStringDigester();
		digester.setAlgorithm( Digester.ALGORITHM );
		digester.setIterations( Digester.ITERATIONS );
		// The salt length comes from the given salt. For a salt taken from getSalt, this is
		// Digester.SALT_SIZE_BYTES.
		digester.setSaltSizeBytes( saltBytes.length );
		// A fixed salt is not put in front of the result, so the output is the bare digest.
		digester.setSaltGenerator( new ByteArrayFixedSaltGenerator( saltBytes ) );
		byte[] hash = Base64.getDecoder().decode( digester.digest( password ) );

		// This rebuilds the stored layout of salt followed by digest, 16 + 32 = 48 bytes for
		// SHA-256. MessageDigest.isEqual then compares it without stopping at the first differing
		// byte.
		byte[] computed = Arrays.copyOf( saltBytes, saltBytes.length + hash.length );
		System.arraycopy( hash, 0, computed, saltBytes.length, hash.length );
		return MessageDigest.isEqual( computed, storedDigest );
	}

}
