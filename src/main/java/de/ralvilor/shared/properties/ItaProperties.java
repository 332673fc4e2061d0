package de.ralvilor.shared.properties;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * In ItaProperties lassen sich Informationen einer INI-Datei speichern. Diese Datei muss nicht unbedingt nur aus
 * Key-Value-Paaren bestehen. Es lassen sich auch wie in einer Java-Properties-Datei Kommentare speichern. Ausserdem
 * k&ouml;nnen hier Dateien mit Java-Properties einzelt oder fortlaufend gelesen werden
 */
public class ItaProperties implements Serializable, IProperties {

	private static final long serialVersionUID = 8136075449046326193L;
	
	private static final int MAX_DEPTH = 5;		   							// Maximal 5 geschachtelte ebenen in mehrfachen
						   													// Dateien
	private static final String EXTERN_FLAG = "extern";						// Konstante Bezeichnung f&uuml;r die 
						   													// verschachtelte Eigenschaft
	private Hashtable<String,Hashtable<String,String>> sections = new Hashtable<String,Hashtable<String,String>>();  	
						   													// Hashtable f&uuml;r die Section-Verf&uuml;gung
	
	private String iniFileName = null;     									//  Variable f&uuml;r den einzelnen Dateinamen
	private String iniFilePath = null;     									//   Variable f&uuml;r den Pfadname
	private Vector<String> withoutSections = new Vector<String>();			// Vektor zum Speichern der nicht gespeicherten
						   													// Sections
	boolean saveOnFinish = false;

	/**
	 * Konstruktor, der eine LeerProps erzeugt.
	 */
	public ItaProperties() {
		
	}
	
	/**
	 * Kopierkonstruktor. Sections, die nicht gespeichert werden sollen, werden nicht mitkopiert.
	 * 
	 * @param props ITAProperties-Objekt, das kopiert werden soll.
	 */
	public ItaProperties(ItaProperties props) {
		// This lock only excludes code that also locks on the source instance. None of the methods
		// here take a lock.
		synchronized(props) {
			boolean found = false;
			String secName, keyName; 
			Enumeration<String> secNames = props.getSectionNames(); 				// Holt alle Section-Namen von oben.
			Enumeration<String> keyNames;
			Vector<String> without = props.getWithout();
			while (secNames.hasMoreElements()) {
				secName = secNames.nextElement();
				found = false;
				// Section names are compared ignoring case, as in the write methods.
				for (int i = 0; i < without.size(); i++)
					found = found || without.elementAt(i).equalsIgnoreCase(secName);
				if (!found) {
					keyNames = props.getPropertyNames(secName); 						// Holt alle Key-Namen pro Section
					while (keyNames.hasMoreElements()) {
						keyName = keyNames.nextElement();
						// Values are copied trimmed and with their description. Blank values are
						// dropped, because getProperty returns null for them. The without list,
						// iniFilePath and saveOnFinish are not copied.
						setProperty(secName, keyName,
								props.getProperty(secName, keyName, true));
					}
				}
			}
			iniFileName = props.getFileName();
		}
	}

	/**
	 * Erzeugt ein ITAProperties-Objekt und liest dazu die Datei mit dem uebergebenen Namen.
	 * 
	 * @param iniFileName name der verwendeten Ini-Datei
	 * @throws IOException falls etwas beim Lesen schief geht.
	 */ 
	public ItaProperties(String iniFileName) throws IOException {
		this.iniFileName = iniFileName;   
		
		// The parent of the absolute path, so a bare "conf.ini" resolves to the working directory.
		// This constructor and the File constructor set iniFilePath, which extern files are resolved against.
		if(iniFileName!=null) 
			iniFilePath = new File(new File(iniFileName).getAbsolutePath()).getParent();   // K&uuml;rzt den Pfad des Dateinamens und
													    											                       // speichert ihn in iniFilePath
		else	
		 	iniFilePath = null;  
		
		if(iniFileName!=null) {	
			try(FileInputStream in = new FileInputStream(iniFileName);){
				readIn(in);
			}
		}
	}

