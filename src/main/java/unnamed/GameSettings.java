/*
 * Runs a vertically scrolling helicopter shooter and draws every screen it uses. A two-layer tile
 * map with tree and house objects scrolls one pixel per tick. Enemies read from a level file move
 * along Bresenham lines and fire patterned bullets; when destroyed they leave score popups,
 * explosions and falling bonus drops. Startup must call loadStep with 0 through 7 in order,
 * because later steps use the strings, config arrays and images that earlier steps create. Each
 * tick the caller runs update and then paintState or paintMenu. Everything lives in world
 * coordinates, and drawing subtracts top, which is mapRows * tileSize - scroll.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tables used below without a declaration in this class must come from the implemented interfaces:
 * frameSets, rectTable, the frames of the helicopter, arm, shadows, rotor, trees, houses,
 * explosions and rockets, movePatterns, turretFrames, angleTable, angleVectors, shotOffsets,
 * bulletFrame and charWidths. Most are flat runs of six ints per frame, read as source x,
 * source y, clip width, clip height, anchor x and anchor y.
 * Enemy code also uses frameSets[kind][0] entries 2 to 5 as the hit box size and anchor.
 */
public final class GameSettings implements Controller, GameData {
    /**
     * Nonzero while the player is respawning. updateBullets stores the time a life was lost, and
     * drawPlayer hides the helicopter for 2000 ms and then sets this back to 0. fire and
     * enemiesFire return early the whole time, so neither side shoots during the respawn.
     */
    public long respawnStart = 0L;
    /**
     * Set to 20 by a type 9 drop. update adds 2 health and removes 2 from this each tick, so one
     * drop restores at most 20 health over 10 ticks, still capped at 100.
     */
    public int healthToRestore = 0;
    /**
     * Time a life was gained, or 0. While it is nonzero, drawStatus blinks the topmost life icon,
     * flipping blinkOn whenever more than 50 ms have passed since lifeBlinkToggle, and clears it
     * once 3000 ms are over.
     */
    public long lifeBlinkStart = 0L;
    public long lifeBlinkToggle = 0L;
    public boolean blinkOn = true;
    /**
     * 0 during play. Killing a kind 13 or 14 boss, or finishing the landing, sets it to 1. In that
     * state update only scrolls the background and paintState shows the strings[31] banner. update
     * moves it to 2 once 3000 ms have passed since stateStartTime.
     */
    public int gameState = 0;
    public long stateStartTime = 0L;
    /**
     * Score popups: addScore creates them, updatePopups moves them and drawScorePopups draws them.
     */
    public Vector scorePopups = new Vector();
    public boolean levelStarted = false;
    public int savedScroll = 0;
    /**
     * Set by menuSelect when a level above 1 is picked from the level menu. The next startLevel
     * then grants the upgrades of the skipped levels through restoreWeapons, resets lives and
     * score, and clears the flag again.
     */
    private boolean pendingReset;
    /**
     * drawDialog compares the speaker byte of the current story entry with this value to pick
     * between comImage and a portrait cut from barsImage.
     */
    public static int commanderSpeaker = 0;
    /**
     * textIndex selects the story record in levelData and textLine the byte pair inside it.
     * pageOffset is the first of the linesPerPage wrapped lines in pageLines that drawDialog
     * shows.
     */
    private int textIndex = 0;
    private int textLine = 0;
    private int pageOffset = 0;
    private Vector pageLines = new Vector();
    /**
     * 0 while the level's story dialog is open. In that state update returns before anything
     * moves, and paintState draws the dialog and the short score bar. advanceStoryLine sets it to
     * 1 when the story runs out.
     */
    public int phase;
    private static int screenWidth = 176;
    private static int linesPerPage = 3;
    /**
     * Name entry state. cursor is the next free slot of nameBuffer. cycleIndex is the position
     * among the letters of the held key, -1 when nothing is pending, and lastDigit is that key's
     * code. keyTime is the time of the last press, or -1 when no letter waits to be committed.
     */
    public int cursor = 0;
    public int cycleIndex = -1;
    public int lastDigit = -1;
    public boolean cursorVisible;
    private long keyTime = -1L;
    private int maxNameLength = 100;
    public boolean inputActive = false;
    public byte[] nameBuffer;
    public int insertIndex = 0;
    /**
     * Lines of strings[index] wrapped to 156 px by prepareText; paintState draws them for states
     * 15 and 2, starting at wrapOffset.
     */
    public Vector wrappedLines;
    public int wrapOffset = 0;
    /**
     * While true, update stops the game and paintState shows strings[5] centred with a single soft
     * key.
     */
    public boolean paused = false;
    /**
     * The first options toggle. When autoFire is set, update fires the main weapon every 300 ms and
     * hitEnemy takes 40 percent off each hit's damage.
     */
    public static boolean autoFire = true;
    public static boolean musicOn = true;
    public SoundPlayer music;
    /**
     * While countdownActive is set, spawnBonus counts kills down in countdown, and the kill that
     * reaches 0 drops a type 0 upgrade. startLevel arms it with 1 to 3 kills on every level after
     * the first.
     */
    private boolean countdownActive;
    private int countdown;
    /**
     * Kills left before a type 1 drop. startLevel sets it to 5, 6 or 7 on levels that are
     * multiples of 3.
     */
    private int dropTimer = 0;
    /**
     * hasBombA and hasBombB are one-shot charges spent by triggerBomb. boostActive marks the
     * 15-second boost from a type 7 drop, during which comboLevel is held at 2.
     */
    private boolean hasBombA = false;
    private boolean hasBombB = false;
    private boolean boostActive = false;
    public int shotsLeft = 0;
    private long lastFireTime = 0L;
    private long boostStart = 0L;
    private long lastAutoFire = 0L;
    /**
     * Count of kind 0, 1, 2 and 11 enemies that hold an active slot (flags bit 0). drawEnemies
     * lets at most maxActive of them play at once; one more is given hitPoints 0, which takes it
     * out of play. movePlayer starts the landing only when this count is 0.
     */
    private int activeCount;
    private static int maxActive = 4;
    /**
     * Kills since the last drop. spawnBonus drops a random bonus once it passes 5, and hitEnemy
     * sets it to 10 on a kind 2 kill so that kill always drops something.
     */
    private int dropCounter;
    /**
     * Pixels of the map already scrolled past, so the world row at the top of the screen is
     * mapRows * tileSize - scroll. It starts at 220, one screen height, and movePlayer adds 1 per
     * tick unless scrollFrozen is set.
     */
    public int scroll;
    /**
     * scrollFrozen stops the scroll while a boss holds the screen. bossVisible keeps movePlayer
     * from clamping the scroll and starting the landing at the end of the map while a boss is
     * still shown.
     */
    private boolean scrollFrozen = false;
    private boolean bossVisible = false;
    /**
     * Every line of the strings resource, converted to glyph codes by encodeText and indexed
     * directly by the screens. For example, 5 is the prompt for paused, 7 goes to loadScores,
     * 8 + key holds the letters of a phone key, 25 and 26 are the name-entry soft keys, 28 + value
     * is a toggle value and 32 onward is story text.
     */
    private byte[][] strings;
    /**
     * menuIndex is the selected row of the current menuItems array, and menuRow is its place among
     * the six visible rows. menuScroll counts visible entries scrolled off the top. menuScreen is
     * the screen number a row must carry in column 2 to be drawn.
     */
    public int menuScroll = 0;
    public int menuIndex = 0;
    public int menuRow = 0;
    public int menuScreen = 0;
    public Vector explosions;
    public Vector debris;
    public Vector sparks;
    public Vector bursts;
    public Vector bullets;
    public Vector removeList;
    public Vector fallingBombs;
    public Vector expiredList;
    public Vector pendingBombs;
    /**
     * True while the helicopter flies to the landing pad after the map or a final boss ends. Both
     * sides stop firing, and drawPlayer draws at the helicopter particle instead of at playerX and
     * playerY.
     */
    public boolean landing;
    public byte verticalSpeed;
    /**
     * Player health from 0 to 100. Each enemy bullet removes 1 point unless protection is on, and
     * reaching 0 costs a life and refills to 100.
     */
    public int health;
    public int lives;
    /**
     * Particle reused for the landing flight: movePlayer points it from the player's world
     * position to the pad and steps it 3 px per tick. landingDelay starts at 30 and counts down
     * after arrival, and drawPlayer uses it to lower the sprite onto its shadow.
     */
    public Particle helicopter;
    public int landingDelay;
    /**
     * armShown marks the 4-second protection after a respawn, starting at armTime.
     * invulnerableTicks is the counter started by startInvulnerability; update counts it down once
     * invulnerableStart is over 1000 ms old. While either is active, bullets do not lower health.
     */
    public boolean armShown;
    public long armTime;
    public long invulnerableStart;
    public int invulnerableTicks;
    public boolean invulnerableBlink;
    /**
     * playerX is both a screen and a world x; playerY is a screen row, so world y is top +
     * playerY. heading 0, 1 or 2 moves the helicopter 5 px left, not at all, or 5 px right per
     * tick, and selects a six-int frame in helicopterFrames, armFrames and shadowFrames.
     */
    public int playerX;
    public int playerY;
    public int heading;
    public int animFrame;
    private Vector highScoreNames;
    private byte[][] scoreStrings;
    private Vector highScores;
    /**
     * Per-kind tables indexed by enemy kind. enemyScores, enemyHealth and bulletDamage come from
     * the config resource. Health grows by 50 per level after the first, and bulletDamage is read
     * at type * 3 + 1.
     */
    public int[] enemyScores;
    public int[] enemyHealth;
    public byte[] startFrames;
    public boolean[] animated;
    public byte[] cycleLengths;
    public byte[] airborne;
    /**
     * firePatterns[kind][frame][lane] is a flat run of triples: bullet type, x offset and y offset
     * from the enemy. fireDelays[kind][lane] is the cooldown, in ticks, set after that lane fires.
     */
    public byte[][][][] firePatterns;
    public int[][] fireDelays;
    public int[] bulletDamage;
    /**
     * Slots 0 to 4 are main weapons, where -1 means owned and 0 not. Slots 5 to 7 count the
     * ammunition of the special weapons that fire(1) spends.
     */
    public byte[] powerups;
    public byte[] segmentCounts;
    /**
     * weapon is the main weapon slot in use. comboLevel, from 0 to 2, indexes shotOffsets, so a
     * higher level fires a wider spread. savedCombo keeps the real level while a boost holds 2.
     * weaponLevel is the highest special slot minus 5 that still has ammo, or -1. fireSlot
     * alternates special shots between two muzzles.
     */
    public byte weapon;
    public byte comboLevel;
    public byte savedCombo;
    public byte weaponLevel;
    public byte fireSlot;
    public Vector drops;
    public Vector removeIdx;
    /**
     * Story records from config, one per level: pairs of speaker byte and text id.
     */
    public Vector levelData;
    public int score;
    public int level;
    public byte[] bossTypes;
    public byte[] tileSets;
    public byte[] unlocked;
    /**
     * Two layers of mapCells bytes each, ground first. 0 is an empty cell; any other value is a
     * tile number plus 1.
     */
    public byte[] mapTiles;
    /**
     * Five bytes per object: type, column, row, x offset and y offset within the tile.
     */
    public byte[][] tileObjects;
    /**
     * One Unit per enemy of the level. hitPoints is the remaining health, arrived 1 means the
     * current line is finished, speed is the pixels moved per tick and flags bit 0 the active
     * mark.
     */
    public Unit[] enemies;
    /**
     * Rebuilt on every paint: indexes of on-screen enemies, with ground kinds at the front so they
     * are drawn first and appear beneath the air kinds.
     */
    public Vector visibleEnemies;
    public int mapCells;
    public int tileSize;
    public int mapCols;
    public int mapRows;
    private Random random;
    public Image logoImage;
    public Image titleImage;
    public Image numbersImage;
    public Image smallNumbersImage;
    public Image fontImage;
    public Image fontImageAlt;
    public Image roadsImage;
    public Image roadsImage2;
    private Image helicopterImage;
    private Image rotorImage;
    private Image armImage;
    private Image shadowImage;
    private Image roundShadowImage;
    private Image houseImage;
    private Image treeImage;
    private Image enemyImage;
    private Image specialImage;
    private Image bossImage;
    private Image subBossImage;
    private Image bull2Image;
    private Image bull3Image;
    private Image rocketImage;
    private Image rocket2Image;
    private Image bonus1Image;
    private Image bonus2Image;
    private Image explosionImage;
    private Image barsImage;
    private Image bonusRedImage;
    private Image bonusBarImage;
    private Image softkeyImage;
    public Image splashImage;
    public Image comImage;
    /**
     * Each menu row holds seven ints: string index, kind (0 action, 2 toggle, 3 hidden), screen
     * number, target screen or -1, next state, value or level number, and enabled flag. For
     * example, levelMenuItems row {64, 0, 1, -1, 10, 2, 0} shows strings[64] on screen 1 and would
     * start level 2 in state 10. It stays locked until updateLevelMenu copies unlocked[1] into
     * column 6.
     */
    public static int[][] menuItems;
    public static int[][] mainMenuItems = new int[][]{{0, 0, 0, 1, 22, 0, 1}, {20, 0, 0, 2, 2, 0, 1}, {6, 0, 0, -1, 4, 0, 1}, {1, 0, 0, -1, 15, 0, 1}, {18, 0, 0, -1, 2, 0, 1}, {2, 0, 0, -1, 3, 0, 1}};
    public static int[][] optionsMenuItems = new int[][]{{21, 2, 2, -1, -1, 0, 1}, {22, 2, 2, -1, -1, 0, 1}, {27, 0, 2, 0, 1, 0, 1}};
    public static int[][] levelMenuItems = new int[][]{{30, 3, 1, -1, 23, 1, 1}, {63, 0, 1, -1, 10, 1, 1}, {64, 0, 1, -1, 10, 2, 0}, {65, 0, 1, -1, 10, 3, 0}, {66, 0, 1, -1, 10, 4, 0}, {67, 0, 1, -1, 10, 5, 0}, {68, 0, 1, -1, 10, 6, 0}, {69, 0, 1, -1, 10, 7, 0}, {70, 0, 1, -1, 10, 8, 0}, {71, 0, 1, -1, 10, 9, 0}, {72, 0, 1, -1, 10, 10, 0}, {73, 0, 1, -1, 10, 11, 0}, {74, 0, 1, -1, 10, 12, 0}, {75, 0, 1, -1, 10, 13, 0}, {76, 0, 1, -1, 10, 14, 0}, {77, 0, 1, -1, 10, 15, 0}, {78, 0, 1, -1, 10, 16, 0}, {79, 0, 1, -1, 10, 17, 0}, {80, 0, 1, -1, 10, 18, 0}, {27, 0, 1, 0, 1, 0, 1}};

