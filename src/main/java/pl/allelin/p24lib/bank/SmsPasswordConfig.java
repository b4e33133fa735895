package pl.allelin.p24lib.bank;

import java.io.Serializable;

/**
 * How a bank sends SMS passwords: the sender (several separated with '|'), the regex that finds the
 * password and the regex group that holds it.
 */
public class SmsPasswordConfig implements Serializable {

    private final String sender;
    private final String regex;
    private final int groupIndex;

    public SmsPasswordConfig(String sender, String regex, int groupIndex) {
        this.sender = sender;
        this.regex = regex;
        this.groupIndex = groupIndex;
    }

    public String getSender() {
        return sender;
    }

    public String getRegex() {
        return regex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }
}
