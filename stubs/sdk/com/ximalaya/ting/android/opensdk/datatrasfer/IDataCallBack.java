// Stand-in for the Ximalaya open SDK's
// com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack (no registry serves the SDK): the
// answer of a CommonRequest call.
package com.ximalaya.ting.android.opensdk.datatrasfer;

public interface IDataCallBack<T> {
    void onSuccess(T object);

    void onError(int code, String message);
}
