package com.talterix.ble.common;

/**
 * Result of a power (FTP) test as the bike sends it (message id 15); BikeData keeps the latest one.
 * Its payload has the same readings as a power-test stream sample (id 27).
 */
public class PowerTestData extends PowerTestStreamData
{
}
