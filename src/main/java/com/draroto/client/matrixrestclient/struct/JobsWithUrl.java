/*
 * Holds running and maximum job counts plus a list of JobWithUrl entries.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class JobsWithUrl {
		 public int runningJobs;		
		 public int maxRunningJobs;		
		 public ArrayList<JobWithUrl> jobs;
}
