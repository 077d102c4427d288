/*
 * Click listener whose onClick ignores both the view and its owner and does nothing.
 */
package com.mivovan.eyester;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final Eyester owner;

    EmptyClickListener(Eyester owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {}
}
