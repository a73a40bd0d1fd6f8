/*
 * Plays stage 0's tutorial through Battle, which drives a BattleScreen with keys, and checks both
 * the whole guided path and the refusals along the way. The first test polls until the stage is
 * won, answering each tutorial step with the build or upgrade it asks for. The second replays the
 * opening steps and tries the actions the tutorial forbids. Both begin with battle.open(0).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0's tutorial played with keys in the emulator, on a new save. */
public class TutorialTest {
    private static Battle battle;

    @BeforeClass
    public static void startGame() throws Exception {
        battle = Battle.start();
    }

    @Test
    public void stageZeroTeachesEachStepFromTheFirstPageToTheWin() throws Exception {
        battle.open(0);
        assertEquals(15, battle.state());
        final BattleScreen screen = battle.screen;
        // steps keeps each educationStep in the order it is first seen. flyover records whether
        // showHint was ever true during the run.
        final Vector steps = new Vector();
        final boolean[] flyover = {false};
        Battle.waitFor("stage 0 is won", 150000, () -> {
            Integer step = new Integer(screen.educationStep);
            if (!steps.contains(step)) {
                steps.addElement(step);
            }
            flyover[0] |= screen.showHint;
            int state = battle.state();
            // && binds tighter than ||, so this reads: state 15, or state 10, or state 1 before
            // the stage has started.
            if (state == 15 || state == 10 || state == 1 && !screen.gameStarted) {
                // -5 turns the conversation's pages and starts the stage; -7 closes the objectives.
                battle.key(state == 10 ? -7 : -5);
            } else if (state == 16 || state == 1) {
                // In play (state 1) or held play (state 16), each step that waits on the player
                // gets its action. Steps 2, 5, 7 and 11 build, and steps 3 and 12 upgrade the
                // towers at (8, 5) and (8, 3). All other steps need only time.
                switch (screen.educationStep) {
                    case 2:
                        battle.build(0, 8, 5);
                        break;
                    case 3:
                        upgrade(8, 5, 3);
                        break;
                    case 5:
                        battle.build(1, 4, 5);
                        break;
                    case 7:
                        battle.build(7, 4, 3);
                        break;
                    case 11:
                        battle.build(9, 8, 3);
                        break;
                    case 12:
                        upgrade(8, 3, 12);
                        break;
                    default:
                        break;
                }
            }
            // The poll also acts, so each call may press a key. The run ends on state 12, with 150
            // s allowed.
            return state == 12;
        });
        // Element i must be step i - 1: the first step seen is -1, then 0, 1 and so on. So 17
        // entries mean steps -1 through 15 each appeared, in order.
        for (int i = 0; i < steps.size(); i++) {
            assertEquals("the steps in order: " + steps, new Integer(i - 1), steps.elementAt(i));
        }
        assertEquals(17, steps.size());
        assertEquals("every line of educationTalk.txt was shown", 9, battle.intField("tutorialIndex"));
        assertTrue("the flyover hint played", flyover[0]);
        // Each of the two upgraded towers stands at level 1.
        assertEquals(1, battle.towerAt(8, 5).level);
        assertEquals(1, battle.towerAt(8, 3).level);
        assertEquals("winning opens the air raid", 1, MapSaveData.getTacticFlags()[0]);
        assertEquals(1, GameScreen.firstLevelPassed);
        assertTrue(MapSaveData.getHighestStage() >= 1);
    }

    @Test
    public void eachStepTakesOnlyItsTowerOnItsGreenCell() throws Exception {
        battle.open(0);
        // Pages are turned until the conversation closes, and one more -5 starts the stage.
        while (battle.state() == 15) {
            battle.key(-5);
        }
        battle.key(-5);
        assertTrue(battle.screen.gameStarted);
        // Any further conversation is paged through with -5, and step 1 is used to try opening the
        // buy list too early.
        Battle.waitFor("the bunker is asked for", 8000, () -> {
            if (battle.state() == 15) {
                battle.key(-5);
            } else if (battle.screen.educationStep == 1) {
                // Before the first guided build the buy list stays shut.
                battle.key(-7);
                assertTrue(battle.state() != 9 && battle.state() != 3);
            }
            return battle.screen.educationStep == 2;
        });
        assertEquals("play is held until the bunker stands", 16, battle.state());

        battle.openBuyList();
        // -4 moves off the one tower allowed, so confirming shows a refusal. -3 comes back, and
        // its confirm enters state 5, where a cell is chosen.
        battle.key(-4);
        battle.key(-5);
        assertEquals("您现在只能造机枪碉堡！", battle.dialogText());
        battle.key(-7);
        battle.key(-3);
        battle.key(-5);
        assertEquals(5, battle.state());
        // (7, 5) is outside the green cell, so nothing is built there. (8, 5) takes the bunker and
        // moves the tutorial to step 3.
        battle.moveTo(7, 5);
        battle.key(-5);
        assertEquals("教学状态下只能在绿色区域建塔。", battle.dialogText());
        battle.key(-7);
        assertEquals(0, battle.screen.towerList.size());
        battle.moveTo(8, 5);
        battle.key(-5);
        assertEquals(1, battle.screen.towerList.size());
        assertEquals(3, battle.screen.educationStep);

        // Step 3 takes only the bunker's upgrade: no building, no selling.
        battle.key(-7);
        assertEquals("您现在只能升级碉堡！", battle.dialogText());
        battle.key(-7);
        // On the bunker's panel -6 tries to sell and is refused. -5 then starts the upgrade, which
        // is allowed.
        battle.openPanel(8, 5);
        battle.key(-6);
        assertEquals("教学模式下不能卖塔!", battle.dialogText());
        battle.key(-7);
        battle.key(-5);
        Battle.waitFor("the upgrade ends the step", 6000, () -> battle.screen.educationStep == 4);
        assertEquals(4, battle.screen.educationStep);
        assertEquals(1, battle.state());

        // The next line waits for wave 1; until then no tower is built.
        assertEquals(0, battle.screen.currentWave);
        // While still in wave 0, -7 gets a refusal and the step stays at 4.
        battle.key(-7);
        assertEquals("教学状态下不能造塔。", battle.dialogText());
        battle.key(-7);
        assertEquals(4, battle.screen.educationStep);
    }

    /** Confirm on the tower opens its panel, confirm starts the upgrade; waits for the step after. */
    private static void upgrade(int col, int row, final int step) throws Exception {
        // Waits until educationStep moves away from the given step, allowing up to 6 s.
        battle.openPanel(col, row);
        battle.key(-5);
        Battle.waitFor("the upgrade ends the step", 6000, () -> battle.screen.educationStep != step);
    }
}
