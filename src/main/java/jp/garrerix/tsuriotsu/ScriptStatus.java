/*
 * Holds two script names and a counter, and converts them to and from one comma-separated string.
 */
package jp.garrerix.tsuriotsu;

class ScriptStatus {
	String	name;
	String 	name2;
	int		counter;

	void setName(String name)
	{
		try {
			// Keeps the text between the last '/' and the last '.', so "a/b/c.txt" gives "c". With
			// no '.', the substring throws, and the full string is kept.
			this.name = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
		} catch (StringIndexOutOfBoundsException e) {
			this.name = name;
		}
	}

	void setName2(String name)
	{
		try {
			this.name2 = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
		} catch (StringIndexOutOfBoundsException e) {
			this.name2 = name;
		}
	}

	void setSaveString(String name)
	{
		String[] vals = name.split(",");
		// Any other field count leaves the state unchanged. The text "null" becomes null, matching
		// how getSaveString writes null names.
		if (vals.length == 3) {
			this.name = vals[0].equals("null") ? null : vals[0];
			this.name2 = vals[1].equals("null") ? null : vals[1];
			this.counter = Integer.parseInt(vals[2]);
		}
	}

	String getSaveString()
	{
		return name + "," + name2 + "," + counter;
	}

	int getCounter()
	{
		return counter;
	}

	String getName()
	{
		return name;
	}

	String getName2()
	{
		return name2;
	}

	void setCounter(int value)
	{
		counter = value;
	}
}
