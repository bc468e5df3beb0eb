/*
 * Holds a list of ItemForItemList entries in one public field.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.List;

public class ItemList {
	
	public List<ItemForItemList> items;

}
