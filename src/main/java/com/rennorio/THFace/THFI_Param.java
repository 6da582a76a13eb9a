package com.rennorio.THFace;

/*
 *  THFI_Param 描述
 *  THFI_Param structure
 * 	typedef struct __THFI_Param
	{
		int nMinFaceSize;        检测的目标最小人脸尺寸(像素)
		                         Minimum size of detected human face(Pixel)

		int nRollAngle;          最大偏转角度(建议取值：30)
		                         Maximum deflection angle, the suggested value: 30

		int bOnlyDetect;         是否只检测位置
		                         True = Only for face detection False = Face detection + alignment +quality assessment

		int dwReserved;          保留参数
		                         Reserved parameter
	}THFI_Param;
*/


public class THFI_Param {
    public int nMinFaceSize = 50;

    /**
     * Matches the suggested value of 30 given in the struct comment.
     */
    public int nRollAngle = 30;

    /**
     * All bits set, which is -1 as a Java int. Any nonzero value counts as true in the struct
     * comment.
     */
    public int bOnlyDetect = 0xffffffff;

    public int dwReserved = 0;

}
