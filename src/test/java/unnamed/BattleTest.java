/*
 * End-to-end battle tests that play stages through key presses in the emulator. One Battle,
 * started once from a new save, serves every test. Each test opens its own stage, and tests that
 * use tactics set the tactic flags themselves, because MapSaveData is static and keeps what
 * earlier tests wrote. Assertions read private fields through Emulator.field, and some tests poke
 * fields directly to force a case that play would reach only slowly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle screen played with keys in the emulator, on a new save. */
public class BattleTest {
    /**
     * Shared by all tests; JUnit does not fix their order, so no test relies on another's stage.
     */
    private static Battle battle;

    @BeforeClass
    public static void startGame() throws Exception {
        battle = Battle.start();
    }

    @Test
    public void everyStageLoadsAndStageOnePlaysToAWin() throws Exception {
        // Stages 0 to 8. Each must load with the expected grid size, tower types, waves, mission
        // kind and water.
        for (int stage = 0; stage < 9; stage++) {
            battle.open(stage);
            assertEquals(20, BattleScreen.tileSize);
            assertEquals(10, ((FrameData[]) battle.field("towerTypes")).length);
            assertTrue(battle.screen.waves.length >= 8);
            Object mission = Emulator.field(battle.field("missionRunner"), "mission");
            assertEquals("stage " + stage + " timed", stage == 3, mission instanceof TimedMission);
            assertEquals("stage " + stage + " water", stage == 3 || stage >= 5, battle.field("seaBackground") != null);
            assertEquals("stage 0 opens on the tutorial", stage == 0 ? 15 : 1, battle.state());
        }

        battle.open(1);
        int money = battle.screen.money;
        // The first confirm on the map starts play; building before this would not start the
        // waves.
        battle.key(-5);
        assertTrue(battle.screen.gameStarted);
        // 1 means back on the map with the tower placed.
        assertEquals(1, battle.build(0, 3, 1));
        assertEquals(1, battle.build(1, 3, 4));
        assertEquals(1, battle.build(0, 1, 3));
        battle.openPanel(3, 1);
        // Confirm in the panel upgrades the tower at (3,1); the win check later expects it at
        // level 1.
        battle.key(-5);
        battle.openPanel(1, 3);
        // Two left soft presses in the panel sell the tower, as the null check shows.
        battle.key(-6);
        battle.key(-6);
        assertNull(battle.towerAt(1, 3));
        assertEquals(1, battle.build(9, 1, 6));
        // Two of the first three towers remain, plus the one at (1,6).
        assertEquals(3, battle.screen.towerList.size());
        assertTrue(battle.screen.money < money);

        // Objective 0 is marked as met before the win, so only objective 1's bonus should reach
        // the score.
        MapSaveData.markMapFlag(1, 0, (byte) 1);
        int bonus = MapSaveData.getScore();
        Battle.waitFor("stage 1 is won", 90000, () -> {
            // State 10 is answered with the right soft key until the win screen, state 12, shows.
            if (battle.state() == 10) {
                battle.key(-7);
            }
            return battle.state() == 12;
        });
        assertEquals(8, battle.screen.currentWave);
        assertEquals(1, battle.towerAt(3, 1).level);
        assertTrue(MapSaveData.getHighestStage() >= 2);
        assertEquals("objective 1 pays its money bonus, though objective 0 was met before", bonus + 10, MapSaveData.getScore());
        battle.key(-5);
        // Confirm on the win screen leads to level select.
        Emulator.waitForScreen(battle.canvas, LevelSelectScreen.class);
    }

