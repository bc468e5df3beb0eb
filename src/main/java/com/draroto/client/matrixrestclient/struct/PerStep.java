/*
 * Holds six public strings: human, command, render, code, key and image.
 */
package com.draroto.client.matrixrestclient.struct;

public class PerStep {
	public String human;
	public String command;
	public String render;
	public String code;
	public String key;
	public String image;
	
}
