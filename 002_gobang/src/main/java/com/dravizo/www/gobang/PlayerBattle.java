package com.dravizo.www.gobang;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.dravizo.www.chess.ResourceLoader;

// A campaign game against the opponent picked on the map
public class PlayerBattle {
	// Key masks, as in GameCanvas
	static final int MASK_UP = 0x401, MASK_DOWN = 0x10002, MASK_LEFT = 0x1004, MASK_RIGHT = 0x4008;
	static final int MASK_SELECT = 0x2010, MASK_OK = 0x202010, MASK_SOFT_LEFT = 0x100000;
	// Board in the 240x320 buffer: top left point and spacing
	static final int X0 = 15, Y0 = 60, CELL = 15;
	// Move values: a five, and a shape that wins (open four, double four, four-three)
	static final int FIVE = 1000000, WIN = 100000;
	static final int[] DR = {0, 1, 1, 1}, DC = {1, 0, 1, -1};

	// Below 3 the canvas blinks the last stone; 3 once the game is over
	static int stage;
	GameCanvas canvas;
	int boardSize = 15;
	// Row-major, 0 empty, 1 black, 2 white
	int[] board;
	int cursorRow, cursorCol, cursorFrame, cursorTicker = 1, cursorDelay = 2;
	int blinkTicker = 1, blinkFrame;
	// 0 while playing, then the winner's colour + 1, or 3 for a full board
	int result;
	boolean ended;
	int endFrame;
	// The player's colour, the computer's strength 1..6, the last stone, stones on the board
	int playerColor, level, lastMove, moves;
	Random random = new Random();

	PlayerBattle(GameCanvas canvas, int color) {
		this.canvas = canvas;
		playerColor = color;
		level = canvas.mapSelection;
	}

	void init() {
		board = new int[boardSize * boardSize];
		cursorRow = cursorCol = boardSize / 2 + 1;
		result = moves = endFrame = 0;
		ended = false;
		lastMove = -1;
		stage = 0;
		if (playerColor == 1) computerMove();
	}

	void handleInput() {
		if (ended) {
			if (endFrame < 20) endFrame++;
			if (endFrame > 5 && canvas.isKeyHeld(MASK_OK) || canvas.isKeyHeld(MASK_SOFT_LEFT)) leave();
		} else if (canvas.isKeyHeld(MASK_UP)) {
			if (cursorRow > 1) cursorRow--;
		} else if (canvas.isKeyHeld(MASK_DOWN)) {
			if (cursorRow < boardSize) cursorRow++;
		} else if (canvas.isKeyHeld(MASK_LEFT)) {
			if (cursorCol > 1) cursorCol--;
		} else if (canvas.isKeyHeld(MASK_RIGHT)) {
			if (cursorCol < boardSize) cursorCol++;
		} else if (canvas.isKeyHeld(MASK_SELECT)) {
			int p = (cursorRow - 1) * boardSize + cursorCol - 1;
			if (result == 0 && put(board, p, playerColor + 1)) {
				lastMove = p;
				if (isFive(board, boardSize, p)) over(playerColor + 1);
				else if (++moves == board.length) over(3);
				else computerMove();
			}
		} else if (canvas.isKeyHeld(MASK_SOFT_LEFT)) {
			quit();
		}
	}

	// The computer answers at once
	void computerMove() {
		int p = chooseMove(board, boardSize, 2 - playerColor, level, random);
		board[p] = 2 - playerColor;
		lastMove = p;
		if (isFive(board, boardSize, p)) computerWon();
		else if (++moves == board.length) over(3);
	}

	void computerWon() {
		over(2 - playerColor);
	}

	void over(int res) {
		result = res;
		endFrame = 1;
		endGame();
		canvas.sound.play("/over.mid", 1);
	}

	// Ends the game once
	void endGame() {
		if (ended) return;
		ended = true;
		stage = 3;
		blinkFrame = 0;
		if (result != 3) reward(result == playerColor + 1);
	}

	// A won map opens the next one
	void reward(boolean won) {
		if (won) {
			canvas.progress.levelWon(level);
			canvas.unlockedLevel = canvas.progress.getUnlockedLevel();
		}
	}

	// Left soft key during a game
	void quit() {
		leave();
	}

