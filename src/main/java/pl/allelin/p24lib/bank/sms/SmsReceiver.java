/*
 * Receives incoming SMS broadcasts and passes each sender's text to the registered SmsHandler.
 * onReceive joins message parts per sender address, then calls dispatchSms for each sender until
 * one returns true. dispatchSms accepts only fixed or handler-listed senders, strips line breaks
 * and calls handleSms. Any exception along the way is logged and the rest of the broadcast is
 * skipped.
 */
package pl.allelin.p24lib.bank.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.allelin.p24lib.helper.Logger;

public class SmsReceiver extends BroadcastReceiver {
	private static final String TAG = SmsReceiver.class.getSimpleName();
	private SmsHandler handler;

    private boolean dispatchSms(SmsHandler currentHandler, String smsContent, String sender) {
        String singleHandlerSender = currentHandler.getSender();
        String[] multipleHandlerSenders = currentHandler.getSenders();
        List<String> parsedAddresses = null;

        if (multipleHandlerSenders != null && multipleHandlerSenders.length > 0) {
            parsedAddresses = Arrays.asList(currentHandler.getSenders());
        }
        // Two fixed sender strings are accepted for every handler; otherwise the sender must equal
        // getSender exactly or appear in getSenders.
        if (sender != null
                && (sender.equals("Przelewy24") || sender.equals("79624")
                || (singleHandlerSender != null && sender.equals(singleHandlerSender)) || (parsedAddresses != null && parsedAddresses.contains(sender)))) {
            // "\r\n" is removed first so a CRLF pair goes away whole; "Code:\r\n1234" becomes
            // "Code:1234". A lone \r stays.
            smsContent = smsContent.replace("\r\n", "");
            smsContent = smsContent.replace("\n", "");
            return currentHandler.handleSms(smsContent);
        }
        return false;
    }

	public void setHandler(SmsHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG, "onRecieve()");
		try {
			// The handler is read once so the whole broadcast uses one handler even if setHandler
			// runs meanwhile.
			SmsHandler currentHandler = this.handler;
			if (currentHandler != null) {
				Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                // multipart messages are joined per sender
                Map<String, StringBuilder> smsContents = new HashMap<String, StringBuilder>();
				for (int i=0;i<pdus.length;i++) {
					SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String senderAddress = message.getOriginatingAddress().trim();
                    StringBuilder smsMessageFragment = new StringBuilder(message.getMessageBody());
                    // Parts from the same trimmed address are appended in PDU order, so a split
                    // message is matched as one text.
                    if (!smsContents.containsKey(senderAddress)) {
                        smsContents.put(senderAddress, smsMessageFragment);
                    } else {
                        smsContents.get(senderAddress).append(smsMessageFragment);
                    }
				}

                // HashMap iteration order is unspecified, so with several senders the dispatch
                // order is not defined.
                for (String senderAddress : smsContents.keySet()) {
                    String smsContent = smsContents.get(senderAddress).toString();
                    smsContent = smsContent.trim();
                    boolean shouldStopDispatching = dispatchSms(currentHandler, smsContent, senderAddress);
                    if (shouldStopDispatching) break;
                }
			}
		} catch (Exception e) {
			Logger.error(TAG, "problem z odebranie sms'a", e);
		}
	}
}
