/*
 * Plays through the non-combat parts of levels 0 and 1 with GameHarness: title and new game,
 * movement keys, slopes and a moving platform, and scripts from a trigger, a sign and an NPC. It
 * also covers saving and continuing, the goal and boss, and easy mode. Each test starts its own
 * game because the state it checks lives in Actor and MainCanvas statics. paint renders to an
 * off-screen image so the drawing code runs without a display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {
    static void paint() {
        MainCanvas canvas = GameHarness.canvas;
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    @Test
    public void startShowsTheTitleAndNewGameLoadsLevelZero() throws Exception {
        GameHarness.start();
        paint();
        assertEquals(MainCanvas.SCREEN_TITLE, MainCanvas.gameState);
        GameHarness.newGame(0);
        assertEquals(MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
        assertEquals(0, MainCanvas.levelId);
        // A new game puts the player at 40 with 210 hp; -1 marks an empty equipment slot and an
        // empty inventory.
        assertEquals(40, Actor.player.posX);
        assertEquals(210, Actor.hp);
        assertEquals(0, Actor.equipSlots[8]);
        assertEquals(-1, Actor.equipSlots[0]);
        assertEquals(-1, Actor.inventory[0]);
        assertFalse(Actor.easyMode);
        paint();
    }

    @Test
    public void walkDashJumpAirJumpAndCrouch() throws Exception {
        GameHarness.newGame(0);
        GameHarness.put(1900, 160);
        GameHarness.ticks(3);
        GameHarness.canvas.keyPressed(Canvas.KEY_NUM6);
        GameHarness.ticks(5);
        assertEquals(0, Actor.stage);
        // Five ticks of holding 6 walk 24 px, from 1900 to 1924, in stage 0.
        assertEquals(1924, Actor.player.posX);
        GameHarness.canvas.keyReleased(Canvas.KEY_NUM6);
        GameHarness.ticks(1);
        // Pressing 6 again right after release is a double tap, which gives the dash, stage 1; it
        // ends back in stage 4 within 15 ticks.
        GameHarness.canvas.keyPressed(Canvas.KEY_NUM6);
        GameHarness.ticks(1);
        GameHarness.canvas.keyReleased(Canvas.KEY_NUM6);
        assertEquals(1, Actor.stage);
        GameHarness.ticks(15);
        assertEquals(4, Actor.stage);
        GameHarness.tap(Canvas.KEY_NUM2);
        assertEquals(2, Actor.stage);
        assertTrue(Actor.player.velY < 0);
        GameHarness.ticks(3);
        // 3 in the air is the air jump, stage 8, and a second 2 afterwards changes nothing.
        GameHarness.tap(Canvas.KEY_NUM3);
        assertEquals(8, Actor.stage);
        assertFalse(Actor.player.facingLeft);
        GameHarness.ticks(2);
        GameHarness.tap(Canvas.KEY_NUM2);
        assertEquals("one air jump only", 8, Actor.stage);
        GameHarness.ticks(30);
        assertEquals(4, Actor.stage);
        assertEquals(160, Actor.lastY);
        // Holding 8 crouches into stage 10, and the player stands again one tick after release.
        GameHarness.canvas.keyPressed(Canvas.KEY_NUM8);
        GameHarness.ticks(2);
        assertEquals(10, Actor.stage);
        GameHarness.canvas.keyReleased(Canvas.KEY_NUM8);
        GameHarness.ticks(1);
        assertEquals(4, Actor.stage);
    }

    @Test
    public void playerLandsOnSlopesAndRidesThePlatform() throws Exception {
        GameHarness.newGame(0);
        GameHarness.put(500, 140);
        GameHarness.ticks(6);
        // Row 10, column 500 / 16 = 31, carries flag 3, and the player dropped at x 500 lands at y
        // 160 on it.
        assertEquals(3, MainCanvas.tileFlags[10 * MainCanvas.mapWidthTiles + 500 / 16]);
        assertEquals(160, Actor.lastY);
        assertEquals(4, Actor.stage);
        Actor platform = GameHarness.find(113, 0);
        // 4 px above the platform's top, so the player lands on it within three ticks and
        // Actor.platform points at it.
        GameHarness.put(platform.posX, platform.posY + platform.hitTop - 4);
        GameHarness.ticks(3);
        assertEquals(platform, Actor.platform);
        int offset = Actor.player.posX - platform.posX;
        GameHarness.ticks(10);
        assertEquals(platform.posY + platform.hitTop, Actor.lastY);
        // Riding keeps the player's offset from the platform fixed while it moves.
        assertEquals(offset, Actor.player.posX - platform.posX);
        // a platform whose level record sets its facing flag moves the other way, and so does its rider
        platform.facingLeft = true;
        GameHarness.ticks(10);
        assertEquals(offset, Actor.player.posX - platform.posX);
    }

    @Test
    public void triggerSignAndNpcShowTheirScripts() throws Exception {
        GameHarness.newGame(0);
        // Walking into x 290 fires a trigger whose script has two pages; each 5 turns a page, and
        // the second one returns to play.
        GameHarness.put(290, 160);
        assertEquals(MainCanvas.SCREEN_SCRIPT, MainCanvas.gameState);
        assertEquals(2, ScriptRuntime.pages.size());
        paint();
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.SCREEN_SCRIPT, MainCanvas.gameState);
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
        // The sign at 90 opens by itself, and its first page has a '5' past index 0.
        GameHarness.put(90, 160);
        assertEquals(MainCanvas.SCREEN_SCRIPT, MainCanvas.gameState);
        assertTrue(((String) ScriptRuntime.pages.elementAt(0)).indexOf('5') > 0);
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.tap(Canvas.KEY_NUM5);
        // At 160 nothing opens until 5 is pressed, which starts the NPC's two-page script.
        GameHarness.put(160, 160);
        assertEquals(MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.SCREEN_SCRIPT, MainCanvas.gameState);
        assertEquals(2, ScriptRuntime.pages.size());
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.tap(Canvas.KEY_NUM5);
        // Id 999 has no block, so the script has no pages and play resumes on the next tick.
        Actor.showGuide(999, true);
        GameHarness.ticks(1);
        assertEquals("a script the text lacks ends at once", MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
    }

    @Test
    public void continueWithoutASaveOffersANewGameAndWithOneRestoresIt() throws Exception {
        try {
            // Deleting save1 first means continue finds no save and goes to the new-game screen.
            RecordStore.deleteRecordStore("save1");
        } catch (Exception e) {
            // no save yet
        }
        GameHarness.start();
        GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.SCREEN_NEW_GAME, MainCanvas.gameState);
        GameHarness.newGame(1);
        GameHarness.put(600, 160);
        Actor.exp = 345;
        Actor.hp = 77;
        Actor.addItem(9, (short) 2, 1, false);
        // The fields are overwritten after saving, so the asserts pass only if continue reloads
        // them.
        MainCanvas.saveGame();
        Actor.exp = 0;
        Actor.easyMode = false;
        Actor.inventory[0] = -1;
        GameHarness.start();
        GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.ticks(1);
        assertEquals(MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
        assertEquals(345, Actor.exp);
        assertEquals(77, Actor.hp);
        assertTrue(Actor.easyMode);
        assertEquals(9, Actor.inventory[0]);
        assertEquals(2, Actor.inventory[2]);
        // The save keeps hp and exp, but the player comes back at 40, not at 600.
        assertEquals(40, Actor.player.posX);
    }

    @Test
    public void goalWaitsForTheMonstersThenLeadsToTheBoss() throws Exception {
        GameHarness.newGame(0);
        // While level-0 monsters are alive, the goal only shows messages[7].
        GameHarness.put(Actor.goal.posX, 160);
        assertEquals(Actor.messages[7], MainCanvas.status);
        assertEquals(0, MainCanvas.levelId);
        // Switching off every entity with type below 21 lets the goal take the player to level 1
        // within two ticks.
        for (int i = 0; i < Actor.entityCount; i++)
            if (Actor.entities[i].type < 21)
                Actor.entities[i].active = false;
        GameHarness.ticks(2);
        assertEquals(1, MainCanvas.levelId);
        assertEquals(MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
        Actor boss = GameHarness.nearest(20, 420);
        assertTrue(boss.active);
        GameHarness.put(boss.posX - 115, 160);
        // Waits for the boss to enter state 12 and then leave it; it ends 40 px to the player's
        // left.
        for (int i = 0; i < 30 && boss.state != 12; i++)
            GameHarness.ticks(1);
        for (int i = 0; i < 30 && boss.state == 12; i++)
            GameHarness.ticks(1);
        assertEquals(Actor.player.posX - 40, boss.posX);
        // Health 6000 and a reset to state 0 start its next phase on the next tick: phaseCount 1,
        // messages[5] as when the summoner calls for help, and an active type-12 entity in state
        // 1.
        boss.health = 6000;
        boss.setState(0, true);
        GameHarness.ticks(1);
        assertEquals(1, boss.phaseCount);
        assertEquals(Actor.messages[5], MainCanvas.status);
        assertNotNull(GameHarness.find(12, 1));
        paint();
    }

    @Test
    public void easyModeRaisesStatsHealsLessAndRestoresMp() throws Exception {
        GameHarness.newGame(1);
        assertTrue(Actor.easyMode);
        // Easy mode gives 220 max hp and an attackMin of (20 + 65) / 2 = 42.
        assertEquals(220, Actor.maxHp);
        assertEquals((20 + 65) / 2, Actor.attackMin);
        GameHarness.put(1900, 160);
        Actor.mp = 0;
        GameHarness.ticks(10);
        // From 0, ten ticks restore 5% of 220, which is 11 mp.
        assertEquals(220 * 5 / 100, Actor.mp);
        Actor.hp = 100;
        Actor.rewardKill(6, 1900, 160);
        // A kill heals 10% of 220 here, which is 22, against 15% on normal.
        assertEquals(100 + 220 * 10 / 100, Actor.hp);
    }
}
