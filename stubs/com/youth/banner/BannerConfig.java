// Stand-in for the unserved banner 1.4.10 (com.youth.banner): the style and gravity values Banner takes.
package com.youth.banner;

public class BannerConfig {

    /** banner styles */
    public static final int NOT_INDICATOR = 0;
    public static final int CIRCLE_INDICATOR = 1;

    /** indicator gravity */
    public static final int LEFT = 5;
    public static final int CENTER = 6;
    public static final int RIGHT = 7;

    public static final int TIME = 2000;
    public static final boolean IS_AUTO_PLAY = true;
}
