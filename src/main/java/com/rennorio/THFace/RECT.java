/*
 * Integer face bounding box given by its left, top, right and bottom edges.
 */
package com.rennorio.THFace;

public class RECT{
    public int left;
    public int top;
    public int right;
    public int bottom;
}
