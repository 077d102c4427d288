/*
 * Single-choice preference that keeps its own copy of the allowed strings, the selected entry and
 * a fallback initial value. Construction and setChoices both reconcile the selection against the
 * list, select only accepts listed entries, and each accepted change or list swap is reported to
 * listeners with a change code.
 */
package com.mivovan.prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ListPreference extends Preference
{
    String selected, initialValue;
    ArrayList choices;

    public ListPreference( String key, ArrayList choices, String initial, boolean enabled ) {
        super( key, enabled );

        // The first choice is the default selection; with no choices the initial string is taken
        // as is.
        if( choices.size() > 0 ) {
            selected = new String((String)choices.get(0));
        }
        else {
            selected = initial;
        }

        this.choices = new ArrayList();

        for( int i = 0; i < choices.size(); i++ ) {
            this.choices.add( new String((String)choices.get(i)) );

            // Initial wins only if it is one of the choices: choices a,b with initial c select a,
            // and initialValue becomes a too.
            if( initial.equals( choices.get(i) ) ) {
                selected = initial;
            }
        }

        initialValue = selected;
    }

    public ListPreference( String key, String[] choices, String initial, boolean enabled ) {
        this( key, new ArrayList( Arrays.asList( choices ) ), initial, enabled );
    }       

    public String getValue() {
        synchronized( this ) {
            return selected;
        }
    }

    public void setValue( String value ) {
        select( value );
    }

    public void setChoices( ArrayList choices ) {
        synchronized( this ) {
            // An equal list is a no-op with no notification.
            if( !this.choices.equals( choices ) ) {
                String selectedOld = selected;
                selected = null;

                String initValue = initialValue;
                initialValue = null;

                this.choices.clear();
                for( Iterator iter = choices.iterator(); iter.hasNext(); ) {
                    String s = (String)iter.next();
                    this.choices.add( new String( s ) );
                }

                // The old selection and initial value survive only if they are present in the new
                // list.
                for( int i = 0; i < this.choices.size(); i++ ) {
                    if( this.choices.get( i ).equals( selectedOld ) ) {
                        selected = selectedOld;
                    }
                    if( this.choices.get( i ).equals( initValue ) ) {
                        initialValue = initValue;
                    }
                }

                if( (initialValue == null) && (this.choices.isEmpty() == false) ) {
                    initialValue = (String)this.choices.get( 0 );
                }

                // If the old selection vanished it falls back to initialValue and reports 6,
                // otherwise 4; with an empty new list both end up null.
                int change;

                // change type: 6 when the selection had to be reset, 4 otherwise
                if( selected == null ) {
                    selected = initialValue;
                    change   = 6;
                }
                else {
                    change = 4;
                }

                notifyListeners( change );
            }
        }
    }

    public String getSelected() {
        synchronized( this ) {
            return selected;
        }
    }
    
    public ArrayList getChoices() {
        synchronized( this ) {
            // Returns a copy so callers cannot alter the internal list.
            ArrayList a = new ArrayList();

            for( Iterator iter = choices.iterator(); iter.hasNext(); ) {
                String item = (String)iter.next();

                a.add( new String( item ) );
            }

            return a;
        }
    }

    public void select( String selected ) {
        synchronized( this ) {
            int change = ((this.selected.equals( selected ) == false) ? 3 : 1);

            // With choices present, a value not in the list is silently ignored; with none, any
            // value is accepted.
            if( choices.size() != 0 ) {
                for( int i = 0; i < choices.size(); i++ ) {
                    if( selected.equals( choices.get( i ) ) ) {
                        this.selected = selected;
                        notifyListeners( change );
                        break;
                    }
                }
            }
            else {
                this.selected = selected;
                notifyListeners( change );
            }
        }
    }
}
