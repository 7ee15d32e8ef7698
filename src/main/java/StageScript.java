/*
 * Runs the scripted steps of a stage and keeps the state behind its message boxes, sprite
 * overlays, score table, name entry and timed effects. runScript reads one opcode per call from
 * activeScript[stepIndex], which resetScript picks from the main or alternate tables by mode.
 * Those opcodes drive showMessage, the four sprite slots and the flash sprite that drawSprites
 * renders. drawMenu and insertScoreRow share the scroll and highlight fields of a 20-row score
 * table, and drawNameEntry and scrollNameCursor share cursorIndex and slideOffset. Effects live in
 * parallel 512-entry arrays: spawnEffect fills them, updateEffects advances them, drawEffectsLayer
 * draws them by phase, and a finished effect is removed by moving the last live entry into its
 * slot.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScript {

    /**
     * The four frame tables hold six entries each; A and C order the values 154 to 159
     * differently, and B and D use only 272, 273 and 274.
     */
    public static int[] spriteFramesA = { 154, 155, 156, 157, 158, 159 };

    public static int[] spriteFramesB = { 274, 273, 274, 272, 273, 272 };

    public static int[] spriteFramesC = { 155, 154, 156, 158, 157, 159 };

    public static int[] spriteFramesD = { 273, 274, 273, 273, 272, 273 };

    public static final int[] tileCodes = {
        341, 337,  99, 340, 329,  97,  95, 334, 101,
        335,  96, 104, 100, 103, 336, 102, 341, 339,
        332, 338, 330, 333, 331,  98
    };

    public static final int[] tileFlags = {
         29,  29,  29,  29,  29,  31,  39,  33,  40,
         25, 312, 311,  24,  30,  28, 315, 313,  27,
         32,  38, 309,  23,  26,  36,  34, 314, 310,
        317,  37, 316
    };

    public static final int[] glyphIds = {
        129, 130, 131, 132, 133, 134, 135, 136, 137,
        138, 139, 140, 141, 142, 143, 144, 145
    };

    public static final int glyphCount = glyphIds.length;

    public static final int[] iconIds = {
        348, 356, 110, 358, 359, 360, 111, 112,
        113, 107, 349, 350, 351, 352, 108, 353,
        354, 355, 109, 357
    };

    public static final int[] effectIds = {
        241, 235, 225, 240, 222, 221, 219, 230,
        233, 232, 220, 242, 229, 238, 234, 236,
        231, 239, 227, 237, 224, 228, 226, 223
    };

    public static final int[] soundIds = {
        102, 103, 104, 114,  81,  74,  73,  90,
         71,  78,  72,  91,  83,  86,  89,  82,
         84,  92,  87,  76,  77,  79,  75,  88,
         85,  80,  93,  94,  95,  96
    };

    public static final int[] slotLookup = {
        -1, -1, -1, -1, -1, -1, -1,  19,  11,   5,
        21,  20,  10,  14,  18,   9,  12,  22,  15,
         3,   4,   6,   2,  17,  13,   7,  23,  -1,
        -1,  -1
    };

    /**
     * Fourteen rows of three, the same count as the steps in scriptDataAlt; resetScript makes this
     * the activeTable whenever mode is not 0.
     */
    public static final int[][] stepTables = {
        { 11, 11, 11 }, { 11, 11, 11 }, { 11, 11, 11 }, { 11, 11, 11 }, {  8, 21, 10 },
        { 18,  9, 11 }, { 18,  8, 11 }, { 18, 19, 20 }, {  0, 18,  0 }, {  8,  8,  1 },
        { 11, 11, 11 }, { 11, 11, 11 }, { 11, 11, 11 }, { 11, 11, 11 }
    };
    
    /**
     * Fourteen rows, one per scriptDataAlt step, installed as blockQueues by resetScript when mode
     * is not 0; rows hold from one to four entries.
     */
    public static final int[][] blockQueuesAlt = {
        { 8 }, { 8 }, { 8 }, { 11 }, {  8 },
        { 18,  9, 11 }, { 18, 9, 11, 8 }, { 18, 19, 20 }, { 0 }, { 1, 8 },
        { 8 }, { 8 }, { 8 }, { 8 }
    };
    
    /**
     * Chooses the table set in resetScript: 0 picks the main tables and any other value the
     * alternate ones. It also picks which step-name list showMessage reads.
     */
    public static int mode;
    
    /**
     * Index of the next entry runScript reads in activeScript[stepIndex]; each opcode and operand
     * read advances it, and opcodes 2 and 18 can step it back so the same opcode runs again on the
     * next call.
     */
    public static int scriptPos = 0;
    /**
     * Read by opcode 2: while false the script stays on its end opcode and the engine is put into
     * Game.STEP_END instead of moving to the next step.
     */
    public static boolean canAdvance;
    /**
     * While non-null, runScript only types out pendingText and returns -1, so the script halts
     * until the box is set back to null; resetScript is one place that does so.
     */
    public static DialogBox dialog = null;
    /**
     * Full text still being revealed one character at a time; null when the shown message carries
     * a name header and was added whole.
     */
    public static String pendingText = null;
    /**
     * textTimer gathers elapsed time toward the next reveal at 50; textCharIndex counts the
     * characters of pendingText already shown.
     */
    public static int textTimer, textCharIndex;

    /**
     * Four sprite slots kept in parallel arrays. Positions use a 256 by 192 grid that drawSprites
     * scales to the screen; a slot is drawn while its timer is above 0, and runScript lowers the
     * timers by the elapsed time.
     */
    public static int[] sprXs = new int[4];
    public static int[] sprYs = new int[4];
    public static int[] sprTimers = new int[4];
    public static int[] sprTypes = new int[4];
    /**
     * Single flash sprite drawn beneath the slots; flashType -1 hides it. Its position uses the
     * same 256 by 192 grid as the slots.
     */
    public static int flashType, flashX, flashY;

    /**
     * Header text ids for named messages. showMessage reads entry stepIndex + 1, so each list is
     * one longer than its script table: 12 entries for the 11 main steps, 15 for the 14 alternate
     * steps.
     */
    public static final int[] stepNameIdsMain = { 230, 231, 232, 233, 253, 236, 237, 238, 239, 242, 243, 244 };
    public static final int[] stepNameIdsAlt = { 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244 };
    public static final int[] menuIdsC = { 250, 251, 252 };
    public static final int[] menuIdsD = { 210, 211, 212 };
    /**
     * Row of activeScript that runScript executes. Only opcode 2 advances it, and resetScript
     * leaves it unchanged.
     */
    public static int stepIndex;
    /**
     * Points at scriptDataMain or scriptDataAlt, as set by resetScript.
     */
    public static int[][] activeScript;
    /**
     * Each row is one step, written as opcodes followed by their operands in the order runScript
     * reads them: 0 takes a message id and a position flag, 3 takes x, y, timer and sprite type,
     * 16 takes x, y and flash type, and 19 takes a message id; 2, 15, 17 and 18 take none. Every
     * row ends with 2. For example { 19,194,2 } shows text 194 with its name header, waits while
     * the box is open, then advances or ends the step.
     */
    public static final int[][] scriptDataMain = {
      { 16,256,96,411,3,128,52,200000,293,0,62,1,15,17,3,56,160,200000,290,3,128,160,200000,290,3,205,160,200000,290,0,63,0,15,3,96,186,200000,290,0,64,0,15,3,40,20,200000,291,0,65,1,15,3,20,16,200000,292,3,74,16,200000,292,0,66,1,15,3,192,22,200000,412,0,67,1,15,3,192,22,200000,412,16,256,96,411,0,68,1,17,2 },
      { 19,194,2 },
      { 19,245,19,246,2 },
      { 19,247,19,248,16,256,96,411,0,249,1,17,18,16,256,96,411,0,226,1,17,2 },
      { 19,203,19,204,16,256,96,411,0,205,1,17,18,16,256,96,411,0,228,1,17,2 },
      { 19,207,19,208,16,256,96,411,0,209,1,17,18,16,256,96,411,0,229,1,17,2 },
      { 19,213,19,214,16,256,96,411,0,215,1,17,18,16,256,96,411,0,226,1,17,2 },
      { 19,216,16,256,96,411,0,217,1,17,18,16,256,96,411,0,227,1,17,2 },
      { 19,223,2 },
      { 19,224,2 },
      { 19,225,2 },
    };
    /**
     * Same opcode format as scriptDataMain, with 14 steps; its first row matches the first main
     * row.
     */
    public static final int[][] scriptDataAlt = {
    	{ 16,256,96,411,3,128,52,200000,293,0,62,1,15,17,3,56,160,200000,290,3,128,160,200000,290,3,205,160,200000,290,0,63,0,15,3,96,186,200000,290,0,64,0,15,3,40,20,200000,291,0,65,1,15,3,20,16,200000,292,3,74,16,200000,292,0,66,1,15,3,192,22,200000,412,0,67,1,15,3,192,22,200000,412,16,256,96,411,0,68,1,17,2 },
        { 19,194,2 },
        { 19,195,19,196,2 },
        { 19,197,19,198,16,256,96,411,0,199,1,17,18,16,256,96,411,0,226,1,17,2 },
        { 19,200,19,201,16,256,96,411,0,202,1,17,18,16,256,96,411,0,227,1,17,2 },
        { 19,203,19,204,16,256,96,411,0,205,1,17,18,16,256,96,411,0,228,1,17,2 },
        { 19,207,19,208,16,256,96,411,0,209,1,17,18,16,256,96,411,0,229,1,17,2 },
        { 19,213,19,214,16,256,96,411,0,215,1,17,18,16,256,96,411,0,226,1,17,2 },
        { 19,216,16,256,96,411,0,217,1,17,18,16,256,96,411,0,227,1,17,2 },
        { 19,218,19,219,16,256,96,411,0,220,1,17,18,16,256,96,411,0,228,1,17,2 },
        { 19,221,19,222,2 },
        { 19,223,2 },
        { 19,224,2 },
        { 19,225,2 },
      };
    /**
     * Set by resetScript to tableA in mode 0 or to stepTables otherwise.
     */
    public static int[][] activeTable;
    
    /**
     * Eleven rows of three, the same count as the scriptDataMain steps; resetScript uses it as
     * activeTable in mode 0.
     */
    public static final int[][] tableA = {
      { 11,11,11 }, { 11,11,11 }, { 11,11,11 }, { 11,11,8 }, { 18,9,11 }, { 18,9,8 },
      { 18,20,19 }, { 0,18,0 }, { 11,11,11 }, { 11,11,11 }, { 11,11,11 }
    };
    
    /**
     * Eleven rows, the main step count, each ending in 15; byteTableB below has fourteen rows, the
     * alternate step count, each also ending in 15.
     */
    public static final byte[][] byteTableA = {
      { 15 }, { 15 }, { 15 }, { 19,10,15 }, { 18,10,15 }, { 22,0,22,1,22,2,15 }, { 20,8,15 }, { 11,5,5,15 }, { 15 }, { 15 }, { 15 }
    };
    
    public static final byte[][] byteTableB = {
        { 15 }, { 15 }, { 15 }, { 16,10,15 }, { 17,7,15 }, { 18,10,15 }, { 22,0,22,1,22,2,15 }, {20,8,15}, {11,5,5,15}, {21,3,15}, { 15 }, { 15 }, { 15 } ,{ 15 },
      };

    /**
     * Set by resetScript to blockQueuesMain in mode 0 or to blockQueuesAlt otherwise.
     */
    public static int[][] blockQueues;
    /**
     * Eleven rows, matching the main step count.
     */
    public static final int[][] blockQueuesMain = {
    	{ 8 }, { 8 }, { 8 }, { 8,8,11,11 }, { 18,9,11 }, { 18,9,11,8 }, { 18,19,20 }, {0}, {8},{8},{8}
    };
    
    /**
     * One entry per main step, each holding three lists. The steps whose lists are all {-1} are
     * the same steps that are {-1} in stackFlagsMain, and the same pairing holds between
     * stackBlocksAlt and stackFlagsAlt.
     */
    public static final int[][][] stackBlocksMain = {
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
      { { 18,16,9,16,11 }, {11}, {18} },
      { { 11,11,11,11,11 }, {18,16,9,16,11}, {18,18,18,18,18} },
      { { 20,20,20 }, {19,19}, {18} },
      { { 5 },{5},{0,0,15}},
      {{-1},{-1},{-1}},
      {{-1},{-1},{-1}},
      {{-1},{-1},{-1}},
    };
    
    public static final int [][][] stackBlocksAlt = {
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
      { { 8,8 }, {8}, {8,8,8} },
      { { 18,16,9,16,11 }, {11}, {18} },
      { { 11,11,11,11,11 }, {18,16,9,16,11}, {18,18,18,18,18} },
      { { 20,20,20 }, {19,19}, {18} },
      { { 5 },{5},{0,0,15}},
      { { 20 }, {11}, {14} },
      {{-1},{-1},{-1}},
      {{-1},{-1},{-1}},
      {{-1},{-1},{-1}},
      {{-1},{-1},{-1}},
    }; 

    /**
     * Shaped like stackBlocksMain, one row per step with three lists, but each list here holds a
     * single byte.
     */
    public static final byte [][][] stackFlagsMain = {
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
      { {8}, {0}, {0} },
      { {2}, {8}, {2} },
      { {2}, {4}, {0} },
      { {0},{0},{0}},
      {{-1},{-1},{-1}}, {{-1},{-1},{-1}}, {{-1},{-1},{-1}},
    }; 

    public static final byte [][][] stackFlagsAlt = {
     
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
    	{{-1},{-1},{-1}},
        {{0},{0},{0}},
        { {8}, {0}, {0} },
        { {2}, {8}, {4} },
        { {2}, {4}, {0} },
        {{0},{0},{0}},
        {{0},{0},{0}},
        { {-1},{-1},{-1}}, {{-1},{-1},{-1}}, {{-1},{-1},{-1}}, {{-1},{-1},{-1}},
      }; 

    
    /**
     * Cleared to 0 by resetScript at each step.
     */
    public static int rowIndex;
    /**
     * Five column edges of the score table, recomputed by drawMenu on every draw: the list's left
     * edge, three dividers, then its right edge.
     */
    public static int[] columnX = new int[5];
    /**
     * scrollTop is the first table row shown; drawMenu clamps it to maxScroll + 1 and
     * insertScoreRow moves it to a new entry. maxScroll is recalculated by drawMenu from the font
     * height.
     */
    public static int scrollTop = 0;
    public static int maxScroll  = 0;
    /**
     * Table and row of the entry insertScoreRow last added; drawMenu paints the highlight bar only
     * while highlightCol equals menuKind and highlightRow equals the row being drawn.
     */
    public static int highlightCol = -1;
    public static int highlightRow = -1;
    /**
     * Chooses the table drawMenu shows. -1, 0 and 2 each have their own title, and any other value
     * gets the title of 1. 0 and 2 read their own score arrays, and any other value, -1 included,
     * reads the arrays ending in 1. 1 and 2 share one column order and every other value uses the
     * other.
     */
    public static int menuKind = 0;
    /**
     * Row index where insertScoreRow placed the new entry; starts at -1.
     */
    public static int insertedRow = -1;
    public static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    /**
     * Index into letters of the letter under the name-entry cursor; scrollNameCursor wraps it
     * within 0 to 25.
     */
    public static int cursorIndex = 0;
    /**
     * Name typed so far. scrollNameCursor ends entry once it is longer than four characters, and
     * drawNameEntry reads its length, so it must be non-null there.
     */
    public static String nameText = null;
    /**
     * Holds the names array last passed to insertScoreRow.
     */
    public static String[] nameTexts = null;
    /**
     * Slide in progress between letters: negative moves toward the next letter, positive toward
     * the previous one, and 0 means at rest. scrollNameCursor brings it back to 0, and
     * drawNameEntry picks the arrow art from it.
     */
    public static int slideOffset = 0;

    public static final int[] jitterDx = { -8,5,-1,-4,8,2,-10,2,-1,8,10,-1,-8,-1,1,5,8,-4,-10,-4,-1,2,10,5,-10,8,1,-1,10,5 };
    public static final int[] jitterDy = { -7,7,-1,-2,7,4,-9,4,-1,10,9,1,-7,1,1,7,7,-2,-9,-2,-1,4,9,7,-9,10,1,1,9,7 };
    public static final int[] jitterDx2 = { -8,0,0,0,8,0,-8,0,0,2,8,0,-8,0,0,0,8,2,-8,2,0,0,8,0 };
    public static final int[] jitterDy2 = { -7,-4,0,2,7,-4,-7,4,0,0,7,4,-7,2,0,-2,7,2,-7,0,0,-4,7,0,-7,-2,0,4,7,-2 };
    public static final int[] effectTable = { 270,396,271,246,393,247,394,248,249,395,257,258,250,251,252,256,263,253,254,255,259,260,261,262,265,266,267,268,269,245,264,71,-1,-1,273,-43,-42,-1,-1,-1,-44,-44,-44,274,-1,-23,-1,326,325,324,76,77,78,79,80,71 };
    
    /**
     * Effects are stored as parallel arrays indexed by slot, and only slots below effectCount are
     * live. For the stack-bound kinds effectParam2 names the stack. Positions carry 8 fractional
     * bits, so x >> 8 is a coordinate on the 256 by 192 grid.
     */
    public static int[] effectKinds = new int[512];
    public static int[] effectParam1 = new int[512];
    public static int[] effectParam2 = new int[512];
    public static int[] effectParam3 = new int[512];
    public static int[] effectParam4 = new int[512];
    public static int[] effectCounter = new int[512];
    public static int[] effectValue = new int[512];
    public static int[] effectExtra = new int[512];
    public static int[] effectAux = new int[512];
    public static int[] effectX = new int[512];
    public static int[] effectY = new int[512];
    public static int[] effectLife = new int[512];
    public static int[] effectFlag = new int[512];
    public static int[] effectLink = new int[512];
    
    /**
     * Number of live effects. Live entries stay packed in slots 0 to effectCount - 1 because
     * removal moves the last entry into the freed slot.
     */
    public static int effectCount;
    /**
     * Indexed by kind. spawnEffect sets effectLife to this base plus the spawn life, and an effect
     * is updated and drawn only once its life is at or below the base. For kinds whose base
     * exceeds 1 the extra therefore acts as a start delay: kind 10 spawned with life 200 starts at
     * 600 and waits 200 units of elapsed time.
     */
    public static final int[] effectBaseLife = { 0,1,1,1,1,1,1,1,1,1,400,1,1500,1500,1000,500,1500,1500 };
    /**
     * Indexed by kind: the layer that drawEffectsLayer must be called with before an effect of
     * that kind is drawn. Kinds 1 to 9 and 11 hold -1.
     */
    public static final int[] effectPhase = { 0,-1,-1,-1,-1,-1,-1,-1,-1,-1,1,-1,1,1,1,1,1,1 };
    /**
     * Frames chosen at random for each particle spawnParticles creates.
     */
    public static final int[] particleFrames = { 50,51,52,53,54 };
    public static final int[] waveFrames1 = { 25,28,26,26,24,27,27,25,28,28,26,24,24,27,25 };
    public static final int[] waveFrames2 = { 17,19,18,18,19,19,19,17,19,19,18,17 };
    public static final int[] waveFrames3 = { 21,23,22,22,20,23,23,21,23,23,22,20,20,23,21 };

    /**
     * Runs Game.initStage before loading any resource, then loads a fixed list and adds one more
     * resource in game mode 3 and a different one in game mode 1.
     */
    public static void startStage() {
		Game.initStage();
		Engine.loadResource(0);
		Engine.loadResource(6);
		Engine.loadResource(13);
		Engine.loadResource(8);
		Engine.loadResource(2);
		Engine.loadResource(7);
		Engine.loadResource(17);
    	Engine.loadResource(14);
    		
		if (Game.gameMode == 3) {
			Engine.loadResource(16);
		}
		
		if (Game.gameMode == 1) {
			Engine.loadResource(9);
		}
    }

    // resets script state and points activeScript at scriptDataMain or scriptDataAlt.
    public static void resetScript() {
        // Leaves stepIndex alone, so runScript can call this right after advancing the step and
        // start the new step from scriptPos 0.
        scriptPos = 0;
        rowIndex = 0;
        dialog = null;
        flashType = -1;
        // Type -1 with timer 0 marks a slot free and keeps drawSprites from drawing it.
        for (int slot = 0; slot < 4; slot++) {
            sprTimers[slot] = 0;
            sprTypes[slot] = -1;
        }
        
    	// blockQueues and activeTable switch together with activeScript, so the three come from
    	// the same table set.
    	if (mode == 0) {
            activeScript = scriptDataMain;
            blockQueues  = blockQueuesMain;
            activeTable = tableA;
            return;
    	}
    	else {
            activeScript = scriptDataAlt;
            blockQueues  = blockQueuesAlt;
            activeTable = stepTables;
            return;
    	}
    }

    // draws the flash sprite, then the remaining sprite slots
    public static void drawSprites() {
        // Grid positions are mapped to pixels as x * screenWidth / 256 and y * screenHeight / 192;
        // on a 240 by 320 screen, x 128 and y 96 land at 120, 160.
        Graphics graphics = Engine.getGraphics();

        // Drawn first so any slot sprite overlaps the flash.
        if (flashType > -1) {
            Engine.drawSprite(flashX * Engine.screenWidth >> 8, flashY * Engine.screenHeight / 192, flashType);
        }

        for (int index = 0; index < 4; index++) {
            // Expired or unused slots are skipped without drawing.
            if (sprTimers[index] <= 0) continue;

            int x = sprXs[index] * Engine.screenWidth >> 8;
            int y = sprYs[index] * Engine.screenHeight / 192;

            // Type 412 uses its own horizontal scale, x * screenWidth / 190, and is pinned to the
            // top edge.
            if (sprTypes[index] == 412) {
                x = sprXs[index] * Engine.screenWidth / 190;
                y = 0;
            }

            // Any type of 0 or more is drawn as an engine sprite, and the slot is then done.
            if (sprTypes[index] > -1) {
                Engine.drawSprite(x, y, sprTypes[index]);
                continue;
            }
            
            if (sprTypes[index] == 412) {
                graphics.setColor(0xFF0000);
                int halfW = Engine.screenWidth / 2;
                graphics.drawArc(x - halfW, y, halfW, Engine.screenHeight / 4, 0, 360);
                continue;
            }
             
            if (sprTypes[index] == 293) {
                graphics.setColor(0xFF0000);
                int halfW = Engine.screenWidth / 2;
                int halfH = Engine.screenHeight / 5;
                graphics.drawArc(x - halfW / 2, y - halfH / 2, halfW, halfH, 0, 360);
                continue;
            }

            if (sprTypes[index] == 290) {
                graphics.setColor(0);
                graphics.drawLine(x + 1, y + 1, x + 1, y - 14);
                graphics.drawLine(x + 1, y + 1, x - 4, y - 4);
                graphics.drawLine(x + 1, y + 1, x + 6, y - 4);
                graphics.setColor(0xFF0000);
                graphics.drawLine(x, y, x, y - 15);
                graphics.drawLine(x, y, x - 5, y - 5);
                graphics.drawLine(x, y, x + 5, y - 5);
                continue;
            }

            if (sprTypes[index] == 291 || sprTypes[index] == 292) {
                graphics.setColor(0);
                graphics.drawLine(x + 1, y + 1, x + 1, y + 16);
                graphics.drawLine(x + 1, y + 1, x - 4, y + 6);
                graphics.drawLine(x + 1, y + 1, x + 6, y + 6);
                graphics.setColor(0xFF0000);
                graphics.drawLine(x, y, x, y + 15);
                graphics.drawLine(x, y, x - 5, y + 5);
                graphics.drawLine(x, y, x + 5, y + 5);
                continue;
            }
        }
    }
    
    /**
     * Builds a new DialogBox and replaces any current one, which also halts runScript until the
     * box is cleared. Named messages get a tall box, a header with the step name in upper case,
     * and their full text at once. Other messages get a box 40 percent of the screen height, and
     * runScript reveals their text gradually. atTop places the box near the top, otherwise near
     * the bottom.
     */
    public static void showMessage(int textId, boolean atTop, boolean withName) {
        dialog = new DialogBox();
        dialog.styleId = 55;
        String prefix = "";
        dialog.setAttribute(9,  24);
        dialog.setProperty(13, 25);
        // Start height is 80 percent of the screen for named messages and 40 percent otherwise;
        // named boxes can shrink below it.
        int boxHeight = withName ? Engine.screenHeight * 8 / 10 : Engine.screenHeight * 4 / 10;

        dialog.setProperty(9, Engine.screenWidth * 1 / 20);
        dialog.setProperty(11, Engine.screenWidth * 9 / 10);
        dialog.setProperty(12, boxHeight);
        dialog.setProperty(2, 0);

        if (withName) {
            // Reads entry stepIndex + 1 of the name list for the current mode; the lists are one
            // longer than the script tables, so this index stays in range for every step.
            String upper = Engine.getText(mode == 0 ? stepNameIdsMain[stepIndex + 1] : stepNameIdsAlt[stepIndex + 1]).toUpperCase();
            prefix = new StringBuffer().append(upper).append("\n").toString();
        }

        String text = new StringBuffer().append(prefix).append(Engine.getText(textId)).toString();

        if (withName) {
            TextItem textBox;

            (textBox = new TextItem(text, -1, dialog, -1)).setProperty(12, 3);
            int neededHeight;
            // Shrinks the box to fit the text: 1.3 times its height plus the padding above and
            // below, with a floor of 30. Text 40 high gives 74.
            if ((neededHeight = textBox.getHeight() * 13 / 10 + 2 * DialogBox.PADDING) < 30) {
                neededHeight = 30;
            }
            // The box only shrinks to fit the text and never grows past its starting height.
            if (neededHeight < boxHeight) {
                boxHeight = neededHeight;
                dialog.setProperty(12, boxHeight);
            }

            dialog.addItem(textBox);
            // Clearing pendingText keeps runScript from replacing this text item with a typed-out
            // copy.
            pendingText = null;
        } else {
            // The box starts empty, and runScript adds the text one character at a time from index
            // 0.
            pendingText = text;
            textTimer = 0;
            textCharIndex = 0;
        }

        // Top placement leaves a 5 percent margin. Bottom placement leaves a 10 percent gap below
        // the box: on a 320 pixel screen a 128 pixel box starts at 320 - 128 - 32 = 160.
        if (atTop) {
            dialog.setProperty(10, Engine.screenHeight * 1 / 20);
        } else {
            dialog.setProperty(10, Engine.screenHeight - boxHeight - Engine.screenHeight * 2 / 20);
        }

        dialog.setAttribute(1, 0);
    }

    /**
     * Executes one script opcode per call unless scripting is off or a message is open, and
     * returns the opcode run, or -1 when none ran. elapsed is the time since the last call; a
     * non-zero paused freezes the sprite timers.
     */
    public static int runScript(int elapsed, int paused) {
        if (!Game.scriptEnabled) {
            return -1;
        }

        // Sprite timers run down only when paused is 0. A slot whose timer reaches 0 or below is no
        // longer drawn and can be reused.
        if (paused == 0) {
            for (int slot = 0; slot < 4; slot++) {
                if (sprTimers[slot] > 0) {
                    sprTimers[slot] -= elapsed;
                }
            }
        }

        // While a message is open the script does not advance. If text is still being typed, one
        // more character appears each time the gathered time reaches 50, and the remainder carries
        // over: with elapsed 30 per call, characters appear on the second and fourth calls, at
        // timer 60 and then 70.
        if (dialog != null) {
            if (pendingText != null) {
                textTimer += elapsed;
                if (textTimer >= 50) {
                    textTimer -= 50;
                    if (pendingText.length() > textCharIndex) {
                        textCharIndex++;
                        // The single text item is replaced by a longer prefix of the text rather
                        // than appended to.
                        if (dialog.getItemCount() > 0) {
                            dialog.removeItem(0);
                        }
                        dialog.addItem(new TextItem(pendingText.substring(0, textCharIndex), -1, dialog, -1));
                    }
                }
            }
            return -1;
        }

        int op;
        // Reads the opcode and moves scriptPos past it; each case reads its own operands. An
        // opcode with no case still returns its value, with scriptPos moved on by one.
        switch (op = activeScript[stepIndex][scriptPos++]) {
            case 0: {
                int msgId = activeScript[stepIndex][scriptPos++];
                boolean atTop = false;
                // A flag of 0 places the box at the top, and any other value places it at the
                // bottom.
                if (activeScript[stepIndex][scriptPos++] == 0) {
                    atTop = true;
                }
                showMessage(msgId, atTop, false);
                break;
            }
            // End of a step. Stepping scriptPos back keeps the script on this opcode, so each
            // later call sets STEP_END again until canAdvance allows the next step; on the last
            // step it stays here. Advancing calls resetScript, which sets scriptPos to 0, before
            // Game.startStep.
            case 2:
                if (!canAdvance) {
                    scriptPos--;
                    Engine.setState(Game.STEP_END);
                } else if (stepIndex + 1 < activeScript.length) {
                    stepIndex++;
                    resetScript();
                    Game.startStep();
                } else {
                    scriptPos--;
                    Engine.setState(Game.STEP_END);
                }
                break;
            // Operands are x, y, timer and sprite type. findFreeSlot chooses the slot, and when
            // slots 0 to 2 are all busy it returns 3, so slot 3 is overwritten.
            case 3: {
                int slot = findFreeSlot();
                sprXs[slot] = activeScript[stepIndex][scriptPos++];
                sprYs[slot] = activeScript[stepIndex][scriptPos++];
                sprTimers[slot] = activeScript[stepIndex][scriptPos++];
                sprTypes[slot] = activeScript[stepIndex][scriptPos++];
                break;
            }
            // Frees every sprite slot at once, the same reset resetScript performs.
            case 15:
                for (int slot = 0; slot < 4; slot++) {
                    sprTimers[slot] = 0;
                    sprTypes[slot] = -1;
                }
                break;

            // Operands are x, y and type; a type of -1 hides it, as opcode 17 does.
            case 16:
                flashX = activeScript[stepIndex][scriptPos++];
                flashY = activeScript[stepIndex][scriptPos++];
                flashType = activeScript[stepIndex][scriptPos++];
                break;

            case 17:
                flashType = -1;
                break;

            case 18: // wait
                // Stepping back parks the script here, so every later call lands on 18 and clears
                // Game.scriptRunning again.
                scriptPos--;
                Game.scriptRunning = false;
                break;

            // Named message, shown at the top with the step's name header.
            case 19: {
                showMessage(activeScript[stepIndex][scriptPos++], true, true);
                break;
            }
        }
        // Callers get the opcode just run, or -1 from the early returns above.
        return op;
    }

    /**
     * Returns the first of slots 0 to 2 whose timer has run out, or 3 when those three are busy;
     * slot 3's own timer is not checked.
     */
    private static int findFreeSlot() {
        int slot;
        for (slot = 0; slot < 3 && sprTimers[slot] > 0; slot++) {
        }
        return slot;
    }

    /**
     * Draws the 20-row score table chosen by menuKind: title with arrows, a panel, column icons,
     * scroll arrows and the visible rows. It also recomputes columnX and maxScroll and clamps
     * scrollTop, so these fields hold the layout of the last draw.
     */
    public static void drawMenu(Graphics graphics) {
        int lineHeight = Game.useFont(24);
        int centerX = Engine.screenWidth >> 1;
        int titleY = Game.marginTop + (lineHeight << 1);

        String title;
        if (menuKind == -1) {
            title = Engine.getText(47);
        } else if (menuKind == 0) {
            title = Engine.getText(49);
        } else if (menuKind == 2) {
            title = Engine.getText(160);
        } else {
            title = Engine.getText(48);
        }

        Engine.setFont(25, 0);
        int headerY = titleY + (Game.marginTop >> 1);
        Engine.drawText(title, 0, title.length(), centerX, headerY, 3);
        int arrowOffset = (Engine.textWidth(Engine.getFont(), title, 0, title.length()) >> 1) + 15;
        Engine.drawSprite(centerX - arrowOffset, headerY, 162);
        Engine.drawSprite(centerX + arrowOffset, headerY, 163);

        int listTop = headerY + (Game.marginTop >> 1);
        listTop += 31;
        // The list is 204 pixels wide and centred: on a 240 pixel screen listLeft is 18 and
        // listRight 222, so listWidth is 205 with both edges counted.
        int listLeft = Engine.screenWidth - 204 >> 1;
        int listRight = Engine.screenWidth - listLeft;
        int listBottom = Engine.screenHeight * 85 / 100;
        int listWidth = listRight - listLeft + 1;
        int listHeight = listBottom - listTop + 1;

        columnX[0] = listLeft;
        columnX[1] = listLeft + listWidth * 15 / 100;

        // For menus other than 1 and 2, columnX[1] to columnX[3] sit at 15, 35 and 60 percent of
        // the width. For menus 1 and 2, columnX[3] moves to 45 percent, left of columnX[2] at 65
        // percent, and drawing below follows that order.
        if (menuKind != 1 && menuKind != 2) {
            columnX[2] = listLeft + listWidth * 35 / 100;
            columnX[3] = listLeft + listWidth * 60 / 100;
        } else {
            columnX[2] = listLeft + listWidth * 65 / 100;
            columnX[3] = listLeft + listWidth * 45 / 100;
        }
        columnX[4] = listRight;

        Game.drawPanel(graphics, listLeft, listTop, listRight, listBottom, true, false);

        // The up arrow shows while rows above are hidden.
        if (scrollTop > 0) {
            Engine.drawSpriteAnchored(Engine.screenWidth / 2, listTop - (Game.marginTop >> 1) - 12, 115, 3);
        }

        if (menuKind != 1 && menuKind != 2) {
            int midA = columnX[2] + columnX[1] >> 1;
            if (menuKind == 0) {
                Engine.drawSprite(midA, listTop, 4);
            } else {
                Engine.drawSprite(midA, listTop, 6);
            }
            Engine.drawSprite(columnX[3] + columnX[2] >> 1, listTop, 307);
        } else {
            Engine.drawSprite(columnX[3] + columnX[1] >> 1, listTop, 307);
            Engine.drawSprite(columnX[3] + columnX[2] >> 1, listTop, 6);
        }

        Engine.drawSprite(columnX[0] + columnX[1] >> 1, listTop, 306);
        Engine.drawSprite(columnX[4] + columnX[3] >> 1, listTop, 5);
        Engine.setFont(24, 0);

        int cellPad = Engine.screenWidth / 80;
        int rowH;
        // Number of extra rows beyond what fits: with rowH 14 and listHeight 200, (14 * 20 - 200)
        // / 14 = 5. scrollTop may reach maxScroll + 1, and the down arrow shows while it is at
        // most maxScroll.
        maxScroll = ((rowH = Engine.fontHeight(Engine.getFont())) * 20 - listHeight) / rowH;

        if (scrollTop > maxScroll + 1) {
            scrollTop = maxScroll + 1;
        }
        if (scrollTop <= maxScroll) {
            Engine.drawSpriteAnchored(Engine.screenWidth / 2, listBottom + 12, 114, 3);
        }

        // Clipping keeps the highlight bar and partly visible rows inside the list panel.
        graphics.setClip(listLeft, listTop, listWidth, listHeight);
        int rowY = listTop;
        int rowNum = scrollTop;

        // Divider sprites repeat every 14 pixels down the whole panel, while the highlight test in
        // the same loop steps through rows of height rowH starting at scrollTop.
        for (int yLoop = listTop; yLoop <= listBottom; yLoop += 14) {
            graphics.setColor(0x1B68BB);
            if (highlightCol == menuKind && highlightRow == rowNum) {
                graphics.fillRect(columnX[0] - cellPad + 6, rowY + 1, columnX[4] - columnX[0] - 6, rowH - 1);
            }
            rowNum++;
            Engine.drawSprite(columnX[1], yLoop, 11);
            Engine.drawSprite(columnX[2], yLoop, 11);
            Engine.drawSprite(columnX[3], yLoop, 11);
            rowY += rowH;
        }

        int rowIdx = scrollTop;
        int yRow = listTop;
        // Text rows start at scrollTop and stop at the panel bottom or after the last of the 20
        // entries; each row shows its 1-based number, two values and a name.
        while (yRow < listBottom) {
            String numText;
            Engine.drawText(numText = new StringBuffer().append(rowIdx + 1).append(".").toString(), 0, numText.length(), columnX[1] - cellPad, yRow, 24);
            String valueA;
            if (menuKind == 0) {
                valueA = new StringBuffer().append(Game.scoreColumnA0[rowIdx]).toString();
            } else if (menuKind == 2) {
                valueA = new StringBuffer().append(Game.scoreColumnA2[rowIdx]).toString();
            } else {
                valueA = new StringBuffer().append(Game.scoreColumnA1[rowIdx]).toString();
            }
            Engine.drawText(valueA, 0, valueA.length(), columnX[2] - cellPad, yRow, 24);
            String valueB;
            if (menuKind == 0) {
                valueB = new StringBuffer().append(Game.scoreColumnB0[rowIdx]).toString();
            } else if (menuKind == 2) {
                valueB = new StringBuffer().append(Game.scoreColumnB2[rowIdx]).toString();
            } else {
                valueB = new StringBuffer().append(Game.scoreColumnB1[rowIdx]).toString();
            }
            Engine.drawText(valueB, 0, valueB.length(), columnX[3] - cellPad, yRow, 24);
            String labelText;
            if (menuKind == 0) {
                labelText = Game.scoreNames0[rowIdx];
            } else if (menuKind == 2) {
                labelText = Game.scoreNames2[rowIdx];
            } else {
                labelText = Game.scoreNames1[rowIdx];
            }
            // Empty names are skipped, as are names that are the very same string object as the
            // literal " ".
            if (labelText != " " && labelText.length() > 0) {
                if (menuKind != 1 && menuKind != 2) {
                    Engine.drawText(labelText, 0, labelText.length(), columnX[3] + cellPad, yRow, 0);
                } else {
                    Engine.drawText(labelText, 0, labelText.length(), columnX[2] + cellPad, yRow, 0);
                }
            }
            yRow += rowH;
            if (++rowIdx >= 20) {
                break;
            }
        }
    }

    /**
     * Inserts a new score into the 20-entry table held in four parallel arrays when it ranks high
     * enough. Returns 1 when inserted and 0 when it ranks below all 20 rows. The ranking rule
     * depends on Game.gameMode, and the new row, named "YOU!", becomes the highlighted,
     * scrolled-to row.
     */
    public static int insertScoreRow(int value, int extra, int[] values, int[] extras, byte[] kinds, String[] names) {
        nameTexts = names;
        int pos;
        // Mode 1 ranks by value, highest first, and on equal value by extra, highest first; a new
        // entry goes below any row it ties with exactly.
        if (Game.gameMode == 1) {
            highlightCol = -1;
            for (pos = 0; pos < 20 && values[pos] >= value && (values[pos] != value || extras[pos] >= extra); pos++) {
            }
        } else if (Game.gameMode != 0 && Game.gameMode != 4) {
            highlightCol = 0;
            for (pos = 0; pos < 20 && values[pos] >= value && (values[pos] != value || extras[pos] <= extra); pos++) {
            }
        } else {
            highlightCol = Game.gameMode == 0 ? 1 : 2;
            for (pos = 0; pos < 20 && extras[pos] >= extra && (extras[pos] != extra || values[pos] >= value); pos++) {
            }
        }
        // Reaching 20 means every row ranks at or above the new score, so the table is left
        // unchanged.
        if (pos == 20) {
            return 0;
        }
        // Moves rows pos to 18 down by one and drops row 19; the arrays must hold at least 20
        // entries.
        for (int j = 18; j >= pos; j--) {
            extras[j + 1] = extras[j];
            values[j + 1] = values[j];
            kinds[j + 1] = kinds[j];
            names[j + 1] = names[j];
        }
        insertedRow = pos;
        names[pos] = "YOU!";
        extras[pos] = extra;
        values[pos] = value;
        // The kind is stored as the player type plus one.
        kinds[pos] = (byte) (Game.playerType + 1);
        highlightRow = pos;
        // Scrolls the table so the new row comes first, then calls Engine.delay(500) before
        // returning.
        scrollTop = pos;
        Engine.delay(500);
        return 1;
    }

    /**
     * Draws the name entry panel centred at 45 percent of the screen height, with its prompt above
     * it and the name typed so far inside. Below it, four letters around cursorIndex are drawn at
     * positions taken from an animation frame that slideOffset selects.
     */
    public static void drawNameEntry() {
        Graphics graphics = Engine.getGraphics();
        Game.useFont(25);
        int centerX = Engine.screenWidth >> 1;
        int centerY = Engine.screenHeight * 45 / 100;
        int halfW = Engine.screenWidth * 8 / 10 >> 1;
        int halfH = Engine.screenHeight * 20 / 100 >> 1;

        Game.drawPanel(graphics, centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH, false, false);
        
        String label = Engine.getText(126);
        int lineH = Engine.fontHeight(Engine.getFont());
        Engine.drawText(label, 0, label.length(), centerX, centerY - halfH - lineH, 3);

        if (nameText.length() > 0) {
            Engine.drawText(nameText, 0, nameText.length(), centerX, centerY, 3);
        }

        // The arrow art follows slideOffset: 148 at rest, 149 for offsets from -100 to -1 or from
        // 100 up, and 150 for offsets below -100 or from 1 to 99. The art chosen also fixes the
        // frame, 0, 1 or 2, whose points place the letters.
        int arrowIcon = 148;
        int offset;
        if ((offset = slideOffset) < 0) {
            if (offset < -100) {
                arrowIcon = 150;
            } else {
                arrowIcon = 149;
            }
        } else if (offset > 0) {
            if (offset < 100) {
                arrowIcon = 150;
            } else {
                arrowIcon = 149;
            }
        }
        Engine.drawSprite(Engine.screenWidth >> 1, Engine.screenHeight - 1, arrowIcon);
        Engine.drawSprite(centerX, Engine.screenHeight - 85, 147);

        int arrowType = 0;
        if (arrowIcon == 149) {
            arrowType = 1;
        } else if (arrowIcon == 150) {
            arrowType = 2;
        }

        // Frame points come from animation 414, at the frame that matches the arrow art.
        int rowCell = Engine.getAnimFrame(414, arrowType);

        for (int row = 0; row < 4; row++) {
            int packed;
            // Each point packs x in the high 16 bits and y in the low 16, both signed; casting the
            // low half to short restores negative y values.
            int dx = (packed = Engine.getFramePoint(rowCell, row)) >> 16;
            short dy = (short) (packed & 0xFFFF);
            int px = dx + (Engine.screenWidth >> 1);
            int py = dy + (Engine.screenHeight - 1);
            // Letters run from two before the cursor to one after it, shifted by one while sliding
            // toward the next letter, and wrap around the 26 letters: with cursorIndex 0, row 0
            // shows index 24, which is Y.
            int letterIndex = cursorIndex - 2 + row;
            if (slideOffset < 0) {
                letterIndex++;
            }
            if (letterIndex < 0) {
                letterIndex += letters.length;
            } else if (letterIndex >= letters.length) {
                letterIndex -= letters.length;
            }
            Engine.drawText(letters[letterIndex], 0, 1, px, py, 3);
        }
    }

    /**
     * Moves slideOffset toward 0 by steps; once it arrives, the move is completed by changing
     * cursorIndex by one letter with wrap-around, and at rest nothing changes. For example, offset
     * -30 with steps 40 clamps to 0 and moves the cursor from 25 to 0.
     */
    public static void scrollNameCursor(int steps) {
        if (slideOffset < 0) {
            slideOffset += steps;
            if (slideOffset >= 0) {
                slideOffset = 0;
                int newIndex;
                if ((newIndex = cursorIndex + 1) == letters.length) {
                    newIndex = 0;
                }
                cursorIndex = newIndex;
            }
        } else if (slideOffset > 0) {
            slideOffset -= steps;
            if (slideOffset <= 0) {
                slideOffset = 0;
                int newIndex;
                if ((newIndex = cursorIndex - 1) < 0) {
                    newIndex = letters.length - 1;
                }
                cursorIndex = newIndex;
            }
        }

        // Entry ends, with state NAME_DONE, once the name holds five or more characters; a null
        // name is skipped.
        if (nameText != null && nameText.length() > 4) {
            Engine.setState(Game.NAME_DONE);
        }
    }

    // draws an effect sprite with a localized caption, split into two lines at a newline
    private static void drawEffectText(int effectIndex, int frame, int textId) {
        // The position is taken out of 8-bit fixed point, then scaled from the 256 by 192 grid to
        // pixels. When the text has a newline, its first part is drawn one font height above the
        // effect point and the second part at the point; text without one is drawn at the point.
        Game.drawSpriteAt(effectX[effectIndex] >> 8, effectY[effectIndex] >> 8, frame);
        Engine.setFont(25, 0);
        int x = Engine.screenWidth * (effectX[effectIndex] >> 8) >> 8;
        int y = Engine.screenHeight * (effectY[effectIndex] >> 8) / 192;
        String text;
        int newline;
        if ((newline = (text = Engine.getText(textId)).indexOf("\n")) != -1) {
            String first = text.substring(0, newline);
            int firstY = y - Engine.fontHeight(Engine.getFont());
            Engine.drawText(first, 0, first.length(), x, firstY, 17);
            int secondY = firstY + Engine.fontHeight(Engine.getFont());
            String second;
            Engine.drawText(second = text.substring(newline + 1), 0, second.length(), x, secondY, 17);
        } else {
            Engine.drawText(text, 0, text.length(), x, y, 17);
        }
    }

    // draws all effects of the given render phase
    public static void drawEffectsLayer(int layer) {
        // Only effects past their start delay, with life at or below their kind's base life, and
        // tagged with this phase are drawn. They are drawn in slot order, so later slots paint
        // over earlier ones.
        for (int index = 0; index < effectCount; index++) {
            if (effectLife[index] <= effectBaseLife[effectKinds[index]] && effectPhase[effectKinds[index]] == layer) {
                switch (effectKinds[index]) {
                    case 2: {
                        int flip;
                        if (effectFlag[index] == 16) {
                            flip = 16;
                        } else {
                            flip = 0;
                        }
                        Game.drawBlock(flip, effectX[index] >> 8, effectY[index] >> 8, effectParam1[index]);
                        break;
                    }
                    case 3: {
                        if (effectParam4[index] < 0) {
                            break;
                        }
                        int flip;
                        if (effectFlag[index] == 16) {
                            flip = 16;
                        } else {
                            flip = 0;
                        }
                        Game.drawBlock(flip, effectX[index] >> 8, effectY[index] >> 8, effectParam1[index]);
                        break;
                    }
                    case 4:
                        Game.drawBlock(0, effectX[index] >> 8, effectY[index] >> 8, effectParam1[index]);
                        break;
                    case 5:
                        Game.drawBlock(effectFlag[index], effectX[index] >> 8, effectY[index] >> 8, effectParam1[index]);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        // Kinds 6 to 8 are drawn shifted right by effectValue, which kind 6 grows
                        // and kind 8 shrinks in updateEffects.
                        Game.drawBlock(effectFlag[index], effectX[index] + effectValue[index] >> 8, effectY[index] >> 8, effectParam1[index]);
                        break;
                    case 9:
                        Game.drawBlock(16, effectX[index] >> 8, effectY[index] >> 8, effectParam1[index]);
                        break;
                    case 10: {
                        // The frame comes from the remaining life: kind 10 starts at 400, giving
                        // frame 2 down to life 268, frame 1 down to 134, then frame 0. The y comes
                        // from the block's position in the stack, not from effectY. updateEffects
                        // has no case for kind 10, so it only ages until its life runs out.
                        int frame = effectLife[index] / 134;
                        int yVal = Game.getBlockY(effectParam2[index], effectParam1[index]);
                        Game.drawSpriteAt(effectX[index] >> 8, yVal >> 8, frame);
                        break;
                    }
                    case 11:
                        Game.drawSpriteAt(effectX[index] >> 8, effectY[index] >> 8, 30);
                        break;
                    case 12:
                        drawEffectText(index, 31, Game.gameMode == 1 ? 153 : 152);
                        break;
                    case 13:
                        Game.drawSpriteAt(effectX[index] >> 8, effectY[index] >> 8, 44);
                        break;
                    case 14:
                        Game.drawSpriteAt(effectX[index] >> 8, effectY[index] >> 8, 45);
                        break;
                    case 15: {
                        // Kind 15 draws sprite effectParam1 and writes the number in effectParam2
                        // over it.
                        Game.drawSpriteAt(effectX[index] >> 8, effectY[index] >> 8, effectParam1[index]);
                        Engine.setFont(25, 0);
                        int textX = Engine.screenWidth * (effectX[index] >> 8) >> 8;
                        int textY = Engine.screenHeight * (effectY[index] >> 8) / 192;
                        String text;
                        Engine.drawText(text = new StringBuffer().append(effectParam2[index]).toString(), 0, text.length(), textX, textY, 3);
                        break;
                    }
                    case 16:
                        Game.drawSpriteAt(effectX[index] >> 8, effectY[index] >> 8, effectParam1[index]);
                        break;
                    case 17:
                        drawEffectText(index, 55, 151);
                        break;
                }
            }
        }
    }

    /**
     * Only the kinds and the count are cleared; the other per-slot arrays keep their old values
     * until spawnEffect overwrites them.
     */
    public static void clearEffects() {
        for (int i = 0; i < 512; i++) {
            effectKinds[i] = 0;
        }
        effectCount = 0;
    }

    // returns true if the spawn position is outside the bounds for the given effect type
    private static boolean isOutOfBounds(int type, int x, int y) {
        // Only kinds 10, 11 and 16 are bounds-checked. The limits are in 8-bit fixed point: -4096
        // is -16 and 69632 is 272 on x, and 53248 is 208 on y, so these kinds may stray 16 units
        // past each side of the 256 by 192 grid.
        if (type != 10 && type != 11 && type != 16 || x >= -4096 && x <= 69632 && y >= -4096 && y <= 53248) {
            return false;
        }
        return true;
    }

    // allocates a slot (reusing a type 10 or 11 slot when all are taken) and initializes the effect arrays.
    public static int spawnEffect(int type, int x, int y, int p1, int p2, int p3, int p4, int life, int flag) {
        // Returns the slot index, or -1 when the spawn is out of bounds or when the table is full
        // and holds no kind 10 or 11 effect.
        if (isOutOfBounds(type, x, y)) {
            return -1;
        }
        int slot;
        // With all 512 slots live, the first kind 10 or 11 effect is overwritten.
        if (effectCount == 512) {
            for (slot = 0; slot < 512 && effectKinds[slot] != 10 && effectKinds[slot] != 11; slot++) {
            }
            if (slot == 512) {
                return -1;
            }
        } else {
            slot = effectCount++;
        }
        // effectExtra and effectAux are not set here, so a slot starts with whatever the previous
        // effect there left in them.
        effectKinds[slot] = type;
        effectParam1[slot] = p1;
        effectParam2[slot] = p2;
        effectParam3[slot] = p3;
        effectParam4[slot] = p4;
        effectCounter[slot] = 0;
        effectValue[slot] = 0;
        effectX[slot] = x;
        effectY[slot] = y;
        // Life above the base acts as a start delay; see effectBaseLife.
        effectLife[slot] = effectBaseLife[type] + life;
        effectFlag[slot] = flag;
        effectLink[slot] = -1;
        return slot;
    }

    // spawns count particle effects (type 16) at position (x, y) with random frame and speed.
    private static void spawnParticles(int count, int x, int y) {
        // Each particle gets a random frame, a horizontal speed from nextRandom() % 1500 that
        // keeps the random value's sign, and a vertical speed between -2000 and -301, so every
        // particle starts with a negative y speed.
        for (int p = 0; p < count; p++) {
            spawnEffect(16, x, y, particleFrames[(Game.nextRandom() >>> 1) % 5], Game.nextRandom() % 1500, (Game.nextRandom() >>> 1) % 1700 - 2000, 0, 0, 0);
        }
    }

    // advances every active effect by the elapsed time according to its type.
    public static void updateEffects(int elapsed) {
        // Each live effect loses elapsed life if its kind's base life exceeds 1, then runs its
        // kind's step once its start delay has passed. Finished effects are removed in place, and
        // some removals change the game state.
        for (int index = 0; index < effectCount; index++) {
            // Kinds with base life 0 or 1 never age; they end only when their step below sets life
            // to 0.
            if (effectBaseLife[effectKinds[index]] > 1) {
                effectLife[index] -= elapsed;
            }
            if (effectLife[index] <= effectBaseLife[effectKinds[index]]) {
                switch (effectKinds[index]) {
                    // Kind 1 closes a gap in stack effectParam2. It shrinks the offset at slot
                    // effectParam3 by elapsed shifted left by effectValue and adds the same amount
                    // to the stack total. When the offset reaches 0 or below, the overshoot is
                    // taken back, so the total gains exactly the starting offset: offset 100 at 80
                    // per call adds 80, then 80 minus 60. Entries then move down by effectParam4,
                    // and the stack shrinks by that count.
                    case 1: {
                        int pos = effectParam3[index];
                        int amount = elapsed << effectValue[index];
                        Game.blockOffsets[effectParam2[index]][pos] -= amount;
                        Game.stackTotals[effectParam2[index]] += amount;
                        if (Game.blockOffsets[effectParam2[index]][pos] <= 0) {
                            Game.stackTotals[effectParam2[index]] += Game.blockOffsets[effectParam2[index]][pos];
                            int shift = effectParam4[index];
                            for (; pos + shift < Game.stackSizes[effectParam2[index]]; pos++) {
                                Game.blockTypes[effectParam2[index]][pos] = Game.blockTypes[effectParam2[index]][pos + shift];
                                Game.blockOffsets[effectParam2[index]][pos] = Game.blockOffsets[effectParam2[index]][pos + shift];
                                Game.blockFlags[effectParam2[index]][pos] = Game.blockFlags[effectParam2[index]][pos + shift];
                            }
                            Game.stackSizes[effectParam2[index]] -= shift;
                            effectLife[index] = 0;
                            // effectCounter is 0 after spawnEffect, so this landing mark applies
                            // only when it was set to 1 after spawning, and only while no landing
                            // index is recorded.
                            if (effectCounter[index] == 1 && Game.landingIndex[effectParam2[index]] < 0) {
                                Game.landingIndex[effectParam2[index]] = effectParam3[index];
                            }
                        }
                        break;
                    }
                    // Kind 2 flies sideways at 32 per unit of time, rightward when effectParam2 is
                    // 0, while effectParam3 acts as a falling speed that grows by 8 per unit. It
                    // ends once it passes 212, 20 below the bottom of the grid.
                    case 2:
                        if (effectParam2[index] == 0) {
                            effectX[index] += elapsed << 5;
                        } else {
                            effectX[index] -= elapsed << 5;
                        }
                        effectParam3[index] += elapsed << 3;
                        effectY[index] += effectParam3[index] * elapsed / 16;
                        if (effectY[index] >> 8 > 212) {
                            effectLife[index] = 0;
                        }
                        break;
                    // Kind 3 settles the block of type effectParam1 into slot effectParam3 of
                    // stack effectParam2. A negative effectParam4 holds it idle, and when it
                    // finishes it hands its effectParam4 to the effect in effectLink.
                    case 3: {
                        if (effectParam4[index] < 0) {
                            break;
                        }
                        int pos = effectParam3[index];
                        // effectAux is vertical travel still owed, worked off toward 0 at 32 per
                        // unit with any overshoot given back: -100 with elapsed 5 moves y by -160,
                        // then returns 60, for a net -100.
                        if (effectAux[index] != 0) {
                            int stepY = elapsed << 5;
                            if (effectAux[index] < 0) {
                                effectY[index] -= stepY;
                                effectAux[index] += stepY;
                                if (effectAux[index] > 0) {
                                    effectY[index] += effectAux[index];
                                    effectAux[index] = 0;
                                }
                            } else {
                                effectY[index] += stepY;
                                effectAux[index] -= stepY;
                                if (effectAux[index] < 0) {
                                    effectY[index] += effectAux[index];
                                    effectAux[index] = 0;
                                }
                            }
                        }
                        int cur = Game.blockOffsets[effectParam2[index]][pos];
                        // Target offset in 8-bit fixed point. A linked effect uses its block size
                        // minus 2. An unlinked one in slot 0 uses half its size, so size 16 gives
                        // 2048. In a higher slot it uses half of size minus 2 plus half the size
                        // of the block at pos - 1, but keeps size minus 2 when that block's type
                        // is 40.
                        int target = Game.blockSize(effectParam1[index]) - 2 << 8;
                        if (effectLink[index] < 0) {
                            if (pos == 0) {
                                target = Game.blockSize(effectParam1[index]) << 7;
                            } else if (Game.blockTypes[effectParam2[index]][pos - 1] != 40) {
                                target = (target >> 1) + (Game.blockSize(Game.blockTypes[effectParam2[index]][pos - 1]) >> 1 << 8);
                            }
                        }
                        // The first non-zero offset found becomes the starting value, so the block
                        // eases from where the stack already has it.
                        if (effectValue[index] == 0 && cur != 0) {
                            effectValue[index] = cur;
                        }
                        // effectValue moves toward the target at 16 per unit without overshooting
                        // it.
                        int prevValue = effectValue[index];
                        if (effectValue[index] < target) {
                            effectValue[index] += elapsed << 4;
                            if (effectValue[index] > target) {
                                effectValue[index] = target;
                            }
                        } else if (effectValue[index] > target) {
                            effectValue[index] -= elapsed << 4;
                            if (effectValue[index] < target) {
                                effectValue[index] = target;
                            }
                        }
                        Game.blockOffsets[effectParam2[index]][pos] = effectValue[index];
                        // For any slot below the top, the next slot's offset eases at 16 per unit
                        // toward half this block's size plus half the next block's size, in 8-bit
                        // fixed point, less 2. effectY follows the same moves and overshoot
                        // corrections. nextTarget stays -1 for the top slot, which the finish test
                        // treats as settled.
                        int nextTarget = -1;
                        if (pos < Game.stackSizes[effectParam2[index]] - 1) {
                            nextTarget = (Game.blockSize(effectParam1[index]) >> 1 << 8) + (Game.blockSize(Game.blockTypes[effectParam2[index]][pos + 1]) >> 1 << 8);
                            nextTarget -= 2;
                            int nextValue;
                            if ((nextValue = Game.blockOffsets[effectParam2[index]][pos + 1]) < nextTarget) {
                                nextValue += elapsed << 4;
                                effectY[index] += elapsed << 4;
                                if (nextValue > nextTarget) {
                                    effectY[index] -= nextValue - nextTarget;
                                    nextValue = nextTarget;
                                }
                            } else if (nextValue > nextTarget) {
                                nextValue -= elapsed << 4;
                                effectY[index] -= elapsed << 4;
                                if (nextValue < nextTarget) {
                                    effectY[index] += nextTarget - nextValue;
                                    nextValue = nextTarget;
                                }
                            }
                            Game.blockOffsets[effectParam2[index]][pos + 1] = nextValue;
                        }
                        // With effectExtra 1, the change in this offset is added to this effect
                        // and to every effect along its effectLink chain, which must end in -1.
                        if (effectExtra[index] == 1) {
                            int delta = effectValue[index] - prevValue;
                            for (int link = index; link >= 0; link = effectLink[link]) {
                                effectY[link] += delta;
                            }
                        }
                        // The counter caps at 8192, which takes at least 256 units of time at 32
                        // per unit, so the effect lasts that long even when the offsets are
                        // already in place.
                        effectCounter[index] += elapsed << 5;
                        if (effectCounter[index] > 8192) {
                            effectCounter[index] = 8192;
                        }
                        // Finishes only when the offset, the counter, the owed travel and the next
                        // slot have all settled; it then writes the block type and flag into the
                        // stack.
                        if (effectValue[index] == target && effectCounter[index] == 8192 && effectAux[index] == 0 && (nextTarget < 0 || Game.blockOffsets[effectParam2[index]][pos + 1] == nextTarget)) {
                            Game.blockTypes[effectParam2[index]][pos] = (byte) effectParam1[index];
                            Game.blockFlags[effectParam2[index]][pos] = (byte) effectFlag[index];
                            if (effectLink[index] >= 0) {
                                effectParam4[effectLink[index]] = effectParam4[index];
                            }
                            effectLife[index] = 0;
                        }
                        break;
                    }
                    // Kind 4 eases effectParam4 down to 0 at 64 per unit and works off the travel
                    // in effectParam3 at 16 per unit in either direction. It ends when that travel
                    // is 0, at once if it started at 0.
                    case 4:
                        effectParam4[index] -= elapsed << 6;
                        if (effectParam4[index] < 0) {
                            effectParam4[index] = 0;
                        }
                        if (effectParam3[index] > 0) {
                            effectY[index] += elapsed << 4;
                            effectParam3[index] -= elapsed << 4;
                            if (effectParam3[index] < 0) {
                                effectY[index] += effectParam3[index];
                                effectParam3[index] = 0;
                            }
                        }
                        if (effectParam3[index] < 0) {
                            effectY[index] -= elapsed << 4;
                            effectParam3[index] += elapsed << 4;
                            if (effectParam3[index] > 0) {
                                effectY[index] += effectParam3[index];
                                effectParam3[index] = 0;
                            }
                        }
                        if (effectParam3[index] == 0) {
                            effectLife[index] = 0;
                        }
                        break;
                    // Kind 5 drops by effectParam4 at 32 per unit, then writes its block type into
                    // the stack slot and records the slot as the landing index if none is set.
                    case 5: {
                        int pos = effectParam3[index];
                        if (effectParam4[index] > 0) {
                            effectY[index] += elapsed << 5;
                            effectParam4[index] -= elapsed << 5;
                            if (effectParam4[index] < 0) {
                                effectY[index] += effectParam4[index];
                                effectParam4[index] = 0;
                            }
                        }
                        if (effectParam4[index] == 0) {
                            Game.blockTypes[effectParam2[index]][pos] = (byte) effectParam1[index];
                            effectLife[index] = 0;
                            if (Game.landingIndex[effectParam2[index]] < 0) {
                                Game.landingIndex[effectParam2[index]] = pos;
                            }
                        }
                        break;
                    }
                    // Kind 6 grows effectValue, the drawn x shift, and the counter by 64 per unit;
                    // at 4096 it becomes kind 7. With elapsed 20, each call adds 1280, so the
                    // fourth call switches it.
                    case 6: {
                        int step = elapsed << 6;
                        effectValue[index] += step;
                        effectCounter[index] += step;
                        if (effectCounter[index] >= 4096) {
                            effectKinds[index] = 7;
                        }
                        break;
                    }
                    // Kind 7 rises by effectParam4 at 64 per unit, then waits while any kind 1
                    // effect still works on the same stack before turning into kind 8.
                    case 7: {
                        int step = elapsed << 6;
                        if (effectParam4[index] > 0) {
                            effectY[index] -= step;
                            effectParam4[index] -= step;
                            if (effectParam4[index] < 0) {
                                effectY[index] -= effectParam4[index];
                                effectParam4[index] = 0;
                            }
                        }
                        if (effectParam4[index] == 0) {
                            int k;
                            for (k = 0; k < effectCount && (effectKinds[k] != 1 || effectParam2[k] != effectParam2[index]); k++) {
                            }
                            if (k == effectCount) {
                                effectKinds[index] = 8;
                            }
                        }
                        break;
                    }
                    // Kind 8 shrinks the shift and the counter at the same rate. When the counter
                    // reaches 0 it writes its block type into slot effectParam3, and if
                    // effectExtra is non-zero it sets that slot's offset to it and takes it off
                    // the stack total.
                    case 8: {
                        int step = elapsed << 6;
                        effectValue[index] -= step;
                        effectCounter[index] -= step;
                        if (effectCounter[index] <= 0) {
                            int slot = effectParam3[index];
                            Game.blockTypes[effectParam2[index]][slot] = (byte) effectParam1[index];
                            if (effectExtra[index] != 0) {
                                Game.blockOffsets[effectParam2[index]][slot] = effectExtra[index];
                                Game.stackTotals[effectParam2[index]] -= effectExtra[index];
                            }
                            effectLife[index] = 0;
                            // rel is the slot's position relative to the stack size. effectAux
                            // shifted right by one picks the follow-up: 0 (effectAux 0 or 1) calls
                            // Game.removeBlocks, 1 (effectAux 2 or 3) records the landing index,
                            // and other values do nothing more.
                            int rel = slot - Game.stackSizes[effectParam2[index]];
                            if (effectAux[index] >> 1 == 0) {
                                Game.removeBlocks(effectParam2[index], rel + 1, rel, 0);
                            } else if (effectAux[index] >> 1 == 1) {
                                Game.landingIndex[effectParam2[index]] = effectParam3[index];
                            }
                        }
                        break;
                    }
                    // Kind 9 moves left at 32 per unit while effectParam4 climbs to 4096, then
                    // rises at 128 per unit and ends once y is below -5120, 20 above the top of
                    // the grid.
                    case 9:
                        effectParam4[index] += elapsed << 5;
                        if (effectParam4[index] > 4096) {
                            effectParam4[index] = 4096;
                        } else {
                            effectX[index] -= elapsed << 5;
                        }
                        if (effectParam4[index] == 4096) {
                            effectY[index] -= elapsed << 7;
                        }
                        if (effectY[index] < -5120) {
                            effectLife[index] = 0;
                        }
                        break;
                    // Kind 11 sways on x between effectParam1 and effectParam2 at 16 per unit,
                    // with effectParam3 as the direction. effectCounter rises on the leftward leg
                    // and falls on the way back. Meanwhile it falls at 16 per unit and ends once y
                    // passes 212.
                    case 11:
                        if (effectParam3[index] == 0) {
                            effectX[index] -= elapsed << 4;
                            effectCounter[index] += elapsed;
                            if (effectX[index] < effectParam1[index]) {
                                effectX[index] = effectParam1[index];
                                effectParam3[index] = 1;
                            }
                        } else {
                            effectX[index] += elapsed << 4;
                            effectCounter[index] -= elapsed;
                            if (effectX[index] > effectParam2[index]) {
                                effectX[index] = effectParam2[index];
                                effectParam3[index] = 0;
                            }
                        }
                        effectY[index] += elapsed << 4;
                        if (effectY[index] > 54272) {
                            effectLife[index] = 0;
                        }
                        break;
                    // Kinds 12 to 14 only grow effectParam1 up to 8192; they end when their life
                    // runs out.
                    case 12:
                    case 13:
                    case 14:
                        effectParam1[index] += elapsed << 4;
                        if (effectParam1[index] > 8192) {
                            effectParam1[index] = 8192;
                        }
                        break;
                    // Kind 15 bursts into 60 particles once, when under 100 of its life remains;
                    // effectParam4 records that the burst is done.
                    case 15:
                        if (effectLife[index] < 100 && effectParam4[index] == 0) {
                            spawnParticles(60, effectX[index], effectY[index]);
                            effectParam4[index] = 1;
                        }
                        break;
                    // Kind 16 moves by its speeds times elapsed divided by 25, its x speed decays
                    // toward 0 by elapsed / 5, and its y speed grows by 3 per unit. With elapsed
                    // 50 and y speed -1000, y moves by -2000 and the speed becomes -850.
                    case 16:
                        effectX[index] += elapsed * effectParam2[index] / 25;
                        effectY[index] += elapsed * effectParam3[index] / 25;
                        if (effectParam2[index] < 0) {
                            effectParam2[index] += elapsed / 5;
                        } else {
                            effectParam2[index] -= elapsed / 5;
                        }
                        effectParam3[index] += elapsed * 3;
                        break;
                }
                // Bounds-checked kinds that have left the allowed range end here as well.
                if (isOutOfBounds(effectKinds[index], effectX[index], effectY[index])) {
                    effectLife[index] = 0;
                }
                // Removal copies the last live effect into this slot and steps index back, so the
                // moved effect still gets its own step later in this loop. kind is saved before
                // the copy so the checks below use the removed effect's kind.
                if (effectLife[index] <= 0) {
                    int kind = effectKinds[index];
                    int last;
                    if ((last = effectCount - 1) > 0) {
                        effectKinds[index] = effectKinds[last];
                        effectParam1[index] = effectParam1[last];
                        effectParam2[index] = effectParam2[last];
                        effectParam3[index] = effectParam3[last];
                        effectParam4[index] = effectParam4[last];
                        effectCounter[index] = effectCounter[last];
                        effectValue[index] = effectValue[last];
                        effectExtra[index] = effectExtra[last];
                        effectAux[index] = effectAux[last];
                        effectX[index] = effectX[last];
                        effectY[index] = effectY[last];
                        effectLife[index] = effectLife[last];
                        effectFlag[index] = effectFlag[last];
                        effectLink[index] = effectLink[last];
                    }
                    index--;
                    effectCount--;
                    // In mode 1, the end of a kind 12 effect leads to a new stage when a bonus is
                    // pending, and otherwise to the mode 1 results with counters[1] raised. The
                    // end of kind 13 sets Game.specialFlag.
                    if (Game.gameMode == 1) {
                        if (kind == 12) {
                            if (Game.bonusPending) {
                                Game.bonusPending = false;
                                Game.triggerEvent(17);
                                Engine.setState(Game.NEW_STAGE);
                            } else {
                                Game.counters[1]++;
                                Engine.setState(Game.RESULTS_MODE_1);
                                Game.stageState = 1;
                            }
                        } else if (kind == 13) {
                            Game.specialFlag = 1;
                        }
                    }
                    // The end of a kind 17 effect marks the stage finished. With skipResults set
                    // it switches to TABLE and returns, leaving the remaining effects unprocessed
                    // in this call.
                    if (kind == 17) {
                        Game.stageState = 1;
                        if (Game.skipResults) {
                            Engine.setState(Game.TABLE);
                            return;
                        }
                        if (Game.gameMode == 1) {
                            Engine.setState(Game.RESULTS_MODE_1);
                        } else {
                            Engine.setState(Game.RESULTS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves every effect of the stack-bound kinds, 1 and 3 to 8, that belongs to the given stack
     * by delta, in 8-bit fixed point; kind 2 is left alone even though it draws blocks.
     */
    public static void shiftEffectsY(int stack, int delta) {
        for (int index = 0; index < effectCount; index++) {
            switch (effectKinds[index]) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (effectParam2[index] == stack) {
                        effectY[index] += delta;
                    }
                    break;
            }
        }
    }

    /**
     * Returns 1 if any stack-bound effect still works on stack, otherwise 0.
     */
    public static int isStackActive(int stack) {
        // Checks the same kinds as shiftEffectsY; kind 2 uses effectParam2 as a direction rather
        // than a stack, so it never counts.
        for (int index = 0; index < effectCount; index++) {
            switch (effectKinds[index]) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (effectParam2[index] == stack) {
                        return 1;
                    }
                    break;
            }
        }
        return 0;
    }
}
