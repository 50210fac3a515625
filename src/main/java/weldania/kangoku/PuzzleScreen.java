/*
 * Implements three touch puzzles, chosen by the type string given to the constructor: a 3x3 grid
 * to fill with 1 to 9 so every line has the same sum, a keypad that takes a four-character code,
 * and four digit dials with an OK button. The constructor loads only the bitmaps and state its
 * type needs. handleInput and draw both dispatch on puzzleId to the matching private pair.
 * handleInput returns 1 when solved, -1 for a wrong answer or an unknown type, and 0 otherwise.
 * Each input method repeats its drawing method's layout arithmetic from originX and originY, so
 * the two must change together.
 */
package weldania.kangoku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

//パズル問題のクラス
public class PuzzleScreen {
	//パズルＩＤ
	public String puzzleId;
	//グリッド型の問題の数字
	private String[][] grid;
	//グリッド問題の原点
	private int originX;
	private int originY;
	//グリッド問題のカーソル位置
	private int cursorRow;
	/**
	 * The grid is indexed as grid[cursorCol][cursorRow], so its first index is the column, and
	 * columns are drawn 110 pixels apart horizontally.
	 */
	private int cursorCol;
	private Bitmap frameBitmap;
	private Bitmap selectedFrameBitmap;
	private Bitmap buttonBitmaps[];
	public boolean showingHelp;
	//パズル２の入力コード
	public String enteredCode;
	//パズル２のキーパッド
	public String keypadLabels[] = new String[]{"7","8","9","4","5","6","1","2","3","T","0","F","L","K","S"};
	//パズル３のダイヤルの数字
	public String[] digits = new String[]{"0","1","2","3","4","5","6","7","8","9"};
	//パズル３の数字と文字
	private String digitValues[];
	private Bitmap downBitmap, upBitmap, okBitmap;
	
