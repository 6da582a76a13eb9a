/*
 * Integer x and y position of one facial feature point.
 */
package com.rennorio.THFace;

public class POINT {
    public int x;
    public int y;
}
