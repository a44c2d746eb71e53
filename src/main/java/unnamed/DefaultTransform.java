package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The MIDP image utility: crops, flips, rotates and scales images through their ARGB pixels.
 */
public final class DefaultTransform extends ImageFactory {

	/**
	 * Crops to (cx, cy, cw, ch), mirrors left to right when flipH is not 0 and top to bottom when
	 * flipV is not 0, then turns clockwise by rotate degrees (90, 180 or 270).
	 */
	public ImageHolder transformImage(ImageHolder image, int cx, int cy, int cw, int ch, int flipH, int flipV, int rotate) {
		if (image.image == null || cw <= 0 || ch <= 0) {
			return image;
		}
		int[] src = new int[cw * ch];
		image.image.getRGB(src, 0, cw, cx, cy, cw, ch);
		// Normalises to 0–3 clockwise quarter turns. -90 gives 3, and 135 gives 1, since the
		// division truncates.
		int turns = ((rotate / 90) % 4 + 4) % 4;
		// Odd turns swap width and height.
		int w = (turns % 2 == 0) ? cw : ch;
		int h = (turns % 2 == 0) ? ch : cw;
		int[] dst = new int[w * h];
		for (int y = 0; y < ch; y++) {
			for (int x = 0; x < cw; x++) {
				// Flips choose the source pixel and the turn chooses the destination, so flipping
				// happens before rotating.
				int sx = flipH != 0 ? cw - 1 - x : x;
				int sy = flipV != 0 ? ch - 1 - y : y;
				int dx = x, dy = y;
				if (turns == 1) {
					// One turn sends (x, y) to (ch-1-y, x). With cw=3 and ch=2, pixel (0,0) lands
					// at (1,0).
					dx = ch - 1 - y;
					dy = x;
				} else if (turns == 2) {
					dx = cw - 1 - x;
					dy = ch - 1 - y;
				} else if (turns == 3) {
					dx = y;
					dy = cw - 1 - x;
				}
				dst[dy * w + dx] = src[sy * cw + sx];
			}
		}
		return new ImageHolder(Image.createRGBImage(dst, w, h, true));
	}

	public ImageHolder createImageFromPixels(int width, int height, int[] pixels) {
		return new ImageHolder(width, height, pixels);
	}

	public ImageHolder createImageFromStream(InputStream is) {
		return new ImageHolder(is);
	}

	/** Nearest-neighbour scaling; a width or height of 0 or less keeps the aspect ratio. */
	public ImageHolder scaleImage(ImageHolder image, int w, int h) {
		int sw = image.getWidth(), sh = image.getHeight();
		if (image.image == null || sw == 0 || sh == 0 || (w <= 0 && h <= 0)) {
			return image;
		}
		if (w <= 0) {
			// Keeps the aspect ratio: 200x100 with h=50 gives w=100. The result is never below 1.
			w = Math.max(1, sw * h / sh);
		} else if (h <= 0) {
			h = Math.max(1, sh * w / sw);
		}
		int[] src = new int[sw * sh];
		image.image.getRGB(src, 0, sw, 0, 0, sw, sh);
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Source index by integer division: scaling 4 to 2 takes columns 0 and 2.
				dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
			}
		}
		return new ImageHolder(Image.createRGBImage(dst, w, h, true));
	}
}
