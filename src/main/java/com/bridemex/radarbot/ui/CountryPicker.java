/*
 * Shows a dialog with a spinner of all countries from ThemeUtils and reports the choice to a
 * listener when the dialog closes. The constructor preselects the stored map country. If that
 * country is not found, it preselects the default country instead, and then the dialog cannot be
 * cancelled and has no Cancel button. Accept copies the spinner position into selectedIndex.
 * onDismiss then compares that country's code with the stored code and passes the index and the
 * changed flag to the listener.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.Country;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.ui.alert.AlertDialog;

public class CountryPicker implements DialogInterface.OnDismissListener {
    /**
     * Index into ThemeUtils.getCountries(). It keeps the preselected value unless Accept is
     * pressed, so closing with Cancel reports the starting country.
     */
    private int selectedIndex;
    private String countryCode;
    private AppCompatSpinner spinner;
    private OnCountrySelectedListener listener;
    private AlertDialog dialog;

    private CountryPicker(Context context, OnCountrySelectedListener listener) {
        spinner = new AppCompatSpinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

        countryCode = AppSettings.getMapCountry();
        selectedIndex = ThemeUtils.getCountryIndex(countryCode);
        boolean cancellable = true;
        // -1 means the saved code is not in the country list. In that case the default country is
        // preselected and the user has to confirm a choice.
        if (selectedIndex == -1) {
            selectedIndex = ThemeUtils.getCountryIndex(ThemeUtils.getDefaultCountry());
            cancellable = false;
        }

        Country[] countries = ThemeUtils.getCountries();
        for (Country p : countries)
            adapter.add(p.name);

        spinner.setAdapter(adapter);
        if (selectedIndex != -1)
            spinner.setSelection(selectedIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitleResource(R.string.country);
        builder.setMessageResource(R.string.country_selection_message);
        builder.setCustomView(spinner);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = spinner.getSelectedItemPosition();
            }
        });
        builder.setCancelable(cancellable);
        builder.setOnDismissListener(this);
        if (cancellable)
            builder.setNegativeButton(R.string.cancel, null);

        dialog = builder.build();
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            Country[] countries = ThemeUtils.getCountries();
            String newCountry = countries[selectedIndex].code;
            // Example: the stored code is not found, and the preselected default is accepted
            // unchanged. The default's code differs from the stored code, so countryChanged is
            // true.
            boolean countryChanged = !newCountry.equals(countryCode);
            listener.onCountrySelected(selectedIndex, countryChanged);
        }
    }

    private void showDialog() {
        try {
            dialog.show();
        } catch (Exception e) {}
    }

    /**
     * Callers get no reference to the picker; results arrive only through the listener.
     */
    public static void show(Context context, OnCountrySelectedListener listener) {
        (new CountryPicker(context, listener)).showDialog();
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(int index, boolean countryChanged);
    }
}
