package com.briralix.icycling.activity;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base of the screens without fragments; ActionBarSherlock gives them the support action bar
 * and menu inflater.
 */
public class BaseActivity extends SherlockActivity {
}
