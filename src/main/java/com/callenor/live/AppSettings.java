/*
 * Settings named "main", loaded at construction, with streamOnLaunch false by default.
 */
package com.callenor.live;

class AppSettings extends BaseSettings {
    public boolean streamOnLaunch = false;

    AppSettings() {
        super("main");
        loadSettings();
    }
}
