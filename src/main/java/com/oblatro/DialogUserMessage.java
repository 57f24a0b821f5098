/*
 * Shows a list of message strings in an untitled dialog, one at a time, with OK dismissing it.
 * Next and previous buttons step a shared position index, swap the shown text and refresh a
 * counter built from a string resource with the 1-based position and the total. onCreate reads
 * index 0, so at least one message is expected.
 */
package com.oblatro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogUserMessage extends Dialog {
	private String countFormat;
	private ArrayList<String> messages;
	/**
	 * Index of the shown message; both click handlers change it and rely on the buttons' enabled
	 * state to keep it within the list.
	 */
	private int position = 0;
	TextView tvMessage = null;
	private TextView tvCount;
	private ImageButton btnNext;
	private ImageButton btnPrev;

	public DialogUserMessage(Context context, ArrayList<String> messages) {
		super(context);
		this.messages = messages;
		countFormat = context.getResources().getString(R.string.user_messages_count);
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //hide title
		setContentView(R.layout.dialog_user_msg);
		
		TextView tvMessageTitle = ((TextView)this.findViewById(R.id.dialog_usrmsg_title));
		tvMessageTitle.setText(R.string.user_messages_title);
		
		Button btnOK = ((Button)findViewById(R.id.dialog_button_ok));
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUserMessage.this.dismiss();
			}
		});
		
		this.tvMessage = ((TextView)this.findViewById(R.id.dialog_usrmsg_message));
		
		// An empty messages list makes get(0) throw here.
		tvMessage.setText(this.messages.get(position));
		
		int count = this.messages.size();
		// With zero or one message the navigation row is hidden, and tvCount is only assigned in
		// the other branch.
		if (count <=1) {
			this.findViewById(R.id.dialog_user_msg_buttons).setVisibility(View.GONE);
		} else {
			this.tvCount = ((TextView)this.findViewById(R.id.dialog_usrmsg_count));
			// Example: three messages at position 0 give the format arguments 1 and 3.
			this.tvCount.setText(String.format(countFormat, (position + 1), count));
		}
		
		this.btnNext = ((ImageButton)this.findViewById(R.id.dialog_button_next));
		this.btnPrev = ((ImageButton)this.findViewById(R.id.dialog_button_prev));
		// Previous starts disabled because position begins at the first message.
		btnPrev.setEnabled(false);
		
		this.btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				position++;
				// Next disables itself on the last index; with three messages, the second click
				// makes position 2 and 2 + 1 equals 3.
				if (position + 1 == DialogUserMessage.this.messages.size()) {
					v.setEnabled(false);
				}
				DialogUserMessage.this.tvMessage.setText(DialogUserMessage.this.messages.get(position));
				DialogUserMessage.this.btnPrev.setEnabled(true);
				tvCount.setText(String.format(countFormat, (position + 1), DialogUserMessage.this.messages.size()));
			}
		});
		
		this.btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				position--;
				// Previous disables itself back at index 0, and then re-enables Next so the user
				// can move forward again.
				if (position == 0) {
					v.setEnabled(false);
				}
				DialogUserMessage.this.tvMessage.setText(DialogUserMessage.this.messages.get(position));
				DialogUserMessage.this.btnNext.setEnabled(true);
				tvCount.setText(String.format(countFormat, (position + 1), DialogUserMessage.this.messages.size()));
			}
		});
		
	}

}
