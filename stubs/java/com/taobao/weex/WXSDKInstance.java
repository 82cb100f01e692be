// Stand-in for the uni-app/Weex host API that the host app provides at run time,
// with only the members this module calls.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
