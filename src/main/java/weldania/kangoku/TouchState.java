/*
 * Turns a raw touch flag and position, sampled once per frame by update, into press, release and
 * tap events that the scenes query through isTappedIn.
 */
package weldania.kangoku;

public class TouchState {
	/**
	 * A tap counts only on the frame the touch ended, and only if both the press and release
	 * points lie inside the box, edges included. Dragging off a button therefore cancels the tap.
	 */
	public boolean isTappedIn(int x,int y,int w,int h){
		if(! touchReleased){return false;}
		if(pressX < x){return false;}
		if(pressX > x + w){return false;}
		if(pressY < y){return false;}
		if(pressY > y + h){return false;}

		if(releaseX < x){return false;}
		if(releaseX > x + w){return false;}
		if(releaseY < y){return false;}
		if(releaseY > y + h){return false;}

		return true;
	}
	
	public void update(){
		// touchReleased stays true for a single update. The press point is taken on the first
		// active frame, and the release point follows the finger after that.
		touchReleased = false;
		if(touchActive){
			if(touchDown == false){
				pressX = currentX;
				pressY = currentY;
			}
			touchDown = true;
			releaseX = currentX;
			releaseY = currentY;
		}
		else{
			if(touchDown){
				touchReleased = true;
			}
			touchDown = false;
		}
	}
	public boolean touchDown;
	public boolean touchActive; // タッチ中はtrue
	public boolean touchReleased;
	public int pressX;
	public int pressY;
	public int releaseX;
	public int releaseY;
	public int currentX = 0;
	public int currentY = 0;
}
