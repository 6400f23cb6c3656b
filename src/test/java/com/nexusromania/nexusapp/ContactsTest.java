/*
 * Robolectric tests of the bridge's contact calls against a fake contacts provider: listing all
 * contacts, reading one contact's phone and email by list position, the three pickers, and the
 * refused permission. setUp registers the provider under the contacts authority before the
 * activity starts. Tests that expect data grant READ_CONTACTS first, and pick answers the picker
 * the bridge started by feeding a result straight into onActivityResult.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import app.core.GeolocationPlugin;
import app.core.NexusWebView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
   /** The phone's contacts: two people, Ana with a phone and an email. */
   public static class ContactsProvider extends ContentProvider {
      /**
       * Row values follow these column arrays by position, and query maps the requested projection
       * onto those positions.
       */
      private static final String[] CONTACT_COLUMNS = {"_id", "display_name"};
      private static final Object[][] CONTACTS = {{1L, "Ana Pop"}, {2L, "Ion Ene"}};
      private static final String[] DATA_COLUMNS = {"_id", "contact_id", "mimetype", "data1", "data2", "data3", "data4", "display_name"};
      /**
       * The bridge reports the phone from data4, +40722111222, not the display form in data1, as
       * the tests assert.
       */
      private static final Object[][] DATA = {
            {5L, 1L, Phone.CONTENT_ITEM_TYPE, "0722 111 222", Phone.TYPE_MOBILE, null, "+40722111222", "Ana Pop"},
            {6L, 1L, Email.CONTENT_ITEM_TYPE, "ana@example.net", Email.TYPE_WORK, null, "Ana Pop", "Ana Pop"}};

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
         // The first path segment picks the table: contacts reads CONTACTS, and anything else,
         // such as data/phones, reads DATA.
         boolean contacts = uri.getPathSegments().get(0).equals("contacts");
         String[] columns = contacts ? CONTACT_COLUMNS : DATA_COLUMNS;
         String last = uri.getLastPathSegment();
         MatrixCursor cursor = new MatrixCursor(projection == null ? columns : projection);
         for (Object[] row : contacts ? CONTACTS : DATA) {
            // A numeric last segment keeps only the row with that id, so .../data/phones/5 keeps
            // the phone row; a non-numeric one such as contacts keeps every row.
            boolean byId = last.matches("\\d+") && !row[0].toString().equals(last);
            // A selection keeps only rows whose second column ends it, so "contact_id = 1" would
            // keep both of Ana's data rows; a null selection keeps all.
            boolean byContact = selection != null && !selection.endsWith("= " + row[1]);
            if (!byId && !byContact) {
               MatrixCursor.RowBuilder builder = cursor.newRow();
               for (String column : cursor.getColumnNames()) {
                  // Each requested column is looked up in the table's column list to take the
                  // value at the same index in the row.
                  builder.add(row[Arrays.asList(columns).indexOf(column)]);
               }
            }
         }
         return cursor;
      }

      @Override public boolean onCreate() { return true; }
      @Override public String getType(Uri uri) { return null; }
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
      @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
   }

   private MainActivity activity;
   private NexusWebView webView;
   private GeolocationPlugin bridge;

   @Before
   public void setUp() {
      // Registered before Harness.start so that the activity's contact queries reach this
      // provider.
      Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
      activity = Harness.start(null).get();
      webView = Harness.webView(activity);
      bridge = Harness.bridge(webView);
   }

   @After
   public void tearDown() {
      Harness.destroyAll();
   }

   private void grant() {
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
   }

   /** Answers the picker the page opened with the item at that URI; returns the request code. */
   private int pick(Uri picked) {
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_PICK, started.intent.getAction());
      // The result goes in with the request code the bridge used, which is how the bridge matches
      // it to its waiting callback.
      activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
      return started.requestCode;
   }

   @Test
   public void exportListsTheContactsAndDetailsGiveOnesPhoneAndEmail() throws Exception {
      grant();
      bridge.exportContacts("onContacts");
      // Only names appear in the export, in provider order, and getContactDetails then reads a
      // contact by that position.
      assertEquals("onContacts([{\"name\":\"Ana Pop\"},{\"name\":\"Ion Ene\"}])", Harness.lastJs(webView));
      JSONObject ana = new JSONObject(bridge.getContactDetails(0));
      assertEquals("+40722111222", ana.getJSONObject("phone").getString("Mobile"));
      assertEquals("ana@example.net", ana.getJSONObject("email").getString("Work"));
      // Position 5 is past the two exported contacts, so the details are null.
      assertNull(bridge.getContactDetails(5));
   }

   @Test
   public void pickedContactPhoneAndEmailReachTheirCallbacks() {
      grant();
      bridge.pickContact("onContact");
      pick(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 2));
      // The picked contact's id, 2, selects Ion Ene.
      assertEquals("onContact({\"name\":\"Ion Ene\"})", Harness.lastJs(webView));

      bridge.pickPhone("onPhone");
      int phoneRequest = pick(ContentUris.withAppendedId(Phone.CONTENT_URI, 5));
      assertEquals("onPhone({\"name\":\"Ana Pop\",\"phone\":\"+40722111222\"})", Harness.lastJs(webView));

      bridge.pickEmail("onEmail");
      pick(ContentUris.withAppendedId(Email.CONTENT_URI, 6));
      // The email comes with the display name in quotes before the address, and the whole string
      // is JSON-escaped as the call's argument.
      assertEquals("onEmail(\"\\\"Ana Pop\\\" <ana@example.net>\")", Harness.lastJs(webView));

      activity.onActivityResult(phoneRequest, Activity.RESULT_OK, new Intent());
      // Answering the phone request a second time, now with no data, shows the result lost dialog.
      assertEquals(activity.getString(R.string.result_lost), Harness.dialogText());
   }

   @Test
   public void deniedPermissionCallsNothing() {
      bridge.exportContacts("onContacts");
      // Without a grant the permission request is refused, and the page gets no callback at all.
      Harness.denyLastPermissionRequest(activity);
      assertNull(Harness.lastJs(webView));
   }
}
