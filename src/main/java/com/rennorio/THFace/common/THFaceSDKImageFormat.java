/*
 * Pixel layouts a caller tags raw image bytes with before feature extraction.
 */
package com.rennorio.THFace.common;

public enum THFaceSDKImageFormat {
    /**
     * BGR
     */
    BGR,
    /**
     * NV21
     */
    NV21;
}
