/*
 * Extends User with a password and an admin flag. The constructor passes id, login and email to
 * User and sets the inherited firstName and lastName directly.
 */
package com.draroto.client.matrixrestclient.struct;

public class UserEdit extends User {
	String password;
	int admin;
	
	public UserEdit(Integer id, String login, String email, String password, String firstName, String lastName, int admin){
		super(id, login, email);
		this.password = password;
		this.firstName = firstName;
		this.lastName = lastName;
		this.admin = admin;
	}
}
