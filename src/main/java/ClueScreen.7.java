/*
 * Keeps all state of a 7x7 pipe-routing puzzle, a path-following camera run and their save records
 * in static fields that every method shares. Saving fills recordBuffer through writeInt, writeByte
 * and writeBoolean while readIndex advances. readSaveState reads slot 0 back in exactly the order
 * saveGame writes it. On the grid, floodFill and markReachable search from cell (0, 0) toward a
 * type 8 cell, isPathComplete walks the laid pipes with nextDirection, and advancePipe moves the
 * flow one cell each time its timer reaches 1200. updateCamera steers along waypoint segments set
 * up by computeSegment, using fixedSqrt and integerSqrt on values with 14 fractional bits.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class ClueScreen {

    private static boolean initialized = false;

    private static int cursorPos;

    private static int frameCounter;

    private static final int layoutTop;

    /**
     * Screen height less a 45 and a 35 pixel margin.
     */
    private static final int listHeight = GameEngine.screenHeight - 45 - 35;

    /**
     * 600/1024 of the screen height, rounded down: a height of 208 gives 124800 >> 10 = 121.
     */
    private static final int scaledHeight = GameEngine.screenHeight * 600 >> 10;

    /**
     * placeStartPieces hands only the first four entries, 6, 1, 2 and 3, to enterScreen.
     */
    private static final int[] buttonOrder = { 6, 1, 2, 3, 4, 5 };

    private static final int[] directionOrder = { 1, 5, 3, 4, 0, 2, 1 };

    private static boolean confirmPending = false;

    private static boolean needsCommit = false;

    private static final int[] pipeLengths = { 2, 2, 1, 2, 2, 1, 1, 2 };

    private static final int[] tileIds = { 118, 117, 116, 115, 114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 104,
            103, 102, 101, 100, 99, 98, 97, 96, 95, 94, 93, 92, 91, 90, 89, 88, 87, 86, 85, 84 };

    private static final int[] flowIds = { 127, 128, 129, 130, 131, 132, 133, 134, 134 };

    private static int selectedIndex3 = -1;

    /**
     * Added to the stored "score" value to form frameCount, and written into the progress record.
     */
    private static int scoreDelta = 0;

    /**
     * Total written to slot 0 by saveGame; saveProgress rebuilds it, and a negative value read
     * back is raised to zero.
     */
    private static int frameCount = 0;

    private static StringBuffer footerBuffer = new StringBuffer();

    private static StringBuffer hintBuffer2;

    private static int baseScore;

    static boolean demoMode;

    private static int entryCount;

    private static int lastScore;

    private static int flashTimer;

    private static boolean[] cellLocked;

    /**
     * When set, saveProgress returns true without writing anything.
     */
    private static boolean saveSkipped;

    private static boolean[] cellConnected;

    private static int selectedIndex;

    private static int bestTime;

    /**
     * Gates every write and the reading of slot 0; when false, saves return false and loads change
     * nothing.
     */
    private static boolean canPersist;

    /**
     * Six entries, each saved together with the same index of cellRotations, cellFixed and
     * cellConnected.
     */
    private static final int[] bestScores;

    private static int levelIndex;

    private static CharGlyph[] loadedSprites;

    private static short inputState;

    private static short[] tileCodes;

    private static int elapsedTime;

    /**
     * Index 0 sizes the slot 0 record in saveGame, index 1 the progress record in saveProgress.
     */
    private static final int[] bufferSizes;

    /**
     * Exists only during one save or load; every serializer reads or writes at readIndex and
     * advances it, so write and read orders must match byte for byte.
     */
    private static byte[] recordBuffer;

    private static int readIndex;

    private static boolean allowUndo;

    private static StringBuffer messageBuffer;

    private static final boolean[] cellFixed;

    private static final byte[] cellRotations;

    private static boolean bonusAwarded1;

    private static boolean bonusAwarded2;

    private static int gameTime;

    /**
     * When 3, updatePipeLamps starts the lamp animations with the alternative id.
     */
    private static int currentState;

    private static int bonusPoints;

    private static GameEngine canvas;

    private static TileLayer background;

    private static final Random random;

    private static int mapCols;

    private static int mapRows;

    /**
     * Shared storage: cells 0 to 48 hold the grid at y * 7 + x, bytes from 147 hold one visited
     * bit per column for each row, advancePipe logs piece states from 49, and computeSegment reads
     * waypoint coordinate pairs from the start, with byte 0 also read as the waypoint count.
     */
    private static final byte[] cellData2;

    /**
     * Shared storage: floodFill keeps packed cell keys from 0 and their distances from 49,
     * advancePipe logs position pairs, and updateCamera logs timed events.
     */
    private static final int[] cellPositions;

    private static int stepsTaken;

    /**
     * Number of cells queued by floodFill; findNeighbor searches only that many.
     */
    private static int pathSize;

    private static int pathLength;

    /**
     * isPathComplete stops on a cell equal to startType or to startType + goalSpan - 1.
     */
    private static int startType;

    private static int goalSpan;

    private static int cursorCol;

    private static int cursorRow;

    /**
     * Direction code: 0 moves left (x - 1), 1 right, 2 up (y - 1), 3 down; nextDirection and
     * turnDir use the same codes.
     */
    private static int heading;

    private static int stepTimer;

    private static int placedCount;

    /**
     * Piece state set in advancePipe: 0 for a bend, 1 for a straight, 2 after a type 7 cell, 3
     * after a type 8 cell, which ends the flow.
     */
    private static int bannerX;

    private static int bannerFrame;

    /**
     * Pixel column of the current piece, 16 per cell plus any per-type offset; bannerAnchor holds
     * the matching pixel row.
     */
    private static int bannerY;

    private static int bannerAnchor;

    private static boolean hasBanner;

    private static boolean gameOver;

    private static int pathIndex;

    private static int turnDir;

    private static int steerX;

    private static int steerY;

    private static int velX;

    private static int velY;

    private static int segmentLen;

    /**
     * Distance covered along the current segment in the units of segmentLen; the surplus carries
     * into the next segment.
     */
    private static int distTravelled;

    private static int scrollX3;

    private static int scrollY4;

    /**
     * Camera position with 14 fractional bits, so camX >> 14 is a tile column.
     */
    private static int camX;

    private static int camY;

    private static int speed;

    /**
     * Sideways offset from the path, kept between -3 and 3; it also sets how many points an edge
     * event earns.
     */
    private static int lean;

    /**
     * Edge side seen in the previous frame: 0 left set, 1 right set, -1 neither.
     */
    private static int lastTurn;

    private static int hazardCount;

    /**
     * 0 for none; 1 or 2 records which side lean was on when the camera drifted more than one tile
     * from the path.
     */
    private static int hintMode;

    private static String pendingLabel;

    private static int scoreRank;

    /**
     * Always set to currentLane * 245760 together with currentLane in clampLane.
     */
    private static int laneOffset;

    private static int currentLane;

    /**
     * Six ints per item; saveProgress stores only offsets 2 and 1 of each.
     */
    private static int[] itemSlots;

    private static int itemCount;

    private static boolean pendingUpdate;

    private static int roundNumber;

    private static int stageNumber;

    /**
     * Writes stage, round, two values per item, scoreDelta, levelIndex and elapsedTime big-endian
     * into a record sized by bufferSizes[1], which must hold 4 * (5 + 2 * itemCount) bytes: 28
     * with one item. The record goes to slot + 2, then frameCount is rebuilt and saveGame rewrites
     * slot 0; the result is that of the progress write only.
     */
    private static boolean saveProgress(int slot) {
        // Pending changes are applied first so the record includes them.
        if (pendingUpdate) {
            applyUpdate(0);
        }
        if (saveSkipped) {
            return true;
        }
        if (canPersist) {
            recordBuffer = new byte[bufferSizes[1]];
            readIndex = 0;
            writeInt(stageNumber);
            writeInt(roundNumber);
            // Items are stored six ints apart; only two of them are saved
            int i = 0;
            int offset = 0;
            while (i < itemCount) {
                writeInt(itemSlots[offset + 2]);
                writeInt(itemSlots[offset + 1]);
                i++;
                offset += 6;
            }
            writeInt(scoreDelta);
            writeInt(levelIndex);
            writeInt(elapsedTime);
            boolean saved = ((GameCanvas) GameEngine.instance).saveSlot(slot + 2, recordBuffer);
            // Rebuilt before saveGame so slot 0 carries the new total; the path without
            // persistence below updates it the same way.
            frameCount = loadInt("score", 2) + scoreDelta;
            saveGame();
            // Buffer dropped and cursor reset so the next serializer starts at byte 0.
            recordBuffer = null;
            readIndex = 0;
            return saved;
        }
        frameCount = loadInt("score", 2) + scoreDelta;
        return false;
    }

    /**
     * Each of the four enterScreen calls saves slot 0, so slot 0 is written four times.
     */
    private static void placeStartPieces() {
        for (int i = 0; i < 4; i++) {
            int direction = buttonOrder[i];
            enterScreen(direction, 3, false);
        }
    }

    /**
     * difficulty and requirePixel are not read; the entry is unlocked and slot 0 saved at once.
     */
    private static void enterScreen(int direction, int difficulty, boolean requirePixel) {
        allowUndo = true;
        markUnlocked(direction);
        saveGame();
    }

    /**
     * Each entry takes an int, a byte and two booleans, 7 bytes; six entries give 42, then three
     * booleans and two ints make 53, so bufferSizes[0] must be at least 53. Returns the result of
     * the slot write.
     */
    private static boolean saveGame() {
        if (canPersist) {
            recordBuffer = new byte[bufferSizes[0]];
            readIndex = 0;

            for (int i = 0; i < 6; i++) {
                writeInt(bestScores[i]);
                writeByte(cellRotations[i]);
                writeBoolean(cellFixed[i]);
                writeBoolean(cellConnected[i]);
            }

            writeBoolean(allowUndo);
            writeBoolean(bonusAwarded1);
            writeBoolean(bonusAwarded2);
            writeInt(frameCount);
            writeInt(bestTime);

            boolean saved = ((GameCanvas) GameEngine.instance).saveSlot(0, recordBuffer);
            recordBuffer = null;
            readIndex = 0;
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
        readIndex = 0;
        recordBuffer = GameCanvas.loadSlot(0);
        if (recordBuffer != null) {
            if (canPersist) {
                for (int i = 0; i < 6; i++) {
                    bestScores[i] = readInt();
                    cellRotations[i] = readByte();
                    cellFixed[i] = readBoolean();
                    cellConnected[i] = readBoolean();
                }

                allowUndo = readBoolean();
                bonusAwarded1 = readBoolean();
                bonusAwarded2 = readBoolean();
                frameCount = readInt();
                if (frameCount < 0) {
                    frameCount = 0;
                }

                bestTime = readInt();
            }
        }

        recordBuffer = null;
    }

    /**
     * Big-endian: 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void writeInt(int value) {
        recordBuffer[readIndex++] = (byte) (value >> 24);
        recordBuffer[readIndex++] = (byte) (value >> 16);
        recordBuffer[readIndex++] = (byte) (value >> 8);
        recordBuffer[readIndex++] = (byte) value;
    }

    private static int readInt() {
        // Only the top byte keeps its sign; the others are masked with 255 so a byte such as -2
        // adds 254. Bytes FF FF FF FE give -2.
        int value = (recordBuffer[readIndex] << 24) + ((recordBuffer[readIndex + 1] & 255) << 16)
                + ((recordBuffer[readIndex + 2] & 255) << 8) + (recordBuffer[readIndex + 3] & 255);
        readIndex += 4;
        return value;
    }

    private static void writeByte(int value) {
        recordBuffer[readIndex++] = (byte) value;
    }

    private static byte readByte() {
        return recordBuffer[readIndex++];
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
        g.setClip(0, 0, 176, GameEngine.screenHeight);
    }

    private static void drawFrame(Graphics graphics) {
        // Painting is skipped entirely on frames GameEngine reports as skipped.
        if (GameEngine.frameSkipped()) {
            return;
        }

        GameEngine.paintFrame(graphics);
    }

    /**
     * Queues an in-bounds cell of type 0 or 8 at the given distance unless its key, x << 8 | y, is
     * already queued. Returns true only when a type 8 cell is newly queued. With distinct keys the
     * queue never exceeds 49 entries, so keys stay below index 49 where distances start.
     */
    private static boolean markReachable(int x, int y, byte distance) {
        if (x >= 0 && x < 7 && y >= 0 && y < 7) {
            byte cell;
            if ((cell = cellData2[y * 7 + x]) == 0 || cell == 8) {
                int key = x << 8 | y;
                for (int j = pathSize - 1; j >= 0; --j) {
                    if (cellPositions[j] == key) {
                        if (cellPositions[49 + pathSize] > distance) {
                            cellPositions[49 + pathSize] = distance;
                        }
                        return false;
                    }
                }

                cellPositions[pathSize] = key;
                cellPositions[49 + pathSize] = distance;
                ++pathSize;
            }

            return cell == 8;
        }

        return false;
    }

    /**
     * Breadth-first search from (0, 0) at distance 1: the loop bound pathSize grows as
     * markReachable appends, so the array is both queue and visited list. Neighbours are tried
     * left, up, right, down and the search stops at the first type 8 cell; the start cell is
     * seeded whatever its type.
     */
    private static boolean floodFill() {
        pathSize = 1;
        cellPositions[0] = 0;
        cellPositions[49] = 1;

        for (int i = 0; i < pathSize; i++) {
            int x = cellPositions[i] >>> 8;
            int y = cellPositions[i] & 0xFF;
            byte distance = (byte) (cellPositions[i + 49] + 1);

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

        for (int i = pathSize - 1; i >= 0; --i) {
            if (cellPositions[i + 49] == value && (cellPositions[i] == (row + 1 << 8 | col) && row + 1 < 7
                    || cellPositions[i] == (row - 1 << 8 | col) && row > 0
                    || cellPositions[i] == (row << 8 | col + 1) && col + 1 < 7
                    || cellPositions[i] == (row << 8 | col - 1) && col > 0)) {
                return cellPositions[i];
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
        // Channels 0 to 3 all restart, with one id when currentState is 3 and another otherwise.
        if (currentState == 3) {
            ((GameCanvas) canvas).startAnim(0, 18433, 0);
            ((GameCanvas) canvas).startAnim(2, 18433, 2);
            ((GameCanvas) canvas).startAnim(3, 18433, 3);
            ((GameCanvas) canvas).startAnim(1, 18433, 1);
        } else {
            ((GameCanvas) canvas).startAnim(0, 18432, 0);
            ((GameCanvas) canvas).startAnim(2, 18432, 2);
            ((GameCanvas) canvas).startAnim(3, 18432, 3);
            ((GameCanvas) canvas).startAnim(1, 18432, 1);
        }
    }

    /**
     * Called each frame while the flow runs; fast multiplies the frame time by 8. When stepTimer
     * reaches 1200 it is reset to zero, dropping the surplus, and the flow moves one cell along
     * heading. Returns true while flowing and false once gameOver is set: after a type 8 piece, on
     * leaving the grid, or on a cell with no opening for the heading.
     */
    private static boolean advancePipe(boolean fast) {
        if (gameOver) {
            return false;
        } else {
            hasBanner = true;
            int step;
            if (fast) {
                step = GameEngine.frameDelta << 3;
            } else {
                step = GameEngine.frameDelta;
            }

            stepTimer += step;
            ((GameCanvas) canvas).stepAnim(2, step);
            ((GameCanvas) canvas).stepAnim(0, step);
            ((GameCanvas) canvas).stepAnim(3, step);
            ((GameCanvas) canvas).stepAnim(1, step);
            if (stepTimer < 1200) {
                return true;
            } else {
                stepTimer = 0;
                // A piece left by a type 7 cell is logged as frame 1, shifted 16 pixels down.
                if (bannerX == 2) {
                    bannerX = 2;
                    bannerFrame = 1;
                    bannerAnchor += 16;
                }

                if (bannerX == 3) {
                    gameOver = true;
                    hasBanner = false;
                    return false;
                } else {
                    // The finished piece is logged before moving: state and frame as a byte pair
                    // from index 49, pixel position as an int pair.
                    ++pathLength;
                    cellData2[49 + (placedCount << 1)] = (byte) bannerX;
                    cellData2[49 + (placedCount << 1) + 1] = (byte) bannerFrame;
                    cellPositions[placedCount << 1] = bannerY;
                    cellPositions[(placedCount << 1) + 1] = bannerAnchor;
                    ++placedCount;
                    if (heading == 2) {
                        --cursorRow;
                    } else if (heading == 3) {
                        ++cursorRow;
                    } else if (heading == 0) {
                        --cursorCol;
                    } else if (heading == 1) {
                        ++cursorCol;
                    }

                    // Leaving the 7x7 grid ends the flow; a column of at most 6 gives bit 64,
                    // which fits the mask byte.
                    if (cursorCol >= 0 && cursorRow >= 0 && cursorCol < 7 && cursorRow < 7) {
                        // Mark the cell as visited in the per-row bit mask
                        cellData2[147 + cursorRow] |= 1 << cursorCol;
                        byte cell;
                        // The new heading comes from the cell just entered; -1 means it has no
                        // opening for this direction.
                        if ((heading = nextDirection(cell = cellData2[cursorRow * 7 + cursorCol], heading)) < 0) {
                            gameOver = true;
                            hasBanner = false;
                            return false;
                        } else {
                            // 16 pixels per cell: column 3, row 2 gives 48, 32 before the per-type
                            // offsets below.
                            bannerY = cursorCol << 4;
                            bannerAnchor = cursorRow << 4;
                            bannerX = 0;
                            bannerFrame = 0;
                            updatePipeLamps();
                            switch (cell) {
                                case 1:
                                    if (heading == 1) {
                                        bannerFrame = 5;
                                        bannerY += 16;
                                    } else {
                                        bannerFrame = 6;
                                        bannerAnchor += 16;
                                    }

                                    bannerX = 1;
                                    break;
                                case 2:
                                    if (heading != 2) {
                                        bannerFrame = 3;
                                        bannerAnchor += 16;
                                        bannerY += 16;
                                    }

                                    bannerX = 1;
                                    break;
                                case 3:
                                    if (heading != 1) {
                                        bannerFrame = 4;
                                    }

                                    break;
                                case 4:
                                    if (heading == 0) {
                                        bannerFrame = 2;
                                    } else {
                                        bannerFrame = 5;
                                    }

                                    bannerY += 16;
                                    break;
                                case 5:
                                    if (heading == 0) {
                                        bannerFrame = 3;
                                    } else {
                                        bannerFrame = 7;
                                    }

                                    bannerY += 16;
                                    bannerAnchor += 16;
                                    break;
                                case 6:
                                    if (heading == 1) {
                                        bannerFrame = 1;
                                    } else {
                                        bannerFrame = 6;
                                    }

                                    bannerAnchor += 16;
                                    break;
                                case 7:
                                    bannerX = 2;
                                    break;
                                case 8:
                                    bannerX = 3;
                                    break;
                                default:
                                    break;
                            }

                            // The background tile takes the cell's type id.
                            background.setTile(cursorCol, cursorRow, cellData2[cursorRow * 7 + cursorCol]);
                            ++stepsTaken;
                            return true;
                        }
                    } else {
                        gameOver = true;
                        hasBanner = false;
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Follows the pipes from (0, 0) heading down, so the first cell checked is (0, 1), counting
     * each cell in pathLength. A type 8 cell returns true whatever the heading; leaving the grid,
     * a type 7 cell, startType, startType + goalSpan - 1 or a cell without an opening returns
     * false.
     */
    private static boolean isPathComplete() {
        int x = 0;
        int y = 0;
        pathLength = 0;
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

            ++pathLength;
            direction = nextDirection(cell = cellData2[y * 7 + x], direction);
            if (cell == 8) {
                return true;
            }
        } while (cell != 7 && cell != startType && cell != startType + goalSpan - 1 && direction >= 0);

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
     * Takes waypoints pathIndex and pathIndex + 1 as unsigned byte pairs, sets segmentLen to the
     * length times 128 and steerX, steerY to the direction scaled to about 16384. turnDir names
     * the dominant axis, ties going to the vertical code: from (2, 3) to (5, 4) the squared length
     * is 10, segmentLen 404 and turnDir 1.
     */
    private static void computeSegment() {
        int x0 = cellData2[pathIndex << 1] & 255;
        int y0 = cellData2[(pathIndex << 1) + 1] & 255;
        int x1 = cellData2[pathIndex + 1 << 1] & 255;
        int y1 = cellData2[(pathIndex + 1 << 1) + 1] & 255;
        int lengthSquared;
        int scale = fixedSqrt(
                lengthSquared = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) << 14);
        segmentLen = integerSqrt(lengthSquared);
        steerX = (x1 - x0) * scale;
        steerY = (y1 - y0) * scale;
        if (steerY > 0) {
            if (steerX > 0) {
                if (steerX > steerY) {
                    turnDir = 1;
                } else {
                    turnDir = 3;
                }
            } else if (-steerX > steerY) {
                turnDir = 0;
            } else {
                turnDir = 3;
            }
        } else if (steerX > 0) {
            if (steerX > -steerY) {
                turnDir = 1;
            } else {
                turnDir = 2;
            }
        } else if (steerX < steerY) {
            turnDir = 0;
        } else {
            turnDir = 2;
        }

    }

    /**
     * Runs one camera frame with stepScale as time step, returning -1 when the camera drifts over
     * 2.5 tiles (40960) from the path point, 1 when the run ends and 0 otherwise. It changes
     * segment once distTravelled passes segmentLen, reads the tile under the camera for edge
     * events, then eases velocity, camera and scroll toward targets.
     */
    private static int updateCamera(int stepScale) {
        // With no waypoint left, pathIndex still grows each frame; lookups below clamp it, and
        // pathIndex past the count ends the run.
        if (distTravelled > segmentLen && ++pathIndex < (cellData2[0] & 255)) {
            distTravelled -= segmentLen;
            computeSegment();
        }

        // The lookup is clamped to the map, so a camera outside it reads an edge tile.
        int tileX = camX >> 14;
        int tileY = camY >> 14;
        if (tileX < 0) {
            tileX = 0;
        }

        if (tileX > mapCols - 1) {
            tileX = mapCols - 1;
        }

        if (tileY < 0) {
            tileY = 0;
        }

        if (tileY > mapRows - 1) {
            tileY = mapRows - 1;
        }

        // Tile ids one less than the stored value sort into a left set (turn 0) and a right set
        // (turn 1).
        int tile = background.getTile(tileX, tileY) - 1;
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
        // 3, logged with gameTime and a packed position, camX >> 10 low, camY >> 10 from bit 12
        // and points from bit 24.
        if (turn != lastTurn) {
            if (turn == 0 || turn == 1) {
                int absLean;
                if (lean < 0) {
                    absLean = -lean;
                } else {
                    absLean = lean;
                }

                int points = (2 - absLean + 1) * 10;
                // Record the event: time stamp, then packed position and points
                int slot = cellPositions[0]++;
                cellPositions[slot << 1] = gameTime;
                cellPositions[(slot << 1) + 1] = camX >> 10 | camY >> 10 << 12 | points << 24;

                bonusPoints += points;
                ++hazardCount;
            }

            lastTurn = turn;
            // lean then steps one toward the side hit and is clamped to -3..3.
            if (turn == 0) {
                --lean;
            }

            if (turn == 1) {
                ++lean;
            }
        }

        if (lean < -3) {
            lean = -3;
        }

        if (lean > 3) {
            lean = 3;
        }

        int index;
        if ((index = pathIndex) > (cellData2[0] & 255) - 1) {
            index = (cellData2[0] & 255) - 1;
        }

        // With cursorPos 2, from waypoint 29 on the steering points straight down and frameCounter
        // counts frames; once it exceeds 65 the run ends.
        if (index << 1 >= 58 && cursorPos == 2) {
            steerX = 0;
            steerY = 16380;
            ++frameCounter;
        }

        // Each frame closes (164 * stepScale >> 7) / 128 of the gap: stepScale 1 gives 1/128,
        // stepScale 10 gives 12/128.
        velX += (steerX - velX >> 7) * (164 * stepScale >> 7);
        velY += (steerY - velY >> 7) * (164 * stepScale >> 7);
        int baseX = ((cellData2[index << 1] & 255) << 14) + 8192 + ((distTravelled >> 7) * velX >> 7);
        // The target sits lean units along the perpendicular (-velY, velX) beside the path point,
        // half a tile (8192) into the waypoint tile and advanced along the velocity by
        // distTravelled.
        int targetX = baseX + -velY * lean;
        int baseY = ((cellData2[(index << 1) + 1] & 255) << 14) + 8192 + ((distTravelled >> 7) * velY >> 7);
        int targetY = baseY + velX * lean;
        camX += (targetX - camX >> 7) * (164 * stepScale >> 7);
        camY += (targetY - camY >> 7) * (164 * stepScale >> 7);
        distTravelled += stepScale * speed;
        // Scroll values ease at half the camera rate toward the target less fixed offsets.
        scrollX3 += (targetX - scrollX3 - 74240 >> 7) * (82 * stepScale >> 7);
        scrollY4 += (targetY - scrollY4 - 71680 >> 7) * (82 * stepScale >> 7);

        int drift;
        // drift keeps the 14-bit scale: each difference is cut to 7 fractional bits and the square
        // root adds 7 back.
        if ((drift = integerSqrt(
                (baseX - camX >> 7) * (baseX - camX >> 7) + (baseY - camY >> 7) * (baseY - camY >> 7))) > 40960) {
            return -1;
        } else {
            // hintMode clears once lean has crossed to the side opposite the one recorded.
            if (lean < 0 && hintMode == 2 || lean > 0 && hintMode == 1) {
                hintMode = 0;
            }

            if (drift > 16384) {
                if (lean < 0) {
                    hintMode = 1;
                } else if (lean > 0) {
                    hintMode = 2;
                }
            }

            if (pathIndex > (cellData2[0] & 255)) {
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
     * Draws a centered panel with the cached label, then elapsedMs as minutes:seconds:hundredths
     * and a marker. 125430 gives 2 minutes, 5 seconds, 43 hundredths, shown as 2:05:43. The marker
     * alternates '.' and '_' every 512 ms; in the first 4000 ms the time flashes every 128 ms
     * unless endScreen is set.
     */
    private static void drawTimer(Graphics graphics, int y, int width, int elapsedMs, boolean endScreen) {
        // Centers the panel in the 176 wide screen: width 120 gives x 28.
        int x = 176 - width >> 1;
        drawPanel(graphics, x, y, width, 31, 0, 1329740);
        if (pendingLabel == null) {
            pendingLabel = lookupText(0, 89);
        }

        messageBuffer.setLength(0);
        messageBuffer.append(pendingLabel);
        ((GameCanvas) GameEngine.instance).setFont(GameEngine.fonts[5]);
        drawMultiLineText(graphics, messageBuffer, x + 20, y + 3, 1);
        messageBuffer.setLength(0);
        // Format as minutes:seconds:hundredths
        int minutes = elapsedMs / 60000;
        int rest = elapsedMs - minutes * 60000;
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
        if ((elapsedMs >> 9 & 1) == 0) {
            messageBuffer.append('.');
        } else {
            messageBuffer.append('_');
        }

        ((GameCanvas) GameEngine.instance).setFont(GameEngine.fonts[6]);
        if (elapsedMs > 4000 || (elapsedMs >> 7 & 1) == 0 || endScreen) {
            ((GameCanvas) GameEngine.instance).drawText(graphics, messageBuffer,
                    (176 - ((GameCanvas) GameEngine.instance).textWidth(messageBuffer) >> 1) + 20, y + 6, 0);
        }

    }

    /**
     * Keeps currentLane within scoreRank - 4 to scoreRank - 1, moving laneOffset with it. With
     * scoreRank 10, currentLane 3 rises to 6 and currentLane 12 drops to 9.
     */
    private static void clampLane() {
        if (scoreRank > currentLane + 4) {
            int lane = scoreRank - 4;
            laneOffset = lane * 245760;
            currentLane = lane;
        }

        if (currentLane > scoreRank - 1) {
            int lane = scoreRank - 1;
            laneOffset = lane * 245760;
            currentLane = lane;
        }

    }
}
