/*
 * Float preference with a default, a stored range and a current value, exchanged as text through
 * Float.toString and Float.parseFloat.
 */
package com.mivovan.prefs;

public class FloatPreference extends Preference
{
    /**
     * min and max are only reported by getMin and getMax; setCurrent stores any value without
     * checking them.
     */
    float min, max, defaultValue, current;

    public FloatPreference( String key, float min, float max,
                            float defaultValue, boolean enabled ) {
        this ( key, "", min, max, defaultValue, enabled );
    }
    
    public FloatPreference( String key, String summary, float min, float max,
                            float defaultValue, boolean enabled ) {
        super( key, summary, enabled );
        this.min          = min;
        this.max          = max;
        this.defaultValue = defaultValue;
        this.current      = defaultValue;
    }

    public String getValue() {
        synchronized( this ) {
            return Float.toString( current );
        }
    }
    
    public void setCurrent( float current ) {
        synchronized( this ) {
            // Reports 3 on change and 1 otherwise; NaN never equals itself, so setting NaN always
            // reports 3.
            int change = ((this.current != current) ? 3 : 1);

            this.current = current;

            notifyListeners( change );
        }
    }

    public void setValue( String current ) {
        try {
            // Text that does not parse leaves the value unchanged and sends no notification.
            setCurrent( Float.parseFloat( current ) );
        }
        catch( NumberFormatException e ) {
            // ignore
        }
    }    
    
    public float getCurrent() {
        synchronized( this ) {
            return current;
        }
    }

    public float getMin() {
        synchronized( this ) {
            return min;
        }
    }

    public float getMax() {
        synchronized( this ) {
            return max;
        }
    }
}
