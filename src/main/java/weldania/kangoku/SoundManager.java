/*
 * Loads a fixed list of sound resources into a SoundPool and plays them by resource id. Slot i of
 * m_resources holds a resource id, and slot i of m_sounds holds the matching pool sample id. A
 * value of -1 marks an unused slot.
 */
package weldania.kangoku;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager {
	public SoundManager(Context cx){
		m_soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		for(int i=0;i<32;i++){
			m_resources[i] = -1;
		}
		m_resources[0] = R.raw.snd_about;
		m_resources[1] = R.raw.snd_ambient;
		m_resources[2] = R.raw.snd_break;
		m_resources[3] = R.raw.snd_button;
		m_resources[4] = R.raw.snd_get;
		m_resources[5] = R.raw.snd_tetsufuta;
		m_resources[6] = R.raw.snd_zurashi;
		m_resources[7] = R.raw.snd_doorclose;
		m_resources[8] = R.raw.snd_dooropen;
		m_resources[9] = R.raw.snd_footstep;
		m_resources[10] = R.raw.snd_kagi;
		m_resources[11] = R.raw.snd_memo;
		m_resources[12] = R.raw.snd_tsukue;
		m_resources[13] = R.raw.snd_garigari;
		m_resources[14] = R.raw.snd_error;

		for(int i=0;i<32;i++){
			// The first -1 ends loading, so the table must be filled with no gaps.
			if(m_resources[i] == -1){break;}
			m_sounds[i] = m_soundPool.load(cx,m_resources[i],1);
		}	
	}
	public void play(int id){
		for(int i=0;i<32;i++){
			if(m_resources[i] == id){
				// SoundPool.play returns 0 when it fails, so this retries every 50 ms and blocks
				// the caller until it succeeds. An id not found in the table plays nothing.
				while(m_soundPool.play(m_sounds[i],1,1,1,0,1) == 0){
					try{
						Thread.sleep(50);
					}
					catch(Exception e){}
				}
				return;
			}
		}
	}
	private SoundPool m_soundPool;
	private int m_resources[] = new int[32];
	private int m_sounds[] = new int[32];
}
