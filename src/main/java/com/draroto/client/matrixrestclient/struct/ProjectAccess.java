/*
 * Holds a project's id, short name, label and list of Access entries.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.List;

public class ProjectAccess {
		public Integer projectId;
		public String projectShort;
		public String projectLabel;
		public List<Access> accesses;			
	}