    /** Stage 3 has road, water, grass and gun seats; the towers stand out of the roads' reach. */
    @Test
    public void buildingIsRefusedOffItsCellsAndSellingRefundsHalf() throws Exception {
        battle.open(3);
        battle.key(-5);
        int money = battle.screen.money;
        // A seat for a grass-only type, grass for a seat-only type, water and road.
        int[][] refused = {{0, 6, 5}, {5, 7, 7}, {0, 9, 6}, {0, 5, 9}};
        for (int i = 0; i < refused.length; i++) {
            // A refused cell keeps placement mode (5); the right soft key then backs out without
            // building.
            assertEquals(5, battle.build(refused[i][0], refused[i][1], refused[i][2]));
            battle.key(-7);
            assertEquals(0, battle.screen.towerList.size());
        }
        // Refused placements cost nothing.
        assertEquals(money, battle.screen.money);

        assertEquals(1, battle.build(0, 7, 6));
        // table[3][0] is the build price, taken when the tower is placed.
        assertEquals(money - battle.type(0).table[3][0], battle.screen.money);
        assertEquals("an occupied cell", 5, battle.build(0, 7, 6));
        battle.key(-7);
        assertEquals(1, battle.screen.towerList.size());

        // Too little money for the type on offer. Confirm must show the shortage line and leave
        // the buy list open.
        battle.screen.money = 10;
        battle.openBuyList();
        battle.key(-5);
        assertTrue(battle.dialogText().startsWith("您的金钱不足"));
        assertEquals(3, battle.state());
        battle.key(-7);
        // One press closes the dialog, the second the buy list.
        battle.key(-7);

        // The upgrade is paid when it starts and takes entering[0] = 3 seconds.
        battle.screen.money = 1000;
        Tower bunker = battle.towerAt(7, 6);
        battle.openPanel(7, 6);
        battle.key(-5);
        assertTrue(bunker.isEntering);
        // table[3][1] is the price of the step to level 1, taken when the upgrade starts.
        assertEquals(1000 - battle.type(0).table[3][1], battle.screen.money);
        battle.openPanel(7, 6);
        battle.key(-5);
        assertEquals("上次升级尚未完成。请稍候。", battle.dialogText());
        battle.key(-7);
        battle.key(-7);
        Battle.waitFor("the upgrade ends", 6000, () -> bunker.level == 1);
        assertFalse(bunker.isEntering);
        // Damage and range come from table rows 0 and 1 at the tower's new level.
        assertEquals(battle.type(0).table[0][1], bunker.damage);
        assertEquals(battle.type(0).table[1][1], bunker.range);

        int before = battle.screen.money;
        battle.openPanel(7, 6);
        battle.key(-6);
        battle.key(-6);
        assertNull(battle.towerAt(7, 6));
        // Half of the build price plus the upgrade paid, rounded down. For example, 100 and 61
        // refund 80.
        assertEquals(before + (battle.type(0).table[3][0] + battle.type(0).table[3][1]) / 2, battle.screen.money);

        // At the top level, and past level 2 of the anti-air gun until the war room opens it.
        assertEquals(1, battle.build(0, 7, 6));
        // type(0).level is the number of levels, so level - 1 is the top one.
        battle.towerAt(7, 6).level = battle.type(0).level - 1;
        battle.openPanel(7, 6);
        battle.key(-5);
        assertEquals("已经升到顶级了！", battle.dialogText());
        battle.key(-7);
        battle.key(-7);
        assertEquals(1, battle.build(9, 7, 4));
        Tower gun = battle.towerAt(7, 4);
        gun.level = 2;
        battle.openPanel(7, 4);
        battle.key(-5);
        assertEquals("需要到作战室开启升级！", battle.dialogText());
        battle.key(-7);
        // Spare byte 0 set to 1 unlocks the gun's later upgrade. It is cleared right after, so
        // later tests see it locked again.
        MapSaveData.getSpareBytes()[0] = 1;
        before = battle.screen.money;
        battle.key(-5);
        MapSaveData.getSpareBytes()[0] = 0;
        assertTrue(gun.isEntering);
        // table[3][3] is the price of the step to level 3.
        assertEquals(before - battle.type(9).table[3][3], battle.screen.money);
        assertEquals("a seat-only type on a seat", 1, battle.build(5, 8, 6));
        assertEquals(5, battle.towerAt(8, 6).towerType);
    }

