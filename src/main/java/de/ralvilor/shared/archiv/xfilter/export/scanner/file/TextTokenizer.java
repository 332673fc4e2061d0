/*
 * Turns plain text into a stream of device commands for export, split into pages of at most
 * desc.getPageLength() lines, each of at most lineLength visible characters. getNextDeviceCmd
 * takes commands from cmdQueue and calls fillQueue when the queue is empty. fillQueue queues the
 * form definition's device commands once, then an AppendAsciiPage and one AppendTextCmd per line
 * from getLine. getLine moves the shared cursor position and sets the eop and eof flags, and
 * fillQueue uses these to decide where a page ends and whether another follows.
 * getNewPageCommandsCount drains everything ahead of time and refills the queue, so reading can
 * continue afterwards.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.file;

import com.ser.blueline.IDocumentPart;

import de.ralvilor.bluelineimpl.config.ConfigurationBundle;
import de.ralvilor.bluelineimpl.config.formdef.FontDefinition;
import de.ralvilor.bluelineimpl.config.formdef.TxtFormularDefinition;
import de.ralvilor.shared.archiv.xfilter.export.ICommand;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendAsciiPage;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendTextCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.DeviceCmdType;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;
import de.ralvilor.shared.archiv.xfilter.export.scanner.AbstractPartTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.IPartTokenizer;
import de.ralvilor.shared.container.queue.Queue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TextTokenizer extends AbstractPartTokenizer implements IPartTokenizer
{
  /**
   * Index of the next unread character in data; only getLine moves it.
   */
  protected int             position = 0;                        // Position im Puffer

  /**
   * Set by getLine when a form feed ends the current page; cleared when fillQueue opens the next
   * page.
   */
  protected boolean         eop      = false;
  /**
   * True once position reaches the end of data, or from construction for null or empty input;
   * fillQueue then queues nothing more.
   */
  protected boolean         eof      = false;

  protected TxtFormularDefinition desc; // Seiten und Zeilenbeschreibung
  protected String          data;                                // Datenpuffer
  /**
   * One less than desc.getLineLength() when line breaking is on, so a wrapped line plus its
   * backslash marker still fits the configured width.
   */
  protected int             lineLength;                           // Real line Length (for WordWapping)
  /**
   * Tells the next fillQueue call to open a page with an AppendAsciiPage before adding lines.
   */
  protected boolean         newPage        = true;              // Neue Seite beginnen
  /**
   * Guards the one-time queuing of the form definition's own device commands.
   */
  protected boolean         firstPage = true;
  protected Queue cmdQueue = new Queue();
  private ConfigurationBundle config;
  /**
   * Charset name cached by getEncoding after the first lookup.
   */
  private String encoding;

  /**
   * init must run before decoding because getEncoding reads the configuration that init stores; an
   * unsupported charset name falls back to the platform default charset.
   */
  public TextTokenizer( ConfigurationBundle t, byte[] data, IDocumentPart part )
  {
    super(part);
    init(t);
    try
    {
       this.data = new String(data, getEncoding());
    }
    catch ( UnsupportedEncodingException e )
    {
      this.data = new String(data);
    }
    if ( this.data == null || this.data.length() == 0 )
      eof = true;
  }

  public TextTokenizer( ConfigurationBundle t, String data )
  {
    super(null);
    init(t);
     this.data = data;
     if ( this.data == null || this.data.length() == 0 )
       eof = true;
  }

/**
 * With no text form in the configuration, a built-in form is used: 60 characters per line, 62
 * lines per page, wrapping on with a backslash marker, and a start offset of 1200 when the XFilter
 * is used or 12 otherwise. Example: a line length of 60 with wrapping gives lineLength 59.
 */
private void init(ConfigurationBundle t)
{
  this.config = t;    
  desc = t.getFilter().getExportFilter().getXFormularDefinitions().getTxtFormDef();
  if ( desc == null )
  {
    desc = new TxtFormularDefinition();
    desc.setLineLength(60);
    desc.setPageLength(62);
    desc.setLineBreak(true);
    desc.setLineBreakMarker("\\");
    if ( t.getFilter().getExportFilter().isUseXFilter() )
      desc.setStartPosition(1200f, 1200f);
    else
      desc.setStartPosition(12f, 12f);
    
    FontDefinition defaultFont = new FontDefinition("#DEFAULT_FONT#", 10f, false, false, 0, 10, false, false, "unicode");
    desc.setDefaultFont(defaultFont);
  }
  
  lineLength = desc.getLineLength();
  if ( desc.isLineBreak() )
    lineLength--;

}

  /**
   * Returns null only when the queue is still empty after a refill, which happens once eof is set.
   */
  @Override
