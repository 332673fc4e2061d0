package de.ralvalix.pdf;

import de.ralvalix.tools.BluelineUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;

/**
 * Probes which pdflib versions can be used. JAR flags start false and are set from the signatures
 * of com.pdflib.pdflib. DLL flags start true and are only ever cleared by the check results of the
 * wrapper classes. Flags are never reset, so repeated calls on one instance only accumulate.
 */
public class PDFChecker {

    private static final String CHECK_OPEN_PDI = "checkOpenPdi";

    private static final String CANNOT_INSTANTIATE_PDFLIB = "Cannot instantiate pdflib";

    private Log log = BluelineUtils.getLog(getClass());

    /** Versionsnummer für PDILib3. */
    public static final int CONFIGURED_MERZ3 = 3;

    /** Versionsnummer für PDILib5. */
    public static final int CONFIGURED_MERZ5 = 5;

    /** Versionsnummer für PDILib6. */
    public static final int CONFIGURED_MERZ6 = 6;

    /** Flag if this pdf lib version (merz3) is available. */
    private boolean merzV3DLL = true;

    /** Flag if this pdf lib version (merz5) is available. */
    private boolean merzV5DLL = true;

    /** Flag if this pdf lib version (merz6) is available. */
    private boolean merzV6DLL = true;

    /** Flag if this pdf lib version (merz7) is available. */
    private boolean merzV7DLL = true;

    /** Flag if this pdf lib version (merz3) is available. */
    private boolean merzV3JAR = false;

    /** Flag if this pdf lib version (merz5) is available. */
    private boolean merzV5JAR = false;

    /** Flag if this pdf lib version (merz6) is available. */
    private boolean merzV6JAR = false;

    /** Flag if this pdf lib version (merz7) is available. */
    private boolean merzV7JAR = false;

    /** Configured Version 0 = keine 3 = merz3 5 = merz5 6 = merz6  */
    private int configuredVersion = 0;

    /**
     * used in <code>PDFFactory#getPDF</code>, to know which PDFLib version to load.
     * The version is detected via reflection on the method signatures of <code>com.pdflib.pdflib</code>.
     *
     * @return 7 for MERZ7, 6 for MERZ6, 5 for MERZ5, 3 otherwise; -1 if the class cannot be inspected
     */
    public int reflectPdflib() {
        // Stays -1 only when loading or inspecting the class throws.
        int version = -1;

        try {
            Class<?> pdflibClass = Class.forName("com.pdflib.pdflib");
            HashMap<String, String> methodsMap = new HashMap<>();
            StringBuilder sb;
            Method[] methods = pdflibClass.getMethods();

            for (int i = 0; i < methods.length; i++) {
                // Each key is the method name followed by each parameter type name, every part
                // ending in '#'. For example, activate_item(int) gives "activate_item#int#". Each
                // overload gets its own key.
                sb = new StringBuilder(methods[i].getName() + "#");
                @SuppressWarnings("rawtypes")
                Class[] parameters = methods[i].getParameterTypes();

                for (int j = 0; j < parameters.length; j++) {
                    sb.append(parameters[j].getName() + "#");
                }

                String signature = sb.toString();
                methodsMap.put(signature, signature);
            }

            // Order matters: the first matching signature decides, so open_pdi_document outranks
            // activate_item, which outranks open_pdi. With no match the result is 3.
            if (methodsMap.containsKey("open_pdi_document#java.lang.String#java.lang.String#")) {
                version = 7;
            } else if (methodsMap.containsKey("activate_item#int#")) {
                version = 6;
            } else if (methodsMap.containsKey("open_pdi#java.lang.String#java.lang.String#int#")) {
                version = 5;
            } else { // default is the old merz
                version = 3;
            }
        } catch (Exception t) {
            log.error("Exception occured", t);
        }

        return version;
    }

    /**
     * write the GUI message to log
     * @param result accumulating messages threw the methods
     * @param msg the actual message
     * @return result + msg
     */
    private String writeMsg(String result, String msg) {
        log.warn(msg);
        // Every message, the last one included, is followed by " <br> ". For example, writeMsg("",
        // "a") gives "a <br> ".
        String res = result + msg + " <br> ";
        return res;
    }

    /**
     * depending on the return value of the libraries set corresponding flag to false
     * @param value actual return value
     */
    private void checkV5Result(int value) {
        // Codes 1 and 3 clear V5, 2 clears V3, and 5 clears V5, V6 and V7. Code 0 and any other
        // value change nothing here; the caller handles 0.
        switch (value) {
            case 1:
                merzV5DLL = false;
                break;
            case 2:
                merzV3DLL = false;
                break;
            case 3:
                merzV5DLL = false;
                break;
            case 5:
                merzV5DLL = false;
                merzV6DLL = false;
                merzV7DLL = false;
                break;
            default:
                break;
        }
    }

