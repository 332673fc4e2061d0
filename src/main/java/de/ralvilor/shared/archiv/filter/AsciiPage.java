package de.ralvilor.shared.archiv.filter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of an ASCII part: its lines, decoded as ASCIIDokument encodes them without a charset
 * (ISO-8859-1, one char per byte).
 */
public class AsciiPage {
	private final List<String> lines = new ArrayList<String>();

	public AsciiPage() {
	}

	public void appendLine(byte[] line) {
		lines.add(new String(line, StandardCharsets.ISO_8859_1));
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
