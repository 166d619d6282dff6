public final class Random {
   private static java.util.Random random = new java.util.Random();

   // a whole number from lo to hi, both included
   public static int range(int lo, int hi) {
      // Shifting out the sign bit keeps the remainder from 0 to hi - lo.
      return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
   }

   // one step of at most speed towards (tx, ty); null once the target is within speed
   public static int[] moveTowards(int x, int y, int tx, int ty, int speed) {
      int dx = tx - x;
      int dy = ty - y;
      int dist = (int)Math.sqrt(dx * dx + dy * dy);
      if (dist <= speed) {
         return null;
      }

      // From (0,0) to (30,40) at speed 10: dist 50, so the step lands on (6,8). Results are
      // truncated.
      return new int[]{x + dx * speed / dist, y + dy * speed / dist};
   }
}
