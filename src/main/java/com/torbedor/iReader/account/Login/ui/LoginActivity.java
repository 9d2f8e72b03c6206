// Plain stand-in for the sign-in service's login screen: a name field and a button that stores the
// name as the account's user name (Account.setUserName) and finishes with RESULT_OK.
package com.torbedor.iReader.account.Login.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torbedor.iReader.account.Account;

public class LoginActivity extends Activity {
    /**
     * Kept as fields so the click handler reads the text at the moment of the click.
     */
    EditText nameEdit;
    Button loginButton;

    /**
     * Builds the screen in code, with no layout resource: a vertical column with the name field
     * above the button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        nameEdit = new EditText(this);
        nameEdit.setHint("user name");
        nameEdit.setSingleLine(true);
        loginButton = new Button(this);
        loginButton.setText("Login");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                // A blank or space-only name keeps the activity open and returns focus to the
                // field.
                if (TextUtils.isEmpty(name)) {
                    nameEdit.requestFocus();
                    return;
                }
                // Once the name is stored, Account.hasLogin returns true for any later caller.
                Account.getInstance().setUserName(name);
                // A caller that used startActivityForResult sees RESULT_OK; leaving with Back
                // gives the default RESULT_CANCELED instead.
                setResult(RESULT_OK);
                finish();
            }
        });
        root.addView(nameEdit);
        root.addView(loginButton);
        setContentView(root);
    }
}
