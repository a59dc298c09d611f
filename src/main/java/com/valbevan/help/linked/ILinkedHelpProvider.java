package com.valbevan.help.linked;

import com.valbevan.help.IHelpProvider;

import java.util.Locale;

/**
 * A help provider whose keys link to URLs, with a default locale for lookups.
 */
public interface ILinkedHelpProvider extends IHelpProvider {

    /**
     * Used for lookups with no locale, or with a locale that has no catalog.
     */
    void setDefaultLocale( Locale locale );
}
