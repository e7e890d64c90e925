/*
 * Runs the game from the MIDlet lifecycle. startApp shows the single canvas and starts a new frame
 * thread. pauseApp and destroyApp stop that thread only by clearing gameThread, which run compares
 * with itself before each frame. quit goes through destroyApp, so the loop ends before the
 * platform is told the MIDlet is gone.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the phone calls. It builds the one GameCanvas and runs the frame loop: paint both
 * updates and draws, so each frame repaints, waits for that paint and sleeps out the rest of a
 * 100 ms frame. Frames played on screen 7 count the stage time in StageRenderer.frameTime, in
 * tenths of a second.
 */
public class NinjaMIDlet extends MIDlet implements Runnable {

   static final int FRAME_MILLIS = 100;
   public static int counter;
   /**
    * Set by the constructor so the static quit can reach the running MIDlet.
    */
   static NinjaMIDlet instance;
   GameCanvas canvas;
   Thread gameThread;

   public NinjaMIDlet() {
      instance = this;
   }

   protected void startApp() {
      // The canvas, and so all game state, outlives a pause; only the thread is made anew on each
      // start.
      if(this.canvas == null) {
         this.canvas = new GameCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   protected void pauseApp() {
      this.gameThread = null;
   }

   protected void destroyApp(boolean unconditional) {
      this.gameThread = null;
   }

   public void run() {
      Thread thread = Thread.currentThread();
      // A thread left over from before a pause sees a different or null gameThread at its next
      // check and returns.
      while(this.gameThread == thread) {
         long start = System.currentTimeMillis();
         if(GameCanvas.screen == GameCanvas.SCREEN_GAME) {
            ++StageRenderer.frameTime;
         }

         this.canvas.repaint();
         // serviceRepaints blocks until the paint has run, so the measured time includes the
         // paint.
         this.canvas.serviceRepaints();
         long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
         try {
            // A frame that overran, say 130 ms, gives a rest of -30 and still sleeps 1 ms, so the
            // loop never spins without yielding.
            Thread.sleep(Math.max(rest, 1L));
         } catch (InterruptedException e) {
            return;
         }
      }

   }

   public static void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}
