// Stand-in for the host player: bob is the base class of every element the host player shows.
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.BitSet;
import java.util.Hashtable;
import javax.imageio.ImageIO;

public class bob {

	public HostApplet a;
	public HostPlayer m;
	/** Cursor id. */
	public int _c;
	public boolean dc, alwaysDirty;
	/** The target surface's rectangle. */
	public Rectangle tsr;
	/** Outgoing trigger number to the element it fires. */
	public Hashtable<Integer, bob> links = new Hashtable<>();
	/** System event ids the element asked for. */
	public BitSet sysEv = new BitSet();
	/** The element's rectangle on the surface; the host sets it. */
	protected Rectangle bounds;
	/** The surface, tsr.width by tsr.height; targetPixels gives its pixels. */
	protected BufferedImage surface;
	private boolean dirty = true;

	public void enableSysEv(int id) {
		sysEv.set(id);
	}

	public void makeDirty() {
		dirty = true;
	}

	public boolean isDirty() {
		return dirty || alwaysDirty;
	}

	public Rectangle tr() {
		return bounds;
	}

	public int[] targetPixels() {
		if (surface == null || surface.getWidth() != tsr.width || surface.getHeight() != tsr.height) {
			surface = new BufferedImage(tsr.width, tsr.height, BufferedImage.TYPE_INT_RGB);
		}
		return ((DataBufferInt) surface.getRaster().getDataBuffer()).getData();
	}

	/** Shows the surface on the component and clears the dirty flag. */
	public void apply(int n) {
		if (surface != null && a.getCmp().isShowing()) {
			Graphics g = a.getCmp().getGraphics();
			g.drawImage(surface, 0, 0, null);
			g.dispose();
		}
		dirty = false;
	}

	/** Gives {{width, height}, argb pixels, alpha layer (alpha in the low byte) or null without alpha}. */
	public int[][] gid(String url, boolean wait) throws IOException {
		BufferedImage img = ImageIO.read(new URL(m.rURL, url));
		if (img == null) {
			throw new IOException("cannot decode " + url);
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
		int[] alpha = null;
		if (img.getColorModel().hasAlpha()) {
			alpha = new int[argb.length];
			for (int i = 0; i < argb.length; i++) {
				alpha[i] = argb[i] >>> 24;
			}
		}
		return new int[][] { { w, h }, argb, alpha };
	}

	public HostResource get(String name) throws IOException {
		byte[] data = m.bundled.get(name);
		if (data == null) {
			throw new IOException("no bundled resource " + name);
		}
		return new HostResource(data);
	}

	/** Fires this element's outgoing trigger n. */
	public void createEv(bob src, int n) {
		bob target = links.get(n);
		if (target != null) {
			target.handleEv(this, n);
		}
	}

	public void handleEv(bob src, int n) {
	}

	public void mouseEvent(Event evt) {
	}

	public void rd(DataInputStream in) {
	}

	public void i() {
	}

	public Rectangle gr() {
		return bounds;
	}

	public void renderPrep() {
	}

	public void ap() {
	}

	public void handleSysEv(Event evt) {
	}
}
