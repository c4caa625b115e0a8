package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;

/**
 * Plain base of the home-verification screens.
 */
public class ScannerParentActivity extends Activity {
}
