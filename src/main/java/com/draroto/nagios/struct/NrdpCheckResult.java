/*
 * One NRDP check result in the shape Gson serializes; build leaves servicename null when none is
 * given, and Gson's default settings then omit that key.
 */
package com.draroto.nagios.struct;

public class NrdpCheckResult {
	public NrdpCheckResultType checkresult;
	public String hostname;
	public String servicename;
	public String state;
	public String output;
	public static NrdpCheckResult build(String type, String hostname, String servicename, String state, String output) {
		NrdpCheckResult out = new NrdpCheckResult();
		out.checkresult = new NrdpCheckResultType(type);
		out.hostname = hostname;
		if (servicename!=null){
			out.servicename=servicename;
		}
		out.state = state;
		out.output = output;
		return out;
	}

}
