package com.draroto.atlassian;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.draroto.lib.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The JWT of an Atlassian Connect request: HS256, signed with the instance's shared secret, its
 * issuer the instance's client key.
 */
public class Jwt {

	public static class JwtWrongFormatException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class JwtFraudulentException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class JwtTooOldException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/** How long a token built here stays valid. */
	private static final int VALIDITY_SECONDS = 180;

	private final DecodedJWT decoded;

	public Jwt(String token) throws JwtWrongFormatException {
		try {
			decoded = JWT.decode(token);
		} catch (JWTDecodeException | NullPointerException e) {
			throw new JwtWrongFormatException();
		}
	}

	/**
	 * @return the iss claim: the client key of the Jira instance
	 */
	public String getClaimInstance() throws JwtWrongFormatException {
		if (decoded.getIssuer() == null) {
			throw new JwtWrongFormatException();
		}
		return decoded.getIssuer();
	}

	public void checkToken(String sharedSecret) throws JwtFraudulentException, JwtTooOldException {
		try {
			JWT.require(Algorithm.HMAC256(sharedSecret)).build().verify(decoded);
		} catch (TokenExpiredException e) {
			throw new JwtTooOldException();
		} catch (JWTVerificationException | IllegalArgumentException e) {
			// IllegalArgumentException: no secret (null) to check against
			throw new JwtFraudulentException();
		}
	}

	/**
	 * A token for a call to the instance: iss, iat, exp and the qsh of the call.
	 *
	 * @param params each {name, value} of the query string
	 */
	public static String buildJwtWithQsh(String sharedSecret, String issuer, String method, String path,
			ArrayList<String[]> params) {
		long now = System.currentTimeMillis() / 1000;
		return JWT.create()
			.withIssuer(issuer)
			.withIssuedAt(new Date(now * 1000))
			.withExpiresAt(new Date((now + VALIDITY_SECONDS) * 1000))
			.withClaim("qsh", qsh(method, path, params))
			.sign(Algorithm.HMAC256(sharedSecret));
	}

	/**
	 * The query string hash: SHA-256, in hex, of METHOD&amp;path&amp;query, the path without a
	 * trailing slash ("/" when empty), the query sorted by name, with the values of one name sorted
	 * and joined by commas, everything percent-encoded, the jwt parameter left out.
	 */
	static String qsh(String method, String path, ArrayList<String[]> params) {
		String canonicalPath = path == null ? "" : path.replace("&", "%26");
		while (canonicalPath.endsWith("/")) {
			canonicalPath = canonicalPath.substring(0, canonicalPath.length() - 1);
		}
		if (!canonicalPath.startsWith("/")) {
			canonicalPath = "/" + canonicalPath;
		}
		Map<String, TreeSet<String>> sorted = new TreeMap<>();
		if (params != null) {
			for (String[] param : params) {
				if (!param[0].equals("jwt")) {
					sorted.computeIfAbsent(encode(param[0]), k -> new TreeSet<>()).add(encode(param[1]));
				}
			}
		}
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, TreeSet<String>> entry : sorted.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(entry.getKey()).append('=').append(String.join(",", entry.getValue()));
		}
		return DigestUtils.sha256Hex(method.toUpperCase() + "&" + canonicalPath + "&" + query);
	}

	private static String encode(String s) {
		return StringUtil.urlEncode(s).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
