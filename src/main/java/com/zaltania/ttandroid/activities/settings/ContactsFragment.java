/*
 * Lists the contacts the server returns for the session cookie and lets the user call or block
 * one. setView runs from onCreateView: it binds the views, wraps contactsArray in the adapter and
 * starts the download. The response becomes Contact objects and is also cached as raw JSON in the
 * "settings" preferences. The list is then shown, or replaced by a no-contacts message. Tapping a
 * row opens a popup whose item ids lead to callContact or, after a confirmation dialog, to
 * blockContact, which reloads the list on success. The host activity, stored in onAttach, serves
 * as context, and several handlers cast it to HomeActivity.
 */
package com.zaltania.ttandroid.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.activities.call.CallDeliverActivity;
import com.zaltania.ttandroid.activities.general.CreditsActivity;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.classes.Contact;
import com.zaltania.ttandroid.classes.Match;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SettingsManager;

import java.text.DateFormat;
import java.util.ArrayList;

public class ContactsFragment extends Fragment {

	private OnFragmentInteractionListener mListener;

	public ListView listView;
	public TextView noContactsTextView;
	public TextView titleTextView;
	public TextView loadingTextView;
	/**
	 * The adapter holds this same list, so it is refilled in place by setRecievedContacts and
	 * never reassigned, or the adapter would stop seeing updates.
	 */
	public ArrayList<Contact> contactsArray;
	public ContactsArrayAdapter listAdapter;

	/**
	 * Set in onAttach; the lifecycle runs onAttach before onCreateView, so setView and the network
	 * calls can rely on it.
	 */
	private Context context;

	public static ContactsFragment newInstance() {

		ContactsFragment fragment = new ContactsFragment();
		
		return fragment;
	}
	
