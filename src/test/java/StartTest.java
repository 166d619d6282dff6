import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTestCase {
   @Test
   public void startsThroughTheQuestionsToTheMainMenu() throws Exception {
      toMainMenu();
      assertEquals(1, CarsGameScreen.state);
   }
}