	void leave() {
		canvas.setState((byte) 9);
	}

	String title() {
		return "第" + level + "关  你执黑";
	}

	void draw(Graphics g) {
		g.setColor(0x203040);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xdcb35c);
		g.fillRect(X0 - 10, Y0 - 10, CELL * 14 + 20, CELL * 14 + 20);
		g.setColor(0);
		for (int i = 0; i < boardSize; i++) {
			g.drawLine(X0, Y0 + i * CELL, X0 + 14 * CELL, Y0 + i * CELL);
			g.drawLine(X0 + i * CELL, Y0, X0 + i * CELL, Y0 + 14 * CELL);
		}
		// Star points
		for (int i = 0; i < 5; i++) {
			int r = i == 4 ? 7 : 3 + (i & 1) * 8, c = i == 4 ? 7 : 3 + (i >> 1) * 8;
			g.fillRect(X0 + c * CELL - 2, Y0 + r * CELL - 2, 5, 5);
		}
		for (int p = 0; p < board.length; p++) {
			if (board[p] != 0) {
				int x = X0 + p % boardSize * CELL, y = Y0 + p / boardSize * CELL;
				g.setColor(board[p] == 1 ? 0x101010 : 0xf8f8f8);
				g.fillArc(x - 7, y - 7, 14, 14, 0, 360);
				g.setColor(0x404040);
				g.drawArc(x - 7, y - 7, 14, 14, 0, 360);
			}
		}
		// The last stone's mark blinks
		if (lastMove >= 0 && blinkFrame == 0) {
			g.setColor(0xe02020);
			g.fillRect(X0 + lastMove % boardSize * CELL - 2, Y0 + lastMove / boardSize * CELL - 2, 5, 5);
		}
		// Cursor corners, widening over its three frames
		if (!ended) {
			int x = X0 + (cursorCol - 1) * CELL, y = Y0 + (cursorRow - 1) * CELL, s = 8 + cursorFrame;
			g.setColor(0xff3030);
			for (int i = 0; i < 4; i++) {
				int sx = (i & 1) == 0 ? -s : s, sy = i < 2 ? -s : s;
				g.drawLine(x + sx, y + sy, x + sx - sx / s * 4, y + sy);
				g.drawLine(x + sx, y + sy, x + sx, y + sy - sy / s * 4);
			}
		}
		g.setFont(ResourceLoader.font);
		g.setColor(0xffffff);
		g.drawString(title(), 8, 10, Graphics.TOP | Graphics.LEFT);
		g.drawString(ended ? "确定:返回" : "返回", 8, 296, Graphics.TOP | Graphics.LEFT);
		// The result slides up below the board
		if (result != 0) {
			int y = 324 - (endFrame < 10 ? endFrame : 10) * 4;
			g.setColor(0);
			g.fillRect(75, y, 90, 26);
			g.setColor(0xffd040);
			g.drawRect(75, y, 90, 26);
			g.drawString(result == 3 ? "和棋" : result == playerColor + 1 ? "你赢了!" : "你输了", 120, y + 6, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// Puts stone on an empty point; an occupied point is refused
	static boolean put(int[] b, int p, int stone) {
		if (b[p] != 0) return false;
		b[p] = stone;
		return true;
	}

	// Whether the stone at p is in five (or more) in a row
	static boolean isFive(int[] b, int n, int p) {
		for (int d = 0; d < 4; d++) {
			if (b[p] != 0 && run(b, n, p / n, p % n, d, b[p]) >= 5) return true;
		}
		return false;
	}

	// Stones s in a row through (r, c) along d, (r, c) counted as one
	static int run(int[] b, int n, int r, int c, int d, int s) {
		int k = 1;
		for (int sg = -1; sg <= 1; sg += 2) {
			int rr = r + sg * DR[d], cc = c + sg * DC[d];
			while (rr >= 0 && rr < n && cc >= 0 && cc < n && b[rr * n + cc] == s) {
				k++;
				rr += sg * DR[d];
				cc += sg * DC[d];
			}
		}
		return k;
	}

	// Empty points on the line through (r, c) along d where s would make five
	static int wins(int[] b, int n, int r, int c, int d, int s) {
		int w = 0;
		for (int k = -4; k <= 4; k++) {
			int rr = r + k * DR[d], cc = c + k * DC[d];
			if (rr >= 0 && rr < n && cc >= 0 && cc < n && b[rr * n + cc] == 0 && run(b, n, rr, cc, d, s) >= 5) w++;
		}
		return w;
	}

	// Whether one more stone s on the line makes an open four (an open three)
	static boolean three(int[] b, int n, int r, int c, int d, int s) {
		for (int k = -4; k <= 4; k++) {
			int rr = r + k * DR[d], cc = c + k * DC[d], q = rr * n + cc;
			if (rr >= 0 && rr < n && cc >= 0 && cc < n && b[q] == 0) {
				b[q] = s;
				int w = wins(b, n, r, c, d, s);
				b[q] = 0;
				if (w > 1) return true;
			}
		}
		return false;
	}

	// Room to grow: the 5-point windows through (r, c) along d free of the other colour
	static int windows(int[] b, int n, int r, int c, int d, int s) {
		int v = 0;
		for (int st = -4; st <= 0; st++) {
			int k = 0;
			for (int i = st; i < st + 5 && k >= 0; i++) {
				int rr = r + i * DR[d], cc = c + i * DC[d];
				if (rr < 0 || rr >= n || cc < 0 || cc >= n || b[rr * n + cc] == 3 - s) k = -1;
				else if (b[rr * n + cc] == s) k++;
			}
			if (k > 0) v += k * k * k;
		}
		return v;
	}

	// What a stone s on the empty point p is worth to s
	static int value(int[] b, int n, int p, int s) {
		int r = p / n, c = p % n, v = 0, fours = 0, threes = 0;
		b[p] = s;
		for (int d = 0; d < 4 && v < FIVE; d++) {
			int w = wins(b, n, r, c, d, s);
			if (run(b, n, r, c, d, s) >= 5) v = FIVE;
			else if (w > 1) fours += 2;
			else if (w == 1) {
				fours++;
				v += 1500;
			} else if (three(b, n, r, c, d, s)) {
				threes++;
				v += 1200;
			} else v += windows(b, n, r, c, d, s);
		}
		b[p] = 0;
		if (v >= FIVE) return FIVE;
		if (fours > 1 || fours > 0 && threes > 0) return WIN;
		return threes > 1 ? v + 3000 : v;
	}

	/**
	 * The computer's point for stone s (1 black, 2 white) on the n x n board a, which must have an
	 * empty point. Each point near the stones scores its worth to s (a little more) plus its worth
	 * to the other side, so a five comes first, then blocking a five, then a winning shape, then
	 * blocking one (an open three or a four-three), then building. Below level 6 random noise
	 * weakens the building moves but not those four.
	 */
	static int chooseMove(int[] a, int n, int s, int level, Random rnd) {
		int[] b = new int[a.length];
		System.arraycopy(a, 0, b, 0, a.length);
		int best = -1, bestScore = -1, bestDist = 0, stones = 0;
		for (int p = 0; p < b.length; p++) {
			if (b[p] != 0) stones++;
		}
		if (stones == 0) return b.length / 2;
		for (int p = 0; p < b.length; p++) {
			if (b[p] != 0 || !near(b, n, p)) continue;
			int v = value(b, n, p, s) * 6 / 5 + value(b, n, p, 3 - s);
			if (level < 6) v += rnd.nextInt((6 - level) * 300);
			int dist = Math.abs(p / n - n / 2) + Math.abs(p % n - n / 2);
			if (v > bestScore || v == bestScore && dist < bestDist) {
				best = p;
				bestScore = v;
				bestDist = dist;
			}
		}
		// No empty point near the stones: the first empty one
		for (int p = 0; best < 0; p++) {
			if (b[p] == 0) best = p;
		}
		return best;
	}

	// Whether a stone lies within two points of p
	static boolean near(int[] b, int n, int p) {
		for (int r = p / n - 2; r <= p / n + 2; r++) {
			for (int c = p % n - 2; c <= p % n + 2; c++) {
				if (r >= 0 && r < n && c >= 0 && c < n && b[r * n + c] != 0) return true;
			}
		}
		return false;
	}
}
