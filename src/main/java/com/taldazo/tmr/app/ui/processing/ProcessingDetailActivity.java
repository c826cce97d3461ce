/*
 * An Android screen that only runs the BaseActivity creation step and sets no layout or state of
 * its own.
 */
package com.taldazo.tmr.app.ui.processing;

import android.os.Bundle;

import com.taldazo.tmr.app.core.base.BaseActivity;

public class ProcessingDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
