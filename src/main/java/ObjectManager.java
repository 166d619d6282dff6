import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// the pool of every object in a level, and the boxes of /common.dat
public final class ObjectManager {
   public static GameObject[] objects = new GameObject[400];
   public static int count;
   public static GameObject cameraTarget;
   public static boolean needsCleanup;
   // the objects as they were at the last checkpoint
   public static GameObject[] savedObjects;
   private static short[] boxes;
   private static int nextId;

   static {
      for(int i = 0; i < objects.length; ++i) {
         (objects[i] = new GameObject()).reset();
      }
   }

   // boxes {x, y, w, h}, four shorts each
   public static void loadCommon(DataInputStream in) throws IOException {
      boxes = new short[in.readShort() * 4];

      for(int i = 0; i < boxes.length; ++i) {
         boxes[i] = in.readShort();
      }
   }

   public static int[] getBox(int index) {
      int o = index * 4;
      return new int[]{boxes[o], boxes[o + 1], boxes[o + 2], boxes[o + 3]};
   }

   public static GameObject create() {
      GameObject obj = objects[count++];
      obj.reset();
      obj.id = nextId++;
      return obj;
   }

   public static GameObject byId(int id) {
      for(int i = 0; i < count; ++i) {
         if (objects[i].id == id) {
            return objects[i];
         }
      }

      return null;
   }

   public static GameObject find(int type) {
      for(int i = 0; i < count; ++i) {
         if (objects[i].objType == type && !objects[i].removed) {
            return objects[i];
         }
      }

      return null;
   }

   public static int countType(int type) {
      int n = 0;

      for(int i = 0; i < count; ++i) {
         if (objects[i].objType == type && !objects[i].removed) {
            ++n;
         }
      }

      return n;
   }

   // runs every object, drops the removed ones and moves the camera after its target
   public static void update() {
      for(int i = 0; i < count; ++i) {
         if (!objects[i].removed) {
            objects[i].update();
         }
      }

      if (needsCleanup) {
         int kept = 0;

         for(int i = 0; i < count; ++i) {
            GameObject obj = objects[i];
            if (!obj.removed) {
               objects[i] = objects[kept];
               objects[kept++] = obj;
            }
         }

         count = kept;
         needsCleanup = false;
      }

      Camera.update();
   }

   // the objects of one lane and kind; the player is drawn by the screen
   public static void drawLayer(Graphics g, int lane, byte kind) {
      for(int i = 0; i < count; ++i) {
         GameObject obj = objects[i];
         if (obj.lane == lane && obj.kind == kind && !obj.removed && obj != CarsGameScreen.player) {
            obj.paint(g);
         }
      }
   }

   public static void reset() {
      count = 0;
      cameraTarget = null;
      needsCleanup = false;
      savedObjects = null;
      Collision.clear();
      Collision.offset = 0;
   }

   // lets go of everything the last level held
   public static void clear() {
      reset();

      for(int i = 0; i < objects.length; ++i) {
         objects[i].reset();
      }
   }
}
