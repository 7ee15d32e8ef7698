/*
 * Tests of StageScript's effect slots and of how the effect kinds change Game's stacks, states and
 * counters. Each test starts from a new stage with no effects, spawns them through spawn at the
 * grid centre, and advances them with updateEffects in chosen millisecond steps. The stack helper
 * builds a stack straight into Game's arrays, bypassing addBlock so that frame heights play no
 * part.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

public class EffectsTest {

    @Before
    public void newStage() throws Exception {
        Phone.newStage();
        StageScript.clearEffects();
    }

    private static int spawn(int kind, int p1, int p2, int p3, int p4) {
        // 128 << 8 and 96 << 8 are the centre of the 256 by 192 grid in 8.8.
        return StageScript.spawnEffect(kind, 128 << 8, 96 << 8, p1, p2, p3, p4, 0, 0);
    }

    private static void stack(int s, int count) {
        Game.stackSizes[s] = 0;
        for (int i = 0; i < count; i++) {
            Game.blockTypes[s][i] = (byte) i;
            // Every block gets 16 << 8 = 4096 and its own index as its type.
            Game.blockOffsets[s][i] = 16 << 8;
            Game.stackSizes[s]++;
        }
    }

    @Test
    public void timedKindsExpireByBaseLifeAndTheLiveOnesStayPacked() {
        spawn(10, 0, 0, 0, 0);
        spawn(4, 0, 0, 1 << 14, 0);
        StageScript.spawnEffect(14, 0, 0, 0, 0, 0, 0, 500, 0);
        StageScript.updateEffects(400);
        // kind 10 (base 400) is gone and the last effect fills its slot; kind 4 (base 1) keeps its life
        assertEquals(2, StageScript.effectCount);
        assertEquals(14, StageScript.effectKinds[0]);
        assertEquals(4, StageScript.effectKinds[1]);
        assertEquals(1, StageScript.effectLife[1]);
        // a positive life delays the start: kind 14 has not moved yet
        assertEquals(0, StageScript.effectParam1[0]);
        StageScript.updateEffects(250);
        // 250 << 4 is 4000, sixteen times the 250 ms step.
        assertEquals(250 << 4, StageScript.effectParam1[0]);
        StageScript.updateEffects(1000);
        // After another 1000 ms no effect is left.
        assertEquals(0, StageScript.effectCount);
    }

    @Test
    public void fullSlotsReuseTheFirstSparkOrRefuse() {
        // 512 kind 14 effects fill every slot.
        for (int i = 0; i < 512; i++) {
            spawn(14, 0, 0, 0, 0);
        }
        assertEquals(-1, spawn(13, 0, 0, 0, 0));
        StageScript.effectKinds[300] = 11;
        StageScript.effectKinds[400] = 10;
        // Of the slots set to kinds 11 and 10, the lower one, 300, is taken over by kind 15, and
        // the count stays 512.
        assertEquals(300, spawn(15, 7, 0, 0, 0));
        assertEquals(15, StageScript.effectKinds[300]);
        assertEquals(512, StageScript.effectCount);
    }

    @Test
    public void sparksAndParticlesOutsideTheGridAreCulled() {
        // -4097 is one step past -16 << 8, and 53249 one step past 208 << 8; kinds 16 and 10 are
        // refused there.
        assertEquals(-1, StageScript.spawnEffect(16, -4097, 0, 50, 0, 0, 0, 0, 0));
        assertEquals(-1, StageScript.spawnEffect(10, 0, 53249, 0, 0, 0, 0, 0, 0));
        // Kind 15 at both of those points is kept, in slot 0.
        assertEquals(0, StageScript.spawnEffect(15, -4097, 53249, 47, 0, 0, 0, 0, 0));
        // A kind 16 spawned with -1499 is gone after 100 ms, leaving only the kind 15.
        StageScript.spawnEffect(16, 0, 0, 50, -1499, 0, 0, 0, 0);
        StageScript.updateEffects(100);
        assertEquals(1, StageScript.effectCount);
        assertEquals(15, StageScript.effectKinds[0]);
    }

    @Test
    public void removeBlocksCollapsesTheStackFromItsTop() {
        stack(1, 5);
        // With 5 blocks, end -1 becomes 4 and start -3 becomes 2, so two blocks from index 2 are
        // taken.
        Game.removeBlocks(1, -1, -3, 4);
        assertEquals(1, StageScript.effectKinds[0]);
        assertEquals(2, StageScript.effectParam3[0]);
        assertEquals(2, StageScript.effectParam4[0]);
        assertEquals(1, StageScript.isStackActive(1));
        // At most 10 frames of 40 ms, stopping early once no effect is left.
        for (int i = 0; i < 10 && StageScript.effectCount > 0; i++) {
            StageScript.updateEffects(40);
        }
        assertEquals(3, Game.stackSizes[1]);
        // Blocks 2 and 3 are gone, so the old top block, type 4, is now at index 2.
        assertEquals(4, Game.blockTypes[1][2]);
        assertEquals(16 << 8, Game.stackTotals[1]);
        assertEquals(0, StageScript.isStackActive(1));
    }

    @Test
    public void kindThreeSettlesTheBlockThenStartsTheLinkedOne() {
        stack(0, 2);
        Game.blockOffsets[0][1] = 1000;
        // Two kind 3 effects on block 1 of stack 0, the first linked to the second and the second
        // ending the chain.
        int first = spawn(3, 9, 0, 1, 0);
        int next = spawn(3, 9, 0, 1, -1);
        StageScript.effectLink[first] = next;
        StageScript.effectLink[next] = -1;
        StageScript.updateEffects(100);
        // the idle one waits while the first moves the offset toward its target
        assertEquals(0, StageScript.effectValue[next]);
        // 100 ms at 16 per ms: 1000 + 1600.
        assertEquals(1000 + (100 << 4), Game.blockOffsets[0][1]);
        for (int i = 0; i < 10 && StageScript.effectCount == 2; i++) {
            StageScript.updateEffects(50);
        }
        assertEquals(1, StageScript.effectCount);
        // half the block less 1 plus half the block below
        assertEquals(((16 - 2 << 8) >> 1) + (8 << 8), Game.blockOffsets[0][1]);
        assertEquals(9, Game.blockTypes[0][1]);
        assertEquals(0, StageScript.effectParam4[0]);
    }

    @Test
    public void kindsSixSevenEightSlideOutWaitForTheStackAndComeBack() {
        stack(2, 3);
        // Kind 6 for type 7 on stack 2, block 1; after 64 ms it has turned into kind 7.
        int e = spawn(6, 7, 2, 1, 0);
        StageScript.effectAux[e] = 2;
        StageScript.effectExtra[e] = 1234;
        StageScript.updateEffects(64);
        assertEquals(7, StageScript.effectKinds[e]);
        // kind 7 holds while a kind 1 works on its stack
        int collapse = spawn(1, 0, 2, 2, 0);
        StageScript.effectValue[collapse] = 0;
        // The large offset keeps the kind 1 busy, so the stack stays active and the kind 7 waits.
        Game.blockOffsets[2][2] = 1 << 20;
        StageScript.updateEffects(16);
        assertEquals(7, StageScript.effectKinds[e]);
        StageScript.clearEffects();
        e = spawn(7, 7, 2, 1, 0);
        // With counter 4096, a fresh kind 7 becomes kind 8 within 16 ms.
        StageScript.effectCounter[e] = 4096;
        StageScript.effectAux[e] = 2;
        StageScript.effectExtra[e] = 1234;
        StageScript.updateEffects(16);
        assertEquals(8, StageScript.effectKinds[e]);
        int total = Game.stackTotals[2];
        StageScript.updateEffects(64);
        assertEquals(0, StageScript.effectCount);
        assertEquals(7, Game.blockTypes[2][1]);
        assertEquals(1234, Game.blockOffsets[2][1]);
        assertEquals(total - 1234, Game.stackTotals[2]);
        // Once kind 8 ends, block 1 has type 7 and offset 1234 from effectExtra, stackTotals drops
        // by 1234, and a landing is requested.
        assertEquals(1, Game.landingIndex[2]);
    }

    @Test
    public void inGameModeOneKindTwelveEndsTheRoundAndKindThirteenSetsTheFlag() {
        Game.gameMode = 1;
        spawn(12, 0, 0, 0, 0);
        spawn(13, 0, 0, 0, 0);
        // In mode 1, kind 12 counts a step, sets stageState and moves to RESULTS_MODE_1, and kind
        // 13 sets specialFlag.
        StageScript.updateEffects(1500);
        assertEquals(1, Game.counters[1]);
        assertEquals(Game.RESULTS_MODE_1, Engine.state);
        assertEquals(1, Game.stageState);
        assertEquals(1, Game.specialFlag);

        Game.bonusPending = true;
        spawn(12, 0, 0, 0, 0);
        // With bonusPending, kind 12 clears it and starts a new stage without counting a step.
        StageScript.updateEffects(1500);
        assertEquals(false, Game.bonusPending);
        assertEquals(Game.NEW_STAGE, Engine.state);
        assertEquals(1, Game.counters[1]);
    }

    @Test
    public void theBannerLeadsToResultsOrWithSkipResultsToTheTable() {
        spawn(17, 0, 0, 0, 0);
        // In the starting mode the banner leads to RESULTS, in mode 1 to RESULTS_MODE_1, and with
        // skipResults to TABLE.
        StageScript.updateEffects(1500);
        assertEquals(Game.RESULTS, Engine.state);
        Game.gameMode = 1;
        spawn(17, 0, 0, 0, 0);
        StageScript.updateEffects(1500);
        assertEquals(Game.RESULTS_MODE_1, Engine.state);
        Game.skipResults = true;
        spawn(17, 0, 0, 0, 0);
        spawn(14, 0, 0, 0, 0);
        StageScript.updateEffects(1500);
        assertEquals(Game.TABLE, Engine.state);
        // the effects after the banner are left for the next frame
        assertEquals(0, StageScript.effectParam1[0]);
        // Game's fields are static and outlive the test, so the flag is reset.
        Game.skipResults = false;
    }

    @Test
    public void otherModesLoadTheirPacksAndPairTheAlternativeScriptWithItsTables() {
        Game.gameMode = 3;
        // The packs of modes 3 and 1 are loaded before the alternative tables are used.
        StageScript.startStage();
        Game.gameMode = 1;
        StageScript.startStage();
        StageScript.mode = 1;
        StageScript.resetScript();
        assertSame(StageScript.scriptDataAlt, StageScript.activeScript);
        assertSame(StageScript.blockQueuesAlt, StageScript.blockQueues);
        assertSame(StageScript.stepTables, StageScript.activeTable);
        StageScript.stepIndex = 4;
        Game.startStep();
        // In the alternative tables, step 4 fills stack 0 with 2 blocks and stack 2 with 3, the
        // top one of type 8.
        assertEquals(2, Game.stackSizes[0]);
        assertEquals(3, Game.stackSizes[2]);
        assertEquals(8, Game.blockTypes[2][2]);
    }
}
