package new_project;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int currentOp;
    static int menuMode;
    static int nextAction = 0;
    static int cursorIndex = 0;
    static int introStep;
    static boolean facingLeft = false;
    static byte[] keyBuffer = new byte[4];
    static final int ITEM_FIRST = 6;
    static final int ITEM_SECOND = 15;
    static final int ITEM_THIRD = 29;
    static final int ITEM_FOURTH = 31;
    static final int ITEM_FIFTH = 42;
    static final int ITEM_SIXTH = 54;
    static byte pieceSelector = 2;
    static Image imgPieces;
    static Image apIcon;
    static ZoneCar spriteHead = null;
    static int pendingMask;
    static boolean multiPlayer;
    static int[] colorTable = new int[8];
    static int[] hitCounts = new int[2];
    static int gameTick;
    static int[] cellValues = new int[8];
    static int stackDepth;
    static int entryCount;
    static Graphics graphics;
    static Image imgMenu;
    static Image boardImage;
    static Image cueIcon;
    static Image backIcon;
    static Image background;
    static int frameCounter;
    static boolean invalidated;
    static int chargeLevel;
    static int currentPiece;
    static boolean isMenuOpen;
    static byte lastKey2;
    static int cursorMode;
    static int subMode;
    static int mode;
    static int helpLine;
    static boolean isActive;
    static boolean busy;
    static byte popupId;
    static byte aimDir;
    static boolean canJump;
    static boolean dirty;
    static boolean gameOver;
    static int[] aimVector2 = createVec2(0, 0);
    static boolean hasHint;
    static boolean isVeryEasy;
    static int elapsedTime;
    static int angle;
    static boolean fadeIn = true;
    static int[] aimVector = createVec2(0, 0);
    static int camZoom;
    static ZoneCar bgStateA;
    static int cameraStep;
    static ZoneCar playerSprite;
    static ZoneCar activePanel;
    static byte[] playerStyles = new byte[2];
    static ZoneCar[][] spriteGrid = new ZoneCar[75][2];
    static int collisionCount;
    static int levelIndex;
    static int bonusCounter;
    static int moveOffset;
    static int moveSpeed;
    static boolean isPaused;
    static int optionsMask = 7;
    static int[] choiceCounts = new int[2];
    static String[] tableNames = new String[2];
    static int activePlayer;
    static boolean isSinglePlayer;
    static boolean demoMode;
    static boolean awaitingPlay;
    static boolean gameOver2;
    static boolean awaitingReset;
    static int stepSize = 16384;
    static int[][] counters = new int[2][4];
    static int pieceIndex;
    static boolean bonusA;
    static boolean bonusB;
    static int lockMask;
    static int clearMask;
    static int streak;
    static int hitCounter;
    static int[] levelIndices = new int[2];
    static short[] savedState = new short[128];
    static int cursorX;
    static int delayTimer;
    static int retryCount;
    static int moveTotal;
    static int moveIndex;
    static ZoneCar[] cells = new ZoneCar[16];
    static int maxScore;
    static int currentDir;
    static int displayTimer;
    static String[] labels = new String[5];
    static int moveType;
    static boolean dealing;
    static boolean[] keyHeld = new boolean[2];
    static int[] gameParams = new int[6];
    static long deadline;
    static int[] stateStack = new int[10];
    static int stackTop;
    static long nowMillis = System.currentTimeMillis();
    static byte logoFrame;
    static byte dealRoll;
    static byte selectCursorZ;
    static boolean isTransitioning = false;
    static int[] tableIds = new int[2];
    byte counter = 0;

    public static final void addCollisionPair(ZoneCar first, ZoneCar second) {
        // The limit of 75 matches the rows of spriteGrid. Only a repeat of the immediately
        // previous pair, in the same order, is dropped.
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
        pieceIndex = 0;
        bonusA = false;
        bonusB = false;
        lockMask = 0;
        clearMask = 0;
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
        // lastKey2 == 21 is set by applyDifficulty. In that case the difficulty fields are kept
        // rather than cleared.
        if (lastKey2 != 21) {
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
        resetPieces();
        ZoneCar.syncPairs();
        randomizeDirections();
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
        // Values of levelIndex above 4 leave moveSpeed unchanged. The hint is given only at level
        // 0, and the very-easy setting at levels 0 and 1.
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
        lastKey2 = 21;
        choiceCounts[0] = -1;
        choiceCounts[1] = 0;
        activePlayer = 0;
        busy = false;
        dealing = false;
        popupId = 0;
    }

    public static final void selectTables(int first, int second) {
        cursorMode = 0;
        mode = 0;
        demoMode = true;
        int count = bitCount(optionsMask);
        // -1 asks for a random table. With fewer than 9 options enabled, the second table is fixed
        // to count - 1.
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
        // activePlayer picks the slot that loadTable fills, and it is set back to 0 afterwards.
        activePlayer = 1;
        loadTable(second);
        activePlayer = 0;
        currentDir = 0;
        displayTimer = 56;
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
        prepareTables();
        loadTable(levelIndices[0]);
        activePlayer = 1;
        choiceCounts[1] = 0;
        int idx = gameParams[4];
        levelIndices[1] = idx;
        // This skips over the first table so both sides never share one. Example: first = 3 turns
        // idx 3 into 4, while idx 2 stays 2.
        if (idx >= levelIndices[0]) {
            levelIndices[1]++;
        }
        loadTable(levelIndices[1]);
        currentDir = 1;
        displayTimer = 56;
        facingLeft = false;
        cursorMode = 1;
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
            // A negative result counts one more pass in cursorX and restarts the timer. The search
            // stops early when the paired zone has category 1.
            delayTimer = ZoneCar.advance(ZoneCar.shadowList, delayTimer, false);
            if (delayTimer < 0) {
                delayTimer = 66;
                cursorX++;
            } else if (ZoneCar.pairSecond != null && ZoneCar.pairSecond.category == 1) {
                break;
            }
        } while (playerSprite.pair.hasMotion());
        // cursorX = -1 marks a search that ended on a pair of any other category.
        if (ZoneCar.pairSecond != null && ZoneCar.pairSecond.category != 1) {
            cursorX = -1;
        }
    }

    public static final void saveState() {
        // Each record holds 32 shorts, an x and a y for up to 16 zones. The 128-short buffer fits
        // four records. Positions drop their 14 fraction bits, and y is stored negated.
        int base = moveTotal++ << 5;
        byte count = 0;
        for (ZoneCar zone = playerSprite; zone != null && zone.type <= 15; zone = zone.parent) {
            savedState[base + (count << 1)] = (short) (zone.pair.posX >> 14);
            savedState[base + (count << 1) + 1] = (short) -(zone.pair.posY >> 14);
            count++;
        }
        retryCount++;
    }

    public static final void restoreState(int index) {
        int base = index << 5;
        byte count = 0;
        for (ZoneCar zone = playerSprite; zone != null && zone.type <= 15; zone = zone.parent) {
            // displayTimer is added to every restored x.
            zone.controller.originX = savedState[base + (count << 1)] + displayTimer;
            zone.controller.originY = savedState[base + (count << 1) + 1];
            count++;
        }
        moveIndex++;
    }

    public static final void initSprites() {
        // Cells 0 and 8 are skipped and keep their current controller.
        for (int i = 1; i <= 7; i++) {
            cells[i].controller = new AnimatedSprite(0, 3, 4);
            cells[i].update();
        }
        for (int i = 9; i <= 15; i++) {
            cells[i].controller = new AnimatedSprite(0, 3, 6);
            cells[i].update();
        }
        colorTable[1] = 65278;
        colorTable[5] = 65278;
        colorTable[0] = 65278;
        colorTable[4] = 65278;
        multiPlayer = true;
    }

    public static final void resetPaletteColors() {
        colorTable[1] = 65278;
        colorTable[5] = 65278;
        colorTable[0] = 65278;
        colorTable[4] = 65278;
        multiPlayer = true;
    }

    public static final void buildStack() {
        stackDepth = 0;
        cellValues[0] = 0;
        processCell(0, 0);
        // This runs until the entry at the current depth is -1, so processCell and nextRecord must
        // eventually write that marker.
        while (cellValues[stackDepth] != -1) {
            processCell(cellValues[stackDepth], 1);
            nextRecord();
        }
    }

    public static final byte findMinDepth() {
        // 15 is returned when no un-arrived zone is found after the player in the chain.
        byte minDepth = 15;
        for (ZoneCar zone = playerSprite.parent; zone != null && zone.type <= 15; zone = zone.parent) {
            if (zone.type <= minDepth && !zone.arrived) {
                minDepth = (byte) zone.type;
            }
        }
        return minDepth;
    }

    /**
     * The caller must set activePlayer first, because every slot written here is chosen by it.
     * boardImage holds only the most recently loaded table.
     */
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
        // nowMillis is a stored snapshot, so this is only as fresh as its last assignment. A
        // cleared deadline of 0 reads as timed out once nowMillis is positive.
        return deadline < nowMillis;
    }

    public static final void clearDeadline() {
        deadline = 0L;
    }

    // Limits the player's offset from the anchor point to a fixed maximum length.
    public static final void applyBrake() {
        int[] vec;
        (vec = ZoneCar.vecStack[++ZoneCar.stackDepth])[0] = playerSprite.posX - 589824;
        vec[1] = playerSprite.posY + 1474560;
        int len;
        if ((len = vecLength(vec)) > 163840) {
            // The factor is 163840 / len in 1<<14 units, since 43980465111040 is 163840 << 28.
            // Example: len = 327680 (twice the limit) gives 134217728 >> 14 = 8192, which is one
            // half, so the offset is cut to length 163840.
            vecScale(vec, (int) (43980465111040L / len >> 14));
            playerSprite.posX = vec[0] + 589824;
            playerSprite.posY = vec[1] - 1474560;
        }
        ZoneCar.stackDepth--;
    }

    public static final boolean handleKeyInput() {
        boolean moved = false;
        if (keyBuffer[1] == -4) {
            moved = true;
            playerSprite.translate(stepSize, 0);
            if (isActive && mode == 1) {
                applyBrake();
            } else if (playerSprite.posX > 1028096) {
                playerSprite.posX = 1028096;
            }
        }
        if (keyBuffer[1] == -3) {
            moved = true;
            playerSprite.translate(-stepSize, 0);
            if (isActive && mode == 1) {
                applyBrake();
            } else if (playerSprite.posX < 184320) {
                playerSprite.posX = 184320;
            }
        }
        if (keyBuffer[1] == -1) {
            moved = true;
            playerSprite.translate(0, stepSize);
            if (isActive) {
                // When active, y may not rise above -1490944 (-91 units).
                if (playerSprite.posY > -1490944) {
                    playerSprite.posY = -1490944;
                }
            } else if (playerSprite.posY > -184320) {
                playerSprite.posY = -184320;
            }
        } else if (keyBuffer[1] == -2) {
            moved = true;
            playerSprite.translate(0, -stepSize);
            if (isActive && mode == 1) {
                applyBrake();
            } else if (playerSprite.posY < -1896448) {
                playerSprite.posY = -1896448;
            }
        }
        return moved;
    }

    public static final void setupPlayers(int first, int second) {
        multiPlayer = false;
        dealing = true;
        keyHeld[0] = true;
        keyHeld[1] = true;
        // colorTable holds four entries per player, so first and second must be 0 or 1.
        colorTable[(first << 2) + 0] = 254;
        colorTable[(second << 2) + 0] = 65024;
        colorTable[(first << 2) + 1] = 254;
        colorTable[(second << 2) + 1] = 65024;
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
        // The offsets are in 1<<14 units around the same (36, -90) anchor that applyBrake uses.
        // The two rolls share a budget of 10, so the point stays near the anchor.
        setVec2XY(vec, ((36 + (randomInt(2) >= 1 ? firstRoll : -firstRoll)) << 14), ((secondRoll - 90) << 14));
    }

    public static final int[] loadIntArray(int id) {
        byte[] bytes = null;
        bytes = ScreenRenderer.readResourceBytes(1, id);
        // Four big-endian bytes per value. Any trailing 1 to 3 bytes are ignored.
        int[] values = new int[bytes.length >> 2];
        int offset = 0;
        for (int k = 0; k < values.length; k++) {
            values[k] = readIntBE(bytes, offset);
            offset += 4;
        }
        return values;
    }

    public static final void startTurn() {
        lastKey2 = 2;
        if (mode == 0) {
            updateLevelSprites(0);
            resetPaletteColors();
        } else if (mode == 1) {
            updateLevelSprites(0);
            initSprites();
        } else if (mode == 2) {
            updateLevelSprites(1);
            resetPaletteColors();
        }
        randomizeSprites();
        isSinglePlayer = false;
        gameOver = false;
        resetAll();
        if (subMode == 4) {
            // The counter is lowered on each turn and never goes below zero.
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
            colorTable[(activePlayer << 2) + 1] = 1 << popupId;
            colorTable[((1 - activePlayer) << 2) + 1] = 1 << popupId;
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
        dirty = false;
        pendingMask = 0;
    }

    public static final void updateFade() {
        // The step grows with angle, from 491 at 0 to 1965 at 16384. The value bounces between 0
        // and 16384 (1.0) and flips direction at each end.
        int step = (int) ((angle * 1474L) >> 14) + 491;
        if (fadeIn) {
            angle += step;
            if (angle > 16384) {
                angle = 16384;
                fadeIn = false;
            }
        } else {
            angle -= step;
            if (angle < 0) {
                angle = 0;
                fadeIn = true;
            }
        }
    }

    public static final void resetPieces() {
        for (int i = 0; i < 16; i++) {
            cells[i].speed = 0;
            setVec2XY(cells[i].delta, 0, 0);
            setVec2XY(cells[i].force, 0, 0);
            cells[i].spin = 0;
            cells[i].cooldown = 0;
            cells[i].reloadTime = 0;
        }
    }

    public static final void prepareMove() {
        cameraStep = 9;
        // Example: elapsedTime 100 gives 3000 + 49152 = 52152.
        maxScore = ((elapsedTime * 90) / 3) + 49152;
        ZoneCar.syncPairs();
        collisionCount = 0;
        updateSprite(playerSprite.pair, false);
        if (!isSinglePlayer) {
            runSearch();
            retryCount = 0;
            moveTotal = 0;
        }
    }

    public static final void checkAutoMove() {
        // The flag is cleared so the event for the style is queued only once.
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
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(background, 0, 0, 20);
    }

    public static void handleMenuKey() {
        switch (nextBufferByte(ScreenRenderer.newLabels)) {
        case 28:
        case 61:
            ScreenRenderer.drawIntroScreen(graphics);
            // This pops the state stack. The other cases push a state and mirror it in currentOp.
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
        // logoFrame steps through wobbleOffsets in pairs.
        if (logoFrame > (ScreenRenderer.wobbleOffsets.length >> 1) - 1) {
            logoFrame = 0;
        }
        if (!isTransitioning) {
            dealRoll++;
            if (dealRoll > ScreenRenderer.menuXOffsets.length - 1) {
                dealRoll = 0;
            }
            if (keyBuffer[0] == -1) {
                scrollMenuUp(0, 5);
            } else if (keyBuffer[0] == -2) {
                scrollMenuDown(5, 0);
            } else if (keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
                isTransitioning = true;
            }
        }
        if (isTransitioning) {
            dealRoll++;
            if (dealRoll > ScreenRenderer.menuXOffsets.length - 1) {
                // During the transition the roll holds at its last entry, while selectCursorZ
                // slides down by 6 per frame until -80. Only then is the chosen entry carried out.
                dealRoll = (byte) (ScreenRenderer.menuXOffsets.length - 1);
                selectCursorZ -= 6;
                if (selectCursorZ < -80) {
                    selectCursorZ = -80;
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
        // The priority order is queued events, then a change of player, then pending cells, then a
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
        if (dirty) {
            int[] vec = new int[2];
            int step = 73728;
            // Only one pending cell is handled per call, from bit 15 down to bit 1; bit 0 is never
            // looked at. The method returns after each one, and dirty is cleared only once no bit
            // is left.
            for (int bit = 15; bit > 0; bit--) {
                if (((pendingMask >> bit) & 1) != 0) {
                    ZoneCar zone = cells[bit];
                    int tmp = -589824;
                    setVec2XY(vec, zone.posX, zone.posY);
                    zone.posX = 622592;
                    zone.posY = tmp;
                    // This probes for a free spot from (38, -36) units in steps of 4.5 units. On
                    // reaching -184320 (-11.25) it restarts at -663552 (-40.5) and reverses the
                    // step direction.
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
                    // The free spot is kept in rangeMin, while the zone itself is put back at the
                    // position it had before the probe.
                    setVec2XY(zone.rangeMin, zone.posX, zone.posY);
                    zone.setPosition(vec[0], vec[1]);
                    activePanel = zone;
                    moveType = -1;
                    pendingMask &= ~(1 << bit);
                    stackTop++;
                    stateStack[stackTop] = 22;
                    currentOp = 22;
                    menuMode = 0;
                    return;
                }
            }
            dirty = false;
        }
        // This sets canJump, so the next block runs in the same call.
        if (busy && !isSinglePlayer) {
            activePanel = playerSprite;
            moveType = choiceCounts[activePlayer] != -1 ? 18 : 5;
            canJump = true;
        }
        if (canJump && !isMenuOpen) {
            resetPlayerState();
            activePanel = playerSprite;
            moveType = choiceCounts[activePlayer] != -1 ? 18 : 5;
            if (moveType == 18) {
                stackTop++;
                stateStack[stackTop] = 18;
                currentOp = 18;
                menuMode = 0;
                return;
            }
            setVec2XY(playerSprite.rangeMin, 589824, -1490944);
            stackTop++;
            stateStack[stackTop] = 22;
            currentOp = 22;
            menuMode = 0;
            return;
        }
        if (!gameOver) {
            resetPlayerState();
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
}
