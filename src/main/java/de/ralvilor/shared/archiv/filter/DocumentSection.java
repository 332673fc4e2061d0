/*
 * Builds a tree of labelled sections, each holding DocumentPartWrapper entries made from parts
 * with their session, annotation flag and optional watermark settings. Children are created only
 * through addSection, which links them to their parent, so the tree can be walked down through
 * sections and the counts or up through hierarchie. Depth is not derived from the tree; it stays 0
 * until setDepth is called.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.IDocumentPart;
import com.ser.blueline.ISession;
import com.ser.blueline.watermark.IWatermarkContainer;

import de.ralvilor.shared.archiv.xfilter.export.DocumentPartWrapper;

import java.util.Enumeration;
import java.util.Vector;

public class DocumentSection {
	
	private Vector<DocumentPartWrapper> documentParts;
	private Vector<DocumentSection> sections;
	private DocumentSection parent;
	private String label;
	private int depth = 0;
    
	public DocumentSection (String label, DocumentSection parent)
	{
		documentParts = new Vector<DocumentPartWrapper>();
		sections = new Vector<DocumentSection>();
        
		this.parent = parent;
		this.label = label;
	}
    
	public DocumentSection addSection (String label)
	{
		DocumentSection newSection = new DocumentSection (label, this);
		sections.addElement (newSection);
		return newSection;
	}
    
	/**
	 * Counts descendants but not this section itself; for a root with children A and B, where A
	 * has one child, it returns 2 without and 3 with recursion.
	 */
	public int getSectionCount (boolean recurse)
	{
		if (!recurse)
			return sections.size();

		int count = sections.size();

		for (int i = 0; i < sections.size(); i++)
			count += (sections.elementAt (i)).getSectionCount (true);

		return count;        
	}
    
    /**
     * Lists this section first, then its children, and with recurse each child is directly
     * followed by its own subtree: for root R with children A (holding A1) and B this gives R, A,
     * A1, B, or R, A, B without recurse.
     */
    public Enumeration<DocumentSection> sections(boolean recurse) {
        Vector<DocumentSection> v = new Vector<DocumentSection>();
        v.addElement(this);
        return getSections(v, recurse).elements();  
    }

    private Vector<DocumentSection> getSections(Vector<DocumentSection> v, boolean recurse) {
        int i = 0;
        for (i = 0; i < sections.size(); i++) {
            DocumentSection s = (DocumentSection)sections.elementAt(i);
            v.addElement(s);
            if (recurse) {
                v = s.getSections(v, recurse);
            }
        }
        return v;
    }
    
    /**
     * Returns the path from the root down to and including this section; getParents adds each
     * ancestor after recursing upward, so the root comes first.
     */
    public Enumeration<DocumentSection> hierarchie() {
        Vector<DocumentSection> v = new Vector<DocumentSection>();
        v = getParents(v);
        v.addElement(this);
        return v.elements();
    }

    private Vector<DocumentSection> getParents(Vector<DocumentSection> v) {
        if (null != parent) {
            DocumentSection ds = parent;
            v = ds.getParents(v);
            v.addElement(ds);
        }
        
        return v;
    }

    /**
     * Unlike getSectionCount, this includes the parts stored in this section itself.
     */
    public int getDocumentPartCount (boolean recurse)
	{
		int count = documentParts.size();
        
		if (!recurse)
			return count;

		for (int i = 0; i < sections.size(); i++)
			count += (sections.elementAt (i)).getDocumentPartCount (true);

		return count;        
	}

	/**
	 * Returns the depth.
	 * @return int
	 */
	public int getDepth()
	{
		return depth;
	}
    
    /**
     * Reads the parent's stored depth field, not its position in the tree; a root gives 0.
     */
    public int getParentDepth() {
        if (parent == null) return 0;
        return parent.depth;
    }


	/**
	 * Sets the depth.
	 * @param depth The depth to set
	 */
	public void setDepth(int depth)
	{
		this.depth = depth;
	}

	/**
	 * Returns the label.
	 * @return String
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Sets the label.
	 * @param label The label to set
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}
    
    public DocumentSection getParentSection() {
        return parent;
    }
    
    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size - 1.
     */
    public IDocumentPart getDocumentPartAt (int idx) {
        DocumentPartWrapper dpw = (DocumentPartWrapper) documentParts.elementAt (idx);
        if (dpw != null) return dpw.getDocumentPart();
        else return null;
    }
    
    public DocumentPartWrapper getDocumentPartWrapperAt (int idx) {
        return (DocumentPartWrapper) documentParts.elementAt (idx);
    }

    public void addDocumentPart (IDocumentPart part, ISession session, boolean renderAnnotations) {
    	documentParts.addElement (new DocumentPartWrapper(part, session, renderAnnotations));	
    }

    public void addDocumentPart (IDocumentPart part, ISession session, boolean renderAnnotations, IWatermarkContainer container, boolean restartNumbering) {
    	documentParts.addElement (new DocumentPartWrapper(part, session, renderAnnotations, container,restartNumbering));	
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();      
        sb.append( "DocumentSection \"");
        sb.append( label);
        sb.append( "\" (");
        sb.append( depth);
        sb.append( "): ");
        sb.append( sections.size());
        sb.append( " sections, ");
        sb.append( documentParts.size());
        sb.append( " parts");
        return sb.toString();
    }
}
