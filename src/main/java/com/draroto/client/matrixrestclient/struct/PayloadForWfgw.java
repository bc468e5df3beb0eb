/*
 * Groups an action, a MatrixItem, a list of ExternalLink entries and a nullable plugin id.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.List;

public class PayloadForWfgw {
		public String action;
		public MatrixItem matrixItem;
		public List<ExternalLink> externalItems;
		public Integer pluginId;
}
