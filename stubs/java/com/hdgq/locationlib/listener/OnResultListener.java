// Stand-in for the freight location SDK (not served by any registry): result of auth, start, stop.
package com.hdgq.locationlib.listener;

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.util.List;

public interface OnResultListener {
    void onSuccess(List<ShippingNoteInfo> shippingNoteInfos);

    void onFailure(String code, String message);
}
