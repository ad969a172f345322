package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import java.util.List;

/**
 * Numbers of one contact, each with its type label. A tap calls the number, or picks it when
 * the list is shown by the contact picker, and the row says which. CallLogNumberListAdapter
 * shows such a list with its own rows.
 */
public class ContactNumberListAdapter extends BaseAdapter {

    final Context context;
    final List<ContactData> numbers;
    private final boolean isContactPicker;

    public ContactNumberListAdapter(Context context, List<ContactData> numbers, boolean isContactPicker) {
        this.context = context;
        this.numbers = numbers;
        this.isContactPicker = isContactPicker;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = RowCursorAdapter.getRowView(context, convertView, parent, R.layout.row_two_line);
        ContactData contact = numbers.get(position);
        RowCursorAdapter.setTexts(row, contact.getContactNumber(), contact.getContactNumberType(),
                context.getString(isContactPicker ? R.string.select_btn_text : R.string.call_btn_text));
        RowCursorAdapter.setIcon(row, 0);
        return row;
    }
}
