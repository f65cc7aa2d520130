package com.ws.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A properties file that keeps its comments, blank lines and key order when it is stored.
 * load replaces the content with the file's; load and store close their stream. Keys added
 * after the load are stored after the file's own lines.
 */
public class PropertiesWithComments extends Properties {
	private static final long serialVersionUID = 1L;

	private record Comment(String text) {
	}

	/** The file's lines in order: a Comment, or the key of an entry. */
	private final List<Object> mLayout = new ArrayList<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		if (!containsKey(key))
			mLayout.add(key);
		return super.put(key, value);
	}
	@Override
	public synchronized void load(InputStream in) throws IOException {
		String text;
		try (in) {
			text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		clear();
		mLayout.clear();
		StringBuilder entry = new StringBuilder();
		for (String line : text.split("\r\n|\r|\n")) {
			String start = line.stripLeading();
			if (entry.length() == 0 && (start.isEmpty() || start.startsWith("#") || start.startsWith("!"))) {
				mLayout.add(new Comment(line));
				continue;
			}
			entry.append(line).append('\n');
			if (!continues(line)) {
				super.load(new StringReader(entry.toString()));
				entry.setLength(0);
			}
		}
		super.load(new StringReader(entry.toString()));
	}
	/** A line ending in an odd number of backslashes goes on in the next line. */
	private static boolean continues(String line) {
		int n = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
			n++;
		return 1 == n % 2;
	}
	/**
	 * Writes the comments and entries in the order loaded; the comments argument is not written
	 * (the file keeps its own comments).
	 */
	@Override
	public synchronized void store(OutputStream out, String comments) throws IOException {
		Set<Object> written = new HashSet<Object>();
		try (Writer w = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1)) {
			for (Object item : mLayout) {
				if (item instanceof Comment c)
					w.write(c.text());
				else if (containsKey(item) && written.add(item))
					w.write(escape(item.toString(), true) + "=" + escape(get(item).toString(), false));
				else
					continue;
				w.write(System.lineSeparator());
			}
		}
	}
	private static String escape(String s, boolean key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ("\\=:#!".indexOf(c) >= 0 || (' ' == c && (key || 0 == i)))
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