    /**
     * Stage 2: entrance 0's road passes two bunkers, entrance 1's short road has none, and the
     * wave's soldiers take the entrances in turn.
     */
    @Test
    public void killsPayTheirRewardWavesAdvanceAndEscapesCostHealthToTheLoss() throws Exception {
        battle.open(2);
        int startMoney = battle.screen.money;
        int fullHealth = battle.health();
        battle.key(-5);
        battle.build(0, 4, 1);
        battle.build(0, 2, 3);
        // Money after building; from here on only kill rewards should raise it until wave 1.
        final int afterBuilding = battle.screen.money;
        // Stays -1 unless an empty field is seen during wave 0.
        final int[] moneyOnEmptyField = {-1};
        // Index 0 counts kills, index 1 sums their rewards.
        final int[] kills = {0, 0};
        final Vector dead = new Vector();
        Battle.waitFor("wave 0 ends", 30000, () -> {
            for (int i = 0; i < battle.screen.enemyList.size(); i++) {
                // Soldiers come from a pool: a dead one may walk again as a new spawn.
                Soldier soldier = battle.soldier(i);
                // dead keeps each death from being counted on every poll. Removing a soldier once
                // it walks again lets a reused pool object count on its next death.
                if (soldier != null && soldier.dead && !dead.contains(soldier)) {
                    dead.addElement(soldier);
                    kills[0]++;
                    kills[1] += ((Integer) Emulator.field(soldier, "reward")).intValue();
                } else if (soldier != null && !soldier.dead) {
                    dead.removeElement(soldier);
                }
            }
            // Money is sampled when wave 0's field is empty, before the new-wave bonus is added.
            if (battle.screen.currentWave == 0 && battle.screen.enemyList.size() == 0) {
                moneyOnEmptyField[0] = battle.screen.money;
            }
            return battle.screen.currentWave == 1;
        });
        // Every soldier of wave 0 is either killed or escapes, so the difference is the number of
        // escapes.
        int escapes = battle.screen.waves[0].count - kills[0];
        assertTrue(kills[0] > 0 && escapes > 0);
        assertEquals("each kill pays its reward", afterBuilding + kills[1], moneyOnEmptyField[0]);
        assertEquals("each escape costs the wave's damage", fullHealth - escapes * battle.screen.waves[0].damage, battle.health());
        // The bonus rounds down. For example, 203 becomes 213.
        assertEquals("a new wave adds 5%", moneyOnEmptyField[0] * 105 / 100, battle.screen.money);

        // With health 1, the next escape ends the stage (state 11).
        Battle.set(battle.screen, "health", new Integer(1));
        Battle.waitFor("the last health point is lost", 20000, () -> battle.state() == 11);
        assertEquals(0, battle.health());
        battle.key(-5);
        // Confirm on the loss screen restarts, and wave, towers, money and health go back to their
        // opening values.
        Battle.waitFor("the stage restarts", 5000, () -> battle.state() == 1 && !battle.screen.gameStarted);
        assertEquals(0, battle.screen.currentWave);
        assertEquals(0, battle.screen.towerList.size());
        assertEquals(startMoney, battle.screen.money);
        assertEquals(fullHealth, battle.health());
    }

