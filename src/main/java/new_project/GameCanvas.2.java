package new_project;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
  static final int ITEM_SECOND = 15;
  static final int ITEM_THIRD = 29;
  static ZoneCar spriteHead = null;
  static int flags;
  static int[] palette = new int[8];
  static int[] hitCounts = new int[2];
  static int pressedBits, auxCounter, eventCount = 0, turnTimer;
  static boolean[] hintPending = new boolean[2];
  static int[] vec1 = newVec2(0, 0);
  static boolean isMenuOpen, extraTurn;
  static byte lastKey2;
  static int mode;
  static byte demoTimer;
  static boolean isActive, canRestart, busy;
  static byte popupId, aimDir;
  static boolean canJump;
  static ZoneCar playerSprite;
  static byte[] playerStyles = new byte[2];
  static int motionParam, fillValue;
  static int[] choiceCounts = new int[2];
  static int activePlayer;
  static boolean isSinglePlayer, demoMode, awaitingPlay, gameOver2,
    awaitingReset, firstTurnDone;
  static int[][] counters = new int[2][4];
  static boolean bonusA, bonusB;
  static int streak, hitCounter;
  static ZoneCar[] cpuUnits = new ZoneCar[6];
  static ZoneCar[] cells = new ZoneCar[16];
  static int comboBonusKind, popupTimer;
  static boolean popupShown, isPending;
  static String[] labels = new String[5];
  static boolean dealing, canRetry = true;
  static byte chargeTimer;
  public static boolean running = true;

  public static final void updateTurn() {

    // Captured before toggleTurn can flip activePlayer, so hitCounts and choiceCounts below are
    // read for the player whose turn just ended.
    final int prevPlayer = activePlayer;
    demoTimer--;
    if ((flags & 1) == 0) {
      if (demoMode && checkOffscreenSprites()) {
        flags |= (1 << 1) | (1 << 9) | (1 << 14);
        motionParam = 31;
      }
    }
    if ((flags & (1 << 14)) != 0 && mode == 2) {
      canJump = true;
      isMenuOpen = false;
      // The third flagged turn in a row queues events 32 and 38 and sets bit 3, which later in
      // this same call sets aimDir to 2.
      if (++hitCounts[prevPlayer] == 3) {
        motionParam = 32;
        fillValue = 38;
        flags |= (1 << 3) | (1 << 9) | (1 << 10);
        flags |= (1 << 9);
        flags |= (1 << 10);
      } else if ((flags & (1 << 6)) == 0) {
        motionParam = 31;
        flags |= (1 << 9);
      }
    } else {
      hitCounts[prevPlayer] = 0;
    }
    if ((flags & (1 << 16)) != 0) {
      canRestart = false;
    }
    if ((flags & (1 << 3)) != 0) {
      aimDir = 2;
    }
    if ((flags & (1 << 4)) != 0) {
      aimDir = 3;
    }
    if ((flags & (1 << 5)) != 0) {
      aimDir = 1;
    }
    if ((flags & 1) != 0 || (!isSinglePlayer && ((flags & (1 << 16)) != 0))) {
      isSinglePlayer = false;
      if (mode == 1) {
        isActive = true;
      }
      canJump = true;
      isMenuOpen = false;
      busy = true;
      // Keep the player sprite's position while the board is rebuilt
      int[] v = ZoneCar.vecStack[++ZoneCar.stackTop];
      v[0] = playerSprite.posX;
      v[1] = playerSprite.posY;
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
      randomizeDirections();
      playerSprite.updateMoveString(v[0], v[1]);
      ZoneCar.stackTop--;
    }
    if ((flags & (1 << 6)) != 0 || (flags & (1 << 14)) != 0) {
      if (mode == 1) {
        isActive = true;
      }
      canJump = true;
      isMenuOpen = false;
      if ((flags & (1 << 12)) != 0) {
        extraTurn = true;
      }
      if ((flags & (1 << 6)) != 0) {
        extraTurn = true;
      }
    }
    if ((flags & (1 << 7)) != 0) {
      int pl1;
      int pl2;
      if ((flags & (1 << 8)) != 0) {
        pl1 = 1 - activePlayer;
        pl2 = activePlayer;
      } else {
        pl1 = activePlayer;
        pl2 = 1 - activePlayer;
      }
      setupPlayers(pl1, pl2);
    }
    if (demoMode && isSinglePlayer) {
      if (mode == 0 || mode == 1) {
        boolean hasShake = true, hasBonus = true;
        ZoneCar ns = spriteHead;
        while (ns != null) {
          if (ns.category == 1 && !ns.targeted) {
            // palette holds four ints per player, indexed (player << 2) + slot. Each flag stays
            // true only if no untargeted category-1 sprite has its type bit set in that player's
            // slot 0.
            if ((palette[(activePlayer << 2) + 0] & 1 << ns.type) != 0) {
              hasShake = false;
            }
            if ((palette[(1 - activePlayer << 2) + 0] & 1 << ns.type) != 0) {
              hasBonus = false;
            }
          }
          ns = ns.parent;
        }
        if (hasShake && ((flags & (1 << 3)) == 0 && (flags & (1 << 4)) == 0)) {
          hintPending[activePlayer] = true;
          palette[(activePlayer << 2) + 1] = 256;
          palette[(activePlayer << 2) + 0] = 256;
          playerStyles[activePlayer] = (byte) 8;
        }

        if (hasBonus && ((flags & (1 << 4)) == 0 && (flags & (1 << 3)) == 0)) {
          hintPending[1 - activePlayer] = true;
          palette[(1 - activePlayer << 2) + 1] = 256;
          palette[(1 - activePlayer << 2) + 0] = 256;
          playerStyles[1 - activePlayer] = 8;
        }
      }
    }
    // With bit 1 set, demoTimer must reach 0 before the turn passes. Reloading it with 2 makes the
    // next flagged call only count down to 1.
    if ((flags & (1 << 1)) != 0) {
      streak = 0;
      if (demoTimer <= 0) {
        toggleTurn();
        if (mode == 1 && demoMode && (flags & (1 << 18)) != 0) {
          demoTimer = 2;
        } else
          demoTimer = 1;
      }
    } else {
      streak++;
      if (demoTimer <= 0)
        demoTimer = 1;
    }
    // This is read by the next call, so the demo checks above used the previous value.
    if ((flags & (1 << 11)) != 0) {
      demoMode = false;
    } else {
      demoMode = true;
    }
    if ((flags & (1 << 17)) != 0) {
      if (mode == 2) {
        dealing = true;
        final byte prevPopupId = popupId;
        popupId = findMinDepth();
        playerStyles[activePlayer] = popupId;
        playerStyles[1 - activePlayer] = popupId;
        if (isSinglePlayer) {
          if (prevPopupId != popupId || popupId == 1) {
            palette[(activePlayer << 2) + 1] = 1 << popupId;
            palette[(1 - activePlayer << 2) + 1] = 1 << popupId;
          }
        } else {
          if (prevPopupId != popupId || popupId == 1) {
            palette[(activePlayer << 2) + 1] = 1 << popupId;
            palette[(1 - activePlayer << 2) + 1] = 1 << popupId;
          }
        }
      }
    }

    if (choiceCounts[prevPlayer] == -1) {
      if (mode == 2 || (flags & (1 << 13)) != 0) {
        if ((flags & (1 << 1)) == 0) {
          if (hitCounter > 0) {
            if (isSinglePlayer) {
              if ((flags & (1 << 4)) == 0) {
                if (lastKey2 != 1 && lastKey2 != 21) {
                  int val = 0;
                  comboBonusKind = -1;
                  int lIndex = 0;
                  // For example, hitCounter 3 adds 2 to counters[0][3], adds 1000 to
                  // counters[1][3], and adds 2 to val.
                  if (hitCounter > 1) {
                    counters[0][3] += hitCounter - 1;
                    counters[1][3] += (hitCounter - 1) * 500;
                    val += hitCounter - 1;
                    lIndex++;
                    labels[0] = GameData.textTable[7][89] + " X" + hitCounter;
                    isPending = true;
                  }
                  // A streak of exactly 2 scores 2/200 once. Each longer call adds 1/100.
                  if (streak > 1) {
                    if (streak == 2) {
                      counters[0][2] += 2;
                      counters[1][2] += 200;
                    } else {
                      counters[0][2]++;
                      counters[1][2] += 100;
                    }
                    val += streak - 1;
                    labels[lIndex++] = GameData.textTable[7][88] + " x" + streak;
                    isPending = true;
                  }
                  if (bonusA) {
                    counters[0][0]++;
                    counters[1][0] += 100;
                    val++;
                    labels[lIndex++] = GameData.textTable[7][86] + "!";
                    isPending = true;
                  }
                  if (bonusB) {
                    counters[0][1]++;
                    counters[1][1] += 200;
                    val += 2;
                    // lIndex is at most 3 here, within the five labels.
                    labels[lIndex] = GameData.textTable[7][87] + "!";
                    isPending = true;
                  }
                  switch (val) {
                    case 0:
                      break;
                    default:
                      comboBonusKind = 0;
                      break;
                  }
                  // Cleared so that labels alone never leave a popup pending. Only a nonzero val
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
    // Bits 0 and 15 must be clear, and the game must be single-player or bit 18 clear. Otherwise
    // the game switches to the multi-player branch.
    if ((flags & (1 << 15)) == 0 && (flags & 1) == 0
        && (isSinglePlayer || (((flags & (1 << 18)) == 0)))) {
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
          if ((flags & (1 << 6)) != 0) {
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
    // Queued last, so these use motionParam and fillValue as left by all the branches above.
    if ((flags & (1 << 9)) != 0) {
      enqueueEvent(motionParam, 0);
    }
    if ((flags & (1 << 10)) != 0) {
      enqueueEvent(fillValue, 0);
    }
  }

  // In mode 1 counts cells not above the third CPU unit, otherwise counts set bits of pressedBits
  public static final int countActiveCells() {
    int count = 0;
    // The loop runs to 16 inclusive, so bit 16 of pressedBits also counts. The i < 16 test keeps
    // the cells index in range in mode 1.
    for (int i = 0; i <= 16; i++) {
      if ((pressedBits >> i & 1) != 0 && mode != 1) {
        count++;
      } else if (i < 16 && mode == 1 && cells[i].posY <= cpuUnits[2].posY) {
        count++;
      }
    }
    return count;
  }

  public static final void requestRestart() {
    // Bit 0 makes the next updateTurn rebuild the board and queue event 30. Outside mode 1 it also
    // queues event 37 and passes the turn.
    flags |= 1;
    flags |= (1 << 9);
    motionParam = 30;
    if (mode != 1) {
      flags |= (1 << 10);
      fillValue = 37;
      flags |= (1 << 1);
    }
    endRound(-1);
  }

  public static final void requestFoul() {
    if (mode == 1 && canRestart) {
      // With demoTimer at 2 the next updateTurn would only reach 1 and not pass the turn; dropping
      // it to 1 here lets that call reach 0 and pass.
      if (demoTimer == 2) {
        demoTimer--;
      }
      // 0x50242 sets bits 1, 6, 9, 16 and 18: pass the turn, grant an extra turn, queue event 31,
      // block restarts, and in demo mode 1 make the next pass wait two calls.
      flags |= 0x50242;
      motionParam = 31;
    }
  }
}
