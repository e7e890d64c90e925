/*
 * Chooses continue right after the menu appears, with a save already written, and checks that
 * clearing the saved stage advances only the stage byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameHarness {

   @Test
   public void continueFirstThingAfterStartKeepsTheSavedRoleAndOrder() throws Exception {
      menu();
      // The record a finished stage 4 left in an earlier run.
      run(() -> game.saveData(new byte[]{2, 2, 5, 6}));
      continueAndClear(2, 0, 0x3c5adc);
      // Stage 2 cleared leads to stage 3, and the three role bytes stay as saved.
      assertArrayEquals(new byte[]{3, 2, 5, 6}, game.loadSave());
      assertEquals(3, StageRenderer.stageId);
   }
}
