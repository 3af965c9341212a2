/*
 * Boots the game once per run in headless MicroEmulator, then stops and joins its thread so the
 * canvas only ticks when a test calls tick. Every start resets input, cursor and screen and
 * reseeds random with 2, so each test sees the same title screen and the same random draws. The
 * other helpers drive the canvas through key taps and ticks and look entities up in Actor's static
 * table.
 */
import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run, headless in MicroEmulator, through GameMidlet; then stops its
 * thread so that each test steps MainCanvas.tick itself.
 */
public class GameHarness {
    public static MainCanvas canvas;

    public static MainCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            canvas = ((GameMidlet) MIDletBridge.getCurrentMIDlet()).canvas;
            // The thread is read before stop and joined after it, so no tick of its own can
            // overlap a test's.
            Thread thread = canvas.thread;
            canvas.stop();
            thread.join();
        }
        MainCanvas.keysHeld = 0;
        MainCanvas.keysLatched = 0;
        MainCanvas.cursor = 0;
        MainCanvas.gameState = MainCanvas.SCREEN_TITLE;
        // A fixed seed makes random-driven behaviour repeat the same way in every run.
        MainCanvas.random.setSeed(2);
        return canvas;
    }

    /**
     * From the title: new game, then the choice'th item of the new-game screen, then the loading
     * tick.
     */
    public static void newGame(int choice) throws Exception {
        start();
        tap(Canvas.KEY_NUM5);
        for (int i = 0; i < choice; i++)
            tap(Canvas.KEY_NUM8);
        tap(Canvas.KEY_NUM5);
        ticks(1);
    }

    public static void ticks(int count) throws Exception {
        for (int i = 0; i < count; i++)
            canvas.tick();
    }

    public static void tap(int keyCode) throws Exception {
        // The key is down for exactly one tick. Tests that need a key held across ticks call
        // keyPressed and keyReleased themselves.
        canvas.keyPressed(keyCode);
        canvas.tick();
        canvas.keyReleased(keyCode);
    }

    /**
     * Puts the player standing at (x, y) and the camera on it.
     */
    public static void put(int x, int y) throws Exception {
        Actor.player.posX = x;
        Actor.player.posY = y;
        Actor.player.velX = 0;
        Actor.player.velY = 0;
        Actor.lastX = x;
        Actor.lastY = y;
        // Places the camera on the player by the tick below.
        MainCanvas.cameraSnap = true;
        ticks(1);
    }

    /**
     * Holds the monster still at 1 health and fells it with one blow from 20 px to its left.
     */
    public static void strikeDown(Actor monster) throws Exception {
        monster.stunTimer = 1000;
        monster.health = 1;
        put(monster.posX - 20, 160);
        tap(Canvas.KEY_NUM5);
        // Two more ticks let the kill resolve, so its exp, heal and drop are in place when this
        // returns.
        ticks(2);
    }

    /**
     * A new game with the level-0 type-6 monster at 380 held still 60 px ahead of the player and
     * chosen as the target with 0.
     */
    public static Actor targetHeldMonster() throws Exception {
        newGame(0);
        Actor monster = nearest(6, 380);
        monster.stunTimer = 1000;
        put(monster.posX - 60, 160);
        tap(Canvas.KEY_NUM0);
        return monster;
    }

    /**
     * Returns the first match in table order among active entities only, or null when none
     * matches.
     */
    public static Actor find(int type, int state) {
        for (int i = 0; i < Actor.entityCount; i++)
            if (Actor.entities[i].type == type && Actor.entities[i].state == state && Actor.entities[i].active)
                return Actor.entities[i];
        return null;
    }

    /**
     * Ignores active, so it can return an inactive actor. Ties keep the earlier one, and it
     * returns null when no actor has the type.
     */
    public static Actor nearest(int type, int x) {
        Actor found = null;
        for (int i = 0; i < Actor.entityCount; i++) {
            Actor actor = Actor.entities[i];
            if (actor.type == type && (found == null || Math.abs(actor.posX - x) < Math.abs(found.posX - x)))
                found = actor;
        }
        return found;
    }
}
