/*
 * Builds the three shared system fonts once at class load, derives line metrics from the small
 * font, and holds five menu label strings.
 */
import javax.microedition.lcdui.Font;

public final class GameConfig {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static final int lineHeight;
    private static final int baseline;
    public static final int baselineOffset;
    public static final String[] menuLabels;

    static {
        lineHeight = smallFont.getHeight() - 1;
        baseline = smallFont.getBaselinePosition();
        // Distance from a line's vertical middle to the baseline. E.g. height 14 gives lineHeight
        // 13 and half 6, so baseline 11 yields 5.
        baselineOffset = baseline - (lineHeight >> 1);
        menuLabels = new String[]{"\u521d\u5165\u6c5f\u6e56", "\u518d\u5f81\u6c99\u573a", "\u5173\u4e8e", "\u5e2e\u52a9", "\u5378\u7532\u5f52\u7530"};
    }
}
