import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	// Lets static code reach the running MIDlet.
	static GameMIDlet instance;
	Display display;
	GameScreen screen = new GameScreen(this);
	
	public GameMIDlet()
	{
		instance = this;
		display = Display.getDisplay(this);
	}
	
	public void startApp()
	{
		if (display.getCurrent() != screen)
			display.setCurrent(screen);
		screen.resume();
	}
	
	public void pauseApp()
	{
		screen.pause();
	}
	
	public void destroyApp(boolean unconditional)
	{
	}
	
	/**
	 * Calls destroyApp itself, since the platform does not call it after notifyDestroyed; calling
	 * exit a second time throws because instance is then null.
	 */
	public static void exit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
