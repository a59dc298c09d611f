/*
 * Builds a help provider by reflection from a class name and, on activation, publishes one as an
 * ILinkedHelpProvider OSGi service; deactivation unregisters it. On activation, initHelp puts a
 * bundled catalog URL in a map and passes it through getHelpProvider, which adds the bound
 * version. It then sets the provider's default locale to US and registers it through the stored
 * component context. The same getHelpProvider path serves outside callers. The IVersion field is
 * filled either by the OSGi bind and unbind methods or by the package-private constructor.
 */
package com.valbevan.help.impl;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.help.IHelpProvider;
import com.valbevan.help.IHelpProviderService;
import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.ex.HelpProviderNotFoundException;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Helpprovider factory implementation.
 *
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service( IHelpProviderService.class )
public final class HelpProviderFactoryImpl implements IHelpProviderService {

    /**
     * With mandatory unary cardinality, the component activates only once an IVersion is
     * available, which is supplied through bindIVersion and cleared through unbindIVersion.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IVersion iVersion;

    private ILinkedHelpProvider helpProvider;
    private ComponentContext context;
    private ServiceRegistration<ILinkedHelpProvider> registration;

    private static HelpProviderFactoryImpl singleton;

    /**
     * Used by the OSGi runtime, which leaves iVersion to the reference binding.
     */
    public HelpProviderFactoryImpl() {

    }

    /**
     * Sets the current version (from the passed {@link IVersion}) for the factory to consume, so that
     * {@link #getHelpProvider(String, Map)} can add it to the provider configuration without OSGi having
     * satisfied the {@link IVersion} reference.
     *
     * @param version
     *         The version.
     */
    HelpProviderFactoryImpl( IVersion version ) {

        this.iVersion = version;
    }

    @Activate
    protected void activate( ComponentContext c ) {

        // Must be stored before initHelp runs, because register reads its bundle context to
        // publish the service.
        this.context = c;

        initHelp();
    }

    @Deactivate
    protected void deactivate( ComponentContext c ) {

        // Stays null when initHelp failed before registering, so there is then nothing to
        // unregister.
        if ( registration != null ) {
            try {
                // unregister throws IllegalStateException if the registration is already gone, for
                // example while the bundle stops; ignoring it lets deactivation finish.
                registration.unregister();
            } catch ( IllegalStateException ignored ) {
            }
        }
    }

    private void initHelp() {

        Map<String, Object> configMap = new HashMap<>();
        // A URL is passed, so the provider uses it directly with no file or classpath lookup; if
        // the resource is absent, getResource gives null and the provider rejects the map for
        // lacking 'file'.
        configMap.put( "file", getClass().getResource( "/FusionReactor.en_US.hcat" ) );


        try {
            // Goes through the public method so the bound version is added to configMap before
            // configure runs.
            helpProvider =
                    ( ILinkedHelpProvider ) getHelpProvider( "com.valbevan.help.impl.linked.LinkedHelpProvider",
                            configMap );
            helpProvider.setDefaultLocale( Locale.US );
            register( helpProvider );
        } catch ( Exception e ) {
            // Any failure is only printed, so the component stays active with no registered
            // provider.
            e.printStackTrace();
        }
    }

    private void register( ILinkedHelpProvider helpProvider ) {

        // Registered under the interface type only, with no service properties.
        registration = context.getBundleContext().registerService( ILinkedHelpProvider.class, helpProvider, null );
    }

    @Override
    public IHelpProvider getHelpProvider( String requiredProvider,
            Map<String, Object> providerConfiguration )
            throws HelpConfigurationException, HelpProviderNotFoundException {

        // Writes into the caller's map, which must therefore be mutable; an existing "version"
        // entry is kept, and a null map is passed on untouched. For example, {file=url} becomes
        // {file=url, version=<iVersion.getVersion()>}.
        if ( ( iVersion != null ) && ( providerConfiguration != null ) && !providerConfiguration.containsKey( "version" ) ) {
            providerConfiguration.put( "version", iVersion.getVersion() );
        }

        return getHelpProviderInternal( requiredProvider, providerConfiguration );
    }

    private IHelpProvider getHelpProviderInternal( String requiredProviderClass,
            Map<String, Object> providerConfiguration )
            throws HelpConfigurationException, HelpProviderNotFoundException {

        // A new provider instance is created and configured on each call; nothing is cached.
        IHelpProvider provider = generateProviderObject( requiredProviderClass );

        // Configure it.

        provider.configure( providerConfiguration );

        return provider;
    }

    private IHelpProvider generateProviderObject( String requiredProviderClass )
            throws HelpProviderNotFoundException {

        Class<? extends IHelpProvider> clazz;

        // Find the class.
        try {

            // Class.forName with one argument resolves the name through this class's own
            // classloader, so the provider class must be visible to it.
            clazz = ( Class<? extends IHelpProvider> ) Class.forName( requiredProviderClass );
        } catch ( ClassNotFoundException cnfe ) {

            throw new HelpProviderNotFoundException( "Couldn't find required provider class: " + requiredProviderClass,
                    cnfe );
        } catch ( ClassCastException cce ) {

            throw new HelpProviderNotFoundException( "Provider class '" + requiredProviderClass +
                    "' was found, but could not be cast to Class " + IHelpProvider.class.getName(), cce );
        }

        // Get the default constructor for the class.
        Constructor<? extends IHelpProvider> constructor;
        try {

            // A null parameter array means no parameters, so this selects the public no-arg
            // constructor; non-public constructors are not found.
            constructor = clazz.getConstructor( ( Class<?> [] ) null );
        } catch ( SecurityException e ) {

            throw new HelpProviderNotFoundException( "The security manager forbade us from obtaining reflection " +
                    "information on '" + requiredProviderClass +
                    "'.", e );
        } catch ( NoSuchMethodException e ) {

            throw new HelpProviderNotFoundException( "Provider '" + requiredProviderClass + "' was found, but did not " +
                    "have a publicly accessible default (no-arg) constructor.", e );
        }

        // If we get here, it's safe to create the object.
        try {

            // Each reflective failure below is wrapped, with its cause, in
            // HelpProviderNotFoundException, so callers handle a single checked type.
            return constructor.newInstance( ( Object [] ) null );
        } catch ( IllegalArgumentException e ) {

            throw new HelpProviderNotFoundException( "Provider '" + requiredProviderClass + "' provided a no-arg " +
                    "constructor, but this could not be executed.", e );
        } catch ( InstantiationException e ) {

            throw new HelpProviderNotFoundException( "Provider '" + requiredProviderClass +
                    "' is abstract and may not be instantiated.", e );
        } catch ( IllegalAccessException e ) {

            throw new HelpProviderNotFoundException( "Provider '" + requiredProviderClass + "' provided a no-arg " +
                    "constructor, but this could not be accessed.", e );
        } catch ( InvocationTargetException e ) {

            throw new HelpProviderNotFoundException( "Provider '" + requiredProviderClass +
                    "' threw an exception while being constructed.", e );
        }
    }

    protected void bindIVersion( IVersion iVersion ) {

        this.iVersion = iVersion;
    }

    protected void unbindIVersion( IVersion iVersion ) {

        // Clears the field only when the instance being unbound is the one held, so an unbind
        // arriving after a newer bind keeps the newer reference.
        if ( this.iVersion == iVersion ) {
            this.iVersion = null;
        }
    }
}
