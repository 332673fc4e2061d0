/*
 * Lexer of a hit list's text extract. JFlex generates HitListExtractLexer from this file at build
 * time. Each word comes with what ends it: a line break, a page break (form feed), blanks, or
 * punctuation; the value is the bare word, which is what highlights are matched with. At the end
 * of the extract it returns STRING_EOF with the last word (or "") once.
 */
package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

%%

%public
%class HitListExtractLexer
%unicode

%{
  /** The word at the start of the match, before its delimiter of the given length. */
  private String word(int delimLength) {
    return yytext().substring(0, yylength() - delimLength);
  }

  private boolean eofReturned = false;
%}

%eofval{
  if (eofReturned) {
    return null;
  }
  eofReturned = true;
  return new HLSymbol(HLSymbol.STRING_EOF, "");
%eofval}

NL       = \r\n | \n | \r
NP       = \f
WS       = [ \t]+
DELIM    = [.,;:!?()\[\]\"'/-]
WORD     = [^ \t\r\n\f.,;:!?()\[\]\"'/-]+

%%

{WORD} \r\n                  { return new HLSymbol(HLSymbol.STRINGNL, word(2)); }
{WORD} [\n\r]                { return new HLSymbol(HLSymbol.STRINGNL, word(1)); }
{WORD} {NP}                  { return new HLSymbol(HLSymbol.STRINGNP, word(1)); }
{WORD} {WS}                  { String text = yytext();
                               String w = text.replaceAll("[ \t]+$", "");
                               return new HLSymbol(HLSymbol.STRINGWS, w, text.substring(w.length())); }
{WORD} {DELIM}+ {WS}?        { String text = yytext();
                               int end = 0;
                               while (end < text.length() && "., ;:!?()[]\"'/-\t".indexOf(text.charAt(end)) < 0) {
                                 end++;
                               }
                               return new HLSymbol(HLSymbol.STRING_DELIM, text.substring(0, end), text.substring(end)); }
{WORD}                       { eofReturned = true;
                               return new HLSymbol(HLSymbol.STRING_EOF, yytext()); }
{DELIM}+ {WS}?               { return new HLSymbol(HLSymbol.STRING_DELIM, "", yytext()); }
{WS}                         { return new HLSymbol(HLSymbol.WS, "", yytext()); }
{NL}                         { return new HLSymbol(HLSymbol.NL, ""); }
{NP}                         { return new HLSymbol(HLSymbol.NP, ""); }