	//コンストラクタ
	public PuzzleScreen(Resources r, String packageName, String type){
		//パズル種別
		this.puzzleId = type;
		//魔方陣グリッドパズル
		if ("パズル１".equals(puzzleId)){
			grid = new String[3][3];
			for (int i=0; i<3; i++){
				grid[i] = new String[3];
				for (int j=0; j<3; j++){
					grid[i][j] = "";
				}
			}
			//入力画像の原点
			originX = 160;
			originY = 80;
			cursorRow = 0;
			cursorCol = 0;
			//画像
			frameBitmap = BitmapFactory.decodeResource(r, R.drawable.sys_numinput);
			selectedFrameBitmap = BitmapFactory.decodeResource(r, R.drawable.sys_selectednuminput);
			//ボタン９個を画像にする
			buttonBitmaps = new Bitmap[9];
			// Drawables sys_button_1 to sys_button_9 are loaded by name into slots 0 to 8, so slot
			// i is the key that enters i+1.
			for (int i=1; i<=9; i++){
				//配列の数だけ繰り返す
				int id = r.getIdentifier(
						"sys_button_" + Integer.toString(i),
						"drawable", packageName);
				buttonBitmaps[i-1] = BitmapFactory.decodeResource(r, id);
			}
			// Only the grid puzzle opens with its help panel, and it must be closed before the
			// grid takes input.
			showingHelp = true;
		//キーコード入力パズル
		}else if ("パズル２".equals(puzzleId)){
			//入力画像の原点
			originX = 180;
			originY = 148;
			//画像
			frameBitmap = BitmapFactory.decodeResource(r, R.drawable.sys_numinput);
			enteredCode = "";
		//数字合わせパズル
		}else if ("パズル３".equals(puzzleId)){
			//各桁に入力された番号
			digitValues = new String[4];
			//全桁を0で初期化する
			for (int i=0; i<4; i++){
				digitValues[i] = "0";
			}
			originX = 110;
			originY = 200;
			frameBitmap = BitmapFactory.decodeResource(r, R.drawable.sys_numinput);
			//アップダウンボタン
			downBitmap = BitmapFactory.decodeResource(r, R.drawable.sys_downbutton);
			upBitmap = BitmapFactory.decodeResource(r, R.drawable.sys_upbutton);
			okBitmap = BitmapFactory.decodeResource(r, R.drawable.sys_button_ok);
		}else{
			return;
		}
	}
	//グリッド型パズルの入力
	private int handleGridInput(TouchState touchInput, SoundManager soundPlayer, Resources r, SaveData saveData){
		if (showingHelp){
			//閉じるボタン
			if (touchInput.isTappedIn(490, 510, 120, 60)){
				showingHelp = false;
			}
			return 0;
		}
		//グリッドのタッチ判定
		for (int i=0; i<3; i++){
			for (int j=0; j<3; j++){
				// Each hit box is 110 pixels square and starts 5 pixels before its 100-pixel cell,
				// so the boxes tile the grid at its 110-pixel pitch.
				if (touchInput.isTappedIn(originX + i * 110 -5, originY + j * 110 - 5, 110, 110)){
					cursorCol = i;
					cursorRow = j;
					soundPlayer.play(R.raw.snd_button);
					return 0;
				}
			}
		}
		//キーパッドのタッチ判定
		for (int i=0; i<9; i++){
			// Keys sit five on the first row and four on the second, which is shifted 45 pixels
			// right; for i = 6, x = 100 + 90*1 + 45 = 235 and y = 80 + 330 + 90 = 500.
			int x = 100 + 90 * (i % 5) + 45 * (i / 5);
			int y = originY + 280 + 50 + 90 * (i / 5);
			if (touchInput.isTappedIn(x, y, 80, 80)){
				grid[cursorCol][cursorRow] = Integer.toString(i + 1);
				soundPlayer.play(R.raw.snd_button);
				//カーソルを次へ
				cursorCol ++;
				if (cursorCol > 2){
					cursorRow ++;
					cursorCol = 0;
				}
				if (cursorRow > 2) cursorRow = 0;
				//全部埋まっているか、同じ数字が重複していないかを調べる
				for (int j=0; j<9; j++){
					if (grid[j / 3][j % 3].equals("")) return 0;
					for (int k=0; k<j; k++){
						if (grid[j / 3][j % 3].equals(grid[k / 3][k % 3])) return 0;
					}
				}
				//合計判定（縦横斜め）
				if (Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[0][1]) + Integer.parseInt(grid[0][2]) ==
					Integer.parseInt(grid[1][0]) + Integer.parseInt(grid[1][1]) + Integer.parseInt(grid[1][2]) &&
					Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[0][1]) + Integer.parseInt(grid[0][2]) ==
					Integer.parseInt(grid[2][0]) + Integer.parseInt(grid[2][1]) + Integer.parseInt(grid[2][2]) &&
					Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[0][1]) + Integer.parseInt(grid[0][2]) ==
					Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[1][0]) + Integer.parseInt(grid[2][0]) &&
					Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[0][1]) + Integer.parseInt(grid[0][2]) ==
					Integer.parseInt(grid[0][1]) + Integer.parseInt(grid[1][1]) + Integer.parseInt(grid[2][1]) &&
					Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[0][1]) + Integer.parseInt(grid[0][2]) ==
					Integer.parseInt(grid[0][2]) + Integer.parseInt(grid[1][2]) + Integer.parseInt(grid[2][2]) &&
					Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[0][1]) + Integer.parseInt(grid[0][2]) ==
					Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[1][1]) + Integer.parseInt(grid[2][2]) &&
					Integer.parseInt(grid[0][0]) + Integer.parseInt(grid[0][1]) + Integer.parseInt(grid[0][2]) ==
					Integer.parseInt(grid[2][0]) + Integer.parseInt(grid[1][1]) + Integer.parseInt(grid[0][2])){
					//くりあー
					return 1;
				}
				// This is reached when any of the eight sums compared above differ; with 1 to 9
				// used once each, a solution needs every row, column and diagonal to total 45 / 3
				// = 15.
				return 0;
			}
		}
		return 0;
	}
	//グリッド型パズルの表示
	private void drawGrid(RenderContext rc, Resources r){
		//パネルを描画
		rc.setARGB(0xFF, 0xED, 0x1C, 0x24);
		// Drawing order matters: the panel is drawn first, then the cells and keys, and the help
		// overlay last so that it covers them.
		rc.fillRect(0, 0, 640, 640);
		rc.setARGB(0xFF, 0, 0, 0);
		rc.fillRect(25, 25, 590, 590);
		rc.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		rc.fillRect(30, 30, 580, 580);
		//グリッドの文字を書き込む
		for (int i=0; i<3; i++){
			for (int j=0; j<3; j++){
				Bitmap b;
				int x,y,w,h;
				if (i == cursorCol && j == cursorRow){
					//カーソル位置
					b = selectedFrameBitmap;
					x = i * 110 + originX;
					y = j * 110 + originY;
					w = b.getWidth();
					h = selectedFrameBitmap.getHeight();
				}else{
					b = frameBitmap;
					x = originX + i * 110;
					y = j * 110 + originY;
					w = b.getWidth();
					h = frameBitmap.getHeight();
				}
				rc.drawBitmapRegion(b, x, y, 100, 100, 0, 0, w, h);
				rc.setTextSize(56);
				rc.setARGB(0xFF, 0, 0, 0);
				// Digits come from the same grid[col][row] entries that input fills, and each is
				// placed 34,16 inside its 100-pixel cell.
				rc.drawText(grid[i][j], originX + i * 110 + 34, originY + j * 110 + 16);
			}
		}
		//キーパッド
		for (int i=0; i<9; i++){
			Bitmap b = buttonBitmaps[i];
			int x = 100 + 90 * (i % 5) + 45 * (i / 5);
			int y = originY + 280 + 50 + 90 * (i / 5);
			rc.drawBitmapRegion(b, x, y, 80, 80, 0, 0, buttonBitmaps[i].getWidth(), buttonBitmaps[i].getHeight());
		}
		//ヘルプを表示
		if (showingHelp){
			rc.setARGB(0xF0, 0xB4, 0xB4, 0xBE);
			rc.fillRect(0, 50, 640, 540);
			rc.setARGB(0xF0, 0, 0, 0);
			rc.fillRect(0, 50, 640, 5);
			rc.fillRect(0, 585, 640, 5);
			rc.setTextSize(32);
			rc.setARGB(0xFF, 0, 0, 0);
			rc.drawText("１～９の数字を一個ずつ使い、", 90, 180);
			rc.drawText("縦・横・斜めの各合計が", 90, 244);
			rc.drawText("同じになるよう空欄を埋めよ。", 90, 308);
			rc.setTextSize(32);
			rc.setARGB(0xFF, 0, 0, 0);
			rc.drawText("CLOSE", 500, 520);
		}
	}
	//キーコードの入力
	private int handleCodeInput(TouchState touchInput, SoundManager soundPlayer, Resources r, SaveData saveData){
		for (int i=0; i<5; i++){
			for (int j=0; j<3; j++){
				// Keys are 90 pixels on a 92-pixel pitch, so a tap lands in at most one; break
				// leaves only the inner loop, and the later rows cannot match the same tap.
				if (touchInput.isTappedIn(originX + j * 92, originY + i * 92, 90, 90)){
					soundPlayer.play(R.raw.snd_button);
					enteredCode += keypadLabels[j + i * 3];
					break;
				}
			}
		}
		// Nothing here clears enteredCode, so once it holds four or more characters every later
		// call returns 1 or -1 again.
		if (enteredCode.length() >= 4){
			if (enteredCode.equals("K96T")){
				return 1;
			}else{
				return -1;
			}
		}
		return 0;
	}
	//キーコード入力のキーパッドを表示
	private void drawKeypad(RenderContext rc, Resources r){
		//パネルを描画
		rc.setARGB(0xFF, 0xEF, 0xE3, 0xBA);
		rc.fillRect(0, 0, 640, 640);
		rc.setARGB(0xFF, 0, 0, 0);
		rc.fillRect(145, 15, 350, 610);
		rc.setARGB(0xFF, 0xC8, 0xBF, 0xE7);
		rc.fillRect(150, 20, 340, 600);
		//入力コード
		rc.setARGB(0xFF, 0, 0, 0);
		rc.fillRect(160, 30, 320, 110);
		rc.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		rc.fillRect(165, 35, 310, 100);
		rc.setTextSize(80);
		rc.setARGB(0xFF, 0, 0, 0);
		// With originX 180 and originY 148, the code is drawn at 224,38, inside the white box that
		// starts at 165,35.
		rc.drawText(enteredCode, originX + 44, originY - 110);
		rc.setTextSize(56);
		rc.setARGB(0xFF, 0, 0, 0);
		//キーパッド
		for (int i=0; i<5; i++){
			for (int j=0; j<3; j++){
				Bitmap b = frameBitmap;
				int x = originX + j * 92;
				int y = originY + i * 92;
				rc.drawBitmapRegion(b, x, y, 90, 90, 0, 0, b.getWidth(), frameBitmap.getHeight());
				rc.drawText(keypadLabels[j + i * 3], x + 29, y + 11);
			}
		}
	}
	//デジタルダイヤルの入力
	private int handleDigitInput(TouchState touchInput, SoundManager soundPlayer, Resources r, SaveData saveData){
		//個々のダイヤルの上下ボタン判定
		for (int i=0, j; i<4; i++){
			// Up and down hit boxes reach 20 pixels beyond each 80-pixel button on every side.
			// With originY 200 they span 110 to 230 and 270 to 390, so they never overlap. Beside
			// each other, neighbouring dials' boxes share a 10-pixel strip, so the first hit ends
			// the loop.
			if (touchInput.isTappedIn(originX + 110 * i + 10 - 20, originY - 100 + 30 - 20, 120, 120)){
				soundPlayer.play(R.raw.snd_button);
				//上ボタン２０ピクセル幅の広さ
				j = Integer.parseInt(digitValues[i]);
				j++;
				// Each dial wraps using digits.length, so up from 9 gives 0 and down from 0 gives
				// 9; digitValues therefore always holds "0" to "9".
				if (j > digits.length-1) j = 0;
				digitValues[i] = String.valueOf(j);
				break;
			}else if (touchInput.isTappedIn(originX + 110 * i + 10 - 20, originY + 100 - 10 - 20, 120, 120)){
				soundPlayer.play(R.raw.snd_button);
				//下ボタン２０ピクセル幅の広さ
				j = Integer.parseInt(digitValues[i]);
				j--;
				if (j < 0) j = digits.length - 1;
				digitValues[i] = String.valueOf(j);
				break;
			}
		}
		//決定ボタン
		if (touchInput.isTappedIn(originX + 110 + 55 - 5, originY + 100 + 100 - 5, 110, 110)){
			soundPlayer.play(R.raw.snd_button);
			//1 4 8 5 -----> くりあー
			if (digits[Integer.parseInt(digitValues[0])].equals("1") &&
				digits[Integer.parseInt(digitValues[1])].equals("4") &&
				digits[Integer.parseInt(digitValues[2])].equals("8") &&
				digits[Integer.parseInt(digitValues[3])].equals("5")){
				//くりあー
				return 1;
			}else{
			//ペケー
				return -1;
			}
		}
		return 0;
	}
	//デジタルダイヤルの表示
	private void drawDigitDials(RenderContext rc, Resources r){
		//パネルを描画
		rc.setARGB(0xFF, 0x22, 0xB1, 0x4C);
		rc.fillRect(0, 0, 640, 640);
		rc.setARGB(0xFF, 0, 0, 0);
		rc.fillRect(25, 25, 590, 590);
		rc.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		rc.fillRect(30, 30, 580, 580);
		//各種ボタンの描画
		rc.setTextSize(56);
		rc.setARGB(0xFF, 0, 0, 0);
		for (int i=0; i<4; i++){
			// With originY 200, up buttons are drawn at y 130, digit frames at 200 and down
			// buttons at 290, each 20 pixels inside its hit box in handleDigitInput.
			rc.drawBitmapRegion(upBitmap, originX + 110 * i + 10, originY - 100 + 30, 80, 80, 0, 0, upBitmap.getWidth(), upBitmap.getHeight());
			rc.drawBitmapRegion(downBitmap, originX + 110 * i + 10, originY + 100 - 10, 80, 80, 0, 0, downBitmap.getWidth(), downBitmap.getHeight());
			rc.drawBitmapRegion(frameBitmap, originX + 110 * i, originY, 100, 100, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
			rc.drawText(digits[Integer.parseInt(digitValues[i])], originX + 110 * i + 34, originY + 16);
		}
		//決定ボタン
		rc.drawBitmapRegion(okBitmap, originX + 110 + 55, originY + 100 + 100, 100, 100, 0, 0, okBitmap.getWidth(), okBitmap.getHeight());
	}

	//外部から呼び出される入力処理
	public int handleInput(TouchState touchInput, SoundManager soundPlayer, Resources r, SaveData saveData){
		if ("パズル１".equals(puzzleId)){
			return handleGridInput(touchInput, soundPlayer, r, saveData);
		}else if ("パズル２".equals(puzzleId)){
			return handleCodeInput(touchInput, soundPlayer, r, saveData);
		}else if ("パズル３".equals(puzzleId)){
			return handleDigitInput(touchInput, soundPlayer, r, saveData);
		}
		// An unrecognised puzzleId reports -1, the same value as a wrong answer.
		return -1;
	}
	//外部から呼び出される描画処理
	public void draw(RenderContext rc, Resources r){
		// For an unknown type nothing is drawn, and the constructor leaves every bitmap null.
		if ("パズル１".equals(puzzleId)){
			drawGrid(rc, r);
		}else if ("パズル２".equals(puzzleId)){
			drawKeypad(rc, r);
		}else if ("パズル３".equals(puzzleId)){
			drawDigitDials(rc, r);
		}
	}
}
