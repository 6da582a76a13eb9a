/*
 * Tests how the feature providers split features into numbered sets of a fixed size, both from a
 * list and from a FeatureStore. The store is a dynamic proxy over a list that records every page
 * number asked for, which lets the persistence test check the pages fetched. The expected sizes
 * follow from the count and the set size, with the last set taking the remainder.
 */
package com.rennorio.THFace.common.compare;

import com.rennorio.THFace.common.persistence.FeatureStore;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class FeatureDataProviderTest {
    private final List<Integer> pagesAsked = new ArrayList<>();

    private static List<Feature> features(int count) {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Feature feature = new Feature();
            feature.setFeatrueId("f" + i);
            features.add(feature);
        }
        return features;
    }

    /** The smallest store: count and listByPage(pageNo, pageSize) over a list, pages counted from 0. */
    private FeatureStore store(List<Feature> features) {
        return (FeatureStore) Proxy.newProxyInstance(FeatureStore.class.getClassLoader(), new Class<?>[]{FeatureStore.class},
                (proxy, method, args) -> {
                    // count is answered as a long; every other call is treated as listByPage, with
                    // the page number first and the page size second.
                    if (method.getName().equals("count")) {
                        return (long) features.size();
                    }
                    pagesAsked.add((Integer) args[0]);
                    // Page 2 of size 300 starts at offset 600. Both ends are clamped to the list,
                    // so a page past the end is empty.
                    int offset = (Integer) args[0] * (Integer) args[1];
                    // Copying means the returned page is not a subList view; a view would throw
                    // once the test adds to the backing list.
                    return new ArrayList<>(features.subList(Math.min(offset, features.size()), Math.min(offset + (Integer) args[1], features.size())));
                });
    }

    private static void assertSets(FeatureDataProvider provider, int... sizes) {
        assertEquals(sizes.length, provider.numberOfDataSet());
        int first = 0;
        for (int i = 0; i < sizes.length; i++) {
            Feature[] set = provider.dataSet(i);
            assertEquals(sizes[i], set.length);
            // Sets follow one another, each starting at the id after the previous set's last one,
            // e.g. f0, f800, f1600.
            assertEquals("f" + first, set[0].getFeatrueId());
            first += sizes[i];
        }
    }

    @Test
    public void memCachedListIsSplitPerThread() {
        MemCachedFeatureDataProvider provider = new MemCachedFeatureDataProvider(features(1700), 800);

        // 1700 features in sets of 800 give two full sets and 100 left over.
        assertSets(provider, 800, 800, 100);
        // An index past the last set gives an empty array.
        assertEquals(0, provider.dataSet(3).length);
        provider.unloadCache();
        provider.reloadCache();
        // A cache built from a list has nothing to reload from once unloaded.
        assertEquals("a list-backed cache is not reloaded", 0, provider.numberOfDataSet());
    }

    @Test
    public void memCachedStoreIsLoadedUnloadedAndReloaded() {
        List<Feature> stored = features(700);
        MemCachedFeatureDataProvider provider = new MemCachedFeatureDataProvider(300, store(stored));
        assertSets(provider, 300, 300, 100);

        provider.unloadCache();
        assertEquals(0, provider.numberOfDataSet());
        stored.addAll(features(200));
        // Reload reads the store again, now 900 features, which gives three full sets.
        provider.reloadCache();
        assertSets(provider, 300, 300, 300);
    }

    @Test
    public void persistenceAsksStoreForEachPageByNumber() {
        PersistenceFeatureDataProvider provider = new PersistenceFeatureDataProvider(300, store(features(700)));

        assertSets(provider, 300, 300, 100);
        // Each page is asked for once, by number from 0, in order.
        assertEquals(java.util.Arrays.asList(0, 1, 2), pagesAsked);
    }
}
