import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import org.junit.Test;

public class HostElementsTest {

	static final int NONE = 0xffff;

	/** The other side of a trigger: records the trigger numbers it gets. */
	static class Target extends bob {
		List<Integer> got = new ArrayList<>();

		public void handleEv(bob src, int n) {
			got.add(n);
		}
	}

	static bob10 number(double v) {
		bob10 n = new bob10();
		n.value = v;
		return n;
	}

	/** A bitmap pair whose bitmap layer holds 8 x 4 pixels of argb. */
	static bob1001 pair(int argb) {
		bob1001 p = new bob1001();
		bob1 b = (bob1) p.gd(1);
		b.gr = new Rectangle(8, 4);
		b.fp[0] = new int[32];
		Arrays.fill(b.fp[0], argb);
		return p;
	}

	/** A box of edge 2 at x whose front face maps the whole texture, in a Transform. */
	static SceneWriter.N texBox(String name, float x) {
		SceneWriter.N b = SceneWriter.box(name, 2, 0xff0000);
		float[] uv = new float[16];
		for (int i = 0; i < 8; i++) {
			uv[2 * i] = i & 1;
			uv[2 * i + 1] = i >> 1 & 1;
		}
		b.n(1).n(6).set(0, uv);
		return SceneWriter.transform("T" + name, b).set(5, new float[] { x, 0, 0 });
	}

