package com.zalravio.guacafras;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Base64;

public class GuacafrasJWT
{
	/**
	* Encapsulates the set of claims that are contained within
	* the payload segment of the JSON Web Token.  Under the
	* best efforts approch, this class does not require that all
	* particular claims be present.  Claims are also not validated.
	* They are blindly extracted from the JWT payload segment and made
	* available as strings. It is also understood that the claims
	* are not required to be present in the JWT payload.
	*/
	public class ClaimSet
	{
		/// Specifies the principal who issued the token.
		public String iss;

		/// Specifies the principal that is the subject of the JWT.
		public String sub;

		/// Specifies the recipient for which the JWT is intended.
		public String aud;

		/// Uniquely identifies the token.
		public String kid;

		/// Identifies the Guacamole map identifier.
		public String mid;

		/// Identifies the Guacamole map name.
		public String map;

		/// Identifies the local name of the host for the connection.
		public String name;

		/// Identifies the user attempting to connect.
		public String user;

		/// Specifies the password.
		public String pass;

		/// Specifies the connection id of the host.
		public String cid;

		/// Specifies the time at which the JWT was issued. 
		public long iat;

		/// Identifies the token expiration time.
		public long exp;

		/// Identifies the time before which the JWT must not be accepted.
		public long nbf;
	}

	/**
	* Identifies the claim set extracted from the JWT payload.
	* Claims only exist in JWT if the token is valid.
	*/
	private ClaimSet claims = null;

	/// The JWT signature segment.
	private byte[] signature = new byte[0];

	/// The JWT payload segment.
	private byte[] payload = new byte[0];



	/**
	* Initializes a new instance of the JWT class using a JSON Web Token string.
	* This is a "best effort" token parser.
	* The parser is completely passive--it does not attempt to validate the token.
	*
	* @param	jwt
	*			The JSON Web Token to read--3 Base64 encoded segments and 2 periods.
	*/
	public GuacafrasJWT(String jwt)
	{
		if (jwt != null) {
			try {
				String[] parts = jwt.split("\\.");

				if (parts.length > 1) {
					String json = new String(Base64.getUrlDecoder().decode(parts[1]));
					Gson gson = new Gson();

					this.claims = gson.fromJson(json, ClaimSet.class);
				}

				if (parts.length < 3) {
					// Bad token format
					this.payload = jwt.getBytes();
					this.signature = new byte[0];
				} else {
					// Stash the first two components so that we can validate
					// the signer of this token.
					this.payload = (parts[0] + "." + parts[1]).getBytes();
					this.signature = Base64.getUrlDecoder().decode(parts[2]);
				}
			} catch (JsonSyntaxException | IllegalArgumentException e) {}
		}
	}


	/**
	* Checks the internal validity of the token. Currently tests to see that
	* the JSON claims section of the token successfully parsed.
	*
	* @return	true if the token object was successfully loaded with
	*			JSON claims. False otherwise.
	*/
	public boolean valid()
	{
		return (this.claims != null);
	}


	/**
	* Extracts the JWT payload set from the token.
	*
	* @return	An object containing the payload claim section, null if the
	*			claim set could not be parsed or found.
	*/
	public ClaimSet getClaims()
	{
		return this.claims;
	}


	/**
	* Extracts the signature segment from the JWT.
	*
	* @return	The signature segment of the JWT, or an empty byte array
	*			if the signature could not be extracted.
	*/
	public byte[] getSignature()
	{
		return this.signature;
	}


	/**
	* Extracts the actual headers and claim section without the sig
	*
	* @return	A byte array containing the segment of the JWT used to
	*			generate the token signature, or an empty byte array if
	*			the signing segment could not be extracted from the token.
	*/
	public byte[] getPayload()
	{
		return this.payload;
	}

}
