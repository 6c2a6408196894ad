package com.dravizo.www.gobang;

import javax.microedition.lcdui.Graphics;

// A ranked game against the computer, on a clock; the result changes the score
public class EnemyBattle extends PlayerBattle {
	// Seconds for the game
	static final int CLOCK = 300;
	// Stepped by the canvas: a ring flashes around the last stone now and then
	boolean effectOn;
	int effectTicker, effectDelay = 40, effectOffset, effectFrame, effectFrameTicker, effectFrameDelay = 2;
	// Seconds left, counted down by the canvas once every clockDelay frames
	int timeLeft, clockTicker, clockDelay = 20;

	// color: the player's colour (1 white, the computer opens); the computer grows with the rank
	EnemyBattle(GameCanvas canvas, int color) {
		super(canvas, color);
		level = Math.min(6, 1 + canvas.progress.getRank() / 3);
	}

	void init() {
		super.init();
		timeLeft = CLOCK;
		clockTicker = effectTicker = effectFrame = effectFrameTicker = 1;
		effectOn = false;
		effectOffset = 0;
	}

	// Five in a row on the board, or no time left
	boolean isGameOver() {
		return ended || timeLeft <= 0 || lastMove >= 0 && isFive(board, boardSize, lastMove);
	}

	void reward(boolean won) {
		canvas.progress.rankedResult(won);
	}

	// The canvas sees the five through isGameOver and records the computer's win
	void computerWon() {
	}

	void leave() {
		canvas.setState((byte) 3);
	}

	String title() {
		return "段位赛  你执" + (playerColor == 0 ? "黑" : "白");
	}

	void draw(Graphics g) {
		super.draw(g);
		g.setColor(0xffffff);
		g.drawString("时间", 150, 10, Graphics.TOP | Graphics.LEFT);
		GameCanvas.drawNumber(g, timeLeft < 0 ? 0 : timeLeft, 170, 10);
		if (effectOn && !ended) {
			int p = lastMove < 0 ? board.length / 2 : lastMove, r = effectOffset * effectFrame / 3;
			g.setColor(0xffd040);
			g.drawArc(X0 + p % boardSize * CELL - r, Y0 + p / boardSize * CELL - r, 2 * r, 2 * r, 0, 360);
		}
	}
}
