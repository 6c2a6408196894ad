/*
 * Keeps the game's lasting data in three RMS record stores: four settings ints in record 1 of one,
 * the ChessGameScreen move marks and the per-stage win and loss counts in record 1 of another, and
 * one saved game in each of records 1..3 of the third. Static methods serve the settings and
 * results, while an instance carries a GameState whose board and difficulty store() writes and
 * fills its public per-slot arrays through load(). Each reader expects the fields in exactly the
 * order its writer put them, so a new field has to go into both at the same place.
 */
package com.dravizo.www.chess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * The game's storage in RMS: the settings, the map marks and stage results, and three save slots
 * (records 1..3 of their store, as RMS ids are 1-based).
 */
public final class ScoreRecords {

   private static final String SETTINGS_STORE = "chessSettings";
   private static final String RESULTS_STORE = "chessResults";
   private static final String SLOTS_STORE = "chessSlots";
   // Wins and losses of each of the nine stages
   private static int[][] results = new int[9][2];
   /**
    * Set only by the one-argument constructor; store() reaches the board and the difficulty
    * through it.
    */
   private GameState gameState;
   public boolean[] filled = new boolean[3];
   // year, month, day, hour and minute of each save
   public int[][] scores = new int[3][5];
   /**
    * Holds the int that store() writes as side + 9 * level, read back unchanged: side 4 with level
    * 2 gives 22.
    */
   public int[] stages = new int[3];
   /**
    * This field and the ones after it take, in order, heroMode, stageIndex, level, side,
    * removalsLeft, boardFlipped and the difficulty as store() wrote them.
    */
   public boolean[] simpleFlags = new boolean[3];
   public int[] stageIdx = new int[3];
   public byte[][] saves = new byte[3][];
   public byte[] levels = new byte[3];
   public int[] sides = new int[3];
   public byte[] removals = new byte[3];
   public boolean[] flipped = new boolean[3];
   public int[] aiLevel = new int[3];

   public ScoreRecords() {
   }

   public ScoreRecords(GameState gameState) {
      this.gameState = gameState;
   }

