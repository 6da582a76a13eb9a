/*
 * Holds a face's yaw, pitch and roll angles plus its detection score.
 */
package com.rennorio.THFace;

public class FaceAngle {
    public int yaw;
    public int pitch;
    public int roll;
    public float confidence;  //人脸评分
}
