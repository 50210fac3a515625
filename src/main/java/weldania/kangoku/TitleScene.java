/*
 * Runs the title screen as a step machine that update drives once per frame. Steps 0 to 2 are a
 * splash sequence. Step 3 fades the title in, step 4 waits for a button tap, and step 5 fades out
 * and picks the next scene. A new game resets the shared SaveData and goes to the prologue;
 * continue goes straight to the main scene with the loaded data.
 */
package weldania.kangoku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

public class TitleScene {
	public TitleScene(Resources r,SoundManager sm,SaveData sd,Context c){
		m_context = c;
		m_buttonFlash = new ButtonFlash(r);
		m_titleLogo = BitmapFactory.decodeResource(r,R.drawable.titlelogo);
		m_startButton = BitmapFactory.decodeResource(r,R.drawable.sys_start);
		m_continueButton = BitmapFactory.decodeResource(r,R.drawable.sys_continue);
		m_moreButton = BitmapFactory.decodeResource(r,R.drawable.sys_moregames);
		m_bgbmp = BitmapFactory.decodeResource(r,R.drawable.sys_titleback);
		m_soundManager = sm;
		m_step = 3;
		m_stepCounter = 0;
		// The context must be an Activity. Save data is loaded at construction, and update reads
		// sd.note later to enable or disable continue.
		sd.load((Activity)m_context);
		m_continueSelected = false;
	}
	public Scene update(RenderContext rc,TouchState ts,SaveData sd){
		Scene ret = Scene.TITLE;

		rc.beginDraw();
		rc.setColor(Color.BLACK);
		rc.fillRect(0,0,640,960);
		if((0 <= m_step)&&(m_step <= 2)){
			if(m_step == 0){
				m_stepCounter += 1;
				// Fades in from black: alpha drops by 8 each frame, from 247 at frame 1 to 7 at
				// frame 31, and then the step ends.
				rc.setARGB(0xff-(m_stepCounter*8),0,0,0);
				rc.fillRect(0,0,640,960);

				if(m_stepCounter >= 31){
					m_step = 1;
					m_stepCounter = 0;
				}
			}
			else if(m_step == 1){
				m_stepCounter += 1;
				// The splash holds for 120 frames, or less if the screen is tapped.
				if((m_stepCounter > 120)||(ts.isTappedIn(0,0,640,960))){
					m_step = 2;
					m_stepCounter = 0;
				}
			}
			else if(m_step == 2){
				m_stepCounter += 1;
				// Fades to white over 14 frames at 16 alpha each, then shows solid black until
				// frame 32.
				if(m_stepCounter < 15){
					rc.setARGB(m_stepCounter * 16,0xff,0xff,0xff);
				}
				else{
					rc.setARGB(0xff,0x00,0x00,0x00);
				}
				rc.fillRect(0,0,640,960);
				if(m_stepCounter >= 32){
					m_step = 3;
					m_stepCounter = 0;
				}
			}	
		}
		else if(m_step >= 3){
			rc.drawBitmap(m_bgbmp,0,0);
			rc.drawBitmap(m_titleLogo,0,160);
			rc.drawBitmapRegion(m_startButton,217,590,206,65,0,0,m_startButton.getWidth(),m_startButton.getHeight());	
			rc.drawBitmapRegion(m_moreButton,217,790,206,65,0,0,m_moreButton.getWidth(),m_moreButton.getHeight());	
			// With no saved note, continue is drawn half transparent, and the tap handling below
			// ignores it.
			if(sd.note == null){
				rc.setARGB(128,0xff,0xff,0xff);
				rc.drawBitmapRegionBlend(m_continueButton,217,690,206,65,0,0,m_continueButton.getWidth(),m_continueButton.getHeight(),true);	
			}
			else{
				rc.drawBitmapRegion(m_continueButton,217,690,206,65,0,0,m_continueButton.getWidth(),m_continueButton.getHeight());	
			}
			
			if(m_step == 3){
				m_stepCounter += 1;
				rc.setARGB(0xff-(m_stepCounter*8),0,0,0);
				rc.fillRect(0,0,640,960);

				// The counter is not reset here; step 4 does not use it, and step 5 resets it.
				if(m_stepCounter >= 31){
					m_step = 4;
				}
			}
			else if(m_step == 4){
				if(ts.isTappedIn(217,590,206,65)){
					m_buttonFlash.setBounds(217,590,206,65);

					m_soundManager.play(R.raw.snd_ambient);

					m_step = 5;
					m_stepCounter = 0;
				}
				else if(ts.isTappedIn(217,690,206,65)){
					if(sd.note != null){
						m_buttonFlash.setBounds(217,690,206,65);

						m_continueSelected = true;

						m_soundManager.play(R.raw.snd_ambient);

						m_step = 5;
						m_stepCounter = 0;
					}
				}
				else if(ts.isTappedIn(217,790,206,65)){
					m_buttonFlash.setBounds(217,790,206,65);

					m_soundManager.play(R.raw.snd_button);
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Stays in step 4, so the title keeps running after the external view opens.
					intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
					ContextCompat.startActivity(m_context,intent,null);
				}
			}
			else if(m_step == 5){
				m_stepCounter += 1;
				if(m_stepCounter < 15){
					// Same timing as step 2 but fading to black: 14 frames of rising alpha, then
					// solid black until frame 32, when the scene changes.
					rc.setARGB(m_stepCounter * 16,0,0,0);
				}
				else{
					rc.setARGB(0xff,0x00,0x00,0x00);
				}
				rc.fillRect(0,0,640,960);
				if(m_stepCounter >= 32){
					// Continue keeps the loaded SaveData and returns MAIN. A new game sets note to
					// "event_opening", clears the first 50 flag slots to empty keys and zero
					// values, and zeroes the first 8 item states before returning PROLOGUE.
					if(m_continueSelected){
						ret = Scene.MAIN;
					}
					else{
						// 新規開始
						sd.note = "event_opening";
						for(int i=0;i<50;i++){
							sd.flagKeys[i] = "";
							sd.flagValues[i] = 0;
						}
						for(int i=0;i<8;i++){
							sd.itemStates[i] = sd.itemSubStates[i] = 0;
						}
						ret = Scene.PROLOGUE;
					}
				}
			}	
		}

		m_buttonFlash.draw(rc);

		rc.setColor(Color.BLACK);
		rc.fillMargins();

		rc.endDraw();

		return ret;
	}
	private Bitmap m_titleLogo;
	private Bitmap m_startButton;
	private Bitmap m_continueButton;
	private Bitmap m_moreButton;
	private Bitmap m_bgbmp;
	private ButtonFlash m_buttonFlash;
	private SoundManager m_soundManager;
	private Context m_context;
	private int m_step;
	private int m_stepCounter;
	private boolean m_continueSelected;
}
