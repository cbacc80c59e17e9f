package app;

/**
 * Marker interface.
 */
public interface SettingsMarker {


}
