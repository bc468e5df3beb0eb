/*
 * Plain holder of two public int fields, x and y, with no behavior.
 */
package com.draroto.diff;

class Smsrd {
    public int x;
    public int y;
}
