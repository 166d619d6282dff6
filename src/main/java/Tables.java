public final class Tables {
   // seconds under which a level earns its time bonus
   public static int[] parTimes = new int[]{40, 43, 43, 39, 44, 42, 44, 120, 48, 46, 43, 120, 43, 50, 46, 46, 43, 120, 46, 42, 46, 48, 48, 120, 52, 120, 58, 120};
   // the scores of two and of three stars, two a level
   public static int[] starLimits = new int[]{246, 761, 336, 930, 432, 1110, 180, 637, 422, 1091, 282, 828, 372, 997, 70, 431, 392, 1035, 282, 828, 276, 817, 350, 956, 282, 828, 312, 885, 458, 1158, 252, 772, 282, 828, 70, 431, 428, 1102, 336, 930, 308, 877, 336, 930, 228, 727, 70, 431, 458, 1158, 350, 956, 428, 1102, 70, 431};
   // {vx, vy} of a car letting go of a rope during each part of the swing
   public static int[] launchVelocities = new int[]{4, -6, 5, -8, 6, -10, 8, -12, 9, -14, 10, -16, 11, -17, 11, -18};
   // speed along each part of the swing
   public static int[] ropeSpeeds = new int[]{8, 9, 10, 10, 9, 8, 7, 6};
}
