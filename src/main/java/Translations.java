/*
 * Parses resources of KEY=value lines into one string table and answers lookups from it, falling
 * back to the key when there is no entry. The constructor and reload share one path: clear, read
 * the base resource, then read the resource with "_" and current appended. current is still null
 * while the constructor runs, so only a later reload can add the second file.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

// settings and texts read from "KEY=value" lines; the texts of the language in current override the base file
public final class Translations {
   public String current;
   private Hashtable entries = new Hashtable();

   public Translations(String path, boolean utf8) throws IOException {
      reload(path, utf8);
   }

   public void reload(String path, boolean utf8) throws IOException {
      entries.clear();
      read(path, utf8);
      if (current != null) {
         read(path + "_" + current, utf8);
      }
   }

   /**
    * A missing resource leaves the table as it is. A line ends at '\n' or at end of stream, so a
    * last line without a newline is still kept. '\r' is dropped, key and value are trimmed, and
    * lines starting with # or with nothing before '=' are ignored. A repeated key keeps its last
    * value.
    */
   private void read(String path, boolean utf8) throws IOException {
      InputStream in = Main.openResource(path);
      if (in == null) {
         return;
      }

      Reader reader = new InputStreamReader(in, utf8 ? "UTF-8" : "ISO-8859-1");
      StringBuffer line = new StringBuffer();
      int c;
      do {
         c = reader.read();
         if (c == '\n' || c == -1) {
            String text = line.toString().trim();
            int eq = text.indexOf('=');
            if (eq > 0 && !text.startsWith("#")) {
               entries.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
            }

            line.setLength(0);
         } else if (c != '\r') {
            line.append((char)c);
         }
      } while(c != -1);

      reader.close();
   }

   public String getText(String key) {
      String text = (String)entries.get(key);
      return text == null ? key : text;
   }

   public int getInt(String key) {
      return Integer.parseInt(getText(key));
   }

   /**
    * A missing key returns the key itself, which normally fails to parse, so the default also
    * covers absent entries.
    */
   public int getInt(String key, int defaultValue) {
      try {
         return getInt(key);
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }
}
