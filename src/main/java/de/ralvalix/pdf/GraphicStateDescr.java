/*
 * Declares a public class in this package that has no fields or methods.
 */
package de.ralvalix.pdf;

public class GraphicStateDescr {
}
