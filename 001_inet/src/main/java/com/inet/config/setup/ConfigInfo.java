package com.inet.config.setup;

/**
 * Wrapper of scope identifier and configuration name.
 */
public class ConfigInfo {

    /**
     * Stored without checking; the constructor takes any int, so whether the scope is valid is
     * left to the caller.
     */
    private int scopeLevel;

    private String name;

    /**
     * Create new ConfigInfo.
     *
     * @param scope one of currently supported options: 1, 2, 4
     * @param name correct configuration name
     */
    public ConfigInfo(int scope, String name) {
        scopeLevel = scope;
        this.name = name;
    }

    /**
     * @return scope of this configuration
     */
    public int scope() {
        return scopeLevel;
    }

    /**
     * @return name of this configuration
     */
    public String name() {
        return name;
    }
}
