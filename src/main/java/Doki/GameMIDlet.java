package Doki;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Shows the one game and runs its loop on a thread of its own.
public class GameMIDlet extends MIDlet
{
    private pluv game;

    protected void startApp()
    {
        // startApp runs again after every pause, so the game and its loop thread are made only on
        // the first call.
        if (game == null)
        {
            game = new pluv();
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
