/*
 * Loads a lower-cased PNG through Resources.loadImage, choosing a "_fr" variant of one name under
 * the fr-fr locale; any exception yields null.
 */
import javax.microedition.lcdui.Image;

public final class LocalizedImageCanvas extends BaseCanvas {
	public LocalizedImageCanvas(final int width, final int height) {
        super(176, 220);
	}
    
    public final Image loadImage(final String name) {
        try {
        	Image img;
            // String.valueOf turns an absent locale property into "null", so equals cannot throw.
            if (String.valueOf(System.getProperty("microedition.locale")).equals("fr-fr") && name.equals("28182")) {
                img =  Resources.loadImage("/" + name.toLowerCase() + "_fr.png");
            } else {
                img =  Resources.loadImage("/" + name.toLowerCase() + ".png");
            }
            return img;
        } catch (Exception ex) {}
        return null;
    }
}
