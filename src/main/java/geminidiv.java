import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the JAD settings, which size the canvas and set its soft-key codes, then shows
 * the game canvas, whose loop starts when it is shown.
 */
public final class geminidiv extends MIDlet
{
    static geminidiv instance;
    private GameScreen canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            instance = this;
            AppSettings.loadSettings();
            canvas = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.setState(3);
    }
}
