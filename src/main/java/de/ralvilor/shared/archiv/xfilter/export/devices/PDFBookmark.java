package de.ralvilor.shared.archiv.xfilter.export.devices;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocument;

import de.ralvalix.pdf.IPdfBookmark;
import de.ralvalix.tools.BluelineUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Bookmark whose path is built once, at construction, from the parent's path plus "/label(page)",
 * with unescaped "/" inside the label written as "\/".
 */
public class PDFBookmark implements IPdfBookmark {
    private static final Log logger = BluelineUtils.getLog(PDFBookmark.class);
    
    /**
     * Used in {@link #createPathForDocInRecNodes(IDocument, String, String)}
     */
    public static final String RECORD_IDENTIFIER = "REC";

    public static final String PATTERN_PATH_DESCRIPTIVE = "[pathSeperator][parentBookmarkLabel]([pageNoOfParent])[pathSeperator][childBookmarkLabel]([pageNoOfChild])";
    public static final String PATH_SEPARATOR = "/";
    public static final String ESCAPE_STRING = "\\";
    /**
     * Negative lookbehind: a separator preceded by a backslash belongs to a label and does not
     * split, e.g. "A\/B/C" splits into "A\/B" and "C".
     */
    public static final String SPLIT_PATH_REGEX = "(?<!\\\\)" + PATH_SEPARATOR;
    private static final Pattern SPLIT_PATH_PATTERN = Pattern.compile(SPLIT_PATH_REGEX);
    private static final Pattern PATH_ELEMENT_PAGE_REGEX = Pattern.compile("\\(?\\d+\\)$");
    /**
     * Pattern for
     * <ul><li>a/b(123)</li>
     * <li>a b(2)</li>
     * <li>a(2)</li></ul>
     * i.e. the path element has a trailing "(" followed by a number and ends with ")". At least one
     * character before "(" is required, so something like "(123)" does not match.
     */
    private static final Pattern PATTERN_PATH_ELEMENT_ENDS_WITH_PAGE_NR = Pattern.compile(".+\\(\\d+\\)$");
    
    /**
     * Pattern for the doc in REC node bookmark path. So an eventual REC node path is like:<p>
     * <code>REC(12345678)/file A/file B(7)/file C</code><p> 
     * whereas the group (for group(1) call) of this pattern matches the document id - in the 
     * example above it is 12345678
     */
    private static final Pattern PATTERN_DOC_ID_IN_REC_PATH = Pattern.compile(RECORD_IDENTIFIER + "\\(([^)]+)\\)");
    
    private String label = null;
    private String escapedLabel = null;
    private String path = null;
    private int page = 0;
    
    /**
     * <code>true</code> indicates, that this bookmark was imported.
     * <code>false</code> indicates, that this bookmark was created in an xfilter process.
     */
    private final boolean isImportedBookmark;
    
    private IPdfBookmark parent;
    private String docID = null;

    /**
     * Creates a new pdf bookmark. 
     * @param label the bookmark label
     * @param page the bookmark page number (1-based)
     * @param parent the parent bookmark
     */
    public PDFBookmark(String label, int page, IPdfBookmark parent) {
        this.label = label;
        this.escapedLabel = escapePathSeparatorInLabel(label);
        this.page = page;
        this.isImportedBookmark = false;
        this.parent = parent;
        // Must come after the parent is assigned, because initPath reads getParent() to prefix the
        // parent's path.
        initPath(label, page);
    }
    
    /**
     * Creates a new pdf bookmark. 
     * @param label the bookmark label
     * @param page the bookmark page number (1-based)
     * @param parent the parent bookmark
     * @param isImportedBookmark <code>true</code> indicates, that this bookmark was imported.<p>
     * <code>false</code> indicates, that this bookmark was created in an xfilter process.
     */
    public PDFBookmark(String label, int page, boolean isImportedBookmark, IPdfBookmark parent) {
        this.label = label;
        this.escapedLabel = escapePathSeparatorInLabel(label);
        this.page = page;
        this.isImportedBookmark = isImportedBookmark;
        this.parent = parent;
        // Must come after the parent is assigned, because initPath reads getParent().
        initPath(label, page);
    }
    
