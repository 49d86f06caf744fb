// Stand-in for the ads library's AdView (the ad service is not part of this project): a plain
// solid placeholder that takes the place of a banner of its AdSize. It loads and shows no ads.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		setBackgroundColor(Color.GRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec),
				resolveSize((int) (adSize.height * density), heightMeasureSpec));
	}

	/**
	 * Does nothing; the real one loads an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
