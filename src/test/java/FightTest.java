/*
 * Exercises combat end to end through GameHarness. Each test starts a fresh level-0 game, places
 * the player beside a monster chosen by type and nearest x, presses keys with tap, steps ticks,
 * and then checks Actor's static fields and MainCanvas.status. That state is static and shared
 * between tests, so every test begins with newGame. Helpers set stunTimer to hold a monster still,
 * so the player's blows land the same way each run. Numbers such as 210 for hp and mp are the
 * level-0 starting values the tests rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightTest {
    /**
     * Counts only active entities, so a count taken before and after an action shows what the
     * action spawned.
     */
    static int countActive(int type) {
        int count = 0;
        for (int i = 0; i < Actor.entityCount; i++)
            if (Actor.entities[i].type == type && Actor.entities[i].active)
                count++;
        return count;
    }

    /**
     * Ticks until the player stands again, at most 20 ticks.
     */
    static void untilStanding() throws Exception {
        // Bounded, so a stuck stage fails the assert instead of hanging the run.
        for (int i = 0; i < 20 && Actor.stage != 4; i++)
            GameHarness.ticks(1);
        assertEquals(4, Actor.stage);
    }

    /**
     * A level-0 type-6 monster held still, with the player 20 px to its left facing it.
     */
    static Actor heldMonster(int x) throws Exception {
        GameHarness.newGame(0);
        Actor monster = GameHarness.nearest(6, x);
        monster.stunTimer = 1000;
        GameHarness.put(monster.posX - 20, 160);
        return monster;
    }

    /**
     * The level-0 type-6 monster at 450 with the player 25 px to its left, inside its attack
     * range and out of its body.
     */
    static Actor withinReach() throws Exception {
        GameHarness.newGame(0);
        Actor monster = GameHarness.nearest(6, 450);
        GameHarness.put(monster.posX - 25, 160);
        return monster;
    }

    @Test
    public void fiveStrikesAThreeHitCombo() throws Exception {
        Actor monster = heldMonster(380);
        // Each press of 5 starts the next strike of the combo, stages 15, 16 and 17, and
        // comboCount is back at 0 after the third.
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(15, Actor.stage);
        untilStanding();
        assertEquals(1, Actor.comboCount);
        assertTrue(monster.health < 600);
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(16, Actor.stage);
        untilStanding();
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals(17, Actor.stage);
        untilStanding();
        assertEquals(0, Actor.comboCount);
        // the third strike hits on two frames
        assertEquals(4, monster.hitCounter);
    }

    @Test
    public void theFirstSwordCritsForDoubleDamage() throws Exception {
        Actor monster = heldMonster(380);
        // Enough health that up to 40 blows cannot kill it before a critical hit shows.
        monster.health = 100000;
        assertEquals(0, Actor.equipSlots[8]);
        // Strikes until state 3, which the asserts below pair with messages[4] and a blow above
        // attackMax.
        for (int i = 0; i < 40 && monster.state != 3; i++) {
            int health = monster.health;
            // no counterattack: its wind-up would take the blows uninterrupted
            monster.hitCounter = 0;
            GameHarness.tap(Canvas.KEY_NUM5);
            untilStanding();
        }
        assertEquals(3, monster.state);
        assertEquals(Actor.messages[4], MainCanvas.status);
        assertTrue(monster.lastDamage > Actor.attackMax);
    }

    @Test
    public void killDropsAnItemGivesExpHealsAndLevelsUp() throws Exception {
        GameHarness.newGame(0);
        Actor monster = GameHarness.nearest(6, 380);
        Actor second = GameHarness.nearest(6, 450);
        Actor.hp = 100;
        int pickups = countActive(22);
        GameHarness.strikeDown(monster);
        assertEquals(0, monster.health);
        // Each kill gives 100 exp and heals 15% of the 210 max hp: 100 + 31 = 131.
        assertEquals(100, Actor.exp);
        assertEquals(100 + 210 * 15 / 100, Actor.hp);
        assertEquals(pickups + 1, countActive(22));
        // The felled monster is inactive after 30 more ticks.
        GameHarness.ticks(30);
        assertFalse(monster.active);
        // 1350 plus the kill's 100 lifts the player to level 2; exp then reads 0 and hp is
        // refilled to maxHp.
        Actor.exp = 1350;
        GameHarness.strikeDown(second);
        assertEquals(2, Actor.level);
        assertEquals(0, Actor.exp);
        assertEquals(Actor.maxHp, Actor.hp);
        assertEquals("\u5347\u7ea7\uff01", MainCanvas.message);
    }

    @Test
    public void monsterCounterattacksAfterItsHitCount() throws Exception {
        Actor monster = heldMonster(380);
        // Released from the hold, with hitCounter preset to 8 so that this one strike brings it to
        // its counterattack, state 7, within a tick.
        monster.stunTimer = 0;
        monster.hitCounter = 8;
        // Set facing left first, so the assert shows the counterattack set its facing to the
        // player's.
        monster.facingLeft = true;
        GameHarness.tap(Canvas.KEY_NUM5);
        GameHarness.ticks(1);
        assertEquals(7, monster.state);
        assertEquals(Actor.player.facingLeft, monster.facingLeft);
    }

    @Test
    public void meleeMonsterApproachesWindsUpAndHitsWithKnockback() throws Exception {
        GameHarness.newGame(0);
        Actor monster = GameHarness.nearest(6, 380);
        // 70 px away on the same y; three ticks must close that gap.
        GameHarness.put(monster.posX - 70, 160);
        GameHarness.ticks(3);
        assertTrue("it walks toward a player on its own y", monster.posX - Actor.player.posX < 70);
        boolean woundUp = false;
        // Runs until the first hit lowers hp from 210, recording whether state 7, the wind-up, was
        // seen on any tick before it.
        for (int i = 0; i < 60 && Actor.hp == 210; i++) {
            GameHarness.ticks(1);
            woundUp |= monster.state == 7;
        }
        assertTrue(woundUp);
        assertTrue(Actor.hp < 210);
        assertEquals(3, Actor.stage);
        assertTrue(Actor.player.hitStun > 0);
        // Knockback is to the left, away from the monster standing on the player's right.
        assertEquals(-1536, Actor.player.velX);
    }

    @Test
    public void turningAwayDuringTheWindUpParriesAndRestoresMp() throws Exception {
        withinReach();
        Actor.mp = 50;
        // Waits for the parry window that the wind-up opens; hintMark must be active once it does.
        for (int i = 0; i < 40 && Actor.parryTimer == 0; i++)
            GameHarness.ticks(1);
        assertTrue(Actor.hintMark.active);
        // 4 turns the player away from the monster on its right, which is the parry.
        GameHarness.tap(Canvas.KEY_NUM4);
        assertEquals(6, Actor.stage);
        for (int i = 0; i < 15 && Actor.stage == 6; i++)
            GameHarness.ticks(1);
        assertEquals(7, Actor.stage);
        // A parry restores 40% of 210: 50 + 84 = 134, and no hp is lost.
        assertEquals(50 + 210 * 40 / 100, Actor.mp);
        assertEquals(210, Actor.hp);
        assertEquals(Actor.messages[3], MainCanvas.status);
    }

    @Test
    public void deathAndFallingRespawnThePlayer() throws Exception {
        withinReach();
        // One hp, so the next hit is fatal and stage 5 follows.
        Actor.hp = 1;
        for (int i = 0; i < 40 && Actor.stage != 5; i++)
            GameHarness.ticks(1);
        assertEquals(0, Actor.hp);
        // 22 ticks carry the player from death to the respawn point with full hp.
        GameHarness.ticks(22);
        assertEquals(Actor.maxHp, Actor.hp);
        assertEquals(Actor.respawnX, Actor.player.posX);
        // The platform entity, type 113, is moved to x 930. The player then drops from 990, 150
        // and must come back at 40 with full hp.
        GameHarness.find(113, 0).posX = 930;
        Actor.hp = 50;
        GameHarness.put(990, 150);
        for (int i = 0; i < 40 && Actor.player.posX != Actor.respawnX; i++)
            GameHarness.ticks(1);
        assertEquals(40, Actor.player.posX);
        assertEquals(Actor.maxHp, Actor.hp);
    }

    @Test
    public void rangedMonstersShootAndFlyersTakeOff() throws Exception {
        GameHarness.newGame(0);
        GameHarness.put(560, 160);
        Actor.hp = 100000;
        // Waits for an active type-27 entity in state 0, the shot.
        for (int i = 0; i < 80 && GameHarness.find(27, 0) == null; i++)
            GameHarness.ticks(1);
        assertNotNull(GameHarness.find(27, 0));
        Actor flyer = GameHarness.nearest(18, 720);
        Actor swooper = GameHarness.nearest(19, 800);
        // At 700 the player is close to the type-18 flyer near 720 and the type-19 swooper near
        // 800, and both start chasing.
        GameHarness.put(700, 160);
        GameHarness.ticks(3);
        assertTrue(flyer.chasing);
        assertTrue(swooper.chasing);
    }

    @Test
    public void summonerCallsForHelpBelowSeventyPercent() throws Exception {
        GameHarness.newGame(0);
        Actor summoner = GameHarness.nearest(0, 1520);
        GameHarness.put(1300, 160);
        int helpers = countActive(6);
        // 2000 is taken as below seventy percent of the summoner's health, so two ticks later two
        // more type-6 monsters are active.
        summoner.health = 2000;
        GameHarness.ticks(2);
        assertEquals(helpers + 2, countActive(6));
        assertEquals(Actor.messages[5], MainCanvas.status);
    }

    @Test
    public void arenaLocksUntilItsMonstersDieThenShowsTheArrow() throws Exception {
        GameHarness.newGame(0);
        GameHarness.put(1090, 160);
        // Stepping in at 1090 locks the play area between 1040 and 1360.
        assertEquals(1040, MainCanvas.areaLeft);
        assertEquals(1360, MainCanvas.areaRight);
        // With the type-7 monster switched off and the type-6 one felled, the lock lifts to
        // 0..mapRight and the arrow appears.
        GameHarness.nearest(7, 1300).active = false;
        GameHarness.strikeDown(GameHarness.nearest(6, 1220));
        assertEquals(0, MainCanvas.areaLeft);
        assertEquals(MainCanvas.mapRight, MainCanvas.areaRight);
        assertTrue(Actor.warningArrow.active);
    }

    @Test
    public void targetChangeAndQuickSlotSkills() throws Exception {
        Actor monster = GameHarness.targetHeldMonster();
        assertEquals(monster, Actor.target);
        // 7 casts quick slot 0: stage 18, at a cost of 50 mp.
        GameHarness.tap(Canvas.KEY_NUM7);
        assertEquals(18, Actor.stage);
        assertEquals(210 - 50, Actor.mp);
        untilStanding();
        Actor.quickSlots[1] = 5;
        int health = monster.health;
        // 9 casts slot 1, here skill 5, the thunder; once it ends, the damage dealt is skillPower
        // times 150%.
        GameHarness.tap(Canvas.KEY_NUM9);
        assertEquals(13, Actor.stage);
        assertTrue(Actor.thunder.active);
        for (int i = 0; i < 20 && Actor.thunder.active; i++)
            GameHarness.ticks(1);
        assertEquals(health - Actor.skillPower * 150 / 100, monster.health);
        untilStanding();
        Actor.quickSlots[2] = 6;
        monster.stunTimer = 0;
        // * casts slot 2, here skill 6, which sets the stun to half of skillPower.
        GameHarness.tap(Canvas.KEY_STAR);
        // the monster's own update of this tick has counted one down
        assertEquals(Actor.skillPower * 50 / 100 - 1, monster.stunTimer);
        untilStanding();
        // Too little mp for slot 0's cost of 50, so messages[0] shows and the player stays
        // standing.
        Actor.mp = 10;
        GameHarness.tap(Canvas.KEY_NUM7);
        assertEquals(Actor.messages[0], MainCanvas.status);
        assertEquals(4, Actor.stage);
    }

    @Test
    public void pickUpAnItemUnlessTheInventoryIsFull() throws Exception {
        GameHarness.newGame(0);
        Actor gloves = GameHarness.nearest(22, 110);
        GameHarness.put(gloves.posX, 160);
        GameHarness.tap(Canvas.KEY_NUM5);
        // Inventory entries are three bytes: id, then count, then the item's third field. Picking
        // up the gloves fills entry 0 with id 9 and count 1.
        assertEquals(9, Actor.inventory[0]);
        assertEquals(1, Actor.inventory[1]);
        assertFalse(gloves.active);
        Actor crystal = GameHarness.nearest(22, 126);
        // 30 items count as full, so the crystal stays on the map and entry 1 stays empty at -1.
        Actor.itemCount = 30;
        GameHarness.put(crystal.posX, 160);
        GameHarness.tap(Canvas.KEY_NUM5);
        assertEquals("\u7269\u54c1\u680f\u5df2\u6ee1", MainCanvas.status);
        assertTrue(crystal.active);
        assertEquals(-1, Actor.inventory[3]);
    }
}
