import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The six mini-games, played headless through the real update() and paint in simulated 50 ms
 * frames: a chain of three levels from the Modes list to its saved best score, then the rules the
 * games rest on.
 */
public class GamesTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    interface Move {
        void run() throws Exception;
    }

    interface Score {
        int points() throws Exception;
    }

    /** Starts the game with no saved progress, takes over its loop and goes on to the main menu. */
    private void boot() throws Exception {
        Phone.wipe();
        phone = Phone.start();
        phone.takeOver();
        Thread.sleep(300); // GameScreen.isKeyRepeated takes no key in the first 250 ms
        while (phone.getInt("ClueScreen.gameState") != 2) {
            phone.key(Phone.FIRE);
            phone.frame(500);
        }
        phone.frame(1000);
    }

    /** Opens the given entry of the Modes list. */
    private void modes(int entry) throws Exception {
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.play("the Modes list", 5000, () -> phone.getInt("ClueScreen.gameState") == 6);
        phone.frame(1000);
        for (int i = 0; i < entry; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        phone.play("the game", 5000, () -> phone.getInt("GameScreen.gameState") == 1);
    }

    /** Starts one level of the game as a story record does (C4 loadRound). */
    private void story(int game) throws Exception {
        phone.call("ClueScreen.startRound", game, 100, 0, false);
    }

    private int mode() throws Exception {
        return phone.getInt("ClueScreen.gamePhase");
    }

    /** Runs frames, confirming every dialog, until the game is in the given mode. */
    private void playTo(int mode) throws Exception {
        phone.play("mode " + mode, 60000, () -> {
            if (mode() != mode) {
                phone.key(Phone.FIRE);
            }
            return mode() == mode;
        });
    }

    /**
     * Plays a chain of three levels from the Modes list with the given moves in the play mode,
     * checks each level's points against the score rule, and declines to play again. Returns the
     * total.
     */
    private int chain(int entry, int playMode, Move move, Score score) throws Exception {
        boot();
        phone.call("ClueScreen.unlockMode", 4, 3, false); // course and picture unlocked as the story does
        phone.call("ClueScreen.unlockMode", 5, 3, false);
        modes(entry);
        int total = 0;
        int levels = 0;
        for (int i = 0; phone.getInt("GameScreen.gameState") == 1; i++) {
            if (mode() == playMode) {
                move.run();
            } else if (mode() == 51) {
                phone.key(Phone.DOWN); // "No" to playing again
                phone.key(Phone.FIRE);
            } else if (i % 20 == 0) {
                phone.key(Phone.FIRE);
            }
            phone.frame(50);
            if (phone.getInt("ClueScreen.gameScore") != total && phone.getInt("GameScreen.gameState") == 1) {
                assertEquals(score.points(), phone.getInt("ClueScreen.gameScore") - total);
                total = phone.getInt("ClueScreen.gameScore");
                levels++;
            }
            assertTrue("a chain ends", i < 5000);
        }
        assertEquals(3, levels);
        return total;
    }

    /** Checks that the chain ended on the Modes list, and the best score of the game, in slot 0 and on the Records page. */
    private void best(int game, int total) throws Exception {
        byte[] slot = (byte[]) phone.call("GameCanvas.loadSlot", 0);
        int i = 7 * game;
        assertEquals(total, (slot[i] << 24) + ((slot[i + 1] & 255) << 16) + ((slot[i + 2] & 255) << 8) + (slot[i + 3] & 255));
        phone.play("the Modes list", 5000, () -> phone.getInt("ClueScreen.gameState") == 6);
        phone.key(Phone.RIGHT_SOFT);
        phone.play("the main menu", 5000, () -> phone.getInt("ClueScreen.gameState") == 2);
        while ((Integer) phone.call("ClueScreen.selectedId") != -4) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        phone.play("the Records page", 5000, () -> phone.getInt("ClueScreen.gameState") == 4);
        assertTrue(phone.get("ClueScreen.bodyText").toString().contains("\n" + total));
    }

    private byte[] data() throws Exception {
        return (byte[]) phone.get("ClueScreen.mapData");
    }

    private int get(String field) throws Exception {
        return phone.getInt("ClueScreen." + field);
    }

    private void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            phone.key(key);
        }
    }

    private void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            phone.key(c == 'R' ? Phone.RIGHT : c == 'L' ? Phone.LEFT : c == 'U' ? Phone.UP : c == 'D' ? Phone.DOWN : Phone.FIRE);
        }
    }

    /** Cursor moves and rotations that solve beam boards 0 to 14 (res/19), from the first emitter. */
    private static final String[] BEAMS = {"RFUF", "RFFFUFF", "RFDFF", "RFUFFF", "RFDFF", "RFUFRFFF", "RFFDFRFFF",
        "RFDFFRFF", "DFRUFFDFFF", "RFFFDFFFRFF", "RFFUFFRFF", "RFDFRFFF", "RFFUFRFFF", "RFFUFFRF", "RFFFDFFRF"};

    @Test
    public void beamChainScoresTheTimeLeftAndSavesTheBest() throws Exception {
        int total = chain(3, 3, () -> keys(BEAMS[get("boardIndex")]),
                () -> get("timeRemaining") * 1000 / get("referenceTime") + 1 + (get("pressCount") <= get("pressLimit") ? 500 : 0));
        best(0, total);
    }

    @Test
    public void digitChainScoresTheTimeLeftAndSavesTheBest() throws Exception {
        int total = chain(2, 5, () -> {
            for (int c = 0; c < get("digitCount"); c++) {
                press(Phone.UP, data()[c] + 1);
                phone.key(Phone.RIGHT);
            }
            phone.key(Phone.FIRE);
        }, () -> get("timeRemaining") * (800 + 100 * get("gameLevel")) / get("referenceTime") + 1
                + (get("attemptLimit") - get("attemptsLeft") < 5 ? 500 : 0));
        best(1, total);
    }

    /** Picks the colour of the secret's next peg and places it. */
    private void peg() throws Exception {
        int target = data()[get("pegIndex")];
        press(target > get("selectedColor") ? Phone.RIGHT : Phone.LEFT, Math.abs(target - get("selectedColor")));
        phone.key(Phone.FIRE);
    }

    @Test
    public void codeChainScoresTheRowsLeftAndSavesTheBest() throws Exception {
        int total = chain(0, 4, this::peg, () -> Math.min(10, 11 - get("guessRow")) * 100 + (get("guessRow") <= 3 ? 500 : 0));
        best(2, total);
    }

    // the pipe for a flow entering a cell heading in (0 left, 1 right, 2 up, 3 down) and leaving heading out
    private static final int[][] PIPE = {{1, 0, 6, 3}, {0, 1, 5, 4}, {4, 3, 2, 0}, {5, 6, 0, 2}};

    private static int indexOf(int[] cells, int n, int cell) {
        int k = 0;
        while (k < n && cells[k] != cell) {
            k++;
        }
        return k;
    }

    /** Finds a route of movable cells on to (6, 5) whose pipes the board holds: cells and pipes, -1 ended. */
    private static boolean route(byte[] d, int x, int y, int in, int[] cells, int[] pipes, int n) {
        if (x < 0 || y < 0 || x > 6 || y > 6 || d[y * 7 + x] < 1 || d[y * 7 + x] > 6 || indexOf(cells, n, y * 7 + x) < n) {
            return false;
        }
        cells[n] = y * 7 + x;
        cells[n + 1] = -1;
        for (int out : new int[] {3, 1, 0, 2}) {
            pipes[n] = PIPE[in][out];
            if ((in ^ out) != 1 && (x == 6 && y == 5 ? out == 3 && enough(d, cells, pipes, n + 1)
                    : route(d, x + (out == 1 ? 1 : out == 0 ? -1 : 0), y + (out == 3 ? 1 : out == 2 ? -1 : 0), out, cells, pipes, n + 1))) {
                return true;
            }
        }
        cells[n] = -1;
        return false;
    }

    /** Whether the cells off the route, and those on it holding their pipe already, hold every pipe it needs. */
    private static boolean enough(byte[] d, int[] cells, int[] pipes, int n) {
        int[] have = new int[7];
        for (int c = 0; c < 49; c++) {
            int k = indexOf(cells, n, c);
            if (d[c] >= 1 && d[c] <= 6 && (k == n || pipes[k] == d[c])) {
                have[d[c]]++;
            }
        }
        for (int k = 0; k < n; k++) {
            if (--have[pipes[k]] < 0) {
                return false;
            }
        }
        return true;
    }

    private void cursor(int cell) throws Exception {
        press(Phone.RIGHT, (cell % 7 - get("pipeCursorX") + 7) % 7);
        press(Phone.DOWN, (cell / 7 - get("pipeCursorY") + 7) % 7);
    }

    /** Lays a route from the start down to the end: every pipe it needs is uncovered, picked and swapped in. */
    private void pipes() throws Exception {
        byte[] d = data();
        int[] cells = new int[50];
        int[] pipes = new int[50];
        assertTrue(route(d, 0, 1, 3, cells, pipes, 0));
        int n = indexOf(cells, 50, -1);
        // A fire press that completes any path ends play at once, so the route stops there.
        for (int k = 0; k < n && mode() == 11; k++) {
            int from = 0;
            while (d[cells[k]] != pipes[k] && (d[from] != pipes[k] || indexOf(cells, n, from) < n)) {
                from++;
            }
            if (d[cells[k]] != pipes[k]) {
                cursor(from);
                while (!phone.getBoolean("ClueScreen.pieceSelected") && mode() == 11) {
                    phone.key(Phone.FIRE);
                }
                cursor(cells[k]);
                phone.key(Phone.FIRE);
                d = data();
            }
        }
        if (mode() != 11) System.err.println("PIPEEARLY " + mode());
    }

    @Test
    public void pipeChainScoresTheTimeLeftAndSavesTheBest() throws Exception {
        int total = chain(1, 11, this::pipes, () -> get("timeRemaining") * (800 + 100 * get("gameLevel")) / get("referenceTime") + 1 + 500);
        best(3, total);
    }

    private int gatePoints;
    private int gates;

    @Test
    public void courseChainScoresTheGatesAndSavesTheBest() throws Exception {
        // no steering: the runner keeps to the route; the points are those of the finish (mode 5)
        int total = chain(4, 5, () -> {
            gatePoints = get("roundPoints");
            gates = get("gateCount");
        }, () -> gatePoints + (gatePoints * 100 / (gates * 30) > 80 ? 500 : 0));
        best(4, total);
    }

    /** Probes every picture cell of the grid. */
    private void probe() throws Exception {
        int cols = get("mapColumns");
        int rows = get("mapRows");
        for (int c = 0; c < cols * rows; c++) {
            if (data()[c] > 15 && data()[c] < 32) {
                press(Phone.RIGHT, (c % cols - get("pickColumn") + cols) % cols);
                press(Phone.DOWN, (c / cols - get("pickRow") + rows) % rows);
                phone.key(Phone.FIRE);
            }
        }
    }

    @Test
    public void pictureChainScoresTheTimeLeftAndSavesTheBest() throws Exception {
        int total = chain(5, 5, this::probe,
                () -> get("timeRemaining") * 1000 / get("referenceTime") + 1 + (get("pickCount") <= get("foundCount") ? 500 : 0));
        best(5, total);
    }

    /** Writes a board of pieces (type, column, row) into the beam game and traces it. */
    private boolean trace(int... pieces) throws Exception {
        Object tiles = phone.get("ClueScreen.pieceLayer");
        int base = get("pieceTypeOffset");
        int targets = 0;
        for (int i = 0; i < pieces.length / 3; i++) {
            data()[base + i] = (byte) pieces[3 * i];
            ((int[]) phone.get("ClueScreen.pathBuffer"))[2 * i] = pieces[3 * i + 1];
            ((int[]) phone.get("ClueScreen.pathBuffer"))[2 * i + 1] = pieces[3 * i + 2];
            phone.invoke("TiledBackground.setTile", tiles, pieces[3 * i + 1], pieces[3 * i + 2], pieces[3 * i] + 1);
            targets += pieces[3 * i] == 20 ? 1 : 0;
        }
        phone.set("ClueScreen.pieceCount", pieces.length / 3);
        phone.set("ClueScreen.targetCount", targets);
        return (Boolean) phone.call("ClueScreen.traceBeams");
    }

    private int tile(int x, int y) throws Exception {
        return (Integer) phone.invoke("TiledBackground.getTile", phone.get("ClueScreen.pieceLayer"), x, y);
    }

    @Test
    public void beamsTurnAtMirrorsPassTargetsAndSplitAtSplitters() throws Exception {
        boot();
        story(0);
        playTo(3);
        // emitter 17 at (0, 1) shoots right; mirror 5 at (3, 1) turns it down; splitter 8 at (3, 4)
        // turns it right (west) and branches it left (east) through the targets at (1, 4) and (6, 4)
        assertTrue(trace(17, 0, 1, 5, 3, 1, 8, 3, 4, 20, 1, 4, 20, 6, 4));
        assertEquals(22, tile(1, 4));
        assertEquals(22, tile(6, 4));
        // segments between cell centres (12 pixels a cell), the beam leaving the grid at both ends
        assertEquals(6, get("segmentCount"));
        assertArrayEquals(new int[] {6, 18, 42, 18, 42, 18, 42, 54, 42, 54, 18, 54, 18, 54, -6, 54, 42, 54, 78, 54, 78, 54, 102, 54},
                Arrays.copyOfRange((int[]) phone.get("ClueScreen.pathBuffer"), 120, 144));
        // mirror 6 faces the other way: the beam stops on it and the targets go out
        assertEquals(false, trace(17, 0, 1, 6, 3, 1, 8, 3, 4, 20, 1, 4, 20, 6, 4));
        assertEquals(21, tile(1, 4));
        assertEquals(1, get("segmentCount"));
        // splitter 9 takes beams from the north-east only
        assertEquals(false, trace(17, 0, 1, 5, 3, 1, 9, 3, 4, 20, 1, 4, 20, 6, 4));
    }

    @Test
    public void digitsAreMarkedLowRightOrHighAndPegsExactThenColour() throws Exception {
        boot();
        story(1);
        playTo(5);
        byte[] d = data();
        System.arraycopy(new byte[] {5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 4, 5, 6, 10}, 0, d, 0, 14);
        phone.key(Phone.FIRE);
        assertArrayEquals(new byte[] {1, 3, 0, 0}, Arrays.copyOfRange(d, 20, 24));
        assertEquals(get("attemptLimit") - 1, get("attemptsLeft"));
        story(2);
        playTo(4);
        System.arraycopy(new byte[] {0, 1, 2, 3}, 0, data(), 0, 4);
        for (int colour : new int[] {0, 2, 1, 4}) {
            press(colour > get("selectedColor") ? Phone.RIGHT : Phone.LEFT, Math.abs(colour - get("selectedColor")));
            phone.key(Phone.FIRE);
        }
        phone.frame(50);
        // guess 0 2 1 4 against 0 1 2 3: one exact (high nibble), two colours elsewhere (low nibble)
        assertEquals(0x12, data()[9]);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 0, 0, 2, 1, 4}, Arrays.copyOf(data(), 9));
    }

    @Test
    public void pipesLeadTheFlowFromStartToEnd() throws Exception {
        boot();
        story(3);
        playTo(11);
        // start (0, 0) down into a bend right at (0, 1), straights to (5, 1), a bend down at (6, 1),
        // straights down to the end at (6, 6); blocks 9 beside start and end
        byte[] d = data();
        Arrays.fill(d, 0, 49, (byte) 1);
        d[0] = 7;
        d[1] = 9;
        d[47] = 9;
        d[48] = 8;
        d[7] = 6;
        d[13] = 4;
        for (int y = 2; y < 6; y++) {
            d[y * 7 + 6] = 2;
        }
        d[10] = 2;
        assertEquals(false, phone.call("ClueScreen.isPathComplete"));
        d[10] = 1;
        assertEquals(true, phone.call("ClueScreen.isPathComplete"));
        assertEquals(12, get("pathPieces"));
        // any fire now finds the path complete and the flow runs through it to a win
        phone.key(Phone.FIRE);
        phone.play("the flow", 10000, () -> mode() == 16);
        assertArrayEquals(new byte[] {0, 0x7f, 0x40, 0x40, 0x40, 0x40, 0x40}, Arrays.copyOfRange(d, 147, 154));
        assertEquals(12, get("filledCount"));
        assertTrue(get("gameScore") > 0);
    }

    /** Plays the course with the lean steered the given steps at the start; returns the points of the gates. */
    private int course(int lean) throws Exception {
        story(4);
        playTo(3);
        press(Phone.LEFT, lean); // heading down, left raises the lean
        phone.play("the finish or a crash", 20000, () -> {
            gatePoints = get("roundPoints");
            return mode() != 3;
        });
        return mode() == 4 ? -1 : gatePoints;
    }

    @Test
    public void courseGatesScoreByLeanAndTooMuchLeanCrashes() throws Exception {
        boot();
        // the first gate at lean 0 gives 30 and pushes the lean to -1, the second then gives 20
        assertEquals(50, course(0));
        // lean 2 keeps the runner off the gates, within 2.5 tiles of the route
        assertEquals(0, course(2));
        assertEquals(-1, course(3));
    }

    @Test
    public void pictureCluesCountRunsAndWrongProbesCostTime() throws Exception {
        boot();
        story(5);
        playTo(5);
        // picture 0, the heart: column runs counted from the bottom, then row runs from the right
        assertEquals(22, get("pictureCellCount"));
        assertArrayEquals(new byte[] {1, 2, 1, 4, 1, 5, 1, 4, 1, 4, 1, 3, 1, 0, 2, 2, 2, 1, 6, 1, 6, 1, 4, 1, 2},
                Arrays.copyOfRange(data(), 36, 61));
        press(Phone.LEFT, 3); // from the centre (3, 3) to the empty (0, 0)
        press(Phone.UP, 3);
        int time = get("timeRemaining");
        phone.key(Phone.FIRE);
        assertEquals(time - 100 - 5000, get("timeRemaining"));
        phone.key(Phone.RIGHT);
        time = get("timeRemaining");
        phone.key(Phone.FIRE); // the second miss in a row costs twice as much
        assertEquals(time - 100 - 10000, get("timeRemaining"));
        phone.key(Phone.DOWN);
        time = get("timeRemaining");
        phone.key(Phone.FIRE); // (1, 1) is in the picture
        assertEquals(time - 100, get("timeRemaining"));
        assertEquals(1, get("foundCount"));
    }
}
