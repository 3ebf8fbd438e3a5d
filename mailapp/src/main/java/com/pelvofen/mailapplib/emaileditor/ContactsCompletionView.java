/*
 * Text field that turns typed entries into Contact tokens. defaultObject builds a Contact from
 * free text, and getViewForObject draws each Contact as an inflated contact_token layout that
 * shows only the name.
 */
package com.pelvofen.mailapplib.emaileditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.model.Contact;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.Objects;

public class ContactsCompletionView extends TokenCompleteTextView<Contact> {
    public ContactsCompletionView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Contact defaultObject(String completionText) {
        // without an @ the text is taken as the name and an address is built from it
        int at = completionText.indexOf('@');
        if (at == -1) {
            return new Contact(completionText, completionText.replace(" ", "") + "@example.com");
        }
        else {
            return new Contact(completionText.substring(0, at), completionText);
        }
    }

    @Override
    protected View getViewForObject(Contact person) {
        // Throws NullPointerException if no inflater service is returned.
        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // The parent is passed for layout parameters only. The token is not attached here.
        LinearLayout view = (LinearLayout) inflater.inflate(LayoutIds.contact_token, (ViewGroup) getParent(), false);
        TextView name = view.findViewById(IdIds.name);
        // The address is not shown on the token.
        name.setText(person.getName());

        return view;
    }
}
