package com.draroto.client.matrixrestclient.struct;

/** for manual gate */
public class TestResultManual extends TestResult
{

	/**
	 * The only field added to the inherited human, render and code.
	 */
	public String command;
}
