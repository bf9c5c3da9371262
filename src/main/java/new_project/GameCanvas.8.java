package new_project;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the game through the static screen state machine in updateState. Nearly all
 * state is static, so every instance shares one game.
 */
public final class GameCanvas
    extends Canvas implements Runnable {

    public static final int KEY_UP = -2;
    static int currentState;
    static int currentSubState;
    static int currentOp;
    static int menuMode;
    /**
     * Target screen for a leave phase. Leave phases reset it to 0 after use.
     */
    static int nextAction = 0;
    static int cursorIndex = 0;
    static int introX;
    static int initialCounter = -19;
    static int introStep;
    static boolean viewingFirstPlayer = false;
    /**
     * Only keyBuffer[0] is read here, compared with codes such as -7, -6, -5 and 53.
     */
    static byte[] keyBuffer = new byte[4];
    static final int CELL_SIZE = 4;
    static final int ITEM_FIRST = 6;
    static final int ITEM_SECOND = 15;
    static final int ITEM_FOURTH = 31;
    static final int KEY_SELECT = 53;
    static final int ITEM_SIXTH = 54;
    static byte pieceSelector = 2;
    static byte lastKey;
    static Image bgImage3;
    static Image bgImage4;
    static Image puzzleImage;
    static Image introImage;
    static Image backImage;
    static Image imgTile;
    static Image panelImage;
    static Image ftImage;
    static Image manImage;
    static Image[] frameImages = new Image[6];
    static Image[] imgPanels = new Image[3];
    static ZoneCar spriteHead = null;
    static int scrollOffset;
    /**
     * cellValues and cellFlags each hold 8 entries: 2 players × CELL_SIZE 4.
     */
    static int[] cellValues = new int[8];
    static int tileCount;
    static int[] cellFlags = new int[8];
    static int[] levelTable;
    static int tableIndex;
    static int transitionStep;
    static int pendingCommand;
    static String[] menuLabels;
    static int pressCount;
    static Graphics graphics;
    static Image[] cellImages = new Image[19];
    static Image cursorImage;
    static Image doneImage;
    static Image triangleImage;
    static Image boardImage;
    static int stageIndex;
    static int caseMode;
    static int selectedMessage;
    static int savedValue;
    static boolean gameEnded;
    static int dialogScroll;
    static String[] dialogLines;
    static int dialogType;
    static int[] dialogTextIndex = new int[3];
    static int[] dialogTypes = new int[3];
    static int firstTimeFlag;
    static int difficultyLevel;
    static int bonusCount;
    static int frameTick;
    static boolean[] hintPending = new boolean[2];
    static boolean timeUp;
    static int[] playerPos = newVec2(0, 0);
    static boolean isMenuOpen;
    static boolean awaitingReset;
    static byte lastKey2;
    static int dialogVariant;
    static int subMode;
    static int turnPhase;
    static int helpLine;
    static boolean returningToMap;
    static boolean canRetry;
    static boolean resumePending;
    static byte aimDir;
    static boolean canJump;
    static boolean isPaused;
    static boolean finishing;
    static boolean storyShown;
    static int elapsedTime;
    static int angle;
    static boolean fadeIn = true;
    static long startTime;
    static int camZoom;
    static ZoneCar activePanel;
    static int cameraStep;
    static ZoneCar playerSprite;
    static ZoneCar partnerSprite;
    static ZoneCar overlaySprite;
    static byte[] playerStyles = new byte[2];
    static GameData gameData;
    static int textColor;
    static int fillColor;
    static ZoneCar[][] spriteSlots = new ZoneCar[75][2];
    static int displayTimer;
    static int levelIndex;
    static int setupPhase;
    static boolean isLocked;
    static boolean charPending;
    /**
     * One entry per player. A value of -1 selects separate help and flow branches in several
     * screens.
     */
    static int[] levelIndices = new int[2];
    static int activePlayer;
    static boolean isSinglePlayer;
    static boolean roundOver;
    static boolean roundCleared;
    static boolean isCapturing;
    static boolean awaitingPlay;
    static boolean survivalPending;
    static boolean awaitingReplay;
    static boolean isSurvival;
    static boolean firstTurnDone;
    static boolean movedThisTurn;
    /**
     * Reset to this same 16384 whenever the speed-up in screen 5 stops.
     */
    static int stepSize = 16384;
    static int bonusPoints;
    static int rangeMax;
    static int rangeMin;
    static boolean initialized;
    static int[] selectedCharacters = new int[2];
    static int countdown;
    static int moveTotal;
    static int moveIndex;
    static int endFrame;
    static ZoneCar menuSprite;
    static boolean battleReady = true;
    static boolean phaseStarted;
    static int timeLimit;
    static boolean isAfterTutorial;
    static boolean isPending;
    static boolean battleRunning;
    static int viewedPlayer;
    static int scrollX;
    static int niceTimer;
    static boolean niceBonus;
    static String[] infoLines = new String[5];
    static int moveKind;
    static boolean confirmFlag;
    /**
     * -1 means nothing is opened after screen 22 confirms.
     */
    static int pendingState;
    /**
     * Slots read here: [0] moves through 1, 2, 3 (game over) and 4 (completed); [3] is adjusted by
     * bonusPoints and by 5000; [4] indexes scoreTable; [5] is compared with 0.
     */
    static int[] gameParams = new int[6];
    static int selectLevelIndex;
    static long deadline;
    /**
     * Holds 10 entries and stackTop is the top index. Nothing here checks the range, so nesting
     * past index 9 throws ArrayIndexOutOfBoundsException.
     */
    static int[] stateStack = new int[10];
    static int stackTop;
    static boolean autoStart = true;
    static boolean isTimerActive;
    static boolean hasPressedSelect;
    /**
     * Taken at class load. Screen 53 uses it as the reference time when re-basing deadline.
     */
    static long nowMillis = System.currentTimeMillis();
    static int frameDelta;
    static int scrollPos;
    static byte logoFrame;
    static byte dealRoll;
    static byte selectCursorZ;
    static boolean isFinished = false;
    byte mode = 0;
    /**
     * Both are -1 when no screen is saved.
     */
    int savedState = -1;
    int savedSubState = -1;

    /**
     * Advances the screen state machine by one tick. currentOp and menuMode are the requested
     * screen and phase. They are copied into currentState and currentSubState only at the top of
     * the next call, so a branch that changes them and returns makes the new screen start one tick
     * later. stateStack holds the screen history. A push is stackTop++ followed by a write, a
     * replace writes the top slot in place, and a pop is stackTop-- followed by reading the new
     * top.
     */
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
                        // The top slot is replaced with 29 rather than pushed, so the stack depth
                        // stays the same.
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
                        lastKey2 = 1;
                        loadCellImageSequence(2);
                        resetPaletteColors();
                        storyShown = false;
                        roundCleared = false;
                        finishing = false;
                        isCapturing = false;
                        isSinglePlayer = true;
                        partnerSprite.setPosition(0, 0);
                        cameraStep = 1;
                        activePanel.update();
                        displayTimer = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        activePanel.update();
                        // Queued dialogs are shown first, then the view switches to the active
                        // player, and only then does the round proceed. finishing leads to 11;
                        // otherwise levelIndices of -1 leads to 8 and any other value to 19.
                        if (!queueEmpty()) {
                            pendingState = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }
                        if (viewedPlayer != activePlayer) {
                            viewedPlayer = activePlayer;
                            stackTop++;
                            stateStack[stackTop] = 24;
                            currentOp = 24;
                            menuMode = 0;
                            return;
                        }
                        if (!finishing) {
                            resetRound();
                            if (levelIndices[activePlayer] == -1) {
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
                        handleKeyInput();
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
                        // && binds tighter than ||, so moveKind is 0 when player 0 aims 2 or
                        // player 1 aims 3, and 1 in every other case.
                        if (activePlayer == 0 && aimDir == 2 || activePlayer == 1 && aimDir == 3) {
                            moveKind = 0;
                        } else {
                            moveKind = 1;
                        }

                        // The event is 54 + 3 × selectedCharacters[1] for moveKind 1 and one
                        // higher for moveKind 0; for character 2 that is 60 or 61. No event is
                        // queued when lastKey2 is 1 or dialogVariant is neither 0 nor 1.
                        if (lastKey2 != 1 && (dialogVariant == 1 || dialogVariant == 0)) {
                            if (moveKind == 0) {
                                enqueueEvent(55 + 3 * selectedCharacters[1], 1);
                                menuMode = 1;
                                return;
                            }
                            enqueueEvent(54 + 3 * selectedCharacters[1], 1);
                        }

                        menuMode = 1;
                        break;

                    case 1:
                        if (!queueEmpty()) {
                            pendingState = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }

                        // lastKey2 is 1 after screen 1's enter phase. In that case this screen
                        // goes to screen 1 when aimDir is 1 and to screen 2 otherwise.
                        if (lastKey2 == 1) {
                            if (aimDir == 1) {
                                returnToStateDirect(1);
                                return;
                            }

                            returnToStateDirect(2);
                            return;
                        }

                        // lastKey2 21 pops back to the caller at phase 1 without any result
                        // screen.
                        if (lastKey2 == 21) {
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 1;
                            return;
                        }

                        // When dialogVariant is not 1, the result goes to screen 4 if moveKind is
                        // 0 and dialogVariant is not 2, or if dialogVariant is 2 and moveKind
                        // equals viewedPlayer. Every other case goes to screen 23. dialogVariant 1
                        // goes to screen 41 below.
                        if (dialogVariant != 1) {
                            if (moveKind == 0 && dialogVariant != 2) {
                                // This pops and replaces in one move. The caller's slot is
                                // overwritten with 4 rather than 4 being pushed, so the stack
                                // depth drops by one.
                                stackTop--;
                                stateStack[stackTop] = 4;
                                currentOp = 4;
                                menuMode = 0;
                                return;
                            }

                            if (moveKind == viewedPlayer && dialogVariant == 2) {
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

                        // Unlike the branches above, this replaces the top without lowering it, so
                        // screen 41 takes this screen's slot at the same depth.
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
                            // Only variants 0, 1, 2, 3 and 5 leave after the 40 ms deadline. Any
                            // other value keeps this phase running.
                            switch (dialogVariant) {
                                case 0:
                                    menuMode = 2;
                                    nextAction = 42;
                                    return;

                                case 1:
                                    // gameParams[4] is incremented and gameParams[5] reset to 3
                                    // before the save, so the stored record holds both changes.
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
                        // In subMode 4 the records are saved once more on the way out.
                        if (subMode == 4) {
                            ScreenRenderer.saveRecords();
                        }

                        resetPieces();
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
                        playerSprite.arrived = false;
                        playerSprite.target = null;
                        playerSprite.targeted = false;
                        playerSprite.cooldown = 0;
                        playerSprite.reloadTime = 0;
                        playerSprite.controller.setSequence(2);
                        playerSprite.level = 3;
                        // In two-player play, a pending resume keeps the sprite where it is and
                        // sets returningToMap. Otherwise the sprite is placed at the fixed start.
                        if (resumePending && !isSinglePlayer) {
                            returningToMap = true;
                        } else {
                            playerSprite.posX = 589824;
                            playerSprite.posY = -1490944;
                        }
                        textColor = 49216;
                        fillColor = 16777215;
                        menuMode = 1;
                        break;

                    case 1:
                        if (!queueEmpty()) {
                            pendingState = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            nextAction = 0;
                            return;
                        }

                        if (handleKeyInput2Check()) {
                            // While handleKeyInput2Check returns true, stepSize climbs by 4096 per
                            // tick from 16384 and stops at 65536, reaching the cap after 12 ticks
                            // (16384 + 12 × 4096 = 65536). As soon as the check is false it drops
                            // straight back to 16384.
                            stepSize = Math.min(stepSize + 4096, 65536);
                        } else {
                            stepSize = 16384;
                        }

                        menuSprite.update();
                        playerSprite.update();

                        // -6 pushes screen 31 over this screen, which stays underneath.
                        if (keyBuffer[0] == -6) {
                            stackTop++;
                            stateStack[stackTop] = 31;
                            currentOp = 31;
                            menuMode = 0;
                            nextAction = 0;
                            return;
                        }
                        // Leaving requires key 53 or -5 and ZoneCar.isBlocked(playerSprite) to be
                        // false. If either is missing, this screen keeps running.
                        if (keyBuffer[0] != 53 && keyBuffer[0] != -5 || ZoneCar.isBlocked(playerSprite)) {
                            break;
                        }
                        menuSprite.controller.setSequence(0);
                        isMenuOpen = true;
                        // This is a two-step pop. currentOp is read before stackTop-- so it is
                        // still this screen, and menuMode 2 runs this screen's own leave phase on
                        // the next tick. That phase reads the caller from the lowered top and
                        // resumes it at phase 1, so the caller's enter phase does not run again.
                        currentOp = stateStack[stackTop];
                        menuMode = 2;
                        stackTop--;
                        return;

                    case 2:
                        resumePending = false;
                        menuSprite.arrived = true;
                        isMenuOpen = true;
                        // stackTop was already lowered on the way out of phase 1, so this is the
                        // caller. Phase 1 resumes it where it was.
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
                        canRetry = false;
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
                        moveCamera(0, 0);
                        if (lastKey2 == 21 && !storyShown) {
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
                        handleKeyInput2();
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
                        angle = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        activePanel.update();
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
                        angle = 0;
                        elapsedTime = angle;
                        fadeIn = true;
                        activePanel.update();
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
                        prepareMove();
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
                        // timeUp is decided once at entry from elapsedTime. Phase 2 clears it
                        // together with setting timeLimit to 750.
                        if (elapsedTime >= 13108) {
                            timeUp = true;
                        }
                        cameraStep = 4;
                        menuMode = 1;
                        break;

                    case 1:
                        activePanel.update();
                        if (keyBuffer[0] == -6) {
                            stackTop++;
                            stateStack[stackTop] = 31;
                            currentOp = 31;
                            menuMode = 0;
                            return;
                        }
                        // Once camZoom has shrunk to 36864 or below, two-player play goes to the
                        // replay in screen 12 and single-player play goes straight to screen 13.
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
                        angle = 0;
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
                        updateSprite(playerSprite, false);
                        moveIndex = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        // A countdown of -1, or single-player play, skips this replay entirely and
                        // goes straight to screen 13.
                        if (countdown != -1 && !isSinglePlayer) {
                            if (countdown > 0) {
                                ZoneCar.tickAll(66);
                                activePanel.update();
                                countdown--;
                                break;
                            }
                            // This branch repeats while moveIndex is below moveTotal. startTime is
                            // stamped from nowMillis only while moveIndex is 0.
                            if (moveIndex < moveTotal) {
                                if (moveIndex == 0) {
                                    startTime = nowMillis;
                                }
                                moveToward(moveIndex);
                                break;
                            }
                            // After the last move, each player copies from its pair and every
                            // sprite that has not arrived gets one more update before screen 13
                            // takes over.
                            for (ZoneCar player = ZoneCar.playerList; player != null; player = player.next) {
                                player.copyFrom(player.pair);
                            }
                            for (ZoneCar sprite = spriteHead; sprite != null; sprite = sprite.parent) {
                                if (!sprite.arrived) {
                                    sprite.update();
                                }
                            }
                            displayTimer = endFrame;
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
                            displayTimer = 0;
                            scrollOffset = 0;
                            updateSprite(playerSprite, false);
                        }
                        awaitingReset = false;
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
                        // cellValues has four entries per player (CELL_SIZE): player 0 starts at
                        // index 0 and player 1 at index 4. This test needs the first entry to
                        // equal exactly 256, while the hint check further down only needs bit
                        // 0x100 set.
                        if (lastKey2 != 1 && (turnPhase == 0 || turnPhase == 1) && cellValues[(activePlayer << 2) + 0] == 256 && playerStyles[activePlayer] != 8) {
                            playerStyles[activePlayer] = 8;
                        }
                        movedThisTurn = true;
                        menuMode = 1;
                        break;

                    case 1:
                        // The checks in this phase run in a fixed order, and each one that changes
                        // screen returns. The first that fires wins this tick, and the others are
                        // tried again when this screen resumes at phase 1. The bonus screen and
                        // the help lines come before the dialog queue, and the view switch to the
                        // active player comes only once the queue is empty.
                        if (niceBonus && roundCleared && dialogVariant != 5) {
                            stackTop++;
                            stateStack[stackTop] = 20;
                            currentOp = 20;
                            menuMode = 0;
                            return;
                        }

                        if (firstTurnDone && levelIndices[viewedPlayer] == -1 && turnPhase == 1 && aimDir == 0) {
                            firstTurnDone = false;
                            helpLine = 36;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }

                        if (firstTurnDone && levelIndices[viewedPlayer] != -1 && turnPhase == 1 && aimDir == 0) {
                            firstTurnDone = false;
                            int firstPlayer;
                            // firstTurnDone is cleared first so later ticks skip this draw. The
                            // two players are passed to setupPlayers in opposite order, and event
                            // 49 is queued when firstPlayer is 0, 50 otherwise.
                            setupPlayers(firstPlayer = randomInt(2), 1 - firstPlayer);
                            enqueueEvent(firstPlayer != 1 ? 49 : 50, 1);
                        }

                        if (!queueEmpty()) {
                            pendingState = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }

                        if (viewedPlayer != activePlayer) {
                            viewedPlayer = activePlayer;
                            stackTop++;
                            stateStack[stackTop] = 24;
                            currentOp = 24;
                            menuMode = 0;
                            return;
                        }

                        if (hintPending[activePlayer] && (cellValues[(activePlayer << 2) + 0] & 0x100) != 0) {
                            hintPending[activePlayer] = false;
                            enqueueEvent(36, 0);
                        }

                        if (movedThisTurn && canJump && levelIndices[activePlayer] == -1 && turnPhase == 1 && !awaitingReset && isSinglePlayer) {
                            movedThisTurn = false;
                            helpLine = 37;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }

                        if (movedThisTurn && canJump && levelIndices[activePlayer] != -1 && turnPhase == 1) {
                            movedThisTurn = false;
                        }

                        if (awaitingPlay && levelIndices[activePlayer] == -1 && aimDir == 0) {
                            helpLine = 25;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }

                        if (awaitingPlay && levelIndices[activePlayer] != -1 && aimDir == 0) {
                            awaitingPlay = false;
                            awaitingReplay = false;
                        }

                        if (survivalPending && levelIndices[activePlayer] == -1 && !isSurvival && aimDir == 0) {
                            helpLine = 26;
                            stackTop++;
                            stateStack[stackTop] = 15;
                            currentOp = 15;
                            menuMode = 0;
                            return;
                        }

                        if (isSurvival && levelIndices[activePlayer] != -1 && aimDir == 0) {
                            survivalPending = false;
                            isSurvival = false;
                            toggleTurn();
                        } else if (lastKey2 == 1 && !roundCleared && !isCapturing) {
                            isCapturing = true;
                            // The partner is placed 73728 + 16384 = 90112 to the right of the
                            // player, on the same Y.
                            partnerSprite.setPosition(playerSprite.posX + 73728 + 16384, playerSprite.posY);
                            loadCellImageSequence(2);
                            partnerSprite.update();
                            partnerSprite.arrived = false;
                            partnerSprite.targeted = false;
                            resetPaletteColors();
                            camZoom = 131072;
                            finishing = false;
                            updateFrame();
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 1;
                            return;
                        }

                        if (dialogVariant == 5) {
                            // The event index is sizeTable[levelIndex][1] +
                            // sizeTable[levelIndex][2], minus 2 when aimDir is 2 and minus 1
                            // otherwise. With 10 and 3 that gives 11 or 12.
                            enqueueEvent(ScreenRenderer.sizeTable[levelIndex][1] + ScreenRenderer.sizeTable[levelIndex][2] - (aimDir != 2 ? 1 : 2), 1);
                        }

                        // Any nonzero aimDir leaves through phase 2 into screen 3, which replaces
                        // this screen.
                        if (aimDir != 0) {
                            menuMode = 2;
                            nextAction = 3;
                            return;
                        }

                        // With no aim and nothing queued, the view resets and pops back to the
                        // caller at phase 1. If events are still queued, nothing happens this
                        // tick, and the queue check above shows them on the next one.
                        if (queueEmpty()) {
                            camZoom = 131072;
                            finishing = false;
                            updateFrame();
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 1;
                            return;
                        }
                        break;

                    case 2:
                        camZoom = 131072;
                        finishing = false;
                        updateFrame();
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
                        selectCursorZ = 0;
                        // helpData[5] is 1 except for help lines 21, 24 and 36. Line 36 also uses
                        // 70 and 71 instead of 63 and 64 in slots 0 and 1.
                        ScreenRenderer.helpData[5] = 1;
                        if (helpLine == 21 || helpLine == 24 || helpLine == 36) {
                            ScreenRenderer.helpData[5] = 0;
                        }
                        if (helpLine == 36) {
                            ScreenRenderer.helpData[0] = 70;
                            ScreenRenderer.helpData[1] = 71;
                        } else {
                            ScreenRenderer.helpData[0] = 63;
                            ScreenRenderer.helpData[1] = 64;
                        }
                        ScreenRenderer.helpData[2] = (byte) helpLine;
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
                        selectLevelIndex = 0;
                        int level = gameParams[4];
                        // The row of scoreTable chosen by gameParams[4] gives rangeMin and
                        // rangeMax, and bonusPoints starts at the lower end.
                        rangeMin = ScreenRenderer.scoreTable[level][0];
                        rangeMax = ScreenRenderer.scoreTable[level][1];
                        bonusPoints = rangeMin;
                        menuMode = 1;
                        break;
                    }

                    case 1:
                        if (!queueEmpty()) {
                            pendingState = -1;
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
                        selectLevelIndex = gameParams[3];
                        // If gameParams[3] is below rangeMin on leaving, bonusPoints is dropped to
                        // 0.
                        if (selectLevelIndex < rangeMin) {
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
                        // Key 57 restarts the 1000 ms display instead of leaving.
                        if (keyBuffer[0] == 57) {
                            resetPieces();
                            setDeadline(1000L);
                            return;
                        }
                        if (!isTimedOut()) {
                            ScreenRenderer.drawIntroScreen(graphics);
                            ScreenRenderer.drawBallNumbers(graphics);
                            return;
                        }
                        // On timeout the screen pops to the caller at phase 1.
                        resetPieces();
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
                        playerSprite.arrived = false;
                        playerSprite.targeted = false;
                        playerSprite.cooldown = 0;
                        playerSprite.reloadTime = 0;
                        playerSprite.controller.setSequence(2);
                        playerSprite.level = 3;
                        // The current position is kept in playerPos before the sprite is moved to
                        // its start. When the walk-in ends, the reached position goes to savedPos
                        // and playerPos is put back.
                        setVec2XY(playerPos, playerSprite.posX, playerSprite.posY);
                        if (isSinglePlayer) {
                            playerSprite.posX = 589824;
                            playerSprite.posY = -1490944;
                        } else {
                            // levelTable holds 14 ints per character, with X and Y at offsets 9
                            // and 10. For character 2 that reads entries 37 and 38.
                            playerSprite.posX = levelTable[selectedCharacters[1] * 14 + 9];
                            playerSprite.posY = levelTable[selectedCharacters[1] * 14 + 10];
                        }
                        transitionStep = 0;
                        changeState(0, 0);
                        setDeadline(1000L);
                        menuMode = 1;
                        break;

                    case 1:
                        changeState(transitionStep, 1);
                        activePanel.update();
                        // This screen finishes only once transitionStep is -1 and the 1000 ms
                        // deadline set on entry has passed. Until then changeState runs every
                        // tick.
                        if (transitionStep == -1 && isTimedOut()) {
                            if (!ZoneCar.isBlocked(playerSprite)) {
                                // On the first pass isMenuOpen is false, so it is set and screen
                                // 22 is pushed. Screen 22's leave phase returns here at phase 1,
                                // and with isMenuOpen now true the second pass takes the finishing
                                // path below instead of pushing 22 again.
                                if (!isMenuOpen) {
                                    isMenuOpen = true;
                                    pendingState = -1;
                                    setVec2XY(playerSprite.savedPos, playerSprite.posX, playerSprite.posY);
                                    playerSprite.setPosition(playerPos[0], playerPos[1]);
                                    stackTop++;
                                    stateStack[stackTop] = 22;
                                    currentOp = 22;
                                    menuMode = 0;
                                    return;
                                }
                                menuSprite.controller.setSequence(0);
                                finishing = true;
                                angle = elapsedTime;
                                currentOp = stateStack[stackTop];
                                menuMode = 2;
                                stackTop--;
                                return;
                            }
                            // While the sprite is blocked it is shifted 65536 along X, and the
                            // check repeats on the next tick.
                            playerSprite.translate(65536, 0);
                        }
                        break;

                    case 2:
                        activePanel.update();
                        resumePending = false;
                        menuSprite.arrived = true;
                        resetPieces();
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
                        activePanel.update();
                        setDeadline(1000L);
                        menuMode = 1;
                        break;

                    case 1:
                        changeState(transitionStep, 1);
                        activePanel.update();
                        if (keyBuffer[0] == -6) {
                            stackTop++;
                            stateStack[stackTop] = 31;
                            currentOp = 31;
                            menuMode = 0;
                            return;
                        }
                        if (transitionStep == -1 && isTimedOut()) {
                            if (isSurvival) {
                                // In survival, event 51 is queued and the screen leaves through
                                // phase 2 into screen 14.
                                enqueueEvent(51, 1);
                                nextAction = 14;
                                menuMode = 2;
                                return;
                            }
                            survivalPending = false;
                            finishing = true;
                            angle = elapsedTime;
                            resetPieces();
                            stackTop--;
                            currentOp = stateStack[stackTop];
                            menuMode = 1;
                            return;
                        }
                        break;

                    case 2:
                        resetPieces();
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
                        introImage = loadImage("nice");
                        // niceTimer counts down by frameDelta each tick and may go below zero. At
                        // a frameDelta of 50, 1500 lasts 30 ticks.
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
                            // The pop happens here, before the leave phase. nextAction then
                            // carries the caller, and case 2 resumes it at phase 1 without
                            // re-entering it.
                            stackTop--;
                            menuMode = 2;
                            nextAction = stateStack[stackTop];
                            return;
                        }
                        break;

                    case 2:
                        renderScreen();
                        niceBonus = false;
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
                        // Player 0's table is loaded while activePlayer is 0, and table 4 while it
                        // is 1. activePlayer is left at 1 afterwards.
                        activePlayer = 0;
                        if (subMode == 11) {
                            loadTable(0);
                        } else {
                            loadTable(selectedCharacters[0]);
                        }
                        activePlayer = 1;
                        loadTable(4);
                        loadCellImageSequence(ScreenRenderer.sizeTable[levelIndex][0]);
                        initBattle();
                        resetPaletteColors();
                        initUnits();
                        enqueueEvent(ScreenRenderer.sizeTable[levelIndex][1], 1);
                        menuMode = 1;
                        break;

                    case 1:
                        if (!battleReady) {
                            battleReady = true;
                        }
                        if (!queueEmpty()) {
                            pendingState = -1;
                            stackTop++;
                            stateStack[stackTop] = 43;
                            currentOp = 43;
                            menuMode = 0;
                            return;
                        }
                        // During setupPhase 3 the switch to the active player's view is skipped.
                        if (setupPhase != 3 && viewedPlayer != activePlayer) {
                            viewedPlayer = activePlayer;
                            stackTop++;
                            stateStack[stackTop] = 24;
                            currentOp = 24;
                            menuMode = 0;
                            return;
                        }
                        // Setup steps forward on each return. Phase 0 pushes screen 6 and moves to
                        // 1, and phase 1 pushes screen 10 and moves to 3. Each pushed screen comes
                        // back here at phase 1, so the next step runs then.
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

                            // In phase 3, subMode 11, level 0 and subMode 4 all replace this
                            // screen with 34. charPending saves the records and queues event 3
                            // once. Any other case keeps waiting.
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
                                    pendingState = -1;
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
                        menuSprite.controller.setSequence(0);
                        menuSprite.arrived = false;
                        menuMode = 1;
                        break;

                    case 1:
                        menuSprite.update();
                        overlaySprite.update();
                        // A menu sprite that has arrived closes the menu with no action taken.
                        if (menuSprite.arrived) {
                            currentOp = stateStack[stackTop];
                            menuMode = 2;
                            stackTop--;
                            return;
                        }
                        // A confirm counts only once the menu sprite reaches sequence 1. With
                        // pendingState -1 the menu just closes through its leave phase; otherwise
                        // pendingState is pushed on top of this screen and entered.
                        if (confirmFlag && menuSprite.controller.sequenceIndex == 1) {
                            if (pendingState != -1) {
                                stackTop++;
                                stateStack[stackTop] = pendingState;
                                currentOp = pendingState;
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
                        overlaySprite.update();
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
                            // In subMode 4 the bonus is taken off gameParams[3] and saved. When
                            // gameParams[5] is 0, gameParams[0] becomes 3 and is saved again, and
                            // the timeout branch below reads that value as the end of the game.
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
                            resetPieces();
                            // gameParams[0] == 3 ends the game. When insertScore returns true,
                            // event 52 is queued and screen 39 follows the dialog through
                            // pendingState; otherwise the game goes to screen 39 directly.
                            if (gameParams[0] == 3) {
                                gameEnded = true;
                                if (insertScore()) {
                                    enqueueEvent(52, 0);
                                    pendingState = 39;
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
                        if (viewedPlayer == 0) {
                            viewingFirstPlayer = true;
                            // Player 0's view scrolls until scrollX reaches 56 from below, and
                            // player 1's from above. Either way scrollX is clamped to exactly 56
                            // before the screen pops.
                            if (scrollX >= 56) {
                                scrollX = 56;
                                turnStarted = true;
                            }
                        } else {
                            viewingFirstPlayer = false;
                            if (scrollX <= 56) {
                                scrollX = 56;
                                turnStarted = true;
                            }
                        }

                        for (ZoneCar child = spriteHead; child != null; child = child.parent) {
                            child.update();
                        }

                        ScreenRenderer.drawIntroScreen(graphics);
                        // Sprites are updated unless subMode is 4 or 5, and always once
                        // roundCleared is set.
                        if (roundCleared || subMode != 4 && subMode != 5) {
                            updateSprites();
                        }
                        if (turnStarted) {
                            activePanel.update();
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
                        // Completion adds 5000 to gameParams[3] and sets gameParams[0] to 4 before
                        // saving. The 5000 matches the number screen 27 formats into text 16.
                        gameParams[3] += 5000;
                        gameParams[0] = 4;
                        isFinished = true;
                        ScreenRenderer.saveRecords();
                        isAfterTutorial = false;
                        menuMode = 1;
                        break;

                    case 1:
                        // On the first pass the screen waits for -6, 53 or -5, then shows text 17
                        // through screen 27. Screen 27 returns here at phase 1 with
                        // isAfterTutorial set, so the second pass goes on to the end-of-game
                        // handling.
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
                            pendingState = 39;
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
                        pressCount = 0;
                        String raw = ScreenRenderer.textTable[pendingCommand][1];
                        // Only texts 17 and 16 get a number filled in: 17 the current
                        // gameParams[3], and 16 the fixed 5000.
                        if (pendingCommand == 17) {
                            raw = formatInt(raw, gameParams[3]);
                        } else if (pendingCommand == 16) {
                            raw = formatInt(raw, 5000);
                        }
                        // Menu text wraps with 160 and 20; dialog text in screen 43 uses 80 and
                        // 20.
                        menuLabels = splitText(raw, 160, 20);
                        menuMode = 1;
                        break;
                    }

                    case 1:
                        handleScroll();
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
                        selectCursorZ = 0;
                        cursorIndex = 0;
                        loadImages();
                        menuMode = 1;
                        break;

                    case 1:
                        updateMainMenu();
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
                        // -7 leaves without music. -6, -5 and 53 set hasPressedSelect and start
                        // the music, which screen 53 starts again when it resumes.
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
                                // Without this labeled break, any other key would fall out of the
                                // inner switch into case 2 below and jump to whatever nextAction
                                // holds on this same tick. The label leaves the whole state switch
                                // instead, so the screen keeps waiting.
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
                        drawAboutScreen();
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
                        selectCursorZ = 0;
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
                        resetBuffer(ScreenRenderer.indexRowA);
                        menuMode = 1;
                        break;

                    case 1: {
                        byte key;
                        // nextBufferByte returns -1 while no choice has been made. Choice 61 goes
                        // back and re-enters the caller at phase 0. Any other choice takes the
                        // level from the last element of indexRowA.
                        if ((key = nextBufferByte(ScreenRenderer.indexRowA)) != -1) {
                            if (key == 61) {
                                stackTop--;
                                currentOp = stateStack[stackTop];
                                menuMode = 0;
                                return;
                            }
                            sleep100();
                            levelIndex = ScreenRenderer.indexRowA[ScreenRenderer.indexRowA.length - 1];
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
                        // After the reset, the last element of hLabels is forced to 1.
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
                            // Choice 84 replaces this screen with 36, and any other choice starts
                            // table selection.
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
                        // Slots 0 and 5 are dropped and refilled from the select images, so frames
                        // another screen stored under the same slots are replaced.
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
                        // This reads the entry below the top, so this screen requires stackTop to
                        // be at least 1. stageIndex is reset to 0 only when that entry is also 36
                        // and firstTimeFlag is 1.
                        if (stateStack[stackTop - 1] == 36 && firstTimeFlag == 1) {
                            stageIndex = 0;
                        }

                        subMode = 4;
                        menuMode = 1;
                        break;

                    case 1:
                        handleConfirm();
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
                            // Codes -1 and -2 (KEY_UP) move the cursor, and both wrap calls are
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
                        // Cursor 0 to 2 picks subMode 4 with caseMode 0 to 2 and texts 13 to 15.
                        // Cursor 3 picks subMode 11 and text 18.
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

                        // The same precondition applies: stackTop must be at least 1. When the
                        // caller is screen 32, only the matching text is shown through screen 27
                        // and nothing is started.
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
                            setParams(1, stageIndex, caseMode, 150, 0, 3);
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
                        // imgTile is always dropped and reloaded here, so select/BG replaces
                        // whatever background another screen left in it, such as select/GreenBG
                        // from screen 40.
                        if (imgTile != null) {
                            imgTile = null;
                        }
                        if (imgTile == null) {
                            imgTile = loadImage("select/BG");
                        }
                        menuMode = 1;
                        introStep = 0;
                        // initialCounter goes back to -19, its starting value.
                        initialCounter = -19;
                        break;

                    case 1:
                        updateVsScreen();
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
                        selectCursorZ = 0;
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
                            resetPieces();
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
                        // The loop starts at 1, so only vs1 and vs2 are loaded here, while screen
                        // 38 loads all three.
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
                        dialogType = dialogTypes[slot];
                        String raw = ScreenRenderer.textTable[8][dialogTextIndex[slot]];
                        if (dialogType == 0) {
                            dialogLines = splitText(raw, 80, 20);
                        } else {
                            dialogLines = splitText(raw, 80, 20);
                        }
                        dialogScroll = 0;
                        menuMode = 1;
                        break;
                    }

                    case 1:
                        handleSelect();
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
                        handleCaseMenu();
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
                        // gameParams[0] moves from 1 to 2 and is saved before text 16 is shown, so
                        // the text appears once per record. Screen 45 stays under screen 27 and
                        // runs this phase again on return, and then it proceeds to table
                        // selection.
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
                        selectCursorZ = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        // While isFinished is false, table selection starts at once in subMode 4
                        // without waiting for a key.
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
                        selectCursorZ = 0;
                        scrollPos = 0;
                        cursorIndex = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        // -7 pops and re-enters the caller at phase 0.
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
                        selectCursorZ = 0;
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
                        selectCursorZ = 0;
                        menuMode = 1;
                        break;

                    case 1:
                        if (keyBuffer[0] != -6 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
                            break;
                        }
                        // The interrupted screen and phase are restored exactly, and both fields
                        // go back to the -1 sentinel.
                        currentOp = savedState;
                        menuMode = savedSubState;
                        savedState = -1;
                        savedSubState = -1;
                        // shift the pending deadline by the time spent in this screen
                        if (isTimerActive && deadline != 0L) {
                            // The remaining time, deadline - nowMillis, is kept and re-based on
                            // the current clock. For example, a deadline of 5000 with nowMillis
                            // 3000, resumed at 8000, becomes 10000 and is still 2000 ahead. A
                            // deadline of 0 means none is set and is left alone.
                            deadline = deadline - nowMillis + System.currentTimeMillis();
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
}
