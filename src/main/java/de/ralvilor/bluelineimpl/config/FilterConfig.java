package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvilor.shared.archiv.filter.FileType4PDF;

/**
 * The Class FilterConfig.
 */
public class FilterConfig  
{
  protected ExportFilterConfig exportFilter;
  protected IFileTypes fileTypes;

  /**
   * Instantiates a new filter config.
   *
   * @param props the i properties
   */
  public FilterConfig( IProperties props )
  {
    exportFilter = new ExportFilterConfig(props);
    // The cast holds because ExportFilterConfig always assigns an ItaPropsFormularConfig. This
    // requires exportFilter to be built first.
    fileTypes = new FileType4PDF("global",((ItaPropsFormularConfig)exportFilter.getFormularConfig()).formProps);
  }

  /**
   * Access to the ExportFilterConfig.
   *
   * @return the exportFilter
   */
  public ExportFilterConfig getExportFilter()
  {
    return exportFilter;
  }
  
  /**
   * Access to the FileTypes.
   *
   * @return the file types
   */
  public IFileTypes getFileTypes()
  {
    return fileTypes;
  }
}
