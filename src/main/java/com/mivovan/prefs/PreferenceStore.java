/*
 * Registry of preferences keyed by name that persists them as strings in a private
 * SharedPreferences file. The constructor sets the static Activity that preferences use for
 * UI-thread notifications, and addPreference ties each preference to the store's creating thread;
 * save and load walk the enabled entries through getKey, getValue and setValue.
 */
package com.mivovan.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class PreferenceStore
{
    HashMap   preferences;
    String    name;
    Thread    ownerThread;

    public PreferenceStore(String name, Activity context) {
        Preference.setContext(context);
        preferences = new HashMap();
        ownerThread = Thread.currentThread();
        this.name   = name;
    }

    public Preference getPreference(String key) {
        synchronized( this ) {
            return (Preference)preferences.get( key );
        }
    }

    /**
     * Returns the live map, not a copy, so callers see and can alter the store's contents.
     */
    final public HashMap getPreferences() {
        synchronized( this ) {
            return preferences;
        }
    }

    public void save( Activity context ) {
        SharedPreferences sp = context.getSharedPreferences("EyesterConfig", Context.MODE_PRIVATE); 
        SharedPreferences.Editor spe = sp.edit();
        
        for( Iterator i = preferences.values().iterator(); i.hasNext(); ) {
            Preference p = (Preference)i.next();
           
            if( p.isEnabled() ) {
                // Disabled preferences are neither written here nor read back in load.
                spe.putString( p.getKey(), p.getValue() );
            }
        }
        
        // commit writes synchronously before returning.
        spe.commit();
    }

    public void addListenerToAll( PreferenceListener l ) {
        synchronized( this ) {
            for( Iterator i = preferences.values().iterator(); i.hasNext(); ) {
                Preference p = (Preference)i.next();

                p.addListener( l );
            }
        }
    }

    public void addPreference( Preference p ) {
        synchronized( this ) {
            p.setOwnerThread( ownerThread );
            // A preference with an existing key replaces the earlier one.
            preferences.put( p.getKey(), p );
        }
    }

    public Vector findByPrefix( String prefix ) {
        Vector v = new Vector();

        for( Iterator i = preferences.values().iterator(); i.hasNext(); ) {
            Preference p = (Preference)i.next();

            // Prefix "cam." matches keys like "cam.width"; an empty prefix matches every key.
            if( p.getKey().startsWith( prefix ) ) {
                v.add( p );
            }
        }
        
        return v;
    }

    public void load( Activity context ) {
        SharedPreferences sp = context.getSharedPreferences("EyesterConfig", Context.MODE_PRIVATE); 
        
        for( Iterator i = preferences.values().iterator(); i.hasNext(); ) {
            Preference p = (Preference)i.next();
           
            if( p.isEnabled() ) {
                String current, settings;
                
                current  = p.getValue();
                // The current value is the default, so a missing key reads back unchanged.
                settings = sp.getString( p.getKey(), current );
                
                // Only differing values reach setValue, so loading an unchanged setting fires no
                // listener.
                if( !settings.equals( current ) ) {
                    p.setValue( settings );
                }
            }
        }
    }

    public void removeListenerFromAll( PreferenceListener l ) {
        synchronized( this ) {
            for( Iterator i = preferences.values().iterator(); i.hasNext(); ) {
                Preference p = (Preference)i.next();

                p.removeListener( l );
            }
        }
    }
}
