/*
 * Turns the raw text of a document part into a stream of device commands for export. A constructor
 * picks the form definition named by the part's ASCII or formatted-text FDE, then builds a reader
 * with that form's filter pairs and a lexer over the reader. getNextDeviceCmd hands out commands
 * from a queue and refills it from lexer symbols through fillQueue and getCmds. A state field
 * decides when the form's initial commands are queued and when a page command is placed before the
 * first content. getNewPageCommandsCount reads the whole stream and keeps it in a new queue, so
 * later calls replay it.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

import com.ser.blueline.FormatException;
import com.ser.blueline.IAsciiFDE;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IFDE;
import com.ser.blueline.IFmtTxtFDE;

import de.ralvilor.bluelineimpl.config.ConfigurationBundle;
import de.ralvilor.bluelineimpl.config.FormularDefinitionException;
import de.ralvilor.bluelineimpl.config.formdef.FilterDefinition;
import de.ralvilor.bluelineimpl.config.formdef.FilterPair;
import de.ralvilor.bluelineimpl.config.formdef.FontDefinition;
import de.ralvilor.bluelineimpl.config.formdef.FormularDefinition;
import de.ralvilor.bluelineimpl.config.formdef.IXFormularDefinition;
import de.ralvilor.bluelineimpl.config.formdef.IXFormularDefinitions;
import de.ralvilor.bluelineimpl.config.formdef.MoveDefinition;
import de.ralvilor.bluelineimpl.config.formdef.SubBlockDefinition;
import de.ralvilor.shared.archiv.xfilter.export.ICommand;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendAsciiPage;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendTextCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.DeviceCmdType;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.MoveCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetBlankBackGnd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontProperties;
import de.ralvilor.shared.archiv.xfilter.export.scanner.AbstractPartTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.IPartTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scannercmds.ConverterCmd;
import de.ralvilor.shared.archiv.xfilter.export.scannercmds.IScannerCmd;
import de.ralvilor.shared.archiv.xfilter.export.scannercmds.ScannerCmdType;
import de.ralvilor.shared.container.queue.Queue;
import de.ralvalix.tools.BluelineUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

public class AsciiTokenizer extends AbstractPartTokenizer implements IPartTokenizer
{
	/**
	 * START means the form's commands are not queued yet. WAIT4CONTENT means a page is due but no
	 * content has arrived. WORKING means a page is open. FINISHED means the input or the queue is
	 * exhausted.
	 */
	public static final int STATE_START = 0;

	public static final int STATE_WAIT4CONTENT = 1;

	public static final int STATE_WORKING = 2;

	public static final int STATE_FINISHED = 3;

	private static final Log logger = BluelineUtils.getLog("blueline.xfilter.ascii");

	/**
	 * Null when no definition matched; a form-switch symbol replaces it while tokenizing.
	 */
	protected IXFormularDefinition currFormDef;

	protected IXFormularDefinitions formDefs;

	protected AsciiLexer lexer;

	protected int state = STATE_START;

	/**
	 * FIFO of pending commands; getNextDeviceCmd always takes from it before reading more input.
	 */
	protected Queue deviceCmds = new Queue();

	private AsciiReader2 reader;

	/**
	 * Previous symbol, kept only so a line break right after a page break can lose its newline.
	 */
	private Symbol lastSymbol = null;


	/**
	 * @throws IOException 
	 */
	public AsciiTokenizer (ConfigurationBundle config, IDocumentPart part) throws IOException
	{
		super(part);
		formDefs = config.getFilter().getExportFilter().getXFormularDefinitions(); 
		//Testen ob Formular definiert	
		IFDE fde = part.getFDE();
		String formularID = null;

		// FDE type 2 is ASCII and 6 is formatted text; any other type throws FormatException
		// before a reader exists.
		switch (fde.getFDEType())
		{
			case 2: //ASCII
				IAsciiFDE asciiFDE = (IAsciiFDE) fde;
				formularID = asciiFDE.getFormularID();											
				currFormDef = formDefs.getFormularDefinition(formularID);
				// Tries the exact ID first, then the upper-cased ID. A missing definition is only
				// logged, so tokenizing still runs without a form.
				if (currFormDef == null && formularID != null)
				{
					currFormDef = formDefs.getFormularDefinition(BluelineUtils.toUpper(formularID));						
				}			
				if (currFormDef == null)
				{				
					logger.error("Can't get XFormDef for formID:>" + formularID + "<");
				}	
				break;

			case 6: //FMTTXT
				IFmtTxtFDE fmtFDE = (IFmtTxtFDE) fde;
				formularID = fmtFDE.getFormularID();											
				currFormDef = formDefs.getFormularDefinition(formularID);
				if (currFormDef == null && formularID != null)
				{
					currFormDef = formDefs.getFormularDefinition(BluelineUtils.toUpper(formularID));						
				}			
				if (currFormDef == null)
				{				
					logger.error("Can't get XFormDef for formID:>" + formularID + "<");
				}	
				break;

			default:
				throw new FormatException("Unsupportet FDE:" + fde.getFDEType());
		}
		FilterPair[] fp = null;
		if (currFormDef != null)
		{
			fp = this.getFilterPairs(currFormDef.getFilterDefinitions());
		}
		// The filtering reader is used only when at least one pair was collected; fp stays null
		// when there is no form.
		if (fp != null && fp.length > 0)
		{
			reader = new AsciiReader2(config, new BufferedInputStream(part.getRawDataAsStream()), fp);
		}
		else
		{
			reader = new AsciiReader2(config, new BufferedInputStream(part.getRawDataAsStream()));
		}
		lexer = new AsciiLexer(reader);
	}

	/**
	 * Same setup as the first constructor, but reads from the given stream and FDE instead of the
	 * part's own. For ASCII it logs the definitions' own error message when one exists.
	 */
	public AsciiTokenizer (ConfigurationBundle config, InputStream stream, IFDE fde, IDocumentPart part) throws IOException
	{
		super(part);
		IAsciiFDE asciiFDE;
		IFmtTxtFDE fmtFDE;
		formDefs = config.getFilter().getExportFilter().getXFormularDefinitions(); 
		//Testen ob Formular definiert		
		String formularID = null;
		switch (fde.getFDEType())
		{
			case 2: //ASCII
				asciiFDE = (IAsciiFDE) fde;
				formularID = asciiFDE.getFormularID();											
				logger.info("Search ASCII-XFormDef for formID:>" + formularID + "<");
				currFormDef = formDefs.getFormularDefinition(formularID);
				if (currFormDef == null && formularID != null)
				{
					currFormDef = formDefs.getFormularDefinition(BluelineUtils.toUpper(formularID));						
				}			
				if (currFormDef == null)
				{
					String message = formDefs.getErrorMessage(formularID);
					if (message != null)
					{
						logger.error (message);
					}
					else					
					{
						logger.error("Can't get XFormDef for formID:>" + formularID + "<");
					}
				}	
				break;

			case 6: //FMTTXT
				fmtFDE = (IFmtTxtFDE) fde;
				formularID = fmtFDE.getFormularID();											
				logger.info("Search FMTTXT-XFormDef for formID:>" + formularID + "<");
				currFormDef = formDefs.getFormularDefinition(formularID);
				if (currFormDef == null && formularID != null)
				{
					currFormDef = formDefs.getFormularDefinition(BluelineUtils.toUpper(formularID));						
				}			
				if (currFormDef == null)
				{				
					logger.error("Can't get XFormDef for formID:>" + formularID + "<");
				}	
				break;

			default:
				throw new FormatException("Unsupportet FDE:" + fde.getFDEType());
		}
		FilterPair[] fp = null;
		if (currFormDef != null)
		{
			fp = this.getFilterPairs(currFormDef.getFilterDefinitions());
		}
		if (fp != null && fp.length > 0)
		{
			reader = new AsciiReader2(config, new BufferedInputStream(stream), fp);
		}
		else
		{
			reader = new AsciiReader2(config, new BufferedInputStream(stream));
		}
		lexer = new AsciiLexer(reader);
	}

	/* (non-Javadoc)
	 * @see de.ralvilor.shared.archiv.xfilter.export.scanner.IPartTokenizer#getNextDeviceCmd()
	 */
	@Override
	public IDeviceCmd getNextDeviceCmd() throws IOException
	{
		// Queued commands go out first, which is what lets the commands buffered by
		// getNewPageCommandsCount be replayed.
		if (deviceCmds.size() != 0)
		{
			return (IDeviceCmd) deviceCmds.get();
		}
		// WAIT4CONTENT falls to default and reads nothing here, because fillQueue only returns in
		// WORKING or FINISHED.
		switch (state)
		{
			case STATE_START:
				initQueue();
				break;

			case STATE_WORKING:
				fillQueue();
				break;

			case STATE_FINISHED:
				return null;

			default:
				break;
		}
		if (deviceCmds.size() != 0)
		{
			return (IDeviceCmd) deviceCmds.get();
		}
		else
		{
			// An empty queue after a refill means the input has ended; FINISHED makes every later
			// call return null at once.
			state = STATE_FINISHED;
			return null;
		}
	}

	protected void initQueue() throws IOException
	{
		// Device commands are queued, while scanner commands change the reader immediately and
		// queue nothing.
		if (currFormDef != null) // Sicherheitsabfrage
		{
			ICommand[] cmds = currFormDef.getCommands();
			for (int i = 0; i < cmds.length; i++)
			{
				ICommand cmd = cmds[i];
				switch (cmd.getCommandType())
				{
					case DEVICE_COMMAND:
						deviceCmds.put(cmd);
						break;

					case SCANNER_COMMAND:
						processScannerCommand((IScannerCmd) cmd);
						break;

					default:
						logger.error("Unknown filterCommand.");
				}
			}
		}
		else
		{
			// Blank A4 page (in points) when no form is defined
			SetBlankBackGnd bg = new SetBlankBackGnd(595, 842);
			deviceCmds.put(bg);
		}
		// Waiting for content makes fillQueue read symbols until the first text or line break adds
		// an AppendAsciiPage.
		state = STATE_WAIT4CONTENT;
		fillQueue();
	}

	protected void processScannerCommand(IScannerCmd scmd)
	{
		if (ScannerCmdType.SETCONVERTER.equals(scmd.getScannerCmdType()))
		{
			ConverterCmd ccmd = (ConverterCmd) scmd;
			// Conversion 0 and 1 turn reader conversion off and 2 turns it on; other values leave
			// it unchanged.
			switch (ccmd.getConvertion())
			{
				case 0:
				case 1:
					reader.setConverting(false);
					break;

				case 2:
					reader.setConverting(true);
					break;

				default:
					break;
			}
		}
		else
		{
			logger.error("Unknown scannercmd:" + scmd.getScannerCmdType());
		}
	}

	protected void fillQueue() throws IOException
	{
		IDeviceCmd[] cmds;
		// Keeps reading while a page is due, and also while working with nothing queued, for
		// example after a move whose key is unknown. Font or move commands read while waiting are
		// queued ahead of the AppendAsciiPage. The loop stops once content is queued or getCmds
		// sets FINISHED at end of input.
		do
		{
			cmds = getCmds();
			for (int i = 0; i < cmds.length; i++)
			{
				IDeviceCmd cmd = cmds[i];
				deviceCmds.put(cmd);
			}
		} while (state == STATE_WAIT4CONTENT || (state == STATE_WORKING && deviceCmds.size() == 0)); //Solange bis state <> WAIT4CONTENT -> erstes Zeichen der Seite gefunden (AppendAsciiPage auf der Queue)
	}

	protected IDeviceCmd[] getCmds() throws IOException
	{
		List <ICommand>cmds = new ArrayList<ICommand>();

		// A null symbol marks end of input. FINISHED then ends the fillQueue loop.
		Symbol sym = (Symbol) lexer.yylex();
		if (sym == null)
		{
			state = STATE_FINISHED;
			return new IDeviceCmd[0];
		}
		switch (sym.getType())
		{

			// An unknown form ID throws FormularDefinitionException after both lookups fail. The
			// new form's device commands are emitted and its scanner commands are applied at once.
			// The reader filter is replaced only when the new form has pairs, so otherwise the
			// previous filter stays active.
			case 0 : // switch to another form
				IXFormularDefinition tmp = formDefs.getFormularDefinition(sym.getValue());
				if (tmp == null && sym.getValue() != null)
				{
					tmp = formDefs.getFormularDefinition(BluelineUtils.toUpper(sym.getValue()));
				}
				if (tmp == null)
				{
					logger.error ("Can't get formDef for formID:>" + sym.getValue());
					throw new FormularDefinitionException("Can't get formDef for formID:>" + sym.getValue() + "<");
				}
				else
				{
					currFormDef = tmp;
					ICommand[] tdc = currFormDef.getCommands();
					for (int i = 0; i < tdc.length; i++)
					{
						switch (tdc[i].getCommandType())
						{
							case DEVICE_COMMAND:
								cmds.add(tdc[i]);
								break;
		
							case SCANNER_COMMAND:
								processScannerCommand((IScannerCmd) tdc[i]);
								break;
		
							default:
								logger.error("Unknown Command.");
						}
					}
					FilterPair[] fp = this.getFilterPairs(currFormDef.getFilterDefinitions());
					if (fp.length > 0)
					{
						reader.setFilter(fp);
					}
				}
				break;

			case 1 : // sub block
				// Without a form the symbol is only logged. A form that lacks the block throws
				// FormatException. Every block command is cast to IDeviceCmd.
				if (currFormDef == null)
				{
					logger.error("Can't get subblockdef for key:" + sym.getValue());
					break;
				}
				SubBlockDefinition sbd = currFormDef.getSubBlockDefinition(sym.getValue());
				if (sbd == null)
				{
					throw new FormatException("No SBLO-" + sym.getValue() + " found in formular " +  currFormDef.getFormID());
				}
				else
				{
					List <ICommand> tdc = sbd.getCmds();
					for (int i = 0; i < tdc.size(); i++)
					{
						IDeviceCmd iDeviceCmd = (IDeviceCmd) tdc.get(i);
						cmds.add(iDeviceCmd);
					}
				}
				break;

			case 2 : // font
				FontDefinition fontDef = currFormDef == null ? null : currFormDef.getFontDefinition(sym.getValue());
				// An unknown key still sets a font: a Courier 10 fallback, logged with the form ID
				// when the definition is a FormularDefinition.
				if (fontDef == null)
				{
					String formName = "";
					if (currFormDef instanceof FormularDefinition)
					{
						FormularDefinition def = (FormularDefinition) currFormDef;
						formName = def.getFormID();
					}
					logger.error("Can't get fontdef for key:" + sym.getValue() + " (formular: " + formName +  ")");
					fontDef = new FontDefinition("Courier", 10f, false, false, 0f, 10f, false, false, "host");
					cmds.add(new SetFontCmd(fontDef));
				}
				else
				{
					cmds.add(new SetFontCmd(fontDef));
				}
				break;

			case 3 : // horizontal move
				// The second argument of getMoveDefinition selects the axis: 0 horizontal, 1
				// vertical, 2 both. A missing definition is logged and adds no command.
				MoveDefinition mdef = currFormDef == null ? null : currFormDef.getMoveDefinition(sym.getValue(), 0);
				if (mdef == null)
				{
					logger.error("Can't get movedef for key:" + sym.getValue());
				}
				else
				{
					cmds.add(new MoveCmd(mdef));
				}
				break;

			case 4 : // vertical move
				MoveDefinition mdefy = currFormDef == null ? null : currFormDef.getMoveDefinition(sym.getValue(), 1);
				if (mdefy == null)
				{
					logger.error("Can't get movedef for key:" + sym.getValue());
				}
				else
				{
					cmds.add(new MoveCmd(mdefy));
				}
				break;

			case 5 : // horizontal and vertical move
				MoveDefinition mdefxy = currFormDef == null ? null : currFormDef.getMoveDefinition(sym.getValue(), 2);
				if (mdefxy == null)
				{
					logger.error("Can't get movedef for key:" + sym.getValue());
				}
				else
				{
					cmds.add(new MoveCmd(mdefxy));
				}
				break;

			case 7 : // text
				// The first content after a page break or start prepends AppendAsciiPage and
				// switches to WORKING. The boolean on AppendTextCmd marks a trailing newline.
				if (state == STATE_WAIT4CONTENT)
				{
					cmds.add(new AppendAsciiPage());
					state = STATE_WORKING;
				}
				AppendTextCmd atc = new AppendTextCmd(sym.getValue(), false);
				cmds.add(atc);
				break;
			
			case 8 : // line break
			{
				if (state == STATE_WAIT4CONTENT)
				{
					cmds.add(new AppendAsciiPage());
					state = STATE_WORKING;
				}
				atc = new AppendTextCmd("", true);
				cmds.add(atc);
				break;
			}
			case 9 : // text followed by line break
				if (state == STATE_WAIT4CONTENT)
				{
					cmds.add(new AppendAsciiPage());
					state = STATE_WORKING;
				}
				atc = new AppendTextCmd(sym.getValue(), true);
				cmds.add(atc);
				break;

			case 10 : // page break
				// Emits nothing; the next content symbol opens the new page.
				state = STATE_WAIT4CONTENT;
				break;

			case 11 : // text followed by page break
				// The text still lands on the current page. The state then changes so that the
				// next content opens a new page.
				if (state == STATE_WAIT4CONTENT)
				{
					cmds.add(new AppendAsciiPage());
					state = STATE_WORKING;
				}
				atc = new AppendTextCmd(sym.getValue(), false);
				cmds.add(atc);
				state = STATE_WAIT4CONTENT;
				break;

			case 12 : // font properties
				cmds.add(new SetFontProperties(sym.getValue()));
				break;

			default :
				logger.error("Unknown scanner symbol:>" + sym.getType() + ":>" + sym.getValue());
		}
		
		// a line break directly after a page break is dropped
		if (lastSymbol != null && lastSymbol.type == 10 && sym.type == 8)
		{
			logger.info("Ignore linebreak after pagebreak in CI document");
			// For example, a page break followed by a line break: the line break still opens the
			// page via AppendAsciiPage, but its empty text gets no newline, so the page starts
			// without a blank line.
			for (Iterator i=cmds.iterator();i.hasNext();)
			{
				ICommand cmd = (ICommand)i.next();
				if (cmd instanceof AppendTextCmd)
				{
					((AppendTextCmd)cmd).setNewLine(false);
				}
			}
		}


		// Updated for every symbol the lexer returns, including those that add no command; a
		// symbol that threw does not update it.
		lastSymbol = sym;

		// Every collected command must be an IDeviceCmd at runtime, or toArray throws
		// ArrayStoreException.
		IDeviceCmd[] result = new IDeviceCmd[cmds.size()];
		cmds.toArray(result);
		return result;
	}

	/**
	 * Flattens the pairs of all definitions in order. Null or empty input gives an empty array,
	 * never null.
	 */
	private FilterPair[] getFilterPairs(FilterDefinition[] fds)
	{
		List <FilterPair>v = new ArrayList<FilterPair>();
		if (fds != null && fds.length > 0)
		{
			for (int i = 0; i < fds.length; i++)
			{
				FilterDefinition fd = fds[i];
				FilterPair[] pairs = fd.getFilter();
				for (int j = 0; j < pairs.length; j++)
				{
					FilterPair pair = pairs[j];
					v.add(pair);
				}
			}
		}
		FilterPair[] result = new FilterPair[v.size()];
		v.toArray(result);
		return result;
	}

	/* (non-Javadoc)
	 * @see de.ralvilor.shared.archiv.xfilter.export.scanner.IPartTokenizer#close()
	 */
	@Override
	public void close() throws IOException
	{
		lexer.yyclose();
	}

	/**
	 * How many page-appending DeviceCmds (ASCII, facsimile, PDF, image) are associated with this tokenizer?
	 * @throws IOException
	 */
	@Override
	public int getNewPageCommandsCount() throws IOException
	{
		// Reads the entire command stream through getNextDeviceCmd and counts the four
		// page-appending types. It then stores every command in a fresh queue, which later calls
		// replay because the queue is checked first. Example: text, page break, text gives
		// AppendAsciiPage twice, so the count is 2. Afterwards the state is FINISHED, so
		// getNextDeviceCmd returns null once the replay is used up.
		Queue newQueue = new Queue();
		int pages = 0;
		IDeviceCmd cmd;
		while ((cmd = getNextDeviceCmd()) != null)
		{
			if (DeviceCmdType.APPEND_ASCII_PAGE.equals(cmd.getDeviceCommandType())
					|| DeviceCmdType.APPEND_FAKSIM_PAGE.equals(cmd.getDeviceCommandType())
					|| DeviceCmdType.APPEND_PDF.equals(cmd.getDeviceCommandType())
					|| DeviceCmdType.APPEND_IMAGE.equals(cmd.getDeviceCommandType())
			)
			{
				pages++;
			}
			newQueue.put(cmd);
		}
		deviceCmds = newQueue;
		return pages;
	}



}
