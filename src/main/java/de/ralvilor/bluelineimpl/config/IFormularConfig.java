package de.ralvilor.bluelineimpl.config;

import java.io.InputStream;

/**
 * Provides formular definitions, each one identified by an ini section name. A destination type
 * selects a section with a type-specific prefix first.
 */
public interface IFormularConfig {

	public static final int DESTINATION_UNKNOWN=0;
	public static final int DESTINATION_PDF=1;
	public static final int DESTINATION_TIFF=2;

	/**
	 * Reads a key from the "Global" section of the formular configuration.
	 */
	public String getGlobalProperty(String name);
	/**
	 * Get the instance of the formular definition which is identified by formularId
	 * 
	 * <br><b>Note:</b> This method use the default destination type DESTINATION_UNKNOWN
	 * which means that the formular properties in section formularId are searched
	 * @param formularId the id of the formular definition in ini (section)
	 * @return The instance of IFormularDefinition for the formularId, otherwise
	 * null if the formularId is not defined in ini file.
	 */
	public IFormularDefinition getFormularDefinition(String formularId);
	
	/**
	 * Get the instance of the formular definition which is identified by formularId
	 * 
	 * <br><b>Note:</b> This method use the destiontion type specific formular definition first.
	 * If there are no formular definition for the given destination type, try to find
	 * a formular definition without any destination type.
	 * 
	 * @param formularId the id of the formular definition in ini (section)
	 * @param destinationType The destination type which describe what kind of file the formular will be generated to
	 * @return The instance of IFormularDefinition for the formularId (and destinationType), otherwise
	 * null if the (destinationType_)formularId is not defined in ini file.
	 */
	public IFormularDefinition getFormularDefinition(String formularId, int destinationType);
	/**
	 * Replaces the whole configuration with the content read from the stream.
	 */
	public void init(InputStream in);
}
