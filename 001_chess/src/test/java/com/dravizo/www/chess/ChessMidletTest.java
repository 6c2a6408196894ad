package com.dravizo.www.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The game from Tmpmidlet's start, driven by key presses in headless MicroEmulator. */
public class ChessMidletTest {

    private Phone phone;
    private ChessCanvas canvas;

    @Before
    public void start() throws Exception {
        phone = new Phone("com.dravizo.www.chess.Tmpmidlet");
        // Statics outlive a MIDlet here, as they would not on a phone
        ChessGameScreen.moveRecords = new boolean[2][27];
        Field results = ScoreRecords.class.getDeclaredField("results");
        results.setAccessible(true);
        results.set(null, new int[9][2]);
        ChessCanvas.stageIndex = 0;
        canvas = (ChessCanvas) phone.current();
        phone.until(canvas, "state", "16", 3000);
    }

    private void toMainMenu() {
        phone.press(Phone.SOFT_LEFT);
        phone.until(canvas, "state", "21", 2000);
        phone.until(new Phone.Condition() {
            public boolean holds() {
                return ((Byte) Phone.get(canvas, "animFrame")).byteValue() >= 60;
            }
        }, 10000);
        phone.press(Phone.SELECT);
        phone.until(canvas, "state", "20", 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.until(canvas, "state", "3", 5000);
    }

    /** Moves the menu cursor to an entry and selects it. */
    private void menu(int entry) {
        while (((Integer) Phone.get(canvas, "menuCursor")).intValue() != entry) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
    }

    private ChessGameScreen game() {
        return (ChessGameScreen) Phone.get(canvas, "game");
    }

    /** From the start, the menu's free game (0) or hero duel (2) with the settings as they are. */
    private void game(int entry) {
        toMainMenu();
        menu(entry);
        phone.until(canvas, "state", "8", 2000);
        phone.press(Phone.SOFT_LEFT);
        waitForBoard();
    }

    private void waitForBoard() {
        phone.until(game(), "paintReady", "true", 8000);
    }

    /** Moves the game cursor (screen columns 0..8, rows 0..9) with the arrows. */
    private void cursorTo(int col, int row) {
        ChessGameScreen game = game();
        while (((Integer) Phone.get(game, "cursorCol")).intValue() < col) phone.press(Phone.RIGHT);
        while (((Integer) Phone.get(game, "cursorCol")).intValue() > col) phone.press(Phone.LEFT);
        while (((Integer) Phone.get(game, "cursorRow")).intValue() < row) phone.press(Phone.DOWN);
        while (((Integer) Phone.get(game, "cursorRow")).intValue() > row) phone.press(Phone.UP);
    }

    /** Plays one of red's moves with the cursor, on an unflipped board. */
    private void move(int fromCol, int fromRow, int toCol, int toRow) {
        cursorTo(fromCol - 3, fromRow - 3);
        phone.press(Phone.SELECT);
        cursorTo(toCol - 3, toRow - 3);
        phone.press(Phone.SELECT);
        // the move holds the game loop for half a second
        Phone.sleep(700);
    }

    private void operate(int option) {
        phone.press(Phone.SOFT_RIGHT);
        while (((Byte) Phone.get(game(), "operateOption")).byteValue() != option) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
    }

    /**
     * Sets black's king alone at the top, red to move, and mates with the rook from (11,8) to
     * (11,3), taking a cannon there when told; waits for the end of the game.
     */
    private void mate(boolean capture) {
        Board board = game().gameState.board;
        for (int i = 0; i < 256; i++) board.field[i] = 0;
        board.field[Board.indexOf(7, 3)] = 17;
        board.field[Board.indexOf(6, 12)] = 9;
        board.field[Board.indexOf(3, 4)] = 13;
        board.field[Board.indexOf(11, 8)] = 13;
        board.field[Board.indexOf(11, 3)] = (byte) (capture ? 22 : 0);
        board.turn = 0;
        move(11, 8, 11, 3);
        phone.until(new Phone.Condition() {
            public boolean holds() {
                return phase() == 3;
            }
        }, 8000);
    }

    private int phase() {
        return ((Integer) Phone.get(game(), "phase")).intValue();
    }

    @Test
    public void startupSettingsIntroMenusAndExit() {
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        assertFalse(canvas.showAnimations);
        toMainMenu();
        menu(6);
        phone.until(canvas, "state", "5", 2000);
        phone.press(Phone.RIGHT);
        assertEquals(1, ((Integer) Phone.get(canvas, "pageCursor")).intValue());
        phone.press(Phone.SOFT_RIGHT);
        phone.until(canvas, "state", "3", 2000);
        menu(5);
        phone.until(canvas, "state", "16", 2000);
        phone.press(Phone.SOFT_LEFT);
        phone.until(canvas, "state", "3", 2000);
        menu(7);
        phone.until(canvas, "state", "100", 2000);
        phone.press(Phone.SELECT);
        assertTrue(((Boolean) Phone.get(canvas, "showExitScreen")).booleanValue());
        phone.press(Phone.SELECT);
        phone.until(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        }, 3000);
    }

