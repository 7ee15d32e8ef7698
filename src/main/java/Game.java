/*
 * Drives the stage through the states of the frame loop: update and keyPressed branch on
 * Engine.state, moving from NEW_STAGE to STAGE and STEP_END, then to the results, name entry and
 * table, and back to NEW_STAGE. Each stack is held as parallel arrays of type, flag and offset,
 * and a block's y is the base minus the sum of the offsets up to it, so changing one offset moves
 * every block above it. While the script waits, the player moves a cursor over the three stacks
 * and drops queued blocks, each as a falling effect; once the queue is used up and no stack is
 * busy, points are added and the script resumes. Stage results are ranked into one of three table
 * sets chosen by gameMode.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The stage with its three block stacks, the states of the frame loop and the score tables.
 * Positions are on a 256 by 192 grid, in 8.8 fixed point where the effects keep them.
 */
public final class Game {

    // The states of the frame loop. The script sets 18 at a step's end, the effects 56 or 10 at
    // the stage's end, scrollNameCursor 33 when a name is entered.
    public static final int STAGE = 17, STEP_END = 18, NAME_ENTRY = 32, NAME_DONE = 33, RESULTS = 56,
            RESULTS_MODE_1 = 10, NEW_STAGE = 69, TABLE = 73;

    public static int gameMode;
    public static int playerType;
    public static int marginTop = 10;
    public static boolean scriptEnabled;
    public static boolean scriptRunning;
    public static boolean bonusPending;
    public static boolean skipResults;
    public static int specialFlag;
    /**
     * Only 0 lets the player drop blocks and lets updateStacks finish the step.
     */
    public static int stageState;
    // 0: points, 1: steps finished
    public static int[] counters = new int[2];

    public static final int[] stackX = { 56, 128, 200 };
    public static final int BASE_Y = 176 << 8;
    public static byte[][] blockTypes = new byte[3][24];
    public static byte[][] blockFlags = new byte[3][24];
    // the 8.8 distance of each block's centre from the centre below (from the base for block 0)
    public static int[][] blockOffsets = new int[3][24];
    public static int[] stackSizes = new int[3];
    public static int[] stackTotals = new int[3];
    /**
     * -1 means nothing to do; a value of 0 or more asks updateStacks for a landing effect on that
     * block.
     */
    public static int[] landingIndex = new int[3];

    /**
     * Kept within 0 to 2 by keyPressed; it starts on the middle stack.
     */
    static int selectedStack = 1;
    // the next block of the step's queue
    static int queuePos;

    public static int[] scoreColumnA0 = new int[20], scoreColumnA1 = new int[20], scoreColumnA2 = new int[20];
    public static int[] scoreColumnB0 = new int[20], scoreColumnB1 = new int[20], scoreColumnB2 = new int[20];
    public static byte[] scoreKinds0 = new byte[20], scoreKinds1 = new byte[20], scoreKinds2 = new byte[20];
    public static String[] scoreNames0 = new String[20], scoreNames1 = new String[20], scoreNames2 = new String[20];

    private static final Random random = new Random();

    static {
        // Empty names start as a single space, not null.
        for (int row = 0; row < 20; row++) {
            scoreNames0[row] = " ";
            scoreNames1[row] = " ";
            scoreNames2[row] = " ";
        }
    }

    public static void initStage() {
        StageScript.stepIndex = 0;
        StageScript.clearEffects();
        scriptEnabled = true;
        stageState = 0;
        specialFlag = 0;
        counters[0] = 0;
        counters[1] = 0;
        for (int s = 0; s < 3; s++) {
            stackTotals[s] = 0;
        }
    }

    // fills the stacks of the step and takes its queue
    public static void startStep() {
        int step = StageScript.stepIndex;
        // mode chooses the main or alternative tables, both indexed by step and then by stack.
        int[][] types = StageScript.mode == 0 ? StageScript.stackBlocksMain[step] : StageScript.stackBlocksAlt[step];
        byte[][] flags = StageScript.mode == 0 ? StageScript.stackFlagsMain[step] : StageScript.stackFlagsAlt[step];
        for (int s = 0; s < 3; s++) {
            stackSizes[s] = 0;
            // Any landing still pending from the previous step is dropped.
            landingIndex[s] = -1;
            // Stops at the end or at the first negative type, so {3, 5, -1} adds two blocks.
            for (int i = 0; i < types[s].length && types[s][i] >= 0; i++) {
                // Every block in a stack gets that stack's first flag.
                addBlock(s, types[s][i], flags[s][0]);
            }
        }
        queuePos = 0;
        StageScript.canAdvance = false;
        // Player input waits until scriptRunning is cleared again.
        scriptRunning = true;
    }

