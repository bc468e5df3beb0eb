/*
 * Pairs a token id with a token string.
 */
package com.draroto.client.matrixrestclient.struct;

public class TokenAck {
		public int tokenId;
		public String token;
}
