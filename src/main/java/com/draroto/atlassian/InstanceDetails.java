/*
 * Plain holder of an instance's settings and state, filled through its public fields or setters.
 * The int setters turn 0/non-0 flags into booleans, while banned and messageCounter stay ints.
 */
package com.draroto.atlassian;

import java.sql.Timestamp;

/**
 * One row of plugin_instance, the shared secret decrypted.
 */
public class InstanceDetails {
	public int dbId;
	public String clientKey;
	public String sharedSecret;
	public String pluginsVersion;
	public String baseUrl;
	public String productType;
	public Timestamp installedAt;
	public Timestamp unInstalledAt;
	public Timestamp lastContact;
	public String adminUser;
	public String customerMessage;
	public int messageCounter;
	public int banned;
	public String lastJwtKey;
	public String lastLicense;
	public String sen;
	public boolean paying;
	public boolean bypassLicense;

	public void setSen(String sen) {
		this.sen = sen;
	}

	/**
	 * Any non-zero value counts as paying, so both 1 and -1 give true and only 0 gives false.
	 */
	public void setPaying(int paying) {
		this.paying = paying != 0;
	}

	/**
	 * Same rule as setPaying: only 0 leaves the licence check in force.
	 */
	public void setBypassLicense(int bypassLicense) {
		this.bypassLicense = bypassLicense != 0;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getAdminUser() {
		return adminUser;
	}
}
