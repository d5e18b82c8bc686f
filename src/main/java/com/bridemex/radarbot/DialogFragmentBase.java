package com.bridemex.radarbot;

public class DialogFragmentBase extends androidx.fragment.app.c_2 {

    public void showInActivity(androidx.appcompat.app.d_2 activity){
        try {
            a(activity.h(), null);
        } catch (IllegalStateException ex){
            // Ignored: the dialog cannot be shown in the current state
        }
    }

    public void showInCurrentActivity(){
        // A null current activity throws NullPointerException in showInActivity, which only
        // catches IllegalStateException.
        BaseActivity activity = BaseActivity.getCurrent();
        showInActivity(activity);
    }

}
