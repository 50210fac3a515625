// Stand-in for the ad SDK's rewarded video: plays nothing, and reports a loaded video as
// watched to the end (reward, then closed). It is unloaded until the next load.
package com.google.android.gms.ads.o;

import com.google.android.gms.ads.AdRequest;

public class b_2 {
	private c listener;
	private boolean loaded;

	public void a(c listener) {
		this.listener = listener;
	}

	// load
	public void a(String adUnitId, AdRequest request) {
		loaded = true;
	}

	// is loaded
	public boolean X() {
		return loaded;
	}

	// show
	public void Y() {
		if (!loaded) return;
		loaded = false;
		if (listener == null) return;
		listener.a(new a_2());
		listener.O();
	}

	// resume
	public void H() {}

	// pause
	public void e() {}

	public void destroy() {}
}
