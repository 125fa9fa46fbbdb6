package com.briralix.icycling.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the screens that hold fragments; ActionBarSherlock gives them the support action bar
 * and the support fragment manager.
 */
public class BaseFragmentActivity extends SherlockFragmentActivity {
}
