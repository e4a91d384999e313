/*
 * Converts colors between packed 0xRRGGBB integers and three floats from 0 to 1, accepting several
 * loose input types.
 */
package miv.astudio.common;

import java.util.ArrayList;

public class Colors {
    public static int toInteger(Object val) {
        int colorInt = 0;
        if (val == null) return 0;
        if (val instanceof Double)
            colorInt = ((Double) val).intValue();
        if (val instanceof float[]) {
            float[] colorsF = (float[]) val;
            // Each channel is scaled to 0..255 and masked into its byte. For example, {1, 0.5, 0}
            // gives 0xFF8000, since 0.5*255 rounds to 128. Values outside 0..1 are cut by the
            // mask, not clamped.
            colorInt = (Math.round(colorsF[0] * 255) << 16) & 0xff0000 |
                    (Math.round(colorsF[1] * 255) << 8) & 0xff00 |
                    (Math.round(colorsF[2] * 255)) & 0xff;
        }
        return colorInt;
    }

    public static int getIntFromColor(float Ra, float Ga, float Ba){
        return (Math.round(Ra * 255) << 16) & 0xff0000 |
                (Math.round(Ga * 255) << 8) & 0xff00 |
                (Math.round(Ba * 255)) & 0xff ;
    }


    public static float[] toFloatArray(Object val) {
        if (val == null) return new float[3];
        float[] ret;
        // A float[] is returned as is, not copied; an ArrayList must hold three Doubles.
        if (val instanceof float[]) ret = (float[]) val; else
        if (val instanceof ArrayList) {
            ArrayList lst = (ArrayList) val;
            ret = new float[]{
                    ((Double) lst.get(0)).floatValue(),
                    ((Double) lst.get(1)).floatValue(),
                    ((Double) lst.get(2)).floatValue(),
            };
        } else
        if (val instanceof String) {
            String[] fs = val.toString().split(",");
            ret = new float[3];
            // A string must be three comma-separated floats, such as 1,0.5,0; any other count
            // leaves all zeros.
            if (fs.length == 3)
                for(int i = 0; i < 3; i++)
                    ret[i] = Float.parseFloat(fs[i]);
        } else {
            int colorInt = 0;
            if (val instanceof Integer) colorInt = (int) val;
            if (val instanceof Double) colorInt = ((Double) val).intValue();
            // Unpacks Integer or Double values: 0xFF8000 gives about {1, 0.502, 0}, bits above 24
            // are ignored, and other types give zeros.
            ret = new float[] {
                    ((colorInt >> 16) & 0xff) / 255f,
                    ((colorInt >> 8) & 0xff) / 255f,
                    ((colorInt) & 0xff) / 255f,
            };
        }
        return ret;
    }

}
