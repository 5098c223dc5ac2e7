/*
 * Collects a four-digit passcode through one input whose text changes are mirrored into four digit
 * boxes, and acts once the fourth digit is typed, according to the mode passed in the launch
 * intent's "mode" extra. NEW and CHANGE keep the first entry and switch to a re-entry mode;
 * REENTER and CHANGE_REENTER save the passcode when both entries match and otherwise drop back.
 * CHECK compares the entry with the stored passcode and counts down erase attempts. Success ends
 * with RESULT_OK, and the back button ends with RESULT_CANCELED.
 */
package com.aldedor.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.keepitcore.receiver.KeepitCoreReceiver;

import unnamed.NotificationReceiver;

public class PasscodeLockActivity extends BaseActivity implements View.OnClickListener
{
	public enum PasscodeMode
	{
		NEW(1),
		REENTER(2),
		CHANGE(3),
		CHANGE_REENTER(4),
		CHECK(5);

		private final int code;

		PasscodeMode(int code)
		{
			this.code = code;
		}
	}
	
	private CoordinatorLayout coordinatorLayout;
    private EditText passInput;
    private EditText pinDigit1;
    private EditText pinDigit2;
    private EditText pinDigit3;
    private EditText pinDigit4;
    private TextView descriptionView;
    private TextView matcherMessageView;
    private TextView eraseMessageView;

    /**
     * NEW is used when the intent has no extras; when extras exist, the "mode" extra replaces it.
     */
    private PasscodeMode mode = PasscodeMode.NEW;
    /**
     * First entry, kept for comparison in checkReentry.
     */
    private String firstPasscode;
    private String enteredPasscode;
    
    private void updateEraseCountdown(int value)
    {
    	// Does nothing unless erase-on-failure is enabled. 10 is the full allowance and shows
    	// nothing; 1 to 9 shows and saves the remaining count; 0 or less resets the counter to 10
    	// and broadcasts a forced logout. Example: stored 3, wrong entry, called with 2, message
    	// shows 2.
    	if (prefs.isEraseDataPasscode() == false)
    		return;
    	
    	if (value == 10)
    		return;
    	
    	if (value <= 0)
    	{
    		prefs.setPasscodeEraseDataAttempts(10);
    		KeepitCoreReceiver.sendForceLogoutBroadcast(KeepitApplication.getAppContext());
    	}
    	else
    	{
	    	eraseMessageView.setVisibility(View.VISIBLE);
	    	eraseMessageView.setText(getResources().getString(R.string.passcodelock_erase_message, value));
	    	prefs.setPasscodeEraseDataAttempts(value);
    	}
    }
    
    private boolean isPasscodeCorrect()
    {
    	String storedPasscode = prefs.getPasscodeLock();
    	String enteredPasscode = passInput.getText().toString();
    	
    	// Compares the whole input text; called only once a fourth digit has been typed.
    	return storedPasscode.equals(enteredPasscode);
    }

    private void clearPinFields()
    {
	    passInput.setText("");
	    pinDigit1.setText("");
	    pinDigit2.setText("");
	    pinDigit3.setText("");
	    pinDigit4.setText("");
    }

    private boolean checkReentry()
    {
	    enteredPasscode = passInput.getText().toString();

	    // On mismatch, the message is shown, REENTER steps back to NEW and CHANGE_REENTER to
	    // CHANGE, and the fields clear so both entries start over.
	    if (firstPasscode != null && firstPasscode.equals(enteredPasscode))
	    {
		    return true;
	    }
	    else
	    {
		    matcherMessageView.setVisibility(View.VISIBLE);
		    if (mode == PasscodeMode.REENTER)
			    mode = PasscodeMode.NEW;
		    else if (mode == PasscodeMode.CHANGE_REENTER)
			    mode = PasscodeMode.CHANGE;
		    clearPinFields();
		    updateDescription();
		    return false;
	    }
    }

    private void beginChangeConfirm()
    {
	    matcherMessageView.setVisibility(View.GONE);
	    firstPasscode = passInput.getText().toString();
	    clearPinFields();
	    mode = PasscodeMode.CHANGE_REENTER;
	    updateDescription();
    }

    private void beginConfirm()
    {
	    matcherMessageView.setVisibility(View.GONE);
	    firstPasscode = passInput.getText().toString();
	    clearPinFields();
	    mode = PasscodeMode.REENTER;
	    updateDescription();
    }

