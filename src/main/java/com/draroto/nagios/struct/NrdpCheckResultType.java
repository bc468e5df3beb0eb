/*
 * Wraps the check result type string in its own JSON object.
 */
package com.draroto.nagios.struct;

public class NrdpCheckResultType {
	public String type;

	public NrdpCheckResultType(String type) {
		this.type = type;
	}
}
