package com.draroto.svnfeeder.data;

/**
 * A configuration file that can't be read or decoded.
 */
public class SvnFeederConfigException extends Exception {

	public SvnFeederConfigException(String message) {
		super(message);
	}
}
