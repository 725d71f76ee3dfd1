/*
 * Builds small scenes with SceneWriter, loads them through a Harness into its element, and checks
 * the result in two ways: pixels of the rendered target after a number of frames, and the parsed
 * WF3DScene tree (node fields, images, arrays). Files a scene needs besides the scene itself are
 * written by the static Harness.beforeLoad hook, which each test sets before constructing its
 * Harness so the files exist when loading starts. The parse helper reuses a harness's folder and
 * element to read further files without rendering. Colour checks compare the low 24 bits, so alpha
 * never affects them.
 */
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;

public class LoadDrawTest {

	/**
	 * BG keeps only the RGB bytes of the background so it can be compared with masked pixels, as
	 * in (p & 0xffffff) != BG.
	 */
	static final int W = Harness.W, H = Harness.H, BG = Harness.BACKGROUND & 0xffffff, RED = 0xff0000, GREEN = 0x00ff00;

	/** A grey box of edge size, turned 0.6 rad about y so its front and left faces show; render mode. */
	static SceneWriter turnedBox(float size, int mode) {
		SceneWriter w = SceneWriter.scene("EXAMINE");
		// The rotation is an axis-angle array: axis (0, 1, 0), angle 0.6.
		w.add(SceneWriter.transform("T", SceneWriter.box("Box", size, 0xCCCCCC)).set(2, new float[] { 0, 1, 0, 0.6f }));
		w.scene.n(5).set(9, mode);
		return w;
	}

