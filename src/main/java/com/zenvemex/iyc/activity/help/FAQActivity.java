/*
 * Shows a fixed help screen of ten question-and-answer pairs, read from string resources, in a
 * list whose rows expand when tapped. onCreate builds the FAQInfo list through getQuestions and
 * hands it to FAQAdapter, wrapped in SlideExpandableListAdapter. Back ends the screen with
 * RESULT_CANCELED and a zoom-out exit animation, while the action bar home or title item ends it
 * with RESULT_OK.
 */
package com.zenvemex.iyc.activity.help;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.FAQAdapter;
import com.zenvemex.iyc.model.gson.FAQInfo;
import com.zenvemex.iyc.util.slide.SlideExpandableListAdapter;

import java.util.ArrayList;

public class FAQActivity extends BaseActionBarActivity {
 
    //OVERRIDED METHODS
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.activity_faq);
        getSupportActionBar().setTitle(R.string.title_faq);

        ListView list = (ListView) findViewById(R.id.listViewFaq);
        // The wrapper gets two row view ids: R.id.toggle is the view that is tapped and
        // R.id.expandable is the part that is shown or hidden, so each row layout from FAQAdapter
        // must contain both ids.
        list.setAdapter(new SlideExpandableListAdapter(
                new FAQAdapter(this,getQuestions()),
                R.id.toggle,
                R.id.expandable
        ));

    }
 
    //OPERATING UI / DATA
 
    private ArrayList<FAQInfo> getQuestions(){
        // The order of the adds is the display order, and pair n takes faq_q_n as the question and
        // faq_r_n as the answer, so a new entry needs both strings.
        ArrayList<FAQInfo> faq =new ArrayList<FAQInfo>();
        faq.add(new FAQInfo(getString(R.string.faq_q_1),getString(R.string.faq_r_1)));
        faq.add(new FAQInfo(getString(R.string.faq_q_2),getString(R.string.faq_r_2)));
        faq.add(new FAQInfo(getString(R.string.faq_q_3),getString(R.string.faq_r_3)));
        faq.add(new FAQInfo(getString(R.string.faq_q_4),getString(R.string.faq_r_4)));
        faq.add(new FAQInfo(getString(R.string.faq_q_5),getString(R.string.faq_r_5)));
        faq.add(new FAQInfo(getString(R.string.faq_q_6),getString(R.string.faq_r_6)));
        faq.add(new FAQInfo(getString(R.string.faq_q_7),getString(R.string.faq_r_7)));
        faq.add(new FAQInfo(getString(R.string.faq_q_8),getString(R.string.faq_r_8)));
        faq.add(new FAQInfo(getString(R.string.faq_q_9),getString(R.string.faq_r_9)));
        faq.add(new FAQInfo(getString(R.string.faq_q_10),getString(R.string.faq_r_10)));
        return faq;
    }
 
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        // This runs after finish so the closing screen leaves with zoom_out, while the screen
        // beneath gets no enter animation (0).
        overridePendingTransition(0, R.anim.zoom_out);
    }
    // ACTION BAR CONFIGURATION
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is enabled but adds no items of its
        // own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The home arrow and the title id both end the screen as a success, unlike back, which
        // reports RESULT_CANCELED.
        switch (item.getItemId()) {

            case android.R.id.title:
                setResult(RESULT_OK);
                finish();
                result = true;
                break;
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
