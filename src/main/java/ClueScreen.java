/*
 * Keeps, in static fields only, the shared state and lookup tables for a clue and story screen
 * flow, and offers the text helpers the screen code needs. Every text lookup goes through getText,
 * which loads a text bank only when the requested bank differs from the one recorded in
 * currentTextBank. The title, hint, story, clue and tile helpers turn a small index into a text id
 * through the tables here, and the hint and story helpers also use currentChapter to skip the
 * groups of earlier chapters. buildTitle writes into one shared buffer, and its result depends on
 * gameMode and currentScreen at the time of the call. isClueState reads gameState, and drawImage
 * forwards to the anchored drawing call.
 */

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member shown is static, so all callers share one copy of each buffer, flag and table, and
 * a change made by one screen is seen by the next.
 */
final class ClueScreen {
   private static int blinkCounter = 0;
   /**
    * Set once the upsell link entry has been added to the main menu.
    */
   private static boolean flashing = false;
   /**
    * Wall-clock start, in milliseconds, of a time-limited demo session; recorded when the demo
    * prompt is accepted in state 47.
    */
   private static long frameStartTime;
   static boolean redrawPending = false;
   private static boolean initialized = false;
   private static Image barImage;
   private static int cursorPos;
   private static int frameCounter;
   /**
    * Milliseconds allowed since frameStartTime; checkTimeLimit lengthens it by each pause so paused
    * time is not counted.
    */
   /**
    * Loaded with the full demo time limit whenever the demo timer is started.
    */
   private static int elapsedMillis;
   static boolean animating;
   /**
    * Set together with paused; checkTimeLimit adds the time since this moment to elapsedMillis once,
    * then clears paused.
    */
   static long lastTime;
   /**
    * Used as the y coordinate of the hint text in gameMode 1, 20 px above the bottom of the
    * screen.
    */
   /**
    * GameCanvas.screenHeight is read once, when this class initializes, so it must already hold
    * the real height by then; a later change to it does not move these positions. With a height of
    * 320 the soft key bar starts at 300 and its text at 305, five pixels lower.
    */
   private static final int softKeyY = GameScreen.screenHeight - 20;
   /**
    * Y coordinate of the hint animation in gameMode 1, 15 px above the bottom.
    */
   private static final int softKeyTextY = GameScreen.screenHeight - 15;
   /**
    * Height of the content panel that starts at y 94. It leaves room for the 27-px bottom strip,
    * the 30-px footer box and a 6-px gap. For a 208-px screen this is 208-94-27-30-6 = 51.
    */
   /**
    * Height left after four fixed margins totalling 157 pixels; with a 208-pixel screen this
    * gives 51, so panelTextBottom is 43.
    */
   /**
    * Height left for the dialog panel after fixed top and bottom margins; with screenHeight 320
    * this is 320 - 94 - 27 - 30 - 6 = 163.
    */
   /**
    * This blank final gets its value inside the initializer on the next line. Java runs static
    * initializers in text order, so it is set there before anything reads it.
    */
   private static final int panelBottom;
   /**
    * Inner height of the content panel after 4 px of padding at each edge; 43 for a 208-px
    * screen.
    */
   /**
    * The assignment in parentheses sets panelBottom first, and the text bottom is 8 pixels above
    * it. With a height of 320, panelBottom = 320 - 94 - 27 - 30 - 6 = 163 and panelTextBottom =
    * 155.
    */
   private static final int panelTextBottom = (panelBottom = GameScreen.screenHeight - 94 - 27 - 30 - 6) - 8;
   /**
    * Top of the 40-px intro gauge, centred vertically in the content area; for a 208-px screen it
    * is 94 + ((43-40)>>1) + 4 = 99.
    */
   /**
    * Shift binds looser than minus, so this is 94 + ((panelTextBottom - 40) >> 1) + 4; with panelTextBottom
    * 43 that is 94 + 1 + 4 = 99.
    */
   /**
    * Shift binds more loosely than minus, so with panelTextBottom 155 this is 94 + ((155 - 40)
    * >> 1) + 4 = 155.
    */
   /**
    * Shift binds more loosely than subtraction, so this is 94 + ((panelTextBottom - 40) >> 1) + 4.
    * With panelTextBottom 155: (115 >> 1) = 57, so the result is 94 + 57 + 4 = 155.
    */
   private static final int panelCenterY = 94 + (panelTextBottom - 40 >> 1) + 4;
   /**
    * Height left once 45 pixels above and 35 below are taken off, for example 208 - 80 = 128 on a
    * 208-pixel screen.
    */
   /**
    * Lowest y used for footer text and the height of the choice list; with a screen height of 208
    * this is 208 - 45 - 35 = 128.
    */
   /**
    * Screen height less a 45 and a 35 pixel margin.
    */
   /**
    * Computed once, when the class is initialised, from GameEngine.screenHeight at that moment,
    * minus 45 and 35.
    */
   /**
    * A height of 320 gives 320 - 45 - 35 = 240.
    */
   private static final int listBottom = GameScreen.screenHeight - 45 - 35;
   /**
    * Fixed-point fraction of the screen height, about 0.586: for 208 pixels, 208 * 600 = 124800,
    * and shifting right by 10 gives 121.
    */
   /**
    * Tallest a dialog may grow: screenHeight * 600 / 1024, about 58.6 percent, so 208 gives
    * 124800 >> 10 = 121.
    */
   /**
    * About 0.586 of the screen height in fixed point; 320 * 600 >> 10 = 187.
    */
   /**
    * 600/1024 of the screen height, rounded down: a height of 208 gives 124800 >> 10 = 121.
    */
   /**
    * Multiplying by 600 and shifting right by 10 scales the height by 600/1024 in integer maths. A
    * height of 320 gives 192000 >> 10 = 187, with the fraction dropped.
    */
   private static final int scaledHeight = GameScreen.screenHeight * 600 >> 10;
   /**
    * Sits 70 pixels above the bottom edge; showTextPage passes it when it lays out the body
    * block.
    */
   /**
    * Height of the list area in state 47, which starts at y 50 and stops 20 pixels above the
    * bottom edge.
    */
   /**
    * A height of 320 gives 320 - 50 - 20 = 250.
    */
   private static final int footerY = GameScreen.screenHeight - 50 - 20;
   /**
    * Display order of the six modes; its values index the name, description, icon and help tables
    * below.
    */
   private static final int[] alignmentOrder = {2, 3, 1, 0, 4, 5};
   /**
    * placeStartPieces hands only the first four entries, 6, 1, 2 and 3, to placeTile.
    */
   private static final int[] buttonOrder = {6, 1, 2, 3, 4, 5};
   private static final int[] buttonImageIds = {58, 66, 49, 70, 54, 62, 58};
   private static final int[] buttonFocusImageIds = {60, 68, 52, 72, 56, 64, 60};
   /**
    * Like the button tables, this one has seven entries and ends with its first value again.
    */
   private static final int[] directionOrder = {1, 5, 3, 4, 0, 2, 1};
   private static final int[] buttonPressedImageIds = {59, 67, 50, 71, 55, 63};
   private static boolean confirmPending = false;
   private static boolean needsCommit = false;
   /**
    * The 13 ids are split into chapters by hintGroupSizes, whose eight sizes add up to 13. If one
    * table changes, the other must change to match, or getHintText reads the wrong group or runs
    * past the end.
    */
   private static final int[] hintTextIds = {52, 51, 51, 50, 50, 49, 50, 49, 48, 48, 47, 46, 47};
   private static final int[] hintGroupSizes = {2, 2, 1, 2, 2, 1, 1, 2};
   /**
    * The 31 ids are split into chapters by storyGroupSizes (2+2+2+3+6+4+5+7 = 31). The two tables
    * must stay in step in the same way as the hint tables.
    */
   private static final int[] storyTextIds = {73, 74, 72, 71, 70, 69, 68, 70, 69, 68, 67, 66, 65, 64, 63, 62, 61, 65, 63, 48,
         59, 58, 57, 65, 47, 56, 55, 54, 53, 65, 57};
   private static final int[] storyGroupSizes = {2, 2, 2, 3, 6, 4, 5, 7};
   /**
    * There are 22 ids, 135 to 156 in order. Index 21 maps to 156, the same text buildTitle uses
    * directly for indexes 14 and 21.
    */
   private static final int[] titleTextIds = {135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150,
         151, 152, 153, 154, 155, 156};
   /**
    * There are 35 ids from 118 down to 84, so getTileText accepts indexes 0 to 34.
    */
   private static final int[] tileTextIds = {118, 117, 116, 115, 114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 104, 103,
         102, 101, 100, 99, 98, 97, 96, 95, 94, 93, 92, 91, 90, 89, 88, 87, 86, 85, 84};
   /**
    * Indexed by currentChapter in showTextPage for the page-0 heading text; flowIds holds the matching
    * body text, and both have nine entries.
    */
   /**
    * This table and flowIds each have nine entries, and the last two are equal, so indexes 7 and 8
    * give the same id.
    */
   private static final int[] frameIds = {119, 120, 121, 122, 123, 124, 125, 126, 126};
   private static final int[] flowIds = {127, 128, 129, 130, 131, 132, 133, 134, 134};
   /**
    * There are nine ids from 83 down to 75, so getClueText accepts indexes 0 to 8.
    */
   private static final int[] clueTextIds = {83, 82, 81, 80, 79, 78, 77, 76, 75};
   /**
    * -1 matches no bank, so the first getText call for bank 0 or 1 always loads that bank.
    */
   private static int currentTextBank = -1;
   /**
    * Indexed by a background index; showMenu and selectBackground both load the sprite set
    * glyphCodes[index] into slot 3.
    */
   private static final int[] glyphCodes = {3076, 3085, 3086, 3072, 3080, 3078, 3074, 3080, 3082, 3083, 3073, 3081, 3079, 3084,
         3077, 3075};
   /**
    * -1 means no background is chosen; refreshScreen falls back to 15, and resetAim treats 14
    * specially.
    */
   /**
    * -1 means no background is selected; refreshed from the "bg" value when a level starts.
    */
   /**
    * The current and previous screen start at different values (-1 and -2), so they do not compare
    * equal before a screen has been set.
    */
   private static int currentScreen = -1;
   // -2 : aucun fond charge
   private static int previousScreen = -2;
   /**
    * indices and levelTextIds are both indexed by heartIndex, so heartIndex must stay in 0..4.
    */
   private static final int[] menuIndices = {0, 1, 2, 3, 4};
   private static final int[] levelTextIds = {31, 32, 33, 34, 35};
   /**
    * Indexed by the 0 to 2 rating computed on the level summary, from lowest to highest score
    * band.
    */
   private static final int[] bonusIndexes = {42, 41, 40};
   /**
    * charId, heartIndex and currentLevel use -1 for an absent entry, and loadRound rereads them
    * from the "char1", "heart_rate" and "map" entries.
    */
   /**
    * -1 means no character; when set, refreshScreen loads its background and paint2 draws the
    * banner image and the fadeStep item.
    */
   /**
    * Each of these three indexes is -1 when the level has no character, heart-rate display or
    * map; state 50 skips that element's update while it is -1.
    */
   /**
    * -1 here and in the next two fields marks "none chosen yet".
    */
   private static int charId = -1;
   private static int heartIndex = -1;
   /**
    * -1 selects the menu view in paint2. 0 or more selects the level view and indexes ballIndexA,
    * ballIndexB and ballLabelIds in loadLevel.
    */
   private static int currentLevel = -1;
   /**
    * Added to the stored "score" value to form frameCount, and written into the progress record.
    */
   private static int scoreBonus = 0;
   private static int depth = 0;
   /**
    * Total written to slot 0 by saveGame; saveProgress rebuilds it, and a negative value read
    * back is raised to zero.
    */
   private static int frameCount = 0;
   /**
    * Scratch buffer that layoutText refills with its String argument on every call before passing
    * it on as a new item's text.
    */
   /**
    * resetBuffers replaces these buffers and messageBuffer with new instances; answerBuffer is
    * never replaced there.
    */
   /**
    * Scratch buffers that are reused across calls and emptied with setLength(0) before each fill.
    */
   /**
    * Reused text buffers, cleared with setLength(0) before each use so that no new buffers are
    * allocated per frame.
    */
   /**
    * buildTitle clears and refills this one buffer each time. A caller that keeps the returned
    * buffer sees its content replaced on the next call.
    */
   private static StringBuffer titleBuffer = new StringBuffer();
   private static StringBuffer bannerBuffer = new StringBuffer();
   private static StringBuffer bodyText = new StringBuffer();
   private static StringBuffer hintBuffer = new StringBuffer();
   private static StringBuffer answerBuffer = new StringBuffer();
   private static StringBuffer footerBuffer = new StringBuffer();
   private static StringBuffer captionBuffer;
   private static boolean pendingFlag;
   /**
    * gameState and stateTimer are set together: to startValue or 1 in startRound, to -80 in
    * endRound and to 1 in resetGame. loadRound sets only stateTimer, to 70 or -52.
    */
   /**
    * Picks the drawing branch in paint; values missing from the switch draw nothing.
    */
   /**
    * state is the current step; fadeLevel is copied into it at the end of run(), so a case can
    * change fadeLevel without affecting the frame that is running.
    */
   private static int gameState;
   private static int stateTimer;
   /**
    * Target after a finished transition (states 1, 15, 180, 183) and the screen that demo and
    * pause flows return to.
    */
   private static int nextState;
   /**
    * Where a prompt continues on confirm and on cancel; read back in states 7, 13, 53 and 122.
    */
   private static int returnState;
   private static int fallbackState;
   private static int countdown;
   /**
    * Tag chosen in a confirmation; state 91 jumps to it once the transition finishes, so it must
    * hold a valid state number.
    */
   private static int scrollY;
   private static int flashTimer;
   /**
    * When set, every drawItemText or needsRedraw call marks its item dirty, forcing a full repaint
    * instead of the incremental one.
    */
   /**
    * Requests a full repaint of the panel or page; drawScroll leaves it set only while the panel
    * is closing.
    */
   /**
    * Set when a panel must be painted whole; the opening routines clear it once contents have
    * been drawn at full size.
    */
   /**
    * Set whenever a paint starts with messageVisible set; nothing in paintScreen clears it.
    */
   /**
    * This flag and fadeReset are package-visible, so other classes can set them; the static block
    * starts forceRedraw as true.
    */
   static boolean forceRedraw;
   /**
    * When set, only the bottom 20-pixel strip is repainted under a clip; paint clears it after
    * every handled state.
    */
   /**
    * Set on the frame select or cancel goes from released to held; in the code shown it is
    * cleared only in state 52.
    */
   /**
    * When set, the next paint turns into a full redraw; it is cleared only after paintLayers
    * has run.
    */
   private static boolean clearPending;
   static boolean fadeReset;
   private static final int[] mainMenuItems;
   private static final int[] pauseMenuItems;
   private static final int[] exitMenuItems;
   private static final int[] optionsMenuItems;
   /**
    * Time accumulator that is read through interpolate with highlightColor; drawScroll adds
    * frameTime to it on every frame.
    */
   /**
    * Animation clock fed to interpolate; 0 restarts an opening, and 16777215 is written to jump
    * straight to the end.
    */
   private static int fadeLevel;
   private static int moveCount;
   /**
    * Count of items added so far, and the index the next addTextBlockWrapped call fills;
    * updateAllItems walks items 0 to bufferUsed-1.
    */
   /**
    * Number of overlay layers that are open; decremented whenever a text block or menu layer is
    * released.
    */
   private static int bufferUsed;
   /**
    * Item i owns itemTexts[i], dirtyRegions[i], cellLocked[i] and gaugeMetrics[i*19..i*19+18]. In
    * those slots, 0 is elapsed ticks and 1 is characters drawn on the current line. 2 is characters
    * due, 3 the line length and 4 the reveal line. 5 is the line width, 6 the speed and 7 the pen
    * offset. 9 is window lines, 10 the scroll position and 11 total lines. 12 is the line start, 13
    * to 15 the marquee offset, direction and pause, 16 the glyph slot, 17 the box width and 18 the
    * saved window lines.
    */
   /**
    * itemTexts, dirtyRegions, cellLocked and gaugeMetrics are per-item tables addressed by item
    * index. gaugeMetrics holds 19 ints per item, so item 0 owns entries 0..18.
    */
   private static StringBuffer[] itemTexts;
   /**
    * Per-item flag: when true the next drawItemText repaints every visible line; when false only
    * the previous and current reveal lines are painted. drawItemText clears it after painting.
    */
   private static boolean[] dirtyRegions;
   /**
    * Per-item flag set by updateItem once the last window line is fully revealed. drawItemText
    * skips a locked, clean item, and scrolling or clearItem unlock it.
    */
   private static boolean[] cellLocked;
   // 19 ints of layout and reveal state per text item
   private static int[] gaugeMetrics;
   /**
    * When set, saveProgress returns true without writing anything.
    */
   private static boolean demoMode;
   private static boolean cheatsEnabled;
   private static boolean[] cellConnected;
   private static int demoGameLimit;
   /**
    * Scratch buffer drawItemText uses to collect one line, then the characters newly revealed.
    */
   private static StringBuffer lineBuffer2;
   /**
    * Key-held flags set by updateScrollState on each call and read by drawScrollBarFull to pick the
    * pressed arrow art (glyph 1 instead of glyph 0).
    */
   private static boolean scrollUpVisible;
   private static boolean scrollDownVisible;
   public static boolean suspended;
   /**
    * Held state from the previous frame, used for edge detection of select and cancel.
    */
   private static boolean textWrapped;
   private static boolean textComplete;
   /**
    * Pool of line buffers. lineOffsets is a parallel array holding one tag per line, and
    * lineCount is the number of lines in use.
    */
   /**
    * The wrapped-line store holds ten lines, each with an offset in lineOffsets at the same index.
    */
   private static StringBuffer[] lines;
   private static int[] lineOffsets;
   /**
    * firstVisibleLine is the next script entry to show and lineCount the last valid index; once
    * firstVisibleLine passes lineCount the script is treated as an empty line.
    */
   private static int lineCount;
   private static int firstVisibleLine;
   private static Image backgroundImage;
   /**
    * Indexed by charId, not by a background index; loadBackground loads backgroundImage from it.
    */
   /**
    * There are 23 consecutive image ids. loadedBackgroundIndex starts at -1 in the static block,
    * which matches none of them.
    */
   private static final int[] bgImageIds;
   private static int loadedBackgroundIndex;
   /**
    * Gates every write and the reading of slot 0; when false, saves return false and loads change
    * nothing.
    */
   private static boolean backgroundDirty;
   /**
    * 1 when the pause menu was opened during play; copied back to GameEngine.inGameMode on resume
    * and used to choose the pause menu items.
    */
   private static int lastSelection;
   private static int pendingRecord;
   private static int selectionTop;
   /**
    * Music track to restart on resume, or -1 for none.
    */
   private static int selectionBottom;
   /**
    * leftKeyAction and rightKeyAction hold the left and right soft-key codes last passed to
    * setChoices; they let setChoices skip rebuilding labels that have not changed.
    */
   private static int leftKeyAction;
   private static int rightKeyAction;
   /**
    * Set only in gameMode 0; in the other modes drawChoices draws sprites instead of these
    * labels.
    */
   private static String leftLabel;
   private static String rightLabel;
   /**
    * Best score per stage, indexed through levelIndex; buildSummary prints the first six entries.
    */
   /**
    * Six entries, each saved together with the same index of categoryCounts, categoryEnabled and
    * cellConnected.
    */
   private static final int[] slotFlags;
   /**
    * Milliseconds of play, accumulated only while state is 50 or 52.
    */
   private static int pieceLimit;
   private static int rowCount;
   /**
    * 0 is the pre-level demo prompt, 1 the demo info screen that consumes a play, and any other
    * value the purchase prompt.
    */
   private static int columnIndex;
   private static int pendingTurn;
   /**
    * Holds four ints per slot, read at pendingTurn << 2; drawScroll takes the first of them as
    * the height of the fully opened panel.
    */
   /**
    * Four ints per slot starting at pendingTurn * 4: total height, text height, text item id and
    * bar area height.
    */
   /**
    * Four ints per panel starting at pendingTurn << 2; slot 0 holds the panel height and slot 2 is
    * the value passed to scrollToEnd.
    */
   private static int[] layout;
   private static final int[] defaultLayoutA;
   private static final int[] defaultLayoutB;
   private static final int[] altRowsPrimary;
   private static final int[] altRowsSecondary;
   private static final int[] exitTransitionIds;
   /**
    * Null until the item list first needs them, then set to the default layouts; state 91 resets
    * both.
    */
   private static int[] activeLayout;
   private static int[] activeLayoutB;
   private static ImageSprite[] loadedSprites;
   /**
    * Set to 800 in the static block, and copied at that point as the first element of fadeColor.
    */
   private static short colorFadeTime;
   private static int animTime;
   /**
    * Drift offset of the first panel sprite. It moves toward targetX and targetY, and each
    * target comes from randomRange(-8, 8).
    */
   private static int offsetX;
   private static int offsetY;
   private static int angle;
   /**
    * Curve that drives the drift; its first element is overwritten with colorFadeTime each time a
    * new target is picked.
    */
   /**
    * The array holds values, not links to fields, so its first element keeps the 800 it was built
    * with even if colorFadeTime changes later.
    */
   private static short[] fadeColor;
   private static int targetX;
   private static int targetY;
   private static int startX;
   private static int startY;
   /**
    * Handles of the script prompt text blocks; set to -1 once released so that bufferUsed is
    * decremented only once per block.
    */
   private static int labelRowY;
   private static int hoverItem;
   private static int descRowY;
   private static int fallbackItem;
   private static int elapsed;
   private static int elapsedLocked;
   private static int panelHeight;
   private static int maxRowWidth;
   private static int titleX;
   private static int footerSlot;
   private static int scrollOffset2;
   private static int blinkCounter2;
   private static boolean ballsReady;
   private static boolean ballsMoving;
   private static boolean ballsDone;
   /**
    * ballIndexA, ballIndexB and ballLabelIds all have five entries and are read in parallel.
    * ballIndexA repeats 0 in its first two slots.
    */
   private static final int[] ballIndexA;
   private static final int[] ballIndexB;
   private static final int[] ballLabelIds;
   private static int spawnCount;
   private static int spawnDelay;
   /**
    * End point of the revealed aim line, interpolated from pointX and pointY.
    */
   private static int aimX;
   private static int aimY;
   private static int aimZ;
   /**
    * Index 1 holds the centre of the start ball and index 2 the centre of the target ball, both
    * relative to the background sprite. Index 0 holds the distance-scaled value that loadLevel
    * stores before interpolating.
    */
   private static short[] pointX;
   private static short[] pointY;
   /**
    * Level-view progress read by paint2: 0 shows only the start marker, 1 and above add the aim
    * line, 2 shows animation 0 at the target, and 3 and above show the label and animation 1.
    */
   /**
    * Map animation step: 0 starts, 1 moves along the path, 2 runs effect 0 toward animTarget, and
    * 3 runs effect 1 for 3000 ms before resetState2.
    */
   private static int scrollPhase;
   private static int ballRadius;
   private static int animTarget;
   private static int animTimer;
   /**
    * Set in the static block from the screen height: 320 gives listHeight 60 and listTop 320 - 35
    * - 60 = 225.
    */
   private static final int listHeight;
   private static final int listTop;
   static boolean fullRedraw;
   private static boolean menuDirty;
   private static boolean needsTextRedraw;
   private static boolean needsPanelRedraw;
   private static boolean needsFullRedraw;
   private static boolean needsBannerRedraw;
   /**
    * Item slot of the footer label; it is -1 until prepareTurn creates the slot.
    */
   private static int gaugeState;
   private static boolean dialogVisible;
   private static boolean mapSwitchPending;
   private static int score;
   /**
    * Item slot of the character header drawn in the banner.
    */
   private static int fadeStep;
   private static int blinkState;
   /**
    * Milliseconds since resetFlags; drives the intro gauge in paint2 until the timer passes 5000.
    */
   private static int demoTimer;
   private static boolean textActive;
   private static String cachedTitle;
   private static boolean showTitle;
   private static boolean showFrame;
   private static boolean showButtons;
   private static boolean showFooter;
   private static int menuIndex;
   private static int lastScore;
   /**
    * Line count of the footer label at width 118; paint2 uses it to raise the label for 1 or 2
    * lines.
    */
   private static int screenMode;
   /**
    * Selects the scroll bar style in drawScrollBarFull: 0 draws the bevelled track and capped
    * slider, any other value draws flat filled rectangles.
    */
   private static int gameMode;
   private static boolean bonusStarted;
   private static boolean bonusActive;
   private static int bonusTimer;
   private static int bonusPoints;
   private static int bonusMask;
   /**
    * Curve read by interpolate; a result of 255 or more counts as fully open.
    */
   /**
    * Both colour arrays have four components. They are final, so the reference never changes,
    * though their elements can still be written.
    */
   private static final short[] highlightColor;
   private static final short[] panelColor;
   /**
    * Marquee position in fixed point with 10 fractional bits; paint2 shifts it right by 10 to get
    * pixels.
    */
   private static int tickerOffset;
   private static int tickerWidth;
   private static int tickerX;
   private static int tickerY;
   /**
    * Milliseconds the marquee has waited off-screen before restarting.
    */
   private static int tickerPause;
   private static int tickerStep;
   private static StringBuffer tickerText;
   private static final int[] itemIds;
   private static final byte[] itemCounts;
   private static final boolean[] itemFlags;
   private static final byte[] itemIcons;
   private static int selectedItem;
   private static int itemScroll;
   private static final short[] itemColor;
   private static int defaultLabelX;
   private static int defaultLabelY;
   private static int defaultLabelWidth;
   private static int accumulatedOffset;
   private static int labelHeight;
   private static boolean hasSavedGame;
   private static boolean saveRequested;
   private static int readResult;
   private static int readIndex;
   private static int recordId;
   private static int recordCount;
   private static int recordLength;
   private static int loadProgress;
   private static int loadStep;
   private static int loadTotal;
   private static int loadPhase;
   private static boolean leftArrowHeld;
   private static boolean rightArrowHeld;
   /**
    * True when loading a saved game rather than starting fresh; pressedKey -1 means continue
    * from the latest save.
    */
   private static boolean canScrollBack;
   private static int pressedKey;
   /**
    * Index 0 sizes the slot 0 record in saveGame, index 1 the progress record in saveProgress.
    */
   /**
    * There are two buffer sizes, 80 and 512.
    */
   private static final int[] bufferSizes;
   /**
    * Exists only during one save or load; every serializer reads or writes at recordOffset and
    * advances it, so write and read orders must match byte for byte.
    */
   private static byte[] recordBuffer;
   private static int recordOffset;
   private static boolean stateChanged;
   private static boolean saveFailed;
   private static StringBuffer messageBuffer;
   private static int messageTimer;
   private static int messageX;
   private static int messageY;
   private static int messageWidth;
   private static int messageHeight;
   /**
    * Requests the full repaint of background and frames. Each branch clears it after painting, so
    * the next frame draws only the parts that change.
    */
   static boolean messageVisible;
   private static final int[] statLabelIds;
   private static final int[] statIconIds;
   private static final int[] statFocusIconIds;
   /**
    * One flag per level index. triggerEvent clears it the first time it shows that level's clue
    * text, so the clue is shown once.
    */
   private static final boolean[] categoryEnabled;
   /**
    * One progress value per level index: above zero counts as unlocked for isUnlocked, and
    * markUnlocked raises it to at least 3.
    */
   /**
    * Per-state limit for the bonus chain: the closing modes of states 2, 4 and 8 read it at
    * visibleRows, and states 3 and 7 read entry 3. animationDone is set once level + 1 reaches the
    * entry.
    */
   private static final byte[] categoryCounts;
   private static boolean bonusAwarded;
   private static boolean bonusShown;
   private static boolean bonusMode;
   private static int currentCategory;
   private static int categoryScroll;
   private static int categoryCursor;
   /**
    * When 3, updatePipeLamps starts the lamp animations with the alternative id.
    */
   private static int visibleRows;
   /**
    * Remaining time in milliseconds for the current round. Each play frame subtracts
    * Game.frameTime, and reaching zero ends or forces the round. It is also the numerator of the
    * score given to showStatus.
    */
   private static int rowHeight;
   /**
    * Score denominator. The win score is rowHeight * k / listX + 1, so finishing with
    * exactly listX ms left gives k + 1. It is set at or below the starting budget, so a
    * quick finish can score above k.
    */
   private static int listX;
   private static int listY;
   /**
    * Points added by the last result. showResult leaves them here, so the next placeTile
    * subtracts them from score again; showStatus sets this back to 0, so its points stay.
    */
   private static int listWidth;
   private static int listAreaHeight;
   private static boolean animationDone;
   private static boolean animationStarted;
   private static GameScreen canvas;
   private static TiledBackground primarySprite;
   private static TiledBackground secondarySprite;
   private static final Random random;
   private static int cursorRow;
   private static int cursorColumn;
   /**
    * Shared storage: cells 0 to 48 hold the grid at y * 7 + x, bytes from 147 hold one visited
    * bit per column for each row, advancePipe logs piece states from 49, and computeSegment reads
    * waypoint coordinate pairs from the start, with byte 0 also read as the waypoint count.
    */
   /**
    * Holds piece types at gaugeBase + p and the pending branch directions at
    * gaugeMax + b, which solvePuzzle fills.
    */
   /**
    * Shared scratch bytes whose layout depends on the game: board layers and compacted piece
    * types, secret digits with guesses and marks, five-byte code rows, the 7x7 pipe board with
    * its free lists and row lock masks, course points, or picture cells followed by clue runs.
    */
   /**
    * Layout depends on the game: slot values from index 10 and marks from 20; guess rows of five
    * bytes from index 5; piece sprite/transform pairs from 49; or clue lists from stageIndex.
    */
   private static final byte[] mapData;
   /**
    * Shared storage: floodFill keeps packed cell keys from 0 and their distances from 49,
    * advancePipe logs position pairs, and updateCamera logs timed events.
    */
   /**
    * Holds piece p's grid column and row at 2p and 2p+1. Beam segments start at 120, four values
    * each (start x, start y, end x, end y) for at most 30 segments. The branch stack starts at
    * 240 as cell pairs for at most 10 branches.
    */
   /**
    * Shared int scratch: packed cell coordinates, path data left by floodFill, or the per-column
    * and per-row picture counts of the grid game.
    */
   /**
    * Also per game: line segments from index 120, piece pixel positions as x/y pairs, or a list
    * of floating numbers headed by a count in element 0.
    */
   private static final int[] pathBuffer;
   private static int pathCount;
   private static int pathStart;
   private static int pathEnd;
   /**
    * Number of cells queued by floodFill; findNeighbor searches only that many.
    */
   private static int pathX;
   private static int pathY;
   private static int pathDirection;
   private static int pathStep;
   private static int pathLength;
   private static boolean pathFound;
   /**
    * Cell coordinates; they are drawn at boardX << 4, so one cell is 16 pixels.
    */
   private static int boardX;
   private static int boardY;
   /**
    * isPathComplete stops on a cell equal to boardWidth or to boardWidth + cellHeight - 1.
    */
   private static int boardWidth;
   private static int boardHeight;
   private static int cellWidth;
   private static int cellHeight;
   /**
    * Camera position in pixels with 14 fractional bits, eased each frame toward selectedRow and
    * startTime.
    */
   private static int boardColumns;
   private static int boardRows;
   private static int selectedRow;
   private static int selectedColumn;
   private static int dragRow;
   private static int dragColumn;
   /**
    * Direction code: 0 moves left (x - 1), 1 right, 2 up (y - 1), 3 down; nextDirection and
    * matchCount use the same codes.
    */
   private static int swapRow;
   private static int swapColumn;
   private static int swapTimer;
   /**
    * Piece state set in advancePipe: 0 for a bend, 1 for a straight, 2 after a type 7 cell, 3
    * after a type 8 cell, which ends the flow.
    */
   private static int comboCount;
   private static int chainCount;
   /**
    * Pixel column of the current piece, 16 per cell plus any per-type offset; movesUsed holds
    * the matching pixel row.
    */
   private static int movesLeft;
   private static int movesUsed;
   private static boolean swapping;
   private static boolean settling;
   private static int fallTimer;
   private static int matchCount;
   private static int clearedCount;
   private static int roundScore;
   private static int totalScore;
   private static int targetScore;
   private static int timeLeft;
   /**
    * Distance covered along the current segment in the units of timeLeft; the surplus carries
    * into the next segment.
    */
   private static int timeLimit;
   /**
    * Read as timeBonus << 4 >> 14, so only the low 28 bits count and the value acts as 10
    * fractional bits.
    */
   private static int timeBonus;
   private static int hintTimer;
   /**
    * Camera position with 14 fractional bits, so hintRow >> 14 is a tile column.
    */
   private static int hintRow;
   private static int hintColumn;
   private static int shakeTimer;
   /**
    * Sideways offset from the path, kept between -3 and 3; it also sets how many points an edge
    * event earns.
    */
   private static int shakeX;
   /**
    * Edge side seen in the previous frame: 0 left set, 1 right set, -1 neither.
    */
   private static int shakeY;
   private static boolean hintVisible;
   private static int cursorBlink;
   /**
    * 0 for none; 1 or 2 records which side lean was on when the camera drifted more than one tile
    * from the path.
    */
   private static int idleTimer;
   private static int idleLimit;
   private static final int[] menuIconIds;
   private static final int[] levelSpeeds;
   /**
    * Course numbers in groups of three per level, shuffled by shuffleIndices and read at level *
    * 3 + cachedIndex.
    */
   private static final int[] scoreBuffer;
   private static int cachedIndex;
   private static String cachedName;
   private static final int[] colorValues;
   private static int colorIndex;
   private static int colorTimer;
   private static int glowPhase;
   private static int glowTimer;
   /**
    * Fixed point, 14 fractional bits, added to the y of the lowest guess row so that rows scroll.
    */
   private static int pulsePhase;
   /**
    * Always set to pulseSize * 245760 together with pulseSize in clampLane.
    */
   private static int pulseTimer;
   private static int pulseSize;
   private static boolean glowing;
   private static boolean pulsing;
   /**
    * Filled with four texts when the code breaker loads its assets.
    */
   private static final String[] statusTexts;
   /**
    * levelTimeLimits, levelPieceCounts and levelNameIds are indexed by completedLevels in the rotation game: the
    * time budget, the fire-press limit for the bonus flag, and the level resource to open.
    */
   /**
    * levelTimeLimits, levelPieceCounts, levelNameIds and levelBestTimes each have 15 entries and
    * are indexed by the same level number.
    */
   private static final int[] levelTimeLimits;
   private static final int[] levelPieceCounts;
   private static final int[] levelNameIds;
   private static int gaugeBase;
   /**
    * The static block sets this to the literal 100 + 60 = 160, not from gaugeBase, so changing
    * gaugeBase later does not change the maximum.
    */
   private static final int gaugeMax;
   private static int gaugeValue;
   private static int gaugeTarget;
   private static int gaugeX;
   private static int gaugeY;
   private static int gaugeWidth;
   private static int gaugeHeight;
   private static int gaugeStep;
   private static int gaugeTimer;
   /**
    * Board numbers in groups of five per level. lastLevel walks down a group, and a negative
    * lastLevel reshuffles the groups before the next board is built.
    */
   private static final int[] levelBestTimes;
   private static int lastLevel;
   private static int unlockedLevels;
   private static int completedLevels;
   private static int playTime;
   private static int pauseTime;
   private static int resumeTime;
   private static int startTime;
   private static boolean timerRunning;
   /**
    * Time budget per picture variant, also used as that variant's score denominator.
    */
   /**
    * stageTimeLimits, stageBestScores and stageDurations each have nine entries, one per stage
    * index.
    */
   private static final int[] stageTimeLimits;
   private static int stageIndex;
   private static int stageScore;
   private static int stageTime;
   private static int stageBonus;
   private static int stageRank;
   private static int stagePieces;
   private static int stageMoves;
   private static int stageHints;
   private static int stageResets;
   private static int stageCombo;
   private static int stageStars;
   /**
    * Picture variants in groups of three per level for bonus mode, read at level * 3 +
    * selectedStage.
    */
   private static final int[] stageBestScores;
   private static int selectedStage;
   private static int stageCursor;
   private static int stageScroll;
   private static boolean stageLocked;
   private static boolean stageCleared;
   private static boolean stagePerfect;
   private static int rankIndex;
   private static int rankTimer;
   /**
    * False while the banner opens and waits; true while it closes again. isCreditsDone and
    * drawCredits both branch on it.
    */
   private static boolean rankShown;
   private static StringBuffer nameBuffer;
   private static StringBuffer entryBuffer;
   /**
    * Scratch line that readLine fills before buildLines unescapes it into a slot.
    */
   private static StringBuffer lineBuffer3;
   /**
    * Thirty decoded line slots; for the first wrappedLineCount slots, slot i holds the text whose id is
    * lineWidths[i].
    */
   private static StringBuffer[] lineBuffers;
   private static int[] lineWidths;
   private static int wrappedLineCount;
   /**
    * Text ids waiting for the next buildLines; unused entries are -1 and lineStartCount is the next
    * free index.
    */
   private static int[] lineStarts;
   private static int lineStartCount;
   private static StringBuffer wrapBuffer;
   /**
    * Start of each text line, measured from the start of the chapter text block; the index is the
    * text id.
    */
   private static int[] recordOffsets;
   private static int listASize;
   private static int listBSize;
   private static int listCSize;
   private static int entrySize;
   /**
    * Six ints per key: 0 a short read from data, 1 the value restored on reset, 2 the committed
    * value, 3 the working value that effects change, 5 the last operator applied.
    */
   /**
    * Six ints per item; saveProgress stores only offsets 2 and 1 of each.
    */
   private static int[] savedScores;
   private static String[] savedNames;
   /**
    * Number of keys in savedScores and savedNames.
    */
   private static int savedCount;
   /**
    * Computed once in the static block while all list sizes are still 0, so recordSize starts at
    * 6. Changing a list size later does not recompute it.
    */
   private static int recordSize;
   private static int slotAOffset;
   private static int slotBOffset;
   private static int slotCOffset;
   /**
    * Records of listASize shorts each: 1 to 3 are text ids, 4 a flag, and 5 a text id used
    * only when 4 is not -1; then come enter-effect ids, exit-effect ids and option entry ids, all
    * padded with -1.
    */
   private static short[] saveData;
   private static int entryStride;
   /**
    * Option entries of entryStride shorts each: 0 the target record, 1 the text id, 2
    * zero when the entry needs no check, then effect ids padded with -1.
    */
   private static short[] entryData;
   /**
    * Effects of nine ints each: 0 target key, 1 value or source, 2 upper bound for random, 3
    * mode, 5 operator, 6 limit, 7 condition, 8 the value given to jumpTarget on failure.
    */
   private static int[] entryValues;
   /**
    * True once a record offers no available option; isFinalChapter reads it.
    */
   private static boolean saveLoaded;
   private static boolean saveDirty;
   /**
    * trackIds and trackBankIds are parallel eight-entry tables, and trackCount is taken from
    * trackIds.length, so it is 8.
    */
   private static final int[] trackIds;
   private static final int[] trackBankIds;
   private static final int trackCount;
   private static final int[] stageDurations;
   /**
    * Committed key values captured by loadKeyNames, matched by name to the next chapter's keys
    * that still hold -5.
    */
   private static int[] trackOrder;
   private static String[] trackNames;
   private static int currentTrack;
   private static int queuedTrack;
   private static int currentChapter;
   private static StringBuffer summaryBuffer;
   private static StringBuffer detailBuffer;
   private static StringBuffer noteBuffer;
   private static StringBuffer[] menuLabels;
   /**
    * Entry ids of the options that passed their checks, compacted into the first menuCount
    * places.
    */
   private static int[] menuActions;
   private static int[] menuValues;
   private static int[] menuStates;
   private static int menuCount;
   /**
    * Field 8 of the last effect whose condition failed; applyRecord resets it to -1 after
    * filtering.
    */
   private static int jumpTarget;
   private static Random shuffleRandom;
   /**
    * The name is the literal "10", set in the static block.
    */
   private static String recordStoreName;
   /**
    * Buffer for the one-byte save slot; its first byte is the value readSaveSlot returns.
    */
   private static byte[] singleByte;

   static {
      new StringBuffer();
      // The static block runs after the field initializers above it, so values it sets replace any
      // earlier defaults for the same fields.
      captionBuffer = new StringBuffer();
      pendingFlag = false;
      gameState = 0;
      stateTimer = 0;
      nextState = -1;
      returnState = -1;
      forceRedraw = true;
      clearPending = true;
      fadeReset = false;
      mainMenuItems = new int[4];
      pauseMenuItems = new int[4];
      exitMenuItems = new int[4];
      optionsMenuItems = new int[4];
      fadeLevel = 0;
      bufferUsed = 0;
      itemTexts = new StringBuffer[31];
      dirtyRegions = new boolean[31];
      cellLocked = new boolean[31];
      gaugeMetrics = new int[589];
      demoMode = false;
      cheatsEnabled = false;
      // Seven connection flags, all false at start.
      cellConnected = new boolean[]{false, false, false, false, false, false, false};
      demoGameLimit = 1;
      lineBuffer2 = new StringBuffer();
      lines = new StringBuffer[10];
      lineOffsets = new int[10];
      lineCount = 0;
      firstVisibleLine = 0;
      backgroundImage = null;
      bgImageIds = new int[]{25600, 25601, 25602, 25603, 25604, 25605, 25606, 25607, 25608, 25609, 25610, 25611, 25612,
            25613, 25614, 25615, 25616, 25617, 25618, 25619, 25620, 25621, 25622};
      loadedBackgroundIndex = -1;
      backgroundDirty = true;
      leftKeyAction = -1;
      rightKeyAction = -1;
      leftLabel = null;
      rightLabel = null;
      slotFlags = new int[6];
      pieceLimit = 0;
      columnIndex = 0;
      pendingTurn = 0;
      layout = new int[8];
      defaultLayoutA = new int[15];
      defaultLayoutB = new int[15];
      altRowsPrimary = new int[15];
      altRowsSecondary = new int[15];
      exitTransitionIds = new int[15];
      activeLayout = null;
      activeLayoutB = null;
      loadedSprites = null;
      colorFadeTime = 800;
      animTime = 0;
      offsetX = 0;
      offsetY = 0;
      angle = 0;
      // The first element takes colorFadeTime (800), already set two lines up; the array would get
      // 0 if the order of these lines were swapped.
      fadeColor = new short[]{colorFadeTime, 0, 255};
      targetX = 0;
      targetY = 0;
      startX = 0;
      startY = 0;
      labelRowY = -1;
      hoverItem = -1;
      descRowY = -1;
      fallbackItem = -1;
      blinkCounter2 = 0;
      ballsMoving = false;
      ballsDone = false;
      ballIndexA = new int[]{0, 0, 1, 2, 3};
      ballIndexB = new int[]{0, 1, 2, 3, 4};
      ballLabelIds = new int[]{160, 161, 162, 163, 164};
      spawnCount = 0;
      spawnDelay = 0;
      aimX = 0;
      aimY = 0;
      pointX = new short[3];
      pointY = new short[3];
      scrollPhase = -1;
      animTimer = 0;
      // Scales the height by 192/1024. For 320 this is 61440 >> 10 = 60.
      listHeight = GameScreen.screenHeight * 192 >> 10;
      // Must follow the line above, because it reads listHeight. For 320 the result is 225.
      listTop = GameScreen.screenHeight - 35 - listHeight;
      fullRedraw = false;
      menuDirty = true;
      needsTextRedraw = true;
      needsPanelRedraw = true;
      needsFullRedraw = true;
      needsBannerRedraw = false;
      gaugeState = -1;
      dialogVisible = false;
      mapSwitchPending = false;
      score = 0;
      fadeStep = 30;
      blinkState = 0;
      demoTimer = 0;
      textActive = false;
      cachedTitle = null;
      showTitle = true;
      showFrame = true;
      showButtons = true;
      showFooter = true;
      menuIndex = 0;
      lastScore = 0;
      screenMode = 0;
      gameMode = 2;
      bonusStarted = false;
      bonusActive = false;
      bonusPoints = 0;
      bonusMask = 0;
      highlightColor = new short[]{150, 0, 220, 255};
      panelColor = new short[]{80, 40, 281, 255};
      tickerOffset = 0;
      tickerWidth = 0;
      tickerX = 0;
      tickerY = 0;
      tickerPause = 0;
      tickerStep = 0;
      tickerText = new StringBuffer();
      itemIds = new int[20];
      itemCounts = new byte[40];
      itemFlags = new boolean[20];
      itemIcons = new byte[20];
      selectedItem = -1;
      itemScroll = 0;
      itemColor = new short[]{100, 0, 0, 0};
      loadProgress = 0;
      loadStep = 0;
      loadTotal = 0;
      loadPhase = 0;
      canScrollBack = false;
      pressedKey = -1;
      bufferSizes = new int[]{80, 512};
      recordOffset = 0;
      stateChanged = false;
      saveFailed = false;
      messageBuffer = new StringBuffer(64);
      messageTimer = 0;
      statLabelIds = new int[]{57, 65, 48, 69, 53, 61, 57, 69, 161, 57};
      statIconIds = new int[]{109, 103, 96, 99, 105, 107, 109, 101, 167, 109};
      statFocusIconIds = new int[]{110, 177, 97, 100, 106, 108, 110, 102, 165, 110};
      categoryEnabled = new boolean[]{true, true, true, true, true, true};
      categoryCounts = new byte[10];
      bonusAwarded = false;
      bonusShown = false;
      visibleRows = 5;
      animationStarted = false;
      random = new Random();
      mapData = new byte[512];
      pathBuffer = new int[260];
      pathCount = 0;
      pathStart = 0;
      pathEnd = 0;
      menuIconIds = new int[]{14343, 14344, 14345, 14346, 14347, 14348, 14349, 14350, 14351};
      levelSpeeds = new int[]{100, 115, 130};
      scoreBuffer = new int[9];
      cachedIndex = -1;
      cachedName = null;
      colorValues = new int[]{14835522, 5011444, 11956148, 16112319, 13872706, 785293};
      statusTexts = new String[4];
      levelTimeLimits = new int[]{30000, 30000, 20000, 30000, 30000, 50000, 40000, 40000, 40000, 40000, 60000, 50000, 60000,
            60000, 60000};
      levelPieceCounts = new int[]{14, 17, 14, 9, 14, 32, 16, 18, 25, 16, 18, 24, 29, 6, 24};
      levelNameIds = new int[]{19457, 19458, 19459, 19466, 19467, 19460, 19461, 19462, 19468, 19469, 19463, 19464, 19465,
            19470, 19471};
      gaugeBase = 100;
      // Fixed at 160 here, independent of gaugeBase, which is set to 100 just above.
      gaugeMax = 100 + 60;
      levelBestTimes = new int[15];
      lastLevel = -1;
      stageTimeLimits = new int[]{120000, 120000, 120000, 160000, 160000, 160000, 240000, 240000, 240000};
      stageBestScores = new int[9];
      selectedStage = -1;
      stageLocked = false;
      entryBuffer = new StringBuffer();
      lineBuffer3 = new StringBuffer();
      lineBuffers = new StringBuffer[30];
      lineWidths = new int[30];
      wrappedLineCount = 0;
      lineStarts = new int[30];
      lineStartCount = 0;
      wrapBuffer = new StringBuffer();
      listASize = 0;
      listBSize = 0;
      listCSize = 0;
      entrySize = 0;
      // With every list size still 0, this gives 6: the fixed 6 plus three zero-length lists.
      recordSize = 6 + listBSize + listCSize + listASize;
      slotAOffset = 6;
      // The inner assignment sets slotBOffset to 6 + listBSize first, then slotCOffset adds
      // listCSize to it. With the sizes at 0, both are 6.
      slotCOffset = (slotBOffset = 6 + listBSize) + listCSize;
      // With entrySize 0, each entry takes 3 slots.
      entryStride = 3 + entrySize;
      trackIds = new int[]{4096, 4097, 4098, 4099, 4100, 4101, 4102, 4103};
      trackBankIds = new int[]{5120, 6144, 7168, 8192, 9216, 10240, 11264, 12288};
      // Derived from the id table, so adding a track id raises the count on its own. trackBankIds
      // still needs an entry at the same index.
      trackCount = trackIds.length;
      stageDurations = new int[]{15, 15, 45, 12, 50, 25, 40, 42, 5};
      queuedTrack = -1;
      currentChapter = -1;
      summaryBuffer = new StringBuffer();
      detailBuffer = new StringBuffer();
      noteBuffer = new StringBuffer();
      menuLabels = new StringBuffer[10];
      menuCount = 0;
      jumpTarget = -1;
      shuffleRandom = new Random();
      recordStoreName = "10";
      singleByte = new byte[1];
   }

   // Switches to the requested text bank if needed (99 keeps the current one) and returns the text
   private static String getText(int bank, int textId) {
      // Bank 99 never loads anything and never changes currentTextBank, so it reads from whichever
      // bank was loaded last. For example, with currentTextBank -1, getText(1, 157) sets it to 1,
      // loads 1025 and returns text 157; a second getText(1, ...) skips loading.
      if(bank != currentTextBank && bank != 99) {
         // The bank number is recorded before the switch, so a bank other than 0 or 1 is
         // remembered as current even though the default branch loads nothing.
         currentTextBank = bank;
         switch(bank) {
          case 0:
             configureCanvas();
             break;
          case 1:
             GameScreen.instance.loadStrings(1025);
             break;
          default:
             break;
         }
      }
      // The text always comes from the resource manager's loaded bank. The bank argument only
      // decides whether that bank is replaced first.
      return GameScreen.instance.getString(textId);
   }

   /**
    * Clears the shared title buffer, then appends an optional prefix and a title text, all from
    * bank 1. Indexes 14 and 21 always use prefix 159 and title 156. When gameMode is 0, indexes 5
    * and 6 use prefix 159 and title 157. Every other index uses prefix 158 and
    * titleTextIds[index], so it must be 0 to 21. The prefix is left out whenever currentScreen is
    * 14. Example: index 3, gameMode 2, currentScreen 0 gives text 158 followed by text 138.
    */
   private static StringBuffer buildTitle(int index) {
      // Clearing first stops the new title from being appended to the one left from the last call.
      titleBuffer.setLength(0);
      if(index != 14 && index != 21) {
         if(gameMode == 0 && (index == 5 || index == 6)) {
            // On screen 14 only the title text itself is written, with no prefix.
            if(currentScreen != 14) {
               titleBuffer.append(getText(1, 159));
            }
            titleBuffer.append(getText(1, 157));
         } else {
            if(currentScreen != 14) {
               titleBuffer.append(getText(1, 158));
            }
            titleBuffer.append(getText(1, titleTextIds[index]));
         }
      } else {
         if(currentScreen != 14) {
            titleBuffer.append(getText(1, 159));
         }
         titleBuffer.append(getText(1, 156));
      }
      return titleBuffer;
   }

   // Texts are grouped per chapter; skip the groups of the earlier chapters
   private static String getHintText(int index) {
      // Sums the group sizes of the chapters before currentChapter. A currentChapter of 0 or -1
      // gives offset 0. Example: chapter 2 gives 2 + 2 = 4, and index 1 then reads hintTextIds[5],
      // which is 49. The index must stay within the chapter's own group, or it reads the next
      // chapter's text.
      int offset = 0;
      // currentChapter above 8 would read past the eight group sizes.
      for(int chapter = 0; chapter < currentChapter; chapter++) {
         offset += hintGroupSizes[chapter];
      }
      return getText(1, hintTextIds[offset + index]);
   }

   private static String getStoryText(int index) {
      // The same chapter offset as the hint lookup, but with the story groups. Example: chapter 4
      // gives 2 + 2 + 2 + 3 = 9, and index 0 reads storyTextIds[9], which is 68.
      int offset = 0;
      for(int chapter = 0; chapter < currentChapter; chapter++) {
         offset += storyGroupSizes[chapter];
      }
      return getText(1, storyTextIds[offset + index]);
   }

   private static String getClueText(int index) {
      // The text is looked up twice, once for the console line and once for the return value. The
      // second lookup loads nothing, because bank 1 is already current after the first.
      System.out.println(new StringBuffer().append("CLUE ID: ").append(index).append(" ").append(getText(1, clueTextIds[index])).toString());
      return getText(1, clueTextIds[index]);
   }

   private static String getTileText(int index) {
      // Bank 1 is requested, so a first call can load it. The index must be 0 to 34.
      return getText(1, tileTextIds[index]);
   }

   static boolean isClueState() {
      // True for exactly five states, 48 to 52 inclusive, and false for everything else, including
      // the initial state 0.
      if(gameState >= 48 && gameState <= 52) {
         return true;
      }
      return false;
   }

   private static void drawImage(int textItemIndex, Graphics graphics, int x, int y, int anchor) {
      // Forwards with -1 as the last argument, so callers that need no value there can use this
      // shorter form.
      drawItemClipped(textItemIndex, graphics, x, y, anchor, -1);
   }

    /*
     * Draws wrapped text items that appear one character at a time, line by line, with a random letter
     * trailing the visible text. It also draws scroll bars, and scrolls text that overflows its box
     * sideways or up and down as a marquee. Items are added in order through addTextBlockWrapped and
     * setupItem, which wrap the text and fill the item's metrics. Each frame, updateItem advances the
     * reveal from GameEngine.tickStep and a drawItem method paints what changed. All state is static
     * and shared: per-item texts and flags, plus a flat metrics array indexed by item*19. Measuring
     * and drawing routines load the item's glyph slot on the canvas first and reset the glyphs with
     * setGlyphs afterwards.
     */
  /**
   * Draws a single-line item. When the box width (slot 17) is less than the line width (slot 5),
   * the text is clipped to a one-line strip and, once locked, slides back and forth. Otherwise it
   * is drawn normally. A slot of -1 means the item's own glyph slot.
   */
  private static void drawItemClipped(int cellIndex, Graphics graphics, int x, int y, int alignment, int slot) {
    int metricsBase = cellIndex * 19;
    int savedX = graphics.getClipX();
    int savedY = graphics.getClipY();
    int savedWidth = graphics.getClipWidth();
    int savedHeight = graphics.getClipHeight();
    if (gaugeMetrics[metricsBase + 17] < gaugeMetrics[metricsBase + 5]) {
      // Bit 0 of alignment centres the box on x, so the clip starts half the box width to the
      // left.
      if ((alignment & 1) != 0) {
        x -= gaugeMetrics[metricsBase + 17] >> 1;
      }

      graphics.clipRect(x, y + 4, gaugeMetrics[metricsBase + 17], GameScreen.instance.getLineHeight());
      if (cellLocked[cellIndex]) {
        // Slot 15 is a pause timer: the offset only moves once it passes 1000, and it is zeroed at
        // each end, so the text rests at both ends.
        gaugeMetrics[metricsBase + 15] += GameScreen.elapsedTicks;
        if (gaugeMetrics[metricsBase + 15] > 1000) {
          if (gaugeMetrics[metricsBase + 14] > 0) {
            // Slot 13 is a 16.16 fixed-point offset; adding tickStep<<10 moves tickStep/64 pixels,
            // so tickStep 32 moves half a pixel.
            gaugeMetrics[metricsBase + 13] += GameScreen.elapsedTicks << 10;
          } else {
            gaugeMetrics[metricsBase + 13] -= GameScreen.elapsedTicks << 10;
          }

          // The direction reverses at either end. Below 0 the offset clamps to 0 and direction
          // becomes +1; past the overflow it clamps and direction becomes -1. A 160 px line in a
          // 100 px box gives a maximum of 60<<16.
          if (gaugeMetrics[metricsBase + 13] < 0) {
            gaugeMetrics[metricsBase + 14] = 1;
            gaugeMetrics[metricsBase + 13] = 0;
            gaugeMetrics[metricsBase + 15] = 0;
          } else {
            int maxVal = gaugeMetrics[metricsBase + 5] - gaugeMetrics[metricsBase + 17] << 16;
            if (gaugeMetrics[metricsBase + 13] > maxVal) {
              gaugeMetrics[metricsBase + 14] = -1;
              gaugeMetrics[metricsBase + 13] = maxVal;
              gaugeMetrics[metricsBase + 15] = 0;
            }
          }
        }

        ImageSprite[] oldGlyphs = GameScreen.instance.getGlyphs();
        if (slot == -1) {
          GameScreen.instance.setGlyphs(GameScreen.sprites[gaugeMetrics[metricsBase + 16]]);
        } else {
          GameScreen.instance.setGlyphs(GameScreen.sprites[slot]);
        }

        // The offset is brought back to whole pixels with >>16 and subtracted, so the text moves
        // left; alignment 4 draws from the clipped left edge.
        drawMultiline(graphics, itemTexts[cellIndex], x - (gaugeMetrics[metricsBase + 13] >> 16), y, 4);
        GameScreen.instance.setGlyphs(oldGlyphs);
        // Stays dirty so the marquee is repainted every frame.
        dirtyRegions[cellIndex] = true;
      } else {
        // Still revealing: draw normally, left-aligned from the shifted x, inside the one-line
        // clip.
        drawItemWithFlag(cellIndex, graphics, x, y, 4, true, slot);
      }

      // Restore the caller's clip, since clipRect only narrows it.
      graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    } else {
      drawItemWithFlag(cellIndex, graphics, x, y, alignment, true, slot);
    }

  }

  /**
   * Draws a multi-line item. Once locked, the whole text scrolls up and down through a window of
   * slot 18 lines; unlocked items draw as usual.
   */
  private static void drawItemLayout(int itemIndex, Graphics graphics, int x, int y, int alignment, boolean flag) {
    int slot = -1;
    boolean dirty = true;
    int baseOffset = itemIndex * 19;
    ImageSprite[] glyphs = GameScreen.instance.getGlyphs();
    GameScreen.instance.setGlyphs(GameScreen.sprites[gaugeMetrics[baseOffset + 16]]);
    if (cellLocked[itemIndex]) {
      // When slot 18 is 0, it takes the window size, the window is widened to the total line count
      // and scrollToEnd reveals everything. syncItemLength later copies slot 18 back into slot 9.
      if (gaugeMetrics[baseOffset + 18] == 0) {
        gaugeMetrics[baseOffset + 18] = gaugeMetrics[baseOffset + 9];
        gaugeMetrics[baseOffset + 9] = gaugeMetrics[baseOffset + 11];
        scrollToEnd(itemIndex);
      }

      int savedX = graphics.getClipX();
      int savedY = graphics.getClipY();
      int savedWidth = graphics.getClipWidth();
      int savedHeight = graphics.getClipHeight();
      if (gaugeMetrics[baseOffset + 15] > 1000) {
        if (gaugeMetrics[baseOffset + 14] > 0) {
          gaugeMetrics[baseOffset + 13] += GameScreen.elapsedTicks << 10;
        } else {
          gaugeMetrics[baseOffset + 13] -= GameScreen.elapsedTicks << 10;
        }

        if (gaugeMetrics[baseOffset + 13] < 0) {
          gaugeMetrics[baseOffset + 14] = 1;
          gaugeMetrics[baseOffset + 13] = 0;
          gaugeMetrics[baseOffset + 15] = 0;
        } else {
          // The limit is the overflow in pixels: 5 total lines, 2 shown and 12 px lines give
          // (5-2)*12 = 36 px, stored as 36<<16.
          int maxOffset = (gaugeMetrics[baseOffset + 11] - gaugeMetrics[baseOffset + 18]) * GameScreen.instance.getLineHeight() << 16;
          if (gaugeMetrics[baseOffset + 13] > maxOffset) {
            gaugeMetrics[baseOffset + 14] = -1;
            gaugeMetrics[baseOffset + 13] = maxOffset;
            gaugeMetrics[baseOffset + 15] = 0;
          }
        }
      }

      // Clip to slot 18 lines plus 4 pixels across the full 176-pixel width, then draw the text
      // shifted up by the whole-pixel offset.
      graphics.clipRect(0, y, 176, gaugeMetrics[baseOffset + 18] * GameScreen.instance.getLineHeight() + 4);
      drawMultiline(graphics, itemTexts[itemIndex], x, y - (gaugeMetrics[baseOffset + 13] >> 16), alignment);
      // The pause timer grows after drawing, so the frame after a reversal draws at the clamped
      // end.
      gaugeMetrics[baseOffset + 15] += GameScreen.elapsedTicks;
      graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    } else {
      drawItemWithFlag(itemIndex, graphics, x, y, alignment, dirty, slot);
    }

    // While the text has more lines than the window shows, the item stays dirty so the scroll
    // keeps repainting.
    if (gaugeMetrics[baseOffset + 18] < gaugeMetrics[baseOffset + 11]) {
      dirtyRegions[itemIndex] = true;
    }

    GameScreen.instance.setGlyphs(glyphs);
  }

  /**
   * Resets all 30 item records; bufferUsed is left as it is.
   */
  private static void updateScrollAll() {
    for(int i = 0; i < 30; ++i) {
      resetItem(i);
    }

  }

  /**
   * Clears an item completely: unlocks it, zeroes all 19 metrics (slot, width and line counts
   * included) and empties its text.
   */
  private static void resetItem(int itemIndex) {
    int baseIndex = itemIndex * 19;
    cellLocked[itemIndex] = false;

    for(int i = 0; i < 19; ++i) {
      gaugeMetrics[baseIndex + i] = 0;
    }

    itemTexts[itemIndex].setLength(0);
  }

  /**
   * Restarts an item's reveal from its first line. It keeps the speed, window and total line
   * counts, glyph slot, box width and slot 18. Scroll position, progress and marquee state go back
   * to 0, with direction +1.
   */
  private static void clearItem(int itemIndex) {
    int baseOffset = itemIndex * 19;
    // Must run before the loop: if drawItemLayout widened slot 9 on a locked item, this puts the
    // saved window size back before the reveal restarts.
    syncItemLength(itemIndex);

    int i;
    for(i = 0; i < 19; ++i) {
      if (i != 11 && i != 9 && i != 6 && i != 16 && i != 17 && i != 18) {
        gaugeMetrics[baseOffset + i] = 0;
      }
    }

    gaugeMetrics[baseOffset + 14] = 1;
    cellLocked[itemIndex] = false;
    measureVisibleLine(itemIndex);
  }

  /**
   * Undoes drawItemLayout's swap: for a locked item with a saved window size in slot 18, slot 9
   * gets that size back.
   */
  private static void syncItemLength(int itemIndex) {
    int baseOffset = itemIndex * 19;
    if (gaugeMetrics[baseOffset + 18] != 0 && cellLocked[itemIndex]) {
      gaugeMetrics[baseOffset + 9] = gaugeMetrics[baseOffset + 18];
    }

  }

  /**
   * Adds the text as a new item 176 pixels wide and two lines tall, with speed 15 and glyph slot
   * 0, and returns its index.
   */
  private static int layoutText(String text) {
    titleBuffer.setLength(0);
    titleBuffer.append(text);
    return addTextBlockWrapped(titleBuffer, 176, GameScreen.instance.getLineHeight() << 1, 0, 15, false);
  }

  /**
   * Adds an item at the default speed of 15 tick units per character.
   */
  private static int addTextBlock(StringBuffer text, int width, int height, int fontSlot) {
    return addTextBlockAligned(text, width, height, fontSlot, 15);
  }

  private static int addTextBlockAligned(StringBuffer text, int width, int height, int fontSlot, int speed) {
    return addTextBlockWrapped(text, width, height, fontSlot, speed, false);
  }

  /**
   * Fills the next free item, returns its index and advances bufferUsed. The fontSlot argument
   * lands in setupItem's slot parameter, so it selects the item's glyph slot.
   */
  private static int addTextBlockWrapped(StringBuffer text, int width, int height, int fontSlot, int speed, boolean singleLine) {
    setupItem(bufferUsed, text, width, height, speed, fontSlot, singleLine);
    return bufferUsed++;
  }

  /**
   * Wraps the text into lines and sets up the reveal. The window holds height/lineHeight lines,
   * capped at the wrapped total: height 50 with 12 px lines gives 4, cut to 3 if the text wraps to
   * 3 lines. With singleLine set, the text counts as one line and the window is one line.
   */
  private static void setupItem(int itemIndex, StringBuffer text, int width, int height, int speed, int slot, boolean singleLine) {
    int baseIndex = itemIndex * 19;
    ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
    GameScreen.instance.setGlyphs(GameScreen.sprites[slot]);
    int lineCount = height / GameScreen.instance.getLineHeight();
    // resetItem must come first: it zeroes all metrics and empties the text before the new text is
    // copied in.
    resetItem(itemIndex);
    copyBuffer(itemTexts[itemIndex], text);
    if (singleLine) {
      gaugeMetrics[baseIndex + 14] = 1;
      gaugeMetrics[baseIndex + 13] = 0;
      gaugeMetrics[baseIndex + 15] = 0;
      gaugeMetrics[baseIndex + 11] = 1;
      GameScreen.instance.getLineHeight();
      lineCount = 1;
    } else {
      gaugeMetrics[baseIndex + 11] = GameScreen.wrapText(itemTexts[itemIndex], width);
    }

    if (lineCount > gaugeMetrics[baseIndex + 11]) {
      lineCount = gaugeMetrics[baseIndex + 11];
    }

    gaugeMetrics[baseIndex + 9] = lineCount;
    gaugeMetrics[baseIndex + 6] = speed;
    gaugeMetrics[baseIndex + 14] = 1;
    gaugeMetrics[baseIndex + 16] = slot;
    // The box is 4 pixels wider than the wrap width.
    gaugeMetrics[baseIndex + 17] = width + 4;
    gaugeMetrics[baseIndex + 18] = lineCount;
    measureVisibleLine(itemIndex);
    GameScreen.instance.setGlyphs(savedGlyphs);
  }

  /**
   * Returns the window height in pixels: slot 18 lines times the line height of the item's own
   * glyph slot.
   */
  private static int getItemHeight(int itemIndex) {
    int baseIndex = itemIndex * 19;
    ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
    GameScreen.instance.setGlyphs(GameScreen.sprites[gaugeMetrics[baseIndex + 16]]);
    int visibleLines = gaugeMetrics[baseIndex + 18];
    int windowHeight = visibleLines * GameScreen.instance.getLineHeight();
    GameScreen.instance.setGlyphs(savedGlyphs);
    return windowHeight;
  }

  /**
   * Finds the line whose index is in slot 4. It records the line's start index (slot 12), its
   * character count including a trailing newline (slot 3) and its pixel width without the newline
   * (slot 5). Text ab, newline, cd, newline, with slot 4 = 1, gives start 3, count 3 and the width
   * of cd.
   */
  private static void measureVisibleLine(int itemIndex) {
    int baseIndex = itemIndex * 19;
    ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
    GameScreen.instance.setGlyphs(GameScreen.sprites[gaugeMetrics[baseIndex + 16]]);
    gaugeMetrics[baseIndex + 3] = 0;
    int lineNumber = 0;
    gaugeMetrics[baseIndex + 12] = 0;
    int firstVisibleChar = -1;
    gaugeMetrics[baseIndex + 5] = 0;

    for(int i = 0; i < itemTexts[itemIndex].length(); ++i) {
      // Characters count only while on the wanted line; the first one seen there gives the start
      // index.
      if (lineNumber == gaugeMetrics[baseIndex + 4]) {
        if (firstVisibleChar == -1) {
          firstVisibleChar = i;
          gaugeMetrics[baseIndex + 12] = firstVisibleChar;
        }

        ++gaugeMetrics[baseIndex + 3];
        if (itemTexts[itemIndex].charAt(i) != '\n') {
          gaugeMetrics[baseIndex + 5] += GameScreen.instance.measureChar(itemTexts[itemIndex].charAt(i));
        }
      }

      if (itemTexts[itemIndex].charAt(i) == '\n') {
        ++lineNumber;
      }

      // Stop after the wanted line's newline; if the text has fewer lines, all three slots stay 0.
      if (lineNumber > gaugeMetrics[baseIndex + 4]) {
        break;
      }
    }

    GameScreen.instance.setGlyphs(savedGlyphs);
  }

  private static void updateAllItems() {
    for(int i = 0; i < bufferUsed; ++i) {
      updateItem(i);
    }

  }

  /**
   * Advances the reveal of an unlocked item by one frame. Slot 0 collects elapsed ticks. Slot 2,
   * the characters due on the current line, is slot 0 divided by the speed, capped at the line
   * length: speed 15 and 45 ticks give 3 characters.
   */
  private static void updateItem(int cellIndex) {
    if (!cellLocked[cellIndex]) {
      int baseOffset = cellIndex * 19;
      ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
      GameScreen.instance.setGlyphs(GameScreen.sprites[gaugeMetrics[baseOffset + 16]]);
      // A line is done only when all its characters are due and drawItemText has drawn them, so
      // slot 1 has caught up with slot 2.
      if (gaugeMetrics[baseOffset + 2] >= gaugeMetrics[baseOffset + 3] && gaugeMetrics[baseOffset + 1] == gaugeMetrics[baseOffset + 2]) {
        if (gaugeMetrics[baseOffset + 4] >= gaugeMetrics[baseOffset + 10] + gaugeMetrics[baseOffset + 9] - 1) {
          cellLocked[cellIndex] = true;
          GameScreen.instance.setGlyphs(savedGlyphs);
          return;
        }

        ++gaugeMetrics[baseOffset + 4];
        measureVisibleLine(cellIndex);
        gaugeMetrics[baseOffset] = 0;
        gaugeMetrics[baseOffset + 2] = 0;
        gaugeMetrics[baseOffset + 1] = 0;
        gaugeMetrics[baseOffset + 7] = 0;
      }

      // Texts under 4 characters are shown in full at once.
      if (itemTexts[cellIndex].length() < 4) {
        gaugeMetrics[baseOffset + 2] = itemTexts[cellIndex].length();
        GameScreen.instance.setGlyphs(savedGlyphs);
      } else {
        int targetVisibleChars = gaugeMetrics[baseOffset] / gaugeMetrics[baseOffset + 6];
        gaugeMetrics[baseOffset + 2] = targetVisibleChars;
        if (gaugeMetrics[baseOffset + 2] >= gaugeMetrics[baseOffset + 3]) {
          gaugeMetrics[baseOffset + 2] = gaugeMetrics[baseOffset + 3];
        }

        // Ticks are added after the target is computed, so the first call for a new line reveals
        // nothing.
        gaugeMetrics[baseOffset] += GameScreen.elapsedTicks;
        GameScreen.instance.setGlyphs(savedGlyphs);
      }
    }
  }

  /**
   * Returns the horizontal space the scroll bar takes, or 0 when all lines fit in the window.
   */
  private static int getScrollOffset(int cellIndex) {
    int baseIndex = cellIndex * 19;
    return gaugeMetrics[baseIndex + 11] != gaugeMetrics[baseIndex + 9] ? getScrollbarWidth() : 0;
  }

  /**
   * Width of the first scroll bar glyph plus 4 pixels of margin.
   */
  private static int getScrollbarWidth() {
    return GameScreen.frameSlots[1][0].width + 4;
  }

  /**
   * Draws the item's scroll bar from its total lines, window size and scroll position; nothing is
   * drawn when all lines fit.
   */
  private static void drawItemAt(int cellIndex, Graphics graphics, int x, int y, int height) {
    int baseIndex = cellIndex * 19;
    drawScrollBar(graphics, x, y, height, gaugeMetrics[baseIndex + 11], gaugeMetrics[baseIndex + 9], gaugeMetrics[baseIndex + 10]);
  }

  private static void drawScrollBar(Graphics graphics, int x, int y, int height, int totalLines, int visibleLines, int scrollPos) {
    drawScrollBarFull(graphics, x, y, height, totalLines, visibleLines, scrollPos, false);
  }

  /**
   * Draws arrow glyphs at the top and bottom of a bar placed left of x, then a track and a slider
   * sized in 16.16 fixed point, where each line takes trackHeight/totalLines pixels. A track of 80
   * with 10 lines, 4 visible and scroll 3 gives a slider top of trackY+25 and a height of 33 in
   * style 0.
   */
  private static void drawScrollBarFull(Graphics graphics, int x, int y, int height, int totalLines, int visibleLines, int scrollPos, boolean alwaysDraw) {
    if (totalLines != visibleLines || alwaysDraw) {
      ImageSprite[] glyphs = GameScreen.frameSlots[1];
      int barX = x - glyphs[0].getWidthFor(0);
      if (!scrollUpVisible) {
        drawSprite(graphics, glyphs[0], barX, y, 0, 16);
      } else {
        drawSprite(graphics, glyphs[1], barX, y, 0, 16);
      }

      if (!scrollDownVisible) {
        drawSprite(graphics, glyphs[0], barX, y + height, 1, 32);
      } else {
        drawSprite(graphics, glyphs[1], barX, y + height, 1, 32);
      }

      if (gameMode == 0) {
        // The track spans between the arrows, overlapping each by one pixel: height minus two
        // arrow heights plus 2.
        int trackHeight = height - ((glyphs[0].getHeightFor(0) << 1) - 2);
        int trackY = y + (glyphs[0].getHeightFor(0) - 1);
        graphics.setColor(11184810);
        drawVLine(graphics, barX, trackY, trackY + trackHeight);
        graphics.setColor(6908265);
        drawVLine(graphics, barX + 1, trackY, trackY + trackHeight);
        graphics.setColor(3947580);
        graphics.drawRect(barX + 2, trackY, glyphs[0].getWidthFor(0) - 5, trackHeight - 1);
        graphics.setColor(5789784);
        graphics.fillRect(barX + 3, trackY + 1, glyphs[0].getWidthFor(0) - 6, trackHeight - 2);
        graphics.setColor(6908265);
        drawVLine(graphics, barX + 11, trackY, trackY + trackHeight);
        graphics.setColor(11184810);
        drawVLine(graphics, barX + 12, trackY, trackY + trackHeight);
        int sliderStep = (trackHeight << 16) / totalLines;
        int sliderY = trackY + (sliderStep * scrollPos >> 16) + 1;
        int sliderHeight = (visibleLines * sliderStep >> 16) + 1;
        int minSliderPx = GameScreen.frameSlots[1][9].getHeightFor(0) << 1;
        // Cut the slider so it never runs past the bottom of the track.
        if (sliderY + sliderHeight > trackY + trackHeight) {
          sliderHeight = trackY + trackHeight - sliderY;
        }

        boolean sliderEnabled = true;
        // A slider shorter than two end-cap glyphs is drawn as a plain block with no caps.
        if (sliderHeight < minSliderPx) {
          sliderEnabled = false;
        }

        if (!sliderEnabled) {
          graphics.setColor(14737632);
          graphics.fillRect(barX + 3, sliderY, 7, sliderHeight - 1);
        } else {
          graphics.setColor(16777215);
          graphics.fillRect(barX + 3, sliderY, 7, sliderHeight - 1);
          graphics.setColor(11776947);
          graphics.drawRect(barX + 4, sliderY + 1, 4, sliderHeight - 4);
          graphics.setColor(14737632);
          graphics.fillRect(barX + 5, sliderY + 2, 2, sliderHeight - 6);
          drawSprite(graphics, GameScreen.frameSlots[1][9], barX + 3, sliderY, 0, 0);
          drawSprite(graphics, GameScreen.frameSlots[1][9], barX + 3, sliderY + sliderHeight - GameScreen.frameSlots[1][9].getHeightFor(1) - 1, 1, 0);
        }
      } else {
        int trackHeight = height - ((glyphs[0].getHeightFor(0) << 1) - 2);
        int trackY = y + (glyphs[0].getHeightFor(0) - 1);
        graphics.setColor(2562315);
        graphics.fillRect(barX, trackY, glyphs[0].getWidthFor(0), trackHeight);
        int sliderStep = (trackHeight << 16) / totalLines;
        int sliderY = trackY + (sliderStep * scrollPos >> 16) + 1;
        // This style has no +1, so its slider is one pixel shorter than style 0 for the same
        // numbers.
        int sliderHeight = visibleLines * sliderStep >> 16;
        if (sliderY + sliderHeight > trackY + trackHeight) {
          sliderHeight = trackY + trackHeight - sliderY;
        }

        graphics.setColor(11820803);
        graphics.fillRect(barX, sliderY, glyphs[0].getWidthFor(0), sliderHeight - 1);
      }

    }
  }

  /**
   * Sets the dirty flag as given, then draws.
   */
  private static void drawItemWithFlag(int cellIndex, Graphics graphics, int x, int y, int alignment, boolean dirty, int slot) {
    dirtyRegions[cellIndex] = dirty;
    drawItemText(cellIndex, graphics, x, y, alignment, slot);
  }

  /**
   * Always repaints the whole item with its own glyph slot.
   */
  private static void drawItemIfDirty(int cellIndex, Graphics graphics, int x, int y, int alignment, boolean flag) {
    dirtyRegions[cellIndex] = true;
    drawItemText(cellIndex, graphics, x, y, alignment, -1);
  }

  /**
   * Draws with the item's own glyph slot and its current dirty flag.
   */
  private static void drawItemDefault(int cellIndex, Graphics graphics, int x, int y, int alignment) {
    drawItemText(cellIndex, graphics, x, y, alignment, -1);
  }

  /**
   * Paints an item. When dirty, it paints every fully revealed line in the window; otherwise only
   * the line just finished. It then adds the characters revealed since the last call at the pen
   * offset in slot 7, on the current line's row. Clean locked items are skipped, and the dirty
   * flag is cleared at the end.
   */
  private static void drawItemText(int cellIndex, Graphics graphics, int x, int y, int alignment, int slot) {
    if (forceRedraw) {
      dirtyRegions[cellIndex] = true;
    }

    if (!cellLocked[cellIndex] || dirtyRegions[cellIndex]) {
      ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
      int savedX = graphics.getClipX();
      int savedY = graphics.getClipY();
      int savedWidth = graphics.getClipWidth();
      int savedHeight = graphics.getClipHeight();
      int baseIndex = cellIndex * 19;
      int slotId = slot;
      if (slot < 0) {
        slotId = gaugeMetrics[baseIndex + 16];
      }

      GameScreen.instance.setGlyphs(GameScreen.sprites[slotId]);
      int lineHeight = GameScreen.instance.getLineHeight();
      // Window height in pixels: visible lines times line height, plus 3.
      int clipHeight = gaugeMetrics[baseIndex + 9] * lineHeight + 4 - 1;
      int clipLeft = x;
      // For centred items the clip starts half the box width left of x. If the current line is
      // wider than the box, drawing switches to left alignment (4) from that edge.
      if ((alignment & 1) != 0) {
        clipLeft = x - (gaugeMetrics[baseIndex + 17] >> 1);
        if (gaugeMetrics[baseIndex + 17] < gaugeMetrics[baseIndex + 5]) {
          x = clipLeft;
          alignment = 4;
        }
      }

      graphics.clipRect(clipLeft, y, gaugeMetrics[baseIndex + 17], clipHeight);
      lineBuffer2.setLength(0);
      int alignX = x;
      int alignY = y;
      int lineCount = 0;
      int lineWidth = 0;
      StringBuffer text;
      // Short texts skip the per-line pass and are drawn whole, only when dirty, shifted up by the
      // scroll position.
      if ((text = itemTexts[cellIndex]).length() < 4) {
        if (dirtyRegions[cellIndex]) {
          if (alignment == 1) {
            x -= gaugeMetrics[baseIndex + 5] >> 1;
          }

          drawMultiline(graphics, text, x, y - gaugeMetrics[baseIndex + 10] * lineHeight, 0);
        }
      } else {
        int innerX = graphics.getClipX();
        int innerY = graphics.getClipY();
        int innerWidth = graphics.getClipWidth();
        int innerHeight = graphics.getClipHeight();
        // Once scrolled, narrow the clip to exactly the window rows, starting 3 pixels below y.
        if (gaugeMetrics[baseIndex + 10] > 0) {
          graphics.clipRect(0, y + 4 - 1, 176, gaugeMetrics[baseIndex + 9] * lineHeight);
        }

        // Walk up to the characters of the current line already drawn; each newline ends a line.
        int lastVisibleChar = gaugeMetrics[baseIndex + 12] + gaugeMetrics[baseIndex + 1];

        for(int i = 0; i < lastVisibleChar; ++i) {
          char currentChar = text.charAt(i);
          lineBuffer2.append(currentChar);
          if (currentChar == '\n') {
            int lineShiftLeft = 0;
            if (alignment == 1) {
              lineShiftLeft = lineWidth >> 1;
            }

            int yPos;
            // A finished line is painted only if its scrolled position lies inside the window and
            // either the item is dirty or it is the line just before the reveal line, so clean
            // frames repaint only that one.
            if ((yPos = y - gaugeMetrics[baseIndex + 10] * lineHeight) >= alignY && yPos + lineHeight <= alignY + clipHeight && (dirtyRegions[cellIndex] || lineCount >= gaugeMetrics[baseIndex + 4] - 1)) {
              drawMultiline(graphics, lineBuffer2, alignX - lineShiftLeft, yPos, 0);
            }

            y += lineHeight;
            lineWidth = 0;
            ++lineCount;
            lineBuffer2.setLength(0);
          } else {
            lineWidth += GameScreen.instance.measureChar(currentChar);
          }
        }

        // After the loop the buffer holds the drawn part of the current line; it is repainted when
        // the walk ended on that line.
        if (lineCount == gaugeMetrics[baseIndex + 4] && lineBuffer2.length() != 0) {
          if (alignment == 1) {
            x -= gaugeMetrics[baseIndex + 5] >> 1;
          }

          drawMultiline(graphics, lineBuffer2, x, y - gaugeMetrics[baseIndex + 10] * lineHeight, 0);
        }

        lineBuffer2.setLength(0);
        graphics.setClip(innerX, innerY, innerWidth, innerHeight);
      }

      // New characters start at the line's left edge, or half the line width left of x when
      // centred, plus the pen offset in slot 7.
      int drawX = alignX;
      if (alignment == 1) {
        drawX = alignX - (gaugeMetrics[baseIndex + 5] >> 1);
      }


      int charOffset;
      // Append the characters that are due (slot 2) but not yet drawn (slot 1), advancing slot 1
      // so updateItem can tell when the line is finished.
      for(charOffset = gaugeMetrics[baseIndex + 1]; charOffset < gaugeMetrics[baseIndex + 2]; ++charOffset) {
        ++gaugeMetrics[baseIndex + 1];
        lineBuffer2.append(text.charAt(gaugeMetrics[baseIndex + 12] + charOffset));
      }

      // The width is taken before any random letter is added, so the pen advances only by real
      // characters.
      int revealedWidth = GameScreen.instance.measureText(lineBuffer2);
      // while the line is still being revealed, a random letter trails the visible text
      if (lineBuffer2.length() > 0 && charOffset < gaugeMetrics[baseIndex + 3] - 1 && lineBuffer2.charAt(lineBuffer2.length() - 1) != '\n' && lineBuffer2.charAt(lineBuffer2.length() - 1) != '.') {
        // The trailing letter comes from the uppercase range when the glyph slot allows it,
        // otherwise from the lowercase range.
        if (GameScreen.isAllowedId(slotId)) {
          lineBuffer2.append((char)randomRange(65, 90));
        } else {
          lineBuffer2.append((char)randomRange(97, 122));
        }
      }

      // The row is the reveal line minus the scroll position, counted in line heights below the
      // item top.
      drawMultiline(graphics, lineBuffer2, drawX + gaugeMetrics[baseIndex + 7], alignY + (gaugeMetrics[baseIndex + 4] - gaugeMetrics[baseIndex + 10]) * GameScreen.instance.getLineHeight(), 0);
      gaugeMetrics[baseIndex + 7] += revealedWidth;
      graphics.setClip(savedX, savedY, savedWidth, savedHeight);
      GameScreen.instance.setGlyphs(savedGlyphs);
      dirtyRegions[cellIndex] = false;
    }
  }

  /**
   * Same dirty rule as drawItemText, without drawing.
   */
  private static boolean needsRedraw(int cellIndex) {
    if (forceRedraw) {
      dirtyRegions[cellIndex] = true;
    }

    return !cellLocked[cellIndex] || dirtyRegions[cellIndex];
  }

  /**
   * Narrows the clip to the item's box. When the item is clean, it narrows further to the reveal
   * row, two line heights plus 4 tall, which is all an incremental draw paints.
   */
  private static void clipToItem(Graphics graphics, int cellIndex, int x, int y, int alignment) {
    int baseIndex = cellIndex * 19;
    int width = gaugeMetrics[baseIndex + 17];
    int slot = gaugeMetrics[baseIndex + 16];
    ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
    GameScreen.instance.setGlyphs(GameScreen.sprites[slot]);
    int lineHeight = GameScreen.instance.getLineHeight();
    int clipHeight = gaugeMetrics[baseIndex + 9] * lineHeight + 4 - 1;
    if ((alignment & 1) != 0) {
      x -= gaugeMetrics[baseIndex + 17] >> 1;
    }

    graphics.clipRect(x, y, width, clipHeight);
    if (!dirtyRegions[cellIndex]) {
      graphics.clipRect(x, y + (gaugeMetrics[baseIndex + 4] - gaugeMetrics[baseIndex + 10]) * lineHeight, width, (lineHeight << 1) + 4);
    }

    GameScreen.instance.setGlyphs(savedGlyphs);
  }

  /**
   * Records arrow-key state for the scroll bar and applies a scroll: scrollDown moves the window down one
   * line and scrollUp moves it up one. Scrolling down makes the new bottom line type out again.
   */
  private static void updateScrollState(int cellIndex, boolean scrollUp, boolean scrollDown) {
    scrollUpVisible = scrollDownVisible = false;
    if (GameScreen.instance.isPressed((byte) 6) || GameScreen.instance.isPressed((byte) 24)) {
      scrollDownVisible = true;
    }

    if (GameScreen.instance.isPressed((byte) 1) || GameScreen.instance.isPressed((byte) 18)) {
      scrollUpVisible = true;
    }

    int baseIndex = cellIndex * 19;
    if (scrollDown) {
      // Only when lines remain below the window: the reveal line becomes the new bottom row, is
      // re-measured and has its progress reset.
      if (gaugeMetrics[baseIndex + 10] + gaugeMetrics[baseIndex + 9] < gaugeMetrics[baseIndex + 11]) {
        ++gaugeMetrics[baseIndex + 10];
        dirtyRegions[cellIndex] = true;
        gaugeMetrics[baseIndex + 4] = gaugeMetrics[baseIndex + 10] + gaugeMetrics[baseIndex + 9] - 1;
        measureVisibleLine(cellIndex);
        gaugeMetrics[baseIndex] = 0;
        gaugeMetrics[baseIndex + 2] = 0;
        gaugeMetrics[baseIndex + 1] = 0;
        gaugeMetrics[baseIndex + 7] = 0;
        cellLocked[cellIndex] = false;
      } else {
        // Already at the bottom: finish revealing every line at once.
        scrollToEnd(cellIndex);
      }
    }

    if (scrollUp && gaugeMetrics[baseIndex + 10] > 0) {
      --gaugeMetrics[baseIndex + 10];
      dirtyRegions[cellIndex] = true;
    }

    // Any scroll repaints the whole window and unlocks the item.
    if (scrollUp || scrollDown) {
      dirtyRegions[cellIndex] = true;
      cellLocked[cellIndex] = false;
    }

  }

  /**
   * Jumps the reveal to the last window row, marking each line it passes as fully due. It then
   * sets a large tick total so updateItem reveals the final line in full. The item is left dirty
   * and unlocked, so the next draw repaints everything and updateItem can lock it.
   */
  private static void scrollToEnd(int cellIndex) {
    int baseIndex = cellIndex * 19;

    while(gaugeMetrics[baseIndex + 4] < gaugeMetrics[baseIndex + 10] + gaugeMetrics[baseIndex + 9] - 1) {
      ++gaugeMetrics[baseIndex + 4];
      measureVisibleLine(cellIndex);
      gaugeMetrics[baseIndex] = 0;
      gaugeMetrics[baseIndex + 2] = gaugeMetrics[baseIndex + 3];
      gaugeMetrics[baseIndex + 1] = 0;
      gaugeMetrics[baseIndex + 7] = 0;
    }

    gaugeMetrics[baseIndex] = 16777215;
    updateItem(cellIndex);
    dirtyRegions[cellIndex] = true;
    cellLocked[cellIndex] = false;
  }


    /*
     * Drives the end-of-round clue screen. loadRound compares every tracked entry's value before and
     * after a round record is applied, and turns each change into a tagged text line; it also reloads
     * the background, the character image and the hint when their entries change. Text lives in a pool
     * of reusable StringBuffers in lines, with a parallel tag array, and is filled through clearLines
     * and addLine. Soft-key choices are picked by setChoices, which caches the last pair, and are
     * painted by drawChoices as text or as sprites depending on gameMode. drawScroll animates the
     * panel open or closed from a time accumulator, and all state is static and shared between these
     * calls.
     */
    // Ecran des indices : messages de fin de manche, libelles des touches programmables,
    // panneau anime et tableau des meilleurs scores.

    /**
     * Allocates fresh text buffers so that no earlier text carries over. It then releases sprite
     * set 1, the shared sprites and barImage before asking for garbage collection; the try only
     * absorbs an exception thrown by System.gc.
     */
    private static void resetBuffers() {
        titleBuffer = new StringBuffer();
        bannerBuffer = new StringBuffer();
        bodyText = new StringBuffer();
        messageBuffer = new StringBuffer();
        startScrollEffect();
        GameScreen.frameSlots[1] = null;
        GameScreen.resetQueue();
        barImage = null;
        try {
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts the footer marquee from its first position.
     */
    private static void startScrollEffect() {
        tickerOffset = 0;
        tickerPause = 0;
    }

    /**
     * Rebuilds the screen's resources after resetBuffers has freed them: sprite set 13, the
     * character image and the background glyph set. It then picks the screen number from
     * gameMode and currentChapter.
     */
    private static void showMenu() {
        resetBuffers();
        GameScreen.frameSlots[13] = GameScreen.loadSprites(24581);
        // A character without a background gets background 15 written into the "bg" entry, so
        // later reads of that entry agree with currentScreen.
        if (charId != -1) {
            if (currentScreen == -1) {
                setStringByName("bg", 2, 15);
                currentScreen = 15;
            }
            loadBackground(charId);
        }
        if (currentScreen != -1) {
            // previousScreen records which set is loaded, so loadRound calls selectBackground only
            // when the index actually changes.
            previousScreen = currentScreen;
            GameScreen.enqueueSprite(glyphCodes[currentScreen], 3);
        } else {
            previousScreen = -2;
        }
        // Mode 1 loads a five-sprite range into set 6 and refreshes the hint; the screen choice
        // below depends on mode 0 versus any other mode.
        if (gameMode == 1) {
            GameScreen.frameSlots[6] = GameScreen.loadAnimation(24578, 24576, 5);
            updateHint();
        }
        if (gameMode == 0) {
            GameScreen.enqueueSprite(24586, 1);
            // In mode 0, currentChapter 2 gets screen 5 plus an extra sprite set in slot 14; every
            // other currentChapter uses screen 2.
            if (currentChapter == 2) {
                GameScreen.setScene(5);
                GameScreen.enqueueSprite(24577, 14);
            } else {
                GameScreen.setScene(2);
            }
        } else {
            GameScreen.enqueueSprite(24585, 1);
            GameScreen.setScene(1);
        }
    }

    private static void clearLines() {
        // The buffers are allocated once, keyed on lines[0] being null. After that the same
        // buffers are emptied with setLength(0), so repeated rounds do not allocate.
        if (lines[0] == null) {
            for (int i = 0; i < 10; i++) {
                lines[i] = new StringBuffer();
            }
        }
        for (int i = 0; i < lines.length; i++) {
            lines[i].setLength(0);
        }
        for (int i = 0; i < lineOffsets.length; i++) {
            lineOffsets[i] = 0;
        }
        lineCount = 0;
        firstVisibleLine = 0;
    }

    /**
     * Hands buffer and the next pooled line to copyBuffer, then stores lineTag as that line's tag.
     * The tags used are 3 and 4 for record kinds 2 and 3, 1 for a "$" gain, 2 for item 10 and 0
     * otherwise.
     */
    private static void addLine(StringBuffer buffer, int lineTag) {
        lineOffsets[lineCount] = lineTag;
        copyBuffer(lines[lineCount], buffer);
        lineCount++;
    }

    /**
     * Applies a round's outcome and builds its messages. The "game", "map", "heart_rate", "bg" and
     * "char1" entries are first cleared to -1, so afterwards only the entries the record sets
     * again are non-negative. Field 2 of every entry is snapshotted, the record is applied, and
     * every entry whose field 2 moved gets a line chosen by its rule key.
     */
    private static void loadRound(int answerIndex) {
        resetFlags();
        // Starts at 851 each round; only a kind-2 record with changes resets it to 0 further down.
        bonusTimer = 851;
        // Values from before the round, compared later to tell whether the character or the hint
        // changed and whether the previous background was 14.
        int bgBefore = getStringPriority("bg", 2);
        int charBefore = getStringPriority("char1", 2);
        int heartBefore = getStringPriority("heart_rate", 2);
        setStringByName("game", 2, -1);
        setStringByName("map", 2, -1);
        setStringByName("heart_rate", 2, -1);
        currentLevel = -1;
        setStringByName("bg", 2, -1);
        setStringByName("char1", 2, -1);
        // valeurs avant la manche, pour annoncer ce qui a change
        int[] oldCounts = new int[savedCount];
        for (int i = 0; i < savedCount; i++) {
            oldCounts[i] = getStringField(i, 2);
        }
        // Reset here, so any value other than -1 afterwards can only come from the calls made
        // below.
        jumpTarget = -1;
        // When the entry is available, field 3 of every entry becomes its field 2 before the
        // record from menuActions[answerIndex] is applied; otherwise the pending target is pushed and
        // lines are built.
        if (checkAvailable(answerIndex)) {
            for (int i = 0; i < savedCount; i++) {
                setStringField(i, 2, getStringField(i, 3));
            }
            applyRecord(queuedTrack = getEntryField(menuActions[answerIndex], 0));
        } else {
            pushPending(jumpTarget);
            buildLines();
        }
        if (jumpTarget != -1) {
        }
        bodyText.setLength(0);
        clearLines();
        int changed = 0;
        int kind;
        // Field 4 of the record selects the opening line's tag, and field 5 its text. Kind 2 gives
        // tag 3 and sets stateTimer to 70, kind 3 gives tag 4, and any other value except -1 gives
        // tag 0.
        if ((kind = getRecordField(queuedTrack, 4)) != -1) {
            if (kind == 2) {
                addLine(getLineBuffer(getRecordField(queuedTrack, 5)), 3);
                stateTimer = 70;
            } else if (kind == 3) {
                addLine(getLineBuffer(getRecordField(queuedTrack, 5)), 4);
            } else {
                addLine(getLineBuffer(getRecordField(queuedTrack, 5)), 0);
            }
            changed = 1;
        }
        // Only entries whose field 2 changed and whose key is non-empty report. Keys starting with
        // i, q or c must be at least two characters long, since charAt(1) is read.
        for (int j = 0; j < savedCount; j++) {
            int newValue = getStringField(j, 2);
            if (oldCounts[j] != newValue && savedNames[j].length() != 0) {
                if (savedNames[j].equals("$")) {
                    // Reports only when field 5 is 1 or 2. For example, 10 to 15 gives text 25
                    // with "5...", then text 27 with 15, tagged 1. The reverse, 15 to 10, uses
                    // text 26 with "5..." and tag 0.
                    if (getStringField(j, 5) == 1 || getStringField(j, 5) == 2) {
                        changed = 1;
                        bodyText.setLength(0);
                        int diff;
                        // diff is never zero here, because entries that stayed equal were skipped
                        // above.
                        if ((diff = newValue - oldCounts[j]) > 0) {
                            bodyText.append(getText(1, 25));
                            bodyText.append(newValue - oldCounts[j]);
                            bodyText.append("...");
                        } else {
                            bodyText.append(getText(1, 26));
                            bodyText.append(oldCounts[j] - newValue);
                            bodyText.append("...");
                        }
                        bodyText.append('\n');
                        bodyText.append(getText(1, 27));
                        bodyText.append(newValue);
                        if (diff > 0) {
                            addLine(bodyText, 1);
                        } else {
                            StringBuffer target;
                            addLine(target = bodyText, 0);
                        }
                    }
                }
                if (savedNames[j].equals("score")) {
                    changed = 1;
                    bodyText.setLength(0);
                    // Gains of 400 or more use text 36, smaller gains use text 37 and losses use
                    // text 38; for example, 100 to 550 is +450 and picks text 36. The shown total
                    // adds scoreBonus to the new value.
                    if (newValue - oldCounts[j] > 0) {
                        if (newValue - oldCounts[j] >= 400) {
                            GameScreen.appendFormatted(bodyText, getText(1, 36), newValue - oldCounts[j]);
                        } else {
                            GameScreen.appendFormatted(bodyText, getText(1, 37), newValue - oldCounts[j]);
                        }
                    } else {
                        GameScreen.appendFormatted(bodyText, getText(1, 38), newValue - oldCounts[j]);
                    }
                    bodyText.append("\n");
                    bodyText.append(getText(1, 39));
                    bodyText.append(newValue + scoreBonus);
                    bodyText.append("\n");
                    addLine(bodyText, 0);
                }
                // cles "iN" / "iNN" : objet obtenu
                char itemDigit;
                // An "i" followed by one or two digits gives the index, so "i12" becomes 1 * 10 +
                // 2 = 12. Only an increase to a positive value reports. Index 10 adds a line with
                // no text and tag 2 instead of the upper-cased name.
                if (savedNames[j].charAt(0) == 'i' && (itemDigit = savedNames[j].charAt(1)) <= '9' && itemDigit >= '0') {
                    changed = 1;
                    int itemNumber = savedNames[j].charAt(1) - 48;
                    if (savedNames[j].length() > 2) {
                        itemNumber = itemNumber * 10 + (savedNames[j].charAt(2) - 48);
                    }
                    bodyText.setLength(0);
                    if (oldCounts[j] < newValue && newValue > 0) {
                        bodyText.append(getText(1, 28));
                        bodyText.append(getTileText(itemNumber).toUpperCase());
                        if (itemNumber != 10) {
                            addLine(bodyText, 0);
                        } else {
                            addLine(null, 2);
                        }
                    }
                }
                char questDigit;
                // Every changed "q" key adds a line. The line carries text 29 and sets saveLoaded
                // and saveDirty only when field 2 has reached 3; otherwise the line is empty.
                if (savedNames[j].charAt(0) == 'q' && (questDigit = savedNames[j].charAt(1)) <= '9' && questDigit >= '0') {
                    changed = 1;
                    savedNames[j].charAt(1);
                    bodyText.setLength(0);
                    if (getStringField(j, 2) == 3) {
                        saveLoaded = true;
                        saveDirty = true;
                        bodyText.setLength(0);
                        bodyText.append(getText(1, 29));
                    }
                    addLine(bodyText, 0);
                }
                char clueDigit;
                if (savedNames[j].charAt(0) == 'c' && (clueDigit = savedNames[j].charAt(1)) <= '9' && clueDigit >= '0') {
                    if (changed == 0) {
                        changed = 1;
                    }
                    // The digit is 1-based, so "c3" asks getClueText for clue 2.
                    int clueNumber = savedNames[j].charAt(1) - 48 - 1;
                    bodyText.setLength(0);
                    GameScreen.appendFormatted(bodyText, getText(1, 173), getClueText(clueNumber));
                    addLine(bodyText, 0);
                }
            }
        }
        // Read after the record was applied; because "game" was cleared at the start, this is -1
        // unless a call in between set it again.
        int nextGame = getStringPriority("game", 2);
        int gameDiff = getStringPriority("game_diff", 2);
        // A jump target discards every collected line and shows only the text for that target.
        if (jumpTarget != -1) {
            bodyText.setLength(0);
            bodyText.append(getLineBuffer(jumpTarget));
            clearLines();
            addLine(bodyText, 0);
            stateTimer = -52;
        } else {
            // Without a jump, lastScore counts the round, the panels are rebuilt for the new
            // record, and the cached ids are refreshed from whatever the record wrote into their
            // entries.
            lastScore++;
            menuIndex = 0;
            startLevel();
            currentScreen = getStringPriority("bg", 2);
            charId = getStringPriority("char1", 2);
            heartIndex = getStringPriority("heart_rate", 2);
            // A map entry restores saved state; without one, sprite sets 10 and 11 are released.
            if ((currentLevel = getStringPriority("map", 2)) != -1) {
                loadLevel();
            } else {
                GameScreen.frameSlots[11] = null;
                GameScreen.frameSlots[10] = null;
            }
            if (charId != -1) {
                // The header item is set up only when the record removed the background and the
                // previous background was 14.
                if (currentScreen == -1 && bgBefore == 14) {
                    setupItem(fadeStep, buildTitle(charId), 96, 43, 15, 2, false);
                }
                if (currentScreen == -1) {
                    setStringByName("bg", 2, 15);
                    currentScreen = 15;
                }
                // The character image is reloaded and the aim reset only when "char1" changed
                // during this round.
                if (charBefore != charId) {
                    loadBackground(charId);
                    resetAim();
                }
            }
            // No reload happens when the background is unchanged or absent (-1).
            if (currentScreen != previousScreen && currentScreen != -1) {
                selectBackground(currentScreen);
            }
            if (heartIndex != heartBefore) {
                updateHint();
            }
            // When any line was added, stateTimer becomes 70 for a kind-2 record and -52
            // otherwise, including the case where kind is -1.
            if (changed != 0) {
                if (kind == 2) {
                    bonusTimer = 0;
                    stateTimer = 70;
                } else {
                    stateTimer = -52;
                }
            }
        }
        // A non-negative "game" entry starts the next round at once, with start value 100 and the
        // "game_diff" entry as the slot.
        if (nextGame >= 0) {
            startRound(nextGame, 100, gameDiff, false);
        }
    }

    private static void loadBackground(int index) {
        // The image index is a character id, so backgroundImage comes from bgImageIds[index] rather
        // than from glyphCodes.
        bonusMask = 65535;
        backgroundImage = ResourceLoader.loadImage(bgImageIds[index]);
        needsBannerRedraw = true;
    }

    private static void selectBackground(int backgroundIndex) {
        // Menu and banner are marked dirty because the glyph set in slot 3 is about to change;
        // recording previousScreen stops loadRound from reloading the same set.
        menuDirty = true;
        needsBannerRedraw = true;
        previousScreen = backgroundIndex;
        GameScreen.frameSlots[3] = GameScreen.loadSprites(glyphCodes[backgroundIndex]);
    }

    /**
     * Sprites, items and layout are reset first, so enterScreen starts from empty. A new round
     * starts the counters at 1 and switches to gameMode 1, while a resumed round uses startValue
     * and places the tile at slot + 1. For example, loadRound passes 100 with isNew false, so
     * stateTimer, gameState and nextState all become 100; state 1, where a new round ends, goes
     * on to nextState.
     */
    private static void startRound(int level, int startValue, int slot, boolean isNew) {
        GameScreen.resetQueue();
        bufferUsed = 0;
        updateScrollAll();
        loadProgress = 0;
        initSimpleMenu();
        menuIndex = 0;
        if (isNew) {
            stateTimer = 1;
        } else {
            stateTimer = startValue;
        }
        gameState = stateTimer;
        nextState = startValue;
        GameScreen.gameState = 1;
        enterScreen(level, slot, isNew, false);
        if (isNew) {
            gameMode = 1;
        } else {
            placeTile(level, slot + 1, false);
        }
        // -1 matches no left case, so the left key stays blank and the right key gets record 1.
        setChoices(-1, 1);
        GameScreen.resetKeys();
    }

    private static void setSpeedForDifficulty() {
        // currentChapter values share tracks in pairs: 0 and 1 give 7, 2 and 4 give 8, 3 and 6 give 9,
        // 5 and 7 give 10, and anything else stops the track with -1. For example, currentChapter 6
        // selects track 9.
        if (currentChapter == 0 || currentChapter == 1) {
            GameScreen.instance.playSound(7);
        } else if (currentChapter == 2 || currentChapter == 4) {
            GameScreen.instance.playSound(8);
        } else if (currentChapter == 3 || currentChapter == 6) {
            GameScreen.instance.playSound(9);
        } else if (currentChapter == 5 || currentChapter == 7) {
            GameScreen.instance.playSound(10);
        } else {
            GameScreen.instance.playSound(-1);
        }
    }

    private static void configureCanvas() {
        GameScreen.instance.loadStrings(1024);
    }

    static void endRound() {
        // Values are saved before they are overwritten: pendingRecord keeps gameState from before
        // both counters become -80, and lastSelection keeps the mode from before gameMode drops to 0.
        // loadProgress grows by itemScroll on every call, so repeated exits add up.
        selectionTop = bufferUsed;
        selectionBottom = GameScreen.currentSoundId;
        GameScreen.instance.playSound(-1);
        pendingRecord = gameState;
        gameState = -80;
        stateTimer = -80;
        saveMenu(exitTransitionIds);
        loadProgress += itemScroll;
        lastSelection = GameScreen.gameState;
        GameScreen.gameState = 0;
        GameScreen.resetKeys();
        forceRedraw = true;
    }

    private static void resetGame() {
        // Returns to the exit menu with no line selected, and the counters restart at 1 as they
        // would for a new round.
        GameScreen.gameState = 0;
        GameScreen.clearArray(exitMenuItems);
        nextState = -1;
        clearState();
        resetBuffers();
        stateTimer = 1;
        gameState = 1;
    }

    private static void setChoices(int leftAction, int rightAction) {
        // Calling again with the same pair does nothing, so clearPending is raised only on a real
        // change. Text labels exist only in gameMode 0; other modes leave them null, and
        // drawChoices picks sprites from the same codes. A code without a case leaves that side
        // blank.
        if (leftAction == leftKeyAction && rightKeyAction == rightAction) return;
        clearPending = true;
        leftKeyAction = leftAction;
        rightKeyAction = rightAction;
        leftLabel = null;
        rightLabel = null;
        if (gameMode == 0) {
            switch (leftKeyAction) {
                case 0:
                    leftLabel = getText(0, 32);
                    break;
                case 4:
                    leftLabel = getText(99, 9);
                    break;
                case 6:
                    leftLabel = getText(99, 17);
                    break;
                case 7:
                    leftLabel = getText(99, 12);
                    break;
            }
            switch (rightKeyAction) {
                case 1:
                    rightLabel = getText(99, 8);
                    break;
                case 2:
                    rightLabel = getText(99, 11);
                    break;
                case 3:
                    rightLabel = getText(99, 13);
                    break;
                case 8:
                    rightLabel = getText(99, 18);
                    break;
            }
            // if reversed swap both
            if (AppSettings.softkeyReverse) {
                String tmp = leftLabel;
                leftLabel = rightLabel;
                rightLabel = tmp;
            }
        }
    }

    /**
     * A held key is drawn one pixel lower (screenHeight - 3 instead of - 4) and, for text, in
     * style 1 instead of 2. The x values 4 and 172 leave a 4-pixel margin on the 176-wide layout,
     * and anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawChoices(Graphics graphics) {
        ImageSprite leftSprite = null;
        ImageSprite rightSprite = null;
        if (gameMode == 0) {
            if (AppSettings.softkeyReverse) {
                boolean tmpHeld = textWrapped;
                textWrapped = textComplete;
                textComplete = tmpHeld;
            }
            if (leftLabel != null) {
                if (textWrapped) {
                    GameScreen.instance.setGlyphs(GameScreen.sprites[1]);
                    drawAnchoredString(graphics, leftLabel, 4, GameScreen.screenHeight - 3, 36);
                } else {
                    GameScreen.instance.setGlyphs(GameScreen.sprites[2]);
                    drawAnchoredString(graphics, leftLabel, 4, GameScreen.screenHeight - 4, 36);
                }
            }
            if (rightLabel != null) {
                if (textComplete) {
                    GameScreen.instance.setGlyphs(GameScreen.sprites[1]);
                    drawAnchoredString(graphics, rightLabel, 172, GameScreen.screenHeight - 3, 40);
                } else {
                    GameScreen.instance.setGlyphs(GameScreen.sprites[2]);
                    drawAnchoredString(graphics, rightLabel, 172, GameScreen.screenHeight - 4, 40);
                }
            }
        } else {
            // Mode 1 takes sprites from set 1 and the other modes from set 0. In both, each key's
            // normal frame is followed by its held frame at the next index, for example 5/6 or
            // 15/16.
            if (gameMode == 1) {
                switch (leftKeyAction) {
                    case 0:
                        if (textWrapped) {
                            leftSprite = GameScreen.frameSlots[1][6];
                        } else {
                            leftSprite = GameScreen.frameSlots[1][5];
                        }
                        break;
                    case 4:
                    case 6:
                        if (textWrapped) {
                            leftSprite = GameScreen.frameSlots[1][14];
                        } else {
                            leftSprite = GameScreen.frameSlots[1][13];
                        }
                        break;
                }
                switch (rightKeyAction) {
                    case 1:
                        if (textComplete) {
                            rightSprite = GameScreen.frameSlots[1][8];
                        } else {
                            rightSprite = GameScreen.frameSlots[1][7];
                        }
                        break;
                    case 2:
                    case 8:
                        if (textComplete) {
                            rightSprite = GameScreen.frameSlots[1][16];
                        } else {
                            rightSprite = GameScreen.frameSlots[1][15];
                        }
                        break;
                }
            } else {
                switch (leftKeyAction) {
                    case 0:
                    case 4:
                        if (textWrapped) {
                            leftSprite = GameScreen.frameSlots[0][1];
                        } else {
                            leftSprite = GameScreen.frameSlots[0][0];
                        }
                        break;
                }
                switch (rightKeyAction) {
                    case 2:
                        if (textComplete) {
                            rightSprite = GameScreen.frameSlots[0][5];
                        } else {
                            rightSprite = GameScreen.frameSlots[0][4];
                        }
                        break;
                    case 3:
                        if (textComplete) {
                            rightSprite = GameScreen.frameSlots[0][3];
                        } else {
                            rightSprite = GameScreen.frameSlots[0][2];
                        }
                        break;
                }
            }
            // if reversed swap both
            if (AppSettings.softkeyReverse) {
                ImageSprite swap = leftSprite;
                leftSprite = rightSprite;
                rightSprite = swap;
            }
            // Sprites use the same held offset and the same anchors as the text labels.
            if (leftSprite != null) {
                if (textWrapped) {
                    drawSprite(graphics, leftSprite, 4, GameScreen.screenHeight - 3, 0, 36);
                } else {
                    drawSprite(graphics, leftSprite, 4, GameScreen.screenHeight - 4, 0, 36);
                }
            }
            if (rightSprite != null) {
                if (textComplete) {
                    drawSprite(graphics, rightSprite, 172, GameScreen.screenHeight - 3, 0, 40);
                } else {
                    drawSprite(graphics, rightSprite, 172, GameScreen.screenHeight - 4, 0, 40);
                }
            }
        }
    }

    // Quatre coins clignotants autour d'un rectangle, selon l'ancrage donne.
    private static void drawCorners(Graphics graphics, int x, int y, int w, int h, int flags) {
        // The flag bits match Graphics HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (32), and x
        // and y are moved to the top-left corner. For example, HCENTER with w 40 shifts x left by
        // 20.
        if ((flags & 1) == 1) x -= w / 2;
        if ((flags & 2) == 2) y -= h / 2;
        if ((flags & 8) == 8) x -= w;
        if ((flags & 0x20) == 32) y -= h;
        // The cast applies first, then the shift, then the mask, so this reads bit 7 of the clock.
        // pulse therefore flips between 0 and 1 every 128 ms, and all four corners step one pixel
        // inward together.
        int pulse = (int) System.currentTimeMillis() >> 7 & 1;
        ImageSprite[] sprites = GameScreen.frameSlots[0];
        // Each corner uses its own transform value and its own Graphics anchor (TOP|LEFT 20,
        // TOP|RIGHT 24, BOTTOM|LEFT 36, BOTTOM|RIGHT 40).
        drawSprite(graphics, sprites[7], x + pulse, y + pulse, 0, 20);
        drawSprite(graphics, sprites[7], x + w - pulse, y + pulse, 2, 24);
        drawSprite(graphics, sprites[7], x + pulse, y + h - pulse, 1, 36);
        drawSprite(graphics, sprites[7], x + w - pulse, y + h - pulse, 3, 40);
    }

    private static boolean updateBest(int stage, int score) {
        int stageIndex = levelIndex(stage);
        // The comparison is strict, so equalling the stored best returns false and leaves it
        // unchanged.
        if (slotFlags[stageIndex] < score) {
            slotFlags[stageIndex] = score;
            return true;
        }
        return false;
    }

    private static void buildSummary() {
        // Records are loaded first so slotFlags is current. The body then lists text 35 formatted
        // with frameCount, followed by six label and value pairs from statLabelIds and slotFlags,
        // separated by blank lines.
        readSaveState();
        bannerBuffer.setLength(0);
        bannerBuffer.append(getText(0, 28));
        bodyText.setLength(0);
        bodyText.append(getText(0, 34));
        GameScreen.appendFormatted(bodyText, getText(0, 35), frameCount);
        bodyText.append("\n\n");
        bodyText.append(getText(0, 33));
        for (int i = 0; i < 6; i++) {
            bodyText.append("\n\n");
            bodyText.append(getText(0, statLabelIds[i]));
            bodyText.append("\n");
            bodyText.append(slotFlags[i]);
        }
        setupText(bannerBuffer, bodyText);
    }

    private static void drawPanel(Graphics graphics, int y, int height) {
        // Fills a full-width band starting at y and draws lines at both y and y + height, so the
        // band covers height + 1 rows.
        graphics.setColor(4120);
        graphics.fillRect(0, y, 176, height);
        graphics.setColor(2539455);
        drawHLine(graphics, 0, 176, y);
        drawHLine(graphics, 0, 176, y + height);
    }

    private static void showTextPage(int titleId, int headingId, int bodyTextId, int page) {
        columnIndex = page;
        int titleSlot;
        int textSlot;
        // Page 0 gets keys (6, 1), page 1 gets (6, 3) and page 2 gets (7, 3); any other page keeps
        // the previous keys.
        switch (page) {
            case 0:
                setChoices(6, 1);
                break;
            case 1:
                setChoices(6, 3);
                break;
            case 2:
                setChoices(7, 3);
                break;
        }
        GameScreen.instance.playSound(-1);
        bufferUsed = 0;
        updateScrollAll();
        titleSlot = 0;
        textSlot = 0;
        if (gameMode == 0) {
            titleSlot = 2;
            textSlot = 2;
        }
        bannerBuffer.setLength(0);
        if (page == 0) {
            // Page 0 shows the level intro titled with currentChapter + 1, so currentChapter 0 shows 1;
            // other pages use titleId, headingId and bodyTextId from group 0.
            GameScreen.appendFormatted(bannerBuffer, getText(99, 14), currentChapter + 1);
        } else {
            bannerBuffer.append(getText(0, titleId));
        }
        addTextBlockWrapped(bannerBuffer, 156, 0, titleSlot, 30, true);
        bannerBuffer.setLength(0);
        bodyText.setLength(0);
        if (page == 0) {
            // A currentChapter of 9 or more leaves both blocks empty.
            if (currentChapter < frameIds.length) {
                bannerBuffer.append(getText(1, frameIds[currentChapter]));
                bodyText.append(getText(1, flowIds[currentChapter]));
            }
        } else {
            bannerBuffer.append(getText(0, headingId));
            bodyText.append(getText(0, bodyTextId));
        }
        addTextBlockWrapped(bannerBuffer, 156, 0, textSlot, 30, true);
        // The body block is narrowed by the scrollbar width and receives footerY where the
        // headings receive 0.
        addTextBlockWrapped(bodyText, 156 - getScrollbarWidth(), footerY, textSlot, 30, false);
        forceRedraw = true;
    }

    private static boolean isFadeDone() {
        // Returns true once the curve at the current fadeLevel reaches 255; when the key was held
        // last frame, isFadedOut is called first.
        if (GameScreen.instance.wasHeldLastFrame()) {
            isFadedOut();
        }
        if (interpolate(fadeLevel, highlightColor) >= 255) {
            return true;
        }
        return false;
    }

    private static void appendLabel(String text, int secondOptionId, int firstOptionId) {
        // Places text in bodyText and opens a two-button dialog with texts 5 and 4 of group 99;
        // note that firstOptionId is passed before secondOptionId.
        bodyText.setLength(0);
        bodyText.append(text);
        drawDialog(bodyText, getText(99, 5), getText(99, 4), firstOptionId, secondOptionId, false);
    }

    private static void showMessage(StringBuffer buffer) {
        // One-button variant of the dialog: text 6, no second label, arguments 1 and 0.
        drawDialog(buffer, getText(99, 6), null, 1, 0, true);
    }

    // Ouverture ou fermeture animee du panneau ; une fois ouvert, le premier sprite derive au hasard.
    private static void drawScroll(Graphics graphics, boolean reverse) {
        // A fadeReset request sets fadeLevel to 16777215 before this frame's frameTime is added to
        // it.
        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }
        int openHeight = layout[pendingTurn << 2];
        int alpha = interpolate(fadeLevel += GameScreen.elapsedTicks, highlightColor);
        // For example, openHeight 120 at alpha 128 gives 60, and closing also gives 120 - 60 = 60. At
        // alpha 255 the height is 119, and closing leaves 1.
        int height = openHeight * alpha >> 8;
        if (reverse) {
            height = openHeight - height;
        }
        // Subtraction binds before the shift, so the panel is centred vertically: on a 208-pixel
        // screen, (208 - 120) >> 1 = 44.
        int top = GameScreen.screenHeight - height >> 1;
        if (forceRedraw || reverse || ballsReady) {
            drawPopup(graphics, top, height, true);
        }
        // The cage sprite drifts only once the panel is fully open and not closing; while opening,
        // forceRedraw is cleared after the first repaint.
        if (alpha < 255 || reverse) {
            forceRedraw = reverse;
        } else {
            // Reaching the target starts a new leg: the old target becomes the start, and the
            // curve time restarts from 0.
            if (offsetX == targetX && offsetY == targetY) {
                startX = targetX;
                startY = targetY;
                targetX = randomRange(-8, 8);
                targetY = randomRange(-8, 8);
                angle = colorFadeTime;
                fadeColor[0] = (short) angle;
                animTime = 0;
            } else {
                animTime += GameScreen.elapsedTicks;
                int deltaX = targetX - startX;
                int deltaY = targetY - startY;
                // Multiplying before dividing keeps precision. For example, start 0, target 8 and
                // curve 128 give 128 * 8 / 255 = 4.
                offsetX = startX + interpolate(animTime, fadeColor) * deltaX / 255;
                offsetY = startY + interpolate(animTime, fadeColor) * deltaY / 255;
            }
            short spriteHeight = loadedSprites[0].height;
            graphics.setColor(255);
            // Clips to the inner area of the first sprite, centred on x 88: the left edge is 88 -
            // ((w - 8) >> 1) + 5, the width w - 18 and the height h - 24. This keeps the drifting
            // sprite inside the frame, and resetClip lifts the clip again.
            graphics.clipRect(88 - (loadedSprites[0].getWidthFor(0) - 8 >> 1) + 5, top + 10 + 8 + 8, loadedSprites[0].getWidthFor(0) - 8 - 10, loadedSprites[0].getHeightFor(0) - 8 - 16);
            drawSprite(graphics, loadedSprites[0], 88 + offsetX, top + 10 + offsetY + (spriteHeight >> 1) + 4, 0, 3);
            drawSprite(graphics, loadedSprites[1], 88, top + 10 + (spriteHeight >> 1) + 4, 0, 3);
            drawSprite(graphics, loadedSprites[2], 88, top + 10 + (spriteHeight >> 1) + 4, 0, 3);
            resetClip(graphics);
            // The bar is defaultLabelY * itemScroll rows tall and ends 5 pixels above the panel
            // bottom. The popup is repainted inside that clip before the items are painted and
            // unloaded.
            int barSize = defaultLabelY * itemScroll;
            int barTop = top + height - barSize - 5;
            clipList(graphics, barTop, barSize, true);
            drawPopup(graphics, top, height, true);
            drawList(graphics, barTop, barSize, true, true, true, true);
            freeItemTexts();
            ballsReady = false;
            forceRedraw = reverse;
        }
    }

    /*
     * Drives a clue screen in two views chosen by currentLevel. With a level loaded, it reveals a red
     * aim line from one ball sprite to another and then shows a label at the target. With currentLevel
     * at -1, it paints a menu made of a banner, a scrolling content panel and a footer with left and
     * right arrows, in one of two styles chosen by gameMode. All state lives in static fields:
     * loadLevel, startLevel and prepareTurn fill the text buffers and item slots, and paint2 reads
     * them each frame. Repainting is driven by dirty flags, which forceRedraw or menuDirty promote all
     * at once, and time advances by GameEngine.frameTime per paint.
     */

    /**
     * Loads the level view for currentLevel, which must already be 0 or more because it indexes
     * the ball tables. forceRedraw makes the next paint repaint everything over the newly loaded
     * sprites.
     */
    private static void loadLevel() {
        forceRedraw = true;
        GameScreen.resetQueue();
        GameScreen.setScene(4);
        GameScreen.frameSlots[11] = GameScreen.loadSprites(17411);
        GameScreen.frameSlots[10] = GameScreen.loadAnimation(17410, 17408, 10);
        GameScreen.instance.startAnim(0, 17408, 0);
        GameScreen.instance.startAnim(1, 17408, 1);
        scrollPhase = 0;
        // Both balls share the radius taken from ball A's first frame; adding it to each sprite's
        // offset gives that ball's centre.
        ballRadius = GameScreen.frameSlots[10][ballIndexA[currentLevel]].getWidthFor(0) >> 1;
        pointX[1] = (short) (GameScreen.frameSlots[10][ballIndexA[currentLevel]].getOffsetX(0) + ballRadius);
        pointY[1] = (short) (GameScreen.frameSlots[10][ballIndexA[currentLevel]].getOffsetY(0) + ballRadius);
        pointX[2] = (short) (GameScreen.frameSlots[10][ballIndexB[currentLevel]].getOffsetX(0) + ballRadius);
        pointY[2] = (short) (GameScreen.frameSlots[10][ballIndexB[currentLevel]].getOffsetY(0) + ballRadius);
        int deltaX = pointX[2] - pointX[1];
        int deltaY = pointY[2] - pointY[1];
        // duration of the aim line animation grows with the distance between both points
        int scaledLength = (integerSqrt(deltaX * deltaX + deltaY * deltaY) >> 7) * 30;
        // The same value goes into index 0 of both tables, so x and y share one duration. A root
        // of 640 gives (640>>7)*30 = 150, and any root under 128 gives 0.
        pointX[0] = (short) scaledLength;
        pointY[0] = (short) scaledLength;
        aimX = 0;
        aimY = 0;
        aimZ = 0;
        // With aimZ at 0, both coordinates start at the first interpolated point. paint2 clips
        // the line to the box between point 1 and this point, so the line starts mostly hidden.
        aimX = interpolateLinear(0, pointX);
        aimY = interpolateLinear(aimZ, pointY);
        titleBuffer.setLength(0);
        titleBuffer.append(getText(1, ballLabelIds[currentLevel]));
        // The label's item index is kept in animTarget; paint2 draws and measures it from phase 3
        // on.
        animTarget = addTextBlockWrapped(titleBuffer, 176, GameScreen.screenHeight, 4, 30, true);
        // animTimer restarts at 0; isRoundActive compares it against 3000 once the phase is 3.
        animTimer = 0;
    }

    private static void resetState2() {
        dialogVisible = false;
        stateTimer = -58;
    }

    /**
     * Reports the round as running until the phase is exactly 3 and animTimer has reached 3000.
     * Every other phase, including values above 3, counts as active.
     */
    private static boolean isRoundActive() {
        if(scrollPhase != 3) {
            return true;
        } else if(animTimer < 3000) {
            return true;
        }
        return false;
    }

    /**
     * Puts menuLabels[menuIndex] into the footer. The first call after startLevel creates the text
     * item; later calls rewrite the gaugeState slot in place. It then scrolls the item to the end
     * and flags the footer for repaint.
     */
    private static void prepareTurn() {
        answerBuffer.setLength(0);
        answerBuffer.append(menuLabels[menuIndex]);
        GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
        screenMode = GameScreen.wrapText(answerBuffer, 118);
        if(gaugeState == -1) {
            gaugeState = addTextBlock(answerBuffer, 121, 30, 0);
        } else {
            // Reuses the slot, passing back the slot's own field 16 from its 19-int record in
            // gaugeMetrics.
            setupItem(gaugeState, answerBuffer, 121, 30, 15, gaugeMetrics[gaugeState * 19 + 16], false);
        }
        scrollToEnd(gaugeState);
        needsPanelRedraw = true;
    }

    /**
     * Starts a fresh menu round. It clears all items and the intro state, resets the marquee strip
     * to the full 176-px width at y 4, builds the content text from detailBuffer and sets up the first
     * footer label.
     */
    private static void startLevel() {
        bufferUsed = 0;
        updateScrollAll();
        resetFlags();
        GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
        copyBuffer(tickerText, noteBuffer);
        tickerX = 0;
        tickerY = 4;
        tickerWidth = 176;
        tickerOffset = 0;
        needsFullRedraw = true;
        footerBuffer.setLength(0);
        footerBuffer.append(detailBuffer);
        // The returned index is not kept. paint2 draws the content panel as item 0 and reads its
        // scroll bar from gaugeMetrics 9 to 11, and this is the first block added since
        // updateScrollAll.
        addTextBlock(footerBuffer, 146, panelTextBottom, 0);
        // Setting -1 sends prepareTurn down the addTextBlock branch, so it creates a new footer
        // item instead of rewriting a slot cleared above.
        gaugeState = -1;
        showTitle = false;
        showButtons = false;
        menuIndex = 0;
        prepareTurn();
    }

    /**
     * Reloads assets from the current state: the background for charId (setting currentScreen to 15
     * if it is unset), the level view, the chosen background and the hint.
     */
    private static void refreshScreen() {
        if(charId != -1) {
            if(currentScreen == -1) {
                setStringByName("bg", 2, 15);
                currentScreen = 15;
            }
            loadBackground(charId);
        }
        if(currentLevel >= 0) {
            loadLevel();
        }
        if(currentScreen != -1) {
            selectBackground(currentScreen);
        }
        if(heartIndex != -1) {
            updateHint();
        }
    }

    /**
     * Builds the hint from text 30 plus the level text for heartIndex and starts its animation in
     * slot 5. It does nothing outside gameMode 1 and treats an unset heartIndex as 0.
     */
    private static void updateHint() {
        if(gameMode == 1) {
            if(heartIndex == -1) {
                heartIndex = 0;
            }
            captionBuffer.setLength(0);
            captionBuffer.append(getText(1, 30));
            captionBuffer.append(getText(1, levelTextIds[heartIndex]));
            GameScreen.instance.startAnim(5, 24576, menuIndices[heartIndex]);
        }
    }

    /**
     * Per-frame paint. Dirty flags are promoted first so paintLayers sees them. It then either
     * draws the level view and returns early, or draws the menu panels, the marquee, and then the
     * intro gauge or the content and footer.
     */
    private static void paint2(Graphics graphics) {
        if(currentLevel != -1) {
            setChoices(-1, 1);
        } else {
            setChoices(4, 1);
        }
        if(forceRedraw) {
            menuDirty = true;
        }
        if(menuDirty) {
            needsFullRedraw = true;
            needsBannerRedraw = true;
            needsPanelRedraw = true;
            needsTextRedraw = true;
            clearPending = true;
        }
        if(needsFullRedraw) {
            dirtyRegions[0] = true;
        }
        // paintLayers clears menuDirty before returning, so the later menuDirty checks in this
        // method see false and only the individual region flags decide what is redrawn.
        paintLayers(graphics, 1);
        if(gameMode == 0 && currentLevel == -1) {
            if(needsBannerRedraw) {
                // Banner box at y 27, 61 px tall, filled and then outlined in the menu style.
                graphics.setColor(13684944);
                graphics.fillRect(4, 27, 168, 61);
                graphics.setColor(16711422);
                graphics.drawRect(4, 27, 168, 61);
            }
            // The content panel is cleared when item 0 is unlocked or dirty, or when a full redraw
            // is pending. Without a full redraw, the fill is clipped to item 0's area so only its
            // text region is wiped.
            if(!cellLocked[0] || dirtyRegions[0] || needsFullRedraw) {
                if(!needsFullRedraw && !menuDirty) {
                    clipToItem(graphics, 0, 8, 97, 4);
                }
                graphics.setColor(13684944);
                graphics.fillRect(4, 94, 168, panelBottom);
                graphics.setColor(16711422);
                graphics.drawRect(4, 94, 168, panelBottom);
                resetClip(graphics);
            }
            if(needsPanelRedraw) {
                graphics.setColor(13684944);
                // Footer box, 30 px tall and ending 27 px above the screen bottom; this matches
                // the space panelBottom leaves free.
                graphics.fillRect(4, GameScreen.screenHeight - 27 - 30, 168, 30);
                graphics.setColor(16711422);
                graphics.drawRect(4, GameScreen.screenHeight - 27 - 30, 168, 30);
            }
        }
        if(gameMode == 1 && currentLevel == -1) {
            if(needsBannerRedraw) {
                graphics.setColor(23127);
                drawHLine(graphics, 7, 168, 42);
                drawHLine(graphics, 7, 168, 86);
                drawVLine(graphics, 6, 43, 85);
                drawVLine(graphics, 169, 43, 85);
            }
        }
        if(currentLevel != -1) {
            // Centres the background sprite on the 176-px screen. Subtraction binds tighter than
            // the shift, so this is (176 - width) >> 1.
            int leftX = 176 - GameScreen.frameSlots[11][0].width >> 1;
            int topY = GameScreen.screenHeight - GameScreen.frameSlots[11][0].height >> 1;
            drawSprite(graphics, GameScreen.frameSlots[11][0], leftX, topY, 0, 0);
            if(scrollPhase >= 0) {
                resetClip(graphics);
                // All later positions add this sprite origin to the ball centres computed in
                // loadLevel.
                drawSprite(graphics, GameScreen.frameSlots[10][5], leftX + pointX[1], topY + pointY[1], 0, 3);
            }
            if(scrollPhase >= 1) {
                graphics.setColor(16711680);
                int lineX1 = leftX + pointX[1];
                int lineY1 = topY + pointY[1];
                int lineX2 = leftX + aimX;
                int lineY2 = topY + aimY;
                int sx = lineX2;
                int sy = lineY1;
                int ex = lineX1;
                // The line is always drawn in full from ball to ball, but the clip spans only
                // point 1 to the aim point. After the swaps ex <= sx and sy <= lineY2, and the box
                // grows by 1 px on each side. For example, a start of (10,20) and an aim of
                // (40,30) give a clip of (9,19,33,13).
                if(sx - ex < 0) {
                    int swap = ex;
                    ex = sx;
                    sx = swap;
                }
                if(lineY2 - sy < 0) {
                    int swap = sy;
                    sy = lineY2;
                    lineY2 = swap;
                }
                // reveal the line only up to the current aim point
                graphics.setClip(ex - 1, sy - 1, sx - ex + 3, lineY2 - sy + 3);
                graphics.drawLine(leftX + pointX[1], topY + pointY[1], leftX + pointX[2], topY + pointY[2]);
                resetClip(graphics);
            }
            if(scrollPhase == 2) {
                GameScreen.instance.drawAnim(graphics, GameScreen.frameSlots[10], 0, leftX + pointX[2] - ballRadius, topY + pointY[2] - ballRadius, 0);
            }
            if(scrollPhase >= 3) {
                int animX;
                // Labels for targets right of the screen centre (x 88) are shifted left by their
                // text width, so the text ends at the ball instead of running off the right edge.
                if((animX = leftX + pointX[2] - ballRadius) > 88) {
                    animX -= GameScreen.instance.measureText(itemTexts[animTarget]);
                }
                // The label sits one line height plus 5 px above the top of the ball.
                drawImage(animTarget, graphics, animX, topY + pointY[2] - 5 - ballRadius - GameScreen.instance.getLineHeight(), 4);
                GameScreen.instance.drawAnim(graphics, GameScreen.frameSlots[10], 1, leftX + pointX[2] - ballRadius, topY + pointY[2] - ballRadius, 0);
            }
            // Returning here skips the marquee and all menu panels in the level view.
            return;
        } else if(needsBannerRedraw) {
            // The flag is cleared first and set again below while the banner still animates, so
            // the banner repaints on the next frame too.
            needsBannerRedraw = false;
            if(currentScreen != -1) {
                drawSprite(graphics, GameScreen.frameSlots[3][0], 88, 43, 0, 17);
            }
            if(charId != -1) {
                // Clips to the banner's 162x43 interior, so the character image, drawn with its
                // bottom centre at (33,86), stays inside the frame.
                graphics.clipRect(7, 43, 162, 43);
                int height = backgroundImage.getHeight();
                int width = backgroundImage.getWidth();
                GameCanvas.drawImagePart(backgroundImage, 0, 0, width, height, graphics, 33 - (width >> 1), 86 - height);
                // While bonusPoints is below 100 (resetAim sets it to 0), the banner repaints
                // every frame.
                if(bonusPoints < 100) {
                    needsBannerRedraw = true;
                }
                if(needsRedraw(fadeStep)) {
                    needsBannerRedraw = true;
                }
                drawItemLayout(fadeStep, graphics, 70, 43, 0, true);
                resetClip(graphics);
            }
            GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
            drawMultiline(graphics, summaryBuffer, 88, 29, 17);
        }
        // The marquee advances except in state 52. The text starts at tickerX + tickerWidth -
        // (tickerOffset >> 10). Once its right end is at least 10 px left of tickerX, it waits
        // 1000 ms and then restarts from the right edge.
        if(gameState != 52) {
            GameScreen.instance.setGlyphs(GameScreen.sprites[2]);
            if(tickerWidth - (tickerOffset >> 10) + GameScreen.instance.measureText(tickerText) <= -10) {
                if(tickerPause < 1000) {
                    tickerPause += GameScreen.elapsedTicks;
                } else {
                    tickerPause = 0;
                    tickerOffset = 0;
                }
            } else {
                // 50 units per ms is 50/1024 px, about 49 px per second; a 40 ms frame adds 2000
                // units, just under 2 px.
                tickerOffset += 50 * GameScreen.elapsedTicks;
            }
        }
        if(tickerText.length() > 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            GameScreen.instance.setGlyphs(GameScreen.sprites[2]);
            // The clip is narrowed to one text line plus 4 px so the moving text stays inside its
            // strip; the caller's clip is restored afterwards.
            graphics.clipRect(tickerX, tickerY + 4, tickerWidth, GameScreen.instance.getLineHeight() + 4);
            drawMultiline(graphics, tickerText, tickerX + tickerWidth - (tickerOffset >> 10), tickerY, 16);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Keeping needsTextRedraw set makes paintLayers repaint the top strip under the
            // marquee on every frame while there is text.
            needsTextRedraw = true;
        } else {
            needsTextRedraw = false;
        }
        if(currentLevel == -1) {
            // The intro gauge runs when field 4 of record queuedTrack is 1 and the gauge has not
            // finished. Past 5000 ms it forces one full repaint and then stays off until
            // resetFlags.
            if(getRecordField(queuedTrack, 4) == 1 && !textActive) {
                if(demoTimer > 5000) {
                    forceRedraw = true;
                    textActive = true;
                } else {
                    // Toggles every 256 ms; the cast applies to the time value before the shift
                    // and mask.
                    blinkState = (int) System.currentTimeMillis() >> 8 & 1;
                    int alpha = interpolate(demoTimer, highlightColor);
                    // alpha is on a 0..255 scale, so 255 gives a bar of 255*40>>8 = 39 px. The
                    // text stays hidden until the curve reaches 255.
                    int barHeight = alpha * 40 >> 8;
                    if(alpha < 255) {
                        blinkState = 0;
                    }
                    // In the last 300 ms the bar shrinks: the curve is read again from 0 at
                    // demoTimer 4700. forceRedraw on each of these frames repaints the area the
                    // bar leaves.
                    if(demoTimer > 4700) {
                        barHeight = 40 - (interpolate(demoTimer - 5000 + 300, highlightColor) * 40 >> 8);
                        forceRedraw = true;
                        blinkState = 0;
                    }
                    demoTimer += GameScreen.elapsedTicks;
                    graphics.setColor(15204352);
                    // The bar is centred in the 40-px gauge; for example, a 20-px bar starts 10 px
                    // below panelCenterY.
                    graphics.fillRect(6, panelCenterY + (40 - barHeight >> 1), 164, barHeight);
                    if(blinkState == 1) {
                        int textY = panelCenterY + 20;
                        // For the first 1500 ms sprite 14[0] is shown at the gauge centre; after
                        // that the title text appears.
                        if(demoTimer < 1500) {
                            drawSprite(graphics, GameScreen.frameSlots[14][0], 88, textY, 0, 3);
                        } else {
                            GameScreen.instance.setGlyphs(GameScreen.sprites[4]);
                            // The title is looked up once per intro; resetFlags clears it so the
                            // next round looks it up again.
                            if(cachedTitle == null) {
                                cachedTitle = getText(1, 174);
                            }
                            bannerBuffer.setLength(0);
                            bannerBuffer.append(cachedTitle);
                            int titleY = textY - 13;
                            int charIndex = 0;
                            int lineHeight = GameScreen.instance.getLineHeight();
                            int lineY = titleY;
                            titleBuffer.setLength(0);
                            // Each newline-separated line is drawn centred at x 88, one line
                            // height apart, starting 13 px above the gauge centre. The last line
                            // has no trailing newline, so it is drawn after the loop.
                            for(; charIndex < bannerBuffer.length(); charIndex++) {
                                char charAt;
                                if((charAt = bannerBuffer.charAt(charIndex)) != '\n') {
                                    titleBuffer.append(charAt);
                                } else {
                                    GameScreen.instance.drawText(graphics, titleBuffer, 88, lineY, 1);
                                    lineY += lineHeight;
                                    titleBuffer.setLength(0);
                                }
                            }
                            if(titleBuffer.length() != 0) {
                                GameScreen.instance.drawText(graphics, titleBuffer, 88, lineY, 1);
                            }
                        }
                    }
                }
            } else {
                drawItemDefault(0, graphics, 8, 97, 4);
                // The scroll bar spans panelBottom - 7 px from y 98 at x 168 and uses item 0's
                // fields 9, 10 and 11 in gaugeMetrics.
                drawScrollBarFull(graphics, 168, 98, panelTextBottom + 1, gaugeMetrics[11], gaugeMetrics[9], gaugeMetrics[10], false);
                // State 52 stops the marquee and also keeps the footer label from being drawn.
                boolean cursorActive = gameState != 52;
                // buttonY is the vertical middle of the footer box (top at screenHeight - 57, 30
                // px tall); bannerY is 1 px inside the box's top edge.
                int buttonY = GameScreen.screenHeight - 27 - 15;
                int bannerY = GameScreen.screenHeight - 27 - 30 + 1;
                GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
                int leftArrowX = 8;
                int rightArrowX = 168;
                if(gameMode == 0) {
                    // In the menu style, each arrow that can scroll wiggles 1 px outward every 128
                    // ms. The other style moves both arrows 5 px inward with no motion.
                    int blink = (int) System.currentTimeMillis() >> 7 & 1;
                    if(showTitle) {
                        leftArrowX = 8 - blink;
                    }
                    if(showButtons) {
                        rightArrowX = blink + 168;
                    }
                } else {
                    leftArrowX += 5;
                    rightArrowX -= 5;
                }
                // Arrow frame 2 is idle, 3 is held, and 4 is used when that direction cannot
                // scroll.
                int leftFrame = 2;
                if(showTitle) {
                    if(showFrame) {
                        leftFrame = 3;
                    }
                } else {
                    leftFrame = 4;
                }
                drawSprite(graphics, GameScreen.frameSlots[1][leftFrame], leftArrowX, buttonY, 0, 6);
                int rightFrame = 2;
                if(showButtons) {
                    if(showFooter) {
                        rightFrame = 3;
                    }
                } else {
                    rightFrame = 4;
                }
                drawSprite(graphics, GameScreen.frameSlots[1][rightFrame], rightArrowX, buttonY, 2, 10);
                if(gameMode == 1) {
                    if(needsPanelRedraw) {
                        graphics.setColor(6424);
                        graphics.fillRect(25, buttonY - 15, 126, 30);
                    }
                    drawCorners(graphics, 88, buttonY, 130, 34, 3);
                }
                if(needsPanelRedraw) {
                    // The label position starts 5 px below buttonY. screenMode 1 ends 8 px above
                    // buttonY and screenMode 2 ends 13 px above it; other counts keep the +5.
                    buttonY += 5;
                    if(screenMode == 1) {
                        buttonY -= 13;
                    }
                    if(screenMode == 2) {
                        buttonY -= 18;
                    }
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipHeight = graphics.getClipHeight();
                    int clipWidth = graphics.getClipWidth();
                    if(cursorActive) {
                        // Labels of more than two lines are laid out from the top of the footer
                        // and leave needsPanelRedraw set, so they repaint every frame. Shorter
                        // labels clear the flag and go through drawItemIfDirty.
                        if(screenMode > 2) {
                            drawItemLayout(gaugeState, graphics, 88, bannerY, 1, true);
                        } else {
                            needsPanelRedraw = false;
                            drawItemIfDirty(gaugeState, graphics, 88, buttonY, 1, true);
                        }
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                needsFullRedraw = false;
            }
        }
        // In the second style, the hint text and the animation started by updateHint are drawn
        // every frame, and clearPending is set again each time.
        if(gameMode == 1) {
            drawMultiline(graphics, captionBuffer, 22, softKeyY, 4);
            GameScreen.instance.drawAnim(graphics, GameScreen.frameSlots[6], 5, 122, softKeyTextY, 0);
            clearPending = true;
        }
        menuDirty = false;
    }

    /**
     * Resets the score, bonus points and bonus mask for a new character and rebuilds the banner
     * header item (fadeStep) for charId. Background 14 starts with all 16 mask bits set (0xFFFF).
     */
    private static void resetAim() {
        score = 0;
        bonusPoints = 0;
        bonusMask = 0;
        if(currentScreen == 14) {
            bonusMask = '\uffff';
        }
        setupItem(fadeStep, buildTitle(charId), 96, 43, 15, 2, false);
    }

    /**
     * Restarts the intro gauge: paint2 runs it again from 0 ms and looks up the title again.
     */
    private static void resetFlags() {
        textActive = false;
        demoTimer = 0;
        cachedTitle = null;
    }

    private static void drawHLine(Graphics graphics, int startX, int endX, int y) {
        graphics.drawLine(startX, y, endX, y);
    }

    private static void drawVLine(Graphics graphics, int x, int startY, int endY) {
        graphics.drawLine(x, startY, x, endY);
    }

    /**
     * Paints the screen frame behind the panels for the current gameMode, then the choice bar.
     * forceRedraw or menuDirty promote every region flag, but forceRedraw itself is not cleared
     * here. menuDirty is always cleared, and the caller's clip is kept in the four locals for
     * restoring.
     */
    private static void paintLayers(Graphics graphics, int layer) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if(forceRedraw || menuDirty) {
            needsFullRedraw = true;
            needsBannerRedraw = true;
            needsTextRedraw = true;
            needsPanelRedraw = true;
            clearPending = true;
            menuDirty = true;
        }
        switch(gameMode) {
        case 0:
            if(menuDirty) {
                // Menu-style frame: corners from sprite 1[7] below the top strip, edges from 1[8]
                // between them, and side tiles 1[5] 80 px wide with a 16-px gray strip at x 80 to
                // 96. The right-hand pieces are placed at x 176 with other frame and anchor
                // arguments. The side height subtracts edgeY at top and bottom so both ends match.
                drawSprite(graphics, GameScreen.frameSlots[1][7], 0, GameScreen.frameSlots[1][6].getHeightFor(0), 0, 0);
                drawTiled(graphics, GameScreen.frameSlots[1][7].getWidthFor(0), GameScreen.frameSlots[1][6].getHeightFor(0), 176 - (GameScreen.frameSlots[1][7].getWidthFor(0) << 1), GameScreen.frameSlots[1][8].getHeightFor(0), GameScreen.frameSlots[1][8]);
                drawSprite(graphics, GameScreen.frameSlots[1][7], 176, GameScreen.frameSlots[1][6].getHeightFor(0), 2, 8);
                int edgeY = GameScreen.frameSlots[1][6].getHeightFor(0) + GameScreen.frameSlots[1][8].getHeightFor(0);
                drawTiled(graphics, 0, edgeY, 80, GameScreen.screenHeight - (edgeY << 1), GameScreen.frameSlots[1][5]);
                graphics.setColor(13224393);
                graphics.fillRect(80, edgeY, 16, GameScreen.screenHeight - (edgeY << 1));
                drawTiledFrame(graphics, 176, edgeY, 80, GameScreen.screenHeight - (edgeY << 1), GameScreen.frameSlots[1][5], 2);
                drawSprite(graphics, GameScreen.frameSlots[1][7], 0, GameScreen.screenHeight - GameScreen.frameSlots[1][6].getHeightFor(0), 1, 32);
                drawTiledFrame(graphics, GameScreen.frameSlots[1][7].getWidthFor(0), GameScreen.screenHeight - GameScreen.frameSlots[1][6].getHeightFor(0), 176 - (GameScreen.frameSlots[1][7].getWidthFor(0) << 1), GameScreen.frameSlots[1][8].getHeightFor(0), GameScreen.frameSlots[1][8], 1);
                drawSprite(graphics, GameScreen.frameSlots[1][7], 176, GameScreen.screenHeight - GameScreen.frameSlots[1][6].getHeightFor(0), 3, 40);
            }
            if(needsTextRedraw) {
                // Top strip, repainted while needsTextRedraw is set; paint2 keeps that flag on
                // while the marquee has text.
                drawTiled(graphics, 0, 0, 176, GameScreen.frameSlots[1][6].getHeightFor(0), GameScreen.frameSlots[1][6]);
                needsTextRedraw = false;
            }
            if(clearPending) {
                // Bottom strip, drawn at y screenHeight and placed by frame 1's offset, since
                // drawTiledFrame shifts its clip by that offset.
                drawTiledFrame(graphics, 0, GameScreen.screenHeight, 176, GameScreen.frameSlots[1][6].getHeightFor(0), GameScreen.frameSlots[1][6], 1);
            }
            break;
        case 1:
            // Layer -1 fills the whole screen, layer 1 repaints only the dirty content and banner
            // areas, and layer 2 repaints everything on menuDirty; paint2 passes 1.
            switch(layer) {
            case -1:
                graphics.setColor(397844);
                graphics.fillRect(0, 0, 176, GameScreen.screenHeight);
                break;
            case 1:
                // Same test as paint2's content panel. When menuDirty is set no clip is applied,
                // so drawPanelFrame covers the whole screen.
                if(!cellLocked[0] || dirtyRegions[0] || needsFullRedraw) {
                    if(!menuDirty) {
                        if(needsFullRedraw) {
                            graphics.setClip(4, 94, 168, panelBottom);
                        } else {
                            clipToItem(graphics, 0, 8, 97, 4);
                        }
                    }
                    drawPanelFrame(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                if(needsBannerRedraw) {
                    graphics.setClip(4, 27, 168, 61);
                    drawPanelFrame(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;
            case 2:
                if(menuDirty) {
                    drawPanelFrame(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;
            }
            // Unlike the menu style, this style leaves needsTextRedraw set, and the bottom strip
            // is drawn on every call.
            if(needsTextRedraw) {
                drawSprite(graphics, GameScreen.frameSlots[1][9], 0, 0, 1, 16);
                int rightX = 176 - (GameScreen.frameSlots[1][9].getWidthFor(0) << 1);
                drawTiledFrame(graphics, GameScreen.frameSlots[1][9].getWidthFor(0), GameScreen.frameSlots[1][9].getHeightFor(0), rightX, 24, GameScreen.frameSlots[1][10], 1);
                drawSprite(graphics, GameScreen.frameSlots[1][9], 176, 0, 3, 24);
            }
            drawSprite(graphics, GameScreen.frameSlots[1][9], 0, GameScreen.screenHeight, 0, 32);
            int rightX = 176 - (GameScreen.frameSlots[1][9].getWidthFor(0) << 1);
            drawTiled(graphics, GameScreen.frameSlots[1][9].getWidthFor(0), GameScreen.screenHeight - GameScreen.frameSlots[1][9].getHeightFor(0), rightX, GameScreen.frameSlots[1][10].getHeightFor(0), GameScreen.frameSlots[1][10]);
            drawSprite(graphics, GameScreen.frameSlots[1][9], 176, GameScreen.screenHeight, 2, 40);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            break;
        }
        menuDirty = false;
        drawChoices(graphics);
    }

    /**
     * Fills the full screen height with three tiled columns: sprite 1[11] on the left, 1[12]
     * between, and 1[11] frame 2 placed at x 176. The caller's clip limits what shows.
     */
    private static void drawPanelFrame(Graphics graphics) {
        drawTiled(graphics, 0, 0, GameScreen.frameSlots[1][11].getWidthFor(0), GameScreen.screenHeight, GameScreen.frameSlots[1][11]);
        drawTiled(graphics, GameScreen.frameSlots[1][11].getWidthFor(0), 0, 176 - (GameScreen.frameSlots[1][11].getWidthFor(0) << 1), GameScreen.screenHeight, GameScreen.frameSlots[1][12]);
        drawTiledFrame(graphics, 176, 0, GameScreen.frameSlots[1][11].getWidthFor(0), GameScreen.screenHeight, GameScreen.frameSlots[1][11], 2);
    }

    private static void drawTiled(Graphics graphics, int x, int y, int width, int height, ImageSprite tiles) {
        drawTiledFrame(graphics, x, y, width, height, tiles, 0);
    }

    /**
     * Tiles one frame across a rectangle. The clip is intersected with the rectangle shifted by
     * the frame's offset, and tiles step by the frame size from (x,y), so the clip cuts the last
     * row and column. For example, width 170 with 16-px tiles draws 11 columns, the last showing
     * 10 px. Frame width and height must be positive or the loops never end; the caller's clip is
     * restored afterwards.
     */
    private static void drawTiledFrame(Graphics graphics, int x, int y, int width, int height, ImageSprite tiles, int frame) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x + tiles.getOffsetX(frame), y + tiles.getOffsetY(frame), width, height);
        for(int tileX = x; tileX < x + width; tileX += tiles.getWidthFor(frame)) {
            for(int tileY = y; tileY < y + height; tileY += tiles.getHeightFor(frame)) {
                tiles.drawRotated(graphics, tileX, tileY, frame);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Advances the timer by one frame and returns true until bonusTimer passes 850 ms; the first
     * call over 850 returns false without advancing. Starting from 0 with 100 ms frames, nine
     * calls return true and the tenth returns false.
     */
    private static boolean advanceIntro() {
        if(bonusTimer > 850) {
            return false;
        }
        bonusTimer += GameScreen.elapsedTicks;
        return true;
    }

    /*
     * Drives a scrolling list menu and its helpers for the clue screen. Each item is appended into
     * parallel static arrays: ids, icons, selectable flags, and two text handles per item, one for the
     * label and one for the value. handleNavigation moves the selection with wraparound, isRepaintNeeded
     * decides whether anything changed, and drawList paints the highlight, the arrows or scroll bar
     * and the eased scrolling rows. All layout lives in static fields, so initMenu must run before
     * items are added, and saveMenu/restoreMenu copy that state into an int array so one menu can be
     * set aside and brought back. Text drawing, a ten-strip bar wipe, table interpolation and
     * record-store save/load round it out.
     */

    /**
     * Covers a band of height h centred on y with ten 176-wide strips. Strip i starts once
     * progress passes i*50 and opens from its middle over the next 350 units, so every strip is
     * full from progress 800 (9*50 + 350). The clip is captured first and restored at the end.
     */
    private static void drawSegmentedBar(Graphics graphics, int x, int y, int w, int h, int progress) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int startY = y - (h >> 1);

        graphics.clipRect(clipX, clipY, clipW, clipH);

        graphics.setColor(0);

        // height of one of the ten bars
        int barHeight = h / 10;

        // Example with progress 225: strips 0 to 4 have started because 225 > 200. Strip 0 is
        // 225/350 open and strip 4 is 25/350 open. Integer division of h leaves the last h % 10
        // rows of the band uncovered.
        for (int i = 0; i < 10; i++) {
            int barStart = i * 50;
            if (progress > barStart) {
                // a bar grows from its middle until fully open
                if (progress - barStart < 350) {
                    // Visible strip height grows linearly. Offsetting by half the unused space
                    // keeps it centred inside its slot.
                    int stripHeight = barHeight * (progress - barStart) / 350;
                    graphics.fillRect(0, startY + i * barHeight + (barHeight - stripHeight >> 1), 176, stripHeight);
                }
                else {
                    graphics.fillRect(0, startY + i * barHeight, 176, barHeight);
                }
            }
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Opens the clip to the full 176-pixel width and the whole screen height.
     */
    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, GameScreen.screenHeight);
    }

    /**
     * A nonzero frame is shifted by that frame's own offset. Alignment bits are then applied: 1
     * centres horizontally, 2 centres vertically, 8 right-aligns and 32 bottom-aligns. Only these
     * bits are tested, so align 17 acts like 1, and 3 centres on both axes.
     */
    private static void drawSprite(Graphics g, ImageSprite imageSprite, int x, int y, int frame, int align) {
        if (frame != 0) {
            x -= imageSprite.getOffsetX(frame);
            y -= imageSprite.getOffsetY(frame);
        }
        if ((align & 1) == 1) {
            x -= imageSprite.getWidthFor(frame) / 2;
        }
        if ((align & 2) == 2) {
            y -= imageSprite.getHeightFor(frame) / 2;
        }
        if ((align & 8) == 8) {
            x -= imageSprite.getWidthFor(frame);
        }
        if ((align & 32) == 32) {
            y -= imageSprite.getHeightFor(frame);
        }
        imageSprite.drawRotated(g, x, y, frame);
    }

    // t[0] is the step length, t[1..] the sampled values
    private static int interpolate(int x, short[] t) {
        int scale = 65536 / t[0];
        if (x < 0) {
            return (t[1]);
        }
        if (x >= (t.length - 2) * t[0]) {
            return (t[t.length - 1]);
        }
        int i = (x * scale >> 16) + 1;
        int dx = (x - (i - 1) * t[0]) * scale;
        return (t[i] + ((t[i + 1] - t[i]) * dx >> 16));
    }

    /**
     * Same clamping as interpolate, but between the bounds it blends only t[1] and t[2] across one
     * step, using plain integer division instead of a fixed-point scale.
     */
    private static int interpolateLinear(int x, short[] t) {
        if (x < 0) {
            return (t[1]);
        }
        if (x >= (t.length - 2) * t[0]) {
            return (t[t.length - 1]);
        }
        return (t[1] + (t[2] - t[1]) * x / t[0]);
    }

    /**
     * Copies the string into the shared bannerBuffer, so any text held there is overwritten. It is
     * then drawn line by line from height 150 with anchor 0.
     */
    private static void drawMessage(Graphics g, String messageText, int x, int y) {
        bannerBuffer.setLength(0);
        bannerBuffer.append(messageText);
        drawMultiline(g, bannerBuffer, x, 150, 0);
    }

    /**
     * Splits the buffer on '\n' and draws each piece one font height lower than the last, using
     * hintBuffer as scratch. Empty lines still advance py, and a trailing newline draws nothing
     * extra. Example: "AB\nC" draws "AB" at y and "C" at y + lineH.
     */
    private static void drawMultiline(Graphics g, StringBuffer s, int x, int y, int anchor) {
        int offset = 0;
        int lineH = GameScreen.instance.getLineHeight();
        int py = y;
        StringBuffer lineText;
        (lineText = hintBuffer).setLength(0);
        for (; offset < s.length(); offset++) {
            char c;
            if ((c = s.charAt(offset)) != '\n') {
                lineText.append(c);
            }
            else {
                GameScreen.instance.drawText(g, lineText, x, py, anchor);
                py += lineH;
                lineText.setLength(0);
            }
        }

        if (lineText.length() != 0) {
            GameScreen.instance.drawText(g, lineText, x, py, anchor);
        }
    }

    /**
     * Same anchor bits as drawSprite, but the offsets are measured from the current font's string
     * width and height.
     */
    private static void drawAnchoredString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & 1) == 1) {
            x -= GameScreen.instance.measureString(s) / 2;
        }
        if ((anchor & 2) == 2) {
            y -= GameScreen.instance.getLineHeight() / 2;
        }
        if ((anchor & 8) == 8) {
            x -= GameScreen.instance.measureString(s);
        }
        if ((anchor & 32) == 32) {
            y -= GameScreen.instance.getLineHeight();
        }
        GameScreen.instance.drawString(g, s, x, y, 0);
    }

    /**
     * Stores the scroll target, the first visible row and the selection in slots 1 to 3; slot 0 is
     * left untouched.
     */
    private static void saveScroll(int[] state) {
        state[1] = itemColor[3];
        state[2] = loadStep;
        state[3] = selectedItem;
    }

    /**
     * Setting all three curve samples to the saved offset holds the scroll still at that position.
     * Making loadPhase equal to the selection stops drawList from treating the restore as a
     * move.
     */
    private static void restoreScroll(int[] state) {
        short position = (short) state[1];
        itemColor[3] = position;
        itemColor[2] = position;
        itemColor[1] = position;
        loadStep = state[2];
        loadPhase = selectedItem = state[3];
    }

    /**
     * Fills slots 1 to 14 of state, so the array needs at least 15 entries. Booleans are stored as
     * 1 or 0.
     */
    private static void saveMenu(int[] state) {
        saveScroll(state);

        state[4] = loadTotal;
        state[5] = itemScroll;
        state[6] = loadProgress;

        state[7] = defaultLabelX;
        state[8] = defaultLabelY;

        state[10] = defaultLabelWidth;
        state[9] = accumulatedOffset;

        state[11] = labelHeight;
        state[12] = readResult;

        if (hasSavedGame) {
            state[13] = 1;
        }
        else {
            state[13] = 0;
        }
        if (saveRequested) {
            state[14] = 1;
            return;
        }
        state[14] = 0;
    }

    /**
     * Reverses saveMenu slot for slot. Only the value 1 counts as true for the two flags.
     */
    private static void restoreMenu(int[] state) {
        restoreScroll(state);

        loadTotal = state[4];
        itemScroll = state[5];
        loadProgress = state[6];

        defaultLabelX = state[7];
        defaultLabelY = state[8];

        defaultLabelWidth = state[10];
        accumulatedOffset = state[9];

        labelHeight = state[11];
        readResult = state[12];

        if (state[13] == 1) {
            hasSavedGame = true;
        }
        else {
            hasSavedGame = false;
        }
        if (state[14] == 1) {
            saveRequested = true;
            return;
        }
        saveRequested = false;
    }

    /**
     * One-column layout with full width, 16-pixel rows and labels centred at x 88.
     */
    private static void initSimpleMenu() {
        initMenu(176, 16, false, false, 0, 0, 1, 0, 1);
    }

    /**
     * Builds a two-column, single-line layout from fixed values: 176 wide, 26-pixel rows, 30-pixel
     * label indent.
     */
    private static void initOptionsMenu(int w, int h, boolean columns, boolean compact, int indent) {
        initMenu(176, 26, true, true, 30, 0, 1, 0, 1);
    }

    /**
     * Must run before any addItem call, because addStyledEntry measures texts against defaultLabelWidth
     * and readResult set here. The selection is reset to -1 so the first enabled item added
     * becomes selected. loadTotal is reset to 0 so drawList recomputes it.
     */
    private static void initMenu(int w, int h, boolean columns, boolean compact, int indent, int style, int disabledStyle, int valueStyleValue, int disabledValueStyleValue) {
        defaultLabelX = w;
        defaultLabelY = h;

        hasSavedGame = columns;
        saveRequested = compact;

        labelHeight = indent;
        readIndex = 0;
        recordId = disabledStyle;
        recordCount = 0;
        recordLength = disabledValueStyleValue;

        itemScroll = 0;
        selectedItem = -1;
        loadTotal = 0;
        loadPhase = 0;
        loadStep = 0;
        moveCount = 0;

        itemColor[3] = 0;
        itemColor[2] = 0;
        itemColor[1] = 0;
        // Two-column rows give up space for the scroll bar. The label box is then narrowed by the
        // indent plus 10, so indent 30 leaves defaultLabelX - 40.
        if (hasSavedGame) {
            defaultLabelX -= getScrollbarWidth();
            accumulatedOffset = 4;
            defaultLabelWidth = defaultLabelX - indent - 10;

            // Single-line values share the whole row. Otherwise font 0 is selected first so
            // fontHeight measures it, and the value gets the row minus one label line and 10
            // pixels.
            if (saveRequested) {
                readResult = defaultLabelY;
            }
            else {
                GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
                readResult = defaultLabelY - GameScreen.instance.getLineHeight() - 10;
            }
        }
        else {
            defaultLabelWidth = defaultLabelX;
            accumulatedOffset = 1;
        }
        // Forces the first drawList call to paint every row.
        leftArrowHeld = true;
    }

    /**
     * Enabled entry with an empty value and icon -1, meaning no icon is drawn.
     */
    private static void addItem(String labelText, int id) {
        addEntry(labelText, "", id, true, -1);
    }

    private static void addEntry(String labelText, String valueText, int id, boolean enabled, int icon) {
        titleBuffer.setLength(0);
        titleBuffer.append(labelText);

        bannerBuffer.setLength(0);
        bannerBuffer.append(valueText);

        addBufferEntry(titleBuffer, bannerBuffer, id, enabled, icon);
    }

    private static void addBufferEntry(StringBuffer labelText, StringBuffer valueText, int id, boolean enabled, int icon) {
        addStyledEntry(labelText, valueText, id, enabled, icon, -1, -1);
    }

    /**
     * Item slot r = loadProgress + itemScroll, with its label text handle at 2r and its value handle
     * at 2r + 1. When both labelStyle and valueStyle are negative, the default styles apply, or the disabled
     * styles for a disabled item; otherwise labelStyle and valueStyle are used as given.
     */
    private static void addStyledEntry(StringBuffer labelText, StringBuffer valueText, int id, boolean enabled, int icon, int labelStyle, int valueStyle) {
        int r;
        int i = (r = loadProgress + itemScroll) << 1;

        itemIds[r] = id;
        itemIcons[r] = (byte) icon;
        itemFlags[r] = enabled;

        // The first enabled item becomes the selection. If none is enabled, the selection stays -1
        // until drawList clamps it to 0.
        if (enabled && selectedItem == -1) {
            selectedItem = itemScroll;
        }

        int labelStyleValue = readIndex;
        int valueStyleValue = recordCount;
        if (labelStyle < 0 && valueStyle < 0) {
            if (!enabled) {
                labelStyleValue = recordId;
                valueStyleValue = recordLength;
            }
        }
        else {
            labelStyleValue = labelStyle;
            valueStyleValue = valueStyle;
        }

        itemCounts[i] = (byte) addTextBlockWrapped(labelText, defaultLabelWidth, 0, labelStyleValue, 30, true);
        itemCounts[i + 1] = (byte) addTextBlock(valueText, defaultLabelWidth, readResult, valueStyleValue);

        if (enabled && selectedItem == -1) {
            selectedItem = itemScroll;
        }
        itemScroll++;
    }

    /**
     * cheatsEnabled overrides the per-item flag. Otherwise the selection must be a valid index.
     */
    private static boolean isSelectionEnabled() {
        if (cheatsEnabled) {
            return true;
        }
        return itemFlags[loadProgress + selectedItem];
    }

    /**
     * Wraps from the last item to 0 through nextIndex(-1); an empty list yields 0. With 3 items, 2
     * goes to 0.
     */
    private static int nextIndex(int i) {
        if (itemScroll <= 0) {
            return 0;
        }

        if (i + 1 > itemScroll - 1) {
            return nextIndex(-1);
        }

        return i + 1;
    }

    /**
     * Wraps from 0 to itemScroll - 1 through previousIndex(itemScroll).
     */
    private static int previousIndex(int i) {
        if (itemScroll <= 0) {
            return 0;
        }

        if (i - 1 < 0) {
            return previousIndex(itemScroll);
        }

        return i - 1;
    }

    private static int selectedId() {
        return itemIds[loadProgress + selectedItem];
    }

    /**
     * Takes back two text slots per item, one label and one value, from bufferUsed and empties the
     * list; loadProgress is kept.
     */
    private static void clearItems() {
        bufferUsed -= itemScroll << 1;
        itemScroll = 0;
    }

    /**
     * Shift binds looser than plus, so this frees handles 2(loadProgress + i) and the one after.
     * itemScroll is not reset here.
     */
    private static void freeItemTexts() {
        for (int i = 0; i < itemScroll; i++) {
            updateItem(itemCounts[loadProgress + i << 1]);
            updateItem(itemCounts[(loadProgress + i << 1) + 1]);
        }
    }

    /**
     * Records which held keys drawList should treat as scrolling: keys 6 or 24 set scrollDownVisible,
     * and otherwise keys 1 or 18 set scrollUpVisible. Up is handled first and returns, so it wins when
     * both flags are passed. With synchronize, a move starts from the edge of the visible window.
     * Example: loadStep 4 and loadTotal 3, moving down starts at 6 and lands on 7.
     */
    private static void handleNavigation(boolean up, boolean down, boolean synchronize) {
        scrollUpVisible = false;
        scrollDownVisible = false;

        if (!GameScreen.instance.isPressed((byte) 6) && !GameScreen.instance.isPressed((byte) 24)) {
            if (GameScreen.instance.isPressed((byte) 1) || GameScreen.instance.isPressed((byte) 18)) {
                scrollUpVisible = true;
            }
        }
        else {
            scrollDownVisible = true;
        }

        // prev
        if (up) {
            if (synchronize) {
                selectedItem = loadStep;
            }
            selectedItem = previousIndex(selectedItem);
            return;
        }

        // next
        if (down) {
            if (synchronize) {
                selectedItem = loadStep + loadTotal - 1;
            }
            selectedItem = nextIndex(selectedItem);
        }
    }

    /**
     * Forwards to drawList with a forced full repaint, vertical centring, a non-fitted highlight
     * and animation on.
     */
    private static void drawMenu(Graphics g, int y, int h, boolean center, boolean forceScroll) {
        drawList(g, y, h, true, true, false, true);
    }

    /**
     * Only sets the redraw flags and reports them; drawList clears them. A selection move needs a
     * partial repaint, or a full one when it leaves the visible window. A changed or unready text
     * in a visible row needs a partial repaint on the selected row and a full one elsewhere.
     */
    private static boolean isRepaintNeeded() {
        if (forceRedraw) {
            leftArrowHeld = true;
        }
        else {
            if (itemScroll <= 0) {
                return false;
            }

            if (selectedItem != loadPhase) {
                rightArrowHeld = true;

                // scroll if the selection left the visible range
                if (selectedItem > loadPhase) {
                    if (selectedItem - loadStep + 1 > loadTotal) {
                        leftArrowHeld = true;
                    }
                }
                else if (selectedItem < loadStep) {
                    leftArrowHeld = true;
                }
            }

            // check the visible texts for changes
            for (int i = loadProgress + loadTotal + loadStep - 1; i >= loadProgress + loadStep; i--) {
                // Label texts are checked unless the layout is two-column single-line; value texts
                // are checked in every two-column layout.
                if ((!hasSavedGame || hasSavedGame && !saveRequested) && (dirtyRegions[itemCounts[i << 1]] || !cellLocked[itemCounts[i << 1]])
                        || hasSavedGame && (dirtyRegions[itemCounts[(i << 1) + 1]] || !cellLocked[itemCounts[(i << 1) + 1]])) {
                    if (i == selectedItem) {
                        rightArrowHeld = true;
                    }
                    else {
                        leftArrowHeld = true;
                    }
                }
            }
        }

        if (!leftArrowHeld && !rightArrowHeld) {
            return false;
        }
        return true;
    }

    /**
     * Clips to the list with a 2-pixel margin. Without a full redraw it narrows further to the
     * rows between the old and new selection. Example with defaultLabelY 16 and loadStep 0,
     * moving from row 2 to row 3: s = 32, e = 48, and the clip is 35 pixels tall starting at y +
     * 30.
     */
    private static void clipList(Graphics g, int y, int h, boolean center) {
        g.clipRect(0, y - 2, 176, h + 4);

        if (center) {
            y += h - loadTotal * defaultLabelY >> 1;
        }

        // only the rows between the old and the new selection
        if (!leftArrowHeld) {
            int s = (selectedItem - loadStep) * defaultLabelY;
            int e = (loadPhase - loadStep) * defaultLabelY;

            if (s > e) {
                int t = s;
                s = e;
                e = t;
            }
            g.clipRect(0, y + s - 2, 176, e - s + defaultLabelY + 2 + 1);
        }
    }

    /**
     * Paints one frame of the list. The arrows or scroll bar are drawn on every call, but rows
     * only when a redraw flag is set. It then keeps the flags set while the scroll or highlight is
     * still animating, so callers keep calling it each frame.
     */
    private static void drawList(Graphics graphics, int y, int height, boolean forceRedraw, boolean center, boolean fitHighlight, boolean animate) {
        if (itemScroll <= 0) {
            return;
        }

        if (selectedItem < 0) {
            selectedItem = 0;
        }

        if (forceRedraw) {
            rightArrowHeld = true;
            leftArrowHeld = true;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        ImageSprite arrow;
        // Styles 0 and 1 share the same arrow glyph; every other style uses a different sprite.
        if (gameMode == 0) {
            arrow = GameScreen.frameSlots[1][0];
        }
        else if (gameMode == 1) {
            arrow = GameScreen.frameSlots[1][0];
        }
        else {
            arrow = GameScreen.frameSlots[0][6];
        }
        short arrowHeight = arrow.height;

        // loadTotal is computed once, when it is still 0. If rows do not all fit a one-column
        // list, room for an arrow plus 5 pixels is reserved above and below. Example: height 120,
        // defaultLabelY 16, arrowHeight 8 and 10 items gives (120 - 26) / 16 = 5 rows.
        if (loadTotal == 0) {
            if ((loadTotal = height / defaultLabelY) >= itemScroll) {
                loadTotal = itemScroll;
            }
            else if (!hasSavedGame) {
                // leave room for the scroll arrows
                loadTotal = (height - (arrowHeight + 5 << 1)) / defaultLabelY;
            }
        }

        int top = y;
        // Centres the list horizontally on the 176-pixel width.
        int left = 176 - defaultLabelX >> 1;
        int listPixels = loadTotal * defaultLabelY;

        if (center) {
            y += height - listPixels >> 1;
        }
        int visibleTop = y;

        // not all items fit: show a scroll bar or arrows
        if (loadTotal < itemScroll) {
            // Two-column lists shift left by half the bar width so list and bar stay centred
            // together. The bar is drawn with the clip opened, and holding a scroll key forces
            // full repaints.
            if (hasSavedGame) {
                left -= getScrollbarWidth() >> 1;
                resetClip(graphics);
                drawScrollBar(graphics, left + defaultLabelX + getScrollbarWidth(), visibleTop, listPixels, itemScroll, loadTotal, loadStep);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                if (scrollDownVisible || scrollUpVisible) {
                    leftArrowHeld = true;
                }
            }
            else {
                // Bit 7 of the millisecond clock flips every 128 ms, moving the arrows by one
                // pixel. The top arrow appears only when scrolled down, and the bottom one only
                // while rows remain below.
                tickerStep = (int) System.currentTimeMillis() >> 7 & 1;

                if (loadStep > 0 && !hasSavedGame) {
                    drawSprite(graphics, arrow, 88, y - arrowHeight - 5 + tickerStep, 0, 1);
                }
                if (loadStep + loadTotal != itemScroll) {
                    graphics.setClip(0, top, 176, height);
                    drawSprite(graphics, arrow, 88, top + listPixels + (height - listPixels >> 1) + 5 - tickerStep, 1, 17);
                }
            }
        }

        if (!rightArrowHeld && !leftArrowHeld) {
            return;
        }

        rightArrowHeld = false;
        leftArrowHeld = false;

        int textX;
        if (hasSavedGame) {
            textX = left + labelHeight;
        }
        else {
            textX = 88;
        }

        // Scrolls just enough to keep the new selection visible. Example: loadTotal 5 and
        // loadStep 0, moving to row 5 gives 6 > 5, so loadStep becomes 1.
        if (selectedItem != loadPhase) {
            if (selectedItem > loadPhase) {
                if (selectedItem - loadStep + 1 > loadTotal) {
                    loadStep = selectedItem - loadTotal + 1;
                }
            }
            else if (selectedItem < loadStep) {
                loadStep = selectedItem;
            }

            // restart the scroll animation from the current position
            itemColor[1] = (short) interpolate(moveCount, itemColor);
            // The new target is the top of the first visible row. Putting the middle sample
            // halfway between start and target makes a two-step curve, and moveCount is reset to
            // 0 so the ease replays.
            itemColor[3] = (short) (defaultLabelY * loadStep);
            itemColor[2] = (short) (itemColor[3] + itemColor[1] >> 1);
            moveCount = 0;

            // Only the old value text is deselected; both texts of the new selection are selected
            // when animating.
            syncItemLength(itemCounts[(loadProgress + loadPhase << 1) + 1]);
            loadPhase = selectedItem;

            if (animate) {
                clearItem(itemCounts[loadProgress + selectedItem << 1]);
                clearItem(itemCounts[(loadProgress + selectedItem << 1) + 1]);
            }
        }

        // Placed at the selection's target row position, so the highlight sits at its final place
        // while the rows ease underneath.
        int highlightY = y + (selectedItem - loadStep) * defaultLabelY;

        // Frame time accumulates so both curves advance. Under 500 ms the list keeps asking for
        // repaints.
        moveCount += GameScreen.elapsedTicks;

        if (animate) {
            if (moveCount < 500) {
                rightArrowHeld = true;
            }

            // pulse is a factor out of 256. The box height is scaled by it and centred both in the
            // row and on its own middle. Example: defaultLabelY 16, boxHeight 17 and pulse 128 give
            // scaledHeight 8 and boxY = highlightY - 1 + 4.
            int pulse = interpolate(moveCount, panelColor);
            int outlineColor = 0;
            int boxHeight;
            int boxWidth;
            int fillColor;
            // A fitted highlight takes its height from the selected label's text; the other
            // branches use fixed sizes per style and layout.
            if (fitHighlight && gameMode != 2) {
                boxHeight = getItemHeight(itemCounts[loadProgress + selectedItem << 1]);
                boxWidth = defaultLabelX;
                if (gameMode == 0) {
                    outlineColor = 0;
                    fillColor = 3881787;
                }
                else {
                    outlineColor = 1006427;
                    fillColor = 14392;
                }
            }
            else if (gameMode == 0) {
                if (hasSavedGame) {
                    fillColor = 0;
                    outlineColor = 3881787;
                    boxWidth = defaultLabelX + 6;
                    boxHeight = defaultLabelY + 6;
                }
                else {
                    fillColor = 3881787;
                    outlineColor = 0;
                    boxWidth = 168;
                    boxHeight = 17;
                }
            }
            else if (hasSavedGame) {
                fillColor = 0;
                boxHeight = defaultLabelY + 6;
                boxWidth = defaultLabelX + 6;
            }
            else if (gameMode == 1) {
                fillColor = 0;
                outlineColor = 1138527;
                boxWidth = 168;
                boxHeight = 17;
            }
            else {
                fillColor = 0;
                outlineColor = 1138527;
                boxWidth = 178;
                boxHeight = 17;
            }

            // the highlight opens from its vertical center
            int scaledHeight = boxHeight * pulse >> 8;
            int boxY = highlightY + ((defaultLabelY - boxHeight >> 1) + (boxHeight - scaledHeight >> 1));
            // This style draws a panel inside the fill and keeps rightArrowHeld set, so it repaints
            // every frame.
            if (gameMode == 2 && hasSavedGame) {
                graphics.setColor(fillColor);
                graphics.fillRect(left + (defaultLabelX - boxWidth >> 1), boxY, boxWidth, scaledHeight);
                drawCorners(graphics, left, boxY + 3, boxWidth - 6, scaledHeight - 6, 20);
                rightArrowHeld = true;
            }
            else {
                graphics.setColor(fillColor);
                graphics.fillRect(left + (defaultLabelX - boxWidth >> 1), boxY, boxWidth, scaledHeight);
                graphics.setColor(outlineColor);
                graphics.drawRect(left + (defaultLabelX - boxWidth >> 1), boxY, boxWidth, scaledHeight);
            }
        }

        // Rows are clipped to the visible window and offset by the eased scroll value. Rows fully
        // outside the window are skipped, but rowY still advances for them.
        graphics.clipRect(0, visibleTop, 176, listPixels);
        int scroll = interpolate(moveCount, itemColor);
        int rowY = y - scroll;
        int iconX = left + (labelHeight >> 1);
        int halfItem = defaultLabelY >> 1;
        int labelOffset = 0;
        // In two-line rows the label sits 4 pixels below the row top, above the value.
        if (hasSavedGame && !saveRequested) {
            labelOffset = 4;
        }

        for (int item = 0; item < itemScroll; item++) {
            if (rowY + defaultLabelY > visibleTop && rowY < visibleTop + listPixels) {
                int index;
                int textIndex = (index = loadProgress + item) << 1;
                if (hasSavedGame) {
                    if (itemIcons[index] >= 0) {
                        drawSprite(graphics, GameScreen.frameSlots[13][itemIcons[index]], iconX, rowY + halfItem, 0, 3);
                    }

                    int valueY;
                    if (saveRequested) {
                        valueY = rowY + (defaultLabelY - getItemHeight(itemCounts[textIndex + 1]) >> 1);
                    }
                    else {
                        valueY = rowY + (defaultLabelY - readResult);
                    }

                    // The selected row, or any row when not animating, uses the selected text
                    // drawing.
                    if (selectedItem != item && animate) {
                        drawItemIfDirty(itemCounts[textIndex + 1], graphics, textX, valueY, accumulatedOffset, true);
                    }
                    else {
                        drawItemLayout(itemCounts[textIndex + 1], graphics, textX, valueY, accumulatedOffset, true);
                    }
                }

                if (selectedItem != item && animate) {
                    int blinkIndex = 1;
                    if (demoMode) {
                        blinkIndex = 2;
                    }

                    // In screen mode 2 with blinking on, row 1 (row 2 when demoMode is set) is
                    // drawn only while the counter is between 10 and 19. The counter advances on
                    // each draw of that row and wraps at 20, giving 10 draws shown and 10 hidden.
                    if (gameState == 2 && flashing && item == blinkIndex) {
                        if (blinkCounter >= 10) {
                            drawItemIfDirty(itemCounts[textIndex], graphics, textX, rowY + labelOffset, accumulatedOffset, true);
                        }
                        blinkCounter = ++blinkCounter % 20;
                    }
                    else {
                        drawItemIfDirty(itemCounts[textIndex], graphics, textX, rowY + labelOffset, accumulatedOffset, true);
                    }
                }
                else {
                    // The selected label uses style 2, or -1 when the item is not selectable.
                    int style = 2;
                    if (!itemFlags[loadProgress + item]) {
                        style = -1;
                    }
                    drawItemClipped(itemCounts[textIndex], graphics, textX, rowY + labelOffset, accumulatedOffset, style);
                }
                rowY += defaultLabelY;
            }
            else {
                rowY += defaultLabelY;
            }
        }

        // keep redrawing while the list is still scrolling
        if (itemColor[3] != scroll) {
            // The repaint request stays set until the eased scroll reaches the target offset.
            leftArrowHeld = true;
        }
        else {
            leftArrowHeld = false;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clears the move and hint counts, all counters and progress bytes, and the hint and outcome
     * flags, and re-enables all six slots.
     */
    private static void resetProgress() {
        scoreBonus = 0;
        for (int i = 0; i < slotFlags.length; i++) {
            slotFlags[i] = 0;
        }
        for (int i = 0; i < categoryCounts.length; i++) {
            categoryCounts[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            categoryEnabled[i] = true;
        }
        saveFailed = false;
        bonusAwarded = false;
        bonusShown = false;
        frameCount = 0;
    }

    /**
     * Record 1 is read first, and it is parsed only when storage is available. Parsing starts at
     * offset 0 and the buffer is dropped afterwards. Success means the parse returned a slot other
     * than -1; otherwise pressedKey is -1.
     */
    private static boolean loadGame() {
        recordOffset = 0;
        if ((recordBuffer = GameCanvas.loadSlot(1)) != null && backgroundDirty) {
            pressedKey = readInt();
            recordBuffer = null;
            if (pressedKey != -1) {
                return true;
            }
            return false;
        }
        pressedKey = -1;
        return false;
    }

    /**
     * Needs storage and a successful saveGame. One buffer of bufferSizes[1] bytes, with its
     * first four bytes set to -1, is written to records 1 through 9. The first failed write
     * returns false at once, so later records are not written.
     */
    private static boolean writeSettings() {
        if (backgroundDirty) {
            if (!saveGame()) {
                return false;
            }
            recordBuffer = new byte[bufferSizes[1]];
            for (int i = 0; i < 4; i++) {
                recordBuffer[i] = -1;
            }
            for (int i = 0; i < 9; i++) {
                if (!GameScreen.instance.saveSlot(i + 1, recordBuffer)) {
                    return false;
                }
            }
            recordBuffer = null;
            return true;
        }
        return false;
    }

    /*
     * Drives a branching text chapter. loadChapter reads a chapter's text line offsets and its binary
     * tables of keys, records, option entries and effects into flat arrays. applyRecord then shows one
     * record: it queues the record's text ids, filters its options through the effect chains in
     * checkAvailable and copies the loaded lines into the header, body, footer and answer buffers.
     * Text is fetched lazily, with ids queued by pushPending and decoded by buildLines into a small
     * slot cache. Keys hold integer variables whose committed values carry between chapters through
     * loadKeyNames, and restoreState rebuilds a position from saved ints, while a time budget, an
     * interrupt hook and a one-byte record store slot share the same static state.
     */

    /**
     * There is no bound check here: callers rely on buildLines emptying the queue before it fills.
     */
    private static void pushPending(int value) {
        lineStarts[lineStartCount++] = value;
    }

    /**
     * Drops every cached line and loads exactly the queued ids, so any line that is not queued
     * again must be fetched anew.
     */
    private static void buildLines() {
        for (int i = 0; i < 30; i++) {
            lineWidths[i] = -1;
            lineBuffers[i].setLength(0);
        }
        // The chapter text block is chosen by currentChapter plus eight times loadedBackgroundIndex.
        ResourceLoader.openBlock(trackBankIds[currentChapter + (loadedBackgroundIndex << 3)]);
        // recordOffsets are relative to this position, so each id is reached with a single seek.
        int savedPos = GameCanvas.dataPos;
        int slot = 0;
        // Slots fill in queue order with -1 entries skipped, so a duplicated id takes two slots
        // and findLine returns the first of them.
        for (int pos = 0; pos < lineStarts.length; pos++) {
            if (lineStarts[pos] >= 0) {
                GameCanvas.dataPos = savedPos + recordOffsets[lineStarts[pos]];
                lineBuffer3.setLength(0);
                int len = readLine(lineBuffer3);
                StringBuffer buffer = lineBuffers[slot];
                buffer.setLength(0);
                for (int charIndex = 0; charIndex < len; charIndex++) {
                    char ch = lineBuffer3.charAt(charIndex);
                    // A backslash followed by n or N becomes a newline, so a\nb turns into a,
                    // newline, b; a backslash before any other character, or at the end of the
                    // line, is kept.
                    if (ch == '\\') {
                        if (charIndex < len - 1) {
                            if (lineBuffer3.charAt(charIndex + 1) == 'n'
                                    || lineBuffer3.charAt(charIndex + 1) == 'N') {
                                buffer.append('\n');
                                charIndex++;
                            } else {
                                buffer.append(ch);
                            }
                        } else {
                            buffer.append(ch);
                        }
                    } else {
                        buffer.append(ch);
                    }
                }
                lineWidths[slot] = lineStarts[pos];
                slot++;
            }
        }
        wrappedLineCount = slot;
        lineStartCount = 0;
        // Empties the queue for the next round of pushPending calls.
        for (int i = 0; i < 30; i++) {
            lineStarts[i] = -1;
        }
    }

    /**
     * Linear search of the loaded slots; returns -1 when the id is not loaded.
     */
    private static int findLine(int id) {
        for (int i = 0; i < wrappedLineCount; i++) {
            if (lineWidths[i] == id) return i;
        }
        return -1;
    }

    /**
     * A miss queues the id and reloads, yet still returns null this time; copyBuffer then clears
     * its target, so the text appears only on a later call.
     */
    private static StringBuffer getLineBuffer(int id) {
        if (id == -1) {
            return null;
        }
        int pos;
        if ((pos = findLine(id)) == -1) {
            pushPending(id);
            buildLines();
            return null;
        }
        return lineBuffers[pos];
    }

    /**
     * Copies character by character so target keeps its own storage; the same buffer is left as it
     * is, and a null source empties target.
     */
    private static void copyBuffer(StringBuffer target, StringBuffer source) {
        if (target == source) {
            return;
        }
        if (source == null) {
            target.setLength(0);
            return;
        }
        target.setLength(0);
        for (int i = 0; i < source.length(); i++) {
            target.append(source.charAt(i));
        }
    }

    // Reads one UTF-8 encoded line, skipping byte order marks; after a CR the next byte is skipped as well.
    private static int readLine(StringBuffer buffer) {
        // Returns the number of characters appended, not the number of bytes read.
        int count = 0;
        while (true) {
            int lead = GameCanvas.readByte() & 255;
            int raw;
            // Bytes below 192, including stray continuation bytes, are taken as they are.
            if (lead < 192) {
                raw = lead;
            } else if (lead < 224) {
                // Two-byte form: for example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
                raw = (lead & 31) << 6 | GameCanvas.readByte() & 255 & 63;
            } else if (lead < 240) {
                raw = ((lead & 15) << 6 | GameCanvas.readByte() & 255 & 63) << 6
                    | GameCanvas.readByte() & 255 & 63;
            } else {
                // Four-byte values do not fit in a char and are cut to their low sixteen bits by
                // the cast below.
                raw = (((lead & 7) << 6 | GameCanvas.readByte() & 255 & 63) << 6
                    | GameCanvas.readByte() & 255 & 63) << 6
                    | GameCanvas.readByte() & 255 & 63;
            }
            if (raw == 65279) continue;
            // Only a line feed or a carriage return ends the loop; there is no end-of-data check.
            if (raw == 10) {
                return count;
            } else if (raw != 13) {
                buffer.append((char) raw);
                count++;
            } else {
                GameCanvas.dataPos++;
                return count;
            }
        }
    }

    /**
     * Must run before any record is applied, because it sizes every table that applyRecord,
     * checkAvailable and the key accessors index.
     */
    private static void loadChapter() {
        needsCommit = false;
        saveDirty = false;
        ResourceLoader.openBlock(trackBankIds[currentChapter
                              + (loadedBackgroundIndex << 3)]);
        int savedPos = GameCanvas.dataPos;
        wrapBuffer.setLength(0);
        // The first line holds the number of text lines; a value that parseIntOr cannot read gives
        // 0 lines.
        readLine(wrapBuffer);
        recordOffsets =
            new int[GameCanvas.parseIntOr(wrapBuffer.toString(), 0)];
        // Reads each line once just to note where it starts, so recordOffsets[0] is the line after
        // the count line.
        for (int i = 0; i < recordOffsets.length; i++) {
            recordOffsets[i] = GameCanvas.dataPos - savedPos;
            wrapBuffer.setLength(0);
            readLine(wrapBuffer);
        }
        saveLoaded = false;
        ResourceLoader.openBlock(trackIds[currentChapter]);
        // Four header bytes give options per record, enter effects, exit effects and effects per
        // option entry.
        listASize = GameCanvas.readByte() & 255;
        listBSize = GameCanvas.readByte() & 255;
        listCSize = GameCanvas.readByte() & 255;
        entrySize = GameCanvas.readByte() & 255;
        // Record layout: 6 header values, enter effects, exit effects, options
        recordSize = 6 + listBSize + listCSize + listASize;
        // For example, 4 options, 2 enter effects and 3 exit effects give a stride of 15, with
        // enter effects at 6, exit effects at 8 and options at 11.
        slotAOffset = 6;
        slotCOffset = (slotBOffset = 6 + listBSize) + listCSize;
        // Option entries hold three fixed fields before their effect ids.
        entryStride = 3 + entrySize;
        menuActions = new int[listASize];
        menuValues = new int[listBSize];
        menuStates = new int[listCSize];
        short keyMapCount;
        savedScores = new int[(keyMapCount = GameCanvas.readShort()) * 6];
        savedCount = 0;
        savedNames = new String[keyMapCount];
        // Each key is a length-prefixed name of one byte per character, then a short, then an int
        // start value that also becomes its committed and working value.
        for (int i = 0; i < keyMapCount; i++) {
            int base = i * 6;
            short len = GameCanvas.readShort();
            wrapBuffer.setLength(0);
            for (int j = 0; j < len; j++) {
                wrapBuffer
                .append((char) (GameCanvas.readByte() & 255));
            }
            savedNames[i] = wrapBuffer.toString();
            savedScores[base] = GameCanvas.readShort();
            savedScores[base + 1] = GameCanvas.readInt();
            savedScores[base + 2] = savedScores[base + 1];
            savedScores[base + 3] = savedScores[base + 1];
            savedCount++;
        }
        // Keys still holding -5 take over the values saved from the previous chapter
        if (currentChapter > 0) {
            for (int i = 0; i < currentTrack; i++) {
                int id;
                if ((id = indexOfString(trackNames[i])) >= 0
                        && getStringField(id, 2) == -5) {
                    // Setting field 1 as well makes resetChapter return to the carried value
                    // instead of -5.
                    setStringField(id, 2, trackOrder[i]);
                    setStringField(id, 3, trackOrder[i]);
                    setStringField(id, 1, trackOrder[i]);
                }
            }
        }
        short recordCount;
        saveData =
            new short[(recordCount = GameCanvas.readShort()) * recordSize];
        for (int i = 0; i < recordCount; i++) {
            int base = i * recordSize;
            saveData[base] = GameCanvas.readShort();
            saveData[base + 1] = GameCanvas.readShort();
            saveData[base + 2] = GameCanvas.readShort();
            saveData[base + 3] = GameCanvas.readShort();
            saveData[base + 4] = GameCanvas.readShort();
            if (saveData[base + 4] != -1) {
                // In the first record of the first chapter with AppSettings.softkeyReverse set,
                // field 5 is forced to 48; the stored short is still read so the stream stays
                // aligned.
                if (i == 0 && currentChapter == 0) {
                    if (AppSettings.softkeyReverse) {
                        saveData[base + 5] = 48;
                        GameCanvas.readShort();
                    } else {
                        saveData[base + 5] =
                            GameCanvas.readShort();
                    }
                } else {
                    saveData[base + 5] =
                        GameCanvas.readShort();
                }
            } else {
                saveData[base + 5] = -1;
            }
            // Each list is stored with its own count and padded here to the fixed width with -1,
            // which every reader treats as empty.
            short aCount = GameCanvas.readShort();
            for (int k = 0; k < aCount; k++) {
                saveData[base + slotAOffset
                                  + k] = GameCanvas.readShort();
            }
            for (int k = aCount; k < listBSize; k++) {
                saveData[base + slotAOffset
                                  + k] = -1;
            }
            short bCount = GameCanvas.readShort();
            for (int k = 0; k < bCount; k++) {
                saveData[base + slotBOffset
                                  + k] = GameCanvas.readShort();
            }
            for (int k = bCount; k < listCSize; k++) {
                saveData[base + slotBOffset
                                  + k] = -1;
            }
            short cCount = GameCanvas.readShort();
            for (int k = 0; k < cCount; k++) {
                saveData[base + recordSize
                                  - listASize + k] = GameCanvas.readShort();
            }
            for (int k = cCount; k < listASize; k++) {
                saveData[base + recordSize
                                  - listASize + k] = -1;
            }
        }
        short entryCount;
        entryData =
            new short[(entryCount = GameCanvas.readShort()) * entryStride];
        for (int i = 0; i < entryCount; i++) {
            int base = i * entryStride;
            entryData[base] = GameCanvas.readShort();
            entryData[base + 1] = GameCanvas.readShort();
            // Field 2 is a single byte; applyRecord skips the checks when it is zero.
            entryData[base + 2] = GameCanvas.readByte();
            short paramCount =
                GameCanvas.readShort();
            for (int k = 0; k < paramCount; k++) {
                entryData[base + entryStride
                                    - entrySize + k] = GameCanvas.readShort();
            }
            for (int k = paramCount; k < entrySize; k++) {
                entryData[base + entryStride
                                    - entrySize + k] = -1;
            }
        }
        short effectCount;
        // Effect fields mix shorts, ints and bytes in a fixed order, so these reads must not be
        // reordered.
        entryValues = new int[(effectCount = GameCanvas.readShort()) * 9];
        for (int i = 0; i < effectCount; i++) {
            int base = i * 9;
            entryValues[base] = GameCanvas.readShort();
            entryValues[base + 1] = GameCanvas.readInt();
            entryValues[base + 2] = GameCanvas.readByte();
            entryValues[base + 3] = GameCanvas.readByte();
            entryValues[base + 4] = GameCanvas.readByte();
            entryValues[base + 5] = GameCanvas.readByte();
            entryValues[base + 6] = GameCanvas.readInt();
            entryValues[base + 7] = GameCanvas.readByte();
            entryValues[base + 8] =
                GameCanvas.readShort();
        }
        // Shows the chapter's first record.
        applyRecord(0);
    }

    /**
     * Drops the chapter tables and recreates the text buffers, leaving no chapter loaded;
     * loadChapter must run before any record is accessed again.
     */
    private static void clearState() {
        needsCommit = false;
        saveDirty = false;
        savedScores = null;
        savedNames = null;
        savedCount = 0;
        saveData = null;
        entryData = null;
        entryValues = null;
        menuActions = null;
        menuValues = null;
        menuStates = null;
        queuedTrack = 0;
        menuCount = 0;
        summaryBuffer = new StringBuffer();
        detailBuffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            menuLabels[i] = new StringBuffer();
        }
        for (int i = 0; i < 30; i++) {
            lineBuffers[i] = new StringBuffer();
        }
    }

    /**
     * Restarts the loaded chapter without rereading data: every key's committed and working values
     * go back to field 1, and record 0 is shown again.
     */
    private static void resetChapter() {
        needsCommit = false;
        saveDirty = false;
        queuedTrack = 0;
        for (int i = 0; i < savedCount; i++) {
            int base = i * 6;
            savedScores[base + 2] = savedScores[base + 1];
            savedScores[base + 3] = savedScores[base + 1];
        }
        applyRecord(queuedTrack);
        saveLoaded = false;
    }

    /**
     * Snapshots the committed value of each named key for the next chapter. A key with an empty
     * name keeps a null name, which indexOfString never matches, so it is not carried over.
     */
    private static void loadKeyNames() {
        trackOrder =
            new int[currentTrack = savedCount];
        trackNames =
            new String[currentTrack];
        for (int i = 0; i < currentTrack; i++) {
            if (savedNames[i].length() > 0) {
                wrapBuffer.setLength(0);
                wrapBuffer.append(savedNames[i]);
                trackNames[i] = wrapBuffer.toString();
                trackOrder[i] = getStringField(i, 2);
            }
        }
    }

    /** Loads the texts of a record and collects the options that are currently available. */
    private static void applyRecord(int recordIndex) {
        // The exit effects checked below come from queuedTrack, not from recordIndex.
        int base = recordIndex * recordSize;
        // Header, body and footer text ids are queued first so that one buildLines call loads
        // everything.
        pushPending(saveData[base + 1]);
        pushPending(saveData[base + 2]);
        pushPending(saveData[base + 3]);
        if (saveData[base + 4] != -1) {
            pushPending(saveData[base + 5]);
        }
        for (int i = 0; i < listBSize; i++) {
            menuValues[i] =
                saveData[base + slotAOffset + i];
        }
        for (int i = 0; i < listCSize; i++) {
            menuStates[i] =
                saveData[base + slotBOffset + i];
        }
        menuCount = 0;
        // An option that fails its check is overwritten by the next candidate, because
        // menuCount grows only on success; slots holding entries 5, 9 and 7, where 9 fails,
        // leave 5 and 7 in places 0 and 1.
        for (int i = 0; i < listASize; i++) {
            if (saveData[base + slotCOffset + i] != -1) {
                menuActions[menuCount] =
                    saveData[base + slotCOffset + i];
                // The text id is queued before the check and again when it passes, so a shown
                // option occupies two line slots.
                pushPending(getEntryField(menuActions[menuCount], 1));
                if (getEntryField(menuActions[menuCount], 2) == 0
                        || checkAvailable(menuCount)) {
                    pushPending(getEntryField(menuActions[menuCount], 1));
                    menuCount++;
                }
            } else {
                // An empty slot clears the answer line at the same slot index, not at the
                // compacted index.
                menuLabels[i].setLength(0);
            }
        }
        // Discards any jump target set by failed conditions during filtering.
        jumpTarget = -1;
        buildLines();
        // A record with no available option marks the end for isFinalChapter.
        if (menuCount == 0) {
            saveLoaded = true;
        } else {
            for (int i = 0; i < menuCount; i++) {
                // Each answer line takes the text of an entry that passed, in compacted order.
                copyBuffer(menuLabels[i],
                    getLineBuffer(entryData[menuActions[i] * entryStride + 1]));
            }
        }
        copyBuffer(summaryBuffer, getLineBuffer(saveData[base + 1]));
        copyBuffer(detailBuffer, getLineBuffer(saveData[base + 2]));
        copyBuffer(noteBuffer, getLineBuffer(saveData[base + 3]));
    }

    private static int getStringField(int index, int field) {
        return savedScores[index * 6 + field];
    }

    /**
     * Returns the committed value of the named key, or -1 when no key has that name.
     */
    private static int getStringPriority(String name, int committedField) {
        if (indexOfString(name) < 0) {
            return -1;
        } else {
            return savedScores[(indexOfString(name)
                                 * 6) + 2];
        }
    }

    /**
     * A negative index, which indexOfString gives for an unknown name, is ignored.
     */
    private static void setStringField(int index, int field, int value) {
        if (index >= 0) {
            savedScores[index * 6 + field] = value;
        }
    }

    /**
     * Writes only the committed value, field 2; the working value is refreshed from it at the next
     * checkAvailable.
     */
    private static void setStringByName(String name, int committedField, int value) {
        setStringField(indexOfString(name), 2, value);
    }

    private static int getRecordField(int record, int field) {
        return saveData[recordSize * record
                             + field];
    }

    private static int getEntryField(int entry, int field) {
        return entryData[entryStride * entry
                              + field];
    }

    private static int getEffectField(int effect, int field) {
        return entryValues[effect * 9
                               + field];
    }

    /**
     * Operator codes: 1 add, 2 subtract, 3 multiply, 4 integer divide, 5 replace, 6 scale by whole
     * hundreds, 7 keep; any other code yields 0.
     */
    private static int applyOperator(int value, int op, int operand) {
        switch (op) {
        case 1:
            return value + operand;
        case 2:
            return value - operand;
        case 3:
            return value * operand;
        case 4:
            // An operand of 0 throws ArithmeticException.
            return value / operand;
        case 5:
            return operand;
        case 6:
            // operand / 100 truncates first: value 50 with operand 150 gives 50 * 1 = 50, and any
            // operand below 100 gives 0.
            return value * (operand / 100);
        case 7:
            return value;
        default:
            return 0;
        }
    }

    /**
     * Returns a value from min to max - 1. For min 3 and max 7 the remainder modulo 4 has an
     * absolute value of 0 to 3, giving 3 to 6. min must be below max, since equal bounds throw
     * ArithmeticException.
     */
    private static int randomRange(int min, int max) {
        return min + Math.abs
        (shuffleRandom.nextInt() % (max - min));
    }

    /**
     * Changes only the target key's working value, field 3, and records the operator in field 5.
     * Mode 0 takes field 1 as the operand, mode 1 a random number from field 1 up to but not
     * including field 2, and mode 2 the committed value of the key indexed by field 1; other modes
     * change nothing.
     */
    private static void executeEffect(int effect) {
        int target;
        int current =
            getStringField
            (target = getEffectField(effect, 0), 3);
        int source =
            getEffectField(effect, 1);
        int operand =
            getEffectField(effect, 2);
        int mode = getEffectField(effect, 3);
        int op = getEffectField(effect, 5);
        switch (mode) {
        case 0:
            int newValue = applyOperator(current, op, source);
            setStringField(target, 3, newValue);
            setStringField(target, 5, op);
            return;
        case 1:
            int randVal = randomRange(source, operand);
            newValue = applyOperator(current, op, randVal);
            setStringField(target, 3, newValue);
            setStringField(target, 5, op);
            return;
        case 2:
            newValue = applyOperator
                       (current, op, getStringField(source, 2));
            setStringField(target, 3, newValue);
            setStringField(target, 5, op);
        default:
            return;
        }
    }

    /**
     * Compares the subject key's working value with the limit: 0 always runs, 1 needs greater, 2
     * less, 3 equal and 4 not equal. On failure the effect does not run, jumpTarget takes field 8
     * and false is returned; unknown codes run nothing yet return true.
     */
    private static boolean checkCondition(int effect) {
        int cond = getEffectField(effect, 7);
        int subject = getEffectField(effect, 0);
        int limit = getEffectField(effect, 6);
        switch (cond) {
        case 0:
            executeEffect(effect);
            break;
        case 1:
            if (getStringField(subject, 3) > limit) {
                executeEffect(effect);
            } else {
                jumpTarget = getEffectField(effect, 8);
                return false;
            }
            break;
        case 2:
            if (getStringField(subject, 3) < limit) {
                executeEffect(effect);
            } else {
                jumpTarget = getEffectField(effect, 8);
                return false;
            }
            break;
        case 3:
            if (getStringField(subject, 3) == limit) {
                executeEffect(effect);
            } else {
                jumpTarget = getEffectField(effect, 8);
                return false;
            }
            break;
        case 4:
            if (getStringField(subject, 3) == limit) {
                jumpTarget = getEffectField(effect, 8);
                return false;
            }
            executeEffect(effect);
        }
        return true;
    }

    // Runs the effects of leaving the current record, of the option and of entering its target
    private static boolean checkAvailable(int activeIndex) {
        // Every check starts from the committed values, so effects from an earlier check do not
        // leak into this one, and working values left behind by a failure are overwritten by the
        // next call.
        for (int i = 0; i < savedCount; i++) {
            setStringField(i, 3,
                getStringField(i, 2));
        }
        // Effects stack in order, so a later condition sees the changes of earlier effects; an
        // exit effect adding 2 to a key at 3 lets an option that requires more than 4 pass.
        for (int i = 0; i < listCSize; i++) {
            int recCond;
            if ((recCond = getRecordField(queuedTrack,
                    slotBOffset + i)) != -1) {
                if (!checkCondition(recCond)) {
                    return false;
                }
            }
        }
        for (int i = 0; i < entrySize; i++) {
            int entryCond;
            if ((entryCond = getEntryField(menuActions[activeIndex],
                    entryStride - entrySize + i)) != -1) {
                if (!checkCondition(entryCond)) {
                    return false;
                }
            }
        }
        // Field 0 of the entry names the record the option leads to, whose enter effects are
        // checked last.
        int entry = getEntryField(menuActions[activeIndex], 0);
        for (int i = 0; i < listBSize; i++) {
            int recCond;
            if ((recCond = getRecordField(entry,
                    slotAOffset + i)) != -1) {
                if (!checkCondition(recCond)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Linear first-match search over key names; a null name never matches and gives -1.
     */
    private static int indexOfString(String name) {
        for (int i = 0; i < savedCount; i++) {
            if (savedNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isFinalChapter() {
        if (saveLoaded && (currentChapter == 7 || currentChapter == 8)) {
            return true;
        }
        return false;
    }

    /**
     * The saved ints must come in this order: chapter, record, then for each key its committed
     * value followed by its reset value. loadChapter shows record 0 first, the saved values then
     * overwrite any carried-over ones, and the saved record is shown.
     */
    private static void restoreState() {
        currentChapter = readInt();
        queuedTrack = readInt();
        loadChapter();
        int index = 0;
        for (int i = 0; i < savedCount; i++, index += 6) {
            savedScores[index + 2] = readInt();
            savedScores[index + 1] = readInt();
        }
        // Working values are not saved, because checkAvailable recomputes them from the committed
        // ones.
        applyRecord(queuedTrack);
    }

    /**
     * Returns the first byte of record 1, creating the store if it is missing.
     */
    private static int readSaveSlot() {
        try {
            RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore
            (recordStoreName, true)).getRecord(1,
                singleByte, 0);
            if (singleByte != null) {
                recordStore.closeRecordStore();
                return singleByte[0];
            } else {
                singleByte[0] = (byte)AppSettings.demoPlayLimit;
                recordStore.addRecord(singleByte, 0, 1);
                recordStore.closeRecordStore();
                return AppSettings.demoPlayLimit;
            }
        } catch (Exception e) {
            // Any failure, such as record 1 not existing yet, stores AppSettings.demoPlayLimit as
            // a new one-byte record and returns it; errors while doing so are ignored.
            try {
                singleByte[0] = (byte)AppSettings.demoPlayLimit;
                RecordStore recordStore = RecordStore.openRecordStore
                                          (recordStoreName, true);
                recordStore.addRecord(singleByte, 0, 1);
                recordStore.closeRecordStore();
            } catch (Exception e1) { }
            return AppSettings.demoPlayLimit;
        }
    }

    /**
     * A pending pause is credited once: a 60000 ms budget with a 5000 ms pause becomes 65000, so
     * time runs out only after 65000 ms of wall time since frameStartTime.
     */
    public static void checkTimeLimit() {
        if (animating) {
            animating = false;
            int pausedFor = (int) (System.currentTimeMillis() - lastTime);
            elapsedMillis += pausedFor;
        }
        // Differences are cast to int, which holds about 24 days of milliseconds.
        int elapsed = (int) (System.currentTimeMillis() - frameStartTime);
        if (elapsedMillis < elapsed) {
            GameScreen.gameState = 0;
            gameState = -31;
            redrawPending = false;
        }
    }

    static void handleInterrupt() {
        // States 2, 4, 5, 6, 7, 8 and 18 keep the current screen; any other state calls
        // setScreen(-1) on the shared instance.
        if (gameState != 2 && gameState != 6 && gameState != 4 && gameState != 5 && gameState != 18 && gameState != 7 && gameState != 8) {
            GameScreen.instance.playSound(-1);
        }
    }

    /*
     * Draws the menu, dialog, pager, choice-list, loading-bar and score screens for a 176-pixel-wide
     * display, picking the routine in paint from the state value gameState and otherwise handing
     * painting to GameCanvas.paintGame. Panels grow open and shrink closed. Each frame
     * GameCanvas.frameDelta is added to fadeLevel, interpolate maps it through highlightColor to a level
     * that tops out at 255, and a panel height is scaled by level >> 8. Contents are drawn only when
     * the level has reached 255 and the panel is not closing. The shared flags forceRedraw,
     * clearPending and fadeReset tie frames together. Dialog contents live in layout as four ints per
     * slot, chosen by pendingTurn.
     */

    /**
     * Shows text in dialog slot 1 using the alternate row layouts and the narrow 146-pixel panel.
     * Titles come from getText(99, 5) and (99, 4). The text is copied into bodyText, so the
     * caller's String is not kept.
     */
    private static void showConfirm(String text, int secondOptionId, int firstOptionId) {
        pendingTurn = 1;
        activeLayout = altRowsPrimary;
        activeLayoutB = altRowsSecondary;
        bodyText.setLength(0);
        bodyText.append(text);
        drawDialog(bodyText, getText(99, 5), getText(99, 4), firstOptionId, secondOptionId, true);
    }

    /**
     * Measures and registers a dialog in the current slot. activeLayout is pushed before the
     * contents are built and activeLayoutB after them; restoreLayout pops them in the reverse
     * order. A null layout falls back to the default pair. Setting forceRedraw and zeroing
     * fadeLevel makes drawSlide replay the opening animation over a freshly painted panel.
     */
    private static void drawDialog(StringBuffer dialogText, String firstOption, String secondOption, int firstOptionId, int secondOptionId, boolean narrow) {
        if (activeLayout == null) {
            activeLayout = defaultLayoutA;
        }
        if (activeLayoutB == null) {
            activeLayoutB = defaultLayoutB;
        }
        forceRedraw = true;
        saveMenu(activeLayout);
        loadProgress += itemScroll;

        // Slot 1 uses indexes 4 to 7 of layout.
        int slotOffset = pendingTurn << 2;
        // The panel width passed to initMenu shrinks to 146 for narrow dialogs, but the body
        // text always wraps at 146 minus the scrollbar width.
        int panelWidth = 176;
        if (narrow) {
            panelWidth = 146;
        }
        initMenu(panelWidth, 16, false, false, 0, 0, 0, 0, 0);
        if (firstOption != null) {
            addItem(firstOption, firstOptionId);
        }
        if (secondOption != null) {
            addItem(secondOption, secondOptionId);
        }

        // barArea is the space reserved below the text, and drawSlide later paints the selection
        // rows into it.
        int barArea = defaultLabelY * itemScroll;
        GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
        int lineHeight = GameScreen.instance.getLineHeight();
        int textHeight;
        int totalHeight;
        // Height is wrapped line count times line height plus barArea plus 17 pixels of padding.
        // With 10 lines of 12 pixels, a 20-pixel bar and a 121 limit, 120 + 20 + 17 = 157 is too
        // tall, so the text clips to (121 - 20 - 17) / 12 = 7 lines, and 84 + 20 + 17 = 121.
        if ((totalHeight = (textHeight = GameScreen.wrapText(dialogText, 146 - getScrollbarWidth()) * lineHeight) + barArea + 17) > scaledHeight) {
            // Clip the text to whole lines so the dialog fits the maximum height
            totalHeight = (textHeight = (scaledHeight - barArea - 17) / lineHeight * lineHeight) + barArea + 17;
        }

        // Each slot row holds: total height, text height, text item, bar area height
        layout[slotOffset + 1] = textHeight;
        layout[slotOffset] = totalHeight;
        layout[slotOffset + 3] = barArea;
        // The text item is built after the clipping above, so it receives the possibly reduced
        // text height.
        layout[slotOffset + 2] = addTextBlock(dialogText, 146 - getScrollbarWidth(), layout[slotOffset + 1], 0);
        fadeLevel = 0;
        saveMenu(activeLayoutB);
    }

    /**
     * Undoes drawDialog: pops the layouts in reverse push order, drops the items, lowers
     * bufferUsed and rewinds the animation.
     */
    private static void restoreLayout() {
        restoreMenu(activeLayoutB);
        clearItems();
        bufferUsed--;
        restoreMenu(activeLayout);
        fadeLevel = 0;
    }

    /**
     * Returns true once the curve level has reached 255. Otherwise it moves fadeLevel to the same
     * end value fadeReset uses and returns false for this call.
     */
    private static boolean isFadedOut() {
        if (interpolate(fadeLevel, highlightColor) < 255) {
            fadeLevel = 16777215;
            return false;
        }
        return true;
    }

    private static void drawAnimatedBar(boolean scrollUp, boolean scrollDown) {
        updateScrollState(layout[(pendingTurn << 2) + 2], scrollUp, scrollDown);
    }

    /**
     * A gameMode value other than 0 or 1 draws a full-width band with lines on its top and
     * bottom edges. Value 0 draws a grey box when highlighted and a red one otherwise. Value 1
     * keeps the default colours when highlighted and turns blue otherwise. Boxes are inset 10
     * pixels and are 156 wide.
     */
    private static void drawPopup(Graphics screenGraphics, int y, int height, boolean highlighted) {
        if (gameMode != 0 && gameMode != 1) {
            screenGraphics.setColor(0x1018);
            screenGraphics.fillRect(0, y, 176, height);
            screenGraphics.setColor(0x26BFBF);
            screenGraphics.drawLine(0, y, 176, y);
            screenGraphics.drawLine(0, y + height, 176, y + height);
            return;
        }
        int fillColor = 0x171D;
        int borderColor = 0x26BFBF;
        if (gameMode == 0) {
            if (highlighted) {
                fillColor = 0xC8C8C8;
                borderColor = 0x585858;
            } else {
                fillColor = 0xFF0000;
                borderColor = 0xD00000;
            }
        } else if (!highlighted) {
            fillColor = 0xFF;
            borderColor = 0xD0;
        }
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(10, y, 156, height);
        screenGraphics.setColor(borderColor);
        screenGraphics.drawRect(10, y, 156, height);
    }

    /**
     * Draws the current dialog slot growing open, or shrinking when revert is set, centred
     * vertically. With fullHeight 121 and level 128, animY = 121 * 128 >> 8 = 60; on a 208-pixel
     * screen the top is (208 - 60) >> 1 = 74, because subtraction binds before the shift.
     */
    private static void drawSlide(Graphics screenGraphics, boolean revert, boolean highlighted) {
        fadeLevel += GameScreen.elapsedTicks;
        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }
        // While fully open, items are unloaded and the text item is updated on every frame.
        if (interpolate(fadeLevel, highlightColor) == 255) {
            freeItemTexts();
            updateItem(layout[(pendingTurn << 2) + 2]);
        }

        int slot = pendingTurn << 2;
        int fullHeight = layout[slot];
        int animLevel = interpolate(fadeLevel, highlightColor);
        int animY = fullHeight * animLevel >> 8;
        if (revert) {
            animY = fullHeight - animY;
        }
        // Panels shorter than 5 pixels are skipped entirely, so the first and last frames draw
        // nothing.
        if (animY < 5) {
            return;
        }
        int yOffset = GameScreen.screenHeight - animY >> 1;

        // forceRedraw stays set from drawDialog until the contents appear, so the panel is
        // repainted on every opening frame and on every closing frame.
        if (forceRedraw || revert) {
            drawPopup(screenGraphics, yOffset, animY, highlighted);
        }
        if (animLevel >= 255 && !revert) {
            int textItem;
            // Only a dirty text item is repainted. The clip is limited to its area, the panel is
            // repainted beneath it, and the x is (176 - offset / 2) / 2.
            if (needsRedraw(textItem = layout[slot + 2])) {
                clipToItem(screenGraphics, textItem, 176 - (getScrollOffset(layout[slot + 2]) >> 1) >> 1, yOffset + 7, 1);
                drawPopup(screenGraphics, yOffset, animY, highlighted);
                drawItemDefault(textItem, screenGraphics, 176 - (getScrollOffset(layout[slot + 2]) >> 1) >> 1, yOffset + 7, 1);
                resetClip(screenGraphics);
            }
            // Passes the stored, possibly clipped, text height as the visible height.
            drawItemAt(layout[slot + 2], screenGraphics, 161, yOffset + 7, layout[slot + 1]);

            // The selection rows sit in the barArea strip whose bottom edge is 5 pixels above the
            // panel's bottom edge.
            if (isRepaintNeeded()) {
                int h = layout[slot + 3];
                int selectionY = yOffset + animY - h - 5;

                clipList(screenGraphics, selectionY, h, true);
                drawPopup(screenGraphics, yOffset, animY, highlighted);
                drawList(screenGraphics, selectionY, h, true, true, true, true);
                resetClip(screenGraphics);
            }
            forceRedraw = false;
        }
    }

    /**
     * Draws a black loading panel of height panelHeight with a progress bar. When a label row
     * exists, the bar moves below it by the label height plus 5. Unlike drawPager, it advances
     * fadeLevel itself.
     */
    private static void drawBar(Graphics screenGraphics, boolean revert) {
        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }
        int dt = GameScreen.elapsedTicks;
        fadeLevel += dt;
        int barTop = 2;
        if (labelRowY >= 0) {
            barTop = 2 + (getItemHeight(labelRowY) + 5);
        }

        int animLevel = interpolate(fadeLevel, highlightColor);
        int animY = panelHeight * animLevel >> 8;
        if (revert) {
            animY = panelHeight - animY;
        }
        int yOffset = GameScreen.screenHeight - animY >> 1;

        if (animY > 5) {
            int borderColor = 0x484848;

            screenGraphics.setColor(0);
            screenGraphics.fillRect(10, yOffset, 156, animY);
            screenGraphics.setColor(borderColor);
            screenGraphics.drawRect(10, yOffset, 156, animY);
        }

        if (animLevel >= 255 && !revert) {
            elapsed += dt;
            // elapsedLocked advances only when no hover item is set or the hover item has already
            // been drawn.
            if (hoverItem < 0 || cellLocked[hoverItem]) {
                elapsedLocked += dt;
            }
            // The bar fills over 4000 time units
            int fillWidth = elapsed * 144 / 4000;
            // done is set once elapsed passes 4000; for example, elapsed 2000 gives 2000 * 144 /
            // 4000 = 72 pixels.
            int done = 0;
            if (fillWidth > 144) {
                fillWidth = 144;
                done = 1;
            }

            if (labelRowY >= 0) {
                drawItemIfDirty(labelRowY, screenGraphics, 88, yOffset + 2, 1, true);
            }

            // Text below the bar changes with time: descRowY at first, fallbackItem after 2000
            // units, and hoverItem once the bar is full.
            if (hoverItem >= 0) {
                int shownItem = descRowY;
                if (done != 0) {
                    shownItem = hoverItem;
                } else if (elapsed > 2000) {
                    shownItem = fallbackItem;
                }

                // Centres the shown item vertically within a row of maxRowWidth pixels, 14 pixels
                // below the bar top.
                drawItemIfDirty(shownItem, screenGraphics, 88, yOffset + barTop + 12 + 2 + (maxRowWidth - getItemHeight(shownItem) >> 1), 1, true);
                updateItem(shownItem);
            }

            // A 146-pixel white frame at x 15 holds a red fill inset by one pixel. The 144-pixel
            // limit ends the fill at 160, inside the frame's right edge at 161.
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(15, yOffset + barTop, 146, 12);
            screenGraphics.setColor(0xA01A1A);
            screenGraphics.fillRect(16, yOffset + barTop + 1, fillWidth, 10);
            updateItem(labelRowY);
        }
        // Keeps forceRedraw set on every closing frame and clears it after an opening frame.
        forceRedraw = revert;
    }

    /**
     * Prepares pager contents: a wrapped text block at the top and a status block at listBottom.
     * Their item ids are kept in rowCount and footerSlot for drawPager, and fadeLevel is rewound
     * so the pager opens from zero.
     */
    private static void setupText(StringBuffer text, StringBuffer status) {
        setChoices(-1, 2);
        bufferUsed = 0;
        updateScrollAll();
        fadeLevel = 0;
        titleX = 156 - getScrollbarWidth();
        rowCount = addTextBlockWrapped(text, titleX, 0, 0, 30, true);
        footerSlot = addTextBlock(status, titleX, listBottom, 0);
        forceRedraw = true;
    }

    /**
     * Items are updated only once the panel is fully open. The clock is advanced after the check,
     * so updates start on the frame after the level reaches 255.
     */
    private static void advanceAnimation() {
        if (interpolate(fadeLevel, highlightColor) == 255) {
            updateAllItems();
        }

        fadeLevel += GameScreen.elapsedTicks;
    }

    /**
     * Draws the pager panel between y 9 and 25 pixels above the bottom, centred within that span.
     * It never advances fadeLevel itself. With a 208-pixel screen, maxHeight is 174; level 128
     * gives 87 pixels, so yOffset = 9 + 43 = 52.
     */
    private static void drawPager(Graphics graphics, boolean reverse) {
        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }

        int maxHeight = GameScreen.screenHeight - 9 - 25;
        int animLevel = interpolate(fadeLevel, highlightColor);
        int animHeight = maxHeight * animLevel >> 8;

        if (reverse) {
            animHeight = maxHeight - animHeight;
        }

        int yOffset = 9 + (maxHeight - animHeight >> 1);

        if (forceRedraw || clearPending || reverse) {
            drawBackground(graphics, false);
        }
        // The panel is repainted on every frame until the opening finishes.
        if (forceRedraw || reverse || animLevel < 255) {
            drawPanel(graphics, yOffset, animHeight);
        }
        if (animLevel >= 255 && !reverse) {
            // A full redraw paints a fresh panel over the items, so both are marked dirty and
            // drawn again below.
            if (forceRedraw) {
                dirtyRegions[rowCount] = true;
                dirtyRegions[footerSlot] = true;
            }
            if (needsRedraw(rowCount)) {
                clipToItem(graphics, rowCount, 88, 20, 1);
                drawPanel(graphics, yOffset, animHeight);
                drawItemDefault(rowCount, graphics, 88, 20, 1);
            }

            if (needsRedraw(footerSlot)) {
                resetClip(graphics);
                clipToItem(graphics, footerSlot, 176 - (getScrollbarWidth() >> 1) >> 1, 45, 1);
                drawPanel(graphics, yOffset, animHeight);
                drawItemDefault(footerSlot, graphics, 176 - (getScrollbarWidth() >> 1) >> 1, 45, 1);
            }
            resetClip(graphics);
            // The footer is drawn from x 172, y 45, with listBottom as its last argument.
            drawItemAt(footerSlot, graphics, 172, 45, listBottom);

            forceRedraw = false;
        }
    }

    /**
     * Paints the scrolling grid background, the splash image and the blinking prompt. When animate
     * is false and clearPending is set, the clip limits drawing to the bottom 20-pixel strip. Only
     * animated calls with no pending clear advance scrollOffset2.
     */
    private static void drawBackground(Graphics screenGraphics, boolean animate) {
        if (!animate && clearPending) {
            screenGraphics.setClip(0, softKeyY, 176, 20);
        }
        if (animate && !clearPending) {
            scrollOffset2 += GameScreen.elapsedTicks;
        }
        // The grid moves one pixel per 32 clock units and repeats every 20 pixels; scrollOffset2
        // 1000 gives (1000 >> 5) % 20 = 11.
        int gridOffset = (scrollOffset2 >> 5) % 20;

        drawTiled(screenGraphics, 0, 0, 176, GameScreen.screenHeight, GameScreen.frameSlots[12][0]);
        screenGraphics.setColor(0x042F2F);
        for (int i = gridOffset; i < 176; i += 20) {
            screenGraphics.drawLine(i, 0, i, GameScreen.screenHeight);
        }
        for (int i = gridOffset; i < GameScreen.screenHeight; i += 20) {
            screenGraphics.drawLine(0, i, 176, i);
        }
        drawChoices(screenGraphics);

        // The splash image is loaded lazily. If loading throws, the stack trace is printed, the
        // field stays null and the next call tries again.
        if (barImage == null) {
            try {
                barImage = Image.createImage("/splash.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the image on x 88 with its top at
        // y 21.
        screenGraphics.drawImage(barImage, 88, 21, 17);

        if (gameState == 2 && demoMode) {
            resetClip(screenGraphics);
            GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
            // The prompt blinks: shown for half of each 20-step cycle
            if (blinkCounter2 >= 10) {
                drawAnchoredString(screenGraphics, getText(0, 179), 88, 10, 17);
            }

            // The pre-increment runs before the modulo, so the counter cycles 0 to 19 and the
            // prompt is visible on ten frames out of every twenty.
            blinkCounter2 = ++blinkCounter2 % 20;
        }

        if (animate) {
            // Animated calls also paint the list rows from y 80, stopping 30 pixels above the
            // bottom edge.
            drawMenu(screenGraphics, 80, GameScreen.screenHeight - 80 - 30, true, true);
            freeItemTexts();
        }

        resetClip(screenGraphics);
    }

    /**
     * Like drawPager, but it advances fadeLevel itself and draws clue rows and a list. The
     * background is painted only while opening. The music flag forces the panel to be repainted.
     */
    private static void drawChoices(Graphics screenGraphics, boolean revert) {
        int maxHeight = GameScreen.screenHeight - 9 - 25;

        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }

        int animLevel = interpolate(fadeLevel += GameScreen.elapsedTicks, highlightColor);
        int animHeight = maxHeight * animLevel >> 8;

        if (revert) {
            animHeight = maxHeight - animHeight;
        }

        if ((forceRedraw || clearPending) && !revert) {
            drawBackground(screenGraphics, false);
        }
        if (forceRedraw || ballsReady || revert) {
            drawPanel(screenGraphics, 9 + (maxHeight - animHeight >> 1), animHeight);
            GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
        }

        if (animLevel >= 255 && !revert) {
            if (needsRedraw(rowCount)) {
                clipToItem(screenGraphics, rowCount, 88, 20, 1);
                drawPanel(screenGraphics, 9 + (maxHeight - animHeight >> 1), animHeight);
                drawImage(rowCount, screenGraphics, 88, 20, 1);
                resetClip(screenGraphics);
            }
            if (isRepaintNeeded()) {
                // The list occupies y 45 with height listBottom, repainted under a clip only when
                // isRepaintNeeded reports a change.
                clipList(screenGraphics, 45, listBottom, true);
                drawPanel(screenGraphics, 9 + (maxHeight - animHeight >> 1), animHeight);
                drawMenu(screenGraphics, 45, listBottom, true, true);
                resetClip(screenGraphics);
            }
            updateAllItems();
            forceRedraw = false;
        }
    }

    /**
     * Clears the screen to black; when only a pending clear is outstanding, the bottom 20-pixel
     * strip is cleared.
     */
    private static void drawBackdrop(Graphics graphics) {
        if (!forceRedraw && clearPending) {
            graphics.setClip(0, softKeyY, 176, 20);
        }
        fillScreen(graphics, 0);
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, GameScreen.screenHeight);
    }

    /**
     * Menu states are drawn only when GameCanvas allows painting and no transition is running. Odd
     * pairs share routines: one value opens a panel and another closes it, as 7 and 13 do for
     * slides, 4 and 14 for the pager, and 6 and 15 for choices. The fall-through call to paintGame
     * always happens while transitioning; when painting is refused otherwise, it is skipped only
     * for states -123 and 124.
     */
    static void paint(Graphics screenGraphics) {
        if (GameScreen.isQueueReady() && !suspended) {
            switch (gameState) {
                case -50:
                    resetClip(screenGraphics);
                    bonusActive = false;
                    break;
                case 2:
                case 5:
                case 18:
                    drawBackground(screenGraphics, true);
                    break;
                case 4:
                case 8:
                case 9:
                    drawPager(screenGraphics, false);
                    break;
                case 6:
                    drawChoices(screenGraphics, false);
                    break;
                case 7:
                case 27:
                    if (forceRedraw || clearPending) {
                        drawBackground(screenGraphics, false);
                    }
                    drawSlide(screenGraphics, false, true);
                    break;
                case 13:
                    drawBackground(screenGraphics, false);
                    drawSlide(screenGraphics, true, true);
                    break;
                case 14:
                    drawPager(screenGraphics, true);
                    break;
                case 15:
                    drawBackground(screenGraphics, false);
                    drawChoices(screenGraphics, true);
                    break;
                case 23:
                case 25:
                    if (forceRedraw) {
                        drawBackground(screenGraphics, false);
                    }
                    drawSlide(screenGraphics, false, true);
                    break;
                case 24:
                case 26:
                    drawBackground(screenGraphics, false);
                    drawSlide(screenGraphics, true, true);
                    break;
                // Three rows are used, and row 2 is centred in footerY. On a full redraw
                // all three are marked dirty; otherwise only the bottom strip is cleared.
                case 47: {
                    if (forceRedraw || clearPending) {
                        if (forceRedraw) {
                            dirtyRegions[0] = true;
                            dirtyRegions[1] = true;
                            dirtyRegions[2] = true;
                        } else {
                            screenGraphics.setClip(0, softKeyY, 176, 20);
                        }
                        drawBackdrop(screenGraphics);
                        resetClip(screenGraphics);
                    }
                    drawChoices(screenGraphics);
                    // Rows 0 and 1 sit 40 and 25 pixels above row 2's top.
                    int rowY = 50 + (footerY - getItemHeight(2) >> 1);
                    if (!cellLocked[0] || dirtyRegions[0] || forceRedraw) {
                        clipToItem(screenGraphics, 0, 88, rowY - 40, 1);
                        drawBackdrop(screenGraphics);
                        drawImage(0, screenGraphics, 88, rowY - 40, 1);
                        resetClip(screenGraphics);
                    }
                    if (!cellLocked[1] || dirtyRegions[1] || forceRedraw) {
                        clipToItem(screenGraphics, 1, 88, rowY - 25, 1);
                        drawBackdrop(screenGraphics);
                        drawImage(1, screenGraphics, 88, rowY - 25, 1);
                        resetClip(screenGraphics);
                    }
                    if (!cellLocked[2] || dirtyRegions[2] || forceRedraw) {
                        clipToItem(screenGraphics, 2, 176 - (getScrollOffset(2) >> 1) >> 1, rowY, 1);
                        drawBackdrop(screenGraphics);
                        drawItemDefault(2, screenGraphics, 176 - (getScrollOffset(2) >> 1) >> 1, rowY, 1);
                        resetClip(screenGraphics);
                    }
                    drawItemAt(2, screenGraphics, 172, 50, footerY);
                    updateAllItems();
                    clearPending = false;
                    forceRedraw = false;
                    break;
                }
                case 50:
                    paint2(screenGraphics);
                    forceRedraw = false;
                    break;
                // An overlay drawn on top of the scene. When field 4 of queuedTrack equals 2
                // and bonusActive is set, a black screen replaces the scene. The overlay is an
                // alternate panel, the progress bar or a slide, checked in that order.
                case 52:
                    if (fullRedraw || forceRedraw) {
                        if (getRecordField(queuedTrack, 4) == 2 && bonusActive) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 176, GameScreen.screenHeight);
                        } else {
                            paint2(screenGraphics);
                        }
                    }
                    if (ballsMoving) {
                        drawScroll(screenGraphics, false);
                    } else if (ballsDone) {
                        drawBar(screenGraphics, false);
                    } else {
                        drawSlide(screenGraphics, false, !saveDirty);
                    }
                    if (fullRedraw) {
                        fullRedraw = false;
                    }
                    break;
                case 53:
                    if (getRecordField(queuedTrack, 4) == 2 && bonusActive) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, GameScreen.screenHeight);
                    } else {
                        paint2(screenGraphics);
                    }
                    if (ballsMoving) {
                        drawScroll(screenGraphics, true);
                    } else if (ballsDone) {
                        drawBar(screenGraphics, true);
                    } else {
                        drawSlide(screenGraphics, true, true);
                    }
                    // After closing, these flags make the next state repaint the scene and all
                    // panels whole.
                    fullRedraw = true;
                    forceRedraw = true;
                    menuDirty = true;
                    break;
                case 54:
                case 58:
                    paintLayers(screenGraphics, 2);
                    drawSlide(screenGraphics, false, true);
                    break;
                case 70:
                    setChoices(-1, -1);
                    if (!bonusStarted) {
                        advanceIntro();
                        paint2(screenGraphics);
                        // The opening transition runs on bonusTimer, while the reverse runs on
                        // 850 - bonusTimer, so the same drawing plays backwards.
                        drawSegmentedBar(screenGraphics, 88, GameScreen.screenHeight >> 1, 176, GameScreen.screenHeight, bonusTimer);
                        break;
                    }
                    advanceIntro();
                    paint2(screenGraphics);
                    drawSegmentedBar(screenGraphics, 88, GameScreen.screenHeight >> 1, 176, GameScreen.screenHeight, 850 - bonusTimer);
                    break;
                case 81: {
                    screenGraphics.setClip(0, 0, 176, GameScreen.screenHeight);
                    screenGraphics.setColor(0);
                    // Black 3-pixel bands cover the top and bottom edges.
                    screenGraphics.fillRect(0, 0, 176, 3);
                    screenGraphics.fillRect(0, GameScreen.screenHeight - 3, 176, 3);
                    resetClip(screenGraphics);
                    if (clearPending) {
                        paintLayers(screenGraphics, 2);
                    }
                    int listHeight = GameScreen.screenHeight - 30 - 35;
                    if (savedScores != null) {
                        // When score slots exist, the list shrinks to leave room for the score box
                        // and a 5-pixel gap.
                        listHeight -= 5 + ClueScreen.listHeight;
                    }
                    if (isRepaintNeeded()) {
                        if (!forceRedraw) {
                            clipList(screenGraphics, 30, listHeight, true);
                            menuDirty = true;
                        }
                        paintLayers(screenGraphics, 2);
                        resetClip(screenGraphics);
                    }
                    drawMenu(screenGraphics, 30, listHeight, true, true);
                    if (forceRedraw) {
                        if (savedScores != null) {
                            if (gameMode == 1) {
                                drawFrameOutline(screenGraphics, 10, listTop, 156, ClueScreen.listHeight, 0x26BFBF);
                            } else {
                                screenGraphics.setColor(0xFFFFFF);
                                screenGraphics.drawRect(10, listTop, 156, ClueScreen.listHeight);
                            }
                            GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
                            bannerBuffer.setLength(0);
                            bannerBuffer.append(getText(1, 19));
                            bannerBuffer.append(getStringPriority("score", 2) + scoreBonus);
                            bannerBuffer.append("\n");
                            GameScreen.appendFormatted(bannerBuffer, getText(99, 14), currentChapter + 1);
                            bannerBuffer.append("\n");
                            bannerBuffer.append(getText(1, 20));
                            // Fixed-point percentage of currentChapter out of 8: currentChapter 3 gives
                            // (3072 / 8) * 100 >> 10 = 37.
                            bannerBuffer.append((currentChapter << 10) / trackCount * 100 >> 10);
                            bannerBuffer.append("%");
                            // The three text lines are centred vertically in the score box.
                            int textHeight = GameScreen.instance.getLineHeight() * 3;
                            drawMultiline(screenGraphics, bannerBuffer, 88, listTop + (ClueScreen.listHeight - textHeight >> 1), 1);
                        }
                        forceRedraw = false;
                    }
                    break;
                }
                case 82:
                case 84:
                case 85:
                    resetClip(screenGraphics);
                    if (clearPending) {
                        paintLayers(screenGraphics, 2);
                    }
                    if (isRepaintNeeded()) {
                        // The list starts at y 50. Its repaint marks the title row dirty, so the
                        // title is drawn again on top at y 30.
                        int listHeight = GameScreen.screenHeight - 50 - 35;
                        if (!forceRedraw) {
                            clipList(screenGraphics, 50, listHeight, false);
                        }
                        menuDirty = true;
                        paintLayers(screenGraphics, 2);
                        drawList(screenGraphics, 50, listHeight, true, false, false, false);
                        resetClip(screenGraphics);
                        dirtyRegions[rowCount] = true;
                    }
                    if (needsRedraw(rowCount)) {
                        clipToItem(screenGraphics, rowCount, 88, 30, 1);
                        menuDirty = true;
                        paintLayers(screenGraphics, 2);
                        drawItemIfDirty(rowCount, screenGraphics, 88, 30, 1, true);
                    }
                    forceRedraw = false;
                    break;
                case 90:
                    resetClip(screenGraphics);
                    if (forceRedraw) {
                        paintLayers(screenGraphics, 2);
                    }
                    drawSlide(screenGraphics, false, true);
                    break;
                case 91:
                    drawSlide(screenGraphics, true, true);
                    break;
                case 120:
                case 121:
                case 126:
                    if (forceRedraw || clearPending) {
                        drawBackdrop(screenGraphics);
                        drawChoices(screenGraphics);
                    }
                    drawSlide(screenGraphics, false, true);
                    break;
                case 122:
                    drawBackdrop(screenGraphics);
                    drawSlide(screenGraphics, true, true);
                    forceRedraw = true;
                    break;
                case 123:
                case 124:
                case 125:
                    if (forceRedraw || clearPending) {
                        // Full-screen colour card with a centred sprite: state 123 uses red and
                        // sprite 0, while 124 and 125 use black with sprites 1 and 2.
                        ImageSprite sprite = GameScreen.frameSlots[9][0];
                        int color = 0xFF2D00;
                        switch (gameState) {
                            case 124:
                                sprite = GameScreen.frameSlots[9][1];
                                color = 0;
                                break;
                            case 125:
                                sprite = GameScreen.frameSlots[9][2];
                                color = 0;
                                break;
                            default:
                                break;
                        }
                        fillScreen(screenGraphics, color);
                        drawSprite(screenGraphics, sprite, 88, GameScreen.screenHeight >> 1, 0, 3);
                        forceRedraw = false;
                    }
                    // The clock keeps running while the card is shown, even though nothing here is
                    // animated.
                    fadeLevel += GameScreen.elapsedTicks;
                    break;
                case 180:
                case 182:
                    if (forceRedraw) {
                        drawBackdrop(screenGraphics);
                    }
                    drawSlide(screenGraphics, false, true);
                    drawChoices(screenGraphics);
                    break;
                case 183:
                    drawBackdrop(screenGraphics);
                    drawSlide(screenGraphics, true, true);
                    break;
                default:
                    break;
            }
            // Any handled state consumes the pending clear, so the bottom-strip repaint happens
            // only once.
            if (clearPending) {
                clearPending = false;
            }
            return;
        }
        if (gameState != -123 && gameState != 124 || suspended) {
            GameScreen.drawLoading(screenGraphics);
        }
    }

    /*
     * Runs the game's front end and level flow as a frame-driven state machine: run() is called once
     * per frame, samples keys, executes the case for the current state and then commits stateTimer.
     * Negative states build a screen once (menus, dialogs, text blocks, softkeys) and hand over to a
     * positive state that polls input for it every frame. Dialogs and transitions pass their target
     * through returnState, fallbackState, nextState or scrollY, so the setup state
     * must assign these before the waiting state reads them. All data is static and shared across
     * frames: reusable text buffers, selection indexes, progress values read through getStringPriority, and the
     * saved context used to resume after the pause menu.
     */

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
			initialized = true;
			if (currentChapter < 7 && currentChapter >= 0) {
				stateTimer = -58;
			}
		}
		// Until the engine reports it is loaded, each frame does one loading step and returns, so
		// no state logic runs; syncState runs once, on the frame loading completes.
		if (!GameScreen.isQueueReady()) {
			GameScreen.processQueue();
			if (GameScreen.isQueueReady()) {
				GameScreen.resetQueue();
			}
			return;
		}
		// Confirm and cancel act on key release, while the down state is used only to detect the
		// first frame of a press.
		boolean releasedSelect = GameScreen.instance.isReleased((byte) 27);
		boolean releasedCancel = GameScreen.instance.isReleased((byte) 29);
		boolean pressedSelect = GameScreen.instance.isPressed((byte) 27);
		boolean pressedCancel = GameScreen.instance.isPressed((byte) 29);
		if (pressedSelect) {
			if (!textWrapped) {
				clearPending = true;
			}
			textWrapped = true;
		} else {
			textWrapped = false;
		}
		if (pressedCancel) {
			if (!textComplete) {
				clearPending = true;
			}
			textComplete = true;
		} else {
			textComplete = false;
		}
		// Each action has two key codes, and the directional checks fire on first press and then
		// again every 250 ms while the key is held.
		boolean actionPressed = GameScreen.instance.isHeld((byte) 8) || GameScreen.instance.isHeld((byte) 21);
		boolean leftKey = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
		boolean rightKey = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
		boolean upKey = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
		boolean downKey = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
		if (gameState == 50 || gameState == 52) {
			pieceLimit += GameScreen.elapsedTicks;
		}
		// Labelled so that the nested switch in state -52 can leave this switch without reaching
		// its own stateTimer assignment.
		stateSwitch: switch (gameState) {
			// Error message reached from state 180 when the settings record could neither be read
			// nor written.
			case -182:
				bufferUsed = 0;
				updateScrollAll();
				initSimpleMenu();
				setChoices(4, -1);
				setText(bodyText, getText(0, 176));
				showMessage(bodyText);
				stateTimer = 182;
				break;
			// First-run message screen; state 180 then checks the settings record.
			case -180:
				setText(bodyText, getText(0, 178));
				drawDialog(bodyText, null, null, -1, -1, false);
				scrollToEnd(layout[(pendingTurn << 2) + 2]);
				stateTimer = 180;
				break;
			case -126:
				appendLabel(getText(0, 2), 200, returnState);
				stateTimer = 126;
				break;
			// Start of the splash cycle: each of states 124, 125 and 123 lasts 3000 ms or until a
			// key is pressed, using fadeLevel.
			case -123:
				setChoices(-1, -1);
				fadeLevel = 0;
				forceRedraw = true;
				stateTimer = 124;
				break;
			// Sound prompt; state 121 enables sound only when the tag chosen is 1.
			case -121:
				bufferUsed = 0;
				updateScrollAll();
				initSimpleMenu();
				appendLabel(getText(0, 137), 1, 0);
				setChoices(4, 3);
				forceRedraw = true;
				stateTimer = 121;
				break;
			// These pause actions only record which action is being confirmed; -80, the rebuilt
			// pause menu, is where cancelling returns.
			case -94:
				scrollY = 94;
				flashTimer = -80;
				stateTimer = -90;
				break;
			case -93:
				scrollY = 93;
				flashTimer = -80;
				stateTimer = -90;
				break;
			case -92:
				setChoices(4, 2);
				showConfirm(getText(0, 44), 92, -80);
				stateTimer = 90;
				break;
			// Text 0 asks about action 89, text 47 about 93, and text 1 about any other action
			// such as 88 or 94.
			case -90: {
				setChoices(4, 2);
				int textId = 1;
				if (scrollY == 89) {
					textId = 0;
				} else if (scrollY == 93) {
					textId = 47;
				}
				showConfirm(getText(0, textId), scrollY, flashTimer);
				stateTimer = 90;
			}
			// falls through: the confirmation handles input in the same frame
			case 90: {
				handleNavigation(upKey, downKey, false);
				// Confirming takes the tag of the focused choice as the action; cancelling forces
				// -80. Both go through state 91, which waits for the transition before jumping.
				if (actionPressed || releasedSelect) {
					scrollY = selectedId();
					stateTimer = 91;
				}
				if (releasedCancel) {
					scrollY = -80;
					stateTimer = 91;
				}
				break;
			}
			case -89:
				scrollY = 89;
				flashTimer = -80;
				stateTimer = -90;
				break;
			case -88:
				scrollY = 88;
				flashTimer = -80;
				stateTimer = -90;
				break;
			// Rebuilds the pause menu; while not in play it offers the three inventory panels (82,
			// 84, 85), and during play it offers restart (-93) and a save-related entry that goes
			// to -92 or -94 depending on whether savedScores exists.
			case -80:
				GameScreen.resetQueue();
				initSimpleMenu();
				addItem(getText(0, 45), 86);
				if (lastSelection == 0) {
					addItem(getText(0, 175), 82);
					addItem(getText(0, 41), 84);
					addItem(getText(0, 42), 85);
				} else {
					addItem(getText(0, 46), -93);
					if (savedScores != null) {
						addItem(getText(0, 43), -92);
					} else {
						addItem(getText(0, 43), -94);
					}
				}
				// The toggle entry's label reflects the current setting: text 140 when
				// settingState is 1, otherwise text 139.
				if (GameScreen.musicMode == 1) {
					addItem(getText(0, 140), 87);
				} else {
					addItem(getText(0, 139), 87);
				}
				addItem(getText(0, 142), -89);
				addItem(getText(0, 143), -88);
				restoreScroll(exitMenuItems);
				stateTimer = 81;
				rowCount = layoutText(getText(0, 38));
				setChoices(4, 8);
				forceRedraw = true;
				break;
			case -58:
				setText(bodyText, getText(1, 175));
				drawDialog(bodyText, null, null, -1, -1, false);
				// Set to 16777215 (0xFFFFFF) here, as in state 17.
				fadeLevel = 16777215;
				scrollToEnd(layout[(pendingTurn << 2) + 2]);
				stateTimer = 58;
				break;
			// Builds the level summary; it runs after state 58 has already advanced currentChapter, so
			// for any level but the last it shows currentChapter rather than currentChapter + 1 and uses
			// stageDurations[currentChapter - 1].
			case -54: {
				if (pressedKey < 0) {
					pressedKey = 0;
				}
				bodyText.setLength(0);
				if (isFinalChapter()) {
					GameScreen.appendFormatted(bodyText, getText(99, 14), currentChapter + 1);
				} else {
					GameScreen.appendFormatted(bodyText, getText(99, 14), currentChapter);
				}
				bodyText.append(getText(1, 44));
				if (saveLoaded && !isFinalChapter()) {
					bodyText.append("\n");
					bodyText.append(getText(1, 43));
					// Shows only the first active quest: the first inventory key of the form 'q'
					// plus a digit with count 1; for example "q3" gives quest index 2.
					for (int n = 0; n < savedCount; n++) {
						char digit;
						if (savedNames[n].length() != 0 && savedNames[n].charAt(0) == 'q' && getStringField(n, 2) == 1
								&& (digit = savedNames[n].charAt(1)) <= '9' && digit >= '0') {
							int quest = savedNames[n].charAt(1) - 48 - 1;
							bodyText.append(getHintText(quest));
							bodyText.append("\n");
							break;
						}
					}
				}
				bodyText.append(getText(1, 172));
				// play time as hours, minutes and seconds
				long hours = pieceLimit / 3600000;
				int rest = (int) (pieceLimit - hours * 3600000L);
				if (hours > 0L) {
					bodyText.append(hours);
					bodyText.append("h ");
				}
				long minutes = rest / 60000;
				int remainder = (int) (rest - minutes * 60000L);
				if (minutes > 0L) {
					bodyText.append(minutes);
					bodyText.append("m ");
				}
				long seconds;
				if ((seconds = remainder / 1000) > 0L) {
					bodyText.append(seconds);
					bodyText.append("s");
				}
				// pieceLimit is cleared once shown, so the next level's total starts from zero.
				pieceLimit = 0;
				int parTime;
				if (isFinalChapter()) {
					parTime = stageDurations[currentChapter];
				} else {
					parTime = stageDurations[currentChapter - 1];
				}
				// Finishing within par time adds a 500 point bonus to the stored score before the
				// rating is computed.
				if (lastScore <= parTime) {
					bodyText.append("\n");
					bodyText.append(getText(1, 23));
					bodyText.append(500);
					setStringByName("score", 2, getStringPriority("score", 2) + 500);
				}
				lastScore = 0;
				bodyText.append("\n");
				bodyText.append(getText(1, 22));
				int rating = 2;
				if (depth != 0) {
					int score = getStringPriority("score", 2);
					// One third of depth in 10-bit fixed point; with depth 90 this
					// is (90 << 10) / 3 >> 10 = 30, so a score below 30 rates 0, below 60 rates 1,
					// and higher rates 2. With no credits the rating stays at 2.
					int third = (depth << 10) / 3 >> 10;
					if (score < third) {
						rating = 0;
					} else if (score < third << 1) {
						rating = 1;
					}
				}
				bodyText.append(getText(1, bonusIndexes[rating]));
				bodyText.append("\n");
				bodyText.append(getText(1, 21));
				// The total shown is the stored score plus the score carried in scoreBonus.
				bodyText.append(getStringPriority("score", 2) + scoreBonus);
				if (bonusAwarded || bonusShown) {
					bodyText.append("\n\n");
					bodyText.append(getText(1, 24));
					if (bonusAwarded) {
						bodyText.append(getText(0, 53));
						if (bonusShown) {
							bodyText.append(", ");
						}
					}
					if (bonusShown) {
						bodyText.append(getText(0, 61));
					}
				}
				// Unlock flags are cleared after the first summary so the unlock notice appears
				// only once.
				bonusAwarded = false;
				bonusShown = false;
				if (isFinalChapter()) {
					drawDialog(bodyText, null, getText(99, 15), 1, 0, true);
				} else {
					drawDialog(bodyText, getText(99, 16), null, 1, 0, true);
				}
				saveGame();
				stateTimer = 54;
				break;
			}
			// Shows the next script entry; past the end of the script an empty line is used, which
			// leads straight back to play.
			case -52: {
				ballsDone = false;
				ballsMoving = false;
				int scriptType = firstVisibleLine <= lineCount ? lineOffsets[firstVisibleLine] : 0;
				StringBuffer scriptLine;
				if (firstVisibleLine > lineCount) {
					titleBuffer.setLength(0);
					scriptLine = titleBuffer;
				} else {
					scriptLine = lines[firstVisibleLine++];
				}
				switch (scriptType) {
					case 1:
					case 3:
					case 4: {
						ballsDone = true;
						fadeLevel = 0;
						elapsed = 0;
						elapsedLocked = 0;
						int indent = 0;
						if (gameMode == 0) {
							indent = 2;
						}
						panelHeight = 16;
						int titleId = 171;
						if (scriptType == 1) {
							titleId = 169;
						} else if (scriptType == 3) {
							titleId = 170;
						}
						bannerBuffer.setLength(0);
						bannerBuffer.append(getText(1, titleId));
						labelRowY = addTextBlockAligned(bannerBuffer, 146, GameScreen.screenHeight, indent, 30);
						// Prompt height is a 16 pixel base, 5 plus the title height, and 5 plus
						// the tallest of the body and the two label blocks.
						panelHeight += 5 + getItemHeight(labelRowY);
						int leftId = 167;
						int rightId = 168;
						if (scriptType == 3) {
							leftId = 165;
							rightId = 166;
						}
						bannerBuffer.setLength(0);
						bannerBuffer.append(getText(1, leftId));
						descRowY = addTextBlockAligned(bannerBuffer, 146, GameScreen.screenHeight, indent, 10);
						bannerBuffer.setLength(0);
						bannerBuffer.append(getText(1, rightId));
						fallbackItem = addTextBlockAligned(bannerBuffer, 146, GameScreen.screenHeight, indent, 10);
						if ((maxRowWidth = getItemHeight(hoverItem = addTextBlockAligned(scriptLine, 146, GameScreen.screenHeight, indent, 30))) < getItemHeight(descRowY)) {
							maxRowWidth = getItemHeight(descRowY);
						}
						if (maxRowWidth < getItemHeight(fallbackItem)) {
							maxRowWidth = getItemHeight(fallbackItem);
						}
						panelHeight += 5 + maxRowWidth;
						// A type 3 prompt continues into the alert sequence at state 70; types 1
						// and 4 return to play.
						if (scriptType == 3) {
							returnState = 70;
							break;
						}
						returnState = 50;
						break;
					}
					case 2: {
						ballsMoving = true;
						ImageSprite[] items = GameScreen.loadSprites(24587);
						if (activeLayout == null) {
							activeLayout = defaultLayoutA;
						}
						if (activeLayoutB == null) {
							activeLayoutB = defaultLayoutB;
						}
						loadedSprites = items;
						saveMenu(activeLayout);
						loadProgress += itemScroll;
						initMenu(146, 16, false, false, 0, 0, 0, 0, 0);
						addItem(getText(1, 7), 0);
						// Item panel height is 10 + first item height + 10 + defaultLabelY * itemScroll
						// + 5, so the panel must be sized after saveMenu(activeLayout) has set
						// defaultLabelY and itemScroll.
						layout[pendingTurn << 2] = 10 + items[0].height + 10 + defaultLabelY * itemScroll + 5;
						fadeLevel = 0;
						saveMenu(activeLayoutB);
						ballsReady = true;
						// After the item list closes, the script goes on with its next entry.
						returnState = -52;
						break;
					}
					default:
						if (scriptLine.length() > 0) {
							showMessage(scriptLine);
							returnState = 50;
							break;
						}
						// With no text left the dialog is skipped: play resumes at once and the
						// later stateTimer = 52 is bypassed.
						stateTimer = 50;
						break stateSwitch;
				}
				stateTimer = 52;
				break;
			}
			case -50: {
				// Reloads the element indexes from stored values because they may have been reset
				// to -1 after the previous level.
				currentScreen = getStringPriority("bg", 2);
				charId = getStringPriority("char1", 2);
				heartIndex = getStringPriority("heart_rate", 2);
				currentLevel = getStringPriority("map", 2);
				if (charId != -1) {
					resetAim();
				}
				refreshScreen();
				setSpeedForDifficulty();
				setChoices(0, 1);
				startLevel();
				int levelType = getRecordField(queuedTrack, 4);
				boolean hasScript = false;
				// Only level types other than -1, 1 and 2 run an opening script.
				if (levelType != -1 && levelType != 2 && levelType != 1) {
					int scriptId = getRecordField(queuedTrack, 5);
					hasScript = true;
					clearLines();
					addLine(getLineBuffer(scriptId), 0);
				}
				if (hasScript) {
					stateTimer = -52;
				} else {
					stateTimer = 50;
				}
				forceRedraw = true;
				break;
			}
			// Loads or starts a game. When continuing, record 2 + pressedKey is read as three
			// ints in order: scoreBonus, pieceLimit, lastScore. With pressedKey -1 this reads
			// record 1.
			case -48:
				bonusStarted = false;
				clearState();
				if (canScrollBack) {
					recordOffset = 0;
					if ((recordBuffer = GameCanvas.loadSlot(2 + pressedKey)) != null) {
						restoreState();
						scoreBonus = readInt();
						pieceLimit = readInt();
						lastScore = readInt();
					}
					frameCount = getStringPriority("score", 2) + scoreBonus;
					recordBuffer = null;
					recordOffset = 0;
					saveProgress(-1);
				} else {
					currentChapter = 0;
					queuedTrack = 0;
					loadChapter();
					saveProgress(-1);
					saveProgress(currentChapter);
				}
				depth = getStringPriority("total_cred", 2);
				currentScreen = getStringPriority("bg", 2);
				charId = getStringPriority("char1", 2);
				heartIndex = getStringPriority("heart_rate", 2);
				currentLevel = getStringPriority("map", 2);
				// A stored "i16" value of 1 selects display mode 1; anything else selects mode 0.
				if (getStringPriority("i16", 2) == 1) {
					gameMode = 1;
				} else {
					gameMode = 0;
				}
				stateTimer = 48;
				break;
			case -47:
				showTextPage(0, 0, 0, 0);
				returnState = 49;
				stateTimer = 47;
				break;
			case -31:
				showTextPage(155, 156, 157, 2);
				returnState = 56;
				stateTimer = 47;
				break;
			// Demo info screen; only the first applicable limit is described, in the order game
			// count, play count, time. The time limit is in milliseconds and is shown in seconds.
			case -30: {
				columnIndex = 1;
				setChoices(6, 3);
				GameScreen.instance.playSound(-1);
				bufferUsed = 0;
				updateScrollAll();
				int titleIndent = 0;
				int bodyIndent = 0;
				if (gameMode == 0) {
					titleIndent = 2;
					bodyIndent = 2;
				}
				bannerBuffer.setLength(0);
				bannerBuffer.append(getText(0, 152));
				addTextBlockWrapped(bannerBuffer, 156, 0, titleIndent, 30, true);
				bannerBuffer.setLength(0);
				bodyText.setLength(0);
				bannerBuffer.append(getText(0, 153));
				if (AppSettings.demoGameLimited) {
					GameScreen.appendFormatted(bodyText, getText(0, 154), AppSettings.demoGameLimit);
				} else if (AppSettings.demoPlayLimited) {
					GameScreen.appendFormatted(bodyText, getText(0, 180), readSaveSlot());
				} else if (AppSettings.demoTimeLimited) {
					GameScreen.appendFormatted(bodyText, getText(0, 181), AppSettings.demoTimeLimit / 1000);
				}
				addTextBlockWrapped(bannerBuffer, 156, 0, bodyIndent, 30, true);
				addTextBlockWrapped(bodyText, 156 - getScrollbarWidth(), footerY, bodyIndent, 30, false);
				forceRedraw = true;
				returnState = -47;
				stateTimer = 47;
				break;
			}
			case -25: {
				bodyText.setLength(0);
				bodyText.append(getText(0, 160));
				showMessage(bodyText);
				cellConnected[countdown] = true;
				saveGame();
				stateTimer = 25;
				break;
			}
			case -23:
				bodyText.setLength(0);
				if (cellConnected[countdown]) {
					bodyText.append(getText(0, 159));
				} else {
					bodyText.append(getText(0, 158));
				}
				showMessage(bodyText);
				stateTimer = 23;
				break;
			// Level select list: levels up to pressedKey are enabled and labelled with their
			// upper-cased names, while later ones are disabled and show only their 1-based number.
			case -18: {
				loadGame();
				bufferUsed = 0;
				updateScrollAll();
				loadProgress = 0;
				initSimpleMenu();
				initSimpleMenu();
				setChoices(4, 2);
				int level = 0;
				String levelFormat = getText(99, 14);
				for (; level <= pressedKey; level++) {
					bodyText.setLength(0);
					GameScreen.appendFormatted(bodyText, levelFormat, level + 1);
					bodyText.append(": ");
					bodyText.append(getText(1, frameIds[level]).toUpperCase());
					addBufferEntry(bodyText, null, level, true, -1);
				}
				for (; level < trackCount; level++) {
					bodyText.setLength(0);
					GameScreen.appendFormatted(bodyText, levelFormat, level + 1);
					addBufferEntry(bodyText, null, level, false, -1);
				}
				stateTimer = 18;
				break;
			}
			// Reached only from the options entry that exists when record 1 exists; confirm goes
			// to 17 and cancel back to the options menu.
			case -12:
				returnState = 17;
				fallbackState = -5;
				appendLabel(getText(0, 37), returnState, fallbackState);
				stateTimer = 7;
				break;
			case -9:
				if (AppSettings.softkeyReverse) {
					setText(bodyText, getText(0, 185));
				} else {
					setText(bodyText, getText(0, 74));
				}
				// Help text for the six modes in display order; modes 4 and 5 also get the suffix
				// from text 73.
				for (int n = 0; n < 6; n++) {
					bodyText.append("\n\n");
					bodyText.append(getText(0, buttonImageIds[alignmentOrder[n]]));
					if (alignmentOrder[n] == 4 || alignmentOrder[n] == 5) {
						bodyText.append(getText(0, 73));
					}
					bodyText.append("\n");
					bodyText.append(getText(0, buttonPressedImageIds[alignmentOrder[n]]));
				}
				setText(bannerBuffer, getText(0, 29));
				setupText(bannerBuffer, bodyText);
				// A new buffer is assigned after setupText so that the buffer just handed to it is
				// not reused by later screens.
				bodyText = new StringBuffer();
				stateTimer = 8;
				forceRedraw = true;
				break;
			case -8: {
				titleBuffer.setLength(0);
				titleBuffer.append(getText(0, 30));
				bannerBuffer.setLength(0);
				// The version comes from the standard MIDlet-Version attribute, and the support
				// contact from an application property, with a built-in fallback.
				GameScreen.appendFormatted(bannerBuffer, getText(0, 75), GameScreen.midlet.getAppProperty("MIDlet-Version"));
				String supportMail;
				if ((supportMail = GameScreen.midlet.getAppProperty("Glu-Support-Mail")) == null) {
					supportMail = "support@publisher.example";
				}
				if (initialized) {
					bannerBuffer.setLength(0);
					bannerBuffer.append(getText(0, 182));
					bannerBuffer.append("\n $Name: GEMINIDIV_20090728-2256_J $\n\n");
					initialized = false;
				}
				GameScreen.appendFormatted(bannerBuffer, getText(0, 173), supportMail);
				setupText(titleBuffer, bannerBuffer);
				stateTimer = 8;
				forceRedraw = true;
				break;
			}
			case -7:
				setChoices(4, 2);
				appendLabel(getText(99, 3), returnState, fallbackState);
				stateTimer = 7;
				break;
			// Mode list: locked modes are still listed, with a " (LOCKED)" suffix and added
			// disabled so they cannot be chosen.
			case -6:
				fadeLevel = 0;
				setChoices(4, 2);
				bufferUsed = 0;
				updateScrollAll();
				initMenu(168, 50, true, false, 74, 0, 1, 0, 1);
				for (int n = 0; n < 6; n++) {
					if (isUnlocked(buttonOrder[n])) {
						addEntry(getText(0, buttonImageIds[alignmentOrder[n]]), getText(0, buttonFocusImageIds[alignmentOrder[n]]), buttonOrder[alignmentOrder[n]], true, directionOrder[alignmentOrder[n]]);
					} else {
						setText(bannerBuffer, getText(0, buttonImageIds[alignmentOrder[n]]));
						bannerBuffer.append(" (LOCKED)");
						setText(bodyText, getText(0, buttonFocusImageIds[alignmentOrder[n]]));
						addBufferEntry(bannerBuffer, bodyText, buttonOrder[alignmentOrder[n]], false, directionOrder[alignmentOrder[n]]);
					}
				}
				restoreScroll(pauseMenuItems);
				setText(titleBuffer, getText(0, 26));
				rowCount = addTextBlockWrapped(titleBuffer, 176, GameScreen.instance.getLineHeight() << 1, 0, 30, true);
				GameScreen.instance.playSound(0);
				forceRedraw = true;
				// scrollY 94 arrives from the pause menu's quit-to-modes path; it is cleared
				// so this extra isFadedOut happens only once.
				if (scrollY == 94) {
					scrollY = -1;
					isFadedOut();
				}
				stateTimer = 6;
				break;
			case -5:
				bufferUsed = 0;
				updateScrollAll();
				initSimpleMenu();
				setChoices(4, 2);
				if (GameScreen.musicMode == 1) {
					addItem(getText(0, 140), 20);
				} else {
					addItem(getText(0, 139), 20);
				}
				addItem(getText(0, 172), -18);
				if (GameCanvas.loadSlot(1) != null) {
					addItem(getText(0, 36), -12);
				}
				restoreScroll(optionsMenuItems);
				forceRedraw = true;
				stateTimer = 5;
				break;
			case -4:
				stateTimer = 4;
				buildSummary();
				break;
			// Main menu: the play label is text 20, text 25 when a save exists, and in demo mode
			// text 21 or 22.
			case -1: {
				stateTimer = 2;
				bufferUsed = 0;
				updateScrollAll();
				loadProgress = 0;
				initSimpleMenu();
				if (demoMode) {
					addItem(getText(0, 19), 21);
				}
				int playTextId = 20;
				if (loadGame()) {
					playTextId = 25;
				}
				if (demoMode) {
					if (loadGame()) {
						playTextId = 22;
					} else {
						playTextId = 21;
					}
				}
				addItem(getText(0, playTextId), 3);
				String upsellEnabled;
				// The upsell entry appears only when the enable property is "true", a URL property
				// exists, and wapType is 2.
				if ((upsellEnabled = GameScreen.midlet.getAppProperty("Glu-Upsell-Enabled")) != null && AppSettings.wapType == 2) {
					String upsellText = GameScreen.midlet.getAppProperty("Glu-Upsell-Text");
					if (upsellEnabled.equals("true") && GameScreen.midlet.getAppProperty("Glu-Upsell-URL") != null) {
						if (upsellText == null) {
							upsellText = getText(0, 24);
						}
						bannerBuffer.setLength(0);
						bannerBuffer.append(upsellText);
						addStyledEntry(bannerBuffer, null, 11, true, -1, 3, 3);
						flashing = true;
					}
				}
				readSaveState();
				if (!saveFailed) {
					placeStartPieces();
				}
				// In demo mode the modes entry is added disabled with tag -118, which state 2
				// ignores.
				if (saveFailed) {
					if (demoMode) {
						String modesText = getText(0, 26);
						bannerBuffer.setLength(0);
						bannerBuffer.append(modesText);
						addBufferEntry(bannerBuffer, null, -118, false, -1);
					} else {
						addItem(getText(0, 26), -6);
					}
				}
				addItem(getText(0, 28), -4);
				addItem(getText(0, 27), -5);
				addItem(getText(0, 29), -9);
				addItem(getText(0, 30), -8);
				addItem(getText(0, 31), 12);
				restoreScroll(mainMenuItems);
				GameScreen.instance.playSound(0);
				break;
			}
			// Boot step: allocates the text pools, starts with sound off and no music, and reads
			// demo, cheat and game-limit properties before loading the first resources and
			// starting the splash cycle.
			case 0: {
				for (int n = 0; n < 30; n++) {
					lineBuffers[n] = new StringBuffer();
				}
				for (int n = 0; n < 10; n++) {
					menuLabels[n] = new StringBuffer();
				}
				for (int n = 0; n < 31; n++) {
					itemTexts[n] = new StringBuffer();
				}
				GameScreen.instance.setMusic(0);
				GameScreen.instance.playSound(-1);
				String demoEnabled;
				if ((demoEnabled = GameScreen.midlet.getAppProperty("Glu-Demo-Enabled")) != null && AppSettings.wapType == 2
						&& demoEnabled.equals("true") && GameScreen.midlet.getAppProperty("Glu-Demo-URL") != null) {
					demoMode = true;
				}
				// A failure while reading the cheat property leaves cheats disabled.
				try {
					String cheats;
					if ((cheats = GameScreen.midlet.getAppProperty("Glu-Cheats-Enable")) != null
							&& cheats.trim().equals("true")) {
						cheatsEnabled = true;
					}
				} catch (Exception ex) {
					cheatsEnabled = false;
				}
				String gameLimit;
				if ((gameLimit = GameScreen.midlet.getAppProperty("Glu-Demo-Game-Limit")) != null) {
					int limit;
					// A game limit below 1 is raised to 1.
					if ((limit = GameCanvas.parseIntOr(gameLimit, 0)) < 1) {
						limit = 1;
					}
					demoGameLimit = limit;
				}
				resetBuffers();
				gameMode = 2;
				GameScreen.enqueueSprite(24584, 0);
				GameScreen.enqueueSprite(24585, 1);
				GameScreen.setScene(0);
				GameScreen.enqueueSprite(23552, 9);
				readSaveState();
				stateTimer = -123;
				break;
			}
			// On the first pass the intro message (-180) is shown before nextState is used.
			case 1:
				if (!stateChanged) {
					stateTimer = -180;
				} else {
					stateTimer = nextState;
				}
				updateScrollAll();
				resetBuffers();
				gameMode = 2;
				GameScreen.enqueueSprite(24585, 1);
				GameScreen.enqueueSprite(24583, 13);
				GameScreen.enqueueSprite(24580, 12);
				GameScreen.setScene(0);
				break;
			case 2: {
				handleNavigation(upKey, downKey, false);
				setChoices(4, 3);
				saveScroll(mainMenuItems);
				// A selection is ignored on any frame where left or right was also pressed; cancel
				// leads to the quit prompt.
				if (!upKey && !downKey) {
					if (!actionPressed && !releasedSelect) {
						if (releasedCancel) {
							stateTimer = 12;
						}
						break;
					}
					if (selectedId() != -118) {
						stateTimer = selectedId();
					}
				}
				break;
			}
			case 3:
				// Continue when a save exists (pressedKey -1 selects the latest save); either way
				// state 57 begins loading.
				clearState();
				if (loadGame()) {
					canScrollBack = true;
					pressedKey = -1;
				} else {
					canScrollBack = false;
				}
				stateTimer = 57;
				break;
			case 4:
			case 8:
			case 9:
				advanceAnimation();
				// Any key first goes to isFadedOut; while it returns false the method returns before
				// the state commit.
				if (GameScreen.instance.wasHeldLastFrame() && !isFadedOut()) {
					return;
				}
				updateScrollState(footerSlot, upKey, downKey);
				if (releasedCancel) {
					bufferUsed -= 2;
					fadeLevel = 0;
					bufferUsed = 0;
					updateScrollAll();
					stateTimer = 14;
				}
				break;
			case 5: {
				handleNavigation(upKey, downKey, false);
				saveScroll(optionsMenuItems);
				if (actionPressed || releasedSelect) {
					stateTimer = selectedId();
				}
				if (releasedCancel) {
					GameScreen.clearArray(optionsMenuItems);
					stateTimer = -1;
				}
				break;
			}
			case 6: {
				// While isFadedOut returns false on a key press, the frame ends here, before
				// navigation or the state commit.
				if (GameScreen.instance.wasHeldLastFrame() && !isFadedOut()) {
					return;
				}
				handleNavigation(upKey, downKey, false);
				saveScroll(pauseMenuItems);
				// Selection is accepted only when isSelectionEnabled agrees and no left or right press
				// arrived in the same frame.
				if (!upKey && !downKey && (actionPressed || releasedSelect) && isSelectionEnabled()) {
					countdown = selectedId();
					if (!demoMode) {
						stateTimer = 22;
					} else {
						nextState = -23;
						stateTimer = 15;
					}
				}
				if (releasedCancel) {
					GameScreen.clearArray(pauseMenuItems);
					nextState = -1;
					stateTimer = 15;
					fadeLevel = 0;
				}
				break;
			}
			// Shared yes/no prompt: confirming continues with the chosen tag, cancelling with
			// fallbackState, both after a transition in state 13.
			case 7: {
				handleNavigation(upKey, downKey, false);
				if (!actionPressed && !releasedSelect) {
					if (releasedCancel && isFadedOut()) {
						stateTimer = 13;
						returnState = fallbackState;
						restoreLayout();
					}
					break;
				}
				if (isFadedOut()) {
					stateTimer = 13;
					returnState = selectedId();
					restoreLayout();
				}
				break;
			}
			// Opens the upsell URL and then shuts down through state 200.
			case 11: {
				String upsellUrl;
				if ((upsellUrl = GameScreen.midlet.getAppProperty("Glu-Upsell-URL")) != null) {
					GameScreen.instance.openUrl(upsellUrl);
				}
				stateTimer = 200;
				break;
			}
			case 12:
				returnState = 200;
				fallbackState = -1;
				setChoices(4, 2);
				appendLabel(getText(99, 2), returnState, fallbackState);
				stateTimer = 7;
				break;
			// States 13, 14, 15, 122 and 183 only wait for the transition to finish before moving
			// on.
			case 13:
				if (isFadeDone()) {
					stateTimer = returnState;
				}
				break;
			case 14:
				advanceAnimation();
				if (isFadeDone()) {
					stateTimer = -1;
				}
				break;
			case 15:
				if (isFadeDone()) {
					stateTimer = nextState;
				}
				break;
			case 17:
				setText(bodyText, getText(0, 178));
				drawDialog(bodyText, null, null, -1, -1, false);
				fadeLevel = 16777215;
				scrollToEnd(layout[(pendingTurn << 2) + 2]);
				stateTimer = 27;
				break;
			// Choosing a level sets canScrollBack and uses the tag as pressedKey, so state -48
			// reads record 2 + level.
			case 18: {
				handleNavigation(upKey, downKey, false);
				if ((actionPressed || releasedSelect) && isSelectionEnabled()) {
					canScrollBack = true;
					pressedKey = selectedId();
					returnState = 19;
					fallbackState = -18;
					appendLabel(getText(0, 136), returnState, fallbackState);
					stateTimer = 7;
				}
				if (releasedCancel) {
					stateTimer = -5;
				}
				break;
			}
			case 19:
				clearState();
				stateTimer = 57;
				break;
			case 20:
				GameScreen.toggleMusic();
				stateTimer = -5;
				break;
			case 21: {
				String demoUrl;
				if ((demoUrl = GameScreen.midlet.getAppProperty("Glu-Demo-URL")) != null) {
					GameScreen.instance.openUrl(demoUrl);
				}
				stateTimer = 200;
				break;
			}
			// Demo mode returns through -25 to show the mode intro text; otherwise it returns to
			// the modes list.
			case 22:
				if (demoMode) {
					startRound(countdown, -25, 0, true);
					break;
				}
				startRound(countdown, -6, 0, true);
				break;
			case 23:
				if (!releasedSelect && !actionPressed) {
					break;
				}
				fadeLevel = 0;
				stateTimer = 24;
				break;
			case 24:
				if (isFadeDone()) {
					restoreLayout();
					if (cellConnected[countdown]) {
						stateTimer = -6;
						break;
					}
					stateTimer = 22;
				}
				break;
			case 25:
				if (!releasedSelect && !actionPressed) {
					break;
				}
				fadeLevel = 0;
				stateTimer = 26;
				break;
			case 26:
				if (isFadeDone()) {
					restoreLayout();
					stateTimer = -6;
				}
				break;
			// Waits for both the transition and the redraw, then saves the options and returns to
			// the options menu.
			case 27:
				if (isFadeDone() && !forceRedraw) {
					resetProgress();
					writeSettings();
					restoreLayout();
					stateTimer = -5;
				}
				break;
			// Demo prompt input; in every type, cancel without select goes to the main menu
			// through state 1, except type 0, which opens the pause menu.
			case 47:
				updateScrollState(2, upKey, downKey);
				if (columnIndex == 0) {
					setChoices(6, 1);
					if (!actionPressed && !releasedSelect) {
						if (releasedCancel && !actionPressed && !releasedSelect) {
							endRound();
						}
						break;
					}
					stateTimer = returnState;
					break;
				}
				if (columnIndex == 1) {
					setChoices(6, 2);
					if (actionPressed || releasedSelect) {
						stateTimer = returnState;
						if (AppSettings.demoPlayLimited) {
							// Consumes one demo play by writing the reduced count, cast to a byte,
							// into record 1 of the demo store; any storage failure is ignored and
							// the game goes on.
							int plays = readSaveSlot();
							plays--;
							try {
								RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
								singleByte[0] = (byte) plays;
								store.setRecord(1, singleByte, 0, 1);
								store.closeRecordStore();
							} catch (Throwable ignored) {}
						}
						// The demo clock starts only when the player accepts, not when the prompt
						// appears.
						if (AppSettings.demoTimeLimited) {
							frameStartTime = System.currentTimeMillis();
							redrawPending = true;
							elapsedMillis = AppSettings.demoTimeLimit;
						}
					}
				} else {
					setChoices(7, 2);
					if (actionPressed || releasedSelect) {
						stateTimer = 21;
					}
				}
				if (releasedCancel && !actionPressed && !releasedSelect) {
					nextState = -1;
					stateTimer = 1;
				}
				break;
			// Chooses the first screen of a level: the demo info, or the purchase prompt once
			// plays or levels run out, in demo mode; otherwise the level intro (-47) for stage 0,
			// or play directly.
			case 48:
				showMenu();
				if (demoMode) {
					if (!AppSettings.demoGameLimited) {
						stateTimer = -30;
						if (AppSettings.demoPlayLimited) {
							if (readSaveSlot() > 0) {
								stateTimer = -30;
							} else {
								stateTimer = -31;
							}
						}
					} else if (currentChapter < AppSettings.demoGameLimit) {
						stateTimer = -30;
					} else {
						stateTimer = -31;
					}
				} else if (queuedTrack == 0) {
					stateTimer = -47;
				} else {
					stateTimer = 49;
				}
				suspended = false;
				break;
			case 49:
				bonusTimer = 0;
				stateTimer = -50;
				break;
			case 50:
				// In level type 1, a select press within the first 5000 ms only sets demoTimer to
				// 5000 and returns, skipping the turn and the state commit for that frame.
				if (!actionPressed && !releasedSelect || getRecordField(queuedTrack, 4) != 1 || demoTimer >= 5000) {
					if (actionPressed) {
						scrollToEnd(fadeStep);
					}
					updateAllItems();
					if (charId != -1) {
						updateItem(fadeStep);
						if (bonusMask < 500) {
							bonusMask += GameScreen.elapsedTicks;
						}
						// Maps a curve value of 0 to 255 onto 0 to 100; a curve value of 127 gives
						// 128 * 100 >> 8 = 50. bonusMask stops advancing once it reaches 500.
						bonusPoints = (interpolate(bonusMask, highlightColor) + 1) * 100 >> 8;
					}
					if (currentLevel != -1) {
						switch (scrollPhase) {
							case 0:
								scrollPhase = 1;
								break;
							case 1:
								// Leaves the path phase when the position equals the third path
								// point, checked before this frame's move.
								if (aimX == pointX[2] && aimY == pointY[2]) {
									scrollPhase = 2;
								}
								aimX = interpolateLinear(aimZ, pointX);
								aimY = interpolateLinear(aimZ, pointY);
								aimZ += GameScreen.elapsedTicks;
								break;
							case 2:
								if (!GameScreen.instance.stepAnim(0, GameScreen.elapsedTicks)) {
									scrollPhase = 3;
								}
								clearItem(animTarget);
								break;
							case 3: {
								GameScreen.instance.stepAnim(1, GameScreen.elapsedTicks);
								if (animTimer < 3000) {
									animTimer += GameScreen.elapsedTicks;
									break;
								}
								resetState2();
								break;
							}
							default:
								break;
						}
						mapSwitchPending = isRoundActive();
					}
					if (gameMode == 1) {
						GameScreen.instance.stepAnim(5, GameScreen.elapsedTicks);
					}
					updateScrollState(0, upKey, downKey);
					showFrame = false;
					showFooter = false;
					if (GameScreen.instance.isPressed((byte) 2) || GameScreen.instance.isPressed((byte) 20)) {
						showFrame = true;
					}
					if (GameScreen.instance.isPressed((byte) 5) || GameScreen.instance.isPressed((byte) 22)) {
						showFooter = true;
					}
					// Selection moves one step per repeat and is clamped to 0 through menuCount
					// - 1; the two flags below drive the scroll arrows.
					if (leftKey) {
						if (menuIndex > 0) {
							menuIndex--;
							prepareTurn();
						}
					} else if (rightKey && menuIndex < menuCount - 1) {
						menuIndex++;
						prepareTurn();
					}
					if (menuIndex == 0) {
						showTitle = false;
					} else {
						showTitle = true;
					}
					if (menuIndex == menuCount - 1) {
						showButtons = false;
					} else {
						showButtons = true;
					}
					// While needsCommit is set, the end-of-level steps run without a key
					// press, so returning from the final script continues straight to the summary.
					if (!actionPressed && !releasedSelect && !needsCommit) {
						if (releasedCancel) {
							endRound();
						}
						break;
					}
					// A select during a pending map clears the map value and either finishes it at
					// once or jumps the animation to its last phase.
					if (dialogVisible && getStringPriority("map", 2) != -1) {
						setStringByName("map", 2, -1);
						if (!mapSwitchPending) {
							resetState2();
							break;
						}
						aimZ = pointX[0];
						aimX = pointX[2];
						aimY = pointY[2];
						scrollPhase = 3;
						mapSwitchPending = isRoundActive();
						break;
					}
					if (!saveLoaded) {
						loadRound(menuIndex);
					}
					if (saveLoaded) {
						if (getStringPriority("map", 2) != -1) {
							dialogVisible = true;
							mapSwitchPending = true;
							stateTimer = 50;
							break;
						}
						// A retry needs two passes: the first only sets confirmPending, and the
						// second clears the level and restarts it through -50.
						if (saveDirty) {
							if (!confirmPending) {
								confirmPending = true;
								break;
							}
							saveDirty = false;
							lastScore = 0;
							resetChapter();
							if (getRecordField(queuedTrack, 4) == 1) {
								GameScreen.setScene(5);
								GameScreen.enqueueSprite(24577, 14);
							}
							confirmPending = false;
							stateTimer = -50;
							break;
						}
						// On the last level the first pass plays the remaining script and the
						// second resets the element indexes and shows the summary; returnState
						// -1 leads to the main menu afterwards.
						if (isFinalChapter()) {
							if (!needsCommit) {
								needsCommit = true;
								stateTimer = -52;
								break;
							}
							needsCommit = false;
							charId = -1;
							currentScreen = -1;
							currentLevel = -1;
							heartIndex = -1;
							returnState = -1;
							stateTimer = -54;
							break;
						}
						stateTimer = -58;
					}
					break;
				}
				demoTimer = 5000;
				return;
			case 52:
				// Level type 2 clears the key edge flag on every frame of the script display.
				if (getRecordField(queuedTrack, 4) == 2) {
					clearPending = false;
				}
				if (!ballsDone && !ballsMoving) {
					drawAnimatedBar(upKey, downKey);
				}
				if (ballsDone) {
					// A prompt closes after 3000 ms, or on any key once its timer has started;
					// each still-open block is released and counted down from bufferUsed.
					if (elapsedLocked >= 3000 || elapsedLocked > 0 && GameScreen.instance.wasHeldLastFrame()) {
						if (hoverItem >= 0) {
							hoverItem = -1;
							bufferUsed--;
						}
						if (labelRowY >= 0) {
							labelRowY = -1;
							bufferUsed--;
						}
						if (descRowY >= 0) {
							descRowY = -1;
							bufferUsed--;
						}
						if (fallbackItem >= 0) {
							fallbackItem = -1;
							bufferUsed--;
						}
						fadeLevel = 0;
						forceRedraw = true;
						stateTimer = 53;
					}
				} else if ((actionPressed || releasedSelect) && isFadedOut()) {
					// An item list is closed by restoring layouts in reverse order of applying
					// them: body, then the layer, then header.
					if (ballsMoving) {
						fadeLevel = 0;
						restoreMenu(activeLayoutB);
						clearItems();
						restoreMenu(activeLayout);
						loadedSprites = null;
					} else {
						restoreLayout();
					}
					forceRedraw = true;
					stateTimer = 53;
				}
				if (releasedCancel) {
					endRound();
				}
				break;
			case 53:
				forceRedraw = true;
				if (isFadeDone()) {
					if (ballsMoving) {
						ballsMoving = false;
					} else if (ballsDone) {
						ballsDone = false;
					}
					stateTimer = returnState;
				}
				break;
			case 54:
				drawAnimatedBar(upKey, downKey);
				if (!actionPressed && !releasedSelect) {
					if (releasedCancel) {
						endRound();
					}
					break;
				}
				if (isFadedOut()) {
					// After a summary: normal play goes on to the next level, and demo play
					// continues while currentChapter is below demoGameLimit. At the end, a demo
					// without time or play limits shows the purchase prompt, and a full game
					// returns to the menu.
					if (!isFinalChapter() && (!demoMode || currentChapter < demoGameLimit)) {
						if (demoMode) {
							showMenu();
							if (queuedTrack == 0) {
								stateTimer = -47;
							} else {
								stateTimer = 49;
							}
						} else {
							stateTimer = 48;
						}
					} else if (demoMode) {
						if (!AppSettings.demoTimeLimited && !AppSettings.demoPlayLimited) {
							stateTimer = -31;
						} else {
							showMenu();
							if (queuedTrack == 0) {
								stateTimer = -47;
							} else {
								stateTimer = 49;
							}
						}
					} else {
						stateTimer = 56;
					}
					restoreLayout();
				}
				break;
			case 56:
				resetGame();
				break;
			// suspended stays true from here until state 48 finishes choosing the first screen.
			case 57:
				suspended = true;
				stateTimer = -48;
				break;
			case 58:
				if (isFadeDone() && !forceRedraw) {
					loadKeyNames();
					int rounds = lastScore;
					lastScore = 0;
					resetFlags();
					clearState();
					// currentChapter is advanced here, before the summary, which is why state -54
					// labels the level with currentChapter.
					currentChapter++;
					loadChapter();
					depth = getStringPriority("total_cred", 2);
					// pieceLimit and lastScore are zeroed while saving so the stored records start
					// the next level at zero, then restored so the summary still shows the time
					// just played and compares the rounds played with par.
					int savedPlayTime = pieceLimit;
					pieceLimit = 0;
					saveProgress(-1);
					saveProgress(currentChapter);
					pieceLimit = savedPlayTime;
					lastScore = rounds;
					returnState = -50;
					stateTimer = -54;
				}
				break;
			// Alert sequence: the first pass waits over 850 ms of bonusTimer, then switches to
			// display mode 1 and resets the level; the next pass clears bonusActive and, after
			// another 850 ms, reloads the background.
			case 70:
				if (!bonusStarted) {
					if (bonusTimer > 850) {
						bonusStarted = true;
						gameMode = 1;
						showMenu();
						bonusTimer = 0;
						bonusActive = true;
						stateTimer = 71;
					}
					break;
				}
				bonusActive = false;
				if (bonusTimer > 850) {
					refreshScreen();
					stateTimer = 71;
				}
				break;
			// Reloads the character if any and continues the script.
			case 71:
				if (charId != -1) {
					resetAim();
				}
				stateTimer = -52;
				break;
			case 81: {
				freeItemTexts();
				updateItem(rowCount);
				// Cancel resumes play at once by setting state directly to 86 and returning, which
				// bypasses the commit; state 86 resets the keys itself.
				if (releasedCancel) {
					bufferUsed--;
					gameState = 86;
					return;
				}
				handleNavigation(upKey, downKey, false);
				saveScroll(exitMenuItems);
				if (!actionPressed && !releasedSelect || upKey || downKey) {
					break;
				}
				clearItems();
				bufferUsed--;
				stateTimer = selectedId();
				forceRedraw = true;
				setChoices(-1, 2);
				// Panel 85 lists money followed by every 'i' key with a positive count; a one- or
				// two-digit id follows the 'i', so "i12" gives item 12.
				if (stateTimer == 85) {
					rowCount = layoutText(getText(0, 42));
					initOptionsMenu(176, 26, true, true, 30);
					titleBuffer.setLength(0);
					GameScreen.appendFormatted(titleBuffer, getText(0, 174), getStringPriority("$", 2));
					bannerBuffer.setLength(0);
					addBufferEntry(bannerBuffer, titleBuffer, 0, true, 38);
					for (int n = 0; n < savedCount; n++) {
						char digit;
						if (savedNames[n].length() != 0 && savedNames[n].charAt(0) == 'i' && getStringField(n, 2) > 0
								&& (digit = savedNames[n].charAt(1)) <= '9' && digit >= '0') {
							int itemId = savedNames[n].charAt(1) - 48;
							if (savedNames[n].length() > 2) {
								savedNames[n].charAt(2);
								itemId = itemId * 10 + (savedNames[n].charAt(2) - 48);
							}
							titleBuffer.setLength(0);
							titleBuffer.append(getTileText(itemId));
							titleBuffer.append(" x");
							titleBuffer.append(getStringField(n, 2));
							bannerBuffer.setLength(0);
							addBufferEntry(bannerBuffer, titleBuffer, 0, true, itemId);
						}
					}
				}
				// Panel 82 lists active quests under header text 39 and found secrets under text
				// 40; for 'q' and 's' keys the digit minus one is the index.
				if (stateTimer == 82) {
					rowCount = layoutText(getText(0, 175));
					initOptionsMenu(176, 26, true, true, 30);
					titleBuffer.setLength(0);
					titleBuffer.append(getText(0, 39));
					bannerBuffer.setLength(0);
					addBufferEntry(bannerBuffer, titleBuffer, 0, true, -1);
					for (int n = 0; n < savedCount; n++) {
						char digit;
						if (savedNames[n].length() != 0 && savedNames[n].charAt(0) == 'q' && getStringField(n, 2) == 1
								&& (digit = savedNames[n].charAt(1)) <= '9' && digit >= '0') {
							int quest = savedNames[n].charAt(1) - 48 - 1;
							titleBuffer.setLength(0);
							titleBuffer.append(getHintText(quest));
							bannerBuffer.setLength(0);
							addBufferEntry(bannerBuffer, titleBuffer, 0, true, 35);
						}
					}
					titleBuffer.setLength(0);
					titleBuffer.append(getText(0, 40));
					bannerBuffer.setLength(0);
					addBufferEntry(bannerBuffer, titleBuffer, 0, true, -1);
					for (int n = 0; n < savedCount; n++) {
						char digit;
						if (savedNames[n].length() != 0 && savedNames[n].charAt(0) == 's' && getStringField(n, 2) == 1
								&& (digit = savedNames[n].charAt(1)) <= '9' && digit >= '0') {
							int secret = savedNames[n].charAt(1) - 48 - 1;
							titleBuffer.setLength(0);
							titleBuffer.append(getStoryText(secret));
							bannerBuffer.setLength(0);
							addBufferEntry(bannerBuffer, titleBuffer, 0, true, 36);
						}
					}
				}
				// Panel 84 lists every 'c' key with count 1; "c1" gives clue 0.
				if (stateTimer == 84) {
					rowCount = layoutText(getText(0, 41));
					initOptionsMenu(176, 26, true, true, 30);
					for (int n = 0; n < savedCount; n++) {
						char digit;
						if (savedNames[n].length() != 0 && savedNames[n].charAt(0) == 'c' && getStringField(n, 2) == 1
								&& (digit = savedNames[n].charAt(1)) <= '9' && digit >= '0') {
							int clue = savedNames[n].charAt(1) - 48 - 1;
							titleBuffer.setLength(0);
							titleBuffer.append(getClueText(clue));
							bannerBuffer.setLength(0);
							addBufferEntry(bannerBuffer, titleBuffer, 0, true, 35);
						}
					}
				}
				break;
			}
			case 82:
			case 84:
			case 85:
				freeItemTexts();
				updateItem(rowCount);
				handleNavigation(upKey, downKey, true);
				if (releasedCancel) {
					clearItems();
					bufferUsed--;
					stateTimer = -80;
				}
				break;
			// Resume: state and stateTimer are both set to pendingRecord so the commit sees no
			// change, and keys are reset explicitly instead. Music restarts only if that track is
			// not already in state 1.
			case 86:
				GameScreen.clearArray(exitMenuItems);
				messageVisible = true;
				stateTimer = gameState = pendingRecord;
				GameScreen.gameState = lastSelection;
				restoreMenu(altRowsPrimary);
				forceRedraw = true;
				clearItems();
				restoreMenu(exitTransitionIds);
				GameScreen.resetKeys();
				bufferUsed = selectionTop;
				if (selectionBottom != -1 && GameScreen.soundLoops[selectionBottom] != 1) {
					GameScreen.instance.playSound(selectionBottom);
				}
				if (lastSelection == 1) {
					setChoices(-1, 1);
				}
				GameScreen.resetKeys();
				break;
			// Toggles the setting and rebuilds the pause menu so that the label matches.
			case 87:
				saveScroll(exitMenuItems);
				GameScreen.toggleMusic();
				clearItems();
				stateTimer = -80;
				break;
			// Saves, when a saved record exists, before shutting down; during play the current
			// turn is finished first with choice 1.
			case 88:
				if (savedScores != null) {
					if (lastSelection == 1) {
						loadRound(1);
					}
					saveProgress(-1);
				}
				stateTimer = 200;
				break;
			// Saves like state 88 and also stores the level slot on stage 0; demo play then goes
			// to the purchase prompt and stops the demo timer.
			case 89:
				resetBuffers();
				if (savedScores != null) {
					if (lastSelection == 1) {
						loadRound(1);
					}
					saveProgress(-1);
					if (queuedTrack == 0) {
						saveProgress(currentChapter);
					}
				}
				if (demoMode) {
					showMenu();
					stateTimer = -31;
					if (AppSettings.demoTimeLimited) {
						redrawPending = false;
						animating = false;
					}
					break;
				}
				resetGame();
				break;
			// Waits for the transition, then resets layouts and pendingTurn before jumping to the
			// confirmed action.
			case 91:
				if (isFadeDone()) {
					forceRedraw = true;
					restoreLayout();
					activeLayout = defaultLayoutA;
					activeLayoutB = defaultLayoutB;
					pendingTurn = 0;
					stateTimer = scrollY;
				}
				break;
			case 92:
				messageVisible = true;
				stagePerfect = false;
				// Maps visibleRows to a result screen: 0, 1, 6 and 9 give 8; 2 and 8 give 9; 3 and
				// 7 give 6; 4 gives 4; 5 gives 14. Other values leave messageTimer unchanged.
				switch (visibleRows) {
					case 0:
					case 6:
					case 9:
						messageTimer = 8;
						break;
					case 1:
						messageTimer = 8;
						break;
					case 2:
					case 8:
						messageTimer = 9;
						break;
					case 3:
					case 7:
						messageTimer = 6;
						break;
					case 4:
						messageTimer = 4;
						break;
					case 5:
						messageTimer = 14;
						break;
					default:
						break;
				}
				stateTimer = 86;
				break;
			case 93:
				restartLevel();
				stateTimer = 86;
				break;
			// Saves when a saved record exists, then sets nextState to -6 after resetGame.
			case 94:
				if (savedScores != null) {
					if (lastSelection == 1) {
						loadRound(1);
					}
					saveProgress(-1);
				}
				resetGame();
				nextState = -6;
				break;
			case 100:
				showMenu();
				stateTimer = 101;
				break;
			// Applies the bonus round: score and time are added, and the turn is finished with
			// choice 0 when any bonus was scored, otherwise with choice 1.
			case 101: {
				int choice = 1;
				scoreBonus += listY;
				pieceLimit += currentCategory;
				currentCategory = 0;
				saveGame();
				if (charId != -1) {
					resetAim();
				}
				if (listY > 0) {
					choice = 0;
				}
				loadRound(choice);
				GameScreen.instance.setGlyphs(GameScreen.sprites[0]);
				startLevel();
				stateTimer = 50;
				refreshScreen();
				setSpeedForDifficulty();
				fullRedraw = true;
				break;
			}
			// Sound prompt input; cancel opens the exit prompt (-126) with -121 as its target, so
			// declining to exit comes back here.
			case 121: {
				handleNavigation(upKey, downKey, false);
				if (!actionPressed && !releasedSelect) {
					if (releasedCancel) {
						returnState = -121;
						stateTimer = -126;
					}
					break;
				}
				if (selectedId() == 1) {
					GameScreen.instance.setMusic(1);
				} else {
					GameScreen.instance.setMusic(0);
				}
				restoreLayout();
				returnState = 1;
				stateTimer = 122;
				break;
			}
			case 122:
				if (isFadeDone()) {
					stateTimer = returnState;
				}
				break;
			case 123:
			case 124:
			case 125:
				if (fadeLevel < 3000 && !GameScreen.instance.wasHeldLastFrame()) {
					break;
				}
				fadeLevel = 0;
				forceRedraw = true;
				// The splash screens cycle 124, 125, 123; leaving 123 saves progress, shows the
				// intro and opens the sound prompt.
				switch (gameState) {
					case 123: {
						if (loadedBackgroundIndex < 0) {
							loadedBackgroundIndex = 0;
						}
						saveGame();
						configureCanvas();
						stateTimer = -121;
						break;
					}
					case 124:
						stateTimer = 125;
						break;
					case 125:
						stateTimer = 123;
						break;
					default:
						break;
				}
				break;
			case 126: {
				handleNavigation(upKey, downKey, false);
				if (!actionPressed && !releasedSelect) {
					// Cancel leaves returnState as set by state 121, so state 122 returns to
					// the sound prompt.
					if (releasedCancel) {
						restoreLayout();
						stateTimer = 122;
					}
					break;
				}
				returnState = selectedId();
				restoreLayout();
				stateTimer = 122;
				break;
			}
			case 180:
				if (isFadeDone() && !forceRedraw) {
					stateChanged = true;
					boolean hasSettings = true;
					// Proceeds when settings record 0 exists or can be written now; otherwise the
					// error message is shown first.
					if ((recordBuffer = GameCanvas.loadSlot(0)) == null) {
						hasSettings = false;
					}
					if (hasSettings || writeSettings()) {
						stateTimer = nextState;
						break;
					}
					stateTimer = -182;
				}
				break;
			case 182:
				drawAnimatedBar(upKey, downKey);
				if (!actionPressed && !releasedSelect) {
					break;
				}
				restoreLayout();
				stateTimer = 183;
				break;
			case 183:
				if (isFadeDone()) {
					stateTimer = nextState;
				}
				break;
			// Flushes records one frame before shutdown so that pending writes finish first.
			case 200:
				clearState();
				stateTimer = 201;
				break;
			case 201:
				GameScreen.instance.setState(3);
				break;
			default:
				break;
		}
		// Key states are reset only on a state change, so the press that caused the change is not
		// read again by the next screen.
		if (gameState != stateTimer) {
			GameScreen.resetKeys();
			gameState = stateTimer;
		}
	}

    /*
     * Keeps all state of a 7x7 pipe-routing puzzle, a path-following camera run and their save records
     * in static fields that every method shares. Saving fills recordBuffer through writeInt, writeByte
     * and writeBoolean while recordOffset advances. readSaveState reads slot 0 back in exactly the order
     * saveGame writes it. On the grid, floodFill and markReachable search from cell (0, 0) toward a
     * type 8 cell, isPathComplete walks the laid pipes with nextDirection, and advancePipe moves the
     * flow one cell each time its timer reaches 1200. updateCamera steers along waypoint segments set
     * up by computeSegment, using fixedSqrt and integerSqrt on values with 14 fractional bits.
     */

    /**
     * Writes stage, round, two values per item, scoreBonus, pieceLimit and lastScore big-endian
     * into a record sized by bufferSizes[1], which must hold 4 * (5 + 2 * savedCount) bytes: 28
     * with one item. The record goes to slot + 2, then frameCount is rebuilt and saveGame rewrites
     * slot 0; the result is that of the progress write only.
     */
    private static boolean saveProgress(int slot) {
        // Pending changes are applied first so the record includes them.
        if (saveDirty) {
            resetChapter();
        }
        if (demoMode) {
            return true;
        }
        if (backgroundDirty) {
            recordBuffer = new byte[bufferSizes[1]];
            recordOffset = 0;
            writeInt(currentChapter);
            writeInt(queuedTrack);
            // Items are stored six ints apart; only two of them are saved
            int i = 0;
            int offset = 0;
            while (i < savedCount) {
                writeInt(savedScores[offset + 2]);
                writeInt(savedScores[offset + 1]);
                i++;
                offset += 6;
            }
            writeInt(scoreBonus);
            writeInt(pieceLimit);
            writeInt(lastScore);
            boolean saved = GameScreen.instance.saveSlot(slot + 2, recordBuffer);
            // Rebuilt before saveGame so slot 0 carries the new total; the path without
            // persistence below updates it the same way.
            frameCount = getStringPriority("score", 2) + scoreBonus;
            saveGame();
            // Buffer dropped and cursor reset so the next serializer starts at byte 0.
            recordBuffer = null;
            recordOffset = 0;
            return saved;
        }
        frameCount = getStringPriority("score", 2) + scoreBonus;
        return false;
    }

    /**
     * Each of the four placeTile calls saves slot 0, so slot 0 is written four times.
     */
    private static void placeStartPieces() {
        for (int i = 0; i < 4; i++) {
            placeTile(buttonOrder[i], 3, false);
        }
    }

    /**
     * difficulty and requirePixel are not read; the entry is unlocked and slot 0 saved at once.
     */
    private static void placeTile(int gameId, int difficulty, boolean requirePixel) {
        saveFailed = true;
        markUnlocked(gameId);
        saveGame();
    }

    /**
     * Each entry takes an int, a byte and two booleans, 7 bytes; six entries give 42, then three
     * booleans and two ints make 53, so bufferSizes[0] must be at least 53. Returns the result of
     * the slot write.
     */
    private static boolean saveGame() {
        if (backgroundDirty) {
            recordBuffer = new byte[bufferSizes[0]];
            recordOffset = 0;

            for (int i = 0; i < 6; i++) {
                writeInt(slotFlags[i]);
                writeByte(categoryCounts[i]);
                writeBoolean(categoryEnabled[i]);
                writeBoolean(cellConnected[i]);
            }

            writeBoolean(saveFailed);
            writeBoolean(bonusAwarded);
            writeBoolean(bonusShown);
            writeInt(frameCount);
            writeInt(loadedBackgroundIndex);

            boolean saved = GameScreen.instance.saveSlot(0, recordBuffer);
            recordBuffer = null;
            recordOffset = 0;
            return saved;
        } else {
            return false;
        }
    }

    /**
     * Reads slot 0 in saveGame's order; a missing record leaves every field as it was. A stored
     * record shorter than 53 bytes would run past its end.
     */
    private static void readSaveState() {
        recordOffset = 0;
        recordBuffer = GameCanvas.loadSlot(0);
        if (recordBuffer != null) {
            if (backgroundDirty) {
                for (int i = 0; i < 6; i++) {
                    slotFlags[i] = readInt();
                    categoryCounts[i] = readByte();
                    categoryEnabled[i] = readBoolean();
                    cellConnected[i] = readBoolean();
                }

                saveFailed = readBoolean();
                bonusAwarded = readBoolean();
                bonusShown = readBoolean();
                frameCount = readInt();
                if (frameCount < 0) {
                    frameCount = 0;
                }

                loadedBackgroundIndex = readInt();
            }
        }

        recordBuffer = null;
    }

    /**
     * Big-endian: 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void writeInt(int value) {
        recordBuffer[recordOffset++] = (byte) (value >> 24);
        recordBuffer[recordOffset++] = (byte) (value >> 16);
        recordBuffer[recordOffset++] = (byte) (value >> 8);
        recordBuffer[recordOffset++] = (byte) value;
    }

    private static int readInt() {
        // Only the top byte keeps its sign; the others are masked with 255 so a byte such as -2
        // adds 254. Bytes FF FF FF FE give -2.
        int value = (recordBuffer[recordOffset] << 24) + ((recordBuffer[recordOffset + 1] & 255) << 16)
                + ((recordBuffer[recordOffset + 2] & 255) << 8) + (recordBuffer[recordOffset + 3] & 255);
        recordOffset += 4;
        return value;
    }

    private static void writeByte(int value) {
        recordBuffer[recordOffset++] = (byte) value;
    }

    private static byte readByte() {
        return recordBuffer[recordOffset++];
    }

    private static void writeBoolean(boolean value) {
        if (value) {
            writeByte(1);
        } else {
            writeByte(0);
        }

    }

    private static boolean readBoolean() {
        // Bytes 1 to 127 read as true; 0 and negative bytes read as false, so writeBoolean's 1 and
        // 0 round-trip.
        if (readByte() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The remainder takes the sign of nextInt and is flipped when negative, so the result lies in
     * 0 to max - 1; a max of zero throws ArithmeticException.
     */
    private static int randomBelow(int max) {
        int value;
        if ((value = random.nextInt() % max) < 0) {
            return -value;
        } else {
            return value;
        }

    }

    private static void clipScreen(Graphics g) {
        // The clip is 176 wide, the same width drawTimer centers its panel in.
        g.setClip(0, 0, 176, GameScreen.screenHeight);
    }

    private static void drawLoading(Graphics graphics) {
        // Painting is skipped entirely on frames GameEngine reports as skipped.
        if (GameScreen.isQueueReady()) {
            return;
        }

        GameScreen.drawLoading(graphics);
    }

    /**
     * Queues an in-bounds cell of type 0 or 8 at the given distance unless its key, x << 8 | y, is
     * already queued. Returns true only when a type 8 cell is newly queued. With distinct keys the
     * queue never exceeds 49 entries, so keys stay below index 49 where distances start.
     */
    private static boolean markReachable(int x, int y, byte distance) {
        if (x >= 0 && x < 7 && y >= 0 && y < 7) {
            byte cell;
            if ((cell = mapData[y * 7 + x]) == 0 || cell == 8) {
                int key = x << 8 | y;
                for (int j = pathX - 1; j >= 0; --j) {
                    if (pathBuffer[j] == key) {
                        if (pathBuffer[49 + pathX] > distance) {
                            pathBuffer[49 + pathX] = distance;
                        }
                        return false;
                    }
                }

                pathBuffer[pathX] = key;
                pathBuffer[49 + pathX] = distance;
                ++pathX;
            }

            return cell == 8;
        }

        return false;
    }

    /**
     * Breadth-first search from (0, 0) at distance 1: the loop bound pathX grows as
     * markReachable appends, so the array is both queue and visited list. Neighbours are tried
     * left, up, right, down and the search stops at the first type 8 cell; the start cell is
     * seeded whatever its type.
     */
    private static boolean floodFill() {
        pathX = 1;
        pathBuffer[0] = 0;
        pathBuffer[49] = 1;

        for (int i = 0; i < pathX; i++) {
            int x = pathBuffer[i] >>> 8;
            int y = pathBuffer[i] & 0xFF;
            byte distance = (byte) (pathBuffer[i + 49] + 1);

            if (markReachable(x - 1, y, distance) || markReachable(x, y - 1, distance)
                    || markReachable(x + 1, y, distance) || markReachable(x, y + 1, distance)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for a queued cell whose distance equals value and which lies one step from position,
     * newest entry first, returning its packed key or -1. The high byte of position is the first
     * coordinate, the low byte the second; neighbours outside 0 to 6 are skipped.
     */
    private static int findNeighbor(int position, int value) {
        int row = position >>> 8;
        int col = position & 255;

        for (int i = pathX - 1; i >= 0; --i) {
            if (pathBuffer[i + 49] == value && (pathBuffer[i] == (row + 1 << 8 | col) && row + 1 < 7
                    || pathBuffer[i] == (row - 1 << 8 | col) && row > 0
                    || pathBuffer[i] == (row << 8 | col + 1) && col + 1 < 7
                    || pathBuffer[i] == (row << 8 | col - 1) && col > 0)) {
                return pathBuffer[i];
            }
        }

        return -1;
    }

    /**
     * Returns the heading on leaving a cell of cellType entered with direction, or -1 when the
     * cell has no opening on that side. Type 1 passes 0 and 1, type 2 passes 2 and 3, types 3 to 6
     * are bends, 7 always blocks and 8 accepts only 3. Example: type 3 entered moving left (0)
     * leaves moving down (3).
     */
    private static int nextDirection(int cellType, int direction) {
        switch (cellType) {
            case 1:
                if (direction == 0 || direction == 1) {
                    return direction;
                }
                break;
            case 2:
                if (direction == 2 || direction == 3) {
                    return direction;
                }
                break;
            case 3:
                if (direction == 0) {
                    return 3;
                }

                if (direction == 2) {
                    return 1;
                }
                break;
            case 4:
                if (direction == 1) {
                    return 3;
                }

                if (direction == 2) {
                    return 0;
                }
                break;
            case 5:
                if (direction == 1) {
                    return 2;
                }

                if (direction == 3) {
                    return 0;
                }
                break;
            case 6:
                if (direction == 0) {
                    return 2;
                }

                if (direction == 3) {
                    return 1;
                }
                break;
            case 7:
            default:
                break;
            case 8:
                if (direction == 3) {
                    return 3;
                }
        }

        return -1;
    }

    private static void updatePipeLamps() {
        // Channels 0 to 3 all restart, with one id when visibleRows is 3 and another otherwise.
        if (visibleRows == 3) {
            canvas.startAnim(0, 18433, 0);
            canvas.startAnim(2, 18433, 2);
            canvas.startAnim(3, 18433, 3);
            canvas.startAnim(1, 18433, 1);
        } else {
            canvas.startAnim(0, 18432, 0);
            canvas.startAnim(2, 18432, 2);
            canvas.startAnim(3, 18432, 3);
            canvas.startAnim(1, 18432, 1);
        }
    }

    /**
     * Called each frame while the flow runs; fast multiplies the frame time by 8. When swapColumn
     * reaches 1200 it is reset to zero, dropping the surplus, and the flow moves one cell along
     * heading. Returns true while flowing and false once settling is set: after a type 8 piece, on
     * leaving the grid, or on a cell with no opening for the heading.
     */
    private static boolean advancePipe(boolean fast) {
        if (settling) {
            return false;
        } else {
            swapping = true;
            int step;
            if (fast) {
                step = GameScreen.elapsedTicks << 3;
            } else {
                step = GameScreen.elapsedTicks;
            }

            swapColumn += step;
            canvas.stepAnim(2, step);
            canvas.stepAnim(0, step);
            canvas.stepAnim(3, step);
            canvas.stepAnim(1, step);
            if (swapColumn < 1200) {
                return true;
            } else {
                swapColumn = 0;
                // A piece left by a type 7 cell is logged as frame 1, shifted 16 pixels down.
                if (comboCount == 2) {
                    comboCount = 2;
                    chainCount = 1;
                    movesUsed += 16;
                }

                if (comboCount == 3) {
                    settling = true;
                    swapping = false;
                    return false;
                } else {
                    // The finished piece is logged before moving: state and frame as a byte pair
                    // from index 49, pixel position as an int pair.
                    ++pathY;
                    mapData[49 + (swapTimer << 1)] = (byte) comboCount;
                    mapData[49 + (swapTimer << 1) + 1] = (byte) chainCount;
                    pathBuffer[swapTimer << 1] = movesLeft;
                    pathBuffer[(swapTimer << 1) + 1] = movesUsed;
                    ++swapTimer;
                    if (swapRow == 2) {
                        --dragColumn;
                    } else if (swapRow == 3) {
                        ++dragColumn;
                    } else if (swapRow == 0) {
                        --dragRow;
                    } else if (swapRow == 1) {
                        ++dragRow;
                    }

                    // Leaving the 7x7 grid ends the flow; a column of at most 6 gives bit 64,
                    // which fits the mask byte.
                    if (dragRow >= 0 && dragColumn >= 0 && dragRow < 7 && dragColumn < 7) {
                        // Mark the cell as visited in the per-row bit mask
                        mapData[147 + dragColumn] |= 1 << dragRow;
                        byte cell;
                        // The new heading comes from the cell just entered; -1 means it has no
                        // opening for this direction.
                        if ((swapRow = nextDirection(cell = mapData[dragColumn * 7 + dragRow], swapRow)) < 0) {
                            settling = true;
                            swapping = false;
                            return false;
                        } else {
                            // 16 pixels per cell: column 3, row 2 gives 48, 32 before the per-type
                            // offsets below.
                            movesLeft = dragRow << 4;
                            movesUsed = dragColumn << 4;
                            comboCount = 0;
                            chainCount = 0;
                            updatePipeLamps();
                            switch (cell) {
                                case 1:
                                    if (swapRow == 1) {
                                        chainCount = 5;
                                        movesLeft += 16;
                                    } else {
                                        chainCount = 6;
                                        movesUsed += 16;
                                    }

                                    comboCount = 1;
                                    break;
                                case 2:
                                    if (swapRow != 2) {
                                        chainCount = 3;
                                        movesUsed += 16;
                                        movesLeft += 16;
                                    }

                                    comboCount = 1;
                                    break;
                                case 3:
                                    if (swapRow != 1) {
                                        chainCount = 4;
                                    }

                                    break;
                                case 4:
                                    if (swapRow == 0) {
                                        chainCount = 2;
                                    } else {
                                        chainCount = 5;
                                    }

                                    movesLeft += 16;
                                    break;
                                case 5:
                                    if (swapRow == 0) {
                                        chainCount = 3;
                                    } else {
                                        chainCount = 7;
                                    }

                                    movesLeft += 16;
                                    movesUsed += 16;
                                    break;
                                case 6:
                                    if (swapRow == 1) {
                                        chainCount = 1;
                                    } else {
                                        chainCount = 6;
                                    }

                                    movesUsed += 16;
                                    break;
                                case 7:
                                    comboCount = 2;
                                    break;
                                case 8:
                                    comboCount = 3;
                                    break;
                                default:
                                    break;
                            }

                            // The background tile takes the cell's type id.
                            primarySprite.setTile(dragRow, dragColumn, mapData[dragColumn * 7 + dragRow]);
                            ++pathStart;
                            return true;
                        }
                    } else {
                        settling = true;
                        swapping = false;
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Follows the pipes from (0, 0) heading down, so the first cell checked is (0, 1), counting
     * each cell in pathY. A type 8 cell returns true whatever the heading; leaving the grid,
     * a type 7 cell, boardWidth, boardWidth + cellHeight - 1 or a cell without an opening returns
     * false.
     */
    private static boolean isPathComplete() {
        int x = 0;
        int y = 0;
        pathY = 0;
        int direction = 3;
        byte cell;

        do {
            if (direction == 2) {
                --y;
            } else if (direction == 3) {
                ++y;
            } else if (direction == 0) {
                --x;
            } else if (direction == 1) {
                ++x;
            }

            if (x < 0 || y < 0 || x >= 7 || y >= 7) {
                return false;
            }

            ++pathY;
            direction = nextDirection(cell = mapData[y * 7 + x], direction);
            if (cell == 8) {
                return true;
            }
        } while (cell != 7 && cell != boardWidth && cell != boardWidth + cellHeight - 1 && direction >= 0);

        return false;
    }

    // Square root with 7 fractional bits
    private static int integerSqrt(int n) {
        int root = 0;
        int remainder = 0;

        // Digit-by-digit method treating n as unsigned: 16 rounds consume its 32 bits two at a
        // time and 7 more shift in zeros. n = 1 gives 128; n = 10 gives 404, about 3.16 * 128.
        for (int i = 0; i < 23; ++i) {
            remainder = remainder << 2 | n >>> 30;
            n <<= 2;
            root <<= 1;
            int trial = (root << 1) + 1;
            if (remainder >= trial) {
                remainder -= trial;
                ++root;
            }
        }

        return root;
    }

    /**
     * Returns about 2^21 divided by the square root of value, so an argument of lengthSquared <<
     * 14 yields about 16384 / length: 1 << 14 gives about 16384, 4 << 14 about 8192. value is
     * first shifted left in even steps until a top bit is set, and the shift sets how many result
     * bits are kept.
     */
    private static int fixedSqrt(int value) {
        int shift = 0;
        if (value >>> 16 == 0) {
            value <<= 16;
            shift += 16;
        }

        if (value >>> 24 == 0) {
            value <<= 8;
            shift += 8;
        }

        if (value >>> 28 == 0) {
            value <<= 4;
            shift += 4;
        }

        if (value >>> 30 == 0) {
            value <<= 2;
            shift += 2;
        }

        int bits = 6 + (shift >> 1);
        int square = value >>> 2;
        int cross = value >>> 1;
        int result = Integer.MIN_VALUE;

        // Each round tries the next lower result bit, keeping it while value times the square of
        // the trial stays within a fixed bound; square and cross update those products by shifts
        // alone.
        for (int i = 1; i < bits; ++i) {
            int candidate;
            if ((candidate = square + (cross >>> i) + (value >>> (i << 1) + 2)) >>> 1 <= 536870912) {
                result |= 1 << 31 - i;
                square = candidate;
                cross += value >>> i + 1;
            }
        }

        return result >>> 32 - bits;
    }

    /**
     * Takes waypoints fallTimer and fallTimer + 1 as unsigned byte pairs, sets timeLeft to the
     * length times 128 and clearedCount, roundScore to the direction scaled to about 16384. matchCount names
     * the dominant axis, ties going to the vertical code: from (2, 3) to (5, 4) the squared length
     * is 10, timeLeft 404 and matchCount 1.
     */
    private static void computeSegment() {
        int x0 = mapData[fallTimer << 1] & 255;
        int y0 = mapData[(fallTimer << 1) + 1] & 255;
        int x1 = mapData[fallTimer + 1 << 1] & 255;
        int y1 = mapData[(fallTimer + 1 << 1) + 1] & 255;
        int lengthSquared;
        int scale = fixedSqrt(
                lengthSquared = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) << 14);
        timeLeft = integerSqrt(lengthSquared);
        clearedCount = (x1 - x0) * scale;
        roundScore = (y1 - y0) * scale;
        if (roundScore > 0) {
            if (clearedCount > 0) {
                if (clearedCount > roundScore) {
                    matchCount = 1;
                } else {
                    matchCount = 3;
                }
            } else if (-clearedCount > roundScore) {
                matchCount = 0;
            } else {
                matchCount = 3;
            }
        } else if (clearedCount > 0) {
            if (clearedCount > -roundScore) {
                matchCount = 1;
            } else {
                matchCount = 2;
            }
        } else if (clearedCount < roundScore) {
            matchCount = 0;
        } else {
            matchCount = 2;
        }

    }

    /**
     * Runs one camera frame with stepScale as time step, returning -1 when the camera drifts over
     * 2.5 tiles (40960) from the path point, 1 when the run ends and 0 otherwise. It changes
     * segment once timeLimit passes timeLeft, reads the tile under the camera for edge
     * events, then eases velocity, camera and scroll toward targets.
     */
    private static int updateCamera(int stepScale) {
        // With no waypoint left, fallTimer still grows each frame; lookups below clamp it, and
        // fallTimer past the count ends the run.
        if (timeLimit > timeLeft && ++fallTimer < (mapData[0] & 255)) {
            timeLimit -= timeLeft;
            computeSegment();
        }

        // The lookup is clamped to the map, so a camera outside it reads an edge tile.
        int tileX = hintRow >> 14;
        int tileY = hintColumn >> 14;
        if (tileX < 0) {
            tileX = 0;
        }

        if (tileX > cursorRow - 1) {
            tileX = cursorRow - 1;
        }

        if (tileY < 0) {
            tileY = 0;
        }

        if (tileY > cursorColumn - 1) {
            tileY = cursorColumn - 1;
        }

        // Tile ids one less than the stored value sort into a left set (turn 0) and a right set
        // (turn 1).
        int tile = primarySprite.getTile(tileX, tileY) - 1;
        int turn = -1;
        int leftEdge;
        switch (tile) {
            case 12:
            case 24:
            case 36:
            case 48:
            case 49:
            case 50:
            case 60:
            case 61:
            case 62:
            case 72:
            case 84:
            case 96:
                leftEdge = 1;
                break;
            default:
                leftEdge = 0;
        }

        if (leftEdge != 0) {
            turn = 0;
        } else {
            int rightEdge;
            switch (tile) {
                case 23:
                case 35:
                case 47:
                case 57:
                case 58:
                case 59:
                case 69:
                case 70:
                case 71:
                case 83:
                case 95:
                case 107:
                    rightEdge = 1;
                    break;
                default:
                    rightEdge = 0;
            }

            if (rightEdge != 0) {
                turn = 1;
            }
        }

        // Only a change of side counts: points are (3 - |lean|) * 10, 30 at lean 0 and 0 at lean
        // 3, logged with categoryScroll and a packed position, hintRow >> 10 low, hintColumn >> 10 from bit 12
        // and points from bit 24.
        if (turn != shakeY) {
            if (turn == 0 || turn == 1) {
                int absLean;
                if (shakeX < 0) {
                    absLean = -shakeX;
                } else {
                    absLean = shakeX;
                }

                int points = (2 - absLean + 1) * 10;
                // Record the event: time stamp, then packed position and points
                int slot = pathBuffer[0]++;
                pathBuffer[slot << 1] = categoryScroll;
                pathBuffer[(slot << 1) + 1] = hintRow >> 10 | hintColumn >> 10 << 12 | points << 24;

                listWidth += points;
                ++cursorBlink;
            }

            shakeY = turn;
            // lean then steps one toward the side hit and is clamped to -3..3.
            if (turn == 0) {
                --shakeX;
            }

            if (turn == 1) {
                ++shakeX;
            }
        }

        if (shakeX < -3) {
            shakeX = -3;
        }

        if (shakeX > 3) {
            shakeX = 3;
        }

        int index;
        if ((index = fallTimer) > (mapData[0] & 255) - 1) {
            index = (mapData[0] & 255) - 1;
        }

        // With cursorPos 2, from waypoint 29 on the steering points straight down and frameCounter
        // counts frames; once it exceeds 65 the run ends.
        if (index << 1 >= 58 && cursorPos == 2) {
            clearedCount = 0;
            roundScore = 16380;
            ++frameCounter;
        }

        // Each frame closes (164 * stepScale >> 7) / 128 of the gap: stepScale 1 gives 1/128,
        // stepScale 10 gives 12/128.
        totalScore += (clearedCount - totalScore >> 7) * (164 * stepScale >> 7);
        targetScore += (roundScore - targetScore >> 7) * (164 * stepScale >> 7);
        int baseX = ((mapData[index << 1] & 255) << 14) + 8192 + ((timeLimit >> 7) * totalScore >> 7);
        // The target sits lean units along the perpendicular (-targetScore, totalScore) beside the path point,
        // half a tile (8192) into the waypoint tile and advanced along the velocity by
        // timeLimit.
        int targetX = baseX + -targetScore * shakeX;
        int baseY = ((mapData[(index << 1) + 1] & 255) << 14) + 8192 + ((timeLimit >> 7) * targetScore >> 7);
        int targetY = baseY + totalScore * shakeX;
        hintRow += (targetX - hintRow >> 7) * (164 * stepScale >> 7);
        hintColumn += (targetY - hintColumn >> 7) * (164 * stepScale >> 7);
        timeLimit += stepScale * shakeTimer;
        // Scroll values ease at half the camera rate toward the target less fixed offsets.
        timeBonus += (targetX - timeBonus - 74240 >> 7) * (82 * stepScale >> 7);
        hintTimer += (targetY - hintTimer - 71680 >> 7) * (82 * stepScale >> 7);

        int drift;
        // drift keeps the 14-bit scale: each difference is cut to 7 fractional bits and the square
        // root adds 7 back.
        if ((drift = integerSqrt(
                (baseX - hintRow >> 7) * (baseX - hintRow >> 7) + (baseY - hintColumn >> 7) * (baseY - hintColumn >> 7))) > 40960) {
            return -1;
        } else {
            // idleTimer clears once lean has crossed to the side opposite the one recorded.
            if (shakeX < 0 && idleTimer == 2 || shakeX > 0 && idleTimer == 1) {
                idleTimer = 0;
            }

            if (drift > 16384) {
                if (shakeX < 0) {
                    idleTimer = 1;
                } else if (shakeX > 0) {
                    idleTimer = 2;
                }
            }

            if (fallTimer > (mapData[0] & 255)) {
                return 1;
            } else if (frameCounter > 65 && cursorPos == 2) {
                frameCounter = 0;
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Draws a centered panel with the cached label, then remainingMs as minutes:seconds:hundredths
     * and a marker. 125430 gives 2 minutes, 5 seconds, 43 hundredths, shown as 2:05:43. The marker
     * alternates '.' and '_' every 512 ms; in the first 4000 ms the time flashes every 128 ms
     * unless endScreen is set.
     */
    private static void drawTimer(Graphics graphics, int y, int width, int remainingMs, boolean endScreen) {
        // Centers the panel in the 176 wide screen: width 120 gives x 28.
        int x = 176 - width >> 1;
        fillFrame(graphics, x, y, width, 31, 0, 1329740);
        if (cachedName == null) {
            cachedName = getText(0, 89);
        }

        messageBuffer.setLength(0);
        messageBuffer.append(cachedName);
        GameScreen.instance.setGlyphs(GameScreen.sprites[5]);
        drawMultiline(graphics, messageBuffer, x + 20, y + 3, 1);
        messageBuffer.setLength(0);
        // Format as minutes:seconds:hundredths
        int minutes = remainingMs / 60000;
        int rest = remainingMs - minutes * 60000;
        messageBuffer.append(minutes);
        messageBuffer.append(':');
        int seconds = rest / 1000;
        rest -= seconds * 1000;
        if (seconds < 10) {
            messageBuffer.append('0');
        }

        messageBuffer.append(seconds);
        messageBuffer.append(':');
        int hundredths;
        if ((hundredths = rest / 10) < 10) {
            messageBuffer.append('0');
        }

        messageBuffer.append(hundredths);
        if ((remainingMs >> 9 & 1) == 0) {
            messageBuffer.append('.');
        } else {
            messageBuffer.append('_');
        }

        GameScreen.instance.setGlyphs(GameScreen.sprites[6]);
        if (remainingMs > 4000 || (remainingMs >> 7 & 1) == 0 || endScreen) {
            GameScreen.instance.drawText(graphics, messageBuffer,
                    (176 - GameScreen.instance.measureText(messageBuffer) >> 1) + 20, y + 6, 0);
        }

    }

    /**
     * Keeps pulseSize within colorTimer - 4 to colorTimer - 1, moving pulseTimer with it. With
     * colorTimer 10, pulseSize 3 rises to 6 and pulseSize 12 drops to 9.
     */
    private static void clampLane() {
        if (colorTimer > pulseSize + 4) {
            int scrollRow = colorTimer - 4;
            pulseTimer = scrollRow * 245760;
            pulseSize = scrollRow;
        }

        if (pulseSize > colorTimer - 1) {
            int scrollRow = colorTimer - 1;
            pulseTimer = scrollRow * 245760;
            pulseSize = scrollRow;
        }

    }

    /*
     * Runs one puzzle level screen: it sets a level up, traces beams across the puzzle grid, scores
     * the result, shows text and dialogs, plays the bonus-mode level banner, and saves and releases
     * everything on exit. All state lives in shared static fields, so the methods work as one state
     * machine. placeTile must run before the others, since it sets visibleRows, animationStarted and the
     * score fields they read. solvePuzzle reads the piece tables and the model background and writes
     * lit targets and beam segments back into them. The text helpers keep stageLocked in step with the
     * layout and transition calls.
     */

    /**
     * Draws a one-pixel frame with cut corners, optional corner pixels and an optional inner frame line.
     */
    private static void drawFrame(Graphics g, int left, int top, int width, int height,
            int outlineColor, int innerColor, int cornerColor) {
        g.setColor(outlineColor);
        // Each edge stops one pixel short of the corners, so corners stay unpainted unless a
        // non-negative corner color is given.
        g.drawLine(left + 1, top, left + width - 2, top);
        g.drawLine(left + 1, top + height - 1, left + width - 2, top + height - 1);
        g.drawLine(left, top + 1, left, top + height - 2);
        g.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 2);
        if (cornerColor >= 0) {
            g.setColor(cornerColor);
            g.drawLine(left, top, left, top);
            g.drawLine(left + width - 1, top, left + width - 1, top);
            g.drawLine(left, top + height - 1, left, top + height - 1);
            g.drawLine(left + width - 1, top + height - 1, left + width - 1, top + height - 1);
        }
        // A negative fill color skips the second ring, which sits one pixel inside the outline.
        if (innerColor >= 0) {
            g.setColor(innerColor);
            g.drawLine(left + 1, top + 1, left + width - 2, top + 1);
            g.drawLine(left + 1, top + height - 2, left + width - 2, top + height - 2);
            g.drawLine(left + 1, top + 1, left + 1, top + height - 2);
            g.drawLine(left + width - 2, top + 1, left + width - 2, top + height - 2);
        }
    }

    /**
     * Draws the frame and fills its interior with the inner color.
     */
    private static void drawFramedRect(Graphics g, int left, int top, int width, int height,
            int outlineColor, int fillColor, int cornerColor) {
        drawFrame(g, left, top, width, height, outlineColor, fillColor, cornerColor);
        if (fillColor >= 0) {
            g.setColor(fillColor);
            // The fill starts two pixels in, past the outline and the inner ring, so those are not
            // painted over.
            g.fillRect(left + 2, top + 2, width - 4, height - 4);
        }
    }

    /**
     * Traces the beams from the emitters through the placed pieces, lights the targets they hit
     * and records the beam segments; returns whether enough targets were lit.
     */
    private static boolean solvePuzzle() {
        int headX = 0;
        int headY = 0;
        int headDir = 2;
        int litTargets = 0;
        // Turns every lit target tile (22) back to unlit (21), so a trace only counts targets it
        // reaches this time.
        for (int y = 0; y < cursorColumn; y++) {
            for (int x = 0; x < cursorRow; x++) {
                if (secondarySprite.getTile(x, y) - 1 == 21) {
                    secondarySprite.setTile(x, y, 21);
                }
            }
        }
        // the first emitter starts the trace, further ones are stored as pending branches
        int branch = -1;
        for (int p = 0; p < gaugeValue; p++) {
            if (mapData[gaugeBase + p] >= 16 && mapData[gaugeBase + p] < 20) {
                if (branch < 0) {
                    headX = pathBuffer[p << 1];
                    headY = pathBuffer[(p << 1) + 1];
                    // Emitter types 16 to 19 become directions 0, 2, 4, 6 (up, right, down, left),
                    // since ((type - 16) << 1) & 7 gives 18 -> 4.
                    headDir = mapData[gaugeBase + p] - 16 << 1 & 7;
                } else if (branch < 10) {
                    pathBuffer[240 + (branch << 1)] = pathBuffer[p << 1];
                    pathBuffer[240 + (branch << 1) + 1] = pathBuffer[(p << 1) + 1];
                    mapData[gaugeMax + branch] = (byte) (mapData[gaugeBase + p] - 16 << 1 & 7);
                }
                branch++;
            }
        }
        gaugeY = 0;
        // Segment points are pixel centres of 12-pixel cells, so cell (3, 1) becomes (42, 18).
        pathBuffer[120] = headX * 12 + 6;
        pathBuffer[121] = headY * 12 + 6;
        boolean hitWall = false;
        while (branch >= 0) {
            // After a stop, the open segment is closed at the stopping cell, which may lie just
            // outside the grid. The trace then resumes from the newest pending branch, or ends
            // when none are left.
            if (hitWall) {
                pathBuffer[120 + (gaugeY << 2) + 2] = headX * 12 + 6;
                pathBuffer[120 + (gaugeY << 2) + 3] = headY * 12 + 6;
                gaugeY++;
                if (branch <= 0) {
                    break;
                }
                branch--;
                headX = pathBuffer[240 + (branch << 1)];
                headY = pathBuffer[240 + (branch << 1) + 1];
                pathBuffer[120 + (gaugeY << 2)] = headX * 12 + 6;
                pathBuffer[120 + (gaugeY << 2) + 1] = headY * 12 + 6;
                headDir = mapData[gaugeMax + branch];
                hitWall = false;
            }
            // direction 0 points up, the others follow clockwise
            int dx = 0;
            int dy = 0;
            // Directions 7, 0, 1 step up and 3, 4, 5 step down; 1, 2, 3 step right and 5, 6, 7
            // step left. So direction 3 moves (+1, +1).
            if (headDir != 0 && headDir != 7 && headDir != 1) {
                if (headDir == 4 || headDir == 5 || headDir == 3) {
                    dy = 1;
                }
            } else {
                dy = -1;
            }
            if (headDir != 6 && headDir != 7 && headDir != 5) {
                if (headDir == 2 || headDir == 3 || headDir == 1) {
                    dx = 1;
                }
            } else {
                dx = -1;
            }
            headX += dx;
            headY += dy;
            // Leaving the grid, or nearing the 30-segment cap, ends the current beam. Since every
            // bend adds a segment, this also bounds a beam that bounces in a cycle.
            if (headX >= 0 && headX < cursorRow && headY >= 0 && headY < cursorColumn && gaugeY + 1 < 30) {
                for (int p = 0; p < gaugeValue; p++) {
                    if (headX == pathBuffer[p << 1] && headY == pathBuffer[(p << 1) + 1]) {
                        int type;
                        // A target lights only once, even if several beams cross it, and the beam
                        // passes on straight.
                        if ((type = mapData[gaugeBase + p]) == 20) {
                            if (secondarySprite.getTile(headX, headY) == 21) {
                                secondarySprite.setTile(headX, headY, 22);
                                litTargets++;
                            }
                        } else if (type >= 0 && type < 8) {
                            // Mirrors 0 to 7 turn the beam 90 degrees left when type equals (dir +
                            // 5) & 7, or right when it equals (dir + 3) & 7; otherwise they block.
                            // Heading right (2), type 7 sends it up (0) and type 5 sends it down
                            // (4).
                            if ((headDir + 5 & 7) == type) {
                                headDir = headDir + 6 & 7;
                            } else {
                                if ((headDir + 3 & 7) != type) {
                                    hitWall = true;
                                    break;
                                }
                                headDir = headDir + 2 & 7;
                            }
                        } else if (type >= 8 && type < 16) {
                            // A splitter passes only when its type minus 8 equals the reverse of
                            // the beam direction. It then turns right and pushes a branch going
                            // left: heading up into type 12 continues right and stores a left
                            // branch.
                            type -= 8;
                            if ((headDir + 4 & 7) != type) {
                                hitWall = true;
                                break;
                            }
                            headDir = headDir + 2 & 7;
                            if (branch < 10) {
                                pathBuffer[240 + (branch << 1)] = headX;
                                pathBuffer[240 + (branch << 1) + 1] = headY;
                                mapData[gaugeMax + branch] = (byte) (headDir + 4 & 7);
                                branch++;
                            }
                        } else {
                            // Types 22 to 25 turn the beam 45 degrees, clockwise when (dir + 1) &
                            // 3 matches and counter-clockwise when dir & 3 matches. Heading right
                            // (2), type 25 gives 3 and type 24 gives 1. Emitters and any other
                            // type block the beam.
                            if (type < 22 || type >= 26) {
                                hitWall = true;
                                break;
                            }
                            type -= 22;
                            if ((headDir + 1 & 3) == type) {
                                headDir = headDir + 1 & 7;
                            } else {
                                if ((headDir & 3) != type) {
                                    hitWall = true;
                                    break;
                                }
                                headDir = headDir - 1 & 7;
                            }
                        }
                        // Every piece that lets the beam through ends one segment and starts the
                        // next at the same cell centre, so each bend becomes a segment boundary.
                        if (gaugeY < 30) {
                            pathBuffer[120 + (gaugeY << 2) + 2] = headX * 12 + 6;
                            pathBuffer[120 + (gaugeY << 2) + 3] = headY * 12 + 6;
                            gaugeY++;
                            pathBuffer[120 + (gaugeY << 2)] = headX * 12 + 6;
                            pathBuffer[120 + (gaugeY << 2) + 1] = headY * 12 + 6;
                        }
                    }
                }
                continue;
            }
            hitWall = true;
        }
        if (litTargets >= gaugeX) {
            return true;
        }
        return false;
    }

    /**
     * Fills the rectangle and draws its outline.
     */
    private static void fillFrame(Graphics g, int left, int top, int width, int height,
            int fillColor, int outlineColor) {
        g.setColor(fillColor);
        // The fill covers only the interior one pixel in, and the outline leaves the corner pixels
        // untouched.
        g.fillRect(left + 1, top + 1, width - 2, height - 2);
        drawFrameOutline(g, left, top, width, height, outlineColor);
    }

    /**
     * Draws only the outline with cut corners.
     */
    private static void drawFrameOutline(Graphics g, int left, int top, int width, int height,
            int outlineColor) {
        g.setColor(outlineColor);
        g.drawLine(left + 1, top, left + width - 2, top);
        g.drawLine(left + 1, top + height - 1, left + width - 2, top + height - 1);
        g.drawLine(left, top + 1, left, top + height - 2);
        g.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 2);
    }

    /**
     * Keeps the score only after a showStatus result. It steps the per-state counters back, then
     * releases resources and saves before it clears pending keys.
     */
    private static void leaveLevel() {
        if (!stageCleared) {
            listY = 0;
        }
        if (visibleRows == 5) {
            selectedStage--;
        } else if (visibleRows == 0 || visibleRows == 6 || visibleRows == 9) {
            lastLevel--;
        } else if (visibleRows == 4 && ++cachedIndex == 3) {
            cachedIndex = 0;
        }
        releaseResources();
        saveGame();
        GameScreen.gameState = 0;
    }

    /**
     * Replaces the buffer's content with the given text.
     */
    private static void setText(StringBuffer sb, String s) {
        sb.setLength(0);
        sb.append(s);
    }

    /**
     * Shows the level's intro text the first time it is entered, otherwise goes on to mode 49.
     */
    private static void triggerEvent(int textMode, int nextMode) {
        // categoryEnabled is indexed by level, so states that share a level (for example 0, 6 and 9)
        // share one clue.
        int idx = levelIndex(visibleRows);
        if (categoryEnabled[idx]) {
            categoryEnabled[idx] = false;
            messageTimer = textMode;
            messageX = 49;
            showMessage(buttonPressedImageIds[idx]);
            return;
        }
        messageTimer = 49;
    }

    private static void showPrompt(int nextPhase, int nextScreen) {
        // Goes straight to nextScreen in bonus mode or when detailBuffer is null or empty. Otherwise it
        // shows detailBuffer first and stores nextScreen for later.
        if (animationStarted || detailBuffer == null || detailBuffer.length() <= 0) {
            messageTimer = nextScreen;
        } else {
            messageTimer = nextPhase;
            messageX = nextScreen;
            copyBuffer(messageBuffer, detailBuffer);
            displayText(messageBuffer);
        }
    }

    private static void showMessage(int idsIndex) {
        messageBuffer.setLength(0);
        messageBuffer.append(getText(0, idsIndex));
        displayText(messageBuffer);
    }

    private static void showStatus(int earnedPoints, boolean bonusEarned) {
        messageBuffer.setLength(0);
        if (animationStarted) {
            if (animationDone) {
                GameScreen.appendFormatted(messageBuffer,
                        getText(0, 84),
                        getText(0, statLabelIds[visibleRows]));
            } else {
                GameScreen.appendFormatted(messageBuffer,
                        getText(0, 90),
                        listAreaHeight + 1);
                GameScreen.appendFormatted(messageBuffer,
                        getText(0, 91),
                        3);
            }
        }
        messageBuffer.append(getText(0, statIconIds[visibleRows]));
        // The base points are earnedPoints; a timed-out result adds 500 and shows that extra amount on its
        // own line.
        listWidth = earnedPoints;
        if (bonusEarned) {
            listWidth += 500;
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 88),
                    500);
        }
        // The debug switch forces both addit and score to 1, so the total shows a fixed value.
        if (GameScreen.cheatActivated) {
            listWidth = 1;
            listY = listWidth;
        } else {
            listY += listWidth;
        }
        String label;
        if (animationStarted) {
            label = getText(0, 85);
        } else {
            label = getText(0, 87);
        }
        GameScreen.appendFormatted(messageBuffer, label, listWidth);
        if (animationStarted) {
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 86),
                    listY);
            if (animationDone) {
                if (updateBest(visibleRows, listY)) {
                    messageBuffer.append(getText(0, 94));
                }
            }
        } else if (bonusMode) {
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 135),
                    getText(0, statLabelIds[visibleRows]));
        }
        displayText(messageBuffer);
        // addit is cleared here, so a later placeTile does not take these points back out of
        // score.
        listWidth = 0;
        stageCleared = true;
        if (visibleRows != 5) {
            GameScreen.instance.playSound(5);
        }
    }

    private static void showResult(int earnedPoints) {
        messageBuffer.setLength(0);
        // State 1 with rowHeight at zero or below gets text 104 instead of the level's own message.
        if (visibleRows == 1 && rowHeight <= 0) {
            messageBuffer.append(getText(0, 104));
        } else {
            messageBuffer.append(getText(0, statFocusIconIds[visibleRows]));
        }
        if (GameScreen.cheatActivated) {
            listWidth = 0;
            listY = 0;
        } else {
            // listWidth keeps earnedPoints after this method, so restarting takes the points back out of score.
            listWidth = earnedPoints;
            listY += earnedPoints;
        }
        if (animationStarted) {
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 85),
                    listWidth);
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 86),
                    listY);
            if (updateBest(visibleRows, listY)) {
                messageBuffer.append(getText(0, 94));
            }
        }
        if (bonusMode) {
            if (!animationStarted) {
                GameScreen.appendFormatted(messageBuffer,
                        getText(0, 135),
                        getText(0, statLabelIds[visibleRows]));
            }
        }
        displayText(messageBuffer);
        // animationDone and stageCleared are both set only after the text is laid out; leaveLevel and
        // showHeader read stageCleared later.
        animationDone = true;
        stageCleared = false;
        GameScreen.instance.playSound(6);
    }

    /**
     * Replaces any shown text with the given buffer and lays it out.
     */
    private static void displayText(StringBuffer buffer) {
        // Any text still shown is torn down first, so only one text block with one running
        // transition exists at a time.
        if (stageLocked) {
            clearText();
        }
        stageLocked = true;
        loadProgress = 0;
        animateOut();
        showMessage(buffer);
        messageVisible = true;
    }

    /**
     * Drops the text items still laid out, so the dialog that follows starts from item 0.
     */
    private static void animateOut() {
        bufferUsed = 0;
        updateScrollAll();
    }

    /**
     * Hides the current text and resets the choices.
     */
    private static void clearText() {
        if (stageLocked) {
            stageLocked = false;
            restoreLayout();
        }
        // The choices are reset even when no text was active.
        setChoices(-1, 1);
    }

    /**
     * Moves the selection and, once confirmed and faded out, switches to the given mode.
     */
    private static void updateMenu(boolean allowUp, boolean allowDown, boolean confirmPressed, int nextMode) {
        drawAnimatedBar(allowUp, allowDown);
        // The mode changes only once the fade has finished, so a confirm pressed mid-fade is
        // ignored until then.
        if ((confirmPressed ||
                GameScreen.instance.isHeld((byte) 27)) &&
                isFadedOut()) {
            clearText();
            messageVisible = true;
            fadeLevel = 0;
            messageTimer = nextMode;
        }
    }

    /**
     * Resets the translation and redraws the whole screen.
     */
    private static void renderScreen(Graphics screenGraphics, boolean dialogClosing) {
        if (!dialogClosing) {
            setChoices(4, 1);
        }
        // Translating by the negative of the current offset puts the origin back at the screen's
        // top-left before clipping and drawing.
        screenGraphics.translate(-screenGraphics.getTranslateX(),
                -screenGraphics.getTranslateY());
        clipScreen(screenGraphics);
        drawSlide(screenGraphics, dialogClosing, true);
        messageVisible = dialogClosing;
    }

    /**
     * Opens the dialog whose text depends on whether the last level was passed.
     */
    private static void showHeader() {
        if (stageLocked) {
            clearText();
        }
        stageLocked = true;
        messageBuffer.setLength(0);
        // The body text depends on whether the last result came through showStatus (93) or
        // showResult (92). Texts 4 and 5 label the two choices.
        if (stageCleared) {
            messageBuffer.append(getText(0, 93));
        } else {
            messageBuffer.append(getText(0, 92));
        }
        drawDialog(messageBuffer,
                getText(0, 4),
                getText(0, 5), 1, 0, true);
    }

    /**
     * Handles the dialog choice: the first item restarts the level, any other leaves it.
     */
    private static void handleInput2(boolean confirm, boolean allowUp, boolean allowDown) {
        handleNavigation(allowUp, allowDown, false);
        if (confirm ||
                GameScreen.instance.isHeld((byte) 27)) {
            // Item id 1 saves and reloads the same state in place. Any other id runs leaveLevel,
            // which releases resources and saves.
            if (selectedId() == 1) {
                saveGame();
                restartLevel();
            } else {
                leaveLevel();
            }
            clearText();
        }
    }

    /**
     * Prepares the level banner shown in bonus mode.
     */
    private static void initCredits() {
        if (animationStarted) {
            rankShown = false;
            rankIndex = 0;
            rankTimer = 0;
            // Text 90 takes the one-based level number (level 0 shows 1), and text 91 takes the
            // value 3.
            GameScreen.appendFormatted(nameBuffer = new StringBuffer(), getText(0, 90), listAreaHeight + 1);
            GameScreen.appendFormatted(nameBuffer, getText(0, 91), 3);
        }
    }

    private static boolean isCreditsDone() {
        if (!animationStarted)
            return true;
        // The closing phase ends once the curve value reaches 255. The waiting phase switches to
        // closing after more than 2000 of accumulated frame time or a key hold.
        if (rankShown) {
            if (interpolate(rankIndex, highlightColor) >= 255) {
                return true;
            }
        } else if (rankTimer > 2000 ||
                GameScreen.instance.wasHeldLastFrame()) {
            nameBuffer = null;
            rankIndex = 0;
            messageVisible = true;
            rankShown = true;
        }
        return false;
    }

    private static void drawCredits(Graphics screenGraphics) {
        if (!animationStarted)
            return;
        int alpha;
        rankIndex += GameScreen.elapsedTicks;
        alpha = interpolate(rankIndex, highlightColor);
        // The curve value 0 to 255 scales to widths 0 to 14; a value of 128 gives 7. While
        // closing, the bandHeight is mirrored as 15 minus that.
        int bandHeight = alpha * 15 >> 8;
        if (rankShown) {
            messageVisible = true;
            bandHeight = 15 - bandHeight;
        }
        // Centres the panel: on a 176-wide screen with bandHeight 7, bandTop is (176 - 7) >> 1 = 84.
        int bandTop = GameScreen.screenHeight - bandHeight >> 1;
        drawPanel(screenGraphics, bandTop, bandHeight);
        GameScreen.instance.setGlyphs(GameScreen.sprites[5]);
        // The text, and the timer that isCreditsDone checks, advance only once the opening
        // animation is complete.
        if (!rankShown && alpha >= 255) {
            rankTimer += GameScreen.elapsedTicks;
            drawMultiline(
                    screenGraphics, nameBuffer, 88, bandTop, 1);
        }
    }

    private static void releaseResources() {
        cachedName = null;
        clearText();
        // Layers 0 and 1 are kept; every layer from index 2 on is dropped.
        for (int i = 2; i < GameScreen.frameSlots.length; i++) {
            GameScreen.frameSlots[i] = null;
        }
        if (primarySprite != null) {
            primarySprite.clearTiles();
            primarySprite = null;
        }
        if (secondarySprite != null) {
            secondarySprite.clearTiles();
            secondarySprite = null;
        }
        GameScreen.instance.clearSprites();
    }

    private static void shuffleIndices(int[] array, int shuffleSize) {
        for (int a = 0; a < array.length; a++) {
            array[a] = a;
        }
        // Only whole blocks of shuffleSize entries are shuffled, each within itself, and
        // shuffleSize must be positive. With length 10 and size 4, entries 0 to 3 and 4 to 7 are
        // mixed, while 8 and 9 stay in place.
        for (int i = 0; i < (array.length) / shuffleSize; i++) {
            for (int j = 0; j < shuffleSize; j++) {
                int pos1 = i * shuffleSize + randomBelow(shuffleSize);
                int pos2 = i * shuffleSize + randomBelow(shuffleSize);
                int value = array[pos1];
                array[pos1] = array[pos2];
                array[pos2] = value;
            }
        }
    }

    private static void markUnlocked(int state) {
        int index = levelIndex(state);
        // Progress is only raised, never lowered. Reaching level index 4 or 5 also sets its bonus
        // flag.
        if (categoryCounts[index] < 3) {
            categoryCounts[index] = 3;
            if (index == 4) {
                bonusAwarded = true;
            } else if (index == 5) {
                bonusShown = true;
            }
        }
    }

    private static boolean isUnlocked(int state) {
        int index = levelIndex(state);
        // A level counts as unlocked once its progress value is above zero.
        if (categoryCounts[index] > 0) {
            return true;
        }
        return false;
    }

    private static void restartLevel() {
        // Passes level 0 and the doNothing flag, so the resources stay loaded. The level and the
        // score are reset only when the last result came through showStatus.
        enterScreen(visibleRows, 0, animationStarted, true);
    }

    /**
     * Maps a state to the level it belongs to.
     */
    private static int levelIndex(int state) {
        // States 6 and 9 map to 0, 7 to 3 and 8 to 2; all others keep their own value. This makes
        // an index already in 0 to 5 map to itself.
        if (state != 6 && state != 9) {
            if (state == 7) {
                state = 3;
            } else if (state == 8) {
                state = 2;
            }
        } else {
            state = 0;
        }
        return state;
    }

    /**
     * Loads text bank 0, from which the mini-games take all their texts.
     */
    private static void loadResources() {
        if (currentTextBank != 0) {
            currentTextBank = 0;
            configureCanvas();
        }
    }

    /**
     * Sets up the given state; a restart keeps the loaded resources.
     */
    private static void enterScreen(int toScreen, int firstLevel, boolean fromModes, boolean isRestart) {
        visibleRows = toScreen;
        GameScreen.resetQueue();
        int index = levelIndex(toScreen);
        if (!isRestart) {
            releaseResources();
            loadResources();
        }
        // Takes back any points still held in addit, which are those from showResult.
        listY -= listWidth;
        listWidth = 0;
        // A fresh entry always resets level, score and best score; a restart resets them only
        // after a showStatus result.
        if (!isRestart || stageCleared) {
            listAreaHeight = firstLevel;
            listY = 0;
            currentCategory = 0;
        }
        animationStarted = fromModes;
        stagePerfect = fromModes;
        // Outside bonus mode, or from level 2 on, this is true. Otherwise the next level number
        // must reach the stored progress: in bonus mode with firstLevel 0 and progress 3, 1 >= 3 is
        // false.
        animationDone = !animationStarted || listAreaHeight >= 2 || firstLevel + 1 >= categoryCounts[index];
        bonusMode = false;
        // isUnlocked receives the level index, which maps to itself, and the alert is raised while
        // that level's progress is still zero.
        if (!isUnlocked(index)) {
            bonusMode = true;
        }
        messageVisible = true;
        messageTimer = 0;
        messageX = 0;
        switch (visibleRows) {
            case 4:
                bonusAwarded = true;
                break;
            case 5:
                bonusShown = true;
                break;
            default:
                break;
        }
        // On a restart every state goes to mode 2 with messageX 2; a fresh entry stays in mode 0.
        if (isRestart) {
            switch (visibleRows) {
                case 0:
                case 6:
                case 9:
                    messageTimer = 2;
                    break;
                case 1:
                    messageTimer = 2;
                    break;
                case 2:
                case 8:
                    messageTimer = 2;
                    break;
                case 3:
                case 7:
                    messageTimer = 2;
                    break;
                case 4:
                    messageTimer = 2;
                    break;
                case 5:
                    messageTimer = 2;
                    break;
                default:
                    break;
            }
            messageX = messageTimer;
        }
    }

    /*
     * Runs one frame of whichever puzzle game visibleRows selects: a tile-rotation connection board
     * (states 0, 6, 9), a digit guesser with higher and lower marks (1), a four-peg colour code
     * breaker (2, 8), a pipe board of hidden pieces (3, 7), a steered course (4) and a picture-cross
     * grid (5). Each game is its own machine on messageTimer. Modes 0 to 2 take the canvas, load images
     * and build the board. Prompt and credits modes then lead into play, and a win or loss mode
     * reports through showStatus or showResult. A menu and a fade lead to a closing mode that moves
     * the level chain on or leaves. All games share the static fields: mapData and pathBuffer are
     * scratch with a different layout per game, rowHeight is a millisecond countdown and listX
     * is the score denominator. Call update once per frame after Game.frameTime is set, because every
     * timer adds or subtracts that value.
     */

    /**
     * Advances the active game by one frame. Global key handling runs first, then the branch for
     * visibleRows reads input and runs the current mode. Mode changes made here take effect on
     * the following call.
     */
    static void update() {
        // Added before the activity check, so this total grows even on frames where the game is
        // paused.
        currentCategory += GameScreen.elapsedTicks;
        // While the game is inactive nothing else runs, so no countdown, easing or mode change
        // happens until it is active again.
        if (!GameScreen.isQueueReady()) {
            GameScreen.processQueue();
            return;
        }
        // Edge detection on key code 29. messageVisible is raised once when the key goes down, not on
        // every held frame, and textComplete keeps the held state between calls.
        if (GameScreen.instance.isPressed((byte) 29)) {
            if (!textComplete) {
                messageVisible = true;
                textComplete = true;
            }
        } else {
            textComplete = false;
        }
        // Releasing the same key ends the round through endRound and skips the mode logic for this
        // frame.
        if (GameScreen.instance.isReleased((byte) 29)) {
            endRound();
            return;
        }

        // Branch on the game. States that share a case run the same rules and differ only in
        // assets and a few settings.
        switch (visibleRows) {
            case 0:
            case 6:
            case 9: {
                // Each action accepts either of two key codes; these five flags feed every mode
                // below.
                boolean left = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
                boolean right = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
                boolean up = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
                boolean down = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
                boolean fire = GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250);
                // Game.pollCheat is consulted only after setup (modes 0 to 2). Result 0 jumps to
                // the winning mode 7 and result 1 to the losing mode 8, both with a redraw.
                if (messageTimer > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        messageVisible = true;
                        messageTimer = 7;
                    } else if (cheat == 1) {
                        messageVisible = true;
                        messageTimer = 8;
                    }
                }

                switch (messageTimer) {
                    // Mode 0 takes the current canvas and resets it. The next two frames load
                    // images and build the board.
                    case 0:
                        canvas = GameScreen.instance;
                        canvas.clearSprites();
                        messageTimer = 1;
                        break;
                    case 1:
                        // State 0 loads the image as stored. States 6 and 9 load the same image
                        // recoloured with a separate palette, and they also use a different tile
                        // sheet below.
                        if (visibleRows == 0) {
                            GameScreen.enqueueSprite(15361, 3);
                        } else {
                            GameScreen.frameSlots[3] = ResourceLoader.loadGlyphs(15361, ResourceLoader.loadBytes(19456));
                        }
                        GameScreen.setScene(3);
                        messageTimer = 2;
                        break;
                    case 2: {
                        // A negative lastLevel means the current group of five is used up, so it
                        // is reshuffled and the walk restarts at the group's last entry. For level
                        // 1 and lastLevel 4 the board is levelBestTimes[9].
                        if (lastLevel < 0) {
                            lastLevel = 4;
                            shuffleIndices(levelBestTimes, 5);
                        }

                        completedLevels = levelBestTimes[5 * listAreaHeight + lastLevel];
                        // Demo mode always plays board 1, whatever the shuffle gave.
                        if (demoMode) {
                            completedLevels = 1;
                        }

                        // The level resource holds one header byte, which is skipped, then the
                        // column and row counts read as unsigned bytes, then two layers of cols *
                        // rows bytes. The base tiles go to mapData[0, size) and the piece layer
                        // to mapData[size, 2 * size).
                        ResourceLoader.openBlock(levelNameIds[completedLevels]);
                        GameCanvas.readByte();
                        cursorRow = GameCanvas.readByte() & 0xff;
                        cursorColumn = GameCanvas.readByte() & 0xff;
                        int size = cursorRow * cursorColumn;

                        for (int n = 0; n < size; n++) {
                            mapData[n] = GameCanvas.readByte();
                        }

                        for (int n = 0; n < size; n++) {
                            mapData[size + n] = GameCanvas.readByte();
                        }

                        Image tiles;
                        if (visibleRows != 6 && visibleRows != 9) {
                            tiles = ResourceLoader.loadImage(15364);
                        } else {
                            tiles = ResourceLoader.loadImage(15365);
                        }

                        // The base layer goes into a buffered background at 12 pixels per tile.
                        // Every stored value is shifted up by one when set, so a stored 0 shows
                        // tile 1.
                        primarySprite = TiledBackground.createBuffered(cursorRow * 12, cursorColumn * 12);
                        primarySprite.setTileSheet(cursorRow, cursorColumn, tiles, 12, 12);
                        int index = 0;

                        for (int row = 0; row < cursorColumn; row++) {
                            for (int col = 0; col < cursorRow; col++) {
                                primarySprite.setTile(col, row, mapData[index++] + 1);
                            }
                        }

                        // The piece layer is drawn on a direct layer above the base. Entries of -1
                        // are left unset so the base shows through.
                        secondarySprite = TiledBackground.createDirect(cursorRow * 12, cursorColumn * 12);
                        secondarySprite.setTileSheet(cursorRow, cursorColumn, tiles, 12, 12);
                        int layerIndex = size;

                        for (int row = 0; row < cursorColumn; row++) {
                            for (int col = 0; col < cursorRow; col++) {
                                byte tile;
                                if ((tile = mapData[layerIndex++]) != -1) {
                                    secondarySprite.setTile(col, row, tile + 1);
                                }
                            }
                        }

                        // gaugeBase equals cellTotal, so the compacted types overwrite the piece
                        // layer in place. This works because the write index gaugeValue never
                        // passes the read index n, so no unread entry is overwritten. At most 60
                        // pieces are kept.
                        gaugeValue = 0;
                        gaugeX = 0;
                        gaugeTarget = 0;
                        gaugeBase = size;

                        // compact the piece layer into a list of positioned cells
                        for (int n = 0; n < size; n++) {
                            byte type;
                            if ((type = mapData[size + n]) != -1 && gaugeValue < 60) {
                                pathBuffer[gaugeValue << 1] = n % cursorRow;
                                pathBuffer[(gaugeValue << 1) + 1] = n / cursorRow;
                                mapData[gaugeBase + gaugeValue] = type;
                                gaugeValue++;
                                // Type 20 is a goal. Types 0 to 19 and 22 to 25 are the rotatable
                                // groups counted in gaugeTarget; other types are not counted.
                                if (type == 20) {
                                    gaugeX++;
                                } else if (type >= 0 && type < 8 || type >= 8 && type < 16 || type >= 22 && type < 26
                                        || type >= 16 && type < 20) {
                                    gaugeTarget++;
                                }
                            }
                        }

                        gaugeY = 0;
                        gaugeWidth = 0;

                        // The cursor starts on the first piece of type 16 to 19. If the board has
                        // none, gaugeWidth is 0 and gaugeHeight and gaugeStep keep their values
                        // from the previous round.
                        for (int n = 0; n < gaugeValue; n++) {
                            byte type;
                            if ((type = mapData[gaugeBase + n]) >= 16 && type < 20) {
                                gaugeWidth = n;
                                gaugeHeight = pathBuffer[n << 1];
                                gaugeStep = pathBuffer[(n << 1) + 1];
                                break;
                            }
                        }

                        // Pixel position with 14 fractional bits at 12 pixels per cell. The camera
                        // starts already on target, so it does not glide in. Later targets add one
                        // pixel, so the first move also shifts the view by that pixel.
                        selectedRow = gaugeHeight * 12 << 14;
                        selectedColumn = gaugeStep * 12 << 14;
                        boardColumns = selectedRow;
                        boardRows = selectedColumn;
                        gaugeTimer = 0;
                        // rowHeight is the time budget and listX is 5000 ms less. The win
                        // score rowHeight * 1000 / listX + 1 therefore passes 1000 only
                        // when more than the budget minus 5000 remains. With a 30000 budget and
                        // 12500 left, the score is 12500 * 1000 / 25000 + 1 = 501.
                        rowHeight = levelTimeLimits[completedLevels];
                        listX = rowHeight - 5000;
                        unlockedLevels = levelPieceCounts[completedLevels];
                        messageVisible = true;
                        // solvePuzzle runs once on the fresh board and its result is ignored here,
                        // unlike after a rotation.
                        solvePuzzle();
                        GameScreen.instance.playSound(1 + randomBelow(3));
                        // Mode 6 shows the prompt. The sequence then runs through mode 5 and the
                        // credits modes 49 and 50 before play starts in mode 3.
                        messageTimer = 6;
                        break;
                    }
                    // Play mode. The countdown runs every frame, directions move the cursor
                    // between pieces, and fire rotates the piece under it.
                    case 3: {
                        rowHeight -= GameScreen.elapsedTicks;
                        if (left || right || up || down) {
                            int best = gaugeWidth;
                            int dirX = 0;
                            int dirY = 0;
                            // minDot is the first-pass threshold on the scaled projection. The
                            // second pass drops it to 0, so any piece strictly on the pressed side
                            // qualifies. bestDist starts above any real distance, so the first
                            // candidate found is always taken.
                            int minDot = 16300;
                            int bestDist = 16777215;
                            boolean searching = true;
                            if (left) {
                                dirX = -1;
                            } else if (right) {
                                dirX = 1;
                            } else if (up) {
                                dirY = -1;
                            } else {
                                dirY = 1;
                            }

                            // the first pass wants cells close to the pressed direction, the second takes any in front
                            for (int pass = 0; pass < 2 && searching; pass++) {
                                for (int n = 0; n < gaugeValue; n++) {
                                    byte type;
                                    // The current piece, goal cells (type 20) and type 26 are
                                    // never cursor stops.
                                    if (n != best && (type = mapData[gaugeBase + n]) != 26 && type != 20) {
                                        int dx = pathBuffer[n << 1] - gaugeHeight;
                                        int dy = pathBuffer[(n << 1) + 1] - gaugeStep;
                                        // The projection on the pressed axis is dx or dy times the
                                        // direction sign, multiplied by fixedSqrt of the squared
                                        // distance shifted into 14-bit fixed point. Among
                                        // candidates above minDot, the one with the smallest
                                        // integerSqrt distance wins. Pressing right with a piece
                                        // two columns right in the same row gives dx 2, dy 0 and a
                                        // positive dot.
                                        int scale = fixedSqrt(dx * dx + dy * dy << 14);
                                        int dot;
                                        if (dirX != 0) {
                                            dot = dirX * dx * scale;
                                        } else {
                                            dot = dirY * dy * scale;
                                        }

                                        int dist = integerSqrt(dx * dx + dy * dy << 14);
                                        if (dot > minDot && dist < bestDist) {
                                            bestDist = dist;
                                            best = n;
                                            searching = false;
                                        }
                                    }
                                }

                                minDot = 0;
                            }

                            gaugeWidth = best;
                            gaugeHeight = pathBuffer[best << 1];
                            gaugeStep = pathBuffer[(best << 1) + 1];
                            selectedRow = gaugeHeight * 12 + 1 << 14;
                            selectedColumn = gaugeStep * 12 + 1 << 14;
                        }

                        // Easing shrinks the gap by (gap >> 7) * (163 * frameTime >> 7) each
                        // frame. At a 50 ms frame the factor is 8150 >> 7 = 63, so about 63/128 of
                        // the gap closes. At 101 ms the factor reaches 128 and closes the whole
                        // gap, and longer frames overshoot.
                        boardColumns += (selectedRow - boardColumns >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        boardRows += (selectedColumn - boardRows >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        // Every fire press counts toward gaugeTimer, even when no piece lies under
                        // the cursor. The win mode later compares it with unlockedLevels for the bonus
                        // flag.
                        if (fire) {
                            gaugeTimer++;

                            for (int n = 0; n < gaugeValue; n++) {
                                if (gaugeHeight == pathBuffer[n << 1] && gaugeStep == pathBuffer[(n << 1) + 1]) {
                                    // rotate the piece within its group
                                    int type = mapData[gaugeBase + n];
                                    if (type >= 0 && type < 8) {
                                        type = type + 1 & 7;
                                    } else if (type >= 8 && type < 16) {
                                        type = (type - 8 + 1 & 7) + 8;
                                    } else if (type >= 22 && type < 26) {
                                        type = (type - 22 + 1 & 3) + 22;
                                    } else if (type >= 16 && type < 20) {
                                        type = (type - 16 + 1 & 3) + 16;
                                    }

                                    secondarySprite.setTile(gaugeHeight, gaugeStep, type + 1);
                                    mapData[gaugeBase + n] = (byte) type;
                                    // gaugeY is cleared before each solvePuzzle call, as when
                                    // the board was built. A true result wins at once through mode
                                    // 7.
                                    gaugeY = 0;
                                    if (solvePuzzle()) {
                                        messageTimer = 7;
                                    }
                                    break;
                                }
                            }
                        }

                        // Timing out clamps the countdown to 0 and loses through mode 8.
                        if (rowHeight <= 0) {
                            rowHeight = 0;
                            messageTimer = 8;
                        }
                        break;
                    }
                    // Result display. For 2000 ms the goal cells flip between types 20 and 21
                    // about every 100 ms. Then mode 11 opens the menu with messageX 100 queued
                    // for after the fade.
                    case 4:
                        categoryScroll += GameScreen.elapsedTicks;
                        categoryCursor += GameScreen.elapsedTicks;
                        if (categoryScroll >= 2000) {
                            messageTimer = 11;
                            messageX = 100;
                        } else if (categoryCursor > 100) {
                            categoryCursor = 0;

                            // blink the goal cells
                            for (int n = 0; n < gaugeValue; n++) {
                                if (mapData[gaugeBase + n] == 20) {
                                    // The tile is always type + 1, as when the map was built, so
                                    // type 21 shows tile 22 and type 20 shows tile 21.
                                    secondarySprite.setTile(pathBuffer[n << 1], pathBuffer[(n << 1) + 1], 22);
                                    mapData[gaugeBase + n] = 21;
                                } else if (mapData[gaugeBase + n] == 21) {
                                    secondarySprite.setTile(pathBuffer[n << 1], pathBuffer[(n << 1) + 1], 21);
                                    mapData[gaugeBase + n] = 20;
                                }
                            }
                        }
                        break;
                    case 5:
                        triggerEvent(11, 49);
                        break;
                    case 6:
                        showPrompt(11, 5);
                        break;
                    case 7:
                        // Win score as worked out when the budget was set. The bonus flag is true
                        // when gaugeTimer stayed within the levelPieceCounts limit. The mode then drops
                        // into the blinking result mode.
                        showStatus(rowHeight * 1000 / listX + 1, gaugeTimer <= unlockedLevels);
                        categoryScroll = 0;
                        categoryCursor = 0;
                        messageTimer = 4;
                        break;
                    case 8:
                        // A loss reports 0 and then shares the same blinking display and menu
                        // path.
                        showResult(0);
                        categoryScroll = 0;
                        categoryCursor = 0;
                        messageTimer = 4;
                        break;
                    // updateMenu receives fade mode 12. Mode 12 waits for isFadeDone and then
                    // enters whichever mode messageX holds, with a redraw.
                    case 11:
                        updateMenu(up, down, fire, 12);
                        break;
                    case 12:
                        if (isFadeDone()) {
                            messageTimer = messageX;
                            messageVisible = true;
                        }
                        break;
                    case 49:
                        initCredits();
                        messageTimer = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            messageTimer = 3;
                        }
                        break;
                    case 51:
                        handleInput2(fire, up, down);
                        break;
                    // Closing step. In bonus mode the next level is built until animationDone is set,
                    // which happens on the pass that leaves level 1, so bonus play starting at
                    // level 0 covers levels 0 to 2. Otherwise stageCleared moves lastLevel to the
                    // next shuffled board, and a pick below 0 forces a reshuffle at the next
                    // build. The player then gets the quit menu (mode 51) when stagePerfect is set,
                    // or leaves through leaveLevel.
                    case 100:
                        messageTimer = 2;
                        if (animationStarted && !animationDone) {
                            if (listAreaHeight >= 1) {
                                animationDone = true;
                            }

                            listAreaHeight++;
                        } else {
                            if (stageCleared) {
                                lastLevel--;
                            }

                            if (stagePerfect) {
                                messageTimer = 51;
                                showHeader();
                            } else {
                                leaveLevel();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Digit guesser layout. mapData[0, playTime) holds the secret digits and
            // mapData[10..] the current guesses. mapData[20..] holds a per-column mark: 2
            // neutral, 3 correct and locked, 1 guess too low, 0 guess too high.
            case 1: {
                boolean left = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
                boolean right = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
                boolean up = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
                boolean down = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
                boolean fire = GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250);
                // As in the rotation game, Game.pollCheat can force mode 7 (win) or mode 8 (loss)
                // once setup is done.
                if (messageTimer > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        messageVisible = true;
                        messageTimer = 7;
                    } else if (cheat == 1) {
                        messageVisible = true;
                        messageTimer = 8;
                    }
                }

                switch (messageTimer) {
                    case 0:
                        canvas = GameScreen.instance;
                        canvas.clearSprites();
                        messageTimer = 1;
                        break;
                    case 1:
                        GameScreen.enqueueSprite(13312, 2);
                        GameScreen.setScene(3);
                        messageTimer = 2;
                        break;
                    case 2:
                        categoryScroll = 0;
                        // Harder levels give fewer attempts and more digits: level 0 has 8
                        // attempts and 4 digits, and level 2 has 6 and 6. resumeTime remembers
                        // the starting attempts for the bonus check.
                        pauseTime = 8 - listAreaHeight;
                        resumeTime = pauseTime;
                        playTime = 4 + listAreaHeight;
                        // The budget is (10000 - 1000 * level) ms per digit, and the divisor is
                        // 4000 ms per digit less. At level 0 that is 40000 ms and 24000.
                        rowHeight = (10000 - listAreaHeight * 1000) * playTime;
                        listX = rowHeight - 4000 * playTime;
                        startTime = 0;
                        messageVisible = true;
                        timerRunning = false;

                        // secret digits, current guesses and per-column feedback
                        for (int n = 0; n < playTime; n++) {
                            mapData[n] = (byte) randomBelow(10);
                            // A guess value of 10 means blank. The first up press turns it into 0,
                            // and the first down press turns it into (10 + 9) % 10 = 9.
                            mapData[n + 10] = 10;
                            mapData[n + 20] = 2;
                        }

                        GameScreen.instance.playSound(1 + randomBelow(3));
                        messageTimer = 3;
                        break;
                    case 3:
                        showPrompt(21, 4);
                        break;
                    case 4:
                        triggerEvent(21, 49);
                        break;
                    case 5:
                        categoryScroll += GameScreen.elapsedTicks;
                        rowHeight -= GameScreen.elapsedTicks;
                        // Left and right wrap across the columns.
                        if (right) {
                            startTime = (startTime + 1) % playTime;
                        } else if (left) {
                            startTime = (startTime + playTime - 1) % playTime;
                        }

                        // A locked column (mark 3) ignores up and down. Any change resets the
                        // column's mark to neutral.
                        if (up && mapData[20 + startTime] != 3) {
                            if (mapData[10 + startTime] < 10) {
                                mapData[10 + startTime] = (byte) ((mapData[10 + startTime] + 1) % 10);
                            } else {
                                mapData[10 + startTime] = 0;
                            }

                            mapData[20 + startTime] = 2;
                        } else if (down && mapData[20 + startTime] != 3) {
                            mapData[10 + startTime] = (byte) ((mapData[10 + startTime] + 9) % 10);
                            mapData[20 + startTime] = 2;
                        }

                        // Feedback stays shown for 200 ms after a check, then a redraw clears it.
                        if (timerRunning && categoryScroll > 200) {
                            timerRunning = false;
                            messageVisible = true;
                        }

                        // Running out of time forces a check. rowHeight stays 0, so every later
                        // frame checks again and uses up another attempt until the round ends.
                        if (rowHeight <= 0) {
                            fire = true;
                            rowHeight = 0;
                        }

                        if (fire || rowHeight <= 0) {
                            timerRunning = true;
                            categoryScroll = 0;
                            int correct = 0;

                            // Each column is marked against its secret digit. A blank guess of 10
                            // is never below a digit, so it is marked 0.
                            for (int n = 0; n < playTime; n++) {
                                if (mapData[n + 10] == mapData[n]) {
                                    mapData[n + 20] = 3;
                                    correct++;
                                } else if (mapData[n + 10] < mapData[n]) {
                                    mapData[n + 20] = 1;
                                } else {
                                    mapData[n + 20] = 0;
                                }
                            }

                            // Every check costs one attempt. All columns right wins in mode 7;
                            // otherwise, once no attempts are left, the round is lost in mode 8.
                            pauseTime--;
                            if (correct >= playTime) {
                                messageTimer = 7;
                            } else if (pauseTime <= 0) {
                                messageTimer = 8;
                            }
                        }
                        break;
                    // After a result the secret is copied into the guesses so it is shown. Mode 99
                    // holds it for 2000 ms before the menu and fade lead to mode 100.
                    case 6:
                        categoryScroll = 0;

                        for (int n = 0; n < playTime; n++) {
                            mapData[n + 10] = mapData[n];
                        }

                        messageTimer = 99;
                        break;
                    case 7:
                        // The score numerator grows with level as 800 + 100 * level. The bonus
                        // needs the secret found in fewer than 5 checks, since resumeTime -
                        // pauseTime counts the checks used.
                        showStatus(rowHeight * (800 + listAreaHeight * 100) / listX + 1, resumeTime - pauseTime < 5);
                        messageTimer = 6;
                        break;
                    case 8:
                        showResult(0);
                        messageTimer = 6;
                        break;
                    case 21:
                        updateMenu(up, down, fire, 22);
                        break;
                    case 22:
                        if (isFadeDone()) {
                            messageTimer = messageX;
                            messageVisible = true;
                        }
                        break;
                    case 49:
                        initCredits();
                        messageTimer = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            messageTimer = 5;
                        }
                        break;
                    case 51:
                        handleInput2(fire, up, down);
                        break;
                    case 99:
                        categoryScroll += GameScreen.elapsedTicks;
                        messageVisible = true;
                        if (categoryScroll > 2000) {
                            messageTimer = 21;
                            messageX = 100;
                        }
                        break;
                    // Closing step. The pass whose increment reaches level 2 sets animationDone but
                    // still builds that level, so bonus play starting at 0 covers levels 0 to 2.
                    // Unlike the rotation game, no board pick is advanced here.
                    case 100:
                        messageTimer = 2;
                        if (!animationDone && animationStarted) {
                            if (++listAreaHeight >= 2) {
                                animationDone = true;
                            }
                        } else if (stagePerfect) {
                            messageTimer = 51;
                            showHeader();
                        } else {
                            leaveLevel();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2:
            case 8: {
                boolean left = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
                boolean right = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
                boolean up = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
                boolean down = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
                boolean fire = GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250);
                // In this game modes change through next, which also restarts messageHeight, so
                // elapsed is the time spent in the current mode. categoryScroll is advanced only after
                // the switch.
                int elapsed = categoryScroll - messageHeight;
                int next = -1;
                // Game.pollCheat maps 0 to the win mode 8 and 1 to the loss mode 9 in this game.
                if (messageTimer > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        messageVisible = true;
                        messageTimer = 8;
                    } else if (cheat == 1) {
                        messageVisible = true;
                        messageTimer = 9;
                    }
                }

                switch (messageTimer) {
                    case 0:
                        canvas = GameScreen.instance;
                        canvas.clearSprites();
                        next = 1;
                        break;
                    case 1:
                        statusTexts[0] = getText(0, 168);
                        statusTexts[1] = getText(0, 169);
                        statusTexts[2] = getText(0, 170);
                        statusTexts[3] = getText(0, 171);
                        GameScreen.setScene(3);
                        next = 2;
                        break;
                    case 2: {
                        // Resets the board view. Row 0 of the five-byte rows is the secret itself,
                        // so the first guess goes into row 1 once mode 5 runs.
                        pulseSize = 0;
                        colorTimer = 0;
                        glowPhase = 0;
                        pulseTimer = 0;
                        pulsePhase = 0;
                        glowTimer = 0;
                        pulsing = false;
                        boolean allowRepeats = false;
                        // Levels above 2 keep the colorIndex of the previous round.
                        switch (listAreaHeight) {
                            case 0:
                                colorIndex = 5;
                                break;
                            case 1:
                                colorIndex = 6;
                                break;
                            case 2:
                                colorIndex = 6;
                                allowRepeats = true;
                                break;
                            default:
                                break;
                        }

                        // pick the secret code, distinct colours unless repeats are allowed
                        for (int slot = 0; slot < 4; slot++) {
                            // A colour already taken is bumped to the next one, wrapping at
                            // colorIndex, until it differs from every earlier slot. With at least
                            // five colours and four slots this always ends. With earlier slots 1
                            // and 2, a draw of 1 becomes 2 and then 3.
                            int color = randomBelow(colorIndex);
                            if (!allowRepeats) {
                                boolean taken;
                                do {
                                    taken = false;

                                    for (int prev = 0; prev < slot; prev++) {
                                        if (mapData[prev] == color) {
                                            taken = true;
                                            color++;
                                            if (color == colorIndex) {
                                                color = 0;
                                            }
                                            break;
                                        }
                                    }
                                } while (taken);
                            }

                            mapData[slot] = (byte) color;
                        }

                        // Mode 20 prompts next. The sequence continues through mode 21, the
                        // credits modes and mode 15 before play.
                        next = 20;
                        messageVisible = true;
                        glowing = true;
                        GameScreen.instance.playSound(1 + randomBelow(3));
                        break;
                    }
                    case 3:
                        next = 5;
                        break;
                    // Colour picking. Up and down move the scroll target by 245760, which is 15
                    // pixels with 14 fractional bits, for at most six steps. Left and right choose
                    // among colorIndex colours without wrapping.
                    case 4: {
                        int step = 245760;
                        if (up && pulseTimer < step * 6) {
                            pulseTimer += step;
                            pulseSize++;
                        }

                        if (down && pulseTimer > 0) {
                            pulseTimer -= step;
                            pulseSize--;
                        }

                        if (right && glowTimer < colorIndex - 1) {
                            glowTimer++;
                        }

                        if (left && glowTimer > 0) {
                            glowTimer--;
                        }

                        pulsePhase += (pulseTimer - pulsePhase >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        if (fire) {
                            next = 6;
                        }
                        break;
                    }
                    // Starts a new row. The row's feedback byte at offset 4 is cleared before pegs
                    // are entered, and glowPhase returns to the first peg.
                    case 5:
                        glowing = true;
                        colorTimer++;
                        mapData[colorTimer * 5 + 4] = 0;
                        clampLane();
                        glowPhase = 0;
                        next = 4;
                        break;
                    case 6:
                        clampLane();
                        // Each row is five bytes at colorTimer * 5: four colours and then the
                        // feedback byte, so row 10 ends at byte 54.
                        mapData[colorTimer * 5 + glowPhase++] = (byte) glowTimer;
                        if (glowPhase == 4) {
                            next = 7;
                        } else {
                            next = 4;
                        }
                        break;
                    // Scores the current row against the secret in row 0.
                    case 7: {
                        int exact = 0;
                        int rowStart = colorTimer * 5;

                        // the high bit marks pegs already matched
                        for (int k = 0; k < 4; k++) {
                            if (mapData[rowStart + k] == mapData[k]) {
                                mapData[rowStart + k] |= 0x80;
                                mapData[k] |= 0x80;
                                exact++;
                            }
                        }

                        int partial = 0;

                        // Partial matches look only at guess pegs without the mark. Comparing a
                        // plain byte with a marked secret byte always fails, because the mark
                        // makes that byte negative, so each secret peg is used at most once.
                        for (int k = 0; k < 4; k++) {
                            byte guess;
                            if (((guess = mapData[rowStart + k]) & 0x80) == 0) {
                                for (int j = 0; j < 4; j++) {
                                    if (guess == mapData[j]) {
                                        mapData[j] |= 0x80;
                                        partial++;
                                        break;
                                    }
                                }
                            }
                        }

                        // Marks are cleared from both rows so the secret and the shown guess keep
                        // their plain colours.
                        for (int k = 0; k < 4; k++) {
                            mapData[k] &= ~0x80;
                            mapData[rowStart + k] &= ~0x80;
                        }

                        // Feedback puts exact matches in the high nibble and partial ones in the
                        // low nibble. Secret 0 1 2 3 with guess 0 2 1 5 gives one exact and two
                        // partial, stored as 0x12. Four exact wins, a miss on row 10 loses, and
                        // anything else starts a new row.
                        mapData[colorTimer * 5 + 4] = (byte) (exact << 4 | partial);
                        if (exact == 4) {
                            next = 8;
                        } else if (colorTimer == 10) {
                            next = 9;
                        } else {
                            next = 5;
                        }
                        break;
                    }
                    case 8: {
                        pulsing = true;
                        glowing = true;
                        int points;
                        // Points are 11 - colorTimer, capped at 10, so a solve on row 1 gives 10 and
                        // on row 4 gives 7. The points are multiplied by 100, and the bonus needs
                        // a solve within three rows.
                        if ((points = 10 - colorTimer + 1) > 10) {
                            points = 10;
                        }

                        showStatus(points * 100, colorTimer <= 3);
                        next = 12;
                        break;
                    }
                    case 9:
                        showResult(0);
                        next = 12;
                        break;
                    case 10:
                        // Generic wait: after messageWidth ms in this mode it moves to messageY.
                        if (elapsed > messageWidth) {
                            next = messageY;
                        }
                        break;
                    // Closing step. In bonus mode the level rises until it reaches 2, or until its
                    // next value reaches this state's categoryCounts entry. That pass sets animationDone,
                    // which stops the chain after the new level is played.
                    case 11:
                        messageTimer = 2;
                        if (animationStarted && !animationDone) {
                            if (++listAreaHeight >= 2 || listAreaHeight + 1 >= categoryCounts[visibleRows]) {
                                animationDone = true;
                            }
                        } else if (stagePerfect) {
                            messageTimer = 51;
                            showHeader();
                        } else {
                            leaveLevel();
                        }
                        break;
                    case 12: {
                        // Over the first second the secret's pegs are copied into the guess rows
                        // from the last row backwards, while each row's feedback byte is kept. The
                        // number of rows is elapsed * (colorTimer + 1) / 1000, capped at colorTimer.
                        // With colorTimer 5 and 400 ms elapsed, two rows show the secret. After one
                        // second the menu opens with messageX 11.
                        if (elapsed > 1000) {
                            next = 13;
                            messageX = 11;
                            break;
                        }

                        int revealed;
                        if ((revealed = elapsed * (colorTimer + 1) / 1000) > colorTimer) {
                            revealed = colorTimer;
                        }

                        int rowStart = colorTimer * 5;

                        for (int n = 0; n < revealed; n++) {
                            for (int k = 0; k < 4; k++) {
                                mapData[rowStart + k] = mapData[k];
                            }

                            rowStart -= 5;
                        }
                        break;
                    }
                    case 13:
                        updateMenu(up, down, fire, 14);
                        break;
                    case 14:
                        if (isFadeDone()) {
                            messageTimer = messageX;
                            messageVisible = true;
                        }
                        break;
                    case 15:
                        // Only level 2 shows message 51 first and reaches mode 3 through the menu.
                        // Other levels go straight to mode 3, which moves to mode 5 to open the
                        // first row.
                        if (listAreaHeight == 2) {
                            showMessage(51);
                            messageX = 3;
                            next = 13;
                        } else {
                            next = 3;
                        }
                        break;
                    case 20:
                        showPrompt(13, 21);
                        break;
                    case 21:
                        triggerEvent(13, 49);
                        break;
                    case 49:
                        initCredits();
                        messageTimer = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            messageTimer = 15;
                        }
                        break;
                    case 51:
                        handleInput2(fire, up, down);
                        break;
                    default:
                        break;
                }

                // Applying next after the switch restarts the mode timer. Because frameTime is
                // added afterwards, elapsed reads 0 on the first frame of the new mode.
                if (next != -1) {
                    messageTimer = next;
                    messageHeight = categoryScroll;
                }

                categoryScroll += GameScreen.elapsedTicks;
                break;
            }
            case 3:
            case 7: {
                // Pipe board layout. mapData[0..48] is the 7x7 grid of pieces 1 to 6 plus fixed
                // end pieces, and mapData[49..] is a free-cell list during building.
                // mapData[147..153] holds one bit per column for each row, and fire is ignored
                // on a cell whose bit is set.
                boolean left = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
                boolean right = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
                boolean up = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
                boolean down = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
                boolean fire = GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250);
                // pathCount counts down with the frame and stops at 0.
                if ((pathCount -= GameScreen.elapsedTicks) < 0) {
                    pathCount = 0;
                }

                // Game.pollCheat maps 0 to the win mode 5 and 1 to the loss mode 6 in this game.
                if (messageTimer > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        messageVisible = true;
                        messageTimer = 5;
                    } else if (cheat == 1) {
                        messageVisible = true;
                        messageTimer = 6;
                    }
                }

                switch (messageTimer) {
                    case 0:
                        canvas = GameScreen.instance;
                        canvas.clearSprites();
                        messageTimer = 1;
                        break;
                    case 1:
                        GameScreen.enqueueSprite(18437, 2);
                        // States 3 and 7 load different images and sprites. State 7 also uses a
                        // two-cell goal, set below.
                        if (visibleRows == 3) {
                            GameScreen.enqueueSprite(18438, 3);
                            GameScreen.enqueueAnimation(18436, 4, 18433, false);
                        } else {
                            GameScreen.enqueueSprite(18435, 3);
                            GameScreen.enqueueAnimation(18434, 4, 18432, false);
                        }
                        GameScreen.setScene(3);
                        messageTimer = 2;
                        break;
                    case 2: {
                        // 112 pixels is seven 16-pixel tiles. State 3 uses a goal span of 1 with
                        // cover tile 10, and state 7 a span of 2 with cover tile 11. With
                        // cellWidth 1 there is a single cover tile.
                        primarySprite = TiledBackground.createBuffered(112, 112);
                        Image tiles;
                        if (visibleRows == 3) {
                            tiles = ResourceLoader.loadImage(18444);
                            boardWidth = 9;
                            cellHeight = 1;
                            boardHeight = 10;
                            cellWidth = 1;
                        } else {
                            tiles = ResourceLoader.loadImage(18440);
                            boardWidth = 9;
                            cellHeight = 2;
                            boardHeight = 11;
                            cellWidth = 1;
                        }

                        primarySprite.setTileSheet(7, 7, tiles, 16, 16);
                        // Blocks to place: 9 plus 4 per level.
                        pathEnd = 9 + (listAreaHeight << 2);
                        int index = 0;

                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 7; col++) {
                                mapData[index++] = 0;
                                // Every cell starts empty in mapData and shows a cover tile.
                                primarySprite.setTile(col, row, boardHeight + randomBelow(cellWidth));
                            }
                        }

                        // The corner pairs are fixed: 7 and 8 sit in the corners, boardWidth sits
                        // next to the start, and boardWidth + cellHeight - 1 sits next to the end.
                        // That last value is 9 in state 3 and 10 in state 7.
                        mapData[0] = 7;
                        mapData[1] = (byte) boardWidth;
                        mapData[48] = 8;
                        mapData[47] = (byte) (boardWidth + cellHeight - 1);
                        int free = 0;

                        // list of free cells, packed as column << 4 | row
                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 7; col++) {
                                // All 49 cells go into the list at mapData[49..97], each packed
                                // as column << 4 | row, so column 3 row 5 is 0x35.
                                mapData[49 + free++] = (byte) (col << 4 | row);
                            }
                        }

                        int placed = 0;
                        // Blocks go onto random cells, and each pick is removed by swapping the
                        // last list entry into its place. A block is kept only when floodFill
                        // returns true after it is placed, and is cleared otherwise. Cells holding
                        // the fixed pieces are skipped. The loop stops after pathEnd blocks or
                        // when the list is empty, so fewer blocks may be placed.
                        while (placed < pathEnd && free > 0) {
                            int pick = randomBelow(free);
                            int col = mapData[pick + 49] >>> 4;
                            int row = mapData[pick + 49] & 0xf;
                            int cell = row * 7 + col;
                            if (mapData[cell] == 0) {
                                mapData[cell] = (byte) boardWidth;
                                if (floodFill()) {
                                    placed++;
                                } else {
                                    mapData[cell] = 0;
                                }
                            }

                            free--;
                            mapData[pick + 49] = mapData[free + 49];
                        }

                        // A final floodFill leaves its data in pathBuffer. Positions are read
                        // as x << 8 | y, and the step count is read from pathBuffer[49 +
                        // pathX]. The walk below starts at the last entry and follows
                        // findNeighbor one step back at a time.
                        floodFill();
                        pathX--;
                        pathY = 0;
                        int step = pathBuffer[49 + pathX] - 1;
                        int current = pathBuffer[pathX];
                        int prevX = current >>> 8;
                        int prevY = current & 0xff;
                        int node = findNeighbor(current, step);
                        int curX = node >>> 8;
                        int curY = node & 0xff;

                        // lay the pipe piece matching each bend of the solution path
                        for (int n = pathX; n >= 0 && node != 0; n--) {
                            step--;
                            int nextX = (node = findNeighbor(node, step)) >> 8 & 0xff;
                            int nextY = node & 0xff;
                            // The piece for each path cell depends on its previous and next
                            // neighbours. Same row gives 1 and same column gives 2. The bends are
                            // 3 (right and down), 4 (left and down), 5 (left and up) and 6 (right
                            // and up). With prev left of cur and next above it, the cell gets 5.
                            int cell = curY * 7 + curX;
                            if (prevY == nextY) {
                                mapData[cell] = 1;
                            } else if (prevX == nextX) {
                                mapData[cell] = 2;
                            } else if (nextY < curY) {
                                if (prevX < curX) {
                                    mapData[cell] = 5;
                                } else {
                                    mapData[cell] = 6;
                                }
                            } else if (nextY > curY) {
                                if (prevX < curX) {
                                    mapData[cell] = 4;
                                } else {
                                    mapData[cell] = 3;
                                }
                            } else if (prevY < curY) {
                                if (nextX < curX) {
                                    mapData[cell] = 5;
                                } else {
                                    mapData[cell] = 6;
                                }
                            } else if (prevY > curY) {
                                if (nextX < curX) {
                                    mapData[cell] = 4;
                                } else {
                                    mapData[cell] = 3;
                                }
                            }

                            // pathY counts the pieces laid; it later scales the time budget
                            // and the bonus threshold.
                            pathY++;
                            prevX = curX;
                            prevY = curY;
                            curX = nextX;
                            curY = nextY;
                        }

                        // The free list is rebuilt with plain cell indexes of the cells that are
                        // still empty.
                        int freeCount = 0;

                        for (int k = 0; k < 49; k++) {
                            if (mapData[k] == 0) {
                                mapData[49 + freeCount++] = (byte) k;
                            }
                        }

                        // scatter the path pieces onto free cells and leave decoys behind
                        for (int k = 0; k < 49 && freeCount > 0; k++) {
                            byte piece;
                            // Each path piece moves to a random empty cell, and its own cell gets
                            // a decoy of the other kind: a straight (1 or 2) leaves a bend (3 to
                            // 6) behind, and a bend leaves a straight. That cell then no longer
                            // fits the path. Fixed pieces 7 and up stay put, and the scatter stops
                            // once no empty cell remains.
                            if ((piece = mapData[k]) >= 1 && piece <= 6) {
                                int pick = randomBelow(freeCount);
                                mapData[mapData[pick + 49]] = piece;
                                if (piece != 2 && piece != 1) {
                                    mapData[k] = (byte) (1 + randomBelow(2));
                                } else {
                                    mapData[k] = (byte) (3 + randomBelow(4));
                                }

                                freeCount--;
                                mapData[pick + 49] = mapData[freeCount + 49];
                            }
                        }

                        // Any cell still empty gets a random piece, so every cell holds something
                        // to uncover.
                        for (int k = 0; k < 49; k++) {
                            if (mapData[k] == 0) {
                                mapData[k] = (byte) (1 + randomBelow(6));
                            }
                        }

                        // Only the fixed end tiles are drawn. Every other cell keeps its cover
                        // tile until it is uncovered in play.
                        primarySprite.setTile(0, 0, mapData[0]);
                        primarySprite.setTile(6, 6, mapData[48]);
                        if (visibleRows == 7) {
                            primarySprite.setTile(5, 6, mapData[47]);
                        }

                        movesLeft = 0;
                        movesUsed = 0;
                        chainCount = 0;
                        comboCount = 2;
                        dragRow = 0;
                        dragColumn = 0;
                        swapTimer = 0;
                        swapColumn = 0;
                        // The flow starts at the top-left cell with direction 3 and speed 2; these
                        // values are set before updatePipeLamps is called.
                        swapRow = 3;
                        pathDirection = 0;
                        updatePipeLamps();

                        for (int k = 0; k < 7; k++) {
                            mapData[k + 147] = 0;
                        }

                        swapping = false;
                        settling = false;
                        categoryScroll = 0;
                        // Budget and divisor scale with the path: 10 pieces at level 0 give 100000
                        // ms and 60000.
                        rowHeight = pathY * (10000 - listAreaHeight * 1000);
                        listX = rowHeight - 4000 * pathY;
                        pathStart = 0;
                        pathFound = false;
                        pathLength = 0;
                        pathStep = 0;
                        boardRows = 0;
                        boardColumns = 0;
                        GameScreen.instance.playSound(1 + randomBelow(3));
                        messageVisible = true;
                        messageTimer = 3;
                        break;
                    }
                    case 3:
                        showPrompt(21, 4);
                        break;
                    case 4:
                        triggerEvent(21, 49);
                        break;
                    case 5:
                        // The win score uses 800 + 100 * level over listX. The bonus needs
                        // pathDirection no larger than pathY + 1.
                        showStatus(rowHeight * (800 + 100 * listAreaHeight) / listX + 1, pathDirection <= pathY + 1);
                        messageTimer = 16;
                        break;
                    case 6:
                        showResult(0);
                        messageTimer = 16;
                        break;
                    // Play mode, with the camera easing toward the cursor cell. Once the countdown
                    // reaches 0, advancePipe(false) runs every frame, and the round moves to mode
                    // 15 as soon as it returns false. Until then the player can still edit the
                    // board.
                    case 11:
                        rowHeight -= GameScreen.elapsedTicks;
                        selectedRow = (pathStep << 4) + 1 << 14;
                        selectedColumn = (pathLength << 4) + 1 << 14;
                        boardColumns += (selectedRow - boardColumns >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        boardRows += (selectedColumn - boardRows >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        if (rowHeight <= 0) {
                            rowHeight = 0;
                            if (!advancePipe(false)) {
                                messageTimer = 15;
                                break;
                            }
                        }

                        // Cursor moves wrap around the 7x7 grid. Only one action is taken per
                        // frame, and fire is checked only when no direction is pressed.
                        if (left) {
                            pathStep = (pathStep + 7 - 1) % 7;
                        } else if (right) {
                            pathStep = (pathStep + 1) % 7;
                        } else if (up) {
                            pathLength = (pathLength + 7 - 1) % 7;
                        } else if (down) {
                            pathLength = (pathLength + 1) % 7;
                        } else if (fire && (mapData[147 + pathLength] & 1 << pathStep) == 0) {
                            // A cell still showing the cover tile is hidden. Firing on it swaps it
                            // with the selected piece when a selection is pending and the hidden
                            // piece lies outside the boardWidth span; the selected cell is then
                            // covered again. Otherwise the fire press simply uncovers the cell.
                            int tile = primarySprite.getTile(pathStep, pathLength);
                            int cell = pathLength * 7 + pathStep;
                            byte piece = mapData[cell];
                            int selected = boardY * 7 + boardX;
                            if (tile >= boardHeight && tile < boardHeight + cellWidth) {
                                if (pathFound && (piece < boardWidth || piece >= boardWidth + cellHeight)) {
                                    mapData[cell] = mapData[selected];
                                    mapData[selected] = piece;
                                    pathFound = false;
                                    primarySprite.setTile(boardX, boardY, tile);
                                    primarySprite.setTile(pathStep, pathLength, mapData[cell]);
                                } else {
                                    primarySprite.setTile(pathStep, pathLength, piece);
                                }
                            } else if (piece >= 1 && piece <= 6) {
                                if (pathFound) {
                                    mapData[cell] = mapData[selected];
                                    mapData[selected] = piece;
                                    primarySprite.setTile(boardX, boardY, mapData[selected]);
                                    primarySprite.setTile(pathStep, pathLength, mapData[cell]);
                                    pathFound = false;
                                } else {
                                    pathFound = true;
                                    boardX = pathStep;
                                    boardY = pathLength;
                                }
                            }

                            // After each fire press that passes the lock check, a complete path
                            // ends play early and lets the flow run in mode 15.
                            if (isPathComplete()) {
                                messageTimer = 15;
                            }
                        }
                        break;
                    // The flow advances with advancePipe(true) until it returns false. The round
                    // is won only if the path is complete at that point.
                    case 15:
                        if (!advancePipe(true)) {
                            if (isPathComplete()) {
                                messageTimer = 5;
                            } else {
                                messageTimer = 6;
                            }

                            categoryScroll = 0;
                        }
                        break;
                    case 16:
                        // Holds the result for 2000 ms, then opens the menu with messageX 100.
                        if ((categoryScroll += GameScreen.elapsedTicks) > 2000) {
                            messageTimer = 21;
                            messageX = 100;
                        }
                        break;
                    case 21:
                        updateMenu(up, down, fire, 22);
                        break;
                    case 22:
                        if (isFadeDone()) {
                            messageTimer = messageX;
                            messageVisible = true;
                        }
                        break;
                    case 49:
                        initCredits();
                        messageTimer = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            messageTimer = 11;
                        }
                        break;
                    case 51:
                        handleInput2(fire, up, down);
                        break;
                    // Closing step. The chain limit reads categoryCounts[3] for both state 3 and
                    // state 7.
                    case 100:
                        messageTimer = 2;
                        if (!animationDone && animationStarted) {
                            if (++listAreaHeight >= 2 || listAreaHeight + 1 >= categoryCounts[3]) {
                                animationDone = true;
                            }
                        } else if (stagePerfect) {
                            messageTimer = 51;
                            showHeader();
                        } else {
                            leaveLevel();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Steered course. Modes change through next as in the code breaker, so elapsed is the
            // time spent in the current mode. Keys are read only where they are needed, not at the
            // top.
            case 4: {
                int elapsed = categoryScroll - messageHeight;
                int next = -1;
                // Game.pollCheat maps 0 to the finish mode 5 and 1 to the crash mode 4 in this
                // game.
                if (messageTimer > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        messageVisible = true;
                        messageTimer = 5;
                    } else if (cheat == 1) {
                        messageVisible = true;
                        messageTimer = 4;
                    }
                }

                switch (messageTimer) {
                    case 0:
                        // Unlike the other games, the canvas is also given layer 5 before the
                        // reset.
                        canvas = GameScreen.instance;
                        canvas.setGlyphs(GameScreen.sprites[5]);
                        canvas.clearSprites();
                        next = 1;
                        break;
                    case 1:
                        GameScreen.enqueueAnimation(14339, 2, 14337, false);
                        GameScreen.enqueueAnimation(14338, 3, 14336, false);
                        GameScreen.setScene(3);
                        next = 2;
                        break;
                    case 2: {
                        canvas.startAnim(3, 14336, 0);
                        canvas.startAnim(0, 14337, 0);
                        canvas.startAnim(1, 14337, 1);
                        canvas.startAnim(2, 14337, 2);
                        hintVisible = false;
                        shakeTimer = levelSpeeds[listAreaHeight];
                        // A negative cachedIndex reshuffles scoreBuffer in groups of three and
                        // restarts at entry 0. The chosen course number also selects the resource
                        // to open.
                        if (cachedIndex < 0) {
                            shuffleIndices(scoreBuffer, 3);
                            cachedIndex = 0;
                        }

                        ResourceLoader.openBlock(menuIconIds[scoreBuffer[listAreaHeight * 3 + cachedIndex]]);
                        cursorPos = scoreBuffer[listAreaHeight * 3 + cachedIndex];
                        GameCanvas.readByte();
                        cursorRow = GameCanvas.readByte() & 0xff;
                        cursorColumn = GameCanvas.readByte() & 0xff;
                        primarySprite = TiledBackground.createBuffered(145, 140);
                        Image tiles = ResourceLoader.loadImage(14342);
                        primarySprite.setTileSheet(cursorRow, cursorColumn, tiles, 16, 16);
                        // Each tile byte names a sheet cell, with the sheet row in the high nibble
                        // and the column in the low nibble. With 8 tiles per sheet row, byte 0x23
                        // becomes 2 * 8 + 3 + 1 = 20.
                        int tilesPerRow = tiles.getWidth() / 16;

                        for (int row = 0; row < cursorColumn; row++) {
                            for (int col = 0; col < cursorRow; col++) {
                                int tile = GameCanvas.readByte() & 0xff;
                                primarySprite.setTile(col, row, (tile >> 4) * tilesPerRow + (tile & 0xf) + 1);
                            }
                        }

                        // The route follows the tiles: the point count goes to mapData[0], then
                        // x and y bytes for each point from mapData[2]. They are read back as
                        // unsigned.
                        int pointCount = GameCanvas.readByte() & 0xff;
                        mapData[0] = (byte) pointCount;
                        int index = 2;

                        for (int n = 0; n < pointCount; n++) {
                            mapData[index++] = GameCanvas.readByte();
                            mapData[index++] = GameCanvas.readByte();
                        }

                        // Route following starts on segment 1 with no hazards counted. totalScore and
                        // targetScore are taken from clearedCount and roundScore right after computeSegment runs.
                        // The camera starts on the first point, in 14-bit fixed point.
                        pathBuffer[0] = 1;
                        cursorBlink = 0;
                        fallTimer = 1;
                        timeLimit = 0;
                        computeSegment();
                        totalScore = clearedCount;
                        targetScore = roundScore;
                        hintRow = (mapData[2] & 0xff) << 14;
                        hintColumn = (mapData[3] & 0xff) << 14;
                        timeBonus = hintRow;
                        hintTimer = hintColumn;
                        shakeX = 0;
                        shakeY = -1;
                        messageVisible = true;
                        GameScreen.instance.playSound(4);
                        next = 20;
                        break;
                    }
                    case 3: {
                        int decreaseKey = 0;
                        int decreaseAltKey = 0;
                        int increaseKey = 0;
                        int increaseAltKey = 0;
                        // steering keys depend on the current heading
                        switch (matchCount) {
                            // Each heading gets its own pair of key codes for each steering side,
                            // and a idleLimit value of 0, 1, 7 or 4.
                            case 0:
                                idleLimit = 0;
                                decreaseKey = 6;
                                decreaseAltKey = 24;
                                increaseKey = 1;
                                increaseAltKey = 18;
                                break;
                            case 1:
                                idleLimit = 1;
                                decreaseKey = 1;
                                decreaseAltKey = 18;
                                increaseKey = 6;
                                increaseAltKey = 24;
                                break;
                            case 2:
                                idleLimit = 7;
                                decreaseKey = 2;
                                decreaseAltKey = 20;
                                increaseKey = 5;
                                increaseAltKey = 22;
                                break;
                            case 3:
                                idleLimit = 4;
                                decreaseKey = 5;
                                decreaseAltKey = 22;
                                increaseKey = 2;
                                increaseAltKey = 20;
                                break;
                            default:
                                break;
                        }

                        // Lean moves by one per press. A decrease that leaves lean at or below
                        // zero clears idleTimer, and so does an increase that leaves it at or
                        // above zero.
                        if ((GameScreen.isKeyRepeated(decreaseKey, 250) || GameScreen.isKeyRepeated(decreaseAltKey, 250)) && --shakeX <= 0) {
                            idleTimer = 0;
                        }

                        if ((GameScreen.isKeyRepeated(increaseKey, 250) || GameScreen.isKeyRepeated(increaseAltKey, 250)) && ++shakeX >= 0) {
                            idleTimer = 0;
                        }

                        // updateCamera returning -1 sends the run to the result mode 4, and 1 to
                        // the finish mode 5. Any other value keeps playing.
                        switch (updateCamera(GameScreen.elapsedTicks)) {
                            case -1:
                                next = 4;
                                break;
                            case 1:
                                next = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // The result is shown with listWidth. Mode 7 then waits messageWidth (2000 ms)
                    // before the menu in messageY 8, and the fade leads to messageX 6.
                    case 4:
                        idleTimer = 0;
                        hintVisible = true;
                        next = 7;
                        messageX = 6;
                        messageY = 8;
                        messageWidth = 2000;
                        showResult(listWidth);
                        break;
                    case 5: {
                        updateCamera(GameScreen.elapsedTicks);
                        idleTimer = 0;
                        // After a finish the camera keeps moving for 500 ms, then the score is
                        // shown. The bonus needs listWidth above 80 percent of 30 per hazard: 5
                        // hazards and a listWidth of 130 give 13000 / 150 = 86. With no hazards,
                        // listWidth is set to 1 and the bonus flag is false.
                        if (elapsed > 500) {
                            next = 8;
                            messageX = 6;
                            int percent = 0;
                            if (cursorBlink > 0) {
                                percent = listWidth * 100 / (cursorBlink * 3 * 10);
                            } else {
                                listWidth = 1;
                            }

                            showStatus(listWidth, percent > 80);
                        }
                        break;
                    }
                    case 6:
                        messageTimer = 2;
                        if (!animationDone && animationStarted) {
                            if (++listAreaHeight >= 2 || listAreaHeight + 1 >= categoryCounts[visibleRows]) {
                                animationDone = true;
                            }
                        } else if (stagePerfect) {
                            messageTimer = 51;
                            showHeader();
                        } else {
                            leaveLevel();
                        }
                        break;
                    case 7:
                        if (elapsed > messageWidth) {
                            next = messageY;
                        }
                        break;
                    case 8:
                        // Menu input is read inline. updateMenu takes up, down, fire and the fade
                        // mode, while handleInput2 takes fire, up and down in that order.
                        updateMenu(GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250),
                                GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250),
                                GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250), 9);
                        break;
                    case 9:
                        if (isFadeDone()) {
                            messageTimer = messageX;
                            messageVisible = true;
                        }
                        break;
                    case 20:
                        showPrompt(8, 21);
                        break;
                    case 21:
                        triggerEvent(8, 49);
                        break;
                    case 49:
                        initCredits();
                        messageTimer = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            messageTimer = 3;
                        }
                        break;
                    case 51:
                        handleInput2(GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250),
                                GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250),
                                GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250));
                        break;
                    default:
                        break;
                }

                if (next != -1) {
                    messageTimer = next;
                    messageHeight = categoryScroll;
                }

                categoryScroll += GameScreen.elapsedTicks;
                break;
            }
            // Picture grid layout. In mapData[0, size), values above 15 are picture cells, the
            // low four bits choose the final picture tile, and bit 5 marks an uncovered cell. The
            // clue runs follow from stageIndex.
            case 5: {
                boolean left = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
                boolean right = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
                boolean up = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
                boolean down = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
                boolean fire = GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250);
                // Game.pollCheat maps 0 to the solved reveal in mode 6 and 1 to the loss in mode
                // 14.
                if (messageTimer > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        messageVisible = true;
                        messageTimer = 6;
                    } else if (cheat == 1) {
                        messageVisible = true;
                        messageTimer = 14;
                    }
                }

                switch (messageTimer) {
                    case 0:
                        // This game takes the canvas without resetting it.
                        canvas = GameScreen.instance;
                        messageTimer = 1;
                        break;
                    case 1:
                        GameScreen.enqueueSprite(16385, 2);
                        GameScreen.enqueueAnimation(16386, 4, 16384, false);
                        GameScreen.setScene(3);
                        messageTimer = 2;
                        break;
                    case 2: {
                        messageVisible = true;
                        canvas.startAnim(4, 16384, 0);
                        canvas.startAnim(5, 16384, 1);
                        canvas.startAnim(6, 16384, 2);
                        canvas.startAnim(7, 16384, 3);
                        // Bonus mode picks a variant from a shuffled group of three per level,
                        // walking down the group through selectedStage. Normal play always uses the
                        // first variant of the level, level * 3.
                        if (animationStarted) {
                            if (selectedStage < 0) {
                                selectedStage = 2;
                                shuffleIndices(stageBestScores, 3);
                            }

                            stageCursor = stageBestScores[listAreaHeight * 3 + selectedStage];
                        } else {
                            stageCursor = listAreaHeight * 3;
                        }

                        ResourceLoader.openBlock(20480 + stageCursor);
                        GameCanvas.readByte();
                        cursorRow = GameCanvas.readByte() & 0xff;
                        cursorColumn = GameCanvas.readByte() & 0xff;
                        // After the header byte and the sizes come cols * rows cell bytes, read
                        // into mapData[0, size).
                        int size = cursorRow * cursorColumn;

                        for (int n = 0; n < size; n++) {
                            mapData[n] = GameCanvas.readByte();
                        }

                        stageIndex = size;
                        int index = size;
                        stageScore = 0;
                        // Clue space is at least 4 wide and 4 high, and grows to the longest run
                        // list.
                        stageCombo = 4;
                        stageResets = 4;

                        // clue runs of each column, counted from the bottom
                        for (int col = 0; col < cursorRow; col++) {
                            boolean inRun = false;
                            int runLength = 0;
                            // Each clue list is a count byte followed by its run lengths, read
                            // from the bottom of the column. A column that reads filled, filled,
                            // empty, filled from the bottom gives count 2 and runs 2, 1. An empty
                            // column still gets count 1 with a run of 0, so every list has at
                            // least one entry.
                            mapData[index] = 0;
                            int out = index + 1;
                            // pathBuffer[col] counts the picture cells of the column, and
                            // stageScore sums them over the whole grid.
                            pathBuffer[col] = 0;

                            for (int row = cursorColumn - 1; row >= 0; row--) {
                                if (mapData[col + row * cursorRow] > 15) {
                                    stageScore++;
                                    pathBuffer[col]++;
                                    if (inRun) {
                                        runLength++;
                                    } else {
                                        mapData[index]++;
                                        inRun = true;
                                        runLength = 1;
                                    }
                                } else if (inRun) {
                                    mapData[out++] = (byte) runLength;
                                    inRun = false;
                                    runLength = 0;
                                }
                            }

                            if (mapData[index] == 0 || inRun) {
                                if (mapData[index] == 0) {
                                    mapData[index]++;
                                }

                                mapData[out++] = (byte) runLength;
                            }

                            if (mapData[index] > stageCombo) {
                                stageCombo = mapData[index];
                            }

                            index = out;
                        }

                        // clue runs of each row, counted from the right
                        for (int row = 0; row < cursorColumn; row++) {
                            boolean inRun = false;
                            int runLength = 0;
                            mapData[index] = 0;
                            int out = index + 1;
                            // Row lists follow the column lists in the same format, read from the
                            // right end. pathBuffer[cursorRow + row] counts each row's picture
                            // cells, but rows add nothing to stageScore.
                            pathBuffer[row + cursorRow] = 0;

                            for (int col = cursorRow - 1; col >= 0; col--) {
                                if (mapData[col + row * cursorRow] > 15) {
                                    pathBuffer[row + cursorRow]++;
                                    if (inRun) {
                                        runLength++;
                                    } else {
                                        mapData[index]++;
                                        inRun = true;
                                        runLength = 1;
                                    }
                                } else if (inRun) {
                                    mapData[out++] = (byte) runLength;
                                    inRun = false;
                                    runLength = 0;
                                }
                            }

                            if (mapData[index] == 0 || inRun) {
                                if (mapData[index] == 0) {
                                    mapData[index]++;
                                }

                                mapData[out++] = (byte) runLength;
                            }

                            if (mapData[index] > stageResets) {
                                stageResets = mapData[index];
                            }

                            index = out;
                        }

                        // Cells are 10 by 8 pixels, and every cell starts as covered tile 17.
                        primarySprite = TiledBackground.createBuffered(cursorRow * 10, cursorColumn << 3);
                        Image tiles = ResourceLoader.loadImage(16387);
                        primarySprite.setTileSheet(cursorRow, cursorColumn, tiles, 10, 8);

                        // From cursorRow + cursorColumn onward, pathBuffer counts the picture cells
                        // found so far in each column and then each row. All counts start at 0.
                        for (int n = 0; n < cursorRow + cursorColumn; n++) {
                            pathBuffer[cursorRow + cursorColumn + n] = 0;
                        }

                        for (int row = 0; row < cursorColumn; row++) {
                            for (int col = 0; col < cursorRow; col++) {
                                primarySprite.setTile(col, row, 17);
                            }
                        }

                        // Budget and divisor are equal, so finishing at full time scores about
                        // 1000.
                        listX = stageTimeLimits[stageCursor];
                        rowHeight = stageTimeLimits[stageCursor];
                        stageTime = 0;
                        stageBonus = 0;
                        // The pick starts at the centre. The overlay starts offset by the clue
                        // widths and eases toward the picked cell.
                        stageRank = cursorRow >> 1;
                        stagePieces = cursorColumn >> 1;
                        stageMoves = (stageRank + stageResets) * 10 << 14;
                        stageHints = stagePieces + stageCombo << 3 << 14;
                        stageScroll = 0;
                        GameScreen.instance.playSound(1 + randomBelow(3));
                        messageTimer = 3;
                        break;
                    }
                    case 3:
                        showPrompt(10, 4);
                        break;
                    case 4:
                        triggerEvent(10, 49);
                        break;
                    case 5:
                        // Picking wraps in both directions, and a vertical and a horizontal move
                        // can happen in the same frame.
                        if (up) {
                            stagePieces = (stagePieces + cursorColumn - 1) % cursorColumn;
                        } else if (down) {
                            stagePieces = (stagePieces + 1) % cursorColumn;
                        }

                        if (left) {
                            stageRank = (stageRank + cursorRow - 1) % cursorRow;
                        } else if (right) {
                            stageRank = (stageRank + 1) % cursorRow;
                        }

                        // stageScroll rises on every fire press and is reset only by a correct pick,
                        // so it counts the presses since the last picture cell was found.
                        if (fire) {
                            byte cell = mapData[stageRank + stagePieces * cursorRow];
                            stageScroll++;
                            // bit 5 marks an uncovered cell
                            if (cell >> 5 == 0) {
                                stageTime++;
                                if (cell > 15) {
                                    stageScroll = 0;
                                    stageBonus++;
                                    // When every picture cell of the column has been found, the
                                    // whole column is uncovered: picture cells show tile 18 and
                                    // the others tile 19. The row is handled the same way next.
                                    if (++pathBuffer[cursorRow + cursorColumn + stageRank] >= pathBuffer[stageRank]) {

                                        for (int row = 0; row < cursorColumn; row++) {
                                            if ((mapData[stageRank + row * cursorRow] & 0x1f) > 15) {
                                                primarySprite.setTile(stageRank, row, 18);
                                            } else {
                                                primarySprite.setTile(stageRank, row, 19);
                                            }

                                            mapData[stageRank + row * cursorRow] |= 0x20;
                                        }
                                    }

                                    if (++pathBuffer[cursorRow + cursorColumn + cursorRow + stagePieces] >= pathBuffer[cursorRow + stagePieces]) {

                                        for (int col = 0; col < cursorRow; col++) {
                                            if ((mapData[col + stagePieces * cursorRow] & 0x1f) > 15) {
                                                primarySprite.setTile(col, stagePieces, 18);
                                            } else {
                                                primarySprite.setTile(col, stagePieces, 19);
                                            }

                                            mapData[col + stagePieces * cursorRow] |= 0x20;
                                        }
                                    }

                                    primarySprite.setTile(stageRank, stagePieces, 18);
                                    // A correct pick caps the remaining time at listX.
                                    if (rowHeight > listX) {
                                        rowHeight = listX;
                                    }
                                } else {
                                    primarySprite.setTile(stageRank, stagePieces, 19);
                                    // A wrong pick shows tile 19 and costs (5000 + 2000 * level)
                                    // ms times stageScroll. At level 0 a first miss costs 5000 ms
                                    // and a second miss in a row costs 10000 ms.
                                    rowHeight -= (5000 + 2000 * listAreaHeight) * stageScroll;
                                }

                                // The cell is marked uncovered either way, so a later press on it
                                // fails the covered check and scores nothing.
                                mapData[stageRank + stagePieces * cursorRow] |= 0x20;
                            }
                        }

                        stageMoves += ((stageRank * 10 + 1 << 14) - stageMoves >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        stageHints += (((stagePieces << 3) + 1 << 14) - stageHints >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        rowHeight -= GameScreen.elapsedTicks;
                        // Finding all picture cells wins. Otherwise a countdown at 0 loses through
                        // mode 14.
                        if (stageBonus >= stageScore) {
                            messageTimer = 6;
                        } else if (rowHeight <= 0) {
                            rowHeight = 0;
                            messageTimer = 14;
                        }
                        break;
                    // Lists every cell as a column, row pair in pathBuffer for the random
                    // reveal.
                    case 6: {
                        categoryScroll = 0;
                        stageStars = cursorColumn * cursorRow;
                        int index = 0;

                        for (int row = 0; row < cursorColumn; row++) {
                            for (int col = 0; col < cursorRow; col++) {
                                pathBuffer[index] = col;
                                pathBuffer[index + 1] = row;
                                index += 2;
                            }
                        }

                        GameScreen.instance.playSound(5);
                        messageTimer = 7;
                        break;
                    }
                    case 7:
                        // reveal the picture a few random cells at a time
                        if ((categoryScroll += GameScreen.elapsedTicks) > 25) {
                            // Each tick of more than 25 ms uncovers up to five cells. Each cell is
                            // drawn at random and removed by moving the last pair into its slot.
                            // The picture tile is 1 plus the low four bits of the cell, and an
                            // empty list moves on to mode 8.
                            for (int n = 0; n < 5; n++) {
                                if (stageStars <= 0) {
                                    categoryScroll = 0;
                                    messageTimer = 8;
                                } else {
                                    int pick = randomBelow(stageStars) << 1;
                                    int col = pathBuffer[pick];
                                    int row = pathBuffer[pick + 1];
                                    stageStars--;
                                    pathBuffer[pick] = pathBuffer[stageStars << 1];
                                    pathBuffer[pick + 1] = pathBuffer[(stageStars << 1) + 1];
                                    categoryScroll = 0;
                                    primarySprite.setTile(col, row, 1 + (mapData[row * cursorRow + col] & 0xf));
                                }
                            }
                        }
                        break;
                    case 8:
                        // After 2000 ms both outcomes continue to mode 12.
                        if ((categoryScroll += GameScreen.elapsedTicks) >= 2000) {
                            if (stageBonus >= stageScore) {
                                messageTimer = 12;
                            } else {
                                messageTimer = 12;
                            }
                        }
                        break;
                    case 10:
                        updateMenu(up, down, fire, 11);
                        break;
                    case 11:
                        if (isFadeDone()) {
                            messageTimer = messageX;
                            messageVisible = true;
                        }
                        break;
                    case 12:
                        // Shows message 126 + variant. The menu and fade then lead to mode 13 for
                        // the score.
                        showMessage(126 + stageCursor);
                        messageX = 13;
                        messageTimer = 10;
                        break;
                    case 13:
                        // Score is rowHeight * 1000 / listX + 1. The bonus needs hits no
                        // greater than solved, which holds only if no covered cell was picked
                        // wrongly.
                        showStatus(rowHeight * 1000 / listX + 1, stageTime <= stageBonus);
                        categoryScroll = 0;
                        messageX = 100;
                        messageTimer = 10;
                        break;
                    case 14:
                        showResult(0);
                        categoryScroll = 0;
                        messageX = 100;
                        messageTimer = 10;
                        break;
                    case 49:
                        initCredits();
                        messageTimer = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            messageTimer = 5;
                        }
                        break;
                    case 51:
                        // This game runs its own quit menu, confirmed by fire or key code 27. Item
                        // 1 restarts the screen through placeTile, and any other item leaves
                        // through leaveLevel.
                        handleNavigation(up, down, false);
                        if (!fire && !GameScreen.instance.isHeld((byte) 27)) {
                            break;
                        }

                        if (selectedId() == 1) {
                            enterScreen(visibleRows, 0, true, false);
                        } else {
                            leaveLevel();
                        }
                        break;
                    // Closing step, the same as in the rotation game. Bonus play covers levels 0
                    // to 2, and otherwise stageCleared moves selectedStage to the next shuffled
                    // variant before the quit menu or leaveLevel.
                    case 100:
                        messageTimer = 2;
                        if (animationStarted && !animationDone) {
                            if (listAreaHeight >= 1) {
                                animationDone = true;
                            }

                            listAreaHeight++;
                        } else {
                            if (stageCleared) {
                                selectedStage--;
                            }

                            if (stagePerfect) {
                                showHeader();
                                messageTimer = 51;
                            } else {
                                leaveLevel();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /*
     * Draws one frame of several timed puzzle games onto a MIDP Graphics, picking the layout from
     * visibleRows and what to show from messageTimer. All data comes from static fields that other code
     * updates; paintScreen mostly only reads them, but it clears messageVisible and clearPending once
     * it has done a full repaint, and for one game it drops expired entries from pathBuffer. A set
     * clearPending forces messageVisible, which in turn sets forceRedraw, so the background and panel
     * frames are repainted before the content that changes each frame. Each game shows drawLoading
     * until GameEngine reports its resources loaded, uses renderScreen on its finishing or failed
     * states, and calls drawCredits when messageTimer is 50.
     */

    // Positions stored in fixed point carry 14 fractional bits.
    static void paintScreen(Graphics g) {
        // This must come before the messageVisible test so that an invalid background also marks the
        // screen dirty.
        if (clearPending) {
            messageVisible = true;
        }
        if (messageVisible) {
            forceRedraw = true;
        }
        // Each branch ends the method whether it breaks or returns, since the switch is the last
        // statement. An unknown visibleRows draws nothing.
        switch (visibleRows) {
            case 0:
            case 6:
            case 9:
                {
                    if (!GameScreen.isQueueReady()) {
                        drawLoading(g);
                        break;
                    }
                    // States 0 to 2 draw nothing in this layout once loading is done.
                    if (messageTimer > 2) {
                        // In the finishing states 11 and 51 the board is repainted only on a full
                        // redraw, so the result view sits over a frozen board.
                        boolean finishing = messageTimer == 11 || messageTimer == 51;
                        if (!finishing || messageVisible) {
                            // Cells are 12 pixels square; a 10 by 8 grid gives a 120 by 96 board.
                            int width = cursorRow * 12;
                            int height = cursorColumn * 12;
                            // Board plus 15 and 31 pixels of extra space plus 2 for the frame; for
                            // 8 rows, 96 + 48 = 144.
                            int panelHeight = height + 15 + 31 + 2;
                            // Subtraction binds tighter than >>, so this centres the panel between
                            // 19-pixel bands at top and bottom: with screenHeight 208 and
                            // panelHeight 144, (208 - 144 - 38) >> 1 = 13, and 13 + 19 = 32.
                            int top = (GameScreen.screenHeight - panelHeight - 19 - 19 >> 1) + 19;
                            if (messageVisible) {
                                paintLayers(g, -1);
                                clearPending = false;
                                int border = 0;
                                // Types 6 and 9 get a frame one pixel wider and taller.
                                if (visibleRows == 6 || visibleRows == 9) {
                                    border = 1;
                                }
                                fillFrame(g, (176 - width >> 1) - 1, top + 5, width + 2 + border, height + 2 + border, 665898, 1329740);
                            } else {
                                messageVisible = false;
                            }
                            // Moves the origin to the board's top-left cell, using 176 as the
                            // screen width; the clip keeps tiles and lines inside the board.
                            g.translate(176 - width >> 1, top + 5 + 1);
                            g.clipRect(0, 0, width, height);
                            primarySprite.paint(g);
                            // The time is cast to int before the shift, so pulse runs 0 to 255 and
                            // wraps every 512 ms. It is repeated into all three channels and ANDed
                            // with the base colour; pulse 0x80 gives 0x808000.
                            int pulse = (int) System.currentTimeMillis() >> 1 & 0xff;
                            g.setColor(0xffb034 & (pulse << 8 | pulse << 16 | pulse));
                            // Each segment takes four ints, so gaugeY segments cover gaugeY
                            // << 2 entries.
                            int lineEnd = gaugeY << 2;
                            // Line segments are stored from index 120 on, four coordinates each.
                            for (int n = 0; n < lineEnd; n += 4) {
                                g.drawLine(pathBuffer[n + 120], pathBuffer[n + 120 + 1], pathBuffer[n + 120 + 2],
                                        pathBuffer[n + 120 + 3]);
                            }
                            secondarySprite.paint(g);
                            GameScreen.frameSlots[3][0].drawRotated(g, boardColumns >> 14, boardRows >> 14, 0);
                            // Translating by minus the current offset restores the origin whatever
                            // translations came before.
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            // Undoes the clipRect set for the board so the time bar and result can
                            // draw outside it.
                            resetClip(g);
                            // The bar sits 5 + 31 pixels above the panel's bottom; its last
                            // argument is true only in state 4.
                            drawTimer(g, top + panelHeight - 5 - 31, 166, rowHeight, messageTimer == 4);
                            messageVisible = false;
                        }
                        // State 12 is the failed outcome; both it and the finishing states hand
                        // over to renderScreen and skip the overlay.
                        boolean dialogClosing = messageTimer == 12;
                        if (finishing || dialogClosing) {
                            renderScreen(g, dialogClosing);
                            break;
                        }
                        if (messageTimer == 50) {
                            drawCredits(g);
                        }
                    }
                    return;
                }
            case 1:
                {
                    if (!GameScreen.isQueueReady()) {
                        drawLoading(g);
                        break;
                    }
                    // State 100, like states 0 to 2, draws nothing here.
                    if (messageTimer != 100 && messageTimer > 2) {
                        boolean finishing = messageTimer == 21 || messageTimer == 51;
                        if (!finishing || messageVisible) {
                            // Toggles every 128 ticks; it drives the slot flashing and the
                            // one-pixel bob of the marker sprites.
                            int blink = categoryScroll >> 7 & 1;
                            ImageSprite[] sprites = GameScreen.frameSlots[2];
                            // Stacks sprite 18's height, a 40-pixel slot row, 45 pixels for the
                            // mark strip, a 4-pixel gap and the button sprite's height.
                            int panelHeight = 45 + sprites[18].height + 40 + 4 + sprites[16].height;
                            short slotWidth = sprites[11].width;
                            short panelWidth = sprites[18].width;
                            int left = 176 - panelWidth >> 1;
                            // Centres between the 19-pixel bands while keeping a further 31 pixels
                            // free below for the time bar.
                            int top = 19 + (GameScreen.screenHeight - panelHeight - 31 - 19 - 19 >> 1);
                            int slotsY = top + sprites[18].height + 1;
                            // Marks go below the 40-pixel slot row, after a 1-pixel line and a
                            // 4-pixel gap.
                            int marksY = slotsY + 40 + 1 + 4;
                            // State 22 also repaints the background on every frame, not only on a
                            // full redraw.
                            if (messageVisible || messageTimer == 22) {
                                paintLayers(g, -1);
                                clearPending = false;
                                fillFrame(g, left - 4, top - 4, panelWidth + 8, panelHeight + 8, 665898, 1329740);
                                g.setColor(1329740);
                                g.fillRect(left, slotsY + 40 + 1, panelWidth, 45);
                                fillFrame(g, 35, marksY, 106, 15, 468005, 687479);
                                GameScreen.instance.setGlyphs(GameScreen.sprites[5]);
                                GameScreen.instance.drawString(g, getText(0, 114), 35, marksY + 15, 0);
                            }
                            sprites[18].drawRotated(g, left, top, 0);
                            fillFrame(g, left, slotsY, panelWidth, 40, 0, 1263690);
                            // Centres the slot row; four slots of 20 pixels start at (176 - 80) >>
                            // 1 = 48.
                            int slotX = 176 - playTime * slotWidth >> 1;
                            // The cursor is drawn first, so the slot sprites drawn after it land
                            // on top.
                            sprites[11].drawRotated(g, slotX + startTime * slotWidth, slotsY, 0);
                            for (int slot = 0; slot < playTime; slot++) {
                                // In state 99 every slot shows sprite 10 on alternate blink
                                // phases.
                                if (messageTimer == 99 && blink == 0) {
                                    sprites[10].drawRotated(g, slotX, slotsY, 0);
                                } else {
                                    // The slot value in mapData[10 + slot] is used directly as
                                    // the sprite index.
                                    sprites[0 + mapData[slot + 10]].drawRotated(g, slotX, slotsY, 0);
                                }
                                // A mark of 3 or more shows sprite 15. Lower marks show sprite 14,
                                // plus sprite 13 bobbing up for mark 1 or sprite 12 bobbing down
                                // for mark 0, unless the slot holds 10.
                                byte mark = mapData[slot + 20];
                                if (mark >= 3) {
                                    sprites[15].drawRotated(g, slotX, marksY, 0);
                                } else {
                                    sprites[14].drawRotated(g, slotX, marksY, 0);
                                    if (mapData[slot + 10] != 10) {
                                        if (mark == 1) {
                                            sprites[13].drawRotated(g, slotX, top - blink, 0);
                                        } else if (mark == 0) {
                                            sprites[12].drawRotated(g, slotX, top + blink, 0);
                                        }
                                    }
                                }
                                slotX += slotWidth;
                            }
                            int barY = marksY + 15 + 10 + 4;
                            g.setColor(0);
                            g.fillRect(35, barY, 106, 8);
                            g.setColor(14835534);
                            // Bar segment width in 16.16 fixed point.
                            int segmentWidth = 6750208 / resumeTime;
                            g.fillRect(37, barY + 2, (segmentWidth * pauseTime >> 16) - 1, 4);
                            g.setColor(0);
                            // 2293760 is x = 35 in 16.16 form. Dividers run from the last segment
                            // boundary back toward the start and exclude it; for resumeTime 4
                            // they fall at x = 112, 86 and 60.
                            for (int dividerX = 2293760 + (resumeTime - 1) * segmentWidth; dividerX > 2293760; dividerX -= segmentWidth) {
                                g.drawLine(dividerX >> 16, barY, dividerX >> 16, barY + 8 - 1);
                            }
                            int buttonY = barY + 8 + 4 + 2;
                            if (timerRunning) {
                                sprites[17].drawRotated(g, left, buttonY, 0);
                            } else {
                                sprites[16].drawRotated(g, left, buttonY, 0);
                            }
                            GameScreen.instance.setGlyphs(GameScreen.sprites[5]);
                            GameScreen.instance.drawString(g, getText(0, 113), 88, buttonY - 1, 1);
                            drawTimer(g, top + panelHeight + 8, panelWidth + 8, rowHeight, false);
                        }
                        // Cleared even when a finishing state skipped the repaint, so renderScreen
                        // runs over the last full frame.
                        messageVisible = false;
                        boolean dialogClosing = messageTimer == 22;
                        if (!finishing && !dialogClosing) {
                            if (messageTimer == 50) {
                                drawCredits(g);
                            }
                            return;
                        }
                        renderScreen(g, dialogClosing);
                    }
                    break;
                }
            case 2:
            case 8:
                {
                    // State 0 shows the loading screen just as unloaded resources do.
                    if (GameScreen.isQueueReady() && messageTimer != 0) {
                        // State 11 draws nothing at all, not even the loading screen.
                        if (messageTimer > 2 && messageTimer != 11) {
                            boolean finishing = messageTimer == 13 || messageTimer == 51;
                            if (!finishing || messageVisible) {
                                if (messageVisible) {
                                    // A full redraw wipes the footer area too, so the footer must
                                    // be repainted in the same frame.
                                    glowing = true;
                                    messageVisible = false;
                                    paintLayers(g, -1);
                                    clearPending = false;
                                    drawFramedRect(g, 13, 27, 149, 117, 1329740, 665898, 1259836);
                                    drawFramedRect(g, 19, 33, 137, 82, 1329740, 0, 1259836);
                                    canvas.setGlyphs(GameScreen.sprites[5]);
                                    canvas.drawString(g, getText(0, 78), 27, 38, 0);
                                    canvas.drawString(g, getText(0, 79), 110, 38, 0);
                                }
                                if (glowing) {
                                    glowing = false;
                                    drawFramedRect(g, 13, 147, 149, 31, 1329740, 0, 1259836);
                                    canvas.setGlyphs(GameScreen.sprites[5]);
                                    String label;
                                    // Game type 2 and type 8 use different label strings, each
                                    // with an alternate chosen by pulsing.
                                    if (visibleRows == 2) {
                                        if (pulsing) {
                                            label = getText(0, 80);
                                        } else {
                                            label = getText(0, 82);
                                        }
                                    } else if (pulsing) {
                                        label = getText(0, 163);
                                    } else {
                                        label = getText(0, 164);
                                    }
                                    drawMessage(g, label, 18, 150);
                                    drawMessage(g, getText(0, 81), 90, 150);
                                    messageBuffer.setLength(0);
                                    // Shows 11 - colorTimer, capped at 10, padded to two digits with
                                    // a trailing dot: colorTimer 3 gives "08." and colorTimer 0 gives
                                    // "10.".
                                    int remaining = 10 - colorTimer + 1;
                                    if (remaining > 10) {
                                        remaining = 10;
                                    }
                                    if (remaining < 10) {
                                        messageBuffer.append('0');
                                    }
                                    messageBuffer.append(remaining);
                                    messageBuffer.append('.');
                                    canvas.setGlyphs(GameScreen.sprites[6]);
                                    drawMultiline(g, messageBuffer, 125, 153, 0);
                                }
                                // The lowest row starts at y 99 plus the scroll in whole pixels.
                                // Rows go upward 15 pixels each and are clipped to y 54 to 114.
                                int rowY = 99 + (pulsePhase >> 14);
                                g.setClip(0, 54, 176, 60);
                                // Stops after ten rows or once a row's bottom is above y 34. Rows
                                // starting below 114 are skipped but still move rowY.
                                for (int row = 0; row < 10 && rowY + 15 >= 34; row++, rowY -= 15) {
                                    if (rowY <= 114) {
                                        g.setColor(0);
                                        g.fillRect(20, rowY, 135, 15);
                                        for (int peg = 0; peg < 4; peg++) {
                                            int pegX = 20 + peg * 22 + 8;
                                            drawFrame(g, pegX - 2, rowY + 3 - 2, 18, 11, 687479, 0, 412230);
                                            g.setColor(273193);
                                            g.fillRect(pegX, rowY + 3, 14, 7);
                                            int markX = 20 + peg * 8 + 98;
                                            drawFrame(g, markX - 2, rowY + 4 - 2, 9, 9, 687479, 0, 412230);
                                            g.setColor(273193);
                                            g.fillRect(markX, rowY + 4, 5, 5);
                                        }
                                        // Row r's data starts at (r + 1) * 5, so bytes 0 to 4 hold
                                        // no row.
                                        if (row < colorTimer) {
                                            // Each row holds four pegs and a score byte: high nibble exact hits, low nibble color hits.
                                            byte score = mapData[(row + 1) * 5 + 4];
                                            int filled;
                                            // The row being entered shows only the glowPhase pegs
                                            // placed so far, and its score stays hidden until all
                                            // four are placed.
                                            if (row == colorTimer - 1) {
                                                if (glowPhase != 4) {
                                                    score = 0;
                                                }
                                                filled = glowPhase;
                                            } else {
                                                filled = 4;
                                            }
                                            for (int peg = 0; peg < filled; peg++) {
                                                g.setColor(colorValues[mapData[(row + 1) * 5 + peg]]);
                                                g.fillRect(20 + peg * 22 + 8, rowY + 3, 14, 7);
                                            }
                                            // A score of 0x21 gives two exact marks and then one
                                            // colour mark.
                                            int colorHits = score & 0xf;
                                            int exactHits = score >> 4 & 0xf;
                                            int markY = rowY + 4;
                                            int markX = 118;
                                            // Exact marks are drawn first, then colour marks; the
                                            // loop ends early once both counts run out.
                                            for (int mark = 0; mark < 4; mark++) {
                                                if (exactHits != 0) {
                                                    g.setColor(7861324);
                                                    g.fillRect(markX, markY, 5, 5);
                                                    exactHits--;
                                                } else {
                                                    if (colorHits == 0) {
                                                        break;
                                                    }
                                                    g.setColor(14232854);
                                                    g.fillRect(markX, markY, 5, 5);
                                                    colorHits--;
                                                }
                                                markX += 8;
                                            }
                                        }
                                    }
                                }
                                resetClip(g);
                                // Buttons are spaced 23 pixels apart and centred; six colours
                                // start at (176 - 138 + 1) >> 1 = 19.
                                int paletteX = 176 - colorIndex * 23 + 1 >> 1;
                                for (int color = 0; color < colorIndex; color++) {
                                    int buttonX = paletteX + color * 23;
                                    if (color == glowTimer) {
                                        drawFramedRect(g, buttonX, 118, 22, 22, 1297859, 485218, 485218);
                                    } else {
                                        drawFramedRect(g, buttonX, 118, 22, 22, 687479, 18250, 18250);
                                    }
                                    drawFrame(g, buttonX + 2, 120, 18, 11, 687479, 0, 412230);
                                    g.setColor(colorValues[color]);
                                    g.fillRect(buttonX + 2 + 2, 122, 14, 7);
                                }
                            }
                            // State 14 is failure; 13 and 51 are the finishing states handled
                            // above.
                            boolean dialogClosing = messageTimer == 14;
                            if (!finishing && !dialogClosing) {
                                if (messageTimer == 50) {
                                    drawCredits(g);
                                }
                                return;
                            }
                            renderScreen(g, dialogClosing);
                        }
                        break;
                    }
                    drawLoading(g);
                    break;
                }
            case 3:
            case 7:
                {
                    if (!GameScreen.isQueueReady()) {
                        drawLoading(g);
                        // Returning here has the same effect as break, since nothing follows the
                        // switch.
                        return;
                    }
                    if (messageTimer > 2 && messageTimer != 100) {
                        boolean finishing = messageTimer == 21 || messageTimer == 51;
                        if (!finishing || messageVisible) {
                            // The panel is a fixed 158 pixels high, holding a 114-pixel square
                            // board frame.
                            int top = (GameScreen.screenHeight - 158 - 19 - 19 >> 1) + 19;
                            if (messageVisible || messageTimer == 22) {
                                paintLayers(g, -1);
                                clearPending = false;
                                fillFrame(g, 31, top + 5 - 1, 114, 114, 665898, 1329740);
                            }
                            g.translate(32, top + 5);
                            primarySprite.paint(g);
                            // The effect animation is drawn while swapping is set, or always
                            // when more than one piece is present.
                            if (swapping || swapTimer > 1) {
                                canvas.drawAnim(g, GameScreen.frameSlots[4], comboCount, movesLeft, movesUsed, chainCount);
                            }
                            ImageSprite[] pieces = GameScreen.frameSlots[3];
                            // Piece p takes its sprite index from mapData[49 + 2p], its transform
                            // from the next byte and its pixel position from pathBuffer[2p] and
                            // pathBuffer[2p + 1]; these are plain pixels, not fixed point.
                            for (int piece = 0; piece < swapTimer; piece++) {
                                pieces[mapData[49 + (piece << 1)]]
                                        .drawRotated(g, pathBuffer[piece << 1], pathBuffer[(piece << 1) + 1], mapData[49 + (piece << 1) + 1]);
                            }
                            ImageSprite[] sprites = GameScreen.frameSlots[2];
                            sprites[0].drawRotated(g, boardColumns >> 14, boardRows >> 14, 0);
                            if (pathFound) {
                                sprites[1].drawRotated(g, boardX << 4, boardY << 4, 0);
                            }
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            // The time bar is highlighted only in state 16.
                            drawTimer(g, top + 158 - 5 - 31, 114, rowHeight, messageTimer == 16);
                            messageVisible = false;
                        }
                        boolean dialogClosing = messageTimer == 22;
                        if (!finishing && !dialogClosing) {
                            if (messageTimer == 50) {
                                drawCredits(g);
                            }
                            break;
                        }
                        renderScreen(g, dialogClosing);
                        return;
                    }
                    return;
                }
            case 4:
                {
                    if (GameScreen.isQueueReady() && messageTimer != 0) {
                        // States 8 and 51 finish. State 9 is failure and also forces the
                        // background to repaint on every frame.
                        boolean finishing = messageTimer == 8 || messageTimer == 51;
                        if ((!finishing || messageVisible) && messageTimer > 2) {
                            if (messageVisible || messageTimer == 9) {
                                messageVisible = false;
                                paintLayers(g, -1);
                                clearPending = false;
                                drawFrame(g, 14, 29, 147, 142, 1329740, -1, 1259836);
                            }
                            // With no tile map the method returns here, skipping renderScreen and
                            // drawCredits for this frame.
                            if (primarySprite == null) {
                                return;
                            }
                            // The 145 by 140 viewport is clamped to a map of 16-pixel tiles; a
                            // width of 12 tiles (192 pixels) limits viewX to 47. The upper clamp
                            // comes last, so a map narrower than the viewport gives a negative
                            // view.
                            int viewX = timeBonus << 4 >> 14;
                            int viewY = hintTimer << 4 >> 14;
                            if (viewX < 0) {
                                viewX = 0;
                            }
                            if (viewX + 145 > 16 * cursorRow) {
                                viewX = 16 * cursorRow - 145;
                            }
                            if (viewY < 0) {
                                viewY = 0;
                            }
                            if (viewY + 140 > 16 * cursorColumn) {
                                viewY = 16 * cursorColumn - 140;
                            }
                            // Tiles are painted at the viewport origin (15, 30); sprites and text
                            // then use screen coordinates under a clip matching the viewport.
                            g.translate(15, 30);
                            primarySprite.setOffset(viewX, viewY);
                            primarySprite.paint(g);
                            g.translate(-15, -30);
                            g.setClip(15, 30, 145, 140);
                            int heroScreenX = (hintRow << 4 >> 14) - viewX + 15;
                            int heroScreenY = (hintColumn << 4 >> 14) - viewY + 30;
                            // Animation 0 is drawn when the hero is not transformed. Animation 3
                            // is drawn only while advanceAnimation returns true for it.
                            if (!hintVisible) {
                                canvas.stepAnim(0, GameScreen.elapsedTicks);
                                canvas.drawAnim(g, GameScreen.frameSlots[2], 0, heroScreenX, heroScreenY, 0);
                            }
                            if (hintVisible && canvas.stepAnim(3, GameScreen.elapsedTicks)) {
                                canvas.drawAnim(g, GameScreen.frameSlots[3], 3, heroScreenX, heroScreenY, 0);
                            }
                            canvas.setGlyphs(GameScreen.sprites[5]);
                            // pathBuffer[0] holds the count of floating numbers; each entry is a start tick and a packed value/position.
                            for (int entry = 1; entry < pathBuffer[0]; entry++) {
                                int offset = entry << 1;
                                int age = categoryScroll - pathBuffer[offset];
                                // After 600 ticks an entry is removed by shifting the later
                                // entries down one slot. entry is stepped back so the entry moved
                                // into this slot is checked next.
                                if (age > 600) {
                                    if (pathBuffer[0] - 1 != 0) {
                                        System.arraycopy(pathBuffer, offset + 2, pathBuffer, offset, pathBuffer[0] - 1 << 1);
                                    }
                                    pathBuffer[0]--;
                                    entry--;
                                } else {
                                    // The packed value holds x in bits 0 to 11 and y in bits 12 to
                                    // 23 as pixels. The << 10 makes them match the << 4 >> 14
                                    // conversion used for the camera.
                                    int startX = (pathBuffer[offset + 1] & 0xfff) << 10;
                                    int startY = (pathBuffer[offset + 1] >> 12 & 0xfff) << 10;
                                    // The number rises 40 units per tick, about 23 pixels over its
                                    // 600-tick life (24000 / 1024).
                                    int risenY = startY - age * 40;
                                    int textX = (startX << 4 >> 14) - viewX + 15;
                                    int textY = (risenY << 4 >> 14) - viewY + 30;
                                    messageBuffer.setLength(0);
                                    // Bits 24 to 31 hold the value shown; the arithmetic shift
                                    // keeps its sign. The text is centred on the entry's x.
                                    messageBuffer.append(pathBuffer[offset + 1] >> 24);
                                    canvas.drawText(g, messageBuffer, textX - (canvas.measureText(messageBuffer) >> 1), textY, 0);
                                }
                            }
                            resetClip(g);
                            // The hint text and animation (2 for type 1, otherwise 1) appear only
                            // after listAreaHeight reaches zero, centred on x 88.
                            if ((idleTimer == 1 || idleTimer == 2) && listAreaHeight == 0) {
                                String hint = getText(0, 151);
                                canvas.setGlyphs(GameScreen.sprites[5]);
                                canvas.drawString(g, hint, 176 - canvas.measureString(hint) >> 1, 150, 0);
                                canvas.stepAnim(2, GameScreen.elapsedTicks);
                                canvas.stepAnim(1, GameScreen.elapsedTicks);
                                if (idleTimer == 1) {
                                    canvas.drawAnim(g, GameScreen.frameSlots[2], 2, 88, 140, idleLimit);
                                } else {
                                    canvas.drawAnim(g, GameScreen.frameSlots[2], 1, 88, 140, idleLimit);
                                }
                            }
                        }
                        boolean dialogClosing = messageTimer == 9;
                        if (finishing || dialogClosing) {
                            renderScreen(g, dialogClosing);
                            break;
                        }
                        if (messageTimer == 50) {
                            drawCredits(g);
                        }
                        return;
                    }
                    drawLoading(g);
                    break;
                }
            case 5:
                {
                    if (!GameScreen.isQueueReady()) {
                        drawLoading(g);
                        break;
                    }
                    if (messageTimer > 2 && messageTimer != 100) {
                        boolean finishing = messageTimer == 10 || messageTimer == 51;
                        if (!finishing || messageVisible) {
                            ImageSprite[] portraits = GameScreen.frameSlots[4];
                            short sideWidth = portraits[0].width;
                            // Cells are 10 pixels wide and 8 pixels high.
                            int gridPixelHeight = cursorColumn << 3;
                            int gridPixelWidth = cursorRow * 10;
                            // The grid sits under a 40-pixel clue header, and its left column is
                            // as wide as portrait sprite 0.
                            int panelHeight = gridPixelHeight + 40 + 1;
                            int panelWidth = sideWidth + gridPixelWidth + 1;
                            int left = 176 - panelWidth >> 1;
                            // The vertical centring is offset by 24 and leaves 31 + 15 + 6 pixels
                            // below for the time bar.
                            int top = 24 + (GameScreen.screenHeight - (panelHeight + 31 + 15 + 6) - 19 - 19 >> 1);
                            if (messageVisible || messageTimer == 11) {
                                paintLayers(g, -1);
                                clearPending = false;
                                fillFrame(g, left - 3, top - 3, panelWidth + 6, panelHeight + 6, 665898, 1329740);
                            }
                            g.translate(left, top);
                            g.setColor(0);
                            g.fillRect(0, 0, sideWidth, 40);
                            // Picks animation 4 to 7 by time left; listX must not be zero.
                            // With listX 100, rowHeight 80 gives 3 - 3 = 0, 30 gives 2, 10
                            // gives 3, and a full 100 gives -1, which the mask turns into 3.
                            int portraitAnim = 3 - (rowHeight << 2) / listX & 3;
                            canvas.stepAnim(portraitAnim + 4, GameScreen.elapsedTicks);
                            canvas.drawAnim(g, portraits, portraitAnim + 4, sideWidth - portraits[0].getWidthFor(0) >> 1, 40 - portraits[0].getHeightFor(0) >> 1, 0);
                            GameScreen.frameSlots[2][12].drawRotated(g, sideWidth >> 1, 40, 0);
                            ImageSprite[] sprites = GameScreen.frameSlots[2];
                            // Clues are stored as a count followed by that many sprite numbers, columns first, then rows.
                            int clue = stageIndex;
                            int columnX = sideWidth + 1;
                            for (int column = stageResets; column < cursorRow + stageResets; column++) {
                                // Blanks a 9-pixel strip for each column in black, the colour set
                                // before the portrait was drawn.
                                g.fillRect(columnX + 1, 0, 9, 40);
                                byte clueCount = mapData[clue++];
                                int clueY = 32;
                                // Column clues stack upward from y 32 in steps of 8; 1 + value - 1
                                // makes the stored value the sprite index.
                                for (int n = 0; n < clueCount; n++) {
                                    sprites[1 + mapData[clue++] - 1].drawRotated(g, columnX, clueY, 0);
                                    clueY -= 8;
                                }
                                columnX += 10;
                            }
                            int rowY = 42;
                            // Row clues begin at y 42, one pixel below the header line.
                            for (int row = stageCombo; row < cursorColumn + stageCombo; row++) {
                                g.fillRect(0, rowY, sideWidth, 7);
                                byte clueCount = mapData[clue++];
                                int clueX = sideWidth;
                                // A row whose first clue is 10 starts 2 pixels further left.
                                if (mapData[clue] == 10) {
                                    clueX -= 2;
                                }
                                // Row clues are laid out right to left from the column's edge, 10
                                // pixels each.
                                for (int n = 0; n < clueCount; n++) {
                                    clueX -= 10;
                                    sprites[1 + mapData[clue++] - 1].drawRotated(g, clueX, rowY, 0);
                                }
                                rowY += 8;
                            }
                            // Moves to the grid origin, just past the clue column and the 41-pixel
                            // header.
                            g.translate(sideWidth + 1, 41);
                            primarySprite.paint(g);
                            // The cursor is hidden for one 128 ms slot in every four.
                            if ((System.currentTimeMillis() >> 7 & 3L) > 0L) {
                                GameScreen.frameSlots[2][11].drawRotated(g, stageMoves >> 14, stageHints >> 14, 0);
                            }
                            g.setColor(0);
                            // The grid draws its own right and bottom border lines.
                            g.drawLine(gridPixelWidth, 0, gridPixelWidth, gridPixelHeight);
                            g.drawLine(0, gridPixelHeight, gridPixelWidth, gridPixelHeight);
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            drawTimer(g, top + panelHeight + 6 + 5, panelWidth + 6, rowHeight, false);
                            messageVisible = false;
                        }
                        // State 11 is failure; it also forces the background to repaint each
                        // frame.
                        boolean dialogClosing = messageTimer == 11;
                        if (!finishing && !dialogClosing) {
                            if (messageTimer == 50) {
                                drawCredits(g);
                            }
                            return;
                        }
                        renderScreen(g, dialogClosing);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
