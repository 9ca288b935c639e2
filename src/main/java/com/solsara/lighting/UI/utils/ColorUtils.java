/*
 * Converts between colour descriptions: colour temperature to RGB by two independent fits
 * (polynomials in thousands of kelvin in getRGBFromK, logarithmic formulas in hundreds of kelvin
 * in kelvinToRgb), HSL to RGB, CIE xy to a packed colour, and a packed pixel to normalised RGBW.
 * The converters are static and keep no shared state. kelvinToRgbColorInt and getXyToRgb both end
 * by handing a three-element channel array to wrapColorInt, which packs it into an opaque ARGB
 * int. The clamp overloads and poly are helpers shared by the converters.
 */
package com.solsara.lighting.UI.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * These fields drive the row lookup in getCctColor. They are not final, so any code in the
     * package can reassign them.
     */
    static int COLOR_CCT_NUM = 10;
    static int COLOR_CCT_MAX = 10000;
    static int COLOR_CCT_MIN = 2000;
    static int COLOR_CCT_UNIT = 1000;


    /**
     * Ten RGB rows with channels as fractions of 1, each scaled so its strongest channel is 1.0.
     * The warm rows peak in red and the cool rows peak in blue. This is an instance field, so only
     * instance methods can reach it.
     */
    float c_color_tables[][] =
            {
                    { 1.0f, 0.5436f, 0.0866f },    // 2000k
                    { 1.0f, 0.7197f, 0.4290f }, // 3000k
                    { 1.0f, 0.8286f, 0.6479f },// 4000k
                    { 1.0f, 0.9021f, 0.8143f },
                    { 1.0f, 0.9534f, 0.9432f },
                    { 0.9577f, 0.9494f, 1.0f },
                    { 0.8886f, 0.9070f, 1.0f },
                    { 0.8886f, 0.9070f, 1.0f },// 8000k
                    { 0.8400f, 0.8751f, 1.0f },
                    { 0.8031f, 0.8515f, 1.0f } // 10000k
            };
    /**
     * Returns r, g and b in 0..255, each from a piecewise fit: a constant on one side of a
     * threshold and a polynomial in thousands of kelvin on the other.
     */
    public static int[] getRGBFromK(int Kelvin)
    {
        // The polynomial input is capped at 40, but the branch tests below still compare the raw
        // Kelvin value.
        double temp = Kelvin / 1000.0;
        temp = (temp > 40 ? 40 : temp);
        double red, green, blue;

        //Calculate red
        if (Kelvin < 6527)
            red = 1;
        else
        {
            // The coefficients are in ascending powers of temp, which is the order poly expects.
            double[] redPoly = { 4.93596077, -1.29917429, 0.164810386, -0.0116449912, 0.000486540872, -1.19453511e-05, 1.59255189e-07, -8.89357601e-10 };
            red = poly(redPoly, temp);
        }
        //Calculate green
        if (Kelvin < 850)
            green = 0;
        else if (Kelvin <= 6600)
        {
            double[] greenPoly = { -0.49593172, 1.08442658, -0.917444217, 0.494501179, -0.148487675, 0.0249910386, -0.0022152853, 8.06118266e-05 };
            green = poly(greenPoly, temp);
        }
        else
        {
            double[] greenPoly = { 3.06119745, -0.676337896, 0.0828276286, -0.00572828699, 0.00023593113, -5.73391101e-06, 7.58711054e-08, -4.21266737e-10 };
            green = poly(greenPoly, temp);
        }
        //calculate blue
        if (Kelvin < 1900)
            blue = 0;
        else if (Kelvin >= 6600)
            blue = 1;
        else
        {
            double[] bluePoly = { 0.493997706, -0.859349314, 0.545514949, -0.181694167, 0.0416704799, -0.00601602324, 0.000480731598, -1.61366693e-05 };
            blue = poly(bluePoly, temp);
        }

        //Constrain values to [0, 1] range
        red = clamp(red, 0, 1);
        green = clamp(green, 0, 1);
        blue = clamp(blue, 0, 1);


        int r, g, b;

        // The cast truncates rather than rounds, so 1.0 gives 255 and 0.999 gives 254.
        r = (int)(red * 255);
        g = (int)(green * 255);
        b = (int)(blue * 255);
        return new int[]{r, g, b};
    }

    int getCctColor(float cct, float tint) {
        // pick the table row for the given color temperature
        int index = ((int) cct - COLOR_CCT_MIN) / COLOR_CCT_UNIT;
        if (index >= COLOR_CCT_NUM) {
            index = COLOR_CCT_NUM - 1;
        } else if (index < 0) {
            index = 0;
        }
        float red = c_color_tables[index][0];
        float green = c_color_tables[index][1];
        float blue = c_color_tables[index][2];
        return 0;
    }

    public static double poly(double[] Coeffs, double X)
    {
        // Evaluates Coeffs[0] + Coeffs[1]*X + Coeffs[2]*X^2 + ... by carrying the running power in
        // XN. For {1,2,3} at X=2: Result starts at 1, becomes 1+2*2=5, then 5+3*4=17. An empty
        // array throws on Coeffs[0].
        double Result = Coeffs[0];
        double XN = X;
        for (int i = 1; i < Coeffs.length; i++)
        {
            Result += Coeffs[i] * XN;
            XN *= X;
        } return Result;
    }

    /**
     * H is in degrees, and S and L are fractions in 0..1. For example, H=0, S=1, L=0.5 gives
     * temp2=1 and temp1=0, which yields (255, 0, 0).
     */
    public static int[] HSLtoRGB(float H, float S, float L)
    {
        int[] result = new int[3];
        float R, G, B;

        // With zero saturation the colour is grey, and every channel is L*255 truncated.
        if (S == 0)
        {
            R = (int)(L * 255);
            G = (int)(L * 255);
            B = (int)(L * 255);
        }
        else
        {
            float temp1 = 0, temp2 = 0;
            float hueNorm = H / 360.0f;
            if (L < 0.5f)
            {
                temp2 = L * (1 + S);
            }
            else
                temp2 = (L + S) - (S * L);

            // temp2 is the upper and temp1 the lower bound of each channel's value. Hue_2_RGB
            // moves between them depending on where the hue falls.
            temp1 = 2 * L - temp2;

            // Red and blue sample the hue a third of a turn ahead and behind. Hue_2_RGB wraps the
            // shifted value back into 0..1.
            R = (int)(255 * Hue_2_RGB(temp1, temp2, hueNorm + (1.0f / 3.0f)));
            G = (int)(255 * Hue_2_RGB(temp1, temp2, hueNorm));
            B = (int)(255 * Hue_2_RGB(temp1, temp2, hueNorm - (1.0f / 3.0f)));
        }

        result[0] = (int)R;
        result[1] = (int)G;
        result[2] = (int)B;

        return result;
    }
    /**
     * Converts a color temperature in degrees kelvin to the respective color as an -ARGB int.
     *
     * @param kelvin A color temperature in degrees kelvin.
     * @return the respective color in hexadecimal as an -ARGB int.
     */
    public static int kelvinToRgbColorInt(int kelvin) {
        return wrapColorInt(kelvinToRgb(kelvin));
    }

    /**
     * Converts a color temperature in degrees kelvin to the respective RGB array.
     *
     * @param kelvin A color temperature in degrees kelvin.
     * @return the respective color
     */
    public static int[] kelvinToRgb(int kelvin) {
        // temp is in hundreds of kelvin, and 66 (6600 K) splits every channel's formula. Each
        // result is limited to 0..255 and truncated to int.
        double temp = kelvin / 100.0D;
        double red;
        if (temp < 66.0D) {
            red = 255.0D;
        } else {
            red = temp - 55.0D;
            red = 351.97690566805693D + 0.114206453784165D * red - 40.25366309332127D * Math.log(red);
            if (red < 0.0D) {
                red = 0.0D;
            }

            if (red > 255.0D) {
                red = 255.0D;
            }
        }

        double green;
        if (temp < 66.0D) {
            green = temp - 2.0D;
            // At 200 K or below, the log argument is zero or negative. That produces -Infinity,
            // which the clamp turns into 0, or NaN, which skips both checks and casts to 0.
            green = -155.25485562709179D - 0.44596950469579133D * green + 104.49216199393888D * Math.log(green);
            if (green < 0.0D) {
                green = 0.0D;
            }

            if (green > 255.0D) {
                green = 255.0D;
            }
        } else {
            green = temp - 50.0D;
            green = 325.4494125711974D + 0.07943456536662342D * green - 28.0852963507957D * Math.log(green);
            if (green < 0.0D) {
                green = 0.0D;
            }

            if (green > 255.0D) {
                green = 255.0D;
            }
        }

        double blue;
        if (temp >= 66.0D) {
            blue = 255.0D;
        } else if (temp <= 20.0D) {
            blue = 0.0D;
        } else {
            blue = temp - 10.0D;
            blue = -254.76935184120902D + 0.8274096064007395D * blue + 115.67994401066147D * Math.log(blue);
            if (blue < 0.0D) {
                blue = 0.0D;
            }

            if (blue > 255.0D) {
                blue = 255.0D;
            }
        }
        return new int[]{(int)red, (int)green, (int)blue};
    }

    /**
     * Wraps the int values of each color to the valid RGB range of 1 to 255.
     *
     * @param rgb An int array of the RGB colors.
     * @return a value representing the RGB colors in hexadecimal as an ARGB int.
     */
    public static int wrapColorInt(int[] rgb) {
        // insure that the r, g, & b RGB values are in the 1 to 255 range.
        rgb[0] = clamp(rgb[0], 1, 255);
        // The clamps write back into the caller's array. The lower bound of 1 means no channel is
        // ever packed as 0.
        rgb[1] = clamp(rgb[1], 1, 255);
        rgb[2] = clamp(rgb[2], 1, 255);

        // wrap the colors into hexadecimal
        int hex = 0xFF << 24;
        // Alpha is fixed at 0xFF, with red in bits 16-23, green in bits 8-15 and blue in bits 0-7.
        // For example, {255,128,0} is clamped to {255,128,1} and packs to 0xFFFF8001.
        hex |= (rgb[0] << 16);
        hex |= (rgb[1] << 8);
        hex |= rgb[2];

        return hex;
    }



    /// xyY Presets
    public static int getXyToRgb(float x, float y){
        // Luminance Y is fixed at 1, so only chromaticity affects the hue. The brightness is
        // normalised below.
        float Y = 1;
        // fix y if y is too low
        if(y < 0.0001){
            // A y below 0.0001, including a negative one, is raised so that the divisions that
            // follow never divide by zero.
            y = 0.00005f;
        }
        // These are the usual xyY-to-XYZ relations with Y=1: X = x/y and Z = (1-x-y)/y.
        float X = x * Y / y;
        float Z = (1 - x - y) * Y / y;
        // A fixed 3x3 matrix maps XYZ to linear RGB. Out-of-gamut points give negative channels
        // here.
        float linearR = (float) (2.3706743 * X + -0.9000405 * Y + -0.4706338 * Z);
        float linearG = (float) (-0.5138850 * X + 1.4253036 * Y + 0.0885814 * Z);
        float linearB = (float) (0.0052982 * X + -0.0146949 * Y + 1.0093968 * Z);

        // Math.pow with exponent 1/2.2 turns a negative channel into NaN. NaN passes through clamp
        // unchanged, casts to 0, and is then lifted to 1 by wrapColorInt.
        linearR = (float)Math.pow(linearR, 1.0 / 2.2);
        linearG = (float)Math.pow(linearG, 1.0 / 2.2);
        linearB = (float)Math.pow(linearB, 1.0 / 2.2);

        // If any channel exceeds 1, all three are divided by the largest. This keeps their ratios
        // instead of clipping each channel on its own.
        float m = linearR > linearG ? linearR  : linearG;
        m = m > linearB ? m : linearB;
        if(m > 1) {
            linearR = linearR / m;
            linearG = linearG / m;
            linearB = linearB / m;
        }
        int r = (int)(clamp(linearR, 0.0f, 1.0f) * 255.0);
        int g = (int)(clamp(linearG, 0.0f, 1.0f) * 255.0);
        int b = (int)(clamp(linearB, 0.0f, 1.0f) * 255.0);
        return wrapColorInt(new int[]{r, g, b});
    }

    // =================================================================
    //  RGB-2-RGBW converter
    // =================================================================
    public static float[] RgbToRgbw(int pixel) {
        float r, g, b, w;

        float max, min;
        float i;

        // Channels are read as floats from 0 to 255.
        r = Color.red(pixel);
        g = Color.green(pixel);
        b = Color.blue(pixel);

        max = Math.max(r, Math.max(g, b));

        // Black returns all zeros, which avoids dividing by a zero max below.
        if(max == 0)
            return new float[]{0,0,0,0};

        // The factor i scales the brightest channel to exactly 255.
        i = 255f / max;


        float rScaled = r * i;
        float gScaled = g * i;
        float bScaled = b * i;

        // Because the scaled max is always 255, the white formula below reduces to min_scaled / i,
        // which is the smallest original channel. For example, (100,100,50) gives w=50, then
        // r=g=0.196, b=0 and w=0.196.
        max = Math.max(rScaled, Math.max(gScaled, bScaled));
        min = Math.min(rScaled, Math.min(gScaled, bScaled));

        // =======================================
        // calculate white
        // =======================================
        w = ((max + min) / 2 - 127.5f) * 2 / i;
        // =======================================

        r -= w;
        // Subtracting the white amount leaves the smallest colour channel at 0, apart from float
        // rounding.
        g -= w;
        b -= w;

        // All four values are normalised to 0..1 before clamping.
        r /= 255;
        g /= 255;
        b /= 255;
        w /= 255;

        r = clamp(r, 0, 1);
        g = clamp(g, 0, 1);
        b = clamp(b, 0, 1);
        w = clamp(w, 0, 1);

        return new float[]{r, g, b, w};
    }

    /**
     * Wraps vH into 0..1 once, so it only handles inputs from -1 to 2. The result rises from v1 to
     * v2 over the first sixth, holds at v2 until one half, falls back to v1 by two thirds, and
     * stays at v1 after that.
     */
    private static float Hue_2_RGB( float v1, float v2, float vH )
    {
        if ( vH < 0 ) vH += 1;
        if ( vH > 1 ) vH -= 1;

        if ( ( 6 * vH ) < 1 )   return ( v1 + ( v2 - v1 ) * 6 * vH );
        if ( ( 2 * vH ) < 1 )   return ( v2 );
        if ( ( 3 * vH ) < 2 )   return ( v1 + ( v2 - v1 ) * ( ( 2.0f / 3.0f ) - vH ) * 6 );
        return ( v1 );
    }
    /**
     * If min exceeds max, any val below min returns min. For the double and float overloads, NaN
     * fails both tests and is returned unchanged.
     */
    public static double clamp(double val, double min, double max) {
        if (val < min) return min;
        else if (val > max) return max;
        else return val;
    }

    public static float clamp(float val, float min, float max) {
        if (val < min) return min;
        else if (val > max) return max;
        else return val;
    }

    public static int clamp(int val, int min, int max) {
        if (val < min) return min;
        else if (val > max) return max;
        else return val;
    }

    static int getRgbFromKelvinAndTint(int kelvin, float tint) {
        return 0;
    }

}
