/*
 * Reads the current locale to build language strings, maps Chinese to the server's
 * simplified/traditional codes by country, and restarts the app after a language change. The
 * methods that take a Context read its configuration; isChiness reads Locale.getDefault instead.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

public class LanguageUtil {

    /**
     * 系统语言, 如 "zh-CN", "en-US"
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // An empty country leaves a trailing dash, for example "zh-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * 服务器使用的语言码: "zh-cn" 简体, "zh-tw" 繁体, 其它为语言码 (如 "en")
     */
    public static String getLanguageFromAssign(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Lowercasing with Locale.US keeps the result the same whatever the device language; a
        // Turkish locale, for example, would otherwise turn "I" into a dotless i.
        String language = locale.getLanguage().toLowerCase(Locale.US);
        if ("zh".equals(language)) {
            String country = locale.getCountry().toLowerCase(Locale.US);
            // zh_HK gives "zh-tw", zh_SG gives "zh-cn", and zh with no country gives "zh-cn".
            return "tw".equals(country) || "hk".equals(country) ? "zh-tw" : "zh-cn";
        }
        return language;
    }

    public static boolean isChiness() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * 语言变化后重启应用
     */
    public static void restartAppWhenLanguageChange(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK allows starting from a non-activity context. CLEAR_TASK finishes the
            // activities already in the task, so the launcher activity starts fresh and loads
            // resources in the new language.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
