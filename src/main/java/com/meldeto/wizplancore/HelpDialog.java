/*
 * Shows help as three pages inside one AlertDialog. Each OK press loads the next layout, and the
 * press on the last page closes the dialog. The page field records which layout is currently
 * showing.
 */
package com.meldeto.wizplancore;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class HelpDialog extends AlertDialog {

	public interface ReadyListener {
		void ready(String name);
	}
	
	/**
	 * 0, 1 and 2 stand for the first, second and third layouts. It only advances.
	 */
	int page = 0;
	
	public HelpDialog(Context context, String name, ReadyListener readyListener) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog_p1);
        setTitle("Help");
        Button buttonOK = findViewById(R.id.btnAboutOk);
        buttonOK.setOnClickListener(new OKListener());
    }

    private class OKListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
        	if(page==0){
        		// Replacing the content view discards the old button. The new layout's button must
        		// be looked up again and given a listener, or OK would stop responding.
        		setContentView(R.layout.help_dialog_p2);
                Button buttonOK = findViewById(R.id.btnAboutOk);
                buttonOK.setOnClickListener(new OKListener());
                page = 1;
        	}else if(page==1){
        		setContentView(R.layout.help_dialog_p3);
                Button buttonOK = findViewById(R.id.btnAboutOk);
                buttonOK.setOnClickListener(new OKListener());
                page = 2;
        	}else{
        		dismiss();
        	}
        }
    }
}
