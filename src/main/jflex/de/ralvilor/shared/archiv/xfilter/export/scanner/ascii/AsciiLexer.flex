/*
 * Lexer of ASCII and FMTTXT print data. JFlex generates AsciiLexer from this file at build time.
 *
 * Print data is text with line breaks (CR LF, LF or CR) and page breaks (form feed, 0x0C). A
 * control sequence starts with ESC (0x1B), a keyword and its value, and ends with ';':
 *   ESC PGLO <form ID> ;      switch to another form (PGLO sections of the FMTXT ini)
 *   ESC SBLO <name> ;         sub block SBLO-<name>-...
 *   ESC PFNT <key> ;          font PFNT-<key>
 *   ESC MOVX <key> ;          horizontal move MOVX-<key>
 *   ESC MOVY <key> ;          vertical move MOVY-<key>
 *   ESC MVXY <key> ;          move in both directions MOVXY-<key>
 *   ESC FATT <attributes> ;   font attributes
 * Values are trimmed and upper-cased, as the ini keys are. "$?nnn" (three digits) stands for nnn
 * blanks; "$?" without three digits is dropped.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

import de.ralvalix.tools.BluelineUtils;

%%

%public
%class AsciiLexer
%unicode

%{
  /** The value of a control sequence: keyword and ';' cut off, trimmed and upper-cased. */
  private String controlValue() {
    String text = yytext();
    return BluelineUtils.toUpper(text.substring(5, text.length() - 1).trim());
  }

  /** The text before the line or page break at the end of the match. */
  private String textBefore(int breakLength) {
    return yytext().substring(0, yylength() - breakLength);
  }
%}

%eofval{
  return null;
%eofval}

ESC      = \u001B
NL       = \r\n | \n | \r
NP       = \f
TEXT     = [^\u001B\r\n\f$]+
VALUE    = [^;\u001B\r\n\f]*
DIGIT    = [0-9]

%%

{ESC} "PGLO" {VALUE} ";"     { return new Symbol(Symbol.PGLO, controlValue()); }
{ESC} "SBLO" {VALUE} ";"     { return new Symbol(Symbol.SBLO, controlValue()); }
{ESC} "PFNT" {VALUE} ";"     { return new Symbol(Symbol.FONT, controlValue()); }
{ESC} "MOVX" {VALUE} ";"     { return new Symbol(Symbol.MOVX, controlValue()); }
{ESC} "MOVY" {VALUE} ";"     { return new Symbol(Symbol.MOVY, controlValue()); }
{ESC} "MVXY" {VALUE} ";"     { return new Symbol(Symbol.MVXY, controlValue()); }
{ESC} "FATT" {VALUE} ";"     { return new Symbol(Symbol.FATT, controlValue()); }

{TEXT}? "$?" {DIGIT}{DIGIT}{DIGIT}
                             { String text = yytext();
                               return new Symbol(Symbol.STRING, text.substring(0, text.length() - 5),
                                                 text.substring(text.length() - 3)); }
"$?"                         { /* a blank marker without a count is dropped */ }

{TEXT} \r\n                  { return new Symbol(Symbol.STRINGNL, textBefore(2)); }
{TEXT} [\n\r]                { return new Symbol(Symbol.STRINGNL, textBefore(1)); }
{TEXT} {NP}                  { return new Symbol(Symbol.STRINGNP, textBefore(1)); }
{TEXT}                       { return new Symbol(Symbol.STRING, yytext()); }
"$"                          { return new Symbol(Symbol.STRING, yytext()); }

{NL}                         { return new Symbol(Symbol.NL, ""); }
{NP}                         { return new Symbol(Symbol.NP, ""); }
{ESC}                        { /* an escape that starts no known control sequence is dropped */ }
