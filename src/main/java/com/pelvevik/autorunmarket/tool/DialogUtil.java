/*
 * Builds and shows Android alert dialogs with one or two buttons, plus a wait dialog and a
 * null-tolerant dismiss. The public builders set title and message, then hand off to showOneButton
 * or showTwoButtons. Those show the dialog with null button listeners and then replace each
 * button's click listener on the shown dialog. The replacement listener bypasses the dialog's
 * built-in handling, so a click never dismisses the dialog. The caller's listener gets the clicked
 * view and the dialog, and must close it with dismissDialog when it wants to.
 */
package com.pelvevik.autorunmarket.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pelvevik.yunpan.R;

/**
 * 对话框工具。按钮把点击的View和对话框交给监听，不自行关闭对话框
 */
public class DialogUtil {

    public interface ButtonListener {
        void onNegativeClick(View view, AlertDialog dialog);

        void onPositiveClick(View view, AlertDialog dialog);
    }

    public interface SingleButtonListener {
        void onConfirmClick(View view, AlertDialog dialog);
    }

    /**
     * 等待对话框，由流程关闭
     */
    public static AlertDialog showWaitDialog(Activity activity, int messageId){
        // setCancelable(false) stops back presses and outside taps from closing it, so only an
        // explicit dismiss ends it.
        return new AlertDialog.Builder(activity).setMessage(messageId).setCancelable(false).show();
    }

    /**
     * Uses the app's cancel and OK strings as the negative and positive button labels.
     */
    public static AlertDialog showConfirmDialog(Activity activity, int titleId, int messageId, ButtonListener listener){
        return showTwoButtons(new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId),
                activity.getString(R.string.dlg_cancel), activity.getString(R.string.dlg_ok), listener);
    }

    public static AlertDialog showChoiceDialog(Activity activity, String message, String negativeText,
                                               String positiveText, ButtonListener listener){
        return showTwoButtons(new AlertDialog.Builder(activity).setMessage(message), negativeText, positiveText, listener);
    }

    public static AlertDialog showNoticeDialog(Activity activity, String title, String message, SingleButtonListener listener){
        return showOneButton(new AlertDialog.Builder(activity).setTitle(title), message, listener);
    }

    public static AlertDialog showAlertDialog(Activity activity, String message, SingleButtonListener listener){
        return showOneButton(new AlertDialog.Builder(activity), message, listener);
    }

    /**
     * The listener must be non-null, because it is invoked on click without a check.
     */
    private static AlertDialog showOneButton(AlertDialog.Builder builder, String message, final SingleButtonListener listener){
        final AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(builder.getContext().getString(R.string.dlg_ok), null).show();
        // getButton only returns the button once show() has run, which is why the listener is
        // attached after the dialog appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirmClick(v, dialog);
            }
        });
        return dialog;
    }

    private static AlertDialog showTwoButtons(AlertDialog.Builder builder, String negativeText, String positiveText,
                                              final ButtonListener listener){
        final AlertDialog dialog = builder.setNegativeButton(negativeText, null).setPositiveButton(positiveText, null).show();
        // Each button is wired after show() for the same reason as in showOneButton; the caller
        // decides whether either click closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick(v, dialog);
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositiveClick(v, dialog);
            }
        });
        return dialog;
    }

    public static void dismissDialog(AlertDialog dialog){
        // Does nothing for a null or already hidden dialog, so calling it twice or before a dialog
        // exists is harmless.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
