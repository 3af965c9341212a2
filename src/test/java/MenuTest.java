/*
 * Drives the pause menu and merchant screens by key: # opens or backs out of the pause menu, 8
 * moves down a list and 5 confirms. A paint follows each step, so every screen's drawing also
 * runs. Tests then check the effect on Actor's statics. Inventory entries are three bytes, item
 * id, count and the third argument of addItem, so entry 0 sits at inventory[0..2] and entry 1
 * starts at inventory[3].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    static void paint() {
        PlayTest.paint();
    }

    /**
     * From play: # opens the pause menu, then the page'th entry of its list.
     */
    static void openPage(int page) throws Exception {
        GameHarness.tap(Canvas.KEY_POUND);
        assertEquals(MainCanvas.SCREEN_PAUSE, MainCanvas.gameState);
        for (int i = 0; i < page; i++)
            GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        paint();
    }

    /**
     * On an open list: the row'th entry, then the action'th entry of its choices.
     */
    static void choose(int row, int action) throws Exception {
        for (int i = 0; i < row; i++)
            GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        paint();
        for (int i = 0; i < action; i++)
            GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        paint();
    }

    static void backToPlay() throws Exception {
        // Each # backs out one level, so this ends however deep the menu is and must land in play.
        while (MainCanvas.gameState == MainCanvas.SCREEN_PAUSE)
            GameHarness.tap(Canvas.KEY_POUND);
        assertEquals(MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
    }

    @Test
    public void equipArmourSwapsTheOldPieceBackAndRaisesDefence() throws Exception {
        GameHarness.newGame(0);
        Actor.addItem(9, (short) 0, 1, false);
        Actor.addItem(10, (short) 1, 1, false);
        int defense = Actor.defense;
        openPage(0);
        // Equipping item 9 puts it in slot 4 for +10 defence and moves item 10 up to entry 0.
        choose(0, 0);
        assertEquals(9, Actor.equipSlots[4]);
        assertEquals(defense + 10, Actor.defense);
        assertEquals(10, Actor.inventory[0]);
        // Equipping item 10 swaps 9 back into the inventory, slot 5 takes 10's third field, 1, and
        // defence ends 20 above where it began.
        choose(0, 0);
        assertEquals(10, Actor.equipSlots[4]);
        assertEquals(1, Actor.equipSlots[5]);
        assertEquals(defense + 20, Actor.defense);
        assertEquals(9, Actor.inventory[0]);
        assertEquals(1, Actor.itemCount);
        // The fourth entry of the pause list opens menuPage 4.
        GameHarness.tap(Canvas.KEY_POUND);
        for (int i = 0; i < 3; i++)
            GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        paint();
        assertEquals(4, MainCanvas.menuPage);
        backToPlay();
    }

    @Test
    public void crystalRaisesAttackAndDropPutsAPickupOnTheMap() throws Exception {
        GameHarness.newGame(0);
        // Put at 1900 so the dropped item can be found as the pickup nearest there.
        GameHarness.put(1900, 160);
        Actor.addItem(20, (short) 0, 2, false);
        Actor.addItem(16, (short) 0, 1, false);
        int attack = Actor.attackMin;
        openPage(0);
        // Using the crystal, item 20, raises attackMin by 1 and takes one of its two.
        choose(0, 0);
        assertEquals(attack + 1, Actor.attackMin);
        assertEquals(1, Actor.inventory[1]);
        choose(1, 0);
        assertEquals("items without a use change nothing", 1, Actor.inventory[4]);
        // The second action drops the last crystal: entry 0 becomes item 16, and a pickup whose
        // state is the item id, 20, appears on the map.
        choose(0, 1);
        assertEquals(16, Actor.inventory[0]);
        backToPlay();
        Actor pickup = GameHarness.nearest(22, 1900);
        assertTrue(pickup.active);
        assertEquals(20, pickup.state);
    }

    @Test
    public void skillSetOnAQuickSlotCastsFromItsKey() throws Exception {
        GameHarness.targetHeldMonster();
        openPage(1);
        // Puts row 5 of the skill list on quick slot 0; cast from 7, it costs 30 mp.
        choose(5, 0);
        assertEquals(5, Actor.quickSlots[0]);
        backToPlay();
        GameHarness.tap(Canvas.KEY_NUM7);
        assertTrue(Actor.thunder.active);
        assertEquals(210 - 30, Actor.mp);
    }

    @Test
    public void abandonedTaskLeavesTheListAndCanBeOfferedAgain() throws Exception {
        GameHarness.newGame(0);
        Actor.beginTask((short) 0);
        Actor.beginTask((short) 1);
        openPage(2);
        // On the task list, 5 abandons the selected task at once, so task 1's state returns to 0
        // and beginTask takes it again with 0.
        GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        paint();
        assertEquals(0, Actor.taskState[1]);
        assertEquals(1, Actor.taskCount);
        assertEquals(0, Actor.beginTask((short) 1));
        backToPlay();
    }

    @Test
    public void saveShowsItsMessageAndKeepsEverySavedField() throws Exception {
        // An easy-mode game; every field set here must survive the save and the load below.
        GameHarness.newGame(1);
        GameHarness.put(600, 160);
        Actor.level = 3;
        Actor.exp = 123;
        Actor.mp = 45;
        Actor.attackBonus = 2;
        Actor.defenseBonus = 4;
        Actor.addItem(11, (short) 3, 1, false);
        Actor.equipSlots[4] = 9;
        Actor.quickSlots[2] = 6;
        Actor.beginTask((short) 4);
        Actor.taskState[7] = 3;
        openPage(4);
        assertEquals(Actor.messages[6], MainCanvas.status);
        // easy mode may have restored some mp on the tick that opened the menu
        int mp = Actor.mp;
        // Copied before newGame(0) overwrites the inventory.
        byte[] inventory = (byte[]) Actor.inventory.clone();
        GameHarness.newGame(0);
        // Back to the title, then 8 and 5 pick continue, and a tick loads the save.
        GameHarness.start();
        GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.ticks(1);
        assertEquals(3, Actor.level);
        assertEquals(123, Actor.exp);
        assertEquals(mp, Actor.mp);
        assertEquals(2, Actor.attackBonus);
        assertEquals(4, Actor.defenseBonus);
        assertTrue(Actor.easyMode);
        assertTrue(java.util.Arrays.equals(inventory, Actor.inventory));
        assertEquals(1, Actor.itemCount);
        assertEquals(9, Actor.equipSlots[4]);
        assertEquals(6, Actor.quickSlots[2]);
        assertEquals(4, Actor.taskSlots[0][0]);
        assertEquals(1, Actor.taskCount);
        assertEquals(3, Actor.taskState[7]);
    }

    @Test
    public void merchantSalvagesEquipmentByTierAndRefusesCrystals() throws Exception {
        GameHarness.newGame(0);
        Actor.addItem(21, (short) 0, 1, false);
        Actor.addItem(3, (short) 0, 1, false);
        Actor.addItem(12, (short) 0, 1, false);
        // Standing on the merchant, 5 opens its screen.
        GameHarness.put(Actor.merchant.posX, 160);
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.SCREEN_MERCHANT, MainCanvas.gameState);
        paint();
        GameHarness.tap(Canvas.KEY_NUM5);
        // Row 0 is item 21, which the merchant refuses, so its count stays 1.
        assertEquals("\u8be5\u7269\u54c1\u65e0\u6cd5\u5206\u89e3", MainCanvas.status);
        assertEquals(1, Actor.inventory[1]);
        GameHarness.tap(Canvas.KEY_NUM8);
        // Row 1, item 3, becomes 3 of item 20 in place.
        GameHarness.tap(Canvas.KEY_NUM5);
        // top attack 240 stops at the 250 threshold, tier 2: 3 attack crystals
        assertEquals(20, Actor.inventory[3]);
        assertEquals(3, Actor.inventory[4]);
        // Row 2, item 12, pays item 21, which merges into entry 0 instead of taking a new entry.
        GameHarness.tap(Canvas.KEY_NUM8);
        GameHarness.tap(Canvas.KEY_NUM5);
        // defence 40 stops at the 40 threshold, tier 1: 2 more defence crystals
        assertEquals(3, Actor.inventory[1]);
        paint();
        GameHarness.tap(Canvas.KEY_POUND);
        // # leaves the merchant straight back to play.
        assertEquals(MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
    }
}
