/*
 * Plain data holder pairing an item reference with its title.
 */
package com.draroto.client.matrixrestclient.struct;

public class ItemLink {
	public String itemRef;
	public String title;
}
