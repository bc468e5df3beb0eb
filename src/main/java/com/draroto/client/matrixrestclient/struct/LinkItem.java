/*
 * Pairs an item reference with its title, the same two fields as ItemLink.
 */
package com.draroto.client.matrixrestclient.struct;

public class LinkItem {
	public String itemRef;
	public String title;
}
