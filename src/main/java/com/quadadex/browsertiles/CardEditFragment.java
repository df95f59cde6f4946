/*
 * Shows a dialog that edits one entry of MainActivity.crds, chosen by parsing the fragment's tag
 * as a list index. The title and URL fields start with that card's values. OK replaces the card
 * and calls MainActivity.onDataEdited to redraw the tiles. Both buttons close the dialog through
 * one transaction that is begun when the view is built.
 */
package com.quadadex.browsertiles;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class CardEditFragment extends DialogFragment {
    int cardNum = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Edit site card");
        View v = inflater.inflate(R.layout.edit_card, null);
        // The tag must be a decimal index string. MainActivity passes the tile's label text, so
        // "5" selects crds.get(5); a non-numeric tag throws NumberFormatException here.
        cardNum = Integer.parseInt(getTag());
        final String tag = getTag();
        final EditText title = v.findViewById(R.id.titleEditText);
        final EditText url = v.findViewById(R.id.urlEditText);
        final FragmentManager fm = getFragmentManager();
        // The transaction is begun once per view and captured by both click handlers, so whichever
        // button is pressed commits it.
        final FragmentTransaction ft = fm.beginTransaction();
        title.setText(MainActivity.crds.get(cardNum).getTitle());
        url.setText(MainActivity.crds.get(cardNum).getHref());
        Button cancel = v.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ft.remove(fm.findFragmentByTag(tag));
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.commit();
            }
        });
        Button ok = v.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first argument is an icon-service address that embeds the typed URL as raw
                // text with size 32. The href and title are stored exactly as typed.
                CardItem crd = new CardItem("https://icons.better-idea.org/icon?url="+url.getText().toString()+"&size=32", url.getText().toString(), title.getText().toString());
                // set replaces the card in place, so the list size and every other card's index
                // stay the same and still match their tiles.
                MainActivity.crds.set(cardNum,crd);
                MainActivity.onDataEdited();
                ft.remove(fm.findFragmentByTag(tag));
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.commit();
            }
        });
        return v;
    }
}
