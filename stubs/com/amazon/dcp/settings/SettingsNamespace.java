/*
 * Stand-in for the device's DCP settings namespaces: settings of the whole device, of one app, and
 * the default one.
 */
package com.amazon.dcp.settings;

public enum SettingsNamespace {
    DeviceGlobal,
    AppLocal,
    Default
}
