/*
 * Maps a file extension to an integer type code through getType.
 */
package de.ralvilor.bluelineimpl.config;

public interface IFileTypes {
	public int getType(String ext);
}
