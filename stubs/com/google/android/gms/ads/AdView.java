// Stand-in for the ad library's banner view: it takes a unit id and size and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String strAdUnitId) {
	}

	public void setAdSize(AdSize cAdSize) {
	}

	public void loadAd(AdRequest cRequest) {
	}

	public void destroy() {
	}
}
