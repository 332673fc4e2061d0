/*
 * Export filter failures as a FilterExeption subtype; FileExportFilter wraps IOExceptions from
 * buffering part data in it.
 */
package de.ralvilor.shared.archiv.filter;

/**
 * Exception for Export Filter
 */
public class ExportFilterException extends FilterExeption {

    private static final long serialVersionUID = -2865877618825636466L;

    
    public ExportFilterException()
    {
        super();
    }
    
    public ExportFilterException( String msg)
    {
        super( msg);
    }
    
    public ExportFilterException( Exception ex)
    {
        super( ex);
    }
}
