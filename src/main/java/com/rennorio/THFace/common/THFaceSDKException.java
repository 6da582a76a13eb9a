/*
 * Checked SDK error that carries an integer code, SDK_NOT_INITED or Other, alongside the message.
 */
package com.rennorio.THFace.common;

public class THFaceSDKException extends Exception {
    public static int SDK_NOT_INITED = -99;
    public static int Other = 100;

    /**
     * Stays 0 when built with the no-argument constructor.
     */
    private int code;

    public THFaceSDKException() {
    }

    public THFaceSDKException(int code) {
        super();
        this.code = code;
    }

    public THFaceSDKException(int code, String msg) {
        super(msg);
        this.code = code;
    }

}
