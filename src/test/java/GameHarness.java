/*
 * Drives the game for every test class. Static midlet and game are set once by startMidlet. run
 * and get move work onto the emulator's event thread with callSerially. press sends a key and then
 * waits on that thread, so the key's effect is visible on return. waitUntil polls from the test
 * thread, and frames counts paints through the canvas's painted flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real NinjaMIDlet in MicroEmulator's Headless emulator, in this JVM, once per test
 * class (surefire gives each class a JVM of its own), and sends keys down the emulator's own key
 * path, so they reach GameCanvas in turn with its paints. State is read and set on the emulator's
 * event thread, between two paints.
 */
public abstract class GameHarness {

   /**
    * Codes handed straight to DisplayAccess.keyPressed. Number keys are sent as their MIDP codes,
    * such as 48 and 53.
    */
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   static NinjaMIDlet midlet;
   static GameCanvas game;

   @BeforeClass
   public static void startMidlet() throws Exception {
      // Record stores kept in memory give each class JVM its own saves. The system class loader
      // lets the test read the same static fields, such as GameCanvas.screen, that the MIDlet
      // changes.
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "NinjaMIDlet"});
      // Headless.main starts the MIDlet on the emulator's threads, so the test waits until
      // startApp has made the canvas current.
      waitUntil("the MIDlet shows its canvas", () -> NinjaMIDlet.instance != null && NinjaMIDlet.instance.canvas != null
            && Display.getDisplay(NinjaMIDlet.instance).getCurrent() == NinjaMIDlet.instance.canvas);
      midlet = NinjaMIDlet.instance;
      game = midlet.canvas;
   }

   /**
    * Unlike BooleanSupplier and Runnable, these may throw checked exceptions.
    */
   interface Check {
      boolean holds() throws Exception;
   }

   interface Step {
      void run() throws Exception;
   }

   /** Waits, on the game's own frames, for a condition; fails after two minutes. */
   static void waitUntil(String what, Check check) throws Exception {
      long end = System.currentTimeMillis() + 120000;
      // The check runs on the test thread and can read fields mid-frame; checks needing several
      // fields to agree go through get.
      while(!check.holds()) {
         assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   static void waitScreen(int screen) throws Exception {
      // The message is built once, so "now" shows the screen when the wait began, not when it
      // timed out.
      waitUntil("screen " + screen + " (now " + GameCanvas.screen + ")", () -> GameCanvas.screen == screen);
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** Runs a step on the event thread, after every key and paint queued before it. */
   static void run(Step step) throws Exception {
      // One-element arrays carry the result out of the lambda, which can only capture effectively
      // final locals.
      Throwable[] failure = new Throwable[1];
      CountDownLatch done = new CountDownLatch(1);
      // callSerially queues behind key and paint events already posted, so the step sees their
      // effects.
      Display.getDisplay(midlet).callSerially(() -> {
         try {
            step.run();
         } catch (Throwable t) {
            failure[0] = t;
         }
         // Counted down even after a failure, so await does not hang on a throwing step.
         done.countDown();
      });
      assertTrue(done.await(120, TimeUnit.SECONDS));
      // Errors, including failed assertions inside the step, are rethrown unchanged so JUnit
      // reports them as they are; any other throwable is wrapped.
      if(failure[0] instanceof Error) {
         throw (Error)failure[0];
      } else if(failure[0] != null) {
         throw new AssertionError(failure[0]);
      }
   }

   static <T> T get(Callable<T> value) throws Exception {
      Object[] result = new Object[1];
      run(() -> result[0] = value.call());
      // An unchecked cast: a wrong T shows up as a ClassCastException at the caller.
      return (T)result[0];
   }

   static void press(int key) throws Exception {
      display().keyPressed(key);
      display().keyReleased(key);
      // The empty step runs only after both key events are handled, so an assertion right after
      // press sees the result.
      run(() -> {});
   }

   /** Waits for n more frames of the game's loop. */
   static void frames(int n) throws Exception {
      for(int i = 0; i < n; ++i) {
         // The flag is cleared first, so only a paint after this point ends each wait.
         game.painted = false;
         waitUntil("a frame", () -> game.painted);
      }
   }

   /** The main menu, skipping the opening when it shows. */
   static void menu() throws Exception {
      waitUntil("the opening or the menu", () -> GameCanvas.screen == 9 || GameCanvas.screen == 2);
      // The opening may already have ended on its own; the soft key skips it only if it is still
      // showing.
      if(GameCanvas.screen == 9) {
         press(SOFT_LEFT);
      }
      waitScreen(2);
   }

   /** Picks the given column in each row of role select, skips the prologue, and waits for play. */
   static void newGame(int outfit, int sword, int special) throws Exception {
      menu();
      // Whatever entry was left highlighted, the first one is chosen.
      run(() -> game.menuIndex = 0);
      press(SOFT_LEFT);
      waitScreen(11);
      waitUntil("the role grid", () -> game.skillIcons != null);
      // Each row gets `column` RIGHT presses and a confirm. For example, newGame(1, 0, 2) sends
      // RIGHT, confirm, confirm, RIGHT, RIGHT, confirm.
      for(int column : new int[]{outfit, sword, special}) {
         for(int i = 0; i < column; ++i) {
            press(RIGHT);
         }
         press(SOFT_LEFT);
      }
      waitScreen(10);
      waitUntil("the prologue has scrolled", () -> game.endingScroll >= 5);
      press(SOFT_LEFT);
      waitScreen(7);
   }

   /**
    * Chooses 继续游戏 on the main menu and checks what the save restored: the stage, three lives,
    * the role and its colour. Then clears that stage and waits until the result screen has opened
    * the next one.
    */
   static void continueAndClear(int stage, int roleType, int roleColour) throws Exception {
      // Assumes the highlight is on the first entry, so one DOWN reaches 继续游戏.
      press(DOWN);
      press(SOFT_LEFT);
      // Loading the save happens inside the key handling: screen and stage are already set when
      // press returns.
      assertEquals(16, GameCanvas.screen);
      assertEquals(stage, StageRenderer.stageId);
      assertEquals(3, game.player.lives);
      assertEquals(roleType, game.player.roleType);
      assertEquals(roleColour, colour(game.player.sprite));
      waitScreen(7);
      // The tests treat x 3480 as past the end of a stage.
      run(() -> game.player.posX = 3480);
      waitScreen(17);
      waitUntil("the result screen opens the next stage", () -> game.resultTick > 0);
   }

   /** Waits until the player stands still on a surface. */
   static void landed() throws Exception {
      // get reads all three fields in one event-thread step, so they describe the same frame.
      waitUntil("the player lands", () -> get(() -> game.player.state == 9 && !game.player.jumping && !game.player.isAirborne(StageRenderer.stageId)));
   }

   /** Leaves every enemy but the given ones inactive for good. */
   static void calmEnemies(int... keep) {
      // Must run on the event thread (callers wrap it in run), since the frame loop reads these
      // rows. With no arguments, every row is calmed.
      for(int i = 0; i < game.enemyManager.enemies.length; ++i) {
         boolean kept = false;
         for(int k : keep) {
            kept |= k == i;
         }
         if(!kept) {
            game.enemyManager.enemies[i][10] = 0;
            game.enemyManager.enemies[i][6] = 0;
            game.enemyManager.enemies[i][7] = 32000;
         }
      }
   }

   /** The colour at (x, y) of one paint of the current screen. */
   static int pixel(int x, int y) throws Exception {
      return get(() -> {
         // Paints one frame into an off-screen image of screen size instead of reading the
         // emulator's display.
         Image shot = Image.createImage(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
         game.paint(shot.getGraphics());
         return rgb(shot, x, y);
      });
   }

   /** The colour of an image's top left pixel. */
   static int colour(Image image) {
      return rgb(image, 0, 0);
   }

   static int rgb(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops alpha, so colours compare as 0xRRGGBB.
      return rgb[0] & 0xffffff;
   }
}
