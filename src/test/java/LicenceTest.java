import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// With EnableMRC: ON the game asks MRC-URL, here stubs/LicenceServer.java, which refuses every licence.
public class LicenceTest extends GameTestCase {
   private static Process server;

   @BeforeClass
   public static void startGame() throws Exception {
      int port = freePort();
      server = startStub("LicenceServer", port);
      launch(jad("127.0.0.1:8091", "127.0.0.1:" + port), "memory");
   }

   @AfterClass
   public static void stopServer() {
      // The stub is a process of its own and is ended here, whatever the test's outcome.
      server.destroy();
   }

   @Test
   public void aRefusedLicenceEndsTheMidlet() throws Exception {
      waitFor("the game", () -> Main.instance != null, 20000);
      // The thread is fetched once; the wait below follows its state until it has run out.
      Thread check = (Thread)field(Main.instance, "licenseThread");
      // the refusal shows for 5 seconds, then the MIDlet tells the emulator it has ended
      waitFor("the end of the licence check", () -> check.getState() == Thread.State.TERMINATED, 30000);
      assertFalse((Boolean)field(Main.instance, "licensed"));
      assertNotSame(Main.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
      assertFalse(Main.canvas.isShown());
   }
}