	/** A 2 x 2 quad facing the camera from x0, texture coordinates 0..1 across it, textured by url. */
	static SceneWriter.N quad(String name, float x0, String url) {
		// Corners run (x0, -1), (x0 + 2, -1), (x0 + 2, 1), (x0, 1) as two triangles 0-1-2 and
		// 0-2-3; the texture coordinates below follow the same order, so u rises with x and v
		// rises with y.
		SceneWriter.N s = SceneWriter.shape(name, new float[] { x0, -1, 0, x0 + 2, -1, 0, x0 + 2, 1, 0, x0, 1, 0 }, new int[] { 0, 1, 2, 0, 2, 3 },
				0xFFFFFF);
		s.n(0).n(1).set(3, url);
		s.n(1).n(6).set(0, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
		return s;
	}

	/**
	 * Wraps the checked IOException so this can be called from lambdas such as the beforeLoad
	 * hooks.
	 */
	static void write(File f, byte[] bytes) {
		try {
			Files.write(f.toPath(), bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Height is rgb.length / w, rows in order; eight values at width 4 give a 4 x 2 image, two at
	 * width 2 give 2 x 1. TYPE_INT_RGB drops any alpha byte.
	 */
	static void png(File dir, String name, int w, int[] rgb) {
		BufferedImage img = new BufferedImage(w, rgb.length / w, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, rgb.length / w, rgb, 0, w);
		try {
			ImageIO.write(img, "png", new File(dir, name));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes bytes as name into h's folder and parses it with h's element as the browser. */
	static WF3DScene parse(Harness h, String name, byte[] bytes, boolean deferTextures) throws IOException {
		// Returns the parser's result directly, which is null for a refused file, as the version
		// test shows.
		File f = new File(h.dir, name);
		write(f, bytes);
		return new WF3DParser(h.el).loadScene(f.toURI().toURL(), false, deferTextures);
	}

	/**
	 * A non-null r replaces the element's bounds before any frame runs, so the whole settled
	 * picture is drawn within it.
	 */
	static int[] settled(SceneWriter w, Rectangle r) throws Exception {
		Harness h = new Harness(w);
		if (r != null)
			h.el.bounds = r;
		h.frames(8, 300);
		return h.el.targetPixels();
	}

	static int sum(int c) {
		// Adds the three colour bytes, giving 0..765; 0xCCCCCC sums to 3 x 204 = 612.
		return (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
	}

	@Test
	public void loadsSceneFromResourceBasePlainAndThreaded() throws Exception {
		for (boolean threaded : new boolean[] { false, true }) {
			Harness h = new Harness(turnedBox(2, 0), threaded, new int[0][], new int[0][]);
			// The flag is already false after the constructor returns, in the threaded case as
			// well.
			assertFalse(h.el.scene.loading);
			// 24 floats are the box's eight corners of three coordinates each.
			assertEquals(24, h.el.scene.getNode("Box").getNode(1).getNode(1).getFloatArray(0).length);
			h.frame(30);
			assertNotEquals(BG, h.pixel(80, 60));
		}
	}

	@Test
	public void refusesOldVersionsAndShowsTheLinkOfNegativeOnes() throws Exception {
		SceneWriter w = turnedBox(2, 0);
		w.link = "news.html";
		// The hook writes scene.wf3d as version -4, so the scene the harness loads carries that
		// negative version together with the link.
		Harness.beforeLoad = h -> write(new File(h.dir, "scene.wf3d"), uncheck(() -> w.write(-4)));
		Harness h = new Harness(w);
		assertEquals("news.html", h.el.m.txt);
		assertNotNull(h.el.scene.getNode("Box"));
		assertEquals(-4, new WF3DParser(h.el).readVersion(new File(h.dir, "scene.wf3d").toURI().toURL()), 0);

		// System.err is swapped for a buffer to capture the parser's message; finally restores it
		// even if the assertion throws.
		PrintStream err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setErr(new PrintStream(text, true));
		try {
			// Version 3.5 is below 4.0, so the parser returns null and prints the message checked
			// below.
			assertNull(parse(h, "old.wf3d", w.write(3.5f), false));
		} finally {
			System.setErr(err);
		}
		assertTrue(text.toString(), text.toString().contains("old.wf3d is older than version 4.0"));
	}

	/**
	 * Lets a lambda throw IOException so uncheck can wrap it.
	 */
	interface IO<T> {
		T get() throws IOException;
	}

	static <T> T uncheck(IO<T> f) {
		try {
			return f.get();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void drawsTheLitFaceBrighterThanTheSide() throws Exception {
		Harness h = new Harness(turnedBox(4, 0));
		assertTrue(h.frame(30));
		int front = h.pixel(110, 60), side = h.pixel(45, 60);
		assertEquals(BG, h.pixel(10, 60));
		assertNotEquals(BG, side);
		// The lit front face must beat the side by more than 60 in summed channels; the hex values
		// are the failure message.
		assertTrue(Integer.toHexString(front) + " " + Integer.toHexString(side), sum(front) > sum(side) + 60);

		// the drawn area grows from its first corner or point either way: a triangle listed right,
		// top, left, and points listed left to right up a diagonal
		SceneWriter.N points = SceneWriter.node("", 39).set(1, SceneWriter.node("", 34).set(0, SceneWriter.node("", 7))
				.set(1, SceneWriter.node("", 10).set(0, new float[] { -1, -1, 0, 0, 0, 0, 1, 1, 0 })));
		SceneWriter.N triangle = SceneWriter.shape("", new float[] { 1, -1, 0, 0, 1, 0, -1, -1, 0 }, new int[] { 0, 1, 2 }, 0xCCCCCC);
		// drawn[0] counts non-background pixels for the triangle, drawn[1] for the three points.
		int[] drawn = new int[2];
		for (int i = 0; i < 2; i++) {
			h = new Harness(SceneWriter.scene("NONE").add(i == 0 ? triangle : points));
			assertTrue(h.frame(30));
			for (int p : h.el.targetPixels())
				if ((p & 0xffffff) != BG)
					drawn[i]++;
		}
		// The triangle fills a large area while each point covers exactly one pixel.
		assertTrue("" + drawn[0], drawn[0] > 500);
		assertEquals(3, drawn[1]);

		// a point light lights the box within its radius and not the one drawn after it, beyond it;
		// lights past the 20 slots are left out
		SceneWriter w = SceneWriter.scene("NONE").add(SceneWriter.transform("", SceneWriter.box("", 2, 0xFFFFFF)).set(5, new float[] { -3, 0, 0 }),
				SceneWriter.transform("", SceneWriter.box("", 2, 0xFFFFFF)).set(5, new float[] { 3, 0, 0 }));
		// With this field cleared the test expects the right box to come out exactly 0, so no
		// light other than the point lights may reach it.
		w.scene.n(4).set(4, false);
		// Only light 0 gets a non-zero field 3; all 24 sit at (-3, 0, 2.5) with radius 3, which is
		// 1.5 from the left box's front face at z 1 and at least 6 from the right box.
		for (int i = 0; i < 24; i++)
			w.add(SceneWriter.node("", 33).set(1, new float[] { 1, 0, 0 }).set(2, 0xFFFFFF).set(3, i == 0 ? 1f : 0f).set(4, new float[] { -3, 0, 2.5f })
					.set(5, true).set(6, 3f));
		h = new Harness(w);
		assertTrue(h.frame(30));
		assertTrue(Integer.toHexString(h.pixel(16, 60)), sum(h.pixel(16, 60)) > 600);
		assertEquals(0, h.pixel(144, 60));
	}

	@Test
	public void hiResPassSmoothsEdgesAndKeepsFaceColours() throws Exception {
		// Mode 0 is the reference; modes 1 and 2 are the hi-res passes compared against it.
		int[] plain = settled(turnedBox(4, 0), null);
		for (int mode = 1; mode <= 2; mode++) {
			int[] hi = settled(turnedBox(4, mode), null);
			int blended = 0;
			// Starting at W + 1 and stopping before W * (H - 1) - 1 keeps all nine neighbour
			// indices inside the array.
			for (int i = W + 1; i < W * (H - 1) - 1; i++) {
				boolean off = false;
				// s = 0, 8, 16 selects blue, green, red in turn.
				for (int s = 0; s < 24; s += 8) {
					int min = 255, max = 0, c = hi[i] >> s & 255;
					for (int d : new int[] { -W - 1, -W, -W + 1, -1, 0, 1, W - 1, W, W + 1 }) {
						min = Math.min(min, plain[i + d] >> s & 255);
						max = Math.max(max, plain[i + d] >> s & 255);
					}
					// Each hi-res channel must lie within the plain image's 3 x 3 neighbourhood
					// range, with 2 of slack, so it can only blend nearby colours.
					assertTrue("mode " + mode + " at " + i, c >= min - 2 && c <= max + 2);
					off |= Math.abs(c - (plain[i] >> s & 255)) > 2;
				}
				if (off)
					blended++;
			}
			// More than 50 pixels must differ from the plain image by over 2 in some channel,
			// proving the pass changed edges.
			assertTrue("mode " + mode + ": " + blended, blended > 50);
		}
	}

	@Test
	public void drawsOnlyWithinItsRectangle() throws Exception {
		// The second and third rectangles reach past the target's edges; a box of edge 8 fills the
		// view, so every pixel inside the clipped rectangle must be drawn and every pixel outside
		// must stay background.
		for (Rectangle r : new Rectangle[] { new Rectangle(30, 20, 80, 60), new Rectangle(-20, 70, 80, 60), new Rectangle(120, -10, 80, 60) })
			for (int mode = 0; mode <= 2; mode += 2) {
				int[] p = settled(turnedBox(8, mode), r);
				for (int y = 0; y < H; y++)
					for (int x = 0; x < W; x++)
						assertEquals(r + " mode " + mode + " at " + x + "," + y, r.contains(x, y), (p[x + y * W] & 0xffffff) != BG);
			}
	}

	@Test
	public void texturesLoadOncePerUrlAndColourTheFaces() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE");
		SceneWriter.N mirrored = quad("B", 0.5f, "tex.png");
		// Texture index faces end in -1; corner 0 takes texture point 1 (u 1) and corner 1 takes
		// point 0 (u 0), so u falls to the right and the red and green halves swap.
		mirrored.n(1).set(13, new int[] { 1, 0, 3, -1, 1, 3, 2, -1 });
		w.add(quad("A", -2.5f, "tex.png"), mirrored);
		Harness.beforeLoad = h -> png(h.dir, "tex.png", 4, new int[] { RED, RED, GREEN, GREEN, RED, RED, GREEN, GREEN });
		Harness h = new Harness(w);
		WF3DImg a = image(h.el.scene, "A");
		assertEquals(4, a.getWidth());
		// Both quads and a later loadImage call share the same pixel array, so the image for
		// tex.png is held once.
		assertSame(a.getPrimaryPixels(), image(h.el.scene, "B").getPrimaryPixels());
		assertSame(a.getPrimaryPixels(), h.el.loadImage("tex.png", false, 0).getPrimaryPixels());
		h.frame(30);
		// quad A spans x 32..70 with u rising to the right; B spans 90..128 mirrored
		assertEquals(RED, h.pixel(42, 60));
		assertEquals(GREEN, h.pixel(60, 60));
		assertEquals(GREEN, h.pixel(100, 60));
		assertEquals(RED, h.pixel(118, 60));

		// filtered, a texture whose columns are alike blends each pixel row evenly, first column too
		w = SceneWriter.scene("EXAMINE").add(quad("C", -1, "rows.png"));
		// Field 5 of scene node 5 turns on filtering; rows.png has a red top row and a green
		// bottom row.
		w.scene.n(5).set(5, true);
		Harness.beforeLoad = g -> png(g.dir, "rows.png", 4, new int[] { RED, RED, RED, RED, GREEN, GREEN, GREEN, GREEN });
		h = new Harness(w);
		h.frame(30);
		for (int y = 63; y < 98; y++)
			for (int x = 63; x < 98; x++)
				assertEquals(x + "," + y, h.pixel(97, y), h.pixel(x, y));
	}

	@Test
	public void bundledResourceIsOpenedBeforeTheUrl() throws Exception {
		SceneWriter other = SceneWriter.scene("EXAMINE").add(SceneWriter.box("Bundled", 2, 0xCCCCCC));
		// A bundled entry under the same name as the scene file is opened instead of the file the
		// harness writes.
		Harness.beforeLoad = h -> h.el.m.bundled.put("scene.wf3d", uncheck(() -> other.write(4)));
		Harness h = new Harness(turnedBox(2, 0));
		assertNotNull(h.el.scene.getNode("Bundled"));
		assertNull(h.el.scene.getNode("Box"));
	}

	@Test
	public void bitPackedArraysRoundTripOverBlocksWithLargeAndNegativeDeltas() throws Exception {
		float[] points = new float[66], tex = new float[46], keyValue = new float[21];
		int[] faces = new int[44], texFaces = new int[44], perFace = new int[13];
		// Every fifth value is whole, up to 1000 in size, the rest scaled by 0.01; i = 1 gives
		// (7919 - 3 x 2001 - 1000) x 0.01 = 9.16.
		for (int i = 0; i < points.length; i++)
			points[i] = (i * 7919 % 2001 - 1000) * (i % 5 == 0 ? 1 : 0.01f);
		for (int i = 0; i < tex.length; i++)
			tex[i] = (i * 613 % 801 - 400) / 100f;
		// Every third value is scaled by 40, reaching 4000 in size, which sets the tolerance
		// below.
		for (int i = 0; i < keyValue.length; i++)
			keyValue[i] = (i * 131 % 201 - 100) * (i % 3 == 0 ? 40 : 1);
		for (int i = 0; i < faces.length; i++) {
			// Every fourth index is the -1 separator; texture indices reach 59999, larger than the
			// coordinate ones.
			faces[i] = i % 4 == 3 ? -1 : i * 13 % 22;
			texFaces[i] = i % 4 == 3 ? -1 : i * 9973 % 60000;
		}
		for (int i = 0; i < perFace.length; i++)
			perFace[i] = i * 40009 % 65536 - 300;
		// Values run from -300 up to 65535, the first forced to 65535, mixing large positive and
		// negative jumps.
		perFace[0] = 65535;
		SceneWriter.N s = SceneWriter.shape("S", points, new int[0], 0);
		s.n(1).set(4, faces).set(13, texFaces).set(2, false).set(3, perFace).n(6).set(0, tex);
		SceneWriter w = SceneWriter.scene("EXAMINE").add(s, SceneWriter.node("I", 11).set(1, new float[] { 0, 0.5f, 1 }).set(2, keyValue));
		WF3DScene scene = parse(new Harness(turnedBox(2, 0)), "packed.wf3d", w.write(4), false);
		WF3DNode g = scene.getNode("S").getNode(1);
		// Each float tolerance is the array's largest magnitude over 32767; int arrays must come
		// back exactly.
		assertArrayEquals(points, g.getNode(1).getFloatArray(0), 1000 / 32767f);
		assertArrayEquals(tex, g.getNode(6).getFloatArray(0), 1 / 32767f);
		assertArrayEquals(keyValue, scene.getNode("I").getFloatArray(2), 4000 / 32767f);
		assertArrayEquals(faces, g.getIntArray(4));
		assertArrayEquals(texFaces, g.getIntArray(13));
		assertArrayEquals(perFace, g.getIntArray(3));
	}

	@Test
	public void alphaLayerIsResampledToTheColourLayersSizeAndCachedImagesStayAsLoaded() throws Exception {
		// C: colour and alpha; D: the same colour alone; A and B: the same alpha alone
		SceneWriter w = SceneWriter.scene("EXAMINE");
		// Each row gives shape name, colour url and alpha url; an empty string leaves that layer
		// unset.
		for (String[] t : new String[][] { { "C", "c.png", "a.png" }, { "D", "c.png", "" }, { "A", "", "a.png" }, { "B", "", "a.png" } }) {
			SceneWriter.N q = quad(t[0], -1, t[1]);
			q.n(0).n(1).set(4, t[2]);
			w.add(q);
		}
		Harness.beforeLoad = h -> {
			// c.png is 4 x 2 of zeros; a.png is 2 x 1 with 10 and 20 in the blue byte, read back
			// by low.
			png(h.dir, "c.png", 4, new int[8]);
			png(h.dir, "a.png", 2, new int[] { 10, 20 });
		};
		Harness h = new Harness(w);
		WF3DImg c = image(h.el.scene, "C");
		// Alpha 10, 20 is widened to four columns (10, 10, 20, 20) and repeated for the second row
		// to match the colour layer.
		assertArrayEquals(new int[] { 10, 10, 20, 20, 10, 10, 20, 20 }, low(c.getSecondaryPixels()));
		assertEquals(4, c.getWidth());
		assertNull(image(h.el.scene, "D").getSecondaryPixels());
		for (String n : new String[] { "A", "B" }) {
			// With no colour layer the alpha layer keeps its loaded 2 x 1 size.
			assertNull(image(h.el.scene, n).getPrimaryPixels());
			assertArrayEquals(n, new int[] { 10, 20 }, low(image(h.el.scene, n).getSecondaryPixels()));
		}
		// textures deferred till the geometry is read (rd's third flag) load the same
		WF3DScene d = parse(h, "deferred.wf3d", w.write(4), true);
		for (String n : new String[] { "C", "D", "A", "B" }) {
			assertArrayEquals(n, image(h.el.scene, n).getPrimaryPixels(), image(d, n).getPrimaryPixels());
			assertArrayEquals(n, image(h.el.scene, n).getSecondaryPixels(), image(d, n).getSecondaryPixels());
		}
		// a colour layer of another size resamples the alpha layer to it
		c.setPrimaryPixels(2, 2, new int[4]);
		assertArrayEquals(new int[] { 10, 20, 10, 20 }, low(c.getSecondaryPixels()));
		assertEquals(2, c.getHeight());
	}

	static WF3DImg image(WF3DScene scene, String shape) {
		// Shape child 0, its child 1, image field 0 is where quad put the url.
		return scene.getNode(shape).getNode(0).getNode(1).getImage(0);
	}

	/**
	 * Keeps only the low byte, where png stored the alpha test values.
	 */
	static int[] low(int[] a) {
		int[] b = new int[a.length];
		for (int i = 0; i < a.length; i++)
			b[i] = a[i] & 255;
		return b;
	}
}
