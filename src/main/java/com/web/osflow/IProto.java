package com.web.osflow;

public interface IProto {
    void onShowLocal();

    void onShowBrowser();
}
