/*
 * Integer preference with a default, a stored range and a current value, exchanged as text through
 * Integer.toString and Integer.parseInt.
 */
package com.mivovan.prefs;

public class IntPreference extends Preference
{
    /**
     * min and max are only returned by getMin and getMax; setCurrent accepts any int.
     */
    int min, max, defaultValue, current;

    public IntPreference( String key, int min, int max,
                          int defaultValue, boolean enabled ) {
        this( key, "", min, max, defaultValue, enabled );
    }
 
    public IntPreference( String key, String summary, int min, int max,
                          int defaultValue, boolean enabled ) {
        super( key, summary, enabled );
        this.min          = min;
        this.max          = max;
        this.defaultValue = defaultValue;
        this.current      = defaultValue;
    }

    public String getValue() {
        synchronized( this ) {
            return Integer.toString( current );
        }
    }

    public void setValue( String value ) {
        try {
            // Unparseable text, such as "12.5" or an empty string, is ignored and triggers no
            // notification.
            setCurrent( Integer.parseInt( value ) );
        }
        catch( NumberFormatException e ) {
            // ignore
        }
    }    
    
    public int getCurrent() {
        synchronized( this ) {
            return current;
        }
    }

    public void setCurrent( int current ) {
        synchronized( this ) {
            // Listeners see 3 when the value differs and 1 when the same value is set again.
            int change = (this.current != current) ? 3 : 1;

            this.current = current;

            notifyListeners( change );
        }
    }

    public int getMin() {
        synchronized( this ) {
            return min;
        }
    }

    public int getMax() {
        synchronized( this ) {
            return max;
        }
    }
}
