package com.draroto.diff;

/**
 * One part of a difference between a and b
 *
 * startA    - the index of the first element in a
 * startB    - the index of the first element in b
 * deletedA  - the number of elements to be deleted from a
 * insertedB - the number of elements to be inserted from b
 */
public class Item {
	/**
	 * Callers walk items in list order and expect startA and startB to grow from one item to the
	 * next.
	 */
	public int startA;
	public int startB;
	public int deletedA;
	public int insertedB;

	public String toString() {
		return "Item{" +
			"startA=" + startA +
			", startB=" + startB +
			", deletedA=" + deletedA +
			", insertedB=" + insertedB +
			'}';
	}
}
