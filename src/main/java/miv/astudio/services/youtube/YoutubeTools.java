/*
 * Maps a pixel height to the nearest entry in a fixed list of standard heights.
 */
package miv.astudio.services.youtube;

public class YoutubeTools {
    private static final String TAG = "YoutubeTools";

    public static int getOptimalHieght(int height) throws Exception {
        int _hieghts[] = { 240, 360, 480, 720, 1080, 1440, 2160 };
        int optimalHeight = 360;
        int minH = Integer.MAX_VALUE;
        for (int _h : _hieghts) {
            int diff = Math.abs(_h - height);
            // The strict comparison keeps the earlier, smaller height on a tie: 600 is 120 away
            // from both 480 and 720, so 480 is returned.
            if (diff < minH) {
                optimalHeight = _h;
                minH = diff;
            }
        }
        return optimalHeight;
    }
}
