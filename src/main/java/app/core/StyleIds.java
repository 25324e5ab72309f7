package app.core;

// Константы идентификаторов ресурсов.
public final class StyleIds {
    /**
     * Both must equal the generated style ids; stale values point to other styles.
     */
    public static final int styleResId = 2131558400;
    public static final int themeResId = 2131558402;
}
