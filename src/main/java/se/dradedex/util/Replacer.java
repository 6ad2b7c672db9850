package se.dradedex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces every occurrence of each added string by its replacement, pairs applied in the order
 * they were added.
 */
public class Replacer {
	private List pairs = new ArrayList();

	public void add(String from, String to) {
		pairs.add(new String[] {from, to});
	}

	public String replace(String text) {
		for (int i = 0; i < pairs.size(); i++) {
			String[] pair = (String[]) pairs.get(i);
			text = text.replace(pair[0], pair[1]);
		}
		return text;
	}
}
