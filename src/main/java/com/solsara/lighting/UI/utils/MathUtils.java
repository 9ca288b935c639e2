/*
 * Plane-geometry helpers: a barycentric inside-triangle test, lines through two points solved for
 * x or y, and table-driven limiting of an (x, y) point. Lines take the form a*x + b*y + c = 0. The
 * POINT helpers derive a, b and c from two points, while the lcex_line tables store them directly.
 * s_limit_cie_x and s_limit_cie_y first clamp a point to the CIE bounds, then pull one coordinate
 * inside the region those table lines enclose.
 */
package com.solsara.lighting.UI.utils;

import android.util.Log;

public class MathUtils {
    /**
     * P is expressed as A + u*(C-A) + v*(B-A). For example, A(0,0), B(1,0), C(0,1) and
     * P(0.25,0.25) give u=v=0.25, whose sum of 0.5 is inside. Points on edges AB and AC count as
     * inside, while points on BC (u+v=1) do not.
     */
    public static boolean isInTriangle(POINT P, POINT A, POINT B, POINT C) {
        // 计算向量
        POINT v0 = new POINT(C.x - A.x, C.y - A.y);
        POINT v1 = new POINT(B.x - A.x, B.y - A.y);
        POINT v2 = new POINT(P.x - A.x, P.y - A.y);

        // 计算点积
        float dot00 = dotProduct(v0, v0);
        float dot01 = dotProduct(v0, v1);
        float dot02 = dotProduct(v0, v2);
        float dot11 = dotProduct(v1, v1);
        float dot12 = dotProduct(v1, v2);

        // 计算参数u和v
        float invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
        float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
        float v = (dot00 * dot12 - dot01 * dot02) * invDenom;

        // 检查点是否在三角形内部
        return (u >= 0) && (v >= 0) && (u + v < 1);
    }

    public static POINT edgePoint(POINT P, POINT A, POINT B, POINT C) {

        return new POINT(0,0);
    }

