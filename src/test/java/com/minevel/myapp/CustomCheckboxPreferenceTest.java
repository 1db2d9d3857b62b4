/*
 * Binds a CustomCheckboxPreference to a bare layout whose only child is a single-line TextView
 * with the android title id. It then checks that binding turns single-line off, so the title can
 * wrap.
 */
package com.minevel.myapp;

import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void titleWrapsOnceBound() {
        LinearLayout view = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        view.addView(title);

        new CustomCheckboxPreference(RuntimeEnvironment.getApplication())
          .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(title.isSingleLine());
    }
}