	static Harness modeHarness(int mode) throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE");
		w.scene.n(5).set(9, mode);
		return new Harness(w.add(SceneWriter.box("B", 2, 0xff0000)), false, new int[][] { { 30, NONE, 0 } }, new int[0][]);
	}

	/** The hi-res pass box-filters the box's edges, so colours other than the face and background appear. */
	static boolean smooth(Harness h) {
		for (int y = 0; y < Harness.H; y++)
			for (int x = 0; x < Harness.W; x++)
				if (h.pixel(x, y) != (Harness.BACKGROUND & 0xffffff) && h.pixel(x, y) != h.pixel(80, 60))
					return true;
		return false;
	}

	@Test
	public void triggerSetsFieldFromColourElement() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE").add(SceneWriter.box("B", 2, 0xff0000));
		// pre-order: scene 0, navigation 1, viewpoint 2, headlight 3, settings 4, B 5, Appearance 6, Material 7
		Harness h = new Harness(w, false, new int[][] { { 0, 7, 1 } }, new int[0][]);
		h.frame(40);
		assertEquals(0xff0000, h.pixel(80, 60));
		bob14 colour = new bob14();
		colour.color = 0x00ff00;
		h.el.handleEv(colour, 0);
		h.frame(40);
		assertEquals(0x00ff00, h.pixel(80, 60));
	}

	@Test
	public void triggerRecordsConvertByFieldType() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE").add(SceneWriter.box("B", 2, 0xff0000));
		w.add(SceneWriter.node("L", 14), SceneWriter.node("P", 33), SceneWriter.node("T", 48).set(1, false));
		// B 5, Appearance 6, Material 7, its texture 8, ImageTexture 9, TextureTransform 10,
		// IndexedFaceSet 11 (Color, Coordinate, Normal, TextureCoordinate 12-15), L 16, P 17, T 18
		// booleans (1 true, else false), ints (255 the number's value, else as given), percentages (clamped,
		// transparency inverted), crease angle in degrees, a plain float
		int[][] records = { { 2, 16, 4 }, { 1, 16, 4 }, { 255, 18, 9 }, { 42, 18, 9 }, { 0, 16, 3 }, { 0, 17, 0 }, { 0, 7, 4 },
				{ 0, 7, 5 }, { 0, 18, 6 }, { 0, 11, 9 }, { 0, 7, 7 } };
		double[] in = { 0, 0, 7.6, 7.6, 150, -5, 40, 30, 40, 90, 55 };
		double[] out = { 0, 1, 7, 42, 1, 0, 0.4, 0.7, 0.4, Math.PI / 2, 55 };
		Harness h = new Harness(w, false, records, new int[0][]);
		WF3DScene s = h.el.scene;
		WF3DNode[] at = new WF3DNode[19];
		at[7] = s.getNode("B").getNode(0).getNode(0);
		at[11] = s.getNode("B").getNode(1);
		at[16] = s.getNode("L");
		at[17] = s.getNode("P");
		at[18] = s.getNode("T");
		for (int i = 0; i < records.length; i++) {
			h.el.handleEv(number(in[i]), i);
			WF3DField f = at[records[i][1]].getField(records[i][2]);
			double v = f.type == 0 ? (f.getBoolean() ? 1 : 0) : f.type == 2 ? f.getInt() : f.getFloat();
			assertEquals("record " + i, out[i], v, 1e-5);
		}
		// out-of-range indexes do nothing, not even a redraw
		h.frames(3, 40);
		h.el.handleEv(number(1), records.length);
		h.el.handleEv(number(1), -1);
		assertFalse(h.frame(40));
	}

	@Test
	public void builtInControlsActOnViewAndNavigation() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE").add(SceneWriter.box("B", 2, 0xff0000));
		Harness h = new Harness(w, false, new int[][] { { 9, NONE, 0 }, { 42, NONE, 0 }, { 41, NONE, 0 }, { 43, NONE, 0 }, { 30, NONE, 0 } },
				new int[0][]);
		h.frames(3, 40);
		WF3DScene s = h.el.scene;
		// type 9 is binding 11, the left arrow's: the view turns about the box, x goes negative
		h.el.handleEv(null, 0);
		assertTrue(h.frame(40));
		h.frames(5, 40);
		float[] p = s.getViewpointWorldPosition().clone();
		assertTrue(p[0] < -0.1f);
		assertEquals(0, p[1], 1e-4f);
		float[] nav = s.getNode(2).getFloatArray(0);
		h.el.handleEv(number(3.2), 1);
		assertArrayEquals(new float[] { 0.5f, 3.2f, 1.5f }, nav, 1e-5f);
		assertEquals(1.6f, s.getViewpointWorldPosition()[1], 1e-4f);
		h.el.handleEv(number(50), 2);
		h.el.handleEv(number(25), 3);
		assertArrayEquals(new float[] { 1.6f, 3.2f, 0.8f }, nav, 1e-5f);
		// a smaller distance keeps the view where it is; 0 stops at 0.001
		h.el.handleEv(number(1), 1);
		assertArrayEquals(new float[] { 0.5f, 1, 0.25f }, nav, 1e-5f);
		assertEquals(1.6f, s.getViewpointWorldPosition()[1], 1e-4f);
		h.el.handleEv(number(0), 1);
		assertEquals(0.001f, nav[1], 1e-7f);
		h.el.handleEv(number(25), 4);
		assertEquals(0.25f, s.examineWeight, 1e-6f);
	}

	@Test
	public void routedBooleanFiresFieldTrigger() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE").add(SceneWriter.node("L1", 14), SceneWriter.node("L2", 14)).route("L1", 4, "L2", 4);
		// L1 5, L2 6; the headlight (3) comes before the settings node, where the search starts
		int[][] in = { { 0, 5, 4 }, { 1, 5, 4 }, { 0, 3, 4 } };
		int[][] out = { { 1, 6, 4 }, { 0, 6, 4 }, { 0, 6, 4 }, { 0, 3, 4 } };
		Harness h = new Harness(w, false, in, out);
		Target t = new Target();
		for (int i = 0; i < out.length; i++)
			h.el.links.put(i, t);
		h.frame(40);
		for (int i = 0; i < in.length; i++) {
			h.el.handleEv(null, i);
			h.frames(2, 40);
		}
		assertEquals(Arrays.asList(1, 0), t.got);
	}

	@Test
	public void bitmapPairTexturesShapeAndTakesPointer() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE");
		// pointing with no button or key held is binding 20: the pointer interacts, not navigates
		((int[]) w.scene.n(2).v[6])[20] = 1 << 30;
		w.add(texBox("B", 0), texBox("C", 3));
		// settings 4 (field 0 is its image), TB 5, B 6, Appearance 7, Material 8, its texture 9, ImageTexture 10
		Harness h = new Harness(w, false, new int[][] { { 0, 4, 0 }, { 0, 10, 0 } }, new int[0][]);
		bob1001 pair = pair(0xff0000ff);
		bob1 bitmap = (bob1) pair.gd(1);
		bitmap.cd = new bob();
		bitmap.cd._c = 12;
		// another pair, bound first, holds the settings image, which no shape shows
		h.el.handleEv(pair(0), 0);
		h.el.handleEv(pair, 1);
		h.frame(40);
		assertEquals(0x0000ff, h.pixel(80, 60));
		h.frames(2, 40);
		assertFalse(h.frame(40));
		// new pixels alone redraw the idle element
		bitmap.fp[0] = new int[32];
		Arrays.fill(bitmap.fp[0], 0xff00ff00);
		assertTrue(h.frame(40));
		assertEquals(0x00ff00, h.pixel(80, 60));
		// B's face spans pixels 58.5 to 101.5 across and 38.5 to 81.5 down: (68, 72) is texture point (0.22, 0.78)
		h.mouse(503, 68, 72, 0);
		h.frames(2, 40);
		assertEquals(503, bitmap.lastMouse.id);
		assertEquals(1, bitmap.lastMouse.x);
		assertEquals(3, bitmap.lastMouse.y);
		assertEquals(12, h.el._c);
		// onto C, whose texture no pair holds: the bitmap left gets a move to (-1, -1)
		h.mouse(503, 145, 60, 0);
		h.frames(2, 40);
		assertEquals(-1, bitmap.lastMouse.x);
		assertEquals(-1, bitmap.lastMouse.y);
		assertEquals(0, h.el._c);
	}

	@Test
	public void settlingModeDrawsHiResOnceIdle() throws Exception {
		Harness h = modeHarness(2);
		// the first idle frame (200) stamps the time; past 400 ms later the hi-res pass comes
		for (int i = 0; i < 6; i++) {
			assertTrue(h.frame(100));
			assertFalse(smooth(h));
		}
		assertTrue(h.frame(100));
		assertTrue(smooth(h));
		assertTrue(h.frame(100));
		assertFalse(h.frame(100));
	}

	@Test
	public void renderModesRestartAndStop() throws Exception {
		Harness h = modeHarness(0);
		assertTrue(h.frame(100));
		assertTrue(h.frame(100));
		for (int i = 0; i < 8; i++)
			assertFalse(h.frame(100));
		h.el.makeDirty();
		assertTrue(h.frame(100));
		assertFalse(smooth(h));
		// mode 2: a resize at 500 restarts the count, so hi-res waits past 1000
		h = modeHarness(2);
		for (int i = 0; i < 10; i++) {
			if (i == 4)
				h.el.bounds = new Rectangle(0, 0, 150, 110);
			h.frame(100);
			assertFalse(smooth(h));
		}
		h.frame(100);
		assertTrue(smooth(h));
		// mode 1 restarts at 2: hi-res at once, and not kept dirty
		h = modeHarness(1);
		assertTrue(h.frame(100));
		assertTrue(smooth(h));
		assertTrue(h.frame(100));
		assertFalse(h.frame(100));
		// and so does a trigger
		h.el.handleEv(number(50), 0);
		assertTrue(h.frame(100));
		assertTrue(smooth(h));
	}

	@Test
	public void pointerOverElementDisablesPopup() throws Exception {
		Harness h = new Harness(SceneWriter.scene("EXAMINE"));
		HostPopup menu = h.el.a.getPopup();
		Event exit = new Event(null, Event.MOUSE_EXIT, null);
		h.mouse(503, 10, 10, 0);
		assertFalse(menu.isEnabled());
		h.el.mouseEvent(exit);
		assertTrue(menu.isEnabled());
		// leaving with the button held keeps it disabled until the release
		h.mouse(501, 10, 10, 16);
		h.el.mouseEvent(exit);
		assertFalse(menu.isEnabled());
		h.el.mouseReleased(new MouseEvent(h.canvas, 502, 0L, 16, 200, 10, 1, false));
		assertTrue(menu.isEnabled());
	}

	@Test
	public void stopCancelsRunningLoad() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE");
		SceneWriter.N b = SceneWriter.box("B", 2, 0xff0000);
		b.n(0).n(1).set(3, "none.png");
		Harness h = new Harness(w.add(b));
		// the host hands in settings for a threaded load of the same scene
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("scene.wf3d");
		out.writeBoolean(true);
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeInt(0);
		h.el.rd(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		WF3DScene s;
		// loadImage is synchronized: the loader waits at B's texture until the stop is in
		synchronized (h.el) {
			h.el.i();
			s = h.el.scene;
			h.el.handleSysEv(new Event(null, 2, null));
		}
		String name = new URL(h.el.m.rURL, "scene.wf3d").getFile();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name))
				t.join(5000);
		assertTrue(s.loading);
	}

	@Test
	public void sceneLookupsServeOnlyRegisteredElements() throws Exception {
		Harness h = new Harness(SceneWriter.scene("EXAMINE"));
		WF3DScene own = h.el.scene;
		assertTrue(bob1000.instances.isEmpty());
		assertNull(WF3DScene.getRunningScene("scene.wf3d"));
		assertNull(WF3DScene.loadScene("scene.wf3d"));
		assertNull(bob1000.loadSceneFromInstance("scene.wf3d"));
		WF3DScene.replaceScene("scene.wf3d", new WF3DParser(h.el).loadScene(new URL(h.el.m.rURL, "scene.wf3d"), false, false));
		assertSame(own, h.el.scene);
		assertTrue(bob1000.instances.isEmpty());
		try {
			WF3DScene.loadImage("none.png");
			fail();
		} catch (NoSuchElementException e) {
		}
	}
}
