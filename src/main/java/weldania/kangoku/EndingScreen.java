/*
 * Plays the ending as a per-frame state machine: update moves its timers on from touch input, then
 * draws. Each text line fades in over 128 frames, and a tap shows it at once. Once every line is
 * shown, a tap starts a 15-frame fade to black, after which TITLE is returned.
 */
package weldania.kangoku;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;

//エンディング画面
public class EndingScreen {
	private String[] messages;
	private int messageIndex;
	/**
	 * fadeInTimer counts the frames of the line being revealed; fadeOutTimer stays 0 until the
	 * final tap, then counts up to 15.
	 */
	private int fadeInTimer, fadeOutTimer;
	
	public EndingScreen(Resources r, SoundManager soundPlayer, boolean trueEnding){
		//背景
		BitmapFactory.decodeResource(r, R.drawable.sys_start);
		//エンディングの文章
		if (trueEnding){
			messages = new String[2];
			messages[0] = "TRUE END";
			messages[1] = "THANK YOU FOR PLAYING !";
		}else{
			messages = new String[2];
			messages[0] = "NORMAL END";
			messages[1] = "THANK YOU FOR PLAYING !";
		}
		messageIndex = 0;
		fadeInTimer = 0;
		fadeOutTimer = 0;
	}
	//ループ
	public Scene update(RenderContext rc, TouchState touchInput, SaveData saveData){
		Scene loopResult = Scene.ENDING;
		//タッチして終わり
		if (fadeOutTimer == 0){
			if (messageIndex == messages.length &&
				touchInput.isTappedIn(0, 0, 640, 960)){
				fadeOutTimer = 1;
			}else{
				//文字をめくる
				if (touchInput.isTappedIn(0, 0, 640, 960)) fadeInTimer = 128;
				if (messageIndex < messages.length){
					fadeInTimer ++;
					if (fadeInTimer >= 128){
						fadeInTimer = 0;
						messageIndex ++;
					}
				}
			}
		//フェードアウト
		}else{
			fadeOutTimer ++;
			if (fadeOutTimer >= 15){
				loopResult = Scene.TITLE;
			}
		}
		//表示
		rc.beginDraw();
		//画面を塗りつぶす
		rc.setColor(Color.BLACK);
		rc.fillRect(0, 0, 640, 960);
		rc.setTextSize(32);
		for (int i=0; i<messageIndex; i++){
			rc.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
			// Lines sit 128 pixels apart, and x drops 8 pixels per character, so "TRUE END" starts
			// at 310 - 64 = 246.
			rc.drawText(messages[i], 310 - messages[i].length() * 8, 340 + i * 128);
		}
		//フェードインは透明で表示
		if (messageIndex < messages.length){
			// Alpha is fadeInTimer*2, rising from 0 to 254 over the 128 frames.
			rc.setARGB(fadeInTimer * 2, 0xFF, 0xFF, 0xFF);
			rc.drawText(messages[messageIndex], 310 - messages[messageIndex].length() * 8, 340 + messageIndex * 128);
		}
		//シーン間のフェード
		if (fadeOutTimer > 0){
			// Alpha is fadeOutTimer*16, which reaches 240 on the frame that returns TITLE.
			rc.setARGB(fadeOutTimer * 16, 0, 0, 0);
			rc.fillRect(0, 0, 640, 960);
		}
		//余白を黒で塗る
		rc.setColor(Color.BLACK);
		rc.fillMargins();
		rc.endDraw();
		return loopResult;
	}
}
