package com.valbevan.help.ex;

/**
 * A help provider class could not be found or created.
 */
public class HelpProviderNotFoundException extends Exception {

    /**
     * Also used for abstract classes, for classes with no no-arg constructor, and for constructors
     * that throw.
     */
    public HelpProviderNotFoundException( String message, Throwable cause ) {

        super( message, cause );
    }
}
