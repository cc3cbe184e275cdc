/*
 * A mutable three-float vector with public x, y and z fields.
 */
package com.lanlefen.common;

public class Vector3f {
    public float x;
    public float y;
    public float z;
}