public IDeviceCmd getNextDeviceCmd() throws IOException
  {
    if (cmdQueue.size() == 0)
      fillQueue();
    
    if ( cmdQueue.size() == 0 )
      return null;
    else
      return (IDeviceCmd)cmdQueue.get();
 }
 
  /**
   * Example with a page length of 62 and 100 lines without form feeds: the first call queues the
   * form commands, a page and 62 lines, and leaves newPage true; the second call queues a page and
   * the remaining 38 lines. Empty input sets eof at construction, so not even the form commands
   * are queued.
   */
  protected void fillQueue()    
  {
    if ( eof )
      return;
    
    if ( firstPage )
    {
      ICommand cmds[] = desc.getCommands();
      for (int i=0; i<cmds.length; i++ )
      {
        if ( cmds[i] instanceof IDeviceCmd )
        {
          cmdQueue.put(cmds[i]);
        }
      }
      firstPage = false;
    }
    if ( newPage )
    {
      cmdQueue.put(new AppendAsciiPage());
      newPage = false;
      eop = false;
    }
    int i;
    // Stops early at a form feed (eop) or at the end of data.
    for (i=0; !eof && !eop && i<desc.getPageLength(); i++)
      cmdQueue.put(new AppendTextCmd(getLine(), true));
        
    // A new page follows only when data remains and this page was closed by a form feed or by
    // filling all its lines.
    newPage = ( !eof && (eop || i == desc.getPageLength()) );
  }

  @Override
  public void close() throws IOException
  {
    // Nothing to do
  }

  /**
   * Uses the configured charset, trimmed, or ISO-8859-1 when it is missing or blank.
   */
  private String getEncoding()
  {
    if ( encoding != null )
      return encoding;
    
    encoding = config.getGlobal().getCharsetCI();
    if ( encoding != null && encoding.trim().length() > 0)
      encoding = encoding.trim();
    else
      encoding = "ISO-8859-1";

    return encoding;
  }

  /**
   * Reads the next line starting at position; \r, \r\n, \n and \f end it, and a line ended this
   * way keeps the terminator characters it consumed. A form feed also sets eop, and reaching the
   * end of data sets eof.
   */
  protected String getLine()
  {
    StringBuilder sb = new StringBuilder();
    boolean eol = false;
    
    int start = position;
    int lastWhiteSpace = position;
    int lastPossibleBreak = position;
    
    // Read one visible line
    
    int i;
    // Scans at most lineLength characters and remembers the last blank and the last punctuation
    // mark where a wrap may happen.
    for ( i=0; position<data.length() && i<lineLength; i++ )
    {
      char c = data.charAt(position);
      if ( c == ' ' || c == '\t' ) // White Space?
        lastWhiteSpace = position;
      if ( c == '.' || c == ',' || c == ';' || c == ':' || c == ')' || c == '(' ) // Valid break char
        lastPossibleBreak = position;
      position++;
      
      if ( c == '\r' )
      {
        if ( position < data.length() && data.charAt(position) == '\n' )
          position++;
        
        eol = true;
        break;
      }
      // Zeilenvorschub
      if ( c=='\n' )
      {
        eol = true;
        break;
      }
      // Seitenvorschub
      if ( c=='\f' )
      {
        eol = true;
        eop = true;
        break;
      }
    }

    // With line breaking, a terminator right after a full line still ends that line.
    if ( desc.isLineBreak() && !eol && i == lineLength && position < data.length() && "\r\n\f".indexOf(data.charAt(position)) >= 0 )
    {
      // Consuming the terminator here keeps a line of exactly lineLength characters from producing
      // an extra empty line on the next call.
      char c = data.charAt(position++);
      if ( c == '\r' && position < data.length() && data.charAt(position) == '\n' )
        position++;
      if ( c == '\f' )
        eop = true;
      eol = true;
    }

    // Line might contain a visible end of line 
    if ( !eof && !eol && i == lineLength && desc.isLineBreak() )
    {
      // Wrap order: break at the last blank and drop it; otherwise break just after the last
      // punctuation mark and keep it; otherwise cut hard and append a backslash. Only break points
      // after the line's first character count. Example with lineLength 5 and "ab cdefg": "ab cd"
      // is scanned, the blank at offset 2 wins, the line is "ab", and reading resumes at "cdefg".
      if ( lastWhiteSpace > start )
      {
        sb.append(data.substring(start, lastWhiteSpace));
        position = lastWhiteSpace+1;
      }
      else if ( lastPossibleBreak > start )
      {
        sb.append(data.substring(start, lastPossibleBreak+1));
        position = lastPossibleBreak+1;
      }
      else
      {
        // No break point was found, so all lineLength characters are kept and the backslash takes
        // the one column that the reduced lineLength left free.
        sb.append(data.substring(start, position));
        sb.append("\\");
     }
    }
    else
      sb.append(data.substring(start, position));

    
    // Set before the skip loop so that loop never starts reading at the end of data.
    if ( position >= data.length() )
      eof = true;

    // Rest der Zeile bis zum Zeilen- oder Seitenumbruch ueberspringen
    while ( !desc.isLineBreak() && !eof && !eol )
    {
      // Without wrapping, characters beyond the line width are dropped up to the next terminator;
      // a form feed among them still ends the page.
      char c = data.charAt(position++);
      if ( c == '\r' )
      {
        if ( position < data.length() && data.charAt(position) == '\n' )
          position++;
        
        break;
      }
      // newline char.
      if ( c=='\n' )
        break;

      // newpage char.
      if ( c=='\f' )
      {
        eop = true;
        break;
      }
      if ( position >= data.length() )
        eof = true;
    }
    
    return sb.toString();
  }

  /**
   * Reads ahead through all remaining input via getNextDeviceCmd and counts the commands that
   * start a page (ASCII, facsimile, PDF or image). It then installs the collected commands as
   * cmdQueue, so later calls return them in the same order. Commands already taken before this
   * call are not counted.
   */
  @Override
  public int getNewPageCommandsCount() throws IOException
  {
    Queue newQueue = new Queue();
    int count = 0;
    IDeviceCmd cmd;
    while ( (cmd = getNextDeviceCmd()) != null )
    {
      if ( DeviceCmdType.APPEND_ASCII_PAGE.equals(cmd.getDeviceCommandType()) ||
           DeviceCmdType.APPEND_FAKSIM_PAGE.equals(cmd.getDeviceCommandType()) ||
           DeviceCmdType.APPEND_PDF.equals(cmd.getDeviceCommandType()) ||
           DeviceCmdType.APPEND_IMAGE.equals(cmd.getDeviceCommandType()))
      {
        count++;
      }
      newQueue.put(cmd);
    }
    
    cmdQueue = newQueue;
    return count;
  }
}
