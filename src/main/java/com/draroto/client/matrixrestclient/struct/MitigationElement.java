package com.draroto.client.matrixrestclient.struct;

/**
 * Entry of RiskSetting.mitigationTypes; all three fields are plain strings.
 */
public class MitigationElement
{
	/** unique identifier */
	public String type;
	
	/** user visible description */
	public String name;
	
	/** "OPT" or "MAN" */
	public String required;
}
