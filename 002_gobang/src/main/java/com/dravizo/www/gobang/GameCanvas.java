/*
 * Runs a game's screens as a single canvas driven by one background thread that steps about every
 * 50 ms. Each pass maps bottom-corner touches to key codes, lets the current state react to keys
 * latched the pass before, latches new key events, advances that state's animation counters, then
 * repaints and sleeps out the rest of the 50 ms. paint draws the current state into a 240x320
 * off-screen buffer and puts it on screen turned a quarter turn. setState swaps the state, empties
 * the image cache and restarts a black fade that battles and the map fade out over later frames.
 * Small integer records in a record store are created on first start and read back to set the
 * payment-related flags.
 */
package com.dravizo.www.gobang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.gm2010;

import com.dravizo.www.chess.ResourceLoader;
import com.dravizo.www.chess.SoundPlayer;

public class GameCanvas extends Canvas implements Runnable{
	private Ink_GobangMidlet midlet;
	/**
	 * Screen-state codes; the values only serve as labels compared in the switch blocks of paint
	 * and run, so their order and gaps mean nothing.
	 */
	private static final byte INTRO 			= 2;
	private static final byte LOGO 			= 0;
	private static final byte MAIN_MENU 			= 3;
	private static final byte HELP 			= 4;
	private static final byte ABOUT 			= 5;
	private static final byte SOUND_SETTINGS 			= 6;
	private static final byte SOUND_QUESTION 			= 1;
	private static final byte PLAYER_BATTLE 			= 7;
	private static final byte ENEMY_BATTLE 			= 8;
	private static final byte MAP 			= 9;
	private static final byte GAME_START 			= 10;
	private static final byte RANK_PAGE 			= 11;
	private static final byte LOCKED_WARNING 			= 12;
	private static final byte EXIT 			= 18;
	private static final byte PAY_MENU1				= 99;

	//按键掩码
	private static final int MASK_UP			= 0x401;
	/**
	 * Each mask ORs several bits from ResourceLoader.keyMask, and isKeyHeld matches when any bit
	 * overlaps, so one mask stands for several keys. MASK_OK (0x202010) is MASK_SELECT plus the
	 * MASK_SOFT_RIGHT bit, and MASK_SELECT contains the MASK_NUM5 bit.
	 */
	private static final int MASK_DOWN			= 0x10002;
	private static final int MASK_LEFT			= 0x1004;
	private static final int MASK_RIGHT			= 0x4008;
	private static final int MASK_NUM5			= 0x2000;
	private static final int MASK_SELECT		= 0x2010;
	private static final int MASK_OK			= 0x202010;
	private static final int MASK_SOFT_LEFT		= 0x100000;
	private static final int MASK_SOFT_RIGHT	= 0x200000;

	private static final byte FONT_TINY = Font.SIZE_SMALL;
	
	public  SoundPlayer sound = null; //声音对象
	private boolean running = true;   //线程标志
	
	private Image buffer;//图片缓冲
	/**
	 * Static, so the current screen is shared by every instance and kept for as long as the class
	 * stays loaded; the constructor still overwrites it with SOUND_QUESTION.
	 */
	private static byte state = LOGO;//游戏状态
	private PlayerBattle playerBattle;
	private EnemyBattle enemyBattle;//敌人对象
	/**
	 * Read from storage in the constructor, then used for the map's unlocked count, the score
	 * shown on the rank page and the reset before a game.
	 */
	LevelProgress progress = new LevelProgress();//关卡进度对象
	private int selectedLevel =0;
	private int enemyLevel =0;
	
	//地图相关
	private int helpFrame =0,helpFrameMax=2,helpTicker=1;
	/**
	 * Grows by 8 each intro frame and shifts the three tiled intro strips to the right.
	 */
	private int scrollOffset=0;
	private int fireFrame=0,fireFrameMax=2,fireTicker=1;
	byte mapSelection=1;
	int unlockedLevel = 1;
	/**
	 * fadeLevel runs from 15 (opaque black) down to 0 (clear), one step per frame while fading is
	 * true; fadeTicker paces those steps.
	 */
	private byte fadeTicker=1,fadeLevel=15;
	private boolean fading=false;
	
	//短信支付相关
	private String storeName = "zzwzqstore";
	private String[] messages ={"斗勇斗狠斗智谋，是本款游戏的宗旨。要战胜至尊王，勇救美女西施，只需连续发送2条短信（2元／条，不含通信费）共计4元，即可终身永久开启所有功能使用.",
			"真实世界里没有后悔药，但是游戏世界里面后悔药是可以助你登上高手峰巅，只需连续发送1条短信（2元／条，不含通信费）共计2元，即可开启此功能使用。是否发送？"};
	/**
	 * Cleared in the constructor when record 1 holds a value below 2; together with paidFlag it
	 * decides whether run counts smsTimer.
	 */
	private static boolean firstRun = true;
	private int smsCount=0;
	public static boolean bonusFlag = false;
	/**
	 * Starts true and is cleared in the constructor only when record 2 holds a value above 0.
	 */
	private static boolean paidFlag = true;//付费成为高级用户的标志

	private int optionIndex =0;
	private byte menuIndex = 0;
	private byte frame=0;         //菜单中移动箭头的位置
	private byte helpPage =0;
	private int introTicks=0;
	private long lastTime;
	private long startTime;
	private int smsTimer =0;
	
	
	//封面缓冲图片
	private static Image splashImage;
	/**
	 * Created once when the class loads; the main menu composes the cover and the highlighted menu
	 * row into it, then copies it into buffer.
	 */
	private static Graphics splashGraphics = (splashImage = Image.createImage(240, 320)).getGraphics();
	
