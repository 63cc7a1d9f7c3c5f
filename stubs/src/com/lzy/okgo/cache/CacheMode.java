/* Stand-in for OkGo's CacheMode (see com.lzy.okgo.OkGo): this app asks for no caching. */
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
