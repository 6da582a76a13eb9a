package com.rennorio.THFace.common.compare;

/**
 * Splits stored features into numbered sets, each compared by its own task.
 */
public interface FeatureDataProvider {
	public Feature[] dataSet(int index);
	
	public int numberOfDataSet();
}
