/*
 * Holds a project's user permissions and plugin settings in package-private lists reached through
 * getters and setters. The no-argument constructor leaves both null, so callers must set or
 * null-check them before use. The setters store the caller's list object itself, so later changes
 * to that list show through here.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class ProjectDetails {
	ArrayList<UserAndPermission> userPermission;
	ArrayList<PluginSettings> pluginSettingsList;
	
	public ProjectDetails(){
		
	}
	
	public ArrayList<UserAndPermission> getUserPermission() {
		return userPermission;
	}
	public void setUserPermission(ArrayList<UserAndPermission> userPermission) {
		this.userPermission = userPermission;
	}
	public ArrayList<PluginSettings> getPluginSettingsList() {
		return pluginSettingsList;
	}
	public void setPluginSettingsList(ArrayList<PluginSettings> pluginSettingsList) {
		this.pluginSettingsList = pluginSettingsList;
	}	
}
