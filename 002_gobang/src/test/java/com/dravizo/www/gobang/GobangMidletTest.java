/*
 * Drives the gobang MIDlet from a fresh start in each test, pressing keys or touching the screen
 * and waiting for GameCanvas's state field to reach the number the next step needs. From the steps
 * used, state 1 is the sound question, 2 the intro, 3 the main menu, 7 a campaign game, 8 a ranked
 * game, 9 the campaign map and 11 the rank page. Some tests also write stones straight into a
 * battle's board so that one key press ends the game, then check the result and the saved
 * progress.
 */
package com.dravizo.www.gobang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.dravizo.www.chess.Phone;

/** The game from Ink_GobangMidlet's start, driven by key presses in headless MicroEmulator. */
public class GobangMidletTest {

    private Phone phone;
    private GameCanvas canvas;

    @Before
    public void start() {
        phone = new Phone("com.dravizo.www.gobang.Ink_GobangMidlet");
        canvas = (GameCanvas) phone.current();
        state(1);
    }

    private void state(int state) {
        // Every wait has a 3000 ms limit, so a screen that never appears fails the test instead of
        // hanging it.
        phone.until(GameCanvas.class, "state", String.valueOf(state), 3000);
    }

    /** Sound question, intro, then the main menu's entry. */
    private void menu(int entry) {
        // Tests whose sound question was already answered are on the menu already, so the two
        // opening screens are only stepped through when the state is not 3.
        if (!"3".equals(String.valueOf(Phone.get(GameCanvas.class, "state")))) {
            phone.press(Phone.SOFT_LEFT);
            state(2);
            phone.press(Phone.SOFT_RIGHT);
            state(3);
        }
        phone.press(Phone.DOWN, entry);
        phone.press(Phone.SELECT);
    }

    private void faded() {
        // Waits until the canvas's fading field is false before the next key press on that screen.
        phone.until(canvas, "fading", "false", 3000);
    }

    /** Black stones in row 8 from column 3 to 6; the cursor, on (8,8), then plays (8,7). */
    private static void fourInRow(PlayerBattle battle, int stone, int row) {
        // Only writes the four stones and places no stone for the other side, so with the cursor
        // on (8,8) a LEFT press puts the next stone at (8,7), index 7*15+6 = 111, which closes a
        // five on columns 3 to 7.
        for (int col = 3; col <= 6; col++) {
            battle.board[(row - 1) * battle.boardSize + col - 1] = stone;
        }
    }

    @Test
    public void soundQuestionMenusAndExit() {
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(canvas.sound.enabled);
        state(2);
        phone.press(Phone.SOFT_RIGHT);
        state(3);
        menu(2);
        state(4);
        phone.press(Phone.DOWN, 3);
        assertEquals(2, ((Byte) Phone.get(canvas, "helpPage")).byteValue());
        phone.press(Phone.SOFT_LEFT);
        state(3);
        menu(4);
        state(5);
        phone.press(Phone.SOFT_LEFT);
        state(3);
        menu(3);
        state(6);
        phone.press(Phone.SOFT_LEFT);
        state(3);
        // Menu entry 3 leads to state 6, and after leaving it the sound answered on at the start
        // is expected to be off.
        assertFalse(canvas.sound.enabled);
        menu(5);
        // Menu entry 5 quits, so the test waits for MIDletBridge to stop reporting this MIDlet as
        // the current one.
        phone.until(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        }, 3000);
    }

    /** The picture's bottom right corner, at the turned screen's bottom left, is the right soft key. */
    @Test
    public void touchInTheCornerAnswersTheSoundQuestion() {
        phone.touch(30, 210);
        assertTrue(canvas.sound.enabled);
        state(2);
    }

    @Test
    public void lockedMapShowsTheWarning() {
        menu(0);
        state(9);
        faded();
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        state(12);
        phone.press(Phone.SELECT);
        state(9);
    }

    @Test
    public void rankPageShowsScoreRankAndPointsToNext() {
        menu(1);
        state(10);
        phone.press(Phone.SELECT);
        state(11);
        assertEquals(0, canvas.progress.getRank());
        assertEquals(20, canvas.progress.getScoreToNextRank());
        phone.paint();
    }

    @Test
    public void campaignWinOpensTheNextMapAndALossDoesNot() {
        menu(0);
        state(9);
        faded();
        phone.press(Phone.SELECT);
        state(7);
        PlayerBattle battle = (PlayerBattle) Phone.get(canvas, "playerBattle");
        // Player is black here, so the stone at (8,7) makes result 1 (black's colour + 1); reward
        // then records map 1 as won, which opens map 2.
        fourInRow(battle, 1, 8);
        phone.press(Phone.LEFT);
        phone.press(Phone.SELECT);
        assertEquals(1, battle.result);
        assertEquals(2, canvas.unlockedLevel);
        // After the game, SELECT calls leave, which returns to the map (state 9).
        phone.press(Phone.SELECT);
        state(9);
        faded();
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        state(7);
        battle = (PlayerBattle) Phone.get(canvas, "playerBattle");
        // White stones on row 2 let the computer finish a five at once after the player's stone at
        // (8,8); result 2 is a loss, and reward changes nothing when the player has lost.
        fourInRow(battle, 2, 2);
        phone.press(Phone.SELECT);
        assertEquals(2, battle.result);
        assertEquals(2, canvas.unlockedLevel);
        // a restart reads the open maps back
        LevelProgress restarted = new LevelProgress();
        restarted.load();
        assertEquals(2, restarted.getUnlockedLevel());
    }

    @Test
    public void rankedWinRaisesTheScoreAndATimeOutLowersIt() {
        menu(1);
        state(10);
        phone.press(Phone.SELECT);
        state(11);
        phone.press(Phone.SELECT);
        state(8);
        faded();
        EnemyBattle battle = (EnemyBattle) Phone.get(canvas, "enemyBattle");
        fourInRow(battle, 1, 8);
        phone.press(Phone.LEFT);
        phone.press(Phone.SELECT);
        assertEquals(1, battle.result);
        phone.press(Phone.SELECT);
        state(3);
        menu(1);
        state(10);
        assertEquals(10, ((Integer) Phone.get(canvas, "selectedLevel")).intValue());
        phone.press(Phone.SELECT);
        state(11);
        // Before the first ranked game the rank page showed 20 points to the next rank, and after
        // one win it shows 10, so the win added 10 points.
        assertEquals(10, canvas.progress.getScoreToNextRank());
        phone.press(Phone.SELECT);
        state(8);
        final EnemyBattle timed = (EnemyBattle) Phone.get(canvas, "enemyBattle");
        // Putting timeLeft at 1 makes the clock run out almost at once; the game is expected to
        // end as a loss, leaving a score of 5.
        timed.timeLeft = 1;
        phone.until(new Phone.Condition() {
            public boolean holds() {
                return timed.ended;
            }
        }, 3000);
        battle = timed;
        assertEquals(2, battle.result);
        assertEquals(5, canvas.progress.getScore());
    }
}
