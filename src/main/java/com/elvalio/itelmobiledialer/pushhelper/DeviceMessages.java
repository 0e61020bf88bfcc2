/*
 * Holds one device family's settings prompt: the dialog title, a message format string, the button
 * label, and the package and activity class of the settings screen to open. PushStaticData fills
 * the instances and the dialog classes read them.
 */
package com.elvalio.itelmobiledialer.pushhelper;

public class DeviceMessages {

    private String deviceHeader;
    private String appTypeName;// this is the app activity name on the device e.g: Smart Cleanup
    private String packageName;
    private String actvityName;
    /**
     * A String.format pattern with one %s that ShowSingleDialog fills with the app name.
     */
    private String messagebody;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActvityName() {
        return actvityName;
    }

    public void setActvityName(String actvityName) {
        this.actvityName = actvityName;
    }

    public String getMessagebody() {
        return messagebody;
    }

    public void setMessagebody(String messagebody) {
        this.messagebody = messagebody;
    }

    public String getAppTypeName() {
        return appTypeName;
    }

    public void setAppTypeName(String appTypeName) {
        this.appTypeName = appTypeName;
    }

    public String getDeviceHeader() {
        return deviceHeader;
    }

    public void setDeviceHeader(String deviceHeader) {
        this.deviceHeader = deviceHeader;
    }
}
