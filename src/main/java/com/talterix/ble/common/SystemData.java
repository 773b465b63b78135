/*
 * Holds the device's user settings in memory. Each of the seven settings has its own enum type and
 * a matching DEFAULT_ constant, and the constructor copies every default into the current-value
 * field for that setting. After construction each setting is read and replaced only through its
 * getter and setter, and no setting depends on another. The defaults are final instance fields
 * rather than static ones, so they are reached through an instance.
 */
package com.talterix.ble.common;

public class SystemData {

    public enum languages {
        ENGLISH,
        SPANISH,
        GERMAN,
        ITALIAN,
        FRENCH,
        DUTCH,
        PORTUGES
    }
    /**
     * A final field, so it cannot be reassigned; later changes to the language go into the
     * current-value field instead.
     */
    public final languages DEFAULT_LANGUAGE = languages.ENGLISH;

    public enum weightUnits {
        METRIC,
        IMPERIAL
    }
    public final weightUnits DEFAULT_WEIGHT_UNITS = weightUnits.METRIC;

    public enum distanceUnits {
        METRIC,
        IMPERIAL
    }
    public final  distanceUnits DEFAULT_DISTANCE_UNITS = distanceUnits.METRIC;

    public enum frontLEDMode {
        FRONT_LED_OFF,
        FRONT_LED_ON
    }
    public final frontLEDMode DEFAULT_FRONT_LED_MODE = frontLEDMode.FRONT_LED_ON;


    public enum cbcModes {
        CBC_5_ZONES,
        CBC_3_ZONES
    }
    public final cbcModes DEFAULT_CBC_MODE = cbcModes.CBC_5_ZONES;


    public enum qrCodeDisplay {
        SHOW_QR_CODE_ON_STARTUP,
        DO_NOT_SHOW_QR_CODE_ON_STARTUP
    }
    public final qrCodeDisplay DEFAULT_SHOW_QR_CODE_ON_STARTUP = qrCodeDisplay.SHOW_QR_CODE_ON_STARTUP;


    public enum displayModes {
        // Black text on white background
        BLACK_ON_WHITE,

        // White text on black background
        WHITE_ON_BLACK
    }
    public final displayModes DEFAULT_DISPLAY_MODE = displayModes.BLACK_ON_WHITE;



    public final double DEFAULT_K_FACTOR = 1.5;

    // Current values
    private displayModes _displayModes;
    /**
     * Each current-value field holds its default until its setter is called.
     */
    private cbcModes _cbcModes;
    private distanceUnits _distanceUnits;
    private frontLEDMode _frontLEDMode;
    private languages _languages;
    private qrCodeDisplay _qrCodeDisplay;
    private weightUnits _weightUnits;



    /**
     * Each current-value field is assigned here from its default, so a new setting field needs its
     * own line here; without one it starts as null, which its getter would return.
     */
    public SystemData() {

        _cbcModes = DEFAULT_CBC_MODE;
        _displayModes = DEFAULT_DISPLAY_MODE;
        _distanceUnits = DEFAULT_DISTANCE_UNITS;
        _frontLEDMode = DEFAULT_FRONT_LED_MODE;
        _languages = DEFAULT_LANGUAGE;
        _qrCodeDisplay = DEFAULT_SHOW_QR_CODE_ON_STARTUP;
        _weightUnits = DEFAULT_WEIGHT_UNITS;


    }

    public cbcModes get_cbcModes() {
        return _cbcModes;
    }

    /**
     * Stores the given value as it is, with no check for null, and the same holds for every setter
     * below.
     */
    public void set_cbcModes(cbcModes _cbcModes) {
        this._cbcModes = _cbcModes;
    }

    public displayModes get_displayModes() {
        return _displayModes;
    }

    public void set_displayModes(displayModes _displayModes) {
        this._displayModes = _displayModes;
    }

    public distanceUnits get_distanceUnits() {
        return _distanceUnits;
    }

    public void set_distanceUnits(distanceUnits _distanceUnits) {
        this._distanceUnits = _distanceUnits;
    }

    public frontLEDMode getFrontLEDMode() {
        return _frontLEDMode;
    }

    public void setFrontLEDMode(frontLEDMode _frontLEDMode) {
        this._frontLEDMode = _frontLEDMode;
    }

    public languages get_languages() {
        return _languages;
    }

    public void set_languages(languages _languages) {
        this._languages = _languages;
    }

    public qrCodeDisplay getQrCodeDisplay() {
        return _qrCodeDisplay;
    }

    public void setQrCodeDisplay(qrCodeDisplay _qrCodeDisplay) {
        this._qrCodeDisplay = _qrCodeDisplay;
    }

    public weightUnits getWeightUnits() {
        return _weightUnits;
    }

    public void setWeightUnits(weightUnits _weightUnits) {
        this._weightUnits = _weightUnits;
    }

}
