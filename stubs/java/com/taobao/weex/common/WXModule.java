// Stand-in for the uni-app/Weex host API that the host app provides at run time,
// with only the members this module calls.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
