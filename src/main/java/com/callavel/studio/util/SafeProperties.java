/*
 * Reads and writes a Properties file while keeping every line in order, so a file can be loaded,
 * changed and stored again with its comments, empty lines and untouched entries written back as
 * they were. load splits each logical line into a key and value for the Hashtable. In parallel it
 * appends either the raw text or an Entry to the EntryList held in context. put, remove and the
 * three-argument put keep that list in step with the table, and store walks the list in order.
 */
package com.callavel.studio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * <code>SafeProperties</code> 继承<code>Properties</code> 
 */
public class SafeProperties extends Properties {
	
	/**
	 * Ordered record of the output, holding raw String lines and Entry objects in the order they
	 * were read or added; store writes only what is in this list.
	 */
	private EntryList context = new EntryList();
	
	/**
	 * Returns the live list itself, so changes made through it show up in the next store.
	 */
	public EntryList getContext(){
		return this.context;
	}
	
	/**
	 * Each physical line is treated as empty, comment or entry. Empty and comment lines are kept
	 * verbatim as raw lines; entry lines, after continuations are joined, are split, unescaped and
	 * recorded with their full raw text through the three-argument put.
	 */
	@Override
	@SuppressWarnings("unused")
	public synchronized void load(InputStream inStream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inStream, ""));

		while (true) {
			// Get next line
			String rawLine=in.readLine();
			String line =rawLine;
			if (line == null)
				return;

			if (line.length() > 0) {
				// Continue lines that end in slashes if they are not comments
				char firstChar = line.charAt(0);
				if ((firstChar != '#') && (firstChar != '!')) {
					int len = line.length();
					int st = 0;
					// Skips leading whitespace to find where the key starts; a line made only of
					// whitespace is dropped here and, unlike an empty line, is not kept in
					// context, so store will not write it back.
					while (st < len && " \t\r\n\f".indexOf( 
							line.charAt(st)) != -1)	st++;
						if(st==len) 
							continue;
					firstChar = line.charAt(st);
					if ((firstChar != '#') && (firstChar != '!')) {
						// Joins continuation lines: the trailing backslash is cut off and the next
						// line is appended without its leading whitespace, so 'a=b\' followed by '
						// c' gives 'a=bc'. rawLine collects the physical lines joined by newlines.
						while(isLineContinued(line)){
							String nextLine = in.readLine();
							rawLine+="\n"+nextLine;
							nextLine = (nextLine == null) ? "" : nextLine;
							String loppedLine = line.substring(0, len-1);
							// Advance beyond whitespace on new line
							int startIndex=0;
							for(startIndex=0; startIndex<nextLine.length(); startIndex++)
								if (" \t\r\n\f".indexOf(nextLine.charAt(startIndex)) == -1)
									break;
							nextLine = nextLine.substring(startIndex,nextLine.length());
							line=new String(loppedLine+nextLine);
							len=line.length();
						}
						// Scans the key, stepping over every backslash-escaped character, until it
						// reaches a character listed in the separator string or the end; an
						// escaped character therefore never ends the key.
						int separatorIndex=st;
						while(separatorIndex<len){
							char currentChar = line.charAt(separatorIndex);
							if(currentChar=='\\' ) separatorIndex++;
							else if("".indexOf(currentChar)!=-1)
								break;
							separatorIndex++;
						}
						
						// Skips whitespace after the key, then at most one separator character,
						// then more whitespace, so the value starts at its first significant
						// character.
						int valueIndex=separatorIndex;
						while(valueIndex<len){
							if(" \t\r\n\f".indexOf(line.charAt(valueIndex))!=-1) valueIndex++;
							else break;
						}
						
						if(valueIndex<len && "".indexOf(line.charAt(valueIndex))!=-1)
							valueIndex++;
						
						while(valueIndex<len){
							if(" \t\r\n\f".indexOf(line.charAt(valueIndex))!=-1) valueIndex++;
							else break;
						}
						
						String key=line.substring(st,separatorIndex);
						String value=(separatorIndex<len)?line.substring(valueIndex,len):"";
						key=unescape(key);
						value=unescape(value);
						// The raw text is stored as the entry's comment, which Entry.toString
						// prefers, so an entry that is only read keeps its exact original lines on
						// store.
						put(key,value, rawLine);
					}else{
						context.addRawLine(rawLine);
					}
				}else{   // 注释
					context.addRawLine(rawLine);
				}
			}else{   // 换行
				context.addRawLine(rawLine);
			}
		}
	}
	/**
	 * Decodes escapes: a backslash, 'u' and four hex digits give one char, and t, r, n and f give
	 * their control characters. Any other escaped character stands for itself, so '\:' yields ':'.
	 * A non-hex digit there throws IllegalArgumentException.
	 */
	private String unescape( String theString ) {
		char aChar;
		int len = theString.length();
		StringBuffer outBuffer = new StringBuffer( len );

		for (int x = 0; x < len ; ) {
			aChar = theString.charAt( x++ );
			if (aChar == '\\') {
				aChar = theString.charAt( x++ );		  
				if (aChar == 'u') {
					// Read the xxxx
					int value=0;
					for (int i=0; i<4; i++) {
						aChar = theString.charAt( x++ );
						switch (aChar) {
						case '0': case '1': case '2': case '3': case '4':
						case '5': case '6': case '7': case '8': case '9':
							// Builds the value one hex digit at a time as value * 16 + digit; the
							// digits 0, 0, 4, 1 give 0, 0, 4, 65, so the result is 'A'.
							value = (value << 4) + aChar - '0';
							break;
						case 'a': case 'b': case 'c':
						case 'd': case 'e': case 'f':
							value = (value << 4) + 10 + aChar - 'a';
							break;
						case 'A': case 'B': case 'C':
						case 'D': case 'E': case 'F':
							value = (value << 4) + 10 + aChar - 'A';
							break;
						default:
							throw new IllegalArgumentException("");
						}
					}
					outBuffer.append((char)value);
				} else {
					if (aChar == 't') aChar='\t';
					else if (aChar == 'r') aChar = '\r';
					else if (aChar == 'n') aChar = '\n';
					else if (aChar == 'f') aChar = '\f';
					outBuffer.append(aChar);
				}
			}else
				outBuffer.append(aChar);
		}
		return outBuffer.toString();
	}

	/**
	 * Ignores the Hashtable content and writes the header, if any, then each item of context in
	 * order, one per line.
	 */
	@Override
	public synchronized void store(OutputStream os, String header)
	throws IOException
	{
		BufferedWriter awriter;
		awriter = new BufferedWriter(new OutputStreamWriter(os, ""));
		if (header != null)
			writeLine(awriter, ""+header);
		List keys=context.getEntries();
		for(int i=0; i<keys.size(); i++){
			// An Entry whose toString is null, with no raw text and a missing key or value, is
			// left out of the output.
			if(keys.get(i).toString()!=null) writeLine(awriter, keys.get(i).toString());
		}
		//flush
		awriter.flush();
	}

	private static void writeLine(BufferedWriter bw, String line) throws IOException{
		bw.write(line);
		bw.newLine();
	}

	/**
	 * Counts trailing backslashes; an odd count means the last one escapes the line break, so two
	 * trailing backslashes do not continue the line but three do.
	 */
	private boolean isLineContinued(String line){
		int slashCount=0;
		int index=line.length()-1;
		while(index>=0 && line.charAt(index--)=='\\')
			slashCount++;
		return slashCount%2==1;
	}
	
	/**
	 * Encodes for store: backslash is doubled, and tab, newline, return and form feed become
	 * two-character escapes. Chars outside 0x20 to 0x7e become a backslash, 'u' and four hex
	 * characters. A printable char listed in the separator string gets a leading backslash, which
	 * load's key scan steps over.
	 */
	private String escape( String theString, boolean isKey ) {
		int len = theString.length();
		int bufLen = len * 2;
		StringBuffer outBuffer = new StringBuffer(bufLen);

		for(int x=0; x<len; x++) {
			char aChar = theString.charAt(x);
			switch(aChar) {
			case ' ':
				// In a value only a leading space is escaped, because load skips whitespace before
				// the value and would otherwise lose it.
				if (x == 0 || isKey)
					outBuffer.append('\\');
				outBuffer.append(' ');
				break;
			case '\\':
				outBuffer.append('\\');
				outBuffer.append('\\');
				break;
			case '\t':
				outBuffer.append('\\');
				outBuffer.append('t');
				break;
			case '\n':
				outBuffer.append('\\');
				outBuffer.append('n');
				break;
			case '\r':
				outBuffer.append('\\');
				outBuffer.append('r');
				break;
			case '\f':
				outBuffer.append('\\');
				outBuffer.append('f');
				break;
			default:
				if ((aChar < 0x0020) || (aChar > 0x007e)) {
					outBuffer.append('\\');
					outBuffer.append('u');
					// Emits the four nibbles most significant first; for 0x00E9 they are 0, 0, 14
					// and 9, each mapped by toHexDigit.
					outBuffer.append(toHexDigit((aChar >> 12) & 0xF));
					outBuffer.append(toHexDigit((aChar >>  8) & 0xF));
					outBuffer.append(toHexDigit((aChar >>  4) & 0xF));
					outBuffer.append(toHexDigit( aChar        & 0xF));
				}else{
					if ("".indexOf(aChar) != -1) {
						outBuffer.append('\\');
					}
					outBuffer.append(aChar);
				}
			}
		}
		return outBuffer.toString();
	}

	private static final char[] HEX_DIGITS = {
	};
	/**
	 * Convert a nibble to a hex character
	 * @param	digit	the nibble to convert.
	 */
	private static char toHexDigit(int digit) {
		return HEX_DIGITS[digit & 0xF];
	}
	
	
	/**
	 * For a key already listed the Entry is updated in place and loses its raw text, so store
	 * re-renders it from the escaped key and value at its old position; a new key is appended at
	 * the end.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized Object put(Object key, Object value) {
		context.setProperty(key.toString(), value.toString());
		return super.put(key, value);
	}
	
	/**
	 * Used by load; an earlier entry with the same key is removed first, so with duplicate keys
	 * the last one wins and sits at the later position.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Object put(Object key, Object value, String comment) {
		context.addEntry(key.toString(), value.toString(), comment);
		return super.put(key, value);
	}
	
	/**
	 * Drops the key from the ordered list too, so store no longer writes it; raw lines around it
	 * stay.
	 */
	@Override
	public synchronized Object remove(Object key) {
		context.removeEntry(key.toString());
		return super.remove(key);
	}
	
	/**
	 * Appends the text as a raw line at the end of the output; null is ignored.
	 */
	public void addComment(String comment){
		if(comment!=null) context.addRawLine(comment+"");
	}
	
	class EntryList{   // 设置上下文
		@SuppressWarnings("unchecked")
		private List entries= new ArrayList();
		@SuppressWarnings("unchecked")
		public List getEntries(){
			return entries;
		}
		
		@SuppressWarnings("unchecked")
		public void addRawLine(String rawLine){
			entries.add(rawLine);
		}
		
		/**
		 * Replaces any entry with the same key by a new one appended at the end rather than
		 * updating it in place.
		 */
		@SuppressWarnings("unchecked")
		public void addEntry(final String key,String value, String comment){
			Entry et=new Entry(key,value,comment);
			
			removeEntry(key);
			entries.add(et);
		}
		
		/**
		 * contains finds an existing Entry by key alone through Entry.equals; the loop then
		 * changes that entry's value in place and clears its raw text.
		 */
		@SuppressWarnings("unchecked")
		public void setProperty(final String name,String value){
			Entry en= new Entry(name,value);
			if(entries.contains(en)){
				for(int i=0;i<entries.size();i++)
			{
				Object object = entries.get(i);
				if(object instanceof Entry){
					Entry e = (Entry) object;
					if(e!=null && name.equals(e.getKey())){
						if(e.getComment()!=null) e.setComment(null);
						e.setValue(value);
						break;
					}
				}
			}
			}else{
				this.removeEntry(name);
				entries.add(en);
			}
		}
		@SuppressWarnings("unchecked")
		public void removeEntry(final String key){
			for(int i=0;i<entries.size();i++)
			{
				Object object = entries.get(i);
				if(object instanceof Entry){
					Entry e = (Entry) object;
					if(e!=null && key.equals(e.getKey())){
						entries.remove(e);
					}
				}
			}
		}
		/**
		 * One key and value; comment holds the raw source text for entries from load and becomes
		 * null once put changes the value.
		 */
		class Entry{  // 键值条目，可带原始行文本
			private String key;
			private String value;
			private String comment;
			
			public String getComment() {
				return comment;
			}
			public void setComment(String comment) {
				this.comment = comment;
			}
			/**
			 * Hash and equality use only the owning list and the key, never the value, so a probe
			 * Entry with a new value still matches the stored one.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOwner().hashCode();
				result = prime * result + ((key == null) ? 0 : key.hashCode());
				return result;
			}
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				Entry other = (Entry) obj;
				if (!getOwner().equals(other.getOwner()))
					return false;
				if (key == null) {
					if (other.key != null)
						return false;
				} else if (!key.equals(other.key))
					return false;
				return true;
			}
			public Entry(String key,String value){
				this.key=key;
				this.value=value;
			}
			public Entry(String key,String value,String comment){
				this(key,value);
				this.comment=comment;
			}
			public String getKey() {
				return key;
			}
			public void setValue(String value) {
				this.value = value;
			}
			
			@Override
			public String toString(){
				if(comment!=null) return comment;
				if(key==null || value==null) return null;
				return SafeProperties.this.escape(key, true)+""+SafeProperties.this.escape(value, false);
			}
			private EntryList getOwner() {
				return EntryList.this;
			}
		}
	}
}
