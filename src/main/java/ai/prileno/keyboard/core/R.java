package ai.prileno.keyboard.core;

public final class R {
    private R() {}
}
