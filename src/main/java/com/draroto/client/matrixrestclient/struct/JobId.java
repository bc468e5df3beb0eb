/*
 * Wraps one integer job id behind a getter and a setter.
 */
package com.draroto.client.matrixrestclient.struct;

public class JobId {
	protected int jobId;

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int i) {
		jobId = i;
	}
	
	
}