    public static float dotProduct(POINT p1, POINT p2) {
        return p1.x * p2.x + p1.y * p2.y;
    }
    public static class POINT {
        public float x, y;
        public POINT(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
    public static boolean isOnLine(POINT input, POINT pa, POINT pb) {
        // Both pa and pb satisfy a*x + b*y + c = 0 with these coefficients.
        float a = pb.y - pa.y;
        float b = pa.x - pb.x;
        float c = pb.x * pa.y - pa.x * pb.y;
        float res = a * input.x + b * input.y + c;
        // The residual equals the distance to the line times the pa-pb length. The allowed
        // distance therefore shrinks as the two points move apart.
        boolean ret =  Math.abs(res) < 0.005;
        // Every call is logged at info level.
        Log.i("TabxyY", String.format("input %f %f value %f ", input.x, input.y, res));
        return ret;
    }

    public static float getYInLine(float x, POINT pa, POINT pb) {
        float a = pb.y - pa.y;
        float b = pa.x - pb.x;
        float c = pb.x * pa.y - pa.x * pb.y;
        // A vertical line makes b zero, so the result is Infinity or NaN.
        return (-c - a * x) / b;
    }
    public static float getXInLine(float y, POINT pa, POINT pb) {
        float a = pb.y - pa.y;
        float b = pa.x - pb.x;
        float c = pb.x * pa.y - pa.x * pb.y;
        // A horizontal line makes a zero, so the result is Infinity or NaN.
        return (-c - b * y) / a;
    }

    public static POINT getXMaxMin(float x, float set, POINT p1, POINT p2, POINT p3 ) {
        POINT res = new POINT(0, 0);
        // Treats x as the y coordinate given to getXInLine. res.x takes the x on p2-p3 or p1-p3
        // depending on set, and res.y takes the x on p1-p2.
        if (x > set ) {
            res.x = getXInLine(x, p2, p3);
        } else {
            res.x = getXInLine(x, p1, p3);
        }
        res.y = getXInLine(x, p1, p2);
        return res;
    }
    public static POINT getYMaxMin(float y, float set, POINT p1, POINT p2, POINT p3 ) {
        POINT res = new POINT(0,0);
        // res.x takes the y on p2-p3 or p1-p2 depending on set, and res.y always takes the y on
        // p1-p3.
        if (y > set) {
            res.x = getYInLine(y, p2, p3);
        } else {
            res.x = getYInLine(y, p1, p2);
        }
        res.y = getYInLine(y, p1, p3);
        return res;
    }
    public static class lcex_pt {
        public float x, y;
        public lcex_pt(lcex_pt pt) {
            this.x = pt.x;
            this.y = pt.y;
        }
        public lcex_pt(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
    /**
     * The limiters clamp to these bounds before applying the line tables.
     */
    static final float CIE_X_MIN = 0.007f;
    static final float CIE_X_MAX = 0.730f;
    static final float CIE_Y_MIN = 0.012f;
    static final float CIE_Y_MAX = 0.830f;

    static public class lcex_line {
        /**
         * The coefficients of a*x + b*y + c = 0.
         */
        float a, b, c;
        lcex_line(float a, float b, float c) {
            this.a = a; this.b = b; this.c = c;
        }
    }
    /**
     * The right-side lines cap x from above and the left-side lines raise it from below. The top
     * and bottom tables do the same for y. Some lines appear in two tables.
     */
    static lcex_line [] line_right_side =
            {      //  b * y + a * x + c = 0
                    new lcex_line(-0.046f, -0.113f,  0.096872f ),
                    new lcex_line(-0.069f, -0.096f,  0.087684f ),
                    new lcex_line(-0.451f, -0.458f,  0.451946f ),
                    new lcex_line(-0.256f,  0.562f,  0.039536f )
            };
    static lcex_line [] line_left_side =
            {
                    new lcex_line(  0.055f,  0.047f, -0.009836f ),
                    new lcex_line(  0.201f,  0.069f, -0.029472f ),
                    new lcex_line(  0.373f,  0.048f, -0.033560f ),
                    new lcex_line(  0.141f, -0.019f,  0.010975f ),
                    new lcex_line(  0.052f, -0.040f,  0.029716f )
            };
    static lcex_line [] line_top_side =
            {
                    new lcex_line(  0.141f, -0.019f,  0.010975f ),
                    new lcex_line(  0.052f, -0.040f,  0.029716f ),
                    new lcex_line( -0.046f, -0.113f,  0.096872f ),
                    new lcex_line( -0.069f, -0.096f,  0.087684f ),
                    new lcex_line( -0.451f, -0.458f,  0.451946f ),
            };
    public static float LM_MAX(float a, float b) {
        return (a > b) ? a : b;
    }
    public static float LM_MIN(float a, float b) {
        return (a < b) ? a : b;
    }

    /**
     * When min exceeds max, the result is min.
     */
    public static float LM_LIM(float x, float min, float max) {
        return LM_MAX(min, LM_MIN(x, max));
    }
    static lcex_line  [] line_bottom_side =
            {
                    new lcex_line( -0.256f ,  0.562f ,  0.039536f ),
                    new lcex_line(  0.055f,  0.047f, -0.009836f ),
                    new lcex_line(  0.201f,  0.069f, -0.029472f ),
                    new lcex_line(  0.373f,  0.048f, -0.033560f ),

            };
    public static void s_calc_x_on_line( lcex_pt pt, lcex_line line ) {
        // Solves for x at pt.y, so a must be nonzero.
        pt.x = - 1 * (line.b * pt.y + line.c) / line.a ;
    }

    public static void s_calc_y_on_line( lcex_pt pt, lcex_line line ) {
        pt.y = - 1 * (line.a * pt.x + line.c)/ line.b ;
    }

    public static void s_limit_cie_x(lcex_pt input) {
        // pt is copied before clamping, so pt.y keeps the caller's original y. At y=0.3 the tables
        // limit x to about 0.051..0.697, which turns an input x of 0.75 into roughly 0.697.
        lcex_pt pt =  new lcex_pt(input);
        input.x = LM_LIM( input.x, CIE_X_MIN, CIE_X_MAX );
        input.y = LM_LIM( input.y, CIE_Y_MIN, CIE_Y_MAX );
        // The left-side loop runs last, so its lower bound wins wherever the two sides cross.
        for (int i = 0; i < line_right_side.length; i++) {
            s_calc_x_on_line(pt, line_right_side[i]);
            input.x = LM_MIN(input.x , pt.x);
        }
        for (int i = 0; i < line_left_side.length; i++) {
            s_calc_x_on_line(pt, line_left_side[i]);
            input.x = LM_MAX(input.x , pt.x);
        }
    }

    public static void s_limit_cie_y(lcex_pt input) {
        // pt keeps the original x. The top lines take the minimum y and the bottom lines then take
        // the maximum.
        lcex_pt pt =  new lcex_pt(input);
        input.x = LM_LIM( input.x, CIE_X_MIN, CIE_X_MAX );
        input.y = LM_LIM( input.y, CIE_Y_MIN, CIE_Y_MAX );
        for (int i = 0; i < line_top_side.length; i++) {
            s_calc_y_on_line(pt, line_top_side[i]);
            input.y = LM_MIN(input.y , pt.y);
        }
        for (int i = 0; i < line_bottom_side.length; i++) {
            s_calc_y_on_line(pt, line_bottom_side[i]);
            input.y = LM_MAX(input.y , pt.y);
        }
    }



}
