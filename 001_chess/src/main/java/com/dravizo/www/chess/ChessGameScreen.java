/*
 * Runs one game of Chinese chess on a 240 by 320 screen: it keeps the cursor, selection, menus and
 * animation counters, draws the board and its overlays each frame, and turns held keys into moves,
 * hints, piece removals, undos and menu choices. drawScreen first plays an intro countdown, then
 * draws pieces, hint marks, last-move highlights and the cursor; while phase is 0 in a flipped,
 * non-hero game it hands the frame to playOpponentTurn instead. handleInput tests its states in a
 * fixed order: result screen, message, undo prompt, pause menu, record page, game menu, operate
 * menu, then the board. A player's move passes through trySelect and then playOpponentTurn, which
 * calls tryFinishMove before and after the opponent's reply. Capture, removal and check animations
 * are awaited by repaint-and-sleep loops that only drawScreen ends, so the two methods share the
 * animation flags across threads.
 */
package com.dravizo.www.chess;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one game screen; the static fields (removalsLeft, boardFlipped, moveMade,
 * showMessage and the flag arrays) are shared by every instance and can be read by other classes.
 */
public final class ChessGameScreen {
    private ChessCanvas canvas;
    public GameState gameState;
    /**
     * Cursor column on the screen grid, kept in 0..8 by the wrap in handleInput; it becomes a
     * board index through Board.indexOf(col + 3, row + 3), then Board.flip when the board is
     * flipped.
     */
    private int cursorCol;
    /**
     * Cursor row on the screen grid, kept in 0..9 by the wrap in handleInput.
     */
    private int cursorRow;
    /**
     * Board index of the piece the player picked; 0 means nothing is picked, and it is the from
     * square passed to Board.moveOf.
     */
    private int selectedPos;
    /**
     * Piece removals still allowed in this game; reset sets it to 3 and operate option 1 spends
     * one each time.
     */
    public static byte removalsLeft;
    /**
     * Encoded move (player move, opponent reply or hint) whose from and to squares are
     * highlighted; 0 means no highlight.
     */
    private int fromPos;
    /**
     * 0 while playing, then 1 or 2 once the game ends; it picks the row of the result banner
     * (resultState - 1), decides which portrait is grayed, and resultState == 1 is what
     * recordResult receives as a win.
     */
    private int resultState;
    /**
     * Pixel offsets of the board grid; reset puts the grid 26 pixels below the top edge.
     */
    private int boardOffsetX;
    private int boardOffsetY;
    /**
     * Game phase: 0 before the first turn is handled, 1 after an opponent reply, 3 once the game
     * is over; phase 2 blocks board input and the result banner.
     */
    private int phase;
    private byte phaseCounter;
    /**
     * -1 for a free game; otherwise the stage number passed to the constructor, used to load the
     * board and to index moveRecords[0].
     */
    private int saveSlot;
    /**
     * When true every board index is passed through Board.flip before it is drawn or read from the
     * cursor; free games take it from canvas.computerFirst.
     */
    public static boolean boardFlipped=false;
    public int variant = 0;
    public boolean menuOpen=false;
    private boolean optionsOpen;
    /**
     * Stays -1 unless set from outside; when it is not -1 in a free game it selects the
     * moveRecords[1] entry and the recordResult slot.
     */
    public int secondIndex = -1;
    /**
     * Counts calls of playOpponentTurn that reach the opponent's move; while it is 0 a flipped
     * board does not yet set moveMade.
     */
    private int moveCount=0;
    /**
     * True once the player has a move that may be undone; operate option 2 refuses to undo while
     * it is false.
     */
    public static boolean moveMade=false;
    private boolean autoStart;
    /**
     * Portrait cell for the player's side, 0..8 in a 3-column sheet; in endgame mode it holds
     * canvas.level instead.
     */
    private int sideA;
    /**
     * Portrait cell for the opponent's side, 0..8; in endgame mode it holds canvas.stageIndex.
     */
    public int sideB;
    private ScoreRecords records;
    private Random random;
    /**
     * Hint marks indexed [screen column 0..8][screen row 0..9]; a 1 marks a square the selected
     * piece may move to.
     */
    private int[][] hintGrid;
    private boolean needRedraw;
    /**
     * True when a saved stage is loaded or canvas.stageIndex is set; it switches portraits and
     * names to the level-based sheets.
     */
    private boolean endgameMode;
    /**
     * 0 or 1, choosing the board background image bobg0 or bobg1 on each reset.
     */
    private byte bgIndex;
    /**
     * False during the intro countdown; handleInput ignores menu and board keys until drawScreen
     * sets it to true.
     */
    private boolean paintReady;
    /**
     * Intro frames left; drawScreen counts it down by one per frame, and a board passed to the
     * constructor sets it to 0 so the intro is skipped.
     */
    private int introTimer = 35;
    //动画参数
    private short slideX=0;
    /**
     * Vertical lift of the intro image, growing by 5 up to 40.
     */
    private byte slideY=0;
    /**
     * True while the other player is asked to allow an undo; handleInput then waits only for the
     * accept or reject key.
     */
    private boolean askUndo;
    /**
     * Index into messages for the popup shown while showMessage is true.
     */
    private byte messageIndex;
    private String[] messages = {"已使用三次，请下局再使用", "只有您下子之后，方可悔棋"};
    private static boolean showMessage;
    /**
     * Frame 0..4 of the game_caozu animation beside the selected operate option.
     */
    private byte actionFrame;
    /**
     * Frame counter of the capture animation; drawScreen clears attackAnim when it reaches 6.
     */
    private byte zaFrame;
    /**
     * Frame counter shared by the check animation and the removal animation; each advances it by
     * one per frame it runs and resets it to 0 when it ends.
     */
    private byte checkFrame;
    /**
     * Per record slot (3 slots) flags read by drawRecordPage to choose which second line each
     * saved record shows.
     */
    public static boolean monopolyFlags[]=new boolean[3];
    public static boolean newGameFlags[]=new boolean[3];
    private int menuCursor=0;
    /**
     * Number of checks against the king drawn for piece 9, capped at 10; 3 or 4 draws the rkj
     * overlay and 5 or more adds the huo flames.
     */
    private byte redCheckCount;
    /**
     * Same as redCheckCount for piece 17, with the bkj overlay.
     */
    private byte blackCheckCount;
    /**
     * Flame animation frames 0..3 for the two kings.
     */
    private byte redFlameFrame;
    private byte blackFlameFrame;
    /**
     * Pixel shake added to the board background during the check animation; set back to 0 when it
     * ends.
     */
    private int jiangOffsetX;
    private int jiangOffsetY;
    /**
     * Blink counter 0..9 for the selected piece in drawPieces; the piece is skipped on the frame
     * where it is 0.
     */
    private int flashTimer;
    /**
     * Top-left pixel where capture and removal animations are drawn, taken from the cursor square.
     */
    private int animX;
    private int animY;
    /**
     * Pause menu entry 0 or 1 when the pause menu is shown; reset sets it to -30, and any negative
     * value keeps the game screen instead of the pause menu.
     */
    public int pauseMenuIndex = 0;
    private boolean wasCapture;
    private boolean attackAnim;
    private boolean deleteAnim;
    /**
     * Holds removals as string triples pushed in order: board moveCount, board index, removed
     * piece value; entries are pushed and popped three at a time, so its size stays a multiple of
     * 3.
     */
    private Vector undoStack=new Vector();
    /**
     * Board index of the picked piece that blinks in drawPieces; it starts at -1 and confirm
     * clears it to 0.
     */
    private int fromIndex;
    private int hintCol = -1;
    private int hintRow = -1;
    /**
     * True after a hint is requested, making the highlighted squares blink; playOpponentTurn turns
     * it off.
     */
    private boolean flashOn;
    /**
     * True while the check animation runs; it blocks cursor movement and makes playOpponentTurn
     * wait until drawScreen clears it.
     */
    private boolean checkShown;
    /**
     * Row 0 marks won stage games, row 1 won free games started with secondIndex; each row holds
     * 27 entries, indexed as explained in tryFinishMove.
     */
    public static boolean moveRecords[][]=new boolean[2][27];
    /**
     * True while the three-entry operate menu at the bottom right is open; arrow keys then move
     * operateOption instead of the cursor.
     */
    private boolean operateMode;
    private byte operateOption;
    /**
     * True while the player is choosing an enemy piece to remove; the cursor is then drawn with
     * the biao marks.
     */
    private boolean selectingTarget;
    /**
     * Cursor position the player last moved to; playOpponentTurn moves the cursor onto the reply's
     * square and then restores it from these.
     */
    private int savedCol;
    private int savedRow;
    private Random rng;
    /**
     * Column of the biao sheet: 0 or 1 for the blink, 2 when the cursor is over a piece that may
     * be removed.
     */
    private byte markState;
    private byte blinkTick;
    
    //图像
    private static Image[] pieceImages = new Image[24];
    private Image cachedImage = null;
    /**
     * Image codes by piece value: values 9..15 and 17..23 have images, the rest stay null.
     */
    private static final String[] pieceCodes = {
       null,null,null,null,null,null,null,null,null,
       "rk","ra","rb","rn","rr","rc","rp",
       null,"bk","ba","bb","bn","br","bc","bp"
    };

