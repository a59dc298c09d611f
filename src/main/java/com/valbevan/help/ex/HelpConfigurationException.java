package com.valbevan.help.ex;

/**
 * A help provider could not be configured from the map it was given.
 */
public class HelpConfigurationException extends Exception {

    public HelpConfigurationException( String message ) {

        super( message );
    }

    /**
     * Carries the read or URL error when a catalog cannot be loaded.
     */
    public HelpConfigurationException( String message, Throwable cause ) {

        super( message, cause );
    }
}
