/*
 * Fixed set of 106 landmark slots, each filled at construction so none is null.
 */
package com.rennorio.THFace;

public class Landmarks {

    public static final int LANDMARKS_NUM = 106;

    public int count = 0;
    public int view = 0;
	public Landmark[] marks=new Landmark[LANDMARKS_NUM];

	public Landmarks()
	{
		for(int i=0;i<LANDMARKS_NUM;i++)
		{
			Landmark landmark=new Landmark();
			marks[i]=landmark;
		}
	}

}
