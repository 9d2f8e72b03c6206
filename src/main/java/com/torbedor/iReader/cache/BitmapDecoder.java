/*
 * Decodes bitmaps from files, byte arrays or streams, optionally downsampled and scaled to fit
 * inside a width by height box while keeping the aspect ratio. Each sized decode reads the bounds
 * first, derives the target with computeTargetSize, picks a power-of-two sample size, and then
 * scales down any result that is still too large. Out-of-memory errors yield null.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
	Bitmap decodeStream(InputStream input, Config defaultConfig, int width, int height) {
		Bitmap bitmap = null;

		try {
			// Reads input.available() bytes and decodes them as a byte array; the stream is closed
			// in every case, and a failed close also returns null.
			byte[] b = CacheUtils.readBytes(input, input.available());
			bitmap = decodeByteArray(b, defaultConfig, width, height);
		} catch (Exception e) {
			bitmap = null;
		} catch (OutOfMemoryError oom) {
			bitmap = null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					bitmap = null;
				}
			}

		}
		return bitmap;
	}

	public Bitmap decodeFile(String filePath, Config defaultConfig, int width,
							 int height) {
		try {
			if (filePath == null || filePath.equals("")) {
				return null;
			}
			File file = new File(filePath);
			if (!file.exists()) {
				return null;
			}

			Bitmap b;
			Options o = new Options();

			// A zero width or height decodes at full size with defaultConfig; the sized branch
			// leaves the preferred config at its default.
			if (width == 0 || height == 0) {
				o.inPreferredConfig = defaultConfig;
				b = BitmapFactory.decodeFile(filePath, o);
			} else {
				o.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(filePath, o);

				int outW = o.outWidth;
				int outH = o.outHeight;
				int desiredW = computeTargetSize(width, height, outW, outH);
				int desiredH = computeTargetSize(height, width, outH, outW);
				o.inJustDecodeBounds = false;
				o.inSampleSize = calculateInSampleSize(outW, outH, desiredW,
						desiredH);

				b = BitmapFactory.decodeFile(filePath, o);

				// A computed size that truncates to 0 falls back to the requested size, so
				// createScaledBitmap gets a positive size.
				if (desiredW == 0) {
					desiredW = width;
				}
				if (desiredH == 0) {
					desiredH = height;
				}

				if (b != null && (b.getWidth() > desiredW || b.getHeight() > desiredH)) {
					Bitmap scaleBitmap = Bitmap.createScaledBitmap(b, desiredW, desiredH, true);
					b.recycle();
					b = scaleBitmap;
				}
			}
			return b;
		} catch (OutOfMemoryError oom) {
			return null;
		}
	}

	public Bitmap decodeByteArray(byte[] b, Config defaultConfig, int width,
								  int height) {
		Bitmap bitmap = null;
		Options o = new Options();
		try {

			if (width == 0 || height == 0) {
				o.inPreferredConfig = defaultConfig;
				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, o);
			} else {
				o.inJustDecodeBounds = true;

				BitmapFactory.decodeByteArray(b, 0, b.length, o);

				int outW = o.outWidth;
				int outH = o.outHeight;
				int desiredW = computeTargetSize(width, height, outW, outH);
				int desiredH = computeTargetSize(height, width, outH, outW);
				o.inJustDecodeBounds = false;
				o.inSampleSize = calculateInSampleSize(outW, outH, desiredW,
						desiredH);
				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, o);

				if (desiredW == 0) {
					desiredW = width;
				}
				if (desiredH == 0) {
					desiredH = height;
				}

				if (bitmap != null && (bitmap.getWidth() > desiredW || bitmap.getHeight() > desiredH)) {
					Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, desiredW, desiredH, true);
					// The recycle call is guarded so that an error there still returns the scaled
					// copy.
					try {
						bitmap.recycle();
					} catch (OutOfMemoryError error) {
					}
					bitmap = scaleBitmap;
				}
			}
		} catch (OutOfMemoryError oom) {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Returns the largest power of two not above the smaller source-to-target ratio, so the
	 * decoded image stays at least the target size. For example, for 1000x1000 to 200x200 the
	 * ratios are 5 and 5, the size goes 1, 2, 4 and stops before 8, so 4 decodes 250x250, which is
	 * later scaled to 200x200.
	 */
	private int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth,
									  int reqHeight) {
		float inSampleSize = 1;

		// Calculate ratios of height and width to requested height and width
		double widthRatio = srcWidth / (double) reqWidth;
		double heightRatio = srcHeight / (double) reqHeight;
		// Choose the smallest ratio as inSampleSize value, this will guarantee
		// a final image with both dimensions larger than or equal to the
		// requested height and width.
		double multiple = Math.min(widthRatio, heightRatio);

		while (inSampleSize * 2 <= multiple)
			inSampleSize *= 2;

		return (int) inSampleSize;
	}

	/**
	 * Fits the image into dw by dh keeping the aspect ratio; it is called once for width and once,
	 * with arguments swapped, for height. For example, for an image 400 wide and 800 high in a
	 * 200x300 box, the ratio is 2 and 200*2 > 300, so the width is 300/2 = 150; the swapped call
	 * has ratio 0.5 and 300*0.5 <= 200, so the height is 300.
	 */
	private static int computeTargetSize(int dw, int dh, int imageWidth,
										 int imageHeight) {
		if (dw == 0 && dh == 0) {
			return imageWidth;
		} else if (dw == 0) {
			double scale = (double) dh / (double) imageHeight;
			return (int) (imageWidth * scale);
		} else if (dh == 0) {
			return dw;
		} else {
			double ratio = (double) imageHeight / (double) imageWidth;

			if (dw * ratio > dh) {
				return (int) (dh / ratio);
			} else {
				return dw;
			}
		}
	}
}
