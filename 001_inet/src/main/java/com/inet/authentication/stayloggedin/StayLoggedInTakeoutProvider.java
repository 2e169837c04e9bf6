/*
 * Exports a user's stored stay-logged-in sessions as takeout text entries. getTakeoutData reads
 * the sessions through StayLoggedInHandler.getSessions and turns each one into an entry named by
 * its operating system's display name. Each entry's value joins the last-use time, the provider's
 * display name and the browser. All entries are grouped under one TakeoutData whose priority, 42,
 * matches getPriority.
 */
package com.inet.authentication.stayloggedin;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.UserAccount;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Takeout {@link TakeoutDataProvider} implementation for login information.
 *
 */
public class StayLoggedInTakeoutProvider implements TakeoutDataProvider
{

    @Override
    public List<TakeoutData> getTakeoutData( @Nonnull UserAccount userAccount )
    {
        // getSessions gives an empty list when the account or its stored field is absent, so no
        // entries are built and null is returned below.
        List<StayLoggedInSession> sessions = StayLoggedInHandler.getSessions( userAccount.getID() );
        // Dates are formatted in the locale and time zone of the current thread's client.
        DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, ClientLocale.getThreadLocale() );
        dateFormat.setTimeZone( ClientTimezone.getTimeZone() );
        List<AuthenticationDescription> availableProviders = LoginManager.getAllAuthenticationDescriptions();
        List entries = new ArrayList<>();
        for( StayLoggedInSession session : sessions )
        {
            String name = session.getOS().getDisplayName();
            String value = session.getProvider();
            for( AuthenticationDescription ad : availableProviders )
            {
                // A matching authentication description supplies the display name; if none
                // matches, the stored provider name stays, and with several matches the last one
                // wins.
                if( Objects.equals( value, ad.getName() ) )
                {
                    value = ad.getDisplayName();
                }
            }
            value = dateFormat.format( new Date( session.getLastUse() ) ) + ", " + value + ", " + session.getBrowser().getDisplayName();
            entries.add( new TextTakeoutDataEntry( name, value ) );
        }
        if( entries.isEmpty() )
        {
            // An account without sessions yields null, not an empty list.
            return null;
        }
        return Collections.singletonList( new TakeoutData( LoginApiAccessor.I18N.getMsg( "takeout.sessions" ), null, entries, 42 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 42;
    }
}
