/*
 * Runs a vertically scrolling shooter on a 130 by 130 pixel screen. It loads art, text and tables
 * in steps, reads level maps, moves the player, enemies, shots and pickups each tick, and draws
 * the play field, HUD, menus, dialog, score table and name entry. Setup runs loadStep 0 to 7 once.
 * A menu choice then calls loadLevel, and startLevel resets per-level state. After that update()
 * and paint() alternate. Almost every method shares viewX: mapRows * tileSize - viewX is the world
 * y at the top of the screen, so world y minus that value gives a screen y. Lists of shots,
 * pickups, popups and effects are Vectors; entries marked for removal are collected as indices and
 * removed from the highest index down, so lower indices stay valid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The implemented interfaces supply the lookup tables used here, such as SpriteTables.enemyFrames
 * and MathTables.acosTable. Screen size 130 and clip resets to (0, 0, 130, 130) are hard-coded
 * throughout.
 */
public final class GameView
    implements MathTables, SpriteTables {

    // Short-lived explosion or smoke sprite
    private static final class Explosion {
        public int x;
        public int y;
        /**
         * For effects added by addEffect this is the animation frame, an index into
         * explosionFrames at 6 values per frame. addSmoke stores its time argument here instead.
         */
        public int frame = 0;
        public byte type;
        /**
         * Ticks left before the frame advances; addEffect starts it at 2, so each frame shows for
         * two updates.
         */
        public byte delay;
    }

    /**
     * Nonzero while the player is respawning after losing a life. updateShots sets it to the
     * current time, drawPlayer hides the helicopter for 2000 ms and then clears it, and fire and
     * enemiesFire do nothing while it is set.
     */
    public long bonusTimer = 0L;
    /**
     * While positive, update adds 2 health per tick and subtracts 2 from this value. Pickup 9 sets
     * it to 20, which gives 10 ticks and up to 20 health.
     */
    public int shieldTicks = 0;
    /**
     * Time a life was gained, or 0. drawHud blinks the newest life icon for 3000 ms, toggling
     * blinkOn every 50 ms measured from lastTick.
     */
    public long lifeBlinkStart = 0L;
    public long lastTick = 0L;
    public boolean blinkOn = true;
    /**
     * 0 while playing. 1 once the level is finished: paint then shows only the background, HUD and
     * banner text, and update scrolls the background. update moves it to 2 after 3000 ms from
     * stateStart.
     */
    public int gameState = 0;
    public long stateStart = 0L;
    /**
     * Score popups made by spawnDebris; each floats upward and is removed by updateScorePopups
     * when its line ends.
     */
    public Vector actorList = new Vector();
    public boolean levelStarted = false;
    public int savedOffset = 0;
    /**
     * Set by menuSelect when a level above 1 is chosen from the level menu. startLevel then calls
     * restorePower, sets lives to 3 and score to 0, and clears the flag.
     */
    private boolean resumed;
    /**
     * Dialog entries whose speaker byte equals this value are drawn with commImage as the
     * portrait; any other speaker uses a cut of barsImage.
     */
    public static int speakerId = 0;
    /**
     * dialogIndex selects the level's entry in dialogs, dialogLine the current (speaker, text)
     * pair, and dialogScroll the first wrapped line shown. dialogLines holds the wrapped lines of
     * the current pair.
     */
    private int dialogIndex = 0;
    private int dialogLine = 0;
    private int dialogScroll = 0;
    private Vector dialogLines = new Vector();
    /**
     * 0 while the level's opening dialog is on screen: update does nothing, and paint draws the
     * dialog and the top bar only. nextPage sets it to 1 once the dialog runs out, which starts
     * play.
     */
    public int menuState;
    private static int panelWidth = 130;
    /**
     * Wrapped dialog lines shown at once; nextDialogPage advances dialogScroll by this amount.
     */
    private static int visibleLines = 3;
    /**
     * Index of the next free slot in nameBuffer during name entry.
     */
    public int nameLength = 0;
    /**
     * Position within the current key's letter cycle, or -1 when no letter is pending. lastKey
     * holds the key code being tapped, or -1.
     */
    public int selectedKey = -1;
    public int lastKey = -1;
    public boolean cursorVisible;
    /**
     * Time of the last key press, or -1. tickInput commits the pending letter once 500 ms pass
     * without another press.
     */
    private long keyTime = -1L;
    private int nameLimit = 100;
    public boolean inputActive = false;
    /**
     * Used by drawKeyHint: minus MainCanvas keyBase, it picks the textLines row of letters to
     * show.
     */
    public int keyPadIndex = -1;
    /**
     * Glyph indices of the name being typed. resetName fills it with 127, the blank glyph.
     */
    public byte[] nameBuffer;
    /**
     * Row of the score table being edited, set by findRank and used by insertScore and paint id
     * 17.
     */
    public int insertIndex = 0;
    /**
     * Wrapped lines of a text page built by setNameLengthSlot; itemIndex is passed to
     * Gfx.drawTextBlock as the first line shown.
     */
    public Vector menuItems;
    public int itemIndex = 0;
    public boolean paused = false;
    /**
     * When true, update auto-fires the main gun every 300 ms, and checkPlayerHit deals only 60% of
     * a shot's damage. Options row 0 toggles it and the value is saved with the settings.
     */
    public static boolean soundFlag = true;
    public static boolean musicOn = true;
    public MusicPlayer midi;
    /**
     * For levels above 1, startLevel sets pending and a delay of 1 to 3. Each kill passed to
     * maybeSpawnPickup counts the delay down, and at zero it drops a type 0 pickup.
     */
    private boolean pending;
    private int pendingDelay;
    /**
     * On levels that are multiples of 3, startLevel sets this to 5 to 7 kills. maybeSpawnPickup
     * counts it down and drops a type 1 pickup at zero.
     */
    private int spawnDelay = 0;
    /**
     * Bomb charges from pickups 5 and 8. Each shows an icon in drawHud, and useBomb spends both at
     * once.
     */
    private boolean flashActive = false;
    private boolean bossActive = false;
    /**
     * Set by pickup 7 when the current weapon is the highest unlocked. It lasts 15000 ms, during
     * which combo is forced to 2; update restores combo from combo2 when it ends.
     */
    private boolean ghost = false;
    /**
     * Shots left in a burst. update fires one every 100 ms while ghost is set and soundFlag is
     * false.
     */
    public int burstLeft = 0;
    private long lastDecay = 0L;
    private long ghostStart = 0L;
    private long lastAutoFire = 0L;
    /**
     * Active enemies of types 0, 1, 2 and 11 that are holding a slot. drawEnemies allows at most
     * enemycountmax of them, and the level can end only when the count is 0.
     */
    private int enemycount;
    private static int enemycountmax = 4;
    /**
     * Kills since the last drop. A type 2 kill sets it to 10 before the increment, so it reaches
     * 11 and triggers a random drop at once.
     */
    private int killCount;
    /**
     * Scroll distance in pixels measured from the bottom of the map. For example, with mapRows 100
     * and tileSize 12 the map is 1200 pixels tall, and at the starting value 130 the top of the
     * screen is at world y 1070.
     */
    public int viewX;
    /**
     * scrollPaused stops updatePlayer from advancing viewX. scrollLocked stops the end-of-map
     * check that starts the landing. Bosses set both, and killing a boss clears them.
     */
    private boolean scrollPaused = false;
    private boolean scrollLocked = false;
    /**
     * All interface text, one line per row, converted to glyph indices by decodeStrings. Fixed row
     * numbers pick text: row 5 is drawn while paused, row 31 once the level is finished, rows 8
     * onward hold keypad letters, and rows 32 onward hold dialog text.
     */
    private byte[][] textLines;
    /**
     * Count of visible menu rows scrolled off the top; paintMenu shows at most 6 rows. menuCursor
     * indexes menuTable, cursorRow is the highlighted screen row from 0 to 5, and menuPage is the
     * column 2 value of the rows shown.
     */
    public int pageScroll = 0;
    public int menuCursor = 0;
    public int cursorRow = 0;
    public int menuPage = 0;
    /**
     * Holds Explosion objects added by addEffect, not shots. updateExplosions animates them and
     * drawExplosions draws them.
     */
    public Vector bullets;
    public Vector effects;
    public Vector smokes;
    public Vector debris;
    /**
     * Every live shot, as a Mover: kind 1 for enemy shots aimed at the player, kind 3 for player
     * shots made by spawnBonus.
     */
    public Vector extras;
    /**
     * Scratch list of indices to remove, cleared and reused by both updateShots and
     * updateScorePopups.
     */
    public Vector rankData;
    public Vector spareList;
    public Vector bulletList;
    public Vector scratchList;
    /**
     * True once the end sequence starts, either the flight to the landing pad or a final boss
     * kill. Firing stops and drawPlayer switches to the landing view.
     */
    public boolean levelOver;
    public byte prevKey;
    /**
     * Runs from 0 to 100. Each enemy shot that lands removes 1 unless a shield or respawn
     * protection is on. lives is capped at 3.
     */
    public int health;
    public int lives;
    /**
     * Moved only during the landing flight. In normal play the helicopter is at playerX and
     * playerY in screen coordinates instead.
     */
    public Mover player;
    /**
     * Counts down after the landing flight arrives. drawPlayer draws the helicopter at y + 30 -
     * deathDelay while its shadow stays put, so it sinks 30 pixels onto its shadow. startLevel
     * sets it to 30.
     */
    public int deathDelay;
    /**
     * Respawn protection set by startInvulnerable. While on, health is not lost and armImage is
     * drawn over the helicopter; drawPlayer clears it after 4000 ms.
     */
    public boolean alarmOn;
    public long alarmStart;
    /**
     * Shield from pickup 6: startShield sets hitTicks to 300. After a 1000 ms grace from
     * hitTicksStart, update takes one off per tick. While positive, health is not lost; below 60
     * the overlay blinks by toggling hitFlash.
     */
    public long hitTicksStart;
    public int hitTicks;
    public boolean hitFlash;
    /**
     * Screen position of the helicopter's anchor. playerY stays 95, and world y is min_y +
     * playerY.
     */
    public int playerX;
    public int playerY;
    /**
     * Index into the 6-value helicopter frames. 0 moves the player 5 pixels left per tick, 2 moves
     * it right, and 1 holds still. It also picks the barrel offsets in gunOffsets.
     */
    public int stance;
    public int frameIndex;
    private Vector scoreNames;
    private byte[][] scoreStrings;
    private Vector scoreValues;
    /**
     * Points per enemy type, read from config. spawnDebris adds it to score and shows it as a
     * popup.
     */
    public int[] weaponCost;
    /**
     * Base hit points per enemy type. The real value is enemyHp + (level - 1) * 50, both in
     * loadLevel and when sizing health bars.
     */
    public int[] enemyHp;
    /**
     * Starting frame group per enemy type, copied into Enemy.frame by loadLevel.
     */
    public byte[] asteroidGroupCount;
    /**
     * Types whose frame advances every update, cycling through all groups in enemyFrames.
     */
    public boolean[] animated;
    /**
     * Number of fire patterns per enemy type; enemiesFire wraps shotIndex back to 0 at this count.
     */
    public byte[] damageTable;
    /**
     * Draw order per enemy type: 0 is drawn first, under the rest, and 1 is drawn after.
     */
    public byte[] drawOrderTable;
    /**
     * Fire patterns indexed [type][frame][pattern]. Each pattern is a run of triples (shot type, x
     * offset, y offset) from the enemy's position, and consecutive triples with the same shot type
     * form one group.
     */
    public byte[][][][] hitBoxes;
    /**
     * Cooldown ticks per enemy type and pattern, read from config with one line per entry of
     * hitBoxes.
     */
    public int[][] hitRanges;
    /**
     * Three values per shot type, read from config. Element type * 3 + 1 is the damage a player
     * shot deals to an enemy.
     */
    public int[] enemy;
    /**
     * Slots 0 to 4 are weapons, and any nonzero value counts as unlocked; unlocking writes -1.
     * Slots 5 to 7 hold special ammo counts. After resetGame only weapon 0 is unlocked and slot 5
     * holds 10 shots.
     */
    public byte[] powerLevels;
    /**
     * Scratch counts of shots per group for one enemiesFire pattern; there is room for up to 8
     * groups.
     */
    public byte[] groupSizes;
    /**
     * Current main weapon slot from 0 to 4, also the shot type fire(0) spawns. combo picks the row
     * of gunOffsets, which sets how many barrels fire, and combo2 saves combo while ghost or
     * prevWeapon forces it to 2.
     */
    public byte bonusLevel;
    public byte combo;
    public byte combo2;
    /**
     * Selected special slot from 0 to 2, standing for ammo slots 5 to 7, or -1 when none has ammo.
     */
    public byte powerLevel2;
    /**
     * Alternates 0 and 1 so special shots leave from the two barrels of gunOffsets row 1 in turn.
     */
    public byte groupCounts;
    public Vector pickups;
    public Vector pickupRemove;
    /**
     * One byte array per level, read from config, holding (speaker, text number) pairs. A negative
     * first byte means no dialog.
     */
    public Vector dialogs;
    public int score;
    public int level;
    /**
     * Boss image number per level, with 0 meaning none; 3 also loads the boss shadow mask.
     * roadImageBytes holds the tiles image number per level.
     */
    public byte[] tileSet;
    public byte[] roadImageBytes;
    /**
     * One flag per level. applyUnlocks copies them into levelMenuTable column 6, and they are
     * saved and loaded with the scores.
     */
    public byte[] unlockedLevels;
    /**
     * Two layers of mapCols * mapRows bytes each, ground then overlay. 0 is empty, 1 to 60 index
     * tileImage, and higher values index roadImage.
     */
    public byte[] mapCells;
    /**
     * Five bytes per item: id, tile column, tile row, x offset, y offset.
     */
    public byte[][] sceneryItems;
    public Enemy[] enemies;
    public Vector visibleIdx;
    /**
     * Cells per layer (mapCols * mapRows), not a pixel width.
     */
    public int mapWidth;
    public int tileSize;
    public int mapCols;
    public int mapRows;
    private Random rng;
    public Image logoImage;
    public Image titleImage;
    public Image numberImage;
    public Image smallNumberImage;
    public Image fontImage;
    public Image fontImage2;
    public Image tileImage;
    public Image roadImage;
    private Image heliImage;
    private Image rotorImage;
    private Image armImage;
    private Image shadowImage;
    private Image rShadowImage;
    private Image houseImage;
    private Image treeImage;
    private Image enemyImage;
    private Image flameImage;
    private Image bossImage;
    private Image bossShadowImage;
    private Image bull2Image;
    private Image bull3Image;
    private Image rocketImage;
    private Image rocket2Image;
    private Image bonusB1Image;
    private Image bonusB2Image;
    private Image explosionImage;
    private Image barsImage;
    private Image bonusRImage;
    private Image bonusBarImage;
    private Image softkeyImage;
    public Image splashImage;
    public Image commImage;

    /**
     * The menu now shown, one of the three tables below. Each row has 7 ints: text row, kind (0
     * action, 2 toggle, 3 hidden), page, submenu to open (-1 none, 0 main, 1 levels, 2 options),
     * canvas state to enter, level number or toggle value, and enabled flag (0 draws it in
     * fontImage2).
     */
    public static int menuTable[][];

    /**
     * Page 0 rows. Rows with a submenu value open that menu, and the others set MainCanvas state
     * from column 4.
     */
    public static int mainMenu[][] = {
        new int[] {
            0, 0, 0, 1, 22, 0, 1
        }, new int[] {
            20, 0, 0, 2, 2, 0, 1
        }, new int[] {
            6, 0, 0, -1, 4, 0, 1
        }, new int[] {
            1, 0, 0, -1, 15, 0, 1
        }, new int[] {
            18, 0, 0, -1, 2, 0, 1
        }, new int[] {
            2, 0, 0, -1, 3, 0, 1
        }
    };

    /**
     * Page 2: two toggles whose column 5 mirrors soundFlag and musicOn through syncOptions, then a
     * row back to the main menu.
     */
    public static int optionsMenu[][] = {
        new int[] {
            21, 2, 2, -1, -1, 0, 1
        }, new int[] {
            22, 2, 2, -1, -1, 0, 1
        }, new int[] {
            27, 0, 2, 0, 1, 0, 1
        }
    };

    /**
     * Page 1. Row 0 starts hidden (kind 3); startLevel makes it visible, and choosing it maps
     * state 23 to 10 to return to the running game. Rows 1 to 18 start levels 1 to 18 if column 6
     * is 1, and the last row returns to the main menu.
     */
    public static int levelMenuTable[][] = {
        new int[] {
            30, 3, 1, -1, 23, 1, 1
        }, new int[] {
            63, 0, 1, -1, 10, 1, 1
        }, new int[] {
            64, 0, 1, -1, 10, 2, 0
        }, new int[] {
            65, 0, 1, -1, 10, 3, 0
        }, new int[] {
            66, 0, 1, -1, 10, 4, 0
        }, new int[] {
            67, 0, 1, -1, 10, 5, 0
        }, new int[] {
            68, 0, 1, -1, 10, 6, 0
        }, new int[] {
            69, 0, 1, -1, 10, 7, 0
        }, new int[] {
            70, 0, 1, -1, 10, 8, 0
        }, new int[] {
            71, 0, 1, -1, 10, 9, 0
        }, new int[] {
            72, 0, 1, -1, 10, 10, 0
        }, new int[] {
            73, 0, 1, -1, 10, 11, 0
        }, new int[] {
            74, 0, 1, -1, 10, 12, 0
        }, new int[] {
            75, 0, 1, -1, 10, 13, 0
        }, new int[] {
            76, 0, 1, -1, 10, 14, 0
        }, new int[] {
            77, 0, 1, -1, 10, 15, 0
        }, new int[] {
            78, 0, 1, -1, 10, 16, 0
        }, new int[] {
            79, 0, 1, -1, 10, 17, 0
        }, new int[] {
            80, 0, 1, -1, 10, 18, 0
        }, new int[] {
            27, 0, 1, 0, 1, 0, 1
        }
    };

    /**
     * Sets defaults that survive between levels: 3 lives, level 1, the per-type tables, and weapon
     * 0 as the only unlocked weapon. The per-level lists are made later in initLists.
     */
    public GameView() {
        spareList = new Vector();
        bulletList = new Vector();
        scratchList = new Vector();
        levelOver = false;
        lives = 3;
        player = new Mover();
        alarmOn = false;
        alarmStart = 0L;
        hitTicksStart = 0L;
        hitTicks = 0;
        hitFlash = false;
        frameIndex = 0;
        scoreNames = new Vector();
        scoreStrings = new byte[10][];
        scoreValues = new Vector();
        asteroidGroupCount = (new byte[] {
            0, 0, 0, 2, 2, 1, 3, 1, 3, 4,
            0, 0, 0, 0, 0
        });
        animated = (new boolean[] {
            true, true, true, false, false, false, false, false, false, false,
            false, false, false, true, false
        });
        damageTable = (new byte[] {
            5, 5, 2, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 2, 4, 2
        });
        drawOrderTable = (new byte[] {
            1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
            0, 1, 1, 0, 1
        });
        // Layout is [enemy type][frame group][pattern][triples]. Types with empty patterns fire
        // nothing on those entries. loadConfig sizes hitRanges from this array's length, so the
        // constructor must run first.
        hitBoxes = new byte[][][][] {
            {{{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}},
             {{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}},
             {{0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {0, 0, 10}, {5, 0, 10}}},
            {{{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}},
             {{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}},
             {{1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {1, 0, 10}, {5, 0, 10}}},
            {{{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}},
             {{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}},
             {{1, -28, 13, 1, -23, 13, 1, -18, 13, 1, 18, 13, 1, 23, 13, 1, 28, 13}, {6, -11, 25, 6, 11, 25}}},
            {{{5, 0, -6}}, {{5, 6, -7}}, {{5, 11, 0}}, {{5, 6, 7}}, {{5, 0, 6}}, {{5, -6, 7}}, {{5, -11, 0}},
             {{5, -6, -7}}},
            {{{0, 0, -6}}, {{0, 6, -7}}, {{0, 1, 0}}, {{0, 6, 7}}, {{0, 0, 6}}, {{0, -6, 7}}, {{0, -11, 0}},
             {{0, -6, -7}}},
            {{{5, 1, -10}}, {{5, 9, -10}}, {{5, 11, -1}}, {{5, 7, 4}}, {{5, 1, 4}}, {{5, -6, 4}}, {{5, -11, -1}},
             {{5, -9, -10}}},
            {{{5, 9, -10}}, {{5, 7, -7}}, {{5, 9, -1}}, {{5, 6, 3}}, {{5, 5, 5}}, {{5, 2, 5}}, {{5, 0, -1}},
             {{5, 0, -8}}},
            {{{0, -1, -9, 0, 2, -9}}, {{0, 4, -4, 0, 5, -3}}, {{0, 6, 2, 0, 6, -1}}, {{0, 1, 2, 0, 4, 0}},
             {{0, -3, 4, 0, 1, 4}}, {{0, -6, 4, 0, -9, 2}}, {{0, -8, 0, 0, -8, -3}}, {{0, -8, -8, 0, -9, -7}}},
            {{{0, 2, -6, 0, 7, -6}}, {{0, 7, -4, 0, 6, -6}}, {{0, 9, 0, 0, 9, -3}}, {{0, 6, 3, 0, 6, 0}},
             {{0, 2, 4, 0, 6, 4}}, {{0, 0, 1, 0, 3, 4}}, {{0, -3, 0, 0, -3, -3}}, {{0, 0, -9, 0, -3, -7}}},
            {{{0, 0, -8}}, {{0, 4, -4}}, {{0, 4, -1}}, {{0, 4, 2}}, {{0, 0, 4}}, {{0, -4, 2}}, {{0, -4, -1}},
             {{0, -4, -4}}},
            {{{5, 14, -1, 5, 20, -1}}},
            {{{0, -11, 8, 0, 11, 8}}},
            {{{5, -26, 10, 5, -20, 9, 5, 26, 10, 5, 20, 9}, {0, -26, 10, 0, -20, 9, 0, 26, 10, 0, 20, 9},
              {0, -15, -8, 0, 15, -8}}},
            {{new byte[0], new byte[0], new byte[0], {5, -7, -14, 5, 7, -14}},
             {new byte[0], new byte[0], new byte[0], {5, -7, -14, 5, 7, -14}}},
            {{{5, -20, 2, 5, 20, 2, 5, -20, 23, 5, 20, 23}, {0, -20, 2, 0, 20, 2, 0, -20, 23, 0, 20, 23}}}
        };
        // Slot 0 starts unlocked and ammo slot 5 holds 10; resetGame restores the same values.
        powerLevels = (new byte[] {
            -1, 0, 0, 0, 0, 10, 0, 0
        });
        groupSizes = new byte[8];
        bonusLevel = 0;
        combo = 0;
        combo2 = 0;
        powerLevel2 = -1;
        groupCounts = 0;
        pickups = new Vector();
        pickupRemove = new Vector();
        level = 1;
        tileSet = (new byte[] {
            0, 0, 0, 0, 0, 2, 0, 0, 0, 0,
            0, 3, 0, 0, 0, 0, 0, 1
        });
        roadImageBytes = (new byte[] {
            2, 1, 2, 1, 1, 1, 2, 3, 3, 3,
            2, 2, 1, 2, 2, 2, 1, 1
        });
        unlockedLevels = new byte[] {
            1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
        };
        visibleIdx = new Vector();
        tileSize = 12;
        stance = 1;
        prevKey = 0;
    }

    /**
     * id is the MainCanvas state: 10 is the game, 4 the score table, 17 name entry, and 15 and 2
     * text pages. Any other id draws nothing.
     */
    public final void paint(Graphics g, int id) {
        if(id == 10) {
            // Level-finished view: background, full HUD and a centred banner, with no actors.
            if(gameState == 1) {
                b(g);
                drawHud(g);
                // Centring: with a text width of 60 the text starts at (130 - 60) / 2 = 35.
                int width = 130;
                int textwidth = Gfx.textWidth(textLines[31], 0, -1, 1);
                int startxOfCenter = (width - textwidth) / 2;
                Gfx.drawText(g, fontImage, textLines[31], startxOfCenter, 55, 0, -1, false, 130, 1);
                return;
            }
            // Layer order: background, enemies, shots, player, score popups, explosions, pickups,
            // then HUD. Later layers cover earlier ones.
            b(g);
            drawEnemies(g);
            drawShots(g);
            drawPlayer(g);
            drawScorePopups(g);
            drawExplosions(g);
            drawPickups(g);
            // During the opening dialog only the top bar is drawn, not the weapon and lives
            // columns.
            if(menuState == 0) {
                drawTopBar(g);
            } else {
                drawHud(g);
            }
            if(paused) {
                int width = 130;
                int textwidth = Gfx.textWidth(textLines[5], 0, -1, 1);
                int startxOfCenter = (width - textwidth) / 2;
                Gfx.drawText(g, fontImage, textLines[5], startxOfCenter, 55, 0, -1, false, 130, 1);
                // softkeyImage is a strip of labels. A 15 by 16 clip at x 98 shows a different
                // label depending on the draw offset: 80 while paused, 62 during dialog, 98 in
                // play.
                g.setClip(98, 114, 15, 16);
                g.drawImage(softkeyImage, 80, 114, 0);
            } else {
                if(menuState == 0) {
                    drawDialog(g);
                    g.setClip(98, 114, 15, 16);
                    g.drawImage(softkeyImage, 62, 114, 0);
                } else {
                    g.setClip(98, 114, 15, 16);
                    g.drawImage(softkeyImage, 98, 114, 0);
                    g.setClip(17, 114, 15, 16);
                    g.drawImage(softkeyImage, -1, 114, 0);
                }
            }
            return;
        }
        if(id == 4) {
            b(g);
            drawScores(g);
            return;
        }
        if(id == 17) {
            b(g);
            drawScoreEntry(g, insertIndex);
            Gfx.drawText(g, fontImage, textLines[25], 0, 120, 0, -1, false, 130, 1);
            Gfx.drawText(g, fontImage, textLines[26], 108, 120, 0, -1, false, 130, 1);
            return;
        }
        // Both text pages draw the wrapped menuItems lines from itemIndex; they differ only in the
        // row count and the last flag passed to drawTextBlock.
        if(id == 15) {
            drawTextPanel(g);
            Gfx.drawTextBlock(g, fontImage, menuItems, 10, 6, itemIndex, 10, 1, true);
        } else if(id == 2) {
            drawTextPanel(g);
            Gfx.drawTextBlock(g, fontImage, menuItems, 10, 8, itemIndex, 10, 1, false);
        } else {
            return;
        }
        // Softkey label at the lower left for the text pages.
        g.setClip(4, 115, 34, 16);
        g.drawImage(softkeyImage, -51, 114, 0);
    }

    /**
     * Draws the ground and overlay tiles, then the scenery items over them.
     */
    private void b(Graphics g) {
        drawTiles(g);
        drawScenery(g);
    }

    /**
     * Called once from loadStep 0 to make the per-level lists and the random generator. startLevel
     * resets the same positions again for each level.
     */
    private void initLists() {
        viewX = 130;
        playerX = 65;
        playerY = 95;
        effects = new Vector();
        bullets = new Vector();
        smokes = new Vector();
        extras = new Vector();
        rankData = new Vector();
        debris = new Vector();
        spareList = new Vector();
        bulletList = new Vector();
        scratchList = new Vector();
        rng = new Random();
    }

    /**
     * Map file layout: one skipped byte, column count, row count, two layers of cells, a 16-bit
     * little-endian scenery count, 5 bytes per item, an enemy count byte, then per enemy 6 bytes
     * plus a path point count and 3 bytes per point. Returns true only if the map resource was
     * found and read without an IOException.
     */
    public final boolean loadLevel(int level) {
        boolean flag = false;
        InputStream in = null;
        try
        {
            // Tile and boss image names come from the per-level tables, using level - 1 as the
            // index.
            tileImage = Gfx.loadImage((new StringBuffer()).append("/tiles").append(roadImageBytes[level - 1]).append(".png").toString());
            if(tileSet[level - 1] > 0)
                bossImage = Gfx.loadImage((new StringBuffer()).append("/boss").append(tileSet[level - 1]).append(".png").toString());
            if(tileSet[this.level - 1] == 3)
            {
                bossShadowImage = makeImage(readShortArray("/sb.bin"), 45, 45);
            }
            String filename = (new StringBuffer()).append("/levels/").append(level).append(".map").toString();
            in = getClass().getResourceAsStream(filename);
            if(in != null)
            {
                int count = 0;
                int c = 0;
                // The first byte is not used.
                in.read();
                mapCols = in.read();
                mapRows = in.read();
                mapWidth = mapRows * mapCols;
                mapCells = new byte[mapWidth * 2];
                in.read(mapCells, 0, mapWidth * 2);
                // Scenery count as two bytes, low first: bytes 3 and 1 give 3 + 256 = 259 items.
                c = in.read();
                count = c + in.read() * 256;
                sceneryItems = new byte[count][5];
                for(int i = 0; i < count; i++)
                    in.read(sceneryItems[i], 0, 5);

                // Only one byte, so at most 255 enemies per level.
                int Enemys = in.read();
                enemies = new Enemy[Enemys];
                byte b[] = new byte[6];
                for(int i = 0; i < Enemys; i++)
                {
                    in.read(b, 0, 6);
                    // Type bytes are stored offset by 170; a stored 172 becomes type 2.
                    int T = (0xff & b[0]) - 170;
                    Enemy e = new Enemy();
                    e.type = (byte) T;
                    // Position is tile times 12, plus a fine offset, plus the frame anchor. Column
                    // 5 with offset 3 and x anchor 10 gives 60 + 3 + 10 = 73.
                    e.x = (short)(b[1] * tileSize + b[3] + SpriteTables.enemyFrames[T][0][4]);
                    e.y = (short)((0xff & b[2]) * tileSize + b[4] + SpriteTables.enemyFrames[T][0][5]);
                    // arrived starts at 1 so updateEnemies picks the first path or pattern target
                    // on the enemy's first active tick.
                    e.arrived = 1;
                    e.mobile = b[5] == 1;
                    // Types 12, 13 and 14 are bosses: drawBoss draws them, and killing one clears
                    // the scroll locks.
                    if((e.type == 12) | (e.type == 13) | (e.type == 14))
                        e.boss = true;
                    if((e.type == 13) | (e.type == 9))
                        e.speed = 0;
                    e.frame = asteroidGroupCount[T];
                    // For example, a base of 100 on level 3 gives 100 + 2 * 50 = 200 hit points.
                    e.hp = enemyHp[T] + (this.level - 1) * 50;
                    e.shotIndex = 0;
                    // Path points are absolute world positions: one byte of x, then a 16-bit
                    // little-endian y, so bytes 44 and 1 give y = 300.
                    int points = in.read();
                    if(points > 0)
                    {
                        e.path = new short[points * 2];
                        for(int j = 0; j < points; j++)
                        {
                            int x = in.read();
                            int low = in.read();
                            int y = low + in.read() * 256;
                            e.path[j * 2] = (short)x;
                            e.path[j * 2 + 1] = (short)y;
                        }

                    }
                    if(e.type == 11)
                        e.speed = 3;
                    enemies[i] = e;
                }
                flag = true;
            }
        }
        catch(IOException _e)
        {
        }
        finally
        {
            close(in);
        }
        return flag;
    }

    /**
     * Draws only ids 120 to 128 from treeImage and ids 150 to 155 from houseImage. Each id has 4
     * values in its rect table: source x, source y, width and height. Items fully above or below
     * the screen are skipped.
     */
    private void drawScenery(Graphics g)
    {
        // World y at the top of the screen; subtracting it turns world y into screen y.
        int min_y = mapRows * tileSize - viewX;
        for(int i = 0; i < sceneryItems.length; i++)
        {
            int y = (0xff & sceneryItems[i][2]) * tileSize + sceneryItems[i][4];
            int id = 0xff & sceneryItems[i][0];
            if((id >= 120) & (id <= 128))
            {
                int p = (id - 120) * 4;
                int h = SpriteTables.treeRects[p + 3];
                // Culled when the bottom is above the screen or the top is below its 130-pixel
                // height.
                if((y + h < min_y) | (y > min_y + 130))
                    continue;
                y -= min_y;
                int x = sceneryItems[i][1] * tileSize + sceneryItems[i][3];
                g.setClip(x, y, SpriteTables.treeRects[p + 2], h);
                g.drawImage(treeImage, x - SpriteTables.treeRects[p + 0], y - SpriteTables.treeRects[p + 1], 20);
                continue;
            }
            if(!((id >= 150) & (id <= 155)))
                continue;
            y = (0xff & sceneryItems[i][2]) * tileSize + sceneryItems[i][4];
            int p = (id - 150) * 4;
            int h = SpriteTables.houseRects[p + 3];
            if((y + h < min_y) | (y > min_y + 130))
                continue;
            y -= min_y;
            int x = sceneryItems[i][1] * tileSize + sceneryItems[i][3];
            g.setClip(x, y, SpriteTables.houseRects[p + 2], h);
            g.drawImage(houseImage, x - SpriteTables.houseRects[p + 0], y - SpriteTables.houseRects[p + 1], 20);
        }
        g.setClip(0, 0, 130, 130);
    }

    /**
     * Draws the visible tile rows of both layers, starting one row above the screen and shifting
     * down by viewX % tileSize so scrolling moves by single pixels.
     */
    private void drawTiles(Graphics g)
    {
        // With viewX 130 and 12-pixel tiles, col is 10, so row is mapRows - 11. That row's top is
        // at screen y -12 + 10 = -2, which matches min_y.
        int col = viewX / tileSize;
        int row = mapWidth / mapCols - col - 1;
        // 130 / 12 + 1 is 11 rows; one more covers the partly visible row.
        int count = 130 / tileSize + 1;
        count++;
        // Two map layers: ground, then roads/overlay
        for(int j = 0; j < 2; j++)
        {
            // The second layer starts mapWidth cells after the first in the same array.
            int p = row * mapCols + mapWidth * j;
            int dy = -12;
            int dx = 0;
            int off = viewX % tileSize;
            for(int i = 0; i < count; i++)
            {
                for(int j1 = 0; j1 < mapCols && p < mapCells.length; j1++)
                {
                    int id;
                    if((id = mapCells[p++]) != 0)
                    {
                        id--;
                        g.setClip(dx, dy + off, tileSize, tileSize);
                        int sx;
                        int sy;
                        // Tile numbers are 1-based with 5 tiles per sheet row. Cell 8 becomes tile
                        // 7 at sheet row 1, column 2, which is source (24, 12).
                        if(id < 60)
                        {
                            sy = id / 5 * tileSize;
                            sx = id % 5 * tileSize;
                            g.drawImage(tileImage, dx - sx, (dy - sy) + off, 20);
                        } else
                        {
                            id -= 60;
                            sy = id / 5 * tileSize;
                            sx = id % 5 * tileSize;
                            g.drawImage(roadImage, dx - sx, (dy - sy) + off, 20);
                        }
                    }
                    dx += tileSize;
                }

                // Stops at the bottom edge of the map, where the cell array runs out.
                if(p >= mapCells.length)
                    break;
                dy += tileSize;
                dx = 0;
            }

        }

        g.setClip(0, 0, 130, 130);
    }

    /**
     * First pass: builds visibleIdx in draw order and deactivates enemies that leave the screen,
     * giving back their slot. Second pass: activates entries and draws each from its frame list,
     * with a shadow and, after a hit, a health bar. Flag bit 1 marks an enemy as active for
     * update, updateEnemies and enemiesFire.
     */
    private void drawEnemies(Graphics g)
    {
        int min_y = mapRows * tileSize - viewX;
        visibleIdx.removeAllElements();
        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].hp == 0)
            {
                // destroyed type 9 leaves a wreck behind
                if(enemies[i].type == 9)
                {
                    // The wreck is a fixed 26 by 21 cut of enemyImage drawn where the enemy died.
                    int y = enemies[i].y - min_y;
                    int x = enemies[i].x;
                    g.setClip(x - 14, y - 9, 26, 21);
                    g.drawImage(enemyImage, x - 50 - 14, y - 22 - 9, 20);
                }
            } else
            {
                int y = enemies[i].y;
                byte id = enemies[i].type;
                byte grp = enemies[i].frame;
                int max_y = SpriteTables.enemyFrames[id][grp][5];
                // Uses the anchor y of the first frame in the current group as the half-height for
                // culling.
                if((y + max_y < min_y) | (y - max_y > min_y + 130))
                {
                    // Only types 0, 1, 2 and 11 hold a slot in enemycount, so only they give one
                    // back.
                    if(((id == 2) | (id == 0) | (id == 1) | (id == 11)) && (enemies[i].flags & 1) == 1)
                        enemycount--;
                    enemies[i].flags = 0;
                } else
                if(drawOrderTable[id] == 0)
                    visibleIdx.insertElementAt(new Integer(i), 0);
                else
                    visibleIdx.addElement(new Integer(i));
            }

        // Front of the list draws first, so draw-order-0 types end up under the others.
        int c = visibleIdx.size();
        for(int i = 0; i < c; i++)
        {
            int index = ((Integer)visibleIdx.elementAt(i)).intValue();
            int y = enemies[index].y;
            byte id = enemies[index].type;
            byte grp = enemies[index].frame;
            // A slotted type that has not yet got a slot either takes one, if fewer than
            // enemycountmax (4) are out, or is killed silently with hp 0 before it is ever drawn.
            if((id == 2) | (id == 0) | (id == 1) | (id == 11))
            {
                if((enemies[index].flags & 1) == 0)
                    if(enemycount >= enemycountmax)
                    {
                        if((enemies[index].flags & 1) == 0)
                        {
                            enemies[index].hp = 0;
                            continue;
                        }
                    } else
                    {
                        enemycount++;
                        enemies[index].flags |= 1;
                    }
            } else
            {
                enemies[index].flags |= 1;
            }
            // From here y is a screen coordinate.
            y -= min_y;
            if((id == 12) | (id == 13) | (id == 14))
            {
                drawBoss(g, min_y, y, index);
                continue;
            }
            // Each frame part uses 6 values: source x, source y, width, height, x anchor, y
            // anchor. A group can have several parts drawn over each other.
            int frames = SpriteTables.enemyFrames[id][grp].length / 6;
            int x = enemies[index].x;
            int sx = SpriteTables.enemyShadows[id][0];
            int sy = SpriteTables.enemyShadows[id][1];
            int sw = SpriteTables.enemyShadows[id][2];
            int sh = SpriteTables.enemyShadows[id][3];
            int moff = SpriteTables.enemyShadows[id][4];
            // The shadow comes from the same mask image, offset moff pixels down and to the right.
            g.setClip(x + moff, y + moff, sw, sh);
            g.drawImage(shadowImage, (x - sx) + moff, (y - sy) + moff, 20);
            for(int i1 = 0; i1 < frames; i1++)
            {
                int offY = SpriteTables.enemyFrames[id][grp][i1 * 6 + 5];
                int offX = SpriteTables.enemyFrames[id][grp][i1 * 6 + 4];
                g.setClip(x - offX, y - offY, SpriteTables.enemyFrames[id][grp][i1 * 6 + 2], SpriteTables.enemyFrames[id][grp][i1 * 6 + 3]);
                if(id == 11)
                    g.drawImage(flameImage, (x - SpriteTables.enemyFrames[id][grp][i1 * 6 + 0]) - offX, (y - SpriteTables.enemyFrames[id][grp][i1 * 6 + 1]) - offY, 20);
                else
                    g.drawImage(enemyImage, (x - SpriteTables.enemyFrames[id][grp][i1 * 6 + 0]) - offX, (y - SpriteTables.enemyFrames[id][grp][i1 * 6 + 1]) - offY, 20);
            }

            // hitFlash is set to 10 by checkPlayerHit on a hit that does not kill; the bar scales
            // to the level-adjusted maximum hit points.
            if(enemies[index].hitFlash > 0)
            {
                int max_y = SpriteTables.enemyFrames[id][grp][5];
                int offset = SpriteTables.enemyFrames[id][grp][4];
                drawHealthBar(g, x - offset, y - max_y, enemies[index].hp, enemyHp[id] + (level - 1) * 50);
            }
        }

        g.setClip(0, 0, 130, 130);
    }

    /**
     * Bosses 12 and 14 are drawn as one image centred on their position, and 14 also gets the
     * shadow mask. Boss 13 is built from wheel pieces, a body and two turrets. Each boss locks the
     * map end, so the landing cannot start while it lives.
     */
    private void drawBoss(Graphics g, int min_y, int y, int index)
    {
        byte id = enemies[index].type;
        int x = enemies[index].x;
        if(id == 12)
        {
            int sh = SpriteTables.enemyFrames[id][0][3];
            y = enemies[index].y;
            int sw = SpriteTables.enemyFrames[id][0][2];
            if((y + sh / 2 > min_y) | (y + sh / 2 < min_y + 130))
            {
                // Once the boss centre is more than sh - 15 pixels down the screen, scrolling
                // stops and waits for the fight.
                if(y + sh / 2 - min_y + 15 > sh)
                {
                    scrollLocked = true;
                    scrollPaused = true;
                }
                y -= min_y;
                g.setClip(x - sw / 2, y - sh / 2, sw, sh);
                g.drawImage(bossImage, enemies[index].x - sw / 2, y - sh / 2, 20);
            }
        } else
        if(id == 14)
        {
            int sh = SpriteTables.enemyFrames[id][0][3];
            y = enemies[index].y;
            int sw = SpriteTables.enemyFrames[id][0][2];
            if((y + sh / 2 > min_y) | (y + sh / 2 < min_y + 130))
            {
                // Boss 14 locks only the end-of-map check; the screen keeps scrolling.
                scrollLocked = true;
                y -= min_y;
                int moffsetx = SpriteTables.enemyShadows[id][0];
                int moffsety = SpriteTables.enemyShadows[id][1];
                int offsetx = SpriteTables.enemyShadows[id][4];
                int offsety = SpriteTables.enemyShadows[id][5];
                g.setClip(x - moffsetx + offsetx, y - moffsety + offsety, sw, sh);
                g.drawImage(bossShadowImage, (x - moffsetx) + offsetx, (y - moffsety) + offsety, 20);
                g.setClip(x - sw / 2, y - sh / 2, sw, sh);
                g.drawImage(bossImage, enemies[index].x - sw / 2, y - sh / 2, 20);
            }
        } else
        if(id == 13)
        {
            // Here y is the screen y passed in by drawEnemies. The frame field picks a 12-pixel
            // row of the wheel column at source x 92, and the body comes from source x 52.
            int sh = SpriteTables.enemyFrames[id][0][3];
            int sw = SpriteTables.enemyFrames[id][0][2];
            scrollLocked = true;
            byte drv = enemies[index].frame;
            byte joy1 = enemies[index].leftTurret;
            byte joy2 = enemies[index].rightTurret;
            // Four wheel pieces, two at x - 26 and two at x + 15, each drawn from the same
            // animation row.
            g.setClip(x - 26, y - 24, 12, 12);
            g.drawImage(bossImage, (x - 26) - 92, y - 24 - 12 * drv, 20);
            g.setClip(x - 26, y - 11, 12, 12);
            g.drawImage(bossImage, (x - 26) - 92, y - 11 - 12 * drv, 20);
            g.setClip(x + 15, y - 24, 12, 12);
            g.drawImage(bossImage, (x + 15) - 92, y - 24 - 12 * drv, 20);
            g.setClip(x + 15, y - 11, 12, 12);
            g.drawImage(bossImage, (x + 15) - 92, y - 11 - 12 * drv, 20);
            g.setClip(x - 20, y - 30, sw, sh);
            g.drawImage(bossImage, (x - 20) - 52, y - 30, 20);
            // leftTurret and rightTurret index turretFrames at 6 values per frame, with pivots at
            // x - 14 and x + 14, 8 pixels above y.
            g.setClip((x - 14) - SpriteTables.turretFrames[joy1 * 6 + 4], (y - 8) - SpriteTables.turretFrames[joy1 * 6 + 5], SpriteTables.turretFrames[joy1 * 6 + 2], SpriteTables.turretFrames[joy1 * 6 + 3]);
            g.drawImage(bossImage, ((x - 14) - SpriteTables.turretFrames[joy1 * 6 + 0]) - SpriteTables.turretFrames[joy1 * 6 + 4], ((y - 8) - SpriteTables.turretFrames[joy1 * 6 + 1]) - SpriteTables.turretFrames[joy1 * 6 + 5], 20);
            g.setClip((x + 14) - SpriteTables.turretFrames[joy2 * 6 + 4], (y - 8) - SpriteTables.turretFrames[joy2 * 6 + 5], SpriteTables.turretFrames[joy2 * 6 + 2], SpriteTables.turretFrames[joy2 * 6 + 3]);
            g.drawImage(bossImage, ((x + 14) - SpriteTables.turretFrames[joy2 * 6 + 0]) - SpriteTables.turretFrames[joy2 * 6 + 4], ((y - 8) - SpriteTables.turretFrames[joy2 * 6 + 1]) - SpriteTables.turretFrames[joy2 * 6 + 5], 20);
        }
        // Boss 14's bar is drawn at its centre y rather than above its top.
        if(enemies[index].hitFlash > 0)
        {
            int max_y = SpriteTables.enemyFrames[id][0][5];
            int offset = SpriteTables.enemyFrames[id][0][4];
            if(id == 14)
                drawHealthBar(g, x - offset, y, enemies[index].hp, enemyHp[id] + (level - 1) * 50);
            else
                drawHealthBar(g, x - offset, y - max_y, enemies[index].hp, enemyHp[id] + (level - 1) * 50);
        }
    }

    /**
     * Returns the index of the closest active, living enemy above the player in world y, or -1.
     * Squared distance is compared against a start of 100000, so enemies about 316 pixels or more
     * away are never chosen.
     */
    private int findNearestEnemy()
    {
        int min_key = 100000;
        int min_index = -1;
        int min_y = mapRows * tileSize - viewX;
        int min_y2 = min_y + playerY;
        int x2 = playerX;
        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].hp > 0 && (enemies[i].flags & 1) != 0 && enemies[i].y < min_y2)
            {
                int x = x2 - enemies[i].x;
                int y = min_y2 - enemies[i].y;
                int dist;
                if((dist = x * x + y * y) < min_key)
                {
                    min_key = dist;
                    min_index = i;
                }
            }

        return min_index;
    }

    /**
     * A bar 8 pixels wide at full health, with black brackets drawn 2 pixels outside each end. The
     * clip is reset first because callers leave a sprite clip in place.
     */
    private static void drawHealthBar(Graphics g, int x, int y, int val, int max)
    {
        g.setClip(0, 0, 130, 130);
        // Filled width is 8 * val / max: val 150 of max 200 gives 6 pixels, drawn green because
        // 150 > 100.
        int yd = 8 * val / max;
        if(val > max / 2)
            g.setColor(0, 255, 0);
        else
            g.setColor(255, 0, 0);
        g.fillRect(x, y - 4, yd, 2);
        g.setColor(0, 0, 0);
        g.drawLine(x, y - 1, x - 2, y - 1);
        g.drawLine(x - 2, y - 1, x - 2, y - 6);
        g.drawLine(x - 2, y - 6, x, y - 6);
        g.drawLine(x + 8, y - 1, (x + 8) + 2, y - 1);
        g.drawLine((x + 8) + 2, y - 1, (x + 8) + 2, y - 6);
        g.drawLine((x + 8) + 2, y - 6, x + 8, y - 6);
    }

    /**
     * Starts the next fire pattern for every active, living enemy whose cooldown has run out. Each
     * shot goes to spawnShot, except the first three patterns of boss 13, which fire its turrets.
     */
    private void enemiesFire()
    {
        if(levelOver)
            return;
        if(bonusTimer > 0L)
            return;
        int min_y = mapRows * tileSize - viewX;
        int min_y2 = min_y + playerY;
        for(int i = 0; i < enemies.length; i++)
        {
            byte id = enemies[i].type;
            // The enemy must be at least 5 pixels below the screen top. Types 0, 1 and 2 also hold
            // fire until their y + 20 is within 20 pixels above the player's world y or higher,
            // that is, until they are at least 40 pixels above the player.
            if(((enemies[i].flags & 1) > 0) & (enemies[i].hp > 0) && enemies[i].y >= min_y + 5 && enemies[i].fireCooldown <= 0
                    && (!((id == 0) | (id == 1) | (id == 2)) || enemies[i].y + 20 <= min_y2 - 20))
            {
                // The cooldown comes from the pattern about to fire; update counts it down once
                // per tick.
                enemies[i].fireCooldown = hitRanges[id][enemies[i].shotIndex];
                if(((enemies[i].shotIndex == 0) | (enemies[i].shotIndex == 1) | (enemies[i].shotIndex == 2)) & (enemies[i].type == 13))
                {
                    fireTurrets(i);
                } else
                {
                    // Patterns are read with the enemy's current frame, so a rotating enemy fires
                    // from its current direction.
                    int len_all = hitBoxes[id][enemies[i].frame][enemies[i].shotIndex].length / 3;
                    int p = 0;
                    byte max_p = -1;
                    byte d = enemies[i].frame;
                    // First pass counts the shots per group. A group is a run of consecutive
                    // triples with the same shot type; a pattern of types 1, 1, 6, 6, 6 gives
                    // sizes 2 and 3.
                    for(int m = 0; m < groupSizes.length; m++)
                        groupSizes[m] = 0;

                    // count the shots in each group of the pattern
                    for(int m = 0; m < len_all; m++)
                    {
                        if(hitBoxes[id][d][enemies[i].shotIndex][m * 3 + 0] != max_p)
                        {
                            p++;
                            max_p = hitBoxes[id][d][enemies[i].shotIndex][m * 3 + 0];
                        }
                        groupSizes[p - 1]++;
                    }

                    // Second pass spawns the shots. k is reset at each new group to half the
                    // group's spread.
                    byte prev = -1;
                    p = 0;
                    int k = 0;
                    int tmp = 0;
                    for(int m = 0; m < len_all; m++)
                    {
                        byte pp;
                        if((pp = hitBoxes[id][enemies[i].frame][enemies[i].shotIndex][m * 3]) != prev)
                        {
                            prev = pp;
                            // Shot types 5 to 7 aim at points 10 pixels apart, from playerX - k
                            // upward. A group of 3 has k = 20 and aims at playerX - 20, - 10 and +
                            // 0.
                            k = (groupSizes[p] - 1) * 10;
                            p++;
                            tmp = 0;
                        }
                        int bx = enemies[i].x + hitBoxes[id][d][enemies[i].shotIndex][m * 3 + 1];
                        int by = enemies[i].y + hitBoxes[id][d][enemies[i].shotIndex][m * 3 + 2];
                        // Other shot types aim at the player, except that type 2 enemies fire
                        // straight down 130 pixels.
                        if((pp != 5) & (pp != 6) & (pp != 7))
                        {
                            if(id == 2)
                                spawnShot(bx, by, bx, by + 130, pp, 5);
                            else
                                spawnShot(bx, by, playerX, min_y2, pp, 5);
                        } else
                        {
                            spawnShot(bx, by, (playerX - k) + tmp * 10, min_y2, pp, 5);
                        }
                        tmp++;
                    }
                }
                // Moves to the next pattern, wrapping at the type's count in damageTable.
                enemies[i].shotIndex++;
                if(enemies[i].shotIndex >= damageTable[id])
                    enemies[i].shotIndex = 0;
            }
        }

    }

    /**
     * Fires one aimed shot from each turret. turretMuzzles holds 2 offsets per turret frame, added
     * to the pivots at x - 14 and x + 14, 8 pixels above y.
     */
    private void fireTurrets(int index)
    {
        int a1 = enemies[index].leftTurret * 2;
        int a2 = enemies[index].rightTurret * 2;
        int min_y = mapRows * tileSize - viewX;
        int min_y2 = min_y + playerY;
        spawnShot(enemies[index].x - 14 + SpriteTables.turretMuzzles[a1], (enemies[index].y - 8) + SpriteTables.turretMuzzles[a1 + 1], playerX, min_y2, (byte)0, 5);
        spawnShot(enemies[index].x + 14 + SpriteTables.turretMuzzles[a2], (enemies[index].y - 8) + SpriteTables.turretMuzzles[a2 + 1], playerX, min_y2, (byte)0, 5);
    }

    // Direction from (x1, y1) to (x2, y2), quantised into the given number of steps
    private int angleIndex(int x1, int y1, int steps, int x2, int y2, int mode)
    {
        // Angle in degrees is found per quadrant. Screen y grows downward, so the first block
        // handles a target up and to the right and gives 0 to 90, and the later blocks add 90, 180
        // and 270. Where ranges share a border, a later block overwrites dt.
        int dt = 0;
        if(x1 <= x2 && y1 >= y2)
        {
            int dx = x2 - x1;
            int dy = y1 - y2;
            long shortSide;
            int longSide;
            if(dx > dy)
            {
                shortSide = dy;
                longSide = dx;
            } else
            {
                shortSide = dx;
                longSide = dy;
            }
            // Law of cosines for the angle at the start point between the long side and the
            // hypotenuse, scaled by 1000 to index acosTable. The +1 keeps the division defined
            // when both points are the same.
            long lng = longSide;
            long s2 = shortSide * shortSide;
            long l2 = lng * lng;
            long hyp = isqrt(s2 + l2);
            int cos = (int)((l2 + hyp * hyp - s2) * 1000L / (2L * lng * hyp + 1L));
            dt = MathTables.acosTable[cos];
            // The table angle is measured from the longer side, so it is turned into an angle
            // measured from the axis this quadrant starts at.
            if(dy < dx)
                dt = 90 - dt;
        }
        if(x1 <= x2 && y1 <= y2)
        {
            int dx = x2 - x1;
            int dy = y2 - y1;
            long shortSide;
            int longSide;
            if(dx > dy)
            {
                shortSide = dy;
                longSide = dx;
            } else
            {
                shortSide = dx;
                longSide = dy;
            }
            long lng = longSide;
            long s2 = shortSide * shortSide;
            long l2 = lng * lng;
            long hyp = isqrt(s2 + l2);
            int cos = (int)((l2 + hyp * hyp - s2) * 1000L / (2L * lng * hyp + 1L));
            int k = MathTables.acosTable[cos];
            if(dy > dx)
                k = 90 - k;
            dt = k + 90;
        }
        if(x1 >= x2 && y1 <= y2)
        {
            int dx = x1 - x2;
            int dy = y2 - y1;
            long shortSide;
            int longSide;
            if(dx > dy)
            {
                shortSide = dy;
                longSide = dx;
            } else
            {
                shortSide = dx;
                longSide = dy;
            }
            long lng = longSide;
            long s2 = shortSide * shortSide;
            long l2 = lng * lng;
            long hyp = isqrt(s2 + l2);
            int cos = (int)((l2 + hyp * hyp - s2) * 1000L / (2L * lng * hyp + 1L));
            int k = MathTables.acosTable[cos];
            if(dy < dx)
                k = 90 - k;
            dt = k + 180;
        }
        if(x1 > x2 && y1 >= y2)
        {
            int dx = x1 - x2;
            int dy = y2 - y1;
            long shortSide;
            int longSide;
            if(dx > dy)
            {
                shortSide = dy;
                longSide = dx;
            } else
            {
                shortSide = dx;
                longSide = dy;
            }
            long lng = longSide;
            long s2 = shortSide * shortSide;
            long l2 = lng * lng;
            long hyp = isqrt(s2 + l2);
            int cos = (int)((l2 + hyp * hyp - s2) * 1000L / (2L * lng * hyp + 1L));
            int k = MathTables.acosTable[cos];
            if(dy > dx)
                k = 90 - k;
            dt = k + 270;
        }
        // Turns degrees into one of steps sectors: 360 / steps is integer division, so 16 steps
        // means 22 degrees each. A result of steps or more returns 0.
        switch(mode)
        {
        case 0:
            // Mode 0 adds 22 so directions round to the nearest of 8 sectors: 350 becomes 372,
            // wraps to 12, and gives 12 / 45 = sector 0. Mode 3 adds 45 instead.
            dt += 22;
            if(dt >= 360)
                dt -= 360;
            dt /= 360 / steps;
            if(dt < steps)
                return dt;
            break;

        // Mode 2 truncates: 100 degrees with 16 steps is sector 100 / 22 = 4, and 359 gives 16,
        // which wraps to 0.
        case 2:
            dt /= 360 / steps;
            if(dt < steps)
                return dt;
            break;

        case 3:
            dt += 45;
            if(dt >= 360)
                dt -= 360;
            dt /= 360 / steps;
            if(dt < steps)
                return dt;
            break;

        default:
            return 0;
        }
        return 0;
    }

    /**
     * Integer square root by Newton's method with halves rounded up. Tracing v = 10: q goes 6, 4,
     * 3, 3, and the result is 3. Zero and negative input return 0.
     */
    private static long isqrt(long v)
    {
        long q = v;
        long r = Math.abs(v);
        if(v <= 0L)
            return 0L;
        // r keeps the last estimate. The loop stops once an estimate does not fall below it.
        while(true)
        {
            long sum = v / q + q;
            q = (sum >> 1) + (sum & 1L);
            if(r <= q)
                break;
            r = Math.abs(q);
        }
        // Lowers r by one when v is exactly r * (r - 1).
        if(v / r == r - 1L && v % r == 0L)
            r--;
        return r;
    }

    private void addSmoke(int x, int y, byte type, int time)
    {
        Explosion shot = new Explosion();
        shot.x = x;
        shot.y = y;
        shot.frame = time;
        shot.type = type;
        smokes.addElement(shot);
    }

    /**
     * Effect with frame 0 and a 2-tick delay; updateExplosions animates it and removes it after
     * its last frame.
     */
    private void addEffect(int x, int y, byte type)
    {
        Explosion shot = new Explosion();
        shot.x = x;
        shot.y = y;
        shot.frame = 0;
        shot.delay = 2;
        shot.type = type;
        bullets.addElement(shot);
    }

    /**
     * Counts each effect's delay down. For type 1 it advances a frame every 2 ticks and marks the
     * effect for removal after frame 5, so an explosion lasts 6 frames, or 12 ticks.
     */
    private void updateExplosions()
    {
        bulletList.removeAllElements();
        int c = bullets.size();
        for(int i = 0; i < c; i++)
        {
            Explosion shot = (Explosion)bullets.elementAt(i);
            Explosion sp = shot;
            shot.delay--;
            if(sp.delay == 0 && sp.type == 1)
            {
                sp.delay = 2;
                sp.frame++;
                if(sp.frame > 5)
                {
                    bulletList.addElement(new Integer(i));
                    sp.frame = 0;
                }
            }
        }
        // Removes from the highest index down so the remaining stored indices still point at the
        // right entries.
        for(int i = bulletList.size(); i > 0; i--)
        {
            Integer it = (Integer)bulletList.elementAt(i - 1);
            bullets.removeElementAt(it.intValue());
        }

    }

    /**
     * Draws each effect's current frame from explosionFrames at 6 values per frame, converting
     * world y to screen y.
     */
    private void drawExplosions(Graphics g)
    {
        int count = bullets.size();
        int min_y = mapRows * tileSize - viewX;
        for(int i = 0; i < count; i++)
        {
            Explosion shot = (Explosion)bullets.elementAt(i);
            int index = shot.frame * 6;
            g.setClip(shot.x - SpriteTables.explosionFrames[index + 4], (shot.y - SpriteTables.explosionFrames[index + 5]) - min_y, SpriteTables.explosionFrames[index + 2], SpriteTables.explosionFrames[index + 3]);
            g.drawImage(explosionImage, (shot.x - SpriteTables.explosionFrames[index + 4]) - SpriteTables.explosionFrames[index], ((shot.y - SpriteTables.explosionFrames[index + 5]) - SpriteTables.explosionFrames[index + 1]) - min_y, 20);
        }

        g.setClip(0, 0, 130, 130);
    }

    /**
     * Each pickup has a shadow 6 pixels down and right, a 17-pixel frame from bonusB1Image, and an
     * 11-pixel icon cut from bonusB2Image at type * 11.
     */
    private void drawPickups(Graphics g)
    {
        int count = pickups.size();
        int min_y = mapRows * tileSize - viewX;
        for(int i = 0; i < count; i++)
        {
            Mover shot = (Mover)pickups.elementAt(i);
            int x = shot.x;
            int y = shot.y - min_y;
            g.setClip(x - 8 + 6, y - 8 + 6, 17, 17);
            g.drawImage(shadowImage, (x - 8) - 137 + 6, (y - 8) - 0 + 6, 0);
            g.setClip(x - 8, y - 8, 17, 17);
            g.drawImage(bonusB1Image, x - 8, y - 8, 20);
            g.setClip(x - 5, y - 5, 11, 11);
            g.drawImage(bonusB2Image, x - shot.type * 11 - 5, y - 5, 20);
        }

    }

    /**
     * Shot types 0 to 4 use bull2Image when fired by the player, at 5 pixels per type, and
     * bull3Image when fired by enemies. Types 5 and 6 use rocketFrames and type 7 uses
     * homingRocketFrames, both picked by the direction stored in frame.
     */
    private void drawShots(Graphics g)
    {
        int count = extras.size();
        int min_y = mapRows * tileSize - viewX;
        for(int i = 0; i < count; i++)
        {
            Mover shot = (Mover)extras.elementAt(i);
            int x = shot.x;
            int y = shot.y - min_y;
            byte numCFG = shot.type;
            int index;
            switch(numCFG)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if(shot.kind == 3)
                {
                    g.setClip(x - 2, y - 5, 5, 10);
                    g.drawImage(bull2Image, x - 5 * numCFG - 2, y - 5, 20);
                    continue;
                }
                g.setClip(x - SpriteTables.bulletRect[4], y - SpriteTables.bulletRect[5], SpriteTables.bulletRect[2], SpriteTables.bulletRect[3]);
                g.drawImage(bull3Image, x - SpriteTables.bulletRect[4], y - SpriteTables.bulletRect[5], 20);
                continue;

            // For rockets, frame is the 16-direction index set by spawnShot or the homing re-aim,
            // at 6 values per entry.
            case 5:
            case 6:
                index = shot.frame * 6;
                g.setClip(x - SpriteTables.rocketFrames[index + 4], y - SpriteTables.rocketFrames[index + 5], SpriteTables.rocketFrames[index + 2], SpriteTables.rocketFrames[index + 3]);
                g.drawImage(rocketImage, (x - SpriteTables.rocketFrames[index]) - SpriteTables.rocketFrames[index + 4], y - SpriteTables.rocketFrames[index + 1] - SpriteTables.rocketFrames[index + 5], 20);
                break;

            case 7:
                index = shot.frame * 6;
                g.setClip(x - SpriteTables.homingRocketFrames[index + 4], y - SpriteTables.homingRocketFrames[index + 5], SpriteTables.homingRocketFrames[index + 2], SpriteTables.homingRocketFrames[index + 3]);
                g.drawImage(rocket2Image, (x - SpriteTables.homingRocketFrames[index]) - SpriteTables.homingRocketFrames[index + 4], y - SpriteTables.homingRocketFrames[index + 1] - SpriteTables.homingRocketFrames[index + 5], 20);
                break;

            default:
                continue;
            }
            g.setClip(0, 0, 130, 130);
        }

    }

    private void drawScorePopups(Graphics g)
    {
        int count = actorList.size();
        int min_y = mapRows * tileSize - viewX;
        for(int i = 0; i < count; i++)
        {
            Mover shot = (Mover)actorList.elementAt(i);
            drawScorePopup(g, shot.x, shot.y - min_y, shot.kind);
        }

    }

    /**
     * Player shot: types 0 to 6 fly straight up 130 pixels, with the target clamped to world y 0.
     * Type 7 homes on the nearest enemy and falls back to flying straight when there is none.
     * speed is the number of line steps per tick.
     */
    private void spawnBonus(int a1, int a2, int speed, int b2)
    {
        Mover shot = new Mover();
        shot.type = (byte)b2;
        shot.speed = speed;
        shot.x = a1;
        shot.y = a2;
        switch(shot.type)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            shot.targetX = shot.x;
            shot.targetY = a2 - 130;
            if(shot.targetY < 0)
                shot.targetY = 0;
            break;

        // A homing shot keeps the enemy's index and re-aims every second tick in updateShots.
        case 7:
            int i = findNearestEnemy();
            if(i >= 0)
            {
                shot.targetX = enemies[i].x;
                shot.targetY = enemies[i].y;
                shot.frame = 0;
                shot.retargetDelay = 2;
                shot.targetIndex = i;
            } else
            {
                shot.targetX = shot.x;
                shot.targetY = a2 - 130;
                if(shot.targetY < 0)
                    shot.targetY = 0;
            }
            break;

        default:
            break;
        }
        // kind 3 tells updateShots to test this shot against enemies rather than the player.
        shot.kind = 3;
        initMotion(shot);
        extras.addElement(shot);
    }

    /**
     * Masks off the sign bit so the remainder is never negative: the result runs from 0 to
     * maxvalue - 1. maxvalue must be positive.
     */
    private int randomInt(int maxvalue)
    {
        return (rng.nextInt() & 0x7fffffff) % maxvalue;
    }

    /**
     * Enemy shot (kind 1) flying on a line toward the given target. Its frame is the 16-direction
     * index, used only for drawing rockets.
     */
    private void spawnShot(int a1, int a2, int a3, int a4, byte b1, int a5)
    {
        Mover shot = new Mover();
        shot.type = b1;
        shot.speed = a5;
        shot.kind = 1;
        shot.x = a1;
        shot.y = a2;
        shot.targetX = a3;
        shot.targetY = a4;
        shot.frame = angleIndex(shot.x, shot.y, 16, a3, a4, 2);
        initMotion(shot);
        extras.addElement(shot);
    }

    /**
     * Moves every pickup along its line and collects those touching the helicopter. Each type's
     * effect is applied once, the pickup is marked done, and all done pickups are then removed.
     */
    private void updatePickups()
    {
        int max = pickups.size();
        int min_y = mapRows * tileSize - viewX;
        int min_y2 = min_y + playerY;
        pickupRemove.removeAllElements();
        // Pickup box: half the helicopter frame width on each side, from a quarter of its height
        // above the player's world y to half its height below.
        int maxp = SpriteTables.heliFrames[stance * 6 + 2] / 2;
        int maxp2 = SpriteTables.heliFrames[stance * 6 + 3] / 2;
        for(int i = 0; i < max; i++)
        {
            Mover shot = (Mover)pickups.elementAt(i);
            for(int j = 0; j < shot.speed; j++)
                stepMotion(shot);

            if(inRect(playerX - maxp, min_y2 - maxp2 / 2, playerX + maxp, min_y2 + maxp2, shot.x, shot.y))
            {
                shot.targetX = shot.x;
                shot.targetY = shot.y;
                shot.done = 1;
                switch(shot.type)
                {
                // Each type 0 pickup raises combo. The third one unlocks the next locked weapon
                // slot from 1 to 4 and resets combo to 0, so three pickups go from 1 barrel
                // pattern to 2 to a new weapon. Once slot 4 is unlocked combo stays at 2.
                case 0:
                    combo++;
                    combo2 = combo;
                    if(combo >= 3)
                    {
                        combo2 = 2;
                        combo = 2;
                        if(powerLevels[4] == -1)
                            break;
                        combo = 0;
                        if(powerLevels[1] == 0)
                            powerLevels[1] = -1;
                        else
                        if(powerLevels[2] == 0)
                            powerLevels[2] = -1;
                        else
                        if(powerLevels[3] == 0)
                            powerLevels[3] = -1;
                        else
                        if(powerLevels[4] == 0)
                            powerLevels[4] = -1;
                        updateWeaponSlots();
                    }
                    break;

                // Lives are capped at 3. A life gained below the cap starts the blink in drawHud.
                case 1:
                    lives++;
                    if(lives > 3)
                    {
                        lives = 3;
                        break;
                    }
                    lifeBlinkStart = System.currentTimeMillis();
                    lastTick = System.currentTimeMillis();
                    blinkOn = true;
                    break;

                // Cases 2 to 4 give ammunition to special slots 5, 6 and 7 unless the slot already
                // holds 89 or more. updateSpecialSlot then selects the highest slot with ammo.
                case 2:
                    if(powerLevels[5] < 89)
                        powerLevels[5] += 10;
                    updateSpecialSlot();
                    break;

                case 3:
                    if(powerLevels[6] < 89)
                        powerLevels[6] += 10;
                    updateSpecialSlot();
                    break;

                case 4:
                    if(powerLevels[7] < 89)
                        powerLevels[7] += 10;
                    updateSpecialSlot();
                    break;

                // Cases 5 and 8 each give one bomb charge, spent by useBomb.
                case 5:
                    flashActive = true;
                    break;

                case 6:
                    startShield();
                    break;

                // Ghost mode starts only when the weapon in use is the highest unlocked one, as
                // returned by pickPower.
                case 7:
                    if(bonusLevel == pickPower())
                    {
                        ghostStart = System.currentTimeMillis();
                        ghost = true;
                        combo2 = combo;
                        combo = 2;
                    }
                    break;

                case 8:
                    bossActive = true;
                    break;

                // Gives 10 ticks of healing at 2 health per tick through update.
                case 9:
                    shieldTicks = 20;
                    break;

                default:
                    break;
                }
            }
            if(shot.done == 1)
                pickupRemove.addElement(new Integer(i));
        }

        for(int i = pickupRemove.size(); i > 0; i--)
        {
            Integer it = (Integer)pickupRemove.elementAt(i - 1);
            pickups.removeElementAt(it.intValue());
        }

    }

    /**
     * Moves every shot. Enemy shots (kind 1) that touch the player cost 1 health and are removed.
     * Player shots are tested against enemies through checkPlayerHit and removed on a hit. Shots
     * that reach the end of their line are removed. Homing rockets re-aim here.
     */
    private void updateShots()
    {
        int max = extras.size();
        int min_y = mapRows * tileSize - viewX;
        int min_y2 = min_y + playerY;
        rankData.removeAllElements();
        // The enemy-shot hit box is the helicopter frame shrunk by 6 pixels in each direction and
        // centred on the player.
        int maxp = SpriteTables.heliFrames[stance * 6 + 2] - 6;
        int maxp2 = SpriteTables.heliFrames[stance * 6 + 3] - 6;
        for(int i = 0; i < max; i++)
        {
            Mover shot = (Mover)extras.elementAt(i);
            for(int i2 = 0; i2 < shot.speed; i2++)
                stepMotion(shot);

            if(shot.kind == 1)
            {
                if(inRect(playerX - maxp / 2, min_y2 - maxp2 / 2, playerX + maxp / 2, min_y2 + maxp2 / 2, shot.x, shot.y))
                {
                    shot.targetX = shot.x;
                    shot.targetY = shot.y;
                    rankData.addElement(new Integer(i));
                    // Health is lost only when neither the shield (hitTicks) nor respawn
                    // protection (alarmOn) is on.
                    if((hitTicks <= 0) & !alarmOn)
                        health--;
                    // Losing the last life sets MainCanvas state 19. Otherwise the player explodes
                    // in place, stays hidden for 2000 ms with full health, and has 4000 ms of
                    // protection.
                    if(health <= 0)
                    {
                        lives--;
                        if(lives <= 0)
                            MainCanvas.getInstance().state = 19;
                        else
                        {
                            addEffect(playerX, min_y2, (byte)1);
                            bonusTimer = System.currentTimeMillis();
                            health = 100;
                            startInvulnerable();
                        }
                    }
                    // Smoke is added where the shot hit. continue skips the done and homing checks
                    // for a shot already marked for removal.
                    addSmoke(shot.x, shot.y, (byte)1, 10);
                    continue;
                }
            } else
            if(checkPlayerHit(shot.x, shot.y, shot.type) == 1)
            {
                shot.targetX = shot.x;
                shot.targetY = shot.y;
                shot.done = 1;
                rankData.addElement(new Integer(i));
                continue;
            }
            if(shot.done == 1)
            {
                if(shot.kind == 1)
                    rankData.addElement(new Integer(i));
                else
                    rankData.addElement(new Integer(i));
            } else
            if(shot.type == 7)
            {
                // homing rocket re-aims every second step
                shot.retargetDelay--;
                // The homing shot's line is rebuilt toward the enemy's current position every 2
                // ticks, and its drawn direction is updated to match.
                if(shot.retargetDelay == 0)
                {
                    shot.retargetDelay = 2;
                    if(shot.kind != 1)
                    {
                        shot.targetX = enemies[shot.targetIndex].x;
                        shot.targetY = enemies[shot.targetIndex].y;
                        initMotion(shot);
                        shot.frame = angleIndex(shot.x, shot.y, 16, shot.targetX, shot.targetY, 2);
                    }
                }
            }
        }

        // Removed in reverse for the same index reason as in updateExplosions.
        for(int i = rankData.size(); i > 0; i--)
        {
            Integer it = (Integer)rankData.elementAt(i - 1);
            extras.removeElementAt(it.intValue());
        }

    }

    /**
     * Moves score popups upward and removes those whose line has ended.
     */
    private void updateScorePopups()
    {
        int max = actorList.size();
        rankData.removeAllElements();
        for(int i = 0; i < max; i++)
        {
            Mover shot = (Mover)actorList.elementAt(i);
            for(int j = 0; j < shot.speed; j++)
                stepMotion(shot);

            if(shot.done == 1)
                rankData.addElement(new Integer(i));
        }

        for(int i = rankData.size(); i > 0; i--)
        {
            Integer it = (Integer)rankData.elementAt(i - 1);
            actorList.removeElementAt(it.intValue());
        }

    }

    // Sets up a Bresenham line from the current position to the target
    private static void initMotion(Mover shot)
    {
        // Bresenham setup: stepX and stepY hold each axis's sign, deltas become absolute, and
        // error starts at minus half the longer delta. From (0, 0) to (4, 2) the steps visit (1,
        // 0), (2, 1), (3, 1) and (4, 2).
        shot.done = 0;
        shot.deltaX = shot.targetX - shot.x;
        shot.deltaY = shot.targetY - shot.y;
        shot.stepX = shot.deltaX >= 0 ? shot.deltaX <= 0 ? 0 : 1 : -1;
        shot.stepY = shot.deltaY >= 0 ? shot.deltaY <= 0 ? 0 : 1 : -1;
        if(shot.deltaX < 0)
            shot.deltaX = -shot.deltaX;
        if(shot.deltaY < 0)
            shot.deltaY = -shot.deltaY;
        shot.error = -(shot.deltaX <= shot.deltaY ? shot.deltaY / 2 : shot.deltaX / 2);
    }

    /**
     * Same setup as initMotion for an Enemy. Clearing arrived lets stepEnemyMotion move it again.
     */
    private static void initEnemyMotion(Enemy e)
    {
        e.arrived = 0;
        e.deltaX = e.targetX - e.x;
        e.deltaY = e.targetY - e.y;
        e.stepX = e.deltaX >= 0 ? e.deltaX <= 0 ? 0 : 1 : -1;
        e.stepY = e.deltaY >= 0 ? e.deltaY <= 0 ? 0 : 1 : -1;
        if(e.deltaX < 0)
            e.deltaX = -e.deltaX;
        if(e.deltaY < 0)
            e.deltaY = -e.deltaY;
        e.error = -(e.deltaX <= e.deltaY ? e.deltaY / 2 : e.deltaX / 2);
    }

    /**
     * One pixel along the longer axis per call, with the shorter axis stepping when error turns
     * positive. done is set on the first call made after the target is reached. A zero-length line
     * is done on its first call. Callers call it speed times per tick.
     */
    private static void stepMotion(Mover shot)
    {
        if(shot.deltaX > shot.deltaY)
        {
            if(shot.x == shot.targetX)
            {
                shot.done = 1;
                return;
            }
            shot.error += shot.deltaY;
            shot.x += shot.stepX;
            if(shot.error <= 0)
                return;
            shot.y += shot.stepY;
            shot.error -= shot.deltaX;
        } else
        {
            if(shot.y == shot.targetY)
            {
                shot.done = 1;
                return;
            }
            shot.error += shot.deltaX;
            shot.y += shot.stepY;
            if(shot.error <= 0)
                return;
            shot.x += shot.stepX;
            shot.error -= shot.deltaY;
        }
    }

    /**
     * Same stepping as stepMotion, but it does nothing once arrived is set; updateEnemies then
     * chooses the next target.
     */
    private static void stepEnemyMotion(Enemy e)
    {
        if(e.arrived == 1)
            return;
        if(e.deltaX > e.deltaY)
        {
            if(e.x == e.targetX)
            {
                e.arrived = 1;
                return;
            }
            e.error += e.deltaY;
            e.x += e.stepX;
            if(e.error <= 0)
                return;
            e.y += e.stepY;
            e.error -= e.deltaX;
        } else
        {
            if(e.y == e.targetY)
            {
                e.arrived = 1;
                return;
            }
            e.error += e.deltaX;
            e.y += e.stepY;
            if(e.error <= 0)
                return;
            e.x += e.stepX;
            e.error -= e.deltaY;
        }
    }

    /**
     * Tests a player shot at (x, y) against each living enemy's first-frame rectangle. The first
     * enemy hit takes the damage and the method returns 1; it returns 0 if nothing was hit.
     */
    private int checkPlayerHit(int x, int y, byte type)
    {
        for(int i = 0; i < enemies.length; i++)
        {
            if(enemies[i].hp > 0)
            {
                byte id = enemies[i].type;
                int maxp = SpriteTables.enemyFrames[id][0][4];
                int maxp2 = SpriteTables.enemyFrames[id][0][5];
                int sx = enemies[i].x - maxp;
                int sy = enemies[i].y - maxp2;
                if(inRect(sx, sy, sx + SpriteTables.enemyFrames[id][0][2], sy + SpriteTables.enemyFrames[id][0][3], x, y))
                {
                    // With soundFlag set the damage is cut by 40 percent in integer steps: 25
                    // becomes 25 - 10 = 15.
                    if(soundFlag)
                    {
                        Enemy _tmp = enemies[i];
                        _tmp.hp = _tmp.hp - (enemy[type * 3 + 1] - enemy[type * 3 + 1] * 40 / 100);
                    } else
                    {
                        Enemy _tmp1 = enemies[i];
                        _tmp1.hp = _tmp1.hp - enemy[type * 3 + 1];
                    }
                    // Kill: frees the enemy's slot, counts the kill, adds score and a popup, shows
                    // an explosion, may drop a pickup, and deactivates the enemy.
                    if(enemies[i].hp <= 0)
                    {
                        if((id == 2) | (id == 0) | (id == 1) | (id == 11))
                            enemycount--;
                        if(enemycount < 0)
                            enemycount = 0;
                        // A type 2 kill pushes killCount to 11, so maybeSpawnPickup makes a random
                        // drop at once unless another countdown takes priority.
                        if(enemies[i].type == 2)
                            killCount = 10;
                        killCount++;
                        enemies[i].hp = 0;
                        enemies[i].frame = 0;
                        spawnDebris(i);
                        addEffect(enemies[i].x, enemies[i].y, (byte)1);
                        maybeSpawnPickup(i);
                        enemies[i].flags = 0;
                        // Killing a boss releases the scroll locks. Types 13 and 14 end the level
                        // at once, skipping the landing flight.
                        if(enemies[i].boss)
                        {
                            scrollPaused = false;
                            scrollLocked = false;
                            if((id == 13) | (id == 14))
                            {
                                deathDelay = 0;
                                levelOver = true;
                                scrollPaused = true;
                                levelStarted = false;
                                enemycount = 0;
                                gameState = 1;
                                stateStart = System.currentTimeMillis();
                            }
                        }
                    } else
                    {
                        // A hit that does not kill shows the enemy's health bar.
                        enemies[i].hitFlash = 10;
                    }
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Decides whether a kill at this enemy's position drops a pickup that falls 130 pixels. In
     * priority order: the spawnDelay countdown drops type 1; the pending countdown drops type 0;
     * otherwise, after more than 5 kills, a random type from 2 to 9. While pending is counting
     * down, random drops do not happen.
     */
    private void maybeSpawnPickup(int index)
    {
        if(spawnDelay > 0)
        {
            spawnDelay--;
            if(spawnDelay == 0)
            {
                Mover shot = new Mover();
                shot.x = enemies[index].x;
                shot.y = enemies[index].y;
                shot.targetX = enemies[index].x;
                shot.targetY = enemies[index].y + 130;
                shot.speed = 1;
                initMotion(shot);
                shot.type = 1;
                pickups.addElement(shot);
                killCount = 0;
                return;
            }
        }
        if(pending)
        {
            pendingDelay--;
            if(pendingDelay == 0)
            {
                pending = false;
                Mover shot = new Mover();
                shot.x = enemies[index].x;
                shot.y = enemies[index].y;
                shot.targetX = enemies[index].x;
                shot.targetY = enemies[index].y + 130;
                shot.speed = 1;
                initMotion(shot);
                shot.type = 0;
                pickups.addElement(shot);
                killCount = 0;
                return;
            }
        } else
        if(killCount > 5)
        {
            // ms is at most 4 and killCount is at least 6 here, so the test always passes. Without
            // the countdowns, that means a drop on every sixth kill.
            int ms = randomInt(5);
            if(enemies[index].type == 2)
                ms = 0;
            if(ms <= killCount)
            {
                byte type;
                // Rejects 0 and 1, so random drops are types 2 to 9; types 0 and 1 come only from
                // the countdowns.
                do
                    type = (byte)randomInt(10);
                while(type == 0 || type == 1);
                killCount = 0;
                Mover shot = new Mover();
                shot.x = enemies[index].x;
                shot.y = enemies[index].y;
                shot.targetX = enemies[index].x;
                shot.targetY = enemies[index].y + 130;
                shot.speed = 1;
                initMotion(shot);
                shot.type = type;
                pickups.addElement(shot);
            }
        }
    }

    /**
     * Moves each active, living, mobile enemy. It steps along the current line, keeps pattern-less
     * types in place on screen, picks a new target on arrival, and turns the enemy's frame or
     * turrets to face the player.
     */
    private void updateEnemies()
    {
        int min_y = mapRows * tileSize - viewX;
        int min_y2 = min_y + playerY;
        for(int i = 0; i < enemies.length; i++)
        {
            // Enemies with no flags, no hit points or no mobility are skipped; the mobile flag
            // comes from the map file.
            if(((enemies[i].flags == 0) | (enemies[i].hp == 0)) || !enemies[i].mobile)
                continue;
            Enemy en = enemies[i];
            byte id = en.type;
            for(int a2 = 0; a2 < en.speed; a2++)
                stepEnemyMotion(enemies[i]);

            int ms = 0;
            if(id < SpriteTables.movePatterns.length && SpriteTables.movePatterns[id].length > 0)
                ms = SpriteTables.movePatterns[id].length;
            // Enemy types without a move pattern adjust their height relative to the screen on
            // every tick, even while moving along a line.
            if(ms == 0)
            {
                if(enemies[i].type == 13)
                {
                    if(enemies[i].y > min_y + 40)
                        enemies[i].speed = 1;
                } else
                if(enemies[i].type == 14)
                {
                    // Boss 14 rises by one pixel while more than 12 pixels below the screen top,
                    // and is pulled back up to 25 pixels below it if it ends up lower.
                    if(enemies[i].y > min_y + 12)
                    {
                        enemies[i].y--;
                        enemies[i].targetY--;
                        if(enemies[i].y > min_y + 25)
                        {
                            int overlap = enemies[i].y - (min_y + 25);
                            enemies[i].y -= overlap;
                            enemies[i].targetY -= overlap;
                        }
                    }
                } else
                if(enemies[i].y > min_y + 40)
                {
                    // viewX grows by 1 each tick, so the screen top moves 1 pixel up the map.
                    // Taking 1 off y holds the enemy at the same screen height once it is more
                    // than 40 pixels down.
                    enemies[i].y--;
                    enemies[i].targetY--;
                }
            }
            // On arrival the next target comes from the enemy's path if it has one, from its move
            // pattern if the pattern has more than one value, or else from the wander rules.
            if(en.arrived == 1)
            {
                if((enemies[i].path != null) & (enemies[i].hp > 0))
                {
                    en.targetX = en.path[en.pathIndex * 2];
                    en.targetY = en.path[en.pathIndex * 2 + 1];
                    initEnemyMotion(enemies[i]);
                    en.pathIndex++;
                    // The last path point repeats forever, so the enemy stays there. Boss 13
                    // sitting at its last point also stops the scroll.
                    if(en.pathIndex == en.path.length / 2)
                    {
                        en.pathIndex--;
                        if((en.type == 13) & (en.targetX == en.x) & (en.targetY == en.y))
                            scrollPaused = true;
                    }
                } else
                if(ms > 1)
                {
                    // Pattern entries are triples (dx, dy, speed) relative to the current
                    // position, repeated from the start after the last one.
                    en.speed = (byte)SpriteTables.movePatterns[id][en.pathIndex * 3 + 2];
                    en.targetX = en.x + SpriteTables.movePatterns[id][en.pathIndex * 3];
                    en.targetY = en.y + SpriteTables.movePatterns[id][en.pathIndex * 3 + 1];
                    initEnemyMotion(enemies[i]);
                    en.pathIndex++;
                    if(en.pathIndex == SpriteTables.movePatterns[id].length / 3)
                        en.pathIndex = 0;
                } else
                if(ms != 1)
                {
                    // no pattern: wander around, following the player
                    if(en.trackedX != playerX)
                    {
                        // When the player has moved since last tracked and the timer has run out,
                        // the enemy heads for the player's x with a small vertical jitter and
                        // waits 5 arrivals before tracking again.
                        if(en.wanderTimer <= 0)
                        {
                            en.wanderTimer = 5;
                            en.trackedX = playerX;
                            en.targetX = playerX;
                            int a3;
                            // randomInt(20) gives 0 to 19. Values above 10 become -(value - 10),
                            // so the offset runs from -9 to 10; 15 gives -5.
                            if((a3 = randomInt(20)) > 10)
                                a3 = (a3 - 10) * -1;
                            en.targetY = en.y + a3;
                            if(en.type == 14)
                            {
                                if(en.targetY > min_y + 12)
                                    en.targetY = min_y + 12;
                                if(en.targetY < min_y)
                                    en.targetY = min_y + 5;
                            }
                        } else
                        {
                            en.wanderTimer--;
                            int a3;
                            if((a3 = randomInt(20)) > 10)
                                a3 = (a3 - 10) * -1;
                            en.targetX = en.x + a3;
                            int a4;
                            if((a4 = randomInt(20)) > 10)
                                a4 = (a4 - 10) * -1;
                            en.targetY = en.y + a4;
                        }
                    } else
                    {
                        // With the player's x unchanged, the enemy jitters but stays within 20
                        // pixels of the tracked x, and boss 14 is held in the top 12-pixel band.
                        int a3;
                        if((a3 = randomInt(20)) > 10)
                            a3 = (a3 - 10) * -1;
                        en.targetX = en.x + a3;
                        if(Math.abs(en.targetX - en.trackedX) > 20)
                            en.targetX = en.trackedX;
                        int a4;
                        if((a4 = randomInt(20)) > 10)
                            a4 = (a4 - 10) * -1;
                        en.targetY = en.y + a4;
                        if(en.type == 14)
                        {
                            if(en.targetY > min_y + 12)
                                en.targetY = min_y + 12;
                            if(en.targetY < min_y)
                                en.targetY = min_y + 5;
                        }
                    }
                    initEnemyMotion(enemies[i]);
                }
            }
            // Types 3 to 9 turn to face the player using 8 rounded directions.
            if((en.type == 3) | (en.type == 4) | (en.type == 5) | (en.type == 6) | (en.type == 7) | (en.type == 8) | (en.type == 9))
                en.frame = (byte)angleIndex(en.x, en.y, 8, playerX, min_y2, 0);
            else
            if(en.type == 13)
            {
                // Boss 13's turrets each use a 16-direction index minus 5, clamped to 0 to 8, to
                // pick one of 9 turret frames. The aims start 25 pixels left and right of centre,
                // 12 pixels up.
                int a3 = (byte)angleIndex(en.x - 25, en.y - 12, 16, playerX, min_y2, 0);
                a3 -= 5;
                if(a3 < 0)
                    a3 = 0;
                if(a3 > 8)
                    a3 = 8;
                en.leftTurret = (byte)a3;
                int a4 = (byte)angleIndex(en.x + 25, en.y - 12, 16, playerX, min_y2, 0);
                a4 -= 5;
                if(a4 < 0)
                    a4 = 0;
                if(a4 > 8)
                    a4 = 8;
                en.rightTurret = (byte)a4;
            }
        }

    }

    /**
     * Inclusive on all four edges.
     */
    private static boolean inRect(int x1, int y1, int x2, int y2, int x, int y)
    {
        if(x >= x1 && x <= x2 && y >= y1 && y <= y2)
            return true;
        return false;
    }

    /**
     * Empties every per-level list without replacing it.
     */
    private void clearLists()
    {
        debris.removeAllElements();
        bullets.removeAllElements();
        effects.removeAllElements();
        smokes.removeAllElements();
        extras.removeAllElements();
        rankData.removeAllElements();
        spareList.removeAllElements();
        bulletList.removeAllElements();
        scratchList.removeAllElements();
    }

    /**
     * Starts a new game at level 1 with 3 lives, weapon 0, 10 shots of special ammo and zero
     * score. It reloads the level 1 map.
     */
    public final void resetGame()
    {
        lives = 3;
        level = 1;
        powerLevels[0] = -1;
        powerLevels[1] = 0;
        powerLevels[2] = 0;
        powerLevels[3] = 0;
        powerLevels[4] = 0;
        powerLevels[5] = 10;
        powerLevels[6] = 0;
        powerLevels[7] = 0;
        loadLevel(level);
        score = 0;
    }

    /**
     * Resets per-level state before play and must follow loadLevel for the same level. It ends by
     * starting the level's dialog, so play waits for menuState 1.
     */
    public final void startLevel()
    {
        bonusTimer = 0L;
        alarmOn = false;
        // Levels 3, 6, 9 and so on get an extra-life countdown of 5 to 7 kills.
        if(((level % 3) == 0) & (level != 1))
            spawnDelay = 5 + randomInt(3);
        shieldTicks = 0;
        lifeBlinkStart = 0L;
        gameState = 0;
        stateStart = 0L;
        levelStarted = true;
        // Unhides the level menu's first row so the running game can be resumed from the menu.
        levelMenuTable[0][1] = 0;
        if(level > 1)
        {
            pending = true;
            pendingDelay = 1 + randomInt(3);
        } else
        {
            pending = false;
        }
        actorList.removeAllElements();
        prevKey = 0;
        health = 100;
        hitTicksStart = 0L;
        hitTicks = 0;
        hitFlash = false;
        flashActive = false;
        bossActive = false;
        ghost = false;
        scrollPaused = false;
        viewX = 130;
        playerX = 65;
        playerY = 95;
        levelOver = false;
        scrollLocked = false;
        deathDelay = 30;
        // A level picked directly from the menu, rather than reached by play, starts with restored
        // weapons, 3 lives and zero score.
        if(resumed)
        {
            restorePower();
            lives = 3;
            score = 0;
        }
        resumed = false;
        updateWeaponSlots();
        killCount = 0;
        paused = false;
        enemycount = 0;
        // Dialogs are stored per level from index 0.
        startDialog(level - 1);
        if(extras != null)
            extras.removeAllElements();
    }

    // Grants the weapon upgrades a player would have collected before this level
    private void restorePower()
    {
        // Simulates level - 2 type 0 pickups, one fewer past level 6 and again past level 12.
        // Level 8 gives 5, which from combo 0 unlocks slot 1 and leaves combo at 2.
        int antipow = level - 2;
        if(level > 6)
            antipow--;
        if(level > 12)
            antipow--;
        for(int i = 0; i < antipow; i++)
        {
            combo++;
            combo2 = combo;
            if(combo >= 3)
            {
                combo2 = 2;
                combo = 2;
                if(powerLevels[4] == -1)
                    continue;
                combo = 0;
                if(powerLevels[1] == 0)
                    powerLevels[1] = -1;
                else
                if(powerLevels[2] == 0)
                    powerLevels[2] = -1;
                else
                if(powerLevels[3] == 0)
                    powerLevels[3] = -1;
                else
                if(powerLevels[4] == 0)
                    powerLevels[4] = -1;
            }
        }

    }

    /**
     * Sets bonusLevel to the highest unlocked weapon slot from 0 to 4: slots {-1, -1, 0, 0, 0}
     * give 1. Then selects the highest special slot that has ammo.
     */
    private void updateWeaponSlots()
    {
        bonusLevel = 4;
        powerLevel2 = 2;
        // Walks down from slot 4 and stops at the first nonzero slot.
        for(int i = 4; i >= 0 && !((powerLevels[i] > 0) | (powerLevels[i] < 0)); i--)
            bonusLevel--;

        // powerLevel2 ends at 2, 1 or 0 for slots 7, 6 or 5 with ammo, or -1 when all are empty.
        for(int i = powerLevels.length - 1; i >= 5; i--)
        {
            if(powerLevels[i] > 0)
                return;
            powerLevel2--;
        }

    }

    /**
     * Same special-slot selection as the end of updateWeaponSlots, without changing the weapon.
     */
    private void updateSpecialSlot()
    {
        powerLevel2 = 2;
        for(int i = powerLevels.length - 1; i >= 5; i--)
        {
            if(powerLevels[i] > 0)
                return;
            powerLevel2--;
        }

    }

    /**
     * Adds the enemy type's points to score and starts a popup showing them, which rises 150
     * pixels at 2 pixels per tick.
     */
    private void spawnDebris(int index)
    {
        byte id = enemies[index].type;
        score += weaponCost[id];
        Enemy e = enemies[index];
        Mover shot = new Mover();
        shot.x = e.x;
        shot.y = e.y;
        shot.targetY = shot.y - 150;
        // Popups from the right half of the screen start 10 pixels further left so the digits stay
        // on screen.
        if(shot.x > 65)
            shot.x -= 10;
        shot.targetX = shot.x;
        shot.speed = 2;
        shot.kind = weaponCost[id];
        initMotion(shot);
        actorList.addElement(shot);
    }

    /**
     * Full HUD: health bar and 8-digit score on top, the unlocked weapons and selected weapon down
     * the left, stocked special ammo with a count, bomb and shield icons on the right, and lives
     * at the lower left.
     */
    private void drawHud(Graphics g)
    {
        g.setClip(0, 2, 56, 12);
        g.drawImage(barsImage, 0, 2, 20);
        g.setClip(74, 2, 56, 12);
        g.drawImage(barsImage, 74, -10, 20);
        // The health bar clip is 49 * health / 100 wide, so 50 health shows 24 pixels.
        g.setClip(5, 4, 49 * health / 100, 8);
        g.drawImage(barsImage, 5, -20, 20);
        drawNumber(g, 77, 5, score, 8);
        int index = 0;
        int y = 15;
        int s = 0;
        // Each unlocked weapon adds an icon 4 pixels below the last. s keeps the last one so the
        // special column starts under it.
        for(int i2 = 0; i2 < 5; i2++)
        {
            if((powerLevels[index] > 0) | (powerLevels[index] < 0))
            {
                s = i2;
                g.setClip(0, y, 17, 15);
                g.drawImage(barsImage, -27, y - 49, 20);
                g.setClip(8, y + 2, 5, 10);
                g.drawImage(bonusRImage, 8 - i2 * 5, y + 2, 20);
                y += 4;
            }
            index++;
        }

        // The selected weapon's icon is drawn again at its own slot position, on top of the
        // column.
        g.setClip(0, 15 + 4 * bonusLevel, 17, 15);
        g.drawImage(barsImage, -27, -19 + 4 * bonusLevel, 20);
        g.setClip(8, 15 + 4 * bonusLevel + 3, 5, 10);
        g.drawImage(bonusRImage, 8 - bonusLevel * 5, 15 + 4 * bonusLevel + 2, 20);
        int y2 = 23 + 4 * s + 10;
        int s2 = -1;
        int u = -1;
        int top = y2;
        // index continues from 5 here, so this loop reads the special ammo slots 5 to 7.
        for(int i2 = 0; i2 < 3; i2++)
        {
            if((powerLevels[index] > 0) | (powerLevels[index] < 0))
            {
                s2++;
                g.setClip(0, y2, 17, 27);
                g.drawImage(barsImage, -17, y2 - 68, 20);
                y2 += 6;
                u = i2;
            }
            index++;
        }

        // The last stocked special slot is drawn again, with its ammo count as two digits.
        if(u >= 0)
        {
            u += 5;
            g.setClip(0, top + 6 * s2, 17, 27);
            g.drawImage(barsImage, 0, top - 68 + 6 * s2, 20);
            g.setClip(8, y2 - 2, 5, 10);
            g.drawImage(bonusRImage, 8 - u * 5, y2 - 2, 20);
            drawSmallNumber(g, 5, y2 + 11, powerLevels[u], 2);
        }
        // Right-side icons stack downward from y 23 in the order flash, boss bomb, ghost and
        // shield, so missing ones leave no gap.
        int m = 23;
        if(flashActive)
        {
            g.setClip(117, 23, 13, 15);
            g.drawImage(bonusBarImage, 117, 23, 20);
            m += 17;
        }
        if(bossActive)
        {
            g.setClip(118, m, 11, 15);
            g.drawImage(bonusBarImage, 105, m, 20);
            m += 17;
        }
        if(ghost)
        {
            g.setClip(117, m, 13, 15);
            g.drawImage(bonusBarImage, 81, m, 20);
            m += 18;
        }
        if(hitTicks > 0)
        {
            g.setClip(118, m, 12, 15);
            g.drawImage(bonusBarImage, 94, m, 20);
        }
        g.setClip(0, 90, 16, 34);
        g.drawImage(barsImage, 0, 56, 20);
        // Lives are drawn bottom-up, 9 pixels apart.
        for(int i = 0; i < lives; i++)
        {
            // a freshly gained life blinks for a while
            if(lifeBlinkStart > 0L && i == lives - 1)
            {
                if(blinkOn)
                {
                    g.setClip(4, 127 - 9 * i - 15, 9, 9);
                    g.drawImage(barsImage, -13, 91 - 9 * i - 15, 20);
                }
                if(System.currentTimeMillis() - lifeBlinkStart > 3000L)
                {
                    lifeBlinkStart = 0L;
                    continue;
                }
                if(System.currentTimeMillis() - lastTick > 50L)
                {
                    lastTick = System.currentTimeMillis();
                    blinkOn = !blinkOn;
                }
                continue;
            }
            g.setClip(4, 127 - 9 * i - 15, 9, 9);
            g.drawImage(barsImage, -13, 91 - 9 * i - 15, 20);
        }

    }

    /**
     * Reduced HUD used during the opening dialog: only the health bar and score.
     */
    private void drawTopBar(Graphics g)
    {
        g.setClip(0, 2, 56, 12);
        g.drawImage(barsImage, 0, 2, 20);
        g.setClip(74, 2, 56, 12);
        g.drawImage(barsImage, 74, -10, 20);
        g.setClip(5, 4, 49 * health / 100, 8);
        g.drawImage(barsImage, 5, -20, 20);
        drawNumber(g, 77, 5, score, 8);
    }

    /**
     * type 0 fires the current weapon from every barrel in gunOffsets[combo][stance]. Any other
     * type fires one special shot, using one round of the selected ammo slot. Nothing fires during
     * respawn or the end sequence.
     */
    public final void fire(int type)
    {
        if(levelOver)
            return;
        if(bonusTimer > 0L)
            return;
        int min_y = mapRows * tileSize - viewX;
        int min_y2 = min_y + playerY;
        int x2 = playerX;
        int y2 = min_y2;
        byte id;
        if(type == 0)
            id = bonusLevel;
        else
        {
            // A special shot needs a selected slot that still has ammo. Emptying a slot selects
            // the next stocked one.
            if(powerLevel2 < 0)
                return;
            if(powerLevels[5 + powerLevel2] == 0)
                return;
            id = (byte)(5 + powerLevel2);
            powerLevels[5 + powerLevel2]--;
            if(powerLevels[5 + powerLevel2] == 0)
                updateSpecialSlot();
        }
        if(type == 0)
        {
            int count = SpriteTables.gunOffsets[combo][stance].length / 2;
            for(int i1 = 0; i1 < count; i1++)
                spawnBonus(x2 + SpriteTables.gunOffsets[combo][stance][i1 * 2], y2 + SpriteTables.gunOffsets[combo][stance][i1 * 2 + 1], 10, id);

            return;
        }
        // Special shots alternate between the two barrels of gunOffsets row 1.
        spawnBonus(x2 + SpriteTables.gunOffsets[1][stance][groupCounts * 2], y2 + SpriteTables.gunOffsets[1][stance][groupCounts * 2 + 1], 10, id);
        groupCounts++;
        if(groupCounts == 2)
            groupCounts = 0;
    }

    /**
     * Draws the helicopter with its body and rotor shadows 5 pixels right and 30 pixels down.
     * Overlays show respawn protection and the shield, and the rotor is drawn on top. During
     * respawn it draws nothing for 2000 ms.
     */
    private void drawPlayer(Graphics g)
    {
        if(bonusTimer > 0L)
        {
            if(System.currentTimeMillis() - bonusTimer <= 2000L)
                return;
            bonusTimer = 0L;
        }
        int index0 = stance * 6;
        int index1 = frameIndex * 6 + stance * 18;
        int index2 = frameIndex * 6;
        int y = playerY;
        int x = playerX;
        // While landing, the position comes from player in world coordinates. The shadow stays
        // fixed while the body sinks as deathDelay falls from 30 to 0.
        if(levelOver)
        {
            x = player.x;
            int min_y = mapRows * tileSize - viewX;
            y = player.y - min_y + 30 - deathDelay;
            g.setClip(x - 14 + 5, y - 15 + deathDelay, 27, 43);
            g.drawImage(shadowImage, (x - 22 - 14) + 5, (y - 0 - 15) + deathDelay, 0);
        } else
        {
            // Shadow frames use the same 6-value layout as other sprites. The body shadow is
            // chosen by stance and the rotor shadow by frameIndex.
            g.setClip(x - SpriteTables.heliShadowFrames[index0 + 4] + 5, y - SpriteTables.heliShadowFrames[index0 + 5] + 30, SpriteTables.heliShadowFrames[index0 + 2], SpriteTables.heliShadowFrames[index0 + 3]);
            g.drawImage(shadowImage, (x - SpriteTables.heliShadowFrames[index0] - SpriteTables.heliShadowFrames[index0 + 4]) + 5, (y - SpriteTables.heliShadowFrames[index0 + 1] - SpriteTables.heliShadowFrames[index0 + 5]) + 30, 0);
            g.setClip(x - SpriteTables.rotorShadowFrames[index2 + 4] + 5, y - SpriteTables.rotorShadowFrames[index2 + 5] + 30, SpriteTables.rotorShadowFrames[index2 + 2], SpriteTables.rotorShadowFrames[index2 + 3]);
            g.drawImage(rShadowImage, (x - SpriteTables.rotorShadowFrames[index2] - SpriteTables.rotorShadowFrames[index2 + 4]) + 5, (y - SpriteTables.rotorShadowFrames[index2 + 1] - SpriteTables.rotorShadowFrames[index2 + 5]) + 30, 20);
        }
        g.setClip(x - SpriteTables.heliFrames[index0 + 4], y - SpriteTables.heliFrames[index0 + 5], SpriteTables.heliFrames[index0 + 2], SpriteTables.heliFrames[index0 + 3]);
        g.drawImage(heliImage, x - SpriteTables.heliFrames[index0] - SpriteTables.heliFrames[index0 + 4], y - SpriteTables.heliFrames[index0 + 1] - SpriteTables.heliFrames[index0 + 5], 0);
        // Respawn protection ends here, in drawing, once 4000 ms have passed.
        if(alarmOn)
        {
            g.setClip(x - SpriteTables.armFrames[index0 + 4], y - SpriteTables.armFrames[index0 + 5], SpriteTables.armFrames[index0 + 2], SpriteTables.armFrames[index0 + 3]);
            g.drawImage(armImage, x - SpriteTables.armFrames[index0] - SpriteTables.armFrames[index0 + 4], y - SpriteTables.armFrames[index0 + 1] - SpriteTables.armFrames[index0 + 5], 0);
            if(System.currentTimeMillis() - alarmStart > 4000L)
                alarmOn = false;
        }
        // In the last 60 ticks of the shield the overlay blinks, toggling on every second tick.
        if(hitTicks > 0)
        {
            if(hitTicks < 60 && hitTicks % 2 == 0)
                hitFlash = !hitFlash;
            if(hitFlash)
            {
                g.setClip(x - SpriteTables.armFrames[index0 + 4], y - SpriteTables.armFrames[index0 + 5], SpriteTables.armFrames[index0 + 2], SpriteTables.armFrames[index0 + 3]);
                g.drawImage(armImage, x - SpriteTables.armFrames[index0] - SpriteTables.armFrames[index0 + 4], y - SpriteTables.armFrames[index0 + 1] - SpriteTables.armFrames[index0 + 5], 0);
            }
        }
        // Rotor frames use 3 animation frames per stance, at index stance * 18 + frameIndex * 6.
        g.setClip(x - SpriteTables.rotorFrames[index1 + 4], y - SpriteTables.rotorFrames[index1 + 5], SpriteTables.rotorFrames[index1 + 2], SpriteTables.rotorFrames[index1 + 3]);
        g.drawImage(rotorImage, x - SpriteTables.rotorFrames[index1] - SpriteTables.rotorFrames[index1 + 4], y - SpriteTables.rotorFrames[index1 + 1] - SpriteTables.rotorFrames[index1 + 5], 20);
    }

    /**
     * Advances the scroll and handles the end of the map. Once no slotted enemies remain it starts
     * the landing flight and, after landing and the deathDelay countdown, switches to gameState 1.
     * Otherwise it moves the player sideways by stance.
     */
    private void updatePlayer()
    {
        // One pixel of scroll per tick unless a boss or path end has paused it.
        if(!scrollPaused)
            viewX++;
        if(!scrollLocked && viewX >= mapRows * tileSize)
        {
            viewX = mapRows * tileSize - 1;
            if(enemycount == 0 && !levelOver)
            {
                // end of map: fly to the landing pad
                levelOver = true;
                // The landing target is the centre of scenery item 154, 30 pixels above it,
                // reached at 3 steps per tick. Without such an item the player stays where it is.
                int i = findSceneryIndex();
                int min_y = mapRows * tileSize - viewX;
                player.y = min_y + playerY;
                player.x = playerX;
                player.speed = 3;
                if(i >= 0)
                {
                    int s = 0xff & sceneryItems[i][0];
                    int p = (s - 150) * 4;
                    player.targetX = sceneryItems[i][1] * tileSize + sceneryItems[i][3] + SpriteTables.houseRects[p + 2] / 2;
                    player.targetY = sceneryItems[i][2] * tileSize + sceneryItems[i][4] + SpriteTables.houseRects[p + 3] / 2 - 30;
                } else
                {
                    player.targetX = player.x;
                    player.targetY = player.y;
                }
                initMotion(player);
            }
        }
        // The flight, then a 30-tick countdown, then the end state. stateStart is set only on the
        // first switch so the banner timer is not restarted.
        if(levelOver)
        {
            for(int i = 0; i < player.speed; i++)
                stepMotion(player);

            if(player.done == 1)
            {
                deathDelay--;
                if(deathDelay < 0)
                {
                    deathDelay = 0;
                    levelStarted = false;
                    if(gameState == 0)
                        stateStart = System.currentTimeMillis();
                    gameState = 1;
                }
            }
        } else
        {
            if(viewX >= mapRows * tileSize)
                viewX = mapRows * tileSize - 1;
            // heliFrames[10] is the x anchor of stance 1's frame, used as the margin that keeps
            // the helicopter inside the screen.
            int a1 = SpriteTables.heliFrames[10];
            if(stance == 0)
            {
                if(playerX > a1)
                    playerX -= 5;
            } else
            if(stance == 2 && playerX < 130 - a1)
                playerX += 5;
        }
        // Rotor animation cycles 0, 1, 2.
        frameIndex++;
        if(frameIndex == 3)
            frameIndex = 0;
    }

    /**
     * One game tick. It heals from shieldTicks, then either scrolls the banner background or, in
     * live play, moves the player, fires enemies, auto-fires, and updates shots, popups, pickups,
     * effects and enemies. The order matters: shots are tested against positions from this tick's
     * scroll.
     */
    public final void update()
    {
        if(shieldTicks > 0)
        {
            health += 2;
            if(health > 100)
                health = 100;
            shieldTicks -= 2;
        }
        // After the level ends only the background moves. update switches to gameState 2 after
        // 3000 ms, and MainCanvas acts on that.
        if(gameState != 0)
        {
            scrollBackground();
            if(System.currentTimeMillis() - stateStart > 3000L)
                gameState = 2;
            return;
        }
        // Nothing moves during the opening dialog or while paused.
        if(menuState == 0)
            return;
        if(paused)
            return;
        updatePlayer();
        enemiesFire();
        // With soundFlag set the main gun fires every 300 ms by itself. Otherwise only a
        // ghost-mode burst fires here.
        if(soundFlag)
        {
            if(System.currentTimeMillis() - lastAutoFire > 300L)
            {
                lastAutoFire = System.currentTimeMillis();
                fire(0);
            }
        } else
        if(ghost && burstLeft > 0 && System.currentTimeMillis() - lastDecay > 100L)
        {
            lastDecay = System.currentTimeMillis();
            burstLeft--;
            fire(0);
        }
        // Ghost mode ends 15000 ms after its pickup and restores the saved combo.
        if(ghost && System.currentTimeMillis() - ghostStart > 15000L)
        {
            ghost = false;
            combo = combo2;
        }
        updateShots();
        updateScorePopups();
        updatePickups();
        updateExplosions();
        // After the shield's first second it loses one tick per update.
        if(hitTicks > 0 && System.currentTimeMillis() - hitTicksStart > 1000L)
            hitTicks--;
        // Active enemies count down their fire cooldown. Animated types also step to the next
        // frame group, wrapping to 0, and set flag bit 4.
        for(int i = 0; i < enemies.length; i++)
        {
            if((enemies[i].flags & 1) == 1)
            {
                byte id = enemies[i].type;
                if(enemies[i].fireCooldown > 0)
                    enemies[i].fireCooldown--;
                if(animated[id])
                {
                    int size = SpriteTables.enemyFrames[id].length;
                    enemies[i].frame++;
                    if(enemies[i].frame >= size)
                        enemies[i].frame = 0;
                    enemies[i].flags |= 4;
                }
            }
        }

        updateEnemies();
    }

    /**
     * Copies the saved unlock flags into column 6 of level rows 1 to 18. The last row, the way
     * back, stays enabled.
     */
    public final void applyUnlocks()
    {
        int size = levelMenuTable.length - 1;
        for(int i = 1; i < size; i++)
            levelMenuTable[i][6] = unlockedLevels[i - 1];

    }

    /**
     * Copies the current toggles into the options rows so their state text matches.
     */
    private static void syncOptions()
    {
        optionsMenu[0][5] = soundFlag ? 1 : 0;
        optionsMenu[1][5] = musicOn ? 1 : 0;
    }

    /**
     * Draws the title, a framed box sized for the page (80 for main, 126 for levels, 100 for
     * options) and up to 6 rows of menuTable starting at pageScroll. The row at cursorRow gets a
     * yellow box.
     */
    public final void paintMenu(Graphics g)
    {
        b(g);
        g.setClip(0, 0, 130, 130);
        g.setColor(0);
        int w = 80;
        if(menuPage == 1)
            w = 126;
        else
        if(menuPage == 2)
            w = 100;
        int x = (130 - w) / 2;
        g.fillRect(x + 2, 58, w - 4, 61);
        drawFrame(g, x, 56, w, 66);
        g.setClip(0, 0, 130, 130);
        int width = 130;
        int textwidth = titleImage.getWidth();
        int startxOfCenter = (width - textwidth) / 2;
        g.drawImage(titleImage, startxOfCenter, 0, 0);
        int nCount = 0;
        int i = 0;
        // Only rows whose column 2 equals menuPage are drawn; hidden rows (kind 3) are skipped
        // entirely.
        int size = menuTable.length;
        int yf = 61;
        for(int _i = 0; _i < size; _i++)
        {
            if(menuTable[_i][1] == 3)
                continue;
            if(menuPage == menuTable[_i][2] && nCount >= pageScroll)
            {
                // Stops after 6 rows, matching the cursorRow limit in menuDown.
                if(i == 6)
                    return;
                // Action rows are centred, and disabled ones (column 6 is 0) use the second font.
                if(menuTable[_i][1] == 0)
                {
                    int width2 = 130;
                    int textwidth2 = Gfx.textWidth(textLines[menuTable[_i][0]], 0, -1, 1);
                    int startxOfCenter2 = (width2 - textwidth2) / 2;
                    if(menuTable[_i][6] == 0)
                        Gfx.drawText(g, fontImage2, textLines[menuTable[_i][0]], startxOfCenter2, yf, 0, -1, false, 130, 1);
                    else
                        Gfx.drawText(g, fontImage, textLines[menuTable[_i][0]], startxOfCenter2, yf, 0, -1, false, 130, 1);
                } else
                if(menuTable[_i][1] == 2)
                {
                    // Toggle rows draw the label followed by state text textLines[28 + value],
                    // centred as one unit with a 2-pixel gap.
                    int namewidth = Gfx.textWidth(textLines[menuTable[_i][0]], 0, -1, 1);
                    int tWord = menuTable[_i][5];
                    int ny = (130 - (namewidth + Gfx.textWidth(textLines[28 + tWord], 0, -1, 1) + 2)) / 2;
                    Gfx.drawText(g, fontImage, textLines[menuTable[_i][0]], ny, yf, 0, -1, false, 130, 1);
                    Gfx.drawText(g, fontImage, textLines[28 + tWord], ny + namewidth + 2, yf, 0, -1, false, 130, 1);
                }
                if(i == cursorRow)
                {
                    g.setClip(0, 0, 130, 130);
                    g.setColor(231, 213, 9);
                    g.drawRect(x + 5, yf - 1, w - 10, 11);
                    g.drawRect(x + 5, yf - 1, 1, 11);
                }
                yf += 9;
                i++;
            }
            nCount++;
        }

    }

    /**
     * Keeps the background moving behind menus and the end banner, wrapping to 130 at the top of
     * the map.
     */
    public final void scrollBackground()
    {
        viewX++;
        if(viewX >= mapRows * tileSize)
            viewX = 130;
    }

    /**
     * Draws each saved name with its 6-digit score in 8-pixel rows inside the score panel.
     */
    private void drawScores(Graphics g)
    {
        drawScorePanel(g);
        int y = 58;
        int count = scoreNames.size();
        for(int i = 0; i < count; i++)
        {
            byte nameb[] = (byte[])scoreNames.elementAt(i);
            Gfx.drawText(g, fontImage, nameb, 13, y, 0, -1, false, 130, 1);
            Gfx.drawText(g, fontImage, scoreStrings[i], 80, y, 0, -1, false, 130, 1);
            y += 8;
        }

        g.setClip(4, 115, 34, 16);
        g.drawImage(softkeyImage, -51, 114, 0);
    }

    /**
     * Same table as drawScores, but the row at select shows the name being typed with a blinking
     * cursor.
     */
    private void drawScoreEntry(Graphics g, int select)
    {
        drawScorePanel(g);
        int y = 58;
        int count = scoreNames.size();
        int index = 0;
        for(int i = 0; i < count; i++)
        {
            if(index == select)
            {
                drawNameInput(g, 13, y);
                Gfx.drawText(g, fontImage, scoreStrings[index], 80, y, 0, -1, false, 130, 1);
            } else
            {
                byte nameb[] = (byte[])scoreNames.elementAt(index);
                Gfx.drawText(g, fontImage, nameb, 13, y, 0, -1, false, 130, 1);
                Gfx.drawText(g, fontImage, scoreStrings[index], 80, y, 0, -1, false, 130, 1);
            }
            index++;
            y += 8;
        }

        drawKeyHint(g);
    }

    /**
     * Black panel with a frame and the title image centred at the top.
     */
    private void drawScorePanel(Graphics g)
    {
        g.setClip(0, 0, 130, 130);
        g.setColor(0);
        g.fillRect(9, 56, 112, 53);
        drawFrame(g, 7, 54, 116, 58);
        g.setClip(0, 0, 130, 130);
        int width = 130;
        int textwidth = titleImage.getWidth();
        int startxOfCenter = (width - textwidth) / 2;
        g.drawImage(titleImage, startxOfCenter, 0, 0);
    }

    /**
     * Background with a large framed black panel for the text pages.
     */
    private void drawTextPanel(Graphics g)
    {
        b(g);
        g.setClip(0, 0, 130, 130);
        g.setColor(0);
        g.fillRect(7, 7, 116, 100);
        drawFrame(g, 5, 5, 120, 105);
    }

    /**
     * Draws the dialog box with the speaker's portrait and up to visibleLines wrapped lines from
     * dialogScroll.
     */
    private void drawDialog(Graphics g)
    {
        g.setClip(0, 0, 130, 130);
        g.setColor(0);
        g.fillRect(6, 86, panelWidth - 8 - 4 + 2, 26);
        drawFrame(g, 4, 84, panelWidth - 8 + 2, 31);
        // Pairs are (speaker, text number), so the speaker of pair n is at 2 * n.
        byte db[] = (byte[])dialogs.elementAt(dialogIndex);
        byte speaker = db[dialogLine * 2];
        if(speaker == speakerId)
        {
            g.setClip(0, 0, 130, 130);
            g.drawImage(commImage, 8, 89, 0);
        } else
        {
            g.setClip(8, 88, 20, 21);
            g.drawImage(barsImage, -46, 15, 0);
        }
        for(int i = 0; i < visibleLines; i++)
        {
            if(i + dialogScroll >= dialogLines.size())
                return;
            byte nameb[] = (byte[])dialogLines.elementAt(dialogScroll + i);
            Gfx.drawText(g, fontImage, nameb, 31, 84 + i * 8 + 2, 0, -1, false, 130, 1);
        }

    }

    /**
     * Turns each saved score into 6 glyph indices for drawing. Zeros pad on the left, and each
     * ASCII digit minus 48 plus 1 becomes its glyph: 4250 becomes "004250" and then 1, 1, 5, 3, 6,
     * 1.
     */
    public final void formatScores()
    {
        int count = scoreNames.size();
        for(int i = 0; i < count; i++)
        {
            String pre = "000000";
            Integer iScore = (Integer)scoreValues.elementAt(i);
            String temp = (new StringBuffer()).append("").append(iScore.intValue()).toString();
            int _len = temp.length();
            int _size = pre.length() - _len;
            String rst = (new StringBuffer()).append(pre.substring(0, _size)).append(temp).toString();
            scoreStrings[i] = rst.getBytes();
            // digits map to glyph indices 1..10
            for(int j = 0; j < scoreStrings[i].length; j++)
                scoreStrings[i][j] = (byte)(scoreStrings[i][j] - 48 + 1);

        }

    }

    /**
     * Draws a box frame from barsImage: 7-pixel corners, top and bottom edges in 60-pixel pieces
     * with the last piece trimmed, and two fixed ornaments at x 29 and 97 below it.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, 7, 7);
        g.drawImage(barsImage, x, y - 98, 0);
        g.setClip((x + w) - 7, y, 7, 7);
        g.drawImage(barsImage, x + w - 67 - 7, y - 98, 0);
        // For w = 116 there are 102 edge pixels. That is 1 whole piece, plus 1 for the remainder,
        // so 2 pieces; the second is trimmed to 60 - 11 - 7 = 42.
        int w2 = (w - 14) / 60;
        if(w - 14 > 60)
            w2++;
        for(int i = 0; i < w2; i++)
        {
            int real_w = 60;
            if(x + 7 + i * 60 + 60 > x + w - 7)
                real_w = 60 - ((x + 7 + i * 60 + 60) - (x + w)) - 7;
            g.setClip(x + 7 + 60 * i, y, real_w, 2);
            g.drawImage(barsImage, x + 60 * i, y - 98, 0);
            g.setClip(x + 7 + 60 * i, (y + h) - 3, real_w, 2);
            g.drawImage(barsImage, x + 60 * i, y - 110 + h - 3, 0);
        }

        g.setClip(x, (y + h) - 8, 7, 7);
        g.drawImage(barsImage, x, y - 105 + h - 8, 0);
        g.setClip((x + w) - 7, (y + h) - 8, 7, 7);
        g.drawImage(barsImage, x + w - 67 - 7, y - 105 + h - 8, 0);
        // These ornaments are at fixed screen x positions whatever x is, so they line up only for
        // frames centred on the screen.
        g.setClip(29, (y + h) - 4, 4, 7);
        g.drawImage(barsImage, 29, y - 126 + h - 4, 0);
        g.setClip(30, y + h, 2, 11);
        g.drawImage(barsImage, 12, y - 127 + h, 0);
        g.setClip(29, y + h + 11, 4, 10);
        g.drawImage(barsImage, 8, y - 128 + h + 11, 0);
        g.setClip(97, (y + h) - 4, 4, 7);
        g.drawImage(barsImage, 97, y - 126 + h - 4, 0);
        g.setClip(96, y + h, 4, 11);
        g.drawImage(barsImage, 80, y - 127 + h, 0);
        g.setClip(97, y + h + 11, 4, 10);
        g.drawImage(barsImage, 76, y - 128 + h + 11, 0);
    }

    /**
     * Loads one batch per call and returns the next step number; the caller calls it again until
     * the return passes 7. Step 0 must come first because it reads the config tables and text that
     * later steps and loadLevel use.
     */
    public final int loadStep(int step)
    {
        switch(step)
        {
        // The config is read before the text, and the lists are created before anything that adds
        // to them.
        case 0:
            loadConfig();
            logoImage = Gfx.loadImage("/l.png");
            splashImage = Gfx.loadImage("/splash.png");
            decodeStrings(readStrings(), readKey());
            initLists();
            clearLists();
            break;

        case 1:
            roadImage = Gfx.loadImage("/roads.png");
            break;

        case 2:
            heliImage = Gfx.loadImage("/helicopter.png");
            rotorImage = Gfx.loadImage("/rotor.png");
            barsImage = Gfx.loadImage("/bars.png");
            softkeyImage = Gfx.loadImage("/softkey.png");
            break;

        case 3:
            titleImage = Gfx.loadImage("/title.png");
            numberImage = Gfx.loadImage("/numbers.png");
            fontImage = Gfx.loadImage("/fullfont.png");
            fontImage2 = Gfx.loadImage("/fullfont1.png");
            houseImage = Gfx.loadImage("/house.png");
            treeImage = Gfx.loadImage("/tree.png");
            break;

        case 4:
            enemyImage = Gfx.loadImage("/enemy.png");
            bull2Image = Gfx.loadImage("/bull2.png");
            bull3Image = Gfx.loadImage("/bull3.png");
            rocketImage = Gfx.loadImage("/rockets.png");
            rocket2Image = Gfx.loadImage("/rockets2.png");
            explosionImage = Gfx.loadImage("/explosion.png");
            break;

        case 5:
            bonusRImage = Gfx.loadImage("/bonus_r.png");
            bonusBarImage = Gfx.loadImage("/bonus_bar.png");
            bonusB1Image = Gfx.loadImage("/b1.png");
            bonusB2Image = Gfx.loadImage("/b2.png");
            shadowImage = makeImage(readShortArray("/shadow.bin"), 110, 92);
            rShadowImage = Gfx.loadImage("/rshadow.png");
            smallNumberImage = Gfx.loadImage("/num_r.png");
            armImage = Gfx.loadImage("/arm.png");
            break;

        // Needs enemyHp from step 0, so it cannot run earlier.
        case 6:
            loadLevel(level);
            commImage = Gfx.loadImage("/com.png");
            break;

        // Scores are loaded before applyUnlocks so the level rows get the saved flags, and
        // settings are loaded before syncOptions copies them into the options rows.
        case 7:
            flameImage = Gfx.loadImage("/f.png");
            loadScores();
            applyUnlocks();
            Storage c = new Storage();
            c.loadSettings();
            syncOptions();
            break;

        default:
            break;
        }
        return ++step;
    }

    /**
     * Draws val as decimal digits from a strip of 6-pixel glyphs, padded with zeros to maxlen.
     * 1234 with maxlen 8 draws "00001234".
     */
    private void drawNumber(Graphics g, int x, int y, int val, int maxlen)
    {
        String s = Integer.toString(val);
        for(; s.length() < maxlen; s = (new StringBuffer()).append("0").append(s).toString());
        int l = s.length();
        for(int i = 0; i < l; i++)
        {
            // Digit n is shown by shifting the strip n * 6 pixels left under a 6-pixel clip.
            g.setClip(x + i * 6, y, 6, 6);
            int n = s.charAt(i) - 48;
            g.drawImage(numberImage, x + i * 6 - n * 6, y, 0);
        }

    }

    /**
     * Same as drawNumber with the 5-pixel strip.
     */
    private void drawSmallNumber(Graphics g, int x, int y, int val, int maxlen)
    {
        String s = Integer.toString(val);
        for(; s.length() < maxlen; s = (new StringBuffer()).append("0").append(s).toString());
        int l = s.length();
        for(int i = 0; i < l; i++)
        {
            g.setClip(x + i * 5, y, 5, 5);
            int n = s.charAt(i) - 48;
            g.drawImage(smallNumberImage, x + i * 5 - n * 5, y, 0);
        }

    }

    /**
     * Popup digits without padding, in 6 by 8 clips.
     */
    private void drawScorePopup(Graphics g, int x, int y, int val)
    {
        String s = Integer.toString(val);
        int l = s.length();
        for(int i = 0; i < l; i++)
        {
            int n = s.charAt(i) - 48;
            g.setClip(x + i * 6, y, 6, 8);
            g.drawImage(numberImage, x + i * 6 - n * 6, y, 0);
        }

    }

    /**
     * Reads the text resource as one String per line, ignoring carriage returns. A last line with
     * no newline is not added. On an error it logs and returns the lines read so far.
     */
    private Vector readStrings()
    {
        InputStream is = getClass().getResourceAsStream("/strings");
        Vector strs = new Vector();
        try
        {
            int i = 0;
            StringBuffer sb = new StringBuffer();
            while((i = is.read()) != -1)
            {
                if(i == 13)
                    continue;
                if(i == 10)
                {
                    strs.addElement(new String(sb));
                    sb = new StringBuffer();
                    continue;
                }
                sb.append((char)i);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("loadStringData error");
        }
        finally
        {
            close(is);
        }
        System.out.println("loadStringData ok");
        return strs;
    }

    // Maps each character to its glyph index in the key alphabet (space = 127, '|' = 128)
    private static byte[] decodeBytes(String ss, String key)
    {
        // Each character becomes its 1-based position in key. A space becomes 127, '|' becomes
        // 128, and a character not in key becomes 0, which measureWrap treats as the end of the
        // text.
        int n = ss.length();
        byte[] rs = new byte[n];
        for(int j = 0; j < n; j++)
        {
            char c1 = ss.charAt(j);
            rs[j] = (byte)(c1 == ' ' ? 127 : c1 == '|' ? 128 : key.indexOf(c1) + 1);
        }

        return rs;
    }

    /**
     * Reads the first line of the key resource, or returns an empty string if the read fails.
     */
    private String readKey()
    {
        InputStream is = getClass().getResourceAsStream("/key");
        int i = 0;
        StringBuffer sb = new StringBuffer();
        String s = "";
        try
        {
            while((i = is.read()) != -1 && i != 10)
                sb.append((char)i);
            return new String(sb);
        }
        catch(Exception e)
        {
        }
        finally
        {
            close(is);
        }
        return s;
    }

    /**
     * Fills textLines in the same order as the resource lines, so row numbers used elsewhere match
     * line numbers in the file.
     */
    private void decodeStrings(Vector strs, String key)
    {
        int count = strs.size();
        textLines = new byte[count][];
        for(int i = 0; i < count; i++)
        {
            String s = (String)strs.elementAt(i);
            textLines[i] = decodeBytes(s, key);
        }

    }

    /**
     * Moves the cursor to the next non-hidden row, or does nothing on the last row. When the
     * highlight would pass screen row 5, the list scrolls instead.
     */
    public final void menuDown()
    {
        int size = menuTable.length;
        for(int i = 0; i < size; i++)
        {
            if(menuCursor >= size - 1)
                return;
            menuCursor++;
            if(menuTable[menuCursor][1] != 3)
                break;
        }

        cursorRow++;
        if(cursorRow >= 6)
        {
            cursorRow--;
            pageScroll++;
        }
    }

    /**
     * Moves up one row but refuses to move onto a hidden row. At the top of the screen the list
     * scrolls back.
     */
    public final void menuUp()
    {
        if(menuCursor > 0)
        {
            menuCursor--;
            if(menuTable[menuCursor][1] == 3)
            {
                menuCursor++;
                return;
            }
            cursorRow--;
            if(cursorRow < 0)
            {
                cursorRow = 0;
                pageScroll--;
            }
        }
    }

    /**
     * Column 3 opens a submenu. Otherwise action rows set the MainCanvas state, starting an
     * enabled level first, and toggle rows flip their value; options toggles also change sound or
     * music and save the settings.
     */
    public final void menuSelect()
    {
        int size = menuTable.length;
        int p = menuTable[menuCursor][3];
        if(p == -1)
        {
            if(menuTable[menuCursor][1] == 0)
            {
                // 23 means resume, mapped to game state 10 without reloading the level.
                if(menuTable[menuCursor][4] != 10)
                {
                    if(menuTable[menuCursor][4] == 23)
                    {
                        MainCanvas.getInstance().state = 10;
                        return;
                    }
                    MainCanvas.getInstance().state = menuTable[menuCursor][4];
                    return;
                }
                // Disabled level rows (column 6 is 0) do nothing. An enabled one stops music,
                // loads the map, and marks the start as resumed for levels above 1 so startLevel
                // restores weapons.
                if(menuTable[menuCursor][6] == 1)
                {
                    stopMusic();
                    levelStarted = false;
                    level = menuTable[menuCursor][5];
                    resumed = level > 1;
                    loadLevel(level);
                    MainCanvas.getInstance().state = menuTable[menuCursor][4];
                    return;
                }
            } else
            {
                // Column 5 flips between 0 and 1 for every toggle row; only the options page acts
                // on it.
                menuTable[menuCursor][5] = menuTable[menuCursor][5] == 0 ? 1 : 0;
                if(menuTable[menuCursor][2] == 2)
                {
                    if(menuCursor == 0)
                        soundFlag = !soundFlag;
                    else
                    if(menuCursor == 1)
                    {
                        musicOn = !musicOn;
                        if(musicOn)
                            playMusic();
                        else
                            stopMusic();
                    }
                    Storage c = new Storage();
                    c.saveSettings();
                    return;
                }
            }
        } else
        {
            // After switching tables the cursor moves to the first non-hidden row whose page
            // matches the submenu.
            if(p == 0)
                menuTable = mainMenu;
            else
            if(p == 2)
                menuTable = optionsMenu;
            else
            if(p == 1)
                menuTable = levelMenuTable;
            menuCursor = 0;
            cursorRow = 0;
            pageScroll = 0;
            for(int i = 0; i < size; i++)
            {
                if(menuTable[menuCursor][2] == p && menuTable[menuCursor][1] != 3)
                {
                    menuPage = p;
                    return;
                }
                menuCursor++;
            }

        }
    }

    // Index of the landing pad among the scenery items, or -1
    private int findSceneryIndex()
    {
        // Returns the first scenery item with id 154, the landing target used by updatePlayer.
        for(int i = 0; i < sceneryItems.length; i++)
        {
            if((0xff & sceneryItems[i][0]) == 154)
                return i;
        }

        return -1;
    }

    /**
     * Needs at least one bomb charge and spends both. Every living, non-boss enemy on screen is
     * destroyed and scored, and any slotted enemies give back their slots.
     */
    public final void useBomb()
    {
        if(!flashActive & !bossActive)
            return;
        if(flashActive)
            flashActive = false;
        if(bossActive)
            bossActive = false;
        int min_y = mapRows * tileSize - viewX;
        visibleIdx.removeAllElements();
        for(int i = 0; i < enemies.length; i++)
        {
            int y = enemies[i].y;
            byte id = enemies[i].type;
            byte grp = enemies[i].frame;
            int max_y = SpriteTables.enemyFrames[id][grp][5];
            if((y + max_y < min_y) | (y - max_y > min_y + 130) | (enemies[i].hp == 0))
                continue;
            if(enemies[i].boss)
                continue;
            if((id == 2) | (id == 0) | (id == 1) | (id == 11))
                enemycount--;
            if(enemycount < 0)
                enemycount = 0;
            spawnDebris(i);
            enemies[i].hp = 0;
            enemies[i].frame = 0;
            addEffect(enemies[i].x, enemies[i].y, (byte)1);
        }

    }

    /**
     * Shield for 300 ticks after a one-second grace, starting with the overlay shown.
     */
    private void startShield()
    {
        hitTicksStart = System.currentTimeMillis();
        hitTicks = 300;
        hitFlash = true;
    }

    /**
     * Starts 4000 ms of respawn protection, ended in drawPlayer.
     */
    private void startInvulnerable()
    {
        alarmStart = System.currentTimeMillis();
        alarmOn = true;
    }

    /**
     * While a letter is pending, draws the tapped key's letters in a box at the top right with the
     * chosen letter highlighted in green.
     */
    private void drawKeyHint(Graphics g)
    {
        if(selectedKey >= 0)
        {
            int k = keyPadIndex - MainCanvas.getInstance().keyBase;
            int namewidth = Gfx.textWidth(textLines[8 + k], 0, -1, 1) + 6;
            int nx = 130 - namewidth - 4;
            g.setClip(0, 0, 130, 130);
            g.setColor(0);
            g.fillRect(nx, 1, namewidth, 12);
            g.setColor(0xffffff);
            g.fillRect(nx + 1, 2, namewidth - 2, 10);
            g.setColor(0xff00);
            g.fillRect(nx + 1 + (Gfx.textWidth(textLines[8 + k], 0, selectedKey, 1) + 1), 2, Gfx.textWidth(textLines[8 + k], selectedKey, selectedKey + 1, 1) + 1, 10);
            Gfx.drawText(g, fontImage, textLines[8 + k], nx + 3, 3, 0, -1, false, 130, 1);
        }
    }

    // Multi-tap text entry on the number keys
    public final int keyPressed(int key)
    {
        // Multi-tap entry on keys '1' to '9' (codes 49 to 57). Pressing the same key again steps
        // through textLines[8 + k]. A different key commits the pending letter and starts the new
        // key at its first letter. Pressing '2' twice sets selectedKey to 1.
        int k;
        if(key >= 49 && key <= 57 && (k = key - 48) >= 0 && k <= 17)
        {
            if(lastKey == -1)
                lastKey = key;
            // The first press of a new key leaves selectedKey at -1, so the else branch raises it
            // to 0.
            if(key != -1 && key != lastKey)
            {
                keyTime = System.currentTimeMillis();
                if(nameLength < 10)
                    pushChar(textLines[8 + (lastKey - 48)][selectedKey]);
                lastKey = key;
                selectedKey = 0;
            } else
            {
                keyTime = System.currentTimeMillis();
                selectedKey++;
                selectedKey = selectedKey % textLines[8 + k].length;
            }
        }
        return selectedKey;
    }

    /**
     * Stores b and advances, except in the last slot, which later characters keep overwriting.
     */
    private int pushChar(byte b)
    {
        nameBuffer[nameLength] = b;
        if(nameLength < nameBuffer.length - 1)
            nameLength++;
        return 0;
    }

    /**
     * Called on a timer. Toggles the cursor blink and commits the pending letter once 500 ms pass
     * without a press, then clears the pending key.
     */
    public final void tickInput()
    {
        cursorVisible = !cursorVisible;
        if(keyTime != -1L && System.currentTimeMillis() - keyTime > 500L)
        {
            keyTime = -1L;
            if(nameLength < nameLimit)
            {
                int k = lastKey - 48;
                pushChar(textLines[8 + k][selectedKey]);
            }
            lastKey = -1;
            selectedKey = -1;
        }
    }

    /**
     * Sizes the name buffer and fills it with 127, the blank glyph.
     */
    public final void resetName(int length)
    {
        nameLength = 0;
        nameBuffer = new byte[length];
        for(int i = 0; i < nameBuffer.length; i++)
            nameBuffer[i] = 127;

    }

    /**
     * The cursor is an 8 by 9 block drawn right after the typed text. When the buffer is full, it
     * sits after the last character instead.
     */
    private void drawNameInput(Graphics g, int x, int y)
    {
        if(cursorVisible)
        {
            g.setClip(0, 0, 130, 130);
            int end = nameLength == nameBuffer.length ? nameLength - 1 : nameLength;
            int k = Gfx.textWidth(nameBuffer, 0, end, 1);
            g.setClip(0, 0, 130, 130);
            g.setColor(189, 167, 141);
            g.fillRect(x + k + 1, y, 8, 9);
        }
        Gfx.drawText(g, fontImage, nameBuffer, x, y, 0, -1, false, 130, 1);
    }

    /**
     * Blanks the current slot, steps back one (not below 0), and blanks that slot too.
     */
    public final void deleteChar()
    {
        nameBuffer[nameLength] = 127;
        if(nameLength > 0)
            nameLength--;
        nameBuffer[nameLength] = 127;
    }

    /**
     * Saves up to 6 entries along with the level unlock flags.
     */
    public final void saveScores()
    {
        Storage c = new Storage();
        c.saveScores(scoreNames, scoreValues, 6, unlockedLevels);
    }

    /**
     * Inserts the typed name and current score at the rank from findRank, then drops entries past
     * the sixth.
     */
    public final void insertScore()
    {
        scoreNames.insertElementAt(nameBuffer, insertIndex);
        scoreValues.insertElementAt(new Integer(score), insertIndex);
        int c;
        while((c = scoreValues.size()) > 6)
        {
            scoreValues.removeElementAt(c - 1);
            scoreNames.removeElementAt(c - 1);
        }
    }

    /**
     * Reloads the table and returns the first row with a lower score, or -1. A score equal to an
     * existing one ranks below it.
     */
    public final int findRank() {
        insertIndex = -1;
        loadScores();
        for(int i = 0; i < scoreValues.size(); i++) {
            Integer iscore = (Integer)scoreValues.elementAt(i);
            if(score > iscore.intValue())
            {
                insertIndex = i;
                break;
            }
        }
        return insertIndex;
    }

    /**
     * Loads names, scores and unlock flags from storage, passing textLines[7] to it, then formats
     * the score digits for drawing.
     */
    public final void loadScores()
    {
        Storage c = new Storage();
        c.loadScores(scoreNames, scoreValues, 6, textLines[7], unlockedLevels);
        formatScores();
    }

    /**
     * Wraps text row index to 110 pixels into menuItems for the text pages and starts the view at
     * the first line.
     */
    public final void setNameLengthSlot(int index)
    {
        itemIndex = 0;
        if(menuItems == null)
            menuItems = new Vector();
        menuItems.removeAllElements();
        menuItems = Gfx.splitLines(110, textLines[index], 1);
    }

    /**
     * Reads a big-endian 16-bit count followed by that many shorts. If the resource is missing or
     * short, the exception is caught and null or a partly filled array is returned.
     */
    private short[] readShortArray(String filename)
    {
        short all[] = null;
        InputStream ins = getClass().getResourceAsStream(filename);
        DataInputStream dis = new DataInputStream(ins);
        try
        {
            short c = dis.readShort();
            all = new short[c];
            for(int i = 0; i < c; i++)
                all[i] = dis.readShort();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(ins);
        }
        return all;
    }

    // Builds a translucent mask image from a 1-bit-per-pixel bitmap
    private static Image makeImage(short d[], int width, int height)
    {
        // Expands a 1-bit bitmap into ARGB, 16 pixels per short, most significant bit first. Set
        // bits become black at alpha 0x53 and clear bits become fully transparent. A 45 by 45 mask
        // needs 2025 pixels, which is 127 shorts. Null input gives a null image.
        Image img = null;
        if(d != null)
        {
            int color[] = new int[height * width];
            int id = 0;
            int i_id = 0;
            int n = d.length;
            for(int i = 0; i < n; i++)
            {
                // Only the low 16 bits of each short are used.
                char ans = (char)(0xffffff & d[id]);
                char bit = '\u8000';
                System.out.print("   ");
                for(int j = 0; j < 16; j++)
                {
                    if((ans & bit) >= 1)
                        color[i_id] = 0x53000000;
                    else
                        color[i_id] = 0xffffff;
                    bit >>>= 1;
                    i_id++;
                }

                id++;
            }

            // processAlpha true keeps the partial and zero alpha values.
            img = Image.createRGBImage(color, width, height, true);
        }
        return img;
    }

    /**
     * The config resource is line-based: 16 skipped lines, then points per enemy type, hit points,
     * one cooldown line per entry of hitBoxes, and shot stats, each value line after a skipped
     * line. Dialog lines follow until an empty line or the end.
     */
    private void loadConfig()
    {
        InputStream is = getClass().getResourceAsStream("/config");
        try
        {
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            String content = readLine(is);
            Vector v = splitCsv(content);
            weaponCost = new int[v.size()];
            for(int j = 0; j < v.size(); j++)
                weaponCost[j] = Integer.parseInt((String)v.elementAt(j));

            readLine(is);
            content = readLine(is);
            Vector vi = splitCsv(content);
            enemyHp = new int[vi.size()];
            for(int j = 0; j < vi.size(); j++)
                enemyHp[j] = Integer.parseInt((String)vi.elementAt(j));

            readLine(is);
            // One cooldown line per enemy type, so the line count must match hitBoxes.length.
            hitRanges = new int[hitBoxes.length][];
            for(int k = 0; k < hitBoxes.length; k++)
            {
                content = readLine(is);
                vi = splitCsv(content);
                hitRanges[k] = new int[vi.size()];
                for(int l = 0; l < vi.size(); l++)
                    hitRanges[k][l] = Integer.parseInt((String)vi.elementAt(l));

            }

            readLine(is);
            content = readLine(is);
            vi = splitCsv(content);
            enemy = new int[vi.size()];
            for(int l1 = 0; l1 < vi.size(); l1++)
                enemy[l1] = Integer.parseInt((String)vi.elementAt(l1));

            dialogs = new Vector();
            do
            {
                Vector rs;
                // An empty line, or a line with no comma, ends the dialogs; so does the end of the
                // stream, since readLine then returns "".
                if((content = readLine(is)).length() == 0 || (rs = splitCsv(content)).size() == 0)
                    return;
                byte b[] = new byte[rs.size()];
                for(int l2 = 0; l2 < rs.size(); l2++)
                    b[l2] = (byte)Integer.parseInt((String)rs.elementAt(l2));

                dialogs.addElement(b);
            } while(content.length() > 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(is);
        }
    }

    // Closes a resource stream, which is null when the resource is missing.
    private static void close(InputStream in)
    {
        try
        {
            if(in != null)
                in.close();
        }
        catch(IOException e)
        {
        }
    }

    /**
     * Returns only values that are followed by a comma, trimmed, so every value in a config line,
     * including the last, needs a trailing comma. "1, 2, 3," gives three values.
     */
    private static Vector splitCsv(String data)
    {
        Vector rs = new Vector();
        data.length();
        int i = 0;
        int comma;
        while((comma = data.indexOf(",", i)) >= 0)
        {
            String out = data.substring(i, comma).trim();
            i = comma + 1;
            System.out.println((new StringBuffer()).append(out).append(" ").toString());
            rs.addElement(out);
            if(comma < 0)
                break;
        }
        System.out.println("-------------");
        return rs;
    }

    /**
     * Returns the next line without CR or LF. At the end of the stream it returns "", and that
     * includes a final line with no newline.
     */
    private static String readLine(InputStream is)
    {
        String s = "";
        try
        {
            StringBuffer sb = new StringBuffer();
            int i;
            while((i = is.read()) != -1)
            {
                if(i == 13)
                    continue;
                if(i == 10)
                    return new String(sb);
                sb.append((char)i);
            }
            return s;
        }
        catch(Exception e)
        {
        }
        return s;
    }

    /**
     * dialogLine starts at -1 because nextPage advances it before use. Setting menuState 0 holds
     * play until the dialog ends.
     */
    private void startDialog(int index)
    {
        dialogIndex = index;
        dialogLine = -1;
        menuState = 0;
        nextPage();
    }

    /**
     * Moves to the next (speaker, text) pair and wraps its text to 90 pixels into dialogLines.
     * Past the last pair, or for a level whose first byte is negative, it sets menuState 1 so play
     * begins.
     */
    private int nextPage()
    {
        dialogLines.removeAllElements();
        dialogLine++;
        byte db[] = (byte[])dialogs.elementAt(dialogIndex);
        if(dialogLine >= db.length / 2)
        {
            menuState = 1;
        } else
        {
            byte nameIndex = db[dialogLine * 2 + 1];
            if(db[0] < 0)
            {
                menuState = 1;
            } else
            {
                // Text numbers are 1-based from row 32, so number 1 is textLines[32].
                wrapText(textLines[32 + nameIndex - 1], 90);
                dialogScroll = 0;
            }
        }
        return menuState;
    }

    /**
     * Shows the next visibleLines lines, moving to the next pair once all wrapped lines have been
     * shown.
     */
    public final void nextDialogPage()
    {
        dialogScroll += visibleLines;
        if(dialogScroll >= dialogLines.size())
            nextPage();
    }

    /**
     * Splits vs into lines no wider than maxP pixels and appends them to dialogLines. It stops on
     * a zero count, or after a line that measureWrap marks as last by returning a negative count.
     */
    private void wrapText(byte[] vs, int maxP)
    {
        byte b[] = new byte[10000];
        int st = 0;
        int count;
        do
        {
            if((count = measureWrap(vs, b, st, -1, maxP)) == 0)
                return;
            byte s[] = new byte[Math.abs(count)];
            System.arraycopy(b, 0, s, 0, Math.abs(count));
            dialogLines.addElement(s);
            st += Math.abs(count);
        } while(count >= 0);
    }

    // Length of the next line that fits into maxP pixels; negative for the last line
    private static int measureWrap(byte[] t, byte[] wb, int st, int end, int maxP)
    {
        // Measures the next line from st and copies it into wb. Spaces (127) are 4 pixels and
        // glyphs are their width plus 1. 0 ends the text and returns a negative count. 128 forces
        // a break. If the width is reached inside a word, the line ends at the last space, or one
        // glyph short when the word alone is too long.
        int count = 0;
        int width = 0;
        int lastSpace = 0;
        int inWord = 1;
        int wordWidth = 0;
        // Returns 0 when no text is left, which ends wrapText.
        if(st >= t.length)
            return 0;
        int i;
        // Leading spaces are counted but not copied, so they are skipped.
        for(i = st; i < t.length && !((t[i] == 0) | (t[i] == 128)) && t[i] == 127; i++)
            count++;

        int pos = 0;
        if(i < t.length)
        {
            int k = i;
            while(true)
            {
                if(wb != null)
                    wb[pos] = 0;
                if(k >= t.length)
                {
                    inWord = 0;
                    count *= -1;
                    break;
                }
                // Stops before the glyph that would push the width to maxP or more, or at end when
                // it is not -1.
                if(width >= maxP || end != -1 && k == end)
                    break;
                int b = 0xff & t[k];
                if(wb != null)
                    wb[pos] = (byte)b;
                count++;
                pos++;
                if(b == 0)
                {
                    inWord = 0;
                    count *= -1;
                    wordWidth = 0;
                    break;
                }
                if(b == 128)
                {
                    inWord = 0;
                    wordWidth = 0;
                    break;
                }
                if(b == 127)
                {
                    width += 4;
                    lastSpace = count;
                    inWord = 0;
                    wordWidth = 0;
                } else
                {
                    width += MathTables.glyphWidths[b] + 1;
                    wordWidth += MathTables.glyphWidths[b] + 1;
                    inWord = 1;
                }
                k++;
            }
        }
        // Stopping inside a word moves the break back to the last space, so the cut-off word
        // starts the next line.
        if(inWord == 1)
        {
            if(wordWidth >= maxP)
                count--;
            else
                count = lastSpace;
        }
        if((Math.abs(count) > 0) & (wb != null))
            wb[Math.abs(count)] = -128;
        return count;
    }

    /**
     * Steps to the previous weapon. Leaving the highest unlocked weapon saves combo and forces it
     * to 2. Going below slot 0 wraps back to the highest unlocked weapon and restores the saved
     * combo.
     */
    public final void prevWeapon()
    {
        if(bonusLevel == pickPower())
        {
            combo2 = combo;
            combo = 2;
        }
        bonusLevel--;
        if(bonusLevel < 0)
        {
            updateWeaponSlots();
            combo = combo2;
        }
    }

    /**
     * Returns the highest weapon slot from 1 to 4 marked -1, or 0 when none is unlocked.
     */
    private int pickPower()
    {
        int index = 0;
        if(powerLevels[4] == -1)
            index = 4;
        else
        if(powerLevels[3] == -1)
            index = 3;
        else
        if(powerLevels[2] == -1)
            index = 2;
        else
        if(powerLevels[1] == -1)
            index = 1;
        return index;
    }

    /**
     * Keeps the scroll position so the game view can return to it after the menu background has
     * scrolled.
     */
    public final void saveOffset()
    {
        savedOffset = viewX;
    }

    public final void restoreOffset()
    {
        viewX = savedOffset;
    }

    /**
     * Creates and loads the music player on first use, then unpauses it; stopMusic only pauses, so
     * playback can resume.
     */
    public final void playMusic()
    {
        if(midi == null)
        {
            midi = new MusicPlayer();
            midi.load("/1.mid", "audio/midi");
        }
        midi.setPaused(false);
    }

    private void stopMusic()
    {
        if(midi != null)
            midi.setPaused(true);
    }
}
