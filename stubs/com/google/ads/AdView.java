// Stand-in for the ad service's banner view: the ad service is not rebuilt here. It lets the
// layout inflate and loadAd be called, and shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The body is empty, unlike the real AdView, which fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
