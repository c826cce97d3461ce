/*
 * Builds and shows a custom two-button confirmation dialog from a layout resource, in a blue or
 * orange button style. The short overload uses THEME_BLUE. The full overload shows the dialog,
 * then sets its content and window size, then fills in the texts and wires both buttons. Each
 * button dismisses the dialog before running its optional callback. The dialog is returned already
 * showing.
 */
package com.taldazo.tmr.app.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.taldazo.tmr.app.R;

public class DialogUtil {

    /**
     * Selects the button backgrounds. Any value other than THEME_ORANGE falls back to the blue
     * drawables.
     */
    public static final int THEME_BLUE = 0;
    public static final int THEME_ORANGE = 1;

    private DialogUtil() {
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                  String cancelText, String confirmText,
                                                  Runnable onCancel, Runnable onConfirm) {
        return showConfirmDialog(context, title, message, cancelText, confirmText, onCancel, onConfirm, THEME_BLUE);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                  String cancelText, String confirmText,
                                                  Runnable onCancel, Runnable onConfirm, int theme) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_ConfirmDialog).create();
        // The content is set after show() because AlertDialog installs its own layout when first
        // shown, which would replace a view set earlier. The findViewById calls below depend on
        // this order.
        dialog.show();
        dialog.setContentView(R.layout.dialog_confirm);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_confirm_bg);
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            boolean isPortrait = context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
            // Width is 80% of the screen width in portrait and 40% otherwise. For example, a 1080
            // px wide portrait screen gives 864 px.
            lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * (isPortrait ? 0.8 : 0.4));
            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            // The edited params take effect only once written back with setAttributes.
            dialog.getWindow().setAttributes(lp);
        }

        TextView titleView = dialog.findViewById(R.id.tv_confirm_title);
        // A null title or message keeps the layout's default text instead of clearing it, and null
        // button texts are handled the same way.
        if (titleView != null && title != null) {
            titleView.setText(title);
        }

        TextView messageView = dialog.findViewById(R.id.tv_confirm_message);
        if (messageView != null && message != null) {
            messageView.setText(message);
        }

        TextView btnCancel = dialog.findViewById(R.id.btn_confirm_cancel);
        if (btnCancel != null) {
            if (theme == THEME_ORANGE) {
                btnCancel.setBackgroundResource(R.drawable.dialog_confirm_orange_btn_cancel);
            } else {
                btnCancel.setBackgroundResource(R.drawable.dialog_confirm_btn_cancel);
            }
            if (cancelText != null) {
                btnCancel.setText(cancelText);
            }
            btnCancel.setOnClickListener(v -> {
                // The dialog is already closed when the callback runs. A null callback just closes
                // the dialog.
                dialog.dismiss();
                if (onCancel != null) {
                    onCancel.run();
                }
            });
        }

        TextView btnConfirm = dialog.findViewById(R.id.btn_confirm_confirm);
        if (btnConfirm != null) {
            if (theme == THEME_ORANGE) {
                btnConfirm.setBackgroundResource(R.drawable.dialog_confirm_orange_btn_confirm);
            } else {
                btnConfirm.setBackgroundResource(R.drawable.dialog_confirm_btn_confirm);
            }
            if (confirmText != null) {
                btnConfirm.setText(confirmText);
            }
            btnConfirm.setOnClickListener(v -> {
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            });
        }

        // Returned while showing. Cancelability is left at the builder default.
        return dialog;
    }
}
