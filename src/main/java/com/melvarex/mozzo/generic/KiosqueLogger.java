/*
 * Shows a login dialog for kiosque access, checks the entered credentials, then opens
 * KiosqueActivity with the kiosque list. loginForKiosque builds the dialog and sets the context,
 * controller, dialog, view and preference fields that checkSubscription and subscriptionOK use, so
 * it must run first. When the content store reports no network, the credentials are matched
 * against the last successful login saved in SharedPreferences. Otherwise they are posted as a
 * form to the kiosque login service, and the JSON reply decides. On success, the login, password
 * hash and any kiosque JSON are stored, and the activity starts with that JSON as an extra.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.melvarex.mozzo.utils.MD5;
import com.melvarex.mozzo.utils.MozzoUID;
import com.melvarex.utils.FCHttpClient;
import com.melvarex.utils.FCHttpResponseListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KiosqueLogger{
	private Context context;
	private LibraryController libController;
	private Dialog							dialog;
	private EditText						loginView;
	private EditText						passView;
	private Button							connectButton;
	private Button							cancelButton;
	/**
	 * Preferences file named by GenericConsts.APP_ID; it holds LAST_KIOSQUE_LOGIN,
	 * LAST_KIOSQUE_PWD and LAST_KIOSQUES.
	 */
	private SharedPreferences				pref;
	
	public void loginForKiosque(LibraryController controller, Context context){
		this.libController =  controller;
		this.context = context;
		
		// The dialog width is 80% of the controller's smaller side: an 800x480 controller gives
		// 480*80/100 = 384 px.
		int width = (	controller.getWidth() < controller.getHeight() ? controller.getWidth() : controller.getHeight() );
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(GenericConsts.KIOSQUE_SUB_LAYOUT_ID, null, false);
		dialog =     new Dialog 	(context);
		connectButton  =    (Button)   contentView.findViewById(GenericConsts.SUB_CONNECT_BUTTON);
		cancelButton =    (Button)   contentView.findViewById(GenericConsts.SUB_CANCEL_BUTTON);
		loginView        =  (EditText) contentView.findViewById(GenericConsts.SUB_LOGIN_FIELD);
		passView     =  (EditText) contentView.findViewById(GenericConsts.SUB_PWD_FIELD);
		final Context finalContext = context;
				
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons stay disabled while the check runs. They are enabled again on the
				// empty-field path and when reading the server reply fails.
				connectButton.setEnabled(false);
				cancelButton.setEnabled(false);
				
				final String login = loginView.getText().toString();
				final String pass = passView.getText().toString();
				
				// Both fields must be non-empty. Otherwise dialog 18 is shown on the Activity and
				// the buttons are re-enabled.
				if(login != null && login.length() != 0 && pass != null && pass.length() != 0) {
					checkSubscription(login, pass, true);
				}
				else {
					libController.post(new Runnable() {
						public void run() {
							((Activity)finalContext).showDialog(18);
							connectButton.setEnabled(true);
							cancelButton.setEnabled(true);
						}
					});
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		pref = context.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		// Prefills the login with the last one that succeeded, or an empty string if none did.
		String lastLogin = pref.getString("LAST_KIOSQUE_LOGIN", "");
		loginView.setText(lastLogin);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(contentView);
		dialog.getWindow().setLayout(width*80/100, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}
	
	/**
	 * Precondition: loginForKiosque has run on this instance, since this method reads pref,
	 * dialog, context and libController.
	 */
	public void checkSubscription(String login, String pass, boolean showMsg) {
		
		if(!libController.contentStore.isNetworkReachable()) {
			String lastLogin = pref.getString("LAST_KIOSQUE_LOGIN", "");
			String lastPwd = pref.getString("LAST_KIOSQUE_PWD", "");
			// the password is kept as its MD5, never in clear
			if(TextUtils.equals(lastLogin, login) && TextUtils.equals(lastPwd, MD5.md5(pass))) {
				try {
					// Offline success passes a null JSON, so subscriptionOK falls back to the
					// cached kiosque list.
					subscriptionOK(login, pass, null);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// An offline mismatch shows the login error alert and closes the login dialog.
				libController.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(libController.getContext());
						builder.setMessage(GenericConsts.RES_STRING_LOGIN_ERROR).setTitle("").setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setNeutralButton(GenericConsts.RES_STRING_OK, null);
						builder.create().show();
						dialog.dismiss();
					}
				});
			}
		}
		else {
			
			// Online path: sends the login, the password both raw and as MD5, the app id and a
			// device id as a URL-encoded form POST.
			HttpPost httpPost = new HttpPost(GenericConsts.KIOSQUELOGINSERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// properties
			String passMD5 = MD5.md5(pass);

			nameValuePairs.add(new BasicNameValuePair("kiosqueLogin", login));
			nameValuePairs.add(new BasicNameValuePair("kiosquePasswordNoMD5", pass));
			nameValuePairs.add(new BasicNameValuePair("kiosquePassword", passMD5));
			nameValuePairs.add(new BasicNameValuePair("masterAppId", GenericConsts.APP_ID));
			nameValuePairs.add(new BasicNameValuePair("udid", MozzoUID.get(context, 0)));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e1);
				// If the form cannot be encoded, the method logs and returns without sending
				// anything.
				return;
			}

			FCHttpClient.sendRequest(httpPost, new FCHttpResponseListener() {
				@Override
				public void onResponseReceived(HttpResponse response, boolean error) {
				
					// A transport error or any status other than 200 goes to the content store's
					// networkError, after which the dialog is closed.
					if(error || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						libController.contentStore.networkError(null, error, response, context, false);
						dialog.dismiss();
						return;
					}
					
					
					try
					{
						// Read the response
						HttpEntity entity = response.getEntity();
						InputStream stream = entity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
						StringBuilder sbuilder = new StringBuilder();
						String line;
						// Lines are joined without separators, which still parses as JSON because
						// line breaks there are only whitespace.
						while((line = reader.readLine()) != null) {
							sbuilder.append(line);
						}
						stream.close();
						
						JSONObject jsonRoot = new JSONObject(sbuilder.toString());
						// getString throws if "status" is missing, which lands in the catch below.
						// Only the string "1" counts as success.
						if(jsonRoot.getString("status").equals("1")){
							subscriptionOK(login, pass, jsonRoot);
						}
						else{
							libController.post(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(libController.getContext());
									builder.setMessage(GenericConsts.RES_STRING_LOGIN_ERROR).setTitle("").setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setNeutralButton(GenericConsts.RES_STRING_OK, null);
									builder.create().show();
									dialog.dismiss();
								}
							});
						}
					}
					catch(Exception e)
					{
						// Any read, parse or storage failure leaves the dialog open and re-enables
						// its buttons so the user can retry.
						libController.post(new Runnable() {
							public void run() {
								connectButton.setEnabled(true);
								cancelButton.setEnabled(true);
							}
						});
					}
				}
			}, false);
		}
	}
	
	/**
	 * Any exception from the preference edit or the activity start propagates; the offline caller
	 * catches it, and the online caller's catch re-enables the buttons.
	 */
	private void subscriptionOK(final String login, final String pass, final JSONObject jsonRoot) throws Exception{
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("LAST_KIOSQUE_LOGIN", login);
		// Saves the login and hash that the offline branch of checkSubscription compares against.
		editor.putString("LAST_KIOSQUE_PWD", MD5.md5(pass));
		if(jsonRoot != null) {
			// Cached so a later offline login can still open the activity with this list.
			editor.putString("LAST_KIOSQUES", jsonRoot.toString());
		}
		// commit writes synchronously, so the values are saved before the activity starts.
		editor.commit();
		
		dialog.dismiss();
		Intent intent = new Intent(context, KiosqueActivity.class);
		Bundle extra = new Bundle();
		
		if(jsonRoot != null) {
			extra.putString("KIOSQUES", jsonRoot.toString());
		}
		else {
			// If no list was ever cached, the extra is the empty string.
			extra.putString("KIOSQUES", pref.getString("LAST_KIOSQUES", ""));
		}
		intent.putExtras(extra);
		((Activity)context).startActivity(intent);
	}
}
