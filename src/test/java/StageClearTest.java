/*
 * Checks that continue does nothing without a save. It then plays stage 0 for a number of frames
 * with three kills and clears it. The save must hold the next stage and the role. The result
 * screen splits the counted time into tens and ones and shows the kills and rank S. The next stage
 * must start with kills reset. Finally, continuing from the menu must restore stage 4, the role
 * and three lives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageClearTest extends GameHarness {

   @Test
   public void clearSaveResultNextStageThenContinueFromTheSave() throws Exception {
      menu();
      press(DOWN);
      press(SOFT_LEFT);
      assertNull(game.loadSave());
      assertEquals("继续游戏 with no save does nothing", 2, GameCanvas.screen);

      newGame(1, 0, 2);
      // At least 15 frames of play, so frameTime is at least 15 at the clear.
      frames(15);
      run(() -> {
         SkillPlayer.killCount = 3;
         game.player.posX = 3480;
      });
      waitScreen(15);
      // An array, so the lambda below can read the value.
      long[] played = {StageRenderer.frameTime};
      assertTrue("the clear time counts the frames played", played[0] >= 15);
      waitScreen(17);
      // Stage 0 cleared stores 4 as the next stage, then the roles {1, 3, 8} chosen by newGame(1,
      // 0, 2).
      assertArrayEquals(new byte[]{4, 1, 3, 8}, game.loadSave());
      // For 20 frames, the rank shows once resultTick passes 26 + 2 + 3 + 5 = 36.
      waitUntil("the rank shows", () -> game.resultTick > 26 + played[0] / 10 + 3 + 5);
      // For example, 37 frames show as tens 3 and ones 7.
      assertEquals(played[0], game.timeTens * 10 + game.timeOnes);
      assertEquals(3, game.killsShown);
      assertEquals("S", game.rankText);
      waitScreen(16);
      waitScreen(7);
      assertEquals(4, StageRenderer.stageId);
      assertEquals(0, SkillPlayer.killCount);

      // Back to the menu, and continue from the save: stage 4, the saved role, three lives.
      press(SOFT_LEFT);
      press(DOWN);
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(2, GameCanvas.screen);
      // Lives left at 1, so the check for three lives shows that continue restored them.
      run(() -> game.player.lives = 1);
      continueAndClear(4, 2, 0x3ca03c);
      assertArrayEquals(new byte[]{2, 1, 3, 8}, game.loadSave());
      assertEquals("clearing stage 4 leads to stage 2", 2, StageRenderer.stageId);
   }
}
