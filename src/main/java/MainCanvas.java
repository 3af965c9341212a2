/*
 * Runs the game. A thread ticks the current screen about 15 times a second and then repaints,
 * while key events set bits that the next tick reads. gameState decides what tick and paint do:
 * loading a level, the title and new-game lists, play, the pause menu, the merchant, or
 * ScriptRuntime's pages. enterScreen records the screen being left, so loading and scripts can
 * return to it. Nearly all state is static and shared with Actor, which owns the entities, stats,
 * inventory and tasks that play, the menus and save/load read and write. Each save slot is one
 * record in its own RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements Runnable {
    /**
     * Values of gameState. tick and paint switch on them, and paint shows the loading text for any
     * value it has no case for.
     */
    public static final int SCREEN_LOADING = 0;
    public static final int SCREEN_TITLE = 1;
    public static final int SCREEN_PLAY = 3;
    public static final int SCREEN_SCRIPT = 8;
    public static final int SCREEN_MERCHANT = 12;
    public static final int SCREEN_NEW_GAME = 13;
    public static final int SCREEN_PAUSE = 10;
    /**
     * Key bits. Actor reads 1, 2, 8, 16, 32, 128, 256, 512 and 1024; the walk keys and the menu
     * key have bits of their own.
     */
    public static final int KEY_LEFT = 4096;
    public static final int KEY_RIGHT = 8192;
    public static final int KEY_MENU = 16384;
    /**
     * Size of the play view in pixels. paint centres it on the display, and play clamps the camera
     * so the view stays over the map.
     */
    public static final int VIEW_WIDTH = 128;
    public static final int VIEW_HEIGHT = 160;
    /**
     * Milliseconds a tick takes: about 15 ticks a second.
     */
    public static final int TICK_MILLIS = 66;
    /**
     * Top-left of the view in map pixels. play eases it toward the player each tick.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Largest cameraY allowed: the map's height in pixels minus VIEW_HEIGHT, set by loadLevel.
     */
    public static int cameraMaxY;
    /**
     * When set, the next play tick puts the camera straight on its aim instead of easing toward
     * it, then clears the flag.
     */
    public static boolean cameraSnap;
    public static boolean redrawAll;
    /**
     * play adds one per play tick.
     */
    public static int screenTick;
    /**
     * The bounds that actors are held in: a locked area, else 0 and mapRight, the map's width.
     */
    public static int areaLeft;
    public static int areaRight;
    /**
     * Map width in pixels, set by loadLevel as mapWidthTiles * tileWidth.
     */
    public static int mapRight;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    /**
     * Tile size in pixels. It converts tile rows and columns to map pixels and cuts cells out of
     * tiles.png.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Collision per tile, row-major: -1 none, 0 solid from above, 3 and 4 slopes.
     */
    public static byte[] tileFlags;
    /**
     * The cell of tiles.png drawn for each tile, row-major; -1 draws nothing.
     */
    public static byte[] tilePictures;
    /**
     * Loaded on the first level load and kept for all later levels.
     */
    public static Image tileImage;
    /**
     * Save slot: 0 is the tutorial, 1 the game's save.
     */
    public static int currentSave = 1;
    public static long deathTime;
    /**
     * enterScreen sets this and copies the old value into previousScreenId.
     */
    public static int gameState = SCREEN_TITLE;
    /**
     * The screen that loading and scripts return to. newGame and play overwrite it with
     * SCREEN_PLAY right after entering the loading screen, because enterScreen would otherwise
     * have stored the screen they came from.
     */
    public static int previousScreenId = SCREEN_TITLE;
    public static int levelId = 0;
    /**
     * The highlighted row of whichever list is showing. All lists share it, so screens reset it
     * when they open a fresh list, and drawList clamps it.
     */
    public static int cursor = 0;
    public static String message;
    /**
     * tick lowers this by one per tick on every screen; drawView shows the message while it is
     * above 0.
     */
    public static int messageTimer = 0;
    public static String status;
    /**
     * Counted down like messageTimer; paint shows status on any screen while it is above 0.
     */
    public static int statusTimer = 0;
    public static final Random random = new Random();
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * tick treats row 0 as starting a new game and any other row as continuing the game.
     */
    public static final String[] titleItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f"};
    public static final String[] newGameItems = {"\u666e\u901a", "\u7b80\u5355", "\u6559\u7a0b"};
    /**
     * pauseMenu opens page cursor + 1 for rows 0 to 3, saves on row 4 and resumes on row 5.
     * drawPauseMenu reuses rows 0 to 3 as page titles.
     */
    public static final String[] pauseItems = {"\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u72b6\u6001", "\u50a8\u5b58", "\u8fd4\u56de"};
    /**
     * Row 1 is passed to useInventorySlot as true and row 0 as false.
     */
    public static final String[] itemActions = {"\u4f7f\u7528", "\u4e22\u5f03"};
    /**
     * Choosing row i of this list writes quickSlots[i].
     */
    public static final String[] slotNames = {"\u5feb\u6377\u952e7", "\u5feb\u6377\u952e9", "\u5feb\u6377\u952e*"};
    /**
     * The pause menu's page: 0 its list, 1 items, 2 skills, 3 tasks, 4 status.
     */
    public static int menuPage;
    /**
     * The item or skill chosen on a page, waiting for its action or quick slot; -1 when none.
     */
    public static int choice = -1;
    /**
     * Bits of the keys down now. keyPressed and keyReleased set and clear them.
     */
    public static int keysHeld;
    /**
     * Bits of the keys that went down since the last tick. A release never clears them, so a tap
     * shorter than a tick is still seen by that tick.
     */
    public static int keysLatched;
    /**
     * The keys that went down before this tick; isKeyPressed reads them for one tick.
     */
    public static int keysPressed;
    /**
     * stop clears this to end the loop in run.
     */
    public boolean running;
    /**
     * run loops only while this still names the running thread, so setting it to null in stop also
     * ends the loop and lets a later start make a new thread.
     */
    public Thread thread;

    public MainCanvas() {
        // Full-screen mode lets getWidth and getHeight cover the whole display, which paint uses
        // to centre the view and lay out the lists.
        setFullScreenMode(true);
    }

    public void start() {
        // A second call while a thread is set does nothing, so resuming the app never starts a
        // second loop.
        if (thread != null)
            return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
        thread = null;
    }

    /**
     * Each pass ticks, paints and then sleeps out the rest of TICK_MILLIS. A pass that takes
     * longer than 66 ms gets no sleep, so the game slows down rather than skipping ticks.
     */
    public void run() {
        Thread current = Thread.currentThread();
        while (running && thread == current) {
            long begin = System.currentTimeMillis();
            // An exception from one tick is printed and the loop goes on with the next tick.
            try {
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints waits until paint has run, so paint always sees the state of a
            // finished tick before the next tick starts.
            serviceRepaints();
            // Example: if tick and paint take 20 ms together, the thread sleeps for 46 ms.
            long wait = TICK_MILLIS - (System.currentTimeMillis() - begin);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop.
                    return;
                }
            }
        }
    }

    /**
     * One step of the current screen.
     */
    public void tick() throws Exception {
        // The swap uses the same lock as keyPressed. A key going down during the swap therefore
        // lands in this tick or the next one and is never lost.
        synchronized (this) {
            keysPressed = keysLatched;
            keysLatched = 0;
        }
        if (messageTimer > 0)
            messageTimer--;
        if (statusTimer > 0)
            statusTimer--;
        switch (gameState) {
            case SCREEN_LOADING:
                loadLevel();
                break;

            case SCREEN_TITLE:
                // Row 0 opens the new-game list; any other row goes through Actor.continueGame.
                if (chooseItem(titleItems.length)) {
                    if (cursor == 0) {
                        enterScreen(SCREEN_NEW_GAME);
                    } else {
                        Actor.continueGame();
                    }
                }
                break;

            case SCREEN_NEW_GAME:
                // # goes back to the title with the cursor on its first row.
                if (isKeyPressed(KEY_MENU)) {
                    cursor = 0;
                    enterScreen(SCREEN_TITLE);
                } else if (chooseItem(newGameItems.length)) {
                    // Row 1 is easy, row 2 is the tutorial and row 0 is neither.
                    newGame(cursor == 1, cursor == 2);
                }
                break;

            case SCREEN_PLAY:
                play();
                break;

            case SCREEN_PAUSE:
                pauseMenu();
                break;

            case SCREEN_MERCHANT:
                // Rebuilt every tick, so a stack that is used up by salvaging drops out of the
                // list at once. It maps list rows to inventory slots.
                int[] stacks = stackSlots();
                if (isKeyPressed(KEY_MENU)) {
                    enterScreen(SCREEN_PLAY);
                } else if (chooseItem(stacks.length) && !Actor.salvageItem(stacks[cursor])) {
                    showStatus("\u8be5\u7269\u54c1\u65e0\u6cd5\u5206\u89e3");
                }
                break;

            case SCREEN_SCRIPT:
                // FIRE turns to the next script page.
                if (isKeyPressed(256))
                    ScriptRuntime.next();
                // Past the last page the script ends and returns to the screen it came from. If
                // that was also a script screen, play is used instead.
                if (ScriptRuntime.page >= ScriptRuntime.pages.size())
                    enterScreen(previousScreenId == SCREEN_SCRIPT ? SCREEN_PLAY : previousScreenId);
                break;

            default:
                break;
        }
    }

    /**
     * Moves the cursor with UP and DOWN; returns true when FIRE chooses the item under it.
     */
    public static boolean chooseItem(int count) {
        // An empty list never chooses, so callers never index an empty slots array with the
        // cursor.
        if (count == 0)
            return false;
        // UP wraps around. With count 3, cursor 0 becomes (0 + 3 - 1) % 3 = 2; adding count first
        // keeps the remainder from going negative.
        if (isKeyPressed(1))
            cursor = (cursor + count - 1) % count;
        else if (isKeyPressed(16))
            cursor = (cursor + 1) % count;
        // Catches a cursor left over from a longer list elsewhere. Example: 5 on a 3-row list
        // becomes 2 even when no key was pressed.
        cursor = clampInt(cursor, 0, count - 1);
        return isKeyPressed(256);
    }

    /**
     * Resets the player to a fresh game and loads level 0. easy and tutorial set Actor.easyMode and
     * Actor.tutorialMode; the tutorial plays in save slot 0.
     */
    public static void newGame(boolean easy, boolean tutorial) {
        Actor.easyMode = easy;
        Actor.tutorialMode = tutorial;
        currentSave = tutorial ? 0 : 1;
        // inventory holds triples of item id, count and rarity. An id of -1 marks an empty slot,
        // which stackSlots skips.
        for (int i = 0; i < Actor.inventory.length; i += 3) {
            Actor.inventory[i] = -1;
            Actor.inventory[i + 1] = 0;
            Actor.inventory[i + 2] = 0;
        }
        Actor.itemCount = 0;
        // equipSlots holds pairs with the item id first. An id of -1 empties the slot.
        for (int i = 0; i < Actor.equipSlots.length; i += 2) {
            Actor.equipSlots[i] = -1;
            Actor.equipSlots[i + 1] = 0;
        }
        // the weapon slot keeps item 0, the first sword
        Actor.equipSlots[8] = 0;
        for (int i = 0; i < Actor.quickSlots.length; i++)
            Actor.quickSlots[i] = 0;
        for (int i = 0; i < Actor.taskSlots.length; i++)
            Actor.taskSlots[i] = null;
        Actor.taskCount = 0;
        for (int i = 0; i < Actor.taskState.length; i++)
            Actor.taskState[i] = 0;
        Actor.stage = 0;
        Actor.parryTimer = 0;
        Actor.comboCount = 0;
        Actor.level = 1;
        Actor.exp = 0;
        Actor.attackBonus = 0;
        Actor.defenseBonus = 0;
        Actor.skillsLocked = true;
        Actor.guideDueA = true;
        Actor.guideDueB = true;
        Actor.guideDueC = true;
        Actor.guideDueD = true;
        // recalcStats runs before hp and mp are filled, so they are filled to the new maxima.
        Actor.recalcStats();
        Actor.hp = Actor.maxHp;
        Actor.mp = Actor.maxMp;
        // Clears any pending point left over from a loaded save.
        Actor.pendingRespawnX = -1;
        Actor.pendingRespawnY = -1;
        levelId = 0;
        enterScreen(SCREEN_LOADING);
        // enterScreen has just stored the new-game screen as previous. Overwriting it makes
        // loadLevel switch to play when the load is done.
        previousScreenId = SCREEN_PLAY;
    }

    /**
     * Unloads the old level and reads /level[levelId].bin: short mapWidthTiles, short
     * mapHeightTiles, a byte per tile for its picture, a byte per tile for tileFlags, then the actor
     * table as Actor.loadLevel reads it. Every actor gets its kind's sprite set, /sprite[kind].bin,
     * one Animation per kind.
     */
    public static void loadLevel() throws Exception {
        // Each old actor is disposed. Several actors may share one Animation, which is why
        // Animation.dispose allows repeated calls.
        if (Actor.entities != null) {
            for (int i = 0; i < Actor.entityCount; i++)
                if (Actor.entities[i] != null)
                    Actor.entities[i].dispose();
        }
        // loadLevel keeps the first pickup only while pickupTemplate is null
        Actor.player = null;
        Actor.merchant = null;
        Actor.warningArrow = null;
        Actor.hintMark = null;
        Actor.thunder = null;
        Actor.frost = null;
        Actor.pickupTemplate = null;
        Actor.effectTemplate = null;
        Actor.goal = null;
        Actor.target = null;
        Actor.platform = null;
        // Every special slot is emptied, so no reference to an old level's actor survives the
        // load.
        for (int i = 0; i < Actor.specialEntities.length; i++)
            Actor.specialEntities[i] = null;
        if (tileImage == null)
            tileImage = Image.createImage("/tiles.png");
        // Example: levelId 2 reads /level2.bin.
        DataInputStream stream = new DataInputStream(MainCanvas.class.getResourceAsStream("/level" + levelId + ".bin"));
        try {
            mapWidthTiles = stream.readShort();
            mapHeightTiles = stream.readShort();
            // Both tables hold mapWidthTiles * mapHeightTiles bytes and are indexed row *
            // mapWidthTiles + col, as drawView reads them. readFully throws if the file is shorter
            // than that.
            tilePictures = new byte[mapWidthTiles * mapHeightTiles];
            stream.readFully(tilePictures);
            tileFlags = new byte[mapWidthTiles * mapHeightTiles];
            stream.readFully(tileFlags);
            // Actor.loadLevel reads the rest of this stream, so it must run before the finally
            // block closes it.
            Actor.loadLevel(stream);
        } finally {
            stream.close();
        }
        // The cache lives only for this load. Three actors of type 4 share a single /sprite4.bin
        // read, and the next level reads it again.
        Hashtable kinds = new Hashtable();
        for (int i = 0; i < Actor.entityCount; i++) {
            Integer kind = new Integer(Actor.entities[i].type);
            Animation sprites = (Animation) kinds.get(kind);
            if (sprites == null) {
                sprites = Animation.load("/sprite" + kind + ".bin");
                kinds.put(kind, sprites);
            }
            Actor.entities[i].sprites = sprites;
        }
        // The bounds reset to the whole map, which drops any area that was locked in the old
        // level.
        mapRight = mapWidthTiles * tileWidth;
        areaLeft = 0;
        areaRight = mapRight;
        // Example: 30 rows of 16 pixels give 480 - 160 = 320.
        cameraMaxY = mapHeightTiles * tileHeight - VIEW_HEIGHT;
        // Stays 0 until play rebuilds the active list, so drawView draws no actors that are left
        // over from the old level.
        Actor.activeCount = 0;
        // Stats are recomputed and the player is placed after the new actors exist and before the
        // screen changes back.
        Actor.recalcStats();
        Actor.respawnPlayer();
        // Returns to previousScreenId, which callers set to SCREEN_PLAY after entering the loading
        // screen.
        enterScreen(previousScreenId);
    }

    /**
     * One tick of the play screen: every active actor moves, updates and animates, the goal is
     * checked and the camera follows the player.
     */
    public void play() {
        screenTick++;
        // The array grows to the size of the entity table when it is too small and is reused
        // otherwise, so filling it below cannot overrun.
        if (Actor.activeEntities.length < Actor.entities.length)
            Actor.activeEntities = new Actor[Actor.entities.length];
        Actor.activeCount = 0;
        // The active list is rebuilt every tick. An actor switched on or off takes part from the
        // next tick, and one switched off during this loop still finishes its turn.
        for (int i = 0; i < Actor.entityCount; i++)
            if (Actor.entities[i].active)
                Actor.activeEntities[Actor.activeCount++] = Actor.entities[i];
        // Moving before thinking lets each update settle its actor back onto the ground, so a
        // standing player and a standing monster share one y when the monster compares them.
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor actor = Actor.activeEntities[i];
            actor.applyPhysics();
            actor.update();
            actor.advanceFrame();
        }
        Actor player = Actor.player;
        Actor goal = Actor.goal;
        // gameState is checked again because an update above may have moved to another screen.
        if (gameState == SCREEN_PLAY && goal != null && rectsOverlap(player.posX + player.hitLeft,
                player.posY + player.hitTop, player.posX + player.hitRight, player.posY + player.hitBottom,
                goal.posX + goal.hitLeft, goal.posY + goal.hitTop, goal.posX + goal.hitRight,
                goal.posY + goal.hitBottom)) {
            // While countLiveMonsters(false) is above 0, touching the goal only shows a status
            // line.
            if (Actor.countLiveMonsters(false) > 0) {
                showStatus(Actor.messages[7]);
            } else {
                // levelId moves on and the loading screen reads the next file. The return skips
                // the camera work for a level about to be replaced.
                levelId++;
                enterScreen(SCREEN_LOADING);
                previousScreenId = SCREEN_PLAY;
                return;
            }
        }
        if (gameState == SCREEN_PLAY && isKeyPressed(KEY_MENU))
            openPauseMenu();
        // The aim puts the player at the view's horizontal centre and 5/8 of the way down: 100
        // pixels below the top of the 160-pixel view.
        int aimX = player.posX - VIEW_WIDTH / 2;
        int aimY = player.posY - VIEW_HEIGHT * 5 / 8;
        if (cameraSnap) {
            cameraX = aimX;
            cameraY = aimY;
            cameraSnap = false;
        } else {
            // Each tick closes a quarter of the gap: 80 pixels off moves 20, then 15, and so on.
            // Integer division leaves the camera up to 3 pixels short of its aim.
            cameraX += (aimX - cameraX) / 4;
            cameraY += (aimY - cameraY) / 4;
        }
        // Clamped after easing, so the view never shows past the map's left, right or top edge.
        cameraX = clampInt(cameraX, 0, mapWidthTiles * tileWidth - VIEW_WIDTH);
        cameraY = clampInt(cameraY, 0, cameraMaxY);
    }

    public static void openPauseMenu() {
        menuPage = 0;
        cursor = 0;
        choice = -1;
        enterScreen(SCREEN_PAUSE);
    }

    /**
     * # backs out of a choice, then a page, then the menu.
     */
    public static void pauseMenu() throws Exception {
        if (isKeyPressed(KEY_MENU)) {
            if (choice >= 0) {
                // Backing out of a choice puts the cursor back on the chosen row.
                cursor = choice;
                choice = -1;
            } else if (menuPage != 0) {
                // Backing out of page n puts the cursor on row n - 1 of the menu list, the row
                // that opened it.
                cursor = menuPage - 1;
                menuPage = 0;
            } else {
                enterScreen(SCREEN_PLAY);
            }
            // The return keeps # from also counting as input to the page below.
            return;
        }
        switch (menuPage) {
            case 0:
                if (chooseItem(pauseItems.length)) {
                    // Row 4 saves without leaving the menu. If saveGame throws, the status line is
                    // not shown and run prints the exception.
                    if (cursor == 4) {
                        saveGame();
                        showStatus(Actor.messages[6]);
                    } else if (cursor == 5) {
                        enterScreen(SCREEN_PLAY);
                    } else {
                        // Rows 0 to 3 open pages 1 to 4 with the cursor at the top.
                        menuPage = cursor + 1;
                        cursor = 0;
                    }
                }
                break;

            case 1:
                // choice holds a row of this list, not an inventory slot; stacks[choice] converts
                // it when the action is taken.
                int[] stacks = stackSlots();
                if (choice < 0) {
                    if (chooseItem(stacks.length)) {
                        choice = cursor;
                        cursor = 0;
                    }
                } else if (chooseItem(itemActions.length)) {
                    // After a use or a drop the list may be shorter; drawList clamps the cursor
                    // back into it.
                    Actor.useInventorySlot(stacks[choice], cursor == 1);
                    cursor = 0;
                    choice = -1;
                }
                break;

            case 2:
                if (choice < 0) {
                    if (chooseItem(Actor.skillInfo.length)) {
                        choice = cursor;
                        cursor = 0;
                    }
                } else if (chooseItem(slotNames.length)) {
                    // The skill index is stored as a byte in the chosen quick slot, and the cursor
                    // goes back to that skill's row.
                    Actor.quickSlots[cursor] = (byte) choice;
                    cursor = choice;
                    choice = -1;
                }
                break;

            case 3:
                int[] held = heldTasks();
                // FIRE abandons the task under the cursor at once. The task id is the first short
                // of its slot.
                if (chooseItem(held.length))
                    Actor.abandonTask(Actor.taskSlots[held[cursor]][0]);
                break;

            default:
                break;
        }
    }

    /**
     * The inventory slots that hold a stack, in order.
     */
    public static int[] stackSlots() {
        // The first pass counts and the second pass fills, so the array is exactly as long as the
        // number of stacks. Example: stacks in slots 0 and 2 give {0, 2}.
        int count = 0;
        for (int i = 0; i < Actor.inventory.length; i += 3)
            if (Actor.inventory[i] >= 0)
                count++;
        int[] slots = new int[count];
        count = 0;
        for (int i = 0; i < Actor.inventory.length; i += 3)
            if (Actor.inventory[i] >= 0)
                slots[count++] = i / 3;
        return slots;
    }

    /**
     * The task slots that hold a task, in order.
     */
    public static int[] heldTasks() {
        // Counted and filled the same way as stackSlots.
        int count = 0;
        for (int i = 0; i < Actor.taskSlots.length; i++)
            if (Actor.taskSlots[i] != null)
                count++;
        int[] slots = new int[count];
        count = 0;
        for (int i = 0; i < Actor.taskSlots.length; i++)
            if (Actor.taskSlots[i] != null)
                slots[count++] = i;
        return slots;
    }

    public static int clampInt(int value, int min, int max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    /**
     * Both bounds are inclusive.
     */
    public static int randomInt(int min, int max) {
        // The mask clears the sign bit so the remainder is never negative. Example: min 3 and max
        // 5 give 3 plus a value from 0 to 2. max - min + 1 must be positive.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    public static boolean rectsOverlap(int left, int top, int right, int bottom, int left2, int top2, int right2,
            int bottom2) {
        // Every comparison is inclusive, so rectangles whose edges only touch count as
        // overlapping: a right of 10 and a left2 of 10 overlap.
        return left <= right2 && left2 <= right && top <= bottom2 && top2 <= bottom;
    }

    public static void enterScreen(int id) {
        previousScreenId = gameState;
        gameState = id;
    }

    /**
     * A centred box for about 2 s.
     */
    public static void showMessage(String text) {
        message = text;
        // 30 ticks of 66 ms is 1980 ms.
        messageTimer = 30;
    }

    /**
     * One line at the bottom for about 1 s.
     */
    public static void showStatus(String text) {
        status = text;
        // 15 ticks of 66 ms is 990 ms.
        statusTimer = 15;
    }

    /**
     * hp and mp return to their maxima and the player goes back to the respawn point.
     */
    public static void onPlayerDeath() {
        Actor.hp = Actor.maxHp;
        Actor.mp = Actor.maxMp;
        // The respawn point is copied into the pending point before respawnPlayer runs, so the
        // player returns to that point.
        Actor.pendingRespawnX = Actor.respawnX;
        Actor.pendingRespawnY = Actor.respawnY;
        Actor.respawnPlayer();
    }

    public static boolean isLeftHeld() {
        return isKeyHeld(KEY_LEFT);
    }

    public static boolean isRightHeld() {
        return isKeyHeld(KEY_RIGHT);
    }

    /**
     * A key tapped between two ticks still counts as held for the tick after it went down.
     */
    public static boolean isKeyHeld(int bit) {
        return ((keysHeld | keysPressed) & bit) != 0;
    }

    public static boolean isKeyPressed(int bit) {
        // True only during the single tick after the key went down.
        return (keysPressed & bit) != 0;
    }

    /**
     * The phone keys and the bits they set; the arrow keys and FIRE work as 2, 8, 4, 6 and 5.
     */
    public int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                return 512;
            case KEY_NUM1:
                return 128;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 2;
            case KEY_NUM4:
                return KEY_LEFT;
            case KEY_NUM5:
                return 256;
            case KEY_NUM6:
                return KEY_RIGHT;
            case KEY_NUM7:
                return 32;
            case KEY_NUM8:
                return 16;
            case KEY_NUM9:
                return 8;
            case KEY_STAR:
                return 1024;
            case KEY_POUND:
                return KEY_MENU;
            default:
                break;
        }
        // Any other key falls back to its game action. getGameAction throws
        // IllegalArgumentException for a code that is not a key, and that code maps to no bit.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 16;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return 256;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // The bit goes to both held and latched keys. A release clears only keysHeld, so a press
        // still reaches the next tick.
        keysHeld |= bit;
        keysLatched |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        // A key with no bit gives 0, which leaves keysHeld as it was.
        keysHeld &= ~keyBit(keyCode);
    }

    /**
     * Writes slot currentSave: level id, respawn point, level, exp, hp, mp, bonuses, easyMode,
     * inventory, equipment, quick slots and tasks.
     */
    public static void saveGame() throws Exception {
        // The record's layout must match the reads in loadGame field for field.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(levelId);
        out.writeInt(Actor.respawnX);
        out.writeInt(Actor.respawnY);
        out.writeInt(Actor.level);
        out.writeInt(Actor.exp);
        out.writeInt(Actor.hp);
        out.writeInt(Actor.mp);
        out.writeInt(Actor.attackBonus);
        out.writeInt(Actor.defenseBonus);
        out.writeBoolean(Actor.easyMode);
        // These byte arrays are written raw with no lengths, so their sizes must be the same when
        // the save is loaded.
        out.write(Actor.inventory);
        out.writeShort(Actor.itemCount);
        out.write(Actor.equipSlots);
        out.write(Actor.quickSlots);
        out.write(Actor.taskState);
        for (int i = 0; i < Actor.taskSlots.length; i++) {
            short[] slot = Actor.taskSlots[i];
            // Each task slot is written as a length byte (0 when empty) and then that many shorts.
            // loadGame reads the length as a signed byte, so a slot must hold fewer than 128
            // shorts.
            out.writeByte(slot == null ? 0 : slot.length);
            for (int j = 0; slot != null && j < slot.length; j++)
                out.writeShort(slot[j]);
        }
        out.writeByte(Actor.taskCount);
        byte[] data = bytes.toByteArray();
        // Opening with create set to true makes the store on the first save. Record 1 is the only
        // record: it is added once and overwritten after that.
        RecordStore store = RecordStore.openRecordStore("save" + currentSave, true);
        try {
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Slot 1, the game's save, holds a game.
     */
    public static boolean hasSave() {
        try {
            // This checks only slot 1, whatever currentSave is. A store that does not exist
            // throws, which counts as no save.
            RecordStore store = RecordStore.openRecordStore("save1", false);
            boolean saved = store.getNumRecords() > 0;
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads slot currentSave back; the respawn point becomes the pending one, so the next level
     * load puts the player there.
     */
    public static void loadGame() {
        try {
            // Opened without create, so a slot that was never saved throws. Any failure, including
            // a record that is too short, only shows the exception as a status line and keeps
            // whatever fields were already read.
            RecordStore store = RecordStore.openRecordStore("save" + currentSave, false);
            byte[] data;
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            levelId = in.readInt();
            Actor.pendingRespawnX = in.readInt();
            Actor.pendingRespawnY = in.readInt();
            Actor.level = in.readInt();
            Actor.exp = in.readInt();
            Actor.hp = in.readInt();
            Actor.mp = in.readInt();
            Actor.attackBonus = in.readInt();
            Actor.defenseBonus = in.readInt();
            Actor.easyMode = in.readBoolean();
            // readFully fills the existing arrays in place, so their sizes decide how many bytes
            // are read.
            in.readFully(Actor.inventory);
            Actor.itemCount = in.readShort();
            in.readFully(Actor.equipSlots);
            in.readFully(Actor.quickSlots);
            in.readFully(Actor.taskState);
            for (int i = 0; i < Actor.taskSlots.length; i++) {
                int length = in.readByte();
                // A length of 0 leaves the slot empty, matching the 0 that saveGame writes for a
                // null slot.
                Actor.taskSlots[i] = length == 0 ? null : new short[length];
                for (int j = 0; j < length; j++)
                    Actor.taskSlots[i][j] = in.readShort();
            }
            Actor.taskCount = in.readByte();
        } catch (Exception e) {
            showStatus(e.toString());
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // The whole display is cleared to black each paint, so nothing from the previous screen
        // remains.
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        // Example: a 176 by 208 display puts the view's top-left corner at (24, 24).
        int viewX = (width - VIEW_WIDTH) / 2;
        int viewY = (height - VIEW_HEIGHT) / 2;
        switch (gameState) {
            case SCREEN_TITLE:
                drawList(g, "\u52a8\u4f5c\u89d2\u8272\u626e\u6f14", titleItems);
                break;

            case SCREEN_NEW_GAME:
                drawList(g, "\u65b0\u6e38\u620f", newGameItems);
                break;

            case SCREEN_PAUSE:
                drawPauseMenu(g);
                break;

            case SCREEN_MERCHANT:
                drawItems(g, "\u5546\u4eba\uff1a5 \u5206\u89e3");
                break;

            case SCREEN_PLAY:
            case SCREEN_SCRIPT:
                drawView(g, viewX, viewY);
                // The script's page is drawn on top of the frozen view.
                if (gameState == SCREEN_SCRIPT)
                    ScriptRuntime.draw(g, viewX, viewY, VIEW_WIDTH, VIEW_HEIGHT);
                break;

            // The loading screen, and any screen without a case of its own, shows only the loading
            // text.
            default:
                g.setColor(0xffffff);
                g.drawString("\u8bfb\u53d6\u4e2d", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        // Drawn last, so the status line sits over every screen.
        if (statusTimer > 0 && status != null) {
            g.setColor(0xffff80);
            g.drawString(status, width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * The tiles, every active on-screen actor, a mark over the target, hp and mp, and the message
     * box.
     */
    public void drawView(Graphics g, int viewX, int viewY) {
        // Nothing is drawn until a level has set a player.
        if (Actor.player == null)
            return;
        // Everything up to the matching translate back is drawn in view coordinates and clipped to
        // the view.
        g.translate(viewX, viewY);
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0x203050);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        int columns = tileImage.getWidth() / tileWidth;
        // Rows and columns run from the camera's tile up to the tile under its far edge, one more
        // than fully fits, so half-shown edge tiles are covered. Example: cameraX 40 draws columns
        // 2 to 10.
        for (int row = cameraY / tileHeight; row <= (cameraY + VIEW_HEIGHT) / tileHeight; row++) {
            for (int col = cameraX / tileWidth; col <= (cameraX + VIEW_WIDTH) / tileWidth; col++) {
                // Tiles outside the map are skipped, so a camera near an edge cannot read outside
                // the tables.
                if (row < 0 || col < 0 || row >= mapHeightTiles || col >= mapWidthTiles)
                    continue;
                // The picture number selects a cell of tiles.png counted row by row, as
                // Animation.draw does with frames.
                int picture = tilePictures[row * mapWidthTiles + col];
                if (picture >= 0)
                    g.drawRegion(tileImage, picture % columns * tileWidth, picture / columns * tileHeight, tileWidth,
                            tileHeight, 0, col * tileWidth - cameraX, row * tileHeight - cameraY,
                            Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor actor = Actor.activeEntities[i];
            // Only actors flagged onScreen are drawn. Each gets the camera so it can turn its map
            // position into view coordinates.
            if (actor.active && actor.onScreen)
                actor.draw(g, cameraX, cameraY);
        }
        Actor target = Actor.target;
        if (target != null && target.active) {
            int x = target.posX - cameraX;
            // The triangle's tip sits 3 pixels above the top of the target's hit box, centred on
            // posX.
            int y = target.posY + target.hitTop - cameraY - 3;
            g.setColor(0xffff00);
            g.fillTriangle(x - 4, y - 5, x + 4, y - 5, x, y);
        }
        // The translation and clip are undone before the hp, mp and message lines are drawn, so
        // these go in the display's corners and centre, outside the view.
        g.translate(-viewX, -viewY);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xff6060);
        g.drawString("\u751f\u547d " + Actor.hp + "/" + Actor.maxHp, 1, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x60a0ff);
        g.drawString("\u9b54\u6cd5 " + Actor.mp + "/" + Actor.maxMp, getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
        if (messageTimer > 0 && message != null) {
            // The box is 6 pixels wider than the text on each side and 4 pixels taller above and
            // below, centred on the display.
            int boxWidth = font.stringWidth(message) + 12;
            int boxHeight = font.getHeight() + 8;
            int x = (getWidth() - boxWidth) / 2;
            int y = (getHeight() - boxHeight) / 2;
            g.setColor(0x000040);
            g.fillRect(x, y, boxWidth, boxHeight);
            g.setColor(0xffffff);
            g.drawRect(x, y, boxWidth - 1, boxHeight - 1);
            g.drawString(message, getWidth() / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawPauseMenu(Graphics g) {
        switch (menuPage) {
            case 0:
                drawList(g, "\u83dc\u5355", pauseItems);
                break;

            case 1:
                // While a choice is pending, the page shows the action list under the chosen
                // stack's label.
                if (choice >= 0)
                    drawList(g, itemLabel(stackSlots()[choice]), itemActions);
                else
                    drawItems(g, pauseItems[0]);
                break;

            case 2:
                if (choice >= 0) {
                    drawList(g, Actor.skillInfo[choice][0], slotNames);
                } else {
                    String[] names = new String[Actor.skillInfo.length];
                    for (int i = 0; i < names.length; i++)
                        names[i] = Actor.skillInfo[i][0];
                    // The skill list returns its bottom y, so the description of the skill under
                    // the cursor starts 4 pixels below it.
                    drawText(g, Actor.skillInfo[cursor][1], 4, drawList(g, pauseItems[1], names) + 4, getWidth() - 8);
                }
                break;

            case 3:
                int[] held = heldTasks();
                String[] tasks = new String[held.length];
                for (int i = 0; i < held.length; i++) {
                    short[] slot = Actor.taskSlots[held[i]];
                    // Each row shows the task's name, its progress from slot[2], and its goal from
                    // taskGoals[id][1].
                    tasks[i] = Actor.taskText[slot[0]][0] + " " + slot[2] + "/" + Actor.taskGoals[slot[0]][1];
                }
                int bottom = drawList(g, pauseItems[2] + "\uff1a5 \u653e\u5f03", tasks);
                // The description appears only when a task is listed, since held[cursor] would
                // fail on an empty list.
                if (held.length > 0)
                    drawText(g, Actor.taskText[Actor.taskSlots[held[cursor]][0]][1], 4, bottom + 4, getWidth() - 8);
                break;

            default:
                // Page 4, the status page, lists the player's stats as a list with no action.
                drawList(g, pauseItems[3], new String[] {"\u7b49\u7ea7 " + Actor.level,
                        "\u7ecf\u9a8c " + Actor.exp + "/" + Actor.nextLevelExp, "\u751f\u547d " + Actor.hp + "/" + Actor.maxHp,
                        "\u9b54\u6cd5 " + Actor.mp + "/" + Actor.maxMp, "\u653b\u51fb " + Actor.attackMin + "-" + Actor.attackMax,
                        "\u9632\u5fa1 " + Actor.defense, "\u9b54\u653b " + Actor.skillPower, "\u9b54\u9632 " + Actor.magicDefense});
                break;
        }
    }

    /**
     * Name, quantity and rarity of the stack in an inventory slot.
     */
    public static String itemLabel(int slot) {
        return Actor.equipText[Actor.inventory[slot * 3]][0] + " x" + Actor.inventory[slot * 3 + 1] + " \u54c1"
                + Actor.inventory[slot * 3 + 2];
    }

    /**
     * The inventory's stacks with the text of the one under the cursor: its description, and the
     * line for its rarity where the row has one.
     */
    public void drawItems(Graphics g, String title) {
        int[] slots = stackSlots();
        String[] labels = new String[slots.length];
        for (int i = 0; i < slots.length; i++)
            labels[i] = itemLabel(slots[i]);
        // drawList runs first, so the cursor is clamped before slots[cursor] is read below.
        int bottom = drawList(g, title, labels);
        if (slots.length == 0)
            return;
        String[] text = Actor.equipText[Actor.inventory[slots[cursor] * 3]];
        int rarity = Actor.inventory[slots[cursor] * 3 + 2];
        bottom = drawText(g, text[1], 4, bottom + 4, getWidth() - 8);
        // Rarity r reads entry 2 + r: rarity 1 reads entry 3, so its line shows only when the row
        // has at least 4 entries.
        if (text.length > 2 + rarity)
            drawText(g, text[2 + rarity], 4, bottom, getWidth() - 8);
    }

    /**
     * A heading and a list with the cursor's item marked; a long list scrolls to keep the cursor
     * in its first eight rows. Returns the y below the list.
     */
    public int drawList(Graphics g, String title, String[] items) {
        int lineHeight = font.getHeight() + 2;
        g.setColor(0xffffff);
        g.drawString(title, getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
        // an item used, salvaged or abandoned may have left the cursor past the list's end
        cursor = clampInt(cursor, 0, Math.max(0, items.length - 1));
        // With more than 8 rows, the cursor stays on the eighth row: cursor 10 shows rows 3 to 10.
        int first = Math.max(0, cursor - 7);
        // Starting y at the first row makes an empty list return the same bottom as a list of one
        // row.
        int y = 8 + lineHeight;
        for (int i = first; i < items.length && i < first + 8; i++) {
            y = 8 + lineHeight * (i - first + 1);
            if (i == cursor) {
                g.setColor(0x406080);
                g.fillRect(4, y - 1, getWidth() - 8, lineHeight);
            }
            g.setColor(0xffffff);
            g.drawString(items[i], 8, y, Graphics.TOP | Graphics.LEFT);
        }
        return y + lineHeight;
    }

    /**
     * Draws a number centred at x with its bottom at y. Kind 1 is the damage number over an actor.
     */
    public static void drawNumberBar(Graphics g, int x, int y, int value, int kind) {
        g.setFont(font);
        g.setColor(kind == 1 ? 0xff4040 : 0xffffff);
        g.drawString(String.valueOf(value), x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws text wrapped to width from (x, y); a '|' also breaks the line. Returns the y below the
     * last line.
     */
    public static int drawText(Graphics g, String text, int x, int y, int width) {
        int lineStart = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charWidth = font.charWidth(c);
            // A character that would overflow the width starts the next line, and a '|' ends the
            // line without being drawn. Example: with width 20 and 6-pixel characters, the fourth
            // character would reach 24, so it opens line two.
            if (c == '|' || lineWidth + charWidth > width) {
                g.drawSubstring(text, lineStart, i - lineStart, x, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
                lineStart = c == '|' ? i + 1 : i;
                lineWidth = c == '|' ? 0 : charWidth;
            } else {
                lineWidth += charWidth;
            }
        }
        // The last line is drawn after the loop. Empty text draws nothing visible but still
        // returns y plus one line height.
        g.drawSubstring(text, lineStart, text.length() - lineStart, x, y, Graphics.TOP | Graphics.LEFT);
        return y + font.getHeight();
    }
}
