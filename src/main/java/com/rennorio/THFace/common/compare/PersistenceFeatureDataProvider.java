package com.rennorio.THFace.common.compare;

import com.rennorio.THFace.common.persistence.FeatureStore;

/**
 * Reads feature sets straight from a FeatureStore on each request, with no cache, so set counts
 * and contents follow the store's current state.
 */
public class PersistenceFeatureDataProvider implements FeatureDataProvider {
	public static int MaxDataSize = 800;
	private FeatureStore featureStore;
	private int sizePerThread = MaxDataSize;
	
	public PersistenceFeatureDataProvider(FeatureStore featureStore) {
		this.featureStore = featureStore;
	}
	
	public PersistenceFeatureDataProvider(int sizePerThread, FeatureStore featureStore) {
		this.sizePerThread = sizePerThread;
		this.featureStore = featureStore;
	}
	
	
	@Override
	public Feature[] dataSet(int index) {
		// Set i is page number i of sizePerThread features; for example, set 2 at 800 starts at
		// 1,600.
		return (Feature[]) featureStore.listByPage(index, sizePerThread).toArray(new Feature[0]);
	}

	@Override
	public int numberOfDataSet() {
		long totalData = featureStore.count();
		// The store is counted on every call; for example, 1,601 features at 800 per set give
		// three sets, the last holding one feature.
		return (int) Math.ceil(totalData * 1.0 / sizePerThread);
	}

}
