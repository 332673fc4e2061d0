package de.ralvilor.shared.archiv.filter;

import de.ralvilor.bluelineimpl.config.IFileTypes;
import de.ralvilor.shared.properties.ItaProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class FileType4PDF implements IFileTypes{

	public static final int TYPE_UNKNOWN	= 0;

	/** TIFF */
	public static final int TYPE_TIF	= 1;

	/** GIF */
	public static final int TYPE_GIF	= 2;

	/** JPEG */
	public static final int TYPE_JPG	= 3;

	/** PNG (Portable Net Graphics) */
	public static final int TYPE_PNG	= 4;

	/** ASCII */
	public static final int TYPE_TXT	= 5;

	/** ACROBAT (Portable Document Format) */
	public static final int TYPE_PDF	= 6;

	/** WMF (Windows Metafile)  */
	public static final int TYPE_WMF	= 7;

	/** IMG (GEM Raster Bitmap)  */
	public static final int TYPE_IMG	= 8;

	/** BMP (Microsoft Windows Bitmap)  */
	public static final int TYPE_BMP	= 9;

	private final static String UNKNOWN_TYPE_VALUE = "???";
	
	private Hashtable<String, Integer>	map = new Hashtable<String, Integer>();


	/**
	 * Starts from the built-in extension map. Each FILE_<type> key in the section then replaces
	 * every extension of that type with its comma-separated list. For example, FILE_JPG = jpg, jpe
	 * removes jpg and jpeg and maps jpg and jpe to 3. An empty value leaves the type with no
	 * extension.
	 */
	public FileType4PDF( String section, ItaProperties props )
	{
		map.put("tif",	1);
		map.put("tiff",	1);
		map.put("gif",	2);
		map.put("jpg",	3);
		map.put("jpeg",	3);
		map.put("png",	4);
		map.put("txt",	5);
		map.put("pdf",	6);
		map.put("wmf",	7);
		map.put("img",	8);
		map.put("bmp",	9);
		Integer type;
		if (null != props && null != props.getSection( section ))
		{
			Enumeration<String> e = props.getPropertyNames( section );
			while(e.hasMoreElements())
			{
				String key = e.nextElement();
				// The prefix check is case-sensitive, while the type names after it are compared
				// ignoring case. Unknown FILE_ keys are skipped.
				if (!key.startsWith("FILE_"))
					continue;
				if (key.equalsIgnoreCase("FILE_TIF"))
					type = 1;
				else if (key.equalsIgnoreCase("FILE_GIF"))
					type = 2;
				else if (key.equalsIgnoreCase("FILE_JPG"))
					type = 3;
				else if (key.equalsIgnoreCase("FILE_PNG"))
					type = 4;
				else if (key.equalsIgnoreCase("FILE_TXT"))
					type = 5;
				else if (key.equalsIgnoreCase("FILE_PDF"))
					type = 6;
				else if (key.equalsIgnoreCase("FILE_WMF"))
					type = 7;
				else if (key.equalsIgnoreCase("FILE_IMG"))
					type = 8;
				else if (key.equalsIgnoreCase("FILE_BMP"))
					type = 9;
				else
					continue;

				// Deleting before adding makes a configured list replace the defaults rather than
				// extend them.
				deleteType(type);

				String types = props.getProperty( section, key );
				StringTokenizer tok = new StringTokenizer( types, "," );
				while(tok.hasMoreElements())
				{
					String token = tok.nextToken();
					if (token != null)
					{
						// Keys are stored trimmed and lowercase, and getType lowercases its
						// argument to match.
						map.put(token.trim().toLowerCase(), type);
					}
				}	
			}
		}
	}

	@Override
	public int getType( String ext )
	{
		// Only this lookup uses the instance map, so configured extensions count here but not in
		// the static checks below.
		if (null == ext)
			return TYPE_UNKNOWN;
		Integer type = map.get(ext.toLowerCase( Locale.US ));
		if (null == type)
			return TYPE_UNKNOWN;
		return type;
	}

	/**
			Check, if a given extension represents a supported file in image format.
	
			@param extension Represents the file-extension to check has to be WITHOUT dot
			@return [b]true[/b] if the given file represents an supported image format [br]
					[b]false[/b] if the given file does not represents an supported image format
	
	
	*/
	
	/*
	 * isSupportedImgFile: prüft ob die Dateiendung eine unterstützte Dateiendung für Bilder ist
	 */
	public static boolean isSupportedImgFile( String extension )
	{
		boolean isSupported = false;
		SUPPORTED_IMG_FILES supType;
		if(null!=extension) {			

			// Uses exact matching of the listed values, so "tiff" is an image but "x.png" is not.
			supType = SUPPORTED_IMG_FILES.getSupportedImageTypeByExtension(extension);
			if(supType!=null) {
				isSupported = true;
			}

		}
		return isSupported;
	}

	
	/**
	Check, if a given extension represents a supported file.

	@param extension Represents the file-extension to check has to be WITHIOUT dot
	@return [b]true[/b] if the given file represents an supported format [br]
			[b]false[/b] if the given file does not represents an supported format
	*/
	
	/*
	 * isSupportedFileType: prüft ob die Datei einen unterstützten Datentyp hat
	 */
	public static boolean isSupportedFileType( String extension )
	{
		boolean isSupported = false;		
		
		// Every dot is removed, not only a leading one: ".tiff" becomes "tiff" and "a.b" becomes
		// "ab".
		if(null!=extension) {
			
			/* If the extension starts with a dot (e.g. .jpg, .tiff), then delete the dot. */
			extension = extension.replace(".", "");
			
			
			/*
			 * 1st try: check whether it's a Image
			 */
			if(isSupportedImgFile(extension)) {
				isSupported = true;
			} else {
				/*
				 * if it's not an image, then maybe a .pdf, .txt, .wrf...
				 */
				// Start at type 1, due to 0 represent TYPE_UNKNOWN

				int i = 1;
				// Walks the TYPE_ values from 1 until getTypeAsString returns the unknown marker,
				// comparing the canonical names TIF to BMP. Aliases such as "jpeg" are found only
				// through the image check above.
				String typeValue = getTypeAsString(i);

				boolean endReached = typeValue.equalsIgnoreCase(UNKNOWN_TYPE_VALUE);		// UNKNOWN_TYPE_VALUE => last type => end of iteration (no more types to the next one)

				while (!isSupported && !endReached) {
					/* Check, if entered extension is supported */
					if (typeValue.equalsIgnoreCase(extension)) {
						isSupported = true;
					}

					i++;
					typeValue = getTypeAsString(i);
					endReached = typeValue.equalsIgnoreCase(UNKNOWN_TYPE_VALUE);
				}
			}
		}
		return isSupported;
	}

    /**
   	Check, if a given extension represents a certain image format.

   	@param extension Represents the file-extension to check has to be WITHIOUT dot
   	@param expectedImgType is the image type. One of the SUPPORTED_IMG_FILES
   	@return [b]true[/b] if the given extension represents the image format [br]
   			[b]false[/b] if the given extension doesn't represents the image format.

   */

   /*
	 * isOfImgType: Prüft, ob die übergebene Dateiendung dem "expectedImgType" entspricht.
	 * 	 
	  */
   public static boolean isOfImgType( String extension,SUPPORTED_IMG_FILES expectedImgType )
   {
       boolean isOfType = false;
       SUPPORTED_IMG_FILES type;

       if(null!=extension) {
       	 /*
       	 * check whether the enterd type is a image
       	 */

       	type = SUPPORTED_IMG_FILES.getSupportedImageTypeByExtension(extension);
       	// Same matching as isSupportedImgFile, so "tiff" counts as IMG_TYPE_TIF.
       	if((type!=null) && (type == expectedImgType)) {
       		isOfType = true;
           	}
           }
           return isOfType;
      }
   
	/**
		Check, if a given extension represents a certain format.
	
		@param extension Represents the file-extension to check has to be WITHIOUT dot and  
		@param expectedType Represents the type to check against - @see IFileTypes
		@return [b]true[/b] if the given extension represents the format [br]
				[b]false[/b] if the given extension doen't represents the format.
	
	*/
	
	/*
	 * isOfType: Prüft, ob die übergebene Dateiendung dem "expectedType" entspricht.
	 * 
	 */
	 public static boolean isOfType( String extension, int expectedType )
    {
        boolean isOfType = false;
        int type = -1;

        if(null!=extension) {
            /* If the extension starts with a dot (e.g. .jpg, .tiff), then delete the dot. */
            extension = extension.replace(".", "");

            /*
            First search
            */

            // Start at type 1, due to 0 represent TYPE_UNKNOWN
            int i = 1;
            // Canonical names and image aliases match: ".jpg" or "jpeg" with TYPE_JPG gives true.
            // type stays -1 when nothing matches.
            SUPPORTED_IMG_FILES imgType = SUPPORTED_IMG_FILES.getSupportedImageTypeByExtension(extension);
            String typeValue = getTypeAsString(i);
            boolean endReached = typeValue.equalsIgnoreCase(UNKNOWN_TYPE_VALUE);		// UNKNOWN_TYPE_VALUE => last type => end of iteration (no more types to the next one)

            while (type < 0 && !endReached)
            {
                /* Check, if entered extension is supported */

                if (typeValue.equalsIgnoreCase(extension) || (imgType != null && imgType.name().equals("IMG_TYPE_" + typeValue)))
                { type = i; }

                i++;
                typeValue = getTypeAsString(i);
                endReached = typeValue.equalsIgnoreCase(UNKNOWN_TYPE_VALUE);
            }

            /*
            second search
            */
            if (type >= 0 && type == expectedType)
            	isOfType = true;
        }
        return isOfType;
    }

    /**	Removes all filetypes with suck type object value 
    @param type The type to remove - @see IFileTypes 
    */
    private void deleteType( int type )
    {
    	// Keys are collected first and removed after the enumeration ends, so the table is not
    	// changed while it is walked.
    	ArrayList<String> toDelete = new ArrayList<String>();
    	Enumeration<String> e = map.keys();
    	while (e.hasMoreElements())
    	{
    		String key = e.nextElement();
    		Integer val = map.get(key);
    		// val is unboxed here, so this compares values rather than Integer identity.
    		if (val == type)
    			toDelete.add(key);
    	}
    	for (String s : toDelete)
    		map.remove(s);
	}
    

	@Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	// Hashtable keeps no key order, so the lines come out in no fixed order.
    	Enumeration<String> e = map.keys();
    	while (e.hasMoreElements())
    	{
    		String ext = e.nextElement();
    		Integer type = map.get(ext);
    		sb.append(ext).append(" -> ").append(getTypeAsString(type)).append('\n');
    	}
    	return sb.toString();
    }
	
	/**
		Get the name of the type object value.
	
	 * @param type The type object value - @see the TYPE_ constants of this class
	 * 
	 * @return the name of the given type object. It returns a String containing question marks
	 *         if the type object have an unknown value
	 */
	public static String getTypeAsString( Integer type )
	{
        String result = "";
		// type is unboxed for the switch, so a null argument throws NullPointerException.
		switch (type)
		{
		    case TYPE_TIF:
		    	result="TIF";
		    	break;
		    case TYPE_GIF:
		    	result="GIF";
		    	break;
		    case TYPE_JPG:
		    	result="JPG";
		    	break;
		    case TYPE_PNG:
		    	result="PNG";
		    	break;
		    case TYPE_TXT:
		    	result="TXT";
		    	break;
		    case TYPE_PDF:
		    	result="PDF";
		    	break;
		    case TYPE_WMF:
		    	result="WMF";
		    	break;
		    case TYPE_IMG:
		    	result="IMG";
		    	break;
		    case TYPE_BMP:
		    	result="BMP";
		    	break;
		    default:
		    	// Any value outside 1..9 maps to "???", which the static loops use as their stop
		    	// mark.
		    	result=UNKNOWN_TYPE_VALUE;
		    	break;
		}
		return result;
	}

	 
	 /**
	  * Image extensions only; TXT and PDF are absent, so isSupportedImgFile is false for them.
	  */
	 public enum SUPPORTED_IMG_FILES
	    {
	    	IMG_TYPE_TIF ("tif","tiff"),
	    	IMG_TYPE_GIF ("gif"),
	    	IMG_TYPE_JPG ("jpg","jpeg"),
	    	IMG_TYPE_PNG ("png"),
	    	IMG_TYPE_WMF ("wmf"),
	    	IMG_TYPE_BMP ("bmp"),
	    	IMG_TYPE_IMG ("img");


	       private final String[] values;

		 // the constructors;
	       private SUPPORTED_IMG_FILES(String... values)
	       {
	    	   this.values = values;

	       }

	       /***
				   get the image from supported image types. The given extension will be analyse for every
				   supported image type. So it will find out which of the supported image type it is.

				@param extension Represents an image-extension only.
	  	  	@return The image type of the supported enum.
	  	  			[br](e.g. for .jpg)
	  	  		[br]	=> returns TypeImg.IMG_TYPE_JPG.
	  	  */
	       public static SUPPORTED_IMG_FILES getSupportedImageTypeByExtension(String extension) {
	     	  int i=0;
	     	  SUPPORTED_IMG_FILES entry;
	     	  String entryValue;
	     	  SUPPORTED_IMG_FILES[] entries = SUPPORTED_IMG_FILES.values();
	     	  SUPPORTED_IMG_FILES foundentry = null;
	     	  final String ext = extension.startsWith(".") ? extension.substring(1).toLowerCase() : extension.toLowerCase();

	     	  while((foundentry==null) && (i<entries.length)){
	     		  entry = entries[i];
	     		  // Matches when the lowercased extension, without a leading dot, equals one of the
	     		  // listed values, checking entries in enum order. For example, "tiff" finds IMG_TYPE_TIF.
	     		  // extension must not be null.
	     		  entryValue = Arrays.stream(entry.values).filter(e -> e.equals(ext)).findFirst().orElse(null);
	     		  if(entryValue!=null) {
	     			  foundentry = entries[i];
	     			  }
	     		  i++;
	     		  }
	     	  return foundentry;
	       }

	}
	 

}
