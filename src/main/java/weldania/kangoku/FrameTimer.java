/*
 * Paces a loop at a fixed frame rate using milliseconds in 16.16 fixed point: markFrameStart
 * records when work began, and sleepToNextFrame sleeps the rest of the interval, then carries any
 * oversleep into the next frame as drift.
 */
package weldania.kangoku;

public class FrameTimer{
	private int fps;
	private boolean measure;

	private long interval;
	private long drift;
	private long frameCount;
	private long lastReport;
	private long lastTime;
	private long now;

	public FrameTimer(int fps, boolean measure){
		this.fps     = fps;
		this.measure = measure;
		// At 30 fps: 65536000/30 = 2184533, about 33.3 ms in fixed point.
		interval = 65536 * 1000 / fps;
		drift      = 0;
		frameCount = 0;
		now        = System.currentTimeMillis() << 16; 
		lastReport = now;
	}

	public void markFrameStart(){
		lastTime = now;
	}

	public void waitFrames(int count){
		// Sleeps about count milliseconds worth of frames, e.g. 30 fps and 1000 give 29 loop
		// passes plus the final sleep.
		for(int i = 0; i < (fps * count/1000) - 1; i++){
			sleepToNextFrame();
			markFrameStart();
		}
		sleepToNextFrame();
	}

	public void sleepToNextFrame(){
		now = System.currentTimeMillis() << 16; 
		long sleepTime = interval - (now - lastTime) - drift;
		if( sleepTime < 65536 * 2) sleepTime = 65536 * 2;  // 2ms
		lastTime = now;
		try { 
			Thread.sleep(sleepTime >> 16); 
		} catch(Exception ex) { }
		now = System.currentTimeMillis() << 16; 
		drift = (now - lastTime) - sleepTime;

		if(!measure) return;

		frameCount += 1;
		if( (now - lastReport) >> 16 >= 2000 ){
			String.valueOf((frameCount * 10000L << 16) / (now - lastReport));
			frameCount = 0;
			lastReport = now;
		}
	}
}
