/*
 * Holds licensed module names, nullable user counts and the per-user license entries.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.List;

public class LicenseStatus {
		public List<String> modules;
		public Integer maxUsers;
		public Integer currentRWUsers;
		public List<LicenseUser> licenseUsers;
}
