/*
 * Subclass of FormularDefinitionException that adds no state; its constructors only forward
 * nothing, a message or a wrapped exception to the superclass.
 */
package de.ralvilor.bluelineimpl.config;

public class UnknownFormularDefinition extends FormularDefinitionException
{
	
	private static final long serialVersionUID = 7657460735922616559L;

	public UnknownFormularDefinition() {
		super();
	}

	/**
	 * @param msgStr Fehlermeldung
	 */
	public UnknownFormularDefinition(String msgStr) {
		super(msgStr);
	}

	/**
	 * @param e Exception
	 */
	public UnknownFormularDefinition(Exception e) {
		super(e);
	}
	

}
