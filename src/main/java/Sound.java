/*
 * Plays numbered sound resources through MMAPI players, one per id. Each player is made on first
 * use, or for every id at construction when preload is set, and is kept until release or until it
 * closes itself. play uses priorities to decide whether to interrupt, and lets a sound that does
 * not loop forever start over an endless track without taking its place in current. stop, pause,
 * restart and release act on the current track or on every player, and vibrate runs the phone's
 * vibration. All instance methods share one lock, since playerUpdate is called by the media system
 * while the game calls the rest.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Sound implements PlayerListener {
   public static boolean soundOn;
   public static boolean vibraOn;
   private static MIDlet midlet;
   private final String[] names;
   private final String ext;
   private final String type;
   private final Player[] players;
   private final boolean[] failed;
   private int[] priorities;
   /**
    * id of the sound that owns playback, -1 when none; currentLoops holds its loop argument, where
    * -1 means endless
    */
   private int current = -1;
   private int currentLoops;

   /**
    * smType 1 picks MIDI files (.mid) and any other value WAV files
    */
   public Sound(MIDlet midlet, Canvas canvas, String[] names, int smType, boolean preload) {
      Sound.midlet = midlet;
      this.names = names;
      ext = smType == 1 ? ".mid" : ".wav";
      type = smType == 1 ? "audio/midi" : "audio/x-wav";
      players = new Player[names.length];
      failed = new boolean[names.length];
      priorities = new int[names.length];
      if (preload) {
         for (int i = 0; i < names.length; ++i) {
            player(i);
         }
      }
   }

   /**
    * priorities are comma-separated integers in id order; parsing stops at the first bad entry and
    * ids after it keep 0, e.g. "3,x,2" with four sounds gives {3, 0, 0, 0}
    */
   public void setPriorities(String list) {
      int[] result = new int[players.length];
      int from = 0;
      for (int id = 0; list != null && id < result.length && from <= list.length(); ++id) {
         int comma = list.indexOf(',', from);
         if (comma < 0) {
            comma = list.length();
         }
         try {
            result[id] = Integer.parseInt(list.substring(from, comma).trim());
         } catch (NumberFormatException e) {
            break;
         }
         from = comma + 1;
      }
      priorities = result;
   }

   public synchronized void play(int id, int loops) {
      if (!soundOn || id < 0 || id >= players.length) {
         return;
      }
      // a sound still playing with a higher priority blocks this one, while an equal priority lets
      // it replace
      if (isPlaying() && priorities[current] > priorities[id]) {
         return;
      }
      // an effect plays over a looping track (where the phone mixes); anything else replaces what plays
      boolean over = loops != -1 && current >= 0 && currentLoops == -1 && current != id;
      if (!over) {
         stop();
      }
      Player p = player(id);
      if (p == null) {
         return;
      }
      try {
         p.setLoopCount(loopCount(loops));
         try {
            // a failed rewind is ignored so that the sound still starts
            p.setMediaTime(0);
         } catch (Exception e) {
         }
         p.start();
         if (!over) {
            current = id;
            currentLoops = loops;
         }
      } catch (Exception e) {
      }
   }

   public synchronized void stop() {
      if (current >= 0 && players[current] != null) {
         try {
            players[current].stop();
         } catch (Exception e) {
         }
      }
      current = -1;
   }

   /**
    * players are stopped and deallocated, and current is cleared, so a later restart has nothing
    * to resume
    */
   public synchronized void pause() {
      current = -1;
      for (int i = 0; i < players.length; ++i) {
         if (players[i] != null) {
            try {
               players[i].stop();
               players[i].deallocate();
            } catch (Exception e) {
            }
         }
      }
   }

   public synchronized void restart() {
      // only an endless track or one still playing is started again, from where it was stopped,
      // with its loop count set once more
      if (soundOn && current >= 0 && (currentLoops == -1 || isPlaying())) {
         Player p = players[current];
         try {
            p.stop();
            p.setLoopCount(loopCount(currentLoops));
            p.start();
         } catch (Exception e) {
         }
      }
   }

   /**
    * players are closed and their slots emptied, so the next play of an id builds a new one
    */
   public synchronized void release() {
      current = -1;
      for (int i = 0; i < players.length; ++i) {
         if (players[i] != null) {
            try {
               players[i].close();
            } catch (Exception e) {
            }
            players[i] = null;
         }
      }
   }

   public synchronized boolean isPlaying() {
      try {
         return current >= 0 && players[current] != null && players[current].getState() == Player.STARTED;
      } catch (Exception e) {
         return false;
      }
   }

   // a closed player leaves its slot, so that the next play of its sound makes a new one (the emulator's players close
   // themselves whenever they stop)
   public synchronized void playerUpdate(Player player, String event, Object data) {
      for (int i = 0; i < players.length; ++i) {
         if (players[i] == player && player.getState() == Player.CLOSED) {
            players[i] = null;
         }
      }
   }

   public static void vibrate(int ms) {
      if (vibraOn && midlet != null) {
         try {
            Display.getDisplay(midlet).vibrate(ms);
         } catch (Exception e) {
         }
      }
   }

   private static int loopCount(int loops) {
      // -1 stays endless and a positive count is kept, while 0 or any other negative becomes one
      // play
      return loops == -1 || loops > 0 ? loops : 1;
   }

   private Player player(int id) {
      // an id whose player once failed to build is never tried again and always returns null
      if (players[id] == null && !failed[id]) {
         InputStream in = null;
         Player p = null;
         try {
            in = midlet.getClass().getResourceAsStream("/" + names[id] + ext);
            p = Manager.createPlayer(in, type);
            p.realize();
            p.prefetch();
            p.addPlayerListener(this);
            players[id] = p;
         } catch (Exception e) {
            failed[id] = true;
            try {
               if (p != null) {
                  p.close();
               }
               if (in != null) {
                  in.close();
               }
            } catch (Exception e2) {
            }
         }
      }
      return players[id];
   }
}
