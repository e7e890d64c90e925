/*
 * Checks that choosing the last main menu entry destroys the MIDlet and that the frame loop stops
 * painting afterwards.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameHarness {

   @Test
   public void quitInTheMainMenuEndsTheMidlet() throws Exception {
      menu();
      // UP from the first entry wraps to the last entry, quit.
      press(UP);
      // keyPressed alone, without press, so the test does not queue work on the event thread of a
      // MIDlet that is ending.
      display().keyPressed(SOFT_LEFT);
      waitUntil("the MIDlet is destroyed", () -> midlet.gameThread == null && MIDletBridge.getMIDletContext(midlet) == null);
      // The first sleep lets a frame already under way finish. No paint in the next 500 ms, five
      // frame lengths, means the loop has ended.
      Thread.sleep(300);
      game.painted = false;
      Thread.sleep(500);
      assertFalse("the frame loop has stopped", game.painted);
   }
}
