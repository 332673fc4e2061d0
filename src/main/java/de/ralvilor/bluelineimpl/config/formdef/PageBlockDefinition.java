/*
 * Collects the output commands of a page block from its config entries, turning references to
 * fonts and sub-blocks into concrete commands. appendConfig dispatches each key: some keys add a
 * command directly, some are only logged, DFLT goes to parseDFLT and unknown keys go to the
 * superclass. The command list and the font map come from BlockDefinition; filter definitions are
 * kept separately in call order.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.shared.archiv.xfilter.export.ICommand;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetBackGnd;
import de.ralvilor.shared.archiv.xfilter.export.devicecmds.SetFontCmd;
import de.ralvilor.shared.archiv.xfilter.export.scannercmds.ConverterCmd;
import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 
 *
 * Definitions for Block ini-file 
 * 
 */ 
public class PageBlockDefinition extends BlockDefinition {
	
	/**
	 * Shared with the caller; sub-blocks are looked up only when a DFLT entry is parsed, so they
	 * must be filled before that.
	 */
	private Map<String, SubBlockDefinition> subblockDef;

	/**
	 * Stores all definitions of XFilter
	 */
	private List<FilterDefinition> filter = new ArrayList<FilterDefinition>();
	
    private static final Log logger = BluelineUtils.getLog("blueline.config.xfilter");
	public PageBlockDefinition(String formID, String key, Map<String, MoveDefinition> movs, Map<String, FontDefinition> fonts,
			Map<String, SubBlockDefinition> subBlockDef ) {
		super(formID, key, movs, fonts );
		this.subblockDef = subBlockDef;
	}
	
	/**
	 * 
	 * Append confi to a block (OFIL).
	 * @param confKey, config-key
	 * @param value, config-value
	 * @param formularDir, config-path
	 * @return true, Sub-block is not necessary to be appended (FILT).
	 * 
	 */
	public boolean appendConfig(String confKey, String value, File formularDir ) {
		// True for a null key and for DFLT, false for each key handled or ignored here, and
		// otherwise whatever the superclass returns.
		boolean res = true;
		if ( confKey == null) return res;
		if ( "DFLT".equalsIgnoreCase(confKey)) { 
			res = parseDFLT(value );
		} else if ( "FORM".equalsIgnoreCase(confKey)) {
			res = false; //Append sub-block det.
			cmds.add( new SetBackGnd(value, 0, formularDir ));
		} else if ( "ORNT".equalsIgnoreCase(confKey)) {
			res = false; //Append sub-block det.
			logger.debug( elemID + " Command PGLO-ORNT ignored");
		} else if ( "SIZE".equalsIgnoreCase(confKey)) {
			res = false; //Append sub-block det.
			logger.debug( elemID + " Command PGLO-SIZE ignored");
		} else if ( "TRAY".equalsIgnoreCase(confKey)) {
			res = false; //Append sub-block det.
			logger.debug( elemID + " Command PGLO-TRAY ignored");
		} else if ( "CONV".equalsIgnoreCase(confKey)) {
			res = false; //Append sub-block det.
			cmds.add( new ConverterCmd( value));
		} else {
			res = super.appendConfig(confKey, value);
		}
		return res;
	}
	
	@Override
	public boolean parseDFLT(String value ) {
		// The local array shadows the cmds field, which is why the appends below use this.cmds.
		// Each row is read as a command name in cmd[0] and a key in cmd[1], so every row needs at
		// least two entries.
		String[][] cmds = splitDFLT(value);
		for (int i = 0; i < cmds.length; i++) {
			String[] cmd = cmds[i];
			if ("SBLO".equalsIgnoreCase(cmd[0])) {
				SubBlockDefinition sbld = subblockDef.get(cmd[1]);
				if (sbld != null) {
				    logger.debug(elemID + " Append SBLO-Definition for PGLO-DFLT: ("
	                        + cmd[0] + ":" + cmd[1] + ")");
					// append all commands from subblock
					List<ICommand> scmds = sbld.getCmds();
					// Copies the sub-block's commands in order as they stand at this moment;
					// commands added to the sub-block later are not picked up, though the command
					// objects themselves are shared.
					for( int j = 0; j < scmds.size(); j++) this.cmds.add( scmds.get( j));
				} else { 
                    // Unknown sub-block or font keys are logged and skipped; parsing goes on and
                    // still returns true.
                    logger.error(elemID + " No SBLO-Definition with key:" + cmd[1]);
				}
			} else if ("FONT".equalsIgnoreCase(cmd[0])) {
				FontDefinition fontdef = fonts.get(cmd[1]);
				if (fontdef != null) {
				    logger.debug(elemID + " Append FONT-Definition for PGLO-DFLT: ("
	                        + cmd[0] + ":" + cmd[1] + ")");
					//append a setFont command 
					this.cmds.add( new SetFontCmd( fontdef));
				} else { 
                    logger.error(elemID + " No Font-Definition with key:" + cmd[1]);
				}
			} else if ("FORM".equalsIgnoreCase(cmd[0])) {
                logger.debug(elemID + " FORM-cmd ignored for PGLO-DFLT");
			} else {
                logger.debug("Cmd ignored for PGLO-DFLT: ("
                        + cmd[0] + ":" + cmd[1] + ")");
			}
		}
		return true;
	}
	
	@Override
	public List<ICommand> getCmds() {
		// Returns the live list, so changes made by callers affect this block.
		return cmds;
	}
	
	public void appendFilter( String key1, String key2, String value) {
		this.filter.add( new FilterDefinition( formID, key1, key2, value));
	}
	
	public FilterDefinition[] getFilterDefinitions() {
		// A new array in insertion order, of length zero when no filter was appended.
		FilterDefinition[] result = new FilterDefinition[ filter.size()];
		filter.toArray( result);
		return result;
	}
	
	
}
