// Stand-in for Material's bottom sheet dialog (Material is not served here): only the members
// that ConsentDialogs reaches by reflection. Kept off the tests' class path; the example adds it.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;

public class BottomSheetDialog extends Dialog {
    private final BottomSheetBehavior behavior = new BottomSheetBehavior();
    public boolean dismissWithAnimation;

    public BottomSheetDialog(Context context) {
        super(context);
    }

    public void setDismissWithAnimation(boolean dismissWithAnimation) {
        this.dismissWithAnimation = dismissWithAnimation;
    }

    public BottomSheetBehavior getBehavior() {
        return behavior;
    }

    public static class BottomSheetBehavior {
        public boolean draggable = true;
        public int state;

        public void setDraggable(boolean draggable) {
            this.draggable = draggable;
        }

        /**
         * setState only stores the number in this stub, unlike Material, where it moves the sheet
         * to that state.
         */
        public void setState(int state) {
            this.state = state;
        }
    }
}
