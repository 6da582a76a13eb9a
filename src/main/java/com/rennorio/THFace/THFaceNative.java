/*
 * Singleton binding to the native library: methods pass images and caller-made result objects to
 * native code, which fills them in. Detection, landmarks, features and liveness each have an Init,
 * work and Release call. Work calls take a channel id below the count that Init returned.
 */
package com.rennorio.THFace;

public class THFaceNative {

    private THFaceNative() {
    }

    private static THFaceNative faceNative = new THFaceNative();

    public static final int IMAGEMODE_BGR = 0;

    public static final int IMAGEMODE_NV21 = 1;

    public static THFaceNative getInstance() {
        return faceNative;
    }

    static {
        // Runs once on first use of the class, so every native method is bound before getInstance
        // returns.
        System.loadLibrary("THFaceNative-jni");
    }

    native public void NV21TOBGR(byte[] src, byte[] dst, int width, int height);

    native public int InitFaceDetect(String modelPath, String licencePath, short channelNum);

    /**
     * The wrapper reads the return as the count of filled facePos entries; a negative value means
     * no faces.
     */
    native public int FaceDetect(short channelId, byte[] img, int imgMode, int imgDataType, int width, int height, THFI_FacePos[] facePos, int nMaxFaceNum, int imgSize4Detect);

    native public void FaceDetectRelease();

    native public int InitFaceLandMarkDetect(String modelPath, String licencePath, short channelNum);

    native public int FaceLandMarkDetect(short channelId, byte[] img, int imgMode, int width, int height, THFI_FacePos pos, float threshold);

    native public int FaceLandMarkDetectRelease();

    native public int InitFaceEngine(String modelPath, String licencePath, short channelNum);

    native public int GetFeaturesSize();

    native public int GetFeatures(short channelId, byte[] img, int imgMode, int width, int height, THFI_FacePos pos, byte[] features);

    native public float FaceCompare(byte[] features, byte[] features2);

    native public void FaceEngineRelease();

    native public int InitFaceLive(String modelPath, String licencePath, short channelNum);

    native public float[] FaceDetectLive(short channelId, byte[] imgColor, byte[] imgIr, int imgDataType, int iWidth, int iHeight, THFI_FacePos posColor, THFI_FacePos posIr, int threshold);

    native public void FaceLiveRelease();
}
