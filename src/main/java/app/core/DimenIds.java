package app.core;

// Константы идентификаторов ресурсов.
public final class DimenIds {
    /**
     * Must equal the generated dimension id; a stale value points to another resource.
     */
    public static final int dimenResId = 2131165327;
}
