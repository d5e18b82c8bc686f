/*
 * Shows a dialog that lists recorded trips, read live from the records list held by
 * RecorderFragment.instance. Tapping a row calls the listener with action 1. A long press builds a
 * delete confirmation whose OK button calls the listener with action 2. The listener's boolean
 * return decides whether the dialog closes, and the adapter is notified after each call, so
 * changes the listener made to the list show up at once.
 */
package com.bridemex.radarbot.recorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import java.util.ArrayList;

public class RecordListDialog extends androidx.fragment.app.DialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    ListView listView;
    RecordAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The layout is inflated without a parent because the custom dialog builder takes it as
        // its content view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.recorder_list_dialog, null, false);
        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter = new RecordAdapter());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitleText(getString(R.string.load_record));
        builder.setCustomView(view);
        return builder.build();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener, a tap simply closes the dialog.
        boolean dismiss = true;
        if(listener != null) {
            dismiss = listener.onItemAction(this, position, 1);
            adapter.notifyDataSetChanged();
        }
        if(dismiss) dismiss();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // With no listener, false is returned and the long press is left unconsumed.
        if(listener != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitleResource(R.string.warning);
            builder.setMessageResource(R.string.delete_trip_q);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The position is captured as final when the long press happens, so it refers
                    // to the row that was pressed.
                    boolean dismiss = listener.onItemAction(RecordListDialog.this, position, 2);
                    adapter.notifyDataSetChanged();
                    if(dismiss) dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create();
            // Returning true consumes the long press.
            return true;
        }
        return false;
    }

    private class RecordAdapter extends BaseAdapter {

        /**
         * Each adapter call reads the shared list again, so RecorderFragment.instance must be set
         * while the dialog is showing.
         */
        ArrayList<Record> getRecords() {
            return RecorderFragment.instance.records;
        }

        @Override
        public int getCount() {
            return getRecords().size();
        }

        @Override
        public Object getItem(int position) {
            return getRecords().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids shift when records are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when one is supplied, and only its label text is
            // reset.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.record_cell, parent, false);
            }

            Record rec = getRecords().get(position);

            TextView label = convertView.findViewById(R.id.text);
            label.setText(rec.getLabel());
            return convertView;
        }
    }

    public interface ItemActionListener {

        // action is 1 for a click on an item and 2 for a confirmed delete
        boolean onItemAction(RecordListDialog dialog, int position, int action);
    }

    /**
     * Stays null until setListener is called, which turns taps into plain dismissals and makes
     * long presses unhandled.
     */
    private ItemActionListener listener;

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }
}
