import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// Music and vibration. This machine has no sound card, so the emulator's players cannot start: Speaker stands in for
// one (Java Sound finds it through META-INF/services; it offers its mixer only in this class's JVM) and records what
// the players do with its clips. Display.vibrate reaches the emulator's device, which a recording proxy wraps.
public class SoundTest extends GameTestCase {
   public static class Speaker extends MixerProvider {
      static boolean on;
      static final List<String> calls = new Vector<>();
      private static final Mixer.Info INFO = new Mixer.Info("test speaker", "", "", "") {};

      public Mixer.Info[] getMixerInfo() {
         return on ? new Mixer.Info[]{INFO} : new Mixer.Info[0];
      }

      public Mixer getMixer(Mixer.Info info) {
         Object clip = fake(Clip.class, method -> {
            calls.add(method);
            return null;
         });
         return (Mixer)fake(Mixer.class, method -> method.equals("getLine") ? clip : method.equals("isLineSupported") ? (Object)true
               : method.equals("getMaxLines") ? (Object)AudioSystem.NOT_SPECIFIED : method.equals("getMixerInfo") ? INFO : null);
      }
   }

   // an object of the interface whose methods answer what answer gives for their name, else null, 0 or false
   private static Object fake(Class<?> type, Function<String, Object> answer) {
      return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
         Object result = answer.apply(method.getName());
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
      assertEquals("start", Speaker.calls.get(Speaker.calls.size() - 1));
      fire();
      assertFalse(Sound.soundOn);
      assertEquals(CarsGameScreen.translate("SOUND_OFF"), CarsGameScreen.mainMenu.items.elementAt(sound));
      assertEquals(null, playing());
      assertEquals("stop", Speaker.calls.get(Speaker.calls.size() - 1));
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
