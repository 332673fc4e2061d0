package de.ralvilor.bluelineimpl.config.formdef;

/**
 * One FROM->TO replacement of a form's filter rule.
 */
public class FilterPair {
  protected String from;
  protected String to;

  public FilterPair( String from, String to) {
    this.from = from;
    this.to = to;
  }

  public String getFrom() {
    return this.from;
  }

  public String getTo() {
    return this.to;
  }
}
