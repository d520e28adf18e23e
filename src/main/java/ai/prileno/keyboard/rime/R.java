package ai.prileno.keyboard.rime;

public final class R {
    private R() {}
}
