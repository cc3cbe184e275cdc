package com.lanlefen.common;

import android.graphics.Rect;

/**
 * One tracked hand, as CvHandAlgorithmProxy.ResultParser reads it from the service's result.
 */
public class CvHandInfo {
    public int id;
    public int gestureType;
    public Rect handRect = new Rect();
    public float score;
    public int handSide;
    public int handToward;
    public Vector3f palmNormal;
    public Vector3f palmCenter;
    public int point2DCount;
    public Vector3f[] points2D;
    public int point3DCount;
    public Vector3f[] points3D;
    public int jointsNormCount;
    public float[] jointsNorm;
}
