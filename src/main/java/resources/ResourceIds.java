/*
 * Holds one theme resource identifier as a compile-time constant.
 */
package resources;

public final class ResourceIds {
    public static final int themeId = 2131755710;
}
