// Stand-in for Nokia's full-screen canvas (com.nokia.mid.ui.FullCanvas), which no registry
// serves: a plain MIDP Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, commands are accepted here rather than refused with
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
