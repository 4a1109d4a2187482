// Stand-in for the support library's shrunk AlertDialog: its builder c.a keeps the dialog parameters in field a
// (a = Context, k = negative button text, l = negative listener) and a() builds a framework android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    public static final class Params {
        public final Context a;
        CharSequence title;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnCancelListener cancel;
        public CharSequence k;
        public DialogInterface.OnClickListener l;

        Params(Context context) {
            a = context;
        }
    }

    public static final class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        public a a(int titleId) {
            a.title = a.a.getText(titleId);
            return this;
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener positive) {
            a.positive = positive;
            return this;
        }

        public a a(DialogInterface.OnCancelListener cancel) {
            a.cancel = cancel;
            return this;
        }

        public AlertDialog a() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.title).setMessage(a.message).setView(a.view)
                    .setOnCancelListener(a.cancel);
            if (a.positive != null) {
                builder.setPositiveButton(android.R.string.ok, a.positive);
            }
            if (a.k != null) {
                builder.setNegativeButton(a.k, a.l);
            }
            return builder.create();
        }
    }
}