    /**
     * depending on the return value of the libraries set corresponding flag to false
     * @param value actual return value
     */
    private void checkV3Result(int value) {
        // Codes 1 and 2 clear V3, and 3 clears V5. All other values change nothing.
        switch (value) {
            case 1:
                merzV3DLL = false;
                break;
            case 2:
                merzV3DLL = false;
                break;
            case 3:
                merzV5DLL = false;
                break;
            default:
                break;
        }
    }

    /**
     * depending on the return value of the libraries set corresponding flag to false
     * @param value actual return value
     */
    private void checkV6Result(int value) {
        // Code 1 clears V6, 2 clears V6 and V7, and 4 clears V5, V6 and V7. Codes 3 and 5 change
        // nothing, unlike in checkV5Result.
        switch (value) {
            case 1:
                merzV6DLL = false;
                break;
            case 2:
                merzV6DLL = false;
                merzV7DLL = false;
                break;
            case 4:
                merzV5DLL = false;
                merzV6DLL = false;
                merzV7DLL = false;
                break;
            default:
                break;
        }
    }

    /**
     * depending on the return value of the libraries set corresponding flag to false
     * @param value actual return value
     */
    private void checkV7Result(int value) {
        // Same as checkV6Result, except that 1 clears only V7 and an extra code 6 also clears V7.
        switch (value) {
            case 1:
                merzV7DLL = false;
                break;
            case 2:
                merzV6DLL = false;
                merzV7DLL = false;
                break;
            case 4:
                merzV5DLL = false;
                merzV6DLL = false;
                merzV7DLL = false;
                break;
            case 6:
                merzV7DLL = false;
                break;
            default:
                break;
        }
    }

    /**
     * Calls a public no-argument method by name. Its result is unboxed to int, so a null result
     * throws NullPointerException. Reflective failures are wrapped in PDFException.
     */
    private int invokeMethod(final IPdf pdf, final String methodName) {
        try {
            Method method = pdf.getClass().getMethod(methodName);
            return (int) method.invoke(pdf);
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
            throw new PDFException(e);
        }
    }

