package new_project;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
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
    static int nextAction = 0;
    static int cursorIndex = 0;
    static int introX;
    static int introSpeed;
    static int introY = -19;
    static int menuSelection;
    static boolean facingLeft = false;
    static int initialOffset = -71;
    static byte[] keyBuffer = new byte[4];
    static int screenWidth = 240;
    static int screenHeight = 320;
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
    static int[] sinTable;
    static int[] sqrtTable;
    static ZoneCar spriteHead = null;
    static int segmentCount;
    static int altSegmentCount;
    static int segmentIndex;
    static int nodeCount;
    static int gameFlags;
    static int stageIndex;
    static int escapedMask;
    static boolean levelLoaded;
    static int[] history = new int[8];
    static int[] levelIndices = new int[2];
    static int hitCount;
    static int missCount;
    static ZoneCar[] zoneList;
    static int zoneCount;
    static int activeZone;
    static int zoneTimer;
    static int[] moveHistory = new int[8];
    static int moveIndex;
    static int moveTotal;
    static int targetTotal;
    static int targetIndex;
    static int[] playerPos;
    static int[][] pathPoints = new int[5][2];
    static boolean isHit;
    static boolean isActive;
    static ZoneCar currentSprite;
    static int currentRow;
    static int cursorRow;
    static Object[][] entries = new Object[60][5];
    static int entryCount;
    static int[] chainBuffer = new int[24];
    static int pendingAction;
    static int levelSets;
    static byte stepCount;
    static boolean isSinglePlayer;
    static int tempIndex;
    static int particleCount = 0;
    static int cameraStep;
    static int camZoom;
    static String[] dialogLines;
    static int viewX;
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
    static int difficultyLevel;
    static int caseMode;
    static int dialogVariant;
    static int chargeLevel;
    static boolean active;
    static boolean autoFire;
    static int[] inputStates = new int[8];
    static Player player;
    static int lastSelectedMode;
    static String[] menuLabels;
    static int menuIndex;
    static int[] dialogCounts = new int[3];
    static int[] dialogIndex = new int[3];
    static int eventCount = 0;
    static int eventReadIndex = 0;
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
    static boolean pendingRestart;
    static byte cursorByte;
    static int firstTimeFlag;
    static int moveOffset;
    static int moveSpeed;
    static int startOption;
    static String[] levelNames = new String[3];
    static int[][] scoreTable = new int[3][3];
    static byte dropIndex;
    static boolean timeUp;
    static boolean activeMsg;
    static boolean shakeScreen;
    static byte gameRound;
    static byte bgByte;
    static boolean playerEscaped;
    static boolean escapeChanged;
    static boolean shotReady;
    static boolean busy;
    static int[] targetPos = newVec2(0, 0);
    static boolean gameOver;
    static boolean levelComplete;
    static int levelFailDelay;
    static int dyingTimer;
    static boolean firstRun = true;
    static long startTime;
    static int[] scrollVec = newVec2(0, 0);
    static int elapsedTime;
    static ZoneCar headSprite;
    static int cursorX;
    static int frameCounter;
    static int pending;
    static ZoneCar firstCell;
    static ZoneCar middleCell;
    static ZoneCar rootSprite;
    static byte[] playerStyles = new byte[2];
    static AnimatedSprite pendingSprite;
    static AnimatedSprite titleSprite;
    static int levelSlot;
    static int mapWidth;
    static int lastKey;
    static int selectIndex;
    static int mode;
    static int caveRow;
    static ZoneCar[][] spriteGrid = new ZoneCar[75][2];
    static int gridSpacing;
    static int fieldOffsetX;
    static int gridOffsetX;
    static int gridOffsetY;
    static int playerSpeed;
    static int difficulty;
    static boolean timerOn;
    static boolean finishing;
    static int optionsMask = 7;
    static int[] pathOptCounts = new int[2];
    static String[] tableNames = new String[2];
    static int saveUiState;
    static boolean allowBonus;
    static boolean bonusA;
    static boolean bonusB;
    static boolean canRetry;
    static boolean changed;
    static boolean dirty;
    static boolean used;
    static boolean leveled;
    static boolean paintingFlag;
    static boolean isPending;
    static boolean exitFlag;
    static int scrollStep = 4096;
    static int stepSize = 16384;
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
    static int[] hitCounts = new int[2];
    static short[] savedState = new short[128];
    static int starDelta1;
    static int starDelta2;
    static int starDelta3;
    static int bonusState;
    static int bonusMask;
    static int clearMask;
    static ZoneCar currentObject;
    static ZoneCar[] cpuUnits = new ZoneCar[6];
    static ZoneCar[] cells = new ZoneCar[16];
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
    static int[] gameParams = new int[6];
    static int displayTimer;
    static long deadline;
    static int[] stateStack = new int[10];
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
    static Font smallFont = Font.getFont(32, 0, 8);
    static boolean isLoaded = false;
    static Random random;
    static byte soundIndex;
    static byte musicIndex;
    static byte volumeLevel;
    static boolean isTransitioning = false;
    static boolean isFinished = false;
    static int[] tableIds = new int[2];
    int byteCounter = 0;
    byte counter = 0;
    public static boolean running = true;
    int prevDisplayState = -1;
    int prevDisplaySub = -1;
    /**
     * This is the eight-byte PNG file signature in signed Java bytes (0x89 becomes -119).
     */
    private static final byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10};

    // little-endian 16-bit value
    static final int readShortLE(byte[] data, int offset) {
        // Bytes are masked because Java bytes are signed.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    // big-endian 32-bit value
    static final int readIntBE(byte[] data, int offset) {
        int value = 0;
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 |
                (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }

    static final int randomInt(int bound) {
        int value = random.nextInt();
        if (bound > 0) {
            // For bound > 0 the result is 0..bound-1. The remainder keeps the dividend's sign, so
            // negative values are flipped.
            value = value % bound;
        }
        return value < 0 ? -value : value;
    }

    public static final int bitCount(int value) {
        int count = 0;
        for (; value != 0; value >>= 1) {
            if ((value & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    public static final String formatInt(String template, int value) {
        // Only the first "%i" is replaced. A template without one is returned unchanged.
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
        // Zero returns 1, not 0, so a caller that divides by the result never divides by zero.
        int magnitude = Math.abs(value);
        if (magnitude == 0) {
            return 1;
        }
        int root;
        // The input is split into ranges by powers of four so the table index stays in 64..255.
        // Shifting the input right by 2k shifts the root right by k, which the left shifts undo.
        // The shifts imply sqrtTable[i] holds about 16·√i. For example, magnitude 0x20000 reads
        // index 128 and doubles it to about 362, close to √131072 ≈ 362.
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
            int adjust = estimate;
            // If the Newton estimate overshoots, drop it by one so the root does not exceed the
            // true floor square root.
            if (estimate * estimate > magnitude) {
                adjust = estimate - 1;
            }
            // The input is 14-bit fixed point, so its integer root carries 7 fractional bits, and
            // << 7 restores 14. For example, 16384 (1.0) gives a root of 128 and returns 16384.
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
            // Below 0x100 the table is read directly, and >> 4 removes its factor of 16.
            int result = (sqrtTable[magnitude] >> 4) << (13 - 6);
            if (value > 0) {
                return result;
            } else {
                return -result;
            }
        }
    }

    public static final int sinFixed(int angle) {
        // One turn is 256 steps. Each quarter folds onto table indices 0..64, so sinTable needs at
        // least 65 entries.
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

    public static final int cosFixed(int angle) {
        // 0x100000 is a quarter turn (64 << 14) in sinLookup's angle format.
        return sinLookup(0x100000 - angle);
    }

    // interpolates between two table entries
    public static final int sinLookup(int angle) {
        // The low 14 bits are the fraction between entries and bits 14..21 are the table step, so
        // a full turn is 0x400000. For example, (10 << 14) + 8192 lands halfway between steps 10
        // and 11.
        int frac = angle & 0x3fff;
        int index = (angle >> 14) & 0xff;
        int a0 = sinFixed(index);
        // At step 255, index + 1 is 256, which sinFixed masks back to 0, so interpolation wraps
        // across the turn.
        int a1 = sinFixed(index + 1);
        return a0 + (int) (((long) frac * (a1 - a0)) >> 14);
    }

    public static final int atanFixed(int x) {
        // For ratios beyond ±1, the code uses the reciprocal. 2^42 / x >> 14 is 1/x in the same
        // 14-bit format, so x = 32768 (2.0) gives 8192 (0.5). 64 is a quarter turn.
        if (x > 16384) {
            return 64 - atanFixed((int) (((4398046511104L / x) >> 14)));
        }
        if (x < -16384) {
            return 192 - atanFixed((int) (((4398046511104L / x) >> 14)));
        }
        // This moves the ratio from 14 to 16 fractional bits, the format the polynomial works in.
        x <<= 2;
        long x2 = ((long) x * x) >> 16;
        // polynomial approximation, result in 256 steps per turn
        return (int) ((((((((((1365L * x2 >> 16) - 5579L) * x2 >> 16) + 11805L) * x2 >> 16) - 21646L) * x2 >> 16)
                + 65527L) * x >> 16 << 8) / 411775L & 0xffL);
    }

    public static final int atan2Fixed(int y, int x) {
        // A vertical direction would divide by zero, so it returns a quarter or three-quarter turn
        // directly.
        if (x == 0) {
            return (y >= 0 ? 64 : 192);
        }
        if (x < 0) {
            // For negative x, the code divides by -x and reflects the result across a half turn
            // (128). The & 0xff keeps it within 0..255.
            y = (int) ((((long) y << 28) / -x) >> 14);
            return (128 - atanFixed(y)) & 0xff;
        }

        // y << 28 / x >> 14 gives y / x as a 14-bit fixed-point ratio.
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

        // An axis-aligned vector skips the square root and its rounding.
        if (v[0] == 0) {
            return Math.abs(v[1]);
        }
        if (v[1] == 0) {
            return Math.abs(v[0]);
        }

        // Squares are taken in long and shifted back to 14-bit before summing, so large components
        // do not overflow int.
        return sqrtFixed((int) (((long) v[0] * v[0]) >> 14) + (int) (((long) v[1] * v[1]) >> 14));
    }

    public static final int vecLengthSq(int[] v) {
        return (int) ((((long) v[0] * v[0]) >> 14) + (((long) v[1] * v[1]) >> 14));
    }

    public static final void vecNormalize(int[] v) {

        int l = vecLength(v);
        if (l != 0) {
            // The result has length 16384 (1.0). For example, (49152, 65536), or (3, 4), has
            // length 81920 and becomes (9830, 13107).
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
        // scale is 14-bit fixed point, so 16384 leaves v unchanged.
        v[0] = (int) (((long) v[0] * scale) >> 14);
        v[1] = (int) (((long) v[1] * scale) >> 14);
    }

    public static final void vecDivide(int[] v, int divisor) {
        // divisor is 14-bit fixed point. A zero divisor throws ArithmeticException.
        v[0] = (int) ((((long) v[0] << 28) / divisor) >> 14);
        v[1] = (int) ((((long) v[1] << 28) / divisor) >> 14);
    }

    public static final int vecDot(int[] v, int[] other) {
        return (int) (((long) v[0] * other[0]) >> 14) + (int) (((long) v[1] * other[1]) >> 14);
    }

    public static final void vecRotate90(int[] v) {
        int tmp = v[0];
        // (x, y) becomes (-y, x), a quarter turn, which loadTrack uses to get a segment's normal.
        v[0] = -v[1];
        v[1] = tmp;
    }

    public static final void vecRotate(int[] v, int angle) {
        // angle uses sinLookup's format of 0x400000 per turn.
        int sin = sinLookup(angle);
        int cos = cosFixed(angle);
        int t = v[0];

        v[0] = (int) (((long) t * sin) >> 14) - (int) (((long) v[1] * cos) >> 14);
        v[1] = (int) (((long) t * cos) >> 14) + (int) (((long) v[1] * sin) >> 14);
    }

    // builds the object list of a level; the data is stored column by column
    public static final void loadTrack(int resourceId) {
        // Layout: byte 0 is the count. Then come seven columns of count bytes each: extra length,
        // variant (low nibble), type, x low, x high, y low, y high. The extra bytes of all objects
        // follow, in object order.
        byte[] data = ScreenRenderer.readResource(2, resourceId);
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
            // Coordinates are unsigned 16-bit. y is negated and both are shifted into 14-bit fixed
            // point, so x = 100 becomes 1638400.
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
            // Types 25 and 26 get no sprite.
            if (type != 25 && type != 26) {
                sprite = new AnimatedSprite(spriteIdFor(type), 3, 3 + type);
                sprite.variant = variant;
            }
            ZoneCar car = null;
            // Types 0..15 are stored in cells by type, so each type should appear at most once or
            // the later one replaces the earlier.
            if (type >= 0 && type <= 15) {
                car = new ZoneCar(1, null);
                car.setPosition(x << 14, -y << 14);
                setVec2XY(car.startPos, x << 14, -y << 14);
                cells[type] = car;
            } else if (type == 25) {
                byte offsetX = extra[0];
                byte offsetY = extra[1];
                byte unit = extra[2];
                car = new ZoneCar(2, null);
                car.setPosition(x << 14, -y << 14);
                // + binds tighter than <<, so the signed byte offsets are added before the shift.
                setVec2XY(car.startPos, x + offsetX << 14, -(y + offsetY) << 14);
                cpuUnits[unit] = car;
            } else if (type == 26) {
                if (segmentStart != null) {
                    car = new ZoneCar(8, null);
                    setVec2(car.startPos, segmentStart);
                    setVec2XY(car.endPos, x << 14, -y << 14);
                    // segmentCount, altSegmentCount, segmentIndex and nodeCount are not reset here
                    // and continue from their current values. Segments 0, 4, 8, … go to slots from
                    // 18 upward, and the rest fill slots from 0.
                    if (segmentCount++ % 4 == 0) {
                        ZoneCar.segments[18 + altSegmentCount++] = car;
                    } else {
                        ZoneCar.segments[segmentIndex++] = car;
                    }
                    setVec2(car.direction, car.endPos);
                    vecSub(car.direction, segmentStart);
                    vecNormalize(car.direction);
                    setVec2(car.normal, car.direction);
                    vecRotate90(car.normal);
                }
                // When bit 2 of the first extra byte is clear, the point also becomes a node. In
                // that case the node, not the segment, is the object linked below.
                if ((extra[0] & 2) == 0) {
                    car = new ZoneCar(16, null);
                    car.setPosition(x << 14, -y << 14);
                    ZoneCar.nodes[nodeCount++] = car;
                }
                // Bit 1 ends the chain, so the next point starts a new one instead of joining this
                // point with a segment.
                if ((extra[0] & 1) != 0) {
                    segmentStart = null;
                } else {
                    segmentStart = newVec2(x << 14, -y << 14);
                }
                car.type = type;
            }
            car.sprite = sprite;
            car.type = type;
            car.refresh();
            // The list keeps the resource order. spriteHead is the first object.
            if (previous == null) {
                spriteHead = car;
                previous = spriteHead;
                car.next = null;
            } else {
                previous.next = car;
                car.next = null;
                previous = car;
            }
            switch (type) {
                case 0:
                    firstCell = car;
                    break;
                case 8:
                    middleCell = car;
                    break;
                default:
                    break;
            }
        }
    }

    // hides every object, then shows and places the cells listed in the resource
    public static final void reloadCells(int resourceId) {
        // Every object is hidden and disabled first, so only the cells listed below end up
        // visible.
        for (ZoneCar car = spriteHead; car != null; car = car.next) {
            car.hidden = true;
            car.disabled = true;
        }
        int index = 0;
        index++;
        byte[] data = ScreenRenderer.readResource(2, resourceId);
        int count = data[0] & 0xff;
        for (int n = 0; n < count; n++) {
            // The column layout matches loadTrack, but the variant and extra bytes are not read.
            // type must be 0..15 and already have a cell created by loadTrack.
            byte type = data[index + (count << 1)];
            int x = data[index + count * 3] & 0xff | (data[index + (count << 2)] & 0xff) << 8;
            int y = data[index + count * 5] & 0xff | (data[index + count * 6] & 0xff) << 8;
            index++;
            ZoneCar cell = cells[type];
            cell.type = type;
            cell.disabled = false;
            cell.state = 3;
            cell.sprite = new AnimatedSprite(spriteIdFor(type), 3, 3 + type);
            cell.setPosition(x << 14, -y << 14);
            setVec2XY(cell.startPos, x << 14, -y << 14);
            cell.hidden = false;
            cell.refresh();
        }
    }

    public static final boolean isActiveCell(ZoneCar car) {
        // The type-0 cell (firstCell) never counts as active.
        return car.kind == 1 && !car.hidden && car != firstCell;
    }

    // marks cells that have left the playing area
    public static final boolean checkEscapedCells() {
        boolean escaped = false;
        // Every entry of cells 0..15 must be set, since each one is read here.
        for (int i = 15; i >= 0; i--) {
            ZoneCar cell = cells[i];
            // With 14-bit fixed point, the 36864 margin is 2.25 units. A cell counts as out once
            // it is wholly past x 9..65 or y 9..118. posY is negated because loadTrack stores y
            // negated. Cells with an owner are skipped.
            if ((escapedMask >> i & 1) == 0 && cell.owner == null && (cell.posX + 36864 < 147456
                    || cell.posX - 36864 > 1064960 || -cell.posY + 36864 < 147456 || -cell.posY - 36864 > 1933312)) {
                if (i == 0) {
                    playerEscaped = true;
                    playerInBounds = false;
                    // With flag 0x1000, cell 0 is never added to escapedMask, so it is reported
                    // again on every call while it stays out and does not count toward the return
                    // value.
                    if ((gameFlags & 0x1000) != 0) {
                        escaped = false;
                        continue;
                    }
                }
                // The mask bit marks each cell as escaped only once, until escapedMask is cleared.
                escapedMask |= 1 << i;
                escapeChanged = true;
                escaped = true;
            }
        }
        return escaped;
    }
}
