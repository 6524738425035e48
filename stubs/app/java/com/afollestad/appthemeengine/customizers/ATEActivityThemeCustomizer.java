// Stand-in for app-theme-engine's ATEActivityThemeCustomizer (not on Maven Central): an activity that names its own theme.
package com.afollestad.appthemeengine.customizers;

import android.support.annotation.StyleRes;

public interface ATEActivityThemeCustomizer {

    @StyleRes
    int getActivityTheme();
}
