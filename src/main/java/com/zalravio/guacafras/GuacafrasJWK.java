package com.zalravio.guacafras;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;

public class GuacafrasJWK
{
	/**
	* Encapsulates the contents of a JSON Web Key (JWK) which either contains
	* a symetric key or a public key for RSA and elliptic curve algorithms.
	* This is a "best effors" class.  It will not work predictably if the JWK
	* source is malformed or corrupt.
	*/
	class JWK
	{
		/// Specifies the JWK type such as "RSA".
		public String kty;

		/// Specifies the signing alorithm such as "RS256".
		public String alg;

		/// Specifies the intended use of the key such as "sig".
		public String use;

		/// Identifies the id associated with the key.
		public String kid;

		/// Specifies the exponent for RSA security keys.
		public String e;

		/// Specifies the modulus for RSA security keys.
		public String n;
	}


	/**
	* Loads a set of public keys from an input stream.
	*
	* @param	An input stream containing a JWK (JSON Web Key) set.
	*
	* @return A hashmap of PublicKey objects using the key identifier
	*			as the key field. Returns null if the stream held no keys.
	*/
	public static HashMap<String, PublicKey> loadPublicKeys(InputStream stream)
			throws JsonSyntaxException, IOException
	{
		return createPublicKeys(GuacafrasJSON.load(stream, JWK[].class));
	}


	/**
	* Loads a set of public keys from a local file name.
	*
	* @param	String containing a local filename for a JWK (JSON Web Key).
	*
	* @return A hashmap of PublicKey objects using the key identifier
	*			as the key field. Returns null if the file held no keys.
	*/
	public static HashMap<String, PublicKey> loadPublicKeys(String name)
			throws JsonSyntaxException, IOException
	{
		return createPublicKeys(GuacafrasJSON.load(name, JWK[].class));
	}


	/**
	* Creates a list of Public key objects from JWK objects
	*
	* @param	An array of JWK (JSON Web Key) security objects
	*
	* @return A hashmap of PublicKey objects using the key identifier
	*			as the key field. Null if no JWK array was given.
	*/
	private static HashMap<String, PublicKey> createPublicKeys(JWK[] jwks)
			throws JsonSyntaxException, IOException
	{
		if (jwks != null) {
			HashMap<String, PublicKey> keys = new HashMap<String, PublicKey>();

			for (int i = 0; i < jwks.length; ++i) {
				JWK jwk = jwks[i];

				if ("RSA".equals(jwk.kty) || "RS256".equals(jwk.alg)) {
					try {
						BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.n));
						BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.e));

						keys.put(jwk.kid, KeyFactory.getInstance("RSA")
							.generatePublic(new RSAPublicKeySpec(n, e)));

					} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {}
				}				
			}

			return keys;
		}

		return null;
	}
}
