// Stand-in for the ad service's banner: a plain solid bar once an ad is loaded.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void loadAd(AdRequest request) { setBackgroundColor(Color.rgb(255, 160, 0)); }
}