	/**
	 * Loads progress, creates the sound player and the off-screen buffer, makes sure the store
	 * exists, reads the two records and finally starts the loop thread. The thread starts last, so
	 * run never sees a missing buffer or sound object.
	 */
	public GameCanvas(Ink_GobangMidlet midlet){
		//文字菜单字号
		Font.getFont(Font.FACE_MONOSPACE, 0, FONT_TINY);
		
		//sms发短信的图片
		ResourceLoader.getImage("sms").getWidth();
		
		this.midlet = midlet;
		progress.load();//读取进度存档
		progress.init();
		
		sound = new SoundPlayer(); 
		//全屏
		setFullScreenMode(true);
		//读写rms数据
		try{
			RecordStore smsFRecord = RecordStore.openRecordStore("smsrms1", true);
			byte b[] = smsFRecord.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			dis.readBoolean();
			smsFRecord.closeRecordStore();	
			
		}catch(Exception e){
			
		}
		setState(SOUND_QUESTION); //初始的状态
		buffer = Image.createImage(240,320);
		//游戏存档
		int numI = 0;
       	// Both records are written as a 4-byte int 0. They are added only when the store has no
       	// records, which gives record IDs 1 and 2 that readRecordInt reads below.
       	ByteArrayOutputStream baos = new ByteArrayOutputStream();
       	DataOutputStream  dos = new DataOutputStream(baos);
		try {
			dos.writeInt(numI);
			dos.flush();
			byte[] b1 = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(storeName, true); //true表示如果不存在就创建一个
			// A store that already holds records is left untouched, so values saved earlier
			// outlive a restart.
			if (rs.getNumRecords() <= 0) {
				rs.addRecord(b1, 0, b1.length);
				rs.addRecord(b1, 0, b1.length);
			}
			baos.close();
			dos.close();
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//短信存档
		smsCount = this.readRecordInt(1);
		// Worked case for a fresh store: record 1 reads 0, 0 < 2, so firstRun becomes false;
		// record 2 reads 0, so paidFlag stays true and run never counts smsTimer.
		int firI = this.readRecordInt(1);
		if(firI<2){
			System.out.println("smsNumI-------------"+smsCount);
			firstRun = false;
			System.out.println("MainCanvas.MainCanvas()---first = false;");
		}
		
		smsCount = this.readRecordInt(1);
		// Any positive value in record 2 clears paidFlag; together with firstRun being false this
		// turns on smsTimer counting in run.
		int paidI = this.readRecordInt(2);
		if(paidI>0){
			paidFlag = false;
		}
		
		getWidth();
		getHeight();
		
		// From here the loop thread and the system's event thread share this object's fields; only
		// the key masks are guarded by synchronized.
		new Thread(this).start();
	}
	
	/**
	 * Opens the store, creating it if absent, and decodes the first four bytes of the given record
	 * as an int. It returns 0 when the store is empty or when any record-store or I/O error
	 * occurs, so callers cannot tell a stored 0 from a failure.
	 */
	private int readRecordInt(int recordI){
		int readI = 0;
        try{
        	RecordStore smsFRecord = RecordStore.openRecordStore(storeName, true);
			if(smsFRecord.getNumRecords()>0){
	        	
	        	byte b[] = smsFRecord.getRecord(recordI); 			//recordI为记录编号
	        	ByteArrayInputStream bais = new ByteArrayInputStream(b);
	        	DataInputStream dis = new DataInputStream(bais);
	        	
	        	readI = dis.readInt();     //readI的值为整形数
	        	dis.close();
	        	bais.close();
	        } 
        	if (smsFRecord != null) {
        		smsFRecord.closeRecordStore();
        	}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return readI;
	}
	
	/**
	 * Every state change empties the ResourceLoader image cache and restarts the fade at opaque black with
	 * fading on.
	 */
	public final void setState(byte nextState){
		state = nextState;
		ResourceLoader.release();
		fadeLevel = 15;
		fading = true;
	}
	
	/**
	 * Draws only into buffer and copies it to the screen at the end. States that draw no full
	 * background, such as LOCKED_WARNING, therefore paint over whatever the previous frame left in
	 * buffer.
	 */
	protected final void paint(Graphics g){
		Graphics gfx = buffer.getGraphics();
		switch(state){
		case LOGO://程序启动时闪现LOGO
		    gfx.setColor(0xffffff);
	    	gfx.fillRect(0, 0, 240, 320);
		    // Centres the logo: for example a 100-pixel-wide image gets x = (240 - 100) >> 1 = 70.
		    gfx.drawImage(ResourceLoader.getImage("logo"), (240-ResourceLoader.getImage("logo").getWidth()) >> 1, (320-ResourceLoader.getImage("logo").getHeight()) >> 1, 0);
		    break;
		case SOUND_QUESTION://程序进入
			drawSoundMenu(gfx);
			break;
		case INTRO:
			gfx.setColor(0);
        	gfx.fillRect(0, 0, 240, 320);
               
            // Three copies of the 434-pixel strip sit 434 pixels apart, starting 194 pixels left
            // of the edge, so as scrollOffset grows the row slides right with no gap for 1062
            // pixels of scrolling.
            ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("22"), 0, 0, 434, 183, 0, 0+scrollOffset-194, 68);
            ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("22"), 0, 0, 434, 183, 0, 0+scrollOffset-628, 68);
            ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("22"), 0, 0, 434, 183, 0, 0+scrollOffset-1062, 68);
            // helpFrame picks one of the 131-pixel-wide frames of "xh", centred at x = (240 - 131)
            // >> 1 = 54.
            ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("xh"), helpFrame*131, 0, 131,171, 0, (240-131)>>1, 74);
              
            ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("skip"), 0, 0, 27,16, 0, 206, 296);
            break;
		case MAIN_MENU://逐级加载出游戏画面   封面
			splashGraphics.drawImage(ResourceLoader.getImage("ss"), 0, 0, 0);//加载封面图片
			// The menu sheet stacks rows 13 pixels apart, each 12 pixels high; menuIndex 2 takes
			// the row starting at y = 26.
			ResourceLoader.drawRegion(splashGraphics,ResourceLoader.getImage("menu"), 0, menuIndex*13, 49, 12, 0, 96, 290);
			gfx.drawImage(splashImage,0,0,0);
			break;
		case HELP: //游戏帮助
			gfx.drawImage(ResourceLoader.getImage("helpbg"), 0, 0, 0);//加载游戏帮助背景
			gfx.drawImage(ResourceLoader.getImage("help"+helpPage), 15, 66, 0);//加载游戏帮助内容
			ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("bangzhu"), 0, 55, 36,18, 0, 22, 298);//加载退出图片
			// Page 0 shows only the lower arrow, page 2 only the upper one and page 1 both,
			// matching the 0..2 range that run allows for helpPage.
			if(helpPage==0){
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("arrow"), 0, 9, 11, 8,0, 114, 307);
			}else if(helpPage==1){
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("arrow"), 0, 0, 11, 8,0, 114, 298);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("arrow"), 0, 9, 11, 8,0, 114, 307);
			}else{
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("arrow"), 0, 0, 11, 8,0, 114, 298);
			}
			break;
		case ABOUT: //游戏关于
			gfx.drawImage(ResourceLoader.getImage("aboutbg"), 0, 0, 0);
			gfx.drawImage(ResourceLoader.getImage("about"), (240-ResourceLoader.getImage("about").getWidth()) >> 1, 120, 0);
			ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("bangzhu"), 0, 55, 36,18, 0, 22, 298);
			break;
		case SOUND_SETTINGS://声音设置
			drawSoundMenu(gfx);
			break;
		case PLAYER_BATTLE:
			playerBattle.draw(gfx);
			// The fade is drawn after the battle picture so the black overlay covers the whole
			// board.
			if(fading){
				drawFade(gfx);
			}
			break;
		case ENEMY_BATTLE:
			enemyBattle.draw(gfx);
			if(fading){
				drawFade(gfx);
			}
			break;
		case MAP:
			//选关卡
        	ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("map"), 0, 0, 240, 320, 0, 0,0);
        	
        	// Each of the six map entries sets where the flickering fire sits (frame 1 is shifted
        	// one pixel right and one up), which row of the "npc" and "1" sheets to show and which
        	// 59x89 portrait to draw; any other value draws the bare map.
        	switch(mapSelection){
			case 1:
				if(fireFrame ==0){
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 0, 0, 17, 24, 0, 165, 42);
				}else{
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 17, 0, 17, 24, 0, 166, 41);
				}
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("npc"), 0, 59, 50, 15, 0, 3, 260);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("board"), 0, 0, 240, 39, 0, 0, 281);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("1"), 0, 28, 182, 28, 0, 3, 286);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("xs"), 0, 0, 59, 89, 0, 181, 243);
				break;
			case 2:
				if(fireFrame ==0){
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 0, 0, 17, 24, 0, 68, 55);
				}else{
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 17, 0, 17, 24, 0, 69, 54);
				}
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("npc"), 0, 74, 50, 15, 0, 3, 260);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("board"), 0, 0, 240, 39, 0, 0, 281);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("1"), 0, 57, 182, 28, 0, 3, 286);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fl"), 0, 0, 59, 89, 0, 181, 231);
				break;
			case 3:
				if(fireFrame ==0){
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 0, 0, 17, 24, 0, 80, 118);
				}else{
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 17, 0, 17, 24, 0, 81, 117);
				}
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("npc"), 0, 30, 50, 15, 0, 3, 260);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("board"), 0, 0, 240, 39, 0, 0, 281);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("1"), 0, 0, 182, 28, 0, 3, 286);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("qww"), 0, 0, 59, 89, 0, 181, 231);
				break;
			case 4:
				if(fireFrame ==0){
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 0, 0, 17, 24, 0, 156, 156);
				}else{
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 17, 0, 17, 24, 0, 157, 155);
				}
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("npc"), 0, 45, 50, 15, 0, 3, 260);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("board"), 0, 0, 240, 39, 0, 0, 281);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("1"), 0, 113, 182, 28, 0, 3, 286);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("yzz"), 0, 0, 59, 89, 0, 181, 231);
				break;
			case 5:
				if(fireFrame ==0){
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 0, 0, 17, 24, 0, 35, 216);
				}else{
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 17, 0, 17, 24, 0, 36, 215);
				}
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("npc"), 0, 15, 50, 15, 0, 3, 260);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("board"), 0, 0, 240, 39, 0, 0, 281);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("1"), 0, 85, 182, 28, 0, 3, 286);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("tyzr"), 0, 0, 59, 89, 0, 181, 231);
				break;
			case 6:
				if(fireFrame ==0){
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 0, 0, 17, 24, 0, 140, 233);
				}else{
					ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("fire"), 17, 0, 17, 24, 0, 141, 232);
				}
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("npc"), 0, 0, 50, 15, 0, 3, 260);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("board"), 0, 0, 240, 39, 0, 0, 281);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("1"), 0, 141, 182, 28, 0, 3, 286);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("nhgy"), 0, 0, 59, 89, 0, 181, 231);
				break;
			default:
				break;
        	}
			if(fading){
				drawFade(gfx);
			}
			break;
		case GAME_START: //游戏开始界面
			gfx.drawImage(ResourceLoader.getImage("probg"), 0, 0, 0);
			// optionIndex 0 puts the hand at x 53 with the first colour tile; 1 moves it to x 173
			// and takes column 43, row 49 of the "color" sheet.
			if(optionIndex==0){
				gfx.drawImage(ResourceLoader.getImage("shou"), 53, 227, 0);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("color"), 0, 0, 43, 49,0, 100, 63);
			}else{
				gfx.drawImage(ResourceLoader.getImage("shou"), 173, 227, 0);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("color"), 43, optionIndex*49, 34, 49,0, 106, 63);
			}
			gfx.drawImage(ResourceLoader.getImage("qd"), 182, 298, 0);
			ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("bangzhu"), 0, 55, 36,18, 0, 22, 298);
			break;
		case RANK_PAGE://棋力等级页
			gfx.drawImage(ResourceLoader.getImage("beijing02"), 0, 0, 0);
			gfx.drawImage(ResourceLoader.getImage("gaoshi02"), 7, 27, 0);
			gfx.drawImage(ResourceLoader.getImage("qd"), 102, 284, 0);
			// Below the score of rankScores[18] the page shows rank glyphs, the stored score and
			// the points still needed; at or above it, one fixed image replaces the rank and the
			// score to next rank is omitted.
			if(progress.getScore() <progress.rankScores[18]){
				// Glyph column for the rank: rank 3 gives 3/8 == 0, so 9 - 3 - 1 = 5 and x = 95;
				// rank 10 gives 10 % 8 = 2 and x = 38. The second glyph starts at 171 and moves
				// one 19-pixel cell for every 9 ranks.
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("num"), 19*((progress.getRank()/8==0)?(9-progress.getRank()-1):progress.getRank()%8), 0, 19,11, 0, 128, 155);
				ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("num"), 171+19*(progress.getRank()/9), 0, 19,11, 0, 143, 155);
				drawNumber(gfx, selectedLevel, 115, 190);
				drawNumber(gfx, progress.getScoreToNextRank(), 153, 222);
			}else{
				gfx.drawImage(ResourceLoader.getImage("qisheng"), 123, 155, 0);
				drawNumber(gfx, selectedLevel, 115, 190);
			}
			break;
        case LOCKED_WARNING:
        	// No background is drawn, so this banner lies over the last map frame still held in
        	// buffer.
        	ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("warning"), 0, 0, 182, 39, 0, 29, 140);
			break;
        case EXIT:
        	this.running = false;
        	break;
        case PAY_MENU1:
        	gfx.drawImage(ResourceLoader.getImage("ss"), 0, 0, 0);
        	break;
        default:
		}
		// Transform 5 is the MIDP quarter-turn rotation, so the 240x320 buffer appears as a
		// 320x240 picture; pointerPressed maps touch points back with the same turn.
		g.drawRegion(buffer, 0, 0, 240, 320, 5, 0, 0, 0);//显示缓冲区图片
	}

	/**
	 * Shared by the first-start sound question and the settings screen, which differ only in the
	 * state run moves to after a choice.
	 */
	private static void drawSoundMenu(Graphics gfx) {
		gfx.drawImage(ResourceLoader.getImage("beijing02"), 0, 0, 0);
		ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("sound"), 0, 0, 162,26, 0, 39, 210);
		ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("sound"), 0, 26, 15,19, 0, 196, 287);
		ResourceLoader.drawRegion(gfx,ResourceLoader.getImage("sound"), 15, 26, 15,19, 0, 23, 287);
	}
	
	
	
	/**
	 * Maps fadeLevel to a black pixel whose alpha byte is fadeLevel * 0x11, for example 15 to 0xff
	 * (opaque) and 8 to 0x88. Any level outside 0..15 is logged and draws nothing.
	 */
	private void drawFade(Graphics g){
		int width=240,height=320,x=0,y=0,alpha_color=0;
		switch(fadeLevel){
		case 0:	alpha_color = 0x00000000;	break;
		case 1:	alpha_color = 0x11000000;	break;
		case 2:	alpha_color = 0x22000000;	break;
		case 3:	alpha_color = 0x33000000;	break;
		case 4:	alpha_color = 0x44000000;	break;
		case 5:	alpha_color = 0x55000000;	break;
		case 6:	alpha_color = 0x66000000;	break;
		case 7:	alpha_color = 0x77000000;	break;
		case 8:	alpha_color = 0x88000000;	break;
		case 9:	alpha_color = 0x99000000;	break;
		case 10:alpha_color = 0xaa000000;	break;
		case 11:alpha_color = 0xbb000000;	break;
		case 12:alpha_color = 0xcc000000;	break;
		case 13:alpha_color = 0xdd000000;	break;
		case 14:alpha_color = 0xee000000;	break;
		case 15:alpha_color = 0xff000000;   break;
		default:
			System.out.println("alpha_color state is error");
			return;
		}
		// A full 240x320 array (76,800 ints) is filled on every call, so a fade costs this much
		// memory each frame it is shown.
		int rgb[] = new int[width*height];	//图片所有像素点数组
		int length = rgb.length;
		for(int i=0;i<length;i++){
			rgb[i] = alpha_color; //图片所有像素点数组赋值
		}
		// processAlpha true makes drawRGB blend the black over the buffer instead of replacing it,
		// and scan length 240 matches the buffer's row width.
		g.drawRGB(rgb, 0, 240, x, y, width, height, true);
	}
	
	/**
	 * Loops until running is cleared by the EXIT state or by menu entry 6. The input switch acts
	 * on keys latched in the previous pass, before this pass's latch, so a key press takes effect
	 * one frame after it arrives.
	 */
	public final void run(){
		while(running){
			try{
				long cmTime = System.currentTimeMillis();
				
				//触屏左下角、右下角模拟软键
				if((pointerReady)&&(pointerX<touchWidth)&&(pointerX>0)&&(pointerY<320)&&(pointerY>320-touchHeight)){pointerReady=false;keyPressed(-6);}
				if((pointerReady)&&(pointerX>240-touchWidth)&&(pointerX<240)&&(pointerY<320)&&(pointerY>320-touchHeight)){pointerReady=false;keyPressed(-7);}
				
				
				//新的按键接口部分
				switch(state){
					case SOUND_QUESTION://声音开关选择
						// The right soft key turns sound on and starts the first track, looping
						// (-1); the left one turns it off. Either choice leads to the intro.
						if(isKeyHeld(MASK_SOFT_RIGHT)){
							sound.enabled=true;
							sound.play("/bgmusic1.mid",-1);
							setState(INTRO);
						}else if(isKeyHeld(MASK_SOFT_LEFT)){
							//关闭声音
							sound.enabled=false;
							sound.stop();
							setState(INTRO);//等待玩家输入
						}
					
						break;
					case INTRO://程序进入   封面
						// The non-short-circuit | calls isKeyHeld for both masks; either key skips
						// the rest of the intro.
						if(isKeyHeld(MASK_SOFT_RIGHT)|isKeyHeld(MASK_NUM5)){
							setState(MAIN_MENU);	//等待玩家输入
						}
						break;
					case MAIN_MENU://程序进入   进入主菜单
						if(isKeyHeld(MASK_UP)){ //按上键
		                   // menuIndex is kept within 0..5 here; resetting frame restarts the
		                   // arrow animation that the update switch counts up to 14.
		                   if(menuIndex>0){
		                       menuIndex--;
		                       frame=0;
		                   }
		               }else if(isKeyHeld(MASK_DOWN)){//按下键
		                   if(menuIndex<5){
		                       menuIndex++;
		                       frame=0;
		                   }
		               }else if(isKeyHeld(MASK_OK)){
		                   frame=0;
		                   switch(menuIndex){
		                       case 0: //进入关卡选择界面
		                    	   optionIndex=0;
		                    	   unlockedLevel = progress.getUnlockedLevel();
		                    	   setState(MAP);
		                           break;
		                       case 1: //进入游戏开始界面
		                           optionIndex=0;
		                           frame=15;
		                           menuIndex =0;
		                           try{
		                              // The stored score is kept in selectedLevel, which the rank
		                              // page later prints.
		                              selectedLevel = progress.getScore();  //进度显示,加载存档value
		                           }catch(Exception ex){
		                        	   ex.printStackTrace();
		                           }
		                          
		                           progress.prepareGame();
		                           
		                           setState(GAME_START);
		                           break;
		                       case 2://进入游戏帮助
		                            helpPage = 0;
		                    	    menuIndex =0;
		                            setState(HELP);
		                       		break;
		                       case 3:  //音乐设置
		                    	   menuIndex =0;
		                    	   setState(SOUND_SETTINGS);
			    	               break;
		                       case 4: //进入程序关于
			                       	menuIndex =0;
			                       	setState(ABOUT);
				                    break;
		                       case 5:  //退出游戏
		                    	   menuIndex =0;
		                    	   setState(EXIT);
		                    	   break;
		                       case 6://游戏推荐
		                    	   try{
								       ((MIDlet) Ink_GobangMidlet.instance).platformRequest("http://portal.example/com.php?id=36&gz=CHANNEL_ID");
								       this.running = false;
		                    	   }catch(ConnectionNotFoundException e){
		                    		   e.printStackTrace();
			                    	    System.out.println("Open URL fail");
			                    	    this.running = false;
		                    	   }
									break;
		                       default:
		                       }
		               }
		               break;
					case HELP:
						//游戏帮助
						if(isKeyHeld(MASK_UP)){//上一页
							if(helpPage > 0){helpPage --;};
						}else if(isKeyHeld(MASK_DOWN)){//下一页
							if(helpPage<2){helpPage ++;};
						}else if(isKeyHeld(MASK_SOFT_LEFT)){//主菜单
							setState(MAIN_MENU);
						}
						break;
					case ABOUT:
						//关于游戏界面
						if(isKeyHeld(MASK_SOFT_LEFT)){
							setState(MAIN_MENU);
						}
						break;
					case SOUND_SETTINGS://游戏设置界面
						if(isKeyHeld(MASK_SOFT_RIGHT)){
							sound.enabled=true;
							sound.play("/bgmusic1.mid",-1);
							setState(MAIN_MENU);	//等待玩家输入
						}else if(isKeyHeld(MASK_SOFT_LEFT)){
							//关闭声音
							sound.enabled=false;
							sound.stop();
							setState(MAIN_MENU);//等待玩家输入
						}
						break;
					case PLAYER_BATTLE:
						playerBattle.handleInput();
						break;
					case ENEMY_BATTLE:	//对战时可以操作棋盘
						if(!fading){//控制画面过渡切换时不能下子
							enemyBattle.handleInput();	
						}
						break;
					case MAP:
		               if(!fading){
		            	   if(isKeyHeld(MASK_UP)){ //向上移动解锁游戏
			            	   // Pre-decrement then clamp: at 1, --mapSelection gives 0, which is
			            	   // below 1, so it is set back to 1; the DOWN branch caps at 6 the
			            	   // same way.
			            	   mapSelection = (--mapSelection<1)?1:mapSelection;
		                   }else if(isKeyHeld(MASK_DOWN)){
		                	   mapSelection = (++mapSelection>6)?6:mapSelection;
		                   }else if(isKeyHeld(MASK_OK)){
		                       // state is assigned directly instead of through setState, so the
		                       // image cache is kept and no fade restarts; the warning then draws
		                       // over the map frame still in buffer.
		                       if(mapSelection >unlockedLevel){ //如个未解开的地图,就显示警告对费的界面
		                           state=LOCKED_WARNING;
		                           break;
		                       }else{
		                           frame=0;
		                           // A new PlayerBattle is built for every map entry, always with
		                           // 0 as its second argument, no matter which map entry is
		                           // chosen.
		                           playerBattle =  new PlayerBattle(this, 0);
		                           playerBattle.init();
		                           setState(PLAYER_BATTLE);
		                           break;
		                       }
		                   }else if(isKeyHeld(MASK_SOFT_LEFT)){
		                       setState(MAIN_MENU);
		                   }
		               }
		               break;
					case GAME_START: //游戏开始界面
	               	   if(isKeyHeld(MASK_LEFT)){
	               		   if(optionIndex>0){
	               			   optionIndex --;
	                		   frame=0;
	               		   }
		                    }else if(isKeyHeld(MASK_RIGHT)){
		                    	if(optionIndex<1){
		                    		optionIndex ++;
		                    		frame=0;
		                    	}
			               }else if(isKeyHeld(MASK_OK)){
			                	// The chosen option (0 or 1) is passed to EnemyBattle as its level
			                	// once RANK_PAGE is confirmed with MASK_SELECT.
			                	enemyLevel = optionIndex;
		                        optionIndex=0;
			                    setState(RANK_PAGE);
				           }else if(isKeyHeld(MASK_SOFT_LEFT)){
			                    setState(MAIN_MENU);
						}					
	                break;
					case RANK_PAGE://确认后进入对战
		               	if(isKeyHeld(MASK_SELECT)){
		               		enemyBattle = new EnemyBattle(this, enemyLevel);
		               		enemyBattle.init();
		               		setState(ENEMY_BATTLE);
		               	}
		               break;
					case LOCKED_WARNING://警告界面
		               if(isKeyHeld(MASK_OK)){
		                    setState(MAP);
		                    optionIndex =0;
		               }
		               break;
		            case PAY_MENU1:
		               if(isKeyHeld(MASK_SOFT_LEFT)){
		            	   setState(LOGO);
		               }else if(isKeyHeld(MASK_SOFT_RIGHT)){
		            	   setState(EXIT);
		               }
		               break;
					case EXIT:
						break;
				}
				
				
					// Latch input once per frame. Presses and releases collected by the key
					// callbacks move into keysCurrent and keysPrevious, then the pending masks are
					// cleared. Each press is therefore seen for exactly one frame, by the input
					// switch of the next loop pass. The key callbacks wait while this runs, so no
					// press is lost between the copy and the clear.
					synchronized(this){
					keysCurrent  = keysPendingDown;
					keysPrevious = keysPendingUp;
					keysHeld    |= keysCurrent;
					keysHeld    &=~keysPrevious;
					keysPendingDown = keysPendingUp = 0;
					}
					
					//游戏核心循环部分
					System.out.println("GameState的值为：------"+state);
					switch(state){
					case LOGO: //程序启动时闪现LOGO
						// startTime is used here as a frame counter, not a time: after 31 frames
						// (about 1.5 s at 50 ms each) the logo gives way to the sound question.
						startTime+=1;
						if(startTime > 30){
							setState(SOUND_QUESTION);
						}
		                break;
					case INTRO:
						// The intro ends on its own after 109 frames, about 5.5 s, unless a key
						// skips it first.
						if(introTicks<108){
							introTicks++;
						}else{
							setState(MAIN_MENU);
						}
						helpTicker++;
						// helpTicker starts at 1 and must pass helpFrameMax (2), so helpFrame
						// advances every 2 frames and wraps from 6 back to 0.
						if(helpTicker> helpFrameMax ){
							helpTicker = 1;
							helpFrame = (++helpFrame>6)?0:helpFrame;
						}
		                scrollOffset += 8;
		                break;
					case MAIN_MENU:
		                if(frame<14){ frame++;}//加载闪动的箭头图片         
						break;
					case PLAYER_BATTLE:
						// Turns the 1-based cursor row and column into a flat board index. An
						// occupied cell freezes the cursor on frame 0; otherwise it cycles 0..2
						// every cursorDelay ticks. Index 0 skips the occupancy test and always
						// animates.
						int offset = playerBattle.boardSize *(playerBattle.cursorRow-1)+ playerBattle.cursorCol-1;
						if( offset >0){
		            		if(playerBattle.board[playerBattle.boardSize * (playerBattle.cursorRow-1) + playerBattle.cursorCol-1] !=0){
		            			playerBattle.cursorFrame =0;
		            		}else{
		            			if(++playerBattle.cursorTicker>playerBattle.cursorDelay){
				            		playerBattle.cursorTicker=1;
				            		playerBattle.cursorFrame =(++playerBattle.cursorFrame>2)?0:playerBattle.cursorFrame;
				              	}
		            		}
		            	}else{
		           			if(++playerBattle.cursorTicker>playerBattle.cursorDelay){
			            		playerBattle.cursorTicker=1;
			                	playerBattle.cursorFrame =(++playerBattle.cursorFrame>2)?0:playerBattle.cursorFrame;
			              	}
		            	}
		            	++playerBattle.blinkTicker;
		            	// The blink toggles between frames 0 and 1 every 2 frames, and only while
		            	// the static PlayerBattle.stage is below 3.
		            	if((playerBattle.blinkTicker)>2 && PlayerBattle.stage<3){
		            		playerBattle.blinkTicker = 1;
		            		playerBattle.blinkFrame = (++playerBattle.blinkFrame>1)?0:playerBattle.blinkFrame;
		            	}
						if(fading){
		           			// fadeTicker starts at 1, so ++fadeTicker > 1 holds on every frame:
		           			// fadeLevel drops by one per frame and the fade from 15 to 0 takes 15
		           			// frames, about 0.75 s.
		           			if(++fadeTicker > 1){
		            			fadeLevel--;
		            			fadeTicker = 1;
		            			if(fadeLevel == 0){
		            				fading = false;
		            			}
		            		}
		           		}
		            	break;
					case ENEMY_BATTLE:
						int offset1 = enemyBattle.boardSize * (enemyBattle.cursorRow-1) + enemyBattle.cursorCol -1;
						if( offset1 > 0){
		               		if(enemyBattle.board[enemyBattle.boardSize * (enemyBattle.cursorRow-1) + enemyBattle.cursorCol - 1] !=0){
		               			enemyBattle.cursorFrame =0;
		               		}else{
		               			if(++enemyBattle.cursorTicker>enemyBattle.cursorDelay){
		                		enemyBattle.cursorTicker=1;
		                    		enemyBattle.cursorFrame =(++enemyBattle.cursorFrame>2)?0:enemyBattle.cursorFrame;
		                    	}
		               		}
		               	}else{
		               		if(++enemyBattle.cursorTicker>enemyBattle.cursorDelay){
		                		enemyBattle.cursorTicker=1;
		                    	enemyBattle.cursorFrame =(++enemyBattle.cursorFrame>2)?0:enemyBattle.cursorFrame;
		                    }
	                	}
	                // Idle for effectDelay ticks, then the effect turns on with offset 17 and
	                // steps effectFrame through 2, 3 and back to 1 at effectFrameDelay intervals;
	                // reaching 1 turns it off and zeroes the offset.
	                if(!enemyBattle.effectOn){
	                    if(++enemyBattle.effectTicker>enemyBattle.effectDelay){
	                        enemyBattle.effectOn=true;
	                        enemyBattle.effectTicker=1;
	                        enemyBattle.effectOffset=17;
	                    }
	                }else {    /**特效显示*/
	                	if(++enemyBattle.effectFrameTicker>enemyBattle.effectFrameDelay){
	                        enemyBattle.effectFrame=(++enemyBattle.effectFrame>3)?1:enemyBattle.effectFrame;
	                        enemyBattle.effectFrameTicker=1;
	                        if(enemyBattle.effectFrame==1){
	                            enemyBattle.effectOffset=0;
	                            enemyBattle.effectOn=false;
	                        }
	                    }
	                }
	                // clockTicker is incremented before the game-over test, so it keeps counting
	                // after the game ends, but timeLeft only drops, once every clockDelay frames,
	                // while the game is still running.
	                if(++enemyBattle.clockTicker>enemyBattle.clockDelay && !enemyBattle.isGameOver()){
	                    enemyBattle.clockTicker=1;
	                    enemyBattle.timeLeft--;
	                }
	                // Result 2 when playerColor is 0, otherwise 1; the branch is skipped once
	                // ended is true, so it runs no further after that flag is set.
	                if(enemyBattle.isGameOver() && !enemyBattle.ended){
	                    if(enemyBattle.playerColor==0){
	                        enemyBattle.result = 2;
	                        enemyBattle.endFrame=1;
	                        enemyBattle.endGame();
	                        sound.play("/over.mid", 1);
	                    }else{
	                        enemyBattle.result = 1;
	                        enemyBattle.endFrame=1;
	                        enemyBattle.endGame();
	                		sound.play("/over.mid", 1);
	                    }
                	}
	                if(fading){
	           			if(++fadeTicker > 1){
	            			fadeLevel--;
	            			fadeTicker = 1;
	            			if(fadeLevel == 0){
	            				fading = false;
	            			}
	            		}
	           		}
	                	break;
					case MAP:
						if(frame<14){ frame++;}
	            		++fireTicker;
		                if(fireTicker>fireFrameMax){
		                	fireTicker = 1;
		                    fireFrame = (++fireFrame>1)?0:fireFrame;
		                }
		                if(fading){
		           			if(++fadeTicker > 1){
		            			fadeLevel--;
		            			fadeTicker = 1;
		            			if(fadeLevel == 0){
		            				fading = false;
		            			}
		            		}
		           		}
	            		break;
					case GAME_START: //游戏开始界面
		          		if(frame<14){ frame++;}
		          		break;
					case EXIT:
						this.running = false;
	            		break;
					}
			this.repaint();
			this.serviceRepaints();
			// Forces a collection when less than 300 KB of heap is free, which the per-frame fade
			// arrays can bring about.
			if(Runtime.getRuntime().freeMemory() < 300*1024){
				System.gc();
        	}
		
			// Counts frames only for a run that is not the first and when paidFlag is false.
			if(!firstRun && !paidFlag){//不是第一次，并且不是付费用户
				System.out.println("sMStimeI的值为：===="+smsTimer);
				smsTimer++;
			}
			
			lastTime = System.currentTimeMillis();
			// Each pass is padded to 50 ms, about 20 frames per second; a pass that already took
			// longer runs the next one at once without sleeping.
			if(cmTime+50 > lastTime){//默认FPS = 20
				Thread.sleep(cmTime+50-lastTime);//超出帧间隔,则延时
			}
			}catch(InterruptedException ie){}
		}
		// Runs once after the loop ends: frees cached images, stops the music and asks the midlet
		// to exit.
		ResourceLoader.release();
		sound.stop();
		midlet.exit();
	}
	
	protected final void hideNotify(){
		// When gm2010.zz() returns true the method returns before stopping the music.
		if(gm2010.zz())return;
		//虚拟机最小化本程序时自动执行此行代码
	    if(sound.enabled){
	        sound.stop();//停止音乐
	    }
	}
	
	protected final void showNotify(){
		// On return to view, battle screens resume the game-over tune if either battle has a
		// result and the battle track otherwise; every other screen restarts the first track, all
		// only when sound is enabled.
		if(sound.enabled){
			if(state == ENEMY_BATTLE ||state == PLAYER_BATTLE ){
                if((playerBattle != null && playerBattle.result!=0) || (enemyBattle != null && enemyBattle.result!=0)){
                    sound.play("/over.mid", 1);
                }else{
                    sound.play("/bgmusic2.mid", -1);
                }
            }else{
                sound.play("/bgmusic1.mid", -1);//重新开启音乐
            }
		}
	}
	
	//绘制数字
	public static void drawNumber(Graphics g,int number,int x,int y){
    	  // Right-aligns the number in six 9-pixel cells ending at x + 45, with glyph 10 (column
    	  // 90) as the minus sign. Trace for 123: the loop draws 2 at x + 36 and 1 at x + 27, then
    	  // the last line draws 3 at x + 45; for -42 it draws 4 at x + 36, the minus at x + 27 and
    	  // 2 at x + 45. Numbers longer than six digits run left of x.
    	  int num = number < 0 ? -number : number, displayIndex = 0;
		  while (num / 10 != 0) {
			displayIndex++;
			num /= 10;
            ResourceLoader.drawRegion(g, ResourceLoader.getImage("num2"), 9 * (num % 10), 0, 9, 13, 0, x+(5-displayIndex)*9, y);//显示图片数字
        }
        if (displayIndex != 0 && number < 0) ResourceLoader.drawRegion(g, ResourceLoader.getImage("num2"), 90, 0, 9, 13, 0, x+(5-displayIndex)*9-9, y);
        if (displayIndex == 0 && number < 0) ResourceLoader.drawRegion(g, ResourceLoader.getImage("num2"), 90, 0, 9, 13, 0, x + 5*9-9, y);
        ResourceLoader.drawRegion(g, ResourceLoader.getImage("num2"), 9 * (Math.abs(number) % 10), 0, 9, 13, 0, x+5*9, y);//显示图片数字
	}
	
	protected final synchronized void keyPressed(int keyCode) {
		// Runs on the event thread and locks the same monitor as run's latch block, so a press is
		// never lost between the copy and the clear.
		keysPendingDown |= ResourceLoader.keyMask(keyCode);//保存所有按下的键
	}
	
	protected final synchronized void keyReleased(int keyCode) {
		keysPendingUp |= ResourceLoader.keyMask(keyCode);
	}
	
	//输入响应
	public final boolean isKeyHeld(int keyMask) {
		// Tests only keysCurrent, the presses latched in the last pass, so it is true for one
		// frame per press however long the key is held.
		if ((keysCurrent & keyMask) != 0) {//判断本帧按下的键
			return true;
		} else {
			return false;
		}
	}

	protected final void pointerPressed(int x, int y){
		// Only records the position. The corner check in run acts after release, through
		// pointerReady. The picture is the buffer turned a quarter turn, so the screen's (x, y)
		// is the buffer's (y, 319 - x), where the corners are tested.
		pointerX = y;
		pointerY = 319 - x;
		System.out.println("x:"+x+"\ty:"+y);
	}
	
	protected final void pointerReleased(int x, int y){
		pointerX = -1;
		pointerY = -1;
		pointerReady = true;
	}
	
	/**
	 * keysPendingDown and keysPendingUp gather events between frames; keysCurrent and keysPrevious
	 * hold the presses and releases latched this frame; keysHeld adds presses and drops releases
	 * from frame to frame.
	 */
	private int keysHeld,keysCurrent,keysPrevious,keysPendingDown,keysPendingUp;
	/**
	 * Coordinates are in the turned buffer's space; -1 marks no active touch, and the 60-pixel
	 * sizes set the corner areas that run tests.
	 */
	private int pointerX=-1,pointerY = -1,touchHeight = 60,touchWidth = 60;
	private boolean pointerReady=true;
}
