/*
 * Abstract base that gives its subclasses the human, render and code strings.
 */
package com.draroto.client.matrixrestclient.struct;

public abstract class TestResult
{

	public String human;
	public String render;
	public String code;
	
}
