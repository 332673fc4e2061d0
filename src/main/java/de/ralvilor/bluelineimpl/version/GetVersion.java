/*
 * Holds the implementation name and version numbers as constants, exposes them through static
 * getters, and prints the interface and implementation versions from main.
 */
package de.ralvilor.bluelineimpl.version;

public class GetVersion {

    public static final String IMPLEMENTATION = "BL@HH" ; 
    public static final int MAJOR_VERSION = 5 ; 
    public static final int MINOR_VERSION = 4 ; 
    public static final int FIX_VERSION = 0 ; 
    public static final String PATCH = "" ;
    /**
     * Joins the name, a space and major.minor.fix, then appends PATCH with no separator, so 5, 4
     * and 0 give "5.4.0" followed by PATCH.
     */
    public static final String VERSION = IMPLEMENTATION + " " + MAJOR_VERSION + "." + MINOR_VERSION + "." + FIX_VERSION + PATCH ;
 
    /**
     * The interface version is returned as literals, separate from the implementation constants,
     * so each can change on its own.
     */
    public static int getIFMajorVersion() { return 5 ;  }
    public static int getIFMinorVersion() { return 4 ;  }
    public static String getImplementation() { return IMPLEMENTATION ;  }
    public static int getMajorVersion() { return MAJOR_VERSION ;  }
    public static int getMinorVersion() { return MINOR_VERSION ;  }
    public static int getFixVersion() { return FIX_VERSION ;  }
    
 
    public static void main( String[] args ) {
        System.out.println( "Interface Version:" + getIFMajorVersion() + "." + getIFMinorVersion()) ;
        System.out.println( "Implementation Version:" + VERSION) ;
    }
}