	public ContactsFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);
		
		setView(view);
		
		return view;
	}

	// Container Activity must implement this interface
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		try {
			
			// If the host does not implement the interface, the cast fails and the catch below
			// rethrows with a message naming the host.
			mListener = (OnFragmentInteractionListener) activity;
			
			this.context = activity;
			
			Tracker t = ( (AppDelegate) activity.getApplicationContext() ).getDefaultTracker();
			t.setScreenName("Contacts");
			t.send(new HitBuilders.ScreenViewBuilder().build());
			
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		
		super.onDetach();
		
		mListener = null;
	}
	
	public void setView(View view) {

		titleTextView = (TextView) view.findViewById(R.id.titleTextView);
		noContactsTextView = (TextView) view.findViewById(R.id.noContactsTextView);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);

		listView = (ListView) view.findViewById(R.id.listView);

		contactsArray = new ArrayList<Contact>();

		listAdapter = new ContactsArrayAdapter(context,contactsArray);

		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(contactsOnItemClicked);

		view.findViewById(R.id.okButton).setOnClickListener(okButtonClicked);
	
		// The download starts each time the view is created, so a recreated view fetches the
		// contacts again.
		getRecievedContacts();
	}
	
	public void getRecievedContacts() {
		
		// Offline, only an alert is shown and the list keeps its state from setView.
		if (HelperMethods.hasInternetAccess(context.getApplicationContext())) {
			
			loadingTextView.setVisibility(View.VISIBLE);
			
			LogManager.sharedInstance(context.getApplicationContext()).logInfo("started getting contacts");
			
			Ion.with(context)
					.load(HelperMethods.API_BASE(context) + "getRecievedContacts")
					.setHeader("Cookie", HelperMethods.loadCookies(context))
					.setTimeout(Constants.NETWORK_TIMEOUT)
					.asJsonObject()
					.withResponse()
					.setCallback(new FutureCallback<Response<JsonObject>>() {
						@Override
						public void onCompleted(Exception e, Response<JsonObject> result) {
							
							// The loading label is hidden first, so it goes away whatever the
							// outcome.
							loadingTextView.setVisibility(View.INVISIBLE);
							
							if(e == null) {
								
								// Only a 200 response updates the list; any other code is just
								// logged and the current entries stay.
								if(result.getHeaders().code() == 200) {
																	
									LogManager.sharedInstance(context.getApplicationContext()).logInfo("finished getting contacts: " + result.getResult().toString());

									// The response must carry an array under "contacts"; each
									// element is turned into a Contact.
									JsonArray rawContacts = result.getResult().get("contacts").getAsJsonArray();
									
									setRecievedContacts(rawContacts);
									
								} else {

									LogManager.sharedInstance(context.getApplicationContext()).logError("finished getting contacts with bad code: " + result.getHeaders().code());
								}
								
							} else {
								
								HelperMethods.handleException(context.getApplicationContext(), e);
							}
						}
					});
			
		} else {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

			alertDialogBuilder
			.setMessage(getString(R.string.no_internet_alert_body))
			.setNegativeButton(getString(R.string.no_internet_alert_negative),null)
			.show();
		}
	}
	
	public void setRecievedContacts(JsonArray rawContacts) {
		
		// Clearing first makes a reload, such as the one after a block, replace the entries rather
		// than append to them.
		contactsArray.clear();
		
		for (int i = 0; i < rawContacts.size(); i++) {
	
			contactsArray.add(new Contact(rawContacts.get(i).getAsJsonObject()));
		}

		// save contacts to shared prefs
		SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// The raw array is saved under "ContactsList"; commit writes it synchronously before the
		// list is updated.
		spe.putString("ContactsList", rawContacts.toString());
		spe.commit();
		
		// update the list
		if (contactsArray.size() == 0) {
		
			titleTextView.setVisibility(View.INVISIBLE);
			
			listView.setVisibility(View.INVISIBLE);
			
			noContactsTextView.setVisibility(View.VISIBLE);
			
		} else {
		
			titleTextView.setVisibility(View.VISIBLE);
	
			listView.setVisibility(View.VISIBLE);
			
			noContactsTextView.setVisibility(View.INVISIBLE);
		}

		// Notified in both cases: an emptied list stays hidden, but still lays out.
		listAdapter.notifyDataSetChanged();
	}

	View.OnClickListener okButtonClicked = new View.OnClickListener() {
		// Passes the OK tap to the host, which must be a HomeActivity or this cast throws.
		public void onClick(View v) {
			
			((HomeActivity)ContactsFragment.this.context).settingsOkButtonClicked();
		}
	};

	AdapterView.OnItemClickListener contactsOnItemClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

			AudioHandler.sharedInstance(ContactsFragment.this.context).playClick();

			// The position indexes contactsArray directly, which matches the row because the
			// adapter shows the same list.
			final Contact contact = contactsArray.get(position);
			
			PopupMenu popup = new PopupMenu(ContactsFragment.this.context, view);
            
			// Menu item id 0 is "call" and id 1 is "block", the ids the click listener below
			// checks; offline contacts get only the block item.
			if (contact.IsOnline)
				popup.getMenu().add(1, 0, 0, getString(R.string.contacts_menu_call));
			
			popup.getMenu().add(1, 1, 1, getString(R.string.contacts_menu_block));
			
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                	
                	if (item.getItemId() == 0) {
                		
                		callContact(contact);
                		
                	} else if (item.getItemId() == 1) {
                		
                		DialogInterface.OnClickListener blockDialogClickListener = new DialogInterface.OnClickListener() {
                		    @Override
                		    public void onClick(DialogInterface dialog, int which) {
                		        // Both dialog buttons share this listener, but only the positive
                		        // button blocks; the negative one falls through and the dialog
                		        // simply closes.
                		        switch (which){
                		        case DialogInterface.BUTTON_POSITIVE:
                		            
                		        	blockContact(contact);
                		        	
                		            break;

                		        }
                		    }
                		};

                		AlertDialog.Builder blockAlertDialogBuilder = new AlertDialog.Builder(ContactsFragment.this.context);
                		blockAlertDialogBuilder
                		    .setMessage(getString(R.string.contacts_block_alert_body))
                		    .setPositiveButton(getString(R.string.contacts_block_alert_positive), blockDialogClickListener)
                		    .setNegativeButton(getString(R.string.contacts_block_alert_negative), blockDialogClickListener).show();
                	}
                	
                	return false;
                }
            });

            popup.show();
		}
	};
	
	public void callContact(Contact contact) {
		
		// Checks run in order: network, then credit balance, so a user with zero or negative
		// credits is sent to CreditsActivity instead of calling.
		if (!HelperMethods.hasInternetAccess(ContactsFragment.this.context)) {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
			
			alertDialogBuilder
			.setMessage(getString(R.string.no_internet_alert_body))
			.setNegativeButton(getString(R.string.no_internet_alert_negative),null)
			.show();
			
		} else if (SettingsManager.sharedInstance(ContactsFragment.this.context).Settings.CreditsBalance.intValue() <= 0) {

			Intent intent = new Intent(ContactsFragment.this.context, CreditsActivity.class);
			((HomeActivity)ContactsFragment.this.context).startActivity(intent);
			
		} else {
			
			// Starts the call screen with a Match built from the contact and the regular-call
			// type, then finishes the host HomeActivity.
			Intent intent = new Intent(ContactsFragment.this.context, CallDeliverActivity.class);
			intent.putExtra("match", new Match(contact));
			intent.putExtra("callType", Constants.CallType.CallTypeRegularCall.getValue());
            ((HomeActivity)ContactsFragment.this.context).startActivity(intent);
			
			((HomeActivity)ContactsFragment.this.context).finish();
		}
	}
	
	public void blockContact(Contact contact) {
		
		if(HelperMethods.hasInternetAccess(context.getApplicationContext())) {
			
			// The list is hidden while the block request runs. On a 200 response,
			// getRecievedContacts reloads the list and setRecievedContacts sets its visibility
			// again; on a failure the list comes back as it was.
			listView.setVisibility(View.INVISIBLE);
			
			loadingTextView.setVisibility(View.VISIBLE);
			
			JsonObject userObject = new JsonObject();
			// Request body is a single object of the form {"userId": ...} for the contact to
			// block.
			userObject.addProperty("userId", contact.UserId);

			LogManager.sharedInstance(context.getApplicationContext()).logInfo("started blocking contact: " + userObject.toString());

			Ion.with(context.getApplicationContext())
					.load(HelperMethods.API_BASE(context.getApplicationContext()) + "blockContact")
					.setHeader("Cookie", HelperMethods.loadCookies(context.getApplicationContext()))
					.setTimeout(Constants.NETWORK_TIMEOUT)
					.setJsonObjectBody(userObject)
					.asString()
					.withResponse()
					.setCallback(new FutureCallback<Response<String>>() {
						@Override
						public void onCompleted(Exception e, Response<String> result) {
							
							if(e == null) {
								
								if(result.getHeaders().code() == 200) {
									
									LogManager.sharedInstance(context.getApplicationContext()).logInfo("finished blocking contact: " + result.getResult().toString());
									
									// On success the loading label stays visible until the
									// reload's callback hides it, and setRecievedContacts then
									// sets the list's visibility again.
									getRecievedContacts();

								} else {
									
									LogManager.sharedInstance(context.getApplicationContext()).logError("finished blocking contact with bad code: " + result.getHeaders().code());
									// Failure paths undo the changes made before the request: they
									// hide the loading label and show the list again.
									loadingTextView.setVisibility(View.INVISIBLE);
									listView.setVisibility(View.VISIBLE);
								}
								
							} else {
								
								HelperMethods.handleException(context.getApplicationContext(), e);
								loadingTextView.setVisibility(View.INVISIBLE);
								listView.setVisibility(View.VISIBLE);
							}
						}
					});
			
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

			alertDialogBuilder
			.setMessage(getString(R.string.no_internet_alert_body))
			.setNegativeButton(getString(R.string.no_internet_alert_negative),null)
			.show();
		}		
	}

	/**
	 * Builds one row per contact from fragment_contacts_list_item: picture, "Name (Age)",
	 * location, creation time and an online or offline icon.
	 */
	private class ContactsArrayAdapter extends ArrayAdapter<Contact> {
		private final Context context;
		private final ArrayList<Contact> values;

		public ContactsArrayAdapter(Context context, ArrayList<Contact> values) {

			super(context, R.layout.fragment_contacts_list_item, values);

			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A fresh row is inflated on every call; convertView is not reused.
			View rowView = inflater.inflate(
					R.layout.fragment_contacts_list_item, parent, false);
			
			Contact contact = values.get(position);
			
			ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
			Ion.with(imageView).load(contact.ImageUrl);
			
			TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
			nameTextView.setText(contact.Name + " (" + contact.Age + ")");
			
			// The location goes into the view whose id is ageTextView; the age is already part of
			// the name line.
			TextView locationTextView = (TextView) rowView.findViewById(R.id.ageTextView);
			locationTextView.setText(contact.Location);
			
			TextView dateTextView = (TextView) rowView.findViewById(R.id.dateTextView);
			// Creation time is formatted with the default locale's date-and-time style.
			dateTextView.setText(DateFormat.getDateTimeInstance().format(contact.CreationTime));
			
			ImageView statusImageView = (ImageView) rowView.findViewById(R.id.statusImageView);
			if (contact.IsOnline)
				statusImageView.setImageResource(R.drawable.global_status_online);
			else
				statusImageView.setImageResource(R.drawable.global_status_offline);

			return rowView;
		}
	}
}
