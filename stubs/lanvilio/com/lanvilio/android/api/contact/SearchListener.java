// Stand-in for the desk phone SDK's search listener (com.lanvilio.android.api.contact).
package com.lanvilio.android.api.contact;

import java.util.List;

public interface SearchListener {
    void onSearchFinish(List<Contact> contacts);
}
