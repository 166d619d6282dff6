/*
 * Keeps a local top-ten table of names and scores and a global one fetched from a scoring server.
 * reset fills the local rows with the default name and falling scores, and addLocal keeps them in
 * descending order. submit and fetchGlobal go through request, which builds a GET URL from the
 * SCORE-URL application property, reads the whole reply as UTF-8 and splits it into non-empty
 * lines. Any failure on the network path comes back as null or -1 rather than an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreTable {
   public static String[] localNames = new String[10];
   public static int[] localScores = new int[10];
   public static String[] globalNames;
   public static int[] globalScores;
   public static int ycSystem;
   private static final String HEX = "0123456789ABCDEF";

   public static void reset() {
      String name = CarsGameScreen.translate("DEFNAME");
      for (int i = 0; i < localScores.length; ++i) {
         localNames[i] = name;
         // 5000, 4500, and so on down to 500
         localScores[i] = 5000 - i * 500;
      }
   }

   // a name keeps one row, its lowest, so the rows of the default name still let its player in
   public static void addLocal(String name, int score) {
      // e.g. a new name with 2600 starts at row 9 (500); rows holding 1000, 1500, 2000 and 2500
      // move down one, 3000 stops the loop, and the name goes into row 5 while 500 drops off
      int row = localScores.length - 1;
      for (int i = row; i >= 0; --i) {
         if (name.equals(localNames[i])) {
            row = i;
            break;
         }
      }
      // a score that does not beat the row it would take changes nothing, so ties keep the older
      // entry
      if (localScores[row] >= score) {
         return;
      }
      for (; row > 0 && localScores[row - 1] < score; --row) {
         localNames[row] = localNames[row - 1];
         localScores[row] = localScores[row - 1];
      }
      localNames[row] = name;
      localScores[row] = score;
   }

   public static boolean isListed(String name, int score, boolean global) {
      String[] names = global ? globalNames : localNames;
      int[] scores = global ? globalScores : localScores;
      if (names == null || scores == null) {
         return false;
      }
      for (int i = 0; i < names.length && i < scores.length; ++i) {
         if (scores[i] == score && name.equals(names[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * the first four reply lines are read as integers; fewer lines, a line that is not a number or
    * any other exception gives null
    */
   public static int[] submit(String name, int score, int onlineId) {
      try {
         Vector lines = request("submit", onlineId, "&name=" + encode(name) + "&score=" + score);
         if (lines.size() < 4) {
            return null;
         }
         int[] result = new int[4];
         for (int i = 0; i < 4; ++i) {
            result[i] = Integer.parseInt(((String) lines.elementAt(i)).trim());
         }
         return result;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * each reply line is "name<TAB>score", split at the last tab so a name may hold tabs; up to ten
    * rows are read, the rest get "-" and 0, and the tables are only replaced once every line has
    * parsed
    */
   public static int fetchGlobal(int onlineId) {
      try {
         Vector lines = request("top", onlineId, "");
         String[] names = new String[10];
         int[] scores = new int[10];
         int rows = Math.min(lines.size(), names.length);
         for (int i = 0; i < rows; ++i) {
            String line = (String) lines.elementAt(i);
            int tab = line.lastIndexOf('\t');
            if (tab < 0) {
               return -1;
            }
            names[i] = line.substring(0, tab);
            scores[i] = Integer.parseInt(line.substring(tab + 1).trim());
         }
         for (int i = rows; i < names.length; ++i) {
            names[i] = "-";
         }
         globalNames = names;
         globalScores = scores;
         return rows;
      } catch (Exception e) {
         return -1;
      }
   }

   private static Vector request(String cmd, int onlineId, String params) throws IOException {
      String url = Main.instance.getAppProperty("SCORE-URL");
      if (url == null) {
         throw new IOException("SCORE-URL");
      }
      url = url.trim();
      // the parameters go after '?', or after '&' when the property already has a query
      url += (url.indexOf('?') < 0 ? "?" : "&") + "cmd=" + cmd + "&sys=" + ycSystem + "&id=" + onlineId + params;
      HttpConnection connection = null;
      InputStream in = null;
      try {
         connection = (HttpConnection) Connector.open(url);
         connection.setRequestMethod(HttpConnection.GET);
         int code = connection.getResponseCode();
         // any status other than 200 is handled as a failure
         if (code != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
         }
         in = connection.openInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];
         int n;
         while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
         }
         String text = new String(body.toByteArray(), "UTF-8");
         Vector lines = new Vector();
         for (int from = 0; from < text.length(); ) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
               end = text.length();
            }
            String line = text.substring(from, end);
            // lines ending in CRLF lose their CR as well
            if (line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0) {
               lines.addElement(line);
            }
            from = end + 1;
         }
         return lines;
      } finally {
         // errors while closing are ignored so that they do not replace the result or the first
         // exception
         try {
            if (in != null) {
               in.close();
            }
            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
         }
      }
   }

   /**
    * percent-encodes the UTF-8 bytes of the text, leaving only letters, digits and - _ . ~ as they
    * are, e.g. "A b" becomes "A%20b" and a character of two bytes becomes two %XX groups
    */
   private static String encode(String text) throws IOException {
      byte[] bytes = text.getBytes("UTF-8");
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < bytes.length; ++i) {
         int b = bytes[i] & 0xFF;
         if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '~') {
            out.append((char) b);
         } else {
            out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
         }
      }
      return out.toString();
   }
}
