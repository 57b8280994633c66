package com.elvavel.markvirtualassistant.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

/**
 * Contact Reader
 * Reads the information of a contact from the name, ID or number.
 */
public class ActionContactRead {

	/* * * * * * * * * * * * * * * * * * * *
	 * VARIABLES (STARTS)
	 * * * * * * * * * * * * * * * * * * * */

	private static final String TAG = "Util.ContactReader";
	
	ContentResolver cr;

	/* * * * * * * * * * * * * * * * * * * *
	 * VARIABLES (ENDS)
	 * * * * * * * * * * * * * * * * * * * */


	/* * * * * * * * * * * * * * * * * * * *
	 * CONTATO (STARTS)
	 * * * * * * * * * * * * * * * * * * * */
	
	/**
	 * Reads the contact information from it's ID.
	 * @param the context from the main activity.
	 * @param the contact's ID.
	 * @return list with the resulting elements: index 0: "0" (success),
	 * index 1-3: ID, Name and has-phone-number flag; empty if no single contact matches.
	 */
	public ArrayList queryContactByID (Context context, String id) {
		
		// Items definition
		String[] projection = new String[] {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.HAS_PHONE_NUMBER};
		
		// The ID is passed as a bound argument, not spliced into the selection text.
		String selection = Contacts._ID+" = ?";
                
		String[] selectionArgs = new String[] {id};
		
		LogMark.d("LogMark", TAG + "Defined contact query for ID: " +selectionArgs[0]);

		// Contact management
		ArrayList ContactData = new ArrayList();
		
		// Reads query
		cr = context.getContentResolver();
		Cursor cur =  cr.query(Contacts.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);
		
		// Zero or several matches leave the list empty, with no "0" marker. Callers reading index
		// 1 must check for that.
		if (cur.getCount() == 1) {
			LogMark.d("LogMark", TAG + "Saving contact information. One contact.");
			cur.moveToFirst();
			
			// Indicator for success
			ContactData.add("0");
			
			// Send contact info
			ContactData.add(cur.getString(cur.getColumnIndex(Contacts._ID)));
			// The order is fixed: index 1 ID, 2 name, 3 has-phone flag.
			ContactData.add(cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME)));
			ContactData.add(cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER)));

		}
		// The cursor is closed whether or not a row was read.
		cur.close();
		
		return ContactData;
	}
	
	
	/**
	 * Reads the contact information from it's name (full or part).
	 * @param the context from the main activity.
	 * @param the contact's name.
	 * @return list with the resulting elements;
	 * index 0: "0": one contact (index 1-3: ID, Name and has-phone-number flag),
	 * "1": several contacts (index 1, ...: ID1, Name1, ID2, Name2, ...);
	 * empty if no contact matches.
	 */
	public ArrayList queryContactByName (Context context, String nome) {
		
		// Items definition
		String[] projection = new String[] {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.HAS_PHONE_NUMBER};
		
		String selection = Contacts.DISPLAY_NAME+" LIKE ?";
                
		// The % on both sides makes a substring match, so "nn" matches "Anna" and "Joann".
		String[] selectionArgs = new String[] {("%"+nome+"%")};
		
		final String sortOrder = Contacts.DISPLAY_NAME+
				" ASC";
		
		LogMark.d("LogMark", TAG + "Defined contact query for name: " +selectionArgs[0]);

		// Contact management
		ArrayList ContactData = new ArrayList();
		
		// Reads query
		cr = context.getContentResolver();
		Cursor cur =  cr.query(Contacts.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);

		// One row gives "0" plus ID, name and flag (4 items). More rows give "1" plus one ID, name
		// pair per row, so 3 matches yield 7 items.
		if (cur.getCount() == 1) {
			LogMark.d("LogMark", TAG + "Saving contact information. One contact.");
			cur.moveToFirst();
			
			// Indicator for success without conflicts
			ContactData.add("0");
			
			// Send contact info
			ContactData.add(cur.getString(cur.getColumnIndex(Contacts._ID)));
			ContactData.add(cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME)));
			ContactData.add(cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER)));
			
		} else if (cur.getCount() > 1){
			LogMark.d("LogMark", TAG + "Saving contacts information. " +cur.getCount()+" contacts.");
			cur.moveToFirst();
			
			// Indicator for successful work with conflicts
			ContactData.add("1");
			
			// Send contact info
			for(int i=0; i<cur.getCount(); i++){
				// Both values are read before moveToNext, so each pair comes from the same row.
				ContactData.add(cur.getString(cur.getColumnIndex(Contacts._ID)));
				ContactData.add(cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME)));
				cur.moveToNext();
			}
		}
		cur.close();
		
		return ContactData;
	}

	
	/**
	 * Reads the contact information from it's number.
	 * @param the context from the main activity.
	 * @param the contact's telephone number.
	 * @return list with the resulting elements, index 1-2: ID and Name;
	 * index 0: 0: success, 2: no contact.
	 */
	public ArrayList queryContactByNumber (Context context, String numero){

		// Contact management
		ArrayList ContactData = new ArrayList();
		// The marker is set first. A miss on both queries replaces it with "2".
		ContactData.add("0");
		
		// Items definition
		String[] projection = new String[] {
				CommonDataKinds.Phone._ID,
				CommonDataKinds.Phone.NUMBER,
				CommonDataKinds.Phone.DISPLAY_NAME};

		// Exact text match on the stored number, so the formatting must agree.
		String selection = CommonDataKinds.Phone.NUMBER+" = ?";

		String[] selectionArgs = new String[] {numero};

		LogMark.d("LogMark", TAG + "Defined contact query for Number: " +selectionArgs[0]);

		// Reads query
		cr = context.getContentResolver();
		Cursor cur =  cr.query(CommonDataKinds.Phone.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);

		// Only the first matching row is used.
		if (cur.moveToFirst()) {
			
			// Send contact info
			ContactData.add(cur.getString(cur.getColumnIndex(CommonDataKinds.Phone._ID)));
			ContactData.add(cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)));

			cur.close();
		} else {
			LogMark.d("LogMark", TAG + "Cursor empty. Try again.");
			cur.close();
			
			// Tries again without the first two characters of the number
			String novoNumero = numero.length() < 2 ? numero : numero.substring(1).substring(1);
            // The retry drops the first two characters, so "0012345" becomes "12345". A number
            // shorter than two characters is tried again as it is, and gives the "2" marker.
            selectionArgs = new String[] {novoNumero};
			LogMark.d("LogMark", TAG + "Defined contact query for Number: " +selectionArgs[0]);

			// Sends the query again
			cur =  cr.query(CommonDataKinds.Phone.CONTENT_URI,
					projection,
					selection,
					selectionArgs,
					null);
			
			if (cur.moveToFirst()) {
				
				// Send contact info
				ContactData.add(cur.getString(cur.getColumnIndex(CommonDataKinds.Phone._ID)));
				ContactData.add(cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)));

				cur.close();
			} else {
				LogMark.d("LogMark", TAG + "Cursor empty again. Give up.");
				cur.close();
				// Clearing first leaves "2" as the only item.
				ContactData.clear();
                ContactData.add("2");
			}
		}
		
		return ContactData;
	}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * CONTATO
	 * * * * * * * * * * * * * * * * * * * */
	
	/* * * * * * * * * * * * * * * * * * * *
	 * LISTA EMAIL
	 * * * * * * * * * * * * * * * * * * * */

	/**
	 * Reads contacts from it's name and display the emails it has. To do this,
	 * it executes two steps: one to retrieve contact ID, another to retrieve
	 * the e-mails.
	 * @param the context from the main activity.
	 * @param the contact's name.
	 * @return list with the resulting elements, index 1-3: Id_email, Name, Email;
	 * index 0, ...: 
	 * 0: success, single contact.
	 * 1: success, multiple contacts (also index 1, ...: ID1, Name1, ID2, Name2, ...).
	 * 2: no contact.
	 * 3: unkown error.
	 */
	public ArrayList queryEmail(Context context, String nome) {

		// Contact management
		ArrayList emailData = new ArrayList();
		
		// Queries for the contact
		ArrayList contatos = queryContactByName(context, nome);
		LogMark.d("LogMark", TAG + "Teste: lista de contatos vazia? " + !contatos.isEmpty());
		
		// Checks if the list is not empty
		if (!contatos.isEmpty() && contatos != null) {
			
			// Checks for index 0 equaling '0', indicating there is only one contact
			if (contatos.get(0)=="0") {
				// The check above compares references. It matches because queryContactByName adds
				// the same interned "0" literal; a string built at runtime with that text would
				// not match.
				emailData.add("0");

				// Items definition
				String[] projection = new String[] {
		                CommonDataKinds.Email._ID,
		                CommonDataKinds.Email.DATA};

				String selection = CommonDataKinds.Email.CONTACT_ID+" = ?";

				// Index 1 holds the single contact's ID.
				String[] selectionArgs = new String[] {(String)contatos.get(1)};

				LogMark.d("LogMark", TAG + "Defined contact query for ID: " +selectionArgs[0]);

				// Reads query
				cr = context.getContentResolver();

				LogMark.d("LogMark", TAG + "Charging cursor.");

				Cursor cur =  cr.query(CommonDataKinds.Email.CONTENT_URI,
						projection,
						selection,
						selectionArgs,
						null);

				// Only the first email row is used.
				if (cur.moveToFirst()) {

					LogMark.d("LogMark", TAG + "Starting to save data.");

					// Stores the contact data into the list, so we can report it to the main activity
					emailData.add(cur.getString(cur.getColumnIndex(CommonDataKinds.Email._ID)));
					// The name comes from the contact lookup, not from the email row.
					emailData.add((String)contatos.get(2));
					emailData.add(cur.getString(cur.getColumnIndex(CommonDataKinds.Email.DATA)));

					// Index 3 is the email address.
					LogMark.d("LogMark", TAG + "Saving contact email: "+(String)emailData.get(3)+".");

				} else {
					// No email row: the ID and email are left empty, so callers find index 3 empty.
					emailData.add("");
					emailData.add((String)contatos.get(2));
					emailData.add("");
				}
				cur.close();

				// Checks for index 0 equaling '1', indicating there is more than one contact
			} else if (contatos.get(0)=="1") {
				// With several contacts no emails are fetched. The ID, name pairs are copied in
				// order, so the indices match contatos.
				emailData.add("1");

				// Prepares list of contacts
				LogMark.d("LogMark", TAG + "Size of the list: "+contatos.size());
				// Index numbers: 1, 3, 5...: ID
				// Index numbers: 2, 4, 6...: Name

				for(int i=1;i<contatos.size();i+=2) {

					String[] selectionArgs = new String[] {
							(String)contatos.get(i)};

					LogMark.d("LogMark", TAG + "Defined contact query for Name: " +selectionArgs[0]);

					// Stores ID
					emailData.add((String)contatos.get(i));
					// Stores Name
					emailData.add((String)contatos.get(i+1));
				}
				// Because emailData mirrors contatos, index i is an ID and i+1 its name.
				for (int i=1;i<contatos.size();i+=2) {
					LogMark.d("LogMark", TAG + "Contact saved: "+(String)emailData.get(i)+" / ID: "+(String)emailData.get(i+1));
				}

			} else {
				// Reached for any marker other than "0" or "1".
				emailData.add("3");
				LogMark.d("LogMark", TAG + "Unkown error.");
		}

	} else {
		// An empty lookup gives "2" as the only item.
		emailData.add("2");
		LogMark.d("LogMark", TAG + "Contact not found.");
	}

	return emailData;
	}
	
	/* * * * * * * * * * * * * * * * * * * *
	 * LISTA EMAIL (ENDS)
	 * * * * * * * * * * * * * * * * * * * */
	
	/**
	 * Reads contacts from it's ID and display the emails it has.
	 * @param the context from the main activity.
	 * @param the contact's ID.
	 * @return list with the resulting elements, index 0: "0",
	 * index 1-3: Id_email, Name, Email.
	 */
	public ArrayList queryEmailID (Context context, String ID) {

		// Contact management
		ArrayList emailData = new ArrayList();

		// Queries for the contact
		ArrayList contatos = queryContactByID(context, ID);
		LogMark.d("LogMark", TAG + "Teste: lista de contatos vazia? " + !contatos.isEmpty());
		// "0" is added without checking the lookup.
		emailData.add("0");

		// Items definition
		String[] projection = new String[] {
				CommonDataKinds.Email._ID,
				CommonDataKinds.Email.DATA};

		String selection = CommonDataKinds.Email.CONTACT_ID+" = ?";

		// This needs a single matching contact. An empty lookup makes get(1) throw
		// IndexOutOfBoundsException.
		String[] selectionArgs = new String[] {(String)contatos.get(1)};

		LogMark.d("LogMark", TAG + "Defined contact query for ID: " +selectionArgs[0]);

		// Reads query
		cr = context.getContentResolver();

		LogMark.d("LogMark", TAG + "Charging cursor.");

		Cursor cur2 =  cr.query(CommonDataKinds.Email.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);

		if (cur2.moveToFirst()) {

			LogMark.d("LogMark", TAG + "Starting to save data.");

			// Guarda los datos del contacto en la lista, para poder devolver a la actividad
			emailData.add(cur2.getString(cur2.getColumnIndex(CommonDataKinds.Email._ID)));
			emailData.add((String)contatos.get(2));
			emailData.add(cur2.getString(cur2.getColumnIndex(CommonDataKinds.Email.DATA)));

			LogMark.d("LogMark", TAG + "Saving contact email: "+(String)emailData.get(3)+".");

		} else {
			// No email row: the ID and email are left empty, so callers find index 3 empty.
			emailData.add("");
			emailData.add((String)contatos.get(2));
			emailData.add("");
		}
		cur2.close();
		
		return emailData;
	}

	
	/* * * * * * * * * * * * * * * * * * * *
	 * LISTA NUMERO
	 * * * * * * * * * * * * * * * * * * * */

	/**
	 * Reads contacts from it's name and displays the telephones numbers it has. To do this,
	 * it executes two steps: one to retrieve contact ID, another to retrieve
	 * the telephones.
	 * @param the context from the main activity.
	 * @param the contact's name.
	 * @return list with the resulting elements, index 1-3: Id_number, Name, Number;
	 * index 0, ...: 
	 * 0: success, single contact.
	 * 1: success, multiple contacts (also index 1, ...: ID1, Name1, ID2, Name2, ...).
	 * 2: no contact.
	 * 3: unkown error.
	 */
	public ArrayList queryNumber(Context context, String nome) {

		// Contact management
		ArrayList numberData = new ArrayList();

		// Queries for the contact
		final ArrayList contatos = queryContactByName(context, nome);
		LogMark.d("LogMark", TAG + "Teste: lista de contatos vazia? " + contatos.isEmpty());

		// Checks if the list is not empty
		if (!contatos.isEmpty() && contatos != null) {

			// Checks for index 0 equaling '0', indicating there is only one contact
			if (contatos.get(0)=="0") {
				// Reference match on the interned "0" from queryContactByName, as in queryEmail.
				numberData.add("0");
				
				// Items definition
				String[] projection = new String[] {
		                Phone._ID,
		                Phone.DATA};

				String selection = Phone.CONTACT_ID+" = ?";

				String[] selectionArgs = new String[] {(String)contatos.get(1)};

				LogMark.d("LogMark", TAG + "Defined contact query for ID: " +selectionArgs[0]);

				// Reads query
				cr = context.getContentResolver();

				// Phone.DATA holds the number.
				Cursor cur =  cr.query(Phone.CONTENT_URI,
						projection,
						selection,
						selectionArgs,
						null);

				// Only the first phone row is used.
				if (cur.moveToFirst()) {

					// Stores contact data into the list, so we can report the results to the main activity
					numberData.add(cur.getString(cur.getColumnIndex(Phone._ID)));
					numberData.add((String)contatos.get(2));
					numberData.add(cur.getString(cur.getColumnIndex(Phone.DATA)));

					LogMark.d("LogMark", TAG + "Saving contact number: "+(String)numberData.get(3)+".");

				} else {
					// No phone row: the ID and number are left empty, so callers find index 3 empty.
					numberData.add("");
					numberData.add((String)contatos.get(2));
					numberData.add("");
				}

				LogMark.d("LogMark", TAG + "Returning results: "+(String)numberData.get(1)+", "+(String)numberData.get(2)+", "+(String)numberData.get(3)+".");
				cur.close();

				// Checks for index 0 equaling '1', indicating there is more than one contact
			} else if (contatos.get(0)=="1") {
				numberData.add("1");
				
				// Index numbers: 1, 3, 5...: ID
				// Index numbers: 2, 4, 6...: Name

				// Prepares list of contacts
				LogMark.d("LogMark", TAG + "Size of the list: "+contatos.size());

				// Pairs are copied in order, so numberData indices match contatos.
				for(int i=1;i<contatos.size();i+=2) {

					String[] selectionArgs = new String[] {
							(String)contatos.get(i+1)};

					LogMark.d("LogMark", TAG + "Defined contact query for Name: " +selectionArgs[0]);


					// Stores contact's ID
					numberData.add((String)contatos.get(i));
					// Stores contact's name
					numberData.add((String)contatos.get(i+1));
				}
				// Starting at 2 makes index i a name and i-1 its ID.
				for (int i=2;i<contatos.size();i+=2) {
					LogMark.d("LogMark", TAG + "Contact saved: "+(String)numberData.get(i)+" / ID: "+(String)numberData.get(i-1));
				}

			} else {
				numberData.add("3");
				LogMark.d("LogMark", TAG + "Unkown error.");
			}

		} else {
			numberData.add("2");
			LogMark.d("LogMark", TAG + "Contact not found.");
		}

		return numberData;
	}
	
	
	
	/**
	 * Reads contacts from it's ID and displays the telephones numbers it has.
	 * @param the context from the main activity.
	 * @param the contact's ID.
	 * @return list with the resulting elements, index 0: "0",
	 * index 1-3: Id_number, Name, Number.
	 */
	public ArrayList queryNumberID (Context context, String ID) {

		// Contact management
		ArrayList numberData = new ArrayList();
		
		// Queries for the contact
		ArrayList contatos = queryContactByID(context, ID);
		LogMark.d("LogMark", TAG + "Teste: lista de contatos vazia? " + contatos.isEmpty());
		
		numberData.add("0");

		// Items definition
		String[] projection = new String[] {
                Phone._ID,
                Phone.DATA};

		String selection = Phone.CONTACT_ID +" = ?";

		// This needs a single matching contact. An empty lookup makes get(1) throw
		// IndexOutOfBoundsException.
		String[] selectionArgs = new String[] {(String)contatos.get(1)};

		LogMark.d("LogMark", TAG + "Defined contact query for ID: " +selectionArgs[0]);

		// Reads query
		cr = context.getContentResolver();

		Cursor cur2 =  cr.query(Phone.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);
		
		if (cur2.moveToFirst()) {

			// Stores the contact data in the list, to report to the main activity
			numberData.add(cur2.getString(cur2.getColumnIndex(Phone._ID)));
			numberData.add((String)contatos.get(2));
			numberData.add(cur2.getString(cur2.getColumnIndex(Phone.DATA)));

			LogMark.d("LogMark", TAG + "Saving contact number: "+(String)numberData.get(3)+".");
		} else {
			// No phone row: the ID and number are left empty, so callers find index 3 empty.
			numberData.add("");
			numberData.add((String)contatos.get(2));
			numberData.add("");
		}
		
		LogMark.d("LogMark", TAG + "Returning results: "+(String)numberData.get(1)+", "+(String)numberData.get(2)+", "+(String)numberData.get(3)+".");
		cur2.close();
		
		return numberData;
	}
}