	/**
	 * Erzeugt ein ITAProperties-Objekt und liest dazu den uebergebenen Stream.
	 * 
	 * @param in Inputstream von bereits exestierenden Daten
	 * @throws IOException falls etwas beim Lesen schief geht.
	 */ 
	public ItaProperties(InputStream in) throws IOException {
		readIn(in);
	}
	
	/**
	 * Erzeugt ein ITAProperties-Objekt und liest dazu die uebergebene Datei.
	 * 
	 * @param f File-Referenz auf existierende Datei
	 * @throws IOException falls etwas beim Lesen schief geht.
	 */ 
	public ItaProperties(File f) throws IOException {
		iniFilePath = f.getAbsoluteFile().getParent();
		try(FileInputStream in = new FileInputStream(f);){
			readIn(in);
		}
	}
	
	/**
	 * Speichert die Eigenschaften beim Finalisieren, falls saveOnFinish gesetzt ist.
	 */
	@Override
	protected void finalize()
	{		
		try {
			// Finalization runs only when the garbage collector gets to it, if at all. Write
			// errors are swallowed, so a failed save goes unnoticed.
			if (iniFileName != null && saveOnFinish) {			//wenn Speichern beim Beenden gewuenscht ist, wird die Datei gespeichert
				String[] without = new String[withoutSections.size()];
				for (int i=0; i < withoutSections.size(); i++)
					without[i] = withoutSections.elementAt(i);
				// Sections read from nested files are left out, so they stay in their own files.
				writeProperties(iniFileName, without);
			}
		} catch (IOException e) {}
	} 
	
	public void setSaveOnFinish(boolean value) {
		saveOnFinish = value;
	}
	
	/**
	 * Liefert einen String in Gro&szlig;buchstaben
	 * 
	 * @param str String, der in Gro&szlig;buchstaben umgewandelt werden soll.
	 * 
	 * @return String in Gro&szlig;buchstaben.
	 */
	private String toPropertyKey(String str) {
		if (str == null)
			return null;
		else
			return BluelineUtils.toUpper(str).trim();
	}
	
	/**
	 * Trägt eine Section in eine Liste der nicht-gespeicherten Sections ein.
	 * 
	 * @param notSave Sction, die nicht gespeichert werden soll.
	 */
	public void saveWithout(String notSave) {
		// Names are stored normalised, and duplicates are kept.
		withoutSections.addElement(toPropertyKey(notSave));
	}
	
	/**
	 * Liest die nicht-gespeicherten Stections aus
	 * 
	 *  @return Vektor der nich-gespeicherten Sections
	 */
	public Vector<String> getWithout() {
		// This is the live list; changes made through it affect later saves and copies.
		return withoutSections;
	}

	/**
	 * Liest den übergebenen InputStream und analysiert die enthaltene Datei. Dabei werden folgende Regeln
	 * eingehalten:
	 * <p>
	 * <ul>
	 * 		<li>Kommentarzeilen sind erlaubt</li>
	 * 		<li>Keyzeilen duerfen sich nicht auf mehrere Zeilen erstrecken</li>
	 * 	 	<li>Ein Key darf kein "=" enthalten, nehmen wir an "a=b=c", so ist der Key "a" und der Value "b=c"</li>
	 * </ul>
	 * 
	 * @param input InputStream, aus dem die Paare gelesen werden sollen.
	 * 
	 * @throws IOException
	 */
	private void readIn(InputStream input) throws IOException {
		readIn(input, 0);
	}
	
