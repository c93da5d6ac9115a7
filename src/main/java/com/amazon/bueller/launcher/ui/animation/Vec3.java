package com.amazon.bueller.launcher.ui.animation;

import android.graphics.Matrix;

public class Vec3 {

    /**
     * This is a shared scratch array for multiplyInPlace. Concurrent calls from several threads
     * would overwrite each other's values.
     */
    private static final float [] sMat3x3Values = new float[9];

    /**
     * Constructor
     * @param _x
     *        The value for x
     * @param _y
     *        The value for y
     * @param _z
     *        The value for z
     */
    public Vec3(float _x, float _y, float _z) {
        x = _x;
        y = _y;
        z = _z;
    }

    public float x;
    public float y;
    public float z;

    /**
     * Multiply this Vec3 by a matrix
     * @param m
     *      3x3 matrix
     * @return
     *      A new Vec3
     */
    public Vec3 multiply(Matrix m) {
        // A fresh array is allocated here, unlike multiplyInPlace, so this method shares no state
        // between calls.
        float [] mat3x3 = new float[9];
        m.getValues(mat3x3);

        // Matrix.getValues fills the array in row-major order, so each row is multiplied by the
        // column vector (x, y, z).
        float _x = mat3x3[0]*x + mat3x3[1]*y + mat3x3[2]*z;
        float _y = mat3x3[3]*x + mat3x3[4]*y + mat3x3[5]*z;
        float _z = mat3x3[6]*x + mat3x3[7]*y + mat3x3[8]*z;

        return new Vec3(_x, _y, _z);
    }

    /**
     * Multiply this Vec3 in place by a matrix
     * @param m
     *      The 3x3 multiplier
     */
    public void multiplyInPlace(Matrix m) {
        m.getValues(sMat3x3Values);

        // All three results are computed before writing back, so x and y are not overwritten while
        // still needed.
        float _x = sMat3x3Values[0]*x + sMat3x3Values[1]*y + sMat3x3Values[2]*z;
        float _y = sMat3x3Values[3]*x + sMat3x3Values[4]*y + sMat3x3Values[5]*z;
        float _z = sMat3x3Values[6]*x + sMat3x3Values[7]*y + sMat3x3Values[8]*z;

        x = _x;
        y = _y;
        z = _z;
    }
}
