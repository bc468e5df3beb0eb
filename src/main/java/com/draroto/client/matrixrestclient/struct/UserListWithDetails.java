/*
 * Wraps a private list of UserDetails behind a getter and a setter. The list stays null until
 * setUser is called.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class UserListWithDetails {
	
	private ArrayList<UserDetails> user;
	
	public UserListWithDetails(){
		
	}

	public ArrayList<UserDetails> getUser() {
		return user;
	}

	public void setUser(ArrayList<UserDetails> user) {
		this.user = user;
	}

	

}
