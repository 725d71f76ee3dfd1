/**
 * Both pixel layers share one width and height; setting one resamples the other layer or the
 * incoming pixels to keep it so.
 */
public final class WF3DImg {

	private int width;
	private int height;
	/**
	 * One-slot holders; load swaps in the bitmap's own holders, so writes to slot 0 reach the
	 * bitmap.
	 */
	private int primaryPixels[][] = new int[1][];
	private int secondaryPixels[][] = new int[1][];
	private int primaryMips[][];
	private int secondaryMips[][];

	public void load(bob1 bitmap, bob1 bitmap1) {
		width = bitmap.gr.width;
		height = bitmap.gr.height;
		primaryPixels = bitmap.fp;
		secondaryPixels = bitmap1.fp;
		secondaryMips = null;
		primaryMips = null;
	}

	public void setPrimaryPixels(int i, int j, int ai[]) {
		if (hasSecondaryPixels()) {
			if (ai != null && ai.length > 0 && (i != width || j != height)) {
				// A new primary size rescales the existing secondary layer and drops its mips.
				secondaryPixels[0] = WF3DM.resample(secondaryPixels[0], new int[i * j], width, i, 0, 0, width, height, 0, 0, i, j);
				secondaryMips = null;
				width = i;
				height = j;
			}
		} else {
			width = i;
			height = j;
		}
		primaryPixels[0] = ai;
		primaryMips = null;
	}

	public void setSecondaryPixels(int i, int j, int ai[]) {
		if (hasPrimaryPixels()) {
			if (ai != null && ai.length > 0 && (i != width || j != height)) {
				// Incoming pixels are rescaled to the primary's size.
				ai = WF3DM.resample(ai, new int[width * height], i, width, 0, 0, i, j, 0, 0, width, height);
			}
		} else {
			width = i;
			height = j;
		}
		secondaryPixels[0] = ai;
		secondaryMips = null;
	}

	public boolean hasPrimaryPixels() {
		// Zero width counts as no pixels even with a filled array.
		return primaryPixels[0] != null && primaryPixels[0].length > 0 && width > 0;
	}

	public boolean hasSecondaryPixels() {
		return secondaryPixels[0] != null && secondaryPixels[0].length > 0 && width > 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int[] getPrimaryPixels() {
		return hasPrimaryPixels() ? primaryPixels[0] : null;
	}

	public int[] getSecondaryPixels() {
		return hasSecondaryPixels() ? secondaryPixels[0] : null;
	}

	/**
	 * Level 0 is the full image; deeper levels are built on request by halving the deepest cached
	 * one, and any pixel change clears the cache.
	 */
	public int[] getPrimaryMip(int i) {
		if (!hasPrimaryPixels()) {
			return null;
		}
		if (primaryMips == null) {
			primaryMips = new int[i + 1][];
			primaryMips[0] = primaryPixels[0];
		}
		if (primaryMips.length < i + 1) {
			int ai[][] = new int[i + 1][];
			for (int j = primaryMips.length; --j >= 0;)
				ai[j] = primaryMips[j];
			primaryMips = ai;
		}
		if (primaryMips[i] == null) {
			int k;
			for (k = 0; primaryMips[k] != null; k++);
			for (; k <= i; k++) {
				primaryMips[k] = halveImage(primaryMips[k - 1], null, getMipWidth(k - 1), getMipHeight(k - 1));
			}
		}
		return primaryMips[i];
	}

	public int[] getSecondaryMip(int i) {
		if (!hasSecondaryPixels()) {
			return null;
		}
		if (secondaryMips == null) {
			secondaryMips = new int[i + 1][];
			secondaryMips[0] = secondaryPixels[0];
		}
		if (secondaryMips.length < i + 1) {
			int ai[][] = new int[i + 1][];
			for (int j = secondaryMips.length; --j >= 0;)
				ai[j] = secondaryMips[j];
			secondaryMips = ai;
		}
		if (secondaryMips[i] == null) {
			int k;
			for (k = 0; secondaryMips[k] != null; k++);
			for (; k <= i; k++) {
				secondaryMips[k] = halveImage(secondaryMips[k - 1], null, getMipWidth(k - 1), getMipHeight(k - 1));
			}
		}
		return secondaryMips[i];
	}

	public int getMipWidth(int i) {
		int j;
		// Each level rounds up: width 5 gives 3, 2, 1, 1.
		for (j = width; i > 0; j = j + 1 >> 1) {
			i--;
		}
		return j;
	}

	public int getMipHeight(int i) {
		int j;
		for (j = height; i > 0; j = j + 1 >> 1) {
			i--;
		}
		return j;
	}

	// Box-filters to half size; the 0xfefeff masks keep each channel's sum from spilling into its neighbour when halved
	public static int[] halveImage(int ai[], int ai1[], int i, int j) {
		// Output is ceil(w/2) by ceil(h/2), filled from the end; for 3x3, out[0] averages in[0],
		// in[1], in[3], in[4], out[1] in[2], in[5], out[2] in[6], in[7], and out[3] copies in[8].
		if (ai1 == null) {
			ai1 = new int[(i + 1 >> 1) * (j + 1 >> 1)];
		}
		int l = j + 1 >> 1 << 1;
		if ((j & 1) != 0) {
			l -= 2;
			int i1 = i + 1 >> 1 << 1;
			int k1 = l * i + i1;
			int i2 = (i1 >> 1) + (l >> 1) * ((i + 1 >> 1));
			if ((i & 1) != 0) {
				i1 -= 2;
				k1 -= 2;
				i2--;
				ai1[i2] = ai[k1];
			}
			for (i1 -= 2; i1 >= 0; i1 -= 2) {
				k1 -= 2;
				i2--;
				ai1[i2] = (ai[k1] & 0xfefeff) + (ai[k1 + 1] & 0xfefeff) >> 1;
			}

		}
		while ((l -= 2) >= 0) {
			int j1 = i + 1 >> 1 << 1;
			int l1 = l * i + j1;
			int j2 = (j1 >> 1) + (l >> 1) * ((i + 1 >> 1));
			if ((i & 1) != 0) {
				j1 -= 2;
				l1 -= 2;
				j2--;
				ai1[j2] = (ai[l1] & 0xfefeff) + (ai[l1 + i] & 0xfefeff) >> 1;
			}
			for (j1 -= 2; j1 >= 0; j1 -= 2) {
				l1 -= 2;
				j2--;
				// Pairs are averaged and then averaged again, each step dropping a low bit; an
				// averaged pixel's top byte is always zero.
				ai1[j2] = ((ai[l1] & 0xfefeff) + (ai[l1 + 1] & 0xfefeff) >> 1 & 0xfefeff) + ((ai[l1 + i] & 0xfefeff) + (ai[l1 + i + 1] & 0xfefeff) >> 1 & 0xfefeff) >> 1;
			}

		}
		return ai1;
	}
}
