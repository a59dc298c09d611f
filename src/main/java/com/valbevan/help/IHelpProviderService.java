package com.valbevan.help;

import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.ex.HelpProviderNotFoundException;

import java.util.Map;

/**
 * Builds and configures a help provider by its class name.
 */
public interface IHelpProviderService {

    /**
     * The named class needs a public no-arg constructor and must not be abstract.
     */
    IHelpProvider getHelpProvider( String requiredProvider, Map<String, Object> providerConfiguration )
            throws HelpConfigurationException, HelpProviderNotFoundException;
}
