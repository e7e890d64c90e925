/*
 * Runs a full-screen MIDP game. A static screen code decides which render method paint calls and
 * how keyPressed reads each key, and most render methods advance their own tick counters and set
 * screen themselves when they finish. The usual path is splash, opening, menu, role select, story
 * intro, stage start and game; the fade screen then leads to the result screen or game over, and
 * after the last stage a key press leads to the ending. The screens share selectedRoles, the
 * static StageRenderer camera that isVisible culls against, and the world, player and enemy
 * managers built once in initGame. Progress is stored as one four-byte record: the fade rewrites
 * it and the menu's continue item reads it back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The constants below are screen codes, indices into the packed image file and Nokia raw key
 * codes; keyPressed also matches the key codes as bare literals (-6, -7, -1 to -4).
 */
public class GameCanvas extends FullCanvas {

   /**
    * Scratch slot used while building the role-select icons; each load replaces the previous
    * sheet, and it is nulled once the icons are drawn.
    */
   Image roleImage;
   /**
    * screen holds one of these codes.
    */
   protected static final int SCREEN_RESULT = 17;
   protected static final int SCREEN_FADE = 15;
   protected static final int SCREEN_ABOUT = 6;
   protected static final int SCREEN_RESERVED_98 = 98;
   protected static final int SCREEN_END = 99;
   protected static final int SCREEN_STORY_OUTRO = 12;
   protected static final int SCREEN_HELP = 5;
   protected static final int SCREEN_SPLASH = 0;
   protected static final int SCREEN_MENU = 2;
   protected static final int SCREEN_PAUSE = 3;
   protected static final int SCREEN_OPENING = 9;
   protected static final int SCREEN_STORY_INTRO = 10;
   protected static final int SCREEN_GAME_OVER = 8;
   protected static final int SCREEN_PAUSED = 13;
   protected static final int SCREEN_GAME = 7;
   protected static final int SCREEN_RESERVED_1 = 1;
   protected static final int SCREEN_OPTIONS = 4;
   protected static final int SCREEN_ROLE_SELECT = 11;
   protected static final int SCREEN_STAGE_START = 16;
   /**
    * Indices accepted by readPackedBytes, one per entry in its offset and length table.
    */
   public static final byte IMAGE_PACK_0 = 0;
   public static final byte IMAGE_PACK_1 = 1;
   public static final byte IMAGE_PACK_2 = 2;
   public static final byte IMAGE_PACK_3 = 3;
   public static final byte IMAGE_PACK_4 = 4;
   public static final byte IMAGE_PACK_5 = 5;
   public static final byte IMAGE_PACK_6 = 6;
   public static final byte IMAGE_PACK_7 = 7;
   public static final byte IMAGE_PACK_8 = 8;
   public static final byte IMAGE_PACK_9 = 9;
   public static final byte IMAGE_PACK_10 = 10;
   public static final byte IMAGE_PACK_11 = 11;
   public static final byte IMAGE_PACK_12 = 12;
   public static final byte IMAGE_PACK_13 = 13;
   public static final byte IMAGE_PACK_14 = 14;
   public static final byte IMAGE_PACK_15 = 15;
   public static final byte IMAGE_PACK_16 = 16;
   public static final byte IMAGE_PACK_17 = 17;
   public static final byte IMAGE_PACK_18 = 18;
   public static final byte IMAGE_PACK_19 = 19;
   public static final byte IMAGE_PACK_20 = 20;
   public static final byte IMAGE_PACK_21 = 21;
   public static final byte IMAGE_PACK_22 = 22;
   public static final byte IMAGE_PACK_23 = 23;
   public static final byte IMAGE_PACK_24 = 24;
   /**
    * FullCanvas raw key codes: -1 to -4 are the direction keys, -6 and -7 the left and right soft
    * keys.
    */
   public static final int KEY_DOWN = -2;
   public static final int KEY_LEFT = -3;
   static final int KEY_SOFT_LEFT = -6;
   public static final int KEY_RIGHT = -4;
   static final int KEY_SOFT_RIGHT = -7;
   public static final int KEY_UP = -1;
   protected static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   protected static final Font FONT_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   protected static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * The layout is fixed to 176 x 208, so centred drawing uses the half sizes 88 and 104 directly.
    */
   public static final int SCREEN_HEIGHT = 208;
   public static final int SCREEN_WIDTH = 176;
   /**
    * Toggles between 0 and 1 on each role-select paint and picks the animation frame from
    * roleSlots.
    */
   byte frameTick;
   int selectedSlot;
   /**
    * Role-select cursor over a 3 x 3 grid, 0 to 8: cursor / 3 is the row being chosen and cursor %
    * 3 the column.
    */
   byte selectCursor;
   /**
    * Blink counter for the HUD item icon, cycling 0 to 3; the icon shows while it is below 2.
    */
   byte iconFrame;
   /**
    * Closing-curtain counter for screen 15. Its value 0 also marks the single paint that writes
    * the save record.
    */
   byte fadeTick;
   /**
    * Opening-curtain counter for screen 16, running from 0 to 23.
    */
   byte fadeTickGame;
   /**
    * Counts game-over paints; the screen returns to the menu at 20.
    */
   int gameOverTick;
   EnemyManager enemyManager;
   /**
    * Current screen code. It is static so that the static isVisible can tell menu-like screens
    * from world screens.
    */
   public static int screen;
   int[][] bombOffsets;
   /**
    * One chosen grid cell per row, -1 while that row is unchosen. Index 0 holds 0 to 2, index 1
    * holds 3 to 5, index 2 holds 6 to 8, and the three bytes become bytes 1 to 3 of the save
    * record.
    */
   byte[] selectedRoles;
   Image menuBackground;
   Image[] skillIcons;
   Image choseBackground;
   Image gameOverImage;
   Image lifeManaImage;
   Image okImage;
   Image openImage;
   Image spareImage;
   Image loadedImage;
   Image splashLogo1;
   Image splashLogo2;
   /**
    * Paint counter for the result screen. Every line of the result screen appears at a threshold
    * computed from frameTime and killCount.
    */
   short resultTick;
   Image interfaceImage;
   /**
    * Set once the third role row is chosen. It stops the soft keys from changing or clearing the
    * selection.
    */
   boolean fading;
   /**
    * True only while the continue path runs startStage and loadRole.
    */
   public boolean loadingSave;
   /**
    * Selects pauseItems and optionIndex instead of menuItems and menuIndex in renderMenu, and
    * decides whether leaving help returns to the pause menu or to the main menu.
    */
   boolean inPauseMenu;
   public boolean painted;
   /**
    * Kill count shown on the result screen; it climbs by one per paint towards
    * SkillPlayer.killCount.
    */
   short killsShown;
   /**
    * Source rectangles {x, y, w, h} inside life_mana.png: row 0 is the health bar, row 1 the mana
    * bar, and row 2 the bomb icon, whose size is passed as a fixed 5 x 6.
    */
   public byte[][] hudRects;
   /**
    * Counts down once per menu paint while it is positive, showing the save message meanwhile.
    * Loading the menu background resets it to 0.
    */
   byte savedTimer;
   byte splashTick;
   /**
    * Stage state and renderer. Its cameraX and cameraY are the same static fields that isVisible
    * reads as StageRenderer.cameraX and StageRenderer.cameraY.
    */
   StageRenderer world;
   /**
    * Zero-based help page. renderHelp wraps it when a key press pushes it past the last page.
    */
   int helpPage;
   int menuIndex;
   int optionIndex;
   /**
    * Source rectangles in ok.png for the two soft-key labels: two 30 x 18 cells stacked at y 0 and
    * y 19.
    */
   int[][] softKeyRects;
   int openTick;
   /**
    * Shared generator, created in initGame.
    */
   public static Random random;
   SkillPlayer player;
   Image[][] roleSlots;
   /**
    * Open only for the duration of loadSave or saveData; closeSave runs after each of them.
    */
   RecordStore saveStore;
   String rankText;
   /**
    * Incremented each time the result screen moves on to the next stage start; reset when the
    * pause menu returns to the main menu.
    */
   byte clearCount;
   String[] endingLines;
   public static final String[] contactLines;
   String[] selectTexts;
   /**
    * Pixels the story text has scrolled up, growing by 3 per paint. It stays non-zero after the
    * prologue until keyPressed clears it.
    */
   int endingScroll;
   String[] pauseItems;
   String[] menuItems;
   /**
    * Whole and tenths digits of the stage time as they count up on the result screen.
    */
   short timeTens;
   short timeOnes;


