/*
 * Opens the FAQ from the home menu and checks its list. It has ten rows, each answer hidden at
 * first; tapping a toggle shows that row's answer, tapping another row's toggle closes the first,
 * and tapping the open one again closes it.
 */
package com.zenvemex.iyc;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.help.FAQActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FAQ from the home menu: ten questions, a question's toggle opens its answer, one open at a
 * time.
 */
public class FAQTest extends AppTestBase {

	@Test
	public void questionsExpandOneAtATime() {
		MainActivity main = startHome();
		shadowOf(main).clickMenuItem(R.id.action_faq);
		FAQActivity faq = next(main, FAQActivity.class);
		ListView list = (ListView) faq.findViewById(R.id.listViewFaq);
		// A ListView only creates child views for the rows that fit its laid-out height, so it is
		// measured and laid out 20000 pixels tall to make all ten rows children before they are
		// counted and read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		assertEquals(10, list.getChildCount());
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals(faq.getString(R.string.faq_q_1), ((TextView) first.findViewById(R.id.toggle)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.expandable).getVisibility());

		// The row views were taken before any tap, so these checks read the same views the toggles
		// change.
		first.findViewById(R.id.toggle).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.expandable).getVisibility());
		assertEquals(faq.getString(R.string.faq_r_1), ((TextView) first.findViewById(R.id.faqAnswerTextView)).getText().toString());

		second.findViewById(R.id.toggle).performClick();
		assertEquals(View.GONE, first.findViewById(R.id.expandable).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.expandable).getVisibility());
		assertEquals(faq.getString(R.string.faq_r_2), ((TextView) second.findViewById(R.id.faqAnswerTextView)).getText().toString());

		second.findViewById(R.id.toggle).performClick();
		assertEquals(View.GONE, second.findViewById(R.id.expandable).getVisibility());
	}
}
