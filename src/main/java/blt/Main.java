/*
 * Runs the game as a MIDlet: the first startApp builds one GameCanvas, shows it and starts it;
 * pause and destroy then act on that engine.
 */
package blt;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import oblivion.GameCanvas;

public class Main extends MIDlet
{
	private GameCanvas engine = null;

    public final void startApp()
    {
        // startApp also runs again on resume, so this keeps the engine from being rebuilt.
        if (this.engine == null)
        {
            this.engine = new GameCanvas(this, "/startup.scr", "/oh_menu.cml", this.getAppProperty("MIDlet-Version"));
            Display.getDisplay(this).setCurrent(this.engine);

            this.engine.start();
        }
    }

    public final void pauseApp()
    {
        if (!this.engine.isLoadingScreen())
        {
            this.engine.paused = true;
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        this.engine.quitGame();
    }
}