   /**
    * Reads the map marks and the stage results; a first run finds none and keeps them clear.
    */
   public static void init() {
      byte[] data = readRecord(RESULTS_STORE, 1);
      if(data == null) {
         return;
      }

      // A short or damaged record stops the reading where it fails, keeping the values read so far
      // and leaving the rest as they were.
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         for(int kind = 0; kind < 2; ++kind) {
            for(int stage = 0; stage < 27; ++stage) {
               ChessGameScreen.moveRecords[kind][stage] = in.readBoolean();
            }
         }

         for(int stage = 0; stage < 9; ++stage) {
            results[stage][0] = in.readInt();
            results[stage][1] = in.readInt();
         }
      } catch (Exception e) {
         ResourceLoader.logException(e);
      }
   }

   public static void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The layout must match init(): 54 booleans, then a wins int and a losses int for each of
         // the nine stages.
         for(int kind = 0; kind < 2; ++kind) {
            for(int stage = 0; stage < 27; ++stage) {
               out.writeBoolean(ChessGameScreen.moveRecords[kind][stage]);
            }
         }

         for(int stage = 0; stage < 9; ++stage) {
            out.writeInt(results[stage][0]);
            out.writeInt(results[stage][1]);
         }

         writeRecord(RESULTS_STORE, 1, bytes.toByteArray());
      } catch (Exception e) {
         ResourceLoader.logException(e);
      }
   }

   public static void recordResult(int stage, boolean won) {
      // Index 0 counts wins and 1 losses; each result rewrites the whole results record, move
      // marks included.
      ++results[stage][won?0:1];
      save();
   }

   // The stage's wins and losses
   public static int[] scoresOf(int stage) {
      // The live row, not a copy, so a change made through it is kept and written by the next
      // save().
      return results[stage];
   }

   /**
    * Computer first (1/0), handicap, phone level and sound (0 = on); zeros before the first write.
    */
   public static int[] readSettings() {
      // Stays all zeros when the record is missing or empty; a read that fails midway keeps the
      // ints read before it.
      int[] settings = new int[4];
      byte[] data = readRecord(SETTINGS_STORE, 1);
      if(data != null) {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < 4; ++i) {
               settings[i] = in.readInt();
            }
         } catch (Exception e) {
            ResourceLoader.logException(e);
         }
      }

      return settings;
   }

   public static void writeSettings(int[] settings) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for(int i = 0; i < 4; ++i) {
            out.writeInt(settings[i]);
         }

         writeRecord(SETTINGS_STORE, 1, bytes.toByteArray());
      } catch (Exception e) {
         ResourceLoader.logException(e);
      }
   }

   /**
    * Saves the running game in slot 1..3 with the time it was saved.
    */
   public final void store(int slot, int level, int side) {
      Calendar now = Calendar.getInstance();
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(now.get(Calendar.YEAR));
         // Calendar months count from 0, so January is stored as 1.
         out.writeInt(now.get(Calendar.MONTH) + 1);
         out.writeInt(now.get(Calendar.DAY_OF_MONTH));
         out.writeInt(now.get(Calendar.HOUR_OF_DAY));
         out.writeInt(now.get(Calendar.MINUTE));
         out.writeInt(side + 9 * level);
         out.writeBoolean(ChessCanvas.heroMode);
         out.writeInt(ChessCanvas.stageIndex);
         out.writeByte(level);
         out.writeInt(side);
         out.writeByte(ChessGameScreen.removalsLeft);
         out.writeBoolean(ChessGameScreen.boardFlipped);
         out.writeInt(this.gameState.settings.difficulty);
         out.writeBoolean(ChessCanvas.campaignMode);
         out.writeBoolean(ChessCanvas.freePlay);
         // The 256 bytes of the board frame go last, and load() reads exactly 256 back with
         // readFully.
         out.write(this.gameState.board.field);
         writeRecord(SLOTS_STORE, slot, bytes.toByteArray());
      } catch (Exception e) {
         ResourceLoader.logException(e);
      }
   }

   // Reads the three slots; an empty one stays not filled.
   public final void load() {
      for(int slot = 0; slot < 3; ++slot) {
         byte[] data = readRecord(SLOTS_STORE, slot + 1);
         // Cleared first and set only after the last field is read, so a slot that fails midway
         // counts as empty even though some of its arrays may already hold new values.
         this.filled[slot] = false;
         if(data == null) {
            continue;
         }

         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < 5; ++i) {
               this.scores[slot][i] = in.readInt();
            }

            this.stages[slot] = in.readInt();
            this.simpleFlags[slot] = in.readBoolean();
            this.stageIdx[slot] = in.readInt();
            this.levels[slot] = in.readByte();
            this.sides[slot] = in.readInt();
            this.removals[slot] = in.readByte();
            this.flipped[slot] = in.readBoolean();
            this.aiLevel[slot] = in.readInt();
            ChessGameScreen.monopolyFlags[slot] = in.readBoolean();
            ChessGameScreen.newGameFlags[slot] = in.readBoolean();
            this.saves[slot] = new byte[256];
            in.readFully(this.saves[slot]);
            this.filled[slot] = true;
         } catch (Exception e) {
            ResourceLoader.logException(e);
         }
      }
   }

   // The record's bytes, or null when the store or the record holds none
   private static byte[] readRecord(String name, int id) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         byte[] data = null;
         // Only ids below getNextRecordID have been added, so a later id reads as no data instead
         // of being asked for; a padding record that writeRecord added empty also comes back as
         // null from getRecord and so counts as absent.
         if(id < store.getNextRecordID()) {
            data = store.getRecord(id);
         }

         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         ResourceLoader.logException(e);
         return null;
      }
   }

   // Records below id are added empty first, so that each record keeps its id.
   private static void writeRecord(String name, int id, byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, true);
      // On a new store the next id is 1, so writing id 3 adds records 1, 2 and 3 empty and then
      // sets 3; later writes to id 3 add nothing.
      while(store.getNextRecordID() <= id) {
         store.addRecord(null, 0, 0);
      }

      store.setRecord(id, data, 0, data.length);
      store.closeRecordStore();
   }
}
