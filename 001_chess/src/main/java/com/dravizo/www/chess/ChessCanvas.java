/*
 * Runs a chess game's whole user interface on one Canvas: a background thread started by the
 * constructor loops about every 80 ms, handling the current screen's input, latching new key
 * presses, advancing that screen's animation and then repainting. The current screen is a byte
 * state code that selects a branch both in run and in paint, and setState is the usual way to
 * change it. paint draws into a 240x320 off-screen buffer and copies it to the display at offsets
 * that centre it. While the state is 99, input and most drawing go to a ChessGameScreen. Settings
 * and saved games come from ScoreRecords, and a few static fields share the stage and mode with
 * other classes.
 */
package com.dravizo.www.chess;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The object is both the display and the Runnable whose thread drives every frame. Nearly every
 * field is read and written on that thread, either in run or in paint, which it triggers through
 * serviceRepaints. The key callbacks are the exception: they write only the pending masks, under
 * the object's lock.
 */
public final class ChessCanvas extends Canvas implements Runnable {

   /**
    * The frame loop in run continues while this is true; state 100 clears it, after which run
    * calls ResourceLoader.release and asks the midlet to schedule its destruction.
    */
   private boolean running = true;
   /**
    * Set false by main menu items 0 and 2 and true by item 1; no code in this class reads it.
    */
   public static boolean campaignMode;
   /**
    * Set true when a game is started from the settings screen in settingsMode 0, and false when
    * one is started from stage select with the stage-select key.
    */
   public static boolean freePlay;
   /**
    * Every drawing call in paint targets this 240x320 image; only the last step of paint copies it
    * onto the real display Graphics.
    */
   private Image buffer;
   /**
    * Horizontal shift of the buffer on the display, half of any width beyond 240; it stays 0 on
    * smaller screens.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Byte code of the current screen, read by the switch blocks in paint and run. setState changes
    * it in most places; showNotify writes it directly.
    */
   private byte state = 0;
   private Tmpmidlet midlet;
   /**
    * Counter for the slide of the stage panel when entering state 99. Starting at -5, the first
    * entry gives slideX -120 - 12 * -5 = -60 and takes 16 frames to reach -240; later entries
    * start from 0 (-120) and take 11.
    */
   private int slideFrame = -5;
   public SoundPlayer sound;
   private ChessGameScreen game;
   private ScoreRecords records;
   public static boolean heroMode;
   /**
    * Snapshot restored by loadSettings when leaving the settings screen with the back key in
    * settingsMode 1. Index 0 holds computer first (1 = yes), 1 handicap, 2 animations (0 = on), 3
    * phone level, 4 sound (0 = on, not restored) and 5 to 7 the three scores.
    */
   private int[] savedOptions = new int[8];
   public boolean showAnimations = true;
   private Random random;
   /**
    * Set on the first press of the 2105360 mask in state 100; paint then shows the second exit
    * screen instead of the first.
    */
   private boolean showExitScreen = false;
   /**
    * After the first confirmation in state 100, either of its keys ends the frame loop, and the
    * 1048576 mask also opens the web page.
    */
   private boolean exitConfirmed = false;
   /**
    * Set by hideNotify. While true, run only waits for a key to resume and skips every per-state
    * update, and paint overlays a blinking image.
    */
   private boolean paused;
   /**
    * Counts painted frames while paused; the overlay shows when pressBlink % 7 is 0, 1 or 2, so
    * three frames out of every seven.
    */
   private int pressBlink;
   /**
    * Chooses where confirm leaves state 16: true returns to state 3, false goes on to state 21. It
    * starts false, so the start-up pass through state 16 leads to state 21; main menu item 5 sets
    * it.
    */
   private boolean settingsFromMenu = false;
   /**
    * State saved by hideNotify and put back by showNotify.
    */
   private byte prevState = 0;
   /**
    * State 16; showNotify leaves the state alone while the canvas is in this state.
    */
   private byte homeState = 0;
   /**
    * Twenty-seven names, one per stage across three levels of nine; indexed with records.stages
    * when a save slot is listed.
    */
   public String[] stageNames = {"\u9a6c\u8e40\u960f\u6c0f", "\u6dee\u9634\u9047\u6c49", "\u795e\u9f9f\u51fa\u6d1b",
         "\u8747\u5782\u9aa5\u5c3e", "\u6625\u96f7\u60ca\u86f0", "\u5c3d\u5584\u514b\u7ec8",
         "\u5782\u7f30\u6551\u4e3b", "\u7ed3\u8349\u8854\u73af", "\u70e7\u725b\u51ff\u57ce",
         "\u7fa4\u9f20\u4e89\u7a74", "\u63a8\u5f3a\u6276\u5f31", "\u56db\u9762\u695a\u6b4c",
         "\u56fd\u5eb6\u5175\u5f3a", "\u5175\u8d35\u62d9\u901f", "\u58eb\u9a6c\u5982\u4e91",
         "\u8ba1\u5b9a\u5343\u91cc", "\u9f99\u7ffb\u6f6d\u5e95", "\u51b3\u7b56\u4e5d\u91cd",
         "\u9547\u538b\u8fdc\u5ead", "\u7cbe\u5fe0\u62a5\u56fd", "\u5367\u85aa\u5c1d\u80c6",
         "\u72ec\u6b65\u51fa\u8425", "\u80cc\u6c34\u6218\u80dc", "\u7fa4\u864e\u4e89\u9910",
         "\u5012\u8f6c\u5e72\u6208", "\u89c1\u5371\u81f3\u547d", "\u4e03\u96c4\u4e89\u9738"};
   /**
    * Selected save slot in state 19, kept in 0..2 by wrapping.
    */
   private int recordCursor;
   public boolean loadingRecord;
   /**
    * Frame of the state 17 scene; paint switches image layout every two frames up to 33.
    */
   private int skyFrame;
   /**
    * Counts the 20-frame pauses after skyFrame reaches 33; the second one moves to state 1.
    */
   private int skyLoops;
   private int skyDelay;
   /**
    * Downward shift of the four falling stone images in state 17, grown by 4 each update.
    */
   private short stoneOffset;
   /**
    * Level chosen on the role screen, 0 to 2. It picks the role column, the first map stage, the
    * ltz image set and adds level * 9 to the stage number.
    */
   public byte level;
   /**
    * Slide distance of the role picture and text on the role screen. With accel starting at 3,
    * sliding in adds 16, 25, 36, 49: 0, 16, 41, 77, 126, and it stops once at least 120.
    */
   private int roleSlide;
   /**
    * Grows by one per slide-in frame, and its square is the step, so the slide speeds up; sliding
    * out reuses the last value, and it is reset to 3 once the new role is shown.
    */
   private byte accel = 3;
   /**
    * Set when the level changes; the role picture then slides out (126 - 49 = 77, 28, -21) before
    * shownRole takes the new level and slides in again.
    */
   private boolean roleChanging;
   /**
    * Role drawn on screen; lags behind level until the slide-out ends.
    */
   private byte shownRole;
   /**
    * Intro page 0 to 2; drawIntroduce and the state 14 key handler both advance it.
    */
   private byte introPage;
   /**
    * Distance slid by the current intro picture, grown by 50 per frame until its page's limit.
    */
   private int introSlide;
   /**
    * Per-page frame counter of the intro after arrival; drawIntroduce increments it and moves on
    * at 50.
    */
   private byte introFrame;
   private boolean introArrived;
   /**
    * Index into mapPositions, 0 to 8, of the map stage being shown.
    */
   public int mapIndex;
   // Flag position of each stage on the map image
   private int[][] mapPositions = {{108, 316}, {224, 257}, {344, 263}, {334, 196}, {355, 92}, {450, 157}, {528, 252}, {474, 404},
         {175, 374}};
   /**
    * Current draw position of the map image; it moves 10 pixels per frame towards targetX and
    * targetY.
    */
   private int mapX;
   private int mapY;
   /**
    * Map position that puts the current stage near the screen centre, clamped to the map edges.
    */
   private int targetX;
   private int targetY;
   /**
    * Offset of the flag from its base point (100, 120); each stage has a resting offset it moves
    * to in steps of 10.
    */
   private int flagOffsetX;
   private int flagOffsetY;
   /**
    * Flag animation counter, incremented by drawMapScene on every paint and reset in run once
    * above 120.
    */
   private byte flagFrame;
   /**
    * Frame counter of the ink mark on a cleared stage: only the left half shows for the first four
    * frames, then both; it stops at 80.
    */
   private byte inkFrame;
   /**
    * Width revealed of the upper 19-pixel strip of the stage name; grows by 10 per frame to the
    * image width.
    */
   private int nameClipTop;
   /**
    * Width revealed of the lower 15-pixel strip; grows only after the upper strip is fully open.
    */
   private int nameClipBottom;
   /**
    * Set when the map target changes; the next update picks the direction of movement once and
    * clears it.
    */
   public boolean repositionMap = true;
   private boolean mapMovingLeft;
   private boolean mapMovingUp;
   /**
    * Same role for the flag: directions are chosen once per stage change.
    */
   public boolean resetFlagDirection = true;
   /**
    * Set when the flag has reached its resting offset; together with arrivedX and arrivedY it
    * allows input and the stage name in state 13.
    */
   public boolean finishedScroll;
   public boolean arrivedX;
   public boolean arrivedY;
   private boolean flagMovingLeft;
   private boolean flagMovingUp;
   /**
    * Horizontal shift of the whole stage panel. 0 shows it; -240 hides it, and paint in state 99
    * skips drawing it at that value.
    */
   public int slideX = 0;
   /**
    * Stage within the current level, 0 to 8, kept in step with mapIndex on the map screen; set to
    * -1 on paths that start a game without a stage panel.
    */
   public static int stageIndex = 0;
   /**
    * Entry of the two-entry screen of state 10.
    */
   private int modeCursor = 0;
   /**
    * Row cursor on the settings screens of states 8 and 16.
    */
   private int menuIndex = 0;
   /**
    * Index of the shown value per settings row, with rows matching optionLabels. For sound and
    * animations 0 means on.
    */
   private int[] optionValues = new int[8];
   /**
    * Each row holds a label followed by its values, so length - 1 is the number of values used as
    * the cycling modulus: rows 0 to 2 give 2 values and rows 3 to 7 give 3.
    */
   private static final String[][] optionLabels = {{"\u5148\u624b\u9009\u62e9", "\u6211\u5148\u6765", "\u7535\u8111\u5148\u4e0b"},
         {"\u58f0 \u97f3", "\u5f00", "\u5173"}, {"\u52a8 \u753b", "\u5f00", "\u5173"},
         {"\u624b\u673a\u6c34\u5e73", "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"},
         {"\u5148\u624b\u8ba9\u5b50", "\u5426", "\u8ba9\u4e5d\u5b50", "\u662f"}, {"", "0", "1", "2"},
         {"", "0", "1", "2"}, {"", "0", "1", "2"}};
   public boolean computerFirst = false;
   /**
    * Value of the handicap row, 0 to 2. At 2 the settings screen has eight rows instead of five,
    * opening the three score rows.
    */
   private int handicapMode = 0;
   /**
    * Value 0 to 2 of the first score row; reset to 0 whenever the handicap is set to anything but
    * 2.
    */
   public int score1;
   public int score2;
   public int score3;
   /**
    * Set on confirm of the settings screen, true only when handicapMode is 1.
    */
   public boolean easyMode;
   public int phoneLevel = 0;
   /**
    * Frames since the settings cursor last moved, capped at 10. hintTimer / 2 selects one of three
    * widening highlight slices.
    */
   private byte hintTimer;
   /**
    * Frame counter 0 to 7 for the two arrows beside the selected settings row, which move
    * blinkFrame / 2 pixels apart.
    */
   private byte blinkFrame;
   /**
    * Page 0 or 1 of state 5; the 20492 mask toggles it.
    */
   private int pageCursor;
   /**
    * Main menu entry 0 to 7, selecting both the row of the dcd image and the piece image from
    * menuPieces.
    */
   private int menuCursor = 0;
   /**
    * Shared scroll counter: cloud offset in states 1 and 17, slide distance in state 3 and x of
    * the scrolling text in state 20.
    */
   private int scrollPos = 0;
   /**
    * True while a main menu change is animating; cleared once scrollPos passes 300.
    */
   private boolean slideActive;
   private long frameEnd;
   /**
    * Frame counter of states 1, 2 and 11; reset when each of them moves on.
    */
   private int logoFrame;
   /**
    * 1 when the settings screen is opened from the main menu, 0 when it is opened from stage
    * select; it decides what confirm and back do there.
    */
   public byte settingsMode;
   public static int currentStage;
   /**
    * Keys currently down, built from presses and releases; isKeyHeld does not read it.
    */
   private int heldKeys = 0;
   /**
    * Keys pressed since the previous latch; this is the mask isKeyHeld tests.
    */
   public int keysDown = 0;
   private int keysUp = 0;
   /**
    * Filled by keyPressed and keyReleased between frames and emptied at each latch.
    */
   private int pendingPressed = 0;
   private int pendingReleased = 0;
   /**
    * General animation counter of states 3, 20 and 21; each of them wraps it below the byte limit.
    */
   private byte animFrame;
   /**
    * Menu entry before the last move, drawn sliding away during the change.
    */
   private int prevMenuCursor;
   /**
    * Piece image name per main menu entry, eight names for eight entries.
    */
   private String[] menuPieces = {"rk", "bp", "ra", "bn", "rb", "br", "rc", "rk"};
   /**
    * True while updateFade is moving fadeLevel.
    */
   private static boolean fading;
   /**
    * True once the current fade has reached its end.
    */
   private static boolean fadeDone = true;
   /**
    * -1 means no fade overlay at all. Odd values darken fadeLevel up to 10; even values clear it
    * down to 0.
    */
   private static int fadeMode = -1;
   /**
    * Fade progress from 0 (clear) to 10 (black).
    */
   private static int fadeLevel;
   /**
    * Set during a fade through black. States 15 and 20 raise transitionAlpha by 20 and switch
    * screens at 255; states 3 and 13 lower it by 20 and stop at 0.
    */
   private boolean transitioning;
   private int transitionAlpha;

