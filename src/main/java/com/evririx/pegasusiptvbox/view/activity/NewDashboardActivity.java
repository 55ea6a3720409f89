package com.evririx.pegasusiptvbox.view.activity;

import base.BaseActivity;

// One of the app's other screens, which lie outside this part of the app.
public class NewDashboardActivity extends BaseActivity {
}
