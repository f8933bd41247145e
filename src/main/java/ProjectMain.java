import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp builds the canvas, which loads everything in its constructor,
 * shows it and starts its loop; later calls only show it again.
 */
public final class ProjectMain extends MIDlet
{
	public static ProjectMain instance;
	private MainCanvas canvas;

	public ProjectMain()
	{
		instance = this;
	}

	protected final void startApp()
	{
		if (canvas == null)
		{
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
		else
		{
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected final void pauseApp()
	{
		MainCanvas.pauseGame(0);
	}

	protected final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.stop();
		}
	}

	public final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public static void log(String message, int level)
	{
	}
}
