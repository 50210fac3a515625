/*
 * Serializable save record holding a fixed table of 50 named int flags, 64 entry keys and states
 * for 8 items, where an empty string marks a free slot. load reads project.sav from the app's
 * private storage and copies title, note, the tables and item states over, and save first copies
 * the item sprites' states in and then writes the whole object.
 */
package weldania.kangoku;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SaveData implements Serializable {
		
	public String title;
	public String note;
	
	// 場面セーブ実装
	public int stage;
	public int chapter;
	public int scene;
		
	String[] flagKeys;
	int[] flagValues;
	public int[] itemStates;
	public int[] itemSubStates;  // アイテムのサブステート(状態)保持用
	
	String[] entryKeys;
	
	public SaveData(){
		stage = -1;
		chapter = -1;
		scene = 0;
		
		flagKeys = new String[50];
		for(int i = 0; i < 50; i++) flagKeys[i] = "";
		flagValues = new int[50];
		
		entryKeys = new String[64];
		for(int i = 0; i < 64; i++) entryKeys[i] = "";
		
		itemStates = new int[8];
		itemSubStates = new int[8];
		for(int i = 0; i < 8; i++){ itemStates[i] = itemSubStates[i] = 0; }
	}
	
	public void load(Activity activity){
		try (FileInputStream in = activity.openFileInput("project.sav");
				ObjectInputStream oin = new ObjectInputStream(in)) {
			// Fields are copied only after readObject succeeds, so a missing or unreadable file
			// leaves the current values.
			SaveData data = (SaveData)oin.readObject();
			title      = data.title;
			note       = data.note;
			flagKeys   = data.flagKeys;
			flagValues = data.flagValues;
			itemStates = data.itemStates;
			itemSubStates = data.itemSubStates;
			entryKeys  = data.entryKeys;
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
	}

	public void save(Activity activity, Sprite[] spriteItems) {
		// spriteItems needs at least 8 elements; write errors are ignored.
		for(int i = 0; i < 8; i++) {
			itemStates[i] = spriteItems[i].getState();
			itemSubStates[i] = spriteItems[i].getSubState();
		}		
		try (FileOutputStream out = activity.openFileOutput("project.sav", Activity.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(this);
		} catch(IOException e) { }
	}
	
	public boolean removeFlag(String key){
		for(int i = 0; i < 50; i++){
			// Blanking the key frees the slot for reuse by setFlag.
			if(key.equals(flagKeys[i])){ flagKeys[i]   = ""; flagValues[i] = 0; return true; }
		}
		return false;
	}
	
	public boolean hasEntry(String viewName, int index){
		for(int i = 0; i < 64; i++){
			// Entries are stored as viewName plus index, e.g. "view_kita" and 1 become "view_kita1".
			if(entryKeys[i].equals(viewName + Integer.toString(index))){ return true; }
		}
		return false;
	}
	
	/**
	 * variable is a one-element out array that receives the value; null only tests whether the key
	 * exists.
	 */
	public boolean getFlag(String key, int[] variable){
		for(int i = 0; i < 50; i++){
			if(flagKeys[i].equals(key)) {
				if(variable != null) variable[0] = flagValues[i];
				return true;
			}
		}
		return false;
	}

	public boolean hasFlag(String key){
		return getFlag(key, null);
	}

	public boolean setFlag(String key, int value){
		// Updates the key in place if present, otherwise takes the first free slot; false means
		// all 50 are used.
		for(int i = 0; i < 50; i++){
			if(key.equals(flagKeys[i])){
				flagValues[i] = value;
				return true;
			}
		}
		for(int i = 0; i < 50; i++){
			if("".equals(flagKeys[i])){
				flagKeys[i]   = key;
				flagValues[i] = value;
				return true;
			}
		}
		return false;
	}

	public boolean addEntry(String viewName, int index){
		// A key already present counts as success and is not stored twice; false means all 64
		// slots are taken.
		for(int i = 0; i < 64; i++){
			if(entryKeys[i].equals(viewName + Integer.toString(index))){ return true; }
		}
		for(int i = 0; i < 64; i++){
			if(	"".equals(entryKeys[i]) ){ entryKeys[i] = viewName + Integer.toString(index);	return true; }
		}
		return false;
	}	
}
