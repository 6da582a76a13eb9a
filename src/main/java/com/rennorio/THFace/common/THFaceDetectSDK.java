package com.rennorio.THFace.common;

import com.rennorio.THFace.THFI_FacePos;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton wrapper for native face detection. Concurrency is capped by a queue of channel ids,
 * one taken per call.
 */
public class THFaceDetectSDK extends THFaceSDKCommon {

    private boolean isFaceSDKInited = false;

    /**
     * Holds the free channel ids 0..n-1. It is created only when init succeeds.
     */
    private LinkedBlockingQueue<Short> faceChannelList;

    /**
     * Used whenever a caller passes a maxFaces value below 1.
     */
    private static int DEFAULT_DETECT_MAX_FACES = 32;

    /**
     * Used as sampleSize by the detect overloads that don't take one.
     */
    public static int DEFAULT_DETECT_SAMPLE_SIZE = 360;

    private static THFaceDetectSDK instance = new THFaceDetectSDK();

    private THFaceDetectSDK() {

    }

    public static THFaceDetectSDK getInstance() {
        return instance;
    }

    /**
     * Detect faces from image;
     * <p>
     * if detect succeed, the detect result will be return, if there is
     * no face detect, a empty array will be return, if something is wrong
     * during the, a THFaceSDKException will be thrown
     *
     * @param img image data
     * @param width the width of the image
     * @param height the height of the image
     * @param imageMode image format of the image data, it should be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @return a detect result;
     * @throws THFaceSDKException
     *             <table>
     *             <tr>
     *             <td>If SDK is not inited</td>
     *             <td>SDK_NOT_INITED</td>
     *             </tr>
     *             <tr>
     *             <td>If other error!</td>
     *             <td>Other</td>
     *             </tr>
     *             </table>
     */
    public THFI_FacePos[] detect(byte[] img, int width, int height, THFaceSDKImageFormat imageMode) throws THFaceSDKException {
        return detect(img, width, height, imageMode, DEFAULT_DETECT_MAX_FACES, false);
    }


    /**
     * Detect faces from image;
     * <p>
     * if detect succeed, the detect result will be return, if there is
     * no face detect, a empty array will be return, if something is wrong
     * during the, a THFaceSDKException will be thrown
     *
     * @param img image data
     * @param width the width of the image
     * @param height the height of the image
     * @param imageMode image format of the image data, it should be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @param withLandMark landmark or not
     * @return a detect result;
     * @throws THFaceSDKException
     *             <table>
     *             <tr>
     *             <td>If SDK is not inited</td>
     *             <td>SDK_NOT_INITED</td>
     *             </tr>
     *             <tr>
     *             <td>If other error!</td>
     *             <td>Other</td>
     *             </tr>
     *             </table>
     */
    public THFI_FacePos[] detect(byte[] img, int width, int height, THFaceSDKImageFormat imageMode, boolean withLandMark) throws THFaceSDKException {
        return detect(img, width, height, imageMode, DEFAULT_DETECT_MAX_FACES, withLandMark);
    }


    /**
     * Detect faces from image;
     * <p>
     * if detect succeed, the detect result will be return, if there is
     * no face detect, a empty array will be return, if something is wrong
     * during the, a THFaceSDKException will be thrown
     *
     * @param img image data
     * @param width the width of the image
     * @param height the height of the image
     * @param imageMode image format of the image data, it should be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @param maxFaces max number of face for the image
     * @param withLandMark landmark or not
     * @return a detect result;
     * @throws THFaceSDKException
     *             <table>
     *             <tr>
     *             <td>If SDK is not inited</td>
     *             <td>SDK_NOT_INITED</td>
     *             </tr>
     *             <tr>
     *             <td>If other error!</td>
     *             <td>Other</td>
     *             </tr>
     *             </table>
     */
    public THFI_FacePos[] detect(byte[] img, int width, int height, THFaceSDKImageFormat imageMode, int maxFaces, boolean withLandMark) throws THFaceSDKException {
        return detect(img, width, height, imageMode, maxFaces, DEFAULT_DETECT_SAMPLE_SIZE, withLandMark);
    }

