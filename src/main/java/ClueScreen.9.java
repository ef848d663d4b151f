/*
 * Runs one frame of whichever puzzle game currentState selects: a tile-rotation connection board
 * (states 0, 6, 9), a digit guesser with higher and lower marks (1), a four-peg colour code
 * breaker (2, 8), a pipe board of hidden pieces (3, 7), a steered course (4) and a picture-cross
 * grid (5). Each game is its own machine on currentMode. Modes 0 to 2 take the canvas, load images
 * and build the board. Prompt and credits modes then lead into play, and a win or loss mode
 * reports through showStatus or showResult. A menu and a fade lead to a closing mode that moves
 * the level chain on or leaves. All games share the static fields: boardData and cellPositions are
 * scratch with a different layout per game, cursorIndex is a millisecond countdown and stepDivisor
 * is the score denominator. Call update once per frame after Game.frameTime is set, because every
 * timer adds or subtracts that value.
 */
import javax.microedition.lcdui.Image;

final class ClueScreen {
    private static boolean initialized = false;
    private static int courseIndex;
    private static int frameCounter;
    private static final int footerY = Game.screenHeight - 50 - 20;
    private static final int[] buttonOrder = {6, 1, 2, 3, 4, 5};
    private static final int[] directionOrder = {1, 5, 3, 4, 0, 2, 1};
    private static final int[] pipeLengths = {2, 2, 1, 2, 2, 1, 1, 2};
    private static final int[] tileIds = {118, 117, 116, 115, 114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 104, 103,
            102, 101, 100, 99, 98, 97, 96, 95, 94, 93, 92, 91, 90, 89, 88, 87, 86, 85, 84};
    private static final int[] frameIdsA = {119, 120, 121, 122, 123, 124, 125, 126, 126};
    private static int lastSelection = -1;
    private static int backgroundId = -1;
    private static int lastBgIndex = -2;
    private static StringBuffer bannerBuffer = new StringBuffer();
    private static StringBuffer footerBuffer = new StringBuffer();
    private static StringBuffer hintBuffer;
    private static int moveCount;
    private static int bufferUsed;
    private static boolean demoMode;
    private static int demoGameLimit;
    private static boolean rightHeld;
    private static StringBuffer[] lines;
    private static int lineCount;
    private static int bestTime;
    private static int pageCount;
    private static short inputState;
    private static short[] cellData;
    private static short[] pointY;
    private static int currentMode;
    private static int nextState;
    private static int endState;
    private static int timeLimit;
    private static int stateStartTime;
    static boolean firstDraw;
    /**
     * Per-state limit for the bonus chain: the closing modes of states 2, 4 and 8 read it at
     * currentState, and states 3 and 7 read entry 3. levelWon is set once level + 1 reaches the
     * entry.
     */
    private static final byte[] levelCounts;
    private static int bonusScore;
    private static int gameTime;
    private static int subTimer;
    private static int currentState;
    /**
     * Remaining time in milliseconds for the current round. Each play frame subtracts
     * Game.frameTime, and reaching zero ends or forces the round. It is also the numerator of the
     * score given to showStatus.
     */
    private static int cursorIndex;
    /**
     * Score denominator. The win score is cursorIndex * k / stepDivisor + 1, so finishing with
     * exactly stepDivisor ms left gives k + 1. It is set at or below the starting budget, so a
     * quick finish can score above k.
     */
    private static int stepDivisor;
    private static int scoreDelta;
    private static int level;
    private static boolean levelWon;
    private static boolean bonusMode;
    private static Game canvas;
    private static TiledBackground background;
    private static TiledBackground map;
    private static int mapCols;
    private static int mapRows;
    /**
     * Shared scratch bytes whose layout depends on the game: board layers and compacted piece
     * types, secret digits with guesses and marks, five-byte code rows, the 7x7 pipe board with
     * its free lists and row lock masks, course points, or picture cells followed by clue runs.
     */
    private static final byte[] boardData;
    /**
     * Shared int scratch: packed cell coordinates, path data left by floodFill, or the per-column
     * and per-row picture counts of the grid game.
     */
    private static final int[] cellPositions;
    private static int moveCooldown;
    private static int stepsTaken;
    private static int placeCount;
    private static int pathSize;
    private static int pathLength;
    private static int pipeMoves;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean showCursor;
    private static int selCol;
    private static int selRow;
    private static int startType;
    private static int tileBase;
    private static int tileRange;
    private static int goalSpan;
    /**
     * Camera position in pixels with 14 fractional bits, eased each frame toward targetX2 and
     * targetY.
     */
    private static int scrollX2;
    private static int scrollY3;
    private static int targetX2;
    private static int targetY;
    private static int flowCol;
    private static int flowRow;
    private static int flowDir;
    private static int flowProgress;
    private static int flowStep;
    private static int flowSpeed;
    private static int flowTimer;
    private static int flowCount;
    private static int flowLevel;
    private static boolean hasBanner;
    private static boolean gameOver;
    private static int pathIndex;
    private static int turnDir;
    private static int steerX;
    private static int steerY;
    private static int velX;
    private static int velY;
    private static int distTravelled;
    private static int scrollX3;
    private static int scrollY4;
    private static int camX;
    private static int camY;
    private static int speed;
    private static int lean;
    private static int lastTurn;
    private static boolean hasSecondLayer;
    private static int hazardCount;
    private static int lastRowCount;
    private static int pipeLen;
    private static final int[] sheetIds;
    private static final int[] speedByLevel;
    /**
     * Course numbers in groups of three per level, shuffled by shuffleIndices and read at level *
     * 3 + animCount.
     */
    private static final int[] courseOrder;
    private static int animCount;
    private static int itemCount;
    private static int guessRow;
    private static int guessSlot;
    private static int colorIndex;
    private static int listScroll;
    private static int listScrollTarget;
    private static int listPage;
    private static boolean titleShown;
    private static boolean isWinner;
    /**
     * Filled with four texts when the code breaker loads its assets.
     */
    private static final String[] messageText;
    /**
     * targetTimes, goalCounts and imageIds are indexed by levelIndex in the rotation game: the
     * time budget, the fire-press limit for the bonus flag, and the level resource to open.
     */
    private static final int[] targetTimes;
    private static final int[] goalCounts;
    private static final int[] imageIds;
    private static int cellOffset;
    private static int cellCountB;
    private static int cellTypeTally;
    private static int goalCount;
    private static int lineCount2;
    private static int selectedIndex2;
    private static int cursorX2;
    private static int cursorY4;
    private static int moveTally;
    /**
     * Board numbers in groups of five per level. levelPick walks down a group, and a negative
     * levelPick reshuffles the groups before the next board is built.
     */
    private static final int[] levelOrder;
    private static int levelPick;
    private static int moveLimit;
    private static int levelIndex;
    private static int columnCount;
    private static int attemptsLeft;
    private static int selectedIndex3;
    private static int selectedColumn;
    private static boolean feedbackShown;
    /**
     * Time budget per picture variant, also used as that variant's score denominator.
     */
    private static final int[] timeBudgets;
    private static int dataOffset;
    private static int pieceCount;
    private static int hits;
    private static int solved;
    private static int pickX;
    private static int pickY;
    private static int overlayX;
    private static int overlayY;
    private static int rowClueWidth;
    private static int columnClueHeight;
    private static int remaining;
    /**
     * Picture variants in groups of three per level for bonus mode, read at level * 3 +
     * puzzlePick.
     */
    private static final int[] bannerOrder;
    private static int puzzlePick;
    private static int variant;
    private static int idleSteps;
    private static boolean wasGameOver;
    private static boolean inGameFlag;

