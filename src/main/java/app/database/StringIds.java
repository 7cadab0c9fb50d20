/*
 * Exposes ten string ids from R.string as fields of one class in this package, each equal to its
 * same-named R.string entry, so callers here need not import R.
 */
package app.database;

import com.Tableau.TableauApp.R;

/**
 * Ids of the string resources of the security part's policies.
 */
public final class StringIds {
    public static final int biometric_desc = R.string.biometric_desc;
    public static final int biometric_dialog_subtitle = R.string.biometric_dialog_subtitle;
    public static final int biometric_dialog_title = R.string.biometric_dialog_title;
    public static final int biometric_policy = R.string.biometric_policy;
    public static final int biometric_policy_alt = R.string.biometric_policy_alt;
    public static final int pin_policy_mitigation = R.string.pin_policy_mitigation;
    public static final int close = R.string.close;
    public static final int dismiss = R.string.dismiss;
    public static final int info = R.string.info;
    public static final int retry = R.string.retry;
}
