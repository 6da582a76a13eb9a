/*
 * Tests that the landmark detector finds both drawn faces and gives each 106 landmarks, with ids 0
 * to 105 in order and every point inside the face's box, edges included. It also tests that detect
 * throws once the detector is released. The plain detector and the landmark detector are both
 * initialised before each test, and the released one is started again in finally for later tests.
 */
package com.rennorio.THFace.common;

import com.rennorio.THFace.Landmark;
import com.rennorio.THFace.THFI_FacePos;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class THFaceLandMarkDetectSDKTest {
    private final THFaceLandMarkDetectSDK sdk = THFaceLandMarkDetectSDK.getInstance();
    private final TestImage image = new TestImage(200, 120).face(50, 60, 30, 0).face(140, 60, 25, 1);

    @Before
    public void init() {
        THFaceDetectSDK.getInstance().init((short) 1);
        sdk.init((short) 1);
    }

    @Test
    public void everyFaceGets106LandmarksInItsBox() throws THFaceSDKException {
        THFI_FacePos[] faces = sdk.detect(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR);

        assertEquals(2, faces.length);
        for (THFI_FacePos face : faces) {
            assertEquals(106, face.landmarks.count);
            for (int i = 0; i < face.landmarks.count; i++) {
                Landmark mark = face.landmarks.marks[i];
                assertEquals(i, mark.id);
                assertTrue(mark.x >= face.rcFace.left && mark.x <= face.rcFace.right);
                assertTrue(mark.y >= face.rcFace.top && mark.y <= face.rcFace.bottom);
            }
        }
    }

    @Test
    public void detectBeforeInitThrows() {
        sdk.release();
        try {
            assertThrows(THFaceSDKException.class,
                    () -> sdk.detect(image.bgr, image.width, image.height, THFaceSDKImageFormat.BGR));
        } finally {
            sdk.init((short) 1);
        }
    }
}
