/*
 * Hosts the game on a SurfaceView whose background thread runs a fixed-rate loop. Each pass reads
 * touch state, runs the current scene's update, which draws through the shared RenderContext, and
 * then sleeps until the next frame. A scene object is built on the first frame after a switch, as
 * flagged by sceneChanged, and its update result picks the next scene. The constructor fits a
 * 640x960 logical screen into the display, and onTouchEvent maps raw touches back into that space.
 * Surface callbacks start the thread and later stop and join it.
 */
package weldania.kangoku;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

//ゲーム画面（SurfaceViewクラス）
public class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private Context context;
	private Resources resources;
	private SurfaceHolder surfaceHolder;
	/**
	 * Holds the on-screen pixel size of the 640x960 game area, which is used to scale touches; the
	 * constructor's local of the same name holds the raw display size instead.
	 */
	private Point screenSize;
	private RenderContext canvasWrapper;
	private TouchState touchInput;
	private Thread gameThread;
	
	private boolean sceneChanged;
	//タイトル用シーンクラス
	public TitleScene titleScene;
	//ポロローグ用シーンクラス
	public PrologueScene prologueScene;
	//本編用シナリオクラス
	public ScenarioScreen mainScene;
	//エンディング用シーンクラス
	public EndingScreen endingScene;
	//セーブデータ
	public SaveData saveData;
	//サウンド管理クラス
	private SoundManager soundPlayer;
	//フレーム時間進行管理クラス
	public static FrameTimer frameTimer = new FrameTimer(45, false);
	//現在のシーン種別
	public Scene scene;
	//スレッド動作管理フラグ
	private static volatile boolean running = false;
	
	public GameView(Activity activity){
		super(activity);
		//コンテキストを取得する（重要ではある）
		context = activity;
		resources = activity.getResources();
		//端末のサーフェイスを取得し、コールバックを登録する
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		//画面サイズと広告サイズを取得
		int adHeight = ProjectMain.getAdHeight();
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();

		//コンテキストから画面サイズを取得する
		int offsetX = 0;
		int offsetY = 0;
		this.screenSize = new Point();
		display.getSize(screenSize);
		//広告サイズを画面サイズから除去
		screenSize.y = screenSize.y - adHeight;
		//上詰めで
		offsetY = 0;
		// A screen at least as tall for its width as 960:640 takes this branch.
		if (screenSize.y * 640 >= screenSize.x * 960){
			//画面の横幅に応じて、ゲーム画面の縦幅を決める
			int displayHeight = screenSize.y * 640 / screenSize.x;
			// Example: a 1080x2000 area left after the ad passes the test, so displayHeight =
			// 2000*640/1080 = 1185, the logical canvas is 640x1185, and the game area shows as
			// 1080x1620 from the top.
			canvasWrapper = new RenderContext(640, displayHeight, 640, 960, surfaceHolder);
			canvasWrapper.setOffset(0, 0);
			this.screenSize.x = screenSize.x;
			this.screenSize.y = screenSize.x * 960 / 640;
		}else{
			//画面の縦幅に応じて、ゲーム画面の横幅を決める
			int displayWidth = screenSize.x * 960 / screenSize.y;
			//中央揃えで
			offsetX = (displayWidth - 640) / 2;
			// Example: a 1200x1600 area fails the test, so displayWidth = 1200*960/1600 = 720,
			// offsetX = 40 centres the 640-wide area, and it shows as 1066x1600.
			canvasWrapper = new RenderContext(displayWidth, 960, 640, 960, surfaceHolder);
			canvasWrapper.setOffset(offsetX, offsetY);
			this.screenSize.x = screenSize.y * 640 / 960;
			this.screenSize.y = screenSize.y;
		}

		//タッチ入力クラスを初期化する
		touchInput = new TouchState();
		//描画系の初期化
		resources = activity.getResources();

		//サウンド管理クラス
		soundPlayer = new SoundManager(context);
		//現在のシーンを設定
		scene = Scene.TITLE;
		// Starting with sceneChanged set makes the first loop pass build the TitleScene.
		sceneChanged = true;
	}
	//スレッドの開始
	public void start(){
		// running is static and volatile, so the game thread sees surfaceDestroyed clear it and
		// then leaves its loop.
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}
	//タッチイベント
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if (touchInput == null) return true;
		//タッチイベント
		int action = event.getActionMasked();
		// マルチタッチイベント処理対応
		int tid = event.getActionIndex(); // タッチイベントID取得
		int pid = event.getPointerId(tid); // タッチ個別ID取得
		// Only pointer id 0 is tracked, so a second finger never changes touchActive or the
		// position.
		if(pid>0) return true; // 2つ以上のタッチは無視する
		// Presses set touchActive and releases clear it, while MOVE keeps it as it is; any other
		// action returns before the position is recorded.
		switch (action){
		case MotionEvent.ACTION_DOWN:
			// タップ開始処理
			touchInput.touchActive = true;
			break;
		case MotionEvent.ACTION_UP:
			// タップ終了処理
			touchInput.touchActive = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// 最初でないタッチの開始
			touchInput.touchActive = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 最初以外のタッチの終了
			touchInput.touchActive = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 移動の時はONのままにする
			break;
		default:
			return true; // その他のイベント
		}
		// タッチ位置を記録
		touchInput.currentX = (int)(event.getX(tid) * 640 / screenSize.x - canvasWrapper.getOffsetX());
		touchInput.currentY = (int)(event.getY(tid) * 960 / screenSize.y - canvasWrapper.getOffsetY());
		
		// ＊1つ目以外の処理も追加すること
		
		return true;
	}
	//実行処理
	@Override
	public void run(){
		while (running){
			frameTimer.markFrameStart();
			//タッチ入力の更新
			touchInput.update();
			//広告見せる時間
			if (ProjectMain.adMode == 1){
				// While adMode is 1, each pass calls waitFrames(300) and continues, so it runs no
				// scene update and skips the normal frame sleep.
				frameTimer.waitFrames(300);
				continue;
			}
			//シーンの種類ごとにループ処理を行う
			if (scene == Scene.GAMEEND){
				//アプリであれば、このメソッドが呼ばれる
				((Activity)context).finish();
				break;
				
			}else if (scene == Scene.TITLE){
				//タイトル画面
				if (sceneChanged){
					// A fresh SaveData is made every time the title is entered, and the later
					// scenes receive this same instance.
					saveData = new SaveData();
					titleScene = new TitleScene(resources, soundPlayer, saveData, context);
					sceneChanged = false;
				}
				scene = titleScene.update(canvasWrapper, touchInput, saveData);
				if (scene != Scene.TITLE) sceneChanged = true;
				
			}else if (scene == Scene.PROLOGUE){
				//ポロローグ画面
				if (sceneChanged){
					prologueScene = new PrologueScene(resources, soundPlayer);
					sceneChanged = false;
				}
				scene = prologueScene.update(canvasWrapper, touchInput, saveData);
				if (scene != Scene.PROLOGUE) sceneChanged = true;
				
			}else if (scene == Scene.MAIN){
				//メイン画面
				if (sceneChanged){
					mainScene = new ScenarioScreen(resources, context, saveData, soundPlayer);
					sceneChanged = false;
				}
				scene = mainScene.update(canvasWrapper, touchInput, saveData);
				if (scene != Scene.MAIN) sceneChanged = true;
				
			}else if (scene == Scene.ENDING1 || scene == Scene.ENDING2 || scene == Scene.ENDING){
				//エンディング画面
				if (sceneChanged){
					// ENDING1 builds the normal ending and ENDING2 the true one; while it runs,
					// EndingScreen returns ENDING, so later frames reuse the same object.
					if (scene == Scene.ENDING1) endingScene = new EndingScreen(resources, soundPlayer, false);
					else if (scene == Scene.ENDING2) endingScene = new EndingScreen(resources, soundPlayer, true);
					sceneChanged = false;
				}
				scene = endingScene.update(canvasWrapper, touchInput, saveData);
				// The test is against ENDING, not ENDING1 or ENDING2, so the ENDING result of the
				// first frame keeps sceneChanged false and the ending is not rebuilt.
				if (scene != Scene.ENDING) sceneChanged = true;
			}
			
			//フレーム間の待機
			frameTimer.sleepToNextFrame();
		}
	}
	//サーフェイスの状態に関するコールバック関数（SurfaceHolder.Callback）
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is started each time a surface is created, and surfaceDestroyed joins the
		// previous thread before that happens.
		if(canvasWrapper!=null) canvasWrapper.resetDrawing();
		start();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the loop and joins its thread, so a new surface never runs a second loop and the
		// shared timer below is no longer in use. Then waits up to 500 frames for RenderContext to
		// release the canvas it locked.
		canvasWrapper.drawing= true;
		Thread thread = gameThread;
		gameThread = null;
		int i = 0;
		running = false;
		try { thread.join(); } catch (InterruptedException e) { }
		//描画中のキャンバスが解放されるまで待つ（最大500回）
		while(canvasWrapper.canvas!=null && i < 500){
			i++;
			frameTimer.markFrameStart();
			//フレーム間の待機
			frameTimer.sleepToNextFrame();
		}
		if(canvasWrapper.canvas!=null){
			try {
				// A canvas still locked after the wait is posted here; any IllegalStateException
				// is ignored, and the reference is cleared either way.
				canvasWrapper.holder.unlockCanvasAndPost(canvasWrapper.canvas);
			} catch (IllegalStateException e) {
			}
			canvasWrapper.canvas = null;
		}
	}
}
