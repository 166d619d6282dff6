/*
 * Turns key events from the canvas into static flags that the screens read every frame. press
 * sorts a key code into soft keys, command codes, the middle soft key, '#'/'0' and game actions.
 * Soft keys and fireTapped are only ever set there and are cleared by the screens or by clearKeys,
 * while direction and action flags follow press and release. The touch fields are set outside this
 * class; isTouching, touchIn and contains test them against rectangles.
 */
import javax.microedition.lcdui.Canvas;

// keys, soft keys, commands and the touch screen, as flags the screens read every frame
public final class Input {
   public static boolean up;
   public static boolean down;
   public static boolean left;
   public static boolean right;
   public static boolean fire;
   public static boolean keyA;
   public static boolean keyB;
   public static boolean leftSoft;
   public static boolean rightSoft;
   public static boolean pauseTouched;
   public static boolean cheatMode;
   public static boolean fireTapped;
   public static boolean consumed;
   public static int holdTime;
   /**
    * default soft key codes; they are plain statics, so they can be set to other values
    */
   public static int keyLeftSoft1 = -6;
   public static int keyLeftSoft2 = -21;
   public static int keyRightSoft1 = -7;
   public static int keyRightSoft2 = -22;
   public static int keyMiddleSoft = -5;
   public static int keyC = -8;
   // codes the commands of the canvas send
   public static int leftKey = -1000;
   public static int rightKey = -1001;
   /**
    * this class and Menu treat 1 as a new press, 2 as a drag, -1 as a release not yet taken and 0
    * as nothing to handle
    */
   public static int touchState;
   public static int touchX;
   public static int touchY;
   public static int pressX;
   public static int pressY;
   public static boolean dragBlocked;

   /**
    * down is true for a press and false for a release; every event sets consumed and restarts
    * holdTime
    */
   public static void press(int keyCode, boolean down, Canvas canvas) {
      consumed = true;
      holdTime = 0;
      // soft keys latch until a screen takes them
      if (keyCode == keyLeftSoft1 || keyCode == keyLeftSoft2 || keyCode == leftKey) {
         // or-ing means a release cannot wipe out a press that no screen has read yet
         leftSoft |= down;
         return;
      }

      if (keyCode == keyRightSoft1 || keyCode == keyRightSoft2 || keyCode == keyC || keyCode == rightKey) {
         rightSoft |= down;
         return;
      }

      if (keyCode == keyMiddleSoft) {
         setFire(down);
         return;
      }

      // '#' and '0' are checked before getGameAction, so a phone that maps them to a game action
      // still treats them as B
      if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM0) {
         keyB = down;
         return;
      }

      // key codes with no game action listed here change no flag
      switch(canvas.getGameAction(keyCode)) {
         case Canvas.UP:
            up = down;
            break;
         case Canvas.DOWN:
            Input.down = down;
            break;
         case Canvas.LEFT:
            left = down;
            break;
         case Canvas.RIGHT:
            right = down;
            break;
         case Canvas.FIRE:
            setFire(down);
            break;
         case Canvas.GAME_A:
            keyA = down;
            break;
         case Canvas.GAME_B:
            keyB = down;
            break;
         default:
            break;
      }
   }

   private static void setFire(boolean down) {
      fire = down;
      // fireTapped keeps a press that is released before the next frame reads fire
      fireTapped |= down;
   }

   /**
    * touch fields and cheatMode are left as they are
    */
   public static void clearKeys() {
      up = false;
      down = false;
      left = false;
      right = false;
      fire = false;
      keyA = false;
      keyB = false;
      leftSoft = false;
      rightSoft = false;
      pauseTouched = false;
      fireTapped = false;
      holdTime = 0;
   }

   // whether the finger is down inside the rectangle stored under index by the screen
   public static boolean isTouching(int rectIndex) {
      // loadRect puts {x, y, w, h} into the shared rectBuffer, which is read straight after
      CarsGameScreen.loadRect(rectIndex);
      int[] r = CarsGameScreen.rectBuffer;
      return (touchState == 1 || touchState == 2) && contains(touchX, touchY, r[0], r[1], r[2], r[3]);
   }

   // a press inside a draggable area lets the canvas report drags
   public static boolean touchIn(int x, int y, int w, int h) {
      if (contains(touchX, touchY, x, y, w, h)) {
         dragBlocked = false;
         return true;
      }

      return false;
   }

   public static boolean contains(int px, int py, int x, int y, int w, int h) {
      // the rectangle is half-open, e.g. x 10 and w 5 cover 10 to 14, and one with no width or
      // height contains nothing
      return w > 0 && h > 0 && px >= x && px < x + w && py >= y && py < y + h;
   }
}
