/*
 * Stand-in for the product that hosts the help bundle: it embeds the Felix framework with Felix SCR,
 * offers the IVersion service and calls the help services, as the product's other parts do.
 */
package com.valbevan.help.host;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.help.IHelpProvider;
import com.valbevan.help.IHelpProviderService;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Usage: HelpHost [--locale=de_DE] [--file=catalog]... [--check] [--checklinks] key...
 * <p>
 * Without --file the keys are looked up in the bundled help that the bundle publishes; with it, in a
 * provider that the help provider service builds from the given catalogs.
 */
public final class HelpHost {

    /** The help bundle, as packaged by the build. */
    static final File HELP_BUNDLE = new File( "target/help.jar" );

    /** SCR and the bundles it needs, copied there by the build. */
    static final File HOST_BUNDLES = new File( "target/host-bundles" );

    private static final String[] API_PACKAGES = { "com.valbevan.fusionreactor.api", "com.valbevan.help",
            "com.valbevan.help.ex", "com.valbevan.help.linked" };

    public static void main( String[] args ) throws Exception {

        Locale locale = null;
        List<String> files = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        Map<String, Object> config = new HashMap<>();
        for ( String arg : args ) {
            if ( arg.startsWith( "--locale=" ) ) {
                locale = Locale.forLanguageTag( arg.substring( 9 ).replace( '_', '-' ) );
            } else if ( arg.startsWith( "--file=" ) ) {
                files.add( arg.substring( 7 ) );
            } else if ( arg.equals( "--check" ) || arg.equals( "--checklinks" ) ) {
                config.put( arg.substring( 2 ), "true" );
            } else {
                keys.add( arg );
            }
        }

        Framework framework = start();
        try {
            BundleContext context = framework.getBundleContext();
            IHelpProvider provider;
            if ( files.isEmpty() ) {
                provider = service( context, ILinkedHelpProvider.class );
            } else {
                config.put( "file", files.size() == 1 ? files.get( 0 ) : files );
                provider = service( context, IHelpProviderService.class )
                        .getHelpProvider( "com.valbevan.help.impl.linked.LinkedHelpProvider", config );
            }
            for ( String key : keys ) {
                String text = locale == null ? provider.getDisplayText( key ) : provider.getDisplayText( key, locale );
                URL url = locale == null ? provider.getURL( key ) : provider.getURL( key, locale );
                System.out.println( key + ": " + text + " <" + url + ">" );
            }
        } finally {
            framework.stop();
            framework.waitForStop( 10000 );
        }
    }

    /**
     * Starts the framework with SCR and the help bundle, and offers an IVersion service that reports
     * the help bundle's own version.
     */
    public static Framework start() throws Exception {

        String version;
        try ( JarFile jar = new JarFile( HELP_BUNDLE ) ) {
            version = jar.getManifest().getMainAttributes().getValue( Constants.BUNDLE_VERSION );
        }
        StringBuilder extra = new StringBuilder();
        for ( String apiPackage : API_PACKAGES ) {
            extra.append( extra.length() == 0 ? "" : "," ).append( apiPackage ).append( ";version=" ).append( version );
        }

        Map<String, String> config = new HashMap<>();
        config.put( Constants.FRAMEWORK_STORAGE, "target/felix-cache" );
        config.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT );
        config.put( Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, extra.toString() );
        Framework framework = new FrameworkFactory().newFramework( config );
        framework.start();

        BundleContext context = framework.getBundleContext();
        IVersion iVersion = () -> version;
        context.registerService( IVersion.class, iVersion, null );

        List<Bundle> bundles = new ArrayList<>();
        for ( File file : HOST_BUNDLES.listFiles() ) {
            bundles.add( context.installBundle( file.toURI().toString() ) );
        }
        bundles.add( context.installBundle( HELP_BUNDLE.toURI().toString() ) );
        for ( Bundle bundle : bundles ) {
            bundle.start();
        }
        return framework;
    }

    /**
     * Waits up to ten seconds for a service of the given type.
     *
     * @return The service, or null when none came.
     */
    public static <T> T service( BundleContext context, Class<T> type ) throws InterruptedException {

        ServiceTracker<T, T> tracker = new ServiceTracker<>( context, type, null );
        tracker.open();
        return tracker.waitForService( 10000 );
    }
}
