/*
 * Boolean preference whose value travels as the strings "on" and "off", with changes reported to
 * listeners through the base class.
 */
package com.mivovan.prefs;

import java.util.ArrayList;
import java.util.Locale;

public class BooleanPreference extends Preference
{
    boolean checked, defaultValue;

    public BooleanPreference( String key, boolean checked, boolean enabled ) {
        super( key, enabled );
        this.defaultValue = checked;
        this.checked      = checked;
    }

    public String getValue() {
        synchronized( this ) {
            return checked ? "on" : "off";
        }
    }
    
    public void setValue( String checked ) {
        // Locale.ENGLISH keeps case folding independent of the device locale, so "TRUE" or "Yes"
        // still match; every other string sets false.
        checked = checked.toLowerCase( Locale.ENGLISH ); 
        setChecked( checked.equals( "on" ) || checked.equals( "yes" ) ||
                    checked.equals( "true" ) );
    }

    public void setChecked( boolean checked ) {
        synchronized( this ) {
            // change type: 3 when the value changed, 1 when it stayed the same
            int change = ((this.checked != checked) ? 3 : 1);

            this.checked = checked;

            notifyListeners( change );
        }
    }

    public boolean isChecked() {
        synchronized( this ) {
            return checked;
        }
    }

    /**
     * Lists exactly the two strings getValue produces, so a chosen entry can be fed straight back
     * to setValue.
     */
    public ArrayList getChoices() {
        ArrayList a = new ArrayList();

        a.add( "on" );
        a.add( "off" );

        return a;
    }
}
