package de.ralvalix.messages;

import com.ser.blueline.ISession;

import de.ralvalix.tools.BluelineUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;

/**
 * The library's message texts, in the session's locale (the default locale without a session).
 * The texts live in the resource bundle de.ralvalix.messages.messages; {0}, {1}... take the
 * arguments.
 */
public final class BluelineMessage {

    private static final String BUNDLE_NAME = "de.ralvalix.messages.messages";

    /** A locale without texts of its own gets the base texts, not those of the default locale. */
    private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control
            .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static final Log log = BluelineUtils.getLog(BluelineMessage.class);

    private static final BluelineMessage INSTANCE = new BluelineMessage();

    private BluelineMessage() {
    }

    public static BluelineMessage getInstance() {
        return INSTANCE;
    }

    /**
     * The text of key with args filled in; an unknown key gives the key itself.
     */
    public String getMessage(ISession session, String key, String[] args) {
        Locale locale = (session != null && session.getLocale() != null) ? session.getLocale() : Locale.getDefault();
        try {
            String text = ResourceBundle.getBundle(BUNDLE_NAME, locale, NO_FALLBACK).getString(key);
            return new MessageFormat(text, locale).format(args == null ? new Object[0] : args);
        } catch (MissingResourceException e) {
            log.warn("No message for key " + key);
            return key;
        }
    }
}
