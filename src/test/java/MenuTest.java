/*
 * Checks that the five-entry main menu wraps both ways (UP from 0 gives 4, DOWN from 4 gives 0).
 * Entry 2 opens help (screen 5), where RIGHT and LEFT turn pages. Entry 3 opens about (screen 6).
 * SOFT_RIGHT returns to the menu from both.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends GameHarness {

   @Test
   public void highlightWrapsAndHelpAndAboutOpenAndClose() throws Exception {
      menu();
      press(UP);
      assertEquals(4, game.menuIndex);
      press(DOWN);
      assertEquals(0, game.menuIndex);
      press(DOWN);
      press(DOWN);
      assertEquals(2, game.menuIndex);
      press(SOFT_LEFT);
      assertEquals(5, GameCanvas.screen);
      press(RIGHT);
      assertEquals(1, game.helpPage);
      press(LEFT);
      assertEquals(0, game.helpPage);
      press(SOFT_RIGHT);
      assertEquals(2, GameCanvas.screen);
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(6, GameCanvas.screen);
      press(SOFT_RIGHT);
      assertEquals(2, GameCanvas.screen);
   }
}
