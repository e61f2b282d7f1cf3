package com.meldeto.libs.aboutdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutDialog extends AlertDialog
{

	public AboutDialog(Context context, String name, ReadyListener readyListener)
	{
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);
        setTitle(R.string.strAboutTitle);
      
		// Kept in a field because setVersion writes to it; it stays null until onCreate runs.
		tvVersion = findViewById(R.id.tvAppVersion);
        
        Button buttonOK = findViewById(R.id.btnAboutOk);
        buttonOK.setOnClickListener(new OKListener());
        
        TextView tvAbout = findViewById(R.id.tvAppDescription);
        // Without a movement method, links produced by Html.fromHtml in setAboutText would show
        // but not respond to taps.
        tvAbout.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void setVersion(String strVersion)
	{
		tvVersion.setText(strVersion);
	}
	
	public void setAboutText(String strAboutText)
	{
		// Looked up on each call rather than cached; findViewById returns null if the layout is
		// not yet set.
		TextView tvAbout = findViewById(R.id.tvAppDescription);
		tvAbout.setText(Html.fromHtml(strAboutText));
	}

	public void setCopyrightText(String strText)
	{
		TextView tvCopyright = findViewById(R.id.tvAppCopyrights);
		tvCopyright.setText(strText);
	}

	public void setCopyright2Text(String strText)
	{
		TextView tvCopyright = findViewById(R.id.tvAppCopyrights2);
		tvCopyright.setText(strText);
	}

	public void setAppLogoImageView(Drawable logo)
	{
		ImageView imgAppLogo = findViewById(R.id.imgAppLogo);
		imgAppLogo.setImageDrawable(logo);
	}

	TextView tvVersion;

	private class OKListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Dismisses only; no result is passed back to the caller.
			AboutDialog.this.dismiss();
		}
	}

	public interface ReadyListener
	{
		void ready(String credits);
	}

}
