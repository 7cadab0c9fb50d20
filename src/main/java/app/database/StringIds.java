package app.database;

import com.Tableau.TableauApp.R;

/**
 * Ids of the string resources of the security part's policies.
 */
public final class StringIds {
    public static final int biometric_desc = R.string.biometric_desc;
    public static final int biometric_policy = R.string.biometric_policy;
    public static final int biometric_policy_alt = R.string.biometric_policy_alt;
    public static final int pin_policy_mitigation = R.string.pin_policy_mitigation;
}
