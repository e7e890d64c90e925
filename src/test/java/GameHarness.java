import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real NinjaMIDlet in MicroEmulator's Headless emulator, in this JVM, once per test
 * class (surefire gives each class a JVM of its own), and sends keys down the emulator's own key
 * path, so they reach GameCanvas in turn with its paints.
 */
public abstract class GameHarness {

   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   static NinjaMIDlet midlet;
   static GameCanvas game;

   @BeforeClass
   public static void startMidlet() throws Exception {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "NinjaMIDlet"});
      waitUntil("the MIDlet shows its canvas", () -> NinjaMIDlet.instance != null && NinjaMIDlet.instance.canvas != null
            && Display.getDisplay(NinjaMIDlet.instance).getCurrent() == NinjaMIDlet.instance.canvas);
      midlet = NinjaMIDlet.instance;
      game = midlet.canvas;
   }

   interface Check {
      boolean holds() throws Exception;
   }

   /** Waits, on the game's own frames, for a condition; fails after 60 s. */
   static void waitUntil(String what, Check check) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while(!check.holds()) {
         assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   static void waitScreen(int screen) throws Exception {
      waitUntil("screen " + screen, () -> GameCanvas.screen == screen);
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** Waits until every event queued before this call, keys and paints, has been handled. */
   static void settle() throws Exception {
      CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(midlet).callSerially(done::countDown);
      assertTrue(done.await(60, TimeUnit.SECONDS));
   }

   static void press(int key) throws Exception {
      display().keyPressed(key);
      display().keyReleased(key);
      settle();
   }

   /** Waits for n more frames of the game's loop. */
   static void frames(int n) throws Exception {
      for(int i = 0; i < n; ++i) {
         game.painted = false;
         waitUntil("a frame", () -> game.painted);
      }
   }
}