    /**
     * Creates a new pdf bookmark. This constructor should be normally used for
     * bookmarks on document in REC nodes
     * @param label the bookmark label
     * @param page the bookmark page number (1-based)
     * @param parent the parent bookmark
     * @param docID the document id to which the bookmark refers 
     * @see #getDocID()
     */
    public PDFBookmark(String label, int page, IPdfBookmark parent, String docID) {
        this.label = label;
        this.escapedLabel = escapePathSeparatorInLabel(label);
        this.page = page;
        this.isImportedBookmark = false;
        this.parent = parent;
        // Must come after the parent is assigned, because initPath reads getParent().
        initPath(label, page);
        this.docID = docID;
    }

    /**
     * This method assures, that for each element of the given path a bookmark exists in the given list of bookmarks.
     * Missing bookmarks are created with the element's own page number, or else the given page, and added to the list.
     * @param bookmarks all bookmarks, in which the given path has to be validated and created (if necessary)
     * @param path the path, e.g. "/A/B/C" or "/A(1)/B(3)/C(5)". Path elements without a page number get the
     * given page. For a path starting with {@link #RECORD_IDENTIFIER} the first element is skipped and page
     * numbers are ignored when comparing paths.
     * @param page the pdf page number (1-based) which should be used when creating the necessary bookmarks
     * @return the bookmark of the last path element, or <code>null</code> if no element was processed
     */
    public static IPdfBookmark assureParentsExist(final List<IPdfBookmark> bookmarks, String path, int page) {
        if(bookmarks == null || path == null) {
            throw new BlueLineException("Bookmarks list or path is null");
        }
        if(! path.contains(PATH_SEPARATOR)) {
            throw new BlueLineException("The path '" + path + "' has not a valid pattern ( like e.g. \"" 
                    + PATH_SEPARATOR + "A" + PATH_SEPARATOR + "B" + PATH_SEPARATOR + "C\" or \"" 
                    + PATH_SEPARATOR + "A(1)" + PATH_SEPARATOR + "B(3)" + PATH_SEPARATOR + "C(5)\")");
        }
        
        // Checked before the leading separator is removed, so "/REC(1)/A" is handled as an
        // ordinary path.
        boolean recordPath = path.startsWith(RECORD_IDENTIFIER);
        if(path.startsWith(PATH_SEPARATOR)) {
            path = path.substring(1);
        }
        String[] splittedPath;
        // contains also sees an escaped separator, so "A\/B(2)" still goes through split and
        // yields one element that is processed.
        if(path.contains(PATH_SEPARATOR)) {
            splittedPath = path.split(SPLIT_PATH_REGEX);
        }
        else {// single element path e.g. "A(1)"
            splittedPath = new String[] { path };
        }
        // use this in lambda as the currently processed path => always contains the full path to the currently processed element
        StringBuilder currPath = new StringBuilder("");
        IPdfBookmark lastParent = null;
        IPdfBookmark currParent = null;
        // for each element of the path down the path tree we check, if there is a node (so there is a parent-
        // child relationship between the nodes)
        for(int i = recordPath ? 1 : 0; i < splittedPath.length; i++) {
            String currPathElement = splittedPath[i];
            boolean containsPageNumber = PATTERN_PATH_ELEMENT_ENDS_WITH_PAGE_NR.matcher(currPathElement).matches();
            currPathElement = PATH_SEPARATOR + currPathElement; // attaching the path separator in front of the path element
            // Elements without their own number get the given page, e.g. page 4 turns "/A/B(2)"
            // into the lookups "/A(4)" and then "/A(4)/B(2)".
            if(!containsPageNumber) {
                currPathElement += ("(" + page + ")");
            }
            currPath.append(currPathElement); // Append the currently processed element with the page number e.g. "/A(8)"
            // Every list entry must be a PDFBookmark or the cast throws; the first entry whose
            // path equals the whole prefix wins, ignoring page numbers for record paths.
            currParent = bookmarks.stream().filter(e -> ((PDFBookmark)e).matchesPath(currPath.toString(), recordPath)).findFirst().orElse(null);
            if(currParent == null) {
                // The label keeps its escape, e.g. "A\/B"; the constructor's escaping leaves it
                // unchanged because that separator is already preceded by a backslash.
                String currParentLabel = currPathElement.substring(1, currPathElement.lastIndexOf("("));
                // Created with the element's own number if it carries one, else with the given page,
                // so its path matches the looked-up prefix.
                int currParentPage = containsPageNumber ? Integer.parseInt(currPathElement.substring(currPathElement.lastIndexOf("(") + 1, currPathElement.length() - 1)) : page;
                currParent = new PDFBookmark(currParentLabel, currParentPage, lastParent);
                // The caller's list is modified, so later elements and later calls find this
                // bookmark.
                bookmarks.add(currParent);
            }
            lastParent = currParent;
        }
        // null when no element was processed, e.g. a record path holding only the REC element.
        return lastParent;
    }
    