   /**
    * Sets up records, sound and the buffer, reads saved settings and starts the frame thread last,
    * so run begins only after every field it uses is set.
    */
   public ChessCanvas(Tmpmidlet midlet) {
      this.setFullScreenMode(true);
      this.random = new Random();
      this.records = new ScoreRecords();
      // ScoreRecords.init runs before readSettings below, which reads from it.
      ScoreRecords.init();
      this.midlet = midlet;
      this.centerCanvas();
      // The first screen is state 16, the two-row sound and animation screen; homeState keeps
      // showNotify from replacing it.
      this.setState((byte)16);
      this.homeState = 16;
      System.currentTimeMillis();
      this.buffer = Image.createImage(240, 320);
      this.sound = new SoundPlayer();
      // The thread is created here but started only at the end of the constructor.
      Thread thread = new Thread(this);
      // Order of the stored array matches saveSettings: computer first, handicap, phone level,
      // sound. Sound is taken from SoundPlayer.defaultEnabled instead.
      int[] settings = ScoreRecords.readSettings();
      this.sound.enabled = SoundPlayer.defaultEnabled;
      this.computerFirst = settings[0] == 1;
      this.handicapMode = settings[1];
      this.phoneLevel = settings[2];
      // For sound and animations, optionValues uses 0 for on and 1 for off.
      this.optionValues[1] = this.sound.enabled?0:1;
      thread.start();
   }

   /**
    * Switches screens. Entering state 99 stops the music. ResourceLoader.release is called on each
    * call, whatever the new state.
    */
   public final void setState(byte newState) {
      this.state = newState;
      if(this.state == 99) {
         this.sound.stop();
      }

      ResourceLoader.release();
   }

   /**
    * Centres the 240x320 buffer on a larger display. For a 360x400 display, offsetX = (360 - 240)
    * >> 1 = 60 and offsetY = 40; a dimension not larger than the buffer leaves its offset
    * unchanged.
    */
   private void centerCanvas() {
      int width = this.getWidth();
      int height = this.getHeight();
      if(width > 240) {
         this.offsetX = width - 240 >> 1;
      }

      if(height > 320) {
         this.offsetY = height - 320 >> 1;
      }

   }

