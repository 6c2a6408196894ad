/*
 * JUnit checks of Board's move rules, check detection, game end, setup and stage positions, and of
 * the moves GameState picks, all built on small helpers. sq, mv and name turn file-and-rank
 * notation into Board indexes and back, pos writes pieces straight into a fresh Board, targets
 * lists every square canSelect accepts from one square, and perft counts move sequences through
 * canMove and redo. One test replays a removal and its undo by hand on a Board and a GameState.
 */
package com.dravizo.www.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Rule tests. Squares are written as file a..i and rank 0..9 counted from red's side. */
public class BoardTest {

    static int sq(String s) {
        // File a..i maps to columns 3..11 and rank 0..9 to rows 12..3: a0 is column 3, row 12,
        // index 3 + 16 * 12 = 195.
        return Board.indexOf(s.charAt(0) - 'a' + 3, 12 - (s.charAt(1) - '0'));
    }

    static int mv(String s) {
        return Board.moveOf(sq(s.substring(0, 2)), sq(s.substring(2)));
    }

    static String name(int i) {
        return "" + (char) ('a' + Board.colOf(i) - 3) + (12 - Board.rowOf(i));
    }

    /** A position from pieces like "Ke0 ra9" (upper case red), with the side to move. */
    static Board pos(String s, int turn) {
        Board b = new Board();
        String[] p = s.split(" ");
        for (int i = 0; i < p.length; i++) {
            char c = p[i].charAt(0);
            // The byte is the kind from the letter's place in KABNRCP plus the side bit: R is kind
            // 5, so Ra0 gives 13 and ra9 gives 21. Nothing is validated, and the history stays
            // empty.
            b.field[sq(p[i].substring(1))] =
                    (byte) ("KABNRCP".indexOf(Character.toUpperCase(c)) + 1 + (c < 'a' ? 8 : 16));
        }
        b.turn = turn;
        return b;
    }

    /** Where canSelect lets the piece on from go, sorted. */
    static String targets(Board b, String from) {
        Vector v = new Vector();
        // Every index 0..255 is tried, so refusing off-board targets is left to canSelect; sorting
        // the names keeps the expected strings independent of scan order.
        for (int i = 0; i < 256; i++)
            if (b.canSelect(Board.moveOf(sq(from), i))) v.addElement(name(i));
        String[] a = new String[v.size()];
        v.copyInto(a);
        Arrays.sort(a);
        return String.join(" ", a);
    }

    static long perft(Board b, int depth) {
        if (depth == 0) return 1;
        long n = 0;
        // Each move canMove accepts is taken back by redo before the next is tried, so the board
        // is the same after the call as before it.
        for (int f = 0; f < 256; f++)
            if ((b.field[f] & Board.sideMask(b.turn)) != 0)
                for (int t = 0; t < 256; t++)
                    if (b.canMove(Board.moveOf(f, t))) {
                        n += perft(b, depth - 1);
                        b.redo();
                    }
        return n;
    }

    // ---- the pieces

    @Test public void kingAndAdvisorStayInPalace() {
        // A king on d0 reaches d1 and e0 but not c0, which lies outside the palace.
        assertEquals("d1 e0", targets(pos("Kd0 kf9", 0), "d0"));
        assertEquals("d1 e0 e2 f1", targets(pos("Ke1 kf9", 0), "e1"));
        assertEquals("d1 e2", targets(pos("Kd2 kf9", 0), "d2"));
        assertEquals("d2 f0 f2", targets(pos("Kd0 Ae1 kf9", 0), "e1"));
        assertEquals("e1", targets(pos("Ke0 Ad2 kf9", 0), "d2"));
        assertEquals("e8", targets(pos("Ke0 kf9 af7", 1), "f7"));
    }

    @Test public void bishopEyeAndRiver() {
        assertEquals("a2 e2", targets(pos("Kd0 Bc4 kf9", 0), "c4"));
        // The black pawn on b3 stands on the bishop's eye toward a2; a6 and e6 lie across the
        // river and never appear.
        assertEquals("e2", targets(pos("Kd0 Bc4 pb3 kf9", 0), "c4"));
        assertEquals("e7 i7", targets(pos("Kd0 kf9 bg5", 1), "g5"));
    }