    /**
     * Über Reflection die Prüfmethoden der pdflib-Klassen ausführen
     * @param serverKey der Schlüssel für den Konektor
     * @return die gesammelten Meldungen
     */
    public String checkVersions(String serverKey) { // NOSONAR
        String result = ""; // returnvalue
        String msg;

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        msg = "Check at " + sdf.format(new Date());
        result = writeMsg(result, msg);

        int version = reflectPdflib();

        // use correct version corresponding to the jar file available...
        if (version == 3) {
            merzV3JAR = true;
        } else if (version == 5) {
            merzV5JAR = true;
        } else if (version == 6) {
            merzV6JAR = true;
        } else if (version == 7) {
            merzV7JAR = true;
        }

        IPdf pdf5 = null;
        try {
            // If the native library cannot be loaded, all DLL flags are cleared and the method
            // returns at once. The JAR and DLL summary messages are then left out.
            System.loadLibrary("pdf_java");
        } catch (UnsatisfiedLinkError e) {
            msg = "DLL pdf_java is not available";
            result = writeMsg(result, msg);
            merzV3DLL = false;
            merzV5DLL = false;
            merzV6DLL = false;
            merzV7DLL = false;
            ignoreException(e);
            return result;
        }

        try {
            // A failure to create this wrapper clears only the V5 DLL flag; the other probes still
            // run.
            pdf5 = (IPdf) Class.forName("de.ralvalix.pdf.pdflib5").newInstance();
        } catch (Exception t) {
            msg = CANNOT_INSTANTIATE_PDFLIB;
            result = writeMsg(result, msg);
            merzV5DLL = false;
            ignoreException(t);
        }

        try {
            if (pdf5 != null) {
                int value = invokeMethod(pdf5, "checkSetGray");
                log.warn("pdf5.checkSetGray: " + value);
                checkV5Result(value);

                // A result of 0 is not handled by checkV5Result; here it clears V6 and V7.
                if (value == 0) {
                    merzV6DLL = false;
                    merzV7DLL = false;
                }

                value = invokeMethod(pdf5, CHECK_OPEN_PDI);
                log.warn("pdf5." + CHECK_OPEN_PDI + ": " + value);
                checkV5Result(value);
                // A result of 0 from the open-PDI check clears V3 in every probe.
                if (value == 0)
                    merzV3DLL = false;
            }
        } catch (Exception t) {
            msg = "Problems when checking V5";
            result = writeMsg(result, msg);
            merzV5DLL = false;
            ignoreException(t);
        }

        IPdf pdf6 = null;
        try {
            pdf6 = (IPdf) Class.forName("de.ralvalix.pdf.pdflib6").newInstance();
        } catch (Exception t) {
            msg = CANNOT_INSTANTIATE_PDFLIB;
            result = writeMsg(result, msg);
            merzV6DLL = false;
            ignoreException(t);
        }

        try {
            if (pdf6 != null) {
                int value = invokeMethod(pdf6, "checkActivateItem");
                log.warn("pdf6.checkActivateItem: " + value);
                checkV6Result(value);

                if (value == 0) {
                    merzV5DLL = false;
                    merzV3DLL = false;
                }

                value = invokeMethod(pdf6, CHECK_OPEN_PDI);
                log.warn("pdf6.checkOpenPDI: " + value);
                checkV6Result(value);
                if (value == 0)
                    merzV3DLL = false;
            }
        } catch (Exception t) {
            msg = "Problems when checking V6";
            result = writeMsg(result, msg);
            merzV6DLL = false;
            ignoreException(t);
        }

        IPdf pdf7 = null;
        try {
            pdf7 = (IPdf) Class.forName("de.ralvalix.pdf.pdflib7").newInstance();
        } catch (Exception t) {
            msg = CANNOT_INSTANTIATE_PDFLIB;
            result = writeMsg(result, msg);
            merzV7DLL = false;
            ignoreException(t);
        }

        try {
            if (pdf7 != null) {
                int value = invokeMethod(pdf7, "checkActivateItem");
                log.warn("pdf7.checkActivateItem: " + value);
                checkV7Result(value);

                if (value == 0) {
                    merzV5DLL = false;
                    merzV3DLL = false;
                }

                value = invokeMethod(pdf7, CHECK_OPEN_PDI);
                log.warn("pdf7.checkOpenPDI: " + value);
                checkV7Result(value);
                if (value == 0)
                    merzV3DLL = false;

                value = invokeMethod(pdf7, "checkOpenPdiDocument");
                log.warn("pdf7.checkOpenPDIDocument: " + value);

                // This result is not passed to checkV7Result. Here 0 clears V6, V5 and V3, and 6
                // clears V7.
                if (value == 0) {
                    merzV6DLL = false;
                    merzV5DLL = false;
                    merzV3DLL = false;
                } else if (value == 6) {
                    merzV7DLL = false;
                }
            }
        } catch (Exception t) {
            msg = "Problems when checking V7";
            result = writeMsg(result, msg);
            merzV7DLL = false;
            ignoreException(t);
        }

        IPdf pdf3 = null;
        try {
            pdf3 = (IPdf) Class.forName("de.ralvalix.pdf.pdflib3").newInstance();
        } catch (Exception t) {
            msg = CANNOT_INSTANTIATE_PDFLIB;
            result = writeMsg(result, msg);
            merzV3DLL = false;
            ignoreException(t);
        }

        try {
            if (pdf3 != null) {
                int value = invokeMethod(pdf3, "checkSetGray");
                log.warn("pdf3.checkSetGray: " + value);
                checkV3Result(value);

                if (value == 0) {
                    merzV6DLL = false;
                    merzV7DLL = false;
                }
            }
        } catch (Exception t) {
            msg = "Problems when checking V3";
            result = writeMsg(result, msg);
            merzV3DLL = false;
            ignoreException(t);
        }

        // The summary reports only V3, V5 and V6; the V7 flags are not included in the result.
        if (!merzV5JAR) {
            msg = "pdflib.jar for V5 not available.";
            result = writeMsg(result, msg);
        }

        if (!merzV6JAR) {
            msg = "pdflib.jar for V6 not available.";
            result = writeMsg(result, msg);
        }

        if (!merzV3JAR) {
            msg = "pdflib.jar for V3 not available.";
            result = writeMsg(result, msg);
        }

        if (!merzV5DLL) {
            msg = "Lib pdf_java for V5 not available.";
            result = writeMsg(result, msg);
        }

        if (!merzV6DLL) {
            msg = "Lib pdf_java for V6 not available.";
            result = writeMsg(result, msg);
        }

        if (!merzV3DLL) {
            msg = "Lib pdf_java for V3 not available.";
            result = writeMsg(result, msg);
        }

        return result;
    }

    // for now do nothing here
    private void ignoreException(final Throwable t) {
    }

    /**
     * @return die konfigurierte Version (wird nie gesetzt, daher immer 0)
     *
     * @deprecated der Wert wird nicht gesetzt
     */
    @Deprecated
    public int getConfiguredVersion() {
        return configuredVersion;
    }

    public boolean isMerzV3DLL() {
        return merzV3DLL;
    }

    public boolean isMerzV3JAR() {
        return merzV3JAR;
    }

    /**
     * @return true, wenn diese Lib verfügbar ist.
     */
    public boolean isMerzV5DLL() {
        return merzV5DLL;
    }

    /**
     * @return true, wenn die Jar-Datei für diese Lib verfügbar ist.
     */
    public boolean isMerzV5JAR() {
        return merzV5JAR;
    }

    /**
     * @return true, wenn diese Lib verfügbar ist.
     */
    public boolean isMerzV6DLL() {
        return merzV6DLL;
    }
    /**
     * @return true, wenn diese Lib verfügbar ist.
     */
    public boolean isMerzV7DLL() {
        return merzV7DLL;
    }

    /**
     * @return true, wenn die Jar-Datei für diese Lib verfügbar ist.
     */
    public boolean isMerzV6JAR() {
        return merzV6JAR;
    }

    /**
     * @return true, wenn die Jar-Datei für diese Lib verfügbar ist.
     */
    public boolean isMerzV7JAR() {
        return merzV7JAR;
    }
}
