/*
 * Holds search paging counters (startAt, maxResults, totalResults), a searchId and the list of
 * TrimNeedleItem results; the empty constructor leaves the list null.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class TrimNeedle {
	
	public int startAt;
	public int maxResults;
	public int totalResults;
	public String searchId;
	public ArrayList<TrimNeedleItem> needles;
	
	public TrimNeedle(){
		
	}

}
