/*
 * Tests feature comparison and gallery search using drawn faces A and B, each also drawn moved and
 * resized, with mark variants 0 and 2. Before each test the feature SDK is initialised with 2 and
 * the gallery is filled with a, b and b2 (moved B). Comparing by image and by feature must agree.
 * The searches check the default stop at a hit, the All strategy, the best miss, empty input, and
 * two searches over a large gallery at once.
 */
package com.rennorio.THFace.common.compare;

import com.rennorio.THFace.common.THFaceDetectSDK;
import com.rennorio.THFace.common.THFaceFeatureSDK;
import com.rennorio.THFace.common.THFaceSDKException;
import com.rennorio.THFace.common.THFaceSDKImageFormat;
import com.rennorio.THFace.common.TestImage;
import com.rennorio.THFace.common.compare.FeatureComparator.ComparisonResultSet;
import com.rennorio.THFace.common.compare.FeatureComparator.ComparisonState;
import com.rennorio.THFace.common.compare.FeatureComparator.CompareStrategy;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.*;

public class FeatureComparatorTest {
    private final TestImage faceA = new TestImage(120, 100).face(60, 50, 30, 0);
    private final TestImage faceAMoved = new TestImage(200, 160).face(120, 70, 40, 0);
    private final TestImage faceB = new TestImage(120, 100).face(50, 40, 25, 2);
    private final TestImage faceBMoved = new TestImage(160, 100).face(90, 55, 35, 2);
    private final List<Feature> gallery = new ArrayList<>();

    @Before
    public void init() throws THFaceSDKException {
        THFaceDetectSDK.getInstance().init((short) 1);
        THFaceFeatureSDK.getInstance().init((short) 2);
        gallery.add(feature("a", faceA));
        gallery.add(feature("b", faceB));
        gallery.add(feature("b2", faceBMoved));
    }

    static byte[] extract(TestImage image) throws THFaceSDKException {
        return THFaceFeatureSDK.getInstance().extractFaceFeature(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR);
    }

    static Feature feature(String id, TestImage image) throws THFaceSDKException {
        Feature feature = new Feature();
        feature.setFeatrueId(id);
        feature.setFeature(extract(image));
        return feature;
    }

    private static List<String> ids(ComparisonResultSet result) {
        List<String> ids = new ArrayList<>();
        for (Feature feature : result.getFeatures()) {
            ids.add(feature.getFeatrueId());
        }
        return ids;
    }

    @Test
    public void sameFaceScoresNearOneAndOtherFacesLower() throws THFaceSDKException {
        float same = FeatureComparator.compare(faceA.bgr, 120, 100, THFaceSDKImageFormat.BGR,
                faceAMoved.bgr, 200, 160, THFaceSDKImageFormat.BGR);
        float other = FeatureComparator.compare(faceA.bgr, 120, 100, THFaceSDKImageFormat.BGR,
                faceB.bgr, 120, 100, THFaceSDKImageFormat.BGR);

        assertEquals(1f, same, 0.05f);
        assertTrue(other < 0.5f);
        // Comparing by image gives exactly the score of extracting both features and comparing
        // those, and the static compare equals the SDK's own.
        assertEquals(same, FeatureComparator.compare(extract(faceA), extract(faceAMoved)), 0f);
        assertEquals(other, THFaceFeatureSDK.getInstance().compare(extract(faceA), extract(faceB)), 0f);
    }

    @Test
    public void searchByImageStopsAtTheMatchingFace() throws THFaceSDKException {
        // A set size of 2 splits the three gallery features into sets of 2 and 1.
        FeatureComparator comparator = new FeatureComparator(new MemCachedFeatureDataProvider(gallery, 2));

        ComparisonResultSet result = comparator.search(faceAMoved.bgr, 200, 160, THFaceSDKImageFormat.BGR);

        // The default strategy stops at the hit, so only a comes back, with exactly the score of
        // comparing the two features.
        assertEquals(ComparisonState.HitThreshold, result.getResult());
        assertEquals(Arrays.asList("a"), ids(result));
        assertEquals(FeatureComparator.compare(extract(faceAMoved), extract(faceA)), result.getScore(), 1e-6f);
    }

    @Test
    public void searchByFeatureWithAllListsEveryHit() throws THFaceSDKException {
        // With All, every feature over the threshold is returned, here b and b2.
        FeatureComparator comparator = new FeatureComparator(new MemCachedFeatureDataProvider(gallery, 2), CompareStrategy.All);

        ComparisonResultSet result = comparator.search(extract(faceB));

        assertEquals(ComparisonState.HitThreshold, result.getResult());
        List<String> hits = ids(result);
        // Sorting keeps the check independent of the order in which hits come back.
        hits.sort(null);
        assertEquals(Arrays.asList("b", "b2"), hits);
    }

    @Test
    public void searchWithoutMatchGivesBestFeatureAndNothingGivesEmptyResult() throws THFaceSDKException {
        FeatureComparator comparator = new FeatureComparator(new MemCachedFeatureDataProvider(gallery, 2));
        // The probe is a variant-1 face that matches nothing in the gallery; best is the top score
        // from a plain scan, starting from 0.
        byte[] probe = extract(new TestImage(120, 100).face(60, 50, 30, 1));
        float best = 0;
        for (Feature feature : gallery) {
            best = Math.max(best, FeatureComparator.compare(probe, feature.getFeature()));
        }

        ComparisonResultSet result = comparator.search(probe);

        // A miss still reports the single best feature and its score.
        assertEquals(ComparisonState.NotHitThreshold, result.getResult());
        assertEquals(1, result.getFeatures().size());
        assertEquals(best, result.getScore(), 0f);
        assertEquals(best, FeatureComparator.compare(probe, result.getFeatures().get(0).getFeature()), 0f);
        // A null feature and a blank image both give NotHitThreshold, score 0 and no features.
        for (ComparisonResultSet empty : new ComparisonResultSet[]{comparator.search(null),
                comparator.search(new TestImage(120, 100).bgr, 120, 100, THFaceSDKImageFormat.BGR)}) {
            assertEquals(ComparisonState.NotHitThreshold, empty.getResult());
            assertEquals(0f, empty.getScore(), 0f);
            assertTrue(empty.getFeatures().isEmpty());
        }
    }

    @Test
    public void searchesOverMoreThanFortySetsRunSideBySide() throws Exception {
        Feature other = feature("other", new TestImage(120, 100).face(60, 50, 30, 1));
        List<Feature> many = new ArrayList<>();
        many.add(gallery.get(0));
        // The same Feature object is added 900000 times, so the list holds references rather than
        // copies. With a first and b last, the 900002 entries make 46 sets of 20000, the last set
        // holding two.
        for (int i = 0; i < 45 * 20000; i++) {
            many.add(other);
        }
        many.add(gallery.get(1));
        FeatureComparator comparator = new FeatureComparator(new MemCachedFeatureDataProvider(many, 20000));

        byte[] probeB = extract(faceB);
        // Search B runs on another thread with a 20 ms head start, so the two searches overlap. b
        // sits in the last set, a in the first.
        CompletableFuture<ComparisonResultSet> searchB = CompletableFuture.supplyAsync(() -> comparator.search(probeB));
        Thread.sleep(20);
        ComparisonResultSet resultA = comparator.search(extract(faceAMoved));

        // Each search keeps its own result even with the other running: A finds only a, and B only
        // b.
        assertEquals(Arrays.asList("a"), ids(resultA));
        assertEquals(ComparisonState.HitThreshold, searchB.get().getResult());
        assertEquals(Arrays.asList("b"), ids(searchB.get()));
    }
}
