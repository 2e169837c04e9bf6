/*
 * Serves "/.well-known/license-challenge" in two ways. A request with a path suffix returns the
 * bytes stored for that suffix as a one-time challenge. A request without one reads a license
 * token from the body and files it under its host in the LICENSETOKEN configuration map.
 * Challenges live in the persistence under the same path: PrivateCloudLicenseTimerTask stores one,
 * fetches it over the external URL and removes it again.
 */
package com.inet.config.internal;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Stores and returns one time challenge tokens to check if license is valid and external url is visible.
 */
public class LicenseChallengeServlet implements PluginServlet {

    @Override
    public String getPathSpec() {
        return "/.well-known/license-challenge";
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // do nothing here
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // the path info contains the challenge token
        String csrf = request.getPathInfo();
        // "/abc" yields challenge "abc"; a path info of "/" asks for an empty name.
        if (csrf != null && csrf.startsWith("/")) {
            // a challenge request
            byte[] data = loadChallenge(csrf.substring(1));
            if (data != null) {
                response.getOutputStream().write(data);
                return;
            }

            // The challenge token is not found, so return 404
            ServletUtils.sendFileNotExist(request, response);
            return;
        }

        // a license token for a host
        String token = IOFunctions.readAsciiString(request.getInputStream());
        // An empty body ends the request with nothing stored and nothing written.
        if (token.length() > 0) {
            Map<String, String> parsedToken = new ConfigKeyParser().decodeLicenseToken(token);
            String host = parsedToken.get("tokenhost");
            // Stored only if decoding gave a host and no "error" entry; a new token for the same
            // host replaces the old one.
            if (host != null && !parsedToken.containsKey("error")) {
                // the token is valid so write them to the host store
                Configuration cc = ConfigurationManager.getInstance().getCurrent();

                @SuppressWarnings("unchecked")
                Map<String, String> tokens = (Map<String, String>)cc.getValue(ConfigKey.LICENSETOKEN);
                tokens.put(host, token);
                // Written back through putValue so the updated map goes into the configuration.
                cc.putValue(ConfigKey.LICENSETOKEN, tokens);
            }
        }
    }

    @Override
    public void destroy() {
        // Deletes every stored challenge when the servlet is taken down.
        Persistence.getInstance().resolve("/.well-known/license-challenge").deleteTree();
    }

    /**
     * Store a challenge in the persistence
     * 
     * @param csrf a token key.
     * @param data the challenge data to validate
     */
    public static void storeChallenge(@Nonnull String csrf, @Nonnull byte[] data) {
        // Overwrites any existing challenge with the same key.
        Persistence.getInstance().resolve("/.well-known/license-challenge").resolve(csrf).setBytes(data);
    }

    /**
     * Removes a existing challenge from the persistence
     * 
     * @param csrf a token key.
     */
    public static void removeChallenge(@Nonnull String csrf) {
        Persistence.getInstance().resolve("/.well-known/license-challenge").resolve(csrf).deleteValue();
    }

    /**
     * Load a challenge data if it is available.
     * 
     * @param csrf a token key.
     * @return The data of the challenge and null if there is no challenge
     */
    private static byte[] loadChallenge(@Nonnull String csrf) {
        // Null when nothing is stored, which service turns into not found.
        return Persistence.getInstance().resolve("/.well-known/license-challenge").resolve(csrf).getBytes();
    }

}
