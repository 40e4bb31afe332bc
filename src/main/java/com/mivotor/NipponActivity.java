package com.mivotor;

import com.callaren.CallarenActivity;

/**
 * Adds nothing to CallarenActivity and exists under its own package name.
 */
public class NipponActivity extends CallarenActivity {
}
