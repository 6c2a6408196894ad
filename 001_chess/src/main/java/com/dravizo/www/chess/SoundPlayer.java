package com.dravizo.www.chess;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

   // The sound flag at start
   public static boolean defaultEnabled = true;
   public boolean enabled;
   private Player player;

   /**
    * Plays a .mid or .wav resource; loops -1 repeats it forever. A new tune replaces the one
    * playing.
    */
   public final void play(String resource, int loops) {
      if(!this.enabled) {
         return;
      }

      this.stop();
      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), resource.endsWith(".wav")?"audio/x-wav":"audio/midi");
         this.player.setLoopCount(loops);
         this.player.start();
      } catch (Exception e) {
         ResourceLoader.logException(e);
         this.player = null;
      }
   }

   public final void stop() {
      if(this.player != null) {
         this.player.close();
         this.player = null;
      }
   }
}
