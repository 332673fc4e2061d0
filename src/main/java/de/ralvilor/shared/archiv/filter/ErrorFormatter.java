/*
 * Lays out a fixed message as text lines for the inherited TextFormatter, using its own fixed page
 * format.
 */
package de.ralvilor.shared.archiv.filter;

public class ErrorFormatter extends TextFormatter {

    private String msg = null;
    
    public ErrorFormatter( String msg)
    {
      super();
      // 50 chars per line, 40 lines per page, 16-point font with 24 leading, starting at 50, 50.
      desc = new TextFormatDesc();
      this.msg = msg;
      desc.setFontSize( 16f);
      desc.setLeading( 24f);
      desc.lineLength = 50;
      desc.pageLength = 40;
      desc.setXStart( 50f);
      desc.setYStart( 50f);
    }
    
    /**
     * Takes up to lineLength chars from position, stopping at CR, CRLF, LF or form feed; a form
     * feed sets eop, and eof is set once the message is used up.
     */
    protected String getLine() {

      StringBuffer sb = new StringBuffer();
      int i = 0;
      for( i = 0; position < msg.length() && i < desc.lineLength; i++)
      {
        char c = msg.charAt( position++);
        if( c == '\r')
        {
          if( position < msg.length() && msg.charAt( position) == '\n')
          {
            position++;
          }
          break;
        }
        else if( c == '\n')
        {
          break;
        }
        else if( c == '\f')
        {
          eop = true;
          break;
        }
        else
        {
          sb.append( c);
        }
      }
      
      // a line break right after a full line still ends that line
      boolean eol = i == desc.lineLength && position < msg.length() && "\r\n\f".indexOf( msg.charAt( position)) >= 0;
      if( eol)
      {
        char c = msg.charAt( position++);
        if( c == '\r' && position < msg.length() && msg.charAt( position) == '\n')
          position++;
        eop = c == '\f';
      }

      if( position >= msg.length())
      {
        eof = true;
      }

      // mark lines that were wrapped at the line length
      if( !eof && !eol && i == desc.lineLength)
      {
        // For example, 60 chars without breaks give 50 chars plus a backslash, then the last 10.
        sb.append( '\\');
      }
      
      return sb.toString();
    }
}
