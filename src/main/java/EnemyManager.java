/*
 * Holds the current stage's enemies, enemy shots and souls, and moves and draws them once per
 * call. loadLevel fills the enemy rows, the per-type sheets, frame tables and source rectangles
 * for StageRenderer.stageId, so it must run before updateEnemies, which reads all of them.
 * updateEnemies runs each row's behaviour, then draws it and adds any new shot to enemyBullets.
 * Types 0 and 1 patrol back and forth and fire on a cooldown, type 2 chases the player, and the
 * type-3 boss steps through four phases. updateEnemyBullets draws with ballImage and ballRegions,
 * which only stages 1 to 3 load. While game.player.state is 100 no row moves or animates, but
 * active rows are still drawn with the player's skill effect over them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EnemyManager
{
  /**
   * enemyBullets holds short[6] balls fired by enemies. souls holds short[] entries whose
   * [0], [1] and [3] are used by updateSouls.
   */
  Vector enemyBullets,souls;
  /**
   * Gives access to the player's position, state and stats, the camera offset in world, and
   * computeVelocity, whose first two results are added to x and y by every homing step below.
   */
  GameCanvas game;
  /**
   * Indexed by the enemy type in [3]. In stages 0 and 4, slot 2 shares slot 1's image, and stage 5
   * fills only slot 3.
   */
  Image[] enemySprites;
  Image bossSprite;
  /**
   * Loaded once in the constructor and not cleared by reset; used for the hit splash and for one
   * of the skill overlays.
   */
  Image hitEffect;
  /**
   * Shared by every row that has its hit flag set: each drawHealthBar call advances it and wraps
   * it at 7, and updateEnemies draws the splash while it is at most 2.
   */
  byte frameCounter=0;
  /**
   * For the boss row (19 entries), [6] and [7] hold the step counter and the phase, [13] and [14]
   * a movement target, and [18] the full health used by its bar.
   */
  short[][] enemies; // [0]-X, [1]-Y, [2]-Direction, [3]-Enemy Type, [4]-Remaining Steps, [5]-Health, [6]-Engage Tries, [7]-Engage Timer, [8]-Speed, [9]-Animation Counter, [10]-Active, [11]-Step Size, [13]- Max Health, [14]- Shot Cooldown
                                // [15] - Hit
  byte[][] soulStartRegions=
  {
      {41,100,13,22},
      {56,100,10,22},
      {67,100,8,18}
  };
  /**
   * Loaded only by stages 1 to 3, which are the only stages whose rows have a shot cooldown of 1
   * in [14]; reset drops it.
   */
  Image ballImage;
  /**
   * Two {x, y, w, h} frames; a shot's [2] picks one and flips between them on each update.
   */
  byte[][] ballRegions;
  /**
   * Source rectangles in game.player.sprite for a soul after its start frames; frame parity picks
   * one.
   */
  byte[][] soulRegions=
  {
      {123,26,4,4},
      {108,88,6,6}
  };
  /**
   * Indexed [type][frame], each entry {srcX, srcY, width, height}. The width of frame 0 also sets
   * the width of that type's health bar.
   */
  byte[][][] spriteRegions;
  /**
   * Maps a row's counter [9] to a frame index in spriteRegions; a frame repeated in a table is
   * held for that many updates, and the table's length is where [9] wraps. The type-2 and type-3
   * tables are replaced at run time and are shared by every row of that type.
   */
  byte[][] animFrames;

    /**
     * Creates the two Vectors once; reset empties them in place rather than replacing them.
     */
    public EnemyManager(GameCanvas c)
    {
        game=c;
        hitEffect=GameCanvas.loadImage("/blood.png");
        souls=new Vector();
        enemyBullets=new Vector();
    }

    /**
     * Each case builds fresh tables for one stage id, and an id outside 0 to 5 leaves the previous
     * arrays in place. Every row starts with 1 in [10], so all enemies are active and drawn from
     * the first update.
     */
    public void loadLevel()
    {
        switch (StageRenderer.stageId)
        {
            case 0:
        // Stage 0 uses types 0, 1 and 2.
        enemySprites=new Image[3];
        spriteRegions=new byte[3][][];
        animFrames=new byte[3][];
        enemySprites[0]=GameCanvas.loadImage("/enemy0.png");
        enemySprites[1]=GameCanvas.loadImage("/enemy1.png");
        // Type 2 draws from type 1's sheet, and spriteRegions[2] below repeats spriteRegions[1].
        enemySprites[2]=enemySprites[1];
        // Each frame is held for 3 updates, so type 0 shows frames 0, 1, 2, 1 and repeats every 12
        // updates.
        animFrames[0]=new byte[]
        {
                 0,0,0,1,1,1,2,2,2,1,1,1
        };
        animFrames[1]=new byte[]
        {     
                 0,0,0,1,1,1
        };
        // Alternates frames 0 and 1; the type-2 branch swaps in a table with frame 2 while
        // charging and restores this one when the row returns.
        animFrames[2]=new byte[]
        {
                     0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1
        };
        // Three frames side by side in one row of the sheet; the middle one is 24 px wide against
        // 28 for the others.
        spriteRegions[0]=new byte[][]
        {
            {0,0,28,37},
            {28,0,24,37},
            {52,0,28,37}

              };
        spriteRegions[1]=new byte[][]
        {
            {0,0,23,35},
            {23,0,24,35},
          {47,0,39,35}

        };
        spriteRegions[2]=new byte[][]
        {
            {0,0,23,35},
            {23,0,24,35},
          {47,0,39,35}

        };
        // Type-0 rows walk 1 px per update with 200 health, and type-1 rows walk 2 px with 250.
        // Every row here has -1 in [14], so none fires. Where [4] and [11] differ, as 110 against
        // 70, only the first leg uses [4]. The last row is a type-2 chaser, whose branch does not
        // read [4], [8] or [11].
        enemies=new short[][]
                                   {
                                                                   {292,59,0,0,70,200,4,100,1,0,1,70,1,200,-1,0},
        {305,138,0,0,110,200,4,100,1,0,1,110,1,200,-1,0},
        {482,58,0,0,110,200,4,100,1,0,1,110,1,200,-1,0},
        {479,194,0,0,135,200,4,100,1,0,1,135,1,200,-1,0},
        {644,58,0,0,40,200,4,100,1,0,1,40,1,200,-1,0},
        {658,194,0,0,120,200,4,100,1,0,1,120,1,200,-1,0},
        {819,58,0,0,115,200,4,100,1,0,1,115,1,200,-1,0},
        {860,130,0,0,60,200,4,100,1,0,1,60,1,200,-1,0},
        {875,194,0,0,120,200,4,100,1,0,1,120,1,200,-1,0},
        {1283,58,0,0,70,200,4,100,1,0,1,70,1,200,-1,0},
        {1333,122,0,0,100,200,4,100,1,0,1,100,1,200,-1,0},
        {1370,194,0,0,150,200,4,100,1,0,1,150,1,200,-1,0},
        {1507,58,0,0,70,200,4,100,1,0,1,70,1,200,-1,0},
        {1621,130,0,0,70,200,4,100,1,0,1,70,1,200,-1,0},
        {1781,50,0,0,70,200,4,100,1,0,1,70,1,200,-1,0},
        {1909,50,0,0,70,200,4,100,1,0,1,70,1,200,-1,0},
        {2039,194,0,0,120,200,4,100,1,0,1,120,1,200,-1,0},
        {1909,130,0,0,100,200,4,100,1,0,1,100,1,200,-1,0},
        {1703,193,0,0,105,200,4,100,1,0,1,105,1,200,-1,0},
        {1164,195,0,0,120,200,4,100,1,0,1,120,1,200,-1,0},
        {2469,194,0,0,200,200,4,100,1,0,1,200,1,200,-1,0},
        {2451,66,0,0,100,200,4,100,1,0,1,100,1,200,-1,0},
        {2578,66,0,0,70,200,4,100,1,0,1,70,1,200,-1,0},
        {2993,194,0,0,150,200,4,100,1,0,1,150,1,200,-1,0},
        {2951,114,0,0,90,200,4,100,1,0,1,90,1,200,-1,0},
        {2990,50,0,0,90,200,4,100,1,0,1,90,1,200,-1,0},
        {3187,50,0,0,95,200,4,100,1,0,1,95,1,200,-1,0},
        {3313,114,0,0,100,200,4,100,1,0,1,100,1,200,-1,0},
        {3303,194,0,0,150,200,4,100,1,0,1,150,1,200,-1,0},
       
                     {175,138,1,1,140,250,4,100,2,0,1,140,1,250,-1,0},
                        {220,59,1,1,70,250,4,100,2,0,1,70,1,250,-1,0},
{350,58,1,1,110,250,4,100,2,0,1,70,1,250,-1,0},
{302,194,1,1,150,250,4,100,2,0,1,70,1,250,-1,0},
{575,131,1,1,80,250,4,100,2,0,1,80,1,250,-1,0},
{566,195,1,1,150,250,4,100,2,0,1,150,1,250,-1,0},
{703,130,1,1,35,250,4,100,2,0,1,35,1,250,-1,0},
{1074,194,1,1,200,250,4,100,2,0,1,200,1,250,-1,0},
{1201,122,1,1,95,250,4,100,2,0,1,95,1,250,-1,0},
{1216,58,1,1,70,250,4,100,2,0,1,70,1,250,-1,0},
{1646,194,1,1,110,250,4,100,2,0,1,110,1,250,-1,0},
{1690,130,1,1,200,250,4,100,2,0,1,200,1,250,-1,0},
{1710,51,1,1,70,250,4,100,2,0,1,70,1,250,-1,0},
{2318,66,1,1,100,250,4,100,2,0,1,100,1,250,-1,0},
{2193,196,1,1,150,250,4,100,2,0,1,150,1,250,-1,0},
{2347,195,1,1,100,250,4,100,2,0,1,100,1,250,-1,0},
{2861,51,1,1,150,250,4,100,2,0,1,150,1,250,-1,0},
{2831,115,1,1,120,250,4,100,2,0,1,120,1,250,-1,0},
{2806,194,1,1,140,250,4,100,2,0,1,140,1,250,-1,0},
{3105,194,1,1,120,250,4,100,2,0,1,120,1,250,-1,0},
{3319,195,1,1,100,250,4,100,2,0,1,100,1,250,-1,0},
{3165,115,1,1,100,250,4,100,2,0,1,100,1,250,-1,0},
{3061,51,1,1,100,250,4,100,2,0,1,100,1,250,-1,0},
   

        
        {1000,30,0,2,100,300,5,100,3,0,1,-1,1,300,-1,0},

    };
                break;
          case 1:
        // No row in stages 1 to 3 has type 2, so slot 2 of enemySprites and spriteRegions is never
        // read there, although animFrames[2] is still filled.
        enemySprites=new Image[3];
        spriteRegions=new byte[3][][];
        animFrames=new byte[3][];
        enemySprites[0]=GameCanvas.loadImage("/enemy2.png");
        enemySprites[1]=GameCanvas.loadImage("/enemy3.png");
        ballImage=GameCanvas.loadImage("/ball.png");
        // Four frames, each held for 2 updates, in the order 0, 1, 2, 1, 3, 2.
        animFrames[0]=new byte[]
        {
                 0,0,1,1,2,2,1,1,3,3,2,2
        };
        animFrames[1]=new byte[]
        {
            0,0,0,1,1,1
        };
        
        animFrames[2]=new byte[]
        {
                     0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1
        };
        
        spriteRegions[0]=new byte[][]
        {
            {0,0,24,35},
            {24,0,27,35},
            {51,0,30,35},
            {81,0,33,35}

              };
        spriteRegions[1]=new byte[][]
        {
            {0,0,23,38},
            {23,0,23,38}           
        };
        // Two 6x6 frames next to each other in ball.png.
        ballRegions=new byte[][]
        {
            {0,0,6,6},
            {6,0,6,6}
        };
        // Type-1 rows have 1 in [14], so they fire once their first cooldown runs out, and they
        // patrol short legs of 7 to 20 px. Type-0 rows have 400 health and never fire.
        enemies=new short[][]
                                     {
                                                                   {357,69,0,1,20,220,4,100,1,0,1,20,1,220,1,0},
        {517,61,0,1,10,220,4,100,1,0,1,10,1,220,1,0},
        {588,125,0,1,20,220,4,100,1,0,1,20,1,220,1,0},
        {1149,61,0,1,15,220,4,100,1,0,1,15,1,220,1,0},
        {3364,125,0,1,20,220,4,100,1,0,1,20,1,220,1,0},
        {3253,193,0,1,20,220,4,100,1,0,1,20,1,220,1,0},
        {2858,193,0,1,16,220,4,100,1,0,1,16,1,220,1,0},
        {2140,125,0,1,20,220,4,100,1,0,1,20,1,220,1,0},
        {1615,130,0,1,18,220,4,100,1,0,1,18,1,220,1,0},
        {1355,193,0,1,20,220,4,100,1,0,1,20,1,220,1,0},
        {368,193,0,1,12,220,4,100,1,0,1,12,1,220,1,0},
       
        {2377,193,0,1,20,220,4,100,1,0,1,20,1,220,1,0},
        {2742,61,0,1,7,220,4,100,1,0,1,7,1,220,1,0},
        

        {167,195,0,0,80,400,4,100,1,0,1,80,1,400,-1,0},
        {328,69,0,0,80,400,4,100,1,0,1,80,1,400,-1,0},
        {376,193,0,0,130,400,4,100,1,0,1,130,1,400,-1,0},
        {503,62,0,0,90,400,4,100,1,0,1,90,1,400,-1,0},
        {549,126,0,0,100,400,4,100,1,0,1,100,1,400,-1,0},
        {756,194,0,0,130,400,4,100,1,0,1,130,1,400,-1,0},
        {1006,62,0,0,100,400,4,100,1,0,1,100,1,400,-1,0},
        {1125,194,0,0,50,400,4,100,1,0,1,50,1,400,-1,0},
        {1323,194,0,0,100,400,4,100,1,0,1,100,1,400,-1,0},
        {1747,126,0,0,80,400,4,100,1,0,1,80,1,400,-1,0},
        {1883,195,0,0,90,400,4,100,1,0,1,90,1,400,-1,0},
        {2164,127,0,0,100,400,4,100,1,0,1,100,1,400,-1,0},
        {2374,194,0,0,150,400,4,100,1,0,1,150,1,400,-1,0},
        {2955,195,0,0,200,400,4,100,1,0,1,200,1,400,-1,0},
        {3165,195,0,0,90,400,4,100,1,0,1,90,1,400,-1,0},
        {3425,195,0,0,50,400,4,100,1,0,1,50,1,400,-1,0},
        
    };
                break;
          // Uses the same sheets and rectangles as stage 1, but type 1 holds each of its two
          // frames for 2 updates instead of 3.
          case 2:
        enemySprites=new Image[3];
        spriteRegions=new byte[3][][];
        animFrames=new byte[3][];
        enemySprites[0]=GameCanvas.loadImage("/enemy2.png");
        enemySprites[1]=GameCanvas.loadImage("/enemy3.png");
        ballImage=GameCanvas.loadImage("/ball.png");
        animFrames[0]=new byte[]
        {
                 0,0,1,1,2,2,1,1,3,3,2,2
        };
        animFrames[1]=new byte[]
        {
              0,0,1,1
        };

        animFrames[2]=new byte[]
        {
                     0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,
        };
        ballRegions=new byte[][]
        {
            {0,0,6,6},
            {6,0,6,6}
        };
        spriteRegions[0]=new byte[][]
        {
            {0,0,24,35},
            {24,0,27,35},
            {51,0,30,35},
            {81,0,33,35}

              };
        spriteRegions[1]=new byte[][]
        {
            {0,0,23,38},
            {23,0,23,38}
        };
        // Type-1 rows have 0 in [8], so the patrol step neither moves them nor uses up [4]. They
        // stay where they start, keep their facing and fire. Type-0 rows move 2 px per update and
        // never fire.
        enemies=new short[][]
                                     {
          {127,190,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {344,190,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {392,125,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {606,190,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {873,190,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {1113,188,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {1374,126,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {1820,186,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {2045,188,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {2264,188,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
        {2675,186,0,1,70,300,4,100,0,0,1,70,1,300,1,0},
          {2507,186,0,1,70,300,4,100,0,0,1,70,1,300,1,0},

      {291,189,1,0,70,200,4,100,2,0,1,70,1,200,-1,0},
        {526,189,0,0,120,200,4,100,2,0,1,120,1,200,-1,0},
        {739,189,1,0,50,200,4,100,2,0,1,50,1,200,-1,0},
        {1059,189,1,0,100,200,4,100,2,0,1,100,1,200,-1,0},
        {1317,189,1,0,70,200,4,100,2,0,1,70,1,200,-1,0},
        {1572,188,0,0,150,200,4,100,2,0,1,150,1,200,-1,0},
        {1954,189,1,0,80,200,4,100,2,0,1,80,1,200,-1,0},
        {2121,189,1,0,100,200,4,100,2,0,1,100,1,200,-1,0},
        {2375,189,1,0,130,200,4,100,2,0,1,130,1,200,-1,0},
        {2658,189,1,0,70,200,4,100,2,0,1,70,1,200,-1,0},
        {2912,189,0,0,90,200,4,100,2,0,1,90,1,200,-1,0},
          {3142,189,1,0,70,200,4,100,2,0,1,70,1,200,-1,0},
          {3396,189,1,0,90,200,4,100,2,0,1,90,1,200,-1,0},
        };
                break;
           // Same tables as stage 2.
           case 3:
        enemySprites=new Image[3];
        spriteRegions=new byte[3][][];
        animFrames=new byte[3][];
        enemySprites[0]=GameCanvas.loadImage("/enemy2.png");
        enemySprites[1]=GameCanvas.loadImage("/enemy3.png");
        ballImage=GameCanvas.loadImage("/ball.png");
        animFrames[0]=new byte[]
        {
                 0,0,1,1,2,2,1,1,3,3,2,2
        };
        animFrames[1]=new byte[]
        {
             0,0,1,1
        };
        animFrames[2]=new byte[]
        {
                     0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,
        };
        ballRegions=new byte[][]
        {
            {0,0,6,6},
            {6,0,6,6}
        };
        spriteRegions[0]=new byte[][]
        {
            {0,0,24,35},
            {24,0,27,35},
            {51,0,30,35},
            {81,0,33,35}

              };
        spriteRegions[1]=new byte[][]
        {
            {0,0,23,38},
            {23,0,23,38}
        };
        // Type-0 rows walk 1 px with 500 health and never fire. Type-1 rows have speed 0 and 550
        // health, so they stand still and fire.
        enemies=new short[][]
                                     {
        
                {182,194,0,0,100,500,4,100,1,0,1,100,1,500,-1,0},
        {271,126,0,0,50,500,4,100,1,0,1,50,1,500,-1,0},
        {383,54,0,0,66,500,4,100,1,0,1,66,1,500,-1,0},
        {504,195,0,0,44,500,4,100,1,0,1,44,1,500,-1,0},
        {744,194,0,0,77,500,4,100,1,0,1,77,1,500,-1,0},
        {839,125,0,0,80,500,4,100,1,0,1,80,1,500,-1,0},
        {954,54,0,0,80,500,4,100,1,0,1,80,1,500,-1,0},
        {1310,62,0,0,150,500,4,100,1,0,1,150,1,500,-1,0},
      {1450,126,0,0,100,500,4,100,1,0,1,100,1,500,-1,0},
      {1652,194,0,0,50,500,4,100,1,0,1,50,1,500,-1,0},
      {1860,194,0,0,70,500,4,100,1,0,1,70,1,500,-1,0},
       {1984,194,0,0,150,500,4,100,1,0,1,150,1,500,-1,0},
       {2270,54,0,0,100,500,4,100,1,0,1,100,1,500,-1,0},
     {2359,194,0,0,55,500,4,100,1,0,1,55,1,500,-1,0},
     {2599,195,0,0,66,500,4,100,1,0,1,66,1,500,-1,0},
     {2687,126,0,0,70,500,4,100,1,0,1,70,1,500,-1,0},
   {2796,54,0,0,77,500,4,100,1,0,1,77,1,500,-1,0},
   {3094,62,0,0,70,500,4,100,1,0,1,70,1,500,-1,0},
     {3282,126,0,0,60,500,4,100,1,0,1,60,1,500,-1,0},

          {434,53,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {306,126,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {694,124,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {965,54,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {851,126,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {599,195,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {1322,62,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {1458,127,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {1864,194,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
       {2164,125,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
       {2291,54,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {2436,126,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
       {2822,55,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
       {2803,194,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
     {2981,114,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
         {3179,62,0,1,70,550,4,100,0,0,1,70,1,550,1,0},
        {3314,126,0,1,70,550,4,100,0,0,1,70,1,550,1,0},

        
    };
                break;
                   // Same as stage 0, except that type 0 alternates only frames 0 and 1.
                   case 4:
        enemySprites=new Image[3];
        spriteRegions=new byte[3][][];
        animFrames=new byte[3][];
        enemySprites[0]=GameCanvas.loadImage("/enemy0.png");
        enemySprites[1]=GameCanvas.loadImage("/enemy1.png");
        enemySprites[2]=enemySprites[1];
        animFrames[0]=new byte[]
        {
               0,0,0,1,1,1,0,0,0,1,1,1
        };
        animFrames[1]=new byte[]
        {     
                 0,0,0,1,1,1
        };
        animFrames[2]=new byte[]
        {
                     0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1
        };
        spriteRegions[0]=new byte[][]
        {
            {0,0,28,37},
            {28,0,24,37},
            {52,0,28,37}

              };
        spriteRegions[1]=new byte[][]
        {
            {0,0,23,35},
            {23,0,24,35},
          {47,0,39,35}

        };
        spriteRegions[2]=new byte[][]
        {
            {0,0,23,35},
            {23,0,24,35},
          {47,0,39,35}

        };
        // The first row is a type-2 chaser starting at y 0; its -1 in [4], [6] and [11] is never
        // read by the type-2 branch. Later type-1 rows drop from 350 to 260 health. No row has a
        // shot cooldown set.
        enemies=new short[][]
                                   {
{800,0,0,2,-1,400,-1,100,3,0,1,-1,1,400,-1,0},
        
        {56,194,1,1,200,350,4,100,2,0,1,200,1,350,-1,0},
        {259,192,1,1,170,350,4,100,2,0,1,170,1,350,-1,0},
        {400,59,1,1,70,350,4,100,2,0,1,70,1,350,-1,0},
        {668,194,1,1,150,350,4,100,2,0,1,150,1,350,-1,0},
        {823,193,1,1,120,350,4,100,2,0,1,120,1,350,-1,0},
        {820,130,1,1,80,350,4,100,2,0,1,80,1,350,-1,0},
        {1146,194,1,1,200,350,4,100,2,0,1,200,1,350,-1,0},
        {1209,122,1,1,130,350,4,100,2,0,1,130,1,350,-1,0},
        {1221,58,1,1,70,350,4,100,2,0,1,70,1,350,-1,0},
        {1559,194,1,1,250,350,4,100,2,0,1,250,1,350,-1,0},
        {1524,130,1,1,95,350,4,100,2,0,1,95,1,350,-1,0},
        {1693,130,1,1,180,350,4,100,2,0,1,180,1,350,-1,0},
        {1853,49,1,1,155,350,4,100,2,0,1,155,1,350,-1,0},
        {1819,192,1,1,120,350,4,100,2,0,1,120,1,350,-1,0},
        {1791,129,1,1,90,350,4,100,2,0,1,90,1,350,-1,0},
        {2323,66,1,1,250,260,4,100,2,0,1,250,1,260,-1,0},
        {2392,193,1,1,150,260,4,100,2,0,1,150,1,260,-1,0},
        {2839,114,1,1,250,260,4,100,2,0,1,250,1,260,-1,0},
        {3170,115,1,1,130,260,4,100,2,0,1,130,1,260,-1,0},
        {3030,194,1,1,100,260,4,100,2,0,1,100,1,260,-1,0},
        {3147,193,1,1,100,260,4,100,2,0,1,100,1,260,-1,0},
        
        {255,193,0,0,120,260,4,100,1,0,1,120,1,260,-1,0},
        {499,58,0,0,100,260,4,100,1,0,1,100,1,260,-1,0},
        {640,130,0,0,50,260,4,100,1,0,1,50,1,260,-1,0},
        {821,58,0,0,50,260,4,100,1,0,1,50,1,260,-1,0},
        {905,194,0,0,200,260,4,100,1,0,1,200,1,260,-1,0},
        {1392,194,0,0,200,260,4,100,1,0,1,200,1,260,-1,0},
        {1334,121,0,0,120,260,4,100,1,0,1,120,1,260,-1,0},
        {1878,130,0,0,90,260,4,100,1,0,1,90,1,260,-1,0},
        {1903,194,0,0,140,260,4,100,1,0,1,140,1,260,-1,0},
        {1746,194,0,0,80,260,4,100,1,0,1,80,1,260,-1,0},
        {1985,50,0,0,120,260,4,100,1,0,1,120,1,260,-1,0},
        {2258,82,0,0,60,260,4,100,1,0,1,60,1,260,-1,0},
        
        {2964,114,0,0,110,260,4,100,1,0,1,110,1,260,-1,0},
        {3187,194,0,0,110,260,4,100,1,0,1,110,1,260,-1,0},
        {3306,114,0,0,100,260,4,100,1,0,1,100,1,260,-1,0},
        
        };
                break;
        // Only index 3 of the five-slot arrays is filled, matching the single boss row of type 3.
        case 5:
        enemySprites=new Image[5];
        spriteRegions=new byte[5][][];
        animFrames=new byte[5][];
        enemySprites[3]=GameCanvas.loadImage("/boss.png");
        animFrames[3]=new byte[]
        {
             0,0,1,1,2,2
        };
        // Eight parts of the boss sheet; drawBossPart combines two or three of them for each pose.
        spriteRegions[3]=new byte[][]
        {
            //0
            {0,0,46,50},
            //1
            {46,0,43,70},
            //2
            {0,50,30,43},
            //3
            {0,93,10,19},
            //4
            {10,93,15,18},
            //5
            {30,70,30,32},
            //6
            {59,70,30,37},
            //7
            {28,102,25,19}

        };
        // [5] and [18] both start at 15380, so the bar starts full. [7]=2 puts the boss in its
        // waiting phase, and [6]=0 makes that phase's entry step run first.
        enemies=new short[][]
                              {
        //boss
          {200,200,0,3,0,15380,0,2,4,0,1,-1,-1,0,-1,-1,-1,-1,15380},
        };
                break;

            }
    }

    /**
     * For each row, in this order: behaviour, draw offset, bar and splash, sprite, skill overlay,
     * and finally the animation counter. It needs loadLevel to have run first.
     */
    public void updateEnemies(Graphics g)
    {
        short x=0,y=0;
        byte kind;
        byte step,anim;
        int px=0;
        byte frameCount;
        int srcY=0,height=0,width=0;
        for (int i=0;i<enemies.length;i++)
        {
            // kind, step and anim are read before the behaviour runs, so a reset of [9] by a boss
            // phase shows in the drawing only from the next update.
            kind=(byte)enemies[i][3];
            step=(byte)enemies[i][8];
            anim=(byte)enemies[i][9];
            // Player state 100 freezes every row's movement, timers and shots; the drawing below
            // still happens.
            if (game.player.state!=100)
            {
            if (kind!=2&&kind!=3)
            {
                // An inactive row ([10]==0) is not drawn. Its timer [7] falls by 2 per update, so
                // from 100 it runs out after 50 updates, and each time it runs out one try is
                // taken from [6].
                if (enemies[i][10]==0)
                {

                    enemies[i][7]-=2;
                    if (enemies[i][7]<=0)
                    {

                        // The leg-end path below takes tries from the same [6], so with 4 tries at
                        // the start a row comes back at most three times.
                        enemies[i][6]--;
                        if (enemies[i][6]>0)
                        {
                            enemies[i][7]=100;
                            //The enemy has been engaged
                            enemies[i][10]=1;
                            // Coming back through this path restores full health from [13].
                            enemies[i][5]=enemies[i][13];

                        }
                    }
                }
                // [4] is the distance left on the current leg, and the row moves [8] px per
                // update, left when [2] is 0 and right otherwise. Example: [4]=70 with [8]=2 gives
                // 35 moving updates, and the next update turns the row around.
                if( enemies[i][4]>0)
                {
                    if (enemies[i][2]==0)
                    {
                        enemies[i][0]-=step;
                    }else{
                        enemies[i][0]+=step;
                    }
                    enemies[i][4]-=step;
                }else{
                    // The leg length is reloaded from [11], so every leg after the first is [11]
                    // long.
                    enemies[i][4]=enemies[i][11];
                    // An inactive row that reaches the end of a leg loses another 20 from [7].
                    // Coming back through this path sets the timer to 80 but leaves health as it
                    // is.
                    if (enemies[i][10]==0)
                    {
                        enemies[i][7]-=20;
                        if (enemies[i][7]<=0)
                        {
                            enemies[i][6]--;
                            if (enemies[i][6]>0)
                            {
                                enemies[i][7]=80;
                                
                                //The enemy has been engaged
                                enemies[i][10]=1;
                            }
                        }
                    }
                    //Reached distance end, change direction
                    if (enemies[i][2]==0)
                    {
                      enemies[i][2]=1;
                    }
                    else
                    {
                        enemies[i][2]=0;
                    }
                }
                if (enemies[i][10]==1)
                {
                    // [14] is the shot cooldown. Positive values climb by 1 or 2 per update and
                    // wrap to 0 at 70, 0 fires and restarts the count at 1, and a negative value
                    // never fires. From 1 the wrap takes 35 to 69 updates, so a row fires once
                    // every 36 to 70 updates.
                    if (enemies[i][14]>=1)
                    {
                        // Math.abs is needed because % keeps the sign of a negative int, so this
                        // adds exactly 1 or 2.
                        enemies[i][14]+=(Math.abs(GameCanvas.random.nextInt()%2)+1);
                        if (enemies[i][14]>=70)  enemies[i][14]=0;
                    }else if (enemies[i][14]==0) {
                        //Fire a ball from the enemy's position
                        short xt=enemies[i][0];
                        // The shot starts at the row's x and 17 px above its y.
                        short yt=(short)(enemies[i][1]-17);
                        // Shot layout read by updateEnemyBullets: [0] and [1] position, [2]
                        // ballRegions frame, [3] x speed, [4] y speed, [5] age.
                        short[] ball=new short[6];
                        ball[0]=xt;
                        ball[1]=yt;
                        ball[2]=0;
                        if (enemies[i][2]==0)
                        {
                            // The shot moves 6 px per update in the direction the row faces.
                            ball[3]=-6;
                        }else{
                            ball[3]=6;
                        }
                        if (enemies[i][2]==0)
                        {
                           // Only left-facing shots aim. The gap d runs from the shot's y plus 17
                           // to the player's bottom (posY+height). Under 5 px either way the shot
                           // flies level; otherwise it moves d/15 px per update. Example: d=60
                           // gives 4, and d=-20 gives -1 because integer division truncates.
                           ball[4]=(short)Math.abs(game.player.posY+game.player.height-ball[1]-17)<5?(short)0:(short)((game.player.posY+game.player.height-ball[1]-17)/15);
                        }else{
                            ball[4]=0;
                        }
                        ball[5]=0;
                        enemyBullets.addElement(ball);
                        ball=null;
                        //Start the shot cooldown
                       enemies[i][14]=1;
                    }
                }
            }
            else
            {
                if (kind==2)
                {
                    // A type-2 row that is not active lowers [7] by 1 to 4 per update and comes
                    // back once the timer is at most 50. From 100 that takes 13 to 50 updates.
                    if (enemies[i][10]==0)
                    {
                        enemies[i][7]-=Math.abs(GameCanvas.random.nextInt()%4)+1;
                        if (enemies[i][7]<=50)
                        {
                            enemies[i][10]=1;
                            enemies[i][7]=100;
                            // Resets the shared type-2 table to the one without frame 2, which
                            // undoes the charge table set further down.
                            animFrames[2]=new byte[]
                            {
                                     0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,1,1,1,
                            };
                            // The row reappears 352 px to one side of the player, with the side
                            // chosen by the parity of a random int, and 30 px down.
                            enemies[i][0]=(short)(game.player.posX+(((GameCanvas.random.nextInt()%2==0))?352:-352));
                            enemies[i][1]=30;
                            //Start the player fight
                        }
                    }else{
                        // An active row moves only while it is within 528 px of the player
                        // horizontally; farther away it holds still.
                        if (Math.abs(enemies[i][0]-game.player.posX)<528)
                        {
                            // Within 38 px the charge table is swapped in. The table is shared, so
                            // every type-2 row uses it until one of them goes through the return
                            // step above.
                            if (Math.abs(enemies[i][0]-game.player.posX)<38)
                            {
                                //Charge the player
                                animFrames[2]=new byte[]
                                {
                                         0,0,0,1,1,1,0,0,0,2,2,2,0,0,0,1,1,1,0,0,0,1,1,1,
                                };
                            }
                            // More than 10 px right of the player, the row faces left and heads
                            // for (posX+23, posY+30). Otherwise it faces right and heads for
                            // (posX-20, posY+30). x and y come from separate computeVelocity
                            // calls, and the second call is made after x has already moved.
                            if (enemies[i][0]>(game.player.posX+10))
                            {
                                enemies[i][2]=0;
                                enemies[i][0]+=game.computeVelocity(enemies[i][0],enemies[i][1],game.player.posX+23,game.player.posY+30,5)[0];
                                // The y step here passes 3 as the last argument, while the
                                // right-facing branch passes 5 for both steps.
                                enemies[i][1]+=game.computeVelocity(enemies[i][0],enemies[i][1],game.player.posX+23,game.player.posY+30,3)[1];
                            }
                            else
                            {
                                enemies[i][2]=1;
                                //Charge the player
                                enemies[i][0]+=game.computeVelocity(enemies[i][0],enemies[i][1],(game.player.posX-20),game.player.posY+30,5)[0];
                                enemies[i][1]+=game.computeVelocity(enemies[i][0],enemies[i][1],game.player.posX-20,game.player.posY+30,5)[1];
                            }
                        }
                    }
                }else if (kind==3)
                {
                    // Facing is recomputed each update by comparing the boss's x+15 with the
                    // player's posX+13; phases 1 and 3 then set it to 0 while the boss moves.
                    enemies[i][2]=(enemies[i][0]+15>game.player.posX+13)?(short)0:(short)1;
                    // [7] is the phase: 0 pose, 1 move to a random point, 2 wait, 3 move toward
                    // the player. [6] counts steps within a phase. Each phase ends by setting [6]
                    // to 0, so the next phase's entry step runs.
                    switch (enemies[i][7])
                    {
                        case 0:
                            // The entry step loads a 24-entry table that cycles frames 0 to 5 and
                            // restarts the counter.
                            if (enemies[i][6]==0) 
                            {
                               animFrames[3]=new byte[]
                               {
                                  0,0,1,1,2,2,3,3,4,4,5,5,0,0,1,1,2,2,3,3,4,4,5,5,        
                               };
                                enemies[i][9]=0;

                            }
                            // [6] climbs by 1 per update, so phase 0 lasts 26 updates before
                            // moving on to phase 1.
                            if (enemies[i][6]>24)
                            {
                                enemies[i][6]=0;
                                enemies[i][7]=1; 
                                
                            } 
                            else 
                            {
                                enemies[i][6]++;
                             }
                            
                            break;
                        case 1:
                            //move to a random spot on screen
                        if(enemies[i][6]==0)
                        {
                                animFrames[3]=new byte[]
                                {
                                    0,0,1,1,2,2
                                };

                                enemies[i][9]=0;
                                // The target lies 0 to 199 px right of and below the camera
                                // origin. It is kept in [13] and [14], which the boss does not use
                                // for max health or cooldown.
                                enemies[i][13]=(short)(Math.abs(game.random.nextInt()%200)+game.world.cameraX);
                                enemies[i][14]=(short)(Math.abs(game.random.nextInt()%200)+game.world.cameraY);
                                // Setting [6] to 1 means the target is picked only once per phase.
                                enemies[i][6]=1;
                            }
                            // Both gaps must exceed 5 px to keep moving, so the move ends as soon
                            // as either axis is within 5 px of the target.
                            if(Math.abs(enemies[i][0]-enemies[i][13])>5 && Math.abs(enemies[i][1]-enemies[i][14])>5)
                            {
                                enemies[i][2]=0;
                                enemies[i][0]+=game.computeVelocity(enemies[i][0],enemies[i][1],enemies[i][13],enemies[i][14],3)[0];
                                enemies[i][1]+=game.computeVelocity(enemies[i][0],enemies[i][1],enemies[i][13],enemies[i][14],3)[1];

                            }
                            else {
                                enemies[i][6]=0;
                                enemies[i][7]=2;
                            }
                            break;
                        case 2:
                            if (enemies[i][6]==0)
                            {
                                animFrames[3]=new byte[]
                                {
                                    0,0,1,1,2,2           
                                };
                                enemies[i][9]=0;
                            }
                            // [6] grows by max(nextInt()%3, 0), which is 0, 1 or 2 because
                            // negative remainders count as 0. The wait therefore lasts at least 7
                            // updates, and while [6] stays at 0 the entry step above runs again
                            // and restarts the animation.
                            if (enemies[i][6]>10)
                            {
                                enemies[i][6]=0;
                                enemies[i][7]=3; 
                                
                            } else 
                                enemies[i][6]+=Math.max(game.random.nextInt()%3,0);
                        break;
                        case 3:
                            //move toward the player
                            if (enemies[i][6]==0)
                            {
                                animFrames[3]=new byte[]
                                {
                                    0,0,1,1,2,2           
                                };
                                enemies[i][9]=0;
                                // The target is fixed when the phase starts: the player's posX (5
                                // px further right if the boss faces left) and 10 px above posY.
                                // Later player moves during the phase do not change it.
                                enemies[i][13]=(short)(game.player.posX+((enemies[i][2]==0)?5:0));
                                enemies[i][14]=(short)(game.player.posY-10);
                                enemies[i][6]=1;

                            }
                           // Uses the same stopping rule as phase 1, with 5 as the last argument
                           // for x and 3 for y.
                           if (Math.abs(enemies[i][0]-enemies[i][13])>5 && Math.abs(enemies[i][1]-enemies[i][14])>5)
                           {
                               enemies[i][2]=0;
                               enemies[i][0]+=game.computeVelocity(enemies[i][0],enemies[i][1],enemies[i][13],enemies[i][14],5)[0];
                               enemies[i][1]+=game.computeVelocity(enemies[i][0],enemies[i][1],enemies[i][13],enemies[i][14],3)[1];

                           }else{

                               // Goes back to the pose phase, which starts over because [6] is now
                               // 0.
                               enemies[i][6]=0;
                               enemies[i][7]=0;
                           }
                            break;
                    }

                }
            }
            }
             // Taken after the behaviour has run, so it matches any table swapped in during this
             // update.
             frameCount=(byte)animFrames[kind].length;
             x=enemies[i][0];
             y=enemies[i][1];
            // animFrames turns the counter into a frame index, and spriteRegions gives that
            // frame's source rectangle.
            srcY=(spriteRegions[kind][animFrames[kind][anim]][1]);
            width=(spriteRegions[kind][animFrames[kind][anim]][2]);
            height=(spriteRegions[kind][animFrames[kind][anim]][3]);
            // px shifts the draw x left for frames of a different width; the amount depends on the
            // stage's sheet and the facing, and starts at 0 for each enemy.
            px=0;
            // Example: in stage 1, a type-0 row facing left at counter 8 shows frame 3, so px is
            // -10 and the row is drawn 10 px left of x. Stage 5 has no case here, so px stays 0.
            switch (StageRenderer.stageId)
            {
                case 0:
                case 4:
                        // Example: in stage 0, a type-0 row facing right at counter 6 shows frame
                        // 2, so px is -5.
                        if (kind==0&&enemies[i][2]!=0)
                        {
                         if((animFrames[kind][anim]==0)||(animFrames[0][anim]==2))
                                            px=-5;
                        }

                        if    ((kind==1&&enemies[i][2]==1)||(kind==2&&enemies[i][2]==1))
                        {
                if(animFrames[kind][anim]==1)
                                       px=-3;

                                    }
                if(kind==2&&enemies[i][2]==0)
                {
                        if(animFrames[kind][anim]==2) px=-15;

                                    }
               
                    break;
                case 1:
                case 2:
                case 3:
                    
                        if   (kind==0&&enemies[i][2]==0)
                        {
                           if  (animFrames[kind][anim]==1)
                              px=-5;
                    else if (animFrames[kind][anim]==3)
                               px=-10;
                        }

                break;
            }

            // In stage 5 the bar belongs to the boss: 130 px wide at (20, 200) from the camera
            // origin.
            if(StageRenderer.stageId==5) {
                    g.setColor(0xff0000);
                    
                    g.fillRect(20+game.world.cameraX,200+game.world.cameraY,130,3);
                    g.setColor(0xffff00);
                    // The yellow width is computed in int, so 130 times 15380 does not overflow.
                    // Example: 7690 health of 15380 gives 65 px.
                    g.fillRect(20+game.world.cameraX,200+game.world.cameraY,(130*enemies[0][5]/enemies[0][18]),3);
               
             }else{
             
              // [15] marks a recent hit. The bar is drawn while it is set, and drawHealthBar
              // clears it when the shared counter wraps.
              if(enemies[i][15]!=0)   
               {
                    drawHealthBar(g, x, y, i );
                   
                    // This check runs after drawHealthBar has already advanced the counter.
                    if(frameCounter<=2)
                    GameCanvas.drawImageRegion(g,hitEffect,x-7+px,y-19,0,0,hitEffect.getWidth(),hitEffect.getHeight(),Graphics.BOTTOM|Graphics.LEFT);
                        }
             }
            // Only active rows are drawn; an inactive row instead loses its hit flag in the branch
            // below.
            if (enemies[i][10]==1)
            {
            //Then draw the enemy
                if (kind!=3)
                {
                    // Rows facing left are drawn with drawSprite and the others with
                    // drawImageRegion, both using the bottom-left anchor.
                    if (enemies[i][2]==0)
                    {

                        GameCanvas.drawSprite(g,enemySprites[kind],x+px,y,spriteRegions[kind][animFrames[kind][anim]][0],srcY,width,height,Graphics.BOTTOM|Graphics.LEFT);
                    }else{
                            GameCanvas.drawImageRegion(g,enemySprites[kind],x+px,y,spriteRegions[kind][animFrames[kind][anim]][0],srcY,width,height,Graphics.BOTTOM|Graphics.LEFT);
                    }
                }
                else
                    {

                        // For the boss, px is added to y rather than x. Frames 1 and 4 are lifted
                        // 20 px, and the other frames keep 0.
                        switch (animFrames[3][anim])
                        {
                            case 1:
                                px=-20; break;
                            case 2:
                                px=0; break;
                            case 4:
                                px=-20; break;
                        }
                        // The boss is drawn only while enemies[0] has health left.
                        if (enemies[0][5]>0)
                        {
                        // The clamp keeps the drawn position within x 0..312 and y 0..272. It
                        // applies to these local copies only, so the stored position is unchanged.
                        x=(short)Math.max(x,0);
                        y=(short)Math.max(y,0);
                        x=(short)Math.min(x,176*2-40);
                        y=(short)Math.min(y,(208*3/2)-40);
                        drawBossPart(g,(animFrames[3][anim]),x,y+px,enemies[i][2]);
                        }
                    }
                    // Cleared so the overlays below are placed from x and y alone.
                    px=0;
                    // During a player skill (state 100) past step 15, each active row gets an
                    // effect drawn over it, chosen by roleType.
                    if (game.player.state==100&&game.player.skillStep>15)
                    {
                    
                        switch(game.player.roleType)
                        {
                            case 0:
                                // Shows effectImages[3] on steps that are multiples of 5 and
                                // effectImages[4] on all other steps.
                                GameCanvas.drawImageRegion(g,game.player.effectImages[(game.player.skillStep%5==0)?3:4],x,y,0,0,game.player.effectImages[(game.player.skillStep%5==0)?3:4].getWidth(),game.player.effectImages[(game.player.skillStep%5==0)?3:4].getHeight(),Graphics.BOTTOM|Graphics.LEFT);
                                break;
                            case 2:
                                // Draws the blood splash only on the last three skill steps.
                                if (game.player.skillStep>=game.player.skillFrames.length-3)
                                    GameCanvas.drawImageRegion(g,hitEffect,x-7,y-19,0,0,hitEffect.getWidth(),hitEffect.getHeight(),Graphics.BOTTOM|Graphics.LEFT);
                                break;
                            case 1:
                                // With 10 skill frames, effectRects[0] shows on steps 6 to 8 and
                                // effectRects[1] on steps 9 and 10.
                                if (game.player.skillStep>=game.player.skillFrames.length-4&&game.player.skillStep<=game.player.skillFrames.length-2)
                                    {
                                        GameCanvas.drawImageRegion(g,game.player.effectImages[3],x-5,y-3,game.player.effectRects[0][0],game.player.effectRects[0][1],game.player.effectRects[0][2],game.player.effectRects[0][3],Graphics.BOTTOM|Graphics.LEFT);
                                        
                                    }else if (game.player.skillStep>=game.player.skillFrames.length-1&&game.player.skillStep<=game.player.skillFrames.length)
                                    {
                                        GameCanvas.drawImageRegion(g,game.player.effectImages[3],x-5,y-3,game.player.effectRects[1][0],game.player.effectRects[1][1],game.player.effectRects[1][2],game.player.effectRects[1][3],Graphics.BOTTOM|Graphics.LEFT);

                                    }
                                break;
                        }
                }
            } else if (enemies[i][15]==1)
            {
                enemies[i][15]=0;
            }

            // The counter wraps at the table's length and, like the behaviour, stays frozen while
            // the player is in state 100.
            if(!(game.player.state==100)) {
                 enemies[i][9]++;
                if (enemies[i][9]==frameCount) enemies[i][9]=0;
            }        
            }
        }

    /**
     * Builds one boss pose from parts of spriteRegions[3]. Poses 0 to 2 pair body part 0, 1 or 2
     * with the small part 3. Poses 3 to 5 add part 4 and an extra part 6, 5 or 7. direction 0 uses
     * drawSprite; any other value uses drawImageRegion and moves the side parts to the opposite
     * side, for example part 3 at x+40 instead of x in pose 0. The anchor is top-left, and poses
     * outside 0..5 draw nothing.
     */
    public void drawBossPart(Graphics g,int anim,int x,int y,int direction)
    {
          switch (anim)
        {
                case 0:
                    if (direction==0)
                {
                GameCanvas.drawSprite(g,enemySprites[3],x+4,y,spriteRegions[3][0][0],spriteRegions[3][0][1],spriteRegions[3][0][2],spriteRegions[3][0][3],Graphics.TOP|Graphics.LEFT);
                GameCanvas.drawSprite(g,enemySprites[3],x,y+13,spriteRegions[3][3][0],spriteRegions[3][3][1],spriteRegions[3][3][2],spriteRegions[3][3][3],Graphics.TOP|Graphics.LEFT);
                break;
                }
                GameCanvas.drawImageRegion(g,enemySprites[3],x,y,spriteRegions[3][0][0],spriteRegions[3][0][1],spriteRegions[3][0][2],spriteRegions[3][0][3],Graphics.TOP|Graphics.LEFT);
                GameCanvas.drawImageRegion(g,enemySprites[3],x+40,y+13,spriteRegions[3][3][0],spriteRegions[3][3][1],spriteRegions[3][3][2],spriteRegions[3][3][3],Graphics.TOP|Graphics.LEFT);
                break;
                case 1:
                    if (direction==0)
                {
                GameCanvas.drawSprite(g,enemySprites[3],x+7,y,spriteRegions[3][1][0],spriteRegions[3][1][1],spriteRegions[3][1][2],spriteRegions[3][1][3],Graphics.TOP|Graphics.LEFT);
                GameCanvas.drawSprite(g,enemySprites[3],x,y+33,spriteRegions[3][3][0],spriteRegions[3][3][1],spriteRegions[3][3][2],spriteRegions[3][3][3],Graphics.TOP|Graphics.LEFT);
                break;
                }
                GameCanvas.drawImageRegion(g,enemySprites[3],x,y,spriteRegions[3][1][0],spriteRegions[3][1][1],spriteRegions[3][1][2],spriteRegions[3][1][3],Graphics.TOP|Graphics.LEFT);
                GameCanvas.drawImageRegion(g,enemySprites[3],x+40,y+33,spriteRegions[3][3][0],spriteRegions[3][3][1],spriteRegions[3][3][2],spriteRegions[3][3][3],Graphics.TOP|Graphics.LEFT);
                break;
                case 2:
                   if (direction==0)
                {
                    GameCanvas.drawSprite(g,enemySprites[3],x+10,y,spriteRegions[3][2][0],spriteRegions[3][2][1],spriteRegions[3][2][2],spriteRegions[3][2][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawSprite(g,enemySprites[3],x,y+2,spriteRegions[3][3][0],spriteRegions[3][3][1],spriteRegions[3][3][2],spriteRegions[3][3][3],Graphics.TOP|Graphics.LEFT);
                    break;
                }
                    GameCanvas.drawImageRegion(g,enemySprites[3],x,y,spriteRegions[3][2][0],spriteRegions[3][2][1],spriteRegions[3][2][2],spriteRegions[3][2][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawImageRegion(g,enemySprites[3],x+30,y+2,spriteRegions[3][3][0],spriteRegions[3][3][1],spriteRegions[3][3][2],spriteRegions[3][3][3],Graphics.TOP|Graphics.LEFT);
                break;
                case 3:
                     if (direction==0)
                {
                    // Part 6 sits 22 px left of x and 22 px down here, and at x+47 in the other
                    // direction.
                    GameCanvas.drawSprite(g,enemySprites[3],x-22,y+22,spriteRegions[3][6][0],spriteRegions[3][6][1],spriteRegions[3][6][2],spriteRegions[3][6][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawSprite(g,enemySprites[3],x+7,y,spriteRegions[3][0][0],spriteRegions[3][0][1],spriteRegions[3][0][2],spriteRegions[3][0][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawSprite(g,enemySprites[3],x,y+12,spriteRegions[3][4][0],spriteRegions[3][4][1],spriteRegions[3][4][2],spriteRegions[3][4][3],Graphics.TOP|Graphics.LEFT);
                    break;
                }
                    GameCanvas.drawImageRegion(g,enemySprites[3],x+47,y+22,spriteRegions[3][6][0],spriteRegions[3][6][1],spriteRegions[3][6][2],spriteRegions[3][6][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawImageRegion(g,enemySprites[3],x,y,spriteRegions[3][0][0],spriteRegions[3][0][1],spriteRegions[3][0][2],spriteRegions[3][0][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawImageRegion(g,enemySprites[3],x+40,y+10,spriteRegions[3][4][0],spriteRegions[3][4][1],spriteRegions[3][4][2],spriteRegions[3][4][3],Graphics.TOP|Graphics.LEFT);
                break;
                case 4:
                    if (direction==0)
                {
                    // Part 5 sits 24 px left of x and 42 px down here, and at x+47 in the other
                    // direction.
                    GameCanvas.drawSprite(g,enemySprites[3],x-24,y+42,spriteRegions[3][5][0],spriteRegions[3][5][1],spriteRegions[3][5][2],spriteRegions[3][5][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawSprite(g,enemySprites[3],x+12,y,spriteRegions[3][1][0],spriteRegions[3][1][1],spriteRegions[3][1][2],spriteRegions[3][1][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawSprite(g,enemySprites[3],x,y+30,spriteRegions[3][4][0],spriteRegions[3][4][1],spriteRegions[3][4][2],spriteRegions[3][4][3],Graphics.TOP|Graphics.LEFT);
                    break;
                }
                    GameCanvas.drawImageRegion(g,enemySprites[3],x+47,y+42,spriteRegions[3][5][0],spriteRegions[3][5][1],spriteRegions[3][5][2],spriteRegions[3][5][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawImageRegion(g,enemySprites[3],x,y,spriteRegions[3][1][0],spriteRegions[3][1][1],spriteRegions[3][1][2],spriteRegions[3][1][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawImageRegion(g,enemySprites[3],x+40,y+28,spriteRegions[3][4][0],spriteRegions[3][4][1],spriteRegions[3][4][2],spriteRegions[3][4][3],Graphics.TOP|Graphics.LEFT);
                break;
                case 5:
                    if (direction==0)
                {
                    GameCanvas.drawSprite(g,enemySprites[3],x-24,y+12,spriteRegions[3][7][0],spriteRegions[3][7][1],spriteRegions[3][7][2],spriteRegions[3][7][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawSprite(g,enemySprites[3],x+15,y+1,spriteRegions[3][2][0],spriteRegions[3][2][1],spriteRegions[3][2][2],spriteRegions[3][2][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawSprite(g,enemySprites[3],x,y,spriteRegions[3][4][0],spriteRegions[3][4][1],spriteRegions[3][4][2],spriteRegions[3][4][3],Graphics.TOP|Graphics.LEFT);
                    break;
                }
                    GameCanvas.drawImageRegion(g,enemySprites[3],x+44,y+12,spriteRegions[3][7][0],spriteRegions[3][7][1],spriteRegions[3][7][2],spriteRegions[3][7][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawImageRegion(g,enemySprites[3],x,y+1,spriteRegions[3][2][0],spriteRegions[3][2][1],spriteRegions[3][2][2],spriteRegions[3][2][3],Graphics.TOP|Graphics.LEFT);
                    GameCanvas.drawImageRegion(g,enemySprites[3],x+30,y,spriteRegions[3][4][0],spriteRegions[3][4][1],spriteRegions[3][4][2],spriteRegions[3][4][3],Graphics.TOP|Graphics.LEFT);
                break;
                        
        }
    }

    /**
     * Moves, draws and collects every entry in souls.
     */
    public void updateSouls(Graphics g)
    {
        short x = 0, y = 0;
         for (int i=0;i<souls.size();i++)
         {
             short[] soul=(short[])souls.elementAt(i);
             x=soul[0];y=soul[1];
             short frame=soul[3];
             soul[3]++;
             // The frame counter is in [3]. The first 3 updates show soulStartRegions 0, 1 and
             // 2; frame is the value before the increment, so it stays within 0..2 here.
             if (soul[3]<=3)
             {
                GameCanvas.drawImageRegion(g, game.player.sprite, x, y, soulStartRegions[frame][0], soulStartRegions[frame][1], soulStartRegions[frame][2], soulStartRegions[frame][3], Graphics.BOTTOM|Graphics.LEFT);
             }else{
                 // After the start frames, soul[3] values 4 to 13 lift the soul 2 px per update,
                 // 20 px in all, and homing starts at 14.
                 if (soul[3]<14)soul[1]-=2;
                 else
                 {
                   //Home in on the player
                  soul[0]+=game.computeVelocity(soul[0],soul[1],game.player.posX+12,game.player.posY+20,3)[0];
                  // The target is (posX+12, posY+20). The y step comes from a second call made
                  // after x has already moved.
                  soul[1]+=game.computeVelocity(soul[0],soul[1],game.player.posX+12,game.player.posY+20,3)[1];
                  
                 
                 }
                    x=soul[0];y=soul[1];
                    // From here on it draws the small soulRegions sprite, chosen by frame
                    // parity and centred on the point.
                    GameCanvas.drawImageRegion(g, game.player.sprite, x, y, soulRegions[frame%2][0],soulRegions[frame%2][1],soulRegions[frame%2][2],soulRegions[frame%2][3], Graphics.HCENTER | Graphics.VCENTER);
             }
            // The pickup test uses the point just drawn, which during the start frames is the
            // spawn point.
            if (SkillPlayer.overlapsPoint(x,y,game.player.posX,game.player.posY))
            {
                // Each soul adds 15 mana, and reaching 100 turns 100 of it into a bomb, keeping
                // the rest. Example: 90+15=105 gives one bomb and 5 mana. Bombs are capped at 3,
                // but the 100 mana is spent even at the cap.
                game.player.mana+=15;
                if (game.player.mana>=100)
                {
                    game.player.bombs++;
                    if (game.player.bombs>=4)
                    {
                        game.player.bombs=3;
                    }
                    game.player.mana-=100;
                }    
                // The post-decrement makes the loop revisit index i, where the next soul has
                // shifted, so no soul is skipped.
                souls.removeElementAt(i--);
            }
         }
    }
   
    /**
     * Each shot moves by its speeds, is drawn, then ages. It relies on ballImage and ballRegions,
     * which only stages 1 to 3 load.
     */
    public void updateEnemyBullets(Graphics g)
    {

        for (int i=0;i<enemyBullets.size();i++)
        {
            short[] ball=(short[])enemyBullets.elementAt(i);
            // The shot moves before it is drawn, so its first drawing is already one step away
            // from where it was fired.
            ball[0]+=ball[3];
            ball[1]+=ball[4];
            GameCanvas.drawImageRegion(g, ballImage, ball[0], ball[1], ballRegions[ball[2]][0],ballRegions[ball[2]][1],ballRegions[ball[2]][2],ballRegions[ball[2]][3],Graphics.BOTTOM|Graphics.LEFT);
            if (ball[2]==1) ball[2]=0;
            else ball[2]=1;
            // Age grows by 1 or 2 per update, so removal at 30 gives each shot a life of 15 to 30
            // updates.
            ball[5]+=(short)((Math.abs(GameCanvas.random.nextInt()%2)+1));
            // The post-decrement keeps the loop on the same index after the list shifts down.
            if (ball[5]>=30) enemyBullets.removeElementAt(i--);

         }
    }

    /**
     * Drops the image references and empties both Vectors. The enemy rows, tables and hitEffect
     * are kept, and loadLevel replaces the rows and tables.
     */
    public void reset()
    {
        bossSprite=null;
        enemySprites=null;
        ballImage=null;
        souls.removeAllElements();
        enemyBullets.removeAllElements();
    }
    /**
     * Draws row i's bar at (155, 200) from the camera origin, as wide as frame 0 of its type. The
     * yellow part is that width times [5]/[13]. Example: stage 1 type 0 (24 px wide) with 110 of
     * 220 health gives 12 px.
     */
    public void drawHealthBar(Graphics g,int x1,int y1,int i)
    {
        g.setColor( 0xff0000);

        g.fillRect(155+game.world.cameraX,200+game.world.cameraY,spriteRegions[(enemies[i][3])][0][2],3);
        g.setColor(0xffff00);
        g.fillRect(155+game.world.cameraX,200+game.world.cameraY,((spriteRegions[(enemies[i][3])][0][2])*enemies[i][5]/enemies[i][13]),3);

        frameCounter ++;
        // The counter is shared, so it wraps after seven calls made for any rows together, and
        // only the row drawn on that call has its hit flag cleared.
        if(frameCounter>=7) {
            frameCounter = 0;
			enemies[i][15] = 0;
        }
    }
}