    /** Stage 4 opens with hidden special forces walking past the special towers. */
    @Test
    public void specialTowersRevealBurnSlowFreezeAndMineTheRoad() throws Exception {
        battle.open(4);
        battle.key(-5);
        // Types 6 (mines), 7, 8 (smoke launcher) and 3, placed beside the road.
        assertEquals(1, battle.build(6, 13, 10));
        assertEquals(1, battle.build(7, 13, 8));
        assertEquals(1, battle.build(8, 11, 8));
        assertEquals(1, battle.build(3, 11, 10));
        assertTrue("the map scrolled with the cursor", battle.screen.scrollX < 0);
        final Tower mines = battle.towerAt(13, 10);
        Tower smoke = battle.towerAt(11, 8);
        // Flags for a revealed cloaker, a burning soldier, a slowed soldier and a mine not yet
        // ready.
        final boolean[] seen = new boolean[4];
        Battle.waitFor("every effect is seen", 15000, () -> {
            for (int i = 0; i < battle.screen.enemyList.size(); i++) {
                Soldier soldier = battle.soldier(i);
                if (soldier == null || soldier.dead) {
                    continue;
                }
                // A soldier that can cloak but is not cloaked counts as revealed.
                seen[0] |= soldier.canCloak && !soldier.cloaked;
                if (soldier.onFire) {
                    // Burn is 5% of maxHp. For example, maxHp 200 gives 10.
                    assertEquals(soldier.maxHp / 20, soldier.burnTicks);
                    seen[1] = true;
                }
                if (soldier.slowed) {
                    // The slow percent comes from row 9 of the smoke launcher's table.
                    assertEquals(battle.type(8).table[9][0], soldier.slowPercent);
                    seen[2] = true;
                }
            }
            for (int i = 0; i < battle.screen.mineGrid.length; i++) {
                Mine mine = battle.screen.mineGrid[i];
                if (mine != null) {
                    // The low four bits of a terrain cell hold its kind, and 1 is road.
                    assertEquals("mines lie on road cells only", 1, ((short[]) battle.field("terrainData"))[i] & 0xF);
                    assertTrue(mine.source == mines);
                    seen[3] |= !mine.ready;
                }
            }
            return seen[0] && seen[1] && seen[2] && seen[3];
        });

        // A mine's hit may stun; the smoke launcher's top level (100%) stops a soldier outright.
        Soldier soldier = walkingSoldier();
        // Zero-damage hits from the mines, at most 200, stop at a freeze or a death. The assertion
        // then demands the freeze.
        for (int i = 0; i < 200 && !frozen(soldier) && !soldier.dead; i++) {
            soldier.takeDamage(0, mines);
        }
        assertTrue(frozen(soldier));
        soldier = walkingSoldier();
        smoke.level = battle.type(8).level - 1;
        // A single hit from the top-level smoke launcher is enough.
        soldier.takeDamage(0, smoke);
        assertTrue(frozen(soldier));
    }

    /** A level-2 gun on stage 1 takes its second target from anywhere in the enemy list. */
    @Test
    public void aTowerTakesAsManyTargetsInRangeAsItsLevelAllows() throws Exception {
        battle.open(1);
        battle.key(-5);
        // Waits until exactly three soldiers are alive, so soldiers 0 to 2 exist.
        Battle.waitFor("the first wave is out", 6000, () -> battle.alive() == 3);
        assertEquals(1, battle.build(0, 3, 1));
        // The left soft key opens the pause menu. The soldiers then stay where the test puts them,
        // and the right soft key at the end resumes.
        battle.key(-6);
        Tower gun = battle.towerAt(3, 1);
        gun.level = 2;
        SpriteGroup targets = (SpriteGroup) Emulator.field(gun, "targets");
        // Cleared so that only this scan fills the targets.
        targets.clear();
        // The first soldier stands out of range, the second on the tower, the third beside it.
        for (int i = 0; i < 3; i++) {
            // Soldier 0 is 1000 px away, soldier 1 stands on the tower, and soldier 2 is 10 px to
            // the side.
            battle.soldier(i).position.x = gun.position.x + (i == 0 ? 1000 : (i - 1) * 10);
            battle.soldier(i).position.y = gun.position.y;
        }
        gun.scan();
        // At level 2 the table allows two targets, so only the two near soldiers should be taken.
        assertEquals(2, battle.type(0).table[FrameData.TARGETS][2]);
        assertEquals(2, targets.size());
        battle.key(-7);
    }

