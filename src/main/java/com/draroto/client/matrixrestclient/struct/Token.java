/*
 * Holds a token's id, purpose, value and reason.
 */
package com.draroto.client.matrixrestclient.struct;

public class Token {
	public int tokenId;
	public String purpose;
	public String value;
	public String reason;
}
