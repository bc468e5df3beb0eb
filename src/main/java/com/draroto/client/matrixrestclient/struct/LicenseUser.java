/*
 * Holds one license user's id, login, name, email and level.
 */
package com.draroto.client.matrixrestclient.struct;

public class LicenseUser {
		public Integer userId;
		public String login;
		public String name;
		public String email;
		public String level;

}
