/*
 * Walks through role select. It has three rows of three columns; RIGHT wraps within a row, confirm
 * stores the choice and moves to the next row, and SOFT_RIGHT clears the choices. The test then
 * checks that the chosen outfit sets the player's role and palette, and that skipping the prologue
 * passes screen 16 on the way to play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameHarness {

   @Test
   public void roleSelectPicksTheRoleThenPrologueCurtainAndPlay() throws Exception {
      menu();
      press(SOFT_LEFT);
      waitScreen(11);
      waitUntil("the role grid", () -> game.skillIcons != null);
      press(RIGHT);
      press(RIGHT);
      press(RIGHT);
      // Three RIGHT presses from column 0 come back to 0, so a row has three columns.
      assertEquals("right wraps within the row", 0, game.selectCursor);
      press(LEFT);
      assertEquals(2, game.selectCursor);
      press(SOFT_LEFT);
      // The value stored is row * 3 + column, and the cursor moves to 3, the start of the second
      // row.
      assertArrayEquals(new byte[]{2, -1, -1}, game.selectedRoles);
      assertEquals(3, game.selectCursor);
      press(SOFT_RIGHT);
      assertArrayEquals(new byte[]{-1, -1, -1}, game.selectedRoles);
      assertEquals(0, game.selectCursor);
      press(RIGHT);
      press(SOFT_LEFT);
      press(SOFT_LEFT);
      press(RIGHT);
      press(RIGHT);
      press(SOFT_LEFT);
      // Columns 1, 0 and 2 give 1, 0 + 3 and 2 + 6.
      assertArrayEquals(new byte[]{1, 3, 8}, game.selectedRoles);
      waitScreen(10);
      assertEquals(0, StageRenderer.stageId);
      assertEquals(2, game.player.roleType);
      assertEquals("the second outfit's palette", 0x3ca03c, colour(game.player.sprite));
      waitUntil("the prologue has scrolled", () -> game.endingScroll >= 5);
      press(SOFT_LEFT);
      assertEquals(16, GameCanvas.screen);
      waitScreen(7);
      assertEquals(3, game.player.lives);
      assertTrue(game.player.sprite != null);
   }
}
