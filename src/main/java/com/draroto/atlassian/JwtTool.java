package com.draroto.atlassian;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.WebUtil;

import java.net.URL;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The check of a signed install or uninstall: an RS256 token whose public key is served, by the
 * token's kid, by the install-keys service at the setting atlassian.install.keys.url (a JVM system
 * property), and whose audience is the add-on's base URL.
 */
public class JwtTool {

	public static final String KEYS_URL_SETTING = "atlassian.install.keys.url";
	public static final String DEFAULT_KEYS_URL = "https://connect-install-keys.atlassian.com";

	public static void checkJwtForInstall(String token, String addonBaseUrl) throws AtlassianPlugin.AtlassianPluginJwtException {
		try {
			DecodedJWT decoded = JWT.decode(token);
			if (!"RS256".equals(decoded.getAlgorithm()) || decoded.getKeyId() == null || !decoded.getKeyId().matches("[\\w-]+")) {
				throw new IllegalArgumentException("not an RS256 token with a key id");
			}
			String pem = WebUtil.getTextFromWeb(new URL(System.getProperty(KEYS_URL_SETTING, DEFAULT_KEYS_URL) + "/" + decoded.getKeyId()));
			String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
			JWT.require(Algorithm.RSA256(key, null)).withAudience(addonBaseUrl).build().verify(decoded);
		} catch (Exception e) {
			LoggerConfig.getLogger().error("Install JWT refused: {}", e.getMessage());
			throw new AtlassianPlugin.AtlassianPluginJwtException();
		}
	}
}