    /**
     * Advances the active game by one frame. Global key handling runs first, then the branch for
     * currentState reads input and runs the current mode. Mode changes made here take effect on
     * the following call.
     */
    static void update() {
        // Added before the activity check, so this total grows even on frames where the game is
        // paused.
        bonusScore += Game.frameTime;
        // While the game is inactive nothing else runs, so no countdown, easing or mode change
        // happens until it is active again.
        if (!Game.isActive()) {
            Game.onInactive();
            return;
        }
        // Edge detection on key code 29. firstDraw is raised once when the key goes down, not on
        // every held frame, and rightHeld keeps the held state between calls.
        if (((GameCanvas) Game.current).isKeyHeld((byte) 29)) {
            if (!rightHeld) {
                firstDraw = true;
                rightHeld = true;
            }
        } else {
            rightHeld = false;
        }
        // Releasing the same key ends the round through endRound and skips the mode logic for this
        // frame.
        if (((GameCanvas) Game.current).isKeyReleased((byte) 29)) {
            endRound();
            return;
        }

        // Branch on the game. States that share a case run the same rules and differ only in
        // assets and a few settings.
        switch (currentState) {
            case 0:
            case 6:
            case 9: {
                // Each action accepts either of two key codes; these five flags feed every mode
                // below.
                boolean left = Game.isKeyPressed(2, 250) || Game.isKeyPressed(20, 250);
                boolean right = Game.isKeyPressed(5, 250) || Game.isKeyPressed(22, 250);
                boolean up = Game.isKeyPressed(1, 250) || Game.isKeyPressed(18, 250);
                boolean down = Game.isKeyPressed(6, 250) || Game.isKeyPressed(24, 250);
                boolean fire = Game.isKeyPressed(8, 250) || Game.isKeyPressed(21, 250);
                // Game.pollCheat is consulted only after setup (modes 0 to 2). Result 0 jumps to
                // the winning mode 7 and result 1 to the losing mode 8, both with a redraw.
                if (currentMode > 2) {
                    int cheat = Game.pollCheat();
                    if (cheat == 0) {
                        firstDraw = true;
                        currentMode = 7;
                    } else if (cheat == 1) {
                        firstDraw = true;
                        currentMode = 8;
                    }
                }

                switch (currentMode) {
                    // Mode 0 takes the current canvas and resets it. The next two frames load
                    // images and build the board.
                    case 0:
                        canvas = Game.current;
                        ((GameCanvas) canvas).reset();
                        currentMode = 1;
                        break;
                    case 1:
                        // State 0 loads the image as stored. States 6 and 9 load the same image
                        // recoloured with a separate palette, and they also use a different tile
                        // sheet below.
                        if (currentState == 0) {
                            Game.loadImage(15361, 3);
                        } else {
                            Game.images[3] = Resources.loadRecolored(15361, Resources.loadPalette(19456));
                        }
                        Game.setState(3);
                        currentMode = 2;
                        break;
                    case 2: {
                        // A negative levelPick means the current group of five is used up, so it
                        // is reshuffled and the walk restarts at the group's last entry. For level
                        // 1 and levelPick 4 the board is levelOrder[9].
                        if (levelPick < 0) {
                            levelPick = 4;
                            shuffleIndices(levelOrder, 5);
                        }

                        levelIndex = levelOrder[5 * level + levelPick];
                        // Demo mode always plays board 1, whatever the shuffle gave.
                        if (demoMode) {
                            levelIndex = 1;
                        }

                        // The level resource holds one header byte, which is skipped, then the
                        // column and row counts read as unsigned bytes, then two layers of cols *
                        // rows bytes. The base tiles go to boardData[0, size) and the piece layer
                        // to boardData[size, 2 * size).
                        Resources.open(imageIds[levelIndex]);
                        GameCanvas.readByte();
                        mapCols = GameCanvas.readByte() & 0xff;
                        mapRows = GameCanvas.readByte() & 0xff;
                        int size = mapCols * mapRows;

                        for (int n = 0; n < size; n++) {
                            boardData[n] = (byte) GameCanvas.readByte();
                        }

                        for (int n = 0; n < size; n++) {
                            boardData[size + n] = (byte) GameCanvas.readByte();
                        }

                        Image tiles;
                        if (currentState != 6 && currentState != 9) {
                            tiles = Resources.getImage(15364);
                        } else {
                            tiles = Resources.getImage(15365);
                        }

                        // The base layer goes into a buffered background at 12 pixels per tile.
                        // Every stored value is shifted up by one when set, so a stored 0 shows
                        // tile 1.
                        background = TiledBackground.createBuffered(mapCols * 12, mapRows * 12);
                        background.setTileSheet(mapCols, mapRows, tiles, 12, 12);
                        int index = 0;

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                background.setTile(col, row, boardData[index++] + 1);
                            }
                        }

                        // The piece layer is drawn on a direct layer above the base. Entries of -1
                        // are left unset so the base shows through.
                        map = TiledBackground.createDirect(mapCols * 12, mapRows * 12);
                        map.setTileSheet(mapCols, mapRows, tiles, 12, 12);
                        int layerIndex = mapCols * mapRows;

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                byte tile;
                                if ((tile = boardData[layerIndex++]) != -1) {
                                    map.setTile(col, row, tile + 1);
                                }
                            }
                        }

                        // cellOffset equals cellTotal, so the compacted types overwrite the piece
                        // layer in place. This works because the write index cellCountB never
                        // passes the read index n, so no unread entry is overwritten. At most 60
                        // pieces are kept.
                        cellCountB = 0;
                        goalCount = 0;
                        cellTypeTally = 0;
                        int cellTotal = mapCols * mapRows;
                        cellOffset = cellTotal;

                        // compact the piece layer into a list of positioned cells
                        for (int n = 0; n < cellTotal; n++) {
                            byte type;
                            if ((type = boardData[cellTotal + n]) != -1 && cellCountB < 60) {
                                cellPositions[cellCountB << 1] = n % mapCols;
                                cellPositions[(cellCountB << 1) + 1] = n / mapCols;
                                boardData[cellOffset + cellCountB] = type;
                                cellCountB++;
                                // Type 20 is a goal. Types 0 to 19 and 22 to 25 are the rotatable
                                // groups counted in cellTypeTally; other types are not counted.
                                if (type == 20) {
                                    goalCount++;
                                } else if (type >= 0 && type < 8 || type >= 8 && type < 16 || type >= 22 && type < 26
                                        || type >= 16 && type < 20) {
                                    cellTypeTally++;
                                }
                            }
                        }

                        lineCount2 = 0;
                        selectedIndex2 = 0;

                        // The cursor starts on the first piece of type 16 to 19. If the board has
                        // none, selectedIndex2 is 0 and cursorX2 and cursorY4 keep their values
                        // from the previous round.
                        for (int n = 0; n < cellCountB; n++) {
                            byte type;
                            if ((type = boardData[cellOffset + n]) >= 16 && type < 20) {
                                selectedIndex2 = n;
                                cursorX2 = cellPositions[n << 1];
                                cursorY4 = cellPositions[(n << 1) + 1];
                                break;
                            }
                        }

                        // Pixel position with 14 fractional bits at 12 pixels per cell. The camera
                        // starts already on target, so it does not glide in. Later targets add one
                        // pixel, so the first move also shifts the view by that pixel.
                        targetX2 = cursorX2 * 12 << 14;
                        targetY = cursorY4 * 12 << 14;
                        scrollX2 = targetX2;
                        scrollY3 = targetY;
                        moveTally = 0;
                        // cursorIndex is the time budget and stepDivisor is 5000 ms less. The win
                        // score cursorIndex * 1000 / stepDivisor + 1 therefore passes 1000 only
                        // when more than the budget minus 5000 remains. With a 30000 budget and
                        // 12500 left, the score is 12500 * 1000 / 25000 + 1 = 501.
                        cursorIndex = targetTimes[levelIndex];
                        stepDivisor = cursorIndex - 5000;
                        moveLimit = goalCounts[levelIndex];
                        firstDraw = true;
                        // solvePuzzle runs once on the fresh board and its result is ignored here,
                        // unlike after a rotation.
                        solvePuzzle();
                        Game.current.playSound(1 + randomBelow(3));
                        // Mode 6 shows the prompt. The sequence then runs through mode 5 and the
                        // credits modes 49 and 50 before play starts in mode 3.
                        currentMode = 6;
                        break;
                    }
                    // Play mode. The countdown runs every frame, directions move the cursor
                    // between pieces, and fire rotates the piece under it.
                    case 3: {
                        cursorIndex -= Game.frameTime;
                        if (left || right || up || down) {
                            int best = selectedIndex2;
                            int dirX = 0;
                            int dirY = 0;
                            int originX = cursorX2;
                            int originY = cursorY4;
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
                                for (int n = 0; n < cellCountB; n++) {
                                    byte type;
                                    // The current piece, goal cells (type 20) and type 26 are
                                    // never cursor stops.
                                    if (n != best && (type = boardData[cellOffset + n]) != 26 && type != 20) {
                                        int dx = cellPositions[n << 1] - originX;
                                        int dy = cellPositions[(n << 1) + 1] - originY;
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

                            selectedIndex2 = best;
                            cursorX2 = cellPositions[best << 1];
                            cursorY4 = cellPositions[(best << 1) + 1];
                            targetX2 = cursorX2 * 12 + 1 << 14;
                            targetY = cursorY4 * 12 + 1 << 14;
                        }

                        // Easing shrinks the gap by (gap >> 7) * (163 * frameTime >> 7) each
                        // frame. At a 50 ms frame the factor is 8150 >> 7 = 63, so about 63/128 of
                        // the gap closes. At 101 ms the factor reaches 128 and closes the whole
                        // gap, and longer frames overshoot.
                        scrollX2 += (targetX2 - scrollX2 >> 7) * (163 * Game.frameTime >> 7);
                        scrollY3 += (targetY - scrollY3 >> 7) * (163 * Game.frameTime >> 7);
                        // Every fire press counts toward moveTally, even when no piece lies under
                        // the cursor. The win mode later compares it with moveLimit for the bonus
                        // flag.
                        if (fire) {
                            moveTally++;

                            for (int n = 0; n < cellCountB; n++) {
                                if (cursorX2 == cellPositions[n << 1] && cursorY4 == cellPositions[(n << 1) + 1]) {
                                    // rotate the piece within its group
                                    int type = boardData[cellOffset + n];
                                    if (type >= 0 && type < 8) {
                                        type = type + 1 & 7;
                                    } else if (type >= 8 && type < 16) {
                                        type = (type - 8 + 1 & 7) + 8;
                                    } else if (type >= 22 && type < 26) {
                                        type = (type - 22 + 1 & 3) + 22;
                                    } else if (type >= 16 && type < 20) {
                                        type = (type - 16 + 1 & 3) + 16;
                                    }

                                    map.setTile(cursorX2, cursorY4, type + 1);
                                    boardData[cellOffset + n] = (byte) type;
                                    // lineCount2 is cleared before each solvePuzzle call, as when
                                    // the board was built. A true result wins at once through mode
                                    // 7.
                                    lineCount2 = 0;
                                    if (solvePuzzle()) {
                                        currentMode = 7;
                                    }
                                    break;
                                }
                            }
                        }

                        // Timing out clamps the countdown to 0 and loses through mode 8.
                        if (cursorIndex <= 0) {
                            cursorIndex = 0;
                            currentMode = 8;
                        }
                        break;
                    }
                    // Result display. For 2000 ms the goal cells flip between types 20 and 21
                    // about every 100 ms. Then mode 11 opens the menu with nextState 100 queued
                    // for after the fade.
                    case 4:
                        gameTime += Game.frameTime;
                        subTimer += Game.frameTime;
                        if (gameTime >= 2000) {
                            currentMode = 11;
                            nextState = 100;
                        } else if (subTimer > 100) {
                            subTimer = 0;

                            // blink the goal cells
                            for (int n = 0; n < cellCountB; n++) {
                                if (boardData[cellOffset + n] == 20) {
                                    // The tile is always type + 1, as when the map was built, so
                                    // type 21 shows tile 22 and type 20 shows tile 21.
                                    map.setTile(cellPositions[n << 1], cellPositions[(n << 1) + 1], 22);
                                    boardData[cellOffset + n] = 21;
                                } else if (boardData[cellOffset + n] == 21) {
                                    map.setTile(cellPositions[n << 1], cellPositions[(n << 1) + 1], 21);
                                    boardData[cellOffset + n] = 20;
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
                        // when moveTally stayed within the goalCounts limit. The mode then drops
                        // into the blinking result mode.
                        showStatus(cursorIndex * 1000 / stepDivisor + 1, moveTally <= moveLimit);
                        gameTime = 0;
                        subTimer = 0;
                        currentMode = 4;
                        break;
                    case 8:
                        // A loss reports 0 and then shares the same blinking display and menu
                        // path.
                        showResult(0);
                        gameTime = 0;
                        subTimer = 0;
                        currentMode = 4;
                        break;
                    // updateMenu receives fade mode 12. Mode 12 waits for isFadeDone and then
                    // enters whichever mode nextState holds, with a redraw.
                    case 11:
                        updateMenu(up, down, fire, 12);
                        break;
                    case 12:
                        if (isFadeDone()) {
                            currentMode = nextState;
                            firstDraw = true;
                        }
                        break;
                    case 49:
                        initCredits();
                        currentMode = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            currentMode = 3;
                        }
                        break;
                    case 51:
                        handleQuitMenu(fire, up, down);
                        break;
                    // Closing step. In bonus mode the next level is built until levelWon is set,
                    // which happens on the pass that leaves level 1, so bonus play starting at
                    // level 0 covers levels 0 to 2. Otherwise wasGameOver moves levelPick to the
                    // next shuffled board, and a pick below 0 forces a reshuffle at the next
                    // build. The player then gets the quit menu (mode 51) when inGameFlag is set,
                    // or leaves through leaveLevel.
                    case 100:
                        currentMode = 2;
                        if (bonusMode && !levelWon) {
                            if (level >= 1) {
                                levelWon = true;
                            }

                            level++;
                        } else {
                            if (wasGameOver) {
                                levelPick--;
                            }

                            if (inGameFlag) {
                                currentMode = 51;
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
            // Digit guesser layout. boardData[0, columnCount) holds the secret digits and
            // boardData[10..] the current guesses. boardData[20..] holds a per-column mark: 2
            // neutral, 3 correct and locked, 1 guess too low, 0 guess too high.
            case 1: {
                boolean left = Game.isKeyPressed(2, 250) || Game.isKeyPressed(20, 250);
                boolean right = Game.isKeyPressed(5, 250) || Game.isKeyPressed(22, 250);
                boolean up = Game.isKeyPressed(1, 250) || Game.isKeyPressed(18, 250);
                boolean down = Game.isKeyPressed(6, 250) || Game.isKeyPressed(24, 250);
                boolean fire = Game.isKeyPressed(8, 250) || Game.isKeyPressed(21, 250);
                // As in the rotation game, Game.pollCheat can force mode 7 (win) or mode 8 (loss)
                // once setup is done.
                if (currentMode > 2) {
                    int cheat = Game.pollCheat();
                    if (cheat == 0) {
                        firstDraw = true;
                        currentMode = 7;
                    } else if (cheat == 1) {
                        firstDraw = true;
                        currentMode = 8;
                    }
                }

                switch (currentMode) {
                    case 0:
                        canvas = Game.current;
                        ((GameCanvas) canvas).reset();
                        currentMode = 1;
                        break;
                    case 1:
                        Game.loadImage(13312, 2);
                        Game.setState(3);
                        currentMode = 2;
                        break;
                    case 2:
                        gameTime = 0;
                        // Harder levels give fewer attempts and more digits: level 0 has 8
                        // attempts and 4 digits, and level 2 has 6 and 6. selectedIndex3 remembers
                        // the starting attempts for the bonus check.
                        attemptsLeft = 8 - level;
                        selectedIndex3 = attemptsLeft;
                        columnCount = 4 + level;
                        // The budget is (10000 - 1000 * level) ms per digit, and the divisor is
                        // 4000 ms per digit less. At level 0 that is 40000 ms and 24000.
                        cursorIndex = (10000 - level * 1000) * columnCount;
                        stepDivisor = cursorIndex - 4000 * columnCount;
                        selectedColumn = 0;
                        firstDraw = true;
                        feedbackShown = false;

                        // secret digits, current guesses and per-column feedback
                        for (int n = 0; n < columnCount; n++) {
                            boardData[n] = (byte) randomBelow(10);
                            // A guess value of 10 means blank. The first up press turns it into 0,
                            // and the first down press turns it into (10 + 9) % 10 = 9.
                            boardData[n + 10] = 10;
                            boardData[n + 20] = 2;
                        }

                        Game.current.playSound(1 + randomBelow(3));
                        currentMode = 3;
                        break;
                    case 3:
                        showPrompt(21, 4);
                        break;
                    case 4:
                        triggerEvent(21, 49);
                        break;
                    case 5:
                        gameTime += Game.frameTime;
                        cursorIndex -= Game.frameTime;
                        // Left and right wrap across the columns.
                        if (right) {
                            selectedColumn = (selectedColumn + 1) % columnCount;
                        } else if (left) {
                            selectedColumn = (selectedColumn + columnCount - 1) % columnCount;
                        }

                        // A locked column (mark 3) ignores up and down. Any change resets the
                        // column's mark to neutral.
                        if (up && boardData[20 + selectedColumn] != 3) {
                            if (boardData[10 + selectedColumn] < 10) {
                                boardData[10 + selectedColumn] = (byte) ((boardData[10 + selectedColumn] + 1) % 10);
                            } else {
                                boardData[10 + selectedColumn] = 0;
                            }

                            boardData[20 + selectedColumn] = 2;
                        } else if (down && boardData[20 + selectedColumn] != 3) {
                            boardData[10 + selectedColumn] = (byte) ((boardData[10 + selectedColumn] + 9) % 10);
                            boardData[20 + selectedColumn] = 2;
                        }

                        // Feedback stays shown for 200 ms after a check, then a redraw clears it.
                        if (feedbackShown && gameTime > 200) {
                            feedbackShown = false;
                            firstDraw = true;
                        }

                        // Running out of time forces a check. cursorIndex stays 0, so every later
                        // frame checks again and uses up another attempt until the round ends.
                        if (cursorIndex <= 0) {
                            fire = true;
                            cursorIndex = 0;
                        }

                        if (fire || cursorIndex <= 0) {
                            feedbackShown = true;
                            gameTime = 0;
                            int correct = 0;

                            // Each column is marked against its secret digit. A blank guess of 10
                            // is never below a digit, so it is marked 0.
                            for (int n = 0; n < columnCount; n++) {
                                if (boardData[n + 10] == boardData[n]) {
                                    boardData[n + 20] = 3;
                                    correct++;
                                } else if (boardData[n + 10] < boardData[n]) {
                                    boardData[n + 20] = 1;
                                } else {
                                    boardData[n + 20] = 0;
                                }
                            }

                            // Every check costs one attempt. All columns right wins in mode 7;
                            // otherwise, once no attempts are left, the round is lost in mode 8.
                            attemptsLeft--;
                            if (correct >= columnCount) {
                                currentMode = 7;
                            } else if (attemptsLeft <= 0) {
                                currentMode = 8;
                            }
                        }
                        break;
                    // After a result the secret is copied into the guesses so it is shown. Mode 99
                    // holds it for 2000 ms before the menu and fade lead to mode 100.
                    case 6:
                        gameTime = 0;

                        for (int n = 0; n < columnCount; n++) {
                            boardData[n + 10] = boardData[n];
                        }

                        currentMode = 99;
                        break;
                    case 7:
                        // The score numerator grows with level as 800 + 100 * level. The bonus
                        // needs the secret found in fewer than 5 checks, since selectedIndex3 -
                        // attemptsLeft counts the checks used.
                        showStatus(cursorIndex * (800 + level * 100) / stepDivisor + 1, selectedIndex3 - attemptsLeft < 5);
                        currentMode = 6;
                        break;
                    case 8:
                        showResult(0);
                        currentMode = 6;
                        break;
                    case 21:
                        updateMenu(up, down, fire, 22);
                        break;
                    case 22:
                        if (isFadeDone()) {
                            currentMode = nextState;
                            firstDraw = true;
                        }
                        break;
                    case 49:
                        initCredits();
                        currentMode = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            currentMode = 5;
                        }
                        break;
                    case 51:
                        handleQuitMenu(fire, up, down);
                        break;
                    case 99:
                        gameTime += Game.frameTime;
                        firstDraw = true;
                        if (gameTime > 2000) {
                            currentMode = 21;
                            nextState = 100;
                        }
                        break;
                    // Closing step. The pass whose increment reaches level 2 sets levelWon but
                    // still builds that level, so bonus play starting at 0 covers levels 0 to 2.
                    // Unlike the rotation game, no board pick is advanced here.
                    case 100:
                        currentMode = 2;
                        if (!levelWon && bonusMode) {
                            if (++level >= 2) {
                                levelWon = true;
                            }
                        } else if (inGameFlag) {
                            currentMode = 51;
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
                boolean left = Game.isKeyPressed(2, 250) || Game.isKeyPressed(20, 250);
                boolean right = Game.isKeyPressed(5, 250) || Game.isKeyPressed(22, 250);
                boolean up = Game.isKeyPressed(1, 250) || Game.isKeyPressed(18, 250);
                boolean down = Game.isKeyPressed(6, 250) || Game.isKeyPressed(24, 250);
                boolean fire = Game.isKeyPressed(8, 250) || Game.isKeyPressed(21, 250);
                // In this game modes change through next, which also restarts stateStartTime, so
                // elapsed is the time spent in the current mode. gameTime is advanced only after
                // the switch.
                int elapsed = gameTime - stateStartTime;
                int next = -1;
                // Game.pollCheat maps 0 to the win mode 8 and 1 to the loss mode 9 in this game.
                if (currentMode > 2) {
                    int cheat = Game.pollCheat();
                    if (cheat == 0) {
                        firstDraw = true;
                        currentMode = 8;
                    } else if (cheat == 1) {
                        firstDraw = true;
                        currentMode = 9;
                    }
                }

                switch (currentMode) {
                    case 0:
                        canvas = Game.current;
                        ((GameCanvas) canvas).reset();
                        next = 1;
                        break;
                    case 1:
                        messageText[0] = getText(0, 168);
                        messageText[1] = getText(0, 169);
                        messageText[2] = getText(0, 170);
                        messageText[3] = getText(0, 171);
                        Game.setState(3);
                        next = 2;
                        break;
                    case 2: {
                        // Resets the board view. Row 0 of the five-byte rows is the secret itself,
                        // so the first guess goes into row 1 once mode 5 runs.
                        listPage = 0;
                        guessRow = 0;
                        guessSlot = 0;
                        listScrollTarget = 0;
                        listScroll = 0;
                        colorIndex = 0;
                        isWinner = false;
                        boolean allowRepeats = false;
                        // Levels above 2 keep the itemCount of the previous round.
                        switch (level) {
                            case 0:
                                itemCount = 5;
                                break;
                            case 1:
                                itemCount = 6;
                                break;
                            case 2:
                                itemCount = 6;
                                allowRepeats = true;
                                break;
                            default:
                                break;
                        }

                        // pick the secret code, distinct colours unless repeats are allowed
                        for (int slot = 0; slot < 4; slot++) {
                            // A colour already taken is bumped to the next one, wrapping at
                            // itemCount, until it differs from every earlier slot. With at least
                            // five colours and four slots this always ends. With earlier slots 1
                            // and 2, a draw of 1 becomes 2 and then 3.
                            int color = randomBelow(itemCount);
                            if (!allowRepeats) {
                                boolean taken;
                                do {
                                    taken = false;

                                    for (int prev = 0; prev < slot; prev++) {
                                        if (boardData[prev] == color) {
                                            taken = true;
                                            color++;
                                            if (color == itemCount) {
                                                color = 0;
                                            }
                                            break;
                                        }
                                    }
                                } while (taken);
                            }

                            boardData[slot] = (byte) color;
                        }

                        // Mode 20 prompts next. The sequence continues through mode 21, the
                        // credits modes and mode 15 before play.
                        next = 20;
                        firstDraw = true;
                        titleShown = true;
                        Game.current.playSound(1 + randomBelow(3));
                        break;
                    }
                    case 3:
                        next = 5;
                        break;
                    // Colour picking. Up and down move the scroll target by 245760, which is 15
                    // pixels with 14 fractional bits, for at most six steps. Left and right choose
                    // among itemCount colours without wrapping.
                    case 4: {
                        int step = 245760;
                        if (up && listScrollTarget < 245760 * 6) {
                            listScrollTarget += step;
                            listPage++;
                        }

                        if (down && listScrollTarget > 0) {
                            listScrollTarget -= step;
                            listPage--;
                        }

                        if (right && colorIndex < itemCount - 1) {
                            colorIndex++;
                        }

                        if (left && colorIndex > 0) {
                            colorIndex--;
                        }

                        listScroll += (listScrollTarget - listScroll >> 7) * (163 * Game.frameTime >> 7);
                        if (fire) {
                            next = 6;
                        }
                        break;
                    }
                    // Starts a new row. The row's feedback byte at offset 4 is cleared before pegs
                    // are entered, and guessSlot returns to the first peg.
                    case 5:
                        titleShown = true;
                        guessRow++;
                        boardData[guessRow * 5 + 4] = 0;
                        clampLane();
                        guessSlot = 0;
                        next = 4;
                        break;
                    case 6:
                        clampLane();
                        // Each row is five bytes at guessRow * 5: four colours and then the
                        // feedback byte, so row 10 ends at byte 54.
                        boardData[guessRow * 5 + guessSlot++] = (byte) colorIndex;
                        if (guessSlot == 4) {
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
                            if (boardData[rowStart + k] == boardData[k]) {
                                boardData[rowStart + k] |= 0x80;
                                boardData[k] |= 0x80;
                                exact++;
                            }
                        }

                        int partial = 0;

                        // Partial matches look only at guess pegs without the mark. Comparing a
                        // plain byte with a marked secret byte always fails, because the mark
                        // makes that byte negative, so each secret peg is used at most once.
                        for (int k = 0; k < 4; k++) {
                            byte guess;
                            if (((guess = boardData[rowStart + k]) & 0x80) == 0) {
                                for (int j = 0; j < 4; j++) {
                                    if (guess == boardData[j]) {
                                        boardData[j] |= 0x80;
                                        partial++;
                                        break;
                                    }
                                }
                            }
                        }

                        // Marks are cleared from both rows so the secret and the shown guess keep
                        // their plain colours.
                        for (int k = 0; k < 4; k++) {
                            boardData[k] &= ~0x80;
                            boardData[rowStart + k] &= ~0x80;
                        }

                        // Feedback puts exact matches in the high nibble and partial ones in the
                        // low nibble. Secret 0 1 2 3 with guess 0 2 1 5 gives one exact and two
                        // partial, stored as 0x12. Four exact wins, a miss on row 10 loses, and
                        // anything else starts a new row.
                        boardData[guessRow * 5 + 4] = (byte) (exact << 4 | partial);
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
                        isWinner = true;
                        titleShown = true;
                        int points;
                        // Points are 11 - guessRow, capped at 10, so a solve on row 1 gives 10 and
                        // on row 4 gives 7. The points are multiplied by 100, and the bonus needs
                        // a solve within three rows.
                        if ((points = 10 - guessRow + 1) > 10) {
                            points = 10;
                        }

                        showStatus(points * 100, guessRow <= 3);
                        next = 12;
                        break;
                    }
                    case 9:
                        showResult(0);
                        next = 12;
                        break;
                    case 10:
                        // Generic wait: after timeLimit ms in this mode it moves to endState.
                        if (elapsed > timeLimit) {
                            next = endState;
                        }
                        break;
                    // Closing step. In bonus mode the level rises until it reaches 2, or until its
                    // next value reaches this state's levelCounts entry. That pass sets levelWon,
                    // which stops the chain after the new level is played.
                    case 11:
                        currentMode = 2;
                        if (bonusMode && !levelWon) {
                            if (++level >= 2 || level + 1 >= levelCounts[currentState]) {
                                levelWon = true;
                            }
                        } else if (inGameFlag) {
                            currentMode = 51;
                            showHeader();
                        } else {
                            leaveLevel();
                        }
                        break;
                    case 12: {
                        // Over the first second the secret's pegs are copied into the guess rows
                        // from the last row backwards, while each row's feedback byte is kept. The
                        // number of rows is elapsed * (guessRow + 1) / 1000, capped at guessRow.
                        // With guessRow 5 and 400 ms elapsed, two rows show the secret. After one
                        // second the menu opens with nextState 11.
                        if (elapsed > 1000) {
                            next = 13;
                            nextState = 11;
                            break;
                        }

                        int revealed;
                        if ((revealed = elapsed * (guessRow + 1) / 1000) > guessRow) {
                            revealed = guessRow;
                        }

                        int rowStart = guessRow * 5;

                        for (int n = 0; n < revealed; n++) {
                            for (int k = 0; k < 4; k++) {
                                boardData[rowStart + k] = boardData[k];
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
                            currentMode = nextState;
                            firstDraw = true;
                        }
                        break;
                    case 15:
                        // Only level 2 shows message 51 first and reaches mode 3 through the menu.
                        // Other levels go straight to mode 3, which moves to mode 5 to open the
                        // first row.
                        if (level == 2) {
                            showMessage(51);
                            nextState = 3;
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
                        currentMode = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            currentMode = 15;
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
                    currentMode = next;
                    stateStartTime = gameTime;
                }

                gameTime += Game.frameTime;
                break;
            }
            case 3:
            case 7: {
                // Pipe board layout. boardData[0..48] is the 7x7 grid of pieces 1 to 6 plus fixed
                // end pieces, and boardData[49..] is a free-cell list during building.
                // boardData[147..153] holds one bit per column for each row, and fire is ignored
                // on a cell whose bit is set.
                int frameTime = Game.frameTime;
                boolean left = Game.isKeyPressed(2, 250) || Game.isKeyPressed(20, 250);
                boolean right = Game.isKeyPressed(5, 250) || Game.isKeyPressed(22, 250);
                boolean up = Game.isKeyPressed(1, 250) || Game.isKeyPressed(18, 250);
                boolean down = Game.isKeyPressed(6, 250) || Game.isKeyPressed(24, 250);
                boolean fire = Game.isKeyPressed(8, 250) || Game.isKeyPressed(21, 250);
                // moveCooldown counts down with the frame and stops at 0.
                if ((moveCooldown -= frameTime) < 0) {
                    moveCooldown = 0;
                }

                // Game.pollCheat maps 0 to the win mode 5 and 1 to the loss mode 6 in this game.
                if (currentMode > 2) {
                    int cheat = Game.pollCheat();
                    if (cheat == 0) {
                        firstDraw = true;
                        currentMode = 5;
                    } else if (cheat == 1) {
                        firstDraw = true;
                        currentMode = 6;
                    }
                }

                switch (currentMode) {
                    case 0:
                        canvas = Game.current;
                        ((GameCanvas) canvas).reset();
                        currentMode = 1;
                        break;
                    case 1:
                        Game.loadImage(18437, 2);
                        // States 3 and 7 load different images and sprites. State 7 also uses a
                        // two-cell goal, set below.
                        if (currentState == 3) {
                            Game.loadImage(18438, 3);
                            Game.loadSprite(18436, 4, 18433, false);
                        } else {
                            Game.loadImage(18435, 3);
                            Game.loadSprite(18434, 4, 18432, false);
                        }
                        Game.setState(3);
                        currentMode = 2;
                        break;
                    case 2: {
                        // 112 pixels is seven 16-pixel tiles. State 3 uses a goal span of 1 with
                        // cover tile 10, and state 7 a span of 2 with cover tile 11. With
                        // tileRange 1 there is a single cover tile.
                        background = TiledBackground.createBuffered(112, 112);
                        Image tiles;
                        if (currentState == 3) {
                            tiles = Resources.getImage(18444);
                            startType = 9;
                            goalSpan = 1;
                            tileBase = 10;
                            tileRange = 1;
                        } else {
                            tiles = Resources.getImage(18440);
                            startType = 9;
                            goalSpan = 2;
                            tileBase = 11;
                            tileRange = 1;
                        }

                        background.setTileSheet(7, 7, tiles, 16, 16);
                        // Blocks to place: 9 plus 4 per level.
                        placeCount = 9 + (level << 2);
                        int index = 0;

                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 7; col++) {
                                boardData[index++] = 0;
                                // Every cell starts empty in boardData and shows a cover tile.
                                background.setTile(col, row, tileBase + randomBelow(tileRange));
                            }
                        }

                        // The corner pairs are fixed: 7 and 8 sit in the corners, startType sits
                        // next to the start, and startType + goalSpan - 1 sits next to the end.
                        // That last value is 9 in state 3 and 10 in state 7.
                        boardData[0] = 7;
                        boardData[1] = (byte) startType;
                        boardData[48] = 8;
                        boardData[47] = (byte) (startType + goalSpan - 1);
                        int free = 0;

                        // list of free cells, packed as column << 4 | row
                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < 7; col++) {
                                // All 49 cells go into the list at boardData[49..97], each packed
                                // as column << 4 | row, so column 3 row 5 is 0x35.
                                boardData[49 + free++] = (byte) (col << 4 | row);
                            }
                        }

                        int placed = 0;
                        // Blocks go onto random cells, and each pick is removed by swapping the
                        // last list entry into its place. A block is kept only when floodFill
                        // returns true after it is placed, and is cleared otherwise. Cells holding
                        // the fixed pieces are skipped. The loop stops after placeCount blocks or
                        // when the list is empty, so fewer blocks may be placed.
                        while (placed < placeCount && free > 0) {
                            int pick = randomBelow(free);
                            int col = boardData[pick + 49] >>> 4;
                            int row = boardData[pick + 49] & 0xf;
                            int cell = row * 7 + col;
                            if (boardData[cell] == 0) {
                                boardData[cell] = (byte) startType;
                                if (floodFill()) {
                                    placed++;
                                } else {
                                    boardData[cell] = 0;
                                }
                            }

                            free--;
                            boardData[pick + 49] = boardData[free + 49];
                        }

                        // A final floodFill leaves its data in cellPositions. Positions are read
                        // as x << 8 | y, and the step count is read from cellPositions[49 +
                        // pathSize]. The walk below starts at the last entry and follows
                        // findNeighbor one step back at a time.
                        floodFill();
                        pathSize--;
                        pathLength = 0;
                        int step = cellPositions[49 + pathSize] - 1;
                        int current = cellPositions[pathSize];
                        int prevX = current >>> 8;
                        int prevY = current & 0xff;
                        int node = findNeighbor(current, step);
                        int curX = node >>> 8;
                        int curY = node & 0xff;

                        // lay the pipe piece matching each bend of the solution path
                        for (int n = pathSize; n >= 0 && node != 0; n--) {
                            step--;
                            int nextX = (node = findNeighbor(node, step)) >> 8 & 0xff;
                            int nextY = node & 0xff;
                            // The piece for each path cell depends on its previous and next
                            // neighbours. Same row gives 1 and same column gives 2. The bends are
                            // 3 (right and down), 4 (left and down), 5 (left and up) and 6 (right
                            // and up). With prev left of cur and next above it, the cell gets 5.
                            int cell = curY * 7 + curX;
                            if (prevY == nextY) {
                                boardData[cell] = 1;
                            } else if (prevX == nextX) {
                                boardData[cell] = 2;
                            } else if (nextY < curY) {
                                if (prevX < curX) {
                                    boardData[cell] = 5;
                                } else {
                                    boardData[cell] = 6;
                                }
                            } else if (nextY > curY) {
                                if (prevX < curX) {
                                    boardData[cell] = 4;
                                } else {
                                    boardData[cell] = 3;
                                }
                            } else if (prevY < curY) {
                                if (nextX < curX) {
                                    boardData[cell] = 5;
                                } else {
                                    boardData[cell] = 6;
                                }
                            } else if (prevY > curY) {
                                if (nextX < curX) {
                                    boardData[cell] = 4;
                                } else {
                                    boardData[cell] = 3;
                                }
                            }

                            // pathLength counts the pieces laid; it later scales the time budget
                            // and the bonus threshold.
                            pathLength++;
                            prevX = curX;
                            prevY = curY;
                            curX = nextX;
                            curY = nextY;
                        }

                        // The free list is rebuilt with plain cell indexes of the cells that are
                        // still empty.
                        int freeCount = 0;

                        for (int k = 0; k < 49; k++) {
                            if (boardData[k] == 0) {
                                boardData[49 + freeCount++] = (byte) k;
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
                            if ((piece = boardData[k]) >= 1 && piece <= 6) {
                                int pick = randomBelow(freeCount);
                                boardData[boardData[pick + 49]] = piece;
                                if (piece != 2 && piece != 1) {
                                    boardData[k] = (byte) (1 + randomBelow(2));
                                } else {
                                    boardData[k] = (byte) (3 + randomBelow(4));
                                }

                                freeCount--;
                                boardData[pick + 49] = boardData[freeCount + 49];
                            }
                        }

                        // Any cell still empty gets a random piece, so every cell holds something
                        // to uncover.
                        for (int k = 0; k < 49; k++) {
                            if (boardData[k] == 0) {
                                boardData[k] = (byte) (1 + randomBelow(6));
                            }
                        }

                        // Only the fixed end tiles are drawn. Every other cell keeps its cover
                        // tile until it is uncovered in play.
                        background.setTile(0, 0, boardData[0]);
                        background.setTile(6, 6, boardData[48]);
                        if (currentState == 7) {
                            background.setTile(5, 6, boardData[47]);
                        }

                        flowCount = 0;
                        flowLevel = 0;
                        flowTimer = 0;
                        flowSpeed = 2;
                        flowCol = 0;
                        flowRow = 0;
                        flowStep = 0;
                        flowProgress = 0;
                        // The flow starts at the top-left cell with direction 3 and speed 2; these
                        // values are set before initFlow is called.
                        flowDir = 3;
                        pipeMoves = 0;
                        initFlow();

                        for (int k = 0; k < 7; k++) {
                            boardData[k + 147] = 0;
                        }

                        hasBanner = false;
                        gameOver = false;
                        gameTime = 0;
                        // Budget and divisor scale with the path: 10 pieces at level 0 give 100000
                        // ms and 60000.
                        cursorIndex = pathLength * (10000 - level * 1000);
                        stepDivisor = cursorIndex - 4000 * pathLength;
                        stepsTaken = 0;
                        showCursor = false;
                        cursorRow = 0;
                        cursorCol = 0;
                        scrollY3 = 0;
                        scrollX2 = 0;
                        Game.current.playSound(1 + randomBelow(3));
                        firstDraw = true;
                        currentMode = 3;
                        break;
                    }
                    case 3:
                        showPrompt(21, 4);
                        break;
                    case 4:
                        triggerEvent(21, 49);
                        break;
                    case 5:
                        // The win score uses 800 + 100 * level over stepDivisor. The bonus needs
                        // pipeMoves no larger than pathLength + 1.
                        showStatus(cursorIndex * (800 + 100 * level) / stepDivisor + 1, pipeMoves <= pathLength + 1);
                        currentMode = 16;
                        break;
                    case 6:
                        showResult(0);
                        currentMode = 16;
                        break;
                    // Play mode, with the camera easing toward the cursor cell. Once the countdown
                    // reaches 0, advancePipe(false) runs every frame, and the round moves to mode
                    // 15 as soon as it returns false. Until then the player can still edit the
                    // board.
                    case 11:
                        cursorIndex -= frameTime;
                        targetX2 = (cursorCol << 4) + 1 << 14;
                        targetY = (cursorRow << 4) + 1 << 14;
                        scrollX2 += (targetX2 - scrollX2 >> 7) * (163 * Game.frameTime >> 7);
                        scrollY3 += (targetY - scrollY3 >> 7) * (163 * Game.frameTime >> 7);
                        if (cursorIndex <= 0) {
                            cursorIndex = 0;
                            if (!advancePipe(false)) {
                                currentMode = 15;
                                break;
                            }
                        }

                        // Cursor moves wrap around the 7x7 grid. Only one action is taken per
                        // frame, and fire is checked only when no direction is pressed.
                        if (left) {
                            cursorCol = (cursorCol + 7 - 1) % 7;
                        } else if (right) {
                            cursorCol = (cursorCol + 1) % 7;
                        } else if (up) {
                            cursorRow = (cursorRow + 7 - 1) % 7;
                        } else if (down) {
                            cursorRow = (cursorRow + 1) % 7;
                        } else if (fire && (boardData[147 + cursorRow] & 1 << cursorCol) == 0) {
                            // A cell still showing the cover tile is hidden. Firing on it swaps it
                            // with the selected piece when a selection is pending and the hidden
                            // piece lies outside the startType span; the selected cell is then
                            // covered again. Otherwise the fire press simply uncovers the cell.
                            int tile = background.getTile(cursorCol, cursorRow);
                            int cell = cursorRow * 7 + cursorCol;
                            byte piece = boardData[cell];
                            int selected = selRow * 7 + selCol;
                            if (tile >= tileBase && tile < tileBase + tileRange) {
                                if (showCursor && (piece < startType || piece >= startType + goalSpan)) {
                                    boardData[cell] = boardData[selected];
                                    boardData[selected] = piece;
                                    showCursor = false;
                                    background.setTile(selCol, selRow, tile);
                                    background.setTile(cursorCol, cursorRow, boardData[cell]);
                                } else {
                                    background.setTile(cursorCol, cursorRow, piece);
                                }
                            } else if (piece >= 1 && piece <= 6) {
                                if (showCursor) {
                                    boardData[cell] = boardData[selected];
                                    boardData[selected] = piece;
                                    background.setTile(selCol, selRow, boardData[selected]);
                                    background.setTile(cursorCol, cursorRow, boardData[cell]);
                                    showCursor = false;
                                } else {
                                    showCursor = true;
                                    selCol = cursorCol;
                                    selRow = cursorRow;
                                }
                            }

                            // After each fire press that passes the lock check, a complete path
                            // ends play early and lets the flow run in mode 15.
                            if (isPathComplete()) {
                                currentMode = 15;
                            }
                        }
                        break;
                    // The flow advances with advancePipe(true) until it returns false. The round
                    // is won only if the path is complete at that point.
                    case 15:
                        if (!advancePipe(true)) {
                            if (isPathComplete()) {
                                currentMode = 5;
                            } else {
                                currentMode = 6;
                            }

                            gameTime = 0;
                        }
                        break;
                    case 16:
                        // Holds the result for 2000 ms, then opens the menu with nextState 100.
                        if ((gameTime += frameTime) > 2000) {
                            currentMode = 21;
                            nextState = 100;
                        }
                        break;
                    case 21:
                        updateMenu(up, down, fire, 22);
                        break;
                    case 22:
                        if (isFadeDone()) {
                            currentMode = nextState;
                            firstDraw = true;
                        }
                        break;
                    case 49:
                        initCredits();
                        currentMode = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            currentMode = 11;
                        }
                        break;
                    case 51:
                        handleQuitMenu(fire, up, down);
                        break;
                    // Closing step. The chain limit reads levelCounts[3] for both state 3 and
                    // state 7.
                    case 100:
                        currentMode = 2;
                        if (!levelWon && bonusMode) {
                            if (++level >= 2 || level + 1 >= levelCounts[3]) {
                                levelWon = true;
                            }
                        } else if (inGameFlag) {
                            currentMode = 51;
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
                int elapsed = gameTime - stateStartTime;
                int next = -1;
                // Game.pollCheat maps 0 to the finish mode 5 and 1 to the crash mode 4 in this
                // game.
                if (currentMode > 2) {
                    int cheat = Game.pollCheat();
                    if (cheat == 0) {
                        firstDraw = true;
                        currentMode = 5;
                    } else if (cheat == 1) {
                        firstDraw = true;
                        currentMode = 4;
                    }
                }

                switch (currentMode) {
                    case 0:
                        // Unlike the other games, the canvas is also given layer 5 before the
                        // reset.
                        canvas = Game.current;
                        ((GameCanvas) canvas).setLayer(Game.layers[5]);
                        ((GameCanvas) canvas).reset();
                        next = 1;
                        break;
                    case 1:
                        Game.loadSprite(14339, 2, 14337, false);
                        Game.loadSprite(14338, 3, 14336, false);
                        Game.setState(3);
                        next = 2;
                        break;
                    case 2: {
                        ((GameCanvas) canvas).setSprite(3, 14336, 0);
                        ((GameCanvas) canvas).setSprite(0, 14337, 0);
                        ((GameCanvas) canvas).setSprite(1, 14337, 1);
                        ((GameCanvas) canvas).setSprite(2, 14337, 2);
                        hasSecondLayer = false;
                        speed = speedByLevel[level];
                        // A negative animCount reshuffles courseOrder in groups of three and
                        // restarts at entry 0. The chosen course number also selects the resource
                        // to open.
                        if (animCount < 0) {
                            shuffleIndices(courseOrder, 3);
                            animCount = 0;
                        }

                        Resources.open(sheetIds[courseOrder[level * 3 + animCount]]);
                        courseIndex = courseOrder[level * 3 + animCount];
                        GameCanvas.readByte();
                        mapCols = GameCanvas.readByte() & 0xff;
                        mapRows = GameCanvas.readByte() & 0xff;
                        background = TiledBackground.createBuffered(145, 140);
                        Image tiles = Resources.getImage(14342);
                        background.setTileSheet(mapCols, mapRows, tiles, 16, 16);
                        // Each tile byte names a sheet cell, with the sheet row in the high nibble
                        // and the column in the low nibble. With 8 tiles per sheet row, byte 0x23
                        // becomes 2 * 8 + 3 + 1 = 20.
                        int tilesPerRow = tiles.getWidth() / 16;

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                int tile = GameCanvas.readByte() & 0xff;
                                background.setTile(col, row, (tile >> 4) * tilesPerRow + (tile & 0xf) + 1);
                            }
                        }

                        // The route follows the tiles: the point count goes to boardData[0], then
                        // x and y bytes for each point from boardData[2]. They are read back as
                        // unsigned.
                        int pointCount = GameCanvas.readByte() & 0xff;
                        boardData[0] = (byte) pointCount;
                        int index = 2;

                        for (int n = 0; n < pointCount; n++) {
                            boardData[index++] = GameCanvas.readByte();
                            boardData[index++] = GameCanvas.readByte();
                        }

                        // Route following starts on segment 1 with no hazards counted. velX and
                        // velY are taken from steerX and steerY right after computeSegment runs.
                        // The camera starts on the first point, in 14-bit fixed point.
                        cellPositions[0] = 1;
                        hazardCount = 0;
                        pathIndex = 1;
                        distTravelled = 0;
                        computeSegment();
                        velX = steerX;
                        velY = steerY;
                        camX = (boardData[2] & 0xff) << 14;
                        camY = (boardData[3] & 0xff) << 14;
                        scrollX3 = camX;
                        scrollY4 = camY;
                        lean = 0;
                        lastTurn = -1;
                        firstDraw = true;
                        Game.current.playSound(4);
                        next = 20;
                        break;
                    }
                    case 3: {
                        int decreaseKey = 0;
                        int decreaseAltKey = 0;
                        int increaseKey = 0;
                        int increaseAltKey = 0;
                        // steering keys depend on the current heading
                        switch (turnDir) {
                            // Each heading gets its own pair of key codes for each steering side,
                            // and a pipeLen value of 0, 1, 7 or 4.
                            case 0:
                                pipeLen = 0;
                                decreaseKey = 6;
                                decreaseAltKey = 24;
                                increaseKey = 1;
                                increaseAltKey = 18;
                                break;
                            case 1:
                                pipeLen = 1;
                                decreaseKey = 1;
                                decreaseAltKey = 18;
                                increaseKey = 6;
                                increaseAltKey = 24;
                                break;
                            case 2:
                                pipeLen = 7;
                                decreaseKey = 2;
                                decreaseAltKey = 20;
                                increaseKey = 5;
                                increaseAltKey = 22;
                                break;
                            case 3:
                                pipeLen = 4;
                                decreaseKey = 5;
                                decreaseAltKey = 22;
                                increaseKey = 2;
                                increaseAltKey = 20;
                                break;
                            default:
                                break;
                        }

                        // Lean moves by one per press. A decrease that leaves lean at or below
                        // zero clears lastRowCount, and so does an increase that leaves it at or
                        // above zero.
                        if ((Game.isKeyPressed(decreaseKey, 250) || Game.isKeyPressed(decreaseAltKey, 250)) && --lean <= 0) {
                            lastRowCount = 0;
                        }

                        if ((Game.isKeyPressed(increaseKey, 250) || Game.isKeyPressed(increaseAltKey, 250)) && ++lean >= 0) {
                            lastRowCount = 0;
                        }

                        // updateCamera returning -1 sends the run to the result mode 4, and 1 to
                        // the finish mode 5. Any other value keeps playing.
                        switch (updateCamera(Game.frameTime)) {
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
                    // The result is shown with scoreDelta. Mode 7 then waits timeLimit (2000 ms)
                    // before the menu in endState 8, and the fade leads to nextState 6.
                    case 4:
                        lastRowCount = 0;
                        hasSecondLayer = true;
                        next = 7;
                        nextState = 6;
                        endState = 8;
                        timeLimit = 2000;
                        showResult(scoreDelta);
                        break;
                    case 5: {
                        updateCamera(Game.frameTime);
                        lastRowCount = 0;
                        // After a finish the camera keeps moving for 500 ms, then the score is
                        // shown. The bonus needs scoreDelta above 80 percent of 30 per hazard: 5
                        // hazards and a scoreDelta of 130 give 13000 / 150 = 86. With no hazards,
                        // scoreDelta is set to 1 and the bonus flag is false.
                        if (elapsed > 500) {
                            next = 8;
                            nextState = 6;
                            int percent = 0;
                            if (hazardCount > 0) {
                                percent = scoreDelta * 100 / (hazardCount * 3 * 10);
                            } else {
                                scoreDelta = 1;
                            }

                            showStatus(scoreDelta, percent > 80);
                        }
                        break;
                    }
                    case 6:
                        currentMode = 2;
                        if (!levelWon && bonusMode) {
                            if (++level >= 2 || level + 1 >= levelCounts[currentState]) {
                                levelWon = true;
                            }
                        } else if (inGameFlag) {
                            currentMode = 51;
                            showHeader();
                        } else {
                            leaveLevel();
                        }
                        break;
                    case 7:
                        if (elapsed > timeLimit) {
                            next = endState;
                        }
                        break;
                    case 8:
                        // Menu input is read inline. updateMenu takes up, down, fire and the fade
                        // mode, while handleQuitMenu takes fire, up and down in that order.
                        updateMenu(Game.isKeyPressed(1, 250) || Game.isKeyPressed(18, 250),
                                Game.isKeyPressed(6, 250) || Game.isKeyPressed(24, 250),
                                Game.isKeyPressed(8, 250) || Game.isKeyPressed(21, 250), 9);
                        break;
                    case 9:
                        if (isFadeDone()) {
                            currentMode = nextState;
                            firstDraw = true;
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
                        currentMode = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            currentMode = 3;
                        }
                        break;
                    case 51:
                        handleQuitMenu(Game.isKeyPressed(8, 250) || Game.isKeyPressed(21, 250),
                                Game.isKeyPressed(1, 250) || Game.isKeyPressed(18, 250),
                                Game.isKeyPressed(6, 250) || Game.isKeyPressed(24, 250));
                        break;
                    default:
                        break;
                }

                if (next != -1) {
                    currentMode = next;
                    stateStartTime = gameTime;
                }

                gameTime += Game.frameTime;
                break;
            }
            // Picture grid layout. In boardData[0, size), values above 15 are picture cells, the
            // low four bits choose the final picture tile, and bit 5 marks an uncovered cell. The
            // clue runs follow from dataOffset.
            case 5: {
                boolean left = Game.isKeyPressed(2, 250) || Game.isKeyPressed(20, 250);
                boolean right = Game.isKeyPressed(5, 250) || Game.isKeyPressed(22, 250);
                boolean up = Game.isKeyPressed(1, 250) || Game.isKeyPressed(18, 250);
                boolean down = Game.isKeyPressed(6, 250) || Game.isKeyPressed(24, 250);
                boolean fire = Game.isKeyPressed(8, 250) || Game.isKeyPressed(21, 250);
                // Game.pollCheat maps 0 to the solved reveal in mode 6 and 1 to the loss in mode
                // 14.
                if (currentMode > 2) {
                    int cheat = Game.pollCheat();
                    if (cheat == 0) {
                        firstDraw = true;
                        currentMode = 6;
                    } else if (cheat == 1) {
                        firstDraw = true;
                        currentMode = 14;
                    }
                }

                switch (currentMode) {
                    case 0:
                        // This game takes the canvas without resetting it.
                        canvas = Game.current;
                        currentMode = 1;
                        break;
                    case 1:
                        Game.loadImage(16385, 2);
                        Game.loadSprite(16386, 4, 16384, false);
                        Game.setState(3);
                        currentMode = 2;
                        break;
                    case 2: {
                        firstDraw = true;
                        ((GameCanvas) canvas).setSprite(4, 16384, 0);
                        ((GameCanvas) canvas).setSprite(5, 16384, 1);
                        ((GameCanvas) canvas).setSprite(6, 16384, 2);
                        ((GameCanvas) canvas).setSprite(7, 16384, 3);
                        // Bonus mode picks a variant from a shuffled group of three per level,
                        // walking down the group through puzzlePick. Normal play always uses the
                        // first variant of the level, level * 3.
                        if (bonusMode) {
                            if (puzzlePick < 0) {
                                puzzlePick = 2;
                                shuffleIndices(bannerOrder, 3);
                            }

                            variant = bannerOrder[level * 3 + puzzlePick];
                        } else {
                            variant = level * 3;
                        }

                        Resources.open(20480 + variant);
                        GameCanvas.readByte();
                        mapCols = GameCanvas.readByte() & 0xff;
                        mapRows = GameCanvas.readByte() & 0xff;
                        // After the header byte and the sizes come cols * rows cell bytes, read
                        // into boardData[0, size).
                        int size = mapCols * mapRows;

                        for (int n = 0; n < size; n++) {
                            boardData[n] = (byte) GameCanvas.readByte();
                        }

                        dataOffset = size;
                        int index = size;
                        pieceCount = 0;
                        // Clue space is at least 4 wide and 4 high, and grows to the longest run
                        // list.
                        columnClueHeight = 4;
                        rowClueWidth = 4;

                        // clue runs of each column, counted from the bottom
                        for (int col = 0; col < mapCols; col++) {
                            boolean inRun = false;
                            int runLength = 0;
                            // Each clue list is a count byte followed by its run lengths, read
                            // from the bottom of the column. A column that reads filled, filled,
                            // empty, filled from the bottom gives count 2 and runs 2, 1. An empty
                            // column still gets count 1 with a run of 0, so every list has at
                            // least one entry.
                            boardData[index] = 0;
                            int out = index + 1;
                            // cellPositions[col] counts the picture cells of the column, and
                            // pieceCount sums them over the whole grid.
                            cellPositions[col] = 0;

                            for (int row = mapRows - 1; row >= 0; row--) {
                                if (boardData[col + row * mapCols] > 15) {
                                    pieceCount++;
                                    cellPositions[col]++;
                                    if (inRun) {
                                        runLength++;
                                    } else {
                                        boardData[index]++;
                                        inRun = true;
                                        runLength = 1;
                                    }
                                } else if (inRun) {
                                    boardData[out++] = (byte) runLength;
                                    inRun = false;
                                    runLength = 0;
                                }
                            }

                            if (boardData[index] == 0 || inRun) {
                                if (boardData[index] == 0) {
                                    boardData[index]++;
                                }

                                boardData[out++] = (byte) runLength;
                            }

                            if (boardData[index] > columnClueHeight) {
                                columnClueHeight = boardData[index];
                            }

                            index = out;
                        }

                        // clue runs of each row, counted from the right
                        for (int row = 0; row < mapRows; row++) {
                            boolean inRun = false;
                            int runLength = 0;
                            boardData[index] = 0;
                            int out = index + 1;
                            // Row lists follow the column lists in the same format, read from the
                            // right end. cellPositions[mapCols + row] counts each row's picture
                            // cells, but rows add nothing to pieceCount.
                            cellPositions[row + mapCols] = 0;

                            for (int col = mapCols - 1; col >= 0; col--) {
                                if (boardData[col + row * mapCols] > 15) {
                                    cellPositions[row + mapCols]++;
                                    if (inRun) {
                                        runLength++;
                                    } else {
                                        boardData[index]++;
                                        inRun = true;
                                        runLength = 1;
                                    }
                                } else if (inRun) {
                                    boardData[out++] = (byte) runLength;
                                    inRun = false;
                                    runLength = 0;
                                }
                            }

                            if (boardData[index] == 0 || inRun) {
                                if (boardData[index] == 0) {
                                    boardData[index]++;
                                }

                                boardData[out++] = (byte) runLength;
                            }

                            if (boardData[index] > rowClueWidth) {
                                rowClueWidth = boardData[index];
                            }

                            index = out;
                        }

                        // Cells are 10 by 8 pixels, and every cell starts as covered tile 17.
                        background = TiledBackground.createBuffered(mapCols * 10, mapRows << 3);
                        Image tiles = Resources.getImage(16387);
                        background.setTileSheet(mapCols, mapRows, tiles, 10, 8);

                        // From mapCols + mapRows onward, cellPositions counts the picture cells
                        // found so far in each column and then each row. All counts start at 0.
                        for (int n = 0; n < mapCols + mapRows; n++) {
                            cellPositions[mapCols + mapRows + n] = 0;
                        }

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                background.setTile(col, row, 17);
                            }
                        }

                        // Budget and divisor are equal, so finishing at full time scores about
                        // 1000.
                        stepDivisor = timeBudgets[variant];
                        cursorIndex = timeBudgets[variant];
                        hits = 0;
                        solved = 0;
                        // The pick starts at the centre. The overlay starts offset by the clue
                        // widths and eases toward the picked cell.
                        pickX = mapCols >> 1;
                        pickY = mapRows >> 1;
                        overlayX = (pickX + rowClueWidth) * 10 << 14;
                        overlayY = pickY + columnClueHeight << 3 << 14;
                        idleSteps = 0;
                        Game.current.playSound(1 + randomBelow(3));
                        currentMode = 3;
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
                            pickY = (pickY + mapRows - 1) % mapRows;
                        } else if (down) {
                            pickY = (pickY + 1) % mapRows;
                        }

                        if (left) {
                            pickX = (pickX + mapCols - 1) % mapCols;
                        } else if (right) {
                            pickX = (pickX + 1) % mapCols;
                        }

                        // idleSteps rises on every fire press and is reset only by a correct pick,
                        // so it counts the presses since the last picture cell was found.
                        if (fire) {
                            byte cell = boardData[pickX + pickY * mapCols];
                            idleSteps++;
                            // bit 5 marks an uncovered cell
                            if (cell >> 5 == 0) {
                                hits++;
                                if (cell > 15) {
                                    idleSteps = 0;
                                    solved++;
                                    // When every picture cell of the column has been found, the
                                    // whole column is uncovered: picture cells show tile 18 and
                                    // the others tile 19. The row is handled the same way next.
                                    if (++cellPositions[mapCols + mapRows + pickX] >= cellPositions[pickX]) {
                                        int col = pickX;

                                        for (int row = 0; row < mapRows; row++) {
                                            if ((boardData[col + row * mapCols] & 0x1f) > 15) {
                                                background.setTile(col, row, 18);
                                            } else {
                                                background.setTile(col, row, 19);
                                            }

                                            boardData[col + row * mapCols] |= 0x20;
                                        }
                                    }

                                    if (++cellPositions[mapCols + mapRows + mapCols + pickY] >= cellPositions[mapCols + pickY]) {
                                        int row = pickY;

                                        for (int col = 0; col < mapCols; col++) {
                                            if ((boardData[col + row * mapCols] & 0x1f) > 15) {
                                                background.setTile(col, row, 18);
                                            } else {
                                                background.setTile(col, row, 19);
                                            }

                                            boardData[col + row * mapCols] |= 0x20;
                                        }
                                    }

                                    background.setTile(pickX, pickY, 18);
                                    // A correct pick caps the remaining time at stepDivisor.
                                    if (cursorIndex > stepDivisor) {
                                        cursorIndex = stepDivisor;
                                    }
                                } else {
                                    background.setTile(pickX, pickY, 19);
                                    // A wrong pick shows tile 19 and costs (5000 + 2000 * level)
                                    // ms times idleSteps. At level 0 a first miss costs 5000 ms
                                    // and a second miss in a row costs 10000 ms.
                                    cursorIndex -= (5000 + 2000 * level) * idleSteps;
                                }

                                // The cell is marked uncovered either way, so a later press on it
                                // fails the covered check and scores nothing.
                                boardData[pickX + pickY * mapCols] |= 0x20;
                            }
                        }

                        overlayX += ((pickX * 10 + 1 << 14) - overlayX >> 7) * (163 * Game.frameTime >> 7);
                        overlayY += (((pickY << 3) + 1 << 14) - overlayY >> 7) * (163 * Game.frameTime >> 7);
                        cursorIndex -= Game.frameTime;
                        // Finding all picture cells wins. Otherwise a countdown at 0 loses through
                        // mode 14.
                        if (solved >= pieceCount) {
                            currentMode = 6;
                        } else if (cursorIndex <= 0) {
                            cursorIndex = 0;
                            currentMode = 14;
                        }
                        break;
                    // Lists every cell as a column, row pair in cellPositions for the random
                    // reveal.
                    case 6: {
                        gameTime = 0;
                        remaining = mapRows * mapCols;
                        int index = 0;

                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                cellPositions[index] = col;
                                cellPositions[index + 1] = row;
                                index += 2;
                            }
                        }

                        Game.current.playSound(5);
                        currentMode = 7;
                        break;
                    }
                    case 7:
                        // reveal the picture a few random cells at a time
                        if ((gameTime += Game.frameTime) > 25) {
                            // Each tick of more than 25 ms uncovers up to five cells. Each cell is
                            // drawn at random and removed by moving the last pair into its slot.
                            // The picture tile is 1 plus the low four bits of the cell, and an
                            // empty list moves on to mode 8.
                            for (int n = 0; n < 5; n++) {
                                if (remaining <= 0) {
                                    gameTime = 0;
                                    currentMode = 8;
                                } else {
                                    int pick = randomBelow(remaining) << 1;
                                    int col = cellPositions[pick];
                                    int row = cellPositions[pick + 1];
                                    remaining--;
                                    cellPositions[pick] = cellPositions[remaining << 1];
                                    cellPositions[pick + 1] = cellPositions[(remaining << 1) + 1];
                                    gameTime = 0;
                                    background.setTile(col, row, 1 + (boardData[row * mapCols + col] & 0xf));
                                }
                            }
                        }
                        break;
                    case 8:
                        // After 2000 ms both outcomes continue to mode 12.
                        if ((gameTime += Game.frameTime) >= 2000) {
                            if (solved >= pieceCount) {
                                currentMode = 12;
                            } else {
                                currentMode = 12;
                            }
                        }
                        break;
                    case 10:
                        updateMenu(up, down, fire, 11);
                        break;
                    case 11:
                        if (isFadeDone()) {
                            currentMode = nextState;
                            firstDraw = true;
                        }
                        break;
                    case 12:
                        // Shows message 126 + variant. The menu and fade then lead to mode 13 for
                        // the score.
                        showMessage(126 + variant);
                        nextState = 13;
                        currentMode = 10;
                        break;
                    case 13:
                        // Score is cursorIndex * 1000 / stepDivisor + 1. The bonus needs hits no
                        // greater than solved, which holds only if no covered cell was picked
                        // wrongly.
                        showStatus(cursorIndex * 1000 / stepDivisor + 1, hits <= solved);
                        gameTime = 0;
                        nextState = 100;
                        currentMode = 10;
                        break;
                    case 14:
                        showResult(0);
                        gameTime = 0;
                        nextState = 100;
                        currentMode = 10;
                        break;
                    case 49:
                        initCredits();
                        currentMode = 50;
                        break;
                    case 50:
                        if (isCreditsDone()) {
                            currentMode = 5;
                        }
                        break;
                    case 51:
                        // This game runs its own quit menu, confirmed by fire or key code 27. Item
                        // 1 restarts the screen through enterScreen, and any other item leaves
                        // through leaveLevel.
                        moveMenuCursor(up, down, false);
                        if (!fire && !((GameCanvas) Game.current).isKeyTyped((byte) 27)) {
                            break;
                        }

                        if (getSelectedItemId() == 1) {
                            enterScreen(currentState, 0, true, false);
                        } else {
                            leaveLevel();
                        }
                        break;
                    // Closing step, the same as in the rotation game. Bonus play covers levels 0
                    // to 2, and otherwise wasGameOver moves puzzlePick to the next shuffled
                    // variant before the quit menu or leaveLevel.
                    case 100:
                        currentMode = 2;
                        if (bonusMode && !levelWon) {
                            if (level >= 1) {
                                levelWon = true;
                            }

                            level++;
                        } else {
                            if (wasGameOver) {
                                puzzlePick--;
                            }

                            if (inGameFlag) {
                                showHeader();
                                currentMode = 51;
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
}
