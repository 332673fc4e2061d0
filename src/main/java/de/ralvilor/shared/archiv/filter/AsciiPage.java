package de.ralvilor.shared.archiv.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an ASCII part: its lines, decoded as ASCIIDokument encoded them without a charset
 * (the platform default).
 */
public class AsciiPage {
	private final List<String> lines = new ArrayList<String>();

	public AsciiPage() {
	}

	public void appendLine(byte[] line) {
		lines.add(new String(line));
	}

	public int getLineCount() {
		return lines.size();
	}

	public String getLine(int index) {
		return lines.get(index);
	}

	/**
	 * The whole page, each line ended by a line break.
	 */
	@Override
	public String toString() {
		StringBuilder page = new StringBuilder();
		for (String line : lines) {
			page.append(line).append('\n');
		}
		return page.toString();
	}
}