    private void updateDescription()
    {
	    // CHECK has no case, so the description keeps its layout text.
	    switch (mode)
	    {
		    case NEW:
			    descriptionView.setText(getResources().getString(R.string.passcodelock_passcode_description_enter));
			    break;
			case REENTER:
				descriptionView.setText(getResources().getString(R.string.passcodelock_passcode_description_reenter));
				break;
			case CHANGE:
				descriptionView.setText(getResources().getString(R.string.passcodelock_passcode_description_enter_new));
				break;
			case CHANGE_REENTER:
				descriptionView.setText(getResources().getString(R.string.passcodelock_passcode_description_reenter_new));
				break;
	    }
    }
    
    @Override
	public CoordinatorLayout getCoordinatorLayout()
	{
		return coordinatorLayout;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_passcode_lock);
		
    	coordinatorLayout = (CoordinatorLayout)findViewById(R.id.mainCoordinatorLayout);

    	Bundle extrasBundle = getIntent().getExtras();

        if(extrasBundle != null)
        {
		    mode = (PasscodeMode)extrasBundle.getSerializable("mode");
		}

		descriptionView = (TextView)findViewById(R.id.tvPasscodeLockDescription);
		matcherMessageView = (TextView)findViewById(R.id.tvPasscodeMatcher);
		eraseMessageView = (TextView)findViewById(R.id.tvEraseMessage);
		passInput = (EditText)findViewById(R.id.etPass);
		passInput.requestFocus();

		pinDigit1 = (EditText)findViewById(R.id.etPass1);
		pinDigit1.setOnClickListener(this);
		pinDigit2 = (EditText)findViewById(R.id.etPass2);
		pinDigit2.setOnClickListener(this);
		pinDigit3 = (EditText)findViewById(R.id.etPass3);
		pinDigit3.setOnClickListener(this);
		pinDigit4 = (EditText)findViewById(R.id.etPass4);
		pinDigit4.setOnClickListener(this);
		
		// Mirrors only single inserts (count 1, before 0) and single deletions (count 0, before 1)
		// at positions 0 to 3; pastes and replacements return early. A typed digit puts a single
		// space in its box rather than the digit, and a deletion empties the box.
		passInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				EditText targetEditText = null;

				if (count == 1) //character typed
				{
					if (before != 0)
						return;

					switch (start)
					{
						case 0:
							targetEditText = pinDigit1;
							break;

						case 1:
							targetEditText = pinDigit2;
							break;

						case 2:
							targetEditText = pinDigit3;
							break;

						case 3:
							targetEditText = pinDigit4;
							break;

						default:
							return;
					}

					s = " ";
				}
				else
				if (count == 0) //character removed
				{
					if (before != 1)
						return;

					switch (start)
					{
						case 0:
							targetEditText = pinDigit1;
							break;

						case 1:
							targetEditText = pinDigit2;
							break;

						case 2:
							targetEditText = pinDigit3;
							break;

						case 3:
							targetEditText = pinDigit4;
							break;

						default:
							return;
					}

					s = "";
				}
				else
					return;

				targetEditText.setText(s);

				if (start != 3 || count != 1) //character typed at the end of the passcode
					return;
				
				switch (mode)
				{
					case NEW:
					{
						beginConfirm();
						return;
					}

					case CHANGE:
					{
						beginChangeConfirm();
						return;
					}

					case CHECK:
					{
						// A correct entry resets attempts to 10 and goes on to RESULT_OK; a wrong
						// one notifies, clears the fields and lowers the stored attempts by one.
						if (isPasscodeCorrect())
						{
							prefs.setPasscodeEraseDataAttempts(10);
						}
						else
						{
							NotificationReceiver.show(getText(R.string.passcodelock_passcode_wrong_passcode_error).toString(), NotificationReceiver.TYPE_INFO);
							clearPinFields();
							updateEraseCountdown(prefs.getPasscodeEraseDataAttempts() - 1);
							return;
						}

						break;
					}

					case CHANGE_REENTER:
					case REENTER:
					{
						if (checkReentry() == false)
						{
							return;
						}

						// Saved only after both entries matched.
						prefs.setPasscodeLock(enteredPasscode);
						break;
					}

					default:
						return;
				}

				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		updateDescription();
		// Shows the remaining-attempts message at launch when attempts are below 10.
		updateEraseCountdown(prefs.getPasscodeEraseDataAttempts());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.etPass1:
			case R.id.etPass2:
			case R.id.etPass3:
			case R.id.etPass4:
				// Tapping any digit box moves focus to the real input, puts the cursor at its end
				// so new digits append, and opens the keyboard.
				passInput.requestFocus();
				passInput.setSelection(passInput.length());
				InputMethodManager imm =
						(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					imm.showSoftInput(passInput, 0);
				}
				break;
		}
	}

    @Override
    public void onBackPressed () {
	// Back always cancels, whatever the mode.
	setResult(RESULT_CANCELED);
	finish();
    }
}
