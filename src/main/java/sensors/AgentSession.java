/*
 * Holds the single bus object, created when the class loads, that every EventBus accessor returns.
 */
package sensors;

/**
 * The session fragments register on for app events. It holds the one EventBus instance that every
 * bus name returns.
 */
public class AgentSession extends EventBus {

    private static final AgentSession INSTANCE = new AgentSession();

    public static AgentSession getInstance() {
        return INSTANCE;
    }
}
