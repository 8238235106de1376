/*
 * Collects the client details for a card request through plain setters. Nothing is validated or
 * derived here, so any field left unset stays null.
 */
package config;

/** What the app tells the server about itself and the device with each card request. */
public class ClientInfo {
    private String appVersion;
    private String userId;
    private String osVersion;
    private String deviceModel;
    private String language;
    private String timeZone;
    /**
     * This is a plain text reader type stored alongside the structured device info.
     */
    private String readerType;
    /**
     * Describes the USB reader and the ATR of the card on it, as built by DeviceInfo.from or
     * DeviceInfo.empty.
     */
    private device.DeviceInfo deviceInfo;

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public void setLanguage(String language) { this.language = language; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public void setReaderType(String readerType) { this.readerType = readerType; }
    public void setDeviceInfo(device.DeviceInfo deviceInfo) { this.deviceInfo = deviceInfo; }
}
