/*
 * Loads a Shift_JIS text resource of key,value lines into parallel arrays and looks values up by
 * key; indexOfKey returns the first matching line's index, or -1.
 */
package weldania.kangoku;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringTable {
	public String[] keys, values;
	public int count;

	public StringTable(Resources resources, int resId) {
		InputStream inStream = resources.openRawResource(resId);
		String[] lines = null;
		try {
			// Lines must end in CRLF; a file with bare LF breaks comes through as a single line,
			// and trailing blank lines are dropped by split.
			lines = readStream(inStream).split("\r\n");  // Windows用CR改行を意識　"\n"だけではない。
		} catch (Exception e) { }
		count = lines.length;
		keys   = new String[count];  // 実際のカウント数
		values = new String[count];

		for (int i = 0; i < count; i++) {
			// Every line needs a comma, and only the text up to the next comma becomes the value.
			String[] tokens = lines[i].split(",");
			keys[i]   = tokens[0];
			values[i] = tokens[1];
		}
	}

	private String readStream(InputStream inStream) throws IOException {
		InputStreamReader stReader = new InputStreamReader( inStream, "Shift_JIS" );
		StringBuilder sb = new StringBuilder();
		char[] b = new char[512];
		
		while(true) {			
			int n = stReader.read(b);
			if (n < 0) break;
			sb.append(b, 0, n);
		}
		stReader.close();
		return sb.toString();
	}

	public int indexOfKey(String key) {
		for (int i = 0; i < count; i++) {
			if( keys[i].equals(key) ) return i;
		}
		return -1; // なければ-1を返す
	}
	
	public String valueAt(int i){ return values[i]; }
	public String keyAt(int i){ return keys[i]; }	
}