    /** Stage 1 without towers, with only the flare (tactic 3) open; then the timed stage 3. */
    @Test
    public void aTacticWorksWhereOpenAndTheTimedStageCountsDownAndEnds() throws Exception {
        // Only tactic 3 is open.
        openTactics(new int[] {3});
        battle.open(1);
        battle.key(-5);
        Battle.waitFor("soldiers walk", 5000, () -> battle.alive() >= 1);
        Tactic[] tactics = battle.screen.tactics;
        assertEquals(7, tactics.length);
        assertEquals(0, battle.screen.selectedCard);
        Soldier soldier = battle.soldier(0);
        // '0' uses the selected card, card 0, which is closed. Its state stays 0 and no damage is
        // done.
        battle.key(48);
        assertEquals("a closed tactic is refused", 0, tactics[0].state);
        assertEquals(soldier.maxHp, Battle.hp(soldier));
        use(3);
        assertEquals(1, tactics[3].state);
        // The flare takes 10% of maxHp, rounded down. For example, 150 leaves 135.
        assertEquals(soldier.maxHp - soldier.maxHp * 10 / 100, Battle.hp(soldier));
        assertTrue(soldier.slowed);

        // The tactic info screen shows the icon of an open tactic and the lock of a closed one.
        battle.key(-6);
        battle.key(-2);
        battle.key(-2);
        battle.key(-5);
        assertEquals(13, battle.state());
        // Card 3 is open, so its icon colour shows rather than the lock's.
        assertEquals(0x60C040, iconColour());
        // Up moves to card 2, which is closed, so the lock colour is expected.
        battle.key(-1);
        assertEquals(2, battle.screen.selectedCard);
        assertEquals(0x808080, iconColour());
        battle.key(-7);
        battle.key(-7);
        assertEquals(1, battle.state());

        // Waves come on the clock, with the last one still on the field, also after the pause
        // menu's restart; time up ends the stage.
        battle.open(3);
        battle.key(-5);
        // No kills are needed here; the clock alone brings the next wave.
        Battle.waitFor("the clock brings wave 1", 8000, () -> battle.screen.currentWave == 1);
        // Pause, five downs, confirm and the left soft key pick the pause menu's restart.
        battle.key(-6);
        for (int i = 0; i < 5; i++) {
            battle.key(-2);
        }
        battle.key(-5);
        battle.key(-6);
        Battle.waitFor("the stage restarts", 5000, () -> battle.state() == 1 && !battle.screen.gameStarted);
        battle.key(-5);
        final TimedMission mission = (TimedMission) Emulator.field(battle.field("missionRunner"), "mission");
        long started = System.currentTimeMillis();
        Battle.waitFor("the clock brings wave 1", 8000, () -> battle.screen.currentWave == 1);
        // After the restart, wave 1 must arrive within one interval plus 1.5 s of slack.
        assertTrue(System.currentTimeMillis() - started < mission.intervalMs + 1500L);
        // Wave 0's soldiers are still on the field when wave 1 comes.
        assertTrue(battle.screen.enemyList.size() > 0);
        // The on-screen countdown in seconds: the interval less one, less the seconds since the
        // mission started. It must lie in [0, interval).
        long shown = mission.intervalMs / 1000 - 1 - (battle.screen.elapsedTime - ((Long) battle.field("missionStartTime")).longValue());
        assertTrue("the countdown shows " + shown, shown >= 0 && shown < mission.intervalMs / 1000);
        // Moving lastReset back by the full limit makes isComplete true at the next update, which
        // ends the stage.
        mission.lastReset -= mission.delayMs + 15000L;
        Battle.waitFor("the stage ends", 5000, () -> {
            if (battle.state() == 10) {
                battle.key(-7);
            }
            return battle.state() == 12;
        });
        assertTrue(MapSaveData.getHighestStage() >= 4);
    }

