/*
 * Wraps a SurfaceHolder and one shared Paint so the game draws in its own fixed width by height
 * coordinates. beginDraw locks the canvas and shifts it by the offset, the draw calls go to that
 * canvas, and endDraw posts it; outside that window canvas is null and every draw call does
 * nothing. Colour, alpha and text size live on the paint and carry over to every later call until
 * changed.
 */
package weldania.kangoku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public class RenderContext {
	public boolean drawing = false;
	// サーフェイス座標に対して大きくて、表示が画面外にある場合があるので
	// 座標を調整可能にした。
	private int offsetX, offsetY;
	private int width, height;  // 画面固有座標上の画面サイズ

	private Paint paint;
	public SurfaceHolder holder;
	public Canvas canvas;
	
	public RenderContext(int displayWidth, int displayHeight, int width, int height, SurfaceHolder holder) {
		this.holder = holder;
		this.holder.setFormat(PixelFormat.RGBA_8888);
		// The surface buffer takes the display size, while width and height below are the logical
		// size drawing uses.
		this.holder.setFixedSize(displayWidth, displayHeight);

		// ペイント作成
		this.paint = new Paint();
		paint.setAntiAlias(true);
		
		this.width = width;    // 固有の画面横サイズ
		this.height = height;  // 固有の画面縦サイズ
	}

	// 画面が固有座標の画面矩形より大きい場合に、
	// はみ出た部分に矩形を描く。
	public void fillMargins() {
		// Only one axis gets bars, horizontal first; bars use the current paint colour. E.g.
		// offset 40 and width 640 fill -40..0 and 640..681, which the translation puts at 0..40
		// and 680..721 on screen.
		if(offsetX > 0) {                     // 横にはみ出た場合、右と左に。
			fillRect( -offsetX, 0, offsetX, height);
			fillRect(  width, 0, offsetX + 1,  height);
		} else if(offsetY > 0) {              // 縦にはみ出た場合、上と下に。
			fillRect( 0, -offsetY, width, offsetY );
			fillRect( 0, height, width, offsetY + 1 );
		}
		
	}

	// 矩形を描く
	public void strokeRect(int x1, int y1, int w, int h) {
		if(canvas == null) return;
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(new Rect(x1, y1, x1 + w, y1 + h ), paint);
	}

	// 塗り潰し
	public void fillRect(int x1, int y1, int w, int h) {
		if(canvas == null) return;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(new Rect(	x1, y1, x1 + w, y1 + h ), paint);
	}
	
	public void drawBitmap(Bitmap bitmap, int x, int y) {
		drawBitmapBlend( bitmap, x, y, false);
	}
	
	public void drawBitmapRegion(	Bitmap bitmap,
                           					int x, int y, int w, int h, int xLeft, int yTop, int width, int height) {
		drawBitmapRegionBlend( bitmap, x, y, w, h, xLeft, yTop, width, height, false );
	}
	
	// 指定の範囲だけをbitmapから切り抜かずに直接転送
	public void drawBitmapRegionBlend( Bitmap bitmap, int x, int y, int w, int h, int xLeft, int yTop, int width, int height, boolean blendColorRGBA ){
		if(canvas == null) return;
		// Source is in bitmap pixels, destination in logical coordinates; the image is scaled to
		// fit.
		Rect src = new Rect( xLeft, yTop, xLeft + width, yTop + height);
		Rect dst = new Rect(x, y, x + w, y + h );
		// Without blending the paint is not passed, so the current alpha and colour do not affect
		// the bitmap.
		canvas.drawBitmap(bitmap, src, dst, ( blendColorRGBA ? paint : null ) );
	}
	
	// 指定の座標にbitmapをまるごとのサイズで描画
	public void drawBitmapBlend(Bitmap bitmap, int x, int y, boolean blendColorRGBA ) {
		if(canvas == null) return;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Rect src = new Rect( 0, 0, w, h );
		Rect dst = new Rect( x, y, x + w, y + h );
		canvas.drawBitmap( bitmap, src, dst, ( blendColorRGBA ? paint : null ) );
	}	
	
	// 文字列を指定座標に描画する。
	public void drawText(String string, int x, int y) {
		if(canvas == null) return;
		// Adding the text size moves the baseline down, so y names roughly the top of the line, as
		// MessageText's 29-pixel rows expect.
		canvas.drawText(string, x, y + paint.getTextSize(), paint);
	}

	public int getOffsetX() {
		return offsetX;
	}
	
	// 現在の色を設定
	public void setColor(int n) {
		paint.setColor(n);
	}
	
	// 実画面の座標の原点位置を指定して調整する。(実画面上での画面固有座標の原点の表示位置のこと)
	public void setOffset(int x1, int y1) {
		offsetX = x1; offsetY = y1;
	}
	
	public void setTextSize(int i) {
		paint.setTextSize(i);
	}
	
	public int getOffsetY() {
		return offsetY;
	}
	
	// alphaは透明値。0で透明。255で最大の塗り。
	public void setARGB(int alpha, int r, int g, int b) {
		paint.setARGB(alpha, r, g, b);
	}
	
	// 描画するためにcanvasをロックして取得
	public void beginDraw() {
		if(drawing) return;  // 重複実行防止
		
		canvas = holder.lockCanvas();
		if(canvas == null) return;
		canvas.translate(offsetX, offsetY);  // これで大変な計算なしに画面固有座標系で描画できる。
	}
	
	public void resetDrawing(){ drawing = false; }
	
	public void endDraw() {		
		if(canvas == null) return;
		// Setting canvas to null after posting makes later draw calls no-ops until the next
		// beginDraw.
		holder.unlockCanvasAndPost(canvas);
		canvas = null;
	}
}
