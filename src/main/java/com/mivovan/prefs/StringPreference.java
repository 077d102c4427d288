/*
 * Preference holding a free-form string with its default.
 */
package com.mivovan.prefs;

public class StringPreference extends Preference
{
    String value, defaultValue;

    public StringPreference( String key, String defaultString, boolean enabled ) {
        super( key, enabled );
        value             = defaultString;
        this.defaultValue = defaultString;
    }

    public String getValue() {
        synchronized( this ) {
            return value;
        }
    }

    public void setValue( String value ) {
        synchronized( this ) {
            // Compares references, so a distinct String object reports 3 even with equal text;
            // only the same object gives 1.
            int change = (this.value != value) ? 3 : 1;

            this.value = value;

            notifyListeners( change );
        }
    }    
}
