/*
 * Serves feature sets from an in-memory list of arrays, either loaded page by page from a
 * FeatureStore or built from features the caller supplies. For store-backed instances, reloadCache
 * rereads every page; for caller-supplied ones it does nothing. unloadCache empties the list, so
 * numberOfDataSet returns 0 afterwards.
 */
package com.rennorio.THFace.common.compare;

import com.rennorio.THFace.common.persistence.FeatureStore;

import java.util.ArrayList;
import java.util.List;

public class MemCachedFeatureDataProvider implements FeatureDataProvider {

	/**
	 * This default set size is copied at construction, so a change only affects instances created
	 * afterwards.
	 */
	public static int MaxDataSize = 800;
	private List<Feature[]> cachedFeatures;
	private FeatureStore featureStore;
	/**
	 * False for caller-supplied data, which reloadCache must not replace with store contents.
	 */
	private boolean useInternalData = true;
	private int sizePerThread = MaxDataSize;
	
	public MemCachedFeatureDataProvider(FeatureStore featureStore) {
		this.featureStore = featureStore;
		initializeCache();
	}
	
	public MemCachedFeatureDataProvider(int sizePerThread, FeatureStore featureStore) {
		this.sizePerThread = sizePerThread;
		this.featureStore = featureStore;
		initializeCache();
	}
	
	/**
	 * Each given array becomes one set as it is; the list is copied but the arrays are shared.
	 */
	public MemCachedFeatureDataProvider(List<Feature[]> cachedFeatures) {
		this.cachedFeatures = new ArrayList<>();
		this.cachedFeatures.addAll(cachedFeatures);
		useInternalData = false;
	}
	
	public MemCachedFeatureDataProvider(List<Feature> cachedFeatures, int sizePerThread) {
		this.sizePerThread = sizePerThread;
		this.cachedFeatures = new ArrayList<>();
		if(null != cachedFeatures && cachedFeatures.size() > 0) {
			int totalData = cachedFeatures.size();
			// The set count is rounded up: for example, 1,700 features at 800 per set give three
			// sets of 800, 800 and 100.
			int numberOfSet = (int) Math.ceil(totalData * 1.0 / sizePerThread);
			for (int i = 0; i < numberOfSet; i++) {
				List<Feature> set = new ArrayList<>();
				// Only the last set may be shorter than sizePerThread.
				if(i == numberOfSet - 1) {
					set.addAll(cachedFeatures.subList(i * sizePerThread, cachedFeatures.size()));
				}else {
					set.addAll(cachedFeatures.subList(i * sizePerThread, i* sizePerThread + sizePerThread));
				}
				this.cachedFeatures.add(set.toArray(new Feature[0]));
			}
		}
		useInternalData = false;
	}

	@Override
	public Feature[] dataSet(int index) {
		// An index past the end yields an empty set instead of an exception.
		if(index >= cachedFeatures.size()) {
			return new Feature[0];
		}
		return cachedFeatures.get(index);
	}

	@Override
	public int numberOfDataSet() {
		return cachedFeatures.size();
	}
	
	public void reloadCache() {
		if(useInternalData) {
			initializeCache();
		}
	}
	
	public void unloadCache() {
		// After clearing, reloadCache rebuilds only store-backed data; caller-supplied data stays
		// empty.
		cachedFeatures.clear();
	}

	private void initializeCache() {
		long totalData = featureStore.count();
		cachedFeatures = new ArrayList<>();
		
		/*
		 * 按 sizePerThread 分页分块加载
		 */
		for (int dataIndex = 0; dataIndex < (int)Math.ceil(totalData * 1.0 / sizePerThread); dataIndex++) {
			cachedFeatures.add((Feature[]) featureStore.listByPage(dataIndex, sizePerThread).toArray(new Feature[0]));
		}
	}

}
