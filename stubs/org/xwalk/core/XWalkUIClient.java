/*
 * Stand-in for the org.xwalk.core web runtime's UI client: its file chooser asks the system for a
 * file, and the view's activity gets the answer in onActivityResult with request code 1.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

public class XWalkUIClient {
    public XWalkUIClient(XWalkView view) {
    }

    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        ((Activity) view.getContext()).startActivityForResult(Intent.createChooser(intent, null), 1);
    }
}
