/*
 * Inflates the policy_activity layout and keeps its root view; inflate is the only way to get an
 * instance.
 */
package sdk.mobile.security.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.Tableau.TableauApp.R;

/**
 * View binding of the layout policy_activity, written as the view-binding build step would make it
 * (that step is not part of this Maven build).
 */
public final class PolicyActivityBinding {
    private final View rootView;

    private PolicyActivityBinding(View rootView) {
        this.rootView = rootView;
    }

    public static PolicyActivityBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the layout's own root, attached to no
        // view.
        return new PolicyActivityBinding(inflater.inflate(R.layout.policy_activity, null, false));
    }
}
