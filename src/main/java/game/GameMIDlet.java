/*
 * Starts the game as a MIDlet: the constructor shows a LogoCanvas that is handed the GameScreen,
 * and resumeGame later makes that GameScreen current and starts its thread. The platform lifecycle
 * calls are forwarded to the canvas, so startApp triggers its showNotify and pauseApp its
 * hideNotify.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameUtils;
import unnamed.LogoCanvas;

public class GameMIDlet extends MIDlet
{
    private Display display;
    private GameScreen canvas = new GameScreen(this);

    public GameMIDlet()
    {
        LogoCanvas logo = new LogoCanvas(this, canvas);
        display = Display.getDisplay(this);
        display.setCurrent(logo);
    }
    protected void startApp()
    {
        canvas.showNotify();
    }

    protected void pauseApp()
    {
        // While GameUtils.keepAlive is set, a pause leaves the canvas running instead of hiding
        // it.
        if (!GameUtils.keepAlive)
        {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean b)
    {
    }

    public final void resumeGame()
    {
        if (display != null)
        {
            display = Display.getDisplay(this);
            canvas.startThread();
        }
        display.setCurrent(canvas);
    }

    public final void quit()
    {
        try
        {
            this.notifyDestroyed();
            this.destroyApp(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void openWebsite()
    {
        try
        {
            String url = "http://portal.example/gamecms/go/jpgd";

            this.platformRequest(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
