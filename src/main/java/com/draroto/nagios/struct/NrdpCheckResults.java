/*
 * Top-level list of check results sent to NRDP; the list exists only after build, so instances
 * must come from build before add is called.
 */
package com.draroto.nagios.struct;

import java.util.ArrayList;
import java.util.List;

public class NrdpCheckResults {
	public List<NrdpCheckResult> checkresults;

	public static NrdpCheckResults build(NrdpCheckResult firstResult) {
		NrdpCheckResults out = new NrdpCheckResults();
		out.checkresults = new ArrayList<>();
		if (firstResult != null) {
			out.checkresults.add(firstResult);
		}
		return out;
	}

	public void add(NrdpCheckResult result) {
		this.checkresults.add(result);
	}
}
