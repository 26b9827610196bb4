// Stand-in for the core SDK's UiUtils: toasts and a shown progress dialog.
package cn.mucang.android.core.ui;

import android.app.ProgressDialog;
import android.content.Context;

import cn.mucang.android.core.utils.MiscUtils;

public final class UiUtils {

    private UiUtils() {
    }

    /** A short toast; safe from any thread. */
    public static void showToast(String text) {
        MiscUtils.showToast(text);
    }

    public static void showMessage(Context context, String text) {
        ToastUtils.showToast(context, text);
    }

    /** A progress dialog with message, already shown; the caller dismisses it. */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
