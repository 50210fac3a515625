/*
 * Hosts the game in a full-screen activity with a 320 by 50 dp banner strip above the game view,
 * and manages a rewarded video ad for it. Other code posts message 121 to the static handler to
 * show the ad and 122 to load another; the listener callbacks then report progress through the
 * static adState and adMode fields. Show and failure handling only take effect while the game
 * screen's loadingTimer is positive, and closing or failing stops that timer.
 */
package weldania.kangoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class ProjectMain extends Activity implements RewardedVideoAdListener {
	
	/**
	 * Shared with other code as plain static ints: adState is 0 at start, 1 on each load request,
	 * 2 when shown, 3 after a close or failure and 4 once rewarded; adMode is 0 at start, 1 while
	 * showing and 2 once no ad is playing.
	 */
	public static int adState, adMode;
	/**
	 * Set in onCreate on the main looper, so it is null until then and messages sent to it run on
	 * the UI thread.
	 */
	public static Handler handler;
	
	// 広告関係
	private AdView bannerView;
	private RewardedVideoAd rewardedVideoAd;
	private GameView gameView;  // ゲームのメイン画面
	/**
	 * getAdHeight reads this, so it only works after onCreate has set it.
	 */
	private static Activity activity;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;  // アクティビティを設定
		
		// 音量ボタン調整をこの画面から行うように設定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ステータスバーとタイトルバーを消して全画面にする
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		adState = 0;
		adMode  = 0;
		
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
				));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER);

		setContentView(rootLayout);  // XMLレイアウトを使わない場合
		
		// 上部のレイアウトを作成して追加する。
		LinearLayout adLayout = new LinearLayout(this);
		// At density 2.0 the strip is 640 by 100 pixels.
		int adWidth = dpToPx(this, 320);
		int adHeight = dpToPx(this, 50);
		
		adLayout.setLayoutParams(new LinearLayout.LayoutParams(adWidth, adHeight));
		rootLayout.addView(adLayout);  // 上部だけ開ける
		
		// バナー広告ビューを作成してレイアウトに追加する。
		bannerView = new AdView(this);
		bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		bannerView.setAdSize(AdSize.BANNER);
		
		adLayout.addView(bannerView);  // 上部だけ開ける
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerView.loadAd(adRequest);
		
		bannerView.setBackgroundColor(Color.BLACK);								

		// レイアウトにゲーム画面作成して追加する。
		gameView = new GameView(this);
		gameView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				));

		rootLayout.addView(gameView);		  // 上部以外を開ける
				
		// リワード広告の初期化
		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getApplicationContext());
		rewardedVideoAd.setRewardedVideoAdListener(this);
		// Starts the first load now so an ad may be ready when message 121 arrives.
		loadRewardedVideoAd();

		// 広告の表示要求(121)と読み込み要求(122)を処理する
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message message) {
				switch(message.what){
				// Show request: plays the ad only if one is loaded and a loading timer is running;
				// with none loaded it just sets adMode 2, and with no timer it does nothing.
				case 121:
					if(rewardedVideoAd.isLoaded()){
						if(gameView.mainScene.loadingTimer > 0) {
							ProjectMain.adMode = 1;
							ProjectMain.adState = 2;
							rewardedVideoAd.show();  // 表示できる場合は表示する。
						}
					} else {
						if(gameView.mainScene.loadingTimer > 0) {
							ProjectMain.adMode = 2;
						}
					}
					break;
				case 122:
					loadRewardedVideoAd();
					break;
				}
			}
		};		
	}
	
	// 広告を読み込む
	public void loadRewardedVideoAd(){
		// Does nothing before onCreate has created the ad object.
		if(rewardedVideoAd == null) return;
		// adState becomes 1 on every request; onRewarded later sets it to 4.
		adState = 1;
		rewardedVideoAd.loadAd( "YOUR_REWARDED_AD_UNIT_ID" , new AdRequest.Builder().build() );
	}
	
	/**
	 * Returns the standard banner height in pixels for the activity's screen density.
	 */
	public static int getAdHeight() {
		return AdSize.BANNER.getHeightInPixels(activity);
	}
	
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 50 dp at density 1.5 is 75.5, truncated to 75.
		return (int) (dp * density + 0.5);
	}		
	
	@Override
	public void onRewardedVideoAdClosed() {
		if(this.gameView == null) return;
		ScenarioScreen screen = gameView.mainScene;
		if(screen == null) return;
		// Acts only while loading. It stops the timer and sets adState 3, but keeps 4 if onRewarded
		// already set it.
		if(screen.loadingTimer > 0){
			ProjectMain.adMode = 2;
			screen.loadingTimer = 0;
			if(adState != 4) adState = 3;
		}
	}
	
	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		if(this.gameView == null) return;
		ScenarioScreen screen = gameView.mainScene;
		if(screen == null) return;
		switch(errorCode){
		case AdRequest.ERROR_CODE_NETWORK_ERROR :
			if(screen.loadingTimer > 0) {
				ProjectMain.adMode = 2;
				ProjectMain.adState = 5;
			}
		case AdRequest.ERROR_CODE_INTERNAL_ERROR :
			if(gameView.mainScene.loadingTimer > 0) {
				ProjectMain.adMode = 2;
				ProjectMain.adState = 6;
			}
			break;
		// No fill requests another ad straight away, which sets adState back to 1.
		case AdRequest.ERROR_CODE_NO_FILL :
			if(screen.loadingTimer > 0) {
				ProjectMain.adMode = 2;
			}
			loadRewardedVideoAd();
			return;
		}
		// Error codes other than no fill reach this point and stop a running timer. No fill returns
		// first and leaves the timer running.
		screen = gameView.mainScene;
		if(screen.loadingTimer > 0){
			screen.loadingTimer = 0;
			ProjectMain.adMode = 2;
			ProjectMain.adState = 3;
		}
	}		
	
	@Override
	public void onRewarded(RewardItem reward) {
		// onRewardedVideoAdClosed keeps this 4 rather than overwriting it with 3.
		ProjectMain.adState = 4;
	}
	
	// 使っていない。
	@Override
	public void onRewardedVideoAdLeftApplication() {}
	@Override
	public void onRewardedVideoAdLoaded() {}
	@Override
	public void onRewardedVideoAdOpened() {}
	@Override
	public void onRewardedVideoStarted() {}

	@Override
	public void onResume() {
		super.onResume();
		// Each lifecycle call is forwarded to both ad objects so they pause, resume and release
		// along with the activity.
		if(bannerView != null) bannerView.resume();
        if (rewardedVideoAd != null) rewardedVideoAd.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(bannerView != null) bannerView.pause();
		if (rewardedVideoAd != null)rewardedVideoAd.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(bannerView != null) bannerView.destroy();
		if (rewardedVideoAd != null) rewardedVideoAd.destroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("確認");
				builder.setMessage("終了しますか？");
				//終了する
				builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {				
						finish();
					}
				});
				//何もしない
				builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
                builder.setCancelable(true);
				builder.create().show();
				// Skipping super keeps this key-down from reaching the default back handling, so
				// only the dialog's positive button calls finish.
				return false;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
