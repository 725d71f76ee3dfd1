// Stand-in for the host player: the player itself, its resource base, frame time and settings.
import java.net.URL;
import java.util.Hashtable;

public class HostPlayer {

	/** Base URL of resources. */
	public URL rURL;
	/** Frame time in ms. */
	public long ft;
	/** Licence settings; the stand-in leaves them false and 0. */
	public boolean tryout;
	public int lType;
	/** Bundled resources by name. */
	public Hashtable<String, byte[]> bundled = new Hashtable<>();
	/** The text showTxt shows, and the frame time it shows until. */
	public String txt;
	public long txtUntil;

	public void showTxt(String text, long ms) {
		txt = text;
		txtUntil = ft + ms;
		System.out.println(text);
	}
}
