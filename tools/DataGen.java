/*
 * Generates the game's resource files into the directory named by the first argument. Every writer
 * opens its output through open, which resolves against the shared out field, so main must set it
 * before anything else runs. Sprite sheets are built as Sheet objects holding Anim slots, then
 * packed and painted into one PNG per sheet with a matching big-endian .dat index. Levels are
 * assembled from plan strings into object lists and written as a tile grid plus object records.
 * Their coin and enemy counts yield the par times and star limits that levels() prints.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Writes the game's binary data: /common.dat, the sprite sheets /animsN, the font, the silent sounds,
// /clock.png and /level1.dat .. /level28.dat. Pictures are plain placeholder boxes.
// Run: java tools/DataGen.java src/main/resources
public class DataGen {
   /**
    * Output directory shared by all writers; null until main assigns args[0].
    */
   static File out;

   public static void main(String[] args) throws Exception {
      out = new File(args[0]);
      common();
      sheets();
      font();
      sounds();
      // The clock picture is a single 32x32 grey box; fill draws its darker border because the box
      // is opaque and narrower than 200.
      BufferedImage clock = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
      fill(clock, 0, 0, 32, 32, 0x808080, false);
      ImageIO.write(clock, "png", new File(out, "clock.png"));
      levels();
   }

   /**
    * Creates or overwrites the named file. DataOutputStream writes multi-byte values big-endian,
    * so little-endian formats must reverse bytes themselves, as sounds() does.
    */
   static DataOutputStream open(String name) throws IOException {
      return new DataOutputStream(new FileOutputStream(new File(out, name)));
   }

   // ---- /common.dat: boxes {x, y, w, h} ----
   static final int[][] BOXES = {
      {-7, -14, 14, 14}, {-6, -12, 12, 12}, {-16, -22, 32, 22}, {-5, -3, 10, 6}, {-6, -3, 12, 6},
      {-10, -36, 20, 36}, {-6, -12, 12, 12}, {-50, -50, 100, 60}, {-6, -3, 12, 6}, {-26, -28, 52, 28},
      {-28, -30, 56, 30}, {-18, -20, 36, 20}, {-20, -22, 40, 22}, {-5, -10, 10, 10},
      // 14 zipline hanging range, 15 rope hand, 16 tow hook, 17 clock text, 18 loading bar
      {0, 20, 0, 40}, {0, -20, 0, 0}, {0, -24, 0, 0}, {-28, 10, 40, 0}, {-60, -5, 120, 10},
      // 19 rocket, 20 electric shot, 21 ram, 22/23 side attacks up/down
      {-24, -12, 0, 0}, {22, -12, 0, 0}, {10, -22, 24, 22}, {-20, -38, 40, 22}, {-20, 2, 40, 22},
      // 24 rock drop, 25 truck ram, 26/27 truck side attacks, 28/29 boss shots left/right, 30 boss debris
      {-30, -20, 0, 0}, {14, -30, 30, 30}, {-28, -46, 56, 30}, {-28, 2, 56, 30}, {-40, -20, 0, 0},
      {40, -20, 0, 0}, {0, -30, 0, 0},
      // 31 player ram, 32 none
      {16, -24, 30, 24}, {0, 0, 0, 0}};

   /**
    * Writes the box count as a short, then four shorts per box. With 33 boxes that is 2 + 33*8 =
    * 266 bytes. Frames refer to these boxes by index; index 32 is the all-zero box that every Anim
    * uses by default.
    */
   static void common() throws IOException {
      DataOutputStream d = open("common.dat");
      d.writeShort(BOXES.length);
      for (int[] b : BOXES) {
         for (int v : b) {
            d.writeShort(v);
         }
      }
      d.close();
   }

   // ---- sprite sheets ----
   static class Anim {
      /**
       * Defaults describe one 8x8 frame using box 32. Slots that are never configured, such as ui
       * ids 26, 27 and 35 to 37, are written with these values.
       */
      int frames = 1, w = 8, h = 8, offX, offY, color = 0x808080, box = 32, palette;
      String label;
      boolean outline, translucent;
      /**
       * Per-frame box index for the action column of the .dat; null makes writeSheet emit 4095 for
       * every frame.
       */
      int[] actions;
   }

   static class Sheet {
      int palettes = 1;
      Anim[] anims;

      /**
       * Every slot gets a default Anim, so writeSheet can walk all ids without null checks,
       * including ids that are never set.
       */
      Sheet(int count, int palettes) {
         anims = new Anim[count];
         for (int i = 0; i < count; i++) {
            anims[i] = new Anim();
         }
         this.palettes = palettes;
      }

      // frames of w x h drawn at (offX, offY) from the point
      Anim a(int id, int frames, int w, int h, int offX, int offY, int color) {
         Anim a = anims[id];
         a.frames = frames;
         a.w = w;
         a.h = h;
         a.offX = offX;
         a.offY = offY;
         a.color = color;
         return a;
      }

      /**
       * Puts the point at the frame's centre: for 60x40 the offsets are -30 and -20.
       */
      Anim centred(int id, int frames, int w, int h, int color) {
         return a(id, frames, w, h, -w / 2, -h / 2, color);
      }

      /**
       * Puts the point at the bottom centre: for 28x8 the offsets are -14 and -8.
       */
      Anim standing(int id, int frames, int w, int h, int color) {
         return a(id, frames, w, h, -w / 2, -h, color);
      }
   }

   /**
    * Sizes the array from a.frames, so the Anim must already have its final frame count. For
    * example, boss anim 3 has 20 frames; frames 4 to 8 get box 30 and the other 15 get 4095.
    */
   static Anim actions(Anim a, int box, int from, int to) {
      a.actions = new int[a.frames];
      for (int i = 0; i < a.frames; i++) {
         a.actions[i] = i >= from && i <= to ? box : 4095;
      }
      return a;
   }

   /**
    * Builds and writes sheets 0, 1, 2, 3, 5 and 6. Within a sheet, a later call on the same id
    * replaces the earlier settings, which is how each default loop is refined.
    */
   static void sheets() throws IOException {
      Sheet ui = new Sheet(39, 3);
      ui.centred(0, 8, 60, 40, 0xd02020);
      ui.standing(1, 2, 28, 8, 0x202020);
      ui.standing(2, 1, 8, 40, 0xe03030);
      ui.standing(3, 4, 8, 48, 0x20c040);
      ui.standing(4, 8, 20, 30, 0x8060a0);
      ui.standing(5, 4, 14, 14, 0x3080ff);
      ui.standing(6, 8, 14, 14, 0x80c0ff);
      ui.standing(7, 4, 12, 12, 0xffd020);
      ui.standing(8, 1, 20, 30, 0xff8000);
      ui.standing(9, 2, 12, 64, 0xf0f0f0);
      ui.standing(10, 8, 12, 12, 0xfff080);
      ui.standing(11, 4, 14, 14, 0x20e060);
      ui.standing(12, 2, 20, 20, 0xffff40);
      ui.standing(13, 2, 24, 10, 0xa0a0a0);
      ui.standing(14, 8, 14, 14, 0x80ff80);
      ui.a(15, 2, 60, 30, -30, -30, 0xe0a000);
      ui.a(16, 2, 60, 30, -30, -30, 0xe0a000);
      ui.a(17, 1, 64, 4, 0, -2, 0x606060);
      ui.centred(18, 4, 46, 46, 0xffffff).outline = true;
      ui.centred(19, 10, 80, 30, 0x40e040);
      // One label per frame of ui anim 20 (28 frames). writeSheet indexes this array by frame
      // number, so its length must match that frame count.
      String[] icons = {"^", "v", ">", "<", "T", "$", "E", "S", "*", "=", "*", "**", "***", "<", ">", "X",
            "OK", "Back", "Add", "Back", "Next", "Play", "Top", "Opt", "More", "Exit", "Info", "Menu"};
      Anim icon = ui.a(20, 28, 40, 40, 0, -40, 0x3050a0);
      icon.label = "icons";
      ui.a(21, 24, 16, 16, 0, 0, 0x405070);
      ui.standing(22, 1, 10, 10, 0xc0c0c0);
      ui.standing(23, 1, 20, 30, 0x906030);
      ui.a(24, 1, 16, 16, -8, -16, 0xc0c0c0);
      ui.a(25, 2, 16, 16, -8, -16, 0xffffff);
      for (int i = 28; i <= 32; i++) {
         ui.a(i, 4, 8, 8, 0, 0, 0xffff80).translucent = true;
      }
      ui.a(33, 6, 72, 20, -72, 0, 0xff4040).translucent = true;
      ui.a(34, 6, 72, 20, -72, 0, 0xffd020).translucent = true;
      ui.a(38, 12, 40, 14, -40, 0, 0xffd020);
      writeSheet(0, ui, icons);

      // All 19 boss slots start as 4-frame 70x40 boxes; the calls that follow replace the ids that
      // need other shapes.
      Sheet boss = new Sheet(19, 1);
      for (int i = 0; i < 19; i++) {
         boss.standing(i, 4, 70, 40, 0x902090);
      }
      boss.standing(0, 10, 70, 40, 0xb040b0);
      boss.centred(1, 10, 10, 10, 0x604060);
      boss.standing(2, 6, 70, 40, 0xffffff);
      actions(boss.standing(3, 20, 70, 40, 0x401040), 30, 4, 8);
      boss.standing(4, 4, 90, 50, 0xff6000).translucent = true;
      boss.standing(8, 4, 90, 50, 0x40c0ff).translucent = true;
      boss.standing(9, 6, 70, 40, 0x902090);
      boss.standing(10, 6, 70, 40, 0x902090);
      // Anims 12 and 14 mark only frame 6 with box 28, and 13 and 15 mark frame 6 with box 29.
      actions(boss.standing(12, 12, 70, 40, 0xc03080), 28, 6, 6);
      actions(boss.standing(13, 12, 70, 40, 0xc03080), 29, 6, 6);
      actions(boss.standing(14, 12, 70, 40, 0xc03080), 28, 6, 6);
      actions(boss.standing(15, 12, 70, 40, 0xc03080), 29, 6, 6);
      boss.centred(16, 6, 16, 16, 0xffa000);
      boss.centred(17, 2, 12, 6, 0xff4000);
      boss.centred(18, 2, 12, 6, 0xff4000);
      writeSheet(1, boss, null);

      Sheet player = new Sheet(49, 1);
      for (int i = 0; i < 49; i++) {
         player.standing(i, 4, 40, 24, 0xc02020);
      }
      // Sets box 16 on all 20 frames of anim 1, leaving actions null.
      player.standing(1, 20, 40, 24, 0x602020).box = 16;
      // These ids become 6 frames. 33 is cut back to 3 frames just below, and the tall-frame loop
      // skips 17, 18, 23 and 24, so those four keep these settings.
      for (int i : new int[]{2, 3, 4, 32, 33, 36, 37, 38, 39, 40, 41, 44, 46, 47, 48, 17, 18, 23, 24}) {
         player.standing(i, 6, 40, 24, 0xe04040);
      }
      player.standing(33, 3, 40, 24, 0xa01818);
      player.standing(34, 3, 40, 24, 0xa01818);
      player.standing(42, 8, 40, 24, 0xd06060);
      // Ids 14 to 25 become upright 24x40 frames, except the four kept from the list above.
      for (int i = 14; i <= 25; i++) {
         if (i != 17 && i != 18 && i != 23 && i != 24) {
            player.standing(i, 4, 24, 40, 0xc02020);
         }
      }
      player.standing(26, 4, 40, 24, 0xc02020).box = 15;
      // Frames 3 to 8 of this 10-frame anim carry box 31.
      actions(player.standing(30, 10, 40, 24, 0xff2020), 31, 3, 8);
      player.standing(31, 4, 40, 24, 0xc02020).box = 15;
      writeSheet(2, player, null);

      Sheet enemies = new Sheet(30, 3);
      for (int i = 0; i < 30; i++) {
         enemies.standing(i, 4, 40, 22, 0x2040c0);
      }
      enemies.centred(0, 2, 12, 6, 0x40ffff);
      enemies.standing(1, 4, 30, 16, 0xff8000).translucent = true;
      actions(enemies.standing(2, 10, 40, 22, 0x4060e0), 20, 5, 5);
      actions(enemies.standing(3, 10, 40, 22, 0x4060e0), 19, 5, 5);
      actions(enemies.standing(4, 10, 40, 22, 0x4060e0), 21, 3, 6);
      actions(enemies.standing(5, 10, 40, 22, 0x4060e0), 23, 4, 6);
      actions(enemies.standing(6, 10, 40, 22, 0x4060e0), 22, 4, 6);
      enemies.standing(7, 12, 40, 22, 0x202020);
      enemies.standing(12, 6, 40, 22, 0x2040c0);
      enemies.standing(13, 6, 40, 22, 0x2040c0);
      enemies.centred(15, 2, 10, 6, 0xff6000);
      enemies.centred(16, 6, 16, 16, 0xffa000);
      enemies.standing(17, 2, 12, 12, 0x806040);
      // Ids 18 to 29 become larger 56x30 frames before 18 to 21 are reassigned with action frames.
      for (int i = 18; i < 30; i++) {
         enemies.standing(i, 4, 56, 30, 0x208040);
      }
      actions(enemies.standing(18, 10, 56, 30, 0x30a050), 24, 5, 5);
      actions(enemies.standing(19, 10, 56, 30, 0x30a050), 25, 3, 6);
      actions(enemies.standing(20, 10, 56, 30, 0x30a050), 27, 4, 6);
      actions(enemies.standing(21, 10, 56, 30, 0x30a050), 26, 4, 6);
      enemies.standing(22, 12, 56, 30, 0x202020);
      enemies.standing(27, 6, 56, 30, 0x208040);
      enemies.standing(28, 6, 56, 30, 0x208040);
      writeSheet(3, enemies, null);

      Sheet back = new Sheet(4, 1);
      // One frame per tile colour (7). The colour 0 given here is ignored, because writeSheet
      // paints tile frame f with TILE_COLORS[f].
      back.a(0, TILE_COLORS.length, 16, 16, 0, 0, 0);
      // Frames 1024 and 256 wide are 200 or more, so fill draws them without a border; the
      // 128-wide frame still gets one.
      back.a(1, 1, 1024, 60, 0, 0, 0x405080);
      back.a(2, 1, 128, 40, 0, 0, 0x306030);
      back.a(3, 1, 256, 200, 0, 0, 0x80b0f0);
      writeSheet(5, back, null);

      // Two palettes, so the PNG holds two stacked copies of these three anims.
      Sheet menu = new Sheet(3, 2);
      menu.centred(0, 4, 40, 40, 0x405060).label = "icons";
      menu.a(1, 1, 240, 320, -120, -160, 0x203050);
      menu.a(2, 20, 120, 60, -60, -80, 0xc02020);
      // the medals of the level select: no, one, two or three stars
      writeSheet(6, menu, new String[]{null, "*", "**", "***"});
   }

   static final int[] TILE_COLORS = {0x606070, 0x707080, 0x808090, 0x6a4a2a, 0x504030, 0x907050, 0xc0c0c0};

   /**
    * Makes two passes with the same frameRect results. First it packs frames left to right into
    * 1024-wide rows, wrapping when the next frame would pass the edge, each row as tall as its
    * tallest frame. Then it paints each palette copy a full band lower. For the background sheet:
    * seven 16-wide tiles reach x 112; the 1024-wide frame wraps to (0,16); the 128-wide frame
    * wraps to (0,76); the 256-wide frame fits at (128,76); band = 76 + 200 = 276.
    */
   static void writeSheet(int sheet, Sheet s, String[] iconLabels) throws IOException {
      int[][] pos = new int[s.anims.length][];
      int x = 0, y = 0, rowH = 0;
      for (int i = 0; i < s.anims.length; i++) {
         Anim a = s.anims[i];
         pos[i] = new int[a.frames * 2];
         for (int f = 0; f < a.frames; f++) {
            int[] r = frameRect(sheet, i, f, a);
            if (x + r[2] > 1024) {
               x = 0;
               y += rowH;
               rowH = 0;
            }
            pos[i][f * 2] = x;
            pos[i][f * 2 + 1] = y;
            x += r[2];
            rowH = Math.max(rowH, r[3]);
         }
      }
      int band = y + rowH;
      // The image holds palettes copies of the same layout, and the .dat stores one set of
      // positions plus band to reach the others.
      BufferedImage img = new BufferedImage(1024, band * s.palettes, BufferedImage.TYPE_INT_ARGB);
      for (int p = 0; p < s.palettes; p++) {
         for (int i = 0; i < s.anims.length; i++) {
            Anim a = s.anims[i];
            for (int f = 0; f < a.frames; f++) {
               int color = a.color;
               if (sheet == 5 && i == 0) {
                  color = TILE_COLORS[f];
               }
               // the selection bar stands apart from the grid of the popup panels
               if (sheet == 0 && i == 21 && f >= 9 && f <= 11) {
                  color = 0xffd040;
               }
               // Tint first for the palette, then darken by frame position, so each frame of an
               // anim can be told apart.
               color = shade(tint(color, p), f, a.frames);
               int fx = pos[i][f * 2], fy = pos[i][f * 2 + 1] + p * band;
               int[] r = frameRect(sheet, i, f, a);
               if (a.outline) {
                  outline(img, fx, fy, r[2], r[3], color);
               } else {
                  // Half-alpha for anims flagged translucent, and for ui anim 21 frames 9 to 11
                  // and 22.
                  fill(img, fx, fy, r[2], r[3], color, a.translucent || sheet == 0 && i == 21 && (f == 22 || f >= 9 && f <= 11));
               }
               // Only anims labelled "icons" get text: ui anim 20 and menu anim 0, whose 4 frames
               // match the 4 medal labels. A null label, as for menu frame 0, draws nothing.
               String text = iconLabels != null && "icons".equals(a.label) ? iconLabels[f] : null;
               if (text != null) {
                  // the medals keep their middle free for the level number
                  int top = sheet == 6 ? r[3] * 2 / 3 : 0;
                  text(img, fx, fy + top, r[2], r[3] - top, text);
               }
            }
         }
      }
      ImageIO.write(img, "png", new File(out, "anims" + sheet + ".png"));
      DataOutputStream d = open("anims" + sheet + ".dat");
      // flag 1: checkpoints keep copies of every object, so a respawn also undoes the loops of the road
      d.writeShort(sheet == 0 ? 1 : 0);
      // After the flag comes palettes (byte), band, anim count, then per anim a palette byte and a
      // frame count byte. Each frame follows as 8 shorts: x, y, offX, offY, w, h, box, action (16
      // bytes).
      d.writeByte(s.palettes);
      d.writeShort(band);
      d.writeShort(s.anims.length);
      for (int i = 0; i < s.anims.length; i++) {
         Anim a = s.anims[i];
         d.writeByte(a.palette);
         d.writeByte(a.frames);
         for (int f = 0; f < a.frames; f++) {
            int[] r = frameRect(sheet, i, f, a);
            d.writeShort(pos[i][f * 2]);
            d.writeShort(pos[i][f * 2 + 1]);
            d.writeShort(r[0]);
            d.writeShort(r[1]);
            d.writeShort(r[2]);
            d.writeShort(r[3]);
            d.writeShort(frameBoxIndex(sheet, i, f, a));
            d.writeShort(a.actions == null ? 4095 : a.actions[f]);
         }
      }
      d.close();
   }

   // {offX, offY, w, h}: the UI icons and HUD frames each have their own size and place around the point
   static int[] frameRect(int sheet, int anim, int f, Anim a) {
      if (sheet == 0 && anim == 20) {
         if (f <= 15) {
            // Frames 0 to 3 are 12 pixels, frame 15 is 20 and the rest are 16; frames 13 and 14
            // become 24x40. Star frames 10 to 12 get offX -w, so frame 11 spans -16 to 0.
            int w = f <= 3 ? 12 : f == 15 ? 20 : 16;
            int h = w;
            if (f == 13 || f == 14) {
               w = 24;
               h = 40;
            }
            // the stars end where they are drawn, the other icons are centred
            return new int[]{f >= 10 && f <= 12 ? -w : -w / 2, -h / 2, w, h};
         }
         // Corner buttons: frames 16, 18 and 27 extend right and up from the point, 17, 19 and 20
         // extend left and up, and all other frames from 21 upward are centred 40x40.
         if (f == 16 || f == 18 || f == 27) {
            return new int[]{0, -40, 40, 40};
         }
         if (f == 17 || f == 19 || f == 20) {
            return new int[]{-40, -40, 40, 40};
         }
         return new int[]{-20, -20, 40, 40};
      }
      if (sheet == 0 && anim == 21) {
         if (f <= 11) {
            // Frames 0 to 8 are 16x16 with their top-left at the point; frames 9 to 11 sit 8
            // pixels higher.
            return new int[]{0, f >= 9 ? -8 : 0, 16, 16};
         }
         switch (f) {
            case 12: return new int[]{0, 0, 80, 14};
            case 13: return new int[]{4, 4, 72, 6};
            case 14: case 15: case 21: return new int[]{-24, -24, 48, 48};
            case 16: return new int[]{0, 0, 24, 24};
            case 17: return new int[]{-72, 0, 72, 20};
            case 18: return new int[]{-36, 0, 72, 20};
            case 19: return new int[]{-62, -7, 124, 14};
            case 20: return new int[]{-60, -5, 120, 10};
            case 22: return new int[]{0, 0, 8, 8};
            default: return new int[]{-40, -16, 40, 16};
         }
      }
      return new int[]{a.offX, a.offY, a.w, a.h};
   }

   /**
    * Only ui anim 21 frames 18 and 19 use their own boxes, 17 and 18; every other frame uses its
    * anim's box.
    */
   static int frameBoxIndex(int sheet, int anim, int f, Anim a) {
      if (sheet == 0 && anim == 21 && f == 18) {
         return 17;
      }
      if (sheet == 0 && anim == 21 && f == 19) {
         return 18;
      }
      return a.box;
   }

   /**
    * Adds a per-palette shift to each channel and caps each channel at 255; palette is taken mod
    * 3, so palette 0 stays unchanged. Example: 0xd02020 with palette 1 gives red 0xd0+0x40 capped
    * to 0xff, green 0x40 and blue 0x20, so 0xff4020.
    */
   static int tint(int color, int palette) {
      int[] shift = {0, 0x402000, 0x002040};
      int r = Math.min(255, (color >> 16 & 255) + (shift[palette % 3] >> 16 & 255));
      int g = Math.min(255, (color >> 8 & 255) + (shift[palette % 3] >> 8 & 255));
      int b = Math.min(255, (color & 255) + (shift[palette % 3] & 255));
      return r << 16 | g << 8 | b;
   }

   /**
    * Scales every channel by k percent with integer division. With 8 frames, frame 7 gives k = 100
    * - 210/8 = 74. A single frame stays at 100.
    */
   static int shade(int color, int frame, int frames) {
      int k = frames > 1 ? 100 - frame * 30 / frames : 100;
      return ((color >> 16 & 255) * k / 100) << 16 | ((color >> 8 & 255) * k / 100) << 8 | (color & 255) * k / 100;
   }

   static void fill(BufferedImage img, int x, int y, int w, int h, int color, boolean translucent) {
      Graphics2D g = img.createGraphics();
      // Sets alpha 0x80 for translucent boxes and 0xff otherwise, and uses the colour constructor
      // that keeps that alpha.
      g.setColor(new Color(color | (translucent ? 0x80000000 : 0xff000000), true));
      g.fillRect(x, y, w, h);
      // The darker border is drawn only on opaque boxes larger than 2x2 and narrower than 200, so
      // wide backgrounds stay flat.
      if (!translucent && w > 2 && h > 2 && w < 200) {
         g.setColor(new Color(color).darker());
         g.drawRect(x, y, w - 1, h - 1);
      }
      g.dispose();
   }

   static void outline(BufferedImage img, int x, int y, int w, int h, int color) {
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(color));
      g.setStroke(new BasicStroke(2));
      // A 2-pixel stroke inset by 1 keeps the whole line inside the w x h frame.
      g.drawRect(x + 1, y + 1, w - 2, h - 2);
      g.dispose();
   }

   /**
    * Uses size 11 for frames wider than 20, else 9, and clips to the frame. The text is centred
    * horizontally by string width and vertically by placing the baseline at (h + ascent -
    * descent)/2.
    */
   static void text(BufferedImage img, int x, int y, int w, int h, String text) {
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setFont(new Font("DejaVu Sans", Font.BOLD, w > 20 ? 11 : 9));
      FontMetrics m = g.getFontMetrics();
      g.setColor(Color.WHITE);
      g.setClip(x, y, w, h);
      g.drawString(text, x + (w - m.stringWidth(text)) / 2, y + (h + m.getAscent() - m.getDescent()) / 2);
      g.dispose();
   }

   // ---- font: white glyphs with a dark outline, characters 32..255 in one row ----
   static void font() throws IOException {
      Font font = new Font("DejaVu Sans", Font.BOLD, 11);
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      FontMetrics m = probe.createGraphics().getFontMetrics(font);
      // The extra 2 pixels of height and of each glyph width leave room for the one-pixel outline
      // on every side.
      int height = m.getAscent() + m.getDescent() + 2;
      // 224 slots cover characters 32 to 255. xs holds running offsets into the single-row strip,
      // so each glyph starts where the previous one ends.
      int[] xs = new int[224], ws = new int[224];
      int total = 0;
      for (int c = 32; c < 256; c++) {
         xs[c - 32] = total;
         ws[c - 32] = m.charWidth((char) c) + 2;
         total += ws[c - 32];
      }
      BufferedImage img = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setFont(font);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      for (int c = 32; c < 256; c++) {
         String s = String.valueOf((char) c);
         int x = xs[c - 32] + 1, y = m.getAscent() + 1;
         g.setColor(new Color(0x101020));
         // The dark copy is drawn shifted left, right, up and down before the white glyph goes on
         // top; that forms the outline.
         for (int d = 0; d < 4; d++) {
            g.drawString(s, x + (d == 0 ? -1 : d == 1 ? 1 : 0), y + (d == 2 ? -1 : d == 3 ? 1 : 0));
         }
         g.setColor(Color.WHITE);
         g.drawString(s, x, y);
      }
      g.dispose();
      ImageIO.write(img, "png", new File(out, "fontstd_0.png"));
      DataOutputStream d = open("fontstd_0.dat");
      // The .dat holds the height byte, the first character and the count, then per character its
      // x as a short and its width as a byte.
      d.writeByte(height);
      d.writeShort(32);
      d.writeShort(224);
      for (int i = 0; i < 224; i++) {
         d.writeShort(xs[i]);
         d.writeByte(ws[i]);
      }
      d.close();
   }

   // ---- sounds: a tenth of a second of silence, 8 kHz 8 bit mono ----
   static final String[] SOUNDS = {"menu", "bonus_pickup", "checkpoint", "enemy_shoots_ele", "enemy_shoots_nails",
         "enemy_shoots_rocket", "mater_brake", "mater_double_jump", "mater_hit_ele", "mater_hit_obs", "mater_hit_rocket",
         "mater_hook", "mater_jump", "menu_click_button", "swing", "ting_summary", "boost", "boss", "ingame1", "ingame2",
         "ingame3"};

   static void sounds() throws IOException {
      for (String name : SOUNDS) {
         DataOutputStream d = open(name + ".wav");
         // 800 samples at 8000 Hz is 0.1 s. The RIFF size is 36 + 800 = 836 and the data chunk is
         // 800 bytes.
         int n = 800;
         d.writeBytes("RIFF");
         // WAV fields are little-endian, so each value is byte-reversed before DataOutputStream
         // writes it big-endian. The fields are PCM format 1, one channel, 8000 Hz, byte rate
         // 8000, block align 1 and 8 bits.
         d.writeInt(Integer.reverseBytes(36 + n));
         d.writeBytes("WAVEfmt ");
         d.writeInt(Integer.reverseBytes(16));
         d.writeShort(Short.reverseBytes((short) 1));
         d.writeShort(Short.reverseBytes((short) 1));
         d.writeInt(Integer.reverseBytes(8000));
         d.writeInt(Integer.reverseBytes(8000));
         d.writeShort(Short.reverseBytes((short) 1));
         d.writeShort(Short.reverseBytes((short) 8));
         d.writeBytes("data");
         d.writeInt(Integer.reverseBytes(n));
         for (int i = 0; i < n; i++) {
            // In unsigned 8-bit PCM, 0x80 is the midpoint, which is silence.
            d.writeByte(0x80);
         }
         d.close();
      }
   }

   // ---- levels ----
   static final int GROUND = 480, LANE_H = 16, TILE = 16, TILE_TOP = 160, WORLD_H = 640;
   /**
    * x,y pairs written as paths in every level file; the count written is length/2, so 7 rope
    * points and 5 zipline points.
    */
   static final int[] ROPE = {-77, 64, -50, 87, -17, 98, 17, 98, 50, 87, 77, 64, 94, 34};
   static final int[] ZIPLINE = {0, 0, 120, 10, 240, 20, 360, 20, 420, 10};

   static class Obj {
      /**
       * Eight values: two {x, y, w, h} rectangles.
       */
      int[] box;
      int x, y, anim = -1, lane, kind, type;
      int[] init = {};
   }

   static class Level {
      int number, lanes = 3, mode, x = 0, coins, enemies, loop;
      boolean boss;
      List<Obj> objs = new ArrayList<>();
      List<int[]> regions = new ArrayList<>();

      /**
       * A four-value box is duplicated into both rectangles. Type 91 objects raise coins and types
       * 650 and 680 raise enemies; levels() scores with these counts.
       */
      Obj add(int type, int x, int y, int lane, int kind, int anim, int... box) {
         Obj o = new Obj();
         o.type = type;
         o.x = x;
         o.y = y;
         o.lane = lane;
         o.kind = kind;
         o.anim = anim;
         o.box = box.length == 8 ? box : new int[]{box[0], box[1], box[2], box[3], box[0], box[1], box[2], box[3]};
         objs.add(o);
         if (type == 91) {
            coins++;
         }
         if (type == 650 || type == 680) {
            enemies++;
         }
         return o;
      }

      /**
       * Higher lanes sit higher: lane 0 is at y 480, lane 2 at 448.
       */
      int top(int lane) {
         return GROUND - lane * LANE_H;
      }

      void floor(int from, int to) {
         for (int l = 0; l < lanes; l++) {
            // Width to-from-1 and height 15 make one 16-pixel row per lane; floor(0, 600) gives
            // width 599.
            add(50, from, top(l), l, 0, -1, 0, 0, to - from - 1, 15);
         }
      }

      // a death volume under a gap, in every lane
      void pit(int from, int to, int type) {
         for (int l = 0; l < lanes; l++) {
            // Sits 40 below GROUND and reaches 120 deeper, spanning the full gap width.
            add(type, from, GROUND + 40, l, 0, -1, 0, 0, to - from, 120);
         }
      }

      void checkpoint(int at) {
         for (int l = 0; l < lanes; l++) {
            add(590, at, top(l) - 1, l, 2, 3, -4, -48, 4, 0);
         }
      }

      void coins(int from, int count, int lane, int lift) {
         for (int i = 0; i < count; i++) {
            // Coins are 30 apart, each sitting one pixel above its lane surface minus lift.
            add(91, from + i * 30, top(lane) - 1 - lift, lane, 2, 7, -6, -12, 6, 0, -7, -14, 7, 0);
         }
      }

      Obj enemy(int type, int at, int lane, int... init) {
         // Any type other than 650 becomes a 680 object with the larger boxes.
         Obj o = type == 650 ? add(650, at, top(lane) - 1, lane, 2, 3080, -18, -20, 18, 0, -20, -22, 20, 0)
               : add(680, at, top(lane) - 1, lane, 2, 3095, -26, -28, 26, 0, -28, -30, 28, 0);
         o.init = init;
         return o;
      }

      int lane(int i) {
         // Wraps an index into the lane count: with 3 lanes lane(4) = 1, and with 1 lane every
         // index gives 0.
         return i % lanes;
      }
   }

   /**
    * Plan letters pick segments. '1' means one lane and 'f' sets mode 1; a trailing 't' adds a
    * type 371 object; a leading '!' or 'w' builds a loop level with or without a boss.
    */
   static void levels() throws IOException {
      String[] plans = {
         "IRRCHR", "RHCBRE", "RECPRE", "RPCJRH", "RTCERB", "RSCPRE", "RKCERH", "!",
         "RECPTRS", "1RWCRWR", "RHCBKRt", "w", "RZCERP", "RSCZREB", "RKCTRE", "1RWCPWR",
         "RECSRHt", "!f", "RJCTKE", "fRBCEPR", "RZCKRT", "RHCESRBt", "1RWCZRW", "!",
         "RTCSKEB", "wf", "RPCZSKTE", "!"};
      StringBuilder par = new StringBuilder(), stars = new StringBuilder();
      for (int n = 1; n <= 28; n++) {
         Level lv = build(n, plans[n - 1]);
         write(lv);
         // Loop levels get 120 s; other levels get one second per 150 pixels of road plus 10.
         int seconds = lv.loop > 0 ? 120 : lv.x / 150 + 10;
         int best = lv.coins * 15 + lv.enemies * 100 + (lv.boss ? 100 : 0);
         par.append(seconds).append(n < 28 ? ", " : "");
         // Two stars at 40% of the best score and three at 75% plus 300. A boss level scores 5*15
         // + 100 = 175, giving 70 and 131 + 300 = 431; a wave level counts 8 enemies, so 875 gives
         // 350 and 956.
         stars.append(best * 2 / 5).append(", ").append(best * 3 / 4 + 300).append(n < 28 ? ", " : "");
      }
      System.out.println("parTimes = {" + par + "}");
      System.out.println("starLimits = {" + stars + "}");
   }

   /**
    * Flag characters such as '1', 'f' and 't' also pass through segment, where the default case
    * ignores them.
    */
   static Level build(int n, String plan) {
      Level lv = new Level();
      lv.number = n;
      if (plan.indexOf('1') >= 0) {
         lv.lanes = 1;
      }
      if (plan.indexOf('f') >= 0) {
         lv.mode = 1;
      }
      Obj player = lv.add(0, 80, GROUND - 1, 0, 2, 2058, -16, -22, 16, 0, -20, -24, 20, 0);
      // Level 1 gives the player {22}, level 2 an empty init, and levels 3 and above {21, 1}.
      player.init = n == 1 ? new int[]{22} : n >= 3 ? new int[]{21, 1} : new int[0];
      lv.checkpoint(100);
      if (plan.startsWith("!") || plan.startsWith("w")) {
         loopLevel(lv, plan.startsWith("!"));
         return lv;
      }
      // The road starts 400 pixels before x 0, and segments are laid from x 400.
      lv.floor(-400, 400);
      lv.x = 400;
      for (char c : plan.toCharArray()) {
         segment(lv, c);
      }
      lv.floor(lv.x, lv.x + 600);
      for (int l = 0; l < lv.lanes; l++) {
         lv.add(370, lv.x + 300, lv.top(l) - 1, l, 1, 9, -6, -64, 6, 0);
      }
      if (plan.endsWith("t")) {
         // Uses lv.x before the final 600 is added. At x 4000, 4000/150 = 26, so the value is (26
         // + 40)*25 = 1650.
         lv.add(371, 0, 0, 0, 0, -1, 0, 0, 0, 0).init = new int[]{5, (lv.x / 150 + 40) * 25};
      }
      // After this lv.x is the end of the road, which write() uses for the camera limit and tile
      // columns.
      lv.x += 600;
      return lv;
   }

   // waves or a boss on a road that repeats every LOOP pixels
   static void loopLevel(Level lv, boolean boss) {
      // The floor spans -2000 to 3600, the 720 objects stand at 600, 1100 and 1600, and lv.x ends
      // at 3200.
      int loop = 1600;
      lv.loop = loop;
      lv.boss = boss;
      // the road reaches a whole loop behind the view, so nothing that the loop leaves behind falls
      lv.floor(-400 - loop, 2 * loop + 400);
      lv.add(710, loop, 0, 0, 0, -1, 0, 0, 0, 0);
      for (int l = 0; l < lv.lanes; l++) {
         lv.add(720, 600 + l * 500, lv.top(l) - 20, l, 0, -1, 0, 0, 0, 0);
      }
      lv.add(604, 900, lv.top(1) - 1, 1, 0, -1, -8, -40, 8, 0).init = new int[]{20, 0};
      lv.coins(300, 5, 0, 0);
      if (boss) {
         int[] script = {30001, 50, 11, 30006, 60, 30016, 30007, 60, 30013, 30014, 30000,
               30009, 30019, 60, 30010, 30011, 30017, 30012, 30015, 30008, 40, 30018, 30000};
         // init is {11, count, script...}: with 23 script values that is 25 entries.
         int[] init = new int[script.length + 2];
         init[0] = 11;
         init[1] = script.length;
         System.arraycopy(script, 0, init, 2, script.length);
         Obj b = lv.add(700, 700, GROUND - 1, 0, 2, 1035, -30, -36, 30, 0, -35, -40, 35, 0);
         b.init = init;
      } else {
         lv.add(740, 800, GROUND - 1, 0, 0, -1, 0, 0, 0, 0).init = new int[]{23, 8, 5, 120};
         lv.add(372, 0, 0, 0, 0, -1, 0, 0, 0, 0).init = new int[]{23, 8};
         // Set directly because the 740 object is not a type counted by add.
         lv.enemies = 8;
      }
      lv.x = 2 * loop;
   }

   /**
    * Each case lays floor across its whole width and advances lv.x by that width, so the next
    * segment begins where this one ends. Unknown characters add nothing.
    */
   static void segment(Level lv, char c) {
      int x = lv.x;
      switch (c) {
         case 'I':
            // the first level's tips
            lv.floor(x, x + 800);
            for (int l = 0; l < lv.lanes; l++) {
               lv.add(201, x + 60, lv.top(l) - 1, l, 0, -1, -10, -60, 10, 0).init = new int[]{5, 120, 14, 0};
               lv.add(205, x + 400, lv.top(l) - 1, l, 1, -1, 0, -60, 300, 0).init = new int[]{14, 1};
            }
            lv.add(204, x + 200, lv.top(0) - 1, 0, 0, -1, -10, -60, 10, 0).init = new int[]{5, 100, 19, 3};
            lv.add(280, x + 250, lv.top(0) - 40, 0, 1, 12, -10, -20, 10, 0).init = new int[]{4};
            lv.coins(x + 100, 5, 0, 0);
            lv.coins(x + 500, 5, 1, 0);
            lv.x += 800;
            break;
         case 'R':
            lv.floor(x, x + 600);
            // The coin lane varies with road position: at x 1000, lane(1) is 1 and the raised row
            // uses lane(2).
            lv.coins(x + 100, 6, lv.lane(x / 600), 0);
            lv.coins(x + 350, 3, lv.lane(x / 600 + 1), 50);
            lv.x += 600;
            break;
         case 'H':
            lv.floor(x, x + 800);
            lv.add(62, x + 150, lv.top(0) - 1, 0, 2, 1, -14, -8, 14, 0);
            lv.add(62, x + 350, lv.top(lv.lane(1)) - 1, lv.lane(1), 2, 1, -14, -8, 14, 0);
            lv.add(92, x + 450, lv.top(0) - 1, 0, 2, 11, -6, -12, 6, 0, -7, -14, 7, 0);
            lv.add(95, x + 250, lv.top(lv.lane(2)) - 1, lv.lane(2), 2, 5, -6, -12, 6, 0, -7, -14, 7, 0);
            lv.add(730, x + 600, lv.top(0) - 1, 0, 1, 2, -4, -40, 4, 0);
            lv.coins(x + 500, 4, lv.lane(2), 0);
            lv.x += 800;
            break;
         case 'B':
            lv.floor(x, x + 800);
            for (int i = 0; i < 3; i++) {
               int l = lv.lane(i);
               lv.add(60, x + 200 + i * 200, lv.top(l) - 1, l, 2, 8, -10, -30, 10, 0);
               lv.coins(x + 260 + i * 200, 3, lv.lane(i + 1), 0);
            }
            lv.x += 800;
            break;
         case 'E':
            lv.floor(x, x + 1000);
            lv.enemy(650, x + 400, lv.lane(1), 3, 1);
            lv.enemy(650, x + 700, 0, 3, 2, 24, 1);
            lv.enemy(650, x + 100, lv.lane(2), 13, 1);
            lv.add(603, x + 950, lv.top(0) - 1, 0, 0, -1, -8, -40, 8, 0).init = new int[]{20, 2};
            lv.coins(x + 300, 5, 0, 0);
            lv.x += 1000;
            break;
         case 'W':
            // up a wall, along the top, down the far side
            lv.floor(x, x + 300);
            // The wall, the platform on top and the far wall are placed in lane 0 only. Coins
            // lifted 200 sit on the 419-wide top.
            lv.add(61, x + 300, GROUND - 200, 0, 0, -1, 0, 0, 39, 199);
            lv.add(50, x + 340, GROUND - 200, 0, 0, -1, 0, 0, 419, 15);
            lv.coins(x + 400, 10, 0, 200);
            lv.add(63, x + 760, GROUND - 200, 0, 0, -1, 0, 0, 39, 199);
            lv.floor(x + 800, x + 1200);
            lv.x += 1200;
            break;
         case 'C':
            lv.floor(x, x + 200);
            lv.checkpoint(x + 100);
            lv.x += 200;
            break;
         case 'P':
            lv.floor(x, x + 200);
            lv.pit(x + 200, x + 280, 330);
            lv.floor(x + 280, x + 600);
            // The platform spans x+380 to x+539 at GROUND-60. The coins lifted 61 sit at y 418,
            // just above it.
            lv.add(300, x + 380, GROUND - 60, 0, 0, -1, 0, 0, 159, 7);
            lv.coins(x + 400, 4, 0, 61);
            lv.x += 600;
            break;
         case 'J':
            lv.floor(x, x + 200);
            // The gap is 140 wide; coins lifted 90 run over it.
            lv.pit(x + 200, x + 340, 331);
            lv.coins(x + 220, 4, 0, 90);
            lv.floor(x + 340, x + 600);
            lv.x += 600;
            break;
         case 'S':
            lv.floor(x, x + 300);
            lv.pit(x + 340, x + 460, 330);
            for (int l = 0; l < lv.lanes; l++) {
               Obj rope = lv.add(610, x + 400, lv.top(l) - 150, l, 2, 22, -100, 40, -60, 150);
               rope.init = l == 0 ? new int[]{7, 0} : new int[]{7, 0, 20, 1};
            }
            lv.floor(x + 300, x + 340);
            lv.floor(x + 460, x + 800);
            // The rectangle {x+200, 180, x+600, 280} above the rope is written to the level file's
            // region list.
            lv.regions.add(new int[]{x + 200, GROUND - 300, x + 600, GROUND - 200});
            lv.x += 800;
            break;
         case 'Z':
            lv.floor(x, x + 320);
            lv.pit(x + 320, x + 680, 330);
            for (int l = 0; l < lv.lanes; l++) {
               lv.add(611, x + 300, lv.top(l) - 40, l, 2, 24, -10, 0, 10, 40).init = new int[]{7, 1, 1, 14};
               lv.add(620, x + 500, lv.top(l) + 22, l, 2, 23, -10, -20, 10, 0);
            }
            lv.floor(x + 680, x + 1000);
            lv.x += 1000;
            break;
         case 'K':
            lv.floor(x, x + 1000);
            for (int l = 0; l < lv.lanes; l++) {
               lv.add(630, x + 100, lv.top(l) - 1, l, 2, 13, -12, -10, 12, 0);
               lv.add(640, x + 120, lv.top(l) - 70, l, 0, -1, 0, 0, 599, 6);
               lv.add(640, x + 200, lv.top(l) - 70 - LANE_H, l, 0, -1, 0, 0, 399, 6);
               // Lift 60 raises the coins the same 60 pixels in every lane.
               lv.coins(x + 300, 5, l, 70 - 10);
            }
            lv.x += 1000;
            break;
         case 'T':
            // trucks with the lane triggers that steer them
            lv.floor(x, x + 1000);
            lv.enemy(680, x + 500, 0, 3, 3);
            lv.enemy(680, x + 800, lv.lane(2), 13, 1);
            lv.add(601, x + 300, lv.top(0) - 1, 0, 0, -1, -8, -40, 8, 0).init = new int[]{20, 3};
            lv.add(602, x + 600, lv.top(lv.lane(1)) - 1, lv.lane(1), 0, -1, -8, -40, 8, 0);
            lv.add(604, x + 800, lv.top(lv.lane(1)) - 1, lv.lane(1), 0, -1, -8, -40, 8, 0).init = new int[]{20, 0};
            lv.add(603, x + 980, lv.top(0) - 1, 0, 0, -1, -8, -40, 8, 0);
            lv.coins(x + 200, 5, lv.lane(1), 0);
            lv.x += 1000;
            break;
         default:
            break;
      }
   }

   static void write(Level lv) throws IOException {
      DataOutputStream d = open("level" + lv.number + ".dat");
      // Boss levels also load sheet 1.
      int[] sheets = lv.boss ? new int[]{1, 2, 3, 5} : new int[]{2, 3, 5};
      d.writeByte(sheets.length);
      for (int s : sheets) {
         d.writeByte(s);
      }
      d.writeByte(lv.mode);
      d.writeByte(lv.lanes == 1 ? 1 : 0);
      d.writeByte(lv.lanes);
      d.writeShort(LANE_H);
      d.writeInt(0);
      // The ints after LANE_H are 0, lv.x - 240 and WORLD_H - 320 = 320. Mode 1 gets the darker
      // background colour, and even-numbered levels write 5123 where odd ones write -1.
      d.writeInt(lv.x - 240);
      d.writeInt(WORLD_H - 320);
      d.writeInt(lv.mode == 1 ? 0x102030 : 0x6090d0);
      d.writeShort(lv.number % 2 == 0 ? 5123 : -1);
      int[][] layers = {{5123, 0, 200}, {-1, 0, 0}, {5122, 400, 40}, {-1, 9999, 0}};
      for (int[] layer : layers) {
         for (int v : layer) {
            d.writeShort(v);
         }
      }
      for (int v : new int[]{64, 256, 128, 192, 32}) {
         d.writeShort(v);
      }
      // The grid starts at the floor's left edge: -400, or -2000 on loop levels. A 3200 loop level
      // gives 5200/16 + 1 = 326 columns; rows are (640 - 160)/16 = 30.
      int left = -400 - (lv.loop > 0 ? lv.loop : 0), cols = (lv.x - left) / TILE + 1, rows = (WORLD_H - TILE_TOP) / TILE;
      byte[] tiles = new byte[cols * rows];
      for (Obj o : lv.objs) {
         // Floors map to 1, 2 or 3 by lane, walls 61 and 63 to 5, type 300 to 6 and type 640 to 7.
         // All other objects stay out of the grid.
         int tile = o.type == 50 ? 1 + o.lane : o.type == 61 || o.type == 63 ? 5 : o.type == 300 ? 6 : o.type == 640 ? 7 : 0;
         if (tile == 0) {
            continue;
         }
         // A lane-0 floor reaches the world bottom, so the ground is solid down to the last row.
         int bottom = o.type == 50 && o.lane == 0 ? WORLD_H : o.y + o.box[3];
         // Rows and columns are clamped to the grid, and negative ones are skipped. Later objects
         // overwrite earlier ones in the same cell, so the order of objs matters.
         for (int r = (o.y - TILE_TOP) / TILE; r <= (bottom - TILE_TOP) / TILE && r < rows; r++) {
            for (int c = (o.x - left) / TILE; c <= (o.x + o.box[2] - left) / TILE && c < cols; c++) {
               if (c >= 0 && r >= 0) {
                  // Floor cells at least one tile below the object's top become 4. For lane 0, row
                  // 20 (y 480) stays 1, and rows 21 to 29 become 4.
                  tiles[r * cols + c] = (byte) (r * TILE + TILE_TOP >= o.y + TILE && tile <= 3 ? 4 : tile);
               }
            }
         }
      }
      d.writeShort(TILE);
      d.writeShort(cols);
      d.writeShort(rows);
      d.writeInt(left);
      d.writeInt(TILE_TOP);
      d.write(tiles);
      d.writeShort(lv.regions.size());
      for (int[] r : lv.regions) {
         for (int v : r) {
            d.writeInt(v);
         }
      }
      d.writeByte(2);
      for (int[] path : new int[][]{ROPE, ZIPLINE}) {
         d.writeByte(path.length / 2);
         for (int v : path) {
            d.writeShort(v);
         }
      }
      d.writeShort(lv.objs.size());
      for (Obj o : lv.objs) {
         // Each record holds 8 box shorts, x and y as ints, anim, lane and kind bytes, type, a
         // zero byte, the init count, then the init values as shorts.
         for (int v : o.box) {
            d.writeShort(v);
         }
         d.writeInt(o.x);
         d.writeInt(o.y);
         d.writeShort(o.anim);
         d.writeByte(o.lane);
         d.writeByte(o.kind);
         d.writeShort(o.type);
         d.writeByte(0);
         d.writeShort(o.init.length);
         for (int v : o.init) {
            d.writeShort(v);
         }
      }
      d.close();
   }
}
