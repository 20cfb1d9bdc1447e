package top.evtaren.client;

public final class R {
    private R() {}
}
