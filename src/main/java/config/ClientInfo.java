package config;

/** What the app tells the server about itself and the device with each card request. */
public class ClientInfo {
    private String appVersion;
    private String userId;
    private String osVersion;
    private String deviceModel;
    private String language;
    private String timeZone;
    private String readerType;
    private device.DeviceInfo deviceInfo;

    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public String getReaderType() { return readerType; }
    public void setReaderType(String readerType) { this.readerType = readerType; }
    public device.DeviceInfo getDeviceInfo() { return deviceInfo; }
    public void setDeviceInfo(device.DeviceInfo deviceInfo) { this.deviceInfo = deviceInfo; }
}
