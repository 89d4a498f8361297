/*
 * Runs a line-drawing area-capture game on a 208 by 208 full-screen canvas. run() is requeued
 * through Display.callSerially at most once every 40 ms and, depending on the shared static state
 * code, counts down the logo and loading screens or calls updateFrame. keyPressed and keyReleased
 * turn keys into held flags, menu moves and keyFlags bits. Each game frame moves the player, lets
 * wallTracker and lineEditor turn a finished line into captured rectangles, then updates hazards,
 * enemies, the bonus target, bullets and particles, all kept in fixed-size parallel arrays where
 * WallTracker.NO_POINT marks a free slot. Settings, the saved game and the score table live in
 * record stores "A", "C" and "B", and all text comes from key lookups in the /s.b resource.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A game canvas. Implements main game loop. Perform loading of levels and progress display.
 * Draw all elements of the game.
 */
public final class GameView extends GameCanvas implements Runnable {

    /**
     * Splash picture drawn centred on the logo, loading, menu and options screens. It is replaced
     * by /s.png when the logo countdown ends, and every screen skips drawing it while it is null.
     */
    public static Image splash;
    /**
     * Shared scratch buffer for numbers and labels. Every user calls setLength(0) before
     * appending, and loadText leaves the decoded resource text here for handleMenuSelect to wrap.
     */
    public static final StringBuffer textBuffer = new StringBuffer();

    /**
     * Tone data returned by getSoundBytes(0); playSfx plays it when an enemy is captured.
     */
    private static final byte[] captureTone = {
        2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0
    };

    /**
     * Tone data returned by getSoundBytes(1); playSfx(1) plays it when a bonus is collected and
     * whenever playTestTone runs.
     */
    private static final byte[] bonusTone = {
        2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0
    };

    /**
     * Images indexed by their resource number, so images[n] comes from "/n.png". A slot stays null
     * if that resource failed to load.
     */
    public static Image[] images = new Image[20];

    /**
     * Filled by initSprites from the matching images entries. Slots 0, 13, 16 and 19 stay null
     * because those images are drawn directly.
     */
    public static Sprite[] sprites = null;
    /**
     * Size of one cell of the ten-digit strip in images[0], used to lay out the HUD numbers.
     */
    public static int digitWidth, digitHeight;

    /**
     * Sizes and half sizes of the player sprite (2) and the bonus target sprite (15), cached for
     * reference pixels, hit boxes and centring, and the height of the HUD icon sprite (1).
     */
    public static int playerWidth, playerHeight, halfPlayerWidth,
                      halfPlayerHeight, targetSpriteWidth, targetSpriteHeight, halfTargetSpriteWidth,
                      halfTargetSpriteHeight, iconHeight;

    /**
     * Indexed by enemy kind, not by sprite number: initSprites copies sprite 3 into kind 0, sprite
     * 10 into kind 5, sprite 7 into kind 8 and so on. Every enemy box and placement reads its size
     * from here.
     */
    public static int[] spriteWidths = new int[10];

    public static int[] spriteHeights = new int[10];
    /**
     * Memo for cachedString, so menu callbacks do not rescan /s.b on every draw.
     */
    public Hashtable stringCache = new Hashtable();