    /** The window pauses the MIDlet when it is minimized and starts it again when restored. */
    @Test
    public void pauseAndRestartKeepTheMenu() throws Exception {
        toMainMenu();
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        access.startApp();
        Phone.sleep(300);
        assertEquals("3", String.valueOf(Phone.get(canvas, "state")));
        int cursor = ((Integer) Phone.get(canvas, "menuCursor")).intValue();
        phone.press(Phone.DOWN);
        assertEquals(cursor + 1, ((Integer) Phone.get(canvas, "menuCursor")).intValue());
    }

    @Test
    public void freeGameMoveAndComputerReply() {
        game(0);
        Board board = game().gameState.board;
        // the cursor starts on red's right cannon; its legal squares are marked
        phone.press(Phone.SELECT);
        int[][] marks = (int[][]) Phone.get(game(), "hintGrid");
        assertEquals(1, marks[7][6]);
        assertEquals(0, marks[7][9]);
        cursorTo(4, 7);
        phone.press(Phone.SELECT);
        phone.until(board, "moveCount", "2", 5000);
        assertEquals(14, board.field[Board.indexOf(7, 10)]);
        assertEquals(0, board.turn);
    }

    @Test
    public void checkCaptureAndMateAreShown() {
        game(0);
        mate(true);
        assertEquals(13, game().gameState.board.field[Board.indexOf(11, 3)]);
        assertEquals(1, ((Integer) Phone.get(game(), "resultState")).intValue());
        assertEquals(1, ((Byte) Phone.get(game(), "blackCheckCount")).byteValue());
        phone.paint();
        // any key then opens the pause screen, whose first entry returns to the main menu
        phone.press(Phone.SELECT);
        assertEquals(0, game().pauseMenuIndex);
        phone.press(Phone.SELECT);
        phone.until(canvas, "state", "3", 2000);
    }

    @Test
    public void hintRemovalAndUndo() {
        game(0);
        Board board = game().gameState.board;
        operate(0);
        int hint = ((Integer) Phone.get(game(), "fromPos")).intValue();
        assertTrue(board.canSelect(hint));
        assertEquals(0, board.moveCount);
        move(10, 10, 7, 10);
        phone.until(board, "moveCount", "2", 5000);
        byte[] before = (byte[]) board.field.clone();
        operate(1);
        assertEquals(2, ChessGameScreen.removalsLeft);
        // remove black's left rook, or whichever black piece stands first
        int target = Board.indexOf(3, 3);
        while (board.field[target] < 18) target++;
        cursorTo(Board.colOf(target) - 3, Board.rowOf(target) - 3);
        phone.press(Phone.SELECT);
        phone.until(board, "moveCount", "3", 5000);
        assertEquals(0, board.turn);
        operate(2);
        assertArrayEquals(before, board.field);
        assertEquals(0, board.turn);
        assertEquals(2, board.moveCount);
    }

    /**
     * Computer first: a piece removed, a piece selected, then the game menu's 再来一局. The new game
     * shows no marks, and undo takes back the player's own move, not the old game's removal.
     */
    @Test
    public void restartForgetsRemovalsAndMarks() {
        toMainMenu();
        menu(0);
        phone.until(canvas, "state", "8", 2000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT);
        waitForBoard();
        Board board = game().gameState.board;
        phone.until(board, "moveCount", "1", 5000);
        // the board is turned: black's pawn at (3,6) goes to (3,7)
        move(11, 9, 11, 8);
        phone.until(board, "moveCount", "3", 5000);
        operate(1);
        cursorTo(8, 0);
        phone.press(Phone.SELECT);
        phone.until(board, "moveCount", "4", 5000);
        cursorTo(8, 5);
        phone.press(Phone.SELECT);
        phone.press(Phone.SOFT_LEFT);
        while (((Integer) Phone.get(game(), "menuCursor")).intValue() != 4) phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        for (int[] column : (int[][]) Phone.get(game(), "hintGrid")) assertArrayEquals(new int[10], column);
        waitForBoard();
        phone.until(board, "moveCount", "1", 5000);
        move(11, 9, 11, 8);
        phone.until(board, "moveCount", "3", 5000);
        move(9, 9, 9, 8);
        phone.until(board, "moveCount", "5", 5000);
        operate(2);
        assertEquals(3, board.moveCount);
        assertEquals(1, board.turn);
    }

