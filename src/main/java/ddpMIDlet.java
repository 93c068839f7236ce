/*
 * MIDlet entry point: its constructor creates the game canvas, starts it and makes it current; the
 * lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ddpMIDlet
    extends MIDlet
{

    private GameCanvas canvas = new GameCanvas(this);

    public ddpMIDlet()
    {
        canvas.start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void startApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    protected void pauseApp()
    {
    }
}
