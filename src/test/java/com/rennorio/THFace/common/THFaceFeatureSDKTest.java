/*
 * Tests feature extraction on drawn faces: the feature's size, its match with extraction from a
 * given position, the choice among several candidate shapes, the angle and confidence limits, and
 * the null or exception results for missing faces and arguments. The detector is initialised along
 * with the feature SDK before each test and supplies the position for the first test. Limits
 * changed on the shared singleton are reset in finally, so later tests see the defaults.
 */
package com.rennorio.THFace.common;

import com.rennorio.THFace.THFI_FacePos;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class THFaceFeatureSDKTest {
    private final THFaceFeatureSDK sdk = THFaceFeatureSDK.getInstance();

    @Before
    public void init() {
        THFaceDetectSDK.getInstance().init((short) 1);
        sdk.init((short) 1);
    }

    private byte[] extract(TestImage image) throws THFaceSDKException {
        return sdk.extractFaceFeature(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR);
    }

    @Test
    public void extractsFeatureOfDetectedOrGivenPosition() throws THFaceSDKException {
        TestImage image = new TestImage(120, 100).face(60, 50, 30, 0);
        THFI_FacePos pos = THFaceDetectSDK.getInstance().detect(image.bgr, 120, 100, THFaceSDKImageFormat.BGR)[0];

        byte[] feature = extract(image);

        assertEquals(256, feature.length);
        // Extracting at the detector's own position gives the same bytes as extraction that finds
        // the face itself.
        assertArrayEquals(feature, sdk.extractFaceFeatureWithPosition(image.bgr, 120, 100, THFaceSDKImageFormat.BGR, pos));
    }

    @Test
    public void largestValidFaceIsTaken() throws THFaceSDKException {
        // The image holds a small variant-1 face, then an unmarked skin ellipse larger than either
        // face, then a radius-35 variant-0 face.
        TestImage image = new TestImage(320, 120).face(30, 30, 20, 1)
                .ellipse(120, 60, 60, 30, TestImage.SKIN)
                .face(250, 60, 35, 0);

        byte[] feature = extract(image);

        // The result matches a separate variant-0 face within 0.05 of 1, so the big variant-0 face
        // was taken rather than the ellipse or the smaller face.
        assertEquals(1f, sdk.compare(feature, extract(new TestImage(120, 100).face(60, 50, 30, 0))), 0.05f);
    }

    @Test
    public void angleAndConfidenceLimits() throws THFaceSDKException {
        // The 40×15 ellipse is expected to fail on roll 90, and the skin ring with a background
        // centre on confidence under 0.7, as the messages say.
        TestImage flat = new TestImage(120, 100).ellipse(60, 50, 40, 15, TestImage.SKIN);
        TestImage ring = new TestImage(120, 100).ellipse(60, 50, 30, 30, TestImage.SKIN)
                .ellipse(60, 50, 18, 18, TestImage.BACKGROUND);
        assertNull("roll 90", extract(flat));
        assertNull("confidence under 0.7", extract(ring));
        try {
            // Setting the angle to 90 and the threshold to 0.4 through the setters lets both
            // shapes through.
            sdk.setAllowedMaxFaceAngel(90);
            sdk.setConfidenceThreshold(0.4f);
            assertNotNull(extract(flat));
            assertNotNull(extract(ring));

            sdk.setAllowedMaxFaceAngel(THFaceFeatureSDK.DEFAULT_ANGLE);
            sdk.release();
            // After release, the five-argument init sets angle 90 and confidence 0.7, replacing
            // the 0.4 set earlier. The flat ellipse passes and the ring fails again.
            sdk.init((short) 1, "", "", 90, 0.7f);
            assertNotNull(extract(flat));
            assertNull(extract(ring));
        } finally {
            sdk.setAllowedMaxFaceAngel(THFaceFeatureSDK.DEFAULT_ANGLE);
            sdk.setConfidenceThreshold(THFaceFeatureSDK.DEFAULT_CONFIDENCE);
        }
    }

    @Test(timeout = 10000)
    public void noFaceGivesNullAndNullPositionOrFormatThrows() throws THFaceSDKException {
        TestImage empty = new TestImage(120, 100);
        assertNull(extract(empty));
        // With no position given, extraction throws instead of returning the null given for a face
        // that isn't found.
        assertThrows(THFaceSDKException.class,
                () -> sdk.extractFaceFeatureWithPosition(empty.bgr, 120, 100, THFaceSDKImageFormat.BGR, null));
        THFI_FacePos pos = new THFI_FacePos();
        // 33 failing calls come before one that must still succeed within the 10 s timeout.
        for (int i = 0; i <= 32; i++) {
            assertThrows(NullPointerException.class, () -> sdk.extractFaceFeatureWithPosition(empty.bgr, 120, 100, null, pos));
        }
        assertNotNull("a failed call gives its channel back", extract(new TestImage(120, 100).face(60, 50, 30, 0)));
    }
}
