import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// animations of the sheets /animsN: ids are sheet << 10 | anim, frames are regions of the sheet's image
public final class Sprite {
   public static final int sheetCount = 8;
   // the loading bar runs from 0 to 600
   public static int loadProgress;
   // frames advance while they are painted
   public static boolean advancing = true;
   private static int flags;
   private static Image[] images = new Image[sheetCount];
   private static int[] bandHeights = new int[sheetCount];
   private static int[] paletteCounts = new int[sheetCount];
   private static byte[][] defaultPalettes = new byte[sheetCount][];
   // per sheet and anim: 8 shorts a frame: sx, sy, offX, offY, w, h, box, action box
   private static short[][][] frames = new short[sheetCount][][];
   public int animId;
   public int frame;
   public boolean visible = true;
   public boolean animating = true;
   public boolean oneShot;

   public Sprite(int animId) {
      this.animId = animId;
   }

   public static void loadSheet(String path, int sheet) {
      try {
         DataInputStream in = new DataInputStream(Main.openResource(path + sheet + ".dat"));
         flags |= in.readShort();
         paletteCounts[sheet] = in.readByte();
         bandHeights[sheet] = in.readShort();
         int count = in.readShort();
         short[][] anims = new short[count][];
         byte[] defaults = new byte[count];

         for(int a = 0; a < count; ++a) {
            defaults[a] = in.readByte();
            anims[a] = new short[in.readByte() * 8];

            for(int i = 0; i < anims[a].length; ++i) {
               anims[a][i] = in.readShort();
            }
         }

         in.close();
         images[sheet] = Image.createImage(path + sheet + ".png");
         frames[sheet] = anims;
         defaultPalettes[sheet] = defaults;
      } catch (Exception e) {
         e.printStackTrace();
      }

      if ((loadProgress += 100) > 599) {
         loadProgress = 599;
      }

      Main.canvas.paintNow();
   }

   public static boolean isLoaded(int sheet) {
      return images[sheet] != null;
   }

   public static void unloadSheet(int sheet) {
      images[sheet] = null;
      frames[sheet] = null;
      defaultPalettes[sheet] = null;
   }

   // keeps the UI sheet the menus draw with
   public static void unloadAll() {
      for(int sheet = 1; sheet < sheetCount; ++sheet) {
         unloadSheet(sheet);
      }
   }

   public static boolean hasFlag(int flag) {
      return (flags & flag) != 0;
   }

   private static short[] anim(int animId) {
      return frames[animId >> 10][animId & 1023];
   }

   public static void drawFrame(Graphics g, int x, int y, int animId, int frame, int palette) {
      int sheet = animId >> 10;
      if (images[sheet] != null) {
         short[] f = anim(animId);
         int o = frame * 8;
         g.drawRegion(images[sheet], f[o], f[o + 1] + palette % paletteCounts[sheet] * bandHeights[sheet], f[o + 4], f[o + 5], 0, x + f[o + 2], y + f[o + 3], 20);
      }
   }

   // {offX, offY, w, h} of a frame around the point it is drawn at
   public static int[] frameRect(int animId, int frame) {
      short[] f = anim(animId);
      int o = frame * 8;
      return new int[]{f[o + 2], f[o + 3], f[o + 4], f[o + 5]};
   }

   public static int frameWidth(int animId, int frame) {
      return anim(animId)[frame * 8 + 4];
   }

   public static int frameHeight(int animId, int frame) {
      return anim(animId)[frame * 8 + 5];
   }

   // the /common.dat box that belongs to a frame
   public static int frameBox(int animId, int frame) {
      return anim(animId)[frame * 8 + 6];
   }

   // the box around all frames of an anim
   public static int[] animBounds(int animId) {
      short[] f = anim(animId);
      int left = 32767;
      int top = 32767;
      int right = -32768;
      int bottom = -32768;

      for(int o = 0; o < f.length; o += 8) {
         left = Math.min(left, f[o + 2]);
         top = Math.min(top, f[o + 3]);
         right = Math.max(right, f[o + 2] + f[o + 4]);
         bottom = Math.max(bottom, f[o + 3] + f[o + 5]);
      }

      return new int[]{left, top, right - left, bottom - top};
   }

   public static int frameCount(int animId) {
      return anim(animId).length / 8;
   }

   public static int defaultPalette(int animId) {
      return defaultPalettes[animId >> 10][animId & 1023];
   }

   public void reset() {
      frame = 0;
      animating = true;
      oneShot = false;
   }

   public void paint(Graphics g, int x, int y, int palette) {
      if (visible) {
         drawFrame(g, x, y, animId, frame, palette);
      }

      if (advancing && animating) {
         tick();
      }
   }

   // one frame on: a one-shot stops on its last frame, the others wrap
   public void tick() {
      if (frame + 1 < frameCount(animId)) {
         ++frame;
      } else if (oneShot) {
         animating = false;
      } else {
         frame = 0;
      }
   }

   public Sprite copy() {
      Sprite copy = new Sprite(animId);
      copy.frame = frame;
      copy.visible = visible;
      copy.animating = animating;
      copy.oneShot = oneShot;
      return copy;
   }

   // the /common.dat box of the current frame's action, 4095 when it has none
   public int actionBox() {
      return anim(animId)[frame * 8 + 7];
   }
}
