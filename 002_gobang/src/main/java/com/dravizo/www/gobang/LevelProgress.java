package com.dravizo.www.gobang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Map and rank progress, kept in RMS
public class LevelProgress {
	private static final String STORE = "gobangprogress";
	// Rank thresholds: 9..1 kyu (ranks 0..8), 1..9 dan (9..17), from rankScores[18] qisheng
	final int[] rankScores = {0, 20, 40, 60, 80, 100, 130, 160, 200, 240, 290, 340, 400, 460, 530, 600, 680, 760, 850};
	// Score steps of a ranked game
	static final int WIN_POINTS = 10, LOSS_POINTS = -5;
	int unlocked = 1, score, rank, toNext;

	// Reads the saved progress; keeps the defaults when there is none
	void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				unlocked = in.readInt();
				score = in.readInt();
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
		if (unlocked < 1 || unlocked > 6) unlocked = 1;
		prepareGame();
	}

	// Makes the record the first time
	void init() {
		save(false);
		prepareGame();
	}

	// Writes the record; without overwrite only when there is none yet
	private void save(boolean overwrite) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(unlocked);
			out.writeInt(score);
			byte[] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			try {
				if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
				else if (overwrite) rs.setRecord(1, b, 0, b.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// Works out the rank and the points to the next one from the score
	void prepareGame() {
		rank = 0;
		while (rank < 18 && score >= rankScores[rank + 1]) rank++;
		toNext = rank < 18 ? rankScores[rank + 1] - score : 0;
	}

	// Map won: only winning the last open map opens the next one
	void levelWon(int map) {
		if (map == unlocked && map < 6) {
			unlocked++;
			save(true);
		}
	}

	// A ranked game ended: a win adds, a loss takes
	void rankedResult(boolean won) {
		score += won ? WIN_POINTS : LOSS_POINTS;
		prepareGame();
		save(true);
	}

	int getUnlockedLevel() {
		return unlocked;
	}

	int getScore() {
		return score;
	}

	// 0..17; 18 from rankScores[18]
	int getRank() {
		return rank;
	}

	int getScoreToNextRank() {
		return toNext;
	}
}
