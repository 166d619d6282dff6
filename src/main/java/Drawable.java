public interface Drawable {
   // frames between two steps while a direction key is held
   int keyRepeat = 2;
   // translation keys and icons (frames of UI anim 20) of the result rows
   String[] summaryKeys = new String[]{"RES_TIME", "RES_GOLD", "RES_ENEMIES", "RES_SPECIALS", "RES_SCORE", "RES_TOTAL"};
   int[] summaryIcons = new int[]{4, 5, 6, 7, 8, 9};
   // sound id of the music of each level
   int[] levelMusic = new int[]{18, 19, 20, 18, 19, 20, 18, 17, 19, 20, 18, 19, 20, 18, 19, 20, 18, 17, 19, 20, 18, 19, 20, 17, 18, 19, 20, 17};
}
