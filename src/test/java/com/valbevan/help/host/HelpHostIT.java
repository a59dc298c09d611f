/*
 * Starts the framework with the help bundle and checks the URL that the published linked help
 * provider gives for a key against the version from the IVersion service; stopping the bundle must
 * then withdraw that provider.
 */
package com.valbevan.help.host;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.help.linked.ILinkedHelpProvider;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HelpHostIT {

    @Test
    public void publishesTheBundledHelpUntilTheBundleStops() throws Exception {

        Framework framework = HelpHost.start();
        try {
            BundleContext context = framework.getBundleContext();
            // The expected URL is built from this live version, so the check holds for whatever
            // version the bundle carries.
            String version = HelpHost.service( context, IVersion.class ).getVersion();
            ILinkedHelpProvider provider = HelpHost.service( context, ILinkedHelpProvider.class );
            assertEquals( "https://docs.example.com/" + version + "/settings.html",
                    provider.getURL( "help.settings" ).toString() );

            for ( Bundle bundle : context.getBundles() ) {
                if ( "com.valbevan.help".equals( bundle.getSymbolicName() ) ) {
                    bundle.stop();
                }
            }
            assertNull( context.getServiceReference( ILinkedHelpProvider.class ) );
        } finally {
            // Stopped in finally, so a failed assertion still shuts the framework down, waiting up
            // to ten seconds.
            framework.stop();
            framework.waitForStop( 10000 );
        }
    }
}
