/*
 * Looks up the confirm and dismiss buttons of an already inflated logout dialog view and holds
 * them in public fields, ready for the caller to wire up.
 */
package sdk.mobile.security.ui.databinding;

import android.view.View;
import android.widget.Button;

import com.Tableau.TableauApp.R;

/**
 * View binding of the layout policy_logout_dialog, written as the view-binding build step would
 * make it (that step is not part of this Maven build).
 */
public final class PolicyLogoutDialogBinding {
    public final Button confirmButton;
    public final Button dismissButton;

    private PolicyLogoutDialogBinding(Button confirmButton, Button dismissButton) {
        this.confirmButton = confirmButton;
        this.dismissButton = dismissButton;
    }

    public static PolicyLogoutDialogBinding bind(View rootView) {
        // findViewById returns null for an id it does not find, so a view without these ids gives
        // null fields here rather than an error.
        return new PolicyLogoutDialogBinding(
            rootView.findViewById(R.id.confirm_button), rootView.findViewById(R.id.dismiss_button));
    }
}
