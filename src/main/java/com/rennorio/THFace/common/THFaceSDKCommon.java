/*
 * Channel-pool helpers shared by the SDK wrappers: take blocks until a channel id is free, and put
 * returns it after the native call.
 */
package com.rennorio.THFace.common;

import com.rennorio.THFace.THFaceNative;

import java.util.concurrent.LinkedBlockingQueue;

class THFaceSDKCommon {
    static THFaceNative thFaceNative = THFaceNative.getInstance();
    static short maxSDKChannel = 32;

    short applyChannelId(LinkedBlockingQueue<Short> queue) throws InterruptedException {
        return queue.take();
    }

    void giveBackChannelId(LinkedBlockingQueue<Short> queue, short channelId) throws InterruptedException {
        queue.put(channelId);
    }
}
