/*
 * Provides a retained card that shows a contact's name, phone and email. populateData stores the
 * query before the card starts. onStart treats a purely numeric query as a contact ID and anything
 * else as a number search. No match removes the card, one match fills it, and several matches open
 * DialogContact, whose choice comes back through onChoseDialogItem and reruns updateView by ID;
 * dismissing that dialog removes the card.
 */
package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.ActionContactRead;
import com.elvavel.markvirtualassistant.util.LogMark;

import java.util.ArrayList;

public class CardContact extends Fragment implements DialogContact.ChoseDialogListener{

	private static final String TAG = "ContactCard";
	String query = "";
	boolean savedState = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.card_contact, container, false);

		return mainView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();


		LogMark.d("LogMark",TAG+"Setting up matches on card.");
		try{
			// "42" and "0042" both parse and become the ID "42". "+5511…" or a value above
			// Integer.MAX_VALUE throws and goes to the number search.
			Integer no = Integer.parseInt(query);
			updateView(no.toString(),true);

		} catch(NumberFormatException e){
			updateView(query,false);
		}

	}

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the query set by populateData survives
		// rotation.
		setRetainInstance(true);

	}

	public void choseContactDialog(ArrayList in) {

		DialogContact dialog = new DialogContact();
		dialog.populateData(in);
		LogMark.d("LogMark",TAG+"Requested contact choice.");

		// Shown through the child fragment manager, which ties the dialog to this card rather than
		// to the activity.
		dialog.show(getChildFragmentManager(), "ChoseContactDialog");


	}

	@Override
	public void onChoseDialogItem(DialogFragment dialog, String ID, boolean internal) {
		LogMark.d("LogMark",TAG+"User chosed contact.");
		updateView(ID,internal);
	}
	@Override
	public void onDismissDialog() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.remove(this).commit();
	}
	/**
	 * Assigns first and compares after, so same is true for every non-null in.
	 */
	public boolean populateData(String in, Context context){

		query = in;
		boolean same;
		if (query.equals(in)){
			LogMark.d("LogMark",TAG+"Initial value of data updated.");
			same = true;
		}
		else
		{
			same = false;
		}
		return same;
	}


	public void updateView(String result, boolean internal){ 

		ActionContactRead contacts = new ActionContactRead();
		ArrayList contactData = new ArrayList();

		TextView name, phone, email;

		// Views are looked up through the activity, so this works only once the card's layout is
		// attached, as it is from onStart on. The fields are blanked first so an earlier result
		// does not linger.
		name = (TextView) getActivity().findViewById(R.id.card_ct_name2);
		phone = (TextView) getActivity().findViewById(R.id.card_ct_phone);
		email = (TextView) getActivity().findViewById(R.id.card_ct_email);

		name.setText("");
		phone.setText("");
		email.setText("");

		if (!internal){

			//check for errors

			contactData = contacts.queryNumber(getActivity(), result);


			if(!contactData.isEmpty() && contactData != null){


				// Element 0 of queryNumber's list is a status. "2" means no match; "0" means one
				// match, with the name at index 2 and the phone at 3; "1" means several matches,
				// followed by their data.
				if (contactData.get(0) == "2"){
					LogMark.d("LogMark",TAG+"Contact not found.");
					FragmentTransaction transaction = getActivity().getSupportFragmentManager()
							.beginTransaction();
					transaction.remove(this).commit();
				}
				else if(!contactData.isEmpty() && contactData != null && contactData.get(0) == "0")
				{

					LogMark.d("LogMark",TAG+"Contact found. Setting name and phone number.");

					name.setText((CharSequence) contactData.get(2));
					phone.setText((CharSequence) contactData.get(3));

					ArrayList emailData = new ArrayList();
					emailData = contacts.queryEmail(getActivity(), result);

					if(!emailData.isEmpty() && emailData != null){

						// queryEmail uses the same status slot, and the email text sits at index
						// 3.
						if (emailData.get(0) == "2")
						{
							LogMark.d("LogMark",TAG+"Contact not found.");

						}
						else if(!emailData.isEmpty() && emailData != null)
						{
							LogMark.d("LogMark",TAG+"Setting email on card.");
							email.setText((CharSequence) emailData.get(3));

						}
						else
						{
							LogMark.d("LogMark",TAG+"Unknown error.");
						}



					}
					else
					{
						LogMark.d("LogMark",TAG+"Contact not found.");

					}
				}
				else if(contactData.get(0) == "1")
				{
					LogMark.d("LogMark",TAG+"Multiple contacts. Show dialog.");

					// The status entry is dropped so the dialog receives only the candidates.
					contactData.remove(0);
					choseContactDialog(contactData);
				}
			}
			else
			{
				LogMark.d("LogMark",TAG+"Contact not found.");
				FragmentTransaction transaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				transaction.remove(this).commit();
			}
		}
		else if (internal){

			//if opened from dialog


			contactData = contacts.queryNumberID(getActivity(), result);
			LogMark.d("LogMark",TAG+"Contact found. Setting name and phone number.");

			// The ID path reads indices 2 and 3 without checking a status entry, unlike the search
			// path above.
			name.setText((CharSequence) contactData.get(2));
			phone.setText((CharSequence) contactData.get(3));

			ArrayList emailData = new ArrayList();
			emailData = contacts.queryEmailID(getActivity(), result);
			LogMark.d("LogMark",TAG+"Setting email on card.");

			email.setText((CharSequence) emailData.get(3));
		}
	}




}