    /**
     * This method extracts the document id (<code>docID</code>) from a <code>REC</code> identifier bookmark path.<br>
     * E.g. for input "REC(23214562424)/Attached Files" this method extracts "23214562424".
     * @param recPath the bookmark path
     * @return the document id or <code>null</code>, if the path is no REC path
     * @see #createPathForDocInRecNodes(IDocument, String, String)
     */
    public static String extractDocIDFromRecIdentifier(String recPath) {
        String docID = null;
        if(recPath != null) {
            if(recPath.startsWith(RECORD_IDENTIFIER)) {
                Matcher m = PATTERN_DOC_ID_IN_REC_PATH.matcher(recPath);
                if(m.find()) {
                    if(m.groupCount() >= 1) {
                        docID = m.group(1); // 1: group matching the regex in () - see regex pattern above!
                    }
                }
            }
        }
        return docID;
    }
    
    /**
     * This method creates the path used for documents in REC nodes
     * @param doc the doc whose id is used in the REC identifier
     * @param label the element following the REC identifier
     * @param path the element appended after the label
     * @return the path like <code>REC(223526436726)/Attached Objects/linked note</code>
     * @see #extractDocIDFromRecIdentifier(String)
     */
    public static String createPathForDocInRecNodes(com.ser.blueline.IDocument doc, String label, String path) {
        // No leading separator, so assureParentsExist treats the result as a record path; label
        // and path are not escaped, so a "/" in them adds a level. E.g. id 7, "Attached Objects",
        // "note" gives "REC(7)/Attached Objects/note".
        return RECORD_IDENTIFIER + '(' + doc.getID() +')' 
                + PDFBookmark.PATH_SEPARATOR 
                + label 
                + PDFBookmark.PATH_SEPARATOR 
                + path;
    }

    /**Returns the document id to which the bookmark belongs to
     * @return the document id e.g. REC(12345) has id 12345
     * @see #extractDocIDFromRecIdentifier(String)
     */
    public String getDocID() {
        return docID;
    }

    /**
     * Equal only with the same number of elements and each pair equal; with ignorePageNumbers
     * "/A(1)/B(2)" matches "/A(5)/B(9)".
     */
    private boolean matchesPath(String path, boolean ignorePageNumbers) {
        String[] thisSplittedPathElements = getSplittedPathElements(this.path, ignorePageNumbers);
        String[] otherSplittedPathElements = getSplittedPathElements(path, ignorePageNumbers);
        boolean doMatch = thisSplittedPathElements.length == otherSplittedPathElements.length;
        int i = 0;
        while(doMatch && i < thisSplittedPathElements.length) {
            doMatch = thisSplittedPathElements[i].equals(otherSplittedPathElements[i]);
            i++;
        }
        return doMatch;
    }
    
    /**
     * 
     * @param path the path
     * @param ignorePageNumbers <code>true</code>, if the page numbers should be ignored
     * @return the path elements after the leading separator
     */
    private static String[] getSplittedPathElements(String path, boolean ignorePageNumbers) {
        String[] splittedPathElements;
        if(path != null && path.contains(PATH_SEPARATOR)) {
            // substring(1) drops the leading separator that every generated path starts with; a
            // null path or one without a separator yields no elements.
            splittedPathElements = path.substring(1).split(SPLIT_PATH_REGEX);
        } else {
            splittedPathElements = new String[0];
        }
        if(ignorePageNumbers) {
            for(int i = 0; i < splittedPathElements.length; i++) {
                String currElement = splittedPathElements[i];
                boolean containsPageNumber = PATTERN_PATH_ELEMENT_ENDS_WITH_PAGE_NR.matcher(currElement).matches();
                if(containsPageNumber) {
                    // Cuts at the last "(", e.g. "B(12)" becomes "B"; a bare "(12)" does not match
                    // the pattern and is kept.
                    splittedPathElements[i] = currElement.substring(0, currElement.lastIndexOf("("));
                }
            }
        }
        return splittedPathElements;
    }

