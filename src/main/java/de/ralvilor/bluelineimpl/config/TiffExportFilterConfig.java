/*
 * Holds TIFF conversion settings read from the "Global" section: a page limit for an in-memory
 * buffer and a list of custom TIFF tag numbers to ignore. Reading goes through the int and string
 * helpers of ItaPropsConfig. The tag list is parsed once, in the constructor.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvilor.shared.util.XStringTokenizer;
import de.ralvalix.tools.BluelineUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Einstellungen für das Konvertieren von Tiffs.
 */
public class TiffExportFilterConfig extends ItaPropsConfig {
	public static final int DEFAULT_MAX_PAGES_4MEMORY_BUFFER = 100;
	
	protected int maxPages4MemoryBuffer;
    /**
     * Stays an empty array when CustomIgnoreTiffTags is not set.
     */
    protected int[] customIgnoreTiffTags = new int[0];

    private static final Log logger = BluelineUtils.getLog("blueline.config");

    public TiffExportFilterConfig(IProperties props) {
        super(props);
        setMaxPages4MemoryBuffer(getIntProperty("Global", "MaxTiffPages4MemoryBuffer", DEFAULT_MAX_PAGES_4MEMORY_BUFFER));
        logger.debug("MaxTiffPages4MemoryBuffer is set to:" + this.getMaxPages4MemoryBuffer()+"("+DEFAULT_MAX_PAGES_4MEMORY_BUFFER+")");
        String ignoreTagsStr = getStringProperty("Global", "CustomIgnoreTiffTags",
            null);
        logger.debug("CustomIgnoreTiffTags is set to:>" + ignoreTagsStr + "<");
        if(ignoreTagsStr != null) {
            // Tokens are comma-separated and trimmed. Each one is parsed as hexadecimal, with or
            // without a lowercase "0x" prefix, so "0x10" and "10" both give 16.
            XStringTokenizer tokenizer = new XStringTokenizer(ignoreTagsStr, ",");
            List<Integer> tokens = new ArrayList<Integer>();
            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(token != null) {
                    token = token.trim();
                    try {
                        if(token.startsWith("0x")) {
                            String ignStr = token.substring(2);
                            Integer ignore = Integer.parseInt(ignStr, 16);
                            logger.debug("Ignore:0x" + Integer.toHexString(ignore));
                            tokens.add(ignore);
                        } else {
                            tokens.add(Integer.parseInt(token, 16));
                        }
                    } catch (Exception e) {
                        logger.warn("Wrong format for ignoreTag:" + token);
                    }
                }
            }
            // Unboxed into a fresh array sized to the valid tokens only.
            customIgnoreTiffTags = new int[tokens.size()];
            for(int i = 0; i < tokens.size(); i++) {
                customIgnoreTiffTags[i] = tokens.get(i);
            }
        }
    }

	public int getMaxPages4MemoryBuffer() {
		return maxPages4MemoryBuffer;
	}

	public void setMaxPages4MemoryBuffer(int maxPages4MemoryBuffer) {
		this.maxPages4MemoryBuffer = maxPages4MemoryBuffer;
	}

    /**
     * Returns the field itself, so a change made by one caller is seen by every other holder of
     * this config.
     */
    public int[] getCustomIgnoreTiffTags() {
        return customIgnoreTiffTags;
    }

}
