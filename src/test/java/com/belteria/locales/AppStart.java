/*
 * Prints one line for each visible TextView, found by a depth-first walk from the activity's decor
 * view. EditText and Button are TextView subclasses, so the form's fields and buttons are printed
 * as well.
 */
package com.belteria.locales;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belteria.locales.Activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches the launcher activity under Robolectric and prints what its
 * screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        View root = Robolectric.setupActivity(LoginActivity.class).getWindow().getDecorView();
        System.out.println("=== " + LoginActivity.class.getSimpleName() + " ===");
        print(root);
    }

    private static void print(View view) {
        // A hidden view is skipped along with all of its children, since none of them can be seen.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without an id print an empty name, because looking up the entry name for NO_ID
            // would throw.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            // The hint is added in brackets only when the text is empty, so an empty email box
            // prints its hint instead of nothing.
            System.out.println(view.getClass().getSimpleName() + " " + name + ": " + text.getText() + (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : ""));
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, so the printed lines follow the layout's child
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
