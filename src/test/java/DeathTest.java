/*
 * Checks two falls into a gap. The first falls with three lives: the player respawns at the stage
 * start with full health and play goes on. The second falls on the last life: the game passes
 * through screens 15 and 8 back to the menu, and nothing is saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DeathTest extends GameHarness {

   @Test
   public void fallingCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
      newGame(0, 1, 0);
      run(() -> calmEnemies());
      landed();
      // Over the gap in the ground at x 192 to 304.
      run(() -> {
         game.player.posX = 250;
         game.player.health = 40;
      });
      // New games start with three lives, so one fall leaves two.
      waitUntil("a life is lost", () -> game.player.lives == 2);
      landed();
      assertEquals(20, game.player.posX);
      assertEquals(100, game.player.health);
      assertEquals(0, StageRenderer.cameraX);
      assertEquals(7, GameCanvas.screen);

      run(() -> {
         game.player.lives = 1;
         game.player.posX = 250;
      });
      // Last life lost: screen 15, then 8, then the main menu.
      waitScreen(15);
      waitScreen(8);
      waitScreen(2);
      assertNull("a lost stage is not saved", game.loadSave());
   }
}