    /**
     * Progress of loadImages; the loading bar in paintStartScreens reads loadIndex out of
     * imageCount.
     */
    public int loadIndex = 0, imageCount = 0;
    public static Font font = Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL);

    /**
     * Row pitch used by every text layout; updateLineHeight recomputes it from font.
     */
    public static int lineHeight = font.getHeight() + 1;

    // Screen state: 1 logo, 3 main menu, 5 playing, 6 level cleared, 8 options, 11 instructions,
    // 12 life lost, 13 level start, 14 game completed, 15 game over, 16 loading, 17 pause menu,
    // 18 in-game options, 19 sound prompt, 20 picture gallery
    public static int state, stateTimer = 3000;

    /**
     * Time of the last completed run() step, compared against 40 ms to throttle frames.
     */
    private static long lastFrameTime = 0L;

    // keyFlags bits: 2 up, 4 left, 0x20 right, 0x40 down; fire adds 0x100
    public static int lastGameAction = 9999, lastKeyCode = 0, keyFlags = 0;
    /**
     * True between keyPressed and keyReleased. While it is false, setKeyFlags reports no key as
     * held, so single-shot menu actions fire once per press.
     */
    public static boolean keyHeld = false;

    /**
     * Per-key booleans recomputed by setKeyFlags on every key event. The menu handlers read them,
     * while gameplay reads keyFlags instead.
     */
    public static boolean leftSoftHeld, rightSoftHeld, fireHeld, leftHeld, rightHeld, upHeld, downHeld;

    /**
     * drawBackground sets panelLeft to 41 and panelInset to 82, so every panel is 208 - 82 = 126
     * pixels wide and centred.
     */
    public int initialY = 200,
               panelLeft = 0, panelInset = 0;

    /**
     * Each store is opened and closed within a single operation, so these handles are only held
     * briefly.
     */
    public static RecordStore settingsStore = null, saveStore = null;

    /**
     * Score table as parallel Vectors: index i in scoreNames and scoreValues forms one entry. The
     * table is kept sorted highest first and capped at five entries.
     */
    public Vector scoreNames = new Vector();
    public Vector scoreValues = new Vector();

    public static int score;

    public static final Random random = new Random();
    /**
     * Gates playSfx, which plays the tone sounds; sfxVolume sets their gain.
     */
    public static boolean sfxOn;
    public static byte sfxVolume;
    /**
     * The current tone. playSfx stops and releases it before creating the next one.
     */
    private Sound sound = null;

    /**
     * Gates playMusic, which plays the MIDI player; musicVolume sets its VolumeControl level. The
     * options screen steps musicVolume by 5 between 0 and 100.
     */
    public static boolean musicOn;
    public static byte musicVolume;
    /**
     * Created by playMusic and released by stopMusic; null whenever no MIDI is loaded.
     */
    private Player player = null;

    /**
     * Checked by vibrate, so nothing vibrates while it is false.
     */
    public static boolean vibrateOn;

    /**
     * Score screen built by createMenu only when needed, and dropped again to free memory.
     */
    public Menu menu = null;

    /**
     * Player reference pixel on the playfield; updatePlayer clamps it to the board edges.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Pixels moved per frame: 2 normally, 4 during a speed boost, halved (at least 1) on a slowing
     * trap.
     */
    public static int playerStep;
    // 0 up, 1 left, 2 down, 3 right
    public static int playerDirection;
    public static int lives;
    /**
     * The invincibility flag. invincibleTimer counts it down in milliseconds: updatePlayer
     * subtracts 40 per frame and clears the flag when the timer reaches zero.
     */
    public static boolean invincible;
    public static int invincibleTimer;
    /**
     * Milliseconds left of the speed boost; it only counts down while playerStep is 4.
     */
    public static int speedBoostTimer;

    /**
     * Animation frame 0 to 3 of sprites[2].
     */
    public static int playerFrame;
    // how many times player position was not changed
    public static int stillCounter;

    /**
     * Enemy pool of 50 parallel slots. An enemyX of NO_POINT marks a free slot, and every loop
     * skips such slots.
     */
    public static int[] enemyX = new int[50];
    public static int[] enemyY = new int[50];
    /**
     * Pixels moved per frame; spawnEnemy always sets 1.
     */
    public static int[] enemySpeed = new int[50];
    /**
     * Direction of travel. As moveEnemy shows, 0 to 3 are straight moves (up, left, down, right)
     * and 4 to 7 are diagonals: 4 up-left, 5 up-right, 6 down-right, 7 down-left.
     */
    public static int[] enemyMoveType = new int[50];
    // Enemy kind: 3 runs along the drawn line, 5 leads a chain of kinds 6 and 7,
    // 8 fires bullets, 9 drops hazards
    public static int[] enemyKind = new int[50];
    /**
     * Animation column, 0 or 1. drawEnemies adds a row offset for kinds 3 and 5.
     */
    public static int[] enemyFrame = new int[50];
    /**
     * Slot of the enemy this one follows or was spawned by, or NO_POINT for none; hasChildren scans
     * it.
     */
    public static int[] enemyParent = new int[50];
    // frames a chain link waits before following its parent
    public static int[] enemyDelay = new int[50];
    /**
     * Milliseconds until the kind's timed action in updateEnemies; NO_POINT means the enemy has no
     * timed action.
     */
    public static int[] enemyTimer = new int[50];
    /**
     * When true, every move of this enemy emits a fireSpread burst. spawnEnemy sets it from its
     * fire argument, which is false for a chain leader and for every chain link except the last.
     */
    public static boolean[] enemyFires = new boolean[50];
    /**
     * Shared by all kind 8 enemies: 1 while they stand still after firing a ring of bullets, 0
     * while they move.
     */
    public static int bossPhase;

    /**
     * Milliseconds until the bonus target next appears or disappears, set by resetTargetTimer.
     */
    public static int targetTimer;
    /**
     * Bonus target position; a targetX of NO_POINT means no target is shown.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Reward kind 0 to 4; it picks the effect in updateTarget and the sprite row in drawTarget.
     */
    public static int targetKind;
    /**
     * Animation column 0 or 1 of the target.
     */
    public static int targetFrame;

    /**
     * Bullet pool of 8 slots, free when bulletX is NO_POINT. Directions use the same 0 to 7 codes
     * as enemyMoveType.
     */
    public static int[] bulletX = new int[8];
    public static int[] bulletY = new int[8];
    public static int[] bulletDirection = new int[8];
    // Hazard kind: 0 solid block, 1 timed trap that slows the player
    public static Rect[] hazards = new Rect[10];
    /**
     * Per-hazard kind, animation frame and timer. hazardTimer counts down in milliseconds for
     * timed traps; NO_POINT keeps a hazard until it is captured or the level restarts.
     */
    public static int[] hazardKind = new int[10];
    public static int[] hazardFrame = new int[10];
    public static int[] hazardTimer = new int[10];
    /**
     * Particle pool of 400 parallel slots, free when effectX is NO_POINT. Velocities are in tenths
     * of a pixel per frame, and life counts frames.
     */
    public static int[] effectX = new int[400];
    public static int[] effectY = new int[400];
    public static int[] effectVelX = new int[400];
    public static int[] effectVelY = new int[400];
    public static int[] effectAccelX = new int[400];
    public static int[] effectAccelY = new int[400];
    public static int[] effectColor = new int[400];
    public static int[] effectSize = new int[400];
    public static int[] effectLife = new int[400];
    /**
     * How each particle is drawn: an image if one is set, else a sprite frame, else a filled
     * square of effectColor and effectSize.
     */
    public static Image[] effectImages = new Image[400];
    public static Sprite[] effectSprites = new Sprite[400];
    public static int[] effectFrame = new int[400];

    /**
     * Guards run(), so initSprites loads all images only once.
     */
    public static boolean spritesReady = false;
    /**
     * Whether record store "C" holds a saved game; this decides whether the first main-menu row
     * can be selected.
     */
    public static boolean hasSave;

    /**
     * boardTop is the first playfield row below the HUD and is computed in initSprites;
     * boardMargin insets the board on the other sides.
     */
    public static int // Rectangular playfield boundaries
                boardTop, boardMargin = 0;

    /**
     * Picture revealed in captured areas, also reused for the level-cleared screen and the
     * gallery. It is set to null to free memory and reloaded on demand.
     */
    public static Image levelImage;

    public static boolean pictureShown;
    /**
     * Zero-based level number. The HUD shows level + 1; clearing level 9 makes it 10, which
     * handleKeyActions treats as the game being completed.
     */
    public static int level;
    /**
     * galleryPage is the current gallery page. unlockedLevels is how many pictures have been
     * uncovered, and it is saved with the settings.
     */
    public static int galleryPage = 0, unlockedLevels = 0;

    /**
     * Directions decoded from keyFlags at the start of updatePlayer.
     */
    public static boolean movingLeft, movingRight, movingUp, movingDown;

    // Time left at user 'disposal' (in milliseconds)
    public static int timeLeft;

    // Do we need to fully redraw HUD?
    public static boolean needsRedraw;

    /**
     * Receives lineEditor.findSnapPoint's result when a kind 3 enemy sits on the line.
     */
    public static Point snapPoint = new Point(0, 0);

    /**
     * Scratch rectangle reused for enemy bounds and spawn checks, so its contents are only valid
     * right after being set.
     */
    public static Rect tempRect = new Rect(0, 0, 0, 0);
    public static LineEditor lineEditor = new LineEditor();
    // WallTracker instance (managing playfield as a set of rectangles)
    public static WallTracker wallTracker = new WallTracker();

    // Area of the initial empty playfield
    public static int boardArea;

    // Index of the level picture currently loaded
    public static int levelImageIndex = -1;
    /**
     * 208 by 208 board picture. buildBoardImage paints the empty board, updateCursor copies
     * levelImage into each captured rectangle, and drawGame blits the picture below the HUD every
     * frame.
     */
    public static Image offscreen = Image.createImage(208, 208);

    /**
     * gridCount by gridSize character grid, allocated in the constructor as 4 by 4.
     */
    public static int gridSize, gridCount;
    public static char[][] grid;
    /**
     * Score popup pool of 20 slots, free when popupX is NO_POINT. Each popup shows popupValue for
     * popupLife paints.
     */
    public static int[] popupX = new int[20], popupY = new int[20];
    public static int[] popupValue = new int[20], popupLife = new int[20];

    /**
     * Wrapped lines for whichever text screen is current: the sound prompt, the level-start
     * message, the gallery notice or the instructions.
     */
    public Vector textLines;

    /**
     * Paging state for the instructions screen, set in handleMenuSelect.
     */
    public int linesPerPage,

               pageIndex,

               pageCount;
    /**
     * menuIndex is the selected row of the main or pause menu; optionIndex is the selected row 0
     * to 4 of the options list.
     */
    public static int menuIndex, optionIndex;

    /**
     * Labels of the main menu (7 entries) and the pause menu (4 entries), read once from the
     * string table in the constructor.
     */
    private Vector mainItems = null, pauseItems = null;

    /**
     * Scratch vectors for one capture in updateCursor: pathA and pathB receive
     * lineEditor.buildRegions output, and pathC and pathD receive the WallTracker.computeMerged
     * rectangles.
     */
    public Vector pathA = new Vector(), pathB = new Vector(), pathC = new Vector(), pathD = new Vector();

    /**
     * Allocates 20 empty sprite slots; initSprites fills the ones it needs right after.
     */
    private static void createSprites() {
        sprites = new Sprite[20];
    }

    /**
     * For each resource number, repaints first so the loading bar shows the current index, runs
     * the collector to make room, then loads "/<n>.png" into images[n]. A failed load is ignored
     * and leaves that slot null.
     */
    private void loadImages(final byte[] numbers) {
        int iLen = numbers.length;
        this.imageCount = iLen;

        for (int i = 0; i < iLen; i++) {
            this.loadIndex = i;
            // repaintNow waits for paint to finish, so the bar advances even though this loop runs
            // inside run().
            repaintNow();
            System.gc();
            try {
                images[numbers[i]] = Image.createImage(new
                        StringBuffer()
                        .append("/")
                        .append(numbers[i])
                        .append(".png")
                        .toString());
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Starts the menu music, loads all twenty images, cuts the sheets into sprites and caches
     * their sizes. It must finish before the game is drawn, and spritesReady records that it has
     * run.
     */
    private void initSprites() {
        startMusic();
        loadImages(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                              10, 11, 12, 13, 14, 15, 16, 17,
                              18, 19
                             });

        createSprites();
        // Column and row counts match each sheet's layout. Sprite 2 has four walk frames; sprites
        // 6 and 10 have four rows of two frames, one row per direction; sprite 15 has five rows of
        // two frames, one row per target kind; sprite 14 has eight frames.
        sprites[1] = makeSprite(images[1], 3, 1);
        sprites[2] = makeSprite(images[2], 4, 1);
        sprites[3] = makeSprite(images[3], 2, 1);
        sprites[4] = makeSprite(images[4], 2, 1);
        sprites[5] = makeSprite(images[5], 2, 1);
        sprites[6] = makeSprite(images[6], 2, 4);
        sprites[7] = makeSprite(images[7], 2, 1);
        sprites[8] = makeSprite(images[8], 2, 1);
        sprites[9] = makeSprite(images[9], 2, 1);
        sprites[10] = makeSprite(images[10], 2, 4);
        sprites[11] = makeSprite(images[11], 2, 1);
        sprites[12] = makeSprite(images[12], 2, 1);
        sprites[14] = makeSprite(images[14], 8, 1);
        sprites[15] = makeSprite(images[15], 2, 5);
        sprites[17] = makeSprite(images[17], 2, 1);
        sprites[18] = makeSprite(images[18], 2, 2);

        // images[0] is a strip of ten equal digit cells, read by drawNumber.
        digitWidth = images[0].getWidth() / 10;
        digitHeight = images[0].getHeight();

        // HUD height: the header strip image, a one-pixel gap, the time bar sprite, then another
        // gap. For example 20 + 1 + 6 + 1 = 28, so the playfield starts at row 28.
        boardTop = images[16].getHeight() + 1 + sprites[17].getHeight() + 1;
        // Copies indexed by enemy kind, so enemy code can read spriteWidths[enemyKind[i]]
        // directly.
        spriteWidths[0] = sprites[3].getWidth();
        spriteHeights[0] = sprites[3].getHeight();
        spriteWidths[1] = sprites[4].getWidth();
        spriteHeights[1] = sprites[4].getHeight();
        spriteWidths[2] = sprites[5].getWidth();
        spriteHeights[2] = sprites[5].getHeight();
        spriteWidths[3] = sprites[6].getWidth();
        spriteHeights[3] = sprites[6].getHeight();
        spriteWidths[8] = sprites[7].getWidth();
        spriteHeights[8] = sprites[7].getHeight();
        spriteWidths[9] = sprites[8].getWidth();
        spriteHeights[9] = sprites[8].getHeight();
        spriteWidths[5] = sprites[10].getWidth();
        spriteHeights[5] = sprites[10].getHeight();
        spriteWidths[6] = sprites[11].getWidth();
        spriteHeights[6] = sprites[11].getHeight();
        spriteWidths[7] = sprites[12].getWidth();
        spriteHeights[7] = sprites[12].getHeight();

        playerWidth = sprites[2].getWidth();
        playerHeight = sprites[2].getHeight();
        halfPlayerWidth = playerWidth / 2;
        halfPlayerHeight = playerHeight / 2;

        targetSpriteWidth = sprites[15].getWidth();
        targetSpriteHeight = sprites[15].getHeight();
        halfTargetSpriteWidth = targetSpriteWidth / 2;
        halfTargetSpriteHeight = targetSpriteHeight / 2;

        iconHeight = sprites[1].getHeight();

        spritesReady = true;
    }

    /**
     * Scans /s.b, which holds a count followed by that many UTF key and value pairs, and returns
     * the trimmed value of the first matching key. It returns null when the key is absent or the
     * read fails. The resource is reopened and read from the start on every call.
     */
    private String lookupString(final String key) {
        DataInputStream is = null;
        InputStream stream = null;
        String text = null;
        try {
            stream = this.getClass().getResourceAsStream("/s.b");
            is = new DataInputStream(stream);
            final int count = is.readInt();
            for (int i = 0; i < count; i++) {
                final String k = is.readUTF();
                final String v = is.readUTF();
                if (k.equals(key)) {
                    text = v.trim();
                    break;
                }
            }
            // The finally block still closes the stream after this return.
            return text;
        } catch (final Throwable th) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (final Throwable th) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the value from stringCache after the first lookup, so repeated menu drawing avoids
     * rescanning /s.b.
     */
    private String cachedString(final String key) {
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        final String value = lookupString(key);
        stringCache.put(key, value);
        return value;
    }

    /**
     * Maps 0 and 1 to the two tone arrays; any other index gives null.
     */
    private static byte[] getSoundBytes(final int index) {
        if (index == 0) {
            return captureTone;
        }
        if (index == 1) {
            return bonusTone;
        }
        return null;
    }

    /**
     * Stops the MIDI player and plays tone 1, so each option change is heard on the tone channel
     * with the new settings.
     */
    private void playTestTone() {
        stopMusic();
        playSfx(1);
    }

    /**
     * Starts "/mm.mid" looping without end (loop count -1) unless the player is already started,
     * so repeated calls from menus do not restart the tune.
     */
    private void startMusic() {
        if (isMusicPlaying()) {
            return;
        }
        playMusic("/mm.mid", -1);
    }

    /**
     * Row pitch is the font height plus one pixel of leading.
     */
    private static void updateLineHeight() {
        lineHeight = font.getHeight() + 1;
    }

    /**
     * Centres text inside the current clip, so callers set the clip to a bar or panel first.
     * Example: a clip 126 wide at x 41 and text 60 wide give x = 41 + 33 = 74.
     */
    private static void drawCenteredText(final String text, final int y,
                                         final Graphics graphics) {
        final int centerX = graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2;
        graphics.drawString(text, centerX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Averages the clip's left edge with the canvas width minus the text width. With clipX 0, a
     * 208-wide canvas and text 50 wide, x = 158 / 2 = 79, which centres the text across the
     * screen.
     */
    private static void drawCenteredOnCanvas(final String text, final int y,
                                      final Graphics graphics, final Canvas canvas) {
        final int centerX = (graphics.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2;
        graphics.drawString(text, centerX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starts three pixels in from the clip's left edge.
     */
    private static void drawLeftText(final String text, final int y, final Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ends three pixels before the clip's right edge. Example: a clip at 41, 126 wide, and text 30
     * wide give x = 41 + 93 = 134.
     */
    private static void drawRightAlignedText(final String text, final int y,
            final Graphics graphics) {
        final int x = graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each digit from the strip by clipping to one cell and shifting the whole strip left by
     * cellW * digit, so only that digit shows. Characters outside 0-9 leave a 3-pixel gap. The
     * clip is left on the last cell, so callers set it again afterwards.
     */
    private static void drawNumber(final String line, int x, final int y, final Graphics graphics) {
        final Image image = images[0];
        final int cellW = images[0].getWidth() / 10;
        final int cellH = images[0].getHeight();
        final String digits = "0123456789";
        final int count = line.length();
        for (int i = 0; i < count; i++) {
            final int digit = digits.indexOf(line.charAt(i));
            if (digit < 0) {
                x += 3;
                continue;
            }
            graphics.setClip(x, y, cellW, cellH);
            // Example: with cell width 8, digit 3 places the strip at x - 24, which puts cell 3
            // under the clip.
            graphics.drawImage(image, x - cellW * digit, y, Graphics.LEFT | Graphics.TOP);
            // One pixel of spacing between digits.
            x += cellW + 1;
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars and drops U+FEFF. The output is
     * never longer than the input, so a char array of the input length is enough. Every lead byte
     * of 0xE0 or above is read as a three-byte form.
     */
    private static String decodeUtf8(final byte[] data) {
        final int len = data.length;
        final char[] chars = new char[len];
        int n = 0;
        for (int i = 0; i < len; i++) {
            int c = data[i] & 0xFF;
            if (c >= 0x80) {
                if (c < 0xE0) {
                    i++;
                    // Two-byte form: five payload bits from the lead byte and six from the next
                    // byte. For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                    c = ((c & 0x1F) << 6) | (data[i] & 0x3F);
                } else {
                    i++;
                    // Three-byte form: four bits from the lead byte and six from each of the next
                    // two bytes.
                    int c2 = ((c & 0xF) << 12) | ((data[i] & 0x3F) << 6);
                    i++;
                    c2 |= data[i] & 0x3F;
                    c = c2;
                    // skip the byte order mark
                    if (c == 0xFEFF) {
                        continue;
                    }
                }
            }
            chars[n++] = (char) c;
        }
        return new String(chars, 0, n);
    }

    /*
     * Frame loop: advances splash timers and the game, throttled to one step per 40 ms.
     */
    public final void run() {
        // Yielding lets the event thread deliver key events between frames.
        Thread.yield();
        // If under 40 ms have passed since the last step, the step is skipped and run() is queued
        // again, giving at most 25 steps per second.
        if (System.currentTimeMillis() - lastFrameTime < 40L) {
            Display.getDisplay(MidletApp.midlet).callSerially(this);
            return;
        }
        // Once another Displayable is current, the loop stops without requeuing itself; showNotify
        // restarts it when this canvas returns.
        if (Display.getDisplay(MidletApp.midlet).getCurrent() != this) {
            return;
        }
        switch (state) {
        // Logo: stateTimer drops by 40 per step, so 3000 ms takes 75 steps. Then the splash is
        // loaded and the loading state begins.
        case 1:
            if (stateTimer > 0) {
                stateTimer -= 40;
            } else {
                // The old image is dropped before the new one loads, so both are never held at
                // once.
                splash = null;
                System.gc();
                splash = loadImage("/s.png");
                state = 16;
                stateTimer = 3000;
                repaintNow();
            }
            Display.getDisplay(MidletApp.midlet).callSerially(this);
            break;
        case 5:
            updateFrame();
            repaint();
            Display.getDisplay(MidletApp.midlet).callSerially(this);
            break;
        // Loading: the first pass loads every image, which takes far longer than one frame. After
        // that the 3000 ms countdown runs, then the main menu opens.
        case 16:
            if (!spritesReady) {
                startMusic();
                initSprites();
            }
            if (stateTimer > 0) {
                stateTimer -= 40;
                Display.getDisplay(MidletApp.midlet).callSerially(this);
                break;
            }
            // showMainMenu queues run() itself, so returning here avoids a second queued call and
            // skips the timestamp update.
            showMainMenu();
            return;
        }
        // Only the 1, 5 and 16 branches requeue run(). In any other state the loop pauses until an
        // input handler calls redrawAndYield.
        lastFrameTime = System.currentTimeMillis();
    }

    /*
     * Derives the soft key, fire and direction states from a key code and the last game action.
     */
    private static void setKeyFlags(final int keyCode) {
        // Soft keys are matched by absolute value, so both -6/-7 and 6/7 count. Every flag is
        // false while keyHeld is false, as it is after keyReleased.
        leftSoftHeld = keyHeld && Math.abs(keyCode) == 6;
        rightSoftHeld = keyHeld && Math.abs(keyCode) == 7;
        fireHeld = keyHeld && (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE);
        leftHeld = keyHeld && (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT);
        rightHeld = keyHeld && (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT);
        upHeld = keyHeld && (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP);
        downHeld = keyHeld && (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN);
    }

    /**
     * Sets the last key code and game action to 9999, which matches no key or action, so
     * setKeyFlags turns every held flag false. This stops the press that changed screens from also
     * acting on the new screen.
     */
    private void resetKeys() {
        this.lastKeyCode = 9999;
        this.lastGameAction = 9999;
        setKeyFlags(9999);
    }

    /**
     * Clears input, repaints and queues run() to wake the frame loop after a screen change.
     */
    private void redrawAndYield() {
        resetKeys();
        repaint();
        Display.getDisplay(MidletApp.midlet).callSerially(this);
    }

    /**
     * Handles keys on the game screens: direction and fire bits while playing, and confirmation on
     * the level-cleared, life-lost, level-start and final screens.
     */
    private void handleKeyActions(final int keyCode) {
        setKeyFlags(keyCode);
        switch (state) {
        case 5:
            // Keys 9, 3, 7 and 1 set two direction bits and clear the opposite ones. For example,
            // 9 sets 0x40 (down) and 0x20 (right) and clears 6, the up and left bits.
            if (keyCode == Canvas.KEY_NUM9) {
                keyFlags = keyFlags | 0x40 | 0x20;
                keyFlags &= ~6;
            } else if (keyCode == Canvas.KEY_NUM3) {
                keyFlags = keyFlags | 2 | 0x20;
                keyFlags &= ~0x44;
            } else if (keyCode == Canvas.KEY_NUM7) {
                keyFlags = keyFlags | 0x40 | 4;
                keyFlags &= ~0x22;
            } else if (keyCode == Canvas.KEY_NUM1) {
                keyFlags = keyFlags | 2 | 4;
                keyFlags &= ~0x60;
            } else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN) {
                // Plain up and down only add their bit, so an earlier left or right bit stays set
                // until that key is released.
                keyFlags |= 0x40;
            } else if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP) {
                keyFlags |= 2;
            } else if (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT) {
                keyFlags |= 4;
                keyFlags &= ~0x20;
            } else if (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
                keyFlags |= 0x20;
                keyFlags &= ~4;
            } else if (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
                // Fire adds 256 instead of or-ing in 0x100; keyReleased clears the 0x100 bit.
                keyFlags += 256;
            }
            // A soft key during play opens the pause menu.
            if (leftSoftHeld || rightSoftHeld) {
                pauseGame();
            }
            break;
        case 6:
            // Level cleared: the first confirm shows the level picture when one was loaded, and
            // the next confirm moves on.
            if (rightSoftHeld || fireHeld) {
                if (levelImage != null && !pictureShown) {
                    pictureShown = true;
                    repaintNow();
                    return;
                }
                // Level 10 means the last level was cleared, so the game-completed screen comes
                // next instead of a new level; the settings record keeps the last picture unlocked.
                if (level == 10) {
                    writeSettings();
                    state = 14;
                    repaint();
                    Display.getDisplay(MidletApp.midlet).callSerially(this);
                    return;
                }
                // prepareLevel builds the next level; the save and settings records are then
                // rewritten so the new level and unlockedLevels persist.
                prepareLevel();
                saveGame();
                writeSettings();
            }
            break;
        case 12:
            if (fireHeld) {
                // Life lost: the same level is rebuilt from scratch before play resumes, keeping
                // lives and score.
                startLevel();
                state = 5;
                redrawAndYield();
            }
            break;
        case 13:
            if (fireHeld) {
                state = 5;
                redrawAndYield();
            }
            break;
        case 14:
        case 15:
            // End screens: the save record is deleted so the main menu cannot continue a finished
            // game, and a qualifying score opens the score screen with the new entry added.
            if (rightSoftHeld) {
                deleteSaveRecord();
                forceGc();
                createMenu();
                if (menu.qualifiesFor(score)) {
                    menu.addEntry(score);
                    Display.getDisplay(MidletApp.midlet).setCurrent(menu);
                    menu.start();
                    Thread.yield();
                } else {
                    menu = null;
                    collectGarbage();
                }
                showMainMenu();
                // Row 0 is only selectable when a save exists; otherwise the selection starts at
                // row 1.
                menuIndex = hasSave ? 0 : 1;
                return;
            }
            break;
        }
    }

    /**
     * Recomputes the held flags after a release, so they all read false.
     */
    private void applyKeyFlags(final int keyCode) {
        setKeyFlags(keyCode);
    }

    /**
     * Records the key, maps non-soft keys to a game action, then runs menu navigation before the
     * game actions. Both steps re-derive the held flags from the key code.
     */
    public final void keyPressed(final int keyCode) {
        keyHeld = true;
        this.lastKeyCode = keyCode;
        this.lastGameAction = 9999;
        // Soft keys keep game action 9999, so they cannot also match FIRE or a direction.
        if (Math.abs(this.lastKeyCode) != 6 && Math.abs(this.lastKeyCode) != 7) {
            this.lastGameAction = getGameAction(this.lastKeyCode);
        }
        handleMenuNavigation(this.lastKeyCode);
        // lastKeyCode is read again here. If navigation called redrawAndYield it is now 9999, so
        // the same press cannot also act on the screen that navigation just opened.
        handleKeyActions(this.lastKeyCode);
    }

    /**
     * Acts on key release. Fire skips the logo or loading countdown by zeroing stateTimer. On the
     * sound prompt, the left soft key turns both sound switches on and the right one turns them
     * off, then the logo starts.
     */
    private void handleKeyUp(final int keyCode) {
        switch (state) {
        case 1:
        case 2:
        case 16:
            // fireHeld still holds the value computed at the press, because applyKeyFlags only
            // clears it after this method returns.
            if (fireHeld) {
                stateTimer = 0;
                return;
            }
            break;
        case 19:
            if (Math.abs(keyCode) == 6) {
                musicOn = true;
                sfxOn = true;
                writeSettings();
                state = 1;
                stateTimer = 3000;
            }
            if (Math.abs(keyCode) == 7) {
                musicOn = false;
                sfxOn = false;
                writeSettings();
                state = 1;
                stateTimer = 3000;
            }
            redrawAndYield();
            return;
        }
    }

    /**
     * Acts on the selected main-menu row: 0 loads the saved game, 1 starts a new game, 2 opens the
     * picture gallery, 3 the instructions, 4 the options, 5 shows the Menu screen, and 6 exits.
     */
    private void handleMenuSelect() {
        if (menuIndex == 0) {
            stopMusic();
            loadGame();
        }
        if (menuIndex == 1) {
            stopMusic();
            gcAndReset();
        } else if (menuIndex == 2) {
            galleryPage = 0;
            levelImage = null;
            state = 20;
        } else if (menuIndex == 3) {
            textLines = null;
            System.gc();
            loadText("/ins.d");
            final int lineStep = lineHeight + 1;
            final int h = 208;
            // Counts the text rows that fit with a title row and the bottom bar. With lineHeight
            // 15 the step is 16, so (208 - 32) / 16 - 1 = 10 lines per page.
            linesPerPage = (h - 2 * lineStep) / lineStep - 1;
            textLines = wrapText(textBuffer.toString(), 182);
            // Rounds up: 23 lines at 10 per page give 2 + 1 = 3 pages.
            pageCount = textLines.size() / linesPerPage + (textLines.size() % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            state = 11;
        } else if (menuIndex == 4) {
            state = 8;
        } else if (menuIndex == 5) {
            // State 0 matches no screen, so run() and the input switches stay idle while the Menu
            // screen is shown; handleMenuNavigation also skips redrawAndYield for it.
            state = 0;
            createMenu();
            Display.getDisplay(MidletApp.midlet).setCurrent(menu);
            menu.start();
            Thread.yield();
        } else if (menuIndex == 6) {
            state = 0;
            MidletApp.exitApp();
        }
    }

    /**
     * Acts on the selected pause-menu row: 0 resumes, 1 restarts from level 0 with a fresh score,
     * 2 opens the in-game options, and 3 saves and returns to the main menu.
     */
    private void handlePauseSelect() {
        if (menuIndex == 0) {
            state = 5;
            repaintNow();
            Display.getDisplay(MidletApp.midlet).callSerially(this);
        }
        if (menuIndex == 1) {
            forceGc();
            level = 0;
            // resetGame sets lives to 3 and score to 0, then ends on the level-start screen via
            // prepareLevel.
            resetGame();
            repaintNow();
            Display.getDisplay(MidletApp.midlet).callSerially(this);
        }
        if (menuIndex == 2) {
            state = 18;
            repaintNow();
            Display.getDisplay(MidletApp.midlet).callSerially(this);
        }
        if (menuIndex == 3) {
            saveGame();
            forceGc();
            stopMusic();
            showMainMenu();
            menuIndex = hasSave ? 0 : 1;
        }
    }

    /**
     * Moves the selection and changes option values on the menu-like screens. Up and down wrap
     * around at both ends of the main, options and pause lists.
     */
    private void handleMenuNavigation(final int keyCode) {
        setKeyFlags(keyCode);
        switch (state) {
        case 3:
            if (upHeld) {
                // From the first selectable row, up wraps to the last row; without a save, that
                // first row is index 1.
                if (menuIndex > (hasSave ? 0 : 1)) {
                    menuIndex--;
                } else {
                    menuIndex = mainItems.size() - 1;
                }
                redrawAndYield();
                return;
            }
            if (downHeld) {
                // Example without a save: down from the last row, 6, goes to 1 and skips the
                // hidden row 0.
                menuIndex = (menuIndex < mainItems.size() - 1) ? (menuIndex + 1) : (hasSave ? 0 : 1);
                redrawAndYield();
                return;
            }
            if (fireHeld) {
                handleMenuSelect();
                // State 0 means the Menu screen or exit has taken over, so no redraw is queued for
                // this canvas.
                if (state != 0) {
                    redrawAndYield();
                    return;
                }
            }
            break;
        case 8:
        case 18:
            if (upHeld) {
                if (optionIndex > 0) {
                    optionIndex--;
                } else {
                    // There are five option rows, 0 to 4.
                    optionIndex = 4;
                }
                redrawAndYield();
            }
            if (downHeld) {
                if (optionIndex < 4) {
                    optionIndex++;
                } else {
                    optionIndex = 0;
                }
                redrawAndYield();
            }
            if (rightHeld) {
                // Right, left and fire change the highlighted option. Volumes move in steps of 5
                // within 0 to 100, and each change is applied at once.
                if (optionIndex == 1) {
                    musicOn = !musicOn;
                    // Turning the MIDI switch off stops the music. Turning it back on restarts the
                    // music only on the main options screen, not during a paused game.
                    if (!musicOn) {
                        stopMusic();
                    } else if (state == 8) {
                        startMusic();
                    }
                }
                if (optionIndex == 2) {
                    if (musicVolume < 100) {
                        musicVolume += 5;
                    }
                    // The level is applied to the player immediately, so the change is heard while
                    // the music plays.
                    setMusicVolume(musicVolume);
                }
                if (optionIndex == 3) {
                    sfxOn = !sfxOn;
                    // playTestTone plays a tone with the new setting; if sfxOn has just become
                    // false, playSfx stays silent.
                    playTestTone();
                }
                if (optionIndex == 4) {
                    if (sfxVolume < 100) {
                        sfxVolume += 5;
                    }
                    playTestTone();
                }
                if (optionIndex == 0) {
                    vibrateOn = !vibrateOn;
                    if (vibrateOn) {
                        // A short buzz confirms that vibration was switched on; vibrate itself
                        // checks vibrateOn.
                        vibrate(200);
                    }
                }
                redrawAndYield();
            }
            if (leftHeld) {
                if (optionIndex == 1) {
                    musicOn = !musicOn;
                    if (!musicOn) {
                        stopMusic();
                    } else if (state == 8) {
                        startMusic();
                    }
                }
                if (optionIndex == 2) {
                    if (musicVolume > 0) {
                        musicVolume -= 5;
                    }
                    setMusicVolume(musicVolume);
                }
                if (optionIndex == 3) {
                    sfxOn = !sfxOn;
                }
                if (optionIndex == 4) {
                    if (sfxVolume > 0) {
                        sfxVolume -= 5;
                    }
                    playTestTone();
                }
                if (optionIndex == 0) {
                    vibrateOn = !vibrateOn;
                }
                redrawAndYield();
            }
            if (fireHeld) {
                if (optionIndex == 0) {
                    vibrateOn = !vibrateOn;
                    if (vibrateOn) {
                        vibrate(200);
                    }
                }
                if (optionIndex == 1) {
                    musicOn = !musicOn;
                    if (!musicOn) {
                        stopMusic();
                    } else if (state == 8) {
                        startMusic();
                    }
                }
                if (optionIndex == 3) {
                    sfxOn = !sfxOn;
                }
                redrawAndYield();
            }
            // The left soft key discards changes by rereading the stored settings; the right soft
            // key keeps them by writing them.
            if (leftSoftHeld) {
                stopMusic();
                loadSettings();
                if (state == 8) {
                    // Returning to the main menu selects the options row again.
                    menuIndex = 4;
                    showMainMenu();
                }
                if (state == 18) {
                    // When the options were opened during a game, the pause menu comes back.
                    pauseGame();
                }
                redrawAndYield();
            }
            if (rightSoftHeld) {
                writeSettings();
                if (state == 8) {
                    menuIndex = 4;
                    showMainMenu();
                }
                if (state == 18) {
                    pauseGame();
                }
            }
            break;
        case 11:
            if (downHeld) {
                // Paging stops at the first and last page without wrapping.
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    redrawAndYield();
                }
            } else if (upHeld) {
                if (pageIndex > 0) {
                    pageIndex--;
                    redrawAndYield();
                }
            } else if (fireHeld || leftSoftHeld) {
                menuIndex = 3;
                showMainMenu();
                redrawAndYield();
            }
            break;
        case 17:
            if (upHeld) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = pauseItems.size() - 1;
                }
                redrawAndYield();
            }
            if (downHeld) {
                if (menuIndex < pauseItems.size() - 1) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
                redrawAndYield();
            }
            if (fireHeld) {
                handlePauseSelect();
                redrawAndYield();
                return;
            }
            break;
        case 20:
            // Gallery: pages through the unlocked pictures 0 to unlockedLevels - 1. The old
            // picture is released so drawGallery loads the new one.
            if (leftHeld) {
                if (galleryPage > 0) {
                    galleryPage--;
                    levelImage = null;
                    collectGarbage();
                    redrawAndYield();
                    return;
                }
            } else if (rightHeld) {
                if (galleryPage < unlockedLevels - 1) {
                    galleryPage++;
                    levelImage = null;
                    collectGarbage();
                    redrawAndYield();
                    return;
                }
            } else if (fireHeld || leftSoftHeld) {
                levelImage = null;
                collectGarbage();
                menuIndex = 2;
                showMainMenu();
                redrawAndYield();
                return;
            }
            break;
        }
    }

    /**
     * Clears the direction or fire bits of the released key, including both bits of a diagonal
     * key, then handles release-only actions and clears the held flags.
     */
    public final void keyReleased(final int keyCode) {
        this.lastGameAction = 9999;
        if (Math.abs(keyCode) != 6 && Math.abs(keyCode) != 7) {
            this.lastGameAction = getGameAction(keyCode);
        }
        if (keyCode == Canvas.KEY_NUM9) {
            keyFlags &= ~0x60;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyFlags &= ~0x22;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyFlags &= ~0x44;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyFlags &= ~6;
        } else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN) {
            keyFlags &= ~0x40;
        } else if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP) {
            keyFlags &= ~2;
        } else if (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT) {
            keyFlags &= ~4;
        } else if (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
            keyFlags &= ~0x20;
        } else if (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
            keyFlags &= ~0x100;
        }
        // keyHeld must be false before applyKeyFlags runs, so every held flag reads false;
        // handleKeyUp still sees the flags from the press.
        keyHeld = false;
        handleKeyUp(keyCode);
        applyKeyFlags(keyCode);
    }

    /**
     * Repeats images[index] along a strip of the given width or height. Each tile is drawn before
     * the end check, so at least one tile always appears. The clip trims the last tile, and the
     * full-screen clip is restored afterwards.
     */
    private static void drawTiled(final Graphics graphics, final int index, final int x, final int y, final int width, final int height,
                                  final boolean horizontal) {
        final int imageWidth = images[index].getWidth();
        final int imageHeight = images[index].getHeight();
        if (horizontal) {
            graphics.setClip(x, y, width, imageHeight);
            for (int i = x; ; i += imageWidth) {
                graphics.drawImage(images[index], i, y, Graphics.LEFT | Graphics.TOP);
                if (i >= x + width) {
                    break;
                }
            }
        } else {
            graphics.setClip(x, y, imageWidth, height);
            for (int i = y; ; i += imageHeight) {
                graphics.drawImage(images[index], x, i, Graphics.LEFT | Graphics.TOP);
                if (i >= y + height) {
                    break;
                }
            }
        }
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * serviceRepaints blocks until paint has run, so the screen is up to date before a slow step
     * such as image loading.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the full-screen layers: the logo, the loading screen with its progress bar, and the
     * sound prompt with its two soft-key labels.
     */
    private void paintStartScreens(final Graphics graphics) {
        switch (state) {
        case 1:
        case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            if (splash != null) {
                graphics.drawImage(splash, 104, 104, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            break;
        case 16:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            if (splash != null) {
                graphics.drawImage(splash, 104, 104, Graphics.VCENTER | Graphics.HCENTER);
            }
            // The bar disappears once the last image has started loading.
            if (imageCount > 0 && loadIndex < imageCount - 1) {
                final int height = 208;
                graphics.setColor(0);
                graphics.fillRect(0, height - lineHeight - 2, 208, lineHeight + 2);
                final int barColor = 10772754;
                // Fixed-point fraction in 1/256 steps. Loading image 9 of 20 gives (9 << 16) / (19
                // << 8) = 121, and 121 * 53248 >> 16 = 98 pixels of 208, since 53248 is 208 * 256.
                final int barWidth = (loadIndex << 8 << 8) / (imageCount - 1 << 8) * 53248 >> 8 >> 8;
                graphics.setColor(barColor);
                graphics.fillRect(0, height - lineHeight - 2, barWidth, lineHeight + 2);
                final int textColor = 16777215;
                graphics.setColor(textColor);
                drawCenteredOnCanvas(lookupString("27"), height - lineHeight - 1, graphics, this);
                // The label is drawn a second time, clipped to the filled part of the bar.
                graphics.setClip(0, 0, barWidth, height);
                graphics.setColor(textColor);
                drawCenteredOnCanvas(lookupString("27"), height - lineHeight - 1, graphics, this);
                graphics.setColor(0);
                graphics.drawRect(0, height - lineHeight - 2, 208, lineHeight + 2);
                break;
            }
            break;
        case 19:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            graphics.setColor(16777215);
            final int promptLines = textLines.size();
            final int lineStep = lineHeight + 1;
            // Centres the block vertically: 3 lines at a step of 16 start at (208 - 48) / 2 = 80.
            final int startY = (208 - promptLines * lineStep) / 2;
            for (int i = 0; i < promptLines; i++) {
                final String line = (String) textLines.elementAt(i);
                drawCenteredText(line, startY + i * lineStep, graphics);
            }
            textBuffer.setLength(0);
            textBuffer.append(lookupString("35"));
            drawLeftText(textBuffer.toString(), 208 - lineHeight - 1, graphics);
            textBuffer.setLength(0);
            textBuffer.append(lookupString("36"));
            drawRightAlignedText(textBuffer.toString(), 208 - lineHeight - 1, graphics);
            break;
        }
    }

    /**
     * Draws the menu-style screens. The pause menu and in-game options are drawn without a
     * background, so the frozen game drawn by paintGameScreens shows around them.
     */
    private void paintMenus(final Graphics graphics) {
        switch (state) {
        case 3:
            drawBackground(graphics);
            drawMainMenu(graphics);
            break;
        case 8:
            drawBackground(graphics);
            drawOptions(graphics);
            break;
        case 11:
            drawBackground(graphics);
            drawPagedText(graphics);
            break;
        case 17:
            drawPauseMenu(graphics);
            break;
        case 18:
            drawOptions(graphics);
            break;
        case 20:
            drawGallery(graphics);
            break;
        }
    }

    /**
     * Draws an 82-pixel soft-key label bar at the bottom left (x 0) or bottom right (x 126 = 208 -
     * 82), with the text centred inside it by clipping.
     */
    private void drawBottomBar(final Graphics graphics, final String text, final boolean left) {
        final int barHeight = lineHeight + 2;
        final int barX = left ? 0 : 126;

        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(10772754);
        graphics.fillRect(barX, 208 - barHeight, 82, barHeight);

        graphics.setClip(barX, 208 - barHeight, 82, barHeight);
        graphics.setColor(16777215);
        drawCenteredText(text, 208 - barHeight + 1, graphics);

        graphics.setColor(0);
        graphics.drawRect(barX, 208 - barHeight, 81, barHeight - 1);
    }

    private void drawBackBar(final Graphics graphics) {
        drawBottomBar(graphics, lookupString("20"), true);
    }

    /**
     * Draws textLines as a full-width band centred vertically and sized to the number of lines.
     */
    private void drawTextBlock(final Graphics graphics) {
        final int lineCount = textLines.size();
        final int lineStep = lineHeight + 1;

        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(10772754);
        graphics.fillRect(0, (208 - lineCount * lineStep) / 2 - 1,
                208, lineCount * lineStep + 2);

        graphics.setColor(16777215);
        final int startY = (208 - lineCount * lineStep) / 2;
        for (int i = 0; i < lineCount; i++) {
            final String line = (String) textLines.elementAt(i);
            drawCenteredText(line, startY + i * lineStep, graphics);
        }

        graphics.setColor(0);
        graphics.drawRect(0, (208 - lineCount * lineStep) / 2 - 1,
                207, lineCount * lineStep + 2);
    }

    /**
     * Draws a single-line band across the middle of the screen.
     */
    private void drawCenterBanner(final Graphics graphics, final String text) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(10772754);
        graphics.fillRect(0, (208 - lineHeight) / 2 - 1,
                208, lineHeight + 2);

        graphics.setColor(16777215);
        drawCenteredText(text, (208 - lineHeight) / 2, graphics);

        graphics.setColor(0);
        graphics.drawRect(0, (208 - lineHeight) / 2 - 1,
                207, lineHeight + 2);
    }

    /**
     * Also sets panelLeft to 41 and panelInset to 82, so panels drawn after it are 126 pixels wide
     * with equal margins. The pause menu and in-game options reuse the values left by an earlier
     * call.
     */
    private void drawBackground(final Graphics g) {
        panelLeft = 41;
        panelInset = panelLeft * 2;
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        if (splash != null) {
            g.drawImage(splash, 104, 104, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws the text in upper case, centred within a clip over the given x range and one pixel
     * below y.
     */
    private void drawHeader(final Graphics g, final String text, final int y, final int x, final int width) {
        g.setClip(x, 0, width, 208);
        textBuffer.setLength(0);
        textBuffer.append(text);
        g.setColor(16777215);
        g.setFont(font);
        drawCenteredText(textBuffer.toString().toUpperCase(), y + 1, g);
    }

    /**
     * Header text across the panel width.
     */
    private void drawPanelHeader(final Graphics g, final String text, final int y) {
        drawHeader(g, text, y, panelLeft, 208 - panelInset);
    }

    /**
     * Fills a panel row in the selected or unselected color, then draws centred text and a border.
     */
    private void drawSelectableRow(final Graphics g, final String text, final int y, final boolean selected) {
        if (selected) {
            g.setColor(10772754);
            g.fillRect(panelLeft, y - 1, 208 - panelInset, lineHeight + 1);
            g.setColor(16777215);
        } else {
            g.setColor(14647589);
            g.fillRect(panelLeft, y - 1, 208 - panelInset, lineHeight + 1);
            g.setColor(16777215);
        }
        drawCenteredText(text, y, g);
        g.setColor(0);
        g.drawRect(panelLeft, y - 1, 208 - panelInset, lineHeight + 1);
    }

    /**
     * Options row: the label at the left and the value right-aligned, both clipped to the panel;
     * only the selected row gets a fill.
     */
    private void drawValueRow(final Graphics g, final String label, final String value, final int y, final boolean selected) {
        g.setClip(panelLeft, 0, 208 - panelInset, 208);
        g.setColor(16777215);
        if (selected) {
            g.setColor(10772754);
            g.fillRect(panelLeft, y - 1, 208 - panelInset, lineHeight + 1);
            g.setColor(16777215);
        }
        drawLeftText(label, y, g);
        g.setClip(panelLeft, 0, 208 - panelInset, 208);
        drawRightAlignedText(value, y, g);
        g.setColor(0);
        g.drawRect(panelLeft, y - 1, 208 - panelInset - 1, lineHeight + 1);
        g.setColor(16777215);
    }

    /**
     * Draws a title row plus one row per visible item. Without a save, row 0 is skipped and the
     * panel is one row shorter. Example with 7 items and a step of 16: 128 pixels tall starting at
     * y 40 with a save, or 112 tall starting at y 48 without.
     */
    private void drawMainMenu(final Graphics g) {
        final int itemCount = mainItems.size();
        final int rowHeight = lineHeight + 1;
        final int totalHeight = itemCount * rowHeight + rowHeight;
        final int panelHeight = totalHeight - (hasSave ? 0 : rowHeight);
        final int startY = (208 - panelHeight) / 2;
        g.setColor(14647589);
        g.fillRect(panelLeft, startY, 208 - panelInset, panelHeight);
        g.setColor(0);
        g.fillRect(panelLeft, startY, 208 - panelInset, rowHeight);
        drawPanelHeader(g, lookupString("0"), startY);
        int rowY = startY + rowHeight;
        g.setClip(0, 0, 208, 208);
        for (int i = 0; i < itemCount; i++) {
            if (i >= (hasSave ? 0 : 1)) {
                final String label = mainItems.elementAt(i).toString();
                drawSelectableRow(g, label, rowY + 1, i == menuIndex);
                rowY += rowHeight;
            }
        }
    }

    /**
     * Gallery screen: shows the picture for galleryPage with a page label, or a wrapped notice
     * when nothing is unlocked yet.
     */
    private void drawGallery(final Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(14647589);
        g.fillRect(0, 0, 208, 208);
        if (unlockedLevels > 0) {
            if (levelImage == null) {
                try {
                    // Loaded once per page; a failed load leaves levelImage null.
                    levelImage = Image.createImage(new StringBuffer().append("/b").append(galleryPage).append(".png").toString());
                } catch (Exception _ex) {
                }
            }
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            textBuffer.setLength(0);
            // A label such as "3/5": the page number and the unlocked count.
            textBuffer.append(galleryPage + 1);
            textBuffer.append("/");
            textBuffer.append(unlockedLevels);
            final String label = textBuffer.toString();
            final int x = 0;
            final int y = 208 - lineHeight - 2;
            final int width = font.stringWidth(label) + 4;
            final int height = lineHeight + 2;
            final int color = 5592405;

            g.setColor(color);
            g.fillRect(x, y, width, height);
            g.setColor(16777215);
            drawBottomBar(g, textBuffer.toString(), false);
        } else {
            // With nothing unlocked, the notice is rewrapped to 203 pixels on every paint and
            // shown as a centred block.
            final String msg = lookupString("26");
            final int avail = 203;
            textLines = wrapText(msg, avail);
            drawTextBlock(g);
        }
        drawBackBar(g);
    }

    /**
     * Draws one page of textLines under a title row, shrinking the panel on a short last page, and
     * adds a page counter bar when there is more than one page.
     */
    private void drawPagedText(final Graphics g) {
        final int startIndex = pageIndex * linesPerPage;
        final int totalLines = textLines.size();
        final int y = 5;
        final int lineHeightWithSpacing = lineHeight + 1;
        int panelHeight = (linesPerPage + 1) * lineHeightWithSpacing + 2;
        final int remaining = totalLines - startIndex;
        if (remaining < linesPerPage) {
            // Example: 23 lines at 10 per page leave 3 lines on page 3, so the panel is 4 rows
            // high.
            panelHeight = (remaining + 1) * lineHeightWithSpacing;
        }

        g.setClip(0, 0, 208, 208);
        g.setColor(14647589);
        g.fillRect(0, y, 208, panelHeight);

        g.setColor(0);
        g.fillRect(0, y, 208, lineHeightWithSpacing);
        drawHeader(g, lookupString("7"), y, 0, 208);

        final int contentY = lineHeightWithSpacing;
        g.setClip(0, 0, 208, 208);
        g.setColor(16777215);
        for (int i = startIndex; i < totalLines && i < startIndex + linesPerPage; i++) {
            final String line = (String) textLines.elementAt(i);
            drawCenteredText(line, y + contentY + (i - startIndex) * lineHeightWithSpacing, g);
        }

        drawBackBar(g);
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawBottomBar(g, textBuffer.toString(), false);
        }
    }

    /**
     * Draws the five option rows with their current values between a title row and the two
     * soft-key bars.
     */
    private void drawOptions(final Graphics g) {
        final int rowHeight = lineHeight + 1;

        drawBackBar(g);
        drawBottomBar(g, lookupString("19"), false);

        g.setClip(panelLeft, 0, 208 - panelLeft, 208);
        final int itemCount = 5;
        final int totalHeight = rowHeight + itemCount * rowHeight;
        final int startY = (208 - totalHeight) / 2;

        g.setColor(14647589);
        g.fillRect(panelLeft, startY, 208 - panelInset, totalHeight);

        g.setColor(0);
        g.fillRect(panelLeft, startY, 208 - panelInset, rowHeight);

        drawPanelHeader(g, lookupString("5"), startY);
        int rowY = startY + rowHeight;

        // A row is highlighted when its y falls between highlightTop and highlightTop + rowHeight.
        // With optionIndex 1 only the second row matches: the first row lies rowHeight - 1 above
        // highlightTop, and the third lies one pixel past the range.
        final int highlightTop = rowY + optionIndex * rowHeight - 1;
        g.setColor(16777215);

        drawValueRow(g, lookupString("13"), vibrateOn ? lookupString("21") : lookupString("22"),
                rowY, rowY >= highlightTop && rowY <= highlightTop + rowHeight);
        rowY += rowHeight;

        drawValueRow(g, lookupString("14"), musicOn ? lookupString("21") : lookupString("22"),
                rowY, rowY >= highlightTop && rowY <= highlightTop + rowHeight);
        rowY += rowHeight;

        drawValueRow(g, lookupString("15"), new StringBuffer().append(musicVolume).append("%").toString(),
                rowY, rowY >= highlightTop && rowY <= highlightTop + rowHeight);
        rowY += rowHeight;

        drawValueRow(g, lookupString("16"), sfxOn ? lookupString("21") : lookupString("22"),
                rowY, rowY >= highlightTop && rowY <= highlightTop + rowHeight);
        rowY += rowHeight;

        drawValueRow(g, lookupString("17"), new StringBuffer().append(sfxVolume).append("%").toString(),
                rowY, rowY >= highlightTop && rowY <= highlightTop + rowHeight);
    }

    /**
     * Pause-menu panel with a dark shadow 4 pixels larger behind it, plus one row per item.
     */
    private void drawPauseMenu(final Graphics g) {
        final int lineStep = lineHeight + 1;
        final int rowCount = pauseItems.size() + 1;
        final int startY = (208 - rowCount * lineStep) / 2;

        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(panelLeft, startY, 208 - panelInset + 4, rowCount * lineStep + 4);

        g.setColor(14647589);
        g.fillRect(panelLeft, startY, 208 - panelInset, rowCount * lineStep);

        g.setColor(0);
        g.fillRect(panelLeft, startY, 208 - panelInset, lineStep);

        drawPanelHeader(g, lookupString("1"), startY);
        int rowY = startY + lineStep;
        for (int i = 0; i < rowCount - 1; i++) {
            final String label = pauseItems.elementAt(i).toString();
            drawSelectableRow(g, label, rowY, i == menuIndex);
            rowY += lineStep;
        }
    }

    /**
     * Draws the game-based screens: the playfield, then the overlay for the current state.
     */
    private void paintGameScreens(final Graphics g) {
        switch (state) {
        case 5:
        case 17:
        case 18:
            drawGame(g);
            break;
        case 6:
            drawGame(g);
            drawLevelCleared(g);
            break;
        case 12:
            drawGame(g);
            drawCenterBanner(g, lookupString("29"));
            break;
        case 13:
            drawGame(g);
            drawTextBlock(g);
            break;
        case 14:
            drawGameCompleted(g);
            break;
        case 15:
            drawGame(g);
            drawGameOver(g);
            break;
        }
    }

    /**
     * Draws the HUD and the board. HUD numbers and icons are redrawn only when needsRedraw is set;
     * the time bar and board are redrawn every frame.
     */
    private void drawGame(final Graphics g) {
        g.setClip(0, 0, 208, 208);
        final int headerHeight = images[16].getHeight();
        final int barHeight = sprites[17].getHeight();

        if (needsRedraw) {
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            final int textY = (headerHeight - digitHeight) / 2;
            final int itemY = (headerHeight - sprites[1].getHeight()) / 2;
            g.setClip(0, 0, 208, boardTop);
            drawTiled(g, 16, 0, 0, 208, boardTop, true);

            final int iconWidth = sprites[1].getWidth();
            g.setClip(0, 0, 208, boardTop);
            int iconX = 2 * digitWidth;
            sprites[1].setFrame(0);
            sprites[1].setPosition(iconX, itemY);
            sprites[1].paint(g);
            iconX += iconWidth + 3;
            textBuffer.setLength(0);
            textBuffer.append(lives);
            drawNumber(textBuffer.toString(), iconX, textY, g);

            g.setClip(0, 0, 208, boardTop);
            // Icons are spaced by the icon width plus three digit cells: the lives icon at 2 digit
            // cells, the level icon after it, then the coverage number.
            iconX = 2 * digitWidth + iconWidth + 3 * digitWidth;
            sprites[1].setFrame(1);
            sprites[1].setPosition(iconX, itemY);
            sprites[1].paint(g);
            iconX += iconWidth + 3;
            textBuffer.setLength(0);
            textBuffer.append(level + 1);
            drawNumber(textBuffer.toString(), iconX, textY, g);

            g.setClip(0, 0, 208, boardTop);
            iconX = 2 * digitWidth + 2 * (iconWidth + 3 * digitWidth);
            textBuffer.setLength(0);
            final int coverage = coveragePercent();

            // Coverage below 10 gets a leading zero so it always takes two digits; 7 shows as
            // "07".
            if (coverage < 10) {
                textBuffer.append("0");
            }
            textBuffer.append(coverage);
            drawNumber(textBuffer.toString(), iconX, textY, g);
            iconX += 2 * digitWidth + digitWidth / 2;
            g.setClip(0, 0, 208, boardTop);
            sprites[1].setFrame(2);
            sprites[1].setPosition(iconX, itemY);
            sprites[1].paint(g);

            // show scoring
            g.setClip(0, 0, 208, boardTop);
            textBuffer.setLength(0);
            textBuffer.append(score);
            // Right-aligns the score with one digit cell of margin. Four digits of width 8 start
            // at 208 - 40 = 168.
            iconX = 208 - (textBuffer.length() + 1) * digitWidth;
            drawNumber(textBuffer.toString(), iconX, textY, g);

            needsRedraw = false;
        }
        // show time, remaining
        g.setClip(0, 0, 208, boardTop);
        g.setColor(0);
        g.fillRect(0, headerHeight + 1, 208, barHeight);

        // Fixed-point share of the 90000 ms level time in 1/16384 steps; 11520000 is 90000 * 128.
        // With boardMargin 0, a full 90000 ms gives 128 * 26624 >> 14 = 208 pixels, and 45000 ms
        // gives 64 * 26624 >> 14 = 104.
        final int widthTimeLeft = (timeLeft << 7 << 7) / 11520000 * (208 - 2 * boardMargin << 7) >> 7 >> 7;

        g.setColor(12532276);
        g.drawLine(boardMargin, headerHeight + 1 + 1, boardMargin + widthTimeLeft, headerHeight + 1 + 1);
        g.drawLine(boardMargin, headerHeight + 1 + 3, boardMargin + widthTimeLeft, headerHeight + 1 + 3);
        g.setColor(16357259);
        g.drawLine(boardMargin, headerHeight + 1 + 2, boardMargin + widthTimeLeft, headerHeight + 1 + 2);
        g.setColor(6815744);
        g.fillRect(boardMargin, headerHeight + 1 + 4, widthTimeLeft + 1, 2);
        // From here on, only the board area below the HUD is drawn.
        g.setClip(0, boardTop, 208, 208);
        g.setColor(0);
        g.fillRect(0, boardTop, 208, 208);
        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawHazards(g);
        g.setColor(16623965);
        lineEditor.paintLines(g);
        g.setColor(16777215);
        // While the player is invincible, lineEditor.paintPath draws with a dotted stroke and a
        // different color.
        if (invincible) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(16623965);
        }
        lineEditor.paintPath(g);
        drawTarget(g);
        drawPlayer(g);
        drawEnemies(g);
        drawBullets(g);
        drawEffects(g);
        final int popupCount = popupX.length;
        g.setColor(16777215);
        for (int i = 0; i < popupCount; i++) {
            // Popups float up 2 pixels per paint and free their slot after 8 paints, so each rises
            // 16 pixels.
            if (popupX[i] != WallTracker.NO_POINT) {
                final int xp = popupX[i];
                final int yp = popupY[i];
                textBuffer.setLength(0);
                textBuffer.append(popupValue[i]);
                g.drawString(textBuffer.toString(), xp, yp, Graphics.TOP | Graphics.LEFT);
                popupY[i] -= 2;
                popupLife[i]--;
                if (popupLife[i] <= 0) {
                    popupX[i] = WallTracker.NO_POINT;
                }
            }
        }
    }

    /**
     * Shows the cleared or completed banner until the first confirm sets pictureShown; after that
     * the level picture covers the screen.
     */
    private void drawLevelCleared(final Graphics g) {
        g.setClip(0, 0, 208, 208);
        if (levelImage == null || !pictureShown) {
            g.setColor(16777215);
            if (level == 10) {
                drawCenterBanner(g, lookupString("33"));
            } else {
                drawCenterBanner(g, lookupString("30"));
            }
            return;
        }
        g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Screen for state 14: the background, the banner for string "32", and a bottom-right bar for
     * string "4".
     */
    private void drawGameCompleted(final Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 208, 208);
        drawCenterBanner(g, lookupString("32"));
        textBuffer.setLength(0);
        textBuffer.append(lookupString("4"));
        drawBottomBar(g, textBuffer.toString(), false);
    }

    /**
     * Screen for state 15: the banner for string "31" over the frozen game, plus the string "4"
     * bar.
     */
    private void drawGameOver(final Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawCenterBanner(g, lookupString("31"));
        textBuffer.setLength(0);
        textBuffer.append(lookupString("4"));
        drawBottomBar(g, textBuffer.toString(), false);
    }

    /**
     * Three passes, each drawing only for its own states: game scenes first, then menus, then the
     * full-screen layers.
     */
    public final void paint(final Graphics graphics) {
        graphics.setFont(font);
        paintGameScreens(graphics);
        paintMenus(graphics);
        paintStartScreens(graphics);
    }

    /**
     * Defaults used when store "A" cannot be read.
     */
    private static void setDefaultSettings() {
        sfxOn = true;
        sfxVolume = 25;
        musicOn = true;
        musicVolume = 50;
        vibrateOn = true;
    }

    /**
     * Opens or creates store "A" and adds a first record, in the layout loadSettings reads, only when
     * the store is empty, which gives writeSettings a record 1 to overwrite. Errors are ignored.
     */
    private static void createSettingsRecord() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                final ByteArrayOutputStream bas = new ByteArrayOutputStream();
                final DataOutputStream os = new DataOutputStream(bas);
                os.writeInt(unlockedLevels);
                os.writeBoolean(sfxOn);
                os.writeByte(sfxVolume);
                os.writeBoolean(musicOn);
                os.writeByte(musicVolume);
                os.writeBoolean(vibrateOn);
                settingsStore.addRecord(bas.toByteArray(), 0, bas.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        } catch (final Exception ex) {
        }
    }

    /**
     * Reads the first record of store "A" in the layout writeSettings uses. If the store is
     * missing or any read fails, the defaults are applied and the store is created.
     */
    private void loadSettings() {
        boolean loaded = false;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            final RecordEnumeration enm = settingsStore.enumerateRecords(null, null, false);
            final int id = enm.nextRecordId();
            final byte[] buf = settingsStore.getRecord(id);
            final DataInputStream is = new DataInputStream(new ByteArrayInputStream(buf));
            unlockedLevels = is.readInt();
            sfxOn = is.readBoolean();
            sfxVolume = is.readByte();
            musicOn = is.readBoolean();
            musicVolume = is.readByte();
            vibrateOn = is.readBoolean();
            settingsStore.closeRecordStore();
            loaded = true;
        } catch (final Exception ex) {
            // A failed read still closes the store that was opened.
            try {
                settingsStore.closeRecordStore();
            } catch (final Exception _ex) {
            }
        }
        if (!loaded) {
            setDefaultSettings();
            createSettingsRecord();
        }
    }

    /**
     * Overwrites record 1 of "A" with unlockedLevels as an int, then the sound flag and volume,
     * the music flag and volume and the vibration flag. A failure is ignored and leaves the old
     * record in place.
     */
    private static void writeSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            final ByteArrayOutputStream bas = new ByteArrayOutputStream();
            final DataOutputStream ds = new DataOutputStream(bas);
            ds.writeInt(unlockedLevels);
            ds.writeBoolean(sfxOn);
            ds.writeByte(sfxVolume);
            ds.writeBoolean(musicOn);
            ds.writeByte(musicVolume);
            ds.writeBoolean(vibrateOn);
            settingsStore.setRecord(1, bas.toByteArray(), 0, bas.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (final Exception ex) {
        }
    }

    /**
     * Layout of the save record: level, score and lives as three ints, read back in the same order
     * by readState.
     */
    private static void writeState(final DataOutputStream os) throws IOException {
        os.writeInt(level);
        os.writeInt(score);
        os.writeInt(lives);
    }

    /**
     * Replaces the save: store "C" is deleted, recreated and given a single record, so loadGame
     * can simply take the first record it finds. On failure the partial store is deleted.
     */
    private void saveGame() {
        deleteSaveRecord();
        try {
            saveStore = RecordStore.openRecordStore("C", true);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bytes);
            writeState(os);
            saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (final Exception _ex) {
            deleteSaveRecord();
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (final Exception _ex) {
                }
            }
        }
    }

    /**
     * Errors such as a missing store are ignored, so this can be called whether or not a save
     * exists.
     */
    private static void deleteSaveRecord() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (final Exception _ex) {
        }
    }

    /**
     * prepareLevel rebuilds the saved level; the HUD is then marked for a full redraw.
     */
    private void readState(final DataInputStream is) throws IOException {
        level = is.readInt();
        score = is.readInt();
        lives = is.readInt();
        prepareLevel();
        needsRedraw = true;
    }

    /**
     * resetGame first sets defaults and builds a fresh level 0. A readable save then overwrites
     * level, score and lives and rebuilds that level.
     */
    private void loadGame() {
        forceGc();
        resetGame();
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            final RecordEnumeration enm = saveStore.enumerateRecords(null, null, false);
            final int id = enm.nextRecordId();
            final byte[] buf = saveStore.getRecord(id);
            final DataInputStream is = new DataInputStream(new ByteArrayInputStream(buf));
            readState(is);
            saveStore.closeRecordStore();
        } catch (final Exception _ex) {
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (final Exception _ex) {
                }
            }
        }
    }

    /**
     * Opening a missing store throws, which counts as no save. The handle is always closed and
     * cleared before returning.
     */
    private static boolean hasSaveRecord() {
        boolean exists = false;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            final RecordEnumeration enm = saveStore.enumerateRecords(null, null, false);
            exists = enm.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (final Exception ex) {
            exists = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (final Exception _ex) {
            }
        }
        saveStore = null;
        System.gc();
        return exists;
    }

    private void clearScoreLists() {
        scoreNames.removeAllElements();
        scoreValues.removeAllElements();
    }

    /**
     * Five placeholder entries, sorted so the table starts at 20000.
     */
    private void loadDefaultScores() {
        clearScoreLists();
        addScore("champ", 1000);
        addScore("champ", 5000);
        addScore("champ", 10000);
        addScore("champ", 15000);
        addScore("champ", 20000);
        sortScores(scoreValues, scoreNames);
    }

    private void addScore(final String name, final int value) {
        scoreNames.addElement(name);
        scoreValues.addElement(new Integer(value));
    }

    /**
     * Swaps entries i and j in both vectors, so each name stays paired with its value.
     */
    private static void swapScores(final Vector values, final Vector names, final int i, final int j) {
        final Integer a = (Integer) values.elementAt(i);
        final Integer b = (Integer) values.elementAt(j);
        final String nameA = (String) names.elementAt(i);
        final String nameB = (String) names.elementAt(j);
        values.setElementAt(b, i);
        names.setElementAt(nameB, i);
        values.setElementAt(a, j);
        names.setElementAt(nameA, j);
        System.gc();
    }

    /**
     * Exchange sort, highest first: each position i ends up with the largest remaining value
     * because a swap happens whenever a later value is greater. Entries past the fifth are then
     * dropped. Example: 1000, 5000, 20000 becomes 20000, 5000, 1000, with position 0 swapping
     * twice.
     */
    private void sortScores(final Vector values, final Vector names) {
        for (int i = 0; i < values.size() - 1; i++) {
            for (int j = i + 1; j < values.size(); j++) {
                final Integer a = (Integer) values.elementAt(i);
                final Integer b = (Integer) values.elementAt(j);
                if (b.intValue() > a.intValue()) {
                    swapScores(values, names, i, j);
                }
            }
        }
        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }

    /**
     * Replaces the defaults with the entries in store "B", each a UTF name followed by an int
     * score, then sorts and trims them. If "B" is missing or empty, the defaults remain.
     */
    private void loadScores() {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("B", false);
            if (rs.getNumRecords() > 0) {
                clearScoreLists();
                try {
                    final RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    do {
                        final byte[] data = rs.getRecord(re.nextRecordId());
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        dis.reset();
                        addScore(dis.readUTF(), dis.readInt());
                        bais = null;
                        dis = null;
                    } while (re.hasNextElement());
                    System.gc();
                    sortScores(scoreValues, scoreNames);
                } catch (final RecordStoreNotOpenException ex) {
                }
            }
        } catch (final IOException ex) {
        } catch (final RecordStoreException ex) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (final IOException ex) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (final IOException ex) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (final RecordStoreException ex) {
                }
            }
        }
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Collects garbage before and after loading so the decoder has room. Returns null when the
     * resource is missing or cannot be decoded.
     */
    private static Image loadImage(final String name) {
        Image img = null;
        collectGarbage();
        try {
            img = Image.createImage(name);
        } catch (final Throwable th) {
        }
        collectGarbage();
        return img;
    }

    /**
     * Frame size is the image size divided by the column and row counts; a 96 by 24 sheet cut 4 by
     * 1 gives 24 by 24 frames. A null image or an invalid size gives null.
     */
    private static Sprite makeSprite(final Image image, final int columns, final int rows) {
        Sprite sprite = null;
        try {
            final int w = image.getWidth() / columns;
            final int h = image.getHeight() / rows;
            sprite = new Sprite(image, w, h);
        } catch (final Exception ex) {
            sprite = null;
        }
        return sprite;
    }

    /**
     * Greedy word wrap. At each space or newline it measures the text since the line start: while
     * that fits, the space is remembered as a break point; when it does not fit, the line ends at
     * the last remembered space. Newlines force a break. The tail is added as one line, or split
     * once at the last space.
     */
    private static Vector wrapText(final String input, final int targetWidth) {
        final char[] chars = input.toCharArray();
        final Vector lines = new Vector();
        final int len = chars.length;
        int start = 0;
        int lastSpace = 0;
        for (int i = 0; i < len; i++) {
            if (chars[i] == ' ' || chars[i] == '\n') {
                final int segment = font.charsWidth(chars, start, i - start);
                if (segment < targetWidth) {
                    if (chars[i] == '\n') {
                        lines.addElement(new String(chars, start, i - start));
                        start = i + 1;
                        lastSpace = start;
                    } else {
                        lastSpace = i;
                    }
                } else {
                    lines.addElement(new String(chars, start, lastSpace - start));
                    start = lastSpace + 1;
                    lastSpace = i;
                    if (chars[i] == '\n') {
                        // Steps back so the newline is examined again and can end the line that
                        // just started.
                        i--;
                    }
                }
            }
        }
        if (start < len) {
            final int remaining = font.charsWidth(chars, start, chars.length - start);
            if (remaining < targetWidth) {
                lines.addElement(new String(chars, start, len - start));
            } else {
                lines.addElement(new String(chars, start, lastSpace - start));
                lines.addElement(new String(chars, lastSpace + 1, chars.length - lastSpace - 1));
            }
        }
        collectGarbage();
        return lines;
    }

    /**
     * Reads a text resource char by char into textBuffer, re-encodes it with the platform's
     * default encoding, and decodes the bytes as UTF-8 with decodeUtf8. Returns whether the read
     * finished.
     */
    private boolean loadText(final String resourceName) {
        InputStream is = null;
        InputStreamReader reader = null;
        boolean loaded = false;
        textBuffer.setLength(0);
        try {
            is = this.getClass().getResourceAsStream(resourceName);
            reader = new InputStreamReader(is);
            int nextChar = reader.read();
            while (nextChar != -1) {
                textBuffer.append((char) nextChar);
                nextChar = reader.read();
            }
            reader.close();
            loaded = true;
            collectGarbage();
        } catch (final Exception ex) {
        }
        final String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        collectGarbage();
        return loaded;
    }

    /**
     * Adds alpha << 24 to every pixel with int wrap-around. An opaque pixel's top byte, 0xFF, plus
     * 80 (0x50) wraps to 0x4F, which is 79 of 255; a fully transparent pixel becomes 80. Either
     * way the result draws faintly.
     */
    private static Image tintImage(final Image source, final int alpha) {
        final int[] rgb = new int[source.getWidth() * source.getHeight()];

        source.getRGB(rgb, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        for (int i = rgb.length; i-- != 0;) {
            rgb[i] += alpha << 24;
        }

        return Image.createRGBImage(rgb, source.getWidth(), source.getHeight(), true);
    }

    /**
     * Java's remainder keeps the sign, so results range from -(mod - 1) to mod - 1; mod 4 gives -3
     * to 3.
     */
    private static int randomSigned(final int mod) {
        return random.nextInt() % mod;
    }

    /**
     * Gives 0 to mod - 1.
     */
    private static int randomPositive(final int mod) {
        return Math.abs(random.nextInt() % mod);
    }

    /**
     * Plays one of the tone arrays once when sfxOn is set, replacing any tone still playing.
     * Gain is sfxVolume / 10 * 25 with integer division: sfxVolume 25 gives 50, and 45 gives 100.
     */
    private void playSfx(final int soundIndex) {
        if (!sfxOn) {
            return;
        }
        final byte[] data = getSoundBytes(soundIndex);
        try {
            if (sound != null) {
                sound.stop();
                sound.release();
                sound = null;
            }
            sound = new Sound(data, Sound.FORMAT_TONE);
            sound.init(data, Sound.FORMAT_TONE);
            sound.setGain(sfxVolume / 10 * 25);
            sound.play(1);
        } catch (final Exception _ex) {
        }
    }

    /**
     * When musicOn is set, replaces any current MIDI player with one for the resource, applies
     * musicVolume and starts it with the given loop count. Failures are ignored.
     */
    private void playMusic(final String path, final int loops) {
        if (!musicOn) {
            return;
        }
        stopMusic();
        try {
            final InputStream stream = this.getClass().getResourceAsStream(path);
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            setMusicVolume(musicVolume);
            player.setLoopCount(loops);
            player.start();
        } catch (final Exception _ex) {
        }
    }

    /**
     * Does nothing when no player exists.
     */
    private void setMusicVolume(final int level) {
        if (player != null) {
            final VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(level);
        }
    }

    /**
     * Player.STARTED is 400 (0x190). Masking PREFETCHED (300, 0x12C) gives 0x100 and REALIZED
     * (200, 0xC8) gives 0x80, so only a started player passes.
     */
    private boolean isMusicPlaying() {
        if (player == null) {
            return false;
        }
        if ((player.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Vibrates at frequency 100 for the given milliseconds, only while vibrateOn is set. Failures
     * are ignored.
     */
    private static void vibrate(final int duration) {
        if (vibrateOn) {
            try {
                DeviceControl.startVibra(100, duration);
            } catch (final Exception _ex) {
            }
        }
    }

    /**
     * Stops and fully releases the MIDI player and clears it, so isMusicPlaying and setMusicVolume
     * then see no player.
     */
    public final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                collectGarbage();
            }
        } catch (final Exception _ex) {
        }
    }

    private static void clearArray(final Object[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    /**
     * Marks every slot of a pool as free.
     */
    private static void fillInvalid(final int[] values) {
        for (int i = 0, length = values.length; i < length; i++) {
            values[i] = WallTracker.NO_POINT;
        }
    }

    /**
     * Sizes the menu to whole rows. Each row is the font height plus twice the margin, for example
     * 14 + 4 = 18, so 146 / 18 = 8 rows or 144 pixels, capped at 9 rows, placed at (208 - 144) / 2
     * = 32. The Menu fields are then adjusted for a 5-pixel inset and this screen's colors.
     */
    private void createMenu() {
        final int itemHeight = (getMenuMargin() << 1) + font.getHeight();
        int menuHeight = 146 / itemHeight * itemHeight;
        if (menuHeight > 9 * itemHeight) {
            menuHeight = 9 * itemHeight;
        }

        menu = new Menu("SEXIX", this, font, -6, -7, 1, 5, (208 - menuHeight) / 2, 198, menuHeight);

        menu.setBaseline(menu.top + font.getHeight() / 2);
        menu.textX = menu.textX + 5;
        menu.textWidth = menu.textWidth - 10;
        menu.rowX = menu.rowX + 5;
        menu.rowWidth = menu.rowWidth - 10;
        menu.setRowTop(menu.innerTop + (getMenuPadding() << 1) + font.getHeight());
        menu.titleColor = 16777215;
        menu.itemColor = 16777215;
        menu.visibleRows = 10;
        menu.footerY = 104 + 2 * font.getHeight();
        menu.arrowY = 188;
        menu.highlightColor = 14647589;
    }

    /**
     * Draws the background, then a panel with a title row just above menu.top, sized from the
     * menu's bounds.
     */
    public final void drawMenuScreen(final Graphics g) {
        drawBackground(g);
        final int headerHeight = lineHeight + 1;
        final int top = menu.top - headerHeight;

        g.setClip(0, 0, 208, 208);
        g.setColor(14647589);
        g.fillRect(menu.left, top, menu.width, menu.height + headerHeight);

        g.setColor(0);
        g.fillRect(menu.left, top, menu.width, headerHeight);
        drawHeader(g, cachedString("9"), top, menu.left, menu.width);
    }

    /**
     * Filled box with a one-pixel border inset by one pixel.
     */
    public final void drawBox(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(14647589);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(16777215);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(16777215);
    }

    public final void drawLeftBar(final Graphics g, final String value) {
        drawBottomBar(g, value, true);
    }

    public final void drawRightBar(final Graphics g, final String value) {
        drawBottomBar(g, value, false);
    }

    /**
     * Fills a row in the selected or normal color and underlines it with a one-pixel dark line.
     */
    public final void drawButton(final Graphics g, final int x, final int y, final int width, final int height,
                                 final boolean pressed, final boolean selected) {
        if (selected) {
            g.setColor(10772754);
        } else {
            g.setColor(14647589);
        }
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y + height - 1, width, 1);
        g.setColor(16777215);
    }

    /**
     * Padding, spacing and margin constants; createMenu derives row height and list top from them.
     */
    public final int getMenuPadding() {
        return 3;
    }

    public final int getMenuSpacing() {
        return 3;
    }

    public final int getMenuMargin() {
        return 2;
    }

    /**
     * Maps menu label ids 0 to 12 to string keys; any other id gives null.
     */
    public final String getMenuLabel(final int id) {
        switch (id) {
        case 0:
            return cachedString("39");
        case 1:
            return cachedString("38");
        case 2:
            return cachedString("40");
        case 3:
            return cachedString("41");
        case 4:
            return cachedString("37");
        case 5:
            return cachedString("42");
        case 6:
            return cachedString("43");
        case 7:
            return cachedString("44");
        case 8:
            return cachedString("45");
        case 9:
            return cachedString("46");
        case 10:
            return cachedString("20");
        case 11:
            return cachedString("47");
        case 12:
            return cachedString("48");
        }
        return null;
    }

    /**
     * Makes this canvas current again, drops the menu and shows the main menu with row 5 selected.
     */
    public final void returnToMenu() {
        Display.getDisplay(MidletApp.midlet).setCurrent(this);
        menu = null;
        collectGarbage();
        menuIndex = 5;
        showMainMenu();
    }

    /**
     * Every score change forces the HUD to be redrawn.
     */
    private static void addPoints(final int value) {
        score += value;
        needsRedraw = true;
    }

    /**
     * Places the player at the bottom centre of the board, facing up, with normal speed and no
     * invincibility. The sprite's reference pixel is its centre, so rotating it keeps the player
     * in place.
     */
    private static void resetPlayer() {
        playerX = 104;
        playerY = 208 - boardMargin - 1;
        playerStep = 2;
        playerDirection = 0;
        playerFrame = 0;
        stillCounter = 0;
        sprites[2].defineReferencePixel(halfPlayerWidth,
                halfPlayerHeight);
        invincible = false;
    }

    /**
     * On the last life the game-over screen follows and the game is saved; otherwise the life-lost
     * screen waits for fire to restart the level. Leaving state 5 stops run() from advancing the
     * game. Outside play, as when an earlier update of the same frame took a life or cleared the
     * level, nothing is lost.
     */
    private void loseLife() {
        if (state != 5) {
            return;
        }
        lives--;
        vibrate(150);
        if (lives == 0) {
            state = 15;
            saveGame();
        } else {
            state = 12;
        }
    }

    /**
     * 10000 ms lasts 250 frames at 40 ms each.
     */
    private static void startInvincible() {
        invincibleTimer = 10000;
        invincible = true;
    }

    private static void startSpeedBoost() {
        speedBoostTimer = 10000;
        playerStep = 4;
    }

    /**
     * Applies one frame of player movement from keyFlags, including trap slowing, power-up timers,
     * solid-block blocking and the walk animation.
     */
    private static void updatePlayer() {
        if (state != 5) {
            return;
        }
        int frameAdvance = 0;
        movingLeft = (keyFlags & 4) != 0;
        movingRight = (keyFlags & 0x20) != 0;
        movingUp = (keyFlags & 2) != 0;
        movingDown = (keyFlags & 0x40) != 0;
        final int prevDir = playerDirection;
        final int prevX = playerX;
        final int prevY = playerY;
        int step = playerStep;

        // A slowing trap under the player halves the step, to at least 1 pixel: 2 becomes 1, and a
        // boosted 4 becomes 2.
        final int slowHazard = hazardAt(playerX, playerY);
        int slowKind = WallTracker.NO_POINT;
        if (slowHazard != WallTracker.NO_POINT) {
            slowKind = hazardKindAt(slowHazard);
        }
        if (slowKind == 1) {
            step = playerStep / 2;
            if (step == 0) {
                step = 1;
            }
        }
        if (invincible) {
            if (invincibleTimer > 0) {
                invincibleTimer -= 40;
            } else {
                invincible = false;
            }
        }
        if (playerStep == 4) {
            if (speedBoostTimer > 0) {
                speedBoostTimer -= 40;
            } else {
                playerStep = 2;
            }
        }
        // Only one direction applies per frame, checked in the order up, left, down, right, so a
        // diagonal key moves the player vertically.
        if (movingUp) {
            frameAdvance = 1;
            playerDirection = 0;
            // On a turn, lineEditor.continueLine receives the position before the move, which is
            // the corner of the path.
            if (prevDir != playerDirection) {
                lineEditor.continueLine(prevX, prevY);
            }
            playerY -= step;
            if (playerY < boardTop) {
                playerY = boardTop;
            }
        } else if (movingLeft) {
            frameAdvance = 1;
            playerDirection = 1;
            if (prevDir != playerDirection) {
                lineEditor.continueLine(prevX, prevY);
            }
            playerX -= step;
            if (playerX < boardMargin) {
                playerX = boardMargin;
            }
        } else if (movingDown) {
            frameAdvance = 1;
            playerDirection = 2;
            if (prevDir != playerDirection) {
                lineEditor.continueLine(prevX, prevY);
            }
            playerY += step;
            if (playerY > 208 - boardMargin - 1) {
                playerY = 208 - boardMargin - 1;
            }
        } else if (movingRight) {
            frameAdvance = 1;
            playerDirection = 3;
            if (prevDir != playerDirection) {
                lineEditor.continueLine(prevX, prevY);
            }
            playerX += step;
            if (playerX > 208 - boardMargin - 1) {
                playerX = 208 - boardMargin - 1;
            }
        } else {
            // keep walking while a line is being drawn
            final Point end = lineEditor.firstPoint();
            if (end != null) {
                frameAdvance = 1;
                switch (playerDirection) {
                case 0:
                    playerY -= step;
                    if (playerY < boardTop) {
                        playerY = boardTop;
                    }
                    break;
                case 1:
                    playerX -= step;
                    if (playerX < boardMargin) {
                        playerX = boardMargin;
                    }
                    break;
                case 2:
                    playerY += step;
                    if (playerY > 208 - boardMargin - 1) {
                        playerY = 208 - boardMargin - 1;
                    }
                    break;
                case 3:
                    playerX += step;
                    if (playerX > 208 - boardMargin - 1) {
                        playerX = 208 - boardMargin - 1;
                    }
                    break;
                }
            }
        }
        final int blockedHazard = hazardAt(playerX, playerY);
        int blockedKind = WallTracker.NO_POINT;
        if (blockedHazard != WallTracker.NO_POINT) {
            blockedKind = hazardKindAt(blockedHazard);
        }
        // A solid block undoes the whole move, so the player cannot enter it.
        if (blockedKind == 0) {
            playerX = prevX;
            playerY = prevY;
        }
        if (frameAdvance == 0) {
            stillCounter++;
        }
        // The animation advances on every moving frame, and on every third frame while standing
        // still.
        if (frameAdvance != 0 || stillCounter == 3) {
            playerFrame++;
            stillCounter = 0;
        }
        if (playerFrame > 3) {
            playerFrame = 0;
        }
    }

    /**
     * Draws the player sprite turned toward its direction, a one-pixel dot on the exact reference
     * position, and a ring while invincible.
     */
    private static void drawPlayer(final Graphics g) {
        switch (playerDirection) {
        case 0:
            sprites[2].setTransform(Sprite.TRANS_MIRROR_ROT180);
            break;
        case 1:
            sprites[2].setTransform(Sprite.TRANS_ROT90);
            break;
        case 2:
            sprites[2].setTransform(Sprite.TRANS_NONE);
            break;
        case 3:
            sprites[2].setTransform(Sprite.TRANS_ROT270);
            break;
        }
        sprites[2].setFrame(playerFrame);
        sprites[2].setRefPixelPosition(playerX, playerY);
        sprites[2].paint(g);
        g.setColor(16711680);
        g.drawLine(playerX, playerY, playerX, playerY);
        if (invincible) {
            // In the last 2000 ms the ring is skipped on frames 0 and 1, so it blinks before
            // running out.
            if (invincibleTimer < 2000 && playerFrame <= 1) {
                return;
            }
            g.setColor(16623965);
            // When facing left or right the rotated sprite's width and height swap, so the ring's
            // do too.
            if (playerDirection == 0 || playerDirection == 2) {
                g.drawArc(playerX - halfPlayerWidth - 1, playerY - halfPlayerHeight - 1, playerWidth, playerHeight, 0, 360);
            } else {
                g.drawArc(playerX - halfPlayerHeight - 1, playerY - halfPlayerWidth - 1, playerHeight, playerWidth, 0, 360);
            }
        }
    }

    /**
     * Returns the lowest free slot, or NO_POINT when all 50 are in use.
     */
    private static int findFreeEnemy() {
        for (int i = 0; i < 50; i++) {
            if (enemyX[i] == WallTracker.NO_POINT) {
                return i;
            }
        }
        return WallTracker.NO_POINT;
    }

    /**
     * Fills slot index with a new enemy. If either coordinate is NO_POINT it retries random spots
     * until one is clear of hazards and at least a sprite size from every edge; otherwise it uses
     * the given point. A moveType of NO_POINT picks a random diagonal from 4 to 7. Kind 5 also
     * spawns its chain.
     */
    private static void spawnEnemy(final int index, final int targetX, final int targetY, final int kind, final int moveType, final int parent, final int delay,
                                   final int durationMs, final boolean fire) {
        if (targetX == WallTracker.NO_POINT || targetY == WallTracker.NO_POINT) {
            // random free spot away from the borders and hazards
            do {
                // Example with a kind width of 16: x is randomPositive(174) + 9, from 9 to 182.
                // The loop condition then rejects boxes whose left edge is 16 or less or whose
                // right edge reaches 192.
                enemyX[index] = randomPositive(208 - 2 * (spriteWidths[kind] + 1))
                                + spriteWidths[kind] / 2 + 1;
                enemyY[index] = randomPositive(208 - boardTop - 2 * (spriteHeights[kind] + 1))
                                + spriteHeights[kind] / 2 + 1 + boardTop;
                tempRect.left = enemyX[index] - spriteWidths[kind] / 2;
                tempRect.top = enemyY[index] - spriteHeights[kind] / 2;
                tempRect.right = enemyX[index] + spriteWidths[kind] / 2;
                tempRect.bottom = enemyY[index] + spriteHeights[kind] / 2;
            } while (hazardAt(tempRect) != WallTracker.NO_POINT
                     || tempRect.left <= spriteWidths[kind]
                     || tempRect.right >= 208 - spriteWidths[kind]
                     || tempRect.top <= boardTop + spriteHeights[kind]
                     || tempRect.bottom >= 208 - spriteHeights[kind]);
        } else {
            enemyX[index] = targetX;
            enemyY[index] = targetY;
        }
        enemySpeed[index] = 1;
        enemyKind[index] = kind;
        enemyMoveType[index] = moveType == WallTracker.NO_POINT ? randomPositive(4) + 4 : moveType;
        enemyParent[index] = parent;
        enemyDelay[index] = delay;
        enemyTimer[index] = durationMs;
        enemyFrame[index] = 0;
        enemyFires[index] = fire;
        if (kind == 5) {
            // a chain of five links, each following the previous one
            int childSlot = index;
            for (int i = 0; i < 5; i++) {
                final int parentSlot = childSlot;
                childSlot = findFreeEnemy();
                if (childSlot == WallTracker.NO_POINT) {
                    return;
                }
                spawnEnemy(childSlot, enemyX[index], enemyY[index], i % 2 == 0 ? 6 : 7,
                           enemyMoveType[index], parentSlot, 10, WallTracker.NO_POINT, i == 4);
            }
        }
    }

    /**
     * Returns false when all 50 slots are in use. Timers are 10000 ms for kinds 5 and 9, 5000 ms
     * for kind 8, and none otherwise; kind 5 leaders do not fire.
     */
    private static boolean trySpawnEnemy(final int kind, final int targetX, final int targetY, final int parent) {
        final int index = findFreeEnemy();
        if (index == WallTracker.NO_POINT) {
            return false;
        }
        if (kind == 5) {
            spawnEnemy(index, targetX, targetY, kind, WallTracker.NO_POINT, parent, 0, 10000, false);
        } else if (kind == 9) {
            spawnEnemy(index, targetX, targetY, kind, WallTracker.NO_POINT, parent, 0, 10000, true);
        } else if (kind == 8) {
            spawnEnemy(index, targetX, targetY, kind, WallTracker.NO_POINT, parent, 0, 5000, true);
        } else {
            spawnEnemy(index, targetX, targetY, kind, WallTracker.NO_POINT, parent, 0, WallTracker.NO_POINT, true);
        }
        return true;
    }

    /**
     * Removes every kind 3 enemy with a particle burst; updateCursor calls this when a line is
     * closed.
     */
    private static void removeLineRunners() {
        for (int i = 0; i < 50; i++) {
            if (enemyX[i] != WallTracker.NO_POINT && enemyKind[i] == 3) {
                spawnParticles(enemyX[i], enemyY[i], 65535, 16);
                enemyX[i] = WallTracker.NO_POINT;
            }
        }
    }

    /**
     * Lets a kind 2 enemy have only one kind 3 child at a time.
     */
    private static boolean hasChildren(final int slot) {
        for (int i = 0; i < 50; i++) {
            if (enemyX[i] != WallTracker.NO_POINT && enemyParent[i] == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the pool, then places the enemy set for levels 0 to 9 at random spots; any other
     * level gets no enemies. The counts stay far below the 50 slots even with kind 5 chains.
     */
    private static void spawnWave() {
        fillInvalid(enemyX);
        switch (level) {
        case 0:
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 1:
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(1, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 2:
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(1, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(1, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 3:
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(8, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 4:
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(9, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(9, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 5:
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(9, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(9, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 6:
            trySpawnEnemy(8, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(9, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 7:
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 8:
            trySpawnEnemy(8, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        case 9:
            trySpawnEnemy(0, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(8, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(5, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            trySpawnEnemy(2, WallTracker.NO_POINT, WallTracker.NO_POINT, WallTracker.NO_POINT);
            return;
        }
    }

    /**
     * Counts live enemies whose centre WallTracker.containsPoint finds among the given rectangles.
     */
    private static int countEnemiesIn(final Vector rects) {
        int count = 0;
        for (int i = enemyX.length - 1; i >= 0; i--) {
            if (enemyX[i] != WallTracker.NO_POINT && WallTracker.containsPoint(rects, enemyX[i], enemyY[i])) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reverses a direction: 0 and 2 swap, 1 and 3, 4 and 6, 5 and 7. Any other value gives -1.
     */
    private static int reverseDirection(final int mode) {
        switch (mode) {
        case 0:
            return 2;
        case 1:
            return 3;
        case 2:
            return 0;
        case 3:
            return 1;
        case 4:
            return 6;
        case 5:
            return 7;
        case 6:
            return 4;
        case 7:
            return 5;
        }
        return -1;
    }

    /**
     * Mirrors a diagonal. With left true the vertical part flips (4, up-left, becomes 7,
     * down-left); with left false the horizontal part flips (4 becomes 5, up-right). Straight
     * directions give -1.
     */
    private static int mirrorDiagonal(final int mode, final boolean left) {
        switch (mode) {
        case 4:
            if (left) {
                return 7;
            }
            return 5;
        case 5:
            if (left) {
                return 6;
            }
            return 4;
        case 6:
            if (left) {
                return 5;
            }
            return 7;
        case 7:
            if (left) {
                return 4;
            }
            return 6;
        }
        return -1;
    }

    /**
     * Emits five sprite-14 particles from the enemy's trailing side, moving against its diagonal
     * travel with random spread. Straight directions emit nothing.
     */
    private static void fireSpread(final int slot) {
        final int spriteW = sprites[14].getWidth();
        int startX = enemyX[slot];
        int startY = enemyY[slot];
        // Random speeds of 1 to 10 tenths per frame on each axis, with signs chosen per direction
        // so they point backwards. One axis then gets 5 more and starts up to 9 pixels further
        // back.
        int dirX = randomPositive(10) + 1;
        int dirY = randomPositive(10) + 1;

        switch (enemyMoveType[slot]) {
        case 4:
            if (randomPositive(2) == 0) {
                startX -= randomPositive(10);
                dirX += 5;
            } else {
                startY -= randomPositive(10);
                dirY += 5;
            }
            break;
        case 5:
            dirX *= -1;
            if (randomPositive(2) == 0) {
                startX += randomPositive(10);
                dirX -= 5;
            } else {
                startY -= randomPositive(10);
                dirY += 5;
            }
            break;
        case 6:
            dirX *= -1;
            dirY *= -1;
            if (randomPositive(2) == 0) {
                startX += randomPositive(10);
                dirX -= 5;
            } else {
                startY += randomPositive(10);
                dirY -= 5;
            }
            break;
        case 7:
            dirY *= -1;
            if (randomPositive(2) == 0) {
                startX -= randomPositive(10);
                dirX += 5;
            } else {
                startY += randomPositive(10);
                dirY -= 5;
            }
            break;
        default:
            return;
        }

        // Moves the start half the sprite size (a third for kind 2) toward the side the particles
        // travel.
        startX += spriteWidths[enemyKind[slot]] / (enemyKind[slot] == 2 ? 3 : 2) * (dirX > 0 ? 1 : -1);
        startY += spriteHeights[enemyKind[slot]] / (enemyKind[slot] == 2 ? 3 : 2) * (dirY > 0 ? 1 : -1);
        for (int i = 0; i < 5; i++) {
            // Accelerations of ±1 speed the particles up along their direction. They use frames 0
            // to 4 of sprite 14, with base lives of 1, 2, 3, 3 and 3 frames before addEffect adds
            // its random extra.
            final int index = addEffect(startX, startY, dirX, dirY, dirX > 0 ? 1 : -1,
                                        dirY > 0 ? 1 : -1, spriteW, 16711680,
                                        i < 3 ? i + 1 : 3);
            if (index != -1) {
                effectSprites[index] = sprites[14];
                effectFrame[index] = i;
            }
        }
    }

    /**
     * Kind 3 enemies are moved only by snapping in updateEnemies, and kind 8 stands still during
     * its firing phase. All others move enemySpeed pixels along their direction and trail
     * particles when their fire flag is set.
     */
    private static void moveEnemy(final int slot) {
        if (enemyKind[slot] == 3) {
            return;
        }
        if (enemyKind[slot] == 8 && bossPhase == 1) {
            return;
        }

        switch (enemyMoveType[slot]) {
        case 0:
            enemyY[slot] -= enemySpeed[slot];
            break;
        case 1:
            enemyX[slot] -= enemySpeed[slot];
            break;
        case 2:
            enemyY[slot] += enemySpeed[slot];
            break;
        case 3:
            enemyX[slot] += enemySpeed[slot];
            break;
        case 4:
            enemyX[slot] -= enemySpeed[slot];
            enemyY[slot] -= enemySpeed[slot];
            break;
        case 5:
            enemyX[slot] += enemySpeed[slot];
            enemyY[slot] -= enemySpeed[slot];
            break;
        case 6:
            enemyX[slot] += enemySpeed[slot];
            enemyY[slot] += enemySpeed[slot];
            break;
        case 7:
            enemyX[slot] -= enemySpeed[slot];
            enemyY[slot] += enemySpeed[slot];
            break;
        default:
            break;
        }
        if (enemyFires[slot]) {
            fireSpread(slot);
        }
    }

    /**
     * Places a burst at the enemy's leading corner for its diagonal. For an edge hit, one
     * coordinate is reset to the centre so the burst sits at the middle of that edge:
     * horizontalEdge keeps x centred, otherwise y is centred.
     */
    private static void spawnParticlesAtEnemy(final int slot, final boolean corner, final boolean horizontalEdge) {
        int offsetX = enemyX[slot];
        int offsetY = enemyY[slot];

        switch (enemyMoveType[slot]) {
        case 4:
            offsetX -= spriteWidths[enemyKind[slot]] / 2;
            offsetY -= spriteHeights[enemyKind[slot]] / 2;
            break;
        case 5:
            offsetX += spriteWidths[enemyKind[slot]] / 2;
            offsetY -= spriteHeights[enemyKind[slot]] / 2;
            break;
        case 6:
            offsetX += spriteWidths[enemyKind[slot]] / 2;
            offsetY += spriteHeights[enemyKind[slot]] / 2;
            break;
        case 7:
            offsetX -= spriteWidths[enemyKind[slot]] / 2;
            offsetY += spriteHeights[enemyKind[slot]] / 2;
            break;
        default:
            break;
        }
        if (!corner) {
            if (horizontalEdge) {
                offsetX = enemyX[slot];
            } else {
                offsetY = enemyY[slot];
            }
        }
        spawnParticles(offsetX, offsetY, 65535, 16);
    }

    /**
     * Runs one frame per enemy: its timed action, collision with the player, contact with the line
     * being drawn, bouncing off lines and solid blocks, movement and animation. A lost life ends
     * the pass at once.
     */
    private void updateEnemies() {
        for (int i = enemyX.length - 1; i >= 0; i--) {
            if (enemyX[i] != WallTracker.NO_POINT) {
                if (enemyTimer[i] != WallTracker.NO_POINT) {
                    // Kind 8 alternates: after 5000 ms it fires eight bullets, one per direction 0
                    // to 7, then stands for 1000 ms. Kind 9 drops a slowing trap 10 pixels up and
                    // left that lasts 10000 ms, then waits 10000 - 10000 / (r + 5) ms for r from 0
                    // to 4, which is 8000 to 8889 ms.
                    if (enemyTimer[i] <= 0) {
                        switch (enemyKind[i]) {
                        case 8:
                            if (bossPhase == 0) {
                                enemyTimer[i] = 1000;
                                bossPhase = 1;
                                addBullet(enemyX[i], enemyY[i], 0);
                                addBullet(enemyX[i], enemyY[i], 1);
                                addBullet(enemyX[i], enemyY[i], 2);
                                addBullet(enemyX[i], enemyY[i], 3);
                                addBullet(enemyX[i], enemyY[i], 4);
                                addBullet(enemyX[i], enemyY[i], 5);
                                addBullet(enemyX[i], enemyY[i], 6);
                                addBullet(enemyX[i], enemyY[i], 7);
                            } else {
                                enemyTimer[i] = 5000;
                                bossPhase = 0;
                            }
                            break;
                        case 9:
                            spawnHazard(enemyX[i] - 10, enemyY[i] - 10, sprites[9].getWidth(),
                                        sprites[9].getHeight(), 1, 10000);
                            enemyTimer[i] = 10000 - 10000 / (randomPositive(5) + 5);
                            break;
                        }
                    } else {
                        enemyTimer[i] -= 40;
                    }
                }
                // Enemy box centred on its position, sized for its kind; the player is hit when
                // the player's point lies inside it.
                tempRect.set(enemyX[i] - spriteWidths[enemyKind[i]] / 2,
                             enemyY[i] - spriteHeights[enemyKind[i]] / 2,
                             enemyX[i] + spriteWidths[enemyKind[i]] / 2,
                             enemyY[i] + spriteHeights[enemyKind[i]] / 2);
                if (!invincible && tempRect.contains(playerX, playerY)) {
                    loseLife();
                    return;
                }
                // Enemies with a parent use the kind 5 box size for the line and hazard checks
                // below.
                if (enemyParent[i] != WallTracker.NO_POINT) {
                    tempRect.set(enemyX[i] - spriteWidths[5] / 2,
                                 enemyY[i] - spriteHeights[5] / 2,
                                 enemyX[i] + spriteWidths[5] / 2,
                                 enemyY[i] + spriteHeights[5] / 2);
                }
                // Any enemy on the line being drawn sets highlighted, which makes updateCursor
                // drop the line when it closes. Kinds 0, 5 and 8 also cost a life unless the
                // player is invincible. Kind 2 spawns one kind 3 child there. Kind 3 snaps to
                // lineEditor.findSnapPoint and turns toward it.
                if (lineEditor.isOnLine(enemyX[i], enemyY[i])) {
                    lineEditor.highlighted = true;
                    switch (enemyKind[i]) {
                    case 0:
                    case 5:
                    case 8:
                        if (!invincible) {
                            loseLife();
                            return;
                        }
                        break;
                    case 2:
                        if (!hasChildren(i)) {
                            trySpawnEnemy(3, enemyX[i], enemyY[i], i);
                        }
                        break;
                    case 3:
                        snapPoint = lineEditor.findSnapPoint(enemyX[i], enemyY[i], 3);
                        // The new direction points from the old position toward the snap point,
                        // horizontal first: a point to the right gives 3, to the left 1.
                        if (enemyX[i] < snapPoint.x) {
                            enemyMoveType[i] = 3;
                        } else if (enemyX[i] > snapPoint.x) {
                            enemyMoveType[i] = 1;
                        } else if (enemyY[i] < snapPoint.y) {
                            enemyMoveType[i] = 2;
                        } else if (enemyY[i] > snapPoint.y) {
                            enemyMoveType[i] = 0;
                        }
                        enemyX[i] = snapPoint.x;
                        enemyY[i] = snapPoint.y;
                        break;
                    }
                }

                // Touching two or more lines reverses the direction; touching one mirrors it, with
                // the axis chosen by lineEditor.touchingLineIsHorizontal.
                final int crossings = lineEditor.countCrossings(tempRect);
                if (crossings > 0) {
                    if (crossings > 1) {
                        spawnParticlesAtEnemy(i, true, false);
                        enemyMoveType[i] = reverseDirection(enemyMoveType[i]);
                    } else {
                        spawnParticlesAtEnemy(i, false, lineEditor.touchingLineIsHorizontal(tempRect));
                        enemyMoveType[i] = mirrorDiagonal(enemyMoveType[i], lineEditor.touchingLineIsHorizontal(tempRect));
                    }
                }

                // Solid blocks bounce enemies the same way, based on which edges hazardOverlap
                // reports as flush.
                final int hazardIndex = hazardAt(tempRect);
                if (hazardIndex != WallTracker.NO_POINT && hazardKindAt(hazardIndex) == 0) {
                    final int where = hazardOverlap(hazardIndex, tempRect);
                    if (where == 0) {
                        spawnParticlesAtEnemy(i, false, true);
                        enemyMoveType[i] = mirrorDiagonal(enemyMoveType[i], true);
                    } else if (where == 1) {
                        spawnParticlesAtEnemy(i, false, false);
                        enemyMoveType[i] = mirrorDiagonal(enemyMoveType[i], false);
                    } else {
                        spawnParticlesAtEnemy(i, true, false);
                        enemyMoveType[i] = reverseDirection(enemyMoveType[i]);
                    }
                }

                // Chain links wait: once a link's parent has no delay left, the link's own 10
                // frames count down. Each link therefore starts moving 10 frames after the one
                // ahead and trails it.
                if (enemyDelay[i] == 0) {
                    moveEnemy(i);
                } else if (enemyDelay[enemyParent[i]] == 0) {
                    enemyDelay[i]--;
                    if (enemyDelay[i] <= 0) {
                        enemyDelay[i] = 0;
                    }
                }
                enemyFrame[i]++;
                if (enemyFrame[i] > 1) {
                    enemyFrame[i] = 0;
                }
            }
        }
    }

    /**
     * Picks the sprite for each kind. The directional sheets of kinds 3 and 5 hold two frames per
     * row and one row per direction, so the frame is enemyFrame + row * 2.
     */
    private static void drawEnemies(final Graphics g) {
        for (int i = enemyX.length - 1; i >= 0; i--) {
            if (enemyX[i] != WallTracker.NO_POINT) {
                int spriteId = 3;
                int row = 0;
                switch (enemyKind[i]) {
                case 0:
                    spriteId = 3;
                    break;
                case 1:
                    spriteId = 4;
                    break;
                case 2:
                    spriteId = 5;
                    break;
                case 3:
                    switch (enemyMoveType[i]) {
                    case 0:
                        row = 0;
                        break;
                    case 1:
                        row = 3;
                        break;
                    case 2:
                        row = 2;
                        break;
                    case 3:
                        row = 1;
                        break;
                    }
                    spriteId = 6;
                    break;
                case 5:
                    switch (enemyMoveType[i]) {
                    case 4:
                        row = 1;
                        break;
                    case 5:
                        row = 0;
                        break;
                    case 6:
                        row = 2;
                        break;
                    case 7:
                        row = 3;
                        break;
                    }
                    spriteId = 10;
                    break;
                case 6:
                    spriteId = 11;
                    break;
                case 7:
                    spriteId = 12;
                    break;
                case 8:
                    spriteId = 7;
                    break;
                case 9:
                    spriteId = 8;
                    break;
                }
                sprites[spriteId].setFrame(enemyFrame[i] + row * 2);
                sprites[spriteId].setPosition(enemyX[i] - spriteWidths[enemyKind[i]] / 2,
                                              enemyY[i] - spriteHeights[enemyKind[i]] / 2);
                sprites[spriteId].paint(g);
            }
        }
    }

    /**
     * Chooses a random reward kind and places the target on the live enemy in the highest slot,
     * with a burst there. With no live enemy, targetX stays NO_POINT and no target appears.
     */
    private static void pickTarget() {
        targetKind = randomPositive(5);
        targetX = WallTracker.NO_POINT;
        targetFrame = 0;
        for (int i = enemyX.length - 1; i >= 0 && targetX == WallTracker.NO_POINT; i--) {
            if (enemyX[i] != WallTracker.NO_POINT) {
                targetX = enemyX[i];
                targetY = enemyY[i];
                spawnParticles(enemyX[i], enemyY[i], 65535, 16);
                sprites[15].setFrame(targetKind);
            }
        }
    }

    /**
     * Gives 5000 to 14999 ms: random values below 5000 are raised to 5000.
     */
    private static void resetTargetTimer() {
        targetTimer = randomPositive(15000);
        if (targetTimer < 5000) {
            targetTimer = 5000;
        }
    }

    /**
     * Each time targetTimer runs out, the target toggles between hidden and shown. It is collected
     * when the player is within one sprite width and height of it, or when wallTracker.contains
     * reports its point; collecting applies its reward, then plays a sound and a burst.
     */
    private void updateTarget() {
        targetTimer -= 40;
        if (targetTimer <= 0) {
            if (targetX != WallTracker.NO_POINT) {
                targetX = WallTracker.NO_POINT;
            } else {
                pickTarget();
            }
            resetTargetTimer();
        }
        if (targetX == WallTracker.NO_POINT) {
            return;
        }
        final int distX = Math.abs(playerX - targetX);
        final int distY = Math.abs(playerY - targetY);
        if ((distX <= playerWidth && distY <= playerHeight)
                || wallTracker.contains(targetX, targetY)) {
            switch (targetKind) {
            case 0:
                lives++;
                addPoints(50);
                addPopup(targetX, targetY, 50);
                break;
            case 1:
                startInvincible();
                addPoints(50);
                addPopup(targetX, targetY, 50);
                break;
            case 2:
                startSpeedBoost();
                addPoints(50);
                addPopup(targetX, targetY, 50);
                break;
            case 3:
                // The extra 15000 ms is added only when the total stays below 90000: 70000 becomes
                // 85000, but at 80000 nothing is added.
                if (timeLeft + 15000 < 90000) {
                    timeLeft += 15000;
                }
                addPoints(50);
                addPopup(targetX, targetY, 50);
                break;
            case 4:
                addPoints(500);
                addPopup(targetX, targetY, 500);
                break;
            }

            playSfx(1);
            spawnParticles(targetX, targetY, 16776960, 16);
            targetX = WallTracker.NO_POINT;
        }
        targetFrame++;
        if (targetFrame > 1) {
            targetFrame = 0;
        }
    }

    private static void drawTarget(final Graphics g) {
        if (targetX == WallTracker.NO_POINT) {
            return;
        }
        sprites[15].setFrame(targetFrame + targetKind * 2);
        sprites[15].setPosition(targetX - halfTargetSpriteWidth,
                targetY - halfTargetSpriteHeight);
        sprites[15].paint(g);
    }

    /**
     * Uses the highest free slot; with all 8 in use the bullet is dropped.
     */
    private static void addBullet(final int x, final int y, final int direction) {
        for (int i = bulletX.length - 1; i >= 0; i--) {
            if (bulletX[i] == WallTracker.NO_POINT) {
                bulletX[i] = x;
                bulletY[i] = y;
                bulletDirection[i] = direction;
                return;
            }
        }
    }

    /**
     * Moves 3 pixels per frame, or 3 on each axis for diagonals.
     */
    private static void moveBullet(final int index) {
        switch (bulletDirection[index]) {
        case 0:
            bulletY[index] -= 3;
            break;
        case 1:
            bulletX[index] -= 3;
            break;
        case 2:
            bulletY[index] += 3;
            break;
        case 3:
            bulletX[index] += 3;
            break;
        case 4:
            bulletX[index] -= 3;
            bulletY[index] -= 3;
            break;
        case 5:
            bulletX[index] += 3;
            bulletY[index] -= 3;
            break;
        case 6:
            bulletX[index] += 3;
            bulletY[index] += 3;
            break;
        case 7:
            bulletX[index] -= 3;
            bulletY[index] += 3;
            break;
        }
    }

    /**
     * Moves each bullet and frees those that leave the board. A bullet hits the player when it is
     * within half the sprite size on both axes, and a hit ends the pass.
     */
    private void updateBullets() {
        for (int i = bulletX.length - 1; i >= 0; i--) {
            int width = halfPlayerWidth;
            int height = halfPlayerHeight;
            // Facing left or right, the sprite is turned a quarter turn, so the half width and
            // half height swap.
            if (playerDirection == 1 || playerDirection == 3) {
                width = halfPlayerHeight;
                height = halfPlayerWidth;
            }
            if (bulletX[i] != WallTracker.NO_POINT) {
                moveBullet(i);
                final int x = bulletX[i];
                final int y = bulletY[i];
                if (x >= 0 && x <= 208 && y >= boardTop
                        && y <= 208) {
                    if (!invincible) {
                        final int dx = Math.abs(playerX - x);
                        final int dy = Math.abs(playerY - y);
                        if (dx < width && dy < height) {
                            loseLife();
                            return;
                        }
                    }
                } else {
                    bulletX[i] = WallTracker.NO_POINT;
                }
            }
        }
    }

    private static void drawBullets(final Graphics g) {
        for (int i = bulletX.length - 1; i >= 0; i--) {
            if (bulletX[i] != WallTracker.NO_POINT) {
                g.drawImage(images[13], bulletX[i], bulletY[i],
                            Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Clears all hazards, then places the level's fixed solid blocks, each the size of images[19]
     * and without a timer.
     */
    private static void spawnHazards(final int level) {
        for (int i = 0; i < 10; i++) {
            hazards[i] = null;
        }
        switch (level) {
        case 0:
            return;
        case 1:
            spawnHazard(69, 104, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            return;
        case 2:
            return;
        case 3:
            spawnHazard(69, 138, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            return;
        case 4:
            spawnHazard(52, 138, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            spawnHazard(156, 104, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            return;
        case 5:
            return;
        case 6:
            spawnHazard(156, 138, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            return;
        case 7:
            spawnHazard(104, 104, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            return;
        case 8:
            spawnHazard(156, 41, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            spawnHazard(68, 104, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            spawnHazard(34, 164, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            return;
        case 9:
            spawnHazard(69, 69, images[19].getWidth(),
                        images[19].getHeight(),
                        0, WallTracker.NO_POINT);
            return;
        }
    }

    /**
     * Uses the first free of the 10 slots; returns false when all are taken.
     */
    private static boolean spawnHazard(final int x, final int y, final int width,
                                       final int height, final int kind, final int duration) {
        boolean spawned = false;

        for (int i = 0; i < 10; i++) {
            if (hazards[i] == null) {
                hazards[i] = new Rect(x, y, x + width, y + height);
                hazardKind[i] = kind;
                hazardTimer[i] = duration;
                spawned = true;
                break;
            }
        }
        return spawned;
    }

    private static int hazardKindAt(final int index) {
        return hazardKind[index];
    }

    /**
     * Returns the first hazard whose rectangle contains the point, or NO_POINT.
     */
    private static int hazardAt(final int x, final int y) {
        for (int i = 0; i < 10; i++) {
            if (hazards[i] != null && hazards[i].contains(x, y)) {
                return i;
            }
        }
        return WallTracker.NO_POINT;
    }

    /**
     * Returns the first hazard intersecting the rectangle, or NO_POINT.
     */
    private static int hazardAt(final Rect r) {
        for (int i = 0; i < 10; i++) {
            if (hazards[i] != null && hazards[i].intersects(r)) {
                return i;
            }
        }
        return WallTracker.NO_POINT;
    }

    /**
     * Compares the box edges with the hazard's edges. It returns 2 when a left or right edge and a
     * top or bottom edge are both flush (a corner), 0 when only a top or bottom edge is flush, 1
     * when only a left or right edge is, and NO_POINT when no edges line up.
     */
    private static int hazardOverlap(final int index, final Rect r) {
        if (hazards[index] == null) {
            return WallTracker.NO_POINT;
        }
        boolean horizontal = false;
        boolean vertical = false;

        if (r.left == hazards[index].right || r.right == hazards[index].left) {
            horizontal = true;
        }
        if (r.top == hazards[index].bottom || r.bottom == hazards[index].top) {
            vertical = true;
        }
        if (vertical && horizontal) {
            return 2;
        } else if (vertical) {
            return 0;
        } else if (horizontal) {
            return 1;
        }
        return WallTracker.NO_POINT;
    }

    /**
     * Ticks timed hazards down by 40 ms, switching traps between two frames, and removes them at
     * zero. Untimed hazards (NO_POINT) stay.
     */
    private static void updateHazards() {
        for (int i = 0; i < 10; i++) {
            if (hazards[i] != null && hazardTimer[i] != WallTracker.NO_POINT) {
                if (hazardKind[i] == 1) {
                    hazardFrame[i]++;
                    if (hazardFrame[i] > 1) {
                        hazardFrame[i] = 0;
                    }
                }
                hazardTimer[i] -= 40;
                if (hazardTimer[i] <= 0) {
                    hazards[i] = null;
                }
            }
        }
    }

    /**
     * Solid blocks use images[19]; traps use the current frame of sprites[9].
     */
    private static void drawHazards(final Graphics g) {
        g.setColor(16777215);
        for (int i = 0; i < 10; i++) {
            if (hazards[i] != null) {
                if (hazardKind[i] == 0) {
                    g.drawImage(images[19], hazards[i].left, hazards[i].top,
                                Graphics.TOP | Graphics.LEFT);
                } else if (hazardKind[i] == 1) {
                    sprites[9].setFrame(hazardFrame[i]);
                    sprites[9].setPosition(hazards[i].left, hazards[i].top);
                    sprites[9].paint(g);
                }
            }
        }
    }

    /**
     * Frees every particle and drops their image references.
     */
    private static void clearEffects() {
        fillInvalid(effectX);
        clearArray(effectImages);
        collectGarbage();
    }

    /**
     * Takes the highest free slot. life becomes life plus a random 0 to life - 1, so 3 gives 3 to
     * 5. Returns -1 when all 400 slots are in use, and callers then skip the sprite setup.
     */
    private static int addEffect(final int x, final int y, final int velX, final int velY,
                                 final int accelX, final int accelY, final int size, final int color, final int life) {
        for (int i = effectX.length - 1; i >= 0; i--) {
            if (effectX[i] == WallTracker.NO_POINT) {
                effectX[i] = x;
                effectY[i] = y;
                effectVelX[i] = velX;
                effectVelY[i] = velY;
                effectAccelX[i] = accelX;
                effectAccelY[i] = accelY;
                effectSize[i] = size;
                effectColor[i] = color;
                effectLife[i] = life + randomPositive(life);
                effectImages[i] = null;
                effectSprites[i] = null;
                effectFrame[i] = 0;
                return i;
            }
        }
        return -1;
    }

    /**
     * Each frame the position moves by a tenth of the velocity, then the acceleration is added to
     * the velocity, so slow particles only start moving once their speed grows. A particle is
     * freed on the frame after its life reaches 0.
     */
    private static void updateEffects() {
        for (int i = effectX.length - 1; i >= 0; i--) {
            if (effectX[i] != WallTracker.NO_POINT) {
                if (effectLife[i] <= 0) {
                    effectX[i] = WallTracker.NO_POINT;
                    continue;
                }
                effectLife[i]--;
                effectX[i] += effectVelX[i] / 10;
                effectY[i] += effectVelY[i] / 10;
                effectVelX[i] += effectAccelX[i];
                effectVelY[i] += effectAccelY[i];
            }
        }
    }

    private static void drawEffects(final Graphics g) {
        for (int i = effectX.length - 1; i >= 0; i--) {
            if (effectX[i] != WallTracker.NO_POINT) {
                final int s = effectSize[i] / 2;
                if (effectImages[i] != null) {
                    g.drawImage(effectImages[i], effectX[i], effectY[i], Graphics.VCENTER
                                | Graphics.HCENTER);
                } else if (effectSprites[i] != null) {
                    effectSprites[i].setFrame(effectFrame[i]);
                    effectSprites[i].setPosition(effectX[i] - s, effectY[i] - s);
                    effectSprites[i].paint(g);
                } else {
                    g.setColor(effectColor[i]);
                    g.fillRect(effectX[i] - s, effectY[i] - s, effectSize[i], effectSize[i]);
                }
            }
        }
    }

    /**
     * Velocities are multiples of 8 from -24 to 24 tenths, up to 2 pixels per frame. Acceleration
     * pushes away from the origin, with -1 for a zero velocity. Each particle lives 3 to 5 frames.
     */
    private static void spawnParticles(final int x, final int y, final int color, final int count) {
        for (int i = count - 1; i >= 0; i--) {
            final int velX = randomSigned(4) * 8;
            final int velY = randomSigned(4) * 8;
            final int accelX = velX <= 0 ? -1 : 1;
            final int accelY = velY <= 0 ? -1 : 1;
            final int index = addEffect(x, y, velX, velY, accelX, accelY, 2, color, 3);
            if (index != -1) {
                effectSprites[index] = sprites[14];
                effectFrame[index] = 0;
            }
        }
    }

    /**
     * Sets up a full-screen canvas with default and then stored settings, menu labels from the
     * string table, a 4 by 4 grid, the score table and the sound prompt text. It starts in state
     * 19, so the first screen asks about sound.
     */
    public GameView() {
        super(false);
        setFullScreenMode(true);
        updateLineHeight();
        menuIndex = 0;
        optionIndex = 0;
        setDefaultSettings();
        loadSettings();
        mainItems = new Vector();
        // Main-menu rows in the order handleMenuSelect's indexes expect.
        mainItems.addElement(lookupString("4"));
        mainItems.addElement(lookupString("2"));
        mainItems.addElement(lookupString("8"));
        mainItems.addElement(lookupString("7"));
        mainItems.addElement(lookupString("5"));
        mainItems.addElement(lookupString("9"));
        mainItems.addElement(lookupString("10"));
        pauseItems = new Vector();
        // Pause-menu rows in the order handlePauseSelect expects.
        pauseItems.addElement(lookupString("4"));
        pauseItems.addElement(lookupString("11"));
        pauseItems.addElement(lookupString("5"));
        pauseItems.addElement(lookupString("12"));
        gridCount = 4;
        gridSize = 4;
        grid = new char[gridCount][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new char[gridSize];
        }
        loadDefaultScores();
        loadScores();
        textLines = wrapText(lookupString("34"), 203);
        state = 19;
    }

    /**
     * Restarts the frame loop, which run() stopped while the canvas was hidden.
     */
    public final void showNotify() {
        repaintNow();
        Display.getDisplay(MidletApp.midlet).callSerially(this);
    }

    /**
     * Pauses a running game when the canvas is hidden and forces a full HUD redraw on return.
     */
    public final void hideNotify() {
        if (state == 5) {
            needsRedraw = true;
            pauseGame();
        }
    }

    private static void forceGc() {
        System.gc();
    }

    private void gcAndReset() {
        forceGc();
        resetGame();
    }

    /**
     * Stops the music and starts a new game at level 0 with 3 lives and no score.
     */
    private void resetGame() {
        stopMusic();
        level = 0;
        score = 0;
        lives = 3;
        needsRedraw = true;
        prepareLevel();
    }

    /**
     * Builds the current level and shows the level-start message until fire is pressed.
     */
    private void prepareLevel() {
        levelImage = null;
        collectGarbage();
        startLevel();
        state = 13;
        textLines = wrapText(lookupString("28"), 203);
        repaint();
        Display.getDisplay(MidletApp.midlet).callSerially(this);
    }

    /**
     * Rechecks the save store every time. A selection on the hidden first row moves to row 1.
     */
    private void showMainMenu() {
        hasSave = hasSaveRecord();
        if (menuIndex == 0 && !hasSave) {
            menuIndex = 1;
        }
        startMusic();
        state = 3;
        repaintNow();
        Display.getDisplay(MidletApp.midlet).callSerially(this);
    }

    /**
     * Opens the pause menu with its first row selected.
     */
    private void pauseGame() {
        menuIndex = 0;
        state = 17;
        repaintNow();
        Display.getDisplay(MidletApp.midlet).callSerially(this);
    }

    /**
     * Resets lineEditor and wallTracker to the empty board outline and sets the line start at the
     * bottom centre, where resetPlayer places the player. It also stores the board area used as
     * 100% coverage; with margin 0 and boardTop 28 that is 208 * 180 = 37440.
     */
    private static void setupBoard() {
        lineEditor.clearAll();
        wallTracker.reset();
        lineEditor.addOutline(boardMargin, boardTop, 208 - boardMargin - 1, 208 - boardMargin - 1);
        wallTracker.addBorder(boardMargin, boardTop, 208 - boardMargin - 1, 208 - boardMargin - 1);
        lineEditor.setPoint(1, 104, 208 - boardMargin - 1);
        boardArea = (208 - 2 * boardMargin) * (208 - boardTop - boardMargin);
    }

    /**
     * Reloads "/b<level>.png" only when the level changed or the picture was dropped, then
     * repaints offscreen as the empty board. When the display has 256 alpha levels, the picture
     * shows faintly through the board.
     */
    private static void buildBoardImage() {
        if (levelImageIndex != level || levelImage == null) {
            levelImage = null;
            collectGarbage();
            final String resource = new StringBuffer().append("/b").append(level).append(".png").toString();
            levelImage = loadImage(resource);
            levelImageIndex = level;
        }

        // with full alpha support the level picture shows faintly through the playfield
        final boolean fullAlpha = Display.getDisplay(MidletApp.midlet).numAlphaLevels() == 256;
        if (fullAlpha) {
            final Image tinted = tintImage(levelImage, 80);
            final Graphics pg = offscreen.getGraphics();
            pg.setColor(0);
            pg.fillRect(0, 0, 208, 208);
            pg.setColor(14324066);
            pg.fillRect(boardMargin, boardMargin, 208 - 2 * boardMargin, 208 - 2 * boardMargin);
            pg.setClip(boardMargin, boardMargin, 208 - 2 * boardMargin, 208 - 2 * boardMargin);
            pg.drawImage(tinted, 0, 0, Graphics.TOP | Graphics.LEFT);
            System.gc();
        } else {
            final Graphics pg = offscreen.getGraphics();
            pg.setColor(0);
            pg.fillRect(0, 0, 208, 208);
            pg.setColor(14324066);
            pg.fillRect(boardMargin, boardMargin, 208 - 2 * boardMargin, 208 - 2 * boardMargin);
        }
    }

    /**
     * Order matters: the board image is built before setupBoard, and hazards are placed before
     * spawnWave so random enemy spots avoid them. The player, bullets and target are then reset,
     * and the clock restarts at 90000 ms.
     */
    private void startLevel() {
        fillInvalid(popupX);
        clearEffects();
        needsRedraw = true;
        resetTargetTimer();

        buildBoardImage();
        setupBoard();

        spawnHazards(level);
        fillInvalid(enemyX);
        fillInvalid(bulletX);
        resetPlayer();
        spawnWave();
        targetX = WallTracker.NO_POINT;
        timeLeft = 90000;
    }

    /**
     * Each popup lives 8 paints; it is dropped when all 20 slots are in use.
     */
    private static void addPopup(final int x, final int y, final int points) {
        final int len = popupX.length;
        for (int i = 0; i < len; i++) {
            if (popupX[i] == WallTracker.NO_POINT) {
                popupX[i] = x;
                popupY[i] = y;
                popupValue[i] = points;
                popupLife[i] = 8;
                return;
            }
        }
    }

    /**
     * Integer percentage where the one-percent unit, boardArea / 100, is truncated first: a
     * boardArea of 37440 gives units of 374, so an area of 18700 shows as 50.
     */
    private static int coveragePercent() {
        return wallTracker.sumOuterArea() / (boardArea / 100);
    }

    /**
     * Turns player movement into capture. wallTracker.moveCursor settles the position and returns
     * a state; lineEditor tracks the line being drawn; a closed line splits the free area and the
     * side with fewer enemies is walled in and scored.
     */
    private void updateCursor() {
        // A state of 0 enables line drawing; -1 and 1 lead to the branches below.
        final int cursorState = wallTracker.moveCursor(playerX, playerY);
        // Crossing the player's own line sets highlighted, which drops the line just like an enemy
        // touch.
        final boolean hitPath = lineEditor.hitsSegment(playerX, playerY);
        if (hitPath) {
            lineEditor.highlighted = true;
        }
        if (cursorState == 0) {
            lineEditor.enabled = true;
        } else {
            lineEditor.enabled = false;
        }
        // The player snaps to the position wallTracker settled on.
        playerX = wallTracker.lastX;
        playerY = wallTracker.lastY;
        // State -1 closes a line. Without a touch, the line splits the free area into two sides.
        if (cursorState == -1) {
            removeLineRunners();
            if (!lineEditor.highlighted) {
                lineEditor.setPoint(2, playerX, playerY);
                lineEditor.buildRegions(pathA, pathB);
                lineEditor.clearAll();
                // Rectangles added after this index are the newly captured ones, which are
                // repainted and counted below.
                final int baseRects = wallTracker.rects.size();
                int capturedArea = 0;
                WallTracker.computeMerged(pathA, pathC);
                WallTracker.computeMerged(pathB, pathD);
                final int leftEnemies = countEnemiesIn(pathC);
                final int rightEnemies = countEnemiesIn(pathD);
                // the side with fewer enemies (or the smaller one on a tie) is captured
                Vector keepRegion;
                Vector newSegments;
                if (leftEnemies == rightEnemies) {
                    if (WallTracker.totalArea(pathC) < WallTracker.totalArea(pathD)) {
                        keepRegion = pathC;
                        newSegments = pathB;
                    } else {
                        keepRegion = pathD;
                        newSegments = pathA;
                    }
                } else if (leftEnemies < rightEnemies) {
                    keepRegion = pathC;
                    newSegments = pathB;
                } else {
                    keepRegion = pathD;
                    newSegments = pathA;
                }
                // The captured side's rectangles join the walled area, and the other side's
                // boundary becomes the new line set.
                wallTracker.copyRects(keepRegion);
                lineEditor.loadSegments(newSegments);
                final Graphics pg = offscreen.getGraphics();
                for (int i = baseRects; i < wallTracker.rects.size(); i++) {
                    final Rect rect = (Rect) wallTracker.rects.elementAt(i);
                    pg.setClip(rect.left, rect.top, rect.right - rect.left + 1, rect.bottom - rect.top + 1);
                    // The level picture is drawn through each new rectangle's clip, so only
                    // captured areas reveal it.
                    pg.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    capturedArea += rect.area();
                }
                needsRedraw = true;
                pathA.removeAllElements();
                pathB.removeAllElements();
                // Both values are truncated percentages of the board: scoreDelta for this capture,
                // coverage for the total.
                final int scoreDelta = capturedArea / (boardArea / 100);
                final int coverage = wallTracker.sumOuterArea() / (boardArea / 100);
                // Scores 5 points per percent plus a bonus that doubles for every full 5 percent:
                // 12% gives 60 + 4 = 64, 5% gives 25 + 2 = 27, and under 5% there is no bonus.
                int points = scoreDelta * 5;
                if (scoreDelta / 5 >= 1) {
                    int bonus = 2;
                    for (int k = 1; k < scoreDelta / 5; k++) {
                        bonus *= 2;
                    }
                    points += bonus;
                }
                addPoints(points);

                // Any enemy with a box corner inside the walled area is captured for 100 points,
                // or 500 for kind 8.
                for (int i = enemyX.length - 1; i >= 0; i--) {
                    if (enemyX[i] != WallTracker.NO_POINT
                            && (wallTracker.contains(enemyX[i] - spriteWidths[enemyKind[i]] / 2, enemyY[i] - spriteHeights[enemyKind[i]] / 2)
                            || wallTracker.contains(enemyX[i] + spriteWidths[enemyKind[i]] / 2, enemyY[i] - spriteHeights[enemyKind[i]] / 2)
                            || wallTracker.contains(enemyX[i] - spriteWidths[enemyKind[i]] / 2, enemyY[i] + spriteHeights[enemyKind[i]] / 2)
                            || wallTracker.contains(enemyX[i] + spriteWidths[enemyKind[i]] / 2, enemyY[i] + spriteHeights[enemyKind[i]] / 2))) {
                        playSfx(0);
                        int bonus = 100;
                        if (enemyKind[i] == 8) {
                            bonus = 500;
                        }
                        addPopup(enemyX[i], enemyY[i], bonus);
                        spawnParticles(enemyX[i], enemyY[i], 16776960, 16);
                        addPoints(bonus);
                        enemyX[i] = WallTracker.NO_POINT;
                    }
                }

                // Hazards with any corner inside the walled area are removed.
                for (int i = hazards.length - 1; i >= 0; i--) {
                    if (hazards[i] != null && (wallTracker.contains(hazards[i].left, hazards[i].top)
                            || wallTracker.contains(hazards[i].right, hazards[i].top)
                            || wallTracker.contains(hazards[i].left, hazards[i].bottom)
                            || wallTracker.contains(hazards[i].right, hazards[i].bottom))) {
                        hazards[i] = null;
                    }
                }
                // Reaching 90% coverage clears the level: the gallery unlocks this level's
                // picture, the level number advances, and the level-cleared screen comes next.
                if (coverage >= 90) {
                    if (unlockedLevels < levelImageIndex + 1) {
                        unlockedLevels = levelImageIndex + 1;
                    }
                    updateTarget();
                    level++;
                    pictureShown = false;
                    state = 6;
                    return;
                }
            } else {
                // A touched line is dropped, and a new one starts from the player's position.
                lineEditor.clearLines();
                if (lineEditor.highlighted) {
                    lineEditor.highlighted = false;
                }
                lineEditor.setPoint(1, playerX, playerY);
            }
        } else if (cursorState == 1) {
            if (lineEditor.highlighted) {
                lineEditor.highlighted = false;
            }
            lineEditor.setPoint(1, playerX, playerY);
        }
        lineEditor.endLine(playerX, playerY);
    }

    /**
     * Counts the 90000 ms clock down by 40 per frame and lets updateCursor run only when the
     * player has left the tracker's last position. An empty clock costs a life.
     */
    private void updateMovement() {
        if (timeLeft > 0) {
            timeLeft -= 40;
            if (playerX != wallTracker.lastX || playerY != wallTracker.lastY) {
                updateCursor();
            }
            return;
        }
        loseLife();
    }

    /**
     * Runs one game step in a fixed order: player input and movement first, so the clock and
     * capture step sees the new position; then hazards, enemies, target, bullets and effects. A
     * lost life or cleared level changes state midway, and the later updates still run in this
     * frame.
     */
    private void updateFrame() {
        updatePlayer();
        updateMovement();
        updateHazards();
        updateEnemies();
        updateTarget();
        updateBullets();
        updateEffects();
    }
}
