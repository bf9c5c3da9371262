package new_project;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int KEY_CLEAR = -4;

    static int tickValue;
    static boolean secondPlayerStarts = false;

    static byte[] keyBuffer = new byte[4];

    static final int BASE_INDEX = 0;
    static final int CELL_SIZE = 4;
    static final int STEP_LIMIT = 10;
    static final int LAST_BALL = 15;
    static final int PANEL_OFFSET = 29;
    static final int PANEL_WIDTH = 54;

    static byte optionLevel = 2;

    static int[] ballMasks = new int[8];

    static ZoneCar[] currentContact;
    static int contactKind;
    static int contactFirstType;
    static int contactSecondType;

    static int shotPhase;
    static int moveCount;
    static int collisionCount;
    static int[] profileTable;
    static int[][] timeRanges = new int[5][2];

    static boolean assistAim;
    static boolean assistPower;

    static ZoneCar iterBall;
    static int simTime;
    static int pendingResult;
    static int frameIndex;
    static int idleFrames;
    static int roundResult;
    static byte attempt;
    static boolean hasTarget;
    static int replayStage;
    static int currentState;

    static Graphics graphics;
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
    static boolean demoRepositioned;
    static int matchSetting;
    static int mode;
    static int hudState;

    static String[] recordNames = new String[3];
    static int[][] records = new int[3][3];
    static boolean jumpShot;
    static byte calledBall;
    static boolean placeCueBall;
    static boolean idleFlag;
    static boolean spinMode;
    static int[] cueOffset = newVec2(0, 0);

    static int shotPower;
    static int elevation;
    static boolean showGuide = true;

    static int[] aimDirection = newVec2(0, 0);

    static int guideLength;
    static ZoneCar guideBall;
    static int guideStep;
    static int levelIndex;
    static ZoneCar cueBall;
    static ZoneCar[][] contacts = new ZoneCar[75][2];
    static int contactCount;
    static int contactCursor;
    static int ruleSet;
    static int targetBall;
    static boolean targetReachable;
    static boolean redraw;
    static int[] playerGroups = new int[2];

    static int currentPlayer;
    static boolean cueBallPlaced;
    static boolean manualTurn;
    static boolean endOnMiss;
    static boolean roundOver;
    static int bonusPoints;
    static int menuSelection;
    static int[][] bonusTable = new int[2][4];

    static boolean comboPot;
    static boolean kissPot;
    static int kissMask;
    static int chainMask;
    static int pottedCount;
    static int[] playerProfiles = new int[2];

    static ZoneCar focusBall;
    static ZoneCar[] balls = new ZoneCar[16];
    static int[][] targetList = new int[15][2];
    static int targetCount;
    static int targetCursor;
    static int opponentIndex;
    static int turnTimer;
    static boolean[] playerFlags = new boolean[2];

    static int[] saveParams = new int[6];

    static boolean simulating;

    static boolean firstRun = true;

    static Random random;

    static byte statusByte;

    int frameTick = 0;

    /**
     * meta 0 initialises a state and meta 1 advances it; each transition calls the new state with
     * meta 0 before setting currentState, so the new state's setup always runs first.
     */
    public static final void changeState(int stateId, int meta) {
        switch (stateId) {
            case 0:
                if (meta == 1) {
                    if (manualTurn && cueBallPlaced) {
                        changeState(1, 0);
                        currentState = 1;
                        break;
                    }
                    changeState(-1, 0);
                    currentState = -1;
                    break;
                }

                if (meta == 0) {
                    if (!manualTurn) {
                        setVec2XY(aimDirection, 0, 16384);
                        // Profile entries 3 and 4 are converted to percentages, and power is the
                        // lower one plus randomInt of the difference, scaled back: 50 and 75 with
                        // randomInt returning 10 give 16384*60/100 = 9830.
                        shotPower = 16384 * ((profileTable[playerProfiles[currentPlayer] * 14 + 3] * 100 >> 14)
                                + randomInt((profileTable[playerProfiles[currentPlayer] * 14 + 4] * 100 >> 14)
                                        - (profileTable[playerProfiles[currentPlayer] * 14 + 3] * 100 >> 14))) / 100;
                    } else if (!cueBallPlaced) {
                        if (mode == 1) {
                            int[] position = newVec2(0, 0);
                            randomizePosition(position);
                            cueBall.setPosition(position[0], position[1]);
                        } else {
                            cueBall.bx = profileTable[playerProfiles[currentPlayer] * 14 + 9];
                            cueBall.by = profileTable[playerProfiles[currentPlayer] * 14 + 10];
                        }
                        int[] targetPosition = newVec2(622592 - cueBall.bx, -589824 - cueBall.by);
                        setVec2XY(aimDirection, targetPosition[0], targetPosition[1]);
                        shotPower = randomizeScale(profileTable[playerProfiles[currentPlayer] * 14 + 1]);
                    } else if (cueBallPlaced && placeCueBall && mode == 1 && demoRepositioned) {
                        int[] position = newVec2(0, 0);
                        randomizePosition(position);
                        cueBall.setPosition(position[0], position[1]);
                    }
                    initScores();
                    attempt = 0;
                    hasTarget = false;
                    replayStage = 0;
                    roundOver = false;
                }

                break;

            case 1:
                if (meta == 1) {
                    processSteps(2);
                    if (mode == 1 || !placeCueBall) {
                        // Without cue-ball placement the simulation ends after 9 moves, simTime
                        // 8192, frame 60 or 8 idle frames, whichever comes first.
                        if (moveCount >= 9 || simTime >= 8192 || frameIndex >= 60 || idleFrames >= 8) {
                            simulating = false;
                            changeState(5, 0);
                            currentState = 5;
                            break;
                        }
                    } else {
                        if (moveCount >= 2 || simTime >= 8192 || frameIndex >= 60 || idleFrames >= 8) {
                            // With placement, a limit only ends the run once the replay walk has
                            // started and then finished, or time is up; otherwise the walk
                            // advances a stage.
                            if ((replayStage == -1 || simTime >= 8192) && replayStage != 0) {
                                simulating = false;
                                changeState(5, 0);
                                currentState = 5;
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
                    // Attempt 1 forces power assistance and attempt 2 forces aim assistance; other
                    // attempts take both from profile entries 12 and 13.
                    if (attempt == 1) {
                        assistAim = profileTable[playerProfiles[currentPlayer] * 14 + 12] != 0;
                        assistPower = true;
                    } else if (attempt == 2) {
                        assistAim = true;
                        assistPower = profileTable[playerProfiles[currentPlayer] * 14 + 13] != 0;
                    } else {
                        assistAim = profileTable[playerProfiles[currentPlayer] * 14 + 12] != 0;
                        assistPower = profileTable[playerProfiles[currentPlayer] * 14 + 13] != 0;
                    }
                    idleFrames = 0;
                    // Frames continue after range 0, which is kept; ranges 1 to 4 are cleared
                    // below.
                    frameIndex = timeRanges[0][1] + 1;
                    moveCount = 0;
                    collisionCount = 0;
                    pendingResult = -1;
                    simTime = 0;
                    for (int i = 1; i < 5; i++) {
                        timeRanges[i][0] = 0;
                        timeRanges[i][1] = 0;
                    }
                    ZoneCar.syncPairs();
                    iterBall = ZoneCar.playerList;
                }

                break;

            case 3:
                if (meta == 1) {
                    runPhase(1, false);
                    changeState(5, 0);
                    currentState = 5;
                    break;
                }

                if (meta == 0) {
                    shotPhase = 1;
                    idleFrames = 0;
                    frameIndex = timeRanges[0][1] + 1;
                    timeRanges[1][0] = frameIndex;

                    ZoneCar.syncPairs();
                    iterBall = ZoneCar.playerList;

                    if (placeCueBall) {
                        cueBall.bx = 589824;
                        cueBall.by = -1490944;
                    }

                    while (iterBall != null) {
                        // ballMasks holds four masks per player, indexed (player << 2) + slot;
                        // slot 0 is used here.
                        if (!iterBall.targeted && ((ballMasks[(currentPlayer << 2) + 0]) & (1 << iterBall.type)) != 0) {
                            int[] vector = newVec2(iterBall.bx - cueBall.bx, iterBall.by - cueBall.by);
                            vecNormalize(vector);
                            // The direction from cue ball to ball is reversed and scaled to 73728,
                            // so the entry point sits that far from the ball on the cue-ball side.
                            vecScale(vector, -73728);
                            vector[0] = iterBall.bx + vector[0];
                            vector[1] = iterBall.by + vector[1];

                            int[] matrix = new int[]{16384, 0, 3276, 16384};

                            registerEntry(iterBall, vector, null, matrix, null);
                        }

                        iterBall = iterBall.next;
                    }

                    // An unchanged frameIndex leaves range 1 empty, recorded as 0..0; otherwise it
                    // ends at the last frame used.
                    if (timeRanges[1][0] == frameIndex) {
                        timeRanges[1][0] = 0;
                        timeRanges[1][1] = 0;
                    } else {
                        timeRanges[1][1] = frameIndex - 1;
                    }

                    simTime = 0;
                }

                break;

            case 5:
                if (meta == 1) {
                    roundResult = pendingResult;
                    // A miss in phase 1 is retried until attempt reaches 3; after that it falls
                    // through to the end-on-miss check or state 6.
                    if (roundResult < 0 && attempt < 3 && shotPhase == 1) {
                        if (mode == 2) {
                            evaluateArea(calledBall);
                            hasTarget = calledBall != 9;
                        }
                        attempt++;
                        changeState(1, 0);
                        currentState = 1;
                        break;
                    } else if (roundResult < 0 && shotPhase != 1) {
                        // demoRepositioned allows only one random reposition per round before
                        // falling back to phase 1 through state 3.
                        if (mode == 1 && !demoRepositioned && cueBallPlaced && placeCueBall && mode == 1) {
                            demoRepositioned = true;
                            int[] position = newVec2(0, 0);
                            randomizePosition(position);
                            cueBall.setPosition(position[0], position[1]);
                            initScores();

                            changeState(1, 0);
                            currentState = 1;
                            break;
                        }

                        hasTarget = false;
                        changeState(3, 0);
                        currentState = 3;

                        break;
                    } else if (endOnMiss && roundResult < 0) {
                        roundOver = true;
                        changeState(-1, 0);
                        currentState = -1;
                        break;
                    }

                    changeState(6, 0);
                    currentState = 6;
                }

                break;

            case 6:
                if (meta == 1) {
                    changeState(-1, 0);
                    currentState = -1;
                    break;
                }

                if (meta == 0) {
                    // After a miss the aim goes to the first untargeted ball in the list that
                    // matches the player's mask, at fixed power 12288.
                    if (roundResult < 0) {
                        iterBall = ZoneCar.playerList;
                        while (iterBall != null) {
                            if (!iterBall.targeted) {
                                int type = iterBall.type;
                                if ((mode == 2) ? (((ballMasks[(currentPlayer << 2) + 1]) & (1 << type)) != 0) : (((ballMasks[(currentPlayer << 2) + 0]) & (1 << type)) != 0)) {
                                    int[] vec = newVec2(iterBall.bx - cueBall.bx, iterBall.by - cueBall.by);
                                    setVec2XY(aimDirection, vec[0], vec[1]);
                                    break;
                                }
                            }
                            iterBall = iterBall.next;
                        }

                        shotPower = 12288;
                    } else {
                        prepareMove(roundResult);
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
        // Layout is length entries, then buffer[length+1] returned on key -7, buffer[length+2]
        // returned on key -6, and the last byte as the selected index; -1 in either slot disables
        // that key.
        byte length = (byte) (buffer.length - 4);

        if (length > 0) {
            if (keyBuffer[0] == 53 || keyBuffer[0] == -5) {
                return buffer[index];
            }

            if (keyBuffer[0] == -1) {
                index--;
                if (index < 0) {
                    // The index wraps both ways, so moving back from 0 lands on length - 1.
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
            // With a list present, slot values -10 and 62 mean the currently selected entry is
            // returned instead of the slot value.
            if (length > 0 && (tmp == (byte) -10 || tmp == (byte) 62)) {
                return buffer[index];
            }
            return tmp;
        }

        return (byte) -1;
    }

    public static final int countLines(String text) {
        int length = text.length();
        if (length == 0) {
            return 0;
        }

        int count = 1;
        // CRLF pairs and '|' both end a line, so "a|b" counts 2 and a trailing separator adds an
        // empty line; a lone CR or LF does not count.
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
        // Level 0 maps to 2, levels above 8 to 1, all others, negatives included, to 0.
        return (level == 0) ? 2 : ((level > 8) ? 1 : 0);
    }

    public static final String formatPlaceholder(String template, String replacement, String playerLabel) {
        int index;
        // Only the first '%' is examined; "%p" takes playerLabel, "%a" takes replacement, and
        // anything else, including a trailing '%', returns the template unchanged.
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
        AnimatedSprite.drawIcon(elevation * 45 >> 14, 3, 121, graphics);
    }

    public static final void stepCurrentSprite() {
        focusBall.controller.draw();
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

    /**
     * After the shift keyBuffer[0] holds the key pressed since the last frame and keyBuffer[1] the
     * key still held; clearing [2] makes each press seen only once.
     */
    void shiftKeyBuffer() {
        keyBuffer[0] = keyBuffer[2];
        keyBuffer[1] = keyBuffer[3];
        keyBuffer[2] = 0;
    }

    public final void keyPressed(int key) {
        // A press sets both the edge slot and the held slot; only the held slot is cleared on
        // release.
        keyBuffer[2] = keyBuffer[3] = (byte) key;
    }

    public final void keyReleased(int key) {
        keyBuffer[3] = 0;
    }

    public static final void enqueueEvent(int eventType, int eventId) {
        // The queue holds three events; writes reuse slots modulo 3, so no more than three may be
        // pending unread.
        eventTypes[eventWriteCount % 3] = eventType;
        eventIds[eventWriteCount % 3] = eventId;
        ++eventWriteCount;
    }

    public static final int dequeueIndex() {
        // The read counter advances unconditionally, so queueEmpty must be checked first.
        int index = (eventReadCount++) % 3;
        return index;
    }

    public static final boolean queueEmpty() {
        return eventWriteCount == eventReadCount;
    }

    /**
     * With maxLines 6 and linesPerBlock 2, "a|b|c|d" splits into "a|b|c" and "d".
     */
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
                // Every (maxLines / linesPerBlock)-th '|' starts a new segment; linesPerBlock must
                // be non-zero, maxLines at least linesPerBlock, and the text must yield at most 5
                // segments.
                if (newlineCount % newlineThreshold == 0) {
                    buffer[segmentIndex - 1] = text.substring(segmentOffset, pos);
                    ++segmentIndex;
                    segmentOffset = pos + 1;
                }
            }
        }

        // When the text ends exactly at a split, the last result entry stays null.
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
        currentPlayer = 0;
        // currentPlayer is set before each loadTable call so each profile loads for its own side.
        playerGroups[0] = -1;
        loadTable(playerOneProfile);

        currentPlayer = 1;
        playerGroups[1] = (matchType != 3) ? -1 : 0;
        loadTable(playerTwoProfile);

        mode = selectedMode;
        matchSetting = matchType;
        manualTurn = false;

        // In match type 3 the second player starts, and has group 0 set.
        if (matchType == 3) {
            currentPlayer = 1;
            opponentIndex = 0;
            turnTimer = 56;
            secondPlayerStarts = true;
        } else {
            currentPlayer = 0;
            opponentIndex = 1;
            turnTimer = 56;
            secondPlayerStarts = false;
        }
    }

    public static final void sleep100() {
        long startTime = System.currentTimeMillis();
        while (true) {
            // Waits at least 100 ms, yielding to other threads while polling the clock.
            if (System.currentTimeMillis() - startTime >= 100L) {
                break;
            }
            Thread.yield();
        }
    }

    public static final void restoreLevel() {
        loadTable(saveParams[1]);
        mode = saveParams[2];
    }

    public static final void resetParams() {
        saveParams[0] = 1;
        saveParams[3] = 150;
        saveParams[4] = 0;
        saveParams[5] = 3;
    }

    public static final void applyBonus(int type) {
        switch (type) {
            case 1:
                int i = saveParams[4];

                // Bonus points are moved into the score and cleared so they are not counted twice.
                saveParams[3] += bonusPoints;
                bonusPoints = 0;

                saveParams[3] += ScreenRenderer.rangeTable[i][2];

                for (int j = 0; j < 4; ++j) {
                    saveParams[3] += bonusTable[1][j];
                }

                ScreenRenderer.saveRecords();

            default:
                break;
        }
    }

    public static final void setParams(int state, int profile, int gameMode, int score, int stage, int reserve) {
        saveParams[1] = profile;
        saveParams[2] = gameMode;
        saveParams[0] = state;
        saveParams[3] = score;
        saveParams[4] = stage;
        saveParams[5] = reserve;
    }

    public static final boolean insertScore() {
        int index;
        // Records are kept in descending score order; an equal score goes below the existing one,
        // and a score below all three is not stored.
        for (index = 0; index < 3 && saveParams[3] <= records[index][1]; ++index) {
        }

        if (index >= 3) {
            return false;
        }

        // Shifting from the bottom up drops the third record and frees the slot at index.
        for (int i = 2; i > index; --i) {
            recordNames[i] = recordNames[i - 1];
            records[i][1] = records[i - 1][1];
            records[i][0] = records[i - 1][0];
            records[i][2] = records[i - 1][2];
        }

        // Stage 4 gives a stored time of 4*100/8 = 50.
        int time = saveParams[4] * 100 / 8;
        recordNames[index] = ScreenRenderer.textTable[7][101 + playerProfiles[0]];
        records[index][1] = saveParams[3];
        records[index][0] = playerProfiles[0];
        records[index][2] = time;

        ScreenRenderer.saveRecords();

        return true;
    }

    public static final void initAnimations() {
        // Walks from the cue ball up the parent chain and stops at the first node with type above
        // 15.
        for (ZoneCar node = cueBall; node != null && node.type <= 15; node = node.parent) {
            // random.nextInt() & 0x28 is 0, 8, 32 or 40, and 163 times that in the 16384 scale
            // gives offsets of 0, 1304, 5216 or 6520.
            node.translate(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            node.translate((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    public static final void initEnemyPositions() {
        for (ZoneCar node = cueBall; node != null && node.type <= 15; node = node.parent) {
            if (node.controller.frameCount > 8) {
                // Only controllers with more than 8 frames get a random sequence from 2 to 5; the
                // rest use 2.
                node.controller.setSequence(2 + (random.nextInt() & 3));
            } else {
                node.controller.setSequence(2);
            }
        }
    }

    public static final void updateSprite(ZoneCar tmpBtn, boolean reset) {
        int j = reset ? 16384 : shotPower;
        int[] tmpVec = cueOffset;
        vecNormalize(aimDirection);
        setVec2(tmpBtn.velocity, aimDirection);

        // 2949120 is 180 in the 16384 scale, so speed is power times 180; reset mode uses full
        // power 16384.
        tmpBtn.speed = (int) (j * 2949120L >> 14);

        // a centred cue offset with enough power makes a jump shot
        if (spinMode && (vecLengthSq(tmpVec) <= 262144) && j >= 12288) {
            int frames = 1500 * ((j - 12288) * 1) >> 14;
            tmpBtn.cooldown = frames;
            tmpBtn.riseTime = frames / 3;
            jumpShot = true;
        } else {
            // The cue offset is divided by its 147456 limit, giving a value in the 16384 scale: an
            // offset[1] of -73728 yields vy = 8192, half of full effect.
            int vy = (int) (((((long) -tmpVec[1]) << 28) / 147456L) >> 14);
            int vx = (int) (((((long) tmpVec[0]) << 28) / 147456L) >> 14);
            setVec2(tmpBtn.force, aimDirection);
            vecScale(tmpBtn.force, (int) (vy * 2981888L >> 14));
            if (spinMode) {
                // Borrowing a scratch vector from ZoneCar.vecStack must be matched by the
                // decrement below, or later users of the stack read the wrong slot.
                int[] tmpVec2 = ZoneCar.vecStack[++ZoneCar.stackDepth];
                setVec2(tmpVec2, aimDirection);
                vecRotate90(tmpVec2);
                vecScale(tmpVec2, (int) (vx * 2981888L >> 14));
                vecSub(tmpBtn.force, tmpVec2);
                --ZoneCar.stackDepth;
            } else {
                vecScale(tmpBtn.force, j);
                tmpBtn.spin = (int) ((long) j * vx >> 14);
            }
        }
        ZoneCar.stackDepth -= 0;
    }

    public static final void setCursor(int delta) {
        vecRotate(aimDirection, delta);
        // Clearing the cursor makes the next cycleTarget start again from the target nearest the
        // new aim.
        targetCursor = -1;
        updateTarget();
    }

    public static final void updateTarget() {
        if (targetBall > 0) {
            ZoneCar Btn = balls[targetBall];

            updateSprite(cueBall.pair, true);
            // Integer.MAX_VALUE serves as the cost bound, so any finite cost counts as reachable.
            targetReachable = ZoneCar.pairCost(Integer.MAX_VALUE, cueBall.pair, Btn) < Integer.MAX_VALUE;

            if (targetReachable) {
                // Under rule set 2 the aim goes to balls[3] rather than the chosen target.
                ZoneCar btn = ruleSet != 2 ? Btn : balls[3];
                setVec2XY(aimDirection, btn.bx - cueBall.bx, btn.by - cueBall.by);
            }
        }
    }

    public static final void cycleTarget(int event) {
        if (targetCount > 0) {
            if (targetCursor < 0) {
                // start from the target nearest to the current aim angle
                int navti = atan2Fixed(aimDirection[1], aimDirection[0]);
                targetCursor = -1;
                while (navti > targetList[++targetCursor][0] && targetCursor < targetCount) {
                }
                targetCursor += event;
                if (event > 0) {
                    --targetCursor;
                }
            } else {
                targetCursor += event;
            }

            // Adding targetCount keeps the result non-negative when the cursor has stepped to -1.
            targetCursor = (targetCursor + targetCount) % targetCount;

            ZoneCar Btn = balls[targetList[targetCursor][1]];
            setVec2XY(aimDirection, Btn.bx - cueBall.bx, Btn.by - cueBall.by);

            if (targetBall > 0) {
                targetReachable = balls[ruleSet != 2 ? targetBall : 3].type == targetList[targetCursor][1];
            }
        }
    }

    public static final void collectTargets() {
        targetCount = 0;
        targetCursor = -1;

        for (int index = 0; index < 16; ++index) {
            ZoneCar Btn;
            if (!(Btn = balls[index]).targeted && Btn != cueBall) {
                if (((ballMasks[(currentPlayer << 2) + 1]) & (1 << Btn.type)) != 0) {
                    int angle = atan2Fixed(Btn.by - cueBall.by, Btn.bx - cueBall.bx);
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

    public static final void moveCamera(int dx, int dy) {
        cueOffset[0] += dx;
        cueOffset[1] += dy;

        int len;
        if ((len = vecLength(cueOffset)) > 147456) {//9.0
            // The offset keeps its direction but is limited to length 147456, the 9.0 the comment
            // names.
            vecScale(cueOffset, 147456);
            vecDivide(cueOffset, len);
        }
    }

    public static final void resetRound() {
        contactCount = 0;
        guideLength = 131072;
        guideStep = 1;
        guideBall.advance();

        if (!cueBallPlaced) {
            setVec2XY(aimDirection, 0, 16384);
        }

        setCursor(0);

        setVec2XY(cueOffset, 0, 0);
        spinMode = false;
        shotPower = 0;
        elevation = 0;
        showGuide = true;
        byte index = 0;

        byte target = 0;

        // call the ball automatically when only one candidate is left
        if (manualTurn && (mode == 0 || mode == 1)) {
            calledBall = 0;
            // The scan stops once two candidates are found; calledBall stays 0 unless exactly one
            // remains.
            for (int i = 1; i < 16 && index <= 1; ++i) {
                if (!(balls[i].targeted) && ((ballMasks[(currentPlayer << 2) + 0]) & (1 << balls[i].type)) != 0) {
                    ++index;
                    target = (byte) i;
                }
            }

            if (index == 1) {
                calledBall = target;
            }
        }
    }

    public static final void addBonus(int count) {
        // The rate depends on the total before adding: 90 points plus 2 gives 110, then 1 more
        // gives 135.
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
        // Once all contacts are read, the fields are reset to -1, 0 and null.
        if (contactCursor >= contactCount) {
            contactFirstType = -1;
            contactSecondType = -1;
            contactKind = 0;
            currentContact = null;
            return;
        }
        contactKind = contacts[contactCursor][1].kind;
        contactFirstType = contacts[contactCursor][0].type;
        contactSecondType = contacts[contactCursor][1].type;
        currentContact = contacts[contactCursor++];
    }

    public static final void toggleTurn() {
        currentPlayer = 1 - currentPlayer;
    }

    public static final void applyCollision(ZoneCar first, ZoneCar second) {
        resolveCollision(first, second);
        // Only contacts whose first object has a pair update the pot and chain bookkeeping; the
        // collision itself is always resolved.
        if (first.pair != null) {
            switch (second.kind) {
                case 1:
                    {
                        int type1 = first.type,
                                type2 = second.type,
                                mask;

                        // The chain bit spreads from whichever ball already carries it to the ball
                        // it touches.
                        if ((mask = (chainMask >> type1) & 1) != 0) {
                            chainMask |= mask << type2;
                        } else if ((mask = (chainMask >> type2) & 1) != 0) {
                            chainMask |= mask << type1;
                        }

                        // Contacts involving type 0 never set kiss bits.
                        if (type1 != 0 && type2 != 0) {
                            kissMask |= 1 << type2;
                            kissMask |= 1 << type1;
                        }
                        break;
                    }

                case 2:
                    {
                        int kind = first.type;
                        // Outside mode 2 a pot counts only when the ball is in the current
                        // player's slot-0 mask.
                        if (mode != 2 && ((ballMasks[(currentPlayer << 2) + 0]) & (1 << kind)) == 0) {
                            break;
                        }
                        ++pottedCount;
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
                        // Contacts of kinds 8, 16, 32 and 64 start a chain on the first ball.
                        chainMask |= 1 << type1;
                        break;
                    }

                default:
                    break;
            }
        }
    }
}
