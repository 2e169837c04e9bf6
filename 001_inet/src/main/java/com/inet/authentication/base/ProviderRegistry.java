/*
 * Collects the authentication providers that the configured login entries and the provider list
 * call for, and sorts their descriptions into application, web, application-proxy and web-proxy
 * lists. All work happens in the constructor. It sorts the providers by priority and adds the
 * provider matched by each configuration map. It then adds the remaining active providers and
 * possibly a hidden master provider, and finally merges the web and application descriptions.
 * Callers read the package-private fields after construction.
 */
package com.inet.authentication.base;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.MasterLoginData;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.TokenAuthenticationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Registry for all providers during the initialization of the LoginManager.
 */
class ProviderRegistry {

  /**
   * Stays null unless an entry has provider "guest"; such an entry adds no provider at all.
   */
  String guestSource;

  LoginManager.RegistrationMode loginMode = LoginManager.RegistrationMode.No;

  final List<AuthenticationDescription> applicationDescriptions = new ArrayList<>();

  final List<AuthenticationDescription> webDescriptions = new ArrayList<>();

  final List<AuthenticationDescription> appProxyDescriptions = new ArrayList<>();

  final List<AuthenticationDescription> webProxyDescriptions = new ArrayList<>();

  final List<AuthenticationProvider> usedProviders = new ArrayList<>();

  /**
   * The very list passed to the constructor, sorted in place by ascending priority.
   */
  final List<AuthenticationProvider> sortedProviders;

  final List<AuthenticationDescription> allDescriptions;

  final HashSet<String> descriptionNames = new HashSet<>();

  /**
   * Provider names that support the {@link TokenAuthenticationProvider} interface.
   */
  final HashSet<String> tokenProviderNames = new HashSet<>();

  ProviderRegistry( @Nonnull List<AuthenticationProvider> providers,
                    @Nonnull HashMap<String, String>[] appAuthentications ) {
    // sort by priority
    Collections.sort( providers, new Comparator<AuthenticationProvider>()
    {

      private int comparePriority( AuthenticationProvider a1, AuthenticationProvider a2 ) {
        return a1.getPriority() - a2.getPriority();
      }

      @Override
      public int compare( AuthenticationProvider o1, AuthenticationProvider o2 ) {
        return comparePriority( o1, o2 );
      }

    } );
    sortedProviders = providers;
    // Stays true only if no entry names "master"; it then decides below whether a hidden master
    // provider is added.
    boolean master = true;
    HashSet<AuthenticationProvider> added = new HashSet<>();
    for (HashMap<String, String> values : appAuthentications) {
      String provider = values.get( "provider" );
      if (provider != null) {
        AuthenticationProvider selected = null;
        switch (provider) {
          case "product":
            String userSelfCanCreate = values.get( "userCanRegister" );
            // A missing userCanRegister counts as true and gives CreateNewUser; only a value that
            // does not parse as true gives Available. The entry then falls through to the lookup
            // of a provider named "product".
            loginMode = userSelfCanCreate == null || Boolean.parseBoolean( userSelfCanCreate )
                    ? LoginManager.RegistrationMode.CreateNewUser
                    : LoginManager.RegistrationMode.Available;
            break;
          case "guest":
            guestSource = "guest";
            continue;
          case "master":
            master = false;
            break;
          case "system":
            // A SystemAuthenticationProvider named like logintype wins. Otherwise the first one
            // that returns an application description for this entry is used, and if none does,
            // the name lookup below searches for "system".
            AuthenticationProvider systemProvider = null;
            String type = values.get( "logintype" );
            for (AuthenticationProvider p : providers) {
              if (p instanceof SystemAuthenticationProvider) {
                if (Objects.equals( type, p.name() )) {
                  systemProvider = p;
                  break;
                }
              }
            }
            if (systemProvider == null) {
              for (AuthenticationProvider p : providers) {
                if (p instanceof SystemAuthenticationProvider) {
                  if (p.getAuthenticationDescription( values, true, false ) != null) {
                    systemProvider = p;
                    break;
                  }
                }
              }
            }
            selected = systemProvider;
            break;
          default:
            break;
        }
        // fall back to the provider with the configured name
        if (selected == null) {
          // Exact name match, used for every entry where nothing was selected above.
          for (AuthenticationProvider validator : providers) {
            if (Objects.equals( provider, validator.name() )) {
              selected = validator;
              break;
            }
          }
        }
        // Recording the provider in added stops the loop over all providers below from adding it
        // again as an active provider.
        if (selected != null) {
          added.add( selected );
          addProvider( values, selected );
        }
      }
    }
    if (master) {
      MasterLoginData data = MasterLoginData.getLoginData();
      // Without a master entry, the hidden master login is offered only if a master password is
      // set.
      master = data.isPasswordSet();
    }
    for (AuthenticationProvider p : providers) {
      if (p instanceof ActiveAuthenticationProvider) {
        if (!added.contains( p )) {
          added.add( p );
          // Active providers not named by any entry are added too, with an empty configuration.
          addProvider( new HashMap<>(), p );
        }
      }
      if (p instanceof TokenAuthenticationProvider) {
        tokenProviderNames.add( p.name() );
      }
      // Clearing master on the first match means at most one hidden master provider is added, with
      // master.hidden set to true in its configuration.
      if (master && "master".equals( p.name() )) {
        master = false;
        added.add( p );
        Map<String, String> values = new HashMap<>();
        values.put( "master.hidden", String.valueOf( true ) );
        addProvider( values, p );
      }
    }
    // Web descriptions come first, then each application description that is not equal to one
    // already present.
    allDescriptions = new ArrayList<>( webDescriptions );
    for (AuthenticationDescription desc : applicationDescriptions) {
      if (!allDescriptions.contains( desc )) {
        allDescriptions.add( desc );
      }
    }
    for (AuthenticationDescription desc : allDescriptions) {
      descriptionNames.add( desc.getName() );
    }
  }

  /**
   * The provider joins usedProviders even if it yields no description. It is asked once per
   * isApplication/isProxy pair: (true,false) application, (false,false) web, (true,true)
   * application proxy, (false,true) web proxy. A null result adds nothing.
   */
  private void addProvider( @Nonnull Map<String, String> values, @Nonnull AuthenticationProvider provider ) {
    usedProviders.add( provider );
    AuthenticationDescription desc = provider.getAuthenticationDescription( values, true, false );
    if (desc != null) {
      applicationDescriptions.add( desc );
    }
    desc = provider.getAuthenticationDescription( values, false, false );
    if (desc != null) {
      webDescriptions.add( desc );
    }
    desc = provider.getAuthenticationDescription( values, true, true );
    if (desc != null) {
      appProxyDescriptions.add( desc );
    }
    desc = provider.getAuthenticationDescription( values, false, true );
    if (desc != null) {
      webProxyDescriptions.add( desc );
    }
  }

}
