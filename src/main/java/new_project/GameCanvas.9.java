package new_project;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game screen and main loop. run() advances the state about every 50 ms and requests a repaint;
 * paint() draws whatever currentState and currentSubState select. Nested screens are kept on
 * stateStack.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Slot 0 is read for action keys and slot 1 for held direction keys. hideNotify zeroes all
	 * four slots.
	 */
	static byte[] keyBuffer = new byte[4];
	// 当前屏幕宽高，默认240x320
	static int screenWidth = 240, screenHeight = 320;
	static final int CELL_SIZE = 4;
	static final int ITEM_SECOND = 15;
	static final int LINE_SPACING = 30;
	
	static Image ftImage;
	static int activePlayer;
	static boolean isSinglePlayer = false;
	static boolean isVeryEasy;
	/**
	 * Bit mask of enabled options. The default 7 sets bits 0 to 2; drawSkillMenu adds bit i when
	 * it shows its unlock page.
	 */
	static int optionsMask = 7;
	static int[] choiceCounts = new int[2];
	static int[] levelIndices = new int[2];
	static String[] dialogLines;
	static int dialogVariant;
	static boolean canRetry = true;
	static int scrollPos;
	static Font smallFont = Font.getFont(32, 0, 8);
	public static boolean running = true;
	static Random random;
	static int currentState;
	static int currentSubState;
	int prevDisplayState = -1;
	int prevDisplaySub = -1;

	static int currentOp;
	static int menuMode;
	static int nextAction = 0;
	static boolean busy;
	static boolean isMenuOpen;
	static int cursorMode;
	static int delayTimer;
	static boolean confirmFlag;
	static boolean exitFlag;
	static int bonusPoints;
	static int mapWidth;
	static boolean gameOver;
	static boolean gameOver2;
	static int camZoom;
	static int levelIndex;
	// 闪烁相位，0-8循环
	static int blinkPhase;
	static int retryCount;
	static int difficultyLevel;
	static int currentRow;
	static int timeLimit;
	static int[] dialogIndex = new int[3];
	static int[] dialogCounts = new int[3];
	static int stackDepth;
	static boolean isPreview;
	static boolean pendingRestart;
	static boolean timeUp;
	static int eventCount = 0;
	static int[] cellValues = new int[8];
	static int gameTick;
	static ZoneCar[] activeEntries;
	static boolean isPending;
	static Image imgTile;
	static String[] labels = new String[5];
	static Image[] imgPanels = new Image[3];
	static byte popupId;
	static int helpLine;
	static boolean isTimerActive;
	static Graphics graphics;
	static boolean isFinished = false;
	byte counter = 0;
	private static final byte[] PNG_HEADER = new byte[] {
			(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
	};
	static Image slotImage;
	static long nowMillis = System.currentTimeMillis();
	static long prevMillis;
	static int frameDelta;
	static int angle;
	static int[] gameParams = new int[6];
	static int cameraStep;
	static ZoneCar headSprite;
	static ZoneCar bgStateA;
	static ZoneCar playerSprite;
	static ZoneCar activePanel;
	static boolean charPending;

	static int frameCount;
	/**
	 * stackTop indexes the live entry. Pushes never check the bound, so nesting must stay below 10
	 * levels.
	 */
	static int[] stateStack = new int[10];
	static int stackTop;
	static boolean queueBlocked;
	static int currentDir;
	static int moveType;
	static int scoreValue;
	static boolean isPaused;
	static boolean finishing;
	static boolean dirty;
	static int endFrame;
	static Player player;
	static int cursorX;
	static AnimatedSprite bgData;
	static int maxScore;
	static int introX;
	static int introStep;
	static Image imgIntro;
	volatile boolean paintingFlag;
	static int frameCounter;
	static byte lastKey2;
	static int subMode;
	static int chargeLevel;
	static boolean slideActive;
	static int lastAngle;
	static int rowThreshold;

	/**
	 * The whole body is skipped while another paint is running or while GameMidlet.running is
	 * true. waitFrame then holds each drawn frame to at least 66 ms after the previous one.
	 */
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
							ScreenRenderer.drawIntroScreen2(graphics);
							ScreenRenderer.drawBackdrop(gfx);
							updateSprites();
							ScreenRenderer.drawColorFade(gfx);
							stepCurrentSprite();
							gfx.setColor(0xffffff);
							gfx.setClip(70, 240, 90, 20);

							// blinkPhase runs 0..8, and bit 4 is set only for 4..7, so the prompt
							// shows on 4 of every 9 frames.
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
							GameCanvas.updateSprite(playerSprite.pair, true);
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
							updateFade();
							lastAngle = GameCanvas.angle;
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
							ScreenRenderer.drawIntroScreen2(gfx);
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
							// Step 11 is consumed here by resetting it to 0, so the aim-line block
							// below is skipped on that frame.
							if (GameCanvas.cameraStep == 11) {
								GameCanvas.cameraStep = 0;
								renderScreen();
							} else {
								ScreenRenderer.drawIntroScreen2(gfx);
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
							// The step grows by 6 each frame, so the image accelerates. Starting
							// from 0, x goes 6, 18, 36, 60, 90, 126, 168. The frame that crosses
							// 140 draws at the overshoot, and later frames draw at 140.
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
									// 3x6 tiles of 96x64 cover 288x384, which is larger than the
									// default 240x320 screen.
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
							ScreenRenderer.drawTextPage(gfx, ScreenRenderer.indexRowA, true, -1, -1);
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
		// This runs even when the body above is skipped. x = 2000 lies past the screen width.
		gfx.drawString(new StringBuffer().append("cur = ").append(currentState).append(" ,chi = ").append(currentSubState).toString(), 2000, 40, 20);
	}

	/**
	 * Direction keys in slot 1 move the camera on every call. After that, at most one transition
	 * happens per call, in the order: pending queue, player change, left soft key, right soft key
	 * or '0', then fire or '5'.
	 */
	public static void handleKeyInput2() {

		if (keyBuffer[1] == -4) // right
		{
			moveCamera(32768, 0);
		}

		if (keyBuffer[1] == -3) // left
		{
			moveCamera(-32768, 0);
		}

		if (keyBuffer[1] == -1) // up
		{
			moveCamera(0, -32768);
		}

		if (keyBuffer[1] == -2) // down
		{
			moveCamera(0, 32768);
		}

		queueBlocked = false;

		// A non-empty queue takes precedence over all keys. queueBlocked tells handleScroll not to
		// force a side switch while this dialog is up.
		if (!queueEmpty()) {
			queueBlocked = true;
			moveType = -1;
			stackTop++;
			stateStack[stackTop] = 43;
			currentOp = 43;
			menuMode = 0;
			return;
		}

		// When the active player changes, state 24 is shown once before any key is honoured.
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

		// This toggle does not return, so the fire check below still runs in the same call.
		if (!isVeryEasy) {
			if (keyBuffer[0] == '*')
			{
				isPreview = !isPreview;
				
				if (GameCanvas.lastKey2 == 21 && GameCanvas.levelIndex == 3 && isPreview) {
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
	 * The exact value 0x9000 wins over the maxScore test, so cameraStep 9 is chosen even if 0x9000
	 * also exceeds maxScore.
	 */
	public static void handleTurn() {
		
		bgStateA.update();

		if (camZoom == 0x9000)
		{
			cameraStep = 9;
		} else if (camZoom > GameCanvas.maxScore)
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
			// Advances the countdown up to two steps per call and stops early once it goes
			// negative.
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
	
			// Counts up to 5 and saves only for counts 1 to 4. Once the count hits 5, this branch
			// is no longer entered.
			if (++retryCount < 5) {
				saveState();
			}
	
			delayTimer = 66;
		} else if (camZoom > GameCanvas.maxScore)
		{
			endFrame = GameCanvas.frameCount;
			menuMode = 2;
			nextAction = 11;
			return;
		}
	}

	public static void handleConfirm() {
		
		// Acts only after the deadline has passed and a confirm key is down. The deadline is
		// cleared before branching so it cannot fire twice.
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
		// -1 means no selection yet. 61 pops back to the previous screen, 18 picks charge level 3,
		// and anything else picks 2.
		byte s = GameCanvas.nextBufferByte(ScreenRenderer.caseLabels);
	
		if (s != -1) {
			if (s == 61) {
				GameCanvas.stackTop--;
				GameCanvas.currentOp = GameCanvas.stateStack[GameCanvas.stackTop];
				GameCanvas.menuMode = 1;
				return;
			}
	
			if (s == 18) {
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
			ScreenRenderer.drawSkillMenu(graphics);
			i = difficultyLevel;
			
			// difficultyLevel cycles through 0..8: right from 8 wraps to 0, left from 0 wraps to
			// 8.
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
					
			// Only subMode 4 acts on confirm, and only when the highlighted option is enabled.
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

	/**
	 * Ring of 3 entries. The fourth event overwrites slot 0, the fifth slot 1, and so on, while
	 * eventCount keeps rising.
	 */
	public static final void recordEvent(int kind, int arg) {
		GameCanvas.dialogIndex[GameCanvas.eventCount % 3] = kind;
		GameCanvas.dialogCounts[GameCanvas.eventCount % 3] = arg;
		GameCanvas.eventCount++;
	}

	/**
	 * Runs onStateEnter for every stacked state from the top down, including the base, then
	 * replaces the base with the target state. The stack ends one level deep.
	 */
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

	/**
	 * Decides whether an unlock page is due for index i. When none is due (i >= 9, or the bit is
	 * already set), it leaves for the next screen.
	 */
	public void drawSkillMenu() {
		int i;

		if (GameCanvas.cursorMode == 1) {
			// The index skips levelIndices[0]. For example, gameParams[4] = 3 with levelIndices[0]
			// = 2 gives i = 4.
			i = gameParams[4];

			if (i >= levelIndices[0]) {
				i++;
			}
		} else {
			i = levelIndices[1] + 1;
		}

		if (i < 9) {
			// frameCounter differs from optionsMask only when bit i is new. For example, 7 | 1 <<
			// 3 = 15, which is not 7, so the page shows.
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
				// Saving makes frameCounter equal optionsMask, so the exit branch below runs in
				// the same call.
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

	/**
	 * Pages a dialog with the up and down keys. Unless the queue blocked it, variants 1 and 2
	 * first force currentDir to 1 or 0 by pushing state 24.
	 */
	public void handleScroll() {
		if (!queueBlocked) {
			if (dialogVariant == 1 && currentDir != 1) {
				currentDir = 1;
				stackTop++;
				stateStack[stackTop] = 24;
				currentOp = 24;
				menuMode = 0;
				nextAction = 0;
				return;
			}

			if (dialogVariant == 2 && currentDir != 0) {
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
			// Confirm on the last line closes the dialog. A moveType of -1 pops one level; any
			// other value resets the stack to that state.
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

		ScreenRenderer.drawIntroScreen2(graphics);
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

	/**
	 * Per-state teardown, run as each state is unwound from the stack. States not listed need
	 * none.
	 */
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
				headSprite.living = true;
				isMenuOpen = true;
				break;
			}

			case 9: {
				cameraStep = 1;	
				break;
			}

			case 11: {
				angle = 0;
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
				loadMusic();
				break;
			}

			case 16: {
				currentRow = gameParams[3];
				
				// Rows below the threshold earn no bonus.
				if (currentRow < GameCanvas.rowThreshold) {
					bonusPoints = 0;
				}
				break;
			}

			case 18: {
				bgStateA.update();
				busy = false;
				headSprite.living = true;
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
	 * stackDepth must be within 0..7 to index cellValues.
	 */
	private static final void pushValue2(int value) {
		GameCanvas.cellValues[GameCanvas.stackDepth] = value;
		handleKey(value, 0);
	}

	/**
	 * Full screen makes the whole display available to paint. The difficulty starts at 1.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		GameCanvas.random = new Random();
		GameCanvas.difficultyLevel = 1;
	}

	public final void startGame() {
		// First start only. Later calls keep the current state and stack, and only resume the
		// loop.
		if (!isTimerActive) {
			ScreenRenderer.loadMusic();
			loadLogo(1);
			stackTop = 0;
			stateStack[0] = 0;
			currentState = 0;
			currentSubState = 0;
			currentOp = 0;
			menuMode = 0;
		}

		// Clearing this unblocks both paint and the run loop.
		GameMidlet.running = false;
		
		isTimerActive = true;
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		new Thread(this).start();
		repaint();
	}

	/**
	 * Ends when canRetry goes false or the midlet instance is gone, then destroys the app.
	 */
	public final void run() {
		while (GameCanvas.canRetry && GameMidlet.instance != null) {
			// Spins without sleeping while a paint is in progress or the midlet is paused.
			if (paintingFlag || GameMidlet.running) {
				continue;
			}

			long currentTimeMillis = System.currentTimeMillis();

			shiftKeyBuffer();

			updateState();
			repaint();
			Thread.yield();

			long l2 = System.currentTimeMillis() - currentTimeMillis;
			
			try {
				// Pads each tick to 50 ms. If the work took 20 ms, the thread sleeps 30. Slower
				// ticks sleep 1 ms to give other threads a turn.
				if (l2 < 50) {
					Thread.sleep(50 - l2);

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

	/**
	 * Busy-waits until 66 ms have passed since the previous call. With the previous call at 1000,
	 * it returns at 1066 or later.
	 */
	public final void waitFrame() {
		try {
			prevMillis = nowMillis;
			nowMillis = System.currentTimeMillis();
			frameDelta = (int) (nowMillis - prevMillis);

			// pendingRestart cuts the wait short.
			while (frameDelta < 66 && !pendingRestart) {
				Thread.yield();
				nowMillis = System.currentTimeMillis();
				frameDelta = (int) (nowMillis - prevMillis);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("ac error: ").append(ex).toString());
		}
	}

	/**
	 * Clearing the keys keeps a key that was down at hide time from acting on return.
	 */
	public final void hideNotify() {
		keyBuffer[2] = keyBuffer[1] = keyBuffer[3] = keyBuffer[0] = 0;

		// Saves the interrupted state only once, so repeated hides do not overwrite it with 53.
		if (currentState != 53) {
			prevDisplayState = currentState;
			prevDisplaySub = currentSubState;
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
			// The first int is the full PNG length. The data fills from byte 8 on, leaving room
			// for the header copied in at the end.
			final byte[] array = new byte[dataInputStream.readInt()];
			dataInputStream.read(array, 8, array.length - 8);
			dataInputStream.close();
			System.gc();
			final int length = array.length;
			// For length 1000, bytes 250..253 are XORed with 0x00, 0x00, 0x03 and 0xE8. Below
			// length 32, these bytes fall inside 0..7, which the header copy then overwrites.
			final int n = length >> 2;
			array[n] ^= length >>> 24;
			final int n2 = (length >> 2) + 1;
			array[n2] ^= length >>> 16;
			final int n3 = (length >> 2) + 2;
			array[n3] ^= length >>> 8;
			array[(length >> 2) + 3] ^= length;
			// The header goes in after the XOR step.
			System.arraycopy(GameCanvas.PNG_HEADER, 0, array, 0, 8);

			return Image.createImage(array, 0, array.length);
		} catch (final IOException ex) {
			System.out.println(new StringBuffer().append("create image error ex = ").append(ex).toString());
			return null;
		}
	}

}
