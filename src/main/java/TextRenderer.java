/*
 * Connects text items to Engine: chooses the font and a colour by line style, sets the clip,
 * measures, and wraps text with the same font metrics used in drawing, so the wrapped lines fit
 * when drawn. The clip edges must be set before drawSubstring, since every draw clips from the
 * origin to them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Wraps and draws the text of TextItems through Engine.
 */
public final class TextRenderer {

    // 32 times the gap, in pixels, between an icon and its text
    public static final int FONTHEIGHT = 8 << 5;

    // text colours by line style 1 to 3
    private static final int[] STYLE_COLOURS = { 0, 0x000000, 0x202080, 0x802020 };

    // the right and bottom edges that text is clipped to
    private static final int[] clip = new int[2];

    // axis 0: the icon's width, 1: its height
    public static int getIconSize(int iconId, int axis) {
        Image icon = Engine.frames[iconId];
        // Any axis other than 0 gives the height.
        return axis == 0 ? icon.getWidth() : icon.getHeight();
    }

    public static void setFont(int font, int lineStyle) {
        Engine.setFont(font, STYLE_COLOURS[lineStyle]);
    }

    public static void setClip(int axis, int limit) {
        clip[axis] = limit;
    }

    public static void drawIcon(int x, int y, int iconId, int anchor) {
        Engine.drawSpriteAnchored(x, y, iconId, anchor);
    }

    public static int getLineHeight(int font) {
        return Engine.fontHeight(Engine.fontFor(font));
    }

    public static void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
        // The clip always starts at (0, 0), so only the right and bottom edges limit the text;
        // Engine.paint resets it on the next frame.
        Engine.getGraphics().setClip(0, 0, clip[0], clip[1]);
        Engine.drawText(s, offset, length, x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than width in the given font: at line breaks, before spaces
     * (which are dropped) and after hyphens (not in a link); a word wider than a line is cut. Lines
     * beside an icon (besideIcon, while above iconHeight) are iconPadding narrower. Element 0 is
     * "lineCount linesBesideIcon widestLine width endY", the lines follow.
     */
    public static String[] wrapText(String text, int width, int font, boolean besideIcon, int iconPadding, int iconHeight, boolean link) {
        Font f = Engine.fontFor(font);
        int lineHeight = f.getHeight();
        Vector lines = new Vector();
        lines.addElement("");
        int beside = 0, widest = 0;
        for (int start = 0, n = text.length(); start < n; ) {
            int pad = besideIcon && (lines.size() - 1) * lineHeight < iconHeight ? iconPadding : 0;
            int i = start, cutEnd = -1, cutNext = -1;
            for (; i < n && text.charAt(i) != '\n'; i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    // Noted before the width test, so a space that overflows still serves as a
                    // break: the line ends before it and the next starts after it.
                    cutEnd = i;
                    cutNext = i + 1;
                }
                // The width counts the text up to and including char i.
                if (f.substringWidth(text, start, i + 1 - start) > width - pad) {
                    break;
                }
                // A hyphen becomes a break only after it has passed the width test, and the line
                // keeps it.
                if (c == '-' && !link) {
                    cutEnd = i + 1;
                    cutNext = i + 1;
                }
            }
            // At a line break or the end of text the whole run is a line, and next skips the
            // break, so a trailing break adds no empty line.
            int end = i, next = i + 1;
            if (i < n && text.charAt(i) != '\n') {
                if (cutEnd > start) {
                    end = cutEnd;
                    next = cutNext;
                } else {
                    // With no earlier break the line is cut before the overflowing char but keeps
                    // at least one, so each pass moves on: if "abc" of "abcdef" fits, the line is
                    // "abc" and the next begins at "d".
                    end = i > start ? i : start + 1;
                    next = end;
                }
            }
            lines.addElement(text.substring(start, end));
            // The widest line counts its icon padding.
            widest = Math.max(widest, pad + f.substringWidth(text, start, end - start));
            if (pad > 0) {
                beside++;
            }
            start = next;
        }
        int count = lines.size() - 1;
        // Beside the icon the height is the larger of the two; otherwise the text sits below it: 3
        // lines of 14 with an icon 20 high give 42 and 62.
        int endY = besideIcon ? Math.max(count * lineHeight, iconHeight) : iconHeight + count * lineHeight;
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        // Empty text leaves a count of 0 and just this header.
        result[0] = new StringBuffer().append(count).append(' ').append(beside).append(' ').append(widest).append(' ').append(width).append(' ').append(endY).toString();
        return result;
    }
}
