import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas base. MainCanvas is the game's canvas; the more-games screen
 * (LocalizedImageCanvas) is a component of the same base that MainCanvas paints into its own
 * frame and feeds keys in mode 8.
 */
public abstract class BaseCanvas extends Canvas
{
	protected int width;
	protected int height;
	protected Object[] images;
	protected byte[] data;
	protected boolean active;

	protected BaseCanvas()
	{
		setFullScreenMode(true);
	}

	protected BaseCanvas(int width, int height)
	{
		this();
		this.width = width;
		this.height = height;
	}

	public void setImages(Object[] images)
	{
		this.images = images;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public boolean isAvailable()
	{
		return data != null && data.length > 0;
	}

	public boolean isActive()
	{
		return active;
	}

	public void reset()
	{
		active = true;
	}

	public void update()
	{
	}

	public void paint(Graphics g)
	{
	}

	public void handleKey(int keyCode)
	{
		active = false;
	}

	public Image loadImage(String name)
	{
		return Resources.loadImage("/" + name + ".png");
	}
}
