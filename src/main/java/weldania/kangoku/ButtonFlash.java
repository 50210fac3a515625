/*
 * Plays a brief white flash over a button: setBounds arms it, then each draw call advances one
 * step, growing the image past the rectangle and fading it until frame reaches 8 and it hides.
 */
package weldania.kangoku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ButtonFlash {
	int left, top, width, height;  // 外側の矩形
	Bitmap bitmap;
	int frame;
	float offset;
	
	public ButtonFlash(Resources res){
		frame = -1;  // 非表示にしておく
		bitmap = BitmapFactory.decodeResource(res, R.drawable.sys_noitembutton);
	}
	
	public void setBounds(int l, int t, int w, int h){
		left = l; top = t; width = w; height = h;
		offset = 0;
		frame = 0;
	}
	
	public void draw(RenderContext context){
		if(frame < 0) return;
		if(frame > 0){
			// Alpha falls with the square of the frame, e.g. frame 1 gives 49*255/64 = 195 and
			// frame 7 gives 3.
			context.setARGB( ( 8 - frame ) * (8 - frame) * 255 / 64, 255, 255, 255 );
			context.drawBitmapRegionBlend( bitmap, (int)(left - offset), (int)(top - offset)
				, (int)(width + offset * 2), (int)(height + offset * 2)
				, 0, 0, bitmap.getWidth(), bitmap.getHeight(), true);
		}
		frame++;
		offset += (1.0f - 0.12f * frame);
		if(frame >= 8) frame = -1;  // 戻す
	}
}
