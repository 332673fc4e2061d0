/*
 * Parses a comma-separated parameter string into an array of from/to filter pairs for one form key
 * and filter number, building the array once in the constructor and returning it from getFilter.
 */
package de.ralvilor.bluelineimpl.config.formdef;

import de.ralvilor.shared.util.XStringTokenizer;
import de.ralvalix.tools.BluelineUtils;

import java.util.Vector;

import org.apache.commons.logging.Log;

public class FilterDefinition {
  protected String formID;
  protected String key;
  protected String filterNumber;
  protected FilterPair[] filter;
  private static final Log logger = BluelineUtils.getLog("blueline.config.xfilter");

  public FilterDefinition( String formID, String key, String filterNumber, String params) {
    this.formID = formID;
    this.key = key;
    this.filterNumber = filterNumber;

    parseFilterDefinition( params);
    logger.debug( "AppendConfig:" + this.formID + ":" + this.key + ":" + this.filterNumber + ":CntFilters:" + this.filter.length);
  }

  protected void parseFilterDefinition( String params ) {
    XStringTokenizer tokens = new XStringTokenizer( params, ",");
    Vector<FilterPair> v = new Vector<>();
    
    // Tokens are consumed two at a time, so "a,b,c" yields the pair (a,b) while the leftover c is
    // logged and dropped.
    while( tokens.hasMoreTokens()) {
      String curFrom;
      String curTo = null;
      
      curFrom = tokens.nextToken();
      if( tokens.hasMoreTokens()) {
        curTo = tokens.nextToken();
      } else {
        logger.error("Last FROM has no TO:" + curFrom + ". Filterrule ignored");
      }

      if( ( curFrom != null) && ( curTo != null))
        v.addElement( new FilterPair( curFrom, curTo));
    }

    // The array is empty rather than null when no complete pair was found.
    this.filter = new FilterPair[v.size()];
    v.copyInto( this.filter);
  }

  public FilterPair [] getFilter()
  {
      return this.filter;
  }

}
