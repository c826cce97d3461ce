/*
 * Click handler that holds a FeedingFragment, three MaterialButtons, a label array and a button
 * array, all fixed at construction. Each click hands them, with the clicked view, to a static
 * FeedingFragment method, so one listener instance carries every value that method needs.
 */
package com.taldazo.tmr.app.ui.feeding;

import android.view.View;

import com.google.android.material.button.MaterialButton;

public final class FeedingButtonClickListener implements View.OnClickListener {
    public final FeedingFragment fragment;

    public final MaterialButton firstButton;

    public final MaterialButton secondButton;

    public final MaterialButton thirdButton;

    public final String[] labels;

    public final MaterialButton[] buttons;

    /**
     * Arguments are stored in the order given, and onClick forwards them in that same order.
     */
    public FeedingButtonClickListener(FeedingFragment feedingFragment, MaterialButton materialButton, MaterialButton materialButton2, MaterialButton materialButton3, String[] strArr, MaterialButton[] materialButtonArr) {
        this.fragment = feedingFragment;
        this.firstButton = materialButton;
        this.secondButton = materialButton2;
        this.thirdButton = materialButton3;
        this.labels = strArr;
        this.buttons = materialButtonArr;
    }

    @Override
    public final void onClick(View view) {
        FeedingFragment.$r8$lambda$R_xHOQws5J6lnEnz8vZAs_en_MM(this.fragment, this.firstButton, this.secondButton, this.thirdButton, this.labels, this.buttons, view);
    }
}
