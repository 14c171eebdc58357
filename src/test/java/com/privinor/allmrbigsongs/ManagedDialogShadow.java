/*
 * Replaces Robolectric's Activity.showDialog for ids whose managed dialog already exists: the
 * activity's onPrepareDialog is called through reflection, in its two-argument form when args is
 * null and its three-argument form otherwise, and then the dialog is shown and true returned. A
 * dialog not yet created goes to ShadowActivity, which prepares it as it creates it.
 */
package com.privinor.allmrbigsongs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shows a managed dialog again the way Android does: Robolectric's ShadowActivity calls
 * onPrepareDialog only when it creates the dialog, Android each time showDialog shows it.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog == null) {
            return super.showDialog(id, args);
        }
        if (args == null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
        } else {
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        dialog.show();
        return true;
    }
}
