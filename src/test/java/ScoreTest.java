/*
 * Tests the score table from both ends. Two tests reach it through the game states, going from
 * RESULTS to name entry or straight to TABLE. The others call StageScript.insertScoreRow directly
 * on four local parallel arrays, to check the ranking rule of each mode group, ties, a full table
 * and the wrap of the letter wheel. Before each test a new tutorial stage starts and the local
 * table is refilled, so values run 100 down to 81 and every extra is 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ScoreTest {

    /**
     * One 20-row table split over four arrays. fill never writes kinds, so a row reads 0 there
     * until an insert sets it.
     */
    private final int[] values = new int[20];
    private final int[] extras = new int[20];
    private final byte[] kinds = new byte[20];
    private final String[] names = new String[20];

    @Before
    public void start() throws Exception {
        Phone.newStage();
        fill();
    }

    // a table of values 100 down to 81, all with extra 10
    private void fill() {
        for (int row = 0; row < 20; row++) {
            values[row] = 100 - row;
            extras[row] = 10;
            names[row] = "R" + row;
        }
    }

    @Test
    public void aRankedStageTakesANameIntoTheTableAndTheTableStartsANewStage() throws Exception {
        // In mode 0 the extra is compared first, so 150 with extra 11 ties row 0's extra 11 and
        // loses on value, 150 against 300, which puts it in row 1.
        Game.scoreColumnA1[0] = 300;
        Game.scoreColumnB1[0] = 11;
        Game.scoreNames1[0] = "FIRST";
        Game.counters[0] = 150;
        Game.counters[1] = 11;
        Engine.setState(Game.RESULTS);
        Phone.frames(1);
        assertEquals(Game.NAME_ENTRY, Engine.state);
        assertEquals(1, StageScript.insertedRow);
        assertEquals(1, StageScript.menuKind);
        // keys wait out the delay after a row is inserted
        Thread.sleep(600);
        StageScript.cursorIndex = 0;
        // The wheel starts on index 0. RIGHT moves it to 1 and FIRE takes B. Two LEFTs wrap past 0
        // to 25, and Z is taken twice. RIGHT wraps back to 0, and A is taken twice, which gives
        // BZZAA. The state is already TABLE after the fifth letter, with no key to confirm.
        int[] keys = { Canvas.RIGHT, Canvas.FIRE, Canvas.LEFT, Canvas.LEFT, Canvas.FIRE, Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE, Canvas.FIRE };
        for (int k = 0; k < keys.length; k++) {
            Phone.key(keys[k]);
            Phone.frames(5);
        }
        Phone.frames(1);
        assertEquals(Game.TABLE, Engine.state);
        assertEquals("BZZAA", Game.scoreNames1[1]);
        assertEquals(150, Game.scoreColumnA1[1]);
        assertEquals(11, Game.scoreColumnB1[1]);
        assertEquals("FIRST", Game.scoreNames1[0]);
        // assertSame compares references, so row 2 must hold an interned " " constant rather than
        // an equal string built at run time.
        assertSame(" ", Game.scoreNames1[2]);

        StageScript.scrollTop = 0;
        // UP at the top leaves scrollTop at 0, and 30 DOWNs stop at maxScroll plus one.
        Phone.key(Canvas.UP);
        assertEquals(0, StageScript.scrollTop);
        for (int i = 0; i < 30; i++) {
            Phone.key(Canvas.DOWN);
        }
        assertEquals(StageScript.maxScroll + 1, StageScript.scrollTop);
        // Two RIGHTs leave menuKind at -1, and LEFT brings it to 2. FIRE with kind 2 starts a new
        // stage, which clears counters[0].
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.RIGHT);
        assertEquals(-1, StageScript.menuKind);
        Phone.key(Canvas.LEFT);
        assertEquals(2, StageScript.menuKind);
        Phone.key(Canvas.FIRE);
        Phone.frames(1);
        assertEquals(Game.STAGE, Engine.state);
        assertEquals(0, Game.counters[0]);
    }

    @Test
    public void aScoreThatRanksNowhereGoesStraightToTheTable() {
        // Mode 4 ranks the extra first, so the extra of 4, below every row's 5, ranks nowhere,
        // even with a value of 999.
        Game.gameMode = 4;
        for (int row = 0; row < 20; row++) {
            Game.scoreColumnB2[row] = 5;
        }
        Game.counters[0] = 999;
        Game.counters[1] = 4;
        Engine.setState(Game.RESULTS);
        Phone.frames(1);
        assertEquals(Game.TABLE, Engine.state);
        assertEquals(2, StageScript.menuKind);
        assertEquals(0, Game.scoreColumnA2[19]);
        assertEquals(-1, StageScript.highlightRow);
    }

    @Test
    public void eachModeGroupRanksByItsRuleAndTiesGoBelow() {
        // modes 0 and 4: extra first, then value
        assertEquals(0, place(1, 11));
        assertEquals(1, StageScript.highlightCol);
        assertEquals(4, place(98, 10));
        assertEquals("R2", names[3]);
        assertEquals("R3", names[5]);
        Game.gameMode = 4;
        // Row 0 now holds extra 11, so 200 with extra 10 can only reach row 1.
        assertEquals(1, place(200, 10));
        assertEquals(2, StageScript.highlightCol);

        // mode 1: value first, then extra, both descending
        fill();
        // Row 3 becomes 97 with extra 12. In mode 1, 97 with 11 goes below it into row 4, while 97
        // with 13 goes above it into row 3.
        extras[3] = 12;
        Game.gameMode = 1;
        assertEquals(4, place(97, 11));
        assertEquals(-1, StageScript.highlightCol);
        assertEquals(3, place(97, 13));

        // modes 2 and 3: value first; on a tie the lower extra ranks higher
        fill();
        // In mode 2, 97 with extra 5 ties row 3 (97, 12) on value and wins on the lower extra,
        // taking row 3. In mode 3 the same score then ties that new row exactly and goes below it
        // into row 4, where kinds is set to 1.
        extras[3] = 12;
        Game.gameMode = 2;
        assertEquals(3, place(97, 5));
        assertEquals(0, StageScript.highlightCol);
        Game.gameMode = 3;
        assertEquals(4, place(97, 5));
        assertEquals("YOU!", names[4]);
        assertEquals(97, values[4]);
        assertEquals(5, extras[4]);
        assertEquals(1, kinds[4]);
    }

    // inserts a row that must rank, and returns its place
    private int place(int value, int extra) {
        // insertScoreRow returns 1 when the row goes in and 0 when it is refused.
        assertEquals(1, StageScript.insertScoreRow(value, extra, values, extras, kinds, names));
        return StageScript.insertedRow;
    }

    @Test
    public void aFullTableDropsItsLastRowOrRefusesALowerScore() {
        Game.gameMode = 2;
        // 81 with extra 10 ties the last row, R19, exactly. Ties go below, so a full table refuses
        // it, and R19 stays. 200 goes in at the top and pushes R19 out, leaving R18 last.
        assertEquals(0, StageScript.insertScoreRow(81, 10, values, extras, kinds, names));
        assertEquals("R19", names[19]);
        assertEquals(1, StageScript.insertScoreRow(200, 10, values, extras, kinds, names));
        assertEquals("YOU!", names[0]);
        assertEquals("R18", names[19]);
        assertEquals(0, StageScript.scrollTop);
    }

    @Test
    public void theLetterWheelWrapsBothWays() {
        StageScript.nameText = "";
        // Letters run from index 0 to 25. Starting at 25 with an offset of -200, the first step of
        // 150 keeps the index at 25, and the second wraps it to 0 and clears the offset. An offset
        // and a step of 200 each wrap the index back from 0 to 25.
        StageScript.cursorIndex = 25;
        StageScript.slideOffset = -200;
        StageScript.scrollNameCursor(150);
        assertEquals(25, StageScript.cursorIndex);
        StageScript.scrollNameCursor(150);
        assertEquals(0, StageScript.cursorIndex);
        assertEquals(0, StageScript.slideOffset);
        StageScript.slideOffset = 200;
        StageScript.scrollNameCursor(200);
        assertEquals(25, StageScript.cursorIndex);
    }
}
