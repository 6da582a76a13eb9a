/*
 * One numbered facial point with floating-point x and y coordinates.
 */
package com.rennorio.THFace;

public class Landmark {
    public int  id;
    public float x;
    public float y;
}