    // puts a block on top of stack s, half its size above the top of the one below
    private static int addBlock(int s, int type, int flag) {
        // The post-increment makes pos the old size, the new block's index.
        int pos = stackSizes[s]++;
        blockTypes[s][pos] = (byte) type;
        blockFlags[s][pos] = (byte) flag;
        // Half this block plus half the one below, in 8.8: a 16-high block on a 24-high one gets
        // (8 << 8) + (12 << 8) = 20 << 8, and block 0 gets only its own half, 8 << 8.
        blockOffsets[s][pos] = (blockSize(type) >> 1 << 8) + (pos == 0 ? 0 : blockSize(blockTypes[s][pos - 1]) >> 1 << 8);
        return pos;
    }

    public static int blockSize(int type) {
        // A block's size is the height of its loaded frame.
        return Engine.frames[StageScript.tileCodes[type]].getHeight();
    }

    public static int getBlockY(int s, int index) {
        int y = BASE_Y;
        for (int i = 0; i <= index; i++) {
            // With offsets 8 << 8 and 20 << 8, block 1 is at (176 - 28) << 8 = 148 << 8.
            y -= blockOffsets[s][i];
        }
        return y;
    }

    // Indices below 0 count from the stack's top.
    public static void removeBlocks(int s, int end, int start, int rate) {
        if (end < 0) {
            // With 5 blocks, end -1 becomes 4 and start -3 becomes 2, so the effect covers 2
            // blocks from index 2.
            end += stackSizes[s];
        }
        if (start < 0) {
            start += stackSizes[s];
        }
        int slot = StageScript.spawnEffect(1, stackX[s] << 8, getBlockY(s, start), 0, s, start, end - start, 0, 0);
        // spawnEffect returns a negative slot when it refuses, and then no rate is stored.
        if (slot >= 0) {
            StageScript.effectValue[slot] = rate;
        }
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    // There are no sound files: an event is a short placeholder tone.
    public static void triggerEvent(int id) {
        try {
            // id 0 plays note 60 for 100 ms at volume 50; the remainder keeps the sign, so a
            // negative id gives a note below 60.
            Manager.playTone(60 + id % 24, 100, 50);
        } catch (MediaException e) {
        }
    }

    /**
     * Sets the font in black and returns its line height.
     */
    public static int useFont(int id) {
        Engine.setFont(id, 0);
        return Engine.fontHeight(Engine.getFont());
    }

    public static void drawPanel(Graphics g, int left, int top, int right, int bottom, boolean filled, boolean shadow) {
        if (shadow) {
            g.setColor(0x404040);
            // The shadow is drawn first, 3 pixels down and right, so the panel covers all of it
            // but an L-shaped edge.
            g.fillRect(left + 3, top + 3, right - left, bottom - top);
        }
        if (filled) {
            g.setColor(0xFFFFFF);
            g.fillRect(left, top, right - left, bottom - top);
        }
        g.setColor(0x203060);
        // drawRect covers one pixel more each way than fillRect, so the border closes the fill's
        // right and bottom edges.
        g.drawRect(left, top, right - left, bottom - top);
    }

    // the block's frame at a grid point, mirrored when flags is 16
    public static void drawBlock(int flags, int x, int y, int type) {
        Image frame = Engine.frames[StageScript.tileCodes[type]];
        // Grid to screen: on 240 by 320, x 128 gives 120 and y 96 gives 160; y is in whole grid
        // units here, not 8.8.
        Engine.getGraphics().drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), flags == 16 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x * Engine.screenWidth >> 8, y * Engine.screenHeight / 192, Graphics.HCENTER | Graphics.VCENTER);
    }

    // effect frame f is sprite effectTable[f]; none when negative
    public static void drawSpriteAt(int x, int y, int frame) {
        // A negative entry means the frame has no sprite.
        int sprite = StageScript.effectTable[frame];
        if (sprite >= 0) {
            Engine.drawSprite(x * Engine.screenWidth >> 8, y * Engine.screenHeight / 192, sprite);
        }
    }

    public static void update(int elapsed) {
        switch (Engine.state) {
            case NEW_STAGE:
                // Stage data first, then the script reset, then the stacks of step 0; STAGE runs
                // from the next frame.
                StageScript.startStage();
                StageScript.resetScript();
                startStep();
                Engine.setState(STAGE);
                break;
            case STAGE:
            case STEP_END:
                // The script goes first, then the effects, then the stack check that may finish
                // the step.
                StageScript.runScript(elapsed, 0);
                StageScript.updateEffects(elapsed);
                updateStacks();
                break;
            case RESULTS:
            case RESULTS_MODE_1:
                enterScore();
                break;
            case NAME_ENTRY:
                StageScript.scrollNameCursor(elapsed);
                break;
            case NAME_DONE:
                // NAME_DONE lasts a single frame: the typed name goes into its row and the table
                // is shown.
                StageScript.nameTexts[StageScript.insertedRow] = StageScript.nameText;
                Engine.setState(TABLE);
                break;
        }
    }

    private static void updateStacks() {
        for (int s = 0; s < 3; s++) {
            if (landingIndex[s] >= 0) {
                StageScript.spawnEffect(10, stackX[s] << 8, getBlockY(s, landingIndex[s]), landingIndex[s], s, 0, 0, 0, 0);
                // Cleared right after, so each landing spawns one effect.
                landingIndex[s] = -1;
            }
        }
        int[] queue = StageScript.blockQueues[StageScript.stepIndex];
        // The step ends only while the script waits, stageState is 0 and the whole queue has been
        // dropped.
        if (scriptRunning || stageState != 0 || queuePos < queue.length) {
            return;
        }
        for (int s = 0; s < 3; s++) {
            // A nonzero result means effects are still working on that stack.
            if (StageScript.isStackActive(s) != 0) {
                return;
            }
        }
        // The task is done: 10 points a block, and the script goes on past the wait.
        int points = queue.length * 10;
        counters[0] += points;
        // A queue of 4 blocks gives 40 points, shown by a kind 15 effect at the grid centre.
        StageScript.spawnEffect(15, 128 << 8, 96 << 8, 47, points, 0, 0, 0, 0);
        // Moves the script past the instruction it was waiting at.
        StageScript.scriptPos++;
        scriptRunning = true;
    }

    // ranks the stage into the table of the game mode; a place leads to the name entry
    private static void enterScore() {
        // Table set 1 serves every mode other than 2, 3 and 4.
        int[] values = scoreColumnA1, extras = scoreColumnB1;
        byte[] kinds = scoreKinds1;
        String[] names = scoreNames1;
        if (gameMode == 2 || gameMode == 3) {
            values = scoreColumnA0;
            extras = scoreColumnB0;
            kinds = scoreKinds0;
            names = scoreNames0;
        } else if (gameMode == 4) {
            values = scoreColumnA2;
            extras = scoreColumnB2;
            kinds = scoreKinds2;
            names = scoreNames2;
        }
        StageScript.highlightRow = -1;
        int placed = StageScript.insertScoreRow(counters[0], counters[1], values, extras, kinds, names);
        StageScript.menuKind = StageScript.highlightCol;
        // A result of 1 means the stage earned a row, so a name is asked for.
        if (placed == 1) {
            StageScript.nameText = "";
            Engine.setState(NAME_ENTRY);
        } else {
            Engine.setState(TABLE);
        }
    }

    public static void keyPressed(int action) {
        switch (Engine.state) {
            case STAGE:
                // While a dialog shows, any key only closes it.
                if (StageScript.dialog != null) {
                    StageScript.dialog = null;
                } else if (!scriptRunning && stageState == 0) {
                    int[] queue = StageScript.blockQueues[StageScript.stepIndex];
                    if (action == Canvas.LEFT && selectedStack > 0) {
                        selectedStack--;
                    } else if (action == Canvas.RIGHT && selectedStack < 2) {
                        selectedStack++;
                    } else if (action == Canvas.FIRE && queuePos < queue.length && StageScript.isStackActive(selectedStack) == 0) {
                        // The post-increment drops the current block and moves the queue on.
                        dropBlock(selectedStack, queue[queuePos++]);
                    }
                }
                break;
            case STEP_END:
                // Any key on STEP_END counts the step as finished.
                counters[1]++;
                if (StageScript.stepIndex + 1 < StageScript.activeScript.length) {
                    StageScript.canAdvance = true;
                } else {
                    scriptEnabled = false;
                    // After the last step the script stops and a kind 17 banner is shown.
                    StageScript.spawnEffect(17, 128 << 8, 96 << 8, 0, 0, 0, 0, 0, 0);
                }
                Engine.setState(STAGE);
                break;
            case NAME_ENTRY:
                if (action == Canvas.RIGHT) {
                    // A right press starts the slide from -200 and a left press from +200.
                    StageScript.slideOffset = -200;
                } else if (action == Canvas.LEFT) {
                    StageScript.slideOffset = 200;
                } else if (action == Canvas.FIRE) {
                    // Appends the letter under the cursor; names have no length limit here.
                    StageScript.nameText = StageScript.nameText + StageScript.letters[StageScript.cursorIndex];
                }
                break;
            case TABLE:
                if (action == Canvas.UP && StageScript.scrollTop > 0) {
                    StageScript.scrollTop--;
                } else if (action == Canvas.DOWN) {
                    StageScript.scrollTop++;
                } else if (action == Canvas.LEFT) {
                    // menuKind cycles through -1, 0, 1 and 2, wrapping both ways.
                    StageScript.menuKind = StageScript.menuKind == -1 ? 2 : StageScript.menuKind - 1;
                } else if (action == Canvas.RIGHT) {
                    StageScript.menuKind = StageScript.menuKind == 2 ? -1 : StageScript.menuKind + 1;
                } else if (action == Canvas.FIRE) {
                    // FIRE starts a new stage on the next frame.
                    Engine.setState(NEW_STAGE);
                }
                break;
        }
    }

    // The block falls from the top as a kind 5 effect; its place in the stack is empty until it
    // lands.
    private static void dropBlock(int s, int type) {
        int pos = addBlock(s, type, 0);
        // The slot is taken at once so later blocks and getBlockY count its offset, but type -1
        // keeps it hidden until it lands.
        blockTypes[s][pos] = -1;
        int fromY = 16 << 8;
        // The fall covers the distance from grid y 16 to the slot: to 148 << 8 it is 132 << 8.
        StageScript.spawnEffect(5, stackX[s] << 8, fromY, type, s, pos, getBlockY(s, pos) - fromY, 0, 0);
    }

    public static void paint(Graphics g) {
        g.setColor(0xA8D0F0);
        // The whole screen is cleared to the background on every paint.
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        switch (Engine.state) {
            case NAME_ENTRY:
            case NAME_DONE:
                StageScript.drawNameEntry();
                return;
            case TABLE:
                StageScript.drawMenu(g);
                return;
            case NEW_STAGE:
                // NEW_STAGE lasts one frame and shows only the background.
                return;
        }
        for (int s = 0; s < 3; s++) {
            for (int i = 0; i < stackSizes[s]; i++) {
                if (blockTypes[s][i] >= 0) {
                    // Slots of type -1 are still falling and are drawn by their effect instead; >>
                    // 8 gives whole grid units.
                    drawBlock(blockFlags[s][i], stackX[s], getBlockY(s, i) >> 8, blockTypes[s][i]);
                }
            }
        }
        // while the script waits, the next block of the queue over the chosen stack
        int[] queue = StageScript.blockQueues[StageScript.stepIndex];
        if (!scriptRunning && stageState == 0 && queuePos < queue.length) {
            // The preview sits at grid y 16, where a dropped block starts its fall.
            drawBlock(0, stackX[selectedStack], 16, queue[queuePos]);
        }
        // Drawn in order from the bottom: effect layer -1, layer 1, sprites, and the dialog on
        // top.
        StageScript.drawEffectsLayer(-1);
        StageScript.drawEffectsLayer(1);
        StageScript.drawSprites();
        if (StageScript.dialog != null) {
            StageScript.dialog.paint(g);
        }
    }
}
