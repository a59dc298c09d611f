package com.valbevan.fusionreactor.api;

/**
 * The running product's version, offered as a service by the host.
 */
public interface IVersion {

    /**
     * Fills ${version} in catalog URL bases unless the configuration names a version.
     */
    String getVersion();
}
