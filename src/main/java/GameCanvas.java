/*
 * Runs a tile-based role-playing game on a full-screen canvas: a background thread calls update in
 * a loop, and each call steps the byte-coded script, walks the hero around an isometric map, runs
 * a turn-based battle, or shows the title menu, then repaints synchronously. The top nibble of
 * state picks that mode (4096 map, 8192 battle, 12288 title menu, 16384 startup splash). phase
 * says whether a script drives the map (1), a scripted battle is running (2), the player has
 * control (3), or the script waits for queued unit events (4). Menus, dialogs, attacks and fades
 * are blocking loops inside update that repaint until a key handler clears a flag, so paint,
 * keyPressed and the game thread share the menu, effect and worldReady fields. Maps come from
 * loadMap, actors are SpriteAnimator objects in three groups (party, enemies, map NPCs), and
 * saveGame and loadGame write all of this to a single record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Screen size is read once when the canvas is built; layouts below divide it, e.g. battle
     * slots at screenWidth * 5 / 7 and list rows at screenHeight / 2 / 14.
     */
    final int screenWidth = getWidth();
    final int screenHeight = getHeight();
    /**
     * Cleared only by stopGame; run then leaves its loop after the current update and tells the
     * MIDlet it is destroyed.
     */
    private static boolean running = false;
    /**
     * Set by hideNotify when the canvas is hidden; run spins without calling update until
     * showNotify clears it.
     */
    public static volatile boolean paused = false;
    private static MIDlet midlet = null;
    private ResourceMenu ui = null;
    /**
     * Packed mode word: bits 0xf000 pick the screen (4096 map, 8192 battle, 12288 title menu,
     * 16384 startup), bits 0xf00 pick whose battle turn it is (0 party, 256 enemies), and bits
     * 0xff pick the battle sub-step (0 command menu, 1 choosing a target, 2 an action animating).
     */
    public static int state;
    /**
     * Incremented at the end of every update; it is also the variation source for damage, enemy
     * skill choice, level-up gains and blinking pointers.
     */
    public static int tick = 0;
    private Image loadingImage = null;
    private Image loadingFrame = null;
    private int mapWidth;
    private int mapHeight;
    /**
     * Exit cells of the current map, five ints each: cell x, cell y, target map, index of the
     * arrival trigger in the target map's table, and the facing given to the hero on arrival.
     */
    private int[][] mapTriggers = null;
    private int triggerCount = 0;
    /**
     * When true, stepping on an exit cell loads the target map; when false (script opcode 50) the
     * hero is pushed back and exitText is shown instead.
     */
    private boolean exitsOpen = true;
    private String exitText = "";
    /**
     * Two floor tiles: [0] is drawn inside viewBounds and [1] outside; a null entry means that
     * area gets only the background colour.
     */
    private Image[] tileImages = null;
    /**
     * Cell-space rectangle {min x, min y, max x, max y} read from the map file; drawBackground
     * uses it to choose between the two floor tiles.
     */
    private int[] viewBounds = new int[4];
    private int bgColor = 0;
    /**
     * For each scenery object, its parts as {screen x, screen y, DirectGraphics transform, image
     * index}; drawObject paints them and isOnScreen culls them.
     */
    private static int[][][] mapObjects = null;
    /**
     * For each scenery object, the depth keys of its anchor ((2y - x) / 2 and (2y + x) / 2) in [0]
     * and [1] and those keys minus its extents in [2] and [3]; drawUnit redraws an object over
     * any unit whose keys fall inside that range.
     */
    private static int[][] objectBounds = null;
    /**
     * Scenery and loose-sprite images by image index, 110 slots shared across maps; loadMap drops
     * the ones a new map does not reference and loads the rest on demand.
     */
    private Image[] spriteImages = null;
    /**
     * How many units[2] entries came from the map file; entries past it were added by the script
     * and are the only NPCs saveGame writes.
     */
    private int npcCount = 0;
    private int itemCount = 0;
    /**
     * Pickups on the current map as {cell x, cell y, item id}; pickupItems removes an entry once
     * taken.
     */
    private int[][] itemsOnMap = null;
    /**
     * Loose images placed by the script as {screen x, screen y, -, image index}; drawn after the
     * units in drawWorld.
     */
    private int[][] sprites = null;
    private int spriteCount = 0;
    /**
     * One byte per grid cell, 1 when walkable, unpacked from the map's bit field and indexed by
     * canStandOn.
     */
    private byte[] walkable = null;
    /**
     * Top-left of the view in world pixels; world drawing subtracts it from every position.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Script byte stream read by runScript; savedStream holds the calling script while a
     * sub-script started by opcode 101 runs, and opcode 20 resumes it.
     */
    private InputStream scriptStream = null;
    private InputStream savedStream = null;
    /**
     * 1 script running, 2 scripted battle in progress, 3 player control, 4 script waiting for
     * blocking events; update and runScript move between them.
     */
    private int phase;
    /**
     * Handshake flag: code that rebuilds the map, runs a script step, saves or loads clears it
     * while working; paint draws the world only while it is set, and those entry points spin until
     * it is set before clearing it themselves.
     */
    boolean worldReady = true;
    /**
     * handleHeldKeys runs in update only while this is true.
     */
    boolean canMove = true;
    public static Image[] unitImages = null;
    /**
     * Three actor groups: [0] the party (8 slots), [1] the current enemies (8 slots, NPC battles
     * fill at most three), [2] NPCs on the map (16 slots).
     */
    public static SpriteAnimator[][] units = null;
    /**
     * Live entry count per group in units; every loop over a group stops at this count.
     */
    public static int[] unitCounts = new int[3];
    /**
     * Party member who walks on the map, or who acts on the party's battle turn; on the enemy turn
     * autoBattle reuses it as the victim.
     */
    private int heroIndex = 0;
    /**
     * Enemy the party is aiming at, or on the enemy turn the enemy that is acting.
     */
    private int targetIndex = 0;
    /**
     * {group, index} of the unit the camera follows; when the index is at or past that group's
     * count the camera sits at 0,0.
     */
    private int[] cameraTarget = new int[2];
    /**
     * Four stored stat snapshots (attrs 2 to 17), with savedSkills holding each slot's skill list;
     * script opcodes 47 and 48 copy a unit into and out of a slot.
     */
    private int[][] savedStats;
    private byte[][] savedSkills;
    private int gold = 0;
    /**
     * {item id, amount} pairs with the first inventoryCount in use; addItem stacks amounts up to
     * 99.
     */
    private byte[][] inventory = null;
    private int inventoryCount = 0;
    /**
     * Queued unit actions as {type, group, index, arg, arg}; the low byte of type is 1 (play a
     * frame set) or 3 (walk to a cell), the high byte 256 marks an action the script waits for and
     * 512 a looping animation.
     */
    private int[][] events = null;
    private int eventCount = 0;
    private Image hudImage = null;
    private Image pointerImage = null;
    private int menuIndex = 0;
    private boolean lossEndsGame = true;
    /**
     * Four closed outlines as x,y point lists relative to the HUD image; drawStatus strokes the
     * one at menuIndex to mark the battle command picked with the arrow keys.
     */
    private static int[][] menuArrows = {{13, 0, 10, 3, 10, 8, 19, 17, 21, 17, 30, 8, 30, 3, 27, 0, 13, 0}, {0, 13, 3, 10, 8, 10, 17, 19, 17, 21, 8, 30, 3, 30, 0, 27, 0, 13}, {13, 40, 10, 37, 10, 32, 19, 23, 21, 23, 30, 32, 30, 37, 27, 40, 13, 40}, {40, 13, 37, 10, 32, 10, 23, 19, 23, 21, 32, 30, 37, 30, 40, 27, 40, 13}};
    /**
     * Chosen battle action: high byte 256 for a plain attack or 512 for a skill, low byte the
     * skill id.
     */
    private int battleFlags = 0;
    /**
     * Three effect slots; [0] is 0 off, 1 a floating number, 2 an animated image; playEffect,
     * performSkill and script opcode 37 fill them and drawEffects paints them.
     */
    private int[][] effects = null;
    private Image effectImage = null;
    /**
     * Which canvas menu drawMenu shows; showMenu spins while it stays set, and onKey clears it to
     * close the menu.
     */
    private int menuMode = 0;
    /**
     * Highlighted row in list menus, -1 after a cancel, or for modes 1 and 2 the raw key code that
     * closed the view.
     */
    private int menuCursor = 0;
    private int menuSize = 0;
    /**
     * Rows built by showMenu for list modes 3 and 4 and released when it returns; drawMenu reads
     * them through menuCursor.
     */
    private int[][] menuData = null;
    private String[] menuLabels = null;
    private Image menuImage = null;
    /**
     * Five script variables changed by opcodes 32, 33 and 36 and tested by opcodes 34, 35 and 46.
     */
    private int[] counters = null;
    /**
     * Ten script triggers {script index, kind, map id or 255 for any map, a, b}; kind 1 fires when
     * the hero stands on cell (a, b), kind 2 when the hero is within one cell of units[a][b], kind
     * 0 is off.
     */
    private static int[][] scriptTriggers = null;
    /**
     * Id of the loaded map; script triggers compare against it and saves store it.
     */
    public byte mapId = 0;
    /**
     * Overlay colour in the low 24 bits and strength in the top byte; paint blends it over the
     * world while the strength is above zero.
     */
    private int fadeColor = 0;
    /**
     * Set for battles started by touching an NPC: the battle system menu then offers escape
     * instead of wait, and returnToMap removes that NPC afterwards.
     */
    private boolean npcBattle = false;
    /**
     * Index in units[2] of the NPC that started the current battle.
     */
    private int battleNpcIndex = 0;
    /**
     * Checked before every music start or stop; toggleMusic flips it.
     */
    private boolean musicOn = true;
    private static String[] helpLines = null;

    /**
     * Allocates fixed pools for images, unit groups, events, effects, triggers and the inventory
     * up front, loads the HUD and pointer images, and starts in the startup mode 16384, which
     * update handles by calling startGame.
     */
    public GameCanvas() {
        ui = new ResourceMenu(this);
        spriteImages = new Image[110];
        tileImages = new Image[2];
        unitImages = new Image[17];
        units = new SpriteAnimator[3][];
        units[0] = new SpriteAnimator[8];
        units[1] = new SpriteAnimator[8];
        units[2] = new SpriteAnimator[16];
        heroIndex = 0;
        events = new int[5][8];
        eventCount = 0;
        effects = new int[3][12];
        scriptTriggers = new int[10][5];
        sprites = new int[8][4];
        inventory = new byte[150][2];
        counters = new int[5];
        hudImage = ui.loadImage(4, 1);
        pointerImage = ui.loadImage(4, 2);
        savedStats = new int[4][18];
        savedSkills = new byte[4][];
        state = 16384;
    }

    /**
     * Game loop on the thread started by start(MIDlet): one update per pass with a short
     * ui.pause, then a spin while paused; once stopGame clears running, the MIDlet is told it is
     * destroyed.
     */
    public void run() {
        while (running) {
            update();
            ui.pause(40);
            while (paused) {
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Must be called once with the owning MIDlet before the canvas is shown; hideNotify and run
     * both use the stored midlet.
     */
    public void start(MIDlet app) {
        midlet = app;
        running = true;
        new Thread(this).start();
    }

    /**
     * Only clears running; the game thread finishes its current update, including any open menu
     * loop, before run exits.
     */
    public void stopGame() {
        menuMode = 0;
        ui.sound.stop();
        running = false;
    }

    /**
     * Draws the map or battle scene only while worldReady is set and no canvas menu is open, then
     * always draws effects, the canvas menu and the ui overlay on top, so dialogs stay visible
     * while the world is being rebuilt.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(ui.font);
        if (worldReady && menuMode == 0) {
            switch (state & 0xf000) {
                case 4096:
                    drawBackground(graphics);
                    drawWorld(graphics, true);
                    // Soft key labels show only while the player controls the map and neither ui
                    // nor the canvas has a menu up.
                    if (ui.state == 0 && menuMode == 0 && phase == 3) {
                        ui.drawSoftKeys(graphics, "菜单", "退出", 16776960);
                    }
                    break;
                case 8192:
                    drawBackground(graphics);
                    drawWorld(graphics, false);
                    drawUnits(graphics);
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The top byte is the fade strength: fadeColor 0x0CFFFFFF gives strength 12 over
            // colour 0xFFFFFF.
            int fade = fadeColor >> 24 & 0xff;
            if (fade > 0) {
                // Full alpha is forced on the colour; the strength goes to fillPattern separately.
                int color = fadeColor & 0xffffff | 0xff000000;
                ui.fillPattern(graphics, 0, 0, screenWidth, screenHeight, color, fade);
            }
        }
        // The clip is reset because drawing the world leaves it at the last unit's frame box.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawEffects(graphics);
        drawMenu(graphics);
        ui.paint(graphics);
    }

    /**
     * ui handles the key first, then onKey updates this canvas's own menu state.
     */
    protected void keyPressed(int keyCode) {
        ui.onKey(keyCode);
        onKey(keyCode);
    }

    /**
     * Clearing lastKey on release means held-key handlers act only while a key is down.
     */
    protected void keyReleased(int keyCode) {
        ui.lastKey = 0;
    }

    /**
     * Pauses only when the display still reports this canvas as current; the music stops only if
     * it was enabled.
     */
    public void hideNotify() {
        if (Display.getDisplay(midlet).getCurrent() == this) {
            if (musicOn) {
                ui.sound.stop();
            }
            paused = true;
        }
    }

    public void showNotify() {
        if (paused) {
            if (musicOn) {
                // Title menu mode (0xff00 bits equal to 12288) uses track 0 of string table 4,
                // every other mode track 1, matching toggleMusic and mainMenu.
                if ((state & 0xff00) == 12288) {
                    ui.playSound(ui.readStringAt(4, 0), 0);
                } else {
                    ui.playSound(ui.readStringAt(4, 1), 0);
                }
            }
            paused = false;
        }
    }

    /**
     * One game tick. While a script runs (phase 1) only the camera and script advance; otherwise
     * the mode in state picks map logic, a battle step, the title menu or the startup sequence. On
     * the map the order matters: script triggers beat exit cells, then queued events, NPCs and
     * pickups run before the camera recentres on the moved unit. Held keys are handled only when
     * the 0xf00 bits are zero, i.e. never on the enemy battle turn. The tick ends with a
     * synchronous repaint.
     */
    public void update() {
        if (phase == 1) {
            centerCamera();
            runScript();
        } else {
            switch (state & 0xf000) {
                case 4096:
                    // A matching script trigger starts that script and skips the exit-cell check
                    // for this tick.
                    int script = findScriptTrigger();
                    if (script >= 0) {
                        playScript(script);
                    } else {
                        checkExits();
                    }
                    updateEvents();
                    npcInteract();
                    pickupItems();
                    centerCamera();
                    break;
                case 8192:
                    battleTurn();
                    break;
                case 12288:
                    mainMenu();
                    break;
                case 16384:
                    startGame();
                    break;
            }
            if (canMove && (state & 0xf00) == 0) {
                handleHeldKeys();
            }
        }
        repaint();
        serviceRepaints();
        tick++;
    }

    /**
     * Map movement is accepted only in phase 3, so keys do nothing while a script or event wait is
     * in progress.
     */
    protected void handleHeldKeys() {
        switch (state & 0xf000) {
            case 4096:
                if (phase == 3) {
                    handleMove();
                }
                break;
            case 8192:
                handleBattleInput();
                break;
        }
    }

    /**
     * One enemy action on the enemy turn. The acting enemy is units[1][targetIndex] and its victim
     * the first party member not knocked out. On even ticks an enemy that knows skills
     * (skillCount > 0) picks one from skillIds by tick % skillCount, e.g. tick 10 with 3 skills
     * picks slot 1; if it lacks the magic for it, it attacks instead. nextActor then moves to the
     * next enemy.
     */
    protected void autoBattle() {
        if ((state & 0xf000) != 8192) {
            return;
        }
        // heroIndex is reused as the victim; nextActor sets it back to 0 when the party's turn
        // returns.
        for (int i = 0; i < unitCounts[0]; i++) {
            if (units[0][i].condition != 256) {
                heroIndex = i;
                break;
            }
        }
        SpriteAnimator enemy = units[1][targetIndex];
        if (enemy.skillCount > 0 && tick % 2 == 0) {
            battleFlags = 512;
            int idx = tick % enemy.skillCount;
            battleFlags |= enemy.skillIds[idx];
            if (performSkill(false) == 1) {
                battleFlags = 256;
                performAttack(false);
            }
        } else {
            battleFlags = 256;
            performAttack(false);
        }
        nextActor();
    }

    /**
     * Returns 2 when every party member is knocked out (condition 256), 1 when every enemy is, else
     * 0. Party defeat is checked first, and an empty party also counts as defeat.
     */
    protected int battleResult() {
        int i;
        for (i = 0; i < unitCounts[0] && units[0][i].condition == 256; i++) {
        }
        if (i == unitCounts[0]) {
            return 2;
        }
        int j;
        for (j = 0; j < unitCounts[1] && units[1][j].condition == 256; j++) {
        }
        return j == unitCounts[1] ? 1 : 0;
    }

    /**
     * Scans the ten script triggers in order and returns the script index of the first one
     * matching the hero's current cell on this map, or -1 when none does or the hero slot is
     * empty. Kind 2 counts diagonal neighbours too: hero at (4,5) and unit at (5,6) give dx 1 and
     * dy 1, which fires.
     */
    protected int findScriptTrigger() {
        if (heroIndex < unitCounts[0]) {
            SpriteAnimator hero = units[0][heroIndex];
            for (int i = 0; i < 10; i++) {
                int[] trigger = scriptTriggers[i];
                if (trigger[2] == 255 || mapId == trigger[2]) {
                    switch (trigger[1]) {
                        case 1:
                            if (hero.cell[0] == trigger[3] && hero.cell[1] == trigger[4]) {
                                return trigger[0];
                            }
                            break;
                        case 2:
                            SpriteAnimator other = units[trigger[3]][trigger[4]];
                            int dx = Math.abs(hero.cell[0] - other.cell[0]);
                            int dy = Math.abs(hero.cell[1] - other.cell[1]);
                            if (dx <= 1 && dy <= 1) {
                                return trigger[0];
                            }
                            break;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Runs once from update: shows three splash images in turn through showMenu modes 6 and 7,
     * each painted once and held by ui.pause, then a blank screen, the loading status and splash,
     * and finally switches to title menu mode.
     */
    protected void startGame() {
        while (!isShown()) {
            ui.pause(5);
        }
        menuImage = ui.loadImage(4, 5);
        showMenu(6, null, 0);
        ui.pause(50);
        menuImage = ui.loadImage(4, 6);
        showMenu(7, null, 0);
        ui.pause(50);
        menuImage = ui.loadImage(4, 7);
        showMenu(7, null, 0);
        // The last splash image is dropped before the long pause so it can be collected.
        menuImage = null;
        System.gc();
        ui.pause(1100);
        showMenu(9, null, 0);
        ui.showStatus(" 正在装载游戏...");
        loadingImage = ui.loadImage(4, 3);
        loadingFrame = ui.loadImage(4, 4);
        ui.showSplash(loadingImage, loadingFrame);
        state = 12288;
    }

    /**
     * Blocking title menu. It resets the per-game state (triggers, fade, camera, party, events,
     * phase 3) and loops until a choice leaves: new game starts script 0, a successful load or
     * exit returns, and a failed or empty load reloads the title images and shows the menu again.
     */
    protected void mainMenu() {
        if (loadingImage == null) {
            loadingImage = ui.loadImage(4, 3);
            loadingFrame = ui.loadImage(4, 4);
        }
        if (musicOn) {
            ui.playSound(ui.readStringAt(4, 0), 0);
        }
        String[] items = new String[]{"新的历程", "旧的回忆",
                "游戏帮助", "声音设置", "退出游戏"};
        exitsOpen = true;
        triggerCount = 0;
        mapTriggers = null;
        fadeColor = 0;
        heroIndex = 0;
        targetIndex = 0;
        eventCount = 0;
        phase = 3;
        cameraX = 0;
        cameraY = 0;
        unitCounts[0] = 0;
        unitCounts[1] = 0;
        unitCounts[2] = 0;
        cameraTarget[0] = 0;
        cameraTarget[1] = 0;
        while (true) {
            switch (ui.showImageMenu(items, loadingImage, loadingFrame)) {
                case 0:
                    loadingImage = null;
                    loadingFrame = null;
                    System.gc();
                    // ResourceMenu.currentPack is the pack number saveGame records; a new game
                    // starts at 0.
                    ResourceMenu.currentPack = 0;
                    // playScript puts phase to 1, so the next update begins stepping script 0 even
                    // though state still says title menu; the script's map opcode later switches
                    // to map mode.
                    playScript(0);
                    if (musicOn) {
                        ui.playSound(ui.readStringAt(4, 1), 0);
                    }
                    return;
                case 1:
                    loadingImage = null;
                    loadingFrame = null;
                    // loadGame returns 0 on success, 1 when no save exists and -1 on failure.
                    switch (loadGame()) {
                        case -1:
                            ui.showCenteredMessage("    读进度失败!");
                            loadingImage = ui.loadImage(4, 3);
                            loadingFrame = ui.loadImage(4, 4);
                            break;
                        case 0:
                            return;
                        case 1:
                            ui.showCenteredMessage("      存档为空.");
                            loadingImage = ui.loadImage(4, 3);
                            loadingFrame = ui.loadImage(4, 4);
                            break;
                    }
                    break;
                case 2:
                    showHelp();
                    break;
                case 3:
                    toggleMusic();
                    break;
                case 4:
                    stopGame();
                    return;
            }
        }
    }

    /**
     * The HUD image is released before the help pages and reloaded after, so only one of them is
     * held at a time.
     */
    protected void showHelp() {
        hudImage = null;
        System.gc();
        helpLines = new String[]{"游戏描述：", "古代经典名著以精美的", "画面，动人的剧情，完", "善的系统，在手机平台", "大放异彩。", " ", "游戏规则：", "根据剧情，完成任务，", "战胜怪物。", " ", "操作指南：", "向右上移动     3/上",
                "向左上移动     1/左", "向左下移动     7/下", "向右下移动     9/右", "菜单           左软键",
                "上移菜单选择    2/上", "下移菜单选择    8/下", "返回/退出      右软键", "确认           左软键/5", " ",
                "产品：聊斋志异-聂小倩", "产品提供：示例工作室", "版权所属：示例网络", "科技集团", "地址：示例市示例路", "示例区示例园",
                "1号楼1F", "邮编：000000", "网站：www.studio.example", "邮箱：info@studio", ".example", " ", "代理发行：示例发行",
                "网站:www.publisher.exa", "mple", "邮箱:info@publisher", ".example", "电话:000-00000000"};
        ui.showPages(helpLines);
        helpLines = null;
        System.gc();
        hudImage = ui.loadImage(4, 1);
    }

    /**
     * One-item menu: each confirm flips musicOn and redraws the label; backing out (-1) applies
     * the setting by stopping the music or starting the track for the current mode.
     */
    protected void toggleMusic() {
        while (true) {
            String[] items = new String[1];
            if (musicOn) {
                items[0] = "音乐开关: 开启";
            } else {
                items[0] = "音乐开关: 关闭";
            }
            // closeOnMove is raised only for this menu and lowered right after it returns.
            ui.closeOnMove = true;
            int choice = ui.showMenu(items, screenWidth / 8, screenHeight / 2, screenWidth * 3 / 4, ui.fontHeight + 24);
            ui.closeOnMove = false;
            if (choice == -1) {
                if (!musicOn) {
                    ui.sound.stop();
                } else if ((state & 0xff00) == 12288) {
                    ui.playSound(ui.readStringAt(4, 0), 0);
                } else {
                    ui.playSound(ui.readStringAt(4, 1), 0);
                }
                return;
            } else {
                musicOn = !musicOn;
            }
        }
    }

    /**
     * Runs one enemy action on the enemy turn, then checks the outcome. On victory every party
     * member gets the same experience (sum over enemies of attrs[8] / 5, each term at least 1 to
     * 3), may gain a level, and the party gets gold (sum of attrs[8] / 2), loot (each enemy's
     * attrs[11] when not negative) and a tenth of max HP and MP back. Example: enemies with
     * attrs[8] 12 and 30 give 2 + 6 = 8 experience and 6 + 15 = 21 gold.
     */
    protected void battleTurn() {
        if ((state & 0xf00) == 256) {
            autoBattle();
        }
        switch (battleResult()) {
            case 1:
                int exp = 0;
                int goldGain = 0;
                for (int i = 0; i < unitCounts[1]; i++) {
                    exp += computeStat(33, units[1][i], null, 0);
                }
                ui.showMessage("战斗胜利 每人获得" + exp + "经验值");
                for (int i = 0; i < unitCounts[0]; i++) {
                    units[0][i].attrs[12] += exp;
                    // The threshold is 8 + 7 * level, e.g. 29 at level 3; experience is reset to 0
                    // on level-up, so any surplus is dropped and at most one level is gained per
                    // battle.
                    if (units[0][i].attrs[12] >= computeStat(50, null, null, units[0][i].attrs[13])) {
                        //升级设置
                        units[0][i].attrs[13]++;
                        // Kind 83 raises attrs 6 to 10 by 1 + level / 3 + tick % 2 each using the
                        // new level, so reaching level 4 adds 2 or 3 to each stat.
                        computeStat(83, units[0][i], null, 0);
                        ui.showMessage(units[0][i].title + " 升级到 " + units[0][i].attrs[13]);
                        units[0][i].attrs[12] = 0;
                        // Max HP and MP are recomputed from the raised stats and both are
                        // refilled.
                        refreshStats(0, i);
                    }
                }
                //掉落设置
                int found = 0;
                for (int j = 0; j < unitCounts[1]; j++) {
                    goldGain += computeStat(34, units[1][j], null, 0);
                }
                ui.showMessage("获得金钱 " + goldGain);
                String lootText = " 获得物品:    ";
                for (int j = 0; j < unitCounts[1]; j++) {
                    if (units[1][j].attrs[11] >= 0) {
                        addItem(units[1][j].attrs[11], 1);
                        lootText = lootText + ui.readStringAt(3, units[1][j].attrs[11]) + "  ";
                        found = 1;
                    }
                }
                if (found == 0) {
                    lootText = lootText + "无";
                }
                ui.showMessage(lootText);
                gold += goldGain;
                for (int i = 0; i < unitCounts[0]; i++) {
                    SpriteAnimator unit = units[0][i];
                    // Example: max HP 85 gives 8 back, then the value is capped at the max.
                    int hpGain = unit.attrs[3] / 10;
                    int mpGain = unit.attrs[5] / 10;
                    unit.attrs[2] += hpGain;
                    unit.attrs[4] += mpGain;
                    if (unit.attrs[2] > unit.attrs[3]) {
                        unit.attrs[2] = unit.attrs[3];
                    }
                    if (unit.attrs[4] > unit.attrs[5]) {
                        unit.attrs[4] = unit.attrs[5];
                    }
                }
                returnToMap();
                // A battle started by script opcode 26 (phase 2) hands control back to the script.
                if (phase == 2) {
                    phase = 1;
                }
                break;
            case 2:
                returnToMap();
                // A loss ends the game only when opcode 26 set lossEndsGame; otherwise a scripted
                // battle lets the script continue after the loss.
                if (lossEndsGame) {
                    ui.showMessage("战斗失败,重新开始游戏");
                    endGame();
                } else if (phase == 2) {
                    phase = 1;
                }
        }
    }

    /**
     * Moves the current hero one cell for the pressed key, or opens the exit or field menu on the
     * soft keys. Both positions are copied first so a step onto a blocked or occupied cell can be
     * undone.
     */
    protected void handleMove() {
        if (unitCounts[0] < 1) {
            return;
        }
        SpriteAnimator hero = units[0][heroIndex];
        int[] oldPos = new int[2];
        int[] oldInit = new int[2];
        System.arraycopy(hero.pos, 0, oldPos, 0, 2);
        System.arraycopy(hero.cell, 0, oldInit, 0, 2);
        // Each arrow key shares a direction with a number key: -4 and '9' give move(3), -3 and '1'
        // move(0), -2 and '7' move(1), -1 and '3' move(2); other keys do nothing.
        switch (ui.lastKey) {
            case -7:
                confirmExit();
                return;
            case -6:
                fieldMenu();
                return;
            case -4:
            case '9':
                hero.move(3);
                break;
            case -3:
            case '1':
                hero.move(0);
                break;
            case -2:
            case '7':
                hero.move(1);
                break;
            case -1:
            case '3':
                hero.move(2);
                break;
            default:
                return;
        }
        // canStandOn checks the new cell's walkability and occupants; on failure both the screen
        // and the cell position go back.
        if (!canStandOn(hero.cell, 0, heroIndex)) {
            System.arraycopy(oldPos, 0, hero.pos, 0, 2);
            System.arraycopy(oldInit, 0, hero.cell, 0, 2);
        }
    }

    /**
     * Field menu loop with status, skills, items, system and back entries. It returns on back or
     * cancel, and also when loading, starting a new game or quitting replaces the running game.
     */
    protected void fieldMenu() {
        String[] items = new String[]{"状态", "法术", "物品", "系统", "返回"};
        while (true) {
            ui.message = "金钱 " + gold;
            int choice = ui.showMenu(items, 0, 0, 48, (ui.fontHeight + 8) * items.length);
            if (choice == -1 || choice == 4) {
                return;
            }
            switch (choice) {
                case 0: {
                    int action = 0;
                    int savedHero = heroIndex;
                    int side = 1;
                    // showMenu modes 1 and 2 return the closing key: left/right (-3/-4) swap
                    // between the stats and equipment views, up/down (-1/-2) cycle through party
                    // members, and a soft key leaves.
                    while (action != -6 && action != -7) {
                        if (side != 0) {
                            action = showMenu(1, null, 0);
                        } else {
                            action = showMenu(2, null, 0);
                        }
                        switch (action) {
                            case -4:
                            case -3:
                                side = side == 0 ? 1 : 0;
                                break;
                            case -2:
                            case -1:
                                heroIndex++;
                                if (heroIndex >= unitCounts[0]) {
                                    heroIndex = 0;
                                    break;
                                }
                                break;
                        }
                    }
                    // The browsed member was only for display; the walking hero is restored.
                    heroIndex = savedHero;
                    break;
                }
                case 1: {
                    String[] names = new String[unitCounts[0]];
                    int savedHero = heroIndex;
                    for (int i = 0; i < unitCounts[0]; i++) {
                        names[i] = units[0][i].title;
                    }
                    // Lists every party member by title; the chosen one becomes heroIndex so
                    // showMenu mode 3 lists that member's skills.
                    int pick = ui.showMenu(names, screenWidth / 16, screenHeight / 16, screenWidth / 2, 12 + (ui.fontHeight + 8) * names.length);
                    if (pick >= 0) {
                        heroIndex = pick;
                        if (units[0][pick].skillCount <= 0) {
                            ui.showMessage(units[0][pick].title + "未学任何法术");
                        } else {
                            ui.showStatus("请稍候...");
                            // The skill list is for viewing here; the picked slot is not acted on
                            // outside battle.
                            showMenu(3, null, 0);
                        }
                    }
                    heroIndex = savedHero;
                    break;
                }
                case 2:
                    useItem();
                    break;
                case 3: {
                    String[] sub = new String[]{"存储进度", "读取进度", "新游戏", "离开游戏", "声音设置", "游戏帮助"};
                    while (true) {
                        int pick = ui.showMenu(sub, 0, 0, screenWidth / 2, (ui.fontHeight + 5) * sub.length);
                        if (pick == -1 || pick == 6) {
                            break;
                        }
                        switch (pick) {
                            case 0:
                                ui.showStatus("正在存储...");
                                // saveGame(-1) stores -1 as the first int, which loadGame treats
                                // as a field save and restores by reloading the map.
                                switch (saveGame(-1)) {
                                    case -1:
                                        ui.showCenteredMessage("      存储失败!");
                                        break;
                                    case 0:
                                        ui.showCenteredMessage("      存储成功!");
                                        break;
                                    case 1:
                                        ui.showCenteredMessage("存档空间已经满！");
                                        break;
                                }
                                break;
                            case 1:
                                // A successful load replaces the whole game state, so the menu
                                // closes.
                                int loadResult = loadGame();
                                if (loadResult == 0) {
                                    return;
                                }
                                switch (loadResult) {
                                    case -1:
                                        ui.showCenteredMessage("读进度失败!");
                                        break;
                                    case 1:
                                        ui.showCenteredMessage("      存档为空.");
                                        break;
                                }
                                break;
                            case 2:
                                endGame();
                                // New game: a full reset back to title mode, then script 0 as the
                                // title menu does.
                                playScript(0);
                                return;
                            case 3:
                                endGame();
                                return;
                            case 4:
                                toggleMusic();
                                break;
                            case 5:
                                showHelp();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the player chose to quit, after endGame has reset to title mode;
     * runScript uses the result to stop stepping its script.
     */
    protected boolean confirmExit() {
        String[] items = new String[]{"返回游戏", "退出游戏"};
        ui.noBack = true;
        switch (ui.showMenu(items, screenWidth / 16, screenHeight / 16, screenWidth / 2, 8 + (ui.fontHeight + 8) * items.length)) {
            case 1:
                endGame();
                return true;
        }
        return false;
    }

    /**
     * Asks use or equip, lists only party members not knocked out, then loops: choose an inventory
     * slot, choose a member, apply. Item records from table 2 give [0] type, [1] price, [2] and
     * [3] two bonuses. Use accepts types 1 (restore HP and MP) and 2 (raise stats); equip accepts
     * 14 to 17, which are the equipment slot indices in attrs.
     */
    protected void useItem() {
        String[] items = new String[]{"使用", "装备"};
        int actionChoice = ui.showMenu(items, screenWidth / 4, screenHeight / 4, 48, 48);
        if (actionChoice == -1) {
            return;
        }
        int count = 0;
        int[] indices = new int[unitCounts[0]];
        for (int i = 0; i < unitCounts[0]; i++) {
            if (units[0][i].condition != 256) {
                indices[count++] = i;
            }
        }
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = units[0][indices[i]].title;
        }
        while (true) {
            if (inventoryCount <= 0) {
                ui.showMessage("现在还没有物品");
                return;
            }
            ui.showStatus("请稍候...");
            // Mode 4 lists the inventory rows with their amounts; -1 means back.
            int slot = showMenu(4, inventory, inventoryCount);
            if (slot == -1) {
                return;
            }
            int pick = ui.showMenu(names, 16, 16, screenWidth / 2, 8 + names.length * (ui.fontHeight + 8));
            // Cancelling the member choice goes back to the item list instead of leaving.
            if (pick == -1) {
                continue;
            }
            int heroIdx = indices[pick];
            int[] itemInfo = ui.readIntArray(2, inventory[slot][0], 8, 2);
            int itemType = itemInfo[0];
            if (actionChoice == 0) {
                switch (itemType) {
                    case 1:
                        useItemEffect(heroIdx, inventory[slot][0]);
                        ui.showMessage("体力增加" + itemInfo[2] + " 魔法增加" + itemInfo[3]);
                        break;
                    case 2:
                        useItemEffect(heroIdx, inventory[slot][0]);
                        break;
                    default:
                        ui.showMessage("该物品不能使用");
                }
                continue;
            }
            if (itemType >= 14 && itemType <= 17) {
                ui.showMessage("装备成功");
                useItemEffect(heroIdx, inventory[slot][0]);
            } else {
                ui.showMessage("该物品不能装备");
            }
        }
    }

    /**
     * Party-turn battle input. Sub-step 0 moves the command cursor with the arrows and acts on the
     * left soft key: attack and skill enter target choice (sub-step 1) aimed at the first enemy
     * still standing, system offers status plus wait or escape, items opens the inventory.
     * Sub-step 1 steps the target, confirms the action or cancels back to the commands.
     */
    protected void handleBattleInput() {
        switch (state & 0xff) {
            case 0:
                switch (ui.lastKey) {
                    case -7:
                        confirmExit();
                        break;
                    case -6:
                        switch (menuIndex) {
                            case 0:
                                // Keeps the screen and turn bits and sets sub-step 1, target
                                // choice.
                                state &= 0xff00;
                                state |= 1;
                                for (int i = 0; i < unitCounts[1]; i++) {
                                    if (units[1][i].condition != 256) {
                                        targetIndex = i;
                                        break;
                                    }
                                }
                                battleFlags = 256;
                                break;
                            case 1:
                                if (units[0][heroIndex].skillCount <= 0) {
                                    ui.showMessage(units[0][heroIndex].title + "还未学任何法术");
                                } else {
                                    ui.showStatus("请稍候...");
                                    int skillSlot = showMenu(3, null, 0);
                                    if (skillSlot == -1) {
                                        break;
                                    }
                                    // The chosen skill's id goes into the low byte of battleFlags,
                                    // with 512 marking a skill.
                                    byte b1 = units[0][heroIndex].skillIds[skillSlot];
                                    state &= 0xff00;
                                    state |= 1;
                                    for (int i = 0; i < unitCounts[1]; i++) {
                                        if (units[1][i].condition != 256) {
                                            targetIndex = i;
                                            break;
                                        }
                                    }
                                    battleFlags = 512 | b1;
                                }
                                break;
                            case 2:
                                String[] items = null;
                                if (!npcBattle) {
                                    items = new String[]{"状态", "待命"};
                                } else {
                                    items = new String[]{"状态", "逃跑"};
                                }
                                switch (ui.showMenu(items, screenWidth / 64, screenHeight / 32, screenWidth / 3, screenHeight / 2)) {
                                    case 0:
                                        showMenu(5, null, 0);
                                        break;
                                    case 1:
                                        // Wait ends this member's turn; escape, offered only in
                                        // NPC battles, returns to the map at once and removes that
                                        // NPC.
                                        if (!npcBattle) {
                                            nextActor();
                                        } else {
                                            returnToMap();
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                useItem();
                        }
                        // The key is consumed so the same press is not acted on again next tick.
                        ui.lastKey = 0;
                        break;
                    // Arrows pick a command: -1 attack (0), -3 skill (1), -2 system (2), -4 items
                    // (3); drawStatus outlines the selected one.
                    case -4:
                        menuIndex = 3;
                        break;
                    case -3:
                        menuIndex = 1;
                        break;
                    case -2:
                        menuIndex = 2;
                        break;
                    case -1:
                        menuIndex = 0;
                }
                break;
            case 1:
                int savedTarget = targetIndex;
                switch (ui.lastKey) {
                    case -7:
                        state &= 0xff00;
                        menuIndex = 0;
                        ui.lastKey = 0;
                        break;
                    case -6:
                        // Confirm runs the chosen action; a skill without enough magic returns to
                        // the command menu without using the member's turn.
                        switch (battleFlags & 0xff00) {
                            case 256:
                                performAttack(true);
                                break;
                            case 512:
                                if (performSkill(true) == 1) {
                                    ui.showMessage("魔法值不够,不能使用该魔法");
                                    state &= 0xff00;
                                    menuIndex = 0;
                                    return;
                                }
                                break;
                        }
                        nextActor();
                        break;
                    case -4:
                        // Targets follow the three-slot battle layout: right (-4) goes from slot 0
                        // to 2, and from 1 to 0, or to 2 when 0 is down; left (-3) does the mirror
                        // image, always skipping knocked-out enemies.
                        switch (targetIndex) {
                            case 0:
                                if (unitCounts[1] >= 3 && units[1][2].condition != 256) {
                                    targetIndex = 2;
                                }
                                break;
                            case 1:
                                if (units[1][0].condition != 256) {
                                    targetIndex = 0;
                                } else if (unitCounts[1] >= 3 && units[1][2].condition != 256) {
                                    targetIndex = 2;
                                }
                                break;
                        }
                        break;
                    case -3:
                        switch (targetIndex) {
                            case 0:
                                if (unitCounts[1] >= 2 && units[1][1].condition != 256) {
                                    targetIndex = 1;
                                }
                                break;
                            case 2:
                                if (units[1][0].condition != 256) {
                                    targetIndex = 0;
                                } else if (unitCounts[1] >= 2 && units[1][1].condition != 256) {
                                    targetIndex = 1;
                                }
                                break;
                        }
                        break;
                }
                // Guards against landing on a slot the current enemy group does not have.
                if (targetIndex >= unitCounts[1]) {
                    targetIndex = savedTarget;
                }
        }
    }

    /**
     * Plays a melee attack of units[0][heroIndex] on units[1][targetIndex], or the reverse when an
     * enemy attacks. Sub-step 2 is set while animating so drawUnits shows no command HUD, and the
     * saved state is put back at the end. Damage from computeStat kind 17 rises above the
     * defender as a number; a defender at zero or below is left at 1 HP and marked knocked out
     * (condition 256). The result is always 0.
     */
    protected int performAttack(boolean attackerIsHero) {
        int savedState = state;
        state &= 0xff00;
        state |= 2;
        SpriteAnimator attacker;
        SpriteAnimator defender;
        if (attackerIsHero) {
            attacker = units[0][heroIndex];
            defender = units[1][targetIndex];
        } else {
            attacker = units[1][targetIndex];
            defender = units[0][heroIndex];
        }
        int origX = attacker.pos[0];
        int origY = attacker.pos[1];
        // Step next to the defender while the attack animation plays
        if (attackerIsHero) {
            // A hero lands 16 px past the defender's right frame edge and 16 px lower; an enemy
            // lands 16 px past the left edge and 16 px higher.
            attacker.pos[0] = defender.pos[0] + defender.frameBounds[2] + 16;
            attacker.pos[1] = defender.pos[1] + 16;
        } else {
            attacker.pos[0] = defender.pos[0] - defender.frameBounds[0] - 16;
            attacker.pos[1] = defender.pos[1] - 16;
        }
        repaint();
        serviceRepaints();
        ui.pause(50);
        // advanceFrame returns 0 at the end of the attack animation; each frame is painted and
        // held 50 ms.
        while (attacker.advanceFrame() != 0) {
            repaint();
            serviceRepaints();
            ui.pause(50);
        }
        attacker.pos[0] = origX;
        attacker.pos[1] = origY;
        int damage = computeStat(17, attacker, defender, 256);
        shakeUnit(defender);
        playEffect(defender, damage, 37119);
        defender.attrs[2] -= damage;
        if (defender.attrs[2] <= 0) {
            // HP is kept at 1, not zero; condition is what battleResult, targeting and drawing
            // check, and returnToMap clears it.
            defender.attrs[2] = 1;
            defender.condition = 256;
        }
        state = savedState;
        return 0;
    }

    /**
     * Casts skill battleFlags & 0xff. The skill record from table 0 holds [0] effect image, [1]
     * motion style, [2] effect grid, [3] 0 for one target or else every unit of the other side,
     * [4] frame count, [5] power, [6] magic cost. Returns 1 without casting when the caster's
     * magic is below the cost; otherwise spends it, animates, and applies kind 18 damage with the
     * same knock-out rule as performAttack.
     */
    protected int performSkill(boolean attackerIsHero) {
        int savedState = state;
        state &= 0xff00;
        state |= 2;
        SpriteAnimator attacker;
        SpriteAnimator defender;
        int side;
        int skillId = battleFlags & 0xff;
        if (attackerIsHero) {
            attacker = units[0][heroIndex];
            defender = units[1][targetIndex];
            side = 1;
        } else {
            attacker = units[1][targetIndex];
            defender = units[0][heroIndex];
            side = 0;
        }
        int[] skill = ui.readIntArray(0, skillId, 7, 1);
        if (attacker.attrs[4] < skill[6]) {
            return 1;
        }
        attacker.attrs[4] -= skill[6];
        System.gc();
        effectImage = ui.loadImage(3, skill[0]);
        attacker.advanceFrame();
        repaint();
        serviceRepaints();
        // Single target: effect slot 0 is placed on the defender.
        if (skill[3] == 0) {
            int[] effect = effects[0];
            effect[0] = 2;
            effect[1] = 0;
            effect[2] = skill[4];
            // Frames sit side by side in the effect image, so frame width is image width / frame
            // count; e.g. 240 px with 6 frames gives 40 px frames.
            effect[3] = effectImage.getWidth() / skill[4];
            effect[4] = effectImage.getHeight();
            effect[5] = skill[1];
            effect[10] = skill[2];
            switch (skill[1] & 0xff) {
                case 0:
                    // Style 0 keeps the clip window (slots 8 and 9) fixed and slides the image
                    // left one frame width per paint, so frames 0, 1, 2 and so on appear in place.
                    effect[6] = defender.pos[0] - effect[3] / 2;
                    effect[7] = defender.pos[1] - defender.frameBounds[1];
                    effect[8] = effect[6];
                    effect[9] = effect[7];
                    for (int i = 0; i < skill[4]; i++) {
                        repaint();
                        serviceRepaints();
                        effect[6] -= effect[3];
                        ui.pause(2);
                    }
                    break;
                case 1:
                    int step;
                    // Style 1 slides image and clip together 4 px per paint over eight paints: up
                    // and left from the target when the hero casts, down and right from 48 px
                    // above-left when an enemy casts.
                    if (attackerIsHero) {
                        effect[6] = defender.pos[0];
                        effect[7] = defender.pos[1];
                        step = -1;
                    } else {
                        effect[6] = defender.pos[0] - 48;
                        effect[7] = defender.pos[1] - 48;
                        step = 1;
                    }
                    effect[8] = effect[6];
                    effect[9] = effect[7];
                    for (int j = 0; j < 8; j++) {
                        repaint();
                        serviceRepaints();
                        effect[6] += step * 4;
                        effect[7] += step * 4;
                        effect[8] += step * 4;
                        effect[9] += step * 4;
                    }
                    break;
                case 2:
                    // Style 2 drops the effect 4 px per paint over eight paints, starting 24 px
                    // above the target.
                    effect[6] = defender.pos[0] - effect[3] / 2;
                    effect[7] = defender.pos[1] - 24;
                    effect[8] = effect[6];
                    effect[9] = effect[7];
                    for (int j = 0; j < 8; j++) {
                        repaint();
                        serviceRepaints();
                        effect[7] += 4;
                        effect[9] += 4;
                    }
                    break;
            }
            int damage = computeStat(18, attacker, defender, skillId);
            shakeUnit(defender);
            playEffect(defender, damage, 37119);
            defender.attrs[2] -= damage;
            if (defender.attrs[2] <= 0) {
                defender.attrs[2] = 1;
                defender.condition = 256;
            }
        } else {
            // All-target branch: the effect slot index equals the unit's group index, and effects
            // holds three slots.
            for (int i = 0; i < unitCounts[side]; i++) {
                if (units[side][i].condition != 256) {
                    /* Start the special effect */
                    int[] effect = effects[i];
                    effect[0] = 2;
                    effect[1] = 0;
                    effect[2] = skill[4];
                    effect[3] = effectImage.getWidth() / skill[4];
                    effect[4] = effectImage.getHeight();
                    effect[5] = skill[1];
                    effect[10] = skill[2];
                }
            }
            // Positions are set for every unit index in the group, and all slots move together on
            // each paint.
            switch (skill[1] & 0xff) {
                case 0:
                    for (int i = 0; i < unitCounts[side]; i++) {
                        int[] effect = effects[i];
                        SpriteAnimator target = units[side][i];
                        effect[6] = target.pos[0] - effect[3] / 2;
                        effect[7] = target.pos[1] - target.frameBounds[1];
                        effect[8] = effect[6];
                        effect[9] = effect[7];
                    }
                    for (int i = 0; i < skill[4]; i++) {
                        repaint();
                        serviceRepaints();
                        for (int j = 0; j < unitCounts[side]; j++) {
                            int[] effect = effects[j];
                            effect[6] -= effect[3];
                        }
                        ui.pause(2);
                    }
                    break;
                case 1:
                    int step = -1;
                    for (int j = 0; j < unitCounts[side]; j++) {
                        int[] effect = effects[j];
                        SpriteAnimator target = units[side][j];
                        if (attackerIsHero) {
                            effect[6] = target.pos[0];
                            effect[7] = target.pos[1];
                            step = -1;
                        } else {
                            effect[6] = target.pos[0] - 48;
                            effect[7] = target.pos[1] - 48;
                            step = 1;
                        }
                        effect[8] = effect[6];
                        effect[9] = effect[7];
                    }
                    for (int j = 0; j < 8; j++) {
                        repaint();
                        serviceRepaints();
                        for (int k = 0; k < unitCounts[side]; k++) {
                            int[] effect = effects[k];
                            effect[6] += step * 4;
                            effect[7] += step * 4;
                            effect[8] += step * 4;
                            effect[9] += step * 4;
                        }
                    }
                    break;
                case 2:
                    /* Drop down onto each target */
                    for (int i = 0; i < unitCounts[side]; i++) {
                        int[] effect = effects[i];
                        SpriteAnimator target = units[side][i];
                        effect[6] = target.pos[0] - effect[3] / 2;
                        effect[7] = target.pos[1] - 24;
                        effect[8] = effect[6];
                        effect[9] = effect[7];
                    }
                    for (int i = 0; i < 8; i++) {
                        repaint();
                        serviceRepaints();
                        for (int j = 0; j < unitCounts[side]; j++) {
                            int[] effect = effects[j];
                            effect[7] += 4;
                            effect[9] += 4;
                        }
                    }
                    break;
            }
            /* Deactivate the effect */
            for (int i = 0; i < 3; i++) {
                effects[i][0] = 0;
            }
            // Damage is applied after the whole animation, to each target still standing.
            for (int i = 0; i < unitCounts[side]; i++) {
                SpriteAnimator target = units[side][i];
                if (target.condition != 256) {
                    int damage = computeStat(18, attacker, target, skillId);
                    shakeUnit(target);
                    playEffect(target, damage, 37119);
                    target.attrs[2] -= damage;
                    if (target.attrs[2] <= 0) {
                        target.attrs[2] = 1;
                        target.condition = 256;
                    }
                }
            }
        }
        // Runs the caster's animation to its end without painting, so it rests on its first frame
        // again.
        while (attacker.advanceFrame() != 0) {
        }
        state = savedState;
        effectImage = null;
        return 0;
    }

    /**
     * Jitters the unit horizontally: x - 3, x + 3, x - 3, x + 3 over four synchronous paints, then
     * puts x back.
     */
    protected void shakeUnit(SpriteAnimator unit) {
        int dir = -1;
        int amplitude = 3;
        int origX = unit.pos[0];
        for (int i = 0; i < 4; i++) {
            unit.pos[0] = origX + amplitude * dir;
            dir = -dir;
            repaint();
            serviceRepaints();
        }
        unit.pos[0] = origX;
    }

    /**
     * Uses effect slot 0 as a floating number: it starts 6 px above the unit's frame top and rises
     * 1 px per paint for eight paints of 10 ms each, then switches off; color goes to setColor.
     */
    protected void playEffect(SpriteAnimator unit, int value, int color) {
        int[] effect = effects[0];
        effect[0] = 1;
        effect[1] = 0;
        effect[2] = unit.pos[0];
        effect[3] = unit.pos[1] - unit.frameBounds[1] - 6;
        effect[4] = value;
        effect[5] = color;
        for (int i = 0; i < 8; i++) {
            repaint();
            serviceRepaints();
            effect[3]--;
            ui.pause(10);
        }
        effect[0] = 0;
    }

    /**
     * Stat formula table selected by kind; a result of zero or below becomes 1 to 3 from tick % 3,
     * so every result is positive. Kind 1 is max HP (attrs[8] * 4), 2 max MP (attrs[7] * 3), 3
     * attack, 4 defence, 17 melee damage, 18 skill damage, 33 experience, 34 gold, 50 the level
     * threshold for level param, and 83 applies level-up gains to the unit.
     */
    protected int computeStat(int kind, SpriteAnimator attacker, SpriteAnimator defender, int param) {
        int value = 0;
        switch (kind) {
            case 1:
                value = attacker.attrs[8] * 4;
                break;
            case 2:
                value = attacker.attrs[7] * 3;
                break;
            case 3:
                value = attacker.attrs[6];
                // attrs 14 to 17 hold equipped item ids, -1 for an empty slot; each adds bonus [2]
                // of its item record to attack.
                for (int i = 14; i <= 17; i++) {
                    if (attacker.attrs[i] != -1) {
                        value += ui.readIntArray(2, attacker.attrs[i], 8, 2)[2];
                    }
                }
                break;
            case 4:
                value = attacker.attrs[9];
                for (int i = 14; i <= 17; i++) {
                    if (attacker.attrs[i] != -1) {
                        // Defence adds bonus [3] of each equipped item to attrs[9].
                        value += ui.readIntArray(2, attacker.attrs[i], 8, 2)[3];
                    }
                }
                break;
            case 17:
                // Melee: (2 * attack - defence) / 2, scaled to 90, 100 or 110 percent by tick % 3,
                // integer division throughout. Example attack 20, defence 10: 30 / 2 = 15, then 15
                // * 9 / 10 = 13 or 15 * 11 / 10 = 16.
                value = (computeStat(3, attacker, null, 0) * 2 - computeStat(4, defender, null, 0)) / 2 * (tick % 3 + 9) / 10;
                break;
            case 18:
                int[] skill = ui.readIntArray(0, param, 7, 1);
                // Skill: attack * power * 2 / 10 takes the place of 2 * attack. Example attack 20,
                // power 15, defence 10: 600 / 10 = 60, (60 - 10) / 2 = 25, then 25 * 9 / 10 = 22
                // at the low roll.
                value = (computeStat(3, attacker, null, 0) * skill[5] * 2 / 10 - computeStat(4, defender, null, 0)) / 2 * (tick % 3 + 9) / 10;
                break;
            case 33:
                value = attacker.attrs[8] / 5;
                break;
            case 34:
                value = attacker.attrs[8] / 2;
                break;
            case 50:
                // Level threshold 8 + 7 * param, e.g. 15 to leave level 1.
                value = 8 + param * 7;
                break;
            case 83:
                int level = attacker.attrs[13];
                for (int i = 6; i <= 10; i++) {
                    // tick % 2 adds an extra point to each stat on odd ticks.
                    attacker.attrs[i] += 1 + level / 3 + tick % 2;
                }
                value = level;
                break;
        }
        // Floor instead of zero: when defence outweighs attack the hit still deals 1 to 3.
        if (value <= 0) {
            value = tick % 3 + 1;
        }
        return value;
    }

    /**
     * Sets max HP and MP from kinds 1 and 2 and refills both; e.g. attrs[8] 15 and attrs[7] 10
     * give 60 HP and 30 MP.
     */
    protected void refreshStats(int side, int index) {
        SpriteAnimator unit = units[side][index];
        unit.attrs[3] = computeStat(1, unit, null, 0);
        unit.attrs[5] = computeStat(2, unit, null, 0);
        unit.attrs[2] = unit.attrs[3];
        unit.attrs[4] = unit.attrs[5];
    }

    /**
     * Fills the view with the map colour, then lays diamond floor tiles 48 px wide on rows 12 px
     * apart, odd rows shifted half a tile, aligned to the camera. Each tile's top and bottom
     * points are converted to cell space: tiles wholly inside viewBounds use image 0, all others
     * image 1, and a null image is skipped.
     */
    protected void drawBackground(Graphics graphics) {
        if (tileImages == null) {
            return;
        }
        int row = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int[] topLeft = new int[2];
        int[] bottomRight = new int[2];
        // Starts above the screen by the camera's remainder so tiles scroll smoothly: cameraY 30
        // gives -30 % 24 - 12 = -18.
        for (int y = -cameraY % 24 - 12; y < screenHeight + 24; y += 12) {
            // (row % 2) * 48 / 2 is 24 on odd rows, which staggers the diamonds.
            for (int x = -cameraX % 48 - (row % 2) * 48 / 2; x < screenWidth + 48; x += 48) {
                ui.isoFromScreen(x + 24 + cameraX, y + cameraY, topLeft);
                ui.isoFromScreen(x + 24 + cameraX, y + 24 + cameraY, bottomRight);
                if (topLeft[0] >= viewBounds[0] && topLeft[1] >= viewBounds[1] && bottomRight[0] <= viewBounds[2] && bottomRight[1] <= viewBounds[3]) {
                    if (tileImages[0] != null) {
                        graphics.drawImage(tileImages[0], x, y, 0);
                    }
                } else if (tileImages[1] != null) {
                    graphics.drawImage(tileImages[1], x, y, 0);
                }
            }
            row++;
        }
    }

    /**
     * Drops map data, NPCs and queued events before a map load. With fullReset it also clears
     * every cached image, the party, the enemies, the inventory, counters, script triggers and
     * gold, which is how endGame returns to a clean title.
     */
    protected void resetMap(boolean fullReset) {
        walkable = null;
        mapObjects = null;
        spriteCount = 0;
        npcCount = 0;
        itemCount = 0;
        itemsOnMap = null;
        if (fullReset) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
        }
        for (int i = 0; i < unitCounts[2]; i++) {
            units[2][i] = null;
        }
        unitCounts[2] = 0;
        for (int i = 0; i < 5; i++) {
            events[i][0] = 0;
        }
        eventCount = 0;
        if (fullReset) {
            for (int i = 0; i < unitCounts[0]; i++) {
                units[0][i] = null;
            }
            unitCounts[0] = 0;
            for (int i = 0; i < unitCounts[1]; i++) {
                units[1][i] = null;
            }
            unitCounts[1] = 0;
            for (int i = 0; i < unitImages.length; i++) {
                unitImages[i] = null;
            }
            inventoryCount = 0;
            for (int i = 0; i < 5; i++) {
                counters[i] = 0;
            }
            for (int i = 0; i < 10; i++) {
                scriptTriggers[i][1] = 0;
            }
            gold = 0;
        }
        System.gc();
    }

    /**
     * Reads a map chunk in this order: a skipped 16-bit field, width and height in cells, exit
     * triggers, view bounds, background colour, two floor tiles, scenery objects, passability
     * bits, NPCs and pickups. Widths are scaled by 24 and heights by 12 to pixels, and
     * ui.isoOffset and ui.mapHeight receive the pixel sizes. Images no longer referenced by any
     * object are released before new ones load, so only what this map needs stays cached.
     */
    protected void loadMap(int mapNum) {
        ui.showStatus("装载地图中1% ");
        mapId = (byte) mapNum;
        // A partial reset keeps the party, enemies and cached images; only map data, NPCs and
        // events go.
        resetMap(false);
        InputStream stream = ui.openChunk(262401, mapNum);
        System.gc();
        ui.readLittleEndian(stream, 2);
        mapWidth = ui.readLittleEndian(stream, 2) * 24;
        mapHeight = ui.readLittleEndian(stream, 2) * 12;
        ui.isoOffset = mapWidth;
        ui.mapHeight = mapHeight;
        triggerCount = ui.readLittleEndian(stream, 1);
        mapTriggers = new int[triggerCount][5];
        for (int i = 0; i < triggerCount; i++) {
            mapTriggers[i][0] = ui.readLittleEndian(stream, 2);
            mapTriggers[i][1] = ui.readLittleEndian(stream, 2);
            mapTriggers[i][2] = ui.readLittleEndian(stream, 1);
            mapTriggers[i][3] = ui.readLittleEndian(stream, 1);
            mapTriggers[i][4] = ui.readLittleEndian(stream, 1);
        }
        for (int i = 0; i < viewBounds.length; i++) {
            viewBounds[i] = ui.readLittleEndian(stream, 2);
        }
        // Widens the max corner by one cell; drawBackground tests tile points against it with <=.
        viewBounds[2]++;
        viewBounds[3]++;
        bgColor = ui.readLittleEndian(stream, 4);
        for (int i = 0; i < tileImages.length; i++) {
            int tileId = ui.readLittleEndian(stream, 1);
            // 255 means no image for that tile.
            if (tileId == 255) {
                tileImages[i] = null;
            } else {
                tileImages[i] = ui.loadImage(2, tileId);
            }
        }
        ui.showStatus("装载地图中10%");
        int objectCount = ui.readLittleEndian(stream, 1);
        mapObjects = new int[objectCount][][];
        objectBounds = new int[objectCount][4];
        byte[] usedImages = new byte[110];
        for (int i = 0; i < objectCount; i++) {
            int spanX = ui.readLittleEndian(stream, 2);
            int spanY = ui.readLittleEndian(stream, 2);
            // Anchor depth keys use the same (2y - x) / 2 and (2y + x) / 2 as the unit sort in
            // drawWorld, so the two compare directly; e.g. x 100, y 60 gives 10 and 110.
            objectBounds[i][0] = (spanY * 2 - spanX) / 2;
            objectBounds[i][1] = (spanY * 2 + spanX) / 2;
            int offXRaw = ui.readLittleEndian(stream, 1);
            int offYRaw = ui.readLittleEndian(stream, 1);
            // A negative reading is moved into 0..255, e.g. -20 becomes 236.
            int offX = offXRaw < 0 ? offXRaw + 256 : offXRaw;
            int offY = offYRaw < 0 ? offYRaw + 256 : offYRaw;
            objectBounds[i][2] = objectBounds[i][0] - offX;
            objectBounds[i][3] = objectBounds[i][1] - offY;
            int partCount = ui.readLittleEndian(stream, 1);
            mapObjects[i] = new int[partCount][4];
            for (int j = 0; j < partCount; j++) {
                int dxRaw = ui.readLittleEndian(stream, 1);
                int dyRaw = ui.readLittleEndian(stream, 1);
                // Part offsets are signed bytes: 200 becomes -56 and 100 stays 100.
                int signedDx = dxRaw > 127 ? dxRaw - 256 : dxRaw;
                int signedDy = dyRaw > 127 ? dyRaw - 256 : dyRaw;
                mapObjects[i][j][0] = spanX + signedDx;
                mapObjects[i][j][1] = spanY + signedDy;
                int rotationCode = ui.readLittleEndian(stream, 1);
                int imageId = ui.readLittleEndian(stream, 1);
                mapObjects[i][j][3] = imageId;
                usedImages[imageId] = 1;
                // Map the stored code to a DirectGraphics manipulation value
                switch (rotationCode) {
                    // Codes 1 and 2 give the horizontal and vertical flips and 3 to 5 rotations of
                    // 90, 180 and 270 degrees in DirectGraphics terms; any other code leaves 0, no
                    // transform.
                    case 0:
                        mapObjects[i][j][2] = 0;
                        break;
                    case 1:
                        mapObjects[i][j][2] = DirectGraphics.FLIP_HORIZONTAL;
                        break;
                    case 2:
                        mapObjects[i][j][2] = DirectGraphics.FLIP_VERTICAL;
                        break;
                    case 3:
                        mapObjects[i][j][2] = DirectGraphics.ROTATE_90;
                        break;
                    case 4:
                        mapObjects[i][j][2] = DirectGraphics.ROTATE_180;
                        break;
                    case 5:
                        mapObjects[i][j][2] = DirectGraphics.ROTATE_270;
                        break;
                }
            }
        }
        // Images this map does not reference are released first, so memory is free before the new
        // ones load.
        for (int i = 0; i < 110; i++) {
            if (usedImages[i] == 0) {
                spriteImages[i] = null;
            }
        }
        System.gc();
        //Load sprite images to be used
        for (int i = 0; i < 110; i++) {
            if (usedImages[i] == 1 && spriteImages[i] == null) {
                spriteImages[i] = ui.loadImage(131073, i);
            }
        }
        usedImages = null;
        System.gc();
        ui.showStatus("装载地图中60%");
        // Read passability data
        int rows = mapHeight / 12;
        // Cell count for the staggered grid: rows * (2 * columns + 1) + columns. Example 240 by
        // 120 px (10 columns, 10 rows): 10 * 21 + 10 = 220 cells, packed into 28 bytes because 220
        // is not a multiple of 8.
        int cellCount = rows * (mapWidth / 12 + 1) + mapWidth / 24;
        int byteCount;
        if (cellCount % 8 == 0) {
            byteCount = cellCount >> 3;
        } else {
            byteCount = (cellCount >> 3) + 1;
        }
        walkable = new byte[cellCount];
        byte[] bits = new byte[byteCount];
        try {
            new DataInputStream(stream).readFully(bits, 0, byteCount);
            for (int i = 0; i < cellCount; i++) {
                // Bits are read least significant first: cell 9 is bit 1 of byte 1.
                walkable[i] = (byte) (((bits[i >> 3] >> i % 8) & 1) == 1 ? 1 : 0);
            }
            bits = null;
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();
        ui.showStatus("装载地图中78%");
        unitCounts[2] = 0;
        // Runs after resetMap has nulled the old NPCs and before new ones are built.
        SpriteAnimator.freeUnusedImages();
        int npcTotal = ui.readLittleEndian(stream, 1);
        npcCount = npcTotal;
        int[][] corners = new int[4][2];
        unitCounts[2] = npcTotal;
        for (int i = 0; i < npcTotal; i++) {
            int kind = ui.readLittleEndian(stream, 1);
            corners[0][0] = ui.readLittleEndian(stream, 2);
            corners[0][1] = ui.readLittleEndian(stream, 2);
            corners[2][0] = ui.readLittleEndian(stream, 2);
            corners[2][1] = ui.readLittleEndian(stream, 2);
            // Two corners are read and the other two derived, so a patrol visits (x0, y0), (x0,
            // y2), (x2, y2), (x2, y0) in turn.
            corners[1][0] = corners[0][0];
            corners[1][1] = corners[2][1];
            corners[3][0] = corners[2][0];
            corners[3][1] = corners[0][1];
            int imageIndex = ui.readLittleEndian(stream, 1);
            int spriteId = ui.readLittleEndian(stream, 1);
            SpriteAnimator unit = new SpriteAnimator(ui, 2, spriteId, corners[0][0], corners[0][1], imageIndex, 0, "", unitImages);
            // The NPC kind: 0 battle trigger, 1 talker, 2 shop, as npcInteract handles them.
            unit.npcKind = kind;
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 2; k++) {
                    unit.patrol[j][k] = corners[j][k];
                }
            }
            switch (kind) {
                case 0:
                    // Battle NPC: three monster ids (255 ends the list early) and the camera
                    // position used during the battle.
                    unit.monsterIds = new int[3];
                    for (int j = 0; j < 3; j++) {
                        unit.monsterIds[j] = ui.readLittleEndian(stream, 1);
                    }
                    unit.battleCamera = new int[2];
                    unit.battleCamera[0] = ui.readLittleEndian(stream, 2);
                    unit.battleCamera[1] = ui.readLittleEndian(stream, 2);
                    break;
                case 1:
                    // Talker: its dialog text, shown page by page by npcInteract.
                    unit.dialog = ui.readString(stream);
                    break;
                case 2:
                    // Shop: a count followed by the item ids it sells.
                    int count = ui.readLittleEndian(stream, 1);
                    unit.shopItems = new byte[count];
                    for (int j = 0; j < count; j++) {
                        unit.shopItems[j] = (byte) ui.readLittleEndian(stream, 1);
                    }
            }
            units[2][i] = unit;
        }
        System.gc();
        ui.showStatus("装载地图中90%");
        itemCount = ui.readLittleEndian(stream, 1);
        itemsOnMap = new int[itemCount][3];
        for (int i = 0; i < itemCount; i++) {
            itemsOnMap[i][0] = ui.readLittleEndian(stream, 2);
            itemsOnMap[i][1] = ui.readLittleEndian(stream, 2);
            itemsOnMap[i][2] = ui.readLittleEndian(stream, 1);
        }
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stream = null;
        System.gc();
    }

    /**
     * Draws every scenery object, then optionally the units back to front, then the script's loose
     * sprites. Units are ordered by a depth key so nearer ones paint later, and drawUnit
     * repaints scenery that should cover each unit.
     */
    protected void drawWorld(Graphics graphics, boolean drawSorted) {
        if (mapObjects == null) {
            return;
        }
        for (int i = 0; i < mapObjects.length; i++) {
            drawObject(i, graphics);
        }
        if (drawSorted) {
            int total = unitCounts[0] + unitCounts[1] + unitCounts[2];
            int[] keyA = new int[total];
            int[] keyB = new int[total];
            int[] sideIdx = new int[total];
            int[] unitIdx = new int[total];
            int fill = 0;
            //生成z排序数据
            for (int side = 0; side < units.length; side++) {
                for (int idx = 0; idx < unitCounts[side]; idx++) {
                    // Shifts bind looser than minus, so keyA = (2y - x) >> 1 and keyB = (2y + x)
                    // >> 1; e.g. x 100, y 80 gives 30 and 130.
                    keyA[fill] = (units[side][idx].pos[1] << 1) - units[side][idx].pos[0] >> 1;
                    keyB[fill] = (units[side][idx].pos[1] << 1) + units[side][idx].pos[0] >> 1;
                    sideIdx[fill] = side;
                    unitIdx[fill] = idx;
                    fill++;
                }
            }
            //冒泡排序
            for (int i = 0; i < total; i++) {
                for (int j = total - 2; j >= i; j--) {
                    if (keyA[j + 1] < keyA[j]) {
                        int tmpA = keyA[j + 1];
                        keyA[j + 1] = keyA[j];
                        keyA[j] = tmpA;
                        int tmpB = keyB[j + 1];
                        keyB[j + 1] = keyB[j];
                        keyB[j] = tmpB;
                        int tmpSide = sideIdx[j + 1];
                        sideIdx[j + 1] = sideIdx[j];
                        sideIdx[j] = tmpSide;
                        int tmpIdx = unitIdx[j + 1];
                        unitIdx[j + 1] = unitIdx[j];
                        unitIdx[j] = tmpIdx;
                    }
                }
            }
            //逐个绘制（z序）
            for (int i = 0; i < total; i++) {
                drawUnit(graphics, units[sideIdx[i]][unitIdx[i]], keyA[i], keyB[i]);
            }
            keyA = null;
            keyB = null;
            sideIdx = null;
            unitIdx = null;
        }
        //绘制独立精灵
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Loose sprites are drawn last, over units and scenery, with no depth test.
        for (int i = 0; i < spriteCount; i++) {
            int[] sprite = sprites[i];
            if (isOnScreen(sprite)) {
                graphics.drawImage(spriteImages[sprite[3]], sprite[0] - cameraX, sprite[1] - cameraY, 0);
            }
        }
    }

    /**
     * Skips units with attrs[1] equal to 1. After drawing the unit it clips to the unit's frame
     * box and redraws each scenery object whose depth range holds the unit's keys, so scenery in
     * front covers the unit. With bounds 10, 110, -10, 80 a unit is covered when keyA is in
     * -10..10 and keyB in 80..110.
     */
    protected void drawUnit(Graphics graphics, SpriteAnimator unit, int keyA, int keyB) {
        if (unit.attrs[1] == 1) {
            return;
        }
        unit.drawAt(graphics, cameraX, cameraY);
        // The clip spans frameBounds[0] left, [1] up, [2] right and [3] down of the unit's
        // position.
        graphics.setClip(unit.pos[0] - cameraX - unit.frameBounds[0], unit.pos[1] - cameraY - unit.frameBounds[1], unit.frameBounds[0] + unit.frameBounds[2], unit.frameBounds[1] + unit.frameBounds[3]);
        for (int k = 0; k < mapObjects.length; k++) {
            if (keyA < objectBounds[k][0] + 1 && keyB < objectBounds[k][1] + 1 && keyA > objectBounds[k][2] - 1 && keyB > objectBounds[k][3] - 1) {
                drawObject(k, graphics);
            }
        }
    }

    /**
     * Draws the parts of one scenery object that overlap the view, each with its stored flip or
     * rotation, relative to the camera.
     */
    protected void drawObject(int index, Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int[][] parts = mapObjects[index];
        for (int i = 0; i < mapObjects[index].length; i++) {
            if (isOnScreen(parts[i])) {
                directGraphics.drawImage(spriteImages[parts[i][3]], parts[i][0] - cameraX, parts[i][1] - cameraY, 0, parts[i][2]);
            }
        }
        directGraphics = null;
    }

    //判断精灵是否在屏幕上
    protected boolean isOnScreen(int[] part) {
        // True when the image's box at that position overlaps the screen, edges included; a 40 px
        // wide image at screen x -40 still counts.
        if (part[0] - cameraX >= -spriteImages[part[3]].getWidth() && part[0] - cameraX <= screenWidth && part[1] - cameraY >= -spriteImages[part[3]].getHeight() && part[1] - cameraY <= screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether units[side][index] may stand on cell. The cell maps to a walkable index
     * through row = x + y + 1 - mapWidth, col = y - row / 2 and index = row * (mapWidth / 24) +
     * row / 2 + col; it must be inside the array, walkable and free of other solid units, except
     * that a unit with attrs[1] set passes any in-range cell. Cells that map outside the array are
     * always refused.
     */
    protected boolean canStandOn(int[] cell, int side, int index) {
        int row = cell[0] + cell[1] + 1 - mapWidth;
        int col = cell[1] - (row >> 1);
        int walkIndex = row * (mapWidth / 24) + (row >> 1) + col;
        if (row >= 0 && col >= 0 && walkIndex < walkable.length) {
            int walkFlag = walkable[walkIndex] == 1 ? 1 : 0;
            int[] occupant = findUnitAt(cell, side, index);
            if (walkFlag != 0 && occupant == null) {
                return true;
            }
            if (units[side][index].attrs[1] != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns {group, index} of the first solid unit (attrs[1] == 0) standing on the cell,
     * skipping the asking unit, or null.
     */
    protected int[] findUnitAt(int[] cell, int skipSide, int skipIndex) {
        for (int side = 0; side < units.length; side++) {
            for (int idx = 0; idx < unitCounts[side]; idx++) {
                if ((side != skipSide || idx != skipIndex) && units[side][idx].attrs[1] == 0 && units[side][idx].cell[0] == cell[0] && units[side][idx].cell[1] == cell[1]) {
                    return new int[]{side, idx};
                }
            }
        }
        return null;
    }

    /**
     * Centres the followed unit and clamps to the map: a 480 px wide map on a 176 px screen with
     * the unit at x 400 gives 312, clamped to 304. A map no larger than the screen, or a negative
     * value, pins that axis to 0.
     */
    protected void centerCamera() {
        if (cameraTarget[1] >= unitCounts[cameraTarget[0]]) {
            cameraX = 0;
            cameraY = 0;
            return;
        }
        SpriteAnimator unit = units[cameraTarget[0]][cameraTarget[1]];
        cameraX = unit.pos[0] - screenWidth / 2;
        cameraY = unit.pos[1] - screenHeight / 2;
        if (cameraX >= 0 && mapWidth > screenWidth) {
            if (cameraX > mapWidth - screenWidth) {
                cameraX = mapWidth - screenWidth;
            }
        } else {
            cameraX = 0;
        }
        if (cameraY >= 0 && mapHeight > screenHeight) {
            if (cameraY > mapHeight - screenHeight) {
                cameraY = mapHeight - screenHeight;
            }
        } else {
            cameraY = 0;
        }
    }

    /**
     * Steps each queued event once per tick. Play events finish when the animation wraps to frame
     * 0, unless flagged 512 (looping), and then return the unit to its standing frame set; walk
     * events move one cell toward the target, x before y, and finish on arrival. Finished events
     * are removed by shifting the rest down. When no blocking (256) event remains and the script
     * waits in phase 4, the script resumes.
     */
    protected void updateEvents() {
        int anyPending = 0;
        for (int i = 0; i < eventCount; i++) {
            int[] ev = events[i];
            SpriteAnimator unit = units[ev[1]][ev[2]];
            // Slots of a group can be null, e.g. after a script removed the unit the event refers
            // to.
            if (unit == null) {
                continue;
            }
            int done = 0;
            switch (ev[0] & 0xff) {
                case 1:
                    if (unit.frameIndex == 0 && (ev[0] & 0xff00) != 512) {
                        unit.selectFrameSet(unit.attrs[0] & 1);
                        done = 1;
                        break;
                    }
                    unit.advanceFrame();
                    break;
                case 3:
                    int dir;
                    if (unit.cell[0] < ev[3]) {
                        dir = 1;
                    } else if (unit.cell[0] > ev[3]) {
                        dir = 2;
                    } else if (unit.cell[1] < ev[4]) {
                        dir = 3;
                    } else if (unit.cell[1] > ev[4]) {
                        dir = 0;
                    } else {
                        done = 1;
                        break;
                    }
                    unit.move(dir);
                    break;
            }
            if (done != 0) {
                for (int k = i; k < eventCount - 1; k++) {
                    System.arraycopy(events[k + 1], 0, events[k], 0, 8);
                }
                eventCount--;
                // Steps back so the slot that just received the next event is examined too.
                i--;
            } else if ((ev[0] & 0xff00) == 256) {
                // Only events still running after this step count, so one that finishes this tick
                // does not hold the script.
                anyPending = 1;
            }
        }
        if (anyPending == 0 && phase == 4) {
            phase = 1;
        }
    }

    /**
     * Handles NPCs next to the hero (Manhattan distance at most 1): a battle NPC starts a fight at
     * once, while talkers and shops react to the '*' key. Afterwards every NPC with a patrol
     * rectangle takes one step along it, undoing steps onto blocked cells.
     */
    protected void npcInteract() {
        int dir = 0;
        int[] oldPos = new int[2];
        int[] oldInit = new int[2];
        String text = null;
        if (heroIndex < unitCounts[0]) {
            SpriteAnimator hero = units[0][heroIndex];
            for (int i = 0; i < unitCounts[2]; i++) {
                SpriteAnimator npc = units[2][i];
                if (Math.abs(hero.cell[0] - npc.cell[0]) + Math.abs(hero.cell[1] - npc.cell[1]) <= 1) {
                    switch (npc.npcKind) {
                        case 0:
                            if (npc.monsterIds[0] >= 0) {
                                // Spins until no other path has worldReady cleared, then keeps it
                                // cleared while the battle is built so paint does not draw a
                                // half-built scene.
                                while (!worldReady) {
                                }
                                worldReady = false;
                                unitCounts[1] = 0;
                                for (int k = 0; k < 3; k++) {
                                    int monsterId = npc.monsterIds[k];
                                    // 255 or -1 ends the monster list early; at most three
                                    // monsters are created.
                                    if (monsterId == -1 || monsterId == 255) {
                                        break;
                                    }
                                    SpriteAnimator enemy = SpriteAnimator.createMonster(monsterId, ui, unitImages);
                                    units[1][k] = enemy;
                                    unitCounts[1]++;
                                    refreshStats(1, k);
                                }
                                // Marks the fight as escapable and records which NPC to remove
                                // when it ends.
                                npcBattle = true;
                                battleNpcIndex = i;
                                enterBattle();
                                // The battle camera comes from the NPC's stored position.
                                cameraX = npc.battleCamera[0];
                                cameraY = npc.battleCamera[1];
                                worldReady = true;
                                return;
                            }
                            break;
                        case 1:
                            // '*' is the act key for talkers, shops and pickups.
                            if (ui.lastKey == '*') {
                                int offset = 0;
                                text = npc.dialog;
                                // The returned offset is where the next page starts; paging
                                // continues until it reaches the end of the remaining text.
                                do {
                                    text = text.substring(offset);
                                    offset = ui.showDialog(text, 2, screenHeight - 40, screenWidth - 4, 40, npc);
                                } while (offset < text.length());
                            }
                            break;
                        case 2:
                            if (ui.lastKey == '*') {
                                String[] options = new String[]{"买", "卖"};
                                int choice = ui.showMenu(options, screenWidth / 3, screenHeight / 3, 32, 48);
                                if (choice == -1) {
                                    break;
                                }
                                if (choice == 0) {
                                    int count = npc.shopItems.length;
                                    byte[][] stock = new byte[count][2];
                                    for (int k = 0; k < count; k++) {
                                        stock[k][0] = npc.shopItems[k];
                                        // Amount -1 hides the count column in the shop list.
                                        stock[k][1] = -1;
                                    }
                                    while (true) {
                                        ui.showStatus("请稍候...");
                                        int pick = showMenu(4, stock, count);
                                        if (pick == -1) {
                                            // Leaving the buy list ends interaction for this tick.
                                            return;
                                        }
                                        int[] price = ui.readIntArray(2, stock[pick][0], 8, 2);
                                        // Price is field [1] of the item record; gold must cover
                                        // it.
                                        if (gold < price[1]) {
                                            ui.showMessage("对不起，钱不够！");
                                        } else {
                                            gold -= price[1];
                                            addItem(stock[pick][0], 1);
                                            ui.showMessage("获得物品 " + ui.readStringAt(3, stock[pick][0]));
                                        }
                                    }
                                } else {
                                    while (true) {
                                        if (inventoryCount <= 0) {
                                            ui.showMessage("现在没有任何物品可以卖");
                                            return;
                                        }
                                        ui.showStatus("请稍候...");
                                        int slot = showMenu(4, inventory, inventoryCount);
                                        if (slot == -1) {
                                            break;
                                        }
                                        int[] sellInfo = ui.readIntArray(2, inventory[slot][0], 8, 2);
                                        // Selling pays half the price rounded down, e.g. 25 gives
                                        // 12, then removes one of that item.
                                        gold += sellInfo[1] / 2;
                                        removeItem(inventory[slot][0], 1);
                                    }
                                    return;
                                }
                            }
                            break;
                    }
                }
                // NPCs whose patrol rectangle is more than a point walk one cell per tick toward
                // corner patrolCorner and move on to the next of the four corners on arrival.
                if (npc.patrol[0][0] != npc.patrol[2][0] || npc.patrol[0][1] != npc.patrol[2][1]) {
                    int[] target = npc.patrol[npc.patrolCorner];
                    if (npc.cell[0] < target[0]) {
                        dir = 1;
                    } else if (npc.cell[0] > target[0]) {
                        dir = 2;
                    } else if (npc.cell[1] < target[1]) {
                        dir = 3;
                    } else if (npc.cell[1] > target[1]) {
                        dir = 0;
                    } else {
                        npc.patrolCorner++;
                        if (npc.patrolCorner >= 4) {
                            npc.patrolCorner = 0;
                        }
                        continue;
                    }
                    System.arraycopy(npc.pos, 0, oldPos, 0, 2);
                    System.arraycopy(npc.cell, 0, oldInit, 0, 2);
                    npc.move(dir);
                    // A blocked step is undone and tried again on the next tick.
                    if (!canStandOn(npc.cell, 2, i)) {
                        System.arraycopy(oldPos, 0, npc.pos, 0, 2);
                        System.arraycopy(oldInit, 0, npc.cell, 0, 2);
                    }
                }
            }
        }
    }

    /**
     * With '*' pressed, takes pickups within one cell (Manhattan distance) of the hero, adds each
     * to the inventory and shifts the rest of the list down.
     */
    protected void pickupItems() {
        if (ui.lastKey != '*') {
            return;
        }
        SpriteAnimator hero = null;
        if (heroIndex < unitCounts[0]) {
            hero = units[0][heroIndex];
            for (int i = 0; i < itemCount; i++) {
                int[] item = itemsOnMap[i];
                if (Math.abs(hero.cell[0] - item[0]) + Math.abs(hero.cell[1] - item[1]) <= 1 && item[2] >= 0) {
                    ui.showMessage("找到物品:" + ui.readStringAt(3, item[2]));
                    addItem(item[2], 1);
                    for (int j = i; j < itemCount - 1; j++) {
                        System.arraycopy(itemsOnMap[j + 1], 0, itemsOnMap[j], 0, 3);
                    }
                    itemsOnMap[itemCount - 1] = null;
                    itemCount--;
                }
            }
        }
    }
    //Auto transfer

    protected void checkExits() {
        // Checks whether the hero stands on an exit cell. With exitsOpen the target map loads and
        // the hero is placed one step off the arrival trigger in the given facing, so the arrival
        // cell does not fire again at once. Without it the hero is stepped back one cell against
        // its facing and exitText is shown.
        if (heroIndex >= unitCounts[0]) {
            return;
        }
        SpriteAnimator hero = units[0][heroIndex];
        for (int i = 0; i < triggerCount; i++) {
            int[] trigger = mapTriggers[i];
            if (trigger[0] == hero.cell[0] && trigger[1] == hero.cell[1]) {
                if (!exitsOpen) {
                    int dir = 0;
                    // Facing 0 steps back with y + 1, 1 with x - 1, 2 with x + 1, 3 with y - 1,
                    // and the hero turns to face the opposite way.
                    switch (hero.attrs[0]) {
                        case 0:
                            dir = 3;
                            hero.cell[1]++;
                            break;
                        case 1:
                            dir = 2;
                            hero.cell[0]--;
                            break;
                        case 2:
                            dir = 1;
                            hero.cell[0]++;
                            break;
                        case 3:
                            dir = 0;
                            hero.cell[1]--;
                            break;
                    }
                    hero.setDirection(dir, true);
                    hero.pos = ui.isoToScreen(hero.cell);
                    int textOffset = 0;
                    String text = exitText;
                    do {
                        text = text.substring(textOffset);
                        textOffset = ui.showDialog(text, 2, screenHeight - 40, screenWidth - 4, 40, null);
                    } while (textOffset < text.length());
                    return;
                }
                int targetMap = trigger[2];
                int destIdx = trigger[3];
                int newDir = trigger[4];
                // worldReady is cleared so paint skips the world while loadMap replaces it.
                worldReady = false;
                loadMap(targetMap);
                // loadMap has replaced mapTriggers, so destIdx indexes the new map's table.
                hero.cell[0] = mapTriggers[destIdx][0];
                hero.cell[1] = mapTriggers[destIdx][1];
                switch (newDir) {
                    case 0:
                        hero.cell[1]--;
                        break;
                    case 1:
                        hero.cell[0]++;
                        break;
                    case 2:
                        hero.cell[0]--;
                        break;
                    case 3:
                        hero.cell[1]++;
                        break;
                }
                hero.pos = ui.isoToScreen(hero.cell);
                hero.setDirection(newDir, true);
                worldReady = true;
                return;
            }
        }
    }

    /**
     * Paints active effect slots. Type 1 draws the number in slot 4 in colour slot 5. Type 2 draws
     * the effect image through a clip one frame wide at (slot 8, slot 9), offset by slots 6 and 7,
     * repeated as a grid: slot 10 packs columns in the low nibble and rows in the high nibble, and
     * each column pair draws mirrored copies 8 px apart. Example slot 10 = 0x24: two rows, four
     * columns, so two mirrored pairs per row, the second row 8 px higher and shifted 2 px.
     */
    protected void drawEffects(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            int[] effect = effects[i];
            if (effect[0] != 0) {
                switch (effect[0]) {
                    case 1:
                        int x = effect[2];
                        int y = effect[3];
                        int value = effect[4];
                        graphics.setColor(effect[5]);
                        graphics.drawString("" + value, x, y, 0);
                        break;
                    case 2:
                        int style = effect[5];
                        int cols = effect[10] & 0xf;
                        int rows = effect[10] >> 4;
                        int baseX = effect[6];
                        int baseY = effect[7];
                        int clipX = effect[8];
                        int clipY = effect[9];
                        int clipW = effect[3];
                        int clipH = effect[4];
                        switch (style & 0xff) {
                            case 0:
                            case 2:
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols / 2; col++) {
                                        graphics.setClip(clipX - (row % 2) * 2 + col * 8, clipY - row * 8, clipW, clipH);
                                        graphics.drawImage(effectImage, baseX - (row % 2) * 2 + col * 8, baseY - row * 8, 0);
                                        graphics.setClip(clipX + (row % 2) * 2 - col * 8, clipY - row * 8, clipW, clipH);
                                        graphics.drawImage(effectImage, baseX + (row % 2) * 2 - col * 8, baseY - row * 8, 0);
                                    }
                                }
                                break;
                            case 1:
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols / 2; col++) {
                                        // Style 1 lays the copies along diagonals, 5 px per column
                                        // and 8 px per row.
                                        graphics.setClip(clipX + col * 5 + row * 8, clipY - col * 5 + row * 8, clipW, clipH);
                                        graphics.drawImage(effectImage, baseX + col * 5 + row * 8, baseY - col * 5 + row * 8, 0);
                                        graphics.setClip(clipX - col * 5 + row * 8, clipY + col * 5 + row * 8, clipW, clipH);
                                        graphics.drawImage(effectImage, baseX - col * 5 + row * 8, baseY + col * 5 + row * 8, 0);
                                    }
                                }
                                break;
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        break;
                }
                // Slot 1 counts how many paints the effect has been drawn.
                effect[1]++;
            }
        }
    }

    /**
     * Switches to battle mode: keeps each unit's facing in savedFacing for returnToMap, faces
     * enemies 3 and the party 0, selects frame set 2, and lines up slots 0 to 2 of each side
     * diagonally. The party uses x = w * 5 / 7 and enemies w * 5 / 14: on 176 x 208 party slot 0
     * lands at (125, 148) and enemy slot 0 at (62, 74), with slots 1 and 2 one eighth of the width
     * and one twelfth of the height away.
     */
    protected void enterBattle() {
        state = 8192;
        for (int i = 0; i < unitCounts[1]; i++) {
            units[1][i].savedFacing = units[1][i].attrs[0];
            units[1][i].setDirection(3, false);
            units[1][i].selectFrameSet(2);
        }
        for (int i = 0; i < unitCounts[0]; i++) {
            units[0][i].savedFacing = units[0][i].attrs[0];
            units[0][i].setDirection(0, false);
            units[0][i].selectFrameSet(2);
        }
        int rowSpacing = screenHeight / 12;
        int colSpacing = screenWidth / 8;
        int offX = 0;
        int offY = 0;
        int divisor = 7;
        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i < unitCounts[side]; i++) {
                switch (i) {
                    case 0:
                        offX = 0;
                        offY = 0;
                        break;
                    case 1:
                        offX = -1;
                        offY = 1;
                        break;
                    case 2:
                        offX = 1;
                        offY = -1;
                        break;
                }
                units[side][i].pos[0] = screenWidth * 5 / divisor + offX * colSpacing;
                units[side][i].pos[1] = screenHeight * 5 / divisor + offY * rowSpacing;
            }
            // Doubling the divisor halves the base position for the second side.
            divisor += divisor;
        }
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Closes any running script, shows a status line, fully resets the game and goes to title
     * mode, so update runs mainMenu next.
     */
    protected void endGame() {
        if (scriptStream != null) {
            try {
                scriptStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        scriptStream = null;
        phase = 3;
        ui.showStatus("结束当前游戏...");
        resetMap(true);
        state = 12288;
        worldReady = true;
    }

    /**
     * Leaves battle: every party and enemy unit gets its map position back, its knock-out flag
     * cleared and its facing restored, then all enemies are dropped. After an NPC battle that NPC
     * is removed from units[2] by shifting later ones down. Knocked-out party members come back
     * with the 1 HP the battle left them.
     */
    protected void returnToMap() {
        state = 4096;
        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i < unitCounts[side]; i++) {
                SpriteAnimator unit = units[side][i];
                unit.pos = ui.isoToScreen(unit.cell);
                unit.condition = 0;
                unit.attrs[0] = unit.savedFacing;
                unit.selectFrameSet(unit.attrs[0] & 1);
            }
        }
        for (int i = 0; i < unitCounts[1]; i++) {
            units[1][i] = null;
        }
        unitCounts[1] = 0;
        SpriteAnimator.freeUnusedImages();
        if (npcBattle) {
            for (int idx = battleNpcIndex; idx < unitCounts[2] - 1; idx++) {
                units[2][idx] = units[2][idx + 1];
            }
            units[2][unitCounts[2] - 1] = null;
            unitCounts[2]--;
            npcCount--;
            SpriteAnimator.freeUnusedImages();
        }
        npcBattle = false;
        // The camera follows cameraTarget again, and the next walker is party member 0.
        centerCamera();
        heroIndex = 0;
        ui.lastKey = 0;
        System.gc();
    }

    /**
     * Moves to the next actor and resets the command menu. On the party turn it steps heroIndex;
     * past the last member it switches to the enemy turn (0xf00 bits 256) at enemy 0. On the enemy
     * turn it steps targetIndex; past the last enemy it returns to the party turn at member 0.
     * Knocked-out actors are skipped by calling itself again.
     */
    protected void nextActor() {
        state &= 0xff00;
        menuIndex = 0;
        int kind = 0;
        int index = 0;
        switch (state & 0xf00) {
            case 0:
                heroIndex++;
                kind = 0;
                index = heroIndex;
                if (heroIndex >= unitCounts[0]) {
                    targetIndex = 0;
                    // Keeps the screen and sub-step bits and sets the enemy-turn bit.
                    state &= 0xf0ff;
                    state |= 256;
                    kind = 1;
                    index = targetIndex;
                }
                break;
            case 256:
                targetIndex++;
                kind = 1;
                index = targetIndex;
                if (targetIndex >= unitCounts[1]) {
                    heroIndex = 0;
                    // Keeps only the screen bits: party turn, sub-step 0.
                    state &= 0xf000;
                    kind = 0;
                    index = heroIndex;
                }
                break;
        }
        if (units[kind][index].condition == 256) {
            nextActor();
        }
    }

    /**
     * Battle scene: draws slot 2, then 0, then 1 of each side so the diagonal line overlaps back
     * to front, skipping knocked-out units. On the party turn it adds the command HUD, or, while
     * choosing a target, a pointer above the target that shows on even ticks only.
     */
    protected void drawUnits(Graphics graphics) {
        for (int side = 0; side <= 1; side++) {
            if (unitCounts[side] >= 3 && units[side][2].condition != 256) {
                units[side][2].drawAt(graphics, 0, 0);
            }
            if (unitCounts[side] >= 1 && units[side][0].condition != 256) {
                units[side][0].drawAt(graphics, 0, 0);
            }
            if (unitCounts[side] >= 2 && units[side][1].condition != 256) {
                units[side][1].drawAt(graphics, 0, 0);
            }
        }
        if ((state & 0xf00) == 0) {
            switch (state & 0xff) {
                case 0:
                    drawStatus(graphics);
                    break;
                case 1:
                    SpriteAnimator target = units[1][targetIndex];
                    if (tick % 2 == 0) {
                        graphics.drawImage(pointerImage, target.pos[0], target.pos[1] - target.frameBounds[1] - pointerImage.getHeight() - 3, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Command HUD for the acting member: a pointer above it, the command image with the selected
     * arrow outline, and a box with a small portrait and current/max HP and MP.
     */
    protected void drawStatus(Graphics graphics) {
        SpriteAnimator hero = units[0][heroIndex];
        graphics.drawImage(pointerImage, hero.pos[0], hero.pos[1] - hero.frameBounds[1] - pointerImage.getHeight() - 3, 0);
        int x = screenWidth / 20;
        int y = screenHeight - 40 - 4;
        if (hudImage != null) {
            graphics.drawImage(hudImage, x, y, 0);
        }
        int[] arrow = menuArrows[menuIndex];
        graphics.setColor(16776960);
        // Joins consecutive points; each outline repeats its first point at the end, so the shape
        // closes.
        for (int i = 0; i < arrow.length - 2; i += 2) {
            graphics.drawLine(x + arrow[i], y + arrow[i + 1], x + arrow[i + 2], y + arrow[i + 3]);
        }
        graphics.setColor(10589873);
        int boxX = screenWidth / 2 - 8;
        int boxY = screenHeight * 5 / 6 - 3;
        int boxW = screenWidth / 2 + 6;
        int boxH = 28;
        graphics.drawRect(boxX, boxY, boxW, boxH);
        graphics.setColor(4343139);
        graphics.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        hero.drawPreview(graphics, boxX + 7, boxY + boxH - 4);
        graphics.setColor(16777215);
        graphics.drawString("" + hero.attrs[2] + "/" + hero.attrs[3], boxX + 16, boxY + 2, 0);
        graphics.setColor(65535);
        graphics.drawString("" + hero.attrs[4] + "/" + hero.attrs[5], boxX + 16, boxY + 2 + ui.fontHeight, 0);
    }

    /**
     * Key handling for the canvas menus; showMenu spins until this clears menuMode. FIRE is
     * treated as the left soft key (-6). Modes 1 and 2 store the raw key and close on soft or
     * arrow keys; modes 3 and 4 move a cursor clamped to the list with up/down or 2/8 and close on
     * the soft keys, -7 giving -1; mode 5 closes on a soft key.
     */
    protected void onKey(int key) {
        if (getGameAction(key) == Canvas.FIRE) {
            key = -6;
        }
        switch (menuMode) {
            case 1:
            case 2:
                if (key == -6 || key == -7 || key == -3 || key == -4 || key == -1 || key == -2) {
                    menuMode = 0;
                }
                menuCursor = key;
                break;
            case 3:
            case 4:
                switch (key) {
                    case -7:
                        menuMode = 0;
                        menuCursor = -1;
                        // Reloads the HUD image that showMenu released while the list was open.
                        hudImage = ui.loadImage(4, 1);
                        break;
                    case -6:
                        menuMode = 0;
                        hudImage = ui.loadImage(4, 1);
                        break;
                    case -2:
                    case '8':
                        menuCursor++;
                        if (menuCursor >= menuSize) {
                            menuCursor = menuSize - 1;
                        }
                        break;
                    case -1:
                    case '2':
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 0;
                        }
                        break;
                }
                break;
            case 5:
                if (key == -6 || key == -7) {
                    menuMode = 0;
                }
                break;
        }
    }

    /**
     * Draws the canvas menu for menuMode over the scene: 1 and 5 the member's stats, 2 the
     * equipment, 3 the skill list, 4 the item list, and 6, 7 and 9 the startup screens.
     */
    protected void drawMenu(Graphics graphics) {
        // Read before the switch; only modes 1, 2 and 5 use it.
        SpriteAnimator hero = units[0][heroIndex];
        graphics.setClip(0, 0, this.screenWidth, screenHeight);
        switch (menuMode) {
            case 1:
            case 5: {
                ui.drawFrame(graphics, 0, 0, this.screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(hero.title, 6, 6, 0);
                String status = "";
                // condition 0 shows the normal label, 256 the knocked-out label, any other value
                // nothing.
                switch (hero.condition) {
                    case 0:
                        status = "正常";
                        break;
                    case 256:
                        status = "死亡";
                        break;
                }
                graphics.drawString(status, this.screenWidth - 32, 6, 0);
                hero.drawPreview(graphics, 12 + hero.frameBounds[0], ui.fontHeight + 10 + hero.frameBounds[1]);
                int col = this.screenWidth / 3 - 10;
                int row = ui.fontHeight + 6;
                // Shows experience against the threshold for the current level from computeStat
                // kind 50.
                graphics.drawString("经验 " + hero.attrs[12] + "/" + computeStat(50, null, null, units[0][heroIndex].attrs[13]), col, row, 0);
                int row2 = row + (ui.fontHeight + 4);
                graphics.drawString("体力 " + hero.attrs[2] + "/" + hero.attrs[3], col, row2, 0);
                int row3 = row2 + (ui.fontHeight + 3);
                graphics.drawString("真气 " + hero.attrs[4] + "/" + hero.attrs[5], col, row3, 0);
                int row4 = row3 + (ui.fontHeight + 3);
                graphics.drawString("武术 " + hero.attrs[6], 6, row4, 0);
                int col2 = this.screenWidth / 2;
                graphics.drawString("体质 " + hero.attrs[8], col2, row4, 0);
                int col3 = 6;
                int row5 = row4 + (ui.fontHeight + 3);
                graphics.drawString("灵力 " + hero.attrs[7], col3, row5, 0);
                int col4 = this.screenWidth / 2;
                graphics.drawString("吉运 " + hero.attrs[10], col4, row5, 0);
                int col5 = 6;
                int row6 = row5 + (ui.fontHeight + 3);
                graphics.drawString("身法 " + hero.attrs[9], col5, row6, 0);
                int col6 = this.screenWidth / 2;
                graphics.drawString("等级 " + hero.attrs[13], col6, row6, 0);
                // Mode 5 is the battle view of the same page, without the navigation hints.
                if (menuMode == 1) {
                    int x = 6;
                    int y = screenHeight - ui.fontHeight - 6;
                    graphics.drawString("左右:装备", x, y, 0);
                    graphics.drawString("上下:角色", this.screenWidth - ui.font.stringWidth("上下:角色") - 6, y, 0);
                }
                break;
            }
            case 2: {
                ui.drawFrame(graphics, 0, 0, this.screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(hero.title, 6, 6, 0);
                hero.drawPreview(graphics, 12 + hero.frameBounds[0], ui.fontHeight + 10 + hero.frameBounds[1]);
                int col = this.screenWidth / 3 - 6;
                int row = 20;
                int headId = hero.attrs[14];
                String slotHead = headId >= 0 ? ui.readStringAt(3, headId) : "空";
                graphics.drawString("头戴 " + slotHead, col, row, 0);
                int row2 = row + (ui.fontHeight + 5);
                int bodyId = hero.attrs[15];
                String slotBody = bodyId >= 0 ? ui.readStringAt(3, bodyId) : "空";
                graphics.drawString("身穿 " + slotBody, col, row2, 0);
                int row3 = row2 + (ui.fontHeight + 5);
                int handId = hero.attrs[16];
                String slotHand = handId >= 0 ? ui.readStringAt(3, handId) : "空";
                graphics.drawString("手持 " + slotHand, col, row3, 0);
                int row4 = row3 + (ui.fontHeight + 5);
                int wearId = hero.attrs[17];
                String slotWear = wearId >= 0 ? ui.readStringAt(3, wearId) : "空";
                graphics.drawString("佩戴 " + slotWear, col, row4, 0);
                int col0 = 6;
                int row5 = screenHeight - ui.fontHeight - 6;
                graphics.drawString("左右:状态", col0, row5, 0);
                graphics.drawString("上下:角色", this.screenWidth - ui.font.stringWidth("上下:角色") - 6, row5, 0);
                break;
            }
            case 3: {
                int left = 0;
                int top = 0;
                int width = this.screenWidth;
                int listH = screenHeight / 2;
                int scrollTop;
                // Shows listH / 14 rows of 14 px. Example height 208: 7 rows; cursor 8 scrolls so
                // rows 2 to 8 are shown, row 8 highlighted.
                if (menuCursor >= listH / 14 - 1) {
                    scrollTop = menuCursor - (listH / 14 - 1);
                } else {
                    scrollTop = 0;
                }
                int lastRow;
                if (scrollTop + listH / 14 >= menuSize) {
                    lastRow = menuSize;
                } else {
                    lastRow = scrollTop + listH / 14;
                }
                ui.drawFrame(graphics, left, top, width, listH);
                for (int row = scrollTop; row < lastRow; row++) {
                    if (row == menuCursor) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    graphics.drawString(menuLabels[row], left + 16, top + 4 + (row - scrollTop) * 14, 0);
                }
                int pickY = screenHeight * 2 / 3;
                int pickH = screenHeight / 3;
                ui.drawFrame(graphics, left, pickY, width, pickH);
                int infoY = screenHeight * 2 / 3;
                int infoH = screenHeight / 3;
                ui.drawFrame(graphics, left, infoY, width, infoH);
                graphics.setColor(255, 255, 255);
                // Power and cost of the highlighted skill; menuData[0] tells single or all
                // targets.
                graphics.drawString("攻: " + menuData[menuCursor][1] + "  消耗: " + menuData[menuCursor][2], left + 16, infoY + 6, 0);
                if (menuData[menuCursor][0] == 0) {
                    graphics.drawString("单体攻击", left + 16, infoY + 20, 0);
                } else {
                    graphics.drawString("全体攻击", left + 16, infoY + 20, 0);
                }
                break;
            }
            case 4: {
                int left = 0;
                int top = 0;
                int width = this.screenWidth;
                int listH = screenHeight / 2;
                int scrollTop;
                if (menuCursor >= listH / 14 - 1) {
                    scrollTop = menuCursor - (listH / 14 - 1);
                } else {
                    scrollTop = 0;
                }
                int lastRow;
                if (scrollTop + listH / 14 >= menuSize) {
                    lastRow = menuSize;
                } else {
                    lastRow = scrollTop + listH / 14;
                }
                ui.drawFrame(graphics, left, top, width, listH);
                for (int row = scrollTop; row < lastRow; row++) {
                    if (row == menuCursor) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    graphics.drawString(menuLabels[row], left + 8, top + 4 + (row - scrollTop) * 14, 0);
                    // The count column is hidden for entries with amount -1, as in the shop list.
                    if (menuData[row][0] >= 0) {
                        graphics.drawString("" + menuData[row][0], this.screenWidth / 2 + left + 16, top + 4 + (row - scrollTop) * 14, 0);
                    }
                }
                int pickY = screenHeight * 2 / 3;
                int pickH = screenHeight / 3;
                ui.drawFrame(graphics, left, pickY, width, pickH);
                graphics.setColor(255, 255, 255);
                String desc = "";
                // The description follows the item type: 1 shows HP and magic restored, 14 to 17
                // the two equipment bonuses, other types nothing.
                switch (menuData[menuCursor][1]) {
                    case 1:
                        desc = "体力:+" + menuData[menuCursor][2] + "魔法:+" + menuData[menuCursor][3];
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        desc = "攻击:+" + menuData[menuCursor][2] + "防御:+" + menuData[menuCursor][3];
                        break;
                }
                graphics.drawString(desc, left + 4, pickY + 6, 0);
                graphics.drawString("价格:" + menuData[menuCursor][4], left + 4, pickY + 20, 0);
                break;
            }
            case 6:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.screenWidth, screenHeight);
                graphics.drawImage(menuImage, 13, 26, 0);
                graphics.setColor(255, 0, 0);
                graphics.drawString("移动互连 无限可能", 12, 84, 0);
                break;
            case 7:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.screenWidth, screenHeight);
                graphics.drawImage(menuImage, 0, 0, 0);
                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, screenHeight);
                break;
        }
    }

    /**
     * Opens a canvas menu and blocks until it closes. Modes 6 to 9 are painted once and return at
     * once. Modes 3 and 4 first build labels and data (the current hero's skills, or count rows of
     * {item id, amount}), releasing the HUD image, which onKey reloads. It then paints one frame
     * with the menu off, spins repainting until onKey clears menuMode, and returns menuCursor: the
     * chosen row, -1 on cancel, or for modes 1 and 2 the closing key.
     */
    protected int showMenu(int mode, byte[][] rows, int count) {
        menuCursor = 0;
        menuMode = mode;
        switch (mode) {
            case 6:
            case 7:
            case 8:
            case 9:
                repaint();
                serviceRepaints();
                menuMode = 0;
                break;
            default:
                switch (mode) {
                    case 3:
                        hudImage = null;
                        System.gc();
                        SpriteAnimator hero = units[0][heroIndex];
                        // Skill rows: the name from string table 1 and [3] target kind, [5] power
                        // and [6] cost from the table 0 record.
                        menuData = new int[hero.skillCount][3];
                        menuSize = hero.skillCount;
                        menuLabels = new String[menuSize];
                        for (int i = 0; i < menuSize; i++) {
                            menuLabels[i] = ui.readStringAt(1, hero.skillIds[i]);
                            int[] info = ui.readIntArray(0, hero.skillIds[i], 7, 1);
                            menuData[i][0] = info[3];
                            menuData[i][1] = info[5];
                            menuData[i][2] = info[6];
                        }
                        break;
                    case 4:
                        hudImage = null;
                        System.gc();
                        menuSize = count;
                        menuData = new int[menuSize][5];
                        menuLabels = new String[menuSize];
                        for (int i = 0; i < menuSize; i++) {
                            menuLabels[i] = ui.readStringAt(3, rows[i][0]);
                            int[] info = ui.readIntArray(2, rows[i][0], 8, 2);
                            // Item rows: the amount, then type, the two bonuses and price from the
                            // table 2 record.
                            menuData[i][0] = rows[i][1];
                            menuData[i][1] = info[0];
                            menuData[i][2] = info[2];
                            menuData[i][3] = info[3];
                            menuData[i][4] = info[1];
                        }
                        break;
                }
                // Paints once with menuMode 0 so the world beneath is drawn fresh; while menuMode
                // is set, paint skips the world.
                menuMode = 0;
                repaint();
                serviceRepaints();
                menuMode = mode;
                ui.lastKey = 0;
                menuCursor = 0;
                while (menuMode == mode) {
                    repaint();
                    serviceRepaints();
                }
                menuData = null;
                menuLabels = null;
                System.gc();
        }
        ui.lastKey = 0;
        return menuCursor;
    }

    /**
     * Writes the whole game to the single record of store ui.saveStoreName, with value as the first
     * int (-1 from the field menu). Returns 0 on success, 1 when space runs out and -1 on any other
     * error; worldReady is cleared while writing.
     */
    protected int saveGame(int value) {
        int result = 0;
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        while (!worldReady) {
        }
        worldReady = false;
        // Record layout: script index(int), resource pack(byte), map id(byte), trigger table(10*5 int),
        // exits open(boolean), exit text(UTF), sprite count(byte) + sprites(x short, y short, image byte),
        // counters(5 int), three unit groups: count(byte) + units(sprite id byte, frame set byte, title UTF,
        // x short, y short, condition int, attributes 18*short, skill count byte + skills),
        // 4 stored attribute sets(18*short, skill count byte + skills), camera target(2 byte),
        // inventory count(int) + items(id byte, amount byte), gold(int)
        try {
            RecordStore store = RecordStore.openRecordStore(ui.saveStoreName, true);
            // Deleting and recreating the store resets record ids, so this save becomes record 1,
            // the one loadGame reads.
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(ui.saveStoreName);
                store = RecordStore.openRecordStore(ui.saveStoreName, true);
            }
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeInt(value);
            out.writeByte((byte) ResourceMenu.currentPack);
            out.writeByte(mapId);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(scriptTriggers[i][j]);
                }
            }
            out.writeBoolean(exitsOpen);
            out.writeUTF(exitText);
            out.writeByte((byte) spriteCount);
            for (int i = 0; i < spriteCount; i++) {
                out.writeShort((short) sprites[i][0]);
                out.writeShort((short) sprites[i][1]);
                out.writeByte((byte) sprites[i][3]);
            }
            for (int i = 0; i < 5; i++) {
                out.writeInt(counters[i]);
            }
            for (int i = 0; i <= 2; i++) {
                int start;
                if (i == 2) {
                    // Only script-added NPCs (past npcCount) are saved; loadMap rebuilds the map's
                    // own.
                    out.writeByte((byte) (unitCounts[2] - npcCount));
                    start = npcCount;
                } else {
                    out.writeByte((byte) unitCounts[i]);
                    start = 0;
                }
                for (int j = start; j < unitCounts[i]; j++) {
                    SpriteAnimator unit = units[i][j];
                    out.writeByte(unit.spriteId);
                    out.writeByte(unit.frameSetIndex);
                    out.writeUTF(unit.title);
                    out.writeShort((short) unit.cell[0]);
                    out.writeShort((short) unit.cell[1]);
                    out.writeInt(unit.condition);
                    for (int k = 0; k < 18; k++) {
                        out.writeShort((short) unit.attrs[k]);
                    }
                    out.writeByte((byte) unit.skillCount);
                    for (int k = 0; k < unit.skillCount; k++) {
                        out.writeByte(unit.skillIds[k]);
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 18; j++) {
                    out.writeShort((short) savedStats[i][j]);
                }
                if (savedSkills[i] != null) {
                    out.writeByte((byte) savedSkills[i].length);
                    for (int j = 0; j < savedSkills[i].length; j++) {
                        out.writeByte(savedSkills[i][j]);
                    }
                } else {
                    out.writeByte(0);
                }
            }
            out.writeByte((byte) cameraTarget[0]);
            out.writeByte((byte) cameraTarget[1]);
            out.writeInt(inventoryCount);
            for (int i = 0; i < inventoryCount; i++) {
                out.writeByte(inventory[i][0]);
                out.writeByte(inventory[i][1]);
            }
            out.writeInt(gold);
            byte[] data = bytes.toByteArray();
            // A record that does not fit in the free space is not added and reports 1, like a full
            // store.
            if (data.length < store.getSizeAvailable()) {
                store.addRecord(data, 0, data.length);
            } else {
                result = 1;
            }
            out.close();
            bytes.close();
            store.closeRecordStore();
        } catch (RecordStoreFullException e) {
            result = 1;
        } catch (Exception e) {
            result = -1;
        }
        bytes = null;
        out = null;
        System.gc();
        worldReady = true;
        return result;
    }

    /**
     * Reads the record written by saveGame in the same field order. A first int of -1 (field save)
     * reloads the saved map and returns to map mode; any other value runs script 101 after
     * restoring. If the stored pack number differs from the current pack, that pack is downloaded
     * first and cached images from ui.headerSizes[2] (scenery) and ui.headerSizes[1] (unit images)
     * on are released. Returns 0 on success, 1 with no save and -1 on failure.
     */
    protected int loadGame() {
        ByteArrayInputStream buffer = null;
        DataInputStream input = null;
        while (!worldReady) {
        }
        worldReady = false;
        int result;
        try {
            RecordStore store = RecordStore.openRecordStore(ui.saveStoreName, true);
            if (store.getNumRecords() <= 0) {
                result = 1;
                store.closeRecordStore();
            } else {
                byte[] record = new byte[store.getRecordSize(1)];
                store.getRecord(1, record, 0);
                buffer = new ByteArrayInputStream(record);
                input = new DataInputStream(buffer);
                store.closeRecordStore();
                int flag = input.readInt();
                int version = input.readByte();
                // A positive first int overrides the pack byte.
                if (flag > 0) {
                    version = flag;
                }
                if (version >= 1 && version != ui.getPack()) {
                    ui.showMessage("存档的资源包和当前资源包不同，需要下载更新资源包");
                    if (ui.downloadPack(version) != 0) {
                        ui.showMessage("无法下载以前的资源包,请再测一次.");
                        worldReady = true;
                        return -1;
                    }
                    for (int i = ui.headerSizes[2]; i < spriteImages.length; i++) {
                        spriteImages[i] = null;
                    }
                    mapObjects = null;
                    for (int i = ui.headerSizes[1]; i < unitImages.length; i++) {
                        unitImages[i] = null;
                    }
                    exitsOpen = true;
                    ResourceMenu.currentPack = version;
                }
                mapId = input.readByte();
                if (flag == -1) {
                    // The map loads before the unit groups so npcCount is known when script NPCs
                    // are placed after the map's own.
                    loadMap(mapId);
                }
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 5; j++) {
                        scriptTriggers[i][j] = input.readInt();
                    }
                }
                exitsOpen = input.readBoolean();
                exitText = input.readUTF();
                spriteCount = input.readByte();
                for (int i = 0; i < spriteCount; i++) {
                    sprites[i][0] = input.readShort();
                    sprites[i][1] = input.readShort();
                    sprites[i][3] = input.readByte();
                    // Loose-sprite images are loaded if the map did not already need them.
                    if (spriteImages[sprites[i][3]] == null) {
                        spriteImages[sprites[i][3]] = ui.loadImage(131073, sprites[i][3]);
                    }
                }
                for (int i = 0; i < 5; i++) {
                    counters[i] = input.readInt();
                }
                int[] pos = new int[2];
                for (int i = 0; i <= 2; i++) {
                    unitCounts[i] = input.readByte();
                    for (int j = 0; j < unitCounts[i]; j++) {
                        byte spriteId = input.readByte();
                        byte frameSet = input.readByte();
                        String title = input.readUTF();
                        pos[0] = input.readShort();
                        pos[1] = input.readShort();
                        SpriteAnimator unit = new SpriteAnimator(ui, i, spriteId, pos[0], pos[1], 1, 0, title, unitImages);
                        unit.condition = input.readInt();
                        for (int k = 0; k < 18; k++) {
                            unit.attrs[k] = input.readShort();
                        }
                        byte scratchLen = input.readByte();
                        unit.skillCount = scratchLen;
                        for (int k = 0; k < scratchLen; k++) {
                            unit.skillIds[k] = input.readByte();
                        }
                        unit.selectFrameSet(frameSet);
                        if (i == 2) {
                            // Script NPCs go after the map's NPCs, and the group count is raised
                            // by npcCount below.
                            units[i][npcCount + j] = unit;
                        } else {
                            units[i][j] = unit;
                        }
                    }
                    if (i == 2) {
                        unitCounts[2] += npcCount;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 18; j++) {
                        savedStats[i][j] = input.readShort();
                    }
                    byte skillLen = input.readByte();
                    if (skillLen > 0) {
                        savedSkills[i] = new byte[skillLen];
                        for (int j = 0; j < savedSkills[i].length; j++) {
                            savedSkills[i][j] = input.readByte();
                        }
                    } else {
                        savedSkills[i] = null;
                    }
                }
                cameraTarget[0] = input.readByte();
                cameraTarget[1] = input.readByte();
                inventoryCount = input.readInt();
                for (int i = 0; i < inventoryCount; i++) {
                    inventory[i][0] = input.readByte();
                    inventory[i][1] = input.readByte();
                }
                gold = input.readInt();
                if (flag == -1) {
                    state = 4096;
                } else {
                    playScript(101);
                }
                if (musicOn) {
                    ui.playSound(ui.readStringAt(4, 1), 0);
                }
                result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        buffer = null;
        input = null;
        System.gc();
        worldReady = true;
        return result;
    }

    /**
     * Adds count to the existing stack of itemId, capping it at 99 (95 + 10 gives 99), or appends
     * a new slot when the id is not held yet; ids and amounts are stored as bytes.
     */
    protected void addItem(int itemId, int count) {
        int slot = 0;
        while (slot < inventoryCount) {
            if (inventory[slot][0] != itemId) {
                slot++;
            } else {
                if (inventory[slot][1] + count <= 99) {
                    inventory[slot][1] += count;
                } else {
                    inventory[slot][1] = 99;
                }
                break;
            }
        }
        if (slot == inventoryCount && inventoryCount < 150) {
            inventory[inventoryCount][0] = (byte) itemId;
            inventory[inventoryCount][1] = (byte) count;
            inventoryCount++;
        }
    }

    /**
     * Applies item itemId to party member heroIdx, then takes one from the inventory. Type 1 heals
     * HP and magic by bonuses [2] and [3], capped at the maxima; type 2 adds [2] to attrs[6] and
     * [3] to attrs[8]; types 14 to 17 equip into attrs[type], returning any item already there.
     * Example: slot 15 holds item 7 and item 9 is equipped: item 7 goes back, attrs[15] becomes 9,
     * and one item 9 is removed.
     */
    protected void useItemEffect(int heroIdx, int itemId) {
        SpriteAnimator hero = units[0][heroIdx];
        int[] itemInfo = ui.readIntArray(2, itemId, 8, 2);
        switch (itemInfo[0]) {
            case 1:
                hero.attrs[2] += itemInfo[2];
                hero.attrs[4] += itemInfo[3];
                if (hero.attrs[2] > hero.attrs[3]) {
                    hero.attrs[2] = hero.attrs[3];
                }
                if (hero.attrs[4] > hero.attrs[5]) {
                    hero.attrs[4] = hero.attrs[5];
                }
                break;
            case 2:
                hero.attrs[6] += itemInfo[2];
                hero.attrs[8] += itemInfo[3];
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                if (hero.attrs[itemInfo[0]] >= 0) {
                    addItem(hero.attrs[itemInfo[0]], 1);
                }
                hero.attrs[itemInfo[0]] = itemId;
                break;
        }
        removeItem(itemId, 1);
    }

    /**
     * Takes count from the first stack of itemId; a stack reaching zero is removed by shifting
     * later slots down. An id that is not held leaves the inventory unchanged.
     */
    protected void removeItem(int itemId, int count) {
        int slot = 0;
        while (slot < inventoryCount) {
            if (inventory[slot][0] != itemId) {
                slot++;
            } else {
                inventory[slot][1] -= count;
                if (inventory[slot][1] <= 0) {
                    inventory[slot][1] = 0;
                    for (int shift = slot; shift < inventoryCount; shift++) {
                        inventory[shift][0] = inventory[shift + 1][0];
                        inventory[shift][1] = inventory[shift + 1][1];
                    }
                    slot--;
                    inventoryCount--;
                }
                break;
            }
        }
    }

    /**
     * Opens script chunk scriptIndex and enters phase 1, so update runs runScript from the next
     * tick; any saved caller from opcode 101 is dropped.
     */
    protected void playScript(int scriptIndex) {
        try {
            scriptStream = ui.openChunk(327938, scriptIndex);
            savedStream = null;
            phase = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interprets script opcodes from scriptStream. Opcodes that set again keep reading in the same
     * tick; the rest end the tick so their effect is painted first, and opcodes 23 and 26 hand
     * control to events or a battle until phase returns to 1. worldReady is cleared while running
     * and set again on exit.
     */
    protected void runScript() {
        int skipBytes = 0;
        int opcode = 0;
        int again = 1;
        while (!worldReady) {
        }
        worldReady = false;
        while (again != 0) {
            again = 0;
            opcode = ui.readLittleEndian(scriptStream, 1);
            switch (opcode) {
                case 1:
                    // Opcode 1 sets the jump size used by the conditional opcodes 34, 35 and 46,
                    // which skip that many bytes when their test holds.
                    skipBytes = ui.readLittleEndian(scriptStream, 2);
                    again = 1;
                    break;
                case 16:
                    // Opcode 16 loads a map and enters map mode.
                    loadMap(ui.readLittleEndian(scriptStream, 1));
                    state = 4096;
                    break;
                case 17:
                    // Opcode 17 fills script trigger arg0: kind, script index, map id, then two
                    // 16-bit arguments.
                    int arg0 = ui.readLittleEndian(scriptStream, 1);
                    int arg1 = ui.readLittleEndian(scriptStream, 1);
                    int arg2 = ui.readLittleEndian(scriptStream, 1);
                    int arg3 = ui.readLittleEndian(scriptStream, 1);
                    int arg4 = ui.readLittleEndian(scriptStream, 2);
                    int arg5 = ui.readLittleEndian(scriptStream, 2);
                    int[] trigger = scriptTriggers[arg0];
                    trigger[1] = arg1;
                    trigger[0] = arg2;
                    trigger[2] = arg3;
                    trigger[3] = arg4;
                    trigger[4] = arg5;
                    again = 1;
                    break;
                case 18:
                    // Opcode 18 adds a unit to group arg0: sprite id, cell x and y, image index,
                    // title and one more byte, all passed to the SpriteAnimator constructor.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    arg2 = ui.readLittleEndian(scriptStream, 2);
                    arg3 = ui.readLittleEndian(scriptStream, 2);
                    arg4 = ui.readLittleEndian(scriptStream, 1);
                    String title = ui.readString(scriptStream);
                    arg5 = ui.readLittleEndian(scriptStream, 1);
                    units[arg0][unitCounts[arg0]] = new SpriteAnimator(ui, arg0, arg1, arg2, arg3, arg4, arg5, title, unitImages);
                    unitCounts[arg0]++;
                    break;
                case 19:
                    // Opcode 19 sets one attribute of a unit; attribute 0 is the facing, so the
                    // unit also turns.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    arg2 = ui.readLittleEndian(scriptStream, 1);
                    arg3 = ui.readLittleEndian(scriptStream, 2);
                    units[arg0][arg1].attrs[arg2] = arg3;
                    if (arg2 == 0) {
                        units[arg0][arg1].setDirection(units[arg0][arg1].attrs[0], true);
                    }
                    break;
                case 20:
                    // Opcode 20 ends a script: back to the calling script when a sub-script ran,
                    // otherwise the script closes and the player gets control.
                    if (savedStream != null) {
                        try {
                            scriptStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        scriptStream = savedStream;
                        savedStream = null;
                    } else {
                        try {
                            scriptStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        scriptStream = null;
                        phase = 3;
                    }
                    break;
                case 21:
                    // Opcode 21 shows a paged dialog with an optional speaker (255 for none). The
                    // right soft key during a page offers to quit; declining shows the same page
                    // again.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    String text = ui.readString(scriptStream);
                    SpriteAnimator speaker;
                    if (arg0 != 255 && arg1 != 255) {
                        speaker = units[arg0][arg1];
                    } else {
                        speaker = null;
                    }
                    int offset = 0;
                    do {
                        int prevOffset = offset;
                        String prevText = text;
                        text = text.substring(offset);
                        offset = ui.showDialog(text, 2, screenHeight - 40, screenWidth - 4, 40, speaker);
                        if (ui.lastCommand == -7) {
                            if (confirmExit()) {
                                worldReady = true;
                                return;
                            } else {
                                text = prevText;
                                offset = prevOffset;
                            }
                        }
                        // worldReady is set just for this repaint of the dialog box area, so the
                        // world under it is drawn too.
                        worldReady = true;
                        repaint(ui.boxX, ui.boxY, ui.boxWidth, ui.boxHeight);
                        serviceRepaints();
                        worldReady = false;
                    } while (offset < text.length());
                    break;
                case 22:
                    // Opcode 22 queues a blocking walk (259 is 256 | 3) of a unit to a cell.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    arg2 = ui.readLittleEndian(scriptStream, 2);
                    arg3 = ui.readLittleEndian(scriptStream, 2);
                    int[] event = events[eventCount];
                    event[0] = 259;
                    event[1] = arg0;
                    event[2] = arg1;
                    event[3] = arg2;
                    event[4] = arg3;
                    eventCount++;
                    break;
                case 23:
                    // Opcode 23 waits for all blocking events; updateEvents sets phase back to 1.
                    phase = 4;
                    break;
                case 24:
                    // Opcode 24 plays frame set arg2 on a unit: once and blocking (257) when arg3
                    // is 0, looping (513) otherwise.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    arg2 = ui.readLittleEndian(scriptStream, 1);
                    arg3 = ui.readLittleEndian(scriptStream, 1);
                    event = events[eventCount];
                    if (arg3 == 0) {
                        event[0] = 257;
                    } else {
                        event[0] = 513;
                    }
                    event[1] = arg0;
                    event[2] = arg1;
                    event[3] = arg2;
                    units[arg0][arg1].selectFrameSet(arg2);
                    eventCount++;
                    break;
                case 25:
                    // Opcode 25 chooses the unit the camera follows.
                    cameraTarget[0] = ui.readLittleEndian(scriptStream, 1);
                    cameraTarget[1] = ui.readLittleEndian(scriptStream, 1);
                    centerCamera();
                    break;
                case 26:
                    // Opcode 26 starts a battle against the units already in group 1, with the
                    // camera at arg1, arg2; arg0 1 makes a loss end the game. Phase 2 holds the
                    // script until battleTurn returns it to 1.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    arg2 = ui.readLittleEndian(scriptStream, 2);
                    if (arg0 == 1) {
                        lossEndsGame = true;
                    } else {
                        lossEndsGame = false;
                    }
                    enterBattle();
                    cameraX = arg1;
                    cameraY = arg2;
                    phase = 2;
                    break;
                case 27:
                    // Opcode 27 teaches a unit a skill by appending its id to skillIds.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    byte value = (byte) ui.readLittleEndian(scriptStream, 1);
                    SpriteAnimator unit = units[arg0][arg1];
                    unit.skillIds[unit.skillCount] = value;
                    unit.skillCount++;
                    again = 1;
                    break;
                case 28:
                    // Opcode 28 adds items: id, then amount.
                    addItem(ui.readLittleEndian(scriptStream, 1), ui.readLittleEndian(scriptStream, 1));
                    again = 1;
                    break;
                case 29:
                    // Opcode 29 removes a unit from its group by shifting later ones down, then
                    // frees images no unit uses.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    for (int i = arg1; i < unitCounts[arg0] - 1; i++) {
                        units[arg0][i] = units[arg0][i + 1];
                    }
                    units[arg0][unitCounts[arg0] - 1] = null;
                    unitCounts[arg0]--;
                    SpriteAnimator.freeUnusedImages();
                    break;
                case 30:
                    // Opcode 30 removes items: id, then amount.
                    removeItem(ui.readLittleEndian(scriptStream, 1), ui.readLittleEndian(scriptStream, 1));
                    again = 1;
                    break;
                case 31:
                    // Opcode 31 empties a whole group.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    for (int i = 0; i < unitCounts[arg0]; i++) {
                        units[arg0][i] = null;
                    }
                    unitCounts[arg0] = 0;
                    SpriteAnimator.freeUnusedImages();
                    break;
                case 32:
                    // Opcodes 32, 33 and 36 add to, subtract from or set counter arg0.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    counters[arg0] += arg1;
                    again = 1;
                    break;
                case 33:
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    counters[arg0] -= arg1;
                    again = 1;
                    break;
                case 34:
                    // Opcode 34 skips the next skipBytes bytes when counter <= value, so the block
                    // runs only when counter > value; counter 3 against value 2 runs it.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    if (counters[arg0] <= arg1) {
                        try {
                            new DataInputStream(scriptStream).skipBytes(skipBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    again = 1;
                    break;
                case 35:
                    // Opcode 35 skips when counter >= value, so the block runs only when counter <
                    // value.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    if (counters[arg0] >= arg1) {
                        try {
                            new DataInputStream(scriptStream).skipBytes(skipBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    again = 1;
                    break;
                case 36:
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    counters[arg0] = arg1;
                    again = 1;
                    break;
                case 37:
                    // Opcode 37 plays a one-off effect at a cell: image arg0 with arg1 frames
                    // placed at the cell's screen point, with worldReady set while stepping so the
                    // world is drawn under it.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    arg2 = ui.readLittleEndian(scriptStream, 2);
                    arg3 = ui.readLittleEndian(scriptStream, 2);
                    int[] screenPos = ui.isoToScreen(new int[]{arg2, arg3});
                    effectImage = ui.loadImage(3, arg0);
                    int[] effect = effects[0];
                    effect[0] = 2;
                    effect[1] = 0;
                    effect[2] = arg1;
                    effect[3] = effectImage.getWidth() / arg1;
                    effect[4] = effectImage.getHeight();
                    effect[5] = 0;
                    // 18 is 0x12: one row and two columns, so drawEffects draws a single mirrored
                    // pair in one spot.
                    effect[10] = 18;
                    effect[6] = screenPos[0] - 6;
                    effect[7] = screenPos[1] + 6 - effect[4];
                    effect[8] = effect[6];
                    effect[9] = effect[7];
                    worldReady = true;
                    for (int i = 0; i < arg1; i++) {
                        repaint();
                        serviceRepaints();
                        effect[6] -= effect[3];
                    }
                    worldReady = false;
                    effect[0] = 0;
                    effectImage = null;
                    break;
                case 38:
                    // Opcode 38 places a loose sprite at screen x, y with an image index, loading
                    // the image if needed.
                    arg0 = ui.readLittleEndian(scriptStream, 2);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    arg2 = ui.readLittleEndian(scriptStream, 1);
                    int[] sprite = sprites[spriteCount];
                    sprite[0] = arg0;
                    sprite[1] = arg1;
                    sprite[3] = arg2;
                    if (spriteImages[arg2] == null) {
                        spriteImages[arg2] = ui.loadImage(131073, arg2);
                    }
                    spriteCount++;
                    break;
                case 39:
                    // Opcode 39 deletes loose sprite arg0 by shifting later ones down.
                    for (arg0 = ui.readLittleEndian(scriptStream, 1); arg0 < spriteCount - 1; arg0++) {
                        System.arraycopy(sprites[arg0 + 1], 0, sprites[arg0], 0, 4);
                    }
                    spriteCount--;
                    break;
                case 40:
                    // Opcode 40 recomputes a unit's max HP and MP and refills them.
                    refreshStats(ui.readLittleEndian(scriptStream, 1), ui.readLittleEndian(scriptStream, 1));
                    again = 1;
                    break;
                case 41:
                    // Opcode 41 fades the overlay out from its current strength in steps of 3 (15,
                    // 12, 9, 6, 3) and then clears it.
                    int color = fadeColor & 0xffffff;
                    int alpha = fadeColor >> 24;
                    worldReady = true;
                    while (alpha > 1) {
                        fadeColor = alpha << 24 | color;
                        alpha -= 3;
                        repaint();
                        serviceRepaints();
                    }
                    worldReady = false;
                    fadeColor = 0;
                    break;
                case 42:
                    // Opcode 42 fades an overlay in through strengths 0, 3, 6, 9, 12 and 15 and
                    // leaves it at 15, using one of the three colours below; other arg0 values
                    // keep colour 0.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    color = 0;
                    alpha = 0;
                    switch (arg0) {
                        case 0:
                            color = 0;
                            break;
                        case 1:
                            color = 16777215;
                            break;
                        case 2:
                            color = 3840;
                            break;
                    }
                    fadeColor = color;
                    worldReady = true;
                    while (alpha <= 15) {
                        fadeColor = alpha << 24 | color;
                        alpha += 3;
                        repaint();
                        serviceRepaints();
                    }
                    worldReady = false;
                    again = 1;
                    break;
                case 43:
                    // Opcode 43 puts a unit directly on a cell.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    arg2 = ui.readLittleEndian(scriptStream, 2);
                    arg3 = ui.readLittleEndian(scriptStream, 2);
                    unit = units[arg0][arg1];
                    unit.cell[0] = arg2;
                    unit.cell[1] = arg3;
                    unit.pos = ui.isoToScreen(unit.cell);
                    break;
                case 44:
                    // Opcode 44 stops a unit: restores its facing pose and removes all its queued
                    // events.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    unit = units[arg0][arg1];
                    unit.setDirection(unit.attrs[0], true);
                    for (int i = 0; i < eventCount; i++) {
                        event = events[i];
                        if (event[1] == arg0 && event[2] == arg1) {
                            for (int j = i; j < eventCount - 1; j++) {
                                System.arraycopy(events[j + 1], 0, events[j], 0, 8);
                            }
                            i--;
                            eventCount--;
                        }
                    }
                    break;
                case 45:
                    // Opcode 45 switches off one script trigger, or all ten for 255.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    if (arg0 == 255) {
                        for (int i = 0; i < 10; i++) {
                            scriptTriggers[i][1] = 0;
                        }
                    } else {
                        scriptTriggers[arg0][1] = 0;
                    }
                    break;
                case 46:
                    // Opcode 46 skips the block unless the counter equals the value.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    if (counters[arg0] != arg1) {
                        try {
                            new DataInputStream(scriptStream).skipBytes(skipBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    again = 1;
                    break;
                case 47:
                    // Opcode 47 stores a unit's attrs 2 to 17 and skill list in slot arg2; opcode
                    // 48 copies them back onto a unit.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    arg2 = ui.readLittleEndian(scriptStream, 1);
                    unit = units[arg0][arg1];
                    System.arraycopy(unit.attrs, 2, savedStats[arg2], 2, 16);
                    savedSkills[arg2] = null;
                    if (unit.skillCount > 0) {
                        savedSkills[arg2] = new byte[unit.skillCount];
                        System.arraycopy(unit.skillIds, 0, savedSkills[arg2], 0, unit.skillCount);
                    }
                    again = 1;
                    break;
                case 48:
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 1);
                    arg2 = ui.readLittleEndian(scriptStream, 1);
                    unit = units[arg0][arg1];
                    System.arraycopy(savedStats[arg2], 2, unit.attrs, 2, 16);
                    if (savedSkills[arg2] != null) {
                        unit.skillCount = savedSkills[arg2].length;
                        System.arraycopy(savedSkills[arg2], 0, unit.skillIds, 0, unit.skillCount);
                    } else {
                        unit.skillCount = 0;
                    }
                    again = 1;
                    break;
                case 49:
                    // Opcode 49 adds gold.
                    arg0 = ui.readLittleEndian(scriptStream, 2);
                    gold += arg0;
                    again = 1;
                    break;
                case 50:
                    // Opcode 50 makes exit cells show this text instead of changing map; opcode 51
                    // restores normal exits.
                    exitText = ui.readString(scriptStream);
                    exitsOpen = false;
                    again = 1;
                    break;
                case 51:
                    exitsOpen = true;
                    exitText = "";
                    again = 1;
                    break;
                case 52:
                    // Opcode 52 moves loose sprite arg0.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    arg1 = ui.readLittleEndian(scriptStream, 2);
                    arg2 = ui.readLittleEndian(scriptStream, 2);
                    sprite = sprites[arg0];
                    sprite[0] = arg1;
                    sprite[1] = arg2;
                    break;
                case 53:
                    // Opcode 53 starts the map music track when music is on; opcode 54 stops it.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    if (musicOn) {
                        ui.playSound(ui.readStringAt(4, 1), 0);
                    }
                    break;
                case 54:
                    if (musicOn) {
                        ui.sound.stop();
                    }
                    break;
                case 55:
                    // Opcode 55 shows an ending message and returns to title mode.
                    text = ui.readString(scriptStream);
                    ui.showCenteredMessage(text);
                    endGame();
                    return;
                case 100:
                    // Opcode 100 jumps to another script chunk; opcode 101 calls one and keeps the
                    // current stream for opcode 20 to resume.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    try {
                        scriptStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    scriptStream = ui.openChunk(327938, arg0);
                    again = 1;
                    break;
                case 101:
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    InputStream stream = ui.openChunk(327938, arg0);
                    // Only one caller is kept, so a call made inside a sub-script replaces it.
                    savedStream = scriptStream;
                    scriptStream = stream;
                    again = 1;
                    break;
                case 188:
                    // Opcode 188 switches resource pack: releases every cached image and the map
                    // objects, then retries the download until it succeeds or the player quits,
                    // which ends the game.
                    arg0 = ui.readLittleEndian(scriptStream, 1);
                    for (int i = 0; i < spriteImages.length; i++) {
                        spriteImages[i] = null;
                    }
                    mapObjects = null;
                    for (int i = 0; i < unitImages.length; i++) {
                        unitImages[i] = null;
                    }
                    exitsOpen = true;
                    System.gc();
                    int result;
                    while (true) {
                        result = ui.downloadPack(arg0);
                        if (result == 0) {
                            ResourceMenu.currentPack = arg0;
                            break;
                        }
                        switch (result) {
                            case -1:
                                ui.showMessage("GPRS网络连接服务器失败！请多试几次");
                                break;
                            case 1:
                                ui.showMessage("没有新的资源包了，正在更新中.");
                                break;
                            case 2:
                                ui.showMessage("您的手机剩余存储空间小于20K,无法保存资源包,请预留20K空间.");
                                break;
                        }
                        String[] options = new String[]{"再下载一次", "退出游戏"};
                        switch (ui.showMenu(options, screenWidth / 6, screenHeight / 6, screenWidth * 2 / 3, screenHeight * 2 / 3)) {
                            case -1:
                                endGame();
                                return;
                            case 1:
                                endGame();
                                return;
                        }
                    }
                    break;
                default:
                    // An unknown opcode is logged and ends the tick.
                    System.err.println("Unknown script command : " + opcode);
            }
        }
        worldReady = true;
    }
}
