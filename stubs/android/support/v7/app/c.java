// Stand-in for the shrunk support-library name android.support.v7.app.c, an AlertDialog, with its
// builder c.a; it hands on to the support library's AlertDialog. Button labels are the platform's
// OK and Cancel, since the shrunk calls lost theirs.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Its argument was lost; the dialog stays cancelable. */
        public a a() {
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (view != null) dialog.setView(view);
            if (message != null) dialog.setMessage(message);
            if (positive != null) dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            if (negative != null) dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
