package com.dravizo.www.chess;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Tmpmidlet extends MIDlet {

   private ChessCanvas canvas;

   protected final void startApp() {
      // startApp runs again after a pause; the canvas is made and shown once.
      if(this.canvas == null) {
         this.canvas = new ChessCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
   }

   // Called by ChessCanvas.run when its loop ends
   public final void scheduleDestroy() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
