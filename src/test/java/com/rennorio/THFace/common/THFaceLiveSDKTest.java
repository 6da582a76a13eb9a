/*
 * Tests liveness scoring of a colour frame with an IR frame; the IR frame is the drawn image's
 * grey copy passed as BGR, its three channels being equal. Scores come back as a pair, colour
 * first, IR second. The overload that takes detected positions must give exactly the pair that the
 * self-detecting call gives. The second test covers missing input, a null format and a released
 * SDK.
 */
package com.rennorio.THFace.common;

import com.rennorio.THFace.THFI_FacePos;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class THFaceLiveSDKTest {
    private final THFaceLiveSDK sdk = THFaceLiveSDK.getInstance();
    private final TestImage image = new TestImage(120, 100).face(60, 50, 30, 0);

    @Before
    public void init() {
        THFaceDetectSDK.getInstance().init((short) 1);
        sdk.init((short) 1, "", "");
    }

    @Test
    public void scoresColourAndIrFrames() throws THFaceSDKException {
        float[] scores = sdk.isFaceAlive(image.bgr, image.grey(), 120, 100, THFaceSDKImageFormat.BGR);

        assertEquals(2, scores.length);
        // For a drawn face, each score lies in (0.1, 1].
        assertTrue(scores[0] > 0.1f && scores[0] <= 1f);
        assertTrue(scores[1] > 0.1f && scores[1] <= 1f);
        THFI_FacePos[] colour = THFaceDetectSDK.getInstance().detect(image.bgr, 120, 100, THFaceSDKImageFormat.BGR);
        THFI_FacePos[] ir = THFaceDetectSDK.getInstance().detect(image.grey(), 120, 100, THFaceSDKImageFormat.BGR);
        assertArrayEquals(scores, sdk.isFaceAlive(image.bgr, image.grey(), 120, 100, THFaceSDKImageFormat.BGR, colour, ir), 0f);
    }

    @Test(timeout = 10000)
    public void nothingToCheckScoresZeroAndNullFormatOrCallBeforeInitThrows() throws THFaceSDKException {
        TestImage empty = new TestImage(120, 100);
        // Null frames, or frames with no face, give {0, 0} rather than an exception.
        assertArrayEquals(new float[2], sdk.isFaceAlive(null, null, 120, 100, THFaceSDKImageFormat.BGR), 0f);
        assertArrayEquals(new float[2], sdk.isFaceAlive(empty.bgr, empty.grey(), 120, 100, THFaceSDKImageFormat.BGR), 0f);
        THFI_FacePos[] pos = {new THFI_FacePos()};
        for (int i = 0; i <= 32; i++) {
            // 33 calls with a null format must fail, and then a colour-only call must still score
            // above 0 within the 10 s timeout.
            assertThrows(NullPointerException.class, () -> sdk.isFaceAlive(empty.bgr, null, 120, 100, null, pos, null));
        }
        assertTrue("a failed call gives its channel back", sdk.isFaceAlive(image.bgr, null, 120, 100, THFaceSDKImageFormat.BGR)[0] > 0);

        // After release, isFaceAlive throws; finally re-initialises the shared singleton.
        sdk.release();
        try {
            assertThrows(THFaceSDKException.class,
                    () -> sdk.isFaceAlive(image.bgr, image.grey(), 120, 100, THFaceSDKImageFormat.BGR));
        } finally {
            sdk.init((short) 1, "", "");
        }
    }
}
