package com.ralmenex.driver.stubs;

/**
 * The three stand-in servers the app talks to, started together: the dispatch API over HTTPS, the
 * GDriver TCP push server and the IPS tracking server. Start them inside a Robolectric run: the
 * dispatch server's TLS needs the Conscrypt provider Robolectric installs.
 */
public final class StandIns {
    public final IpsServer ips;
    public final GDriverServer gdriver;
    public final DispatchServer dispatch;

    private StandIns(IpsServer ips, GDriverServer gdriver, DispatchServer dispatch) {
        this.ips = ips;
        this.gdriver = gdriver;
        this.dispatch = dispatch;
    }

    public static StandIns start() throws Exception {
        IpsServer ips = new IpsServer();
        DispatchServer[] dispatch = new DispatchServer[1];
        GDriverServer gdriver = new GDriverServer(session -> dispatch[0].isSession(session));
        dispatch[0] = new DispatchServer(gdriver, ips);
        return new StandIns(ips, gdriver, dispatch[0]);
    }

    public void stop() throws Exception {
        dispatch.stop();
        gdriver.stop();
        ips.stop();
    }
}
