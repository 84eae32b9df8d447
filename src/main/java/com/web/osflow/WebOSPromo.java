package com.web.osflow;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

public class WebOSPromo {

    public static void onInit(String data, Application application) {
        PromoInstance.Companion.getInstance().initApplication(data, application);
    }

    public static void onCreate(IProto proto, AppCompatActivity activity) {
        PromoInstance.Companion.getInstance().startLoading(proto, activity);
    }

}
