/*
 * Plays stage 0 with enemies calmed. The player walks until the camera scrolls, then jumps and
 * lands on the same height. One attack opens a box and hurts a nearby enemy, and walking over the
 * pickup applies its kind. The special clears the enemies on screen and uses up its single bomb.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameHarness {

   @Test
   public void walkJumpAttackCollectAndSpecialOnStageZero() throws Exception {
      newGame(0, 0, 0);
      run(() -> calmEnemies());
      landed();
      short startX = game.player.posX;
      short landY = game.player.posY;

      // Held rather than pressed, so the player keeps walking for several frames until released.
      display().keyPressed(RIGHT);
      waitUntil("the player walks right and the camera follows", () -> game.player.posX >= startX + 60 && StageRenderer.cameraX > 0);
      display().keyReleased(RIGHT);
      landed();

      run(() -> game.player.posX = 50);
      press(UP);
      waitUntil("the jump rises", () -> game.player.posY < landY - 30);
      landed();
      assertEquals(landY, game.player.posY);

      // A box in reach opens, and an enemy in reach is hurt, by one attack.
      run(() -> {
         short[] enemy = game.enemyManager.enemies[0];
         enemy[0] = 70;
         // The same 36 below posY that RulesTest.contactDamage uses to put an enemy level with the
         // player; column 10 set to 1 makes it active.
         enemy[1] = (short)(landY + 36);
         enemy[2] = 0;
         enemy[8] = 0;
         enemy[10] = 1;
      });
      // 53 is the MIDP code for key 5, the attack.
      press(53);
      waitUntil("the attack ends", () -> game.player.state == 9);
      assertTrue("the enemy is hurt", game.enemyManager.enemies[0][5] < 200);
      // Column 2 of a pickup holds its kind once opened, and -1 once collected.
      short kind = game.world.pickups[0][2];
      assertTrue("the box opened", kind >= 1 && kind <= 4);

      run(() -> {
         calmEnemies();
         game.player.health = 50;
         game.player.mana = 0;
         game.player.posX = 80;
      });
      waitUntil("the pickup is collected", () -> game.world.pickups[0][2] == -1);
      // Starting from health 50 and mana 0, a kind 1 pickup gives 70 health and a kind 2 pickup
      // gives 20 mana; kind 3 sets itemCount to 10, and anything else sets powerUp.
      switch(kind) {
      case 1:
         assertEquals(70, game.player.health);
         break;
      case 2:
         assertEquals(20, game.player.mana);
         break;
      case 3:
         assertEquals(10, game.player.itemCount);
         break;
      default:
         assertTrue(game.player.powerUp);
      }

      // The special hurts every enemy on screen and none off it.
      run(() -> {
         game.player.powerUp = false;
         game.player.bombs = 1;
         for(int i = 0; i < 3; ++i) {
            short[] enemy = game.enemyManager.enemies[i];
            // With cameraX 100, the enemies stand at 160, 220 and 700. Only the last is off
            // screen.
            enemy[0] = (short)(StageRenderer.cameraX + (i == 2 ? 600 : 60 + 60 * i));
            enemy[5] = 200;
            enemy[10] = 1;
         }
      });
      landed();
      // 48 is the MIDP code for key 0. The special begins in the same key event, so state is
      // already 100.
      press(48);
      assertEquals(100, game.player.state);
      waitUntil("the special ends", () -> game.player.state == 9);
      assertEquals(0, game.player.bombs);
      assertEquals(0, game.enemyManager.enemies[0][10]);
      assertEquals(0, game.enemyManager.enemies[1][10]);
      assertEquals(1, game.enemyManager.enemies[2][10]);
   }
}