    @Test public void knightLeg() {
        assertEquals("a2 c2 d1", targets(pos("Kf0 Nb0 kf9", 0), "b0"));
        assertEquals("d1", targets(pos("Kf0 Nb0 Pb1 kf9", 0), "b0"));
        assertEquals("c4 c6 d3 d7 f3 f7 g4 g6", targets(pos("Kf0 Ne5 kf9", 0), "e5"));
        // The black pawn on e6 blocks the leg toward d7 and f7, and the red pawn on d5 the one
        // toward c4 and c6.
        assertEquals("d3 f3 g4 g6", targets(pos("Kf0 Ne5 pe6 Pd5 kf9", 0), "e5"));
    }

    @Test public void rookAndCannonLines() {
        // The rook stops at the pawn it captures on a5, and reaches b0 but not c0, which its own
        // pawn holds.
        assertEquals("a1 a2 a3 a4 a5 b0", targets(pos("Ke0 Ra0 Pc0 pa5 kf9", 0), "a0"));
        Board b = pos("Kf0 Cb2 Pb5 pb7 pb9 pc2 pe2 kf9", 0);
        assertTrue(b.canSelect(mv("b2b4")));
        assertFalse(b.canSelect(mv("b2b5")));     // own piece
        assertFalse(b.canSelect(mv("b2b6")));     // no jump onto an empty square
        assertTrue(b.canSelect(mv("b2b7")));      // capture over one screen
        assertFalse(b.canSelect(mv("b2b9")));     // two screens
        assertFalse(b.canSelect(mv("b2c2")));     // no capture without a screen
        assertTrue(b.canSelect(mv("b2e2")));
        assertFalse(b.canSelect(mv("b2c3")));     // lines only
    }

    @Test public void pawnCrossesRiver() {
        assertEquals("c4", targets(pos("Kf0 Pc3 kf9", 0), "c3"));
        assertEquals("b5 c6 d5", targets(pos("Kf0 Pc5 kf9", 0), "c5"));
        // On the last rank a pawn has no forward step left, only the sideways ones.
        assertEquals("b9 d9", targets(pos("Kf0 Pc9 kf9", 0), "c9"));
        assertEquals("c5", targets(pos("Kf0 kf9 pc6", 1), "c6"));
        assertEquals("b4 c3 d4", targets(pos("Kf0 kf9 pc4", 1), "c4"));
    }

    @Test public void sidesAndEdges() {
        Board b = pos("Ke0 Ra0 Ri0 ke9", 0);
        for (int i = 0; i < 256; i++)
            if (!Board.isOnBoard(i)) assertFalse(b.canSelect(Board.moveOf(sq("a0"), i)));
        assertFalse(b.canSelect(mv("a0i0")));      // own piece
        assertFalse(b.canSelect(mv("e9e8")));      // not black's turn
        // flip maps i to 254 - i: a0 at 195 becomes 59, column 11 row 3, which is i9, and flipping
        // twice gives back the square.
        assertEquals(sq("i9"), Board.flip(sq("a0")));
        assertEquals(sq("e4"), Board.flip(Board.flip(sq("e4"))));
    }

    @Test public void kingsMayNotFace() {
        Board b = pos("Ke0 Ce2 ke9", 0);
        assertTrue(b.canSelect(mv("e2d2")));
        assertFalse(b.canMove(mv("e2d2")));       // would open the file between the kings
        assertFalse(pos("Kd0 ke9", 0).canMove(mv("d0e0")));
        // Black's advisor on e8 screens the file, so here the red king may step onto it.
        assertTrue(pos("Kd0 ke9 ae8", 0).canMove(mv("d0e0")));
        assertFalse(pos("Ke0 kf9", 1).canMove(mv("f9e9")));
    }

    @Test public void redoRestoresCapture() {
        Board b = pos("Ke0 Ra0 ra9 kf9", 0);
        assertTrue(b.canMove(mv("a0a9")));
        assertEquals(1, b.turn);
        assertEquals(1, b.moveCount);
        b.redo();
        assertEquals(0, b.turn);
        assertEquals(0, b.moveCount);
        assertEquals(13, b.field[sq("a0")]);
        assertEquals(21, b.field[sq("a9")]);
        b.redo();                                   // nothing left to take back
        assertEquals(0, b.moveCount);
    }

    // ---- check and mate

