/*
 * Shows payment details for the current order's prepayment and lets the user confirm it. onResume
 * shows a loading state and sends processPrepayment with "getDetails". onSuccess reads the reply's
 * prepayment element and fills the amount, phone, bank name and card owner. The confirm button
 * sends "confirm", and its reply opens an info dialog. requestSent stops later resumes from
 * reloading. Tapping the amount, or the copy button for the phone, puts the digits on the
 * clipboard.
 */
package app.orders.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.w3c.dom.Element;

import app.core.LayoutIds;
import app.core.Strings;
import app.core.AppConfig;
import app.core.TaxiOrder;
import app.core.ViewIds;
import app.core.ColorRes;
import app.core.DrawableIds;
import app.server.RawResponse;
import app.server.ServerResponse;
import app.taxi.ui.TextStyler;
import app.taxi.ui.TintedDrawables;
import app.base.App;
import app.util.Logger;
import app.util.XmlUtils;

public class PrepaymentDetailsFragment extends BaseFragment {

	
	View detailsContainer;
	
	TextView amountText;
	TextView phoneText;
	TextView bankNameText;
	TextView cardOwnerText;
	/**
	 * In hundredths, taken from the getDetails reply; null until that reply arrives.
	 */
	Long amount;
	TextView loadingText;
	View copyPhoneButton;
	String sberPhone="";
	String placeholderText="";
	View confirmButton;
	boolean requestSent;


	@Override
	protected void bindViews(View v) {
		super.bindViews(v);
		detailsContainer=v.findViewById(ViewIds.detailsContainer);
		amountText=(TextView)v.findViewById(ViewIds.amountText);
		phoneText=(TextView)v.findViewById(ViewIds.phoneText);
		bankNameText=(TextView)v.findViewById(ViewIds.bankNameText);
		cardOwnerText=(TextView)v.findViewById(ViewIds.cardOwnerText);
		loadingText=(TextView)v.findViewById(ViewIds.loadingText);
		amountText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies whole units, so 123450 becomes "1234".
				copyDigitsToClipboard(String.format("%d", (amount/100)), getString(Strings.copiedAmountMessage));
				
			}
		});
		copyPhoneButton=v.findViewById(ViewIds.copyPhoneButton);
		copyPhoneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				copyDigitsToClipboard(sberPhone, getString(Strings.copiedPhoneMessage));
				
			}
		});
		confirmButton=v.findViewById(ViewIds.confirmButton);
		TextStyler.applyStyle(confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendConfirmRequest();
				
			}
		});
		ImageView imageView=(ImageView)v.findViewById(ViewIds.detailsIcon);
		Drawable imageDrawable = TintedDrawables.getTinted(DrawableIds.detailsIcon, getContext().getResources().getColor(ColorRes.accent));
		imageView.setImageDrawable(imageDrawable);
	}


	private void sendConfirmRequest() {
		
		TaxiOrder od = AppConfig.profile.getCurrentOrder();
		if(od==null) {
			closeScreen();
			return;
		}
		// The reply comes back through onSuccess as a processPrepayment response with command
		// "confirm".
		AppConfig.orders.processPrepayment("confirm", od.id);
		
	}
	
	private void copyDigitsToClipboard(String text, String message) {
		// Strips every non-digit, so "12 345,00" becomes "1234500".
		text=text.replaceAll("[^\\d]", "");
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
        AppConfig.showToast(message);
	
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onProgress(int progress) {
		// Progress codes 8 or 9 leave the screen unless the current order still has
		// prepaymentState 1.
		if(progress==8||progress==9){
			TaxiOrder od = AppConfig.profile.getCurrentOrder();
			if(od==null||od.prepaymentState!=1)
				getActivity().onBackPressed();
			
		}
	}

	@Override
	public void onSuccess(ServerResponse response) {
		// Only processPrepayment replies are handled. The raw XML is read through XmlUtils, and a
		// non-empty error element shows a toast and changes nothing else.
		if(!response.getCommand().equals("processPrepayment"))
			return;
		try {
			String command;
			// Set before parsing, so an error reply also counts as received and onResume will not
			// request again.
			requestSent=true;
			Element prepayment=XmlUtils.findChild(((RawResponse)response).getElement(),"prepayment");
			String error = XmlUtils.getTextOrDefault(prepayment, "error","");
			if(!TextUtils.isEmpty(error)){
				AppConfig.showToast(error);
				return;
			}
			command=	XmlUtils.getText(prepayment, "command");
			if(command.equals("getDetails")){
				amount = XmlUtils.getLong(prepayment, "amount");
				sberPhone=	XmlUtils.getTextOrDefault(prepayment, "sberOnlinePhone","");
				String bankName=XmlUtils.getTextOrDefault(prepayment, "bankName","");
				String owner=XmlUtils.getTextOrDefault(prepayment, "bankCardOwner","");
				amountText.setText(AppConfig.profile.formatPrice(amount));
				phoneText.setText(sberPhone);
				bankNameText.setText(bankName);
				cardOwnerText.setText(owner);
				// The details appear, and the loading text hides, only after a successful
				// getDetails reply.
				detailsContainer.setVisibility(View.VISIBLE);
				loadingText.setVisibility(View.GONE);		
			}
			else if(command.equals("confirm")){
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(Strings.prepaymentTitle);
				dialog.setMessage(Strings.confirmMessage)
				.setIcon(android.R.drawable.ic_dialog_info);
				// The OK button only closes the dialog.
				dialog.setPositiveButton(
						"ОК",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								

							}

						});

				dialog.show();
			}
			
		} catch (Exception e) {
			Logger.logException(e);
		}
	}


	@Override
	protected BaseFragment.FragmentConfig createConfig() {
		BaseFragment.FragmentConfig config = new BaseFragment.FragmentConfig();
		config.layoutId = LayoutIds.prepaymentDetails;
		config.titleId = Strings.prepaymentTitle;
		return config;


		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Once any reply has arrived, resuming keeps the shown details instead of reloading. With
		// no current order the screen closes.
		if(requestSent)
			return;
		detailsContainer.setVisibility(View.GONE);
		loadingText.setText("Загрузка данных...");
		loadingText.setVisibility(View.VISIBLE);
		TaxiOrder od = AppConfig.profile.getCurrentOrder();
		if(od==null) {
			closeScreen();
			return;
		}
		AppConfig.orders.processPrepayment("getDetails", od.id);
			
	}
	
	

}
