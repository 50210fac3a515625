// Stand-in for the ad SDK's rewarded-video listener interface, as ProjectMain implements it.
package com.google.android.gms.ads.o;

public interface c {
	// closed
	void O();

	// failed to load, with the error code
	void d(int errorCode);

	// rewarded
	void a(a_2 reward);

	void l();

	void n();

	void D();

	void U();
}
