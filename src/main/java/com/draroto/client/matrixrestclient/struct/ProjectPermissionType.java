/*
 * Pairs a ProjectType with an Access value.
 */
package com.draroto.client.matrixrestclient.struct;

public class ProjectPermissionType {
	public ProjectType project;
	public Access access;
}
