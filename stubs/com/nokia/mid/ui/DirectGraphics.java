// Stand-in for the Nokia UI API, which no package registry serves: only what GraphicsUtil calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	// Blends argb over the pixels inside the polygon of the n points read from the offsets.
	public void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int n, int argb) {
		int left = Integer.MAX_VALUE, top = left, right = -left, bottom = right;
		for (int i = 0; i < n; i++) {
			left = Math.min(left, x[xOffset + i]);
			right = Math.max(right, x[xOffset + i]);
			top = Math.min(top, y[yOffset + i]);
			bottom = Math.max(bottom, y[yOffset + i]);
		}
		int w = right - left, h = bottom - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] rgb = new int[w * h];
		// each edge that a ray from a pixel's centre crosses toggles it between clear and argb
		for (int p = 0; p < rgb.length; p++) {
			double px = left + p % w + 0.5, py = top + p / w + 0.5;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				int xi = x[xOffset + i], yi = y[yOffset + i], xj = x[xOffset + j], yj = y[yOffset + j];
				if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
					rgb[p] ^= argb;
				}
			}
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, 20);
	}
}
