import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// Music and vibration. This machine has no sound card, so the emulator's players cannot start: Speaker stands in for
// one (Java Sound finds it through META-INF/services; it offers its mixer only in this class's JVM) and records the
// starts and stops of its clips. Display.vibrate reaches the emulator's device, which a recording proxy wraps.
public class SoundTest extends GameTestCase {
   public static class Speaker extends MixerProvider {
      static boolean on;
      static final List<String> calls = new Vector<>();
      private static final Mixer.Info INFO = new Mixer.Info("test speaker", "", "", "") {};

      public Mixer.Info[] getMixerInfo() {
         return on ? new Mixer.Info[]{INFO} : new Mixer.Info[0];
      }

      public Mixer getMixer(Mixer.Info info) {
         return (Mixer)fake(Mixer.class, (method, args) -> method.equals("getLine") ? clip() : method.equals("isLineSupported") ? (Object)true
               : method.equals("getMaxLines") ? (Object)AudioSystem.NOT_SPECIFIED : method.equals("getMixerInfo") ? INFO : null);
      }

      // a clip of a silent sound: while open, a start plays it to its end at once unless it loops for ever; as a real
      // clip, it tells its listeners when it stops, at its end or at a stop
      private static Clip clip() {
         List<LineListener> listeners = new Vector<>();
         boolean[] open = {false}, running = {false};
         int[] loops = {0};
         Clip[] clip = new Clip[1];
         clip[0] = (Clip)fake(Clip.class, (method, args) -> {
            if (method.equals("open") || method.equals("close")) {
               open[0] = method.equals("open");
            } else if (method.equals("addLineListener")) {
               listeners.add((LineListener)args[0]);
            } else if (method.equals("loop")) {
               loops[0] = (Integer)args[0];
            } else if (open[0] && (method.equals("start") || method.equals("stop") && running[0])) {
               calls.add(method);
               running[0] = method.equals("start") && loops[0] == Clip.LOOP_CONTINUOUSLY;
               if (!running[0]) {
                  for (LineListener listener : listeners.toArray(new LineListener[0])) {
                     listener.update(new LineEvent(clip[0], LineEvent.Type.STOP, 0));
                  }
               }
            }
            return null;
         });
         return clip[0];
      }
   }

   // an object of the interface whose methods answer what answer gives for their name and arguments, else null, 0 or
   // false
   private static Object fake(Class<?> type, BiFunction<String, Object[], Object> answer) {
      return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
         Object result = answer.apply(method.getName(), args);
         Class<?> r = method.getReturnType();
         return result != null || !r.isPrimitive() || r == void.class ? result : Array.get(Array.newInstance(r, 1), 0);
      });
   }

   private static String playing() {
      int current = (Integer)field(CarsGameScreen.sound, "current");
      return current < 0 ? null : CarsGameScreen.soundNames[current];
   }

   // from the target text: full speed until the car is hit (about 13 seconds), then the car stops
   private static void driveToTheFirstHit() throws Exception {
      fire();
      waitForState(6, 5000);
      int health = CarsGameScreen.player.health;
      Main.canvas.keyPressed(Main.canvas.getKeyCode(RIGHT));
      waitFor("a hit", () -> CarsGameScreen.player.health < health, 60000);
      Main.canvas.keyReleased(Main.canvas.getKeyCode(RIGHT));
   }

   @Test
   public void soundToggleStartsAndStopsTheMenuMusic() throws Exception {
      Speaker.on = true;
      // the sound question was answered with no: the clicks on the way are silent
      openMainMenuItem(2, 14);
      assertEquals("[]", Speaker.calls.toString());
      int sound = CarsGameScreen.mainMenu.indexOfId(0);
      choose(CarsGameScreen.mainMenu, sound);
      assertTrue(Sound.soundOn);
      assertEquals(CarsGameScreen.translate("SOUND_ON"), CarsGameScreen.mainMenu.items.elementAt(sound));
      assertEquals("menu", playing());
      assertEquals("[start]", Speaker.calls.toString());
      // off: the click plays over the music, which stops
      fire();
      assertFalse(Sound.soundOn);
      assertEquals(CarsGameScreen.translate("SOUND_OFF"), CarsGameScreen.mainMenu.items.elementAt(sound));
      assertEquals(null, playing());
      assertEquals("[start, start, stop]", Speaker.calls.toString());
      // on again: the music starts again, and the click sounds at each toggle of the vibration
      fire();
      assertEquals("menu", playing());
      choose(CarsGameScreen.mainMenu, CarsGameScreen.mainMenu.indexOfId(1));
      fire();
      assertEquals("[start, start, stop, start, start, start]", Speaker.calls.toString());
      choose(CarsGameScreen.mainMenu, sound);
      assertFalse(Sound.soundOn);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void aHitVibratesOnlyWithVibrationOn() throws Exception {
      List<Object> vibrations = new Vector<>();
      Device device = DeviceFactory.getDevice();
      DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{Device.class}, (proxy, method, args) -> {
         if (method.getName().equals("vibrate")) {
            vibrations.add(args[0]);
         }

         return method.invoke(device, args);
      }));
      try {
         assertFalse(Sound.vibraOn);
         openMainMenuItem(0, 8);
         key(Input.keyLeftSoft1);
         waitForState(10, 5000);
         fire();
         waitForState(59, 10000);
         driveToTheFirstHit();
         frames(5);
         assertEquals("[]", vibrations.toString());
         // pause: vibration on in the pause options, then the level again
         Menu pause = (Menu)field("pauseMenu");
         back();
         waitForState(41, 5000);
         choose(pause, 2);
         waitForState(93, 5000);
         choose(pause, 1);
         assertTrue(Sound.vibraOn);
         back();
         waitForState(41, 5000);
         choose(pause, 1);
         waitForState(94, 5000);
         fire();
         waitForState(59, 10000);
         driveToTheFirstHit();
         waitFor("a vibration", () -> !vibrations.isEmpty(), 2000);
         assertEquals("[80]", vibrations.toString());
         back();
         waitForState(41, 5000);
         choose(pause, 3);
         waitForState(42, 5000);
         fire();
         waitForState(1, 5000);
      } finally {
         DeviceFactory.setDevice(device);
      }
   }
}
