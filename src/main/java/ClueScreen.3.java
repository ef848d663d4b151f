/*
 * Runs the game's front end and level flow as a frame-driven state machine: run() is called once
 * per frame, samples keys, executes the case for the current state and then commits nextState.
 * Negative states build a screen once (menus, dialogs, text blocks, softkeys) and hand over to a
 * positive state that polls input for it every frame. Dialogs and transitions pass their target
 * through dialogNextState, dialogCancelState, returnState or pendingAction, so the setup state
 * must assign these before the waiting state reads them. All data is static and shared across
 * frames: reusable text buffers, selection indexes, progress values read through getValue, and the
 * saved context used to resume after the pause menu.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class ClueScreen {
	/**
	 * Set once the upsell link entry has been added to the main menu.
	 */
	private static boolean upsellShown = false;
	/**
	 * Wall-clock start, in milliseconds, of a time-limited demo session; recorded when the demo
	 * prompt is accepted in state 47.
	 */
	private static long demoStartTime;
	static boolean demoTimerActive = false;
	private static boolean cheatUnlocked = false;
	private static int savedIndex;
	private static int savedCount;
	/**
	 * Loaded with the full demo time limit whenever the demo timer is started.
	 */
	private static int demoTimeLeft;
	static boolean demoExpired;
	static long lastTick;
	/**
	 * Height left for the dialog panel after fixed top and bottom margins; with screenHeight 320
	 * this is 320 - 94 - 27 - 30 - 6 = 163.
	 */
	private static final int panelHeight = GameEngine.screenHeight - 94 - 27 - 30 - 6;
	private static final int panelInnerHeight = panelHeight - 8;
	/**
	 * Shift binds more loosely than minus, so with panelInnerHeight 155 this is 94 + ((155 - 40)
	 * >> 1) + 4 = 155.
	 */
	private static final int panelCenterY = 94 + (panelInnerHeight - 40 >> 1) + 4;
	private static final int listHeight = GameEngine.screenHeight - 45 - 35;
	/**
	 * About 0.586 of the screen height in fixed point; 320 * 600 >> 10 = 187.
	 */
	private static final int splitY = GameEngine.screenHeight * 600 >> 10;
	private static final int demoInfoHeight = GameEngine.screenHeight - 50 - 20;
	/**
	 * Display order of the six modes; its values index the name, description, icon and help tables
	 * below.
	 */
	private static final int[] modeOrder = {2, 3, 1, 0, 4, 5};
	private static final int[] modeIds = {6, 1, 2, 3, 4, 5};
	private static final int[] modeNameTexts = {58, 66, 49, 70, 54, 62, 58};
	private static final int[] modeDescTexts = {60, 68, 52, 72, 56, 64, 60};
	private static final int[] modeIcons = {1, 5, 3, 4, 0, 2, 1};
	private static final int[] modeHelpTexts = {59, 67, 50, 71, 55, 63};
	private static boolean restartConfirmed = false;
	private static boolean levelEndPending = false;
	private static final int[] levelGroups = {2, 2, 2, 3, 6, 4, 5, 7};
	private static final int[] levelNameTexts = {119, 120, 121, 122, 123, 124, 125, 126, 126};
	private static final int[] levelTitleTexts = {127, 128, 129, 130, 131, 132, 133, 134, 134};
	private static final int[] levelIconIds = {83, 82, 81, 80, 79, 78, 77, 76, 75};
	private static final int[] soundIds = {3076, 3085, 3086, 3072, 3080, 3078, 3074, 3080, 3082, 3083, 3073, 3081, 3079, 3084,
			3077, 3075};
	/**
	 * -1 means no background is selected; refreshed from the "bg" value when a level starts.
	 */
	private static int bgIndex = -1;
	private static final int[] hintTexts = {31, 32, 33, 34, 35};
	/**
	 * Indexed by the 0 to 2 rating computed on the level summary, from lowest to highest score
	 * band.
	 */
	private static final int[] ratingTexts = {42, 41, 40};
	/**
	 * Each of these three indexes is -1 when the level has no character, heart-rate display or
	 * map; state 50 skips that element's update while it is -1.
	 */
	private static int characterIndex = -1;
	private static int heartRateIndex = -1;
	private static int mapIndex = -1;
	private static int levelScore = 0;
	private static int totalCredits = 0;
	private static int currentScore = 0;
	/**
	 * Reused text buffers, cleared with setLength(0) before each use so that no new buffers are
	 * allocated per frame.
	 */
	private static StringBuffer tempText = new StringBuffer();
	private static StringBuffer lineText = new StringBuffer();
	private static StringBuffer messageText = new StringBuffer();
	private static StringBuffer titleText = new StringBuffer();
	private static StringBuffer infoText = new StringBuffer();
	private static StringBuffer footerText = new StringBuffer();
	/**
	 * state is the current step; nextState is copied into it at the end of run(), so a case can
	 * change nextState without affecting the frame that is running.
	 */
	private static int state;
	private static int nextState;
	/**
	 * Target after a finished transition (states 1, 15, 180, 183) and the screen that demo and
	 * pause flows return to.
	 */
	private static int returnState;
	/**
	 * Where a prompt continues on confirm and on cancel; read back in states 7, 13, 53 and 122.
	 */
	private static int dialogNextState;
	private static int dialogCancelState;
	private static int selectedMode;
	/**
	 * Tag chosen in a confirmation; state 91 jumps to it once the transition finishes, so it must
	 * hold a valid state number.
	 */
	private static int pendingAction;
	private static int pendingCancel;
	static boolean needsRedraw;
	/**
	 * Set on the frame select or cancel goes from released to held; in the code shown it is
	 * cleared only in state 52.
	 */
	private static boolean keyJustPressed;
	private static final int[] mainMenu;
	private static final int[] modeMenu;
	private static final int[] pauseMenu;
	private static final int[] optionsMenu;
	private static int stateTimer;
	/**
	 * Number of overlay layers that are open; decremented whenever a text block or menu layer is
	 * released.
	 */
	private static int overlayCount;
	private static StringBuffer[] menuLabels;
	private static boolean[] itemFlags;
	private static boolean[] bonusFlags;
	private static boolean demoMode;
	private static boolean cheatsConfigured;
	private static boolean[] modeIntroShown;
	private static int demoLevelLimit;
	public static boolean loadingGame;
	/**
	 * Held state from the previous frame, used for edge detection of select and cancel.
	 */
	private static boolean selectHeld;
	private static boolean cancelHeld;
	private static StringBuffer[] scriptTexts;
	private static int[] scriptTypes;
	/**
	 * scriptPos is the next script entry to show and scriptLast the last valid index; once
	 * scriptPos passes scriptLast the script is treated as an empty line.
	 */
	private static int scriptLast;
	private static int scriptPos;
	private static Image overlayImage;
	private static int introIndex;
	/**
	 * 1 when the pause menu was opened during play; copied back to GameEngine.inGameMode on resume
	 * and used to choose the pause menu items.
	 */
	private static int pausedInGame;
	private static int resumeState;
	private static int savedOverlayCount;
	/**
	 * Music track to restart on resume, or -1 for none.
	 */
	private static int resumeMusic;
	private static int savedTimer;
	private static int savedScroll;
	/**
	 * Milliseconds of play, accumulated only while state is 50 or 52.
	 */
	private static int playTime;
	private static int titleHandle;
	/**
	 * 0 is the pre-level demo prompt, 1 the demo info screen that consumes a play, and any other
	 * value the purchase prompt.
	 */
	private static int demoPromptType;
	private static int panelIndex;
	/**
	 * Four ints per panel starting at panelIndex << 2; slot 0 holds the panel height and slot 2 is
	 * the value passed to setFocus.
	 */
	private static int[] panelRects;
	private static final int[] defaultHeaderLayout;
	private static final int[] defaultBodyLayout;
	private static final int[] pauseHeaderLayout;
	private static final int[] pauseBodyLayout;
	/**
	 * Null until the item list first needs them, then set to the default layouts; state 91 resets
	 * both.
	 */
	private static int[] headerLayout;
	private static int[] bodyLayout;
	private static QuestionItem[] questionItems;
	private static short itemCount;
	private static short[] itemOffsets;
	/**
	 * Handles of the script prompt text blocks; set to -1 once released so that overlayCount is
	 * decremented only once per block.
	 */
	private static int titleBlock;
	private static int bodyBlock;
	private static int leftLabelBlock;
	private static int rightLabelBlock;
	private static int promptScroll;
	private static int promptTimer;
	private static int promptHeight;
	private static int labelHeight;
	private static int helpPage;
	private static boolean itemsShown;
	private static boolean showingItems;
	private static boolean showingPrompt;
	private static int mapX;
	private static int mapY;
	private static int mapTime;
	private static short[] mapPathX;
	private static short[] mapPathY;
	/**
	 * Map animation step: 0 starts, 1 moves along the path, 2 runs effect 0 toward mapTarget, and
	 * 3 runs effect 1 for 3000 ms before finishMap.
	 */
	private static int mapPhase;
	private static int mapTarget;
	private static int mapWait;
	static boolean resumed;
	private static boolean mapPending;
	private static boolean mapAnimating;
	private static int selectedSlot;
	private static int introTimer;
	private static String lastHint;
	private static boolean canScrollUp;
	private static boolean upHeld;
	private static boolean canScrollDown;
	private static boolean downHeld;
	private static int selectedIndex;
	private static int levelTime;
	private static int displayMode;
	private static boolean alertShown;
	private static boolean alertActive;
	private static int alertTimer;
	private static int pulseLevel;
	private static int pulseTime;
	private static final short[] pulseCurve;
	private static StringBuffer scratchText;
	private static final byte[] packedData;
	private static int lineHeight;
	private static int itemRows;
	private static int scrollY;
	/**
	 * True when loading a saved game rather than starting fresh; chosenLevel -1 means continue
	 * from the latest save.
	 */
	private static boolean continueGame;
	private static int chosenLevel;
	private static byte[] recordData;
	private static int readPos;
	private static boolean introDone;
	private static boolean modesAvailable;
	private static int resultScreen;
	static boolean paused;
	private static boolean firstUnlock;
	private static boolean secondUnlock;
	private static int bonusTime;
	private static int resultType;
	private static int bonusScore;
	private static GameEngine engine;
	private static TiledBackground background;
	private static int entryCount;

	/**
	 * Runs one frame in a fixed order: cheat check, a loading step while the engine loads, key
	 * sampling, the case for the current state, and then the state commit. Cases that return early
	 * skip that commit.
	 */
	static void run() {
		// cheat code entered on the keypad
		boolean cheatEntered;
		// Compares the low 28 bits of the keypad history with a fixed sequence; the buffer is then
		// set to -1 so the same key history cannot match again on the next frame.
		if ((GameCanvas.keyBuffer & 0xfffffff) == 178354490) {
			GameCanvas.keyBuffer = -1;
			cheatEntered = true;
		} else {
			cheatEntered = false;
		}
		// A match has effect only when cheats are enabled; for level indexes 0 to 6 it jumps
		// straight to the level-advance setup.
		if (cheatEntered && AppSettings.cheatsEnabled) {
			cheatUnlocked = true;
			if (levelIndex < 7 && levelIndex >= 0) {
				nextState = -58;
			}
		}
		// Until the engine reports it is loaded, each frame does one loading step and returns, so
		// no state logic runs; syncState runs once, on the frame loading completes.
		if (!GameEngine.isLoaded()) {
			GameEngine.loadStep();
			if (GameEngine.isLoaded()) {
				GameEngine.syncState();
			}
			return;
		}
		// Confirm and cancel act on key release, while the down state is used only to detect the
		// first frame of a press.
		boolean releasedSelect = ((GameCanvas) GameEngine.canvas).isKeyReleased((byte) 27);
		boolean releasedCancel = ((GameCanvas) GameEngine.canvas).isKeyReleased((byte) 29);
		boolean pressedSelect = ((GameCanvas) GameEngine.canvas).isKeyDown((byte) 27);
		boolean pressedCancel = ((GameCanvas) GameEngine.canvas).isKeyDown((byte) 29);
		if (pressedSelect) {
			if (!selectHeld) {
				keyJustPressed = true;
			}
			selectHeld = true;
		} else {
			selectHeld = false;
		}
		if (pressedCancel) {
			if (!cancelHeld) {
				keyJustPressed = true;
			}
			cancelHeld = true;
		} else {
			cancelHeld = false;
		}
		// Each action has two key codes, and the directional checks fire on first press and then
		// again every 250 ms while the key is held.
		boolean actionPressed = ((GameCanvas) GameEngine.canvas).isKeyPressed((byte) 8) || ((GameCanvas) GameEngine.canvas).isKeyPressed((byte) 21);
		boolean upPressed = GameEngine.isKeyRepeated(2, 250) || GameEngine.isKeyRepeated(20, 250);
		boolean downPressed = GameEngine.isKeyRepeated(5, 250) || GameEngine.isKeyRepeated(22, 250);
		boolean leftPressed = GameEngine.isKeyRepeated(1, 250) || GameEngine.isKeyRepeated(18, 250);
		boolean rightPressed = GameEngine.isKeyRepeated(6, 250) || GameEngine.isKeyRepeated(24, 250);
		if (state == 50 || state == 52) {
			playTime += GameEngine.frameTime;
		}
		// Labelled so that the nested switch in state -52 can leave this switch without reaching
		// its own nextState assignment.
		stateSwitch: switch (state) {
			// Error message reached from state 180 when the settings record could neither be read
			// nor written.
			case -182:
				overlayCount = 0;
				clearLayers();
				resetMenu();
				setSoftkeys(4, -1);
				setText(messageText, text(0, 176));
				showMessage(messageText);
				nextState = 182;
				break;
			// First-run message screen; state 180 then checks the settings record.
			case -180:
				setText(messageText, text(0, 178));
				showDialog(messageText, null, null, -1, -1, false);
				setFocus(panelRects[(panelIndex << 2) + 2]);
				nextState = 180;
				break;
			case -126:
				showPrompt(text(0, 2), 200, dialogNextState);
				nextState = 126;
				break;
			// Start of the splash cycle: each of states 124, 125 and 123 lasts 3000 ms or until a
			// key is pressed, using stateTimer.
			case -123:
				setSoftkeys(-1, -1);
				stateTimer = 0;
				needsRedraw = true;
				nextState = 124;
				break;
			// Sound prompt; state 121 enables sound only when the tag chosen is 1.
			case -121:
				overlayCount = 0;
				clearLayers();
				resetMenu();
				showPrompt(text(0, 137), 1, 0);
				setSoftkeys(4, 3);
				needsRedraw = true;
				nextState = 121;
				break;
			// These pause actions only record which action is being confirmed; -80, the rebuilt
			// pause menu, is where cancelling returns.
			case -94:
				pendingAction = 94;
				pendingCancel = -80;
				nextState = -90;
				break;
			case -93:
				pendingAction = 93;
				pendingCancel = -80;
				nextState = -90;
				break;
			case -92:
				setSoftkeys(4, 2);
				showConfirm(text(0, 44), 92, -80);
				nextState = 90;
				break;
			// Text 0 asks about action 89, text 47 about 93, and text 1 about any other action
			// such as 88 or 94.
			case -90: {
				setSoftkeys(4, 2);
				int textId = 1;
				if (pendingAction == 89) {
					textId = 0;
				} else if (pendingAction == 93) {
					textId = 47;
				}
				showConfirm(text(0, textId), pendingAction, pendingCancel);
				nextState = 90;
			}
			// falls through: the confirmation handles input in the same frame
			case 90: {
				navigate(leftPressed, rightPressed, false);
				// Confirming takes the tag of the focused choice as the action; cancelling forces
				// -80. Both go through state 91, which waits for the transition before jumping.
				if (actionPressed || releasedSelect) {
					pendingAction = selectedTag();
					nextState = 91;
				}
				if (releasedCancel) {
					pendingAction = -80;
					nextState = 91;
				}
				break;
			}
			case -89:
				pendingAction = 89;
				pendingCancel = -80;
				nextState = -90;
				break;
			case -88:
				pendingAction = 88;
				pendingCancel = -80;
				nextState = -90;
				break;
			// Rebuilds the pause menu; while not in play it offers the three inventory panels (82,
			// 84, 85), and during play it offers restart (-93) and a save-related entry that goes
			// to -92 or -94 depending on whether savedRecord exists.
			case -80:
				GameEngine.syncState();
				resetMenu();
				addMenuItem(text(0, 45), 86);
				if (pausedInGame == 0) {
					addMenuItem(text(0, 175), 82);
					addMenuItem(text(0, 41), 84);
					addMenuItem(text(0, 42), 85);
				} else {
					addMenuItem(text(0, 46), -93);
					if (savedRecord != null) {
						addMenuItem(text(0, 43), -92);
					} else {
						addMenuItem(text(0, 43), -94);
					}
				}
				// The toggle entry's label reflects the current setting: text 140 when
				// settingState is 1, otherwise text 139.
				if (GameEngine.settingState == 1) {
					addMenuItem(text(0, 140), 87);
				} else {
					addMenuItem(text(0, 139), 87);
				}
				addMenuItem(text(0, 142), -89);
				addMenuItem(text(0, 143), -88);
				buildMenu(pauseMenu);
				nextState = 81;
				titleHandle = addTitle(text(0, 38));
				setSoftkeys(4, 8);
				needsRedraw = true;
				break;
			case -58:
				setText(messageText, text(1, 175));
				showDialog(messageText, null, null, -1, -1, false);
				// Set to 16777215 (0xFFFFFF) here, as in state 17.
				stateTimer = 16777215;
				setFocus(panelRects[(panelIndex << 2) + 2]);
				nextState = 58;
				break;
			// Builds the level summary; it runs after state 58 has already advanced levelIndex, so
			// for any level but the last it shows levelIndex rather than levelIndex + 1 and uses
			// parTimes[levelIndex - 1].
			case -54: {
				if (chosenLevel < 0) {
					chosenLevel = 0;
				}
				messageText.setLength(0);
				if (isLastLevel()) {
					GameEngine.formatInt(messageText, text(99, 14), levelIndex + 1);
				} else {
					GameEngine.formatInt(messageText, text(99, 14), levelIndex);
				}
				messageText.append(text(1, 44));
				if (levelComplete && !isLastLevel()) {
					messageText.append("\n");
					messageText.append(text(1, 43));
					int count = entryCount;
					// Shows only the first active quest: the first inventory key of the form 'q'
					// plus a digit with count 1; for example "q3" gives quest index 2.
					for (int n = 0; n < count; n++) {
						char digit;
						if (inventoryKeys[n].length() != 0 && inventoryKeys[n].charAt(0) == 'q' && inventoryCount(n, 2) == 1
								&& (digit = inventoryKeys[n].charAt(1)) <= '9' && digit >= '0') {
							int quest = inventoryKeys[n].charAt(1) - 48 - 1;
							messageText.append(questText(quest));
							messageText.append("\n");
							break;
						}
					}
				}
				messageText.append(text(1, 172));
				// play time as hours, minutes and seconds
				int millis = playTime;
				long hours = millis / 3600000;
				int rest = (int) (millis - hours * 3600000L);
				if (hours > 0L) {
					messageText.append(hours);
					messageText.append("h ");
				}
				long minutes = rest / 60000;
				int remainder = (int) (rest - minutes * 60000L);
				if (minutes > 0L) {
					messageText.append(minutes);
					messageText.append("m ");
				}
				long seconds;
				if ((seconds = remainder / 1000) > 0L) {
					messageText.append(seconds);
					messageText.append("s");
				}
				// playTime is cleared once shown, so the next level's total starts from zero.
				playTime = 0;
				int parTime;
				if (isLastLevel()) {
					parTime = parTimes[levelIndex];
				} else {
					parTime = parTimes[levelIndex - 1];
				}
				// Finishing within par time adds a 500 point bonus to the stored score before the
				// rating is computed.
				if (levelTime <= parTime) {
					messageText.append("\n");
					messageText.append(text(1, 23));
					messageText.append(500);
					setValue("score", 2, getValue("score", 2) + 500);
				}
				messageText.append("\n");
				messageText.append(text(1, 22));
				int rating = 2;
				if (totalCredits != 0) {
					int score = getValue("score", 2);
					// One third of totalCredits in 10-bit fixed point; with totalCredits 90 this
					// is (90 << 10) / 3 >> 10 = 30, so a score below 30 rates 0, below 60 rates 1,
					// and higher rates 2. With no credits the rating stays at 2.
					int third = (totalCredits << 10) / 3 >> 10;
					if (score < third) {
						rating = 0;
					} else if (score < third << 1) {
						rating = 1;
					}
				}
				messageText.append(text(1, ratingTexts[rating]));
				messageText.append("\n");
				messageText.append(text(1, 21));
				// The total shown is the stored score plus the score carried in levelScore.
				messageText.append(getValue("score", 2) + levelScore);
				if (firstUnlock || secondUnlock) {
					messageText.append("\n\n");
					messageText.append(text(1, 24));
					if (firstUnlock) {
						messageText.append(text(0, 53));
						if (secondUnlock) {
							messageText.append(", ");
						}
					}
					if (secondUnlock) {
						messageText.append(text(0, 61));
					}
				}
				// Unlock flags are cleared after the first summary so the unlock notice appears
				// only once.
				firstUnlock = false;
				secondUnlock = false;
				if (isLastLevel()) {
					showDialog(messageText, null, text(99, 15), 1, 0, true);
				} else {
					showDialog(messageText, text(99, 16), null, 1, 0, true);
				}
				saveProgress();
				nextState = 54;
				break;
			}
			// Shows the next script entry; past the end of the script an empty line is used, which
			// leads straight back to play.
			case -52: {
				showingPrompt = false;
				showingItems = false;
				int scriptType = scriptPos <= scriptLast ? scriptTypes[scriptPos] : 0;
				StringBuffer scriptLine;
				if (scriptPos > scriptLast) {
					tempText.setLength(0);
					scriptLine = tempText;
				} else {
					scriptLine = scriptTexts[scriptPos++];
				}
				switch (scriptType) {
					case 1:
					case 3:
					case 4: {
						showingPrompt = true;
						stateTimer = 0;
						promptScroll = 0;
						promptTimer = 0;
						int indent = 0;
						if (displayMode == 0) {
							indent = 2;
						}
						promptHeight = 16;
						int titleId = 171;
						if (scriptType == 1) {
							titleId = 169;
						} else if (scriptType == 3) {
							titleId = 170;
						}
						lineText.setLength(0);
						lineText.append(text(1, titleId));
						titleBlock = addTextBlock(lineText, 146, GameEngine.screenHeight, indent, 30);
						// Prompt height is a 16 pixel base, 5 plus the title height, and 5 plus
						// the tallest of the body and the two label blocks.
						promptHeight += 5 + blockHeight(titleBlock);
						int leftId = 167;
						int rightId = 168;
						if (scriptType == 3) {
							leftId = 165;
							rightId = 166;
						}
						lineText.setLength(0);
						lineText.append(text(1, leftId));
						leftLabelBlock = addTextBlock(lineText, 146, GameEngine.screenHeight, indent, 10);
						lineText.setLength(0);
						lineText.append(text(1, rightId));
						rightLabelBlock = addTextBlock(lineText, 146, GameEngine.screenHeight, indent, 10);
						if ((labelHeight = blockHeight(bodyBlock = addTextBlock(scriptLine, 146, GameEngine.screenHeight, indent, 30))) < blockHeight(leftLabelBlock)) {
							labelHeight = blockHeight(leftLabelBlock);
						}
						if (labelHeight < blockHeight(rightLabelBlock)) {
							labelHeight = blockHeight(rightLabelBlock);
						}
						promptHeight += 5 + labelHeight;
						// A type 3 prompt continues into the alert sequence at state 70; types 1
						// and 4 return to play.
						if (scriptType == 3) {
							dialogNextState = 70;
							break;
						}
						dialogNextState = 50;
						break;
					}
					case 2: {
						showingItems = true;
						QuestionItem[] items = GameEngine.loadItems(24587);
						if (headerLayout == null) {
							headerLayout = defaultHeaderLayout;
						}
						if (bodyLayout == null) {
							bodyLayout = defaultBodyLayout;
						}
						questionItems = items;
						applyLayout(headerLayout);
						scrollY += lineHeight;
						setupList(146, 16, false, false, 0, 0, 0, 0, 0);
						addMenuItem(text(1, 7), 0);
						// Item panel height is 10 + first item height + 10 + itemRows * lineHeight
						// + 5, so the panel must be sized after applyLayout(headerLayout) has set
						// itemRows and lineHeight.
						panelRects[panelIndex << 2] = 10 + items[0].height + 10 + itemRows * lineHeight + 5;
						stateTimer = 0;
						applyLayout(bodyLayout);
						itemsShown = true;
						// After the item list closes, the script goes on with its next entry.
						dialogNextState = -52;
						break;
					}
					default:
						if (scriptLine.length() > 0) {
							showMessage(scriptLine);
							dialogNextState = 50;
							break;
						}
						// With no text left the dialog is skipped: play resumes at once and the
						// later nextState = 52 is bypassed.
						nextState = 50;
						break stateSwitch;
				}
				nextState = 52;
				break;
			}
			case -50: {
				// Reloads the element indexes from stored values because they may have been reset
				// to -1 after the previous level.
				bgIndex = getValue("bg", 2);
				characterIndex = getValue("char1", 2);
				heartRateIndex = getValue("heart_rate", 2);
				mapIndex = getValue("map", 2);
				if (characterIndex != -1) {
					loadCharacter();
				}
				loadBackground();
				loadHud();
				setSoftkeys(0, 1);
				startLevel();
				int levelType = levelInfo(stageIndex, 4);
				boolean hasScript = false;
				// Only level types other than -1, 1 and 2 run an opening script.
				if (levelType != -1 && levelType != 2 && levelType != 1) {
					int scriptId = levelInfo(stageIndex, 5);
					hasScript = true;
					prepareScript();
					loadScript(scriptText(scriptId), 0);
				}
				if (hasScript) {
					nextState = -52;
				} else {
					nextState = 50;
				}
				needsRedraw = true;
				break;
			}
			// Loads or starts a game. When continuing, record 2 + chosenLevel is read as three
			// ints in order: levelScore, playTime, levelTime. With chosenLevel -1 this reads
			// record 1.
			case -48:
				alertShown = false;
				flushRecords();
				if (continueGame) {
					readPos = 0;
					if ((recordData = GameCanvas.readRecord(2 + chosenLevel)) != null) {
						beginRead();
						levelScore = readInt();
						playTime = readInt();
						levelTime = readInt();
					}
					currentScore = getValue("score", 2) + levelScore;
					recordData = null;
					readPos = 0;
					storeProgress(-1);
				} else {
					levelIndex = 0;
					stageIndex = 0;
					resetProgress();
					storeProgress(-1);
					storeProgress(levelIndex);
				}
				totalCredits = getValue("total_cred", 2);
				bgIndex = getValue("bg", 2);
				characterIndex = getValue("char1", 2);
				heartRateIndex = getValue("heart_rate", 2);
				mapIndex = getValue("map", 2);
				// A stored "i16" value of 1 selects display mode 1; anything else selects mode 0.
				if (getValue("i16", 2) == 1) {
					displayMode = 1;
				} else {
					displayMode = 0;
				}
				nextState = 48;
				break;
			case -47:
				showDemoPrompt(0, 0, 0, 0);
				dialogNextState = 49;
				nextState = 47;
				break;
			case -31:
				showDemoPrompt(155, 156, 157, 2);
				dialogNextState = 56;
				nextState = 47;
				break;
			// Demo info screen; only the first applicable limit is described, in the order game
			// count, play count, time. The time limit is in milliseconds and is shown in seconds.
			case -30: {
				demoPromptType = 1;
				setSoftkeys(6, 3);
				GameEngine.canvas.playMusic(-1);
				overlayCount = 0;
				clearLayers();
				int titleIndent = 0;
				int bodyIndent = 0;
				if (displayMode == 0) {
					titleIndent = 2;
					bodyIndent = 2;
				}
				lineText.setLength(0);
				lineText.append(text(0, 152));
				addText(lineText, 156, 0, titleIndent, 30, true);
				lineText.setLength(0);
				messageText.setLength(0);
				lineText.append(text(0, 153));
				if (AppSettings.demoGameLimited) {
					GameEngine.formatInt(messageText, text(0, 154), AppSettings.demoGameLimit);
				} else if (AppSettings.demoPlayLimited) {
					GameEngine.formatInt(messageText, text(0, 180), playsLeft());
				} else if (AppSettings.demoTimeLimited) {
					GameEngine.formatInt(messageText, text(0, 181), AppSettings.demoTimeLimit / 1000);
				}
				addText(lineText, 156, 0, bodyIndent, 30, true);
				addText(messageText, 156 - textIndent(), demoInfoHeight, bodyIndent, 30, false);
				needsRedraw = true;
				dialogNextState = -47;
				nextState = 47;
				break;
			}
			case -25: {
				messageText.setLength(0);
				messageText.append(text(0, 160));
				showMessage(messageText);
				modeIntroShown[selectedMode] = true;
				saveProgress();
				nextState = 25;
				break;
			}
			case -23:
				messageText.setLength(0);
				if (modeIntroShown[selectedMode]) {
					messageText.append(text(0, 159));
				} else {
					messageText.append(text(0, 158));
				}
				showMessage(messageText);
				nextState = 23;
				break;
			// Level select list: levels up to chosenLevel are enabled and labelled with their
			// upper-cased names, while later ones are disabled and show only their 1-based number.
			case -18: {
				hasSavedGame();
				overlayCount = 0;
				clearLayers();
				scrollY = 0;
				resetMenu();
				resetMenu();
				setSoftkeys(4, 2);
				int level = 0;
				String levelFormat = text(99, 14);
				for (; level <= chosenLevel; level++) {
					messageText.setLength(0);
					GameEngine.formatInt(messageText, levelFormat, level + 1);
					messageText.append(": ");
					messageText.append(text(1, levelNameTexts[level]).toUpperCase());
					addEntry(messageText, null, level, true, -1);
				}
				for (; level < levelCount; level++) {
					messageText.setLength(0);
					GameEngine.formatInt(messageText, levelFormat, level + 1);
					addEntry(messageText, null, level, false, -1);
				}
				nextState = 18;
				break;
			}
			// Reached only from the options entry that exists when record 1 exists; confirm goes
			// to 17 and cancel back to the options menu.
			case -12:
				dialogNextState = 17;
				dialogCancelState = -5;
				showPrompt(text(0, 37), dialogNextState, dialogCancelState);
				nextState = 7;
				break;
			case -9:
				if (AppSettings.softkeyReverse) {
					setText(messageText, text(0, 185));
				} else {
					setText(messageText, text(0, 74));
				}
				// Help text for the six modes in display order; modes 4 and 5 also get the suffix
				// from text 73.
				for (int n = 0; n < 6; n++) {
					messageText.append("\n\n");
					messageText.append(text(0, modeNameTexts[modeOrder[n]]));
					if (modeOrder[n] == 4 || modeOrder[n] == 5) {
						messageText.append(text(0, 73));
					}
					messageText.append("\n");
					messageText.append(text(0, modeHelpTexts[modeOrder[n]]));
				}
				setText(lineText, text(0, 29));
				showPage(lineText, messageText);
				// A new buffer is assigned after showPage so that the buffer just handed to it is
				// not reused by later screens.
				messageText = new StringBuffer();
				nextState = 8;
				needsRedraw = true;
				break;
			case -8: {
				tempText.setLength(0);
				tempText.append(text(0, 30));
				lineText.setLength(0);
				// The version comes from the standard MIDlet-Version attribute, and the support
				// contact from an application property, with a built-in fallback.
				GameEngine.formatString(lineText, text(0, 75), GameEngine.midlet.getAppProperty("MIDlet-Version"));
				String supportMail;
				if ((supportMail = GameEngine.midlet.getAppProperty("Glu-Support-Mail")) == null) {
					supportMail = "support@publisher.example";
				}
				if (cheatUnlocked) {
					lineText.setLength(0);
					lineText.append(text(0, 182));
					lineText.append("\n $Name: GEMINIDIV_20090728-2256_J $\n\n");
					cheatUnlocked = false;
				}
				GameEngine.formatString(lineText, text(0, 173), supportMail);
				showPage(tempText, lineText);
				nextState = 8;
				needsRedraw = true;
				break;
			}
			case -7:
				setSoftkeys(4, 2);
				showPrompt(text(99, 3), dialogNextState, dialogCancelState);
				nextState = 7;
				break;
			// Mode list: locked modes are still listed, with a " (LOCKED)" suffix and added
			// disabled so they cannot be chosen.
			case -6:
				stateTimer = 0;
				setSoftkeys(4, 2);
				overlayCount = 0;
				clearLayers();
				setupList(168, 50, true, false, 74, 0, 1, 0, 1);
				for (int n = 0; n < 6; n++) {
					if (isModeUnlocked(modeIds[n])) {
						addModeEntry(text(0, modeNameTexts[modeOrder[n]]), text(0, modeDescTexts[modeOrder[n]]), modeIds[modeOrder[n]], true, modeIcons[modeOrder[n]]);
					} else {
						setText(lineText, text(0, modeNameTexts[modeOrder[n]]));
						lineText.append(" (LOCKED)");
						setText(messageText, text(0, modeDescTexts[modeOrder[n]]));
						addEntry(lineText, messageText, modeIds[modeOrder[n]], false, modeIcons[modeOrder[n]]);
					}
				}
				buildMenu(modeMenu);
				setText(tempText, text(0, 26));
				titleHandle = addText(tempText, 176, ((GameCanvas) GameEngine.canvas).getSoftkeyHeight() << 1, 0, 30, true);
				GameEngine.canvas.playMusic(0);
				needsRedraw = true;
				// pendingAction 94 arrives from the pause menu's quit-to-modes path; it is cleared
				// so this extra tryClose happens only once.
				if (pendingAction == 94) {
					pendingAction = -1;
					tryClose();
				}
				nextState = 6;
				break;
			case -5:
				overlayCount = 0;
				clearLayers();
				resetMenu();
				setSoftkeys(4, 2);
				if (GameEngine.settingState == 1) {
					addMenuItem(text(0, 140), 20);
				} else {
					addMenuItem(text(0, 139), 20);
				}
				addMenuItem(text(0, 172), -18);
				if (GameCanvas.readRecord(1) != null) {
					addMenuItem(text(0, 36), -12);
				}
				buildMenu(optionsMenu);
				needsRedraw = true;
				nextState = 5;
				break;
			case -4:
				nextState = 4;
				showHelp();
				break;
			// Main menu: the play label is text 20, text 25 when a save exists, and in demo mode
			// text 21 or 22.
			case -1: {
				nextState = 2;
				overlayCount = 0;
				clearLayers();
				scrollY = 0;
				resetMenu();
				if (demoMode) {
					addMenuItem(text(0, 19), 21);
				}
				int playTextId = 20;
				if (hasSavedGame()) {
					playTextId = 25;
				}
				if (demoMode) {
					if (hasSavedGame()) {
						playTextId = 22;
					} else {
						playTextId = 21;
					}
				}
				addMenuItem(text(0, playTextId), 3);
				String upsellEnabled;
				// The upsell entry appears only when the enable property is "true", a URL property
				// exists, and wapType is 2.
				if ((upsellEnabled = GameEngine.midlet.getAppProperty("Glu-Upsell-Enabled")) != null && AppSettings.wapType == 2) {
					String upsellText = GameEngine.midlet.getAppProperty("Glu-Upsell-Text");
					if (upsellEnabled.equals("true") && GameEngine.midlet.getAppProperty("Glu-Upsell-URL") != null) {
						if (upsellText == null) {
							upsellText = text(0, 24);
						}
						lineText.setLength(0);
						lineText.append(upsellText);
						addLinkEntry(lineText, null, 11, true, -1, 3, 3);
						upsellShown = true;
					}
				}
				refreshModes();
				if (!modesAvailable) {
					loadModes();
				}
				// In demo mode the modes entry is added disabled with tag -118, which state 2
				// ignores.
				if (modesAvailable) {
					if (demoMode) {
						String modesText = text(0, 26);
						lineText.setLength(0);
						lineText.append(modesText);
						addEntry(lineText, null, -118, false, -1);
					} else {
						addMenuItem(text(0, 26), -6);
					}
				}
				addMenuItem(text(0, 28), -4);
				addMenuItem(text(0, 27), -5);
				addMenuItem(text(0, 29), -9);
				addMenuItem(text(0, 30), -8);
				addMenuItem(text(0, 31), 12);
				buildMenu(mainMenu);
				GameEngine.canvas.playMusic(0);
				break;
			}
			// Boot step: allocates the text pools, starts with sound off and no music, and reads
			// demo, cheat and game-limit properties before loading the first resources and
			// starting the splash cycle.
			case 0: {
				for (int n = 0; n < 30; n++) {
					textPool[n] = new StringBuffer();
				}
				for (int n = 0; n < 10; n++) {
					shortTextPool[n] = new StringBuffer();
				}
				for (int n = 0; n < 31; n++) {
					menuLabels[n] = new StringBuffer();
				}
				GameEngine.canvas.setSoundEnabled(0);
				GameEngine.canvas.playMusic(-1);
				String demoEnabled;
				if ((demoEnabled = GameEngine.midlet.getAppProperty("Glu-Demo-Enabled")) != null && AppSettings.wapType == 2
						&& demoEnabled.equals("true") && GameEngine.midlet.getAppProperty("Glu-Demo-URL") != null) {
					demoMode = true;
				}
				// A failure while reading the cheat property leaves cheats disabled.
				try {
					String cheats;
					if ((cheats = GameEngine.midlet.getAppProperty("Glu-Cheats-Enable")) != null
							&& cheats.trim().equals("true")) {
						cheatsConfigured = true;
					}
				} catch (Exception ex) {
					cheatsConfigured = false;
				}
				String gameLimit;
				if ((gameLimit = GameEngine.midlet.getAppProperty("Glu-Demo-Game-Limit")) != null) {
					int limit;
					// A game limit below 1 is raised to 1.
					if ((limit = GameCanvas.parseInt(gameLimit, 0)) < 1) {
						limit = 1;
					}
					demoLevelLimit = limit;
				}
				resetDisplay();
				displayMode = 2;
				GameEngine.loadResource(24584, 0);
				GameEngine.loadResource(24585, 1);
				GameEngine.commitResources(0);
				GameEngine.loadResource(23552, 9);
				refreshModes();
				nextState = -123;
				break;
			}
			// On the first pass the intro message (-180) is shown before returnState is used.
			case 1:
				if (!introDone) {
					nextState = -180;
				} else {
					nextState = returnState;
				}
				clearLayers();
				resetDisplay();
				displayMode = 2;
				GameEngine.loadResource(24585, 1);
				GameEngine.loadResource(24583, 13);
				GameEngine.loadResource(24580, 12);
				GameEngine.commitResources(0);
				break;
			case 2: {
				navigate(leftPressed, rightPressed, false);
				setSoftkeys(4, 3);
				updateMenu(mainMenu);
				// A selection is ignored on any frame where left or right was also pressed; cancel
				// leads to the quit prompt.
				if (!leftPressed && !rightPressed) {
					if (!actionPressed && !releasedSelect) {
						if (releasedCancel) {
							nextState = 12;
						}
						break;
					}
					if (selectedTag() != -118) {
						nextState = selectedTag();
					}
				}
				break;
			}
			case 3:
				// Continue when a save exists (chosenLevel -1 selects the latest save); either way
				// state 57 begins loading.
				flushRecords();
				if (hasSavedGame()) {
					continueGame = true;
					chosenLevel = -1;
				} else {
					continueGame = false;
				}
				nextState = 57;
				break;
			case 4:
			case 8:
			case 9:
				updateScroll();
				// Any key first goes to tryClose; while it returns false the method returns before
				// the state commit.
				if (((GameCanvas) GameEngine.canvas).isAnyKeyPressed() && !tryClose()) {
					return;
				}
				scrollPage(helpPage, leftPressed, rightPressed);
				if (releasedCancel) {
					overlayCount -= 2;
					stateTimer = 0;
					overlayCount = 0;
					clearLayers();
					nextState = 14;
				}
				break;
			case 5: {
				navigate(leftPressed, rightPressed, false);
				updateMenu(optionsMenu);
				if (actionPressed || releasedSelect) {
					nextState = selectedTag();
				}
				if (releasedCancel) {
					GameEngine.clearMenu(optionsMenu);
					nextState = -1;
				}
				break;
			}
			case 6: {
				// While tryClose returns false on a key press, the frame ends here, before
				// navigation or the state commit.
				if (((GameCanvas) GameEngine.canvas).isAnyKeyPressed() && !tryClose()) {
					return;
				}
				navigate(leftPressed, rightPressed, false);
				updateMenu(modeMenu);
				// Selection is accepted only when canSelect agrees and no left or right press
				// arrived in the same frame.
				if (!leftPressed && !rightPressed && (actionPressed || releasedSelect) && canSelect()) {
					selectedMode = selectedTag();
					if (!demoMode) {
						nextState = 22;
					} else {
						returnState = -23;
						nextState = 15;
					}
				}
				if (releasedCancel) {
					GameEngine.clearMenu(modeMenu);
					returnState = -1;
					nextState = 15;
					stateTimer = 0;
				}
				break;
			}
			// Shared yes/no prompt: confirming continues with the chosen tag, cancelling with
			// dialogCancelState, both after a transition in state 13.
			case 7: {
				navigate(leftPressed, rightPressed, false);
				if (!actionPressed && !releasedSelect) {
					if (releasedCancel && tryClose()) {
						nextState = 13;
						dialogNextState = dialogCancelState;
						startTransition();
					}
					break;
				}
				if (tryClose()) {
					nextState = 13;
					dialogNextState = selectedTag();
					startTransition();
				}
				break;
			}
			// Opens the upsell URL and then shuts down through state 200.
			case 11: {
				String upsellUrl;
				if ((upsellUrl = GameEngine.midlet.getAppProperty("Glu-Upsell-URL")) != null) {
					((GameCanvas) GameEngine.canvas).openUrl(upsellUrl);
				}
				nextState = 200;
				break;
			}
			case 12:
				dialogNextState = 200;
				dialogCancelState = -1;
				setSoftkeys(4, 2);
				showPrompt(text(99, 2), dialogNextState, dialogCancelState);
				nextState = 7;
				break;
			// States 13, 14, 15, 122 and 183 only wait for the transition to finish before moving
			// on.
			case 13:
				if (transitionDone()) {
					nextState = dialogNextState;
				}
				break;
			case 14:
				updateScroll();
				if (transitionDone()) {
					nextState = -1;
				}
				break;
			case 15:
				if (transitionDone()) {
					nextState = returnState;
				}
				break;
			case 17:
				setText(messageText, text(0, 178));
				showDialog(messageText, null, null, -1, -1, false);
				stateTimer = 16777215;
				setFocus(panelRects[(panelIndex << 2) + 2]);
				nextState = 27;
				break;
			// Choosing a level sets continueGame and uses the tag as chosenLevel, so state -48
			// reads record 2 + level.
			case 18: {
				navigate(leftPressed, rightPressed, false);
				if ((actionPressed || releasedSelect) && canSelect()) {
					continueGame = true;
					chosenLevel = selectedTag();
					dialogNextState = 19;
					dialogCancelState = -18;
					showPrompt(text(0, 136), dialogNextState, dialogCancelState);
					nextState = 7;
				}
				if (releasedCancel) {
					nextState = -5;
				}
				break;
			}
			case 19:
				flushRecords();
				nextState = 57;
				break;
			case 20:
				GameEngine.toggleSetting();
				nextState = -5;
				break;
			case 21: {
				String demoUrl;
				if ((demoUrl = GameEngine.midlet.getAppProperty("Glu-Demo-URL")) != null) {
					((GameCanvas) GameEngine.canvas).openUrl(demoUrl);
				}
				nextState = 200;
				break;
			}
			// Demo mode returns through -25 to show the mode intro text; otherwise it returns to
			// the modes list.
			case 22:
				if (demoMode) {
					startMode(selectedMode, -25, 0, true);
					break;
				}
				startMode(selectedMode, -6, 0, true);
				break;
			case 23:
				if (!releasedSelect && !actionPressed) {
					break;
				}
				stateTimer = 0;
				nextState = 24;
				break;
			case 24:
				if (transitionDone()) {
					startTransition();
					if (modeIntroShown[selectedMode]) {
						nextState = -6;
						break;
					}
					nextState = 22;
				}
				break;
			case 25:
				if (!releasedSelect && !actionPressed) {
					break;
				}
				stateTimer = 0;
				nextState = 26;
				break;
			case 26:
				if (transitionDone()) {
					startTransition();
					nextState = -6;
				}
				break;
			// Waits for both the transition and the redraw, then saves the options and returns to
			// the options menu.
			case 27:
				if (transitionDone() && !needsRedraw) {
					commitOptions();
					writeSettings();
					startTransition();
					nextState = -5;
				}
				break;
			// Demo prompt input; in every type, cancel without select goes to the main menu
			// through state 1, except type 0, which opens the pause menu.
			case 47:
				scrollPage(2, leftPressed, rightPressed);
				if (demoPromptType == 0) {
					setSoftkeys(6, 1);
					if (!actionPressed && !releasedSelect) {
						if (releasedCancel && !actionPressed && !releasedSelect) {
							openPause();
						}
						break;
					}
					nextState = dialogNextState;
					break;
				}
				if (demoPromptType == 1) {
					setSoftkeys(6, 2);
					if (actionPressed || releasedSelect) {
						nextState = dialogNextState;
						if (AppSettings.demoPlayLimited) {
							// Consumes one demo play by writing the reduced count, cast to a byte,
							// into record 1 of the demo store; any storage failure is ignored and
							// the game goes on.
							int plays = playsLeft();
							plays--;
							try {
								RecordStore store = RecordStore.openRecordStore(demoStoreName, true);
								recordBuffer[0] = (byte) plays;
								store.setRecord(1, recordBuffer, 0, 1);
								store.closeRecordStore();
							} catch (Throwable ignored) {}
						}
						// The demo clock starts only when the player accepts, not when the prompt
						// appears.
						if (AppSettings.demoTimeLimited) {
							demoStartTime = System.currentTimeMillis();
							demoTimerActive = true;
							demoTimeLeft = AppSettings.demoTimeLimit;
						}
					}
				} else {
					setSoftkeys(7, 2);
					if (actionPressed || releasedSelect) {
						nextState = 21;
					}
				}
				if (releasedCancel && !actionPressed && !releasedSelect) {
					returnState = -1;
					nextState = 1;
				}
				break;
			// Chooses the first screen of a level: the demo info, or the purchase prompt once
			// plays or levels run out, in demo mode; otherwise the level intro (-47) for stage 0,
			// or play directly.
			case 48:
				resetLevel();
				if (demoMode) {
					if (!AppSettings.demoGameLimited) {
						nextState = -30;
						if (AppSettings.demoPlayLimited) {
							if (playsLeft() > 0) {
								nextState = -30;
							} else {
								nextState = -31;
							}
						}
					} else if (levelIndex < AppSettings.demoGameLimit) {
						nextState = -30;
					} else {
						nextState = -31;
					}
				} else if (stageIndex == 0) {
					nextState = -47;
				} else {
					nextState = 49;
				}
				loadingGame = false;
				break;
			case 49:
				alertTimer = 0;
				nextState = -50;
				break;
			case 50:
				// In level type 1, a select press within the first 5000 ms only sets introTimer to
				// 5000 and returns, skipping the turn and the state commit for that frame.
				if (!actionPressed && !releasedSelect || levelInfo(stageIndex, 4) != 1 || introTimer >= 5000) {
					if (actionPressed) {
						setFocus(selectedSlot);
					}
					updateGame();
					if (characterIndex != -1) {
						highlight(selectedSlot);
						if (pulseTime < 500) {
							pulseTime += GameEngine.frameTime;
						}
						// Maps a curve value of 0 to 255 onto 0 to 100; a curve value of 127 gives
						// 128 * 100 >> 8 = 50. pulseTime stops advancing once it reaches 500.
						pulseLevel = (curveValue(pulseTime, pulseCurve) + 1) * 100 >> 8;
					}
					if (mapIndex != -1) {
						switch (mapPhase) {
							case 0:
								mapPhase = 1;
								break;
							case 1:
								// Leaves the path phase when the position equals the third path
								// point, checked before this frame's move.
								if (mapX == mapPathX[2] && mapY == mapPathY[2]) {
									mapPhase = 2;
								}
								mapX = pathValue(mapTime, mapPathX);
								mapY = pathValue(mapTime, mapPathY);
								mapTime += GameEngine.frameTime;
								break;
							case 2:
								if (!((GameCanvas) GameEngine.canvas).updateEffect(0, GameEngine.frameTime)) {
									mapPhase = 3;
								}
								moveMapTo(mapTarget);
								break;
							case 3: {
								((GameCanvas) GameEngine.canvas).updateEffect(1, GameEngine.frameTime);
								if (mapWait < 3000) {
									mapWait += GameEngine.frameTime;
									break;
								}
								finishMap();
								break;
							}
							default:
								break;
						}
						mapAnimating = mapBusy();
					}
					if (displayMode == 1) {
						((GameCanvas) GameEngine.canvas).updateEffect(5, GameEngine.frameTime);
					}
					scrollPage(0, leftPressed, rightPressed);
					upHeld = false;
					downHeld = false;
					if (((GameCanvas) GameEngine.canvas).isKeyDown((byte) 2) || ((GameCanvas) GameEngine.canvas).isKeyDown((byte) 20)) {
						upHeld = true;
					}
					if (((GameCanvas) GameEngine.canvas).isKeyDown((byte) 5) || ((GameCanvas) GameEngine.canvas).isKeyDown((byte) 22)) {
						downHeld = true;
					}
					// Selection moves one step per repeat and is clamped to 0 through choiceCount
					// - 1; the two flags below drive the scroll arrows.
					if (upPressed) {
						if (selectedIndex > 0) {
							selectedIndex--;
							onSelectionChanged();
						}
					} else if (downPressed && selectedIndex < choiceCount - 1) {
						selectedIndex++;
						onSelectionChanged();
					}
					if (selectedIndex == 0) {
						canScrollUp = false;
					} else {
						canScrollUp = true;
					}
					if (selectedIndex == choiceCount - 1) {
						canScrollDown = false;
					} else {
						canScrollDown = true;
					}
					// While levelEndPending is set, the end-of-level steps run without a key
					// press, so returning from the final script continues straight to the summary.
					if (!actionPressed && !releasedSelect && !levelEndPending) {
						if (releasedCancel) {
							openPause();
						}
						break;
					}
					// A select during a pending map clears the map value and either finishes it at
					// once or jumps the animation to its last phase.
					if (mapPending && getValue("map", 2) != -1) {
						setValue("map", 2, -1);
						if (!mapAnimating) {
							finishMap();
							break;
						}
						mapTime = mapPathX[0];
						mapX = mapPathX[2];
						mapY = mapPathY[2];
						mapPhase = 3;
						mapAnimating = mapBusy();
						break;
					}
					if (!levelComplete) {
						finishTurn(selectedIndex);
					}
					if (levelComplete) {
						if (getValue("map", 2) != -1) {
							mapPending = true;
							mapAnimating = true;
							nextState = 50;
							break;
						}
						// A retry needs two passes: the first only sets restartConfirmed, and the
						// second clears the level and restarts it through -50.
						if (retryRequested) {
							if (!restartConfirmed) {
								restartConfirmed = true;
								break;
							}
							retryRequested = false;
							levelTime = 0;
							clearLevel();
							if (levelInfo(stageIndex, 4) == 1) {
								GameEngine.commitResources(5);
								GameEngine.loadResource(24577, 14);
							}
							restartConfirmed = false;
							nextState = -50;
							break;
						}
						// On the last level the first pass plays the remaining script and the
						// second resets the element indexes and shows the summary; dialogNextState
						// -1 leads to the main menu afterwards.
						if (isLastLevel()) {
							if (!levelEndPending) {
								levelEndPending = true;
								nextState = -52;
								break;
							}
							levelEndPending = false;
							characterIndex = -1;
							bgIndex = -1;
							mapIndex = -1;
							heartRateIndex = -1;
							dialogNextState = -1;
							nextState = -54;
							break;
						}
						nextState = -58;
					}
					break;
				}
				introTimer = 5000;
				return;
			case 52:
				// Level type 2 clears the key edge flag on every frame of the script display.
				if (levelInfo(stageIndex, 4) == 2) {
					keyJustPressed = false;
				}
				if (!showingPrompt && !showingItems) {
					scrollText(leftPressed, rightPressed);
				}
				if (showingPrompt) {
					// A prompt closes after 3000 ms, or on any key once its timer has started;
					// each still-open block is released and counted down from overlayCount.
					if (promptTimer >= 3000 || promptTimer > 0 && ((GameCanvas) GameEngine.canvas).isAnyKeyPressed()) {
						if (bodyBlock >= 0) {
							bodyBlock = -1;
							overlayCount--;
						}
						if (titleBlock >= 0) {
							titleBlock = -1;
							overlayCount--;
						}
						if (leftLabelBlock >= 0) {
							leftLabelBlock = -1;
							overlayCount--;
						}
						if (rightLabelBlock >= 0) {
							rightLabelBlock = -1;
							overlayCount--;
						}
						stateTimer = 0;
						needsRedraw = true;
						nextState = 53;
					}
				} else if ((actionPressed || releasedSelect) && tryClose()) {
					// An item list is closed by restoring layouts in reverse order of applying
					// them: body, then the layer, then header.
					if (showingItems) {
						stateTimer = 0;
						restoreLayout(bodyLayout);
						closeLayer();
						restoreLayout(headerLayout);
						questionItems = null;
					} else {
						startTransition();
					}
					needsRedraw = true;
					nextState = 53;
				}
				if (releasedCancel) {
					openPause();
				}
				break;
			case 53:
				needsRedraw = true;
				if (transitionDone()) {
					if (showingItems) {
						showingItems = false;
					} else if (showingPrompt) {
						showingPrompt = false;
					}
					nextState = dialogNextState;
				}
				break;
			case 54:
				scrollText(leftPressed, rightPressed);
				if (!actionPressed && !releasedSelect) {
					if (releasedCancel) {
						openPause();
					}
					break;
				}
				if (tryClose()) {
					// After a summary: normal play goes on to the next level, and demo play
					// continues while levelIndex is below demoLevelLimit. At the end, a demo
					// without time or play limits shows the purchase prompt, and a full game
					// returns to the menu.
					if (!isLastLevel() && (!demoMode || levelIndex < demoLevelLimit)) {
						if (demoMode) {
							resetLevel();
							if (stageIndex == 0) {
								nextState = -47;
							} else {
								nextState = 49;
							}
						} else {
							nextState = 48;
						}
					} else if (demoMode) {
						if (!AppSettings.demoTimeLimited && !AppSettings.demoPlayLimited) {
							nextState = -31;
						} else {
							resetLevel();
							if (stageIndex == 0) {
								nextState = -47;
							} else {
								nextState = 49;
							}
						}
					} else {
						nextState = 56;
					}
					startTransition();
				}
				break;
			case 56:
				returnToMenu();
				break;
			// loadingGame stays true from here until state 48 finishes choosing the first screen.
			case 57:
				loadingGame = true;
				nextState = -48;
				break;
			case 58:
				if (transitionDone() && !needsRedraw) {
					advanceLevel();
					levelTime = 0;
					resetLevelTime();
					flushRecords();
					// levelIndex is advanced here, before the summary, which is why state -54
					// labels the level with levelIndex.
					levelIndex++;
					resetProgress();
					totalCredits = getValue("total_cred", 2);
					// playTime is zeroed while saving so the stored records start the next level
					// at zero, then restored so the summary still shows the time just played.
					int savedPlayTime = playTime;
					playTime = 0;
					storeProgress(-1);
					storeProgress(levelIndex);
					playTime = savedPlayTime;
					dialogNextState = -50;
					nextState = -54;
				}
				break;
			// Alert sequence: the first pass waits over 850 ms of alertTimer, then switches to
			// display mode 1 and resets the level; the next pass clears alertActive and, after
			// another 850 ms, reloads the background.
			case 70:
				if (!alertShown) {
					if (alertTimer > 850) {
						alertShown = true;
						displayMode = 1;
						resetLevel();
						alertTimer = 0;
						alertActive = true;
						nextState = 71;
					}
					break;
				}
				alertActive = false;
				if (alertTimer > 850) {
					loadBackground();
					nextState = 71;
				}
				break;
			// Reloads the character if any and continues the script.
			case 71:
				if (characterIndex != -1) {
					loadCharacter();
				}
				nextState = -52;
				break;
			case 81: {
				updatePanel();
				highlight(titleHandle);
				// Cancel resumes play at once by setting state directly to 86 and returning, which
				// bypasses the commit; state 86 resets the keys itself.
				if (releasedCancel) {
					overlayCount--;
					state = 86;
					return;
				}
				navigate(leftPressed, rightPressed, false);
				updateMenu(pauseMenu);
				if (!actionPressed && !releasedSelect || leftPressed || rightPressed) {
					break;
				}
				closeLayer();
				overlayCount--;
				nextState = selectedTag();
				needsRedraw = true;
				setSoftkeys(-1, 2);
				// Panel 85 lists money followed by every 'i' key with a positive count; a one- or
				// two-digit id follows the 'i', so "i12" gives item 12.
				if (nextState == 85) {
					titleHandle = addTitle(text(0, 42));
					setupPanel(176, 26, true, true, 30);
					int count = entryCount;
					tempText.setLength(0);
					GameEngine.formatInt(tempText, text(0, 174), getValue("$", 2));
					lineText.setLength(0);
					addEntry(lineText, tempText, 0, true, 38);
					for (int n = 0; n < count; n++) {
						char digit;
						if (inventoryKeys[n].length() != 0 && inventoryKeys[n].charAt(0) == 'i' && inventoryCount(n, 2) > 0
								&& (digit = inventoryKeys[n].charAt(1)) <= '9' && digit >= '0') {
							int itemId = inventoryKeys[n].charAt(1) - 48;
							if (inventoryKeys[n].length() > 2) {
								inventoryKeys[n].charAt(2);
								itemId = itemId * 10 + (inventoryKeys[n].charAt(2) - 48);
							}
							tempText.setLength(0);
							tempText.append(itemName(itemId));
							tempText.append(" x");
							tempText.append(inventoryCount(n, 2));
							lineText.setLength(0);
							addEntry(lineText, tempText, 0, true, itemId);
						}
					}
				}
				// Panel 82 lists active quests under header text 39 and found secrets under text
				// 40; for 'q' and 's' keys the digit minus one is the index.
				if (nextState == 82) {
					titleHandle = addTitle(text(0, 175));
					setupPanel(176, 26, true, true, 30);
					int count = entryCount;
					tempText.setLength(0);
					tempText.append(text(0, 39));
					lineText.setLength(0);
					addEntry(lineText, tempText, 0, true, -1);
					for (int n = 0; n < count; n++) {
						char digit;
						if (inventoryKeys[n].length() != 0 && inventoryKeys[n].charAt(0) == 'q' && inventoryCount(n, 2) == 1
								&& (digit = inventoryKeys[n].charAt(1)) <= '9' && digit >= '0') {
							int quest = inventoryKeys[n].charAt(1) - 48 - 1;
							tempText.setLength(0);
							tempText.append(questText(quest));
							lineText.setLength(0);
							addEntry(lineText, tempText, 0, true, 35);
						}
					}
					tempText.setLength(0);
					tempText.append(text(0, 40));
					lineText.setLength(0);
					addEntry(lineText, tempText, 0, true, -1);
					for (int n = 0; n < count; n++) {
						char digit;
						if (inventoryKeys[n].length() != 0 && inventoryKeys[n].charAt(0) == 's' && inventoryCount(n, 2) == 1
								&& (digit = inventoryKeys[n].charAt(1)) <= '9' && digit >= '0') {
							int secret = inventoryKeys[n].charAt(1) - 48 - 1;
							tempText.setLength(0);
							tempText.append(secretText(secret));
							lineText.setLength(0);
							addEntry(lineText, tempText, 0, true, 36);
						}
					}
				}
				// Panel 84 lists every 'c' key with count 1; "c1" gives clue 0.
				if (nextState == 84) {
					titleHandle = addTitle(text(0, 41));
					setupPanel(176, 26, true, true, 30);
					int count = entryCount;
					for (int n = 0; n < count; n++) {
						char digit;
						if (inventoryKeys[n].length() != 0 && inventoryKeys[n].charAt(0) == 'c' && inventoryCount(n, 2) == 1
								&& (digit = inventoryKeys[n].charAt(1)) <= '9' && digit >= '0') {
							int clue = inventoryKeys[n].charAt(1) - 48 - 1;
							tempText.setLength(0);
							tempText.append(clueText(clue));
							lineText.setLength(0);
							addEntry(lineText, tempText, 0, true, 35);
						}
					}
				}
				break;
			}
			case 82:
			case 84:
			case 85:
				updatePanel();
				highlight(titleHandle);
				navigate(leftPressed, rightPressed, true);
				if (releasedCancel) {
					closeLayer();
					overlayCount--;
					nextState = -80;
				}
				break;
			// Resume: state and nextState are both set to resumeState so the commit sees no
			// change, and keys are reset explicitly instead. Music restarts only if that track is
			// not already in state 1.
			case 86:
				GameEngine.clearMenu(pauseMenu);
				paused = true;
				nextState = state = resumeState;
				GameEngine.inGameMode = pausedInGame;
				restoreLayout(pauseHeaderLayout);
				needsRedraw = true;
				closeLayer();
				restoreLayout(pauseBodyLayout);
				GameEngine.resetKeyStates();
				overlayCount = savedOverlayCount;
				if (resumeMusic != -1 && GameEngine.musicState[resumeMusic] != 1) {
					GameEngine.canvas.playMusic(resumeMusic);
				}
				if (pausedInGame == 1) {
					setSoftkeys(-1, 1);
				}
				GameEngine.resetKeyStates();
				break;
			// Toggles the setting and rebuilds the pause menu so that the label matches.
			case 87:
				updateMenu(pauseMenu);
				GameEngine.toggleSetting();
				closeLayer();
				nextState = -80;
				break;
			// Saves, when a saved record exists, before shutting down; during play the current
			// turn is finished first with choice 1.
			case 88:
				if (savedRecord != null) {
					if (pausedInGame == 1) {
						finishTurn(1);
					}
					storeProgress(-1);
				}
				nextState = 200;
				break;
			// Saves like state 88 and also stores the level slot on stage 0; demo play then goes
			// to the purchase prompt and stops the demo timer.
			case 89:
				resetDisplay();
				if (savedRecord != null) {
					if (pausedInGame == 1) {
						finishTurn(1);
					}
					storeProgress(-1);
					if (stageIndex == 0) {
						storeProgress(levelIndex);
					}
				}
				if (demoMode) {
					resetLevel();
					nextState = -31;
					if (AppSettings.demoTimeLimited) {
						demoTimerActive = false;
						demoExpired = false;
					}
					break;
				}
				returnToMenu();
				break;
			// Waits for the transition, then resets layouts and panelIndex before jumping to the
			// confirmed action.
			case 91:
				if (transitionDone()) {
					needsRedraw = true;
					startTransition();
					headerLayout = defaultHeaderLayout;
					bodyLayout = defaultBodyLayout;
					panelIndex = 0;
					nextState = pendingAction;
				}
				break;
			case 92:
				paused = true;
				resultPending = false;
				// Maps resultType to a result screen: 0, 1, 6 and 9 give 8; 2 and 8 give 9; 3 and
				// 7 give 6; 4 gives 4; 5 gives 14. Other values leave resultScreen unchanged.
				switch (resultType) {
					case 0:
					case 6:
					case 9:
						resultScreen = 8;
						break;
					case 1:
						resultScreen = 8;
						break;
					case 2:
					case 8:
						resultScreen = 9;
						break;
					case 3:
					case 7:
						resultScreen = 6;
						break;
					case 4:
						resultScreen = 4;
						break;
					case 5:
						resultScreen = 14;
						break;
					default:
						break;
				}
				nextState = 86;
				break;
			case 93:
				restartLevel();
				nextState = 86;
				break;
			// Saves when a saved record exists, then sets returnState to -6 after returnToMenu.
			case 94:
				if (savedRecord != null) {
					if (pausedInGame == 1) {
						finishTurn(1);
					}
					storeProgress(-1);
				}
				returnToMenu();
				returnState = -6;
				break;
			case 100:
				resetLevel();
				nextState = 101;
				break;
			// Applies the bonus round: score and time are added, and the turn is finished with
			// choice 0 when any bonus was scored, otherwise with choice 1.
			case 101: {
				int choice = 1;
				levelScore += bonusScore;
				playTime += bonusTime;
				bonusTime = 0;
				saveProgress();
				if (characterIndex != -1) {
					loadCharacter();
				}
				if (bonusScore > 0) {
					choice = 0;
				}
				finishTurn(choice);
				((GameCanvas) GameEngine.canvas).setTiles(GameEngine.tileSets[0]);
				startLevel();
				nextState = 50;
				loadBackground();
				loadHud();
				resumed = true;
				break;
			}
			// Sound prompt input; cancel opens the exit prompt (-126) with -121 as its target, so
			// declining to exit comes back here.
			case 121: {
				navigate(leftPressed, rightPressed, false);
				if (!actionPressed && !releasedSelect) {
					if (releasedCancel) {
						dialogNextState = -121;
						nextState = -126;
					}
					break;
				}
				if (selectedTag() == 1) {
					GameEngine.canvas.setSoundEnabled(1);
				} else {
					GameEngine.canvas.setSoundEnabled(0);
				}
				startTransition();
				dialogNextState = 1;
				nextState = 122;
				break;
			}
			case 122:
				if (transitionDone()) {
					nextState = dialogNextState;
				}
				break;
			case 123:
			case 124:
			case 125:
				if (stateTimer < 3000 && !((GameCanvas) GameEngine.canvas).isAnyKeyPressed()) {
					break;
				}
				stateTimer = 0;
				needsRedraw = true;
				// The splash screens cycle 124, 125, 123; leaving 123 saves progress, shows the
				// intro and opens the sound prompt.
				switch (state) {
					case 123: {
						if (introIndex < 0) {
							introIndex = 0;
						}
						saveProgress();
						showIntro();
						nextState = -121;
						break;
					}
					case 124:
						nextState = 125;
						break;
					case 125:
						nextState = 123;
						break;
					default:
						break;
				}
				break;
			case 126: {
				navigate(leftPressed, rightPressed, false);
				if (!actionPressed && !releasedSelect) {
					// Cancel leaves dialogNextState as set by state 121, so state 122 returns to
					// the sound prompt.
					if (releasedCancel) {
						startTransition();
						nextState = 122;
					}
					break;
				}
				dialogNextState = selectedTag();
				startTransition();
				nextState = 122;
				break;
			}
			case 180:
				if (transitionDone() && !needsRedraw) {
					introDone = true;
					boolean hasSettings = true;
					// Proceeds when settings record 0 exists or can be written now; otherwise the
					// error message is shown first.
					if ((recordData = GameCanvas.readRecord(0)) == null) {
						hasSettings = false;
					}
					if (hasSettings || writeSettings()) {
						nextState = returnState;
						break;
					}
					nextState = -182;
				}
				break;
			case 182:
				scrollText(leftPressed, rightPressed);
				if (!actionPressed && !releasedSelect) {
					break;
				}
				startTransition();
				nextState = 183;
				break;
			case 183:
				if (transitionDone()) {
					nextState = returnState;
				}
				break;
			// Flushes records one frame before shutdown so that pending writes finish first.
			case 200:
				flushRecords();
				nextState = 201;
				break;
			case 201:
				((GameCanvas) GameEngine.canvas).shutdown(3);
				break;
			default:
				break;
		}
		// Key states are reset only on a state change, so the press that caused the change is not
		// read again by the next screen.
		if (state != nextState) {
			GameEngine.resetKeyStates();
			state = nextState;
		}
	}
}
