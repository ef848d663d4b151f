/*
 * Keeps, in static fields only, the shared state and lookup tables for a clue and story screen
 * flow, and offers the text helpers the screen code needs. Every text lookup goes through getText,
 * which loads a text bank only when the requested bank differs from the one recorded in
 * currentTextBank. The title, hint, story, clue and tile helpers turn a small index into a text id
 * through the tables here, and the hint and story helpers also use currentChapter to skip the
 * groups of earlier chapters. buildTitle writes into one shared buffer, and its result depends on
 * displayStyle and currentBackground at the time of the call. isClueState reads gameState, and drawSingleLineItem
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
   private static long demoStartTime;
   static boolean demoTimerActive = false;
   private static boolean cheatUnlocked = false;
   private static Image splashImage;
   private static int courseIndex;
   private static int frameCounter;
   /**
    * Milliseconds allowed since demoStartTime; checkTimeLimit lengthens it by each pause so paused
    * time is not counted.
    */
   /**
    * Loaded with the full demo time limit whenever the demo timer is started.
    */
   private static int demoTimeBudget;
   static boolean demoPaused;
   /**
    * Set together with paused; checkTimeLimit adds the time since this moment to demoTimeBudget once,
    * then clears paused.
    */
   static long demoPauseStart;
   /**
    * Used as the y coordinate of the hint text in displayStyle 1, 20 px above the bottom of the
    * screen.
    */
   /**
    * GameCanvas.screenHeight is read once, when this class initializes, so it must already hold
    * the real height by then; a later change to it does not move these positions. With a height of
    * 320 the soft key bar starts at 300 and its text at 305, five pixels lower.
    */
   private static final int softKeyY = GameScreen.screenHeight - 20;
   /**
    * Y coordinate of the hint animation in displayStyle 1, 15 px above the bottom.
    */
   private static final int softKeyTextY = GameScreen.screenHeight - 15;
   /**
    * Height of the content panel that starts at y 94. It leaves room for the 27-px bottom strip,
    * the 30-px footer box and a 6-px gap. For a 208-px screen this is 208-94-27-30-6 = 51.
    */
   /**
    * Height left after four fixed margins totalling 157 pixels; with a 208-pixel screen this
    * gives 51, so panelInnerHeight is 43.
    */
   /**
    * Height left for the dialog panel after fixed top and bottom margins; with screenHeight 320
    * this is 320 - 94 - 27 - 30 - 6 = 163.
    */
   /**
    * This blank final gets its value inside the initializer on the next line. Java runs static
    * initializers in text order, so it is set there before anything reads it.
    */
   private static final int panelBoxHeight;
   /**
    * Inner height of the content panel after 4 px of padding at each edge; 43 for a 208-px
    * screen.
    */
   /**
    * The assignment in parentheses sets panelBoxHeight first, and the text bottom is 8 pixels above
    * it. With a height of 320, panelBoxHeight = 320 - 94 - 27 - 30 - 6 = 163 and panelInnerHeight =
    * 155.
    */
   private static final int panelInnerHeight = (panelBoxHeight = GameScreen.screenHeight - 94 - 27 - 30 - 6) - 8;
   /**
    * Top of the 40-px intro gauge, centred vertically in the content area; for a 208-px screen it
    * is 94 + ((43-40)>>1) + 4 = 99.
    */
   /**
    * Shift binds looser than minus, so this is 94 + ((panelInnerHeight - 40) >> 1) + 4; with panelInnerHeight
    * 43 that is 94 + 1 + 4 = 99.
    */
   /**
    * Shift binds more loosely than minus, so with panelInnerHeight 155 this is 94 + ((155 - 40)
    * >> 1) + 4 = 155.
    */
   /**
    * Shift binds more loosely than subtraction, so this is 94 + ((panelInnerHeight - 40) >> 1) + 4.
    * With panelInnerHeight 155: (115 >> 1) = 57, so the result is 94 + 57 + 4 = 155.
    */
   private static final int gaugeTop = 94 + (panelInnerHeight - 40 >> 1) + 4;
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
    * Computed once, when the class is initialised, from GameScreen.screenHeight at that moment,
    * minus 45 and 35.
    */
   /**
    * A height of 320 gives 320 - 45 - 35 = 240.
    */
   private static final int menuAreaHeight = GameScreen.screenHeight - 45 - 35;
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
   private static final int maxDialogHeight = GameScreen.screenHeight * 600 >> 10;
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
   private static final int bodyTextHeight = GameScreen.screenHeight - 50 - 20;
   /**
    * Display order of the six modes; its values index the name, description, icon and help tables
    * below.
    */
   private static final int[] modeOrder = {2, 3, 1, 0, 4, 5};
   /**
    * unlockFirstModes hands only the first four entries, 6, 1, 2 and 3, to unlockMode.
    */
   private static final int[] modeIds = {6, 1, 2, 3, 4, 5};
   private static final int[] modeNameTextIds = {58, 66, 49, 70, 54, 62, 58};
   private static final int[] modeDescTextIds = {60, 68, 52, 72, 56, 64, 60};
   /**
    * Like the button tables, this one has seven entries and ends with its first value again.
    */
   private static final int[] modeIcons = {1, 5, 3, 4, 0, 2, 1};
   private static final int[] modeHelpTextIds = {59, 67, 50, 71, 55, 63};
   private static boolean confirmPending = false;
   private static boolean endingPending = false;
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
    * Indexed by currentChapter in showTextPage for the page-0 heading text; chapterIntroTextIds holds the matching
    * body text, and both have nine entries.
    */
   /**
    * This table and chapterIntroTextIds each have nine entries, and the last two are equal, so indexes 7 and 8
    * give the same id.
    */
   private static final int[] chapterTitleTextIds = {119, 120, 121, 122, 123, 124, 125, 126, 126};
   private static final int[] chapterIntroTextIds = {127, 128, 129, 130, 131, 132, 133, 134, 134};
   /**
    * There are nine ids from 83 down to 75, so getClueText accepts indexes 0 to 8.
    */
   private static final int[] clueTextIds = {83, 82, 81, 80, 79, 78, 77, 76, 75};
   /**
    * -1 matches no bank, so the first getText call for bank 0 or 1 always loads that bank.
    */
   private static int currentTextBank = -1;
   /**
    * Indexed by a background index; loadStoryScreen and selectBackground both load the sprite set
    * backgroundSetIds[index] into slot 3.
    */
   private static final int[] backgroundSetIds = {3076, 3085, 3086, 3072, 3080, 3078, 3074, 3080, 3082, 3083, 3073, 3081, 3079, 3084,
         3077, 3075};
   /**
    * -1 means no background is chosen; refreshScreen falls back to 15, and resetCharacterBanner treats 14
    * specially.
    */
   /**
    * -1 means no background is selected; refreshed from the "bg" value when a level starts.
    */
   /**
    * The current and previous screen start at different values (-1 and -2), so they do not compare
    * equal before a screen has been set.
    */
   private static int currentBackground = -1;
   // -2 : aucun fond charge
   private static int loadedBackground = -2;
   /**
    * indices and heartRateTextIds are both indexed by heartIndex, so heartIndex must stay in 0..4.
    */
   private static final int[] heartRateAnimIds = {0, 1, 2, 3, 4};
   private static final int[] heartRateTextIds = {31, 32, 33, 34, 35};
   /**
    * Indexed by the 0 to 2 rating computed on the level summary, from lowest to highest score
    * band.
    */
   private static final int[] ratingTextIds = {42, 41, 40};
   /**
    * charId, heartIndex and mapIndex use -1 for an absent entry, and loadRound rereads them
    * from the "char1", "heart_rate" and "map" entries.
    */
   /**
    * -1 means no character; when set, refreshScreen loads its background and paintStoryScreen draws the
    * banner image and the headerItem item.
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
    * -1 selects the menu view in paintStoryScreen. 0 or more selects the level view and indexes startBallFrames,
    * targetBallFrames and ballLabelIds in loadLevel.
    */
   private static int mapIndex = -1;
   /**
    * Added to the stored "score" value to form overallScore, and written into the progress record.
    */
   private static int scoreBonus = 0;
   private static int totalCredits = 0;
   /**
    * Total written to slot 0 by saveGame; saveProgress rebuilds it, and a negative value read
    * back is raised to zero.
    */
   private static int overallScore = 0;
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
   private static StringBuffer lineScratch = new StringBuffer();
   private static StringBuffer answerBuffer = new StringBuffer();
   private static StringBuffer contentText = new StringBuffer();
   private static StringBuffer captionBuffer;
   private static boolean pendingFlag;
   /**
    * gameState and queuedState are set together: to startValue or 1 in startRound, to -80 in
    * openPauseMenu and to 1 in resetGame. loadRound sets only queuedState, to 70 or -52.
    */
   /**
    * Picks the drawing branch in paint; values missing from the switch draw nothing.
    */
   /**
    * state is the current step; animClock is copied into it at the end of run(), so a case can
    * change animClock without affecting the frame that is running.
    */
   private static int gameState;
   private static int queuedState;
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
   private static int selectedMode;
   /**
    * Tag chosen in a confirmation; state 91 jumps to it once the transition finishes, so it must
    * hold a valid state number.
    */
   private static int pauseAction;
   private static int pauseCancelState;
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
    * Set whenever a paint starts with redrawAll set; nothing in paintScreen clears it.
    */
   /**
    * This flag and forceAnimEnd are package-visible, so other classes can set them; the static block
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
   private static boolean softKeysDirty;
   static boolean forceAnimEnd;
   private static final int[] mainMenuScroll;
   private static final int[] modeMenuScroll;
   private static final int[] pauseMenuScroll;
   private static final int[] optionsMenuScroll;
   /**
    * Time accumulator that is read through interpolate with easeCurve; drawScroll adds
    * frameTime to it on every frame.
    */
   /**
    * Animation clock fed to interpolate; 0 restarts an opening, and 16777215 is written to jump
    * straight to the end.
    */
   private static int animClock;
   private static int moveTime;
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
    * Item i owns itemTexts[i], dirtyRegions[i], itemRevealed[i] and itemMetrics[i*19..i*19+18]. In
    * those slots, 0 is elapsed ticks and 1 is characters drawn on the current line. 2 is characters
    * due, 3 the line length and 4 the reveal line. 5 is the line width, 6 the speed and 7 the pen
    * offset. 9 is window lines, 10 the scroll position and 11 total lines. 12 is the line start, 13
    * to 15 the marquee offset, direction and pause, 16 the glyph slot, 17 the box width and 18 the
    * saved window lines.
    */
   /**
    * itemTexts, dirtyRegions, itemRevealed and itemMetrics are per-item tables addressed by item
    * index. itemMetrics holds 19 ints per item, so item 0 owns entries 0..18.
    */
   private static StringBuffer[] itemTexts;
   /**
    * Per-item flag: when true the next drawItemText repaints every visible line; when false only
    * the previous and current reveal lines are painted. drawItemText clears it after painting.
    */
   private static boolean[] dirtyRegions;
   /**
    * Per-item flag set by updateItem once the last window line is fully revealed. drawItemText
    * skips a locked, clean item, and scrolling or restartItem unlock it.
    */
   private static boolean[] itemRevealed;
   // 19 ints of layout and reveal state per text item
   private static int[] itemMetrics;
   /**
    * When set, saveProgress returns true without writing anything.
    */
   private static boolean demoMode;
   private static boolean cheatsEnabled;
   private static boolean[] modeDemoPlayed;
   private static int demoGameLimit;
   /**
    * Scratch buffer drawItemText uses to collect one line, then the characters newly revealed.
    */
   private static StringBuffer itemLineText;
   /**
    * Key-held flags set by updateScrollState on each call and read by drawScrollBarFull to pick the
    * pressed arrow art (glyph 1 instead of glyph 0).
    */
   private static boolean scrollUpHeld;
   private static boolean scrollDownHeld;
   public static boolean loadingChapter;
   /**
    * Held state from the previous frame, used for edge detection of select and cancel.
    */
   private static boolean selectKeyHeld;
   private static boolean cancelKeyHeld;
   /**
    * Pool of line buffers. lineTypes is a parallel array holding one tag per line, and
    * lineCount is the number of lines in use.
    */
   /**
    * The wrapped-line store holds ten lines, each with an offset in lineTypes at the same index.
    */
   private static StringBuffer[] lines;
   private static int[] lineTypes;
   /**
    * nextScriptLine is the next script entry to show and lineCount the last valid index; once
    * nextScriptLine passes lineCount the script is treated as an empty line.
    */
   private static int lineCount;
   private static int nextScriptLine;
   private static Image characterImage;
   /**
    * Indexed by charId, not by a background index; loadCharacterImage loads characterImage from it.
    */
   /**
    * There are 23 consecutive image ids. textSetIndex starts at -1 in the static block,
    * which matches none of them.
    */
   private static final int[] characterImageIds;
   private static int textSetIndex;
   /**
    * Gates every write and the reading of slot 0; when false, saves return false and loads change
    * nothing.
    */
   private static boolean storageEnabled;
   /**
    * 1 when the pause menu was opened during play; copied back to GameScreen.gameState on resume
    * and used to choose the pause menu items.
    */
   private static int pausedEngineState;
   private static int pausedState;
   private static int pausedBufferUsed;
   /**
    * Music track to restart on resume, or -1 for none.
    */
   private static int pausedSoundId;
   /**
    * leftKeyAction and rightKeyAction hold the left and right soft-key codes last passed to
    * setSoftKeys; they let setSoftKeys skip rebuilding labels that have not changed.
    */
   private static int leftKeyAction;
   private static int rightKeyAction;
   /**
    * Set only in displayStyle 0; in the other modes drawSoftKeys draws sprites instead of these
    * labels.
    */
   private static String leftLabel;
   private static String rightLabel;
   /**
    * Best score per stage, indexed through levelIndex; buildSummary prints the first six entries.
    */
   /**
    * Six entries, each saved together with the same index of levelProgress, clueUnseen and
    * modeDemoPlayed.
    */
   private static final int[] bestScores;
   /**
    * Milliseconds of play, accumulated only while state is 50 or 52.
    */
   private static int chapterPlayTime;
   private static int titleItem;
   /**
    * 0 is the pre-level demo prompt, 1 the demo info screen that consumes a play, and any other
    * value the purchase prompt.
    */
   private static int textPageType;
   private static int dialogSlot;
   /**
    * Holds four ints per slot, read at dialogSlot << 2; drawScroll takes the first of them as
    * the height of the fully opened panel.
    */
   /**
    * Four ints per slot starting at dialogSlot * 4: total height, text height, text item id and
    * bar area height.
    */
   /**
    * Four ints per panel starting at dialogSlot << 2; slot 0 holds the panel height and slot 2 is
    * the value passed to scrollToEnd.
    */
   private static int[] layout;
   private static final int[] defaultLayoutA;
   private static final int[] defaultLayoutB;
   private static final int[] altLayoutA;
   private static final int[] altLayoutB;
   private static final int[] pausedMenuState;
   /**
    * Null until the item list first needs them, then set to the default layouts; state 91 resets
    * both.
    */
   private static int[] activeLayout;
   private static int[] activeLayoutB;
   private static ImageSprite[] loadedSprites;
   /**
    * Set to 800 in the static block, and copied at that point as the first element of driftCurve.
    */
   private static short driftLegTime;
   private static int animTime;
   /**
    * Drift offset of the first panel sprite. It moves toward targetX and targetY, and each
    * target comes from randomRange(-8, 8).
    */
   private static int offsetX;
   private static int offsetY;
   private static int curveLegTime;
   /**
    * Curve that drives the drift; its first element is overwritten with driftLegTime each time a
    * new target is picked.
    */
   /**
    * The array holds values, not links to fields, so its first element keeps the 800 it was built
    * with even if driftLegTime changes later.
    */
   private static short[] driftCurve;
   private static int targetX;
   private static int targetY;
   private static int startX;
   private static int startY;
   /**
    * Handles of the script prompt text blocks; set to -1 once released so that bufferUsed is
    * decremented only once per block.
    */
   private static int promptTitleItem;
   private static int promptTextItem;
   private static int firstStatusItem;
   private static int secondStatusItem;
   private static int elapsed;
   private static int elapsedLocked;
   private static int panelHeight;
   private static int maxRowHeight;
   private static int pageTextWidth;
   private static int pageBodyItem;
   private static int gridScroll;
   private static int demoLabelBlink;
   private static boolean itemPanelDirty;
   private static boolean showingItemPanel;
   private static boolean showingProgress;
   /**
    * startBallFrames, targetBallFrames and ballLabelIds all have five entries and are read in parallel.
    * startBallFrames repeats 0 in its first two slots.
    */
   private static final int[] startBallFrames;
   private static final int[] targetBallFrames;
   private static final int[] ballLabelIds;
   private static int spawnCount;
   private static int spawnDelay;
   /**
    * End point of the revealed aim line, interpolated from pointX and pointY.
    */
   private static int aimX;
   private static int aimY;
   private static int aimTime;
   /**
    * Index 1 holds the centre of the start ball and index 2 the centre of the target ball, both
    * relative to the background sprite. Index 0 holds the distance-scaled value that loadLevel
    * stores before interpolating.
    */
   private static short[] pointX;
   private static short[] pointY;
   /**
    * Level-view progress read by paintStoryScreen: 0 shows only the start marker, 1 and above add the aim
    * line, 2 shows animation 0 at the target, and 3 and above show the label and animation 1.
    */
   /**
    * Map animation step: 0 starts, 1 moves along the path, 2 runs effect 0 toward targetLabelItem, and
    * 3 runs effect 1 for 3000 ms before endChapter.
    */
   private static int mapPhase;
   private static int ballRadius;
   private static int targetLabelItem;
   private static int animTimer;
   /**
    * Set in the static block from the screen height: 320 gives scoreBoxHeight 60 and scoreBoxTop 320 - 35
    * - 60 = 225.
    */
   private static final int scoreBoxHeight;
   private static final int scoreBoxTop;
   static boolean fullRedraw;
   private static boolean layersDirty;
   private static boolean needsTextRedraw;
   private static boolean needsFooterRedraw;
   private static boolean needsContentRedraw;
   private static boolean needsBannerRedraw;
   /**
    * Item slot of the footer label; it is -1 until showSelectedAnswer creates the slot.
    */
   private static int footerItem;
   private static boolean mapActive;
   private static boolean mapAnimating;
   private static int score;
   /**
    * Item slot of the character header drawn in the banner.
    */
   private static int headerItem;
   private static int blinkState;
   /**
    * Milliseconds since resetFlags; drives the intro gauge in paintStoryScreen until the timer passes 5000.
    */
   private static int introGaugeTimer;
   private static boolean introGaugeDone;
   private static String cachedTitle;
   private static boolean canScrollLeft;
   private static boolean leftKeyHeld;
   private static boolean canScrollRight;
   private static boolean rightKeyHeld;
   private static int menuIndex;
   private static int roundsPlayed;
   /**
    * Line count of the footer label at width 118; paintStoryScreen uses it to raise the label for 1 or 2
    * lines.
    */
   private static int footerLineCount;
   /**
    * Selects the scroll bar style in drawScrollBarFull: 0 draws the bevelled track and capped
    * slider, any other value draws flat filled rectangles.
    */
   private static int displayStyle;
   private static boolean blackoutShown;
   private static boolean blackScreen;
   private static int transitionTimer;
   private static int bannerProgress;
   private static int bannerTimer;
   /**
    * Curve read by interpolate; a result of 255 or more counts as fully open.
    */
   /**
    * Both colour arrays have four components. They are final, so the reference never changes,
    * though their elements can still be written.
    */
   private static final short[] easeCurve;
   private static final short[] highlightCurve;
   /**
    * Marquee position in fixed point with 10 fractional bits; paintStoryScreen shifts it right by 10 to get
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
   private static int arrowBob;
   private static StringBuffer tickerText;
   private static final int[] itemIds;
   private static final byte[] itemTextSlots;
   private static final boolean[] itemEnabled;
   private static final byte[] itemIcons;
   private static int selectedItem;
   private static int itemCount;
   private static final short[] scrollCurve;
   private static int listRowWidth;
   private static int listRowHeight;
   private static int labelWidth;
   private static int textAnchor;
   private static int labelIndent;
   private static boolean twoColumns;
   private static boolean singleLineValues;
   private static int valueHeight;
   private static int enabledLabelStyle;
   private static int disabledLabelStyle;
   private static int enabledValueStyle;
   private static int disabledValueStyle;
   private static int itemOffset;
   private static int firstVisible;
   private static int visibleItems;
   private static int previousSelection;
   private static boolean listFullRedraw;
   private static boolean listPartialRedraw;
   /**
    * True when loading a saved game rather than starting fresh; savedChapter -1 means continue
    * from the latest save.
    */
   private static boolean resumeFromSave;
   private static int savedChapter;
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
   private static boolean introShown;
   private static boolean modesUnlocked;
   private static StringBuffer messageBuffer;
   private static int gamePhase;
   private static int queuedPhase;
   private static int afterWaitPhase;
   private static int waitTime;
   private static int phaseStartTime;
   /**
    * Requests the full repaint of background and frames. Each branch clears it after painting, so
    * the next frame draws only the parts that change.
    */
   static boolean redrawAll;
   private static final int[] statLabelIds;
   private static final int[] winTextIds;
   private static final int[] lossTextIds;
   /**
    * One flag per level index. showIntroOnce clears it the first time it shows that level's clue
    * text, so the clue is shown once.
    */
   private static final boolean[] clueUnseen;
   /**
    * One progress value per level index: above zero counts as unlocked for isUnlocked, and
    * markUnlocked raises it to at least 3.
    */
   /**
    * Per-state limit for the bonus chain: the closing modes of states 2, 4 and 8 read it at
    * currentGame, and states 3 and 7 read entry 3. onFinalLevel is set once level + 1 reaches the
    * entry.
    */
   private static final byte[] levelProgress;
   private static boolean courseJustUnlocked;
   private static boolean gridJustUnlocked;
   private static boolean wasLocked;
   private static int elapsedGameTime;
   private static int phaseTimer;
   private static int blinkTimer;
   /**
    * When 3, updatePipeLamps starts the lamp animations with the alternative id.
    */
   private static int currentGame;
   /**
    * Remaining time in milliseconds for the current round. Each play frame subtracts
    * GameScreen.elapsedTicks, and reaching zero ends or forces the round. It is also the numerator of the
    * score given to showWin.
    */
   private static int timeRemaining;
   /**
    * Score denominator. The win score is timeRemaining * k / referenceTime + 1, so finishing with
    * exactly referenceTime ms left gives k + 1. It is set at or below the starting budget, so a
    * quick finish can score above k.
    */
   private static int referenceTime;
   private static int gameScore;
   /**
    * Points added by the last result. showLoss leaves them here, so the next enterScreen
    * subtracts them from score again; showWin sets this back to 0, so its points stay.
    */
   private static int roundPoints;
   private static int gameLevel;
   private static boolean onFinalLevel;
   private static boolean chainMode;
   private static GameScreen canvas;
   private static TiledBackground baseLayer;
   private static TiledBackground pieceLayer;
   private static final Random random;
   private static int mapColumns;
   private static int mapRows;
   /**
    * Shared storage: cells 0 to 48 hold the grid at y * 7 + x, bytes from 147 hold one visited
    * bit per column for each row, advancePipe logs piece states from 49, and computeSegment reads
    * waypoint coordinate pairs from the start, with byte 0 also read as the waypoint count.
    */
   /**
    * Holds piece types at pieceTypeOffset + p and the pending branch directions at
    * branchDirOffset + b, which traceBeams fills.
    */
   /**
    * Shared scratch bytes whose layout depends on the game: board layers and compacted piece
    * types, secret digits with guesses and marks, five-byte code rows, the 7x7 pipe board with
    * its free lists and row lock masks, course points, or picture cells followed by clue runs.
    */
   /**
    * Layout depends on the game: slot values from index 10 and marks from 20; guess rows of five
    * bytes from index 5; piece sprite/transform pairs from 49; or clue lists from clueListOffset.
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
   private static int pipeCountdown;
   private static int cellsEntered;
   private static int blocksToPlace;
   /**
    * Number of cells queued by floodFill; findNeighbor searches only that many.
    */
   private static int floodCount;
   private static int pathPieces;
   private static int pipeMoves;
   private static int pipeCursorX;
   private static int pipeCursorY;
   private static boolean pieceSelected;
   /**
    * Cell coordinates; they are drawn at selectedCellX << 4, so one cell is 16 pixels.
    */
   private static int selectedCellX;
   private static int selectedCellY;
   /**
    * isPathComplete stops on a cell equal to blockerType or to blockerType + blockerSpan - 1.
    */
   private static int blockerType;
   private static int coverTile;
   private static int coverTileCount;
   private static int blockerSpan;
   /**
    * Camera position in pixels with 14 fractional bits, eased each frame toward cursorTargetX and
    * digitCursor.
    */
   private static int cursorX;
   private static int cursorY;
   private static int cursorTargetX;
   private static int cursorTargetY;
   private static int flowX;
   private static int flowY;
   /**
    * Direction code: 0 moves left (x - 1), 1 right, 2 up (y - 1), 3 down; nextDirection and
    * segmentHeading use the same codes.
    */
   private static int flowHeading;
   private static int flowProgress;
   private static int filledCount;
   /**
    * Piece state set in advancePipe: 0 for a bend, 1 for a straight, 2 after a type 7 cell, 3
    * after a type 8 cell, which ends the flow.
    */
   private static int flowState;
   private static int flowTransform;
   /**
    * Pixel column of the current piece, 16 per cell plus any per-type offset; flowPixelY holds
    * the matching pixel row.
    */
   private static int flowPixelX;
   private static int flowPixelY;
   private static boolean flowRunning;
   private static boolean flowStopped;
   private static int segmentIndex;
   private static int segmentHeading;
   private static int segmentDirX;
   private static int segmentDirY;
   private static int headingX;
   private static int headingY;
   private static int segmentLength;
   /**
    * Distance covered along the current segment in the units of segmentLength; the surplus carries
    * into the next segment.
    */
   private static int segmentDistance;
   /**
    * Read as viewScrollX << 4 >> 14, so only the low 28 bits count and the value acts as 10
    * fractional bits.
    */
   private static int viewScrollX;
   private static int viewScrollY;
   /**
    * Camera position with 14 fractional bits, so heroX >> 14 is a tile column.
    */
   private static int heroX;
   private static int heroY;
   private static int courseSpeed;
   /**
    * Sideways offset from the path, kept between -3 and 3; it also sets how many points an edge
    * event earns.
    */
   private static int leanOffset;
   /**
    * Edge side seen in the previous frame: 0 left set, 1 right set, -1 neither.
    */
   private static int lastEdgeSide;
   private static boolean crashed;
   private static int gateCount;
   /**
    * 0 for none; 1 or 2 records which side lean was on when the camera drifted more than one tile
    * from the path.
    */
   private static int driftSide;
   private static int hintTransform;
   private static final int[] courseMapIds;
   private static final int[] levelSpeeds;
   /**
    * Course numbers in groups of three per level, shuffled by shuffleIndices and read at level *
    * 3 + coursePick.
    */
   private static final int[] courseOrder;
   private static int coursePick;
   private static String timerLabel;
   private static final int[] colorValues;
   private static int colorCount;
   private static int guessRow;
   private static int pegIndex;
   private static int selectedColor;
   /**
    * Fixed point, 14 fractional bits, added to the y of the lowest guess row so that rows scroll.
    */
   private static int rowScroll;
   /**
    * Always set to scrollRows * 245760 together with scrollRows in clampScroll.
    */
   private static int rowScrollTarget;
   private static int scrollRows;
   private static boolean footerDirty;
   private static boolean roundWon;
   /**
    * Filled with four texts when the code breaker loads its assets.
    */
   private static final String[] statusTexts;
   /**
    * levelTimeLimits, boardPressLimits and boardResourceIds are indexed by boardIndex in the rotation game: the
    * time budget, the fire-press limit for the bonus flag, and the level resource to open.
    */
   /**
    * levelTimeLimits, boardPressLimits, boardResourceIds and boardOrder each have 15 entries and
    * are indexed by the same level number.
    */
   private static final int[] levelTimeLimits;
   private static final int[] boardPressLimits;
   private static final int[] boardResourceIds;
   private static int pieceTypeOffset;
   /**
    * The static block sets this to the literal 100 + 60 = 160, not from pieceTypeOffset, so changing
    * pieceTypeOffset later does not change the maximum.
    */
   private static final int branchDirOffset;
   private static int pieceCount;
   private static int rotatableCount;
   private static int targetCount;
   private static int segmentCount;
   private static int cursorPiece;
   private static int cursorPieceX;
   private static int cursorPieceY;
   private static int pressCount;
   /**
    * Board numbers in groups of five per level. boardPick walks down a group, and a negative
    * boardPick reshuffles the groups before the next board is built.
    */
   private static final int[] boardOrder;
   private static int boardPick;
   private static int pressLimit;
   private static int boardIndex;
   private static int digitCount;
   private static int attemptsLeft;
   private static int attemptLimit;
   private static int digitCursor;
   private static boolean feedbackShown;
   /**
    * Time budget per picture variant, also used as that variant's score denominator.
    */
   /**
    * stageTimeLimits, variantOrder and parRounds each have nine entries, one per stage
    * index.
    */
   private static final int[] stageTimeLimits;
   private static int clueListOffset;
   private static int pictureCellCount;
   private static int pickCount;
   private static int foundCount;
   private static int pickColumn;
   private static int pickRow;
   private static int cursorDrawX;
   private static int cursorDrawY;
   private static int rowClueWidth;
   private static int columnClueHeight;
   private static int cellsToReveal;
   /**
    * Picture variants in groups of three per level for bonus mode, read at level * 3 +
    * variantPick.
    */
   private static final int[] variantOrder;
   private static int variantPick;
   private static int pictureVariant;
   private static int missStreak;
   private static boolean textShown;
   private static boolean stageCleared;
   private static boolean offerRetry;
   private static int bannerTime;
   private static int bannerWaitTime;
   /**
    * False while the banner opens and waits; true while it closes again. isLevelBannerDone and
    * drawLevelBanner both branch on it.
    */
   private static boolean bannerClosing;
   private static StringBuffer bannerText;
   private static StringBuffer entryBuffer;
   /**
    * Scratch line that readLine fills before buildLines unescapes it into a slot.
    */
   private static StringBuffer rawLineBuffer;
   /**
    * Thirty decoded line slots; for the first loadedLineCount slots, slot i holds the text whose id is
    * lineIds[i].
    */
   private static StringBuffer[] lineBuffers;
   private static int[] lineIds;
   private static int loadedLineCount;
   /**
    * Text ids waiting for the next buildLines; unused entries are -1 and pendingLineCount is the next
    * free index.
    */
   private static int[] pendingLineIds;
   private static int pendingLineCount;
   private static StringBuffer scratchBuffer;
   /**
    * Start of each text line, measured from the start of the chapter text block; the index is the
    * text id.
    */
   private static int[] textOffsets;
   private static int optionSlots;
   private static int enterEffectSlots;
   private static int exitEffectSlots;
   private static int optionEffectSlots;
   /**
    * Six ints per key: 0 a short read from data, 1 the value restored on reset, 2 the committed
    * value, 3 the working value that effects change, 5 the last operator applied.
    */
   /**
    * Six ints per item; saveProgress stores only offsets 2 and 1 of each.
    */
   private static int[] keyValues;
   private static String[] keyNames;
   /**
    * Number of keys in keyValues and keyNames.
    */
   private static int keyCount;
   /**
    * Computed once in the static block while all list sizes are still 0, so recordSize starts at
    * 6. Changing a list size later does not recompute it.
    */
   private static int recordSize;
   private static int enterEffectOffset;
   private static int exitEffectOffset;
   private static int optionOffset;
   /**
    * Records of optionSlots shorts each: 1 to 3 are text ids, 4 a flag, and 5 a text id used
    * only when 4 is not -1; then come enter-effect ids, exit-effect ids and option entry ids, all
    * padded with -1.
    */
   private static short[] recordData;
   private static int entryStride;
   /**
    * Option entries of entryStride shorts each: 0 the target record, 1 the text id, 2
    * zero when the entry needs no check, then effect ids padded with -1.
    */
   private static short[] entryData;
   /**
    * Effects of nine ints each: 0 target key, 1 value or source, 2 upper bound for random, 3
    * mode, 5 operator, 6 limit, 7 condition, 8 the value given to failTextId on failure.
    */
   private static int[] effectData;
   /**
    * True once a record offers no available option; isFinalChapter reads it.
    */
   private static boolean chapterOver;
   private static boolean restartPending;
   /**
    * chapterTableIds and chapterTextIds are parallel eight-entry tables, and chapterCount is taken from
    * chapterTableIds.length, so it is 8.
    */
   private static final int[] chapterTableIds;
   private static final int[] chapterTextIds;
   private static final int chapterCount;
   private static final int[] parRounds;
   /**
    * Committed key values captured by saveCarriedKeys, matched by name to the next chapter's keys
    * that still hold -5.
    */
   private static int[] carriedKeyValues;
   private static String[] carriedKeyNames;
   private static int carriedKeyCount;
   private static int currentRecord;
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
   private static int[] enterEffects;
   private static int[] exitEffects;
   private static int menuCount;
   /**
    * Field 8 of the last effect whose condition failed; applyRecord resets it to -1 after
    * filtering.
    */
   private static int failTextId;
   private static Random rangeRandom;
   /**
    * The name is the literal "10", set in the static block.
    */
   private static String recordStoreName;
   /**
    * Buffer for the one-byte save slot; its first byte is the value readPlaysLeft returns.
    */
   private static byte[] singleByte;

   static {
      new StringBuffer();
      // The static block runs after the field initializers above it, so values it sets replace any
      // earlier defaults for the same fields.
      captionBuffer = new StringBuffer();
      pendingFlag = false;
      gameState = 0;
      queuedState = 0;
      nextState = -1;
      returnState = -1;
      forceRedraw = true;
      softKeysDirty = true;
      forceAnimEnd = false;
      mainMenuScroll = new int[4];
      modeMenuScroll = new int[4];
      pauseMenuScroll = new int[4];
      optionsMenuScroll = new int[4];
      animClock = 0;
      bufferUsed = 0;
      itemTexts = new StringBuffer[31];
      dirtyRegions = new boolean[31];
      itemRevealed = new boolean[31];
      itemMetrics = new int[589];
      demoMode = false;
      cheatsEnabled = false;
      // Seven connection flags, all false at start.
      modeDemoPlayed = new boolean[]{false, false, false, false, false, false, false};
      demoGameLimit = 1;
      itemLineText = new StringBuffer();
      lines = new StringBuffer[10];
      lineTypes = new int[10];
      lineCount = 0;
      nextScriptLine = 0;
      characterImage = null;
      characterImageIds = new int[]{25600, 25601, 25602, 25603, 25604, 25605, 25606, 25607, 25608, 25609, 25610, 25611, 25612,
            25613, 25614, 25615, 25616, 25617, 25618, 25619, 25620, 25621, 25622};
      textSetIndex = -1;
      storageEnabled = true;
      leftKeyAction = -1;
      rightKeyAction = -1;
      leftLabel = null;
      rightLabel = null;
      bestScores = new int[6];
      chapterPlayTime = 0;
      textPageType = 0;
      dialogSlot = 0;
      layout = new int[8];
      defaultLayoutA = new int[15];
      defaultLayoutB = new int[15];
      altLayoutA = new int[15];
      altLayoutB = new int[15];
      pausedMenuState = new int[15];
      activeLayout = null;
      activeLayoutB = null;
      loadedSprites = null;
      driftLegTime = 800;
      animTime = 0;
      offsetX = 0;
      offsetY = 0;
      curveLegTime = 0;
      // The first element takes driftLegTime (800), already set two lines up; the array would get
      // 0 if the order of these lines were swapped.
      driftCurve = new short[]{driftLegTime, 0, 255};
      targetX = 0;
      targetY = 0;
      startX = 0;
      startY = 0;
      promptTitleItem = -1;
      promptTextItem = -1;
      firstStatusItem = -1;
      secondStatusItem = -1;
      demoLabelBlink = 0;
      showingItemPanel = false;
      showingProgress = false;
      startBallFrames = new int[]{0, 0, 1, 2, 3};
      targetBallFrames = new int[]{0, 1, 2, 3, 4};
      ballLabelIds = new int[]{160, 161, 162, 163, 164};
      spawnCount = 0;
      spawnDelay = 0;
      aimX = 0;
      aimY = 0;
      pointX = new short[3];
      pointY = new short[3];
      mapPhase = -1;
      animTimer = 0;
      // Scales the height by 192/1024. For 320 this is 61440 >> 10 = 60.
      scoreBoxHeight = GameScreen.screenHeight * 192 >> 10;
      // Must follow the line above, because it reads scoreBoxHeight. For 320 the result is 225.
      scoreBoxTop = GameScreen.screenHeight - 35 - scoreBoxHeight;
      fullRedraw = false;
      layersDirty = true;
      needsTextRedraw = true;
      needsFooterRedraw = true;
      needsContentRedraw = true;
      needsBannerRedraw = false;
      footerItem = -1;
      mapActive = false;
      mapAnimating = false;
      score = 0;
      headerItem = 30;
      blinkState = 0;
      introGaugeTimer = 0;
      introGaugeDone = false;
      cachedTitle = null;
      canScrollLeft = true;
      leftKeyHeld = true;
      canScrollRight = true;
      rightKeyHeld = true;
      menuIndex = 0;
      roundsPlayed = 0;
      footerLineCount = 0;
      displayStyle = 2;
      blackoutShown = false;
      blackScreen = false;
      bannerProgress = 0;
      bannerTimer = 0;
      easeCurve = new short[]{150, 0, 220, 255};
      highlightCurve = new short[]{80, 40, 281, 255};
      tickerOffset = 0;
      tickerWidth = 0;
      tickerX = 0;
      tickerY = 0;
      tickerPause = 0;
      arrowBob = 0;
      tickerText = new StringBuffer();
      itemIds = new int[20];
      itemTextSlots = new byte[40];
      itemEnabled = new boolean[20];
      itemIcons = new byte[20];
      selectedItem = -1;
      itemCount = 0;
      scrollCurve = new short[]{100, 0, 0, 0};
      itemOffset = 0;
      firstVisible = 0;
      visibleItems = 0;
      previousSelection = 0;
      resumeFromSave = false;
      savedChapter = -1;
      bufferSizes = new int[]{80, 512};
      recordOffset = 0;
      introShown = false;
      modesUnlocked = false;
      messageBuffer = new StringBuffer(64);
      gamePhase = 0;
      statLabelIds = new int[]{57, 65, 48, 69, 53, 61, 57, 69, 161, 57};
      winTextIds = new int[]{109, 103, 96, 99, 105, 107, 109, 101, 167, 109};
      lossTextIds = new int[]{110, 177, 97, 100, 106, 108, 110, 102, 165, 110};
      clueUnseen = new boolean[]{true, true, true, true, true, true};
      levelProgress = new byte[10];
      courseJustUnlocked = false;
      gridJustUnlocked = false;
      currentGame = 5;
      chainMode = false;
      random = new Random();
      mapData = new byte[512];
      pathBuffer = new int[260];
      pipeCountdown = 0;
      cellsEntered = 0;
      blocksToPlace = 0;
      courseMapIds = new int[]{14343, 14344, 14345, 14346, 14347, 14348, 14349, 14350, 14351};
      levelSpeeds = new int[]{100, 115, 130};
      courseOrder = new int[9];
      coursePick = -1;
      timerLabel = null;
      colorValues = new int[]{14835522, 5011444, 11956148, 16112319, 13872706, 785293};
      statusTexts = new String[4];
      levelTimeLimits = new int[]{30000, 30000, 20000, 30000, 30000, 50000, 40000, 40000, 40000, 40000, 60000, 50000, 60000,
            60000, 60000};
      boardPressLimits = new int[]{14, 17, 14, 9, 14, 32, 16, 18, 25, 16, 18, 24, 29, 6, 24};
      boardResourceIds = new int[]{19457, 19458, 19459, 19466, 19467, 19460, 19461, 19462, 19468, 19469, 19463, 19464, 19465,
            19470, 19471};
      pieceTypeOffset = 100;
      // Fixed at 160 here, independent of pieceTypeOffset, which is set to 100 just above.
      branchDirOffset = 100 + 60;
      boardOrder = new int[15];
      boardPick = -1;
      stageTimeLimits = new int[]{120000, 120000, 120000, 160000, 160000, 160000, 240000, 240000, 240000};
      variantOrder = new int[9];
      variantPick = -1;
      textShown = false;
      entryBuffer = new StringBuffer();
      rawLineBuffer = new StringBuffer();
      lineBuffers = new StringBuffer[30];
      lineIds = new int[30];
      loadedLineCount = 0;
      pendingLineIds = new int[30];
      pendingLineCount = 0;
      scratchBuffer = new StringBuffer();
      optionSlots = 0;
      enterEffectSlots = 0;
      exitEffectSlots = 0;
      optionEffectSlots = 0;
      // With every list size still 0, this gives 6: the fixed 6 plus three zero-length lists.
      recordSize = 6 + enterEffectSlots + exitEffectSlots + optionSlots;
      enterEffectOffset = 6;
      // The inner assignment sets exitEffectOffset to 6 + enterEffectSlots first, then optionOffset adds
      // exitEffectSlots to it. With the sizes at 0, both are 6.
      optionOffset = (exitEffectOffset = 6 + enterEffectSlots) + exitEffectSlots;
      // With optionEffectSlots 0, each entry takes 3 slots.
      entryStride = 3 + optionEffectSlots;
      chapterTableIds = new int[]{4096, 4097, 4098, 4099, 4100, 4101, 4102, 4103};
      chapterTextIds = new int[]{5120, 6144, 7168, 8192, 9216, 10240, 11264, 12288};
      // Derived from the id table, so adding a track id raises the count on its own. chapterTextIds
      // still needs an entry at the same index.
      chapterCount = chapterTableIds.length;
      parRounds = new int[]{15, 15, 45, 12, 50, 25, 40, 42, 5};
      currentRecord = -1;
      currentChapter = -1;
      summaryBuffer = new StringBuffer();
      detailBuffer = new StringBuffer();
      noteBuffer = new StringBuffer();
      menuLabels = new StringBuffer[10];
      menuCount = 0;
      failTextId = -1;
      rangeRandom = new Random();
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
             loadDefaultTexts();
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
    * bank 1. Indexes 14 and 21 always use prefix 159 and title 156. When displayStyle is 0, indexes 5
    * and 6 use prefix 159 and title 157. Every other index uses prefix 158 and
    * titleTextIds[index], so it must be 0 to 21. The prefix is left out whenever currentBackground is
    * 14. Example: index 3, displayStyle 2, currentBackground 0 gives text 158 followed by text 138.
    */
   private static StringBuffer buildTitle(int index) {
      // Clearing first stops the new title from being appended to the one left from the last call.
      titleBuffer.setLength(0);
      if(index != 14 && index != 21) {
         if(displayStyle == 0 && (index == 5 || index == 6)) {
            // On screen 14 only the title text itself is written, with no prefix.
            if(currentBackground != 14) {
               titleBuffer.append(getText(1, 159));
            }
            titleBuffer.append(getText(1, 157));
         } else {
            if(currentBackground != 14) {
               titleBuffer.append(getText(1, 158));
            }
            titleBuffer.append(getText(1, titleTextIds[index]));
         }
      } else {
         if(currentBackground != 14) {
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

   private static void drawSingleLineItem(int textItemIndex, Graphics graphics, int x, int y, int anchor) {
      // Forwards with -1 as the last argument, so callers that need no value there can use this
      // shorter form.
      drawItemClipped(textItemIndex, graphics, x, y, anchor, -1);
   }

    /*
     * Draws wrapped text items that appear one character at a time, line by line, with a random letter
     * trailing the visible text. It also draws scroll bars, and scrolls text that overflows its box
     * sideways or up and down as a marquee. Items are added in order through addTextBlockWrapped and
     * setupItem, which wrap the text and fill the item's metrics. Each frame, updateItem advances the
     * reveal from GameScreen.elapsedTicks and a drawItem method paints what changed. All state is static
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
    if (itemMetrics[metricsBase + 17] < itemMetrics[metricsBase + 5]) {
      // Bit 0 of alignment centres the box on x, so the clip starts half the box width to the
      // left.
      if ((alignment & 1) != 0) {
        x -= itemMetrics[metricsBase + 17] >> 1;
      }

      graphics.clipRect(x, y + 4, itemMetrics[metricsBase + 17], GameScreen.instance.getLineHeight());
      if (itemRevealed[cellIndex]) {
        // Slot 15 is a pause timer: the offset only moves once it passes 1000, and it is zeroed at
        // each end, so the text rests at both ends.
        itemMetrics[metricsBase + 15] += GameScreen.elapsedTicks;
        if (itemMetrics[metricsBase + 15] > 1000) {
          if (itemMetrics[metricsBase + 14] > 0) {
            // Slot 13 is a 16.16 fixed-point offset; adding elapsedTicks<<10 moves elapsedTicks/64 pixels,
            // so elapsedTicks 32 moves half a pixel.
            itemMetrics[metricsBase + 13] += GameScreen.elapsedTicks << 10;
          } else {
            itemMetrics[metricsBase + 13] -= GameScreen.elapsedTicks << 10;
          }

          // The direction reverses at either end. Below 0 the offset clamps to 0 and direction
          // becomes +1; past the overflow it clamps and direction becomes -1. A 160 px line in a
          // 100 px box gives a maximum of 60<<16.
          if (itemMetrics[metricsBase + 13] < 0) {
            itemMetrics[metricsBase + 14] = 1;
            itemMetrics[metricsBase + 13] = 0;
            itemMetrics[metricsBase + 15] = 0;
          } else {
            int maxVal = itemMetrics[metricsBase + 5] - itemMetrics[metricsBase + 17] << 16;
            if (itemMetrics[metricsBase + 13] > maxVal) {
              itemMetrics[metricsBase + 14] = -1;
              itemMetrics[metricsBase + 13] = maxVal;
              itemMetrics[metricsBase + 15] = 0;
            }
          }
        }

        ImageSprite[] oldGlyphs = GameScreen.instance.getGlyphs();
        if (slot == -1) {
          GameScreen.instance.setGlyphs(GameScreen.fontSlots[itemMetrics[metricsBase + 16]]);
        } else {
          GameScreen.instance.setGlyphs(GameScreen.fontSlots[slot]);
        }

        // The offset is brought back to whole pixels with >>16 and subtracted, so the text moves
        // left; alignment 4 draws from the clipped left edge.
        drawMultiline(graphics, itemTexts[cellIndex], x - (itemMetrics[metricsBase + 13] >> 16), y, 4);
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
    GameScreen.instance.setGlyphs(GameScreen.fontSlots[itemMetrics[baseOffset + 16]]);
    if (itemRevealed[itemIndex]) {
      // When slot 18 is 0, it takes the window size, the window is widened to the total line count
      // and scrollToEnd reveals everything. syncItemLength later copies slot 18 back into slot 9.
      if (itemMetrics[baseOffset + 18] == 0) {
        itemMetrics[baseOffset + 18] = itemMetrics[baseOffset + 9];
        itemMetrics[baseOffset + 9] = itemMetrics[baseOffset + 11];
        scrollToEnd(itemIndex);
      }

      int savedX = graphics.getClipX();
      int savedY = graphics.getClipY();
      int savedWidth = graphics.getClipWidth();
      int savedHeight = graphics.getClipHeight();
      if (itemMetrics[baseOffset + 15] > 1000) {
        if (itemMetrics[baseOffset + 14] > 0) {
          itemMetrics[baseOffset + 13] += GameScreen.elapsedTicks << 10;
        } else {
          itemMetrics[baseOffset + 13] -= GameScreen.elapsedTicks << 10;
        }

        if (itemMetrics[baseOffset + 13] < 0) {
          itemMetrics[baseOffset + 14] = 1;
          itemMetrics[baseOffset + 13] = 0;
          itemMetrics[baseOffset + 15] = 0;
        } else {
          // The limit is the overflow in pixels: 5 total lines, 2 shown and 12 px lines give
          // (5-2)*12 = 36 px, stored as 36<<16.
          int maxOffset = (itemMetrics[baseOffset + 11] - itemMetrics[baseOffset + 18]) * GameScreen.instance.getLineHeight() << 16;
          if (itemMetrics[baseOffset + 13] > maxOffset) {
            itemMetrics[baseOffset + 14] = -1;
            itemMetrics[baseOffset + 13] = maxOffset;
            itemMetrics[baseOffset + 15] = 0;
          }
        }
      }

      // Clip to slot 18 lines plus 4 pixels across the full 176-pixel width, then draw the text
      // shifted up by the whole-pixel offset.
      graphics.clipRect(0, y, 176, itemMetrics[baseOffset + 18] * GameScreen.instance.getLineHeight() + 4);
      drawMultiline(graphics, itemTexts[itemIndex], x, y - (itemMetrics[baseOffset + 13] >> 16), alignment);
      // The pause timer grows after drawing, so the frame after a reversal draws at the clamped
      // end.
      itemMetrics[baseOffset + 15] += GameScreen.elapsedTicks;
      graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    } else {
      drawItemWithFlag(itemIndex, graphics, x, y, alignment, dirty, slot);
    }

    // While the text has more lines than the window shows, the item stays dirty so the scroll
    // keeps repainting.
    if (itemMetrics[baseOffset + 18] < itemMetrics[baseOffset + 11]) {
      dirtyRegions[itemIndex] = true;
    }

    GameScreen.instance.setGlyphs(glyphs);
  }

  /**
   * Resets all 30 item records; bufferUsed is left as it is.
   */
  private static void resetAllItems() {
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
    itemRevealed[itemIndex] = false;

    for(int i = 0; i < 19; ++i) {
      itemMetrics[baseIndex + i] = 0;
    }

    itemTexts[itemIndex].setLength(0);
  }

  /**
   * Restarts an item's reveal from its first line. It keeps the speed, window and total line
   * counts, glyph slot, box width and slot 18. Scroll position, progress and marquee state go back
   * to 0, with direction +1.
   */
  private static void restartItem(int itemIndex) {
    int baseOffset = itemIndex * 19;
    // Must run before the loop: if drawItemLayout widened slot 9 on a locked item, this puts the
    // saved window size back before the reveal restarts.
    syncItemLength(itemIndex);

    int i;
    for(i = 0; i < 19; ++i) {
      if (i != 11 && i != 9 && i != 6 && i != 16 && i != 17 && i != 18) {
        itemMetrics[baseOffset + i] = 0;
      }
    }

    itemMetrics[baseOffset + 14] = 1;
    itemRevealed[itemIndex] = false;
    measureVisibleLine(itemIndex);
  }

  /**
   * Undoes drawItemLayout's swap: for a locked item with a saved window size in slot 18, slot 9
   * gets that size back.
   */
  private static void syncItemLength(int itemIndex) {
    int baseOffset = itemIndex * 19;
    if (itemMetrics[baseOffset + 18] != 0 && itemRevealed[itemIndex]) {
      itemMetrics[baseOffset + 9] = itemMetrics[baseOffset + 18];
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
    return addTextBlockAtSpeed(text, width, height, fontSlot, 15);
  }

  private static int addTextBlockAtSpeed(StringBuffer text, int width, int height, int fontSlot, int speed) {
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
    GameScreen.instance.setGlyphs(GameScreen.fontSlots[slot]);
    int lineCount = height / GameScreen.instance.getLineHeight();
    // resetItem must come first: it zeroes all metrics and empties the text before the new text is
    // copied in.
    resetItem(itemIndex);
    copyBuffer(itemTexts[itemIndex], text);
    if (singleLine) {
      itemMetrics[baseIndex + 14] = 1;
      itemMetrics[baseIndex + 13] = 0;
      itemMetrics[baseIndex + 15] = 0;
      itemMetrics[baseIndex + 11] = 1;
      GameScreen.instance.getLineHeight();
      lineCount = 1;
    } else {
      itemMetrics[baseIndex + 11] = GameScreen.wrapText(itemTexts[itemIndex], width);
    }

    if (lineCount > itemMetrics[baseIndex + 11]) {
      lineCount = itemMetrics[baseIndex + 11];
    }

    itemMetrics[baseIndex + 9] = lineCount;
    itemMetrics[baseIndex + 6] = speed;
    itemMetrics[baseIndex + 14] = 1;
    itemMetrics[baseIndex + 16] = slot;
    // The box is 4 pixels wider than the wrap width.
    itemMetrics[baseIndex + 17] = width + 4;
    itemMetrics[baseIndex + 18] = lineCount;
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
    GameScreen.instance.setGlyphs(GameScreen.fontSlots[itemMetrics[baseIndex + 16]]);
    int visibleLines = itemMetrics[baseIndex + 18];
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
    GameScreen.instance.setGlyphs(GameScreen.fontSlots[itemMetrics[baseIndex + 16]]);
    itemMetrics[baseIndex + 3] = 0;
    int lineNumber = 0;
    itemMetrics[baseIndex + 12] = 0;
    int firstVisibleChar = -1;
    itemMetrics[baseIndex + 5] = 0;

    for(int i = 0; i < itemTexts[itemIndex].length(); ++i) {
      // Characters count only while on the wanted line; the first one seen there gives the start
      // index.
      if (lineNumber == itemMetrics[baseIndex + 4]) {
        if (firstVisibleChar == -1) {
          firstVisibleChar = i;
          itemMetrics[baseIndex + 12] = firstVisibleChar;
        }

        ++itemMetrics[baseIndex + 3];
        if (itemTexts[itemIndex].charAt(i) != '\n') {
          itemMetrics[baseIndex + 5] += GameScreen.instance.measureChar(itemTexts[itemIndex].charAt(i));
        }
      }

      if (itemTexts[itemIndex].charAt(i) == '\n') {
        ++lineNumber;
      }

      // Stop after the wanted line's newline; if the text has fewer lines, all three slots stay 0.
      if (lineNumber > itemMetrics[baseIndex + 4]) {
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
    if (!itemRevealed[cellIndex]) {
      int baseOffset = cellIndex * 19;
      ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
      GameScreen.instance.setGlyphs(GameScreen.fontSlots[itemMetrics[baseOffset + 16]]);
      // A line is done only when all its characters are due and drawItemText has drawn them, so
      // slot 1 has caught up with slot 2.
      if (itemMetrics[baseOffset + 2] >= itemMetrics[baseOffset + 3] && itemMetrics[baseOffset + 1] == itemMetrics[baseOffset + 2]) {
        if (itemMetrics[baseOffset + 4] >= itemMetrics[baseOffset + 10] + itemMetrics[baseOffset + 9] - 1) {
          itemRevealed[cellIndex] = true;
          GameScreen.instance.setGlyphs(savedGlyphs);
          return;
        }

        ++itemMetrics[baseOffset + 4];
        measureVisibleLine(cellIndex);
        itemMetrics[baseOffset] = 0;
        itemMetrics[baseOffset + 2] = 0;
        itemMetrics[baseOffset + 1] = 0;
        itemMetrics[baseOffset + 7] = 0;
      }

      // Texts under 4 characters are shown in full at once.
      if (itemTexts[cellIndex].length() < 4) {
        itemMetrics[baseOffset + 2] = itemTexts[cellIndex].length();
        GameScreen.instance.setGlyphs(savedGlyphs);
      } else {
        int targetVisibleChars = itemMetrics[baseOffset] / itemMetrics[baseOffset + 6];
        itemMetrics[baseOffset + 2] = targetVisibleChars;
        if (itemMetrics[baseOffset + 2] >= itemMetrics[baseOffset + 3]) {
          itemMetrics[baseOffset + 2] = itemMetrics[baseOffset + 3];
        }

        // Ticks are added after the target is computed, so the first call for a new line reveals
        // nothing.
        itemMetrics[baseOffset] += GameScreen.elapsedTicks;
        GameScreen.instance.setGlyphs(savedGlyphs);
      }
    }
  }

  /**
   * Returns the horizontal space the scroll bar takes, or 0 when all lines fit in the window.
   */
  private static int getScrollbarSpace(int cellIndex) {
    int baseIndex = cellIndex * 19;
    return itemMetrics[baseIndex + 11] != itemMetrics[baseIndex + 9] ? getScrollbarWidth() : 0;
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
  private static void drawItemScrollbar(int cellIndex, Graphics graphics, int x, int y, int height) {
    int baseIndex = cellIndex * 19;
    drawScrollBar(graphics, x, y, height, itemMetrics[baseIndex + 11], itemMetrics[baseIndex + 9], itemMetrics[baseIndex + 10]);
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
      if (!scrollUpHeld) {
        drawSprite(graphics, glyphs[0], barX, y, 0, 16);
      } else {
        drawSprite(graphics, glyphs[1], barX, y, 0, 16);
      }

      if (!scrollDownHeld) {
        drawSprite(graphics, glyphs[0], barX, y + height, 1, 32);
      } else {
        drawSprite(graphics, glyphs[1], barX, y + height, 1, 32);
      }

      if (displayStyle == 0) {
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
  private static void redrawItem(int cellIndex, Graphics graphics, int x, int y, int alignment, boolean flag) {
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

    if (!itemRevealed[cellIndex] || dirtyRegions[cellIndex]) {
      ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
      int savedX = graphics.getClipX();
      int savedY = graphics.getClipY();
      int savedWidth = graphics.getClipWidth();
      int savedHeight = graphics.getClipHeight();
      int baseIndex = cellIndex * 19;
      int slotId = slot;
      if (slot < 0) {
        slotId = itemMetrics[baseIndex + 16];
      }

      GameScreen.instance.setGlyphs(GameScreen.fontSlots[slotId]);
      int lineHeight = GameScreen.instance.getLineHeight();
      // Window height in pixels: visible lines times line height, plus 3.
      int clipHeight = itemMetrics[baseIndex + 9] * lineHeight + 4 - 1;
      int clipLeft = x;
      // For centred items the clip starts half the box width left of x. If the current line is
      // wider than the box, drawing switches to left alignment (4) from that edge.
      if ((alignment & 1) != 0) {
        clipLeft = x - (itemMetrics[baseIndex + 17] >> 1);
        if (itemMetrics[baseIndex + 17] < itemMetrics[baseIndex + 5]) {
          x = clipLeft;
          alignment = 4;
        }
      }

      graphics.clipRect(clipLeft, y, itemMetrics[baseIndex + 17], clipHeight);
      itemLineText.setLength(0);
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
            x -= itemMetrics[baseIndex + 5] >> 1;
          }

          drawMultiline(graphics, text, x, y - itemMetrics[baseIndex + 10] * lineHeight, 0);
        }
      } else {
        int innerX = graphics.getClipX();
        int innerY = graphics.getClipY();
        int innerWidth = graphics.getClipWidth();
        int innerHeight = graphics.getClipHeight();
        // Once scrolled, narrow the clip to exactly the window rows, starting 3 pixels below y.
        if (itemMetrics[baseIndex + 10] > 0) {
          graphics.clipRect(0, y + 4 - 1, 176, itemMetrics[baseIndex + 9] * lineHeight);
        }

        // Walk up to the characters of the current line already drawn; each newline ends a line.
        int lastVisibleChar = itemMetrics[baseIndex + 12] + itemMetrics[baseIndex + 1];

        for(int i = 0; i < lastVisibleChar; ++i) {
          char currentChar = text.charAt(i);
          itemLineText.append(currentChar);
          if (currentChar == '\n') {
            int lineShiftLeft = 0;
            if (alignment == 1) {
              lineShiftLeft = lineWidth >> 1;
            }

            int yPos;
            // A finished line is painted only if its scrolled position lies inside the window and
            // either the item is dirty or it is the line just before the reveal line, so clean
            // frames repaint only that one.
            if ((yPos = y - itemMetrics[baseIndex + 10] * lineHeight) >= alignY && yPos + lineHeight <= alignY + clipHeight && (dirtyRegions[cellIndex] || lineCount >= itemMetrics[baseIndex + 4] - 1)) {
              drawMultiline(graphics, itemLineText, alignX - lineShiftLeft, yPos, 0);
            }

            y += lineHeight;
            lineWidth = 0;
            ++lineCount;
            itemLineText.setLength(0);
          } else {
            lineWidth += GameScreen.instance.measureChar(currentChar);
          }
        }

        // After the loop the buffer holds the drawn part of the current line; it is repainted when
        // the walk ended on that line.
        if (lineCount == itemMetrics[baseIndex + 4] && itemLineText.length() != 0) {
          if (alignment == 1) {
            x -= itemMetrics[baseIndex + 5] >> 1;
          }

          drawMultiline(graphics, itemLineText, x, y - itemMetrics[baseIndex + 10] * lineHeight, 0);
        }

        itemLineText.setLength(0);
        graphics.setClip(innerX, innerY, innerWidth, innerHeight);
      }

      // New characters start at the line's left edge, or half the line width left of x when
      // centred, plus the pen offset in slot 7.
      int drawX = alignX;
      if (alignment == 1) {
        drawX = alignX - (itemMetrics[baseIndex + 5] >> 1);
      }


      int charOffset;
      // Append the characters that are due (slot 2) but not yet drawn (slot 1), advancing slot 1
      // so updateItem can tell when the line is finished.
      for(charOffset = itemMetrics[baseIndex + 1]; charOffset < itemMetrics[baseIndex + 2]; ++charOffset) {
        ++itemMetrics[baseIndex + 1];
        itemLineText.append(text.charAt(itemMetrics[baseIndex + 12] + charOffset));
      }

      // The width is taken before any random letter is added, so the pen advances only by real
      // characters.
      int revealedWidth = GameScreen.instance.measureText(itemLineText);
      // while the line is still being revealed, a random letter trails the visible text
      if (itemLineText.length() > 0 && charOffset < itemMetrics[baseIndex + 3] - 1 && itemLineText.charAt(itemLineText.length() - 1) != '\n' && itemLineText.charAt(itemLineText.length() - 1) != '.') {
        // The trailing letter comes from the uppercase range when the glyph slot allows it,
        // otherwise from the lowercase range.
        if (GameScreen.isAllowedId(slotId)) {
          itemLineText.append((char)randomRange(65, 90));
        } else {
          itemLineText.append((char)randomRange(97, 122));
        }
      }

      // The row is the reveal line minus the scroll position, counted in line heights below the
      // item top.
      drawMultiline(graphics, itemLineText, drawX + itemMetrics[baseIndex + 7], alignY + (itemMetrics[baseIndex + 4] - itemMetrics[baseIndex + 10]) * GameScreen.instance.getLineHeight(), 0);
      itemMetrics[baseIndex + 7] += revealedWidth;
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

    return !itemRevealed[cellIndex] || dirtyRegions[cellIndex];
  }

  /**
   * Narrows the clip to the item's box. When the item is clean, it narrows further to the reveal
   * row, two line heights plus 4 tall, which is all an incremental draw paints.
   */
  private static void clipToItem(Graphics graphics, int cellIndex, int x, int y, int alignment) {
    int baseIndex = cellIndex * 19;
    int width = itemMetrics[baseIndex + 17];
    int slot = itemMetrics[baseIndex + 16];
    ImageSprite[] savedGlyphs = GameScreen.instance.getGlyphs();
    GameScreen.instance.setGlyphs(GameScreen.fontSlots[slot]);
    int lineHeight = GameScreen.instance.getLineHeight();
    int clipHeight = itemMetrics[baseIndex + 9] * lineHeight + 4 - 1;
    if ((alignment & 1) != 0) {
      x -= itemMetrics[baseIndex + 17] >> 1;
    }

    graphics.clipRect(x, y, width, clipHeight);
    if (!dirtyRegions[cellIndex]) {
      graphics.clipRect(x, y + (itemMetrics[baseIndex + 4] - itemMetrics[baseIndex + 10]) * lineHeight, width, (lineHeight << 1) + 4);
    }

    GameScreen.instance.setGlyphs(savedGlyphs);
  }

  /**
   * Records arrow-key state for the scroll bar and applies a scroll: scrollDown moves the window down one
   * line and scrollUp moves it up one. Scrolling down makes the new bottom line type out again.
   */
  private static void updateScrollState(int cellIndex, boolean scrollUp, boolean scrollDown) {
    scrollUpHeld = scrollDownHeld = false;
    if (GameScreen.instance.isKeyDown((byte) 6) || GameScreen.instance.isKeyDown((byte) 24)) {
      scrollDownHeld = true;
    }

    if (GameScreen.instance.isKeyDown((byte) 1) || GameScreen.instance.isKeyDown((byte) 18)) {
      scrollUpHeld = true;
    }

    int baseIndex = cellIndex * 19;
    if (scrollDown) {
      // Only when lines remain below the window: the reveal line becomes the new bottom row, is
      // re-measured and has its progress reset.
      if (itemMetrics[baseIndex + 10] + itemMetrics[baseIndex + 9] < itemMetrics[baseIndex + 11]) {
        ++itemMetrics[baseIndex + 10];
        dirtyRegions[cellIndex] = true;
        itemMetrics[baseIndex + 4] = itemMetrics[baseIndex + 10] + itemMetrics[baseIndex + 9] - 1;
        measureVisibleLine(cellIndex);
        itemMetrics[baseIndex] = 0;
        itemMetrics[baseIndex + 2] = 0;
        itemMetrics[baseIndex + 1] = 0;
        itemMetrics[baseIndex + 7] = 0;
        itemRevealed[cellIndex] = false;
      } else {
        // Already at the bottom: finish revealing every line at once.
        scrollToEnd(cellIndex);
      }
    }

    if (scrollUp && itemMetrics[baseIndex + 10] > 0) {
      --itemMetrics[baseIndex + 10];
      dirtyRegions[cellIndex] = true;
    }

    // Any scroll repaints the whole window and unlocks the item.
    if (scrollUp || scrollDown) {
      dirtyRegions[cellIndex] = true;
      itemRevealed[cellIndex] = false;
    }

  }

  /**
   * Jumps the reveal to the last window row, marking each line it passes as fully due. It then
   * sets a large tick total so updateItem reveals the final line in full. The item is left dirty
   * and unlocked, so the next draw repaints everything and updateItem can lock it.
   */
  private static void scrollToEnd(int cellIndex) {
    int baseIndex = cellIndex * 19;

    while(itemMetrics[baseIndex + 4] < itemMetrics[baseIndex + 10] + itemMetrics[baseIndex + 9] - 1) {
      ++itemMetrics[baseIndex + 4];
      measureVisibleLine(cellIndex);
      itemMetrics[baseIndex] = 0;
      itemMetrics[baseIndex + 2] = itemMetrics[baseIndex + 3];
      itemMetrics[baseIndex + 1] = 0;
      itemMetrics[baseIndex + 7] = 0;
    }

    itemMetrics[baseIndex] = 16777215;
    updateItem(cellIndex);
    dirtyRegions[cellIndex] = true;
    itemRevealed[cellIndex] = false;
  }


    /*
     * Drives the end-of-round clue screen. loadRound compares every tracked entry's value before and
     * after a round record is applied, and turns each change into a tagged text line; it also reloads
     * the background, the character image and the hint when their entries change. Text lives in a pool
     * of reusable StringBuffers in lines, with a parallel tag array, and is filled through clearLines
     * and addLine. Soft-key choices are picked by setSoftKeys, which caches the last pair, and are
     * painted by drawSoftKeys as text or as sprites depending on displayStyle. drawScroll animates the
     * panel open or closed from a time accumulator, and all state is static and shared between these
     * calls.
     */
    // Ecran des indices : messages de fin de manche, libelles des touches programmables,
    // panneau anime et tableau des meilleurs scores.

    /**
     * Allocates fresh text buffers so that no earlier text carries over. It then releases sprite
     * set 1, the shared sprites and splashImage before asking for garbage collection; the try only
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
        splashImage = null;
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
     * displayStyle and currentChapter.
     */
    private static void loadStoryScreen() {
        resetBuffers();
        GameScreen.frameSlots[13] = GameScreen.loadSprites(24581);
        // A character without a background gets background 15 written into the "bg" entry, so
        // later reads of that entry agree with currentBackground.
        if (charId != -1) {
            if (currentBackground == -1) {
                setKeyValue("bg", 2, 15);
                currentBackground = 15;
            }
            loadCharacterImage(charId);
        }
        if (currentBackground != -1) {
            // loadedBackground records which set is loaded, so loadRound calls selectBackground only
            // when the index actually changes.
            loadedBackground = currentBackground;
            GameScreen.enqueueSprite(backgroundSetIds[currentBackground], 3);
        } else {
            loadedBackground = -2;
        }
        // Mode 1 loads a five-sprite range into set 6 and refreshes the hint; the screen choice
        // below depends on mode 0 versus any other mode.
        if (displayStyle == 1) {
            GameScreen.frameSlots[6] = GameScreen.loadAnimation(24578, 24576, 5);
            updateHeartRate();
        }
        if (displayStyle == 0) {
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
        for (int i = 0; i < lineTypes.length; i++) {
            lineTypes[i] = 0;
        }
        lineCount = 0;
        nextScriptLine = 0;
    }

    /**
     * Hands buffer and the next pooled line to copyBuffer, then stores lineTag as that line's tag.
     * The tags used are 3 and 4 for record kinds 2 and 3, 1 for a "$" gain, 2 for item 10 and 0
     * otherwise.
     */
    private static void addLine(StringBuffer buffer, int lineTag) {
        lineTypes[lineCount] = lineTag;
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
        transitionTimer = 851;
        // Values from before the round, compared later to tell whether the character or the hint
        // changed and whether the previous background was 14.
        int bgBefore = getKeyValue("bg", 2);
        int charBefore = getKeyValue("char1", 2);
        int heartBefore = getKeyValue("heart_rate", 2);
        setKeyValue("game", 2, -1);
        setKeyValue("map", 2, -1);
        setKeyValue("heart_rate", 2, -1);
        mapIndex = -1;
        setKeyValue("bg", 2, -1);
        setKeyValue("char1", 2, -1);
        // valeurs avant la manche, pour annoncer ce qui a change
        int[] oldCounts = new int[keyCount];
        for (int i = 0; i < keyCount; i++) {
            oldCounts[i] = getKeyField(i, 2);
        }
        // Reset here, so any value other than -1 afterwards can only come from the calls made
        // below.
        failTextId = -1;
        // When the entry is available, field 3 of every entry becomes its field 2 before the
        // record from menuActions[answerIndex] is applied; otherwise the pending target is pushed and
        // lines are built.
        if (checkAvailable(answerIndex)) {
            for (int i = 0; i < keyCount; i++) {
                setKeyField(i, 2, getKeyField(i, 3));
            }
            applyRecord(currentRecord = getEntryField(menuActions[answerIndex], 0));
        } else {
            pushPending(failTextId);
            buildLines();
        }
        if (failTextId != -1) {
        }
        bodyText.setLength(0);
        clearLines();
        int changed = 0;
        int kind;
        // Field 4 of the record selects the opening line's tag, and field 5 its text. Kind 2 gives
        // tag 3 and sets queuedState to 70, kind 3 gives tag 4, and any other value except -1 gives
        // tag 0.
        if ((kind = getRecordField(currentRecord, 4)) != -1) {
            if (kind == 2) {
                addLine(getLineBuffer(getRecordField(currentRecord, 5)), 3);
                queuedState = 70;
            } else if (kind == 3) {
                addLine(getLineBuffer(getRecordField(currentRecord, 5)), 4);
            } else {
                addLine(getLineBuffer(getRecordField(currentRecord, 5)), 0);
            }
            changed = 1;
        }
        // Only entries whose field 2 changed and whose key is non-empty report. Keys starting with
        // i, q or c must be at least two characters long, since charAt(1) is read.
        for (int j = 0; j < keyCount; j++) {
            int newValue = getKeyField(j, 2);
            if (oldCounts[j] != newValue && keyNames[j].length() != 0) {
                if (keyNames[j].equals("$")) {
                    // Reports only when field 5 is 1 or 2. For example, 10 to 15 gives text 25
                    // with "5...", then text 27 with 15, tagged 1. The reverse, 15 to 10, uses
                    // text 26 with "5..." and tag 0.
                    if (getKeyField(j, 5) == 1 || getKeyField(j, 5) == 2) {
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
                if (keyNames[j].equals("score")) {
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
                if (keyNames[j].charAt(0) == 'i' && (itemDigit = keyNames[j].charAt(1)) <= '9' && itemDigit >= '0') {
                    changed = 1;
                    int itemNumber = keyNames[j].charAt(1) - 48;
                    if (keyNames[j].length() > 2) {
                        itemNumber = itemNumber * 10 + (keyNames[j].charAt(2) - 48);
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
                // Every changed "q" key adds a line. The line carries text 29 and sets chapterOver
                // and restartPending only when field 2 has reached 3; otherwise the line is empty.
                if (keyNames[j].charAt(0) == 'q' && (questDigit = keyNames[j].charAt(1)) <= '9' && questDigit >= '0') {
                    changed = 1;
                    keyNames[j].charAt(1);
                    bodyText.setLength(0);
                    if (getKeyField(j, 2) == 3) {
                        chapterOver = true;
                        restartPending = true;
                        bodyText.setLength(0);
                        bodyText.append(getText(1, 29));
                    }
                    addLine(bodyText, 0);
                }
                char clueDigit;
                if (keyNames[j].charAt(0) == 'c' && (clueDigit = keyNames[j].charAt(1)) <= '9' && clueDigit >= '0') {
                    if (changed == 0) {
                        changed = 1;
                    }
                    // The digit is 1-based, so "c3" asks getClueText for clue 2.
                    int clueNumber = keyNames[j].charAt(1) - 48 - 1;
                    bodyText.setLength(0);
                    GameScreen.appendFormatted(bodyText, getText(1, 173), getClueText(clueNumber));
                    addLine(bodyText, 0);
                }
            }
        }
        // Read after the record was applied; because "game" was cleared at the start, this is -1
        // unless a call in between set it again.
        int nextGame = getKeyValue("game", 2);
        int gameDiff = getKeyValue("game_diff", 2);
        // A jump target discards every collected line and shows only the text for that target.
        if (failTextId != -1) {
            bodyText.setLength(0);
            bodyText.append(getLineBuffer(failTextId));
            clearLines();
            addLine(bodyText, 0);
            queuedState = -52;
        } else {
            // Without a jump, roundsPlayed counts the round, the panels are rebuilt for the new
            // record, and the cached ids are refreshed from whatever the record wrote into their
            // entries.
            roundsPlayed++;
            menuIndex = 0;
            setupRecordTexts();
            currentBackground = getKeyValue("bg", 2);
            charId = getKeyValue("char1", 2);
            heartIndex = getKeyValue("heart_rate", 2);
            // A map entry restores saved state; without one, sprite sets 10 and 11 are released.
            if ((mapIndex = getKeyValue("map", 2)) != -1) {
                loadLevel();
            } else {
                GameScreen.frameSlots[11] = null;
                GameScreen.frameSlots[10] = null;
            }
            if (charId != -1) {
                // The header item is set up only when the record removed the background and the
                // previous background was 14.
                if (currentBackground == -1 && bgBefore == 14) {
                    setupItem(headerItem, buildTitle(charId), 96, 43, 15, 2, false);
                }
                if (currentBackground == -1) {
                    setKeyValue("bg", 2, 15);
                    currentBackground = 15;
                }
                // The character image is reloaded and the aim reset only when "char1" changed
                // during this round.
                if (charBefore != charId) {
                    loadCharacterImage(charId);
                    resetCharacterBanner();
                }
            }
            // No reload happens when the background is unchanged or absent (-1).
            if (currentBackground != loadedBackground && currentBackground != -1) {
                selectBackground(currentBackground);
            }
            if (heartIndex != heartBefore) {
                updateHeartRate();
            }
            // When any line was added, queuedState becomes 70 for a kind-2 record and -52
            // otherwise, including the case where kind is -1.
            if (changed != 0) {
                if (kind == 2) {
                    transitionTimer = 0;
                    queuedState = 70;
                } else {
                    queuedState = -52;
                }
            }
        }
        // A non-negative "game" entry starts the next round at once, with start value 100 and the
        // "game_diff" entry as the slot.
        if (nextGame >= 0) {
            startRound(nextGame, 100, gameDiff, false);
        }
    }

    private static void loadCharacterImage(int index) {
        // The image index is a character id, so characterImage comes from characterImageIds[index] rather
        // than from backgroundSetIds.
        bannerTimer = 65535;
        characterImage = ResourceLoader.loadImage(characterImageIds[index]);
        needsBannerRedraw = true;
    }

    private static void selectBackground(int backgroundIndex) {
        // Menu and banner are marked dirty because the glyph set in slot 3 is about to change;
        // recording loadedBackground stops loadRound from reloading the same set.
        layersDirty = true;
        needsBannerRedraw = true;
        loadedBackground = backgroundIndex;
        GameScreen.frameSlots[3] = GameScreen.loadSprites(backgroundSetIds[backgroundIndex]);
    }

    /**
     * Sprites, items and layout are reset first, so enterScreen starts from empty. A new round
     * starts the counters at 1 and switches to displayStyle 1, while a resumed round uses startValue
     * and places the tile at slot + 1. For example, loadRound passes 100 with isNew false, so
     * queuedState, gameState and nextState all become 100; state 1, where a new round ends, goes
     * on to nextState.
     */
    private static void startRound(int level, int startValue, int slot, boolean isNew) {
        GameScreen.resetQueue();
        bufferUsed = 0;
        resetAllItems();
        itemOffset = 0;
        initSimpleMenu();
        menuIndex = 0;
        if (isNew) {
            queuedState = 1;
        } else {
            queuedState = startValue;
        }
        gameState = queuedState;
        nextState = startValue;
        GameScreen.gameState = 1;
        enterScreen(level, slot, isNew, false);
        if (isNew) {
            displayStyle = 1;
        } else {
            unlockMode(level, slot + 1, false);
        }
        // -1 matches no left case, so the left key stays blank and the right key gets record 1.
        setSoftKeys(-1, 1);
        GameScreen.resetKeys();
    }

    private static void playChapterMusic() {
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

    private static void loadDefaultTexts() {
        GameScreen.instance.loadStrings(1024);
    }

    static void openPauseMenu() {
        // Values are saved before they are overwritten: pausedState keeps gameState from before
        // both counters become -80, and pausedEngineState keeps the mode from before displayStyle drops to 0.
        // itemOffset grows by itemCount on every call, so repeated exits add up.
        pausedBufferUsed = bufferUsed;
        pausedSoundId = GameScreen.currentSoundId;
        GameScreen.instance.playSound(-1);
        pausedState = gameState;
        gameState = -80;
        queuedState = -80;
        saveMenu(pausedMenuState);
        itemOffset += itemCount;
        pausedEngineState = GameScreen.gameState;
        GameScreen.gameState = 0;
        GameScreen.resetKeys();
        forceRedraw = true;
    }

    private static void resetGame() {
        // Returns to the exit menu with no line selected, and the counters restart at 1 as they
        // would for a new round.
        GameScreen.gameState = 0;
        GameScreen.clearArray(pauseMenuScroll);
        nextState = -1;
        clearState();
        resetBuffers();
        queuedState = 1;
        gameState = 1;
    }

    private static void setSoftKeys(int leftAction, int rightAction) {
        // Calling again with the same pair does nothing, so softKeysDirty is raised only on a real
        // change. Text labels exist only in displayStyle 0; other modes leave them null, and
        // drawSoftKeys picks sprites from the same codes. A code without a case leaves that side
        // blank.
        if (leftAction == leftKeyAction && rightKeyAction == rightAction) return;
        softKeysDirty = true;
        leftKeyAction = leftAction;
        rightKeyAction = rightAction;
        leftLabel = null;
        rightLabel = null;
        if (displayStyle == 0) {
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
    private static void drawSoftKeys(Graphics graphics) {
        ImageSprite leftSprite = null;
        ImageSprite rightSprite = null;
        if (displayStyle == 0) {
            if (AppSettings.softkeyReverse) {
                boolean tmpHeld = selectKeyHeld;
                selectKeyHeld = cancelKeyHeld;
                cancelKeyHeld = tmpHeld;
            }
            if (leftLabel != null) {
                if (selectKeyHeld) {
                    GameScreen.instance.setGlyphs(GameScreen.fontSlots[1]);
                    drawAnchoredString(graphics, leftLabel, 4, GameScreen.screenHeight - 3, 36);
                } else {
                    GameScreen.instance.setGlyphs(GameScreen.fontSlots[2]);
                    drawAnchoredString(graphics, leftLabel, 4, GameScreen.screenHeight - 4, 36);
                }
            }
            if (rightLabel != null) {
                if (cancelKeyHeld) {
                    GameScreen.instance.setGlyphs(GameScreen.fontSlots[1]);
                    drawAnchoredString(graphics, rightLabel, 172, GameScreen.screenHeight - 3, 40);
                } else {
                    GameScreen.instance.setGlyphs(GameScreen.fontSlots[2]);
                    drawAnchoredString(graphics, rightLabel, 172, GameScreen.screenHeight - 4, 40);
                }
            }
        } else {
            // Mode 1 takes sprites from set 1 and the other modes from set 0. In both, each key's
            // normal frame is followed by its held frame at the next index, for example 5/6 or
            // 15/16.
            if (displayStyle == 1) {
                switch (leftKeyAction) {
                    case 0:
                        if (selectKeyHeld) {
                            leftSprite = GameScreen.frameSlots[1][6];
                        } else {
                            leftSprite = GameScreen.frameSlots[1][5];
                        }
                        break;
                    case 4:
                    case 6:
                        if (selectKeyHeld) {
                            leftSprite = GameScreen.frameSlots[1][14];
                        } else {
                            leftSprite = GameScreen.frameSlots[1][13];
                        }
                        break;
                }
                switch (rightKeyAction) {
                    case 1:
                        if (cancelKeyHeld) {
                            rightSprite = GameScreen.frameSlots[1][8];
                        } else {
                            rightSprite = GameScreen.frameSlots[1][7];
                        }
                        break;
                    case 2:
                    case 8:
                        if (cancelKeyHeld) {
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
                        if (selectKeyHeld) {
                            leftSprite = GameScreen.frameSlots[0][1];
                        } else {
                            leftSprite = GameScreen.frameSlots[0][0];
                        }
                        break;
                }
                switch (rightKeyAction) {
                    case 2:
                        if (cancelKeyHeld) {
                            rightSprite = GameScreen.frameSlots[0][5];
                        } else {
                            rightSprite = GameScreen.frameSlots[0][4];
                        }
                        break;
                    case 3:
                        if (cancelKeyHeld) {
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
                if (selectKeyHeld) {
                    drawSprite(graphics, leftSprite, 4, GameScreen.screenHeight - 3, 0, 36);
                } else {
                    drawSprite(graphics, leftSprite, 4, GameScreen.screenHeight - 4, 0, 36);
                }
            }
            if (rightSprite != null) {
                if (cancelKeyHeld) {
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
        int levelSlot = levelIndex(stage);
        // The comparison is strict, so equalling the stored best returns false and leaves it
        // unchanged.
        if (bestScores[levelSlot] < score) {
            bestScores[levelSlot] = score;
            return true;
        }
        return false;
    }

    private static void buildSummary() {
        // Records are loaded first so bestScores is current. The body then lists text 35 formatted
        // with overallScore, followed by six label and value pairs from statLabelIds and bestScores,
        // separated by blank lines.
        readSaveState();
        bannerBuffer.setLength(0);
        bannerBuffer.append(getText(0, 28));
        bodyText.setLength(0);
        bodyText.append(getText(0, 34));
        GameScreen.appendFormatted(bodyText, getText(0, 35), overallScore);
        bodyText.append("\n\n");
        bodyText.append(getText(0, 33));
        for (int i = 0; i < 6; i++) {
            bodyText.append("\n\n");
            bodyText.append(getText(0, statLabelIds[i]));
            bodyText.append("\n");
            bodyText.append(bestScores[i]);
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
        textPageType = page;
        int titleSlot;
        int textSlot;
        // Page 0 gets keys (6, 1), page 1 gets (6, 3) and page 2 gets (7, 3); any other page keeps
        // the previous keys.
        switch (page) {
            case 0:
                setSoftKeys(6, 1);
                break;
            case 1:
                setSoftKeys(6, 3);
                break;
            case 2:
                setSoftKeys(7, 3);
                break;
        }
        GameScreen.instance.playSound(-1);
        bufferUsed = 0;
        resetAllItems();
        titleSlot = 0;
        textSlot = 0;
        if (displayStyle == 0) {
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
            if (currentChapter < chapterTitleTextIds.length) {
                bannerBuffer.append(getText(1, chapterTitleTextIds[currentChapter]));
                bodyText.append(getText(1, chapterIntroTextIds[currentChapter]));
            }
        } else {
            bannerBuffer.append(getText(0, headingId));
            bodyText.append(getText(0, bodyTextId));
        }
        addTextBlockWrapped(bannerBuffer, 156, 0, textSlot, 30, true);
        // The body block is narrowed by the scrollbar width and receives bodyTextHeight where the
        // headings receive 0.
        addTextBlockWrapped(bodyText, 156 - getScrollbarWidth(), bodyTextHeight, textSlot, 30, false);
        forceRedraw = true;
    }

    private static boolean isFadeDone() {
        // Returns true once the curve at the current animClock reaches 255; when the key was held
        // last frame, isFadedOut is called first.
        if (GameScreen.instance.wasAnyKeyPressed()) {
            isFadedOut();
        }
        if (interpolate(animClock, easeCurve) >= 255) {
            return true;
        }
        return false;
    }

    private static void showQuestion(String text, int secondOptionId, int firstOptionId) {
        // Places text in bodyText and opens a two-button dialog with texts 5 and 4 of group 99;
        // note that firstOptionId is passed before secondOptionId.
        bodyText.setLength(0);
        bodyText.append(text);
        openDialog(bodyText, getText(99, 5), getText(99, 4), firstOptionId, secondOptionId, false);
    }

    private static void showMessage(StringBuffer buffer) {
        // One-button variant of the dialog: text 6, no second label, arguments 1 and 0.
        openDialog(buffer, getText(99, 6), null, 1, 0, true);
    }

    // Ouverture ou fermeture animee du panneau ; une fois ouvert, le premier sprite derive au hasard.
    private static void drawScroll(Graphics graphics, boolean reverse) {
        // A forceAnimEnd request sets animClock to 16777215 before this frame's frameTime is added to
        // it.
        if (forceAnimEnd) {
            animClock = 16777215;
            forceAnimEnd = false;
        }
        int openHeight = layout[dialogSlot << 2];
        int alpha = interpolate(animClock += GameScreen.elapsedTicks, easeCurve);
        // For example, openHeight 120 at alpha 128 gives 60, and closing also gives 120 - 60 = 60. At
        // alpha 255 the height is 119, and closing leaves 1.
        int height = openHeight * alpha >> 8;
        if (reverse) {
            height = openHeight - height;
        }
        // Subtraction binds before the shift, so the panel is centred vertically: on a 208-pixel
        // screen, (208 - 120) >> 1 = 44.
        int top = GameScreen.screenHeight - height >> 1;
        if (forceRedraw || reverse || itemPanelDirty) {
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
                curveLegTime = driftLegTime;
                driftCurve[0] = (short) curveLegTime;
                animTime = 0;
            } else {
                animTime += GameScreen.elapsedTicks;
                int deltaX = targetX - startX;
                int deltaY = targetY - startY;
                // Multiplying before dividing keeps precision. For example, start 0, target 8 and
                // curve 128 give 128 * 8 / 255 = 4.
                offsetX = startX + interpolate(animTime, driftCurve) * deltaX / 255;
                offsetY = startY + interpolate(animTime, driftCurve) * deltaY / 255;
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
            // The bar is listRowHeight * itemCount rows tall and ends 5 pixels above the panel
            // bottom. The popup is repainted inside that clip before the items are painted and
            // unloaded.
            int barSize = listRowHeight * itemCount;
            int barTop = top + height - barSize - 5;
            clipList(graphics, barTop, barSize, true);
            drawPopup(graphics, top, height, true);
            drawList(graphics, barTop, barSize, true, true, true, true);
            updateItemTexts();
            itemPanelDirty = false;
            forceRedraw = reverse;
        }
    }

    /*
     * Drives a clue screen in two views chosen by mapIndex. With a level loaded, it reveals a red
     * aim line from one ball sprite to another and then shows a label at the target. With mapIndex
     * at -1, it paints a menu made of a banner, a scrolling content panel and a footer with left and
     * right arrows, in one of two styles chosen by displayStyle. All state lives in static fields:
     * loadLevel, setupRecordTexts and showSelectedAnswer fill the text buffers and item slots, and paintStoryScreen reads
     * them each frame. Repainting is driven by dirty flags, which forceRedraw or layersDirty promote all
     * at once, and time advances by GameScreen.elapsedTicks per paint.
     */

    /**
     * Loads the level view for mapIndex, which must already be 0 or more because it indexes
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
        mapPhase = 0;
        // Both balls share the radius taken from ball A's first frame; adding it to each sprite's
        // offset gives that ball's centre.
        ballRadius = GameScreen.frameSlots[10][startBallFrames[mapIndex]].getWidthFor(0) >> 1;
        pointX[1] = (short) (GameScreen.frameSlots[10][startBallFrames[mapIndex]].getOffsetX(0) + ballRadius);
        pointY[1] = (short) (GameScreen.frameSlots[10][startBallFrames[mapIndex]].getOffsetY(0) + ballRadius);
        pointX[2] = (short) (GameScreen.frameSlots[10][targetBallFrames[mapIndex]].getOffsetX(0) + ballRadius);
        pointY[2] = (short) (GameScreen.frameSlots[10][targetBallFrames[mapIndex]].getOffsetY(0) + ballRadius);
        int deltaX = pointX[2] - pointX[1];
        int deltaY = pointY[2] - pointY[1];
        // duration of the aim line animation grows with the distance between both points
        int scaledLength = (scaledSqrt(deltaX * deltaX + deltaY * deltaY) >> 7) * 30;
        // The same value goes into index 0 of both tables, so x and y share one duration. A root
        // of 640 gives (640>>7)*30 = 150, and any root under 128 gives 0.
        pointX[0] = (short) scaledLength;
        pointY[0] = (short) scaledLength;
        aimX = 0;
        aimY = 0;
        aimTime = 0;
        // With aimTime at 0, both coordinates start at the first interpolated point. paintStoryScreen clips
        // the line to the box between point 1 and this point, so the line starts mostly hidden.
        aimX = interpolateLinear(0, pointX);
        aimY = interpolateLinear(aimTime, pointY);
        titleBuffer.setLength(0);
        titleBuffer.append(getText(1, ballLabelIds[mapIndex]));
        // The label's item index is kept in targetLabelItem; paintStoryScreen draws and measures it from phase 3
        // on.
        targetLabelItem = addTextBlockWrapped(titleBuffer, 176, GameScreen.screenHeight, 4, 30, true);
        // animTimer restarts at 0; isMapBusy compares it against 3000 once the phase is 3.
        animTimer = 0;
    }

    private static void endChapter() {
        mapActive = false;
        queuedState = -58;
    }

    /**
     * Reports the round as running until the phase is exactly 3 and animTimer has reached 3000.
     * Every other phase, including values above 3, counts as active.
     */
    private static boolean isMapBusy() {
        if(mapPhase != 3) {
            return true;
        } else if(animTimer < 3000) {
            return true;
        }
        return false;
    }

    /**
     * Puts menuLabels[menuIndex] into the footer. The first call after setupRecordTexts creates the text
     * item; later calls rewrite the footerItem slot in place. It then scrolls the item to the end
     * and flags the footer for repaint.
     */
    private static void showSelectedAnswer() {
        answerBuffer.setLength(0);
        answerBuffer.append(menuLabels[menuIndex]);
        GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
        footerLineCount = GameScreen.wrapText(answerBuffer, 118);
        if(footerItem == -1) {
            footerItem = addTextBlock(answerBuffer, 121, 30, 0);
        } else {
            // Reuses the slot, passing back the slot's own field 16 from its 19-int record in
            // itemMetrics.
            setupItem(footerItem, answerBuffer, 121, 30, 15, itemMetrics[footerItem * 19 + 16], false);
        }
        scrollToEnd(footerItem);
        needsFooterRedraw = true;
    }

    /**
     * Starts a fresh menu round. It clears all items and the intro state, resets the marquee strip
     * to the full 176-px width at y 4, builds the content text from detailBuffer and sets up the first
     * footer label.
     */
    private static void setupRecordTexts() {
        bufferUsed = 0;
        resetAllItems();
        resetFlags();
        GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
        copyBuffer(tickerText, noteBuffer);
        tickerX = 0;
        tickerY = 4;
        tickerWidth = 176;
        tickerOffset = 0;
        needsContentRedraw = true;
        contentText.setLength(0);
        contentText.append(detailBuffer);
        // The returned index is not kept. paintStoryScreen draws the content panel as item 0 and reads its
        // scroll bar from itemMetrics 9 to 11, and this is the first block added since
        // resetAllItems.
        addTextBlock(contentText, 146, panelInnerHeight, 0);
        // Setting -1 sends showSelectedAnswer down the addTextBlock branch, so it creates a new footer
        // item instead of rewriting a slot cleared above.
        footerItem = -1;
        canScrollLeft = false;
        canScrollRight = false;
        menuIndex = 0;
        showSelectedAnswer();
    }

    /**
     * Reloads assets from the current state: the background for charId (setting currentBackground to 15
     * if it is unset), the level view, the chosen background and the hint.
     */
    private static void refreshScreen() {
        if(charId != -1) {
            if(currentBackground == -1) {
                setKeyValue("bg", 2, 15);
                currentBackground = 15;
            }
            loadCharacterImage(charId);
        }
        if(mapIndex >= 0) {
            loadLevel();
        }
        if(currentBackground != -1) {
            selectBackground(currentBackground);
        }
        if(heartIndex != -1) {
            updateHeartRate();
        }
    }

    /**
     * Builds the hint from text 30 plus the level text for heartIndex and starts its animation in
     * slot 5. It does nothing outside displayStyle 1 and treats an unset heartIndex as 0.
     */
    private static void updateHeartRate() {
        if(displayStyle == 1) {
            if(heartIndex == -1) {
                heartIndex = 0;
            }
            captionBuffer.setLength(0);
            captionBuffer.append(getText(1, 30));
            captionBuffer.append(getText(1, heartRateTextIds[heartIndex]));
            GameScreen.instance.startAnim(5, 24576, heartRateAnimIds[heartIndex]);
        }
    }

    /**
     * Per-frame paint. Dirty flags are promoted first so paintLayers sees them. It then either
     * draws the level view and returns early, or draws the menu panels, the marquee, and then the
     * intro gauge or the content and footer.
     */
    private static void paintStoryScreen(Graphics graphics) {
        if(mapIndex != -1) {
            setSoftKeys(-1, 1);
        } else {
            setSoftKeys(4, 1);
        }
        if(forceRedraw) {
            layersDirty = true;
        }
        if(layersDirty) {
            needsContentRedraw = true;
            needsBannerRedraw = true;
            needsFooterRedraw = true;
            needsTextRedraw = true;
            softKeysDirty = true;
        }
        if(needsContentRedraw) {
            dirtyRegions[0] = true;
        }
        // paintLayers clears layersDirty before returning, so the later layersDirty checks in this
        // method see false and only the individual region flags decide what is redrawn.
        paintLayers(graphics, 1);
        if(displayStyle == 0 && mapIndex == -1) {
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
            if(!itemRevealed[0] || dirtyRegions[0] || needsContentRedraw) {
                if(!needsContentRedraw && !layersDirty) {
                    clipToItem(graphics, 0, 8, 97, 4);
                }
                graphics.setColor(13684944);
                graphics.fillRect(4, 94, 168, panelBoxHeight);
                graphics.setColor(16711422);
                graphics.drawRect(4, 94, 168, panelBoxHeight);
                resetClip(graphics);
            }
            if(needsFooterRedraw) {
                graphics.setColor(13684944);
                // Footer box, 30 px tall and ending 27 px above the screen bottom; this matches
                // the space panelBoxHeight leaves free.
                graphics.fillRect(4, GameScreen.screenHeight - 27 - 30, 168, 30);
                graphics.setColor(16711422);
                graphics.drawRect(4, GameScreen.screenHeight - 27 - 30, 168, 30);
            }
        }
        if(displayStyle == 1 && mapIndex == -1) {
            if(needsBannerRedraw) {
                graphics.setColor(23127);
                drawHLine(graphics, 7, 168, 42);
                drawHLine(graphics, 7, 168, 86);
                drawVLine(graphics, 6, 43, 85);
                drawVLine(graphics, 169, 43, 85);
            }
        }
        if(mapIndex != -1) {
            // Centres the background sprite on the 176-px screen. Subtraction binds tighter than
            // the shift, so this is (176 - width) >> 1.
            int leftX = 176 - GameScreen.frameSlots[11][0].width >> 1;
            int topY = GameScreen.screenHeight - GameScreen.frameSlots[11][0].height >> 1;
            drawSprite(graphics, GameScreen.frameSlots[11][0], leftX, topY, 0, 0);
            if(mapPhase >= 0) {
                resetClip(graphics);
                // All later positions add this sprite origin to the ball centres computed in
                // loadLevel.
                drawSprite(graphics, GameScreen.frameSlots[10][5], leftX + pointX[1], topY + pointY[1], 0, 3);
            }
            if(mapPhase >= 1) {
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
            if(mapPhase == 2) {
                GameScreen.instance.drawAnim(graphics, GameScreen.frameSlots[10], 0, leftX + pointX[2] - ballRadius, topY + pointY[2] - ballRadius, 0);
            }
            if(mapPhase >= 3) {
                int animX;
                // Labels for targets right of the screen centre (x 88) are shifted left by their
                // text width, so the text ends at the ball instead of running off the right edge.
                if((animX = leftX + pointX[2] - ballRadius) > 88) {
                    animX -= GameScreen.instance.measureText(itemTexts[targetLabelItem]);
                }
                // The label sits one line height plus 5 px above the top of the ball.
                drawSingleLineItem(targetLabelItem, graphics, animX, topY + pointY[2] - 5 - ballRadius - GameScreen.instance.getLineHeight(), 4);
                GameScreen.instance.drawAnim(graphics, GameScreen.frameSlots[10], 1, leftX + pointX[2] - ballRadius, topY + pointY[2] - ballRadius, 0);
            }
            // Returning here skips the marquee and all menu panels in the level view.
            return;
        } else if(needsBannerRedraw) {
            // The flag is cleared first and set again below while the banner still animates, so
            // the banner repaints on the next frame too.
            needsBannerRedraw = false;
            if(currentBackground != -1) {
                drawSprite(graphics, GameScreen.frameSlots[3][0], 88, 43, 0, 17);
            }
            if(charId != -1) {
                // Clips to the banner's 162x43 interior, so the character image, drawn with its
                // bottom centre at (33,86), stays inside the frame.
                graphics.clipRect(7, 43, 162, 43);
                int height = characterImage.getHeight();
                int width = characterImage.getWidth();
                GameCanvas.drawImagePart(characterImage, 0, 0, width, height, graphics, 33 - (width >> 1), 86 - height);
                // While bannerProgress is below 100 (resetCharacterBanner sets it to 0), the banner repaints
                // every frame.
                if(bannerProgress < 100) {
                    needsBannerRedraw = true;
                }
                if(needsRedraw(headerItem)) {
                    needsBannerRedraw = true;
                }
                drawItemLayout(headerItem, graphics, 70, 43, 0, true);
                resetClip(graphics);
            }
            GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
            drawMultiline(graphics, summaryBuffer, 88, 29, 17);
        }
        // The marquee advances except in state 52. The text starts at tickerX + tickerWidth -
        // (tickerOffset >> 10). Once its right end is at least 10 px left of tickerX, it waits
        // 1000 ms and then restarts from the right edge.
        if(gameState != 52) {
            GameScreen.instance.setGlyphs(GameScreen.fontSlots[2]);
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
            GameScreen.instance.setGlyphs(GameScreen.fontSlots[2]);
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
        if(mapIndex == -1) {
            // The intro gauge runs when field 4 of record currentRecord is 1 and the gauge has not
            // finished. Past 5000 ms it forces one full repaint and then stays off until
            // resetFlags.
            if(getRecordField(currentRecord, 4) == 1 && !introGaugeDone) {
                if(introGaugeTimer > 5000) {
                    forceRedraw = true;
                    introGaugeDone = true;
                } else {
                    // Toggles every 256 ms; the cast applies to the time value before the shift
                    // and mask.
                    blinkState = (int) System.currentTimeMillis() >> 8 & 1;
                    int alpha = interpolate(introGaugeTimer, easeCurve);
                    // alpha is on a 0..255 scale, so 255 gives a bar of 255*40>>8 = 39 px. The
                    // text stays hidden until the curve reaches 255.
                    int barHeight = alpha * 40 >> 8;
                    if(alpha < 255) {
                        blinkState = 0;
                    }
                    // In the last 300 ms the bar shrinks: the curve is read again from 0 at
                    // introGaugeTimer 4700. forceRedraw on each of these frames repaints the area the
                    // bar leaves.
                    if(introGaugeTimer > 4700) {
                        barHeight = 40 - (interpolate(introGaugeTimer - 5000 + 300, easeCurve) * 40 >> 8);
                        forceRedraw = true;
                        blinkState = 0;
                    }
                    introGaugeTimer += GameScreen.elapsedTicks;
                    graphics.setColor(15204352);
                    // The bar is centred in the 40-px gauge; for example, a 20-px bar starts 10 px
                    // below gaugeTop.
                    graphics.fillRect(6, gaugeTop + (40 - barHeight >> 1), 164, barHeight);
                    if(blinkState == 1) {
                        int textY = gaugeTop + 20;
                        // For the first 1500 ms sprite 14[0] is shown at the gauge centre; after
                        // that the title text appears.
                        if(introGaugeTimer < 1500) {
                            drawSprite(graphics, GameScreen.frameSlots[14][0], 88, textY, 0, 3);
                        } else {
                            GameScreen.instance.setGlyphs(GameScreen.fontSlots[4]);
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
                // The scroll bar spans panelBoxHeight - 7 px from y 98 at x 168 and uses item 0's
                // fields 9, 10 and 11 in itemMetrics.
                drawScrollBarFull(graphics, 168, 98, panelInnerHeight + 1, itemMetrics[11], itemMetrics[9], itemMetrics[10], false);
                // State 52 stops the marquee and also keeps the footer label from being drawn.
                boolean cursorActive = gameState != 52;
                // buttonY is the vertical middle of the footer box (top at screenHeight - 57, 30
                // px tall); bannerY is 1 px inside the box's top edge.
                int buttonY = GameScreen.screenHeight - 27 - 15;
                int bannerY = GameScreen.screenHeight - 27 - 30 + 1;
                GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
                int leftArrowX = 8;
                int rightArrowX = 168;
                if(displayStyle == 0) {
                    // In the menu style, each arrow that can scroll wiggles 1 px outward every 128
                    // ms. The other style moves both arrows 5 px inward with no motion.
                    int blink = (int) System.currentTimeMillis() >> 7 & 1;
                    if(canScrollLeft) {
                        leftArrowX = 8 - blink;
                    }
                    if(canScrollRight) {
                        rightArrowX = blink + 168;
                    }
                } else {
                    leftArrowX += 5;
                    rightArrowX -= 5;
                }
                // Arrow frame 2 is idle, 3 is held, and 4 is used when that direction cannot
                // scroll.
                int leftFrame = 2;
                if(canScrollLeft) {
                    if(leftKeyHeld) {
                        leftFrame = 3;
                    }
                } else {
                    leftFrame = 4;
                }
                drawSprite(graphics, GameScreen.frameSlots[1][leftFrame], leftArrowX, buttonY, 0, 6);
                int rightFrame = 2;
                if(canScrollRight) {
                    if(rightKeyHeld) {
                        rightFrame = 3;
                    }
                } else {
                    rightFrame = 4;
                }
                drawSprite(graphics, GameScreen.frameSlots[1][rightFrame], rightArrowX, buttonY, 2, 10);
                if(displayStyle == 1) {
                    if(needsFooterRedraw) {
                        graphics.setColor(6424);
                        graphics.fillRect(25, buttonY - 15, 126, 30);
                    }
                    drawCorners(graphics, 88, buttonY, 130, 34, 3);
                }
                if(needsFooterRedraw) {
                    // The label position starts 5 px below buttonY. footerLineCount 1 ends 8 px above
                    // buttonY and footerLineCount 2 ends 13 px above it; other counts keep the +5.
                    buttonY += 5;
                    if(footerLineCount == 1) {
                        buttonY -= 13;
                    }
                    if(footerLineCount == 2) {
                        buttonY -= 18;
                    }
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipHeight = graphics.getClipHeight();
                    int clipWidth = graphics.getClipWidth();
                    if(cursorActive) {
                        // Labels of more than two lines are laid out from the top of the footer
                        // and leave needsFooterRedraw set, so they repaint every frame. Shorter
                        // labels clear the flag and go through redrawItem.
                        if(footerLineCount > 2) {
                            drawItemLayout(footerItem, graphics, 88, bannerY, 1, true);
                        } else {
                            needsFooterRedraw = false;
                            redrawItem(footerItem, graphics, 88, buttonY, 1, true);
                        }
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                needsContentRedraw = false;
            }
        }
        // In the second style, the hint text and the animation started by updateHeartRate are drawn
        // every frame, and softKeysDirty is set again each time.
        if(displayStyle == 1) {
            drawMultiline(graphics, captionBuffer, 22, softKeyY, 4);
            GameScreen.instance.drawAnim(graphics, GameScreen.frameSlots[6], 5, 122, softKeyTextY, 0);
            softKeysDirty = true;
        }
        layersDirty = false;
    }

    /**
     * Resets the score, bonus points and bonus mask for a new character and rebuilds the banner
     * header item (headerItem) for charId. Background 14 starts with all 16 mask bits set (0xFFFF).
     */
    private static void resetCharacterBanner() {
        score = 0;
        bannerProgress = 0;
        bannerTimer = 0;
        if(currentBackground == 14) {
            bannerTimer = '\uffff';
        }
        setupItem(headerItem, buildTitle(charId), 96, 43, 15, 2, false);
    }

    /**
     * Restarts the intro gauge: paintStoryScreen runs it again from 0 ms and looks up the title again.
     */
    private static void resetFlags() {
        introGaugeDone = false;
        introGaugeTimer = 0;
        cachedTitle = null;
    }

    private static void drawHLine(Graphics graphics, int startX, int endX, int y) {
        graphics.drawLine(startX, y, endX, y);
    }

    private static void drawVLine(Graphics graphics, int x, int startY, int endY) {
        graphics.drawLine(x, startY, x, endY);
    }

    /**
     * Paints the screen frame behind the panels for the current displayStyle, then the choice bar.
     * forceRedraw or layersDirty promote every region flag, but forceRedraw itself is not cleared
     * here. layersDirty is always cleared, and the caller's clip is kept in the four locals for
     * restoring.
     */
    private static void paintLayers(Graphics graphics, int layer) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if(forceRedraw || layersDirty) {
            needsContentRedraw = true;
            needsBannerRedraw = true;
            needsTextRedraw = true;
            needsFooterRedraw = true;
            softKeysDirty = true;
            layersDirty = true;
        }
        switch(displayStyle) {
        case 0:
            if(layersDirty) {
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
                // Top strip, repainted while needsTextRedraw is set; paintStoryScreen keeps that flag on
                // while the marquee has text.
                drawTiled(graphics, 0, 0, 176, GameScreen.frameSlots[1][6].getHeightFor(0), GameScreen.frameSlots[1][6]);
                needsTextRedraw = false;
            }
            if(softKeysDirty) {
                // Bottom strip, drawn at y screenHeight and placed by frame 1's offset, since
                // drawTiledFrame shifts its clip by that offset.
                drawTiledFrame(graphics, 0, GameScreen.screenHeight, 176, GameScreen.frameSlots[1][6].getHeightFor(0), GameScreen.frameSlots[1][6], 1);
            }
            break;
        case 1:
            // Layer -1 fills the whole screen, layer 1 repaints only the dirty content and banner
            // areas, and layer 2 repaints everything on layersDirty; paintStoryScreen passes 1.
            switch(layer) {
            case -1:
                graphics.setColor(397844);
                graphics.fillRect(0, 0, 176, GameScreen.screenHeight);
                break;
            case 1:
                // Same test as paintStoryScreen's content panel. When layersDirty is set no clip is applied,
                // so drawPanelFrame covers the whole screen.
                if(!itemRevealed[0] || dirtyRegions[0] || needsContentRedraw) {
                    if(!layersDirty) {
                        if(needsContentRedraw) {
                            graphics.setClip(4, 94, 168, panelBoxHeight);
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
                if(layersDirty) {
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
        layersDirty = false;
        drawSoftKeys(graphics);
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
     * Advances the timer by one frame and returns true until transitionTimer passes 850 ms; the first
     * call over 850 returns false without advancing. Starting from 0 with 100 ms frames, nine
     * calls return true and the tenth returns false.
     */
    private static boolean advanceBonusTimer() {
        if(transitionTimer > 850) {
            return false;
        }
        transitionTimer += GameScreen.elapsedTicks;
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
     * lineScratch as scratch. Empty lines still advance py, and a trailing newline draws nothing
     * extra. Example: "AB\nC" draws "AB" at y and "C" at y + lineH.
     */
    private static void drawMultiline(Graphics g, StringBuffer s, int x, int y, int anchor) {
        int offset = 0;
        int lineH = GameScreen.instance.getLineHeight();
        int py = y;
        StringBuffer lineText;
        (lineText = lineScratch).setLength(0);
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
        state[1] = scrollCurve[3];
        state[2] = firstVisible;
        state[3] = selectedItem;
    }

    /**
     * Setting all three curve samples to the saved offset holds the scroll still at that position.
     * Making previousSelection equal to the selection stops drawList from treating the restore as a
     * move.
     */
    private static void restoreScroll(int[] state) {
        short position = (short) state[1];
        scrollCurve[3] = position;
        scrollCurve[2] = position;
        scrollCurve[1] = position;
        firstVisible = state[2];
        previousSelection = selectedItem = state[3];
    }

    /**
     * Fills slots 1 to 14 of state, so the array needs at least 15 entries. Booleans are stored as
     * 1 or 0.
     */
    private static void saveMenu(int[] state) {
        saveScroll(state);

        state[4] = visibleItems;
        state[5] = itemCount;
        state[6] = itemOffset;

        state[7] = listRowWidth;
        state[8] = listRowHeight;

        state[10] = labelWidth;
        state[9] = textAnchor;

        state[11] = labelIndent;
        state[12] = valueHeight;

        if (twoColumns) {
            state[13] = 1;
        }
        else {
            state[13] = 0;
        }
        if (singleLineValues) {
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

        visibleItems = state[4];
        itemCount = state[5];
        itemOffset = state[6];

        listRowWidth = state[7];
        listRowHeight = state[8];

        labelWidth = state[10];
        textAnchor = state[9];

        labelIndent = state[11];
        valueHeight = state[12];

        if (state[13] == 1) {
            twoColumns = true;
        }
        else {
            twoColumns = false;
        }
        if (state[14] == 1) {
            singleLineValues = true;
            return;
        }
        singleLineValues = false;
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
     * Must run before any addItem call, because addStyledEntry measures texts against labelWidth
     * and valueHeight set here. The selection is reset to -1 so the first enabled item added
     * becomes selected. visibleItems is reset to 0 so drawList recomputes it.
     */
    private static void initMenu(int w, int h, boolean columns, boolean compact, int indent, int style, int disabledStyle, int valueStyleValue, int disabledValueStyleValue) {
        listRowWidth = w;
        listRowHeight = h;

        twoColumns = columns;
        singleLineValues = compact;

        labelIndent = indent;
        enabledLabelStyle = 0;
        disabledLabelStyle = disabledStyle;
        enabledValueStyle = 0;
        disabledValueStyle = disabledValueStyleValue;

        itemCount = 0;
        selectedItem = -1;
        visibleItems = 0;
        previousSelection = 0;
        firstVisible = 0;
        moveTime = 0;

        scrollCurve[3] = 0;
        scrollCurve[2] = 0;
        scrollCurve[1] = 0;
        // Two-column rows give up space for the scroll bar. The label box is then narrowed by the
        // indent plus 10, so indent 30 leaves listRowWidth - 40.
        if (twoColumns) {
            listRowWidth -= getScrollbarWidth();
            textAnchor = 4;
            labelWidth = listRowWidth - indent - 10;

            // Single-line values share the whole row. Otherwise font 0 is selected first so
            // getLineHeight measures it, and the value gets the row minus one label line and 10
            // pixels.
            if (singleLineValues) {
                valueHeight = listRowHeight;
            }
            else {
                GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
                valueHeight = listRowHeight - GameScreen.instance.getLineHeight() - 10;
            }
        }
        else {
            labelWidth = listRowWidth;
            textAnchor = 1;
        }
        // Forces the first drawList call to paint every row.
        listFullRedraw = true;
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
     * Item slot r = itemOffset + itemCount, with its label text handle at 2r and its value handle
     * at 2r + 1. When both labelStyle and valueStyle are negative, the default styles apply, or the disabled
     * styles for a disabled item; otherwise labelStyle and valueStyle are used as given.
     */
    private static void addStyledEntry(StringBuffer labelText, StringBuffer valueText, int id, boolean enabled, int icon, int labelStyle, int valueStyle) {
        int r;
        int i = (r = itemOffset + itemCount) << 1;

        itemIds[r] = id;
        itemIcons[r] = (byte) icon;
        itemEnabled[r] = enabled;

        // The first enabled item becomes the selection. If none is enabled, the selection stays -1
        // until drawList clamps it to 0.
        if (enabled && selectedItem == -1) {
            selectedItem = itemCount;
        }

        int labelStyleValue = enabledLabelStyle;
        int valueStyleValue = enabledValueStyle;
        if (labelStyle < 0 && valueStyle < 0) {
            if (!enabled) {
                labelStyleValue = disabledLabelStyle;
                valueStyleValue = disabledValueStyle;
            }
        }
        else {
            labelStyleValue = labelStyle;
            valueStyleValue = valueStyle;
        }

        itemTextSlots[i] = (byte) addTextBlockWrapped(labelText, labelWidth, 0, labelStyleValue, 30, true);
        itemTextSlots[i + 1] = (byte) addTextBlock(valueText, labelWidth, valueHeight, valueStyleValue);

        if (enabled && selectedItem == -1) {
            selectedItem = itemCount;
        }
        itemCount++;
    }

    /**
     * cheatsEnabled overrides the per-item flag. Otherwise the selection must be a valid index.
     */
    private static boolean isSelectionEnabled() {
        if (cheatsEnabled) {
            return true;
        }
        return itemEnabled[itemOffset + selectedItem];
    }

    /**
     * Wraps from the last item to 0 through nextIndex(-1); an empty list yields 0. With 3 items, 2
     * goes to 0.
     */
    private static int nextIndex(int i) {
        if (itemCount <= 0) {
            return 0;
        }

        if (i + 1 > itemCount - 1) {
            return nextIndex(-1);
        }

        return i + 1;
    }

    /**
     * Wraps from 0 to itemCount - 1 through previousIndex(itemCount).
     */
    private static int previousIndex(int i) {
        if (itemCount <= 0) {
            return 0;
        }

        if (i - 1 < 0) {
            return previousIndex(itemCount);
        }

        return i - 1;
    }

    private static int selectedId() {
        return itemIds[itemOffset + selectedItem];
    }

    /**
     * Takes back two text slots per item, one label and one value, from bufferUsed and empties the
     * list; itemOffset is kept.
     */
    private static void clearItems() {
        bufferUsed -= itemCount << 1;
        itemCount = 0;
    }

    /**
     * Shift binds looser than plus, so this frees handles 2(itemOffset + i) and the one after.
     * itemCount is not reset here.
     */
    private static void updateItemTexts() {
        for (int i = 0; i < itemCount; i++) {
            updateItem(itemTextSlots[itemOffset + i << 1]);
            updateItem(itemTextSlots[(itemOffset + i << 1) + 1]);
        }
    }

    /**
     * Records which held keys drawList should treat as scrolling: keys 6 or 24 set scrollDownHeld,
     * and otherwise keys 1 or 18 set scrollUpHeld. Up is handled first and returns, so it wins when
     * both flags are passed. With synchronize, a move starts from the edge of the visible window.
     * Example: firstVisible 4 and visibleItems 3, moving down starts at 6 and lands on 7.
     */
    private static void handleNavigation(boolean up, boolean down, boolean synchronize) {
        scrollUpHeld = false;
        scrollDownHeld = false;

        if (!GameScreen.instance.isKeyDown((byte) 6) && !GameScreen.instance.isKeyDown((byte) 24)) {
            if (GameScreen.instance.isKeyDown((byte) 1) || GameScreen.instance.isKeyDown((byte) 18)) {
                scrollUpHeld = true;
            }
        }
        else {
            scrollDownHeld = true;
        }

        // prev
        if (up) {
            if (synchronize) {
                selectedItem = firstVisible;
            }
            selectedItem = previousIndex(selectedItem);
            return;
        }

        // next
        if (down) {
            if (synchronize) {
                selectedItem = firstVisible + visibleItems - 1;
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
            listFullRedraw = true;
        }
        else {
            if (itemCount <= 0) {
                return false;
            }

            if (selectedItem != previousSelection) {
                listPartialRedraw = true;

                // scroll if the selection left the visible range
                if (selectedItem > previousSelection) {
                    if (selectedItem - firstVisible + 1 > visibleItems) {
                        listFullRedraw = true;
                    }
                }
                else if (selectedItem < firstVisible) {
                    listFullRedraw = true;
                }
            }

            // check the visible texts for changes
            for (int i = itemOffset + visibleItems + firstVisible - 1; i >= itemOffset + firstVisible; i--) {
                // Label texts are checked unless the layout is two-column single-line; value texts
                // are checked in every two-column layout.
                if ((!twoColumns || twoColumns && !singleLineValues) && (dirtyRegions[itemTextSlots[i << 1]] || !itemRevealed[itemTextSlots[i << 1]])
                        || twoColumns && (dirtyRegions[itemTextSlots[(i << 1) + 1]] || !itemRevealed[itemTextSlots[(i << 1) + 1]])) {
                    if (i == selectedItem) {
                        listPartialRedraw = true;
                    }
                    else {
                        listFullRedraw = true;
                    }
                }
            }
        }

        if (!listFullRedraw && !listPartialRedraw) {
            return false;
        }
        return true;
    }

    /**
     * Clips to the list with a 2-pixel margin. Without a full redraw it narrows further to the
     * rows between the old and new selection. Example with listRowHeight 16 and firstVisible 0,
     * moving from row 2 to row 3: s = 32, e = 48, and the clip is 35 pixels tall starting at y +
     * 30.
     */
    private static void clipList(Graphics g, int y, int h, boolean center) {
        g.clipRect(0, y - 2, 176, h + 4);

        if (center) {
            y += h - visibleItems * listRowHeight >> 1;
        }

        // only the rows between the old and the new selection
        if (!listFullRedraw) {
            int s = (selectedItem - firstVisible) * listRowHeight;
            int e = (previousSelection - firstVisible) * listRowHeight;

            if (s > e) {
                int t = s;
                s = e;
                e = t;
            }
            g.clipRect(0, y + s - 2, 176, e - s + listRowHeight + 2 + 1);
        }
    }

    /**
     * Paints one frame of the list. The arrows or scroll bar are drawn on every call, but rows
     * only when a redraw flag is set. It then keeps the flags set while the scroll or highlight is
     * still animating, so callers keep calling it each frame.
     */
    private static void drawList(Graphics graphics, int y, int height, boolean forceRedraw, boolean center, boolean fitHighlight, boolean animate) {
        if (itemCount <= 0) {
            return;
        }

        if (selectedItem < 0) {
            selectedItem = 0;
        }

        if (forceRedraw) {
            listPartialRedraw = true;
            listFullRedraw = true;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        ImageSprite arrow;
        // Styles 0 and 1 share the same arrow glyph; every other style uses a different sprite.
        if (displayStyle == 0) {
            arrow = GameScreen.frameSlots[1][0];
        }
        else if (displayStyle == 1) {
            arrow = GameScreen.frameSlots[1][0];
        }
        else {
            arrow = GameScreen.frameSlots[0][6];
        }
        short arrowHeight = arrow.height;

        // visibleItems is computed once, when it is still 0. If rows do not all fit a one-column
        // list, room for an arrow plus 5 pixels is reserved above and below. Example: height 120,
        // listRowHeight 16, arrowHeight 8 and 10 items gives (120 - 26) / 16 = 5 rows.
        if (visibleItems == 0) {
            if ((visibleItems = height / listRowHeight) >= itemCount) {
                visibleItems = itemCount;
            }
            else if (!twoColumns) {
                // leave room for the scroll arrows
                visibleItems = (height - (arrowHeight + 5 << 1)) / listRowHeight;
            }
        }

        int top = y;
        // Centres the list horizontally on the 176-pixel width.
        int left = 176 - listRowWidth >> 1;
        int listPixels = visibleItems * listRowHeight;

        if (center) {
            y += height - listPixels >> 1;
        }
        int visibleTop = y;

        // not all items fit: show a scroll bar or arrows
        if (visibleItems < itemCount) {
            // Two-column lists shift left by half the bar width so list and bar stay centred
            // together. The bar is drawn with the clip opened, and holding a scroll key forces
            // full repaints.
            if (twoColumns) {
                left -= getScrollbarWidth() >> 1;
                resetClip(graphics);
                drawScrollBar(graphics, left + listRowWidth + getScrollbarWidth(), visibleTop, listPixels, itemCount, visibleItems, firstVisible);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                if (scrollDownHeld || scrollUpHeld) {
                    listFullRedraw = true;
                }
            }
            else {
                // Bit 7 of the millisecond clock flips every 128 ms, moving the arrows by one
                // pixel. The top arrow appears only when scrolled down, and the bottom one only
                // while rows remain below.
                arrowBob = (int) System.currentTimeMillis() >> 7 & 1;

                if (firstVisible > 0 && !twoColumns) {
                    drawSprite(graphics, arrow, 88, y - arrowHeight - 5 + arrowBob, 0, 1);
                }
                if (firstVisible + visibleItems != itemCount) {
                    graphics.setClip(0, top, 176, height);
                    drawSprite(graphics, arrow, 88, top + listPixels + (height - listPixels >> 1) + 5 - arrowBob, 1, 17);
                }
            }
        }

        if (!listPartialRedraw && !listFullRedraw) {
            return;
        }

        listPartialRedraw = false;
        listFullRedraw = false;

        int textX;
        if (twoColumns) {
            textX = left + labelIndent;
        }
        else {
            textX = 88;
        }

        // Scrolls just enough to keep the new selection visible. Example: visibleItems 5 and
        // firstVisible 0, moving to row 5 gives 6 > 5, so firstVisible becomes 1.
        if (selectedItem != previousSelection) {
            if (selectedItem > previousSelection) {
                if (selectedItem - firstVisible + 1 > visibleItems) {
                    firstVisible = selectedItem - visibleItems + 1;
                }
            }
            else if (selectedItem < firstVisible) {
                firstVisible = selectedItem;
            }

            // restart the scroll animation from the current position
            scrollCurve[1] = (short) interpolate(moveTime, scrollCurve);
            // The new target is the top of the first visible row. Putting the middle sample
            // halfway between start and target makes a two-step curve, and moveTime is reset to
            // 0 so the ease replays.
            scrollCurve[3] = (short) (listRowHeight * firstVisible);
            scrollCurve[2] = (short) (scrollCurve[3] + scrollCurve[1] >> 1);
            moveTime = 0;

            // Only the old value text is deselected; both texts of the new selection are selected
            // when animating.
            syncItemLength(itemTextSlots[(itemOffset + previousSelection << 1) + 1]);
            previousSelection = selectedItem;

            if (animate) {
                restartItem(itemTextSlots[itemOffset + selectedItem << 1]);
                restartItem(itemTextSlots[(itemOffset + selectedItem << 1) + 1]);
            }
        }

        // Placed at the selection's target row position, so the highlight sits at its final place
        // while the rows ease underneath.
        int highlightY = y + (selectedItem - firstVisible) * listRowHeight;

        // Frame time accumulates so both curves advance. Under 500 ms the list keeps asking for
        // repaints.
        moveTime += GameScreen.elapsedTicks;

        if (animate) {
            if (moveTime < 500) {
                listPartialRedraw = true;
            }

            // pulse is a factor out of 256. The box height is scaled by it and centred both in the
            // row and on its own middle. Example: listRowHeight 16, boxHeight 17 and pulse 128 give
            // pulsedHeight 8 and boxY = highlightY - 1 + 4.
            int pulse = interpolate(moveTime, highlightCurve);
            int outlineColor = 0;
            int boxHeight;
            int boxWidth;
            int fillColor;
            // A fitted highlight takes its height from the selected label's text; the other
            // branches use fixed sizes per style and layout.
            if (fitHighlight && displayStyle != 2) {
                boxHeight = getItemHeight(itemTextSlots[itemOffset + selectedItem << 1]);
                boxWidth = listRowWidth;
                if (displayStyle == 0) {
                    outlineColor = 0;
                    fillColor = 3881787;
                }
                else {
                    outlineColor = 1006427;
                    fillColor = 14392;
                }
            }
            else if (displayStyle == 0) {
                if (twoColumns) {
                    fillColor = 0;
                    outlineColor = 3881787;
                    boxWidth = listRowWidth + 6;
                    boxHeight = listRowHeight + 6;
                }
                else {
                    fillColor = 3881787;
                    outlineColor = 0;
                    boxWidth = 168;
                    boxHeight = 17;
                }
            }
            else if (twoColumns) {
                fillColor = 0;
                boxHeight = listRowHeight + 6;
                boxWidth = listRowWidth + 6;
            }
            else if (displayStyle == 1) {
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
            int pulsedHeight = boxHeight * pulse >> 8;
            int boxY = highlightY + ((listRowHeight - boxHeight >> 1) + (boxHeight - pulsedHeight >> 1));
            // This style draws a panel inside the fill and keeps listPartialRedraw set, so it repaints
            // every frame.
            if (displayStyle == 2 && twoColumns) {
                graphics.setColor(fillColor);
                graphics.fillRect(left + (listRowWidth - boxWidth >> 1), boxY, boxWidth, pulsedHeight);
                drawCorners(graphics, left, boxY + 3, boxWidth - 6, pulsedHeight - 6, 20);
                listPartialRedraw = true;
            }
            else {
                graphics.setColor(fillColor);
                graphics.fillRect(left + (listRowWidth - boxWidth >> 1), boxY, boxWidth, pulsedHeight);
                graphics.setColor(outlineColor);
                graphics.drawRect(left + (listRowWidth - boxWidth >> 1), boxY, boxWidth, pulsedHeight);
            }
        }

        // Rows are clipped to the visible window and offset by the eased scroll value. Rows fully
        // outside the window are skipped, but rowY still advances for them.
        graphics.clipRect(0, visibleTop, 176, listPixels);
        int scroll = interpolate(moveTime, scrollCurve);
        int rowY = y - scroll;
        int iconX = left + (labelIndent >> 1);
        int halfItem = listRowHeight >> 1;
        int labelOffset = 0;
        // In two-line rows the label sits 4 pixels below the row top, above the value.
        if (twoColumns && !singleLineValues) {
            labelOffset = 4;
        }

        for (int item = 0; item < itemCount; item++) {
            if (rowY + listRowHeight > visibleTop && rowY < visibleTop + listPixels) {
                int index;
                int textIndex = (index = itemOffset + item) << 1;
                if (twoColumns) {
                    if (itemIcons[index] >= 0) {
                        drawSprite(graphics, GameScreen.frameSlots[13][itemIcons[index]], iconX, rowY + halfItem, 0, 3);
                    }

                    int valueY;
                    if (singleLineValues) {
                        valueY = rowY + (listRowHeight - getItemHeight(itemTextSlots[textIndex + 1]) >> 1);
                    }
                    else {
                        valueY = rowY + (listRowHeight - valueHeight);
                    }

                    // The selected row, or any row when not animating, uses the selected text
                    // drawing.
                    if (selectedItem != item && animate) {
                        redrawItem(itemTextSlots[textIndex + 1], graphics, textX, valueY, textAnchor, true);
                    }
                    else {
                        drawItemLayout(itemTextSlots[textIndex + 1], graphics, textX, valueY, textAnchor, true);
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
                            redrawItem(itemTextSlots[textIndex], graphics, textX, rowY + labelOffset, textAnchor, true);
                        }
                        blinkCounter = ++blinkCounter % 20;
                    }
                    else {
                        redrawItem(itemTextSlots[textIndex], graphics, textX, rowY + labelOffset, textAnchor, true);
                    }
                }
                else {
                    // The selected label uses style 2, or -1 when the item is not selectable.
                    int style = 2;
                    if (!itemEnabled[itemOffset + item]) {
                        style = -1;
                    }
                    drawItemClipped(itemTextSlots[textIndex], graphics, textX, rowY + labelOffset, textAnchor, style);
                }
                rowY += listRowHeight;
            }
            else {
                rowY += listRowHeight;
            }
        }

        // keep redrawing while the list is still scrolling
        if (scrollCurve[3] != scroll) {
            // The repaint request stays set until the eased scroll reaches the target offset.
            listFullRedraw = true;
        }
        else {
            listFullRedraw = false;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clears the move and hint counts, all counters and progress bytes, and the hint and outcome
     * flags, and re-enables all six slots.
     */
    private static void resetProgress() {
        scoreBonus = 0;
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        for (int i = 0; i < levelProgress.length; i++) {
            levelProgress[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            clueUnseen[i] = true;
        }
        modesUnlocked = false;
        courseJustUnlocked = false;
        gridJustUnlocked = false;
        overallScore = 0;
    }

    /**
     * Record 1 is read first, and it is parsed only when storage is available. Parsing starts at
     * offset 0 and the buffer is dropped afterwards. Success means the parse returned a slot other
     * than -1; otherwise savedChapter is -1.
     */
    private static boolean checkSavedGame() {
        recordOffset = 0;
        if ((recordBuffer = GameCanvas.loadSlot(1)) != null && storageEnabled) {
            savedChapter = readInt();
            recordBuffer = null;
            if (savedChapter != -1) {
                return true;
            }
            return false;
        }
        savedChapter = -1;
        return false;
    }

    /**
     * Needs storage and a successful saveGame. One buffer of bufferSizes[1] bytes, with its
     * first four bytes set to -1, is written to records 1 through 9. The first failed write
     * returns false at once, so later records are not written.
     */
    private static boolean resetSaveRecords() {
        if (storageEnabled) {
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
     * saveCarriedKeys, and restoreState rebuilds a position from saved ints, while a time budget, an
     * interrupt hook and a one-byte record store slot share the same static state.
     */

    /**
     * There is no bound check here: callers rely on buildLines emptying the queue before it fills.
     */
    private static void pushPending(int value) {
        pendingLineIds[pendingLineCount++] = value;
    }

    /**
     * Drops every cached line and loads exactly the queued ids, so any line that is not queued
     * again must be fetched anew.
     */
    private static void buildLines() {
        for (int i = 0; i < 30; i++) {
            lineIds[i] = -1;
            lineBuffers[i].setLength(0);
        }
        // The chapter text block is chosen by currentChapter plus eight times textSetIndex.
        ResourceLoader.openBlock(chapterTextIds[currentChapter + (textSetIndex << 3)]);
        // textOffsets are relative to this position, so each id is reached with a single seek.
        int savedPos = GameCanvas.dataPos;
        int slot = 0;
        // Slots fill in queue order with -1 entries skipped, so a duplicated id takes two slots
        // and findLine returns the first of them.
        for (int pos = 0; pos < pendingLineIds.length; pos++) {
            if (pendingLineIds[pos] >= 0) {
                GameCanvas.dataPos = savedPos + textOffsets[pendingLineIds[pos]];
                rawLineBuffer.setLength(0);
                int len = readLine(rawLineBuffer);
                StringBuffer buffer = lineBuffers[slot];
                buffer.setLength(0);
                for (int charIndex = 0; charIndex < len; charIndex++) {
                    char ch = rawLineBuffer.charAt(charIndex);
                    // A backslash followed by n or N becomes a newline, so a\nb turns into a,
                    // newline, b; a backslash before any other character, or at the end of the
                    // line, is kept.
                    if (ch == '\\') {
                        if (charIndex < len - 1) {
                            if (rawLineBuffer.charAt(charIndex + 1) == 'n'
                                    || rawLineBuffer.charAt(charIndex + 1) == 'N') {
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
                lineIds[slot] = pendingLineIds[pos];
                slot++;
            }
        }
        loadedLineCount = slot;
        pendingLineCount = 0;
        // Empties the queue for the next round of pushPending calls.
        for (int i = 0; i < 30; i++) {
            pendingLineIds[i] = -1;
        }
    }

    /**
     * Linear search of the loaded slots; returns -1 when the id is not loaded.
     */
    private static int findLine(int id) {
        for (int i = 0; i < loadedLineCount; i++) {
            if (lineIds[i] == id) return i;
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
        endingPending = false;
        restartPending = false;
        ResourceLoader.openBlock(chapterTextIds[currentChapter
                              + (textSetIndex << 3)]);
        int savedPos = GameCanvas.dataPos;
        scratchBuffer.setLength(0);
        // The first line holds the number of text lines; a value that parseIntOr cannot read gives
        // 0 lines.
        readLine(scratchBuffer);
        textOffsets =
            new int[GameCanvas.parseIntOr(scratchBuffer.toString(), 0)];
        // Reads each line once just to note where it starts, so textOffsets[0] is the line after
        // the count line.
        for (int i = 0; i < textOffsets.length; i++) {
            textOffsets[i] = GameCanvas.dataPos - savedPos;
            scratchBuffer.setLength(0);
            readLine(scratchBuffer);
        }
        chapterOver = false;
        ResourceLoader.openBlock(chapterTableIds[currentChapter]);
        // Four header bytes give options per record, enter effects, exit effects and effects per
        // option entry.
        optionSlots = GameCanvas.readByte() & 255;
        enterEffectSlots = GameCanvas.readByte() & 255;
        exitEffectSlots = GameCanvas.readByte() & 255;
        optionEffectSlots = GameCanvas.readByte() & 255;
        // Record layout: 6 header values, enter effects, exit effects, options
        recordSize = 6 + enterEffectSlots + exitEffectSlots + optionSlots;
        // For example, 4 options, 2 enter effects and 3 exit effects give a stride of 15, with
        // enter effects at 6, exit effects at 8 and options at 11.
        enterEffectOffset = 6;
        optionOffset = (exitEffectOffset = 6 + enterEffectSlots) + exitEffectSlots;
        // Option entries hold three fixed fields before their effect ids.
        entryStride = 3 + optionEffectSlots;
        menuActions = new int[optionSlots];
        enterEffects = new int[enterEffectSlots];
        exitEffects = new int[exitEffectSlots];
        short keyMapCount;
        keyValues = new int[(keyMapCount = GameCanvas.readShort()) * 6];
        keyCount = 0;
        keyNames = new String[keyMapCount];
        // Each key is a length-prefixed name of one byte per character, then a short, then an int
        // start value that also becomes its committed and working value.
        for (int i = 0; i < keyMapCount; i++) {
            int base = i * 6;
            short len = GameCanvas.readShort();
            scratchBuffer.setLength(0);
            for (int j = 0; j < len; j++) {
                scratchBuffer
                .append((char) (GameCanvas.readByte() & 255));
            }
            keyNames[i] = scratchBuffer.toString();
            keyValues[base] = GameCanvas.readShort();
            keyValues[base + 1] = GameCanvas.readInt();
            keyValues[base + 2] = keyValues[base + 1];
            keyValues[base + 3] = keyValues[base + 1];
            keyCount++;
        }
        // Keys still holding -5 take over the values saved from the previous chapter
        if (currentChapter > 0) {
            for (int i = 0; i < carriedKeyCount; i++) {
                int id;
                if ((id = indexOfKey(carriedKeyNames[i])) >= 0
                        && getKeyField(id, 2) == -5) {
                    // Setting field 1 as well makes resetChapter return to the carried value
                    // instead of -5.
                    setKeyField(id, 2, carriedKeyValues[i]);
                    setKeyField(id, 3, carriedKeyValues[i]);
                    setKeyField(id, 1, carriedKeyValues[i]);
                }
            }
        }
        short recordTotal;
        recordData =
            new short[(recordTotal = GameCanvas.readShort()) * recordSize];
        for (int i = 0; i < recordTotal; i++) {
            int base = i * recordSize;
            recordData[base] = GameCanvas.readShort();
            recordData[base + 1] = GameCanvas.readShort();
            recordData[base + 2] = GameCanvas.readShort();
            recordData[base + 3] = GameCanvas.readShort();
            recordData[base + 4] = GameCanvas.readShort();
            if (recordData[base + 4] != -1) {
                // In the first record of the first chapter with AppSettings.softkeyReverse set,
                // field 5 is forced to 48; the stored short is still read so the stream stays
                // aligned.
                if (i == 0 && currentChapter == 0) {
                    if (AppSettings.softkeyReverse) {
                        recordData[base + 5] = 48;
                        GameCanvas.readShort();
                    } else {
                        recordData[base + 5] =
                            GameCanvas.readShort();
                    }
                } else {
                    recordData[base + 5] =
                        GameCanvas.readShort();
                }
            } else {
                recordData[base + 5] = -1;
            }
            // Each list is stored with its own count and padded here to the fixed width with -1,
            // which every reader treats as empty.
            short aCount = GameCanvas.readShort();
            for (int k = 0; k < aCount; k++) {
                recordData[base + enterEffectOffset
                                  + k] = GameCanvas.readShort();
            }
            for (int k = aCount; k < enterEffectSlots; k++) {
                recordData[base + enterEffectOffset
                                  + k] = -1;
            }
            short bCount = GameCanvas.readShort();
            for (int k = 0; k < bCount; k++) {
                recordData[base + exitEffectOffset
                                  + k] = GameCanvas.readShort();
            }
            for (int k = bCount; k < exitEffectSlots; k++) {
                recordData[base + exitEffectOffset
                                  + k] = -1;
            }
            short cCount = GameCanvas.readShort();
            for (int k = 0; k < cCount; k++) {
                recordData[base + recordSize
                                  - optionSlots + k] = GameCanvas.readShort();
            }
            for (int k = cCount; k < optionSlots; k++) {
                recordData[base + recordSize
                                  - optionSlots + k] = -1;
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
                                    - optionEffectSlots + k] = GameCanvas.readShort();
            }
            for (int k = paramCount; k < optionEffectSlots; k++) {
                entryData[base + entryStride
                                    - optionEffectSlots + k] = -1;
            }
        }
        short effectCount;
        // Effect fields mix shorts, ints and bytes in a fixed order, so these reads must not be
        // reordered.
        effectData = new int[(effectCount = GameCanvas.readShort()) * 9];
        for (int i = 0; i < effectCount; i++) {
            int base = i * 9;
            effectData[base] = GameCanvas.readShort();
            effectData[base + 1] = GameCanvas.readInt();
            effectData[base + 2] = GameCanvas.readByte();
            effectData[base + 3] = GameCanvas.readByte();
            effectData[base + 4] = GameCanvas.readByte();
            effectData[base + 5] = GameCanvas.readByte();
            effectData[base + 6] = GameCanvas.readInt();
            effectData[base + 7] = GameCanvas.readByte();
            effectData[base + 8] =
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
        endingPending = false;
        restartPending = false;
        keyValues = null;
        keyNames = null;
        keyCount = 0;
        recordData = null;
        entryData = null;
        effectData = null;
        menuActions = null;
        enterEffects = null;
        exitEffects = null;
        currentRecord = 0;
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
        endingPending = false;
        restartPending = false;
        currentRecord = 0;
        for (int i = 0; i < keyCount; i++) {
            int base = i * 6;
            keyValues[base + 2] = keyValues[base + 1];
            keyValues[base + 3] = keyValues[base + 1];
        }
        applyRecord(currentRecord);
        chapterOver = false;
    }

    /**
     * Snapshots the committed value of each named key for the next chapter. A key with an empty
     * name keeps a null name, which indexOfKey never matches, so it is not carried over.
     */
    private static void saveCarriedKeys() {
        carriedKeyValues =
            new int[carriedKeyCount = keyCount];
        carriedKeyNames =
            new String[carriedKeyCount];
        for (int i = 0; i < carriedKeyCount; i++) {
            if (keyNames[i].length() > 0) {
                scratchBuffer.setLength(0);
                scratchBuffer.append(keyNames[i]);
                carriedKeyNames[i] = scratchBuffer.toString();
                carriedKeyValues[i] = getKeyField(i, 2);
            }
        }
    }

    /** Loads the texts of a record and collects the options that are currently available. */
    private static void applyRecord(int recordIndex) {
        // The exit effects checked below come from currentRecord, not from recordIndex.
        int base = recordIndex * recordSize;
        // Header, body and footer text ids are queued first so that one buildLines call loads
        // everything.
        pushPending(recordData[base + 1]);
        pushPending(recordData[base + 2]);
        pushPending(recordData[base + 3]);
        if (recordData[base + 4] != -1) {
            pushPending(recordData[base + 5]);
        }
        for (int i = 0; i < enterEffectSlots; i++) {
            enterEffects[i] =
                recordData[base + enterEffectOffset + i];
        }
        for (int i = 0; i < exitEffectSlots; i++) {
            exitEffects[i] =
                recordData[base + exitEffectOffset + i];
        }
        menuCount = 0;
        // An option that fails its check is overwritten by the next candidate, because
        // menuCount grows only on success; slots holding entries 5, 9 and 7, where 9 fails,
        // leave 5 and 7 in places 0 and 1.
        for (int i = 0; i < optionSlots; i++) {
            if (recordData[base + optionOffset + i] != -1) {
                menuActions[menuCount] =
                    recordData[base + optionOffset + i];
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
        failTextId = -1;
        buildLines();
        // A record with no available option marks the end for isFinalChapter.
        if (menuCount == 0) {
            chapterOver = true;
        } else {
            for (int i = 0; i < menuCount; i++) {
                // Each answer line takes the text of an entry that passed, in compacted order.
                copyBuffer(menuLabels[i],
                    getLineBuffer(entryData[menuActions[i] * entryStride + 1]));
            }
        }
        copyBuffer(summaryBuffer, getLineBuffer(recordData[base + 1]));
        copyBuffer(detailBuffer, getLineBuffer(recordData[base + 2]));
        copyBuffer(noteBuffer, getLineBuffer(recordData[base + 3]));
    }

    private static int getKeyField(int index, int field) {
        return keyValues[index * 6 + field];
    }

    /**
     * Returns the committed value of the named key, or -1 when no key has that name.
     */
    private static int getKeyValue(String name, int committedField) {
        if (indexOfKey(name) < 0) {
            return -1;
        } else {
            return keyValues[(indexOfKey(name)
                                 * 6) + 2];
        }
    }

    /**
     * A negative index, which indexOfKey gives for an unknown name, is ignored.
     */
    private static void setKeyField(int index, int field, int value) {
        if (index >= 0) {
            keyValues[index * 6 + field] = value;
        }
    }

    /**
     * Writes only the committed value, field 2; the working value is refreshed from it at the next
     * checkAvailable.
     */
    private static void setKeyValue(String name, int committedField, int value) {
        setKeyField(indexOfKey(name), 2, value);
    }

    private static int getRecordField(int record, int field) {
        return recordData[recordSize * record
                             + field];
    }

    private static int getEntryField(int entry, int field) {
        return entryData[entryStride * entry
                              + field];
    }

    private static int getEffectField(int effect, int field) {
        return effectData[effect * 9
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
        (rangeRandom.nextInt() % (max - min));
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
            getKeyField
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
            setKeyField(target, 3, newValue);
            setKeyField(target, 5, op);
            return;
        case 1:
            int randVal = randomRange(source, operand);
            newValue = applyOperator(current, op, randVal);
            setKeyField(target, 3, newValue);
            setKeyField(target, 5, op);
            return;
        case 2:
            newValue = applyOperator
                       (current, op, getKeyField(source, 2));
            setKeyField(target, 3, newValue);
            setKeyField(target, 5, op);
        default:
            return;
        }
    }

    /**
     * Compares the subject key's working value with the limit: 0 always runs, 1 needs greater, 2
     * less, 3 equal and 4 not equal. On failure the effect does not run, failTextId takes field 8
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
            if (getKeyField(subject, 3) > limit) {
                executeEffect(effect);
            } else {
                failTextId = getEffectField(effect, 8);
                return false;
            }
            break;
        case 2:
            if (getKeyField(subject, 3) < limit) {
                executeEffect(effect);
            } else {
                failTextId = getEffectField(effect, 8);
                return false;
            }
            break;
        case 3:
            if (getKeyField(subject, 3) == limit) {
                executeEffect(effect);
            } else {
                failTextId = getEffectField(effect, 8);
                return false;
            }
            break;
        case 4:
            if (getKeyField(subject, 3) == limit) {
                failTextId = getEffectField(effect, 8);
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
        for (int i = 0; i < keyCount; i++) {
            setKeyField(i, 3,
                getKeyField(i, 2));
        }
        // Effects stack in order, so a later condition sees the changes of earlier effects; an
        // exit effect adding 2 to a key at 3 lets an option that requires more than 4 pass.
        for (int i = 0; i < exitEffectSlots; i++) {
            int recCond;
            if ((recCond = getRecordField(currentRecord,
                    exitEffectOffset + i)) != -1) {
                if (!checkCondition(recCond)) {
                    return false;
                }
            }
        }
        for (int i = 0; i < optionEffectSlots; i++) {
            int entryCond;
            if ((entryCond = getEntryField(menuActions[activeIndex],
                    entryStride - optionEffectSlots + i)) != -1) {
                if (!checkCondition(entryCond)) {
                    return false;
                }
            }
        }
        // Field 0 of the entry names the record the option leads to, whose enter effects are
        // checked last.
        int entry = getEntryField(menuActions[activeIndex], 0);
        for (int i = 0; i < enterEffectSlots; i++) {
            int recCond;
            if ((recCond = getRecordField(entry,
                    enterEffectOffset + i)) != -1) {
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
    private static int indexOfKey(String name) {
        for (int i = 0; i < keyCount; i++) {
            if (keyNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isFinalChapter() {
        if (chapterOver && (currentChapter == 7 || currentChapter == 8)) {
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
        currentRecord = readInt();
        loadChapter();
        int index = 0;
        for (int i = 0; i < keyCount; i++, index += 6) {
            keyValues[index + 2] = readInt();
            keyValues[index + 1] = readInt();
        }
        // Working values are not saved, because checkAvailable recomputes them from the committed
        // ones.
        applyRecord(currentRecord);
    }

    /**
     * Returns the first byte of record 1, creating the store if it is missing.
     */
    private static int readPlaysLeft() {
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
     * time runs out only after 65000 ms of wall time since demoStartTime.
     */
    public static void checkTimeLimit() {
        if (demoPaused) {
            demoPaused = false;
            int pausedFor = (int) (System.currentTimeMillis() - demoPauseStart);
            demoTimeBudget += pausedFor;
        }
        // Differences are cast to int, which holds about 24 days of milliseconds.
        int elapsed = (int) (System.currentTimeMillis() - demoStartTime);
        if (demoTimeBudget < elapsed) {
            GameScreen.gameState = 0;
            gameState = -31;
            demoTimerActive = false;
        }
    }

    static void handleInterrupt() {
        // States 2, 4, 5, 6, 7, 8 and 18 keep the current screen; any other state calls
        // playSound(-1) on the shared instance.
        if (gameState != 2 && gameState != 6 && gameState != 4 && gameState != 5 && gameState != 18 && gameState != 7 && gameState != 8) {
            GameScreen.instance.playSound(-1);
        }
    }

    /*
     * Draws the menu, dialog, pager, choice-list, loading-bar and score screens for a 176-pixel-wide
     * display, picking the routine in paint from the state value gameState and otherwise handing
     * painting to GameScreen.drawLoading. Panels grow open and shrink closed. Each frame
     * GameScreen.elapsedTicks is added to animClock, interpolate maps it through easeCurve to a level
     * that tops out at 255, and a panel height is scaled by level >> 8. Contents are drawn only when
     * the level has reached 255 and the panel is not closing. The shared flags forceRedraw,
     * softKeysDirty and forceAnimEnd tie frames together. Dialog contents live in layout as four ints per
     * slot, chosen by dialogSlot.
     */

    /**
     * Shows text in dialog slot 1 using the alternate row layouts and the narrow 146-pixel panel.
     * Titles come from getText(99, 5) and (99, 4). The text is copied into bodyText, so the
     * caller's String is not kept.
     */
    private static void showConfirm(String text, int secondOptionId, int firstOptionId) {
        dialogSlot = 1;
        activeLayout = altLayoutA;
        activeLayoutB = altLayoutB;
        bodyText.setLength(0);
        bodyText.append(text);
        openDialog(bodyText, getText(99, 5), getText(99, 4), firstOptionId, secondOptionId, true);
    }

    /**
     * Measures and registers a dialog in the current slot. activeLayout is pushed before the
     * contents are built and activeLayoutB after them; restoreLayout pops them in the reverse
     * order. A null layout falls back to the default pair. Setting forceRedraw and zeroing
     * animClock makes drawSlide replay the opening animation over a freshly painted panel.
     */
    private static void openDialog(StringBuffer dialogText, String firstOption, String secondOption, int firstOptionId, int secondOptionId, boolean narrow) {
        if (activeLayout == null) {
            activeLayout = defaultLayoutA;
        }
        if (activeLayoutB == null) {
            activeLayoutB = defaultLayoutB;
        }
        forceRedraw = true;
        saveMenu(activeLayout);
        itemOffset += itemCount;

        // Slot 1 uses indexes 4 to 7 of layout.
        int slotOffset = dialogSlot << 2;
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
        int barArea = listRowHeight * itemCount;
        GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
        int lineHeight = GameScreen.instance.getLineHeight();
        int textHeight;
        int totalHeight;
        // Height is wrapped line count times line height plus barArea plus 17 pixels of padding.
        // With 10 lines of 12 pixels, a 20-pixel bar and a 121 limit, 120 + 20 + 17 = 157 is too
        // tall, so the text clips to (121 - 20 - 17) / 12 = 7 lines, and 84 + 20 + 17 = 121.
        if ((totalHeight = (textHeight = GameScreen.wrapText(dialogText, 146 - getScrollbarWidth()) * lineHeight) + barArea + 17) > maxDialogHeight) {
            // Clip the text to whole lines so the dialog fits the maximum height
            totalHeight = (textHeight = (maxDialogHeight - barArea - 17) / lineHeight * lineHeight) + barArea + 17;
        }

        // Each slot row holds: total height, text height, text item, bar area height
        layout[slotOffset + 1] = textHeight;
        layout[slotOffset] = totalHeight;
        layout[slotOffset + 3] = barArea;
        // The text item is built after the clipping above, so it receives the possibly reduced
        // text height.
        layout[slotOffset + 2] = addTextBlock(dialogText, 146 - getScrollbarWidth(), layout[slotOffset + 1], 0);
        animClock = 0;
        saveMenu(activeLayoutB);
    }

    /**
     * Undoes openDialog: pops the layouts in reverse push order, drops the items, lowers
     * bufferUsed and rewinds the animation.
     */
    private static void restoreLayout() {
        restoreMenu(activeLayoutB);
        clearItems();
        bufferUsed--;
        restoreMenu(activeLayout);
        animClock = 0;
    }

    /**
     * Returns true once the curve level has reached 255. Otherwise it moves animClock to the same
     * end value forceAnimEnd uses and returns false for this call.
     */
    private static boolean isFadedOut() {
        if (interpolate(animClock, easeCurve) < 255) {
            animClock = 16777215;
            return false;
        }
        return true;
    }

    private static void scrollDialogText(boolean scrollUp, boolean scrollDown) {
        updateScrollState(layout[(dialogSlot << 2) + 2], scrollUp, scrollDown);
    }

    /**
     * A displayStyle value other than 0 or 1 draws a full-width band with lines on its top and
     * bottom edges. Value 0 draws a grey box when highlighted and a red one otherwise. Value 1
     * keeps the default colours when highlighted and turns blue otherwise. Boxes are inset 10
     * pixels and are 156 wide.
     */
    private static void drawPopup(Graphics screenGraphics, int y, int height, boolean highlighted) {
        if (displayStyle != 0 && displayStyle != 1) {
            screenGraphics.setColor(0x1018);
            screenGraphics.fillRect(0, y, 176, height);
            screenGraphics.setColor(0x26BFBF);
            screenGraphics.drawLine(0, y, 176, y);
            screenGraphics.drawLine(0, y + height, 176, y + height);
            return;
        }
        int fillColor = 0x171D;
        int borderColor = 0x26BFBF;
        if (displayStyle == 0) {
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
        animClock += GameScreen.elapsedTicks;
        if (forceAnimEnd) {
            animClock = 16777215;
            forceAnimEnd = false;
        }
        // While fully open, items are unloaded and the text item is updated on every frame.
        if (interpolate(animClock, easeCurve) == 255) {
            updateItemTexts();
            updateItem(layout[(dialogSlot << 2) + 2]);
        }

        int slot = dialogSlot << 2;
        int fullHeight = layout[slot];
        int animLevel = interpolate(animClock, easeCurve);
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

        // forceRedraw stays set from openDialog until the contents appear, so the panel is
        // repainted on every opening frame and on every closing frame.
        if (forceRedraw || revert) {
            drawPopup(screenGraphics, yOffset, animY, highlighted);
        }
        if (animLevel >= 255 && !revert) {
            int textItem;
            // Only a dirty text item is repainted. The clip is limited to its area, the panel is
            // repainted beneath it, and the x is (176 - offset / 2) / 2.
            if (needsRedraw(textItem = layout[slot + 2])) {
                clipToItem(screenGraphics, textItem, 176 - (getScrollbarSpace(layout[slot + 2]) >> 1) >> 1, yOffset + 7, 1);
                drawPopup(screenGraphics, yOffset, animY, highlighted);
                drawItemDefault(textItem, screenGraphics, 176 - (getScrollbarSpace(layout[slot + 2]) >> 1) >> 1, yOffset + 7, 1);
                resetClip(screenGraphics);
            }
            // Passes the stored, possibly clipped, text height as the visible height.
            drawItemScrollbar(layout[slot + 2], screenGraphics, 161, yOffset + 7, layout[slot + 1]);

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
     * animClock itself.
     */
    private static void drawBar(Graphics screenGraphics, boolean revert) {
        if (forceAnimEnd) {
            animClock = 16777215;
            forceAnimEnd = false;
        }
        int dt = GameScreen.elapsedTicks;
        animClock += dt;
        int barTop = 2;
        if (promptTitleItem >= 0) {
            barTop = 2 + (getItemHeight(promptTitleItem) + 5);
        }

        int animLevel = interpolate(animClock, easeCurve);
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
            if (promptTextItem < 0 || itemRevealed[promptTextItem]) {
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

            if (promptTitleItem >= 0) {
                redrawItem(promptTitleItem, screenGraphics, 88, yOffset + 2, 1, true);
            }

            // Text below the bar changes with time: firstStatusItem at first, secondStatusItem after 2000
            // units, and promptTextItem once the bar is full.
            if (promptTextItem >= 0) {
                int shownItem = firstStatusItem;
                if (done != 0) {
                    shownItem = promptTextItem;
                } else if (elapsed > 2000) {
                    shownItem = secondStatusItem;
                }

                // Centres the shown item vertically within a row of maxRowHeight pixels, 14 pixels
                // below the bar top.
                redrawItem(shownItem, screenGraphics, 88, yOffset + barTop + 12 + 2 + (maxRowHeight - getItemHeight(shownItem) >> 1), 1, true);
                updateItem(shownItem);
            }

            // A 146-pixel white frame at x 15 holds a red fill inset by one pixel. The 144-pixel
            // limit ends the fill at 160, inside the frame's right edge at 161.
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(15, yOffset + barTop, 146, 12);
            screenGraphics.setColor(0xA01A1A);
            screenGraphics.fillRect(16, yOffset + barTop + 1, fillWidth, 10);
            updateItem(promptTitleItem);
        }
        // Keeps forceRedraw set on every closing frame and clears it after an opening frame.
        forceRedraw = revert;
    }

    /**
     * Prepares pager contents: a wrapped text block at the top and a status block at menuAreaHeight.
     * Their item ids are kept in titleItem and pageBodyItem for drawPager, and animClock is rewound
     * so the pager opens from zero.
     */
    private static void setupText(StringBuffer text, StringBuffer status) {
        setSoftKeys(-1, 2);
        bufferUsed = 0;
        resetAllItems();
        animClock = 0;
        pageTextWidth = 156 - getScrollbarWidth();
        titleItem = addTextBlockWrapped(text, pageTextWidth, 0, 0, 30, true);
        pageBodyItem = addTextBlock(status, pageTextWidth, menuAreaHeight, 0);
        forceRedraw = true;
    }

    /**
     * Items are updated only once the panel is fully open. The clock is advanced after the check,
     * so updates start on the frame after the level reaches 255.
     */
    private static void advanceAnimation() {
        if (interpolate(animClock, easeCurve) == 255) {
            updateAllItems();
        }

        animClock += GameScreen.elapsedTicks;
    }

    /**
     * Draws the pager panel between y 9 and 25 pixels above the bottom, centred within that span.
     * It never advances animClock itself. With a 208-pixel screen, maxHeight is 174; level 128
     * gives 87 pixels, so yOffset = 9 + 43 = 52.
     */
    private static void drawPager(Graphics graphics, boolean reverse) {
        if (forceAnimEnd) {
            animClock = 16777215;
            forceAnimEnd = false;
        }

        int maxHeight = GameScreen.screenHeight - 9 - 25;
        int animLevel = interpolate(animClock, easeCurve);
        int animHeight = maxHeight * animLevel >> 8;

        if (reverse) {
            animHeight = maxHeight - animHeight;
        }

        int yOffset = 9 + (maxHeight - animHeight >> 1);

        if (forceRedraw || softKeysDirty || reverse) {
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
                dirtyRegions[titleItem] = true;
                dirtyRegions[pageBodyItem] = true;
            }
            if (needsRedraw(titleItem)) {
                clipToItem(graphics, titleItem, 88, 20, 1);
                drawPanel(graphics, yOffset, animHeight);
                drawItemDefault(titleItem, graphics, 88, 20, 1);
            }

            if (needsRedraw(pageBodyItem)) {
                resetClip(graphics);
                clipToItem(graphics, pageBodyItem, 176 - (getScrollbarWidth() >> 1) >> 1, 45, 1);
                drawPanel(graphics, yOffset, animHeight);
                drawItemDefault(pageBodyItem, graphics, 176 - (getScrollbarWidth() >> 1) >> 1, 45, 1);
            }
            resetClip(graphics);
            // The footer is drawn from x 172, y 45, with menuAreaHeight as its last argument.
            drawItemScrollbar(pageBodyItem, graphics, 172, 45, menuAreaHeight);

            forceRedraw = false;
        }
    }

    /**
     * Paints the scrolling grid background, the splash image and the blinking prompt. When animate
     * is false and softKeysDirty is set, the clip limits drawing to the bottom 20-pixel strip. Only
     * animated calls with no pending clear advance gridScroll.
     */
    private static void drawBackground(Graphics screenGraphics, boolean animate) {
        if (!animate && softKeysDirty) {
            screenGraphics.setClip(0, softKeyY, 176, 20);
        }
        if (animate && !softKeysDirty) {
            gridScroll += GameScreen.elapsedTicks;
        }
        // The grid moves one pixel per 32 clock units and repeats every 20 pixels; gridScroll
        // 1000 gives (1000 >> 5) % 20 = 11.
        int gridOffset = (gridScroll >> 5) % 20;

        drawTiled(screenGraphics, 0, 0, 176, GameScreen.screenHeight, GameScreen.frameSlots[12][0]);
        screenGraphics.setColor(0x042F2F);
        for (int i = gridOffset; i < 176; i += 20) {
            screenGraphics.drawLine(i, 0, i, GameScreen.screenHeight);
        }
        for (int i = gridOffset; i < GameScreen.screenHeight; i += 20) {
            screenGraphics.drawLine(0, i, 176, i);
        }
        drawSoftKeys(screenGraphics);

        // The splash image is loaded lazily. If loading throws, the stack trace is printed, the
        // field stays null and the next call tries again.
        if (splashImage == null) {
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the image on x 88 with its top at
        // y 21.
        screenGraphics.drawImage(splashImage, 88, 21, 17);

        if (gameState == 2 && demoMode) {
            resetClip(screenGraphics);
            GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
            // The prompt blinks: shown for half of each 20-step cycle
            if (demoLabelBlink >= 10) {
                drawAnchoredString(screenGraphics, getText(0, 179), 88, 10, 17);
            }

            // The pre-increment runs before the modulo, so the counter cycles 0 to 19 and the
            // prompt is visible on ten frames out of every twenty.
            demoLabelBlink = ++demoLabelBlink % 20;
        }

        if (animate) {
            // Animated calls also paint the list rows from y 80, stopping 30 pixels above the
            // bottom edge.
            drawMenu(screenGraphics, 80, GameScreen.screenHeight - 80 - 30, true, true);
            updateItemTexts();
        }

        resetClip(screenGraphics);
    }

    /**
     * Like drawPager, but it advances animClock itself and draws clue rows and a list. The
     * background is painted only while opening. The music flag forces the panel to be repainted.
     */
    private static void drawChoices(Graphics screenGraphics, boolean revert) {
        int maxHeight = GameScreen.screenHeight - 9 - 25;

        if (forceAnimEnd) {
            animClock = 16777215;
            forceAnimEnd = false;
        }

        int animLevel = interpolate(animClock += GameScreen.elapsedTicks, easeCurve);
        int animHeight = maxHeight * animLevel >> 8;

        if (revert) {
            animHeight = maxHeight - animHeight;
        }

        if ((forceRedraw || softKeysDirty) && !revert) {
            drawBackground(screenGraphics, false);
        }
        if (forceRedraw || itemPanelDirty || revert) {
            drawPanel(screenGraphics, 9 + (maxHeight - animHeight >> 1), animHeight);
            GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
        }

        if (animLevel >= 255 && !revert) {
            if (needsRedraw(titleItem)) {
                clipToItem(screenGraphics, titleItem, 88, 20, 1);
                drawPanel(screenGraphics, 9 + (maxHeight - animHeight >> 1), animHeight);
                drawSingleLineItem(titleItem, screenGraphics, 88, 20, 1);
                resetClip(screenGraphics);
            }
            if (isRepaintNeeded()) {
                // The list occupies y 45 with height menuAreaHeight, repainted under a clip only when
                // isRepaintNeeded reports a change.
                clipList(screenGraphics, 45, menuAreaHeight, true);
                drawPanel(screenGraphics, 9 + (maxHeight - animHeight >> 1), animHeight);
                drawMenu(screenGraphics, 45, menuAreaHeight, true, true);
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
        if (!forceRedraw && softKeysDirty) {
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
     * slides, 4 and 14 for the pager, and 6 and 15 for choices. The fall-through call to drawLoading
     * always happens while transitioning; when painting is refused otherwise, it is skipped only
     * for states -123 and 124.
     */
    static void paint(Graphics screenGraphics) {
        if (GameScreen.isQueueReady() && !loadingChapter) {
            switch (gameState) {
                case -50:
                    resetClip(screenGraphics);
                    blackScreen = false;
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
                    if (forceRedraw || softKeysDirty) {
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
                // Three rows are used, and row 2 is centred in bodyTextHeight. On a full redraw
                // all three are marked dirty; otherwise only the bottom strip is cleared.
                case 47: {
                    if (forceRedraw || softKeysDirty) {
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
                    drawSoftKeys(screenGraphics);
                    // Rows 0 and 1 sit 40 and 25 pixels above row 2's top.
                    int rowY = 50 + (bodyTextHeight - getItemHeight(2) >> 1);
                    if (!itemRevealed[0] || dirtyRegions[0] || forceRedraw) {
                        clipToItem(screenGraphics, 0, 88, rowY - 40, 1);
                        drawBackdrop(screenGraphics);
                        drawSingleLineItem(0, screenGraphics, 88, rowY - 40, 1);
                        resetClip(screenGraphics);
                    }
                    if (!itemRevealed[1] || dirtyRegions[1] || forceRedraw) {
                        clipToItem(screenGraphics, 1, 88, rowY - 25, 1);
                        drawBackdrop(screenGraphics);
                        drawSingleLineItem(1, screenGraphics, 88, rowY - 25, 1);
                        resetClip(screenGraphics);
                    }
                    if (!itemRevealed[2] || dirtyRegions[2] || forceRedraw) {
                        clipToItem(screenGraphics, 2, 176 - (getScrollbarSpace(2) >> 1) >> 1, rowY, 1);
                        drawBackdrop(screenGraphics);
                        drawItemDefault(2, screenGraphics, 176 - (getScrollbarSpace(2) >> 1) >> 1, rowY, 1);
                        resetClip(screenGraphics);
                    }
                    drawItemScrollbar(2, screenGraphics, 172, 50, bodyTextHeight);
                    updateAllItems();
                    softKeysDirty = false;
                    forceRedraw = false;
                    break;
                }
                case 50:
                    paintStoryScreen(screenGraphics);
                    forceRedraw = false;
                    break;
                // An overlay drawn on top of the scene. When field 4 of currentRecord equals 2
                // and blackScreen is set, a black screen replaces the scene. The overlay is an
                // alternate panel, the progress bar or a slide, checked in that order.
                case 52:
                    if (fullRedraw || forceRedraw) {
                        if (getRecordField(currentRecord, 4) == 2 && blackScreen) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 176, GameScreen.screenHeight);
                        } else {
                            paintStoryScreen(screenGraphics);
                        }
                    }
                    if (showingItemPanel) {
                        drawScroll(screenGraphics, false);
                    } else if (showingProgress) {
                        drawBar(screenGraphics, false);
                    } else {
                        drawSlide(screenGraphics, false, !restartPending);
                    }
                    if (fullRedraw) {
                        fullRedraw = false;
                    }
                    break;
                case 53:
                    if (getRecordField(currentRecord, 4) == 2 && blackScreen) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, GameScreen.screenHeight);
                    } else {
                        paintStoryScreen(screenGraphics);
                    }
                    if (showingItemPanel) {
                        drawScroll(screenGraphics, true);
                    } else if (showingProgress) {
                        drawBar(screenGraphics, true);
                    } else {
                        drawSlide(screenGraphics, true, true);
                    }
                    // After closing, these flags make the next state repaint the scene and all
                    // panels whole.
                    fullRedraw = true;
                    forceRedraw = true;
                    layersDirty = true;
                    break;
                case 54:
                case 58:
                    paintLayers(screenGraphics, 2);
                    drawSlide(screenGraphics, false, true);
                    break;
                case 70:
                    setSoftKeys(-1, -1);
                    if (!blackoutShown) {
                        advanceBonusTimer();
                        paintStoryScreen(screenGraphics);
                        // The opening transition runs on transitionTimer, while the reverse runs on
                        // 850 - transitionTimer, so the same drawing plays backwards.
                        drawSegmentedBar(screenGraphics, 88, GameScreen.screenHeight >> 1, 176, GameScreen.screenHeight, transitionTimer);
                        break;
                    }
                    advanceBonusTimer();
                    paintStoryScreen(screenGraphics);
                    drawSegmentedBar(screenGraphics, 88, GameScreen.screenHeight >> 1, 176, GameScreen.screenHeight, 850 - transitionTimer);
                    break;
                case 81: {
                    screenGraphics.setClip(0, 0, 176, GameScreen.screenHeight);
                    screenGraphics.setColor(0);
                    // Black 3-pixel bands cover the top and bottom edges.
                    screenGraphics.fillRect(0, 0, 176, 3);
                    screenGraphics.fillRect(0, GameScreen.screenHeight - 3, 176, 3);
                    resetClip(screenGraphics);
                    if (softKeysDirty) {
                        paintLayers(screenGraphics, 2);
                    }
                    int menuHeight = GameScreen.screenHeight - 30 - 35;
                    if (keyValues != null) {
                        // When score slots exist, the list shrinks to leave room for the score box
                        // and a 5-pixel gap.
                        menuHeight -= 5 + ClueScreen.scoreBoxHeight;
                    }
                    if (isRepaintNeeded()) {
                        if (!forceRedraw) {
                            clipList(screenGraphics, 30, menuHeight, true);
                            layersDirty = true;
                        }
                        paintLayers(screenGraphics, 2);
                        resetClip(screenGraphics);
                    }
                    drawMenu(screenGraphics, 30, menuHeight, true, true);
                    if (forceRedraw) {
                        if (keyValues != null) {
                            if (displayStyle == 1) {
                                drawFrameOutline(screenGraphics, 10, scoreBoxTop, 156, ClueScreen.scoreBoxHeight, 0x26BFBF);
                            } else {
                                screenGraphics.setColor(0xFFFFFF);
                                screenGraphics.drawRect(10, scoreBoxTop, 156, ClueScreen.scoreBoxHeight);
                            }
                            GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
                            bannerBuffer.setLength(0);
                            bannerBuffer.append(getText(1, 19));
                            bannerBuffer.append(getKeyValue("score", 2) + scoreBonus);
                            bannerBuffer.append("\n");
                            GameScreen.appendFormatted(bannerBuffer, getText(99, 14), currentChapter + 1);
                            bannerBuffer.append("\n");
                            bannerBuffer.append(getText(1, 20));
                            // Fixed-point percentage of currentChapter out of 8: currentChapter 3 gives
                            // (3072 / 8) * 100 >> 10 = 37.
                            bannerBuffer.append((currentChapter << 10) / chapterCount * 100 >> 10);
                            bannerBuffer.append("%");
                            // The three text lines are centred vertically in the score box.
                            int textHeight = GameScreen.instance.getLineHeight() * 3;
                            drawMultiline(screenGraphics, bannerBuffer, 88, scoreBoxTop + (ClueScreen.scoreBoxHeight - textHeight >> 1), 1);
                        }
                        forceRedraw = false;
                    }
                    break;
                }
                case 82:
                case 84:
                case 85:
                    resetClip(screenGraphics);
                    if (softKeysDirty) {
                        paintLayers(screenGraphics, 2);
                    }
                    if (isRepaintNeeded()) {
                        // The list starts at y 50. Its repaint marks the title row dirty, so the
                        // title is drawn again on top at y 30.
                        int menuHeight = GameScreen.screenHeight - 50 - 35;
                        if (!forceRedraw) {
                            clipList(screenGraphics, 50, menuHeight, false);
                        }
                        layersDirty = true;
                        paintLayers(screenGraphics, 2);
                        drawList(screenGraphics, 50, menuHeight, true, false, false, false);
                        resetClip(screenGraphics);
                        dirtyRegions[titleItem] = true;
                    }
                    if (needsRedraw(titleItem)) {
                        clipToItem(screenGraphics, titleItem, 88, 30, 1);
                        layersDirty = true;
                        paintLayers(screenGraphics, 2);
                        redrawItem(titleItem, screenGraphics, 88, 30, 1, true);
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
                    if (forceRedraw || softKeysDirty) {
                        drawBackdrop(screenGraphics);
                        drawSoftKeys(screenGraphics);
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
                    if (forceRedraw || softKeysDirty) {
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
                    animClock += GameScreen.elapsedTicks;
                    break;
                case 180:
                case 182:
                    if (forceRedraw) {
                        drawBackdrop(screenGraphics);
                    }
                    drawSlide(screenGraphics, false, true);
                    drawSoftKeys(screenGraphics);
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
            if (softKeysDirty) {
                softKeysDirty = false;
            }
            return;
        }
        if (gameState != -123 && gameState != 124 || loadingChapter) {
            GameScreen.drawLoading(screenGraphics);
        }
    }

    /*
     * Runs the game's front end and level flow as a frame-driven state machine: run() is called once
     * per frame, samples keys, executes the case for the current state and then commits queuedState.
     * Negative states build a screen once (menus, dialogs, text blocks, softkeys) and hand over to a
     * positive state that polls input for it every frame. Dialogs and transitions pass their target
     * through returnState, fallbackState, nextState or pauseAction, so the setup state
     * must assign these before the waiting state reads them. All data is static and shared across
     * frames: reusable text buffers, selection indexes, progress values read through getKeyValue, and the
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
			cheatUnlocked = true;
			if (currentChapter < 7 && currentChapter >= 0) {
				queuedState = -58;
			}
		}
		// Until the engine reports it is loaded, each frame does one loading step and returns, so
		// no state logic runs; resetQueue runs once, on the frame loading completes.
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
		boolean pressedSelect = GameScreen.instance.isKeyDown((byte) 27);
		boolean pressedCancel = GameScreen.instance.isKeyDown((byte) 29);
		if (pressedSelect) {
			if (!selectKeyHeld) {
				softKeysDirty = true;
			}
			selectKeyHeld = true;
		} else {
			selectKeyHeld = false;
		}
		if (pressedCancel) {
			if (!cancelKeyHeld) {
				softKeysDirty = true;
			}
			cancelKeyHeld = true;
		} else {
			cancelKeyHeld = false;
		}
		// Each action has two key codes, and the directional checks fire on first press and then
		// again every 250 ms while the key is held.
		boolean actionPressed = GameScreen.instance.wasKeyPressed((byte) 8) || GameScreen.instance.wasKeyPressed((byte) 21);
		boolean leftKey = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
		boolean rightKey = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
		boolean upKey = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
		boolean downKey = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
		if (gameState == 50 || gameState == 52) {
			chapterPlayTime += GameScreen.elapsedTicks;
		}
		// Labelled so that the nested switch in state -52 can leave this switch without reaching
		// its own queuedState assignment.
		stateSwitch: switch (gameState) {
			// Error message reached from state 180 when the settings record could neither be read
			// nor written.
			case -182:
				bufferUsed = 0;
				resetAllItems();
				initSimpleMenu();
				setSoftKeys(4, -1);
				setText(bodyText, getText(0, 176));
				showMessage(bodyText);
				queuedState = 182;
				break;
			// First-run message screen; state 180 then checks the settings record.
			case -180:
				setText(bodyText, getText(0, 178));
				openDialog(bodyText, null, null, -1, -1, false);
				scrollToEnd(layout[(dialogSlot << 2) + 2]);
				queuedState = 180;
				break;
			case -126:
				showQuestion(getText(0, 2), 200, returnState);
				queuedState = 126;
				break;
			// Start of the splash cycle: each of states 124, 125 and 123 lasts 3000 ms or until a
			// key is pressed, using animClock.
			case -123:
				setSoftKeys(-1, -1);
				animClock = 0;
				forceRedraw = true;
				queuedState = 124;
				break;
			// Sound prompt; state 121 enables sound only when the tag chosen is 1.
			case -121:
				bufferUsed = 0;
				resetAllItems();
				initSimpleMenu();
				showQuestion(getText(0, 137), 1, 0);
				setSoftKeys(4, 3);
				forceRedraw = true;
				queuedState = 121;
				break;
			// These pause actions only record which action is being confirmed; -80, the rebuilt
			// pause menu, is where cancelling returns.
			case -94:
				pauseAction = 94;
				pauseCancelState = -80;
				queuedState = -90;
				break;
			case -93:
				pauseAction = 93;
				pauseCancelState = -80;
				queuedState = -90;
				break;
			case -92:
				setSoftKeys(4, 2);
				showConfirm(getText(0, 44), 92, -80);
				queuedState = 90;
				break;
			// Text 0 asks about action 89, text 47 about 93, and text 1 about any other action
			// such as 88 or 94.
			case -90: {
				setSoftKeys(4, 2);
				int textId = 1;
				if (pauseAction == 89) {
					textId = 0;
				} else if (pauseAction == 93) {
					textId = 47;
				}
				showConfirm(getText(0, textId), pauseAction, pauseCancelState);
				queuedState = 90;
			}
			// falls through: the confirmation handles input in the same frame
			case 90: {
				handleNavigation(upKey, downKey, false);
				// Confirming takes the tag of the focused choice as the action; cancelling forces
				// -80. Both go through state 91, which waits for the transition before jumping.
				if (actionPressed || releasedSelect) {
					pauseAction = selectedId();
					queuedState = 91;
				}
				if (releasedCancel) {
					pauseAction = -80;
					queuedState = 91;
				}
				break;
			}
			case -89:
				pauseAction = 89;
				pauseCancelState = -80;
				queuedState = -90;
				break;
			case -88:
				pauseAction = 88;
				pauseCancelState = -80;
				queuedState = -90;
				break;
			// Rebuilds the pause menu; while not in play it offers the three inventory panels (82,
			// 84, 85), and during play it offers restart (-93) and a save-related entry that goes
			// to -92 or -94 depending on whether keyValues exists.
			case -80:
				GameScreen.resetQueue();
				initSimpleMenu();
				addItem(getText(0, 45), 86);
				if (pausedEngineState == 0) {
					addItem(getText(0, 175), 82);
					addItem(getText(0, 41), 84);
					addItem(getText(0, 42), 85);
				} else {
					addItem(getText(0, 46), -93);
					if (keyValues != null) {
						addItem(getText(0, 43), -92);
					} else {
						addItem(getText(0, 43), -94);
					}
				}
				// The toggle entry's label reflects the current setting: text 140 when
				// GameScreen.musicMode is 1, otherwise text 139.
				if (GameScreen.musicMode == 1) {
					addItem(getText(0, 140), 87);
				} else {
					addItem(getText(0, 139), 87);
				}
				addItem(getText(0, 142), -89);
				addItem(getText(0, 143), -88);
				restoreScroll(pauseMenuScroll);
				queuedState = 81;
				titleItem = layoutText(getText(0, 38));
				setSoftKeys(4, 8);
				forceRedraw = true;
				break;
			case -58:
				setText(bodyText, getText(1, 175));
				openDialog(bodyText, null, null, -1, -1, false);
				// Set to 16777215 (0xFFFFFF) here, as in state 17.
				animClock = 16777215;
				scrollToEnd(layout[(dialogSlot << 2) + 2]);
				queuedState = 58;
				break;
			// Builds the level summary; it runs after state 58 has already advanced currentChapter, so
			// for any level but the last it shows currentChapter rather than currentChapter + 1 and uses
			// parRounds[currentChapter - 1].
			case -54: {
				if (savedChapter < 0) {
					savedChapter = 0;
				}
				bodyText.setLength(0);
				if (isFinalChapter()) {
					GameScreen.appendFormatted(bodyText, getText(99, 14), currentChapter + 1);
				} else {
					GameScreen.appendFormatted(bodyText, getText(99, 14), currentChapter);
				}
				bodyText.append(getText(1, 44));
				if (chapterOver && !isFinalChapter()) {
					bodyText.append("\n");
					bodyText.append(getText(1, 43));
					// Shows only the first active quest: the first inventory key of the form 'q'
					// plus a digit with count 1; for example "q3" gives quest index 2.
					for (int n = 0; n < keyCount; n++) {
						char digit;
						if (keyNames[n].length() != 0 && keyNames[n].charAt(0) == 'q' && getKeyField(n, 2) == 1
								&& (digit = keyNames[n].charAt(1)) <= '9' && digit >= '0') {
							int quest = keyNames[n].charAt(1) - 48 - 1;
							bodyText.append(getHintText(quest));
							bodyText.append("\n");
							break;
						}
					}
				}
				bodyText.append(getText(1, 172));
				// play time as hours, minutes and seconds
				long hours = chapterPlayTime / 3600000;
				int rest = (int) (chapterPlayTime - hours * 3600000L);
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
				// chapterPlayTime is cleared once shown, so the next level's total starts from zero.
				chapterPlayTime = 0;
				int parTime;
				if (isFinalChapter()) {
					parTime = parRounds[currentChapter];
				} else {
					parTime = parRounds[currentChapter - 1];
				}
				// Finishing within par time adds a 500 point bonus to the stored score before the
				// rating is computed.
				if (roundsPlayed <= parTime) {
					bodyText.append("\n");
					bodyText.append(getText(1, 23));
					bodyText.append(500);
					setKeyValue("score", 2, getKeyValue("score", 2) + 500);
				}
				roundsPlayed = 0;
				bodyText.append("\n");
				bodyText.append(getText(1, 22));
				int rating = 2;
				if (totalCredits != 0) {
					int score = getKeyValue("score", 2);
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
				bodyText.append(getText(1, ratingTextIds[rating]));
				bodyText.append("\n");
				bodyText.append(getText(1, 21));
				// The total shown is the stored score plus the score carried in scoreBonus.
				bodyText.append(getKeyValue("score", 2) + scoreBonus);
				if (courseJustUnlocked || gridJustUnlocked) {
					bodyText.append("\n\n");
					bodyText.append(getText(1, 24));
					if (courseJustUnlocked) {
						bodyText.append(getText(0, 53));
						if (gridJustUnlocked) {
							bodyText.append(", ");
						}
					}
					if (gridJustUnlocked) {
						bodyText.append(getText(0, 61));
					}
				}
				// Unlock flags are cleared after the first summary so the unlock notice appears
				// only once.
				courseJustUnlocked = false;
				gridJustUnlocked = false;
				if (isFinalChapter()) {
					openDialog(bodyText, null, getText(99, 15), 1, 0, true);
				} else {
					openDialog(bodyText, getText(99, 16), null, 1, 0, true);
				}
				saveGame();
				queuedState = 54;
				break;
			}
			// Shows the next script entry; past the end of the script an empty line is used, which
			// leads straight back to play.
			case -52: {
				showingProgress = false;
				showingItemPanel = false;
				int scriptType = nextScriptLine <= lineCount ? lineTypes[nextScriptLine] : 0;
				StringBuffer scriptLine;
				if (nextScriptLine > lineCount) {
					titleBuffer.setLength(0);
					scriptLine = titleBuffer;
				} else {
					scriptLine = lines[nextScriptLine++];
				}
				switch (scriptType) {
					case 1:
					case 3:
					case 4: {
						showingProgress = true;
						animClock = 0;
						elapsed = 0;
						elapsedLocked = 0;
						int indent = 0;
						if (displayStyle == 0) {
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
						promptTitleItem = addTextBlockAtSpeed(bannerBuffer, 146, GameScreen.screenHeight, indent, 30);
						// Prompt height is a 16 pixel base, 5 plus the title height, and 5 plus
						// the tallest of the body and the two label blocks.
						panelHeight += 5 + getItemHeight(promptTitleItem);
						int leftId = 167;
						int rightId = 168;
						if (scriptType == 3) {
							leftId = 165;
							rightId = 166;
						}
						bannerBuffer.setLength(0);
						bannerBuffer.append(getText(1, leftId));
						firstStatusItem = addTextBlockAtSpeed(bannerBuffer, 146, GameScreen.screenHeight, indent, 10);
						bannerBuffer.setLength(0);
						bannerBuffer.append(getText(1, rightId));
						secondStatusItem = addTextBlockAtSpeed(bannerBuffer, 146, GameScreen.screenHeight, indent, 10);
						if ((maxRowHeight = getItemHeight(promptTextItem = addTextBlockAtSpeed(scriptLine, 146, GameScreen.screenHeight, indent, 30))) < getItemHeight(firstStatusItem)) {
							maxRowHeight = getItemHeight(firstStatusItem);
						}
						if (maxRowHeight < getItemHeight(secondStatusItem)) {
							maxRowHeight = getItemHeight(secondStatusItem);
						}
						panelHeight += 5 + maxRowHeight;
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
						showingItemPanel = true;
						ImageSprite[] items = GameScreen.loadSprites(24587);
						if (activeLayout == null) {
							activeLayout = defaultLayoutA;
						}
						if (activeLayoutB == null) {
							activeLayoutB = defaultLayoutB;
						}
						loadedSprites = items;
						saveMenu(activeLayout);
						itemOffset += itemCount;
						initMenu(146, 16, false, false, 0, 0, 0, 0, 0);
						addItem(getText(1, 7), 0);
						// Item panel height is 10 + first item height + 10 + listRowHeight * itemCount
						// + 5, so the panel must be sized after saveMenu(activeLayout) has set
						// listRowHeight and itemCount.
						layout[dialogSlot << 2] = 10 + items[0].height + 10 + listRowHeight * itemCount + 5;
						animClock = 0;
						saveMenu(activeLayoutB);
						itemPanelDirty = true;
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
						// later queuedState = 52 is bypassed.
						queuedState = 50;
						break stateSwitch;
				}
				queuedState = 52;
				break;
			}
			case -50: {
				// Reloads the element indexes from stored values because they may have been reset
				// to -1 after the previous level.
				currentBackground = getKeyValue("bg", 2);
				charId = getKeyValue("char1", 2);
				heartIndex = getKeyValue("heart_rate", 2);
				mapIndex = getKeyValue("map", 2);
				if (charId != -1) {
					resetCharacterBanner();
				}
				refreshScreen();
				playChapterMusic();
				setSoftKeys(0, 1);
				setupRecordTexts();
				int levelType = getRecordField(currentRecord, 4);
				boolean hasScript = false;
				// Only level types other than -1, 1 and 2 run an opening script.
				if (levelType != -1 && levelType != 2 && levelType != 1) {
					int scriptId = getRecordField(currentRecord, 5);
					hasScript = true;
					clearLines();
					addLine(getLineBuffer(scriptId), 0);
				}
				if (hasScript) {
					queuedState = -52;
				} else {
					queuedState = 50;
				}
				forceRedraw = true;
				break;
			}
			// Loads or starts a game. When continuing, record 2 + savedChapter is read as three
			// ints in order: scoreBonus, chapterPlayTime, roundsPlayed. With savedChapter -1 this reads
			// record 1.
			case -48:
				blackoutShown = false;
				clearState();
				if (resumeFromSave) {
					recordOffset = 0;
					if ((recordBuffer = GameCanvas.loadSlot(2 + savedChapter)) != null) {
						restoreState();
						scoreBonus = readInt();
						chapterPlayTime = readInt();
						roundsPlayed = readInt();
					}
					overallScore = getKeyValue("score", 2) + scoreBonus;
					recordBuffer = null;
					recordOffset = 0;
					saveProgress(-1);
				} else {
					currentChapter = 0;
					currentRecord = 0;
					loadChapter();
					saveProgress(-1);
					saveProgress(currentChapter);
				}
				totalCredits = getKeyValue("total_cred", 2);
				currentBackground = getKeyValue("bg", 2);
				charId = getKeyValue("char1", 2);
				heartIndex = getKeyValue("heart_rate", 2);
				mapIndex = getKeyValue("map", 2);
				// A stored "i16" value of 1 selects display mode 1; anything else selects mode 0.
				if (getKeyValue("i16", 2) == 1) {
					displayStyle = 1;
				} else {
					displayStyle = 0;
				}
				queuedState = 48;
				break;
			case -47:
				showTextPage(0, 0, 0, 0);
				returnState = 49;
				queuedState = 47;
				break;
			case -31:
				showTextPage(155, 156, 157, 2);
				returnState = 56;
				queuedState = 47;
				break;
			// Demo info screen; only the first applicable limit is described, in the order game
			// count, play count, time. The time limit is in milliseconds and is shown in seconds.
			case -30: {
				textPageType = 1;
				setSoftKeys(6, 3);
				GameScreen.instance.playSound(-1);
				bufferUsed = 0;
				resetAllItems();
				int titleIndent = 0;
				int bodyIndent = 0;
				if (displayStyle == 0) {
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
					GameScreen.appendFormatted(bodyText, getText(0, 180), readPlaysLeft());
				} else if (AppSettings.demoTimeLimited) {
					GameScreen.appendFormatted(bodyText, getText(0, 181), AppSettings.demoTimeLimit / 1000);
				}
				addTextBlockWrapped(bannerBuffer, 156, 0, bodyIndent, 30, true);
				addTextBlockWrapped(bodyText, 156 - getScrollbarWidth(), bodyTextHeight, bodyIndent, 30, false);
				forceRedraw = true;
				returnState = -47;
				queuedState = 47;
				break;
			}
			case -25: {
				bodyText.setLength(0);
				bodyText.append(getText(0, 160));
				showMessage(bodyText);
				modeDemoPlayed[selectedMode] = true;
				saveGame();
				queuedState = 25;
				break;
			}
			case -23:
				bodyText.setLength(0);
				if (modeDemoPlayed[selectedMode]) {
					bodyText.append(getText(0, 159));
				} else {
					bodyText.append(getText(0, 158));
				}
				showMessage(bodyText);
				queuedState = 23;
				break;
			// Level select list: levels up to savedChapter are enabled and labelled with their
			// upper-cased names, while later ones are disabled and show only their 1-based number.
			case -18: {
				checkSavedGame();
				bufferUsed = 0;
				resetAllItems();
				itemOffset = 0;
				initSimpleMenu();
				initSimpleMenu();
				setSoftKeys(4, 2);
				int level = 0;
				String levelFormat = getText(99, 14);
				for (; level <= savedChapter; level++) {
					bodyText.setLength(0);
					GameScreen.appendFormatted(bodyText, levelFormat, level + 1);
					bodyText.append(": ");
					bodyText.append(getText(1, chapterTitleTextIds[level]).toUpperCase());
					addBufferEntry(bodyText, null, level, true, -1);
				}
				for (; level < chapterCount; level++) {
					bodyText.setLength(0);
					GameScreen.appendFormatted(bodyText, levelFormat, level + 1);
					addBufferEntry(bodyText, null, level, false, -1);
				}
				queuedState = 18;
				break;
			}
			// Reached only from the options entry that exists when record 1 exists; confirm goes
			// to 17 and cancel back to the options menu.
			case -12:
				returnState = 17;
				fallbackState = -5;
				showQuestion(getText(0, 37), returnState, fallbackState);
				queuedState = 7;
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
					bodyText.append(getText(0, modeNameTextIds[modeOrder[n]]));
					if (modeOrder[n] == 4 || modeOrder[n] == 5) {
						bodyText.append(getText(0, 73));
					}
					bodyText.append("\n");
					bodyText.append(getText(0, modeHelpTextIds[modeOrder[n]]));
				}
				setText(bannerBuffer, getText(0, 29));
				setupText(bannerBuffer, bodyText);
				// A new buffer is assigned after setupText so that the buffer just handed to it is
				// not reused by later screens.
				bodyText = new StringBuffer();
				queuedState = 8;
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
				if (cheatUnlocked) {
					bannerBuffer.setLength(0);
					bannerBuffer.append(getText(0, 182));
					bannerBuffer.append("\n $Name: GEMINIDIV_20090728-2256_J $\n\n");
					cheatUnlocked = false;
				}
				GameScreen.appendFormatted(bannerBuffer, getText(0, 173), supportMail);
				setupText(titleBuffer, bannerBuffer);
				queuedState = 8;
				forceRedraw = true;
				break;
			}
			case -7:
				setSoftKeys(4, 2);
				showQuestion(getText(99, 3), returnState, fallbackState);
				queuedState = 7;
				break;
			// Mode list: locked modes are still listed, with a " (LOCKED)" suffix and added
			// disabled so they cannot be chosen.
			case -6:
				animClock = 0;
				setSoftKeys(4, 2);
				bufferUsed = 0;
				resetAllItems();
				initMenu(168, 50, true, false, 74, 0, 1, 0, 1);
				for (int n = 0; n < 6; n++) {
					if (isUnlocked(modeIds[n])) {
						addEntry(getText(0, modeNameTextIds[modeOrder[n]]), getText(0, modeDescTextIds[modeOrder[n]]), modeIds[modeOrder[n]], true, modeIcons[modeOrder[n]]);
					} else {
						setText(bannerBuffer, getText(0, modeNameTextIds[modeOrder[n]]));
						bannerBuffer.append(" (LOCKED)");
						setText(bodyText, getText(0, modeDescTextIds[modeOrder[n]]));
						addBufferEntry(bannerBuffer, bodyText, modeIds[modeOrder[n]], false, modeIcons[modeOrder[n]]);
					}
				}
				restoreScroll(modeMenuScroll);
				setText(titleBuffer, getText(0, 26));
				titleItem = addTextBlockWrapped(titleBuffer, 176, GameScreen.instance.getLineHeight() << 1, 0, 30, true);
				GameScreen.instance.playSound(0);
				forceRedraw = true;
				// pauseAction 94 arrives from the pause menu's quit-to-modes path; it is cleared
				// so this extra isFadedOut happens only once.
				if (pauseAction == 94) {
					pauseAction = -1;
					isFadedOut();
				}
				queuedState = 6;
				break;
			case -5:
				bufferUsed = 0;
				resetAllItems();
				initSimpleMenu();
				setSoftKeys(4, 2);
				if (GameScreen.musicMode == 1) {
					addItem(getText(0, 140), 20);
				} else {
					addItem(getText(0, 139), 20);
				}
				addItem(getText(0, 172), -18);
				if (GameCanvas.loadSlot(1) != null) {
					addItem(getText(0, 36), -12);
				}
				restoreScroll(optionsMenuScroll);
				forceRedraw = true;
				queuedState = 5;
				break;
			case -4:
				queuedState = 4;
				buildSummary();
				break;
			// Main menu: the play label is text 20, text 25 when a save exists, and in demo mode
			// text 21 or 22.
			case -1: {
				queuedState = 2;
				bufferUsed = 0;
				resetAllItems();
				itemOffset = 0;
				initSimpleMenu();
				if (demoMode) {
					addItem(getText(0, 19), 21);
				}
				int playTextId = 20;
				if (checkSavedGame()) {
					playTextId = 25;
				}
				if (demoMode) {
					if (checkSavedGame()) {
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
				if (!modesUnlocked) {
					unlockFirstModes();
				}
				// In demo mode the modes entry is added disabled with tag -118, which state 2
				// ignores.
				if (modesUnlocked) {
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
				restoreScroll(mainMenuScroll);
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
				displayStyle = 2;
				GameScreen.enqueueSprite(24584, 0);
				GameScreen.enqueueSprite(24585, 1);
				GameScreen.setScene(0);
				GameScreen.enqueueSprite(23552, 9);
				readSaveState();
				queuedState = -123;
				break;
			}
			// On the first pass the intro message (-180) is shown before nextState is used.
			case 1:
				if (!introShown) {
					queuedState = -180;
				} else {
					queuedState = nextState;
				}
				resetAllItems();
				resetBuffers();
				displayStyle = 2;
				GameScreen.enqueueSprite(24585, 1);
				GameScreen.enqueueSprite(24583, 13);
				GameScreen.enqueueSprite(24580, 12);
				GameScreen.setScene(0);
				break;
			case 2: {
				handleNavigation(upKey, downKey, false);
				setSoftKeys(4, 3);
				saveScroll(mainMenuScroll);
				// A selection is ignored on any frame where left or right was also pressed; cancel
				// leads to the quit prompt.
				if (!upKey && !downKey) {
					if (!actionPressed && !releasedSelect) {
						if (releasedCancel) {
							queuedState = 12;
						}
						break;
					}
					if (selectedId() != -118) {
						queuedState = selectedId();
					}
				}
				break;
			}
			case 3:
				// Continue when a save exists (savedChapter -1 selects the latest save); either way
				// state 57 begins loading.
				clearState();
				if (checkSavedGame()) {
					resumeFromSave = true;
					savedChapter = -1;
				} else {
					resumeFromSave = false;
				}
				queuedState = 57;
				break;
			case 4:
			case 8:
			case 9:
				advanceAnimation();
				// Any key first goes to isFadedOut; while it returns false the method returns before
				// the state commit.
				if (GameScreen.instance.wasAnyKeyPressed() && !isFadedOut()) {
					return;
				}
				updateScrollState(pageBodyItem, upKey, downKey);
				if (releasedCancel) {
					bufferUsed -= 2;
					animClock = 0;
					bufferUsed = 0;
					resetAllItems();
					queuedState = 14;
				}
				break;
			case 5: {
				handleNavigation(upKey, downKey, false);
				saveScroll(optionsMenuScroll);
				if (actionPressed || releasedSelect) {
					queuedState = selectedId();
				}
				if (releasedCancel) {
					GameScreen.clearArray(optionsMenuScroll);
					queuedState = -1;
				}
				break;
			}
			case 6: {
				// While isFadedOut returns false on a key press, the frame ends here, before
				// navigation or the state commit.
				if (GameScreen.instance.wasAnyKeyPressed() && !isFadedOut()) {
					return;
				}
				handleNavigation(upKey, downKey, false);
				saveScroll(modeMenuScroll);
				// Selection is accepted only when isSelectionEnabled agrees and no left or right press
				// arrived in the same frame.
				if (!upKey && !downKey && (actionPressed || releasedSelect) && isSelectionEnabled()) {
					selectedMode = selectedId();
					if (!demoMode) {
						queuedState = 22;
					} else {
						nextState = -23;
						queuedState = 15;
					}
				}
				if (releasedCancel) {
					GameScreen.clearArray(modeMenuScroll);
					nextState = -1;
					queuedState = 15;
					animClock = 0;
				}
				break;
			}
			// Shared yes/no prompt: confirming continues with the chosen tag, cancelling with
			// fallbackState, both after a transition in state 13.
			case 7: {
				handleNavigation(upKey, downKey, false);
				if (!actionPressed && !releasedSelect) {
					if (releasedCancel && isFadedOut()) {
						queuedState = 13;
						returnState = fallbackState;
						restoreLayout();
					}
					break;
				}
				if (isFadedOut()) {
					queuedState = 13;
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
				queuedState = 200;
				break;
			}
			case 12:
				returnState = 200;
				fallbackState = -1;
				setSoftKeys(4, 2);
				showQuestion(getText(99, 2), returnState, fallbackState);
				queuedState = 7;
				break;
			// States 13, 14, 15, 122 and 183 only wait for the transition to finish before moving
			// on.
			case 13:
				if (isFadeDone()) {
					queuedState = returnState;
				}
				break;
			case 14:
				advanceAnimation();
				if (isFadeDone()) {
					queuedState = -1;
				}
				break;
			case 15:
				if (isFadeDone()) {
					queuedState = nextState;
				}
				break;
			case 17:
				setText(bodyText, getText(0, 178));
				openDialog(bodyText, null, null, -1, -1, false);
				animClock = 16777215;
				scrollToEnd(layout[(dialogSlot << 2) + 2]);
				queuedState = 27;
				break;
			// Choosing a level sets resumeFromSave and uses the tag as savedChapter, so state -48
			// reads record 2 + level.
			case 18: {
				handleNavigation(upKey, downKey, false);
				if ((actionPressed || releasedSelect) && isSelectionEnabled()) {
					resumeFromSave = true;
					savedChapter = selectedId();
					returnState = 19;
					fallbackState = -18;
					showQuestion(getText(0, 136), returnState, fallbackState);
					queuedState = 7;
				}
				if (releasedCancel) {
					queuedState = -5;
				}
				break;
			}
			case 19:
				clearState();
				queuedState = 57;
				break;
			case 20:
				GameScreen.toggleMusic();
				queuedState = -5;
				break;
			case 21: {
				String demoUrl;
				if ((demoUrl = GameScreen.midlet.getAppProperty("Glu-Demo-URL")) != null) {
					GameScreen.instance.openUrl(demoUrl);
				}
				queuedState = 200;
				break;
			}
			// Demo mode returns through -25 to show the mode intro text; otherwise it returns to
			// the modes list.
			case 22:
				if (demoMode) {
					startRound(selectedMode, -25, 0, true);
					break;
				}
				startRound(selectedMode, -6, 0, true);
				break;
			case 23:
				if (!releasedSelect && !actionPressed) {
					break;
				}
				animClock = 0;
				queuedState = 24;
				break;
			case 24:
				if (isFadeDone()) {
					restoreLayout();
					if (modeDemoPlayed[selectedMode]) {
						queuedState = -6;
						break;
					}
					queuedState = 22;
				}
				break;
			case 25:
				if (!releasedSelect && !actionPressed) {
					break;
				}
				animClock = 0;
				queuedState = 26;
				break;
			case 26:
				if (isFadeDone()) {
					restoreLayout();
					queuedState = -6;
				}
				break;
			// Waits for both the transition and the redraw, then saves the options and returns to
			// the options menu.
			case 27:
				if (isFadeDone() && !forceRedraw) {
					resetProgress();
					resetSaveRecords();
					restoreLayout();
					queuedState = -5;
				}
				break;
			// Demo prompt input; in every type, cancel without select goes to the main menu
			// through state 1, except type 0, which opens the pause menu.
			case 47:
				updateScrollState(2, upKey, downKey);
				if (textPageType == 0) {
					setSoftKeys(6, 1);
					if (!actionPressed && !releasedSelect) {
						if (releasedCancel && !actionPressed && !releasedSelect) {
							openPauseMenu();
						}
						break;
					}
					queuedState = returnState;
					break;
				}
				if (textPageType == 1) {
					setSoftKeys(6, 2);
					if (actionPressed || releasedSelect) {
						queuedState = returnState;
						if (AppSettings.demoPlayLimited) {
							// Consumes one demo play by writing the reduced count, cast to a byte,
							// into record 1 of the demo store; any storage failure is ignored and
							// the game goes on.
							int plays = readPlaysLeft();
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
							demoStartTime = System.currentTimeMillis();
							demoTimerActive = true;
							demoTimeBudget = AppSettings.demoTimeLimit;
						}
					}
				} else {
					setSoftKeys(7, 2);
					if (actionPressed || releasedSelect) {
						queuedState = 21;
					}
				}
				if (releasedCancel && !actionPressed && !releasedSelect) {
					nextState = -1;
					queuedState = 1;
				}
				break;
			// Chooses the first screen of a level: the demo info, or the purchase prompt once
			// plays or levels run out, in demo mode; otherwise the level intro (-47) for stage 0,
			// or play directly.
			case 48:
				loadStoryScreen();
				if (demoMode) {
					if (!AppSettings.demoGameLimited) {
						queuedState = -30;
						if (AppSettings.demoPlayLimited) {
							if (readPlaysLeft() > 0) {
								queuedState = -30;
							} else {
								queuedState = -31;
							}
						}
					} else if (currentChapter < AppSettings.demoGameLimit) {
						queuedState = -30;
					} else {
						queuedState = -31;
					}
				} else if (currentRecord == 0) {
					queuedState = -47;
				} else {
					queuedState = 49;
				}
				loadingChapter = false;
				break;
			case 49:
				transitionTimer = 0;
				queuedState = -50;
				break;
			case 50:
				// In level type 1, a select press within the first 5000 ms only sets introGaugeTimer to
				// 5000 and returns, skipping the turn and the state commit for that frame.
				if (!actionPressed && !releasedSelect || getRecordField(currentRecord, 4) != 1 || introGaugeTimer >= 5000) {
					if (actionPressed) {
						scrollToEnd(headerItem);
					}
					updateAllItems();
					if (charId != -1) {
						updateItem(headerItem);
						if (bannerTimer < 500) {
							bannerTimer += GameScreen.elapsedTicks;
						}
						// Maps a curve value of 0 to 255 onto 0 to 100; a curve value of 127 gives
						// 128 * 100 >> 8 = 50. bannerTimer stops advancing once it reaches 500.
						bannerProgress = (interpolate(bannerTimer, easeCurve) + 1) * 100 >> 8;
					}
					if (mapIndex != -1) {
						switch (mapPhase) {
							case 0:
								mapPhase = 1;
								break;
							case 1:
								// Leaves the path phase when the position equals the third path
								// point, checked before this frame's move.
								if (aimX == pointX[2] && aimY == pointY[2]) {
									mapPhase = 2;
								}
								aimX = interpolateLinear(aimTime, pointX);
								aimY = interpolateLinear(aimTime, pointY);
								aimTime += GameScreen.elapsedTicks;
								break;
							case 2:
								if (!GameScreen.instance.stepAnim(0, GameScreen.elapsedTicks)) {
									mapPhase = 3;
								}
								restartItem(targetLabelItem);
								break;
							case 3: {
								GameScreen.instance.stepAnim(1, GameScreen.elapsedTicks);
								if (animTimer < 3000) {
									animTimer += GameScreen.elapsedTicks;
									break;
								}
								endChapter();
								break;
							}
							default:
								break;
						}
						mapAnimating = isMapBusy();
					}
					if (displayStyle == 1) {
						GameScreen.instance.stepAnim(5, GameScreen.elapsedTicks);
					}
					updateScrollState(0, upKey, downKey);
					leftKeyHeld = false;
					rightKeyHeld = false;
					if (GameScreen.instance.isKeyDown((byte) 2) || GameScreen.instance.isKeyDown((byte) 20)) {
						leftKeyHeld = true;
					}
					if (GameScreen.instance.isKeyDown((byte) 5) || GameScreen.instance.isKeyDown((byte) 22)) {
						rightKeyHeld = true;
					}
					// Selection moves one step per repeat and is clamped to 0 through menuCount
					// - 1; the two flags below drive the scroll arrows.
					if (leftKey) {
						if (menuIndex > 0) {
							menuIndex--;
							showSelectedAnswer();
						}
					} else if (rightKey && menuIndex < menuCount - 1) {
						menuIndex++;
						showSelectedAnswer();
					}
					if (menuIndex == 0) {
						canScrollLeft = false;
					} else {
						canScrollLeft = true;
					}
					if (menuIndex == menuCount - 1) {
						canScrollRight = false;
					} else {
						canScrollRight = true;
					}
					// While endingPending is set, the end-of-level steps run without a key
					// press, so returning from the final script continues straight to the summary.
					if (!actionPressed && !releasedSelect && !endingPending) {
						if (releasedCancel) {
							openPauseMenu();
						}
						break;
					}
					// A select during a pending map clears the map value and either finishes it at
					// once or jumps the animation to its last phase.
					if (mapActive && getKeyValue("map", 2) != -1) {
						setKeyValue("map", 2, -1);
						if (!mapAnimating) {
							endChapter();
							break;
						}
						aimTime = pointX[0];
						aimX = pointX[2];
						aimY = pointY[2];
						mapPhase = 3;
						mapAnimating = isMapBusy();
						break;
					}
					if (!chapterOver) {
						loadRound(menuIndex);
					}
					if (chapterOver) {
						if (getKeyValue("map", 2) != -1) {
							mapActive = true;
							mapAnimating = true;
							queuedState = 50;
							break;
						}
						// A retry needs two passes: the first only sets confirmPending, and the
						// second clears the level and restarts it through -50.
						if (restartPending) {
							if (!confirmPending) {
								confirmPending = true;
								break;
							}
							restartPending = false;
							roundsPlayed = 0;
							resetChapter();
							if (getRecordField(currentRecord, 4) == 1) {
								GameScreen.setScene(5);
								GameScreen.enqueueSprite(24577, 14);
							}
							confirmPending = false;
							queuedState = -50;
							break;
						}
						// On the last level the first pass plays the remaining script and the
						// second resets the element indexes and shows the summary; returnState
						// -1 leads to the main menu afterwards.
						if (isFinalChapter()) {
							if (!endingPending) {
								endingPending = true;
								queuedState = -52;
								break;
							}
							endingPending = false;
							charId = -1;
							currentBackground = -1;
							mapIndex = -1;
							heartIndex = -1;
							returnState = -1;
							queuedState = -54;
							break;
						}
						queuedState = -58;
					}
					break;
				}
				introGaugeTimer = 5000;
				return;
			case 52:
				// Level type 2 clears the key edge flag on every frame of the script display.
				if (getRecordField(currentRecord, 4) == 2) {
					softKeysDirty = false;
				}
				if (!showingProgress && !showingItemPanel) {
					scrollDialogText(upKey, downKey);
				}
				if (showingProgress) {
					// A prompt closes after 3000 ms, or on any key once its timer has started;
					// each still-open block is released and counted down from bufferUsed.
					if (elapsedLocked >= 3000 || elapsedLocked > 0 && GameScreen.instance.wasAnyKeyPressed()) {
						if (promptTextItem >= 0) {
							promptTextItem = -1;
							bufferUsed--;
						}
						if (promptTitleItem >= 0) {
							promptTitleItem = -1;
							bufferUsed--;
						}
						if (firstStatusItem >= 0) {
							firstStatusItem = -1;
							bufferUsed--;
						}
						if (secondStatusItem >= 0) {
							secondStatusItem = -1;
							bufferUsed--;
						}
						animClock = 0;
						forceRedraw = true;
						queuedState = 53;
					}
				} else if ((actionPressed || releasedSelect) && isFadedOut()) {
					// An item list is closed by restoring layouts in reverse order of applying
					// them: body, then the layer, then header.
					if (showingItemPanel) {
						animClock = 0;
						restoreMenu(activeLayoutB);
						clearItems();
						restoreMenu(activeLayout);
						loadedSprites = null;
					} else {
						restoreLayout();
					}
					forceRedraw = true;
					queuedState = 53;
				}
				if (releasedCancel) {
					openPauseMenu();
				}
				break;
			case 53:
				forceRedraw = true;
				if (isFadeDone()) {
					if (showingItemPanel) {
						showingItemPanel = false;
					} else if (showingProgress) {
						showingProgress = false;
					}
					queuedState = returnState;
				}
				break;
			case 54:
				scrollDialogText(upKey, downKey);
				if (!actionPressed && !releasedSelect) {
					if (releasedCancel) {
						openPauseMenu();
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
							loadStoryScreen();
							if (currentRecord == 0) {
								queuedState = -47;
							} else {
								queuedState = 49;
							}
						} else {
							queuedState = 48;
						}
					} else if (demoMode) {
						if (!AppSettings.demoTimeLimited && !AppSettings.demoPlayLimited) {
							queuedState = -31;
						} else {
							loadStoryScreen();
							if (currentRecord == 0) {
								queuedState = -47;
							} else {
								queuedState = 49;
							}
						}
					} else {
						queuedState = 56;
					}
					restoreLayout();
				}
				break;
			case 56:
				resetGame();
				break;
			// loadingChapter stays true from here until state 48 finishes choosing the first screen.
			case 57:
				loadingChapter = true;
				queuedState = -48;
				break;
			case 58:
				if (isFadeDone() && !forceRedraw) {
					saveCarriedKeys();
					int rounds = roundsPlayed;
					roundsPlayed = 0;
					resetFlags();
					clearState();
					// currentChapter is advanced here, before the summary, which is why state -54
					// labels the level with currentChapter.
					currentChapter++;
					loadChapter();
					totalCredits = getKeyValue("total_cred", 2);
					// chapterPlayTime and roundsPlayed are zeroed while saving so the stored records start
					// the next level at zero, then restored so the summary still shows the time
					// just played and compares the rounds played with par.
					int savedPlayTime = chapterPlayTime;
					chapterPlayTime = 0;
					saveProgress(-1);
					saveProgress(currentChapter);
					chapterPlayTime = savedPlayTime;
					roundsPlayed = rounds;
					returnState = -50;
					queuedState = -54;
				}
				break;
			// Alert sequence: the first pass waits over 850 ms of transitionTimer, then switches to
			// display mode 1 and resets the level; the next pass clears blackScreen and, after
			// another 850 ms, reloads the background.
			case 70:
				if (!blackoutShown) {
					if (transitionTimer > 850) {
						blackoutShown = true;
						displayStyle = 1;
						loadStoryScreen();
						transitionTimer = 0;
						blackScreen = true;
						queuedState = 71;
					}
					break;
				}
				blackScreen = false;
				if (transitionTimer > 850) {
					refreshScreen();
					queuedState = 71;
				}
				break;
			// Reloads the character if any and continues the script.
			case 71:
				if (charId != -1) {
					resetCharacterBanner();
				}
				queuedState = -52;
				break;
			case 81: {
				updateItemTexts();
				updateItem(titleItem);
				// Cancel resumes play at once by setting state directly to 86 and returning, which
				// bypasses the commit; state 86 resets the keys itself.
				if (releasedCancel) {
					bufferUsed--;
					gameState = 86;
					return;
				}
				handleNavigation(upKey, downKey, false);
				saveScroll(pauseMenuScroll);
				if (!actionPressed && !releasedSelect || upKey || downKey) {
					break;
				}
				clearItems();
				bufferUsed--;
				queuedState = selectedId();
				forceRedraw = true;
				setSoftKeys(-1, 2);
				// Panel 85 lists money followed by every 'i' key with a positive count; a one- or
				// two-digit id follows the 'i', so "i12" gives item 12.
				if (queuedState == 85) {
					titleItem = layoutText(getText(0, 42));
					initOptionsMenu(176, 26, true, true, 30);
					titleBuffer.setLength(0);
					GameScreen.appendFormatted(titleBuffer, getText(0, 174), getKeyValue("$", 2));
					bannerBuffer.setLength(0);
					addBufferEntry(bannerBuffer, titleBuffer, 0, true, 38);
					for (int n = 0; n < keyCount; n++) {
						char digit;
						if (keyNames[n].length() != 0 && keyNames[n].charAt(0) == 'i' && getKeyField(n, 2) > 0
								&& (digit = keyNames[n].charAt(1)) <= '9' && digit >= '0') {
							int itemId = keyNames[n].charAt(1) - 48;
							if (keyNames[n].length() > 2) {
								keyNames[n].charAt(2);
								itemId = itemId * 10 + (keyNames[n].charAt(2) - 48);
							}
							titleBuffer.setLength(0);
							titleBuffer.append(getTileText(itemId));
							titleBuffer.append(" x");
							titleBuffer.append(getKeyField(n, 2));
							bannerBuffer.setLength(0);
							addBufferEntry(bannerBuffer, titleBuffer, 0, true, itemId);
						}
					}
				}
				// Panel 82 lists active quests under header text 39 and found secrets under text
				// 40; for 'q' and 's' keys the digit minus one is the index.
				if (queuedState == 82) {
					titleItem = layoutText(getText(0, 175));
					initOptionsMenu(176, 26, true, true, 30);
					titleBuffer.setLength(0);
					titleBuffer.append(getText(0, 39));
					bannerBuffer.setLength(0);
					addBufferEntry(bannerBuffer, titleBuffer, 0, true, -1);
					for (int n = 0; n < keyCount; n++) {
						char digit;
						if (keyNames[n].length() != 0 && keyNames[n].charAt(0) == 'q' && getKeyField(n, 2) == 1
								&& (digit = keyNames[n].charAt(1)) <= '9' && digit >= '0') {
							int quest = keyNames[n].charAt(1) - 48 - 1;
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
					for (int n = 0; n < keyCount; n++) {
						char digit;
						if (keyNames[n].length() != 0 && keyNames[n].charAt(0) == 's' && getKeyField(n, 2) == 1
								&& (digit = keyNames[n].charAt(1)) <= '9' && digit >= '0') {
							int secret = keyNames[n].charAt(1) - 48 - 1;
							titleBuffer.setLength(0);
							titleBuffer.append(getStoryText(secret));
							bannerBuffer.setLength(0);
							addBufferEntry(bannerBuffer, titleBuffer, 0, true, 36);
						}
					}
				}
				// Panel 84 lists every 'c' key with count 1; "c1" gives clue 0.
				if (queuedState == 84) {
					titleItem = layoutText(getText(0, 41));
					initOptionsMenu(176, 26, true, true, 30);
					for (int n = 0; n < keyCount; n++) {
						char digit;
						if (keyNames[n].length() != 0 && keyNames[n].charAt(0) == 'c' && getKeyField(n, 2) == 1
								&& (digit = keyNames[n].charAt(1)) <= '9' && digit >= '0') {
							int clue = keyNames[n].charAt(1) - 48 - 1;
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
				updateItemTexts();
				updateItem(titleItem);
				handleNavigation(upKey, downKey, true);
				if (releasedCancel) {
					clearItems();
					bufferUsed--;
					queuedState = -80;
				}
				break;
			// Resume: state and queuedState are both set to pausedState so the commit sees no
			// change, and keys are reset explicitly instead. Music restarts only if that track is
			// not already in state 1.
			case 86:
				GameScreen.clearArray(pauseMenuScroll);
				redrawAll = true;
				queuedState = gameState = pausedState;
				GameScreen.gameState = pausedEngineState;
				restoreMenu(altLayoutA);
				forceRedraw = true;
				clearItems();
				restoreMenu(pausedMenuState);
				GameScreen.resetKeys();
				bufferUsed = pausedBufferUsed;
				if (pausedSoundId != -1 && GameScreen.soundLoops[pausedSoundId] != 1) {
					GameScreen.instance.playSound(pausedSoundId);
				}
				if (pausedEngineState == 1) {
					setSoftKeys(-1, 1);
				}
				GameScreen.resetKeys();
				break;
			// Toggles the setting and rebuilds the pause menu so that the label matches.
			case 87:
				saveScroll(pauseMenuScroll);
				GameScreen.toggleMusic();
				clearItems();
				queuedState = -80;
				break;
			// Saves, when a saved record exists, before shutting down; during play the current
			// turn is finished first with choice 1.
			case 88:
				if (keyValues != null) {
					if (pausedEngineState == 1) {
						loadRound(1);
					}
					saveProgress(-1);
				}
				queuedState = 200;
				break;
			// Saves like state 88 and also stores the level slot on stage 0; demo play then goes
			// to the purchase prompt and stops the demo timer.
			case 89:
				resetBuffers();
				if (keyValues != null) {
					if (pausedEngineState == 1) {
						loadRound(1);
					}
					saveProgress(-1);
					if (currentRecord == 0) {
						saveProgress(currentChapter);
					}
				}
				if (demoMode) {
					loadStoryScreen();
					queuedState = -31;
					if (AppSettings.demoTimeLimited) {
						demoTimerActive = false;
						demoPaused = false;
					}
					break;
				}
				resetGame();
				break;
			// Waits for the transition, then resets layouts and dialogSlot before jumping to the
			// confirmed action.
			case 91:
				if (isFadeDone()) {
					forceRedraw = true;
					restoreLayout();
					activeLayout = defaultLayoutA;
					activeLayoutB = defaultLayoutB;
					dialogSlot = 0;
					queuedState = pauseAction;
				}
				break;
			case 92:
				redrawAll = true;
				offerRetry = false;
				// Maps currentGame to a result screen: 0, 1, 6 and 9 give 8; 2 and 8 give 9; 3 and
				// 7 give 6; 4 gives 4; 5 gives 14. Other values leave gamePhase unchanged.
				switch (currentGame) {
					case 0:
					case 6:
					case 9:
						gamePhase = 8;
						break;
					case 1:
						gamePhase = 8;
						break;
					case 2:
					case 8:
						gamePhase = 9;
						break;
					case 3:
					case 7:
						gamePhase = 6;
						break;
					case 4:
						gamePhase = 4;
						break;
					case 5:
						gamePhase = 14;
						break;
					default:
						break;
				}
				queuedState = 86;
				break;
			case 93:
				restartLevel();
				queuedState = 86;
				break;
			// Saves when a saved record exists, then sets nextState to -6 after resetGame.
			case 94:
				if (keyValues != null) {
					if (pausedEngineState == 1) {
						loadRound(1);
					}
					saveProgress(-1);
				}
				resetGame();
				nextState = -6;
				break;
			case 100:
				loadStoryScreen();
				queuedState = 101;
				break;
			// Applies the bonus round: score and time are added, and the turn is finished with
			// choice 0 when any bonus was scored, otherwise with choice 1.
			case 101: {
				int choice = 1;
				scoreBonus += gameScore;
				chapterPlayTime += elapsedGameTime;
				elapsedGameTime = 0;
				saveGame();
				if (charId != -1) {
					resetCharacterBanner();
				}
				if (gameScore > 0) {
					choice = 0;
				}
				loadRound(choice);
				GameScreen.instance.setGlyphs(GameScreen.fontSlots[0]);
				setupRecordTexts();
				queuedState = 50;
				refreshScreen();
				playChapterMusic();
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
						queuedState = -126;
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
				queuedState = 122;
				break;
			}
			case 122:
				if (isFadeDone()) {
					queuedState = returnState;
				}
				break;
			case 123:
			case 124:
			case 125:
				if (animClock < 3000 && !GameScreen.instance.wasAnyKeyPressed()) {
					break;
				}
				animClock = 0;
				forceRedraw = true;
				// The splash screens cycle 124, 125, 123; leaving 123 saves progress, shows the
				// intro and opens the sound prompt.
				switch (gameState) {
					case 123: {
						if (textSetIndex < 0) {
							textSetIndex = 0;
						}
						saveGame();
						loadDefaultTexts();
						queuedState = -121;
						break;
					}
					case 124:
						queuedState = 125;
						break;
					case 125:
						queuedState = 123;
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
						queuedState = 122;
					}
					break;
				}
				returnState = selectedId();
				restoreLayout();
				queuedState = 122;
				break;
			}
			case 180:
				if (isFadeDone() && !forceRedraw) {
					introShown = true;
					boolean hasSettings = true;
					// Proceeds when settings record 0 exists or can be written now; otherwise the
					// error message is shown first.
					if ((recordBuffer = GameCanvas.loadSlot(0)) == null) {
						hasSettings = false;
					}
					if (hasSettings || resetSaveRecords()) {
						queuedState = nextState;
						break;
					}
					queuedState = -182;
				}
				break;
			case 182:
				scrollDialogText(upKey, downKey);
				if (!actionPressed && !releasedSelect) {
					break;
				}
				restoreLayout();
				queuedState = 183;
				break;
			case 183:
				if (isFadeDone()) {
					queuedState = nextState;
				}
				break;
			// Flushes records one frame before shutdown so that pending writes finish first.
			case 200:
				clearState();
				queuedState = 201;
				break;
			case 201:
				GameScreen.instance.setState(3);
				break;
			default:
				break;
		}
		// Key states are reset only on a state change, so the press that caused the change is not
		// read again by the next screen.
		if (gameState != queuedState) {
			GameScreen.resetKeys();
			gameState = queuedState;
		}
	}

    /*
     * Keeps all state of a 7x7 pipe-routing puzzle, a path-following camera run and their save records
     * in static fields that every method shares. Saving fills recordBuffer through writeInt, writeByte
     * and writeBoolean while recordOffset advances. readSaveState reads slot 0 back in exactly the order
     * saveGame writes it. On the grid, floodFill and markReachable search from cell (0, 0) toward a
     * type 8 cell, isPathComplete walks the laid pipes with nextDirection, and advancePipe moves the
     * flow one cell each time its timer reaches 1200. updateCamera steers along waypoint segments set
     * up by computeSegment, using inverseSqrt and scaledSqrt on values with 14 fractional bits.
     */

    /**
     * Writes stage, round, two values per item, scoreBonus, chapterPlayTime and roundsPlayed big-endian
     * into a record sized by bufferSizes[1], which must hold 4 * (5 + 2 * keyCount) bytes: 28
     * with one item. The record goes to slot + 2, then overallScore is rebuilt and saveGame rewrites
     * slot 0; the result is that of the progress write only.
     */
    private static boolean saveProgress(int slot) {
        // Pending changes are applied first so the record includes them.
        if (restartPending) {
            resetChapter();
        }
        if (demoMode) {
            return true;
        }
        if (storageEnabled) {
            recordBuffer = new byte[bufferSizes[1]];
            recordOffset = 0;
            writeInt(currentChapter);
            writeInt(currentRecord);
            // Items are stored six ints apart; only two of them are saved
            int i = 0;
            int offset = 0;
            while (i < keyCount) {
                writeInt(keyValues[offset + 2]);
                writeInt(keyValues[offset + 1]);
                i++;
                offset += 6;
            }
            writeInt(scoreBonus);
            writeInt(chapterPlayTime);
            writeInt(roundsPlayed);
            boolean saved = GameScreen.instance.saveSlot(slot + 2, recordBuffer);
            // Rebuilt before saveGame so slot 0 carries the new total; the path without
            // persistence below updates it the same way.
            overallScore = getKeyValue("score", 2) + scoreBonus;
            saveGame();
            // Buffer dropped and cursor reset so the next serializer starts at byte 0.
            recordBuffer = null;
            recordOffset = 0;
            return saved;
        }
        overallScore = getKeyValue("score", 2) + scoreBonus;
        return false;
    }

    /**
     * Each of the four unlockMode calls saves slot 0, so slot 0 is written four times.
     */
    private static void unlockFirstModes() {
        for (int i = 0; i < 4; i++) {
            unlockMode(modeIds[i], 3, false);
        }
    }

    /**
     * difficulty and requirePixel are not read; the entry is unlocked and slot 0 saved at once.
     */
    private static void unlockMode(int gameId, int difficulty, boolean requirePixel) {
        modesUnlocked = true;
        markUnlocked(gameId);
        saveGame();
    }

    /**
     * Each entry takes an int, a byte and two booleans, 7 bytes; six entries give 42, then three
     * booleans and two ints make 53, so bufferSizes[0] must be at least 53. Returns the result of
     * the slot write.
     */
    private static boolean saveGame() {
        if (storageEnabled) {
            recordBuffer = new byte[bufferSizes[0]];
            recordOffset = 0;

            for (int i = 0; i < 6; i++) {
                writeInt(bestScores[i]);
                writeByte(levelProgress[i]);
                writeBoolean(clueUnseen[i]);
                writeBoolean(modeDemoPlayed[i]);
            }

            writeBoolean(modesUnlocked);
            writeBoolean(courseJustUnlocked);
            writeBoolean(gridJustUnlocked);
            writeInt(overallScore);
            writeInt(textSetIndex);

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
            if (storageEnabled) {
                for (int i = 0; i < 6; i++) {
                    bestScores[i] = readInt();
                    levelProgress[i] = readByte();
                    clueUnseen[i] = readBoolean();
                    modeDemoPlayed[i] = readBoolean();
                }

                modesUnlocked = readBoolean();
                courseJustUnlocked = readBoolean();
                gridJustUnlocked = readBoolean();
                overallScore = readInt();
                if (overallScore < 0) {
                    overallScore = 0;
                }

                textSetIndex = readInt();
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
        // Painting is skipped entirely on frames GameScreen reports as skipped.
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
                for (int j = floodCount - 1; j >= 0; --j) {
                    if (pathBuffer[j] == key) {
                        if (pathBuffer[49 + floodCount] > distance) {
                            pathBuffer[49 + floodCount] = distance;
                        }
                        return false;
                    }
                }

                pathBuffer[floodCount] = key;
                pathBuffer[49 + floodCount] = distance;
                ++floodCount;
            }

            return cell == 8;
        }

        return false;
    }

    /**
     * Breadth-first search from (0, 0) at distance 1: the loop bound floodCount grows as
     * markReachable appends, so the array is both queue and visited list. Neighbours are tried
     * left, up, right, down and the search stops at the first type 8 cell; the start cell is
     * seeded whatever its type.
     */
    private static boolean floodFill() {
        floodCount = 1;
        pathBuffer[0] = 0;
        pathBuffer[49] = 1;

        for (int i = 0; i < floodCount; i++) {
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

        for (int i = floodCount - 1; i >= 0; --i) {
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
        // Channels 0 to 3 all restart, with one id when currentGame is 3 and another otherwise.
        if (currentGame == 3) {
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
     * Called each frame while the flow runs; fast multiplies the frame time by 8. When flowProgress
     * reaches 1200 it is reset to zero, dropping the surplus, and the flow moves one cell along
     * heading. Returns true while flowing and false once flowStopped is set: after a type 8 piece, on
     * leaving the grid, or on a cell with no opening for the heading.
     */
    private static boolean advancePipe(boolean fast) {
        if (flowStopped) {
            return false;
        } else {
            flowRunning = true;
            int step;
            if (fast) {
                step = GameScreen.elapsedTicks << 3;
            } else {
                step = GameScreen.elapsedTicks;
            }

            flowProgress += step;
            canvas.stepAnim(2, step);
            canvas.stepAnim(0, step);
            canvas.stepAnim(3, step);
            canvas.stepAnim(1, step);
            if (flowProgress < 1200) {
                return true;
            } else {
                flowProgress = 0;
                // A piece left by a type 7 cell is logged as frame 1, shifted 16 pixels down.
                if (flowState == 2) {
                    flowState = 2;
                    flowTransform = 1;
                    flowPixelY += 16;
                }

                if (flowState == 3) {
                    flowStopped = true;
                    flowRunning = false;
                    return false;
                } else {
                    // The finished piece is logged before moving: state and frame as a byte pair
                    // from index 49, pixel position as an int pair.
                    ++pathPieces;
                    mapData[49 + (filledCount << 1)] = (byte) flowState;
                    mapData[49 + (filledCount << 1) + 1] = (byte) flowTransform;
                    pathBuffer[filledCount << 1] = flowPixelX;
                    pathBuffer[(filledCount << 1) + 1] = flowPixelY;
                    ++filledCount;
                    if (flowHeading == 2) {
                        --flowY;
                    } else if (flowHeading == 3) {
                        ++flowY;
                    } else if (flowHeading == 0) {
                        --flowX;
                    } else if (flowHeading == 1) {
                        ++flowX;
                    }

                    // Leaving the 7x7 grid ends the flow; a column of at most 6 gives bit 64,
                    // which fits the mask byte.
                    if (flowX >= 0 && flowY >= 0 && flowX < 7 && flowY < 7) {
                        // Mark the cell as visited in the per-row bit mask
                        mapData[147 + flowY] |= 1 << flowX;
                        byte cell;
                        // The new heading comes from the cell just entered; -1 means it has no
                        // opening for this direction.
                        if ((flowHeading = nextDirection(cell = mapData[flowY * 7 + flowX], flowHeading)) < 0) {
                            flowStopped = true;
                            flowRunning = false;
                            return false;
                        } else {
                            // 16 pixels per cell: column 3, row 2 gives 48, 32 before the per-type
                            // offsets below.
                            flowPixelX = flowX << 4;
                            flowPixelY = flowY << 4;
                            flowState = 0;
                            flowTransform = 0;
                            updatePipeLamps();
                            switch (cell) {
                                case 1:
                                    if (flowHeading == 1) {
                                        flowTransform = 5;
                                        flowPixelX += 16;
                                    } else {
                                        flowTransform = 6;
                                        flowPixelY += 16;
                                    }

                                    flowState = 1;
                                    break;
                                case 2:
                                    if (flowHeading != 2) {
                                        flowTransform = 3;
                                        flowPixelY += 16;
                                        flowPixelX += 16;
                                    }

                                    flowState = 1;
                                    break;
                                case 3:
                                    if (flowHeading != 1) {
                                        flowTransform = 4;
                                    }

                                    break;
                                case 4:
                                    if (flowHeading == 0) {
                                        flowTransform = 2;
                                    } else {
                                        flowTransform = 5;
                                    }

                                    flowPixelX += 16;
                                    break;
                                case 5:
                                    if (flowHeading == 0) {
                                        flowTransform = 3;
                                    } else {
                                        flowTransform = 7;
                                    }

                                    flowPixelX += 16;
                                    flowPixelY += 16;
                                    break;
                                case 6:
                                    if (flowHeading == 1) {
                                        flowTransform = 1;
                                    } else {
                                        flowTransform = 6;
                                    }

                                    flowPixelY += 16;
                                    break;
                                case 7:
                                    flowState = 2;
                                    break;
                                case 8:
                                    flowState = 3;
                                    break;
                                default:
                                    break;
                            }

                            // The background tile takes the cell's type id.
                            baseLayer.setTile(flowX, flowY, mapData[flowY * 7 + flowX]);
                            ++cellsEntered;
                            return true;
                        }
                    } else {
                        flowStopped = true;
                        flowRunning = false;
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Follows the pipes from (0, 0) heading down, so the first cell checked is (0, 1), counting
     * each cell in pathPieces. A type 8 cell returns true whatever the heading; leaving the grid,
     * a type 7 cell, blockerType, blockerType + blockerSpan - 1 or a cell without an opening returns
     * false.
     */
    private static boolean isPathComplete() {
        int x = 0;
        int y = 0;
        pathPieces = 0;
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

            ++pathPieces;
            direction = nextDirection(cell = mapData[y * 7 + x], direction);
            if (cell == 8) {
                return true;
            }
        } while (cell != 7 && cell != blockerType && cell != blockerType + blockerSpan - 1 && direction >= 0);

        return false;
    }

    // Square root with 7 fractional bits
    private static int scaledSqrt(int n) {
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
    private static int inverseSqrt(int value) {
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
     * Takes waypoints segmentIndex and segmentIndex + 1 as unsigned byte pairs, sets segmentLength to the
     * length times 128 and segmentDirX, segmentDirY to the direction scaled to about 16384. segmentHeading names
     * the dominant axis, ties going to the vertical code: from (2, 3) to (5, 4) the squared length
     * is 10, segmentLength 404 and segmentHeading 1.
     */
    private static void computeSegment() {
        int x0 = mapData[segmentIndex << 1] & 255;
        int y0 = mapData[(segmentIndex << 1) + 1] & 255;
        int x1 = mapData[segmentIndex + 1 << 1] & 255;
        int y1 = mapData[(segmentIndex + 1 << 1) + 1] & 255;
        int lengthSquared;
        int scale = inverseSqrt(
                lengthSquared = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) << 14);
        segmentLength = scaledSqrt(lengthSquared);
        segmentDirX = (x1 - x0) * scale;
        segmentDirY = (y1 - y0) * scale;
        if (segmentDirY > 0) {
            if (segmentDirX > 0) {
                if (segmentDirX > segmentDirY) {
                    segmentHeading = 1;
                } else {
                    segmentHeading = 3;
                }
            } else if (-segmentDirX > segmentDirY) {
                segmentHeading = 0;
            } else {
                segmentHeading = 3;
            }
        } else if (segmentDirX > 0) {
            if (segmentDirX > -segmentDirY) {
                segmentHeading = 1;
            } else {
                segmentHeading = 2;
            }
        } else if (segmentDirX < segmentDirY) {
            segmentHeading = 0;
        } else {
            segmentHeading = 2;
        }

    }

    /**
     * Runs one camera frame with stepScale as time step, returning -1 when the camera drifts over
     * 2.5 tiles (40960) from the path point, 1 when the run ends and 0 otherwise. It changes
     * segment once segmentDistance passes segmentLength, reads the tile under the camera for edge
     * events, then eases velocity, camera and scroll toward targets.
     */
    private static int updateCamera(int stepScale) {
        // With no waypoint left, segmentIndex still grows each frame; lookups below clamp it, and
        // segmentIndex past the count ends the run.
        if (segmentDistance > segmentLength && ++segmentIndex < (mapData[0] & 255)) {
            segmentDistance -= segmentLength;
            computeSegment();
        }

        // The lookup is clamped to the map, so a camera outside it reads an edge tile.
        int tileX = heroX >> 14;
        int tileY = heroY >> 14;
        if (tileX < 0) {
            tileX = 0;
        }

        if (tileX > mapColumns - 1) {
            tileX = mapColumns - 1;
        }

        if (tileY < 0) {
            tileY = 0;
        }

        if (tileY > mapRows - 1) {
            tileY = mapRows - 1;
        }

        // Tile ids one less than the stored value sort into a left set (turn 0) and a right set
        // (turn 1).
        int tile = baseLayer.getTile(tileX, tileY) - 1;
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
        // 3, logged with phaseTimer and a packed position, heroX >> 10 low, heroY >> 10 from bit 12
        // and points from bit 24.
        if (turn != lastEdgeSide) {
            if (turn == 0 || turn == 1) {
                int absLean;
                if (leanOffset < 0) {
                    absLean = -leanOffset;
                } else {
                    absLean = leanOffset;
                }

                int points = (2 - absLean + 1) * 10;
                // Record the event: time stamp, then packed position and points
                int slot = pathBuffer[0]++;
                pathBuffer[slot << 1] = phaseTimer;
                pathBuffer[(slot << 1) + 1] = heroX >> 10 | heroY >> 10 << 12 | points << 24;

                roundPoints += points;
                ++gateCount;
            }

            lastEdgeSide = turn;
            // lean then steps one toward the side hit and is clamped to -3..3.
            if (turn == 0) {
                --leanOffset;
            }

            if (turn == 1) {
                ++leanOffset;
            }
        }

        if (leanOffset < -3) {
            leanOffset = -3;
        }

        if (leanOffset > 3) {
            leanOffset = 3;
        }

        int index;
        if ((index = segmentIndex) > (mapData[0] & 255) - 1) {
            index = (mapData[0] & 255) - 1;
        }

        // With courseIndex 2, from waypoint 29 on the steering points straight down and frameCounter
        // counts frames; once it exceeds 65 the run ends.
        if (index << 1 >= 58 && courseIndex == 2) {
            segmentDirX = 0;
            segmentDirY = 16380;
            ++frameCounter;
        }

        // Each frame closes (164 * stepScale >> 7) / 128 of the gap: stepScale 1 gives 1/128,
        // stepScale 10 gives 12/128.
        headingX += (segmentDirX - headingX >> 7) * (164 * stepScale >> 7);
        headingY += (segmentDirY - headingY >> 7) * (164 * stepScale >> 7);
        int baseX = ((mapData[index << 1] & 255) << 14) + 8192 + ((segmentDistance >> 7) * headingX >> 7);
        // The target sits lean units along the perpendicular (-headingY, headingX) beside the path point,
        // half a tile (8192) into the waypoint tile and advanced along the velocity by
        // segmentDistance.
        int targetX = baseX + -headingY * leanOffset;
        int baseY = ((mapData[(index << 1) + 1] & 255) << 14) + 8192 + ((segmentDistance >> 7) * headingY >> 7);
        int targetY = baseY + headingX * leanOffset;
        heroX += (targetX - heroX >> 7) * (164 * stepScale >> 7);
        heroY += (targetY - heroY >> 7) * (164 * stepScale >> 7);
        segmentDistance += stepScale * courseSpeed;
        // Scroll values ease at half the camera rate toward the target less fixed offsets.
        viewScrollX += (targetX - viewScrollX - 74240 >> 7) * (82 * stepScale >> 7);
        viewScrollY += (targetY - viewScrollY - 71680 >> 7) * (82 * stepScale >> 7);

        int drift;
        // drift keeps the 14-bit scale: each difference is cut to 7 fractional bits and the square
        // root adds 7 back.
        if ((drift = scaledSqrt(
                (baseX - heroX >> 7) * (baseX - heroX >> 7) + (baseY - heroY >> 7) * (baseY - heroY >> 7))) > 40960) {
            return -1;
        } else {
            // driftSide clears once lean has crossed to the side opposite the one recorded.
            if (leanOffset < 0 && driftSide == 2 || leanOffset > 0 && driftSide == 1) {
                driftSide = 0;
            }

            if (drift > 16384) {
                if (leanOffset < 0) {
                    driftSide = 1;
                } else if (leanOffset > 0) {
                    driftSide = 2;
                }
            }

            if (segmentIndex > (mapData[0] & 255)) {
                return 1;
            } else if (frameCounter > 65 && courseIndex == 2) {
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
        if (timerLabel == null) {
            timerLabel = getText(0, 89);
        }

        messageBuffer.setLength(0);
        messageBuffer.append(timerLabel);
        GameScreen.instance.setGlyphs(GameScreen.fontSlots[5]);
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

        GameScreen.instance.setGlyphs(GameScreen.fontSlots[6]);
        if (remainingMs > 4000 || (remainingMs >> 7 & 1) == 0 || endScreen) {
            GameScreen.instance.drawText(graphics, messageBuffer,
                    (176 - GameScreen.instance.measureText(messageBuffer) >> 1) + 20, y + 6, 0);
        }

    }

    /**
     * Keeps scrollRows within guessRow - 4 to guessRow - 1, moving rowScrollTarget with it. With
     * guessRow 10, scrollRows 3 rises to 6 and scrollRows 12 drops to 9.
     */
    private static void clampScroll() {
        if (guessRow > scrollRows + 4) {
            int scrollRow = guessRow - 4;
            rowScrollTarget = scrollRow * 245760;
            scrollRows = scrollRow;
        }

        if (scrollRows > guessRow - 1) {
            int scrollRow = guessRow - 1;
            rowScrollTarget = scrollRow * 245760;
            scrollRows = scrollRow;
        }

    }

    /*
     * Runs one puzzle level screen: it sets a level up, traces beams across the puzzle grid, scores
     * the result, shows text and dialogs, plays the bonus-mode level banner, and saves and releases
     * everything on exit. All state lives in shared static fields, so the methods work as one state
     * machine. enterScreen must run before the others, since it sets currentGame, chainMode and the
     * score fields they read. traceBeams reads the piece tables and the model background and writes
     * lit targets and beam segments back into them. The text helpers keep textShown in step with the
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
    private static boolean traceBeams() {
        int headX = 0;
        int headY = 0;
        int headDir = 2;
        int litTargets = 0;
        // Turns every lit target tile (22) back to unlit (21), so a trace only counts targets it
        // reaches this time.
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapColumns; x++) {
                if (pieceLayer.getTile(x, y) - 1 == 21) {
                    pieceLayer.setTile(x, y, 21);
                }
            }
        }
        // the first emitter starts the trace, further ones are stored as pending branches
        int branch = -1;
        for (int p = 0; p < pieceCount; p++) {
            if (mapData[pieceTypeOffset + p] >= 16 && mapData[pieceTypeOffset + p] < 20) {
                if (branch < 0) {
                    headX = pathBuffer[p << 1];
                    headY = pathBuffer[(p << 1) + 1];
                    // Emitter types 16 to 19 become directions 0, 2, 4, 6 (up, right, down, left),
                    // since ((type - 16) << 1) & 7 gives 18 -> 4.
                    headDir = mapData[pieceTypeOffset + p] - 16 << 1 & 7;
                } else if (branch < 10) {
                    pathBuffer[240 + (branch << 1)] = pathBuffer[p << 1];
                    pathBuffer[240 + (branch << 1) + 1] = pathBuffer[(p << 1) + 1];
                    mapData[branchDirOffset + branch] = (byte) (mapData[pieceTypeOffset + p] - 16 << 1 & 7);
                }
                branch++;
            }
        }
        segmentCount = 0;
        // Segment points are pixel centres of 12-pixel cells, so cell (3, 1) becomes (42, 18).
        pathBuffer[120] = headX * 12 + 6;
        pathBuffer[121] = headY * 12 + 6;
        boolean hitWall = false;
        while (branch >= 0) {
            // After a stop, the open segment is closed at the stopping cell, which may lie just
            // outside the grid. The trace then resumes from the newest pending branch, or ends
            // when none are left.
            if (hitWall) {
                pathBuffer[120 + (segmentCount << 2) + 2] = headX * 12 + 6;
                pathBuffer[120 + (segmentCount << 2) + 3] = headY * 12 + 6;
                segmentCount++;
                if (branch <= 0) {
                    break;
                }
                branch--;
                headX = pathBuffer[240 + (branch << 1)];
                headY = pathBuffer[240 + (branch << 1) + 1];
                pathBuffer[120 + (segmentCount << 2)] = headX * 12 + 6;
                pathBuffer[120 + (segmentCount << 2) + 1] = headY * 12 + 6;
                headDir = mapData[branchDirOffset + branch];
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
            if (headX >= 0 && headX < mapColumns && headY >= 0 && headY < mapRows && segmentCount + 1 < 30) {
                for (int p = 0; p < pieceCount; p++) {
                    if (headX == pathBuffer[p << 1] && headY == pathBuffer[(p << 1) + 1]) {
                        int type;
                        // A target lights only once, even if several beams cross it, and the beam
                        // passes on straight.
                        if ((type = mapData[pieceTypeOffset + p]) == 20) {
                            if (pieceLayer.getTile(headX, headY) == 21) {
                                pieceLayer.setTile(headX, headY, 22);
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
                                mapData[branchDirOffset + branch] = (byte) (headDir + 4 & 7);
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
                        if (segmentCount < 30) {
                            pathBuffer[120 + (segmentCount << 2) + 2] = headX * 12 + 6;
                            pathBuffer[120 + (segmentCount << 2) + 3] = headY * 12 + 6;
                            segmentCount++;
                            pathBuffer[120 + (segmentCount << 2)] = headX * 12 + 6;
                            pathBuffer[120 + (segmentCount << 2) + 1] = headY * 12 + 6;
                        }
                    }
                }
                continue;
            }
            hitWall = true;
        }
        if (litTargets >= targetCount) {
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
     * Keeps the score only after a showWin result. It steps the per-state counters back, then
     * releases resources and saves before it clears pending keys.
     */
    private static void leaveLevel() {
        if (!stageCleared) {
            gameScore = 0;
        }
        if (currentGame == 5) {
            variantPick--;
        } else if (currentGame == 0 || currentGame == 6 || currentGame == 9) {
            boardPick--;
        } else if (currentGame == 4 && ++coursePick == 3) {
            coursePick = 0;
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
    private static void showIntroOnce(int textMode, int nextMode) {
        // clueUnseen is indexed by level, so states that share a level (for example 0, 6 and 9)
        // share one clue.
        int idx = levelIndex(currentGame);
        if (clueUnseen[idx]) {
            clueUnseen[idx] = false;
            gamePhase = textMode;
            queuedPhase = 49;
            showMessage(modeHelpTextIds[idx]);
            return;
        }
        gamePhase = 49;
    }

    private static void showPrompt(int nextPhase, int nextScreen) {
        // Goes straight to nextScreen in bonus mode or when detailBuffer is null or empty. Otherwise it
        // shows detailBuffer first and stores nextScreen for later.
        if (chainMode || detailBuffer == null || detailBuffer.length() <= 0) {
            gamePhase = nextScreen;
        } else {
            gamePhase = nextPhase;
            queuedPhase = nextScreen;
            copyBuffer(messageBuffer, detailBuffer);
            displayText(messageBuffer);
        }
    }

    private static void showMessage(int idsIndex) {
        messageBuffer.setLength(0);
        messageBuffer.append(getText(0, idsIndex));
        displayText(messageBuffer);
    }

    private static void showWin(int earnedPoints, boolean bonusEarned) {
        messageBuffer.setLength(0);
        if (chainMode) {
            if (onFinalLevel) {
                GameScreen.appendFormatted(messageBuffer,
                        getText(0, 84),
                        getText(0, statLabelIds[currentGame]));
            } else {
                GameScreen.appendFormatted(messageBuffer,
                        getText(0, 90),
                        gameLevel + 1);
                GameScreen.appendFormatted(messageBuffer,
                        getText(0, 91),
                        3);
            }
        }
        messageBuffer.append(getText(0, winTextIds[currentGame]));
        // The base points are earnedPoints; a timed-out result adds 500 and shows that extra amount on its
        // own line.
        roundPoints = earnedPoints;
        if (bonusEarned) {
            roundPoints += 500;
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 88),
                    500);
        }
        // The debug switch forces both addit and score to 1, so the total shows a fixed value.
        if (GameScreen.cheatActivated) {
            roundPoints = 1;
            gameScore = roundPoints;
        } else {
            gameScore += roundPoints;
        }
        String label;
        if (chainMode) {
            label = getText(0, 85);
        } else {
            label = getText(0, 87);
        }
        GameScreen.appendFormatted(messageBuffer, label, roundPoints);
        if (chainMode) {
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 86),
                    gameScore);
            if (onFinalLevel) {
                if (updateBest(currentGame, gameScore)) {
                    messageBuffer.append(getText(0, 94));
                }
            }
        } else if (wasLocked) {
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 135),
                    getText(0, statLabelIds[currentGame]));
        }
        displayText(messageBuffer);
        // roundPoints is cleared here, so a later enterScreen does not take these points back out of
        // score.
        roundPoints = 0;
        stageCleared = true;
        if (currentGame != 5) {
            GameScreen.instance.playSound(5);
        }
    }

    private static void showLoss(int earnedPoints) {
        messageBuffer.setLength(0);
        // State 1 with timeRemaining at zero or below gets text 104 instead of the level's own message.
        if (currentGame == 1 && timeRemaining <= 0) {
            messageBuffer.append(getText(0, 104));
        } else {
            messageBuffer.append(getText(0, lossTextIds[currentGame]));
        }
        if (GameScreen.cheatActivated) {
            roundPoints = 0;
            gameScore = 0;
        } else {
            // roundPoints keeps earnedPoints after this method, so restarting takes the points back out of score.
            roundPoints = earnedPoints;
            gameScore += earnedPoints;
        }
        if (chainMode) {
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 85),
                    roundPoints);
            GameScreen.appendFormatted(messageBuffer,
                    getText(0, 86),
                    gameScore);
            if (updateBest(currentGame, gameScore)) {
                messageBuffer.append(getText(0, 94));
            }
        }
        if (wasLocked) {
            if (!chainMode) {
                GameScreen.appendFormatted(messageBuffer,
                        getText(0, 135),
                        getText(0, statLabelIds[currentGame]));
            }
        }
        displayText(messageBuffer);
        // onFinalLevel and stageCleared are both set only after the text is laid out; leaveLevel and
        // showQuitMenu read stageCleared later.
        onFinalLevel = true;
        stageCleared = false;
        GameScreen.instance.playSound(6);
    }

    /**
     * Replaces any shown text with the given buffer and lays it out.
     */
    private static void displayText(StringBuffer buffer) {
        // Any text still shown is torn down first, so only one text block with one running
        // transition exists at a time.
        if (textShown) {
            clearText();
        }
        textShown = true;
        itemOffset = 0;
        clearTextItems();
        showMessage(buffer);
        redrawAll = true;
    }

    /**
     * Drops the text items still laid out, so the dialog that follows starts from item 0.
     */
    private static void clearTextItems() {
        bufferUsed = 0;
        resetAllItems();
    }

    /**
     * Hides the current text and resets the choices.
     */
    private static void clearText() {
        if (textShown) {
            textShown = false;
            restoreLayout();
        }
        // The choices are reset even when no text was active.
        setSoftKeys(-1, 1);
    }

    /**
     * Moves the selection and, once confirmed and faded out, switches to the given mode.
     */
    private static void updateMessage(boolean allowUp, boolean allowDown, boolean confirmPressed, int nextMode) {
        scrollDialogText(allowUp, allowDown);
        // The mode changes only once the fade has finished, so a confirm pressed mid-fade is
        // ignored until then.
        if ((confirmPressed ||
                GameScreen.instance.wasKeyPressed((byte) 27)) &&
                isFadedOut()) {
            clearText();
            redrawAll = true;
            animClock = 0;
            gamePhase = nextMode;
        }
    }

    /**
     * Resets the translation and redraws the whole screen.
     */
    private static void drawMessageDialog(Graphics screenGraphics, boolean dialogClosing) {
        if (!dialogClosing) {
            setSoftKeys(4, 1);
        }
        // Translating by the negative of the current offset puts the origin back at the screen's
        // top-left before clipping and drawing.
        screenGraphics.translate(-screenGraphics.getTranslateX(),
                -screenGraphics.getTranslateY());
        clipScreen(screenGraphics);
        drawSlide(screenGraphics, dialogClosing, true);
        redrawAll = dialogClosing;
    }

    /**
     * Opens the dialog whose text depends on whether the last level was passed.
     */
    private static void showQuitMenu() {
        if (textShown) {
            clearText();
        }
        textShown = true;
        messageBuffer.setLength(0);
        // The body text depends on whether the last result came through showWin (93) or
        // showLoss (92). Texts 4 and 5 label the two choices.
        if (stageCleared) {
            messageBuffer.append(getText(0, 93));
        } else {
            messageBuffer.append(getText(0, 92));
        }
        openDialog(messageBuffer,
                getText(0, 4),
                getText(0, 5), 1, 0, true);
    }

    /**
     * Handles the dialog choice: the first item restarts the level, any other leaves it.
     */
    private static void handleQuitMenu(boolean confirm, boolean allowUp, boolean allowDown) {
        handleNavigation(allowUp, allowDown, false);
        if (confirm ||
                GameScreen.instance.wasKeyPressed((byte) 27)) {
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
    private static void initLevelBanner() {
        if (chainMode) {
            bannerClosing = false;
            bannerTime = 0;
            bannerWaitTime = 0;
            // Text 90 takes the one-based level number (level 0 shows 1), and text 91 takes the
            // value 3.
            GameScreen.appendFormatted(bannerText = new StringBuffer(), getText(0, 90), gameLevel + 1);
            GameScreen.appendFormatted(bannerText, getText(0, 91), 3);
        }
    }

    private static boolean isLevelBannerDone() {
        if (!chainMode)
            return true;
        // The closing phase ends once the curve value reaches 255. The waiting phase switches to
        // closing after more than 2000 of accumulated frame time or a key hold.
        if (bannerClosing) {
            if (interpolate(bannerTime, easeCurve) >= 255) {
                return true;
            }
        } else if (bannerWaitTime > 2000 ||
                GameScreen.instance.wasAnyKeyPressed()) {
            bannerText = null;
            bannerTime = 0;
            redrawAll = true;
            bannerClosing = true;
        }
        return false;
    }

    private static void drawLevelBanner(Graphics screenGraphics) {
        if (!chainMode)
            return;
        int alpha;
        bannerTime += GameScreen.elapsedTicks;
        alpha = interpolate(bannerTime, easeCurve);
        // The curve value 0 to 255 scales to widths 0 to 14; a value of 128 gives 7. While
        // closing, the bandHeight is mirrored as 15 minus that.
        int bandHeight = alpha * 15 >> 8;
        if (bannerClosing) {
            redrawAll = true;
            bandHeight = 15 - bandHeight;
        }
        // Centres the panel: on a 208-pixel-high screen with bandHeight 7, bandTop is (208 - 7) >> 1 = 100.
        int bandTop = GameScreen.screenHeight - bandHeight >> 1;
        drawPanel(screenGraphics, bandTop, bandHeight);
        GameScreen.instance.setGlyphs(GameScreen.fontSlots[5]);
        // The text, and the timer that isLevelBannerDone checks, advance only once the opening
        // animation is complete.
        if (!bannerClosing && alpha >= 255) {
            bannerWaitTime += GameScreen.elapsedTicks;
            drawMultiline(
                    screenGraphics, bannerText, 88, bandTop, 1);
        }
    }

    private static void releaseResources() {
        timerLabel = null;
        clearText();
        // Layers 0 and 1 are kept; every layer from index 2 on is dropped.
        for (int i = 2; i < GameScreen.frameSlots.length; i++) {
            GameScreen.frameSlots[i] = null;
        }
        if (baseLayer != null) {
            baseLayer.clearTiles();
            baseLayer = null;
        }
        if (pieceLayer != null) {
            pieceLayer.clearTiles();
            pieceLayer = null;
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
        if (levelProgress[index] < 3) {
            levelProgress[index] = 3;
            if (index == 4) {
                courseJustUnlocked = true;
            } else if (index == 5) {
                gridJustUnlocked = true;
            }
        }
    }

    private static boolean isUnlocked(int state) {
        int index = levelIndex(state);
        // A level counts as unlocked once its progress value is above zero.
        if (levelProgress[index] > 0) {
            return true;
        }
        return false;
    }

    private static void restartLevel() {
        // Passes level 0 and the isRestart flag, so the resources stay loaded. The level and the
        // score are reset only when the last result came through showWin.
        enterScreen(currentGame, 0, chainMode, true);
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
    private static void loadGameTexts() {
        if (currentTextBank != 0) {
            currentTextBank = 0;
            loadDefaultTexts();
        }
    }

    /**
     * Sets up the given state; a restart keeps the loaded resources.
     */
    private static void enterScreen(int toScreen, int firstLevel, boolean fromModes, boolean isRestart) {
        currentGame = toScreen;
        GameScreen.resetQueue();
        int index = levelIndex(toScreen);
        if (!isRestart) {
            releaseResources();
            loadGameTexts();
        }
        // Takes back any points still held in addit, which are those from showLoss.
        gameScore -= roundPoints;
        roundPoints = 0;
        // A fresh entry always resets level, score and best score; a restart resets them only
        // after a showWin result.
        if (!isRestart || stageCleared) {
            gameLevel = firstLevel;
            gameScore = 0;
            elapsedGameTime = 0;
        }
        chainMode = fromModes;
        offerRetry = fromModes;
        // Outside bonus mode, or from level 2 on, this is true. Otherwise the next level number
        // must reach the stored progress: in bonus mode with firstLevel 0 and progress 3, 1 >= 3 is
        // false.
        onFinalLevel = !chainMode || gameLevel >= 2 || firstLevel + 1 >= levelProgress[index];
        wasLocked = false;
        // isUnlocked receives the level index, which maps to itself, and the alert is raised while
        // that level's progress is still zero.
        if (!isUnlocked(index)) {
            wasLocked = true;
        }
        redrawAll = true;
        gamePhase = 0;
        queuedPhase = 0;
        switch (currentGame) {
            case 4:
                courseJustUnlocked = true;
                break;
            case 5:
                gridJustUnlocked = true;
                break;
            default:
                break;
        }
        // On a restart every state goes to mode 2 with queuedPhase 2; a fresh entry stays in mode 0.
        if (isRestart) {
            switch (currentGame) {
                case 0:
                case 6:
                case 9:
                    gamePhase = 2;
                    break;
                case 1:
                    gamePhase = 2;
                    break;
                case 2:
                case 8:
                    gamePhase = 2;
                    break;
                case 3:
                case 7:
                    gamePhase = 2;
                    break;
                case 4:
                    gamePhase = 2;
                    break;
                case 5:
                    gamePhase = 2;
                    break;
                default:
                    break;
            }
            queuedPhase = gamePhase;
        }
    }

    /*
     * Runs one frame of whichever puzzle game currentGame selects: a tile-rotation connection board
     * (states 0, 6, 9), a digit guesser with higher and lower marks (1), a four-peg colour code
     * breaker (2, 8), a pipe board of hidden pieces (3, 7), a steered course (4) and a picture-cross
     * grid (5). Each game is its own machine on gamePhase. Modes 0 to 2 take the canvas, load images
     * and build the board. Prompt and credits modes then lead into play, and a win or loss mode
     * reports through showWin or showLoss. A menu and a fade lead to a closing mode that moves
     * the level chain on or leaves. All games share the static fields: mapData and pathBuffer are
     * scratch with a different layout per game, timeRemaining is a millisecond countdown and referenceTime
     * is the score denominator. Call update once per frame after GameScreen.elapsedTicks is set, because every
     * timer adds or subtracts that value.
     */

    /**
     * Advances the active game by one frame. Global key handling runs first, then the branch for
     * currentGame reads input and runs the current mode. Mode changes made here take effect on
     * the following call.
     */
    static void update() {
        // Added before the activity check, so this total grows even on frames where the game is
        // paused.
        elapsedGameTime += GameScreen.elapsedTicks;
        // While the game is inactive nothing else runs, so no countdown, easing or mode change
        // happens until it is active again.
        if (!GameScreen.isQueueReady()) {
            GameScreen.processQueue();
            return;
        }
        // Edge detection on key code 29. redrawAll is raised once when the key goes down, not on
        // every held frame, and cancelKeyHeld keeps the held state between calls.
        if (GameScreen.instance.isKeyDown((byte) 29)) {
            if (!cancelKeyHeld) {
                redrawAll = true;
                cancelKeyHeld = true;
            }
        } else {
            cancelKeyHeld = false;
        }
        // Releasing the same key ends the round through openPauseMenu and skips the mode logic for this
        // frame.
        if (GameScreen.instance.isReleased((byte) 29)) {
            openPauseMenu();
            return;
        }

        // Branch on the game. States that share a case run the same rules and differ only in
        // assets and a few settings.
        switch (currentGame) {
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
                // GameScreen.checkCheat is consulted only after setup (modes 0 to 2). Result 0 jumps to
                // the winning mode 7 and result 1 to the losing mode 8, both with a redraw.
                if (gamePhase > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        redrawAll = true;
                        gamePhase = 7;
                    } else if (cheat == 1) {
                        redrawAll = true;
                        gamePhase = 8;
                    }
                }

                switch (gamePhase) {
                    // Mode 0 takes the current canvas and resets it. The next two frames load
                    // images and build the board.
                    case 0:
                        canvas = GameScreen.instance;
                        canvas.clearSprites();
                        gamePhase = 1;
                        break;
                    case 1:
                        // State 0 loads the image as stored. States 6 and 9 load the same image
                        // recoloured with a separate palette, and they also use a different tile
                        // sheet below.
                        if (currentGame == 0) {
                            GameScreen.enqueueSprite(15361, 3);
                        } else {
                            GameScreen.frameSlots[3] = ResourceLoader.loadGlyphs(15361, ResourceLoader.loadBytes(19456));
                        }
                        GameScreen.setScene(3);
                        gamePhase = 2;
                        break;
                    case 2: {
                        // A negative boardPick means the current group of five is used up, so it
                        // is reshuffled and the walk restarts at the group's last entry. For level
                        // 1 and boardPick 4 the board is boardOrder[9].
                        if (boardPick < 0) {
                            boardPick = 4;
                            shuffleIndices(boardOrder, 5);
                        }

                        boardIndex = boardOrder[5 * gameLevel + boardPick];
                        // Demo mode always plays board 1, whatever the shuffle gave.
                        if (demoMode) {
                            boardIndex = 1;
                        }

                        // The level resource holds one header byte, which is skipped, then the
                        // column and row counts read as unsigned bytes, then two layers of cols *
                        // rows bytes. The base tiles go to mapData[0, size) and the piece layer
                        // to mapData[size, 2 * size).
                        ResourceLoader.openBlock(boardResourceIds[boardIndex]);
                        GameCanvas.readByte();
                        mapColumns = GameCanvas.readByte() & 0xff;
                        mapRows = GameCanvas.readByte() & 0xff;
                        int size = mapColumns * mapRows;

                        for (int n = 0; n < size; n++) {
                            mapData[n] = GameCanvas.readByte();
                        }

                        for (int n = 0; n < size; n++) {
                            mapData[size + n] = GameCanvas.readByte();
                        }

                        Image tiles;
                        if (currentGame != 6 && currentGame != 9) {
                            tiles = ResourceLoader.loadImage(15364);
                        } else {
                            tiles = ResourceLoader.loadImage(15365);
                        }

                        // The base layer goes into a buffered background at 12 pixels per tile.
                        // Every stored value is shifted up by one when set, so a stored 0 shows
                        // tile 1.
                        baseLayer = TiledBackground.createBuffered(mapColumns * 12, mapRows * 12);
                        baseLayer.setTileSheet(mapColumns, mapRows, tiles, 12, 12);
                        int index = 0;

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapColumns; col++) {
                                baseLayer.setTile(col, row, mapData[index++] + 1);
                            }
                        }

                        // The piece layer is drawn on a direct layer above the base. Entries of -1
                        // are left unset so the base shows through.
                        pieceLayer = TiledBackground.createDirect(mapColumns * 12, mapRows * 12);
                        pieceLayer.setTileSheet(mapColumns, mapRows, tiles, 12, 12);
                        int layerIndex = size;

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapColumns; col++) {
                                byte tile;
                                if ((tile = mapData[layerIndex++]) != -1) {
                                    pieceLayer.setTile(col, row, tile + 1);
                                }
                            }
                        }

                        // pieceTypeOffset equals size, so the compacted types overwrite the piece
                        // layer in place. This works because the write index pieceCount never
                        // passes the read index n, so no unread entry is overwritten. At most 60
                        // pieces are kept.
                        pieceCount = 0;
                        targetCount = 0;
                        rotatableCount = 0;
                        pieceTypeOffset = size;

                        // compact the piece layer into a list of positioned cells
                        for (int n = 0; n < size; n++) {
                            byte type;
                            if ((type = mapData[size + n]) != -1 && pieceCount < 60) {
                                pathBuffer[pieceCount << 1] = n % mapColumns;
                                pathBuffer[(pieceCount << 1) + 1] = n / mapColumns;
                                mapData[pieceTypeOffset + pieceCount] = type;
                                pieceCount++;
                                // Type 20 is a goal. Types 0 to 19 and 22 to 25 are the rotatable
                                // groups counted in rotatableCount; other types are not counted.
                                if (type == 20) {
                                    targetCount++;
                                } else if (type >= 0 && type < 8 || type >= 8 && type < 16 || type >= 22 && type < 26
                                        || type >= 16 && type < 20) {
                                    rotatableCount++;
                                }
                            }
                        }

                        segmentCount = 0;
                        cursorPiece = 0;

                        // The cursor starts on the first piece of type 16 to 19. If the board has
                        // none, cursorPiece is 0 and cursorPieceX and cursorPieceY keep their values
                        // from the previous round.
                        for (int n = 0; n < pieceCount; n++) {
                            byte type;
                            if ((type = mapData[pieceTypeOffset + n]) >= 16 && type < 20) {
                                cursorPiece = n;
                                cursorPieceX = pathBuffer[n << 1];
                                cursorPieceY = pathBuffer[(n << 1) + 1];
                                break;
                            }
                        }

                        // Pixel position with 14 fractional bits at 12 pixels per cell. The camera
                        // starts already on target, so it does not glide in. Later targets add one
                        // pixel, so the first move also shifts the view by that pixel.
                        cursorTargetX = cursorPieceX * 12 << 14;
                        cursorTargetY = cursorPieceY * 12 << 14;
                        cursorX = cursorTargetX;
                        cursorY = cursorTargetY;
                        pressCount = 0;
                        // timeRemaining is the time budget and referenceTime is 5000 ms less. The win
                        // score timeRemaining * 1000 / referenceTime + 1 therefore passes 1000 only
                        // when more than the budget minus 5000 remains. With a 30000 budget and
                        // 12500 left, the score is 12500 * 1000 / 25000 + 1 = 501.
                        timeRemaining = levelTimeLimits[boardIndex];
                        referenceTime = timeRemaining - 5000;
                        pressLimit = boardPressLimits[boardIndex];
                        redrawAll = true;
                        // traceBeams runs once on the fresh board and its result is ignored here,
                        // unlike after a rotation.
                        traceBeams();
                        GameScreen.instance.playSound(1 + randomBelow(3));
                        // Mode 6 shows the prompt. The sequence then runs through mode 5 and the
                        // credits modes 49 and 50 before play starts in mode 3.
                        gamePhase = 6;
                        break;
                    }
                    // Play mode. The countdown runs every frame, directions move the cursor
                    // between pieces, and fire rotates the piece under it.
                    case 3: {
                        timeRemaining -= GameScreen.elapsedTicks;
                        if (left || right || up || down) {
                            int best = cursorPiece;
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
                                for (int n = 0; n < pieceCount; n++) {
                                    byte type;
                                    // The current piece, goal cells (type 20) and type 26 are
                                    // never cursor stops.
                                    if (n != best && (type = mapData[pieceTypeOffset + n]) != 26 && type != 20) {
                                        int dx = pathBuffer[n << 1] - cursorPieceX;
                                        int dy = pathBuffer[(n << 1) + 1] - cursorPieceY;
                                        // The projection on the pressed axis is dx or dy times the
                                        // direction sign, multiplied by inverseSqrt of the squared
                                        // distance shifted into 14-bit fixed point. Among
                                        // candidates above minDot, the one with the smallest
                                        // scaledSqrt distance wins. Pressing right with a piece
                                        // two columns right in the same row gives dx 2, dy 0 and a
                                        // positive dot.
                                        int scale = inverseSqrt(dx * dx + dy * dy << 14);
                                        int dot;
                                        if (dirX != 0) {
                                            dot = dirX * dx * scale;
                                        } else {
                                            dot = dirY * dy * scale;
                                        }

                                        int dist = scaledSqrt(dx * dx + dy * dy << 14);
                                        if (dot > minDot && dist < bestDist) {
                                            bestDist = dist;
                                            best = n;
                                            searching = false;
                                        }
                                    }
                                }

                                minDot = 0;
                            }

                            cursorPiece = best;
                            cursorPieceX = pathBuffer[best << 1];
                            cursorPieceY = pathBuffer[(best << 1) + 1];
                            cursorTargetX = cursorPieceX * 12 + 1 << 14;
                            cursorTargetY = cursorPieceY * 12 + 1 << 14;
                        }

                        // Easing shrinks the gap by (gap >> 7) * (163 * frameTime >> 7) each
                        // frame. At a 50 ms frame the factor is 8150 >> 7 = 63, so about 63/128 of
                        // the gap closes. At 101 ms the factor reaches 128 and closes the whole
                        // gap, and longer frames overshoot.
                        cursorX += (cursorTargetX - cursorX >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        cursorY += (cursorTargetY - cursorY >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        // Every fire press counts toward pressCount, even when no piece lies under
                        // the cursor. The win mode later compares it with pressLimit for the bonus
                        // flag.
                        if (fire) {
                            pressCount++;

                            for (int n = 0; n < pieceCount; n++) {
                                if (cursorPieceX == pathBuffer[n << 1] && cursorPieceY == pathBuffer[(n << 1) + 1]) {
                                    // rotate the piece within its group
                                    int type = mapData[pieceTypeOffset + n];
                                    if (type >= 0 && type < 8) {
                                        type = type + 1 & 7;
                                    } else if (type >= 8 && type < 16) {
                                        type = (type - 8 + 1 & 7) + 8;
                                    } else if (type >= 22 && type < 26) {
                                        type = (type - 22 + 1 & 3) + 22;
                                    } else if (type >= 16 && type < 20) {
                                        type = (type - 16 + 1 & 3) + 16;
                                    }

                                    pieceLayer.setTile(cursorPieceX, cursorPieceY, type + 1);
                                    mapData[pieceTypeOffset + n] = (byte) type;
                                    // segmentCount is cleared before each traceBeams call, as when
                                    // the board was built. A true result wins at once through mode
                                    // 7.
                                    segmentCount = 0;
                                    if (traceBeams()) {
                                        gamePhase = 7;
                                    }
                                    break;
                                }
                            }
                        }

                        // Timing out clamps the countdown to 0 and loses through mode 8.
                        if (timeRemaining <= 0) {
                            timeRemaining = 0;
                            gamePhase = 8;
                        }
                        break;
                    }
                    // Result display. For 2000 ms the goal cells flip between types 20 and 21
                    // about every 100 ms. Then mode 11 opens the menu with queuedPhase 100 queued
                    // for after the fade.
                    case 4:
                        phaseTimer += GameScreen.elapsedTicks;
                        blinkTimer += GameScreen.elapsedTicks;
                        if (phaseTimer >= 2000) {
                            gamePhase = 11;
                            queuedPhase = 100;
                        } else if (blinkTimer > 100) {
                            blinkTimer = 0;

                            // blink the goal cells
                            for (int n = 0; n < pieceCount; n++) {
                                if (mapData[pieceTypeOffset + n] == 20) {
                                    // The tile is always type + 1, as when the map was built, so
                                    // type 21 shows tile 22 and type 20 shows tile 21.
                                    pieceLayer.setTile(pathBuffer[n << 1], pathBuffer[(n << 1) + 1], 22);
                                    mapData[pieceTypeOffset + n] = 21;
                                } else if (mapData[pieceTypeOffset + n] == 21) {
                                    pieceLayer.setTile(pathBuffer[n << 1], pathBuffer[(n << 1) + 1], 21);
                                    mapData[pieceTypeOffset + n] = 20;
                                }
                            }
                        }
                        break;
                    case 5:
                        showIntroOnce(11, 49);
                        break;
                    case 6:
                        showPrompt(11, 5);
                        break;
                    case 7:
                        // Win score as worked out when the budget was set. The bonus flag is true
                        // when pressCount stayed within the boardPressLimits limit. The mode then drops
                        // into the blinking result mode.
                        showWin(timeRemaining * 1000 / referenceTime + 1, pressCount <= pressLimit);
                        phaseTimer = 0;
                        blinkTimer = 0;
                        gamePhase = 4;
                        break;
                    case 8:
                        // A loss reports 0 and then shares the same blinking display and menu
                        // path.
                        showLoss(0);
                        phaseTimer = 0;
                        blinkTimer = 0;
                        gamePhase = 4;
                        break;
                    // updateMessage receives fade mode 12. Mode 12 waits for isFadeDone and then
                    // enters whichever mode queuedPhase holds, with a redraw.
                    case 11:
                        updateMessage(up, down, fire, 12);
                        break;
                    case 12:
                        if (isFadeDone()) {
                            gamePhase = queuedPhase;
                            redrawAll = true;
                        }
                        break;
                    case 49:
                        initLevelBanner();
                        gamePhase = 50;
                        break;
                    case 50:
                        if (isLevelBannerDone()) {
                            gamePhase = 3;
                        }
                        break;
                    case 51:
                        handleQuitMenu(fire, up, down);
                        break;
                    // Closing step. In bonus mode the next level is built until onFinalLevel is set,
                    // which happens on the pass that leaves level 1, so bonus play starting at
                    // level 0 covers levels 0 to 2. Otherwise stageCleared moves boardPick to the
                    // next shuffled board, and a pick below 0 forces a reshuffle at the next
                    // build. The player then gets the quit menu (mode 51) when offerRetry is set,
                    // or leaves through leaveLevel.
                    case 100:
                        gamePhase = 2;
                        if (chainMode && !onFinalLevel) {
                            if (gameLevel >= 1) {
                                onFinalLevel = true;
                            }

                            gameLevel++;
                        } else {
                            if (stageCleared) {
                                boardPick--;
                            }

                            if (offerRetry) {
                                gamePhase = 51;
                                showQuitMenu();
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
            // Digit guesser layout. mapData[0, digitCount) holds the secret digits and
            // mapData[10..] the current guesses. mapData[20..] holds a per-column mark: 2
            // neutral, 3 correct and locked, 1 guess too low, 0 guess too high.
            case 1: {
                boolean left = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
                boolean right = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
                boolean up = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
                boolean down = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
                boolean fire = GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250);
                // As in the rotation game, GameScreen.checkCheat can force mode 7 (win) or mode 8 (loss)
                // once setup is done.
                if (gamePhase > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        redrawAll = true;
                        gamePhase = 7;
                    } else if (cheat == 1) {
                        redrawAll = true;
                        gamePhase = 8;
                    }
                }

                switch (gamePhase) {
                    case 0:
                        canvas = GameScreen.instance;
                        canvas.clearSprites();
                        gamePhase = 1;
                        break;
                    case 1:
                        GameScreen.enqueueSprite(13312, 2);
                        GameScreen.setScene(3);
                        gamePhase = 2;
                        break;
                    case 2:
                        phaseTimer = 0;
                        // Harder levels give fewer attempts and more digits: level 0 has 8
                        // attempts and 4 digits, and level 2 has 6 and 6. attemptLimit remembers
                        // the starting attempts for the bonus check.
                        attemptsLeft = 8 - gameLevel;
                        attemptLimit = attemptsLeft;
                        digitCount = 4 + gameLevel;
                        // The budget is (10000 - 1000 * level) ms per digit, and the divisor is
                        // 4000 ms per digit less. At level 0 that is 40000 ms and 24000.
                        timeRemaining = (10000 - gameLevel * 1000) * digitCount;
                        referenceTime = timeRemaining - 4000 * digitCount;
                        digitCursor = 0;
                        redrawAll = true;
                        feedbackShown = false;

                        // secret digits, current guesses and per-column feedback
                        for (int n = 0; n < digitCount; n++) {
                            mapData[n] = (byte) randomBelow(10);
                            // A guess value of 10 means blank. The first up press turns it into 0,
                            // and the first down press turns it into (10 + 9) % 10 = 9.
                            mapData[n + 10] = 10;
                            mapData[n + 20] = 2;
                        }

                        GameScreen.instance.playSound(1 + randomBelow(3));
                        gamePhase = 3;
                        break;
                    case 3:
                        showPrompt(21, 4);
                        break;
                    case 4:
                        showIntroOnce(21, 49);
                        break;
                    case 5:
                        phaseTimer += GameScreen.elapsedTicks;
                        timeRemaining -= GameScreen.elapsedTicks;
                        // Left and right wrap across the columns.
                        if (right) {
                            digitCursor = (digitCursor + 1) % digitCount;
                        } else if (left) {
                            digitCursor = (digitCursor + digitCount - 1) % digitCount;
                        }

                        // A locked column (mark 3) ignores up and down. Any change resets the
                        // column's mark to neutral.
                        if (up && mapData[20 + digitCursor] != 3) {
                            if (mapData[10 + digitCursor] < 10) {
                                mapData[10 + digitCursor] = (byte) ((mapData[10 + digitCursor] + 1) % 10);
                            } else {
                                mapData[10 + digitCursor] = 0;
                            }

                            mapData[20 + digitCursor] = 2;
                        } else if (down && mapData[20 + digitCursor] != 3) {
                            mapData[10 + digitCursor] = (byte) ((mapData[10 + digitCursor] + 9) % 10);
                            mapData[20 + digitCursor] = 2;
                        }

                        // Feedback stays shown for 200 ms after a check, then a redraw clears it.
                        if (feedbackShown && phaseTimer > 200) {
                            feedbackShown = false;
                            redrawAll = true;
                        }

                        // Running out of time forces a check. timeRemaining stays 0, so every later
                        // frame checks again and uses up another attempt until the round ends.
                        if (timeRemaining <= 0) {
                            fire = true;
                            timeRemaining = 0;
                        }

                        if (fire || timeRemaining <= 0) {
                            feedbackShown = true;
                            phaseTimer = 0;
                            int correct = 0;

                            // Each column is marked against its secret digit. A blank guess of 10
                            // is never below a digit, so it is marked 0.
                            for (int n = 0; n < digitCount; n++) {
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
                            attemptsLeft--;
                            if (correct >= digitCount) {
                                gamePhase = 7;
                            } else if (attemptsLeft <= 0) {
                                gamePhase = 8;
                            }
                        }
                        break;
                    // After a result the secret is copied into the guesses so it is shown. Mode 99
                    // holds it for 2000 ms before the menu and fade lead to mode 100.
                    case 6:
                        phaseTimer = 0;

                        for (int n = 0; n < digitCount; n++) {
                            mapData[n + 10] = mapData[n];
                        }

                        gamePhase = 99;
                        break;
                    case 7:
                        // The score numerator grows with level as 800 + 100 * level. The bonus
                        // needs the secret found in fewer than 5 checks, since attemptLimit -
                        // attemptsLeft counts the checks used.
                        showWin(timeRemaining * (800 + gameLevel * 100) / referenceTime + 1, attemptLimit - attemptsLeft < 5);
                        gamePhase = 6;
                        break;
                    case 8:
                        showLoss(0);
                        gamePhase = 6;
                        break;
                    case 21:
                        updateMessage(up, down, fire, 22);
                        break;
                    case 22:
                        if (isFadeDone()) {
                            gamePhase = queuedPhase;
                            redrawAll = true;
                        }
                        break;
                    case 49:
                        initLevelBanner();
                        gamePhase = 50;
                        break;
                    case 50:
                        if (isLevelBannerDone()) {
                            gamePhase = 5;
                        }
                        break;
                    case 51:
                        handleQuitMenu(fire, up, down);
                        break;
                    case 99:
                        phaseTimer += GameScreen.elapsedTicks;
                        redrawAll = true;
                        if (phaseTimer > 2000) {
                            gamePhase = 21;
                            queuedPhase = 100;
                        }
                        break;
                    // Closing step. The pass whose increment reaches level 2 sets onFinalLevel but
                    // still builds that level, so bonus play starting at 0 covers levels 0 to 2.
                    // Unlike the rotation game, no board pick is advanced here.
                    case 100:
                        gamePhase = 2;
                        if (!onFinalLevel && chainMode) {
                            if (++gameLevel >= 2) {
                                onFinalLevel = true;
                            }
                        } else if (offerRetry) {
                            gamePhase = 51;
                            showQuitMenu();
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
                // In this game modes change through next, which also restarts phaseStartTime, so
                // elapsed is the time spent in the current mode. phaseTimer is advanced only after
                // the switch.
                int elapsed = phaseTimer - phaseStartTime;
                int next = -1;
                // GameScreen.checkCheat maps 0 to the win mode 8 and 1 to the loss mode 9 in this game.
                if (gamePhase > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        redrawAll = true;
                        gamePhase = 8;
                    } else if (cheat == 1) {
                        redrawAll = true;
                        gamePhase = 9;
                    }
                }

                switch (gamePhase) {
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
                        scrollRows = 0;
                        guessRow = 0;
                        pegIndex = 0;
                        rowScrollTarget = 0;
                        rowScroll = 0;
                        selectedColor = 0;
                        roundWon = false;
                        boolean allowRepeats = false;
                        // Levels above 2 keep the colorCount of the previous round.
                        switch (gameLevel) {
                            case 0:
                                colorCount = 5;
                                break;
                            case 1:
                                colorCount = 6;
                                break;
                            case 2:
                                colorCount = 6;
                                allowRepeats = true;
                                break;
                            default:
                                break;
                        }

                        // pick the secret code, distinct colours unless repeats are allowed
                        for (int slot = 0; slot < 4; slot++) {
                            // A colour already taken is bumped to the next one, wrapping at
                            // colorCount, until it differs from every earlier slot. With at least
                            // five colours and four slots this always ends. With earlier slots 1
                            // and 2, a draw of 1 becomes 2 and then 3.
                            int color = randomBelow(colorCount);
                            if (!allowRepeats) {
                                boolean taken;
                                do {
                                    taken = false;

                                    for (int prev = 0; prev < slot; prev++) {
                                        if (mapData[prev] == color) {
                                            taken = true;
                                            color++;
                                            if (color == colorCount) {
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
                        redrawAll = true;
                        footerDirty = true;
                        GameScreen.instance.playSound(1 + randomBelow(3));
                        break;
                    }
                    case 3:
                        next = 5;
                        break;
                    // Colour picking. Up and down move the scroll target by 245760, which is 15
                    // pixels with 14 fractional bits, for at most six steps. Left and right choose
                    // among colorCount colours without wrapping.
                    case 4: {
                        int step = 245760;
                        if (up && rowScrollTarget < step * 6) {
                            rowScrollTarget += step;
                            scrollRows++;
                        }

                        if (down && rowScrollTarget > 0) {
                            rowScrollTarget -= step;
                            scrollRows--;
                        }

                        if (right && selectedColor < colorCount - 1) {
                            selectedColor++;
                        }

                        if (left && selectedColor > 0) {
                            selectedColor--;
                        }

                        rowScroll += (rowScrollTarget - rowScroll >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        if (fire) {
                            next = 6;
                        }
                        break;
                    }
                    // Starts a new row. The row's feedback byte at offset 4 is cleared before pegs
                    // are entered, and pegIndex returns to the first peg.
                    case 5:
                        footerDirty = true;
                        guessRow++;
                        mapData[guessRow * 5 + 4] = 0;
                        clampScroll();
                        pegIndex = 0;
                        next = 4;
                        break;
                    case 6:
                        clampScroll();
                        // Each row is five bytes at guessRow * 5: four colours and then the
                        // feedback byte, so row 10 ends at byte 54.
                        mapData[guessRow * 5 + pegIndex++] = (byte) selectedColor;
                        if (pegIndex == 4) {
                            next = 7;
                        } else {
                            next = 4;
                        }
                        break;
                    // Scores the current row against the secret in row 0.
                    case 7: {
                        int exact = 0;
                        int rowStart = guessRow * 5;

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
                        mapData[guessRow * 5 + 4] = (byte) (exact << 4 | partial);
                        if (exact == 4) {
                            next = 8;
                        } else if (guessRow == 10) {
                            next = 9;
                        } else {
                            next = 5;
                        }
                        break;
                    }
                    case 8: {
                        roundWon = true;
                        footerDirty = true;
                        int points;
                        // Points are 11 - guessRow, capped at 10, so a solve on row 1 gives 10 and
                        // on row 4 gives 7. The points are multiplied by 100, and the bonus needs
                        // a solve within three rows.
                        if ((points = 10 - guessRow + 1) > 10) {
                            points = 10;
                        }

                        showWin(points * 100, guessRow <= 3);
                        next = 12;
                        break;
                    }
                    case 9:
                        showLoss(0);
                        next = 12;
                        break;
                    case 10:
                        // Generic wait: after waitTime ms in this mode it moves to afterWaitPhase.
                        if (elapsed > waitTime) {
                            next = afterWaitPhase;
                        }
                        break;
                    // Closing step. In bonus mode the level rises until it reaches 2, or until its
                    // next value reaches this state's levelProgress entry. That pass sets onFinalLevel,
                    // which stops the chain after the new level is played.
                    case 11:
                        gamePhase = 2;
                        if (chainMode && !onFinalLevel) {
                            if (++gameLevel >= 2 || gameLevel + 1 >= levelProgress[currentGame]) {
                                onFinalLevel = true;
                            }
                        } else if (offerRetry) {
                            gamePhase = 51;
                            showQuitMenu();
                        } else {
                            leaveLevel();
                        }
                        break;
                    case 12: {
                        // Over the first second the secret's pegs are copied into the guess rows
                        // from the last row backwards, while each row's feedback byte is kept. The
                        // number of rows is elapsed * (guessRow + 1) / 1000, capped at guessRow.
                        // With guessRow 5 and 400 ms elapsed, two rows show the secret. After one
                        // second the menu opens with queuedPhase 11.
                        if (elapsed > 1000) {
                            next = 13;
                            queuedPhase = 11;
                            break;
                        }

                        int revealed;
                        if ((revealed = elapsed * (guessRow + 1) / 1000) > guessRow) {
                            revealed = guessRow;
                        }

                        int rowStart = guessRow * 5;

                        for (int n = 0; n < revealed; n++) {
                            for (int k = 0; k < 4; k++) {
                                mapData[rowStart + k] = mapData[k];
                            }

                            rowStart -= 5;
                        }
                        break;
                    }
                    case 13:
                        updateMessage(up, down, fire, 14);
                        break;
                    case 14:
                        if (isFadeDone()) {
                            gamePhase = queuedPhase;
                            redrawAll = true;
                        }
                        break;
                    case 15:
                        // Only level 2 shows message 51 first and reaches mode 3 through the menu.
                        // Other levels go straight to mode 3, which moves to mode 5 to open the
                        // first row.
                        if (gameLevel == 2) {
                            showMessage(51);
                            queuedPhase = 3;
                            next = 13;
                        } else {
                            next = 3;
                        }
                        break;
                    case 20:
                        showPrompt(13, 21);
                        break;
                    case 21:
                        showIntroOnce(13, 49);
                        break;
                    case 49:
                        initLevelBanner();
                        gamePhase = 50;
                        break;
                    case 50:
                        if (isLevelBannerDone()) {
                            gamePhase = 15;
                        }
                        break;
                    case 51:
                        handleQuitMenu(fire, up, down);
                        break;
                    default:
                        break;
                }

                // Applying next after the switch restarts the mode timer. Because frameTime is
                // added afterwards, elapsed reads 0 on the first frame of the new mode.
                if (next != -1) {
                    gamePhase = next;
                    phaseStartTime = phaseTimer;
                }

                phaseTimer += GameScreen.elapsedTicks;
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
                // pipeCountdown counts down with the frame and stops at 0.
                if ((pipeCountdown -= GameScreen.elapsedTicks) < 0) {
                    pipeCountdown = 0;
                }

                // GameScreen.checkCheat maps 0 to the win mode 5 and 1 to the loss mode 6 in this game.
                if (gamePhase > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        redrawAll = true;
                        gamePhase = 5;
                    } else if (cheat == 1) {
                        redrawAll = true;
                        gamePhase = 6;
                    }
                }

                switch (gamePhase) {
                    case 0:
                        canvas = GameScreen.instance;
                        canvas.clearSprites();
                        gamePhase = 1;
                        break;
                    case 1:
                        GameScreen.enqueueSprite(18437, 2);
                        // States 3 and 7 load different images and sprites. State 7 also uses a
                        // two-cell goal, set below.
                        if (currentGame == 3) {
                            GameScreen.enqueueSprite(18438, 3);
                            GameScreen.enqueueAnimation(18436, 4, 18433, false);
                        } else {
                            GameScreen.enqueueSprite(18435, 3);
                            GameScreen.enqueueAnimation(18434, 4, 18432, false);
                        }
                        GameScreen.setScene(3);
                        gamePhase = 2;
                        break;
                    case 2: {
                        // 112 pixels is seven 16-pixel tiles. State 3 uses a goal span of 1 with
                        // cover tile 10, and state 7 a span of 2 with cover tile 11. With
                        // coverTileCount 1 there is a single cover tile.
                        baseLayer = TiledBackground.createBuffered(112, 112);
                        Image tiles;
                        if (currentGame == 3) {
                            tiles = ResourceLoader.loadImage(18444);
                            blockerType = 9;
                            blockerSpan = 1;
                            coverTile = 10;
                            coverTileCount = 1;
                        } else {
                            tiles = ResourceLoader.loadImage(18440);
                            blockerType = 9;
                            blockerSpan = 2;
                            coverTile = 11;
                            coverTileCount = 1;
                        }

                        baseLayer.setTileSheet(7, 7, tiles, 16, 16);
                        // Blocks to place: 9 plus 4 per level.
                        blocksToPlace = 9 + (gameLevel << 2);
                        int index = 0;

                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 7; col++) {
                                mapData[index++] = 0;
                                // Every cell starts empty in mapData and shows a cover tile.
                                baseLayer.setTile(col, row, coverTile + randomBelow(coverTileCount));
                            }
                        }

                        // The corner pairs are fixed: 7 and 8 sit in the corners, blockerType sits
                        // next to the start, and blockerType + blockerSpan - 1 sits next to the end.
                        // That last value is 9 in state 3 and 10 in state 7.
                        mapData[0] = 7;
                        mapData[1] = (byte) blockerType;
                        mapData[48] = 8;
                        mapData[47] = (byte) (blockerType + blockerSpan - 1);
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
                        // the fixed pieces are skipped. The loop stops after blocksToPlace blocks or
                        // when the list is empty, so fewer blocks may be placed.
                        while (placed < blocksToPlace && free > 0) {
                            int pick = randomBelow(free);
                            int col = mapData[pick + 49] >>> 4;
                            int row = mapData[pick + 49] & 0xf;
                            int cell = row * 7 + col;
                            if (mapData[cell] == 0) {
                                mapData[cell] = (byte) blockerType;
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
                        // floodCount]. The walk below starts at the last entry and follows
                        // findNeighbor one step back at a time.
                        floodFill();
                        floodCount--;
                        pathPieces = 0;
                        int step = pathBuffer[49 + floodCount] - 1;
                        int current = pathBuffer[floodCount];
                        int prevX = current >>> 8;
                        int prevY = current & 0xff;
                        int node = findNeighbor(current, step);
                        int curX = node >>> 8;
                        int curY = node & 0xff;

                        // lay the pipe piece matching each bend of the solution path
                        for (int n = floodCount; n >= 0 && node != 0; n--) {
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

                            // pathPieces counts the pieces laid; it later scales the time budget
                            // and the bonus threshold.
                            pathPieces++;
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
                        baseLayer.setTile(0, 0, mapData[0]);
                        baseLayer.setTile(6, 6, mapData[48]);
                        if (currentGame == 7) {
                            baseLayer.setTile(5, 6, mapData[47]);
                        }

                        flowPixelX = 0;
                        flowPixelY = 0;
                        flowTransform = 0;
                        flowState = 2;
                        flowX = 0;
                        flowY = 0;
                        filledCount = 0;
                        flowProgress = 0;
                        // The flow starts at the top-left cell with direction 3 and speed 2; these
                        // values are set before updatePipeLamps is called.
                        flowHeading = 3;
                        pipeMoves = 0;
                        updatePipeLamps();

                        for (int k = 0; k < 7; k++) {
                            mapData[k + 147] = 0;
                        }

                        flowRunning = false;
                        flowStopped = false;
                        phaseTimer = 0;
                        // Budget and divisor scale with the path: 10 pieces at level 0 give 100000
                        // ms and 60000.
                        timeRemaining = pathPieces * (10000 - gameLevel * 1000);
                        referenceTime = timeRemaining - 4000 * pathPieces;
                        cellsEntered = 0;
                        pieceSelected = false;
                        pipeCursorY = 0;
                        pipeCursorX = 0;
                        cursorY = 0;
                        cursorX = 0;
                        GameScreen.instance.playSound(1 + randomBelow(3));
                        redrawAll = true;
                        gamePhase = 3;
                        break;
                    }
                    case 3:
                        showPrompt(21, 4);
                        break;
                    case 4:
                        showIntroOnce(21, 49);
                        break;
                    case 5:
                        // The win score uses 800 + 100 * level over referenceTime. The bonus needs
                        // pipeMoves no larger than pathPieces + 1.
                        showWin(timeRemaining * (800 + 100 * gameLevel) / referenceTime + 1, pipeMoves <= pathPieces + 1);
                        gamePhase = 16;
                        break;
                    case 6:
                        showLoss(0);
                        gamePhase = 16;
                        break;
                    // Play mode, with the camera easing toward the cursor cell. Once the countdown
                    // reaches 0, advancePipe(false) runs every frame, and the round moves to mode
                    // 15 as soon as it returns false. Until then the player can still edit the
                    // board.
                    case 11:
                        timeRemaining -= GameScreen.elapsedTicks;
                        cursorTargetX = (pipeCursorX << 4) + 1 << 14;
                        cursorTargetY = (pipeCursorY << 4) + 1 << 14;
                        cursorX += (cursorTargetX - cursorX >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        cursorY += (cursorTargetY - cursorY >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        if (timeRemaining <= 0) {
                            timeRemaining = 0;
                            if (!advancePipe(false)) {
                                gamePhase = 15;
                                break;
                            }
                        }

                        // Cursor moves wrap around the 7x7 grid. Only one action is taken per
                        // frame, and fire is checked only when no direction is pressed.
                        if (left) {
                            pipeCursorX = (pipeCursorX + 7 - 1) % 7;
                        } else if (right) {
                            pipeCursorX = (pipeCursorX + 1) % 7;
                        } else if (up) {
                            pipeCursorY = (pipeCursorY + 7 - 1) % 7;
                        } else if (down) {
                            pipeCursorY = (pipeCursorY + 1) % 7;
                        } else if (fire && (mapData[147 + pipeCursorY] & 1 << pipeCursorX) == 0) {
                            // A cell still showing the cover tile is hidden. Firing on it swaps it
                            // with the selected piece when a selection is pending and the hidden
                            // piece lies outside the blockerType span; the selected cell is then
                            // covered again. Otherwise the fire press simply uncovers the cell.
                            int tile = baseLayer.getTile(pipeCursorX, pipeCursorY);
                            int cell = pipeCursorY * 7 + pipeCursorX;
                            byte piece = mapData[cell];
                            int selected = selectedCellY * 7 + selectedCellX;
                            if (tile >= coverTile && tile < coverTile + coverTileCount) {
                                if (pieceSelected && (piece < blockerType || piece >= blockerType + blockerSpan)) {
                                    mapData[cell] = mapData[selected];
                                    mapData[selected] = piece;
                                    pieceSelected = false;
                                    baseLayer.setTile(selectedCellX, selectedCellY, tile);
                                    baseLayer.setTile(pipeCursorX, pipeCursorY, mapData[cell]);
                                } else {
                                    baseLayer.setTile(pipeCursorX, pipeCursorY, piece);
                                }
                            } else if (piece >= 1 && piece <= 6) {
                                if (pieceSelected) {
                                    mapData[cell] = mapData[selected];
                                    mapData[selected] = piece;
                                    baseLayer.setTile(selectedCellX, selectedCellY, mapData[selected]);
                                    baseLayer.setTile(pipeCursorX, pipeCursorY, mapData[cell]);
                                    pieceSelected = false;
                                } else {
                                    pieceSelected = true;
                                    selectedCellX = pipeCursorX;
                                    selectedCellY = pipeCursorY;
                                }
                            }

                            // After each fire press that passes the lock check, a complete path
                            // ends play early and lets the flow run in mode 15.
                            if (isPathComplete()) {
                                gamePhase = 15;
                            }
                        }
                        break;
                    // The flow advances with advancePipe(true) until it returns false. The round
                    // is won only if the path is complete at that point.
                    case 15:
                        if (!advancePipe(true)) {
                            if (isPathComplete()) {
                                gamePhase = 5;
                            } else {
                                gamePhase = 6;
                            }

                            phaseTimer = 0;
                        }
                        break;
                    case 16:
                        // Holds the result for 2000 ms, then opens the menu with queuedPhase 100.
                        if ((phaseTimer += GameScreen.elapsedTicks) > 2000) {
                            gamePhase = 21;
                            queuedPhase = 100;
                        }
                        break;
                    case 21:
                        updateMessage(up, down, fire, 22);
                        break;
                    case 22:
                        if (isFadeDone()) {
                            gamePhase = queuedPhase;
                            redrawAll = true;
                        }
                        break;
                    case 49:
                        initLevelBanner();
                        gamePhase = 50;
                        break;
                    case 50:
                        if (isLevelBannerDone()) {
                            gamePhase = 11;
                        }
                        break;
                    case 51:
                        handleQuitMenu(fire, up, down);
                        break;
                    // Closing step. The chain limit reads levelProgress[3] for both state 3 and
                    // state 7.
                    case 100:
                        gamePhase = 2;
                        if (!onFinalLevel && chainMode) {
                            if (++gameLevel >= 2 || gameLevel + 1 >= levelProgress[3]) {
                                onFinalLevel = true;
                            }
                        } else if (offerRetry) {
                            gamePhase = 51;
                            showQuitMenu();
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
                int elapsed = phaseTimer - phaseStartTime;
                int next = -1;
                // GameScreen.checkCheat maps 0 to the finish mode 5 and 1 to the crash mode 4 in this
                // game.
                if (gamePhase > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        redrawAll = true;
                        gamePhase = 5;
                    } else if (cheat == 1) {
                        redrawAll = true;
                        gamePhase = 4;
                    }
                }

                switch (gamePhase) {
                    case 0:
                        // Unlike the other games, the canvas is also given layer 5 before the
                        // reset.
                        canvas = GameScreen.instance;
                        canvas.setGlyphs(GameScreen.fontSlots[5]);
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
                        crashed = false;
                        courseSpeed = levelSpeeds[gameLevel];
                        // A negative coursePick reshuffles courseOrder in groups of three and
                        // restarts at entry 0. The chosen course number also selects the resource
                        // to open.
                        if (coursePick < 0) {
                            shuffleIndices(courseOrder, 3);
                            coursePick = 0;
                        }

                        ResourceLoader.openBlock(courseMapIds[courseOrder[gameLevel * 3 + coursePick]]);
                        courseIndex = courseOrder[gameLevel * 3 + coursePick];
                        GameCanvas.readByte();
                        mapColumns = GameCanvas.readByte() & 0xff;
                        mapRows = GameCanvas.readByte() & 0xff;
                        baseLayer = TiledBackground.createBuffered(145, 140);
                        Image tiles = ResourceLoader.loadImage(14342);
                        baseLayer.setTileSheet(mapColumns, mapRows, tiles, 16, 16);
                        // Each tile byte names a sheet cell, with the sheet row in the high nibble
                        // and the column in the low nibble. With 8 tiles per sheet row, byte 0x23
                        // becomes 2 * 8 + 3 + 1 = 20.
                        int tilesPerRow = tiles.getWidth() / 16;

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapColumns; col++) {
                                int tile = GameCanvas.readByte() & 0xff;
                                baseLayer.setTile(col, row, (tile >> 4) * tilesPerRow + (tile & 0xf) + 1);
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

                        // Route following starts on segment 1 with no hazards counted. headingX and
                        // headingY are taken from segmentDirX and segmentDirY right after computeSegment runs.
                        // The camera starts on the first point, in 14-bit fixed point.
                        pathBuffer[0] = 1;
                        gateCount = 0;
                        segmentIndex = 1;
                        segmentDistance = 0;
                        computeSegment();
                        headingX = segmentDirX;
                        headingY = segmentDirY;
                        heroX = (mapData[2] & 0xff) << 14;
                        heroY = (mapData[3] & 0xff) << 14;
                        viewScrollX = heroX;
                        viewScrollY = heroY;
                        leanOffset = 0;
                        lastEdgeSide = -1;
                        redrawAll = true;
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
                        switch (segmentHeading) {
                            // Each heading gets its own pair of key codes for each steering side,
                            // and a hintTransform value of 0, 1, 7 or 4.
                            case 0:
                                hintTransform = 0;
                                decreaseKey = 6;
                                decreaseAltKey = 24;
                                increaseKey = 1;
                                increaseAltKey = 18;
                                break;
                            case 1:
                                hintTransform = 1;
                                decreaseKey = 1;
                                decreaseAltKey = 18;
                                increaseKey = 6;
                                increaseAltKey = 24;
                                break;
                            case 2:
                                hintTransform = 7;
                                decreaseKey = 2;
                                decreaseAltKey = 20;
                                increaseKey = 5;
                                increaseAltKey = 22;
                                break;
                            case 3:
                                hintTransform = 4;
                                decreaseKey = 5;
                                decreaseAltKey = 22;
                                increaseKey = 2;
                                increaseAltKey = 20;
                                break;
                            default:
                                break;
                        }

                        // Lean moves by one per press. A decrease that leaves lean at or below
                        // zero clears driftSide, and so does an increase that leaves it at or
                        // above zero.
                        if ((GameScreen.isKeyRepeated(decreaseKey, 250) || GameScreen.isKeyRepeated(decreaseAltKey, 250)) && --leanOffset <= 0) {
                            driftSide = 0;
                        }

                        if ((GameScreen.isKeyRepeated(increaseKey, 250) || GameScreen.isKeyRepeated(increaseAltKey, 250)) && ++leanOffset >= 0) {
                            driftSide = 0;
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
                    // The result is shown with roundPoints. Mode 7 then waits waitTime (2000 ms)
                    // before the menu in afterWaitPhase 8, and the fade leads to queuedPhase 6.
                    case 4:
                        driftSide = 0;
                        crashed = true;
                        next = 7;
                        queuedPhase = 6;
                        afterWaitPhase = 8;
                        waitTime = 2000;
                        showLoss(roundPoints);
                        break;
                    case 5: {
                        updateCamera(GameScreen.elapsedTicks);
                        driftSide = 0;
                        // After a finish the camera keeps moving for 500 ms, then the score is
                        // shown. The bonus needs roundPoints above 80 percent of 30 per hazard: 5
                        // hazards and a roundPoints of 130 give 13000 / 150 = 86. With no hazards,
                        // roundPoints is set to 1 and the bonus flag is false.
                        if (elapsed > 500) {
                            next = 8;
                            queuedPhase = 6;
                            int percent = 0;
                            if (gateCount > 0) {
                                percent = roundPoints * 100 / (gateCount * 3 * 10);
                            } else {
                                roundPoints = 1;
                            }

                            showWin(roundPoints, percent > 80);
                        }
                        break;
                    }
                    case 6:
                        gamePhase = 2;
                        if (!onFinalLevel && chainMode) {
                            if (++gameLevel >= 2 || gameLevel + 1 >= levelProgress[currentGame]) {
                                onFinalLevel = true;
                            }
                        } else if (offerRetry) {
                            gamePhase = 51;
                            showQuitMenu();
                        } else {
                            leaveLevel();
                        }
                        break;
                    case 7:
                        if (elapsed > waitTime) {
                            next = afterWaitPhase;
                        }
                        break;
                    case 8:
                        // Menu input is read inline. updateMessage takes up, down, fire and the fade
                        // mode, while handleQuitMenu takes fire, up and down in that order.
                        updateMessage(GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250),
                                GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250),
                                GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250), 9);
                        break;
                    case 9:
                        if (isFadeDone()) {
                            gamePhase = queuedPhase;
                            redrawAll = true;
                        }
                        break;
                    case 20:
                        showPrompt(8, 21);
                        break;
                    case 21:
                        showIntroOnce(8, 49);
                        break;
                    case 49:
                        initLevelBanner();
                        gamePhase = 50;
                        break;
                    case 50:
                        if (isLevelBannerDone()) {
                            gamePhase = 3;
                        }
                        break;
                    case 51:
                        handleQuitMenu(GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250),
                                GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250),
                                GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250));
                        break;
                    default:
                        break;
                }

                if (next != -1) {
                    gamePhase = next;
                    phaseStartTime = phaseTimer;
                }

                phaseTimer += GameScreen.elapsedTicks;
                break;
            }
            // Picture grid layout. In mapData[0, size), values above 15 are picture cells, the
            // low four bits choose the final picture tile, and bit 5 marks an uncovered cell. The
            // clue runs follow from clueListOffset.
            case 5: {
                boolean left = GameScreen.isKeyRepeated(2, 250) || GameScreen.isKeyRepeated(20, 250);
                boolean right = GameScreen.isKeyRepeated(5, 250) || GameScreen.isKeyRepeated(22, 250);
                boolean up = GameScreen.isKeyRepeated(1, 250) || GameScreen.isKeyRepeated(18, 250);
                boolean down = GameScreen.isKeyRepeated(6, 250) || GameScreen.isKeyRepeated(24, 250);
                boolean fire = GameScreen.isKeyRepeated(8, 250) || GameScreen.isKeyRepeated(21, 250);
                // GameScreen.checkCheat maps 0 to the solved reveal in mode 6 and 1 to the loss in mode
                // 14.
                if (gamePhase > 2) {
                    int cheat = GameScreen.checkCheat();
                    if (cheat == 0) {
                        redrawAll = true;
                        gamePhase = 6;
                    } else if (cheat == 1) {
                        redrawAll = true;
                        gamePhase = 14;
                    }
                }

                switch (gamePhase) {
                    case 0:
                        // This game takes the canvas without resetting it.
                        canvas = GameScreen.instance;
                        gamePhase = 1;
                        break;
                    case 1:
                        GameScreen.enqueueSprite(16385, 2);
                        GameScreen.enqueueAnimation(16386, 4, 16384, false);
                        GameScreen.setScene(3);
                        gamePhase = 2;
                        break;
                    case 2: {
                        redrawAll = true;
                        canvas.startAnim(4, 16384, 0);
                        canvas.startAnim(5, 16384, 1);
                        canvas.startAnim(6, 16384, 2);
                        canvas.startAnim(7, 16384, 3);
                        // Bonus mode picks a variant from a shuffled group of three per level,
                        // walking down the group through variantPick. Normal play always uses the
                        // first variant of the level, level * 3.
                        if (chainMode) {
                            if (variantPick < 0) {
                                variantPick = 2;
                                shuffleIndices(variantOrder, 3);
                            }

                            pictureVariant = variantOrder[gameLevel * 3 + variantPick];
                        } else {
                            pictureVariant = gameLevel * 3;
                        }

                        ResourceLoader.openBlock(20480 + pictureVariant);
                        GameCanvas.readByte();
                        mapColumns = GameCanvas.readByte() & 0xff;
                        mapRows = GameCanvas.readByte() & 0xff;
                        // After the header byte and the sizes come cols * rows cell bytes, read
                        // into mapData[0, size).
                        int size = mapColumns * mapRows;

                        for (int n = 0; n < size; n++) {
                            mapData[n] = GameCanvas.readByte();
                        }

                        clueListOffset = size;
                        int index = size;
                        pictureCellCount = 0;
                        // Clue space is at least 4 wide and 4 high, and grows to the longest run
                        // list.
                        columnClueHeight = 4;
                        rowClueWidth = 4;

                        // clue runs of each column, counted from the bottom
                        for (int col = 0; col < mapColumns; col++) {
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
                            // pictureCellCount sums them over the whole grid.
                            pathBuffer[col] = 0;

                            for (int row = mapRows - 1; row >= 0; row--) {
                                if (mapData[col + row * mapColumns] > 15) {
                                    pictureCellCount++;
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

                            if (mapData[index] > columnClueHeight) {
                                columnClueHeight = mapData[index];
                            }

                            index = out;
                        }

                        // clue runs of each row, counted from the right
                        for (int row = 0; row < mapRows; row++) {
                            boolean inRun = false;
                            int runLength = 0;
                            mapData[index] = 0;
                            int out = index + 1;
                            // Row lists follow the column lists in the same format, read from the
                            // right end. pathBuffer[mapColumns + row] counts each row's picture
                            // cells, but rows add nothing to pictureCellCount.
                            pathBuffer[row + mapColumns] = 0;

                            for (int col = mapColumns - 1; col >= 0; col--) {
                                if (mapData[col + row * mapColumns] > 15) {
                                    pathBuffer[row + mapColumns]++;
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

                            if (mapData[index] > rowClueWidth) {
                                rowClueWidth = mapData[index];
                            }

                            index = out;
                        }

                        // Cells are 10 by 8 pixels, and every cell starts as covered tile 17.
                        baseLayer = TiledBackground.createBuffered(mapColumns * 10, mapRows << 3);
                        Image tiles = ResourceLoader.loadImage(16387);
                        baseLayer.setTileSheet(mapColumns, mapRows, tiles, 10, 8);

                        // From mapColumns + mapRows onward, pathBuffer counts the picture cells
                        // found so far in each column and then each row. All counts start at 0.
                        for (int n = 0; n < mapColumns + mapRows; n++) {
                            pathBuffer[mapColumns + mapRows + n] = 0;
                        }

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapColumns; col++) {
                                baseLayer.setTile(col, row, 17);
                            }
                        }

                        // Budget and divisor are equal, so finishing at full time scores about
                        // 1000.
                        referenceTime = stageTimeLimits[pictureVariant];
                        timeRemaining = stageTimeLimits[pictureVariant];
                        pickCount = 0;
                        foundCount = 0;
                        // The pick starts at the centre. The overlay starts offset by the clue
                        // widths and eases toward the picked cell.
                        pickColumn = mapColumns >> 1;
                        pickRow = mapRows >> 1;
                        cursorDrawX = (pickColumn + rowClueWidth) * 10 << 14;
                        cursorDrawY = pickRow + columnClueHeight << 3 << 14;
                        missStreak = 0;
                        GameScreen.instance.playSound(1 + randomBelow(3));
                        gamePhase = 3;
                        break;
                    }
                    case 3:
                        showPrompt(10, 4);
                        break;
                    case 4:
                        showIntroOnce(10, 49);
                        break;
                    case 5:
                        // Picking wraps in both directions, and a vertical and a horizontal move
                        // can happen in the same frame.
                        if (up) {
                            pickRow = (pickRow + mapRows - 1) % mapRows;
                        } else if (down) {
                            pickRow = (pickRow + 1) % mapRows;
                        }

                        if (left) {
                            pickColumn = (pickColumn + mapColumns - 1) % mapColumns;
                        } else if (right) {
                            pickColumn = (pickColumn + 1) % mapColumns;
                        }

                        // missStreak rises on every fire press and is reset only by a correct pick,
                        // so it counts the presses since the last picture cell was found.
                        if (fire) {
                            byte cell = mapData[pickColumn + pickRow * mapColumns];
                            missStreak++;
                            // bit 5 marks an uncovered cell
                            if (cell >> 5 == 0) {
                                pickCount++;
                                if (cell > 15) {
                                    missStreak = 0;
                                    foundCount++;
                                    // When every picture cell of the column has been found, the
                                    // whole column is uncovered: picture cells show tile 18 and
                                    // the others tile 19. The row is handled the same way next.
                                    if (++pathBuffer[mapColumns + mapRows + pickColumn] >= pathBuffer[pickColumn]) {

                                        for (int row = 0; row < mapRows; row++) {
                                            if ((mapData[pickColumn + row * mapColumns] & 0x1f) > 15) {
                                                baseLayer.setTile(pickColumn, row, 18);
                                            } else {
                                                baseLayer.setTile(pickColumn, row, 19);
                                            }

                                            mapData[pickColumn + row * mapColumns] |= 0x20;
                                        }
                                    }

                                    if (++pathBuffer[mapColumns + mapRows + mapColumns + pickRow] >= pathBuffer[mapColumns + pickRow]) {

                                        for (int col = 0; col < mapColumns; col++) {
                                            if ((mapData[col + pickRow * mapColumns] & 0x1f) > 15) {
                                                baseLayer.setTile(col, pickRow, 18);
                                            } else {
                                                baseLayer.setTile(col, pickRow, 19);
                                            }

                                            mapData[col + pickRow * mapColumns] |= 0x20;
                                        }
                                    }

                                    baseLayer.setTile(pickColumn, pickRow, 18);
                                    // A correct pick caps the remaining time at referenceTime.
                                    if (timeRemaining > referenceTime) {
                                        timeRemaining = referenceTime;
                                    }
                                } else {
                                    baseLayer.setTile(pickColumn, pickRow, 19);
                                    // A wrong pick shows tile 19 and costs (5000 + 2000 * level)
                                    // ms times missStreak. At level 0 a first miss costs 5000 ms
                                    // and a second miss in a row costs 10000 ms.
                                    timeRemaining -= (5000 + 2000 * gameLevel) * missStreak;
                                }

                                // The cell is marked uncovered either way, so a later press on it
                                // fails the covered check and scores nothing.
                                mapData[pickColumn + pickRow * mapColumns] |= 0x20;
                            }
                        }

                        cursorDrawX += ((pickColumn * 10 + 1 << 14) - cursorDrawX >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        cursorDrawY += (((pickRow << 3) + 1 << 14) - cursorDrawY >> 7) * (163 * GameScreen.elapsedTicks >> 7);
                        timeRemaining -= GameScreen.elapsedTicks;
                        // Finding all picture cells wins. Otherwise a countdown at 0 loses through
                        // mode 14.
                        if (foundCount >= pictureCellCount) {
                            gamePhase = 6;
                        } else if (timeRemaining <= 0) {
                            timeRemaining = 0;
                            gamePhase = 14;
                        }
                        break;
                    // Lists every cell as a column, row pair in pathBuffer for the random
                    // reveal.
                    case 6: {
                        phaseTimer = 0;
                        cellsToReveal = mapRows * mapColumns;
                        int index = 0;

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapColumns; col++) {
                                pathBuffer[index] = col;
                                pathBuffer[index + 1] = row;
                                index += 2;
                            }
                        }

                        GameScreen.instance.playSound(5);
                        gamePhase = 7;
                        break;
                    }
                    case 7:
                        // reveal the picture a few random cells at a time
                        if ((phaseTimer += GameScreen.elapsedTicks) > 25) {
                            // Each tick of more than 25 ms uncovers up to five cells. Each cell is
                            // drawn at random and removed by moving the last pair into its slot.
                            // The picture tile is 1 plus the low four bits of the cell, and an
                            // empty list moves on to mode 8.
                            for (int n = 0; n < 5; n++) {
                                if (cellsToReveal <= 0) {
                                    phaseTimer = 0;
                                    gamePhase = 8;
                                } else {
                                    int pick = randomBelow(cellsToReveal) << 1;
                                    int col = pathBuffer[pick];
                                    int row = pathBuffer[pick + 1];
                                    cellsToReveal--;
                                    pathBuffer[pick] = pathBuffer[cellsToReveal << 1];
                                    pathBuffer[pick + 1] = pathBuffer[(cellsToReveal << 1) + 1];
                                    phaseTimer = 0;
                                    baseLayer.setTile(col, row, 1 + (mapData[row * mapColumns + col] & 0xf));
                                }
                            }
                        }
                        break;
                    case 8:
                        // After 2000 ms both outcomes continue to mode 12.
                        if ((phaseTimer += GameScreen.elapsedTicks) >= 2000) {
                            if (foundCount >= pictureCellCount) {
                                gamePhase = 12;
                            } else {
                                gamePhase = 12;
                            }
                        }
                        break;
                    case 10:
                        updateMessage(up, down, fire, 11);
                        break;
                    case 11:
                        if (isFadeDone()) {
                            gamePhase = queuedPhase;
                            redrawAll = true;
                        }
                        break;
                    case 12:
                        // Shows message 126 + variant. The menu and fade then lead to mode 13 for
                        // the score.
                        showMessage(126 + pictureVariant);
                        queuedPhase = 13;
                        gamePhase = 10;
                        break;
                    case 13:
                        // Score is timeRemaining * 1000 / referenceTime + 1. The bonus needs hits no
                        // greater than solved, which holds only if no covered cell was picked
                        // wrongly.
                        showWin(timeRemaining * 1000 / referenceTime + 1, pickCount <= foundCount);
                        phaseTimer = 0;
                        queuedPhase = 100;
                        gamePhase = 10;
                        break;
                    case 14:
                        showLoss(0);
                        phaseTimer = 0;
                        queuedPhase = 100;
                        gamePhase = 10;
                        break;
                    case 49:
                        initLevelBanner();
                        gamePhase = 50;
                        break;
                    case 50:
                        if (isLevelBannerDone()) {
                            gamePhase = 5;
                        }
                        break;
                    case 51:
                        // This game runs its own quit menu, confirmed by fire or key code 27. Item
                        // 1 restarts the screen through enterScreen, and any other item leaves
                        // through leaveLevel.
                        handleNavigation(up, down, false);
                        if (!fire && !GameScreen.instance.wasKeyPressed((byte) 27)) {
                            break;
                        }

                        if (selectedId() == 1) {
                            enterScreen(currentGame, 0, true, false);
                        } else {
                            leaveLevel();
                        }
                        break;
                    // Closing step, the same as in the rotation game. Bonus play covers levels 0
                    // to 2, and otherwise stageCleared moves variantPick to the next shuffled
                    // variant before the quit menu or leaveLevel.
                    case 100:
                        gamePhase = 2;
                        if (chainMode && !onFinalLevel) {
                            if (gameLevel >= 1) {
                                onFinalLevel = true;
                            }

                            gameLevel++;
                        } else {
                            if (stageCleared) {
                                variantPick--;
                            }

                            if (offerRetry) {
                                showQuitMenu();
                                gamePhase = 51;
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
     * currentGame and what to show from gamePhase. All data comes from static fields that other code
     * updates; paintScreen mostly only reads them, but it clears redrawAll and softKeysDirty once
     * it has done a full repaint, and for one game it drops expired entries from pathBuffer. A set
     * softKeysDirty forces redrawAll, which in turn sets forceRedraw, so the background and panel
     * frames are repainted before the content that changes each frame. Each game shows drawLoading
     * until GameScreen reports its resources loaded, uses drawMessageDialog on its finishing or failed
     * states, and calls drawLevelBanner when gamePhase is 50.
     */

    // Positions stored in fixed point carry 14 fractional bits.
    static void paintScreen(Graphics g) {
        // This must come before the redrawAll test so that an invalid background also marks the
        // screen dirty.
        if (softKeysDirty) {
            redrawAll = true;
        }
        if (redrawAll) {
            forceRedraw = true;
        }
        // Each branch ends the method whether it breaks or returns, since the switch is the last
        // statement. An unknown currentGame draws nothing.
        switch (currentGame) {
            case 0:
            case 6:
            case 9:
                {
                    if (!GameScreen.isQueueReady()) {
                        drawLoading(g);
                        break;
                    }
                    // States 0 to 2 draw nothing in this layout once loading is done.
                    if (gamePhase > 2) {
                        // In the finishing states 11 and 51 the board is repainted only on a full
                        // redraw, so the result view sits over a frozen board.
                        boolean finishing = gamePhase == 11 || gamePhase == 51;
                        if (!finishing || redrawAll) {
                            // Cells are 12 pixels square; a 10 by 8 grid gives a 120 by 96 board.
                            int width = mapColumns * 12;
                            int height = mapRows * 12;
                            // Board plus 15 and 31 pixels of extra space plus 2 for the frame; for
                            // 8 rows, 96 + 48 = 144.
                            int panelHeight = height + 15 + 31 + 2;
                            // Subtraction binds tighter than >>, so this centres the panel between
                            // 19-pixel bands at top and bottom: with screenHeight 208 and
                            // panelHeight 144, (208 - 144 - 38) >> 1 = 13, and 13 + 19 = 32.
                            int top = (GameScreen.screenHeight - panelHeight - 19 - 19 >> 1) + 19;
                            if (redrawAll) {
                                paintLayers(g, -1);
                                softKeysDirty = false;
                                int border = 0;
                                // Types 6 and 9 get a frame one pixel wider and taller.
                                if (currentGame == 6 || currentGame == 9) {
                                    border = 1;
                                }
                                fillFrame(g, (176 - width >> 1) - 1, top + 5, width + 2 + border, height + 2 + border, 665898, 1329740);
                            } else {
                                redrawAll = false;
                            }
                            // Moves the origin to the board's top-left cell, using 176 as the
                            // screen width; the clip keeps tiles and lines inside the board.
                            g.translate(176 - width >> 1, top + 5 + 1);
                            g.clipRect(0, 0, width, height);
                            baseLayer.paint(g);
                            // The time is cast to int before the shift, so pulse runs 0 to 255 and
                            // wraps every 512 ms. It is repeated into all three channels and ANDed
                            // with the base colour; pulse 0x80 gives 0x808000.
                            int pulse = (int) System.currentTimeMillis() >> 1 & 0xff;
                            g.setColor(0xffb034 & (pulse << 8 | pulse << 16 | pulse));
                            // Each segment takes four ints, so segmentCount segments cover segmentCount
                            // << 2 entries.
                            int lineEnd = segmentCount << 2;
                            // Line segments are stored from index 120 on, four coordinates each.
                            for (int n = 0; n < lineEnd; n += 4) {
                                g.drawLine(pathBuffer[n + 120], pathBuffer[n + 120 + 1], pathBuffer[n + 120 + 2],
                                        pathBuffer[n + 120 + 3]);
                            }
                            pieceLayer.paint(g);
                            GameScreen.frameSlots[3][0].drawRotated(g, cursorX >> 14, cursorY >> 14, 0);
                            // Translating by minus the current offset restores the origin whatever
                            // translations came before.
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            // Undoes the clipRect set for the board so the time bar and result can
                            // draw outside it.
                            resetClip(g);
                            // The bar sits 5 + 31 pixels above the panel's bottom; its last
                            // argument is true only in state 4.
                            drawTimer(g, top + panelHeight - 5 - 31, 166, timeRemaining, gamePhase == 4);
                            redrawAll = false;
                        }
                        // State 12 is the failed outcome; both it and the finishing states hand
                        // over to drawMessageDialog and skip the overlay.
                        boolean dialogClosing = gamePhase == 12;
                        if (finishing || dialogClosing) {
                            drawMessageDialog(g, dialogClosing);
                            break;
                        }
                        if (gamePhase == 50) {
                            drawLevelBanner(g);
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
                    if (gamePhase != 100 && gamePhase > 2) {
                        boolean finishing = gamePhase == 21 || gamePhase == 51;
                        if (!finishing || redrawAll) {
                            // Toggles every 128 ticks; it drives the slot flashing and the
                            // one-pixel bob of the marker sprites.
                            int blink = phaseTimer >> 7 & 1;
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
                            if (redrawAll || gamePhase == 22) {
                                paintLayers(g, -1);
                                softKeysDirty = false;
                                fillFrame(g, left - 4, top - 4, panelWidth + 8, panelHeight + 8, 665898, 1329740);
                                g.setColor(1329740);
                                g.fillRect(left, slotsY + 40 + 1, panelWidth, 45);
                                fillFrame(g, 35, marksY, 106, 15, 468005, 687479);
                                GameScreen.instance.setGlyphs(GameScreen.fontSlots[5]);
                                GameScreen.instance.drawString(g, getText(0, 114), 35, marksY + 15, 0);
                            }
                            sprites[18].drawRotated(g, left, top, 0);
                            fillFrame(g, left, slotsY, panelWidth, 40, 0, 1263690);
                            // Centres the slot row; four slots of 20 pixels start at (176 - 80) >>
                            // 1 = 48.
                            int slotX = 176 - digitCount * slotWidth >> 1;
                            // The cursor is drawn first, so the slot sprites drawn after it land
                            // on top.
                            sprites[11].drawRotated(g, slotX + digitCursor * slotWidth, slotsY, 0);
                            for (int slot = 0; slot < digitCount; slot++) {
                                // In state 99 every slot shows sprite 10 on alternate blink
                                // phases.
                                if (gamePhase == 99 && blink == 0) {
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
                            int segmentWidth = 6750208 / attemptLimit;
                            g.fillRect(37, barY + 2, (segmentWidth * attemptsLeft >> 16) - 1, 4);
                            g.setColor(0);
                            // 2293760 is x = 35 in 16.16 form. Dividers run from the last segment
                            // boundary back toward the start and exclude it; for attemptLimit 4
                            // they fall at x = 112, 86 and 60.
                            for (int dividerX = 2293760 + (attemptLimit - 1) * segmentWidth; dividerX > 2293760; dividerX -= segmentWidth) {
                                g.drawLine(dividerX >> 16, barY, dividerX >> 16, barY + 8 - 1);
                            }
                            int buttonY = barY + 8 + 4 + 2;
                            if (feedbackShown) {
                                sprites[17].drawRotated(g, left, buttonY, 0);
                            } else {
                                sprites[16].drawRotated(g, left, buttonY, 0);
                            }
                            GameScreen.instance.setGlyphs(GameScreen.fontSlots[5]);
                            GameScreen.instance.drawString(g, getText(0, 113), 88, buttonY - 1, 1);
                            drawTimer(g, top + panelHeight + 8, panelWidth + 8, timeRemaining, false);
                        }
                        // Cleared even when a finishing state skipped the repaint, so drawMessageDialog
                        // runs over the last full frame.
                        redrawAll = false;
                        boolean dialogClosing = gamePhase == 22;
                        if (!finishing && !dialogClosing) {
                            if (gamePhase == 50) {
                                drawLevelBanner(g);
                            }
                            return;
                        }
                        drawMessageDialog(g, dialogClosing);
                    }
                    break;
                }
            case 2:
            case 8:
                {
                    // State 0 shows the loading screen just as unloaded resources do.
                    if (GameScreen.isQueueReady() && gamePhase != 0) {
                        // State 11 draws nothing at all, not even the loading screen.
                        if (gamePhase > 2 && gamePhase != 11) {
                            boolean finishing = gamePhase == 13 || gamePhase == 51;
                            if (!finishing || redrawAll) {
                                if (redrawAll) {
                                    // A full redraw wipes the footer area too, so the footer must
                                    // be repainted in the same frame.
                                    footerDirty = true;
                                    redrawAll = false;
                                    paintLayers(g, -1);
                                    softKeysDirty = false;
                                    drawFramedRect(g, 13, 27, 149, 117, 1329740, 665898, 1259836);
                                    drawFramedRect(g, 19, 33, 137, 82, 1329740, 0, 1259836);
                                    canvas.setGlyphs(GameScreen.fontSlots[5]);
                                    canvas.drawString(g, getText(0, 78), 27, 38, 0);
                                    canvas.drawString(g, getText(0, 79), 110, 38, 0);
                                }
                                if (footerDirty) {
                                    footerDirty = false;
                                    drawFramedRect(g, 13, 147, 149, 31, 1329740, 0, 1259836);
                                    canvas.setGlyphs(GameScreen.fontSlots[5]);
                                    String label;
                                    // Game type 2 and type 8 use different label strings, each
                                    // with an alternate chosen by roundWon.
                                    if (currentGame == 2) {
                                        if (roundWon) {
                                            label = getText(0, 80);
                                        } else {
                                            label = getText(0, 82);
                                        }
                                    } else if (roundWon) {
                                        label = getText(0, 163);
                                    } else {
                                        label = getText(0, 164);
                                    }
                                    drawMessage(g, label, 18, 150);
                                    drawMessage(g, getText(0, 81), 90, 150);
                                    messageBuffer.setLength(0);
                                    // Shows 11 - guessRow, capped at 10, padded to two digits with
                                    // a trailing dot: guessRow 3 gives "08." and guessRow 0 gives
                                    // "10.".
                                    int remaining = 10 - guessRow + 1;
                                    if (remaining > 10) {
                                        remaining = 10;
                                    }
                                    if (remaining < 10) {
                                        messageBuffer.append('0');
                                    }
                                    messageBuffer.append(remaining);
                                    messageBuffer.append('.');
                                    canvas.setGlyphs(GameScreen.fontSlots[6]);
                                    drawMultiline(g, messageBuffer, 125, 153, 0);
                                }
                                // The lowest row starts at y 99 plus the scroll in whole pixels.
                                // Rows go upward 15 pixels each and are clipped to y 54 to 114.
                                int rowY = 99 + (rowScroll >> 14);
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
                                        if (row < guessRow) {
                                            // Each row holds four pegs and a score byte: high nibble exact hits, low nibble color hits.
                                            byte score = mapData[(row + 1) * 5 + 4];
                                            int filled;
                                            // The row being entered shows only the pegIndex pegs
                                            // placed so far, and its score stays hidden until all
                                            // four are placed.
                                            if (row == guessRow - 1) {
                                                if (pegIndex != 4) {
                                                    score = 0;
                                                }
                                                filled = pegIndex;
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
                                int paletteX = 176 - colorCount * 23 + 1 >> 1;
                                for (int color = 0; color < colorCount; color++) {
                                    int buttonX = paletteX + color * 23;
                                    if (color == selectedColor) {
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
                            boolean dialogClosing = gamePhase == 14;
                            if (!finishing && !dialogClosing) {
                                if (gamePhase == 50) {
                                    drawLevelBanner(g);
                                }
                                return;
                            }
                            drawMessageDialog(g, dialogClosing);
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
                    if (gamePhase > 2 && gamePhase != 100) {
                        boolean finishing = gamePhase == 21 || gamePhase == 51;
                        if (!finishing || redrawAll) {
                            // The panel is a fixed 158 pixels high, holding a 114-pixel square
                            // board frame.
                            int top = (GameScreen.screenHeight - 158 - 19 - 19 >> 1) + 19;
                            if (redrawAll || gamePhase == 22) {
                                paintLayers(g, -1);
                                softKeysDirty = false;
                                fillFrame(g, 31, top + 5 - 1, 114, 114, 665898, 1329740);
                            }
                            g.translate(32, top + 5);
                            baseLayer.paint(g);
                            // The effect animation is drawn while flowRunning is set, or always
                            // when more than one piece is present.
                            if (flowRunning || filledCount > 1) {
                                canvas.drawAnim(g, GameScreen.frameSlots[4], flowState, flowPixelX, flowPixelY, flowTransform);
                            }
                            ImageSprite[] pieces = GameScreen.frameSlots[3];
                            // Piece p takes its sprite index from mapData[49 + 2p], its transform
                            // from the next byte and its pixel position from pathBuffer[2p] and
                            // pathBuffer[2p + 1]; these are plain pixels, not fixed point.
                            for (int piece = 0; piece < filledCount; piece++) {
                                pieces[mapData[49 + (piece << 1)]]
                                        .drawRotated(g, pathBuffer[piece << 1], pathBuffer[(piece << 1) + 1], mapData[49 + (piece << 1) + 1]);
                            }
                            ImageSprite[] sprites = GameScreen.frameSlots[2];
                            sprites[0].drawRotated(g, cursorX >> 14, cursorY >> 14, 0);
                            if (pieceSelected) {
                                sprites[1].drawRotated(g, selectedCellX << 4, selectedCellY << 4, 0);
                            }
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            // The time bar is highlighted only in state 16.
                            drawTimer(g, top + 158 - 5 - 31, 114, timeRemaining, gamePhase == 16);
                            redrawAll = false;
                        }
                        boolean dialogClosing = gamePhase == 22;
                        if (!finishing && !dialogClosing) {
                            if (gamePhase == 50) {
                                drawLevelBanner(g);
                            }
                            break;
                        }
                        drawMessageDialog(g, dialogClosing);
                        return;
                    }
                    return;
                }
            case 4:
                {
                    if (GameScreen.isQueueReady() && gamePhase != 0) {
                        // States 8 and 51 finish. State 9 is failure and also forces the
                        // background to repaint on every frame.
                        boolean finishing = gamePhase == 8 || gamePhase == 51;
                        if ((!finishing || redrawAll) && gamePhase > 2) {
                            if (redrawAll || gamePhase == 9) {
                                redrawAll = false;
                                paintLayers(g, -1);
                                softKeysDirty = false;
                                drawFrame(g, 14, 29, 147, 142, 1329740, -1, 1259836);
                            }
                            // With no tile map the method returns here, skipping drawMessageDialog and
                            // drawLevelBanner for this frame.
                            if (baseLayer == null) {
                                return;
                            }
                            // The 145 by 140 viewport is clamped to a map of 16-pixel tiles; a
                            // width of 12 tiles (192 pixels) limits viewX to 47. The upper clamp
                            // comes last, so a map narrower than the viewport gives a negative
                            // view.
                            int viewX = viewScrollX << 4 >> 14;
                            int viewY = viewScrollY << 4 >> 14;
                            if (viewX < 0) {
                                viewX = 0;
                            }
                            if (viewX + 145 > 16 * mapColumns) {
                                viewX = 16 * mapColumns - 145;
                            }
                            if (viewY < 0) {
                                viewY = 0;
                            }
                            if (viewY + 140 > 16 * mapRows) {
                                viewY = 16 * mapRows - 140;
                            }
                            // Tiles are painted at the viewport origin (15, 30); sprites and text
                            // then use screen coordinates under a clip matching the viewport.
                            g.translate(15, 30);
                            baseLayer.setOffset(viewX, viewY);
                            baseLayer.paint(g);
                            g.translate(-15, -30);
                            g.setClip(15, 30, 145, 140);
                            int heroScreenX = (heroX << 4 >> 14) - viewX + 15;
                            int heroScreenY = (heroY << 4 >> 14) - viewY + 30;
                            // Animation 0 is drawn when the hero is not transformed. Animation 3
                            // is drawn only while advanceAnimation returns true for it.
                            if (!crashed) {
                                canvas.stepAnim(0, GameScreen.elapsedTicks);
                                canvas.drawAnim(g, GameScreen.frameSlots[2], 0, heroScreenX, heroScreenY, 0);
                            }
                            if (crashed && canvas.stepAnim(3, GameScreen.elapsedTicks)) {
                                canvas.drawAnim(g, GameScreen.frameSlots[3], 3, heroScreenX, heroScreenY, 0);
                            }
                            canvas.setGlyphs(GameScreen.fontSlots[5]);
                            // pathBuffer[0] holds the count of floating numbers; each entry is a start tick and a packed value/position.
                            for (int entry = 1; entry < pathBuffer[0]; entry++) {
                                int offset = entry << 1;
                                int age = phaseTimer - pathBuffer[offset];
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
                            // after gameLevel reaches zero, centred on x 88.
                            if ((driftSide == 1 || driftSide == 2) && gameLevel == 0) {
                                String hint = getText(0, 151);
                                canvas.setGlyphs(GameScreen.fontSlots[5]);
                                canvas.drawString(g, hint, 176 - canvas.measureString(hint) >> 1, 150, 0);
                                canvas.stepAnim(2, GameScreen.elapsedTicks);
                                canvas.stepAnim(1, GameScreen.elapsedTicks);
                                if (driftSide == 1) {
                                    canvas.drawAnim(g, GameScreen.frameSlots[2], 2, 88, 140, hintTransform);
                                } else {
                                    canvas.drawAnim(g, GameScreen.frameSlots[2], 1, 88, 140, hintTransform);
                                }
                            }
                        }
                        boolean dialogClosing = gamePhase == 9;
                        if (finishing || dialogClosing) {
                            drawMessageDialog(g, dialogClosing);
                            break;
                        }
                        if (gamePhase == 50) {
                            drawLevelBanner(g);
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
                    if (gamePhase > 2 && gamePhase != 100) {
                        boolean finishing = gamePhase == 10 || gamePhase == 51;
                        if (!finishing || redrawAll) {
                            ImageSprite[] portraits = GameScreen.frameSlots[4];
                            short sideWidth = portraits[0].width;
                            // Cells are 10 pixels wide and 8 pixels high.
                            int gridPixelHeight = mapRows << 3;
                            int gridPixelWidth = mapColumns * 10;
                            // The grid sits under a 40-pixel clue header, and its left column is
                            // as wide as portrait sprite 0.
                            int panelHeight = gridPixelHeight + 40 + 1;
                            int panelWidth = sideWidth + gridPixelWidth + 1;
                            int left = 176 - panelWidth >> 1;
                            // The vertical centring is offset by 24 and leaves 31 + 15 + 6 pixels
                            // below for the time bar.
                            int top = 24 + (GameScreen.screenHeight - (panelHeight + 31 + 15 + 6) - 19 - 19 >> 1);
                            if (redrawAll || gamePhase == 11) {
                                paintLayers(g, -1);
                                softKeysDirty = false;
                                fillFrame(g, left - 3, top - 3, panelWidth + 6, panelHeight + 6, 665898, 1329740);
                            }
                            g.translate(left, top);
                            g.setColor(0);
                            g.fillRect(0, 0, sideWidth, 40);
                            // Picks animation 4 to 7 by time left; referenceTime must not be zero.
                            // With referenceTime 100, timeRemaining 80 gives 3 - 3 = 0, 30 gives 2, 10
                            // gives 3, and a full 100 gives -1, which the mask turns into 3.
                            int portraitAnim = 3 - (timeRemaining << 2) / referenceTime & 3;
                            canvas.stepAnim(portraitAnim + 4, GameScreen.elapsedTicks);
                            canvas.drawAnim(g, portraits, portraitAnim + 4, sideWidth - portraits[0].getWidthFor(0) >> 1, 40 - portraits[0].getHeightFor(0) >> 1, 0);
                            GameScreen.frameSlots[2][12].drawRotated(g, sideWidth >> 1, 40, 0);
                            ImageSprite[] sprites = GameScreen.frameSlots[2];
                            // Clues are stored as a count followed by that many sprite numbers, columns first, then rows.
                            int clue = clueListOffset;
                            int columnX = sideWidth + 1;
                            for (int column = rowClueWidth; column < mapColumns + rowClueWidth; column++) {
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
                            for (int row = columnClueHeight; row < mapRows + columnClueHeight; row++) {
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
                            baseLayer.paint(g);
                            // The cursor is hidden for one 128 ms slot in every four.
                            if ((System.currentTimeMillis() >> 7 & 3L) > 0L) {
                                GameScreen.frameSlots[2][11].drawRotated(g, cursorDrawX >> 14, cursorDrawY >> 14, 0);
                            }
                            g.setColor(0);
                            // The grid draws its own right and bottom border lines.
                            g.drawLine(gridPixelWidth, 0, gridPixelWidth, gridPixelHeight);
                            g.drawLine(0, gridPixelHeight, gridPixelWidth, gridPixelHeight);
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            drawTimer(g, top + panelHeight + 6 + 5, panelWidth + 6, timeRemaining, false);
                            redrawAll = false;
                        }
                        // State 11 is failure; it also forces the background to repaint each
                        // frame.
                        boolean dialogClosing = gamePhase == 11;
                        if (!finishing && !dialogClosing) {
                            if (gamePhase == 50) {
                                drawLevelBanner(g);
                            }
                            return;
                        }
                        drawMessageDialog(g, dialogClosing);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
