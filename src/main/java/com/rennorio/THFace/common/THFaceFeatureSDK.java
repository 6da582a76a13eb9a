package com.rennorio.THFace.common;

import com.rennorio.THFace.THFI_FacePos;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton wrapper for feature extraction and comparison. Extracting without a given position
 * also needs THFaceDetectSDK initialized.
 */
public class THFaceFeatureSDK extends THFaceSDKCommon {

    private LinkedBlockingQueue<Short> featureChannelList;

    public static int DEFAULT_ANGLE = 30;

    public static float DEFAULT_CONFIDENCE = 0.7f;

    private boolean isFeatureSDKInited = false;

    /**
     * A face whose absolute yaw, pitch or roll is above this is rejected during extraction.
     */
    private int allowedMaxFaceAngel = DEFAULT_ANGLE;

    /**
     * A face with fAngle.confidence below this is skipped during extraction.
     */
    private float confidenceThreshold = DEFAULT_CONFIDENCE;

    private static THFaceFeatureSDK instance = new THFaceFeatureSDK();

    private THFaceFeatureSDK() {

    }

    public static THFaceFeatureSDK getInstance() {
        return instance;
    }

    /**
     * Passes empty model and temp paths to the native init.
     */
    public synchronized int init(short channelNum) {
        if (isFeatureSDKInited) {
            return channelNum;
        }
        int ret = thFaceNative.InitFaceEngine("", "", channelNum);
        if (ret < channelNum) {
            return ret;
        }
        initFeatureChannelList((short) ret);
        isFeatureSDKInited = true;
        return ret;
    }

    /**
     * The thresholds are set even when init was already done or granted fewer channels.
     */
    public synchronized int init(short channelNum, int allowedMaxFaceAngel, float faceConfidenceThreshold) {
        int ret = init(channelNum);
        this.allowedMaxFaceAngel = allowedMaxFaceAngel;
        this.confidenceThreshold = faceConfidenceThreshold;
        return ret;
    }

    /**
     * init the sdk
     * <p>
     * call this method to initialize the sdk with the channelNum param;
     *
     * @param channelNum  the number of channel, it will affect the number of the
     *                    thread can use the method at a same time;
     * @param modelDir    assets model folder of resource
     * @param tmpDir      temporary folder;
     * @return if return value less than channelNum, the channelNum param is too large and channelNum is
     * set the value returned;
     */
    public synchronized int init(short channelNum, String modelDir, String tmpDir) {
        if (isFeatureSDKInited) {
            return channelNum;
        }
        int ret = thFaceNative.InitFaceEngine(modelDir, tmpDir, channelNum);
        if (ret < channelNum) {
            return ret;
        }
        initFeatureChannelList((short) ret);
        isFeatureSDKInited = true;
        return ret;
    }

    /**
     * init the sdk
     * <p>
     * call this method to initialize the sdk with the channelNum param and set the attribute of
     * the face allowed max angel and the threshold of the quality of the face;
     *
     * @param channelNum             the number of channel, it will affect the number of the
     *                               thread can use the method at a same time;
     * @param modelDir               assets model folder of resource
     * @param tmpDir                 temporary folder;
     * @param allowedMaxFaceAngel    face max angel;
     * @param faceConfidenceThreshold face quality threshold;
     * @return if return value less than channelNum, the channelNum param is too large and channelNum is
     * set the value returned;
     */
    public int init(short channelNum, String modelDir, String tmpDir, int allowedMaxFaceAngel, float faceConfidenceThreshold) {
        // Returns before touching the thresholds if already initialized. Use the setters to change
        // them then.
        if (isFeatureSDKInited) {
            return channelNum;
        }
        int ret = init(channelNum, modelDir, tmpDir);
        // Applied even when init granted fewer channels than requested.
        this.allowedMaxFaceAngel = allowedMaxFaceAngel;
        this.confidenceThreshold = faceConfidenceThreshold;
        return ret;
    }

