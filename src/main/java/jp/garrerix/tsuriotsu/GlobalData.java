/*
 * Holds game-wide settings and flags and converts them to and from a sectioned text format.
 * Environment keeps user options; Flags keeps a string map of named flags, bit arrays for title
 * menu, album and memory, an int array of select values, and per-name kidoku bit arrays. The
 * constructor sizes the bit arrays and then applies resetConfig defaults. saveBeta writes
 * bracketed sections line by line, and loadBeta reads them back after clearing the named-flag map.
 * Kidoku arrays are serialized separately, by saveKidokuFlags and loadKidokuFlags.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class GlobalData extends TData {
	class Flags {
		/**
		 * Values are stored as strings; the int accessors parse them with Integer.parseInt, so a
		 * non-numeric value under a key read as an int throws NumberFormatException.
		 */
		private final Map<String, String> 	global = new HashMap<> ();
		private int[]						select;
		private byte[]						titlemenu;
		private byte[]						album;
		private byte[]						memory;
		private final Map<String, int[]>	kidoku;

		Flags(int size_select, int size_album, int size_memory, int size_titlemenu)
		{
			select		= new int[size_select];
			// One bit per flag number plus 16 spare bytes; for example, size 100 gives 12 + 16 =
			// 28 bytes, so numbers up to 223 index safely.
			titlemenu	= new byte[size_titlemenu / 8 + 16];
			album		= new byte[size_album / 8 + 16];
			memory		= new byte[size_memory / 8 + 16];
			kidoku 		= new HashMap<> ();
		}

		/**
		 * Reallocates each array only when its length changes, keeping leading entries: growing
		 * zero-fills the tail and shrinking drops it. The outer class's size fields are not
		 * updated here.
		 */
		void resize(int size_map, int size_select, int size_album, int size_memory,
					int size_title_scn, int size_titlemenu)
		{
			select		= resizeInteger(select, size_select);
			titlemenu	= resizeByte(titlemenu, size_titlemenu / 8 + 16);
			album		= resizeByte(album, size_album / 8 + 16);
			memory		= resizeByte(memory, size_memory / 8 + 16);
		}

		private int[] resizeInteger(int[] a, int size)
		{
			// When the length already matches, the same array is returned, so callers must always
			// assign the result back.
			if (a.length != size) {
				int[] tmp = new int[size];
				for (int i = 0; i < size && i < a.length; i++) {
					tmp[i] = a[i];
				}
				return tmp;
			} else {
				return a;
			}
		}

		private byte[] resizeByte(byte[] a, int size)
		{
			if (a.length != size) {
				byte[] tmp = new byte[size];
				for (int i = 0; i < size && i < a.length; i++) {
					tmp[i] = a[i];
				}
				return tmp;
			} else {
				return a;
			}
		}

		private boolean getFlag(byte[] flag, int no)
		{
			// no>>3 selects the byte and no&7 the bit within it; for example, no = 10 reads byte 1
			// with mask 0x04. A negative number gives a negative index and throws.
			return ((flag[no>>3] & (1<<(no&7))) != 0);
		}

		private void setFlag(byte[] flag, int no, boolean value)
		{
			// Sets or clears only that one bit, leaving the other seven bits of the byte
			// unchanged.
			flag[no>>3] = value ? (byte)(flag[no>>3] | (1<<(no&7))) : (byte)(flag[no>>3] & ~(1<<(no&7)));
		}

		/**
		 * フラグs{no}の値を整数で取得。
		 *
		 * 引数で指定された番号に該当するフラグが定義されていない場合
		 * ゼロが返ります。
		 *
		 * @param no フラグ番号
		 * @return フラグs{no}の値。
		 * @see #getGlobalFlag(String)
		 */
		int getGlobalFlag(int no)
		{
			// Numbered flags share the string map under the key "s" + no, so flag 5 is stored as
			// "s5" and is also visible to the string-key accessors.
			String value = getGlobalFlag("s" + no);
			if (value != null) {
				return Integer.parseInt(value);
			} else {
				return 0;
			}
		}

		void setGlobalFlag(int no, int value)
		{
			setGlobalFlag("s" + no, String.valueOf(value));
		}

		/**
		 * 他の属性フラグの属性値を取得。
		 *
		 * @param key フラグの識別名。
		 * @return フラグkeyが持つ属性値。未定義の場合は null。
		 */
		String getGlobalFlag(String key)
		{
			if (global.containsKey(key)) {
				return global.get(key);
			} else {
				return null;
			}
		}

		int getGlobalFlagInt(String key)
		{
			String value = getGlobalFlag(key);
			if (value != null) {
				return Integer.parseInt(value);
			} else {
				return 0;
			}
		}

		/**
		 * 他の属性フラグに別の値を代入。
		 *
		 * @param key フラグの識別名。
		 * @param value フラグに代入する属性値。
		 */
		void setGlobalFlag(String key, String value)
		{
			global.put(key, value);
		}

		String[] getGlobalKeys()
		{
			// Key order follows HashMap iteration and is not defined.
			return  global.keySet().toArray(new String[0]);
		}

		int getGlobalFlagCount()
		{
			return  global.size();
		}

		int getSelectFlag(int index)
		{
			return select[index];
		}

		void setSelectFlag(int index, int value) 
		{
			select[index] = value;
		}

		void addSelectFlag(int index, int no)
		{
			// Java uses only the low 5 bits of an int shift count, so no = 33 sets bit 1, the same
			// as no = 1.
			select[index] |= 1 << no;
		}

		boolean getAlbumFlag(int no)
		{
			return getFlag(album, no);
		}

		void setAlbumFlag(int no, boolean value)
		{
			setFlag(album, no, value);
		}

		boolean getMemoryFlag(int no)
		{
			return getFlag(memory, no);
		}

		void setMemoryFlag(int no, boolean value)
		{
			setFlag(memory, no, value);
		}

		void makeKidokuFlag(String name, int count)
		{
			// Allocates ceil(count / 32) ints; for example, count 33 gives 2 ints. An existing
			// array for the name is kept as it is.
			if (!kidoku.containsKey(name)) { // already exist ignored
				int [] flags = new int[(count + 31) >> 5];
				kidoku.put(name, flags);
			}
		}

		void setKidokuFlag(String name, int no)
		{
			// Does nothing for a name that makeKidokuFlag has not created. A number past the end
			// grows the array to pos + 1 ints, copying the old ones: with 2 ints, no = 70 gives
			// pos 2, offs 6 and a new length of 3.
			if (kidoku.containsKey(name)) {
				int[] flags = kidoku.get(name);
				int[] newflags;
				int pos = no >> 5;
				int offs = no & 31;
				if (pos < flags.length) {
					flags[pos] |= (1 << offs);
					newflags = flags;
				} else {
					newflags = new int[pos + 1];
					System.arraycopy(flags, 0, newflags, 0, flags.length);
					newflags[pos] |= (1 << offs);
				}
				kidoku.put(name, newflags);
			}
		}

		boolean getKidokuFlag(String name, int no)
		{
			// Returns false both for unknown names and for numbers beyond the stored array.
			if (kidoku.containsKey(name)) {
				int[] flags = kidoku.get(name);
				int pos = no >> 5;
				if (pos < flags.length) {
					if ((flags[pos] & (1 << (no & 31))) != 0)
						return true;
				}
			}
			return false;
		}

		byte[] saveKidokuFlags()
		{
			// Produces "name,hex,hex:" per entry; for example, "a" with {5, 0} gives "a,5,0:".
			// Names must not contain ',' or ':'. Entry order follows HashMap iteration.
			String buf = "";
			for (String key: kidoku.keySet()) {
				buf += key;
				for (int x: kidoku.get(key)) {
					buf += String.format(Locale.US, ",%x", x);
				}
				buf += ":";
			}
			return buf.getBytes();
		}

		void loadKidokuFlags(byte[] bdata)
		{
			// Merges into the existing map, replacing only names present in the data.
			if (bdata.length > 0) {
				String[] data = new String(bdata).split(":");
				for (String str: data) {
					String[] datastr = str.split(",");
					// An entry with no commas produces a zero-length array for that name.
					int[] datai = new int[datastr.length - 1];
					for (int i = 0; i < datai.length; ++i) {
						// Parsed as long because %x writes a negative int as eight hex digits, for
						// example "ffffffff", which Integer.parseInt rejects; casting back to int
						// restores -1.
						datai[i] = (int)Long.parseLong(datastr[i + 1], 16);
					}
					kidoku.put(datastr[0], datai);
				}
			}
		}

		boolean getTitleMenuFlag(int no)
		{
			return getFlag(titlemenu, no);
		}

		void setTitleMenuFlag(int no, boolean value)
		{
			setFlag(titlemenu, no, value);
		}
	}

	class Environment {
		/**
		 * Wrap limits for incMessageSpeed and incAutoSpeed: each increment returns to 0 once the
		 * value reaches 3. Starting from the default 30, one increment gives 31, which wraps
		 * straight to 0.
		 */
		private static final int MessageSpeedCount = 3;
		private static final int AutoSpeedCount = 3;

		private int  	messageSpeed;
		private int  	autoSpeed;
		private boolean skipMode;
		private boolean effectMode;
		private boolean vibrationMode;
		private int 	bgmVolume;
		private int 	seVolume;
		private int 	voiceVolume;
		private int 	version; // = 2
		private boolean voiceMode;
		private boolean voiceCut;
		private int 	storeMode;
		private int 	downloadedFiles;
		private boolean animOffSkipping;

		/*
		 * 設定値の増加。
		 */
		void incMessageSpeed()
		{
			// Cycles 0, 1, 2, 0; any value of 2 or more becomes 0 after one call.
			++messageSpeed;
			if (messageSpeed >= MessageSpeedCount)
				messageSpeed = 0;
		}

		void incAutoSpeed()
		{
			++autoSpeed;
			if (autoSpeed >= AutoSpeedCount)
				autoSpeed = 0;
		}

		void setEffectMode(boolean flag)
		{
			this.effectMode = flag;
		}

		void setSkipMode(boolean flag)
		{
			this.skipMode = flag;
		}

		void setVibrationMode(boolean flag)
		{
			this.vibrationMode = flag;
		}

		void setVoiceMode(boolean flag)
		{
			this.voiceMode = flag;
		}

		void setVoiceCut(boolean flag)
		{
			this.voiceCut = flag;
		}

		void setMessageSpeed(int speed)
		{
			this.messageSpeed = speed;
		}

		void setAutoSpeed(int speed)
		{
			this.autoSpeed = speed;
		}

		void setBGMVolume(int level)
		{
			bgmVolume = level;
		}

		void setSEVolume(int level)
		{
			seVolume = level;
		}

		void setVoiceVolume(int level)
		{
			voiceVolume = level;
		}

		void setStoreMode(int mode)
		{
			storeMode = mode;
		}

		void setVersion(int version)
		{
			this.version = version;
		}

		void setDownloadedFiles(int value)
		{
			this.downloadedFiles = value;
		}

		boolean getEffectMode()
		{
			return effectMode;
		}

		boolean getSkipMode()
		{
			return skipMode;
		}

		boolean getVibrationMode()
		{
			return vibrationMode;
		}

		boolean getVoiceMode()
		{
			return voiceMode;
		}

		boolean getVoiceCut()
		{
			return voiceCut;
		}

		int getMessageSpeed()
		{
			return messageSpeed;
		}

		int getAutoSpeed()
		{
			return autoSpeed;
		}

		int getBGMVolume()
		{
			return bgmVolume;
		}

		int getSEVolume()
		{
			return seVolume;
		}

		int getVoiceVolume()
		{
			return voiceVolume;
		}

		int getStoreMode()
		{
			return storeMode;
		}

		int getVersion()
		{
			return version;
		}

		int getDownloadedFiles()
		{
			return downloadedFiles;
		}

		public boolean getAnimOffSkipping() {return this.animOffSkipping;}

		public void setAnimOffSkipping(boolean animOffSkipping) {this.animOffSkipping = animOffSkipping;}
	}

	Environment	environment;
	Flags		flags;
	private int 	sizeTitlemenu;
	private int 	sizeAlbum;
	private int 	sizeMemory;

	private String 	id;

	/**
	 * The max sizes are kept so that saveBeta and loadBeta iterate exactly that many flags.
	 * resetConfig runs last, after environment and flags exist, because it writes into both.
	 */
	GlobalData(String id, int maxSelect, int maxAlbum, int maxMemory, int maxTitlemenu)
	{
		this.id = id;
		environment = new Environment();
		flags = new Flags(maxSelect, maxAlbum, maxMemory, maxTitlemenu);
		sizeTitlemenu = maxTitlemenu;
		sizeAlbum = maxAlbum;
		sizeMemory = maxMemory;
		resetConfig();
	}

	/**
	 * Adds the four title keys and every listed flag name with value "0", without overwriting
	 * values already present. Calling loadBeta afterwards clears them again, since it empties the
	 * map. The context must be an Avg, or the cast throws ClassCastException.
	 */
	void initGlobalFlags (Context context) {
		final String[] title = {GlobalFlagTitleMenu, GlobalFlagTitleImage, GlobalFlagTitleBGM, GlobalFlagTitleSE};
		for (String s: title) {
			if (flags.getGlobalFlag(s) == null) {
				flags.setGlobalFlag(s, "0");
			}
		}

		Avg avg = (Avg) context;
		List<String> gflags = avg.tStorageBeta.loadText("globalflags");

		if (gflags != null) {
			for (String data: gflags) {
				// Lines that are empty or that start with ';' are skipped.
				if (!data.isEmpty() && data.charAt(0) != ';') {
					if (flags.getGlobalFlag(data) == null) {
						LogUtil.log(data + "\n");
						flags.setGlobalFlag(data, "0");
					}
				}
			}
		}
	}

	/**
	 * Leaves downloadedFiles unchanged, and sets "$ss_flag" in the named-flag map, overwriting any
	 * loaded value.
	 */
	public void resetConfig ()
	{
		environment.setMessageSpeed(30);
		environment.setAutoSpeed(50);
		environment.setSkipMode(false);
		environment.setEffectMode(true);
		environment.setVibrationMode(false);
		environment.setBGMVolume(25);
		environment.setSEVolume(50);
		environment.setVoiceVolume(50);
		environment.setVersion(2);
		environment.setVoiceMode(true);
		environment.setVoiceCut(false);
		environment.setStoreMode(0);
		environment.setAnimOffSkipping(false);
		flags.setGlobalFlag("$ss_flag", "1");
	}

	/**
	 * Each environment line is "Name:value", with booleans written as 1 or 0. The bit sections
	 * write "1," or "0," for each flag up to the stored size, leaving a trailing comma, and select
	 * writes its ints in decimal. Bytes use the platform default charset.
	 */
	byte[] saveBeta()
	{
		String data = "";
		data += "[environment]\n";
		data += "id:" + id + "\n";
		data += String.format(Locale.US, "%s:%d\n", "MessageSpeed", environment.getMessageSpeed());
		data += String.format(Locale.US, "%s:%d\n", "AutoSpeed", environment.getAutoSpeed());
		data += String.format(Locale.US, "%s:%d\n", "SkipMode", (environment.getSkipMode() ? 1 : 0));
		data += String.format(Locale.US, "%s:%d\n", "EffectMode", (environment.getEffectMode() ? 1 : 0));
		data += String.format(Locale.US, "%s:%d\n", "VibrationMode", (environment.getVibrationMode() ? 1 : 0));
		data += String.format(Locale.US, "%s:%d\n", "BGMVolume", environment.getBGMVolume());
		data += String.format(Locale.US, "%s:%d\n", "SEVolume", environment.getSEVolume());
		data += String.format(Locale.US, "%s:%d\n", "VoiceVolume", environment.getVoiceVolume());
		data += String.format(Locale.US, "%s:%d\n", "Version", environment.getVersion());
		data += String.format(Locale.US, "%s:%d\n", "VoiceMode", (environment.getVoiceMode() ? 1 : 0));
		data += String.format(Locale.US, "%s:%d\n", "VoiceCut", (environment.getVoiceCut() ? 1 : 0));
		data += String.format(Locale.US, "%s:%d\n", "StoreMode", environment.getStoreMode());
		data += String.format(Locale.US, "%s:%d\n", "DownloadedFiles", environment.getDownloadedFiles());
		data += String.format(Locale.US, "%s:%d\n", "AnimOffSkipping", (environment.getAnimOffSkipping() ? 1 : 0));

		data += "[global]\n";
		for (String key: flags.global.keySet()) {
			// All pairs go on one line, each ending in a tab; keys must not contain ':', tab or
			// newline, and values must not contain tab or newline.
			data += key + ":" + flags.global.get(key) +"\t";
		}
		data += "\n";

		data += "[title]\n";
		for (int i=0; i<sizeTitlemenu; i++) {
			data += (flags.getTitleMenuFlag(i) ? 1 : 0) + ",";
		}
		data += "\n";

		data += "[album]\n";
		for (int i=0; i<sizeAlbum; i++) {
			data += (flags.getAlbumFlag(i) ? 1 : 0) + ",";
		}
		data += "\n";

		data += "[memory]\n";
		for (int i=0; i<sizeMemory; i++) {
			data += (flags.getMemoryFlag(i) ? 1 : 0) + ",";
		}
		data += "\n";

		data += "[select]\n";
		for (int i=0; i<flags.select.length; i++) {
			data += flags.select[i] + ",";
		}
		data += "\n";
		return data.getBytes();
	}

	void loadBeta(Context context, byte[] dat)
	{
		final Integer SEC_ENVIRONMENT = 0;
		final Integer SEC_GLOBAL = 1;
		final Integer SEC_TITLE = 2;
		final Integer SEC_ALBUM = 3;
		final Integer SEC_MEMORY = 4;
		final Integer SEC_SELECT = 5;

		Map<String, Integer> sections = new HashMap<> ();
		sections.put("[environment]", SEC_ENVIRONMENT);
		sections.put("[global]", SEC_GLOBAL);
		sections.put("[title]", SEC_TITLE);
		sections.put("[album]", SEC_ALBUM);
		sections.put("[memory]", SEC_MEMORY);
		sections.put("[select]", SEC_SELECT);

		String[] data = new String(dat).split("\n");

		// -1 matches no section, so data lines before the first header are ignored.
		Integer sec = -1;
		// Cleared before parsing, so after an early return on an id mismatch, the map stays empty.
		flags.global.clear();

		for (String line : data) {
			if (line.length() == 0) {
				// empty line
			} else if (line.charAt(0) == '[') {
				sec = sections.get(line);
			} else if (sec.intValue() == SEC_ENVIRONMENT.intValue()) {
				// Limit 2 keeps everything after the first ':' as the value.
				String[] datastr = line.split(":", 2);
				if ("id".equals(datastr[0])) {
					// IDが一致しなければ以降は読み込まない（デバッグ時を除く）
					if (!((Avg) context).debugFlag && !(datastr[1].equals(id))) {
						return;
					}
				} else if ("MessageSpeed".equals(datastr[0])) {
					environment.setMessageSpeed(Integer.parseInt(datastr[1]));
				} else if ("AutoSpeed".equals(datastr[0])) {
					environment.setAutoSpeed(Integer.parseInt(datastr[1]));
				} else if ("SkipMode".equals(datastr[0])) {
					environment.setSkipMode(datastr[1].equals("1"));
				} else if ("EffectMode".equals(datastr[0])) {
					environment.setEffectMode(datastr[1].equals("1"));
				} else if ("VibrationMode".equals(datastr[0])) {
					environment.setVibrationMode(datastr[1].equals("1"));
				} else if ("BGMVolume".equals(datastr[0])) {
					environment.setBGMVolume(Integer.parseInt(datastr[1]));
				} else if ("SEVolume".equals(datastr[0])) {
					environment.setSEVolume(Integer.parseInt(datastr[1]));
				} else if ("VoiceVolume".equals(datastr[0])) {
					environment.setVoiceVolume(Integer.parseInt(datastr[1]));
				} else if ("Version".equals(datastr[0])) {
					environment.setVersion(Integer.parseInt(datastr[1]));
				} else if ("VoiceMode".equals(datastr[0])) {
					environment.setVoiceMode(datastr[1].equals("1"));
				} else if ("VoiceCut".equals(datastr[0])) {
					environment.setVoiceCut(datastr[1].equals("1"));
				} else if ("StoreMode".equals(datastr[0])) {
					environment.setStoreMode(Integer.parseInt(datastr[1]));
				} else if ("DownloadedFiles".equals(datastr[0])) {
					environment.setDownloadedFiles(Integer.parseInt(datastr[1]));
				} else if ("AnimOffSkipping".equals(datastr[0])) {
					environment.setAnimOffSkipping(datastr[1].equals("1"));
				}


			} else if (sec.intValue() == SEC_GLOBAL.intValue()) {
				// A global line holds tab-separated "key:value" pairs split at the first ':'. The
				// pos > 0 test skips entries with no ':' or an empty key.
				for (String datastr : line.split("\t")) {
					if (datastr.length() > 0) {
						int pos = datastr.indexOf(':');
						if (pos > 0) {
							String key = datastr.substring(0, pos);
							String value = datastr.substring(pos + 1);
							flags.global.put(key, value);
						}
					}
				}

			} else if (sec.intValue() == SEC_TITLE.intValue()) {
				String[] datastr = line.split(",");
				// The count is bounded by both the configured size and the saved field count.
				// String.split drops the trailing empty field from the final comma, and flags past
				// the saved count keep their current values.
				int size = sizeTitlemenu < datastr.length ? sizeTitlemenu : datastr.length;
				for (int i=0; i<size; i++) {
					flags.setTitleMenuFlag(i, datastr[i].equals("1"));
				}

			} else if (sec.intValue() == SEC_ALBUM.intValue()) {
				String[] datastr = line.split(",");
				int size = sizeAlbum < datastr.length ? sizeAlbum : datastr.length;
				for (int i=0; i<size; i++) {
					flags.setAlbumFlag(i, datastr[i].equals("1"));
				}

			} else if (sec.intValue() == SEC_MEMORY.intValue()) {
				String[] datastr = line.split(",");
				int size = sizeMemory < datastr.length ? sizeMemory : datastr.length;
				for (int i=0; i<size; i++) {
					flags.setMemoryFlag(i, datastr[i].equals("1"));
				}

			} else if (sec.intValue() == SEC_SELECT.intValue()) {
				String[] datastr = line.split(",");
				// Select values are parsed as decimal ints; the count is bounded by the array
				// length, as with the bit sections.
				int size = flags.select.length < datastr.length ? flags.select.length : datastr.length;
				for (int i=0; i<size; i++) {
					flags.select[i] = Integer.parseInt(datastr[i]);
				}
			}
		}
	}
}
