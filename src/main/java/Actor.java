/*
 * Models every game object as one Actor whose int type picks its behaviour, and keeps the player's
 * stats, inventory, equipment and task progress in static fields shared by all actors. loadLevel
 * reads the level stream into entities and wires static references such as player, the templates
 * and the spell actors; the spawn helpers later reuse dormant actors or clone those records.
 * update dispatches on type: monsters settle on the ground and step a state machine, while the
 * player goes through collideTiles and collideActors and then reads input. Player state changes go
 * through requestAction and setPlayerState, which keep the static stage equal to player.state.
 * setState needs sprites assigned first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Number of used slots in entities. cloneEntity writes the next actor at this index and grows
     * the array by 10 when it is full, so entities.length can exceed it.
     */
    public static int entityCount;
    /**
     * Every actor of the level: the records from loadLevel first, then clones. findEntity scans it
     * backwards, so the newest actor of a type is found first.
     */
    public static Actor[] entities;
    public static int activeCount;
    /**
     * Only the first activeCount slots are read, by findNearestEnemy and collideActors; neither
     * walks entities directly.
     */
    public static Actor[] activeEntities;
    /**
     * The type 21 record chosen in loadLevel. Most static methods dereference it without a null
     * check, so a level needs a start record matching mirrorStart.
     */
    public static Actor player;
    public static Actor merchant;
    /**
     * The type 31 record in state 0. showWarning activates it with cooldown 120, and updateSign
     * keeps it near the top right of the view until that runs out.
     */
    public static Actor warningArrow;
    /**
     * Type 29 marker over the player. openParryWindow sets state 0 or 1 for 12 ticks, showTalkHint
     * sets state 2 for 5 ticks, and updateFollower keeps it above the player and hides it when
     * cooldown reaches 0.
     */
    public static Actor hintMark;
    /**
     * The type 28 records with state 0 and state 1. requestAction(13) starts thunder as the strike
     * that updateShot resolves, and draw paints frost's current frame over any actor whose
     * stunTimer is positive.
     */
    public static Actor thunder;
    public static Actor frost;
    /**
     * The first type 22 record met while this is null; spawnPickup clones it when no dormant
     * pickup exists.
     */
    public static Actor pickupTemplate;
    /**
     * Type 27 record cloned by spawnEffect when no dormant effect exists; loadLevel turns its
     * gravity off and clones copy that flag.
     */
    public static Actor effectTemplate;
    public static Actor goal;
    /**
     * Monster the player is locked onto. findNearestEnemy and landed strikes set it; updateShot,
     * respawnPlayer and the monsters' death states clear it.
     */
    public static Actor target;
    /**
     * Moving platform the player landed on during the current collideTiles pass, or null.
     * applyPhysics moves the player by the platform's own step so the player rides along.
     */
    public static Actor platform;
    /**
     * Slots 0 to 3 hold the records of types 127, 110, 111 and 112.
     */
    public static Actor[] specialEntities = new Actor[4];
    public short[] auxData;
    /**
     * Shorts read after the fixed part of the level record. Path actors use five (two x,y legs and
     * a speed); effects, shots and pickups reuse slot 0 for power or rarity; talk, sign and
     * trigger records keep a script id in slot 0.
     */
    public short[] patrolPoints;
    public int index;
    /**
     * Hit box edges as offsets from posX and posY; loadLevel stores them by subtracting the
     * position from the absolute box in the record.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public int type;
    public Animation sprites;
    /**
     * Row of sprites.frames being played and, at the same time, the AI state the update methods
     * switch on.
     */
    public int state;
    /**
     * When true, advanceFrame wraps to frame 0 at the end of the row; when false it holds the last
     * frame.
     */
    public boolean looping = true;
    /**
     * Set by advanceFrame each time the row reaches its end, looping rows included; setState
     * clears it. Most state machines wait on it.
     */
    public boolean animationDone;
    public int frameIndex;
    /**
     * Image id of the current frame: the low 10 bits of the frame entry.
     */
    public int frameId;
    public int frameTick;
    /**
     * For the player, true moves left. Other actors add velX when true and subtract it when false
     * (see applyPhysics), so for them true moves right.
     */
    public boolean facingLeft;
    public boolean mirrored;
    public boolean active;
    public boolean onScreen;
    public int prevState;
    /**
     * State to enter after the state 7 wind-up; written by setStateThen and read by updateBossAI.
     */
    public int pendingState;
    /**
     * Melee monsters keep a chase going after the player leaves range; fliers mark an attack run
     * in progress.
     */
    public boolean chasing = false;
    /**
     * Positions are whole pixels; velocities are in 1/256 pixel per tick, so 1536 moves 6 pixels a
     * tick.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /**
     * Checkpoint used when the player falls off the bottom of the map.
     */
    public static int respawnX = 0;
    public static int respawnY = 0;
    /**
     * Position respawnPlayer moves the player to. -1 means unset; loadLevel then seeds it, and
     * respawnX and respawnY, from the player's start record, and respawnPlayer sets it back to -1.
     */
    public static int pendingRespawnX = -1;
    public static int pendingRespawnY = -1;
    /**
     * Per task id: 0 not taken, 1 in progress, 2 goal reached, 3 completed. beginTask,
     * progressTasks, completeTask and abandonTask move a task between these values.
     */
    public static byte[] taskState = new byte[50];
    /**
     * Five task slots, each {taskId, monster type or item id, progress}; a null slot is free.
     */
    public static short[][] taskSlots = new short[5][];
    public static byte taskCount = 0;
    /**
     * Number of inventory entries in use. addItem refuses a new entry once it reaches 30 unless
     * forced.
     */
    public static short itemCount = 0;
    /**
     * With tutorialMode on, skillsLocked stays true until the first parry; while both hold,
     * rollDamage returns 0 and the quick-skill keys do nothing.
     */
    public static boolean tutorialMode = false;
    public static boolean skillsLocked = true;
    /**
     * One-shot flags: each guide script starts only while its flag is true, and the caller clears
     * the flag right after the first showing.
     */
    public static boolean guideDueA = true;
    public static boolean guideDueB = true;
    public static boolean guideDueC = true;
    public static boolean guideDueD = true;
    /**
     * Chooses which of the level's type 21 records becomes the player: the one whose facingLeft
     * equals this flag.
     */
    public static boolean mirrorStart = false;
    /**
     * loadLevel sets it true and clears it when the level has an active ground monster or any
     * flying one.
     */
    public static boolean noEnemies = false;
    public static boolean easyMode = false;
    /**
     * Player state number, kept equal to player.state by setPlayerState. requestAction and
     * updatePlayer decide from it which actions may start.
     */
    public static int stage = 0;
    /**
     * 5 or 6, set by castQuickSkill and read by requestAction(13) to pick the spell.
     */
    public static int selectedSpell = 0;
    /**
     * Player position as of the previous updatePlayer call. Landing checks compare it with the new
     * posY to tell whether the feet crossed a surface top this tick.
     */
    public static int lastX = 0;
    public static int lastY = 0;
    /**
     * Outputs of computeArc, used as jump velocities and as the launch speed of strike state 19.
     */
    public static int arcVelX = 0;
    public static int arcVelY = 0;
    /**
     * Dash detection: walking marks a held walk, and walkReleaseTick records the screenTick when
     * it was let go.
     */
    public static int walkReleaseTick = 0;
    public static boolean walking = false;
    /**
     * Ticks left in which turning around counts as entering the parry stance; openParryWindow sets
     * it to 12.
     */
    public static int parryTimer = 0;
    /**
     * A strike or turn pressed during a strike, with its tick. requestAction(4) replays it when
     * the strike ends within 2 ticks of the press.
     */
    public static int deferredTick;
    public static int deferredAction;
    /**
     * screenTick of the last strike that raised comboCount; performAttack resets comboCount after
     * 8 ticks without one.
     */
    public static int comboStamp = 0;
    /**
     * Added to velY as gravity << 8 each tick, so 2 gives 512.
     */
    public static int gravity = 2;
    /**
     * Offset added to 15 or 23 to pick the next strike state; hits in states 15, 16, 23 and 24
     * raise it, hits in 17 and 25 reset it.
     */
    public static int comboCount = 0;
    /**
     * Starting values; recalcStats replaces maxHp, maxMp and the attack and defense figures from
     * level, mode and equipment.
     */
    public static int hp = 110;
    public static int maxHp = 110;
    public static int mp = 110;
    public static int maxMp = 210;
    public static int exp = 0;
    public static int expMultiplier = 1;
    public static int nextLevelExp = 0;
    public static int attackMin = 10;
    public static int attackMax = 10;
    /**
     * attackBonus and defenseBonus accumulate from consumables (itemStats category 0) and are
     * added again on every recalcStats.
     */
    public static int attackBonus = 0;
    public static int defense = 0;
    public static int defenseBonus = 0;
    /**
     * Spell strength: a freeze lasts skillPower / 2 ticks and thunder deals skillPower * 150 /
     * 100.
     */
    public static int skillPower = 10;
    public static int magicDefense = 0;
    public static int level = 1;
    public static byte pendingItem = 0;
    /**
     * Five {itemId, rarity} pairs. Armor goes to pair index itemStats[id][2] * 2 and weapons to
     * index 8; recalcStats and useInventorySlot treat a negative id as an empty pair.
     */
    public static byte[] equipSlots = new byte[10];
    /**
     * Skill numbers bound to the three quick keys; castQuickSkill ignores -1.
     */
    public static byte[] quickSlots = new byte[3];
    public static byte[] statBuffer = new byte[7];
    /**
     * Fifty {itemId, quantity, rarity} triples. An id of -1 marks a free entry for addItem and
     * compactInventory. Quantities are bytes, so a stack above 127 wraps negative.
     */
    public static byte[] inventory = new byte[150];
    /**
     * Indexed by the save slot; showWarning shows the arrow only while the entry is 0.
     */
    public static byte[] warnedFlags = new byte[30];
    /**
     * Accumulator: dash and charge add 3072 a tick and end at 28160; moving effects add their
     * speed and end at animLimits.
     */
    public int tickAcc = 0;
    public boolean gravityEnabled = true;
    /**
     * Ticks of flashing after a hit. update lowers it on every call, so it runs negative; checks
     * treat <= 0 as vulnerable.
     */
    public int hitStun = 0;
    /**
     * Freeze ticks. advanceFrame stops and the update methods return early while it is positive,
     * counting it down.
     */
    public int stunTimer = 0;
    /**
     * While positive, draw shows lastDamage above the actor; it starts at 5 and drops by 1 per
     * update.
     */
    public int damageTimer = 0;
    public int lastDamage = 0;
    /**
     * Player hits taken since the last counterattack; compared with monsterStats[type][8].
     */
    public int hitCounter = 0;
    public int health;
    /**
     * Set by the air jump and cleared by actions 0 and 4, so one air jump is allowed per time off
     * the ground.
     */
    public static boolean airJumpUsed = false;
    /**
     * True while settleOnGround finds no solid tile under the feet of a gravity-bound actor.
     */
    public boolean inAir = false;
    /**
     * Number of summons this actor has made; each health threshold requires a matching count, so
     * the thresholds fire once each and in order.
     */
    public int phaseCount = 0;
    /**
     * Boss plan chosen in state 0: 0 choosing, 1 approaching, 3 to 5 committed to a wind-up.
     * comboStep counts the shots fired in boss state 11.
     */
    public int attackPhase = 0;
    public int comboStep = 0;
    /**
     * General countdown: attack delay for monsters, lifetime for hintMark and warningArrow, repeat
     * delay for sign scripts, and a tick count for effect state 4.
     */
    public int cooldown = 0;
    public int startX;
    /**
     * homeY is the height a hover flier rises to and the y it later dives to; swoopers bob around
     * it. startX records the player's x at a hover dive.
     */
    public int homeY;
    /**
     * Current leg of the patrol path and ticks spent on that leg.
     */
    public int pathIndex = 0;
    public int pathStep = 0;
    /**
     * Status texts shown by index through MainCanvas.showStatus.
     */
    public static final String[] messages = {"\u9b54\u6cd5\u503c\u4e0d\u8db3\u91ca\u653e\u8be5\u9b54\u6cd5", "\u83b7\u5f97",
            "\u6740\u6b7b\u654c\u4eba\u55dc\u8840\u5492\u8bed\u751f\u6548",
            "\u62db\u67b6\u653b\u51fb\u83b7\u5f97\u9b54\u6cd5\u503c\u6062\u590d",
            "\u9020\u6210\u81f4\u547d\u4f24\u5bb3", "\u602a\u7269\u547c\u53eb\u53ec\u6765\u540c\u4f34",
            "\u50a8\u5b58\u5b8c\u6bd5", "\u6d88\u706d\u6240\u6709\u602a\u7269"};
    public static final String[][] skillInfo = {{"\u7fd4\u65a9",
            "\u80fd\u6709\u6548\u679c\u7684\u653b\u51fb\u659c\u4e0a\u65b9\u7684\u654c\u4eba"},
            {"\u6a2a\u626b",
            "\u6325\u821e\u51fa\u5200\u5149\u5c06\u4e00\u4e2a\u65b9\u5411\u7684\u6240\u6709\u654c\u4eba\u90fd\u5782\u76f4\u51fb\u98de\u3002"},
            {"\u7a81\u523a",
            "\u4ee5\u6781\u5feb\u7684\u901f\u5ea6\u523a\u51fa\u65e0\u6570\u5251\uff0c\u8fc5\u901f\u5f62\u6210\u8fde\u51fb\u3002"},
            {"\u51b2\u950b",
            "\u8fc5\u901f\u7684\u79fb\u52a8\u8eab\u4f53\u9760\u8fd1\u602a\u7269\u5927\u529b\u7528\u5251\u6325\u780d\uff0c\u653b\u51fb\u4e00\u822c\u4f46\u53ef\u4ee5\u4f7f\u602a\u7269\u540e\u9000\u3002"},
            {"\u5f71\u9041",
            "\u539f\u5730\u6d88\u5931\u51fa\u73b0\u5728\u88ab\u9501\u5b9a\u7684\u602a\u7269\u8eab\u540e\u3002"},
            {"\u96f7\u7535", "\u4ece\u7a7a\u4e2d\u5f15\u5165\u843d\u96f7\u653b\u51fb\u76ee\u6807\u602a\u7269\u3002"},
            {"\u51b0\u971c", "\u51b0\u51bb\u4f4f\u76ee\u6807\u602a\u7269\u4f7f\u5176\u65e0\u6cd5\u79fb\u52a8\u3002"}};
    /**
     * Lists the active frames for each player state 11–25 (row = state − 11). collideActors
     * counts a strike only on these frames.
     */
    public static final byte[][] stageFrames = {{3, 4}, {1}, {1}, {3}, {1}, {1}, {3, 4}, {1, 2}, {1, 2, 3}, {1, 2, 3, 4},
            {0, 1, 2, 3}, {1}, {1}, {1}, {3, 4}};
    /**
     * Rows for player states 11 to 25 (row = state − 11): forward reach added to the hit box on
     * the facing side, upward reach, mp cost, and damage percent. State 18 uses {30, 60, 50, 130}:
     * 30 px forward, 60 up, 50 mp, 130% damage.
     */
    public static final short[][] stageCosts = {{30, 5, 0, 50}, {10, 10, 0, 10}, {10, 10, 30, 10}, {10, 10, 0, 100},
            {35, 10, 0, 50}, {35, 10, 0, 50}, {40, 10, 0, 100}, {30, 60, 50, 130}, {90, 30, 60, 90}, {40, 10, 60, 60},
            {10, 10, 20, 60}, {10, 10, 10, 10}, {35, 10, 0, 80}, {35, 10, 0, 80}, {40, 10, 0, 160}};
    /**
     * Kind of each task: 0 counts kills of a monster type, 2 counts held items; progressTasks
     * handles only these two kinds.
     */
    public static final byte[] taskKinds = {0, 2, 2, 2, 0, 2, 2, 2, 2, 0, 0};
    /**
     * Per task {monster type or item id, required count}. Task 1 is kind 2 with {16, 3}, reached
     * once the inventory holds 3 of item 16.
     */
    public static final byte[][] taskGoals = {{6, 1}, {16, 3}, {17, 6}, {19, 1}, {2, 1}, {18, 10}, {4, 1}, {19, 1}, {7, 1},
            {20, 1}, {5, 1}};
    /**
     * Title and description per task; progressTasks appends a suffix to the title for the
     * completion message.
     */
    public static final String[][] taskText = {{"\u8003\u9a8c\u4efb\u52a1",
            "\u6740\u6b7b\u4e00\u4e2a\u9b54\u65cf\u6218\u58eb"},
            {"\u6c34\u6676\u4efb\u52a1", "\u83b7\u5f973\u4e2a\u201c\u5b8c\u6574\u6c34\u6676\u201d"},
            {"\u6c34\u6676\u4efb\u52a1", "\u83b7\u5f976\u4e2a\u201c\u65e0\u7455\u6c34\u6676"},
            {"\u8fc7\u5173\u4efb\u52a1", "\u83b7\u5f971\u4e2a\u6e90\u8d28\u6c34\u6676"},
            {"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005"},
            {"\u6c34\u6676\u4efb\u52a1", "\u83b7\u5f9710\u4e2a\u201c\u5b8c\u7f8e\u6c34\u6676"},
            {"\u5f17\u96f7\u4efb\u52a1", "\u627e\u5230\u547c\u5524\u8005\u5e26\u56de\u6b7b\u4ea1\u6267\u884c"},
            {"\u8fc7\u5173\u4efb\u52a1", "\u83b7\u5f971\u4e2a\u6e90\u8d28\u6c34\u6676"},
            {"\u7433\u5a1c\u4efb\u52a1", "\u83b7\u5f97\u601c\u60af\u8005\u7684\u54c0\u4f24"},
            {"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005"},
            {"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005"}};
    /**
     * Cumulative rarity limits for dropped equipment: rollDrop takes the first tier whose value is
     * at least a roll of 1 to 100. A roll of 93 gives tier 2; as the last value is 100, the tier
     * is at most 3.
     */
    public static final byte[] dropChances = {75, 90, 98, 100};
    /**
     * Text per item id; entry 0 is the name collideActors puts in the pickup message.
     */
    public static final String[][] equipText = {{"\u7cbe\u94a2\u5251",
            "\u81f4\u547d\u51e0\u738710%|\u70c8\u706b\u51e0\u73875%|\u611f\u89c9\u5f88\u666e\u901a",
            "\u653b\u51fb:65-95", "\u653b\u51fb:65-95|\u653b\u51fb\u4e0a\u9650\u589e\u52a020",
            "\u653b\u51fb:65-95|\u653b\u51fb\u4e0a\u9650\u589e\u52a030",
            "\u653b\u51fb:65-95|\u653b\u51fb\u4e0a\u9650\u589e\u52a040"},
            {"\u5341\u5b57\u519b", "\u81f4\u547d\u51e0\u73878%|\u70c8\u706b\u51e0\u738715%|\u5236\u4f5c\u7cbe\u826f",
            "\u653b\u51fb:85-155", "\u653b\u51fb:85-155|\u653b\u51fb\u4e0a\u9650\u589e\u52a040",
            "\u653b\u51fb:85-155|\u653b\u51fb\u4e0a\u9650\u589e\u52a050",
            "\u653b\u51fb:85-155|\u653b\u51fb\u4e0a\u9650\u589e\u52a060"},
            {"\u52c7\u58eb\u4e4b\u5203",
            "\u81f4\u547d\u51e0\u73878%|\u70c8\u706b\u51e0\u738720%|\u4ee3\u8868\u7740\u52c7\u6c14",
            "\u653b\u51fb:90-190", "\u653b\u51fb:90-190|\u653b\u51fb\u4e0a\u9650\u589e\u52a050",
            "\u653b\u51fb:90-190|\u653b\u51fb\u4e0a\u9650\u589e\u52a060",
            "\u653b\u51fb:90-190|\u653b\u51fb\u4e0a\u9650\u589e\u52a070"},
            {"\u5b88\u62a4\u4e4b\u5203",
            "\u81f4\u547d\u51e0\u73876%|\u70c8\u706b\u51e0\u738725%|\u5c5e\u4e8e\u4e00\u4e2a\u9a91\u58eb",
            "\u653b\u51fb:90-240", "\u653b\u51fb:90-240|\u653b\u51fb\u4e0a\u9650\u589e\u52a060",
            "\u653b\u51fb:90-240|\u653b\u51fb\u4e0a\u9650\u589e\u52a070",
            "\u653b\u51fb:90-240|\u653b\u51fb\u4e0a\u9650\u589e\u52a080"},
            {"\u6b7b\u4ea1\u6267\u884c",
            "\u81f4\u547d\u51e0\u73874%|\u70c8\u706b\u51e0\u738735%|\u9ed1\u6697\u7684\u5149\u8292\u5305\u88f9\u7740\u8fd9\u628a\u6b66\u5668",
            "\u653b\u51fb:95-335", "\u653b\u51fb:95-335|\u653b\u51fb\u4e0a\u9650\u589e\u52a080",
            "\u653b\u51fb:95-335|\u653b\u51fb\u4e0a\u9650\u589e\u52a090",
            "\u653b\u51fb:95-335|\u653b\u51fb\u4e0a\u9650\u589e\u52a0100"},
            {"\u751f\u547d\u542f\u793a",
            "\u81f4\u547d\u51e0\u73874%|\u70c8\u706b\u51e0\u738740%|\u767d\u8272\u7684\u5149\u8292\u5305\u88f9\u7740\u8fd9\u628a\u6b66\u5668",
            "\u653b\u51fb:250-250", "\u653b\u51fb:250-250|\u653b\u51fb\u4e0a\u9650\u589e\u52a090",
            "\u653b\u51fb:250-250|\u653b\u51fb\u4e0a\u9650\u589e\u52a0100",
            "\u653b\u51fb:250-250|\u653b\u51fb\u4e0a\u9650\u589e\u52a0110"},
            {"\u5c60\u622e",
            "\u81f4\u547d\u51e0\u73872%|\u70c8\u706b\u51e0\u738745%|\u771f\u6b63\u7684\u5c60\u6740\u5de5\u5177\u770b\u4e00\u773c\u4fbf\u4ee4\u4eba\u80c6\u5bd2",
            "\u653b\u51fb:130-440", "\u653b\u51fb:130-440|\u653b\u51fb\u4e0a\u9650\u589e\u52a0100",
            "\u653b\u51fb:130-440|\u653b\u51fb\u4e0a\u9650\u589e\u52a0110",
            "\u653b\u51fb:130-440|\u653b\u51fb\u4e0a\u9650\u589e\u52a0120"},
            {"\u601c\u60af\u8005\u7684\u54c0\u4f24",
            "\u81f4\u547d\u51e0\u73872%|\u70c8\u706b\u51e0\u738750%|\u5de8\u5927\u7684\u5a01\u529b\u4f7f\u62e5\u6709\u5b83\u7684\u4eba\u4e3a\u81ea\u5df1\u7684\u654c\u4eba\u611f\u5230\u60b2\u54c0",
            "\u653b\u51fb:70-700", "\u653b\u51fb:70-700|\u653b\u51fb\u4e0b\u9650\u589e\u52a0110",
            "\u653b\u51fb:70-700|\u653b\u51fb\u4e0b\u9650\u589e\u52a0120",
            "\u653b\u51fb:70-700|\u653b\u51fb\u4e0b\u9650\u589e\u52a0130"},
            {"\u4f17\u795e\u7684\u6743\u5229",
            "\u81f4\u547d\u51e0\u73872%|\u70c8\u706b\u51e0\u738755%|\u5929\u795e\u7684\u6743\u4ed7\u5e7b\u5316\u800c\u6210",
            "\u653b\u51fb:130-700", "\u653b\u51fb:130-700|\u653b\u51fb\u4e0a\u9650\u589e\u52a0120",
            "\u653b\u51fb:130-700|\u653b\u51fb\u4e0a\u9650\u589e\u52a0130",
            "\u653b\u51fb:130-700|\u653b\u51fb\u4e0a\u9650\u589e\u52a0140"},
            {"\u76ae\u624b\u5957", "\u575a\u56fa\u7684\u76ae\u5236\u9632\u5177", "\u9632\u5fa110",
            "\u9632\u5fa110|\u9b54\u653b+10", "\u9632\u5fa110|\u9b54\u653b+15", "\u9632\u5fa110|\u9b54\u653b+30"},
            {"\u9576\u9489\u624b\u5957", "\u5173\u952e\u90e8\u4f4d\u5229\u7528\u94c1\u7247\u4fdd\u62a4",
            "\u9632\u5fa120", "\u9632\u5fa120|\u9b54\u653b+20", "\u9632\u5fa120|\u9b54\u653b+25",
            "\u9632\u5fa120|\u9b54\u653b+50"},
            {"\u6d77\u86c7\u624b\u5957", "\u4e00\u79cd\u7a00\u6709\u86c7\u7c7b\u7684\u76ae\u5f02\u5e38\u575a\u56fa",
            "\u9632\u5fa130", "\u9632\u5fa130|\u9b54\u653b+30", "\u9632\u5fa130|\u9b54\u653b+35",
            "\u9632\u5fa130|\u9b54\u653b+70"},
            {"\u9501\u94fe\u624b\u5957", "\u5236\u4f5c\u5b83\u5f80\u5f80\u9700\u8981\u9ad8\u8d85\u7684\u6280\u827a",
            "\u9632\u5fa140", "\u9632\u5fa140|\u9b54\u653b+40", "\u9632\u5fa140|\u9b54\u653b+45",
            "\u9632\u5fa140|\u9b54\u653b+90"},
            {"\u94a2\u94c1\u624b\u5957", "\u7cbe\u94a2\u6253\u9020\u9632\u5fa1\u529b\u5f88\u9ad8", "\u9632\u5fa150",
            "\u9632\u5fa150|\u9b54\u653b+50", "\u9632\u5fa150|\u9b54\u653b+55", "\u9632\u5fa150|\u9b54\u653b+110"},
            {"\u7834\u788e\u6c34\u6676", "\u6f02\u4eae\u7684\u73a9\u610f"},
            {"\u7f3a\u9677\u6c34\u6676", "\u6709\u80a1\u795e\u79d8\u7684\u529b\u91cf"},
            {"\u5b8c\u6574\u6c34\u6676", "\u5c11\u89c1\u7684\u5b9d\u7269"},
            {"\u65e0\u7455\u6c34\u6676",
            "\u53ea\u6709\u6781\u5c11\u7684\u9ad8\u7ea7\u9b54\u7269\u624d\u53ef\u80fd\u62e5\u6709"},
            {"\u5b8c\u7f8e\u6c34\u6676",
            "\u5b8c\u7f8e\u7684\u4e1c\u897f\u4f3c\u4e4e\u6c38\u8fdc\u53ea\u662f\u4f20\u8bf4"},
            {"\u6e90\u4e4b\u6c34\u6676",
            "\u9b54\u6cd5\u7684\u6e90\u6cc9\uff0c\u6700\u4f73\u9b54\u5bfc\u5668\u6750\u6599"},
            {"\u653b\u51fb\u6c34\u6676", "\u63d0\u9ad8\u81ea\u8eab\u653b\u51fb\u529b1\u70b9"},
            {"\u9632\u5fa1\u6c34\u6676", "\u63d0\u9ad8\u81ea\u8eab\u9632\u5fa1\u529b1\u70b9"},
            {"\u76ae\u9774", "\u575a\u56fa\u7684\u76ae\u5236\u9632\u5177", "\u9632\u5fa110",
            "\u9632\u5fa110|\u9b54\u9632+10", "\u9632\u5fa110|\u9b54\u9632+15", "\u9632\u5fa110|\u9b54\u9632+30"},
            {"\u9576\u9489\u76ae\u9774", "\u5173\u952e\u90e8\u4f4d\u5229\u7528\u94c1\u7247\u4fdd\u62a4",
            "\u9632\u5fa120", "\u9632\u5fa120|\u9b54\u9632+20", "\u9632\u5fa120|\u9b54\u9632+25",
            "\u9632\u5fa120|\u9b54\u9632+50"},
            {"\u6d77\u86c7\u76ae\u9774", "\u4e00\u79cd\u7a00\u6709\u86c7\u7c7b\u7684\u76ae\u5f02\u5e38\u575a\u56fa",
            "\u9632\u5fa130", "\u9632\u5fa130|\u9b54\u9632+30", "\u9632\u5fa130|\u9b54\u9632+35",
            "\u9632\u5fa130|\u9b54\u9632+70"},
            {"\u9501\u94fe\u957f\u9774", "\u5236\u4f5c\u5b83\u5f80\u5f80\u9700\u8981\u9ad8\u8d85\u7684\u6280\u827a",
            "\u9632\u5fa140", "\u9632\u5fa140|\u9b54\u9632+40", "\u9632\u5fa140|\u9b54\u9632+45",
            "\u9632\u5fa140|\u9b54\u9632+90"},
            {"\u9ed1\u94c1\u957f\u9774",
            "\u53ea\u6709\u8d35\u65cf\u624d\u53ef\u80fd\u62e5\u6709\u4e00\u5c0f\u5757\u9ed1\u94c1", "\u9632\u5fa160",
            "\u9632\u5fa160|\u9b54\u9632+60", "\u9632\u5fa160|\u9b54\u9632+65", "\u9632\u5fa160|\u9b54\u9632+130"},
            {"\u76ae\u7532", "\u575a\u56fa\u7684\u76ae\u5236\u9632\u5177", "\u9632\u5fa110",
            "\u9632\u5fa130|\u9632\u5fa1+10", "\u9632\u5fa130|\u9632\u5fa1+15", "\u9632\u5fa130|\u9632\u5fa1+30"},
            {"\u9576\u9489\u76ae\u7532", "\u5173\u952e\u90e8\u4f4d\u5229\u7528\u94c1\u7247\u4fdd\u62a4",
            "\u9632\u5fa150", "\u9632\u5fa150|\u9632\u5fa1+20", "\u9632\u5fa150|\u9632\u5fa1+25",
            "\u9632\u5fa150|\u9632\u5fa1+50"},
            {"\u6d77\u86c7\u76ae\u7532", "\u4e00\u79cd\u7a00\u6709\u86c7\u7c7b\u7684\u76ae\u5f02\u5e38\u575a\u56fa",
            "\u9632\u5fa170", "\u9632\u5fa170|\u9632\u5fa1+30", "\u9632\u5fa170|\u9632\u5fa1+35",
            "\u9632\u5fa170|\u9632\u5fa1+70"},
            {"\u9501\u94fe\u7532", "\u5236\u4f5c\u5b83\u5f80\u5f80\u9700\u8981\u9ad8\u8d85\u7684\u6280\u827a",
            "\u9632\u5fa190", "\u9632\u5fa190|\u9632\u5fa1+40", "\u9632\u5fa190|\u9632\u5fa1+45",
            "\u9632\u5fa190|\u9632\u5fa1+90"},
            {"\u6c34\u6676\u7532", "\u62e5\u6709\u5b83\u4f3c\u4e4e\u62e5\u6709\u4e86\u4e16\u754c", "\u9632\u5fa1150",
            "\u9632\u5fa1150|\u9632\u5fa1+70", "\u9632\u5fa1150|\u9632\u5fa1+75", "\u9632\u5fa1150|\u9632\u5fa1+150"},
            {"\u76ae\u5e3d", "\u575a\u56fa\u7684\u76ae\u5236\u9632\u5177", "\u9632\u5fa110",
            "\u9632\u5fa110|\u751f\u547d+10", "\u9632\u5fa110|\u751f\u547d+15", "\u9632\u5fa110|\u751f\u547d+30"},
            {"\u9576\u9489\u76ae\u5e3d", "\u5173\u952e\u90e8\u4f4d\u5229\u7528\u94c1\u7247\u4fdd\u62a4",
            "\u9632\u5fa120", "\u9632\u5fa120|\u751f\u547d+20", "\u9632\u5fa120|\u751f\u547d+25",
            "\u9632\u5fa120|\u751f\u547d+50"},
            {"\u6d77\u86c7\u76ae\u5e3d", "\u4e00\u79cd\u7a00\u6709\u86c7\u7c7b\u7684\u76ae\u5f02\u5e38\u575a\u56fa",
            "\u9632\u5fa130", "\u9632\u5fa130|\u751f\u547d+30", "\u9632\u5fa130|\u751f\u547d+35",
            "\u9632\u5fa130|\u751f\u547d+70"},
            {"\u9501\u94fe\u5934\u76d4", "\u5236\u4f5c\u5b83\u5f80\u5f80\u9700\u8981\u9ad8\u8d85\u7684\u6280\u827a",
            "\u9632\u5fa140", "\u9632\u5fa140|\u751f\u547d+40", "\u9632\u5fa140|\u751f\u547d+45",
            "\u9632\u5fa140|\u751f\u547d+90"},
            {"\u9ed1\u94c1\u5934\u76d4",
            "\u53ea\u6709\u8d35\u65cf\u624d\u53ef\u80fd\u62e5\u6709\u4e00\u5c0f\u5757\u9ed1\u94c1", "\u9632\u5fa160",
            "\u9632\u5fa160|\u751f\u547d+60", "\u9632\u5fa160|\u751f\u547d+65", "\u9632\u5fa160|\u751f\u547d+130"}};
    /**
     * Per item id; column 0 is the category: 0 consumable, 1 not usable, 2 armor, 3 weapon.
     * Consumables add columns 2 to 5 to hp, mp, attackBonus and defenseBonus. Armor holds its slot
     * in column 2, adds columns 3 to 7 to maxHp, maxMp, defense, skillPower and magicDefense, and
     * column 8 (2 to 6) picks which one also gets column 9 + rarity. Weapons hold base min and max
     * in columns 2 and 3, rarity bonuses in 4 + 2r and 5 + 2r, critical percent in 12 and
     * alternate-strike percent in 13.
     */
    public static final short[][] itemStats = {{3, 100, 65, 95, 0, 0, 0, 20, 0, 30, 0, 40, 10, 5},
            {3, 100, 85, 155, 0, 0, 0, 40, 0, 50, 0, 60, 8, 15}, {3, 100, 90, 190, 0, 0, 0, 50, 0, 60, 0, 70, 8, 20},
            {3, 100, 90, 240, 0, 0, 0, 60, 0, 70, 0, 80, 6, 25}, {3, 100, 95, 335, 0, 0, 0, 80, 0, 90, 0, 100, 4, 35},
            {3, 100, 250, 250, 0, 0, 0, 90, 0, 100, 0, 110, 4, 40},
            {3, 100, 130, 440, 0, 0, 0, 100, 0, 110, 0, 120, 2, 45},
            {3, 100, 70, 700, 0, 0, 110, 0, 120, 0, 130, 0, 2, 50},
            {3, 100, 130, 700, 0, 0, 0, 120, 0, 130, 0, 140, 2, 55}, {2, 100, 2, 0, 0, 10, 0, 0, 7, 0, 10, 15, 30},
            {2, 100, 2, 0, 0, 20, 0, 0, 7, 0, 20, 25, 50}, {2, 100, 2, 0, 0, 30, 0, 0, 7, 0, 30, 35, 70},
            {2, 100, 2, 0, 0, 40, 0, 0, 7, 0, 40, 45, 90}, {2, 100, 2, 0, 0, 50, 0, 0, 7, 0, 50, 55, 110}, {1, 100},
            {1, 100}, {1, 100}, {1, 100}, {1, 100}, {1, 100}, {0, 100, 0, 0, 1, 0}, {0, 100, 0, 0, 0, 1},
            {2, 100, 3, 0, 0, 10, 0, 0, 8, 0, 10, 15, 30}, {2, 100, 3, 0, 0, 20, 0, 0, 8, 0, 20, 25, 50},
            {2, 100, 3, 0, 0, 30, 0, 0, 8, 0, 30, 35, 70}, {2, 100, 3, 0, 0, 40, 0, 0, 8, 0, 40, 45, 90},
            {2, 100, 3, 0, 0, 60, 0, 0, 8, 0, 60, 65, 130}, {2, 100, 1, 0, 0, 30, 0, 0, 6, 0, 10, 15, 30},
            {2, 100, 1, 0, 0, 50, 0, 0, 6, 0, 20, 25, 50}, {2, 100, 1, 0, 0, 70, 0, 0, 6, 0, 30, 35, 70},
            {2, 100, 1, 0, 0, 90, 0, 0, 6, 0, 40, 45, 90}, {2, 100, 1, 0, 0, 150, 0, 0, 6, 0, 70, 75, 150},
            {2, 100, 0, 0, 0, 10, 0, 0, 5, 0, 10, 15, 30}, {2, 100, 0, 0, 0, 20, 0, 0, 5, 0, 20, 25, 50},
            {2, 100, 0, 0, 0, 30, 0, 0, 5, 0, 30, 35, 70}, {2, 100, 0, 0, 0, 40, 0, 0, 5, 0, 40, 45, 90},
            {2, 100, 0, 0, 0, 60, 0, 0, 5, 0, 60, 65, 130}};
    /**
     * Row 0 serves armor, compared with defense (column 5); row 1 serves weapons, compared with
     * max attack (column 3). salvageItem gives tier + 1 materials, tier being the first threshold
     * not below the stat: weapon max 190 meets 250 at index 2 and gives 3, while a stat above
     * every threshold leaves tier 0 and gives 1.
     */
    public static final short[][] upgradeThresholds = {{5, 40, 50, 60}, {85, 150, 250, 330}};
    /**
     * Heights above the bottom of the view at which a swooper starts a pass.
     */
    public static final short[] patrolSteps = {42, 67, 102, 132};
    /**
     * Per monster type: 0 max health, 2 move speed, 3 chase distance, 4 flee distance for
     * chargers, 5 attack reach, 6 attack delay, 7 AI kind, 8 hits before a counterattack, 9 damage
     * power, 10 projectile speed for some types, last column exp. The longer boss row uses 9 to 19
     * as range bands and roll limits and 20 to 22 as damage per attack state.
     */
    public static final int[][] monsterStats = {{3000, 100, 768, 110, 40, 30, 20, 1, 12, 50, 300},
            {5000, 100, 768, 110, 40, 30, 20, 1, 10, 70, 500}, {7000, 100, 768, 110, 40, 30, 20, 1, 8, 100, 700},
            {7000, 100, 1024, 160, 50, 50, 60, 1, 5, 100, 1536, 100},
            {7000, 100, 1024, 160, 50, 30, 60, 1, 5, 100, 1536, 100},
            {7000, 100, 1024, 140, 50, 30, 60, 1, 50, 100, 1536, 100}, {600, 100, 1024, 90, 40, 30, 20, 1, 9, 20, 100},
            {1000, 100, 1024, 90, 40, 30, 20, 1, 9, 40, 250}, {1500, 100, 1024, 90, 40, 30, 20, 1, 9, 70, 500},
            {400, 100, 1024, 90, 80, 30, 40, 5, 5, 30, 1536, 100},
            {800, 100, 1024, 90, 80, 30, 40, 5, 7, 50, 1536, 250},
            {1400, 100, 1024, 90, 80, 30, 40, 5, 9, 70, 1536, 500}, {2800, 100, 1024, 140, 50, 30, 20, 1, 9, 110, 100},
            {2900, 100, 1024, 140, 50, 30, 20, 1, 9, 110, 100}, {4000, 100, 1024, 160, 50, 30, 20, 1, 9, 110, 100},
            {5000, 100, 1024, 160, 50, 70, 40, 5, 5, 150, 1536, 100},
            {8000, 100, 1024, 160, 50, 70, 40, 5, 5, 150, 1536, 100},
            {9000, 100, 1024, 160, 50, 70, 40, 5, 9, 150, 1536, 100}, {300, 100, 1024, 160, 50, 160, 4, 8, 7, 50, 100},
            {300, 100, 1024, 160, 50, 160, 4, 9, 7, 50, 100},
            {7000, 100, 1024, 120, 60, 40, 10, 1, 2, 90, 50, 100, 70, 30, 60, 100, 50, 20, 70, 100, 200, 150, 100, 2000}};
    /**
     * Rows for types 0 to 5: three {health percent, summoned type} pairs. updateEnemyAI checks
     * them against phaseCount so they fire at 70%, then 40%, then 10%.
     */
    public static final short[][] summonThresholds = {{10, 6, 40, 6, 70, 6}, {10, 6, 40, 7, 70, 8}, {10, 8, 40, 8, 70, 8},
            {10, 12, 40, 12, 70, 12}, {10, 13, 40, 13, 70, 13}, {10, 14, 40, 14, 70, 14}};
    /**
     * updateBossAI reads row 0: four pairs firing at 90%, 70%, 40% and 10%.
     */
    public static final short[][] bossThresholds = {{10, 12, 40, 12, 70, 12, 90, 12}, {10, 6, 40, 7, 70, 8, 90, 6}};
    /**
     * Percent of its power an effect deals, indexed by the effect's state.
     */
    public static final byte[] defenseRates = {100, 100, 100, 100, 30, 100, 100, 100, 100, 100};
    /**
     * Distance, in 1/256 px, an effect in state 0 or 2 covers before it vanishes; 20480 is 80 px.
     */
    public static final short[] animLimits = {20480, 20480, 20480, 20480};
    /**
     * Frame indexes on which each effect state hurts the player on contact.
     */
    public static final byte[][] hitFrames = {{0, 1, 2}, {0}, {0}, {0}, {0, 1, 2, 3}, {1, 2, 3, 4, 5}, {3, 4, 5}, {0}, {0},
            {1, 2, 3}, {0}, {0}, {0}, {0}, {0}};
    /**
     * Per effect state {top, bottom, left, right} offsets that replace the effect's own box in
     * collideActors.
     */
    public static final byte[][] hitBoxes = {{-20, 0, -8, 8}, {-20, 0, -8, 0}, {-28, 0, -15, 15}, {-25, 0, -8, 15},
            {-14, 0, -33, 40}, {0, 0, 0, 0}, {-128, 0, -14, 14}, {-128, 0, -14, 14}, {-128, 0, -3, 3},
            {-20, 0, -14, 14}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Per monster type: entry count, then {item, cumulative roll limit} pairs. With {8, 0, 5, 11,
     * 15, ...} a roll of 12 fails 5, passes 15 and drops item 11; a roll above the last limit, 80,
     * drops nothing.
     */
    public static final byte[][] dropTables = {{1, 2, 25}, {1, 3, 25}, {1, 4, 25}, {1, 6, 25}, {1, 7, 25}, {1, 8, 25},
            {8, 0, 5, 11, 15, 24, 25, 29, 35, 34, 45, 16, 65, 16, 75, 17, 80},
            {8, 1, 5, 11, 15, 24, 25, 29, 35, 34, 45, 16, 65, 16, 75, 17, 80},
            {8, 1, 5, 11, 15, 24, 25, 29, 35, 34, 45, 16, 65, 16, 75, 17, 80},
            {8, 2, 5, 12, 15, 25, 25, 30, 35, 35, 45, 17, 65, 16, 75, 17, 80},
            {8, 2, 5, 12, 15, 25, 25, 30, 35, 35, 45, 17, 65, 16, 75, 17, 80},
            {8, 3, 5, 12, 15, 25, 25, 30, 35, 35, 45, 18, 65, 18, 75, 18, 80},
            {8, 3, 5, 13, 15, 26, 25, 31, 35, 36, 45, 18, 65, 18, 75, 18, 80},
            {8, 4, 5, 13, 15, 26, 25, 31, 35, 36, 45, 18, 65, 18, 75, 18, 80},
            {8, 4, 5, 14, 15, 27, 25, 32, 35, 36, 45, 17, 65, 18, 75, 18, 80},
            {8, 6, 5, 14, 15, 27, 25, 32, 35, 36, 45, 17, 65, 18, 75, 18, 80},
            {8, 6, 5, 15, 15, 28, 25, 33, 35, 36, 45, 17, 65, 18, 75, 18, 80},
            {8, 7, 5, 15, 15, 28, 25, 33, 35, 36, 45, 17, 65, 18, 75, 18, 80}, {0}, {0}, {1, 8, 25}};

    /**
     * Reads an unsigned short count, then one record per actor, filling entities and the static
     * references as it goes. References are only replaced by matching records, and pickupTemplate
     * is set only while null, so values from an earlier call survive in a level without those
     * records.
     */
    public static void loadLevel(DataInputStream stream) throws Exception {
        entityCount = stream.readUnsignedShort();
        // 30 spare slots leave room for clones before cloneEntity has to grow entities;
        // activeEntities gets the same spare room.
        entities = new Actor[entityCount + 30];
        activeEntities = new Actor[entityCount + 30];

        noEnemies = true;
        for (int i = 0; i < entityCount; i++) {
            // The first short is the record length in bytes; 16 bytes are fixed fields and the
            // rest are shorts read into patrolPoints. A length of 26 gives 5 path values.
            int boxCount = (stream.readShort() - 16) / 2;
            int kind = stream.readUnsignedByte();

            Actor entity = new Actor();
            entities[i] = entity;

            entity.index = i;
            entity.type = kind;
            entity.state = stream.readUnsignedByte();

            // Flag bits: 1 facingLeft, 2 mirrored, 8 active.
            int flags = stream.readUnsignedByte();
            entity.facingLeft = (flags & 1) != 0;
            entity.mirrored = (flags & 2) != 0;
            entity.active = (flags & 8) != 0;

            stream.skipBytes(1);

            entity.posX = stream.readShort();
            entity.posY = stream.readShort();

            entity.hitLeft = stream.readShort() - entity.posX;
            entity.hitTop = stream.readShort() - entity.posY;
            entity.hitRight = stream.readShort() - entity.posX;
            entity.hitBottom = stream.readShort() - entity.posY;

            // A record with no extra shorts leaves patrolPoints null; cloneEntity and the spawn
            // helpers write into that array, so records they copy or reuse need at least one
            // short.
            if (boxCount != 0) {
                entity.patrolPoints = new short[boxCount];
                for (int j = 0; j < boxCount; j++)
                    entity.patrolPoints[j] = stream.readShort();
            }

            // Ground monsters get full health from column 0; only active ones count toward
            // noEnemies.
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 20:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 117:
                case 118:
                case 119:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                    entity.health = monsterStats[kind][0];
                    if (entity.active)
                        noEnemies = false;
                    break;

                // Fliers ignore gravity and count as enemies even while inactive.
                case 18:
                case 19:
                case 128:
                case 129:
                case 130:
                case 131:
                    entity.health = monsterStats[kind][0];
                    entity.gravityEnabled = false;
                    noEnemies = false;
                    break;

                case 110:
                    specialEntities[1] = entity;
                    break;

                case 111:
                    specialEntities[2] = entity;
                    break;

                case 112:
                    specialEntities[3] = entity;
                    break;

                case 127:
                    specialEntities[0] = entity;
                    break;

                case 33:
                    merchant = entity;
                    break;

                case 31:
                    if (entity.state == 0)
                        warningArrow = entity;
                    break;

                // Both start records are deactivated here; the one matching mirrorStart becomes
                // the player and is reactivated, the other stays off.
                case 21:
                    entity.active = false;
                    if ((mirrorStart && entity.facingLeft) || (!mirrorStart && !entity.facingLeft)) {
                        player = entity;
                        player.active = true;
                        // A respawn point already pending is kept; otherwise the start position
                        // becomes both the pending and the current respawn point.
                        if (pendingRespawnX == -1) {
                            pendingRespawnX = entity.posX;
                            respawnX = entity.posX;
                            pendingRespawnY = entity.posY;
                            respawnY = entity.posY;
                        }
                    }
                    break;

                case 32:
                    goal = entity;
                    break;

                // thunder and frost are chosen by the record's state, and both always start
                // hidden.
                case 28:
                    if (entity.state == 0)
                        thunder = entity;
                    else if (entity.state == 1)
                        frost = entity;
                    entity.active = false;
                    break;

                case 22:
                    // Only the first pickup record is kept, as the template that spawnPickup
                    // clones.
                    if (pickupTemplate == null) {
                        pickupTemplate = entity;
                        pickupTemplate.active = false;
                    }
                    break;

                // Only the last type 27 record stays as the template; it starts hidden and without
                // gravity.
                case 27:
                    effectTemplate = entity;
                    effectTemplate.active = false;
                    effectTemplate.gravityEnabled = false;
                    break;

                case 29:
                    hintMark = entity;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Releases sprites and the path data. cloneEntity hands the same sprites reference to every
     * clone, so call this only when no actor sharing it still draws.
     */
    public void dispose() {
        if (sprites != null) {
            sprites.dispose();
            sprites = null;
        }
        patrolPoints = null;
        auxData = null;
    }

    /**
     * Builds an active actor from src's type, sprites, pose, position and box and registers it at
     * the end of entities. Types below 21 get full health from monsterStats; cooldown and counters
     * start at 0. src.patrolPoints must be non-null, since it is copied element by element.
     */
    public static Actor cloneEntity(Actor src) {
        Actor copy = new Actor();
        copy.type = src.type;
        copy.sprites = src.sprites;
        copy.state = src.state;
        copy.facingLeft = src.facingLeft;
        copy.mirrored = src.mirrored;
        copy.active = true;
        copy.posX = src.posX;
        copy.posY = src.posY;
        copy.gravityEnabled = src.gravityEnabled;
        // Types 18 and 19 fly, so clones of them never get gravity.
        if (copy.type == 18 || copy.type == 19)
            copy.gravityEnabled = false;
        if (copy.type < 21)
            copy.health = monsterStats[copy.type][0];
        copy.cooldown = 0;
        copy.hitCounter = 0;
        copy.phaseCount = 0;
        copy.hitLeft = src.hitLeft;
        copy.hitTop = src.hitTop;
        copy.hitRight = src.hitRight;
        copy.hitBottom = src.hitBottom;
        copy.patrolPoints = new short[src.patrolPoints.length];
        System.arraycopy(src.patrolPoints, 0, copy.patrolPoints, 0, src.patrolPoints.length);
        // Only entities grows, by 10 slots when full.
        if (entities.length == entityCount) {
            Actor[] grown = new Actor[entityCount + 10];
            System.arraycopy(entities, 0, grown, 0, entities.length);
            entities = grown;
        }
        copy.index = entityCount;
        entities[entityCount] = copy;
        entityCount++;
        return copy;
    }

    /**
     * Starts state now and stores nextState for the wind-up to continue into; updateBossAI reads
     * pendingState when state 7 ends. When a monster enters state 7, this also spawns a warning
     * effect, and most types additionally call openParryWindow.
     */
    public void setStateThen(int state, int nextState, boolean force) {
        pendingState = nextState;
        setState(state, force);
        if (type < 21 && state == 7) {
            if (type < 117)
                spawnEffect(27, 12, false, false, posX, posY + 1, 0, 0, 0);
            else
                spawnEffect(27, 11, false, false, posX, posY + 1, 0, 0, 0);
            switch (type) {
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 11:
                case 15:
                case 16:
                case 17:
                case 20:
                case 109:
                    break;

                case 100:
                case 101:
                case 102:
                    spawnEffect(27, 5, facingLeft, false, posX, posY + 1, 0, 0, monsterStats[type][9]);
                    break;

                default:
                    openParryWindow(this);
                    break;
            }
        }
    }

    /**
     * With resetTick false, asking for the current state does nothing, so callers can request a
     * looping state every tick without restarting it; true restarts from frame 0. sprites must be
     * set.
     */
    public void setState(int state, boolean resetTick) {
        if (!resetTick && this.state == state)
            return;
        prevState = this.state;
        this.state = state;
        frameIndex = 0;
        frameId = sprites.frames[this.state][0] & 0x3ff;
        frameTick = 0;
        animationDone = false;
    }

    /**
     * Frame entries pack the image id in bits 0 to 9 and the duration in bits 10 to 15: 0x0C05
     * shows image 5 for 3 ticks. Frozen actors do not advance.
     */
    public void advanceFrame() {
        if (stunTimer > 0)
            return;
        frameTick++;
        // upper bits of a frame entry hold its duration in ticks
        if (frameTick < (sprites.frames[state][frameIndex] & 0xffff) >> 10)
            return;
        frameIndex++;
        // Past the last frame the row wraps to 0 or steps back to hold the last frame;
        // animationDone is set either way.
        if (frameIndex >= sprites.frames[state].length) {
            animationDone = true;
            if (looping)
                frameIndex = 0;
            else
                frameIndex--;
        }
        frameId = sprites.frames[state][frameIndex] & 0x3ff;
        frameTick = 0;
    }

    /**
     * Runs one tick of movement: gravity, speed cap, fixed-point position update, locked-area
     * bounds and the onScreen test.
     */
    public void applyPhysics() {
        int oldX = posX;
        // Gravity applies only to monsters, the player and pickups (types up to 22). A gravity of
        // 2 adds 512 to velY each tick, and computeArc assumes exactly that rate.
        if (type <= 22 && gravityEnabled)
            velY += gravity << 8;

        // ±3584 caps speed at 14 px a tick either way.
        velY = MainCanvas.clampInt(velY, -3584, 3584);

        // positions advance by 8.8 fixed-point velocities
        posY = (posY << 8) + velY >> 8;
        if (type == 21) {
            posX = (posX << 8) + (facingLeft ? -velX : velX) >> 8;
        } else {
            // The player is moved by the platform's own step, using the platform's facing, so it
            // keeps its place on the platform.
            if (this == platform) {
                player.posY = (player.posY << 8) + velY >> 8;
                player.posX = (player.posX << 8) + (facingLeft ? velX : -velX) >> 8;
            }
            posX = (posX << 8) + (facingLeft ? velX : -velX) >> 8;
        }
        // Only gravity-bound actors are held inside areaLeft..areaRight, and only when they cross
        // an edge from inside; one already outside is not pulled in.
        if (gravityEnabled) {
            if (posX <= MainCanvas.areaLeft && oldX >= MainCanvas.areaLeft)
                posX = MainCanvas.areaLeft + 1;
            if (posX >= MainCanvas.areaRight && oldX <= MainCanvas.areaRight)
                posX = MainCanvas.areaRight - 1;
        }

        // onScreen means the box overlaps the view; requestAction(13) needs a target on screen and
        // diving fliers vanish once it turns false.
        onScreen = posX + hitRight >= MainCanvas.cameraX && posX + hitLeft <= MainCanvas.cameraX + MainCanvas.VIEW_WIDTH
                && posY + hitBottom >= MainCanvas.cameraY
                && posY + hitTop <= MainCanvas.cameraY + MainCanvas.VIEW_HEIGHT;
    }

    /**
     * While hitStun is positive the actor is skipped on even ticks, which makes it blink.
     */
    public void draw(Graphics g, int camX, int camY) {
        if (hitStun > 0 && (MainCanvas.screenTick & 1) == 0) {
            return;
        }

        int px = posX - camX;
        int py = posY - camY;

        sprites.draw(g, px, py, facingLeft, mirrored, frameId);

        // A frozen actor has frost's current frame drawn over it.
        if (stunTimer > 0) {
            frost.sprites.draw(g, px, py, false, false, frost.frameId);
        }
        if (damageTimer > 0) {
            // The number rises 2 px a tick: offset 0 at damageTimer 5, 8 at damageTimer 1.
            MainCanvas.drawNumberBar(g, px, py + hitTop - 10 - ((5 - damageTimer) << 1), lastDamage, 1);
        }
    }

    /**
     * Moves the player to the pending respawn point, makes it the current checkpoint and clears
     * the pending one, so the next loadLevel seeds it again. Stats are recomputed and action 4
     * returns the player to idle.
     */
    public static void respawnPlayer() {
        MainCanvas.cameraSnap = true;
        MainCanvas.redrawAll = true;
        MainCanvas.deathTime = -1L;
        target = null;
        respawnX = pendingRespawnX;
        respawnY = pendingRespawnY;
        player.posX = pendingRespawnX;
        player.posY = pendingRespawnY;
        lastX = player.posX;
        lastY = player.posY;
        pendingRespawnX = -1;
        pendingRespawnY = -1;
        arcVelX = 0;
        arcVelY = 0;
        comboCount = 0;
        recalcStats();
        requestAction(4);
    }

    /**
     * With a save present it loads it into slot 1 or higher and goes to the loading screen with
     * play recorded as the previous screen; without one it opens the new-game screen.
     */
    public static void continueGame() {
        if (MainCanvas.hasSave()) {
            if (MainCanvas.currentSave < 1)
                MainCanvas.currentSave = 1;
            MainCanvas.loadGame();
            MainCanvas.enterScreen(MainCanvas.SCREEN_LOADING);
            MainCanvas.previousScreenId = MainCanvas.SCREEN_PLAY;
        } else {
            MainCanvas.enterScreen(MainCanvas.SCREEN_NEW_GAME);
        }
    }

    /**
     * hitStun drops on every call, for every type, before dispatch. Types without a case do
     * nothing here.
     */
    public void update() {
        hitStun--;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
                updateEnemyAI();
                break;

            case 18:
            case 19:
            case 128:
            case 129:
            case 130:
            case 131:
                updateFlyer();
                break;

            case 20:
                updateBossAI();
                break;

            case 21:
                updatePlayer();
                break;

            case 22:
                updatePickup();
                break;

            case 27:
                updateTimedEffect();
                break;

            case 28:
                updateShot();
                break;

            case 29:
                updateFollower();
                break;

            case 31:
                updateSign();
                break;

            case 113:
            case 114:
            case 116:
                updatePlatform();
                break;

            default:
                break;
        }
    }

    /**
     * Returns the task's state if it was already taken. Otherwise it fills the first free slot
     * with progress 0, marks the task 1 and returns 0; with all five slots busy it returns -1 and
     * leaves the task untaken.
     */
    public static byte beginTask(short taskId) {
        if (taskState[taskId] != 0)
            return taskState[taskId];
        for (int slot = 0; slot < taskSlots.length; slot++) {
            if (taskSlots[slot] == null) {
                taskState[taskId] = 1;
                taskCount++;
                switch (taskKinds[taskId]) {
                    case 0:
                        taskSlots[slot] = new short[3];
                        taskSlots[slot][0] = taskId;
                        taskSlots[slot][1] = taskGoals[taskId][0];
                        taskSlots[slot][2] = 0;
                        break;

                    case 1:
                        taskSlots[slot] = new short[2];
                        taskSlots[slot][0] = taskId;
                        taskSlots[slot][1] = 0;
                        break;

                    case 2:
                        taskSlots[slot] = new short[3];
                        taskSlots[slot][0] = taskId;
                        taskSlots[slot][1] = taskGoals[taskId][0];
                        taskSlots[slot][2] = 0;
                        break;

                    default:
                        break;
                }
                return 0;
            }
        }

        return -1;
    }

    /**
     * Called with preAdded false after a kill (kind = monster type) and true after an item is
     * added (kind = item id). The completion message shows once, as the task moves from 1 to 2.
     */
    public static void progressTasks(int kind, int amount, boolean preAdded) {
        for (int slot = 0; slot < taskSlots.length; slot++) {
            if (taskSlots[slot] == null)
                continue;
            short taskId = taskSlots[slot][0];
            switch (taskKinds[taskId]) {
                case 0:
                    if (kind == taskSlots[slot][1] && !preAdded)
                        taskSlots[slot][2] += amount;
                    if (taskSlots[slot][2] >= taskGoals[taskId][1] && taskState[taskId] == 1) {
                        taskState[taskId] = 2;
                        MainCanvas.showMessage(new StringBuffer().append(taskText[taskId][0]).append("\u5b8c\u6210")
                                .toString());
                    }
                    break;

                case 2:
                    if (kind == taskSlots[slot][1] && preAdded)
                        taskSlots[slot][2] += amount;
                    // Item progress is then overwritten by the inventory quantity of the goal
                    // item, so using or dropping it lowers progress again; when several entries
                    // hold the item, the last one's quantity wins.
                    for (int j = 0; j < inventory.length; j += 3)
                        if (inventory[j] == taskGoals[taskId][0])
                            taskSlots[slot][2] = inventory[j + 1];

                    if (taskSlots[slot][2] >= taskGoals[taskId][1] && taskState[taskId] == 1) {
                        taskState[taskId] = 2;
                        MainCanvas.showMessage(new StringBuffer().append(taskText[taskId][0]).append("\u5b8c\u6210")
                                .toString());
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Frees the slot but leaves its gap in taskSlots.
     */
    public static void abandonTask(short taskId) {
        taskState[taskId] = 0;
        for (int slot = 0; slot < taskSlots.length; slot++) {
            if (taskSlots[slot] != null && taskSlots[slot][0] == taskId) {
                taskSlots[slot] = null;
                taskCount--;
                break;
            }

        }

    }

    /**
     * Marks the task 3 and frees its slot; item tasks also take the goal quantity away through
     * consumeItem.
     */
    public static void completeTask(short taskId) {
        taskState[taskId] = 3;
        for (int slot = 0; slot < taskSlots.length; slot++) {
            if (taskSlots[slot] == null || taskId != taskSlots[slot][0])
                continue;
            taskCount--;
            taskSlots[slot] = null;
            if (taskKinds[taskId] == 2) {
                consumeItem(taskGoals[taskId][0], taskGoals[taskId][1]);
                compactInventory();
            }
            break;
        }

        // One pass moving each null one slot back, enough to push a single gap to the end: {A,
        // null, B, C, null} becomes {A, B, C, null, null}.
        for (int j = 0; j < taskSlots.length - 1; j++)
            if (taskSlots[j] == null) {
                taskSlots[j] = taskSlots[j + 1];
                taskSlots[j + 1] = null;
            }

    }

    /**
     * Stacks onto an entry with the same id and rarity, or else takes the first free entry, then
     * updates item tasks. force skips the 30-entry limit (used for returned gear and salvage
     * output), but a full array still refuses. Returns whether the item went in.
     */
    public static boolean addItem(int id, short rarity, int qty, boolean force) {
        if (!force && itemCount >= 30) {
            MainCanvas.showStatus("\u7269\u54c1\u680f\u5df2\u6ee1");
            return false;
        }

        int freeSlot = -1;
        for (int i = 0; i < inventory.length; i += 3) {
            if (inventory[i] == -1 && freeSlot == -1)
                freeSlot = i;

            if (inventory[i] == id && inventory[i + 2] == rarity) {
                inventory[i + 1] += qty;
                inventory[i + 2] = (byte)rarity;
                progressTasks(id, qty, true);
                return true;
            }

        }

        if (freeSlot == -1) {
            MainCanvas.showStatus("\u7269\u54c1\u680f\u5df2\u6ee1");
            return false;
        } else {
            inventory[freeSlot] = (byte)id;
            inventory[freeSlot + 1] += qty;
            inventory[freeSlot + 2] = (byte)rarity;
            progressTasks(id, qty, true);
            itemCount++;
            return true;
        }
    }

    /**
     * Takes qty from the first entry with the id, whatever its rarity, and frees that entry at 0
     * or below. It does not compact, so callers follow with compactInventory.
     */
    public static void consumeItem(int id, int qty) {
        for (int i = 0; i < inventory.length; i += 3)
            if (inventory[i] == id) {
                inventory[i + 1] -= qty;
                if (inventory[i + 1] <= 0) {
                    inventory[i + 1] = 0;
                    inventory[i] = -1;
                    itemCount--;
                }
                break;
            }

    }

    /**
     * One pass pulling each entry after a hole one slot forward. It closes a single hole; two
     * adjacent holes before an item X end as {hole, X, hole}.
     */
    public static void compactInventory() {
        for (int i = 0; i < inventory.length - 3; i += 3)
            if (inventory[i] == -1) {
                inventory[i] = inventory[i + 3];
                inventory[i + 1] = inventory[i + 4];
                inventory[i + 2] = inventory[i + 5];
                inventory[i + 3] = -1;
                inventory[i + 4] = 0;
                inventory[i + 5] = 0;
            }

    }

    /**
     * slot is an entry index 0 to 49. With drop true one unit leaves and becomes a pickup at the
     * player. Otherwise consumables apply their stats and clamp hp and mp, and equipment moves
     * into equipSlots, sending any previous piece back to the inventory. Category 1 returns false
     * untouched.
     */
    public static boolean useInventorySlot(int slot, boolean drop) {
        byte itemId = inventory[slot * 3];
        byte rarity = inventory[slot * 3 + 2];
        if (drop) {
            inventory[slot * 3 + 1]--;
            if (inventory[slot * 3 + 1] <= 0) {
                inventory[slot * 3] = -1;
                itemCount--;
            }
            spawnPickup(itemId, rarity, player.posX, player.posY);
            compactInventory();
            return true;
        }
        switch (itemStats[itemId][0]) {
            case 0:
                inventory[slot * 3 + 1]--;
                if (inventory[slot * 3 + 1] <= 0) {
                    inventory[slot * 3] = -1;
                    itemCount--;
                }
                hp += itemStats[itemId][2];
                mp += itemStats[itemId][3];
                attackBonus += itemStats[itemId][4];
                defenseBonus += itemStats[itemId][5];
                hp = MainCanvas.clampInt(hp, 0, maxHp);
                mp = MainCanvas.clampInt(mp, 0, maxMp);
                recalcStats();
                compactInventory();
                return true;

            case 2:
            case 3:
                inventory[slot * 3 + 1]--;
                if (inventory[slot * 3 + 1] <= 0) {
                    inventory[slot * 3] = -1;
                    itemCount--;
                }
                int index = 0;
                if (itemStats[itemId][0] == 2) {
                    // Armor column 2 holds 0 to 3, doubled for the pair index; weapons use pair
                    // index 8.
                    index = itemStats[itemId][2] * 2;
                } else {
                    index = 8;
                }
                if (equipSlots[index] >= 0)
                    addItem(equipSlots[index], equipSlots[index + 1], 1, true);
                equipSlots[index] = itemId;
                equipSlots[index + 1] = rarity;
                recalcStats();
                compactInventory();
                return true;

            default:
                return false;
        }
    }

    /**
     * Breaks one unit of armor into item 21 or one weapon into item 20, counted by
     * upgradeThresholds. Categories 0 and 1 return false untouched.
     */
    public static boolean salvageItem(int slot) {
        byte itemId = inventory[slot * 3];
        switch (itemStats[itemId][0]) {
            case 2:
            case 3:
                inventory[slot * 3 + 1]--;
                if (inventory[slot * 3 + 1] <= 0) {
                    inventory[slot * 3] = -1;
                    itemCount--;
                }
                if (itemStats[itemId][0] == 2) {
                    short tier = 0;
                    for (short k = 0; k < upgradeThresholds[0].length; k++) {
                        if (itemStats[itemId][5] <= upgradeThresholds[0][k]) {
                            tier = k;
                            break;
                        }
                    }
                    addItem(21, (short) 0, tier + 1, true);
                } else {
                    short tier = 0;
                    for (short k = 0; k < upgradeThresholds[1].length; k++) {
                        if (itemStats[itemId][3] <= upgradeThresholds[1][k]) {
                            tier = k;
                            break;
                        }
                    }
                    addItem(20, (short) 0, tier + 1, true);
                }
                compactInventory();
                return true;

            default:
                return false;
        }
    }

    /**
     * Newest first. With requireInactive true it returns a dormant actor of the type, which the
     * spawn helpers reuse before cloning; null when there is none.
     */
    public static Actor findEntity(int type, boolean requireInactive) {
        Actor found = null;
        for (int i = entityCount - 1; i >= 0; i--) {
            if (entities[i] != null && entities[i].type == type) {
                if (requireInactive && ((entities[i]).active))
                    continue;
                found = entities[i];
                break;
            }
        }

        return found;
    }

    /**
     * Spawns a copy of the most recent actor of monsterType. If the level has none, it returns null
     * and spawns nothing.
     */
    public static Actor summonMonster(int monsterType, int state, int x, int y) {
        Actor source = findEntity(monsterType, false);
        if (source == null)
            return null;
        Actor copy = cloneEntity(source);
        copy.active = true;
        copy.setState(state, true);
        copy.posX = x;
        copy.posY = y;
        spawnEffect(27, 14, false, false, x, y, 0, 0, 0);
        return copy;
    }

    /**
     * Reuses a dormant actor of this type, or else clones effectTemplate for an effect (27) and the
     * newest actor of the type for a shot (28). patrolPoints[0] carries the effect's power or
     * duration, and hitPlayer passes it on as power.
     */
    public static Actor spawnEffect(int type, int state, boolean facingLeft, boolean mirrored, int x, int y, int velX,
            int velY, int duration) {
        Actor found = findEntity(type, true);
        if (found == null)
            found = cloneEntity(type == 27 ? effectTemplate : findEntity(type, false));
        found.active = true;
        found.facingLeft = facingLeft;
        found.mirrored = mirrored;
        found.setState(state, true);
        found.posX = x;
        found.posY = y;
        found.velX = velX;
        found.velY = velY;
        found.cooldown = 0;
        found.tickAcc = 0;
        found.patrolPoints[0] = (short)duration;
        return found;
    }

    /**
     * Pickups are type 22 actors whose state is the item id and whose patrolPoints[0] is the
     * rarity. collideActors reads both back when the pickup is collected.
     */
    public static Actor spawnPickup(int itemId, int rarity, int x, int y) {
        Actor found = findEntity(22, true);
        if (found == null)
            found = cloneEntity(pickupTemplate);
        found.active = true;
        found.setState(itemId, true);
        found.posX = x;
        found.posY = y;
        found.patrolPoints[0] = (short)rarity;
        return found;
    }

    /**
     * Pays out the rewards for a killed monster of this type. That means a drop roll, kill-task
     * progress, and a heal of 15% of maxHp (10% in easy mode; maxHp 210 heals 31). It also adds
     * exp equal to the last column of the monster's row times expMultiplier. When the locked area
     * has no live monsters left, it reopens to mapRight.
     */
    public static void rewardKill(int type, int x, int y) {
        rollDrop(type, x, y);
        progressTasks(type, 1, false);
        if (easyMode)
            hp += maxHp * 10 / 100;
        else
            hp += maxHp * 15 / 100;
        hp = Math.min(hp, maxHp);
        MainCanvas.showStatus(messages[2]);
        exp += monsterStats[type][monsterStats[type].length - 1] * expMultiplier;
        checkLevelUp();
        if (countLiveMonsters(true) == 0) {
            MainCanvas.areaLeft = 0;
            MainCanvas.areaRight = MainCanvas.mapRight;
            showWarning();
        }
    }

    /**
     * Returns the dropped item id, or -1 when the roll passes every limit. Equipment (categories 2
     * and 3) gets a rarity tier from a second roll; other items drop with rarity 0.
     */
    public static int rollDrop(int monsterType, int x, int y) {
        int count = dropTables[monsterType][0];
        int roll = MainCanvas.randomInt(1, 100);
        byte item = -1;
        for (int i = 0; i < count; i++)
            if (roll <= dropTables[monsterType][i * 2 + 2]) {
                item = dropTables[monsterType][i * 2 + 1];
                break;
            }

        if (item == -1)
            return -1;
        switch (itemStats[item][0]) {
            case 2:
            case 3:
                int rarityRoll = MainCanvas.randomInt(1, 100);
                short tier;
                for (tier = 0; tier < dropChances.length; tier++)
                    if (rarityRoll <= dropChances[tier])
                        break;

                spawnPickup(item, tier, x, y);
                break;

            default:
                spawnPickup(item, 0, x, y);
                break;
        }
        return item;
    }

    /**
     * With inArea true, counts live monsters inside the locked area (areaLeft to areaRight).
     * Otherwise it counts those between 0 and mapRight.
     */
    public static int countLiveMonsters(boolean inArea) {
        int count = 0;
        for (int i = 0; i < entityCount; i++)
            if (entities[i].type < 21) {
                if (entities[i].active) {
                    if (entities[i].health > 0)
                        if (inArea) {
                            if (entities[i].posX >= MainCanvas.areaLeft
                                    && entities[i].posX <= MainCanvas.areaRight)
                                count++;
                        } else if (entities[i].posX >= 0 && entities[i].posX <= MainCanvas.mapRight)
                            count++;
                }
            }

        return count;
    }

    public void updatePlayer() {
        // Collisions run first, while lastX and lastY still hold the previous position the landing
        // checks need.
        collideTiles();
        lastX = posX;
        lastY = posY;
        if (parryTimer > 0)
            parryTimer--;
        if (hintMark != null && hintMark.active) {
            hintMark.posX = posX;
            hintMark.posY = posY + hitTop - 20;
        }
        // A frozen player neither reads input nor counts down damageTimer.
        if (stunTimer > 0) {
            stunTimer--;
            return;
        }
        if (damageTimer > 0)
            damageTimer--;
        // Easy mode restores 5% of maxMp every 10 screen ticks: 10 mp with maxMp 210.
        if (MainCanvas.screenTick % 10 == 0 && easyMode) {
            mp += maxMp * 5 / 100;
            mp = Math.min(mp, maxMp);
        }
        // Per-stage upkeep; the listed stages check the jump peak and the fall off the map.
        switch (stage) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
                // Rising jump states 2 and 8 turn into fall state 9 as soon as velY stops being
                // negative.
                if ((stage == 2 || stage == 8) && velY >= 0)
                    requestAction(9);
                // fell below the bottom of the map
                if (posY + hitTop - 10 > MainCanvas.mapHeightTiles * MainCanvas.tileHeight) {
                    // A fall out of the map sets hp to 0 and places the player 5 px above the
                    // checkpoint before onPlayerDeath runs.
                    hp = 0;
                    posX = respawnX;
                    posY = respawnY - 5;
                    lastX = posX;
                    lastY = posY;
                    MainCanvas.areaLeft = 0;
                    MainCanvas.cameraSnap = true;
                    MainCanvas.redrawAll = true;
                    MainCanvas.onPlayerDeath();
                }
                break;

            // Dash: tickAcc gains 3072 a tick and stops at 28160, so it lasts 10 ticks at 10 px a
            // tick, about 100 px.
            case 1:
                tickAcc += 3072;
                if (tickAcc >= 28160) {
                    walking = false;
                    walkReleaseTick = 0;
                    requestAction(4);
                }
                break;

            // Death waits for the animation to finish or 1.6 s after deathTime, and returns so no
            // input is read.
            case 5:
                if (System.currentTimeMillis() - MainCanvas.deathTime > 1600L || animationDone)
                    MainCanvas.onPlayerDeath();
                return;

            // The parry stance lasts while parryTimer is positive.
            case 6:
                if (parryTimer <= 0)
                    requestAction(4);
                break;

            case 7:
                if (animationDone)
                    requestAction(4);
                break;

            // The charge runs the same 10 ticks as the dash, then turns into strike state 18.
            case 21:
                tickAcc += 3072;
                if (tickAcc >= 28160)
                    requestAction(18);
                break;

            // When the animation ends the player appears 30 px behind the target, turned toward it
            // and clamped to the locked area; with no monster found it just goes idle.
            case 22:
                if (animationDone) {
                    if (target == null)
                        target = findNearestEnemy();
                    if (target != null) {
                        facingLeft = !target.facingLeft;
                        posX = target.posX + (target.facingLeft ? -30 : 30);
                        posX = MainCanvas.clampInt(posX, MainCanvas.areaLeft, MainCanvas.areaRight);
                        posY = target.posY;
                        lastX = posX;
                        lastY = posY;
                        MainCanvas.cameraSnap = true;
                        MainCanvas.redrawAll = true;
                        requestAction(4);
                    } else {
                        requestAction(4);
                    }
                }
                break;

            default:
                break;
        }
        // Input is read only on the play screen; keys are tested by MainCanvas bit values.
        if (MainCanvas.gameState == MainCanvas.SCREEN_PLAY) {
            if (MainCanvas.isLeftHeld()) {
                // Turning around while parryTimer runs asks for action 6 and records the tick, so
                // requestAction(4) can replay the request when the current attack ends.
                if (!player.facingLeft) {
                    walking = false;
                    walkReleaseTick = 0;
                    if (parryTimer > 0) {
                        deferredTick = MainCanvas.screenTick;
                        deferredAction = 6;
                        requestAction(6);
                    }
                }
                // During strike states 15 to 17 and 23 to 25 the facing stays fixed, and action 0
                // does nothing in those states.
                if (parryTimer <= 0 || player.facingLeft) {
                    if (stage != 15 && stage != 16 && stage != 17 && stage != 23 && stage != 24 && stage != 25)
                        player.facingLeft = true;
                    requestAction(0);
                }
            } else if (MainCanvas.isRightHeld()) {
                if (player.facingLeft) {
                    walking = false;
                    walkReleaseTick = 0;
                    if (parryTimer > 0) {
                        deferredTick = MainCanvas.screenTick;
                        deferredAction = 6;
                        requestAction(6);
                    }
                }
                if (parryTimer <= 0 || !player.facingLeft) {
                    if (stage != 15 && stage != 16 && stage != 17 && stage != 23 && stage != 24 && stage != 25)
                        player.facingLeft = false;
                    requestAction(0);
                }
            } else {
                // Releasing a walk stamps walkReleaseTick. A walk press in the same direction
                // within 2 ticks becomes a dash.
                if (walking) {
                    walkReleaseTick = MainCanvas.screenTick;
                    walking = false;
                } else {
                    walkReleaseTick = 0;
                }
                // Releasing every direction key ends a walk.
                if (stage == 0)
                    requestAction(4);
            }
            // Key 1: a ground jump 80 px high in place, or from a jump or fall an air jump 40 px
            // high.
            if (MainCanvas.isKeyPressed(1)) {
                if (stage != 2 && stage != 9)
                    jump(2, 0, 80);
                else
                    jump(8, 0, 40);
            } else if (!MainCanvas.isKeyPressed(128) && !MainCanvas.isKeyPressed(2)) {
                // Key 256 first tries to interact when idle or walking; a result of 1 or 2 means
                // something opened or was picked up and no strike follows. In the air it gives air
                // strike 11.
                if (MainCanvas.isKeyPressed(256)) {
                    int interaction = 0;
                    if (stage == 0 || stage == 4)
                        interaction = collideActors(false, true);
                    if (interaction <= 0) {
                        if (stage != 2 && stage != 8 && stage != 9) {
                            // Stamped so a press during an ongoing strike replays when
                            // requestAction(4) ends it.
                            deferredTick = MainCanvas.screenTick;
                            deferredAction = 11;
                            performAttack();
                        } else {
                            requestAction(11);
                        }
                    }
                } else if (MainCanvas.isKeyPressed(512)) {
                    // Key 512 moves the lock to another monster.
                    findNearestEnemy();
                } else if (MainCanvas.isKeyPressed(32)) {
                    // In tutorial mode the quick slots work only after skillsLocked has been
                    // cleared by the first parry. The first use of each slot also starts its script
                    // once.
                    if (tutorialMode) {
                        if (!skillsLocked) {
                            showGuide(44, guideDueB);
                            guideDueB = false;
                            castQuickSkill(quickSlots[0]);
                        }
                    } else {
                        castQuickSkill(quickSlots[0]);
                    }
                } else if (MainCanvas.isKeyPressed(8)) {
                    if (tutorialMode) {
                        if (!skillsLocked) {
                            showGuide(45, guideDueC);
                            guideDueC = false;
                            castQuickSkill(quickSlots[1]);
                        }
                    } else {
                        castQuickSkill(quickSlots[1]);
                    }
                } else if (MainCanvas.isKeyPressed(1024)) {
                    if (tutorialMode) {
                        if (!skillsLocked) {
                            showGuide(46, guideDueD);
                            guideDueD = false;
                            castQuickSkill(quickSlots[2]);
                        }
                    } else {
                        castQuickSkill(quickSlots[2]);
                    }
                }
            } else {
                // The key sets the facing, then the jump covers 100 px forward, or 60 as an air
                // jump.
                if (MainCanvas.isKeyPressed(128)) {
                    if (!player.facingLeft)
                        player.facingLeft = true;
                } else if (MainCanvas.isKeyPressed(2) && player.facingLeft) {
                    player.facingLeft = false;
                }
                if (stage != 2 && stage != 9)
                    jump(2, 100, 80);
                else
                    jump(8, 60, 40);
            }
            // Holding key 16 keeps state 10, which lowers the box top by 35 px against actors and
            // 20 px against tiles; releasing it returns to idle.
            if (MainCanvas.isKeyHeld(16))
                requestAction(10);
            else if (stage == 10)
                requestAction(4);
        }
    }

    /**
     * Starts the script and the script screen only when show is true; callers pass a one-shot flag
     * and clear it afterwards.
     */
    public static void showGuide(int scriptId, boolean show) {
        if (show) {
            ScriptRuntime.start(scriptId);
            MainCanvas.enterScreen(MainCanvas.SCREEN_SCRIPT);
        }
    }

    /**
     * Picks the next strike: 15 + comboCount, or, with the weapon's column 13 chance, the
     * alternate 23 + comboCount. After one counted hit that is 16 or 24; 8 ticks without one start
     * over at 15.
     */
    public void performAttack() {
        if (MainCanvas.screenTick - comboStamp >= 8)
            comboCount = 0;
        if (equipSlots[8] >= 0 && itemStats[equipSlots[8]][13] > 0) {
            if (MainCanvas.randomInt(1, 100) <= itemStats[equipSlots[8]][13])
                requestAction(23 + comboCount);
            else
                requestAction(15 + comboCount);
        } else {
            requestAction(15 + comboCount);
        }
    }

    /**
     * Power is the attacker's patrolPoints[0]. With save slot 0 hp is not reduced, yet the number
     * and impact effect still show. A fatal hit starts action 5; otherwise the player is stunned
     * 15 ticks and pushed from the attacker at 6 px a tick, or 10 for types 117 and up.
     */
    public void hitPlayer(Actor attacker) {
        int attackerType = attacker.type;
        int damage = enemyDamage(attackerType, attacker.state, attacker.patrolPoints[0]);
        if (MainCanvas.currentSave != 0)
            hp -= damage;
        player.lastDamage = damage;
        player.damageTimer = 5;
        spawnEffect(27, 10, attacker.posX < player.posX, false,
                player.posX + (attacker.posX > player.posX ? player.hitLeft : player.hitRight), player.posY, 0, 0, 0);
        if (hp <= 0) {
            hp = 0;
            requestAction(5);
        } else {
            requestAction(3);
            hitStun = 15;
            int knockback = 1536;
            if (attackerType >= 117)
                knockback = 2560;
            // The sign depends on the player's facing because applyPhysics negates velX when the
            // player faces left; either way posX moves away from the attacker.
            player.velX = attacker.posX > player.posX ? (player.facingLeft ? knockback : -knockback)
                    : (player.facingLeft ? -knockback : knockback);
        }
    }

    /**
     * In tutorial mode, every player hit deals 0 until the first parry. Basic strikes roll between
     * attackMin and attackMax. Skill states scale that roll by column 3 of their stageCosts row;
     * state 18 uses 130%, so a roll of 50 deals 65.
     */
    public static int rollDamage(int attackState) {
        int damage = 0;
        if (tutorialMode && skillsLocked)
            return damage;
        switch (attackState) {
            case 11:
            case 15:
            case 16:
            case 17:
                damage = MainCanvas.randomInt(attackMin, attackMax);
                break;

            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
                damage = MainCanvas.randomInt(attackMin, attackMax) * stageCosts[attackState - 11][3] / 100;
                break;

            default:
                break;
        }
        return damage;
    }

    /**
     * Effects deal defenseRates percent of power minus magicDefense / 4, shots deal power minus
     * magicDefense, and monsters deal their base minus defense / 4; the result is at least 1. An
     * effect in state 4 with power 100 against magicDefense 40 deals 30 − 10 = 20.
     */
    public static int enemyDamage(int attackerType, int attackerState, int power) {
        int base = 0;
        int damage;
        if (attackerType == 27) {
            damage = defenseRates[attackerState] * power / 100 - (magicDefense >> 2);
        } else if (attackerType == 28) {
            damage = power - magicDefense;
        } else {
            // Rows longer than 12 belong to the boss, whose damage depends on its attack state;
            // other states leave base 0, which the floor turns into 1.
            if (monsterStats[attackerType].length > 12) {
                switch (attackerState) {
                    case 8:
                        base = monsterStats[attackerType][22];
                        break;

                    case 9:
                        base = monsterStats[attackerType][20];
                        break;

                    case 10:
                        base = monsterStats[attackerType][21];
                        break;

                    default:
                        break;
                }
            } else {
                base = monsterStats[attackerType][9];
            }
            damage = base - (defense >> 2);
        }
        return Math.max(damage, 1);
    }

    /**
     * Skills 0 to 4 map to states 18 to 22 and need the mp in column 2 of their row: skill 1
     * becomes state 19 and needs 60. Skills 5 and 6 are spells through action 13 needing 30. Only
     * the check happens here; requestAction pays when the state starts.
     */
    public void castQuickSkill(int skill) {
        if (skill == -1)
            return;
        switch (skill) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (mp >= stageCosts[18 + skill - 11][2])
                    requestAction(18 + skill);
                else
                    MainCanvas.showStatus(messages[0]);
                break;

            case 5:
            case 6:
                if (mp >= stageCosts[2][2]) {
                    selectedSpell = skill;
                    requestAction(13);
                } else {
                    MainCanvas.showStatus(messages[0]);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Level n = level + 1 needs 500n + 100n² exp: level 1 to 2 takes 1400. exp resets to 0,
     * dropping any excess, so one call gains at most one level; hp and mp refill.
     */
    public static void checkLevelUp() {
        int nextLevel = level + 1;
        if (exp >= 500 * nextLevel + 100 * nextLevel * nextLevel) {
            level = nextLevel;
            recalcStats();
            hp = maxHp;
            mp = maxMp;
            exp = 0;
            MainCanvas.showMessage("\u5347\u7ea7\uff01");
        }
    }

    /**
     * Rebuilds derived stats from level, mode, equipment and the consumable bonuses. Normal mode
     * at level 1 starts at maxHp and maxMp 210, skillPower 15 and defense 5 before armor,
     * defenseBonus and the flat 15.
     */
    public static void recalcStats() {
        // Weapon contributions; with no weapon they stay 0 and 1.
        int bonusA = 0;
        int bonusB = 1;
        if (easyMode) {
            defense = level * 10;
            skillPower = level * 10 + 30;
            magicDefense = level * 10;
            maxHp = level * 20 + 200;
            maxMp = level * 20 + 200;
        } else {
            defense = level * 5;
            skillPower = level * 5 + 10;
            magicDefense = level * 5;
            maxHp = level * 10 + 200;
            maxMp = level * 10 + 200;
        }
        int nextLevel = level + 1;
        nextLevelExp = 500 * nextLevel + 100 * nextLevel * nextLevel;
        for (int i = 0; i < equipSlots.length; i += 2) {
            byte id = equipSlots[i];
            byte rarity = equipSlots[i + 1];
            if (id >= 0)
                switch (itemStats[id][0]) {
                    case 2:
                        // Column 8 picks one stat that also receives the rarity bonus at column 9
                        // + rarity.
                        maxHp += itemStats[id][3]
                                + ((itemStats[id][8] == 2) ? itemStats[id][9 + rarity] : 0);
                        maxMp += itemStats[id][4]
                                + ((itemStats[id][8] == 3) ? itemStats[id][9 + rarity] : 0);
                        defense += itemStats[id][5]
                                + ((itemStats[id][8] == 4) ? itemStats[id][9 + rarity] : 0);
                        skillPower += itemStats[id][6]
                                + ((itemStats[id][8] == 5) ? itemStats[id][9 + rarity] : 0);
                        magicDefense += itemStats[id][7]
                                + ((itemStats[id][8] == 6) ? itemStats[id][9 + rarity] : 0);
                        break;

                    case 3:
                        // Rarity r adds columns 4 + 2r and 5 + 2r to the base min and max.
                        bonusA = itemStats[id][2] + itemStats[id][4 + 2 * rarity];
                        bonusB = itemStats[id][3] + itemStats[id][5 + 2 * rarity];
                        break;

                    default:
                        break;
                }
        }

        if (easyMode) {
            attackMin = (level * 20 + bonusA) / 2;
            attackMax = (level * 20 + bonusB) / 2;
        } else {
            // Halves the level part plus the weapon part: level 1 with the first weapon at rarity
            // 1 gives (10 + 65) / 2 = 37 and (10 + 115) / 2 = 62.
            attackMin = (level * 10 + bonusA) / 2;
            attackMax = (level * 10 + bonusB) / 2;
        }
        attackMin += attackBonus;
        attackMax += attackBonus;
        defense += defenseBonus;
        // A flat 15 added after all other defense.
        defense += 15;
    }

    /**
     * Scores monsters not in state 6 by half their Manhattan distance to the player. Without a
     * target it picks the nearest. With one, it picks the last scanned monster farther than the
     * target, so repeated presses step outward; when none is farther it falls back to the nearest.
     */
    public static Actor findNearestEnemy() {
        Actor nearestOther = null;
        Actor nearest = null;
        int nearestDist = 0x7fffffff;
        for (int i = 0; i < activeCount; i++) {
            if (activeEntities[i].type < 21 && activeEntities[i].state != 6) {
                int dist = Math.abs(activeEntities[i].posX - player.posX)
                        + Math.abs(activeEntities[i].posY - player.posY) >> 1;
                if (target != null && dist > Math
                        .abs(target.posX - player.posX)
                        + Math.abs(target.posY - player.posY) >> 1
                        && activeEntities[i] != target)
                    nearestOther = activeEntities[i];
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = activeEntities[i];
                }
            }
        }

        if (target != null) {
            if (nearestOther == null)
                target = nearest;
            else
                target = nearestOther;
        } else {
            target = nearest;
        }
        return target;
    }

    /**
     * Jumps from the ground (states 0 and 4), or makes one air jump from states 2 and 9.
     * airJumpUsed blocks further air jumps until action 0 or 4 clears it.
     */
    public static void jump(int jumpState, int distance, int height) {
        switch (jumpState) {
            case 2:
                if (stage == 4 || stage == 0) {
                    computeArc(height, distance);
                    setPlayerState(jumpState, arcVelX, arcVelY, false, true);
                }
                break;

            case 8:
                if (stage == 2 || stage == 9) {
                    if (airJumpUsed)
                        break;
                    airJumpUsed = true;
                    computeArc(height, distance);
                    setPlayerState(jumpState, arcVelX, arcVelY, false, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps stage and player.state equal and overwrites the player's velocities.
     */
    public static void setPlayerState(int newState, int velX, int velY, boolean looping, boolean forceRestart) {
        player.velX = velX;
        player.velY = velY;
        stage = newState;
        player.looping = looping;
        player.setState(newState, forceRestart);
    }

    /**
     * Player state machine: each case checks stage to decide whether the action may start now. The
     * entered state equals the action, except that action 0 may become dash 1 and action 4 may
     * replay a buffered press.
     */
    public static void requestAction(int action) {
        switch (action) {
            case 0:
                if (stage == 4) {
                    // A walk within 2 ticks of releasing one becomes a dash: released at tick 100,
                    // pressed at 102.
                    if (MainCanvas.screenTick - walkReleaseTick <= 2) {
                        requestAction(1);
                        return;
                    }
                    walking = true;
                    airJumpUsed = false;
                    setPlayerState(action, 1536, 0, true, false);
                }
                // In the air a direction key gives forward speed 1536 when the jump had none.
                if ((stage == 2 || stage == 9) && player.velX == 0)
                    player.velX = 1536;
                break;

            case 1:
                if (stage == 4 || stage == 0) {
                    player.tickAcc = 0;
                    walkReleaseTick = 0;
                    setPlayerState(action, 2560, 0, true, false);
                }
                break;

            case 3:
                if (stage != 5)
                    setPlayerState(action, 0, 0, false, false);
                break;

            case 4:
                if ((stage == 15 || stage == 16 || stage == 17 || stage == 23 || stage == 24 || stage == 25)
                        && MainCanvas.screenTick - deferredTick <= 2) {
                    // Ending a strike within 2 ticks of a buffered press replays that press
                    // instead of going idle.
                    if (deferredAction == 11) {
                        player.performAttack();
                        break;
                    }
                    if (deferredAction == 6) {
                        requestAction(6);
                        break;
                    }
                }
                // Going idle, including on landing, restores the air jump.
                airJumpUsed = false;
                setPlayerState(action, 0, 0, true, false);
                break;

            case 5:
                MainCanvas.deathTime = System.currentTimeMillis();
                // velY is kept so the body still falls.
                setPlayerState(action, 0, player.velY, false, false);
                break;

            case 6:
                // From idle or walk at once; from a strike only after its animation ends.
                if (stage == 4 || stage == 0)
                    setPlayerState(action, 0, 0, false, false);
                if ((stage == 15 || stage == 16 || stage == 17 || stage == 23 || stage == 24 || stage == 25)
                        && player.animationDone)
                    setPlayerState(action, 0, 0, false, true);
                break;

            case 7:
                // Success only comes from the stance.
                if (stage == 6) {
                    setPlayerState(action, 0, 0, false, false);
                    hintMark.active = false;
                }
                break;

            case 9:
                // The fall keeps the current velocities and restarts its animation.
                setPlayerState(action, player.velX, player.velY, false, true);
                break;

            case 10:
                if (stage == 4 || stage == 0)
                    setPlayerState(action, 0, 0, false, false);
                break;

            case 11:
                setPlayerState(action, player.velX, player.velY, false, true);
                break;

            case 13:
                // Magic needs an on-screen target and no shot already out. Slot 5 drops thunder on
                // the target. Slot 6 freezes the target for skillPower / 2 ticks (30 gives 15) and
                // shows frost over it.
                if (target != null && target.onScreen && !thunder.active)
                    if (stage == 4 || stage == 0) {
                        // mp is paid only once the spell actually starts, and cannot go below 0.
                        mp -= stageCosts[action - 11][2];
                        mp = Math.max(mp, 0);
                        if (selectedSpell == 5) {
                            thunder.posX = target.posX;
                            thunder.posY = target.posY + 3;
                            thunder.looping = false;
                            thunder.setState(0, true);
                            thunder.patrolPoints[0] = 0;
                            thunder.active = true;
                            setPlayerState(action, 0, 0, false, true);
                        } else if (selectedSpell == 6) {
                            target.velX = 0;
                            target.velY = 0;
                            // Freeze ticks: skillPower 30 gives 15.
                            target.stunTimer = skillPower * 50 / 100;
                            frost.looping = false;
                            frost.setState(1, true);
                            setPlayerState(action, 0, 0, false, true);
                        }
                    }
                break;

            case 15:
            case 16:
            case 17:
                // Strikes start from idle, walk or hurt, and chain into the next only once the
                // current animation ends.
                if (stage == 4 || stage == 0 || stage == 3)
                    setPlayerState(action, 0, 0, false, false);
                if ((stage == 15 || stage == 16 || stage == 17) && player.animationDone)
                    setPlayerState(action, 0, 0, false, true);
                break;

            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
                // Skills pay their mp on start; state 18 started from charge state 21 pays its own
                // cost as well.
                if (stage == 4 || stage == 0 || stage == 3 || stage == 21) {
                    mp -= stageCosts[action - 11][2];
                    mp = Math.max(mp, 0);
                    setPlayerState(action, 0, 0, false, false);
                }
                if ((stage == 23 || stage == 24 || stage == 25) && player.animationDone)
                    setPlayerState(action, 0, 0, false, true);
                break;

            case 21:
                if (stage == 4 || stage == 0 || stage == 3) {
                    mp -= stageCosts[action - 11][2];
                    mp = Math.max(mp, 0);
                    player.tickAcc = 0;
                    // The charge loops at 12 px a tick until updatePlayer ends it after 10 ticks
                    // or contact turns it into 18.
                    setPlayerState(action, 3072, 0, true, false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Solves a jump from a height and a forward distance. It finds the smallest k with k(k+1) >=
     * height, which is how many ticks a gravity of 2 (512 per tick) needs to stop the rise. For
     * height 80 and distance 100: k = 9, arcVelY = -(9 << 9) = -4608, and arcVelX = (25600 / 4608)
     * << 8 = 1280, which is 5 px per tick forward. A height of 0 or less leaves steps at 0, and
     * dividing by (steps << 9) then throws.
     */
    public static void computeArc(int height, int distance) {
        int scaledHeight = height << 8, scaledDistance = distance << 8;
        int unit = 512;
        int steps = 0;
        int stepSize = unit;
        while (scaledHeight > 0) {
            scaledHeight -= stepSize;
            stepSize += unit;
            steps++;
        }
        arcVelY = -(steps << 9);
        arcVelX = scaledDistance / (steps << 9) << 8;
    }

    /**
     * Tests the player box against each active actor. playerAttack true makes a strike pass that
     * widens the box by the state's reach, but only on frames listed in stageFrames; stage must
     * then be 11 to 25. Returns 2 after a pickup, 1 when a script or the merchant opens, -1 on
     * landing on a platform, else 0.
     */
    public int collideActors(boolean playerAttack, boolean interact) {
        if (playerAttack) {
            boolean inSkill = false;
            for (int i = 0; i < stageFrames[stage - 11].length; i++)
                if (player.frameIndex == stageFrames[stage - 11][i]) {
                    inSkill = true;
                    break;
                }

            playerAttack = inSkill;
        }
        int left = player.posX + player.hitLeft;
        // Reach applies on the facing side only: state 18 facing right moves the right edge 30 px
        // out.
        if (playerAttack)
            left -= player.facingLeft ? stageCosts[stage - 11][0] : 0;
        int right = player.posX + player.hitRight;
        if (playerAttack)
            right += !player.facingLeft ? stageCosts[stage - 11][0] : 0;
        int top = player.posY + player.hitTop;
        if (playerAttack)
            top -= stageCosts[stage - 11][1];
        if (stage == 10)
            top += 35;
        int bottom = player.posY + player.hitBottom;
        boolean comboCounted = false;
        int result = 0;
        for (int i = 0; i < activeCount; i++) {
            Actor other = activeEntities[i];
            if (other != null && other != player && other.active) {
                boolean extraHit = false;
                int otherLeft = other.posX + other.hitLeft;
                int otherRight = other.posX + other.hitRight;
                // A monster in state 8 or above reaches 25 px further on the side it moves toward;
                // extraHit marks the contact as its attack, which the stance can parry.
                if (other.type < 20 && other.state >= 8) {
                    extraHit = true;
                    otherLeft -= other.facingLeft ? 0 : 25;
                    otherRight += !other.facingLeft ? 0 : 25;
                }
                if (other.type >= 20 && other.type < 21 && other.state == 8) {
                    extraHit = true;
                    if (other.type == 109) {
                        otherLeft -= other.facingLeft ? 0 : 45;
                        otherRight += !other.facingLeft ? 0 : 45;
                    } else {
                        otherLeft -= other.facingLeft ? 0 : 35;
                        otherRight += !other.facingLeft ? 0 : 35;
                    }
                }
                int otherTop = other.posY + other.hitTop;
                int otherBottom = other.posY + other.hitBottom;
                // Effects use the fixed boxes of hitBoxes for their state.
                if (other.type == 27) {
                    otherLeft = other.posX + hitBoxes[other.state][2];
                    otherRight = other.posX + hitBoxes[other.state][3];
                    otherTop = other.posY + hitBoxes[other.state][0];
                    otherBottom = other.posY + hitBoxes[other.state][1];
                }
                if (MainCanvas.rectsOverlap(left, top, right, bottom, otherLeft, otherTop, otherRight, otherBottom)) {
                    if (playerAttack) {
                        // Monsters in states 3, 5 and 6 cannot be hit.
                        if (other.type < 21 && other.state != 6 && other.state != 3 && other.state != 5) {
                            target = other;
                            int attackDamage = rollDamage(player.state);
                            boolean critical = false;
                            // Only basic strikes up to state 17 can be critical: the weapon's
                            // column 12 chance doubles the damage.
                            if (player.state <= 17) {
                                int roll = MainCanvas.randomInt(1, 100);
                                if (equipSlots[8] >= 0 && itemStats[equipSlots[8]][12] > 0
                                        && roll <= itemStats[equipSlots[8]][12]) {
                                    critical = true;
                                    attackDamage <<= 1;
                                }
                            }
                            other.health -= attackDamage;
                            other.lastDamage = attackDamage;
                            other.damageTimer = 5;
                            // Monsters below state 7 stop and flinch into 2, or into 3 after a
                            // critical; winding-up or attacking ones keep going.
                            if (other.state < 7) {
                                other.velX = 0;
                                other.velY = 0;
                                if (critical && stunTimer <= 0) {
                                    MainCanvas.showStatus(messages[4]);
                                    other.setState(3, true);
                                } else {
                                    other.setState(2, true);
                                }
                            }
                            int hitOffset = 0;
                            if (other.type == 109 || other.type == 117)
                                hitOffset = 14;
                            spawnEffect(27, 10, !player.facingLeft, false,
                                    other.posX + (player.posX > other.posX ? other.hitLeft : other.hitRight),
                                    other.posY - hitOffset, 0, 0, 0);
                            // Strikes 15, 16, 23 and 24 count one combo step per swing, however
                            // many monsters they hit.
                            switch (player.state) {
                                case 15:
                                case 16:
                                    other.hitCounter++;
                                    if (!comboCounted) {
                                        comboCount++;
                                        comboStamp = MainCanvas.screenTick;
                                        comboCounted = true;
                                    }
                                    break;

                                case 17:
                                    other.hitCounter++;
                                    comboCount = 0;
                                    break;

                                // Pushes the monster away from the player at 10 px a tick.
                                case 18:
                                    other.velX = other.facingLeft ? (player.facingLeft ? -2560 : 2560)
                                            : (player.facingLeft ? 2560 : -2560);
                                    break;

                                // computeArc(50, 0) finds k = 7, since 7 × 8 = 56 ≥ 50, launching
                                // at velY −3584.
                                case 19:
                                    other.setState(4, true);
                                    computeArc(50, 0);
                                    other.velX = 0;
                                    other.velY = arcVelY;
                                    break;

                                // Charge contact becomes strike 18.
                                case 21:
                                    requestAction(18);
                                    break;

                                case 23:
                                case 24:
                                    other.hitCounter++;
                                    if (!comboCounted) {
                                        comboCount++;
                                        comboStamp = MainCanvas.screenTick;
                                        comboCounted = true;
                                    }
                                    break;

                                case 25:
                                    other.hitCounter++;
                                    comboCount = 0;
                                    break;

                                default:
                                    break;
                            }
                            // A frozen monster stays still despite the strike.
                            if (other.stunTimer > 0) {
                                other.velX = 0;
                                other.velY = 0;
                            }
                            // After column 8 hits, outside easy mode, the monster counterattacks:
                            // its flag is set equal to the player's, so it faces the opposite
                            // screen direction, and it enters a 7 → 8 wind-up.
                            if (other.hitCounter >= monsterStats[other.type][8] && !easyMode) {
                                other.facingLeft = player.facingLeft;
                                other.hitCounter = 0;
                                if (other.type < 20) {
                                    other.setStateThen(7, 8, true);
                                } else if (other.type == 20) {
                                    other.velX = 0;
                                    other.setState(9, true);
                                    spawnEffect(27, 9, false, false, other.posX, other.posY + 1, 0, 0,
                                            monsterStats[other.type][22]);
                                } else if (other.type == 109 || other.type == 117) {
                                    other.velX = 0;
                                    other.setStateThen(7, 8, true);
                                    openParryWindow(other);
                                }
                            }
                            // The kill shows state 3, pays rewards and turns gravity back on so
                            // fliers drop; the update methods finish the death when state 3 ends.
                            if (other.health <= 0) {
                                other.stunTimer = 0;
                                other.velX = 0;
                                other.velY = 0;
                                other.setState(3, true);
                                rewardKill(other.type, other.posX, other.posY);
                                other.gravityEnabled = true;
                                other.health = 0;
                            }
                        }
                    } else if (other.type < 21) {
                        // Contact hurts only when the player is not blinking, dashing or dead and
                        // the monster is not in state 3 or 6.
                        if (hitStun <= 0 && stage != 1 && stage != 5 && other.state != 6
                                && other.state != 3) {
                            if (extraHit) {
                                // Meeting the reach in stage 6 is a parry: the player moves to
                                // state 7, the monster flinches, and 40% of maxMp (20% in easy
                                // mode) returns. In tutorial mode, the first parry also clears
                                // skillsLocked and removes that monster.
                                if (stage == 6) {
                                    // parried: restore mana
                                    requestAction(7);
                                    if (easyMode)
                                        mp += maxMp * 20 / 100;
                                    else
                                        mp += maxMp * 40 / 100;
                                    mp = Math.min(mp, maxMp);
                                    other.setState(2, true);
                                    MainCanvas.showStatus(messages[3]);
                                    if (tutorialMode && skillsLocked) {
                                        showGuide(43, skillsLocked);
                                        skillsLocked = false;
                                        other.active = false;
                                    }
                                } else if (stage != 7) {
                                    hitPlayer(other);
                                }
                                // A monster in state 9 touching the player goes back to walking in
                                // state 1.
                                if (other.state == 9) {
                                    other.velX = 0;
                                    other.looping = true;
                                    other.tickAcc = 0;
                                    other.setState(1, true);
                                }
                            } else {
                                hitPlayer(other);
                            }
                            // Diving fliers of type 19 end their run on contact and drop into
                            // state 6.
                            if (other.type == 19 && monsterStats[other.type][7] == 7) {
                                other.gravityEnabled = true;
                                other.velX = 0;
                                other.setState(6, true);
                            }
                        }
                    } else {
                        switch (other.type) {
                            case 22:
                                // Pickups need the interact key. The message shows and 2 is
                                // returned even when addItem refuses and the pickup stays.
                                if (interact) {
                                    MainCanvas.showStatus(new StringBuffer()
                                            .append(messages[1])
                                            .append(equipText[other.state][0]).toString());
                                    if (addItem(other.state, other.patrolPoints[0], 1, false)) {
                                        other.active = false;
                                    }
                                    if (tutorialMode) {
                                        showGuide(38, guideDueA);
                                        guideDueA = false;
                                    }
                                    return 2;
                                }
                                break;

                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 115:
                            case 132:
                            case 133:
                                // The talk hint shows on every overlapping tick; the interact key
                                // starts the record's script.
                                showTalkHint();
                                if (interact) {
                                    ScriptRuntime.start(other.patrolPoints[0]);
                                    MainCanvas.enterScreen(MainCanvas.SCREEN_SCRIPT);
                                    return 1;
                                }
                                break;

                            case 27:
                                // Effects hurt only on their hitFrames. Moving states 0 and 2 stop
                                // and switch to 1 and 3 on impact.
                                if (hitStun <= 0 && stage != 1 && stage != 5 && other.state < 10) {
                                    boolean inFrames = false;
                                    for (int k = 0; k < hitFrames[other.state].length; k++) {
                                        if (other.frameIndex == hitFrames[other.state][k]) {
                                            inFrames = true;
                                            break;
                                        }
                                    }
                                    if (inFrames) {
                                        if (other.state == 0 || other.state == 2) {
                                            other.velX = 0;
                                            other.velY = 0;
                                            other.setState(other.state + 1, true);
                                        }
                                        hitPlayer(other);
                                    }
                                }
                                break;

                            case 28:
                                // Shots in state 2 hurt from frame 2 onward.
                                if (hitStun <= 0 && stage != 1 && stage != 5 && other.state == 2
                                        && other.frameIndex >= 2) {
                                    hitPlayer(other);
                                }
                                break;

                            case 30:
                                // Trigger records: state 0 starts its script once and deactivates;
                                // state 1 locks the area to patrolPoints[0..1], capped at the map
                                // width, then deactivates.
                                switch (other.state) {
                                    case 0:
                                        other.active = false;
                                        ScriptRuntime.start(other.patrolPoints[0]);
                                        MainCanvas.enterScreen(MainCanvas.SCREEN_SCRIPT);
                                        return 1;

                                    case 1:
                                        MainCanvas.areaLeft = other.patrolPoints[0];
                                        MainCanvas.areaRight = other.patrolPoints[1];
                                        MainCanvas.areaRight = Math.min(MainCanvas.areaRight,
                                                MainCanvas.mapWidthTiles * MainCanvas.tileWidth);
                                        other.active = false;
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 33:
                                showTalkHint();
                                if (interact) {
                                    MainCanvas.enterScreen(MainCanvas.SCREEN_MERCHANT);
                                    return 1;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    // This switch runs for every overlap, strike passes included.
                    switch (other.type) {
                        case 31:
                            // Signs open their script in state 2 or 3, at most once per 20 ticks
                            // and not on strike passes.
                            if ((other.state == 2 || other.state == 3) && other.cooldown <= 0 && !playerAttack) {
                                other.cooldown = 20;
                                ScriptRuntime.start(other.patrolPoints[0]);
                                MainCanvas.enterScreen(MainCanvas.SCREEN_SCRIPT);
                                result = 1;
                            }
                            break;

                        case 113:
                        case 114:
                        case 116:
                            // landing on a moving platform
                            if (lastY <= other.posY + other.hitTop && player.posY >= other.posY + other.hitTop) {
                                // The player snaps onto the platform top and, unless a one-shot
                                // animation, the stance or the teleport is still running, goes
                                // idle; state 9 always lands. -1 tells collideTiles the player
                                // stands.
                                player.velY = 0;
                                player.posY = other.posY + other.hitTop;
                                platform = other;
                                if (!player.looping && player.animationDone && stage != 22 && stage != 6
                                        || stage == 9)
                                    requestAction(4);
                                result = -1;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks each tile under the player's box. Flags 0, 3 and 4 are tops the player lands on when
     * the feet crossed the tile's top edge since lastY. It then runs collideActors and decides
     * whether the player falls.
     */
    public void collideTiles() {
        int left = player.posX + player.hitLeft;
        int right = player.posX + player.hitRight;
        int top = player.posY + player.hitTop;
        // In state 10 the box top is lowered 20 px.
        if (stage == 10)
            top += 20;
        int bottom = player.posY + player.hitBottom;
        int firstCol = left / MainCanvas.tileWidth;
        int firstRow = top / MainCanvas.tileHeight;
        int lastCol = right / MainCanvas.tileWidth;
        int lastRow = bottom / MainCanvas.tileHeight;
        boolean airborne = true;
        for (int col = firstCol; col <= lastCol; col++) {
            if (col >= 0 && col < MainCanvas.mapWidthTiles) {
                for (int row = firstRow; row <= lastRow; row++) {
                    if (row >= 0 && row < MainCanvas.mapHeightTiles) {
                        byte tile = MainCanvas.tileFlags[row * MainCanvas.mapWidthTiles + col];
                        if (tile > -1) {
                            switch (tile) {
                                case 0:
                                case 3:
                                case 4:
                                    if (lastY <= row * MainCanvas.tileHeight
                                            && player.posY >= row * MainCanvas.tileHeight) {
                                        player.velY = 0;
                                        player.posY = row * MainCanvas.tileHeight;
                                        // Landing ends a finished one-shot state with idle, except
                                        // states 10, 22, 6 and 5; state 9 always lands.
                                        if (!player.looping && player.animationDone && stage != 10 && stage != 22
                                                && stage != 6 && stage != 5 || stage == 9)
                                            requestAction(4);
                                        airborne = false;
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // A strike pass runs when stage is 11 or above; platform is kept only when collideActors
        // reports a landing.
        if (collideActors(stage >= 11, false) == -1)
            airborne = false;
        else
            platform = null;
        // Falls when airborne and not rising, outside states 11 and 5; air strike 11 gives way to
        // falling once finished.
        if (airborne && player.velY >= 0 && stage != 11 && stage != 5 || stage == 11 && player.animationDone)
            requestAction(9);
    }

    /**
     * State 0 is thunder, state 2 a monster shot whose damage collideActors applies.
     */
    public void updateShot() {
        switch (state) {
            case 0:
                // Thunder without a target vanishes at once.
                if (target == null) {
                    active = false;
                    return;
                }
                posX = target.posX;
                posY = target.posY + 3;
                if (animationDone) {
                    active = false;
                    target.velX = 0;
                    // skillPower 30 deals 45; the target is forced into state 3 and a kill pays
                    // its rewards.
                    int damage = skillPower * 150 / 100;
                    target.health -= damage;
                    target.lastDamage = damage;
                    target.damageTimer = 5;
                    setState(0, true);
                    target.setState(3, true);
                    if (target.health <= 0) {
                        rewardKill(target.type, target.posX, target.posY);
                        target = null;
                    }
                }
                break;

            case 2:
                if (animationDone)
                    active = false;
                break;

            default:
                break;
        }
    }

    /**
     * inAir stays true while a gravity-bound actor is not on a solid tile, and states gated
     * on !inAir wait for it to land. A monster whose box top passes cameraMaxY + 161 counts
     * as killed and pays its rewards.
     */
    public void settleOnGround(boolean followSlope) {
        if (gravityEnabled)
            inAir = true;
        if (posY + hitTop > MainCanvas.cameraMaxY + MainCanvas.VIEW_HEIGHT + 1 && type < 21) {
            active = false;
            rewardKill(type, posX, posY);
            if (countLiveMonsters(true) == 0) {
                MainCanvas.areaLeft = 0;
                MainCanvas.areaRight = MainCanvas.mapRight;
                showWarning();
            }
            return;
        }
        // Only the tile holding posX, posY, the feet, is tested.
        int col = posX / MainCanvas.tileWidth;
        int row = posY / MainCanvas.tileHeight;
        if (col >= 0 && col < MainCanvas.mapWidthTiles && row >= 0 && row < MainCanvas.mapHeightTiles) {
            byte tile = MainCanvas.tileFlags[row * MainCanvas.mapWidthTiles + col];
            if (tile > -1) {
                switch (tile) {
                    case 0:
                    case 3:
                    case 4:
                        // Type 18 passes through floors.
                        if (type != 18) {
                            velY = 0;
                            inAir = false;
                            posY = row * MainCanvas.tileHeight;
                            // tiles 3 and 4 are slopes that push the walker along
                            if ((tile == 3 || tile == 4) && followSlope && type != 19) {
                                facingLeft = tile == 3;
                                posX = (posX << 8) + (facingLeft ? velX : -velX) >> 8;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Settles without slope push every tick; only idle state 0 settles again with slopes.
     */
    public void updateEnemyAI() {
        settleOnGround(false);
        if (stunTimer > 0) {
            stunTimer--;
            return;
        }
        if (damageTimer > 0)
            damageTimer--;
        switch (state) {
            case 0:
                settleOnGround(true);
                cooldown--;
                // Type 1 at 68% health with phaseCount 0 summons type 8. A hit from 80% to 5%
                // still fires 70%, 40% and 10% on later idle ticks, one each, since each needs the
                // previous count.
                if (type <= 5) {
                    int healthPercent = health * 100 / monsterStats[type][0];
                    if (healthPercent <= summonThresholds[type][0] && phaseCount == 2)
                        callForHelp(summonThresholds[type][1]);
                    else if (healthPercent <= summonThresholds[type][2] && phaseCount == 1)
                        callForHelp(summonThresholds[type][3]);
                    else if (healthPercent <= summonThresholds[type][4] && phaseCount == 0)
                        callForHelp(summonThresholds[type][5]);
                }
                switch (monsterStats[type][7]) {
                    case 1:
                        thinkMelee();
                        return;

                    case 5:
                        thinkRanged();
                        return;

                    case 6:
                        thinkCharger();
                        return;

                    default:
                        return;
                }

            // Recovery counts down the attack delay and goes idle when done.
            case 1:
                cooldown--;
                if (animationDone)
                    setState(0, true);
                break;

            // Flinch, launch and recovery wait until the animation ends and the monster has
            // landed.
            case 2:
            case 4:
            case 5:
                if (animationDone && !inAir) {
                    velX = 0;
                    setState(0, true);
                }
                break;

            // A fall either starts death in state 6 or, with health left, recovery state 5.
            case 3:
                if (animationDone && !inAir) {
                    if (health <= 0) {
                        if (target == this)
                            target = null;
                        gravityEnabled = true;
                        setState(6, true);
                        break;
                    }
                    setState(5, true);
                }
                break;

            // Death removes the actor once its animation ends.
            case 6:
                if (animationDone) {
                    active = false;
                    // In tutorial mode with save slot 0, killing the last monster in the area after
                    // the first parry starts script 47.
                    if (tutorialMode && MainCanvas.currentSave == 0 && countLiveMonsters(true) == 0 && !skillsLocked)
                        showGuide(47, true);
                }
                break;

            case 7:
                if (animationDone && !inAir)
                    setState(8, true);
                break;

            // The wind-up has ended in the attack; on its end the monster goes idle and releases a
            // projectile by type.
            case 8:
                if (animationDone && !inAir) {
                    velX = 0;
                    setState(0, true);
                    switch (type) {
                        case 3:
                        case 4:
                        case 5:
                            // Types 3 to 5 drop a shot on the player's spot with power column 9.
                            spawnEffect(28, 2, false, false, player.posX, player.posY, 0, 0, monsterStats[type][9]);
                            break;

                        case 9:
                        case 10:
                        case 11:
                            // The effect travels at column 10 speed: 1536 ends after 14 updates,
                            // since 20480 / 1536 is 13.3.
                            spawnEffect(27, 0, facingLeft, false, posX + (facingLeft ? 10 : -10), posY,
                                    monsterStats[type][10], 0, monsterStats[type][9]);
                            break;

                        case 15:
                        case 16:
                        case 17:
                            spawnEffect(27, 0, facingLeft, false, posX + (facingLeft ? 10 : -10), posY,
                                    monsterStats[type][10], 0, monsterStats[type][9]);
                            break;

                        case 100:
                        case 101:
                        case 102:
                            // A stationary effect 60 px ahead that lasts 100 ticks.
                            spawnEffect(27, 4, false, false, posX + (facingLeft ? 60 : -60), posY + 1, 0, 0,
                                    monsterStats[type][9]);
                            break;

                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Advances phaseCount and summons two monsters of the type in state 1, 70 px each side of the
     * player.
     */
    public void callForHelp(int monsterType) {
        phaseCount++;
        MainCanvas.showStatus(messages[5]);
        spawnEffect(27, 14, false, false, player.posX + 70, player.posY, 0, 0, 0);
        spawnEffect(27, 14, false, false, player.posX - 70, player.posY, 0, 0, 0);
        summonMonster(monsterType, 1, player.posX + 70, player.posY);
        summonMonster(monsterType, 1, player.posX - 70, player.posY);
    }

    /**
     * Same flow as updateEnemyAI for fliers, using AI kinds 7 to 9; states 0 and 1 both think, and
     * state 9 removes the actor when its animation ends.
     */
    public void updateFlyer() {
        settleOnGround(false);
        if (stunTimer > 0) {
            stunTimer--;
            return;
        }
        if (damageTimer > 0)
            damageTimer--;
        switch (state) {
            case 0:
            case 1:
                settleOnGround(true);
                cooldown--;
                switch (monsterStats[type][7]) {
                    case 7:
                        thinkDiver();
                        return;

                    case 8:
                        thinkHover();
                        return;

                    case 9:
                        thinkSwooper();
                        return;

                    default:
                        return;
                }

            case 2:
            case 4:
            case 5:
                if (animationDone) {
                    velX = 0;
                    setState(0, true);
                }
                break;

            case 3:
                if (animationDone) {
                    if (health <= 0) {
                        if (target == this)
                            target = null;
                        gravityEnabled = true;
                        setState(6, true);
                        break;
                    }
                    setState(5, true);
                }
                break;

            case 6:
                if (animationDone && !inAir)
                    active = false;
                break;

            case 9:
                if (animationDone)
                    active = false;
                break;

            default:
                break;
        }
    }

    /**
     * Lifetimes: moving states 0 and 2 last until they cover animLimits, state 4 lasts 100 ticks
     * because spawnEffect zeroes cooldown, and the others end with their animation.
     */
    public void updateTimedEffect() {
        switch (state) {
            case 0:
            case 2:
                tickAcc += Math.abs(velX + velY);
                if (tickAcc >= animLimits[state]) {
                    tickAcc = 0;
                    active = false;
                }
                break;

            case 1:
            case 3:
                if (animationDone)
                    active = false;
                break;

            case 4:
                cooldown++;
                if (cooldown >= 100)
                    active = false;
                break;

            default:
                if (animationDone)
                    active = false;
                break;
        }
    }

    /**
     * Boss state machine: state 0 plans an attack by distance and a roll, wind-up state 7 leads
     * into pendingState, and attacks end in recovery states that may teleport.
     */
    public void updateBossAI() {
        settleOnGround(true);
        if (stunTimer > 0) {
            stunTimer--;
            return;
        }
        if (damageTimer > 0)
            damageTimer--;
        switch (state) {
            case 0: {
                // Planning runs while the player is within column 3 or cooldown is still running;
                // each pass resets cooldown to 10.
                if (Math.abs(posX - player.posX) > monsterStats[type][3] && cooldown <= 0)
                    break;
                cooldown = 10;
                int healthPercent = health * 100 / monsterStats[type][0];
                if (healthPercent <= bossThresholds[0][0] && phaseCount == 3)
                    callForHelp(bossThresholds[0][1]);
                else if (healthPercent <= bossThresholds[0][2] && phaseCount == 2)
                    callForHelp(bossThresholds[0][3]);
                else if (healthPercent <= bossThresholds[0][4] && phaseCount == 1)
                    callForHelp(bossThresholds[0][5]);
                else if (healthPercent <= bossThresholds[0][6] && phaseCount == 0)
                    callForHelp(bossThresholds[0][7]);
                // Within column 16, 12 or 9 px, a roll against that band's limits chooses the shot
                // row (11), the travelling effect (10) or an approach. With the boss row, a player
                // 60 px away falls in the second band, and a roll of 45 gives state 10. Beyond
                // every band the boss winds up into teleport 12.
                switch (attackPhase) {
                    case 0:
                        if (Math.abs(posX - player.posX) <= monsterStats[type][16]) {
                            int roll = MainCanvas.randomInt(1, 100);
                            if (roll <= monsterStats[type][17]) {
                                facingLeft = player.posX > posX;
                                attackPhase = 4;
                                velX = 0;
                                comboStep = 0;
                                setStateThen(7, 11, true);
                            } else if (roll <= monsterStats[type][18]) {
                                facingLeft = player.posX > posX;
                                attackPhase = 3;
                                setStateThen(7, 10, true);
                            } else if (roll <= monsterStats[type][19]) {
                                attackPhase = 1;
                            }
                        } else if (Math.abs(posX - player.posX) <= monsterStats[type][12]) {
                            int roll = MainCanvas.randomInt(1, 100);
                            if (roll <= monsterStats[type][13]) {
                                facingLeft = player.posX > posX;
                                attackPhase = 4;
                                velX = 0;
                                comboStep = 0;
                                setStateThen(7, 11, true);
                            } else if (roll <= monsterStats[type][14]) {
                                facingLeft = player.posX > posX;
                                attackPhase = 3;
                                setStateThen(7, 10, true);
                            } else if (roll <= monsterStats[type][15]) {
                                attackPhase = 1;
                            }
                        } else if (Math.abs(posX - player.posX) <= monsterStats[type][9]) {
                            int roll = MainCanvas.randomInt(1, 100);
                            if (roll <= monsterStats[type][10]) {
                                facingLeft = player.posX > posX;
                                attackPhase = 4;
                                velX = 0;
                                comboStep = 0;
                                setStateThen(7, 11, true);
                            } else if (roll <= monsterStats[type][11]) {
                                attackPhase = 1;
                            }
                        } else {
                            attackPhase = 5;
                            velX = 0;
                            setStateThen(7, 12, true);
                        }
                        break;

                    case 1:
                        // Walks toward the player until within column 5, then winds up into state
                        // 8.
                        if (Math.abs(posX - player.posX) <= monsterStats[type][5]) {
                            facingLeft = player.posX > posX;
                            velX = 0;
                            setStateThen(7, 8, true);
                        } else {
                            startWalk(false);
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            case 1:
            case 2:
            case 4:
            case 5:
                // After recovery, 25% of the time the boss teleports.
                if (animationDone && !inAir) {
                    velX = 0;
                    if (MainCanvas.randomInt(1, 100) <= 25) {
                        facingLeft = player.posX > posX;
                        setState(12, true);
                        break;
                    }
                    attackPhase = 0;
                    setState(0, true);
                }
                break;

            // A hurt boss dies, teleports 25% of the time, or recovers in state 4.
            case 3:
                if (animationDone && !inAir) {
                    if (health <= 0) {
                        if (target == this)
                            target = null;
                        velX = 0;
                        setState(6, true);
                        break;
                    }
                    if (MainCanvas.randomInt(1, 100) <= 25) {
                        facingLeft = player.posX > posX;
                        setState(12, true);
                        break;
                    }
                    setState(4, true);
                }
                break;

            case 6:
                if (animationDone) {
                    active = false;
                    spawnEffect(27, 13, false, false, posX, posY, 0, 0, 0);
                }
                break;

            case 7:
                if (animationDone && !inAir)
                    setState(pendingState, true);
                break;

            // The shot lands on the player's spot with power column 22.
            case 8:
                if (animationDone && !inAir) {
                    spawnEffect(28, 2, false, false, player.posX, player.posY, 0, 0, monsterStats[type][22]);
                    attackPhase = 0;
                    setState(0, true);
                }
                break;

            case 9:
                if (animationDone) {
                    velX = 0;
                    attackPhase = 0;
                    setState(1, true);
                }
                break;

            case 10:
                if (animationDone && !inAir) {
                    // Moves at 5 px a tick and ends after 16 updates, 20480 / 1280.
                    spawnEffect(27, 2, facingLeft, false, posX, posY - 10, 1280, 0, monsterStats[type][22]);
                    comboStep = 0;
                    velX = 0;
                    attackPhase = 0;
                    setState(1, true);
                }
                break;

            // Each animation end fires a shot 40 px further: 40, 80, 120 and 160 px; after the
            // fourth the boss recovers.
            case 11:
                if (animationDone && !inAir) {
                    comboStep++;
                    spawnEffect(28, 2, false, false, posX + (facingLeft ? comboStep * 40 : -comboStep * 40), posY, 0,
                            0, monsterStats[type][22]);
                    setState(11, true);
                }
                if (comboStep == 4) {
                    comboStep = 0;
                    velX = 0;
                    attackPhase = 0;
                    setState(1, true);
                }
                break;

            // Reappears column 5 px behind the player, turned toward it and clamped to the locked
            // area.
            case 12:
                if (animationDone && !inAir) {
                    facingLeft = !player.facingLeft;
                    posX = player.posX + (player.facingLeft ? monsterStats[type][5] : -monsterStats[type][5]);
                    posX = MainCanvas.clampInt(posX, MainCanvas.areaLeft, MainCanvas.areaRight);
                    posY = player.posY;
                    velX = 0;
                    attackPhase = 0;
                    setState(1, true);
                }
                break;

            default:
                break;
        }
    }

    public void updatePickup() {
        settleOnGround(false);
    }

    /**
     * Keeps hintMark above the player until cooldown runs out.
     */
    public void updateFollower() {
        cooldown--;
        posX = player.posX;
        posY = player.posY + player.hitTop - 20;
        if (cooldown <= 0) {
            cooldown = 0;
            active = false;
        }
    }

    /**
     * The warning arrow stays fixed near the view's right edge for its 120-tick cooldown.
     */
    public void updateSign() {
        cooldown--;
        switch (state) {
            case 0:
                posX = MainCanvas.cameraX + MainCanvas.VIEW_WIDTH - 30;
                posY = MainCanvas.cameraY + 80;
                if (cooldown <= 0)
                    active = false;
                break;

            default:
                break;
        }
    }

    /**
     * Shows the arrow while warnedFlags for the current save slot is 0.
     */
    public static void showWarning() {
        if (warnedFlags[MainCanvas.currentSave] == 0) {
            warningArrow.active = true;
            warningArrow.cooldown = 120;
        }
    }

    /**
     * The same flag value means opposite screen directions, because monsters read facingLeft
     * mirrored. This opens a 12-tick parryTimer window and shows hintMark above the player for
     * 12 ticks.
     */
    public static void openParryWindow(Actor attacker) {
        if (attacker.facingLeft == player.facingLeft) {
            parryTimer = 12;
            if (player.facingLeft)
                hintMark.setState(1, true);
            else
                hintMark.setState(0, true);
            hintMark.cooldown = 12;
            hintMark.posX = player.posX;
            hintMark.posY = player.posY + player.hitTop - 20;
            hintMark.active = true;
        }
    }

    /**
     * The 5-tick lifetime is refreshed on each overlapping tick, so the hint lasts as long as the
     * contact.
     */
    public static void showTalkHint() {
        hintMark.setState(2, true);
        hintMark.cooldown = 5;
        hintMark.active = true;
    }

    /**
     * Within reach and 25 px vertically it stops and, once cooldown allows, winds up 7 → 8. On the
     * same height within column 3 it walks toward the player. A chase that loses range idles in
     * state 1 until cooldown ends; otherwise it patrols.
     */
    public void thinkMelee() {
        if (Math.abs(posX - player.posX) <= monsterStats[type][5] && Math.abs(posY - player.posY) <= 25) {
            chasing = true;
            velX = 0;
            if (cooldown <= 0) {
                facingLeft = player.posX > posX;
                cooldown = monsterStats[type][6];
                setStateThen(7, 8, true);
            }
        } else if (Math.abs(posX - player.posX) <= monsterStats[type][3] && posY == player.posY) {
            startWalk(false);
        } else if (chasing) {
            velX = 0;
            setState(1, false);
            if (cooldown <= 0)
                chasing = false;
        } else {
            patrol(gravityEnabled);
        }
    }

    /**
     * Fires state 8 whenever a path leg starts (pathStep 0) and cooldown has run out.
     */
    public void thinkRanged() {
        patrol(gravityEnabled);
        if (pathStep == 0 && cooldown <= 0) {
            facingLeft = player.posX > posX;
            velX = 0;
            velY = 0;
            cooldown = monsterStats[type][6];
            setState(8, true);
        }
    }

    /**
     * Too close, within column 4, it backs away; within reach it attacks in state 8 without
     * wind-up; within column 3 it approaches; all only on the player's height.
     */
    public void thinkCharger() {
        if (Math.abs(posX - player.posX) < monsterStats[type][4] && posY == player.posY) {
            startWalk(true);
        } else if (Math.abs(posX - player.posX) <= monsterStats[type][5] && posY == player.posY) {
            velX = 0;
            if (cooldown <= 0) {
                facingLeft = player.posX > posX;
                cooldown = monsterStats[type][6];
                setState(8, true);
            }
        } else if (Math.abs(posX - player.posX) <= monsterStats[type][3] && posY == player.posY) {
            startWalk(false);
        } else {
            patrol(gravityEnabled);
        }
    }

    /**
     * With the player in reach it rises at column 2 speed; once cooldown reaches exactly 0 it
     * flies level at twice that, and it vanishes after leaving the view.
     */
    public void thinkDiver() {
        if (chasing) {
            if (!onScreen)
                active = false;
            if (cooldown == 0) {
                velX = monsterStats[type][2] * 2;
                velY = 0;
            }
        } else if (Math.abs(posX - player.posX) <= monsterStats[type][5]) {
            if (cooldown <= 0) {
                chasing = true;
                facingLeft = player.posX > posX;
                velY = -monsterStats[type][2];
                cooldown = monsterStats[type][6];
                setState(0, true);
            }
        } else {
            patrol(gravityEnabled);
        }
    }

    /**
     * Rises to a random height 26 to 76 px below the view top, hovers 5 to 10 ticks with a 2 px
     * jitter, then dives toward the player's y and ends the run after reaching it.
     */
    public void thinkHover() {
        if (chasing) {
            if (attackPhase == 0 && posY >= homeY) {
                velY = -monsterStats[type][2];
            } else if (attackPhase == 0 && posY < homeY) {
                velX = 0;
                velY = 0;
                attackPhase = 1;
                cooldown = MainCanvas.randomInt(5, 10);
            } else if (attackPhase == 1 && cooldown > 0) {
                // hover in place with a small jitter
                posX += (MainCanvas.randomInt(0, 1) == 0 ? -1 : 1) * 2;
                posY += (MainCanvas.randomInt(0, 1) == 0 ? -1 : 1) * 2;
            } else if (attackPhase == 1 && cooldown <= 0) {
                startX = player.posX;
                homeY = player.posY;
                facingLeft = player.posX > posX;
                velX = monsterStats[type][2];
                velY = monsterStats[type][2] * 2;
                if (posY >= homeY) {
                    attackPhase = 0;
                    chasing = false;
                }
            }
        } else if (Math.abs(posX - player.posX) <= monsterStats[type][5]) {
            if (cooldown <= 0) {
                chasing = true;
                facingLeft = player.posX > posX;
                velY = -monsterStats[type][2];
                homeY = MainCanvas.cameraY + MainCanvas.randomInt(26, 76);
                cooldown = monsterStats[type][6];
                setState(0, true);
            }
        } else {
            patrol(gravityEnabled);
        }
    }

    /**
     * Passes at one of the patrolSteps heights and bobs within 5 px of it at 1 px a tick; whenever
     * it gets column 5 px from the player it turns and picks a new height.
     */
    public void thinkSwooper() {
        if (chasing) {
            velX = monsterStats[type][2];
            if (Math.abs(posX - player.posX) >= monsterStats[type][5]) {
                facingLeft = player.posX > posX;
                posY = MainCanvas.cameraY + MainCanvas.VIEW_HEIGHT - patrolSteps[MainCanvas.randomInt(0, 3)];
                homeY = posY;
            }
            if (posY <= homeY - 5)
                velY = 256;
            else if (posY >= homeY + 5)
                velY = -256;
        } else if (Math.abs(posX - player.posX) <= monsterStats[type][5]) {
            if (cooldown <= 0) {
                chasing = true;
                facingLeft = player.posX > posX;
                velX = monsterStats[type][2];
                velY = -256;
                posY = MainCanvas.cameraY + MainCanvas.VIEW_HEIGHT - patrolSteps[MainCanvas.randomInt(0, 3)];
                homeY = posY;
                cooldown = monsterStats[type][6];
                setState(0, true);
            }
        } else {
            patrol(gravityEnabled);
        }
    }

    /**
     * With away false the monster turns toward the player; with true it turns away.
     */
    public void startWalk(boolean away) {
        velX = monsterStats[type][2];
        if (posX > player.posX)
            facingLeft = away;
        else
            facingLeft = !away;
    }

    /**
     * Only five-value paths move; anything else stands still.
     */
    public void patrol(boolean turn) {
        if (patrolPoints.length == 5) {
            followPath(turn);
        } else {
            velX = 0;
            velY = 0;
        }
    }

    /**
     * Each leg takes (dx + dy) / speed ticks, the sign giving the direction: legs (60, 0) and
     * (−60, 0) with speed 2 run 30 ticks at 512 each way. With turn true the actor flips facing
     * and keeps velX positive; with false it flips velX. patrolPoints[4] must be nonzero, since it
     * divides.
     */
    public void followPath(boolean turn) {
        if (patrolPoints != null && patrolPoints.length == 5) {
            // two path legs (x, y pairs) followed by the movement speed
            int speed = Math.abs(patrolPoints[4]);
            int steps = (patrolPoints[pathIndex * 2] + patrolPoints[pathIndex * 2 + 1]) / speed;
            if (steps > 0) {
                if (patrolPoints[pathIndex * 2] > 0) {
                    if (turn) {
                        facingLeft = true;
                        velX = speed << 8;
                    } else {
                        velX = speed << 8;
                    }
                } else {
                    velY = speed << 8;
                }
            } else {
                if (patrolPoints[pathIndex * 2] < 0) {
                    if (turn) {
                        facingLeft = false;
                        velX = speed << 8;
                    } else {
                        velX = -(speed << 8);
                    }
                } else {
                    velY = -speed << 8;
                }
                steps = -steps;
            }
            pathStep++;
            if (pathStep == steps) {
                pathStep = 0;
                pathIndex++;
            }
            if (pathIndex >= patrolPoints.length / 2)
                pathIndex = 0;
        }
    }

    /**
     * Platforms follow their path without turning; applyPhysics carries a rider along.
     */
    public void updatePlatform() {
        patrol(false);
    }
}
