/*
 * Two fixed arrays of device model strings, filled once when the class loads, for matching a model
 * against them.
 */
package app.ble;

public class DeviceModels {
    public static String[] legacyModels;
    public static String[] newModels;

    static {
        DeviceModels.legacyModels = new String[] {"Mi-4c", "MI 4S", "vivo X5L", "vivo X5Pro D"};
        DeviceModels.newModels = new String[] {"D101", "D10E", "D107", "D10A", "D401", "D502", "D801", "DB04", "D503", "DA05", "DB01", "D204"};
    }
}
