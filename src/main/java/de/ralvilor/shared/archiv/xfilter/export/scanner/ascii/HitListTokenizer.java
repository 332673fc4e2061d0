/*
 * Turns a hit list's text extract into a queue of device commands for an ASCII page layout, and
 * colours words that match the hit list's highlights. The constructor resolves the text form
 * definition (or a built-in default), the highlight colours and a case-insensitive highlight
 * table, and wraps the extract in a HitListExtractLexer. The first getNextDeviceCmd call runs
 * fillQueue, which emits the form's device commands and an opening page. It then reads lexer
 * symbols up to the end-of-input symbol, queueing text, line breaks and page breaks. Later calls
 * just drain cmdQueue, and getNewPageCommandsCount drains it to count page commands before putting
 * the same commands back.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IHighlight;
import com.ser.blueline.IHitListInfo;

import de.ralvilor.bluelineimpl.config.ConfigurationBundle;
import de.ralvilor.bluelineimpl.config.HighLightsColors;
import de.ralvilor.bluelineimpl.config.formdef.FontDefinition;
import de.ralvilor.bluelineimpl.config.formdef.TxtFormularDefinition;
import de.ralvilor.shared.archiv.xfilter.export.ICommand;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendAsciiPage;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.AppendTextCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.DeviceCmdType;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.IDeviceCmd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontColorCmd;
import de.ralvilor.shared.archiv.xfilter.export.scanner.AbstractPartTokenizer;
import de.ralvilor.shared.archiv.xfilter.export.scanner.IPartTokenizer;
import de.ralvilor.shared.container.queue.Queue;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

import org.apache.commons.logging.Log;

public class HitListTokenizer extends AbstractPartTokenizer implements
        IPartTokenizer {

    /**
     * Layout source: line length, page length, line-break flag and marker, plus the commands
     * queued before the first page.
     */
    protected TxtFormularDefinition desc;

    /**
     * Usable characters per line; it is one less than the form's line length when line breaking is
     * on, which leaves a column for the break marker.
     */
    protected int lineLength;

    protected boolean newPage = true;

    /**
     * Guards the one-time queueing of the form's commands and the opening page.
     */
    protected boolean firstPage = true;

    /**
     * Set once the end-of-input symbol is read; after that fillQueue adds nothing, so
     * getNextDeviceCmd returns null once the queue is empty.
     */
    protected boolean eof = false;

    protected Queue cmdQueue = new Queue();

    protected HitListExtractLexer hliLexer;

    /**
     * Highlights keyed by lower-cased content; createColorCmd looks words up here.
     */
    private Hashtable<String, IHighlight> highlights;

    protected Reader extractReader;

    protected java.lang.String lineBreakMarker;

    protected HighLightsColors hlColors;

    private static final Log log = BluelineUtils.getLog("de.ralvilor.shared.archiv.xfilter.export.scanner.ascii.HitListTokenizer");

    public HitListTokenizer(ConfigurationBundle config, IHitListInfo hli) {
        super(null /* documentPart */);
        desc = config.getFilter().getExportFilter().getXFormularDefinitions()
                .getTxtFormDef();
        // With no text form configured, a 66 by 66 page with line breaking, a backslash break
        // marker and 10-point Courier is used.
        if (desc == null) {
            desc = new TxtFormularDefinition();
            desc.setLineLength(66);
            desc.setPageLength(66);
            desc.setLineBreak(true);
            desc.setLineBreakMarker("\\");

            FontDefinition defaultFont = new FontDefinition("Courier", 10, false, false, 0, 10, false, false, null);
            desc.setDefaultFont(defaultFont);
            desc.setStartPosition(1200, 1200);
        }

        hlColors = config.getFilter().getExportFilter().getPdfFilter().
                getHitListHLColors();

        lineLength = desc.getLineLength();
        // Example: a line length of 66 with line breaking gives 65 usable characters; with the
        // one-character default marker, a split line then fills all 66 columns.
        if (desc.isLineBreak()) {
            lineLength--;
        }
        String extract = hli.getExtract();
        // A null extract is treated as empty so the lexer still gets a reader.
        if (extract == null) {
            log.warn("Text extract is empty");
            extract = "";
        }
        extractReader = new StringReader(extract);
        hliLexer = new HitListExtractLexer(extractReader);
        highlights = new Hashtable<String, IHighlight>();
        IHighlight[] hlis = hli.getHighlights();
        for (int i = 0; i < hlis.length; i++) {
            IHighlight highlight = hlis[i];
            String content = highlight.getContent();
            // Keys are lower-cased so lookup ignores case; when two highlights differ only in
            // case, the later one replaces the earlier.
            highlights.put(content.toLowerCase(), highlight);

        }
    }

    /**
     * Refills only when the queue is empty; one fillQueue call reads the whole extract, so every
     * later call just takes the next queued command, and null marks the end.
     */
    public IDeviceCmd getNextDeviceCmd() throws IOException {
        if (cmdQueue.size() == 0) {
            fillQueue();
        }

        if (cmdQueue.size() == 0) {
            return null;
        }

        return (IDeviceCmd) cmdQueue.get();
    }

    protected void fillQueue() {
        if (eof) {
            return;
        }

        // Only on the first fill, the form's commands that are device commands go first, followed
        // by the opening page.
        if (firstPage) {
            ICommand[] cmds = desc.getCommands();
            for (int i = 0; i < cmds.length; i++) {
                if (cmds[i] instanceof IDeviceCmd) {
                    cmdQueue.put(cmds[i]);
                }
            }

            cmdQueue.put(new AppendAsciiPage());
            firstPage = false;
        }

        try {
            // lineCnt counts finished lines on the current page and lineLen counts the characters
            // already on the current line.
            int lineCnt = 0;
            int lineLen = 0;
            while (!eof) {
                Yytoken symbol = hliLexer.yylex();
                HLSymbol s = (HLSymbol) symbol;
                switch (s.getType()) {
                    // A bare line break ends the current line with an empty text command.
                    case 1: { // cariage return
                        cmdQueue.put(new AppendTextCmd("", true));
                        lineLen = 0;
                        ++lineCnt;
                        break;
                    }

                    case 2: { // new page

                        cmdQueue.put(new AppendAsciiPage());
                        lineLen = 0;
                        lineCnt = 0;
                        break;
                    }

                    case 3: // string with line break
                    case 4: // string with page break
                    case 5: //
                    case 6: //
                    case 7: //
                    case 8: { // string, 8 = end of input
                        // If the whole token would not fit on the rest of the line, the line is
                        // ended first; with 65 usable characters, 50 already written plus a
                        // 20-character token gives 70, so a new line starts before the token.
                        if (desc.isLineBreak()) {
                            if (lineLen + s.getAll().length() > lineLength) {
                                cmdQueue.put(new AppendTextCmd("", true));
                                lineLen = 0;
                                ++lineCnt;
                            }
                        }
                        //#### Ermittle Highlight für den Text (s.getValue())
                        IDeviceCmd[] colors = createColorCmd(s.getValue());
                        // The colour switch wraps only this token's text: colors[0] sets the
                        // highlight colour before it and colors[1] restores the default after it,
                        // and a token with no matching highlight gets neither; the lookup uses
                        // getValue while the text written is getAll.
                        if (colors != null) {
                            cmdQueue.put(colors[0]);
                        }
                        String nextText = s.getAll();
                        // Text longer than a line is cut into line-length pieces, each ended with
                        // the break marker and a line break; 150 characters at 65 per line give
                        // two 65-character lines and a 20-character rest.
                        while (nextText != null
                                && nextText.length() > lineLength) {
                            String line = nextText.substring(0, lineLength);
                            nextText = nextText.substring(lineLength);
                            cmdQueue.put(new AppendTextCmd(line
                                    + desc.getLineBreakMarker(), true));
                            lineLen = 0;
                            ++lineCnt;

                            // A page can fill up inside a long token; only the line count needs
                            // resetting here because lineLen is already zero.
                            if (lineCnt >= desc.getPageLength()) {
                                cmdQueue.put(new AppendAsciiPage());
                                lineCnt = 0;
                            }
                        }
                        // Type 3 ends its line after the rest of the text; other string types
                        // leave the line open and advance lineLen by the rest's length.
                        if (s.getType() == 3) {
                            // Wert wird erzeugt einschließlich aller Blank
                            cmdQueue.put(new AppendTextCmd(nextText, true));
                            lineLen = 0;
                            ++lineCnt;
                        } else {
                            cmdQueue.put(new AppendTextCmd(nextText, false));
                            lineLen += nextText.length();
                        }
                        if (colors != null) {
                            cmdQueue.put(colors[1]);
                        }
                        // Type 4 forces a new page after the text; type 8 is the last symbol and
                        // stops the loop.
                        if (s.getType() == 4) {
                            cmdQueue.put(new AppendAsciiPage());
                            lineLen = 0;
                            lineCnt = 0;
                        } else if (s.getType() == 8) {
                            eof = true;
                        }

                        break;
                    }
                } // switch

                // Once the line count reaches the page length, a new page starts and both counters
                // reset.
                if (lineCnt >= desc.getPageLength()) {
                    cmdQueue.put(new AppendAsciiPage());
                    lineLen = 0;
                    lineCnt = 0;
                }
            } // while
        } catch (Exception e) {
            // Any failure while lexing or queueing is logged and rethrown wrapped in a
            // BlueLineException; commands queued before it stay in cmdQueue.
            log.error("Exception occured", e);
            throw new BlueLineException(e);
        }
    }

    /**
     * Looks the text up case-insensitively and returns the pair of the colour for the highlight's
     * penalty and the default colour, or null when the text is not highlighted.
     */
    public IDeviceCmd[] createColorCmd(String s) {
        IHighlight hl = (IHighlight) highlights.get(s.toLowerCase());
        IDeviceCmd[] dcmds = new IDeviceCmd[2];
        if (hl != null) {
            Color c = hlColors.getColor(hl.getPenalty());
            dcmds[0] = new SetFontColorCmd(c);
            dcmds[1] = new SetFontColorCmd(HighLightsColors.DEFAULT_COLOR);
            return dcmds;
        }
        return null;
    }

    public void close() throws IOException {
        // nothing to do
    }

    /**
     * Drains every command through getNextDeviceCmd, counting ASCII, facsimile, PDF and image page
     * commands. It then installs the drained commands as the new queue so later getNextDeviceCmd
     * calls still return them in order; eof stays set, so nothing is read twice.
     */
    public int getNewPageCommandsCount() throws IOException {
        Queue newQueue = new Queue();
        int pages = 0;
        IDeviceCmd cmd = null;
        while ((cmd = getNextDeviceCmd()) != null) {
            if (DeviceCmdType.APPEND_ASCII_PAGE.equals(cmd.getDeviceCommandType()) ||
                    DeviceCmdType.APPEND_FAKSIM_PAGE.equals(cmd.getDeviceCommandType()) ||
                    DeviceCmdType.APPEND_PDF.equals(cmd.getDeviceCommandType()) ||
                    DeviceCmdType.APPEND_IMAGE.equals(cmd.getDeviceCommandType())) {
                pages++;
            }
            newQueue.put(cmd);
        }
        cmdQueue = newQueue;
        return pages;
    }
}
