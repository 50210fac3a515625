package weldania.kangoku;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;

import java.util.Scanner;

public class ScenarioScreen {

	/**
	 * Set by #puzzle and cleared by #move, #baseposition and #closepuzzle; while set it is drawn
	 * over the background and, when no item is being viewed, takes the play-area input instead of
	 * the tap regions.
	 */
	private PuzzleScreen puzzle;
	/**
	 * Number of hints of the loaded script, refreshed by loadHints; it bounds every loop over
	 * watchedFlags and hintBoxes, which hold three entries, so scripts are expected to declare at
	 * most three hints.
	 */
	private int hintCount;
	private Scene sceneId;				//次のシーン
	private int hintDialog;				//0:なし 1～3:閲覧確認 11～:閲覧可能通知
	/**
	 * Frames the "hint now available" notice (hintDialog 11 and up) ignores taps, so the tap that
	 * ended the ad cannot close it at once; set to 20 on a successful ad result.
	 */
	private int hintDialogWait;
	/**
	 * Frame counter of the loading animation; 1 starts it when "yes" is tapped in the hint dialog
	 * and 0 stops it, and it stays nonzero between frames so the loading display keeps showing
	 * after adMode is cleared.
	 */
	public int loadingTimer;
	/**
	 * Text shown in the speech area; a #message command, a watched hint or an ad result replaces
	 * it, and #endmessage, a tap during #key or #move clears it.
	 */
	private MessageText message;
	private Resources resources;
	private Context context;
	private String packageName;

	private Bitmap itemButton;
	private Bitmap noItemButton;
	private Bitmap selectedButton;
	private Bitmap serifArea;
	private Bitmap lookButton;
	private Bitmap menuButton;
	private Bitmap tutorialImage;
	private Bitmap tutorialImage2;
	/**
	 * Index 0 is the no-hint button, 1 the normal button, and 2..7 the watched overlays grouped by
	 * hint count (one for 1 hint, two for 2, three for 3), picked by the power-of-two offset in
	 * update.
	 */
	private Bitmap[] hintButtons;
	private Bitmap[] watchIcons;
	private Bitmap[] hintSelectButtons;
	private Bitmap loadingIcon;
	/**
	 * Per-hint watched state for the loaded script, filled from SaveData by loadHints and set
	 * directly when an ad completes.
	 */
	private boolean[] watchedFlags;

	private ImageSet backgroundImage;		//シーン画像
	private ScriptLoader scriptReader;
	private ButtonFlash touchEffect;		//タッチエフェクト
	private StringTable itemList;
	private SoundManager soundPlayer;

	/**
	 * fadeLevel counts down from fadeTotal one step per runScript call; their ratio is the alpha
	 * of the old background drawn as overlay.
	 */
	private int fadeLevel;
	private int fadeTotal;
	/**
	 * Nonzero while a #key pause is waiting for a tap; runScript stops at the next line until
	 * update clears it.
	 */
	private int keyWait;
	/**
	 * Frames left from #wait; both runScript and the input block hold while it is positive.
	 */
	private int waitTimer;

	/**
	 * When true, reaching the end of a script block saves SaveData together with the item slots.
	 */
	private boolean autoSave;
	/**
	 * When false, reloadScreen does nothing, so flag changes do not swap the scene image until
	 * #autoscreenreload or a fade turns it back on.
	 */
	private boolean autoReload;
	private boolean hintMenuOpen;
	private boolean menuOpen;
	private boolean titleConfirm;		//タイトルに戻っていいかの確認をしているか
	private boolean endConfirm;			//終了していいかの確認をしているか
	private int tutorialFlag;			//チュートリアル表示
	/**
	 * Shared dimming step for the hint list and the menu, raised by one per drawn frame up to 5
	 * (alpha 180) and reset once both are closed.
	 */
	private int dimLevel;

	/**
	 * Fixed sprites for the first four script regions; a look button is drawn and tappable only
	 * where buttonLabels at the same index is non-null.
	 */
	private Sprite[] lookBoxes;
	private Sprite menuButtonBox;
	private Sprite hintButtonBox;
	private Sprite[] hintBoxes;
	/**
	 * Eight item slots; state is an index into itemList and subState is 1 when the slot holds an
	 * item and 0 when it is empty.
	 */
	private Sprite[] itemBoxes;

	/**
	 * buttonLabels, buttonRects and buttonConditions are parallel arrays sized by getRegionCount;
	 * entries 0..3 belong to the look buttons and entries from 4 on are scene tap regions.
	 */
	private String[] buttonLabels;
	private Rect[] buttonRects;
	/**
	 * A null entry means the region is always active; otherwise it names a flag that must be set,
	 * or absent when it starts with "!".
	 */
	private String[] buttonConditions;

