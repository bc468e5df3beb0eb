package com.draroto.atlassian;

/**
 * Gson target of the add-on's state on a Jira instance (atlassian-connect addons endpoint).
 */
public class AddonState {
	public String key;
	public String state;
	public String version;
}
