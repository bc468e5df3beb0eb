/*
 * Data holder for a label group. Gson maps the JSON key "default", a Java keyword, onto _default.
 */
package com.draroto.client.matrixrestclient.struct;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LabelGroup {				
	public String selection;
	public List<String> labels;
	public String groupType;
	@SerializedName("default")
	public String _default;
}
