package de.ralvilor.shared.util;

/**
 * Splits a text at each of the given delimiter characters. Unlike java.util.StringTokenizer,
 * fields are positional: the empty field between two delimiters is returned as "", so
 * "Arial,12,,1" gives "Arial", "12", "", "1". A text ending in a delimiter ends with an empty field.
 */
public class XStringTokenizer {

    private final String text;
    private final String delims;
    private int pos;
    private boolean done;

    public XStringTokenizer(String text, String delims) {
        this.text = text == null ? "" : text;
        this.delims = delims;
        this.pos = 0;
        this.done = text == null;
    }

    public boolean hasMoreTokens() {
        return !done;
    }

    /**
     * The next field; "" once all fields were returned.
     */
    public String nextToken() {
        if (done) {
            return "";
        }
        int end = pos;
        while (end < text.length() && delims.indexOf(text.charAt(end)) < 0) {
            end++;
        }
        String token = text.substring(pos, end);
        if (end >= text.length()) {
            done = true;
        }
        pos = end + 1;
        return token;
    }
}
