/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.ISession;

import java.util.Locale;

/**
 * A host session: only its locale is read.
 */
public class Session implements ISession {

    private final Locale locale;

    public Session(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
