/*
 * Lexer token holding a type code from the constants below, its text value and the delimiter that
 * followed it. getAll joins value and delimiter. The two-argument constructor sets an empty
 * delimiter.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

/**
 * Ein Syntax Token für unsere Hochgeschwindigkeits-Druckdaten-Sprache
 */

public class HLSymbol implements Yytoken
{
	public static final int NL = 1;
	public static final int NP = 2;
	public static final int STRINGNL = 3;
	public static final int STRINGNP = 4;
	public static final int STRINGWS = 5;
	public static final int STRING_DELIM = 6;
	public static final int WS = 7;
	public static final int STRING_EOF = 8;
	
	protected int type;
	protected String value;
	protected String delim;
	
	public HLSymbol(int type, String value)
	{
		this.type = type;
		this.value = value;
		delim = "";
	}
	
	public HLSymbol(int type, String value, String delim)
	{
		this.type = type;
		this.value = value;
		this.delim = delim;
	}

	public int getType()
	{
		return type;
	}

	/* (non-Javadoc)
	 * @see de.ralvilor.shared.archiv.xfilter.export.scanner.ascii.Yytoken#getValue()
	 */
	public String getValue()
	{
		return value;
	}

	public String getAll()
	{
		return value + delim;
	}

	public String getDelim()
	{
		return delim;
	}
	
 	@Override
 	public String toString()
 	{
 		// The value's length is printed, so a symbol with a null value throws NullPointerException
 		// here.
 		return type+":>"+value+"'"+delim+"'<,("+value.length()+")";	
 	}

}