    @Test public void checks() {
        assertTrue(pos("Kd0 Re5 ke9", 1).inCheck());
        assertTrue(pos("Kd0 Nd7 ke9", 1).inCheck());
        assertFalse(pos("Kd0 Nd7 ad8 ke9", 1).inCheck());     // leg blocked
        assertTrue(pos("Kd0 Ce2 Pe5 ke9", 1).inCheck());
        assertFalse(pos("Kd0 Ce2 ke9", 1).inCheck());          // no screen
        // A red pawn past the river attacks sideways, so d8 checks the king on e8, and forward, so
        // e7 does too.
        assertTrue(pos("Kd0 Pd8 ke8", 1).inCheck());
        assertTrue(pos("Kd0 Pe7 ke8", 1).inCheck());
        assertFalse(pos("Kd0 Pe9 ke8", 1).inCheck());          // pawns never go back
        assertTrue(pos("Ke0 ke9", 1).inCheck());               // kings facing
        // A black pawn moves toward rank 0, so on d2 it attacks the red king on d1.
        assertTrue(pos("Kd1 ke9 pd2", 0).inCheck());
    }

    @Test public void mateAndStalemateEndTheGame() {
        Board b = pos("Kd0 Ra8 Rh9 ke9", 1);
        assertTrue(b.inCheck());
        assertTrue(b.isGameOver());
        // Black is not in check, but d8 is covered by the rook on rank 8 and e9 by the rook on the
        // e-file, so a stalemate ends the game as well.
        b = pos("Kf0 Re5 Rc8 kd9", 1);
        assertFalse(b.inCheck());
        assertTrue(b.isGameOver());
        assertFalse(pos("Kf0 Re5 kd9", 1).isGameOver());
    }

    @Test public void openingMoveCounts() {
        Board b = new Board();
        b.setup(0, 0, 0, false);
        assertEquals(44, perft(b, 1));
        assertEquals(1920, perft(b, 2));
        assertEquals(79666, perft(b, 3));
    }

    // ---- setup and stages

    static int count(Board b, int piece) {
        int n = 0;
        for (int i = 0; i < 256; i++)
            if (b.field[i] == piece) n++;
        return n;
    }

    @Test public void handicapComesOffRed() {
        Board b = new Board();
        // One rook goes, from the a-file first, and both cannons: 13 counts red rooks, 12 red
        // knights, 14 red cannons and 21 black rooks.
        b.setup(1, 0, 2, false);
        assertEquals(1, count(b, 13));
        assertEquals(0, b.field[sq("a0")]);
        assertEquals(2, count(b, 12));
        assertEquals(0, count(b, 14));
        assertEquals(2, count(b, 21));
        // Removing one cannon takes b2, so the h2 cannon is left to make the central move.
        b.setup(0, 2, 1, false);
        assertEquals(2, count(b, 13));
        assertEquals(0, count(b, 12));
        assertEquals(1, count(b, 14));
        assertTrue(b.canMove(mv("h2e2")));
        // Nine off leaves red 16 - 6 - 3 = 7 pieces, two of them pawns (byte 15).
        b.setup(0, 0, 0, true);
        int red = 0, black = 0;
        for (int i = 0; i < 256; i++)
            if (b.field[i] != 0) { if ((b.field[i] & 8) != 0) red++; else black++; }
        assertEquals(7, red);
        assertEquals(16, black);
        assertEquals(2, count(b, 15));
        assertEquals(0, b.turn);
        assertEquals(0, b.moveCount);
        byte[] f = b.field.clone();
        b.redo();                                   // the history went with the old game
        assertArrayEquals(f, b.field);
    }

    static boolean standsLegally(int p, int i) {
        int c = Board.colOf(i) - 3, ahead = (p & 8) != 0 ? 12 - Board.rowOf(i) : Board.rowOf(i) - 3;
        // c counts files from 0 and ahead counts ranks from the piece's own side, so a palace is
        // files d..f within the first three ranks.
        boolean palace = c >= 3 && c <= 5 && ahead <= 2;
        switch (p & 7) {
        case 1: return palace;
        // Advisors stand only where c + ahead is odd, as on d0 (3 + 0) or e1 (4 + 1).
        case 2: return palace && (c + ahead) % 2 == 1;
        // This allows seven bishop points: c0 gives 2 % 4 = 2 and e2 gives 6 % 4 = 2, while e0
        // gives 4 and fails.
        case 3: return ahead % 2 == 0 && ahead <= 4 && (c + ahead) % 4 == 2;
        // Before the river a pawn stands only on ranks 3 and 4 of the even files; past it,
        // anywhere.
        case 7: return ahead >= 5 || ahead >= 3 && c % 2 == 0;
        default: return Board.isOnBoard(i);
        }
    }

