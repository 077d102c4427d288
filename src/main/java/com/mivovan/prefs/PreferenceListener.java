/*
 * Callback receiving the changed preference and its change code from notifyListeners.
 */
package com.mivovan.prefs;

public interface PreferenceListener
{
    public void onPreferenceChanged( Preference pref, int changeType );
}
