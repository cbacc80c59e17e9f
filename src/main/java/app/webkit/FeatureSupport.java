/*
 * Describes a feature by its name and whether it is enabled.
 */
package app.webkit;

public interface FeatureSupport {
    String getFeatureName();

    boolean isEnabled();
}