    /**
     * Root gives "/A(1)"; a child of it gives "/A(1)/B(3)".
     */
    private void initPath(String label, int pageNr1Based) {
        if(getParent() != null) {
            path = getParent().getPath() + generatePathElement(label, pageNr1Based);
        }
        else {
            path = generatePathElement(label, pageNr1Based);
        }
    }
    
    /**
     * 
     * @param path the path ("/" separated e.g. "A/B/C") 
     * which should be splitted by the path separator
     * @return the splitted path e.g. "A/B/C" becomes List with ["A", "B", "C"]
     */
    public static List<String> splitPath(String path) {
        // Plain split that ignores escapes: "A\/B" gives ["A\", "B"], and a leading "/" gives an
        // empty first element. The list is fixed-size, so add and remove throw
        // UnsupportedOperationException.
        String[] splittedPath = path.split(PDFBookmark.PATH_SEPARATOR);
        return Arrays.asList(splittedPath);
    }
    
    /**
     * This method extracts the escaped label from a path element by removing the page number
     * @param escapedPathElement the path element (e.g. for "C(123)" => "C")
     * @return the extracted label e.g. for the pathElement ("A\/B(35)") you get "A\/B"
     */
    public static String extractEscapedLabelFromPathElement(String escapedPathElement) {
        return PATH_ELEMENT_PAGE_REGEX.matcher(escapedPathElement).replaceAll("");
    }
    
    @Override
    public int getPage() {
        return this.page;
    }

    @Override
    public String getLabel() {
        return this.label;
    }
    
    public String getEscapedLabel() {
        return escapedLabel;
    }

    @Override
    public String getPathSeparator() {
        return PDFBookmark.PATH_SEPARATOR;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public IPdfBookmark getParent() {
        return this.parent;
    }
    
    /**
     * 
     * @param label the bookmark label
     * @param pageNumber1Based the page number
     * @return the path for the given param's in the following format (type: string):
     * <br>"/label(pageNumber)"
     * e.g. arguments: "A", 2 => "/A(2)"
     */
    public static String generatePathElement(String label, int pageNumber1Based) {
        String escapedLabel = escapePathSeparatorInLabel(label);
        // A page below 1 is only logged, and the element is still built, e.g. "A", 0 gives
        // "/A(0)".
        if(pageNumber1Based < 1) {
            logger.warn("Page number for bookmark path element is lower than 1");
        }
        return PATH_SEPARATOR + escapedLabel + '(' + pageNumber1Based + ')';
    }
    
    /**
     * Joins the given labels, each escaped, with the path separator.
     * @param pathElements the labels
     * @return the joined path, without leading separator and page numbers e.g. ["A", "B"] => "A/B"
     */
    public static String generatePathElement(List<String> pathElements) {
        // An empty list gives "".
        StringBuilder buildPath = new StringBuilder();
        for(int i = 0; i < pathElements.size(); i++) {
            String pathElem = pathElements.get(i);
            String escapedLabel = escapePathSeparatorInLabel(pathElem);
            if(i > 0) {
                buildPath.append(PATH_SEPARATOR);
            }
            buildPath.append(escapedLabel);
        }
        return buildPath.toString();
    }

    /**
     * 
     * @param label the label e.g. "A/B"
     * @return the label with each unescaped path separator escaped (ESCAPE_STRING + PATH_SEPARATOR) e.g. "A\/B"
     */
    static String escapePathSeparatorInLabel(String label) {
        String escapedSeparator = ESCAPE_STRING + PATH_SEPARATOR;
        String modifiedLabel = label;
        // null and empty labels are returned unchanged.
        if(label != null && ! label.isEmpty()) {
            // Splitting only on unescaped separators and rejoining with "\/" keeps existing
            // escapes single, e.g. "A/B\/C" becomes "A\/B\/C".
            String[] separatedLabel = SPLIT_PATH_PATTERN.split(label);
            if(separatedLabel.length > 1) {
                StringBuilder escapedLabelBuilder = new StringBuilder("");
                int index = 0;
                for(String part : separatedLabel) {
                    if(index > 0) {
                        escapedLabelBuilder.append(escapedSeparator);
                    }
                    escapedLabelBuilder.append(part);
                    index++;
                }
                modifiedLabel = escapedLabelBuilder.toString();
            }
        }
        return modifiedLabel;
    }
    
    public boolean isAtRootLevel() {
        return getParent() == null;
    }

    @Override
    public boolean wasImported() {
        return isImportedBookmark;
    }

}
