/*
 * Runs a vertically scrolling shooter on a 240x320 canvas, along with its menus, the dialog at the
 * start of each level and high-score name entry. Resources arrive through loadStep, which must run
 * steps 0 to 7 in order: loadLevel needs the health table that loadConfig fills, and the menus
 * need the encoded strings. On each tick update advances scrolling, enemy movement and attacks,
 * shots, pickups and effects, and paintScreen then draws tiles, ground objects, enemies, shots,
 * player, effects and HUD. World y grows down the map and scrollX counts how far the view has
 * climbed from the bottom, so every method converts with offsetY = mapHeight * tileSize - scrollX,
 * the world y of the screen's top row. The shared shot, pickup and particle lists are pruned by
 * first collecting indices and then removing them from the back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements FontMetrics, FontData {

    /**
     * Timestamp of the player's last life loss, or 0. While it is nonzero, drawPlayer hides the
     * player and fireWeapon and updateEnemyAttacks return at once. drawPlayer clears it after 2000
     * ms.
     */
    public long freezeStart = 0L;
    /**
     * Healing budget. Each update adds 2 health, capped at 100, and subtracts 2 here, so the value
     * 20 set by a pickup heals up to 20 points over 10 ticks.
     */
    public int healTimer = 0;
    /**
     * Start of the 3000 ms blink of the newest life icon, or 0 when no blink is running. drawHud
     * clears it once the time is up.
     */
    public long lifeBlinkStart = 0L;
    /**
     * Time of the last on/off flip of the blinking life icon. drawHud flips lifeBlinkOn whenever
     * more than 50 ms have passed since this time.
     */
    public long lifeBlinkToggle = 0L;
    public boolean lifeBlinkOn = true;
    /**
     * 0 while the level plays. 1 once the level is finished: paintScreen then shows only the
     * background and strings[31], and update just scrolls. update moves it to 2 once 3000 ms have
     * passed since stateStartTime.
     */
    public int gameState = 0;
    public long stateStartTime = 0L;
    /**
     * Floating score numbers (MovingSprite with value = points) created by addKillScore.
     * updateEffects moves them and removes them when they arrive, and drawEffects paints them.
     */
    public Vector effects = new Vector();
    public boolean levelActive = false;
    public int savedScrollX = 0;
    /**
     * Set by selectMenuItem when a level above 1 is picked. The next startLevel then grants that
     * level's starting upgrades and resets lives and score, and clears this flag.
     */
    private boolean pendingReset;
    /**
     * Speaker id that selects the portrait image in drawDialog. Any other speaker byte shows the
     * portrait cut from the bars image.
     */
    public static int commanderSpeaker = 0;
    /**
     * Index into levelData of the dialog script for the current level; startDialog sets it to
     * level - 1.
     */
    private int dialogIndex = 0;
    /**
     * Current (speaker, text) pair within the script. It starts at -1 so that the first
     * nextDialogItem call moves it to 0.
     */
    private int dialogItem = 0;
    /**
     * First wrapped line shown on the current dialog page. It advances by linesPerPage on each
     * page.
     */
    private int scrollOffset = 0;
    private Vector lines = new Vector();
    /**
     * 0 while a dialog is on screen, which halts update and makes paintScreen draw the dialog box.
     * 1 once the script is exhausted or empty.
     */
    public int dialogState;
    private static int screenWidth = 240;
    private static int linesPerPage = 3;
    /**
     * Write position in inputText. appendChar never moves it past the last slot.
     */
    public int inputPos = 0;
    /**
     * Position within the current key's character set during multi-tap entry, or -1 when no
     * character is pending.
     */
    public int charIndex = -1;
    /**
     * Key code of the key whose character is pending, or -1. A press on a different key commits
     * the pending character first.
     */
    public int lastKey = -1;
    public boolean cursorVisible;
    /**
     * Time of the last multi-tap press, or -1. updateInput commits the pending character once 500
     * ms pass without another press.
     */
    private long keyTime = -1L;
    private int maxInput = 100;
    public boolean inputActive = false;
    public int currentKey = -1;
    /**
     * Encoded name being typed. startInput fills it with 127, the code encodeText uses for a
     * space.
     */
    public byte[] inputText;
    /**
     * Position in the high-score table that the current score reaches, as found by findRank.
     * insertHighScore puts the typed name there.
     */
    public int rank = 0;
    /**
     * Wrapped lines of a long text page. loadText fills it and screens 15 and 2 draw it, starting
     * at textScroll.
     */
    public Vector menuItems;
    public int textScroll = 0;
    public boolean paused = false;
    /**
     * Fire every 300 ms without input. hitEnemy cuts each player shot's damage by 40% while this
     * is on.
     */
    public static boolean autoFire = true;
    public static boolean musicEnabled = true;
    public AudioPlayer music;
    /**
     * While set, kills count down bossDelay, and the kill that reaches 0 drops a type 0 (spread)
     * pickup. startLevel sets it for every level after the first.
     */
    private boolean waveSpawnPending;
    /**
     * Number of kills, 1 to 3, until the guaranteed spread pickup drops.
     */
    private int bossDelay;
    /**
     * Kill countdown to a guaranteed extra-life pickup. startLevel sets it to 5..7 on levels
     * divisible by 3.
     */
    private int waveDelay = 0;
    /**
     * Bomb and nuke stocks are single flags. useBomb spends both at once, and drawHud shows an
     * icon for each one held.
     */
    private boolean hasBomb = false;
    private boolean hasNuke = false;
    /**
     * Rapid-fire pickup state. While it is set, spreadLevel is forced to 2, and update restores
     * savedCombo after 15000 ms.
     */
    private boolean rapidFire = false;
    /**
     * Shots left in a manual rapid-fire burst; update spends one every 100 ms while autoFire is
     * off.
     */
    public int burstShots = 0;
    private long lastShootTime = 0L;
    private long warningTime = 0L;
    private long lastFireTime = 0L;
    /**
     * Number of enemies of types 0, 1, 2 and 11 that currently have flag bit 1 set. drawEnemies
     * refuses to activate more than maxActiveEnemies of them, and scrollMap starts the landing
     * only when this count is 0.
     */
    private int activeEnemyCount;
    private static int maxActiveEnemies = 4;
    /**
     * Kills since the last pickup drop. Once it exceeds 5, the next kill drops a random pickup and
     * resets it.
     */
    private int combo;
    /**
     * Pixels scrolled upward from the map's bottom: 320 at the start and at most mapHeight *
     * tileSize - 1. Screen y = world y - (mapHeight * tileSize - scrollX).
     */
    public int scrollX;
    /**
     * Holds the scroll still while a boss is engaged. hitEnemy clears it when a boss dies, and
     * scrollMap reads it each tick.
     */
    private boolean scrollStopped = false;
    /**
     * Set while a boss is on screen. It stops scrollMap from clamping at the map's top end and
     * from starting the landing.
     */
    private boolean bossInView = false;
    /**
     * All UI and dialog text, one entry per line of the strings resource, encoded by encodeText
     * into font codes.
     */
    private byte[][] strings;
    /**
     * Index, among the current menu's non-separator rows, of the first row drawn. It moves when
     * the cursor scrolls past the six visible rows.
     */
    public int pageStart = 0;
    /**
     * Row index into menuTable of the selected item. It never rests on a separator row (kind 3).
     */
    public int menuCursor = 0;
    /**
     * Visible row (0..5) of the cursor within the current page, used by paintMenu to place the
     * highlight.
     */
    public int cursorRow = 0;
    /**
     * Submenu id whose rows are drawn: 0 main, 1 levels, 2 options. Rows whose column 2 matches it
     * are shown.
     */
    public int menuState = 0;
    public Vector particles;
    public Vector bullets;
    public Vector sparks;
    public Vector debris;
    public Vector projectiles;
    public Vector toRemove;
    public Vector tempList;
    public Vector expired;
    public Vector flashes;
    /**
     * Marks that the level is ending, not that the player lost. It is set when the last boss dies
     * or when the map's end is reached, and it switches drawPlayer and scrollMap to the landing
     * sequence.
     */
    public boolean gameOver;
    public byte levelFlag;
    /**
     * Player hit points, 0..100. Each enemy bullet takes 1 unless the player is shielded, and
     * reaching 0 costs a life and refills this to 100.
     */
    public int health;
    /**
     * Remaining lives, capped at 3 by the extra-life pickup. When it drops to 0 the controller's
     * screen becomes 19.
     */
    public int lives;
    /**
     * Used only for the landing flight: scrollMap gives it world coordinates and a target, then
     * steps it there with stepLine.
     */
    public MovingSprite player;
    /**
     * Landing descent counter. startLevel sets it to 30, and once the player reaches the pad it
     * counts down to 0, lowering the sprite onto its shadow.
     */
    public int scrollOffsetTick;
    /**
     * Post-hit shield lasting 4000 ms from flashStart. While it is on, bullets cost no health and
     * drawPlayer draws the arm overlay.
     */
    public boolean flashActive;
    public long flashStart;
    public long powerStart;
    /**
     * Shield pickup counter, set to 300. After the first 1000 ms, update takes 1 off per tick, and
     * bullets cost no health while it is above 0.
     */
    public int powerTimer;
    public boolean powerBlink;
    /**
     * Player position in screen coordinates. Adding offsetY gives the world y that collisions and
     * aiming use.
     */
    public int playerX;
    public int playerY;
    /**
     * Player facing used to index the sprite and shot tables: 0 moves left and 2 moves right by 5
     * px per tick in scrollMap, and 1 stays put.
     */
    public int direction;
    /**
     * Rotor animation frame, cycling 0, 1, 2 once per scrollMap tick.
     */
    public int rotorFrame;
    private Vector highScoreNames;
    private byte[][] scoreStrings;
    private Vector scores;
    /**
     * Points per enemy type, read from config by loadConfig.
     */
    public int[] enemyScores;
    /**
     * Base health per enemy type from config. Enemies get 50 more per level above 1, so a type
     * with 100 has 200 on level 3.
     */
    public int[] enemyMaxHealth;
    /**
     * Per-type tables indexed by enemy type 0..14: the starting frame, whether update cycles
     * frames every tick, how many attack steps run before the step wraps, and draw order (1 draws
     * on top).
     */
    public byte[] enemyStartFrame;
    public boolean[] animated;
    public byte[] animLengths;
    public byte[] drawLater;
    /**
     * Shots per enemy type, indexed [type][frame][attackStep]. Each step is a flat list of (shot
     * type, x offset, y offset) triples from the enemy's position, and an empty step fires
     * nothing.
     */
    public byte[][][][] attackPatterns;
    /**
     * Cooldown in ticks after each attack step, per enemy type; loadConfig reads one config line
     * per type.
     */
    public int[][] attackDelays;
    /**
     * Three ints per shot type; hitEnemy subtracts only the middle one, at type * 3 + 1.
     */
    public int[] damageTable;
    /**
     * Weapon slots. Entries 0..4 are main weapons, owned when nonzero (-1 when unlocked). Entries
     * 5..7 are special weapons whose value is the remaining ammo.
     */
    public byte[] weaponLevels;
    /**
     * Scratch space for updateEnemyAttacks: the number of consecutive shots of the same type in
     * each group of one attack step.
     */
    public byte[] slotCounts;
    /**
     * Main weapon slot 0..4 that fires in mode 0. It is also the shot type passed to
     * addPlayerShot.
     */
    public byte selectedWeapon;
    /**
     * Row 0..2 of FontData.shotPatterns, which sets how many shots one main-weapon volley fires.
     */
    public byte spreadLevel;
    /**
     * The spread level to restore after rapid fire ends or after cycling back to the top weapon.
     */
    public byte savedCombo;
    /**
     * Offset from slot 5 of the special weapon in use, or -1 when none has ammo.
     */
    public byte specialWeapon;
    /**
     * Side 0 or 1 for the next special shot; fireWeapon alternates it.
     */
    public byte specialSide;
    public Vector powerUps;
    public Vector pickedUp;
    /**
     * Dialog scripts parsed from the end of the config resource, one byte array per level. Each
     * holds (speaker, text id) pairs, and a negative first byte means no dialog.
     */
    public Vector levelData;
    public int score;
    public int level;
    /**
     * Boss image number per level (1-based), 0 when the level loads none.
     */
    public byte[] bossIndex;
    /**
     * Tile sheet number per level, used to build the /tilesN.png name.
     */
    public byte[] tileIndex;
    /**
     * 1 for each level that may be chosen from the level menu. refreshEnemyCosts copies it into
     * the menu and the score store saves it.
     */
    public byte[] unlocked;
    /**
     * Two tile layers of mapCellCount bytes each, row-major from the map's top. A byte of 0 means
     * no tile, otherwise it is the 1-based tile index.
     */
    public byte[] mapTiles;
    /**
     * One 5-byte record per ground object: type, tile column, tile row (unsigned), then x and y
     * pixel offsets.
     */
    public byte[][] groundObjects;
    public Enemy[] enemies;
    /**
     * Scratch list of enemy indices, rebuilt by each drawEnemies call in back-to-front drawing
     * order.
     */
    public Vector visibleEnemies;
    public int mapCellCount;
    public int tileSize;
    public int mapWidth;
    public int mapHeight;
    private Random random;
    public Image logoImage;
    public Image titleImage;
    public Image numberImage;
    public Image smallNumberImage;
    public Image fontImage;
    public Image fontImage2;
    public Image tilesImage;
    public Image roadImage;
    private Image helicopterImage;
    private Image rotorImage;
    private Image armImage;
    private Image shadowImage;
    private Image rShadowImage;
    private Image houseImage;
    private Image treeImage;
    private Image enemyImage;
    private Image boxImage;
    private Image bossImage;
    private Image sbImage;
    private Image bull2Image;
    private Image bull3Image;
    private Image rocketImage;
    private Image rocket2Image;
    private Image b1Image;
    private Image b2Image;
    private Image explosionImage;
    private Image barsImage;
    private Image bonusRImage;
    private Image bonusBarImage;
    private Image softkeyImage;
    public Image splashImage;
    public Image comImage;
    /**
     * The menu being navigated. Each row holds string index, kind (0 action, 2 toggle, 3
     * separator), the submenu it belongs to, the submenu it opens or -1, the target screen, a
     * value (toggle state or level number) and an enabled flag.
     */
    public static int[][] menuTable;
    /**
     * Main menu rows; the rows whose column 3 is not -1 open the level (1) or options (2) submenu.
     */
    public static int[][] mainMenu = {{0, 0, 0, 1, 22, 0, 1}, {20, 0, 0, 2, 2, 0, 1}, {6, 0, 0, -1, 4, 0, 1},
            {1, 0, 0, -1, 15, 0, 1}, {18, 0, 0, -1, 2, 0, 1}, {2, 0, 0, -1, 3, 0, 1}};
    /**
     * Options rows. selectMenuItem treats cursor row 0 as the autoFire toggle and row 1 as the
     * music toggle, and syncOptions mirrors both flags into column 5.
     */
    public static int[][] optionsMenu = {{21, 2, 2, -1, -1, 0, 1}, {22, 2, 2, -1, -1, 0, 1}, {27, 0, 2, 0, 1, 0, 1}};
    /**
     * Level menu. The first row is a header (kind 3) until startLevel makes it an action whose
     * target screen 23 leads back to screen 10, and rows 1..18 start levels 1..18 when their
     * enabled column is 1.
     */
    public static int[][] levelMenu = {{30, 3, 1, -1, 23, 1, 1}, {63, 0, 1, -1, 10, 1, 1}, {64, 0, 1, -1, 10, 2, 0},
            {65, 0, 1, -1, 10, 3, 0}, {66, 0, 1, -1, 10, 4, 0}, {67, 0, 1, -1, 10, 5, 0}, {68, 0, 1, -1, 10, 6, 0},
            {69, 0, 1, -1, 10, 7, 0}, {70, 0, 1, -1, 10, 8, 0}, {71, 0, 1, -1, 10, 9, 0}, {72, 0, 1, -1, 10, 10, 0},
            {73, 0, 1, -1, 10, 11, 0}, {74, 0, 1, -1, 10, 12, 0}, {75, 0, 1, -1, 10, 13, 0}, {76, 0, 1, -1, 10, 14, 0},
            {77, 0, 1, -1, 10, 15, 0}, {78, 0, 1, -1, 10, 16, 0}, {79, 0, 1, -1, 10, 17, 0}, {80, 0, 1, -1, 10, 18, 0},
            {27, 0, 1, 0, 1, 0, 1}};

    /**
     * A particle drawn on the screen.
     */
    private static final class Effect {

        /**
         * World coordinates; drawParticles subtracts offsetY from y.
         */
        public int x, y;
        /**
         * Frame number for particles (times 6 indexes FontData.ft), or the duration passed to
         * addSpark.
         */
        public int count = 0;
        public byte kind;
        /**
         * Ticks left before a particle's next frame; addParticle starts it at 2.
         */
        public byte timer;

        Effect() {
            y = 0;
            x = 0;
            kind = 0;
        }
    }

    /**
     * Fills the per-type and per-level tables. Images, strings and most lists are created later by
     * loadStep.
     */
    public GameScreen() {
        tempList = new Vector();
        expired = new Vector();
        flashes = new Vector();
        gameOver = false;
        lives = 3;
        player = new MovingSprite();
        flashActive = false;
        flashStart = 0L;
        powerStart = 0L;
        powerTimer = 0;
        powerBlink = false;
        rotorFrame = 0;
        highScoreNames = new Vector();
        scoreStrings = new byte[10][];
        scores = new Vector();
        // Index i of each of these arrays is enemy type i, which loadLevel derives from the map's
        // enemy records.
        enemyStartFrame = new byte[]{0, 0, 0, 2, 2, 1, 3, 1, 3, 4, 0, 0, 0, 0, 0};
        animated = new boolean[]{true, true, true, false, false, false, false, false, false, false, false, false, false,
                true, false};
        animLengths = new byte[]{5, 5, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 4, 2};
        drawLater = new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1};
        attackPatterns = new byte[][][][]{{{{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}},
                {{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}},
                {{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}}},
                {{{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}},
                {{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}},
                {{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}}},
                {{{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}},
                {{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}},
                {{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}}},
                {{{5, 3, -14}}, {{5, 1, -12}}, {{5, 3, -12}}, {{5, 3, -6}}, {{5, 3, -6}}, {{5, -1, -12}},
                {{5, -1, -12}}, {{5, -1, -14}}},
                {{{0, 1, -27}}, {{0, 13, -23}}, {{0, 20, 0}}, {{0, 13, 1}}, {{0, 0, 6}}, {{0, -9, 3}}, {{0, -17, -8}},
                {{0, -13, -24}}},
                {{{5, 1, -14}}, {{5, 1, -12}}, {{5, 3, -12}}, {{5, 3, -6}}, {{5, 3, -6}}, {{5, -1, -12}},
                {{5, -1, -12}}, {{5, -1, -14}}},
                {{{5, 1, -14}}, {{5, 1, -12}}, {{5, 3, -12}}, {{5, 3, -6}}, {{5, 3, -6}}, {{5, -1, -12}},
                {{5, -1, -12}}, {{5, -1, -14}}},
                {{{0, 0, -27, 0, 0, -27}}, {{0, 13, -22, 0, 13, -22}}, {{0, 20, 0, 0, 20, 0}}, {{0, 13, 1, 0, 13, 1}},
                {{0, 0, 6, 0, 0, 6}}, {{0, -9, 3, 0, -9, 3}}, {{0, -17, -8, 0, -17, -8}}, {{0, -13, -24, 0, -13, -24}}},
                {{{0, 0, -27, 0, 0, -27}}, {{0, 13, -22, 0, 13, -22}}, {{0, 20, 0, 0, 20, 0}}, {{0, 13, 1, 0, 13, 1}},
                {{0, 0, 6, 0, 0, 6}}, {{0, -9, 3, 0, -9, 3}}, {{0, -17, -8, 0, -17, -8}}, {{0, -13, -24, 0, -13, -24}}},
                {{{0, 2, -22}}, {{0, 15, -18}}, {{0, 19, -4}}, {{0, 10, 10}}, {{0, 1, 13}}, {{0, -10, 10}},
                {{0, -19, -4}}, {{0, -12, -16}}}, {{{5, 14, -1, 5, 20, -1}}}, {{{0, -20, 8, 0, 23, 8}}},
                {{{5, -37, 13, 5, -28, 12, 5, 37, 13, 5, 28, 12}, {0, -37, 13, 0, -28, 12, 0, 37, 13, 0, 28, 12}}},
                {{new byte[0], new byte[0], new byte[0], {5, -10, -21, 5, 10, -21}},
                {new byte[0], new byte[0], new byte[0], {5, -10, -21, 5, 10, -21}},
                {new byte[0], new byte[0], new byte[0], {5, -10, -21, 5, 10, -21}}},
                {{{5, -34, 5, 5, 34, 5, 5, -32, 40, 5, 32, 40}, {0, -34, 5, 0, 34, 5, 0, -32, 40, 0, 32, 40}}}};
        // A new game owns main weapon 0 (-1) and has 10 ammo for special slot 5; resetGame
        // restores these same values.
        weaponLevels = new byte[]{-1, 0, 0, 0, 0, 10, 0, 0};
        slotCounts = new byte[8];
        selectedWeapon = 0;
        spreadLevel = 0;
        savedCombo = 0;
        specialWeapon = -1;
        specialSide = 0;
        powerUps = new Vector();
        pickedUp = new Vector();
        level = 1;
        // Per-level arrays with 18 entries, indexed by level - 1.
        bossIndex = new byte[]{0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 1};
        tileIndex = new byte[]{2, 1, 2, 1, 1, 1, 2, 3, 3, 3, 2, 2, 1, 2, 2, 2, 1, 1};
        unlocked = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        visibleEnemies = new Vector();
        tileSize = 26;
        direction = 1;
        levelFlag = 0;
    }

    /**
     * Paints the game screen or menu.
     * @param g An objects to draw components.
     * @param screen Current screen from AppController.
     */
    public final void paintScreen(Graphics g, int screen) {
        // Screen 10 is the game itself. Everything is drawn back to front, so effects and HUD
        // overlay the enemies and the player.
        if (screen == 10) {
            // After the level is finished only the map and HUD are drawn, with the end-of-level
            // message centered.
            if (gameState == 1) {
                drawBackground(g);
                drawHud(g);
                // Centers the text: a measured width of 100 gives x = (240 - 100) / 2 = 70.
                int i1 = (240 - TextRenderer.measureWidth(strings[31], 0, -1, 0)) / 2;
                TextRenderer.drawWrapped(g, fontImage, strings[31], i1, 150, 0, -1, false, 240, 0);
                return;
            }
            drawBackground(g);
            drawEnemies(g);
            drawDrops(g);
            drawPlayer(g);
            drawEffects(g);
            drawParticles(g);
            drawPowerUps(g);
            drawHud(g);
            if (paused) {
                int i1 = (240 - TextRenderer.measureWidth(strings[5], 0, -1, 0)) / 2;
                TextRenderer.drawWrapped(g, fontImage, strings[5], i1, 150, 0, -1, false, 240, 0);
                // The softkey image is a strip of icons. Clipping to a 23x23 window and shifting
                // the strip left selects which icon shows.
                g.setClip(210, 297, 23, 23);
                g.drawImage(softkeyImage, 187, 297, 0);
            } else if (dialogState == 0) {
                drawDialog(g);
                g.setClip(210, 297, 23, 23);
                g.drawImage(softkeyImage, 109, 297, 0);
            } else {
                g.setClip(210, 297, 23, 23);
                g.drawImage(softkeyImage, 210, 297, 0);
                g.setClip(7, 297, 23, 23);
                g.drawImage(softkeyImage, -16, 297, 0);
            }
        } else if (screen == 4) {
            drawBackground(g);
            drawHighScores(g);
        } else if (screen == 17) {
            drawBackground(g);
            drawHighlightedScores(g, rank);
            TextRenderer.drawWrapped(g, fontImage, strings[25], 0, 304, 0, -1, false, 240, 0);
            TextRenderer.drawWrapped(g, fontImage, strings[26], 218, 304, 0, -1, false, 240, 0);
        } else if (screen == 15) {
            drawFrame(g);
            TextRenderer.drawLines(g, fontImage, menuItems, 10, 11, textScroll, 18, 0, true);
            g.setClip(4, 296, 55, 24);
            g.drawImage(softkeyImage, -42, 296, 0);
        } else if (screen == 2) {
            drawFrame(g);
            TextRenderer.drawLines(g, fontImage, menuItems, 10, 13, textScroll, 18, 0, false);
            g.setClip(4, 296, 55, 24);
            g.drawImage(softkeyImage, -42, 296, 0);
        }
    }

    /**
     * Ground objects are drawn after the tiles so that trees and houses sit on top of the terrain.
     */
    private void drawBackground(Graphics g) {
        drawTiles(g);
        drawGroundObjects(g);
    }

    /**
     * Called once from loadStep 0. It sets the start view (scrollX 320 shows the bottom screenful)
     * and creates the shared lists and the random source.
     */
    private void initCollections() {
        scrollX = 320;
        playerX = 120;
        playerY = 190;
        bullets = new Vector();
        particles = new Vector();
        sparks = new Vector();
        projectiles = new Vector();
        toRemove = new Vector();
        debris = new Vector();
        tempList = new Vector();
        expired = new Vector();
        flashes = new Vector();
        random = new Random();
    }

    /**
     * Returns true only when the /levels/N.map resource exists and parses without an IOException.
     * The format is a skipped byte, width, height, two tile layers, a 16-bit little-endian object
     * count with 5-byte records, then an enemy count with a 6-byte record and a path per enemy.
     */
    public final boolean loadLevel(int levelNumber) {
        InputStream l = null;
        int idx;
        boolean ok = false;

        try {
            // levelNumber is 1-based, so every per-level table is read at levelNumber - 1.
            tilesImage = TextRenderer.loadImage("/tiles" + tileIndex[levelNumber - 1] + ".png");

            // load boss
            if (bossIndex[levelNumber - 1] > 0) {
                bossImage = TextRenderer.loadImage("/boss" + bossIndex[levelNumber - 1] + ".png");
            }

            if (bossIndex[level - 1] == 3) {
                sbImage = buildImage(readShorts("/sb.bin"), 77, 79);
            }

            // load level
            String filename = "/levels/" + levelNumber + ".map";
            // Records are read straight into the arrays. A short stream leaves trailing entries at
            // 0 rather than failing.
            byte[] buffer;
            if ((l = getClass().getResourceAsStream(filename)) != null) {

                l.read();
                mapWidth = l.read();
                mapHeight = l.read();

                // Each layer holds one byte per cell; both layers are read in a single block of 2
                // * width * height bytes.
                mapCellCount = mapHeight * mapWidth;
                mapTiles = new byte[mapCellCount * 2];
                l.read(mapTiles, 0, mapCellCount * 2);

                idx = l.read();
                // 16-bit little-endian count: bytes 10 and 2 give 10 + 2 * 256 = 522 objects.
                idx = idx + l.read() * 256;
                groundObjects = new byte[idx][5];
                for (int i = 0; i < idx; i++) {
                    l.read(groundObjects[i], 0, 5);
                }

                idx = l.read();
                enemies = new Enemy[idx];

                buffer = new byte[6];
                for (int i = 0; i < idx; i++) {
                    l.read(buffer, 0, 6);

                    // Enemy types are stored offset by 170, so a byte of 171 gives type 1.
                    int t = (buffer[0] & 255) - 170;

                    Enemy enemy = new Enemy();
                    enemy.type = (byte) t;
                    // Position is tile * tileSize + pixel offset + the frame-0 anchor, so tile
                    // column 3 with offset 5 lies at 83 plus the anchor. The row byte is masked to
                    // unsigned because maps are taller than 127 tiles, while the column byte stays
                    // signed.
                    enemy.x = (short) (buffer[1] * tileSize + buffer[3] + FontData.glyphLayouts[t][0][4]);
                    enemy.y = (short) ((buffer[2] & 255) * tileSize + buffer[4] + FontData.glyphLayouts[t][0][5]);
                    // Starting as arrived makes updateEnemies assign the first path waypoint or
                    // pattern move on its first pass.
                    enemy.arrived = 1;
                    enemy.moving = buffer[5] == 1;

                    if (enemy.type == 12 || enemy.type == 13 || enemy.type == 14) {
                        enemy.boss = true;
                    }

                    if (enemy.type == 13 || enemy.type == 9) {
                        enemy.speed = 0;
                    }

                    enemy.frame = enemyStartFrame[t];
                    // Same level scaling that drawEnemies uses as the health bar's maximum.
                    enemy.health = enemyMaxHealth[t] + (level - 1) * 50;
                    enemy.attackStep = 0;

                    // Waypoints: one unsigned byte of x, then y as 16-bit little-endian, stored as
                    // (x, y) pairs in path.
                    int len = l.read();
                    if (len > 0) {
                        enemy.path = new short[len * 2];
                        for (int j = 0; j < len; j++) {
                            int v0 = l.read();
                            int v1 = l.read();
                            v1 = v1 + l.read() * 256;

                            enemy.path[j * 2] = (short) v0;
                            enemy.path[j * 2 + 1] = (short) v1;
                        }
                    }

                    if (enemy.type == 11) {
                        enemy.speed = 3;
                    }
                    enemies[i] = enemy;
                }
                ok = true;
            }
        } catch (IOException e) {
        } finally {
            close(l);
        }
        return ok;
    }

    /**
     * Skips objects entirely above or below the 320-pixel view, then draws each through a clip
     * window cut from the tree or house sheet. The FontData tables hold four values per object
     * type: sheet x, sheet y, width, height.
     */
    private void drawGroundObjects(Graphics g) {
        // World y of the screen's top edge; subtracting it from an object's world y gives its
        // screen y.
        int offsetY = mapHeight * tileSize - scrollX;
        for (int m = 0; m < groundObjects.length; m++) {
            int adjustY = (0xff & groundObjects[m][2]) * tileSize + groundObjects[m][4];
            final int objType = groundObjects[m][0] & 0xff;
            int point;
            // Only types 120..128 (trees) and 150..155 (buildings) are drawn; other ground types,
            // such as marks, are skipped here.
            if (objType >= 120 && objType <= 128) {
                // trees
                point = (objType - 120) * 4;
                int height = FontData.indexTable[point + 3];
                if (adjustY + height < offsetY || adjustY > offsetY + 320) {
                    continue;
                }

                adjustY -= offsetY;
                int adjustX = groundObjects[m][1] * tileSize + groundObjects[m][3];
                g.setClip(adjustX, adjustY, FontData.indexTable[point + 2], height);
                g.drawImage(treeImage, adjustX - FontData.indexTable[point + 0],
                        adjustY - FontData.indexTable[point + 1], Graphics.TOP | Graphics.LEFT);
            } else if (objType >= 150 && objType <= 155) {
                // buildings
                adjustY = (0xff & groundObjects[m][2]) * tileSize + groundObjects[m][4];
                point = (objType - 150) * 4;
                int height = FontData.codeTable[point + 3];
                if (adjustY + height < offsetY || adjustY > offsetY + 320) {
                    continue;
                }

                adjustY -= offsetY;
                int adjustX = groundObjects[m][1] * tileSize + groundObjects[m][3];

                g.setClip(adjustX, adjustY, FontData.codeTable[point + 2], height);
                g.drawImage(houseImage, adjustX - FontData.codeTable[point + 0],
                        adjustY - FontData.codeTable[point + 1], Graphics.TOP | Graphics.LEFT);
            }
        }
        // Clip is reset to the full screen so later drawing is not cut by the last object's
        // window.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws both tile layers for the rows under the view, shifting them by the sub-tile scroll
     * remainder. Trace with mapHeight 100, tileSize 26, scrollX 320: mapY = 100 - 12 - 1 = 87 and
     * dY = 320 % 26 = 8, so row 87 (world 2262) lands at screen -26 + 8 = -18, matching offsetY
     * 2280.
     */
    private void drawTiles(Graphics g) {
        int mapY = scrollX / tileSize;
        int maxRows = mapCellCount / mapWidth;
        mapY = maxRows - mapY - 1;

        // 320 / 26 + 1 = 13 rows cover the screen, and one more covers the partly visible row at
        // the top.
        int maxLines = 320 / tileSize + 1;
        maxLines++;

        for (int k = 0; k < 2; k++) {
            // Layer k starts mapCellCount bytes into mapTiles, so the second pass draws the
            // overlay layer.
            int row = mapY * mapWidth + mapCellCount * k;
            int y = -26;
            int x = 0;
            int dY = scrollX % tileSize;

            for (int i = 0; i < maxLines; i++) {
                for (int j = 0; j < mapWidth && row < mapTiles.length; j++) {
                    int currentTile = mapTiles[row++];
                    if (currentTile != 0) {
                        currentTile -= 1;
                        g.setClip(x, y + dY, tileSize, tileSize);
                        int clipY;
                        int clipX;
                        // Tile sheets are 5 tiles wide. Indices 0..59 come from the level's tile
                        // sheet, and from 60 on the index minus 60 picks a tile from the road
                        // sheet.
                        if (currentTile < 60) {
                            clipY = currentTile / 5 * tileSize;
                            clipX = currentTile % 5 * tileSize;
                            g.drawImage(tilesImage, x - clipX, y - clipY + dY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            currentTile -= 60;
                            clipY = currentTile / 5 * tileSize;
                            clipX = currentTile % 5 * tileSize;
                            g.drawImage(roadImage, x - clipX, y - clipY + dY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    x += tileSize;
                }
                if (row >= mapTiles.length) {
                    break;
                }
                y += tileSize;
                x = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * First sorts on-screen enemies into visibleEnemies (types with drawLater 0 at the front, so
     * they are drawn first, beneath the others), then draws each one with its shadow, its sprite
     * parts and, after a recent hit, a health bar. Leaving the view clears an enemy's flags, so it
     * stops acting until seen again.
     */
    private void drawEnemies(Graphics g) {
        int offsetY = mapHeight * tileSize - scrollX;
        visibleEnemies.removeAllElements();

        for (int i = 0; i < enemies.length; i++) {
            // Dead enemies are skipped, except type 9, which leaves a wreck image drawn in place.
            if (enemies[i].health == 0) {
                // wreck of a destroyed enemy
                if (enemies[i].type == 9) {
                    int adjustY = enemies[i].y - offsetY;
                    int adjustX = enemies[i].x;
                    g.setClip(adjustX - 32, adjustY - 25 + 3, 63, 55);
                    g.drawImage(enemyImage, adjustX - 170 - 32, adjustY - 28 - 25 + 3, Graphics.TOP | Graphics.LEFT);
                }
                continue;
            }

            int enemyY = enemies[i].y;
            final byte t = enemies[i].type;
            final byte frame = enemies[i].frame;

            int halfH = FontData.glyphLayouts[t][frame][5];

            // if enemy is out of the visible range deactivate it
            if (enemyY + halfH < offsetY || enemyY - halfH > offsetY + 320) {
                // A counted enemy leaving the view frees its slot under maxActiveEnemies.
                if ((t == 2 || t == 0 || t == 1 || t == 11) && (enemies[i].flags & 1) == 1) {
                    activeEnemyCount--;
                }
                enemies[i].flags = 0;
            } else if (drawLater[t] == 0) {
                visibleEnemies.insertElementAt(new Integer(i), 0);
            } else {
                visibleEnemies.addElement(new Integer(i));
            }
        }

        // draw enemies
        int len = visibleEnemies.size();

        // Entering the view activates an enemy by setting flag bit 1. updateEnemies,
        // updateEnemyAttacks and update act only on active enemies.
        for (int i = 0; i < len; i++) {
            Integer index = (Integer) visibleEnemies.elementAt(i);
            int j = index.intValue();

            int enemyY = enemies[j].y;
            final byte t = enemies[j].type;
            final byte frame = enemies[j].frame;

            // activate enemy
            if (t == 2 || t == 0 || t == 1 || t == 11) {
                // Types 0, 1, 2 and 11 share at most maxActiveEnemies slots. One that appears
                // while all slots are taken has its health set to 0 and never shows, without
                // scoring.
                if ((enemies[j].flags & 1) == 0) {
                    if (activeEnemyCount >= maxActiveEnemies) {
                        if ((enemies[j].flags & 1) == 0) {
                            enemies[j].health = 0;
                            continue;
                        }
                    } else {
                        activeEnemyCount++;
                        enemies[j].flags |= 1;
                    }
                }
            } else {
                enemies[j].flags |= 1;
            }

            int adjustY = enemyY - offsetY;

            // boss
            if (t == 12 || t == 13 || t == 14) {
                drawEnemyParts(g, offsetY, adjustY, j);
            } else {
                // Each frame layout is a run of 6-value parts: sheet x, sheet y, width, height,
                // anchor x, anchor y. The loop draws every part at the enemy's position.
                int maxFrames = FontData.glyphLayouts[t][frame].length / 6;

                int adjustX = enemies[j].x;

                // The shadow offsets, size and drop come from the per-type row of extraMetrics.
                int offx = FontData.extraMetrics[t][0];
                int offy = FontData.extraMetrics[t][1];
                int scaledw = FontData.extraMetrics[t][2];
                int scaledh = FontData.extraMetrics[t][3];
                int shadowOffset = FontData.extraMetrics[t][4];
                g.setClip(adjustX + shadowOffset, adjustY + shadowOffset, scaledw, scaledh);
                g.drawImage(shadowImage, adjustX - offx + shadowOffset, adjustY - offy + shadowOffset,
                        Graphics.TOP | Graphics.LEFT);

                for (int k = 0; k < maxFrames; k++) {
                    int ds = FontData.glyphLayouts[t][frame][k * 6 + 5];
                    int ed = FontData.glyphLayouts[t][frame][k * 6 + 4];
                    g.setClip(adjustX - ed, adjustY - ds,
                            FontData.glyphLayouts[t][frame][k * 6 + 2],
                            FontData.glyphLayouts[t][frame][k * 6 + 3]);
                    if (t == 11) {
                        g.drawImage(boxImage, adjustX - FontData.glyphLayouts[t][frame][k * 6 + 0] - ed,
                                adjustY - FontData.glyphLayouts[t][frame][k * 6 + 1] - ds,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(enemyImage, adjustX - FontData.glyphLayouts[t][frame][k * 6 + 0] - ed,
                                adjustY - FontData.glyphLayouts[t][frame][k * 6 + 1] - ds,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                // show energy bar
                if (enemies[j].hitFlash > 0) {
                    // hitFlash is set to 10 by a non-fatal hit; while it is positive the bar shows
                    // health against the level-scaled maximum.
                    final int halfHeight = FontData.glyphLayouts[t][frame][5];
                    drawHealthBar(g, adjustX - FontData.glyphLayouts[t][frame][4], adjustY - halfHeight,
                            enemies[j].health, enemyMaxHealth[t] + (level - 1) * 50);
                }
            }
        }
        // Clip reset so following draws are not limited to the last sprite window.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the three multi-part bosses (types 12, 13, 14) and their health bars. These draws also
     * set bossInView, and for type 12 scrollStopped, which hold the scroll and the landing until
     * hitEnemy clears them.
     */
    private void drawEnemyParts(Graphics g, int offsetY, int adjustY, int i) {
        final byte t = enemies[i].type;
        int adjustX = enemies[i].x;

        // Type 12 stops the scroll once the screen position of its center plus 15 px exceeds its
        // height, that is, once it has moved well into view.
        if (t == 12) {
            int height = FontData.glyphLayouts[t][0][3];
            adjustY = enemies[i].y;
            int width = FontData.glyphLayouts[t][0][2];

            if (adjustY + height / 2 > offsetY || adjustY + height / 2 < offsetY + 320) {
                if (adjustY + height / 2 - offsetY + 15 > height) {
                    bossInView = true;
                    scrollStopped = true;
                }

                adjustY -= offsetY;
                g.setClip(adjustX - width / 2, adjustY - height / 2, width, height);
                g.drawImage(bossImage, enemies[i].x - width / 2, adjustY - height / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else if (t == 14) {
            // Type 14 draws the RGB shadow image built from /sb.bin offset by the metrics drop
            // before drawing its body.
            int height = FontData.glyphLayouts[t][0][3];
            adjustY = enemies[i].y;
            int width = FontData.glyphLayouts[t][0][2];

            if (adjustY + height / 2 > offsetY || adjustY + height / 2 < offsetY + 320) {
                bossInView = true;

                adjustY -= offsetY;

                int offx = FontData.extraMetrics[t][0];
                int offy = FontData.extraMetrics[t][1];
                int shadowX = FontData.extraMetrics[t][4];
                int shadowY = FontData.extraMetrics[t][5];

                g.setClip(adjustX - offx + shadowX, adjustY - offy + shadowY, width, height);
                g.drawImage(sbImage, adjustX - offx + shadowX, adjustY - offy + shadowY,
                        Graphics.TOP | Graphics.LEFT);

                g.setClip(adjustX - width / 2, adjustY - height / 2, width, height);
                g.drawImage(bossImage, enemies[i].x - width / 2, adjustY - height / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else if (t == 13) {
            // Type 13 is assembled from six 15x16 parts, whose sheet row follows frame, plus a
            // body and two turrets. The turret frames leftGunFrame and rightGunFrame index 6-value
            // entries in glyphCodes.
            int height = FontData.glyphLayouts[t][0][3];
            int width = FontData.glyphLayouts[t][0][2];

            bossInView = true;

            byte le = enemies[i].frame;
            byte l = enemies[i].leftGunFrame;
            byte r = enemies[i].rightGunFrame;

            g.setClip(adjustX - 41, adjustY - 44, 15, 16);
            g.drawImage(bossImage, adjustX - 41 - 67, adjustY - 44 - 16 * le, Graphics.TOP | Graphics.LEFT);
            g.setClip(adjustX - 41, adjustY - 26, 15, 16);
            g.drawImage(bossImage, adjustX - 41 - 67, adjustY - 26 - 16 * le, Graphics.TOP | Graphics.LEFT);
            g.setClip(adjustX - 41, adjustY - 8, 15, 16);
            g.drawImage(bossImage, adjustX - 41 - 67, adjustY - 8 - 16 * le, Graphics.TOP | Graphics.LEFT);

            g.setClip(adjustX + 24, adjustY - 44, 15, 16);
            g.drawImage(bossImage, adjustX + 24 - 67, adjustY - 44 - 16 * le, Graphics.TOP | Graphics.LEFT);
            g.setClip(adjustX + 24, adjustY - 26, 15, 16);
            g.drawImage(bossImage, adjustX + 24 - 67, adjustY - 26 - 16 * le, Graphics.TOP | Graphics.LEFT);
            g.setClip(adjustX + 24, adjustY - 8, 15, 16);
            g.drawImage(bossImage, adjustX + 24 - 67, adjustY - 8 - 16 * le, Graphics.TOP | Graphics.LEFT);

            g.setClip(adjustX - 34, adjustY - 49, width, height);
            g.drawImage(bossImage, adjustX - 34, adjustY - 49, Graphics.TOP | Graphics.LEFT);

            // left gun
            g.setClip(adjustX - 25 - FontData.glyphCodes[l * 6 + 4], adjustY - 12 - FontData.glyphCodes[l * 6 + 5],
                    FontData.glyphCodes[l * 6 + 2], FontData.glyphCodes[l * 6 + 3]);
            g.drawImage(bossImage, adjustX - 25 - FontData.glyphCodes[l * 6 + 0] - FontData.glyphCodes[l * 6 + 4],
                    adjustY - 12 - FontData.glyphCodes[l * 6 + 1] - FontData.glyphCodes[l * 6 + 5],
                    Graphics.TOP | Graphics.LEFT);

            // right gun
            g.setClip(adjustX + 25 - FontData.glyphCodes[r * 6 + 4], adjustY - 12 - FontData.glyphCodes[r * 6 + 5],
                    FontData.glyphCodes[r * 6 + 2], FontData.glyphCodes[r * 6 + 3]);
            g.drawImage(bossImage, adjustX + 25 - FontData.glyphCodes[r * 6 + 0] - FontData.glyphCodes[r * 6 + 4],
                    adjustY - 12 - FontData.glyphCodes[r * 6 + 1] - FontData.glyphCodes[r * 6 + 5],
                    Graphics.TOP | Graphics.LEFT);
        }

        // show energy bar
        if (enemies[i].hitFlash > 0) {
            int halfHeight = FontData.glyphLayouts[t][0][5];
            int halfWidth = FontData.glyphLayouts[t][0][4];

            // Type 14's bar is placed at its center height rather than its top edge.
            if (t == 14) {
                drawHealthBar(g, adjustX - halfWidth, adjustY, enemies[i].health,
                        enemyMaxHealth[t] + (level - 1) * 50);
            } else {
                drawHealthBar(g, adjustX - halfWidth, adjustY - halfHeight, enemies[i].health,
                        enemyMaxHealth[t] + (level - 1) * 50);
            }
        }
    }

    /**
     * Returns the index of the closest live, active enemy above the player in world y, by squared
     * distance, or -1. The starting bound of 100000 means an enemy more than about 316 px away
     * (316 squared is 99856) is never chosen.
     */
    private int findNearestEnemy() {
        int score = 100000;
        int selected = -1;

        final int offsetY = mapHeight * tileSize - scrollX;
        int adjusted = offsetY + playerY;
        int px = playerX;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].health > 0 && (enemies[i].flags & 1) != 0 && enemies[i].y < adjusted) {
                int dx = px - enemies[i].x;
                int dy = adjusted - enemies[i].y;

                final int dist = dx * dx + dy * dy;

                if (dist < score) {
                    score = dist;
                    selected = i;
                }
            }
        }

        return selected;
    }

    /**
     * Draws an 8-pixel bar with bracket ends above (left, top). Width is 8 * energy / maxEnergy,
     * so 30 of 100 gives 2 px. It is green above half of the maximum and red otherwise.
     */
    private static void drawHealthBar(Graphics g, final int left, int top, int energy, final int maxEnergy) {
        // The bar may fall outside the sprite clip set by the caller, so the full screen is
        // restored first.
        g.setClip(0, 0, 240, 320);
        int w = 8 * energy / maxEnergy;

        if (energy > maxEnergy / 2) {
            g.setColor(0, 255, 0);
        } else {
            g.setColor(255, 0, 0);
        }

        g.fillRect(left, top - 4, w, 2);
        g.setColor(0, 0, 0);
        g.drawLine(left, top - 1, left - 2, top - 1);
        g.drawLine(left - 2, top - 1, left - 2, top - 6);
        g.drawLine(left - 2, top - 6, left, top - 6);
        g.drawLine(left + 8, top - 1, left + 8 + 2, top - 1);
        g.drawLine(left + 8 + 2, top - 1, left + 8 + 2, top - 6);
        g.drawLine(left + 8 + 2, top - 6, left + 8, top - 6);
    }

    /**
     * For each active live enemy whose cooldown has run out, reloads the cooldown from
     * attackDelays and fires the current attack step, then advances the step, wrapping at
     * animLengths[type]. update lowers attackCooldown once per tick, which paces the volleys.
     */
    private void updateEnemyAttacks() {
        if (gameOver) {
            return;
        }

        if (freezeStart > 0L) {
            return;
        }

        int offsetY = mapHeight * tileSize - scrollX;
        int adjustY = offsetY + playerY;
        for (int i = 0; i < enemies.length; i++) {
            final byte t = enemies[i].type;
            // Enemies must be at least 5 px below the screen top to fire. Types 0 to 2 also need
            // their y + 20 to be at least 20 px above the player's world y, so they never shoot
            // point-blank or from behind.
            if ((enemies[i].flags & 1) > 0 && enemies[i].health > 0
                    && enemies[i].y >= offsetY + 5
                    && enemies[i].attackCooldown <= 0
                    && (!(t == 0 || t == 1 || t == 2) || enemies[i].y + 20 <= adjustY - 20)) {

                enemies[i].attackCooldown = attackDelays[t][enemies[i].attackStep];

                // Boss type 13 fires its first three steps from its turrets; later steps use the
                // pattern table like any other enemy.
                if ((enemies[i].attackStep == 0 || enemies[i].attackStep == 1 || enemies[i].attackStep == 2)
                        && enemies[i].type == 13) {
                    fireHelicopterShots(i);
                } else {
                    int i3 = attackPatterns[t][enemies[i].frame][enemies[i].attackStep].length / 3;
                    int numSets = 0;
                    byte type = -1;
                    byte rowIndex = enemies[i].frame;

                    // count the shots of each set
                    for (int m = 0; m < slotCounts.length; m++) {
                        // Groups the step's consecutive triples by shot type. A step of types 5,
                        // 5, 0 yields slotCounts {2, 1}, which the aiming loop below uses to fan
                        // each group.
                        slotCounts[m] = 0;
                    }
                    for (int m = 0; m < i3; m++) {
                        if (attackPatterns[t][rowIndex][enemies[i].attackStep][m * 3 + 0] != type) {
                            numSets++;
                            type = attackPatterns[t][rowIndex][enemies[i].attackStep][m * 3 + 0];
                        }
                        slotCounts[numSets - 1]++;
                    }

                    byte sCount = -1;
                    int sec = 0;
                    int nextPoint = 0;
                    int kof = 0;
                    // Each group restarts kof at 0 and computes nextPoint = (size - 1) * 10. For
                    // types 5, 6 and 7, shot k then targets playerX - nextPoint + k * 10, so a
                    // group of 3 aims at playerX - 20, -10 and 0.
                    for (int k = 0; k < i3; k++) {
                        if ((type = attackPatterns[t][enemies[i].frame][enemies[i].attackStep][k * 3]) != sCount) {
                            sCount = type;
                            nextPoint = (slotCounts[sec] - 1) * 10;
                            sec++;
                            kof = 0;
                        }

                        int x = enemies[i].x + attackPatterns[t][rowIndex][enemies[i].attackStep][k * 3 + 1];
                        int y = enemies[i].y + attackPatterns[t][rowIndex][enemies[i].attackStep][k * 3 + 2];
                        if (type != 5 && type != 6 && type != 7) {
                            // Type 2 enemies fire straight down 320 px instead of at the player.
                            if (t == 2) {
                                addBullet(x, y, x, y + 320, type, 5);
                            } else {
                                addBullet(x, y, playerX, adjustY, type, 5);
                            }
                        } else {
                            // spread the set around the player
                            addBullet(x, y, playerX - nextPoint + kof * 10, adjustY, type, 5);
                        }
                        kof++;
                    }
                }
                enemies[i].attackStep++;

                if (enemies[i].attackStep >= animLengths[t]) {
                    enemies[i].attackStep = 0;
                }
            }
        }
    }

    /**
     * Both turrets fire at the player. Each shot starts 25 px left or right and 12 px up from the
     * center, plus a per-frame muzzle offset from deltaTable, two values per turret frame.
     */
    private void fireHelicopterShots(int idx) {
        int cHelicopter = enemies[idx].leftGunFrame * 2;
        int rHelicopter = enemies[idx].rightGunFrame * 2;

        int yo = mapHeight * tileSize - scrollX;
        int pY = yo + playerY;

        addBullet(enemies[idx].x - 25 + FontData.deltaTable[cHelicopter],
                enemies[idx].y - 12 + FontData.deltaTable[cHelicopter + 1], playerX, pY, (byte) 0, 5);
        addBullet(enemies[idx].x + 25 + FontData.deltaTable[rHelicopter],
                enemies[idx].y - 12 + FontData.deltaTable[rHelicopter + 1], playerX, pY, (byte) 0, 5);
    }

    /**
     * Returns the sector of the direction from the first point to the second one.
     */
    private int aimSector(int p1x, int p1y, int numSections, int p2x, int p2y, int offset) {
        // Computes a bearing in degrees, clockwise from straight up (screen y grows down). Each
        // quadrant measures the angle between the hypotenuse and the longer leg: by the law of
        // cosines, (ls + cl^2 - cs) / (2 * ll * cl) is that angle's cosine, scaled by 1000 to
        // index angleTable. The +1 keeps the divisor nonzero when the points coincide.
        int c = 0;
        int angle = 0;
        if (p1x <= p2x && p1y >= p2y) {
            int a = p2x - p1x;
            int b = p1y - p2y;
            long shortest;
            int longest;
            if (a > b) {
                shortest = b;
                longest = a;
            } else {
                shortest = a;
                longest = b;
            }
            long ll = longest;
            long cs = shortest * shortest;
            long ls = ll * ll;
            long cl = isqrt(cs + ls);
            int i = (int) ((ls + cl * cl - cs) * 1000L / (2L * ll * cl + 1L));
            angle = FontMetrics.angleTable[i];
            // The table angle is taken from the longer leg, so when the horizontal leg is longer
            // the bearing is 90 minus it.
            if (b < a) {
                angle = 90 - angle;
            }
        }
        if (p1x <= p2x && p1y <= p2y) {
            int a = p2x - p1x;
            int b = p2y - p1y;
            long shortest;
            int longest;
            if (a > b) {
                shortest = b;
                longest = a;
            } else {
                shortest = a;
                longest = b;
            }
            long ll = longest;
            long cs = shortest * shortest;
            long ls = ll * ll;
            long cl = isqrt(cs + ls);
            int i = (int) ((ls + cl * cl - cs) * 1000L / (2L * ll * cl + 1L));
            int part = FontMetrics.angleTable[i];
            if (b > a) {
                part = 90 - part;
            }
            angle = part + 90;
        }
        if (p1x >= p2x && p1y <= p2y) {
            int a = p1x - p2x;
            int b = p2y - p1y;
            long shortest;
            int longest;
            if (a > b) {
                shortest = b;
                longest = a;
            } else {
                shortest = a;
                longest = b;
            }
            long ll = longest;
            long cs = shortest * shortest;
            long ls = ll * ll;
            long cl = isqrt(cs + ls);
            int i = (int) ((ls + cl * cl - cs) * 1000L / (2L * ll * cl + 1L));
            int part = FontMetrics.angleTable[i];
            if (b < a) {
                part = 90 - part;
            }
            angle = part + 180;
        }
        if (p1x > p2x && p1y >= p2y) {
            int a = p1x - p2x;
            int b = p2y - p1y;
            long shortest;
            int longest;
            if (a > b) {
                shortest = b;
                longest = a;
            } else {
                shortest = a;
                longest = b;
            }
            long ll = longest;
            long cs = shortest * shortest;
            long ls = ll * ll;
            long cl = isqrt(cs + ls);
            int i = (int) ((ls + cl * cl - cs) * 1000L / (2L * ll * cl + 1L));
            int part = FontMetrics.angleTable[i];
            if (b > a) {
                part = 90 - part;
            }
            angle = part + 270;
        }

        // Converts the bearing to a sector of 360 / numSections degrees. Offset 0 shifts it by 22
        // so sector 0 is centered on straight up, offset 3 shifts it by 45, offset 2 applies no
        // shift, and any other offset returns 0. With 16 sectors the width is 22, so 359 gives 16,
        // which wraps to 0.
        switch (offset) {
            case 0:
                int shifted = angle + 22;
                if (shifted >= 360) {
                    shifted -= 360;
                }
                c = shifted / (360 / numSections);
                if (c >= numSections) {
                    c = 0;
                }
                break;
            case 2:
                c = angle / (360 / numSections);
                if (c >= numSections) {
                    c = 0;
                }
                break;
            case 3:
                int rotated = angle + 45;
                if (rotated >= 360) {
                    rotated -= 360;
                }
                c = rotated / (360 / numSections);
                if (c >= numSections) {
                    c = 0;
                }
                break;
            default:
                break;
        }
        return c;
    }

    /**
     * Integer square root by Newton's iteration with each average rounded up. It returns 0 for x
     * <= 0. For x = 10 the guesses run 10, 6, 4, 3, 3 and it returns 3.
     */
    private static long isqrt(long x) {
        long guess = x;
        long res = Math.abs(x);
        if (x <= 0L) {
            return 0L;
        }
        // Newton iteration with rounding up
        while (true) {
            long sum = x / guess + guess;
            guess = (sum >> 1) + (sum & 1L);
            if (res <= guess) {
                break;
            }
            res = Math.abs(guess);
        }
        // Rounding up can stop one high when x = res * (res - 1). For x = 12 the loop stops at 4,
        // 12 / 4 = 3 with no remainder, so the result drops to 3.
        if (x / res == res - 1L && x % res == 0L) {
            res -= 1L;
        }
        return res;
    }

    /**
     * Appends to sparks an effect with a duration; the sparks list is cleared by clearLists.
     */
    private void addSpark(int x, int y, byte kind, int duration) {
        Effect spark = new Effect();
        spark.x = x;
        spark.y = y;
        spark.count = duration;
        spark.kind = kind;
        sparks.addElement(spark);
    }

    /**
     * Explosions start at frame 0 and advance one frame every 2 updates; updateParticles removes
     * them after frame 5.
     */
    private void addParticle(int x, int y, byte kind) {
        Effect particle = new Effect();
        particle.x = x;
        particle.y = y;
        particle.count = 0;
        particle.timer = 2;
        particle.kind = kind;
        particles.addElement(particle);
    }

    /**
     * Ages every particle by one tick. Kind 1 particles advance a frame each time timer reaches 0
     * and are removed when the frame would pass 5. Indices are removed from the back so the
     * earlier indices stay valid.
     */
    private void updateParticles() {
        expired.removeAllElements();
        int size = particles.size();

        Effect particle;
        for (int i = 0; i < size; i++) {
            particle = (Effect) particles.elementAt(i);
            --particle.timer;
            if (particle.timer == 0 && particle.kind == 1) {
                particle.timer = 2;
                particle.count++;
                if (particle.count > 5) {
                    expired.addElement(new Integer(i));
                    particle.count = 0;
                }
            }
        }
        int n = expired.size();
        while (n > 0) {
            Integer index = (Integer) expired.elementAt(n - 1);
            particles.removeElementAt(index.intValue());
            n--;
        }
    }

    /**
     * Each explosion frame takes 6 entries of FontData.ft: sheet x, sheet y, width, height, anchor
     * x, anchor y.
     */
    private void drawParticles(Graphics g) {
        int size = particles.size();
        Effect particle;
        int adjusted;
        int offsetY = mapHeight * tileSize - scrollX;
        for (int i = 0; i < size; i++) {
            particle = (Effect) particles.elementAt(i);
            adjusted = particle.count * 6;
            g.setClip(particle.x - FontData.ft[adjusted + 4], particle.y - FontData.ft[adjusted + 5] - offsetY,
                    FontData.ft[adjusted + 2], FontData.ft[adjusted + 3]);
            g.drawImage(explosionImage, particle.x - FontData.ft[adjusted + 4] - FontData.ft[adjusted],
                    particle.y - FontData.ft[adjusted + 5] - FontData.ft[adjusted + 1] - offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws each falling pickup in three layers: a shadow 6 px down and right, the capsule, then
     * the icon. The icon is taken from a strip 19 px per pickup type.
     */
    private void drawPowerUps(Graphics g) {
        int size = powerUps.size();
        MovingSprite powerUp;
        int adjustY;
        int adjustX;
        int offsetY = mapHeight * tileSize - scrollX;
        for (int i = 0; i < size; i++) {
            powerUp = (MovingSprite) powerUps.elementAt(i);
            adjustX = powerUp.x;
            adjustY = powerUp.y - offsetY;

            g.setClip(adjustX - 8 + 6, adjustY - 8 + 6, 17, 17);
            g.drawImage(shadowImage, adjustX - 8 - 137 + 6, adjustY - 8 - 0 + 6, 0);

            g.setClip(adjustX - 14, adjustY - 12, 28, 25);
            g.drawImage(b1Image, adjustX - 14, adjustY - 12, Graphics.TOP | Graphics.LEFT);

            g.setClip(adjustX - 8, adjustY - 9, 19, 13);
            g.drawImage(b2Image, adjustX - powerUp.type * 19 - 8, adjustY - 9, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws every shot in projectiles. Shot types 0..4 use a 5-pixel strip when fired by the
     * player (value 3) and a single bullet sprite when fired by an enemy. Types 5 and 6 use rocket
     * frames, and type 7 the second rocket sheet, chosen by their 16-way direction frame.
     */
    private void drawDrops(Graphics g) {
        int size = projectiles.size();
        int adjusted;
        MovingSprite p;
        int offsetY = mapHeight * tileSize - scrollX;
        for (int i = 0; i < size; i++) {
            p = (MovingSprite) projectiles.elementAt(i);
            int adjustX = p.x;
            int adjustY = p.y - offsetY;

            byte t = p.type;

            switch (t) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    if (p.value == 3) {
                        g.setClip(adjustX - 2, adjustY - 5, 5, 10);
                        g.drawImage(bull2Image, adjustX - 5 * t - 2, adjustY - 5, Graphics.TOP | Graphics.LEFT);
                        // Cases 0 to 4 and unknown types continue directly, skipping the clip
                        // reset below; the next draw sets its own clip anyway.
                        continue;
                    }
                    g.setClip(adjustX - FontData.sizes[4], adjustY - FontData.sizes[5],
                            FontData.sizes[2], FontData.sizes[3]);
                    g.drawImage(bull3Image, adjustX - FontData.sizes[4], adjustY - FontData.sizes[5],
                            Graphics.TOP | Graphics.LEFT);
                    continue;
                case 5:
                case 6:
                    adjusted = p.frame * 6;
                    g.setClip(adjustX - FontData.rocketFrames[adjusted + 4], adjustY - FontData.rocketFrames[adjusted + 5],
                            FontData.rocketFrames[adjusted + 2], FontData.rocketFrames[adjusted + 3]);
                    g.drawImage(rocketImage, adjustX - FontData.rocketFrames[adjusted] - FontData.rocketFrames[adjusted + 4],
                            adjustY - FontData.rocketFrames[adjusted + 1] - FontData.rocketFrames[adjusted + 5],
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    adjusted = p.frame * 6;
                    g.setClip(adjustX - FontData.rocket2Frames[adjusted + 4], adjustY - FontData.rocket2Frames[adjusted + 5],
                            FontData.rocket2Frames[adjusted + 2], FontData.rocket2Frames[adjusted + 3]);
                    g.drawImage(rocket2Image, adjustX - FontData.rocket2Frames[adjusted] - FontData.rocket2Frames[adjusted + 4],
                            adjustY - FontData.rocket2Frames[adjusted + 1] - FontData.rocket2Frames[adjusted + 5],
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    continue;
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Paints floating score numbers at their screen positions.
     */
    private void drawEffects(Graphics g) {
        int size = effects.size();

        MovingSprite s;
        int offsetY = mapHeight * tileSize - scrollX;
        for (int i = 0; i < size; i++) {
            s = (MovingSprite) effects.elementAt(i);
            drawNumber(g, s.x, s.y - offsetY, s.value);
        }
    }

    /**
     * Creates a player shot (value 3), which hitEnemy tests instead of the player hitbox. Types
     * 0..6 fly straight up 320 px, never past world y 0; type 7 homes on the nearest enemy when
     * there is one.
     */
    private void addPlayerShot(int x, int y, int speed, int type) {
        MovingSprite shot = new MovingSprite();
        shot.type = (byte) type;
        shot.speed = speed;
        shot.x = x;
        shot.y = y;
        switch (shot.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                shot.targetX = shot.x;
                shot.targetY = y - 320;
                if (shot.targetY < 0) {
                    shot.targetY = 0;
                }
                break;
            case 7: {
                // homing rocket
                int target = findNearestEnemy();
                if (target >= 0) {
                    shot.targetX = enemies[target].x;
                    shot.targetY = enemies[target].y;
                    shot.frame = 0;
                    // Homing rockets re-aim at targetIndex every 2 ticks in updateProjectiles.
                    shot.retargetDelay = 2;
                    shot.targetIndex = target;
                    break;
                }
                shot.targetX = shot.x;
                shot.targetY = y - 320;
                if (shot.targetY < 0) {
                    shot.targetY = 0;
                }
                break;
            }
            default:
                break;
        }
        shot.value = 3;
        initLine(shot);
        projectiles.addElement(shot);
    }

    /**
     * Masks off the sign bit so the remainder falls in 0..n-1; n must be positive.
     */
    private int randomInt(int n) {
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /**
     * Creates an enemy bullet (value 1) aimed along a straight line at the target point. Its frame
     * is one of 16 direction sectors, used to pick the rocket sprite.
     */
    private void addBullet(int x, int y, int targetX, int targetY, byte type, int speed) {
        MovingSprite bullet = new MovingSprite();
        bullet.type = type;
        bullet.speed = speed;
        bullet.value = 1;
        bullet.x = x;
        bullet.y = y;
        bullet.targetX = targetX;
        bullet.targetY = targetY;
        bullet.frame = aimSector(bullet.x, bullet.y, 16, targetX, targetY, 2);
        initLine(bullet);
        projectiles.addElement(bullet);
    }

    /**
     * Moves each pickup down its line and applies it when its point enters the player box. That
     * box is trimmed to a quarter of the sprite's height above the center and half below. Applied
     * pickups are marked done and removed from the back once the loop ends.
     */
    private void updatePowerUps() {
        int size = powerUps.size();
        int offsetY = mapHeight * tileSize - scrollX;
        int adjustY = offsetY + playerY;
        pickedUp.removeAllElements();
        int halfWidth = FontData.widthTableA[direction * 6 + 2] / 2;
        int halfHeight = FontData.widthTableA[direction * 6 + 3] / 2;
        for (int i = 0; i < size; i++) {
            MovingSprite p = (MovingSprite) powerUps.elementAt(i);
            // speed is 1 for every drop, so pickups fall one pixel per tick.
            for (int step = 0; step < p.speed; step++) {
                stepLine(p);
            }
            if (inRect(playerX - halfWidth, adjustY - halfHeight / 2, playerX + halfWidth, adjustY + halfHeight,
                    p.x, p.y)) {
                p.targetX = p.x;
                p.targetY = p.y;
                p.done = 1;
                switch (p.type) {
                    case 0:
                        // Spread upgrade. Collecting a third one resets spread to 0 and unlocks
                        // the next main weapon. Once weapon 4 is owned, spread stays at 2.
                        spreadLevel++;
                        savedCombo = spreadLevel;
                        if (spreadLevel >= 3) {
                            savedCombo = 2;
                            spreadLevel = 2;
                            if (weaponLevels[4] == -1) {
                                break;
                            }
                            spreadLevel = 0;
                            // unlock the next weapon
                            if (weaponLevels[1] == 0) {
                                weaponLevels[1] = -1;
                            } else if (weaponLevels[2] == 0) {
                                weaponLevels[2] = -1;
                            } else if (weaponLevels[3] == 0) {
                                weaponLevels[3] = -1;
                            } else if (weaponLevels[4] == 0) {
                                weaponLevels[4] = -1;
                            }
                            selectBestWeapons();
                        }
                        break;
                    case 1:
                        // Extra life, capped at 3. Only a life actually gained starts the 3-second
                        // blink of its icon.
                        lives++;
                        if (lives > 3) {
                            lives = 3;
                            break;
                        }
                        lifeBlinkStart = System.currentTimeMillis();
                        lifeBlinkToggle = System.currentTimeMillis();
                        lifeBlinkOn = true;
                        break;
                    case 2:
                        // Special ammo pickups add 10 only while the count is below 89, so 85
                        // becomes 95 and 95 stays. Afterwards specialWeapon is re-chosen.
                        if (weaponLevels[5] < 89) {
                            weaponLevels[5] += 10;
                        }
                        updateSpecialWeapon();
                        break;
                    case 3:
                        if (weaponLevels[6] < 89) {
                            weaponLevels[6] += 10;
                        }
                        updateSpecialWeapon();
                        break;
                    case 4:
                        if (weaponLevels[7] < 89) {
                            weaponLevels[7] += 10;
                        }
                        updateSpecialWeapon();
                        break;
                    case 5:
                        hasBomb = true;
                        break;
                    case 6:
                        startPower();
                        break;
                    case 7:
                        // Rapid fire is granted only while the top weapon is selected; it forces
                        // spread 2 and expires in update after 15000 ms.
                        if (selectedWeapon == topWeapon()) {
                            warningTime = System.currentTimeMillis();
                            rapidFire = true;
                            savedCombo = spreadLevel;
                            spreadLevel = 2;
                        }
                        break;
                    case 8:
                        hasNuke = true;
                        break;
                    case 9:
                        // Heals up to 20 points over the next 10 updates.
                        healTimer = 20;
                        break;
                    default:
                        break;
                }
            }
            if (p.done == 1) {
                pickedUp.addElement(new Integer(i));
            }
        }
        int n = pickedUp.size();
        while (n > 0) {
            Integer index = (Integer) pickedUp.elementAt(n - 1);
            powerUps.removeElementAt(index.intValue());
            n--;
        }
    }

    /**
     * Advances every shot along its line. Enemy bullets are tested against the player box, shrunk
     * by 6 px. Player shots are tested against enemies through hitEnemy. Hit, finished and expired
     * shots are removed from the back once all have moved.
     */
    private void updateProjectiles() {
        MovingSprite p;
        int size = projectiles.size();
        int offsetY = mapHeight * tileSize - scrollX;
        int adjustY = offsetY + playerY;
        toRemove.removeAllElements();

        int ws = direction * 6;
        int player_width = FontData.widthTableA[ws + 2] - 6;
        int player_height = FontData.widthTableA[ws + 3] - 6;
        int j;
        for (j = 0; j < size; j++) {
            p = (MovingSprite) projectiles.elementAt(j);

            for (int i3 = 0; i3 < p.speed; i3++) {
                stepLine(p);
            }

            if (p.value == 1) {
                // enemy bullet
                if (inRect(playerX - player_width / 2, adjustY - player_height / 2,
                        playerX + player_width / 2, adjustY + player_height / 2, p.x, p.y)) {
                    // Pinning the target to the current point stops the bullet where it hit.
                    p.targetX = p.x;
                    p.targetY = p.y;
                    toRemove.addElement(new Integer(j));

                    // The post-hit flash and the shield pickup both prevent the health loss; the
                    // hit still consumes the bullet.
                    if (powerTimer <= 0 && !flashActive) {
                        health--;
                    }

                    // At 0 health a life is lost. With none left the controller switches to screen
                    // 19; otherwise the player explodes, is hidden for 2000 ms, refills to 100
                    // health and is shielded for 4000 ms.
                    if (health <= 0) {
                        lives--;

                        if (lives <= 0) {
                            AppController.getInstance().screen = 19;
                        } else {
                            addParticle(playerX, adjustY, (byte) 1);
                            freezeStart = System.currentTimeMillis();
                            health = 100;
                            flashAlert();
                        }
                    }
                    addSpark(p.x, p.y, (byte) 1, 10);
                    continue;
                }
            } else if (hitEnemy(p.x, p.y, p.type) == 1) {
                p.targetX = p.x;
                p.targetY = p.y;
                p.done = 1;
                toRemove.addElement(new Integer(j));
                continue;
            }

            if (p.done == 1) {
                if (p.value == 1) {
                    toRemove.addElement(new Integer(j));
                } else {
                    toRemove.addElement(new Integer(j));
                }
            } else if (p.type == 7) {
                // homing rocket follows its target
                p.retargetDelay--;
                // Every 2 ticks a homing rocket restarts its line toward the target's current
                // position and updates its sprite direction. The value check leaves enemy bullets
                // of type 7 flying straight.
                if (p.retargetDelay == 0) {
                    p.retargetDelay = 2;
                    if (p.value != 1) {
                        p.targetX = enemies[p.targetIndex].x;
                        p.targetY = enemies[p.targetIndex].y;
                        initLine(p);
                        p.frame = aimSector(p.x, p.y, 16, p.targetX, p.targetY, 2);
                    }
                }
            }
        }

        j = toRemove.size();
        while (j > 0) {
            Integer index = (Integer) toRemove.elementAt(j - 1);
            projectiles.removeElementAt(index.intValue());
            j--;
        }
    }

    /**
     * Steps each score popup speed pixels toward its target and drops it once the line is done.
     */
    private void updateEffects() {
        MovingSprite s;
        int m;
        toRemove.removeAllElements();
        final int size = effects.size();
        for (int i = 0; i < size; i++) {
            s = (MovingSprite) effects.elementAt(i);

            for (int numSteps = 0; numSteps < s.speed; numSteps++) {
                stepLine(s);
            }
            if (s.done == 1) {
                toRemove.addElement(new Integer(i));
            }
        }
        m = toRemove.size();
        while (m > 0) {
            Integer index = (Integer) toRemove.elementAt(m - 1);
            effects.removeElementAt(index.intValue());
            m--;
        }
    }

    /**
     * Sets up a Bresenham line from (x, y) to (targetX, targetY). dx and dy become absolute
     * lengths, stepX and stepY are -1, 0 or 1, and error starts at minus half the longer length.
     * Must be called after changing the target and before stepLine.
     */
    private static void initLine(MovingSprite sprite) {
        sprite.done = 0;
        sprite.dx = sprite.targetX - sprite.x;
        sprite.dy = sprite.targetY - sprite.y;

        if (sprite.dx < 0) {
            sprite.stepX = -1;
        } else if (sprite.dx > 0) {
            sprite.stepX = 1;
        } else {
            sprite.stepX = 0;
        }

        if (sprite.dy < 0) {
            sprite.stepY = -1;
        } else if (sprite.dy > 0) {
            sprite.stepY = 1;
        } else {
            sprite.stepY = 0;
        }

        if (sprite.dx < 0) {
            sprite.dx = -sprite.dx;
        }

        if (sprite.dy < 0) {
            sprite.dy = -sprite.dy;
        }

        if (sprite.dx > sprite.dy) {
            sprite.error = -(sprite.dx / 2);
        } else {
            sprite.error = -(sprite.dy / 2);
        }
    }

    /**
     * Same line setup as initLine for an Enemy; clearing arrived lets stepEnemyLine move it again.
     */
    private static void initEnemyLine(Enemy enemy) {
        enemy.arrived = 0;
        enemy.dx = enemy.targetX - enemy.x;
        enemy.dy = enemy.targetY - enemy.y;

        if (enemy.dx < 0) {
            enemy.stepX = -1;
        } else if (enemy.dx > 0) {
            enemy.stepX = 1;
        } else {
            enemy.stepX = 0;
        }

        if (enemy.dy < 0) {
            enemy.stepY = -1;
        } else if (enemy.dy > 0) {
            enemy.stepY = 1;
        } else {
            enemy.stepY = 0;
        }

        if (enemy.dx < 0) {
            enemy.dx = -enemy.dx;
        }

        if (enemy.dy < 0) {
            enemy.dy = -enemy.dy;
        }

        if (enemy.dx > enemy.dy) {
            enemy.error = -(enemy.dx / 2);
        } else {
            enemy.error = -(enemy.dy / 2);
        }
    }

    /**
     * Moves one pixel along the longer axis and one along the shorter axis whenever error turns
     * positive. From (0, 0) to (4, 2): error -2, then x=1; x=2, y=1; x=3; x=4, y=2. The next call
     * finds x at the target and sets done.
     */
    private static void stepLine(MovingSprite sprite) {
        if (sprite.dx > sprite.dy) {
            if (sprite.x == sprite.targetX) {
                sprite.done = 1;
                return;
            }
            sprite.error += sprite.dy;
            sprite.x += sprite.stepX;
            if (sprite.error <= 0) {
                return;
            }
            sprite.y += sprite.stepY;
            sprite.error -= sprite.dx;
        } else {
            if (sprite.y == sprite.targetY) {
                sprite.done = 1;
                return;
            }
            sprite.error += sprite.dx;
            sprite.y += sprite.stepY;
            if (sprite.error <= 0) {
                return;
            }
            sprite.x += sprite.stepX;
            sprite.error -= sprite.dy;
        }
    }

    /**
     * Bresenham step for enemies. It does nothing once arrived is set, so extra steps per tick
     * after arriving are harmless.
     */
    private static void stepEnemyLine(Enemy enemy) {
        if (enemy.arrived == 1) {
            return;
        }

        if (enemy.dx > enemy.dy) {
            if (enemy.x == enemy.targetX) {
                enemy.arrived = 1;
                return;
            }

            enemy.error += enemy.dy;
            enemy.x += enemy.stepX;
            if (enemy.error <= 0) {
                return;
            }

            enemy.y += enemy.stepY;
            enemy.error -= enemy.dx;
        } else {
            if (enemy.y == enemy.targetY) {
                enemy.arrived = 1;
                return;
            }
            enemy.error += enemy.dx;
            enemy.y += enemy.stepY;
            if (enemy.error <= 0) {
                return;
            }
            enemy.x += enemy.stepX;
            enemy.error -= enemy.dy;
        }
    }

    /**
     * Check if projectile hit an enemy and applies damage if true.
     * @param x
     * @param y
     * @param type   Projectile's type.
     * @return  1 on hit, 0 on miss.
     */
    private int hitEnemy(int x, int y, byte type) {
        // Scans every living enemy, in view or not, and applies damage from the first one whose
        // frame-0 box contains the point. A hit returns 1 even when the enemy survives, so the
        // shot is consumed.
        for (int j = 0; j < enemies.length; j++) {
            if (enemies[j].health > 0) {
                byte t = enemies[j].type;

                // enemy rectangle
                int oX = FontData.glyphLayouts[t][0][4];
                int oY = FontData.glyphLayouts[t][0][5];

                int eX = enemies[j].x - oX;
                int eY = enemies[j].y - oY;
                if (inRect(eX, eY, eX + FontData.glyphLayouts[t][0][2], eY + FontData.glyphLayouts[t][0][3], x, y)) {

                    // auto fire deals 40% less damage
                    if (autoFire) {
                        // Integer reduction: a damage value of 25 becomes 25 - 25 * 40 / 100 = 15.
                        enemies[j].health -= damageTable[type * 3 + 1] - damageTable[type * 3 + 1] * 40 / 100;
                    } else {
                        enemies[j].health -= damageTable[type * 3 + 1];
                    }

                    if (enemies[j].health <= 0) {

                        if (t == 2 || t == 0 || t == 1 || t == 11) {
                            // Counted types give back their active slot. The clamp keeps the count
                            // from going negative when an enemy is killed twice over.
                            activeEnemyCount--;
                        }

                        if (activeEnemyCount < 0) {
                            activeEnemyCount = 0;
                        }

                        if (enemies[j].type == 2) {
                            // Killing a type 2 forces combo to 11, so maybeDropPowerUp's random
                            // drop check passes at once.
                            combo = 10;
                        }

                        combo++;
                        enemies[j].health = 0;
                        enemies[j].frame = 0;
                        // Kill order: the score popup and explosion use the enemy's position
                        // before it is cleared, and maybeDropPowerUp reads combo, which this kill
                        // just raised.
                        addKillScore(j);

                        addParticle(enemies[j].x, enemies[j].y, (byte) 1);
                        maybeDropPowerUp(j);

                        enemies[j].flags = 0;

                        // Any boss kill resumes scrolling. Bosses 13 and 14 also end the level
                        // directly: landing is skipped, gameState becomes 1 and its 3-second timer
                        // starts.
                        if (enemies[j].boss) {
                            scrollStopped = false;
                            bossInView = false;
                            if (t == 13 || t == 14) {
                                // final boss destroyed: finish the level
                                scrollOffsetTick = 0;
                                gameOver = true;
                                scrollStopped = true;
                                levelActive = false;
                                activeEnemyCount = 0;
                                gameState = 1;
                                stateStartTime = System.currentTimeMillis();
                            }
                        }
                    } else {
                        // Shows the enemy's health bar in drawEnemies/drawEnemyParts while
                        // hitFlash stays positive.
                        enemies[j].hitFlash = 10;
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    // Power Ups Drop:

    private void maybeDropPowerUp(int idx) {
        // Called on each kill to decide whether the enemy drops a pickup that falls straight down
        // 320 px. The extra-life countdown is checked first; if it does not fire, the spread
        // countdown or else the combo drop is tried.
        if (waveDelay > 0) {
            waveDelay--;
            if (waveDelay == 0) {
                MovingSprite p = new MovingSprite();
                p.x = enemies[idx].x;
                p.y = enemies[idx].y;
                p.targetX = enemies[idx].x;
                p.targetY = enemies[idx].y + 320;
                p.speed = 1;
                initLine(p);
                p.type = 1;
                powerUps.addElement(p);
                combo = 0;
                return;
            }
        }

        // While the guaranteed spread drop is pending, combo drops are withheld, though combo
        // keeps counting.
        if (waveSpawnPending) {
            bossDelay--;
            if (bossDelay == 0) {
                waveSpawnPending = false;
                MovingSprite p = new MovingSprite();
                p.x = enemies[idx].x;
                p.y = enemies[idx].y;
                p.targetX = enemies[idx].x;
                p.targetY = enemies[idx].y + 320;
                p.speed = 1;
                initLine(p);
                p.type = 0;
                powerUps.addElement(p);
                combo = 0;
            }
        } else if (combo > 5) {
            // combo is at least 6 here and chance at most 4, so the drop always follows; only the
            // type is random.
            int chance = randomInt(5);
            if (enemies[idx].type == 2) {
                chance = 0;
            }

            if (chance <= combo) {
                byte type;
                do {
                    // Redraws until the type is 2..9, since life (1) and spread (0) pickups come
                    // only from the countdowns above.
                    type = (byte) randomInt(10);
                } while (type == 0 || type == 1);

                combo = 0;
                MovingSprite p = new MovingSprite();
                p.x = enemies[idx].x;
                p.y = enemies[idx].y;
                p.targetX = enemies[idx].x;
                p.targetY = enemies[idx].y + 320;
                p.speed = 1;
                initLine(p);
                p.type = type;
                powerUps.addElement(p);
            }
        }
    }

    /**
     * Moves each active, living, moving enemy along its current line, then picks its next target
     * once it arrives. A loaded path is followed waypoint by waypoint, an adjustTable pattern is
     * cycled, and with neither it wanders near the player. It finally updates the aiming frames of
     * turret-type enemies.
     */
    private void updateEnemies() {
        int offsetY = mapHeight * tileSize - scrollX;
        int adjustY = offsetY + playerY;

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].flags == 0 || enemies[i].health == 0 || !enemies[i].moving) {
                continue;
            }

            Enemy enemy = enemies[i];
            final byte t = enemy.type;

            for (int j = 0; j < enemy.speed; j++) {
                stepEnemyLine(enemies[i]);
            }

            // adjustTable holds (dx, dy, speed) triples per type. A length of 0 means no pattern
            // and 1 means no retargeting.
            int pathLength = 0;
            if (t < FontData.adjustTable.length && FontData.adjustTable[t].length > 0) {
                pathLength = FontData.adjustTable[t].length;
            }

            // adjust enemy coordinates at the top
            if (pathLength == 0) {
                // Without a pattern, enemies ride along with the scroll. Scrolling lowers offsetY
                // by 1 per tick, so moving up 1 px per tick keeps their screen position fixed once
                // they are 40 px in. Type 14 is held between 12 and 25 px below the top, and type
                // 13 switches to speed 1 instead.
                if (enemies[i].type == 13) {
                    if (enemies[i].y > offsetY + 40) {
                        enemies[i].speed = 1;
                    }
                } else if (enemies[i].type == 14) {
                    if (enemies[i].y > offsetY + 12) {
                        enemies[i].y--;
                        enemies[i].targetY--;
                        if (enemies[i].y > offsetY + 25) {
                            int d = enemies[i].y - (offsetY + 25);
                            enemies[i].y -= d;
                            enemies[i].targetY -= d;
                        }
                    }
                } else if (enemies[i].y > offsetY + 40) {
                    enemies[i].y--;
                    enemies[i].targetY--;
                }
            }

            if (enemy.arrived == 1) {
                // Waypoints are consumed in order and the last one is repeated. Boss 13 stops the
                // scroll once it sits on its final waypoint.
                if (enemies[i].path != null && enemies[i].health > 0) {
                    enemy.targetX = enemy.path[enemy.pathIndex * 2];
                    enemy.targetY = enemy.path[enemy.pathIndex * 2 + 1];
                    initEnemyLine(enemies[i]);
                    enemy.pathIndex++;
                    if (enemy.pathIndex == enemy.path.length / 2) {
                        enemy.pathIndex--;
                        if (enemy.type == 13 && enemy.targetX == enemy.x && enemy.targetY == enemy.y) {
                            scrollStopped = true;
                        }
                    }
                } else if (pathLength > 1) {
                    // Pattern moves are relative to the current position, and each sets its own
                    // speed; the index wraps to repeat the pattern.
                    enemy.speed = (byte) FontData.adjustTable[t][enemy.pathIndex * 3 + 2];
                    enemy.targetX = enemy.x + FontData.adjustTable[t][enemy.pathIndex * 3];
                    enemy.targetY = enemy.y + FontData.adjustTable[t][enemy.pathIndex * 3 + 1];
                    initEnemyLine(enemies[i]);

                    enemy.pathIndex++;
                    if (enemy.pathIndex == FontData.adjustTable[t].length / 3) {
                        enemy.pathIndex = 0;
                    }
                } else if (pathLength != 1) {
                    // set target near the player
                    if (enemy.lastTargetX != playerX) {
                        // Offsets from randomInt(20) become -9..10: values 11..19 map to -1..-9.
                        // When the player has moved, every sixth retarget heads straight for the
                        // player's x, and the others jitter around the enemy's own position.
                        if (enemy.retargetCounter <= 0) {
                            enemy.retargetCounter = 5;
                            enemy.lastTargetX = playerX;
                            enemy.targetX = playerX;

                            int offset = randomInt(20);
                            if (offset > 10) {
                                offset = (offset - 10) * -1;
                            }
                            enemy.targetY = enemy.y + offset;
                            // Type 14's wander target is held within 5 to 12 px below the screen
                            // top.
                            if (enemy.type == 14) {
                                if (enemy.targetY > offsetY + 12) {
                                    enemy.targetY = offsetY + 12;
                                }
                                if (enemy.targetY < offsetY) {
                                    enemy.targetY = offsetY + 5;
                                }
                            }
                        } else {
                            enemy.retargetCounter--;

                            int offset = randomInt(20);
                            if (offset > 10) {
                                offset = (offset - 10) * -1;
                            }
                            enemy.targetX = enemy.x + offset;

                            offset = randomInt(20);
                            if (offset > 10) {
                                offset = (offset - 10) * -1;
                            }
                            enemy.targetY = enemy.y + offset;
                        }
                    } else {
                        int offset = randomInt(20);
                        if (offset > 10) {
                            offset = (offset - 10) * -1;
                        }
                        enemy.targetX = enemy.x + offset;

                        // While the player holds still, jitter may not take the enemy more than 20
                        // px from the player's last x.
                        if (Math.abs(enemy.targetX - enemy.lastTargetX) > 20) {
                            enemy.targetX = enemy.lastTargetX;
                        }

                        offset = randomInt(20);
                        if (offset > 10) {
                            offset = (offset - 10) * -1;
                        }
                        enemy.targetY = enemy.y + offset;
                        if (enemy.type == 14) {
                            if (enemy.targetY > offsetY + 12) {
                                enemy.targetY = offsetY + 12;
                            }
                            if (enemy.targetY < offsetY) {
                                enemy.targetY = offsetY + 5;
                            }
                        }
                    }
                    initEnemyLine(enemies[i]);
                }
            }

            // Types 3..9 pick one of 8 frames facing the player. Each boss-13 turret takes a
            // 16-sector bearing minus 5, clamped to 0..8 frames, so they only swivel through part
            // of the circle.
            if (enemy.type == 3 || enemy.type == 4 || enemy.type == 5 || enemy.type == 6
                    || enemy.type == 7 || enemy.type == 8 || enemy.type == 9) {
                enemy.frame = (byte) aimSector(enemy.x, enemy.y, 8, playerX, adjustY, 0);
            } else if (enemy.type == 13) {
                int b = (byte) aimSector(enemy.x - 25, enemy.y - 12, 16, playerX, adjustY, 0);
                b -= 5;
                if (b < 0) {
                    b = 0;
                }
                if (b > 8) {
                    b = 8;
                }
                enemy.leftGunFrame = (byte) b;

                b = (byte) aimSector(enemy.x + 25, enemy.y - 12, 16, playerX, adjustY, 0);
                b -= 5;
                if (b < 0) {
                    b = 0;
                }
                if (b > 8) {
                    b = 8;
                }
                enemy.rightGunFrame = (byte) b;
            }
        }
    }

    /**
     * Inclusive on all four edges.
     */
    private static boolean inRect(int minX, int minY, int maxX, int maxY, int x, int y) {
        if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
            return true;
        }
        return false;
    }

    /**
     * Empties every shared shot and effect list without recreating them, so held references stay
     * valid.
     */
    private void clearLists() {
        debris.removeAllElements();
        particles.removeAllElements();
        bullets.removeAllElements();
        sparks.removeAllElements();
        projectiles.removeAllElements();
        toRemove.removeAllElements();
        tempList.removeAllElements();
        expired.removeAllElements();
        flashes.removeAllElements();
    }

    /**
     * Starts over at level 1 with only main weapon 0 owned and 10 special ammo, and reloads level
     * 1's map. Score is zeroed last, after the load.
     */
    public final void resetGame() {
        lives = 3;
        level = 1;
        weaponLevels[0] = -1;
        weaponLevels[1] = 0;
        weaponLevels[2] = 0;
        weaponLevels[3] = 0;
        weaponLevels[4] = 0;
        weaponLevels[5] = 10;
        weaponLevels[6] = 0;
        weaponLevels[7] = 0;
        loadLevel(level);
        score = 0;
    }

    /**
     * Resets per-level state and starts the level's dialog. startDialog sets dialogState to 0, so
     * update does nothing until the player pages through it. Must follow loadLevel for the same
     * level, since it clears the shot list and resets the scroll to the map's bottom.
     */
    public final void startLevel() {
        freezeStart = 0L;
        flashActive = false;
        // Every third level guarantees an extra-life drop after 5 to 7 kills.
        if (level % 3 == 0 && level != 1) {
            waveDelay = 5 + randomInt(3);
        }
        healTimer = 0;
        lifeBlinkStart = 0L;
        gameState = 0;
        stateStartTime = 0L;
        levelActive = true;
        // Turns the level menu's header row from a separator into an action (screen 23, handled as
        // screen 10), so a game in progress can be resumed.
        levelMenu[0][1] = 0;
        if (level > 1) {
            waveSpawnPending = true;
            bossDelay = 1 + randomInt(3);
        } else {
            waveSpawnPending = false;
        }
        effects.removeAllElements();
        levelFlag = 0;
        health = 100;
        powerStart = 0L;
        powerTimer = 0;
        powerBlink = false;
        hasBomb = false;
        hasNuke = false;
        rapidFire = false;
        scrollStopped = false;
        scrollX = 320;
        playerX = 120;
        playerY = 190;
        gameOver = false;
        bossInView = false;
        scrollOffsetTick = 30;
        // A level chosen from the menu starts with the upgrades it would have earned, but with
        // full lives and zero score.
        if (pendingReset) {
            grantStartWeapons();
            lives = 3;
            score = 0;
        }
        pendingReset = false;
        selectBestWeapons();
        combo = 0;
        paused = false;
        activeEnemyCount = 0;
        startDialog(level - 1);
        // The null check covers a startLevel run before loadStep 0 has created the lists.
        if (projectiles != null) {
            projectiles.removeAllElements();
        }
    }

    /**
     * Replays level - 2 spread upgrades, one fewer past level 6 and one more fewer past level 12,
     * with the same unlock rules as the pickup. Level 8 gives 5: starting from 0, spread goes 1,
     * 2, then the third unlocks the next main weapon and resets to 0, then 1, 2.
     */
    private void grantStartWeapons() {
        int upgrades = level - 2;
        if (level > 6) {
            upgrades--;
        }
        if (level > 12) {
            upgrades--;
        }
        for (int i = 0; i < upgrades; i++) {
            spreadLevel++;
            savedCombo = spreadLevel;
            if (spreadLevel >= 3) {
                savedCombo = 2;
                spreadLevel = 2;
                if (weaponLevels[4] != -1) {
                    spreadLevel = 0;
                    if (weaponLevels[1] == 0) {
                        weaponLevels[1] = -1;
                    } else if (weaponLevels[2] == 0) {
                        weaponLevels[2] = -1;
                    } else if (weaponLevels[3] == 0) {
                        weaponLevels[3] = -1;
                    } else if (weaponLevels[4] == 0) {
                        weaponLevels[4] = -1;
                    }
                }
            }
        }
    }

    /**
     * Selects the highest owned main weapon (nonzero level, counting down from 4) and the highest
     * special slot with ammo. specialWeapon ends at -1 when slots 5..7 are all empty.
     */
    private void selectBestWeapons() {
        selectedWeapon = 4;
        specialWeapon = 2;
        for (int i = 4; i >= 0 && weaponLevels[i] == 0; i--) {
            selectedWeapon--;
        }
        for (int i = weaponLevels.length - 1; i >= 5; i--) {
            if (weaponLevels[i] > 0) {
                return;
            }
            specialWeapon--;
        }
    }

    /**
     * Re-chooses the special weapon alone, for example after ammo runs out. With ammo only in slot
     * 6 it ends at 1.
     */
    private void updateSpecialWeapon() {
        specialWeapon = 2;
        for (int i = weaponLevels.length - 1; i >= 5; i--) {
            if (weaponLevels[i] > 0) {
                return;
            }
            specialWeapon--;
        }
    }

    /**
     * Adds the type's points and launches a popup showing them, rising 150 px at 2 px per tick.
     * Popups on the right half shift 10 px left.
     */
    private void addKillScore(int idx) {
        byte t = enemies[idx].type;
        score += enemyScores[t];
        Enemy enemy = enemies[idx];
        MovingSprite popup = new MovingSprite();
        popup.x = enemy.x;
        popup.y = enemy.y;
        popup.targetY = popup.y - 150;
        if (popup.x > 120) {
            popup.x -= 10;
        }
        popup.targetX = popup.x;
        popup.speed = 2;
        popup.value = enemyScores[t];
        initLine(popup);
        effects.addElement(popup);
    }

    /**
     * Draws health, score, the weapon column, special ammo, bonus icons and lives, all cut from
     * the bars and bonus sheets through clip windows.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, 103, 24);
        g.drawImage(barsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(137, 0, 103, 24);
        g.drawImage(barsImage, 137, -22, Graphics.TOP | Graphics.LEFT);
        // Health bar clip width is 95 * health / 100, so 50 health shows 47 px.
        g.setClip(5, 7, 95 * health / 100, 11);
        g.drawImage(barsImage, 5, -41, Graphics.TOP | Graphics.LEFT);
        drawNumberPadded(g, 152, 9, score, 8);

        // main weapons
        int slot = 0;
        // Owned main weapons stack 6 px apart, and the selected one is redrawn highlighted at 43 +
        // 6 * selectedWeapon.
        int slotY = 43;
        int lastWeapon = 0;
        for (int i = 0; i < 5; i++) {
            if (weaponLevels[slot] != 0) {
                lastWeapon = i;
                g.setClip(0, slotY, 25, 23);
                g.drawImage(barsImage, -26, slotY - 59, Graphics.TOP | Graphics.LEFT);
                g.setClip(10, 43 + 6 * i + 3, 7, 17);
                g.drawImage(bonusRImage, 10 - i * 7, 43 + 6 * i + 3, Graphics.TOP | Graphics.LEFT);
                slotY += 6;
            }
            slot++;
        }
        g.setClip(0, 43 + 6 * selectedWeapon, 25, 23);
        g.drawImage(barsImage, 0, -16 + 6 * selectedWeapon, Graphics.TOP | Graphics.LEFT);
        g.setClip(10, 43 + 6 * selectedWeapon + 3, 7, 17);
        g.drawImage(bonusRImage, 10 - selectedWeapon * 7, 43 + 6 * selectedWeapon + 3, Graphics.TOP | Graphics.LEFT);

        // special weapons
        int specialY = 43 + 6 * lastWeapon + 35;
        // Owned specials stack below the main weapons. Only the last owned slot, not necessarily
        // specialWeapon, gets the highlight and a two-digit ammo count.
        int shown = -1;
        int lastSpecial = -1;
        int specialTop = specialY;
        for (int i = 0; i < 3; i++) {
            if (weaponLevels[slot] != 0) {
                shown++;
                g.setClip(0, specialY, 25, 43);
                g.drawImage(barsImage, -26, specialY - 83, Graphics.TOP | Graphics.LEFT);
                specialY += 6;
                lastSpecial = i;
            }
            slot++;
        }
        if (lastSpecial >= 0) {
            lastSpecial += 5;
            g.setClip(0, specialTop + 6 * shown, 25, 43);
            g.drawImage(barsImage, 0, specialTop - 83 + 6 * shown, Graphics.TOP | Graphics.LEFT);
            g.setClip(11, specialY + 1, 7, 17);
            g.drawImage(bonusRImage, 11 - lastSpecial * 7, specialY + 1, Graphics.TOP | Graphics.LEFT);
            drawSmallNumber(g, 6, specialY + 20, weaponLevels[lastSpecial], 2);
        }

        // bonus icons
        int iconY = 43;
        // Bonus icons stack down the right edge in the order bomb, nuke, rapid fire, shield.
        if (hasBomb) {
            g.setClip(222, 43, 18, 13);
            g.drawImage(bonusBarImage, 222, 43, Graphics.TOP | Graphics.LEFT);
            iconY += 17;
        }
        if (hasNuke) {
            g.setClip(222, iconY, 18, 13);
            g.drawImage(bonusBarImage, 204, iconY, Graphics.TOP | Graphics.LEFT);
            iconY += 17;
        }
        if (rapidFire) {
            g.setClip(222, iconY, 18, 13);
            g.drawImage(bonusBarImage, 168, iconY, Graphics.TOP | Graphics.LEFT);
            iconY += 18;
        }
        if (powerTimer > 0) {
            g.setClip(222, iconY, 18, 15);
            g.drawImage(bonusBarImage, 186, iconY, Graphics.TOP | Graphics.LEFT);
        }

        // lives
        g.setClip(0, 169, 23, 55);
        // Lives stack upward from y 206 in steps of 17 px. During a blink only the top icon
        // flickers, toggling every 50 ms, and after 3000 ms drawHud clears the blink.
        g.drawImage(barsImage, -52, 110, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < lives; i++) {
            if (lifeBlinkStart > 0L && i == lives - 1) {
                if (lifeBlinkOn) {
                    g.setClip(4, 223 - 17 * i - 17, 15, 15);
                    g.drawImage(barsImage, -72, 121 - 17 * i - 17, Graphics.TOP | Graphics.LEFT);
                }
                if (System.currentTimeMillis() - lifeBlinkStart > 3000L) {
                    lifeBlinkStart = 0L;
                    continue;
                }
                if (System.currentTimeMillis() - lifeBlinkToggle > 50L) {
                    lifeBlinkToggle = System.currentTimeMillis();
                    lifeBlinkOn = !lifeBlinkOn;
                }
                continue;
            }
            g.setClip(4, 223 - 17 * i - 17, 15, 15);
            g.drawImage(barsImage, -72, 121 - 17 * i - 17, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fires the main weapon (mode 0) or, for any other mode, one special shot. Nothing fires
     * during the landing or while the player is hidden after a hit. Special shots use up ammo, and
     * an emptied slot makes updateSpecialWeapon pick another.
     */
    public final void fireWeapon(int mode) {
        if (gameOver) {
            return;
        }
        if (freezeStart > 0L) {
            return;
        }
        int offsetY = mapHeight * tileSize - scrollX;
        int adjustY = offsetY + playerY;
        int x = playerX;
        int y = adjustY;
        byte weapon;
        if (mode == 0) {
            weapon = selectedWeapon;
        } else {
            if (specialWeapon < 0) {
                return;
            }
            if (weaponLevels[5 + specialWeapon] == 0) {
                return;
            }
            weapon = (byte) (5 + specialWeapon);
            weaponLevels[5 + specialWeapon]--;
            if (weaponLevels[5 + specialWeapon] == 0) {
                updateSpecialWeapon();
            }
        }
        if (mode == 0) {
            // shotPatterns[spread][direction] lists (dx, dy) pairs of muzzle offsets; each pair
            // fires one shot of the selected weapon type at speed 10.
            int count = FontData.shotPatterns[spreadLevel][direction].length / 2;
            for (int i = 0; i < count; i++) {
                addPlayerShot(x + FontData.shotPatterns[spreadLevel][direction][i * 2],
                        y + FontData.shotPatterns[spreadLevel][direction][i * 2 + 1], 10, weapon);
            }
            return;
        }
        // special weapons fire from alternating sides
        addPlayerShot(x + FontData.shotPatterns[1][direction][specialSide * 2],
                y + FontData.shotPatterns[1][direction][specialSide * 2 + 1], 10, weapon);
        // Special shots use the two muzzle positions of spread row 1, alternating between them.
        specialSide++;
        if (specialSide == 2) {
            specialSide = 0;
        }
    }

    /**
     * Draws shadows, body, optional overlay and rotor, each from a 6-value frame entry (sheet x,
     * sheet y, width, height, anchor x, anchor y). Body frames are indexed by direction; rotor
     * frames by direction * 18 + rotorFrame * 6.
     */
    private void drawPlayer(Graphics g) {
        // The player stays hidden for 2000 ms after losing a life; the first draw after that
        // clears freezeStart, which re-enables firing.
        if (freezeStart > 0L) {
            if (System.currentTimeMillis() - freezeStart <= 2000L) {
                return;
            }
            freezeStart = 0L;
        }
        int frame = direction * 6;
        int rotor = rotorFrame * 6 + direction * 18;
        int shadow = rotorFrame * 6;
        int y = playerY;
        int x = playerX;
        if (gameOver) {
            // landing
            x = player.x;
            // During the landing the sprite follows player's world position. As scrollOffsetTick
            // falls from 30 to 0 the body drops 30 px and the shadow rises to meet it.
            int offsetY = mapHeight * tileSize - scrollX;
            y = player.y - offsetY + 30 - scrollOffsetTick;
            g.setClip(x - 25 + 5, y - 26 + scrollOffsetTick, 50, 79);
            g.drawImage(shadowImage, x - 35 - 25 + 5, y - 0 - 26 + scrollOffsetTick, 0);
        } else {
            g.setClip(x - FontData.shadowFrames[frame + 4] + 5, y - FontData.shadowFrames[frame + 5] + 30,
                    FontData.shadowFrames[frame + 2], FontData.shadowFrames[frame + 3]);
            g.drawImage(shadowImage, x - FontData.shadowFrames[frame] - FontData.shadowFrames[frame + 4] + 5,
                    y - FontData.shadowFrames[frame + 1] - FontData.shadowFrames[frame + 5] + 30, 0);
            g.setClip(x - FontData.rotorShadowFrames[shadow + 4] + 5, y - FontData.rotorShadowFrames[shadow + 5] + 30,
                    FontData.rotorShadowFrames[shadow + 2], FontData.rotorShadowFrames[shadow + 3]);
            g.drawImage(rShadowImage,
                    x - FontData.rotorShadowFrames[shadow] - FontData.rotorShadowFrames[shadow + 4] + 5,
                    y - FontData.rotorShadowFrames[shadow + 1] - FontData.rotorShadowFrames[shadow + 5] + 30,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(x - FontData.widthTableA[frame + 4], y - FontData.widthTableA[frame + 5],
                FontData.widthTableA[frame + 2], FontData.widthTableA[frame + 3]);
        g.drawImage(helicopterImage, x - FontData.widthTableA[frame] - FontData.widthTableA[frame + 4],
                y - FontData.widthTableA[frame + 1] - FontData.widthTableA[frame + 5], 0);
        if (flashActive) {
            g.setClip(x - FontData.armFrames[frame + 4], y - FontData.armFrames[frame + 5],
                    FontData.armFrames[frame + 2], FontData.armFrames[frame + 3]);
            g.drawImage(armImage, x - FontData.armFrames[frame] - FontData.armFrames[frame + 4],
                    y - FontData.armFrames[frame + 1] - FontData.armFrames[frame + 5], 0);
            if (System.currentTimeMillis() - flashStart > 4000L) {
                flashActive = false;
            }
        }
        if (powerTimer > 0) {
            // In the shield's last 60 counts the overlay toggles on even counts, so it flickers
            // before ending.
            if (powerTimer < 60 && powerTimer % 2 == 0) {
                powerBlink = !powerBlink;
            }
            if (powerBlink) {
                g.setClip(x - FontData.armFrames[frame + 4], y - FontData.armFrames[frame + 5],
                        FontData.armFrames[frame + 2], FontData.armFrames[frame + 3]);
                g.drawImage(armImage, x - FontData.armFrames[frame] - FontData.armFrames[frame + 4],
                        y - FontData.armFrames[frame + 1] - FontData.armFrames[frame + 5], 0);
            }
        }
        g.setClip(x - FontData.rotorFrames[rotor + 4], y - FontData.rotorFrames[rotor + 5],
                FontData.rotorFrames[rotor + 2], FontData.rotorFrames[rotor + 3]);
        g.drawImage(rotorImage, x - FontData.rotorFrames[rotor] - FontData.rotorFrames[rotor + 4],
                y - FontData.rotorFrames[rotor + 1] - FontData.rotorFrames[rotor + 5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances the view 1 px per tick unless held. It clamps at the map's top end and, once no
     * counted enemies remain, starts the landing flight at speed 3 to the first landing pad, or in
     * place if none exists. During the landing it moves the player and lowers it when the flight
     * ends; otherwise it steers the player 5 px per tick.
     */
    private void scrollMap() {
        if (!scrollStopped) {
            scrollX++;
        }
        if (!bossInView && scrollX >= mapHeight * tileSize) {
            scrollX = mapHeight * tileSize - 1;
            if (activeEnemyCount == 0 && !gameOver) {
                // end of map: fly to the landing pad
                gameOver = true;
                int pad = findLandingPad();
                int offsetY = mapHeight * tileSize - scrollX;
                player.y = offsetY + playerY;
                player.x = playerX;
                player.speed = 3;
                if (pad >= 0) {
                    // The target is the pad's center minus 30 px, matching the 30 px the descent
                    // adds in drawPlayer.
                    int point = ((0xff & groundObjects[pad][0]) - 150) * 4;
                    player.targetX = groundObjects[pad][1] * tileSize + groundObjects[pad][3]
                            + FontData.codeTable[point + 2] / 2;
                    player.targetY = groundObjects[pad][2] * tileSize + groundObjects[pad][4]
                            + FontData.codeTable[point + 3] / 2 - 30;
                } else {
                    player.targetX = player.x;
                    player.targetY = player.y;
                }
                initLine(player);
            }
        }
        if (gameOver) {
            for (int i = 0; i < player.speed; i++) {
                stepLine(player);
            }
            if (player.done == 1) {
                scrollOffsetTick--;
                if (scrollOffsetTick < 0) {
                    scrollOffsetTick = 0;
                    levelActive = false;
                    // The timestamp is set only on the first tick of state 1, so the 3000 ms timer
                    // in update is not restarted.
                    if (gameState == 0) {
                        stateStartTime = System.currentTimeMillis();
                    }
                    gameState = 1;
                }
            }
        } else {
            if (scrollX >= mapHeight * tileSize) {
                scrollX = mapHeight * tileSize - 1;
            }
            // Steering stops at this margin from either screen edge.
            int margin = FontData.widthTableA[10];
            if (direction == 0) {
                if (playerX > margin) {
                    playerX -= 5;
                }
            } else if (direction == 2 && playerX < 240 - margin) {
                playerX += 5;
            }
        }
        rotorFrame++;
        if (rotorFrame == 3) {
            rotorFrame = 0;
        }
    }

    /**
     * One game tick. Healing runs first. A finished level only scrolls and times out to state 2
     * after 3000 ms. An open dialog or a pause freezes everything. Otherwise the order is scroll,
     * enemy attacks, player fire, shot and pickup updates, timers, animation, and enemy movement.
     */
    public final void update() {
        if (healTimer > 0) {
            health += 2;
            if (health > 100) {
                health = 100;
            }
            healTimer -= 2;
        }

        if (gameState != 0) {
            moveScroll();
            if (System.currentTimeMillis() - stateStartTime > 3000L) {
                gameState = 2;
            }
            return;
        }

        if (dialogState == 0) {
            return;
        }

        if (paused) {
            return;
        }

        scrollMap();

        updateEnemyAttacks();

        // Auto fire shoots every 300 ms. Without it, only a rapid-fire burst fires on its own, one
        // shot per 100 ms until burstShots runs out.
        if (autoFire) {
            if (System.currentTimeMillis() - lastFireTime > 300L) {
                lastFireTime = System.currentTimeMillis();
                fireWeapon(0);
            }
        } else if (rapidFire && burstShots > 0 && System.currentTimeMillis() - lastShootTime > 100L) {
            lastShootTime = System.currentTimeMillis();
            burstShots--;
            fireWeapon(0);
        }

        // Rapid fire lasts 15000 ms from pickup and then restores the saved spread.
        if (rapidFire && System.currentTimeMillis() - warningTime > 15000L) {
            rapidFire = false;
            spreadLevel = savedCombo;
        }

        updateProjectiles();
        updateEffects();
        updatePowerUps();
        updateParticles();

        if (powerTimer > 0 && System.currentTimeMillis() - powerStart > 1000L) {
            powerTimer--;
        }

        // Only active enemies count down their attack cooldown and animate; animated types loop
        // through every frame of their layout.
        for (int i = 0; i < enemies.length; i++) {
            if ((enemies[i].flags & 1) == 1) {
                byte t = enemies[i].type;
                if (enemies[i].attackCooldown > 0) {
                    enemies[i].attackCooldown--;
                }

                if (animated[t]) {
                    int enemyFrame = FontData.glyphLayouts[t].length;

                    enemies[i].frame++;
                    if (enemies[i].frame >= enemyFrame) {
                        enemies[i].frame = 0;
                    }
                    enemies[i].flags |= 4;
                }
            }
        }

        updateEnemies();
    }

    /**
     * Copies unlocked[i - 1] into the enabled column of level rows 1..18, leaving the header and
     * back rows untouched.
     */
    public final void refreshEnemyCosts() {
        int last = levelMenu.length - 1;
        for (int i = 1; i < last; i++) {
            levelMenu[i][6] = unlocked[i - 1];
        }
    }

    /**
     * Mirrors the stored flags into the options toggles so paintMenu shows their current state.
     */
    private static void syncOptions() {
        optionsMenu[0][5] = autoFire ? 1 : 0;
        optionsMenu[1][5] = musicEnabled ? 1 : 0;
    }

    /**
     * Draws the current submenu in a bordered box, 178 px wide for levels and 150 otherwise. Up to
     * 6 rows are drawn 17 px apart from y 107, starting at pageStart counted over non-separator
     * rows. Disabled actions use the second font, toggles append strings[28 + state], and the
     * cursor frame surrounds row cursorRow.
     */
    public final void paintMenu(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        int k = 150;
        if (menuState == 1) {
            k = 178;
        } else if (menuState == 2) {
            k = 150;
        }
        int j1 = (240 - k) / 2;
        g.fillRect(j1 + 2, 94, k - 4, 125);
        drawBorder(g, j1, 92, k, 130);
        g.setClip(0, 0, 240, 320);
        int i1 = (240 - titleImage.getWidth()) / 2;
        g.drawImage(titleImage, i1, 0, 0);

        int currTotal = 0;
        int menuItem = 0;
        int length = menuTable.length;
        int currItem = 107;
        for (int i = 0; i < length; i++) {
            if (menuTable[i][1] != 3) {
                if (menuState == menuTable[i][2] && currTotal >= pageStart) {
                    if (menuItem == 6) {
                        return;
                    }

                    if (menuTable[i][1] == 0) {
                        int k2 = (240 - TextRenderer.measureWidth(strings[menuTable[i][0]], 0, -1, 0)) / 2;
                        // locked items use the second font
                        if (menuTable[i][6] == 0) {
                            TextRenderer.drawWrapped(g, fontImage2, strings[menuTable[i][0]], k2, currItem, 0, -1, false, 240, 0);
                        } else {
                            TextRenderer.drawWrapped(g, fontImage, strings[menuTable[i][0]], k2, currItem, 0, -1, false, 240, 0);
                        }
                    } else if (menuTable[i][1] == 2) {
                        int width1 = TextRenderer.measureWidth(strings[menuTable[i][0]], 0, -1, 0);
                        final int state = menuTable[i][5];
                        int k2 = (240 - (width1 + TextRenderer.measureWidth(strings[28 + state], 0, -1, 0) + 2)) / 2;

                        TextRenderer.drawWrapped(g, fontImage, strings[menuTable[i][0]], k2, currItem, 0, -1, false, 240, 0);
                        TextRenderer.drawWrapped(g, fontImage, strings[28 + state], k2 + width1 + 2, currItem, 0, -1, false, 240, 0);
                    }
                    if (menuItem == cursorRow) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(231, 213, 9);
                        g.drawRect(j1 + 5, currItem - 2, k - 10, 17);
                        g.drawRect(j1 + 5, currItem - 2, 1, 17);
                    }
                    currItem += 17;
                    menuItem++;
                }
                currTotal++;
            }
        }
    }

    /**
     * Background scroll used outside play; it wraps back to 320 at the map's end so the view never
     * passes the top.
     */
    public final void moveScroll() {
        scrollX++;
        if (scrollX >= mapHeight * tileSize) {
            scrollX = 320;
        }
    }

    /**
     * Lists each stored name with its zero-padded score, one row every 14 px.
     */
    private void drawHighScores(Graphics g) {
        drawPanel(g);

        byte[] name;
        int posY = 90;

        for (int i = 0, size = highScoreNames.size(); i < size; i++) {
            name = (byte[]) highScoreNames.elementAt(i);
            TextRenderer.drawWrapped(g, fontImage, name, 51, posY, 0, -1, false, 240, 0);
            TextRenderer.drawWrapped(g, fontImage, scoreStrings[i], 140, posY, 0, -1, false, 240, 0);
            posY += 14;
        }
        g.setClip(4, 296, 55, 24);
        g.drawImage(softkeyImage, -42, 296, 0);
    }

    /**
     * Like drawHighScores, but row index shows the name being typed with its cursor, and the
     * multi-tap hint appears at the top right.
     */
    private void drawHighlightedScores(Graphics g, int index) {
        drawPanel(g);

        byte[] name;
        int posY = 90;
        int posX = 50;
        int idx = 0;

        for (int i = 0, size = highScoreNames.size(); i < size; i++) {
            if (idx == index) {
                drawRow(g, posX, posY);
                TextRenderer.drawWrapped(g, fontImage, scoreStrings[idx], 100, posY, 0, -1, false, 240, 0);
            } else {
                name = (byte[]) highScoreNames.elementAt(idx);
                TextRenderer.drawWrapped(g, fontImage, name, posX, posY, 0, -1, false, 240, 0);
                TextRenderer.drawWrapped(g, fontImage, scoreStrings[idx], 100, posY, 0, -1, false, 240, 0);
            }
            idx++;
            posY += 14;
        }
        drawKeyHint(g);
    }

    /**
     * Black panel with a border under the centered title image, shared by both score screens.
     */
    private void drawPanel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(47, 82, 146, 155);
        drawBorder(g, 45, 80, 150, 160);
        g.setClip(0, 0, 240, 320);
        int titleOffset = (240 - titleImage.getWidth()) / 2;
        g.drawImage(titleImage, titleOffset, 0, 0);
    }

    /**
     * Full-screen bordered panel over the map, used for text pages.
     */
    private void drawFrame(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(7, 7, 226, 288);
        drawBorder(g, 5, 5, 230, 293);
    }

    /**
     * Draws the dialog box: a portrait chosen by the current pair's speaker byte, then up to
     * linesPerPage wrapped lines from scrollOffset, 14 px apart.
     */
    private void drawDialog(Graphics g2) {
        g2.setClip(0, 0, 240, 320);
        g2.setColor(0);
        g2.fillRect(7, 243, screenWidth - 10 - 4, 50);
        drawBorder(g2, 5, 241, screenWidth - 10, 55);

        final byte[] k = (byte[]) levelData.elementAt(dialogIndex);
        byte event = k[dialogItem * 2];
        // speaker portrait
        if (event == commanderSpeaker) {
            g2.setClip(0, 0, 240, 320);
            g2.drawImage(comImage, 12, 248, 0);
        } else {
            g2.setClip(12, 247, 42, 42);
            g2.drawImage(barsImage, -65, 189, 0);
        }

        for (int i = 0; i < linesPerPage; i++) {
            if (i + scrollOffset >= lines.size()) {
                return;
            }

            final byte[] line = (byte[]) lines.elementAt(scrollOffset + i);
            TextRenderer.drawWrapped(g2, fontImage, line, 55, 241 + i * 14 + 6, 0, -1, false, 240, 0);
        }
    }

    /**
     * Builds each score string padded to 6 digits and shifts each digit so '0' becomes code 1 and
     * '9' code 10. Scores must fit in six digits, since pad would otherwise be negative.
     */
    public final void prepareScores() {
        int size = highScoreNames.size();
        for (int i = 0; i < size; i++) {
            String zero = "000000";
            Integer score = (Integer) scores.elementAt(i);
            String value = "" + score.intValue();
            int tail = value.length();
            int pad = zero.length() - tail;
            String num = zero.substring(0, pad) + value;

            scoreStrings[i] = num.getBytes();
            for (int z = 0; z < scoreStrings[i].length; z++) {
                scoreStrings[i][z] = (byte) (scoreStrings[i][z] - '0' + 1);
            }
        }
    }

    /**
     * Draws an 11x11 corner at each end and tiles the top and bottom edges in 96-pixel pieces,
     * trimming the last. Width 150: (150 - 22) / 96 = 1, plus 1 since 128 > 96, gives 2 pieces;
     * the second is 96 - 53 - 11 = 32 px, so 96 + 32 fill the 128 px between corners.
     */
    private void drawBorder(Graphics g1, int x, int y, int width, int height) {
        // left up corner
        g1.setClip(x, y, 11, 11);
        g1.drawImage(barsImage, x, y - 128, 0);

        // right up corner
        g1.setClip(x + width - 11, y, 11, 11);
        g1.drawImage(barsImage, x + width - 107 - 11, y - 128, 0);

        // repeat the edges
        int count = (width - 22) / 96;
        if (width - 22 > 96) {
            count++;
        }

        for (int i = 0; i < count; i++) {
            int w = 96;
            if (x + 11 + i * 96 + 96 > x + width - 11) {
                w = 96 - (x + 11 + i * 96 + 96 - (x + width)) - 11;
            }

            g1.setClip(x + 96 * i + 11, y, w, 5);
            g1.drawImage(barsImage, x + 96 * i, y - 128, 0);

            g1.setClip(x + 96 * i + 11, y + height - 5, w, 5);
            g1.drawImage(barsImage, x + 96 * i, y - 128 + height - 5, 0);
        }

        // left down corner
        g1.setClip(x, y + height - 11, 11, 11);
        g1.drawImage(barsImage, x, y - 139 + height - 11, 0);

        // right down corner
        g1.setClip(x + width - 11, y + height - 11, 11, 11);
        g1.drawImage(barsImage, x + width - 107 - 11, y - 139 + height - 11, 0);
    }

    /**
     * One loading stage per call. Steps must run 0..7 in order, since step 0 loads config and
     * strings that step 6 (loadLevel) and step 7 (high scores) rely on. Returns step + 1; values
     * of 8 and above load nothing.
     */
    public final int loadStep(int step) {
        switch (step) {
            case 0:
                loadConfig();
                logoImage = TextRenderer.loadImage("/l.png");
                splashImage = TextRenderer.loadImage("/splash.png");
                loadStrings(readStrings(), readKey());
                initCollections();
                clearLists();
                break;
            case 1:
                roadImage = TextRenderer.loadImage("/roads.png");
                break;
            case 2:
                helicopterImage = TextRenderer.loadImage("/helicopter.png");
                rotorImage = TextRenderer.loadImage("/rotor.png");
                barsImage = TextRenderer.loadImage("/bars.png");
                softkeyImage = TextRenderer.loadImage("/softkey.png");
                break;
            case 3:
                titleImage = TextRenderer.loadImage("/title.png");
                numberImage = TextRenderer.loadImage("/numbers.png");
                fontImage = TextRenderer.loadImage("/fullfont.png");
                fontImage2 = TextRenderer.loadImage("/fullfont1.png");
                houseImage = TextRenderer.loadImage("/house.png");
                treeImage = TextRenderer.loadImage("/tree.png");
                break;
            case 4:
                enemyImage = TextRenderer.loadImage("/enemy.png");
                bull2Image = TextRenderer.loadImage("/bull2.png");
                bull3Image = TextRenderer.loadImage("/bull3.png");
                rocketImage = TextRenderer.loadImage("/rockets.png");
                rocket2Image = TextRenderer.loadImage("/rockets2.png");
                explosionImage = TextRenderer.loadImage("/explosion.png");
                break;
            case 5:
                bonusRImage = TextRenderer.loadImage("/bonus_r.png");
                bonusBarImage = TextRenderer.loadImage("/bonus_bar.png");
                b1Image = TextRenderer.loadImage("/b1.png");
                b2Image = TextRenderer.loadImage("/b2.png");
                // The shadow image is built from 1-bit rows in /shadow.bin, not loaded as a PNG.
                shadowImage = buildImage(readShorts("/shadow.bin"), 219, 185);
                rShadowImage = TextRenderer.loadImage("/rshadow.png");
                smallNumberImage = TextRenderer.loadImage("/num_r.png");
                armImage = TextRenderer.loadImage("/arm.png");
                break;
            case 6:
                loadLevel(level);
                comImage = TextRenderer.loadImage("/com.png");
                break;
            case 7:
                boxImage = TextRenderer.loadImage("/f.png");
                loadHighScores();
                refreshEnemyCosts();
                ScoreStore store = new ScoreStore();
                store.loadSettings();
                syncOptions();
                break;
            default:
                break;
        }

        step++;
        return step;
    }

    /**
     * Pads v with leading zeros to the given digit count and draws each digit from a sheet with
     * 10-pixel cells, advancing by that digit's width plus 1.
     */
    private void drawNumberPadded(Graphics g, int x, int y, int v, int digits) {
        String value = Integer.toString(v);
        while (value.length() < digits) {
            value = "0" + value;
        }
        final int n = value.length();
        final int[] widths = {8, 7, 8, 8, 9, 8, 8, 8, 8, 8};
        for (int i = 0; i < n; i++) {
            int z = value.charAt(i) - '0';
            g.setClip(x, y, widths[z], 11);
            g.drawImage(numberImage, x - z * 10, y, 0);
            x += widths[z] + 1;
        }
    }

    /**
     * Pads to the given digit count and draws digits from an 8-pixel fixed-width sheet.
     */
    private void drawSmallNumber(Graphics g, int x, int y, int v, int digits) {
        String value = Integer.toString(v);
        while (value.length() < digits) {
            value = "0" + value;
        }
        int n = value.length();

        for (int i = 0; i < n; ++i) {
            g.setClip(x + i * 8, y, 8, 8);
            final int z = value.charAt(i) - '0';
            g.drawImage(smallNumberImage, x + i * 8 - z * 8, y, 0);
        }
    }

    /**
     * Same as drawNumberPadded without padding; v must not be negative, since a '-' would index
     * outside widths.
     */
    private void drawNumber(Graphics g, int x, int y, int v) {
        String value = Integer.toString(v);
        int n = value.length();

        final int[] widths = {8, 7, 8, 8, 9, 8, 8, 8, 8, 8};
        for (int i = 0; i < n; i++) {
            int z = value.charAt(i) - '0';
            g.setClip(x, y, widths[z], 11);
            g.drawImage(numberImage, x - z * 10, y, 0);
            x += widths[z] + 1;
        }
    }

    /**
     * Splits the /strings resource into one string per line, dropping carriage returns; each
     * string must end with a newline to be kept. Each byte becomes one char, so the resource is
     * read as 8-bit text.
     */
    private Vector readStrings() {
        InputStream s1 = getClass().getResourceAsStream("/strings");
        Vector strings = new Vector();

        try {
            StringBuffer buffer = new StringBuffer();
            int i;
            while ((i = s1.read()) != -1) {
                if (i == '\r') {
                    continue;
                }
                if (i == '\n') {
                    strings.addElement(new String(buffer));
                    buffer = new StringBuffer();
                    continue;
                }
                buffer.append((char) i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("loadStringData error");
        } finally {
            close(s1);
        }
        System.out.println("loadStringData ok");
        return strings;
    }

    /**
     * Maps each character to its 1-based position in key. A space becomes 127, '|' becomes 128
     * (stored as byte -128), and characters missing from key become 0. nextLine treats 127 as a
     * space, 128 as a line break and 0 as the end of text.
     */
    private static byte[] encodeText(String s, String key) {
        final int length = s.length();
        byte[] buffer = new byte[length];

        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);

            if (c == ' ') {
                buffer[i] = (byte) 127;
            } else if (c == '|') {
                buffer[i] = (byte) 128;
            } else {
                buffer[i] = (byte) (key.indexOf(c) + 1);
            }
        }
        return buffer;
    }

    /**
     * Returns the first line of the /key resource, or an empty string when reading throws.
     */
    private String readKey() {
        InputStream s = getClass().getResourceAsStream("/key");
        StringBuffer buffer = new StringBuffer();
        String key = "";

        try {
            int i;
            while ((i = s.read()) != -1 && i != '\n') {
                buffer.append((char) i);
            }
            return new String(buffer);
        } catch (Exception e) {
        } finally {
            close(s);
        }
        return key;
    }

    /**
     * Replaces the string table with the encoded form of every line read.
     */
    private void loadStrings(Vector strings, String key) {
        int size = strings.size();
        this.strings = new byte[size][];

        for (int i = 0; i < size; i++) {
            final String value = (String) strings.elementAt(i);
            this.strings[i] = encodeText(value, key);
        }
    }

    /**
     * Advances menuCursor to the next non-separator row, stopping at the table's end. The visible
     * row stays within 0..5 by scrolling pageStart, so moving down from row 5 keeps the cursor on
     * row 5 and shows the next item.
     */
    public final void moveCursorDown() {
        int size = menuTable.length;
        for (int i = 0; i < size; i++) {
            if (menuCursor >= size - 1) {
                return;
            }
            menuCursor++;
            // skip separators
            if (menuTable[menuCursor][1] != 3) {
                break;
            }
        }
        cursorRow++;
        if (cursorRow >= 6) {
            cursorRow--;
            pageStart++;
        }
    }

    /**
     * Moves up one row unless that row is a separator, in which case the cursor stays put. At
     * visible row 0 the page scrolls back instead.
     */
    public final void moveCursorUp() {
        if (menuCursor <= 0) {
            return;
        }
        menuCursor--;

        if (menuTable[menuCursor][1] == 3) {
            menuCursor++;
            return;
        }
        cursorRow--;
        if (cursorRow < 0) {
            cursorRow = 0;
            pageStart--;
        }
    }

    /**
     * Acts on the row under the cursor. Rows with no submenu either switch screens, start an
     * enabled level, or flip a toggle. Rows with a submenu swap menuTable and put the cursor on
     * that submenu's first selectable row.
     */
    public final void selectMenuItem() {
        int size = menuTable.length;
        int idx;
        if ((idx = menuTable[menuCursor][3]) == -1) {
            if (menuTable[menuCursor][1] == 0) {
                if (menuTable[menuCursor][4] != 10) {
                    // Target 23 is routed to screen 10, resuming the game.
                    if (menuTable[menuCursor][4] == 23) {
                        AppController.getInstance().screen = 10;
                        return;
                    }
                    AppController.getInstance().screen = menuTable[menuCursor][4];
                    return;
                }
                // level selection
                if (menuTable[menuCursor][6] == 1) {
                    // Picking a level loads its map now; pendingReset makes the following
                    // startLevel grant the upgrades for levels above 1.
                    stopMusic();
                    levelActive = false;
                    level = menuTable[menuCursor][5];
                    pendingReset = level > 1;
                    loadLevel(level);
                    AppController.getInstance().screen = menuTable[menuCursor][4];
                    return;
                }
            } else {
                // Toggles flip column 5. In the options menu, rows 0 and 1 also flip autoFire and
                // music, and the settings are saved at once.
                menuTable[menuCursor][5] = menuTable[menuCursor][5] == 0 ? 1 : 0;
                if (menuTable[menuCursor][2] == 2) {
                    if (menuCursor == 0) {
                        autoFire = !autoFire;
                    } else if (menuCursor == 1) {
                        musicEnabled = !musicEnabled;

                        if (musicEnabled) {
                            playMusic();
                        } else {
                            stopMusic();
                        }
                    }

                    ScoreStore s = new ScoreStore();
                    s.saveSettings();
                    return;
                }
            }
        } else {
            if (idx == 0) {
                menuTable = mainMenu;
            } else if (idx == 2) {
                menuTable = optionsMenu;
            } else if (idx == 1) {
                menuTable = levelMenu;
            }

            menuCursor = 0;
            cursorRow = 0;
            pageStart = 0;
            for (int i = 0; i < size; i++) {
                if (menuTable[menuCursor][2] == idx && menuTable[menuCursor][1] != 3) {
                    menuState = idx;
                    return;
                }
                menuCursor++;
            }
        }
    }

    /**
     * Returns the first ground object of type 154, or -1 if the map has none.
     */
    private int findLandingPad() {
        for (int i = 0; i < groundObjects.length; i++) {
            if ((0xff & groundObjects[i][0]) == 154) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Spends the bomb and the nuke together. It kills every living, non-boss enemy within the view
     * and adds its score. Unlike hitEnemy it drops no pickups and leaves combo unchanged.
     */
    public final void useBomb() {
        if (!hasBomb && !hasNuke) {
            return;
        }
        if (hasBomb) {
            hasBomb = false;
        }
        if (hasNuke) {
            hasNuke = false;
        }
        int offsetY = mapHeight * tileSize - scrollX;
        visibleEnemies.removeAllElements();
        // destroy every visible enemy except bosses
        for (int i = 0; i < enemies.length; i++) {
            int enemyY = enemies[i].y;
            byte t = enemies[i].type;
            byte frame = enemies[i].frame;
            int halfH = FontData.glyphLayouts[t][frame][5];
            if (!(enemyY + halfH < offsetY || enemyY - halfH > offsetY + 320 || enemies[i].health == 0)
                    && !enemies[i].boss) {
                if (t == 2 || t == 0 || t == 1 || t == 11) {
                    activeEnemyCount--;
                }
                if (activeEnemyCount < 0) {
                    activeEnemyCount = 0;
                }
                addKillScore(i);
                enemies[i].health = 0;
                enemies[i].frame = 0;
                addParticle(enemies[i].x, enemies[i].y, (byte) 1);
            }
        }
    }

    /**
     * Shield for 300 counts, which update starts reducing once 1000 ms have passed.
     */
    private void startPower() {
        powerStart = System.currentTimeMillis();
        powerTimer = 300;
        powerBlink = true;
    }

    /**
     * Starts the 4000 ms post-hit shield shown by drawPlayer.
     */
    private void flashAlert() {
        flashStart = System.currentTimeMillis();
        flashActive = true;
    }

    /**
     * While a character is pending, shows the pressed key's whole character set at the top right
     * on white, with the pending character highlighted in green.
     */
    private void drawKeyHint(Graphics g) {
        if (charIndex >= 0) {
            int key = currentKey - AppController.getInstance().keyBase;
            int width = TextRenderer.measureWidth(strings[8 + key], 0, -1, 0) + 6;
            int x = 240 - width - 4;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(x, 1, width, 18);
            g.setColor(0xFFFFFF);
            g.fillRect(x + 1, 2, width - 2, 16);
            // highlight the selected character
            g.setColor(0x00FF00);
            g.fillRect(x + 1 + (TextRenderer.measureWidth(strings[8 + key], 0, charIndex, 0) + 1), 2,
                    TextRenderer.measureWidth(strings[8 + key], charIndex, charIndex + 1, 0) + 1, 16);
            TextRenderer.drawWrapped(g, fontImage, strings[8 + key], x + 3, 3, 0, -1, false, 240, 0);
        }
    }

    /**
     * Multi-tap entry for keys '1'..'9' (codes 49..57), whose character sets are
     * strings[9]..strings[17]. The first press selects character 0, and repeats cycle modulo the
     * set length. Pressing a different key commits the pending character, if fewer than 10 are
     * typed, and starts the new key at 0. Returns the pending position.
     */
    public final int handleKey(int key) {
        int index = key - 48;
        if (key >= 49 && key <= 57 && index >= 0 && index <= 17) {
            if (lastKey == -1) {
                lastKey = key;
            }
            if (key != -1 && key != lastKey) {
                // another key: commit the pending character
                keyTime = System.currentTimeMillis();
                if (inputPos < 10) {
                    appendChar(strings[8 + (lastKey - 48)][charIndex]);
                }
                lastKey = key;
                charIndex = 0;
            } else {
                keyTime = System.currentTimeMillis();
                charIndex++;
                charIndex = charIndex % strings[8 + index].length;
            }
        }
        return charIndex;
    }

    /**
     * Writes at inputPos and advances unless at the last slot, so once the buffer is full each new
     * character overwrites the final one.
     */
    private int appendChar(byte c) {
        inputText[inputPos] = c;
        if (inputPos < inputText.length - 1) {
            inputPos++;
        }
        return 0;
    }

    /**
     * Called periodically. Toggles the cursor blink and commits the pending character once 500 ms
     * have passed since the last press.
     */
    public final void updateInput() {
        cursorVisible = !cursorVisible;
        if (keyTime != -1L && System.currentTimeMillis() - keyTime > 500L) {
            keyTime = -1L;
            if (inputPos < maxInput) {
                int index = lastKey - 48;
                appendChar(strings[8 + index][charIndex]);
            }
            lastKey = -1;
            charIndex = -1;
        }
    }

    /**
     * Allocates a fresh name buffer of the given length, all spaces (127), and puts the cursor at
     * its start.
     */
    public final void startInput(int length) {
        inputPos = 0;
        inputText = new byte[length];
        for (int i = 0; i < inputText.length; i++) {
            inputText[i] = 127;
        }
    }

    /**
     * Draws the typed name with a blinking cursor block after it. When the buffer is full the
     * width is measured up to inputPos - 1.
     */
    private void drawRow(Graphics g, int x, int y) {
        if (cursorVisible) {
            g.setClip(0, 0, 240, 320);
            int textWidth;
            if (inputPos == inputText.length) {
                textWidth = TextRenderer.measureWidth(inputText, 0, inputPos - 1, 0);
            } else {
                textWidth = TextRenderer.measureWidth(inputText, 0, inputPos, 0);
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(189, 167, 141);
            g.fillRect(x + textWidth + 1, y, 9, 15);
        }
        TextRenderer.drawWrapped(g, fontImage, inputText, x, y, 0, -1, false, 240, 0);
    }

    /**
     * Blanks the current slot, steps back one and blanks that slot too, removing the last
     * committed character.
     */
    public final void deleteChar() {
        inputText[inputPos] = 127;
        if (inputPos > 0) {
            inputPos--;
        }
        inputText[inputPos] = 127;
    }

    /**
     * Persists the top 10 names and scores along with the unlocked levels.
     */
    public final void saveHighScores() {
        ScoreStore store = new ScoreStore();
        store.saveScores(highScoreNames, scores, 10, unlocked);
    }

    /**
     * Inserts the typed name and score at rank and trims both lists back to 10 entries. rank must
     * be 0 or more, as found by findRank.
     */
    public final void insertHighScore() {
        highScoreNames.insertElementAt(inputText, rank);
        scores.insertElementAt(new Integer(score), rank);
        int size;
        while ((size = scores.size()) > 10) {
            scores.removeElementAt(size - 1);
            highScoreNames.removeElementAt(size - 1);
        }
    }

    /**
     * Reloads the table and returns the first position whose score is strictly below the current
     * score, or -1. A tie ranks below the existing entry, and a score lower than every entry gets
     * -1 even when the table has fewer than 10 rows.
     */
    public final int findRank() {
        rank = -1;
        loadHighScores();
        for (int i = 0; i < scores.size(); i++) {
            Integer value = (Integer) scores.elementAt(i);
            if (score > value.intValue()) {
                rank = i;
                break;
            }
        }
        return rank;
    }

    /**
     * Reads names and scores from the store and rebuilds the padded score strings.
     */
    public final void loadHighScores() {
        ScoreStore store = new ScoreStore();
        store.loadScores(highScoreNames, scores, 10, strings[7], unlocked);
        prepareScores();
    }

    /**
     * Wraps strings[index] to 220 px for the text screens and scrolls back to the top.
     */
    public final void loadText(int index) {
        textScroll = 0;
        if (menuItems == null) {
            menuItems = new Vector();
        }
        menuItems.removeAllElements();
        menuItems = TextRenderer.wrapLines(220, strings[index], 1);
    }

    /**
     * Reads a big-endian short count followed by that many shorts. If the count cannot be read the
     * result is null; a stream that ends early leaves the rest of the array zero.
     */
    private short[] readShorts(String name) {
        short[] data = null;
        InputStream in = getClass().getResourceAsStream(name);
        DataInputStream stream = new DataInputStream(in);
        try {
            short count = stream.readShort();
            data = new short[count];
            for (int i = 0; i < count; i++) {
                data[i] = stream.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
        return data;
    }

    /**
     * Builds a shadow mask image from 1-bit rows.
     */
    private static Image buildImage(short[] data, int width, int height) {
        // Expands each short into 16 pixels, most significant bit first, with one ARGB constant
        // for set bits and another for clear bits. data.length * 16 must not exceed width *
        // height. A null input returns null.
        Image image = null;
        if (data != null) {
            int[] pixels = new int[height * width];
            int index = 0;
            int pixel = 0;
            int length = data.length;
            for (int i = 0; i < length; i++) {
                char bits = (char) (0xffffff & data[index]);
                char mask = '\u8000';
                System.out.print("   ");
                for (int j = 0; j < 16; j++) {
                    if ((bits & mask) >= 1) {
                        pixels[pixel] = 1392508928;
                    } else {
                        pixels[pixel] = 16777215;
                    }
                    mask >>>= 1;
                    pixel++;
                }
                index++;
            }
            image = Image.createRGBImage(pixels, width, height, true);
        }
        return image;
    }

    /**
     * Skips 16 lines, then reads score and health rows, one delay row per enemy type, a damage row
     * (each after a skipped line), and finally the dialog scripts until an empty line or the end
     * of the stream. Must run before loadLevel, which reads enemyMaxHealth.
     */
    private void loadConfig() {
        InputStream in = getClass().getResourceAsStream("/config");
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
            Vector values = splitCsv(readLine(in));
            enemyScores = new int[values.size()];
            for (int i = 0; i < values.size(); i++) {
                enemyScores[i] = Integer.parseInt((String) values.elementAt(i));
            }
            readLine(in);
            Vector healthValues = splitCsv(readLine(in));
            enemyMaxHealth = new int[healthValues.size()];
            for (int i = 0; i < healthValues.size(); i++) {
                enemyMaxHealth[i] = Integer.parseInt((String) healthValues.elementAt(i));
            }
            readLine(in);
            // One delay row per enemy type, with as many rows as attackPatterns has types.
            attackDelays = new int[attackPatterns.length][];
            for (int i = 0; i < attackPatterns.length; i++) {
                Vector row = splitCsv(readLine(in));
                attackDelays[i] = new int[row.size()];
                for (int j = 0; j < row.size(); j++) {
                    attackDelays[i][j] = Integer.parseInt((String) row.elementAt(j));
                }
            }
            readLine(in);
            Vector damageValues = splitCsv(readLine(in));
            damageTable = new int[damageValues.size()];
            for (int i = 0; i < damageValues.size(); i++) {
                damageTable[i] = Integer.parseInt((String) damageValues.elementAt(i));
            }
            levelData = new Vector();
            String line;
            do {
                Vector row;
                if ((line = readLine(in)).length() == 0 || (row = splitCsv(line)).size() == 0) {
                    return;
                }
                byte[] item = new byte[row.size()];
                for (int i = 0; i < row.size(); i++) {
                    item[i] = (byte) Integer.parseInt((String) row.elementAt(i));
                }
                levelData.addElement(item);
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
     * Collects only values followed by a comma, so each config row must end with a trailing comma;
     * text after the last comma is dropped. Values are trimmed before being added.
     */
    private static Vector splitCsv(String s) {
        Vector values = new Vector();
        s.length();
        int start = 0;
        int comma;
        while ((comma = s.indexOf(",", start)) >= 0) {
            String value = s.substring(start, comma).trim();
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
     * Reads bytes up to a newline, dropping carriage returns. At end of stream or on an error it
     * returns an empty string, which ends the dialog loop in loadConfig.
     */
    private static String readLine(InputStream stream) {
        String s = "";
        try {
            StringBuffer buffer = new StringBuffer();
            int read;
            while ((read = stream.read()) != -1) {
                if (read == 13) {
                    continue;
                }
                if (read == 10) {
                    return new String(buffer);
                }
                buffer.append((char) read);
            }
            return s;
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Opens the script for the given level and shows its first pair, or marks the dialog finished
     * at once if there is none.
     */
    private void startDialog(int index) {
        dialogIndex = index;
        dialogItem = -1;
        dialogState = 0;
        nextDialogItem();
    }

    /**
     * Moves to the next (speaker, text) pair and wraps its text, strings[31 + id], to 170 px. When
     * the pairs run out, or the script starts with a negative byte, dialogState becomes 1 and play
     * resumes.
     */
    private int nextDialogItem() {
        lines.removeAllElements();
        dialogItem++;
        byte[] item = (byte[]) levelData.elementAt(dialogIndex);
        if (dialogItem >= item.length / 2) {
            dialogState = 1;
        } else {
            byte textId = item[dialogItem * 2 + 1];
            if (item[0] < 0) {
                dialogState = 1;
            } else {
                wrapDialogText(strings[32 + textId - 1], 170);
                scrollOffset = 0;
            }
        }
        return dialogState;
    }

    /**
     * Shows the next three lines, moving on to the next pair once the current text is exhausted.
     */
    public final void nextDialogPage() {
        scrollOffset += linesPerPage;
        if (scrollOffset >= lines.size()) {
            nextDialogItem();
        }
    }

    /**
     * Splits text into lines with nextLine and appends each to lines. A negative length marks the
     * final line and 0 means nothing is left; the 10000-byte buffer is scratch space reused for
     * each line.
     */
    private void wrapDialogText(byte[] text, int maxWidth) {
        byte[] buffer = new byte[10000];
        int offset = 0;
        int length;
        do {
            if ((length = nextLine(text, buffer, offset, -1, maxWidth)) == 0) {
                return;
            }
            byte[] line = new byte[Math.abs(length)];
            System.arraycopy(buffer, 0, line, 0, Math.abs(length));
            lines.addElement(line);
            offset += Math.abs(length);
        } while (length >= 0);
    }

    /**
     * Copies the next line that fits into maxWidth; a negative result marks the last line.
     */
    private static int nextLine(byte[] text, byte[] out, int start, int end, int maxWidth) {
        // Copies characters into out until maxWidth is reached, adding 4 for a space and
        // charWidths for other codes. 128 ends the line, 0 or the text's end makes the result
        // negative to mark the last line, and a word cut by the width is moved back to the last
        // space. A -128 terminator is written after the copied bytes, and 0 is returned when start
        // is past the text.
        int length = 0;
        int width = 0;
        int lastSpace = 0;
        int inWord = 1;
        int wordWidth = 0;
        if (start >= text.length) {
            return 0;
        }
        int pos;
        // Leading spaces are counted into the length but not copied, so the next line starts at a
        // word.
        for (pos = start; pos < text.length && !(text[pos] == 0 || text[pos] == 128) && text[pos] == 127; pos++) {
            length++;
        }
        int outPos = 0;
        if (pos < text.length) {
            while (true) {
                if (out != null) {
                    out[outPos] = 0;
                }
                if (pos >= text.length) {
                    inWord = 0;
                    length *= -1;
                    break;
                }
                if (width >= maxWidth || end != -1 && pos == end) {
                    break;
                }
                int c = 0xff & text[pos];
                if (out != null) {
                    out[outPos] = (byte) c;
                }
                length++;
                outPos++;
                if (c == 0) {
                    inWord = 0;
                    length *= -1;
                    wordWidth = 0;
                    break;
                }
                if (c == 128) {
                    inWord = 0;
                    wordWidth = 0;
                    break;
                }
                if (c == 127) {
                    width += 4;
                    lastSpace = length;
                    inWord = 0;
                    wordWidth = 0;
                } else {
                    width += FontMetrics.charWidths[c];
                    wordWidth += FontMetrics.charWidths[c];
                    inWord = 1;
                }
                pos++;
            }
        }
        // Ending inside a word backs up to the last space. A single word wider than maxWidth keeps
        // all but its last counted character.
        if (inWord == 1) {
            if (wordWidth >= maxWidth) {
                length--;
            } else {
                length = lastSpace;
            }
        }
        if (Math.abs(length) > 0 && out != null) {
            out[Math.abs(length)] = -128;
        }
        return length;
    }

    /**
     * Steps the selection down one main weapon. Leaving the top weapon saves its spread and gives
     * the lower weapons spread 2. Going below 0 reselects the best weapon and restores the saved
     * spread: top 2 at spread 1 goes to 1 (spread 2), then 0, then back to 2 at spread 1.
     */
    public final void cycleWeapon() {
        if (selectedWeapon == topWeapon()) {
            savedCombo = spreadLevel;
            spreadLevel = 2;
        }
        selectedWeapon--;
        if (selectedWeapon < 0) {
            selectBestWeapons();
            spreadLevel = savedCombo;
        }
    }

    /**
     * Returns the highest unlocked main weapon among 2..4, then 1 if weapon 1 is unlocked,
     * otherwise 0.
     */
    private int topWeapon() {
        if (weaponLevels[4] == -1) {
            return 4;
        }
        if (weaponLevels[3] == -1) {
            return 3;
        }
        if (weaponLevels[2] == -1) {
            return 2;
        }
        if (weaponLevels[1] != -1) {
            return 0;
        }
        return 1;
    }

    /**
     * Saving and restoring scrollX lets another screen scroll the background and then hand the
     * game its exact position back.
     */
    public final void saveCameraX() {
        savedScrollX = scrollX;
    }

    public final void restoreCameraX() {
        scrollX = savedScrollX;
    }

    /**
     * Creates and opens the player on first use only, then resumes it.
     */
    public final void playMusic() {
        if (music == null) {
            music = new AudioPlayer();
            music.open("/1.mid", "audio/midi");
        }
        music.setStopped(false);
    }

    /**
     * Stops playback without releasing the player, so playMusic can resume it.
     */
    private void stopMusic() {
        if (music != null) {
            music.setStopped(true);
        }
    }
}
