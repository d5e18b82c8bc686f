package com.bridemex.radarbot;

public class DialogFragmentBase extends androidx.fragment.app.DialogFragment {

    public void showInActivity(androidx.appcompat.app.AppCompatActivity activity){
        try {
            show(activity.getSupportFragmentManager(), null);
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
