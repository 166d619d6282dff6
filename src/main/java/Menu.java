/*
 * Shows a vertical list, either of selectable rows that each carry an id or of read-only text
 * wrapped to the width. setup clears the list and picks the mode, addItem appends rows, update
 * runs once a frame to read Input, move the selection or scroll and set clicked, and draw paints
 * the visible rows clipped to the view. measure keeps lineCount, contentHeight and viewHeight in
 * step with items, and clamp keeps scrollY between 0 and contentHeight - viewHeight.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Menu {
   public Vector items = new Vector();
   /**
    * the row chosen during the last update, -1 when none; each update clears it first
    */
   public int clicked = -1;
   public int selected;
   public int scrollY;
   /**
    * pixels a frame of a running scroll animation, -1 when none runs
    */
   public int scrollStep = -1;
   public int viewHeight;
   public int contentHeight;
   public int lineCount;
   public int lineHeight;
   public int x;
   public int y;
   public int width;
   public int height;
   private Vector ids = new Vector();
   private BitmapFont font;
   private BitmapFont selFont;
   private int mode;
   /**
    * the y given to setup, which layout centres from
    */
   private int top;
   private boolean textMode;
   private int scrollTarget;
   private boolean pressed;
   private int pressScroll;

   /**
    * mode is the horizontal alignment, with Graphics.HCENTER centring lines and anything else
    * left-aligning them; a non-null text switches to text mode, where '^' starts a new paragraph
    */
   public void setup(int x, int y, int w, int h, String text, int mode, BitmapFont font, BitmapFont selFont) {
      this.x = x;
      this.y = top = y;
      width = w;
      height = h;
      this.mode = mode;
      this.font = font;
      this.selFont = selFont;
      items.removeAllElements();
      ids.removeAllElements();
      selected = 0;
      scrollY = 0;
      clicked = -1;
      scrollStep = -1;
      pressed = false;
      // a tap let go before the menu came up is not one of its clicks
      if (Input.touchState == -1) {
         Input.touchState = 0;
      }

      textMode = text != null;
      if (textMode) {
         lineHeight = font.height();
         int start = 0;
         int end;
         // "A^B" wraps "A" and "B" separately, and each paragraph gives at least one line, so "^^"
         // gives empty lines
         while((end = text.indexOf('^', start)) >= 0) {
            wrap(text.substring(start, end));
            start = end + 1;
         }

         wrap(text.substring(start));
      } else {
         lineHeight = CarsGameScreen.menuRowH;
      }

      measure();
   }

   public void addItem(String label, int id) {
      items.addElement(label);
      ids.addElement(new Integer(id));
      measure();
   }

   public void layout() {
      // a list shorter than its area is centred in it, e.g. height 100 and contentHeight 60 put y
      // at top + 20
      y = contentHeight < height ? top + (height - contentHeight) / 2 : top;
   }

   public int itemY(int i) {
      return y + i * lineHeight - scrollY;
   }

   public int selectedY() {
      return itemY(selected);
   }

   public int firstVisible() {
      return scrollY / lineHeight;
   }

   public int visibleCount() {
      int n = viewHeight / lineHeight;
      // at least one, even when the view is shorter than a line
      return n < 1 ? 1 : n;
   }

   public void select(int i) {
      if (i < 0 || i >= lineCount) {
         return;
      }

      selected = i;
      scrollStep = -1;
      // with lineHeight 20, viewHeight 60 and scrollY 0, selecting row 4 gives 100 > 60, so
      // scrollY becomes 40 and rows 2 to 4 show
      if (i * lineHeight < scrollY) {
         scrollY = i * lineHeight;
      } else if ((i + 1) * lineHeight > scrollY + viewHeight) {
         scrollY = clamp((i + 1) * lineHeight - viewHeight);
      }
   }

   public int idAt(int i) {
      return ((Integer)ids.elementAt(i)).intValue();
   }

   public int indexOfId(int id) {
      for(int i = 0; i < ids.size(); ++i) {
         if (idAt(i) == id) {
            return i;
         }
      }

      return -1;
   }

   public void scroll(int dir) {
      // moves to the next line edge in the given direction: with lineHeight 20 and scrollY 30,
      // down aims at 40 and up at (30 + 19) / 20 - 1 = 1, i.e. 20; the step of lineHeight / 4 + 1
      // is 6 pixels a frame
      int line = dir > 0 ? scrollY / lineHeight + 1 : (scrollY + lineHeight - 1) / lineHeight - 1;
      scrollTarget = clamp(line * lineHeight);
      scrollStep = scrollTarget == scrollY ? -1 : lineHeight / 4 + 1;
   }

   public void update() {
      clicked = -1;
      if (scrollStep != -1) {
         // snapping once within one step keeps the animation from overshooting the target
         if (Math.abs(scrollTarget - scrollY) <= scrollStep) {
            scrollY = scrollTarget;
            scrollStep = -1;
         } else {
            scrollY += scrollTarget > scrollY ? scrollStep : -scrollStep;
         }
      }

      // a held key moves once every keyRepeat frames, and rows wrap from the first to the last and
      // back
      if (CarsGameScreen.frameCount % Drawable.keyRepeat == 0 && lineCount > 0) {
         if (Input.up) {
            if (textMode) {
               scroll(-1);
            } else {
               select(selected > 0 ? selected - 1 : lineCount - 1);
            }
         } else if (Input.down) {
            if (textMode) {
               scroll(1);
            } else {
               select(selected < lineCount - 1 ? selected + 1 : 0);
            }
         }
      }

      if (!textMode && lineCount > 0 && (Input.fire || Input.leftSoft)) {
         // clearing the keys stops the same press from choosing again on the next frame
         Input.fire = false;
         Input.leftSoft = false;
         clicked = selected;
      }

      if (Input.touchState == 1) {
         // a press inside the view starts a drag that remembers the scroll at that moment
         pressed = Input.contains(Input.touchX, Input.touchY, x, y, width, viewHeight);
         if (pressed) {
            Input.dragBlocked = false;
            pressScroll = scrollY;
         }
      } else if (Input.touchState == 2) {
         if (pressed) {
            scrollStep = -1;
            // the content follows the finger, so moving it up by 15 from the press point adds 15
            // to scrollY
            scrollY = clamp(pressScroll + Input.pressY - Input.touchY);
         }
      } else if (Input.touchState == -1) {
         pressed = false;
         int i = indexAt(Input.touchX, Input.touchY);
         // a tap counts only if it ends on the row it began on, so a drag never clicks; touchState
         // 0 marks the release as taken
         if (!textMode && i >= 0 && i == indexAt(Input.pressX, Input.pressY)) {
            selected = clicked = i;
            Input.touchState = 0;
         }
      }
   }

   public void draw(Graphics g) {
      g.setClip(x, y, width, viewHeight);
      int textX = mode == Graphics.HCENTER ? x + width / 2 : x;
      int i = firstVisible();
      int lineY = itemY(i);

      while(i < lineCount && lineY < y + viewHeight) {
         BitmapFont f = !textMode && i == selected ? selFont : font;
         // each line is centred vertically in its row, whichever font it uses
         f.drawString(g, (String)items.elementAt(i), textX, lineY + (lineHeight - f.height()) / 2, mode | Graphics.TOP);
         ++i;
         lineY += lineHeight;
      }

      // the clip goes back to the whole screen for whatever is drawn next
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * greedy wrap: words join the line while it fits the width, a word wider than the width gets a
    * line of its own unbroken, and empty words from repeated spaces are skipped; the last line is
    * always added, even when empty
    */
   private void wrap(String part) {
      String line = "";
      int start = 0;
      while(start <= part.length()) {
         int end = part.indexOf(' ', start);
         if (end < 0) {
            end = part.length();
         }

         String word = part.substring(start, end);
         start = end + 1;
         if (word.length() > 0) {
            if (line.length() == 0) {
               line = word;
            } else if (font.stringWidth(line + " " + word) <= width) {
               line = line + " " + word;
            } else {
               items.addElement(line);
               line = word;
            }
         }
      }

      items.addElement(line);
   }

   private void measure() {
      lineCount = items.size();
      contentHeight = lineCount * lineHeight;
      viewHeight = height < contentHeight ? height : contentHeight;
   }

   private int clamp(int scroll) {
      // max is 0 when everything fits, so no scrolling is possible
      int max = contentHeight - viewHeight;
      return scroll < 0 ? 0 : (scroll > max ? max : scroll);
   }

   private int indexAt(int px, int py) {
      if (!Input.contains(px, py, x, y, width, viewHeight)) {
         return -1;
      }

      // turns a point into a row from its offset in the scrolled content
      int i = (py - y + scrollY) / lineHeight;
      return i < lineCount ? i : -1;
   }
}
