package com.quavoLia;

import com.callaren.CallarenActivity;

/**
 * Adds no members of its own; all behaviour comes from CallarenActivity.
 */
public class IfamilyActivity extends CallarenActivity {
}
