/*
 * Plays the tutorial stage by stepping frames and keys through Phone. Each test starts a new
 * stage. To jump to a later step, a test sets stepIndex, calls resetScript and then calls
 * startStep, in that order. The checks cover the dialog texts and marker sprites of step 0,
 * dropping the four queued blocks of step 3 until the points appear, and the last step, whose end
 * goes on to RESULTS. untilDialogOrStop is the shared wait that runs frames until the script has
 * something to check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class StageTest {

    @Before
    public void newStage() throws Exception {
        Phone.newStage();
    }

    // runs frames until the script shows a dialog or stops at a wait or a step's end
    private static void untilDialogOrStop() {
        // The cap of 100 frames, four seconds of game time, ends the wait even when the script
        // never shows a dialog or stops.
        for (int i = 0; i < 100 && StageScript.dialog == null && Game.scriptRunning && Engine.state == Game.STAGE; i++) {
            Phone.frames(1);
        }
    }

    @Test
    public void theTutorialShowsStepZeroWithItsMarkersAndAdvancesThroughStepEnd() {
        untilDialogOrStop();
        assertEquals(411, StageScript.flashType);
        assertEquals(293, StageScript.sprTypes[0]);
        assertEquals(Engine.getText(62), StageScript.pendingText);
        // After each FIRE, the next text, 63 plus m, must show together with its marker sprite, so
        // six presses go through texts 63 to 68.
        int[] markers = { 290, 290, 291, 292, 412, 412 };
        for (int m = 0; m < markers.length; m++) {
            Phone.key(Canvas.FIRE);
            untilDialogOrStop();
            assertEquals(Engine.getText(63 + m), StageScript.pendingText);
            assertEquals(markers[m], StageScript.sprTypes[0]);
        }
        assertEquals(411, StageScript.flashType);
        // Three frames after this FIRE the step has ended, and flashType is cleared to -1.
        Phone.key(Canvas.FIRE);
        Phone.frames(3);
        assertEquals(Game.STEP_END, Engine.state);
        assertEquals(-1, StageScript.flashType);

        // FIRE on the step end starts step 1 with its first dialog shown, no marker, and
        // counters[1] at 1.
        Phone.key(Canvas.FIRE);
        untilDialogOrStop();
        assertEquals(1, StageScript.stepIndex);
        assertEquals(Game.STAGE, Engine.state);
        assertFalse(StageScript.canAdvance);
        assertEquals(-1, StageScript.sprTypes[0]);
        assertNotNull(StageScript.dialog);
        assertEquals(1, Game.counters[1]);
    }

    @Test
    public void blocksDroppedInAWaitLandWithASparkAndTheTaskEndsInPoints() {
        StageScript.stepIndex = 3;
        StageScript.resetScript();
        Game.startStep();
        // Three dialogs are dismissed before the script stops at its wait, where it expects four
        // queued blocks.
        for (int i = 0; i < 3; i++) {
            untilDialogOrStop();
            Phone.key(Canvas.FIRE);
        }
        untilDialogOrStop();
        assertFalse(Game.scriptRunning);
        int[] queue = StageScript.blockQueues[3];
        assertEquals(4, queue.length);

        // Right after FIRE the stack counts one block, but its type stays -1 until the block
        // lands.
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.FIRE);
        assertEquals(1, Game.stackSizes[0]);
        assertEquals(-1, Game.blockTypes[0][0]);
        Phone.key(Canvas.FIRE);
        // one falling block a stack
        assertEquals(1, Game.queuePos);
        boolean spark = false;
        // The block is waited on for up to 60 frames, then one more frame passes before the
        // effects are searched for a kind 10 entry with a param2 of 0.
        for (int i = 0; i < 60 && Game.blockTypes[0][0] < 0; i++) {
            Phone.frames(1);
        }
        Phone.frames(1);
        for (int e = 0; e < StageScript.effectCount; e++) {
            spark |= StageScript.effectKinds[e] == 10 && StageScript.effectParam2[e] == 0;
        }
        assertTrue(spark);
        assertEquals(queue[0], Game.blockTypes[0][0]);
        assertEquals(-1, Game.landingIndex[0]);

        // These keys drop the other three blocks, the last back on stack 0, which leaves it two
        // high. The script resumes within 80 frames, and the kind 15 effect carries the same 40 as
        // counters[0].
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.FIRE);
        assertEquals(4, Game.queuePos);
        assertFalse(Game.scriptRunning);
        for (int i = 0; i < 80 && !Game.scriptRunning; i++) {
            Phone.frames(1);
        }
        assertTrue(Game.scriptRunning);
        assertEquals(40, Game.counters[0]);
        assertEquals(2, Game.stackSizes[0]);
        int points = -1;
        for (int e = 0; e < StageScript.effectCount; e++) {
            if (StageScript.effectKinds[e] == 15) {
                points = StageScript.effectParam2[e];
            }
        }
        assertEquals(40, points);
        // the points burst into particles, and the script goes on past the wait
        Phone.frames(37);
        assertEquals(16, StageScript.effectKinds[StageScript.effectCount - 1]);
        untilDialogOrStop();
        assertEquals(Engine.getText(226), StageScript.pendingText);
    }

    @Test
    public void theLastStepEndsTheStageInTheBanner() {
        // In step 10, after the step end, FIRE turns the script off and adds a kind 17 effect. The
        // state stays STAGE for 36 frames and turns to RESULTS on the 37th.
        StageScript.stepIndex = 10;
        StageScript.resetScript();
        Game.startStep();
        untilDialogOrStop();
        Phone.key(Canvas.FIRE);
        Phone.frames(2);
        assertEquals(Game.STEP_END, Engine.state);
        Phone.key(Canvas.FIRE);
        assertFalse(Game.scriptEnabled);
        assertEquals(17, StageScript.effectKinds[StageScript.effectCount - 1]);
        Phone.frames(36);
        assertEquals(Game.STAGE, Engine.state);
        Phone.frames(1);
        assertEquals(1, Game.stageState);
        assertEquals(Game.RESULTS, Engine.state);
    }
}
