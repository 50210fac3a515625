/*
 * Holds the background, overlay and portrait bitmaps of a scene and draws each stretched to a
 * fixed spot: the first two fill 640 by 640, the portrait a 256 square centred at 192,192. A load
 * with resource id -1 clears the slot, and any null slot draws nothing.
 */
package weldania.kangoku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageSet {
	
	public Bitmap portrait;  // 立ち絵画像。
	public Bitmap background;
	public Bitmap overlay;
	
	public void loadPortrait(Resources res, int resId){
		portrait = (resId == -1 ? null :  BitmapFactory.decodeResource(res, resId) );
	}
	
	public void drawBackground(RenderContext context){
		if (background == null) return;
		context.drawBitmapRegion( background, 0, 0, 640, 640, 0, 0, background.getWidth(), background.getHeight() );
	}
	
	public void loadBackground(Resources res, int resId){
		background = (resId == -1 ? null : BitmapFactory.decodeResource(res, resId) );
	}
	
	public void drawOverlay(RenderContext context){
		if (overlay == null) return;
		// Passing true applies the shared paint, so the alpha of the last setARGB call fades the
		// overlay too.
		context.drawBitmapRegionBlend( overlay, 0, 0, 640, 640, 0, 0, overlay.getWidth(), overlay.getHeight(), true );
	}
	
	public void drawPortrait(RenderContext context){
		if (portrait == null) return;
		context.drawBitmapRegion( portrait, 192, 192, 256, 256, 0, 0, portrait.getWidth(), portrait.getHeight() );
	}
	
}
