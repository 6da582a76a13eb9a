package com.rennorio.THFace.common;

import com.rennorio.THFace.THFI_FacePos;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Checks liveness from a color frame and an IR frame. Both frames are read with one width, height
 * and format.
 */
public class THFaceLiveSDK extends THFaceSDKCommon {

    /**
     * The initial threshold. An init call without a threshold reuses the current value.
     */
    public static int DefaultLiveThreshold = 60;

    private LinkedBlockingQueue<Short> faceLiveChannelList;

    private boolean isFaceLiveSDKInited = false;

    private int threshold = DefaultLiveThreshold;

    private static THFaceLiveSDK instance = new THFaceLiveSDK();

    private THFaceLiveSDK() {

    }

    public static THFaceLiveSDK getInstance() {
        return instance;
    }

    /**
     * detect face with color/ir image, extract their position and show the result;
     * <p>
     * 0. if both color and ir input are missing, a 0 array will be returned;
     * 1. face detection is called automatically on both images
     *
     * @param img_color    picture for color
     * @param img_ir       picture for ir
     * @param color_width  width of the image matrix
     * @param color_height height of the image matrix
     * @param color_format image mode, THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @return face living probability value array, 2;
     */
    public float[] isFaceAlive(byte[] img_color, byte[] img_ir,
                               int color_width, int color_height, THFaceSDKImageFormat color_format) throws THFaceSDKException {
        if (!isFaceLiveSDKInited) {
            throw new THFaceSDKException(THFaceSDKException.SDK_NOT_INITED, "Please call init to init the native sdk!");
        }

        // Returned as {0, 0} when there is nothing to check.
        float[] score = new float[2];
        score[0] = 0;
        score[1] = 0;

        if (img_color == null && img_ir == null) {
            return score;
        }

        THFI_FacePos[] facePos_color = new THFI_FacePos[]{new THFI_FacePos()};
        THFI_FacePos[] facePos_ir = new THFI_FacePos[]{new THFI_FacePos()};

        // detect on color frame
        int ret_color = 0;
        if (img_color != null) {
            // Detection is limited to one face; only the first position reaches the native call.
            facePos_color = THFaceDetectSDK.getInstance().detect(img_color, color_width, color_height, color_format, 1, false);
            ret_color = facePos_color.length;
        }

        // A missing image or a frame with no face becomes an empty byte array and a blank
        // position, so neither is passed on as null.
        if (img_color == null || ret_color <= 0) {
            img_color = new byte[0];
            facePos_color = new THFI_FacePos[]{new THFI_FacePos()};
        }

        // detect on ir frame
        int ret_ir = 0;
        if (img_ir != null) {
            // The IR image uses the color frame's width, height and format, so both must share
            // them.
            facePos_ir = THFaceDetectSDK.getInstance().detect(img_ir, color_width, color_height, color_format, 1, false);
            ret_ir = facePos_ir.length;
        }

        if (img_ir == null || ret_ir <= 0) {
            img_ir = new byte[0];
            facePos_ir = new THFI_FacePos[]{new THFI_FacePos()};
        }

        // Both position arrays here always hold exactly one element.
        return isFaceAlive(img_color, img_ir,
                color_width, color_height, color_format, facePos_color, facePos_ir);
    }


