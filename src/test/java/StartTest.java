/*
 * Runs the whole MIDlet through MicroEmulator's headless start, with a resizable 240 by 320
 * device, the system class loader and the Main class. The test thread then polls the static game
 * state while the MIDlet's thread plays the first stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    // The phone starts the MIDlet; its thread runs the first stage until the first message types.
    @Test
    public void theMidletStartsTheFirstStageAndTypesItsFirstMessage() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "Main" });
        // The loop polls every 50 ms for up to 15 seconds, and the assertions below catch a
        // timeout.
        long until = System.currentTimeMillis() + 15000;
        while ((StageScript.dialog == null || StageScript.textCharIndex < 5) && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals(240, Engine.screenWidth);
        assertEquals(Game.STAGE, Engine.state);
        assertEquals(0, StageScript.stepIndex);
        assertEquals(Engine.getText(62), StageScript.pendingText);
        assertTrue(StageScript.textCharIndex >= 5);
        // The engine thread swaps the typed item for a longer one; the Vector's lock keeps it still.
        TextItem typed = null;
        // This loop has no deadline. It spins until the dialog holds its first item, reading it
        // only under the Vector's lock.
        while (typed == null) {
            synchronized (StageScript.dialog.items) {
                if (!StageScript.dialog.items.isEmpty()) {
                    typed = (TextItem) StageScript.dialog.items.elementAt(0);
                }
            }
        }
        // The item shows only the characters typed so far, so its text must be a prefix of text
        // 62.
        assertTrue(Engine.getText(62).startsWith(typed.text));
    }
}
