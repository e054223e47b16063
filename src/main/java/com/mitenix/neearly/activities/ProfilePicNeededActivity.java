/*
 * Shows a placeholder avatar chosen by the current user's gender: 'M' shows the boy image, 'F' the
 * girl image, and any other value the default branch. Tapping the add button closes the screen.
 */
package com.mitenix.neearly.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mitenix.neearly.Application;
import com.mitenix.neearly.R;
import com.mitenix.neearly.model.MeUser;

public class ProfilePicNeededActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilepicneeded);

        ImageView iv = findViewById(R.id.avatarImage);
        MeUser me = Application.getInstance().getCurrentUser();
        switch (me.gender) {
            case 'M':
                iv.setImageResource(R.drawable.avatar_boy);
                break;
            case 'F':
                iv.setImageResource(R.drawable.avatar_girl);
                break;
            default:
                iv.setImageResource(-1);
        }
    }

    /**
     * Only finishes this activity, returning to the previous screen.
     */
    public void buttonAddClicked(View view) {
        finish();
    }
}
