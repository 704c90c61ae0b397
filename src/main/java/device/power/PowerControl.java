package device.power;

/**
 * Switches individual power outputs on or off; turnAllOff switches all four off.
 */
public interface PowerControl {
    void setAuxPower(boolean p0);

    void setLightPower(boolean p0);

    void setMainPower(boolean p0);

    void setSensorPower(boolean p0);

    void turnAllOff();
}
