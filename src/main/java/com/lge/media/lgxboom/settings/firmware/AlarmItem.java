/*
 * One firmware module of the speaker (TOUCH, SUB, DJ Sound, MICOM, MAIN ...). The speaker lists
 * its modules in 0C/00 and describes each in 0C/01 (six text fields that the update server asks
 * for); the update check copies a module and adds what the server offers for it (download URL,
 * version, size, image name, request code and directory), and the download fills in the local
 * file path.
 */
package com.lge.media.lgxboom.settings.firmware;

public class AlarmItem {
    public String name;
    public int id;
    public String productId;
    public String modelName;
    public String fwType;
    public String imageVersion;
    public String deviceId;
    public String countryCode;
    public String labelText;
    /** Set when the update server offers a newer image for the module. */
    public boolean checked;
    public String downloadUrl;
    public String size;
    public String imageName;
    public String codes;
    public String imageDir;
    public String filePath;

    public AlarmItem(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public AlarmItem(AlarmItem module, String downloadUrl, String imageVersion, String size, String imageName, String codes, String imageDir) {
        this(module.name, module.id);
        this.productId = module.productId;
        this.modelName = module.modelName;
        this.fwType = module.fwType;
        this.deviceId = module.deviceId;
        this.countryCode = module.countryCode;
        this.labelText = module.labelText;
        this.downloadUrl = downloadUrl;
        this.imageVersion = imageVersion;
        this.size = size;
        this.imageName = imageName;
        this.codes = codes;
        this.imageDir = imageDir;
    }
}
