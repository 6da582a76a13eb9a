package com.rennorio.THFace;

/* THFI_FacePos 结构描述
   Structure of THFI_FacePos

   typedef struct __THFI_FacePos
   {
   RECT  rcFace;			        人脸边框
                                    Border of the face

   POINT ptLeftEye;                    左眼位置
                                       Position of the left eye

   POINT ptRightEye;                   右眼位置
                                       Position of the right eye

   POINT ptMouth;	                    嘴巴位置
                                       Position of the mouth

   POINT ptNose;	                    鼻子位置
                                       Position of the nose

   FaceAngle fAngle;                   人脸角度
                                       Face angle

   int nQuality;                       人脸质量
                                       Face quality

   unsigned char byData[512];          人脸数据
                                       Face data
	} THFI_FacePos;
*/


public class THFI_FacePos {
    /**
     * The geometry fields are always allocated, so callers can read them without null checks.
     */
    public RECT rcFace = new RECT();
    public POINT ptLeftEye = new POINT();
    public POINT ptRightEye = new POINT();
    public POINT ptMouth = new POINT();
    public POINT ptNose = new POINT();
    public FaceAngle fAngle = new FaceAngle();
    public int nQuality = 0;
    /**
     * Null unless built with withLandmarks; then 512 bytes, matching byData[512] in the struct
     * above.
     */
    public byte[] pFacialData;
    public Landmarks landmarks;

    public THFI_FacePos() {
    }

    /**
     * Passing false leaves pFacialData and landmarks null, just like the no-arg constructor.
     */
    public THFI_FacePos(boolean withLandmarks) {
        if (withLandmarks){
            pFacialData=new byte[512];
            landmarks =new Landmarks();
        }
    }
}
