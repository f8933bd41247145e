import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas base. MainCanvas is the game's canvas; the more-games screen
 * (LocalizedImageCanvas) is a component of the same base that MainCanvas paints into its own
 * frame and feeds keys in mode 8.
 *
 * The more-games data (/moregames) is plain text, one entry per line: the image id of a game,
 * shown from /<id>.png through loadImage. Left/right (or up/down) move between entries, and
 * fire or a soft key closes the screen.
 */
public abstract class BaseCanvas extends Canvas
{
	protected int width;
	protected int height;
	protected Object[] images;
	protected String[] entries = new String[0];
	protected int current;
	protected boolean active;
	private Image shown;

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
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		for (int i = 0; data != null && i <= data.length; ++i)
		{
			if (i == data.length || data[i] == '\n' || data[i] == '\r')
			{
				if (i > start)
				{
					lines.addElement(new String(data, start, i - start).trim());
				}
				start = i + 1;
			}
		}
		entries = new String[lines.size()];
		lines.copyInto(entries);
	}

	public boolean isAvailable()
	{
		return entries.length > 0;
	}

	public boolean isActive()
	{
		return active;
	}

	public void reset()
	{
		current = 0;
		shown = null;
		active = isAvailable();
	}

	public void update()
	{
		if (shown == null && active)
		{
			shown = loadImage(entries[current]);
		}
	}

	public void paint(Graphics g)
	{
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (shown != null)
		{
			g.drawImage(shown, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		// images are the menu's font sheets (step 3 of the menu loader), not pictures: the arrows
		// are drawn instead
		if (entries.length > 1)
		{
			g.setColor(0xFFFFFF);
			g.fillTriangle(2, height / 2, 10, height / 2 - 8, 10, height / 2 + 8);
			g.fillTriangle(width - 2, height / 2, width - 10, height / 2 - 8, width - 10, height / 2 + 8);
		}
	}

	public void handleKey(int keyCode)
	{
		int action = keyCode < 0 && keyCode >= -5 ? getGameAction(keyCode) : 0;
		if (keyCode == KEY_NUM4 || keyCode == KEY_NUM2 || action == LEFT || action == UP)
		{
			current = (current + entries.length - 1) % entries.length;
			shown = null;
		}
		else if (keyCode == KEY_NUM6 || keyCode == KEY_NUM8 || action == RIGHT || action == DOWN)
		{
			current = (current + 1) % entries.length;
			shown = null;
		}
		else
		{
			active = false;
		}
	}

	public Image loadImage(String name)
	{
		return Resources.loadImage("/" + name + ".png");
	}
}
