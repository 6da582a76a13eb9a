/*
 * Searches one face feature against every stored feature. The work is split into one task per data
 * set from a FeatureDataProvider, the tasks run on a thread pool, and their scores are merged into
 * a single result. Each task reports to a listener that, under a shared lock, keeps either the
 * best score seen so far or the features above the threshold. A per-search flag lets tasks stop
 * early once a hit is found under the HitThreshold strategy. Static helpers compare two images or
 * two features directly, without any provider.
 */
package com.rennorio.THFace.common.compare;

import com.rennorio.THFace.common.THFaceDetectSDK;
import com.rennorio.THFace.common.THFaceFeatureSDK;
import com.rennorio.THFace.common.THFaceSDKException;
import com.rennorio.THFace.common.THFaceSDKImageFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FeatureComparator {
	/**
	 * 定义相似度比较结果(阈值判断)
	 */
	public enum ComparisonState {
		/**
		 * 达到阈值
		 */
		HitThreshold,
		/**
		 * 未达到阈值
		 */
		NotHitThreshold
	}

	/**
	 * 结果实体
	 */
	public static class ComparisonResultSet {
		/**
		 * The default is NotHitThreshold, so a search that finds nothing reports no hit and a
		 * score of 0.
		 */
		private ComparisonState result = ComparisonState.NotHitThreshold;
		/**
		 * Both listener callbacks set this; until a hit is recorded it holds the highest score
		 * seen.
		 */
		private float score;
		/**
		 * Before a hit, this holds at most the single best-scoring feature; after hits, it holds
		 * the hit features.
		 */
		private List<Feature> features = new ArrayList<>();

		public ComparisonState getResult() {
			return result;
		}

		public void setResult(ComparisonState result) {
			this.result = result;
		}

		public List<Feature> getFeatures() {
			return features;
		}

		public void setFeatures(List<Feature> features) {
			this.features = features;
		}

		public float getScore() {
			return score;
		}

		public void setScore(float score) {
			this.score = score;
		}

	}
	
	
	/**
	 * 定义比较策略
	 */
	public enum CompareStrategy {
		/**
		 * 达到阈值立即返回
		 */
		HitThreshold,
		/**
		 * 比较所有
		 */
		All
	}
	
	/**
	 * 比较监听
	 */
	public interface CompareListener {
		/**
		 * A task polls this before each comparison; true makes it leave its loop.
		 */
		public boolean isStop();

		/**
		 * Called for every comparison, before any onCompareHit for the same feature.
		 */
		public void onCompareResult(Feature dstFeature, float score);

		/**
		 * Called only when the score is strictly greater than the threshold.
		 */
		public void onCompareHit(Feature dstFeature, float score);

		/**
		 * Called once per task after its loop, whether the loop ran out or was stopped.
		 */
		public void onCompareFinish();
	}
	/**
	 * This static default is read at construction time, so changing it only affects comparators
	 * built afterwards through the constructors that use it.
	 */
	public static float DEFAULT_FACE_HIT_THRESHOLD = 0.7f;
	
	private FeatureDataProvider featureDataProvider;
	private float faceCmpThreshold = DEFAULT_FACE_HIT_THRESHOLD;
	private CompareStrategy compareStrategy = CompareStrategy.HitThreshold;
	/**
	 * Guards the result set shared by a search's tasks; there is one lock per comparator, so
	 * concurrent searches on the same instance also serialize their updates.
	 */
	private Object lock = new Object();
	
	/**
	 * Every constructor replaces this pool in initComparator before any task can be submitted.
	 */
	private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(6, 6,
			3000L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue(),
			Executors.defaultThreadFactory(),
			new ThreadPoolExecutor.AbortPolicy());
	
	public FeatureComparator(FeatureDataProvider featureDataProvider) {
		this.initComparator(featureDataProvider, CompareStrategy.HitThreshold, DEFAULT_FACE_HIT_THRESHOLD);
	}
	
	public FeatureComparator(FeatureDataProvider featureDataProvider, CompareStrategy strategy) {
		this.initComparator(featureDataProvider, strategy, DEFAULT_FACE_HIT_THRESHOLD);
	}
	
	public FeatureComparator(FeatureDataProvider featureDataProvider, CompareStrategy strategy, float hitThreshold) {
		this.initComparator(featureDataProvider, strategy, hitThreshold);
	}
	
	/**
	 * All three constructors share this; each comparator instance gets its own pool.
	 */
	private void initComparator(FeatureDataProvider featureDataProvider, CompareStrategy strategy, float hitThreshold) {
		this.featureDataProvider = featureDataProvider;
		compareStrategy = strategy;
		faceCmpThreshold = hitThreshold;
		// invokeAll submits all sets at once: 20 threads take them and 20 wait in the queue; each
		// set beyond those 40 runs in the calling thread. Idle threads end after 3 s, core ones too.
		threadPoolExecutor = new ThreadPoolExecutor(10, 20,
			3000L, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue(20),
			Executors.defaultThreadFactory(),
			new ThreadPoolExecutor.CallerRunsPolicy());
		threadPoolExecutor.allowCoreThreadTimeOut(true);
	}
	
	
	public FeatureDataProvider getFeatureDataProvider() {
		return featureDataProvider;
	}

	/**
	 * Searches started after this call use the new provider.
	 */
	public void setFeatureDataProvider(FeatureDataProvider featureDataProvider) {
		this.featureDataProvider = featureDataProvider;
	}

	/** 
	 * 静态比较方法 
	 * @param src
	 * @param srcW
	 * @param srcH
	 * @param srcImageFormat
	 * @param dst
	 * @param dstW
	 * @param dstH
	 * @param dstImageFormat
	 * @return
	 * @throws THFaceSDKException
	 */
	public static float compare(byte[] src, int srcW, int srcH, THFaceSDKImageFormat srcImageFormat, byte[] dst, int dstW, int dstH, THFaceSDKImageFormat dstImageFormat)
			throws THFaceSDKException {

		// Extracts a feature from each image, then scores the two features against each other.
		byte[] srcFeature = THFaceFeatureSDK.getInstance().extractFaceFeature(src, srcW, srcH, srcImageFormat);
		byte[] dstFeature = THFaceFeatureSDK.getInstance().extractFaceFeature(dst, dstW, dstH, dstImageFormat);

		return THFaceFeatureSDK.getInstance().compare(srcFeature, dstFeature);
	}
	
	/** 
	 * 静态比较方法 
	 * @param src
	 * @param dst
	 * @return
	 * @throws THFaceSDKException
	 */
	public static float compare(byte[] src, byte[] dst)
			throws THFaceSDKException {
		// Compares two precomputed features without extracting anything.
		return THFaceFeatureSDK.getInstance().compare(src, dst);
	}
	
	/**
	 * 搜索人脸
	 * @param srcFaceImage	图片数据
	 * @param srcW			图片宽度
	 * @param srcH			图片高度
	 * @param srcImageFormat 图片格式
	 * 
	 * @return 比较结果
	 * @throws THFaceSDKException
	 */
	public ComparisonResultSet search(byte[] srcFaceImage, int srcW, int srcH, THFaceSDKImageFormat srcImageFormat) throws THFaceSDKException {
		// Uses the detector's default sample size.
		return this.search(srcFaceImage, srcW, srcH, srcImageFormat, THFaceDetectSDK.DEFAULT_DETECT_SAMPLE_SIZE);
	}
	
	/**
	 * 搜索人脸
	 * @param srcFaceImage	图片数据
	 * @param srcW			图片宽度
	 * @param srcH			图片高度
	 * @param srcImageFormat	图片格式
	 * @param sampleSize	检测采样尺寸
	 * 
	 * @return 比较结果
	 * @throws THFaceSDKException
	 */
	public ComparisonResultSet search(byte[] srcFaceImage, int srcW, int srcH, THFaceSDKImageFormat srcImageFormat, int sampleSize) throws THFaceSDKException {
		byte[] srcFeature = THFaceFeatureSDK.getInstance().extractFaceFeature(srcFaceImage, srcW, srcH, srcImageFormat, 5, sampleSize);
		// When extraction returns null, an empty result with NotHitThreshold and a score of 0 is
		// returned without running any task.
		if(srcFeature == null) {
			return new ComparisonResultSet();
		}
		return this._compare(srcFeature);
	}
	
	/**
	 * 搜索人脸
	 * @param srcFeature	人脸特征
	 * 
	 * @return 比较结果
	 */
	public ComparisonResultSet search(byte[] srcFeature) {
		// A null feature gets the same empty result instead of reaching the tasks.
		if(srcFeature == null) {
			return new ComparisonResultSet();
		}
		return this._compare(srcFeature);
	}
	
	
	
	/**
	 * Builds one CompareTask per data set, all sharing the result set and the stop flag, runs
	 * them, and returns the merged result.
	 */
	private ComparisonResultSet _compare(byte[] srcFeature) {
		// One flag per search, shared by its tasks alone: set by a hit under HitThreshold and when
		// done.
		AtomicBoolean isStop = new AtomicBoolean(false);
		ComparisonResultSet resultSet = new ComparisonResultSet();
		List<CompareTask> tasks = new ArrayList<>();
		// numberOfDataSet is called on every iteration, and dataSet(i) is called while building
		// tasks, so every set is loaded before any comparison runs.
		for(int i = 0; i < featureDataProvider.numberOfDataSet(); i++) {
			CompareTask task = new CompareTask(srcFeature, featureDataProvider.dataSet(i), faceCmpThreshold, new CompareListener() {
				@Override
				public boolean isStop() {
					return isStop.get();
				}

				@Override
				public void onCompareHit(Feature dstFeature, float score) {
					// The state check, the list change and the stop-flag change happen together
					// under the lock.
					synchronized (lock) {
						// Once the flag is set, later hits from other tasks are ignored, so with
						// HitThreshold only the first hit to take the lock is kept.
						if(!isStop.get()) {
							// The first hit replaces the best-scoring feature, which is itself and
							// was already put in the list by onCompareResult.
							if(resultSet.getResult() == ComparisonState.NotHitThreshold) {
								resultSet.getFeatures().clear();
							}
							resultSet.setResult(ComparisonState.HitThreshold);
							resultSet.setScore(score);
							// Inserting at the front leaves the most recent hit first in the list
							// under the All strategy.
							resultSet.getFeatures().add(0, dstFeature);
						}
						// Under All, no hit stops the search, so every feature gets compared.
						if(compareStrategy == CompareStrategy.HitThreshold) {
							isStop.set(true);
						}
					}
				}

				@Override
				public void onCompareResult(Feature dstFeature, float score) {
					// This unlocked pre-check skips the lock for scores that cannot beat the
					// current best, for example 0.4 against 0.6. The check repeats under the lock
					// because another task may have raised the score in between.
					if(resultSet.getScore() < score) {
						synchronized (lock) {
							if(resultSet.getScore() < score) {
								resultSet.setScore(score);
								// After a hit, only the score is updated here; the hit list is
								// left as it is.
								if(resultSet.getResult() == ComparisonState.NotHitThreshold) {
									resultSet.getFeatures().clear();
									resultSet.getFeatures().add(dstFeature);
								}
							}
						}
					}
				}

				@Override
				public void onCompareFinish() {
					
				}
				
			});
			tasks.add(task);
		}
		try {
			// With no data sets, nothing is submitted and the empty result is returned.
			if(tasks.size() > 0) {
				// A task's exception is thrown here rather than lost.
				for(Future<Boolean> future : threadPoolExecutor.invokeAll(tasks)) {
					future.get();
				}
			}
		} catch (InterruptedException e) {
			// On interruption the result gathered so far is returned, with the interrupt flag set
			// again.
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			// A task failure surfaces as an unchecked exception that carries the task's original
			// cause.
			throw new RuntimeException(e.getCause());
		}
		// After an interruption, tasks may still be running; setting the flag makes each of them
		// stop at its next check.
		isStop.set(true);
		return resultSet;
	}
	
	
	/**
	 * A Runnable with the same loop as CompareTask, for comparing one data set when no return
	 * value is needed.
	 */
	public static class CompareThread implements Runnable {
		private float hitThreshold;
		private byte[] feature;
		private Feature[] features;
		private CompareListener listener;
		
		public CompareThread(byte[] feature, Feature[] features, float hitThreshold, CompareListener listener) {
			this.feature = feature;
			this.features = features;
			this.hitThreshold = hitThreshold;
			this.listener = listener;
		}
		
		/**
		 * One SDK instance is taken per class when the class is first initialised.
		 */
		private static THFaceFeatureSDK thFaceFeatureSDK = THFaceFeatureSDK.getInstance();
		public void run() {
			// A null set skips all comparisons but still calls onCompareFinish.
			if(null != features) {
				for (Feature feature2 : features) {
					if(listener.isStop()) {
						break;
					}
					float ret = thFaceFeatureSDK.compare(feature, feature2.getFeature());
					listener.onCompareResult(feature2, ret);
					if(ret > hitThreshold) {
						listener.onCompareHit(feature2, ret);
					}
				}
			}
			listener.onCompareFinish();
		}
		
	}
	
	/**
	 * Compares the search feature against one data set in order, reporting each score and each hit
	 * to the listener.
	 */
	public static class CompareTask implements Callable<Boolean> {
		
		private float hitThreshold;
		private byte[] feature;
		private Feature[] features;
		private CompareListener listener;
		
		public CompareTask(byte[] feature, Feature[] features, float hitThreshold, CompareListener listener) {
			this.feature = feature;
			this.features = features;
			this.hitThreshold = hitThreshold;
			this.listener = listener;
		}

		private static THFaceFeatureSDK thFaceFeatureSDK = THFaceFeatureSDK.getInstance();
		@Override
		public Boolean call() throws Exception {
			if(null != features) {
				for (Feature feature2 : features) {
					// Because the flag is checked before each comparison, a stop takes effect
					// after at most the comparison in progress.
					if(listener.isStop()) {
						break;
					}
					float ret = thFaceFeatureSDK.compare(feature, feature2.getFeature());
					listener.onCompareResult(feature2, ret);
					// The test is strictly greater: with a threshold of 0.7, a score of exactly
					// 0.7 is reported only as a result, not as a hit.
					if(ret > hitThreshold) {
						listener.onCompareHit(feature2, ret);
					}
				}
			}
			listener.onCompareFinish();
			// The value is always true, so callers learn about failures only from the exception.
			return true;
		}
		
	}


	public float getFaceCmpThreshold() {
		return faceCmpThreshold;
	}

	/**
	 * The threshold is read when tasks are built, so a change applies from the next search.
	 */
	public void setFaceCmpThreshold(float faceCmpThreshold) {
		this.faceCmpThreshold = faceCmpThreshold;
	}

}
