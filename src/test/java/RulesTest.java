/*
 * Each test loads a stage into world, enemyManager and player directly and calls one piece of play
 * logic. It then checks numbers or pixels: lightning damage, the boss's first-phase step,
 * unmirrored drawing, the boss hit box, a kill facing left, and guard armor. Helpers make
 * off-screen images and red/blue test sheets, and measure contact damage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The play rules, on stages loaded as GameCanvas.startStage loads them, while the game itself
 * waits on the main menu. Every step runs on the event thread, between two paints.
 */
public class RulesTest extends GameHarness {

   @Before
   public void onTheMenu() throws Exception {
      // Runs before every test in the class; only the first has to wait past the opening.
      menu();
   }

   static void load(int stage, int... keepEnemies) {
      // The stage id is set before loadStage and loadLevel are called.
      StageRenderer.stageId = stage;
      game.world.loadStage();
      game.enemyManager.loadLevel();
      game.player.reset(stage);
      // Roles {0, 3, 6} are column 0 of each row, stored as row * 3 + column as role select stores
      // them.
      game.player.loadRole(new byte[]{0, 3, 6});
      calmEnemies(keepEnemies);
   }

   /**
    * The image comes back through the array so the caller can read pixels after drawing.
    */
   static Graphics offscreen(Image[] image) {
      image[0] = Image.createImage(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
      return image[0].getGraphics();
   }

   /** A sheet whose first columns are red and the rest blue. */
   static Image sheet(int w, int h, int redColumns) {
      Image sheet = Image.createImage(w, h);
      Graphics g = sheet.getGraphics();
      g.setColor(0x0000ff);
      g.fillRect(0, 0, w, h);
      g.setColor(0xff0000);
      // Red is painted over the left columns, so pixel x is red exactly when x < redColumns.
      g.fillRect(0, 0, redColumns, h);
      return sheet;
   }

   @Test
   public void lightningHurtsOnStageOne() throws Exception {
      run(() -> {
         load(1);
         // Lightning index 3 with the player at (916, 21) must leave 87 health after one hit
         // check.
         game.world.lightningIndex = 3;
         game.player.posX = 916;
         game.player.posY = 21;
         game.player.checkHits();
         assertEquals(87, game.player.health);
      });
   }

   @Test
   public void bossHeadsForItsRandomTargetInPhaseOne() throws Exception {
      run(() -> {
         load(5, 0);
         short[] boss = game.enemyManager.enemies[0];
         boss[0] = 100;
         boss[1] = 100;
         boss[6] = 1;
         boss[7] = 1;
         // Columns 13 and 14 hold the boss's random target, here (110, 190).
         boss[13] = 110;
         boss[14] = 190;
         game.enemyManager.updateEnemies(offscreen(new Image[1]));
         assertEquals(104, boss[0]);
         // The expected y uses x 104, after the step, so x must move by 4 before the y step is
         // computed.
         assertEquals(100 + game.computeVelocity(104, 100, 110, 190, 3)[1], boss[1]);
      });
   }

   @Test
   public void directionZeroDrawsTheSheetAsIs() throws Exception {
      run(() -> {
         load(0, 0);
         short[] enemy = game.enemyManager.enemies[0];
         enemy[0] = 50;
         enemy[1] = 100;
         enemy[2] = 0;
         enemy[4] = 10;
         enemy[8] = 0;
         enemy[9] = 0;
         game.enemyManager.enemySprites[0] = sheet(80, 37, 14);
         Image[] shot = new Image[1];
         game.enemyManager.updateEnemies(offscreen(shot));
         // The enemy at x 50 with the sheet's red 14 columns shows red at x 51, so direction 0 is
         // drawn unmirrored.
         assertEquals(0xff0000, rgb(shot[0], 51, 80));

         load(5, 0);
         game.enemyManager.enemySprites[3] = sheet(89, 121, 23);
         game.enemyManager.drawBossPart(offscreen(shot), 0, 50, 50, 0);
         // The boss part drawn at (50, 50) must show the sheet's red left edge at (55, 55).
         assertEquals(0xff0000, rgb(shot[0], 55, 55));
      });
   }

   @Test
   public void bossFrameOneFacingRightIsHitWhereItIsDrawn() throws Exception {
      run(() -> {
         load(5, 0);
         short[] boss = game.enemyManager.enemies[0];
         boss[0] = 200;
         boss[1] = 200;
         boss[2] = 1;
         boss[9] = 2;
         // Frame index 2 maps to animFrames[3][2], which is 1: the frame this test covers.
         assertEquals(1, game.enemyManager.animFrames[3][boss[9]]);
         short health = boss[5];
         SkillPlayer.facing = 1;
         game.player.posX = 200;
         game.player.posY = 200;
         game.player.applyDamage();
         // With the player on the boss and facing right, one applyDamage takes exactly 100.
         assertEquals(health - 100, boss[5]);
      });
   }

   @Test
   public void aKillFacingLeftCounts() throws Exception {
      run(() -> {
         load(0, 0);
         short[] enemy = game.enemyManager.enemies[0];
         // The enemy stands 20 to the left of the player, who faces left (facing 0).
         enemy[0] = 80;
         enemy[1] = 140;
         enemy[5] = 50;
         enemy[9] = 0;
         SkillPlayer.facing = 0;
         game.player.posX = 100;
         game.player.posY = 100;
         byte kills = SkillPlayer.killCount;
         game.player.applyDamage();
         // 50 health is gone in one hit: column 10 drops to 0 and the kill is counted.
         assertEquals(0, enemy[10]);
         assertEquals(kills + 1, SkillPlayer.killCount);
      });
   }

   @Test
   public void guardAddsArmorOnceAndLowersContactDamage() throws Exception {
      run(() -> {
         load(0, 0);
         SkillPlayer player = game.player;
         player.posX = 40;
         player.posY = 157;
         short[] enemy = game.enemyManager.enemies[0];
         enemy[0] = 200;
         byte armor = player.armor;
         Graphics g = offscreen(new Image[1]);
         // 55 is the MIDP code for key 7, which starts guarding (state 11).
         player.handleKey(55);
         assertEquals(11, player.state);
         for(int i = 0; i < 4; ++i) {
            // Four paints let the guard raise armor before the check.
            player.paint(g);
         }
         assertTrue(player.armor > armor);
         int guarded = contactDamage(player, enemy);
         // Releasing the key goes through the canvas, as a real release would, and takes back
         // exactly the armor added.
         game.keyReleased(55);
         assertEquals(armor, player.armor);
         assertTrue(guarded < contactDamage(player, enemy));
         player.handleKey(55);
         // Guarding again, then dying: state 7 must also return the armor.
         player.health = 0;
         player.paint(g);
         assertEquals(7, player.state);
         assertEquals("dying while on guard gives the armor back", armor, player.armor);
      });
   }

   /**
    * Puts the enemy level with the player and resets health and invulnerability so the hit
    * registers. After one hit check it moves the enemy to x 200, out of contact, and returns the
    * damage taken out of 100.
    */
   static int contactDamage(SkillPlayer player, short[] enemy) {
      enemy[0] = player.posX;
      enemy[1] = (short)(player.posY + 36);
      enemy[3] = 1;
      enemy[9] = 0;
      player.health = 100;
      player.invulnTimer = 0;
      player.checkHits();
      enemy[0] = 200;
      return 100 - player.health;
   }
}
