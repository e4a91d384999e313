/*
 * Converts between dp and pixels by the static scale, which must be set before use.
 */
package miv.astudio.ui.utils;

public class Dp {
    public static float scale;

    //конвертируем пиксиели в рабочие пиксили
    static public int dpToPx(int dp) {
        // Adding 0.5 rounds to the nearest pixel: with scale 1.5, 3 dp gives 5 px, while pxToDp
        // truncates.
        return (int) (dp * scale + 0.5f);
    }

    static public int pxToDp(int px) {
        return (int) (px / scale);
    }

}
