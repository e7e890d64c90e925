import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameHarness {

   @Test
   public void continueFirstThingAfterStartKeepsTheSavedRoleAndOrder() throws Exception {
      menu();
      // The record a finished stage 4 left in an earlier run.
      run(() -> game.saveData(new byte[]{2, 2, 5, 6}));
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(16, GameCanvas.screen);
      assertEquals(2, StageRenderer.stageId);
      assertEquals(3, game.player.lives);
      assertEquals(0, game.player.roleType);
      assertEquals(0x3c5adc, colour(game.player.sprite));
      waitScreen(7);
      run(() -> game.player.posX = 3480);
      waitScreen(17);
      waitUntil("the result screen opens the next stage", () -> game.resultTick > 0);
      assertArrayEquals(new byte[]{3, 2, 5, 6}, game.loadSave());
      assertEquals(3, StageRenderer.stageId);
   }
}
