import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Levels as a player meets them: into a level from wherever the game is, and changes to the world made while
// the pause menu holds it still.
public abstract class LevelTestCase extends GameTestCase {
   // a private static member of CarsGameScreen: a field is read (and set when a value is given), a method is called
   static Object screen(String name, Object... args) {
      try {
         // Fields are searched first, so a field wins over a method of the same name. Methods
         // match on name and argument count only.
         for (Field f : CarsGameScreen.class.getDeclaredFields()) {
            if (f.getName().equals(name)) {
               f.setAccessible(true);
               if (args.length > 0) {
                  f.set(null, args[0]);
               }

               return f.get(null);
            }
         }

         for (Method m : CarsGameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               return m.invoke(null, args);
            }
         }
      } catch (InvocationTargetException e) {
         // The game's own exception becomes the cause, not the reflection wrapper.
         throw new IllegalStateException(name, e.getCause());
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(name, e);
      }

      throw new IllegalArgumentException("no member " + name);
   }

   static GameObject player() {
      return CarsGameScreen.player;
   }

   // coins not collected yet between two x
   static int coins(int fromX, int toX) {
      int n = 0;
      for (int i = 0; i < ObjectManager.count; i++) {
         GameObject o = ObjectManager.objects[i];
         n += o.objType == 90 && o.vars[0] == 91 && o.active && o.x >= fromX && o.x <= toX ? 1 : 0;
      }

      return n;
   }

   // the item of the pause menu with this id (0 resume, 1 restart, 2 options, 3 abort), chosen with the keys
   static void choose(int id) throws Exception {
      Menu menu = (Menu)screen("pauseMenu");
      while (menu.idAt(menu.selected) != id) {
         gameKey(DOWN);
      }

      fire();
   }

   // leaves whatever screen or level the game shows, the way a player would, until the level select is up
   static void toLevelSelect() throws Exception {
      long end = System.currentTimeMillis() + 60000;
      // Each state is answered with the key that leaves it, and unknown states wait 5 frames. The
      // whole walk is limited to 60 s.
      while (CarsGameScreen.state != 10) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no way to the level select from state " + CarsGameScreen.state);
         }

         switch (CarsGameScreen.state) {
            case 97:
               toMainMenu();
               break;
            case 1: case 9: case 42: case 46: case 59: case 94:
               fire();
               break;
            case 8:
               key(Input.keyLeftSoft1);
               break;
            case 6: case 14: case 15: case 30: case 33: case 63: case 95:
               back();
               break;
            case 41:
               choose(3);
               break;
            default:
               frames(5);
         }
      }
   }

   // the level select starts the level (a locked one only with Input.cheatMode), past its target text
   static void play(int level) throws Exception {
      toLevelSelect();
      // startLevel is called directly instead of moving the selection through the grid.
      screen("startLevel", level);
      // Some levels go straight to state 6, without their target text in state 59.
      waitFor("level " + level, () -> CarsGameScreen.state == 59 || CarsGameScreen.state == 6, 20000);
      if (CarsGameScreen.state == 59) {
         fire();
      }

      waitForState(6, 5000);
   }

   // the pause menu holds the world still while it is changed or looked at, then the back key plays on
   static void whilePaused(Runnable action) throws Exception {
      // The first back pauses the game (state 41) and the second one resumes it (state 6).
      back();
      waitForState(41, 5000);
      action.run();
      back();
      waitForState(6, 5000);
   }
}