    /**
     * Detect faces from image;
     * <p>
     * if detect succeed, the detect result will be return, if there is
     * no face detect, a empty array will be return, if something is wrong
     * during the, a THFaceSDKException will be thrown
     *
     * @param img image data
     * @param width the width of the image
     * @param height the height of the image
     * @param imageMode image format of the image data, it should be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @param maxFaces max number of face for the image
     * @param sampleSize sparsity size;
     * @param withLandMark landmark or not
     * @return a detect result;
     * @throws THFaceSDKException
     *             <table>
     *             <tr>
     *             <td>If SDK is not inited</td>
     *             <td>SDK_NOT_INITED</td>
     *             </tr>
     *             <tr>
     *             <td>If other error!</td>
     *             <td>Other</td>
     *             </tr>
     *             </table>
     */
    public THFI_FacePos[] detect(byte[] img, int width, int height, THFaceSDKImageFormat imageMode, int maxFaces, int sampleSize, boolean withLandMark) throws THFaceSDKException {
        // A null image yields null, not an empty array as for a no-face result.
        if (img == null) {
            return null;
        }
        if (!isFaceSDKInited) {
            throw new THFaceSDKException(THFaceSDKException.SDK_NOT_INITED,
                    "Please call init to init the native sdk!");
        }
        // A zero or negative limit falls back to 32, so the native call always gets room for at
        // least one face.
        if (maxFaces < 1) {
            maxFaces = DEFAULT_DETECT_MAX_FACES;
        }
        // Every slot gets a fresh object before the native call, so no entry is null.
        THFI_FacePos[] facePos = new THFI_FacePos[maxFaces];
        for (int i = 0; i < maxFaces; i++) {
            facePos[i] = new THFI_FacePos(withLandMark);
        }
        int ret = 0;
        short faceChannelId = 0;
        try {
            // Blocks until a channel is free. With n channels, at most n detections run at once.
            faceChannelId = applyChannelId(faceChannelList);
        } catch (InterruptedException e) {
            throw new THFaceSDKException(THFaceSDKException.Other, e.getMessage());
        }
        try {
            ret = thFaceNative.FaceDetect(faceChannelId, img, imageMode.ordinal(), 24, width, height, facePos, maxFaces, sampleSize);
        } finally {
            try {
                // The channel is returned before the result checks, so the checks below do not
                // hold it, and also when the call throws.
                giveBackChannelId(faceChannelList, faceChannelId);
            } catch (InterruptedException e) {
                throw new THFaceSDKException(THFaceSDKException.Other, e.getMessage());
            }
        }
        // A negative native result is reported as no faces, not as an exception.
        if (ret < 0) {
            return new THFI_FacePos[0];
        }
        // A count above the slots supplied would index past them, so it is treated as an error.
        if (ret > maxFaces) {
            throw new THFaceSDKException(THFaceSDKException.Other,
                    "Error in native sdk call!");
        }
        // When every slot was filled, the full array is returned without copying.
        if (maxFaces == ret) {
            return facePos;
        }

        // Trims to the first ret entries. For example, maxFaces 32 and ret 3 give a 3-element
        // array.
        THFI_FacePos[] facePosRet = new THFI_FacePos[ret];
        for (int i = 0; i < ret; i++) {
            facePosRet[i] = facePos[i];
        }

        return facePosRet;
    }

    /**
     * init the sdk
     * <p>
     * call this method to initialize the sdk with the channelNum param;
     *
     * @param channelNum the number of channel, it will affect the number of the
     *                   thread can use the method at a same time;
     * @return if return value less than channelNum, the channelNum param is too large and channelNum is
     * set the value returned;
     */
    public synchronized int init(short channelNum) {
        return init(channelNum, "", "");
    }

    /**
     * init the sdk
     * <p>
     * call this method to initialize the sdk with the channelNum param;
     *
     * @param channelNum  the number of channel, it will affect the number of the
     *                    thread can use the method at a same time;
     * @param modelDir    assets model folder of the resource
     * @param tmpDir      temporary folder
     * @return if return value less than channelNum, the channelNum param is too large and channelNum is
     * set the value returned;
     */
    public synchronized int init(short channelNum, String modelDir, String tmpDir) {
        // Checked before the initialized test, so an oversized count throws even after init.
        if (channelNum > maxSDKChannel) {
            throw new RuntimeException("Channel number can not be larger than " + maxSDKChannel + "!");
        }
        // A repeat call returns the requested count, not the count actually set up.
        if (isFaceSDKInited) {
            return channelNum;
        }
        int ret = thFaceNative.InitFaceDetect(modelDir, tmpDir, channelNum);
        // On a short grant nothing is marked initialized. The caller must call init again with ret
        // or less.
        if (ret < channelNum) {
            return ret;
        }
        // The queue size equals the granted count, which bounds how many detect calls run at once.
        initFaceChannelList((short) ret);
        isFaceSDKInited = true;
        return ret;
    }

    /**
     * release the resource of the sdk
     */
    public void release() {
        // Afterwards detect throws SDK_NOT_INITED until init succeeds again.
        thFaceNative.FaceDetectRelease();
        isFaceSDKInited = false;
    }


    /**
     * Ids run 0..channelNum-1. For example, 4 gives 0, 1, 2, 3.
     */
    private void initFaceChannelList(short channelNum) {
        faceChannelList = new LinkedBlockingQueue<>();
        for (short i = 0; i < channelNum; i++) {
            faceChannelList.add(i);
        }
    }

}
