/*
 * Inflates the help layout, puts getScreenTitle in the title and helpText, rendered from HTML, in
 * the body, and makes the back button call MainActivity.instance.pop().
 */
package com.bralavex.automotive.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;

import fr.arnaudguyon.smartfontslib.FontTextView;

/**
 * Shows a setup screen's help text, which is HTML (<b>, <br>, <i>, <u>), formatted.
 */
public class HelpFragment extends BaseFragment {

    /**
     * Must be set before onCreateView runs, because it is read only there, once, and the text is
     * not refreshed if it changes later.
     */
    public String helpText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_fragment, container, false);

        FontTextView title = (FontTextView) view.findViewById(R.id.title);
        title.setText(getScreenTitle());

        FontTextView text = (FontTextView) view.findViewById(R.id.text);
        // Html.fromHtml turns the tags into styled text, so "<b>X</b><br>Y" shows a bold X with Y
        // on the next line.
        text.setText(Html.fromHtml(helpText));

        ImageButton back = (ImageButton) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.instance.pop();
            }
        });
        return view;
    }

    @Override
    public String getScreenTitle() {
        return "help";
    }
}
