/*
 * Reads a Shift_JIS raw-resource script made of [[graphic]], [[region]], [[command]] and [[hint]]
 * sections, and answers queries on it. load must run first; it fills the four section arrays and
 * trims them to their real size. loadSection then copies one bracketed block of command lines into
 * currentBlock. Callers walk that block by cursor with getCurrentLine, advance and setCursor, and
 * reset clears it. The other methods parse graphic, region and hint lines on demand, checking
 * flags against SaveData.
 */
package weldania.kangoku;

import android.content.res.Resources;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScriptLoader {

	public ScriptLoader(String pkgname,Resources rsc){
		m_resources = rsc;
		m_packageName = pkgname;
	}

	/**
	 * Decodes the whole stream as Shift_JIS in chunks of 512 characters, then closes the reader.
	 */
	private String stream2string(InputStream is)throws IOException {
		InputStreamReader isr = new InputStreamReader(is,"Shift_JIS");
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[512];
		int len;
		while ((len = isr.read(buf)) >= 0) {
			sb.append(buf, 0, len);
		}
		isr.close();
		return sb.toString();
	}

	public void load(String name){
		String text = null;	// ファイルの内容
		InputStream is = null;
		// rawリソースから読み込み
		m_scriptName = name;
		// The script is looked up by resource name in the raw folder of the given package.
		int id = m_resources.getIdentifier(m_scriptName,"raw",m_packageName);
		is = m_resources.openRawResource(id);
		try{text = stream2string(is);}catch(Exception e){}

		// Lines are split on CRLF only. Each line is trimmed before it is compared with the
		// section headers.
		String[] lines = text.split("\r\n");
		int[] counts = {0,0,0,0};	// セクションごとの行数
		String[] target = null;	// 書き込み先のセクション
		int type = -1;	// 0:graphic 1:region 2:command 3:hint

		for(int i=0;i<lines.length;i++){
			lines[i] = lines[i].trim();
			if("[[graphic]]".equals(lines[i])){
				// Each section array is first sized to the total line count, which bounds its
				// number of entries. The arrays are trimmed to counts further down.
				m_graphicCommands = new String[lines.length];
				target = m_graphicCommands;
				type = 0;
			}
			else if("[[region]]".equals(lines[i])){
				m_regionCommands = new String[lines.length];
				target = m_regionCommands;
				type = 1;
			}
			else if("[[command]]".equals(lines[i])){
				m_commands = new String[lines.length];
				target = m_commands;
				type = 2;
			}
			else if("[[hint]]".equals(lines[i])){
				m_hintCommands = new String[lines.length];
				target = m_hintCommands;
				type = 3;
			}
			else{
				// Lines before the first section header belong to no section and are dropped.
				if(target == null){continue;}
				target[counts[type]] = lines[i];
				counts[type] += 1;
			}
		}
		// グラフィックコマンドを詰める
		String[] tmpGraphicCommands = new String[counts[0]];
		System.arraycopy(m_graphicCommands,0,tmpGraphicCommands,0,counts[0]);
		m_graphicCommands = tmpGraphicCommands;

		// 領域コマンドを詰める
		String[] tmpRegionCommands = new String[counts[1]];
		System.arraycopy(m_regionCommands,0,tmpRegionCommands,0,counts[1]);
		m_regionCommands = tmpRegionCommands;
		
		// コマンドを詰める
		String[] tmpCommands = new String[counts[2]];
		System.arraycopy(m_commands,0,tmpCommands,0,counts[2]);
		m_commands = tmpCommands;	

		// ヒントを詰める
		if(counts[3] > 0){
			// Only a non-empty hint section is trimmed. An empty one sets m_hintCommands to null,
			// which the hint getters treat as zero hints.
			String[] tmpHintCommands = new String[counts[3]];
			System.arraycopy(m_hintCommands,0,tmpHintCommands,0,counts[3]);
			m_hintCommands = tmpHintCommands;
		}
		else{m_hintCommands = null;}
	}

	public String getScriptName(){return m_scriptName;}

	/**
	 * Returns the name of the first graphic line whose flags are all set. Each line is a name
	 * followed by comma-separated flags, and the first character of each flag token is dropped
	 * before the lookup: "bg2, keyA, keyB" checks "keyA" and "keyB". A line with no flags matches
	 * at once.
	 */
	public String findGraphic(SaveData sd){
		if(m_graphicCommands == null){return null;}
		for(int i=0;i<m_graphicCommands.length;i++){
			String[] tmp = m_graphicCommands[i].split(",");
			boolean match = true;
			for(int j=1;j<tmp.length;j++){
				tmp[j] = tmp[j].substring(1);
				if(sd.hasFlag(tmp[j]) == false){
					match = false;
					break;
				}
			}
			if(match){
				return tmp[0];
			}
		}
		return null;
	}

	/**
	 * A block runs from the line after "[section]" up to the next line containing "[", or to the
	 * end. An empty or missing block leaves currentBlock and cursor unchanged.
	 */
	public void loadSection(String section){
		int from = -1;
		int to = -2;
		// Example: for commands "[a]","x","y","[b]" and section a, from becomes 1; then the "[" in
		// "[b]" at index 3 sets to = 2, so the block is "x","y". The "[" test runs only after from
		// is set, so earlier headers do not end the search.
		for(int i=0;i<m_commands.length;i++){
			if((from >= 0)&&(m_commands[i].indexOf("[") >= 0)){
				to = i-1;
				break;
			}
			if(("[" + section + "]").equals(m_commands[i])){from = i+1;}
		}
		if(from == -1){return;}
		if(to == -2){to = m_commands.length-1;}
		if(from > to){return;}
		currentBlock = new String[to - from + 1];
		System.arraycopy(m_commands,from,currentBlock,0,to-from+1);
		cursor = 0;
	}
	public void setCursor(int x){cursor = x;}
	/**
	 * Needs a loaded block. Returns false once the cursor has moved past the last line, where
	 * getCurrentLine gives null.
	 */
	public boolean advance(){
		cursor += 1;
		if(cursor < currentBlock.length){return true;}
		return false;
	}
	public String getCurrentLine(){
		if(currentBlock == null){return null;}
		if(cursor >= currentBlock.length){return null;}
		return currentBlock[cursor];
	}
	public void reset(){
		cursor = 0;
		currentBlock = null;
	}
	public int getRegionCount(){
		if(m_regionCommands == null){return 0;}
		// Slots 0 to 3 hold the four directions from the first region line, and each later line i
		// goes to slot i+3. So n lines need n+3 slots.
		return m_regionCommands.length + 3;
	}
	public int getHintCount(){
		if(m_hintCommands == null){return 0;}
		return m_hintCommands.length;
	}
	public String getHintName(int index){
		if(m_hintCommands == null){return null;}
		if(m_hintCommands.length <= index){return null;}
		String[] tmp = m_hintCommands[index].split(",");
		return tmp[0];
	}
	public String getHintText(int index){
		if(m_hintCommands == null){return null;}
		if(m_hintCommands.length <= index){return null;}
		// The hint text is whatever lies between the first pair of double quotes; getHintName
		// instead takes the text before the first comma.
		String[] tmp = m_hintCommands[index].split("\"");
		return tmp[1];
	}
	/**
	 * The arrays must hold getRegionCount entries. The first region line lists direction words,
	 * and each of the four known words fills its fixed slot: 0 up, 1 right, 2 down, 3 left.
	 */
	public void loadRegions(String[] names,Rect[] rect,String[] extras){
		if(m_regionCommands == null){return;}
		String[] dirs = m_regionCommands[0].split(",");
		for(int i=0;i<dirs.length;i++){
			if("上".equals(dirs[i])){names[0] = dirs[i];}
			else if("右".equals(dirs[i])){names[1] = dirs[i];}
			else if("下".equals(dirs[i])){names[2] = dirs[i];}
			else if("左".equals(dirs[i])){names[3] = dirs[i];}
			rect[i] = null;
			extras[i] = null;
		}
		for(int i=1;i<m_regionCommands.length;i++){
			String[] tmp = m_regionCommands[i].split(",");
			names[i + 3] = tmp[0];
			// A "null" bounds field gives a region with no rectangle. Its optional extra then sits
			// in the third field instead of the sixth.
			if("null".equals(tmp[1])){
				rect[i+3] = null;
				if(tmp.length > 2){
					extras[i+3] = tmp[2];
				}
			}
			else{
				// The fields are left, top, right and bottom for Rect: "door,10,20,110,220,open"
				// gives Rect(10,20,110,220) with the extra "open".
				rect[i+3] = new Rect(
						Integer.parseInt(tmp[1])
						,Integer.parseInt(tmp[2])
						,Integer.parseInt(tmp[3])
						,Integer.parseInt(tmp[4])
						);
				if(tmp.length > 5){
					extras[i+3] = tmp[5];
				}
			}
		}
	}
	/**
	 * Runs the same scan as loadSection and reports whether the section exists with at least one
	 * line, without touching currentBlock or cursor.
	 */
	public boolean hasSection(String section){
		int from = -1;
		int to = -2;
		for(int i=0;i<m_commands.length;i++){
			if((from >= 0)&&(m_commands[i].indexOf("[") >= 0)){
				to = i-1;
				break;
			}
			if(("[" + section + "]").equals(m_commands[i])){from = i+1;}
		}
		if(from == -1){return false;}
		if(to == -2){to = m_commands.length-1;}
		if(from > to){return false;}
		return true;
	}

	public int cursor;
	public String[] currentBlock;		// 読み込んだコマンド
	private Resources m_resources;
	private String m_scriptName;
	private String m_packageName;
	private String[] m_graphicCommands;
	private String[] m_regionCommands;
	private String[] m_commands;
	private String[] m_hintCommands;
}