	/**
	 * Liest den &uuml;bergebenen InputStream und analysiert die enthaltene Datei. Dabei werden folgende Regeln
	 * eingehalten:
	 * <p>
	 * <ul>
	 * 		<li>Kommentarzeilen sind erlaubt</li>
	 * 		<li>Keyzeilen duerfen sich nicht auf mehrere Zeilen erstrecken</li>
	 * 	 	<li>Ein Key darf kein "=" enthalten, nehmen wir an "a=b=c", so ist der Key "a" und der Value "b=c"</li>
	 * </ul>
	 * 
	 * @param input InputStream, aus dem die Paare gelesen werden sollen.
	 * @param depth Gibt die Verschachtelungstiefe an
	 * 
	 * @throws IOException
	 */
	private void readIn(InputStream input, int depth) throws IOException {
		String line = null;
		boolean firstSectionFound;
		String aktSection = null;
		String key;
		String value;
		String extFileName;
		int pos;
		ArrayList<String> sections4ThisFile = new ArrayList<String>(); //Liste der Sections in dieser Datei
		// Bytes are decoded with the platform default charset. writeSection encodes the same way.
		// The reader is not closed here; the caller closes the stream.
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		
		firstSectionFound = false;

		// The check runs before any line is read, so a stream at depth 4 is ignored entirely. Only
		// depths 0 to 3 are parsed: the main file plus three levels of "extern" files.
		if (depth == (MAX_DEPTH-1))
			return;			/*	Verschachtelungstiefe ist begrenzt */

		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Empty lines and lines starting with ';' or '#' are skipped. They are not stored, so
			// writing the file back loses them.
			if (line.length() != 0 && !line.startsWith(";") && !line.startsWith("#")) {
				if (line.startsWith("[") && line.endsWith("]")) { // Section
					aktSection = toPropertyKey(line.substring(1, line.length()-1));					
					//Muss eineindeutige Section sein
					if (depth == 0)
						firstSectionFound = (aktSection != null && aktSection.length() > 0);
					else
						firstSectionFound = (!containsSection(aktSection) && aktSection != null && aktSection.length()>0);
					//Section kommt das erste mal vor? Section besitzt einen Inhalt?
					
					if (firstSectionFound) {
						sections4ThisFile.add(aktSection);
						// Sections from nested files go on the without list, so finalize and the
						// copy constructor leave them out. They stay in the main file's data only.
						if (depth > 0)
							saveWithout(aktSection);
					}
				} else {  // Data
					if (firstSectionFound) {
						if (line != null) {
							pos = line.indexOf('=');
							// pos > 0 drops lines without '=' and lines that start with '=', since
							// the key would be empty. For "a = b=c" the key is "a" and the value "
							// b=c", with its leading blank kept.
							if (pos > 0 ) { 
								key = line.substring(0, pos).trim();
								value = line.substring(pos + 1);
								if(value != null) 
									if (key != null && key.length()>0)
										setProperty(aktSection, key.trim(), value);
							}
						}
					}
				}
			}
		}
		
