/*
 * Static helpers: one checks whether a package is installed, one converts dip to pixels, and two
 * classify the default locale as Simplified or Traditional Chinese.
 */
package com.brinedor.comlib;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

public class TCommUtil {

    public static boolean isInstalled(Context context, String pkg) {
        try {
            // Throws NameNotFoundException for an unknown package, which is reported as not
            // installed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int dip2px(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (int) (dip * scale + 0.5f);
    }

    // zh-CN / zh-SG, or the Hans script
    public static boolean WTIsSimpleChinese() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        // The script wins over the country, so zh-Hans-TW counts as Simplified.
        if ("Hans".equals(locale.getScript())) {
            return true;
        }
        String country = locale.getCountry();
        return "CN".equals(country) || "SG".equals(country);
    }

    // zh-TW / zh-HK / zh-MO, or the Hant script
    public static boolean WTIsTraditionalChinese() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        if ("Hant".equals(locale.getScript())) {
            return true;
        }
        String country = locale.getCountry();
        return "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
    }
}
