/*
 * Base class for keyed preferences: subclasses hold the value and call notifyListeners, which
 * calls listeners directly on the owner thread or posts a PreferenceChangeRunnable to the UI
 * thread of the static Activity given to setContext.
 */
package com.mivovan.prefs;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

abstract public class Preference {
    String key;
    String summary;
    /**
     * Set to the constructing thread, and replaced by PreferenceStore.addPreference with the
     * store's thread.
     */
    Thread ownerThread;
    Vector listeners;
    boolean enabled;

    static Activity	context;

    public Preference( String key, String summary, boolean enabled ) {
        this.key     = key;
        this.summary = summary;
        this.enabled = enabled;

        this.ownerThread = Thread.currentThread();
        this.listeners = new Vector();
    }

    public Preference( String key, boolean enabled ) {
        this( key, "", enabled );
    }    
    
    protected void notifyListeners( int changeType ) {
        if( Thread.currentThread() == ownerThread ) {
            // Iterates over a copy so a listener may add or remove listeners during the callback.
            for( Iterator iter = (new Vector( listeners )).iterator(); iter.hasNext(); ) {
                PreferenceListener listener = (PreferenceListener)iter.next();

                listener.onPreferenceChanged( this, changeType );
            }
        }
        else {
            // Needs setContext to have been called first; the runnable calls notifyListeners again
            // on the UI thread.
            PreferenceChangeRunnable r = new PreferenceChangeRunnable( this, this, changeType );

            context.runOnUiThread( r );
        }
    }

    public void setOwnerThread( Thread t ) {
        this.ownerThread = t;
    }
    
    public void setKey( String key ) {
        this.key = key;
    }
    
    /**
     * Default is an empty list; subclasses with fixed values override it.
     */
    public ArrayList getChoices() {
        return new ArrayList();
    }

    public String getKey() { return key; }
    public String getSummary() { return summary; };
    public boolean isEnabled() { return enabled; };

    public static void setContext( Activity context ) {
        // Activity used to post notifications from other threads to the UI thread
        Preference.context = context;
    }
    
    abstract public String getValue();
    abstract public void setValue( String value );

    public void addListener( PreferenceListener l ) {
        synchronized( this ) {
            listeners.add( l );
        }
    }

    public void removeListener( PreferenceListener l ) {
        synchronized( this ) {
            listeners.remove( l );
        }
    }    
}
