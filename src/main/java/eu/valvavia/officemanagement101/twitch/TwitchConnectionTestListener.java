/*
 * Reports the outcome of a connection attempt through two optional callbacks, each run at most
 * once. The connected callback runs on the first connect event. The failed callback runs on the
 * first disconnect or failed connect attempt, but only if no connect has happened first. So once a
 * connection succeeds, later disconnects are not treated as failures.
 */
package eu.valvavia.officemanagement101.twitch;

import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.ConnectAttemptFailedEvent;
import org.pircbotx.hooks.events.ConnectEvent;
import org.pircbotx.hooks.events.DisconnectEvent;

public class TwitchConnectionTestListener extends ListenerAdapter {

    private TwitchManager twitchManager;
    private Runnable connectedRunnable;
    private Runnable failedRunnable;
    /**
     * These flags hold the once-only rule for the listener's whole life; nothing resets them, so a
     * second connect or failure after the first never runs a callback again.
     */
    private boolean connectedRunnableActivated;
    private boolean failedRunnableActivated;

    public TwitchConnectionTestListener(TwitchManager twitchManager, Runnable connectedRunnable, Runnable failedRunnable) {

        this.twitchManager = twitchManager;
        this.connectedRunnable = connectedRunnable;
        this.failedRunnable = failedRunnable;
        connectedRunnableActivated = false;
        failedRunnableActivated = false;

    }

    @Override
    public void onConnect(ConnectEvent event) {
        // The flag is set before the callback runs, so an event fired again from inside the
        // callback cannot run it twice.
        if (!connectedRunnableActivated) {
            if (connectedRunnable != null) {
                connectedRunnableActivated = true;
                connectedRunnable.run();
            }
        }
    }

    // Runs the failure callback once, unless a connection already succeeded
    @Override
    public void onDisconnect(DisconnectEvent event) {
        if (!connectedRunnableActivated && !failedRunnableActivated) {
            if (failedRunnable != null) {
                failedRunnableActivated = true;
                failedRunnable.run();
            }
        }
    }

    @Override
    public void onConnectAttemptFailed(ConnectAttemptFailedEvent event) {
        // Same rule as onDisconnect, so a failed attempt followed by a disconnect still runs the
        // failure callback just once.
        if (!connectedRunnableActivated && !failedRunnableActivated) {
            if (failedRunnable != null) {
                failedRunnableActivated = true;
                failedRunnable.run();
            }
        }
    }
}
