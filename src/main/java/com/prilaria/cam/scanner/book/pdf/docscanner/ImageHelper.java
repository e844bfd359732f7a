package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A square convolution kernel with its divisor. computeConvolution3x3 applies a 3x3 kernel to
 * every inner pixel; the one-pixel border is copied unchanged.
 */
public class ImageHelper {

	public double[][] Matrix;
	public double Factor = 1;

	public ImageHelper(int size) {
		Matrix = new double[size][size];
	}

	public void applyConfig(double[][] config) {
		for (int row = 0; row < Matrix.length; row++) {
			for (int col = 0; col < Matrix.length; col++) {
				Matrix[row][col] = config[row][col];
			}
		}
	}

	/**
	 * Each inner pixel's red, green and blue become the kernel-weighted sum of its 3x3
	 * neighbourhood divided by Factor, clamped to 0..255. Alpha is kept.
	 */
	public static Bitmap computeConvolution3x3(Bitmap src, ImageHelper kernel) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] result = pixels.clone();

		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				double red = 0, green = 0, blue = 0;
				for (int row = 0; row < 3; row++) {
					for (int col = 0; col < 3; col++) {
						int pixel = pixels[(y + row - 1) * width + x + col - 1];
						red += Color.red(pixel) * kernel.Matrix[row][col];
						green += Color.green(pixel) * kernel.Matrix[row][col];
						blue += Color.blue(pixel) * kernel.Matrix[row][col];
					}
				}
				result[y * width + x] = Color.argb(Color.alpha(pixels[y * width + x]),
						clamp(red / kernel.Factor), clamp(green / kernel.Factor),
						clamp(blue / kernel.Factor));
			}
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		output.setPixels(result, 0, width, 0, 0, width, height);
		return output;
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}
