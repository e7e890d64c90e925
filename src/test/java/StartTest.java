/*
 * With no key pressed, splash 0 gives way to opening 9, then menu 2.
 */
import org.junit.Test;

public class StartTest extends GameHarness {

   @Test
   public void splashLogosThenOpeningThenMenuByThemselves() throws Exception {
      waitScreen(0);
      waitScreen(9);
      waitScreen(2);
   }
}
