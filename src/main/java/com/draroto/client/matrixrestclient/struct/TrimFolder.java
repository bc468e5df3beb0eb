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

	/**
	 * The refs below this folder, in tree order.
	 *
	 * @param recursive   also those inside its sub-folders
	 * @param withFolders also the refs of the folders themselves
	 */
	public ArrayList<String> getAllItems(boolean recursive, boolean withFolders) {
		ArrayList<String> ret = new ArrayList<String>();
		if (itemList != null) {
			for (TrimFolder child : itemList) {
				if (child.isFolder == 0) {
					ret.add(child.itemRef);
				} else {
					if (withFolders) {
						ret.add(child.itemRef);
					}
					if (recursive) {
						ret.addAll(child.getAllItems(true, withFolders));
					}
				}
			}
		}
		return ret;
	}

}
