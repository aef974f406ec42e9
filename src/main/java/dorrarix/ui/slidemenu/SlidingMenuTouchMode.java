/*
 * Maps the sidebar touch modes to fixed integer codes 0, 1 and 2, and back from a code to its
 * constant.
 */
package dorrarix.ui.slidemenu;

public enum SlidingMenuTouchMode {
    
    /**
     * 用户必须按住特定的触摸区域，才能打开侧边栏
     */
    MARGIN(0),

    /**
     * 用户能够按住全屏来打开侧边栏
     */
    FULLSCREEN(1),
    
    /**
     * 用户将无法打开侧边栏
     */
    NONE(2)
    
    ;

    private int mMode;

    private SlidingMenuTouchMode(int mode) {
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Scans values() in declaration order; an unmatched code such as 5 yields null, so callers
     * must check the result.
     */
    public static SlidingMenuTouchMode getMode(int mode) {
        SlidingMenuTouchMode slidingMode = null;
        for (SlidingMenuTouchMode sMode : SlidingMenuTouchMode.values()) {
            if (sMode.getMode() == mode) {
                slidingMode = sMode;
                break;
            }
        }
        return slidingMode;
    }
}
