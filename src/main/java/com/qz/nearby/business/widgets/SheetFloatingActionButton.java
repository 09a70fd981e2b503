/*
 * Gives MaterialSheetFab a FloatingActionButton it can drive through AnimatedFab. show and hide
 * just set translation and visibility directly, without any animation of their own.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * The floating action button that MaterialSheetFab morphs into its sheet: shown at the given
 * translation, hidden while the sheet is open.
 */
public class SheetFloatingActionButton extends FloatingActionButton implements AnimatedFab {

    public SheetFloatingActionButton(Context context) {
        super(context);
    }

    public SheetFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SheetFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        // Zero translation puts the button back where the layout placed it.
        show(0, 0);
    }

    @Override
    public void show(float translationX, float translationY) {
        setTranslationX(translationX);
        setTranslationY(translationY);
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so neighbouring views
        // do not shift while it is hidden.
        setVisibility(View.INVISIBLE);
    }
}
