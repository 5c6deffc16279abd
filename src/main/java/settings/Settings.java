package settings;

/**
 * What SettingsBase.getSettings hands out; it holds no settings, and getSettings gives none.
 */
public class Settings {
}