    /**
     * Fills the per-kind and per-level tables. Images, strings, config data and the map are loaded
     * later through loadStep.
     */
    public GameSettings() {
        this.fallingBombs = new Vector();
        this.expiredList = new Vector();
        this.pendingBombs = new Vector();
        this.landing = false;
        this.lives = 3;
        this.helicopter = new Particle();
        this.armShown = false;
        this.armTime = 0L;
        this.invulnerableStart = 0L;
        this.invulnerableTicks = 0;
        this.invulnerableBlink = false;
        this.animFrame = 0;
        this.highScoreNames = new Vector();
        this.scoreStrings = new byte[10][];
        this.highScores = new Vector();
        // startFrames is the starting frame per kind, animated marks kinds whose frame update
        // advances every tick, and cycleLengths is the number of fire lanes a kind cycles through.
        // For example, kind 0 fires lanes 0 to 4 in turn.
        this.startFrames = new byte[]{0, 0, 0, 2, 2, 1, 3, 1, 3, 4, 0, 0, 0, 0, 0};
        this.animated = new boolean[]{true, true, true, false, false, false, false, false, false, false, false, false, false, true, false};
        this.cycleLengths = new byte[]{5, 5, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 4, 2};
        // Kinds with 0 here are ground units; drawEnemies draws them before the others so aircraft
        // pass over them.
        this.airborne = new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1};
        // Kinds 3 to 9 have eight frames, one per facing that moveEnemies picks toward the player,
        // each with a single muzzle offset. Kind 13 keeps lanes 0 to 2 empty because enemiesFire
        // sends those lanes to bossFire. Its lane 3 fires two type 5 shots from 10 px either side
        // of centre.
        this.firePatterns = new byte[][][][]{{{{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}}, {{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}}, {{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}}}, {{{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}}, {{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}}, {{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}}}, {{{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}}, {{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}}, {{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}}}, {{{5, 0, -6}}, {{5, 6, -7}}, {{5, 11, 0}}, {{5, 6, 7}}, {{5, 0, 6}}, {{5, -6, 7}}, {{5, -11, 0}}, {{5, -6, -7}}}, {{{0, 0, -6}}, {{0, 6, -7}}, {{0, 1, 0}}, {{0, 6, 7}}, {{0, 0, 6}}, {{0, -6, 7}}, {{0, -11, 0}}, {{0, -6, -7}}}, {{{5, 1, -10}}, {{5, 9, -10}}, {{5, 11, -1}}, {{5, 7, 4}}, {{5, 1, 4}}, {{5, -6, 4}}, {{5, -11, -1}}, {{5, -9, -10}}}, {{{0, 9, -10}}, {{0, 17, -7}}, {{0, 19, -1}}, {{0, 16, 3}}, {{0, 9, 5}}, {{0, 2, 5}}, {{0, 0, -1}}, {{0, 0, -8}}}, {{{0, -1, -9, 0, 2, -9}}, {{0, 8, -8, 0, 9, -7}}, {{0, 12, -4, 0, 12, -7}}, {{0, 6, 4, 0, 9, 2}}, {{0, -1, 6, 0, 3, 6}}, {{0, -6, 4, 0, -9, 2}}, {{0, -12, -4, 0, -12, -7}}, {{0, -8, -8, 0, -9, -7}}}, {{{0, 7, -9, 0, 12, -9}}, {{0, 17, -6, 0, 16, -8}}, {{0, 19, -3, 0, 19, -6}}, {{0, 16, 3, 0, 18, 0}}, {{0, 6, 6, 0, 12, 6}}, {{0, 0, 1, 0, 3, 4}}, {{0, -3, -3, 0, -3, -6}}, {{0, 3, -9, 0, 0, -7}}}, {{{0, 0, -10}}, {{0, 8, -8}}, {{0, 11, -4}}, {{0, 4, 2}}, {{0, 0, 4}}, {{0, -4, 2}}, {{0, -11, -4}}, {{0, -8, -8}}}, {{{5, 14, -1, 5, 20, -1}}}, {{{0, -18, 8, 0, 13, 15}}}, {{{5, -37, 13, 5, -28, 12, 5, 37, 13, 5, 28, 12}, {0, -37, 13, 0, -28, 12, 0, 37, 13, 0, 28, 12}, {0, -22, -12, 0, 22, -12}}}, {{new byte[0], new byte[0], new byte[0], {5, -10, -21, 5, 10, -21}}, {new byte[0], new byte[0], new byte[0], {5, -10, -21, 5, 10, -21}}, {new byte[0], new byte[0], new byte[0], {5, -10, -21, 5, 10, -21}}}, {{{5, -34, 5, 5, 34, 5, 5, -32, 40, 5, 32, 40}, {0, -34, 5, 0, 34, 5, 0, -32, 40, 0, 32, 40}}}};
        this.powerups = new byte[]{-1, 0, 0, 0, 0, 10, 0, 0};
        this.segmentCounts = new byte[8];
        this.weapon = 0;
        this.comboLevel = 0;
        this.savedCombo = 0;
        this.weaponLevel = -1;
        this.fireSlot = 0;
        this.drops = new Vector();
        this.removeIdx = new Vector();
        this.level = 1;
        // Per-level tables indexed by level - 1 for 18 levels. bossTypes picks /bossN.png, with 0
        // meaning none and 3 also loading the sb.bin mask. tileSets picks /tilesN.png, and
        // unlocked marks which levels the level menu enables.
        this.bossTypes = new byte[]{0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 1};
        this.tileSets = new byte[]{2, 1, 2, 1, 1, 1, 2, 3, 3, 3, 2, 2, 1, 2, 2, 2, 1, 1};
        this.unlocked = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.visibleEnemies = new Vector();
        this.tileSize = 20;
        this.heading = 1;
        this.verticalSpeed = 0;
    }

    /**
     * Draws screen state 10 (play), 4 (high scores), 17 (name entry), and 15 or 2 (a scrolling
     * text panel). During play, later layers cover earlier ones: tiles and objects, then enemies,
     * bullets, the player, popups, explosions and drops, and finally the status bar and soft keys.
     */
    public final void paintState(Graphics g, int state) {
        if (state == 10) {
            if (this.gameState == 1) {
                this.drawHud(g);
                this.drawStatus(g);
                // Centres text on the 176 px screen; a string measured at 100 px starts at x 38.
                int textX = (screenWidth - FontRenderer.measureWidth(this.strings[31], 0, -1, 0)) / 2;
                FontRenderer.drawWrappedText(g, this.fontImage, this.strings[31], textX, 94, 0, -1, false, screenWidth, 0);
                return;
            }

            this.drawHud(g);
            this.drawEnemies(g);
            this.drawBullets(g);
            this.drawPlayer(g);
            this.drawScorePopups(g);
            this.drawExplosions(g);
            this.drawDrops(g);
            if (this.phase == 0) {
                this.drawScoreBar(g);
            } else {
                this.drawStatus(g);
            }

            if (this.paused) {
                int textX = (screenWidth - FontRenderer.measureWidth(this.strings[5], 0, -1, 0)) / 2;
                FontRenderer.drawWrappedText(g, this.fontImage, this.strings[5], textX, 94, 0, -1, false, screenWidth, 0);
                // Each soft key is a 17 x 18 window over softkeyImage, and moving the image's x
                // chooses which part shows through. Drawing it at 135 under the clip at 152
                // reveals image columns 17 to 33.
                g.setClip(152, 190, 17, 18);
                g.drawImage(this.softkeyImage, 135, 190, 0);
            } else if (this.phase == 0) {
                this.drawDialog(g);
                g.setClip(152, 190, 17, 18);
                g.drawImage(this.softkeyImage, 77, 190, 0);
            } else {
                g.setClip(152, 190, 17, 18);
                g.drawImage(this.softkeyImage, 152, 190, 0);
                g.setClip(7, 190, 17, 18);
                g.drawImage(this.softkeyImage, -10, 190, 0);
            }
        } else if (state == 4) {
            this.drawHud(g);
            this.drawHighScores(g);
        } else if (state == 17) {
            this.drawHud(g);
            this.drawNameList(g, this.insertIndex);
            FontRenderer.drawWrappedText(g, this.fontImage, this.strings[25], 0, 196, 0, -1, false, screenWidth, 0);
            FontRenderer.drawWrappedText(g, this.fontImage, this.strings[26], 154, 196, 0, -1, false, screenWidth, 0);
        } else if (state == 15) {
            this.drawTextPanel(g);
            FontRenderer.drawLines(g, this.fontImage, this.wrappedLines, 10, 11, this.wrapOffset, 16, 0, true);
            g.setClip(4, 193, 41, 16);
            g.drawImage(this.softkeyImage, -30, 192, 0);
        } else if (state == 2) {
            this.drawTextPanel(g);
            FontRenderer.drawLines(g, this.fontImage, this.wrappedLines, 10, 13, this.wrapOffset, 16, 0, false);
            g.setClip(4, 193, 41, 16);
            g.drawImage(this.softkeyImage, -30, 192, 0);
        }
    }

    /**
     * Tiles first, then trees and houses, so scenery objects cover the ground.
     */
    private void drawHud(Graphics g) {
        this.drawTiles(g);
        this.drawObjects(g);
    }

    /**
     * Replaces every effect list with a fresh Vector and puts the player at x 88, the middle of
     * the 176 px screen. It runs once in loadStep 0 before clearLists, which needs these lists to
     * exist.
     */
    private void initState() {
        this.scroll = 220;
        this.playerX = 88;
        this.playerY = 134;
        this.debris = new Vector();
        this.explosions = new Vector();
        this.sparks = new Vector();
        this.bullets = new Vector();
        this.removeList = new Vector();
        this.bursts = new Vector();
        this.fallingBombs = new Vector();
        this.expiredList = new Vector();
        this.pendingBombs = new Vector();
        this.random = new Random();
    }

    /**
     * Loads the tile image and boss images for a level, then parses /levels/N.map into the two
     * tile layers, scenery objects and enemy units. Returns true only when the map resource exists
     * and was read. An IOException returns false but keeps any arrays already replaced.
     */
    public final boolean loadLevel(int levelNumber) {
        boolean loaded = false;
        InputStream in = null;

        try {
            // tileSets and bossTypes are indexed by levelNumber - 1, so levelNumber must be 1 to
            // 18.
            this.roadsImage = FontRenderer.loadImage("/tiles" + this.tileSets[levelNumber - 1] + ".png");
            if (this.bossTypes[levelNumber - 1] > 0) {
                this.bossImage = FontRenderer.loadImage("/boss" + this.bossTypes[levelNumber - 1] + ".png");
            }

            if (this.bossTypes[this.level - 1] == 3) {
                this.subBossImage = createImage(this.loadShorts("/sb.bin"), 77, 79);
            }

            String path = "/levels/" + levelNumber + ".map";
            if ((in = this.getClass().getResourceAsStream(path)) != null) {
                // Map header: one skipped byte, then the column count and row count. 2 * cols *
                // rows tile bytes for the two layers follow.
                in.read();
                this.mapCols = in.read();
                this.mapRows = in.read();
                this.mapCells = this.mapRows * this.mapCols;
                this.mapTiles = new byte[this.mapCells * 2];
                in.read(this.mapTiles, 0, this.mapCells * 2);
                // Object count is a little-endian 16-bit number; bytes 44 and 1 give 44 + 256 =
                // 300.
                int objectCount = in.read() + in.read() * 256;
                this.tileObjects = new byte[objectCount][5];

                for (int n = 0; n < objectCount; ++n) {
                    in.read(this.tileObjects[n], 0, 5);
                }

                int enemyCount = in.read();
                this.enemies = new Unit[enemyCount];
                byte[] record = new byte[6];

                for (int n = 0; n < enemyCount; ++n) {
                    in.read(record, 0, 6);
                    // Enemy records are six bytes: kind byte, column, row, x offset, y offset and
                    // active flag. Kind bytes start at 170, so an unsigned 172 gives kind 2. The
                    // position includes the frame anchor: column 3, offset 5 and anchor 10 with 20
                    // px tiles give x 75.
                    int kind = (255 & record[0]) - 170;
                    Unit unit = new Unit();
                    unit.kind = (byte) kind;
                    unit.x = (short) (record[1] * this.tileSize + record[3] + frameSets[kind][0][4]);
                    unit.y = (short) ((255 & record[2]) * this.tileSize + record[4] + frameSets[kind][0][5]);
                    unit.arrived = 1;
                    unit.moving = record[5] == 1;
                    if (unit.kind == 12 | unit.kind == 13 | unit.kind == 14) {
                        unit.boss = true;
                    }

                    if (unit.kind == 13 | unit.kind == 9) {
                        // level is the per-tick step count used by moveEnemies. Kinds 9 and 13
                        // start with 0 and stand still until moveEnemies raises kind 13 to 1; kind
                        // 11 moves 3 px per tick.
                        unit.speed = 0;
                    }

                    unit.frame = this.startFrames[kind];
                    // Starting health grows by 50 per level; a kind with 40 in the config has 140
                    // on level 3.
                    unit.hitPoints = this.enemyHealth[kind] + (this.level - 1) * 50;
                    unit.lane = 0;
                    int pathLength;
                    // Optional path: a point count, then an x byte and a little-endian 16-bit y
                    // per point. moveEnemies walks the points in order and stays on the last one.
                    if ((pathLength = in.read()) > 0) {
                        unit.path = new short[pathLength * 2];

                        for (int p = 0; p < pathLength; ++p) {
                            int pathX = in.read();
                            int pathY = in.read() + in.read() * 256;
                            unit.path[p * 2] = (short) pathX;
                            unit.path[p * 2 + 1] = (short) pathY;
                        }
                    }

                    if (unit.kind == 11) {
                        unit.speed = 3;
                    }

                    this.enemies[n] = unit;
                }

                loaded = true;
            }
        } catch (IOException e) {
        } finally {
            close(in);
        }

        return loaded;
    }

    /**
     * Draws every tree (types 120 to 128, treeFrames) and house (types 150 to 155, houseFrames)
     * that overlaps the 220-row window below top. Both tables hold four ints per type: source x,
     * source y, width and height. Other object types are skipped.
     */
    private void drawObjects(Graphics g) {
        int top = this.mapRows * this.tileSize - this.scroll;

        for (int n = 0; n < this.tileObjects.length; ++n) {
            int objectY = (255 & this.tileObjects[n][2]) * this.tileSize + this.tileObjects[n][4];
            int type = 255 & this.tileObjects[n][0];
            if (type >= 120 & type <= 128) {
                // Type 122 gives base 8, so its sprite data is treeFrames[8] to
                // treeFrames[11].
                int base = (type - 120) * 4;
                int height = treeFrames[base + 3];
                // Skips an object whose bottom is above the window or whose top is more than 220
                // rows below top, so only overlapping ones cost a clip and draw.
                if (objectY + height < top | objectY > top + 220) {
                    continue;
                }

                int screenY = objectY - top;
                int screenX = this.tileObjects[n][1] * this.tileSize + this.tileObjects[n][3];
                g.setClip(screenX, screenY, treeFrames[base + 2], height);
                g.drawImage(this.treeImage, screenX - treeFrames[base + 0], screenY - treeFrames[base + 1], 20);
            } else if (type >= 150 & type <= 155) {
                int houseY = (255 & this.tileObjects[n][2]) * this.tileSize + this.tileObjects[n][4];
                int base = (type - 150) * 4;
                int height = houseFrames[base + 3];
                if (houseY + height < top | houseY > top + 220) {
                    continue;
                }

                int screenY = houseY - top;
                int screenX = this.tileObjects[n][1] * this.tileSize + this.tileObjects[n][3];
                g.setClip(screenX, screenY, houseFrames[base + 2], height);
                g.drawImage(this.houseImage, screenX - houseFrames[base + 0], screenY - houseFrames[base + 1], 20);
            }
        }

        // Clips are left narrowed by each draw, so the full screen clip is restored for whatever
        // paints next.
        g.setClip(0, 0, screenWidth, 208);
    }

    /**
     * Draws visibleRows rows of both map layers, counting the map from its bottom row upward as
     * scroll grows. With tileSize 20 that is 220 / 20 + 1 = 12 rows, starting one tile above the
     * screen and shifted down by scroll % tileSize. This makes the view slide one pixel per tick
     * between whole-tile steps.
     */
    private void drawTiles(Graphics g) {
        int scrollRow = this.scroll / this.tileSize;
        int rows = this.mapCells / this.mapCols;
        // With scroll 220 and 20 px tiles, scrollRow is 11, so drawing starts 12 rows above the
        // bottom of the map.
        int startRow = rows - scrollRow - 1;
        int visibleRows = 220 / this.tileSize + 1;

        // two layers: ground tiles followed by the overlay tiles
        for (int layer = 0; layer < 2; ++layer) {
            // The overlay layer starts mapCells bytes after the ground layer, at the same row.
            int index = startRow * this.mapCols + this.mapCells * layer;
            int y = -20;
            int x = 0;
            int offset = this.scroll % this.tileSize;

            for (int row = 0; row < visibleRows; ++row) {
                for (int col = 0; col < this.mapCols && index < this.mapTiles.length; ++col) {
                    int tile;
                    if ((tile = this.mapTiles[index++]) != 0) {
                        --tile;
                        g.setClip(x, y + offset, this.tileSize, this.tileSize);
                        if (tile < 60) {
                            // Tiles are cut from a sheet five tiles wide. Stored byte 13 becomes
                            // tile 12, which is row 2 and column 2, source (40, 40). Values from
                            // 61 up come from roadsImage2 after subtracting 60.
                            int sourceY = tile / 5 * this.tileSize;
                            int sourceX = tile % 5 * this.tileSize;
                            g.drawImage(this.roadsImage, x - sourceX, y - sourceY + offset, 20);
                        } else {
                            tile -= 60;
                            int sourceY = tile / 5 * this.tileSize;
                            int sourceX = tile % 5 * this.tileSize;
                            g.drawImage(this.roadsImage2, x - sourceX, y - sourceY + offset, 20);
                        }
                    }

                    x += this.tileSize;
                }

                // Stops once the last map row has been drawn instead of reading past the layer.
                if (index >= this.mapTiles.length) {
                    break;
                }

                y += this.tileSize;
                x = 0;
            }
        }

        g.setClip(0, 0, screenWidth, 208);
    }

    /**
     * Culls enemies, enforces the active-slot limit and draws each survivor with its shadow, parts
     * and health bar. Enemies leaving the window lose their flags, and a counted kind frees its
     * slot. A dead kind 9 leaves a fixed 38 x 27 piece of enemyImage where it stood.
     */
    private void drawEnemies(Graphics g) {
        int top = this.mapRows * this.tileSize - this.scroll;
        this.visibleEnemies.removeAllElements();

        for (int n = 0; n < this.enemies.length; ++n) {
            if (this.enemies[n].hitPoints == 0) {
                if (this.enemies[n].kind == 9) {
                    int screenY = this.enemies[n].y - top;
                    int screenX = this.enemies[n].x;
                    g.setClip(screenX - 20, screenY - 14, 38, 27);
                    g.drawImage(this.enemyImage, screenX - 140 - 20, screenY - 28 - 14, 20);
                }
            } else {
                int enemyY = this.enemies[n].y;
                byte kind = this.enemies[n].kind;
                byte frame = this.enemies[n].frame;
                int half = frameSets[kind][frame][5];
                // Uses the current frame's anchor y as a half height, so an enemy counts as
                // visible while any part of it may reach the 220-row window.
                if (enemyY + half < top | enemyY - half > top + 220) {
                    if ((kind == 2 | kind == 0 | kind == 1 | kind == 11) && (this.enemies[n].flags & 1) == 1) {
                        --this.activeCount;
                    }

                    this.enemies[n].flags = 0;
                } else if (this.airborne[kind] == 0) {
                    // Ground kinds go to the front of the list and air kinds to the back, which
                    // fixes the draw order below.
                    this.visibleEnemies.insertElementAt(new Integer(n), 0);
                } else {
                    this.visibleEnemies.addElement(new Integer(n));
                }
            }
        }

        int count = this.visibleEnemies.size();

        for (int n = 0; n < count; ++n) {
            int index = ((Integer) this.visibleEnemies.elementAt(n)).intValue();
            int enemyY = this.enemies[index].y;
            byte kind = this.enemies[index].kind;
            byte frame = this.enemies[index].frame;
            if (kind == 2 | kind == 0 | kind == 1 | kind == 11) {
                if ((this.enemies[index].flags & 1) == 0) {
                    // Only maxActive enemies of kinds 0, 1, 2 and 11 may hold the active bit. A
                    // newcomer beyond that gets hitPoints 0, which drops it from play with no
                    // score, explosion or drop.
                    if (this.activeCount >= maxActive) {
                        if ((this.enemies[index].flags & 1) == 0) {
                            this.enemies[index].hitPoints = 0;
                            continue;
                        }
                    } else {
                        ++this.activeCount;
                        this.enemies[index].flags |= 1;
                    }
                }
            } else {
                this.enemies[index].flags |= 1;
            }

            int screenY = enemyY - top;
            if (kind == 12 | kind == 13 | kind == 14) {
                this.drawBoss(g, top, screenY, index);
            } else {
                // Each frame is one or more six-int parts cut from the same sheet. Kind 11 uses
                // specialImage and the rest enemyImage.
                int parts = frameSets[kind][frame].length / 6;
                int screenX = this.enemies[index].x;
                int shadowX = rectTable[kind][0];
                int shadowY = rectTable[kind][1];
                int shadowWidth = rectTable[kind][2];
                int shadowHeight = rectTable[kind][3];
                int shadowOffset = rectTable[kind][4];
                g.setClip(screenX + shadowOffset, screenY + shadowOffset, shadowWidth, shadowHeight);
                g.drawImage(this.shadowImage, screenX - shadowX + shadowOffset, screenY - shadowY + shadowOffset, 20);

                for (int p = 0; p < parts; ++p) {
                    if (kind == 11) {
                        int offsetY = frameSets[kind][frame][p * 6 + 5];
                        int offsetX = frameSets[kind][frame][p * 6 + 4];
                        g.setClip(screenX - offsetX, screenY - offsetY, frameSets[kind][frame][p * 6 + 2], frameSets[kind][frame][p * 6 + 3]);
                        g.drawImage(this.specialImage, screenX - frameSets[kind][frame][p * 6 + 0] - offsetX, screenY - frameSets[kind][frame][p * 6 + 1] - offsetY, 20);
                    } else {
                        int offsetY = frameSets[kind][frame][p * 6 + 5];
                        int offsetX = frameSets[kind][frame][p * 6 + 4];
                        g.setClip(screenX - offsetX, screenY - offsetY, frameSets[kind][frame][p * 6 + 2], frameSets[kind][frame][p * 6 + 3]);
                        g.drawImage(this.enemyImage, screenX - frameSets[kind][frame][p * 6 + 0] - offsetX, screenY - frameSets[kind][frame][p * 6 + 1] - offsetY, 20);
                    }
                }

                // hitFlash is set to 10 by hitEnemy on a hit that does not kill, so the health bar
                // shows once an enemy has been damaged.
                if (this.enemies[index].hitFlash > 0) {
                    int barOffset = frameSets[kind][frame][5];
                    drawBar(g, screenX - frameSets[kind][frame][4], screenY - barOffset, this.enemies[index].hitPoints, this.enemyHealth[kind] + (this.level - 1) * 50);
                }
            }
        }

        g.setClip(0, 0, screenWidth, 208);
    }

    /**
     * Draws the three boss kinds. Kind 12 freezes the scroll once its centre has come far enough
     * below top. Kind 14 layers the sb.bin mask under its body. Kind 13 assembles six track
     * pieces, its body and two turrets from bossImage.
     */
    private void drawBoss(Graphics g, int top, int screenY, int index) {
        byte kind = this.enemies[index].kind;
        int x = this.enemies[index].x;
        if (kind == 12) {
            int height = frameSets[kind][0][3];
            screenY = this.enemies[index].y;
            int width = frameSets[kind][0][2];
            if (screenY + height / 2 > top | screenY + height / 2 < top + 220) {
                // For kind 12 the centre must be more than height - 15 rows below top before
                // bossVisible and scrollFrozen are set; a 60 px boss triggers once its centre is
                // 46 rows below top.
                if (screenY + height / 2 - top + 15 > height) {
                    this.bossVisible = true;
                    this.scrollFrozen = true;
                }

                screenY -= top;
                g.setClip(x - width / 2, screenY - height / 2, width, height);
                g.drawImage(this.bossImage, this.enemies[index].x - width / 2, screenY - height / 2, 20);
            }
        } else if (kind == 14) {
            int height = frameSets[kind][0][3];
            screenY = this.enemies[index].y;
            int width = frameSets[kind][0][2];
            if (screenY + height / 2 > top | screenY + height / 2 < top + 220) {
                this.bossVisible = true;
                screenY -= top;
                int sourceX = rectTable[kind][0];
                int sourceY = rectTable[kind][1];
                int offsetX = rectTable[kind][4];
                int offsetY = rectTable[kind][5];
                g.setClip(x - sourceX + offsetX, screenY - sourceY + offsetY, width, height);
                g.drawImage(this.subBossImage, x - sourceX + offsetX, screenY - sourceY + offsetY, 20);
                g.setClip(x - width / 2, screenY - height / 2, width, height);
                g.drawImage(this.bossImage, this.enemies[index].x - width / 2, screenY - height / 2, 20);
            }
        } else if (kind == 13) {
            int height = frameSets[kind][0][3];
            int width = frameSets[kind][0][2];
            this.bossVisible = true;
            byte frame = this.enemies[index].frame;
            byte left = this.enemies[index].leftGunFrame;
            byte right = this.enemies[index].rightGunFrame;
            // The six side pieces are 15 x 16 cells from column 67 of bossImage. frame picks the
            // row, 16 px per frame, so the pieces animate together.
            g.setClip(x - 41, screenY - 44, 15, 16);
            g.drawImage(this.bossImage, x - 41 - 67, screenY - 44 - 16 * frame, 20);
            g.setClip(x - 41, screenY - 26, 15, 16);
            g.drawImage(this.bossImage, x - 41 - 67, screenY - 26 - 16 * frame, 20);
            g.setClip(x - 41, screenY - 8, 15, 16);
            g.drawImage(this.bossImage, x - 41 - 67, screenY - 8 - 16 * frame, 20);
            g.setClip(x + 24, screenY - 44, 15, 16);
            g.drawImage(this.bossImage, x + 24 - 67, screenY - 44 - 16 * frame, 20);
            g.setClip(x + 24, screenY - 26, 15, 16);
            g.drawImage(this.bossImage, x + 24 - 67, screenY - 26 - 16 * frame, 20);
            g.setClip(x + 24, screenY - 8, 15, 16);
            g.drawImage(this.bossImage, x + 24 - 67, screenY - 8 - 16 * frame, 20);
            g.setClip(x - 34, screenY - 49, width, height);
            g.drawImage(this.bossImage, x - 34, screenY - 49, 20);
            // leftGunFrame and rightGunFrame are turret frame numbers from 0 to 8 set by
            // moveEnemies; each selects six ints in turretFrames for the left and right turret.
            g.setClip(x - 25 - turretFrames[left * 6 + 4], screenY - 12 - turretFrames[left * 6 + 5], turretFrames[left * 6 + 2], turretFrames[left * 6 + 3]);
            g.drawImage(this.bossImage, x - 25 - turretFrames[left * 6 + 0] - turretFrames[left * 6 + 4], screenY - 12 - turretFrames[left * 6 + 1] - turretFrames[left * 6 + 5], 20);
            g.setClip(x + 25 - turretFrames[right * 6 + 4], screenY - 12 - turretFrames[right * 6 + 5], turretFrames[right * 6 + 2], turretFrames[right * 6 + 3]);
            g.drawImage(this.bossImage, x + 25 - turretFrames[right * 6 + 0] - turretFrames[right * 6 + 4], screenY - 12 - turretFrames[right * 6 + 1] - turretFrames[right * 6 + 5], 20);
        }

        if (this.enemies[index].hitFlash > 0) {
            int barOffsetY = frameSets[kind][0][5];
            int barOffsetX = frameSets[kind][0][4];
            if (kind == 14) {
                drawBar(g, x - barOffsetX, screenY, this.enemies[index].hitPoints, this.enemyHealth[kind] + (this.level - 1) * 50);
            } else {
                drawBar(g, x - barOffsetX, screenY - barOffsetY, this.enemies[index].hitPoints, this.enemyHealth[kind] + (this.level - 1) * 50);
            }
        }
    }

    /**
     * Returns the index of the closest living active enemy above the player by squared distance,
     * or -1. The 100000 start means an enemy about 316 px or more away is never chosen. Homing
     * shots of type 7 use this to pick a target.
     */
    private int findNearestEnemy() {
        int bestDistance = 100000;
        int bestIndex = -1;
        int top = this.mapRows * this.tileSize - this.scroll;
        int playerWorldY = top + this.playerY;
        int x = this.playerX;

        for (int n = 0; n < this.enemies.length; ++n) {
            if (this.enemies[n].hitPoints > 0 && (this.enemies[n].flags & 1) != 0 && this.enemies[n].y < playerWorldY) {
                int dx = x - this.enemies[n].x;
                int dy = playerWorldY - this.enemies[n].y;
                int distance;
                if ((distance = dx * dx + dy * dy) < bestDistance) {
                    bestDistance = distance;
                    bestIndex = n;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Draws an 8 px health bar with brackets: green above half of maximum, red otherwise. Integer
     * division sets the length; 30 of 100 gives 8 * 30 / 100 = 2 px.
     */
    private static void drawBar(Graphics g, int x, int y, int value, int maximum) {
        g.setClip(0, 0, screenWidth, 208);
        int width = 8 * value / maximum;
        if (value > maximum / 2) {
            g.setColor(0, 255, 0);
        } else {
            g.setColor(255, 0, 0);
        }

        g.fillRect(x, y - 4, width, 2);
        g.setColor(0, 0, 0);
        g.drawLine(x, y - 1, x - 2, y - 1);
        g.drawLine(x - 2, y - 1, x - 2, y - 6);
        g.drawLine(x - 2, y - 6, x, y - 6);
        g.drawLine(x + 8, y - 1, x + 8 + 2, y - 1);
        g.drawLine(x + 8 + 2, y - 1, x + 8 + 2, y - 6);
        g.drawLine(x + 8 + 2, y - 6, x + 8, y - 6);
    }

    /**
     * Fires every enemy whose cooldown has run out. It must be active and alive, at least 5 px
     * below the top edge, and, for kinds 0 to 2, at least 40 px above the player. Each shot resets
     * the cooldown from fireDelays for the current lane and moves to the next lane, wrapping at
     * cycleLengths.
     */
    private void enemiesFire() {
        if (this.landing) {
            return;
        }

        if (this.respawnStart > 0L) {
            return;
        }

        int top = this.mapRows * this.tileSize - this.scroll;
        int playerWorldY = top + this.playerY;

        for (int n = 0; n < this.enemies.length; ++n) {
            byte kind = this.enemies[n].kind;
            if (((this.enemies[n].flags & 1) > 0 & this.enemies[n].hitPoints > 0) && this.enemies[n].y >= top + 5
                    && this.enemies[n].fireCooldown <= 0
                    && (!(kind == 0 | kind == 1 | kind == 2) || this.enemies[n].y + 20 <= playerWorldY - 20)) {
                this.enemies[n].fireCooldown = this.fireDelays[kind][this.enemies[n].lane];
                if ((this.enemies[n].lane == 0 | this.enemies[n].lane == 1 | this.enemies[n].lane == 2) & this.enemies[n].kind == 13) {
                    this.bossFire(n);
                } else {
                    int shotCount = this.firePatterns[kind][this.enemies[n].frame][this.enemies[n].lane].length / 3;
                    int groups = 0;
                    byte lastType = -1;
                    byte frame = this.enemies[n].frame;

                    // segmentCounts is shared scratch space for up to eight groups and is cleared
                    // before each pattern, since the count loop only increments it.
                    for (int s = 0; s < this.segmentCounts.length; ++s) {
                        this.segmentCounts[s] = 0;
                    }

                    // count consecutive shots of the same type
                    for (int s = 0; s < shotCount; ++s) {
                        if (this.firePatterns[kind][frame][this.enemies[n].lane][s * 3 + 0] != lastType) {
                            ++groups;
                            lastType = this.firePatterns[kind][frame][this.enemies[n].lane][s * 3 + 0];
                        }

                        ++this.segmentCounts[groups - 1];
                    }

                    byte currentType = -1;
                    int group = 0;
                    int spread = 0;
                    int inGroup = 0;

                    for (int s = 0; s < shotCount; ++s) {
                        byte type;
                        if ((type = this.firePatterns[kind][this.enemies[n].frame][this.enemies[n].lane][s * 3]) != currentType) {
                            currentType = type;
                            // Shots of types 5 to 7 in one group fan out toward the player. With
                            // spread (count - 1) * 10, a group of three aims at playerX - 20,
                            // playerX - 10 and playerX. Other types aim straight at the player,
                            // except that kind 2 drops them 208 px straight down.
                            spread = (this.segmentCounts[group] - 1) * 10;
                            ++group;
                            inGroup = 0;
                        }

                        int shotX = this.enemies[n].x + this.firePatterns[kind][frame][this.enemies[n].lane][s * 3 + 1];
                        int shotY = this.enemies[n].y + this.firePatterns[kind][frame][this.enemies[n].lane][s * 3 + 2];
                        if (type != 5 & type != 6 & type != 7) {
                            if (kind == 2) {
                                this.spawnBullet(shotX, shotY, shotX, shotY + 208, (byte) type, 5);
                            } else {
                                this.spawnBullet(shotX, shotY, this.playerX, playerWorldY, (byte) type, 5);
                            }
                        } else {
                            this.spawnBullet(shotX, shotY, this.playerX - spread + inGroup * 10, playerWorldY, (byte) type, 5);
                        }

                        ++inGroup;
                    }
                }

                ++this.enemies[n].lane;
                if (this.enemies[n].lane >= this.cycleLengths[kind]) {
                    this.enemies[n].lane = 0;
                }
            }
        }
    }

    /**
     * Fires one type 0 bullet from each turret of the kind 13 boss, toward the player. The muzzle
     * is 25 px left or right and 12 px up from the boss centre, moved by the angleVectors pair for
     * that turret's frame.
     */
    private void bossFire(int index) {
        int left = this.enemies[index].leftGunFrame * 2;
        int right = this.enemies[index].rightGunFrame * 2;
        int top = this.mapRows * this.tileSize - this.scroll;
        int playerWorldY = top + this.playerY;
        this.spawnBullet(this.enemies[index].x - 25 + angleVectors[left], this.enemies[index].y - 12 + angleVectors[left + 1], this.playerX, playerWorldY, (byte) 0, 5);
        this.spawnBullet(this.enemies[index].x + 25 + angleVectors[right], this.enemies[index].y - 12 + angleVectors[right + 1], this.playerX, playerWorldY, (byte) 0, 5);
    }

    // Direction index (0..directions-1) from (x1, y1) towards (x2, y2), clockwise from up.
    private int angleIndex(int x1, int y1, int directions, int x2, int y2, int mode) {
        // Each quadrant branch takes the larger of dx and dy as the adjacent side, finds the
        // hypotenuse with isqrt, and forms the law-of-cosines ratio scaled by 1000. angleTable
        // turns that ratio into degrees, and 90 minus it when the other axis dominates. The
        // quadrant base of 0, 90, 180 or 270 is then added. The +1 in the divisor keeps coinciding
        // points from dividing by zero. When dx or dy is 0 two branches match, and the later one's
        // angle wins.
        int result = 0;
        int angle = 0;
        if (x1 <= x2 && y1 >= y2) {
            int dx = x2 - x1;
            int dy = y1 - y2;
            long minor;
            int major;
            if (dx > dy) {
                minor = dy;
                major = dx;
            } else {
                minor = dx;
                major = dy;
            }

            long majorLong = major;
            long minorSquared = minor * minor;
            long majorSquared = majorLong * majorLong;
            long distance = isqrt(minorSquared + majorSquared);
            int cosine = (int) ((majorSquared + distance * distance - minorSquared) * 1000L / (2L * majorLong * distance + 1L));
            angle = angleTable[cosine];
            if (dy < dx) {
                angle = 90 - angle;
            }
        }

        if (x1 <= x2 && y1 <= y2) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            long minor;
            int major;
            if (dx > dy) {
                minor = dy;
                major = dx;
            } else {
                minor = dx;
                major = dy;
            }

            long majorLong = major;
            long minorSquared = minor * minor;
            long majorSquared = majorLong * majorLong;
            long distance = isqrt(minorSquared + majorSquared);
            int cosine = (int) ((majorSquared + distance * distance - minorSquared) * 1000L / (2L * majorLong * distance + 1L));
            int quadrantAngle = angleTable[cosine];
            if (dy > dx) {
                quadrantAngle = 90 - quadrantAngle;
            }

            angle = quadrantAngle + 90;
        }

        if (x1 >= x2 && y1 <= y2) {
            int dx = x1 - x2;
            int dy = y2 - y1;
            long minor;
            int major;
            if (dx > dy) {
                minor = dy;
                major = dx;
            } else {
                minor = dx;
                major = dy;
            }

            long majorLong = major;
            long minorSquared = minor * minor;
            long majorSquared = majorLong * majorLong;
            long distance = isqrt(minorSquared + majorSquared);
            int cosine = (int) ((majorSquared + distance * distance - minorSquared) * 1000L / (2L * majorLong * distance + 1L));
            int quadrantAngle = angleTable[cosine];
            if (dy < dx) {
                quadrantAngle = 90 - quadrantAngle;
            }

            angle = quadrantAngle + 180;
        }

        if (x1 > x2 && y1 >= y2) {
            int dx = x1 - x2;
            int dy = y2 - y1;
            long minor;
            int major;
            if (dx > dy) {
                minor = dy;
                major = dx;
            } else {
                minor = dx;
                major = dy;
            }

            long majorLong = major;
            long minorSquared = minor * minor;
            long majorSquared = majorLong * majorLong;
            long distance = isqrt(minorSquared + majorSquared);
            int cosine = (int) ((majorSquared + distance * distance - minorSquared) * 1000L / (2L * majorLong * distance + 1L));
            int quadrantAngle = angleTable[cosine];
            if (dy > dx) {
                quadrantAngle = 90 - quadrantAngle;
            }

            angle = quadrantAngle + 270;
        }

        // Mode 0 adds 22 before dividing, so 8 sectors of 45 degrees are centred on each
        // direction. Mode 2 truncates, and mode 3 adds 45. With 16 directions in mode 2 the sector
        // is 22 degrees, so 100 degrees gives 4, and 355 gives 16, which wraps to 0. Any other
        // mode returns 0.
        switch (mode) {
            case 0: {
                int shifted = angle + 22;
                if (shifted >= 360) {
                    shifted -= 360;
                }

                result = shifted / (360 / directions);
                if (result >= directions) {
                    result = 0;
                }

                return result;
            }
            case 2:
                result = angle / (360 / directions);
                if (result >= directions) {
                    result = 0;
                }

                return result;
            case 3: {
                int shifted = angle + 45;
                if (shifted >= 360) {
                    shifted -= 360;
                }

                result = shifted / (360 / directions);
                if (result >= directions) {
                    result = 0;
                }

                return result;
            }
            default:
                return result;
        }
    }

    // Integer square root by Newton iteration.
    private static long isqrt(long value) {
        // Starts at the value itself and repeats guess = (value / guess + guess) / 2 rounded up,
        // stopping once the guess no longer drops below the previous root. For 25 the guesses are
        // 13, 7, 5 and 5, returning 5. The final check lowers an answer one too high: 20 settles
        // at 5, and since 20 / 5 is 4 with no remainder, it returns 4. Zero and negative values
        // return 0.
        long guess = value;
        long root = Math.abs(value);
        if (value <= 0L) {
            return 0L;
        }

        while (true) {
            long sum = value / guess + guess;
            guess = (sum >> 1) + (sum & 1L);
            if (root <= guess) {
                break;
            }

            root = Math.abs(guess);
        }

        if (value / root == root - 1L && value % root == 0L) {
            root -= 1L;
        }

        return root;
    }

    /**
     * Records a hit spark at a world position, here used where an enemy bullet hit the player.
     */
    private void addSpark(int x, int y, byte type, int frame) {
        Marker marker;
        (marker = new Marker()).x = x;
        marker.y = y;
        marker.frame = frame;
        marker.type = type;
        this.sparks.addElement(marker);
    }

    /**
     * An explosion starts at frame 0 with two ticks per frame. updateExplosions advances only type
     * 1 markers.
     */
    private void addExplosion(int x, int y, byte type) {
        Marker marker;
        (marker = new Marker()).x = x;
        marker.y = y;
        marker.frame = 0;
        marker.countdown = 2;
        marker.type = type;
        this.explosions.addElement(marker);
    }

    /**
     * Every two ticks a type 1 explosion moves one frame. After frame 5 it is listed for removal,
     * so it lasts six frames, or 12 ticks.
     */
    private void updateExplosions() {
        this.expiredList.removeAllElements();
        int count = this.explosions.size();

        for (int n = 0; n < count; ++n) {
            Marker marker = (Marker) this.explosions.elementAt(n);
            --marker.countdown;
            if (marker.countdown == 0 && marker.type == 1) {
                marker.countdown = 2;
                ++marker.frame;
                if (marker.frame > 5) {
                    this.expiredList.addElement(new Integer(n));
                    marker.frame = 0;
                }
            }
        }

        // Removes from the highest index down so earlier removals do not shift indexes still
        // waiting in expiredList.
        for (int remaining = this.expiredList.size(); remaining > 0; --remaining) {
            Integer index = (Integer) this.expiredList.elementAt(remaining - 1);
            this.explosions.removeElementAt(index.intValue());
        }
    }

    /**
     * Each explosion frame is six ints in explosionFrames, drawn at the marker's world position
     * converted to a screen row.
     */
    private void drawExplosions(Graphics g) {
        int count = this.explosions.size();
        int top = this.mapRows * this.tileSize - this.scroll;

        for (int n = 0; n < count; ++n) {
            Marker marker = (Marker) this.explosions.elementAt(n);
            int base = marker.frame * 6;
            g.setClip(marker.x - explosionFrames[base + 4], marker.y - explosionFrames[base + 5] - top, explosionFrames[base + 2], explosionFrames[base + 3]);
            g.drawImage(this.explosionImage, marker.x - explosionFrames[base + 4] - explosionFrames[base], marker.y - explosionFrames[base + 5] - explosionFrames[base + 1] - top, 20);
        }

        g.setClip(0, 0, screenWidth, 208);
    }

    /**
     * A drop is a 17 px ring from bonus1Image with a shadow 6 px down and right. The inner 11 px
     * icon is taken from bonus2Image at column type * 11.
     */
    private void drawDrops(Graphics g) {
        int count = this.drops.size();
        int top = this.mapRows * this.tileSize - this.scroll;

        for (int n = 0; n < count; ++n) {
            Particle drop = (Particle) this.drops.elementAt(n);
            int x = drop.x;
            int screenY = drop.y - top;
            g.setClip(x - 8 + 6, screenY - 8 + 6, 17, 17);
            g.drawImage(this.shadowImage, x - 8 - 137 + 6, screenY - 8 - 0 + 6, 0);
            g.setClip(x - 8, screenY - 8, 17, 17);
            g.drawImage(this.bonus1Image, x - 8, screenY - 8, 20);
            g.setClip(x - 5, screenY - 5, 11, 11);
            g.drawImage(this.bonus2Image, x - drop.type * 11 - 5, screenY - 5, 20);
        }
    }

    /**
     * Player shots (value 3) of types 0 to 4 take a 5 px column per type from bull2Image. Enemy
     * shots of those types use the single bulletFrame of bull3Image. Types 5 and 6, and type 7,
     * pick one of 16 rotated frames from rocketFrames or rocket2Frames.
     */
    private void drawBullets(Graphics g) {
        int count = this.bullets.size();
        int top = this.mapRows * this.tileSize - this.scroll;

        for (int n = 0; n < count; ++n) {
            Particle bullet = (Particle) this.bullets.elementAt(n);
            int x = bullet.x;
            int screenY = bullet.y - top;
            int base;
            byte type;
            switch (type = bullet.type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    if (bullet.value == 3) {
                        g.setClip(x - 2, screenY - 5, 5, 10);
                        g.drawImage(this.bull2Image, x - 5 * type - 2, screenY - 5, 20);
                        continue;
                    }

                    g.setClip(x - bulletFrame[4], screenY - bulletFrame[5], bulletFrame[2], bulletFrame[3]);
                    g.drawImage(this.bull3Image, x - bulletFrame[4], screenY - bulletFrame[5], 20);
                    continue;
                case 5:
                case 6:
                    base = bullet.frame * 6;
                    g.setClip(x - rocketFrames[base + 4], screenY - rocketFrames[base + 5], rocketFrames[base + 2], rocketFrames[base + 3]);
                    g.drawImage(this.rocketImage, x - rocketFrames[base] - rocketFrames[base + 4], screenY - rocketFrames[base + 1] - rocketFrames[base + 5], 20);
                    break;
                case 7:
                    base = bullet.frame * 6;
                    g.setClip(x - rocket2Frames[base + 4], screenY - rocket2Frames[base + 5], rocket2Frames[base + 2], rocket2Frames[base + 3]);
                    g.drawImage(this.rocket2Image, x - rocket2Frames[base] - rocket2Frames[base + 4], screenY - rocket2Frames[base + 1] - rocket2Frames[base + 5], 20);
                    break;
                default:
                    continue;
            }

            g.setClip(0, 0, screenWidth, 208);
        }
    }

    /**
     * Draws each popup's number at its world position converted to a screen row.
     */
    private void drawScorePopups(Graphics g) {
        int count = this.scorePopups.size();
        int top = this.mapRows * this.tileSize - this.scroll;

        for (int n = 0; n < count; ++n) {
            Particle popup = (Particle) this.scorePopups.elementAt(n);
            this.drawScoreValue(g, popup.x, popup.y - top, popup.value);
        }
    }

    /**
     * Creates a player shot moving steps pixels per tick. Types 0 to 6 fly straight up 208 px, but
     * never past world row 0. Type 7 aims at the nearest enemy and re-aims every two ticks, or
     * flies straight when findNearestEnemy finds none.
     */
    private void spawnProjectile(int x, int y, int steps, int type) {
        Particle projectile;
        (projectile = new Particle()).type = (byte) type;
        projectile.steps = steps;
        projectile.x = x;
        projectile.y = y;
        switch (projectile.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                projectile.targetX = projectile.x;
                projectile.targetY = y - 208;
                if (projectile.targetY < 0) {
                    projectile.targetY = 0;
                }
                break;
            case 7: {
                int target;
                if ((target = this.findNearestEnemy()) >= 0) {
                    projectile.targetX = this.enemies[target].x;
                    projectile.targetY = this.enemies[target].y;
                    projectile.frame = 0;
                    projectile.reload = 2;
                    projectile.targetIndex = target;
                    break;
                }

                projectile.targetX = projectile.x;
                projectile.targetY = y - 208;
                if (projectile.targetY < 0) {
                    projectile.targetY = 0;
                }
                break;
            }
            default:
                break;
        }

        // value 3 marks a player shot; updateBullets treats value 1 as an enemy bullet that can
        // hit the player.
        projectile.value = 3;
        initLine(projectile);
        this.bullets.addElement(projectile);
    }

    /**
     * Clearing the sign bit keeps the result in 0 to bound - 1 even when nextInt is negative; -7
     * becomes a large positive number before the modulo.
     */
    private int randomInt(int bound) {
        return (this.random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Creates an enemy bullet (value 1) moving steps pixels per tick toward a target point. Its
     * frame is one of 16 directions, so rotated sprites point the right way.
     */
    private void spawnBullet(int x, int y, int targetX, int targetY, byte type, int steps) {
        Particle bullet;
        (bullet = new Particle()).type = type;
        bullet.steps = steps;
        bullet.value = 1;
        bullet.x = x;
        bullet.y = y;
        bullet.targetX = targetX;
        bullet.targetY = targetY;
        bullet.frame = this.angleIndex(bullet.x, bullet.y, 16, targetX, targetY, 2);
        initLine(bullet);
        this.bullets.addElement(bullet);
    }

    /**
     * Moves each drop one step along its 208 px fall and applies its effect when it enters the
     * player's box. The box spans the helicopter's full width, from half its height above centre
     * to a full height below. A drop is removed when collected or when its fall ends.
     */
    private void updateDrops() {
        int count = this.drops.size();
        int top = this.mapRows * this.tileSize - this.scroll;
        int playerWorldY = top + this.playerY;
        this.removeIdx.removeAllElements();
        int halfWidth = helicopterFrames[this.heading * 6 + 2] / 2;
        int halfHeight = helicopterFrames[this.heading * 6 + 3] / 2;

        for (int n = 0; n < count; ++n) {
            Particle drop = (Particle) this.drops.elementAt(n);

            for (int s = 0; s < drop.steps; ++s) {
                stepLine(drop);
            }

            if (inRect(this.playerX - halfWidth, playerWorldY - halfHeight / 2, this.playerX + halfWidth, playerWorldY + halfHeight, drop.x, drop.y)) {
                drop.targetX = drop.x;
                drop.targetY = drop.y;
                drop.done = 1;
                switch (drop.type) {
                    case 0:
                        // A type 0 drop raises comboLevel. The third pickup unlocks the next free
                        // weapon slot from 1 to 4 and resets comboLevel to 0: from 0, pickups give
                        // 1, 2, then slot 1 and 0. Once slot 4 is owned, comboLevel stays at 2.
                        ++this.comboLevel;
                        this.savedCombo = this.comboLevel;
                        if (this.comboLevel >= 3) {
                            this.savedCombo = 2;
                            this.comboLevel = 2;
                            if (this.powerups[4] == -1) {
                                break;
                            }

                            this.comboLevel = 0;
                            if (this.powerups[1] == 0) {
                                this.powerups[1] = -1;
                            } else if (this.powerups[2] == 0) {
                                this.powerups[2] = -1;
                            } else if (this.powerups[3] == 0) {
                                this.powerups[3] = -1;
                            } else if (this.powerups[4] == 0) {
                                this.powerups[4] = -1;
                            }

                            this.updateWeaponState();
                        }
                        break;
                    case 1:
                        ++this.lives;
                        // A type 1 drop adds a life up to 3, and only an actual gain starts the
                        // blink in drawStatus.
                        if (this.lives > 3) {
                            this.lives = 3;
                            break;
                        }

                        this.lifeBlinkStart = System.currentTimeMillis();
                        this.lifeBlinkToggle = System.currentTimeMillis();
                        this.blinkOn = true;
                        break;
                    case 2:
                        // Types 2, 3 and 4 add 10 ammo to slots 5, 6 and 7 while the slot is below
                        // 89. updateWeaponLevel then picks the best special weapon with ammo.
                        if (this.powerups[5] < 89) {
                            this.powerups[5] += 10;
                        }

                        this.updateWeaponLevel();
                        break;
                    case 3:
                        if (this.powerups[6] < 89) {
                            this.powerups[6] += 10;
                        }

                        this.updateWeaponLevel();
                        break;
                    case 4:
                        if (this.powerups[7] < 89) {
                            this.powerups[7] += 10;
                        }

                        this.updateWeaponLevel();
                        break;
                    case 5:
                        this.hasBombA = true;
                        break;
                    case 6:
                        this.startInvulnerability();
                        break;
                    case 7:
                        // A type 7 drop works only while the highest owned weapon is selected. It
                        // holds comboLevel at 2 for 15 s and remembers the old level, and update
                        // restores it when the boost ends.
                        if (this.weapon == this.highestWeapon()) {
                            this.boostStart = System.currentTimeMillis();
                            this.boostActive = true;
                            this.savedCombo = this.comboLevel;
                            this.comboLevel = 2;
                        }
                        break;
                    case 8:
                        this.hasBombB = true;
                        break;
                    case 9:
                        this.healthToRestore = 20;
                        break;
                    default:
                        break;
                }
            }

            if (drop.done == 1) {
                this.removeIdx.addElement(new Integer(n));
            }
        }

        for (int remaining = this.removeIdx.size(); remaining > 0; --remaining) {
            Integer index = (Integer) this.removeIdx.elementAt(remaining - 1);
            this.drops.removeElementAt(index.intValue());
        }
    }

    /**
     * Moves every bullet. An enemy bullet in the player's box shrunk by 6 px costs health and may
     * take a life. A player shot that hitEnemy reports as a hit is removed. Shots that finish
     * their line are removed, and homing shots re-aim. Removal happens afterwards in reverse index
     * order.
     */
    private void updateBullets() {
        int count = this.bullets.size();
        int top = this.mapRows * this.tileSize - this.scroll;
        int playerWorldY = top + this.playerY;
        this.removeList.removeAllElements();
        int hitWidth = helicopterFrames[this.heading * 6 + 2] - 6;
        int hitHeight = helicopterFrames[this.heading * 6 + 3] - 6;

        for (int n = 0; n < count; ++n) {
            Particle bullet = (Particle) this.bullets.elementAt(n);

            for (int s = 0; s < bullet.steps; ++s) {
                stepLine(bullet);
            }

            if (bullet.value == 1) {
                if (inRect(this.playerX - hitWidth / 2, playerWorldY - hitHeight / 2, this.playerX + hitWidth / 2, playerWorldY + hitHeight / 2, bullet.x, bullet.y)) {
                    bullet.targetX = bullet.x;
                    bullet.targetY = bullet.y;
                    this.removeList.addElement(new Integer(n));
                    // Health drops only while neither the respawn arm nor the invulnerability
                    // counter is active.
                    if (this.invulnerableTicks <= 0 & !this.armShown) {
                        --this.health;
                    }

                    // Losing the last life sets ScreenManager's next state to 19. Otherwise the
                    // player explodes, stays hidden for 2 s through respawnStart, returns at 100
                    // health and gets 4 s of arm protection.
                    if (this.health <= 0) {
                        --this.lives;
                        if (this.lives <= 0) {
                            GameCanvas.getInstance().nextState = 19;
                        } else {
                            this.addExplosion(this.playerX, playerWorldY, (byte) 1);
                            this.respawnStart = System.currentTimeMillis();
                            this.health = 100;
                            this.showArm();
                        }
                    }

                    this.addSpark(bullet.x, bullet.y, (byte) 1, 10);
                    continue;
                }
            } else if (this.hitEnemy(bullet.x, bullet.y, bullet.type) == 1) {
                bullet.targetX = bullet.x;
                bullet.targetY = bullet.y;
                bullet.done = 1;
                this.removeList.addElement(new Integer(n));
                continue;
            }

            if (bullet.done == 1) {
                if (bullet.value == 1) {
                    this.removeList.addElement(new Integer(n));
                } else {
                    this.removeList.addElement(new Integer(n));
                }
            } else if (bullet.type == 7) {
                // A homing shot re-aims every two ticks at the current position of the enemy
                // chosen when it was fired, and recomputes its sprite direction.
                --bullet.reload;
                if (bullet.reload == 0) {
                    bullet.reload = 2;
                    if (bullet.value != 1) {
                        bullet.targetX = this.enemies[bullet.targetIndex].x;
                        bullet.targetY = this.enemies[bullet.targetIndex].y;
                        initLine(bullet);
                        bullet.frame = this.angleIndex(bullet.x, bullet.y, 16, bullet.targetX, bullet.targetY, 2);
                    }
                }
            }
        }

        for (int remaining = this.removeList.size(); remaining > 0; --remaining) {
            Integer index = (Integer) this.removeList.elementAt(remaining - 1);
            this.bullets.removeElementAt(index.intValue());
        }
    }

    /**
     * Moves popups along their 150 px rise and removes those whose line is finished.
     */
    private void updatePopups() {
        int count = this.scorePopups.size();
        this.removeList.removeAllElements();

        for (int n = 0; n < count; ++n) {
            Particle popup = (Particle) this.scorePopups.elementAt(n);

            for (int s = 0; s < popup.steps; ++s) {
                stepLine(popup);
            }

            if (popup.done == 1) {
                this.removeList.addElement(new Integer(n));
            }
        }

        for (int remaining = this.removeList.size(); remaining > 0; --remaining) {
            Integer index = (Integer) this.removeList.elementAt(remaining - 1);
            this.scorePopups.removeElementAt(index.intValue());
        }
    }

    // Prepares a Bresenham line walk from the current position to the target.
    private static void initLine(Particle particle) {
        // Afterwards dx and dy hold absolute lengths and stepX and stepY the signs. The error
        // starts at minus half the longer length, so the first minor-axis step comes halfway
        // along. For (0,0) to (10,4) the error begins at -5 and reaches 3 on the second step,
        // which moves y by one.
        particle.done = 0;
        particle.dx = particle.targetX - particle.x;
        particle.dy = particle.targetY - particle.y;
        if (particle.dx < 0) {
            particle.stepX = -1;
        } else if (particle.dx > 0) {
            particle.stepX = 1;
        } else {
            particle.stepX = 0;
        }

        if (particle.dy < 0) {
            particle.stepY = -1;
        } else if (particle.dy > 0) {
            particle.stepY = 1;
        } else {
            particle.stepY = 0;
        }

        if (particle.dx < 0) {
            particle.dx = -particle.dx;
        }

        if (particle.dy < 0) {
            particle.dy = -particle.dy;
        }

        int longest;
        if (particle.dx > particle.dy) {
            longest = particle.dx;
        } else {
            longest = particle.dy;
        }

        particle.error = -(longest / 2);
    }

    /**
     * Same setup as initLine but for a Unit, whose error field is err. arrived 0 means moving;
     * stepUnit sets 1 on arrival.
     */
    private static void initUnitPath(Unit unit) {
        unit.arrived = 0;
        unit.dx = unit.targetX - unit.x;
        unit.dy = unit.targetY - unit.y;
        if (unit.dx < 0) {
            unit.stepX = -1;
        } else if (unit.dx > 0) {
            unit.stepX = 1;
        } else {
            unit.stepX = 0;
        }

        if (unit.dy < 0) {
            unit.stepY = -1;
        } else if (unit.dy > 0) {
            unit.stepY = 1;
        } else {
            unit.stepY = 0;
        }

        if (unit.dx < 0) {
            unit.dx = -unit.dx;
        }

        if (unit.dy < 0) {
            unit.dy = -unit.dy;
        }

        int longest;
        if (unit.dx > unit.dy) {
            longest = unit.dx;
        } else {
            longest = unit.dy;
        }

        unit.err = -(longest / 2);
    }

    /**
     * Moves one pixel along the longer axis, plus one on the shorter axis whenever the error turns
     * positive. done becomes 1 only when a step starts with the longer-axis coordinate already on
     * the target, so the call after arrival reports it.
     */
    private static void stepLine(Particle particle) {
        if (particle.dx > particle.dy) {
            if (particle.x == particle.targetX) {
                particle.done = 1;
                return;
            }

            particle.error += particle.dy;
            particle.x += particle.stepX;
            if (particle.error <= 0) {
                return;
            }

            particle.y += particle.stepY;
            particle.error -= particle.dx;
        } else {
            if (particle.y == particle.targetY) {
                particle.done = 1;
                return;
            }

            particle.error += particle.dx;
            particle.y += particle.stepY;
            if (particle.error <= 0) {
                return;
            }

            particle.x += particle.stepX;
            particle.error -= particle.dy;
        }
    }

    /**
     * Units with arrived 1 stay put until moveEnemies gives them a new target and
     * calls initUnitPath.
     */
    private static void stepUnit(Unit unit) {
        if (unit.arrived == 1) {
            return;
        }

        if (unit.dx > unit.dy) {
            if (unit.x == unit.targetX) {
                unit.arrived = 1;
                return;
            }

            unit.err += unit.dy;
            unit.x += unit.stepX;
            if (unit.err <= 0) {
                return;
            }

            unit.y += unit.stepY;
            unit.err -= unit.dx;
        } else {
            if (unit.y == unit.targetY) {
                unit.arrived = 1;
                return;
            }

            unit.err += unit.dx;
            unit.y += unit.stepY;
            if (unit.err <= 0) {
                return;
            }

            unit.x += unit.stepX;
            unit.err -= unit.dy;
        }
    }

    /**
     * Tests a shot point against each living enemy's frame-0 box and damages only the first match,
     * returning 1. Returns 0 if none contains it. A kill frees the active slot, scores, explodes,
     * may drop a bonus and can end a boss fight.
     */
    private int hitEnemy(int x, int y, byte type) {
        for (int n = 0; n < this.enemies.length; ++n) {
            if (this.enemies[n].hitPoints > 0) {
                byte kind = this.enemies[n].kind;
                int offsetX = frameSets[kind][0][4];
                int offsetY = frameSets[kind][0][5];
                int left = this.enemies[n].x - offsetX;
                int top = this.enemies[n].y - offsetY;
                if (inRect(left, top, left + frameSets[kind][0][2], top + frameSets[kind][0][3], x, y)) {
                    if (autoFire) {
                        // With autoFire set, 40 percent is taken off the hit: bulletDamage 10
                        // removes 10 - 4 = 6 health, without autoFire the full 10.
                        this.enemies[n].hitPoints -= this.bulletDamage[type * 3 + 1] - this.bulletDamage[type * 3 + 1] * 40 / 100;
                    } else {
                        this.enemies[n].hitPoints -= this.bulletDamage[type * 3 + 1];
                    }

                    if (this.enemies[n].hitPoints <= 0) {
                        if (kind == 2 | kind == 0 | kind == 1 | kind == 11) {
                            --this.activeCount;
                        }

                        if (this.activeCount < 0) {
                            this.activeCount = 0;
                        }

                        // A kind 2 kill sets dropCounter to 10, and the increment makes it 11, so
                        // spawnBonus always drops on that kill.
                        if (this.enemies[n].kind == 2) {
                            this.dropCounter = 10;
                        }

                        ++this.dropCounter;
                        this.enemies[n].hitPoints = 0;
                        this.enemies[n].frame = 0;
                        this.addScore(n);
                        this.addExplosion(this.enemies[n].x, this.enemies[n].y, (byte) 1);
                        this.spawnBonus(n);
                        this.enemies[n].flags = 0;
                        // Boss kinds are marked boss. Any boss kill resumes scrolling; kinds 13
                        // and 14 also end the level, starting the landing flag and gameState 1
                        // with the scroll frozen.
                        if (this.enemies[n].boss) {
                            this.scrollFrozen = false;
                            this.bossVisible = false;
                            if (kind == 13 | kind == 14) {
                                this.landingDelay = 0;
                                this.landing = true;
                                this.scrollFrozen = true;
                                this.levelStarted = false;
                                this.activeCount = 0;
                                this.gameState = 1;
                                this.stateStartTime = System.currentTimeMillis();
                            }
                        }
                    } else {
                        this.enemies[n].hitFlash = 10;
                    }

                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Chooses at most one drop at the killed enemy, falling 208 px at 1 px per tick. A running
     * dropTimer reaching 0 gives a type 1 drop and returns. A running countdown reaching 0 gives
     * type 0. Otherwise, once dropCounter passes 5, a random type from 2 to 9 drops.
     */
    private void spawnBonus(int index) {
        if (this.dropTimer > 0) {
            --this.dropTimer;
            if (this.dropTimer == 0) {
                Particle bonus;
                (bonus = new Particle()).x = this.enemies[index].x;
                bonus.y = this.enemies[index].y;
                bonus.targetX = this.enemies[index].x;
                bonus.targetY = this.enemies[index].y + 208;
                bonus.steps = 1;
                initLine(bonus);
                bonus.type = 1;
                this.drops.addElement(bonus);
                this.dropCounter = 0;
                return;
            }
        }

        if (this.countdownActive) {
            --this.countdown;
            if (this.countdown == 0) {
                this.countdownActive = false;
                Particle bonus;
                (bonus = new Particle()).x = this.enemies[index].x;
                bonus.y = this.enemies[index].y;
                bonus.targetX = this.enemies[index].x;
                bonus.targetY = this.enemies[index].y + 208;
                bonus.steps = 1;
                initLine(bonus);
                bonus.type = 0;
                this.drops.addElement(bonus);
                this.dropCounter = 0;
            }
        } else if (this.dropCounter > 5) {
            int chance = this.randomInt(5);
            if (this.enemies[index].kind == 2) {
                chance = 0;
            }

            // dropCounter is at least 6 here and chance at most 4, so the test always passes:
            // every sixth counted kill drops a bonus.
            if (chance <= this.dropCounter) {
                byte type;
                // Draws again until the type is not 0 or 1, since those two drops come only from
                // the timers above.
                while ((type = (byte) this.randomInt(10)) == 0 || type == 1) {
                }

                this.dropCounter = 0;
                Particle bonus;
                (bonus = new Particle()).x = this.enemies[index].x;
                bonus.y = this.enemies[index].y;
                bonus.targetX = this.enemies[index].x;
                bonus.targetY = this.enemies[index].y + 208;
                bonus.steps = 1;
                initLine(bonus);
                bonus.type = type;
                this.drops.addElement(bonus);
            }
        }
    }

    /**
     * Moves each active, living enemy whose moving flag is set. A unit first steps speed pixels
     * along its current line. When the line is finished, it gets a new target from its path, from
     * its movePatterns pattern, or from a random wander near the player. Turret kinds then turn
     * toward the player.
     */
    private void moveEnemies() {
        int top = this.mapRows * this.tileSize - this.scroll;
        int playerWorldY = top + this.playerY;

        for (int n = 0; n < this.enemies.length; ++n) {
            if (!(this.enemies[n].flags == 0 | this.enemies[n].hitPoints == 0) && this.enemies[n].moving) {
                Unit unit = this.enemies[n];
                byte kind = unit.kind;

                for (int s = 0; s < unit.speed; ++s) {
                    stepUnit(this.enemies[n]);
                }

                int patternLength = 0;
                if (kind < movePatterns.length && movePatterns[kind].length > 0) {
                    patternLength = movePatterns[kind].length;
                }

                // Kinds without a pattern are pulled up one row per tick once more than 40 px
                // below top. top also drops one row per tick while scrolling, so they hold their
                // place on screen. Kind 13 instead starts moving at 1 px per tick there.
                if (patternLength == 0) {
                    if (this.enemies[n].kind == 13) {
                        if (this.enemies[n].y > top + 40) {
                            this.enemies[n].speed = 1;
                        }
                    } else if (this.enemies[n].kind == 14) {
                        // Kind 14 keeps pace with the scroll once 12 px below top and is pulled
                        // back to 25 px below top if it sinks further.
                        if (this.enemies[n].y > top + 12) {
                            --this.enemies[n].y;
                            --this.enemies[n].targetY;
                            if (this.enemies[n].y > top + 25) {
                                int excess = this.enemies[n].y - (top + 25);
                                this.enemies[n].y -= excess;
                                this.enemies[n].targetY -= excess;
                            }
                        }
                    } else if (this.enemies[n].y > top + 40) {
                        --this.enemies[n].y;
                        this.enemies[n].targetY -= 1;
                    }
                }

                if (unit.arrived == 1) {
                    if (this.enemies[n].path != null & this.enemies[n].hitPoints > 0) {
                        // pathIndex is the waypoint index. It stops on the last point, and
                        // kind 13 freezes the scroll when it is already standing there.
                        unit.targetX = unit.path[unit.pathIndex * 2];
                        unit.targetY = unit.path[unit.pathIndex * 2 + 1];
                        initUnitPath(this.enemies[n]);
                        ++unit.pathIndex;
                        if (unit.pathIndex == unit.path.length / 2) {
                            --unit.pathIndex;
                            if (unit.kind == 13 & unit.targetX == unit.x & unit.targetY == unit.y) {
                                this.scrollFrozen = true;
                            }
                        }
                    } else if (patternLength > 1) {
                        // A pattern is a looping run of triples: x step, y step and speed, each
                        // relative to where the unit stands when the step starts.
                        unit.speed = (byte) movePatterns[kind][unit.pathIndex * 3 + 2];
                        unit.targetX = unit.x + movePatterns[kind][unit.pathIndex * 3];
                        unit.targetY = unit.y + movePatterns[kind][unit.pathIndex * 3 + 1];
                        initUnitPath(this.enemies[n]);
                        ++unit.pathIndex;
                        if (unit.pathIndex == movePatterns[kind].length / 3) {
                            unit.pathIndex = 0;
                        }
                    } else if (patternLength != 1) {
                        // wander around the player's horizontal position
                        if (unit.lastTargetX != this.playerX) {
                            // Wander mode: lastTargetX remembers the player x the unit last headed
                            // for. When the player has moved, the unit heads straight for the new
                            // x at most every 5 ticks and jitters in between. Otherwise it jitters
                            // but stays within 20 px of that x.
                            if (unit.retargetDelay <= 0) {
                                unit.retargetDelay = 5;
                                unit.lastTargetX = this.playerX;
                                unit.targetX = this.playerX;
                                int offsetY;
                                // randomInt(20) gives 0 to 19, and values above 10 are folded to
                                // -(v - 10), so the offset covers -9 to 10; 15 becomes -5.
                                if ((offsetY = this.randomInt(20)) > 10) {
                                    offsetY = (offsetY - 10) * -1;
                                }

                                unit.targetY = unit.y + offsetY;
                                if (unit.kind == 14) {
                                    if (unit.targetY > top + 12) {
                                        unit.targetY = top + 12;
                                    }

                                    if (unit.targetY < top) {
                                        unit.targetY = top + 5;
                                    }
                                }
                            } else {
                                --unit.retargetDelay;
                                int offsetX;
                                if ((offsetX = this.randomInt(20)) > 10) {
                                    offsetX = (offsetX - 10) * -1;
                                }

                                unit.targetX = unit.x + offsetX;
                                int offsetY;
                                if ((offsetY = this.randomInt(20)) > 10) {
                                    offsetY = (offsetY - 10) * -1;
                                }

                                unit.targetY = unit.y + offsetY;
                            }
                        } else {
                            int offsetX;
                            if ((offsetX = this.randomInt(20)) > 10) {
                                offsetX = (offsetX - 10) * -1;
                            }

                            unit.targetX = unit.x + offsetX;
                            if (Math.abs(unit.targetX - unit.lastTargetX) > 20) {
                                unit.targetX = unit.lastTargetX;
                            }

                            int offsetY;
                            if ((offsetY = this.randomInt(20)) > 10) {
                                offsetY = (offsetY - 10) * -1;
                            }

                            unit.targetY = unit.y + offsetY;
                            if (unit.kind == 14) {
                                if (unit.targetY > top + 12) {
                                    unit.targetY = top + 12;
                                }

                                if (unit.targetY < top) {
                                    unit.targetY = top + 5;
                                }
                            }
                        }

                        initUnitPath(this.enemies[n]);
                    }
                }

                // Kinds 3 to 9 show one of eight facings toward the player, which also selects
                // their firePatterns frame.
                if (unit.kind == 3 | unit.kind == 4 | unit.kind == 5 | unit.kind == 6 | unit.kind == 7 | unit.kind == 8 | unit.kind == 9) {
                    unit.frame = (byte) this.angleIndex(unit.x, unit.y, 8, this.playerX, playerWorldY, 0);
                } else if (unit.kind == 13) {
                    // Each kind 13 turret takes a 16-direction index from its own pivot, then
                    // subtracts 5 and clamps to 0 to 8 for turretFrames; index 9 gives frame 4.
                    int left = (byte) this.angleIndex(unit.x - 25, unit.y - 12, 16, this.playerX, playerWorldY, 0);
                    left -= 5;
                    if (left < 0) {
                        left = 0;
                    }

                    if (left > 8) {
                        left = 8;
                    }

                    unit.leftGunFrame = (byte) left;
                    int right = (byte) this.angleIndex(unit.x + 25, unit.y - 12, 16, this.playerX, playerWorldY, 0);
                    right -= 5;
                    if (right < 0) {
                        right = 0;
                    }

                    if (right > 8) {
                        right = 8;
                    }

                    unit.rightGunFrame = (byte) right;
                }
            }
        }
    }

    /**
     * Inclusive on all four edges.
     */
    private static boolean inRect(int left, int top, int right, int bottom, int x, int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Empties every effect list built by initState, so it must not run before initState.
     */
    private void clearLists() {
        this.bursts.removeAllElements();
        this.explosions.removeAllElements();
        this.debris.removeAllElements();
        this.sparks.removeAllElements();
        this.bullets.removeAllElements();
        this.removeList.removeAllElements();
        this.fallingBombs.removeAllElements();
        this.expiredList.removeAllElements();
        this.pendingBombs.removeAllElements();
    }

    /**
     * Resets lives, level and the weapon slots to a fresh game. Only slot 0 is owned, and the
     * first special weapon has 10 ammo. It then loads level 1, leaving startLevel to reset the
     * per-level state.
     */
    public final void newGame() {
        this.lives = 3;
        this.level = 1;
        this.powerups[0] = -1;
        this.powerups[1] = 0;
        this.powerups[2] = 0;
        this.powerups[3] = 0;
        this.powerups[4] = 0;
        this.powerups[5] = 10;
        this.powerups[6] = 0;
        this.powerups[7] = 0;
        this.loadLevel(this.level);
        this.score = 0;
    }

    /**
     * Resets all per-level state and opens the level's story, so the caller should have loaded the
     * matching map first. It also reveals the first row of the level menu and arms the bonus
     * timers. When a later level was picked from the menu, it hands out the catch-up upgrades.
     */
    public final void startLevel() {
        this.respawnStart = 0L;
        this.armShown = false;
        // On levels 3, 6, 9 and so on, an extra-life drop comes after 5 to 7 kills.
        if (this.level % 3 == 0 & this.level != 1) {
            this.dropTimer = 5 + this.randomInt(3);
        }

        this.healthToRestore = 0;
        this.lifeBlinkStart = 0L;
        this.gameState = 0;
        this.stateStartTime = 0L;
        this.levelStarted = true;
        levelMenuItems[0][1] = 0;
        if (this.level > 1) {
            this.countdownActive = true;
            this.countdown = 1 + this.randomInt(3);
        } else {
            this.countdownActive = false;
        }

        this.scorePopups.removeAllElements();
        this.verticalSpeed = 0;
        this.health = 100;
        this.invulnerableStart = 0L;
        this.invulnerableTicks = 0;
        this.invulnerableBlink = false;
        this.hasBombA = false;
        this.hasBombB = false;
        this.boostActive = false;
        this.scrollFrozen = false;
        this.scroll = 220;
        this.playerX = 88;
        this.playerY = 134;
        this.landing = false;
        this.bossVisible = false;
        this.landingDelay = 30;
        if (this.pendingReset) {
            this.restoreWeapons();
            this.lives = 3;
            this.score = 0;
        }

        this.pendingReset = false;
        this.updateWeaponState();
        this.dropCounter = 0;
        this.paused = false;
        this.activeCount = 0;
        this.startStory(this.level - 1);
        if (this.bullets != null) {
            this.bullets.removeAllElements();
        }
    }

    // Grants the weapon upgrades a player would have collected before the chosen level.
    private void restoreWeapons() {
        // Hands out one type 0 upgrade per earlier level, minus one after level 6 and one more
        // after level 12. Level 8 gives 8 - 2 - 1 = 5. Starting from comboLevel 0 that yields 1,
        // 2, slot 1 unlocked with 0, then 1 and 2.
        int upgrades = this.level - 2;
        if (this.level > 6) {
            --upgrades;
        }

        if (this.level > 12) {
            --upgrades;
        }

        for (int n = 0; n < upgrades; ++n) {
            ++this.comboLevel;
            this.savedCombo = this.comboLevel;
            if (this.comboLevel >= 3) {
                this.savedCombo = 2;
                this.comboLevel = 2;
                if (this.powerups[4] != -1) {
                    this.comboLevel = 0;
                    if (this.powerups[1] == 0) {
                        this.powerups[1] = -1;
                    } else if (this.powerups[2] == 0) {
                        this.powerups[2] = -1;
                    } else if (this.powerups[3] == 0) {
                        this.powerups[3] = -1;
                    } else if (this.powerups[4] == 0) {
                        this.powerups[4] = -1;
                    }
                }
            }
        }
    }

    /**
     * weapon becomes the highest slot from 4 down that is not 0. With slots {-1, -1, 0, 0, 0} it
     * stops at 1. weaponLevel is then worked out as in updateWeaponLevel.
     */
    private void updateWeaponState() {
        this.weapon = 4;
        this.weaponLevel = 2;

        for (int slot = 4; slot >= 0 && this.powerups[slot] == 0; --slot) {
            --this.weapon;
        }

        for (int slot = this.powerups.length - 1; slot >= 5; --slot) {
            if (this.powerups[slot] > 0) {
                return;
            }

            --this.weaponLevel;
        }
    }

    /**
     * Scans special slots 7, 6 and 5 and stops at the first one with ammo. Ammo only in slot 5
     * gives 0, and no ammo anywhere gives -1.
     */
    private void updateWeaponLevel() {
        this.weaponLevel = 2;

        for (int slot = this.powerups.length - 1; slot >= 5; --slot) {
            if (this.powerups[slot] > 0) {
                return;
            }

            --this.weaponLevel;
        }
    }

    /**
     * Adds the kind's score and starts a popup rising 150 px at 2 px per tick. Popups on the right
     * half of the screen start 10 px further left.
     */
    private void addScore(int index) {
        byte kind = this.enemies[index].kind;
        this.score += this.enemyScores[kind];
        Unit unit = this.enemies[index];
        Particle popup;
        (popup = new Particle()).x = unit.x;
        popup.y = unit.y;
        popup.targetY = popup.y - 150;
        if (popup.x > 88) {
            popup.x -= 10;
        }

        popup.targetX = popup.x;
        popup.steps = 2;
        popup.value = this.enemyScores[kind];
        initLine(popup);
        this.scorePopups.addElement(popup);
    }

    /**
     * Draws the full play status: health and score bars, a column of owned weapons with the
     * current one highlighted, and the special slots with the last owned one's ammo. On the right
     * it adds power icons, and lower left the lives, with a newly gained life blinking for 3 s.
     */
    private void drawStatus(Graphics g) {
        g.setClip(0, 2, 76, 12);
        g.drawImage(this.barsImage, 0, 2, 20);
        g.setClip(100, 2, 76, 12);
        g.drawImage(this.barsImage, 100, -10, 20);
        // The health bar is cut to 69 * health / 100 px, so 50 health shows 34 px.
        g.setClip(5, 4, 69 * this.health / 100, 8);
        g.drawImage(this.barsImage, 5, -20, 20);
        this.drawNumber(g, 105, 4, this.score, 8);
        int slot = 0;
        int iconY = 23;
        int lastWeapon = 0;

        // Owned main weapons (any nonzero slot) stack 6 px apart from y 23. slot carries on into 5
        // to 7 for the special slots below.
        for (int n = 0; n < 5; ++n) {
            if (this.powerups[slot] > 0 | this.powerups[slot] < 0) {
                lastWeapon = n;
                g.setClip(0, iconY, 20, 18);
                g.drawImage(this.barsImage, -25, iconY - 50, 20);
                g.setClip(6, 23 + 6 * n + 3, 10, 10);
                g.drawImage(this.bonusRedImage, 6 - n * 10, 23 + 6 * n + 3, 20);
                iconY += 6;
            }

            ++slot;
        }

        g.setClip(0, 23 + 6 * this.weapon, 20, 18);
        g.drawImage(this.barsImage, -25, -9 + 6 * this.weapon, 20);
        g.setClip(6, 23 + 6 * this.weapon + 3, 10, 10);
        g.drawImage(this.bonusRedImage, 6 - this.weapon * 10, 23 + 6 * this.weapon + 3, 20);
        int specialY = 23 + 6 * lastWeapon + 26;
        int shown = -1;
        int lastSpecial = -1;
        int startY = specialY;

        for (int n = 0; n < 3; ++n) {
            if (this.powerups[slot] > 0 | this.powerups[slot] < 0) {
                ++shown;
                g.setClip(0, specialY, 20, 27);
                g.drawImage(this.barsImage, -20, specialY - 73, 20);
                specialY += 6;
                lastSpecial = n;
            }

            ++slot;
        }

        if (lastSpecial >= 0) {
            lastSpecial += 5;
            g.setClip(0, startY + 6 * shown, 20, 27);
            g.drawImage(this.barsImage, 0, startY - 73 + 6 * shown, 20);
            g.setClip(6, specialY - 2, 10, 13);
            g.drawImage(this.bonusRedImage, 6 - lastSpecial * 10, specialY - 2, 20);
            this.drawSmallNumber(g, 6, specialY + 11, this.powerups[lastSpecial], 2);
        }

        int powerY = 23;
        if (this.hasBombA) {
            g.setClip(163, 23, 13, 15);
            g.drawImage(this.bonusBarImage, 163, 23, 20);
            powerY += 17;
        }

        if (this.hasBombB) {
            g.setClip(164, powerY, 11, 15);
            g.drawImage(this.bonusBarImage, 151, powerY, 20);
            powerY += 17;
        }

        if (this.boostActive) {
            g.setClip(163, powerY, 13, 15);
            g.drawImage(this.bonusBarImage, 127, powerY, 20);
            powerY += 18;
        }

        if (this.invulnerableTicks > 0) {
            g.setClip(164, powerY, 12, 15);
            g.drawImage(this.bonusBarImage, 140, powerY, 20);
        }

        g.setClip(0, 114, 16, 41);
        g.drawImage(this.barsImage, 0, 82, 20);

        for (int n = 0; n < this.lives; ++n) {
            if (this.lifeBlinkStart > 0L && n == this.lives - 1) {
                // the newly gained life blinks for a while
                if (this.blinkOn) {
                    g.setClip(3, 158 - 12 * n - 15, 9, 9);
                    g.drawImage(this.barsImage, -13, 126 - 12 * n - 15, 20);
                }

                if (System.currentTimeMillis() - this.lifeBlinkStart > 3000L) {
                    this.lifeBlinkStart = 0L;
                    continue;
                }

                if (System.currentTimeMillis() - this.lifeBlinkToggle > 50L) {
                    this.lifeBlinkToggle = System.currentTimeMillis();
                    this.blinkOn = !this.blinkOn;
                }
                continue;
            }

            g.setClip(3, 158 - 12 * n - 15, 9, 9);
            g.drawImage(this.barsImage, -13, 126 - 12 * n - 15, 20);
        }
    }

    /**
     * The reduced status shown while the story dialog is open: health and score only.
     */
    private void drawScoreBar(Graphics g) {
        g.setClip(0, 2, 76, 12);
        g.drawImage(this.barsImage, 0, 2, 20);
        g.setClip(100, 2, 76, 12);
        g.drawImage(this.barsImage, 100, -10, 20);
        g.setClip(5, 4, 69 * this.health / 100, 8);
        g.drawImage(this.barsImage, 5, -20, 20);
        this.drawNumber(g, 105, 4, this.score, 8);
    }

    /**
     * Fires the player's guns. Mode 0 fires the main weapon in the spread shotOffsets gives for
     * comboLevel and heading. Any other mode spends one ammo of the best special weapon,
     * alternating between two muzzles. Special type is 5 + weaponLevel, so weaponLevel 1 fires
     * type 6 from slot 6.
     */
    public final void fire(int mode) {
        if (this.landing) {
            return;
        }

        if (this.respawnStart > 0L) {
            return;
        }

        int top = this.mapRows * this.tileSize - this.scroll;
        int playerWorldY = top + this.playerY;
        int x = this.playerX;
        int y = playerWorldY;
        byte type;
        if (mode == 0) {
            type = this.weapon;
        } else {
            if (this.weaponLevel < 0) {
                return;
            }

            if (this.powerups[5 + this.weaponLevel] == 0) {
                return;
            }

            type = (byte) (5 + this.weaponLevel);
            --this.powerups[5 + this.weaponLevel];
            // When a special slot runs dry, the next lower slot with ammo takes over.
            if (this.powerups[5 + this.weaponLevel] == 0) {
                this.updateWeaponLevel();
            }
        }

        if (mode == 0) {
            int shots = shotOffsets[this.comboLevel][this.heading].length / 2;

            for (int n = 0; n < shots; ++n) {
                this.spawnProjectile(x + shotOffsets[this.comboLevel][this.heading][n * 2], y + shotOffsets[this.comboLevel][this.heading][n * 2 + 1], 10, type);
            }
            return;
        }

        this.spawnProjectile(x + shotOffsets[1][this.heading][this.fireSlot * 2], y + shotOffsets[1][this.heading][this.fireSlot * 2 + 1], 10, type);
        ++this.fireSlot;
        if (this.fireSlot == 2) {
            this.fireSlot = 0;
        }
    }

    /**
     * Draws the helicopter body, the protection overlays and the rotor, with shadows offset 5 px
     * right and 30 px down. For 2000 ms after a life is lost nothing is drawn. While landing, the
     * sprite is placed from the helicopter particle and lowered through landingDelay.
     */
    private void drawPlayer(Graphics g) {
        if (this.respawnStart > 0L) {
            if (System.currentTimeMillis() - this.respawnStart <= 2000L) {
                return;
            }

            this.respawnStart = 0L;
        }

        int bodyBase = this.heading * 6;
        int rotorBase = this.animFrame * 6 + this.heading * 18;
        int shadowBase = this.animFrame * 6;
        int y = this.playerY;
        int x = this.playerX;
        if (this.landing) {
            x = this.helicopter.x;
            int top = this.mapRows * this.tileSize - this.scroll;
            // The -30 in the landing target and the +30 here cancel, so the body settles on the
            // pad centre as landingDelay counts from 30 to 0.
            y = this.helicopter.y - top + 30 - this.landingDelay;
            g.setClip(x - 20 + 5, y - 22 + this.landingDelay, 39, 59);
            g.drawImage(this.shadowImage, x - 28 - 20 + 5, y - 0 - 22 + this.landingDelay, 0);
        } else {
            g.setClip(x - shadowFrames[bodyBase + 4] + 5, y - shadowFrames[bodyBase + 5] + 30, shadowFrames[bodyBase + 2], shadowFrames[bodyBase + 3]);
            g.drawImage(this.shadowImage, x - shadowFrames[bodyBase] - shadowFrames[bodyBase + 4] + 5, y - shadowFrames[bodyBase + 1] - shadowFrames[bodyBase + 5] + 30, 0);
            g.setClip(x - roundShadowFrames[shadowBase + 4] + 5, y - roundShadowFrames[shadowBase + 5] + 30, roundShadowFrames[shadowBase + 2], roundShadowFrames[shadowBase + 3]);
            g.drawImage(this.roundShadowImage, x - roundShadowFrames[shadowBase] - roundShadowFrames[shadowBase + 4] + 5, y - roundShadowFrames[shadowBase + 1] - roundShadowFrames[shadowBase + 5] + 30, 20);
        }

        g.setClip(x - helicopterFrames[bodyBase + 4], y - helicopterFrames[bodyBase + 5], helicopterFrames[bodyBase + 2], helicopterFrames[bodyBase + 3]);
        g.drawImage(this.helicopterImage, x - helicopterFrames[bodyBase] - helicopterFrames[bodyBase + 4], y - helicopterFrames[bodyBase + 1] - helicopterFrames[bodyBase + 5], 0);
        if (this.armShown) {
            g.setClip(x - armFrames[bodyBase + 4], y - armFrames[bodyBase + 5], armFrames[bodyBase + 2], armFrames[bodyBase + 3]);
            g.drawImage(this.armImage, x - armFrames[bodyBase] - armFrames[bodyBase + 4], y - armFrames[bodyBase + 1] - armFrames[bodyBase + 5], 0);
            if (System.currentTimeMillis() - this.armTime > 4000L) {
                this.armShown = false;
            }
        }

        if (this.invulnerableTicks > 0) {
            // The invulnerability overlay stays solid until the counter falls below 60, then
            // toggles on even counts to blink out.
            if (this.invulnerableTicks < 60 && this.invulnerableTicks % 2 == 0) {
                this.invulnerableBlink = !this.invulnerableBlink;
            }

            if (this.invulnerableBlink) {
                g.setClip(x - armFrames[bodyBase + 4], y - armFrames[bodyBase + 5], armFrames[bodyBase + 2], armFrames[bodyBase + 3]);
                g.drawImage(this.armImage, x - armFrames[bodyBase] - armFrames[bodyBase + 4], y - armFrames[bodyBase + 1] - armFrames[bodyBase + 5], 0);
            }
        }

        // Rotor frames come in blocks of 18 ints per heading, three frames of six, chosen by
        // animFrame.
        g.setClip(x - rotorFrames[rotorBase + 4], y - rotorFrames[rotorBase + 5], rotorFrames[rotorBase + 2], rotorFrames[rotorBase + 3]);
        g.drawImage(this.rotorImage, x - rotorFrames[rotorBase] - rotorFrames[rotorBase + 4], y - rotorFrames[rotorBase + 1] - rotorFrames[rotorBase + 5], 20);
    }

    /**
     * Advances one tick of player motion. It scrolls the map and starts the landing when the map
     * ends with no counted enemies left. It also flies the landing path or moves the player
     * sideways, and steps the rotor animation from 0 to 2.
     */
    private void movePlayer() {
        if (!this.scrollFrozen) {
            ++this.scroll;
        }

        // At the end of the map the scroll is held one row short of the last. The landing then
        // aims at the centre of the first pad object, minus 30 rows. Without a pad the target is
        // the current position, so the flight ends at once.
        if (!this.bossVisible && this.scroll >= this.mapRows * this.tileSize) {
            this.scroll = this.mapRows * this.tileSize - 1;
            if (this.activeCount == 0 && !this.landing) {
                // end of the map: fly towards the landing pad
                this.landing = true;
                int pad = this.findLandingPad();
                int top = this.mapRows * this.tileSize - this.scroll;
                this.helicopter.y = top + this.playerY;
                this.helicopter.x = this.playerX;
                this.helicopter.steps = 3;
                if (pad >= 0) {
                    int base = ((255 & this.tileObjects[pad][0]) - 150) * 4;
                    this.helicopter.targetX = this.tileObjects[pad][1] * this.tileSize + this.tileObjects[pad][3] + houseFrames[base + 2] / 2;
                    this.helicopter.targetY = this.tileObjects[pad][2] * this.tileSize + this.tileObjects[pad][4] + houseFrames[base + 3] / 2 - 30;
                } else {
                    this.helicopter.targetX = this.helicopter.x;
                    this.helicopter.targetY = this.helicopter.y;
                }

                initLine(this.helicopter);
            }
        }

        if (this.landing) {
            for (int s = 0; s < this.helicopter.steps; ++s) {
                stepLine(this.helicopter);
            }

            // After arrival, landingDelay counts down one per tick. When it goes below 0 the level
            // ends with gameState 1, and the 3-second timer starts only if it was not already
            // running.
            if (this.helicopter.done == 1) {
                --this.landingDelay;
                if (this.landingDelay < 0) {
                    this.landingDelay = 0;
                    this.levelStarted = false;
                    if (this.gameState == 0) {
                        this.stateStartTime = System.currentTimeMillis();
                    }

                    this.gameState = 1;
                }
            }
        } else {
            if (this.scroll >= this.mapRows * this.tileSize) {
                this.scroll = this.mapRows * this.tileSize - 1;
            }

            // The edge margin is the anchor x of the heading 1 body frame.
            int margin = helicopterFrames[10];
            if (this.heading == 0) {
                if (this.playerX > margin) {
                    this.playerX -= 5;
                }
            } else if (this.heading == 2 && this.playerX < screenWidth - margin) {
                this.playerX += 5;
            }
        }

        ++this.animFrame;
        if (this.animFrame == 3) {
            this.animFrame = 0;
        }
    }

    /**
     * One game tick, in a fixed order: healing from healthToRestore, the end-of-level and dialog
     * checks, player and enemy fire, then bullets, popups, drops and explosions. Enemy cooldowns
     * and animation come next, and moveEnemies last. Enemies therefore fire from their old
     * positions, and bullets move before collisions are checked.
     */
    public final void update() {
        if (this.healthToRestore > 0) {
            this.health += 2;
            if (this.health > 100) {
                this.health = 100;
            }

            this.healthToRestore -= 2;
        }

        // After a level ends only the background scrolls, and gameState becomes 2 three seconds
        // later.
        if (this.gameState != 0) {
            this.scrollBackground();
            if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
                this.gameState = 2;
            }
            return;
        }

        if (this.phase == 0) {
            return;
        }

        if (this.paused) {
            return;
        }

        this.movePlayer();
        this.enemiesFire();
        // With autoFire set, the main weapon fires every 300 ms. Otherwise this path fires only
        // during the type 7 boost while shotsLeft is above 0, every 100 ms, spending one shot each
        // time.
        if (autoFire) {
            if (System.currentTimeMillis() - this.lastAutoFire > 300L) {
                this.lastAutoFire = System.currentTimeMillis();
                this.fire(0);
            }
        } else if (this.boostActive && this.shotsLeft > 0 && System.currentTimeMillis() - this.lastFireTime > 100L) {
            this.lastFireTime = System.currentTimeMillis();
            --this.shotsLeft;
            this.fire(0);
        }

        if (this.boostActive && System.currentTimeMillis() - this.boostStart > 15000L) {
            this.boostActive = false;
            this.comboLevel = this.savedCombo;
        }

        this.updateBullets();
        this.updatePopups();
        this.updateDrops();
        this.updateExplosions();
        if (this.invulnerableTicks > 0 && System.currentTimeMillis() - this.invulnerableStart > 1000L) {
            --this.invulnerableTicks;
        }

        // Only active enemies count down their fire cooldown. Animated kinds step through all
        // frames of frameSets for their kind, wrapping to 0.
        for (int n = 0; n < this.enemies.length; ++n) {
            if ((this.enemies[n].flags & 1) == 1) {
                byte kind = this.enemies[n].kind;
                if (this.enemies[n].fireCooldown > 0) {
                    --this.enemies[n].fireCooldown;
                }

                if (this.animated[kind]) {
                    int frames = frameSets[kind].length;
                    ++this.enemies[n].frame;
                    if (this.enemies[n].frame >= frames) {
                        this.enemies[n].frame = 0;
                    }

                    this.enemies[n].flags |= 4;
                }
            }
        }

        this.moveEnemies();
    }

    /**
     * Copies the unlocked levels into the enabled column; level-menu row n reflects unlocked[n -
     * 1], so row 1 is level 1. The first and last rows are left alone.
     */
    public final void updateLevelMenu() {
        int last = levelMenuItems.length - 1;

        for (int n = 1; n < last; ++n) {
            levelMenuItems[n][6] = this.unlocked[n - 1];
        }
    }

    /**
     * Copies the current auto-fire and music flags into the two options rows so paintMenu shows the
     * loaded settings.
     */
    private static void syncOptionsMenu() {
        optionsMenuItems[0][5] = autoFire ? 1 : 0;
        optionsMenuItems[1][5] = musicOn ? 1 : 0;
    }

    /**
     * Draws the menu over the scrolling map. Panel width depends on menuScreen: 109 px for main,
     * 169 for levels and 126 for options. Up to six rows of the current screen are drawn 13 px
     * apart from y 97, skipping hidden rows and the menuScroll rows above. The row at menuRow gets
     * a yellow frame.
     */
    public final void paintMenu(Graphics g) {
        this.drawHud(g);
        g.setClip(0, 0, screenWidth, 208);
        g.setColor(0);
        int width = 109;
        if (this.menuScreen == 1) {
            width = 169;
        } else if (this.menuScreen == 2) {
            width = 126;
        }

        int left = (screenWidth - width) / 2;
        g.fillRect(left + 2, 84, width - 4, 103);
        this.drawFrame(g, left, 82, width, 108);
        g.setClip(0, 0, screenWidth, 208);
        int titleX = (screenWidth - this.titleImage.getWidth()) / 2;
        g.drawImage(this.titleImage, titleX, 0, 0);
        int itemIndex = 0;
        int row = 0;
        int count = menuItems.length;
        int y = 97;

        for (int n = 0; n < count; ++n) {
            if (menuItems[n][1] != 3) {
                if (this.menuScreen == menuItems[n][2] && itemIndex >= this.menuScroll) {
                    if (row == 6) {
                        return;
                    }

                    if (menuItems[n][1] == 0) {
                        int textX = (screenWidth - FontRenderer.measureWidth(this.strings[menuItems[n][0]], 0, -1, 0)) / 2;
                        // Locked rows (column 6 is 0) use fontImageAlt. Toggle rows print their
                        // label followed by strings[28 + value].
                        if (menuItems[n][6] == 0) {
                            FontRenderer.drawWrappedText(g, this.fontImageAlt, this.strings[menuItems[n][0]], textX, y, 0, -1, false, screenWidth, 0);
                        } else {
                            FontRenderer.drawWrappedText(g, this.fontImage, this.strings[menuItems[n][0]], textX, y, 0, -1, false, screenWidth, 0);
                        }
                    } else if (menuItems[n][1] == 2) {
                        int labelWidth = FontRenderer.measureWidth(this.strings[menuItems[n][0]], 0, -1, 0);
                        int value = menuItems[n][5];
                        int textX = (screenWidth - (labelWidth + FontRenderer.measureWidth(this.strings[28 + value], 0, -1, 0) + 2)) / 2;
                        FontRenderer.drawWrappedText(g, this.fontImage, this.strings[menuItems[n][0]], textX, y, 0, -1, false, screenWidth, 0);
                        FontRenderer.drawWrappedText(g, this.fontImage, this.strings[28 + value], textX + labelWidth + 2, y, 0, -1, false, screenWidth, 0);
                    }

                    if (row == this.menuRow) {
                        g.setClip(0, 0, screenWidth, 208);
                        g.setColor(231, 213, 9);
                        g.drawRect(left + 5, y - 2, width - 10, 13);
                        g.drawRect(left + 5, y - 2, 1, 13);
                    }

                    y += 13;
                    ++row;
                }

                ++itemIndex;
            }
        }
    }

    /**
     * Wraps the scroll back to 220 at the end of the map so the background keeps moving behind
     * non-play screens.
     */
    public final void scrollBackground() {
        ++this.scroll;
        if (this.scroll >= this.mapRows * this.tileSize) {
            this.scroll = 220;
        }
    }

    /**
     * Draws up to ten names at x 19 and their six-digit scores at x 106, 10 px apart.
     */
    private void drawHighScores(Graphics g) {
        this.drawScoreFrame(g);
        int y = 80;
        int count = this.highScoreNames.size();

        for (int n = 0; n < count; ++n) {
            byte[] name = (byte[]) this.highScoreNames.elementAt(n);
            FontRenderer.drawWrappedText(g, this.fontImage, name, 19, y, 0, -1, false, screenWidth, 0);
            FontRenderer.drawWrappedText(g, this.fontImage, this.scoreStrings[n], 106, y, 0, -1, false, screenWidth, 0);
            y += 10;
        }

        g.setClip(4, 192, 41, 16);
        g.drawImage(this.softkeyImage, -30, 192, 0);
    }

    /**
     * Same list as the high-score table, but the entry at editIndex shows the name being typed
     * with its cursor. The multi-tap letter hint is drawn on top.
     */
    private void drawNameList(Graphics g, int editIndex) {
        this.drawScoreFrame(g);
        int y = 80;
        int count = this.highScoreNames.size();
        int entry = 0;

        for (int n = 0; n < count; ++n) {
            if (entry == editIndex) {
                this.drawNameInput(g, 15, y);
                FontRenderer.drawWrappedText(g, this.fontImage, this.scoreStrings[entry], 100, y, 0, -1, false, screenWidth, 0);
            } else {
                byte[] name = (byte[]) this.highScoreNames.elementAt(entry);
                FontRenderer.drawWrappedText(g, this.fontImage, name, 15, y, 0, -1, false, screenWidth, 0);
                FontRenderer.drawWrappedText(g, this.fontImage, this.scoreStrings[entry], 100, y, 0, -1, false, screenWidth, 0);
            }

            ++entry;
            y += 10;
        }

        this.drawKeyHint(g);
    }

    private void drawScoreFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, 208);
        g.setColor(0);
        g.fillRect(15, 72, 146, 115);
        this.drawFrame(g, 13, 70, 150, 120);
        g.setClip(0, 0, screenWidth, 208);
        int titleX = (screenWidth - this.titleImage.getWidth()) / 2;
        g.drawImage(this.titleImage, titleX, 0, 0);
    }

    private void drawTextPanel(Graphics g) {
        this.drawHud(g);
        g.setClip(0, 0, screenWidth, 208);
        g.setColor(0);
        g.fillRect(7, 7, 162, 178);
        this.drawFrame(g, 5, 5, 166, 183);
    }

    /**
     * Draws the story box at the bottom of the screen with a portrait and up to linesPerPage lines
     * of pageLines from pageOffset. The portrait is comImage when the speaker byte equals
     * commanderSpeaker, otherwise a cut from barsImage.
     */
    private void drawDialog(Graphics g) {
        g.setClip(0, 0, screenWidth, 208);
        g.setColor(0);
        g.fillRect(7, 148, screenWidth - 10 - 4, 37);
        this.drawFrame(g, 5, 146, screenWidth - 10, 42);
        byte[] story = (byte[]) this.levelData.elementAt(this.textIndex);
        if (story[this.textLine * 2] == commanderSpeaker) {
            g.setClip(0, 0, screenWidth, 208);
            g.drawImage(this.comImage, 12, 152, 0);
        } else {
            g.setClip(12, 151, 28, 29);
            g.drawImage(this.barsImage, -33, 102, 0);
        }

        for (int n = 0; n < linesPerPage; ++n) {
            if (n + this.pageOffset >= this.pageLines.size()) {
                return;
            }

            byte[] line = (byte[]) this.pageLines.elementAt(this.pageOffset + n);
            FontRenderer.drawWrappedText(g, this.fontImage, line, 45, 146 + n * 10 + 5, 0, -1, false, screenWidth, 0);
        }
    }

    /**
     * Turns each stored score into six font glyphs. 1234 is padded to "001234", and the digit
     * codes 48 to 57 become glyphs 1 to 10, giving 1, 1, 2, 3, 4, 5.
     */
    public final void formatScores() {
        int count = this.highScoreNames.size();

        for (int n = 0; n < count; ++n) {
            String zeros = "000000";
            Integer value = (Integer) this.highScores.elementAt(n);
            String digits = "" + value.intValue();
            int padding = zeros.length() - digits.length();
            String padded = zeros.substring(0, padding) + digits;
            this.scoreStrings[n] = padded.getBytes();

            // map ASCII digits onto font glyph codes
            for (int c = 0; c < this.scoreStrings[n].length; ++c) {
                this.scoreStrings[n][c] = (byte) (this.scoreStrings[n][c] - 48 + 1);
            }
        }
    }

    /**
     * Draws a frame from barsImage: two top corners, top and bottom edges in 60 px pieces, bottom
     * corners and fixed ornaments at x 52 and 120. For width 150 the 134 px edge needs three
     * pieces, and the last one is trimmed to 14 px so it ends 8 px before the right edge.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, 8, 8);
        g.drawImage(this.barsImage, x, y - 100, 0);
        g.setClip(x + width - 8, y, 8, 8);
        g.drawImage(this.barsImage, x + width - 68 - 8, y - 100, 0);
        int segments = (width - 16) / 60;
        if (width - 16 > 60) {
            ++segments;
        }

        for (int n = 0; n < segments; ++n) {
            int segmentWidth = 60;
            if (x + 8 + n * 60 + 60 > x + width - 8) {
                segmentWidth = 60 - (x + 8 + n * 60 + 60 - (x + width)) - 8;
            }

            g.setClip(x + 8 + 60 * n, y, segmentWidth, 3);
            g.drawImage(this.barsImage, x + 60 * n, y - 100, 0);
            g.setClip(x + 8 + 60 * n, y + height - 3, segmentWidth, 3);
            g.drawImage(this.barsImage, x + 60 * n, y - 100 + height - 3, 0);
        }

        g.setClip(x, y + height - 8, 22, 10);
        g.drawImage(this.barsImage, x, y - 108 + height - 8, 0);
        g.setClip(x + width - 22, y + height - 8, 22, 11);
        g.drawImage(this.barsImage, x + width - 54 - 22, y - 108 + height - 8, 0);
        g.setClip(52, y + height - 4, 4, 7);
        g.drawImage(this.barsImage, 52, y - 118 + height - 4, 0);
        g.setClip(53, y + height, 2, 11);
        g.drawImage(this.barsImage, 35, y - 119 + height, 0);
        g.setClip(52, y + height + 11, 4, 10);
        g.drawImage(this.barsImage, 31, y - 120 + height + 11, 0);
        g.setClip(120, y + height - 4, 4, 7);
        g.drawImage(this.barsImage, 120, y - 118 + height - 4, 0);
        g.setClip(119, y + height, 4, 11);
        g.drawImage(this.barsImage, 103, y - 119 + height, 0);
        g.setClip(120, y + height + 11, 4, 10);
        g.drawImage(this.barsImage, 99, y - 120 + height + 11, 0);
    }

    /**
     * Does one slice of startup loading and returns the next step number. Step 0 must come first:
     * it reads config, whose fireDelays count depends on firePatterns, and builds the strings.
     * Step 6 needs enemyHealth and the images for loadLevel, and step 7 needs strings[7] for the
     * score table. Steps above 7 do nothing.
     */
    public final int loadStep(int step) {
        switch (step) {
            case 0:
                this.loadConfig();
                this.logoImage = FontRenderer.loadImage("/l.png");
                this.splashImage = FontRenderer.loadImage("/splash.png");
                this.encodeStrings(this.loadStrings(), this.loadKey());
                this.initState();
                this.clearLists();
                break;
            case 1:
                this.roadsImage2 = FontRenderer.loadImage("/roads.png");
                break;
            case 2:
                this.helicopterImage = FontRenderer.loadImage("/helicopter.png");
                this.rotorImage = FontRenderer.loadImage("/rotor.png");
                this.barsImage = FontRenderer.loadImage("/bars.png");
                this.softkeyImage = FontRenderer.loadImage("/softkey.png");
                break;
            case 3:
                this.titleImage = FontRenderer.loadImage("/title.png");
                this.numbersImage = FontRenderer.loadImage("/numbers.png");
                this.fontImage = FontRenderer.loadImage("/fullfont.png");
                this.fontImageAlt = FontRenderer.loadImage("/fullfont1.png");
                this.houseImage = FontRenderer.loadImage("/house.png");
                this.treeImage = FontRenderer.loadImage("/tree.png");
                break;
            case 4:
                this.enemyImage = FontRenderer.loadImage("/enemy.png");
                this.bull2Image = FontRenderer.loadImage("/bull2.png");
                this.bull3Image = FontRenderer.loadImage("/bull3.png");
                this.rocketImage = FontRenderer.loadImage("/rockets.png");
                this.rocket2Image = FontRenderer.loadImage("/rockets2.png");
                this.explosionImage = FontRenderer.loadImage("/explosion.png");
                break;
            case 5:
                this.bonusRedImage = FontRenderer.loadImage("/bonus_r.png");
                this.bonusBarImage = FontRenderer.loadImage("/bonus_bar.png");
                this.bonus1Image = FontRenderer.loadImage("/b1.png");
                this.bonus2Image = FontRenderer.loadImage("/b2.png");
                this.shadowImage = createImage(this.loadShorts("/shadow.bin"), 170, 116);
                this.roundShadowImage = FontRenderer.loadImage("/rshadow.png");
                this.smallNumbersImage = FontRenderer.loadImage("/num_r.png");
                this.armImage = FontRenderer.loadImage("/arm.png");
                break;
            case 6:
                this.loadLevel(this.level);
                this.comImage = FontRenderer.loadImage("/com.png");
                break;
            case 7:
                this.specialImage = FontRenderer.loadImage("/f.png");
                this.loadScores();
                this.updateLevelMenu();
                (new RecordStorage()).loadSettings();
                syncOptionsMenu();
                break;
            default:
                break;
        }

        ++step;
        return step;
    }

    /**
     * Draws value zero-padded to digits places with 8 px glyphs from numbersImage, so 42 with 8
     * digits prints 00000042. Each digit selects its column by shifting the image left by digit *
     * 8.
     */
    private void drawNumber(Graphics g, int x, int y, int value, int digits) {
        String text = Integer.toString(value);

        while (text.length() < digits) {
            text = "0" + text;
        }

        int length = text.length();

        for (int n = 0; n < length; ++n) {
            g.setClip(x + n * 8, y, 8, 8);
            int digit = text.charAt(n) - 48;
            g.drawImage(this.numbersImage, x + n * 8 - digit * 8, y, 0);
        }
    }

    /**
     * Same as drawNumber with 5 px glyphs from smallNumbersImage.
     */
    private void drawSmallNumber(Graphics g, int x, int y, int value, int digits) {
        String text = Integer.toString(value);

        while (text.length() < digits) {
            text = "0" + text;
        }

        int length = text.length();

        for (int n = 0; n < length; ++n) {
            g.setClip(x + n * 5, y, 5, 5);
            int digit = text.charAt(n) - 48;
            g.drawImage(this.smallNumbersImage, x + n * 5 - digit * 5, y, 0);
        }
    }

    /**
     * Like drawNumber but without padding; used for floating score popups.
     */
    private void drawScoreValue(Graphics g, int x, int y, int value) {
        String text = Integer.toString(value);
        int length = text.length();

        for (int n = 0; n < length; ++n) {
            int digit = text.charAt(n) - 48;
            g.setClip(x + n * 8, y, 8, 8);
            g.drawImage(this.numbersImage, x + n * 8 - digit * 8, y, 0);
        }
    }

    /**
     * Reads the strings resource into one String per line, dropping carriage returns. Text after
     * the last line feed is not added, and any exception ends reading with the lines collected so
     * far.
     */
    private Vector loadStrings() {
        InputStream in = this.getClass().getResourceAsStream("/strings");
        Vector lines = new Vector();

        try {
            StringBuffer buffer = new StringBuffer();
            int read;
            while ((read = in.read()) != -1) {
                if (read == '\r') {
                    continue;
                }

                if (read == '\n') {
                    lines.addElement(new String(buffer));
                    buffer = new StringBuffer();
                    continue;
                }

                buffer.append((char) read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("loadStringData error");
        } finally {
            close(in);
        }

        System.out.println("loadStringData ok");
        return lines;
    }

    // Converts text into font glyph codes: 127 is a space, 128 a line break.
    private static byte[] encodeText(String text, String alphabet) {
        // Characters not in the alphabet give code 0, which wrapLength treats as the end of the
        // text.
        int length = text.length();
        byte[] codes = new byte[length];

        for (int n = 0; n < length; ++n) {
            char ch = text.charAt(n);
            codes[n] = (byte) (ch == ' ' ? 127 : ch == '|' ? 128 : alphabet.indexOf(ch) + 1);
        }

        return codes;
    }

    /**
     * Returns the characters of the key resource up to the first line feed; encodeStrings uses
     * them as the glyph alphabet.
     */
    private String loadKey() {
        InputStream in = this.getClass().getResourceAsStream("/key");
        StringBuffer buffer = new StringBuffer();
        String empty = "";

        try {
            int read;
            while ((read = in.read()) != -1 && read != 10) {
                buffer.append((char) read);
            }

            return new String(buffer);
        } catch (Exception e) {
        } finally {
            close(in);
        }

        return empty;
    }

    private void encodeStrings(Vector lines, String alphabet) {
        int count = lines.size();
        this.strings = new byte[count][];

        for (int n = 0; n < count; ++n) {
            String line = (String) lines.elementAt(n);
            this.strings[n] = encodeText(line, alphabet);
        }
    }

    /**
     * Moves the selection down to the next row that is not hidden and scrolls once the selection
     * would pass the sixth visible row. The last row of the array stops it.
     */
    public final void menuDown() {
        int count = menuItems.length;

        for (int n = 0; n < count; ++n) {
            if (this.menuIndex >= count - 1) {
                return;
            }

            ++this.menuIndex;
            if (menuItems[this.menuIndex][1] != 3) {
                break;
            }
        }

        ++this.menuRow;
        if (this.menuRow >= 6) {
            --this.menuRow;
            ++this.menuScroll;
        }
    }

    /**
     * Moves the selection up one row. A hidden row above blocks the move, which is how the hidden
     * first level-menu row keeps the cursor below it.
     */
    public final void menuUp() {
        if (this.menuIndex > 0) {
            --this.menuIndex;
            if (menuItems[this.menuIndex][1] == 3) {
                ++this.menuIndex;
                return;
            }

            --this.menuRow;
            if (this.menuRow < 0) {
                this.menuRow = 0;
                --this.menuScroll;
            }
        }
    }

    /**
     * Acts on the selected row. An action row sets the next state, and a level row loads that level
     * first if it is enabled. A toggle row flips its value and, on the options screen, switches
     * auto fire or music and saves the settings. A row with a target screen swaps menuItems and
     * selects that screen's first visible row.
     */
    public final void menuSelect() {
        int count = menuItems.length;
        int target;
        if ((target = menuItems[this.menuIndex][3]) == -1) {
            if (menuItems[this.menuIndex][1] == 0) {
                if (menuItems[this.menuIndex][4] != 10) {
                    // Next state 23 is turned into state 10 without loading a level, so play
                    // resumes with the level already in memory.
                    if (menuItems[this.menuIndex][4] == 23) {
                        GameCanvas.getInstance().nextState = 10;
                        return;
                    }

                    GameCanvas.getInstance().nextState = menuItems[this.menuIndex][4];
                    return;
                }

                if (menuItems[this.menuIndex][6] == 1) {
                    this.stopMusic();
                    this.levelStarted = false;
                    this.level = menuItems[this.menuIndex][5];
                    this.pendingReset = this.level > 1;
                    this.loadLevel(this.level);
                    GameCanvas.getInstance().nextState = menuItems[this.menuIndex][4];
                }
            } else {
                menuItems[this.menuIndex][5] = menuItems[this.menuIndex][5] == 0 ? 1 : 0;
                if (menuItems[this.menuIndex][2] == 2) {
                    if (this.menuIndex == 0) {
                        autoFire = !autoFire;
                    } else if (this.menuIndex == 1) {
                        musicOn = !musicOn;
                        if (musicOn) {
                            this.startMusic();
                        } else {
                            this.stopMusic();
                        }
                    }

                    (new RecordStorage()).saveSettings();
                }
            }
        } else {
            // Target 0 is the main menu, 1 the level list and 2 options.
            if (target == 0) {
                menuItems = mainMenuItems;
            } else if (target == 2) {
                menuItems = optionsMenuItems;
            } else if (target == 1) {
                menuItems = levelMenuItems;
            }

            this.menuIndex = 0;
            this.menuRow = 0;
            this.menuScroll = 0;

            for (int n = 0; n < count; ++n) {
                if (menuItems[this.menuIndex][2] == target && menuItems[this.menuIndex][1] != 3) {
                    this.menuScreen = target;
                    return;
                }

                ++this.menuIndex;
            }
        }
    }

    /**
     * Returns the first scenery object with type byte 154, or -1. movePlayer lands on it.
     */
    private int findLandingPad() {
        for (int n = 0; n < this.tileObjects.length; ++n) {
            if ((255 & this.tileObjects[n][0]) == 154) {
                return n;
            }
        }

        return -1;
    }

    /**
     * Spends the A or B charge (both if both are held). It destroys every living non-boss enemy
     * overlapping the screen with score and explosion, but without drops.
     */
    public final void triggerBomb() {
        if (!this.hasBombA & !this.hasBombB) {
            return;
        }

        if (this.hasBombA) {
            this.hasBombA = false;
        }

        if (this.hasBombB) {
            this.hasBombB = false;
        }

        int top = this.mapRows * this.tileSize - this.scroll;
        this.visibleEnemies.removeAllElements();

        for (int n = 0; n < this.enemies.length; ++n) {
            int enemyY = this.enemies[n].y;
            byte kind = this.enemies[n].kind;
            byte frame = this.enemies[n].frame;
            int half = frameSets[kind][frame][5];
            if (!(enemyY + half < top | enemyY - half > top + 220 | this.enemies[n].hitPoints == 0) && !this.enemies[n].boss) {
                if (kind == 2 | kind == 0 | kind == 1 | kind == 11) {
                    --this.activeCount;
                }

                if (this.activeCount < 0) {
                    this.activeCount = 0;
                }

                this.addScore(n);
                this.enemies[n].hitPoints = 0;
                this.enemies[n].frame = 0;
                this.addExplosion(this.enemies[n].x, this.enemies[n].y, (byte) 1);
            }
        }
    }

    /**
     * The counter is 300 ticks and starts falling 1 s after pickup; drawPlayer blinks the overlay
     * during its last 60 ticks.
     */
    private void startInvulnerability() {
        this.invulnerableStart = System.currentTimeMillis();
        this.invulnerableTicks = 300;
        this.invulnerableBlink = true;
    }

    private void showArm() {
        this.armTime = System.currentTimeMillis();
        this.armShown = true;
    }

    // Shows the letters of the pending key with the current choice highlighted.
    private void drawKeyHint(Graphics g) {
        // Draws the letters of the pending key in a white box at the top right. A green bar sits
        // under the letter at cycleIndex, placed by measuring the text before it and the letter's
        // own width.
        if (this.cycleIndex >= 0) {
            int key = this.lastDigit - Canvas.KEY_NUM0;
            int width = FontRenderer.measureWidth(this.strings[8 + key], 0, -1, 0) + 6;
            int x = screenWidth - width - 4;
            g.setClip(0, 0, screenWidth, 208);
            g.setColor(0);
            g.fillRect(x, 1, width, 14);
            g.setColor(16777215);
            g.fillRect(x + 1, 2, width - 2, 12);
            g.setColor(65280);
            g.fillRect(x + 1 + (FontRenderer.measureWidth(this.strings[8 + key], 0, this.cycleIndex, 0) + 1), 2, FontRenderer.measureWidth(this.strings[8 + key], this.cycleIndex, this.cycleIndex + 1, 0) + 1, 12);
            FontRenderer.drawWrappedText(g, this.fontImage, this.strings[8 + key], x + 3, 3, 0, -1, false, screenWidth, 0);
        }
    }

    /**
     * Multi-tap entry for keys '1' to '9'. A repeated key steps cycleIndex through the letters in
     * strings[8 + key], wrapping around. A different key first commits the letter chosen on the
     * previous key, then starts the new one at index 0. Pressing 2, 2, 3 commits strings[10][1]
     * and leaves key 3 at its first letter. Returns cycleIndex.
     */
    public final int typeKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            int key = keyCode - Canvas.KEY_NUM0;
            if (key >= 0 && key <= 17) {
                if (this.lastDigit == -1) {
                    this.lastDigit = keyCode;
                }

                if (keyCode != -1 && keyCode != this.lastDigit) {
                    // another key: commit the letter chosen on the previous key
                    this.keyTime = System.currentTimeMillis();
                    if (this.cursor < 10) {
                        int previousKey = this.lastDigit - Canvas.KEY_NUM0;
                        this.appendChar(this.strings[8 + previousKey][this.cycleIndex]);
                    }

                    this.lastDigit = keyCode;
                    this.cycleIndex = 0;
                } else {
                    this.keyTime = System.currentTimeMillis();
                    ++this.cycleIndex;
                    this.cycleIndex = this.cycleIndex % this.strings[8 + key].length;
                }
            }
        }

        return this.cycleIndex;
    }

    /**
     * Writes at the cursor and advances it, except that the cursor never passes the last slot, so
     * later letters overwrite that slot.
     */
    private int appendChar(byte ch) {
        this.nameBuffer[this.cursor] = ch;
        if (this.cursor < this.nameBuffer.length - 1) {
            ++this.cursor;
        }

        return 0;
    }

    /**
     * Called on a timer. It toggles the cursor blink and commits the pending letter once 500 ms
     * pass without a press, then clears the multi-tap state.
     */
    public final void tickNameInput() {
        this.cursorVisible = !this.cursorVisible;
        if (this.keyTime != -1L && System.currentTimeMillis() - this.keyTime > 500L) {
            this.keyTime = -1L;
            if (this.cursor < this.maxNameLength) {
                int key = this.lastDigit - Canvas.KEY_NUM0;
                this.appendChar(this.strings[8 + key][this.cycleIndex]);
            }

            this.lastDigit = -1;
            this.cycleIndex = -1;
        }
    }

    /**
     * Starts an empty name of the given length, filled with glyph 127 (space).
     */
    public final void resetName(int length) {
        this.cursor = 0;
        this.nameBuffer = new byte[length];

        for (int n = 0; n < this.nameBuffer.length; ++n) {
            this.nameBuffer[n] = 127;
        }
    }

    /**
     * When the cursor is past the last slot the box sits after the last glyph; otherwise it sits
     * after the text typed so far.
     */
    private void drawNameInput(Graphics g, int x, int y) {
        if (this.cursorVisible) {
            g.setClip(0, 0, screenWidth, 208);
            int textWidth;
            if (this.cursor == this.nameBuffer.length) {
                textWidth = FontRenderer.measureWidth(this.nameBuffer, 0, this.cursor - 1, 0);
            } else {
                textWidth = FontRenderer.measureWidth(this.nameBuffer, 0, this.cursor, 0);
            }

            g.setClip(0, 0, screenWidth, 208);
            g.setColor(189, 167, 141);
            g.fillRect(x + textWidth + 1, y, 9, 11);
        }

        FontRenderer.drawWrappedText(g, this.fontImage, this.nameBuffer, x, y, 0, -1, false, screenWidth, 0);
    }

    /**
     * Blanks the slot under the cursor and the one before it, then steps back: with the cursor at
     * 3, slots 3 and 2 become spaces and the cursor moves to 2.
     */
    public final void deleteChar() {
        this.nameBuffer[this.cursor] = 127;
        if (this.cursor > 0) {
            --this.cursor;
        }

        this.nameBuffer[this.cursor] = 127;
    }

    public final void saveScores() {
        RecordStorage storage = new RecordStorage();
        storage.saveState(this.highScoreNames, this.highScores, 10, this.unlocked);
    }

    /**
     * Inserts the current name and score at insertIndex and trims both lists to the ten best
     * entries.
     */
    public final void insertScore() {
        this.highScoreNames.insertElementAt(this.nameBuffer, this.insertIndex);
        this.highScores.insertElementAt(new Integer(this.score), this.insertIndex);

        int size;
        while ((size = this.highScores.size()) > 10) {
            this.highScores.removeElementAt(size - 1);
            this.highScoreNames.removeElementAt(size - 1);
        }
    }

    /**
     * Reloads the table and returns the first position whose score the current score beats, or -1.
     * A tie does not rank, and neither does a low score when the table has fewer than ten entries.
     */
    public final int findScoreRank() {
        this.insertIndex = -1;
        this.loadScores();

        for (int n = 0; n < this.highScores.size(); ++n) {
            Integer value = (Integer) this.highScores.elementAt(n);
            if (this.score > value.intValue()) {
                this.insertIndex = n;
                break;
            }
        }

        return this.insertIndex;
    }

    /**
     * Loads names, scores and unlocked levels from storage, passing strings[7] along, then
     * rebuilds the glyph score strings.
     */
    public final void loadScores() {
        RecordStorage storage = new RecordStorage();
        storage.loadState(this.highScoreNames, this.highScores, 10, this.strings[7], this.unlocked);
        this.formatScores();
    }

    public final void prepareText(int index) {
        this.wrapOffset = 0;
        if (this.wrappedLines == null) {
            this.wrappedLines = new Vector();
        }

        this.wrappedLines.removeAllElements();
        this.wrappedLines = FontRenderer.splitLines(156, this.strings[index], 1);
    }

    /**
     * Reads a big-endian short count and that many shorts. On error it returns what was filled so
     * far, or null when the count could not be read.
     */
    private short[] loadShorts(String path) {
        short[] values = null;
        InputStream in = this.getClass().getResourceAsStream(path);
        DataInputStream data = new DataInputStream(in);

        try {
            short count;
            values = new short[count = data.readShort()];

            for (int n = 0; n < count; ++n) {
                values[n] = data.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(in);
        }

        return values;
    }

    // Expands a 1-bit mask (16 pixels per short) into a translucent ARGB image.
    private static Image createImage(short[] bits, int width, int height) {
        // Each short gives 16 pixels, most significant bit first, filled row by row from the first
        // pixel. bits.length * 16 must therefore not exceed width * height. A null array gives a
        // null image.
        Image image = null;
        if (bits != null) {
            int[] pixels = new int[height * width];
            int word = 0;
            int pixel = 0;
            int length = bits.length;

            for (int n = 0; n < length; ++n) {
                char value = (char) (16777215 & bits[word]);
                char mask = '\u8000';
                System.out.print("   ");

                for (int b = 0; b < 16; ++b) {
                    if ((value & mask) >= 1) {
                        pixels[pixel] = 1392508928;
                    } else {
                        pixels[pixel] = 16777215;
                    }

                    mask >>>= 1;
                    ++pixel;
                }

                ++word;
            }

            image = Image.createRGBImage(pixels, width, height, true);
        }

        return image;
    }

    /**
     * Reads the config resource in a fixed layout: 16 skipped lines, then enemy scores and health,
     * one fire-delay line per firePatterns kind, and bullet damage, each after one skipped line.
     * Story records follow until an empty line. Any parse error stops loading where it happened.
     */
    private void loadConfig() {
        InputStream in = this.getClass().getResourceAsStream("/config");

        try {
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            readLine(in);
            Vector scores = splitCsv(readLine(in));
            this.enemyScores = new int[scores.size()];

            for (int n = 0; n < scores.size(); ++n) {
                this.enemyScores[n] = Integer.parseInt((String) scores.elementAt(n));
            }

            readLine(in);
            Vector healths = splitCsv(readLine(in));
            this.enemyHealth = new int[healths.size()];

            for (int n = 0; n < healths.size(); ++n) {
                this.enemyHealth[n] = Integer.parseInt((String) healths.elementAt(n));
            }

            readLine(in);
            this.fireDelays = new int[this.firePatterns.length][];

            for (int n = 0; n < this.firePatterns.length; ++n) {
                Vector delays = splitCsv(readLine(in));
                this.fireDelays[n] = new int[delays.size()];

                for (int d = 0; d < delays.size(); ++d) {
                    this.fireDelays[n][d] = Integer.parseInt((String) delays.elementAt(d));
                }
            }

            readLine(in);
            Vector damage = splitCsv(readLine(in));
            this.bulletDamage = new int[damage.size()];

            for (int n = 0; n < damage.size(); ++n) {
                this.bulletDamage[n] = Integer.parseInt((String) damage.elementAt(n));
            }

            this.levelData = new Vector();
            String line;
            do {
                Vector values;
                // A line with no comma-terminated value also ends the story list, so each record
                // line needs a trailing comma.
                if ((line = readLine(in)).length() == 0 || (values = splitCsv(line)).size() == 0) {
                    return;
                }

                byte[] story = new byte[values.size()];

                for (int n = 0; n < values.size(); ++n) {
                    story[n] = (byte) Integer.parseInt((String) values.elementAt(n));
                }

                this.levelData.addElement(story);
            } while (line.length() > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
    }

    // Closes a resource stream, which is null when the resource is missing.
    private static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Splits on commas and keeps only values followed by a comma: "1,2,3" yields 1 and 2, while
     * "1,2,3," yields all three.
     */
    private static Vector splitCsv(String text) {
        Vector values = new Vector();
        text.length();
        int start = 0;

        int comma;
        while ((comma = text.indexOf(",", start)) >= 0) {
            String value = text.substring(start, comma).trim();
            start = comma + 1;
            System.out.println(value + " ");
            values.addElement(value);
            if (comma < 0) {
                break;
            }
        }

        System.out.println("-------------");
        return values;
    }

    /**
     * Returns the next line without CR or LF. At the end of the stream it returns an empty string,
     * dropping any final line that has no line feed.
     */
    private static String readLine(InputStream in) {
        String empty = "";

        try {
            StringBuffer buffer = new StringBuffer();

            int read;
            while ((read = in.read()) != -1) {
                if (read == 13) {
                    continue;
                }

                if (read == 10) {
                    return new String(buffer);
                }

                buffer.append((char) read);
            }

            return empty;
        } catch (Exception e) {
        }

        return empty;
    }

    /**
     * Starts at the first pair of a level's story record and enters the dialog phase;
     * advanceStoryLine may leave it at once.
     */
    private void startStory(int index) {
        this.textIndex = index;
        this.textLine = -1;
        this.phase = 0;
        this.advanceStoryLine();
    }

    /**
     * Moves to the next speaker and text pair. It wraps strings[32 + id - 1] to 112 px for
     * drawDialog, so text id 1 is strings[32]. When the pairs run out, or the record starts with a
     * negative byte, phase becomes 1 and play begins.
     */
    private int advanceStoryLine() {
        this.pageLines.removeAllElements();
        ++this.textLine;
        byte[] story = (byte[]) this.levelData.elementAt(this.textIndex);
        if (this.textLine >= story.length / 2) {
            this.phase = 1;
        } else {
            byte textId = story[this.textLine * 2 + 1];
            if (story[0] < 0) {
                this.phase = 1;
            } else {
                this.buildPage(this.strings[32 + textId - 1], 112);
                this.pageOffset = 0;
            }
        }

        return this.phase;
    }

    /**
     * Shows the next three lines, and moves to the next story entry once the current text is used
     * up.
     */
    public final void nextPage() {
        this.pageOffset += linesPerPage;
        if (this.pageOffset >= this.pageLines.size()) {
            this.advanceStoryLine();
        }
    }

    /**
     * Cuts text into lines with wrapLength and stores a copy of each. A negative length marks the
     * final line and 0 means nothing is left.
     */
    private void buildPage(byte[] text, int maxWidth) {
        byte[] line = new byte[10000];
        int offset = 0;

        int length;
        do {
            if ((length = wrapLength(text, line, offset, -1, maxWidth)) == 0) {
                return;
            }

            byte[] copy = new byte[Math.abs(length)];
            System.arraycopy(line, 0, copy, 0, Math.abs(length));
            this.pageLines.addElement(copy);
            offset += Math.abs(length);
        } while (length >= 0);
    }

    // Number of glyphs from start that fit into maxWidth; negative when the text ends there.
    private static int wrapLength(byte[] text, byte[] out, int start, int stop, int maxWidth) {
        // Leading spaces are counted but not copied. Spaces add 4 px and other glyphs their
        // charWidths entry. The walk stops once the width reaches maxWidth, at stop, at glyph 128
        // or at glyph 0. If it stops inside a word, the line ends at the last space. If all glyphs
        // were 5 px wide, maxWidth 12 and "ab cd" would give 3, the two letters and the space.
        int count = 0;
        int width = 0;
        int lastSpace = 0;
        boolean inWord = true;
        int wordWidth = 0;
        if (start >= text.length) {
            return 0;
        }

        int pos;
        for (pos = start; pos < text.length && !(text[pos] == 0 | text[pos] == 128) && text[pos] == 127; ++pos) {
            ++count;
        }

        int outPos = 0;
        if (pos < text.length) {
            int index = pos;

            while (true) {
                if (out != null) {
                    out[outPos] = 0;
                }

                if (index >= text.length) {
                    inWord = false;
                    count *= -1;
                    break;
                }

                if (width >= maxWidth || stop != -1 && index == stop) {
                    break;
                }

                int ch = 255 & text[index];
                if (out != null) {
                    out[outPos] = (byte) ch;
                }

                ++count;
                ++outPos;
                if (ch == 0) {
                    inWord = false;
                    count *= -1;
                    wordWidth = 0;
                    break;
                }

                if (ch == 128) {
                    inWord = false;
                    wordWidth = 0;
                    break;
                }

                if (ch == 127) {
                    width += 4;
                    lastSpace = count;
                    inWord = false;
                    wordWidth = 0;
                } else {
                    width += charWidths[ch];
                    wordWidth += charWidths[ch];
                    inWord = true;
                }

                ++index;
            }
        }

        // A word that fills the whole line on its own is cut one glyph short instead of falling
        // back to lastSpace.
        if (inWord) {
            if (wordWidth >= maxWidth) {
                --count;
            } else {
                count = lastSpace;
            }
        }

        // Writes a -128 end mark after the copied glyphs.
        if (Math.abs(count) > 0 & out != null) {
            out[Math.abs(count)] = -128;
        }

        return count;
    }

    /**
     * Steps down through main weapons, then wraps back to the highest owned one. Leaving the
     * highest saves comboLevel and uses 2 for the lower weapons, and the wrap restores the saved
     * level. With weapon 2 highest: 2, 1, 0, then back to 2.
     */
    public final void switchWeapon() {
        if (this.weapon == this.highestWeapon()) {
            this.savedCombo = this.comboLevel;
            this.comboLevel = 2;
        }

        --this.weapon;
        if (this.weapon < 0) {
            this.updateWeaponState();
            this.comboLevel = this.savedCombo;
        }
    }

    /**
     * Highest weapon slot marked owned (-1), or 0 when only the first weapon is owned.
     */
    private int highestWeapon() {
        int slot = 0;
        if (this.powerups[4] == -1) {
            slot = 4;
        } else if (this.powerups[3] == -1) {
            slot = 3;
        } else if (this.powerups[2] == -1) {
            slot = 2;
        } else if (this.powerups[1] == -1) {
            slot = 1;
        }

        return slot;
    }

    /**
     * scrollBackground moves scroll and wraps it to 220, so the value kept here is what
     * restoreScroll puts back.
     */
    public final void saveScroll() {
        this.savedScroll = this.scroll;
    }

    public final void restoreScroll() {
        this.scroll = this.savedScroll;
    }

    /**
     * Creates the MIDI player on the first call and starts /1.mid. Later calls only unmute it, and
     * stopMusic mutes without releasing it.
     */
    public final void startMusic() {
        if (this.music == null) {
            this.music = new SoundPlayer();
            this.music.play("/1.mid", "audio/midi");
        }

        this.music.setMuted(false);
    }

    private void stopMusic() {
        if (this.music != null) {
            this.music.setMuted(true);
        }
    }

    /**
     * An explosion or spark at a world position. frame is the animation frame and countdown the
     * ticks left before updateExplosions advances it.
     */
    private static final class Marker {
        public int x = 0;
        public int y = 0;
        public int frame = 0;
        public byte type = 0;
        public byte countdown;
    }
}
