/*
 * Lists the kinds of device command; every IDeviceCmd returns one of these from
 * getDeviceCommandType.
 */
package de.ralvilor.shared.archiv.xfilter.export.devicecmds;

public enum DeviceCmdType {
	SETFONT,
	SETBACKGND,
	MOVE,
	POSITION,
	APPEND_IMAGE,
	APPEND_FAKSIM_PAGE,
	APPEND_ASCII_PAGE,
	APPEND_TEXT,
	APPEND_PDF,
	CLOSE_PAGE,
	SET_FONT_PROPERTIES,
	SETBLANKBACKGND,
	SET_FONT_COLOR;

}
