/*
 * Runs a cue-and-ball table game on a MIDP Canvas. The run() thread shifts the key buffer, calls
 * updateState to advance a screen state machine, then repaints and waits while paint draws the
 * current screen and phase. Screens are kept on stateStack, and currentOp and menuMode request a
 * screen and its phase (0 enter, 1 run, 2 leave). Table objects load through loadTrack and
 * reloadBalls into a list linked by ZoneCar.parent from spriteHead. After a shot, buildStack feeds
 * the recorded contacts through runRuleState into shotFlags, which updateTurn applies. Computer
 * shots are searched by changeState, processSteps, planPath and scoreSlot in 1<<14 fixed point.
 */
package new_project;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * These names give the soft, fire and direction codes that keyPressed stores in keyBuffer.
     * Nearly every handler compares keyBuffer with the same literal numbers instead, so changing a
     * value here changes only the few places that use the name, such as KEY_DOWN in
     * handleNavigation and moveSelection and KEY_SELECT in the menu handlers.
     */
    public static final int KEY_SOFT_LEFT = -6;

    public static final int KEY_SOFT_RIGHT = -7;

    public static final int KEY_FIRE = -5;

    public static final int KEY_UP = -1;

    public static final int KEY_DOWN = -2;

    public static final int KEY_LEFT = -3;

    public static final int KEY_RIGHT = -4;

    static int currentScreen;

    static int previousScreen;

    static int screenArg;

    static int screenTimer;

    /**
     * Screen to open when the current screen reaches its leave phase (menuMode 2). Most leave
     * phases write it to stateStack[stackTop] and currentOp, then reset it to 0. Screen 20 works
     * the other way: it pops and stores the screen underneath here, and its leave phase resumes
     * that screen at phase 1.
     */
    static int nextAction = 0;

    /**
     * Menu cursor shared by several screens and moved only through wrapCursorDown and
     * wrapCursorUp. updateFrame keeps it within 0..5, handleNavigation within 0..2 and screen 37
     * within 0..3. Screens 28, 31, 32, 37, 51 and 52 set it to 0 on entry, so a value left by one
     * menu does not carry into the next.
     */
    static int cursorIndex = 0;

    /**
     * Position of the image that screen 20 slides in. Entry sets it to -33 and introStep to 0.
     * Each paint grows introStep by 6 and then adds it, so the moves are 6, 12, 18 and so on until
     * introX reaches 140. From then on the image is drawn at x 140.
     */
    static int introX;

    static int introSpeed;

    static int introY = -19;

    static int menuSelection;

    /**
     * Set true while screen 24 scrolls the view toward side 0 and false while it scrolls toward
     * side 1. selectTables starts it true and initTableSelection starts it false, which matches
     * the currentDir each of them sets.
     */
    static boolean facingLeft = false;

    static int initialOffset = -71;

    /**
     * Only keyBuffer[0] is read here, compared with codes such as -7, -6, -5 and 53.
     * Slot 0 is read for action keys and slot 1 for held direction keys. hideNotify zeroes all
     * four slots.
     */
    static byte[] keyBuffer = new byte[4];

    // 当前屏幕宽高，默认240x320
    static int screenWidth = 240;

    static int screenHeight = 320;

    /**
     * Named screen numbers. updateState, paint and every stack push use the literal numbers, so
     * none of these constants appears in a switch.
     */
    static final int STATE_0 = 0;

    static final int STATE_1 = 1;

    static final int STATE_2 = 2;

    static final int STATE_3 = 3;

    static final int STATE_4 = 4;

    static final int STATE_5 = 5;

    static final int STATE_6 = 6;

    static final int STATE_7 = 7;

    static final int STATE_8 = 8;

    static final int STATE_9 = 9;

    static final int STATE_10 = 10;

    static final int STATE_11 = 11;

    static final int STATE_12 = 12;

    static final int STATE_13 = 13;

    static final int STATE_14 = 14;

    static final int STATE_15 = 15;

    static final int STATE_16 = 16;

    static final int STATE_17 = 17;

    static final int STATE_18 = 18;

    static final int STATE_19 = 19;

    static final int STATE_20 = 20;

    static final int STATE_21 = 21;

    static final int STATE_22 = 22;

    static final int STATE_23 = 23;

    static final int STATE_24 = 24;

    static final int STATE_25 = 25;

    static final int STATE_26 = 26;

    static final int STATE_27 = 27;

    static final int STATE_28 = 28;

    static final int STATE_29 = 29;

    static final int STATE_30 = 30;

    static final int STATE_31 = 31;

    static final int STATE_32 = 32;

    static final int STATE_33 = 33;

    static final int STATE_34 = 34;

    static final int STATE_35 = 35;

    static final int STATE_36 = 36;

    static final int STATE_37 = 37;

    static final int STATE_38 = 38;

    static final int STATE_39 = 39;

    static final int STATE_40 = 40;

    static final int STATE_41 = 41;

    static final int STATE_42 = 42;

    static final int STATE_43 = 43;

    static final int STATE_44 = 44;

    static final int STATE_45 = 45;

    static final int STATE_46 = 46;

    static final int STATE_47 = 47;

    static final int STATE_48 = 48;

    static final int STATE_49 = 49;

    static final int STATE_50 = 50;

    static final int STATE_51 = 51;

    static final int STATE_52 = 52;

    static final int STATE_53 = 53;

    static final int STATE_54 = 54;

    static byte phaseByte = 0;

    static byte pieceSelector = 2;

    static byte phaseStep;

    static Image bgImage4;

    static Image bgImage3;

    static Image puzzleImage;
    static Image digitImage;
    /**
     * Ball colours 0xRRGGBB from resource 1 chunk 1: [0] the cue ball, [i] ball i.
     */
    static int[] palette;
    /**
     * The pulsing highlight colour steps from currentColor toward targetColor.
     */
    static int currentColor, targetColor;
    /**
     * Collision pruning switches for ZoneCar.findPairs; both stay off.
     */
    static boolean rangeCulling, edgeCulling;

    static Image imgIntro;

    static Image backImage;

    static Image imgTile;

    static Image imgPieces;

    static Image cpuBall;

    static Image imgTitle;

    static Image ftImage;

    static Image extraImage;

    static Image[] frameImages = new Image[6];

    static Image[] imgPanels = new Image[3];

    /**
     * Quarter-wave table for lookupCos, which reads indices 0 to 64, so it needs at least 65
     * entries. Entries use the same 1<<14 fixed point as the vectors: vecRotate multiplies by them
     * and shifts right by 14, so the peak entry stands for 1.0.
     */
    static int[] sinTable;

    /**
     * Root table for sqrtFixed. Every branch there keeps the index below 256, so 256 entries
     * suffice. The shifts treat entry i as the root of i with four fraction bits, that is, 16
     * times the root.
     */
    static int[] sqrtTable;

    /**
     * First object loaded by loadTrack. The rest follow through ZoneCar.parent in resource order
     * and end in null. Full walks over the table, such as reloadBalls, resetAll and screen 24,
     * start here.
     */
    static ZoneCar spriteHead = null;

    /**
     * Counters used by loadTrack for cushion pieces. segmentCount numbers every segment. Segments
     * where segmentCount % 4 is 0 go to ZoneCar.fixedObstacles from index 18 through
     * altSegmentCount, and the rest fill from index 0 through segmentIndex, so the first five
     * segments land at 18, 0, 1, 2 and 19. nodeCount is the next free slot of ZoneCar.edges.
     */
    static int segmentCount;

    static int altSegmentCount;

    static int segmentIndex;

    static int nodeCount;

    /**
     * Only bit 0x1000 is read in this class. With it set, checkEscapedBalls still reports the
     * type-0 ball through playerEscaped but skips adding it to escapedMask, so that ball is tested
     * again on every later call.
     */
    static int gameFlags;

    static int stageIndex;

    /**
     * Bit i is set once ball i is found outside the play box. Balls whose bit is already set are
     * skipped by checkEscapedBalls, so each ball is reported only once.
     */
    static int escapedMask;

    static boolean levelLoaded;

    static int[] history = new int[8];

    /**
     * Table index per side, written by loadTable. Every levelTable lookup reads row
     * levelIndices[activePlayer] * 14, so activePlayer must name the side whose settings are
     * wanted at the moment of the call.
     */
    static int[] levelIndices = new int[2];

    /**
     * Phase of the shot search. processSteps maps 0..9 to runPhase and runPhaseAt calls, and any
     * value above 9 means the search has run out, which changeState 1 treats as the end.
     */
    static int thinkPhase;

    /**
     * Offset of the next source entry runPhaseAt reads within its source segment. It goes back to
     * 0 whenever a phase completes.
     */
    static int phaseEntry;

    static ZoneCar[] zoneList;

    static int zoneCount;

    static int activeZone;

    static int zoneTimer;

    static int[] moveHistory = new int[8];

    /**
     * Index of the next snapshot screen 12 restores. restoreState advances it, and the replay ends
     * once it reaches moveTotal.
     */
    static int moveIndex;

    /**
     * Number of snapshots saveState has written into savedState while handleTurn ran the pre-shot
     * path. startShot resets it before the break.
     */
    static int moveTotal;

    static int targetTotal;

    static int targetIndex;

    /**
     * Screen 18 saves the cue ball's position here before the search moves it around, and puts it
     * back just before screen 22 shows the placement.
     */
    static int[] playerPos = newVec2(0, 0);

    static int[][] pathPoints = new int[5][2];

    static boolean isHit;

    static boolean isActive;

    static ZoneCar currentSprite;

    static int currentRow;

    static int cursorRow;

    /**
     * Each of the 60 rows has 5 slots, set by registerEntry.
     * Each entry holds: the ball, its position, its direction vector, the previous entry, and an
     * int[] result.
     */
    static Object[][] entries = new Object[60][5];

    /**
     * Number of candidate shots pushed into chainBuffer by pushValue. The search stops adding at
     * 8, and a candidate whose score comes out 0 is popped again at once.
     */
    static int entryCount;

    /**
     * Three ints per candidate: [3i] is the entries row of its last leg, [3i+1] its score from
     * entryScore after scoreSlot's adjustments, and [3i+2] a multiplier derived from the predicted
     * shotFlags. scoreSlot fills the last two.
     */
    static int[] chainBuffer = new int[24];

    static int pendingAction;

    static int levelSets;

    static byte stepCount;

    /**
     * False from startTurn or a rack rebuild in updateTurn until updateTurn handles a shot without
     * bits 0 and 15. Rule state 23, the bonus scoring in updateTurn, screen 5's placement and
     * handleResults' time step all test it.
     */
    static boolean isSinglePlayer;

    static int centerX;
    static int centerY;

    static int particleCount = 0;

    static int cameraStep;

    /**
     * Besides resets to 131072 in resetRound, resetAll and screen 14, this class only reads it.
     * Screen 11 waits until it is 36864 or less, and handleTurn compares it with 0x9000 (also
     * 36864) and zoomLimit to choose cameraStep and to end the shot view.
     */
    static int camZoom;

    static String[] dialogLines;

    static int viewX;

    /**
     * Set to the paint's Graphics on every paint and read by helpers that updateState calls on the
     * game thread, such as handleScroll, handleMenuNav and drawSkillMenu. It stays null until the
     * first paint.
     */
    static Graphics graphics;

    static Image imgSprite;

    static Image[] cellImages = new Image[19];

    static Image backIcon;

    static Image doneImage;

    static Image imgMenuBg;

    static Image triangleImage;

    static Image background;

    static Image imgBoard;

    static Image boardImage;

    static Image imgCue;

    static Image cueIcon;

    /**
     * Entry chosen on the selection screen. handleMenuNav keeps it within 0..8 with wrap-around,
     * and the constructor starts it at 1. Screen 37 passes it to setParams as the profile, and
     * isOptionEnabled tests it against optionsMask before it can be confirmed.
     */
    static int difficultyLevel;

    /**
     * Choice 0..2 made on screen 37. setParams stores it as gameParams[2], which restoreLevel and
     * initTableSelection later copy into mode.
     */
    static int caseMode;

    /**
     * Copy of cursorMode made when a match is set up. Screen 3 routes on it, and screen 4 passes
     * it to applyBonus and branches on it once the deadline passes.
     */
    static int dialogVariant;

    static int chargeLevel;

    /**
     * Copied from banksAllowed and combosAllowed in changeState state 1. processSteps skips phases
     * 2 to 4 without searchBanks and phases 5 and 6 without searchCombos, and phases 7 to 9 need
     * both.
     */
    static boolean searchBanks;

    static boolean searchCombos;

    static int[] inputStates = new int[8];

    /**
     * Checked for null before ScreenRenderer.stopMusic in handleAction and hideNotify.
     */
    static Player player;

    static int lastSelectedMode;

    /**
     * Pages of the text shown by screen 27, produced by splitText. moveSelection moves menuIndex
     * over them and keeps it within the array.
     */
    static String[] menuLabels;

    static int menuIndex;

    /**
     * Three-slot ring of queued dialogs written by enqueueEvent and recordEvent. At
     * eventWriteIndex % 3, dialogIndex holds the row of textTable[8] and dialogCounts holds the
     * dialog type, which screen 43 reads back into dialogType.
     */
    static int[] dialogCounts = new int[3];

    static int[] dialogIndex = new int[3];

    static int eventCount = 0;

    static int eventReadIndex = 0;

    /**
     * Both counters only grow. The queue is empty when they are equal, and it holds at most three
     * entries, because a fourth write before a read lands on the oldest slot. Screen 43 takes one
     * entry per visit through dequeueIndex.
     */
    static int eventWriteIndex;

    static int scrollDelta;

    static int transitionOffset;

    static int delta;

    static int fltState;

    static int scoreOffset;

    static boolean[] keyStates = new boolean[2];

    static boolean wasPressed;

    static int[] cameraPos = newVec2(0, 0);

    static boolean playerInBounds;

    /**
     * While true, waitFrame returns at once instead of holding the paint until 66 ms have passed
     * since the previous one.
     */
    static boolean pendingRestart;

    static byte cursorByte;

    static int firstTimeFlag;

    static int moveOffset;

    static int moveSpeed;

    static int startOption;

    /**
     * Top three records. levelNames[i] is a name taken from textTable[7], and scoreTable[i] holds
     * the table index, the score and gameParams[4] × 100 / 8. insertScore keeps the rows ordered
     * by score, highest first.
     */
    static String[] levelNames = new String[3];

    static int[][] scoreTable = new int[3][3];

    static byte dropIndex;

    /**
     * Set by screen 11 on entry when shotPower is at least 13108, about 0.8 of full power. It is
     * cleared when that screen leaves or is unwound by onStateEnter.
     */
    static boolean timeUp;

    static boolean activeMsg;

    static boolean shakeScreen;

    static byte gameRound;

    static byte bgByte;

    /**
     * Set by checkEscapedBalls when the type-0 ball leaves the play box, at the same moment
     * playerInBounds is cleared.
     */
    static boolean playerEscaped;

    static boolean escapeChanged;

    static boolean shotReady;

    /**
     * Cue ball in hand. startTurn and updateTurn's rack rebuild set it, and finishing a placement
     * clears it (screens 5 and 18 and onStateEnter). Before the break, handleTurnState reads it to
     * send the turn to placement.
     */
    static boolean busy;

    static int[] targetPos = newVec2(0, 0);

    static boolean gameOver;

    static boolean levelComplete;

    static int levelFailDelay;

    static int dyingTimer;

    static boolean firstRun = true;

    /**
     * nowMillis at the moment screen 12 restores its first snapshot.
     */
    static long startTime;

    static int[] scrollVec = newVec2(0, 0);

    /**
     * Shot strength in 1<<14 units, where 16384 is full. Screen 9 copies powerMeter into it, the
     * search sets it through randomizeScale, and strikeBall multiplies the ball speed by it.
     */
    static int shotPower;

    static ZoneCar headSprite;

    /**
     * Result of runSearch: how often ZoneCar.advance used up its 66 ms budget before the shadow
     * cue ball stopped or met a category-1 object. It is -1 when the last recorded contact was
     * with anything else, and handleTurn records a replay only when it is not -1.
     */
    static int cursorX;

    /**
     * Candidate optionsMask built by drawSkillMenu. It differs from optionsMask only while the new
     * table has not yet been confirmed.
     */
    static int frameCounter;

    static int pending;

    static ZoneCar firstCell;

    /**
     * The type-8 object from loadTrack.
     */
    static ZoneCar eightBall;

    static ZoneCar rootSprite;

    /**
     * Per-side marker. setupPlayers writes 3 and 11 (1 and 3 in mode 1), a side whose group is
     * emptied gets 8, and mode 2 stores the called ball. checkAutoMove chooses its announcement
     * from the values 1, 3 and 11.
     */
    static byte[] playerStyles = new byte[2];

    static AnimatedSprite pendingSprite;

    static AnimatedSprite titleSprite;

    static int levelSlot;

    static int mapWidth;

    static int lastKey;

    static int selectIndex;

    /**
     * Rule set in use: 0, 1 or 2 from gameParams[2] or selectedMode, or 21 from applyDifficulty.
     * runRuleState, countActiveBalls, updateTurn and the search all branch on it.
     */
    static int mode;

    static int caveRow;

    /**
     * Contact list for the current shot. Row i holds the two objects of the i-th contact;
     * addCollisionPair fills up to 75 rows and nextRecord reads them in order. scoreSlot also
     * rebuilds this list for a planned path before it calls buildStack.
     */
    static ZoneCar[][] spriteGrid = new ZoneCar[75][2];

    static int gridSpacing;

    static int fieldOffsetX;

    static int gridOffsetX;

    static int gridOffsetY;

    static int playerSpeed;

    static int difficulty;

    static boolean timerOn;

    /**
     * Set once a shot has been chosen, either by confirming power in screen 9 or when the search
     * in screens 18 and 19 finishes. handleTurnState then opens screen 10 and screen 1 opens
     * screen 11 to play it, and screen 14 clears it.
     */
    static boolean finishing;

    /**
     * Bit i set means table i may be chosen, as tested by isOptionEnabled. It starts with tables 0
     * to 2. drawSkillMenu adds one bit when a stage is won, and selectTables reads its bit count.
     */
    static int optionsMask = 7;

    static int[] pathOptCounts = new int[2];

    static String[] tableNames = new String[2];

    static int saveUiState;

    static boolean allowBonus;

    static boolean canRetry = true;

    /**
     * When true, runPhaseAt plans every ball against every source row and skips the on-table,
     * visited, same-object and cue-ball tests.
     */
    static boolean changed;

    static boolean dirty;

    static boolean used;

    static boolean leveled;

    /**
     * Set for the length of a paint. The game thread skips its tick while it is set, so
     * updateState never runs in the middle of a paint.
     */
    volatile boolean paintingFlag;

    /**
     * Popup request. updateTurn sets it when a bonus was earned, and screen 14 then opens screen
     * 20 if demoMode is set and dialogVariant is not 5. Screens 12 and 13 also set it while the
     * shot runs and clear it when they leave.
     */
    static boolean isPending;

    static boolean exitFlag;

    /**
     * Aim rotation step passed to setCursor by processTurn. It grows by 8192 on each tick that a
     * turn key is held, up to 98304, and drops back to 4096 on a tick without one. On a turn of
     * 0x400000, 4096 is 1/1024 of a turn.
     */
    static int scrollStep = 4096;

    /**
     * Cue-ball-in-hand step in 1<<14 units, one unit at rest. Screen 5 enlarges it while a
     * direction key is held.
     */
    static int stepSize = 16384;

    /**
     * Current page of the open dialog or text. handleScroll moves it and closes the dialog from
     * the last page; most menu screens set it to 0 on entry.
     */
    static int scrollPos;

    static int introStep;

    static int introTimer;

    static int[][] levelOpts = new int[2][4];

    static int viewMode;

    static boolean finalState;

    static boolean paused;

    static int timeLimit;

    static int countTo;

    static int ticks;

    static int switchMode;

    /**
     * Per-side count of consecutive mode-2 shots flagged with bit 14. The third in a row sets bit
     * 3 (aimDir 2) and queues messages 32 and 38, and any shot without bit 14 resets the count.
     */
    static int[] hitCounts = new int[2];

    /**
     * Snapshots of every ball's position. saveState writes 32 shorts per snapshot, x and then -y
     * in whole units, two per ball from the cue ball along the parent chain, so 128 shorts hold
     * four snapshots.
     */
    static short[] savedState = new short[128];

    static int starDelta1;

    static int starDelta2;

    static int starDelta3;

    static int bonusState;

    static int bonusMask;

    static int clearMask;

    static ZoneCar currentObject;

    /**
     * Indexed by the third extra byte of each type-25 record in loadTrack.
     */
    static ZoneCar[] pockets = new ZoneCar[6];

    /**
     * Indexed by object type from loadTrack. updateSprites, stopBalls, collectTargets and
     * checkEscapedBalls read all 16 slots, so every type 0 to 15 must appear in the level
     * resource.
     */
    static ZoneCar[] balls = new ZoneCar[16];

    static int[][] pathOffsets = new int[15][2];

    static int rescueMask;

    static int rescuedMask;

    static int rescueCount;

    static boolean sortingFront = true;

    static boolean levelCompletePass;

    static int[] pieceInfo;

    static int targetRescues;

    static boolean bonusActive;

    static boolean bonusPending;

    static boolean gameEnded;

    static int earnedLives;

    static int rescueRules;

    static AnimatedSprite bgData;

    static int bonusRules;

    static int lockMask;

    static int levelRules;

    static boolean redrawPending;

    static boolean overlayShown;

    static String[] textLabels = new String[5];

    static int countdown;

    static boolean countdownActive;

    static int popupTimer;

    static boolean popupShown;

    static boolean[] playerReady = new boolean[2];

    /**
     * Slots read here: [0] moves through 1, 2, 3 (game over) and 4 (completed); [3] is adjusted by
     * bonusPoints and by 5000; [4] indexes rangeTable; [5] is compared with 0.
     */
    static int[] gameParams = new int[6];

    static int tableOffsetX;

    /**
     * Time in milliseconds compared with nowMillis, set by setDeadline; 0 means none. nowMillis
     * moves only inside paint, so timeouts advance only while frames are being painted.
     */
    static long deadline;

    /**
     * screen state stack; stackTop indexes the current screen
     * Holds 10 entries and stackTop is the top index. Nothing here checks the range, so nesting
     * past index 9 throws ArrayIndexOutOfBoundsException.
     * stackTop indexes the live entry. Pushes never check the bound, so nesting must stay below 10
     * levels.
     */
    static int[] stateStack = new int[10];

    /**
     * Index of the live screen in stateStack. Pushes increment it before writing and pops
     * decrement it, and returnToStateDirect unwinds it to 0.
     */
    static int stackTop;

    static boolean paintRequested;

    static boolean paintImmediate = true;

    static boolean loadingDone;

    static boolean exitRequested;

    volatile boolean threadRunning;

    static long lastFrameTime = System.currentTimeMillis();

    static long frameStart;

    static int frameDelay;

    static int renderTime;

    /**
     * Font.getFont(32, 0, 8) asks for the monospace face in plain style at small size.
     */
    static Font smallFont = Font.getFont(32, 0, 8);

    static boolean isLoaded = false;

    /**
     * Created in the constructor. randomInt, randomizeScale, aimAtPath, jitterBallPositions and
     * randomizeBallSequences all read it, so none of them may run before a GameCanvas exists.
     */
    static Random random;

    static byte soundIndex;

    static byte musicIndex;

    static byte volumeLevel;

    static boolean isTransitioning = false;

    static boolean isFinished = false;

    static int[] tableIds = new int[2];

    /**
     * Tick counter shared by advanceAnimation (fires after 17 ticks) and advanceTimeout (fires
     * after 5). Each resets it to 0 when it fires.
     */
    int byteCounter = 0;

    byte counter = 0;

    /**
     * handleMenuNav accepts left and right only while this is true.
     */
    public static boolean running = true;

    /**
     * Screen and phase saved by hideNotify, with -1 meaning none is saved. Screen 53 restores them
     * when confirmed and sets both back to -1.
     */
    int prevDisplayState = -1;

    int prevDisplaySub = -1;

    /**
     * nowMillis when hideNotify saved the pair above. Paint moves nowMillis on while screen 53
     * shows, so screen 53 re-bases deadline on this.
     */
    long hideMillis;

    /**
     * Eight bytes that loadImage writes over the first eight slots of every image buffer before
     * decoding it.
     */
    private static final byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10};

  static final int ITEM_SECOND = 15;

  static final int ITEM_THIRD = 29;

  /**
   * Outcome bits of one shot, set by runRuleState, requestRestart and requestFoul and read by
   * updateTurn and scoreSlot. In updateTurn, bit 0 rebuilds the rack, bit 1 passes the turn, bits
   * 3, 4 and 5 set aimDir to 2, 3 and 1, bit 6 (or bit 12 with bit 14) grants extraTurn, bit 7
   * assigns groups, bits 9 and 10 queue the two messages, bit 11 clears demoMode, bit 16 clears
   * canRestart and bit 17 re-picks the called ball in mode 2.
   */
  static int shotFlags;

  /**
   * Holds four ints per player, indexed from activePlayer * 4.
   * Each player has four ints here. Slots 0 and 1 are type bit masks tested against `1 << type`.
   * ballMasks and cellFlags each hold 8 entries: 2 players × CELL_SIZE 4.
   */
  static int[] ballMasks = new int[8];

  /**
   * In mode 1, each contact with a category 8 to 64 object shifts a 1 in from the right. In other
   * modes it records the first object's type as a bit. Pocketing a non-cue ball ORs in 0xfffff.
   * countActiveBalls and rule state 24 count its bits.
   */
  static int cushionHitMask, auxCounter, turnTimer;

  /**
   * Set for a side when its group is emptied and its mask switches to 256. Screen 14 then queues
   * event 36 once for that side.
   */
  static boolean[] hintPending = new boolean[2];

  static int[] vec1 = newVec2(0, 0);

  static boolean isMenuOpen, extraTurn;

  /**
   * 1 during the lag (screen 1), 2 once startTurn runs, and 21 in the tutorial (applyDifficulty).
   * Rule state 0 picks the rule chain from it.
   */
  static byte playKind;

  /**
   * Visits left in the current turn. updateTurn decrements it on each shot and passes the turn
   * only when bit 1 is set and it has reached 0. A value of 2 comes from bit 18 in mode 1 with
   * demoMode.
   */
  static byte shotsLeft;

  static boolean canRestart;

  /**
   * popupId is the called ball, with 0 meaning none. aimDir is the game result that screen 14 and
   * screen 3 read; it stays 0 while play continues.
   */
  static byte popupId, aimDir;

  static boolean canJump;

  /**
   * The type-0 object from loadTrack, where strikes, placement and the search all start. Walks
   * that begin at cueBall and follow parent while type is 15 or less cover every ball only if the
   * level lists the balls first and consecutively.
   */
  static ZoneCar cueBall;

  /**
   * Event ids queued by updateTurn: outcomeMessageId when bit 9 is set and followUpMessageId when
   * bit 10 is set.
   */
  static int outcomeMessageId, followUpMessageId;

  /**
   * Per-side control marker. -1 sends that side's turns to the key-driven screens 6 and 8, and any
   * other value sends them to screens 18 and 19, which run changeState. updateTurn gives bonuses
   * only to a -1 side.
   */
  static int[] choiceCounts = new int[2];

  /**
   * Side whose turn it is, 0 or 1. It also selects the side's four ballMasks ints and its
   * levelTable row, and loadTable writes into the side it names.
   */
  static int activePlayer;

  static boolean demoMode, awaitingPlay, gameOver2,
    awaitingReset, firstTurnDone;

  /**
   * Bonus tallies for the popup and applyBonus. counters[0][k] counts how often kind k was earned
   * and counters[1][k] holds its points, where k is 0 for comboPot, 1 for kissPot, 2 for streak
   * and 3 for hitCounter.
   */
  static int[][] counters = new int[2][4];

  /**
   * streak counts shots in a row handled without bit 1. hitCounter counts category-2 contacts by
   * allowed balls during the current shot, as recorded by applyCollision.
   */
  static int streak, hitCounter;

  static int comboBonusKind;

  /**
   * Popup lines built by updateTurn, one per bonus kind earned in the shot, so four at most.
   */
  static String[] labels = new String[5];

  static boolean dealing;

  static byte chargeTimer;


	static final int SEG_SIZE = 10;


	static final int MAX_TILES = 15;

	/**
	 * Rule state 22 counts here the cue ball's contacts with category 8 to 64 objects during a lag
	 * shot; the state's reset clears it.
	 */
	static int pressCount;

	/**
	 * Balls pocketed during mode-2 rule states 23 to 25, one bit per type; bit 9 also drives
	 * respotting. handleTurnState clears one bit per respot.
	 */
	static int pottedMask;

	/**
	 * True while groups are open (resetBallMasks or initSprites) and false once setupPlayers
	 * assigns them. Rule state 0 chooses state 6 or 11 from it.
	 */
	static boolean multiPlayer;

	/**
	 * Balls pocketed during rule states 11 and 12, one bit per type, cleared by state 11's reset.
	 * State 11's end test treats a last visit with no pocket and no cushion bit as a foul.
	 */
	static int valueSetMask;

	/**
	 * Current contact from nextRecord: the spriteGrid row, the category of its second object and
	 * the types of both objects. A null currentContact tells each rule state that the contacts are
	 * used up.
	 */
	static ZoneCar[] currentContact;

	static int contactCategory;

	static int contactFirstType;

	static int contactSecondType;

	/**
	 * Nine rows of 14 ints loaded by initTables, one row per table index. Columns read elsewhere:
	 * 1 placement-shot power, 2 and 5 power scale and jitter, 3 and 4 lag power range, 6 minimum
	 * score, 9 and 10 cue-ball start, 11 aim jitter, 12 and 13 bank and combination switches.
	 */
	static int[] levelTable;

	/**
	 * Next free row of entries. Pocket rows come first (pathBounds[0]); the search adds rows up to
	 * 60 and gives them back when a candidate fails.
	 */
	static int slotCount;

	static boolean respotPending;

	/**
	 * The two lag balls compared by rule state 22; the one with the larger posY ranks higher.
	 */
	static ZoneCar firstLagBall;

	static ZoneCar secondLagBall;

	/**
	 * Stage picked from itemCodes in screen 34. It selects rows of ScreenRenderer.sizeTable, the
	 * settings in applyDifficulty and the extra checks in rule state 21.
	 */
	static int levelIndex;

	static boolean toggled;

	/**
	 * Result of the first ball contact. In state 11 it means the ball was outside the shooter's
	 * slot-1 mask, in state 6 that the contact was between the cue ball and ball 8, and in mode-2
	 * state 1 that the ball equalled popupId.
	 */
	static boolean wrongFirstHit;

	static boolean firstHitDone;

	static boolean secondLag;

	static int firstHitBall;


    static int              tickCount;


    static final int        MAX_SLOTS = 10;


    /**
     * Five index ranges into entries, as [first, last]. Segment 0 holds the pocket or target rows
     * from initScores or evaluateArea, and segments 1 to 4 hold the legs built by later phases. A
     * first index of 0 marks an empty segment, except for segment 0, which always starts at 0.
     */
    static int[][]          pathBounds = new int[ 5 ][ 2 ];
      // 경로를 탐색할 때 순회 중인 공

    static int              bestScore;


    /**
     * chainBuffer value id with the highest score so far, or -1 if none. changeState 5 hands it to
     * aimAtPath through roundResult.
     */
    static int              bestSlot;


    /**
     * Offset into path segment 1 for advanceWalk, which tries one cue-ball placement per entry. -1
     * means the entries are used up.
     */
    static int              replayStage;


    /**
     * Balls runPhaseAt has ruled out for the current source row. The bit shifts before the first
     * test, so the first ball on ZoneCar.ballList uses bit 1 << 1. The mask resets when the phase
     * ends.
     */
    static int              visitedMask = 0;


    static int              currentPathCount = 0;


    /**
     * Toggled by '*' in handleAimInput and cleared by resetRound and aimAtPath. strikeBall allows
     * a jump shot and the sideways tip component only while it is set.
     */
    static boolean          isPreview;


    /**
     * Cue-tip offset in 1<<14 units, kept within length 9.0 by moveCueTip. strikeBall turns it
     * into spin, or into a jump when it is near the centre.
     */
    static int[]            aimVector2 = newVec2( 0, 0 );


    /**
     * Shot direction. It need not be unit length until strikeBall normalizes it. setCursor rotates
     * it, and cycleTarget and the search point it at balls.
     */
    static int[]            aimVector = newVec2( 0, 0 );


    /**
     * Rows used in spriteGrid. startShot, resetRound and scoreSlot set it back to 0.
     */
    static int              collisionCount;


    static boolean          charPending;


    /**
     * Set by startGame. Only the first startGame call starts the loop thread, and screen 53 shifts
     * a pending deadline only while this is set.
     */
    static boolean          isTimerActive;


    static int tickValue;

    static boolean secondPlayerStarts = false;


    static final int BASE_INDEX = 0;

    static final int CELL_SIZE = 4;

    static final int STEP_LIMIT = 10;

    static final int LAST_BALL = 15;

    static final int PANEL_OFFSET = 29;

    static final int PANEL_WIDTH = 54;


    static byte optionLevel = 2;


    /**
     * 0 during the normal search of changeState 1 and 1 once state 3's fallback rows are built.
     * changeState 5 retries with another attempt only when it is 1.
     */
    static int shotPhase;


    static boolean banksAllowed;

    static boolean combosAllowed;

    /**
     * chainBuffer id picked by the search, or negative if none. changeState 5 sets it and state 6
     * reads it.
     */
    static int roundResult;

    /**
     * Search retries in this turn, 0 to 3. Attempt 1 forces the combination search on, attempt 2
     * forces the bank search on, and any other value uses levelTable columns 12 and 13.
     */
    static byte attempt;

    static boolean hasTarget;

    /**
     * Current state of the changeState machine, advanced once per tick by screens 18 and 19. -1
     * means a shot has been chosen.
     */
    static int transitionStep;

    static Image bufferImage;

    static Image[] images = new Image[19];

    static Image backgroundImage;


    static int screenIndex;


    static int[] eventTypes = new int[3];

    static int[] eventIds = new int[3];

    static int eventWriteCount = 0;

    static int eventReadCount = 0;


    static int playerOneProfile;

    static int playerTwoProfile;

    static int selectedMode;

    static int matchType;

    static int sceneFlag;

    /**
     * Set when changeState 5 has moved the cue ball once to a random spot in mode 1 and restarted
     * the search. The check on it prevents a second move while it stays set.
     */
    static boolean demoRepositioned;

    static int matchSetting;

    static int hudState;

    static boolean jumpShot;

    static boolean placeCueBall;

    static boolean idleFlag;

    /**
     * Meter value 0..16384, advanced in paint by updatePowerMeter while screen 9 runs. drawHeader
     * turns it into an icon frame.
     */
    static int powerMeter;

    static boolean powerRising = true;

    static ZoneCar bgStateA;

    /**
     * Next spriteGrid row for nextRecord, reset by buildStack and resetCounters.
     */
    static int contactCursor;

    static int ruleSet;

    static int targetBall;

    static boolean targetReachable;

    static boolean redraw;

    static boolean cueBallPlaced;

    static boolean manualTurn;

    static boolean endOnMiss;

    static boolean roundOver;

    /**
     * Stage points. addBonus raises it in steps of 10, 25, 50 or 100 per count depending on its
     * size, applyBonus moves it into gameParams[3], and screen 23 subtracts it after a loss in
     * subMode 4.
     */
    static int bonusPoints;


    static boolean comboPot;

    static boolean kissPot;

    static int kissMask;

    /**
     * kissMask marks balls that met another non-cue ball during the shot. chainMask marks balls
     * that touched a category 8 to 64 object or were struck by a ball already marked.
     * applyCollision fills both and tests them when a ball is pocketed.
     */
    static int chainMask;

    static int pottedCount;


    /**
     * Object that screen 22 updates and stepCurrentSprite draws: the cue ball during placement, or
     * a respotted ball.
     */
    static ZoneCar activePanel;

    /**
     * Pairs of [angle from the cue ball, ball index] built by collectTargets and sorted by angle,
     * so cycleTarget can step through the targets around the table.
     */
    static int[][] targetList = new int[15][2];

    static int targetCount;

    static int targetCursor;

    static int opponentIndex;

    static boolean[] playerFlags = new boolean[2];


    static boolean simulating;


    static byte statusByte;


    int frameTick = 0;

    /**
     * Requested screen and phase (0 enter, 1 run, 2 leave). updateState copies them into
     * currentState and currentSubState at the start of each tick, so a change takes effect on the
     * next tick.
     */
    static int currentOp;

    static int menuMode;

    static final int ITEM_FIRST = 6;

    static final int ITEM_FOURTH = 31;

    static final int ITEM_FIFTH = 42;

    static final int ITEM_SIXTH = 54;

    static Image apIcon;

    static int pendingMask;

    static int gameTick;

    /**
     * Rule state per stack depth. buildStack keeps stackDepth at 0, so only slot 0 is used here;
     * it holds the state runRuleState runs next, or -1 once the chain is finished.
     */
    static int[] ruleStates = new int[8];

    static int stackDepth;

    static Image imgMenu;

    static boolean invalidated;

    static int currentPiece;

    /**
     * Kind of match chosen at setup: 0 from selectTables, 1 from initTableSelection, 5 from
     * applyDifficulty. handleAction, screen 3 and drawSkillMenu branch on it.
     */
    static int cursorMode;

    /**
     * Game flavour chosen in the menus: 4 in the stage game (screens 36, 37, 50 and 51), 11 for
     * one screen-37 entry, and 7 and 9 from the main menu. Reserve counting, saving and several
     * screen routes test it.
     */
    static int subMode;

    /**
     * Text id for screen 15, written into wLabels[2]; handleAction branches on it to decide what
     * each button does.
     */
    static int helpLine;

    static boolean hasHint;

    /**
     * Set by applyDifficulty for stages 0 and 1. While true, handleAimInput ignores the '*' key.
     */
    static boolean isVeryEasy;

    static int bonusCounter;

    /**
     * In the tutorial, updateTarget sets it when the predicted cue-ball path reaches the ball
     * named by moveSpeed. processTurn then advances the lesson, and cycleTarget sets it when the
     * chosen target matches.
     */
    static boolean isPaused;

    static int pieceIndex;

    /**
     * Millisecond budget handed to ZoneCar.advance and reloaded with 66 whenever it runs out.
     * runSearch and handleTurn share it.
     */
    static int delayTimer;

    /**
     * Counts snapshot attempts in handleTurn, where it also stops the capture once it reaches 5.
     * saveState adds one more on each snapshot.
     */
    static int retryCount;

    /**
     * Set by startShot from shotPower. handleTurn ends the shot view once camZoom exceeds it.
     */
    static int zoomLimit;

    /**
     * Side the view currently faces. Whenever activePlayer differs, the next run phase pushes
     * screen 24 to scroll over and sets this field first.
     */
    static int currentDir;

    /**
     * Screen opened after a dialog (handleScroll) or after the menu sprite's confirm (screen 22).
     * -1 means just pop back to the caller.
     */
    static int moveType;

    /**
     * Per-side flag set by setupPlayers. checkAutoMove clears it and queues the side's group
     * announcement once.
     */
    static boolean[] keyHeld = new boolean[2];

    /**
     * Taken at class load; waitFrame (in paint) moves it on every frame.
     */
    static long nowMillis = System.currentTimeMillis();

    /**
     * Menu animation counters. logoFrame cycles through half the length of
     * ScreenRenderer.wobbleOffsets, dealRoll through menuXOffsets, and menuSlideX slides to -80
     * when a choice is made. Most menu screens reset all three on entry.
     */
    static byte logoFrame;

    static byte dealRoll;

    static byte menuSlideX;

   static final int NIBBLE_MASK = 15;

   static final int FIVE_BIT_MASK = 31;

   static final int KEY_SELECT = 53;

   static Image spriteImage;

   /**
    * Row of ScreenRenderer.textTable that screen 27 shows. Rows 17 and 16 get a number substituted
    * into their %i.
    */
   static int pendingCommand;

   static boolean isRunning;

   /**
    * Both toggled by toggleOption and saved at once through ScreenRenderer.saveRecords.
    */
   static boolean showGuideLines = true;

   static boolean musicOn;

   /**
    * Milliseconds between the last two paints, at least 66 unless pendingRestart is set. Screen 20
    * counts down by it, and handleResults uses it as the physics step before the break, capped at
    * 132.
    */
   static int frameDelta;

   /**
    * When true, processTurn ignores the aim keys; screen 6 clears it on entry.
    */
   static boolean scrollLocked = false;

    /**
     * Screen and phase in effect for this tick and the paint that follows. updateState, hideNotify
     * and startGame are the writers here.
     */
    static int currentState;

    static int currentSubState;

    static int initialCounter = -19;

    static Image panelImage;

    static Image manImage;

    static int scrollOffset;

    static int tileCount;

    static int[] cellFlags = new int[8];

    static int tableIndex;

    static Image cursorImage;

    static int selectedMessage;

    static int savedValue;

    /**
     * Dialog type taken from dialogCounts when screen 43 opens. Types 1 and 2 first turn the view
     * to side 1 or side 0.
     */
    static int dialogType;

    static int bonusCount;

    static boolean returningToMap;

    static boolean resumePending;

    static boolean storyShown;

    /**
     * Object placed beside the cue ball when screen 14 sets up the second lag; it becomes
     * firstLagBall for rule state 22.
     */
    static ZoneCar partnerSprite;

    static ScreenRenderer gameData;

    static int textColor;

    static int fillColor;

    static ZoneCar[][] spriteSlots = new ZoneCar[75][2];

    /**
     * Progress of tutorial screen 21: 0 opens aiming screen 6, 1 opens shot screen 10, and 3
     * handles the result. The switch has no case 2.
     */
    static int setupPhase;

    static boolean isLocked;

    static boolean roundCleared;

    static boolean isCapturing;

    static boolean isSurvival;

    static boolean movedThisTurn;

    static int rangeMax;

    static int rangeMin;

    static boolean initialized;

    /**
     * frameCount at the moment handleTurn ends the shot view; screen 12 copies it into
     * tableOffsetX after the replay.
     */
    static int endFrame;

    static boolean battleReady = true;

    static boolean phaseStarted;

    static boolean isAfterTutorial;

    static boolean battleRunning;

    /**
     * Milliseconds left on screen 20, reduced by frameDelta on each tick.
     */
    static int niceTimer;

    static boolean niceBonus;

    static String[] infoLines = new String[5];

    static int moveKind;

    static boolean confirmFlag;

    static boolean autoStart = true;

    /**
     * Set when sound is chosen on screen 29. Screen 53 restarts music on resume only when it is
     * set.
     */
    static boolean hasPressedSelect;

	static final int LINE_SPACING = 30;

	// 闪烁相位，0-8循环
	static int blinkPhase;

	static ZoneCar[] activeEntries;

	static Image slotImage;

	static long prevMillis;


	static int frameCount;

	static boolean queueBlocked;

	static int scoreValue;

	static boolean slideActive;

	static int lastAngle;

	static int rowThreshold;


    // little-endian 16-bit value
    static final int readShortLE(byte[] data, int offset) {
        // Each byte is masked with 0xff so its sign does not spread into the upper bits; bytes
        // 0x34 then 0x12 give 0x1234.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }


    // big-endian 32-bit value
    static final int readIntBE(byte[] data, int offset) {
        int value = 0;
        // Big-endian: bytes 00 00 01 00 give 256. Only the first byte can set the sign, so a first
        // byte of 0x80 or more gives a negative result.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 |
                (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }


    static final int randomInt(int bound) {
        // random must already exist, so the constructor has to have run. For a bound above 0 the
        // remainder lies within -(bound-1)..bound-1 and the sign is dropped, so randomInt(10)
        // returns 0..9. A bound of 0 or less skips the remainder and returns the absolute raw
        // value.
        int value = random.nextInt();
        if (bound > 0) {
            value = value % bound;
        }
        return value < 0 ? -value : value;
    }


    public static final int bitCount(int value) {
        int count = 0;
        // Tests the low bit and shifts right until nothing is left; optionsMask 7 gives 3.
        for (; value != 0; value >>= 1) {
            if ((value & 1) != 0) {
                count++;
            }
        }
        return count;
    }


    public static final String formatInt(String template, int value) {
        // Replaces only the first "%i". "Score %i" with 150 becomes "Score 150", and a template
        // without "%i" comes back unchanged.
        int index = template.indexOf("%i");
        if (index < 0) {
            return template;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(template.substring(0, index)).append(String.valueOf(value))
                .append(template.substring(index + 2));
        return sb.toString();
    }


    // table-based fixed-point square root
    public static final int sqrtFixed(int value) {
        // Input and output are both 1<<14 fixed point. The method finds the integer root of the
        // raw value and shifts it left by 7, because the root of x·2^14 is √x·2^7. The input's
        // sign is copied onto the result. Zero returns 1, and Integer.MAX_VALUE returns 1023
        // without the shift.
        int magnitude = Math.abs(value);
        if (magnitude == 0) {
            return 1;
        }
        int root;
        // Each band of magnitudes drops an even number of low bits so the table index stays under
        // 256, then scales the table root back up by half as many bits; for 0x10000..0x3FFFF the
        // index is m >> 10 and the shift is << 1.
        if (magnitude >= 0x10000) {
            if (magnitude >= 0x1000000) {
                if (magnitude >= 0x10000000) {
                    if (magnitude >= 0x40000000) {
                        if (magnitude >= Integer.MAX_VALUE) {
                            return 1023;          // clamp
                        }
                        root = sqrtTable[magnitude >> 24] << 8;
                    } else {
                        root = sqrtTable[magnitude >> 22] << 7;
                    }
                } else if (magnitude >= 0x4000000) {
                    root = sqrtTable[magnitude >> 20] << 6;
                } else {
                    root = sqrtTable[magnitude >> 18] << 5;
                }
            } else if (magnitude >= 0x100000) {
                if (magnitude >= 0x400000) {
                    root = sqrtTable[magnitude >> 16] << 4;
                } else {
                    root = sqrtTable[magnitude >> 14] << 3;
                }
            } else if (magnitude >= 0x40000) {
                root = sqrtTable[magnitude >> 12] << 2;
            } else {
                root = sqrtTable[magnitude >> 10] << 1;
            }

            // one Newton step
            int estimate = (root + 1 + magnitude / root) / 2;
            // The estimate can be one too high, and the test lowers it to the largest integer
            // whose square does not exceed magnitude. With sqrtTable[64] at 128, 65536 (4.0) gives
            // root 256, estimate 256 and result 32768 (2.0).
            int adjust = estimate;
            if (estimate * estimate > magnitude) {
                adjust = estimate - 1;
            }
            int result = adjust << (13 - 6);
            if (value > 0) {
                return result;
            } else {
                return -result;
            }
        } else if (magnitude >= 0x100) {
            if (magnitude >= 0x1000) {
                if (magnitude >= 0x4000) {
                    root = (sqrtTable[magnitude >> 8] >> 0) + 1;
                } else {
                    root = (sqrtTable[magnitude >> 6] >> 1) + 1;
                }
            } else if (magnitude >= 0x400) {
                root = (sqrtTable[magnitude >> 4] >> 2) + 1;
            } else {
                root = (sqrtTable[magnitude >> 2] >> 3) + 1;
            }
            int adjust = root;
            if (root * root > magnitude) {
                adjust = root - 1;
            }
            int result = adjust << (13 - 6);
            if (value > 0) {
                return result;
            } else {
                return -result;
            }
        } else {
            // Below 256 the table is read directly, and >> 4 drops its four fraction bits to leave
            // the integer root.
            int result = (sqrtTable[magnitude] >> 4) << (13 - 6);
            if (value > 0) {
                return result;
            } else {
                return -result;
            }
        }
    }


    public static final int lookupCos(int angle) {
        // Angles use 256 steps per turn after masking, so 0x40 is a quarter turn. The first
        // quadrant reads sinTable backwards (cos a = sin(64 − a)), and the other quadrants reflect
        // and negate it: angle 0 gives sinTable[64], 0x80 gives -sinTable[64] and 0xC0 gives
        // sinTable[0].
        angle &= 0xff;
        if (angle < 0x40) {
            return sinTable[0x40 - angle];
        }

        if (angle < 0x80) {
            return -sinTable[angle - 0x40];
        } else if (angle < 0xc0) {
            return -sinTable[0xc0 - angle];
        } else {
            return sinTable[angle - 0xc0];
        }
    }


    public static final int sinFixed(int angle) {
        // 0x100000 is a quarter turn (64 << 14) in cosFixed's angle format.
        return cosFixed(0x100000 - angle);
    }


    // interpolates between two table entries
    public static final int cosFixed(int angle) {
        // Angles here carry 14 fraction bits under the 256-step count, so one turn is 0x400000.
        // The result is interpolated linearly between neighbouring steps: angle 0x6000 (step 1
        // plus a half) gives the value midway between lookupCos(1) and lookupCos(2).
        int frac = angle & 0x3fff;
        int index = (angle >> 14) & 0xff;
        int a0 = lookupCos(index);
        // At step 255, index + 1 is 256, which lookupCos masks back to 0, so interpolation wraps
        // across the turn.
        int a1 = lookupCos(index + 1);
        return a0 + (int) (((long) frac * (a1 - a0)) >> 14);
    }


    public static final int atanFixed(int x) {
        if (x > 16384) {
            return 64 - atanFixed((int) (((4398046511104L / x) >> 14)));
        }
        if (x < -16384) {
            return 192 - atanFixed((int) (((4398046511104L / x) >> 14)));
        }
        x <<= 2;
        long x2 = ((long) x * x) >> 16;
        // polynomial approximation, result in 256 steps per turn
        return (int) ((((((((((1365L * x2 >> 16) - 5579L) * x2 >> 16) + 11805L) * x2 >> 16) - 21646L) * x2 >> 16)
                + 65527L) * x >> 16 << 8) / 411775L & 0xffL);
    }


    public static final int atan2Fixed(int y, int x) {
        if (x == 0) {
            return (y >= 0 ? 64 : 192);
        }
        if (x < 0) {
            y = (int) ((((long) y << 28) / -x) >> 14);
            return (128 - atanFixed(y)) & 0xff;
        }

        y = (int) ((((long) y << 28) / x) >> 14);
        return atanFixed(y) & 0xff;
    }


    public static final int[] newVec2(int x, int y) {
        return new int[]{x, y};
    }


    public static final int[] copyVec2(int[] v) {
        return new int[]{v[0], v[1]};
    }


    public static final void setVec2(int[] v, int[] src) {
        v[0] = src[0];
        v[1] = src[1];
    }


    public static final void setVec2XY(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }


    public static final int vecLength(int[] v) {

        if (v[0] == 0) {
            return Math.abs(v[1]);
        }
        if (v[1] == 0) {
            return Math.abs(v[0]);
        }

        return sqrtFixed((int) (((long) v[0] * v[0]) >> 14) + (int) (((long) v[1] * v[1]) >> 14));
    }


    public static final int vecLengthSq(int[] v) {
        return (int) ((((long) v[0] * v[0]) >> 14) + (((long) v[1] * v[1]) >> 14));
    }


    public static final void vecNormalize(int[] v) {

        int l = vecLength(v);
        if (l != 0) {
            v[0] = (int) ((((long) v[0] << 28) / l) >> 14);
            v[1] = (int) ((((long) v[1] << 28) / l) >> 14);
        } else {
            v[0] = 0;
            v[1] = 0;
        }
    }


    public static final void vecAdd(int[] v, int[] other) {
        v[0] += other[0];
        v[1] += other[1];
    }


    public static final void vecSub(int[] v, int[] other) {
        v[0] -= other[0];
        v[1] -= other[1];
    }


    public static final void vecScale(int[] v, int scale) {
        v[0] = (int) (((long) v[0] * scale) >> 14);
        v[1] = (int) (((long) v[1] * scale) >> 14);
    }


    public static final void vecDivide(int[] v, int divisor) {
        v[0] = (int) ((((long) v[0] << 28) / divisor) >> 14);
        v[1] = (int) ((((long) v[1] << 28) / divisor) >> 14);
    }


    public static final int vecDot(int[] v, int[] other) {
        return (int) (((long) v[0] * other[0]) >> 14) + (int) (((long) v[1] * other[1]) >> 14);
    }


    public static final void vecRotate90(int[] v) {
        int tmp = v[0];
        v[0] = -v[1];
        v[1] = tmp;
    }


    public static final void vecRotate(int[] v, int angle) {
        // angle uses cosFixed's format of 0x400000 per turn.
        int cos = cosFixed(angle);
        int sin = sinFixed(angle);
        int t = v[0];

        v[0] = (int) (((long) t * cos) >> 14) - (int) (((long) v[1] * sin) >> 14);
        v[1] = (int) (((long) t * sin) >> 14) + (int) (((long) v[1] * cos) >> 14);
    }


    // builds the object list of a level; the data is stored column by column
    public static final void loadTrack(int resourceId) {
        byte[] data = ScreenRenderer.readResourceBytes(2, resourceId);
        ZoneCar previous = null;
        int[] segmentStart = null;
        byte[] extra = null;
        int index = 0;
        index++;
        int count = data[0] & 0xff;
        // extra bytes follow the seven columns
        int extraOffset = 1 + count * 7;
        for (int n = 0; n < count; n++) {
            int variant = data[index + count * 1] & 0xf;
            byte type = data[index + (count << 1)];
            int x = data[index + count * 3] & 0xff | (data[index + (count << 2)] & 0xff) << 8;
            int y = data[index + count * 5] & 0xff | (data[index + count * 6] & 0xff) << 8;
            int extraLength = data[index + count * 0] & 0xff;
            if (extraLength > 0) {
                extra = new byte[extraLength];
                for (int e = 0; e < extraLength; e++) {
                    extra[e] = data[extraOffset++];
                }
            }
            index++;
            AnimatedSprite sprite = null;
            if (type != 25 && type != 26) {
                sprite = new AnimatedSprite(spriteIdFor(type), 3, 3 + type);
                sprite.variant = variant;
            }
            ZoneCar car = null;
            // Types 0..15 are stored in balls by type, so each type should appear at most once or
            // the later one replaces the earlier.
            if (type >= 0 && type <= 15) {
                car = new ZoneCar(1, null);
                car.setPosition(x << 14, -y << 14);
                setVec2XY(car.rangeMin, x << 14, -y << 14);
                balls[type] = car;
            } else if (type == 25) {
                byte offsetX = extra[0];
                byte offsetY = extra[1];
                byte unit = extra[2];
                car = new ZoneCar(2, null);
                car.setPosition(x << 14, -y << 14);
                setVec2XY(car.rangeMin, x + offsetX << 14, -(y + offsetY) << 14);
                pockets[unit] = car;
            } else if (type == 26) {
                if (segmentStart != null) {
                    car = new ZoneCar(8, null);
                    setVec2(car.rangeMin, segmentStart);
                    setVec2XY(car.rangeMax, x << 14, -y << 14);
                    if (segmentCount++ % 4 == 0) {
                        ZoneCar.fixedObstacles[18 + altSegmentCount++] = car;
                    } else {
                        ZoneCar.fixedObstacles[segmentIndex++] = car;
                    }
                    setVec2(car.velocity, car.rangeMax);
                    vecSub(car.velocity, segmentStart);
                    vecNormalize(car.velocity);
                    setVec2(car.extent, car.velocity);
                    vecRotate90(car.extent);
                }
                if ((extra[0] & 2) == 0) {
                    car = new ZoneCar(16, null);
                    car.setPosition(x << 14, -y << 14);
                    ZoneCar.edges[nodeCount++] = car;
                }
                if ((extra[0] & 1) != 0) {
                    segmentStart = null;
                } else {
                    segmentStart = newVec2(x << 14, -y << 14);
                }
                car.type = type;
            }
            car.controller = sprite;
            car.type = type;
            car.update();
            if (previous == null) {
                spriteHead = car;
                previous = spriteHead;
                car.parent = null;
            } else {
                previous.parent = car;
                car.parent = null;
                previous = car;
            }
            switch (type) {
                case 0:
                    cueBall = car;
                    break;
                case 8:
                    eightBall = car;
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Animation chunk of resource 0 for an object type. Only balls (0..15) have sprites, and they
     * all share chunk 0, as in restoreLevel.
     */
    static final int spriteIdFor(byte type) {
        return 0;
    }


    // hides every object, then shows and places the balls listed in the resource

    public static final void reloadBalls(int resourceId) {
        // Every object is hidden and disabled first, so only the balls listed below end up
        // visible.
        for (ZoneCar car = spriteHead; car != null; car = car.parent) {
            car.targeted = true;
            car.arrived = true;
        }
        int index = 0;
        index++;
        byte[] data = ScreenRenderer.readResourceBytes(2, resourceId);
        int count = data[0] & 0xff;
        for (int n = 0; n < count; n++) {
            byte type = data[index + (count << 1)];
            int x = data[index + count * 3] & 0xff | (data[index + (count << 2)] & 0xff) << 8;
            int y = data[index + count * 5] & 0xff | (data[index + count * 6] & 0xff) << 8;
            index++;
            ZoneCar cell = balls[type];
            cell.type = type;
            cell.arrived = false;
            cell.level = 3;
            cell.controller = new AnimatedSprite(spriteIdFor(type), 3, 3 + type);
            cell.setPosition(x << 14, -y << 14);
            setVec2XY(cell.rangeMin, x << 14, -y << 14);
            cell.targeted = false;
            cell.update();
        }
    }


    public static final boolean isActiveBall(ZoneCar car) {
        // The type-0 cell (cueBall) never counts as active.
        return car.category == 1 && !car.targeted && car != cueBall;
    }


    // marks balls that have left the playing area
    public static final boolean checkEscapedBalls() {
        boolean escaped = false;
        // Every entry of balls 0..15 must be set, since each one is read here.
        for (int i = 15; i >= 0; i--) {
            ZoneCar cell = balls[i];
            if ((escapedMask >> i & 1) == 0 && cell.target == null && (cell.posX + 36864 < 147456
                    || cell.posX - 36864 > 1064960 || -cell.posY + 36864 < 147456 || -cell.posY - 36864 > 1933312)) {
                if (i == 0) {
                    playerEscaped = true;
                    playerInBounds = false;
                    if ((gameFlags & 0x1000) != 0) {
                        continue;
                    }
                }
                escapedMask |= 1 << i;
                escapeChanged = true;
                escaped = true;
            }
        }
        return escaped;
    }


  public static final void updateTurn() {

    final int prevPlayer = activePlayer;
    shotsLeft--;
    if ((shotFlags & 1) == 0) {
      if (demoMode && checkEscapedBalls()) {
        shotFlags |= (1 << 1) | (1 << 9) | (1 << 14);
        outcomeMessageId = 31;
      }
    }
    if ((shotFlags & (1 << 14)) != 0 && mode == 2) {
      canJump = true;
      isMenuOpen = false;
      if (++hitCounts[prevPlayer] == 3) {
        outcomeMessageId = 32;
        followUpMessageId = 38;
        shotFlags |= (1 << 3) | (1 << 9) | (1 << 10);
        shotFlags |= (1 << 9);
        shotFlags |= (1 << 10);
      } else if ((shotFlags & (1 << 6)) == 0) {
        outcomeMessageId = 31;
        shotFlags |= (1 << 9);
      }
    } else {
      hitCounts[prevPlayer] = 0;
    }
    if ((shotFlags & (1 << 16)) != 0) {
      canRestart = false;
    }
    if ((shotFlags & (1 << 3)) != 0) {
      aimDir = 2;
    }
    if ((shotFlags & (1 << 4)) != 0) {
      aimDir = 3;
    }
    if ((shotFlags & (1 << 5)) != 0) {
      aimDir = 1;
    }
    if ((shotFlags & 1) != 0 || (!isSinglePlayer && ((shotFlags & (1 << 16)) != 0))) {
      isSinglePlayer = false;
      if (mode == 1) {
        isActive = true;
      }
      canJump = true;
      isMenuOpen = false;
      busy = true;
      // Keep the player sprite's position while the board is rebuilt
      int[] v = ZoneCar.vecStack[++ZoneCar.stackDepth];
      v[0] = cueBall.posX;
      v[1] = cueBall.posY;
      if (mode == 0) {
        reloadBalls(0);
        resetBallMasks();
      } else if (mode == 1) {
        reloadBalls(0);
        initSprites();
      } else if (mode == 2) {
        reloadBalls(1);
        resetBallMasks();
      }
      jitterBallPositions();
      randomizeBallSequences();
      cueBall.setPosition(v[0], v[1]);
      ZoneCar.stackDepth--;
    }
    if ((shotFlags & (1 << 6)) != 0 || (shotFlags & (1 << 14)) != 0) {
      if (mode == 1) {
        isActive = true;
      }
      canJump = true;
      isMenuOpen = false;
      if ((shotFlags & (1 << 12)) != 0) {
        extraTurn = true;
      }
      if ((shotFlags & (1 << 6)) != 0) {
        extraTurn = true;
      }
    }
    if ((shotFlags & (1 << 7)) != 0) {
      int first;
      int second;
      if ((shotFlags & (1 << 8)) != 0) {
        first = 1 - activePlayer;
        second = activePlayer;
      } else {
        first = activePlayer;
        second = 1 - activePlayer;
      }
      setupPlayers(first, second);
    }
    if (demoMode && isSinglePlayer) {
      if (mode == 0 || mode == 1) {
        boolean ownGroupCleared = true, otherGroupCleared = true;
        ZoneCar ball = spriteHead;
        while (ball != null) {
          if (ball.category == 1 && !ball.targeted) {
            // ballMasks holds four ints per player, indexed (player << 2) + slot. Each flag stays
            // true only if no untargeted category-1 sprite has its type bit set in that player's
            // slot 0.
            if ((ballMasks[(activePlayer << 2) + 0] & 1 << ball.type) != 0) {
              ownGroupCleared = false;
            }
            if ((ballMasks[(1 - activePlayer << 2) + 0] & 1 << ball.type) != 0) {
              otherGroupCleared = false;
            }
          }
          ball = ball.parent;
        }
        if (ownGroupCleared && ((shotFlags & (1 << 3)) == 0 && (shotFlags & (1 << 4)) == 0)) {
          hintPending[activePlayer] = true;
          ballMasks[(activePlayer << 2) + 1] = 256;
          ballMasks[(activePlayer << 2) + 0] = 256;
          playerStyles[activePlayer] = 8;
        }

        if (otherGroupCleared && ((shotFlags & (1 << 4)) == 0 && (shotFlags & (1 << 3)) == 0)) {
          hintPending[1 - activePlayer] = true;
          ballMasks[(1 - activePlayer << 2) + 1] = 256;
          ballMasks[(1 - activePlayer << 2) + 0] = 256;
          playerStyles[1 - activePlayer] = 8;
        }
      }
    }
    // With bit 1 set, shotsLeft must reach 0 before the turn passes. Reloading it with 2 makes the
    // next flagged call only count down to 1.
    if ((shotFlags & (1 << 1)) != 0) {
      streak = 0;
      if (shotsLeft <= 0) {
        toggleTurn();
        if (mode == 1 && demoMode && (shotFlags & (1 << 18)) != 0) {
          shotsLeft = 2;
        } else
          shotsLeft = 1;
      }
    } else {
      streak++;
      if (shotsLeft <= 0)
        shotsLeft = 1;
    }
    if ((shotFlags & (1 << 11)) != 0) {
      demoMode = false;
    } else {
      demoMode = true;
    }
    if ((shotFlags & (1 << 17)) != 0) {
      if (mode == 2) {
        dealing = true;
        final byte prevPopupId = popupId;
        popupId = lowestBallOnTable();
        playerStyles[activePlayer] = popupId;
        playerStyles[1 - activePlayer] = popupId;
        if (isSinglePlayer) {
          if (prevPopupId != popupId || popupId == 1) {
            ballMasks[(activePlayer << 2) + 1] = 1 << popupId;
            ballMasks[(1 - activePlayer << 2) + 1] = 1 << popupId;
          }
        } else {
          if (prevPopupId != popupId || popupId == 1) {
            ballMasks[(activePlayer << 2) + 1] = 1 << popupId;
            ballMasks[(1 - activePlayer << 2) + 1] = 1 << popupId;
          }
        }
      }
    }

    if (choiceCounts[prevPlayer] == -1) {
      if (mode == 2 || (shotFlags & (1 << 13)) != 0) {
        if ((shotFlags & (1 << 1)) == 0) {
          if (hitCounter > 0) {
            if (isSinglePlayer) {
              if ((shotFlags & (1 << 4)) == 0) {
                if (playKind != 1 && playKind != 21) {
                  int bonusCount = 0;
                  comboBonusKind = -1;
                  int labelCount = 0;
                  // For example, hitCounter 3 adds 2 to counters[0][3], adds 1000 to
                  // counters[1][3], and adds 2 to bonusCount.
                  if (hitCounter > 1) {
                    counters[0][3] += hitCounter - 1;
                    counters[1][3] += (hitCounter - 1) * 500;
                    bonusCount += hitCounter - 1;
                    labelCount++;
                    labels[0] = ScreenRenderer.textTable[7][89] + " X" + hitCounter;
                    isPending = true;
                  }
                  if (streak > 1) {
                    if (streak == 2) {
                      counters[0][2] += 2;
                      counters[1][2] += 200;
                    } else {
                      counters[0][2]++;
                      counters[1][2] += 100;
                    }
                    bonusCount += streak - 1;
                    labels[labelCount++] = ScreenRenderer.textTable[7][88] + " x" + streak;
                    isPending = true;
                  }
                  if (comboPot) {
                    counters[0][0]++;
                    counters[1][0] += 100;
                    bonusCount++;
                    labels[labelCount++] = ScreenRenderer.textTable[7][86] + "!";
                    isPending = true;
                  }
                  if (kissPot) {
                    counters[0][1]++;
                    counters[1][1] += 200;
                    bonusCount += 2;
                    // labelCount is at most 3 here, within the five labels.
                    labels[labelCount] = ScreenRenderer.textTable[7][87] + "!";
                    isPending = true;
                  }
                  switch (bonusCount) {
                    case 0:
                      break;
                    default:
                      comboBonusKind = 0;
                      break;
                  }
                  // Cleared so that labels alone never leave a popup pending. Only a nonzero bonusCount
                  // re-arms it with a fresh timer.
                  isPending = false;
                  if (comboBonusKind != -1) {
                    isPending = true;
                    popupTimer = 0;
                    popupShown = false;
                  }
                }
              }
            }
          }
        }
      }
    }
    resetCounters();
    if ((shotFlags & (1 << 15)) == 0 && (shotFlags & 1) == 0
        && (isSinglePlayer || (((shotFlags & (1 << 18)) == 0)))) {
      if (!isSinglePlayer) {
        if (demoMode) {
          if (mode == 2) {
            awaitingPlay = true;
          }
        }
      }
      if (!isSinglePlayer) {
        if (demoMode) {
          if (mode == 1) {
            firstTurnDone = true;
          }
        }
      }
      isSinglePlayer = true;
      if (mode == 0 || mode == 2) {
        isActive = false;
      }
      if (awaitingReset) {
        if (mode == 2) {
          awaitingReset = false;
          awaitingPlay = false;
          if ((shotFlags & (1 << 6)) != 0) {
            gameOver2 = false;
          } else
            gameOver2 = true;
        }
      }
    } else {
      isSinglePlayer = false;
      if (mode == 1) {
        isActive = true;
      }
      canJump = true;
      isMenuOpen = false;
    }
    // Queued last, so these use outcomeMessageId and followUpMessageId as left by all the branches above.
    if ((shotFlags & (1 << 9)) != 0) {
      enqueueEvent(outcomeMessageId, 0);
    }
    if ((shotFlags & (1 << 10)) != 0) {
      enqueueEvent(followUpMessageId, 0);
    }
  }


  // In mode 1 counts balls not above the third pocket, otherwise counts set bits of cushionHitMask
  public static final int countActiveBalls() {
    int count = 0;
    // The loop runs to 16 inclusive, so bit 16 of cushionHitMask also counts. The i < 16 test keeps
    // the balls index in range in mode 1.
    for (int i = 0; i <= 16; i++) {
      if ((cushionHitMask >> i & 1) != 0 && mode != 1) {
        count++;
      } else if (i < 16 && mode == 1 && balls[i].posY <= pockets[2].posY) {
        count++;
      }
    }
    return count;
  }


  public static final void requestRestart() {
    shotFlags |= 1;
    shotFlags |= (1 << 9);
    outcomeMessageId = 30;
    if (mode != 1) {
      shotFlags |= (1 << 10);
      followUpMessageId = 37;
      shotFlags |= (1 << 1);
    }
    enterRuleState(-1);
  }


  public static final void requestFoul() {
    if (mode == 1 && canRestart) {
      // With shotsLeft at 2 the next updateTurn would only reach 1 and not pass the turn; dropping
      // it to 1 here lets that call reach 0 and pass.
      if (shotsLeft == 2) {
        shotsLeft--;
      }
      shotFlags |= 0x50242;
      outcomeMessageId = 31;
    }
  }


	/**
	 * Runs one step of the input state machine. action selects the state; value 1 processes the
	 * current input and value 0 runs that state's reset. Any other value does nothing. Each call
	 * reaches enterRuleState at most once.
	 */
	public static final void runRuleState(int action, int value)
	{
		switch (action)
		{
			case 0:
				if (value == 1)
				{
					switch (playKind)
					{
						case 1:
							enterRuleState(22);
							return;
						case 2:
							// Modes 0 and 1 choose the same way: 1 outside pvp mode, otherwise 6
							// with multiPlayer and 11 without it.
							switch (mode)
							{
								case 0:
									if (!isSinglePlayer)
									{
										enterRuleState(1);
										return;
									}
									if (multiPlayer)
									{
										enterRuleState(6);
										return;
									}
									enterRuleState(11);
									return;
								case 1:
									if (!isSinglePlayer)
									{
										enterRuleState(1);
										return;
									}
									if (multiPlayer)
									{
										enterRuleState(6);
										return;
									}
									enterRuleState(11);
									return;
								case 2:
									enterRuleState(23);
									return;
								default:
									enterRuleState(22);
									return;
							}
						case 21:
							enterRuleState(21);
							return;
						default:
							break;
					}
				}
				if (value == 0)
				{
					shotFlags = 0;
				}
				return;

			case 1:
				if (value == 1)
				{
					if (mode == 1 && canRestart)
					{
						// shotsLeft is decremented only when it is 2, so these repeated
						// checks move it from 2 to 1 and never below 1.
						if (shotsLeft == 2)
						{
							shotsLeft--;
						}
						shotFlags |= 0x50602;
						outcomeMessageId = 31;
						followUpMessageId = 35;
					}

					// With no collision items, the state only sets shotFlags bits and pushes
					// -1. The contact checks below run only when currentContact is set.
					if (currentContact == null)
					{
						int activeCells = countActiveBalls();
						if (mode == 1)
						{
							if (activeCells < 2)
							{
								if (firstHitDone)
									shotFlags |= 1;
								else
									shotFlags |= 0x8000;
								shotFlags |= 0x40600;
								outcomeMessageId = 29;
								followUpMessageId = 35;
								if (shotsLeft == 2)
								{
									shotsLeft--;
								}
							}
						}
						else if (activeCells < 4)
						{
							if (firstHitDone)
								shotFlags |= 1;
							else
								shotFlags |= 0x8000;
							shotFlags |= 0x600;
							outcomeMessageId = 29;
							followUpMessageId = 35;
						}
						shotFlags |= 2;
						enterRuleState(-1);
						return;
					}

					if ((contactCategory & 0x078) != 0)
					{
						if (mode == 1)
						{
							// In mode 1 every cushion contact appends a one bit, so three contacts
							// leave 0b111 whichever balls made them. Other modes set the bit
							// for the current ball instead. Java uses only the low five bits of a
							// shift count, so ball numbers 32 and up would wrap onto bits 0-31.
							cushionHitMask <<= 1;
							cushionHitMask |= 1;
						}
						else
							cushionHitMask |= (1 << contactFirstType);
					}

					if (contactCategory == 0x002)
					{
						if (contactFirstType == 0)
						{
							if (shotsLeft == 2)
							{
								shotsLeft--;
							}
							enterRuleState(3);
							return;
						}
						if (mode != 2 && contactFirstType == 8)
						{
							requestRestart();
							return;
						}
						cushionHitMask |= 0xfffff;
						enterRuleState(2);
						return;
					}
					if (contactCategory == 0x080)
					{
						if (shotsLeft == 2)
						{
							shotsLeft--;
						}
						enterRuleState(4);
						return;
					}
					if (contactCategory == 0x001)
					{
						if (mode == 2)
						{
							if (!firstHitDone)
							{
								firstHitDone = true;
								firstHitBall = contactFirstType;
								// When the first ball is the cue ball (0), the other ball is taken.
								if (firstHitBall == 0)
									firstHitBall = contactSecondType;
								wrongFirstHit = (firstHitBall == popupId);
							}
						}
						else
						{
							firstHitDone = true;
						}
					}
				}

				if (value == 0)
				{
					shotFlags |= 0x2000;
					firstHitDone = false;
					cushionHitMask = 0;
				}
				return;

			case 2:
				if (value == 1)
				{
					if (currentContact == null)
					{
						if (countActiveBalls() < 4 && mode != 1)
						{
							shotFlags |= 0x603;
							outcomeMessageId = 29;
							followUpMessageId = 35;
						}
						else if (mode == 2)
						{
							shotFlags |= 0x20000;
						}
						enterRuleState(-1);
						return;
					}

					if ((contactCategory & 0x078) != 0)
					{
						if (mode == 1)
						{
							cushionHitMask <<= 1;
							cushionHitMask |= 1;
						}
						else
							cushionHitMask |= (1 << contactFirstType);
					}

					if (contactCategory == 0x002)
					{
						if (contactFirstType == 0)
						{
							if (shotsLeft == 2)
							{
								shotsLeft--;
							}
							enterRuleState(3);
							return;
						}
						if (mode != 2 && contactFirstType == 8)
						{
							requestRestart();
							return;
						}
						cushionHitMask |= 0xfffff;
					}
				}
				return;

			case 3:
				if (value == 1)
				{
					if (currentContact == null)
					{
						int activeCells = countActiveBalls();
						if (mode == 1)
						{
							if (activeCells < 2)
							{
								shotFlags |= 0x40643;
								outcomeMessageId = 29;
								followUpMessageId = 35;
							}
							else
							{
								shotFlags |= 0x42;
							}
						}
						else if (activeCells < 4)
						{
							outcomeMessageId = 29;
							followUpMessageId = 35;
							shotFlags |= 0x643;
						}
						else
						{
							shotFlags |= 0x42;
						}
						enterRuleState(-1);
						return;
					}

					if ((contactCategory & 0x078) != 0)
					{
						if (mode == 1)
						{
							cushionHitMask <<= 1;
							cushionHitMask |= 1;
						}
						else
							cushionHitMask |= (1 << contactFirstType);
					}

					if (contactCategory == 0x002)
					{
						if (contactFirstType == 8)
						{
							requestRestart();
							return;
						}
						if (contactFirstType != 0)
						{
							cushionHitMask |= 0xfffff;
						}
					}
				}
				return;

			case 4:
				if (value == 1)
				{
					if (currentContact == null)
					{
						shotFlags |= 0x1643;
						outcomeMessageId = 28;
						followUpMessageId = 33;
						enterRuleState(-1);
						return;
					}
					if (contactCategory == 0x002 && contactFirstType == 8)
					{
						requestRestart();
					}
				}
				return;

			case 6:
				if (value == 1)
				{
					requestFoul();
					if (currentContact == null)
					{
						if (mode == 1 && (shotFlags & 0x00040000) != 0)
						{
							shotFlags |= 0x44000;
						}
						if (cushionHitMask == 0 && shotsLeft == 1)
						{
							shotFlags |= 0x44200;
							outcomeMessageId = 31;
						}
						shotFlags |= 2;
						enterRuleState(-1);
						return;
					}

					if ((contactCategory & 0x078) != 0)
					{
						cushionHitMask |= (1 << contactFirstType);
					}

					if (contactCategory == 0x002)
					{
						if (contactFirstType == 0)
						{
							if (shotsLeft == 2)
							{
								shotsLeft--;
							}
							enterRuleState(8);
							return;
						}
						if (contactFirstType == 8)
						{
							shotFlags |= 0x10;
							enterRuleState(-1);
							return;
						}
						if (mode == 0)
						{
							// Shift binds tighter than &, so this reads (1 << contactFirstType)
							// & 0xfe00. It is true only for balls 9 through 15.
							if ((1 << contactFirstType & 0xfe00) != 0)
							{
								shotFlags |= 0x100;
							}
						}
						else if ((1 << contactFirstType & 0xfe00) != 0)
						{
							shotFlags |= 0x100;
						}
						shotFlags |= 0x80;
						enterRuleState(7);
						return;
					}
					if (contactCategory == 0x080 && contactFirstType == 0)
					{
						if (shotsLeft == 2)
						{
							shotsLeft--;
						}
						enterRuleState(9);
						return;
					}
					if (contactCategory == 0x001)
					{
						// && binds tighter than ||, so this holds when the first ball is 0 and
						// the second 8, or when the first is 8 and the second 0.
						if (contactFirstType == 0 && contactSecondType == 8 || contactFirstType == 8 && contactSecondType == 0)
						{
							if (!firstHitDone)
							{
								firstHitDone = true;
								if (mode == 0 || mode == 1)
								{
									wrongFirstHit = true;
									shotFlags |= 0x4000;
									enterRuleState(7);
									return;
								}
							}
						}
						else if (!firstHitDone)
						{
							cushionHitMask = 0;
							firstHitDone = true;
							firstHitBall = contactFirstType;
							if (firstHitBall == 0)
								firstHitBall = contactSecondType;
						}
					}
				}
				if (value == 0)
				{
					cushionHitMask = 0;
					shotFlags |= 0x2000;
					firstHitDone = false;
					// Each player owns four ints of ballMasks, starting at activePlayer *
					// 4. With 8 entries only players 0 and 1 fit, and player 1 resets index 4.
					// 65278 is 0xFEFE, which leaves bits 0 and 8 clear.
					ballMasks[(activePlayer << 2) + 0] = 65278;
				}
				return;

			case 7:
				if (value == 1)
				{
					requestFoul();
					if (currentContact == null)
					{
						if (wrongFirstHit && shotsLeft == 1)
						{
							shotFlags &= ~0x80;
							shotFlags |= 0x44202;
							outcomeMessageId = 31;
						}
						enterRuleState(-1);
						return;
					}

					if (contactCategory == 0x002)
					{
						if (contactFirstType == 0)
						{
							shotFlags &= ~0x80;
							shotFlags |= 2;
							if (shotsLeft == 2)
							{
								shotsLeft--;
							}
							enterRuleState(8);
							return;
						}
						if (contactFirstType == 8)
						{
							shotFlags |= 0x10;
							enterRuleState(-1);
						}
					}
				}
				return;

			case 8:
				if (value == 1)
				{
					if (currentContact == null)
					{
						shotFlags |= 0x40042;
						enterRuleState(-1);
						return;
					}

					if (contactCategory == 0x002 && contactFirstType == 8)
					{
						shotFlags |= 0x10;
						enterRuleState(-1);
					}
				}
				return;

			case 9:
				if (value == 1)
				{
					if (currentContact == null)
					{
						shotFlags |= 0x41642;
						outcomeMessageId = 28;
						followUpMessageId = 33;
						enterRuleState(-1);
						return;
					}

					if (contactCategory == 0x002 && contactFirstType == 8)
					{
						shotFlags |= 0x10;
						enterRuleState(-1);
					}
				}
				return;

			case 11:
				if (value == 1)
				{
					requestFoul();
					if (currentContact == null)
					{
						if (mode == 1 && (shotFlags & 0x00040000) != 0)
						{
							shotFlags |= 0x44000;
						}
						if (shotsLeft == 1 && (!firstHitDone || (cushionHitMask == 0 && valueSetMask == 0)))
						{
							shotFlags |= 0x44200;
							outcomeMessageId = 31;
						}
						shotFlags |= 2;
						enterRuleState(-1);
						return;
					}

					if ((contactCategory & 0x078) != 0)
					{
						cushionHitMask |= (1 << contactFirstType);
					}

					if (contactCategory == 0x002)
					{
						// The ball's bit is recorded before the ball is tested, so balls 0 and
						// 8 also leave their bit set until the value 0 reset.
						valueSetMask |= (1 << contactFirstType);
						if (contactFirstType == 0)
						{
							if (shotsLeft == 2)
							{
								shotsLeft--;
							}
							enterRuleState(14);
							return;
						}
						if (contactFirstType == 8)
						{
							enterRuleState(13);
							return;
						}
						if ((ballMasks[(activePlayer << 2) + 0] & (1 << contactFirstType)) != 0)
						{
							shotFlags |= 0x2000;
							enterRuleState(12);
							return;
						}
						enterRuleState(17);
						return;
					}
					if (contactCategory == 0x080 && contactFirstType == 0)
					{
						if (shotsLeft == 2)
						{
							shotsLeft--;
						}
						enterRuleState(15);
						return;
					}
					if (contactCategory == 0x001 && !firstHitDone)
					{
						cushionHitMask = 0;
						firstHitDone = true;
						firstHitBall = contactFirstType;
						if (firstHitBall == 0)
							firstHitBall = contactSecondType;
						wrongFirstHit = (ballMasks[(activePlayer << 2) + 1] & (1 << firstHitBall)) == 0;
						if (wrongFirstHit && (shotsLeft == 1 || mode == 0))
						{
							shotFlags |= 0x44200;
							outcomeMessageId = 31;
							shotFlags |= 2;
						}
					}
				}
				if (value == 0)
				{
					cushionHitMask = 0;
					valueSetMask = 0;
					firstHitDone = false;
				}
				return;

			case 12:
				if (value == 1)
				{
					requestFoul();
					if (currentContact == null)
					{
						if (wrongFirstHit)
						{
							if (shotsLeft == 1)
							{
								shotFlags |= 0x44200;
								outcomeMessageId = 31;
							}
							shotFlags |= 2;
						}
						enterRuleState(-1);
						return;
					}

					if ((contactCategory & 0x078) != 0)
					{
						cushionHitMask |= (1 << contactFirstType);
					}

					if (contactCategory == 0x002)
					{
						valueSetMask |= (1 << contactFirstType);
						if (contactFirstType == 0)
						{
							if (shotsLeft == 2)
							{
								shotsLeft--;
							}
							enterRuleState(14);
							return;
						}
						if (contactFirstType == 8)
						{
							shotFlags |= 0x10;
							enterRuleState(-1);
						}
					}
				}
				return;

			case 13:
				if (value == 1)
				{
					if (currentContact == null)
					{
						// look for another ball on the table that the player may still pot
						for (ZoneCar ball = spriteHead; ball != null; ball = ball.parent)
						{
							// The loop walks the list linked through parent. It stops at the first
							// ball that is on the table, is not secondLagBall, and either has
							// its type bit set in the player's first ballMasks word or is
							// allowed by wrongFirstHit.
							if (isActiveBall(ball) && ball != secondLagBall
								&& ((ballMasks[(activePlayer << 2) + 0] & (1 << ball.type)) != 0 || wrongFirstHit))
							{
								shotFlags |= 0x10;
								enterRuleState(-1);
								return;
							}
						}
						// This is reached only when no ball in the list qualifies.
						shotFlags |= 8;
						enterRuleState(-1);
						return;
					}

					if (contactCategory == 0x002 && contactFirstType == 0)
					{
						shotFlags |= 0x10;
						enterRuleState(-1);
						return;
					}
				}
				if (value == 0)
				{
					// This is an assignment, not an OR, so every other shotFlags flag is
					// dropped and only 0x2000 remains.
					shotFlags = 0x2000;
				}
				return;

			case 14:
				if (value == 1)
				{
					if (currentContact == null)
					{
						shotFlags |= 0x40042;
						enterRuleState(-1);
						return;
					}

					if (contactCategory == 0x002)
					{
						if (contactFirstType == 8)
						{
							shotFlags |= 0x10;
							shotFlags &= ~0x200;
							shotFlags &= ~0x400;
							shotFlags &= ~2;
							enterRuleState(-1);
							return;
						}
						if ((ballMasks[(activePlayer << 2) + 0] & (1 << contactFirstType)) != 0)
						{
							shotFlags |= 0x2000;
						}
					}
				}
				return;

			case 15:
				if (value == 1)
				{
					if (currentContact == null)
					{
						shotFlags |= 0x41642;
						outcomeMessageId = 28;
						followUpMessageId = 33;
						enterRuleState(-1);
						return;
					}

					if (contactCategory == 0x002 && (ballMasks[(activePlayer << 2) + 0] & (1 << contactFirstType)) != 0)
					{
						shotFlags |= 0x2000;
						return;
					}

					if (contactCategory == 0x002 && contactFirstType == 8)
					{
						shotFlags |= 0x10;
						enterRuleState(-1);
					}
				}
				return;

			case 17:
				if (value == 1)
				{
					if (currentContact == null)
					{
						shotFlags |= 2;
						enterRuleState(-1);
						return;
					}

					if ((contactCategory & 0x078) != 0)
					{
						cushionHitMask |= (1 << contactFirstType);
					}

					if (contactCategory == 0x002)
					{
						if (contactFirstType == 0)
						{
							if (shotsLeft == 2)
							{
								shotsLeft--;
							}
							enterRuleState(14);
							return;
						}
						if (contactFirstType == 8)
						{
							if ((ballMasks[(activePlayer << 2) + 0] & (1 << contactFirstType)) != 0)
								shotFlags |= 8;
							else
								shotFlags |= 0x10;
							enterRuleState(-1);
							return;
						}
						shotFlags |= 0x2000;
						if ((ballMasks[(activePlayer << 2) + 0] & (1 << contactFirstType)) != 0 && mode == 1)
						{
							enterRuleState(12);
						}
					}
				}
				return;

			case 21:
				if (value == 1)
				{
					if (currentContact == null)
					{
						// balls[3] must be set before this runs, and so must balls[1] when
						// levelIndex is 1.
						if (balls[3].targeted && (levelIndex != 1 || balls[1].targeted))
						{
							shotFlags |= 8;
						}
						else
						{
							shotFlags |= 0x10;
						}
						enterRuleState(-1);
						return;
					}

					if (levelIndex != 2 && contactCategory == 256)
					{
						shotFlags |= 0x10;
						enterRuleState(-1);
						return;
					}
					// This reads as (choice 1 and ball not 1) or (choice neither 1 nor 2), and
					// the remaining conditions must also hold.
					if ((levelIndex == 1 && contactFirstType != 1 || levelIndex != 2 && levelIndex != 1)
						&& contactCategory == 0x001 && contactFirstType != 3 && !firstHitDone)
					{
						shotFlags |= 0x10;
						enterRuleState(-1);
						return;
					}
					if (levelIndex == 2 && !canRestart)
					{
						canRestart = false;
						shotFlags |= 0x10;
						enterRuleState(-1);
						return;
					}
					if (contactCategory == 0x002 && contactFirstType == 0)
					{
						shotFlags |= 0x10;
						enterRuleState(-1);
						return;
					}
					if (contactCategory == 0x080 && contactFirstType == 0)
					{
						shotFlags |= 0x10;
						enterRuleState(-1);
						return;
					}
					if (contactCategory == 0x001)
					{
						firstHitDone = true;
					}
				}
				if (value == 0)
				{
					wrongFirstHit = false;
					firstHitDone = false;
					shotFlags = 0;
					shotFlags |= 0x2000;
				}
				return;

			case 22:
				if (value == 1)
				{
					if (currentContact == null)
					{
						if (pressCount >= 1 && pressCount < 4)
						{
							if (secondLag)
							{
								shotFlags &= ~0x800;
								// secondLagBall and firstLagBall must both be
								// non-null whenever secondLag is set. Higher, lower and equal
								// rank each pick a different flag set and different cost values.
								if (secondLagBall.posY > firstLagBall.posY)
								{
									shotFlags |= 0x60a;
									outcomeMessageId = 39;
									followUpMessageId = 42;
								}
								else if (secondLagBall.posY < firstLagBall.posY)
								{
									shotFlags |= 0x608;
									outcomeMessageId = 39;
									followUpMessageId = 42;
								}
								else
								{
									shotFlags |= 0xe22;
									outcomeMessageId = 40;
									followUpMessageId = 43;
								}
							}
							else
							{
								shotFlags |= 0x802;
							}
							enterRuleState(-1);
							return;
						}
						shotFlags |= 0x60a;
						outcomeMessageId = 41;
						followUpMessageId = 44;
						shotFlags &= ~0x800;
						enterRuleState(-1);
						return;
					}

					if ((contactCategory & 0x078) != 0 && contactFirstType == 0)
					{
						pressCount++;
					}
				}
				if (value == 0)
				{
					pressCount = 0;
					shotFlags |= 0x2000;
				}
				return;

			case 23:
				if (value == 1)
				{
					if (isSinglePlayer)
					{
						if (currentContact == null)
						{
							if (!awaitingReset)
							{
								shotFlags |= 0x4200;
								outcomeMessageId = 31;
							}
							shotFlags |= 2;
							enterRuleState(-1);
							return;
						}

						if (contactCategory == 0x002 && contactFirstType == 0)
						{
							shotFlags |= 0x40;
							enterRuleState(25);
							return;
						}
						if (contactCategory == 0x080 && contactFirstType == 0)
						{
							outcomeMessageId = 28;
							shotFlags |= 0x1200;
							enterRuleState(25);
							return;
						}
					}
					else
					{
						if (currentContact == null)
						{
							shotFlags |= 0xc202;
							outcomeMessageId = 31;
							enterRuleState(-1);
							return;
						}

						if (contactFirstType == 0 && (contactCategory == 0x002 || contactCategory == 0x080))
						{
							outcomeMessageId = 29;
							shotFlags |= 0x8242;
							enterRuleState(-1);
							return;
						}
					}

					if (contactCategory == 0x001)
					{
						// As in the other states, cue ball 0 falls back to contactSecondType.
						firstHitBall = contactFirstType != 0 ? contactFirstType : contactSecondType;
						if (!awaitingReset && firstHitBall != popupId)
						{
							enterRuleState(25);
							return;
						}
						enterRuleState(24);
						return;
					}
					if (contactCategory == 0x002 && contactFirstType == 9 && awaitingReset)
					{
						pottedMask |= (1 << contactFirstType);
						respotPending = true;
					}
				}
				if (value == 0)
				{
					pottedMask = 0;
				}
				return;

			case 24:
				if (value == 1)
				{
					if (currentContact == null)
					{
						if (pottedMask == 0)
						{
							if (!isSinglePlayer)
							{
								// count the set bits among the first 17 of cushionHitMask
								int count = 0;
								for (int bit = 0; bit <= 16; bit++)
								{
									// Adds bit number "bit" of cushionHitMask to the count, so
									// 0b1011 gives a count of 3.
									count += cushionHitMask >> bit & 1;
								}
								if (count < 4)
								{
									shotFlags |= 0xc202;
									outcomeMessageId = 31;
									enterRuleState(-1);
									return;
								}
								shotFlags &= ~0x4600;
								shotFlags |= 2;
								enterRuleState(-1);
								return;
							}
							if (cushionHitMask == 0 && !awaitingReset)
							{
								shotFlags |= 0x4200;
								outcomeMessageId = 31;
							}
							else
							{
								shotFlags &= ~0x4600;
							}
							shotFlags |= 2;
							enterRuleState(-1);
							return;
						}
						// Bit 9 of pottedMask is tested before the popupId bit,
						// so a mask holding both takes this branch.
						if ((pottedMask >> 9 & 1) != 0)
						{
							if (!awaitingReset)
							{
								shotFlags |= 8;
								shotFlags &= ~2;
							}
							else
							{
								respotPending = true;
							}
						}
						else
						{
							if ((pottedMask >> popupId & 1) != 0)
							{
								shotFlags |= 0x20000;
							}
							pottedMask = 0;
							if (!awaitingReset)
							{
								shotFlags &= ~2;
							}
						}
						shotFlags &= ~0x4600;
						enterRuleState(-1);
						return;
					}

					if (contactCategory == 0x002 && contactFirstType == 0)
					{
						shotFlags |= 0x40;
						enterRuleState(25);
						return;
					}
					if (contactCategory == 0x002 && contactFirstType != 0)
					{
						pottedMask |= (1 << contactFirstType);
					}
					else if ((contactCategory & 0x078) != 0)
					{
						cushionHitMask |= (1 << contactFirstType);
						shotFlags &= ~0x4600;
					}
				}
				if (value == 0)
				{
					cushionHitMask = 0;
					outcomeMessageId = 31;
					shotFlags |= 0x4202;
				}
				return;

			case 25:
				if (value == 1)
				{
					if (currentContact == null)
					{
						if (pottedMask == 0)
						{
							if (!isSinglePlayer)
							{
								shotFlags |= 0x8000;
							}
							shotFlags |= 2;
						}
						else if ((pottedMask >> 9 & 1) != 0)
						{
							respotPending = true;
							shotFlags |= 2;
							shotFlags &= ~0x400;
						}
						else
						{
							if ((pottedMask >> popupId & 1) != 0 || !isSinglePlayer)
							{
								shotFlags |= 0x20000;
							}
							pottedMask = 0;
							shotFlags |= 2;
						}
						enterRuleState(-1);
						return;
					}

					if (contactCategory == 0x002 && contactFirstType != 0)
					{
						pottedMask |= (1 << contactFirstType);
					}
				}
				if (value == 0)
				{
					shotFlags |= 0x4000;
				}
				return;

			default:
				break;
		}
	}


	public static final void initTables()
	{
		int i = 0;
		byte[] data = ScreenRenderer.readResourceBytes(1, 0);
		levelTable = new int[9 * 14];

		for (int a = 0; a < 9; ++a)
		{
			for (int b = 0; b < 14; ++b)
			{
				// fixed-point entries with 14 fractional bits, the percentages scaled down by 100
				if (b <= 6)
				{
					levelTable[a * 14 + b] = (readIntBE(data, i) << 14) / 100;
					i += 4;
				}
				else if (b == 11)
				{
					levelTable[a * 14 + b] = (readIntBE(data, i) << 14) / 100;
					i += 4;
				}
				else if (b <= 10)
				{
					levelTable[a * 14 + b] = (readIntBE(data, i) << 14);
					i += 4;
				}
				else
				{
					levelTable[a * 14 + b] = data[i++] & 0xFF;
				}
			}

		}
		initScores();

	}


	public static final int registerEntry(ZoneCar sprite, int[] pos, int[] direction, int[] result, Object[] previous)
	{
		Object[] row = entries[slotCount];
		row[0] = sprite;

		if (row[1] == null)
		{
			row[1] = new int[2];
		}

		// A null pos is stored as (0, 0), and the same holds for a null direction below.
		if (pos != null)
			setVec2((int[])row[1], pos);
		else setVec2XY((int[])row[1], 0, 0);

		if (row[2] == null)
		{
			row[2] = new int[2];
		}

		if (direction != null)
			setVec2((int[])row[2], direction);
		else setVec2XY((int[])row[2], 0, 0);

		// result and previous are stored as the same array references, not copies.
		row[4] = result;

		row[3] = previous;

		return slotCount++;
	}


	public static final int pushValue(int ret)
	{
		// Values are three ints apart and only the first int of each group is written here. That
		// means 24 ints hold 8 values, so entryCount must stay below 8.
		chainBuffer[entryCount * 3 + 0] = ret;
		return entryCount++;
	}


    public static final int entryScore( Object[] entry ) {

        if( entry[ 4 ] != null ) return ( ( int [] ) entry[ 4 ] )[ 0 ];

        final int result[]              = new int [ 3 + 1 ];
        entry[ 4 ] = result;

        final Object[] prevEntry        = ( Object[] ) entry[ 3 ];
        int cosine;

        // The score is computed from the root forward. Recursion stops at the first entry in the
        // chain whose slot 4 is already filled, and a zero anywhere earlier zeroes every later
        // entry.
        result[ 0 ] = entryScore( prevEntry );

        if( result[ 0 ] == 0 )
        {
            result[ 0 ] = 0;

            return 0;
        }

        final int prevResult[]               = ( int[] ) prevEntry[ 4 ];	// 이전 히트 정보
        final int legDir[]                  = copyVec2( ( int[] ) entry[ 2 ] );
        final ZoneCar prevSprite              = ( ZoneCar ) prevEntry[ 0 ];
        final int prevLegDir[]                  = copyVec2( ( int[] ) prevEntry[ 2 ] );

        result[ 1 ] = vecLength( legDir );
        result[ 2 ] = prevResult[ 2 ];

        {
            vecNormalize( legDir );
            vecNormalize( prevLegDir );

            cosine = 16384;

            if( prevSprite.category == 8 )
            {
                result[ 2 ] = ( int ) ( ( ( ( long ) prevResult[ 2 ] << 28 ) / 8192 ) >> 14 );
            } else if( prevSprite.category == 1 )
            {
                // If the previous leg has no direction, the cosine stays at 1.0 and the factor and
                // score pass through unchanged.
                if( ( prevLegDir[ 0 ] != 0 ) || ( prevLegDir[ 1 ] != 0 ) ) cosine = vecDot( legDir, prevLegDir );

                if( cosine <= 0 )
                {
                    result[ 0 ] = 0;

                    return 0;
                } else
                {
                    // The cosine between this leg and the previous one is in 14-bit fixed point,
                    // where 16384 is 1.0. It divides the factor and scales the score. For
                    // example, a cosine of 8192 doubles the factor and halves the score.
                    result[ 2 ] = ( int ) ( ( ( ( long ) result[ 2 ] << 28 ) / cosine ) >> 14 );
                    result[ 0 ] = ( int ) ( ( ( long ) prevResult[ 0 ] * cosine ) >> 14 );
                }
            }
        }

        result[ 2 ] = ZoneCar.stopDistance( result[ 2 ], result[ 1 ] );

        result[ 1 ] += prevResult[ 1 ];

        if( result[ 2 ] > ( 2 << 14 ) ) result[ 0 ] = 0;

        entry[ 4 ] = result;

        return result[ 0 ];
    }


    /*
     * 스코어를 계산하고, 저장할지 말지를 판정한다.
     * 
     * IN: - ID
     */
    public final static int scoreSlot( int id ) {

    	final Object[]	lastEntry = entries[ chainBuffer[ ( id *= 3 ) + 0 ] ];
		ZoneCar lastSprite = ( ZoneCar ) ( ( Object[] ) lastEntry[ 3 ] )[ 0 ];
		Object[]	it;
		ZoneCar				sprite;

		chainBuffer[ id + 1 ] = entryScore( lastEntry );

		if( chainBuffer[ id + 1 ] == 0 ) {

	    	chainBuffer[ id + 2 ] = 0;

	    	return 0;
		}

		if( chainBuffer[ id + 1 ] < levelTable[ levelIndices[ activePlayer ] * 14 + 6 ] ) {
		    chainBuffer[ id + 2 ] = 0;
		    return 0;
        }

		int		i	= -1;
		boolean	viaCushion = false;

		int		len = 0; // 경로의 길이 합

		for( it = entries[ chainBuffer[ id + 0 ] ], collisionCount = 0; ( it != null ); it = ( Object[] ) it[ 3 ] )
		{
		    sprite = ( ZoneCar ) it[ 0 ];

		    len += vecLength( ( int[] ) it[ 2 ] );

			i++;

		    if( sprite.category == 8 ) viaCushion = true;

	    	if( ( lastSprite != null ) && ( sprite != null ) )
	        {
	    		if( sprite.category != 1 )
	    		{
	    			addCollisionPair( lastSprite, sprite );

	    			sprite = lastSprite;
	    		}
	    		else addCollisionPair( sprite, lastSprite );
	        }

			lastSprite = sprite;
		}

		buildStack();
		
		chainBuffer[ id + 2 ] = 16384;

		{
		    if( ( shotFlags & 1<<3 ) != 0 ) chainBuffer[ id + 2 ] <<= 2;
		    else
		    {
		        if( ( shotFlags & 1<<6 ) != 0 ) chainBuffer[ id + 2 ] >>= 1;

		        if( ( shotFlags & 1<<13 ) == 0 && ( mode != 2 ) ) chainBuffer[ id + 2 ] >>= 1;
		        else if( ( shotFlags & 1<<13 ) == 0 && ( shotFlags & 1<<17 ) == 0 && ( mode == 2 ) ) chainBuffer[ id + 2 ] >>= 1;
		        
		        if( ( shotFlags & 1<<18 ) != 0 ) chainBuffer[ id + 2 ] >>= 1;
		        else if( ( shotFlags & 1<<14 ) != 0 ) chainBuffer[ id + 2 ] >>= 1;

		        if( ( shotFlags & 2 ) != 0 ) chainBuffer[ id + 2 ] >>= 1;
		        if( ( shotFlags & 1<<5 ) != 0 ) chainBuffer[ id + 2 ] >>= 2;
		        else if( ( shotFlags & 1<<4 ) != 0 ) { chainBuffer[ id + 2 ] = 0; return 0; }
		    }
		}
		
		if( viaCushion ) chainBuffer[ id + 1 ] = ( int ) ( ( long ) chainBuffer[ id + 1 ] * ( 1 << 13 ) >> 14 );

		if( len > 0 )
		{ // 경로가 길수록 스코어를 줄인다.
		    chainBuffer[ id + 1 ] = ( int ) ( ( long ) chainBuffer[ id + 1 ] * ( ( 1 << 14 ) - ( ( int ) ( ( ( ( ( long ) len ) << 28 ) / 16777216L ) >> 14 ) ) ) >> 14 );
		}

		// 거치는 항목이 많을수록 스코어를 나눈다.
		if( i > 1 ) chainBuffer[ id + 1 ] = ( int ) ( ( long ) chainBuffer[ id + 1 ] * ( ( int ) ( ( 4398046511104L / ( i - 1 << 14 ) ) >> 14 ) ) >> 14 );

		// 최종 rate 생성
		int rate = chainBuffer[ id + 1 ];

		for( i = 2; i < 3; i++ ) rate = ( int ) ( ( long ) rate * chainBuffer[ id + i ] >> 14 );

		return rate;
    }


    
	public static final void aimAtPath( int id ) {

		final Object[]			entry = entries[ chainBuffer[ ( id *= 3 ) + 0 ] ];
		final int				pathResult[] = ( int[] ) entry[ 4 ];

		if( canJump )
		{
		    final Object[]			prevEntry = ( Object[] ) entry[ 3 ];

			if( prevEntry != null )
			{
			    final ZoneCar sprite = ( ZoneCar ) prevEntry[ 0 ];

				setVec2XY( aimVector,
				 			 sprite.posX - cueBall.posX,
				 			 sprite.posY - cueBall.posY );
			} else setVec2( aimVector, ( int[] ) entry[ 2 ] );
		} else setVec2( aimVector, ( int[] ) entry[ 2 ] );

		{
		    final int			level = levelIndices[ activePlayer ];

			// 레벨에 따라 조준 방향에 무작위 오차를 준다.
			if( levelTable[ level * 14 + 11 ] != 0 )
			{
				final int			range = levelTable[ level * 14 + 11 ];

				vecRotate( aimVector,
				 			 range - ( ( random.nextInt() & 0xFFFFFF ) % ( ( range << 1 ) - 1 ) ) );
			}
		}

		// Slot 2 of the cached result is the factor entryScore produced for this entry.
		shotPower = randomizeScale( pathResult[ 2 ] );
		setVec2XY( aimVector2, 0, 0 );
		isPreview = false;
	}


    /**
     * 자동차 그림자를 현재 속도만큼 옮겨 충돌을 검사한다. 세로 속도가 크면 두 번에 나누어 검사한다.
     *
     * @param car 검사할 자동차 객체
     * @return 검사 결과가 1016 이상이면 `true`, 그게 아니면 `false`
     */
    public static final boolean probeStep( ZoneCar car ) {

    	int hit;

        car.pair.couldJump = 1;

        if( Math.abs( car.pair.velocity[ 1 ] ) > 1769472 )
        {
        	setVec2XY( car.pair.velocity, car.pair.velocity[ 0 ] >> 1, car.pair.velocity[ 1 ] >> 1 );

	        if( ( hit = ZoneCar.findPairs( ZoneCar.shadowList, 8 << 7, false, true, false ) ) >= 1016 )
	        {
	        	car.pair.setPosition( car.pair.posX + car.pair.velocity[ 0 ], car.pair.posY + car.pair.velocity[ 1 ] );

	        	hit = ZoneCar.findPairs( ZoneCar.shadowList, 8 << 7, false, true, false );
				car.pair.setPosition( car.posX, car.posY );
	        }

	        setVec2XY( car.pair.velocity, car.pair.velocity[ 0 ] << 1, car.pair.velocity[ 1 ] << 1 );
    	} else hit = ZoneCar.findPairs( ZoneCar.shadowList, 8 << 7, false, true, false );

		car.pair.couldJump = 0;
		setVec2XY( car.pair.delta, 0, 0 );

		return ( hit >= 1016 );
	}

	

    /*
     * 필드의 네 벽에 한 번 반사되어 목표에 닿는 경로를 찾는다.
     */
   	public static final void planPath( ZoneCar ball, Object save[] ) {
   		
		int newEntry;

		ball.pair.posX = ball.posX;
		ball.pair.posY = ball.posY;
		ball.pair.velocity[ 0 ] = 0;
		ball.pair.velocity[ 1 ] = 0;

		final int[] vec = ( int[] ) save[ 1 ];

		if( ( vec[ 0 ] < 184320 ) || ( vec[ 0 ] > 1028096 ) || ( vec[ 1 ] < -1896448 ) || ( vec[ 1 ] > -184320 ) ) return;

		final int[] c2 = new int[2];

		for( int i = 0; i < 4; i++ )
		{
			if( slotCount >= 58 )
			{
				ball.pair.velocity[ 0 ] = 0;
				ball.pair.velocity[ 1 ] = 0;

				return;
			}

			ball.pair.setPosition( ball.posX, ball.posY );

			// 벽 위의 반사 지점을 c2에 구한다.
			switch( i )
			{
				case 0:
				{
					final int delta = vec[ 1 ] - ball.pair.posY;
					final int near  = 184320 - ball.pair.posX;
					final int total = near + 184320 - vec[ 0 ];

					c2[ 0 ] = 184320;
					c2[ 1 ] = ball.pair.posY + ( int ) ( ( long ) delta * ( int ) ( ( ( long ) near << 28 ) / total >> 14 ) >> 14 );
					break;
				}

				case 1:
				{
					final int delta = vec[ 0 ] - ball.pair.posX;
					final int near  = -184320 - ball.pair.posY;
					final int total = near - 184320 - vec[ 1 ];

					c2[ 0 ] = ball.pair.posX + ( int ) ( ( long ) delta * ( int ) ( ( ( long ) near << 28 ) / total >> 14 ) >> 14 );
					c2[ 1 ] = -184320;
					break;
				}

				case 2:
				{
					final int delta = vec[ 1 ] - ball.pair.posY;
					final int near  = 1028096 - ball.pair.posX;
					final int total = near + 1028096 - vec[ 0 ];

					c2[ 0 ] = 1028096;
					c2[ 1 ] = ball.pair.posY + ( int ) ( ( long ) delta * ( int ) ( ( ( long ) near << 28 ) / total >> 14 ) >> 14 );
					break;
				}

				case 3:
				{
					final int delta = vec[ 0 ] - ball.pair.posX;
					final int near  = -1896448 - ball.pair.posY;
					final int total = near + ( -1896448 - vec[ 1 ] );

					c2[ 0 ] = ball.pair.posX + ( int ) ( ( long ) delta * ( int ) ( ( ( long ) near << 28 ) / total >> 14 ) >> 14 );
					c2[ 1 ] = -1896448;
					break;
				}

				default:
					break;
			}

			if( ( ( i != 0 ) && ( i != 2 ) )
					|| ( c2[ 1 ] <= -393216 ) && ( ( c2[ 1 ] >= -1228800 ) || ( c2[ 1 ] <= -1507328 ) ) && ( c2[ 1 ] >= -2048000 ) )
			{
				if( ( ( i != 1 ) && ( i != 3 ) ) || ( c2[ 0 ] >= 393216 ) && ( c2[ 0 ] <= 1392640 ) )
				{
					if( ( c2[ 0 ] >= 184320 ) && ( c2[ 0 ] <= 1028096 ) && ( c2[ 1 ] >= -1896448 ) && ( c2[ 1 ] <= -184320 ) )
					{
						setVec2XY( ball.pair.velocity, c2[ 0 ] - ball.pair.posX, c2[ 1 ] - ball.pair.posY );

						if( ( c2[ 0 ] > 147456 ) && ( c2[ 0 ] < 1064960 ) && ( c2[ 1 ] > -1933312 ) && ( c2[ 1 ] < -147456 ) && probeStep( ball ) )
						{
							ball.pair.setPosition( c2[ 0 ], c2[ 1 ] );
							setVec2XY( ball.pair.velocity, vec[ 0 ] - c2[ 0 ], vec[ 1 ] - c2[ 1 ] );

							if( probeStep( ball ) )
							{
								ball.pair.setPosition( c2[ 0 ], c2[ 1 ] );
								setVec2XY( ball.pair.velocity, vec[ 0 ] - c2[ 0 ], vec[ 1 ] - c2[ 1 ] );

								// The bounce point is registered under cushionList, and the ball's
								// first leg is chained behind it.
								newEntry = registerEntry( ZoneCar.cushionList, c2, ball.pair.velocity, null, save );

								ball.pair.setPosition( ball.posX, ball.posY );
								setVec2XY( ball.pair.velocity, c2[ 0 ] - ball.pair.posX, c2[ 1 ] - ball.pair.posY );

					    		newEntry = registerEntry( ball, null, ball.pair.velocity, null, entries[ newEntry ] );

								if( ( ball == cueBall ) && ( entryCount < 8 ) )
								{
		        		        	int			flags;

									if( ( flags = scoreSlot( newEntry = pushValue( newEntry ) ) ) == 0 )
									{
										entryCount--;
										slotCount -= 2;
									} else if( bestScore < flags )
									{
										bestScore = flags;
										bestSlot = newEntry;
									}
								} else
								{
									final int[]	vec1 = ( ( int[] ) entries[ newEntry ][ 1 ] );

									setVec2XY( ball.pair.velocity, c2[ 0 ] - ball.pair.posX, c2[ 1 ] - ball.pair.posY );
									ball.pair.posX = ball.posX;
									ball.pair.posY = ball.posY;

									setVec2( vec1, ball.pair.velocity );
									vecNormalize( vec1 );
									// The stored position is moved 576 << 7 back from the ball,
									// against the travel direction. If that point leaves the
									// field, the entry slots are released again.
									vecScale( vec1, -( 576 << 7 ) );
									setVec2XY( vec1, ball.pair.posX + vec1[ 0 ], ball.pair.posY + vec1[ 1 ] );

									if( ( vec1[ 0 ] < 184320 ) || ( vec1[ 0 ] > 1028096 ) || ( vec1[ 1 ] < -1896448 ) || ( vec1[ 1 ] > -184320 ) ) slotCount -= 2;
								}
							}
						}
					} else setVec2XY( ball.pair.velocity, 0, 0 );
				} else setVec2XY( ball.pair.velocity, 0, 0 );
			} else setVec2XY( ball.pair.velocity, 0, 0 );
		}

		ball.pair.posX = ball.posX;
		ball.pair.posY = ball.posY;
		setVec2XY( ball.pair.velocity, 0, 0 );
	}

	

    /*
     * 목표까지 곧바로 가는 경로를 검사한다.
     */
    public static final void planDirectPath( ZoneCar ball, Object save[] ) {

		int newEntry;

		ball.pair.posX = ball.posX;
		ball.pair.posY = ball.posY;
		ball.pair.velocity[ 0 ] = 0;
		ball.pair.velocity[ 1 ] = 0;

		setVec2XY( ball.pair.velocity, ( ( int[] ) save[ 1 ] )[ 0 ] - ( ball.pair.posX ), ( ( int[] ) save[ 1 ] )[ 1 ] - ( ball.pair.posY ) );
		
		if( probeStep( ball ) )
		{
    		newEntry = registerEntry( ball, null, ball.pair.velocity, null, save );

			if( ball == cueBall )
			{
				int			flags;

				if( ( flags = scoreSlot( newEntry = pushValue( newEntry ) ) ) == 0 )
				{
		        	entryCount--;
		        	slotCount--;
				} else if( bestScore < flags )
				{
					bestScore = flags;
					bestSlot = newEntry;
				}
			} else
			{
			    final int[] vec = ( ( int[] ) entries[ newEntry ][ 1 ] );

				vec[ 0 ] = ball.pair.velocity[ 0 ];
				vec[ 1 ] = ball.pair.velocity[ 1 ];

				vecNormalize( vec );
				vecScale( vec, -( 576 << 7 ) );
        		vec[ 0 ] = ball.pair.posX + vec[ 0 ];
				vec[ 1 ] = ball.pair.posY + vec[ 1 ];

				if( ( vec[ 0 ] < 184320 ) || ( vec[ 0 ] > 1028096 ) || ( vec[ 1 ] < -1896448 ) || ( vec[ 1 ] > -184320 ) ) slotCount--;
			}
		}

		ball.pair.velocity[ 0 ] = 0;
		ball.pair.velocity[ 1 ] = 0;
    }



    /*
     * 레벨 설정에 따라 값에 무작위 편차를 더하고 범위를 제한한다.
     */
    public static final int randomizeScale( int value ) {

		int scale;

		if( ( scale = ( int ) ( ( long ) value * levelTable[ levelIndices[ activePlayer ] * 14 + 2 ] >> 14 )
				+ ( int ) ( ( long ) levelTable[ levelIndices[ activePlayer ] * 14 + 5 ] * ( ( random.nextInt() & 0x3ff ) << 14 >> 10 ) >> 14 ) ) < 0 )
		{
			scale = 819;
		} else if( scale > 16384 )
		{
			scale = 16384;
		}

		return scale;
    }

	
	
    /*
     * 신규 목록을 생성한다.
     */
    public static final void initScores() {

		ZoneCar pocket;

		final int[] vec = { 16384, 0, 1638, 16384 };
		int newEntry = 0;

		slotCount = 0;

		// 포켓마다 항목을 등록한다.
		for( pocket = ZoneCar.pocketList; ( pocket != null ); pocket = pocket.next )
		{	
			newEntry = registerEntry( pocket, pocket.rangeMin, null, vec, null );
		}

		pathBounds[ 0 ][ 0 ] = 0;
		// Pocket entries form segment 0, from index 0 up to the last registered index.
		pathBounds[ 0 ][ 1 ] = newEntry;
	}

	
    
    /*
     * 지정한 타입의 자동차 위치와 그 주변 네 점을 기준으로 목록을 다시 생성한다.
     */
    public static final void evaluateArea( int code ) {

		final int[] vec = { 16384, 0, 1638, 16384 };
		int newEntry = 0;

		slotCount = 0;

		for( currentSprite = ZoneCar.ballList; ( currentSprite != null ); currentSprite = currentSprite.next )
		{
			if( currentSprite.type != code ) continue;
			
			final int[] vec1 = newVec2( currentSprite.posX, currentSprite.posY );

			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			vec1[ 0 ] = currentSprite.posX + 36864;
			vec1[ 1 ] = currentSprite.posY;
			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			vec1[ 0 ] = currentSprite.posX - 36864;
			vec1[ 1 ] = currentSprite.posY;
			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			vec1[ 0 ] = currentSprite.posX;
			vec1[ 1 ] = currentSprite.posY + 36864;
			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			vec1[ 0 ] = currentSprite.posX;
			vec1[ 1 ] = currentSprite.posY - 36864;
			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			
			break;
		}

		pathBounds[ 0 ][ 0 ] = 0;
		pathBounds[ 0 ][ 1 ] = newEntry;
	}

	
	
    /*
     * 지정한 구간의 항목마다 플레이어 자동차의 경로를 탐색한다.
     */
    public static final void runPhase( int segment, boolean fastMode ) {

    	Object[]	it;
    	ZoneCar sprite;

    	int			i, type;

		if( pathBounds[ segment ][ 0 ] != 0 )
		{
			for( i = pathBounds[ segment ][ 0 ]; ( i <= pathBounds[ segment ][ 1 ] ) && ( slotCount < 60 ) && ( entryCount < 8 ); i++ )
			{
				sprite = ( ZoneCar ) ( it = entries[ i ] )[ 0 ];

                if( sprite.category == 1 )
                {
                	type = sprite.type;

        			if( ( ballMasks[ ( activePlayer << 2 ) + 1 ] & ( 1 << type ) ) == 0 ) continue;
				}

  			    if( ( ZoneCar ) it[ 0 ] != ZoneCar.cushionList )
  			    {
					if( fastMode == true ) planPath( cueBall, it );
					else planDirectPath( cueBall, it );
				}
			}
		}

		phaseEntry = 0;
		// Advancing thinkPhase moves processSteps to its next phase.
		thinkPhase++;
    }



    /**
     * 구간의 항목 하나에 대해 모든 자동차의 경로를 탐색한다. 호출될 때마다 다음 항목으로 넘어간다.
     *
     * @param n 결과를 기록할 경로 구간 번호
     * @param line 탐색에 사용될 경로 구간 번호
     * @param fastMode <code>true</code>이면 반사 경로, 아니면 직선 경로를 탐색
     */
    public static final void runPhaseAt( int segment, int fromSegment, boolean fastMode )
    {            
    	Object[]	it;
    	ZoneCar compare;

    	int			bit, type, k;
        int			entryIndex;

		if( phaseEntry == 0 ) pathBounds[ segment ][ 0 ] = slotCount;

		entryIndex = pathBounds[ fromSegment ][ 0 ] + phaseEntry;

		// Segment 0 begins at index 0. That is why fromSegment 0 is allowed even though a zero start
		// elsewhere marks an empty segment.
		if( ( pathBounds[ fromSegment ][ 0 ] != 0 ) || ( fromSegment == 0 ) )
		{
			it = entries[ entryIndex ];

		    for( bit = 1, currentSprite = ZoneCar.ballList; ( currentSprite != null ); currentSprite = currentSprite.next )
		    {
				bit <<= 1;
		        type = currentSprite.type;

		        check:
		        {
			    	if( ( currentSprite.targeted == false ) &&
			    	    ( ( bit & visitedMask ) == 0 ) &&
			    		( currentSprite != ( ZoneCar ) it[ 0 ] ) &&
			    		( ( fromSegment != 0 ) || ( type != 0 ) ) || changed == true )
			        {
				        switch( mode )
						{
						    case 0:
						    case 1:
						    {
						    	compare = ( ZoneCar ) it[ 0 ];

			    			    if( compare.category == 1 )
			    	        	{
			    			    	k = compare.type;

			    	            	if( ( type == 0 ) && ( ( ballMasks[ ( activePlayer << 2 ) + 1 ] & ( 1 << k ) ) != 0 ) )
			    	        		{
										visitedMask |= bit;

										break check;
			    	        		}
			    	        	}

			    			    if( fromSegment == 0 && ( ballMasks[ ( activePlayer << 2 ) + 0 ] & ( 1 << type ) ) == 0 )
			    	        	{
			    			       	visitedMask |= bit;

			    			       	break check;
			         	    	}

			    		    break;
						    }

						    case 2:
							{
								compare = ( ZoneCar ) it[ 0 ];

			    			    if( compare.category == 1 )
			    	        	{
			    			    	k = compare.type;

			    	            	if( ( type == 0 ) && ( k != popupId ) ) break check;
			    	        	}

			    		    break;
						    }

						    default:
						    	break;
					    }

						// This plain break leaves the ball loop, not just the labeled block.
						if( ( slotCount >= 60 ) || ( entryCount >= 8 ) ) break;

						if( fastMode == true ) planPath( currentSprite, it );
						else planDirectPath( currentSprite, it );
					}
		        }
		    }
		}

		if( entryIndex >= pathBounds[ fromSegment ][ 1 ] )
		{
			if( ( pathBounds[ segment ][ 0 ] == slotCount ) )
			{
                pathBounds[ segment ][ 0 ] = 0;
                pathBounds[ segment ][ 1 ] = 0;
            } else
			{
				pathBounds[ segment ][ 1 ] = slotCount - 1;
			}

			thinkPhase++;
			phaseEntry = 0;
			visitedMask = 0;
		} else phaseEntry++;
	}

	
	
    public static final void processSteps( int iterations ) {

    	int n = 0;

		while( n < iterations )
		{
			int	ran = 0;

			// Each thinkPhase value is one phase. A phase that is disabled by `searchBanks` or `searchCombos`
			// is skipped without using up an iteration.
			switch( thinkPhase )
			{
			    case 0: runPhaseAt( 1, 0, false ); ran++; break;
				case 1: runPhase( 1, false ); ran++; break;
				case 2: if( searchBanks ) { runPhase( 1, true ); ran++; } break;
				case 3: if( searchBanks ) { runPhaseAt( 2, 0, true ); ran++; } break;
				case 4: if( searchBanks ) { runPhase( 2, false ); ran++; } break;
				case 5: if( searchCombos ) { runPhaseAt( 3, 1, false ); ran++; } break;
				case 6: if( searchCombos ) { runPhase( 3, false ); ran++; } break;
				case 7: if( searchCombos ) { if( searchBanks ) { runPhase( 3, true ); ran++; } } break;
				case 8: if( searchCombos ) { if( searchBanks ) { runPhaseAt( 4, 1, true ); ran++; } } break;
				case 9: if( searchCombos ) { if( searchBanks ) { runPhase( 4, false ); ran++; } } break;
				default: break;
			}

			n += ran;

			// 만약, thinkPhase가 오버되었다면,
			if( thinkPhase > 9 )
			{
				n = iterations;
				thinkPhase++;
			}

			if( ran == 0 ) thinkPhase++;
		}
	}

	

    /*
     * 경로 구간 1의 항목을 따라 플레이어 자동차를 막히지 않을 때까지 이동시킨다.
     */
    public static final void advanceWalk() {
    	
		if( pathBounds[ 1 ][ 0 ] != 0 )
		{
			final int	t = pathBounds[ 1 ][ 0 ] + replayStage;
	    	final Object[]	it;
	    	final ZoneCar sprite;

			if( mode == 2 )
			{
				if( t > pathBounds[ 1 ][ 1 ] ) { replayStage = -1; return; }

		    	it = entries[ t ];
		    	sprite = ( ( ZoneCar ) it[ 0 ] );

				if( ( sprite == null ) || ( sprite.type != popupId ) || ( replayStage == -1 ) ) return;
			}
			else
			{
				if( t > pathBounds[ 1 ][ 1 ] ) { replayStage = -1; return; }

				it = entries[ t ];
				sprite = ( ( ZoneCar ) it[ 0 ] );
			}

			int[] step = copyVec2( ( ( int[] ) it[ 2 ] ) );

			vecNormalize( step );
			// The cue ball is stepped back from the entry's object, against the path direction, until it is no
			// longer blocked.
			vecScale( step, -147456 );

			cueBall.setPosition( sprite.posX, sprite.posY );

			while( ( step != null ) && ( replayStage != -1 ) )
			{
				cueBall.posX += step[ 0 ];
				cueBall.posY += step[ 1 ];

				if( ( -cueBall.posY <= 184320 ) ||
					( -cueBall.posY >= 1896448 ) ||
					( cueBall.posX  <= 184320 ) ||
					( cueBall.posX  >= 1028096 ) )
				{
					replayStage++;
					step = null;
					advanceWalk();
				}

				if( !ZoneCar.isBlocked( cueBall ) ) break;
			}
		} else replayStage = -1;
	}


    /**
     * meta 0 initialises a state and meta 1 advances it; each transition calls the new state with
     * meta 0 before setting transitionStep, so the new state's setup always runs first.
     */
    public static final void changeState(int stateId, int meta) {
        switch (stateId) {
            case 0:
                if (meta == 1) {
                    if (manualTurn && cueBallPlaced) {
                        changeState(1, 0);
                        transitionStep = 1;
                        break;
                    }
                    changeState(-1, 0);
                    transitionStep = -1;
                    break;
                }

                if (meta == 0) {
                    // The match keeps these under its own names: isSinglePlayer is false until
                    // the break is played, and canJump gives the cue ball in hand.
                    cueBallPlaced = isSinglePlayer;
                    placeCueBall = canJump;
                    if (!manualTurn) {
                        setVec2XY(aimVector, 0, 16384);
                        shotPower = 16384 * ((levelTable[levelIndices[activePlayer] * 14 + 3] * 100 >> 14)
                                + randomInt((levelTable[levelIndices[activePlayer] * 14 + 4] * 100 >> 14)
                                        - (levelTable[levelIndices[activePlayer] * 14 + 3] * 100 >> 14))) / 100;
                    } else if (!cueBallPlaced) {
                        if (mode == 1) {
                            int[] position = newVec2(0, 0);
                            randomizePosition(position);
                            cueBall.setPosition(position[0], position[1]);
                        } else {
                            cueBall.posX = levelTable[levelIndices[activePlayer] * 14 + 9];
                            cueBall.posY = levelTable[levelIndices[activePlayer] * 14 + 10];
                        }
                        int[] targetPosition = newVec2(622592 - cueBall.posX, -589824 - cueBall.posY);
                        setVec2XY(aimVector, targetPosition[0], targetPosition[1]);
                        shotPower = randomizeScale(levelTable[levelIndices[activePlayer] * 14 + 1]);
                    } else if (cueBallPlaced && placeCueBall && mode == 1 && demoRepositioned) {
                        int[] position = newVec2(0, 0);
                        randomizePosition(position);
                        cueBall.setPosition(position[0], position[1]);
                    }
                    initScores();
                    attempt = 0;
                    hasTarget = false;
                    replayStage = 0;
                    isSurvival = false;
                }

                break;

            case 1:
                if (meta == 1) {
                    processSteps(2);
                    if (mode == 1 || !placeCueBall) {
                        // Without cue-ball placement the simulation ends after its 10 phases,
                        // bestScore 8192, frame 60 or 8 idle frames, whichever comes first.
                        if (thinkPhase > 9 || bestScore >= 8192 || slotCount >= 60 || entryCount >= 8) {
                            simulating = false;
                            changeState(5, 0);
                            transitionStep = 5;
                            break;
                        }
                    } else {
                        if (thinkPhase >= 2 || bestScore >= 8192 || slotCount >= 60 || entryCount >= 8) {
                            if ((replayStage == -1 || bestScore >= 8192) && replayStage != 0) {
                                simulating = false;
                                changeState(5, 0);
                                transitionStep = 5;
                                break;
                            }
                            advanceWalk();
                            if (replayStage != -1) {
                                replayStage++;
                                runPhase(1, false);
                            }
                        }
                    }
                }

                if (meta == 0) {
                    simulating = true;
                    shotPhase = 0;
                    if (attempt == 1) {
                        banksAllowed = levelTable[levelIndices[activePlayer] * 14 + 12] != 0;
                        combosAllowed = true;
                    } else if (attempt == 2) {
                        banksAllowed = true;
                        combosAllowed = levelTable[levelIndices[activePlayer] * 14 + 13] != 0;
                    } else {
                        banksAllowed = levelTable[levelIndices[activePlayer] * 14 + 12] != 0;
                        combosAllowed = levelTable[levelIndices[activePlayer] * 14 + 13] != 0;
                    }
                    // processSteps reads them as active (bank shots) and autoFire (combinations).
                    searchBanks = banksAllowed;
                    searchCombos = combosAllowed;
                    entryCount = 0;
                    slotCount = pathBounds[0][1] + 1;
                    thinkPhase = 0;
                    phaseEntry = 0;
                    bestSlot = -1;
                    bestScore = 0;
                    for (int i = 1; i < 5; i++) {
                        pathBounds[i][0] = 0;
                        pathBounds[i][1] = 0;
                    }
                    ZoneCar.syncPairs();
                    currentSprite = ZoneCar.ballList;
                }

                break;

            case 3:
                if (meta == 1) {
                    runPhase(1, false);
                    changeState(5, 0);
                    transitionStep = 5;
                    break;
                }

                if (meta == 0) {
                    shotPhase = 1;
                    entryCount = 0;
                    slotCount = pathBounds[0][1] + 1;
                    pathBounds[1][0] = slotCount;

                    ZoneCar.syncPairs();
                    currentSprite = ZoneCar.ballList;

                    if (placeCueBall) {
                        cueBall.posX = 589824;
                        cueBall.posY = -1490944;
                    }

                    while (currentSprite != null) {
                        if (!currentSprite.targeted && ((ballMasks[(activePlayer << 2) + 0]) & (1 << currentSprite.type)) != 0) {
                            int[] vector = newVec2(currentSprite.posX - cueBall.posX, currentSprite.posY - cueBall.posY);
                            vecNormalize(vector);
                            vecScale(vector, -73728);
                            vector[0] = currentSprite.posX + vector[0];
                            vector[1] = currentSprite.posY + vector[1];

                            int[] matrix = new int[]{16384, 0, 3276, 16384};

                            registerEntry(currentSprite, vector, null, matrix, null);
                        }

                        currentSprite = currentSprite.next;
                    }

                    // An unchanged slotCount leaves range 1 empty, recorded as 0..0; otherwise it
                    // ends at the last frame used.
                    if (pathBounds[1][0] == slotCount) {
                        pathBounds[1][0] = 0;
                        pathBounds[1][1] = 0;
                    } else {
                        pathBounds[1][1] = slotCount - 1;
                    }

                    bestScore = 0;
                }

                break;

            case 5:
                if (meta == 1) {
                    roundResult = bestSlot;
                    if (roundResult < 0 && attempt < 3 && shotPhase == 1) {
                        if (mode == 2) {
                            evaluateArea(popupId);
                            hasTarget = popupId != 9;
                        }
                        attempt++;
                        changeState(1, 0);
                        transitionStep = 1;
                        break;
                    } else if (roundResult < 0 && shotPhase != 1) {
                        if (mode == 1 && !demoRepositioned && cueBallPlaced && placeCueBall && mode == 1) {
                            demoRepositioned = true;
                            int[] position = newVec2(0, 0);
                            randomizePosition(position);
                            cueBall.setPosition(position[0], position[1]);
                            initScores();

                            changeState(1, 0);
                            transitionStep = 1;
                            break;
                        }

                        hasTarget = false;
                        changeState(3, 0);
                        transitionStep = 3;

                        break;
                    } else if (gameOver2 && roundResult < 0) {
                        isSurvival = true;
                        changeState(-1, 0);
                        transitionStep = -1;
                        break;
                    }

                    changeState(6, 0);
                    transitionStep = 6;
                }

                break;

            case 6:
                if (meta == 1) {
                    changeState(-1, 0);
                    transitionStep = -1;
                    break;
                }

                if (meta == 0) {
                    if (roundResult < 0) {
                        currentSprite = ZoneCar.ballList;
                        while (currentSprite != null) {
                            if (!currentSprite.targeted) {
                                int type = currentSprite.type;
                                if ((mode == 2) ? (((ballMasks[(activePlayer << 2) + 1]) & (1 << type)) != 0) : (((ballMasks[(activePlayer << 2) + 0]) & (1 << type)) != 0)) {
                                    int[] vec = newVec2(currentSprite.posX - cueBall.posX, currentSprite.posY - cueBall.posY);
                                    setVec2XY(aimVector, vec[0], vec[1]);
                                    break;
                                }
                            }
                            currentSprite = currentSprite.next;
                        }

                        shotPower = 12288;
                    } else {
                        aimAtPath(roundResult);
                    }
                }

                break;

            default:
                break;
        }
    }


    public static final void resetBuffer(byte[] buffer) {
        buffer[buffer.length - 1] = 0;
    }


    public static final byte nextBufferByte(byte[] buffer) {
        // the last byte of the buffer holds the current selection
        byte index = buffer[buffer.length - 1];
        byte length = (byte) (buffer.length - 4);

        if (length > 0) {
            if (keyBuffer[0] == 53 || keyBuffer[0] == -5) {
                return buffer[index];
            }

            if (keyBuffer[0] == -1) {
                index--;
                if (index < 0) {
                    index = (byte) (length - 1);
                }
            } else if (keyBuffer[0] == -2) {
                index++;
                if (index == length) {
                    index = 0;
                }
            }

            buffer[buffer.length - 1] = index;
        }

        byte tmp;
        if ((tmp = buffer[length + 1]) != -1 && keyBuffer[0] == -7) {
            return tmp;
        }

        if (((tmp = buffer[length + 2]) != -1) && keyBuffer[0] == -6) {
            if (length > 0 && (tmp == -10 || tmp == 62)) {
                return buffer[index];
            }
            return tmp;
        }

        return -1;
    }


    public static final int countLines(String text) {
        int length = text.length();
        if (length == 0) {
            return 0;
        }

        int count = 1;
        for (int i = 0; i < length - 1; ++i) {
            if (text.charAt(i) == '\r'
                    && text.charAt(i + 1) == '\n') {
                ++count;
            } else if (text.charAt(i) == '|') {
                ++count;
            }
        }

        return count;
    }


    public static final int difficultyClass(int level) {
        return (level == 0) ? 2 : ((level > 8) ? 1 : 0);
    }


    public static final String formatPlaceholder(String template, String replacement, String playerLabel) {
        int index;
        if ((index = template.indexOf('%')) == -1 || index >= template.length() - 1) {
            return template;
        }

        if (template.charAt(index + 1) == 'p') {
            return new StringBuffer().append(template.substring(0, index)).append(playerLabel)
                    .append(template.substring(index + 2)).toString();
        }

        if (template.charAt(index + 1) == 'a') {
            return new StringBuffer().append(template.substring(0, index)).append(replacement)
                    .append(template.substring(index + 2)).toString();
        }

        return template;
    }


    public static final void renderScreen() {
        ScreenRenderer.drawIntroScreen(graphics);
        updateSprites();
    }


    public static final void drawHeader() {
        AnimatedSprite.drawIcon(powerMeter * 45 >> 14, 3, 121, graphics);
    }


    public static final void stepCurrentSprite() {
        activePanel.controller.draw();
    }


    public static final void updateSprites() {
        for (int i = 1; i < 16; ++i) {
            if (!(balls[i].targeted)) {
                balls[i].controller.advance();
                balls[i].controller.draw();
            }
        }

        // the cue ball is drawn last
        if (!(balls[0].targeted)) {
            balls[0].controller.advance();
            balls[0].controller.draw();
        }
    }


    void shiftKeyBuffer() {
        keyBuffer[0] = keyBuffer[2];
        keyBuffer[1] = keyBuffer[3];
        keyBuffer[2] = 0;
    }


    public final void keyPressed(int key) {
        keyBuffer[2] = keyBuffer[3] = (byte) key;
    }


    public final void keyReleased(int key) {
        keyBuffer[3] = 0;
    }


    public static final void enqueueEvent(int eventType, int eventId) {
        dialogIndex[eventWriteIndex % 3] = eventType;
        dialogCounts[eventWriteIndex % 3] = eventId;
        ++eventWriteIndex;
    }


    public static final int dequeueIndex() {
        int index = (eventReadIndex++) % 3;
        return index;
    }


    public static final boolean queueEmpty() {
        return eventWriteIndex == eventReadIndex;
    }


    public static final String[] splitText(String text, int maxLines, int linesPerBlock) {
        int segmentIndex = 1,
                charsInSegment = 0,
                newlineCount = 0,
                segmentOffset = 0,
                newlineThreshold = maxLines / linesPerBlock;
        String[] buffer = new String[5];

        for (int pos = 0; pos < text.length(); ++pos) {
            if (text.charAt(pos) == '|') {
                ++newlineCount;
                if (newlineCount % newlineThreshold == 0) {
                    buffer[segmentIndex - 1] = text.substring(segmentOffset, pos);
                    ++segmentIndex;
                    segmentOffset = pos + 1;
                }
            }
        }

        if (segmentOffset < text.length()) {
            buffer[segmentIndex - 1] = text.substring(segmentOffset);
        }

        /** Build final result with exact size. */
        String[] result = new String[segmentIndex];
        for (int i = 0; i < segmentIndex; i++) {
            result[i] = buffer[i];
        }

        return result;
    }


    public static final void initLevel() {
        activePlayer = 0;
        // activePlayer is set before each loadTable call so each profile loads for its own side.
        choiceCounts[0] = -1;
        loadTable(playerOneProfile);

        activePlayer = 1;
        choiceCounts[1] = (matchType != 3) ? -1 : 0;
        loadTable(playerTwoProfile);

        mode = selectedMode;
        matchSetting = matchType;
        manualTurn = false;

        if (matchType == 3) {
            activePlayer = 1;
            opponentIndex = 0;
            tableOffsetX = 56;
            secondPlayerStarts = true;
        } else {
            activePlayer = 0;
            opponentIndex = 1;
            tableOffsetX = 56;
            secondPlayerStarts = false;
        }
    }


    public static final void sleep100() {
        long startTime = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - startTime >= 100L) {
                break;
            }
            Thread.yield();
        }
    }


    public static final void restoreLevel() {
        loadTable(gameParams[1]);
        mode = gameParams[2];
    }


    public static final void resetParams() {
        gameParams[0] = 1;
        gameParams[3] = 150;
        gameParams[4] = 0;
        gameParams[5] = 3;
    }


    public static final void applyBonus(int type) {
        switch (type) {
            case 1:
                int i = gameParams[4];

                gameParams[3] += bonusPoints;
                bonusPoints = 0;

                gameParams[3] += ScreenRenderer.rangeTable[i][2];

                for (int j = 0; j < 4; ++j) {
                    gameParams[3] += counters[1][j];
                }

                ScreenRenderer.saveRecords();

            default:
                break;
        }
    }


    public static final void setParams(int state, int profile, int gameMode, int score, int stage, int reserve) {
        gameParams[1] = profile;
        gameParams[2] = gameMode;
        gameParams[0] = state;
        gameParams[3] = score;
        gameParams[4] = stage;
        gameParams[5] = reserve;
    }


    public static final boolean insertScore() {
        int index;
        for (index = 0; index < 3 && gameParams[3] <= scoreTable[index][1]; ++index) {
        }

        if (index >= 3) {
            return false;
        }

        for (int i = 2; i > index; --i) {
            levelNames[i] = levelNames[i - 1];
            scoreTable[i][1] = scoreTable[i - 1][1];
            scoreTable[i][0] = scoreTable[i - 1][0];
            scoreTable[i][2] = scoreTable[i - 1][2];
        }

        int time = gameParams[4] * 100 / 8;
        levelNames[index] = ScreenRenderer.textTable[7][101 + levelIndices[0]];
        scoreTable[index][1] = gameParams[3];
        scoreTable[index][0] = levelIndices[0];
        scoreTable[index][2] = time;

        ScreenRenderer.saveRecords();

        return true;
    }


    public static final void jitterBallPositions() {
        for (ZoneCar node = cueBall; node != null && node.type <= 15; node = node.parent) {
            node.translate(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            node.translate((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }


    public static final void randomizeBallSequences() {
        for (ZoneCar node = cueBall; node != null && node.type <= 15; node = node.parent) {
            if (node.controller.frameCount > 8) {
                node.controller.setSequence(2 + (random.nextInt() & 3));
            } else {
                node.controller.setSequence(2);
            }
        }
    }


    public static final void strikeBall(ZoneCar ball, boolean reset) {
        int power = reset ? 16384 : shotPower;
        int[] cueTip = aimVector2;
        vecNormalize(aimVector);
        setVec2(ball.velocity, aimVector);

        ball.speed = (int) (power * 2949120L >> 14);

        // a centred cue offset with enough power makes a jump shot
        if (isPreview && (vecLengthSq(cueTip) <= 262144) && power >= 12288) {
            int frames = 1500 * (power - 12288) >> 14;
            ball.cooldown = frames;
            ball.reloadTime = frames / 3;
            canRestart = true;
        } else {
            canRestart = false;
            int vy = (int) (((((long) -cueTip[1]) << 28) / 147456L) >> 14);
            int vx = (int) (((((long) cueTip[0]) << 28) / 147456L) >> 14);
            setVec2(ball.force, aimVector);
            vecScale(ball.force, (int) (vy * 2981888L >> 14));
            if (isPreview) {
                int[] tmpVec2 = ZoneCar.vecStack[++ZoneCar.stackDepth];
                setVec2(tmpVec2, aimVector);
                vecRotate90(tmpVec2);
                vecScale(tmpVec2, (int) (vx * 2981888L >> 14));
                vecSub(ball.force, tmpVec2);
                --ZoneCar.stackDepth;
            } else {
                vecScale(ball.force, power);
                ball.spin = (int) ((long) power * vx >> 14);
            }
        }
    }


    public static final void setCursor(int delta) {
        vecRotate(aimVector, delta);
        targetCursor = -1;
        updateTarget();
    }


    public static final void updateTarget() {
        if (moveSpeed > 0) {
            ZoneCar calledBall = balls[moveSpeed];

            strikeBall(cueBall.pair, true);
            isPaused = ZoneCar.pairCost(Integer.MAX_VALUE, cueBall.pair, calledBall) < Integer.MAX_VALUE;

            if (isPaused) {
                ZoneCar aimBall = levelIndex != 2 ? calledBall : balls[3];
                setVec2XY(aimVector, aimBall.posX - cueBall.posX, aimBall.posY - cueBall.posY);
            }
        }
    }


    public static final void cycleTarget(int step) {
        if (targetCount > 0) {
            if (targetCursor < 0) {
                // start from the target nearest to the current aim angle
                int aimAngle = atan2Fixed(aimVector[1], aimVector[0]);
                targetCursor = -1;
                while (++targetCursor < targetCount && aimAngle > targetList[targetCursor][0]) {
                }
                targetCursor += step;
                if (step > 0) {
                    --targetCursor;
                }
            } else {
                targetCursor += step;
            }

            targetCursor = (targetCursor + targetCount) % targetCount;

            ZoneCar ball = balls[targetList[targetCursor][1]];
            setVec2XY(aimVector, ball.posX - cueBall.posX, ball.posY - cueBall.posY);

            if (moveSpeed > 0) {
                isPaused = balls[levelIndex != 2 ? moveSpeed : 3].type == targetList[targetCursor][1];
            }
        }
    }


    public static final void collectTargets() {
        targetCount = 0;
        targetCursor = -1;

        for (int index = 0; index < 16; ++index) {
            ZoneCar ball;
            if (!(ball = balls[index]).targeted && ball != cueBall) {
                if (((ballMasks[(activePlayer << 2) + 1]) & (1 << ball.type)) != 0) {
                    int angle = atan2Fixed(ball.posY - cueBall.posY, ball.posX - cueBall.posX);
                    targetList[targetCount][1] = index;
                    targetList[targetCount][0] = angle;
                    targetCount++;
                }
            }
        }

        // selection sort by angle
        for (int index = 0; index < targetCount; ++index) {
            int pos = index;

            for (int j = index + 1; j < targetCount; ++j) {
                if (targetList[j][0] < targetList[pos][0]) {
                    pos = j;
                }
            }

            int[] tmpInt = targetList[index];
            targetList[index] = targetList[pos];
            targetList[pos] = tmpInt;
        }
    }


    public static final void moveCueTip(int dx, int dy) {
        aimVector2[0] += dx;
        aimVector2[1] += dy;

        int len;
        if ((len = vecLength(aimVector2)) > 147456) {//9.0
            vecScale(aimVector2, 147456);
            vecDivide(aimVector2, len);
        }
    }


    public static final void resetRound() {
        collisionCount = 0;
        camZoom = 131072;
        cameraStep = 1;
        bgStateA.update();

        if (!isSinglePlayer) {
            setVec2XY(aimVector, 0, 16384);
        }

        setCursor(0);

        setVec2XY(aimVector2, 0, 0);
        isPreview = false;
        shotPower = 0;
        powerMeter = 0;
        powerRising = true;
        byte index = 0;

        byte target = 0;

        // call the ball automatically when only one candidate is left
        if (manualTurn && (mode == 0 || mode == 1)) {
            popupId = 0;
            // The scan stops once two candidates are found; popupId stays 0 unless exactly one
            // remains.
            for (int i = 1; i < 16 && index <= 1; ++i) {
                if (!(balls[i].targeted) && ((ballMasks[(activePlayer << 2) + 0]) & (1 << balls[i].type)) != 0) {
                    ++index;
                    target = (byte) i;
                }
            }

            if (index == 1) {
                popupId = target;
            }
        }
    }


    public static final void addBonus(int count) {
        if (bonusPoints < 100) {
            bonusPoints += count * 10;
            return;
        }

        if (bonusPoints < 500) {
            bonusPoints += count * 25;
            return;
        }

        if (bonusPoints < 1000) {
            bonusPoints += count * 50;
            return;
        }

        bonusPoints += count * 100;
    }


    public static final void nextRecord() {
        // Once all spriteGrid are read, the fields are reset to -1, 0 and null.
        if (contactCursor >= collisionCount) {
            contactFirstType = -1;
            contactSecondType = -1;
            contactCategory = 0;
            currentContact = null;
            return;
        }
        contactCategory = spriteGrid[contactCursor][1].category;
        contactFirstType = spriteGrid[contactCursor][0].type;
        contactSecondType = spriteGrid[contactCursor][1].type;
        currentContact = spriteGrid[contactCursor++];
    }


    public static final void toggleTurn() {
        activePlayer = 1 - activePlayer;
    }


    public static final void applyCollision(ZoneCar first, ZoneCar second) {
        addCollisionPair(first, second);
        // Only spriteGrid whose first object has a pair update the pot and chain bookkeeping; the
        // collision itself is always resolved.
        if (first.pair != null) {
            switch (second.category) {
                case 1:
                    {
                        int type1 = first.type,
                                type2 = second.type,
                                mask;

                        if ((mask = (chainMask >> type1) & 1) != 0) {
                            chainMask |= mask << type2;
                        } else if ((mask = (chainMask >> type2) & 1) != 0) {
                            chainMask |= mask << type1;
                        }

                        if (type1 != 0 && type2 != 0) {
                            kissMask |= 1 << type2;
                            kissMask |= 1 << type1;
                        }
                        break;
                    }

                case 2:
                    {
                        int kind = first.type;
                        if (mode != 2 && ((ballMasks[(activePlayer << 2) + 0]) & (1 << kind)) == 0) {
                            break;
                        }
                        ++hitCounter;
                        if (kind != 0 && (chainMask & (1 << kind)) != 0) {
                            comboPot = true;
                        }
                        if (kind != 0 && (kissMask & (1 << kind)) != 0) {
                            kissPot = true;
                        }
                        break;
                    }

                case 8:
                case 16:
                case 32:
                case 64:
                    {
                        int type1 = first.type;
                        chainMask |= 1 << type1;
                        break;
                    }

                default:
                    break;
            }
        }
    }


    public static final void addCollisionPair(ZoneCar first, ZoneCar second) {
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        if (collisionCount > 0 && first == spriteGrid[collisionCount - 1][0] && second == spriteGrid[collisionCount - 1][1]) {
            return;
        }
        spriteGrid[collisionCount][0] = first;
        spriteGrid[collisionCount][1] = second;
        collisionCount++;
    }


    public static final void resetCounters() {
        contactCursor = 0;
        comboPot = false;
        kissPot = false;
        kissMask = 0;
        chainMask = 0;
        hitCounter = 0;
    }


    public static final void resetAll() {
        for (ZoneCar zone = spriteHead; zone != null; zone = zone.parent) {
            zone.update();
        }
        keyHeld[0] = false;
        keyHeld[1] = false;
        dealing = false;
        hitCounts[0] = 0;
        hitCounts[1] = 0;
        awaitingReset = false;
        awaitingPlay = false;
        gameOver2 = false;
        // playKind == 21 is set by applyDifficulty. In that case the difficulty fields are kept
        // rather than cleared.
        if (playKind != 21) {
            hasHint = false;
            isVeryEasy = false;
            isPaused = false;
            moveSpeed = 0;
            streak = 0;
        }
        for (int slot = 0; slot < 4; slot++) {
            counters[0][slot] = 0;
            counters[1][slot] = 0;
        }
        stopBalls();
        ZoneCar.syncPairs();
        randomizeBallSequences();
        camZoom = 131072;
        setVec2XY(aimVector, 0, 16384);
        setCursor(0);
        setVec2XY(aimVector2, 0, 0);
        cameraStep = 0;
        bgStateA.update();
        aimDir = 0;
        resetCounters();
        busy = false;
    }


    public static final void applyDifficulty() {
        hasHint = levelIndex < 1;
        isVeryEasy = levelIndex < 2;
        switch (levelIndex) {
            case 0:
            case 1:
                moveSpeed = 3;
                break;
            case 2:
            case 3:
                moveSpeed = 9;
                break;
            case 4:
                moveSpeed = 2;
                break;
        }
        bonusCounter = 0;
        moveOffset = 0;
        isSinglePlayer = true;
        mode = 21;
        cursorMode = 5;
        dialogVariant = cursorMode;
        playKind = 21;
        choiceCounts[0] = -1;
        choiceCounts[1] = 0;
        activePlayer = 0;
        busy = false;
        dealing = false;
        popupId = 0;
    }


    public static final void selectTables(int first, int second) {
        cursorMode = 0;
        dialogVariant = cursorMode;
        mode = 0;
        demoMode = true;
        int count = bitCount(optionsMask);
        if (first == -1) {
            choiceCounts[0] = -1;
            if (count < 9) {
                first = randomInt(count - 1);
            } else {
                first = randomInt(9);
            }
        }
        activePlayer = 0;
        loadTable(first);
        if (second == -1) {
            choiceCounts[1] = 0;
            if (count < 9) {
                second = count - 1;
            } else {
                while ((second = randomInt(9)) == first) {
                    // Re-roll until the second table differs from the first.
                }
            }
        }
        activePlayer = 1;
        loadTable(second);
        activePlayer = 0;
        currentDir = 0;
        tableOffsetX = 56;
        facingLeft = true;
        busy = false;
        dealing = false;
    }


    public static final void initTableSelection() {
        demoMode = false;
        for (ZoneCar zone = spriteHead; zone != null; zone = zone.parent) {
            zone.update();
        }
        activePlayer = 0;
        choiceCounts[0] = -1;
        restoreLevel();
        loadTable(levelIndices[0]);
        activePlayer = 1;
        choiceCounts[1] = 0;
        int idx = gameParams[4];
        levelIndices[1] = idx;
        if (idx >= levelIndices[0]) {
            levelIndices[1]++;
        }
        loadTable(levelIndices[1]);
        currentDir = 1;
        tableOffsetX = 56;
        facingLeft = false;
        cursorMode = 1;
        dialogVariant = cursorMode;
        mode = gameParams[2];
        hitCounts[0] = 0;
        hitCounts[1] = 0;
        busy = false;
        dealing = false;
    }


    public static final void runSearch() {
        cursorX = 0;
        delayTimer = 66;
        do {
            delayTimer = ZoneCar.advance(ZoneCar.shadowList, delayTimer, false);
            if (delayTimer < 0) {
                delayTimer = 66;
                cursorX++;
            } else if (ZoneCar.pairSecond != null && ZoneCar.pairSecond.category == 1) {
                break;
            }
        } while (cueBall.pair.hasMotion());
        if (ZoneCar.pairSecond != null && ZoneCar.pairSecond.category != 1) {
            cursorX = -1;
        }
    }


    public static final void saveState() {
        int base = moveTotal++ << 5;
        byte count = 0;
        for (ZoneCar zone = cueBall; zone != null && zone.type <= 15; zone = zone.parent) {
            savedState[base + (count << 1)] = (short) (zone.pair.posX >> 14);
            savedState[base + (count << 1) + 1] = (short) -(zone.pair.posY >> 14);
            count++;
        }
        retryCount++;
    }


    public static final void restoreState(int index) {
        int base = index << 5;
        byte count = 0;
        for (ZoneCar zone = cueBall; zone != null && zone.type <= 15; zone = zone.parent) {
            // tableOffsetX is added to every restored x.
            zone.controller.originX = savedState[base + (count << 1)] + tableOffsetX;
            zone.controller.originY = savedState[base + (count << 1) + 1];
            count++;
        }
        moveIndex++;
    }


    public static final void initSprites() {
        for (int i = 1; i <= 7; i++) {
            balls[i].controller = new AnimatedSprite(0, 3, 4);
            balls[i].update();
        }
        for (int i = 9; i <= 15; i++) {
            balls[i].controller = new AnimatedSprite(0, 3, 6);
            balls[i].update();
        }
        ballMasks[1] = 65278;
        ballMasks[5] = 65278;
        ballMasks[0] = 65278;
        ballMasks[4] = 65278;
        multiPlayer = true;
    }


    public static final void resetBallMasks() {
        ballMasks[1] = 65278;
        ballMasks[5] = 65278;
        ballMasks[0] = 65278;
        ballMasks[4] = 65278;
        multiPlayer = true;
    }


    public static final void buildStack() {
        stackDepth = 0;
        contactCursor = 0;
        ruleStates[0] = 0;
        runRuleState(0, 0);
        // This runs until the entry at the current depth is -1, so runRuleState and nextRecord must
        // eventually write that marker.
        while (ruleStates[stackDepth] != -1) {
            runRuleState(ruleStates[stackDepth], 1);
            nextRecord();
        }
    }


    public static final byte lowestBallOnTable() {
        // 15 is returned when no ball after the cue ball in the chain is still on the table.
        byte lowest = 15;
        for (ZoneCar ball = cueBall.parent; ball != null && ball.type <= 15; ball = ball.parent) {
            if (ball.type <= lowest && !ball.arrived) {
                lowest = (byte) ball.type;
            }
        }
        return lowest;
    }


    public static final void loadTable(int table) {
        boardImage = loadImage(new StringBuffer().append("table/table").append(table).toString());
        levelIndices[activePlayer] = table;
        tableNames[activePlayer] = ScreenRenderer.textTable[7][table + 101];
        tableIds[activePlayer] = table;
    }


    public static final boolean isOptionEnabled(int option) {
        return (optionsMask & (1 << option)) != 0;
    }


    public static final void setDeadline(long millis) {
        deadline = nowMillis + millis;
    }


    public static final boolean isTimedOut() {
        return deadline < nowMillis;
    }


    public static final void clearDeadline() {
        deadline = 0L;
    }


    // Limits the cue ball's offset from the anchor point to a fixed maximum length.
    public static final void clampCueBall() {
        int[] vec;
        (vec = ZoneCar.vecStack[++ZoneCar.stackDepth])[0] = cueBall.posX - 589824;
        vec[1] = cueBall.posY + 1474560;
        int len;
        if ((len = vecLength(vec)) > 163840) {
            vecScale(vec, (int) (43980465111040L / len >> 14));
            cueBall.posX = vec[0] + 589824;
            cueBall.posY = vec[1] - 1474560;
        }
        ZoneCar.stackDepth--;
    }


    public static final boolean moveCueBallInHand() {
        boolean moved = false;
        if (keyBuffer[1] == -4) {
            moved = true;
            cueBall.translate(stepSize, 0);
            if (isActive && mode == 1) {
                clampCueBall();
            } else if (cueBall.posX > 1028096) {
                cueBall.posX = 1028096;
            }
        }
        if (keyBuffer[1] == -3) {
            moved = true;
            cueBall.translate(-stepSize, 0);
            if (isActive && mode == 1) {
                clampCueBall();
            } else if (cueBall.posX < 184320) {
                cueBall.posX = 184320;
            }
        }
        if (keyBuffer[1] == -1) {
            moved = true;
            cueBall.translate(0, stepSize);
            if (isActive) {
                if (cueBall.posY > -1490944) {
                    cueBall.posY = -1490944;
                }
            } else if (cueBall.posY > -184320) {
                cueBall.posY = -184320;
            }
        } else if (keyBuffer[1] == -2) {
            moved = true;
            cueBall.translate(0, -stepSize);
            if (isActive && mode == 1) {
                clampCueBall();
            } else if (cueBall.posY < -1896448) {
                cueBall.posY = -1896448;
            }
        }
        return moved;
    }


    public static final void setupPlayers(int first, int second) {
        multiPlayer = false;
        dealing = true;
        keyHeld[0] = true;
        keyHeld[1] = true;
        // ballMasks holds four entries per player, so first and second must be 0 or 1.
        ballMasks[(first << 2) + 0] = 254;
        ballMasks[(second << 2) + 0] = 65024;
        ballMasks[(first << 2) + 1] = 254;
        ballMasks[(second << 2) + 1] = 65024;
        playerStyles[first] = 3;
        playerStyles[second] = 11;
        if (mode == 1) {
            playerStyles[first] = 1;
            playerStyles[second] = 3;
        }
    }


    public static final void randomizePosition(int[] vec) {
        int firstRoll = randomInt(10);
        int secondRoll = -randomInt(10 - firstRoll);
        // The offsets are in 1<<14 units around the same (36, -90) anchor that clampCueBall uses.
        // The two rolls share a budget of 10, so the point stays near the anchor.
        setVec2XY(vec, ((36 + (randomInt(2) >= 1 ? firstRoll : -firstRoll)) << 14), ((secondRoll - 90) << 14));
    }


    public static final int[] loadIntArray(int id) {
        byte[] bytes = null;
        bytes = ScreenRenderer.readResourceBytes(1, id);
        int[] values = new int[bytes.length >> 2];
        int offset = 0;
        for (int k = 0; k < values.length; k++) {
            values[k] = readIntBE(bytes, offset);
            offset += 4;
        }
        return values;
    }


    public static final void startTurn() {
        playKind = 2;
        // The lag is over: the computer now plays the rack (changeState).
        manualTurn = true;
        if (mode == 0) {
            reloadBalls(0);
            resetBallMasks();
        } else if (mode == 1) {
            reloadBalls(0);
            initSprites();
        } else if (mode == 2) {
            reloadBalls(1);
            resetBallMasks();
        }
        jitterBallPositions();
        isSinglePlayer = false;
        gameOver = false;
        resetAll();
        if (subMode == 4) {
            if (gameParams[5] > 0) {
                gameParams[5]--;
            } else {
                gameParams[5] = 0;
            }
        }
        if (mode == 2) {
            dealing = true;
            multiPlayer = false;
            popupId = 1;
            ballMasks[(activePlayer << 2) + 1] = 1 << popupId;
            ballMasks[((1 - activePlayer) << 2) + 1] = 1 << popupId;
            playerStyles[0] = popupId;
            playerStyles[1] = popupId;
            enqueueEvent(1, 0);
        } else {
            popupId = 0;
        }
        busy = true;
        if (subMode == 3) {
            enqueueEvent(53 + 3 * levelIndices[1], 1);
        }
        respotPending = false;
        pottedMask = 0;
    }


    public static final void updatePowerMeter() {
        // The step grows with powerMeter, from 491 at 0 to 1965 at 16384. The value bounces between 0
        // and 16384 (1.0) and flips direction at each end.
        int step = (int) ((powerMeter * 1474L) >> 14) + 491;
        if (powerRising) {
            powerMeter += step;
            if (powerMeter > 16384) {
                powerMeter = 16384;
                powerRising = false;
            }
        } else {
            powerMeter -= step;
            if (powerMeter < 0) {
                powerMeter = 0;
                powerRising = true;
            }
        }
    }


    public static final void stopBalls() {
        for (int i = 0; i < 16; i++) {
            balls[i].speed = 0;
            setVec2XY(balls[i].delta, 0, 0);
            setVec2XY(balls[i].force, 0, 0);
            balls[i].spin = 0;
            balls[i].cooldown = 0;
            balls[i].reloadTime = 0;
        }
    }


    public static final void startShot() {
        cameraStep = 9;
        // Example: shotPower 100 gives 3000 + 49152 = 52152.
        zoomLimit = ((shotPower * 90) / 3) + 49152;
        ZoneCar.syncPairs();
        collisionCount = 0;
        strikeBall(cueBall.pair, false);
        if (!isSinglePlayer) {
            runSearch();
            retryCount = 0;
            moveTotal = 0;
        }
    }


    public static final void checkAutoMove() {
        if ((cursorMode == 2 && keyHeld[activePlayer]) || (activePlayer == 0 && keyHeld[0])) {
            keyHeld[activePlayer] = false;
            switch (playerStyles[activePlayer]) {
            case 1:
                enqueueEvent(46, 0);
                return;
            case 3:
                enqueueEvent(mode != 1 ? 48 : 45, 0);
                return;
            case 11:
                enqueueEvent(47, 0);
                return;
            default:
                return;
            }
        }
    }


    private void loadLogo(int id) {
        if (background != null) {
            background = null;
        }
        if (id == 1) {
            background = loadImage("logo0");
        } else if (id == 2) {
            background = loadImage("logo1");
        }
    }


    private void drawLogo(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(background, 0, 0, 20);
    }


    public static void handleMenuKey() {
        switch (nextBufferByte(ScreenRenderer.newLabels)) {
        case 28:
        case 61:
            ScreenRenderer.drawIntroScreen(graphics);
            stackTop--;
            currentOp = stateStack[stackTop];
            menuMode = 1;
            return;
        case 29:
            stackTop++;
            stateStack[stackTop] = 30;
            currentOp = 30;
            menuMode = 0;
            return;
        case 30:
            stackTop++;
            stateStack[stackTop] = 32;
            currentOp = 32;
            menuMode = 0;
            return;
        case 31:
            helpLine = 27;
            stackTop++;
            stateStack[stackTop] = 15;
            currentOp = 15;
            menuMode = 0;
            return;
        case 32:
            helpLine = 23;
            stackTop++;
            stateStack[stackTop] = 15;
            currentOp = 15;
            menuMode = 0;
            return;
        default:
            ScreenRenderer.drawTextPage(graphics, ScreenRenderer.newLabels, true, -1, -1);
            return;
        }
    }


    public void updateFrame() {
        if (cueIcon == null) {
            cueIcon = loadImage("cue1");
        }
        if (imgPieces == null) {
            imgPieces = loadImage("power");
        }
        if (apIcon == null) {
            apIcon = loadImage("ap");
        }
        if (backIcon == null) {
            backIcon = loadImage("back");
        }
        logoFrame++;
        if (logoFrame > (ScreenRenderer.wobbleOffsets.length >> 1) - 1) {
            logoFrame = 0;
        }
        if (!isTransitioning) {
            dealRoll++;
            if (dealRoll > ScreenRenderer.menuXOffsets.length - 1) {
                dealRoll = 0;
            }
            if (keyBuffer[0] == -1) {
                wrapCursorDown(0, 5);
            } else if (keyBuffer[0] == -2) {
                wrapCursorUp(5, 0);
            } else if (keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
                isTransitioning = true;
            }
        }
        if (isTransitioning) {
            dealRoll++;
            if (dealRoll > ScreenRenderer.menuXOffsets.length - 1) {
                // During the transition the roll holds at its last entry, while menuSlideX
                // slides down by 6 per frame until -80. Only then is the chosen entry carried out.
                dealRoll = (byte) (ScreenRenderer.menuXOffsets.length - 1);
                menuSlideX -= 6;
                if (menuSlideX < -80) {
                    menuSlideX = -80;
                    isTransitioning = false;
                    switch (cursorIndex) {
                    case 0:
                        stackTop++;
                        stateStack[stackTop] = 51;
                        currentOp = 51;
                        menuMode = 0;
                        return;
                    case 1:
                        currentOp = 50;
                        menuMode = 0;
                        return;
                    case 2:
                        subMode = 7;
                        invalidated = false;
                        nextAction = 39;
                        menuMode = 2;
                        return;
                    case 3:
                        subMode = 9;
                        stackTop++;
                        stateStack[stackTop] = 32;
                        currentOp = 32;
                        menuMode = 0;
                        return;
                    case 4:
                        nextAction = 52;
                        menuMode = 2;
                        return;
                    case 5:
                        subMode = 11;
                        helpLine = 35;
                        stackTop++;
                        stateStack[stackTop] = 15;
                        currentOp = 15;
                        menuMode = 0;
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }


    public static void handleTurnState() {
        // The priority order is queued events, then a change of player, then pending balls, then a
        // jump or move, then end of game. Each branch pushes a state and returns.
        if (!queueEmpty()) {
            moveType = -1;
            stackTop++;
            stateStack[stackTop] = 43;
            currentOp = 43;
            menuMode = 0;
            return;
        }
        if (currentDir != activePlayer) {
            currentDir = activePlayer;
            stackTop++;
            stateStack[stackTop] = 24;
            currentOp = 24;
            menuMode = 0;
            return;
        }
        if (respotPending) {
            int[] vec = new int[2];
            int step = 73728;
            // Only one pending cell is handled per call, from bit 15 down to bit 1; bit 0 is never
            // looked at. The method returns after each one, and respotPending is cleared only once
            // no bit is left.
            for (int bit = 15; bit > 0; bit--) {
                if (((pottedMask >> bit) & 1) != 0) {
                    ZoneCar zone = balls[bit];
                    int tmp = -589824;
                    setVec2XY(vec, zone.posX, zone.posY);
                    zone.posX = 622592;
                    zone.posY = tmp;
                    while (ZoneCar.isBlocked(zone)) {
                        zone.posY += step;
                        if (zone.posY >= -184320) {
                            zone.posY = -663552;
                            step = -step;
                        }
                    }
                    zone.targeted = false;
                    zone.arrived = false;
                    zone.target = null;
                    zone.level = 3;
                    zone.controller.setSequence(2);
                    setVec2XY(zone.rangeMin, zone.posX, zone.posY);
                    zone.setPosition(vec[0], vec[1]);
                    activePanel = zone;
                    moveType = -1;
                    pottedMask &= ~(1 << bit);
                    stackTop++;
                    stateStack[stackTop] = 22;
                    currentOp = 22;
                    menuMode = 0;
                    return;
                }
            }
            respotPending = false;
        }
        if (busy && !isSinglePlayer) {
            activePanel = cueBall;
            moveType = choiceCounts[activePlayer] != -1 ? 18 : 5;
            canJump = true;
        }
        if (canJump && !isMenuOpen) {
            resetRound();
            activePanel = cueBall;
            moveType = choiceCounts[activePlayer] != -1 ? 18 : 5;
            if (moveType == 18) {
                stackTop++;
                stateStack[stackTop] = 18;
                currentOp = 18;
                menuMode = 0;
                return;
            }
            setVec2XY(cueBall.rangeMin, 589824, -1490944);
            stackTop++;
            stateStack[stackTop] = 22;
            currentOp = 22;
            menuMode = 0;
            return;
        }
        if (!finishing) {
            resetRound();
            if (choiceCounts[activePlayer] == -1) {
                stackTop++;
                stateStack[stackTop] = 6;
                currentOp = 6;
                menuMode = 0;
                return;
            }
            stackTop++;
            stateStack[stackTop] = 19;
            currentOp = 19;
            menuMode = 0;
            return;
        }
        stackTop++;
        stateStack[stackTop] = 10;
        currentOp = 10;
        menuMode = 0;
    }


   public void handleAction() {
      byte action = nextBufferByte(ScreenRenderer.wLabels);
      if (action == 63) {
         switch (helpLine) {
            case 21:
            case 24:
            case 27:
               switch (cursorMode) {
                  case 0:
                     if (helpLine == 24) {
                        this.selectTables(levelIndices[0], levelIndices[1] + 1);
                     } else {
                        this.selectTables(levelIndices[0], levelIndices[1]);
                     }

                     this.returnToStateDirect(2);
                     return;
                  case 1:
                     this.returnToStateDirect(45);
                     return;
                  case 2:
                  case 3:
                     this.returnToStateDirect(46);
                     return;
                  case 5:
                     // replace the current screen with screen 21
                     stateStack[--stackTop] = 21;
                     currentOp = 21;
                     menuMode = 0;
                     return;
                  default:
                     return;
               }
            default:
               break;
            case 23:
               if (charPending && cursorMode == 5) {
                  charPending = false;
                  ScreenRenderer.saveRecords();
                  enqueueEvent(3, 0);
                  moveType = 28;
                  stateStack[++stackTop] = 43;
                  currentOp = 43;
                  menuMode = 0;
                  return;
               }

               this.returnToStateDirect(28);
               return;
            case 25:
               awaitingReset = true;
               awaitingPlay = false;
               currentOp = stateStack[--stackTop];
               menuMode = 1;
               return;
            case 26:
               gameOver2 = false;
               currentOp = stateStack[--stackTop];
               menuMode = 1;
               return;
            case 35:
               currentOp = 86;
               if (player != null) {
                  ScreenRenderer.stopMusic();
               }

               canRetry = false;
               this.returnToStateDirect(-1);
               return;
            case 37:
               currentOp = stateStack[--stackTop];
               menuMode = 1;
               return;
         }
      } else if (action == 64) {
         switch (helpLine) {
            case 21:
               switch (cursorMode) {
                  case 5:
                     if (charPending) {
                        charPending = false;
                        ScreenRenderer.saveRecords();
                        if (matchType == 4) {
                           enqueueEvent(3, 0);
                           moveType = 45;
                           stateStack[++stackTop] = 43;
                           currentOp = 43;
                           menuMode = 0;
                           return;
                        }

                        if (matchType == 5) {
                           enqueueEvent(3, 0);
                           moveType = 46;
                           stateStack[++stackTop] = 43;
                           currentOp = 43;
                           menuMode = 0;
                           return;
                        }
                     }
                     break;
                  default:
                     break;
               }

               this.returnToStateDirect(28);
               return;
            default:
               break;
            case 23:
            case 27:
               currentOp = stateStack[--stackTop];
               menuMode = 1;
               return;
            case 24:
               this.returnToStateDirect(28);
               return;
            case 25:
               awaitingReset = false;
               awaitingPlay = false;
               currentOp = stateStack[--stackTop];
               menuMode = 1;
               return;
            case 26:
               gameOver2 = false;
               this.toggleTurn();
               currentOp = stateStack[--stackTop];
               menuMode = 1;
               return;
            case 35:
               currentOp = stateStack[--stackTop];
               menuMode = 1;
               return;
            case 37:
               canJump = false;
               currentOp = stateStack[--stackTop];
               menuMode = 1;
               return;
         }
      } else {
         if (action == 70) {
            this.setupPlayers(1 - currentDir, currentDir);
            currentOp = stateStack[--stackTop];
            menuMode = 1;
            return;
         }

         if (action == 71) {
            this.setupPlayers(currentDir, 1 - currentDir);
            currentOp = stateStack[--stackTop];
            menuMode = 1;
            return;
         }

         if (action == 61) {
            currentOp = stateStack[--stackTop];
            menuMode = 1;
            return;
         }
      }

   }


   /**
    * Each toggle is saved at once, and music starts or stops to match the new musicOn value.
    */
   public static void toggleOption() {
      byte choice = nextBufferByte(ScreenRenderer.gotoLabels);
      switch (choice) {
         case 12:
            musicOn = !musicOn;
            if (!musicOn) {
               ScreenRenderer.stopMusic();
            } else {
               ScreenRenderer.playMusic();
            }

            ScreenRenderer.saveRecords();
            break;
         case 13:
            showGuideLines = !showGuideLines;
            ScreenRenderer.saveRecords();
            break;
         case 61:
            currentOp = stateStack[--stackTop];
            menuMode = 1;
      }

   }


   public void handleNavigation() {
      if (keyBuffer[0] == -1) {
         this.wrapCursorDown(0, 2);
      } else if (keyBuffer[0] == KEY_DOWN) {
         this.wrapCursorUp(2, 0);
      } else if (keyBuffer[0] == -7) {
         currentOp = stateStack[--stackTop];
         menuMode = 0;
      } else if (keyBuffer[0] == -6 || keyBuffer[0] == KEY_SELECT || keyBuffer[0] == -5) {
         switch (cursorIndex) {
            case 0:
               pendingCommand = 11;
               stateStack[++stackTop] = 27;
               currentOp = 27;
               menuMode = 0;
               return;
            case 1:
               stateStack[++stackTop] = 37;
               currentOp = 37;
               menuMode = 0;
               return;
            case 2:
               pendingCommand = 12;
               stateStack[++stackTop] = 27;
               currentOp = 27;
               menuMode = 0;
               return;
         }
      }

   }


   public void moveSelection() {
      if (keyBuffer[0] == -6 || keyBuffer[0] == KEY_SELECT || keyBuffer[0] == -5) {
         currentOp = stateStack[stackTop];
         menuMode = 2;
         cursorIndex = 0;
         --stackTop;
      } else if (keyBuffer[0] == -1 && menuIndex > 0) {
         --menuIndex;
      } else if (menuIndex < menuLabels.length - 1 && keyBuffer[0] == KEY_DOWN) {
         ++menuIndex;
      }

   }


   public static void handleBack() {
      if (keyBuffer[0] == -6) {
         stateStack[++stackTop] = 31;
         currentOp = 31;
         menuMode = 0;
      } else if (keyBuffer[0] == KEY_SELECT || keyBuffer[0] == -5) {
         finishing = true;
         shotPower = powerMeter;
         cameraStep = 1;
         currentOp = stateStack[--stackTop];
         menuMode = 1;
         nextAction = 0;
      } else if (keyBuffer[0] == -7) {
         powerMeter = 0;
         bgStateA.update();
         // Coming from the hit-point view (phaseStarted), this key stays on the current screen
         // and sets nextAction 7 instead of popping.
         if (phaseStarted) {
            menuMode = 2;
            nextAction = 7;
         } else {
            if (cursorMode == 5) {
               bonusCounter = 0;
            }

            cameraStep = 1;
            currentOp = stateStack[--stackTop];
            menuMode = 1;
            nextAction = 0;
         }
      }

   }


   public static void processTurn() {
      if (!queueEmpty()) {
         moveType = -1;
         stateStack[++stackTop] = 43;
         currentOp = 43;
         menuMode = 0;
      } else if (currentDir != activePlayer) {
         currentDir = activePlayer;
         stateStack[++stackTop] = 24;
         currentOp = 24;
         menuMode = 0;
      } else if (busy && canJump) {
         cueBall.rangeMin[0] = cueBall.posX;
         cueBall.rangeMin[1] = cueBall.posY;
         activePanel = cueBall;
         stateStack[++stackTop] = 22;
         currentOp = 22;
         menuMode = 0;
      } else if (isPaused && moveSpeed > 0) {
         if (levelIndex == 4) {
            if (moveSpeed != 3) {
               moveSpeed = 3;
            } else {
               moveSpeed = 0;
            }
         } else {
            moveSpeed = 0;
         }

         isPaused = false;
         ++moveOffset;
         enqueueEvent(ScreenRenderer.sizeTable[levelIndex][1] + moveOffset, 1);
         moveType = -1;
         stateStack[++stackTop] = 43;
         currentOp = 43;
         menuMode = 0;
      } else if (keyBuffer[0] != KEY_SELECT && keyBuffer[0] != -5) {
         if (keyBuffer[0] == 48 && !gameOver) {
            menuMode = 2;
            nextAction = 7;
         } else if (keyBuffer[0] == -6) {
            stateStack[++stackTop] = 31;
            currentOp = 31;
            menuMode = 0;
         } else {
            if (keyBuffer[0] == -6 && canJump) {
               busy = true;
            }

            if (!scrollLocked) {
               boolean flag = false;
               if (keyBuffer[1] == -3 || keyBuffer[1] == 52) {
                  flag = true;
                  setCursor(scrollStep);
               }

               if (keyBuffer[1] == -4 || keyBuffer[1] == 54) {
                  flag = true;
                  setCursor(-scrollStep);
               }

               if (keyBuffer[0] == 35) {
                  flag = true;
                  setCursor(2097152);
               }

               if (keyBuffer[0] == 49) {
                  flag = true;
                  cycleTarget(1);
               }

               if (keyBuffer[0] == 51) {
                  flag = true;
                  cycleTarget(-1);
               }

               // holding a key accelerates the step, releasing resets it
               if (flag) {
                  scrollStep = Math.min(scrollStep + 8192, 98304);
               } else {
                  scrollStep = 4096;
               }
            }

         }
      } else {
         menuMode = 2;
         nextAction = 9;
      }

   }


   public static void handleResults() {
      ZoneCar.blockedMask = 0;
      ZoneCar.tickAll(isSinglePlayer ? 66 : 132 >= frameDelta ? frameDelta : 132);
      if (keyBuffer[0] == -6) {
         stateStack[++stackTop] = 31;
         currentOp = 31;
         menuMode = 0;
      } else {
         if (ZoneCar.blockedMask != 0) {
            return;
         }

         buildStack();
         menuMode = 2;
         nextAction = 14;
      }

   }


   public void wrapCursorDown(int limit, int value) {
      cursorIndex = cursorIndex <= limit ? value : --cursorIndex;
   }


   public void wrapCursorUp(int limit, int value) {
      cursorIndex = cursorIndex >= limit ? value : ++cursorIndex;
   }


   public void advanceAnimation() {
      ++this.byteCounter;
      if (this.byteCounter >= 17) {
         this.byteCounter = 0;
         menuMode = 1;
      }

   }


   public void advanceTimeout() {
      ++this.byteCounter;
      if (this.byteCounter >= 5) {
         this.byteCounter = 0;
         menuMode = 2;
      }

   }


   private void loadImages() {
      if (imgCue == null) {
         imgCue = loadImage("cue0");
      }

      if (doneImage == null) {
         doneImage = loadImage("mainMenu");
      }

      if (imgTitle == null) {
         imgTitle = loadImage("title");
      }

      if (imgMenuBg == null) {
         imgMenuBg = loadImage("mu");
      }

   }


   private void releaseImages() {
      if (doneImage != null) {
         doneImage = null;
      }

      if (imgTitle != null) {
         imgTitle = null;
      }

      if (imgCue != null) {
         imgCue = null;
      }

      if (imgMenuBg != null) {
         imgMenuBg = null;
      }

   }


    public void updateState() {
        if (currentState != currentOp) {
            currentState = currentOp;
        }

        if (currentSubState != menuMode) {
            currentSubState = menuMode;
        }

        // currentState selects the screen; currentSubState is its phase: 0 enters, 1 runs, 2 leaves
        stateSwitch: switch (currentState) {
            case 0:
                switch (currentSubState) {
                    case 0:
                        advanceAnimation();
                        break;

                    case 1:
                        advanceTimeout();
                        break;

                    case 2:
                        stateStack[stackTop] = 29;
                        currentOp = 29;
                        menuMode = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                switch (currentSubState) {
                    case 0:
                        playKind = 1;
                        manualTurn = false;
                        reloadBalls(2);
                        resetBallMasks();
                        storyShown = false;
                        demoMode = false;
                        finishing = false;
                        isCapturing = false;
                        secondLag = false;
                        isSinglePlayer = true;
                        partnerSprite.setPosition(0, 0);
                        cameraStep = 1;
                        bgStateA.update();
                        tableOffsetX = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        bgStateA.update();
                        // Queued dialogs are shown first, then the view switches to the active
                        // player, and only then does the round proceed. finishing leads to 11;
                        // otherwise choiceCounts of -1 leads to 8 and any other value to 19.
                        if (!queueEmpty()) {
                            moveType = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }
                        if (currentDir != activePlayer) {
                            currentDir = activePlayer;
                            stackTop++;
                            stateStack[stackTop] = 24;
                            currentOp = 24;
                            menuMode = 0;
                            return;
                        }
                        if (!finishing) {
                            resetRound();
                            if (choiceCounts[activePlayer] == -1) {
                                stackTop++;
                                stateStack[stackTop] = 8;
                                currentOp = 8;
                                menuMode = 0;
                                return;
                            }
                            stackTop++;
                            stateStack[stackTop] = 19;
                            currentOp = 19;
                            menuMode = 0;
                            return;
                        }
                        stackTop++;
                        stateStack[stackTop] = 11;
                        currentOp = 11;
                        menuMode = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (currentSubState) {
                    case 0:
                        isMenuOpen = false;
                        startTurn();
                        menuMode = 1;
                        break;

                    case 1:
                        handleTurnState();
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                switch (currentSubState) {
                    case 0:
                        if (activePlayer == 0 && aimDir == 2 || activePlayer == 1 && aimDir == 3) {
                            moveKind = 0;
                        } else {
                            moveKind = 1;
                        }

                        // The event is 54 + 3 × levelIndices[1] for moveKind 1 and one
                        // higher for moveKind 0; for character 2 that is 60 or 61. No event is
                        // queued when playKind is 1 or cursorMode is neither 0 nor 1.
                        if (playKind != 1 && (cursorMode == 1 || cursorMode == 0)) {
                            if (moveKind == 0) {
                                enqueueEvent(55 + 3 * levelIndices[1], 1);
                                menuMode = 1;
                                return;
                            }
                            enqueueEvent(54 + 3 * levelIndices[1], 1);
                        }

                        menuMode = 1;
                        break;

                    case 1:
                        if (!queueEmpty()) {
                            moveType = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }

                        // playKind is 1 after screen 1's enter phase. In that case this screen
                        // goes to screen 1 when aimDir is 1 and to screen 2 otherwise.
                        if (playKind == 1) {
                            if (aimDir == 1) {
                                returnToStateDirect(1);
                                return;
                            }

                            returnToStateDirect(2);
                            return;
                        }

                        // playKind 21 pops back to the caller at phase 1 without any result
                        // screen.
                        if (playKind == 21) {
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 1;
                            return;
                        }

                        // When dialogVariant is not 1, the result goes to screen 4 if moveKind is
                        // 0 and dialogVariant is not 2, or if dialogVariant is 2 and moveKind
                        // equals currentDir. Every other case goes to screen 23. dialogVariant 1
                        // goes to screen 41 below.
                        if (dialogVariant != 1) {
                            if (moveKind == 0 && dialogVariant != 2) {
                                stackTop--;
                                stateStack[stackTop] = 4;
                                currentOp = 4;
                                menuMode = 0;
                                return;
                            }

                            if (moveKind == currentDir && dialogVariant == 2) {
                                stackTop--;
                                stateStack[stackTop] = 4;
                                currentOp = 4;
                                menuMode = 0;
                                return;
                            }

                            stackTop--;
                            stateStack[stackTop] = 23;
                            currentOp = 23;
                            menuMode = 0;
                            return;
                        }

                        stateStack[stackTop] = 41;
                        currentOp = 41;
                        menuMode = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                switch (currentSubState) {
                    case 0:
                        applyBonus(dialogVariant);
                        setDeadline(40L);
                        menuMode = 1;
                        break;

                    case 1:
                        if (isTimedOut()) {
                            switch (dialogVariant) {
                                case 0:
                                    menuMode = 2;
                                    nextAction = 42;
                                    return;

                                case 1:
                                    gameParams[4]++;
                                    gameParams[5] = 3;
                                    ScreenRenderer.saveRecords();
                                    menuMode = 2;
                                    nextAction = 40;
                                    return;

                                case 2:
                                case 3:
                                    helpLine = 24;
                                    stackTop++;
                                    stateStack[stackTop] = 15;
                                    currentOp = 15;
                                    menuMode = 0;
                                    return;

                                case 5:
                                    returnToStateDirect(28);
                                    return;

                                default:
                                    break;
                            }
                        }
                        break;

                    case 2:
                        if (subMode == 4) {
                            ScreenRenderer.saveRecords();
                        }

                        stopBalls();
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                switch (currentSubState) {
                    case 0:
                        cameraStep = 0;
                        cueBall.arrived = false;
                        cueBall.target = null;
                        cueBall.targeted = false;
                        cueBall.cooldown = 0;
                        cueBall.reloadTime = 0;
                        cueBall.controller.setSequence(2);
                        cueBall.level = 3;
                        // At a break with the cue ball in hand (busy), the sprite stays where it
                        // is and sets returningToMap. Otherwise it is placed at the fixed start.
                        if (busy && !isSinglePlayer) {
                            returningToMap = true;
                        } else {
                            cueBall.posX = 589824;
                            cueBall.posY = -1490944;
                        }
                        textColor = 49216;
                        fillColor = 16777215;
                        menuMode = 1;
                        break;

                    case 1:
                        if (!queueEmpty()) {
                            moveType = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            nextAction = 0;
                            return;
                        }

                        if (moveCueBallInHand()) {
                            // While moveCueBallInHand returns true, stepSize climbs by 4096 per
                            // tick from 16384 and stops at 65536, reaching the cap after 12 ticks
                            // (16384 + 12 × 4096 = 65536). As soon as the check is false it drops
                            // straight back to 16384.
                            stepSize = Math.min(stepSize + 4096, 65536);
                        } else {
                            stepSize = 16384;
                        }

                        headSprite.update();
                        cueBall.update();

                        if (keyBuffer[0] == -6) {
                            stackTop++;
                            stateStack[stackTop] = 31;
                            currentOp = 31;
                            menuMode = 0;
                            nextAction = 0;
                            return;
                        }
                        // Leaving requires key 53 or -5 and ZoneCar.isBlocked(cueBall) to be
                        // false. If either is missing, this screen keeps running.
                        if (keyBuffer[0] != 53 && keyBuffer[0] != -5 || ZoneCar.isBlocked(cueBall)) {
                            break;
                        }
                        headSprite.controller.setSequence(0);
                        isMenuOpen = true;
                        currentOp = stateStack[stackTop];
                        menuMode = 2;
                        stackTop--;
                        return;

                    case 2:
                        busy = false;
                        headSprite.arrived = true;
                        isMenuOpen = true;
                        currentOp = stateStack[stackTop];
                        menuMode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                switch (currentSubState) {
                    case 0:
                        scrollLocked = false;
                        resetRound();
                        phaseStarted = false;
                        collectTargets();
                        scrollPos = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        processTurn();
                        break;

                    case 2:
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 7:
                switch (currentSubState) {
                    case 0:
                        moveCueTip(0, 0);
                        if (playKind == 21 && !storyShown) {
                            if (levelIndex == 1) {
                                enqueueEvent(10, 1);
                            } else if (levelIndex == 2) {
                                enqueueEvent(15, 1);
                            }
                        }
                        phaseStarted = true;
                        menuMode = 1;
                        break;

                    case 1:
                        handleAimInput();
                        break;

                    case 2:
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 8:
                switch (currentSubState) {
                    case 0:
                        powerMeter = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        bgStateA.update();
                        if (keyBuffer[0] != 53 && keyBuffer[0] != -5) {
                            if (keyBuffer[0] == -6) {
                                stackTop++;
                                stateStack[stackTop] = 31;
                                currentOp = 31;
                                menuMode = 0;
                                return;
                            }
                            break;
                        }
                        stateStack[stackTop] = 9;
                        currentOp = 9;
                        menuMode = 0;
                        return;

                    default:
                        break;
                }
                break;

            case 9:
                switch (currentSubState) {
                    case 0:
                        cameraStep = 5;
                        powerMeter = 0;
                        shotPower = powerMeter;
                        powerRising = true;
                        bgStateA.update();
                        menuMode = 1;
                        break;

                    case 1:
                        handleBack();
                        break;

                    case 2:
                        cameraStep = 1;
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 10:
                switch (currentSubState) {
                    case 0:
                        startShot();
                        menuMode = 1;
                        break;

                    case 1:
                        handleTurn();
                        break;

                    case 2:
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 11:
                switch (currentSubState) {
                    case 0:
                        // timeUp is decided once at entry from shotPower. Phase 2 clears it
                        // together with setting timeLimit to 750.
                        if (shotPower >= 13108) {
                            timeUp = true;
                        }
                        cameraStep = 4;
                        menuMode = 1;
                        break;

                    case 1:
                        bgStateA.update();
                        if (keyBuffer[0] == -6) {
                            stackTop++;
                            stateStack[stackTop] = 31;
                            currentOp = 31;
                            menuMode = 0;
                            return;
                        }
                        if (camZoom <= 36864) {
                            if (!isSinglePlayer) {
                                menuMode = 2;
                                nextAction = 12;
                                return;
                            }
                            menuMode = 2;
                            nextAction = 13;
                            return;
                        }
                        break;

                    case 2:
                        powerMeter = 0;
                        cameraStep = 10;
                        timeLimit = 750;
                        timeUp = false;
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 12:
                switch (currentSubState) {
                    case 0:
                        battleRunning = true;
                        isPending = true;
                        strikeBall(cueBall, false);
                        moveIndex = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        if (countdown != -1 && !isSinglePlayer) {
                            if (countdown > 0) {
                                ZoneCar.tickAll(66);
                                bgStateA.update();
                                countdown--;
                                break;
                            }
                            if (moveIndex < moveTotal) {
                                if (moveIndex == 0) {
                                    startTime = nowMillis;
                                }
                                restoreState(moveIndex);
                                break;
                            }
                            for (ZoneCar player = ZoneCar.ballList; player != null; player = player.next) {
                                player.copyFrom(player.pair);
                            }
                            for (ZoneCar sprite = spriteHead; sprite != null; sprite = sprite.parent) {
                                if (!sprite.arrived) {
                                    sprite.update();
                                }
                            }
                            tableOffsetX = endFrame;
                            menuMode = 2;
                            nextAction = 13;
                            return;
                        }
                        menuMode = 2;
                        nextAction = 13;
                        return;

                    case 2:
                        battleRunning = false;
                        isPending = false;
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 13:
                switch (currentSubState) {
                    case 0:
                        battleRunning = true;
                        isPending = true;
                        ZoneCar.syncPairs();
                        roundOver = false;
                        if (isSinglePlayer) {
                            tableOffsetX = 0;
                            scrollOffset = 0;
                            strikeBall(cueBall, false);
                        }
                        extraTurn = false;
                        canJump = false;
                        renderScreen();
                        menuMode = 1;
                        break;

                    case 1:
                        handleResults();
                        break;

                    case 2:
                        battleRunning = false;
                        isPending = false;
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 14:
                switch (currentSubState) {
                    case 0:
                        if (!isSurvival) {
                            updateTurn();
                        }
                        // ballMasks has four entries per player (CELL_SIZE): player 0 starts at
                        // index 0 and player 1 at index 4. This test needs the first entry to
                        // equal exactly 256, while the hint check further down only needs bit
                        // 0x100 set.
                        if (playKind != 1 && (mode == 0 || mode == 1) && ballMasks[(activePlayer << 2) + 0] == 256 && playerStyles[activePlayer] != 8) {
                            playerStyles[activePlayer] = 8;
                        }
                        movedThisTurn = true;
                        menuMode = 1;
                        break;

                    case 1:
                        if (isPending && demoMode && dialogVariant != 5) {
                            stackTop++;
                            stateStack[stackTop] = 20;
                            currentOp = 20;
                            menuMode = 0;
                            return;
                        }

                        if (firstTurnDone && choiceCounts[currentDir] == -1 && mode == 1 && aimDir == 0) {
                            firstTurnDone = false;
                            helpLine = 36;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }

                        if (firstTurnDone && choiceCounts[currentDir] != -1 && mode == 1 && aimDir == 0) {
                            firstTurnDone = false;
                            int firstPlayer;
                            setupPlayers(firstPlayer = randomInt(2), 1 - firstPlayer);
                            enqueueEvent(firstPlayer != 1 ? 49 : 50, 1);
                        }

                        if (!queueEmpty()) {
                            moveType = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }

                        if (currentDir != activePlayer) {
                            currentDir = activePlayer;
                            stackTop++;
                            stateStack[stackTop] = 24;
                            currentOp = 24;
                            menuMode = 0;
                            return;
                        }

                        if (hintPending[activePlayer] && (ballMasks[(activePlayer << 2) + 0] & 0x100) != 0) {
                            hintPending[activePlayer] = false;
                            enqueueEvent(36, 0);
                        }

                        if (movedThisTurn && canJump && choiceCounts[activePlayer] == -1 && mode == 1 && !extraTurn && isSinglePlayer) {
                            movedThisTurn = false;
                            helpLine = 37;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }

                        if (movedThisTurn && canJump && choiceCounts[activePlayer] != -1 && mode == 1) {
                            movedThisTurn = false;
                        }

                        if (awaitingPlay && choiceCounts[activePlayer] == -1 && aimDir == 0) {
                            helpLine = 25;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }

                        if (awaitingPlay && choiceCounts[activePlayer] != -1 && aimDir == 0) {
                            awaitingPlay = false;
                            awaitingReset = false;
                        }

                        if (gameOver2 && choiceCounts[activePlayer] == -1 && !isSurvival && aimDir == 0) {
                            helpLine = 26;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }

                        if (isSurvival && choiceCounts[activePlayer] != -1 && aimDir == 0) {
                            gameOver2 = false;
                            isSurvival = false;
                            toggleTurn();
                        } else if (playKind == 1 && !demoMode && !isCapturing) {
                            isCapturing = true;
                            // The first lag ball stays on the table as the partner, at the same
                            // height; rule state 22 compares it with the second.
                            secondLag = true;
                            firstLagBall = partnerSprite;
                            secondLagBall = cueBall;
                            partnerSprite.setPosition(cueBall.posX + 73728 + 16384, cueBall.posY);
                            reloadBalls(2);
                            partnerSprite.update();
                            partnerSprite.arrived = false;
                            partnerSprite.targeted = false;
                            resetBallMasks();
                            camZoom = 131072;
                            finishing = false;
                            checkAutoMove();
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 1;
                            return;
                        }

                        if (cursorMode == 5) {
                            enqueueEvent(ScreenRenderer.sizeTable[levelIndex][1] + ScreenRenderer.sizeTable[levelIndex][2] - (aimDir != 2 ? 1 : 2), 1);
                        }

                        if (aimDir != 0) {
                            menuMode = 2;
                            nextAction = 3;
                            return;
                        }

                        if (queueEmpty()) {
                            camZoom = 131072;
                            finishing = false;
                            checkAutoMove();
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 1;
                            return;
                        }
                        break;

                    case 2:
                        camZoom = 131072;
                        finishing = false;
                        checkAutoMove();
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 15:
                switch (currentSubState) {
                    case 0:
                        logoFrame = 0;
                        dealRoll = 0;
                        menuSlideX = 0;
                        // wLabels[5] is 1 except for help lines 21, 24 and 36. Line 36 also uses
                        // 70 and 71 instead of 63 and 64 in slots 0 and 1.
                        ScreenRenderer.wLabels[5] = 1;
                        if (helpLine == 21 || helpLine == 24 || helpLine == 36) {
                            ScreenRenderer.wLabels[5] = 0;
                        }
                        if (helpLine == 36) {
                            ScreenRenderer.wLabels[0] = 70;
                            ScreenRenderer.wLabels[1] = 71;
                        } else {
                            ScreenRenderer.wLabels[0] = 63;
                            ScreenRenderer.wLabels[1] = 64;
                        }
                        ScreenRenderer.wLabels[2] = (byte) helpLine;
                        menuMode = 1;
                        break;

                    case 1:
                        handleAction();
                        break;

                    default:
                        break;
                }
                break;

            case 16:
                switch (currentSubState) {
                    case 0: {
                        for (int i = 0; i < 3; i++) {
                            if (imgPanels[i] != null) {
                                imgPanels[i] = null;
                            }
                        }
                        currentRow = 0;
                        int level = gameParams[4];
                        // The row of rangeTable chosen by gameParams[4] gives rangeMin and
                        // rangeMax, and bonusPoints starts at the lower end.
                        rangeMin = ScreenRenderer.rangeTable[level][0];
                        rangeMax = ScreenRenderer.rangeTable[level][1];
                        bonusPoints = rangeMin;
                        menuMode = 1;
                        break;
                    }

                    case 1:
                        if (!queueEmpty()) {
                            moveType = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }
                        ScreenRenderer.drawScoreScreen(graphics);
                        break;

                    case 2:
                        ScreenRenderer.drawLoading(graphics);
                        currentRow = gameParams[3];
                        if (currentRow < rangeMin) {
                            bonusPoints = 0;
                        }
                        currentOp = nextAction;
                        stateStack[stackTop] = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 17:
                switch (currentSubState) {
                    case 0:
                        setDeadline(1000L);
                        menuMode = 1;
                        break;

                    case 1:
                        if (keyBuffer[0] == 57) {
                            stopBalls();
                            setDeadline(1000L);
                            return;
                        }
                        if (!isTimedOut()) {
                            ScreenRenderer.drawIntroScreen(graphics);
                            ScreenRenderer.drawBallNumbers(graphics);
                            return;
                        }
                        stopBalls();
                        stackTop--;
                        currentOp = stateStack[stackTop];
                        menuMode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 18:
                switch (currentSubState) {
                    case 0:
                        cameraStep = 0;
                        cueBall.arrived = false;
                        cueBall.targeted = false;
                        cueBall.cooldown = 0;
                        cueBall.reloadTime = 0;
                        cueBall.controller.setSequence(2);
                        cueBall.level = 3;
                        setVec2XY(playerPos, cueBall.posX, cueBall.posY);
                        if (isSinglePlayer) {
                            cueBall.posX = 589824;
                            cueBall.posY = -1490944;
                        } else {
                            cueBall.posX = levelTable[levelIndices[1] * 14 + 9];
                            cueBall.posY = levelTable[levelIndices[1] * 14 + 10];
                        }
                        transitionStep = 0;
                        changeState(0, 0);
                        setDeadline(1000L);
                        menuMode = 1;
                        break;

                    case 1:
                        changeState(transitionStep, 1);
                        bgStateA.update();
                        if (transitionStep == -1 && isTimedOut()) {
                            if (!ZoneCar.isBlocked(cueBall)) {
                                if (!isMenuOpen) {
                                    isMenuOpen = true;
                                    moveType = -1;
                                    setVec2XY(cueBall.rangeMin, cueBall.posX, cueBall.posY);
                                    cueBall.setPosition(playerPos[0], playerPos[1]);
                                    stackTop++;
                                    stateStack[stackTop] = 22;
                                    currentOp = 22;
                                    menuMode = 0;
                                    return;
                                }
                                headSprite.controller.setSequence(0);
                                finishing = true;
                                powerMeter = shotPower;
                                currentOp = stateStack[stackTop];
                                menuMode = 2;
                                stackTop--;
                                return;
                            }
                            cueBall.translate(65536, 0);
                        }
                        break;

                    case 2:
                        bgStateA.update();
                        busy = false;
                        headSprite.arrived = true;
                        stopBalls();
                        isMenuOpen = true;
                        currentOp = stateStack[stackTop];
                        menuMode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 19:
                switch (currentSubState) {
                    case 0:
                        transitionStep = 0;
                        changeState(0, 0);
                        bgStateA.update();
                        setDeadline(1000L);
                        menuMode = 1;
                        break;

                    case 1:
                        changeState(transitionStep, 1);
                        bgStateA.update();
                        if (keyBuffer[0] == -6) {
                            stackTop++;
                            stateStack[stackTop] = 31;
                            currentOp = 31;
                            menuMode = 0;
                            return;
                        }
                        if (transitionStep == -1 && isTimedOut()) {
                            if (isSurvival) {
                                enqueueEvent(51, 1);
                                nextAction = 14;
                                menuMode = 2;
                                return;
                            }
                            gameOver2 = false;
                            finishing = true;
                            powerMeter = shotPower;
                            stopBalls();
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 1;
                            return;
                        }
                        break;

                    case 2:
                        stopBalls();
                        currentOp = nextAction;
                        stateStack[stackTop] = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 20:
                switch (currentSubState) {
                    case 0:
                        imgIntro = loadImage("nice");
                        niceTimer = 1500;
                        introStep = 0;
                        introX = -33;
                        menuMode = 1;
                        break;

                    case 1:
                        if (niceTimer > 0) {
                            niceTimer -= frameDelta;
                        }
                        if (niceTimer <= 0) {
                            stackTop--;
                            menuMode = 2;
                            nextAction = stateStack[stackTop];
                            return;
                        }
                        break;

                    case 2:
                        renderScreen();
                        isPending = false;
                        currentOp = nextAction;
                        menuMode = 1;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 21:
                switch (currentSubState) {
                    case 0:
                        if (!battleReady) {
                            battleReady = true;
                        }
                        activePlayer = 0;
                        if (subMode == 11) {
                            loadTable(0);
                        } else {
                            loadTable(levelIndices[0]);
                        }
                        activePlayer = 1;
                        loadTable(4);
                        reloadBalls(ScreenRenderer.sizeTable[levelIndex][0]);
                        applyDifficulty();
                        resetBallMasks();
                        resetAll();
                        enqueueEvent(ScreenRenderer.sizeTable[levelIndex][1], 1);
                        setupPhase = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        if (!battleReady) {
                            battleReady = true;
                        }
                        if (!queueEmpty()) {
                            moveType = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }
                        if (setupPhase != 3 && currentDir != activePlayer) {
                            currentDir = activePlayer;
                            stackTop++;
                            stateStack[stackTop] = 24;
                            currentOp = 24;
                            menuMode = 0;
                            return;
                        }
                        switch (setupPhase) {
                            case 0:
                                setupPhase = 1;
                                stackTop++;
                                stateStack[stackTop] = 6;
                                currentOp = 6;
                                menuMode = 0;
                                return;

                            case 1:
                                setupPhase = 3;
                                stackTop++;
                                stateStack[stackTop] = 10;
                                currentOp = 10;
                                menuMode = 0;
                                return;

                            case 3:
                                if (aimDir == 3) {
                                    helpLine = 21;
                                    stackTop++;
                                    stateStack[stackTop] = 15;
                                    currentOp = 15;
                                    menuMode = 0;
                                    return;
                                }
                                if (subMode == 11) {
                                    stateStack[stackTop] = 34;
                                    currentOp = 34;
                                    menuMode = 0;
                                    return;
                                }
                                if (levelIndex == 0) {
                                    stateStack[stackTop] = 34;
                                    currentOp = 34;
                                    menuMode = 0;
                                    return;
                                }
                                if (charPending) {
                                    charPending = false;
                                    ScreenRenderer.saveRecords();
                                    enqueueEvent(3, 0);
                                    moveType = -1;
                                    stackTop++;
                                    stateStack[stackTop] = 43;
                                    currentOp = 43;
                                    menuMode = 0;
                                    return;
                                }
                                if (subMode == 4) {
                                    stateStack[stackTop] = 34;
                                    currentOp = 34;
                                    menuMode = 0;
                                    return;
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 22:
                switch (currentSubState) {
                    case 0:
                        confirmFlag = false;
                        headSprite.controller.setSequence(0);
                        headSprite.arrived = false;
                        menuMode = 1;
                        break;

                    case 1:
                        headSprite.update();
                        activePanel.update();
                        if (headSprite.arrived) {
                            currentOp = stateStack[stackTop];
                            menuMode = 2;
                            stackTop--;
                            return;
                        }
                        // A confirm counts only once the menu sprite reaches sequence 1. With
                        // moveType -1 the menu just closes through its leave phase; otherwise
                        // moveType is pushed on top of this screen and entered.
                        if (confirmFlag && headSprite.controller.sequenceIndex == 1) {
                            if (moveType != -1) {
                                stackTop++;
                                stateStack[stackTop] = moveType;
                                currentOp = moveType;
                                menuMode = 0;
                                nextAction = 0;
                                return;
                            }
                            currentOp = stateStack[stackTop];
                            menuMode = 2;
                            stackTop--;
                            return;
                        }
                        break;

                    case 2:
                        activePanel.update();
                        currentOp = stateStack[stackTop];
                        menuMode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 23:
                switch (currentSubState) {
                    case 0:
                        setDeadline(30L);
                        if (subMode == 4) {
                            gameParams[3] -= bonusPoints;
                            ScreenRenderer.saveRecords();

                            if (gameParams[5] == 0) {
                                gameParams[0] = 3;
                                ScreenRenderer.saveRecords();
                            }
                        }
                        menuMode = 1;
                        break;

                    case 1:
                        if (isTimedOut()) {
                            stopBalls();
                            // gameParams[0] == 3 ends the game. When insertScore returns true,
                            // event 52 is queued and screen 39 follows the dialog through
                            // moveType; otherwise the game goes to screen 39 directly.
                            if (gameParams[0] == 3) {
                                gameEnded = true;
                                if (insertScore()) {
                                    enqueueEvent(52, 0);
                                    moveType = 39;
                                    menuMode = 2;
                                    nextAction = 43;
                                    return;
                                }
                                returnToStateDirect(39);
                                return;
                            }
                            helpLine = 21;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }
                        break;

                    case 2:
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 24:
                switch (currentSubState) {
                    case 0:
                        menuMode = 1;
                        break;

                    case 1: {
                        boolean turnStarted = false;
                        if (currentDir == 0) {
                            facingLeft = true;
                            // Player 0's view scrolls until tableOffsetX reaches 56 from below, and
                            // player 1's from above. Either way tableOffsetX is clamped to exactly 56
                            // before the screen pops.
                            tableOffsetX += 8;
                            if (tableOffsetX >= 56) {
                                tableOffsetX = 56;
                                turnStarted = true;
                            }
                        } else {
                            facingLeft = false;
                            tableOffsetX -= 8;
                            if (tableOffsetX <= 56) {
                                tableOffsetX = 56;
                                turnStarted = true;
                            }
                        }

                        for (ZoneCar child = spriteHead; child != null; child = child.parent) {
                            child.update();
                        }

                        ScreenRenderer.drawIntroScreen(graphics);
                        // Sprites are updated unless subMode is 4 or 5, and always once
                        // demoMode is set.
                        if (demoMode || subMode != 4 && subMode != 5) {
                            updateSprites();
                        }
                        if (turnStarted) {
                            bgStateA.update();
                            currentOp = stateStack[stackTop];
                            menuMode = 2;
                            stackTop--;
                        }
                        break;
                    }

                    case 2:
                        currentOp = stateStack[stackTop];
                        menuMode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 26:
                switch (currentSubState) {
                    case 0:
                        gameParams[3] += 5000;
                        gameParams[0] = 4;
                        isFinished = true;
                        ScreenRenderer.saveRecords();
                        isAfterTutorial = false;
                        menuMode = 1;
                        break;

                    case 1:
                        if (!isAfterTutorial) {
                            if (keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
                                ScreenRenderer.drawIntroScreen(graphics);
                                ScreenRenderer.drawErrorPage(graphics);
                                break;
                            }
                            isAfterTutorial = true;
                            pendingCommand = 17;
                            stackTop++;
                            stateStack[stackTop] = 27;
                            currentOp = 27;
                            menuMode = 0;
                            return;
                        }
                        gameEnded = true;
                        if (insertScore()) {
                            enqueueEvent(52, 0);
                            moveType = 39;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }
                        returnToStateDirect(39);
                        return;

                    default:
                        break;
                }
                break;

            case 27:
                switch (currentSubState) {
                    case 0: {
                        menuIndex = 0;
                        String raw = ScreenRenderer.textTable[pendingCommand][1];
                        if (pendingCommand == 17) {
                            raw = formatInt(raw, gameParams[3]);
                        } else if (pendingCommand == 16) {
                            raw = formatInt(raw, 5000);
                        }
                        menuLabels = splitText(raw, 160, 20);
                        menuMode = 1;
                        break;
                    }

                    case 1:
                        moveSelection();
                        break;

                    case 2:
                        currentOp = stateStack[stackTop];
                        menuMode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 28:
                switch (currentSubState) {
                    case 0:
                        if (bgImage3 != null) {
                            bgImage3 = null;
                        }
                        if (backImage != null) {
                            backImage = null;
                        }
                        if (frameImages[1] != null) {
                            frameImages[1] = null;
                        }
                        if (frameImages[2] != null) {
                            frameImages[2] = null;
                        }
                        scrollPos = 0;
                        logoFrame = 0;
                        dealRoll = 0;
                        menuSlideX = 0;
                        cursorIndex = 0;
                        loadImages();
                        menuMode = 1;
                        break;

                    case 1:
                        updateFrame();
                        break;

                    case 2:
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 29:
                switch (currentSubState) {
                    case 0:
                        if (boardImage != null) {
                            boardImage = null;
                        }
                        ScreenRenderer.loadAssets();
                        hasPressedSelect = false;
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        if (triangleImage == null) {
                            triangleImage = loadImage("triangle");
                        }
                        if (manImage == null) {
                            manImage = loadImage("man");
                        }
                        if (ftImage == null) {
                            ftImage = loadImage("ft");
                        }
                        menuMode = 1;
                        break;

                    case 1:
                        switch (keyBuffer[0]) {
                            case -7:
                                hasPressedSelect = false;
                                nextAction = 28;
                                menuMode = 2;
                                return;

                            case -6:
                            case -5:
                            case 53:
                                hasPressedSelect = true;
                                ScreenRenderer.playMusic();
                                nextAction = 28;
                                menuMode = 2;
                                return;

                            default:
                                break stateSwitch;
                        }

                    case 2:
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 30:
                switch (currentSubState) {
                    case 0:
                        resetBuffer(ScreenRenderer.gotoLabels);
                        menuMode = 1;
                        break;

                    case 1:
                        toggleOption();
                        break;

                    default:
                        break;
                }
                break;

            case 31:
                switch (currentSubState) {
                    case 0:
                        cursorIndex = 0;
                        resetBuffer(ScreenRenderer.newLabels);
                        menuMode = 1;
                        break;

                    case 1:
                        handleMenuKey();
                        break;

                    default:
                        break;
                }
                break;

            case 32:
                switch (currentSubState) {
                    case 0:
                        menuMode = 1;
                        scrollPos = 0;
                        cursorIndex = 0;
                        logoFrame = 0;
                        dealRoll = 0;
                        menuSlideX = 0;
                        break;

                    case 1:
                        handleNavigation();
                        break;

                    default:
                        break;
                }
                break;

            case 34:
                switch (currentSubState) {
                    case 0:
                        if (backImage != null) {
                            backImage = null;
                        }
                        if (frameImages[0] != null) {
                            frameImages[0] = null;
                        }
                        if (frameImages[1] != null) {
                            frameImages[1] = null;
                        }
                        if (frameImages[3] != null) {
                            frameImages[3] = null;
                        }
                        if (frameImages[5] != null) {
                            frameImages[5] = null;
                        }
                        resetBuffer(ScreenRenderer.itemCodes);
                        menuMode = 1;
                        break;

                    case 1: {
                        byte key;
                        // nextBufferByte returns -1 while no choice has been made. Choice 61 goes
                        // back and re-enters the caller at phase 0. Any other choice takes the
                        // level from the last element of itemCodes.
                        if ((key = nextBufferByte(ScreenRenderer.itemCodes)) != -1) {
                            if (key == 61) {
                                stackTop--;
                                currentOp = stateStack[stackTop];
                                menuMode = 0;
                                return;
                            }
                            sleep100();
                            levelIndex = ScreenRenderer.itemCodes[ScreenRenderer.itemCodes.length - 1];
                            activePlayer = 0;
                            loadTable(0);
                            stateStack[stackTop] = 21;
                            currentOp = 21;
                            menuMode = 0;
                            return;
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 35:
                switch (currentSubState) {
                    case 0:
                        resetBuffer(ScreenRenderer.hLabels);
                        ScreenRenderer.hLabels[ScreenRenderer.hLabels.length - 1] = 1;
                        menuMode = 1;
                        break;

                    case 1: {
                        byte key;
                        if ((key = nextBufferByte(ScreenRenderer.hLabels)) != -1) {
                            if (key == 61) {
                                stackTop--;
                                currentOp = stateStack[stackTop];
                                menuMode = 1;
                                return;
                            }
                            if (key != 84) {
                                sleep100();
                                initTableSelection();
                                returnToStateDirect(38);
                                return;
                            }
                            stateStack[stackTop] = 36;
                            currentOp = 36;
                            menuMode = 0;
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 36:
                switch (currentSubState) {
                    case 0:
                        ScreenRenderer.drawLoading(graphics);
                        if (imgTile != null) {
                            imgTile = null;
                        }
                        if (backImage != null) {
                            backImage = null;
                        }
                        if (frameImages[0] != null) {
                            frameImages[0] = null;
                        }
                        if (frameImages[1] != null) {
                            frameImages[1] = null;
                        }
                        if (frameImages[3] != null) {
                            frameImages[3] = null;
                        }
                        if (frameImages[5] != null) {
                            frameImages[5] = null;
                        }
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        if (bgImage4 == null) {
                            bgImage4 = loadImage("select/BG4");
                        }
                        if (bgImage3 == null) {
                            bgImage3 = loadImage("select/BG3");
                        }
                        if (frameImages[0] == null) {
                            frameImages[0] = loadImage("select/t25");
                        }
                        if (frameImages[5] == null) {
                            frameImages[5] = loadImage("select/BG2");
                        }
                        if (puzzleImage == null) {
                            puzzleImage = loadImage("select/puzzle");
                        }
                        scrollPos = 0;
                        if (stateStack[stackTop - 1] == 36 && firstTimeFlag == 1) {
                            stageIndex = 0;
                        }

                        subMode = 4;
                        menuMode = 1;
                        break;

                    case 1:
                        handleMenuNav();
                        break;

                    case 2:
                        currentOp = stateStack[stackTop];
                        menuMode = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 37:
                switch (currentSubState) {
                    case 0:
                        ScreenRenderer.drawLoading(graphics);
                        if (backImage != null) {
                            backImage = null;
                        }
                        if (bgImage4 != null) {
                            bgImage4 = null;
                        }
                        if (bgImage3 != null) {
                            bgImage3 = null;
                        }
                        if (frameImages[4] != null) {
                            frameImages[4] = null;
                        }
                        if (frameImages[0] != null) {
                            frameImages[0] = null;
                        }
                        if (frameImages[5] != null) {
                            frameImages[5] = null;
                        }
                        if (frameImages[0] == null) {
                            frameImages[0] = loadImage("n0");
                        }
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        if (frameImages[1] == null) {
                            frameImages[1] = loadImage("n1");
                        }
                        if (frameImages[3] == null) {
                            frameImages[3] = loadImage("n3");
                        }
                        if (frameImages[5] == null) {
                            frameImages[5] = loadImage("n5");
                        }
                        if (backImage == null) {
                            backImage = loadImage("back1");
                        }
                        scrollPos = 0;
                        cursorIndex = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        if (keyBuffer[0] == -1) {
                            // Codes -1 (KEY_UP) and -2 (KEY_DOWN) move the cursor, and both wrap calls are
                            // given the range 0 to 3.
                            wrapCursorDown(0, 3);
                            break;
                        }
                        if (keyBuffer[0] == -2) {
                            wrapCursorUp(3, 0);
                            break;
                        }
                        if (keyBuffer[0] == -7) {
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 0;
                            return;
                        }
                        if (keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
                            break;
                        }
                        if (cursorIndex == 0) {
                            subMode = 4;
                            caseMode = 0;
                            selectedMessage = 13;
                        } else if (cursorIndex == 1) {
                            subMode = 4;
                            caseMode = 1;
                            selectedMessage = 14;
                        } else if (cursorIndex == 2) {
                            subMode = 4;
                            caseMode = 2;
                            selectedMessage = 15;
                        } else {
                            subMode = 11;
                            selectedMessage = 18;
                        }

                        if (stateStack[stackTop - 1] == 32) {
                            pendingCommand = selectedMessage;
                            stackTop++;
                            stateStack[stackTop] = 27;
                            currentOp = 27;
                            menuMode = 0;
                            return;
                        }
                        sleep100();
                        if (subMode == 11) {
                            stackTop++;
                            stateStack[stackTop] = 34;
                            currentOp = 34;
                            menuMode = 0;
                            return;
                        }
                        if (subMode == 5) {
                            difficultyLevel = caseMode;
                            if (charPending) {
                                enqueueEvent(2, 1);
                                levelIndex = 0;
                                returnToStateDirect(21);
                                return;
                            }
                            initLevel();
                            returnToStateDirect(38);
                            return;
                        }
                        if (subMode == 4) {
                            setParams(1, difficultyLevel, caseMode, 150, 0, 3);
                            isFinished = false;
                            ScreenRenderer.saveRecords();
                            nextAction = 45;
                            menuMode = 2;
                            return;
                        }
                        break;

                    case 2:
                        currentOp = nextAction;
                        stateStack[stackTop] = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 38:
                switch (currentSubState) {
                    case 0:
                        setDeadline(1000L);
                        for (int i = 0; i < 3; i++) {
                            if (imgPanels[i] == null) {
                                imgPanels[i] = loadImage("vs" + i);
                            }
                        }
                        if (imgTile != null) {
                            imgTile = null;
                        }
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        menuMode = 1;
                        introStep = 0;
                        initialCounter = -19;
                        break;

                    case 1:
                        handleConfirm();
                        break;

                    case 2:
                        stateStack[stackTop] = nextAction;
                        currentOp = nextAction;
                        menuMode = 0;
                        nextAction = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 39:
                switch (currentSubState) {
                    case 0:
                        releaseImages();
                        if (backImage == null) {
                            backImage = loadImage("back1");
                        }
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        if (frameImages[1] == null) {
                            frameImages[1] = loadImage("n1");
                        }
                        if (frameImages[2] == null) {
                            frameImages[2] = loadImage("n2");
                        }
                        logoFrame = 0;
                        dealRoll = 0;
                        menuSlideX = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        if (keyBuffer[0] == -7) {
                            returnToStateDirect(28);
                            return;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 40:
                switch (currentSubState) {
                    case 0:
                        if (imgTile != null) {
                            imgTile = null;
                        }
                        if (imgTile == null) {
                            imgTile = loadImage("select/GreenBG");
                        }
                        menuMode = 1;
                        break;

                    case 1:
                        if (keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
                            break;
                        }
                        stateStack[stackTop] = 42;
                        currentOp = 42;
                        menuMode = 0;
                        return;

                    default:
                        break;
                }
                break;

            case 41:
                switch (currentSubState) {
                    case 0:
                        setDeadline(1000L);
                        menuMode = 1;
                        break;

                    case 1:
                        renderScreen();
                        ScreenRenderer.drawStatus(graphics);
                        if (isTimedOut()) {
                            stopBalls();
                            if (moveKind == 0) {
                                stateStack[stackTop] = 4;
                                currentOp = 4;
                                menuMode = 0;
                                return;
                            }

                            stateStack[stackTop] = 23;
                            currentOp = 23;
                            menuMode = 0;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 42:
                switch (currentSubState) {
                    case 0:
                        for (int i = 1; i < 3; i++) {
                            if (imgPanels[i] == null) {
                                imgPanels[i] = loadImage("vs" + i);
                            }
                        }
                        if (imgTile != null) {
                            imgTile = null;
                        }
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        menuMode = 1;
                        break;

                    case 1:
                        drawSkillMenu();
                        break;

                    default:
                        break;
                }
                break;

            case 43:
                switch (currentSubState) {
                    case 0: {
                        int slot = dequeueIndex();
                        dialogType = dialogCounts[slot];
                        String raw = ScreenRenderer.textTable[8][dialogIndex[slot]];
                        if (dialogType == 0) {
                            dialogLines = splitText(raw, 80, 20);
                        } else {
                            dialogLines = splitText(raw, 80, 20);
                        }
                        scrollPos = 0;
                        menuMode = 1;
                        break;
                    }

                    case 1:
                        handleScroll();
                        break;

                    case 2:
                        dialogLines = null;
                        currentOp = stateStack[stackTop];
                        menuMode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 44:
                switch (currentSubState) {
                    case 0:
                        resetBuffer(ScreenRenderer.caseLabels);
                        menuMode = 1;
                        break;

                    case 1:
                        handleSelect();
                        break;

                    default:
                        break;
                }
                break;

            case 45:
                switch (currentSubState) {
                    case 0:
                        if (backImage != null) {
                            backImage = null;
                        }
                        if (frameImages[0] != null) {
                            frameImages[0] = null;
                        }
                        if (frameImages[1] != null) {
                            frameImages[1] = null;
                        }
                        if (frameImages[3] != null) {
                            frameImages[3] = null;
                        }
                        if (frameImages[5] != null) {
                            frameImages[5] = null;
                        }
                        menuMode = 1;
                        break;

                    case 1:
                        if (gameParams[0] == 1) {
                            gameParams[0] = 2;
                            ScreenRenderer.saveRecords();
                            enqueueEvent(0, 0);
                            pendingCommand = 16;
                            stackTop++;
                            stateStack[stackTop] = 27;
                            currentOp = 27;
                            menuMode = 0;
                            return;
                        }
                        initTableSelection();
                        returnToStateDirect(38);
                        break;

                    default:
                        break;
                }
                break;

            case 46:
                switch (currentSubState) {
                    case 0:
                        menuMode = 1;
                        break;

                    case 1:
                        initLevel();
                        returnToStateDirect(38);
                        break;

                    default:
                        break;
                }
                break;

            case 50:
                switch (currentSubState) {
                    case 0:
                        if (imgTile != null) {
                            imgTile = null;
                        }
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        logoFrame = 0;
                        dealRoll = 0;
                        menuSlideX = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        if (!isFinished) {
                            subMode = 4;
                            sleep100();
                            initTableSelection();
                            returnToStateDirect(38);
                            break;
                        }
                        if (keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
                            break;
                        }
                        returnToStateDirect(28);
                        break;

                    default:
                        break;
                }
                break;

            case 51:
                switch (currentSubState) {
                    case 0:
                        releaseImages();
                        logoFrame = 0;
                        dealRoll = 0;
                        menuSlideX = 0;
                        scrollPos = 0;
                        cursorIndex = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        if (keyBuffer[0] == -7) {
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 0;
                            break;
                        }
                        if (keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
                            break;
                        }
                        subMode = 4;
                        stackTop++;
                        stateStack[stackTop] = 36;
                        currentOp = 36;
                        menuMode = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 52:
                switch (currentSubState) {
                    case 0:
                        if (doneImage != null) {
                            doneImage = null;
                        }
                        logoFrame = 0;
                        dealRoll = 0;
                        menuSlideX = 0;
                        menuMode = 1;
                        cursorIndex = 0;
                        scrollPos = 0;
                        break;

                    case 1:
                        if (keyBuffer[0] == -7) {
                            returnToStateDirect(28);
                            return;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 53:
                switch (currentSubState) {
                    case 0:
                        menuSlideX = 0;
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        menuMode = 1;
                        break;

                    case 1:
                        if (keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
                            break;
                        }
                        currentOp = prevDisplayState;
                        menuMode = prevDisplaySub;
                        prevDisplayState = -1;
                        prevDisplaySub = -1;
                        // shift the pending deadline by the time spent in this screen
                        if (isTimerActive && deadline != 0L) {
                            // The remaining time, deadline - hideMillis, is kept and re-based on
                            // the current clock. For example, a deadline of 5000 with hideMillis
                            // 3000, resumed at 8000, becomes 10000 and is still 2000 ahead. A
                            // deadline of 0 means none is set and is left alone.
                            deadline = deadline - hideMillis + System.currentTimeMillis();
                        }
                        if (hasPressedSelect) {
                            ScreenRenderer.playMusic();
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }


	public void paint(Graphics gfx) {
		// paintingFlag 保护，防止重入绘制
		if (!paintingFlag && !GameMidlet.running) {
			paintingFlag = true;
			graphics = gfx;

			waitFrame();

			gfx.setFont(GameCanvas.smallFont);
			gfx.setColor(0xd4c098);

			switch (currentState) {
				case 0: {
					switch (currentSubState) {
						case 0: {
							drawLogo(gfx);
						}
						break;
						case 1: {
							loadLogo(2);
							drawLogo(gfx);
						}
						break;
						default: {
							break;
						}
					}
					break;
				}
				
				case 4: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 5: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawIntroScreen(graphics);
							ScreenRenderer.drawBackdrop(gfx);
							updateSprites();
							ScreenRenderer.drawColorFade(gfx);
							stepCurrentSprite();
							gfx.setColor(0xffffff);
							gfx.setClip(70, 177, 90, 20);

							if ((GameCanvas.blinkPhase & 4) != 0) {
								gfx.drawString(ScreenRenderer.textTable[7][75], 80, 177, 20);
							}

							GameCanvas.blinkPhase = GameCanvas.blinkPhase == 8 ? 0 : GameCanvas.blinkPhase + 1;
							ScreenRenderer.drawTileClipped(gfx, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 2, 25, 13, 1, ftImage, 40);
							
						}
						break;
						default: {
							break;
						}
					}
					break;
				}

				case 6: {
					switch (currentSubState) {
						case 1: {
							bgStateA.update();
							renderScreen();
								
							if (GameCanvas.popupId != 0) {
								ScreenRenderer.drawBallHighlight(gfx, GameCanvas.popupId);
							}

							ScreenRenderer.drawAimLine(gfx);
							ZoneCar.syncPairs();
							GameCanvas.strikeBall(cueBall.pair, true);
							ScreenRenderer.drawGameView(gfx);

							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 7: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
							ScreenRenderer.drawCueIndicator(gfx);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 8: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
							ScreenRenderer.drawAimLine(gfx);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 9: {
					switch (currentSubState) {
						case 1: {
							bgStateA.update();
							updatePowerMeter();
							shotPower = GameCanvas.powerMeter;
							renderScreen();
							drawHeader();
							ScreenRenderer.drawAimLine(gfx);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 10: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
							drawHeader();
							ScreenRenderer.drawAimLine(gfx);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 11: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
							ScreenRenderer.drawAimLine(gfx);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 12: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawIntroScreen(gfx);
							ScreenRenderer.drawBackdrop(gfx);
							updateSprites();
							ScreenRenderer.drawAimLine(gfx);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 13: {
					switch (currentSubState) {
						case 1: {
							if (GameCanvas.cameraStep == 11) {
								GameCanvas.cameraStep = 0;
								renderScreen();
							} else {
								ScreenRenderer.drawIntroScreen(gfx);
								ScreenRenderer.drawBackdrop(gfx);
								updateSprites();
							}

							if (GameCanvas.cameraStep != 0) {
								bgStateA.update();
								ScreenRenderer.drawAimLine(gfx);
							}
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 15: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawTextPage(gfx, ScreenRenderer.wLabels, true, -1, -1);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 18: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 19: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
							drawHeader();
							ScreenRenderer.drawAimLine(gfx);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 20: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
							gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							gfx.drawImage(GameCanvas.imgIntro, GameCanvas.introX < 140 ? GameCanvas.introX += GameCanvas.introStep += 6 : 140, 150, 17);
							break;
						}
						default: {
							break;
						}
					}
					break;
				}

				case 22: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
							stepCurrentSprite();
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 23: {
					switch (currentSubState) {
						case 1: {
							renderScreen();
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 27: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawHelpPage(gfx);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 28: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawMenuList(gfx);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 29: {
					switch (currentSubState) {
						case 1: {
							gfx.setClip(0, 0, screenWidth, screenHeight);
							int gx; 

							for (gx = 0; gx < 3; gx++) {
								int gy;
								for (gy = 0; gy < 6; gy++) {
									gfx.drawImage(imgTile, 96 * gx, 64 * gy, 20);
								}
							}
							ScreenRenderer.drawButton(gfx, 0, 90, screenWidth, 20, 0);
							gfx.setColor(0xffffff);
							gfx.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", screenWidth >> 1, 91, 17);
							ScreenRenderer.drawTileClipped(gfx, 3, screenHeight - 15, 25, 13, 0, ftImage, 20);
							ScreenRenderer.drawTileClipped(gfx, screenWidth - 28, screenHeight - 15, 25, 13, 1, ftImage, 20);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 30: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawTextPage(gfx, ScreenRenderer.gotoLabels, true, -1, -1);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 32: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawMatchMenu(gfx);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 34: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawTextPage(gfx, ScreenRenderer.itemCodes, true, -1, -1);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 35: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawTextPage(gfx, ScreenRenderer.hLabels, true, -1, -1);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 37: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawOptionsMenu(gfx);
							break;
						}

						case 2: {
							ScreenRenderer.drawLoading(graphics);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 38: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawVersusScreen(gfx);
							break;
						}

						case 2: {
							ScreenRenderer.drawLoading(gfx);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 39: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawGameMenu(gfx);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}

				case 40: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawResultScreen(gfx);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 44: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawTextPage(gfx, ScreenRenderer.caseLabels, true, -1, -1);
						}

						break;

						default: {
							break;
						}
					}
					break;
				}

				case 50:
				{
					switch (currentSubState) {
						case 0: {
							ScreenRenderer.drawLoading(gfx);
							break;
						}
						
						case 1: {
							if (isFinished) {				
								ScreenRenderer.drawWinScreen(gfx);
							}
							break;
						}
						
						default: {
							break;
						}
					}
					break;
				}

				case 51: {
					switch (currentSubState) {
						case 0: {
							ScreenRenderer.drawLoading(gfx);
							break;
						}

						case 1: {
							ScreenRenderer.drawResetWarning(gfx);
							break;
						}
						
						default: {
							break;
						}
					}
					break;
				}

				case 52: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawAboutScreen(gfx);
							break;
						}
						
						default: {
							break;
						}
					}
					break;
				}

				case 53: {
					switch (currentSubState) {
						case 1: {
							ScreenRenderer.drawContinueScreen(gfx);
							break;
						}

						default: {
							break;
						}
					}
					break;
				}
				
				default: {
					break;
				}
			}
			
			paintingFlag = false;
		}

		gfx.setColor(0xff);
		gfx.drawString(new StringBuffer().append("cur = ").append(currentState).append(" ,chi = ").append(currentSubState).toString(), 2000, 40, 20);
	}


	/**
	 * Direction keys in slot 1 move the cue tip on every call. After that, at most one transition
	 * happens per call, in the order: pending queue, player change, left soft key, right soft key
	 * or '0', then fire or '5'.
	 */
	public static void handleAimInput() {

		if (keyBuffer[1] == -4) // right
		{
			moveCueTip(32768, 0);
		}

		if (keyBuffer[1] == -3) // left
		{
			moveCueTip(-32768, 0);
		}

		if (keyBuffer[1] == -1) // up
		{
			moveCueTip(0, -32768);
		}

		if (keyBuffer[1] == -2) // down
		{
			moveCueTip(0, 32768);
		}

		queueBlocked = false;

		if (!queueEmpty()) {
			queueBlocked = true;
			moveType = -1;
			stackTop++;
			stateStack[stackTop] = 43;
			currentOp = 43;
			menuMode = 0;
			return;
		}

		if (currentDir != activePlayer) {
			currentDir = activePlayer;
			stackTop++;
			stateStack[stackTop] = 24;
			currentOp = 24;
			menuMode = 0;
			return;
		}

		if (keyBuffer[0] == -6)
		{
			stackTop++;
			
			stateStack[stackTop] = 31;
			currentOp = 31;
			menuMode = 0;
			return;
		}

		if (keyBuffer[0] == -7 || keyBuffer[0] == '0')
		{
			isPending = false;
			
			menuMode = 2;
			nextAction = 6;
			return;
		}

		if (!isVeryEasy) {
			if (keyBuffer[0] == '*')
			{
				isPreview = !isPreview;
				
				if (GameCanvas.playKind == 21 && GameCanvas.levelIndex == 3 && isPreview) {
					enqueueEvent(20, 1);
				}
			}
		}

		if (keyBuffer[0] == '5' || keyBuffer[0] == -5)
		{
			menuMode = 2;
			nextAction = 9;
			return;
		}
	}


	/**
	 * The exact value 0x9000 wins over the zoomLimit test, so cameraStep 9 is chosen even if 0x9000
	 * also exceeds zoomLimit.
	 */
	public static void handleTurn() {
		
		bgStateA.update();

		if (camZoom == 0x9000)
		{
			cameraStep = 9;
		} else if (camZoom > GameCanvas.zoomLimit)
		{
			cameraStep = 8;
		}

		if (keyBuffer[0] == -6)
		{
			stackTop++;
			stateStack[stackTop] = 31;
			currentOp = 31;
			menuMode = 0;
			return;
		}
		
		
		if (cursorX != -1 && !isSinglePlayer && retryCount != 5)
		{
			if (delayTimer > 0) {
				int i;
	
				for (i = 0; i < 2; i++) {
					delayTimer = ZoneCar.advance(ZoneCar.shadowList, GameCanvas.delayTimer, true);
	
					if (GameCanvas.delayTimer < 0) {
						return;
					}
				}
	
				return;
			}
	
			if (++retryCount < 5) {
				saveState();
			}
	
			delayTimer = 66;
		} else if (camZoom > GameCanvas.zoomLimit)
		{
			endFrame = GameCanvas.frameCount;
			menuMode = 2;
			nextAction = 11;
			return;
		}
	}


	public static void handleConfirm() {
		
		if (isTimedOut() && (keyBuffer[0] == -6 || keyBuffer[0] == '5' || keyBuffer[0] == -5)) {
			clearDeadline();

			if (cursorMode == 1) {
				menuMode = 2;
				nextAction = 16;
				return;
			}

			if (GameCanvas.choiceCounts[1] != -1) {
				enqueueEvent(53 + 3 * GameCanvas.levelIndices[1], 1);
			}

			menuMode = 2;
			nextAction = 1;
			return;
		}
	}


	public static void handleSelect() {
		byte choice = GameCanvas.nextBufferByte(ScreenRenderer.caseLabels);
	
		if (choice != -1) {
			if (choice == 61) {
				GameCanvas.stackTop--;
				GameCanvas.currentOp = GameCanvas.stateStack[GameCanvas.stackTop];
				GameCanvas.menuMode = 1;
				return;
			}
	
			if (choice == 18) {
				chargeLevel = 3;
			} else {
				chargeLevel = 2;
			}
	
			GameCanvas.stackTop++;
			GameCanvas.stateStack[GameCanvas.stackTop] = 36;
			GameCanvas.currentOp = 36;
			GameCanvas.menuMode = 0;
			return;
		}
	}


	public static void handleMenuNav() {
		int i;
	
		try {
			ScreenRenderer.drawCharSelect(graphics);
			i = difficultyLevel;
			
			if (keyBuffer[0] == -4 && running)
			{
				ScreenRenderer.spinLeft = true;
				ScreenRenderer.spinCounter = 1;
	
				if (i >= 8) {
					i = 0;
				} else {
					i++;
				}
			}
	
			if (keyBuffer[0] == -3 && running)
			{
				ScreenRenderer.spinLeft = false;
				ScreenRenderer.spinCounter = 1;
	
				if (i <= 0) {
					i = 8;
				} else {
					i--;
				}
			}
			
			difficultyLevel = i;
					
			if ((keyBuffer[0] == -6 || keyBuffer[0] == '5' || keyBuffer[0] == -5) && isOptionEnabled(difficultyLevel)) {
				switch (subMode) {
					case 4: {
						stackTop++;
						stateStack[stackTop] = 37;
						currentOp = 37;
						menuMode = 0;
						return;
					}

					default: {
						
						break;
					}
				}
			}
			
			if (keyBuffer[0] == -7)
			{
				if (charPending && cursorMode == 5) {
					charPending = false;
					recordEvent(3, 0);
		
					moveType = 28;
					stackTop++;
					stateStack[stackTop] = 43;
					currentOp = 43;
					menuMode = 0;
					return;
				}

				returnToState(28);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("tournament error: ").append(ex).toString());
		}
		
	}


	public static final void recordEvent(int kind, int arg) {
		GameCanvas.dialogIndex[GameCanvas.eventWriteIndex % 3] = kind;
		GameCanvas.dialogCounts[GameCanvas.eventWriteIndex % 3] = arg;
		GameCanvas.eventWriteIndex++;
	}


	public static final void returnToState(int state) {
		ScreenRenderer.drawLoading(graphics);
		
		// 逐层退出状态栈
		while (GameCanvas.stackTop > 0)
		{
			onStateEnter(GameCanvas.stateStack[GameCanvas.stackTop]);
			GameCanvas.stackTop--;
		}

		onStateEnter(GameCanvas.stateStack[0]);
		GameCanvas.stateStack[0] = state;
		GameCanvas.currentOp = state;
		GameCanvas.menuMode = 0;
	}


	public void drawSkillMenu() {
		int i;

		if (GameCanvas.cursorMode == 1) {
			i = gameParams[4];

			if (i >= levelIndices[0]) {
				i++;
			}
		} else {
			i = levelIndices[1] + 1;
		}

		if (i < 9) {
			frameCounter = optionsMask | 1 << i;

			if (frameCounter != GameCanvas.optionsMask) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				int gx;

				for (gx = 0; gx < 3; gx++) {
					int gy;
					for (gy = 0; gy < 6; gy++) {
						graphics.drawImage(imgTile, 96 * gx, 64 * gy, 20);
					}
				}

				graphics.drawImage(imgPanels[1], 0, 42, 20);
				ScreenRenderer.drawTileClipped(graphics, 20, 78, 38, 47, i, slotImage, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(imgPanels[2], 19, 77, 20);
				String[] lines = ScreenRenderer.splitLines(ScreenRenderer.textTable[7][100]);
				graphics.setColor(0xffffff);
				graphics.setFont(GameCanvas.smallFont);
				int line;

				for (line = 0; line < lines.length; line++) {
					graphics.drawString(lines[line], 78, line * 18 + 78, 20);
				}

				graphics.drawString(ScreenRenderer.textTable[7][101 + i], 78, 100, 20);
				ScreenRenderer.drawTileClipped(graphics, 3, screenHeight - 15, 25, 13, 0, ftImage, 20);
				if (keyBuffer[0] == -6 || keyBuffer[0] == '5' || keyBuffer[0] == -5) {
					GameCanvas.optionsMask = frameCounter;
					ScreenRenderer.saveRecords();
				}
			}
		}

		if (i >= 9 || frameCounter == GameCanvas.optionsMask) {
			if (GameCanvas.cursorMode == 0) {
				if (i < 9)
				{
					helpLine = 24;
					stateStack[stackTop] = 15;
					currentOp = 15;
					menuMode = 0;
					return;
				}

				returnToStateDirect(28);
				return;
			}

			if (GameCanvas.cursorMode == 1) {
				if (gameParams[4] < 8) {
					initTableSelection();
					returnToStateDirect(38);
					return;
				}

				returnToStateDirect(26);
			}
		}
	}


	public void handleScroll() {
		if (!queueBlocked) {
			if (dialogType == 1 && currentDir != 1) {
				currentDir = 1;
				stackTop++;
				stateStack[stackTop] = 24;
				currentOp = 24;
				menuMode = 0;
				nextAction = 0;
				return;
			}

			if (dialogType == 2 && currentDir != 0) {
				currentDir = 0;
				stackTop++;
				stateStack[stackTop] = 24;
				currentOp = 24;
				menuMode = 0;
				nextAction = 0;
				return;
			}
		}

		if (keyBuffer[0] == -2 || keyBuffer[0] == '5' || keyBuffer[0] == -5) {
			if (scrollPos == dialogLines.length - 1) {
				if (moveType == -1) {
					currentOp = stateStack[stackTop];
					menuMode = 2;
					stackTop--;
					return;
				}

				returnToStateDirect(moveType);
				return;
			}
			scrollPos++;
		} else if (keyBuffer[0] == -1 && scrollPos > 0) {
			scrollPos--;
		} else if (keyBuffer[0] == -6 && moveType == -1) {
			currentOp = stateStack[stackTop];
			menuMode = 2;
			stackTop--;
			return;
		}

		ScreenRenderer.drawIntroScreen(graphics);
		ScreenRenderer.drawTextDialog(graphics);
	}


	public static final void returnToStateDirect(int state) {
		ScreenRenderer.drawLoading(graphics);
		while (stackTop > 0)
		{
			onStateEnter(stateStack[stackTop]);
			stackTop--;
		}
		
		onStateEnter(stateStack[0]);
		stateStack[0] = state;
		currentOp = state;
		menuMode = 0;
	}


	public static void onStateEnter(int state) {
		switch (state) {
			case 4: {
				if (subMode == 4) {
					ScreenRenderer.saveRecords();
				}
	
				clearDeadline();
				break;
			}

			case 5: {
				busy = false;
				headSprite.arrived = true;
				isMenuOpen = true;
				break;
			}

			case 9: {
				cameraStep = 1;	
				break;
			}

			case 11: {
				powerMeter = 0;
				cameraStep = 10;
				timeLimit = 750;
				timeUp = false;
				break;
			}

			case 12: {
				confirmFlag = false;
				exitFlag = false;
				break;
			}

			case 13: {
				confirmFlag = false;
				exitFlag = false;
				break;
			}

			case 14: {
				camZoom = 131072;
				finishing = false;
				ScreenRenderer.loadMusic();
				break;
			}

			case 16: {
				currentRow = gameParams[3];
				
				if (currentRow < GameCanvas.rangeMin) {
					bonusPoints = 0;
				}
				break;
			}

			case 18: {
				bgStateA.update();
				busy = false;
				headSprite.arrived = true;
				clearDeadline();
				
				isMenuOpen = true;
				break;	
			}

			case 19: {
				clearDeadline();
				break;
			}

			case 20: {
				renderScreen();
				slideActive = false;
				break;
			}

			case 22: {
				activePanel.update();
				break;
			}

			case 43: {
				dialogLines = null;
				
				break;
			}
		}
	}


	/**
	 * stackDepth must be within 0..7 to index ruleStates.
	 */
	private static final void enterRuleState(int value) {
		GameCanvas.ruleStates[GameCanvas.stackDepth] = value;
		runRuleState(value, 0);
	}


	public GameCanvas() {
		setFullScreenMode(true);
		GameCanvas.random = new Random();
		GameCanvas.difficultyLevel = 1;
	}


	public final void startGame() {
		if (!isTimerActive) {
			ScreenRenderer.loadMusic();
			loadLogo(1);
			stackTop = 0;
			stateStack[0] = 0;
			currentState = 0;
			currentSubState = 0;
			currentOp = 0;
			menuMode = 0;
			// The loop thread is started once: startApp runs again when the host resumes the
			// MIDlet, and a second loop would run every screen twice as fast.
			new Thread(this).start();
		}

		GameMidlet.running = false;
		
		isTimerActive = true;
		repaint();
	}


	public final void run() {
		while (GameCanvas.canRetry && GameMidlet.instance != null) {
			if (paintingFlag || GameMidlet.running) {
				continue;
			}

			long tickStart = System.currentTimeMillis();

			shiftKeyBuffer();

			updateState();
			repaint();
			// Waits for that paint: paint hands updateState its Graphics, so the next tick must not
			// overlap it (paintingFlag is checked only at the top of a tick).
			serviceRepaints();
			Thread.yield();

			long elapsed = System.currentTimeMillis() - tickStart;
			
			try {
				if (elapsed < 50) {
					Thread.sleep(50 - elapsed);

					continue;
				}

				Thread.sleep(1);
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("run ex1: ").append(ex).toString());
			}
		}
		
		if (GameMidlet.instance != null) {
			GameMidlet.instance.destroyApp(true);
		}

		
	}


	public final void waitFrame() {
		try {
			prevMillis = nowMillis;
			nowMillis = System.currentTimeMillis();
			frameDelta = (int) (nowMillis - prevMillis);

			while (frameDelta < 66 && !pendingRestart) {
				Thread.yield();
				nowMillis = System.currentTimeMillis();
				frameDelta = (int) (nowMillis - prevMillis);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("ac error: ").append(ex).toString());
		}
	}


	public final void hideNotify() {
		keyBuffer[2] = keyBuffer[1] = keyBuffer[3] = keyBuffer[0] = 0;

		if (currentState != 53) {
			prevDisplayState = currentState;
			prevDisplaySub = currentSubState;
			hideMillis = nowMillis;
			currentState = 53;
			currentOp = 53;
			currentSubState = 0;
			menuMode = 0;
		}

		if (player != null) {
			ScreenRenderer.stopMusic();
		}
	}


	// 资源文件缺少PNG文件头，且中间4个字节与长度异或过
	public static final Image loadImage(final String s) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/res/").append(s).append(".bin").toString()));
			final byte[] array = new byte[dataInputStream.readInt()];
			dataInputStream.readFully(array, 8, array.length - 8);
			dataInputStream.close();
			System.gc();
			final int length = array.length;
			final int n = length >> 2;
			array[n] ^= length >>> 24;
			final int n2 = (length >> 2) + 1;
			array[n2] ^= length >>> 16;
			final int n3 = (length >> 2) + 2;
			array[n3] ^= length >>> 8;
			array[(length >> 2) + 3] ^= length;
			System.arraycopy(GameCanvas.PNG_HEADER, 0, array, 0, 8);

			return Image.createImage(array, 0, array.length);
		} catch (final IOException ex) {
			System.out.println(new StringBuffer().append("create image error ex = ").append(ex).toString());
			return null;
		}
	}
}
