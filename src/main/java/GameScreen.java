/*
 * Runs a MIDP game canvas whose update and render calls dispatch to ClueScreen according to
 * gameState, and render runs a fade step after the scene is drawn. setScene and the enqueue
 * methods append entries to a set of parallel static arrays. processQueue then performs one
 * loading step per call at queueHead until isQueueReady, filling frameSlots or fontSlots, while
 * drawLoading shows progress from queueHead plus doneCount. The start methods arm fade timers that
 * drawFade counts down by elapsedTicks, which update refreshes each frame. Almost all state is
 * static and reaches canvas methods through instance, so the constructor must run before helpers
 * that use instance, such as wrapText, drawTriangle or checkCheat.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Each construction overwrites the static instance, midlet and screenHeight, so static helpers act
 * on the canvas built last.
 */
public final class GameScreen extends GameCanvas
{
    /**
     * Replaced by the canvas height in the constructor, so 208 holds only until an instance
     * exists.
     */
    public static int screenHeight = 208;
    /**
     * Set by the constructor; static helpers that call canvas methods go through it and would
     * throw NullPointerException before construction.
     */
    static GameScreen instance;
    private SoundPlayer player;
    static MIDlet midlet;
    /**
     * Filled by queue entries of types 1 through 5, indexed by each entry's slot; with 20 slots,
     * slot values must stay below 20.
     */
    final static ImageSprite[][] frameSlots = new ImageSprite[20][];
    static int gameState = 0;
    /**
     * Filled by type 6 queue entries through paletteAdjust and partly cleared by setScene, whose
     * entries use slots 0 to 8.
     */
    final static ImageSprite[][] fontSlots = new ImageSprite[9][];
    private static int[] frameDelays =  {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * Starts at -1, which no case of setScene handles, so the first setScene call never returns
     * early.
     */
    private static int currentScene = -1;
    private static int[] allowedIds =  {0, 0, 5, 7,  2};

    /**
     * Switches to a scene, clears fontSlots it no longer needs and queues its images; repeating the
     * current scene does nothing.
     */
    static void setScene(int scene)
    {
        if (currentScene == scene)
        {
            return;
        }
        currentScene = scene;
        // Scene 4 keeps all sprite slots, and scene 3 keeps slots 0, 1, 2, 3, 4 and 7 and clears
        // the rest.
        if (scene != 4)
        {
            // Slots are nulled here but their replacement images are only queued below, so they
            // stay null until processQueue reaches those entries.
            int i = 0;
            while (i < GameScreen.fontSlots.length)
            {
                if (scene != 3 || (i != 0
                                   && i != 2
                                   && i != 1
                                   && i != 3
                                   && i != 4
                                   && i != 7))
                {
                    GameScreen.fontSlots[i] = null;
                }
                i++;
            }
        }
        // Entries are appended after whatever is already queued, since setScene does not call
        // resetQueue; scene 0, for example, raises queueSize by 6.
        switch (scene)
        {
        case 5:
            enqueueImage(2050, 8, 9);
            // fall through
        case 2:
            enqueueImage(2049, 0, 10);
            enqueueImage(2049, 7, -1);
            enqueueImage(2050, 1, 1);
            enqueueImage(2051, 2, 0);
            enqueueImage(2051, 3, 3);
            enqueueImage(2051, 4, 7);
            break;
        case 0:
            enqueueImage(2049, 0, 6);
            enqueueImage(2049, 7, -1);
            enqueueImage(2049, 5, 2);
            enqueueImage(2050, 1, 6);
            enqueueImage(2050, 6, 2);
            enqueueImage(2049, 2, 8);
            break;
        case 1:
            enqueueImage(2049, 0, 6);
            enqueueImage(2049, 7, -1);
            enqueueImage(2050, 1, 6);
            enqueueImage(2051, 2, 6);
            enqueueImage(2051, 3, 3);
            break;
        case 3:
            enqueueImage(2051, 5, 5);
            enqueueImage(2048, 6, -1);
            break;
        case 4:
            enqueueImage(2049, 2, 6);
            break;
        default:
            break;
        }
    }

    /**
     * Scans the whole array without stopping early, so the result is true when any element equals
     * id; 0 appears twice, which makes no difference.
     */
    static boolean isAllowedId(int id)
    {
        boolean ok = false;
        int i = 0;
        while (i < allowedIds.length)
        {
            if (allowedIds[i] == id)
            {
                ok = true;
            }
            i++;
        }
        return ok;
    }

    GameScreen(MIDlet midlet)
    {
        super(midlet);
        // Copies the height measured by the parent canvas into this class's own static field,
        // which drawFade and drawLoading read.
        screenHeight = GameCanvas.screenHeight;
        GameScreen.midlet = midlet;
        GameScreen.instance = this;
        keyCodes[27] = AppSettings.leftKeyCode;
        keyCodes[29] = AppSettings.rightKeyCode;
        if (AppSettings.softkeyReverse)
        {
            // The swap runs after both assignments, so it exchanges whatever codes the settings
            // supplied for the two entries.
            int temp = keyCodes[29];
            keyCodes[29] = keyCodes[27];
            keyCodes[27] = temp;
        }
    }

    /**
     * Adds a type 6 entry: processQueue passes image and effect to paletteAdjust, which stores the
     * result in fontSlots[slot], and effect -1 loads the image without recolouring. The queue
     * holds 30 entries, so a 31st call before resetQueue throws ArrayIndexOutOfBoundsException.
     * The start flag and palette columns keep whatever values they held.
     */
    private static void enqueueImage(int image, int slot, int effect)
    {
        GameScreen.queueIds[queueSize] = image;
        GameScreen.queueSlots[queueSize] = slot;
        GameScreen.queueExtraIds[queueSize] = effect;
        GameScreen.queueTypes[queueSize] = 6;
        queueSize++;
    }

    /**
     * Adds a type 1 entry, which processQueue turns into a single ResourceLoader.load into
     * frameSlots[dest]; the palette and start-flag columns are reset so no earlier value carries
     * into this entry.
     */
    static void enqueueSprite(int id, int dest)
    {
        GameScreen.queueIds[queueSize] = id;
        GameScreen.queueSlots[queueSize] = dest;
        GameScreen.queueExtraIds[queueSize] = 0;
        GameScreen.queueStartsAnim[queueSize] = false;
        GameScreen.queuePaletteIds[queueSize] = null;
        GameScreen.queueTypes[queueSize] = 1;
        queueSize++;
    }

    /**
     * Adds a type 4 entry, handled by loadAnimation, which loads image into frameSlots[target],
     * calls loadSprite(animId) and starts the animation only when the entry's start flag is set;
     * this method stores false there.
     */
    static void enqueueAnimation(int image, int target, int animId, boolean preload)
    {
        GameScreen.queueIds[queueSize] = image;
        GameScreen.queueSlots[queueSize] = target;
        GameScreen.queueExtraIds[queueSize] = animId;
        GameScreen.queuePaletteIds[queueSize] = null;
        GameScreen.queueStartsAnim[queueSize] = false;
        GameScreen.queueTypes[queueSize] = 4;
        queueSize++;
    }

    /**
     * Mode 1 switches sound on and mode 0 off; for mode 1 with currentSoundId 3 the label ends as
     * "current mode: on playing id 3". Any other mode takes the off branch and gets no on/off word
     * in the label.
     */
    final void setMusic(int mode)
    {
        musicMode = mode;
        if (musicMode == 1)
        {
            player.setSoundOn(true);
            // Only sounds whose loop value is -1 are restarted, and the playSound call passes its
            // same-id check only while soundStopped is true, as the off branch leaves it.
            if (currentSoundId != -1
                    && soundLoops[currentSoundId] == -1)
            {
                playSound(currentSoundId);
            }
        }
        else
        {
            soundStopped = true;
            player.stop();
            player.setSoundOn(false);
        }
        modeLabel = "current mode: ";
        if (musicMode == 0)
        {
            modeLabel = new StringBuffer().append(modeLabel).append("off").toString();
        }
        else
        {
            if (musicMode == 1)
            {
                modeLabel = new StringBuffer().append(modeLabel).append("on").toString();
            }
        }
        modeLabel = new StringBuffer().append(modeLabel).append(" playing id ").append(currentSoundId).toString();
    }

    /**
     * A negative id is recorded as current and playback stops. A non-negative id is recorded even
     * while music is off, so a later setMusic(1) can resume it; it is skipped when already current
     * and not stopped, so repeating the same id does not restart the sound.
     */
    final void playSound(int id)
    {
        if (id < 0)
        {
            currentSoundId = id;
            player.stop();
        }
        else
        {
            if (currentSoundId != id
                    || soundStopped)
            {
                currentSoundId = id;
                if (musicMode == 1)
                {
                    player.selectChannel(0);
                    player.play(0, soundIds[id], soundLoops[id], 0);
                    soundStopped = false;
                    player.stop();
                    player.setLoops(0);
                    player.setVolume(100);
                }
            }
        }
    }

    /**
     * Addition binds tighter than &, so this is (musicMode + 1) & 1: mode 0 becomes 1 and 1
     * becomes 0.
     */
    static void toggleMusic()
    {
        instance.setMusic(musicMode + 1 & 1);
    }

    /**
     * Arms both timers; drawFade runs the fade-out first and only counts the fade-in down once the
     * fade-out timer has reached 0.
     */
    static void startFlash()
    {
        fadeInTimer = 300;
        fadeOutTimer = 300;
    }

    static void startFadeIn()
    {
        fadeInTimer = 300;
    }

    static void startFadeOut()
    {
        fadeOutTimer = 300;
    }

    static void resetFades()
    {
        fadeInTimer = 0;
        fadeOutTimer = 0;
    }

    static boolean isFading()
    {
        return fadeInTimer > 0 || fadeOutTimer > 0;
    }

    static boolean isFadingOut()
    {
        return fadeOutTimer > 0;
    }

    /**
     * Also advances the timers, so fades progress only while render is being called; while
     * fadeOutTimer runs, fadeInTimer is left untouched.
     */
    final static void drawFade(Graphics g)
    {
        if (fadeOutTimer > 0)
        {
            fadeOutTimer -= elapsedTicks;
            // Alpha climbs from 0 at a timer of 300 toward 128 near 0; a timer of 150 gives 128 -
            // 19200 / 300 = 64.
            int fadeAlpha = 128 - (fadeOutTimer << 7) / 300;
            if (fadeOutTimer < 0)
            {
                fadeOutTimer = 0;
                // On the frame the timer passes below zero the overlay is drawn at full alpha
                // once, and later frames skip this branch.
                fadeAlpha = 255;
            }
            drawTriangle(g, -1, -1, screenWidth + 2, screenHeight + 2, 0, fadeAlpha);
        }
        else
        {
            if (fadeInTimer > 0)
            {
                fadeInTimer -= elapsedTicks;
                if (fadeInTimer < 0)
                {
                    fadeInTimer = 0;
                }
                // Alpha falls from 256 at a timer of 300 to 0; a timer of 150 gives 38400 / 300 =
                // 128.
                drawTriangle(g, -1, -1, screenWidth + 2, screenHeight + 2, 0, (fadeInTimer << 8) / 300);
            }
        }
    }

    static int musicMode;
    static int currentSoundId = -1;
    static int elapsedTicks;

    // Covers the area with a triangle twice its size, so the rectangle is fully filled
    final static void drawTriangle(Graphics g, int x, int y, int w, int h, int color, int alpha)
    {
        g.setColor(color);
        // Shift binds looser than addition, so the corners are (x, y), (x, 2(y + h)) and (2(x +
        // w), y); with x = -1 and w = screenWidth + 2 the far corner lands at 2(screenWidth + 1).
        instance.fillTriangle(g, x, y, x, y + h << 1, x + w << 1, y, alpha);
    }

    public final void onStateChange(int state)
    {
        // State 6 calls handleInterrupt and hands over to the parent at once, skipping every other
        // branch.
        if (state == 6)
        {
            ClueScreen.handleInterrupt();
            super.onStateChange(state);
            return;
        }
        if (state == 0)
        {
            // startTime is the base for nowMs in update, and the sound player exists only from
            // here on, so setMusic and playSound need this state to have run first.
            startTime = System.currentTimeMillis();
            loadStrings(1024);
            player = new SoundPlayer(this, 1);
            setGlyphs(fontSlots[1]);
        }
        else if (state == 1)
        {
            resetFades();
            if (gameState == 1)
            {
                ClueScreen.redrawAll = true;
                // The pause menu opens only when no loading is pending, that is when every queued
                // entry has been processed or the queue is empty.
                if (isQueueReady())
                {
                    ClueScreen.openPauseMenu();
                }
            }
            else
            {
                if (ClueScreen.isClueState()
                         && isQueueReady()
                         && !ClueScreen.loadingChapter)
                {
                    ClueScreen.openPauseMenu();
                }
                ClueScreen.forceRedraw = true;
                ClueScreen.forceAnimEnd = true;
            }
            ClueScreen.handleInterrupt();
        }
        else if (state == 2)
        {
            ClueScreen.forceRedraw = true;
            ClueScreen.fullRedraw = true;
        }
        else if (state == 5)
        {
            if (musicMode == 1)
            {
                // Setting soundStopped lets playSound restart the same id it would otherwise skip.
                soundStopped = true;
                playSound(currentSoundId);
            }
        }
        // Every state except 6 reaches the parent here after its own handling.
        super.onStateChange(state);
    }

    public final void update()
    {
        // Milliseconds since state 0 recorded startTime, narrowed to int; isKeyRepeated measures
        // key timing against this value.
        nowMs = (int)(System.currentTimeMillis() - startTime);
        elapsedTicks = getFrameTime();
        swapKeyState();
        switch (gameState)
        {
        case 0:
            // The demo timer is marked paused only once, recording when the pause began; later
            // frames see demoPaused and leave that time unchanged.
            if (ClueScreen.demoTimerActive
                    && !ClueScreen.demoPaused)
            {
                ClueScreen.demoPaused = true;
                ClueScreen.demoPauseStart = System.currentTimeMillis();
            }
            ClueScreen.run();
            break;
        case 1:
            if (ClueScreen.demoTimerActive)
            {
                ClueScreen.checkTimeLimit();
            }
            ClueScreen.update();
            break;
        default:
            break;
        }
    }

    public final void render(Graphics g)
    {
        switch (gameState)
        {
        case 0:
            ClueScreen.paint(g);
            break;
        case 1:
            ClueScreen.paintScreen(g);
            break;
        default:
            break;
        }
        // Drawn after the scene so the overlay covers it; this is also the call that counts the
        // fade timers down.
        drawFade(g);
    }

    static boolean isQueueEmpty()
    {
        return queueSize == 0;
    }

    /**
     * Clearing the palette column drops references to earlier arrays; the other columns are simply
     * overwritten as new entries are added from index 0.
     */
    static void resetQueue()
    {
        queueSize = 0;
        loadedCount = 0;
        queueHead = 0;
        subIndex = 0;
        doneCount = 0;
        int i = 0;
        while (i < queuePaletteIds.length)
        {
	        queuePaletteIds[i] = null;
	        i++;
        }
    }

    /**
     * True once processQueue has advanced queueHead to queueSize; right after resetQueue both are
     * 0, so an empty queue counts as ready.
     */
    static boolean isQueueReady()
    {
        return queueHead == queueSize || isQueueEmpty();
    }

    // Inserts line breaks so that no line is wider than maxWidth; returns the number of lines
    static int wrapText(StringBuffer out, int maxWidth)
    {
        int length = out.length();
        int lastSpace = -1;
        int lastBreak = -1;
        int lineWidth = 0;
        int lineCount = 1;
        int i = 0;
        while (i < length)
        {
            char c = out.charAt(i);
            if (c == '\r')
            {
                // The carriage return is removed and i stepped back, so the i++ at the bottom
                // lands on the character that moved into its place.
                out.deleteCharAt(i);
                length--;
                i--;
            }
            else
            {
                if (c == ' ')
                {
                    lastSpace = i;
                }
                else if (c == '.'
                         || c == '-'
                         || c == ','
                         || c == '@')
                {
                    lastBreak = i;
                }
                else if (c == '\n' && i < length - 1)
                {
                    // An explicit line break starts a new line without being measured; a newline
                    // as the very last character falls through and is measured like any other
                    // character.
                    lastSpace = -1;
                    lastBreak = -1;
                    lineCount++;
                    lineWidth = 0;
                    i++;
                    continue;
                }
                // Spaces and punctuation are measured as well, so they count toward the line
                // width.
                lineWidth += instance.measureChar(c);
                if (lineWidth > maxWidth)
                {
                    if (lastSpace < 0)
                    {
                        if (lastBreak < 0)
                        {
                            // With no break candidate the newline goes before the current
                            // character, which the i++ below reaches again and measures as the
                            // first on the new line.
                            out.insert(i, '\n');
                            lineCount++;
                            length++;
                        }
                        else
                        {
                            // The break goes after the punctuation, which stays on this line.
                            out.insert(lastBreak + 1, '\n');
                            i = lastBreak + 1;
                            lineCount++;
                            lastBreak = -1;
                            length++;
                        }
                    }
                    else
                    {
                        // The last space becomes the newline and scanning restarts just after it
                        // at width 0, re-measuring characters already counted. With maxWidth 20,
                        // characters 6 wide and "ab cd", the c reaches 24, index 2 becomes a
                        // newline and the call returns 2.
                        out.setCharAt(lastSpace, '\n');
                        i = lastSpace;
                        lineCount++;
                        lastSpace = -1;
                        lastBreak = -1;
                    }
                    lineWidth = 0;
                }
            }
            i++;
        }
        return lineCount;
    }

    static void appendFormatted(StringBuffer sb, String format, int value)
    {
        appendFormatted(sb, format, value, null);
    }

    static void appendFormatted(StringBuffer sb, String format, String value)
    {
        appendFormatted(sb, format, 0, value);
    }

    /**
     * Each single % is replaced by the value and the character after it is kept, so "x%y" with 7
     * gives "x7y" and "Score %d" with 5 gives "Score 5d"; "%%" yields one %, and a % at the very
     * end appends the value. Every placeholder gets the same value, and a null svalue selects the
     * int, so the String overload with null appends 0.
     */
    private static void appendFormatted(StringBuffer sb, String format, int value, String svalue)
    {
        int length = format.length();
        boolean pending = false;
        int i = 0;
        while (i < length)
        {
            char c = format.charAt(i);
            if (c == '%')
            {
                if (!pending)
                {
                    pending = true;
                    i++;
                    continue;
                }
                // Second % of a pair: pending is dropped and the % itself is appended below.
                pending = false;
            }
            else
            {
                if (pending)
                {
                    if (svalue == null)
                    {
                        sb.append(value);
                    }
                    else
                    {
                        sb.append(svalue);
                    }
                    pending = false;
                }
            }
            sb.append(c);
            i++;
        }
        if (pending)
        {
            if (svalue == null)
            {
                sb.append(value);
            }
            else
            {
                sb.append(svalue);
            }
        }
    }

    static ImageSprite[] loadSprites(int id)
    {
        return ResourceLoader.load(id);
    }

    /**
     * Reads the raw bytes of dataId and builds sprites from them under id.
     */
    private static ImageSprite[] loadSpriteFrame(int id, int dataId)
    {
        return ResourceLoader.loadGlyphs(id, ResourceLoader.loadBytes(dataId));
    }

    static ImageSprite[] loadAnimation(int id, int animId, int slot)
    {
        ImageSprite[] loaded = ResourceLoader.load(id);
        instance.loadSprite(animId);
        // Reads the start flag at queueHead, so this must run while processQueue still points at
        // the entry being loaded, before queueHead advances.
        if (queueStartsAnim[queueHead])
        {
            instance.startAnim(slot, animId, 0);
        }
        return loaded;
    }

    // Performs the next step of the loading queue
    static void processQueue()
    {
        // Dispatches on the entry at queueHead without comparing it to queueSize, so callers check
        // isQueueReady first; a type outside 1 to 6 leaves queueHead where it is.
        switch (queueTypes[queueHead])
        {
        case 1:
            frameSlots[queueSlots[queueHead]] = ResourceLoader.load(queueIds[queueHead]);
            queueHead++;
            return;
        case 2:
            frameSlots[queueSlots[queueHead]] = loadSpriteFrame(queueIds[queueHead], queuePaletteIds[queueHead][0]);
            // Type 2 counts in both doneCount and queueHead, so it moves the drawLoading progress
            // by two.
            doneCount++;
            queueHead++;
            return;
        case 3:
            // One frame per call until all listed frames are loaded
            if (subIndex == 0)
            {
                frameSlots[queueSlots[queueHead]] = new ImageSprite[queuePaletteIds[queueHead].length];
            }
            // An entry with N frames takes N + 1 calls: N that load one frame each, then one that
            // resets subIndex and moves on. Each frame call adds to doneCount so drawLoading
            // advances during long entries.
            if (subIndex < queuePaletteIds[queueHead].length)
            {
                frameSlots[queueSlots[queueHead]][subIndex] = loadSpriteFrame(queueIds[queueHead], queuePaletteIds[queueHead][subIndex])[0];
                subIndex++;
                doneCount++;
                return;
            }
            subIndex = 0;
            queueHead++;
            return;
        case 4:
            frameSlots[queueSlots[queueHead]] = loadAnimation(queueIds[queueHead], queueExtraIds[queueHead], queueSlots[queueHead]);
            queueHead++;
            return;
        case 5:
            {
                int slot = queueSlots[queueHead];
                int animId = queueExtraIds[queueHead];
                frameSlots[slot] = loadSpriteFrame(queueIds[queueHead], queuePaletteIds[queueHead][0]);
                instance.loadSprite(queueExtraIds[queueHead]);
                instance.startAnim(slot, animId, 0);
                queueHead++;
                doneCount++;
                return;
            }
        // paletteAdjust also reads queueSlots[queueHead], which is why queueHead advances only
        // after it returns.
        case 6:
            // Type 6 writes into fontSlots rather than frameSlots, at the entry's slot.
            paletteAdjust(queueIds[queueHead], queueExtraIds[queueHead]);
            queueHead++;
            return;
        default:
            break;
        }
    }

    /**
     * Thirteen delays, all 4, so frames 0 to 12 are the valid arguments.
     */
    static int frameDelay(int frame)
    {
        return frameDelays[frame];
    }

    static void clearArray(int[] array)
    {
        int i = 0;
        while (i < array.length)
        {
	        array[i] = 0;
	        i++;
        }
    }

    // Reads the cheat key sequence; returns the index of the matched cheat or -1
    static int checkCheat()
    {
        // Cleared on every call, so cheatActivated is true only for the call on which a sequence
        // matched.
        cheatActivated = false;
        if (instance.wasKeyPressed((byte) 3))
        {
            // Key 3 starts or restarts recording; until then cheatProgress stays -1 and the other
            // keys are ignored.
            cheatProgress = 0;
        }
        else if (cheatProgress >= 0)
        {
            // Only one recorded key is taken per call, in this order of checks.
            if (instance.wasKeyPressed((byte) 17))
            {
                cheatInput[cheatProgress++] = 1;
            }
            else if (instance.wasKeyPressed((byte) 19))
            {
                cheatInput[cheatProgress++] = 3;
            }
            else if (instance.wasKeyPressed((byte) 23))
            {
                cheatInput[cheatProgress++] = 7;
            }
            else if (instance.wasKeyPressed((byte) 25))
            {
                cheatInput[cheatProgress++] = 9;
            }
        }
        if (cheatProgress >= cheatInput.length)
        {
            cheatProgress = -1;
            // pos walks cheatSequence four bytes per code and the inner loop never exits early, so
            // code k always compares against indices 4k to 4k+3. The first matching code is
            // returned, and recording stays off until key 3 is pressed again.
            int pos = 0;
            for (int code = 0; code < cheatCount; code++)
            {
                boolean match = true;
                for (int j = 0; j < cheatInput.length; j++)
                {
                    if (cheatInput[j] != cheatSequence[pos++])
                    {
                        match = false;
                    }
                }
                if (match)
                {
                    cheatActivated = true;
                    return code;
                }
            }
        }
        return -1;
    }

    /**
     * Clears the repeat timers and held flags of all 32 tracked keys before resetting the canvas
     * key state.
     */
    static void resetKeys()
    {
        for (int i = 0; i < KEY_MAX; i++)
        {
            keyTimes[i] = 0;
            keyHeld[i] = false;
        }
        instance.resetKeyState();
    }

    // True on the first press and then repeatedly while the key is held
    static boolean isKeyRepeated(int key, int repeatDelay)
    {
        if (!instance.isKeyDown((byte) key))
        {
            keyTimes[key] = 0;
            keyHeld[key] = false;
            return false;
        }
        // Until 250 ms have passed since keyTimes the key reports false. Pressed at nowMs 1000 it
        // fires at once because keyTimes is 0, again at 1500, then at 1750, 2000 and every 250 ms
        // after.
        if (nowMs - keyTimes[key] < KEY_HOLD_DELAY)
        {
            return false;
        }
        // The first firing of a hold pushes keyTimes 250 ms into the future, doubling the wait
        // before the second firing.
        if (!keyHeld[key])
        {
            keyTimes[key] = nowMs + KEY_HOLD_DELAY;
        }
        else
        {
            keyTimes[key] = nowMs;
        }
        keyHeld[key] = true;
        return true;
    }

    /**
     * Text naming the mode and current sound id, rebuilt on every setMusic call.
     */
    private String modeLabel;
    /**
     * Both count down from 300 by elapsedTicks inside drawFade; 0 means idle.
     */
    private static int fadeInTimer = 0;
    private static int fadeOutTimer = 0;
    /**
     * Parallel queue columns indexed by entry position: resource id, target slot, extra id
     * (animation or palette effect), start flag, frame data ids and entry type 1 to 6, each 30
     * entries long.
     */
    private static int[] queueIds = new int[30];
    private static int[] queueSlots = new int[30];
    private static int[] queueExtraIds = new int[30];
    private static boolean[] queueStartsAnim = new boolean[30];
    private static int[][] queuePaletteIds = new int[30][];
    private static int[] queueTypes = new int[30];
    private static int queueSize = 0;
    private static int loadedCount = 0;
    /**
     * Counts sub-steps of types 2, 3 and 5; drawLoading adds it to queueHead for its progress.
     */
    private static int doneCount = 0;
    private static int queueHead;
    /**
     * Position inside the current type 3 entry; 0 means its frame array has not been allocated
     * yet.
     */
    private static int subIndex;
    /**
     * Loaded on the first drawLoading call and kept afterward; drawLoading indexes up to frame 8,
     * so it needs at least 9 frames.
     */
    private static ImageSprite[] loadingFrames = null;
    private final static byte[] cheatSequence =  {1, 1, 3, 1, 1, 1, 9, 1};
    /**
     * Four bytes per code, matching the length of cheatInput, so 8 bytes give 2 codes.
     */
    private final static int cheatCount = cheatSequence.length / 4;
    /**
     * -1 means not recording; otherwise the index of the next input byte.
     */
    private static int cheatProgress = -1;
    private final static byte[] cheatInput = new byte[4];
    static boolean cheatActivated = false;
    private static long startTime;
    private static int nowMs;
    private final static int KEY_MAX = 32;
    private final static int KEY_HOLD_DELAY = 250;
    /**
     * Indexed by key number, so isKeyRepeated accepts keys 0 to 31 only.
     */
    private final static int[] keyTimes = new int[KEY_MAX];
    private final static boolean[] keyHeld = new boolean[KEY_MAX];
    private static int[] soundIds =  {21504, 21505, 21506, 21507, 21508, 21509, 21510, 21511, 21512, 21513, 21514};
    /**
     * Parallel to soundIds and passed to play as its loop argument; entries of -1 are the ones
     * setMusic restarts when sound comes back on.
     */
    static int[] soundLoops =  {-1, -1, -1, -1, -1, 1, 1, -1, -1, -1,  -1};
    private static boolean soundStopped = true;

    /**
     * Colour ramps of packed 0xRRGGBB values: source byte 0 maps to the first entry and higher
     * bytes blend toward the last. Palette ids 1 to 10 pick the ramps below; every other id uses
     * this one.
     */
    private static final int[] colorsBase = {16382457, 9474192, 0};
    private static final int[] colorsGray = {13684944, 12632256, 9474192, 0};
    private static final int[] colorsBlackToGray = {0, 3158064, 11579568};
    private static final int[] colorsDarkToWhite = {2105376, 9474192, 16382457};
    private static final int[] colorsLightToDark = {14737632, 9474192, 2105376};
    private static final int[] colorsCyan = {1329740, 2807253};
    private static final int[] colorsTeal = {0, 540736, 2807253};
    private static final int[] colorsDarkToGray = {3684408, 7303023, 10000536};
    private static final int[] colorsOrange = {2891794, 4466700, 14578176};
    private static final int[] colorsRedToWhite = {15615044, 15754854, 15955831, 16777215};
    private static final int[] colorsGrayToBlack = {13684944, 10526880, 9474192, 0};

    // Recolours the shared palette data by interpolating along a colour ramp
    private static void paletteAdjust(int imageId, int paletteId)
    {
        if (paletteId != -1)
        {
            byte[] src = GameCanvas.loadResource(2054);
            byte[] dst = new byte[src.length];
            int[] colorRamp = colorsBase;
            switch (paletteId)
            {
            default:
                break;
            case 1:
                colorRamp = colorsGray;
                break;
            case 2:
                colorRamp = colorsBlackToGray;
                break;
            case 3:
                colorRamp = colorsDarkToWhite;
                break;
            case 4:
                colorRamp = colorsLightToDark;
                break;
            case 5:
                colorRamp = colorsCyan;
                break;
            case 6:
                colorRamp = colorsTeal;
                break;
            case 7:
                colorRamp = colorsDarkToGray;
                break;
            case 8:
                colorRamp = colorsOrange;
                break;
            case 9:
                colorRamp = colorsRedToWhite;
                break;
            case 10:
                colorRamp = colorsGrayToBlack;
                break;
            }
            // The last 4 bytes are left out, so only whole triples before them are processed; dst
            // starts zeroed and only the bytes written below are set.
            int tripleCount = (dst.length - 4) / 3;
            int k = 0;
            // A leading -1, 0, -1 triple is copied unchanged, and k makes the loops below skip it.
            if (src[0] == -1
                    && src[1] == 0
                    && src[2] == -1)
            {
	            dst[0] = -1;
                dst[1] = 0;
                dst[2] = -1;
                k = 1;
            }
            int t = 2;
            while (t >= 0)
            {
                // t selects the channel: t = 2 handles byte 0 of each triple with shift 16, t = 1
                // byte 1 with shift 8, t = 0 byte 2 with shift 0.
                int s = 2 - t;
                int i = 0;
                if (k != 0)
                {
                    s += 3;
                    i = 1;
                }
                while (i < tripleCount)
                {
                    // The source byte scaled by ramp length minus 1 splits into a ramp index (high
                    // part) and a blend weight out of 256 (low byte). The highest index is (255 *
                    // (n - 1)) >> 8, at most n - 2, so index + 1 stays inside the ramp.
                    int v = (src[s] & 255) * (colorRamp.length - 1);
                    int index = v >> 8;
                    int frac = v & 255;
                    // Addition binds tighter than the shift, so the whole weighted sum is divided
                    // by 256. With a 3-entry ramp and source byte 200: v = 400, index 1, frac 144,
                    // giving entry 1 weighted 112 plus entry 2 weighted 144, shifted right by 8.
                    int blended = (colorRamp[index] >> (t << 3) & 255) * (256 - frac) + (colorRamp[index + 1] >> (t << 3) & 255) * frac >> 8;
                    dst[s] = (byte)blended;
                    s += 3;
                    i++;
                }
                t--;
            }
            GameCanvas.writeChunkCrc(dst);
            GameScreen.fontSlots[queueSlots[queueHead]] = GameCanvas.loadGlyphs(imageId, dst);
        }
        else
        {
            GameScreen.fontSlots[queueSlots[queueHead]] = ResourceLoader.load(imageId);
        }
    }

    static void drawLoading(Graphics g)
    {
        // Progress counts finished entries plus sub-steps, so it can exceed queueSize - 1 and is
        // clamped below.
        int done = queueHead + doneCount;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (loadingFrames != null)
        {
            int displayed = 0;
            if (queueSize > 1)
            {
                // Maps progress to frames 0 to 8: with queueSize 7 and done 3, 3 * 8 / 6 gives
                // frame 4; with a single entry frame 0 stays shown.
                displayed = done * 8 / (queueSize - 1);
            }
            if (displayed > 8)
            {
                displayed = 8;
            }
            // Shift binds looser than subtraction, so this centres the frame, using the size of
            // frame 0 for every frame.
            loadingFrames[displayed].drawRotated(g, screenWidth - loadingFrames[0].width >> 1, screenHeight - loadingFrames[0].height >> 1, 0);
        }
        else
        {
            // On the first call only the black fill appears; the frames are loaded here and drawn
            // from the next call on.
            int hudId = 22528;
            loadingFrames = ResourceLoader.load(hudId);
        }
    }
}
