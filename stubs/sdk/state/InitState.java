// Stand-in for an R8-renamed class of the Douyin OpenSDK: the SDK init flag.
package state;

public final class InitState {
    public static volatile boolean initialized;

    private InitState() {}
}
