/*
 * Holds an ExceptionStatus along with a version string and a public URL.
 */
package com.draroto.client.matrixrestclient.struct;

public class ServerStatus {
	public ExceptionStatus exceptionStatus;
	public String version;
	public String publicUrl;

}
