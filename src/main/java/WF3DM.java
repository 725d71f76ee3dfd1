import java.lang.reflect.Array;

/**
 * Matrix, colour and array helpers. Matrices are 3 x 4 row-major in float[16]: translation at 3,
 * 7 and 11; entries 12 to 14 receive transform results. Colours are 0xRRGGBB and results have a
 * zero top byte.
 */
public final class WF3DM {

	/**
	 * sqrtTable[i] is 128 * sqrt(i), so sqrtTable[16384 - x*x - y*y] << 1 is the z of a unit
	 * normal in 1/32768 units when x and y are in 1/128 of those units squared.
	 */
	public static final int sqrtTable[] = new int[16385];

	private int intBuffer[];

	static {
		for (int i = 0; i < sqrtTable.length; i++)
			sqrtTable[i] = (int) Math.round(128.0D * Math.sqrt(i));
	}

	public WF3DM(int size) {
		intBuffer = new int[size];
	}

	/**
	 * A scratch array of at least n entries, kept for the next call.
	 */
	public int[] getIntBuffer(int n) {
		if (intBuffer.length < n) {
			intBuffer = new int[n];
		}
		return intBuffer;
	}

	public static void identity(float m[]) {
		for (int i = 0; i < 12; i++)
			m[i] = i % 5 == 0 ? 1.0F : 0.0F;
	}

	/**
	 * m = T * m.
	 */
	public static void translate(float m[], float x, float y, float z) {
		m[3] += x;
		m[7] += y;
		m[11] += z;
	}

	/**
	 * m = R * m, R turning by angle about the axis (ax, ay, az) through the point c.
	 */
	public static void rotate(float m[], float cx, float cy, float cz, float ax, float ay, float az, float angle) {
		float len = inverseLength(ax, ay, az);
		ax *= len;
		ay *= len;
		az *= len;
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		float t = 1.0F - c;
		float r[] = new float[16];
		r[0] = t * ax * ax + c;
		r[1] = t * ax * ay - s * az;
		r[2] = t * ax * az + s * ay;
		r[4] = t * ax * ay + s * az;
		r[5] = t * ay * ay + c;
		r[6] = t * ay * az - s * ax;
		r[8] = t * ax * az - s * ay;
		r[9] = t * ay * az + s * ax;
		r[10] = t * az * az + c;
		// c - R c keeps the point c where it is
		r[3] = cx - (r[0] * cx + r[1] * cy + r[2] * cz);
		r[7] = cy - (r[4] * cx + r[5] * cy + r[6] * cz);
		r[11] = cz - (r[8] * cx + r[9] * cy + r[10] * cz);
		multiply(r, m, m);
	}

	/**
	 * out = a * b; out may be a or b.
	 */
	public static void multiply(float a[], float b[], float out[]) {
		float r[] = new float[12];
		for (int row = 0; row < 12; row += 4) {
			for (int col = 0; col < 4; col++)
				r[row + col] = a[row] * b[col] + a[row + 1] * b[col + 4] + a[row + 2] * b[col + 8];
			r[row + 3] += a[row + 3];
		}
		System.arraycopy(r, 0, out, 0, 12);
	}

