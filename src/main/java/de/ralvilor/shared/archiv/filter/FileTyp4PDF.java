/*
 * Declares an empty public class in the filter package, with no members.
 */
package de.ralvilor.shared.archiv.filter;

public class FileTyp4PDF {

}
