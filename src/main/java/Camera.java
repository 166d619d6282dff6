/*
 * Reads a level's view settings, background layers, tile map, clamp regions and rope routes from a
 * stream, then positions the view each frame from the camera target. The draw methods use the
 * per-layer scroll offsets that this positioning produces. follow computes the view x and y from
 * the scroll mode and clamps y by every region that holds the target. It then clamps the view to
 * the level bounds and fills offsetsX and offsetsY from the parallax factors and the shake. load
 * has to run before update, snap or drawTiles, because follow walks regions and drawTiles indexes
 * the map read there. Everything is static, so one level's view is shared by all callers.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// the view of a level: it follows ObjectManager.cameraTarget and draws the backgrounds and the tile map
public final class Camera {
   /**
    * Top-left of the view in world units, kept in [leftBound, rightBound] and [0, limitY] after
    * every follow.
    */
   public static int x;
   public static int y;
   // 0 draws backgrounds and tiles, otherwise flat boxes for the ground
   public static int mode;
   // 1 draws only lane 0
   public static int layerMode;
   public static int laneCount;
   public static int laneHeight;
   // 0 normal, 1 falling, 4 up a wall, 5 down a wall
   public static int scrollMode;
   /**
    * The fixed view x used in scroll modes 4 and 5.
    */
   public static int anchorX;
   /**
    * The y the view aims at in mode 0 and any mode without its own case.
    */
   public static int targetY;
   /**
    * Frames of shake left; follow takes one off per call.
    */
   public static int shake;
   public static int backgroundId;
   // range of x and largest y of the view
   public static int leftBound;
   public static int rightBound;
   public static int limitY;
   // {x1, yMin, x2, yMax}: while the target is between x1 and x2 the view's y stays in [yMin, yMax]
   public static int[] regions;
   // routes {dx, dy} of ropes and ziplines
   public static short[][][] paths;
   /**
    * Per layer 0..4: the view position scaled by that layer's parallax, with the shake added to y.
    */
   public static int[] offsetsX = new int[5];
   public static int[] offsetsY = new int[5];
   /**
    * A layerY of 9999 marks a layer pinned to the top of the screen at full view height.
    */
   public static int[] layerY = new int[4];
   public static int[] layerHeight = new int[4];
   private static int[] layerAnims = new int[4];
   // scroll speed of each layer, 256 moving with the objects
   private static int[] parallax = new int[5];
   private static int backgroundColor;
   /**
    * leftBound as load read it; drawTiles shifts the map by how far leftBound has moved since.
    */
   private static int loadLeftBound;
   private static int tileSize;
   private static int tileCols;
   private static int tileRows;
   private static int tileLeft;
   private static int tileTop;
   /**
    * One byte per cell, row by row: 0 is empty, any other value n draws frame n − 1 of anim 5120.
    */
   private static byte[] tiles;

   /**
    * The reads follow the file's layout in a fixed order, so a change to the order shifts every
    * later field. The view then starts at leftBound, y 0, mode 0, with no shake.
    */
   public static void load(DataInputStream in) throws IOException {
      mode = in.readByte();
      layerMode = in.readByte();
      laneCount = in.readByte();
      laneHeight = in.readShort();
      loadLeftBound = leftBound = in.readInt();
      rightBound = in.readInt();
      limitY = in.readInt();
      backgroundColor = in.readInt();
      backgroundId = in.readShort();

      for(int i = 0; i < 4; ++i) {
         layerAnims[i] = in.readShort();
         layerY[i] = in.readShort();
         layerHeight[i] = in.readShort();
         if (layerY[i] == 9999) {
            layerHeight[i] = CarsGameScreen.viewHeight;
         }
      }

      for(int i = 0; i < 5; ++i) {
         parallax[i] = in.readShort();
      }

      tileSize = in.readShort();
      tileCols = in.readShort();
      tileRows = in.readShort();
      tileLeft = in.readInt();
      tileTop = in.readInt();
      // The map is tileCols × tileRows bytes.
      in.readFully(tiles = new byte[tileCols * tileRows]);
      // A short count of regions, then four ints for each region.
      regions = new int[in.readShort() * 4];

      for(int i = 0; i < regions.length; ++i) {
         regions[i] = in.readInt();
      }

      paths = new short[in.readByte()][][];

      for(int i = 0; i < paths.length; ++i) {
         paths[i] = new short[in.readByte()][2];

         for(int j = 0; j < paths[i].length; ++j) {
            paths[i][j][0] = in.readShort();
            paths[i][j][1] = in.readShort();
         }
      }

      // These resets keep a previous level's scroll mode or shake from carrying over.
      x = leftBound;
      y = 0;
      scrollMode = 0;
      shake = 0;
   }

   // flat mode draws the ground objects themselves and needs no tile map
   public static void init() {
      tiles = null;
   }

   /**
    * Eases y towards its aim; snap jumps there at once.
    */
   public static void update() {
      follow(true);
   }

   public static void snap() {
      follow(false);
   }

   private static void follow(boolean ease) {
      GameObject target = ObjectManager.cameraTarget;
      if (target != null) {
         // The target sits a third of the way in from the left; target x 400 with a view 240 wide
         // gives tx 320.
         int tx = target.x - CarsGameScreen.viewWidth / 3;
         int ty = targetY;
         if (scrollMode == 1) {
            ty = target.y - CarsGameScreen.viewHeight / 2;
         } else if (scrollMode == 4) {
            tx = anchorX;
            ty = target.y - CarsGameScreen.viewHeight * 2 / 3;
         } else if (scrollMode == 5) {
            tx = anchorX;
            ty = target.y - CarsGameScreen.viewHeight / 3;
         }

         // The regions are applied in order, so where several regions hold the target the last one
         // bounds ty.
         for(int i = 0; i < regions.length; i += 4) {
            if (target.x >= regions[i] && target.x < regions[i + 2]) {
               ty = Math.min(Math.max(ty, regions[i + 1]), regions[i + 3]);
            }
         }

         x = tx;
         // Only mode 0 eases, by a quarter of the gap per call. From y 0 towards 100 the view goes
         // 25, then 43. Integer division leaves it up to 3 short, since a gap of 3 gives 3/4 = 0.
         y = ease && scrollMode == 0 ? y + (ty - y) / 4 : ty;
      }

      // This clamp also runs without a target, so a change of bounds still takes effect.
      x = Math.min(Math.max(x, leftBound), rightBound);
      y = Math.min(Math.max(y, 0), limitY);
      int shakeY = 0;
      if (shake > 0) {
         --shake;
         // The shake flips sign every two frames and shrinks. Starting from 8 it gives −3, −3, 2,
         // 2, −1, −1, 0.
         shakeY = (shake & 2) == 0 ? shake / 2 : -shake / 2;
      }

      for(int i = 0; i < 5; ++i) {
         // A factor of 256 moves the layer with the view, and 128 moves it at half speed.
         offsetsX[i] = x * parallax[i] >> 8;
         offsetsY[i] = (y * parallax[i] >> 8) + shakeY;
      }
   }

   public static void release() {
      tiles = null;
      paths = null;
   }

   public static void drawBackground(Graphics g) {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, CarsGameScreen.viewWidth, CarsGameScreen.viewHeight);
      if (backgroundId >= 0) {
         drawRow(g, backgroundId, offsetsX[0], layerY[0] - offsetsY[0], layerHeight[0]);
      }
   }

   // the parallax layers from 2 on
   public static void drawLayers(Graphics g, int count) {
      for(int i = 2; i < 2 + count; ++i) {
         if (layerAnims[i] >= 0) {
            // A pinned layer is drawn from screen y 0 without vertical scroll.
            drawRow(g, layerAnims[i], offsetsX[i], layerY[i] == 9999 ? 0 : layerY[i] - offsetsY[i], layerHeight[i]);
         }
      }
   }

   // repeats frame 0 of an anim across the view, and down over height
   private static void drawRow(Graphics g, int animId, int scrollX, int top, int height) {
      int w = Sprite.frameWidth(animId, 0);
      int h = Sprite.frameHeight(animId, 0);

      for(int py = top; py < top + height; py += h) {
         // The first column starts at −(scrollX mod w) in 0..−(w−1), even for a negative scroll.
         // With w 32: scroll 50 starts at −18, and scroll −10 starts at −22.
         for(int px = -(scrollX % w + w) % w; px < CarsGameScreen.viewWidth; px += w) {
            Sprite.drawFrame(g, px, py, animId, 0, 0);
         }
      }
   }

   // the tiles of the world box (wx, wy, w, h) drawn at (sx, sy); a loop moves the map with leftBound
   public static void drawTiles(Graphics g, int sx, int sy, int wx, int wy, int w, int h) {
      if (tiles == null) {
         return;
      }

      // This is world x relative to the map's left edge, less leftBound's move. If leftBound moved
      // from 0 to 512 with tileLeft 0, world x 600 reads map x 88.
      int mapX = wx - tileLeft - (leftBound - loadLeftBound);
      int mapY = wy - tileTop;
      // A negative mapX divides toward zero, and max keeps the first column at 0.
      int c0 = Math.max(0, mapX / tileSize);
      int c1 = Math.min(tileCols - 1, (mapX + w) / tileSize);
      int r1 = Math.min(tileRows - 1, (mapY + h) / tileSize);

      for(int r = Math.max(0, mapY / tileSize); r <= r1; ++r) {
         for(int c = c0; c <= c1; ++c) {
            int tile = tiles[r * tileCols + c];
            if (tile != 0) {
               // Each tile is placed relative to the box's map origin, so it lands at screen (sx,
               // sy) plus its offset from that origin.
               Sprite.drawFrame(g, sx + c * tileSize - mapX, sy + r * tileSize - mapY, 5120, tile - 1, 0);
            }
         }
      }
   }

   /**
    * Types 50, 60, 61, 63 and 300 are drawn as rectangles moved by layer 1's offsets. Type 50 gets
    * lighter with each lane: 0x505060 in lane 0, 0x606070 in lane 1. The other types use 0x806040.
    */
   public static void drawFlat(Graphics g) {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, CarsGameScreen.viewWidth, CarsGameScreen.viewHeight);

      for(int i = 0; i < ObjectManager.count; ++i) {
         GameObject obj = ObjectManager.objects[i];
         int type = obj.objType;
         if (type == 50 || type == 60 || type == 61 || type == 63 || type == 300) {
            g.setColor(type == 50 ? 0x505060 + obj.lane * 0x101010 : 0x806040);
            g.fillRect(obj.getBoundLeft() - offsetsX[1], obj.getBoundTop() - offsetsY[1], obj.getBoundWidth(), obj.getBoundHeight());
         }
      }
   }
}
