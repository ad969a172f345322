/*
 * Tests ContactManager against a LocalProvider registered with Robolectric under
 * LocalProvider.AUTHORITY. Contacts go in through the manager and are then listed, paged, updated,
 * searched and deleted. Searches are asynchronous: the listener only gets its list after the main
 * looper is idled. QuickSearchProvider covers a provider that signals a finished search inside the
 * update call itself, before searchLocalContacts has returned.
 */
package com.fenrivel.varta.adr.lanvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.lanvilio.android.api.contact.Contact;
import com.lanvilio.android.api.contact.ContactManager;
import com.lanvilio.android.provider.LocalProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactManagerTest {

    /**
     * The helper sets only a name and an office number; every other field stays at its default.
     */
    private static Contact contact(String name, String office) {
        Contact c = new Contact();
        c.setName(name);
        c.setOffice(office);
        return c;
    }

    /** A phone whose provider has finished the search before the request returns. */
    public static class QuickSearchProvider extends LocalProvider {
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Every update except a search is passed to LocalProvider unchanged.
            if (!SEARCH_URI.equals(uri)) {
                return super.update(uri, values, selection, selectionArgs);
            }
            // The change is signalled inside update and one row is reported. The test checks that
            // the listener still receives the result when the signal comes this early.
            getContext().getContentResolver().notifyChange(SEARCH_URI, null);
            return 1;
        }
    }

    @Test
    public void aSearchFinishedBeforeTheRequestReturnsReachesTheListener() {
        Robolectric.setupContentProvider(QuickSearchProvider.class, LocalProvider.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        ContactManager manager = ContactManager.getInstance();
        manager.addLocalContact(app, contact("Adam", "202"));
        final List<Contact> found = new ArrayList<>();
        // found::addAll is the listener; it only runs once the looper is idled on the next line.
        manager.searchLocalContacts(app, "202", found::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        // Only "Adam" has office 202, so exactly one contact is found.
        assertEquals(1, found.size());
    }

    @Test
    public void contactsAreAddedUpdatedListedSearchedAndDeletedOnThePhonesProvider() {
        Robolectric.setupContentProvider(LocalProvider.class, LocalProvider.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        ContactManager manager = ContactManager.getInstance();
        manager.addLocalContact(app, contact("Zoe", "201"));
        // The name is stored with its spaces. It comes back trimmed and listed first, although it
        // was added second.
        manager.addLocalContact(app, contact(" Adam ", "202"));

        List<Contact> contacts = manager.getLocalContacts(app);
        assertEquals(2, contacts.size());
        Contact adam = contacts.get(0);
        assertEquals("Adam", adam.getName());
        assertEquals("202", adam.getOffice());
        // With two contacts stored, the paged call with 1 and 2 returns one of them.
        assertEquals(1, manager.getLocalContacts(app, 1, 2).size());

        adam.setMobile("9876");
        manager.updateLocalContact(app, adam);
        final List<Contact> found = new ArrayList<>();
        // "987" finds the contact only through the mobile number set by the update. The result
        // keeps the same id, so the update did not create a new row.
        manager.searchLocalContacts(app, "987", found::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        assertEquals(adam.getId(), found.get(0).getId());
        assertEquals("9876", found.get(0).getMobile());

        // Deleting by id reports one row, and the remaining contact is Zoe with a different id.
        assertEquals(1, manager.deleteContactById(app, adam.getId()));
        contacts = manager.getLocalContacts(app);
        assertEquals(1, contacts.size());
        assertEquals("Zoe", contacts.get(0).getName());
        assertTrue(contacts.get(0).getId() != adam.getId());
    }
}
