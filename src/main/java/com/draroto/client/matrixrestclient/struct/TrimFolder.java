package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class TrimFolder {
	
	public String itemRef;
	public String title;
	public int partial;
	/**
	 * Children use the same type, so folders nest to any depth.
	 */
	public ArrayList<TrimFolder> itemList;
	public FieldValListType fieldValList;
	public int isFolder;
	public int isUnselected;
	
	public TrimFolder(){
		
	}

}
