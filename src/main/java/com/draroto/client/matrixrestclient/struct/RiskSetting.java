package com.draroto.client.matrixrestclient.struct;

import java.util.List;

/**
 * Holds the list of MitigationElement entries.
 */
public class RiskSetting {
	public List<MitigationElement> mitigationTypes;
}
