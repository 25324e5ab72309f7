package app.core;

// Константы идентификаторов цветов.
public final class ColorIds {
    /**
     * Must equal the generated color id; a stale value points to another resource.
     */
    public static final int colorResId = 2131034114;
}
