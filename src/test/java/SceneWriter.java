/*
 * Builds scene trees of N nodes in memory and writes them as the gzip'd byte stream WF3DParser
 * reads, taking each field's type from the parser's own layout table. Factory methods give nodes
 * with default fields, and scene, shape, box and transform assemble common subtrees; route records
 * links by node name and field number. write walks the tree to find the position range, then
 * writes a header, the full node tree, the routes, and a deferred block of packed data for the
 * listed node types found among the children. Packed data goes through quantised, bit-level delta
 * coding that shares bitBuffer, so each packed run ends with flush to realign later byte writes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the gzip'd WF3D format that WF3DParser reads. Field values are kept as WF3DParser
 * returns them: arrays (single values at index 0), an N for SFNode, N[] for MFNode, nothing for
 * SFImage. Triangle index fields (IndexedFaceSet 4, 13, and 3/11 when per vertex) hold four
 * entries per face ending in -1. A named N that appears a second time is written as a USE.
 */
public class SceneWriter {

	/**
	 * Per node type, one byte per field, with the field type above the low two bits as ft reads
	 * it; filled once when the class loads.
	 */
	static byte[][] layouts;

	static {
		// Read by reflection so writer and parser agree on field order; if the field is missing,
		// the class fails to initialise with a RuntimeException.
		try {
			Field f = WF3DParser.class.getDeclaredField("fieldLayouts");
			f.setAccessible(true);
			layouts = (byte[][]) f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static class N {
		public String name;
		public int type;
		public Object[] v;

		N(String name, int type) {
			this.name = name;
			this.type = type;
			v = new Object[layouts[type].length];
		}

		/** Field k's type (11 and up for the MF forms). */
		public int ft(int k) {
			return layouts[type][k] >> 2;
		}

		/** Booleans, strings and numbers become one-element arrays of the field's type. */
		public N set(int k, Object x) {
			// The base type drops the MF offset, so an MF field gets the same array kind as its SF
			// form: base 8 gives double[], 2 and 6 int[], other numbers float[].
			int b = ft(k) % 11;
			if (x instanceof Boolean)
				x = new boolean[] { (Boolean) x };
			else if (x instanceof String)
				x = new String[] { (String) x };
			else if (x instanceof Number)
				x = b == 8 ? new double[] { ((Number) x).doubleValue() } : b == 2 || b == 6 ? new int[] { ((Number) x).intValue() } : (Object) new float[] { ((Number) x).floatValue() };
			v[k] = x;
			return this;
		}

		public N n(int k) {
			return (N) v[k];
		}

		/** Appends to the node's MFNode (children) field. */
		public N add(N... c) {
			// Uses the first MFNode field; a type without one makes children return -1 and the
			// array access throw.
			int k = children();
			N[] a = (N[]) v[k], b = new N[a.length + c.length];
			System.arraycopy(a, 0, b, 0, a.length);
			System.arraycopy(c, 0, b, a.length, c.length);
			v[k] = b;
			return this;
		}

		int children() {
			for (int k = 0; k < v.length; k++)
				if (ft(k) == 14)
					return k;
			return -1;
		}
	}

	public N scene;
	public List<Object[]> routes = new ArrayList<>();
	public int positionBits = 16, texBits = 16;
	/** Position range; 0 takes the largest coordinate magnitude in the scene. */
	public float range;
	/** Written after a negative version. */
	public String link = "";

	private DataOutputStream out;
	private int bitBuffer, bitCount;
	private float step;
	private Set<String> written;

	/** A node with every field at its type's default, plus working defaults for common types. */
	public static N node(String name, int type) {
		N n = new N(name, type);
		for (int k = 0; k < n.v.length; k++) {
			// c is the default array length: 0 for MF fields, 2 for base 9, 3 for base 10, else 1.
			int t = n.ft(k), b = t % 11, c = t > 10 ? 0 : b == 9 ? 2 : b == 10 ? 3 : 1;
			// SF node fields and base-4 fields stay null and MF node fields become empty arrays;
			// base-5 SF fields start as the four floats 0, 0, 1, 0.
			n.v[k] = b == 0 ? new boolean[c] : b == 1 ? new String[c] : b == 2 || b == 6 ? new int[c] : b == 3 ? (t > 10 ? new N[0] : null)
					: b == 4 ? null : b == 8 ? new double[c] : b == 5 && c > 0 ? new float[] { 0, 0, 1, 0 } : (Object) new float[c];
			if (b == 1 && c > 0)
				n.v[k] = new String[] { "" };
		}
		// Per-type overrides on top of the defaults; nested defaults are built fresh, so each call
		// gets its own subtree.
		switch (type) {
		case 1:
			return n.set(0, node("", 25)).set(1, node("", 20)).set(2, node("", 47));
		case 14:
			return n.set(1, 0xFFFFFF).set(2, new float[] { 0, 0, -1 }).set(3, 1).set(4, true);
		case 21:
			return n.set(0, node("", 7)).set(1, node("", 10)).set(5, node("", 28)).set(6, node("", 46)).set(2, true).set(7, true).set(9, 0.5)
					.set(10, true).set(12, true);
		case 25:
			return n.set(0, 0.2).set(1, 0xCCCCCC).set(4, 0.2).set(6, node("", 20)).set(7, 100);
		case 27:
			return n.set(0, new float[] { 0.25f, 1.6f, 0.75f }).set(1, true).set(2, 0.5).set(3, "EXAMINE")
					.set(6, new int[] { 3 << 30, 2 << 30, 0, 38 << 4, 40 << 4, 0, 0, 0, 0, 0, 0, 37 << 4, 39 << 4, 0, 0, 0, 0, 0, 0, 0, -1 });
		case 39:
			return n.set(0, node("", 1)).set(1, node("", 21)).set(5, true);
		case 47:
			return n.set(2, new float[] { 1, 1 });
		case 48:
			return n.set(0, 1.0).set(1, true);
		case 49:
			return n.set(0, true);
		case 50:
			return n.set(3, new float[] { 1, 1, 1 });
		case 51:
			return n.set(0, 0.785).set(3, new float[] { 0, 0, 10 }).set(8, -3.1416).set(9, 3.1416).set(10, -3.1416).set(11, 3.1416).set(12, 1)
					.set(13, 100).set(16, 1);
		case 56:
			return n.set(7, new float[] { 1.5f, 3, 6 }).set(10, 3);
		}
		return n;
	}

	/** A complete scene: navigation info of the given type, viewpoint, headlight, settings, no children. */
	public static SceneWriter scene(String navType) {
		SceneWriter w = new SceneWriter();
		w.scene = node("", 54).set(2, node("", 27).set(3, navType)).set(3, node("", 51)).set(4, node("", 14)).set(5, node("", 56)).set(6, 0.1)
				.set(7, 1000).set(8, 0.5).set(12, 0.05).set(13, 0.05).set(14, 1);
		return w;
	}

	/** A lit Shape with an IndexedFaceSet; triangles holds three indices per face. */
	public static N shape(String name, float[] points, int[] triangles, int diffuse) {
		// Three indices per face become four ending in -1: {0,1,2, 0,2,3} gives {0,1,2,-1,
		// 0,2,3,-1}. A length not divisible by 3 drops the partial face.
		int[] e = new int[triangles.length / 3 * 4];
		for (int i = 0; i < e.length; i++)
			e[i] = i % 4 == 3 ? -1 : triangles[i / 4 * 3 + i % 4];
		N s = node(name, 39);
		s.n(0).n(0).set(1, diffuse);
		// The geometry node's field 4 takes the indices, and its field-1 coordinate node's field 0
		// takes the points.
		s.n(1).set(4, e).n(1).set(0, points);
		return s;
	}

	/** A cube of edge size centred on the origin: 12 outward, counter-clockwise triangles. */
	public static N box(String name, float size, int diffuse) {
		float[] p = new float[24];
		for (int i = 0; i < 24; i++)
			p[i] = (i / 3 >> i % 3 & 1) != 0 ? size / 2 : -size / 2;
		return shape(name, p, new int[] { 4, 5, 7, 4, 7, 6, 1, 0, 2, 1, 2, 3, 5, 1, 3, 5, 3, 7, 0, 4, 6, 0, 6, 2, 6, 7, 3, 6, 3, 2, 0, 1, 5, 0, 5, 4 },
				diffuse);
	}

	public static N transform(String name, N... children) {
		return node(name, 50).add(children);
	}

	public SceneWriter add(N... children) {
		scene.add(children);
		return this;
	}

	public SceneWriter route(String fromNode, int fromField, String toNode, int toField) {
		routes.add(new Object[] { fromNode, fromField, toNode, toField });
		return this;
	}

	public void write(File f) throws IOException {
		Files.write(f.toPath(), write(4));
	}

	public byte[] write(float version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(new GZIPOutputStream(bytes));
		written = new HashSet<>();
		// A caller-set range wins; otherwise the largest coordinate magnitude over every type-10
		// node, including nodes reached through SF node fields.
		float r = range;
		List<N> all = new ArrayList<>();
		collect(scene, all, true);
		for (N n : all)
			if (n.type == 10 && range == 0)
				r = Math.max(r, max((float[]) n.v[0]));
		// One unit of the signed positionBits code: for range 1 and 16 bits it is 1 / 32767, so
		// the coordinate 1 is coded as 32767.
		step = (r == 0 ? 1 : r) / (float) ((1 << positionBits - 1) - 1);
		// Header: version, the link only for a negative version, the two bit counts as bytes, then
		// the range, with 1 standing in for an empty or all-zero scene.
		out.writeFloat(version);
		if (version < 0)
			out.writeUTF(link);
		out.write(positionBits);
		out.write(texBits);
		out.writeFloat(r == 0 ? 1 : r);
		node(scene);
		out.writeInt(routes.size());
		// Each route is the source name, its field as one byte, then the target name and its
		// field.
		for (Object[] r2 : routes) {
			out.writeUTF((String) r2[0]);
			out.write((Integer) r2[1]);
			out.writeUTF((String) r2[2]);
			out.write((Integer) r2[3]);
		}
		// The deferred block: Shapes and interpolators in pre-order over the children.
		out.writeBoolean(true);
		all.clear();
		// Second walk over the children chains only, so the short written before each entry is the
		// node's rank in this pre-order.
		collect(scene, all, false);
		for (int i = 0; i < all.size(); i++) {
			N n = all.get(i), g = n.type == 39 ? n.n(1) : null;
			out.writeShort(i);
			// A 0 byte, then coordinates, face and texture-face indices, texture coordinates, then
			// the two flag-dependent index lists, each followed by the field-0 values of its
			// matching node.
			if (g != null && g.type == 21) {
				out.write(0);
				vec3((float[]) g.n(1).v[0]);
				index((int[]) g.v[4], true);
				index((int[]) g.v[13], true);
				vec2((float[]) g.n(6).v[0]);
				index((int[]) g.v[3], ((boolean[]) g.v[2])[0]);
				plain(17, g.n(0).v[0]);
				index((int[]) g.v[11], ((boolean[]) g.v[10])[0]);
				plain(21, g.n(5).v[0]);
			} else if (g != null && g.type == 34) {
				out.write(0);
				vec3((float[]) g.n(1).v[0]);
				plain(17, g.n(0).v[0]);
			} else if (n.type == 39)
				out.write(255);
			else if (n.type == 11) {
				plain(18, n.v[1]);
				strided((float[]) n.v[2], ((float[]) n.v[1]).length);
			} else {
				// Remaining collected nodes write field 2 before field 1.
				plain(n.ft(2), n.v[2]);
				plain(n.ft(1), n.v[1]);
			}
		}
		out.close();
		return bytes.toByteArray();
	}

	/** Pre-order: every reachable node when all is set, else the Shapes and interpolators among the children. */
	static void collect(N n, List<N> l, boolean all) {
		if (n == null)
			return;
		// With all unset, only these types are kept, and the loop below follows only each node's
		// first MFNode field, skipping SF node fields.
		if (all || n.type == 39 || n.type == 8 || n.type == 11 || n.type == 29 || n.type == 30 || n.type == 35 || n.type == 37 || n.type == 57)
			l.add(n);
		for (int k = 0; k < n.v.length; k++)
			if (all && n.ft(k) == 3)
				collect(n.n(k), l, true);
			else if (n.ft(k) == 14 && (all || k == n.children()))
				for (N c : (N[]) n.v[k])
					collect(c, l, all);
	}

	static float max(float[] a) {
		float m = 0;
		for (float x : a)
			m = Math.max(m, Math.abs(x));
		return m;
	}

	void node(N n) throws IOException {
		if (n == null) {
			out.writeUTF("");
			out.write(255);
			return;
		}
		out.writeUTF(n.name);
		out.write(n.type);
		// A named node seen before stops after name and type, which the reader takes as a USE;
		// empty names and names starting with __ are always written in full.
		if (n.name.length() > 0 && !n.name.startsWith("__") && !written.add(n.name))
			return;
		for (int k = 0; k < n.v.length; k++) {
			Object x = n.v[k];
			// Fields 4 and 13 always lose their -1 ends; 3 and 11 only when the flag in field 2 or
			// 10 is set.
			if (n.type == 21 && (k == 3 || k == 4 || k == 11 || k == 13))
				index((int[]) x, k == 4 || k == 13 || ((boolean[]) n.v[k == 3 ? 2 : 10])[0]);
			else if (n.type == 10)
				vec3((float[]) x);
			else if (n.type == 46)
				vec2((float[]) x);
			else if (n.type == 11 && k == 2)
				strided((float[]) x, ((float[]) n.v[1]).length);
			else
				plain(n.ft(k), x);
		}
	}

	void plain(int t, Object x) throws IOException {
		// Base 4 writes nothing; SF arrays go out without a length, while MF fields lead with an
		// int count.
		int b = t % 11;
		if (b == 4)
			return;
		if (b == 3 && t < 11) {
			node((N) x);
			return;
		}
		int c = Array.getLength(x);
		if (t > 10)
			out.writeInt(c);
		for (int i = 0; i < c; i++)
			if (b == 0)
				out.writeBoolean(((boolean[]) x)[i]);
			else if (b == 1)
				out.writeUTF(((String[]) x)[i]);
			else if (b == 2 || b == 6)
				out.writeInt(((int[]) x)[i]);
			else if (b == 3)
				node(((N[]) x)[i]);
			else if (b == 8)
				out.writeDouble(((double[]) x)[i]);
			else
				out.writeFloat(((float[]) x)[i]);
	}

	void vec3(float[] a) throws IOException {
		out.writeInt(a.length);
		if (a.length < 3)
			return;
		int[] q = new int[a.length];
		for (int i = 0; i < q.length; i++)
			q[i] = Math.round(a[i] / step);
		// The first vertex goes out whole, positionBits per axis; the rest as per-axis deltas in
		// blocks of six vertices.
		for (int i = 0; i < 3; i++)
			bits(q[i], positionBits);
		deltas(q, 3, 6, 0);
	}

	void vec2(float[] a) throws IOException {
		out.writeInt(a.length);
		if (a.length < 2)
			return;
		int[] q = new int[a.length];
		for (int i = 0; i < q.length; i++)
			q[i] = Math.round(a[i] * ((1 << texBits - 1) - 1));
		out.writeInt(q[0]);
		out.writeInt(q[1]);
		deltas(q, 2, 10, 1);
	}

	void index(int[] a, boolean triangles) throws IOException {
		out.writeInt(a.length);
		if (a.length == 0)
			return;
		int[] q = a;
		if (triangles) {
			// Keeps three of every four entries: {0,1,2,-1,0,2,3,-1} becomes {0,1,2,0,2,3}.
			q = new int[a.length / 4 * 3];
			for (int i = 0; i < q.length; i++)
				q[i] = a[i / 3 * 4 + i % 3];
		}
		bits(q[0], 16);
		deltas(q, 1, 9, 0);
	}

	/** Values of one key after another; each row is a start value and deltas over the keys. */
	void strided(float[] a, int keys) throws IOException {
		out.writeInt(a.length);
		if (a.length < 3)
			return;
		// Values are scaled by their own largest magnitude m, written for the reader, not by the
		// scene step.
		float m = max(a) == 0 ? 1 : max(a), s = m / (float) ((1 << positionBits - 1) - 1);
		out.writeFloat(m);
		// rows is the count of values per key; value k of key j sits at a[j * rows + k].
		int rows = a.length / keys;
		for (int k = 0; k < rows; k++) {
			int w = 0;
			for (int key = 1; key < keys; key++)
				w = Math.max(w, width(Math.round(a[k + key * rows] / s) - Math.round(a[k + (key - 1) * rows] / s)));
			bits(Math.round(a[k] / s), positionBits);
			bits(w, 5);
			for (int key = 1; key < keys; key++)
				bits(Math.round(a[k + key * rows] / s) - Math.round(a[k + (key - 1) * rows] / s), w);
		}
		flush();
	}

	/** Delta blocks of block items of stride values, each block led by a flag and 5-bit width per component (less min). */
	void deltas(int[] q, int stride, int block, int min) throws IOException {
		// The first stride values were written whole by the caller; j % stride picks the
		// component, which works because i is a multiple of stride.
		for (int i = stride; i < q.length; i += block * stride) {
			int end = Math.min(q.length, i + block * stride);
			int[] w = new int[stride];
			for (int j = i; j < end; j++)
				w[j % stride] = Math.max(w[j % stride], Math.max(min, width(q[j] - q[j - stride])));
			for (int c = 0; c < stride; c++) {
				bits(1, 1);
				bits(w[c] - min, 5);
			}
			for (int j = i; j < end; j++)
				bits(q[j] - q[j - stride], w[j % stride]);
		}
		flush();
	}

	static int width(int d) {
		// Bits for d in two's complement with its sign, 0 for 0: d ^ d >> 31 complements
		// negatives, so 5 and -6 need 4 and -1 needs 1.
		return d == 0 ? 0 : 33 - Integer.numberOfLeadingZeros(d ^ d >> 31);
	}

	void bits(int value, int count) throws IOException {
		while (--count >= 0) {
			// Most significant of the count low bits first; full bytes go straight to out, and a
			// partial byte waits in bitBuffer across calls.
			bitBuffer = bitBuffer << 1 | value >>> count & 1;
			if (++bitCount == 8) {
				out.write(bitBuffer);
				bitBuffer = bitCount = 0;
			}
		}
	}

	void flush() throws IOException {
		if (bitCount > 0)
			bits(0, 8 - bitCount);
	}

	/** Writes example/demo.wf3d (or the given path): a lit box turned by a time sensor. */
	public static void main(String[] args) throws IOException {
		SceneWriter w = scene("EXAMINE");
		w.scene.n(3).set(2, new float[] { 1, 0, 0, -0.3217f }).set(3, new float[] { 0, 2, 6 });
		// Five keys of four floats: the y axis with angle i * 1.5708, from 0 to 6.2832, matching
		// the five key positions set below.
		float[] turns = new float[20];
		for (int i = 0; i < 5; i++)
			turns[i * 4 + 1] = 1;
		for (int i = 0; i < 5; i++)
			turns[i * 4 + 3] = i * 1.5708f;
		w.add(transform("Spin", box("Box", 2, 0x3366CC)), node("Clock", 48).set(0, 8.0).set(2, true),
				node("Turn", 30).set(1, new float[] { 0, 0.25f, 0.5f, 0.75f, 1 }).set(2, turns));
		// Routes go by name, so these names must match the nodes added above.
		w.route("Clock", 6, "Turn", 0).route("Turn", 3, "Spin", 2);
		w.write(new File(args.length > 0 ? args[0] : "example/demo.wf3d"));
	}
}
