package com.zenvemex.iyc.activity.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the full-screen screens without an action bar (maps, media, help pages). They use only
 * the support fragment manager and have their own close buttons.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
