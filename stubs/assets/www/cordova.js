// Stand-in for Apache Cordova's page-side cordova.js: the half of the bridge that runs in the page.
// cordova.exec hands a call to the native "_cordovaNative" interface; the native side answers by
// running cordova.callbackFromNative, which calls the stored success or failure callback.
(function () {
    var callbacks = {};
    var nextCallbackId = 1;

    window.cordova = {
        exec: function (success, fail, service, action, args) {
            var callbackId = service + nextCallbackId++;
            if (success || fail) {
                callbacks[callbackId] = { success: success, fail: fail };
            }
            window._cordovaNative.exec(service, action, callbackId, JSON.stringify(args || []));
        },

        callbackFromNative: function (callbackId, isSuccess, status, args, keepCallback) {
            var callback = callbacks[callbackId];
            if (!callback) {
                return;
            }
            var handler = isSuccess ? callback.success : callback.fail;
            if (handler) {
                handler.apply(null, args);
            }
            if (!keepCallback) {
                delete callbacks[callbackId];
            }
        }
    };

    document.dispatchEvent(new Event('deviceready'));
}());
