// Stand-in for the ad library's banner view: it keeps its unit id and size and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private String m_strAdUnitId;
	private AdSize m_cAdSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String strAdUnitId) {
		m_strAdUnitId = strAdUnitId;
	}

	public void setAdSize(AdSize cAdSize) {
		m_cAdSize = cAdSize;
	}

	public void loadAd(AdRequest cRequest) {
	}

	public void destroy() {
	}
}
