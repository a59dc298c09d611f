package com.valbevan.help.impl.linked;

import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An implementation of a linked help provider that supports locales.
 */
public class LinkedHelpProvider
implements ILinkedHelpProvider
{

    /**
     * The <b>version</b> of this help provider.  Passed with a key on the configuration Map.
     */
    private String frVersion;

    /**
     * The <b>name</b> of this help provider.  Returned by {@link #getName()}.
     */
    private static final String name =
        "URL Linked Help Provider (Intergral GmbH)";

    @Override
    @SuppressWarnings("unchecked")
    public void configure( Map<String, Object> configuration )
        throws HelpConfigurationException
    {

        // Do we set up in sanity check mode?
        boolean check = false;
        // Non-String values for "check" or "checklinks" throw ClassCastException, not
        // HelpConfigurationException.
        String checkString = ( String ) configuration.get( "check" );
        if( checkString != null )
        {
            check = checkString.equalsIgnoreCase( "true" );
        }

        // Any object is accepted and turned into text; it must be read before the catalogs are
        // built, since each catalog receives it.
        Object version = configuration.get( "version" );
        if( version != null )
        {
            this.frVersion = String.valueOf( version );
        }

        // "checklinks" only has an effect together with "check", because links are tested only
        // while the catalogs are dumped.
        checkLinks =
            configuration.containsKey( "checklinks" ) &&
            ( (String) configuration.get( "checklinks" ) ).equalsIgnoreCase( "true" );

        Object fileValue = configuration.get( "file" );
        List<URL> configurationList = new ArrayList<>();

        if( fileValue == null )
        {
            throw new HelpConfigurationException( "The passed configuration map did not contain "+
                                                  "key 'file'." );
        }

        // Either a List<String>, a String or a URL can be passed.

        if( fileValue instanceof List )
        {

            // It's a list.  Ensure elements are String.

            try
            {
                // Generics are erased, so a non-String element surfaces as ClassCastException at
                // this assignment, which is converted below. An empty list loads no catalogs.
                for( String file : ( List<String> ) fileValue )
                {
                    configurationList.add( processFilespec( file ) );
                }
            }
            catch( ClassCastException cce )
            {
                throw new HelpConfigurationException( "The passed configuration contained key 'file', "+
                                                      "but one of the members of the list was not a String." );
            }
        }
        else if ( fileValue instanceof String )
        {
            // An empty string is not a valid URL and falls through to the file and classpath
            // checks.
            configurationList.add( processFilespec( ( String ) fileValue ) );
        }
        else if ( fileValue instanceof URL )
        {
            configurationList.add( ( URL ) fileValue );
        }
        else
        {
            throw new HelpConfigurationException( "The passed configuration contained key 'file', "+
                                                  "but it was not of type List<String> or File" );
        }

        // Now we can have a set of files to parse.  Parse each file.

        for( URL url : configurationList )
        {

            // If we crash parsing one file, then quit completely.

            // Construct a catalog object and store.

            LinkedHelpCatalog catalog =
                new LinkedHelpCatalog( url, check, frVersion );
            // Catalogs are keyed by locale, so a later file with the same locale replaces an
            // earlier one. A catalog that fails to build aborts the whole configure call, and
            // catalogs already stored stay.
            loadedCatalogs.put( catalog.getLocale(), catalog );
        }

        // If we're in checking mode, print tables of URLs.

        if( check )
        {
            System.out.println( "---------------------------------------------------------------------------------" );
            System.out.println( "Help Provider:  " + getName() );
            Iterator<LinkedHelpCatalog> cats = loadedCatalogs.values().iterator();
            while( cats.hasNext() )
            {
                dumpCatalog( cats.next(), checkLinks );
            }
        }
    }

    @Override
    public List<IHelpCatalog> getCatalogs()
    {
        // A copy, so callers cannot modify the internal map.
        return new ArrayList<IHelpCatalog>( loadedCatalogs.values() );
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public List<Locale> getSupportedLocales()
    {
        // Build them.

        if( supportedLocales == null )
        {
            supportedLocales = new ArrayList<Locale>();
            supportedLocales.addAll( loadedCatalogs.keySet() );
        }
        return supportedLocales;
    }

    @Override
    public String getDisplayText( String key )
    {
        return getDisplayText( key, defaultLocale );
    }

    @Override
    public String getDisplayText( String key, Locale locale )
        throws IllegalArgumentException
    {
        LinkedHelpCatalog lhc = loadedCatalogs.get( locale );
        if( lhc == null )
        {
            // Identity comparison: only the exact default instance stops the recursion. A
            // requested locale equal to the default but a different instance recurses once more
            // before it throws.
            if( locale == defaultLocale )
            {
                throw new IllegalArgumentException( "No catalog loaded for " + locale );
            }

            // Falls back to the default-locale catalog when no catalog matches the requested
            // locale.
            return getDisplayText( key, defaultLocale );
        }

        return lhc.getDisplayText( key );
    }

    @Override
    public URL getURL( String key )
    {
        return getURL( key, defaultLocale );
    }

    @Override
    public URL getURL( String key, Locale locale )
        throws IllegalArgumentException
    {
        LinkedHelpCatalog lhc = loadedCatalogs.get( locale );
        if( lhc == null )
        {
            if( locale == defaultLocale )
            {
                throw new IllegalArgumentException( "No catalog loaded for " + locale );
            }

            // Same fallback rule as getDisplayText.
            return getURL( key, defaultLocale );
        }

        return lhc.getURL( key );
    }

    @Override
    public void setDefaultLocale( Locale locale )
    {
        this.defaultLocale = locale;
    }

    /**
     * The default locale for display elements when not requested.
     */
    private Locale defaultLocale = Locale.US;

    /**
     * Parsed catalogs, keyed by locale.
     */
    private Map<Locale, LinkedHelpCatalog> loadedCatalogs = new HashMap<Locale, LinkedHelpCatalog>();

    /**
     * Cached list of supported locales.
     */
    private List<Locale> supportedLocales;

    /**
     * Check all the URLs.
     */
    private boolean checkLinks = false;

    /**
     * Converts a File path into a URL.  Accepts the following:
     *
     * http://server:port/resource        ( Plain HTTP query )
     * https://server:port/resource       ( HTTPS query )
     * /file/system/path/resource         ( Java File object to URL conversion )
     * classpathresource                  ( Classpath resource )
     */
    private URL processFilespec( String filespec )
        throws HelpConfigurationException
    {
        // http[s]

        URL url = tryAsUrl( filespec );
        if( url == null )
        {
            // Try as a plain file (or relative file).

            File file = new File( filespec );
            if( file.exists() && file.canRead() )
            {
                try
                {
                    // File.toURL does not escape characters such as spaces.
                    return file.toURL();
                }
                catch( MalformedURLException e )
                {
                    throw new HelpConfigurationException( "File specifier '" + filespec +
                                                          "' was located as a plain file, but could not "+
                                                          "be converted to a URL .", e );
                }
            }
            else
            {
                // Try looking in the thread classloader.

                URL resourceUrl = null;
                URL jarUrl = null;

                try
                {
                    // Every match is scanned. The first non-jar URL wins immediately, and
                    // otherwise the last jar URL seen is kept.
                    Enumeration<URL> e =
                        Thread.currentThread().getContextClassLoader().getResources( filespec );
                    
                    while( e.hasMoreElements() )
                    {
                        URL u = e.nextElement();
                        if( !u.getProtocol().equalsIgnoreCase( "jar" ) )
                        {
                            resourceUrl = u;
                            break;
                        }
                        else
                        {
                            jarUrl = u;
                        }

                    }

                }
                catch( IOException e ) {}

                // A non-JAR resource URL is preferred over a JAR one.

                if( resourceUrl == null )
                    resourceUrl = jarUrl;

                if( resourceUrl == null )
                {
                    throw new HelpConfigurationException( "File specifier '" + filespec +
                                                          "' was not a parseable URL, nor was it a plain readable file, "+
                                                          "nor was it locatable in the thread context classpath." );
                }

                return resourceUrl;
            }
        }

        return url;
    }

    /**
     * Tries to parse the filespec as a URL.
     *
     * @return The URL, or null if the filespec is not a valid URL.
     */
    private URL tryAsUrl( String filespec )
    {
        try
        {
            return new URL( filespec );
        }
        catch( MalformedURLException e )
        {
            return null;
        }
    }

    /**
     * Dumps the passed catalog.
     *
     * @param catalog
     */
    private void dumpCatalog( LinkedHelpCatalog catalog, boolean checkLinks )
    {
        System.out.println( "---------------------------------------------------------------------------------" );
        System.out.println( "Catalog:        " + catalog.getName() );
        System.out.println( "Location:       " + catalog.getLocation() );
        System.out.println( "Locale:         " + catalog.getLocale() );
        System.out.println( "URL Base:       " + catalog.getURLBase() );

        if( catalog.getParseReport().size() > 0 )
        {
            System.out.println( "Parse report:   " + catalog.getParseReport().get( 0 ) );
            for( int i=1; i<catalog.getParseReport().size(); i++ )
            {
                System.out.println( "                " + catalog.getParseReport().get( i ) );
            }
        }
        else
        {
            System.out.println( "Parse report:   None" );
        }

        System.out.println( "\nKey/URL Dump\n" );

        List<String> allKeys = catalog.getAllKeys();

        for( int i = 0; i<allKeys.size(); i++ )
        {
            System.out.println( "  Key:           " + allKeys.get( i ) );
            System.out.println( "    Text:        " + catalog.getDisplayText( allKeys.get( i ) ) );
            System.out.println( "    URL:         " + catalog.getURL( allKeys.get( i ) ) );
            if( checkLinks )
            {
                System.out.println( "    Link Status: " + getLinkStatus( catalog.getURL( allKeys.get( i ) ) ) );
            }
        }

        System.out.println( "\n" );
    }

    /**
     * Tests for the "goodness" of the passed link.  Assumes that the connection will use
     * HTTP or HTTPS.
     *
     * @param url The URL to test.
     * @return A text line starting with "OK" for a good link, otherwise one describing the problem.
     */
    private String getLinkStatus( URL url )
    {
        URLConnection con = null;
        try
        {
            // Make the request.
            con = url.openConnection();
            con.setAllowUserInteraction( false );
            con.setUseCaches( false );
            // Redirects are normally followed automatically, so 301 and 302 appear only when a
            // redirect cannot be followed, such as across protocols.
            con.connect();

            // Only HTTP connections can be checked.
            if( !( con instanceof HttpURLConnection ) )
                return "* ERROR: Only HTTP and HTTPS schemes are supported.";

            HttpURLConnection hcon = ( HttpURLConnection ) con;

            if( hcon.getResponseCode() == HttpURLConnection.HTTP_OK ||
                hcon.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                hcon.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP )
            {
                return "OK: " + hcon.getResponseCode() + " = " + hcon.getResponseMessage();
            }
            else
            {
                return "* ERROR: " + hcon.getResponseCode() + " = " + hcon.getResponseMessage();
            }
        }
        catch( Throwable t )
        {
            return "* ERROR: Exception during check: " + t.getClass().getName() + " - " + t.getMessage();
        }
        finally
        {
            // Release the connection's socket or file.
            if( con instanceof HttpURLConnection )
                ( ( HttpURLConnection ) con ).disconnect();
            else if( con != null )
            {
                try
                {
                    con.getInputStream().close();
                }
                catch( IOException e ) {}
            }
        }

    }

}
