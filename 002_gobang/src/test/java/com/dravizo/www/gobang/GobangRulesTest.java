/*
 * Tests the static rules of PlayerBattle and the rank arithmetic of LevelProgress on plain 15x15
 * arrays, with no canvas involved. The helpers write a row of stones from a start point along a
 * step (dr, dc), and the tests then call isFive, put or chooseMove on the result. Some chooseMove
 * calls pass level 6 with a null Random, which works because noise is only drawn below level 6.
 * Others run levels 1 to 5 with seeded Randoms and check that the noise never outweighs a five or
 * a block.
 */
package com.dravizo.www.gobang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Rules of five in a row, the computer's choice and the rank arithmetic, on plain arrays
public class GobangRulesTest {
	static final int N = 15;

	static int[] board(int stone, int r, int c, int dr, int dc, int count) {
		int[] b = new int[N * N];
		line(b, stone, r, c, dr, dc, count);
		return b;
	}

	static void line(int[] b, int stone, int r, int c, int dr, int dc, int count) {
		// No bounds check is made, so each caller keeps every stone of the line on the board.
		for (int i = 0; i < count; i++) b[(r + i * dr) * N + c + i * dc] = stone;
	}

	// Every stone of a five from (r, c) along (dr, dc) is in five; with four, none is
	static void checkFive(int r, int c, int dr, int dc) {
		int[] b = board(1, r, c, dr, dc, 5);
		for (int i = 0; i < 5; i++) assertTrue(PlayerBattle.isFive(b, N, (r + i * dr) * N + c + i * dc));
		b = board(2, r, c, dr, dc, 4);
		for (int i = 0; i < 4; i++) assertFalse(PlayerBattle.isFive(b, N, (r + i * dr) * N + c + i * dc));
	}

	@Test
	public void fiveInEachDirection() {
		checkFive(7, 3, 0, 1);
		checkFive(3, 7, 1, 0);
		checkFive(4, 4, 1, 1);
		checkFive(4, 10, 1, -1);
	}

	@Test
	public void fiveOnTheEdges() {
		checkFive(0, 0, 0, 1);
		checkFive(14, 10, 0, 1);
		checkFive(10, 0, 1, 0);
		checkFive(0, 14, 1, 0);
		checkFive(10, 10, 1, 1);
		checkFive(0, 0, 1, 1);
		checkFive(0, 14, 1, -1);
		checkFive(10, 4, 1, -1);
	}

	@Test
	public void brokenOrMixedLineIsNoFive() {
		int[] b = board(1, 7, 2, 0, 1, 6);
		// A gap at column 4 splits the six stones into runs of 2 (columns 2 and 3) and 3 (columns
		// 5 to 7), and neither run is a five.
		b[7 * N + 4] = 0;
		assertFalse(PlayerBattle.isFive(b, N, 7 * N + 2));
		assertFalse(PlayerBattle.isFive(b, N, 7 * N + 7));
		b[7 * N + 4] = 2;
		assertFalse(PlayerBattle.isFive(b, N, 7 * N + 4));
		// That point is empty, and isFive returns false for an empty point.
		assertFalse(PlayerBattle.isFive(b, N, 7 * N + 4 + N));
	}

	@Test
	public void stoneOnOccupiedPointRefused() {
		int[] b = new int[N * N];
		assertTrue(PlayerBattle.put(b, 100, 1));
		assertFalse(PlayerBattle.put(b, 100, 2));
		assertFalse(PlayerBattle.put(b, 100, 1));
		assertEquals(1, b[100]);
	}

	@Test
	public void computerCompletesOwnFiveBeforeBlocking() {
		// white (computer) has four with one end shut; black has an open four
		int[] b = board(2, 9, 5, 1, 1, 4);
		b[8 * N + 4] = 1;
		line(b, 1, 3, 4, 0, 1, 4);
		// White's diagonal runs from (9,5) to (12,8), and the black stone at (8,4) closes its
		// upper end, so only (13,9) completes it. That point scores FIVE*6/5 = 1,200,000, while
		// blocking black's open four on row 3 scores only FIVE = 1,000,000 plus white's smaller
		// value.
		int p = PlayerBattle.chooseMove(b, N, 2, 6, null);
		assertEquals(13 * N + 9, p);
		// and a broken four: the gap
		b = board(1, 2, 2, 1, 0, 4);
		line(b, 2, 7, 3, 0, 1, 5);
		b[7 * N + 5] = 0;
		// At level 1 the noise is below 5*300 = 1500, which is far too small to change the order
		// of moves worth a million.
		assertEquals(7 * N + 5, PlayerBattle.chooseMove(b, N, 2, 1, new java.util.Random(1)));
	}

