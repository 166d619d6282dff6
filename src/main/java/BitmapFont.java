/*
 * Draws text from a strip image whose glyph columns come from a companion .dat file, or through
 * the phone's default font while the static systemFont switch is on. The constructor loads both
 * resources. stringWidth and drawString run each character through glyphIndex, which maps it to a
 * glyph slot, falls back to '?' and skips characters that still have no slot. drawString first
 * moves the anchor point by the measured width and height, then copies glyph regions side by side.
 * format fills numbered {i} placeholders in a text.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   public static boolean systemFont;
   private Image image;
   private int fontHeight;
   private int firstChar;
   private int spacing;
   private int[] glyphX;
   private int[] glyphW;

   /**
    * the .dat holds a height byte, the code of the first character and a glyph count, then for
    * each glyph a 2-byte x offset in the image and a 1-byte width; a missing .dat throws an
    * IOException that names the file
    */
   public BitmapFont(String path, int variant, int spacing) throws IOException {
      this.spacing = spacing;
      image = Image.createImage(path + variant + ".png");
      InputStream in = Main.openResource(path + variant + ".dat");
      if (in == null) {
         throw new IOException(path + variant + ".dat");
      }

      DataInputStream data = new DataInputStream(in);
      try {
         fontHeight = data.readUnsignedByte();
         firstChar = data.readUnsignedShort();
         int count = data.readUnsignedShort();
         glyphX = new int[count];
         glyphW = new int[count];

         for(int i = 0; i < count; ++i) {
            glyphX[i] = data.readUnsignedShort();
            glyphW[i] = data.readUnsignedByte();
         }
      } finally {
         // closing in finally releases the stream even when a short file ends the reads with an
         // exception
         data.close();
      }
   }

   public int height() {
      return systemFont ? Font.getDefaultFont().getHeight() : fontHeight;
   }

   public int stringWidth(String s) {
      if (systemFont) {
         return Font.getDefaultFont().stringWidth(s);
      }

      int w = 0;
      for(int i = 0; i < s.length(); ++i) {
         int glyph = glyphIndex(s.charAt(i));
         if (glyph >= 0) {
            // spacing is added after every glyph, the last one too, so "AB" with widths 5 and 6
            // and spacing 1 measures 13
            w += glyphW[glyph] + spacing;
         }
      }

      return w;
   }

   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= stringWidth(s) / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= stringWidth(s);
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height();
      } else if ((anchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0) {
         y -= height() / 2;
      }

      if (systemFont) {
         // the system font path always draws in white, whatever colour the caller set
         g.setColor(0xFFFFFF);
         g.setFont(Font.getDefaultFont());
         g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }

      for(int i = 0; i < s.length(); ++i) {
         int glyph = glyphIndex(s.charAt(i));
         if (glyph >= 0) {
            // a zero-width glyph draws nothing but still moves x on by the spacing
            if (glyphW[glyph] > 0) {
               g.drawRegion(image, glyphX[glyph], 0, glyphW[glyph], fontHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }

            x += glyphW[glyph] + spacing;
         }
      }
   }

   /**
    * each {i} becomes args[i].toString(); the next search starts after the inserted value, so a
    * value that itself holds {i} is not replaced again, e.g. "{0} of {1}" with 3 and 5 gives "3 of
    * 5"
    */
   public static String format(String text, Object[] args) {
      for(int i = 0; i < args.length; ++i) {
         String key = "{" + i + "}";
         String value = args[i].toString();
         int pos = text.indexOf(key);
         while(pos >= 0) {
            text = text.substring(0, pos) + value + text.substring(pos + key.length());
            pos = text.indexOf(key, pos + value.length());
         }
      }

      return text;
   }

   private int glyphIndex(char c) {
      int i = c - firstChar;
      // with firstChar 32 a newline (10) gives -22, so '?' is used, at slot 31; if '?' is out of
      // range too, -1 makes the callers skip the character
      if (i < 0 || i >= glyphX.length) {
         i = '?' - firstChar;
      }

      return i >= 0 && i < glyphX.length ? i : -1;
   }
}
