package com.valbevan.help;

import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * One loaded help catalog: the help keys of one locale, with their display texts and URLs.
 */
public interface IHelpCatalog {

    String getName();

    URL getLocation();

    Locale getLocale();

    /**
     * Entry links are resolved against this, so an absolute link ignores it.
     */
    URL getURLBase();

    /**
     * @return One line per entry that could not be read; empty when all were read.
     */
    List<String> getParseReport();

    /**
     * @return The help keys, sorted.
     */
    List<String> getAllKeys();

    String getDisplayText( String key );

    URL getURL( String key );
}
