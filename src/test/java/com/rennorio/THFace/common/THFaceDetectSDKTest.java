/*
 * Tests the shared face detector on a 200×120 image with two drawn faces, in BGR and in NV21, and
 * tests the native NV21-to-BGR conversion on a tiny frame. @Before re-initialises the singleton
 * with 2, and the test that releases it starts it again in finally. The checks cover boxes,
 * angles, quality, landmarks on request, the limit on faces returned, short input, an invalid init
 * and calls that throw.
 */
package com.rennorio.THFace.common;

import com.rennorio.THFace.THFI_FacePos;
import com.rennorio.THFace.THFaceNative;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class THFaceDetectSDKTest {
    private final THFaceDetectSDK sdk = THFaceDetectSDK.getInstance();
    /**
     * The faces are centred at (50,60) with radius 30 and at (140,60) with radius 25; mark
     * variants 0 and 1 keep them distinct.
     */
    private final TestImage image = new TestImage(200, 120).face(50, 60, 30, 0).face(140, 60, 25, 1);

    @Before
    public void init() {
        sdk.init((short) 2);
    }

    private static void assertBox(THFI_FacePos pos, int left, int top, int right, int bottom) {
        assertArrayEquals(new int[]{left, top, right, bottom},
                new int[]{pos.rcFace.left, pos.rcFace.top, pos.rcFace.right, pos.rcFace.bottom});
    }

    @Test
    public void detectsTwoFacesInBgrImage() throws THFaceSDKException {
        THFI_FacePos[] faces = sdk.detect(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR);

        assertEquals(2, faces.length);
        // Each box runs from centre minus radius to centre plus radius plus one: 50−30=20 and
        // 50+30+1=81 for the first face, 140−25=115 and 140+25+1=166 for the second.
        assertBox(faces[0], 20, 30, 81, 91);
        assertBox(faces[1], 115, 35, 166, 86);
        assertEquals(38, faces[0].ptLeftEye.x);
        assertEquals(54, faces[0].ptLeftEye.y);
        assertEquals(0, faces[0].fAngle.yaw);
        assertEquals(0, faces[0].fAngle.roll);
        assertEquals(0.76f, faces[0].fAngle.confidence, 0.01f);
        assertEquals(76, faces[0].nQuality);
        // Without the landmark flag, the positions come back with landmarks null.
        assertNull(faces[0].landmarks);
    }

    @Test
    public void detectsFacesWithLandmarksInNv21Frame() throws THFaceSDKException {
        // The trailing true asks for landmarks. The NV21 frame carries only the grey layout, yet
        // the same box comes back.
        THFI_FacePos[] faces = sdk.detect(image.nv21(), image.width, image.height, THFaceSDKImageFormat.NV21, true);

        assertEquals(2, faces.length);
        assertBox(faces[1], 115, 35, 166, 86);
        assertEquals(106, faces[1].landmarks.count);
    }

    @Test
    public void nv21ToBgrConvertsEachPixelWithItsBlocksChroma() {
        // This is a 4×2 frame: eight Y bytes (row 0, then row 1), then one V,U pair per 2×2 block,
        // V first. Block 0 gets V=240, U=90 and block 1 the neutral 128,128.
        byte[] nv21 = {82, 82, 16, 16, (byte) 235, (byte) 235, 82, 82, (byte) 240, 90, (byte) 128, (byte) 128};
        byte[] bgr = new byte[4 * 2 * 3];

        THFaceNative.getInstance().NV21TOBGR(nv21, bgr, 4, 2);

        // Columns 0–1 of both rows share block 0's chroma, so Y=82 gives B,G,R 0,1,255 and Y=235
        // gives 178,179,255. Columns 2–3 are neutral, so Y=16 gives 0,0,0 and Y=82 gives grey 77.
        int[] expected = {0, 1, 255, 0, 1, 255, 0, 0, 0, 0, 0, 0,
                178, 179, 255, 178, 179, 255, 77, 77, 77, 77, 77, 77};
        for (int i = 0; i < expected.length; i++) {
            // Masking with 255 compares each byte as an unsigned value.
            assertEquals("byte " + i, expected[i], bgr[i] & 255);
        }
    }

    @Test(timeout = 10000)
    public void detectRules() throws THFaceSDKException {
        // A limit of 0 still returns both faces, while a limit of 1 keeps only the left face.
        assertEquals("below 1 means the default of 32", 2,
                sdk.detect(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR, 0, false).length);
        THFI_FacePos[] first = sdk.detect(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR, 1, false);
        assertEquals(1, first.length);
        assertBox(first[0], 20, 30, 81, 91);
        assertEquals("a short array has no faces", 0,
                sdk.detect(new byte[100], image.width, image.height, THFaceSDKImageFormat.BGR).length);
        assertThrows(RuntimeException.class, () -> sdk.init((short) 33));
        // 33 calls fail in a row with a null format. The detect that follows must still find both
        // faces, and the 10 s timeout ends the test should that call block.
        for (int i = 0; i <= 32; i++) {
            assertThrows(NullPointerException.class, () -> sdk.detect(image.bgr, image.width, image.height, null));
        }
        assertEquals("a failed call gives its channel back", 2,
                sdk.detect(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR).length);

        // Once released, detect throws; finally restores the shared detector for the other tests.
        sdk.release();
        try {
            assertThrows(THFaceSDKException.class,
                    () -> sdk.detect(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR));
        } finally {
            sdk.init((short) 2);
        }
    }
}
