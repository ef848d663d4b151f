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

/**
 * Every member shown is static, so all callers share one copy of each buffer, flag and table, and
 * a change made by one screen is seen by the next.
 */
final class ClueScreen {
   private static int blinkCounter = 0;
   private static boolean flashing = false;
   private static long frameStartTime;
   static boolean redrawPending = false;
   private static boolean initialized = false;
   private static Image barImage;
   private static int cursorPos;
   private static int frameCounter;
   private static int elapsedMillis;
   static boolean animating;
   static long lastTime;
   /**
    * GameCanvas.screenHeight is read once, when this class initializes, so it must already hold
    * the real height by then; a later change to it does not move these positions. With a height of
    * 320 the soft key bar starts at 300 and its text at 305, five pixels lower.
    */
   private static final int softKeyY = GameCanvas.screenHeight - 20;
   private static final int softKeyTextY = GameCanvas.screenHeight - 15;
   /**
    * This blank final gets its value inside the initializer on the next line. Java runs static
    * initializers in text order, so it is set there before anything reads it.
    */
   private static final int panelBottom;
   /**
    * The assignment in parentheses sets panelBottom first, and the text bottom is 8 pixels above
    * it. With a height of 320, panelBottom = 320 - 94 - 27 - 30 - 6 = 163 and panelTextBottom =
    * 155.
    */
   private static final int panelTextBottom = (panelBottom = GameCanvas.screenHeight - 94 - 27 - 30 - 6) - 8;
   /**
    * Shift binds more loosely than subtraction, so this is 94 + ((panelTextBottom - 40) >> 1) + 4.
    * With panelTextBottom 155: (115 >> 1) = 57, so the result is 94 + 57 + 4 = 155.
    */
   private static final int panelCenterY = 94 + (panelTextBottom - 40 >> 1) + 4;
   /**
    * A height of 320 gives 320 - 45 - 35 = 240.
    */
   private static final int listBottom = GameCanvas.screenHeight - 45 - 35;
   /**
    * Multiplying by 600 and shifting right by 10 scales the height by 600/1024 in integer maths. A
    * height of 320 gives 192000 >> 10 = 187, with the fraction dropped.
    */
   private static final int scaledHeight = GameCanvas.screenHeight * 600 >> 10;
   /**
    * A height of 320 gives 320 - 50 - 20 = 250.
    */
   private static final int footerY = GameCanvas.screenHeight - 50 - 20;
   private static final int[] alignmentOrder = {2, 3, 1, 0, 4, 5};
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
   private static final int[] glyphCodes = {3076, 3085, 3086, 3072, 3080, 3078, 3074, 3080, 3082, 3083, 3073, 3081, 3079, 3084,
         3077, 3075};
   /**
    * The current and previous screen start at different values (-1 and -2), so they do not compare
    * equal before a screen has been set.
    */
   private static int currentScreen = -1;
   private static int previousScreen = -2;
   private static final int[] menuIndices = {0, 1, 2, 3, 4};
   private static final int[] levelTextIds = {31, 32, 33, 34, 35};
   private static final int[] bonusIndexes = {42, 41, 40};
   /**
    * -1 here and in the next two fields marks "none chosen yet".
    */
   private static int charId = -1;
   private static int heartIndex = -1;
   private static int currentLevel = -1;
   private static int scoreBonus = 0;
   private static int depth = 0;
   private static int frameCount = 0;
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
   private static int gameState;
   private static int stateTimer;
   private static int nextState;
   private static int returnState;
   private static int fallbackState;
   private static int countdown;
   private static int scrollY;
   private static int flashTimer;
   /**
    * This flag and fadeReset are package-visible, so other classes can set them; the static block
    * starts forceRedraw as true.
    */
   static boolean forceRedraw;
   private static boolean clearPending;
   static boolean fadeReset;
   private static final int[] mainMenuItems;
   private static final int[] pauseMenuItems;
   private static final int[] exitMenuItems;
   private static final int[] optionsMenuItems;
   private static int fadeLevel;
   private static int moveCount;
   private static int bufferUsed;
   private static StringBuffer[] itemTexts;
   private static boolean[] dirtyRegions;
   private static boolean[] cellLocked;
   private static int[] gaugeMetrics;
   private static boolean demoMode;
   private static boolean cheatsEnabled;
   private static boolean[] cellConnected;
   private static int demoGameLimit;
   private static StringBuffer lineBuffer2;
   private static boolean scrollUpVisible;
   private static boolean scrollDownVisible;
   public static boolean suspended;
   private static boolean textWrapped;
   private static boolean textComplete;
   /**
    * The wrapped-line store holds ten lines, each with an offset in lineOffsets at the same index.
    */
   private static StringBuffer[] lines;
   private static int[] lineOffsets;
   private static int lineCount;
   private static int firstVisibleLine;
   private static Image backgroundImage;
   /**
    * There are 23 consecutive image ids. loadedBackgroundIndex starts at -1 in the static block,
    * which matches none of them.
    */
   private static final int[] bgImageIds;
   private static int loadedBackgroundIndex;
   private static boolean backgroundDirty;
   private static int lastSelection;
   private static int pendingRecord;
   private static int selectionTop;
   private static int selectionBottom;
   private static int leftKeyAction;
   private static int rightKeyAction;
   private static String leftLabel;
   private static String rightLabel;
   private static final int[] slotFlags;
   private static int pieceLimit;
   private static int rowCount;
   private static int columnIndex;
   private static int pendingTurn;
   private static int[] layout;
   private static final int[] defaultLayoutA;
   private static final int[] defaultLayoutB;
   private static final int[] altRowsPrimary;
   private static final int[] altRowsSecondary;
   private static final int[] exitTransitionIds;
   private static int[] activeLayout;
   private static int[] activeLayoutB;
   private static ClueCell[] loadedSprites;
   /**
    * Set to 800 in the static block, and copied at that point as the first element of fadeColor.
    */
   private static short colorFadeTime;
   private static int animTime;
   private static int offsetX;
   private static int offsetY;
   private static int angle;
   /**
    * The array holds values, not links to fields, so its first element keeps the 800 it was built
    * with even if colorFadeTime changes later.
    */
   private static short[] fadeColor;
   private static int targetX;
   private static int targetY;
   private static int startX;
   private static int startY;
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
   private static int aimX;
   private static int aimY;
   private static int aimZ;
   private static short[] pointX;
   private static short[] pointY;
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
   private static int gaugeState;
   private static boolean dialogVisible;
   private static boolean mapSwitchPending;
   private static int score;
   private static int fadeStep;
   private static int blinkState;
   private static int demoTimer;
   private static boolean textActive;
   private static String cachedTitle;
   private static boolean showTitle;
   private static boolean showFrame;
   private static boolean showButtons;
   private static boolean showFooter;
   private static int menuIndex;
   private static int lastScore;
   private static int screenMode;
   private static int gameMode;
   private static boolean bonusStarted;
   private static boolean bonusActive;
   private static int bonusTimer;
   private static int bonusPoints;
   private static int bonusMask;
   /**
    * Both colour arrays have four components. They are final, so the reference never changes,
    * though their elements can still be written.
    */
   private static final short[] highlightColor;
   private static final short[] panelColor;
   private static int tickerOffset;
   private static int tickerWidth;
   private static int tickerX;
   private static int tickerY;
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
   private static boolean canScrollBack;
   private static int pressedKey;
   /**
    * There are two buffer sizes, 80 and 512.
    */
   private static final int[] bufferSizes;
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
   static boolean messageVisible;
   private static final int[] statLabelIds;
   private static final int[] statIconIds;
   private static final int[] statFocusIconIds;
   private static final boolean[] categoryEnabled;
   private static final byte[] categoryCounts;
   private static boolean bonusAwarded;
   private static boolean bonusShown;
   private static boolean bonusMode;
   private static int currentCategory;
   private static int categoryScroll;
   private static int categoryCursor;
   private static int visibleRows;
   private static int rowHeight;
   private static int listX;
   private static int listY;
   private static int listWidth;
   private static int listAreaHeight;
   private static boolean animationDone;
   private static boolean animationStarted;
   private static GameCanvas canvas;
   private static Sprite primarySprite;
   private static Sprite secondarySprite;
   private static final Random random;
   private static int cursorRow;
   private static int cursorColumn;
   private static final byte[] mapData;
   private static final int[] pathBuffer;
   private static int pathCount;
   private static int pathStart;
   private static int pathEnd;
   private static int pathX;
   private static int pathY;
   private static int pathDirection;
   private static int pathStep;
   private static int pathLength;
   private static boolean pathFound;
   private static int boardX;
   private static int boardY;
   private static int boardWidth;
   private static int boardHeight;
   private static int cellWidth;
   private static int cellHeight;
   private static int boardColumns;
   private static int boardRows;
   private static int selectedRow;
   private static int selectedColumn;
   private static int dragRow;
   private static int dragColumn;
   private static int swapRow;
   private static int swapColumn;
   private static int swapTimer;
   private static int comboCount;
   private static int chainCount;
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
   private static int timeLimit;
   private static int timeBonus;
   private static int hintTimer;
   private static int hintRow;
   private static int hintColumn;
   private static int shakeTimer;
   private static int shakeX;
   private static int shakeY;
   private static boolean hintVisible;
   private static int cursorBlink;
   private static int idleTimer;
   private static int idleLimit;
   private static final int[] menuIconIds;
   private static final int[] levelSpeeds;
   private static final int[] scoreBuffer;
   private static int cachedIndex;
   private static String cachedName;
   private static final int[] colorValues;
   private static int colorIndex;
   private static int colorTimer;
   private static int glowPhase;
   private static int glowTimer;
   private static int pulsePhase;
   private static int pulseTimer;
   private static int pulseSize;
   private static boolean glowing;
   private static boolean pulsing;
   private static final String[] statusTexts;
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
   private static final int[] stageBestScores;
   private static int selectedStage;
   private static int stageCursor;
   private static int stageScroll;
   private static boolean stageLocked;
   private static boolean stageCleared;
   private static boolean stagePerfect;
   private static int rankIndex;
   private static int rankTimer;
   private static boolean rankShown;
   private static StringBuffer nameBuffer;
   private static StringBuffer entryBuffer;
   private static StringBuffer[] lineBuffers;
   private static int[] lineWidths;
   private static int wrappedLineCount;
   private static int[] lineStarts;
   private static int lineStartCount;
   private static StringBuffer wrapBuffer;
   private static int[] recordOffsets;
   private static int listASize;
   private static int listBSize;
   private static int listCSize;
   private static int entrySize;
   private static int[] savedScores;
   private static String[] savedNames;
   private static int savedCount;
   /**
    * Computed once in the static block while all list sizes are still 0, so recordSize starts at
    * 6. Changing a list size later does not recompute it.
    */
   private static int recordSize;
   private static int slotAOffset;
   private static int slotBOffset;
   private static int slotCOffset;
   private static short[] saveData;
   private static int entryStride;
   private static short[] entryData;
   private static int[] entryValues;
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
   private static int[] trackOrder;
   private static String[] trackNames;
   private static int currentTrack;
   private static int queuedTrack;
   private static int currentChapter;
   private static StringBuffer summaryBuffer;
   private static StringBuffer detailBuffer;
   private static StringBuffer noteBuffer;
   private static StringBuffer[] menuLabels;
   private static int[] menuActions;
   private static int[] menuValues;
   private static int[] menuStates;
   private static int menuCount;
   private static int jumpTarget;
   private static Random shuffleRandom;
   /**
    * The name is the literal "10", set in the static block.
    */
   private static String recordStoreName;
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
      listHeight = GameCanvas.screenHeight * 192 >> 10;
      // Must follow the line above, because it reads listHeight. For 320 the result is 225.
      listTop = GameCanvas.screenHeight - 35 - listHeight;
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
      new StringBuffer();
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
             loadDefaultTexts();
             break;
          case 1:
             ((ResourceManager) GameCanvas.resources).loadTextBank(1025);
             break;
          default:
             break;
         }
      }
      // The text always comes from the resource manager's loaded bank. The bank argument only
      // decides whether that bank is replaced first.
      return ((ResourceManager) GameCanvas.resources).getText(textId);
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

   private static void drawImage(int imageId, Graphics graphics, int x, int y, int anchor) {
      // Forwards with -1 as the last argument, so callers that need no value there can use this
      // shorter form.
      drawImageAnchored(imageId, graphics, x, y, anchor, -1);
   }
}
