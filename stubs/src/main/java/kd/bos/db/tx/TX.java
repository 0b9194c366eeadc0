// Stand-in of the host platform: transaction scopes, plain handles here.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle();
    }
}
