package com.mivovan.eyester;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mivovan.prefs.BooleanPreference;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceListener;

import java.util.Locale;

/**
 * Button that represents a preference's value. On typical ChoiceButtons
 * (initialized with {@link #ChoiceButton(Context, Preference, String)}), the
 * preference will be set to the represented value whenever the button is
 * pressed. The button registers itself as a listener of its preference while
 * it is attached to a window.
 */
public class ChoiceButton extends ImageButton implements View.OnClickListener,
    PreferenceListener {
  String value;
  Preference group;

  public ChoiceButton( Context context, Preference group, String value ) {
    super( context );
    
    String resValueName;
    if (group instanceof BooleanPreference) {
      // Create a compound key name like "<key>_<value>" for BooleanPreferences.
      resValueName = new StringBuilder( String.valueOf( group.getKey() ) ).append( "_" )
          .append( value ).toString().toLowerCase( Locale.ENGLISH );
    } else {
      // Typical drawables have the same name as the value, converted to
      // lower-case
      resValueName = value.toLowerCase( Locale.ENGLISH );
    }
    // Drawable names are "ic_button_" plus the lower-cased value, e.g. value "Sepia" gives
    // "ic_button_sepia" and its pressed variant "ic_button_sepia_selected".
    String resName = "ic_button_" + resValueName;
    
    Drawable stateDrawable = loadDrawable( resName );
    Drawable selectedDrawable = loadDrawable( resName + "_selected" );
    initStates( group, value, stateDrawable, selectedDrawable );
  }

  /** Load the drawable with the given name, otherwise return a default icon. */
  private Drawable loadDrawable( String resName ) {
    Drawable stateDrawable;
    try {
      // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws NotFoundException,
      // so a missing icon falls back to the default one below.
      int drawableId = getResources().getIdentifier( resName, "drawable",
          getContext().getPackageName() );
      stateDrawable = getResources().getDrawable( drawableId );
    } catch( Resources.NotFoundException ex ) {
      stateDrawable = getResources().getDrawable(
          R.drawable.ic_button_borderbrowser
          );
    }
    return stateDrawable;
  }
  
  /**
   * Takes a ready-made drawable and skips resource lookup by name.
   */
  public ChoiceButton( Context context, Preference group, String value,
      StateListDrawable drawable ) {
    super( context );
    bind( group, value, drawable );
  }

  public void register() {
    setOnClickListener( this );
    group.addListener( this );
  }
  public void unregister() {
    setOnClickListener( null );
    group.removeListener( this );
  }

  @Override  
  public void onPreferenceChanged( Preference group, int result ) {
  }

  /** Build a StateListDrawable from the default and selected drawables and bind it */
  void initStates( Preference group, String value,
      Drawable defaultState, Drawable pressed ) {  
    StateListDrawable stateList = new StateListDrawable();
    // Order matters: StateListDrawable uses the first matching state, so the selected entry must
    // precede the wildcard, which matches everything.
    stateList.addState( new int[] { android.R.attr.state_selected }, pressed );
    stateList.addState( StateSet.WILD_CARD, defaultState );
    
    bind( group, value, stateList );
  }
  
  /** Store value and preference, and show the given drawable as the button image */
  void bind( Preference group, String value, StateListDrawable stateList ) {
    this.value = value;
    this.group = group;

    setImageDrawable( stateList );
    setScaleType( ImageView.ScaleType.FIT_XY );
    // Transparent background and zero padding let the image fill the whole button with FIT_XY.
    setBackgroundColor( 0 );
    setPadding( 0, 0, 0, 0 );
  }

  String getRepresentedValue() { return value; }
  String getTranslatedValue() {
    // Find the "string/value" resource, where « value » is the
    // ChoiceButton's value (toLowerCase).
    int valId = getResources().getIdentifier(
        value.toLowerCase( Locale.ENGLISH ), "string",
        getContext().getPackageName()
        );
    // Throws Resources.NotFoundException when no string resource matches the lower-cased value,
    // since getIdentifier then yields 0.
    return getResources().getString( valId );
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Listener registration is tied to window attachment so a detached button is not kept
    // referenced by its preference.
    register();
  }
  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    unregister();
  }

  @Override
  public void onClick( View v ) {
    // Clicking only writes the value; visual state changes come through the preference's
    // listeners.
    group.setValue( value );
  }
};
