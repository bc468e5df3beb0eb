/*
 * Holds one setting name, its value and a flag marking it encrypted.
 */
package com.draroto.client.matrixrestclient.struct;

public class PluginSetting {

	public String setting;
	public String value;
	public boolean encrypted;
}