    @Test
    public void aTacticNeedsItsFlagAndIdlenessAndCountsItsSecondsOnlyInPlay() throws Exception {
        // All tactics are closed.
        openTactics(new int[0]);
        battle.open(1);
        battle.key(-5);
        Battle.waitFor("soldiers walk", 5000, () -> battle.alive() >= 1);
        Soldier soldier = battle.soldier(0);
        Tactic flare = battle.screen.tactics[3];
        use(3);
        assertEquals(0, flare.state);
        assertEquals(soldier.maxHp, Battle.hp(soldier));
        // Opening the flag mid-battle is enough; the same '0' press now works.
        MapSaveData.getTacticFlags()[3] = 1;
        battle.key(48);
        assertEquals(1, flare.state);
        int hp = Battle.hp(soldier);
        // A press while the flare is active changes nothing.
        battle.key(48);
        assertEquals("an active tactic is not used again", hp, Battle.hp(soldier));

        // In the pause menu the battle ticks nothing, so the test ticks the tactic, once a second.
        battle.key(-6);
        assertEquals(4, battle.state());
        // elapsed is private to Tactic, so reflection reads it.
        java.lang.reflect.Field elapsed = Tactic.class.getDeclaredField("elapsed");
        elapsed.setAccessible(true);
        // The state stays 1 until elapsed reaches activeSeconds.
        while (elapsed.getInt(flare) < flare.activeSeconds) {
            flare.tick();
            assertEquals("active for its first number of seconds", 1, flare.state);
        }
        flare.tick();
        assertEquals(2, flare.state);
        // For example, cooldownSeconds 3: the tick above enters state 2, this loop ticks twice
        // more in state 2, and the next tick returns to 0.
        for (int i = 1; i < flare.cooldownSeconds; i++) {
            flare.tick();
            assertEquals("cooling down for its second number of seconds", 2, flare.state);
        }
        flare.tick();
        assertEquals(0, flare.state);
        battle.key(-7);
        // Resume, then use again; the second hit takes another 10% from what remained.
        battle.key(48);
        assertEquals(1, flare.state);
        assertEquals(hp - soldier.maxHp * 10 / 100, Battle.hp(soldier));

        // The timed mission's clock runs from the first confirm and leaves out the pause menu.
        battle.open(3);
        // Two seconds pass on the open map before the first confirm, to show the clock starts at
        // that confirm.
        Thread.sleep(2000L);
        long start = System.currentTimeMillis();
        battle.key(-5);
        final TimedMission mission = (TimedMission) Emulator.field(battle.field("missionRunner"), "mission");
        battle.key(-6);
        // A 2.5 s pause that should not count as played time.
        Thread.sleep(2500L);
        battle.key(-7);
        final long resumed = System.currentTimeMillis();
        // Waits for an update after resuming, so startTime is fresh.
        Battle.waitFor("the mission clock is read", 2000, () -> mission.startTime > resumed);
        long played = mission.startTime - mission.lastReset - mission.pauseOffset;
        // Played time must be more than 2 s short of the wall time since confirm, so the pause was
        // left out.
        assertTrue("played " + played, played < mission.startTime - start - 2000L);
    }

    /** Stage 1 without towers: the tactics one after another on the first two waves. */
    @Test
    public void eachTacticActsOnTheSoldiers() throws Exception {
        // All seven tactics are open.
        openTactics(new int[] {0, 1, 2, 3, 4, 5, 6});
        battle.open(1);
        battle.key(-5);
        Battle.waitFor("the first wave is out", 6000, () -> battle.alive() == 3);
        final Soldier[] wave = {battle.soldier(0), battle.soldier(1), battle.soldier(2)};
        // Card, per cent of the soldier's health it takes.
        int[][] cards = {{2, 30}, {4, 0}, {6, 50}, {1, 6}};
        hitInTurn(wave, cards);
        for (int i = 0; i < 3; i++) {
            assertTrue(wave[i].onFire);
            // Every soldier burns for 6% of maxHp per burnTicks.
            assertEquals(wave[i].maxHp * 6 / 100, wave[i].burnTicks);
        }
        // Kills while the reward tactic is active and selected pay double.
        use(5);
        assertEquals(1, battle.screen.tactics[5].state);
        Battle.waitFor("the fire kills them", 8000, () -> wave[0].dead && wave[1].dead && wave[2].dead);
        for (int i = 0; i < 3; i++) {
            // Each reward must be twice the spec's reward.
            assertEquals(wave[i].spec.reward * 2, ((Integer) Emulator.field(wave[i], "reward")).intValue());
        }

        Battle.waitFor("the second wave is out", 10000, () -> battle.screen.currentWave == 1 && battle.alive() == 3);
        final Soldier[] next = {battle.soldier(0), battle.soldier(1), battle.soldier(2)};
        // Card 3 takes 10% and slows.
        hitInTurn(next, new int[][] {{3, 10}});
        // The air raid strikes once the planes have flown over.
        final int hp = Battle.hp(next[0]);
        use(0);
        Battle.waitFor("the bombs fall", 12000, () -> Battle.hp(next[0]) < hp);
        for (int i = 0; i < 3; i++) {
            // 10% from the flare, then 40% from the raid. For example, maxHp 100 leaves 50.
            assertEquals(next[i].maxHp - next[i].maxHp * 10 / 100 - next[i].maxHp * 40 / 100, Battle.hp(next[i]));
        }
    }

