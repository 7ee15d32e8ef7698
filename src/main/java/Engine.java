/*
 * Runs the frame loop on its own thread: each tick hands the elapsed time and any buffered key to
 * Game, repaints and waits for the paint, then sleeps for the rest of 40 ms. Key presses from the
 * event thread go into one slot read at the start of a frame, so only the latest press since the
 * last frame counts, and presses before the delay deadline are dropped. Texts are read lazily from
 * texts.txt, and frames, their points and animations come from pack files into fixed tables. The
 * draw helpers use the Graphics stored by the latest paint, so they can only draw once paint has
 * run, and font and colour persist between calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: runs the frames, hands key presses to Game, and holds the texts, the
 * sprite frames loaded from packs, the fonts and the drawing calls.
 */
public final class Engine extends Canvas implements Runnable {

    public static int screenWidth, screenHeight;
    /**
     * Game's update, keyPressed and paint all choose their behaviour from this value.
     */
    public static int state;

    private static Graphics graphics;
    private static Font font;
    private static int colour;
    private static long keysFrom;
    /**
     * -1 means no key is waiting; a second press before the next frame replaces the first.
     */
    private static int pendingKey = -1;
    private static String[] texts;

    /**
     * Indexed by the frame ids in the pack files, so an id of 512 or more makes loadResource
     * throw.
     */
    public static final Image[] frames = new Image[512];
    private static final int[][] framePoints = new int[512][];
    private static final int[][] anims = new int[512][];

    public Engine() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    // about 25 frames a second; elapsed milliseconds, capped at 100
    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The cap keeps a long stall from arriving as one huge step: after 2 s away, Game
            // still gets 100 ms.
            frame((int) Math.min(now - last, 100));
            last = now;
            repaint();
            // serviceRepaints returns only after the paint is done, so the next update never runs
            // during a paint.
            serviceRepaints();
            try {
                // A frame that took 30 ms sleeps 10; one that took 50 ms still sleeps 1, so the
                // thread always yields.
                Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop and with it the thread.
                return;
            }
        }
    }

    // Key presses arrive on the event thread; they are handed to Game here, between updates.
    static void frame(int elapsed) {
        // Read and clear before dispatching, so each press is handled in exactly one frame.
        int key = pendingKey;
        pendingKey = -1;
        if (key != -1) {
            Game.keyPressed(key);
        }
        Game.update(elapsed);
    }

    protected void paint(Graphics g) {
        // Stored for the static draw helpers that Game and StageScript call during this paint.
        graphics = g;
        // TextRenderer narrows the clip while drawing text, so each paint starts from the full
        // screen again.
        g.setClip(0, 0, screenWidth, screenHeight);
        Game.paint(g);
    }

    protected void keyPressed(int keyCode) {
        if (System.currentTimeMillis() >= keysFrom) {
            // The game action (UP, DOWN, LEFT, RIGHT, FIRE), not the raw key code, is stored; a
            // key with no action arrives as 0.
            pendingKey = getGameAction(keyCode);
        }
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    public static void setState(int newState) {
        state = newState;
    }

    // key presses are ignored for ms milliseconds
    public static void delay(int ms) {
        // An absolute deadline; a later call replaces an earlier one rather than adding to it.
        keysFrom = System.currentTimeMillis() + ms;
    }

    public static String getText(int id) {
        // Each line is "id text", split at the first space; ids must be below 256.
        if (texts == null) {
            texts = new String[256];
            String[] lines = readLines("/texts.txt");
            for (int i = 0; i < lines.length; i++) {
                int space = lines[i].indexOf(' ');
                // A '|' in the file stands for a line break.
                texts[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1).replace('|', '\n');
            }
        }
        // Ids without a line in the file give null.
        return texts[id];
    }

    /**
     * Loads pack n: lines "f id width height x y ..." give a frame and its points, lines
     * "a id frame ..." an animation. The art is missing, so every frame is a blank placeholder of
     * its size with a 1-pixel outline. A pack with no file loads nothing.
     */
    public static void loadResource(int pack) {
        String[] lines = readLines("/pack" + pack + ".txt");
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            String[] words = split(lines[i], ' ');
            // The numbers after the kind and id: "f 3 16 16 8 4" gives id 3 and values {16, 16, 8,
            // 4}.
            int[] values = new int[words.length - 2];
            for (int k = 0; k < values.length; k++) {
                values[k] = Integer.parseInt(words[k + 2]);
            }
            int id = Integer.parseInt(words[1]);
            if (words[0].equals("a")) {
                anims[id] = values;
                continue;
            }
            int w = values[0], h = values[1];
            int[] argb = new int[w * h];
            for (int p = 0; p < argb.length; p++) {
                // First row, last row, first and last column: for w 4, h 3 pixels 0 to 3, 4, 7 and
                // 8 to 11 get the outline, while 5 and 6 stay 0, which is transparent because
                // alpha is processed.
                if (p < w || p >= argb.length - w || p % w == 0 || p % w == w - 1) {
                    argb[p] = 0xFF303030;
                }
            }
            frames[id] = Image.createRGBImage(argb, w, h, true);
            // The pairs after width and height: values {16, 16, 8, 4} give one point.
            framePoints[id] = new int[(values.length - 2) / 2];
            for (int n = 0; n < framePoints[id].length; n++) {
                // The shift binds before the OR, so x fills the high half and y is masked: point
                // (8, -2) is stored as 8 << 16 | 0xFFFE.
                framePoints[id][n] = values[2 + 2 * n] << 16 | values[3 + 2 * n] & 0xFFFF;
            }
        }
    }

    public static int getAnimFrame(int anim, int index) {
        // The animation array holds the numbers after its id exactly as read.
        return anims[anim][index];
    }

    // x in the high 16 bits, signed y in the low 16
    public static int getFramePoint(int frame, int n) {
        return framePoints[frame][n];
    }

    public static void drawSprite(int x, int y, int id) {
        drawSpriteAnchored(x, y, id, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawSpriteAnchored(int x, int y, int id, int anchor) {
        if (frames[id] != null) {
            graphics.drawImage(frames[id], x, y, anchor);
        }
    }

    // Fonts 24 and 25 are two system fonts.
    static Font fontFor(int id) {
        // Any id other than 24 gives the bold medium font.
        return id == 24 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static void setFont(int id, int newColour) {
        font = fontFor(id);
        colour = newColour;
    }

    public static Font getFont() {
        return font;
    }

    public static int fontHeight(Font f) {
        return f.getHeight();
    }

    public static int textWidth(Font f, String s, int offset, int length) {
        return f.substringWidth(s, offset, length);
    }

    // MIDP's drawString refuses VCENTER, so anchor 3 (centre both ways) centres y here.
    public static void drawText(String s, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // Font height 14 moves y up by 7 and draws with TOP in place of VCENTER.
            y -= font.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        graphics.setFont(font);
        graphics.setColor(colour);
        // Anchor 0 is taken to mean top left.
        graphics.drawSubstring(s, offset, length, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    // the lines of a resource, or null when there is none
    static String[] readLines(String name) {
        // A resource that is not there gives a null stream.
        InputStream in = Engine.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        try {
            // Each byte becomes one char, with no multi-byte decoding.
            for (int c; (c = in.read()) != -1; ) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
        }
        // Blank lines vanish, since split drops empty parts.
        return split(text.toString(), '\n');
    }

    // the non-empty parts of s between separators
    static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // i runs up to s.length() so the last part, with no separator after it, is kept: "a  b"
        // gives {"a", "b"}.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
