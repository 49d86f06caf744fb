// Stand-in for the ads library's AdSize (the ad service is not part of this project): only the
// BANNER size that SuperFlyActivity asks for, in dp.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