    /** Uses each card in turn and checks each soldier lost its share of health. */
    private static void hitInTurn(final Soldier[] soldiers, int[][] cards) throws Exception {
        // A snapshot of each soldier's health before the first card.
        int[] hp = new int[soldiers.length];
        for (int i = 0; i < soldiers.length; i++) {
            hp[i] = Battle.hp(soldiers[i]);
        }
        for (int c = 0; c < cards.length; c++) {
            use(cards[c][0]);
            for (int i = 0; i < soldiers.length; i++) {
                // Expected health after the card, using integer percent of maxHp.
                hp[i] -= soldiers[i].maxHp * cards[c][1] / 100;
                if (cards[c][0] == 1) {
                    // The fire bomb's hit, and perhaps already a second of burning.
                    assertTrue(Battle.hp(soldiers[i]) == hp[i] || Battle.hp(soldiers[i]) == hp[i] - soldiers[i].burnTicks);
                    // The expected value is resynced to the real one after the fire bomb, so later
                    // cards are measured from there.
                    hp[i] = Battle.hp(soldiers[i]);
                }
                assertEquals("tactic " + cards[c][0], hp[i], Battle.hp(soldiers[i]));
                if (cards[c][0] == 3) {
                    assertTrue(soldiers[i].slowed);
                    // Card 3 sets a 30% slow.
                    assertEquals(30, soldiers[i].slowPercent);
                }
                if (cards[c][0] == 4) {
                    assertEquals(100, soldiers[i].slowPercent);
                }
            }
            if (cards[c][0] == 4) {
                // A 100% slow should stop all three soldiers within 2 s.
                Battle.waitFor("the soldiers stop", 2000, () -> frozen(soldiers[0]) && frozen(soldiers[1]) && frozen(soldiers[2]));
            }
        }
    }

    private static void openTactics(int[] ids) {
        // All seven flags are cleared first, so flags set by earlier tests do not stay open.
        for (int i = 0; i < 7; i++) {
            MapSaveData.getTacticFlags()[i] = 0;
        }
        for (int i = 0; i < ids.length; i++) {
            MapSaveData.getTacticFlags()[ids[i]] = 1;
        }
    }

    /** '#' steps to the card, '0' uses it. */
    private static void use(int card) throws Exception {
        while (battle.screen.selectedCard != card) {
            // '#' steps to the next card; a card never reached would loop forever.
            battle.key(35);
        }
        battle.key(48);
    }

    /** The colour inside the tactic info screen's icon (placeholder icons are flat colours). */
    private static int iconColour() {
        // The whole battle screen is painted into an offscreen 240x320 image.
        Image image = Image.createImage(240, 320);
        battle.screen.paint(image.getGraphics());
        int[] pixel = new int[1];
        // Reads one pixel at (55, 45), which lies inside the icon.
        image.getRGB(pixel, 0, 1, 55, 45, 1, 1);
        // The alpha byte is masked off, leaving only RGB.
        return pixel[0] & 0xFFFFFF;
    }

    private static boolean frozen(Soldier soldier) throws Exception {
        // frozen is private to Soldier, so it is read by reflection.
        return ((Boolean) Emulator.field(soldier, "frozen")).booleanValue();
    }

    /** Waits for a living soldier that is not stopped. */
    private static Soldier walkingSoldier() throws Exception {
        final Soldier[] found = new Soldier[1];
        Battle.waitFor("a soldier walks", 10000, () -> {
            for (int i = 0; i < battle.screen.enemyList.size(); i++) {
                Soldier soldier = battle.soldier(i);
                // Only a soldier that is active, alive and not frozen is returned, so a freeze
                // seen afterwards comes from the next hit.
                if (soldier != null && soldier.isActive() && !soldier.dead && !frozen(soldier)) {
                    found[0] = soldier;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
