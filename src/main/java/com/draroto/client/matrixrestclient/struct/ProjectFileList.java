/*
 * Holds a list of FileAndKey entries; the empty constructor leaves it null.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class ProjectFileList {
	
	public ArrayList<FileAndKey> projectFile;
	
	public ProjectFileList(){
		
	}
}