   /**
    * Sets the field defaults, then builds the game objects in initGame. An exception there is only
    * printed, so any of world, player or enemyManager assigned after the failing step stays null.
    */
   public GameCanvas() {
      this.hudRects = new byte[][]{{0, 4, 32, 4}, {32, 4, 14, 4}, {45, 0, 36, 12}};
      this.painted = false;
      this.loadingSave = false;
      this.menuIndex = 0;
      this.clearCount = 0;
      this.gameOverTick = 0;
      this.softKeyRects = new int[][]{{0, 0, 30, 18}, {0, 19, 30, 18}};
      this.resultTick = 0;
      this.timeTens = 0;
      this.timeOnes = 0;
      this.killsShown = 0;
      this.rankText = "";
      this.fadeTick = 0;
      this.fadeTickGame = 0;
      this.savedTimer = 0;
      this.splashTick = 0;
      this.openTick = 0;
      this.selectedSlot = 0;
      this.endingScroll = 0;
      this.endingLines = null;
      this.fading = false;
      this.selectCursor = 0;
      this.frameTick = 0;
      // One heading per selection row, indexed by selectCursor / 3; the fourth entry is a blank.
      this.selectTexts = new String[]{"选择衣服", "选择武器", "选择必杀", " "};
      this.iconFrame = 0;
      // HUD offsets for bomb icons 0 to 3. Entry 0 lies left of and above the view, so isVisible
      // culls it; with bombs = 2, icons appear at entries 1 and 2 only.
      this.bombOffsets = new int[][]{{-30, -40}, {12, 6}, {7, 15}, {17, 15}};
      this.inPauseMenu = false;
      this.menuItems = new String[]{"新游戏", "继续游戏", "帮助", "关于", "退出"};
      this.pauseItems = new String[]{"返回游戏", "帮助", "主菜单", "退出游戏"};
      this.optionIndex = 0;

      try {
         this.initGame();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The null check lets this run even after openSave failed. Errors while closing are ignored.
    */
   private void closeSave() {
      if(this.saveStore == null) {
         return;
      }

      try {
         this.saveStore.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   // Builds a recoloured PNG by copying the palette data over the PNG bytes at offset 41.
   public Image loadPaletteImage(String pngName, String paletteName) {
      Image image = null;
      try {
         InputStream paletteStream = this.getClass().getResourceAsStream(paletteName);
         InputStream pngStream = this.getClass().getResourceAsStream(pngName);
         // The palette resource starts with two ints, the PNG's byte length and then the palette's
         // byte length, followed by the palette bytes themselves.
         DataInputStream stream = new DataInputStream(paletteStream);
         byte[] png = new byte[stream.readInt()];
         byte[] palette = new byte[stream.readInt()];
         pngStream.read(png);
         stream.read(palette, 0, palette.length);
         // Offset 41 is the 8-byte PNG signature, plus a 25-byte IHDR chunk, plus the 8-byte
         // length and type header of the chunk after it. The palette bytes are copied in before
         // the image is decoded.
         System.arraycopy(palette, 0, png, 41, palette.length);
         paletteStream.close();
         image = Image.createImage(png, 0, png.length);
         pngStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return image;
   }

   /**
    * Returns null and prints the stack trace when the resource is missing or cannot be decoded.
    */
   public static Image loadImage(String path) {
      Image image = null;
      try {
         image = Image.createImage(path);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return image;
   }

   /**
    * The About heading uses the current font; the contact lines use the small font and sit 20 px
    * apart from y 42.
    */
   public void renderAbout(Graphics graphics) {
      this.drawBackground(graphics);
      this.drawShadowText(graphics, "关        于", 88, 20, 16777215);
      graphics.setFont(FONT_SMALL);

      for(int i = 0; i < contactLines.length; ++i) {
         this.drawShadowText(graphics, contactLines[i], 88, 42 + i * 20, 16777215);
      }
   }

   public void renderEmpty(Graphics graphics) {}

   public void renderRoleSelect(Graphics graphics) {
      // Builds all selection art on first entry. startStage sets skillIcons back to null, so each
      // new visit to this screen rebuilds it.
      if(this.skillIcons == null) {
         // The grid icons are drawn TOP|LEFT, which isVisible culls against the shared static
         // camera, so the camera must sit at 0,0 for screen coordinates to pass.
         this.world.cameraX = 0;
         this.world.cameraY = 0;
         this.fading = false;
         this.selectCursor = 0;
         this.frameTick = 0;
         this.okImage = loadImage("/ok.png");
         this.choseBackground = loadImage("/choseBG.png");
         this.roleSlots = new Image[3][2];

         // Six black 30 x 30 frames: i / 2 selects the palette variant (0 to 2) and i % 2 the
         // animation frame.
         for(int i = 0; i < 6; ++i) {
            this.roleSlots[i / 2][i % 2] = Image.createImage(30, 30);
            this.roleSlots[i / 2][i % 2].getGraphics().setColor(0);
            this.roleSlots[i / 2][i % 2].getGraphics().fillRect(0, 0, 30, 30);
         }

         this.selectedRoles = new byte[]{-1, -1, -1};
         // Nine black 34 x 34 icons: 0 to 2 are the role in three palettes, 3 to 5 the sword in
         // three palettes, and 6 to 8 the three skill images.
         this.skillIcons = new Image[9];

         for(int i = 0; i < 9; ++i) {
            this.skillIcons[i] = Image.createImage(34, 34);
            this.skillIcons[i].getGraphics().setColor(0);
            this.skillIcons[i].getGraphics().fillRect(0, 0, 34, 34);
         }

         this.roleImage = null;
         this.roleImage = loadImage("/role.png");
         // Anchor 3 centres each frame in its icon, and isVisible always passes anchor 3, so these
         // off-screen draws are never culled.
         drawSprite(this.skillIcons[0].getGraphics(), this.roleImage, 17, 17, 0, 69, 33, 38, Graphics.HCENTER | Graphics.VCENTER);
         drawSprite(this.roleSlots[0][0].getGraphics(), this.roleImage, 15, 15, 47, 0, 35, 35, Graphics.HCENTER | Graphics.VCENTER);
         drawSprite(this.roleSlots[0][1].getGraphics(), this.roleImage, 15, 15, 83, 0, 30, 33, Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = null;
         // The same sheet with a replacement palette yields the second colour variant, using the
         // same source rectangles.
         this.roleImage = loadPaletteImage("/role.png", "role_plte1.plte");
         drawSprite(this.skillIcons[1].getGraphics(), this.roleImage, 17, 17, 0, 69, 33, 38, Graphics.HCENTER | Graphics.VCENTER);
         drawSprite(this.roleSlots[1][0].getGraphics(), this.roleImage, 15, 15, 47, 0, 35, 35, Graphics.HCENTER | Graphics.VCENTER);
         drawSprite(this.roleSlots[1][1].getGraphics(), this.roleImage, 15, 15, 83, 0, 30, 33, Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = null;
         this.roleImage = loadPaletteImage("/role.png", "role_plte2.plte");
         drawSprite(this.skillIcons[2].getGraphics(), this.roleImage, 17, 17, 0, 69, 33, 38, Graphics.HCENTER | Graphics.VCENTER);
         drawSprite(this.roleSlots[2][0].getGraphics(), this.roleImage, 15, 15, 47, 0, 35, 35, Graphics.HCENTER | Graphics.VCENTER);
         drawSprite(this.roleSlots[2][1].getGraphics(), this.roleImage, 15, 15, 83, 0, 30, 33, Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = null;
         this.roleImage = loadImage("/swordRay.png");
         drawSprite(this.skillIcons[3].getGraphics(), this.roleImage, 17, 17, 24, 0, 16, 9, Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = loadPaletteImage("/swordRay.png", "swordRay_plte0.plte");
         drawSprite(this.skillIcons[4].getGraphics(), this.roleImage, 17, 17, 24, 0, 16, 9, Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = null;
         this.roleImage = loadPaletteImage("/swordRay.png", "swordRay_plte1.plte");
         drawSprite(this.skillIcons[5].getGraphics(), this.roleImage, 17, 17, 24, 0, 16, 9, Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = null;
         this.roleImage = loadImage("/skill0.png");
         drawSprite(this.skillIcons[6].getGraphics(), this.roleImage, 17, 17, 0, 0, 11, 11, Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = null;
         this.roleImage = loadImage("/skill1.png");
         // skill1 and skill2 are drawn whole, so their full width and height serve as the frame
         // size.
         drawSprite(this.skillIcons[7].getGraphics(), this.roleImage, 17, 17, 0, 0, this.roleImage.getWidth(), this.roleImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = null;
         this.roleImage = loadImage("/skill2.png");
         drawSprite(this.skillIcons[8].getGraphics(), this.roleImage, 17, 17, 0, 0, this.roleImage.getWidth(), this.roleImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
         this.roleImage = null;
      }

      graphics.drawImage(this.choseBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The background is drawn once normally and once mirrored, starting at x equal to its width,
      // so one image fills both halves of the screen.
      drawImageRegion(graphics, this.choseBackground, this.choseBackground.getWidth(), 0, 0, 0, this.choseBackground.getWidth(), this.choseBackground.getHeight(), Graphics.TOP | Graphics.LEFT);
      drawSprite(graphics, this.choseBackground, 0, 0, 0, 0, this.choseBackground.getWidth(), this.choseBackground.getHeight(), Graphics.TOP | Graphics.LEFT);

      int i;
      for(i = 0; i < 9; ++i) {
         // Column i % 3 and row i / 3 map to x = 31 + 40 col and y = 50 + 40 row. For example, i =
         // 5 gives col 2, row 1, so it sits at (111, 90).
         drawSprite(graphics, this.skillIcons[i], 31 + i % 3 * 40, 50 + i / 3 * 40, 0, 0, 34, 34, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setFont(FONT_LARGE);
      this.drawShadowText(graphics, this.selectTexts[this.selectCursor / 3], this.getWidth() >>> 1, 20, 16777215);
      // Soft-key labels centred at (20, 197) and (156, 197), cut from ok.png by softKeyRects.
      drawSprite(graphics, this.okImage, 20, 197, this.softKeyRects[0][0], this.softKeyRects[0][1], this.softKeyRects[0][2], this.softKeyRects[0][3], Graphics.HCENTER | Graphics.VCENTER);
      drawSprite(graphics, this.okImage, 156, 197, this.softKeyRects[1][0], this.softKeyRects[1][1], this.softKeyRects[1][2], this.softKeyRects[1][3], Graphics.HCENTER | Graphics.VCENTER);
      this.frameTick = ++this.frameTick >= 2?0:this.frameTick;

      // Confirmed cells get a frame in the chosen-cell colour; the cursor frame drawn next sits on
      // top of them.
      for(i = 0; i < 3; ++i) {
         if(this.selectedRoles[i] != -1) {
            this.drawFrame(graphics, 31 + this.selectedRoles[i] % 3 * 40, 50 + this.selectedRoles[i] / 3 * 40, 34, 34, 10066227);
         }
      }

      // While a row is still open, the cursor is framed; in row 0 the cursor also shows an
      // animated preview of that role variant over its cell.
      if(this.selectedRoles[2] == -1) {
         this.drawFrame(graphics, 31 + this.selectCursor % 3 * 40, 50 + this.selectCursor / 3 * 40, 34, 34, 10040115);
         if(this.selectCursor / 3 == 0) {
            drawSprite(graphics, this.roleSlots[this.selectCursor][this.frameTick], 31 + this.selectCursor % 3 * 40 + 17, 50 + this.selectCursor / 3 * 40 + 17, 0, 0, this.roleSlots[this.selectCursor][this.frameTick].getWidth(), this.roleSlots[this.selectCursor][this.frameTick].getHeight(), Graphics.HCENTER | Graphics.VCENTER);
         }
      }

      if(this.selectedRoles[0] != -1) {
         drawSprite(graphics, this.roleSlots[this.selectedRoles[0]][this.frameTick], 31 + this.selectedRoles[0] % 3 * 40 + 17, 50 + this.selectedRoles[0] / 3 * 35 + 17, 0, 0, this.roleSlots[this.selectedRoles[0]][this.frameTick].getWidth(), this.roleSlots[this.selectedRoles[0]][this.frameTick].getHeight(), Graphics.HCENTER | Graphics.VCENTER);
      }

      // When the third row is confirmed, the stage is loaded before loadRole applies the choices,
      // the player gets 3 lives, and the story intro starts. fading keeps later soft-key presses
      // from changing the choices.
      if(this.selectedRoles[2] != -1) {
         this.fading = true;
         this.startStage(true);
         this.player.loadRole(this.selectedRoles);
         this.player.lives = 3;
         this.okImage = null;
         screen = SCREEN_STORY_INTRO;
      }

   }

   public void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   /**
    * Draws the w x h frame whose top-left corner is (anchorX, anchorY) inside image, placed at (x,
    * y) according to the MIDP anchor value. It clips to the target box and offsets the whole
    * sheet. Example with anchor 20: x = 10, y = 5, source (47, 0) clips to (10, 5, w, h) and draws
    * the sheet at (-37, 5), so only the frame shows.
    */
   public static void drawSprite(Graphics graphics, Image image, int x, int y, int anchorX, int anchorY, int w, int h, int anchor) {
      // Outside screens 2, 3, 5 and 6, isVisible passes only anchors 3, 20 and 36. Calls using 0,
      // 17, 24 or 33 draw nothing there.
      if(isVisible(x, y, w, h, anchor)) {
         switch(anchor) {
         case 0:
         case 20:
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, x - anchorX, y - anchorY, Graphics.LEFT | Graphics.TOP);
            break;
         case 3:
            graphics.setClip(x - (w >>> 1), y - (h >>> 1), w, h);
            graphics.drawImage(image, x - anchorX - (w >>> 1), y - anchorY - (h >>> 1), Graphics.LEFT | Graphics.TOP);
            break;
         case 17:
            graphics.setClip(x - (w >>> 1), y, w, h);
            graphics.drawImage(image, x - anchorX - (w >>> 1), y - anchorY, Graphics.LEFT | Graphics.TOP);
            break;
         case 24:
            graphics.setClip(x - w, y, w, h);
            graphics.drawImage(image, x - anchorX - w, y - anchorY, Graphics.LEFT | Graphics.TOP);
            break;
         case 33:
            graphics.setClip(x - (w >>> 1), y - h, w, h);
            graphics.drawImage(image, x - anchorX - (w >>> 1), y - anchorY - h, Graphics.LEFT | Graphics.TOP);
            break;
         case 36:
            graphics.setClip(x, y - h, w, h);
            graphics.drawImage(image, x - anchorX, y - anchorY - h, Graphics.LEFT | Graphics.TOP);
         }

         // Widens the clip again to 3520 x 416 so later draws are not confined to this box.
         graphics.setClip(0, 0, 3520, 416);
      }
   }

   /**
    * Draws the text twice in two 8-px bands: the top band in color, the lower band darker by
    * 0x333333, clamped to 0..0xFFFFFF. White 16777215 gives a lower band of 13421772. Finishes
    * with a full-screen clip.
    */
   public void drawShadowText(Graphics graphics, String text, int x, int y, int color) {
      graphics.setClip(0, y, SCREEN_WIDTH, 8);
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
      graphics.setClip(0, y + 8, SCREEN_WIDTH, 8);
      int shade = color - 3355443;
      if(shade > 16777215) {
         shade = 16777215;
      } else if(shade < 0) {
         shade = 0;
      }

      graphics.setColor(shade);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   /**
    * Draws the region flipped left to right with TRANS_MIRROR. It returns on a non-positive size
    * or a negative source, and trims w and h so the region ends at the image edge.
    */
   public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
      if(isVisible(x, y, w, h, anchor)) {
         if(w <= 0 || h <= 0 || srcX < 0 || srcY < 0) {
            return;
         }

         if(srcX + w > image.getWidth()) {
            w = image.getWidth() - srcX;
         }

         if(srcY + h > image.getHeight()) {
            h = image.getHeight() - srcY;
         }

         graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, anchor);
      }
   }

   public void renderGameOver(Graphics graphics) {
      this.world.cameraX = 0;
      this.world.cameraY = 0;
      // The image is loaded only when hasFreeMemory(50000) agrees. Otherwise the screen stays
      // black for the same 19 paints.
      if(this.gameOverImage == null && SkillPlayer.hasFreeMemory(50000)) {
         this.gameOverImage = loadImage("/gameOver.png");
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      if(++this.gameOverTick < 20) {
         if(this.gameOverImage != null) {
            // HCENTER | VCENTER centres the image on (88, 104), the middle of the 176 x 208 screen.
            graphics.drawImage(this.gameOverImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
         }
      } else {
         // Releases the game-over image and the menu background; drawBackground reloads the
         // background on the next menu paint.
         this.gameOverTick = 0;
         this.gameOverImage = null;
         this.menuBackground = null;
         this.inPauseMenu = false;
         screen = SCREEN_MENU;
      }

   }

   void renderHelp(Graphics graphics) {
      String[] helpLines = {"方向键左:往左跑动",
            "方向键右:往右跑动",
            "方向键上:主角跳跃",
            "方向键下:主角下蹲",
            "5键:普通攻击",
            "1键:吃到飞镖后使用",
            "3键:向前跳",
            "0键:必杀攻击",
            "左软键:调出菜单",
            "右软键:暂停/取消",
            "过关后会自动保存"};
      int pageCount = (helpLines.length - 1) / 6 + 1;
      if(this.helpPage >= pageCount) {
         // The right key can raise helpPage to 2; with 2 pages, (2 + 2) % 2 wraps it back to page
         // 0.
         this.helpPage = (this.helpPage + pageCount) % pageCount;
      }

      int firstLine = this.helpPage * 6;
      this.drawBackground(graphics);
      graphics.setFont(FONT_MEDIUM);
      this.drawShadowText(graphics, "帮助", 88, 25, 16777215);
      graphics.setFont(FONT_MEDIUM);
      graphics.setColor(15790335);

      for(int i = 0; i < 6 && firstLine + i < helpLines.length; ++i) {
         this.drawShadowText(graphics, helpLines[firstLine + i], 88, 50 + i * 20, 16777215);
      }

      if(this.helpPage != 0) {
         // Both arrows share x 87: "<<" is right-aligned to it and ">>" left-aligned, so they sit
         // on either side of the centre.
         graphics.drawString("<<", 87, 188, Graphics.TOP | Graphics.RIGHT);
      }

      if(this.helpPage != pageCount - 1) {
         graphics.drawString(">>", 87, 188, Graphics.TOP | Graphics.LEFT);
      }

   }

   public void renderHud(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.setFont(FONT_SMALL);
      // The HUD is placed at camera-relative world coordinates, so it stays fixed on screen while
      // the stage scrolls.
      drawSprite(graphics, this.interfaceImage, 2 + this.world.cameraX, 2 + this.world.cameraY, 0, 0, 120, 30, Graphics.TOP | Graphics.LEFT);
      this.player.health = (short)Math.max(0, this.player.health);
      // Health runs 0 to 100 and fills a 32-px half bar: width = 32 - (50 - health / 2) * 1000 /
      // 50 * 32 / 1000. Health 60 gives 20 * 1000 / 50 = 400, then 400 * 32 / 1000 = 12, so the
      // width is 20.
      drawSprite(graphics, this.lifeManaImage, 2 + this.world.cameraX + 45 - 9 - 5, 2 + this.world.cameraY + 5, this.hudRects[0][0], this.hudRects[0][1], this.hudRects[0][2] - (50 - this.player.health / 2) * 1000 / 50 * this.hudRects[0][2] / 1000, this.hudRects[0][3], Graphics.TOP | Graphics.LEFT);
      // The mirrored copy of the same width is placed just right of the left half, so the bar
      // shrinks from both ends towards its middle.
      drawImageRegion(graphics, this.lifeManaImage, this.world.cameraX + this.hudRects[0][2] + 45 - (50 - this.player.health / 2) * 1000 / 50 * this.hudRects[0][2] / 1000 - 12, 2 + this.world.cameraY + 5, this.hudRects[0][0], this.hudRects[0][1], this.hudRects[0][2] - (50 - this.player.health / 2) * 1000 / 50 * this.hudRects[0][2] / 1000, this.hudRects[0][3], Graphics.TOP | Graphics.LEFT);
      // Mana fills the 14-px strip the same way: mana * 1000 / 2 / 50 * 14 / 1000. Mana 100 gives
      // 14 px and mana 50 gives 7 px.
      drawSprite(graphics, this.lifeManaImage, 2 + this.world.cameraX + 45 - 9 - 5, 2 + this.world.cameraY + 11 + 5, this.hudRects[1][0], this.hudRects[1][1], this.player.mana * 1000 / 2 / 50 * this.hudRects[1][2] / 1000, this.hudRects[1][3], Graphics.TOP | Graphics.LEFT);
      drawImageRegion(graphics, this.lifeManaImage, 2 + this.world.cameraX + this.player.mana * 1000 / 2 / 50 * this.hudRects[1][2] / 1000 + 45 - 9 - 5, 2 + this.world.cameraY + 11 + 5, this.hudRects[1][0], this.hudRects[1][1], this.player.mana * 1000 / 2 / 50 * this.hudRects[1][2] / 1000, this.hudRects[1][3], Graphics.TOP | Graphics.LEFT);

      int i;
      // Draws bombs + 1 icons at bombOffsets. The bombs <= 3 test keeps i within the four offsets
      // and draws none above 3.
      for(i = 0; i <= this.player.bombs && this.player.bombs <= 3; ++i) {
         drawSprite(graphics, this.lifeManaImage, 2 + this.world.cameraX + this.bombOffsets[i][0], 2 + this.world.cameraY + this.bombOffsets[i][1], this.hudRects[2][0], this.hudRects[2][1], 5, 6, Graphics.TOP | Graphics.LEFT);
      }

      // For item type 3, a rounded box and an icon appear. With 3 or fewer uses left, the icon
      // blinks two paints on and two off; above that, iconFrame stays 0 and the icon shows
      // steadily.
      if(this.player.itemType == 3 && this.player.itemCount > 0) {
         graphics.drawRoundRect(this.world.cameraX + 110, this.world.cameraY + 3, 10, 10, 3, 3);
         if(this.player.itemCount <= 3) {
            this.iconFrame = ++this.iconFrame >= 4?0:this.iconFrame;
         } else {
            this.iconFrame = 0;
         }

         if(this.iconFrame < 2) {
            drawSprite(graphics, this.world.toolsImage, this.world.cameraX + SCREEN_WIDTH - 61, this.world.cameraY + 8, StageRenderer.toolIcons[3][0], StageRenderer.toolIcons[3][1], StageRenderer.toolIcons[3][2], StageRenderer.toolIcons[3][3], Graphics.HCENTER | Graphics.VCENTER);
         }
      }

   }

   public void renderSplash(Graphics graphics) {
      if(this.splashLogo1 == null) {
         this.splashLogo1 = loadImage("/sp_logo1.png");
         this.splashLogo2 = loadImage("/sp_logo2.png");
      }

      // On a white screen, logo 1 shows for paints 1 to 19 and logo 2 for paints 20 to 39. Paint
      // 40 frees both logos and moves to the opening screen.
      ++this.splashTick;
      this.fillScreen(graphics, 16777215);
      if(this.splashTick < 20) {
         graphics.drawImage(this.splashLogo1, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.splashTick < 40) {
         graphics.drawImage(this.splashLogo2, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.splashTick < 60) {
         this.splashTick = 0;
         this.splashLogo1 = null;
         this.splashLogo2 = null;
         screen = SCREEN_OPENING;
      }

   }

   public void renderMenu(Graphics graphics) {
      this.drawBackground(graphics);
      graphics.setFont(FONT_LARGE);

      int i;
      // Every item is drawn in white first, and the selected one is then drawn again in the
      // highlight colour on top of it.
      for(i = 0; i < (this.inPauseMenu?this.pauseItems.length:this.menuItems.length); ++i) {
         this.drawShadowText(graphics, this.inPauseMenu?this.pauseItems[i]:this.menuItems[i], 88, 64 + 18 * i, 16777215);
      }

      this.drawShadowText(graphics, this.inPauseMenu?this.pauseItems[this.optionIndex]:this.menuItems[this.menuIndex], 88, 64 + 18 * (this.inPauseMenu?this.optionIndex:this.menuIndex), 13408563);
      if(this.savedTimer > 0) {
         this.drawShadowText(graphics, "保存成功", 88, 156, 13408563);
         --this.savedTimer;
      }

   }

   void drawBackground(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // The background is loaded lazily. A fresh load also cancels any pending save message.
      if(this.menuBackground == null) {
         this.savedTimer = 0;
         this.menuBackground = loadImage("/choseBG.png");
      }

      graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawImageRegion(graphics, this.menuBackground, this.menuBackground.getWidth(), 0, 0, 0, this.menuBackground.getWidth(), this.menuBackground.getHeight(), Graphics.TOP | Graphics.LEFT);
   }

   public void renderOpening(Graphics graphics) {
      if(this.openImage == null) {
         this.openImage = loadImage("/open.png");
      }

      // The opening image shows for 19 paints, then it is freed and the menu starts. The left soft
      // key skips it earlier.
      if(++this.openTick < 20) {
         graphics.drawImage(this.openImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
         this.openTick = 0;
         this.openImage = null;
         screen = SCREEN_MENU;
      }

   }

   public void renderOptions(Graphics graphics) {
      this.drawBackground(graphics);
      graphics.setFont(FONT_MEDIUM);
      this.drawShadowText(graphics, "选项", 88, 15, 16777215);
      graphics.setFont(FONT_SMALL);
      this.drawShadowText(graphics, "数字5确定", 88, 110, 16777215);
   }

   public void renderFading(Graphics graphics) {
      // On the first paint of the fade only, while lives remain and a next stage exists, writes the
      // save record: the next stage id from stepOrder, then the role choice.
      if(this.fadeTick == 0 && this.player.lives > 0 && this.world.stepIndex + 1 < this.world.stepOrder.length) {
         byte[] bs = new byte[4];
         bs[0] = (byte)this.world.stepOrder[this.world.stepIndex + 1];
         bs[1] = this.selectedRoles[0];
         bs[2] = this.selectedRoles[1];
         bs[3] = this.selectedRoles[2];
         this.saveData(bs);
      }

      graphics.setColor(0);
      if(this.fadeTick < 23) {
         // The left bar grows 4 px per paint. The right bar starts 4t px from the right edge and
         // runs past the screen, so both meet at x 88 by t = 22.
         graphics.fillRect(0, 0, this.fadeTick * 4, 416);
         graphics.fillRect(176 - this.fadeTick * 4, 0, this.fadeTick * 10, 416);
         ++this.fadeTick;
      } else {
         this.fadeTick = 0;
         // At tick 23, the stage is reset. With lives left, the result counters are zeroed and the
         // result screen follows; otherwise game over follows.
         if(this.player.lives > 0) {
            this.world.resetStage();
            this.resultTick = 0;
            this.timeTens = 0;
            this.timeOnes = 0;
            this.killsShown = 0;
            screen = SCREEN_RESULT;
         } else {
            this.inPauseMenu = false;
            this.world.resetStage();
            screen = SCREEN_GAME_OVER;
         }
      }

   }

   public void renderResult(Graphics graphics) {
      if(this.resultTick == 0) {
         // The first result paint loads the following stage through startStage(false) and reloads
         // the background.
         this.rankText = "";
         this.startStage(false);
         this.menuBackground = loadImage("/choseBG.png");
      }

      this.world.cameraX = 0;
      this.world.cameraY = 0;
      // killCount below 20 rates S, below 30 rates A, otherwise B.
      if(this.player.killCount < 20) {
         this.rankText = "S";
      } else if(this.player.killCount < 30) {
         this.rankText = "A";
      } else {
         this.rankText = "B";
      }

      graphics.setColor(0);
      // Fills 220 rows, which covers the 208-row screen.
      graphics.fillRect(0, 0, SCREEN_WIDTH, 220);
      graphics.setFont(FONT_MEDIUM);
      ++this.resultTick;
      if(this.resultTick < 20) {
         // The frame grows 6 px per paint around the centre (88, 113): at tick 10 it is 60 px wide
         // at (58, 83). From tick 20 on it stays at 120 px, at (28, 53).
         this.drawFrame(graphics, 88 - this.resultTick * 6 / 2, 88 - this.resultTick * 6 / 2 + 25, this.resultTick * 6, this.resultTick * 6, 10066329);
      } else {
         this.drawFrame(graphics, 28, 53, 120, 120, 10066329);
      }

      if(this.resultTick > 22) {
         this.drawShadowText(graphics, "过关评价", 88, 70, 16777215);
      }

      if(this.resultTick > 26) {
         this.drawShadowText(graphics, "过关时间： ", 75, 95, 16777215);
         // Count the stage time up digit by digit towards the recorded value
         this.timeTens = this.timeTens + 1 < this.world.frameTime / 10L?(short)(this.timeTens + 1):(short)(this.world.frameTime / 10L);
         // Each digit counts up by one per paint and then holds at its target: frameTime 45 shows
         // 4.5, and frameTime 123 counts the first part up to 12, so it reads 12.3.
         this.timeOnes = this.timeOnes + 1 < this.world.frameTime % 10L?(short)(this.timeOnes + 1):(short)(this.world.frameTime % 10L);
         graphics.drawString(this.timeTens + "." + this.timeOnes, 105, 95, Graphics.TOP | Graphics.LEFT);
      }

      // Each later line waits for the previous count-up to finish. With frameTime 45 and killCount
      // 12, kills appear at tick 33, the rank at tick 48, and the screen leaves at tick 52.
      if(this.resultTick > 26L + this.world.frameTime / 10L + 2L) {
         this.drawShadowText(graphics, "杀敌数： ", 85, 115, 16777215);
         // Counts up by one per paint until it reaches killCount.
         graphics.drawString(String.valueOf(this.killsShown = (short)(this.killsShown >= SkillPlayer.killCount?SkillPlayer.killCount:this.killsShown + 1)), 110, 115, Graphics.TOP | Graphics.LEFT);
      }

      if(this.resultTick > 26L + this.world.frameTime / 10L + SkillPlayer.killCount + 5L) {
         this.drawShadowText(graphics, "等级评价： ", 75, 145, 16777215);
         graphics.setFont(FONT_LARGE);
         this.drawShadowText(graphics, this.rankText, 110, 143, 13408563);
      }

      // Fires on that exact tick only. After the last stage in stepOrder (startStage has moved
      // stepIndex past it) the screen stays here instead, and keyPressed moves it on to the ending
      // (screen 12).
      if(this.resultTick == 26L + this.world.frameTime / 10L + SkillPlayer.killCount + 10L) {
         if(this.world.stepIndex < this.world.stepOrder.length) {
            screen = SCREEN_STAGE_START;
            ++this.clearCount;
         }
      }

   }

   /**
    * Draws three nested rounded rectangles, each inset by one pixel and brightened by 0x333333,
    * clamped to white. For example, 10066329 gives 10066329, 13421772 and 16777215 from outside
    * in.
    */
   public void drawFrame(Graphics graphics, int x, int y, int w, int h, int color) {
      for(int i = 0; i < 3; ++i) {
         int shade = color + 3355443 * i;
         if(shade > 16777215) {
            shade = 16777215;
         } else if(shade < 0) {
            shade = 0;
         }

         graphics.setColor(shade);
         graphics.drawRoundRect(x + i, y + i, w - i * 2, h - i * 2, 5, 5);
      }

   }

   public void renderStageStart(Graphics graphics) {
      // The stage is drawn first, so the curtain bars uncover it as they shrink.
      this.world.render(graphics);
      graphics.setColor(0);
      // The curtain opens from the centre: each bar is 88 - 4t wide and gone by t = 22. At t = 23
      // the stage time and killCount are zeroed and play resumes.
      if(this.fadeTickGame < 22) {
         graphics.fillRect(0, 0, 88 - this.fadeTickGame * 4, 416);
         graphics.fillRect(88 + this.fadeTickGame * 4, 0, 88 - this.fadeTickGame * 4, 416);
      }

      ++this.fadeTickGame;
      if(this.fadeTickGame == 23) {
         this.world.frameTime = 0L;
         this.player.killCount = 0;
         screen = SCREEN_GAME;
         this.fadeTickGame = 0;
      }

   }

   public void renderEnding(Graphics graphics, boolean isPrologue) {
      this.fillScreen(graphics, 0);
      graphics.setColor(16777215);
      graphics.setFont(FONT_SMALL);
      // The text is chosen once per run of the screen and set to null when the scroll ends.
      if(this.endingLines == null) {
         if(isPrologue) {
            this.endingLines = new String[]{"曾经君临天下的魔王撒旦",
                  "通过具有强大魔法力量的",
                  "灵魂之球复活了. 邪恶的",
                  "本性使他再次走上了征服",
                  "世界的道路.他大肆吸噬",
                  "灵魂之球中黑色能量发出",
                  "的诱惑之光,很快成为了",
                  "新的冥界之神.各种暗黑",
                  "势力纷纷归顺于撒旦.人",
                  "类为了逃避再次被撒旦奴",
                  "化的命运而推选出数位战",
                  "士去讨伐他.但传来的却",
                  "是战士接踵阵亡的消息,",
                  "正当黑幕将要吞噬整个大",
                  "地的时候另一位年轻的武",
                  "者--苍龙的出现揭开了这",
                  "段黑暗历史的新一幕……"};
         } else {
            this.endingLines = new String[]{"财宝掉入了深谷",
                  "但罗萨终于见到", "了父亲……"};
         }
      }

      // Lines start at y 188 and move up 3 px per paint until the last line passes y 0. The
      // 17-line prologue runs 176 paints (188 + 340 = 528); the 3-line ending runs 83 paints.
      if(188 - this.endingScroll + this.endingLines.length * 20 > 0) {
         for(int i = 0; i < this.endingLines.length; ++i) {
            graphics.drawString(this.endingLines[i], 88, 188 - this.endingScroll + i * 20, Graphics.HCENTER | Graphics.TOP);
         }

         this.endingScroll += 3;
      } else {
         this.endingLines = null;
         if(isPrologue) {
            // The prologue ends by replaying the left soft key. In screen 10 that key needs
            // endingScroll >= 5 and leads to the stage-start screen.
            this.keyPressed(KEY_SOFT_LEFT);
         } else {
            this.inPauseMenu = false;
            this.menuIndex = 0;
            this.endingScroll = 0;
            screen = SCREEN_MENU;
         }

      }

      graphics.setColor(0);
      // Black bands over the top and bottom 30 rows hide the text as it enters and leaves; the
      // title is then drawn on the top band.
      graphics.fillRect(0, 0, 176, 30);
      graphics.fillRect(0, 178, 176, 30);
      this.drawShadowText(graphics, isPrologue?"序":"完", 88, 10, 16777215);

   }

   /**
    * Splits the distance over steps using integer division, which truncates towards zero; steps of
    * 0 throws ArithmeticException. A non-zero horizontal speed of magnitude below 4 is raised to
    * 4: going from 0 to 10 in 5 steps gives 2, which becomes 4. Zero stays 0, and the vertical
    * part is never adjusted.
    */
   public int[] computeVelocity(int fromX, int fromY, int toX, int toY, int steps) {
      int[] velocity = new int[2];
      velocity[0] = (toX - fromX) / steps;
      velocity[1] = (toY - fromY) / steps;
      if(velocity[0] > -4 && velocity[0] < 0) {
         velocity[0] = -4;
      } else if(velocity[0] < 4 && velocity[0] > 0) {
         velocity[0] = 4;
      }

      return velocity;
   }

   /**
    * Leaving the display during play switches to the pause screen, where only the right soft key
    * resumes play.
    */
   public void hideNotify() {
      if(screen == SCREEN_GAME) {
         screen = SCREEN_PAUSED;
      }

   }

   /**
    * The world advances first, because enemyManager.loadLevel and player.reset then use the new
    * stage and its stageId. It also drops the role-select icons and the game-over image.
    */
   public void startStage(boolean nextStage) {
      this.skillIcons = null;
      this.gameOverImage = null;
      this.world.advanceStage(nextStage);
      this.enemyManager.loadLevel();
      this.player.reset(this.world.stageId);
   }

   /**
    * Culls against the camera. Screens 2, 3, 5 and 6 skip the test and draw everything. For
    * TOP|LEFT (20), the box must overlap the 176 x 208 view. For BOTTOM|LEFT (36), y is the bottom
    * edge, hence the range 0 to SCREEN_HEIGHT + h. Centred sprites (3) are never culled, and every other
    * anchor is rejected.
    */
   public static boolean isVisible(int x, int y, int w, int h, int anchor) {
      if(screen == SCREEN_PAUSE || screen == SCREEN_MENU || screen == SCREEN_HELP || screen == SCREEN_ABOUT) {
         return true;
      } else {
         switch(anchor) {
         case 3:
            return true;
         case 20:
            // Coordinates are converted to view space by subtracting the camera. With cameraX 100,
            // a 20-px sprite at x 90 gives -10 > -20, so it counts as visible.
            if(x - StageRenderer.cameraX > -w && x - StageRenderer.cameraX < SCREEN_WIDTH && y - StageRenderer.cameraY > -h && y - StageRenderer.cameraY < SCREEN_HEIGHT) {
               return true;
            }

            return false;
         case 36:
            if(x - StageRenderer.cameraX > -w && x - StageRenderer.cameraX < SCREEN_WIDTH && y - StageRenderer.cameraY > 0 && y - StageRenderer.cameraY < SCREEN_HEIGHT + h) {
               return true;
            }

            return false;
         default:
            return false;
         }
      }
   }

   /**
    * world, player and enemyManager each receive this canvas; the HUD images are loaded after
    * them.
    */
   private void initGame() throws Exception {
      this.world = new StageRenderer(this);
      this.player = new SkillPlayer(this);
      this.enemyManager = new EnemyManager(this);
      this.interfaceImage = loadImage("/inter_face.png");
      this.lifeManaImage = loadImage("/life_mana.png");
      random = new Random();
   }

   /**
    * Dispatches on the current screen. Many screens act only on the left soft key (-6) as confirm
    * and on the right soft key (-7) as back.
    */
   public void keyPressed(int keyCode) {
      switch(screen) {
      case SCREEN_MENU:
         switch(keyCode) {
         case -6:
            switch(this.menuIndex) {
            case 0:
               this.loadedImage = null;
               this.world.resetStage();
               screen = SCREEN_ROLE_SELECT;
               break;
            case 1:
               // Continue needs a save record whose first byte is non-zero. Each loadSave call
               // opens and closes the store again.
               if(this.loadSave() == null || this.loadSave()[0] == 0) {
                  return;
               }

               this.loadedImage = null;
               this.loadingSave = true;
               this.world.resetStage();
               this.startStage(false);
               // Bytes 1 to 3 of the record restore the role choices, and the game resumes at the
               // stage-start curtain.
               this.selectedRoles = new byte[]{this.loadSave()[1], this.loadSave()[2], this.loadSave()[3]};
               this.player.loadRole(this.selectedRoles);
               this.player.lives = 3;
               this.loadingSave = false;
               screen = SCREEN_STAGE_START;
               break;
            case 2:
               screen = SCREEN_HELP;
               break;
            case 3:
               screen = SCREEN_ABOUT;
               break;
            case 4:
               NinjaMIDlet.quit();
            default:
               break;
            }
            break;
         // Down and up wrap around the five menu items.
         case -2:
            if(this.menuIndex < this.menuItems.length - 1) {
               ++this.menuIndex;
            } else {
               this.menuIndex = 0;
            }
            break;
         case -1:
            if(this.menuIndex > 0) {
               --this.menuIndex;
            } else {
               this.menuIndex = this.menuItems.length - 1;
            }
            break;
         default:
            break;
         }

         return;
      case SCREEN_PAUSE:
         switch(keyCode) {
         case -6:
            switch(this.optionIndex) {
            case 0:
               screen = SCREEN_GAME;
               break;
            case 1:
               this.inPauseMenu = true;
               screen = SCREEN_HELP;
               break;
            case 2:
               // Returning to the main menu resets the stage, the player's image, the enemies, the
               // menu position and the clear count, then asks for garbage collection.
               this.inPauseMenu = false;
               this.gameOverImage = null;
               this.menuIndex = 0;
               this.clearCount = 0;
               this.world.resetStage();
               this.player.releaseImage();
               this.enemyManager.reset();
               System.gc();
               System.out.println();
               screen = SCREEN_MENU;
               break;
            case 3:
               NinjaMIDlet.quit();
            default:
               break;
            }
         case -5:
         default:
            break;
         case -1:
            if(this.optionIndex > 0) {
              --this.optionIndex;
            } else {
               this.optionIndex = this.pauseItems.length - 1;
            }
            break;
         case -2:
            if(this.optionIndex < this.pauseItems.length - 1) {
               ++this.optionIndex;
            } else {
               this.optionIndex = 0;
            }
            break;
         case -4:
         }

         return;
      case SCREEN_HELP:
         switch(keyCode) {
         case -7:
         case -6:
            // The soft keys leave help at page 0. They return to the pause menu when help was
            // opened from there, otherwise to the main menu.
            this.helpPage = 0;
            screen = this.inPauseMenu?SCREEN_PAUSE:SCREEN_MENU;
         case -5:
         case -2:
         case -1:
         default:
            break;
         case -4:
            if(this.helpPage < 2) {
               ++this.helpPage;
            }
            break;
         case -3:
            if(this.helpPage > 0) {
               --this.helpPage;
            }
         }

         return;
      case SCREEN_ABOUT:
         switch(keyCode) {
         case -7:
         case -6:
            screen = SCREEN_MENU;
         default:
            break;
         }

         return;
      case SCREEN_GAME:
         // The player receives every key first. The soft keys then also open the pause screen (-7)
         // or the pause menu at its first item (-6).
         this.player.handleKey(keyCode);
         switch(keyCode) {
         case -7:
            screen = SCREEN_PAUSED;
            break;
         case -6:
            this.inPauseMenu = true;
            this.optionIndex = 0;
            screen = SCREEN_PAUSE;
         case -5:
         case -3:
         case -2:
         case -1:
         default:
            break;
         }

         return;
      case SCREEN_GAME_OVER:
         switch(keyCode) {
         case -6:
            this.inPauseMenu = false;
            screen = SCREEN_MENU;
         case -5:
         case -4:
         case -3:
         case -2:
         case -1:
         default:
            break;
         }

         return;
      case SCREEN_OPENING:
         switch(keyCode) {
         case -6:
            this.openImage = null;
            screen = SCREEN_MENU;
            break;
         default:
            return;
         }
      case SCREEN_STORY_OUTRO:
      case 14:
      default:
         return;
      case SCREEN_STORY_INTRO:
         switch(keyCode) {
         case -6:
            // Skipping the prologue needs at least 5 px of scroll, and every path through here
            // starts the stage with 3 lives.
            if(this.endingScroll >= 5) {
               this.endingScroll = 0;
               this.player.lives = 3;
               this.endingLines = null;
               screen = SCREEN_STAGE_START;
            }
         default:
            break;
         }

         return;
      case SCREEN_ROLE_SELECT:
         switch(keyCode) {
         case -7:
            if(!this.fading) {
               this.selectCursor = 0;

               for(int i = 0; i < 3; ++i) {
                  this.selectedRoles[i] = -1;
               }
            }
         case -5:
         default:
            break;
         case -6:
            if(!this.fading) {
               // Confirming stores the cursor cell for its row and jumps to the first cell of the
               // next row. From row 2 the jump gives 9, which is held at 8.
               this.selectedRoles[this.selectCursor / 3] = (byte)this.selectCursor;
               this.selectCursor = (byte)(this.selectCursor / 3 * 3 + 3);
               if(this.selectCursor >= 9) {
                  this.selectCursor = 8;
               }
            }
            break;
         case -4:
            // Right wraps within the row: at cursor 5 (row start 3), 5 >= 3 + 2 so it drops to 2,
            // and the increment gives 3.
            this.selectCursor = this.selectCursor >= (byte)(this.selectCursor / 3 * 3 + 2)?(byte)(this.selectCursor - 3):this.selectCursor;
            ++this.selectCursor;
            break;
         case -3:
            // Left wraps within the row: at cursor 3, 3 <= 3 so it rises to 6, and the decrement
            // gives 5.
            this.selectCursor = this.selectCursor <= (byte)(this.selectCursor / 3 * 3)?(byte)(this.selectCursor + 3):this.selectCursor;
            --this.selectCursor;
         }

         return;
      case SCREEN_PAUSED:
         switch(keyCode) {
         case -7:
            screen = SCREEN_GAME;
            break;
         default:
            return;
         }
      case SCREEN_FADE:
      case SCREEN_STAGE_START:
         break;
      case SCREEN_RESULT:
         // Only the final stage, the last in stepOrder, leaves the result screen on a key press,
         // and it goes to the ending.
         if(this.world.stepIndex >= this.world.stepOrder.length) {
            this.world.resetStage();
            screen = SCREEN_STORY_OUTRO;
         }
         break;
      case SCREEN_END:
         switch(keyCode) {
         case -6:
            // From screen 99 the left soft key resets selectedSlot and returns to the opening.
            this.selectedSlot = 0;
            screen = SCREEN_OPENING;
         default:
            return;
         }
      }

   }

   /**
    * Every key release clears the shared keyHeld flag. Releasing during player state 11 also
    * switches it to state 9 and takes 40 from armor.
    */
   public void keyReleased(int keyCode) {
      if(this.player.state == 11) {
         this.player.state = 9;
         this.player.armor -= 40;
      }

      SkillPlayer.keyHeld = false;
   }

   /**
    * Decodes one image from imgPackage.dat by its pack index.
    */
   public Image loadPackedImage(byte packIndex) {
      byte[] bs = this.readPackedBytes(packIndex);
      return Image.createImage(bs, 0, bs.length);
   }

   /**
    * Builds the path "/" + name + ".png" and returns null, printing the message, when loading
    * fails.
    */
   public Image loadPngImage(String name) {
      Image image;
      try {
         image = Image.createImage("/" + name + ".png");
      } catch (Exception e) {
         System.out.println(e.getMessage());
         image = null;
      }

      return image;
   }

   // Reads one image from the packed resource file by its offset and length.
   public byte[] readPackedBytes(byte packIndex) {
      InputStream resourceAsStream = this.getClass().getResourceAsStream("/imgPackage.dat");
      int offset = 0;
      int length = 0;
      byte[] bs = null;

      try {
         // The entries are stored back to back: each offset equals the previous offset plus its
         // length (138 = 0 + 138, 271 = 138 + 133). An index outside 0 to 24 keeps length 0 and
         // yields an empty array.
         switch(packIndex) {
         case 0:
            offset = 0;
            length = 138;
            break;
         case 1:
            offset = 138;
            length = 133;
            break;
         case 2:
            offset = 271;
            length = 2446;
            break;
         case 3:
            offset = 2717;
            length = 2298;
            break;
         case 4:
            offset = 5015;
            length = 1961;
            break;
         case 5:
            offset = 6976;
            length = 808;
            break;
         case 6:
            offset = 7784;
            length = 939;
            break;
         case 7:
            offset = 8723;
            length = 466;
            break;
         case 8:
            offset = 9189;
            length = 797;
            break;
         case 9:
            offset = 9986;
            length = 197;
            break;
         case 10:
            offset = 10183;
            length = 381;
            break;
         case 11:
            offset = 10564;
            length = 11309;
            break;
         case 12:
            offset = 21873;
            length = 209;
            break;
         case 13:
            offset = 22082;
            length = 285;
            break;
         case 14:
            offset = 22367;
            length = 593;
            break;
         case 15:
            offset = 22960;
            length = 327;
            break;
         case 16:
            offset = 23287;
            length = 207;
            break;
         case 17:
            offset = 23494;
            length = 164;
            break;
         case 18:
            offset = 23658;
            length = 1338;
            break;
         case 19:
            offset = 24996;
            length = 2702;
            break;
         case 20:
            offset = 27698;
            length = 2145;
            break;
         case 21:
            offset = 29843;
            length = 2368;
            break;
         case 22:
            offset = 32211;
            length = 448;
            break;
         case 23:
            offset = 32659;
            length = 3225;
            break;
         case 24:
            offset = 35884;
            length = 360;
         }

         bs = new byte[length];
         // The stream is opened fresh on every call, so skipping from its start reaches the entry.
         resourceAsStream.skip(offset);
         resourceAsStream.read(bs, 0, length);
         resourceAsStream.close();
      } catch (Exception e) {
         ;
      }

      return bs;
   }

   private void openSave() {
      try {
         // The true argument creates the store if it does not exist yet.
         this.saveStore = RecordStore.openRecordStore("FNStory", true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   protected void paint(Graphics graphics) {
      System.out.println("statewa" + screen);
      switch(screen) {
      case SCREEN_SPLASH:
         this.renderSplash(graphics);
         break;
      case SCREEN_OPENING:
         this.renderOpening(graphics);
         break;
      case SCREEN_MENU:
      case SCREEN_PAUSE:
         this.fillScreen(graphics, 7829620);
         this.renderMenu(graphics);
         break;
      case SCREEN_OPTIONS:
         this.fillScreen(graphics, 7829620);
         this.renderOptions(graphics);
         break;
      case SCREEN_HELP:
         this.fillScreen(graphics, 7829620);
         this.renderHelp(graphics);
         break;
      case SCREEN_ABOUT:
         this.fillScreen(graphics, 7829620);
         this.renderAbout(graphics);
         break;
      case SCREEN_GAME:
         NinjaMIDlet.counter = 0;
         this.fillScreen(graphics, 7829620);
         this.world.render(graphics);
         // Player state 100 blacks out the view over the stage, before the enemies, HUD and player
         // are drawn.
         if(this.player.state == 100) {
            graphics.setColor(0);
            graphics.fillRect(this.world.cameraX, this.world.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT);
         }
         // The draw order sets layering: enemies, then the HUD, then the player, then the stage
         // overlay on top.
         enemyManager.updateEnemies(graphics);
         renderHud(graphics);
         player.paint(graphics);
         this.world.drawOverlay(graphics);
         break;
      case SCREEN_GAME_OVER:
         this.renderGameOver(graphics);
         break;
      case SCREEN_STORY_INTRO:
         this.renderEnding(graphics, true);
         break;
      case SCREEN_ROLE_SELECT:
         this.fillScreen(graphics, 0);
         this.renderRoleSelect(graphics);
         break;
      case SCREEN_STORY_OUTRO:
         this.renderEnding(graphics, false);
         break;
      case SCREEN_PAUSED:
         this.drawShadowText(graphics, "暂停", 88, 104, 16777215);
         break;
      case SCREEN_STAGE_START:
         this.renderStageStart(graphics);
         break;
      case SCREEN_FADE:
         this.renderFading(graphics);
         break;
      case SCREEN_RESULT:
         this.renderResult(graphics);
         break;
      case 18:
      case 19:
      default:
         break;
      case SCREEN_END:
         this.renderEmpty(graphics);
      }

      // Set after every paint, whichever screen was drawn.
      this.painted = true;
   }

   /**
    * Reads record id 1 and returns it, or null when the store is empty or cannot be opened.
    */
   public byte[] loadSave() {
      this.openSave();

      try {
         byte[] record = this.saveStore.getRecord(1);
         this.closeSave();
         return record;
      } catch (Exception e) {
         this.closeSave();
         e.printStackTrace();
         return null;
      }
   }

   private void deleteSave() {
      try {
         RecordStore.deleteRecordStore("FNStory");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Deleting the whole store and creating it again means the single added record gets id 1, the
    * first id in a new store, which is the id loadSave reads.
    */
   public void saveData(byte[] bs) {
      this.deleteSave();
      this.openSave();
      this.writeRecord(bs);
      this.closeSave();
   }

   public void showNotify() {}

   private void writeRecord(byte[] bs) {
      try {
         // Errors are printed and the write is dropped, so a failed save leaves the store empty.
         this.saveStore.addRecord(bs, 0, bs.length);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }


   static {
      // The game starts on the splash screen.
      screen = SCREEN_SPLASH;
      // Shown one line per row on the About screen.
      contactLines = new String[]{"客服EMAIL:", "support@mail.example", "客服电话:", "000-00000000", "客服WEB地址:", "http://www.game.example", "客服手机:", "10000000000"};
   }
}
