package com.valbevan.help.impl.linked;

import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.ex.HelpConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A help catalog (.hcat), read as a properties file.  The keys catalog.name, catalog.locale
 * (such as en_US) and catalog.urlbase are required; every other key is a help key whose value is
 * "display text|link", the link resolved against the URL base.
 */
public class LinkedHelpCatalog
implements IHelpCatalog
{

    private static final String NAME_KEY = "catalog.name";
    private static final String LOCALE_KEY = "catalog.locale";
    private static final String URLBASE_KEY = "catalog.urlbase";

    private final URL location;
    private final String name;
    private final Locale locale;
    private final URL urlBase;
    private final Map<String, String> displayTexts = new TreeMap<String, String>();
    private final Map<String, URL> urls = new TreeMap<String, URL>();
    private final List<String> parseReport = new ArrayList<String>();

    /**
     * Reads the catalog at the passed location.
     *
     * @param location The URL to read the catalog from.
     * @param check In check mode a bad entry goes into the parse report and is skipped; otherwise
     *              it fails the catalog.
     * @param version Replaces ${version} in the URL base; null leaves the URL base as written.
     */
    public LinkedHelpCatalog( URL location, boolean check, String version )
        throws HelpConfigurationException
    {
        this.location = location;

        Properties properties = new Properties();
        try( InputStream in = location.openStream() )
        {
            properties.load( in );
        }
        catch( IOException e )
        {
            throw new HelpConfigurationException( "Catalog '" + location + "' could not be read.", e );
        }

        name = getRequired( properties, NAME_KEY );

        // With a limit of 2, "en_US" gives en and US, "en" gives en with no country, and "de_DE_x"
        // gives country DE_x.
        String[] localeParts = getRequired( properties, LOCALE_KEY ).split( "_", 2 );
        locale = new Locale( localeParts[0], localeParts.length > 1 ? localeParts[1] : "" );

        String base = getRequired( properties, URLBASE_KEY );
        if( version != null )
        {
            base = base.replace( "${version}", version );
        }
        try
        {
            urlBase = new URL( base );
        }
        catch( MalformedURLException e )
        {
            throw new HelpConfigurationException( "Catalog '" + location + "' has a URL base that is not a URL: " +
                                                  base, e );
        }

        // A sorted copy: report lines come in key order, and outside check mode the first bad key
        // in that order fails the catalog.
        for( String key : new TreeSet<String>( properties.stringPropertyNames() ) )
        {
            // The three header keys are not help keys.
            if( key.equals( NAME_KEY ) || key.equals( LOCALE_KEY ) || key.equals( URLBASE_KEY ) )
            {
                continue;
            }

            String problem = readEntry( key, properties.getProperty( key ) );
            if( problem != null )
            {
                String line = "Key '" + key + "': " + problem;
                if( !check )
                {
                    throw new HelpConfigurationException( line );
                }
                parseReport.add( line );
            }
        }
    }

    /**
     * Stores one "display text|link" entry.
     *
     * @return null when stored, otherwise what is wrong with the entry.
     */
    private String readEntry( String key, String value )
    {
        // Only the first '|' splits, so the display text cannot contain one but a link can.
        int bar = value.indexOf( '|' );
        if( bar < 0 )
        {
            return "no '|' between display text and link in '" + value + "'";
        }
        try
        {
            urls.put( key, new URL( urlBase, value.substring( bar + 1 ).trim() ) );
        }
        catch( MalformedURLException e )
        {
            return "link is not a URL: " + e.getMessage();
        }
        // Trimmed, so "a= Apfel | x" gives "Apfel".
        displayTexts.put( key, value.substring( 0, bar ).trim() );
        return null;
    }

    private String getRequired( Properties properties, String key )
        throws HelpConfigurationException
    {
        String value = properties.getProperty( key );
        if( value == null )
        {
            throw new HelpConfigurationException( "Catalog '" + location + "' has no key '" + key + "'." );
        }
        return value;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public URL getLocation()
    {
        return location;
    }

    @Override
    public Locale getLocale()
    {
        return locale;
    }

    @Override
    public URL getURLBase()
    {
        return urlBase;
    }

    @Override
    public List<String> getParseReport()
    {
        return parseReport;
    }

    @Override
    public List<String> getAllKeys()
    {
        // Sorted, because displayTexts is a TreeMap; it holds only the entries that were read.
        return new ArrayList<String>( displayTexts.keySet() );
    }

    @Override
    public String getDisplayText( String key )
    {
        return displayTexts.get( key );
    }

    @Override
    public URL getURL( String key )
    {
        return urls.get( key );
    }
}
