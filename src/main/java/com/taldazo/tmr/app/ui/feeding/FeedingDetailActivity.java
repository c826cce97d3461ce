/*
 * Activity whose creation only runs BaseActivity's onCreate; it sets no layout and adds no
 * behaviour.
 */
package com.taldazo.tmr.app.ui.feeding;

import android.os.Bundle;

import com.taldazo.tmr.app.core.base.BaseActivity;

public class FeedingDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
