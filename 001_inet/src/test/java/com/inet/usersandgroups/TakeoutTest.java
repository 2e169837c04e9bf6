/*
 * Checks that the takeout data of a user shows the stay-logged-in sessions kept in that user's
 * data. A session is built from a proxied request and stored as JSON in the stayLoggedIn field.
 * The provider's output for the reloaded account must then name the browser and the operating
 * system from the request's agent header.
 */
package com.inet.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.stayloggedin.StayLoggedInField;
import com.inet.authentication.stayloggedin.StayLoggedInSession;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The takeout of the personal data lists the stay logged in sessions of a user.
 */
public class TakeoutTest
{

    @Test
    public void takeoutListsSessions() throws Exception
    {
        UsersTestServer.start();
        UserManager um = UserManager.getInstance();
        UserAccount jim = UsersTestServer.createUser( "jim" );
        // Takes the first TakeoutDataProvider that is registered with the plugin manager.
        TakeoutDataProvider provider = ServerPluginManager.getInstance().get( TakeoutDataProvider.class ).get( 0 );
        // When the user has no stored sessions, the provider returns null, not an empty list.
        assertNull( provider.getTakeoutData( jim ) );

        // Every getHeader call gets the same agent string back, whatever header name is asked for,
        // and every other request method returns null.
        HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                  ( proxy, method, args ) -> "getHeader".equals( method.getName() ) ? "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0" : null );
        List<StayLoggedInSession> sessions = new ArrayList<>();
        sessions.add( new StayLoggedInSession( request, "system", new String[] { "jim", "client1", "token1" } ) );
        um.updateUserData( jim.getID(), MutableUserData.of( StayLoggedInField.stayLoggedIn, new Json().toJson( sessions ) ) );

        // jim still holds the data from before the update, so the account is read again by its ID.
        List<TakeoutData> data = provider.getTakeoutData( um.getUserAccount( jim.getID() ) );
        assertEquals( 1, data.size() );
        String json = new Json().toJson( data.get( 0 ) );
        // The JSON is passed as the failure message, so a failed check shows what the provider
        // produced.
        assertTrue( json.contains( "Firefox" ), json );
        assertTrue( json.contains( "Linux" ), json );
    }
}