		// Extern files are read only after the whole current file is parsed, so an "extern" key
		// may sit anywhere in its section. The key is looked up in the merged table, so a value
		// set earlier for the same section counts too.
		for (int i=0; i < sections4ThisFile.size(); i++) {
			aktSection = sections4ThisFile.get(i);
			// This reads without the description, so "sub.ini ; note" opens "sub.ini". The name is
			// joined to iniFilePath, the folder of the main file, if it is known.
			extFileName = getProperty(aktSection, EXTERN_FLAG);
			
			if (extFileName != null) {
				//Danach Untersektionen in dieser Datei in rekursiven Call hinzufügen
				try (FileInputStream newIn = new FileInputStream(new File(iniFilePath, extFileName))) {
					readIn(newIn, depth+1);
						
				}	
	
			}
		}
	}
	
	/**
	 * F&uuml;gt der Hashtable ein Key-Value-Paar hinzu. Wenn es bereits exestiert, so wird das alte 
	 * ueberschrieben
	 * 
	 * @param psec Section der hinzugef&uuml;gten Eigenschaft
	 * @param pkey Name der hinzugef&uuml;gten Eigenschaft
	 * @param value Wert der hinzugef&uuml;gten Eigenschaft
	 */
	public void setProperty(String psec, String pkey, String value) {
	   // A null value is ignored: the existing entry is neither replaced nor removed.
	   if(value!=null) {
		   // Sections and keys are stored trimmed and upper case, so "[ Foo ]" and "foo" reach the
		   // same section. A null section or key throws NullPointerException, because Hashtable
		   // rejects null keys.
		   String sec = toPropertyKey(psec);      						//Schl&uuml;ssel werden im Upper-Case abgelegt
		   String key = toPropertyKey(pkey);
		   if(!sections.containsKey(sec))   						//wenn die Section noch nicht existiert,
			  sections.put(sec,new Hashtable<String,String>());    //wird sie mit einer leeren Hashtable angelegt.
			     // This if is not guarded by the one above it; it runs on every call.
			     if(sections.get(sec).containsKey(key))    		//Falls der Schl&uuml;ssel schon vorhanden ist, wird 
				    removeProperty(sec,key);                   	//dieser gl&ouml;scht
			   sections.get(sec).put(key,value);                    //und dann eingesetzt
		}
	}

	/**
	 * Liefert den gespeicherten String eines bestimmten Keys zur&uuml;ck
	 * 
	 * @param sec Section deren Eigenschaft &uuml;berpr&uuml;ft werden soll.
	 * @param key Name der Eigenschaft deren Deklaration gesucht wird.
	 * @param withDesc Gibt an ob die Beschreibung mit zurueckgeliefert werden soll oder nicht
	 * 
	 * @return String, aus dem die Eigenschaft gebildet wurde
	 */
	public String getProperty(String sec, String key, boolean withDesc) {
		Object o = getPropertyAsObject(sec,key);
		String wert;
		
		// A value that is empty or only blanks is returned as null, not as "".
		if ((o instanceof String) && (!"".equals(((String)o).trim()))) {
			if (!withDesc) {
				// The text after the first ';' is treated as the description. "8080 ; port" gives
				// "8080". The tokenizer skips leading delimiters, so a stored ";x" gives "x".
				StringTokenizer strToken = new StringTokenizer((String)o,";");
	
				// Only a value made of ';' characters alone, such as ";;", has no token and yields
				// "".
				if (!strToken.hasMoreTokens())
					return "";
	
				wert = strToken.nextToken().trim();
			} else {
				wert = ((String)o).trim();
			}
		} else
			return null;
	
		return wert;
	}

	/**
	 * Liefert den gespeicherten String eines bestimmten Keys zur&uuml;ck
	 * 
	 * @param sec Section deren Eigenschaft &uuml;berpr&uuml;ft werden soll.
	 * @param key Name der Eigenschaft deren Deklaration gesucht wird.
	 * @param withDesc Gibt an ob die Beschreibung mit zurueckgeliefert werden soll oder nicht
	 * @param trim Gibt an ob der zurückgelieferte Text getrimmt werden soll (default=true)
	 * 
	 * @return String, aus dem die Eigenschaft gebildet wurde
	 */
	public String getProperty(String sec, String key, boolean withDesc, boolean trim) {
		Object o = getPropertyAsObject(sec,key);
		String wert;
		
		if ((o instanceof String) && (!"".equals(((String)o).trim()))) {
			if (!withDesc) {
				StringTokenizer strToken = new StringTokenizer((String)o,";");
	
				if (!strToken.hasMoreTokens())
					return "";
	
				if (trim)
					wert = strToken.nextToken().trim();
				else
					wert = strToken.nextToken();
			} else {
				if (trim)
					wert = ((String)o).trim();
				else
					wert = (String)o;
			}
		} else
			return null;
	
		return wert;
	}

	/**
	 * Liefert den gespeicherten String eines bestimmten Keys zur&uuml;ck.<p>
	 * Zu beachten ist, dass diese Funktion die fuehrenden und abschliessenden Leerzeichen eliminiert.<br>
	 * Soll der String inklusive der eventuellen Leerzeichen zurückgeliefert werden, muss die Variante
	 * getProperty(String sec, String key, boolean withDesc, boolean trim) verwendet werden !
	 * 
	 * @param sec The section
	 * @param key The key
	 * 
	 * @return String, aus dem die Eigenschaft gebildet wurde
	 */
	@Override
	public String getProperty(String sec, String key) {
		return getProperty(sec,key,false);
	}
	
	/**
	 * Liefert den gespeicherten Zusatzinformationen String (Description) eines bestimmten Keys zurück
	 * 
	 * @param sec Section deren Eigenschaft überprüft werden soll.
	 * @param key Name der Eigenschaft deren Deklaration gesucht wird.
	 *
	 * @return String, der die Zusatzinformationen (Description) enthält
	 */
	public String getPropertyDescription(String sec, String key) {
		Object o = getPropertyAsObject(sec,key);
		if((o instanceof String)) {
			StringTokenizer strToken = new StringTokenizer((String)o,";");
			// A description is returned only when the value has exactly two ';'-separated parts:
			// "8080;port" gives "port", but "a;b;c" gives "". Unlike getProperty, a blank value
			// yields "" here and not null.
			if (strToken.countTokens() == 2) {
				strToken.nextToken();
				return strToken.nextToken().trim();
			}

			else
				return "";
		}
		else
			return null;
	}
	
	/**
	 * Liefert das gespeichert Objekt eines bestimmten Keys zur&uuml;ck.
	 * 
	 * @param psec Section deren Eigenschaft &uuml;berpr&uuml;ft werden soll
	 * @param pkey Name der Eigenschaft deren Deklaration gesucht wird
	 * 
	 * @return Objekt, aus dem die Eigenschaft gebildet wurde
	 */
	public Object getPropertyAsObject(String psec, String pkey) {
		// This null check keeps null arguments from reaching Hashtable, which would throw.
		if (psec == null || pkey == null)
			return null;
		
		String sec = toPropertyKey(psec);
		String key = toPropertyKey(pkey);
		
		if (sections.containsKey(sec) && sections.get(sec).containsKey(key))
			return sections.get(sec).get(key);
		else
			return null;
	}

	/**
	 * Liefert die Namen aller Sections zur&uuml;ck.
	 * 
	 * @return Enumeration<String> mit den Namen aller Sektionen
	 */
	public Enumeration<String> getSectionNames() {
		return sections.keys();
	}


	/**
	 * Liefert die Namen aller Eigenschaften einer Section zur&uuml;ck.
	 * 
	 * @param psec Section deren Keys geliefert werden sollen
	 * 
	 * @return Enumeration<String> mit den Namen der Eigenschaft einer Sektion
	 */
	@Override
	public Enumeration<String> getPropertyNames(String psec) {
		if (psec == null)
			return null;
		else {
			String sec = toPropertyKey(psec);
			
			// Returns null, not an empty enumeration, for an unknown section; writeSection relies
			// on being given existing names.
			if (sections.containsKey(sec)) 
				return sections.get(sec).keys();
			else
				return null;
		}
	}

	/**
	 * Eintrag einer Eigenschaft resetten.
	 * 
	 * @param psec Section deren Eigenschaft &uuml;berpr&uuml;ft werden soll
	 * @param pkey Name der Eigenschaft, die aus der ITAProperty entfernt werden soll
	 */
	public void removeProperty(String psec, String pkey) {
		String sec = toPropertyKey(psec);
		String key = toPropertyKey(pkey);
		
		if (sections.containsKey(sec)) {
			if (sections.get(sec).containsKey(key)) 
				sections.get(sec).remove(key);
		}
	}


	/**
	 * Eintrag einer Section resetten.
	 * 
	 * @param psec Name der Section, die entfernt werden soll
	 */
	public void removeSection(String psec) {
		String sec = toPropertyKey(psec);
		
		// The name is also removed from the without list, so a section with this name added later
		// is saved again.
		if (sections.containsKey(sec))
			sections.remove(sec);
		int j = withoutSections.size();
		// rueckwaerts, damit das Entfernen die noch zu pruefenden Indizes nicht verschiebt
		for (int i=j-1; i >= 0; i--)
			if (withoutSections.elementAt(i).equalsIgnoreCase(sec))
				withoutSections.removeElementAt(i);
	}


	/**
	 * Liefert die Hashtable zurueck, die zu einem Sectionnamen gehoert. Die Hashtable enthaelt dann alle
	 * Keys und die Values der jeweiligen Section, d.h. die Liste der Eigenschaften.
	 * 
	 * @param psec Sectionname dessen Liste zurueckgegeben werden soll
	 * 
	 * @return Hashtable<String> mit allen Eigenschaft einer Sektion
	 */
	public Hashtable<String,String> getSection(String psec) {
		String sec = toPropertyKey(psec);
		
		if (sections.containsKey(sec))
			return sections.get(sec);
		else
			return null;
	}


	/**
	 * &Uuml;berpr&uuml;ft ob eine Section als Eintrag in Hashtabelle vorhanden ist.
	 * 
	 * @param psec Section deren Eigenschaft &uuml;berpr&uuml;ft werden soll
	 * 
	 * @return boolean ob section existiert
	 */
	public boolean containsSection(String psec) {
		String sec = toPropertyKey(psec);
		return sections.containsKey(sec);
	}


	/**
	 * &Uuml;berpr&uuml;ft ob eine Eigenschaft als Eintrag in Hashtabelle vorhanden ist.
	 * 
	 *@param psec Section deren Werte &uuml;berpr&uuml;ft werden soll.
	 *@param pkey Eigenschaft deren Deklaration &uuml;berpr&uuml;ft werden soll.
	 *
	 *@return wahr oder falsch
	 */
	public boolean containsProperty(String psec, String pkey) {
		String sec = toPropertyKey(psec);
		String key = toPropertyKey(pkey);
		
		if (sections.containsKey(sec)) {
			Hashtable<String,String> section = sections.get(sec);
			return section.containsKey(key);
		} else {
			return false;
		}
	}

	/**
	 * Tr&auml;gt eine komplette Section in Eigenschaften ein.
	 * 
	 * @param psec Section deren Eigenschaft geschrieben werden soll.
	 * @param secValues Hashtable mit den komplette Section
	 */
	public void setSection(String psec, Hashtable<String,String> secValues) {
		String sec = toPropertyKey(psec);
		
		if (sections.containsKey(sec))
			sections.remove(sec);
		
		// The given table is stored as is, not copied. Its keys are not upper-cased, so a key such
		// as "port" can only be reached through getSection, not through getProperty.
		sections.put(sec,secValues);
	}

	/**
	 * Entfernt alle Eigenschaften.
	 */
	public void removeAll() {
		Enumeration<String> secNames;
		secNames = getSectionNames();
		while (secNames.hasMoreElements()) {
			removeSection(secNames.nextElement());
		}
	}


	/**
	 * Tr&auml;gt eine Dateinamen in die iniFileName-Variable ein.
	 * 
	 * @param fileName String, der den Pfadnamen der ini-Datei enth&auml;lt
	 */
	public void setFileName(String fileName) {
		iniFileName = fileName;
	}

	/**
	 * Erg&auml;nzt eine Section mit neuen Keys und Eigenschaften. Ist die entsprechende Section noch nicht
	 * vorhanden, so wird eine neue Section angelegt. Sind in der alten bereits die Eigenschaften, die neu hinzu
	 * kommen sollen, vorhanden, so werden die alten Eintr&auml;ge &uuml;berschrieben. 
	 * 
	 * @param psec Section deren Eigenschaften erg&auml;nzt werden sollen.
	 * @param secValues Hashtable mit den zu wechselnden Eigenschaften
	 */
	public void completeSection(String psec, Hashtable<String,String> secValues) {
		String key;
		Enumeration<String> e;
		String sec = toPropertyKey(psec);
		// A new section adopts secValues as is, like setSection. An existing one is merged key by
		// key through setProperty, which normalises the keys.
		if (!sections.containsKey(sec)) 
			setSection(sec,secValues);
		else {
			e = secValues.keys();
			while (e.hasMoreElements()) {
				key = (String)e.nextElement();
				setProperty(sec,key,(String)secValues.get(key));
			}
		}
	}


	/**
	 * Schreibt die Einträge in einen übergebenen Stream.
	 * 
	 * @param output OutputStream, in den die Eigenschaften geschrieben werden sollen.
	 * 
	 * @throws IOException
	 */
	public void writeProperties(OutputStream output) throws IOException {
		Enumeration<String> e = getSectionNames();
		String sec;
		while (e.hasMoreElements()) {
			sec = (String)e.nextElement();
			writeSection(sec,output);
		}
	}


	/**
	 * Schreibt die Einträge in einen übergebenen Stream, wobei jene Sections ignoriert werden, die in
	 * without stehen.
	 * 
	 * @param output OutputStream, in den die Eigenschaften geschrieben werden sollen.
	 * @param without Feld von Sectionnamen, die ignoriert werden sollen.
	 * 
	 * @throws IOException
	 */
	public void writeProperties(OutputStream output, String[] without) throws IOException {
		Enumeration<String> e = getSectionNames();
		String sec;
		boolean isIn = false;
		int i = 0;
		while (e.hasMoreElements()) {
			sec = (String)e.nextElement();
			i = 0;
			isIn = false;
			// The loop stops at the first name that matches, ignoring case.
			while ((isIn == false) && (i < without.length)) {
				isIn = sec.equalsIgnoreCase(without[i]);
				i++;
			} 
			if (!isIn) {
				writeSection(sec,output);
			} 
		}
	}


	/**
	 * Schreibt die Einträge in eine Datei, wobei jene Sections ignoriert werden, die in
	 * without stehen.
	 * 
	 * @param fileName String mit dem Namen der Datei, in die die Eigenschaften geschrieben werden sollen.
	 * @param without Feld von Sectionnamen, die ignoriert werden sollen.
	 * 
	 * @throws IOException
	 */
	public void writeProperties(String fileName, String[] without) throws IOException {		
		try (FileOutputStream out = new FileOutputStream(fileName);) {
			writeProperties(out,without);
		}
	}


	/**
	 * Schreibt die Einträge in eine Datei.
	 * 
	 * @param fileName String mit dem Namen der Datei, in die die Eigenschaften geschrieben werden sollen.
	 * 
	 * @throws IOException
	 */
	public void writeProperties(String fileName) throws IOException {
		try (FileOutputStream out = new FileOutputStream(fileName);) {
			writeProperties(out);
		}
	}


	/**
	 * Schreibt die Einträge in eine Datei, wobei jene Sections ignoriert werden, die in
	 * without stehen.
	 * 
	 * @param file Datei, in die die Eigenschaften geschrieben werden sollen.
	 * @param without Feld von Sectionnamen, die ignoriert werden sollen.
	 * 
	 * @throws IOException
	 */
	public void writeProperties(File file, String[] without) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file);) {
			writeProperties(out,without);
		}
	}


	/**
	 * Schreibt die neue Eigenschaften in die geladnene Datei (selbe Datei).
	 * 
	 * @throws IOException
	 */
	public void writeProperties() throws IOException {
		// Unlike finalize, this writes every section, including those read from nested files.
		if (iniFileName == null)
			throw new IOException("Dateiname nicht bekannt");
		else{
			try (FileOutputStream out = new FileOutputStream(iniFileName);) {
				writeProperties(out);
			}
		}
	}


	/**
	 * Schreibt eine Section mit allen ihren Eigenschaften in den Stream.
	 * @throws IOException 
	 */
	private void writeSection(String sec, OutputStream output) throws IOException {
		Enumeration<String> e = getPropertyNames(sec);
		String key;
		String value;
		String separator = System.getProperty("line.separator");
		String line;

		// Each section is preceded by an empty line. Sections and keys come out in Hashtable
		// order, not in the order they were read.
		line = separator + "[" + sec + "]" + separator;
		output.write(line.getBytes());
		
		while (e.hasMoreElements()) {
			key = (String)e.nextElement();
			// The value is written trimmed and with its description. A key with a blank value is
			// skipped, so it disappears from the file.
			value = getSection(sec).get(key);
			value = (value == null || "".equals(value.trim())) ? null : value.trim();
			
			if (value != null) {
				line = key + "=" + value + separator;
				output.write(line.getBytes());
			} 
		}
	}

	/**
	 * Liefert den Inhalt von <code>iniFileName</code>.
	 * 
	 * @return <code>String</code>, der den Namen der einzelnen Datei, aus der Eigenschaften bezogen werden
	 */
	public String getFileName() {
		return iniFileName;
	}
}
