/*
 * Cancel-button handler for the version-switch dialog; it holds its VersionChangeListener, and
 * clicking leaves the stored flag unchanged.
 */
package cn.com.obrafen.modernlady.activity;

import android.content.DialogInterface;

class VersionChangeCancelListener implements DialogInterface.OnClickListener {
    final VersionChangeListener versionListener;

    VersionChangeCancelListener(VersionChangeListener o) {
        versionListener = o;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
