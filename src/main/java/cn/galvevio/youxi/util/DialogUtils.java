/*
 * Builds and shows a two-button AlertDialog on the given Activity and reports the pressed button
 * through a DialogCallBack. The short overload supplies fixed Chinese confirm and cancel labels
 * and delegates to the full one.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 对话框建立器
 * 创建数据的对话框
 *
 */
public class DialogUtils
{
    public interface DialogCallBack
    {
        public void onComplete();
        public void onCancel();
    }

    public static void dialogBuilder(Activity activity, String title, String message, final DialogCallBack callBack)
    {
        dialogBuilder(activity, title, message, "确认", "取消", callBack);
    }


    public static void dialogBuilder(Activity activity, String title, String message,
                                     String positiveText, String negativeText, final DialogCallBack callBack)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()//OK
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The dialog is closed before the callback runs. A null callBack makes this click
                // throw.
                dialog.dismiss();
                callBack.onComplete();
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()//cancel
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                callBack.onCancel();
            }
        });

        // Shows the dialog at once and returns without waiting for a click.
        builder.create().show();
    }

}
