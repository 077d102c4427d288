/*
 * Carries a change code to the UI thread and replays notifyListeners on the target while holding
 * its lock.
 */
package com.mivovan.prefs;

public class PreferenceChangeRunnable implements Runnable
{
    Preference target;
    int        changeType;
    final Preference owner;

    public PreferenceChangeRunnable( Preference owner, Preference target, int changeType ) {
        this.owner      = owner;
        this.target     = target;
        this.changeType = changeType;
    }

    public void run() {
        synchronized( target ) {
            target.notifyListeners( changeType );
        }
    }
}
