package uts.sdk.modules.androidUtils;

public final class R {
    private R() {}
}
