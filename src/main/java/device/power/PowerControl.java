/*
 * Switches four power lines on or off, or all off together.
 */
package device.power;

public interface PowerControl {
    void setAuxPower(boolean on);

    void setLightPower(boolean on);

    void setMainPower(boolean on);

    void setSensorPower(boolean on);

    void turnAllOff();
}