    /**
     * check face liveness with color/ir image and given face positions;
     * <p>
     * 0. if both color and ir input are missing, a 0 array will be returned;
     *
     * @param img_color     picture for color
     * @param img_ir        picture for ir
     * @param color_width   width of the image matrix
     * @param color_height  height of the image matrix
     * @param color_format  image mode, THFaceSDKImageFormat.BGR or THFaceSDKImageFormat.NV21
     * @param facePos_color face position and other info`(landmark, post, angle ...)` from color image;
     * @param facePos_ir    face position and other info`(landmark, post, angle ...)` from IR image;
     * @return face living probability value array, 2;
     */
    public float[] isFaceAlive(byte[] img_color, byte[] img_ir,
                               int color_width, int color_height, THFaceSDKImageFormat color_format,
                               THFI_FacePos[] facePos_color, THFI_FacePos[] facePos_ir) throws THFaceSDKException {
        if (!isFaceLiveSDKInited) {
            throw new THFaceSDKException(THFaceSDKException.SDK_NOT_INITED, "Please call init to init the native sdk!");
        }

        float score[] = new float[2];
        score[0] = 0;
        score[1] = 0;

        if (img_color == null && img_ir == null) {
            return score;
        }

        int ret_color = 0;
        // A null or empty position array counts as no face for that frame.
        ret_color = (facePos_color != null) ? (facePos_color.length) : 0;

        int ret_ir = 0;
        ret_ir = (facePos_ir != null) ? (facePos_ir.length) : 0;

        // An image without a face is sent to the native call as an empty array.
        if (img_color == null || ret_color <= 0) {
            img_color = new byte[0];
        }
        if (img_ir == null || ret_ir <= 0) {
            img_ir = new byte[0];
        }

        short faceLiveChannelId = 0;
        // If neither frame has a face, no channel is taken and {0, 0} is returned.
        if (ret_color > 0 || ret_ir > 0) {
            try {
                faceLiveChannelId = applyChannelId(faceLiveChannelList);
            } catch (InterruptedException e) {
                throw new THFaceSDKException(THFaceSDKException.Other, e.getMessage());
            }
            // The native result replaces score, so its length comes from the native side.
            try {
                score = thFaceNative.FaceDetectLive(faceLiveChannelId, img_color, img_ir, color_format.ordinal(),
                        color_width, color_height,
                        (facePos_color != null && facePos_color.length > 0) ? facePos_color[0] : new THFI_FacePos(),
                        (facePos_ir != null && facePos_ir.length > 0) ? facePos_ir[0] : new THFI_FacePos(),
                        threshold);
            } finally {
                try {
                    giveBackChannelId(faceLiveChannelList, faceLiveChannelId);
                } catch (InterruptedException e) {
                    throw new THFaceSDKException(THFaceSDKException.Other, e.getMessage());
                }
            }
        }

        return score;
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
     * @param threshold   threshold of the liveness value;
     * @return if return value less than channelNum, the channelNum param is too large, you should
     * set the value of return;
     */
    public synchronized int init(short channelNum, String modelDir, String tmpDir,
                    int threshold) {
        // Checked before the initialized test, so an oversized request always throws.
        if (channelNum > maxSDKChannel) {
            throw new RuntimeException("Channel number can not be larger than " + maxSDKChannel + "!");
        }
        if (isFaceLiveSDKInited) {
            return channelNum;
        }
        int ret = thFaceNative.InitFaceLive(modelDir, tmpDir, channelNum);
        if (ret < channelNum) {
            return ret;
        }
        initFaceLiveChannelList((short) ret);
        // The threshold is stored only on full success; a repeat call keeps the old one.
        this.threshold = threshold;
        isFaceLiveSDKInited = true;
        return ret;
    }


    /**
     * init the sdk
     * <p>
     * call this method to initialize the sdk with the channelNum param and the current
     * face live threshold;
     *
     * @param channelNum  the number of channel, it will affect the number of the
     *                    thread can use the method at a same time;
     * @param modelDir assets model folder of resource
     * @param tmpDir   temporary folder;
     * @return if return value less than channelNum, the channelNum param is too large and channelNum is
     * set the value returned;
     */
    public int init(short channelNum, String modelDir, String tmpDir) {
        // Reuses the current threshold, which starts at DefaultLiveThreshold.
        return init(channelNum, modelDir, tmpDir, this.threshold);
    }

    /**
     * release the resource of the sdk
     * <p>
     * you should call this if you don't use the sdk anymore;
     */
    public void release() {
        thFaceNative.FaceLiveRelease();
        isFaceLiveSDKInited = false;
    }

    private void initFaceLiveChannelList(short channelNum) {
        faceLiveChannelList = new LinkedBlockingQueue<>();
        for (short i = 0; i < channelNum; i++) {
            faceLiveChannelList.add(i);
        }
    }

}
