/* BKBridge: the page side of NativeBridge. Native code injects this file again after each load,
   so an existing BKBridge and its pending callbacks are kept. No line comments and no percent
   signs: the file is also sent as a javascript: URL. */
window.BKBridge = window.BKBridge || (function () {
    var callbacks = {};
    var nextId = 1;
    return {
        call: function (action, data, callback) {
            var id = '0';
            if (callback) {
                id = String(nextId++);
                callbacks[id] = callback;
            }
            var text = typeof data === 'string' ? data : JSON.stringify(data || {});
            NativeBridge.JsBridge(action, id, encodeURIComponent(text));
        },
        ResultCallBack: function (id, result) {
            var callback = callbacks[id];
            delete callbacks[id];
            if (callback) {
                callback(result);
            }
        }
    };
})();
