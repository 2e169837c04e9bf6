/*
 * Restarts server nodes by exiting the VM, after a two-second delay, with the exit code from the
 * "restart.exitcode" system property. restartAllServerNodes broadcasts an empty RestartNodeEvent
 * through the persistence; a node with this listener registered restarts itself on receipt, and
 * the sender restarts itself directly. Before exiting, the initiating user's name and ID are
 * recorded in the plugin manager's start properties.
 */
package com.inet.config.internal;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.SystemEventLog;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Restart the server node if this is requested.
 */
public class NodeRestarter implements PersistenceListener<NodeRestarter.RestartNodeEvent> {

    /**
     * Carries no data; receiving it is the whole message.
     */
    @JsonData
    static class RestartNodeEvent {} // NOSONAR: This class is used as rpc serializable event.

    /**
     * This {@link Properties} is set in {@link #restartThisServerNode()} and can be used for the information which user
     * has initiated the restart.
     */
    public static final String INITIATOR = "initiator";
    /**
     * This {@link Properties} is set in {@link #restartThisServerNode()} and can be used for the information which user
     * has initiated the restart.
     */
    public static final String INITIATOR_ID = "initiator.id";

    @Override
    public void eventReceived(@Nonnull RestartNodeEvent ev) {
        // Only this node is restarted; the event is not sent on again.
        restartThisServerNode();
    }

    /**
     * Restart all server nodes. This will send a persistence event to all nodes and calls
     * {@link #restartThisServerNode()} on this node.
     */
    public static void restartAllServerNodes() {
        // send a persistence event to other nodes to restart them
        Persistence.getInstance().sendEvent(new RestartNodeEvent());
        // restart this node
        restartThisServerNode();
    }

    /**
     * Calling this method will restart the current server node.
     * <p>
     * Implementation: It flushes the current configuration and exits the VM with the restart exit code after a short
     * delay.
     * </p>
     */
    public static void restartThisServerNode() {
        try {

            // Without the property Integer.valueOf throws NumberFormatException, which the catch
            // below logs at debug level, so no restart happens.
            int exitCode = Integer.valueOf(System.getProperty("restart.exitcode"));

            SystemEventLog.ServerRestarted.log();

            // provide information about who want to restart
            UserManager um = UserManager.getInstance();
            UserAccount currentUserAccount = um.getCurrentUserAccount();
            // When the call runs as the privileged account, the ID from
            // getCurrentUserAccountID(null) is used instead, so a real user behind it is recorded
            // where one exists.
            if (currentUserAccount != null && currentUserAccount.getID() == UserManager.PRIVILEGED_ACCOUNT_ID) {
                currentUserAccount = null;
                GUID userID = um.getCurrentUserAccountID(null);
                if (userID != null && userID != UserManager.PRIVILEGED_ACCOUNT_ID) {
                    currentUserAccount = um.getUserAccount(userID);
                }
            }
            // Nothing is recorded when no user is found, or only the privileged account.
            if (currentUserAccount != null && currentUserAccount.getID() != UserManager.PRIVILEGED_ACCOUNT_ID) {
                Properties applicationStart = ServerPluginManager.getInstance().getStartProperties();
                applicationStart.setProperty(INITIATOR, currentUserAccount.getDisplayName());
                applicationStart.setProperty(INITIATOR_ID, currentUserAccount.getID().toString());
            }

            // The exit runs on a separate thread, so this method returns to its caller before the
            // VM ends.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Flushes the configuration before the exit; a failure here does not stop
                        // the restart.
                        ConfigurationManager.getInstance().getCurrent().flush();
                    } catch (Throwable ignore) {
                        // ignore
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // Interrupting this thread during the delay cancels the exit.
                        return;
                    }
                    LogManager.getConfigLogger().status("Restarting server!");
                    System.exit(exitCode);
                }
            });
            t.start();
        } catch (Exception e) {
            // Failures before the thread starts, such as a missing exit code, only reach the debug
            // log, and the node keeps running.
            LogManager.getConfigLogger().debug(e);
        }
    }
}