	@Test
	public void computerBlocksFour() {
		// black four shut on the left by white: only (5, 9) stops it
		int[] b = board(1, 5, 5, 0, 1, 4);
		b[5 * N + 4] = 2;
		b[10 * N + 10] = 2;
		for (int level = 1; level <= 6; level++) {
			// Black's run on columns 5 to 8 is shut at (5,4), so (5,9) is the only point that
			// makes five; its block value of at least 1,000,000 stays first at every level.
			assertEquals(5 * N + 9, PlayerBattle.chooseMove(b, N, 2, level, new java.util.Random(level)));
		}
		// a broken four along the anti-diagonal, on the edge
		b = board(1, 0, 14, 1, -1, 5);
		// The five runs from (0,14) down to (4,10), and removing (2,12) leaves a broken four whose
		// gap is the only point that completes it.
		b[2 * N + 12] = 0;
		b[7 * N + 7] = 2;
		assertEquals(2 * N + 12, PlayerBattle.chooseMove(b, N, 2, 6, null));
		// white to play as black would: the computer may be either colour
		b = board(2, 10, 3, 1, 0, 4);
		b[14 * N + 3] = 1;
		// With s = 1 the computer plays black and blocks the top end of white's column, because
		// black's stone at (14,3) already shuts the bottom end.
		assertEquals(9 * N + 3, PlayerBattle.chooseMove(b, N, 1, 6, null));
	}

	@Test
	public void computerBlocksOpenThree() {
		int[] b = board(1, 7, 5, 0, 1, 3);
		b[8 * N + 6] = 2;
		int p = PlayerBattle.chooseMove(b, N, 2, 6, null);
		// Either end turns black's three into an open four, which value scores as WIN, so the test
		// accepts both points.
		assertTrue("got " + p, p == 7 * N + 4 || p == 7 * N + 8);
	}

	@Test
	public void computerMovesOnEmptyBoardAndFullNeighbourhood() {
		// With no stones on the board, chooseMove returns b.length / 2 = 112, which is (7,7), the
		// centre point.
		assertEquals(7 * N + 7, PlayerBattle.chooseMove(new int[N * N], N, 1, 6, null));
		int[] b = new int[N * N];
		b[0] = 1;
		int p = PlayerBattle.chooseMove(b, N, 2, 6, null);
		// Only points within two rows and two columns of a stone are considered, so the answer to
		// a corner stone stays in the 3x3 block next to it.
		assertTrue(b[p] == 0 && p / N <= 2 && p % N <= 2);
	}

	@Test
	public void rankAtThresholds() {
		LevelProgress lp = new LevelProgress();
		int[] s = lp.rankScores;
		assertEquals(19, s.length);
		int[] scores = {-30, 0, s[1] - 1, s[1], s[9], s[17] - 1, s[17], s[18] - 1};
		// The 19 thresholds give ranks 0 to 18; a negative score still counts as rank 0, and the
		// points to the next rank are s[rank + 1] minus the score.
		int[] ranks = {0, 0, 0, 1, 9, 16, 17, 17};
		for (int i = 0; i < scores.length; i++) {
			lp.score = scores[i];
			// Each score is written directly to the field, and prepareGame runs before the rank is
			// read.
			lp.prepareGame();
			assertEquals(ranks[i], lp.getRank());
			assertEquals(s[ranks[i] + 1] - scores[i], lp.getScoreToNextRank());
		}
		for (int i = 1; i < s.length; i++) assertTrue(s[i] > s[i - 1]);
		lp.score = s[18];
		lp.prepareGame();
		assertEquals(18, lp.getRank());
		// At the top rank there is no higher threshold, so 0 points are left.
		assertEquals(0, lp.getScoreToNextRank());
	}

	@Test
	public void rankedResultAndMapLock() {
		LevelProgress lp = new LevelProgress();
		lp.score = lp.rankScores[1] - LevelProgress.WIN_POINTS;
		lp.rankedResult(true);
		assertEquals(1, lp.getRank());
		lp.score = 0;
		lp.rankedResult(false);
		assertEquals(LevelProgress.LOSS_POINTS, lp.getScore());
		assertTrue(lp.getScore() < 0);
		assertEquals(0, lp.getRank());
		lp.levelWon(3);
		// Map 3 is not open yet, so winning it leaves only map 1 unlocked.
		assertEquals(1, lp.getUnlockedLevel());
		for (int map = 1; map <= 6; map++) {
			lp.levelWon(map);
			lp.levelWon(map);
		}
		// Winning maps 1 to 6 in order, each twice, opens one map per map won and stops at 6, so
		// winning a map a second time opens nothing more.
		assertEquals(6, lp.getUnlockedLevel());
	}
}
