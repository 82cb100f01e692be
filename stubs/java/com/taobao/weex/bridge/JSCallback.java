// Stand-in for the uni-app/Weex host API that the host app provides at run time,
// with only the members this module calls.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
