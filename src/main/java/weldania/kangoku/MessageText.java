/*
 * Reveals one message a step at a time: advance raises visibleCount, and draw lays out that many
 * steps as rows 29 pixels apart in the current alpha.
 */
package weldania.kangoku;

// メッセージウィンドウに現すテキスト文字列
public class MessageText {

	public String text;
	public int visibleCount;
	public int alpha;
	
	public MessageText(String text) {
		this.text = text;
		visibleCount = 0;
		alpha = 255;
	}
	
	public void startFade() {
		// Leaving 255 is what makes advance start fading; later calls change nothing.
		if(alpha == 255)  alpha = 254;
	}

	public void advance(int count) {
		visibleCount += count;
		// Drops 32 per call once fading, so 254 reaches 0 after eight calls.
		if(alpha < 255) alpha -= 32;
		if(alpha < 0) alpha = 0;
	}

	public void draw(RenderContext context, int x, int y) {
		context.setTextSize( 29 );
		context.setARGB( alpha, 255, 255, 255);	
		String str = text;
		String sumString = "";
		int row = 0;
		// Each pass consumes one character, or the two characters of a literal backslash-n, so a
		// break counts as one step.
		for(int i=0;(i<visibleCount) && (str.length() != 0); i++) {
			if(str.charAt(0) == '\n')
			{
				context.drawText( sumString, x, row * 29 + y);
				row += 1;
				str = str.substring(1);
				sumString = "";
			} else if((str.length() > 1)&&(str.charAt(0) == '\\')&&(str.charAt(1) == 'n')){
				context.drawText( sumString, x, row * 29 + y);
				row += 1;
				str = str.substring(2);
				sumString = "";
			} else {
				sumString += str.charAt(0);
				str = str.substring(1);
			}
		}
		if(sumString.length() > 0) { context.drawText( sumString, x, y + row * 29); }
	}
	
	public int getVisibleCount() {
		return visibleCount;
	}
}