	/**
	 * Inverts an affine 3 x 4 matrix in place.
	 */
	public static void invert(float m[]) {
		float a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6], g = m[8], h = m[9], k = m[10];
		float c0 = e * k - f * h;
		float c1 = f * g - d * k;
		float c2 = d * h - e * g;
		float det = a * c0 + b * c1 + c * c2;
		if (det == 0.0F) {
			return;
		}
		float inv = 1.0F / det;
		float tx = m[3], ty = m[7], tz = m[11];
		m[0] = c0 * inv;
		m[1] = (c * h - b * k) * inv;
		m[2] = (b * f - c * e) * inv;
		m[4] = c1 * inv;
		m[5] = (a * k - c * g) * inv;
		m[6] = (c * d - a * f) * inv;
		m[8] = c2 * inv;
		m[9] = (b * g - a * h) * inv;
		m[10] = (a * e - b * d) * inv;
		m[3] = -(m[0] * tx + m[1] * ty + m[2] * tz);
		m[7] = -(m[4] * tx + m[5] * ty + m[6] * tz);
		m[11] = -(m[8] * tx + m[9] * ty + m[10] * tz);
	}

	/**
	 * Writes m applied to (x, y, z) into m[12..14], with the translation when point is set.
	 */
	public static void transform(float x, float y, float z, float m[], boolean point) {
		float w = point ? 1.0F : 0.0F;
		float rx = m[0] * x + m[1] * y + m[2] * z + m[3] * w;
		float ry = m[4] * x + m[5] * y + m[6] * z + m[7] * w;
		float rz = m[8] * x + m[9] * y + m[10] * z + m[11] * w;
		m[12] = rx;
		m[13] = ry;
		m[14] = rz;
	}

	public static float length(float x, float y, float z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * 1 / length, or 0 for the zero vector.
	 */
	public static float inverseLength(float x, float y, float z) {
		float sq = x * x + y * y + z * z;
		return sq == 0.0F ? 0.0F : (float) (1.0D / Math.sqrt(sq));
	}

	/**
	 * Spherical interpolation between the rotations (axis, angle) at a[ai] and b[bi]; the rotation
	 * at t goes to out[0..3].
	 */
	public static void slerp(float t, float a[], int ai, float b[], int bi, float out[]) {
		double qa[] = toQuaternion(a, ai);
		double qb[] = toQuaternion(b, bi);
		double dot = qa[0] * qb[0] + qa[1] * qb[1] + qa[2] * qb[2] + qa[3] * qb[3];
		// q and -q are the same rotation; the shorter arc is taken
		if (dot < 0.0D) {
			dot = -dot;
			for (int i = 0; i < 4; i++)
				qb[i] = -qb[i];
		}
		double wa = 1.0D - t;
		double wb = t;
		if (dot < 0.9999D) {
			double angle = Math.acos(dot);
			double sin = Math.sin(angle);
			wa = Math.sin((1.0D - t) * angle) / sin;
			wb = Math.sin(t * angle) / sin;
		}
		double q[] = new double[4];
		for (int i = 0; i < 4; i++)
			q[i] = wa * qa[i] + wb * qb[i];
		double len = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
		double w = Math.max(-1.0D, Math.min(1.0D, q[3] / len));
		double s = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
		if (s == 0.0D) {
			out[0] = a[ai];
			out[1] = a[ai + 1];
			out[2] = a[ai + 2];
			out[3] = 0.0F;
		} else {
			out[0] = (float) (q[0] / s);
			out[1] = (float) (q[1] / s);
			out[2] = (float) (q[2] / s);
			out[3] = (float) (2.0D * Math.acos(w));
		}
	}

	private static double[] toQuaternion(float r[], int i) {
		double s = Math.sin(r[i + 3] / 2.0D) * inverseLength(r[i], r[i + 1], r[i + 2]);
		return new double[] { r[i] * s, r[i + 1] * s, r[i + 2] * s, Math.cos(r[i + 3] / 2.0D) };
	}

	/**
	 * c1 weighted alpha / 255 and c2 the rest.
	 */
	public static int blend(int alpha, int c1, int c2) {
		int r = ((c1 >> 16 & 0xff) * alpha + (c2 >> 16 & 0xff) * (255 - alpha)) / 255;
		int g = ((c1 >> 8 & 0xff) * alpha + (c2 >> 8 & 0xff) * (255 - alpha)) / 255;
		int b = ((c1 & 0xff) * alpha + (c2 & 0xff) * (255 - alpha)) / 255;
		return r << 16 | g << 8 | b;
	}

	public static int addColors(int c1, int c2) {
		int r = Math.min(255, (c1 >> 16 & 0xff) + (c2 >> 16 & 0xff));
		int g = Math.min(255, (c1 >> 8 & 0xff) + (c2 >> 8 & 0xff));
		int b = Math.min(255, (c1 & 0xff) + (c2 & 0xff));
		return r << 16 | g << 8 | b;
	}

	public static int multiplyColors(int c1, int c2) {
		return (c1 >> 16 & 0xff) * (c2 >> 16 & 0xff) / 255 << 16 | (c1 >> 8 & 0xff) * (c2 >> 8 & 0xff) / 255 << 8
				| (c1 & 0xff) * (c2 & 0xff) / 255;
	}

	/**
	 * Each channel times f / 255, f from 0 to 255.
	 */
	public static int scaleColor(int c, int f) {
		int r = Math.min(255, (c >> 16 & 0xff) * f / 255);
		int g = Math.min(255, (c >> 8 & 0xff) * f / 255);
		int b = Math.min(255, (c & 0xff) * f / 255);
		return r << 16 | g << 8 | b;
	}

	/**
	 * 16.16 fixed point product.
	 */
	public static int fixedMultiply(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	/**
	 * An int[] of n entries filled with v, reusing a when it is large enough.
	 */
	public static int[] prepareArray(int a[], int n, int v) {
		if (a == null || a.length < n) {
			a = new int[n];
		}
		java.util.Arrays.fill(a, 0, n, v);
		return a;
	}

	/**
	 * An array of at least n entries of type, keeping what array held.
	 */
	public static Object resizeArray(Object array, int n, Class type) {
		if (array != null && Array.getLength(array) >= n) {
			return array;
		}
		Object grown = Array.newInstance(type, n);
		if (array != null) {
			System.arraycopy(array, 0, grown, 0, Array.getLength(array));
		}
		return grown;
	}

	/**
	 * Scales the sw x sh rectangle at (sx, sy) of src onto the dw x dh rectangle at (dx, dy) of
	 * dst, nearest pixel, and returns dst.
	 */
	public static int[] resample(int src[], int dst[], int srcWidth, int dstWidth, int sx, int sy, int sw, int sh,
			int dx, int dy, int dw, int dh) {
		for (int y = 0; y < dh; y++) {
			int srcRow = (sy + y * sh / dh) * srcWidth + sx;
			int dstRow = (dy + y) * dstWidth + dx;
			for (int x = 0; x < dw; x++)
				dst[dstRow + x] = src[srcRow + x * sw / dw];
		}
		return dst;
	}
}
