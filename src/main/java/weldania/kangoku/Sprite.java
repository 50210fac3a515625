/*
 * Screen rectangle whose kind picks how draw stretches a caller-supplied source bitmap into it:
 * kind 0 draws the whole source and, when subState is 1, its own loaded bitmap on top; kind 1
 * shows one of four regions chosen by state; kind 2 draws the whole source. Any other kind draws
 * nothing.
 */
package weldania.kangoku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Sprite {

	public int kind;
	public int left, top, width, height;
	public int state;
	public int subState;
	Bitmap bitmap;
	public Sprite(int kind, int l, int t, int w, int h, int state){
		this.kind = kind;
		left = l; top = t; width = w; height  = h;
		this.state = state;
		bitmap = null;
		if(kind == 0) subState = 0;  // アイテムアイコンだけサブ状態を持つ
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int st) {
		state = st;
	}
	
	// ビットマップを読み込み
	public void loadBitmap(Resources res, int resId){
		bitmap = BitmapFactory.decodeResource(res, resId);
	}
	
	// 画面の指定座標に描画
	public void draw(RenderContext context, Bitmap source){
		switch(kind){
		case 0 :  // アイテムアイコン
			context.drawBitmapRegion( source, left, top, width, height, 0, 0, source.getWidth(), source.getHeight() );
			if(subState != 1) return;  // サブ状態が1の場合、上からもう一つ重ねる。
			// loadBitmap must have run before subState is set to 1, since this reads the sprite's
			// own bitmap.
			context.drawBitmapRegion( bitmap, left, top, width, height, 0, 0, bitmap.getWidth(), bitmap.getHeight() );
			break;
		case 1 :  // アイテムテキスト
			// States 0 and 3 take 412 by 130 strips at y 0 and 282; states 1 and 2 take 200 by 128
			// halves side by side at y 142; other states draw nothing.
			switch(state){
			case 0 :
				context.drawBitmapRegion( source, left, top, width, height, 0, 0, 412, 130 );
				break;
			case 1 :
				context.drawBitmapRegion( source, left, top, width, height, 0, 142, 200, 128 );
				break;
			case 2 :
				context.drawBitmapRegion( source, left, top, width, height, 212, 142, 200, 128 );
				break;
			case 3 :
				context.drawBitmapRegion( source, left, top, width, height, 0, 282, 412, 130 );
				break;
			}
			break;
		case 2 :  // メインアイコン
			context.drawBitmapRegion( source, left, top, width, height, 0, 0, source.getWidth(), source.getHeight() );
			break;
		}
	}

	public int getSubState() {
		return subState;
	}

	public void setSubState(int subState) {
		this.subState = subState;
	}
}
