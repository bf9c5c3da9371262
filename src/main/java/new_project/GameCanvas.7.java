package new_project;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int KEY_UP = -2;
   static int currentOp;
   static int menuMode;
   static int nextAction = 0;
   static int cursorIndex = 0;
   static byte[] keyBuffer = new byte[4];
   static final int NIBBLE_MASK = 15;
   static final int FIVE_BIT_MASK = 31;
   static final int KEY_SELECT = 53;
   static byte lastKey;
   static Image bufferImage;
   static Image spriteImage;
   static Image imgTitle;
   static int savedState;
   static int pendingCommand;
   static String[] menuLabels;
   static int menuIndex;
   static Image imgCue;
   static Image doneImage;
   static Image imgMenuBg;
   static Player player;
   static int subMode;
   static int matchType;
   static int helpLine;
   static boolean isRunning;
   static boolean busy;
   static boolean canJump;
   static boolean isActive;
   static boolean gameOver;
   static int angle;
   static ZoneCar bgStateA;
   static int cameraStep;
   static ZoneCar playerSprite;
   static ZoneCar activePanel;
   static int levelIndex;
   static int bonusCounter;
   static int moveOffset;
   static int moveSpeed;
   static boolean isPaused;
   static boolean charPending;
   static int activePlayer;
   static boolean isSinglePlayer;
   static boolean awaitingPlay;
   static boolean gameOver2;
   static boolean awaitingReset;
   static int scrollStep = 4096;
   static int[] levelIndices = new int[2];
   static boolean isMenuVisible = true;
   static boolean finishing;
   static int currentDir;
   static int moveType;
   // screen state stack; stackTop indexes the current screen
   static int[] stateStack = new int[10];
   /**
    * Pushes write at ++stackTop and pops read at --stackTop. Starting from 0, a tenth push
    * overruns the 10-entry array, and a pop at 0 reads index -1.
    */
   static int stackTop;
   static boolean canRetry = true;
   static boolean helpOn;
   static int frameDelta;
   static boolean scrollLocked = false;
   int byteCounter = 0;
   byte counter = 0;

   public void handleAction() {
      byte action = nextBufferByte(GameData.wLabels);
      if (action == 63) {
         switch (helpLine) {
            case 21:
            case 24:
            case 27:
               switch (subMode) {
                  case 0:
                     if (helpLine == 24) {
                        // helpLine 24 passes the second index one higher than helpLines 21 and 27
                        // do.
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
               if (charPending && subMode == 5) {
                  charPending = false;
                  GameData.saveRecords();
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
                  GameData.stopMusic();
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
               switch (subMode) {
                  case 5:
                     if (charPending) {
                        charPending = false;
                        GameData.saveRecords();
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
            // 1 - currentDir gives the other of 0 and 1; actions 70 and 71 pass the same pair in
            // opposite order.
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
    * Each toggle is saved at once, and music starts or stops to match the new helpOn value.
    */
   public static void toggleOption() {
      byte c = nextBufferByte(GameData.gotoLabels);
      switch (c) {
         case 12:
            helpOn = !helpOn;
            if (!helpOn) {
               GameData.stopMusic();
            } else {
               GameData.playMusic();
            }

            GameData.saveRecords();
            break;
         case 13:
            isMenuVisible = !isMenuVisible;
            GameData.saveRecords();
            break;
         case 61:
            currentOp = stateStack[--stackTop];
            menuMode = 1;
      }

   }

   public void handleNavigation() {
      if (keyBuffer[0] == -1) {
         this.wrapCursorDown(0, 2);
      } else if (keyBuffer[0] == KEY_UP) {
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
         // This return reads the entry at stackTop before dropping it, so currentOp takes the top
         // screen rather than the one beneath, as the other returns do.
         currentOp = stateStack[stackTop];
         menuMode = 2;
         cursorIndex = 0;
         --stackTop;
      } else if (keyBuffer[0] == -1 && menuIndex > 0) {
         --menuIndex;
      } else if (menuIndex < menuLabels.length - 1 && keyBuffer[0] == KEY_UP) {
         ++menuIndex;
      }

   }

   public static void handleBack() {
      if (keyBuffer[0] == -6) {
         stateStack[++stackTop] = 31;
         currentOp = 31;
         menuMode = 0;
      } else if (keyBuffer[0] == KEY_SELECT || keyBuffer[0] == -5) {
         isActive = true;
         cameraStep = 1;
         currentOp = stateStack[--stackTop];
         menuMode = 1;
         nextAction = 0;
      } else if (keyBuffer[0] == -7) {
         angle = 0;
         bgStateA.update();
         // While finishing, this key stays on the current screen and sets nextAction 7 instead of
         // popping.
         if (finishing) {
            menuMode = 2;
            nextAction = 7;
         } else {
            if (subMode == 5) {
               bonusCounter = 0;
            }

            cameraStep = 1;
            currentOp = stateStack[--stackTop];
            menuMode = 1;
            nextAction = 0;
         }
      }

   }

   /**
    * Checked in priority order: queued events, a change of active player, a pending jump, a paused
    * move, then keys. Each earlier case pushes its screen and skips key handling for this call.
    */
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
         // The sprite's current position is stored as its rangeMin before it becomes activePanel
         // for screen 22.
         playerSprite.rangeMin[0] = playerSprite.posX;
         playerSprite.rangeMin[1] = playerSprite.posY;
         activePanel = playerSprite;
         stateStack[++stackTop] = 22;
         currentOp = 22;
         menuMode = 0;
      } else if (isPaused && moveSpeed > 0) {
         // On level 4 a speed other than 3 becomes 3 and a speed of 3 becomes 0; every other level
         // goes straight to 0.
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
         // moveOffset is raised first, so the first event queued here is sizeTable[levelIndex][1]
         // + 1.
         enqueueEvent(GameData.sizeTable[levelIndex][1] + moveOffset, 1);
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
               // None of these checks return, so several can apply in one call. The first two read
               // keyBuffer[1] and the rest read keyBuffer[0]; 52 and 54 are Canvas.KEY_NUM4 and
               // KEY_NUM6.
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
                  // After each held frame the step grows by 8192: 4096, 12288, 20480 and so on,
                  // reaching the 98304 cap after twelve frames.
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
      // Cleared before the tick so the check below sees only blocks raised during this tick; while
      // any bit is set, the screen waits and buildStack is not called.
      ZoneCar.blockedMask = 0;
      // The ternary binds as isSinglePlayer ? 66 : min(frameDelta, 132), so single player always
      // ticks by 66, while otherwise a frameDelta of 40 ticks by 40 and 200 is capped at 132.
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

   /**
    * Steps down by one, or jumps to value once at or below limit. With (0, 2) the cursor goes 2,
    * 1, 0, 2, covering the three cases in handleNavigation.
    */
   public void wrapCursorDown(int limit, int value) {
      cursorIndex = cursorIndex <= limit ? value : --cursorIndex;
   }

   /**
    * Steps up by one, or jumps to value once at or above limit. With (2, 0) the cursor goes 0, 1,
    * 2, 0.
    */
   public void wrapCursorUp(int limit, int value) {
      cursorIndex = cursorIndex >= limit ? value : ++cursorIndex;
   }

   /**
    * After 17 calls the counter restarts at 0 and menuMode becomes 1.
    */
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
         this.counter = 0;
         menuMode = 2;
      }

   }

   /**
    * Only images that are null are loaded, so repeated calls keep those already held. After
    * releaseImages nulls them, a later call loads them again.
    */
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
}
