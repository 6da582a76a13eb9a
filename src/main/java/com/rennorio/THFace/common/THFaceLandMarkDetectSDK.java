package com.rennorio.THFace.common;

import com.rennorio.THFace.THFI_FacePos;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Detects faces, then adds landmarks to each one. Needs both this SDK and THFaceDetectSDK
 * initialized.
 */
public class THFaceLandMarkDetectSDK extends THFaceSDKCommon {

    private LinkedBlockingQueue<Short> faceLandMarksChannelList;
    private boolean isFaceLandMarkSDKInited = false;
    private static int DEFAULT_DETECT_MAX_FACES = 32;

    public static int DEFAULT_DETECT_SAMPLE_SIZE = 360;

    public static float DEFAULT_LANDMARK_CONDIDENCE = 70f;

    private static THFaceLandMarkDetectSDK instance = new THFaceLandMarkDetectSDK();

    private THFaceLandMarkDetectSDK() {

    }

    public static THFaceLandMarkDetectSDK getInstance() {
        return instance;
    }


    /**
     * detect landMarks for all face position in the image
     *
     * @param img       image data
     * @param width     image width
     * @param height    image height
     * @param imageMode image mode, can be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @return face position array that contains the land mark.
     * @throws THFaceSDKException
     *                             <table>
     *                             <tr>
     *                             <td>if sdk is not inited</td>
     *                             <td>SDK_NOT_INITED</td>
     *                             </tr>
     *                             <tr>
     *                             <td>if other error occurs</td>
     *                             <td>Other</td>
     *                             </tr>
     *                             </table>
     */
    public THFI_FacePos[] detect(byte[] img,
                                 int width, int height,
                                 THFaceSDKImageFormat imageMode)
            throws THFaceSDKException {
        return detect(img, width, height, imageMode, DEFAULT_DETECT_MAX_FACES);
    }

    /**
     * detect landMarks for all face position in the image
     *
     * @param img       image data
     * @param width     image width
     * @param height    image height
     * @param imageMode image mode, can be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @param maxFaces  max number of face in image;
     * @return face position array that contains the land mark.
     * @throws THFaceSDKException <table>
     *                             <tr>
     *                             <td>if sdk is not inited</td>
     *                             <td>SDK_NOT_INITED</td>
     *                             </tr>
     *                             <tr>
     *                             <td>if other error occurs</td>
     *                             <td>Other</td>
     *                             </tr>
     *                             </table>
     */
    public THFI_FacePos[] detect(byte[] img,
                                 int width, int height,
                                 THFaceSDKImageFormat imageMode,
                                 int maxFaces)
            throws THFaceSDKException {
        return detect(img, width, height, imageMode, maxFaces, DEFAULT_DETECT_SAMPLE_SIZE);
    }


    /**
     * detect landMarks for all face position in the image
     *
     * @param img        image data
     * @param width      image width
     * @param height     image height
     * @param imageMode  image mode, can be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @param maxFaces   max number of face in image;
     * @param sampleSize sparse size;
     * @return face position array that contains the land mark.
     * @throws THFaceSDKException <table>
     *                             <tr>
     *                             <td>if sdk is not inited</td>
     *                             <td>SDK_NOT_INITED</td>
     *                             </tr>
     *                             <tr>
     *                             <td>if other error occurs</td>
     *                             <td>Other</td>
     *                             </tr>
     *                             </table>
     */
    public THFI_FacePos[] detect(byte[] img,
                                 int width, int height,
                                 THFaceSDKImageFormat imageMode,
                                 int maxFaces, int sampleSize)
            throws THFaceSDKException {
        // A null image returns null, as in THFaceDetectSDK.detect.
        if (img == null) {
            return null;
        }
        if (!isFaceLandMarkSDKInited) {
            throw new THFaceSDKException(THFaceSDKException.SDK_NOT_INITED,
                    "Please call init to init the native sdk!");
        }

        // Same fallback as the detector, applied before delegating to it.
        if (maxFaces < 1) {
            maxFaces = DEFAULT_DETECT_MAX_FACES;
        }

        // Positions come with withLandMark false, so their pFacialData and landmarks fields are
        // null.
        THFI_FacePos[] facePos = THFaceDetectSDK.getInstance().detect(
                img, width, height, imageMode, maxFaces, sampleSize, false);
        // With no faces, the empty array is returned without taking a landmark channel.
        if (facePos.length <= 0) {
            return facePos;
        }

        short faceChannelId = 0;
        try {
            // One channel is held for the whole loop, not one per face.
            faceChannelId = applyChannelId(faceLandMarksChannelList);
        } catch (InterruptedException e) {
            throw new THFaceSDKException(THFaceSDKException.Other, e.getMessage());
        }
        try {
            for (THFI_FacePos pos : facePos) {
                // The return value is not checked, and the same pos objects are returned to the
                // caller.
                thFaceNative.FaceLandMarkDetect(faceChannelId, img, imageMode.ordinal(), width, height, pos, 0.0f);
            }
        } finally {
            try {
                giveBackChannelId(faceLandMarksChannelList, faceChannelId);
            } catch (InterruptedException e) {
                throw new THFaceSDKException(THFaceSDKException.Other, e.getMessage());
            }
        }
        return facePos;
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
        // Checked before the initialized test, so an oversized request throws every time.
        if (channelNum > maxSDKChannel) {
            throw new RuntimeException("Channel number can not be larger than " + maxSDKChannel + "!");
        }
        // A repeat call returns the requested count, not the count actually set up.
        if (isFaceLandMarkSDKInited) {
            return channelNum;
        }
        int ret = thFaceNative.InitFaceLandMarkDetect(modelDir, tmpDir, channelNum);

        // On a short grant nothing is marked initialized, so detect keeps throwing SDK_NOT_INITED.
        if (ret < channelNum) {
            return ret;
        }
        initfaceLandMarksChannelList((short) ret);
        isFaceLandMarkSDKInited = true;
        return ret;
    }


    /**
     * release the resource of the sdk
     */
    public synchronized void release() {
        // Synchronized, so it cannot interleave with init.
        thFaceNative.FaceLandMarkDetectRelease();
        isFaceLandMarkSDKInited = false;
    }

    /**
     * Ids run 0..channelNum-1.
     */
    private void initfaceLandMarksChannelList(short channelNum) {
        faceLandMarksChannelList = new LinkedBlockingQueue<>();
        for (short i = 0; i < channelNum; i++) {
            faceLandMarksChannelList.add(i);
        }
    }

}
