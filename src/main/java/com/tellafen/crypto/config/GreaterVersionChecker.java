/*
 * Acts as an upper bound on versions: a version passes when it is not above the configured one.
 * Each provider named in an optional name-to-version map must also stay at or below its own limit.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GreaterVersionChecker implements VersionChecker {

    private Version version;
    private Map<String, Version> providerVersion;

    public GreaterVersionChecker(Version version) {
        this.version = version;
    }

    public GreaterVersionChecker(Version version, Map<String, Version> providerVersion) {
        this.version = version;
        this.providerVersion = providerVersion;
    }

    /**
     * True when the limit is at least the given version, e.g. limit 2.0 accepts 1.5 and 2.0 but
     * rejects 2.1.
     */
    public boolean checkVersion(Version version) {
        return this.version.compareTo(version) >=0;
    }

    /**
     * Passes when no map was given or the provider's name is absent from it. It fails only when
     * the matching entry's limit is below the provider's version.
     */
    public boolean checkProviderVersion(ProviderConfig providerConfig) {
        if ( providerVersion != null ) {
            Set<String> keys = providerVersion.keySet();
            Iterator<String> iterator = keys.iterator();
            while ( iterator.hasNext() ) {
                String providerName = iterator.next();
                if ( providerConfig.getName().equals(providerName) ) { // 校验指定提供者的版本号
                    if ( providerVersion.get(providerName).compareTo(providerConfig.getVersion()) < 0 ) {
                        return false; // 提供者的版本高于指定的版本，不合法
                    }
                }
            }
        }
        return true;
    }

}
