/*
 * Builds and shows AlertDialogs from either literal strings or string resource ids. Every overload
 * ends in one of three builders: one for a String title and message, one for a String title with
 * resource message and buttons, and one that takes only resource ids. Optional parts are skipped
 * by sentinel: a null title or cancel text, or a title or cancel id of zero or less, so callers
 * pass -1 to omit them. The positive button is always added, and the show and alert variants call
 * show on the builder, which creates and displays the dialog.
 */
package com.rentavel.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;

public class DialogUtil {
    /**
     * Untitled dialog from strings; a null cancelText leaves out the negative button.
     */
    public static final AlertDialog show(Context context, String message, String okText,
            OnClickListener onOk, String cancelText, OnClickListener onCancel) {
        return build(context, message, okText, onOk, cancelText, onCancel).show();
    }

    public static final AlertDialog.Builder build(Context context, String title, String message,
            String okText, OnClickListener onOk, String cancelText, OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null)
            builder.setTitle(title);

        builder.setMessage(message);

        builder.setPositiveButton(okText, onOk);

        if (cancelText != null)
            builder.setNegativeButton(cancelText, onCancel);

        return builder;
    }

    public static final AlertDialog.Builder build(Context context, String message,
                                                  String okText, OnClickListener onOk, String cancelText, OnClickListener onCancel) {
        return build(context, null, message, okText, onOk, cancelText, onCancel);
    }

    /**
     * Goes to the mixed builder: literal title, with resource ids for the message and buttons.
     */
    public static final AlertDialog show(Context context, String title, int message,
            int okText, OnClickListener onOk, int cancelText, OnClickListener onCancel) {
        return build(context, title, message, okText, onOk, cancelText, onCancel).show();
    }

    /**
     * Single-button resource dialog; the -1 for title and cancel id removes both.
     */
    public static final AlertDialog.Builder build(Context context, int message, int okResId,
            OnClickListener onOk) {
        return build(context, -1, message, okResId, onOk, -1, null);
    }

    public static final AlertDialog.Builder build(Context context, int message, int okResId,
            OnClickListener onOk, int cancelResId, OnClickListener onCancel) {
        return build(context, -1, message, okResId, onOk, cancelResId, onCancel);
    }

    /**
     * Mixed builder; because the message is an int, setMessage resolves it as a resource id.
     */
    public static final AlertDialog.Builder build(Context context, String title, int message,
            int okResId, OnClickListener onOk, int cancelResId, OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null)
            builder.setTitle(title);

        builder.setMessage(message);

        builder.setPositiveButton(okResId, onOk);

        if (cancelResId > 0)
            builder.setNegativeButton(cancelResId, onCancel);

        return builder;
    }

    /**
     * All-resource builder that every int-only overload reaches; a titleResId of -1 gives an
     * untitled dialog.
     */
    public static final AlertDialog.Builder build(Context context, int titleResId, int message,
            int okResId, OnClickListener onOk, int cancelResId, OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (titleResId > 0)
            builder.setTitle(titleResId);

        builder.setMessage(message);

        builder.setPositiveButton(okResId, onOk);

        if (cancelResId > 0)
            builder.setNegativeButton(cancelResId, onCancel);

        return builder;
    }

    public static final AlertDialog show(Context context, int message, int okResId,
            OnClickListener onOk, int cancelResId, OnClickListener onCancel) {
        return build(context, message, okResId, onOk, cancelResId, onCancel).show();
    }

    public static final AlertDialog show(Context context, int titleResId, int message, int okResId,
            OnClickListener onOk, int cancelResId, OnClickListener onCancel) {
        return build(context, titleResId, message, okResId, onOk, cancelResId, onCancel).show();
    }

    public static final AlertDialog alert(Context context, int message, int okResId,
            OnClickListener onOk) {
        // Resource alert with one button; the -1 cancel id suppresses the negative button.
        return show(context, message, okResId, onOk, -1, null);
    }

    /**
     * Plain string alert; with no listener attached, the button only dismisses the dialog.
     */
    public static final AlertDialog alert(Context context, String message, String okText) {
        return show(context, message, okText, null, null, null);
    }

    public static final AlertDialog alert(Context context, String message, String okText,
            OnClickListener onOk) {
        return show(context, message, okText, onOk, null, null);
    }

    /**
     * Resolves the button label first; an unknown id is logged and null is returned instead of a
     * dialog, so callers must handle null.
     */
    public static final AlertDialog alert(Context context, String message, int okResId) {
        try {
            return alert(context, message, context.getResources().getString(okResId), null);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final AlertDialog alert(Context context, int message, int okResId) {
        return alert(context, message, okResId, null);
    }

}