    @Test
    public void heroDuelResignAndUndoByConsent() {
        game(2);
        assertTrue(ChessCanvas.heroMode);
        Board board = game().gameState.board;
        move(10, 10, 7, 10);
        assertEquals(1, board.turn);
        // black moves by the same keys: the computer does not answer
        Phone.sleep(800);
        assertEquals(1, board.moveCount);
        move(4, 5, 7, 5);
        move(4, 12, 5, 10);
        phone.until(board, "moveCount", "3", 3000);
        operate(2);
        assertTrue(((Boolean) Phone.get(game(), "askUndo")).booleanValue());
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, board.moveCount);
        assertEquals(1, board.turn);
        operate(1);
        assertEquals(3, phase());
        assertEquals(1, ((Integer) Phone.get(game(), "resultState")).intValue());
    }

    /** Intro pages, role select, then the map at rest on stage 0. */
    private void toMap() {
        toMainMenu();
        menu(1);
        phone.until(canvas, "state", "14", 2000);
        phone.press(Phone.SELECT, 3);
        phone.until(canvas, "state", "15", 2000);
        phone.press(Phone.SELECT);
        phone.until(canvas, "state", "13", 5000);
        mapAtRest();
    }

    /** From the start, the map's first stage and its endgame (key 3 on the stage screen). */
    private void stageGame() {
        toMap();
        phone.press(Phone.SELECT);
        phone.until(canvas, "state", "12", 2000);
        phone.press('3');
        waitForBoard();
    }

    private void mapAtRest() {
        phone.until(new Phone.Condition() {
            public boolean holds() {
                return canvas.finishedScroll && canvas.arrivedX && canvas.arrivedY;
            }
        }, 8000);
    }

    @Test
    public void campaignStageStartsFromItsPosition() {
        stageGame();
        Board expected = new Board();
        expected.loadRecord(0);
        assertArrayEquals(expected.field, game().gameState.board.field);
    }

    @Test
    public void saveAndLoadSlot() {
        toMainMenu();
        menu(0);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT);
        waitForBoard();
        move(10, 10, 7, 10);
        Board board = game().gameState.board;
        phone.until(board, "moveCount", "2", 5000);
        byte[] saved = (byte[]) board.field.clone();
        int level = game().gameState.settings.difficulty;
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        ScoreRecords records = new ScoreRecords();
        records.load();
        assertTrue(records.filled[1]);
        assertFalse(records.filled[0]);
        phone.press(Phone.SOFT_RIGHT);
        while (((Integer) Phone.get(game(), "menuCursor")).intValue() != 5) phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.until(canvas, "state", "3", 2000);
        menu(3);
        phone.until(canvas, "state", "19", 2000);
        phone.press(Phone.SELECT);
        assertEquals("19", String.valueOf(Phone.get(canvas, "state")));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.until(canvas, "state", "99", 2000);
        assertArrayEquals(saved, game().gameState.board.field);
        assertEquals(level, game().gameState.settings.difficulty);
        assertEquals(3, ChessGameScreen.removalsLeft);
    }

    /** A won endgame, then 再来一局 on its pause screen: the win is counted and the stage starts again. */
    @Test
    public void playAgainAfterAWinCountsTheWin() {
        stageGame();
        mate(false);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertArrayEquals(new int[] {1, 0}, ScoreRecords.scoresOf(0));
        assertEquals(0, game().gameState.board.moveCount);
    }

    /** The stage's endgame, then its free game, each won by a mate: the map marks it and moves on. */
    @Test
    public void campaignProgressAndSettingsSurviveARestart() {
        stageGame();
        mate(false);
        assertTrue(ChessGameScreen.moveRecords[0][0]);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        phone.until(canvas, "state", "13", 2000);
        assertEquals(1, ScoreRecords.scoresOf(0)[0]);
        mapAtRest();
        phone.press(Phone.SELECT);
        phone.until(canvas, "state", "12", 2000);
        // the stage's free game, with its settings: computer first off, phone level 2, handicap 1
        phone.press('1');
        phone.until(canvas, "state", "8", 2000);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.RIGHT, 2);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT);
        waitForBoard();
        mate(false);
        assertTrue(ChessGameScreen.moveRecords[1][0]);
        assertEquals(1, canvas.mapIndex);
        assertEquals(1, ChessCanvas.stageIndex);
        // a restart: a new canvas reads what RMS kept
        ChessGameScreen.moveRecords = new boolean[2][27];
        ChessCanvas restarted = new ChessCanvas((Tmpmidlet) phone.midlet);
        Display.getDisplay(phone.midlet).setCurrent(restarted);
        assertTrue(ChessGameScreen.moveRecords[0][0] && ChessGameScreen.moveRecords[1][0]);
        assertEquals(1, ScoreRecords.scoresOf(0)[0]);
        assertNotSame(canvas, restarted);
        assertEquals(2, restarted.phoneLevel);
        assertEquals(1, ((Integer) Phone.get(restarted, "handicapMode")).intValue());
        assertFalse(restarted.computerFirst);
    }
}
