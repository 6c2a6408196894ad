package com.dravizo.www.chess;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {

   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   // Images by name, kept until the next release()
   private static Hashtable images = new Hashtable();

   /**
    * Loads /name.png once; the name may hold a folder, as in logo/zk.
    */
   public static Image getImage(String name) {
      Image image = (Image)images.get(name);
      if(image == null) {
         try {
            image = Image.createImage("/" + name + ".png");
         } catch (IOException e) {
            throw new RuntimeException("/" + name + ".png");
         }

         images.put(name, image);
      }

      return image;
   }

   public static void release() {
      images.clear();
   }

   public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
      g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws value left to right from x, one w x h cell of the digit strip per digit, gap pixels
    * apart.
    */
   public static void drawDigits(Graphics g, Image digits, int w, int h, int gap, int value, int x, int y) {
      String text = String.valueOf(value);
      for(int i = 0; i < text.length(); ++i) {
         drawRegion(g, digits, (text.charAt(i) - '0') * w, 0, w, h, 0, x + i * (w + gap), y);
      }
   }

   public static void logException(Exception e) {
      e.printStackTrace();
   }

   /**
    * The key bits: UP, DOWN, LEFT, RIGHT and SELECT 0x1..0x10, the number keys 0..9 bits 8..17,
    * the left soft key 0x100000 and the right one 0x200000.
    */
   public static int keyMask(int keyCode) {
      if(keyCode >= 48 && keyCode <= 57) {
         return 256 << keyCode - 48;
      }

      switch(keyCode) {
      case -1:
         return 1;
      case -2:
         return 2;
      case -3:
         return 4;
      case -4:
         return 8;
      case -5:
         return 16;
      case -6:
         return 1048576;
      case -7:
         return 2097152;
      default:
         return 0;
      }
   }
}
