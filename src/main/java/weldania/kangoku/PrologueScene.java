/*
 * Shows the prologue: fixed lines of text fade in one by one on a black screen, and a start button
 * darkens the screen and then moves on to the main scene. update is called once per frame. It
 * first advances state from the TouchState, then redraws everything, and returns PROLOGUE until
 * the fade-out ends.
 */
package weldania.kangoku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class PrologueScene {
	public PrologueScene(Resources r,SoundManager sm){
		m_startButton = new ButtonFlash(r);
		m_startButtonImage = BitmapFactory.decodeResource(r,R.drawable.sys_start);
		m_messages = new String[]{
			"「被告人を死刑に処する」",
			"私は、殺人犯として死刑判決を受けた。",
			"いずれ、私は絞首される事になるだろう。",
			"",
			"…正直に言おう。",
			"私は決して殺人犯などではない。",
			"無実である。",
			"",
			"ならば、",
			"自身の手で真犯人を捕えるしかない。",
			"その為に、ここから逃げ出すのだ。",
		};
		m_fadeInTimer = 0;
		m_messageIndex = 0;
		m_actionStep = 0;
	}
	public Scene update(RenderContext rc,TouchState ts,SaveData sd){
		Scene ret = Scene.PROLOGUE;

		if(m_actionStep == 0){
			// The button test comes first, so a tap on the button starts the exit fade and does
			// not also count as a skip tap below.
			if(ts.isTappedIn(364,860,206,65)){
				m_startButton.setBounds(364,860,206,65);
				m_actionStep = 1;
			}
			else{
				if(ts.isTappedIn(0,0,640,960)){
					// Skips the current fade. The increment below lifts the timer to 129, so in
					// this same frame the line is fully shown and the next one starts.
					m_fadeInTimer = 128;
				}
				if(m_messageIndex < m_messages.length){
					m_fadeInTimer += 1;
					// Each line takes 128 frames to fade in, with alpha m_fadeInTimer*2 running
					// from 0 to 254.
					if(m_fadeInTimer >= 128){
						m_fadeInTimer = 0;
						m_messageIndex += 1;
					}
				}
			}
		}
		else{
			// Counts up each frame from 1. The overlay below uses 16 alpha per step (240 at step
			// 15), and reaching 15 returns MAIN.
			m_actionStep += 1;
			if(m_actionStep >= 15){ret = Scene.MAIN;}
		}

		rc.beginDraw();
		rc.setColor(Color.BLACK);
		rc.fillRect(0,0,640,960);

		rc.setTextSize(30);
		for(int i = 0;i<m_messageIndex;i++){
			rc.setARGB(0xff,0xff,0xff,0xff);
			// Rough centring for size-30 text at about 15 px per half character: a 10-character
			// line starts at x = 320-(150-7) = 177. Rows are 56 px apart, starting at y = 120.
			rc.drawText(m_messages[i],320-(m_messages[i].length()*15-7),120+56*i);
		}
		if(m_messageIndex < m_messages.length){
			rc.setARGB(m_fadeInTimer*2,0xff,0xff,0xff);
			rc.drawText(m_messages[m_messageIndex],320-(m_messages[m_messageIndex].length()*15-7),120+56*m_messageIndex);
		}
		rc.drawBitmapRegion(m_startButtonImage,364,860,206,65,0,0,m_startButtonImage.getWidth(),m_startButtonImage.getHeight());
		m_startButton.draw(rc);
		
		if(m_actionStep > 0){
			rc.setARGB(m_actionStep * 16,0,0,0);
			rc.fillRect(0,0,640,960);
		}		

		rc.setColor(Color.BLACK);
		rc.fillMargins();
		rc.endDraw();

		return ret;
	}
	private ButtonFlash m_startButton;
	private Bitmap m_startButtonImage;
	private String[] m_messages;
	private int m_fadeInTimer;
	private int m_messageIndex;
	private int m_actionStep;
}
