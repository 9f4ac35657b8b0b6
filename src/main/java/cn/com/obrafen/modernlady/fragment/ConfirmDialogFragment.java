/*
 * Builds an AlertDialog from comma-separated button titles and event names set on its public
 * fields, and forwards a click to the current activity's web page as an "ilady." event. Two or
 * more positive titles make a list dialog, with the negative title appended as the last item. One
 * positive title, a negative title, or both make an ordinary button dialog. positiveButtonsStr,
 * negativeButtonStr, positiveEventsStr and mApplication must be non-null before the dialog is
 * created, because their lengths and fields are read without null checks.
 */
package cn.com.obrafen.modernlady.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import cn.com.obrafen.modernlady.Application;
import cn.com.obrafen.modernlady.activity.RootActivity;
import cn.com.obrafen.modernlady.activity.WebViewActivity;
import cn.com.obrafen.modernlady.view.WebViewController;

import java.util.Arrays;

public class ConfirmDialogFragment extends DialogFragment {
    public String message;
    public String title;
    public String positiveButtonsStr;
    public String negativeButtonStr;

    public String positiveEventsStr;
    public String negativeEventStr;
    public Application mApplication;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setTitle(title);

        String[] buttons = null; // 各个按钮的标题
        String[] events = new String[0];  // 按钮对应事件的名字，ilady.XXX

        // For example, "" for the positive titles and "Cancel" for the negative title gives a
        // dialog with only a negative button.
        if (positiveButtonsStr.length() == 0) { // 字串为空时置为null，对应的按钮不会创建
            positiveButtonsStr = null;
        } else {
            // split drops trailing empty strings, so "A,B" gives two titles but "OK," gives one,
            // and one title falls through to the button branch below.
            buttons = positiveButtonsStr.split(",");
        }

        if (negativeButtonStr.length() == 0) { // 字串为空时置为null，对应的按钮不会创建
            negativeButtonStr = null;
        }

        if (positiveEventsStr.length() == 0) {
            positiveEventsStr = null;
        } else {
            events = positiveEventsStr.split(",");
        }

        WebViewController webController = null;
        // The target controller depends on the activity in front; any other activity type leaves
        // it null, and clicks then send nothing.
        if (mApplication.mCurrentActivity instanceof WebViewActivity) {
            webController = ((WebViewActivity) mApplication.mCurrentActivity).getWebViewController();
        } else if (mApplication.mCurrentActivity instanceof RootActivity) {
            webController = ((RootActivity) mApplication.mCurrentActivity).getCurrentWebViewController();
        }

        if (buttons != null && buttons.length > 1) {
            String[] negativeButtons = null;
            String[] negativeEvents = null;
            if (negativeButtonStr != null) {
                // The negative title fills the slot after the last positive title; for example,
                // titles A,B plus Cancel give items A, B, Cancel. Events are copied to the same
                // length, padded with null when fewer names than titles were given and cut off
                // when more were given.
                negativeButtons = Arrays.copyOf(buttons, buttons.length + 1);
                negativeButtons[buttons.length] = negativeButtonStr;
                negativeEvents = Arrays.copyOf(events, buttons.length + 1);
                negativeEvents[buttons.length] = negativeEventStr;
            }
            final WebViewController webViewController = webController;
            final String[] finalEvents = negativeEvents != null ? negativeEvents : events;
            builder.setItems(negativeButtons != null ? negativeButtons : buttons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A click past the last event, or on a missing slot, sends nothing; event names
                    // are sent as "ilady." + name.
                    if (webViewController != null && which < finalEvents.length && finalEvents[which] != null) {
                        webViewController.notifyWebViewEvent("ilady." + finalEvents[which]);
                    }
                }
            });
        } else if (positiveButtonsStr != null || negativeButtonStr != null) {
            // Here the whole positiveButtonsStr is the button title, so "OK," is shown with its
            // comma.
            if (positiveButtonsStr != null) {
                final WebViewController webController2 = webController;
                builder.setPositiveButton(positiveButtonsStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // positiveEventsStr is read at click time, whole and unsplit, so a
                        // comma-separated list given with a single title is sent as one name.
                        if (webController2 != null && positiveEventsStr != null) {
                            webController2.notifyWebViewEvent("ilady." + positiveEventsStr);
                        }
                    }
                });
            }
            if (negativeButtonStr != null) {
                final WebViewController webController2 = webController;
                builder.setNegativeButton(negativeButtonStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a null negativeEventStr suppresses the event; it is never emptied
                        // to null, so "" sends "ilady." alone.
                        if (webController2 != null && negativeEventStr != null) {
                            webController2.notifyWebViewEvent("ilady." + negativeEventStr);
                        }
                    }
                });
            }
        } else {
            // When no button title is given, no dialog is created: the fragment shows nothing and
            // takes itself off again.
            setShowsDialog(false);
            dismiss();
            return null;
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