   /**
    * Besides drawing, paint advances several counters (scrollPos in states 1 and 17, blinkFrame,
    * hintTimer, pressBlink, and the intro, flag and ink counters), so those animations step once
    * per repaint. Everything is drawn into the buffer and copied to the display in the last step.
    */
   protected final void paint(Graphics graphics) {
      Graphics g = this.buffer.getGraphics();
      switch(this.state) {
      case 1:
         ResourceLoader.drawRegion(g, loadImage("logo0"), 0, 0, 240, 320, 0, 0, 0);
         // logoFrame stops at 40 in run, so after frame 16 the last branch below is always taken.
         // Between frames 7 and 16 the two tm strips slide inwards, the first from x -110 through
         // -80 and -50 to 5.
         if(this.logoFrame < 2) {
            g.drawImage(loadImage("tiao"), 0, 0, 0);
         } else if(this.logoFrame < 4) {
            g.drawImage(loadImage("tiao"), 0, 16, 0);
         } else if(this.logoFrame < 7) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
         } else if(this.logoFrame < 10) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
            ResourceLoader.drawRegion(g, loadImage("tm"), 0, 0, 166, 24, 0, -110, 93);
            ResourceLoader.drawRegion(g, loadImage("tm"), 32, 24, 208, 42, 0, 190, 125);
         } else if(this.logoFrame < 13) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
            ResourceLoader.drawRegion(g, loadImage("tm"), 0, 0, 166, 24, 0, -80, 93);
            ResourceLoader.drawRegion(g, loadImage("tm"), 32, 24, 208, 42, 0, 140, 125);
         } else if(this.logoFrame < 16) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
            ResourceLoader.drawRegion(g, loadImage("tm"), 0, 0, 166, 24, 0, -50, 93);
            ResourceLoader.drawRegion(g, loadImage("tm"), 32, 24, 208, 42, 0, 90, 125);
         } else if(this.logoFrame < 47) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
            ResourceLoader.drawRegion(g, loadImage("tm"), 0, 0, 166, 24, 0, 5, 93);
            ResourceLoader.drawRegion(g, loadImage("tm"), 32, 24, 208, 42, 0, 32, 125);
            // scrollPos runs 0, 8, ..., 232, so the ry image is hidden on the three frames where
            // it is 0, 80 or 160 and shown on the other 27.
            if(this.scrollPos % 80 != 0) {
               g.drawImage(loadImage("ry"), 240 - loadImage("ry").getWidth() >> 1, 190, 0);
            }
         }

         // The clouds scroll 8 pixels per frame and wrap at 240. Each image is drawn twice, 240
         // apart, so the strip tiles without a gap as yun0 moves left and yun1 moves right.
         this.scrollPos += 8;
         if(this.scrollPos >= 240) {
            this.scrollPos = 0;
         }

         g.drawImage(loadImage("yun0"), 0 - this.scrollPos, 320 - loadImage("yun0").getHeight(), 0);
         g.drawImage(loadImage("yun1"), 0 + this.scrollPos, 320 - loadImage("yun1").getHeight(), 0);
         g.drawImage(loadImage("yun0"), 240 - this.scrollPos, 320 - loadImage("yun0").getHeight(), 0);
         g.drawImage(loadImage("yun1"), -240 + this.scrollPos, 320 - loadImage("yun1").getHeight(), 0);
         break;
      case 2:
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, 240, 320);
         drawCentered(g, loadImage("logo"));
         break;
      case 3:
         g.drawImage(loadImage("menu"), 0, 0, 0);
         g.drawImage(loadImage("tiao"), 0, 127, 0);
         // The dcd image stacks eight equal rows; menuCursor picks the row of the current entry.
         ResourceLoader.drawRegion(g, loadImage("dcd"), 0, this.menuCursor * (loadImage("dcd").getHeight() / 8), loadImage("dcd").getWidth(), loadImage("dcd").getHeight() / 8, 0, 120 - loadImage("dcd").getWidth() / 2 + 10, 144);
         // Upper and lower halves of jt are drawn above and below the bar, moving 3 pixels apart
         // on odd animFrame values.
         ResourceLoader.drawRegion(g, loadImage("jt"), 0, 0, loadImage("jt").getWidth(), loadImage("jt").getHeight() / 2, 0, 54, 127 - loadImage("jt").getHeight() / 2 - 10 - this.animFrame % 2 * 3);
         ResourceLoader.drawRegion(g, loadImage("jt"), 0, loadImage("jt").getHeight() / 2, loadImage("jt").getWidth(), loadImage("jt").getHeight() / 2, 0, 54, 127 + loadImage("tiao").getHeight() + 10 + this.animFrame % 2 * 3);
         // During a menu change the old role slides right by scrollPos while the new one enters at
         // 240 - scrollPos / 5. Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
         if(this.slideActive) {
            g.drawImage(loadImage("role" + (this.prevMenuCursor % 3 + 1)), 240 - loadImage("role" + (this.prevMenuCursor % 3 + 1)).getWidth() - this.scrollPos, 127, 36);
            g.drawImage(loadImage("role" + (this.menuCursor % 3 + 1)), 240 - this.scrollPos / 5, 127, 36);
            // The new piece falls from above the screen by scrollPos. Once its top would reach y
            // 127, it snaps to its resting row 142 and the old piece takes the moving position
            // instead.
            if(-loadImage(this.menuPieces[this.menuCursor]).getHeight() + this.scrollPos < 127) {
               g.drawImage(loadImage(this.menuPieces[this.menuCursor]), 45, -loadImage(this.menuPieces[this.menuCursor]).getHeight() + this.scrollPos, 0);
               g.drawImage(loadImage(this.menuPieces[this.prevMenuCursor]), 45, 142, 0);
            } else {
               ResourceLoader.drawRegion(g, loadImage("za"), 0, 0, loadImage("za").getWidth() / 2, loadImage("za").getHeight(), 0, 36, 119);
               g.drawImage(loadImage(this.menuPieces[this.menuCursor]), 45, 142, 0);
               g.drawImage(loadImage(this.menuPieces[this.prevMenuCursor]), 45, -loadImage(this.menuPieces[this.prevMenuCursor]).getHeight() + this.scrollPos, 0);
            }
         } else {
            // huo is a strip of four frames, each shown for two animFrame steps: frame = animFrame
            // / 2 % 4.
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("huo"), ResourceLoader.getImage("huo").getWidth() / 4 * (this.animFrame / 2 % 4), 0, ResourceLoader.getImage("huo").getWidth() / 4, ResourceLoader.getImage("huo").getHeight(), 0, 48, 115);
            g.drawImage(loadImage("role" + (this.menuCursor % 3 + 1)), 240 - loadImage("role" + (this.menuCursor % 3 + 1)).getWidth() - this.scrollPos, 127, 36);
            g.drawImage(loadImage(this.menuPieces[this.menuCursor]), 45, 142, 0);
         }

         // loadfire stacks two frames vertically and swaps between them every two animFrame steps.
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("loadfire"), 0, ResourceLoader.getImage("loadfire").getHeight() / 2 * Math.abs(this.animFrame / 2 % 2), ResourceLoader.getImage("loadfire").getWidth(), ResourceLoader.getImage("loadfire").getHeight() / 2, 0, 0, 320 - ResourceLoader.getImage("loadfire").getHeight() / 2);
         if(this.transitioning) {
            // The fresh image only supplies the 240x320 size to drawTransition, which covers the
            // screen with black at transitionAlpha.
            drawTransition(this.transitionAlpha, Image.createImage(240, 320), g);
         }
         break;
      case 5:
         // Page 0 draws the help picture and returns; any other page falls through to drawAbout.
         if(this.pageCursor == 0) {
            this.drawRecordBackground(g);
            g.drawImage(ResourceLoader.getImage("kuang2"), (240 - ResourceLoader.getImage("kuang2").getWidth()) / 2, 33, 0);
            g.drawImage(ResourceLoader.getImage("help"), (240 - ResourceLoader.getImage("help").getWidth()) / 2 + 3, 29, 0);
            g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth(), 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
            if(this.pageCursor != 0) {
               g.drawImage(ResourceLoader.getImage("option1"), 120 - ResourceLoader.getImage("option1").getWidth() - 10, 320 - ResourceLoader.getImage("option1").getHeight() - 3, 0);
            }

            if(this.pageCursor != 1) {
               g.drawImage(ResourceLoader.getImage("option"), 130, 320 - ResourceLoader.getImage("option1").getHeight() - 3, 0);
            }
            break;
         }

         this.drawAbout(g);
         break;
      case 6:
         this.drawAbout(g);
         break;
      case 8:
         ResourceLoader.drawRegion(g, loadImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("kuang2"), (240 - ResourceLoader.getImage("kuang2").getWidth()) / 2, 33, 0);
         // settingsMode 1 draws the upper half of "new"; settingsMode 0 draws all of "new1".
         if(this.settingsMode == 1) {
            ResourceLoader.drawRegion(g, loadImage("new"), 0, 0, loadImage("new").getWidth(), loadImage("new").getHeight() / 2, 0, 120 - loadImage("new").getWidth() / 2, 38);
         } else {
            ResourceLoader.drawRegion(g, loadImage("new1"), 0, 0, loadImage("new1").getWidth(), loadImage("new1").getHeight(), 0, 120 - loadImage("new1").getWidth() / 2, 38);
         }

         g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth(), 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
         g.drawImage(ResourceLoader.getImage("kuang"), 0, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
         ++this.blinkFrame;
         if(this.blinkFrame >= 8) {
            this.blinkFrame = 0;
         }

         if(this.hintTimer < 10) {
            ++this.hintTimer;
         }

         // The hero mode hides the phone level row
         int cursorRow = this.menuIndex;
         if(heroMode && this.menuIndex > 3) {
            --cursorRow;
         }

         // hintTimer 0 or 1 draws a slice 52 wide, 2 or 3 one of width 101 and 4 or more one of
         // width 173. The cursor handlers reset hintTimer, so the highlight grows over four frames
         // after each move.
         if(this.hintTimer / 2 < 1) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("option2"), 0, 0, 52, 30, 0, 34, 60 + cursorRow * 30);
         } else if(this.hintTimer / 2 < 2) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("option2"), 52, 0, 101, 30, 0, 34, 60 + cursorRow * 30);
         } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("option2"), 153, 0, 173, 30, 0, 34, 60 + cursorRow * 30);
         }

         // The two arrows sit at 137 and 197 and spread by blinkFrame / 2, 0 to 3 pixels.
         g.drawImage(loadImage("option1"), 137 - this.blinkFrame / 2, 65 + cursorRow * 30, 0);
         g.drawImage(loadImage("option"), 197 + this.blinkFrame / 2, 65 + cursorRow * 30, 0);
         // Hero mode draws the first row's label and values from a different region of the choice
         // sheet, 14 pixels per value instead of 13.
         if(heroMode) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 231, 57, 15, 0, 43, 65);
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 246 + 14 * this.optionValues[0], 57, 14, 0, 140, 65);
         } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 0, 57, 15, 0, 43, 65);
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 13 * (this.optionValues[0] + 1) + 2, 57, 13, 0, 140, 65);
         }

         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 162, 57, 15, 0, 43, 95);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 156 + 13 * (this.optionValues[1] + 1) + 8, 57, 13, 0, 140, 95);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 216, 57, 15, 0, 43, 125);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 156 + 13 * (this.optionValues[2] + 1) + 8, 57, 13, 0, 140, 125);
         // Rows below the phone level row move up one in hero mode: the handicap row is at y 65 +
         // 4 * 30 = 185 normally and 155 in hero mode.
         int handicapRow = 4;
         if(!heroMode) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 108, 57, 15, 0, 43, 155);
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 104 + 13 * (this.optionValues[3] + 1) + 6, 57, 13, 0, 140, 155);
         } else {
            handicapRow = 3;
         }

         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 41, 57, 15, 0, 43, 65 + handicapRow * 30);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 45 + 13 * (this.optionValues[4] + 1) - 2, 57, 13, 0, 140, 65 + handicapRow * 30);
         // The three score rows are drawn in every case; only with handicapMode 2 can the cursor
         // reach them, and otherwise their values are zero.
         g.drawImage(ResourceLoader.getImage("rr"), 74, 65 + (handicapRow + 1) * 30 - 2 - 6, 0);
         g.drawImage(ResourceLoader.getImage("rn"), 74, 65 + (handicapRow + 2) * 30 - 2 - 6, 0);
         g.drawImage(ResourceLoader.getImage("rc"), 74, 65 + (handicapRow + 3) * 30 - 2 - 6, 0);
         g.drawImage(ResourceLoader.getImage("ca"), 110, 65 + (handicapRow + 1) * 30 + 2, 0);
         g.drawImage(ResourceLoader.getImage("ca"), 110, 65 + (handicapRow + 2) * 30 + 2, 0);
         g.drawImage(ResourceLoader.getImage("ca"), 110, 65 + (handicapRow + 3) * 30 + 2, 0);
         ResourceLoader.drawDigits(g, ResourceLoader.getImage("num"), 7, 10, 0, this.score1, 158, 65 + (handicapRow + 1) * 30 + 2);
         ResourceLoader.drawDigits(g, ResourceLoader.getImage("num"), 7, 10, 0, this.score2, 158, 65 + (handicapRow + 2) * 30 + 2);
         ResourceLoader.drawDigits(g, ResourceLoader.getImage("num"), 7, 10, 0, this.score3, 158, 65 + (handicapRow + 3) * 30 + 2);
         break;
      case 10:
         g.setColor(7995394);
         g.fillRect(0, 0, 240, 320);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("qihun"), 0, 0, 192, 59, 0, 24, 30);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("moshi"), 0, 0, 75, 12, 0, 80, 167);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("moshi"), 0, 12, 75, 12, 0, 80, 143);
         // The flag marks the entry at y 143 + 24 * modeCursor.
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("flag"), 0, 0, 14, 12, 0, 60, 143 + this.modeCursor * 24);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("qq"), 0, 0, 240, 26, 0, 0, 294);
         break;
      case 11:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         // Shown for 20 frames; the update then moves on to state 16.
         drawCentered(g, loadImage("logo1"));
         break;
      case 12:
         this.drawStageSelect(g);
         break;
      case 13:
         this.drawMapScene(g);
         if(this.transitioning) {
            drawTransition(this.transitionAlpha, Image.createImage(240, 320), g);
         }
         break;
      case 14:
         this.drawIntroduce(g);
         break;
      case 15:
         this.drawRoleSelect(g);
         if(this.transitioning) {
            drawTransition(this.transitionAlpha, Image.createImage(240, 320), g);
         }
         break;
      case 16:
         ResourceLoader.drawRegion(g, loadImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
         ++this.blinkFrame;
         if(this.blinkFrame >= 8) {
            this.blinkFrame = 0;
         }

         if(this.hintTimer < 10) {
            ++this.hintTimer;
         }

         if(this.hintTimer / 2 < 1) {
            // Only two rows, 60 pixels apart: sound at y 110 and animations at y 170.
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("option2"), 0, 0, 52, 30, 0, 34, 105 + 60 * this.menuIndex);
         } else if(this.hintTimer / 2 < 2) {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("option2"), 52, 0, 101, 30, 0, 34, 105 + 60 * this.menuIndex);
         } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("option2"), 153, 0, 173, 30, 0, 34, 105 + 60 * this.menuIndex);
         }

         g.drawImage(loadImage("option1"), 137 - this.blinkFrame / 2, 110 + 60 * this.menuIndex, 0);
         g.drawImage(loadImage("option"), 197 + this.blinkFrame / 2, 110 + 60 * this.menuIndex, 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 162, 57, 15, 0, 43, 110);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 156 + 13 * (this.optionValues[1] + 1) + 8, 57, 13, 0, 140, 110);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 216, 57, 15, 0, 43, 170);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("choice"), 0, 156 + 13 * (this.optionValues[2] + 1) + 8, 57, 13, 0, 140, 170);
         g.drawImage(ResourceLoader.getImage("kuang"), 0, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
         break;
      case 17:
         this.drawSkyScene(g);
         break;
      case 19:
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("rwkuang"), (240 - ResourceLoader.getImage("rwkuang").getWidth()) / 2, 30, 0);
         g.drawImage(ResourceLoader.getImage("kuang2"), (240 - ResourceLoader.getImage("kuang2").getWidth()) / 2, 33, 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("rms"), 0, 1 * ResourceLoader.getImage("rms").getHeight() / 2, ResourceLoader.getImage("rms").getWidth(), ResourceLoader.getImage("rms").getHeight() / 2, 0, 107, 38);
         g.drawImage(ResourceLoader.getImage("rms_kuang"), 24, 66 + this.recordCursor * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
         g.setColor(16777215);
         g.setFont(ResourceLoader.font);

         // Lists the three save slots, each on up to two lines; rms_kuang's height sets the slot
         // spacing.
         for(int slot = 0; slot < 3; ++slot) {
            if(this.records.filled[slot]) {
               // Five saved numbers joined as "a/b/c/d:e" on the first line of a filled slot.
               g.drawString(String.valueOf(this.records.scores[slot][0]) + "/" + String.valueOf(this.records.scores[slot][1]) + "/" + String.valueOf(this.records.scores[slot][2]) + "/" + String.valueOf(this.records.scores[slot][3]) + ":" + String.valueOf(this.records.scores[slot][4]), 28, 68 + slot * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
               // The second line depends on the slot's mode flags. A slot with monopolyFlags set
               // also names its stage, unless newGameFlags marks it as new.
               if(ChessGameScreen.monopolyFlags[slot]) {
                  g.drawString("\u72ec\u9738\u5929\u4e0b", 28, 68 + ResourceLoader.font.getHeight() + slot * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                  if(!ChessGameScreen.newGameFlags[slot]) {
                     g.drawString("\u6b8b\u5c40-" + this.stageNames[this.records.stages[slot]], 28 + ResourceLoader.font.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4, 68 + ResourceLoader.font.getHeight() + slot * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                  } else {
                     g.drawString("\u65b0\u5c40", 28 + ResourceLoader.font.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4, 68 + ResourceLoader.font.getHeight() + slot * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                  }
               } else if(this.records.simpleFlags[slot]) {
                  g.drawString("\u82f1\u96c4\u5bf9\u51b3", 28, 68 + ResourceLoader.font.getHeight() + slot * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
               } else {
                  g.drawString("\u5207\u78cb\u7814\u4e60", 28, 68 + ResourceLoader.font.getHeight() + slot * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
               }
            } else {
               g.drawString("<\u7a7a>", 28, 68 + slot * ResourceLoader.getImage("rms_kuang").getHeight(), 0);
            }
         }

         g.drawImage(ResourceLoader.getImage("kuang"), 0, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
         g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth(), 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
         break;
      case 20:
         g.drawImage(ResourceLoader.getImage("qpbg"), 0, 0, 0);
         // The loadTxt strip appears once animFrame passes 16; run moves its x each frame.
         if(this.animFrame > 16) {
            g.drawImage(ResourceLoader.getImage("loadTxt"), this.scrollPos, 50, 0);
         }

         g.drawImage(ResourceLoader.getImage("loadst"), 0, 0, 0);
         // changmao02 appears in three positions: frames 5 and 6, 7 and 8, then 9 onward.
         if(this.animFrame >= 5 && this.animFrame < 7) {
            g.drawImage(ResourceLoader.getImage("changmao02"), 205, -ResourceLoader.getImage("changmao02").getHeight() + 41, 0);
         } else if(this.animFrame >= 7 && this.animFrame < 9) {
            g.drawImage(ResourceLoader.getImage("changmao02"), 144, -ResourceLoader.getImage("changmao02").getHeight() + 144, 0);
         } else if(this.animFrame >= 9) {
            g.drawImage(ResourceLoader.getImage("changmao02"), -70, 174, 0);
         }

         // After frame 11, changmao03 flashes on every third frame.
         if(this.animFrame > 11 && this.animFrame % 3 == 0) {
            g.drawImage(ResourceLoader.getImage("changmao03"), -130, 184, 0);
         }

         ResourceLoader.drawRegion(g, ResourceLoader.getImage("loadfire"), 0, ResourceLoader.getImage("loadfire").getHeight() / 2 * Math.abs(this.animFrame / 2 % 2), ResourceLoader.getImage("loadfire").getWidth(), ResourceLoader.getImage("loadfire").getHeight() / 2, 0, 0, 320 - ResourceLoader.getImage("loadfire").getHeight() / 2);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("new"), 0, ResourceLoader.getImage("new").getHeight() / 2, ResourceLoader.getImage("new").getWidth(), ResourceLoader.getImage("new").getHeight() / 2, 0, 240 - ResourceLoader.getImage("new").getWidth() - 5, 320 - ResourceLoader.getImage("new").getHeight() / 2 - 5);
         // The fade overlay is drawn first and the transition overlay on top of it.
         drawFadeOverlay(g);
         if(this.transitioning) {
            drawTransition(this.transitionAlpha, Image.createImage(240, 320), g);
         }
         break;
      case 21:
         // Nothing is drawn here while a fade is running, only the overlay below. Each branch
         // covers two frames of about 80 ms. The firstTxt sheet holds three texts side by side,
         // chosen by width / 3 offsets of 0, 1 and 2.
         if(!fading) {
            if(this.animFrame < 2) {
               g.drawImage(loadImage("firstBg1"), 0, 0, 0);
               // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so firstBg2 is placed by its
               // bottom-right corner.
               g.drawImage(loadImage("firstBg2"), 240, 320, 40);
            } else if(this.animFrame < 4) {
               g.drawImage(loadImage("firstBg1"), 0, 0, 0);
               g.drawImage(loadImage("firstBg2"), 240, 320, 40);
               g.drawImage(loadImage("firstMan3"), 77 - loadImage("firstMan3").getWidth(), 320 - loadImage("firstMan3").getHeight(), 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), 0, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 222, 152);
            } else if(this.animFrame < 8) {
               // Frames 4 and 5 clear to white and frames 6 and 7 to black; the backgrounds shift
               // a few pixels to jolt the scene.
               if(this.animFrame < 6) {
                  g.setColor(255, 255, 255);
               } else {
                  g.setColor(0);
               }

               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -5, 0, 0);
               g.drawImage(loadImage("firstBg2"), 245, 320, 40);
               g.drawImage(loadImage("firstMan3"), 28, 104, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), 0, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 185, 152);
            } else if(this.animFrame < 12) {
               String man;
               if(this.animFrame < 10) {
                  g.setColor(255, 255, 255);
                  man = "firstMan3";
               } else {
                  g.setColor(0);
                  man = "firstMan4";
               }

               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -45, -20, 0);
               g.drawImage(loadImage("firstBg2"), 280, 320, 40);
               g.drawImage(loadImage(man), 28, 104, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), 0, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 185, 152);
            } else if(this.animFrame < 14) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -85, -60, 0);
               g.drawImage(loadImage("firstBg2"), 320, 360, 40);
               g.drawImage(loadImage("firstMan3"), 28, 104, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), 0, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 185, 152);
            } else if(this.animFrame < 16) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -125, -100, 0);
               g.drawImage(loadImage("firstBg2"), 360, 400, 40);
               g.drawImage(loadImage("firstMan4"), 28, 104, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), 0, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 185, 152);
            } else if(this.animFrame < 20) {
               String man;
               if(this.animFrame < 18) {
                  g.setColor(255, 255, 255);
                  man = "firstMan3";
               } else {
                  g.setColor(0);
                  man = "firstMan4";
               }

               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -145, -120, 0);
               g.drawImage(loadImage("firstBg2"), 380, 400, 40);
               g.drawImage(loadImage(man), 28, 104, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), 0, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 185, 152);
            } else if(this.animFrame < 22) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -125, -100, 0);
               g.drawImage(loadImage("firstBg2"), 360, 400, 40);
               g.drawImage(loadImage("firstMan3"), 97, 87, 0);
               g.drawImage(loadImage("firstMan1"), 121 - loadImage("firstMan1").getWidth(), 67 - loadImage("firstMan1").getHeight(), 0);
            } else if(this.animFrame < 24) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -85, -60, 0);
               g.drawImage(loadImage("firstBg2"), 320, 400, 40);
               g.drawImage(loadImage("firstMan3"), 197, 43, 0);
               g.drawImage(loadImage("firstMan2"), 140 - loadImage("firstMan1").getWidth(), 154 - loadImage("firstMan1").getHeight(), 0);
            } else if(this.animFrame < 26) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -5, 0, 0);
               g.drawImage(loadImage("firstBg2"), 245, 320, 40);
               g.drawImage(loadImage("firstMan1"), 24, 39, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), loadImage("firstTxt").getWidth() / 3, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 228, 152);
            } else if(this.animFrame < 28) {
               g.drawImage(loadImage("firstBg1"), 0, 0, 0);
               g.drawImage(loadImage("firstBg2"), 240, 320, 40);
               g.drawImage(loadImage("firstMan2"), 25, 76, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), loadImage("firstTxt").getWidth() / 3, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 187, 152);
            } else if(this.animFrame < 32) {
               g.drawImage(loadImage("firstBg1"), 0, 0, 0);
               g.drawImage(loadImage("firstBg2"), 240, 320, 40);
               g.drawImage(loadImage("firstMan1"), 50, 116, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), loadImage("firstTxt").getWidth() / 3, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 187, 152);
            } else if(this.animFrame < 34) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -20, -20, 0);
               g.drawImage(loadImage("firstBg2"), 260, 320, 40);
               g.drawImage(loadImage("firstMan1"), 50, 197, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), loadImage("firstTxt").getWidth() / 3, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 228, 152);
            } else if(this.animFrame < 36) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -40, -20, 0);
               g.drawImage(loadImage("firstBg2"), 280, 320, 40);
               g.drawImage(loadImage("firstMan1"), 50, 240, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), loadImage("firstTxt").getWidth() / 3, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 228, 152);
            } else if(this.animFrame < 38) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -145, -120, 0);
               g.drawImage(loadImage("firstBg2"), 380, 400, 40);
               g.drawImage(loadImage("firstMan2"), 50, 289, 0);
               g.drawImage(loadImage("firstMan5"), 50 - loadImage("firstMan5").getWidth(), 60, 0);
            } else if(this.animFrame < 40) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -85, -60, 0);
               g.drawImage(loadImage("firstBg2"), 320, 400, 40);
               g.drawImage(loadImage("firstMan6"), 117 - loadImage("firstMan5").getWidth(), 60, 0);
            } else if(this.animFrame < 42) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -45, -60, 0);
               g.drawImage(loadImage("firstBg2"), 280, 400, 40);
               g.drawImage(loadImage("firstMan5"), 90, 95, 0);
            } else if(this.animFrame < 44) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -20, -20, 0);
               g.drawImage(loadImage("firstBg2"), 260, 360, 40);
               g.drawImage(loadImage("firstMan6"), 90, 95, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), loadImage("firstTxt").getWidth() / 3 << 1, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, -12, 60);
            } else if(this.animFrame < 46) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), -5, 0, 0);
               g.drawImage(loadImage("firstBg2"), 245, 320, 40);
               g.drawImage(loadImage("firstMan5"), 90, 95, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), loadImage("firstTxt").getWidth() / 3 << 1, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 25, 60);
            } else if(this.animFrame < 48) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(loadImage("firstBg1"), 0, 0, 0);
               g.drawImage(loadImage("firstBg2"), 240, 320, 40);
               g.drawImage(loadImage("firstMan5"), 90, 95, 0);
               ResourceLoader.drawRegion(g, loadImage("firstTxt"), loadImage("firstTxt").getWidth() / 3 << 1, 0, loadImage("firstTxt").getWidth() / 3, loadImage("firstTxt").getHeight(), 0, 25, 60);
            } else if(this.animFrame < 52) {
               // From frame 48 the closing picture is built up: allbg3 first, then texts added at
               // frames 54, 56 and 58. Anchor 17 is Graphics.TOP | Graphics.HCENTER.
               g.drawImage(loadImage("allbg3"), 0, 0, 0);
            } else if(this.animFrame < 54) {
               g.drawImage(loadImage("allbg3"), 0, 0, 0);
            } else if(this.animFrame < 56) {
               g.drawImage(loadImage("allbg3"), 0, 0, 0);
               g.drawImage(loadImage("alltxt2"), 0, 26, 0);
            } else if(this.animFrame < 58) {
               g.drawImage(loadImage("allbg3"), 0, 0, 0);
               g.drawImage(loadImage("alltxt3"), 120, 37, 17);
            } else if(this.animFrame < 60) {
               g.drawImage(loadImage("allbg3"), 0, 0, 0);
               g.drawImage(loadImage("alltxt3"), 120, 37, 17);
               g.drawImage(loadImage("alltxt1"), 78, 103, 0);
            } else if(this.animFrame < 62) {
               g.drawImage(loadImage("allbg3"), 0, 0, 0);
               g.drawImage(loadImage("alltxt3"), 120, 37, 17);
               g.drawImage(loadImage("alltxt1"), 78, 103, 0);
            } else {
               g.drawImage(loadImage("allbg3"), 0, 0, 0);
               g.drawImage(loadImage("alltxt3"), 120, 37, 17);
               g.drawImage(loadImage("alltxt1"), 78, 103, 0);
               // ry shows when animFrame / 2 % 3 is 0, two frames out of six.
               if(this.animFrame / 2 % 3 == 0) {
                  g.drawImage(loadImage("ry"), 120, 268, 17);
               }

               // A 10-pixel-wide clip moves right 10 pixels per frame from frame 60 (frame 62
               // starts 20 pixels in), showing one slice of gg at a time. The clip also applies to
               // the fade overlay drawn next; each paint gets a new Graphics from the buffer, so
               // the clip does not carry over to the next frame.
               g.setClip(120 - loadImage("gg").getWidth() / 2 + (this.animFrame - 60) * 10, 37, 10, loadImage("gg").getHeight());
               g.drawImage(loadImage("gg"), 120 - loadImage("gg").getWidth() / 2, 37, 0);
            }
         }

         drawFadeOverlay(g);
         break;
      case 22:
         drawFadeOverlay(g);
         break;
      case 99:
         // The stage panel is drawn only while it is still sliding out; at -240 the game draws
         // alone.
         if(this.slideX > -240) {
            this.drawStageSelect(g);
         }

         this.game.drawScreen(g);
         break;
      case 100:
         // Before confirmation a black screen with a question; after the first confirmation, the
         // second exit picture.
         if(this.showExitScreen) {
            g.drawImage(loadImage("last"), 0, 0, 0);
            ResourceLoader.drawRegion(g, loadImage("more"), 54, 36, 77, 48, 0, 81, 136);
            g.drawImage(ResourceLoader.getImage("logo/zk"), 0, 320 - ResourceLoader.getImage("logo/zk").getHeight(), 0);
         } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            ResourceLoader.drawRegion(g, loadImage("more"), 54, 18, 80, 11, 0, 80, 154);
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("logo/soundAsk"), 0, 17, ResourceLoader.getImage("logo/soundAsk").getWidth(), 42, 0, 0, 320 - ResourceLoader.getImage("logo/soundAsk").getHeight() + 17);
         }
         break;
      default:
         break;
      }

      if(this.paused) {
         // Some branches above leave a narrowed clip, so it is reset before the pause image is
         // centred.
         g.setClip(0, 0, 240, 320);
         ++this.pressBlink;
         if(this.pressBlink % 7 == 0 || this.pressBlink % 7 == 1 || this.pressBlink % 7 == 2) {
            g.drawImage(ResourceLoader.getImage("press"), 240 - ResourceLoader.getImage("press").getWidth() >> 1, 320 - ResourceLoader.getImage("press").getHeight() >> 1, 0);
         }
      }

      // The single copy of the finished buffer onto the display, shifted by the centring offsets.
      ResourceLoader.drawRegion(graphics, this.buffer, 0, 0, 240, 320, 0, this.offsetX, this.offsetY);
   }

   /**
    * Hands a fixed web address to the midlet's platformRequest. A ConnectionNotFoundException is
    * only printed. Called from main menu entry 4 and after the exit has been confirmed.
    */
   private void openWebsite() {
      String url = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
      try {
         this.midlet.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
         System.out.println("Open URL fail");
      }
   }

   /**
    * Draws the image with its centre at the buffer centre (120, 160).
    */
   private static void drawCentered(Graphics g, Image image) {
      g.drawImage(image, 120 - image.getWidth() / 2, 160 - image.getHeight() / 2, 0);
   }

   private void drawSkyScene(Graphics g) {
      // random.nextInt() % 2 gives -1, 0 or 1, since nextInt can be negative, so the background
      // and stones shake by a pixel each frame.
      g.drawImage(ResourceLoader.getImage("ss"), this.random.nextInt() % 2, this.random.nextInt() % 2, 0);
      // Four stones are stacked at one to four image heights above the top and all fall by
      // stoneOffset.
      g.drawImage(ResourceLoader.getImage("shitou"), this.random.nextInt() % 2, (-ResourceLoader.getImage("shitou").getHeight() << 2) + this.stoneOffset + 10, 0);
      g.drawImage(ResourceLoader.getImage("shitou"), this.random.nextInt() % 2 - 10, -ResourceLoader.getImage("shitou").getHeight() * 3 + this.stoneOffset + 10, 0);
      g.drawImage(ResourceLoader.getImage("shitou"), this.random.nextInt() % 2 + 10, (-ResourceLoader.getImage("shitou").getHeight() << 1) + this.stoneOffset, 0);
      g.drawImage(ResourceLoader.getImage("shitou"), this.random.nextInt() % 2 - 10, -ResourceLoader.getImage("shitou").getHeight() + this.stoneOffset, 0);
      // skyFrame steps the scene every two frames: changmao01 moves into place by frame 4,
      // changmao02 falls from frame 6 to 10, and huohua and changmao03 flash in later pairs.
      if(this.skyFrame < 2) {
         g.drawImage(ResourceLoader.getImage("changmao01"), -(ResourceLoader.getImage("changmao01").getWidth() - 43), -(ResourceLoader.getImage("changmao01").getHeight() - 54), 0);
      } else if(this.skyFrame < 4) {
         g.drawImage(ResourceLoader.getImage("changmao01"), -(ResourceLoader.getImage("changmao01").getWidth() - 119), -(ResourceLoader.getImage("changmao01").getHeight() - 168), 0);
      } else if(this.skyFrame < 6) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
      } else if(this.skyFrame < 8) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 194, -ResourceLoader.getImage("changmao01").getHeight() + 39, 0);
      } else if(this.skyFrame < 10) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 130, -ResourceLoader.getImage("changmao01").getHeight() + 146, 0);
      } else if(this.skyFrame < 12) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("huohua"), 0, 0, ResourceLoader.getImage("huohua").getWidth(), ResourceLoader.getImage("huohua").getHeight() / 2, 0, 59, 122);
      } else if(this.skyFrame < 14) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("huohua"), 0, ResourceLoader.getImage("huohua").getHeight() / 2, ResourceLoader.getImage("huohua").getWidth(), ResourceLoader.getImage("huohua").getHeight() / 2, 0, 59, 122);
      } else if(this.skyFrame < 16) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
      } else if(this.skyFrame < 18) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
         g.drawImage(ResourceLoader.getImage("changmao03"), 0, 0, 0);
      } else if(this.skyFrame < 20) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
      } else if(this.skyFrame < 22) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
         g.drawImage(ResourceLoader.getImage("changmao03"), 0, 0, 0);
      } else if(this.skyFrame < 24) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
      } else if(this.skyFrame < 26) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
         g.drawImage(ResourceLoader.getImage("changmao03"), 0, 0, 0);
      } else if(this.skyFrame < 28) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
      } else if(this.skyFrame < 30) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
      } else if(this.skyFrame < 32) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
      } else if(this.skyFrame < 34) {
         g.drawImage(ResourceLoader.getImage("changmao01"), 0, 0, 0);
         g.drawImage(ResourceLoader.getImage("changmao02"), 56, -ResourceLoader.getImage("changmao01").getHeight() + 266, 0);
         g.setClip(0, 0, 240, 320);
      }

      // Same cloud strip as state 1, sharing scrollPos with it.
      this.scrollPos += 8;
      if(this.scrollPos >= 240) {
         this.scrollPos = 0;
      }

      g.drawImage(ResourceLoader.getImage("yun0"), 0 - this.scrollPos, 320 - ResourceLoader.getImage("yun0").getHeight(), 0);
      g.drawImage(ResourceLoader.getImage("yun1"), 0 + this.scrollPos, 320 - ResourceLoader.getImage("yun1").getHeight(), 0);
      g.drawImage(ResourceLoader.getImage("yun0"), 240 - this.scrollPos, 320 - ResourceLoader.getImage("yun0").getHeight(), 0);
      g.drawImage(ResourceLoader.getImage("yun1"), -240 + this.scrollPos, 320 - ResourceLoader.getImage("yun1").getHeight(), 0);
      g.drawImage(ResourceLoader.getImage("mapKK"), 0, 0, 0);
   }

   /**
    * Draws the role screen. roles0 is split into three columns and column level is drawn over
    * roles1; optManIndex halves mark it above and below. For a sheet 180 wide, level 2 starts at
    * 120 - 90 + 120 = 150.
    */
   private void drawRoleSelect(Graphics g) {
      g.drawImage(ResourceLoader.getImage("qpbg"), 0, 0, 0);
      g.drawImage(ResourceLoader.getImage("optManTop"), 120, 34, 17);
      g.drawImage(ResourceLoader.getImage("roles1"), 120, 77, 17);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("roles0"), ResourceLoader.getImage("roles0").getWidth() / 3 * this.level, 0, ResourceLoader.getImage("roles0").getWidth() / 3, ResourceLoader.getImage("roles0").getHeight(), 0, 120 - ResourceLoader.getImage("roles0").getWidth() / 2 + ResourceLoader.getImage("roles0").getWidth() / 3 * this.level, 77);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("optManIndex"), 0, 0, ResourceLoader.getImage("optManIndex").getWidth(), ResourceLoader.getImage("optManIndex").getHeight() / 2, 0, 120 - ResourceLoader.getImage("roles0").getWidth() / 2 + ResourceLoader.getImage("roles0").getWidth() / 3 * this.level - 6, 77 - ResourceLoader.getImage("optManIndex").getHeight() / 2);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("optManIndex"), 0, ResourceLoader.getImage("optManIndex").getHeight() / 2, ResourceLoader.getImage("optManIndex").getWidth(), ResourceLoader.getImage("optManIndex").getHeight() / 2, 0, 120 - ResourceLoader.getImage("roles0").getWidth() / 2 + ResourceLoader.getImage("roles0").getWidth() / 3 * this.level - 6, 77 + ResourceLoader.getImage("roles0").getHeight());
      // The role picture enters from the left edge (x = -width + roleSlide) and its text from the
      // right (x = 270 - roleSlide), both driven by the same slide distance.
      g.drawImage(ResourceLoader.getImage("optMan" + String.valueOf(this.shownRole)), -ResourceLoader.getImage("optMan" + String.valueOf(this.shownRole)).getWidth() + this.roleSlide, 160, 0);
      // Each role has its own region of man_txt at x 0, 86 or 168.
      switch(this.shownRole) {
      case 0:
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("man_txt"), 0, 0, 84, 99, 0, 270 - this.roleSlide, 160);
         break;
      case 1:
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("man_txt"), 86, 0, 81, 99, 0, 270 - this.roleSlide, 160);
         break;
      case 2:
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("man_txt"), 168, 0, 82, 99, 0, 270 - this.roleSlide, 160);
         break;
      default:
         break;
      }

      g.drawImage(ResourceLoader.getImage("kuang"), 0, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
      g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth(), 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
   }

   /**
    * Each page's picture slides in through run. After arrival, introFrame 1 to 8 swaps to a second
    * picture on frames not divisible by 3 and returns early. From 9 the name and text show, until
    * introFrame reaches 50 and the page advances. After page 2 it moves to the map state itself.
    */
   private void drawIntroduce(Graphics g) {
      g.drawImage(ResourceLoader.getImage("introduce_di"), 0, 0, 0);
      switch(this.introPage) {
      case 0:
         g.drawImage(ResourceLoader.getImage("man01"), 240 - this.introSlide, 10, 0);
         if(this.introArrived) {
            if(this.introFrame < 9) {
               // introFrame counts 1 to 9 here; at 3, 6 and 9 only the first picture shows, giving
               // a flicker.
               if(++this.introFrame % 3 != 0) {
                  g.drawImage(ResourceLoader.getImage("man02"), 240 - this.introSlide, 10, 0);
                  return;
               }
               break;
            }

            ResourceLoader.drawRegion(g, ResourceLoader.getImage("showName"), 0, 0, ResourceLoader.getImage("showName").getWidth() / 3, ResourceLoader.getImage("showName").getHeight(), 0, 145, 10);
            g.drawImage(ResourceLoader.getImage("man_kuang"), 117, 155, 0);
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("man_txt"), 0, 0, 84, 99, 0, 135, 175);
            this.introFrame++;
            // About 41 frames, roughly 3.3 seconds at 80 ms, pass between the end of the flicker
            // and the next page.
            if(this.introFrame >= 50) {
               this.introPage = 1;
               this.introSlide = 0;
               this.introFrame = 0;
               this.introArrived = false;
               return;
            }
         }
         break;
      case 1:
         g.drawImage(ResourceLoader.getImage("man03"), -ResourceLoader.getImage("man03").getWidth() + this.introSlide, 10, 0);
         if(this.introArrived) {
            if(this.introFrame < 9) {
               if(++this.introFrame % 3 != 0) {
                  g.drawImage(ResourceLoader.getImage("man04"), -ResourceLoader.getImage("man03").getWidth() + this.introSlide, 10, 0);
                  return;
               }
               break;
            }

            ResourceLoader.drawRegion(g, ResourceLoader.getImage("showName"), ResourceLoader.getImage("showName").getWidth() / 3, 0, ResourceLoader.getImage("showName").getWidth() / 3, ResourceLoader.getImage("showName").getHeight(), 0, 20, 10);
            g.drawImage(ResourceLoader.getImage("man_kuang"), 6, 155, 0);
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("man_txt"), 86, 0, 81, 99, 0, 23, 175);
            this.introFrame++;
            if(this.introFrame >= 50) {
               this.introPage = 2;
               this.introSlide = 0;
               this.introFrame = 0;
               this.introArrived = false;
               return;
            }
         }
         break;
      case 2:
         g.drawImage(ResourceLoader.getImage("man05"), 240 - this.introSlide, 10, 0);
         if(this.introArrived) {
            if(this.introFrame < 9) {
               if(++this.introFrame % 3 != 0) {
                  g.drawImage(ResourceLoader.getImage("man06"), 240 - this.introSlide, 10, 0);
                  return;
               }
               break;
            }

            ResourceLoader.drawRegion(g, ResourceLoader.getImage("showName"), ResourceLoader.getImage("showName").getWidth() / 3 << 1, 0, ResourceLoader.getImage("showName").getWidth() / 3, ResourceLoader.getImage("showName").getHeight(), 0, 140, 10);
            g.drawImage(ResourceLoader.getImage("man_kuang"), 117, 155, 0);
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("man_txt"), 168, 0, 82, 99, 0, 135, 175);
            this.introFrame++;
            if(this.introFrame >= 50) {
               // Moving to the map is done from paint; the counters are reset so the intro starts
               // over if shown again.
               this.setState((byte)13);
               if(this.sound.enabled) {
                  this.sound.play("/mapmove.mid", -1);
               }

               this.introPage = 0;
               this.introSlide = 0;
               this.introFrame = 0;
               this.introArrived = false;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the map at mapX/mapY and the flag at (100 + flagOffsetX, 120 + flagOffsetY). Once
    * movement has ended, it adds a mark for the stage's result and reveals the stage name.
    */
   private void drawMapScene(Graphics g) {
      g.drawImage(ResourceLoader.getImage("map"), this.mapX, this.mapY, 0);
      // qi has three frames side by side; the pre-increment advances flagFrame on every paint.
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("qi"), ResourceLoader.getImage("qi").getWidth() / 3 * (++this.flagFrame % 3), 0, ResourceLoader.getImage("qi").getWidth() / 3, ResourceLoader.getImage("qi").getHeight(), 0, 100 + this.flagOffsetX, 120 + this.flagOffsetY);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("loadfire"), 0, ResourceLoader.getImage("loadfire").getHeight() / 2 * (this.flagFrame / 2 % 2), ResourceLoader.getImage("loadfire").getWidth(), ResourceLoader.getImage("loadfire").getHeight() / 2, 0, 0, 320 - ResourceLoader.getImage("loadfire").getHeight() / 2);
      if(this.finishedScroll && this.arrivedX && this.arrivedY) {
         // The stage record index is mapIndex + 9 * level, e.g. stage 4 of level 2 is 22. Both
         // record flags set draws the ink mark, neither draws the upper blood region, and one
         // draws the region starting 7 pixels lower.
         if(ChessGameScreen.moveRecords[0][this.mapIndex + 9 * this.level] && ChessGameScreen.moveRecords[1][this.mapIndex + 9 * this.level]) {
            // The first four frames show only the left half of ink; then the right half is added 4
            // pixels lower.
            if(this.inkFrame < 4) {
               ResourceLoader.drawRegion(g, ResourceLoader.getImage("ink"), 0, 0, ResourceLoader.getImage("ink").getWidth() / 2, ResourceLoader.getImage("ink").getHeight(), 0, 100 + this.flagOffsetX + 15, 120 + this.flagOffsetY + 90);
               this.inkFrame++;
            } else {
               ResourceLoader.drawRegion(g, ResourceLoader.getImage("ink"), 0, 0, ResourceLoader.getImage("ink").getWidth() / 2, ResourceLoader.getImage("ink").getHeight(), 0, 100 + this.flagOffsetX + 15, 120 + this.flagOffsetY + 90);
               ResourceLoader.drawRegion(g, ResourceLoader.getImage("ink"), ResourceLoader.getImage("ink").getWidth() / 2, 0, ResourceLoader.getImage("ink").getWidth() / 2, ResourceLoader.getImage("ink").getHeight(), 0, 100 + this.flagOffsetX + 15, 120 + this.flagOffsetY + 94);
               if(this.inkFrame < 80) {
                  this.inkFrame++;
               }
            }
         } else if(!ChessGameScreen.moveRecords[0][this.mapIndex + 9 * this.level] && !ChessGameScreen.moveRecords[1][this.mapIndex + 9 * this.level]) {
            if(!ChessGameScreen.moveRecords[0][this.mapIndex + 9 * this.level] && !ChessGameScreen.moveRecords[1][this.mapIndex + 9 * this.level]) {
               ResourceLoader.drawRegion(g, ResourceLoader.getImage("blood"), 0, 0, ResourceLoader.getImage("blood").getWidth(), ResourceLoader.getImage("blood").getHeight() / 2, 0, 100 + this.flagOffsetX + 15 - 15, 120 + this.flagOffsetY + 50);
            }
         } else {
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("blood"), 0, 7, ResourceLoader.getImage("blood").getWidth(), ResourceLoader.getImage("blood").getHeight() / 2, 0, 100 + this.flagOffsetX + 15 - 15, 120 + this.flagOffsetY + 50);
         }

         // Arrows at both sides bob 3 pixels on odd flagFrame values.
         g.drawImage(ResourceLoader.getImage("option1"), 120 - ResourceLoader.getImage("option1").getWidth() - 100 - this.flagFrame % 2 * 3, 50, 0);
         g.drawImage(ResourceLoader.getImage("option"), 220 + this.flagFrame % 2 * 3, 50, 0);
      }

      if(this.finishedScroll && this.arrivedX && this.arrivedY) {
         // mapName stacks nine names 34 pixels tall. Drawing it at 320 - 34 * (mapIndex + 1) - 30
         // lines row mapIndex up at y 256: for mapIndex 2 the image starts at 188 and its third
         // row at 188 + 68 = 256. That matches the clip only when the image height / 9 is 34.
         g.drawImage(ResourceLoader.getImage("mapTxtK"), 0, 320 - ResourceLoader.getImage("mapName").getHeight() / 9 - 30 - 4, 0);
         // The name is revealed in two clipped strips, 19 and 15 pixels tall, whose widths run
         // grows by 10 per frame: first the upper, then the lower.
         g.setClip(120 - ResourceLoader.getImage("mapName").getWidth() / 2, 320 - ResourceLoader.getImage("mapName").getHeight() / 9 - 30, this.nameClipTop, 19);
         g.drawImage(ResourceLoader.getImage("mapName"), 120 - ResourceLoader.getImage("mapName").getWidth() / 2, 320 - 34 * (this.mapIndex + 1) - 30, 0);
         g.setClip(120 - ResourceLoader.getImage("mapName").getWidth() / 2, 320 - ResourceLoader.getImage("mapName").getHeight() / 9 - 30 + 19, this.nameClipBottom, 15);
         g.drawImage(ResourceLoader.getImage("mapName"), 120 - ResourceLoader.getImage("mapName").getWidth() / 2, 320 - 34 * (this.mapIndex + 1) - 30, 0);
      }

      // The clip is reset so the corner frames are drawn in full.
      g.setClip(0, 0, 240, 320);
      g.drawImage(ResourceLoader.getImage("kuang"), 0, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
      g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth(), 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
   }

   // Draws the value right-aligned at x; the row is fixed at 169
   private static void drawNumber(Graphics g, int value, int x, int y) {
      // Counts digits with a do-while, so 0 still counts as one digit. For 305: 305, 30, 3 gives 3
      // digits, drawn as 5 at x, 0 at x - 7 and 3 at x - 14.
      int rest = value;
      int digits = 0;
      do {
         digits++;
      } while((rest /= 10) != 0);

      int remaining = value;
      for(int digit = 0; digit < digits; ++digit) {
         ResourceLoader.drawRegion(g, ResourceLoader.getImage("num"), 7 * (remaining % 10), 0, 7, 10, 0, x - digit * 7, 169);
         remaining /= 10;
      }

   }

   /**
    * Every element is offset by slideX, so one value slides the whole panel. Sprite sheets are
    * indexed by stageIndex: roles has three columns of 57x56, so stage 5 uses column 2, row 1; bjz
    * files hold six rows of 48, so stage 7 uses bjz1 row 1. The two numbers are the first two
    * values from ScoreRecords.scoresOf for the stage.
    */
   private void drawStageSelect(Graphics g) {
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("qpbg"), 0, 0, 240, 320, 0, this.slideX, 0);
      g.drawImage(ResourceLoader.getImage("rwkuang"), (240 - ResourceLoader.getImage("rwkuang").getWidth()) / 2 + this.slideX, 30, 0);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("roles"), stageIndex % 3 * 57, stageIndex / 3 * 56, 57, 56, 0, 28 + this.slideX, 37);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("leitai"), 0, 0, ResourceLoader.getImage("leitai").getWidth(), 14, 0, 28 + this.slideX, 95);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("bjz" + stageIndex / 6), 0, 48 * (stageIndex % 6), ResourceLoader.getImage("bjz" + stageIndex / 6).getWidth(), 48, 0, (240 - ResourceLoader.getImage("bjz" + stageIndex / 6).getWidth()) / 2 + this.slideX, 111);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("leitai"), 0, 14, ResourceLoader.getImage("leitai").getWidth(), 13, 0, 28 + this.slideX, 166);
      g.drawImage(ResourceLoader.getImage("tiaozl"), 83 + this.slideX, 168, 0);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("leitai"), 0, 27, ResourceLoader.getImage("leitai").getWidth(), 14, 0, 28 + this.slideX, 183);
      // The ltz image of the current level holds the stage labels in three columns of 53x14.
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("ltz" + String.valueOf(this.level)), stageIndex % 3 * 53, stageIndex / 3 * 14, 53, 14, 0, 61 + this.slideX, 183);
      g.drawImage(ResourceLoader.getImage("xc"), (240 - ResourceLoader.getImage("xc").getWidth()) / 2 + this.slideX, 199, 0);
      g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth() + this.slideX, 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 13, 25, 13, 0, 203 + this.slideX, 303);
      drawNumber(g, ScoreRecords.scoresOf(stageIndex)[0], 83 + this.slideX + 46, 169);
      drawNumber(g, ScoreRecords.scoresOf(stageIndex)[1], 83 + this.slideX + 112, 169);
   }

   /**
    * Shared second page of states 5 and 6; the arrows hide at the ends of the two-page range.
    */
   private void drawAbout(Graphics g) {
      this.drawRecordBackground(g);
      g.drawImage(ResourceLoader.getImage("aboutzi"), (240 - ResourceLoader.getImage("aboutzi").getWidth()) / 2, 70, 0);
      g.drawImage(ResourceLoader.getImage("kuang2"), (240 - ResourceLoader.getImage("kuang2").getWidth()) / 2, 33, 0);
      g.drawImage(ResourceLoader.getImage("about"), (240 - ResourceLoader.getImage("about").getWidth()) / 2, 37, 0);
      g.drawImage(ResourceLoader.getImage("kuang"), 240 - ResourceLoader.getImage("kuang").getWidth(), 320 - ResourceLoader.getImage("kuang").getHeight(), 0);
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
      if(this.pageCursor != 0) {
         g.drawImage(ResourceLoader.getImage("option1"), 120 - ResourceLoader.getImage("option1").getWidth() - 10, 320 - ResourceLoader.getImage("option1").getHeight() - 3, 0);
      }

      if(this.pageCursor != 1) {
         g.drawImage(ResourceLoader.getImage("option"), 130, 320 - ResourceLoader.getImage("option1").getHeight() - 3, 0);
      }

   }

   /**
    * Each pass handles the current state's input using keys latched on the previous pass, latches
    * new keys, runs the state's update unless paused, repaints and waits for the paint, collects
    * garbage when memory is low, and sleeps out the rest of 80 ms, about 12.5 frames per second.
    */
   public final void run() {
      while(this.running) {
         try {
            long frameStart = System.currentTimeMillis();
            // While paused, only the resume check runs; screens are frozen because the update
            // switch below is skipped too.
            if(this.paused) {
               // Any key resumes and restarts the music of the current screen
               if(this.isKeyHeld(3407647)) {
                  switch(this.state) {
                  case 1:
                  case 3:
                  case 5:
                  case 6:
                  case 8:
                  case 17:
                  case 19:
                  case 20:
                  case 21:
                     this.sound.play("/back.mid", -1);
                     break;
                  case 12:
                  case 13:
                     if(this.sound.enabled) {
                        this.sound.play("/mapmove.mid", -1);
                     }
                     break;
                  case 14:
                     if(this.sound.enabled) {
                        this.sound.play("/optman.mid", -1);
                     }
                     break;
                  case 15:
                     if(this.sound.enabled) {
                        this.sound.play("/optmap.mid", -1);
                     }
                     break;
                  // In a game, the music restarts only if its menu is open or its pauseMenuIndex
                  // is not negative. Either way the pause ends.
                  case 99:
                     if(this.game.pauseMenuIndex < 0 && !this.game.menuOpen) {
                        break;
                     }

                     this.sound.play("/back.mid", -1);
                     break;
                  default:
                     break;
                  }

                  this.paused = false;
               }
            } else {
               switch(this.state) {
               case 1:
                  // Keys are ignored until logoFrame passes 16, when the logo strips have stopped
                  // moving. The centring offsets are recomputed here.
                  if(this.isKeyHeld(3407647) && this.logoFrame > 16) {
                     this.logoFrame = 0;
                     this.scrollPos = 0;
                     this.setState((byte)3);
                     this.centerCanvas();
                  }
                  break;
               case 3:
                  // The 1056784 mask confirms the selected entry of eight; the 1025 and 65538
                  // masks move the cursor below.
                  if(this.isKeyHeld(1056784)) {
                     this.slideActive = false;
                     this.scrollPos = 0;
                     switch(this.menuCursor) {
                     case 0:
                        campaignMode = false;
                        this.menuIndex = 0;
                        this.settingsMode = 1;
                        // savedOptions is the snapshot that back restores. Handicap, phone level
                        // and the scores are zeroed before being stored, so back restores 0 for
                        // them, while computer first and animations keep their earlier values. Menu
                        // items 0 and 2 differ only in heroMode.
                        this.savedOptions[0] = this.computerFirst?1:0;
                        this.savedOptions[1] = this.handicapMode = 0;
                        this.savedOptions[2] = this.showAnimations?0:1;
                        this.savedOptions[3] = this.phoneLevel = 0;
                        this.savedOptions[4] = this.sound.enabled?0:1;
                        this.savedOptions[5] = this.score1 = 0;
                        this.savedOptions[6] = this.score2 = 0;
                        this.savedOptions[7] = this.score3 = 0;
                        this.optionValues[0] = 0;
                        this.computerFirst = false;
                        this.optionValues[1] = this.sound.enabled?0:1;
                        this.optionValues[2] = this.showAnimations?0:1;
                        this.optionValues[3] = this.phoneLevel = 0;
                        this.optionValues[4] = this.handicapMode = 0;
                        this.optionValues[5] = this.score1 = 0;
                        this.optionValues[6] = this.score2 = 0;
                        this.optionValues[7] = this.score3 = 0;
                        heroMode = false;
                        this.loadingRecord = false;
                        this.setState((byte)8);
                        break;
                     case 1:
                        // Starts the intro pages of state 14 from stage 0, with its music if sound
                        // is on.
                        campaignMode = true;
                        heroMode = false;
                        this.loadingRecord = false;
                        this.setState((byte)14);
                        stageIndex = 0;
                        if(this.sound.enabled) {
                           this.sound.play("/optman.mid", -1);
                        }
                        break;
                     case 2:
                        campaignMode = false;
                        this.menuIndex = 0;
                        this.settingsMode = 1;
                        this.savedOptions[0] = this.computerFirst?1:0;
                        this.savedOptions[1] = this.handicapMode = 0;
                        this.savedOptions[2] = this.showAnimations?0:1;
                        this.savedOptions[3] = this.phoneLevel = 0;
                        this.savedOptions[4] = this.sound.enabled?0:1;
                        this.savedOptions[5] = this.score1 = 0;
                        this.savedOptions[6] = this.score2 = 0;
                        this.savedOptions[7] = this.score3 = 0;
                        this.optionValues[0] = 0;
                        this.computerFirst = false;
                        this.optionValues[1] = this.sound.enabled?0:1;
                        this.optionValues[2] = this.showAnimations?0:1;
                        this.optionValues[3] = this.phoneLevel = 0;
                        this.optionValues[4] = this.handicapMode = 0;
                        this.optionValues[5] = this.score1 = 0;
                        this.optionValues[6] = this.score2 = 0;
                        this.optionValues[7] = this.score3 = 0;
                        heroMode = true;
                        this.loadingRecord = false;
                        this.setState((byte)8);
                        break;
                     case 3:
                        // Slots are read from storage before the list is shown, so state 19 draws
                        // current data.
                        this.records.load();
                        this.setState((byte)19);
                        break;
                     case 4:
                        this.openWebsite();
                        break;
                     case 5:
                        this.settingsFromMenu = true;
                        this.menuIndex = 0;
                        this.setState((byte)16);
                        break;
                     case 6:
                        this.setState((byte)5);
                        break;
                     case 7:
                        this.setState((byte)100);
                        break;
                     default:
                        break;
                     }
                  } else if(this.isKeyHeld(1025)) {
                     this.slideActive = true;
                     this.prevMenuCursor = this.menuCursor;
                     // Wraps backwards: from 0, (-1 + 8) % 8 = 7.
                     this.menuCursor = (--this.menuCursor + 8) % 8;
                  } else if(this.isKeyHeld(65538)) {
                     this.slideActive = true;
                     this.prevMenuCursor = this.menuCursor;
                     this.menuCursor = ++this.menuCursor % 8;
                  }
                  break;
               case 5:
                  if(this.isKeyHeld(2097152)) {
                     this.setState((byte)3);
                  } else if(this.isKeyHeld(20492)) {
                     this.pageCursor = ++this.pageCursor % 2;
                  }
                  break;
               case 6:
                  if(this.isKeyHeld(2097152)) {
                     this.setState((byte)3);
                  }
                  break;
               case 8:
                  if(this.isKeyHeld(65538)) {
                     // Five rows normally and eight when handicapMode is 2. In hero mode row 3 is
                     // skipped in both directions: forward from 2 lands on 4, backward from 4
                     // lands on 2.
                     int rowCount = this.handicapMode == 2?8:5;
                     this.hintTimer = 0;
                     this.menuIndex = ++this.menuIndex % rowCount;
                     if(heroMode && this.menuIndex == 3) {
                        ++this.menuIndex;
                     }

                     // On arriving at a row its shown value is refreshed from the field, then the
                     // switch writes it back. Rows 0 to 4 come out unchanged; rows 5 to 7 copy
                     // their values into the scores.
                     if(this.menuIndex == 0) {
                        this.optionValues[0] = this.computerFirst?1:0;
                     } else if(this.menuIndex == 1) {
                        this.optionValues[1] = this.sound.enabled?0:1;
                     } else if(this.menuIndex == 2) {
                        this.optionValues[2] = this.showAnimations?0:1;
                     } else if(this.menuIndex == 3) {
                        this.optionValues[3] = this.phoneLevel;
                     } else if(this.menuIndex == 4) {
                        this.optionValues[4] = this.handicapMode;
                     }

                     switch(this.menuIndex) {
                     case 0:
                        this.computerFirst = this.optionValues[0] != 0;
                        break;
                     case 2:
                        this.showAnimations = this.optionValues[2] == 0;
                        break;
                     case 3:
                        this.phoneLevel = this.optionValues[3];
                        break;
                     case 4:
                        this.handicapMode = this.optionValues[4];
                        break;
                     case 5:
                        this.score1 = this.optionValues[5];
                        break;
                     case 6:
                        this.score2 = this.optionValues[6];
                        break;
                     case 7:
                        this.score3 = this.optionValues[7];
                        break;
                     default:
                        break;
                     }
                  } else if(this.isKeyHeld(1025)) {
                     int rowCount = this.handicapMode == 2?8:5;
                     this.hintTimer = 0;
                     this.menuIndex = (--this.menuIndex + rowCount) % rowCount;
                     if(heroMode && this.menuIndex == 3) {
                        --this.menuIndex;
                     }

                     if(this.menuIndex == 0) {
                        this.optionValues[0] = this.computerFirst?1:0;
                     } else if(this.menuIndex == 1) {
                        this.optionValues[1] = this.sound.enabled?0:1;
                     } else if(this.menuIndex == 2) {
                        this.optionValues[2] = this.showAnimations?0:1;
                     } else if(this.menuIndex == 3) {
                        this.optionValues[3] = this.phoneLevel;
                     } else if(this.menuIndex == 4) {
                        this.optionValues[4] = this.handicapMode;
                     }

                     switch(this.menuIndex) {
                     case 0:
                        this.computerFirst = this.optionValues[0] != 0;
                        break;
                     case 2:
                        this.showAnimations = this.optionValues[2] == 0;
                        break;
                     case 3:
                        this.phoneLevel = this.optionValues[3];
                        break;
                     case 4:
                        this.handicapMode = this.optionValues[4];
                        break;
                     case 5:
                        this.score1 = this.optionValues[5];
                        break;
                     case 6:
                        this.score2 = this.optionValues[6];
                        break;
                     case 7:
                        this.score3 = this.optionValues[7];
                        break;
                     default:
                        break;
                     }
                  } else if(this.isKeyHeld(4100)) {
                     // Steps the row's value back and wraps: n = length - 1, so row 0 (n 2) goes
                     // from 0 to (-1 + 2) % 2 = 1.
                     this.optionValues[this.menuIndex] = (--this.optionValues[this.menuIndex] + optionLabels[this.menuIndex].length - 1) % (optionLabels[this.menuIndex].length - 1);
                     switch(this.menuIndex) {
                     case 0:
                        this.computerFirst = this.optionValues[0] != 0;
                        break;
                     case 1:
                        // Sound takes effect at once: turning it on plays the menu music and
                        // turning it off stops it.
                        if(this.optionValues[1] == 0) {
                           this.sound.enabled = true;
                           if(this.sound.enabled) {
                              this.sound.play("/back.mid", -1);
                           }
                        } else {
                           this.sound.enabled = false;
                           this.sound.stop();
                        }
                        break;
                     case 2:
                        this.showAnimations = this.optionValues[2] == 0;
                        break;
                     case 3:
                        this.phoneLevel = this.optionValues[3];
                        break;
                     case 4:
                        this.handicapMode = this.optionValues[4];
                        // Choosing handicap 2 moves the cursor onto the first score row just
                        // opened; any other value clears all three scores.
                        if(this.handicapMode == 2) {
                           ++this.menuIndex;
                        }

                        if(this.handicapMode != 2) {
                           this.optionValues[5] = this.score1 = 0;
                           this.optionValues[6] = this.score2 = 0;
                           this.optionValues[7] = this.score3 = 0;
                        }
                        break;
                     case 5:
                        this.score1 = this.optionValues[5];
                        break;
                     case 6:
                        this.score2 = this.optionValues[6];
                        break;
                     case 7:
                        this.score3 = this.optionValues[7];
                        break;
                     default:
                        break;
                     }
                  } else if(this.isKeyHeld(16392)) {
                     // Steps the value forward and wraps with the same modulus as the backward
                     // case.
                     this.optionValues[this.menuIndex] = ++this.optionValues[this.menuIndex] % (optionLabels[this.menuIndex].length - 1);
                     switch(this.menuIndex) {
                     case 0:
                        this.computerFirst = this.optionValues[0] != 0;
                        break;
                     case 1:
                        if(this.optionValues[1] == 0) {
                           this.sound.enabled = true;
                           if(this.sound.enabled) {
                              this.sound.play("/back.mid", -1);
                           }
                        } else {
                           this.sound.enabled = false;
                           this.sound.stop();
                        }
                        break;
                     case 2:
                        this.showAnimations = this.optionValues[2] == 0;
                        break;
                     case 3:
                        this.phoneLevel = this.optionValues[3];
                        break;
                     case 4:
                        this.handicapMode = this.optionValues[4];
                        if(this.handicapMode == 2) {
                           ++this.menuIndex;
                        }

                        if(this.handicapMode != 2) {
                           this.optionValues[5] = this.score1 = 0;
                           this.optionValues[6] = this.score2 = 0;
                           this.optionValues[7] = this.score3 = 0;
                        }
                        break;
                     case 5:
                        this.score1 = this.optionValues[5];
                        break;
                     case 6:
                        this.score2 = this.optionValues[6];
                        break;
                     case 7:
                        this.score3 = this.optionValues[7];
                        break;
                     default:
                        break;
                     }
                  } else if(this.isKeyHeld(1048576)) {
                     if(this.handicapMode == 1) {
                        this.easyMode = true;
                     } else {
                        this.easyMode = false;
                     }

                     if(this.settingsMode == 0) {
                        this.saveSettings();
                        if(this.sound.enabled) {
                           this.sound.play("/back.mid", -1);
                        } else {
                           this.sound.stop();
                        }

                        freePlay = true;
                        this.game = new ChessGameScreen(this, -1, true, null);
                        this.game.gameState.settings.difficulty = 0;
                        this.game.secondIndex = stageIndex;
                        if(this.sound.enabled) {
                           this.sound.stop();
                        }

                        this.setState((byte)99);
                     } else {
                        boolean soundWasOn = this.sound.enabled;
                        this.sound.stop();
                        stageIndex = -1;
                        this.game = new ChessGameScreen(this, -1, true, null);
                        this.slideX = -240;
                        this.setState((byte)99);
                     }
                  } else if(this.isKeyHeld(2097152)) {
                     if(this.settingsMode == 0) {
                        this.saveSettings();
                        if(this.sound.enabled) {
                           this.sound.play("/back.mid", -1);
                        } else {
                           this.sound.stop();
                        }

                        this.setState((byte)12);
                     } else {
                        if(this.sound.enabled) {
                           this.sound.play("/back.mid", -1);
                        } else {
                           this.sound.stop();
                        }

                        this.loadSettings();
                        this.setState((byte)3);
                     }
                  }
                  break;
               case 10:
                  // The 66563 mask toggles the two entries. Entry 1 starts a game at once; entry 0
                  // shows the intro.
                  if(this.isKeyHeld(66563)) {
                     this.modeCursor = ++this.modeCursor % 2;
                  } else if(this.isKeyHeld(1056784)) {
                     if(this.modeCursor == 1) {
                        this.sound.stop();
                        this.setState((byte)99);
                        this.game = new ChessGameScreen(this, -1, true, null);
                     } else {
                        this.setState((byte)14);
                     }
                  } else if(this.isKeyHeld(2097152)) {
                     this.setState((byte)3);
                  }
                  break;
               case 12:
                  // The 512 mask opens the settings screen in settingsMode 0 with phone level and
                  // handicap set to 0.
                  if(this.isKeyHeld(512)) {
                     this.settingsMode = 0;
                     this.menuIndex = 0;
                     this.optionValues[0] = this.computerFirst?1:0;
                     this.optionValues[1] = this.sound.enabled?0:1;
                     this.optionValues[2] = this.showAnimations?0:1;
                     this.optionValues[3] = this.phoneLevel = 0;
                     this.optionValues[4] = this.handicapMode = 0;
                     this.setState((byte)8);
                  } else if(this.isKeyHeld(2048)) {
                     freePlay = false;
                     // The game stage counts across levels: level 1, stage 4 gives 4 + 9 = 13.
                     currentStage = stageIndex + this.level * 9;
                     this.game = new ChessGameScreen(this, currentStage, false, null);
                     this.game.gameState.settings.difficulty = 0;
                     if(this.sound.enabled) {
                        this.sound.stop();
                     }

                     this.setState((byte)99);
                  } else if(this.isKeyHeld(2097152)) {
                     this.setState((byte)13);
                     if(this.sound.enabled) {
                        this.sound.play("/mapmove.mid", -1);
                     }
                  }
                  break;
               case 13:
                  // Input is accepted only once the map and flag have stopped. The flags are
                  // cleared on each such pass, but the update later in the same pass sets them
                  // again while nothing moves, so paint still sees them. After a stage change they
                  // stay false until the new target is reached.
                  if(this.finishedScroll && this.arrivedX && this.arrivedY) {
                     this.arrivedX = false;
                     this.arrivedY = false;
                     this.finishedScroll = false;
                     this.resetFlagDirection = true;
                     if(this.isKeyHeld(4100) || this.isKeyHeld(4096) || this.isKeyHeld(1025) || this.isKeyHeld(1024)) {
                        // stageIndex and mapIndex step together, since mapPositions has nine
                        // entries; from 0 both go to 8.
                        stageIndex = (--stageIndex + 9) % 9;
                        this.nameClipTop = 0;
                        this.nameClipBottom = 0;
                        if(this.mapIndex > 0) {
                           --this.mapIndex;
                        } else {
                           this.mapIndex = this.mapPositions.length - 1;
                        }

                        this.repositionMap = true;
                        this.inkFrame = 0;
                     } else if(this.isKeyHeld(16392) || this.isKeyHeld(16384) || this.isKeyHeld(65538) || this.isKeyHeld(65536)) {
                        stageIndex = ++stageIndex % 9;
                        this.nameClipTop = 0;
                        this.nameClipBottom = 0;
                        if(this.mapIndex < this.mapPositions.length - 1) {
                           ++this.mapIndex;
                        } else {
                           this.mapIndex = 0;
                        }

                        this.repositionMap = true;
                        this.inkFrame = 0;
                     } else if(this.isKeyHeld(8208) || this.isKeyHeld(8192) || this.isKeyHeld(1048576)) {
                        this.nameClipTop = 0;
                        this.nameClipBottom = 0;
                        this.slideX = 0;
                        this.setState((byte)12);
                        this.inkFrame = 0;
                     } else if(this.isKeyHeld(2097152)) {
                        // Back clears the intro and map positions and returns to the role screen.
                        this.introPage = 0;
                        this.introSlide = 0;
                        this.introFrame = 0;
                        this.introArrived = false;
                        this.mapX = 0;
                        this.mapY = 0;
                        this.flagOffsetX = 0;
                        this.flagOffsetY = 0;
                        this.nameClipTop = 0;
                        this.nameClipBottom = 0;
                        this.mapIndex = 0;
                        if(this.sound.enabled) {
                           this.sound.play("/optman.mid", -1);
                        }

                        this.setState((byte)15);
                     }
                  }
                  break;
               case 14:
                  // Keys in the 3407647 mask skip to the next intro page; after page 2 the role
                  // screen opens at level 0.
                  if(this.isKeyHeld(3407647)) {
                     ++this.introPage;
                     this.introSlide = 0;
                     this.introFrame = 0;
                     this.introArrived = false;
                     if(this.introPage > 2) {
                        this.introPage = 0;
                        this.introSlide = 0;
                        this.introFrame = 0;
                        this.introArrived = false;
                        this.mapX = 0;
                        this.mapY = 0;
                        this.flagOffsetX = 0;
                        this.flagOffsetY = 0;
                        this.nameClipTop = 0;
                        this.nameClipBottom = 0;
                        this.mapIndex = 0;
                        this.level = 0;
                        this.setState((byte)15);
                        if(this.sound.enabled) {
                           this.sound.play("/optmap.mid", -1);
                        }
                     }
                  }
                  break;
               case 15:
                  // Changing level only starts the slide-out; shownRole changes when it ends.
                  if(this.isKeyHeld(4100) || this.isKeyHeld(4096)) {
                     this.roleChanging = true;
                     if(this.level > 0) {
                        --this.level;
                     } else {
                        this.level = 2;
                     }
                  } else if(this.isKeyHeld(16392) || this.isKeyHeld(16384)) {
                     this.roleChanging = true;
                     if(this.level < 2) {
                        ++this.level;
                     } else {
                        this.level = 0;
                     }
                  } else if(this.isKeyHeld(8208) || this.isKeyHeld(8192) || this.isKeyHeld(1048576)) {
                     // Each level starts the map at its own stage: 0 for level 0, 2 for level 1
                     // and 5 for level 2, with stageIndex kept equal.
                     if(this.level == 0) {
                        this.mapIndex = 0;
                        stageIndex = 0;
                     } else if(this.level == 1) {
                        this.mapIndex = 2;
                        stageIndex = 2;
                     } else if(this.level == 2) {
                        this.mapIndex = 5;
                        stageIndex = 5;
                     }

                     if(this.sound.enabled) {
                        this.sound.play("/mapmove.mid", -1);
                     }

                     this.repositionMap = true;
                     this.slideX = 0;
                     // The update raises transitionAlpha to 255 and then sets state 13, which
                     // lowers it again, giving a fade through black.
                     this.transitioning = true;
                  } else if(this.isKeyHeld(2097152)) {
                     this.introPage = 0;
                     this.introSlide = 0;
                     this.introFrame = 0;
                     this.introArrived = false;
                     this.mapX = 0;
                     this.mapY = 0;
                     this.flagOffsetX = 0;
                     this.flagOffsetY = 0;
                     this.nameClipTop = 0;
                     this.nameClipBottom = 0;
                     this.mapIndex = 0;
                     if(this.sound.enabled) {
                        this.sound.play("/back.mid", -1);
                     }

                     this.setState((byte)3);
                  }
                  break;
               case 16:
                  if(this.isKeyHeld(65538)) {
                     this.menuIndex = ++this.menuIndex % 2;
                     this.hintTimer = 0;
                     switch(this.menuIndex) {
                     case 0:
                        this.optionValues[1] = this.sound.enabled?0:1;
                        break;
                     case 1:
                        this.optionValues[2] = this.showAnimations?0:1;
                        break;
                     default:
                        break;
                     }
                  } else if(this.isKeyHeld(1025)) {
                     this.hintTimer = 0;
                     this.menuIndex = (--this.menuIndex + 2) % 2;
                     switch(this.menuIndex) {
                     case 0:
                        this.optionValues[1] = this.sound.enabled?0:1;
                        break;
                     case 1:
                        this.optionValues[2] = this.showAnimations?0:1;
                        break;
                     default:
                        break;
                     }
                  } else if(this.isKeyHeld(4100)) {
                     switch(this.menuIndex) {
                     case 0:
                        this.sound.enabled = !this.sound.enabled;
                        this.optionValues[1] = this.sound.enabled?0:1;
                        break;
                     case 1:
                        this.showAnimations = !this.showAnimations;
                        this.optionValues[2] = this.showAnimations?0:1;
                        break;
                     default:
                        break;
                     }
                  } else if(this.isKeyHeld(16392)) {
                     switch(this.menuIndex) {
                     case 0:
                        this.sound.enabled = !this.sound.enabled;
                        this.optionValues[1] = this.sound.enabled?0:1;
                        break;
                     case 1:
                        this.showAnimations = !this.showAnimations;
                        this.optionValues[2] = this.showAnimations?0:1;
                        break;
                     default:
                        break;
                     }
                  }

                  // Confirm is tested outside the chain above, so it works even in a frame where a
                  // movement key was also pressed.
                  if(this.isKeyHeld(1048576)) {
                     if(this.sound.enabled) {
                        this.sound.play("/back.mid", -1);
                     } else {
                        this.sound.stop();
                     }

                     if(this.settingsFromMenu) {
                        this.setState((byte)3);
                     } else {
                        // On the start-up path the next screen is state 21, with scrollPos set to
                        // 240 first.
                        this.scrollPos = 240;
                        this.setState((byte)21);
                     }
                  }
                  break;
               case 17:
                  // Skipping needs skyFrame at 32 or more; the counters are reset so the scene can
                  // run again.
                  if(this.isKeyHeld(3407647) && this.skyFrame >= 32) {
                     this.skyFrame = 0;
                     this.skyLoops = 0;
                     this.skyDelay = 0;
                     this.setState((byte)1);
                  }
                  break;
               case 19:
                  if(this.isKeyHeld(65538)) {
                     this.recordCursor = ++this.recordCursor % 3;
                  } else if(this.isKeyHeld(1025)) {
                     this.recordCursor = (--this.recordCursor + 3) % 3;
                  } else if(this.isKeyHeld(1056784)) {
                     // Loading an empty slot does nothing. A stage number and a resumed game are
                     // used only when the slot has the monopoly flag and not the new-game flag;
                     // otherwise stage -1 and a fresh game.
                     if(this.records.filled[this.recordCursor]) {
                        System.out.println("\u8bfb\u53d6\u6e38\u620f");
                        this.loadingRecord = true;
                        stageIndex = -1;
                        int stage = -1;
                        boolean fresh = true;
                        if(ChessGameScreen.monopolyFlags[this.recordCursor] && !ChessGameScreen.newGameFlags[this.recordCursor]) {
                           stage = this.records.stages[this.recordCursor];
                           fresh = false;
                        }

                        stageIndex = this.records.stageIdx[this.recordCursor];
                        // The game is built and the state set before the slot's side, removals,
                        // board flip, hero flag and difficulty are copied into it and into the
                        // static fields.
                        this.game = new ChessGameScreen(this, stage, fresh, this.records.saves[this.recordCursor]);
                        this.setState((byte)99);
                        this.game.secondIndex = stageIndex;
                        this.level = this.records.levels[this.recordCursor];
                        this.game.sideB = this.records.sides[this.recordCursor];
                        ChessGameScreen.removalsLeft = this.records.removals[this.recordCursor];
                        ChessGameScreen.boardFlipped = this.records.flipped[this.recordCursor];
                        heroMode = this.records.simpleFlags[this.recordCursor];
                        this.game.gameState.settings.difficulty = this.records.aiLevel[this.recordCursor];
                        // Same level to first map stage mapping as the role screen.
                        if(this.level == 0) {
                           this.mapIndex = 0;
                        } else if(this.level == 1) {
                           this.mapIndex = 2;
                        } else if(this.level == 2) {
                           this.mapIndex = 5;
                        }

                        // Hides the stage panel for the loaded game.
                        this.slideX = -240;
                     }
                  } else if(this.isKeyHeld(2097152)) {
                     this.setState((byte)3);
                  }
                  break;
               case 20:
                  if(this.isKeyHeld(2097152)) {
                     // Starts a fade through black; the update switches to state 3 at alpha 255,
                     // and state 3 then lowers it.
                     this.transitioning = true;
                  }
                  break;
               case 21:
                  // After frame 60 a key starts a darkening fade (mode 1) from 0; when it ends the
                  // update moves to state 20.
                  if(this.animFrame >= 60 && this.isKeyHeld(3407647)) {
                     fadeMode = 1;
                     fadeLevel = 0;
                     fading = true;
                     fadeDone = false;
                  }
                  break;
               case 99:
                  this.game.handleInput();
                  break;
               case 100:
                  // The first press of the 2105360 mask asks again; the second stops the loop.
                  if(this.isKeyHeld(2105360)) {
                     if(!this.exitConfirmed) {
                        this.exitConfirmed = true;
                        this.showExitScreen = true;
                     } else if(this.exitConfirmed) {
                        this.running = false;
                     }
                  } else if(this.isKeyHeld(1048576)) {
                     if(!this.exitConfirmed) {
                        if(this.sound.enabled) {
                           this.sound.play("/back.mid", -1);
                        }

                        this.setState((byte)3);
                     } else if(this.exitConfirmed) {
                        this.running = false;
                        this.openWebsite();
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            // Input is latched here, after this pass's state handlers have run. A press made
            // during frame N is therefore seen by isKeyHeld in frame N+1, and only in that frame,
            // because keysDown is overwritten on every pass. Holding a key does not repeat.
            // Presses and releases that arrive between two passes are merged by OR, so a key
            // tapped and released within one frame is still reported as pressed. The key callbacks
            // wait while the masks are latched and cleared, so no press is lost in between.
            synchronized(this) {
            this.keysDown = this.pendingPressed;
            this.keysUp = this.pendingReleased;
            this.heldKeys |= this.keysDown;
            this.heldKeys &= ~this.keysUp;
            this.pendingPressed = 0;
            this.pendingReleased = 0;
            }
            if(!this.paused) {
               switch(this.state) {
               case 1:
                  // Capped at 40, which is enough for the last logo branch in paint.
                  if(this.logoFrame < 40) {
                     ++this.logoFrame;
                  }
                  break;
               case 2:
                  // States 2 and 11 each last 20 frames: 2 leads to 11 and 11 to 16.
                  ++this.logoFrame;
                  if(this.logoFrame >= 20) {
                     this.setState((byte)11);
                     this.logoFrame = 0;
                  }
                  break;
               case 3:
                  // A fade through black from the previous screen is lowered by 20 per frame
                  // before the menu animates again.
                  if(this.transitioning) {
                     this.transitionAlpha -= 20;
                     if(this.transitionAlpha <= 0) {
                        this.transitionAlpha = 0;
                        this.transitioning = false;
                     }
                  } else {
                     ++this.animFrame;
                     if(this.animFrame > 120) {
                        this.animFrame = 0;
                     }

                     // A menu change advances 50 per frame: 50, 100, ..., 350, so the slide lasts
                     // seven frames.
                     if(this.slideActive) {
                        this.scrollPos += 50;
                        if(this.scrollPos > 300) {
                           this.scrollPos = 0;
                           this.slideActive = false;
                        }
                     }
                  }
                  break;
               case 11:
                  ++this.logoFrame;
                  if(this.logoFrame >= 20) {
                     this.setState((byte)16);
                     this.logoFrame = 0;
                  }
                  break;
               case 13:
                  if(this.transitioning) {
                     this.transitionAlpha -= 20;
                     if(this.transitionAlpha <= 0) {
                        this.transitionAlpha = 0;
                        this.transitioning = false;
                     }
                  } else {
                     // The upper strip of the stage name opens first; the lower starts only when
                     // the upper is as wide as the image.
                     if(this.nameClipTop < ResourceLoader.getImage("mapName").getWidth()) {
                        this.nameClipTop += 10;
                     } else if(this.nameClipBottom < ResourceLoader.getImage("mapName").getWidth()) {
                        this.nameClipBottom += 10;
                     }

                     if(this.flagFrame > 120) {
                        this.flagFrame = 0;
                     }

                     // Puts the stage point at screen (120, 160): target = 120 - x and 160 - y.
                     // Stage 0 at (108, 316) gives 12, clamped to 0, and -156.
                     this.targetX = 240 - this.mapPositions[this.mapIndex][0] - 120;
                     this.targetY = 320 - this.mapPositions[this.mapIndex][1] - 160;
                     if(this.targetX > 0) {
                        this.targetX = 0;
                     }

                     if(this.targetY > 0) {
                        this.targetY = 0;
                     }

                     // Keeps the map's right and bottom edges from moving inside the screen: the
                     // target is at least 240 - map width and 320 - map height.
                     if(this.targetX - 240 <= -ResourceLoader.getImage("map").getWidth()) {
                        this.targetX = -ResourceLoader.getImage("map").getWidth() + 240;
                     }

                     if(this.targetY - 320 <= -ResourceLoader.getImage("map").getHeight()) {
                        this.targetY = -ResourceLoader.getImage("map").getHeight() + 320;
                     }

                     // Direction is fixed once per stage change, so the map keeps moving that way
                     // until it reaches or passes its target.
                     if(this.repositionMap) {
                        if(this.mapX > this.targetX) {
                           this.mapMovingLeft = true;
                        } else if(this.mapX < this.targetX) {
                           this.mapMovingLeft = false;
                        }

                        if(this.mapY > this.targetY) {
                           this.mapMovingUp = true;
                        } else if(this.mapY < this.targetY) {
                           this.mapMovingUp = false;
                        }

                        this.repositionMap = false;
                     }

                     // Steps of 10 can pass the target by up to 9 pixels: from 0 towards -156 the
                     // map stops at -160.
                     if(this.mapMovingLeft) {
                        if(this.mapX > this.targetX) {
                           this.mapX -= 10;
                        } else {
                           this.arrivedX = true;
                        }
                     } else if(this.mapX < this.targetX) {
                        this.mapX += 10;
                     } else {
                        this.arrivedX = true;
                     }

                     if(this.mapMovingUp) {
                        if(this.mapY > this.targetY) {
                           this.mapY -= 10;
                        } else {
                           this.arrivedY = true;
                        }
                     } else if(this.mapY < this.targetY) {
                        this.mapY += 10;
                     } else {
                        this.arrivedY = true;
                     }

                     // Moves the flag towards the resting offset of the current stage
                     switch(this.mapIndex) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                     case 5:
                        // These five stages rest the flag at offset (0, 0); moving in steps of 10
                        // from a multiple of 10 lands exactly on 0.
                        if(this.resetFlagDirection) {
                           if(this.flagOffsetX < 0) {
                              this.flagMovingLeft = false;
                           } else if(this.flagOffsetX > 0) {
                              this.flagMovingLeft = true;
                           }

                           if(this.flagOffsetY < 0) {
                              this.flagMovingUp = false;
                           } else if(this.flagOffsetY > 0) {
                              this.flagMovingUp = true;
                           }

                           this.resetFlagDirection = false;
                        }

                        if(this.flagMovingLeft) {
                           if(this.flagOffsetX > 0) {
                              this.flagOffsetX -= 10;
                           } else {
                              this.flagOffsetX = 0;
                           }
                        } else if(this.flagOffsetX < 0) {
                           this.flagOffsetX += 10;
                        } else {
                           this.flagOffsetX = 0;
                        }

                        if(this.flagMovingUp) {
                           if(this.flagOffsetY > 0) {
                              this.flagOffsetY -= 10;
                           } else {
                              this.flagOffsetY = 0;
                           }
                        } else if(this.flagOffsetY < 0) {
                           this.flagOffsetY += 10;
                        } else {
                           this.flagOffsetY = 0;
                        }

                        if(this.flagOffsetX == 0 && this.flagOffsetY == 0) {
                           this.finishedScroll = true;
                        }
                        break;
                     // Stage 4 rests the flag at y offset -80; only y is moved, and x keeps its
                     // previous value.
                     case 4:
                        if(this.flagOffsetY > -80) {
                           this.flagOffsetY -= 10;
                        } else if(this.flagOffsetY < -80) {
                           this.flagOffsetY += 10;
                        } else {
                           this.finishedScroll = true;
                        }
                        break;
                     // Stage 6 rests the flag at (20, -20), and both axes are moved.
                     case 6:
                        if(this.flagOffsetX < 20) {
                           this.flagOffsetX += 10;
                        } else if(this.flagOffsetX > 20) {
                           this.flagOffsetX -= 10;
                        }

                        if(this.flagOffsetY > -20) {
                           this.flagOffsetY -= 10;
                        } else if(this.flagOffsetY < -20) {
                           this.flagOffsetY += 10;
                        }

                        if(this.flagOffsetX == 20 && this.flagOffsetY == -20) {
                           this.finishedScroll = true;
                        }
                        break;
                     // Stages 7 and 8 rest the flag at y offsets 80 and 50; only y is moved.
                     case 7:
                        if(this.flagOffsetY < 80) {
                           this.flagOffsetY += 10;
                        } else if(this.flagOffsetY > 80) {
                           this.flagOffsetY -= 10;
                        } else {
                           this.finishedScroll = true;
                        }
                        break;
                     case 8:
                        if(this.flagOffsetY < 50) {
                           this.flagOffsetY += 10;
                        } else if(this.flagOffsetY > 50) {
                           this.flagOffsetY -= 10;
                        } else {
                           this.finishedScroll = true;
                        }
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 14:
                  switch(this.introPage) {
                  case 0:
                     // Page 0 grows 50 per frame until it is no longer below 280: after six frames
                     // it is 300 and the next frame marks arrival. Pages 1 and 2 use 260 and 250.
                     if(this.introSlide < 280) {
                        this.introSlide += 50;
                     } else {
                        this.introArrived = true;
                     }
                     break;
                  case 1:
                     if(this.introSlide < 260) {
                        this.introSlide += 50;
                     } else {
                        this.introArrived = true;
                     }
                     break;
                  case 2:
                     if(this.introSlide < 250) {
                        this.introSlide += 50;
                     } else {
                        this.introArrived = true;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 15:
                  // A fade to black rises 20 per frame, reaching 255 after 13 frames (20 * 13 =
                  // 260, clamped), and then opens the map.
                  if(this.transitioning) {
                     this.transitionAlpha += 20;
                     if(this.transitionAlpha >= 255) {
                        this.transitionAlpha = 255;
                        this.setState((byte)13);
                     }
                  } else if(this.roleChanging) {
                     // The slide-out reuses the last accel, so the distance shrinks by 49 per
                     // frame from 126 until at or below 0.
                     if(this.roleSlide > 0) {
                        this.roleSlide -= this.accel * this.accel;
                     } else {
                        this.shownRole = this.level;
                        this.accel = 3;
                        this.roleSlide = 0;
                        this.roleChanging = false;
                     }
                  } else if(this.roleSlide < 120) {
                     ++this.accel;
                     this.roleSlide += this.accel * this.accel;
                  }
                  break;
               case 17:
                  // After skyFrame reaches 33, two 20-frame pauses follow (each ends on a 21st
                  // update); the second moves to state 1.
                  this.stoneOffset += 4;
                  if(this.skyFrame < 33) {
                     ++this.skyFrame;
                  } else if(this.skyDelay < 20) {
                     ++this.skyDelay;
                  } else {
                     ++this.skyLoops;
                     this.skyDelay = 0;
                     if(this.skyLoops > 1) {
                        this.setState((byte)1);
                        this.skyLoops = 0;
                     }
                  }
                  break;
               case 20:
                  // animFrame advances only after the clearing fade has ended, so the scene starts
                  // under a clear screen.
                  if(fadeDone && fadeMode == 0) {
                     ++this.animFrame;
                  }

                  // Wraps to 20, not 0, so the opening frames 0 to 16 are not replayed.
                  if(this.animFrame >= 120) {
                     this.animFrame = 20;
                  }

                  if(this.animFrame > 16) {
                     // The text scrolls left 2 pixels per frame and restarts at the right edge
                     // once it passes its limit.
                     this.scrollPos -= 2;
                     if(this.scrollPos < -(240 - ResourceLoader.getImage("loadTxt").getWidth() + 10)) {
                        this.scrollPos = 240;
                     }
                  }

                  updateFade();
                  // After a back key the screen darkens by 20 per frame; at 255 the counters reset
                  // and the main menu opens.
                  if(this.transitioning) {
                     this.transitionAlpha += 20;
                     if(this.transitionAlpha >= 255) {
                        this.transitionAlpha = 255;
                        this.scrollPos = 0;
                        this.animFrame = 0;
                        this.setState((byte)3);
                     }
                  }
                  break;
               case 21:
                  ++this.animFrame;
                  // Wraps to 60 so only the final picture loops.
                  if(this.animFrame >= 120) {
                     this.animFrame = 60;
                  }

                  updateFade();
                  // When the darkening fade ends, a clearing fade begins and state 20 opens from
                  // frame 0.
                  if(fadeDone && fadeMode == 1) {
                     beginFadeOut();
                     this.animFrame = 0;
                     this.setState((byte)20);
                  }
                  break;
               case 22:
                  // Starts clearing as soon as a darkening fade has finished.
                  if(fadeMode == 1 && fadeDone) {
                     beginFadeOut();
                  }

                  updateFade();
                  break;
               case 99:
                  // Moves the stage panel left from -120 in 12-pixel steps until it reaches -240,
                  // then resets slideFrame for the next game.
                  if(this.slideFrame < 11 && this.slideX > -240) {
                     this.slideX = -120 - 12 * this.slideFrame;
                     ++this.slideFrame;
                     break;
                  }

                  this.slideFrame = 0;
                  break;
               default:
                  break;
               }
            }

            this.repaint();
            // Waiting for the repaint makes the counter changes in paint finish before the next
            // pass reads them.
            this.serviceRepaints();
            // Garbage collection is requested when free memory falls below 307200 bytes, 300 KiB.
            if(Runtime.getRuntime().freeMemory() < 307200L) {
               System.gc();
            }

            this.frameEnd = System.currentTimeMillis();
            // Pads each pass to 80 ms: a pass taking 30 ms sleeps 50; one over 80 ms does not
            // sleep.
            if(frameStart + 80L > this.frameEnd) {
               Thread.sleep(frameStart + 80L - this.frameEnd);
            }
         } catch (InterruptedException e) {
            ResourceLoader.logException(e);
         }
      }

      ResourceLoader.release();
      this.midlet.scheduleDestroy();
   }

   /**
    * Puts back the fields saved on entry to the settings screen. Sound (index 4) is left as it is,
    * and optionValues is not updated here.
    */
   public final void loadSettings() {
      this.computerFirst = this.savedOptions[0] == 1;
      this.handicapMode = this.savedOptions[1];
      this.showAnimations = this.savedOptions[2] == 0;
      this.phoneLevel = this.savedOptions[3];
      this.score1 = this.savedOptions[5];
      this.score2 = this.savedOptions[6];
      this.score3 = this.savedOptions[7];
   }

   /**
    * Writes in the same order the constructor reads: computer first as 1 or 0, handicap, phone
    * level, then sound as 0 for on and 1 for off.
    */
   public final void saveSettings() {
      ScoreRecords.writeSettings(new int[]{this.computerFirst?1:0, this.handicapMode, this.phoneLevel, this.sound.enabled?0:1});
   }

   /**
    * Runs on the event thread; it shares the object lock with the latch in run, so a press cannot
    * slip between the latch's read and clear.
    */
   protected final synchronized void keyPressed(int keyCode) {
      this.pendingPressed |= ResourceLoader.keyMask(keyCode);
   }

   protected final synchronized void keyReleased(int keyCode) {
      this.pendingReleased |= ResourceLoader.keyMask(keyCode);
   }

   /**
    * True when any bit of the mask was pressed in the last latch. It reports a press for one pass
    * only and ignores keys that stay down.
    */
   public final boolean isKeyHeld(int mask) {
      if((this.keysDown & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static Image loadImage(String name) {
      return ResourceLoader.getImage(name);
   }

   /**
    * Remembers the state, stops the music and pauses; only a key in run clears the pause.
    */
   protected final void hideNotify() {
      System.out.println("hidenotify" + this.state);
      this.prevState = this.state;
      if(this.sound.enabled) {
         this.sound.stop();
      }

      this.paused = true;
   }

   protected final void showNotify() {
      // Restores the saved state directly, without setState, so no release or sound stop happens,
      // except on the start-up screen. When a game was running its menu is opened, which lets the
      // resume code restart the music.
      if(this.state != this.homeState) {
         this.state = this.prevState;
         if(this.prevState == 99) {
            this.game.menuOpen = true;
         }
      }

   }

   /**
    * Shared background of the help, about and record screens.
    */
   public final void drawRecordBackground(Graphics g) {
      ResourceLoader.drawRegion(g, ResourceLoader.getImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
      g.drawImage(ResourceLoader.getImage("rwkuang"), (240 - ResourceLoader.getImage("rwkuang").getWidth()) / 2, 30, 0);
   }

   /**
    * Starts a clearing fade from full black: mode 0 counts fadeLevel down from 10 and ends after
    * 11 updates.
    */
   private static void beginFadeOut() {
      fadeMode = 0;
      fadeLevel = 10;
      fading = true;
      fadeDone = false;
   }

   // Odd fade modes darken towards black, even ones clear back
   private static void updateFade() {
      // Mode 1 from 0 ends after 10 updates; mode 0 goes past zero to -1 and is clamped back to 0.
      if(fading) {
         if(fadeMode % 2 == 1) {
            if(++fadeLevel >= 10) {
               fadeDone = true;
               fading = false;
               fadeLevel = 10;
            }
         } else if(--fadeLevel < 0) {
            fadeDone = true;
            fading = false;
            fadeLevel = 0;
         }
      }

   }

   /**
    * Draws nothing for mode -1. While a fade runs, the screen is split into 20 x 15 cells, each
    * filled from its top-left corner with a rectangle scaled in 16.16 fixed point. After the fade
    * ends, odd modes leave full black and even modes leave nothing.
    */
   private static void drawFadeOverlay(Graphics g) {
      if(fadeMode == -1) {
         return;
      }

      g.setColor(0);
      // fadeLevel / 10 as a fraction of 65536: level 5 gives 32768.
      int scale = Math.min((fadeLevel << 16) / 10, 65536);
      if(!fadeDone) {
         for(int row = 0; row < 15; ++row) {
            for(int col = 0; col < 20; ++col) {
               int cellX = col * 240 / 20;
               int cellY = row * 320 / 15;
               // Cell sizes are differences of rounded edges, so the cells tile the screen exactly
               // even though 320 / 15 is not whole.
               int cellWidth = (col + 1) * 240 / 20 - cellX;
               int cellHeight = (row + 1) * 320 / 15 - cellY;
               // Cells further down and right grow faster: at level 5, row 4, column 8 gives 32768
               // + 32768 * 2 * 32 / 64 = 65536, a full cell.
               int cellScale = Math.min(scale + scale * 2 * (row * col) / 64, 65536);
               g.fillRect(cellX, cellY, cellWidth * cellScale / 65536, cellHeight * cellScale / 65536);
            }
         }
         return;
      }

      // Once finished, a darkening fade keeps the screen fully black.
      if(fadeMode % 2 == 1) {
         g.fillRect(0, 0, 240, 320);
      }
   }

   // Covers the screen with black at the given alpha
   private static void drawTransition(int alpha, Image image, Graphics g) {
      // The value, one less than alpha, goes into the top byte of each pixel: 255 gives 254,
      // almost opaque. The low 24 bits come from a new array, which Java fills with zeros, so the
      // colour is black and the image only supplies the size.
      --alpha;
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      for(int index = 0; index < pixels.length; ++index) {
         pixels[index] = alpha << 24 | pixels[index] & 16777215;
      }

      g.drawRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight(), true);
   }
}
