/*
 * Pulls a one-time password out of an SMS body and, if the user chose automatic filling, inserts
 * it into the bank page. The constructor takes the regex, group index and senders from
 * SmsPasswordConfig. SmsReceiver checks senders through getSender or getSenders, then calls
 * handleSms, which runs extractPassword and then handlePassword.
 */
package pl.allelin.p24lib.bank.sms;

import android.content.Context;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.allelin.p24lib.bank.BankPageController;
import pl.allelin.p24lib.bank.IBankConfig;
import pl.allelin.p24lib.bank.SmsPasswordConfig;
import pl.allelin.p24lib.helper.ChoiceHelper;
import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;

public class SmsPasswordParser implements SmsHandler {
	protected static final String TAG = SmsPasswordParser.class.getSimpleName();
	protected IBankConfig.BankConfigListener listener;
	protected Context context;
	protected BankPageController passwordSink;
	protected String sender;
	protected String regex;
	protected Pattern pattern;
	protected int groupIndex;
    protected String[] senderAddresses;

	public SmsPasswordParser(Context context, BankPageController passwordSink, SmsPasswordConfig smsConfig) {
		this.context = context;
		this.passwordSink = passwordSink;
		this.regex = smsConfig.getRegex();
		this.groupIndex = smsConfig.getGroupIndex();
        String senderAll = smsConfig.getSender();
        // several senders are separated with '|'
        String[] senderSplit = senderAll.split("\\|");
        // "A|B" gives senderAddresses [A, B] and leaves sender null, while "A" gives sender "A"
        // and null senderAddresses. Because split drops trailing empties, "A|" yields one part, so
        // sender stays "A|".
        if (senderSplit.length > 1) {
            this.senderAddresses = senderSplit;
        } else {
            this.sender = senderAll;
        }
		// An invalid regex makes Pattern.compile throw here, so construction fails.
		compilePattern();
	}

	private void compilePattern() {
		pattern = Pattern.compile(regex);
	}

	private void handlePassword(String password) {
		if (password==null) {
			return;
		}
			// Only choice 1 fills the password; any other value leaves it unused.
			switch (ChoiceHelper.getSmsPasswordChoice(context)) {
			case 1:
				fillPassword(password);
				break;
			default:
				break;
			}
	}

	private void fillPassword(String password) {
		passwordSink.insertPassword(password);
		Toast.makeText(context, StringRes.PASSWORD_FILLED_FROM_SMS, Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getSender() {
		return sender;
	}

	@Override
	public void setListener(IBankConfig.BankConfigListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean handleSms(String content) {
		String password = extractPassword(content);
		// This returns true for any non-empty match, even when the choice leaves the password
		// unfilled, so SmsReceiver stops dispatching.
		if (password != null && !password.equals("")) {
			handlePassword(password);
            return true;
		}
        return false;
	}

	public String extractPassword(String content) {
		String password = null;
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			// find takes the first match anywhere in the text. group returns null if that group
			// took no part in the match, and a groupIndex above the group count throws.
			password = matcher.group(groupIndex);
			Logger.info(TAG, "Znaleziono hasło: " + (password != null ? password.replaceAll("(.)", "*") : null));
		} else {
			Logger.info(TAG, "Nie znaleziono hasła");
        }
        return password;
	}

    @Override
    public String[] getSenders() {
        return senderAddresses;
    }
}
