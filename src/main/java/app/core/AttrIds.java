package app.core;

// Константы идентификаторов аттрибутов.
public final class AttrIds {
    /**
     * Must equal the generated attribute id; a stale value points to another resource.
     */
    public static final int attrResId = 2130771994;
}
