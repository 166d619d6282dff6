// active objects in columns of the world; queries return the ones that overlap a box in one lane
public final class Collision {
   /**
    * Columns are 128 units wide (1 << 7). The 256 columns span 32768 units from offset, and cell()
    * folds any x beyond into the first or last column.
    */
   private static final int CELL_SHIFT = 7;
   private static final int CELLS = 256;
   // world x where the columns start
   public static int offset;
   // of the object next() returned: -1 it is below, 1 above, 2 to the right, -2 to the left
   public static int side;
   /**
    * Depth of the overlap along the axis that side names.
    */
   public static int overlap;
   /**
    * Each column is a list that doubles when full; sizes holds how many slots are used.
    */
   private static GameObject[][] cells = new GameObject[CELLS][8];
   private static int[] sizes = new int[CELLS];
   private static GameObject[] found = new GameObject[32];
   private static int foundCount;
   private static int foundIndex;
   /**
    * Raised by each query, so an object spanning several columns is gathered only once.
    */
   private static int stamp;
   private static int queryX;
   private static int queryY;
   private static int queryW;
   private static int queryH;

   private static int cell(int x) {
      int c = x - offset >> CELL_SHIFT;
      return c < 0 ? 0 : c >= CELLS ? CELLS - 1 : c;
   }

   // (re)registers an object where it is now; inactive or removed objects are left out
   public static void add(GameObject obj) {
      // Removing first keeps a moved object out of its old columns and keeps it from being listed
      // twice.
      remove(obj);
      if (!obj.active || obj.removed) {
         return;
      }

      // The column range is stored so remove can find the object again.
      obj.firstCell = cell(obj.getBoundLeft());
      obj.lastCell = cell(obj.getBoundRight());

      for(int c = obj.firstCell; c <= obj.lastCell; ++c) {
         if (sizes[c] == cells[c].length) {
            GameObject[] grown = new GameObject[sizes[c] * 2];
            System.arraycopy(cells[c], 0, grown, 0, sizes[c]);
            cells[c] = grown;
         }

         cells[c][sizes[c]++] = obj;
      }
   }

   public static void remove(GameObject obj) {
      if (obj.firstCell >= 0) {
         for(int c = obj.firstCell; c <= obj.lastCell; ++c) {
            GameObject[] list = cells[c];

            for(int i = sizes[c] - 1; i >= 0; --i) {
               if (list[i] == obj) {
                  // The last entry fills the hole, so the order within a column is not kept.
                  list[i] = list[--sizes[c]];
                  list[sizes[c]] = null;
                  break;
               }
            }
         }
      }

      // −1 marks an object as unregistered, so a second remove does nothing.
      obj.firstCell = -1;
      obj.lastCell = -1;
   }

   public static void clear() {
      for(int c = 0; c < CELLS; ++c) {
         for(int i = 0; i < sizes[c]; ++i) {
            cells[c][i] = null;
         }

         sizes[c] = 0;
      }
   }

   public static void query(GameObject self, int x, int y, int w, int h) {
      query(self, x, y, w, h, self.lane);
   }

   // gathers the objects of a lane near the box; next() returns those that overlap it
   public static void query(GameObject self, int x, int y, int w, int h, int lane) {
      queryX = x;
      queryY = y;
      queryW = w;
      queryH = h;
      foundCount = 0;
      foundIndex = 0;
      ++stamp;

      // cell(x + w − 1) is the column of the box's last pixel, since the box end is inclusive.
      for(int c = cell(x); c <= cell(x + w - 1); ++c) {
         for(int i = 0; i < sizes[c]; ++i) {
            GameObject other = cells[c][i];
            if (other != self && other.lane == lane && other.queryStamp != stamp) {
               other.queryStamp = stamp;
               if (foundCount == found.length) {
                  GameObject[] grown = new GameObject[foundCount * 2];
                  System.arraycopy(found, 0, grown, 0, foundCount);
                  found = grown;
               }

               found[foundCount++] = other;
            }
         }
      }
   }

   /**
    * Objects are handed out one per call, and each slot is cleared as it is read. Objects made
    * inactive or removed since the query are skipped.
    */
   public static GameObject next() {
      while(foundIndex < foundCount) {
         GameObject other = found[foundIndex];
         found[foundIndex++] = null;
         if (!other.active || other.removed) {
            continue;
         }

         // Bounds are inclusive. A query over x 0..9 against an object spanning 8..20 overlaps by
         // min(9,20) − max(0,8) + 1 = 2.
         int overlapX = Math.min(queryX + queryW - 1, other.getBoundRight()) - Math.max(queryX, other.getBoundLeft()) + 1;
         int overlapY = Math.min(queryY + queryH - 1, other.getBoundBottom()) - Math.max(queryY, other.getBoundTop()) + 1;
         if (overlapX > 0 && overlapY > 0) {
            // The side is taken on the shallower axis, and a tie counts as vertical.
            if (overlapY <= overlapX) {
               // Doubled centres are compared to avoid halving: a query centre above the other's
               // centre gives −1.
               side = queryY * 2 + queryH < other.getBoundTop() + other.getBoundBottom() ? -1 : 1;
               overlap = overlapY;
            } else {
               side = queryX * 2 + queryW < other.getBoundLeft() + other.getBoundRight() ? 2 : -2;
               overlap = overlapX;
            }

            return other;
         }
      }

      return null;
   }

   // moves self out of other on the given side
   public static void resolve(GameObject self, GameObject other, int side, int overlap) {
      // Side −1 moves self up out of an object below it, and 2 moves self left of an object to its
      // right.
      if (side == -1) {
         self.setPosition(self.x, self.y - overlap);
      } else if (side == 1) {
         self.setPosition(self.x, self.y + overlap);
      } else if (side == 2) {
         self.setPosition(self.x - overlap, self.y);
      } else {
         self.setPosition(self.x + overlap, self.y);
      }
   }

   // moves other away from the pusher on the given side, or towards it
   public static void push(GameObject other, int side, int overlap, boolean towards) {
      if (towards) {
         overlap = -overlap;
      }

      // Side −1 adds the overlap to y, pushing a lower object down; side ±2 moves x by side/2 ×
      // overlap.
      if (side == -1 || side == 1) {
         other.setPosition(other.x, other.y - side * overlap);
      } else {
         other.setPosition(other.x + side / 2 * overlap, other.y);
      }
   }
}
