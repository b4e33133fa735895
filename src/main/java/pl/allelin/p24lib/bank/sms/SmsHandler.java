/*
 * This is the contract SmsReceiver uses: which senders a handler accepts, and handleSms returning
 * true to stop dispatch.
 */
package pl.allelin.p24lib.bank.sms;

import pl.allelin.p24lib.bank.IBankConfig;

public interface SmsHandler {
	public String getSender();

    public String[] getSenders();

    public boolean handleSms(String content);
	
	public void setListener(IBankConfig.BankConfigListener listener);
}
