/*
 * Checks the running JVM's specification version as soon as the class is initialised, before main
 * hands the arguments to RecoveryLauncher. Versions below 21, or 28 and above, produce an error
 * message. On a headless system the message goes to standard error; otherwise it is shown in a
 * dialog. Start-up continues in both cases because the check neither exits nor throws.
 */
package com.inet.config.recovery;

import java.awt.GraphicsEnvironment;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

/**
 * Loads the RecoveryLauncher within a Start class to be able to detect unsupported versions of a jvm.
 */
public class RecoveryConfiguration
{
    static
    {
        try
        {
            AccessController.doPrivileged( (PrivilegedAction<String>)() -> {

                String compliance = System.getProperty( "java.vm.specification.version" );
                // The property is parsed as a number, so "21" gives 21.0 and passes the check. A
                // value that cannot be parsed throws, and the exception ends in the catch below,
                // which only prints it.
                double value = Double.parseDouble( compliance );

                String message = null;
                if( value < 21 )
                {
                    message = "Your Java version " + compliance
                        + " is too old. Please try a newer version of Java. The minimum version is 21" + "\n"
                        + "Current Java installation directory: " + System.getProperty( "java.home" );
                }
                else if( value >= 28 )
                {
                    message =
                        "Your Java version " + compliance
                            + " is too new and has never been tested with this software. Please update to the latest version of the product or switch to Java version "
                            + 27 + "\n" + "Current Java installation directory: "
                            + System.getProperty( "java.home" );
                }

                if( message != null )
                {
                    // A dialog needs a display, so headless environments fall back to standard
                    // error.
                    if( GraphicsEnvironment.isHeadless() )
                    {
                        System.err.println( message );
                    }
                    else
                    {
                        // GUI
                        JOptionPane.showMessageDialog( null, message, "Setup Error", JOptionPane.ERROR_MESSAGE );
                    }
                }

                return null;
            } );
        }
        catch( Throwable e )
        {
            // never end with an exception
            e.printStackTrace( System.err );
        }
    }

    /**
     * Starts the recovery launcher.
     *
     * @param  args args
     * @throws Exception exception
     */
    public static void main( String[] args ) throws Exception
    {
        // Runs only after the version check, because the static block executes when this class is
        // initialised.
        RecoveryLauncher.main( args );
    }

}