    /**
     * release the resource of the sdk
     */
    public void release() {
        thFaceNative.FaceEngineRelease();
        isFeatureSDKInited = false;
    }

    /**
     * extract face feature with a face position
     * <p>
     * you should get the face position with `THFaceDetectSDK.getInstance().detect(...)`
     * then call this method with correct params.
     *
     * @param img       picture data;
     * @param width     the width of the image matrix
     * @param height    the height of the image matrix
     * @param imageMode the image mode, it should be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21, should be the
     *                  same as the image
     * @param position  face position;
     * @return byte array of the face feature;
     * @throws THFaceSDKException
     *              <table>
     *              <tr>
     *              <td>If SDK is not inited</td>
     *              <td>SDK_NOT_INITED</td>
     *              </tr>
     *              <tr>
     *              <td>If other error!</td>
     *              <td>Other</td>
     *              </tr>
     *              </table>
     */
    public byte[] extractFaceFeatureWithPosition(byte[] img,
                                                 int width, int height, THFaceSDKImageFormat imageMode,
                                                 THFI_FacePos position) throws THFaceSDKException {
        // A supplied position gets no angle or confidence filtering.
        return _extract(img, width, height, imageMode,
                position);
    }

    /**
     * extract face feature
     *
     * @param img       picture data;
     * @param width     the width of the image matrix
     * @param height    the height of the image matrix
     * @param imageMode the image mode, it should be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21, should be the
     *                  same as the image
     * @return byte array of the face feature
     * @throws THFaceSDKException
     *              <table>
     *              <tr>
     *              <td>If SDK is not inited</td>
     *              <td>SDK_NOT_INITED</td>
     *              </tr>
     *              <tr>
     *              <td>If other error!</td>
     *              <td>Other</td>
     *              </tr>
     *              </table>
     */
    public byte[] extractFaceFeature(byte[] img,
                                     int width, int height, THFaceSDKImageFormat imageMode) throws THFaceSDKException {
        // Defaults are up to 5 faces and a detection sample size of 360.
        return extractFaceFeature(img, width, height, imageMode, 5, THFaceDetectSDK.DEFAULT_DETECT_SAMPLE_SIZE);
    }

    /**
     * extract face feature
     *
     * @param img        picture data;
     * @param width      the width of the image matrix
     * @param height     the height of the image matrix
     * @param imageMode  the image mode, it should be THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21, should be the
     *                   same as the image
     * @param maxFaces   max number of face for the image
     * @param sampleSize if you want to get face feature from a big image(3000 * 4000), resize the image to the
     *                   sampleSize to speed up the detection!
     * @return byte array of the face feature
     * @throws THFaceSDKException
     *                             <table>
     *                             <tr>
     *                             <td>If SDK is not inited</td>
     *                             <td>SDK_NOT_INITED</td>
     *                             </tr>
     *                             <tr>
     *                             <td>If other error!</td>
     *                             <td>Other</td>
     *                             </tr>
     *                             </table>
     */
    public byte[] extractFaceFeature(byte[] img,
                                     int width, int height,
                                     THFaceSDKImageFormat imageMode, int maxFaces, int sampleSize)
            throws THFaceSDKException {
        // Runs detection without landmarks, so THFaceDetectSDK must be initialized as well.
        THFI_FacePos[] facePos = THFaceDetectSDK.getInstance().detect(
                img, width, height, imageMode, maxFaces, sampleSize, false);
        int ret = facePos.length;

        // A single face must pass the confidence and angle limits itself; there is no fallback.
        if (ret == 1) {
            THFI_FacePos pos = facePos[0];
            if (pos.fAngle.confidence < confidenceThreshold
                    || Math.abs(pos.fAngle.pitch) > allowedMaxFaceAngel
                    || Math.abs(pos.fAngle.roll) > allowedMaxFaceAngel
                    || Math.abs(pos.fAngle.yaw) > allowedMaxFaceAngel) {
                // face angle invalid!
                return null;
            }

            return _extract(img, width, height, imageMode, pos);
        } else if (ret > 1) {
            // -1 means no face passed the filters.
            int maxSizeFaceIndex = -1;
            int maxSize = 0;
            THFI_FacePos p;
            for (int i = 0; i < facePos.length; i++) {
                p = facePos[i];
                if (p.fAngle.confidence < confidenceThreshold
                        || Math.abs(p.fAngle.pitch) > allowedMaxFaceAngel
                        || Math.abs(p.fAngle.roll) > allowedMaxFaceAngel
                        || Math.abs(p.fAngle.yaw) > allowedMaxFaceAngel) {
                    continue;
                }
                // For example, left 10, right 110, top 20 and bottom 170 give 100 * 150 = 15000.
                int size = (p.rcFace.bottom - p.rcFace.top) * (p.rcFace.right - p.rcFace.left);
                // The strict comparison keeps the earlier face on ties, and a face with zero area
                // is never chosen.
                if (size > maxSize) {
                    maxSize = size;
                    maxSizeFaceIndex = i;
                }
            }

            if (maxSizeFaceIndex != -1) {
                THFI_FacePos pos = facePos[maxSizeFaceIndex];
                return _extract(img, width, height, imageMode, pos);
            }
            return null;
        } else {
            // When no face is detected, the result is null and nothing is thrown.
            return null;
        }
    }

