/*
 * Tests of the message dialog and of wrapping, each starting from a new stage made by
 * Phone.newStage. Frames and keys are fed through Phone, and results are read from StageScript's
 * dialog, its TextItems, and the pixels left on Phone.screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

public class DialogTest {

    @Before
    public void newStage() throws Exception {
        Phone.newStage();
    }

    private static String line(int item, int line) {
        // textLines[0] is the header, so line n sits at n + 1.
        return ((TextItem) StageScript.dialog.items.elementAt(item)).textLines[line + 1];
    }

    @Test
    public void anUnnamedMessageTypesOutAtTheBottomAndAKeyClosesIt() {
        String text = Engine.getText(62);
        Phone.frames(6);
        // 320 - 128 - 32 = 160 is where the dialog placed at the bottom starts.
        assertEquals(320 - 128 - 32, StageScript.dialog.properties[10]);
        // two opcodes, the message, then one character every 50 ms in 40 ms frames
        assertEquals(2, StageScript.textCharIndex);
        // 5/4 frames per character: a 40-character text takes 50 frames, with 2 more to spare.
        Phone.frames(text.length() * 5 / 4 + 2);
        TextItem typed = (TextItem) StageScript.dialog.items.elementAt(0);
        assertEquals(1, StageScript.dialog.getItemCount());
        assertEquals(text, typed.text);
        assertTrue(typed.lineCount > 1);
        // runScript gives -1 while the finished message waits for a key.
        assertEquals(-1, StageScript.runScript(40, 0));

        Phone.key(Canvas.FIRE);
        assertNull(StageScript.dialog);
        Phone.frames(6);
        // the next message, its position operand 0, goes to the top
        assertEquals(Engine.getText(63), StageScript.pendingText);
        assertEquals(16, StageScript.dialog.properties[10]);
    }

    @Test
    public void aNamedMessageShowsTheStepNameAndShrinksToItsText() {
        StageScript.dialog = null;
        // Jumps to step 1 and fills its stacks before the first frame runs.
        StageScript.stepIndex = 1;
        StageScript.resetScript();
        Game.startStep();
        Phone.frames(1);
        assertNull(StageScript.pendingText);
        // The name shown for step 1 is entry 2 of stepNameIdsMain, in capitals.
        assertEquals(Engine.getText(StageScript.stepNameIdsMain[2]).toUpperCase(), line(0, 0));
        int height = StageScript.dialog.properties[12];
        TextItem item = (TextItem) StageScript.dialog.items.elementAt(0);
        // An item 40 high gives a dialog of 40 * 13 / 10 + 22 = 74.
        assertEquals(item.getHeight() * 13 / 10 + 22, height);
        // 320 * 8 / 10 is 256.
        assertTrue(height >= 30 && height < 320 * 8 / 10);
        assertEquals(16, StageScript.dialog.properties[10]);
    }

    // whether the second line of the text, drawn in black at the top left, leaves any ink
    private static boolean secondLineInked(String text) {
        Graphics g = Engine.getGraphics();
        // The clip is reset first, since drawing text narrows it.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        new TextItem(text, 200, 25, 0).draw(0, 0, 240, 320);
        int h = TextRenderer.getLineHeight(25);
        int[] rgb = new int[240 * h];
        // Reads rows h to 2h - 1, the band of the second line.
        Phone.screen.getRGB(rgb, 0, 240, 0, h, 240, h);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is ignored; any pixel that is not white counts as ink.
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aOneLetterLineIsDrawnUnlessItEndsTheSplitAddress() {
        // The same one-letter second line stays blank after the address-like first line.
        assertTrue(secondLineInked("o\ne"));
        assertFalse(secondLineInked("www.studio.exampl\ne"));
    }

    @Test
    public void wrappingBreaksAtLineBreaksSpacesAndHyphensWithinTheWidth() {
        Font font = Engine.fontFor(25);
        int h = font.getHeight();
        String[] lines = TextRenderer.wrapText("one\n\ntwo", 200, 25, false, 0, 0, false);
        // No icon, so endY is 0 + 3h and no line is counted beside it.
        assertEquals("3 0 " + font.stringWidth("one") + " 200 " + 3 * h, lines[0]);
        assertEquals("one", lines[1]);
        assertEquals("", lines[2]);
        assertEquals("two", lines[3]);

        int width = font.stringWidth("stack blocks");
        // The space after "stack blocks" overflows but still marks the break, and is dropped.
        lines = TextRenderer.wrapText("stack blocks high up", width, 25, false, 0, 0, false);
        assertEquals("stack blocks", lines[1]);
        assertEquals("high up", lines[2]);

        // The "o" overflows; a hyphen breaks after itself, while in a link it is ignored and the
        // cut falls before the "o".
        lines = TextRenderer.wrapText("well-known", font.stringWidth("well-kn"), 25, false, 0, 0, false);
        assertEquals("well-", lines[1]);
        assertEquals("known", lines[2]);
        lines = TextRenderer.wrapText("well-known", font.stringWidth("well-kn"), 25, false, 0, 0, true);
        assertEquals("well-kn", lines[1]);

        // a word wider than the line is cut; every line fits
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        // A 60-pixel line cuts the word into pieces that rejoin unchanged.
        lines = TextRenderer.wrapText(word, 60, 25, false, 0, 0, false);
        StringBuffer joined = new StringBuffer();
        for (int i = 1; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= 60);
            joined.append(lines[i]);
        }
        assertEquals(word, joined.toString());

        // lines beside an icon are narrower by its padding and counted
        lines = TextRenderer.wrapText("aa bb cc", font.stringWidth("aa bb"), 25, true, font.stringWidth("aa "), h, false);
        assertEquals("aa", lines[1]);
        assertEquals("bb cc", lines[2]);
        assertTrue(lines[0].startsWith("2 1 "));
    }
}
