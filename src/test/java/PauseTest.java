/*
 * Checks the pause menu, the paused screen and hideNotify during play. In the pause menu, entry 0
 * resumes, entry 1 opens help, and entry 2 leaves to the main menu. Help opened from the pause
 * menu returns to the pause menu, whichever soft key is pressed. The paused screen stays over
 * several frames until SOFT_RIGHT is pressed again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameHarness {

   @Test
   public void pauseMenuPausedScreenAndHideNotify() throws Exception {
      newGame(0, 0, 0);
      press(SOFT_LEFT);
      assertEquals(3, GameCanvas.screen);
      press(SOFT_LEFT);
      assertEquals("返回游戏 resumes", 7, GameCanvas.screen);

      press(SOFT_LEFT);
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(5, GameCanvas.screen);
      press(SOFT_LEFT);
      assertEquals("help returns to the pause menu", 3, GameCanvas.screen);
      // The highlight is still on help, so the same key opens help again.
      press(SOFT_LEFT);
      assertEquals(5, GameCanvas.screen);
      // Help drawn after a stage has scrolled keeps its mirrored right half.
      run(() -> StageRenderer.cameraX = 1000);
      assertEquals(0x1e2850, pixel(150, 100));
      press(SOFT_RIGHT);
      // Back in the pause menu, UP moves from help to the first entry, which resumes.
      press(UP);
      press(SOFT_LEFT);
      assertEquals(7, GameCanvas.screen);

      press(SOFT_RIGHT);
      assertEquals(13, GameCanvas.screen);
      // Three frames pass without leaving the paused screen.
      frames(3);
      assertEquals(13, GameCanvas.screen);
      press(SOFT_RIGHT);
      assertEquals(7, GameCanvas.screen);

      // hideNotify during play sends the game to the paused screen.
      run(() -> game.hideNotify());
      assertEquals(13, GameCanvas.screen);
      press(SOFT_RIGHT);

      press(SOFT_LEFT);
      press(DOWN);
      press(DOWN);
      // Two DOWN presses reach entry 2. Leaving resets the menu highlight and drops the player's
      // sprite.
      press(SOFT_LEFT);
      assertEquals("主菜单 goes to the main menu", 2, GameCanvas.screen);
      assertEquals(0, game.menuIndex);
      assertTrue(game.player.sprite == null);
      // Three DOWN presses from 0 reach about, as on the main menu.
      press(DOWN);
      press(DOWN);
      press(DOWN);
      press(SOFT_LEFT);
      assertEquals(6, GameCanvas.screen);
      run(() -> StageRenderer.cameraX = 1000);
      assertEquals("about keeps its mirrored right half", 0x1e2850, pixel(150, 100));
   }
}
