/*
 * Shows a four-digit keypad that either creates a PIN or checks one against the value
 * SessionManager holds. onCreate picks the mode from whether a saved PIN exists. Digit buttons
 * feed addDigit, which shows progress on the dots and, at the fourth digit, hands off to
 * processPin. In setting mode two matching entries are needed before the PIN is stored, while
 * checking mode compares a single entry. Success opens MainActivity and closes this screen, and a
 * failure clears the entry.
 */
package com.alnodor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class MPinActivity extends AppCompatActivity {
    private SessionManager sessionManager;
    /**
     * Holds 0 to 4 digits, and its length drives both the dot display and the guards on the keys.
     */
    private String currentPin = "";
    private final View[] pinDots = new View[4];
    private boolean isSettingPin = false;
    /**
     * Empty until the first entry in setting mode is complete. A mismatch does not clear it, so
     * after a failed confirmation only the confirming entry is asked for again.
     */
    private String firstEnteredPin = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin);
        sessionManager = new SessionManager(this);
        String savedPin = sessionManager.getMPin();
        // A null or empty stored PIN switches to setting mode, where two entries are required.
        if (savedPin == null || savedPin.isEmpty()) {
            isSettingPin = true;
            TextView title = findViewById(R.id.tv_title);
            title.setText("Set your Security PIN");
        }
        initViews();
    }
    private void initViews() {
        pinDots[0] = findViewById(R.id.pin_dot1);
        pinDots[1] = findViewById(R.id.pin_dot2);
        pinDots[2] = findViewById(R.id.pin_dot3);
        pinDots[3] = findViewById(R.id.pin_dot4);
        int[] buttonIds = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (int id : buttonIds) {
            View btn = findViewById(id);
            // Each key sends its own label as the digit, so a button's text must be exactly its
            // single digit.
            btn.setOnClickListener(v -> addDigit(((MaterialButton) v).getText().toString()));
        }
        findViewById(R.id.btn_delete).setOnClickListener(v -> removeDigit());
    }
    private void addDigit(String digit) {
        // Once four digits are in, taps are ignored until processPin clears currentPin or the
        // screen closes.
        if (currentPin.length() < 4) {
            currentPin += digit;
            updateDots();
            if (currentPin.length() == 4) {
                // Short delay so the last dot is visibly filled before checking
                new Handler().postDelayed(this::processPin, 200);
            }
        }
    }
    private void removeDigit() {
        // Like further digits, a delete is ignored while a full entry waits for its check.
        if (currentPin.length() > 0 && currentPin.length() < 4) {
            currentPin = currentPin.substring(0, currentPin.length() - 1);
            updateDots();
        }
    }
    private void updateDots() {
        // With "12" entered, dots 0 and 1 get the selected drawable and dots 2 and 3 the
        // unselected one.
        for (int i = 0; i < 4; i++) {
            if (i < currentPin.length()) {
                pinDots[i].setBackgroundResource(R.drawable.pin_dot_selected);
            } else {
                pinDots[i].setBackgroundResource(R.drawable.pin_dot_unselected);
            }
        }
    }
    private void processPin() {
        if (isSettingPin) {
            // An empty firstEnteredPin marks this as the first of the two entries.
            if (firstEnteredPin.isEmpty()) {
                firstEnteredPin = currentPin;
                currentPin = "";
                updateDots();
                ((TextView) findViewById(R.id.tv_title)).setText("Confirm your PIN");
                Toast.makeText(this, "Please re-enter to confirm", Toast.LENGTH_SHORT).show();
            } else {
                if (currentPin.equals(firstEnteredPin)) {
                    sessionManager.setMPin(currentPin);
                    Toast.makeText(this, "PIN Set Successfully", Toast.LENGTH_SHORT).show();
                    finishWithSuccess();
                } else {
                    Toast.makeText(this, "PIN Mismatch! Try again", Toast.LENGTH_SHORT).show();
                    resetAfterError();
                }
            }
        } else {
            if (sessionManager.checkMPin(currentPin)) {
                finishWithSuccess();
            } else {
                Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                resetAfterError();
            }
        }
    }
    private void resetAfterError() {
        currentPin = "";
        updateDots();
    }
    private void finishWithSuccess() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity; the extra tells it the PIN
        // check passed, and the link that started the app, if any, goes back with it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PIN_SUCCESS", true);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, finishAffinity also finishes the activities below this
        // one in the task that share its affinity, so backing out does not uncover screens behind
        // the PIN check.
        finishAffinity();
    }
}
