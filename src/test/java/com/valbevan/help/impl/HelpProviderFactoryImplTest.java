/*
 * Checks that the factory builds a configured LinkedHelpProvider by class name, and that each
 * class it cannot create ends in a HelpProviderNotFoundException whose message names the cause.
 */
package com.valbevan.help.impl;

import com.valbevan.help.ex.HelpProviderNotFoundException;
import com.valbevan.help.impl.linked.LinkedHelpProvider;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HelpProviderFactoryImplTest {

    /**
     * The lambda supplies "7.1.2", which appears in URLs whenever the configuration sets no
     * version of its own.
     */
    private final HelpProviderFactoryImpl factory = new HelpProviderFactoryImpl( () -> "7.1.2" );

    @Test
    public void buildsAProviderConfiguredWithTheRunningVersion() throws Exception {

        Map<String, Object> config = new HashMap<>();
        config.put( "file", "FusionReactor.en_US.hcat" );
        assertEquals( "https://docs.example.com/7.1.2/overview.html",
                factory.getHelpProvider( LinkedHelpProvider.class.getName(), config ).getURL( "help.overview" ).toString() );

        // A "version" entry in the configuration wins over the supplied one, so 6.0 replaces 7.1.2
        // in the URL.
        config.put( "version", "6.0" );
        assertEquals( "https://docs.example.com/6.0/overview.html",
                factory.getHelpProvider( LinkedHelpProvider.class.getName(), config ).getURL( "help.overview" ).toString() );
    }

    @Test
    public void classesThatCannotBeBuiltAreNotFound() throws Exception {

        // Each row pairs a class name with a fragment of the expected message: a missing class, no
        // no-arg constructor, an abstract class, and a constructor that throws.
        String[][] cases = {
                { "com.valbevan.help.NoSuchProvider", "Couldn't find required provider class" },
                { NoDefaultConstructor.class.getName(), "did not have a publicly accessible default (no-arg) constructor" },
                { AbstractProvider.class.getName(), "is abstract and may not be instantiated" },
                { ThrowingProvider.class.getName(), "threw an exception while being constructed" } };
        for ( String[] c : cases ) {
            try {
                factory.getHelpProvider( c[0], new HashMap<>() );
                fail( c[0] );
            } catch ( HelpProviderNotFoundException e ) {
                assertTrue( e.getMessage(), e.getMessage().contains( c[1] ) );
            }
        }
    }

    /**
     * Its only constructor takes a String, so the class has no no-arg constructor.
     */
    public static class NoDefaultConstructor extends LinkedHelpProvider {

        public NoDefaultConstructor( String unused ) {

        }
    }

    public abstract static class AbstractProvider extends LinkedHelpProvider {

    }

    /**
     * Its constructor always throws, so creating it fails even though it is public and concrete.
     */
    public static class ThrowingProvider extends LinkedHelpProvider {

        public ThrowingProvider() {

            throw new IllegalStateException( "broken" );
        }
    }
}