    /**
     * compare two face feature;
     *
     * @param feature1 first face feature
     * @param feature2 second face feature
     * @return Compare
     */
    public float compare(byte[] feature1,
                         byte[] feature2) {
        // Delegates directly; no init check is made here.
        return thFaceNative.FaceCompare(feature1, feature2);
    }

    private byte[] _extract(byte[] img,
                            int width, int height, THFaceSDKImageFormat img_mode,
                            THFI_FacePos pos) throws THFaceSDKException {
        // A null image returns null before the init check, so it never throws.
        if (img == null) {
            return null;
        }
        if (pos == null) {
            throw new THFaceSDKException(THFaceSDKException.Other,
                    "Face position can not be null!");
        }

        if (!isFeatureSDKInited) {
            throw new THFaceSDKException(THFaceSDKException.SDK_NOT_INITED,
                    "Please call init method to init the native sdk!");
        }
        // The buffer length is fetched from the native engine on every call.
        int size = thFaceNative.GetFeaturesSize();
        byte[] feature = new byte[size];

        int ret = 0;
        short featureChannelId;
        try {
            // Blocks until a feature channel is free.
            featureChannelId = applyChannelId(featureChannelList);
        } catch (Exception e) {
            throw new THFaceSDKException(THFaceSDKException.Other, e.getMessage());
        }
        try {
            ret = thFaceNative.GetFeatures(featureChannelId, img, img_mode.ordinal(), width, height, pos, feature);
        } finally {
            try {
                giveBackChannelId(featureChannelList, featureChannelId);
            } catch (InterruptedException e) {
                throw new THFaceSDKException(THFaceSDKException.Other, e.getMessage());
            }
        }
        // Only a native result of exactly 1 counts as success. Any other value yields null.
        if (ret == 1) {
            return feature;
        }

        return null;
    }


    public int getAllowedMaxFaceAngel() {
        return allowedMaxFaceAngel;
    }

    public void setAllowedMaxFaceAngel(int allowedMaxFaceAngel) {
        this.allowedMaxFaceAngel = allowedMaxFaceAngel;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public void setConfidenceThreshold(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    /**
     * Ids run 0..channelNum-1, one for each extraction running at the same time.
     */
    private void initFeatureChannelList(short channelNum) {
        featureChannelList = new LinkedBlockingQueue<>();
        for (short i = 0; i < channelNum; i++) {
            featureChannelList.add(i);
        }
    }

}
