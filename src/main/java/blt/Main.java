package blt;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import oblivion.class_1;

public class Main extends MIDlet
{
	private class_1 engine = null;

    public final void startApp()
    {
        // startApp runs again on every resume after pauseApp, so the engine is built only on the
        // first call and reused afterwards.
        if (this.engine == null)
        {
            this.engine = new class_1(this, "/startup.scr", "/oh_menu.cml", this.getAppProperty("MIDlet-Version"));
            Display.getDisplay(this).setCurrent(this.engine);

            this.engine.method_40();
        }
    }

    public final void pauseApp()
    {
        if (!this.engine.method_77())
        {
            this.engine.field_106 = true;
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        this.engine.method_39();
    }
}