    static {
        // Loads every piece image once when the class is loaded; any failure is rethrown as a
        // RuntimeException carrying only the message, so the class cannot be initialised.
        int i = 0;
        try {
            for (; i < 24; i++) {
                if (pieceCodes[i] == null) {
                    pieceImages[i] = null;
                } else {
                    pieceImages[i] = ResourceLoader.getImage(pieceCodes[i]);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Blink counter 0..9 for the blinking highlights; the highlight is hidden on the frame where
     * it reaches 9.
     */
    private byte blinkCounter;//闪烁控制
    
    /**
     * stage is -1 for a free game or a saved stage to load, start is stored in autoStart, and
     * field, when not null, replaces the set-up board after reset.
     */
    public ChessGameScreen(ChessCanvas chessCanvas, int stage, boolean start, byte field[]) {
        rng=new Random();
    	fromIndex=-1;
    	sideA=0;
    	random = new Random();
    	hintGrid=new int[9][10];
        needRedraw = true;
        saveSlot = -1;
        canvas = chessCanvas;
        saveSlot = stage;
        autoStart = start;
        // A free game draws two portraits with Math.abs(nextInt() % 9), giving 0..8; a tie draws
        // sideA a single more time, so the two can still match.
        if(saveSlot==-1&&canvas.stageIndex==-1){
        	endgameMode=false;
            sideA=Math.abs(random.nextInt()%9);
            sideB=Math.abs(random.nextInt()%9);
            if(sideA==sideB)
                sideA=Math.abs(random.nextInt()%9);
        }else{
        	// Endgame mode takes the opponent's portrait from canvas.stageIndex and the player's
        	// from canvas.level.
        	System.out.println("残局模式");
        	sideB=canvas.stageIndex;
        	endgameMode=true;
        	sideA=canvas.level;
        }
        // A loaded stage always starts unflipped; a free game follows the computer-first setting.
        if(saveSlot!=-1)
        boardFlipped = false;
        else
        boardFlipped = canvas.computerFirst;
        // The game state and board must exist before reset, because reset sets up or loads the
        // board.
        gameState = new GameState();
        gameState.board = new Board();
        gameState.settings.difficulty = canvas.phoneLevel;
        records = new ScoreRecords(gameState);
        reset();
        // The passed board is copied in after reset so setup does not overwrite it, and the intro
        // is skipped.
        if(field!=null){
        	introTimer=0;
        	gameState.board.field = field;
        }
    }

    /**
     * Puts the game back at its start: background choice, check counters, removal budget, board,
     * cursor, phase, menus, result and undo history.
     */
    private void reset() {
    	// nextInt() % 2 is -1, 0 or 1, so the absolute value is 0 or 1.
    	bgIndex=(byte) Math.abs((rng.nextInt()%2));
    	System.out.println(bgIndex);
    	redCheckCount=blackCheckCount=0;
        removalsLeft = 3;
        moveCount=0;
        moveMade=false;
        // A free game sets up a new board from the canvas scores and easy mode; a stage game loads
        // its stored position.
        if(saveSlot==-1)
        	gameState.board.setup(canvas.score1,canvas.score2,canvas.score3,canvas.easyMode);
        else
        	gameState.board.loadRecord(saveSlot);
        cursorCol = cursorRow = savedCol=savedRow=7;
        fromPos = selectedPos = 0;
        boardOffsetX = 0;
        boardOffsetY = 26;
        phase = 0;
        phaseCounter = 0;
        needRedraw = true;
        introTimer = 35;
        slideX = 0;
        slideY = 0;
        menuOpen = false;
        menuCursor = 0;
        // -30 hides the pause menu; the result banner counts it up, and handleInput sets it to 0
        // to show the menu.
        pauseMenuIndex = -30;
        resultState = 0;
        undoStack.removeAllElements();
        hintGrid=new int[9][10];
    }
    /**
     * Draws s with a black rounded border 2 pixels wider on each side, a dark fill the size of the
     * text, and white text anchored at its top-left corner.
     */
    private static void drawLabel(Graphics g,String s,int x,int y){
	   g.setColor(0x0000);	   
	   g.fillRoundRect(x-2,y-2,ResourceLoader.font.stringWidth(s)+4,ResourceLoader.font.getHeight()+4,5,5);
	   g.setColor(0x443c3c);
	   g.fillRoundRect(x,y,ResourceLoader.font.stringWidth(s),ResourceLoader.font.getHeight(),5,5);
	   g.setFont(ResourceLoader.font);
	   g.setColor(0xffffff);
	   g.drawString(s,x,y,0);
    }

    /**
     * Draws one frame: the pause menu when pauseMenuIndex is 0 or more, otherwise the game screen,
     * intro or board, and any open menu, animation, message or prompt on top.
     */
    protected final void drawScreen(Graphics g) {
    	if (pauseMenuIndex >= 0) {
            canvas.drawRecordBackground(g);
    		g.drawImage(ResourceLoader.getImage("kuang2"), (240-ResourceLoader.getImage("kuang2").getWidth())/2, 33, 0);
    		ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),25,0,25,13,0,107,38);
    		// The option marker moves 30 pixels per entry: entry 0 at y 66, entry 1 at y 96, next
    		// to the two labels.
    		ResourceLoader.drawRegion(g,ResourceLoader.getImage("option"),0,0,7,13,0,88,66+pauseMenuIndex*30);
            ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,26,51,13,0,101,66);
            ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,52,51,13,0,101,96);
            g.drawImage(ResourceLoader.getImage("kuang"), 0, 320-ResourceLoader.getImage("kuang").getHeight(), 0);
            ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,0,25,13,0,12,303);
    		
        } else {
        	//绘制背景
        	ResourceLoader.drawRegion(g,ResourceLoader.getImage("qpbg"),
        			0,
        			0,
        			240,320,
        			0,
        			0+canvas.slideX+240, 0);
        	//绘制背景宫格
        	ResourceLoader.drawRegion(g,ResourceLoader.getImage("bobg"+bgIndex),
        			0,
        			0,
        			ResourceLoader.getImage("bobg"+bgIndex).getWidth(),ResourceLoader.getImage("bobg"+bgIndex).getHeight(),
        			0,
        			(240-ResourceLoader.getImage("bobg"+bgIndex).getWidth())/2+canvas.slideX+240+jiangOffsetX, 5+jiangOffsetY);
        	g.setColor(0xffff00);
        	//绘制双方头像
        	if(!endgameMode) {
              // Cell of the 3-column portrait sheet: for sideA 5 the source is x 62, y 29, and the
              // portrait lands at x 18 once slideX is -240.
              ResourceLoader.drawRegion(g,ResourceLoader.getImage("gametx"),
        		         (sideA%3)*31,
        		         (sideA/3)*29,32,
        		         30, 
        		          0,252+canvas.slideX+6,8);
        	}else{
        		ResourceLoader.drawRegion(g,ResourceLoader.getImage("gametx02"),
        				(canvas.level)*31,
        		         0,32,
        		         30, 
        		          0,252+canvas.slideX+6,8);
        	}
        	   // The opponent portrait is drawn at x 189 once slideX is -240.
        	   ResourceLoader.drawRegion(g,ResourceLoader.getImage("gametx"),
            	        (sideB%3)*31,
            	        (sideB/3)*29,32,
            	        30, 
            	         0,423+canvas.slideX+6,8);
        
        	   // A result of 1 grays the opponent's portrait, 2 grays the player's.
        	   if(resultState==1){
                
          	      ResourceLoader.drawRegion(g,ResourceLoader.getImage("gametxgray"),
            		         (sideB%3)*31,
            		         (sideB/3)*29,32,
            		         30, 
            		          0,423+canvas.slideX+6,8);
        	    }else if(resultState==2){
        	    	 if(!endgameMode) {
                          ResourceLoader.drawRegion(g,ResourceLoader.getImage("gametxgray"),
            		         (sideA%3)*31,
            		         (sideA/3)*29,32,
            		         30, 
            		          0,252+canvas.slideX+6,8);
        		}else{
        			// The endgame gray sheet is split into three equal columns, chosen by sideA %
        			// 3.
        			ResourceLoader.drawRegion(g,ResourceLoader.getImage("gametxgray02"),
            			  (sideA%3)*ResourceLoader.getImage("gametxgray02").getWidth()/3,
            		      0,ResourceLoader.getImage("gametxgray02").getWidth()/3,
            		      ResourceLoader.getImage("gametxgray02").getHeight(), 
            		      0,252+canvas.slideX+6,8);
        		}
        	 }      
        	   
        	      //绘制双方名字
        	if(!endgameMode) {
        	      ResourceLoader.drawRegion(g,ResourceLoader.getImage("name1"),
        		    0,
        		     0,
        		     ResourceLoader.getImage("name1").getWidth(),
        		     ResourceLoader.getImage("name1").getHeight(),
        		     0,
        		     295+canvas.slideX+6, 11);
        	}else{
        		  // The mingzi sheet holds three names stacked in rows, chosen by canvas.level.
        		  ResourceLoader.drawRegion(g,ResourceLoader.getImage("mingzi"),
            			0,
            			ResourceLoader.getImage("mingzi").getHeight()/3*canvas.level,
            			ResourceLoader.getImage("mingzi").getWidth(),
            			ResourceLoader.getImage("mingzi").getHeight()/3,
            			0,
            			295+canvas.slideX+6, 11);
        		
        	}
        	        // Hero mode shows name1 on both sides; otherwise the name sheet row is 16
        	        // pixels per sideB.
        	        if (ChessCanvas.heroMode) 
        		        ResourceLoader.drawRegion(g,ResourceLoader.getImage("name1"),
        		    0,
        		     0,
        		     ResourceLoader.getImage("name1").getWidth(),
        		     ResourceLoader.getImage("name1").getHeight(),
        		     0,
        		     370+canvas.slideX+6,11);
        		else{
        			ResourceLoader.drawRegion(g,ResourceLoader.getImage("name"), 0, 16*sideB, 43, 16, 0, 370+canvas.slideX+6,  11);
                }
        	 //绘制底部对话框
        	g.drawImage(ResourceLoader.getImage("kuang"),0+canvas.slideX+240,320-ResourceLoader.getImage("kuang").getHeight(),0);
        	ResourceLoader.drawRegion(g,ResourceLoader.getImage("cd"),0,0,26,13,0,12+canvas.slideX+240,303);
        	// The bottom-right button is drawn only while the operate menu is closed, because
        	// drawOperateMenu draws its own stack of frames there.
        	if(!operateMode) {
        	     g.drawImage(ResourceLoader.getImage("kuang"),240-ResourceLoader.getImage("kuang").getWidth()+canvas.slideX+240,320-ResourceLoader.getImage("kuang").getHeight(),0);
        	     ResourceLoader.drawRegion(g,ResourceLoader.getImage("cd"),0,13,26,13,0,203+canvas.slideX+240,303);
        	}
        	//对弈
            if (introTimer != 0) {//显示板子之前
              // Board keys stay blocked until the countdown finishes.
              paintReady = false;
              drawPieces(g);
              // The intro overlay starts only when fewer than 25 frames are left and the canvas
              // has finished sliding to -240, so the first 11 frames show the board alone.
              if(introTimer<25&&canvas.slideX==-240){
                  g.drawImage(ResourceLoader.getImage("bggame"),120,120-slideY,0x11);
                  // slideY rises only on frames where slideX was already 105 before this frame's
                  // step.
                  if(slideX>=105)
                  if(slideY<40)
                	  slideY+=5;
                  g.setColor(0x000000);
                  g.fillRect(0, 128,240, ResourceLoader.getImage("sb1").getHeight());
                  // slideX grows by 35 per overlay frame: 35 and 70 slide the two sb images in
                  // from the sides, 105 to 280 hold them animated, and from 315 they rest with the
                  // huohua spark between them.
                  slideX+=35;
                  //绘制灯火+火花
                if(slideX<105){
                	ResourceLoader.drawRegion(g, ResourceLoader.getImage("sb1"), 0, 0, ResourceLoader.getImage("sb1").getWidth()/4,
        				ResourceLoader.getImage("sb1").getHeight(), 0, slideX-(ResourceLoader.getImage("sb1").getWidth()/4), 128);
                	ResourceLoader.drawRegion(g, ResourceLoader.getImage("sb2"), 0, 0, ResourceLoader.getImage("sb2").getWidth()/4,
                        ResourceLoader.getImage("sb2").getHeight(),0, 240-slideX,128);  	
                  }else if(slideX<315){
                    // The middle frames step through the four columns of sb1 and sb2 using
                    // introTimer % 4.
                    ResourceLoader.drawRegion(g, ResourceLoader.getImage("sb1"), (introTimer%4)*ResourceLoader.getImage("sb1").getWidth()/4, 0, ResourceLoader.getImage("sb1").getWidth()/4,
                       ResourceLoader.getImage("sb1").getHeight(), 0, (105-(ResourceLoader.getImage("sb1").getWidth()/4)), 128);
                    ResourceLoader.drawRegion(g, ResourceLoader.getImage("sb2"), (introTimer%4)*ResourceLoader.getImage("sb2").getWidth()/4, 0, ResourceLoader.getImage("sb2").getWidth()/4,
                       ResourceLoader.getImage("sb2").getHeight(), 0, 135, 128);
                  } else {
                    ResourceLoader.drawRegion(g, ResourceLoader.getImage("sb1"), 0, 0, ResourceLoader.getImage("sb1").getWidth()/4,
                        ResourceLoader.getImage("sb1").getHeight(), 0, (105-(ResourceLoader.getImage("sb1").getWidth()/4))+30, 128);
                    ResourceLoader.drawRegion(g, ResourceLoader.getImage("sb2"), 0, 0, ResourceLoader.getImage("sb2").getWidth()/4,
                        ResourceLoader.getImage("sb2").getHeight(), 0, 105, 128);
                    // The spark alternates between the two halves of huohua on odd and even
                    // frames.
                    ResourceLoader.drawRegion(g, ResourceLoader.getImage("huohua"), 0, (ResourceLoader.getImage("huohua").getHeight()/2)*(introTimer%2), ResourceLoader.getImage("huohua").getWidth(),
                    ResourceLoader.getImage("huohua").getHeight()/2, 0,  120-ResourceLoader.getImage("huohua").getWidth()/2,110);

                  }
              }
              introTimer--;
            } else {
                //现实对弈过程
            	paintReady = true;
                // In a flipped, non-hero game the computer opens: while phase is 0 the frame goes
                // to playOpponentTurn, which sets phase to 1 once the reply is made.
                if (phase == 0&&canvas.loadingRecord==false)
                { phaseCounter = 0;
                    if (boardFlipped&&!ChessCanvas.heroMode)
                    {
                        playOpponentTurn();
                        return;
                    }
                }
                
                drawPieces(g);
                // Hint grid cells are already in screen coordinates, so each mark is drawn at x =
                // i * 27, y = 26 + j * 28 with a top-left anchor.
                for(int i=0;i<9;i++)
            	    for(int j=0;j<10;j++)
            		    if(hintGrid[i][j]==1)
            			    g.drawImage(ResourceLoader.getImage("tishi"),0+i*27,boardOffsetY+j*28, 0x14);
                drawOperateMenu(g);
                // f and t stay 0 when no move is highlighted, so the cursor tests below treat only
                // real squares as highlighted.
                int f = 0;
		        int t = 0, q1 = 0;
		        if(fromPos > 0)
		        {
                    f = Board.fromOf(fromPos); //from
		   	        t = Board.toOf(fromPos);   // to 目的地
		   	        // With flashOn the counter runs 0..9 and the two squares are drawn while it is
		   	        // 8 or less, hiding them one frame in ten.
		   	        if(flashOn){
			   	        blinkCounter=(byte)(((blinkCounter+1)%10));
			   	        //闪动系数
			   	        if(blinkCounter<=8){
		                    drawPieceAt(g, ResourceLoader.getImage("selected"), f, 0, 0);
		                    drawPieceAt(g, ResourceLoader.getImage("selected"), t, 0, 0);
			   	        }
		            }else{
		            	//f,t表示两个位置
		            	drawPieceAt(g, ResourceLoader.getImage("selected"), f, 0, 0);
		            	drawPieceAt(g, ResourceLoader.getImage("selected"), t, 0, 0);
		            }
				}
		        else if(selectedPos > 0){
                    //设置闪动
		        	if(flashOn){
		        		blinkCounter=(byte)(((blinkCounter+1)%10));
				   	    if(blinkCounter<=8){
		                   drawPieceAt(g, ResourceLoader.getImage("selected2"),selectedPos, 0, 0);
				        }
		            }else{
		                drawPieceAt(g, ResourceLoader.getImage("selected2"),selectedPos, 0, 0);
		            }
               }
		        //绘制提示光标（选择目标的时候显示为叉，否则显示为手）
	            q1 = Board.indexOf(cursorCol + 3, cursorRow + 3);
	            q1 = boardFlipped?(Board.flip(q1)):q1;
	            // The cursor is drawn as the biao mark in removal mode and as the hand otherwise,
	            // whether or not it sits on a highlighted square.
	            if(q1 != f && q1 != t && q1 != selectedPos){
            	    if (selectingTarget){   //显示提示-叉号-只能吃敌方棋子
		                // The blink alternates marks every 5 frames; a piece in the enemy range
		                // (18..23 normally, 10..15 when flipped) forces mark 2.
		                blinkTick=(byte)(((blinkTick+1)%10));
		                if(blinkTick<5){
		                    markState=0;
		                }else if(blinkTick<10){
                            markState=1;
                	    }
		                int q=Board.indexOf(cursorCol + 3, cursorRow + 3);
		                q=boardFlipped?Board.flip(q):q;
		                byte b0=gameState.board.field[q];
		                if((!boardFlipped)?(b0 != 0 && b0 > 17 && b0 <= 23):(b0 != 0 && b0 > 9 && b0 <= 15))
		                    markState=2;
		                // Before becoming pixels q1 goes through Board.flip again when flipped,
		                // and the mark is drawn 2 pixels up and left of x = col * 27 + 4, y = 26 +
		                // row * 28 + 2.
		                q1=boardFlipped?Board.flip(q1):q1;
		                int q2=+(Board.colOf(q1)- 3) * 27+ 4;
                        int q3=boardOffsetY+(Board.rowOf(q1) - 3)* 28+ 2;
                        animX = q2;
                        animY = q3;
                        ResourceLoader.drawRegion(g,ResourceLoader.getImage("biao"),markState*ResourceLoader.getImage("biao").getWidth()/3,
                                                              0,ResourceLoader.getImage("biao").getWidth()/3,
                                                              ResourceLoader.getImage("biao").getHeight(),
                        		                              0,q2-2,q3-2);
                    }else{ //显示鼠标光标
                    byte b0=gameState.board.field[q1];
                    if((b0 & 8) != 0)
                       //画光标 - 手
                        drawPieceAt(g, ResourceLoader.getImage("shou"),q1, 5, 10);
                    else
                    	      drawPieceAt(g, ResourceLoader.getImage("shou"),q1, 5, 10);
                    }
	            }else if (selectingTarget){
		                blinkTick=(byte)(((blinkTick+1)%10));
		                if(blinkTick<5){
		                    markState=0;
		                }else if(blinkTick<10){
                            markState=1;
                	    }
		                int q=Board.indexOf(cursorCol + 3, cursorRow + 3);
		                q=boardFlipped?Board.flip(q):q;
		                byte b0=gameState.board.field[q];
		                if((!boardFlipped)?(b0 != 0 && b0 > 17 && b0 <= 23):(b0 != 0 && b0 > 9 && b0 <= 15))
		                    markState=2;
		                q1=boardFlipped?Board.flip(q1):q1;
		                int q2=+(Board.colOf(q1)- 3) * 27+ 4;
                        int q3=boardOffsetY+(Board.rowOf(q1) - 3)* 28+ 2;
                        animX = q2;
                        animY = q3;
                        ResourceLoader.drawRegion(g,ResourceLoader.getImage("biao"),markState*ResourceLoader.getImage("biao").getWidth()/3,
                                                              0,ResourceLoader.getImage("biao").getWidth()/3,
                                                              ResourceLoader.getImage("biao").getHeight(),
                        		                              0,q2-2,q3-2);
	            }else{
                    byte b0=gameState.board.field[q1];
                    if((b0 & 8) != 0)
                        drawPieceAt(g, ResourceLoader.getImage("shou"),q1, 5, 10);
                    else
                    	      drawPieceAt(g, ResourceLoader.getImage("shou"),q1, 5, 10);
	            }
	            
	            // The result banner is shown in phase 3 once the check animation is over; its
	            // sheet has two rows picked by resultState - 1, centred on the screen.
	            if(phase!=2) {
	               	if(phase==3&&!checkShown){ //提示游戏结果
	               		ResourceLoader.drawRegion(g,ResourceLoader.getImage(ChessCanvas.heroMode?"RRover":"over"),0,ResourceLoader.getImage(ChessCanvas.heroMode?"RRover":"over").getHeight()/2*(resultState-1),
	                		ResourceLoader.getImage(ChessCanvas.heroMode?"RRover":"over").getWidth(),ResourceLoader.getImage(ChessCanvas.heroMode?"RRover":"over").getHeight()/2, 0,(240-ResourceLoader.getImage(ChessCanvas.heroMode?"RRover":"over").getWidth())>>1,
	                		(320-ResourceLoader.getImage(ChessCanvas.heroMode?"RRover":"over").getHeight()/2)>>1);
	               		// pauseMenuIndex only counts up to -28 here; the pause menu appears when
	               		// handleInput sets it to 0.
	               		if(pauseMenuIndex<-28)
	                    	 pauseMenuIndex++;
	               	}
	   	
            } 	 
            	
            		
              if (menuOpen) //游戏菜单
            	   drawOptionsMenu(g);
            if(optionsOpen)
        	       drawRecordPage(g,0);
            // The check animation runs 25 frames: laohu moves 20 pixels right per frame, jiangjun0
            // bobs and settles, jiangjun1 shows its three rows over frames 12 to 20, then
            // everything resets and checkShown is cleared.
            if(checkShown){//将军动画
            	checkFrame++;
            	byte tigerFrame=0;
            	if(checkFrame>4)
            		tigerFrame=1;
            	ResourceLoader.drawRegion(g,ResourceLoader.getImage("laohu"),tigerFrame*(ResourceLoader.getImage("laohu").getWidth()/2),0, ResourceLoader.getImage("laohu").getWidth()/2,ResourceLoader.getImage("laohu").getHeight(), 0,checkFrame*20,160-ResourceLoader.getImage("laohu").getHeight()/2);
            	    if(checkFrame<6)
            	    	g.drawImage(ResourceLoader.getImage("jiangjun0"), 120-ResourceLoader.getImage("jiangjun0").getWidth()/2, 160-ResourceLoader.getImage("jiangjun0").getHeight()/2-10, 0);
            	    else if(checkFrame<9)
            	    	g.drawImage(ResourceLoader.getImage("jiangjun0"), 120-ResourceLoader.getImage("jiangjun0").getWidth()/2, 160-ResourceLoader.getImage("jiangjun0").getHeight()/2+10, 0);
                    else if(checkFrame<12)
                    	g.drawImage(ResourceLoader.getImage("jiangjun0"), 120-ResourceLoader.getImage("jiangjun0").getWidth()/2, 160-ResourceLoader.getImage("jiangjun0").getHeight()/2, 0);
                    else if(checkFrame<15){
                    	g.drawImage(ResourceLoader.getImage("jiangjun0"), 120-ResourceLoader.getImage("jiangjun0").getWidth()/2, 160-ResourceLoader.getImage("jiangjun0").getHeight()/2, 0);
                    	ResourceLoader.drawRegion(g, ResourceLoader.getImage("jiangjun1"), 0,  0*ResourceLoader.getImage("jiangjun1").getHeight()/3, ResourceLoader.getImage("jiangjun1").getWidth(),
                    		  ResourceLoader.getImage("jiangjun1").getHeight()/3, 0, 120-ResourceLoader.getImage("jiangjun1").getWidth()/2, 160-(ResourceLoader.getImage("jiangjun1").getHeight()/3)/2);
                    	if(canvas.showAnimations){
                    		// These offsets range from -2 to 2 because nextInt may be negative.
                    		// They shake the board background while animations are on.
                    		jiangOffsetX=rng.nextInt()%3;
                    		jiangOffsetY=rng.nextInt()%3;
                    	 }
                    }else if(checkFrame<18){
                    	g.drawImage(ResourceLoader.getImage("jiangjun0"), 120-ResourceLoader.getImage("jiangjun0").getWidth()/2, 160-ResourceLoader.getImage("jiangjun0").getHeight()/2, 0);
                    	ResourceLoader.drawRegion(g, ResourceLoader.getImage("jiangjun1"), 0,  1*ResourceLoader.getImage("jiangjun1").getHeight()/3, ResourceLoader.getImage("jiangjun1").getWidth(),
                        ResourceLoader.getImage("jiangjun1").getHeight()/3, 0, 120-ResourceLoader.getImage("jiangjun1").getWidth()/2, 160-(ResourceLoader.getImage("jiangjun1").getHeight()/3)/2);
                        if(canvas.showAnimations){
                        	jiangOffsetX=rng.nextInt()%3;
                        	jiangOffsetY=rng.nextInt()%3;
                        }
                    }else if(checkFrame<21){
                    	g.drawImage(ResourceLoader.getImage("jiangjun0"), 120-ResourceLoader.getImage("jiangjun0").getWidth()/2, 160-ResourceLoader.getImage("jiangjun0").getHeight()/2, 0);
                    	ResourceLoader.drawRegion(g, ResourceLoader.getImage("jiangjun1"), 0,  2*ResourceLoader.getImage("jiangjun1").getHeight()/3, ResourceLoader.getImage("jiangjun1").getWidth(),
                         ResourceLoader.getImage("jiangjun1").getHeight()/3, 0, 120-ResourceLoader.getImage("jiangjun1").getWidth()/2, 160-(ResourceLoader.getImage("jiangjun1").getHeight()/3)/2);
                         if(canvas.showAnimations){
                        	 jiangOffsetX=rng.nextInt()%3;
                        	 jiangOffsetY=rng.nextInt()%3;
                         }
                    }else if(checkFrame<25){
                    	g.drawImage(ResourceLoader.getImage("jiangjun0"), 120-ResourceLoader.getImage("jiangjun0").getWidth()/2, 160-ResourceLoader.getImage("jiangjun0").getHeight()/2, 0);
                        if(canvas.showAnimations){
                        	jiangOffsetX=rng.nextInt()%3;
                        	jiangOffsetY=rng.nextInt()%3;
                        }
                    }else{
                    	jiangOffsetX=0;
                    	jiangOffsetY=0;
                    	checkFrame=0;
                    	checkShown=false;
                    }
            }
            if(canvas.showAnimations){
                // The capture animation shows the first za region for frames 1 to 3 and the second
                // for frames 4 and 5.
                if(attackAnim){//攻击动画-怪物
                    zaFrame++;
                    if(zaFrame<4)
            	        ResourceLoader.drawRegion(g,ResourceLoader.getImage("za"),0,0,56,
            		           ResourceLoader.getImage("za").getHeight(), 0, animX-14,animY-26);
                    else if(zaFrame<6)
                    	ResourceLoader.drawRegion(g,ResourceLoader.getImage("za"),62,0,68,
         		           ResourceLoader.getImage("za").getHeight(), 0, animX-20,animY-26);
                    else{
                    	zaFrame=0;
            	        attackAnim=false;
                    }
                }        
            }else{
            	zaFrame=0;
            	attackAnim=false;
            }
            // The removal animation steps through three of the four delZa columns, four frames
            // each, and ends on frame 12.
            if(deleteAnim){//删除动画-甲虫
            	checkFrame++;
                if(checkFrame<4)
                	ResourceLoader.drawRegion(g,ResourceLoader.getImage("delZa"),0*ResourceLoader.getImage("delZa").getWidth()/4,0,ResourceLoader.getImage("delZa").getWidth()/4,
          		           ResourceLoader.getImage("delZa").getHeight(), 0, animX-15,animY-10);
                else if(checkFrame<8)
                	ResourceLoader.drawRegion(g,ResourceLoader.getImage("delZa"),1*ResourceLoader.getImage("delZa").getWidth()/4,0,ResourceLoader.getImage("delZa").getWidth()/4,
            		           ResourceLoader.getImage("delZa").getHeight(), 0, animX-15,animY-10);
                else if(checkFrame<12)
                	ResourceLoader.drawRegion(g,ResourceLoader.getImage("delZa"),2*ResourceLoader.getImage("delZa").getWidth()/4,0,ResourceLoader.getImage("delZa").getWidth()/4,
         		           ResourceLoader.getImage("delZa").getHeight(), 0, animX-15,animY-10);
                else{
                	checkFrame=0;
                    deleteAnim=false;
                }
            }
            // The popup message is centred on the screen until the dismiss key is pressed.
            if(showMessage){//弹出提示信息
            	drawLabel(g,messages[messageIndex],120-ResourceLoader.font.stringWidth(messages[messageIndex])/2,160-ResourceLoader.font.getHeight()/2);
            }
            //询问是否悔棋
            if(askUndo){
            	drawLabel(g,"是/否允许对家悔棋?", 120-ResourceLoader.font.stringWidth("是/否允许对家悔棋?")/2,260-ResourceLoader.font.getHeight()/2);
            	drawLabel(g,"是",4,316-ResourceLoader.font.getHeight());
            	drawLabel(g,"否",240-ResourceLoader.font.stringWidth("否")-4,316-ResourceLoader.font.getHeight());
            }
        }	
    }
    }
    /**
     * Draws the three operate entries stacked above the bottom right; entry 0 is left out for
     * stage games, matching handleInput, which keeps operateOption at 1 or 2 there.
     */
    private void drawOperateMenu(Graphics g){
		   if(operateMode){
			   for(int i=0;i<3;i++)
				   if(!(saveSlot!=-1&&i==0)){
			   g.drawImage(ResourceLoader.getImage("kuang"),240-ResourceLoader.getImage("kuang").getWidth()+canvas.slideX+240,320-ResourceLoader.getImage("kuang").getHeight()*3+i*ResourceLoader.getImage("kuang").getHeight(),0);
			   // The selected entry uses cd rows from 65 down, others from 26; in hero mode entry
			   // 1 uses the rows from 91 and 104 instead.
			   if(operateOption==i){
				   if(ChessCanvas.heroMode&&i==1)
				   ResourceLoader.drawRegion(g,ResourceLoader.getImage("cd"),0,104+i*13,26,13,0,203+canvas.slideX+240,261+i*21);
				   else
			       ResourceLoader.drawRegion(g,ResourceLoader.getImage("cd"),0,65+i*13,26,13,0,203+canvas.slideX+240,261+i*21);
			   }else{
				   if(ChessCanvas.heroMode&&i==1)
			      ResourceLoader.drawRegion(g,ResourceLoader.getImage("cd"),0,91+i*13,26,13,0,203+canvas.slideX+240,261+i*21);
				   else
				   ResourceLoader.drawRegion(g,ResourceLoader.getImage("cd"),0,26+i*13,26,13,0,203+canvas.slideX+240,261+i*21);
			   }
			   }
			   // The animation frame advances once per draw and is placed 21 pixels lower per
			   // option.
			   actionFrame=(byte)((actionFrame+1)%5);
			   ResourceLoader.drawRegion(g,ResourceLoader.getImage("game_caozu"),ResourceLoader.getImage("game_caozu").getWidth()/5*actionFrame,0, ResourceLoader.getImage("game_caozu").getWidth()/5,ResourceLoader.getImage("game_caozu").getHeight(),0, 240-ResourceLoader.getImage("kuang").getWidth()+canvas.slideX+240+5, 261+21*operateOption-3);
			 System.out.println(actionFrame);
		   }else{
			   return;
		   }
	   
    }
    /**
     * Draws the record page: three slots, each with its scores as a/b/c/d:e and a second line
     * chosen by the slot's flags, or an empty label when the slot is unused.
     */
    private void drawRecordPage(Graphics g,int level0){
    	ResourceLoader.drawRegion(g,ResourceLoader.getImage("qpbg"),0,0,240,320,0,0,0);
    	g.drawImage(ResourceLoader.getImage("rwkuang"), (240-ResourceLoader.getImage("rwkuang").getWidth())/2, 30, 0);
        g.drawImage(ResourceLoader.getImage("kuang2"), (240-ResourceLoader.getImage("kuang2").getWidth())/2, 33, 0);
        ResourceLoader.drawRegion(g,ResourceLoader.getImage("rms"),0,0*ResourceLoader.getImage("rms").getHeight()/2,ResourceLoader.getImage("rms").getWidth(),ResourceLoader.getImage("rms").getHeight()/2,0,107,38);
	    // The highlight frame moves by its own height for each slot, the same spacing used for the
	    // slot text.
	    g.drawImage(ResourceLoader.getImage("rms_kuang"),24,66+menuCursor*ResourceLoader.getImage("rms_kuang").getHeight(), 0);
	    g.setColor(0xffffff);
	    g.setFont(ResourceLoader.font);
	    for(int j=0;j<3;j++){ 
            if(records.filled[j]){
                         g.drawString(String.valueOf(records.scores[j][0])+"/"+String.valueOf(records.scores[j][1])+"/"+String.valueOf(records.scores[j][2])+"/"+String.valueOf(records.scores[j][3])+":"+String.valueOf(records.scores[j][4]),28,68+j*ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                // A slot with its monopolyFlags entry set names its stage from canvas.stageNames
                // unless its newGameFlags entry is set; other slots show one of two labels picked
                // by simpleFlags.
                if(monopolyFlags[j]){
                         g.drawString("独霸天下",28,68+ResourceLoader.font.getHeight()+j*ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                         if(!newGameFlags[j]){
                         g.drawString("残局-"+canvas.stageNames[records.stages[j]],28+ResourceLoader.font.stringWidth("独霸天下")+4,68+ResourceLoader.font.getHeight()+j*ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                   }else
        	           g.drawString("新局",28+ResourceLoader.font.stringWidth("独霸天下")+4,68+ResourceLoader.font.getHeight()+j*ResourceLoader.getImage("rms_kuang").getHeight(), 0);
        
                }else{
                  if(records.simpleFlags[j])
                        g.drawString("英雄对决",28,68+ResourceLoader.font.getHeight()+j*ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                   else
          	           g.drawString("切磋研习",28,68+ResourceLoader.font.getHeight()+j*ResourceLoader.getImage("rms_kuang").getHeight(), 0);
                }
            }else
                         g.drawString("<空>",28,68+j*ResourceLoader.getImage("rms_kuang").getHeight(), 0);
	}
	    g.drawImage(ResourceLoader.getImage("kuang"),0,320-ResourceLoader.getImage("kuang").getHeight(),0);
        ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,0,25,13,0,12,303);
        g.drawImage(ResourceLoader.getImage("kuang"),240-ResourceLoader.getImage("kuang").getWidth(),320-ResourceLoader.getImage("kuang").getHeight(),0);
        ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,13,25,13,0,203,303);
	}
    /**
     * Draws the six-entry game menu; the marker sits at y = 61 + menuCursor * 25, so entries 2 and
     * 3 at y 111 and 136 also carry the sound and animation on/off icons.
     */
    private void drawOptionsMenu(Graphics g) {
        canvas.drawRecordBackground(g);
		g.drawImage(ResourceLoader.getImage("kuang2"), (240-ResourceLoader.getImage("kuang2").getWidth())/2, 33, 0);
		ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),25,13,25,13,0,107,38);
	    ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,26,ResourceLoader.getImage("pause").getWidth(),13,0,101,61);
	    ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,104,ResourceLoader.getImage("pause").getWidth(),13,0,101,86);	  
	    ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,39,26,13,0,101,111);
	    ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,117,26,13,0,101,136);
        // i of 2 and 3 gives y 161 and 186, which are menu entries 4 and 5.
        for(int i=2;i<4;i++)
            ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,26+i*13,ResourceLoader.getImage("pause").getWidth(),13,0,101,61+40+i*25+10);
        if(canvas.sound.enabled)
             ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),25,39,13,13,0,129,111);
        else
              ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),38,39,13,13,0,129,111);
	  if(canvas.showAnimations){
		  ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),25,39,13,13,0,129,136);
	  }else{
		  ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),38,39,13,13,0,129,136);
	  }
	  g.drawImage(ResourceLoader.getImage("kuang"),0,320-ResourceLoader.getImage("kuang").getHeight(),0);
      ResourceLoader.drawRegion(g,ResourceLoader.getImage("pause"),0,0,25,13,0,12,303);
      ResourceLoader.drawRegion(g,ResourceLoader.getImage("option"),0,0,7,13,0,88,61+menuCursor*25);
     }

    /**
     * Draws every occupied board square from the 256-entry field, placing each piece at (col - 3)
     * * 27 - 4, 26 + (row - 3) * 28 - 4 after flipping, plus the slide offset.
     */
    private void drawPieces(Graphics g) {
        needRedraw = true;
        if(needRedraw) {
            g.setColor(0xffffff);
            for(int i = 0; i < 256; i++)
            {
                // Indices outside the playable area and empty or negative values are skipped.
                if(!Board.isOnBoard(i))
                    continue;
                byte piece = gameState.board.field[i];
                if(piece <= 0)
                    continue;
                
                Image image = pieceImages[piece];
                
                int pos=boardFlipped?Board.flip(i):i;
                int px=0+(Board.colOf(pos)-3)*27-4;
                int py=boardOffsetY+(Board.rowOf(pos)-3)*28-4;
                // The piece at fromIndex is skipped one frame in ten so it blinks while picked.
                if(fromIndex!=i)
                    g.drawImage(image, px+canvas.slideX+240, py, 20);
                else{
                    //选中的棋子闪烁
                    flashTimer=++flashTimer%10;
                    if(flashTimer!=0)
                        g.drawImage(image, px+canvas.slideX+240, py, 20);
                }
                
                // The king with value 9 gets the rkj overlay after 3 checks and the flames from 5.
                if(piece == 9 )
                {   
                	int x=0;
                	int y=0;
                    if(redCheckCount>=3&&redCheckCount<5){//将被攻击三次后显示小火花
                	   int index=i;
                	   if(boardFlipped)
        		            index=Board.flip(index);
                       x=0+(Board.colOf( index)- 3) * 27- 4;
                       y=boardOffsetY+ (Board.rowOf(index) - 3)* 28 - 4;
                       g.drawImage(ResourceLoader.getImage("rkj"), x,y, 0);
                    }else if(redCheckCount >= 5){//将绑定地狱火的时候
                    	int index=i;
                 	    if(boardFlipped)
                     		  index=Board.flip(index);
                 	    x=0+(Board.colOf(index)- 3) * 27- 4;
                        y=boardOffsetY+ (Board.rowOf( index) - 3)* 28 - 4;
                        // While the check animation runs, the flame frame advances at half speed, on
                        // odd check frames.
                        if(checkShown)
                  	      redFlameFrame=(byte) ((redFlameFrame+checkFrame%2)%4);
                 	    else
                  		  redFlameFrame=(byte) ((++redFlameFrame)%4);
                 	    // The flame frame selects one of four columns of huo, drawn 24 pixels
                 	    // above the piece.
                 	    redFlameFrame=(byte) ((redFlameFrame)%4);
                 	    
                 	   ResourceLoader.drawRegion(g,ResourceLoader.getImage("huo"),ResourceLoader.getImage("huo").getWidth()/4*redFlameFrame,0,ResourceLoader.getImage("huo").getWidth()/4,
                 			  ResourceLoader.getImage("huo").getHeight(), 0, x+4,y-24);
                 	 	g.drawImage(ResourceLoader.getImage("rkj"),x,y, 0);
                    }
                }
                // The king with value 17 uses the same rules with blackCheckCount and the bkj
                // overlay.
                if(piece == 17  )
                {   
                	int x=0;
                	int y=0;
                	
                     if(blackCheckCount>=3&&blackCheckCount<5){//将被攻击三次后显示小火花
                	       int index=i;
		                  if(boardFlipped)
		                    index=Board.flip(index);
                          x=0+(Board.colOf( index)- 3) * 27- 4;
                           y=boardOffsetY+ (Board.rowOf(index) - 3)* 28 - 4;
                          g.drawImage(ResourceLoader.getImage("bkj"), x,y, 0);
                     }else if(blackCheckCount >= 5){//将绑定地狱火的时候
                    	  int index=i;
	                  	  if(boardFlipped)
	                      	    index=Board.flip(index);
	                  	  x=0+(Board.colOf(index)- 3) * 27- 4;
	                      y=boardOffsetY+ (Board.rowOf( index) - 3)* 28 - 4;
                        if(checkShown)
                   	      blackFlameFrame=(byte) ((blackFlameFrame+checkFrame%2)%4);
                 	    else
                 	      blackFlameFrame=(byte) ((++blackFlameFrame)%4);
                 	    blackFlameFrame=(byte) ((blackFlameFrame)%4);
                 	     ResourceLoader.drawRegion(g,ResourceLoader.getImage("huo"),ResourceLoader.getImage("huo").getWidth()/4*blackFlameFrame,0,ResourceLoader.getImage("huo").getWidth()/4,
                 		   ResourceLoader.getImage("huo").getHeight(), 0, x+4,y-24);
                          g.drawImage(ResourceLoader.getImage("bkj"), x,y, 0);
                     }
                }
                
            }

            needRedraw = false;
        }
    }

    /**
     * dx and dy are extra pixel offsets on top of the square's corner. Anchor 20 places the image by
     * its top-left corner.
     */
    private void drawPieceAt(Graphics g, Image image, int pos, int dx, int dy) {
    	// For a square at column 4, row 5 of the grid with no offset this places the image at x
    	// 106, y 164.
    	pos=boardFlipped?Board.flip(pos):pos;
        g.drawImage(image,
            (0+ (Board.colOf(pos) - 3) * 27+ dx) - 2,
            (boardOffsetY+ (Board.rowOf(pos) - 3) * 28+ dy) - 2, 20);
    }

    /**
     * afterOpponent is true only when called after the opponent's move. In normal play a game that
     * ends then gives resultState 2, and one that ends before it gives 1. In simple mode the result
     * depends only on whose turn it is.
     */
    private boolean tryFinishMove(boolean afterOpponent) {
        if(gameState.board.isGameOver()) {
          if(ChessCanvas.heroMode)
            resultState = gameState.board.turn==1?1:2;
          else
            resultState = afterOpponent ? 2 : 1;
            // Only a result of 1 is recorded: a stage game marks its own entry, a free game with
            // secondIndex marks that entry in row 1.
            if(resultState==1){
            if(saveSlot!=-1)
          	moveRecords[0][saveSlot]=true;
            else if(saveSlot==-1&&secondIndex!=-1)
              moveRecords[1][secondIndex+9*canvas.level]=true; 	
            }
            System.out.println("Can:"+(saveSlot+9*canvas.level));
            System.out.println("Xin:"+(secondIndex+9*canvas.level));
            // moveRecords is indexed by stage + 9 * level, which gives 3 levels of 9 stages each (27
            // entries); saveSlot already is that number. Once both record kinds are set
            // for the current map, the map and stage advance modulo 9, so stage 8 wraps to 0.
            if(moveRecords[0][canvas.mapIndex+9*canvas.level]&&moveRecords[1][canvas.mapIndex+9*canvas.level]){
                System.out.println("移动棋子");
                canvas.mapIndex=++canvas.mapIndex%9;
                canvas.stageIndex=++canvas.stageIndex%9;
                canvas.resetFlagDirection=true;
                canvas.repositionMap=true;
                canvas.arrivedX=false;
                canvas.arrivedY=false;
                canvas.finishedScroll=false;
            }
            // Scores are saved for every finished game; returning true tells the caller to stop
            // the turn.
            ScoreRecords.save();//保存
          return true;
        }
        return false;
    }

    /**
     * move is an encoded move, as used by fromOf/toOf. It returns true only when the move is made; on
     * success the selection is cleared and the move is kept for highlighting.
     */
    private boolean trySelect(int move) {//行棋规则控制
        boolean moved = false;
        // The target square is read before canMove, so a captured piece's value is still there
        // after the move takes effect.
        if (gameState.board.canSelect(move)) {//判断是否可选中
            byte captured = gameState.board.field[Board.toOf(move)];
            if (gameState.board.canMove(move)) {
                wasCapture=false;
                if (captured > 0) {//吃对方棋子动画
                	wasCapture=true;
                	attackAnim=true;
                	// The capture animation is placed on the cursor square, where the move lands.
                	int cursorPos = Board.indexOf(cursorCol + 3, cursorRow + 3);
    	            animX=(0+ (Board.colOf(cursorPos) - 3) * 27) ;
    	            animY=(boardOffsetY+ (Board.rowOf(cursorPos) - 3) * 28);
                	// This loop blocks until attackAnim goes false, and only drawScreen clears it:
                	// after six frames when animations are on, or on the first frame when they are off.
                	// Repaint must therefore be served on another thread while this one sleeps, or
                	// the move never finishes.
                	while(attackAnim)
            		try{
            		canvas.repaint();
		            Thread.sleep(80);
            		}catch(InterruptedException e){
            		e.printStackTrace();
        	    	}
                }
                //判断是否将军
                boolean check = false;
                // A check adds to the counter of the king on the other side from the player,
                // depending on boardFlipped, capped at 10.
                if (gameState.board.inCheck())
                {   
                    check = true;
                    checkShown = true;
                    if(boardFlipped){
                    if(redCheckCount<10)
                       redCheckCount++;
                    }else{
                    if(blackCheckCount<10)
                       blackCheckCount++;
                    }
                }
            
            // Portrait 4 in a free game gets the pc sounds; turn 1 picks sideA, otherwise sideB.
            int moverSide = gameState.board.turn==1?sideA:sideB;
            // The first else pairs with the portrait test and the second with check, so a check
            // plays a check sound, a capture a capture sound, and a plain move down.mid.
            if(check)
        	    if(!endgameMode&&moverSide==4){
		                if(canvas.sound.enabled){
                            canvas.sound.play("/pcChech.wav", 1);
				         }
        	    }else{
        	          if(canvas.sound.enabled)
                          canvas.sound.play("/playerChech.wav", 1);
                   }
            else{
           	     if(!wasCapture){
                     if(canvas.sound.enabled)
                         canvas.sound.play("/down.mid", 1);
                    }else{
                     if(!endgameMode&&moverSide==4){
                    	  if(canvas.sound.enabled)
                          canvas.sound.play("/pcci.wav", 1);
                    }else
                         if(canvas.sound.enabled)
                         canvas.sound.play("/ci.wav", 1);
                    }
        	   }
                // The picked piece is released and the move is kept so both its squares stay
                // highlighted.
                selectedPos = 0;
                fromPos = move;
                moved = true;
            }
        }
        return moved;
}

    /**
     * Makes the opponent's reply and returns false when the game ends before or after it, true
     * otherwise; synchronized so one reply runs at a time.
     */
    private synchronized boolean playOpponentTurn() {
    	flashOn=false;
        // The reply waits until drawScreen finishes the check animation, so the animations do not
        // overlap.
        while (checkShown)
        {
           try{
        	   canvas.repaint();
               Thread.sleep(20);
           }catch(InterruptedException e){
              e.printStackTrace();
           }
        }
        // A game ended by the player's move gives resultState 1 in normal play.
        if(tryFinishMove(false))
            return false;
        else
            {
        	// moveMade is set on every reply except the computer's opening move on a flipped
        	// board, and never after the game is over.
        	if(phase != 3&&boardFlipped&&moveCount!=0) {
        		moveMade=true;
        	}else if(phase != 3&&!boardFlipped){
        		moveMade=true;
        	}
        	 moveCount++;
        	 gameState.chooseMove();
             if(!ChessCanvas.heroMode){
             byte captured = gameState.board.field[Board.toOf(gameState.target)];
             // Outside hero mode the chosen move is applied through canMove, with the target
             // square read first to detect a capture.
             boolean legal = gameState.board.canMove(gameState.target);
            fromPos = gameState.target;
            int dest = Board.toOf(fromPos);
            // The cursor is moved onto the reply's destination so the capture animation is drawn
            // there.
            dest =boardFlipped?(Board.flip(dest)): dest;
            cursorCol =(Board.colOf(dest) - 3)+ 0;
            cursorRow =  (Board.rowOf(dest) - 3) + 0 ;
            if (legal)    
            {   wasCapture=false;
                if (captured > 0)
                {   wasCapture=true;
                	attackAnim=true;
                	int cursorPos = Board.indexOf(cursorCol + 3, cursorRow + 3);
    	            animX=(0+ (Board.colOf(cursorPos) - 3) * 27) ;
    	            animY=(boardOffsetY+ (Board.rowOf(cursorPos) - 3) * 28);
                }
            }
                phase = 1;
                phaseCounter = 0;
                needRedraw = true;
                //行棋规则控制
                int check=0;
                if (gameState.board.inCheck())
                {   checkShown = true;
                	check=1;
                    // The checked side's counter is the opposite of the one trySelect raises,
                    // since the reply comes from the other side.
                    if(boardFlipped){
                    if(blackCheckCount<10)
                       blackCheckCount++;
                    }else{
                    if(redCheckCount<10)
                       redCheckCount++;
                    }
                }
            if(check!=0){
          	   // Opponent portrait 4 gets the pc check and capture sounds; a plain reply plays no
          	   // sound here.
          	   if(sideB==4){
                 if(canvas.sound.enabled)
                   canvas.sound.play("/pcChech.wav", 1);
          	   }else{
          		 if(canvas.sound.enabled)
                 canvas.sound.play("/playerChech.wav", 1);
          	   }
            }
            else if(wasCapture){
          	   if(sideB==4){
                 if(canvas.sound.enabled)
                   canvas.sound.play("/pcci.wav", 1);
          	   }
          	   else{
          		 if(canvas.sound.enabled)
                 canvas.sound.play("/ci.wav", 1);
          	   }
            }
            }
            
            //进行一次刷屏
             canvas.repaint();
             	try{
		        Thread.sleep(500);
                }catch(InterruptedException e){
                	e.printStackTrace();
        	    }
             cursorCol=savedCol;
             cursorRow=savedRow;

            // A game ended by the opponent's reply gives resultState 2 in normal play.
            if(tryFinishMove(true))
                return false;
        }
        return true;
    }

    //游戏时菜单控制
    protected final void handleInput() {
        // On the result screen this key returns phase to 0 and opens the pause menu at entry 0.
        if(phase == 3 && canvas.isKeyHeld(3407647)) {
            phase = 0;
            pauseMenuIndex = 0;
            if(pauseMenuIndex == 0) {
                 canvas.sound.play("/back.mid", -1);
            }
            return;
        }
        if(showMessage && canvas.isKeyHeld(3407647)) {
            showMessage = false;
            return;
        }
        // While asking about an undo, only the accept and reject keys are handled; both close the
        // prompt and the operate menu.
        if(askUndo){
        	if(canvas.isKeyHeld(1048576)){
        		boolean stop=true;
        		for(int a=0;a<2;a++)
        		if(undoStack.size()>0)  {
        		// Two passes: if the newest removal triple was made one move before the board's
        		// count, the piece goes back to its square, the triple is popped and board.undo
        		// runs, at most once; every other pass calls board.redo.
        		if(stop&&Integer.parseInt((String)undoStack.elementAt(undoStack.size()-3))==gameState.board.moveCount-1){
        			gameState.board.field[Integer.parseInt((String)undoStack.elementAt(undoStack.size()-2))]=(byte)Integer.parseInt((String)undoStack.elementAt(undoStack.size()-1));
            		for(int b=0;b<3;b++)
            		  undoStack.removeElementAt(undoStack.size()-1);
            		stop=false;
            		 gameState.board.undo();
            		continue;
        			}
        		gameState.board.redo();
        		}else
        		gameState.board.redo();
        		
        		askUndo=false;
        		operateMode=false;
        	}else if(canvas.isKeyHeld(2097152)){
        		askUndo=false;
        		operateMode=false;
        	}
        	return;
        }
        // Menu and board keys are read only after the intro has finished.
        if(paintReady){
        if(pauseMenuIndex >= 0){
        	if(canvas.isKeyHeld(66563)){
        		// The pause menu has two entries, so the index alternates between 0 and 1.
        		pauseMenuIndex=++pauseMenuIndex%2;
        	}
        	if(canvas.isKeyHeld(1056784)){
        		// 再来一局 resets resultState, so the result is read before it.
        		boolean won=resultState==1;
        		// Entry 1 starts over; entry 0 leaves, to state 3 for a free game without
        		// secondIndex and to state 13 otherwise.
        		if(pauseMenuIndex==1){//再来一局
        			if(canvas.sound.enabled)
          			  canvas.sound.stop();
        		    reset();
        		}else if(saveSlot==-1&&secondIndex==-1) {//散打
    		    	if(canvas.sound.enabled){
                        canvas.sound.stop();
                        canvas.sound.play("/back.mid", -1);//返回
                    }
    		    	if(canvas.settingsMode==1)
                	    canvas.loadSettings();
                    canvas.setState((byte)3);
                }else{//残局
        	        if(canvas.sound.enabled){
            	        canvas.sound.stop();
            	        canvas.sound.play("/back.mid", -1);//返回
            	    }
                    canvas.setState((byte)13);
                }
        		// The result goes to recordResult under the stage number modulo 9, from saveSlot
        		// or secondIndex.
        		if(saveSlot!=-1){
                    ScoreRecords.recordResult(saveSlot%9,won);
                    return;
        		}
        		if(saveSlot==-1&&secondIndex!=-1){
        			ScoreRecords.recordResult(secondIndex%9,won);
        		}
			}
    		return;
    	}
        if(optionsOpen){
        	// The three record slots wrap in both directions; confirm stores the game in slot
        	// menuCursor + 1 and reloads the page.
        	if(canvas.isKeyHeld(65538))
	        menuCursor=(++menuCursor)%3;
            else if(canvas.isKeyHeld(1025))
		        menuCursor=(--menuCursor+3)%3;
		    else if(canvas.isKeyHeld(1056784)){
                records.store(menuCursor+1,canvas.level,sideB);
                records.load();
            }else if(canvas.isKeyHeld(2097152)){
		        // Going back reopens the game menu with entry 1 selected, the entry that opened
		        // this page.
		        menuOpen=true;
		        optionsOpen=false;
		        menuCursor=1;
	    }
		return;
        }
        if (menuOpen) {
        // Six entries wrap both ways: from 0, the up step gives (-1 + 6) % 6 = 5.
        if(canvas.isKeyHeld(65538))
	        menuCursor=(++menuCursor)%6;
		else if(canvas.isKeyHeld(1025))
		    menuCursor=(--menuCursor+6)%6;
		else if(canvas.isKeyHeld(1056784)){
			switch(menuCursor){
			 case 0:
			    menuOpen = false;
			    if(canvas.sound.enabled)//继续
	            canvas.sound.stop();
			    break;
			 case 1:
			    // Entry 1 loads the records before opening the record page at its first slot.
			    records.load();
    	        optionsOpen = true;
    	        menuOpen = false;
    	        menuCursor=0;
    	        return;
			 case 2:
			    //打开或者关闭音效系统
			   canvas.sound.enabled=!canvas.sound.enabled;
			   if(canvas.sound.enabled)
			    canvas.sound.play("/back.mid", -1);//播放返回菜单音乐
			   else
			    canvas.sound.stop();
			    // The new sound setting is saved at once.
			    canvas.saveSettings();
			    break;
			 case 3:
                //打开关闭提示
                canvas.showAnimations=!canvas.showAnimations;
                break;
             case 4://再来一局
               if(canvas.sound.enabled)
               canvas.sound.stop();
               if(saveSlot!=-1){
                 // The result is recorded before reset clears resultState.
                 ScoreRecords.recordResult(saveSlot%9,resultState==1);
               }else if(saveSlot==-1&&secondIndex!=-1){
                 ScoreRecords.recordResult(secondIndex%9,resultState==1);
               }
               reset();
               break;
             case 5://返回主菜单
               if(saveSlot!=-1){
                 ScoreRecords.recordResult(saveSlot%9,resultState==1);
               }else if(saveSlot==-1&&secondIndex!=-1){
              	  ScoreRecords.recordResult(secondIndex%9,resultState==1);
               }
                 if(canvas.sound.enabled){
                 canvas.sound.stop();
                 canvas.sound.play("/back.mid", -1);//返回
                 }
                 
             // Returning to the main menu reloads the canvas settings when settingsMode is 1, as
             // the pause menu does.
             if(canvas.settingsMode==1)
                 canvas.loadSettings();
                 canvas.setState((byte)3);

                 //返回主界面
                 break;
			}
    	}
    	return;
    }
        if(operateMode){
		   if(canvas.isKeyHeld(1025)){
			   // Stage games hide entry 0, so the option moves only between 1 and 2; free games
			   // wrap over 0..2.
			   if(saveSlot!=-1){
				   if(operateOption>1)
				       operateOption--;
				   else
					   operateOption=2;
			   }else
		       operateOption=(byte)((--operateOption+3)%3);
			   return;
			   }
		   else if(canvas.isKeyHeld(65538)){
			   if(saveSlot!=-1){
				   if(operateOption<2)
				   operateOption++;
				   else
					   operateOption=1;
			   }else
		       operateOption=(byte)((++operateOption)%3);
			   return;
			   }
		   else if(canvas.isKeyHeld(8208)){
			   switch(operateOption){
			   // Entry 0 asks the game state for a move and highlights it with blinking squares,
			   // clearing any picked piece and hint marks.
			   case 0:
				   operateMode=false;
				   fromIndex=0;
				   for(int i=0;i<9;i++)
				      for(int j=0;j<10;j++)
					      hintGrid[i][j]=0;
			       gameState.chooseMove();
			       fromPos=gameState.target;
			       flashOn=true;
			       break;
			   case 1:
				   fromIndex=0;
				   for(int i=0;i<9;i++)
				       for(int j=0;j<10;j++)
					        hintGrid[i][j]=0;
				   // In hero mode entry 1 ends the game at once with a result decided by whose
				   // turn it is; otherwise it starts removal mode if the budget allows, or shows
				   // message 0.
				   if(ChessCanvas.heroMode){
                     phaseCounter = 0;//认输
                     resultState = gameState.board.turn==1?1:2;
                     phase = 3;
				    }else if(removalsLeft>0){
				      removalsLeft--;
				      selectingTarget=true;
				    }else{
				      messageIndex=0;
				      showMessage=true;
				    }
			       operateMode=false;
			       break;
			   case 2:
				   // Undo needs a move by the player and a game still running; in hero mode it
				   // needs more than 2 board moves and then asks the other player.
				   if(moveMade&&phase != 3){
				   fromIndex=0;
				   for(int i=0;i<9;i++)
					  for(int j=0;j<10;j++)
					       hintGrid[i][j]=0;
				   operateMode=false;
				   boolean stop=true;
				   if(ChessCanvas.heroMode){
				    if(gameState.board.moveCount<=2){
					   messageIndex=1;
				       showMessage=true;
				       askUndo=false;
				       operateMode=false;
				       return;
				   }else{
	        	        askUndo=true;
	        	        }
				   }else
        		   for(int a=0;a<2;a++){
				   // Each of the two passes may undo without history on an early flipped board,
				   // restore a removed piece recorded one move earlier, or call board.redo.
				   if(boardFlipped&&gameState.board.moveCount<=2){
                       gameState.board.undo();
                   }else{
        		   if(undoStack.size()>0)  {
        			if(boardFlipped){
        				if(stop&&Integer.parseInt((String)undoStack.elementAt(undoStack.size()-3))==gameState.board.moveCount-1){
        				   gameState.board.field[Integer.parseInt((String)undoStack.elementAt(undoStack.size()-2))]=(byte)Integer.parseInt((String)undoStack.elementAt(undoStack.size()-1));
            		       for(int b=0;b<3;b++)
            		           undoStack.removeElementAt(undoStack.size()-1);
            		       stop=false;
            		       gameState.board.undo();
            		       continue;
        			    }
        		        gameState.board.redo();
        		     }else{//玩家自己悔棋-白旗
        		     	if(stop&&Integer.parseInt((String)undoStack.elementAt(undoStack.size()-3))==gameState.board.moveCount-1){
        		     		gameState.board.redo();
        		     		System.out.println("还原悔棋");
        		     		stop=false;
        		     		continue;
        		     	}else if(!stop&&Integer.parseInt((String)undoStack.elementAt(undoStack.size()-3))!=gameState.board.moveCount-1){
        		     		System.out.println("还原清子");
                            gameState.board.field[Integer.parseInt((String)undoStack.elementAt(undoStack.size()-2))]=(byte)Integer.parseInt((String)undoStack.elementAt(undoStack.size()-1));
                            for(int b=0;b<3;b++)
                                undoStack.removeElementAt(undoStack.size()-1);
                            gameState.board.undo();
        		     		continue;
        		     	}
        		     	System.out.println("普通悔棋");
                		gameState.board.redo();
                	 }
        		}
        		else{
              gameState.board.redo();//空局情况
              }
        		   }
       		}
        	 }
			   // Without a move by the player message 1 is shown instead.
			   if(!moveMade){
       		       messageIndex=1;
       	           showMessage=true;
       		   }
       	       operateMode=false;
			   break;
		   }
			   return;
		   }
		   else if(canvas.isKeyHeld(2097152))
			operateMode=false;
               return;
		}
        // Outside the result screen this key leaves removal mode or opens the operate menu,
        // preselecting entry 1 in stage games.
        if(canvas.isKeyHeld(2097152))
        if(phase != 3){
			if(selectingTarget)
				selectingTarget=false;
			else{
				if(saveSlot!=-1)
					operateOption=1;
				operateMode=true;
			}
		}
        if(canvas.isKeyHeld(8208) && phase != 2) {
            // In removal mode only a piece in the enemy range is taken: board.undo runs, the
            // triple is pushed with the count after it, the square is cleared, and the opponent
            // replies once the animation ends.
            if(selectingTarget){
            	byte piece=0;
            	int pos=Board.indexOf(cursorCol+3,cursorRow+3);
            	pos=boardFlipped?Board.flip(pos):pos;
            	piece=gameState.board.field[pos];
            	if(boardFlipped?(piece != 0 && piece > 9 && piece <= 15):(piece != 0 && piece > 17 && piece <= 23)){
            	gameState.board.undo();
				undoStack.addElement(String.valueOf(gameState.board.moveCount));
				undoStack.addElement(String.valueOf(pos));
				undoStack.addElement(String.valueOf(gameState.board.field[pos]));
            	gameState.board.field[pos]=0;
				if(canvas.sound.enabled){
                canvas.sound.play("/del.wav", 1);}
            	selectingTarget=false;
            	deleteAnim=true;
            	while(deleteAnim)
            		try{
            		canvas.repaint();
		            Thread.sleep(20);
            		}catch(InterruptedException e){
            		e.printStackTrace();
        	    	} 
                if(!playOpponentTurn()){
            		phaseCounter = 0;
                    phase = 3;
                    needRedraw = true;
            	}
            }
            return;}
          
        	// Every confirm first clears the previous pick, highlight and hint marks.
        	fromIndex = 0;
        	fromPos = 0;
        	for(int i=0;i<9;i++)
        	  for(int j=0;j<10;j++)
        		  hintGrid[i][j]=0;
        	byte piece;
        	int pos=Board.indexOf(cursorCol + 3, cursorRow + 3);
        	pos=boardFlipped?(Board.flip(pos)):pos;
            // A square holding a piece of the side to move becomes the pick, and every one of the
            // 256 destinations that canSelect accepts is marked.
            if(((piece = gameState.board.field[pos]) & Board.sideMask(gameState.board.turn)) != 0)
            {   
                selectedPos = pos;
                for(int i=0;i<256;i++)
                {
                    if(gameState.board.canSelect(Board.moveOf(selectedPos, i)))
                    {
                    	if(!boardFlipped){
                    		fromIndex=pos;
                            hintCol=(Board.colOf( i) - 3) ;
                            hintRow=(Board.rowOf(i) - 3);
                    	}else{
                    		fromIndex=pos;
                    		// On a flipped board marks are mirrored: a destination in grid column
                    		// 1, row 0 is marked at column 7, row 9.
                    		hintCol=8-(Board.colOf( i) - 3) ;
                            hintRow=9-(Board.rowOf(i) - 3);
                    	}
                        if(hintCol>= 0&&hintCol<=8&&hintRow>=0&&hintRow<=9)
                            hintGrid[hintCol][hintRow]=1;
                    }
                }
                return;
            }
            // Otherwise a move from the pick to this square is tried; the opponent replies only
            // when it succeeds, and a game that ends goes to phase 3.
            if(selectedPos > 0 && trySelect(Board.moveOf(selectedPos, pos)) && !playOpponentTurn())
            {
                System.out.println("333333333333333333");
                phaseCounter = 0;
                phase = 3;
                needRedraw = true;
                return;
            }
            return;
        } else
        if(phase != 2 && paintReady&&!checkShown)//键盘控制
        {
        	 int currentRow = cursorRow;
             int currentCol = cursorCol;
             int dx = 0, dy = 0;
             switch(canvas.keysDown)
             {
             case 2:
        	 case 0x10000:
                 dy = 1;
                 break;
             case 1:
        	 case 0x400:
                 dy = -1;
                 break;
             case 4:
        	 case 0x1000:
                 dx = -1;
                 break;
             case 8:
        	 case 0x4000:
                 dx = 1;
                 break;
             case 1048576:
            	 menuOpen = true;
            	if(canvas.sound.enabled){
        			  canvas.sound.stop();
        			  canvas.sound.play("/back.mid", -1);//返回菜单音乐
        		  }
            }
            // Movement wraps around the grid: column 0 minus 1 gives (−1 + 9) % 9 = 8, row 9 plus
            // 1 gives 0.
            currentCol = ((currentCol+ dx) + 9) % 9;
            currentRow = ((currentRow + dy) + 10) % 10;
            cursorCol=currentCol;
            cursorRow=currentRow;
            // The new position is saved so it survives the opponent's reply moving the cursor.
            savedCol=cursorCol;
            savedRow=cursorRow;
        }
        }
    }


}
