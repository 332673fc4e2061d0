/*
 * Lexer token holding an integer type code from the constants below together with its text; the
 * three-argument constructor pads the text with a given number of spaces.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

public class Symbol implements Yytoken {

    public static final int PGLO = 0;

    public static final int SBLO = 1;

    public static final int FONT = 2;

    public static final int MOVX = 3;

    public static final int MOVY = 4;

    public static final int MVXY = 5;

    public static final int STRING = 7;

    public static final int NL = 8;

    public static final int STRINGNL = 9;

    public static final int NP = 10;

    public static final int STRINGNP = 11;

    public static final int FATT = 12;

    protected int type;

    protected String value;

    public Symbol(int type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * spaces is a decimal count, so "3" appends three blanks to value; a non-numeric count throws
     * NumberFormatException, and zero or a negative count adds none.
     */
    public Symbol(int type, String value, String spaces) {
        this.type = type;
        this.value = value + getSpaces(spaces);
    }

    private String getSpaces(String cntSpaces) {
        int len = Integer.parseInt(cntSpaces);
        StringBuffer buffer = new StringBuffer();
        while (len-- > 0) {
            buffer.append(' ');
        }
        return buffer.toString();
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Debug form type:>value<,(length); for example 7:>ab <,(3).
     */
    public String toString() {
        return type + ":>" + value + "<,(" + value.length() + ")";
    }

}
