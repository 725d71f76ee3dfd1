/**
 * Keeps a primary and a secondary pixel layer of one shared width and height, each in slot 0 of a
 * holder array, plus per-layer mip chains built on demand. Setting a layer while the other is
 * present resamples through WF3DM.resample so both keep the same size, and clears that layer's mip
 * cache. getPrimaryMip and getSecondaryMip fill missing levels by repeated halveImage calls, with
 * level sizes from getMipWidth/getMipHeight rounding odd sizes up.
 */
public final class WF3DImg {

	private int width;
	private int height;
	private int primaryPixels[][] = new int[1][];
	private int secondaryPixels[][] = new int[1][];
	private int primaryMips[][];
	private int secondaryMips[][];

	/**
	 * Adopts both sources' fp holder arrays by reference, so later writes to slot 0 land in those
	 * arrays; the size comes from primary.gr alone.
	 */
	public void load(bob1 primary, bob1 secondary) {
		width = primary.gr.width;
		height = primary.gr.height;
		primaryPixels = primary.fp;
		secondaryPixels = secondary.fp;
		secondaryMips = null;
		primaryMips = null;
	}

	public void setPrimaryPixels(int newWidth, int newHeight, int pixels[]) {
		if (hasSecondaryPixels()) {
			// The primary defines the size: a non-empty primary of a new size resamples the
			// secondary, e.g. 64x64 down to 32x32 into a 1024-entry array, while an empty primary
			// keeps the old size.
			if (pixels != null && pixels.length > 0 && (newWidth != width || newHeight != height)) {
				secondaryPixels[0] = WF3DM.resample(secondaryPixels[0], new int[newWidth * newHeight], width, newWidth, 0, 0, width, height, 0, 0, newWidth, newHeight);
				secondaryMips = null;
				width = newWidth;
				height = newHeight;
			}
		} else {
			width = newWidth;
			height = newHeight;
		}
		primaryPixels[0] = pixels;
		primaryMips = null;
	}

	public void setSecondaryPixels(int newWidth, int newHeight, int pixels[]) {
		if (hasPrimaryPixels()) {
			// Here the existing size wins and the incoming secondary is resampled to it.
			if (pixels != null && pixels.length > 0 && (newWidth != width || newHeight != height)) {
				pixels = WF3DM.resample(pixels, new int[width * height], newWidth, width, 0, 0, newWidth, newHeight, 0, 0, width, height);
			}
		} else {
			width = newWidth;
			height = newHeight;
		}
		secondaryPixels[0] = pixels;
		secondaryMips = null;
	}

	public boolean hasPrimaryPixels() {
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

	public int[] getPrimaryMip(int level) {
		if (!hasPrimaryPixels()) {
			return null;
		}
		if (primaryMips == null) {
			primaryMips = new int[level + 1][];
			primaryMips[0] = primaryPixels[0];
		}
		if (primaryMips.length < level + 1) {
			int grown[][] = new int[level + 1][];
			for (int j = primaryMips.length; --j >= 0;)
				grown[j] = primaryMips[j];
			primaryMips = grown;
		}
		// Level 0 is the primary array itself; levels are filled from the first empty one up to
		// the requested level, each halved from the one before, e.g. 5x3 gives 3x2 at level 1 and
		// 2x1 at level 2.
		if (primaryMips[level] == null) {
			int k;
			for (k = 0; primaryMips[k] != null; k++);
			for (; k <= level; k++) {
				primaryMips[k] = halveImage(primaryMips[k - 1], null, getMipWidth(k - 1), getMipHeight(k - 1));
			}
		}
		return primaryMips[level];
	}

	public int[] getSecondaryMip(int level) {
		if (!hasSecondaryPixels()) {
			return null;
		}
		if (secondaryMips == null) {
			secondaryMips = new int[level + 1][];
			secondaryMips[0] = secondaryPixels[0];
		}
		if (secondaryMips.length < level + 1) {
			int grown[][] = new int[level + 1][];
			for (int j = secondaryMips.length; --j >= 0;)
				grown[j] = secondaryMips[j];
			secondaryMips = grown;
		}
		if (secondaryMips[level] == null) {
			int k;
			for (k = 0; secondaryMips[k] != null; k++);
			for (; k <= level; k++) {
				secondaryMips[k] = halveImage(secondaryMips[k - 1], null, getMipWidth(k - 1), getMipHeight(k - 1));
			}
		}
		return secondaryMips[level];
	}

	public int getMipWidth(int level) {
		int size;
		// Each level rounds up: 5 becomes 3, then 2, then 1, and stays 1.
		for (size = width; level > 0; size = size + 1 >> 1) {
			level--;
		}
		return size;
	}

	public int getMipHeight(int level) {
		int size;
		for (size = height; level > 0; size = size + 1 >> 1) {
			level--;
		}
		return size;
	}

	// Box-filters to half size; the 0xfefeff masks keep each channel's sum from spilling into its neighbour when halved
	public static int[] halveImage(int src[], int dst[], int width, int height) {
		if (dst == null) {
			dst = new int[(width + 1 >> 1) * (height + 1 >> 1)];
		}
		int row = height + 1 >> 1 << 1;
		// An odd height leaves a last unpaired row, averaged only horizontally, and with an odd
		// width its last pixel is copied as is; e.g. for 5x3, dst[5] = src[14] and dst[4] averages
		// src[12] and src[13].
		if ((height & 1) != 0) {
			row -= 2;
			int col = width + 1 >> 1 << 1;
			int srcIndex = row * width + col;
			int dstIndex = (col >> 1) + (row >> 1) * (width + 1 >> 1);
			if ((width & 1) != 0) {
				col -= 2;
				srcIndex -= 2;
				dstIndex--;
				dst[dstIndex] = src[srcIndex];
			}
			for (col -= 2; col >= 0; col -= 2) {
				srcIndex -= 2;
				dstIndex--;
				dst[dstIndex] = (src[srcIndex] & 0xfefeff) + (src[srcIndex + 1] & 0xfefeff) >> 1;
			}

		}
		while ((row -= 2) >= 0) {
			int col = width + 1 >> 1 << 1;
			int srcIndex = row * width + col;
			int dstIndex = (col >> 1) + (row >> 1) * (width + 1 >> 1);
			// An unpaired last column is averaged only vertically, e.g. for 5x3, dst[2] from
			// src[4] and src[9].
			if ((width & 1) != 0) {
				col -= 2;
				srcIndex -= 2;
				dstIndex--;
				dst[dstIndex] = (src[srcIndex] & 0xfefeff) + (src[srcIndex + width] & 0xfefeff) >> 1;
			}
			for (col -= 2; col >= 0; col -= 2) {
				srcIndex -= 2;
				dstIndex--;
				dst[dstIndex] = ((src[srcIndex] & 0xfefeff) + (src[srcIndex + 1] & 0xfefeff) >> 1 & 0xfefeff) + ((src[srcIndex + width] & 0xfefeff) + (src[srcIndex + width + 1] & 0xfefeff) >> 1 & 0xfefeff) >> 1;
			}

		}
		return dst;
	}
}