	/**
	 * Loads all bitmaps once, restores the item slots from the save, then loads the script of
	 * data.note; the scene_in section is only queued here and first runs inside the next update.
	 */
	public ScenarioScreen(Resources resources, Context context, SaveData data, SoundManager soundPlayer){
		this.resources = resources;
		this.context = context;
		this.packageName = context.getPackageName();
		itemButton = BitmapFactory.decodeResource(resources, R.drawable.sys_itembutton);
		noItemButton = BitmapFactory.decodeResource(resources, R.drawable.sys_noitembutton);
		selectedButton = BitmapFactory.decodeResource(resources, R.drawable.sys_selectedbutton);
		serifArea = BitmapFactory.decodeResource(resources, R.drawable.sys_serifarea);
		lookButton = BitmapFactory.decodeResource(resources, R.drawable.sys_lookbutton);
		menuButton = BitmapFactory.decodeResource(resources, R.drawable.sys_menubutton);
		tutorialImage = BitmapFactory.decodeResource(resources, R.drawable.sys_tutorial);
		tutorialImage2 = BitmapFactory.decodeResource(resources, R.drawable.sys_tutorial2);

		hintButtons = new Bitmap[8];
		hintButtons[0] = BitmapFactory.decodeResource(resources, R.drawable.sys_hintbutton_nohint);
		hintButtons[1] = BitmapFactory.decodeResource(resources, R.drawable.sys_hintbutton);
		hintButtons[2] = BitmapFactory.decodeResource(resources, R.drawable.sys_hintbutton_1_1);
		hintButtons[3] = BitmapFactory.decodeResource(resources, R.drawable.sys_hintbutton_2_1);
		hintButtons[4] = BitmapFactory.decodeResource(resources, R.drawable.sys_hintbutton_2_2);
		hintButtons[5] = BitmapFactory.decodeResource(resources, R.drawable.sys_hintbutton_3_1);
		hintButtons[6] = BitmapFactory.decodeResource(resources, R.drawable.sys_hintbutton_3_2);
		hintButtons[7] = BitmapFactory.decodeResource(resources, R.drawable.sys_hintbutton_3_3);

		watchIcons = new Bitmap[5];
		watchIcons[0] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint_watchicon1);
		watchIcons[1] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint_watchicon2);
		watchIcons[2] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint_watchicon3);
		watchIcons[3] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint_watchicon4);
		watchIcons[4] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint_watchicon5);

		hintSelectButtons = new Bitmap[6];
		hintSelectButtons[0] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint1button);
		hintSelectButtons[1] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint2button);
		hintSelectButtons[2] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint3button);
		hintSelectButtons[3] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint1button_watched);
		hintSelectButtons[4] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint2button_watched);
		hintSelectButtons[5] = BitmapFactory.decodeResource(resources, R.drawable.sys_hint3button_watched);

		loadingIcon = BitmapFactory.decodeResource(resources, R.drawable.sys_loadingicon);

		watchedFlags = new boolean[3];
		for(int i=0; i<3; i++){
			watchedFlags[i] = false;
		}

		backgroundImage = new ImageSet();
		scriptReader = new ScriptLoader(packageName, resources);
		touchEffect = new ButtonFlash(resources);
		itemList = new StringTable(resources, R.raw.itemlist);
		this.soundPlayer = soundPlayer;

		fadeLevel = 0;
		fadeTotal = 0;
		keyWait = 0;
		waitTimer = 0;
		autoSave = true;
		autoReload = true;
		hintMenuOpen = false;
		menuOpen = false;
		titleConfirm = false;
		endConfirm = false;
		tutorialFlag = 0;
		dimLevel = 0;

		lookBoxes = new Sprite[4];
		lookBoxes[0] = new Sprite(1, 429, 750, 206, 65, 0);
		lookBoxes[1] = new Sprite(1, 535, 821, 100, 64, 2);
		lookBoxes[2] = new Sprite(1, 429, 891, 206, 65, 3);
		lookBoxes[3] = new Sprite(1, 429, 821, 100, 64, 1);
		menuButtonBox = new Sprite(2, 535, 645, 100, 100, 0);
		hintButtonBox = new Sprite(2, 429, 645, 100, 100, 0);
		hintBoxes = new Sprite[3];

		itemBoxes = new Sprite[8];
		for(int i=0; i<8; i++){
			// Lays slots out in two rows of four at a 106 px pitch; for slot 5, x = 1*106+5 = 111
			// and y = 1*106+750 = 856.
			itemBoxes[i] = new Sprite(0, i % 4 * 106 + 5, i / 4 * 106 + 750, 100, 100, 0);
			itemBoxes[i].setState(data.itemStates[i]);
			itemBoxes[i].setSubState(data.itemSubStates[i]);
			if(data.itemSubStates[i] > 0){
				// Only held slots load an icon, whose drawable name is the itemList value for the
				// stored item index.
				itemBoxes[i].loadBitmap(resources, resources.getIdentifier(itemList.valueAt(data.itemStates[i]), "drawable", packageName));
			}
		}

		scriptReader.load(data.note);
		// loadHints must follow load so the hint count and watched flags belong to the newly
		// loaded script.
		loadHints(data);
		buttonLabels = new String[scriptReader.getRegionCount()];
		buttonRects = new Rect[scriptReader.getRegionCount()];
		buttonConditions = new String[scriptReader.getRegionCount()];
		scriptReader.loadRegions(buttonLabels, buttonRects, buttonConditions);
		// Region arrays are filled before reloadScreen, which picks background or portrait for the
		// loaded view.
		reloadScreen(data);
		if(scriptReader.hasSection("scene_in")){
			scriptReader.loadSection("scene_in");
		}
	}

	//現在行以降で、同じ階層にある指定の命令の行を探す
	public int findLine(String prefix){
		// Scans forward from the line after the cursor, counting nested lines that start with "if"
		// (ifdef, ifndef, ifselect, ifhave) so only a match at the same level counts. An endif at
		// level 0 returns that line when it is what was asked for; otherwise it ends the current
		// block and gives -1. For example findLine("else") in a block without else hits the
		// closing endif and returns -1, so callers then ask for "endif".
		int line = scriptReader.cursor + 1;
		int depth = 0;
		while(true){
			String[] lines = scriptReader.currentBlock;
			if(line >= lines.length){
				return -1;
			}
			if(depth == 0 && lines[line].startsWith(prefix)){
				return line;
			}
			if(lines[line].startsWith("if")){
				depth++;
			}
			if(lines[line].startsWith("endif") && --depth < 0){
				return -1;
			}
			line++;
		}
	}

	public Scene update(RenderContext g, TouchState touch, SaveData data){
		// Reset on every frame; runScript or a menu confirmation below may replace it before it is
		// returned.
		sceneId = Scene.MAIN;

		//動画広告の読み込み中表示
		if((ProjectMain.adMode == 2 || loadingTimer > 0) && ProjectMain.adState == 1){
			// Shown only while ProjectMain.adState is 1. Returns early when the viewer cancels or a hint
			// confirmation is pending, so the script does not run on those frames.
			g.beginDraw();
			g.setARGB(255, 0, 0, 0);
			g.fillRect(0, 0, 640, 960);
			int frame = loadingTimer;
			// Picks a 120x120 cell of the loading icon sheet from frame % 19; frame 10 gives
			// column 10/4 = 2 and row 10%4 = 2, frame 18 gives column 4, row 2.
			int column = frame % 19 / 4;
			int row = frame % 19 % 4;
			g.drawBitmapRegion(loadingIcon, 260, 420, 120, 120, column * 120, row * 120, 120, 120);
			loadingTimer++;
			// Looping back from 627 to 608 keeps the timer at or above 608, so the long-wait text
			// stays on screen once it has appeared.
			if(loadingTimer >= 627){
				loadingTimer = 608;
			}
			g.setTextSize(32);
			g.setARGB(255, 255, 255, 255);
			// Cancelling by tap is only accepted from timer value 76 on, and the extra lines
			// appear from 608.
			if(loadingTimer >= 76){
				g.drawText("\u753b\u9762\u30bf\u30c3\u30d7\u3067\u30ad\u30e3\u30f3\u30bb\u30eb", 144, 590);
				if(loadingTimer >= 608){
					g.setTextSize(28);
					g.drawText("\u8aad\u307f\u8fbc\u307f\u306b\u6642\u9593\u304c\u304b\u304b\u3063\u3066\u304a\u308a\u307e\u3059\u3002", 89, 686);
					g.drawText("\u901a\u4fe1\u901f\u5ea6\u306e\u826f\u3044\u74b0\u5883\u3067\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002", 75, 722);
					g.drawText("\u306a\u304a\u3001\u3057\u3070\u3089\u304f\u30b2\u30fc\u30e0\u3092\u7d9a\u3051\u3066\u304b\u3089", 96, 773);
					g.drawText("\u30d2\u30f3\u30c8\u6a5f\u80fd\u3092\u4f7f\u7528\u3059\u308b\u3068", 166, 809);
					g.drawText("\u8aad\u307f\u8fbc\u307f\u304c\u5b8c\u4e86\u3057\u3066\u3044\u308b\u5834\u5408\u304c\u3042\u308a\u307e\u3059\u3002", 61, 845);
				}
				if(touch.touchReleased){
					ProjectMain.adMode = 0;
					loadingTimer = 0;
					hintDialog = 0;
					g.endDraw();
					return sceneId;
				}
			}
			g.setColor(Color.BLACK);
			g.fillMargins();
			g.endDraw();
			if(hintDialog > 0){
				Handler handler = ProjectMain.handler;
				handler.sendMessage(handler.obtainMessage(121));
				return sceneId;
			}
		}

		//動画広告の結果
		if(ProjectMain.adMode == 2){
			// adMode is cleared even for an unlisted result. loadingTimer and adState are then
			// kept, so the loading display above decides the next frames.
			ProjectMain.adMode = 0;
			// adState values 4, 3, 5 and 6 finish the ad request; any other value leaves finished
			// false so loadingTimer, adState and the loading display are kept.
			int result = ProjectMain.adState;
			boolean finished = true;
			// A completed ad records the hint index in SaveData so loadHints restores it later,
			// and turns hintDialog 1..3 into the notice value 11..13.
			if(result == 4){
				if(message != null){
					message.visibleCount = 0;
				}
				data.addEntry(scriptReader.getScriptName(), hintDialog - 1);
				watchedFlags[hintDialog - 1] = true;
				hintDialog = hintDialog + 10;
				hintDialogWait = 20;
			}else if(result == 3){
				message = new MessageText("\u30ad\u30e3\u30f3\u30bb\u30eb\u3055\u308c\u307e\u3057\u305f\u3002");
				hintDialog = 0;
			}else if(result == 5){
				message = new MessageText("\u901a\u4fe1\u30a8\u30e9\u30fc\u3067\u3059\u3002\n\u901a\u4fe1\u74b0\u5883\u3092\u78ba\u8a8d\u3057\u3066\u3001\n\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
				hintDialog = 0;
			}else if(result == 6){
				message = new MessageText("\u52d5\u753b\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\u30a2\u30d7\u30ea\u3092\u4e00\u65e6\u7d42\u4e86\u3059\u308b\u3068\u3001\n\u6539\u5584\u3059\u308b\u5834\u5408\u304c\u3042\u308a\u307e\u3059\u3002");
				hintDialog = 0;
			}else{
				finished = false;
			}
			// Only a finished result resets the loading state and sends message 122 to
			// ProjectMain.handler.
			if(finished){
				loadingTimer = 0;
				ProjectMain.adState = 0;
				Handler handler = ProjectMain.handler;
				handler.sendMessage(handler.obtainMessage(122));
			}
		}

		// Running the script before input means commands executed this frame (a #key, a fade, a
		// new view) already govern how this frame's taps are handled.
		runScript(data);

		boolean skipDraw = false;
		// No input is taken while a fade or wait is running, so taps during transitions are
		// dropped.
		if(fadeLevel <= 0 && waitTimer <= 0){
			if(keyWait > 0){
				// A tap anywhere ends a #key pause and removes the message it was showing.
				if(touch.isTappedIn(0, 0, 640, 960)){
					keyWait = 0;
					if(message != null){
						message = null;
					}
				}
			}else if(tutorialFlag > 0){
				// Within each hundred the value climbs to 30 unaided; a tap then adds 70, so 30
				// becomes 100 and 130 becomes 200, and from 200 it climbs to 230 and is reset to
				// 0.
				if(tutorialFlag % 100 < 30){
					tutorialFlag = tutorialFlag + 1;
				}else if(tutorialFlag >= 200){
					tutorialFlag = 0;
				}else if(touch.isTappedIn(0, 0, 640, 960)){
					tutorialFlag = tutorialFlag + 70;
				}
			}else if(hintDialog > 0){
				// Values 1..3 are the yes/no confirmation for hint hintDialog-1; higher values are
				// the notice shown after an ad finished.
				if(hintDialog <= 10){
					if(touch.isTappedIn(152, 480, 144, 88)){
						if(message != null){
							message.visibleCount = 0;
						}
						// Setting loadingTimer and adMode 2 makes the loading block at the top of
						// update take over the following frames.
						loadingTimer = 1;
						ProjectMain.adMode = 2;
						Handler handler = ProjectMain.handler;
						handler.sendMessage(handler.obtainMessage(121));
						// The scene is not drawn on this frame, leaving only the black fill.
						skipDraw = true;
					}
					if(touch.isTappedIn(296, 480, 144, 88)){
						hintDialog = 0;
					}
				}else{
					// The notice ignores taps until hintDialogWait counts down to 0, one step per
					// frame.
					if(hintDialogWait <= 0){
						if(touch.isTappedIn(0, 0, 640, 960)){
							hintDialog = 0;
						}
					}else{
						hintDialogWait = hintDialogWait - 1;
					}
				}
			}else if(menuOpen){
				// With a confirmation open, "yes" at (152,580) returns TITLE or GAMEEND to the
				// caller and "no" at (296,580) goes back to the menu list.
				if(titleConfirm){
					if(touch.isTappedIn(152, 580, 144, 88)){
						sceneId = Scene.TITLE;
					}
					if(touch.isTappedIn(296, 580, 144, 88)){
						titleConfirm = false;
					}
				}else if(endConfirm){
					if(touch.isTappedIn(152, 580, 144, 88)){
						sceneId = Scene.GAMEEND;
					}
					if(touch.isTappedIn(296, 580, 144, 88)){
						endConfirm = false;
					}
				}else{
					if(touch.isTappedIn(176, 580, 288, 88)){
						menuOpen = false;
					}
					if(touch.isTappedIn(152, 180, 336, 88)){
						titleConfirm = true;
					}
					if(touch.isTappedIn(128, 380, 384, 88)){
						endConfirm = true;
					}
				}
			}else if(!hintMenuOpen){
				// Play-area input: menu button, hint button, item slots, look buttons, then puzzle
				// or scene regions, all tested on the same frame.
				Sprite menuBox = menuButtonBox;
				if(touch.isTappedIn(menuBox.left, menuBox.top, menuBox.width, menuBox.height)){
					touchEffect.setBounds(menuBox.left, menuBox.top, menuBox.width, menuBox.height);
					menuOpen = true;
				}
				if(hintCount > 0){
					Sprite hintBox = hintButtonBox;
					if(touch.isTappedIn(hintBox.left, hintBox.top, hintBox.width, hintBox.height)){
						touchEffect.setBounds(hintBox.left, hintBox.top, hintBox.width, hintBox.height);
						hintMenuOpen = true;
						// Hint list boxes stack upward from y = 640 at 80 px each; with three
						// hints their tops are 400, 480 and 560.
						for(int i=0; i<hintCount; i++){
							hintBoxes[i] = new Sprite(2, 5, 640 - (hintCount - i) * 80, 206, 65, 0);
						}
					}
				}
				// Tapping an empty slot clears the selection, tapping the already selected slot
				// opens that item's view, and any other held slot becomes selected.
				for(int i=0; i<8; i++){
					Sprite box = itemBoxes[i];
					if(touch.isTappedIn(box.left, box.top, box.width, box.height)){
						if(box.getSubState() == 0){
							data.stage = -1;
						}else if(data.stage == i){
							soundPlayer.play(R.raw.snd_about);
							data.chapter = i;
							viewItem(data, data.chapter);
						}else{
							data.stage = i;
						}
					}
				}
				// The break stops at the first hit, so one tap loads at most one look section.
				for(int i=0; i<4; i++){
					if(buttonLabels[i] != null){
						Sprite box = lookBoxes[i];
						if(touch.isTappedIn(box.left, box.top, box.width, box.height)){
							touchEffect.setBounds(box.left, box.top, box.width, box.height);
							scriptReader.loadSection(buttonLabels[i]);
							break;
						}
					}
				}
				// data.chapter is -1 only outside an item view, so a puzzle takes input only in
				// the normal view; otherwise scene regions are tried.
				if(puzzle != null && data.chapter == -1){
					int result = puzzle.handleInput(touch, soundPlayer, resources, data);
					if(result == 1){
						scriptReader.loadSection(puzzle.puzzleId + "_OK");
					}else if(result == -1){
						scriptReader.loadSection(puzzle.puzzleId + "_NG");
					}
				}else{
					// Regions are tried in order from index 4 and the first active one under the
					// tap wins; a region with no rectangle covers the whole 640x640 scene area.
					for(int i=4; i<buttonLabels.length; i++){
						boolean enabled;
						if(buttonConditions[i] == null){
							enabled = true;
						}else{
							enabled = false;
						}
						if(!enabled){
							// A condition such as "!$door" drops two characters and requires flag
							// door to be absent; "$door" drops one and requires it to be set.
							if(buttonConditions[i].startsWith("!")){
								enabled = !data.hasFlag(buttonConditions[i].substring(2));
							}else{
								enabled = data.hasFlag(buttonConditions[i].substring(1));
							}
						}
						if(enabled){
							Rect rect = buttonRects[i];
							if(rect == null){
								if(!touch.isTappedIn(0, 0, 640, 640)){
									continue;
								}
							}else{
								if(!touch.isTappedIn(rect.left, rect.top, rect.right, rect.bottom)){
									continue;
								}
							}
							scriptReader.loadSection(buttonLabels[i]);
							break;
						}
					}
				}
			}else if(touch.touchReleased){
				boolean tapped = false;
				for(int i=0; i<hintCount; i++){
					Sprite box = hintBoxes[i];
					if(touch.isTappedIn(box.left, box.top, box.width, box.height)){
						touchEffect.setBounds(box.left, box.top, box.width, box.height);
						if(!watchedFlags[i]){
							hintDialog = i + 1;
						}else{
							message = new MessageText(scriptReader.getHintText(i));
						}
						tapped = true;
					}
				}
				if(!tapped){
					hintMenuOpen = false;
				}
			}
		}

		// Draw order: background and fading overlay, puzzle, portrait panel, item slots, look and
		// menu buttons, hint button, hint layer, speech area, touch effect, tutorial, menu, then
		// the debug text.
		g.beginDraw();
		g.setARGB(255, 0, 0, 0);
		g.fillRect(0, 0, 640, 960);
		if(!skipDraw){
			backgroundImage.drawBackground(g);
			if(fadeLevel > 0){
				// Alpha falls from near 255 to near 0 as fadeLevel counts down; with #screenfade
				// 10 the first drawn frame has fadeLevel 9 and alpha 9*255/10 = 229.
				g.setARGB(fadeLevel * 255 / fadeTotal, 255, 255, 255);
				backgroundImage.drawOverlay(g);
			}
			if(puzzle != null){
				puzzle.draw(g, resources);
			}
			// A portrait (an item or other view shown over the scene) gets a framed panel at y
			// 50..590 with CLOSE text.
			if(backgroundImage.portrait != null){
				g.setARGB(240, 180, 180, 190);
				g.fillRect(0, 50, 640, 540);
				g.setARGB(240, 0, 0, 0);
				g.fillRect(0, 50, 640, 5);
				g.fillRect(0, 585, 640, 5);
				backgroundImage.drawPortrait(g);
				g.setTextSize(32);
				g.setARGB(255, 0, 0, 0);
				g.drawText("CLOSE", 500, 520);
			}
			// The selected slot is drawn with the selected frame even when it is empty.
			for(int i=0; i<8; i++){
				Bitmap button;
				if(data.stage == i){
					button = selectedButton;
				}else if(itemBoxes[i].getSubState() == 0){
					button = noItemButton;
				}else{
					button = itemButton;
				}
				itemBoxes[i].draw(g, button);
			}
			g.setARGB(230, 255, 255, 255);
			for(int i=0; i<4; i++){
				if(buttonLabels[i] != null){
					lookBoxes[i].draw(g, lookButton);
				}
			}
			menuButtonBox.draw(g, menuButton);
			if(hintCount != 0){
				hintButtonBox.draw(g, hintButtons[1]);
				for(int i=0; i<hintCount; i++){
					Bitmap icon;
					if(!watchedFlags[i]){
						// Unwatched icons are spaced two apart in watchIcons: 1 hint uses index 2,
						// 2 hints use 1 and 3, 3 hints use 0, 2 and 4.
						icon = watchIcons[3 - hintCount + i * 2];
					}else{
						// Offset is 2 for one hint, 3 for two and 5 for three, so watched overlays
						// come from indices 2, 3..4 and 5..7 of hintButtons.
						int offset = (int) Math.pow(2.0, hintCount - 1) + 1;
						icon = hintButtons[offset + i];
					}
					hintButtonBox.draw(g, icon);
				}
			}else{
				hintButtonBox.draw(g, hintButtons[0]);
				Sprite hintBox = hintButtonBox;
				g.setARGB(128, 0, 0, 0);
				g.fillRect(hintBox.left, hintBox.top, hintBox.width, hintBox.height);
			}
			// hintDialog 0 draws the hint list; 1..10 the ad confirmation; 11 and up the notice,
			// indexing the name with hintDialog-11.
			if(hintMenuOpen){
				if(dimLevel < 5){
					dimLevel = dimLevel + 1;
				}
				g.setARGB(dimLevel * 36, 0, 0, 0);
				g.fillRect(0, 0, 640, 960);
				if(hintDialog == 0){
					for(int i=0; i<hintCount; i++){
						Bitmap button;
						if(!watchedFlags[i]){
							button = hintSelectButtons[i];
						}else{
							button = hintSelectButtons[i + 3];
						}
						hintBoxes[i].draw(g, button);
						g.setTextSize(32);
						g.setARGB(255, 255, 255, 255);
						String title = scriptReader.getHintName(i);
						// Hint titles start 15 px right of the 206 px wide box, 14 px below its
						// top.
						g.drawText(title, hintBoxes[i].left + 206 + 15, hintBoxes[i].top + 32 - 16 - 2);
					}
				}else if(hintDialog <= 10){
					g.setTextSize(32);
					g.setARGB(255, 255, 255, 255);
					// Centres the name assuming 32 px per character at text size 32; a 4-character
					// name starts at x = 320 - 64 = 256.
					g.drawText(scriptReader.getHintName(hintDialog - 1), 320 - scriptReader.getHintName(hintDialog - 1).length() * 32 / 2, 120);
					g.drawText("\u3053\u306e\u30d2\u30f3\u30c8\u3092\u898b\u308b\u306b\u306f", 160, 220);
					g.drawText("\u52d5\u753b\u5e83\u544a\u306e\u95b2\u89a7\u304c\u5fc5\u8981\u3067\u3059\u3002", 128, 270);
					g.drawText("\u95b2\u89a7\u3057\u307e\u3059\u304b\uff1f", 208, 320);
					g.setTextSize(48);
					g.drawText(" \u306f\u3044 \u3000\u3044\u3044\u3048", 152, 500);
				}else{
					g.setTextSize(32);
					g.setARGB(255, 255, 255, 255);
					g.drawText(scriptReader.getHintName(hintDialog - 11), 320 - scriptReader.getHintName(hintDialog - 11).length() * 32 / 2, 120);
					g.drawText("\u95b2\u89a7\u53ef\u80fd\u306b\u306a\u308a\u307e\u3057\u305f\u3002", 144, 220);
				}
			}
			g.drawBitmapRegion(serifArea, 5, 645, 418, 100, 0, 0, serifArea.getWidth(), serifArea.getHeight());
			if(message != null){
				message.advance(1);
				message.draw(g, 10, 646);
				// Once the message reports 360 visible characters and no wait or key pause is
				// pending, it starts fading by itself.
				if(waitTimer == 0 && keyWait == 0 && message.getVisibleCount() == 360){
					message.startFade();
				}
			}
			touchEffect.draw(g);
			//チュートリアル画像のスライド表示
			if(tutorialFlag > 0){
				if(tutorialFlag < 100){
					// First phase slides the image in from the left: x = -(30-f)^2 gives -841 at
					// f=1 and 0 at f=30.
					g.drawBitmap(tutorialImage, 0 - (30 - tutorialFlag) * (30 - tutorialFlag), 80);
				}else if(tutorialFlag < 200){
					// At 100..130 the first image leaves to the right (x reaches 900 at f=130)
					// while the second slides in to x=0.
					g.drawBitmap(tutorialImage, 900 - (30 - tutorialFlag + 100) * (30 - tutorialFlag + 100), 80);
					g.drawBitmap(tutorialImage2, 0 - (30 - tutorialFlag + 100) * (30 - tutorialFlag + 100), 80);
				}else if(tutorialFlag < 300){
					// From 201 to 230 the second image slides out, x = 900-(230-f)^2 rising from
					// 59 to 900.
					g.drawBitmap(tutorialImage2, 900 - (30 - tutorialFlag + 200) * (30 - tutorialFlag + 200), 80);
				}
			}
			if(menuOpen){
				if(dimLevel < 5){
					dimLevel = dimLevel + 1;
				}
				g.setARGB(dimLevel * 36, 0, 0, 0);
				g.fillRect(0, 0, 640, 960);
				g.setTextSize(48);
				g.setARGB(255, 255, 255, 255);
				if(titleConfirm){
					g.drawText("\u30bf\u30a4\u30c8\u30eb\u306b\u623b\u308a\u307e\u3059\u3002", 92, 350);
					g.drawText(" \u306f\u3044 \u3000\u3044\u3044\u3048", 152, 600);
				}else if(!endConfirm){
					g.drawText("\u30bf\u30a4\u30c8\u30eb\u306b\u623b\u308b", 152, 200);
					g.drawText("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3059\u308b", 128, 400);
					g.drawText("\u30b2\u30fc\u30e0\u306b\u623b\u308b", 176, 600);
				}else{
					g.drawText("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002", 92, 350);
					g.drawText(" \u306f\u3044 \u3000\u3044\u3044\u3048", 152, 600);
				}
			}
			// Reset only after drawing, so reopening either layer fades the dimming in again from
			// 0.
			if(!menuOpen && !hintMenuOpen && dimLevel > 0){
				dimLevel = 0;
			}
			//デバッグ表示
			if(data.scene == 8){
				// Shows the script name, the base view, the set flags and every scene region
				// outlined, bright when active and faint when its condition fails.
				g.setTextSize(26);
				g.setARGB(255, 255, 0, 0);
				g.drawText("\u8996\u70b9 : " + scriptReader.getScriptName() + "\u3000\u57fa\u6e96\u8996\u70b9 : " + data.title, 0, 0);
				g.drawText("====== \u30d5\u30e9\u30b0\u4e00\u89a7 ======", 0, 24);
				int row = 2;
				for(int i=0; i<50; i++){
					if(!"".equals(data.flagKeys[i])){
						g.drawText(data.flagKeys[i] + " : " + String.valueOf(data.flagValues[i]), 0, row * 24);
						row++;
					}
				}
				g.drawText("====== \u30bf\u30c3\u30d7\u9818\u57df ======", 0, row * 24);
				g.drawText("\u30bf\u30c3\u30d7\u9818\u57df" + String.valueOf(buttonLabels.length - 4) + " \u500b", 0, (row + 1) * 24);
				for(int i=4; i<buttonLabels.length; i++){
					boolean enabled;
					if(buttonConditions[i] == null){
						enabled = true;
					}else{
						enabled = false;
					}
					if(!enabled){
						if(buttonConditions[i].startsWith("!")){
							enabled = !data.hasFlag(buttonConditions[i].substring(2));
						}else{
							enabled = data.hasFlag(buttonConditions[i].substring(1));
						}
					}
					if(enabled){
						g.setARGB(255, 255, 0, 0);
					}else{
						g.setARGB(30, 255, 0, 0);
					}
					if(buttonRects[i] != null){
						g.strokeRect(buttonRects[i].left, buttonRects[i].top, buttonRects[i].right, buttonRects[i].bottom);
					}
				}
			}
		}
		g.setColor(Color.BLACK);
		g.fillMargins();
		g.endDraw();
		return sceneId;
	}

	public void startFade(int frames, SaveData data){
		// The current background becomes the overlay that fades out while the newly resolved
		// background shows beneath it; autoReload is switched back on.
		backgroundImage.overlay = backgroundImage.background;
		backgroundImage.loadBackground(resources, resources.getIdentifier(scriptReader.findGraphic(data), "drawable", packageName));
		fadeLevel = frames;
		fadeTotal = frames;
		autoReload = true;
	}

	/**
	 * Must run after each scriptReader.load so watched flags are looked up under the new script
	 * name.
	 */
	public void loadHints(SaveData data){
		hintCount = scriptReader.getHintCount();
		for(int i=0; i<hintCount; i++){
			watchedFlags[i] = data.hasEntry(scriptReader.getScriptName(), i);
		}
	}

	/**
	 * Opens the script named by the item's itemList value in the given slot; empty slots do
	 * nothing. Its name usually differs from data.note, so reloadScreen shows it as a portrait.
	 */
	public void viewItem(SaveData data, int slot){
		if(itemBoxes[slot].getSubState() == 0){
			return;
		}
		scriptReader.load(itemList.valueAt(itemBoxes[slot].getState()));
		loadHints(data);
		buttonLabels = new String[scriptReader.getRegionCount()];
		buttonRects = new Rect[scriptReader.getRegionCount()];
		buttonConditions = new String[scriptReader.getRegionCount()];
		scriptReader.loadRegions(buttonLabels, buttonRects, buttonConditions);
		reloadScreen(data);
		// When no script is running, the "about_item" label is started. Inside a script
		// (#moveitemview) the running script goes on instead.
		if(scriptReader.currentBlock == null){
			scriptReader.loadSection("about_item");
		}
	}

	/**
	 * Scans slots in order and stops at the first slot that either already holds this item or is
	 * empty; the first empty slot receives the item, its icon, a sound and a cleared selection.
	 * With all eight slots held by other items nothing happens.
	 */
	public void getItem(String name, SaveData data){
		int id = itemList.indexOfKey(name);
		for(int i=0; i<8; i++){
			if(itemBoxes[i].getSubState() == 1 && itemBoxes[i].getState() == id){
				return;
			}
			if(itemBoxes[i].getSubState() == 0){
				itemBoxes[i].setSubState(1);
				itemBoxes[i].setState(id);
				itemBoxes[i].loadBitmap(resources, resources.getIdentifier(itemList.valueAt(id), "drawable", packageName));
				soundPlayer.play(R.raw.snd_get);
				data.stage = -1;
				return;
			}
		}
	}

	/**
	 * Chooses between clearing the image, showing a portrait, or replacing the background, based
	 * on data.note and the loaded script name.
	 */
	public void reloadScreen(SaveData data){
		if(!autoReload){
			return;
		}
		// The view name "null" clears the portrait and loads no image.
		if(data.note.equals("null")){
			backgroundImage.portrait = null;
			backgroundImage.loadBackground(resources, -1);
			return;
		}
		// A loaded script view that differs from the note is drawn as the portrait above the
		// scene.
		if(!data.note.equals(scriptReader.getScriptName())){
			backgroundImage.loadPortrait(resources, resources.getIdentifier(scriptReader.findGraphic(data), "drawable", packageName));
			return;
		}
		backgroundImage.portrait = null;
		backgroundImage.loadBackground(resources, resources.getIdentifier(scriptReader.findGraphic(data), "drawable", packageName));
	}

	/**
	 * Empties the first slot holding the item without moving the others, so the gap is reused by
	 * the next getItem; a selection on that slot is cleared.
	 */
	public void loseItem(String name, SaveData data){
		int id = itemList.indexOfKey(name);
		for(int i=0; i<8; i++){
			if(itemBoxes[i].getSubState() == 1 && itemBoxes[i].getState() == id){
				itemBoxes[i].setSubState(0);
				itemBoxes[i].setState(0);
				itemBoxes[i].bitmap = null;
				if(data.stage == i){
					data.stage = -1;
				}
				return;
			}
		}
	}

	//スクリプトを1行ずつ実行する
	public void runScript(SaveData data){
		// Executes lines until one must pause: a #key, a running wait or fade, the end of the
		// block or endscript; a line that starts a wait or fade still advances, and the countdown
		// begins on the next loop pass.
		while(true){
			String line = scriptReader.getCurrentLine();
			if(line == null || keyWait > 0){
				return;
			}
			// With #wait 3 the timer drops to 2 in the same call, to 1 on the next call and to 0
			// on the third, where the following line runs.
			if(waitTimer > 0){
				waitTimer--;
				if(waitTimer > 0){
					return;
				}
			}
			if(fadeLevel > 0){
				fadeLevel--;
				if(fadeLevel > 0){
					return;
				}
				// The overlay is dropped on the call where the fade reaches 0, and the pending
				// line runs on that same call.
				backgroundImage.overlay = null;
			}
			Scanner scanner = new Scanner(line);
			// findInLine matches anywhere in the line, so the first pattern in this chain that
			// occurs wins; a new command must not contain an earlier pattern, and "else" and
			// "endscript" come last because short words like these could appear inside other
			// lines.
			if(scanner.findInLine("#message\\s*\"([^\"]*)\"") != null){
				message = new MessageText(scanner.match().group(1));
			}else if(scanner.findInLine("#endmessage") != null){
				message = null;
			}else if(scanner.findInLine("#define\\s*\\$([^\\$\r\n]*)") != null){
				// Every flag change calls reloadScreen, because findGraphic may pick a different
				// image for the new flag values.
				data.setFlag(scanner.match().group(1), 1);
				reloadScreen(data);
			}else if(scanner.findInLine("#flag\\s*\\$([^\\$\r\n]*)\\s*,\\s*(\\d+)") != null){
				data.setFlag(scanner.match().group(1), Integer.parseInt(scanner.match().group(2)));
				reloadScreen(data);
			}else if(scanner.findInLine("#addflag\\s*\\$([^\\$\r\n]*)\\s*,\\s*(\\d+)") != null){
				// An absent flag is treated as 0, so #addflag sets it to the amount and #subflag
				// to its negative.
				int[] value = new int[1];
				if(!data.getFlag(scanner.match().group(1), value)){
					data.setFlag(scanner.match().group(1), Integer.parseInt(scanner.match().group(2)));
				}else{
					data.setFlag(scanner.match().group(1), Integer.parseInt(scanner.match().group(2)) + value[0]);
				}
				reloadScreen(data);
			}else if(scanner.findInLine("#subflag\\s*\\$([^\\$\r\n]*)\\s*,\\s*(\\d+)") != null){
				int[] value = new int[1];
				if(!data.getFlag(scanner.match().group(1), value)){
					data.setFlag(scanner.match().group(1), -Integer.parseInt(scanner.match().group(2)));
				}else{
					data.setFlag(scanner.match().group(1), value[0] - Integer.parseInt(scanner.match().group(2)));
				}
				reloadScreen(data);
			}else if(scanner.findInLine("#delflag\\s*\\$([^\\$\r\n]*)") != null){
				data.removeFlag(scanner.match().group(1));
				reloadScreen(data);
			}else if(scanner.findInLine("#autoscreenreload") != null){
				autoReload = true;
			}else if(scanner.findInLine("#noscreenreload") != null){
				autoReload = false;
			}else if(scanner.findInLine("#screenfade\\s*(\\d+)") != null){
				startFade(Integer.parseInt(scanner.match().group(1)), data);
			}else if(scanner.findInLine("#getitem\\s*\"([^\"]*)\"") != null){
				getItem(scanner.match().group(1), data);
			}else if(scanner.findInLine("#moveitemview\\s*\"([^\"]*)\"") != null){
				// Looks for the first held slot whose itemList key equals the name; if none holds
				// it, no view opens.
				int slot = 0;
				while(true){
					if(slot >= 8){
						slot = -1;
						break;
					}
					if(itemBoxes[slot].getSubState() == 1 && itemList.keyAt(itemBoxes[slot].getState()).equals(scanner.match().group(1))){
						break;
					}
					slot++;
				}
				if(slot >= 0){
					viewItem(data, slot);
				}
			}else if(scanner.findInLine("#lostitem\\s*\"([^\"]*)\"") != null){
				loseItem(scanner.match().group(1), data);
			}else if(scanner.findInLine("#move\\s*\"([^\"]*)\"") != null){
				// Switching view drops any puzzle, stores the view as data.note, and for the four
				// base views also as data.title so #baseposition can return there.
				puzzle = null;
				scriptReader.load(scanner.match().group(1));
				loadHints(data);
				data.note = scanner.match().group(1);
				if(scanner.match().group(1).equals("view_kita")
						|| scanner.match().group(1).equals("view_nishi")
						|| scanner.match().group(1).equals("view_minami")
						|| scanner.match().group(1).equals("view_higashi")){
					data.title = scanner.match().group(1);
				}
				// Region arrays are rebuilt to the new script's count before loadRegions fills
				// them.
				buttonLabels = new String[scriptReader.getRegionCount()];
				buttonRects = new Rect[scriptReader.getRegionCount()];
				buttonConditions = new String[scriptReader.getRegionCount()];
				scriptReader.loadRegions(buttonLabels, buttonRects, buttonConditions);
				message = null;
				reloadScreen(data);
				if(scriptReader.hasSection("scene_in")){
					scriptReader.loadSection("scene_in");
					// continue skips the advance check, so scene_in starts executing in this
					// same call.
					continue;
				}
			}else if(scanner.findInLine("#baseposition") != null){
				puzzle = null;
				scriptReader.load(data.title);
				loadHints(data);
				data.note = data.title;
				buttonLabels = new String[scriptReader.getRegionCount()];
				buttonRects = new Rect[scriptReader.getRegionCount()];
				buttonConditions = new String[scriptReader.getRegionCount()];
				scriptReader.loadRegions(buttonLabels, buttonRects, buttonConditions);
				reloadScreen(data);
				if(scriptReader.hasSection("scene_in")){
					scriptReader.loadSection("scene_in");
					continue;
				}
			}else if(scanner.findInLine("#currentview") != null){
				scriptReader.load(data.note);
				loadHints(data);
				buttonLabels = new String[scriptReader.getRegionCount()];
				buttonRects = new Rect[scriptReader.getRegionCount()];
				buttonConditions = new String[scriptReader.getRegionCount()];
				scriptReader.loadRegions(buttonLabels, buttonRects, buttonConditions);
				reloadScreen(data);
				// Returning to the current view sets data.chapter back to -1, which re-enables
				// puzzle input in update.
				data.chapter = -1;
				if(scriptReader.hasSection("scene_in")){
					scriptReader.loadSection("scene_in");
					continue;
				}
			}else if(scanner.findInLine("#tutorial") != null){
				tutorialFlag = 1;
			}else if(scanner.findInLine("#sound\\s*\"([^\"]*)\"") != null){
				soundPlayer.play(resources.getIdentifier(scanner.match().group(1), "raw", packageName));
			}else if(scanner.findInLine("#puzzle\\s*\"([^\"]*)\"") != null){
				puzzle = new PuzzleScreen(resources, packageName, scanner.match().group(1));
			}else if(scanner.findInLine("#closepuzzle") != null){
				puzzle = null;
			}else if(scanner.findInLine("#key") != null){
				// The pause takes effect on the next loop pass, after this line has advanced.
				keyWait = 1;
			}else if(scanner.findInLine("#wait\\s*(\\d+)") != null){
				// The value is not decremented here; the next loop pass does the first decrement.
				waitTimer = Integer.parseInt(scanner.match().group(1));
			}else if(scanner.findInLine("#gotonormalend") != null){
				sceneId = Scene.ENDING1;
			}else if(scanner.findInLine("#gototrueend") != null){
				sceneId = Scene.ENDING2;
			}else if(scanner.findInLine("#gototitle") != null){
				sceneId = Scene.TITLE;
			}else if(scanner.findInLine("#noautosave") != null){
				autoSave = false;
			}else if(scanner.findInLine("#autosave") != null){
				autoSave = true;
			}else if(scanner.findInLine("ifdef\\s*\\$([^\\$\r\n]*)") != null){
				if(!data.hasFlag(scanner.match().group(1))){
					// A false condition moves the cursor to the matching else, or to the endif if
					// there is none; advance then steps past that line, so the else branch runs.
					int target = findLine("else");
					if(target == -1){
						target = findLine("endif");
					}
					scriptReader.setCursor(target);
				}
			}else if(scanner.findInLine("ifndef\\s*\\$([^\\$\r\n]*)") != null){
				if(data.hasFlag(scanner.match().group(1))){
					int target = findLine("else");
					if(target == -1){
						target = findLine("endif");
					}
					scriptReader.setCursor(target);
				}
			}else if(scanner.findInLine("ifselect\\s*\"([^\"]*)\"") != null){
				boolean matched = true;
				int selected = data.stage;
				// True only when a slot is selected and its item key equals the name; with no
				// selection (data.stage -1) the branch is skipped.
				if(selected < 0 || !itemList.keyAt(itemBoxes[selected].getState()).equals(scanner.match().group(1))){
					matched = false;
				}
				if(!matched){
					int target = findLine("else");
					if(target == -1){
						target = findLine("endif");
					}
					scriptReader.setCursor(target);
				}
			}else if(scanner.findInLine("ifhave\\s*\"([^\"]*)\"") != null){
				boolean found = true;
				int slot = 0;
				while(true){
					if(slot >= 8){
						found = false;
						break;
					}
					if(itemBoxes[slot].getSubState() == 1
							&& itemList.keyAt(itemBoxes[slot].getState()).equals(scanner.match().group(1))){
						break;
					}
					slot++;
				}
				if(!found){
					int target = findLine("else");
					if(target == -1){
						target = findLine("endif");
					}
					scriptReader.setCursor(target);
				}
			}else if(scanner.findInLine("else") != null){
				// Reached only when the if branch was taken, so execution jumps to the endif and
				// skips the else branch.
				int target = findLine("endif");
				scriptReader.setCursor(target);
			}else if(scanner.findInLine("endscript") != null){
				// Stops the script at once and saves when autoSave is on, without advancing.
				scriptReader.reset();
				if(autoSave){
					data.save((Activity) context, itemBoxes);
				}
				return;
			}
			// advance returning false means the block is finished, which leads to the same reset
			// and save as endscript.
			if(!scriptReader.advance()){
				break;
			}
		}
		scriptReader.reset();
		if(autoSave){
			data.save((Activity) context, itemBoxes);
		}
	}
}
