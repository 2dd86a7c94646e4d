/*
 * Concrete wrapper of a managed connection and its parent pool entry. It calls init once the
 * superclass is set up, and its overrides just delegate upward.
 */
package sensors;

@Deprecated
public class DecoratedConnection extends AbstractDecoratedConnection {
    protected DecoratedConnection(ManagedConnection connection, AbstractPoolEntry parent) {
        super(connection, parent);
        this.init();
    }

    @Override
    protected SocketInfo getSocket() {
        return super.getSocket();
    }

    @Override
    protected AbstractPoolEntry getParent() {
        return super.getParent();
    }

    @Override
    protected void closeParent() {
        super.closeParent();
    }
}
