package com.dravizo.www.gobang;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Ink_GobangMidlet extends MIDlet{
	// The running MIDlet, for platformRequest
	public static Ink_GobangMidlet instance;
	private GameCanvas canvas;

	protected void startApp(){
		instance = this;
		if(canvas == null){
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp(){
	}

	protected void destroyApp(boolean unconditional){
	}

	// Called by GameCanvas.run when its loop ends
	public void exit(){
		destroyApp(true);
		notifyDestroyed();
	}
}
