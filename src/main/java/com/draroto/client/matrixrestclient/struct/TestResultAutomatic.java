/*
 * Adds rule and param strings to the fields inherited from TestResult.
 */
package com.draroto.client.matrixrestclient.struct;

/** for automatic gate */
public class TestResultAutomatic extends TestResult
{
	public String rule;
	public String param;
	
}
