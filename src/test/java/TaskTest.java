/*
 * Drives the game through GameHarness taps, positioning and ticks, then checks the static state
 * shared by Actor, MainCanvas and ScriptRuntime as NPC tasks move through their states and the
 * tutorial runs. Each test begins with GameHarness.newGame, so each test starts from a fresh game.
 * The talk helper is the common path: it opens an NPC's script, reads its single page and closes
 * it, so the game must be on the play screen before each call. Tasks are expected at state 1 after
 * the offer, 2 once the goal is met and 3 after the reward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TaskTest {
    /**
     * Talks to the NPC at x and returns the script's only page, closing it.
     */
    static String talk(int x) throws Exception {
        // Pressing key 5 while standing at x with y 160 opens the script; the asserts fail the
        // test if no script screen opens or it has more than one page.
        GameHarness.put(x, 160);
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.SCREEN_SCRIPT, MainCanvas.gameState);
        assertEquals(1, ScriptRuntime.pages.size());
        String page = (String) ScriptRuntime.pages.elementAt(0);
        // A second key 5 must return to the play screen, so the next talk call starts from the
        // same state.
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.SCREEN_PLAY, MainCanvas.gameState);
        return page;
    }

    /**
     * A plain substring test through indexOf, so a page matches if it contains the text anywhere.
     */
    static boolean says(String page, String text) {
        return page.indexOf(text) >= 0;
    }

    @Test
    public void killTaskIsOfferedProgressedCompletedWithRewardAndThanked() throws Exception {
        GameHarness.newGame(0);
        assertTrue(says(talk(235), "\u8bc1\u660e"));
        assertEquals(1, Actor.taskState[0]);
        assertTrue(says(talk(235), "\u8fd8\u6ca1\u6709"));
        // Reporting a kill with these arguments must leave the task at 1; only striking down the
        // nearest type-6 actor near 380 moves it to 2.
        Actor.rewardKill(7, 1900, 160);
        assertEquals(1, Actor.taskState[0]);
        GameHarness.strikeDown(GameHarness.nearest(6, 380));
        assertEquals(2, Actor.taskState[0]);
        assertEquals("\u8003\u9a8c\u4efb\u52a1\u5b8c\u6210", MainCanvas.message);
        // Counting before the reward makes the check relative: two more of item 20 after the
        // reward talk, and no more after the thank-you talk.
        int crystals = countItem(20);
        assertTrue(says(talk(235), "\u5956\u52b1"));
        assertEquals(3, Actor.taskState[0]);
        assertEquals(crystals + 2, countItem(20));
        assertEquals(0, Actor.taskCount);
        assertTrue(says(talk(235), "\u591a\u8c22"));
        assertEquals(crystals + 2, countItem(20));
    }

    /**
     * Steps through inventory three ints at a time, reading the id at i and the count at i + 1,
     * and sums every matching slot.
     */
    static int countItem(int id) {
        int count = 0;
        for (int i = 0; i < Actor.inventory.length; i += 3)
            if (Actor.inventory[i] == id)
                count += Actor.inventory[i + 1];
        return count;
    }

    @Test
    public void itemTaskCompletesOnlyWithThreeHeldAndTakesThem() throws Exception {
        GameHarness.newGame(0);
        talk(255);
        // Two items keep the task at 1 and the third raises it to 2 without talking; the final
        // talk takes all three and gives two of item 21.
        Actor.addItem(16, (short) 0, 2, false);
        assertEquals(1, Actor.taskState[1]);
        assertTrue(says(talk(255), "\u4e0d\u591f"));
        assertEquals(2, countItem(16));
        Actor.addItem(16, (short) 0, 1, false);
        assertEquals(2, Actor.taskState[1]);
        talk(255);
        assertEquals(3, Actor.taskState[1]);
        assertEquals(0, countItem(16));
        assertEquals(2, countItem(21));
    }

    @Test
    public void taskIsRefusedWhileAllFiveSlotsAreBusy() throws Exception {
        GameHarness.newGame(0);
        // Five accepted tasks fill every slot, so the offer at 235 is refused; freeing one slot
        // lets it through.
        for (short task = 2; task < 7; task++)
            assertEquals(0, Actor.beginTask(task));
        assertTrue(says(talk(235), "\u592a\u591a"));
        assertEquals(0, Actor.taskState[0]);
        Actor.abandonTask((short) 4);
        assertTrue(says(talk(235), "\u8bc1\u660e"));
    }

    @Test
    public void tutorialGuardsHpUntilTheFirstParryAndShowsItsGuides() throws Exception {
        GameHarness.newGame(2);
        assertTrue(Actor.tutorialMode);
        assertEquals(0, MainCanvas.currentSave);
        GameHarness.put(110, 160);
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(MainCanvas.SCREEN_SCRIPT, MainCanvas.gameState);
        assertTrue(says((String) ScriptRuntime.pages.elementAt(0), "\u62fe\u53d6"));
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.tap(Canvas.KEY_NUM7);
        assertEquals("quick slots wait for the first parry", 4, Actor.stage);
        Actor monster = GameHarness.nearest(6, 380);
        // With stunTimer set, the key 5 strike must leave the monster's health at 600 after three
        // ticks.
        monster.stunTimer = 1000;
        GameHarness.put(monster.posX - 20, 160);
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.ticks(3);
        assertEquals(600, monster.health);
        monster.stunTimer = 0;
        GameHarness.put(monster.posX - 25, 160);
        // Waits up to 40 ticks for the monster to attack; player hp must still be 210.
        for (int i = 0; i < 40 && Actor.parryTimer == 0; i++)
            GameHarness.ticks(1);
        assertEquals(210, Actor.hp);
        GameHarness.tap(Canvas.KEY_NUM4);
        for (int i = 0; i < 15 && MainCanvas.gameState == MainCanvas.SCREEN_PLAY; i++)
            GameHarness.ticks(1);
        assertTrue(says((String) ScriptRuntime.pages.elementAt(0), "\u62db\u67b6\u6210\u529f"));
        assertFalse(Actor.skillsLocked);
        assertFalse(monster.active);
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.ticks(10);
        GameHarness.tap(Canvas.KEY_NUM7);
        assertTrue(says((String) ScriptRuntime.pages.elementAt(0), "\u5feb\u6377\u952e7"));
        assertEquals(18, Actor.stage);
        GameHarness.tap(Canvas.KEY_NUM5);
        // Deactivates every entity below type 21 except the nearest type-6 one near 450, then
        // kills that one, so the page opened within 20 ticks must contain the expected text.
        for (int i = 0; i < Actor.entityCount; i++)
            if (Actor.entities[i].type < 21 && Actor.entities[i] != GameHarness.nearest(6, 450))
                Actor.entities[i].active = false;
        Actor last = GameHarness.nearest(6, 450);
        last.health = 0;
        last.setState(6, true);
        for (int i = 0; i < 20 && MainCanvas.gameState == MainCanvas.SCREEN_PLAY; i++)
            GameHarness.ticks(1);
        assertTrue(says((String) ScriptRuntime.pages.elementAt(0), "\u6e05\u9664"));
    }
}
