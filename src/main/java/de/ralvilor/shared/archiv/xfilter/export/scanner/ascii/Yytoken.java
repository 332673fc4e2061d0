package de.ralvilor.shared.archiv.xfilter.export.scanner.ascii;

/**
 * Interface to indicate the type of object returned by the generated parser.
 */

public interface Yytoken {

}