    @Test public void stagesAreLegalAndDistinct() {
        Vector seen = new Vector();
        for (int s = 0; s < 27; s++) {
            Board b = new Board();
            b.loadRecord(s);
            String key = Arrays.toString(b.field);
            assertFalse("stage " + s + " repeats", seen.contains(key));
            seen.addElement(key);
            // Counts are indexed by piece byte, 9..15 red and 17..23 black; the limits are one
            // king, five pawns and two of any other kind.
            int[] n = new int[24];
            for (int i = 0; i < 256; i++)
                if (b.field[i] != 0) {
                    assertTrue("stage " + s + " square " + name(i), standsLegally(b.field[i], i));
                    n[b.field[i]]++;
                }
            for (int p = 9; p < 24; p++)
                assertTrue("stage " + s, n[p] <= ((p & 7) == 1 ? 1 : (p & 7) == 7 ? 5 : 2));
            assertEquals(1, n[9]);
            assertEquals(1, n[17]);
            assertEquals(0, b.turn);
            assertFalse("stage " + s, b.inCheck() || b.isGameOver());
            // With red to move, black's king must not already be attacked, or red could simply
            // take it.
            b.turn = 1;
            assertFalse("stage " + s + " black in check", b.inCheck());
        }
    }

    // ---- turn bookkeeping of ChessGameScreen

    /** The removal path, the computer's reply, then the player's own undo (board not flipped). */
    @Test public void removalThenUndoRestoresPosition() {
        Board b = new Board();
        b.setup(0, 0, 0, false);
        assertTrue(b.canMove(mv("h2e2")));
        assertTrue(b.canMove(mv("h9g7")));
        byte[] before = b.field.clone();
        int moves = b.moveCount;
        Vector undoStack = new Vector();
        // The removal passes the turn to black with undo and pushes moveCount, square and piece as
        // strings before clearing the knight on g7, so black's reply counts as move 3.
        int index0 = sq("g7");
        b.undo();
        undoStack.addElement(String.valueOf(b.moveCount));
        undoStack.addElement(String.valueOf(index0));
        undoStack.addElement(String.valueOf(b.field[index0]));
        b.field[index0] = 0;
        GameState gs = new GameState();
        gs.board = b;
        gs.chooseMove();
        assertTrue(b.canMove(gs.target));
        assertEquals(0, b.turn);
        boolean stop = true;
        // Two undo steps: the first finds the top entry one move behind and takes back black's
        // reply with redo; the second, with stop cleared and the counts no longer one apart, puts
        // the knight back on g7, pops the triple and passes the turn back to red.
        for (int a = 0; a < 2; a++) {
            if (undoStack.size() == 0) {
                b.redo();
                continue;
            }
            int top = Integer.parseInt((String) undoStack.elementAt(undoStack.size() - 3));
            if (stop && top == b.moveCount - 1) {
                b.redo();
                stop = false;
            } else if (!stop && top != b.moveCount - 1) {
                b.field[Integer.parseInt((String) undoStack.elementAt(undoStack.size() - 2))] =
                        (byte) Integer.parseInt((String) undoStack.elementAt(undoStack.size() - 1));
                for (int k = 0; k < 3; k++) undoStack.removeElementAt(undoStack.size() - 1);
                b.undo();
            } else {
                b.redo();
            }
        }
        assertArrayEquals(before, b.field);
        assertEquals(0, b.turn);
        assertEquals(moves, b.moveCount);
        assertEquals(0, undoStack.size());
        // Taking back h9g7 and h2e2 then shows that the removal and its undo left the history
        // intact.
        b.redo();                                   // an ordinary undo goes on from there
        b.redo();
        Board start = new Board();
        start.setup(0, 0, 0, false);
        assertArrayEquals(start.field, b.field);
        assertEquals(0, b.turn);
    }

    // ---- the computer

    @Test public void computerTakesMateInOne() {
        // Stages 0..3 are mates in one, which chooseMove finds by trying each legal move before
        // any search, at every level; it works on its own copy, so the caller's field stays
        // unchanged.
        for (int level = 0; level < 3; level++)
            for (int s = 0; s < 4; s++) {
                GameState gs = new GameState();
                gs.board = new Board();
                gs.board.loadRecord(s);
                gs.settings.difficulty = level;
                byte[] before = gs.board.field.clone();
                gs.chooseMove();
                assertArrayEquals(before, gs.board.field);
                assertTrue(gs.board.canMove(gs.target));
                assertTrue("level " + level + " stage " + s, gs.board.isGameOver());
            }
        GameState gs = new GameState();
        // Black to move has no legal move here, so target stays 0.
        gs.board = pos("Kf0 Re5 Rc8 kd9", 1);
        gs.chooseMove();
        assertEquals(0, gs.target);
    }
}
