package com.valbevan.help;

import com.valbevan.help.ex.HelpConfigurationException;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A help provider: answers display text and URLs per help key and locale, once configured.
 */
public interface IHelpProvider {

    void configure( Map<String, Object> configuration ) throws HelpConfigurationException;

    List<IHelpCatalog> getCatalogs();

    String getName();

    List<Locale> getSupportedLocales();

    String getDisplayText( String key );

    String getDisplayText( String key, Locale locale );

    URL getURL( String key );

    /**
     * A locale with no catalog falls back to the default locale; when that has none either,
     * LinkedHelpProvider throws IllegalArgumentException.
     */
    URL getURL( String key, Locale locale );
}
