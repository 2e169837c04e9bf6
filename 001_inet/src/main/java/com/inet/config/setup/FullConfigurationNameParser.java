package com.inet.config.setup;

import com.inet.config.ConfigurationManager;
import com.inet.config.ServerConfigurationManager;

import java.util.Optional;

/**
 * A class which supports parsing user configuration input.
 * 
 */
public class FullConfigurationNameParser {

    /**
     * Parses given user input. The input is in format: "<scope>/<name>" 
     * <ol><li> scope parameter is string value to be resolved; 
     * see: {@link ConfigurationManager#getScopeName(int)}</li>
     * <li>name parameter is configuration name, which must be a legal configuration name</li></ol>
     * @param configFullName configuration name in format: <scope>/<name>  
     * @return Optional.empty for wrong format of input parameter or valid {@link ConfigInfo} 
     */
    
    public Optional<ConfigInfo> parseFullConfigName(String configFullName) {
        if (configFullName == null) {
            return Optional.empty();
        }
        configFullName = configFullName.trim();
        // Both ends are rejected explicitly because String.split drops trailing empty strings.
        // Without this, "a/b/" would split into two parts and "/b" into "" and "b".
        if (configFullName.startsWith("/") || configFullName.endsWith("/"))  {
            return Optional.empty();
        }
        // Exactly one slash is required: "a//b" yields three parts and "a" yields one, and both
        // are rejected.
        String[] split = configFullName.split("/");
        if (split.length != 2) {
            return  Optional.empty();
        }
        String scopeName = split[0];
        String name = split[1];
        if (ServerConfigurationManager.isLegalName(name)) {
            // The name is checked before the scope; an unknown scope name also yields empty.
            return findScopeByName(scopeName).map(scopeId -> new ConfigInfo(scopeId, name));
        } 
        return Optional.empty();
    }

    private Optional<Integer> findScopeByName(String scopeName) {
        String sysScope = ConfigurationManager.getScopeName(1);
        String global = ConfigurationManager.getScopeName(2);
        String local = ConfigurationManager.getScopeName(4);

        // Matching ignores case and compares against the names ConfigurationManager reports for
        // scopes 1, 2 and 4, tried in that order.
        if (sysScope.equalsIgnoreCase(scopeName)) {
            return Optional.of(1);
        } else if (global.equalsIgnoreCase(scopeName)) {
            return Optional.of(2);
        } else if (local.equalsIgnoreCase(scopeName)) {
            return Optional.of(4);
        } else {
            //scope parameter is invalid
            return Optional.empty();
        }
    }


}
