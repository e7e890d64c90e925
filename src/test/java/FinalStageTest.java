/*
 * Clears stage 1 from the step that leads to the boss stage and checks that it saves stage 5. It
 * then kills the boss and checks that no new save is written. The result screen stays until a key
 * is pressed, then the ending scrolls and returns to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalStageTest extends GameHarness {

   @Test
   public void bossDefeatedThenResultWaitsThenEndingThenMenu() throws Exception {
      newGame(2, 2, 1);
      // Stage 1, the last before the boss, as the stage order would reach it.
      run(() -> {
         game.world.stepIndex = 4;
         game.player.posX = 3480;
      });
      waitScreen(17);
      // Clearing stage 1 stores 5, the boss stage, as the stage to resume.
      assertArrayEquals(new byte[]{5, 2, 5, 7}, game.loadSave());
      waitScreen(7);
      assertEquals(5, StageRenderer.stageId);

      // Column 5 is the health the boss fight reads, so zero ends the fight.
      run(() -> game.enemyManager.enemies[0][5] = 0);
      waitScreen(15);
      waitScreen(17);
      assertArrayEquals("no stage after the last to save", new byte[]{5, 2, 5, 7}, game.loadSave());
      // The wait grows with play time and kills: for example, 300 frames and 4 kills need
      // resultTick above 26 + 30 + 4 + 12 = 72.
      waitUntil("the result has shown it all", () -> game.resultTick > 26 + StageRenderer.frameTime / 10 + SkillPlayer.killCount + 12);
      assertEquals("the result waits for a key", 17, GameCanvas.screen);
      press(SOFT_LEFT);
      assertEquals(12, GameCanvas.screen);
      waitUntil("the ending scrolls", () -> game.endingScroll > 30);
      waitScreen(2);
      // The prologue reuses endingScroll, so the ending must leave it at zero.
      assertEquals("the next prologue starts from its first line", 0, game.endingScroll);
   }
}
