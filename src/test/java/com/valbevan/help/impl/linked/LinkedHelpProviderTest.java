/*
 * Tests the linked help provider against catalogs written to a temporary folder: lookups per
 * locale with fallback, refused configurations, check mode's dump and parse report, and link
 * checking against a local HTTP server.
 */
package com.valbevan.help.impl.linked;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.help.ex.HelpConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LinkedHelpProviderTest {

    /**
     * Dump lines end with the platform line separator, so the expected text is joined with it.
     */
    private static final String NL = System.lineSeparator();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void answersPerLocaleAndFallsBackToTheDefault() throws Exception {

        Map<String, Object> config = new HashMap<>();
        config.put( "file", Arrays.asList( catalog( "en_US", "http://docs.test/${version}/", "a=Apple|apple.html" ),
                catalog( "de_DE", "http://docs.test/de/", "a= Apfel | http://other.test/apfel.html" ) ) );
        config.put( "version", "2.0" );
        LinkedHelpProvider provider = new LinkedHelpProvider();
        provider.configure( config );

        assertEquals( "Apple", provider.getDisplayText( "a" ) );
        assertEquals( "http://docs.test/2.0/apple.html", provider.getURL( "a" ).toString() );
        assertEquals( "Apfel", provider.getDisplayText( "a", Locale.GERMANY ) );
        assertEquals( "http://other.test/apfel.html", provider.getURL( "a", Locale.GERMANY ).toString() );
        // No catalog has fr_FR, so the lookup falls back to the en_US entry.
        assertEquals( "Apple", provider.getDisplayText( "a", Locale.FRANCE ) );
        assertEquals( new HashSet<>( Arrays.asList( Locale.US, Locale.GERMANY ) ),
                new HashSet<>( provider.getSupportedLocales() ) );
        assertEquals( 2, provider.getCatalogs().size() );

        // Neither France nor Japan has a catalog, so once the default is Japan a French lookup has
        // nothing to fall back on and throws.
        provider.setDefaultLocale( Locale.JAPAN );
        try {
            provider.getURL( "a", Locale.FRANCE );
            fail();
        } catch ( IllegalArgumentException expected ) {
        }
    }

    @Test
    public void refusesConfigurationsAndCatalogsItCannotLoad() throws Exception {

        // In turn: no "file" key, a number, a list holding a number, a missing path, a missing
        // file URL, a catalog without catalog.name, and one whose URL base "no url" is not a URL;
        // each must fail configure.
        Object[] files = { null, 42, Arrays.asList( 42 ), folder.getRoot() + "/missing.hcat",
                new URL( "file:" + folder.getRoot() + "/missing.hcat" ),
                write( "noname.hcat", "catalog.locale=en_US\ncatalog.urlbase=http://docs.test/\n" ),
                write( "badbase.hcat", "catalog.name=X\ncatalog.locale=en_US\ncatalog.urlbase=no url\n" ) };
        for ( Object file : files ) {
            Map<String, Object> config = new HashMap<>();
            if ( file != null ) {
                config.put( "file", file );
            }
            try {
                new LinkedHelpProvider().configure( config );
                fail( String.valueOf( file ) );
            } catch ( HelpConfigurationException expected ) {
            }
        }
    }

    @Test
    public void checkModeDumpsCatalogsAndReportsBadEntries() throws Exception {

        Map<String, Object> config = new HashMap<>();
        // "bad" has no '|' and "odd" has a link with an unknown protocol, so both become parse
        // report lines. Keys are read in sorted order (a, bad, odd), so 'bad' heads the report and
        // 'odd' follows on an indented line.
        config.put( "file", catalog( "en_US", "http://docs.test/", "a=Apple|apple.html", "bad=No link", "odd=Odd|nosuch:x" ) );
        config.put( "check", "true" );
        String dump = configureCapturingOutput( config );

        assertTrue( dump, dump.contains( "Locale:         en_US" + NL + "URL Base:       http://docs.test/" + NL +
                "Parse report:   Key 'bad': " ) );
        assertTrue( dump, dump.contains( NL + "                Key 'odd': " ) );
        assertTrue( dump, dump.contains( "  Key:           a" + NL + "    Text:        Apple" + NL +
                "    URL:         http://docs.test/apple.html" + NL ) );
        // Without checklinks, no link is fetched and no status is printed.
        assertFalse( dump, dump.contains( "Link Status" ) );

        // Outside check mode the first bad entry in key order, 'bad', fails the whole catalog.
        config.remove( "check" );
        try {
            new LinkedHelpProvider().configure( config );
            fail();
        } catch ( HelpConfigurationException expected ) {
            assertTrue( expected.getMessage().startsWith( "Key 'bad': " ) );
        }
    }

    @Test
    public void checkLinksReportsEachLinksStatus() throws Exception {

        // Port 0 picks a free port, read back below for the URL base.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        // Only this path is served, with 200 and no body; any other path, such as gone.html, gets
        // a 404 from the server.
        server.createContext( "/served.html", exchange -> {
            exchange.sendResponseHeaders( 200, -1 );
            exchange.close();
        } );
        server.start();
        try {
            Map<String, Object> config = new HashMap<>();
            config.put( "file", catalog( "en_US", "http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    "served=Served|served.html", "gone=Gone|gone.html" ) );
            config.put( "check", "true" );
            config.put( "checklinks", "true" );
            String dump = configureCapturingOutput( config );

            assertTrue( dump, dump.contains( "/served.html" + NL + "    Link Status: OK: 200 = OK" ) );
            assertTrue( dump, dump.contains( "/gone.html" + NL + "    Link Status: * ERROR: 404 = Not Found" ) );
        } finally {
            server.stop( 0 );
        }
    }

    private String configureCapturingOutput( Map<String, Object> config ) throws HelpConfigurationException {

        // System.out is swapped for a buffer and restored in finally, so a failing configure
        // cannot leave output redirected for later tests.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut( new PrintStream( out, true ) );
        try {
            new LinkedHelpProvider().configure( config );
        } finally {
            System.setOut( original );
        }
        return new String( out.toByteArray() );
    }

    /**
     * Writes the three required keys, then each entry as one line. The file is named after the
     * locale, so the catalogs of one test need distinct locales, because newFile refuses a name
     * that already exists.
     */
    private String catalog( String locale, String urlBase, String... entries ) throws IOException {

        StringBuilder text = new StringBuilder( "catalog.name=Test\ncatalog.locale=" + locale +
                "\ncatalog.urlbase=" + urlBase + "\n" );
        for ( String entry : entries ) {
            text.append( entry ).append( '\n' );
        }
        return write( locale + ".hcat", text.toString() );
    }

    private String write( String name, String text ) throws IOException {

        File file = folder.newFile( name );
        // Written as ISO-8859-1, the encoding that Properties.load uses when it reads a byte
        // stream.
        Files.write( file.toPath(), text.getBytes( StandardCharsets.ISO_8859_1 ) );
        return file.getPath();
    }
}
